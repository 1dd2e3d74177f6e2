package consumers;

/**
 * Handed to the native media engine, which calls it back.
 */
public interface AnnotationConsumer {
}
