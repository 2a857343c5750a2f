/*
 * Descriptor for an enum-kind serial type whose element descriptors are built lazily on first
 * request. Two descriptors are equal only if the other is of enum kind with the same serial name
 * and the same key. hashCode mixes the serial name hash with a list-style hash of the element
 * names.
 */
package unnamed;

public final class SerialDescriptorImpl
        extends GeneratedDescriptor {
    public final SerialKind kind = SerialKind.EnumKind.INSTANCE;
    public final LazyValue childDescriptorsLazy;

    public SerialDescriptorImpl(String string, int n) {
        super(string, null, n, 2, null);
        // The initializer gets this descriptor, so child names come from its element names when
        // the lazy value is evaluated.
        this.childDescriptorsLazy = LazyValues.create(new ChildDescriptorsInitializer(n, string, this));
    }

    public final Descriptor[] getChildDescriptors() {
        return (Descriptor[]) this.childDescriptorsLazy.getValue();
    }

    @Override
    public SerialKind getKind() {
        return this.kind;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!(object instanceof Descriptor)) {
            return false;
        }
        Descriptor descriptor = (Descriptor) object;
        if (descriptor.getKind() != SerialKind.EnumKind.INSTANCE) {
            return false;
        }
        if (!Equality.areEqual(this.getSerialName(), descriptor.getSerialName())) {
            return false;
        }
        if (!Equality.areEqual(DescriptorKeys.keyOf(this), DescriptorKeys.keyOf(descriptor))) {
            return false;
        }
        return true;
    }

    @Override
    public Descriptor getElementDescriptor(int n) {
        // An index outside the element count throws ArrayIndexOutOfBoundsException from the array
        // access.
        return this.getChildDescriptors()[n];
    }

    @Override
    public int hashCode() {
        int nameHash = this.getSerialName().hashCode();
        int elementsHash = 1;
        for (String string : (Iterable<String>) DescriptorElements.elementNames(this)) {
            elementsHash = elementsHash * 31 + (string != null ? string.hashCode() : 0);
        }
        // With no elements, elementsHash stays 1, so the result is nameHash * 31 + 1.
        return nameHash * 31 + elementsHash;
    }

    @Override
    public String toString() {
        // Prints the serial name, then the element names comma-separated in parentheses, such as
        // "Color(RED, BLUE)".
        return IterableJoin.joinToString(DescriptorElements.elementNames(this), ", ", this.getSerialName() + "(", ")", 0, null, null, 56, null);
    }

}
