// Stand-in for the Play services connection result.
package com.google.android.gms.common;

public final class ConnectionResult {
}
