// Stand-in for the Play services client; it never connects, so its failure listener is never called.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {

	/** Registers the connection failure listener. */
	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		public Builder(Context context) {
		}

		public Builder addApi(Api api, GoogleSignInOptions options) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			// The built client keeps none of the added APIs, unlike the library's builder.
			return new GoogleApiClient();
		}
	}
}
