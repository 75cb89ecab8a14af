/*
 * Drives the splash screen's consent dialog, what agreeing or refusing leads to, and the agreement
 * and policy screens reached from the consent text and from settings. Each test starts the splash
 * screen fresh. Within a test, the shown-dialog list and the remembered answer carry over across a
 * second start, which is how the remember and ask-again tests tell them apart by dialog count.
 */
package com.bramerel.puzzle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.bramerel.puzzle.privacyview.PrivacyDialog;
import com.bramerel.puzzle.privacyview.PrivacyPolicyActivity;
import com.bramerel.puzzle.privacyview.UserAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * setup runs through resume, so the consent dialog is already shown when this returns.
     */
    private static SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * The latest dialog must be the PrivacyDialog, or the test fails here.
     */
    private static Dialog consent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog);
        return dialog;
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so repeated calls read
     * successive starts.
     */
    private static String startedClass(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstStartShowsVersionAndConsent() {
        SplashActivity splash = start();
        // The version text is expected to read 1.0.
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        assertTrue(consent().isShowing());
    }

    @Test
    public void agreeingOpensPickerAfterFadeAndIsRemembered() {
        SplashActivity splash = start();
        consent().findViewById(R.id.btn_enter).performClick();
        assertFalse(consent().isShowing());
        // Advances the main looper clock by 1600 ms so delayed work queued after agreeing, such as
        // the move to the picker, runs.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals(ChoosePhotoActivity.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());

        SplashActivity again = start();
        // After agreeing, a second start shows no new dialog, so the count stays at the one from
        // the first start.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals(ChoosePhotoActivity.class.getName(), startedClass(again));
    }

    @Test
    public void refusingClosesAndAsksAgain() {
        SplashActivity splash = start();
        consent().findViewById(R.id.btn_exit).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        start();
        // After refusing, the second start shows a dialog again, making two in all.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(consent().isShowing());
    }

    @Test
    public void consentLinksOpenAgreementAndPolicy() {
        SplashActivity splash = start();
        TextView tips = consent().findViewById(R.id.tv_privacy_tips);
        Spanned text = (Spanned) tips.getText();
        String[] keys = {splash.getString(R.string.privacy_tips_key1), splash.getString(R.string.privacy_tips_key2)};
        String[] opened = new String[2];
        // For each key phrase, the first clickable span at its first character is clicked; the
        // first phrase must open the agreement screen and the second the policy screen.
        for (int i = 0; i < 2; i++) {
            int at = text.toString().indexOf(keys[i]);
            text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(tips);
            opened[i] = startedClass(splash);
        }
        assertEquals(UserAgreementActivity.class.getName(), opened[0]);
        assertEquals(PrivacyPolicyActivity.class.getName(), opened[1]);
    }

    @Test
    public void settingsRowsOpenAgreementAndPolicyAndBackCloses() {
        // The picker's settings button opens the settings screen; its two rows' intents are
        // captured in order, then each target screen is built from them.
        ChoosePhotoActivity picker = Robolectric.buildActivity(ChoosePhotoActivity.class).setup().get();
        picker.findViewById(R.id.photo_puzzle_setting).performClick();
        Intent intent = shadowOf(picker).getNextStartedActivity();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();

        setting.findViewById(R.id.activity_setting_user_agreement).performClick();
        Intent agreement = shadowOf(setting).getNextStartedActivity();
        setting.findViewById(R.id.activity_setting_privacy_policy).performClick();
        Intent policy = shadowOf(setting).getNextStartedActivity();

        Activity shown = Robolectric.buildActivity(UserAgreementActivity.class, agreement).setup().get();
        assertEquals(setting.getString(R.string.user_agreement_title),
                ((TextView) shown.findViewById(R.id.privacy_title)).getText().toString());
        shown = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertEquals(setting.getString(R.string.privacy_policy_text),
                ((TextView) shown.findViewById(R.id.privacy_text)).getText().toString());

        // The back row must finish the settings screen.
        setting.findViewById(R.id.activity_setting_back).performClick();
        assertTrue(setting.isFinishing());
    }
}
