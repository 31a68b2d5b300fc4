/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.drarodor.belajarbahasajepang;

public final class Manifest {
    public static final class permission {
        /**
         * The value is the package name followed by a permission suffix.
         */
        public static final String C2D_MESSAGE="com.drarodor.belajarbahasajepang.permission.C2D_MESSAGE";
    }
}
