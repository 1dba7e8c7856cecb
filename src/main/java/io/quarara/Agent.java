/*
 * Builds an immutable agent record from a map, converting id, name and email to String through
 * TypeUtils. email uses check rather than checkNonNull, and any failure surfaces as
 * SerializationError.
 */
package io.quarara;

import java.util.Map;

public final class Agent {
  public final String id;
  public final String name;
  public final String email;

  Agent(final Map data) throws SerializationError {
    this.id = TypeUtils.checkNonNull(data.get("id"), String.class);
    this.name = TypeUtils.checkNonNull(data.get("name"), String.class);
    this.email = TypeUtils.check(data.get("email"), String.class);
  }
}
