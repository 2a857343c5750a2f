package unnamed;

import java.lang.reflect.Array;

/**
 * Static helper methods for appending to arrays that grow as needed.
 */
public abstract class ArrayUtils {

    /**
     * Grow the int array if necessary, and appends the specified element.
     */
    public static int[] appendInt(int[] data, int position, int value) {
        // Grows only when position is past the end. Callers must keep the returned array, since it
        // may be a new one.
        if (position + 1 > data.length) {
            int[] newMap = new int[growSize(position)];
            System.arraycopy(data, 0, newMap, 0, position);
            data = newMap;
        }
        data[position] = value;
        return data;
    }

    /**
     * Grow the object array if necessary, and appends the specified element.
     */
    public static Object[] appendObject(Object[] data, int position, Object value) {
        if (position + 1 > data.length) {
            // The new array keeps the runtime component type, so a String[] stays a String[].
            Object[] newMap = (Object[]) Array.newInstance(data.getClass().getComponentType(), growSize(position));
            System.arraycopy(data, 0, newMap, 0, position);
            data = newMap;
        }
        data[position] = value;
        return data;
    }

    /**
     * Up to 4 gives 8, beyond that it doubles, e.g. 3 gives 8 and 10 gives 20.
     */
    public static int growSize(int current) {
        if (current <= 4) {
            return 8;
        }
        return current * 2;
    }

}
