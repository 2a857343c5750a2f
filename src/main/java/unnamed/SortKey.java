/*
 * Orders and compares keys built from a kind byte, an origin and a list of parts.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

public class SortKey implements Comparable<SortKey> {
    public final byte kind;
    public final List<Param> parts;
    public final GeoLocation origin;

    public SortKey(byte kind, List<Param> parts, GeoLocation origin) {
        this.kind = kind;
        this.parts = parts;
        this.origin = origin;
    }

    @Override
    public int compareTo(SortKey other) {
        if (this == other) return 0;
        // A null key sorts after every key.
        if (other == null) return -1;

        int r;
        r = Byte.compare(kind, other.kind);
        if (r != 0) return r;
        // Origin is compared next, then part count, so a shorter list orders first whatever its
        // contents; only lists of equal length are compared part by part.
        r = origin.compareWith(other.origin);
        if (r != 0) return r;
        r = Integer.compare(parts.size(), other.parts.size());
        if (r != 0) return r;

        for (int i = 0; i < parts.size(); i++) {
            Param a = parts.get(i);
            Param b = other.parts.get(i);
            r = a.compareWith(b);
            if (r != 0) return r;
        }

        // Reached only when all parts are equal, so r is 0 here.
        return r;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SortKey)) return false;

        SortKey sortKey = (SortKey) o;
        return kind == sortKey.kind && Objects.equals(origin, sortKey.origin) && Objects.equals(parts, sortKey.parts);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(kind, origin, parts);
    }
}
