/*
 * Exposes a single permission name string as a nested constant.
 */
package dravarex.gayde;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.hmkcode.android.gcm.permission.C2D_MESSAGE";
    }
}
