// Stand-in for a Play services internal data layer type, only so ll compiles.
package com.google.android.gms.internal;

public class jn {
}
