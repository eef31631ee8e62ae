package com.google.android.gms.internal;

/**
 * A function that returns the first argument passed to it.
 * 
 */
public class ll extends kc {
  @Override
  protected qk<?> a(jn dataLayerInstance, qk<?>... args) {
    com.google.android.gms.common.internal.c.b(args != null);
    com.google.android.gms.common.internal.c.b(args.length == 2);

    // Exactly two arguments are required, but only the first is returned.
    return args[0];
  }
}
