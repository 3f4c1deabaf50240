/*
 * Holds the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.dravaren.timemysteries2.gp.free;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.dravaren.timemysteries2.gp.free.permission.C2D_MESSAGE";
    }
}
