/*
 * Adapts a Codec into a Converter whose wire form is a WireState carrying a Payload: encode wraps
 * a payload into a new WireState, and decode reads it back out. The Factory builds the codec by
 * handing a Builder, backed by a new ItemStore, to a caller block that adds items. It then wraps
 * the builder's build result.
 */
package unnamed;

public final class ConverterAdapter extends Converter {
    public static final Factory Companion = new Factory((DefaultConstructorMarker) null);

    public final Codec codec;

    public ConverterAdapter(Codec codec) {
        super(null);
        codec.getClass();
        this.codec = codec;
    }

    @Override
    public Codec getCodec() {
        return this.codec;
    }

    @Override
    public Wire encode(Object value) {
        // Unchecked cast: a non-Payload value throws ClassCastException, and a null one fails at
        // the getClass check in wrap.
        return this.wrap((Payload) value);
    }

    @Override
    public Object decode(Wire wire) {
        return this.unwrap((WireState) wire);
    }

    @Override
    public WireState newEmptyState() {
        return States.empty();
    }

    public WireState wrap(Payload payload) {
        payload.getClass();
        // Created without a payload, which is set right after.
        WireState wireState = new WireState(null, null, 3, null);
        wireState.setPayload(payload);
        return wireState;
    }

    public Payload unwrap(WireState wireState) {
        wireState.getClass();
        return wireState.getPayload();
    }

    public static final class Factory {
        public Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final ConverterAdapter create(Handler2 block) {
            block.getClass();
            // Each create call gets its own ItemStore, so separate builds never share items.
            ConverterBuilder builder = (ConverterBuilder) (new Builder(new ItemStore()));
            block.invoke(builder);
            return new ConverterAdapter(builder.build());
        }
    }

    public static final class Builder implements ConverterBuilder, StateHolder {
        public final ItemStore state;

        public Builder(ItemStore state) {
            state.getClass();
            this.state = state;
        }

        @Override
        public Builder newBuilder() {
            return new Builder(new ItemStore());
        }

        @Override
        public ItemStore getState() {
            return this.state;
        }

        @Override
        public void addItem(Item item) {
            item.getClass();
            // Items are appended in call order; duplicates are not filtered here.
            this.getState().add(item);
        }
    }
}
