package com.bramerel.puzzle.privacyview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bramerel.puzzle.R;

/**
 * Shows the privacy policy; back closes it.
 */
public class PrivacyPolicyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_text);
		((TextView) findViewById(R.id.privacy_title)).setText(R.string.privacy_policy_title);
		((TextView) findViewById(R.id.privacy_text)).setText(R.string.privacy_policy_text);
	}
}
