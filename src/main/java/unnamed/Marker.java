/*
 * Declares a Tag subtype with no members of its own.
 */
package unnamed;

public interface Marker extends Tag {
}
