/*
 * Settings screen with a back control and two rows that open the privacy policy and the user
 * agreement. The activity itself is the click listener for all three views and dispatches on the
 * view id.
 */
package com.bramerel.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bramerel.puzzle.privacyview.PrivacyPolicyActivity;
import com.bramerel.puzzle.privacyview.UserAgreementActivity;

public class SettingActivity extends Activity implements View.OnClickListener {

    private ImageView mBack = null;
    private LinearLayout mPrivacyPolicy = null;
    private LinearLayout mUserAgrenment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initView();
    }

    private void initView() {
        mBack = findViewById(R.id.activity_setting_back);
        mPrivacyPolicy = findViewById(R.id.activity_setting_privacy_policy);
        mUserAgrenment = findViewById(R.id.activity_setting_user_agreement);

        mBack.setOnClickListener(this);
        mPrivacyPolicy.setOnClickListener(this);
        mUserAgrenment.setOnClickListener(this);
    }

    // 返回键点击事件处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; other keys keep the system's handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // A view id not listed here does nothing.
        switch (view.getId()) {
            case R.id.activity_setting_back:
                finish();
                break;
            case R.id.activity_setting_privacy_policy:
                // Each row opens its page as a new activity, leaving Settings on the back stack so
                // that returning lands here again.
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                break;
            case R.id.activity_setting_user_agreement:
                startActivity(new Intent(this, UserAgreementActivity.class));
                break;
        }
    }
}
