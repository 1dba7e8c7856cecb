/*
 * Holds an agent event's display string, given directly or read from the map's "display" entry
 * through TypeUtils.checkNonNull.
 */
package io.quarara;

import java.util.Map;

class AgentEvent {
  final String display;

  AgentEvent(final String display) {
    this.display = display;
  }

  AgentEvent(final Map<String, Object> data) throws SerializationError {
    this.display = TypeUtils.checkNonNull(data.get("display"), String.class);
  }
}
