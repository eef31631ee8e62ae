// Stand-in for the Play services signed-in account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

	private final String email;
	private final String id;

	public GoogleSignInAccount(String email, String id) {
		this.email = email;
		this.id = id;
	}

	/** The e-mail address. */
	public String getEmail() {
		return email;
	}

	/** The account id. */
	public String getId() {
		return id;
	}
}
