/*
 * Provides one shared 4x4 identity matrix, filled once when the class loads.
 */
package app.gl;

import android.opengl.Matrix;

public class IdentityMatrix {

    /** Shared identity matrix */
    public static final float[] identityMatrix = new float[16];

    static {
        Matrix.setIdentityM(identityMatrix, 0);
    }
}
