/*
 * Lazy initializer that builds one object-kind child descriptor per element of its owner, named as
 * owner name, dot, element name. For count 2, serial name "Color" and elements "RED" and "BLUE",
 * it yields "Color.RED" and "Color.BLUE", each with no children of its own. A count of 0 gives an
 * empty array.
 */
package unnamed;

public final class ChildDescriptorsInitializer
        extends Lambda
        implements Invoker {
    public final String serialName;
    public final int count;
    public final SerialDescriptorImpl owner;

    public ChildDescriptorsInitializer(int n, String string, SerialDescriptorImpl serialDescriptorImpl) {
        super(0);
        this.count = n;
        this.serialName = string;
        this.owner = serialDescriptorImpl;
    }

    @Override
    public Descriptor[] invoke() {
        int n = this.count;
        Descriptor[] descriptors = new Descriptor[n];
        int n2 = 0;
        int n3 = n;
        while (n2 < n3) {
            descriptors[n2] = DescriptorBuilders.build(this.serialName + "." + this.owner.getElementName(n2), ElementKind.ObjectKind.INSTANCE, new Descriptor[0], null, 8, null);
            ++n2;
        }
        return descriptors;
    }

}
