package o6;

import kotlin.SinceKotlin;
import kotlin.WasExperimental;

public final class z_2 {
    /**
     * Always throws; per its message, supported platforms implement this call as an intrinsic.
     */
    @SinceKotlin(version = "1.6")
    @WasExperimental(markerClass = kotlin.ExperimentalStdlibApi.class)
    public static final <T> kotlin.reflect.KType a() {
        throw new UnsupportedOperationException("This function is implemented as an intrinsic on all supported platforms.");
    }
}
