/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.brirenex.fuudly;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.brirenex.fuudly.permission.C2D_MESSAGE";
  }
}
