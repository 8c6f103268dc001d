/*
 * Immutable triple of a source key, a Seed player and a long value.
 */
package at.pelnolin.vystormboards;

record Found(String source, Seed player, long value) {
}
