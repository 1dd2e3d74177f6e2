package exceptions;

/**
 * The media engine refused or failed a call.
 */
public class MediaException extends Exception {
    /**
     * Carries only a message; no cause from the engine is kept.
     */
    public MediaException(String message) {
        super(message);
    }
}
