package app.gl;

/**
 * A GL or EGL call failed; the message names the operation.
 */
public class GlException extends Exception {
    /**
     * Only the message is kept; no cause is attached.
     */
    public GlException(String message) {
        super(message);
    }
}
