/*
 * Exposes a collection of items through a single getter.
 */
package unnamed;

import java.util.Collection;

public interface CollectionSource {
    Collection getItems();
}
