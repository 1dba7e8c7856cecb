package io.quarara;

/**
 * Type checks for values read from maps.
 */
final class TypeUtils {

  /**
   * No instances; the class only holds static checks.
   */
  private TypeUtils() {
  }

  /**
   * Returns the value as a T; null or any other type throws SerializationError.
   */
  static <T> T checkNonNull(final Object value, final Class<T> type) throws SerializationError {
    if (value == null) {
      throw new SerializationError("expected " + type.getSimpleName() + ", got null");
    }
    // Past the null check, a value of any other type still throws through check.
    return check(value, type);
  }

  /**
   * Returns the value as a T, or null when it is null; any other type throws SerializationError.
   */
  static <T> T check(final Object value, final Class<T> type) throws SerializationError {
    // A null passes this check; checkNonNull is the variant that rejects it.
    if (value != null && !type.isInstance(value)) {
      throw new SerializationError("expected " + type.getSimpleName() + ", got "
          + value.getClass().getSimpleName());
    }
    // Class.cast returns null for null, so a null value comes back as null.
    return type.cast(value);
  }
}
