/*
 * Holds string constants naming two custom permissions under this package's permission namespace.
 */
package com.netease.xy3d.mi;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.netease.xy3d.mi.permission.MIPUSH_RECEIVE";
    public static final String ngpush = "com.netease.xy3d.mi.permission.ngpush";
  }
}
