package com.lorbetra.esignapp;

public final class Manifest {
  public static final class permission {
    /**
     * Permission name is prefixed with the application id, so it stays unique to this package.
     */
    public static final String C2D_MESSAGE = "com.lorbetra.esignapp.permission.C2D_MESSAGE";
  }
}
