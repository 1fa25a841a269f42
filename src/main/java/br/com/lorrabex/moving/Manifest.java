package br.com.lorrabex.moving;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * Custom permission name, declared under this package's own namespace.
     */
    public static final java.lang.String C2D_MESSAGE="br.com.lorrabex.moving.permission.C2D_MESSAGE";
  }
}
