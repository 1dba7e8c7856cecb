package io.quarara;

/**
 * Thrown when a map read into a record lacks a required value or holds one of the wrong type.
 */
public final class SerializationError extends Exception {

  /**
   * Package-private, so only code in io.quarara can create it, as TypeUtils does.
   */
  SerializationError(final String message) {
    super(message);
  }
}
