/*
 * Holds the app's custom permission name as a string constant for code.
 */
package com.veldaro.zet;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.veldaro.zet.permission.MAPS_RECEIVE";
    }
}
