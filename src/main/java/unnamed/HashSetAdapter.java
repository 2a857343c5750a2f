/*
 * Adapts a serializer's collection building to HashSet: decoding starts from a new or existing
 * set, adds each element and returns the set itself as the result. The descriptor wraps the
 * element's descriptor.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class HashSetAdapter extends CollectionAdapter {
   public HashSetAdapter(Serializer elementAdapter) {
      super(elementAdapter);
      this.descriptor = new HashSetDescriptor(elementAdapter.getDescriptor());
   }

   public final Descriptor descriptor;

   @Override
   public int builderSize(Object builder) {
      return countElements((HashSet) builder);
   }

   @Override
   public void checkCapacity(Object builder, int size) {
      reserve((HashSet) builder, size);
   }

   @Override
   public Descriptor getDescriptor() {
      return this.descriptor;
   }

   @Override
   public Object toBuilder(Object instance) {
      return toHashSet((Set) instance);
   }

   @Override
   public Object toResult(Object builder) {
      return asSet((HashSet) builder);
   }

   @Override
   public void insert(Object builder, int index, Object element) {
      addElement((HashSet) builder, index, element);
   }

   @Override
   public HashSet builder() {
      return new HashSet<>();
   }

   public int countElements(HashSet bd) {
      return bd.size();
   }

   public void reserve(HashSet bd, int i) {
      // a HashSet needs no capacity check
   }

   /**
    * The index is ignored because a set has no positions; add drops duplicates.
    */
   public void addElement(HashSet bd, int index, Object element) {
      bd.add(element);
   }

   /**
    * An existing HashSet is reused as the builder without copying, so elements are added to it in
    * place; any other Set is copied.
    */
   public HashSet toHashSet(Set instance) {
      HashSet existing;
      if (instance instanceof HashSet) {
         existing = (HashSet) instance;
      } else {
         existing = null;
      }

      return existing == null ? new HashSet<>(instance) : existing;
   }

   public Set asSet(HashSet instance) {
      return instance;
   }
}
