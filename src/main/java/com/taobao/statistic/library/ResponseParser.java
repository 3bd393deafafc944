/*
 * Decides whether a JSON response reports success by reading its "ret" array, whose entries are
 * strings of the form CODE::message.
 */
package com.taobao.statistic.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * 判断原始返回報文体是否为成功的报文内容
     * 
     * @param response 原始返回報文体
     * @return 是否为成功的报文内容,如果为true,成功;如果为false,失败
     */
    public static boolean isSuccessResponse(String response) {

        // 获取返回的json对象中的ret值
        JSONObject reponseBody;
        try {

            // 将原始报文转换为json对象
            reponseBody = new JSONObject(response);

            // 获取ret字段对应的值
            JSONArray results = reponseBody.getJSONArray("ret");

            // Only the first entry containing "::" decides the result, and its code part must
            // equal "SUCCESS" exactly; entries without "::" are skipped, e.g. ["x","SUCCESS::ok"]
            // gives true.
            for (int index = 0, len = results.length(); index < len; index++) {
                String result = results.getString(index);
                int beginIndex = result.indexOf("::");
                if (beginIndex >= 0) {
                    return "SUCCESS".equals(result.substring(0, beginIndex));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON, a missing or non-array "ret", or an array with no entry holding "::"
            // all end in false.
            e.printStackTrace();
        }

        return false;
    }
}
