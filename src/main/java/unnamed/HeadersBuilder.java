/*
 * Collects header values through StringValuesBuilder and packages them into a HeadersImpl on
 * build; set and append run HeaderNames checks after the superclass call.
 */
package unnamed;

public final class HeadersBuilder extends StringValuesBuilder {

    public HeadersBuilder(final int size) {
        super(true, size);
    }

    // Uses the default size of 8 when bit 0 of mask is set.
    public HeadersBuilder(int size, int mask, DefaultConstructorMarker marker) {
        // For example, mask 1 with size 3 gives 8, while mask 0 keeps 3.
        this((mask & 1) != 0 ? 8 : size);
    }

    public Headers build() {
        return new HeadersImpl(this.getValues());
    }

    @Override
    public void set(String name) {
        name.getClass();
        super.set(name);
        HeaderNames.INSTANCE.checkHeaderName(name);
    }

    @Override
    public void append(String name) {
        name.getClass();
        super.append(name);
        HeaderNames.INSTANCE.checkHeaderValue(name);
    }
}
