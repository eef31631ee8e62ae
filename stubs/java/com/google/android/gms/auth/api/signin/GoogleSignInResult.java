// Stand-in for the Play services sign-in result: successful when it holds an account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult {

	private final GoogleSignInAccount account;

	public GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	/** Whether sign-in succeeded. */
	public boolean isSuccess() {
		return account != null;
	}

	/** The signed-in account, or null. */
	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
