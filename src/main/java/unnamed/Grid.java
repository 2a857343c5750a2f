/*
 * Grid exposes rows and entries through a small set of abstract methods. Its default methods
 * derive emptiness, spare capacity and NaN-guarded samples from capacity() and count().
 */
package unnamed;

public interface Grid extends Cloneable {

    Row rowAt(int capacity);

    void setRow(int index, Row row);

    Transform transform(Transform other);

    Row[] rows();

    Grid copy();

    double getEntry(int index, int corr);

    int capacity();
    int size();

    default Row createZeroed() {
        return Matrices.createRow(capacity(), count());
    }

    default boolean isNotEmpty() {
        return (count() > 0);
    }

    int count();

    default boolean hasSpareCapacity() {
        // True only when more than two slots exceed count; e.g. capacity 5 and count 2 gives 3.
        return (capacity() - count()) > 2;
    }

    // Entry 2 when more than two entries remain beyond the counted ones, else NaN.
    default double sampleOrNaN(int index) {
        return hasSpareCapacity() ? getEntry(index, 2) : Double.NaN;
    }

    default double sampleTail(int index) {
        // Reads the entry at column capacity minus count, or NaN when count is zero.
        return isNotEmpty() ? getEntry(index, capacity()-count()) : Double.NaN;
    }

    double valueAt(int index);

    double secondValueAt(int index);
}
