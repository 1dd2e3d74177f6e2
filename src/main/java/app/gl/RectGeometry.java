package app.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The default rectangle of TexturedRectProgram.draw: a full-view quad as a triangle strip, with
 * x,y vertex pairs covering -1..1 and texture coordinates covering 0..1.
 */
public final class RectGeometry {

    public static final int VERTEX_COUNT = 4;

    /**
     * Strip order bottom-left, bottom-right, top-left, top-right gives two triangles sharing the
     * diagonal.
     */
    public static final FloatBuffer VERTEX_BUFFER = directBuffer(new float[] {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    });

    public static final FloatBuffer TEX_COORD_BUFFER = directBuffer(new float[] {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    });

    public static FloatBuffer directBuffer(float[] values) {
        // Four bytes per float, in native order so GL reads the values as written.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        // Rewinds so readers start at the first value.
        buffer.position(0);
        return buffer;
    }
}
