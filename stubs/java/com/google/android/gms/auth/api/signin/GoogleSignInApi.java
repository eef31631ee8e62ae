// Stand-in for the Play services sign-in API: the sign-in intent has the action
// "com.google.android.gms.auth.SIGN_IN", and its result intent carries the extras "email" and "id".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {

	public Intent getSignInIntent(GoogleApiClient client) {
		// Ignores the client, while the library builds this intent from the client's sign-in
		// options.
		return new Intent("com.google.android.gms.auth.SIGN_IN");
	}

	/** Succeeds when the result intent carries both "email" and "id". */
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null || data.getStringExtra("email") == null || data.getStringExtra("id") == null) {
			return new GoogleSignInResult(null);
		}
		return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("id")));
	}
}
