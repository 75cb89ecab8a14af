package com.bramerel.puzzle.privacyview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bramerel.puzzle.R;

/**
 * Shows the privacy policy; back closes it.
 */
public class PrivacyPolicyActivity extends Activity {

	private final int mTitle;

	private final int mText;

	public PrivacyPolicyActivity() {
		this(R.string.privacy_policy_title, R.string.privacy_policy_text);
	}

	/**
	 * For a screen that shows another title and text the same way.
	 */
	protected PrivacyPolicyActivity(int title, int text) {
		mTitle = title;
		mText = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_text);
		((TextView) findViewById(R.id.privacy_title)).setText(mTitle);
		((TextView) findViewById(R.id.privacy_text)).setText(mText);
	}
}
