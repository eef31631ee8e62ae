// Stand-in for a Play services internal type, only so com.google.firebase.a.a_2 compiles.
package com.google.android.gms.internal;

public class gz {
}
