package demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.taobao.statistic.TBS;

/**
 * An app's activity using the library: init and uninit with its life, its page entered and left
 * as it shows, and a button whose click tracks a control action.
 */
public class DemoActivity extends Activity {
    Button payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TBS.setKey("demo-key", "demo-secret");
        TBS.init(getApplicationContext(), null);
        payButton = new Button(this);
        payButton.setText("Pay");
        payButton.setOnClickListener(view -> TBS.trackActionStartNamed("Order", "Pay"));
        setContentView(payButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TBS.enterPage(getClass().getName(), "Demo");
    }

    @Override
    protected void onPause() {
        TBS.leavePage(getClass().getName());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        TBS.uninit();
        super.onDestroy();
    }
}
