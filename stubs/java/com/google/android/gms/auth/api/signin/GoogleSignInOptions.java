// Stand-in for the Play services sign-in options; the stand-in sign-in does not read them.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {

	/** The default sign-in options. */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {

		public Builder(GoogleSignInOptions options) {
		}

		/** Requests the e-mail address. */
		public Builder requestEmail() {
			return this;
		}

		/** Requests an id token for the given server client id. */
		public Builder requestIdToken(String serverClientId) {
			return this;
		}

		/** Requests the account id. */
		public Builder requestId() {
			return this;
		}

		/**
		 * Requests are dropped here, while the library keeps them in the options it builds.
		 */
		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
