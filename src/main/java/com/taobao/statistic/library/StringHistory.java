/*
 * Keeps a bounded, insertion-ordered list of non-empty strings and joins the newest of them into
 * one delimited string. add drops the oldest entry once capacity is reached. join reads the list
 * newest-last and applies maxLength only when fewer than all entries are requested.
 */
package com.taobao.statistic.library;

import com.taobao.statistic.util.StringUtils;

import java.util.ArrayList;

public class StringHistory {

    private ArrayList<String> items = new ArrayList<String>();
    /**
     * With the default of -1, the length check in join is true for every item, so a partial join
     * returns an empty string unless setMaxLength is called first.
     */
    private int maxLength = -1;
    private int capacity = 50;

    /**
     * 返回最近length个字符串的值,使用seperator做分割符,字符串的最大长度不能超过maxLength && length个字符串的以内,
     * 那么剩下的将不做拼接
     * 
     * @param length 字符串数量
     * @param seperator 子符串分割符
     * @return 字符串分割结果
     */
    public String join(int length, String seperator) {
        String result = "";

        // A null or empty separator falls back to a comma.
        seperator = StringUtils.isEmpty(seperator) ? "," : seperator;
        boolean isFirst = true;
        if (length <= 0) {
            result = "";
        } else if (length < items.size()) {
            // Starts at the newest length entries, e.g. 5 items with length 2 start at index 3.
            // Each item is checked against maxLength before it is appended, without counting the
            // separator. The first item that would pass the limit ends the join.
            int index = items.size() - length;
            for (int i = index; i < items.size(); i++) {
                String item = items.get(i);
                if (item.length() + result.length() > maxLength) {
                    break;
                }
                if (!StringUtils.isEmpty(item)) {
                    if (!isFirst) {
                        result += seperator;
                    }
                    result += item;
                    isFirst = false;
                }
            }
        } else {
            // When length covers every entry, all items are joined with no maxLength check.
            for (String item : items) {
                if (!isFirst) {
                    result += seperator;
                }
                result += item;
                isFirst = false;
            }
        }
        return result;
    }

    /**
     * 添加一个字符串的信息
     * 
     * @param item
     */
    public void add(String item) {
        if (!StringUtils.isEmpty(item)) {
            // At capacity the entry at index 0, the oldest, is removed first; null or empty items
            // are never stored.
            if (items.size() >= capacity) {
                items.remove(0);
            }
            this.items.add(item);
        }
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * 设置最大长度
     * 
     * @param maxLength
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setCapacity(int capacity) {
        // Non-positive values are ignored. Lowering the capacity does not trim existing entries,
        // and each later add removes only one.
        if (capacity > 0) {
            this.capacity = capacity;
        }
    }
}
