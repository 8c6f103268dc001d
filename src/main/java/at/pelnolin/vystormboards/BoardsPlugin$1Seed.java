/*
 * Immutable holder of a UUID, a name and a lastSeen long.
 */
package at.pelnolin.vystormboards;

import java.util.UUID;

record Seed(UUID id, String name, long lastSeen) {
}
