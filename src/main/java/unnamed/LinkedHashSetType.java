/*
 * A type whose class name is always kotlin.collections.LinkedHashSet, built from a required
 * descriptor.
 */
package unnamed;

public final class LinkedHashSetType extends TypeBase {
   public LinkedHashSetType(Descriptor descriptor) {
      super(descriptor, null);
      descriptor.getClass();
   }

   @Override
   public String getClassName() {
      return "kotlin.collections.LinkedHashSet";
   }
}
