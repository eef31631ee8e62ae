// Stand-in for the Play services API handle that GoogleApiClient.Builder takes.
package com.google.android.gms.common.api;

public final class Api {
}
