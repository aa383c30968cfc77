/*
 * Holds the app's custom permission names: one for cloud messages and one for receiving maps.
 */
package pt.beware.wdaa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.xtourmaker.lapa.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.xtourmaker.lapa.permission.MAPS_RECEIVE";
  }
}
