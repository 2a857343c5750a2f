/*
 * Declares one no-argument, no-result operation, clear, for implementers.
 */
package unnamed;

public interface Clearable {
   void clear();
}
