package com.bramerel.puzzle.privacyview;

import com.bramerel.puzzle.R;

/**
 * Shows the user agreement; back closes it.
 */
public class UserAgreementActivity extends PrivacyPolicyActivity {

	public UserAgreementActivity() {
		super(R.string.user_agreement_title, R.string.user_agreement_text);
	}
}
