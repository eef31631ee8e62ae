// Stand-in for a Play services internal value type, only so ll compiles.
package com.google.android.gms.internal;

public class qk<T> {
}
