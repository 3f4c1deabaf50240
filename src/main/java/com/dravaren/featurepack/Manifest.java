/*
 * Holds one permission-name string constant, nested in a permission class.
 */
package com.dravaren.featurepack;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.dravaren.timemysteries2.gp.free.permission.C2D_MESSAGE"; 

    }
}
