package com.dalravik.notepad;

/**
 * Holds this package's C2D_MESSAGE permission name as a constant string.
 */
public final class Manifest {
    public static final class permission {
        /**
         *  Allows an application to receive C2D_MESSAGE messages
         */
        public static final String C2D_MESSAGE = "com.dalravik.notepad.permission.C2D_MESSAGE";

    }
}
