package com.belterix.home;

/** Wrapper class that exposes the Manifest attributes for this application */
public final class Manifest {

  public static final class permission {
    /**
     * Permission string made of the application package name followed by the permission name.
     */
    public static final String JPUSH_MESSAGE = "com.belterix.home.permission.JPUSH_MESSAGE";
  }
}
