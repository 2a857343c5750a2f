/*
 * Adapts boolean arrays to the primitive-array type machinery: sizes them, wraps them in a
 * BooleanArrayBuffer, writes elements through an ElementWriter and appends elements read from an
 * ElementReader. The Object overrides cast and delegate to the typed methods, so a wrong runtime
 * type fails with ClassCastException.
 */
package unnamed;

public final class BooleanArrayType extends PrimitiveArrayType implements ValueType {
    public static final BooleanArrayType INSTANCE = new BooleanArrayType();

    public BooleanArrayType() {
        super(TypeRegistry.typeFor(BooleanKind.INSTANCE));
    }

    @Override
    public boolean[] emptyArray() {
        return new boolean[0];
    }

    @Override
    public int objectSize(Object o) {
        return size((boolean[])o);
    }

    @Override
    public Object toBuffer(Object o) {
        return wrap((boolean[])o);
    }

    @Override
    public void writeContent(ElementWriter v, Object o, int i) {
        writeElements(v, (boolean[])o, i);
    }

    @Override
    public void readInto(ElementReader u, int i, Object o, boolean z) {
        readElement(u, i, (BooleanArrayBuffer)o, z);
    }

    public int size(boolean[] zArr) {
        // Calling getClass() acts as a null check, throwing NullPointerException before length is
        // read.
        zArr.getClass();
        return zArr.length;
    }

    public void readElement(ElementReader u, int i, BooleanArrayBuffer rdVar, boolean z) {
        u.getClass();
        rdVar.getClass();
        rdVar.append(u.readBooleanElement(getDescriptor(), i));
    }

    public BooleanArrayBuffer wrap(boolean[] zArr) {
        zArr.getClass();
        return new BooleanArrayBuffer(zArr);
    }

    public void writeElements(ElementWriter v, boolean[] zArr, int i) {
        v.getClass();
        zArr.getClass();
        // Writes only indices 0 to i-1, so i of zero writes nothing and an i beyond the array
        // length throws ArrayIndexOutOfBoundsException.
        for (int i2 = 0; i2 < i; i2++) {
            v.writeBooleanElement(getDescriptor(), i2, zArr[i2]);
        }
    }
}
