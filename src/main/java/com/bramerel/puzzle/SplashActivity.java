/*
 * Splash screen that shows the app version and then moves on to ChoosePhotoActivity, asking first
 * for acceptance of the privacy terms when needed. checkPrivacy compares the stored acceptance
 * flag and version code with the running version; a mismatch or a missing acceptance shows the
 * dialog, otherwise the fade starts at once. startAnimation fades a white view from 0.2 to full
 * opacity over 1500 ms and also schedules a 1600 ms timer. The mStart flag makes sure only the
 * first of those two starts the next screen. onDestroy cancels the timer.
 */
package com.bramerel.puzzle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bramerel.puzzle.privacyview.AppUtil;
import com.bramerel.puzzle.privacyview.PrivacyDialog;
import com.bramerel.puzzle.privacyview.PrivacyPolicyActivity;
import com.bramerel.puzzle.privacyview.SPUtil;
import com.bramerel.puzzle.privacyview.UserAgreementActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";
    private TextView mAppVersion = null;
    /**
     * Cleared by whichever of the fade's end and the fallback timer comes first, so the other does
     * not start ChoosePhotoActivity a second time.
     */
    private AtomicBoolean mStart = new AtomicBoolean(true);
    /**
     * Both are created in startAnimation and released in onDestroy.
     */
    Timer           timer           = null;
    TimerTask       task            = null;

    /**
     * currentVersionCode is the running app's code; versionCode is the one saved at the last
     * dialog answer.
     */
    private long currentVersionCode;
    private long versionCode;
    private String SP_PRIVACY = "sp_privacy";
    private String SP_VERSION_CODE = "sp_version_code";
    private boolean isCheckPrivacy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

         //初始化界面
        onVersion();
        checkPrivacy();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending fallback from opening ChoosePhotoActivity after the
        // splash is already destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void onVersion() {
        mAppVersion = findViewById(R.id.tv_version);

        String versionName = null;
        // 获取包管理器
        PackageManager pm = getPackageManager();
        PackageInfo  packageInfo = null;
        try {
            // 获取包的信息
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = packageInfo.versionName;
        mAppVersion.setText(versionName);
    }

    private void startAnimation() {
        View whiteView = findViewById(R.id.white_view);
        whiteView.setAlpha(0.2f);

        try {
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(whiteView, "alpha", 0.2f, 1f);
            alphaAnimation.setDuration(1500);
            alphaAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // getAndSet(false) returns true only for the first caller, so either this or
                    // the timer starts the next screen, never both.
                    if (mStart.getAndSet(false)) {
                        startActivity(new Intent(SplashActivity.this, ChoosePhotoActivity.class));
                        finish();
                    }
                }
            });
            alphaAnimation.start();
        } catch (Exception e) {
            startActivity(new Intent(SplashActivity.this, ChoosePhotoActivity.class));
            finish();
        } finally {
            // The fallback is scheduled regardless of how the animation setup went, 100 ms after
            // the fade's nominal 1500 ms end, so the screen still advances if onAnimationEnd never
            // arrives.
            timer = new Timer();
            task = new TimerTask() {
                public void run () {
                    if (mStart.getAndSet(false)) {
                        startActivity(new Intent(SplashActivity.this, ChoosePhotoActivity.class));
                        finish();
                    }
                }
            };
            timer.schedule(task, 1600);
        }
    }

    /**
     * 在第一次的app启动时, 去验证用户的隐私协议.            记录用户协议的状态方法一(isCheckPrivacy):SharePreferences
     * 以后每次启动时 用SharePreferences中的值进行对比,      记录用户协议的状态方法二(versionCode) : 通过app的版本号的对比
     * 以驱动一些自己想要做的事情.
     */
    private void checkPrivacy() {
        currentVersionCode = AppUtil.getAppVersionCode(this);
        // On first launch nothing is stored, so the defaults 0 and false are read and the dialog
        // appears.
        versionCode = (long) SPUtil.get(this, SP_VERSION_CODE, 0l);
        isCheckPrivacy = (boolean) SPUtil.get(this, SP_PRIVACY, false);
        // Example: accepted while at version 5, then updated to 6; the codes differ, so the dialog
        // is shown again.
        if (isCheckPrivacy && versionCode == currentVersionCode) {      //现在的版本号一样, 并且用户已经同意过协议
            startAnimation();
        } else {
            showPrivacy();                                              //未同意协议或版本号变化时弹出提示
        }
    }

    private void showPrivacy() {
        /** 普通对话框 */
        final PrivacyDialog dialog = new PrivacyDialog(this);

        TextView tv_tips                    = dialog.findViewById(R.id.tv_privacy_tips);
        TextView btn_exit                   = dialog.findViewById(R.id.btn_exit);
        TextView btn_enter                  = dialog.findViewById(R.id.btn_enter);

        dialog.show();

        String privacy = getResources().getString(R.string.privacy_tips);
        String key1 = getResources().getString(R.string.privacy_tips_key1);
        String key2 = getResources().getString(R.string.privacy_tips_key2);

        // Both key phrases must occur inside privacy_tips; each span covers the index up to index
        // plus the phrase length.
        int key1Index = privacy.indexOf(key1);
        int key2Index = privacy.indexOf(key2);

        SpannableString spannable = new SpannableString(privacy);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), key1Index, key1Index + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), key2Index, key2Index + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true flag makes 18 a dp size rather than pixels.
        spannable.setSpan(new AbsoluteSizeSpan(18, true), key1Index, key1Index + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(18, true), key2Index, key2Index + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Tapping the first key phrase opens the user agreement and the second opens the privacy
        // policy; both hide the default link underline.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SplashActivity.this, UserAgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, key1Index, key1Index + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SplashActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, key2Index, key2Index + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // LinkMovementMethod is what routes taps to the ClickableSpans; the transparent highlight
        // hides the press background.
        tv_tips.setHighlightColor(Color.TRANSPARENT);
        tv_tips.setMovementMethod(LinkMovementMethod.getInstance());
        tv_tips.setText(spannable);

        Display display = getWindowManager().getDefaultDisplay();    //得到当前屏幕
        android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Example: a 1080 px wide display gives a dialog width of 864 px.
        layoutParams.width = (int) (display.getWidth() * 0.8);    //设置dialog的宽为当前手机的80%
        dialog.getWindow().setAttributes(layoutParams);

        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining stores the current version with a false flag, so the next launch asks
                // again, and the app closes without opening the next screen.
                SPUtil.put(SplashActivity.this, SP_VERSION_CODE, currentVersionCode);
                SPUtil.put(SplashActivity.this, SP_PRIVACY, false);
                finish();
            }
        });

        btn_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Accepting records the flag for this version code, so later launches of the same
                // version skip the dialog.
                SPUtil.put(SplashActivity.this, SP_VERSION_CODE, currentVersionCode);
                SPUtil.put(SplashActivity.this, SP_PRIVACY, true);

                startAnimation();
            }
        });

    }
}
