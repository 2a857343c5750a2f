package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static helper methods for int arrays, string hashes and collections.
 */

public abstract  class CollectionUtils {

    /**
     * Checks whether the array contains the number
     * @param list the array to search
     * @param number the number
     * @return true if contained
     */
    public static boolean containsInt(int[] list, int number) {
        // A null array throws here.
        for (int i = 0; i < list.length; i++) {
            if (list[i] == number)
                return true;
        }
        return false;
    }

    /**
     * Hashes a String to an int
     * @param header the string
     * @return the hash
     */
    public static int hash(String header) {
        // Uses String.hashCode, so different strings can share a hash, and a null header throws.
        return header.hashCode();
    }

    /**
     * Array hashes
     * @param headers a list of Strings
     * @return the array of hashes
     */
    public static int[] toHashes(List<String> headers) {
        int[] hashes = new int[headers.size()];

        for (int i = 0, n = headers.size(); i < n; i++) {
            hashes[i] = hash(headers.get(i));
        }
        return hashes;
    }

    /**
     * Removes elements equal to the preceding element from the collection.
     * @param col the collection containing duplicates
     * @param <E> the type
     * @return the collection without consecutive duplicates
     */
    public static <E>  Collection<E> removeDuplicates(Collection<E> col) {
        if (!col.isEmpty()) {
            Iterator<E> iter = col.iterator();
            // Elements must be Comparable or this cast fails, and the iterator must support
            // remove. The collection is changed in place and returned. Only neighbours are
            // compared, so [1,1,2] becomes [1,2] while [1,2,1] stays as it is.
            Comparable<? super E> value = (Comparable<? super E>) iter.next();

            while (iter.hasNext()) {
                E next = iter.next();
                // Remove next if it is duplicate to previous
                if (value == next || (value != null && value.compareTo(next) == 0)) {
                    iter.remove();
                } else {
                    value = (Comparable<? super E>) next;
                }
            }
        }
        return col;
    }
}
