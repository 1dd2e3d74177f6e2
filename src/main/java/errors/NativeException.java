package errors;

/**
 * A native frame or metadata call failed.
 */
public class NativeException extends Exception {
    /**
     * Carries only a message; no native error code or cause is kept.
     */
    public NativeException(String message) {
        super(message);
    }
}
