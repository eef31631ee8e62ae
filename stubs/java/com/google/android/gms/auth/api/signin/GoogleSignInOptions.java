// Stand-in for the Play services sign-in options; the stand-in sign-in does not read them.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {

	/** The default sign-in options. */
	public static final GoogleSignInOptions d = new GoogleSignInOptions();

	public static final class Builder {

		public Builder(GoogleSignInOptions options) {
		}

		/** Requests the e-mail address. */
		public Builder b() {
			return this;
		}

		/** Requests an id token for the given server client id. */
		public Builder a(String serverClientId) {
			return this;
		}

		/** Requests the account id. */
		public Builder a() {
			return this;
		}

		public GoogleSignInOptions d() {
			return new GoogleSignInOptions();
		}
	}
}
