/*
 * Keeps one constructor argument after passing it to a static call; its three nested classes are
 * empty.
 */
package com.google.firebase.a;

import com.google.android.gms.internal.gz;

public final class a_2 {
  public static class c {}

  public static class b {}

  public static class a_3 {}

  private final gz a;
  
  
  public a_2(gz instance) {
    com.google.android.gms.common.internal.c.a(instance);
    this.a = instance;
  }
}
