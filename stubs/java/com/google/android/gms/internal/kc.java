// Stand-in for a Play services internal function base class, only so ll compiles.
package com.google.android.gms.internal;

public abstract class kc {

	protected abstract qk<?> a(jn dataLayerInstance, qk<?>... args);
}
