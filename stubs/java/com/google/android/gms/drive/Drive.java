// Stand-in for the Play services Drive entry point: API is the handle passed to the client builder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class Drive {

	public static final Api API = new Api();
}
