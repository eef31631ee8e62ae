// Stand-in for the Play services sign-in entry point: f is the sign-in API handle,
// k the sign-in API.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.Api;

public final class Auth {

	public static final Api f = new Api();

	public static final GoogleSignInApi k = new GoogleSignInApi();
}
