/*
 * An immutable pair of user name and account id; the account id may be null.
 */
package com.vallenex.android.remotescheduler;

/**
 * The user the recording server reports after a login.
 */
public class RSUser {
	private final String mUserName;
	private final String mAccountId;

	RSUser(String userName, String accountId) {
		mUserName = userName;
		mAccountId = accountId;
	}
}
