// Stand-in for the Play services Drive entry point: f is the scope handle passed to the client builder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class Drive {

	public static final Api f = new Api();
}
