/*
 * Describes a value type by internal name, owner kind and arity. Per-element names, child
 * descriptors, annotations and inline flags are copied from a DescriptorInput into arrays at
 * construction. Index lookups read those arrays, while indexOf uses a name-to-position map built
 * once. equals compares internal name, type arguments and arity, then each element's internal name
 * and owner. The hash is computed lazily from the descriptor and its type arguments.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ValueDescriptor implements Descriptor, Hashable {
   public final String internalName;
   public final Kind owner;
   /**
    * Element count: equals and toString call elementAt for 0..arity-1, so arity must not exceed
    * the number of child descriptors.
    */
   public final int arity;
   public final List annotations;
   /**
    * Duplicate names collapse in this set, while names keeps every entry in order.
    */
   public final Set uniqueNames;
   public final String[] names;
   public final Descriptor[] childDescriptors;
   public final List[] childAnnotations;
   public final boolean[] inlineFlags;
   /**
    * Name to position; if a name repeats, its last position wins.
    */
   public final Map indexByName;
   public final Descriptor[] typeArguments;
   /**
    * Evaluated on the first hashCode call and reused after that.
    */
   public final Lazy hash$delegate;

   public ValueDescriptor(String internalName, Kind owner, int arity, List typeArgumentList, DescriptorInput input) {
      internalName.getClass();
      owner.getClass();
      typeArgumentList.getClass();
      input.getClass();
      this.internalName = internalName;
      this.owner = owner;
      this.arity = arity;
      this.annotations = input.getAnnotations();
      this.uniqueNames = CollectionsKt.toSet(input.getNames());
      this.names = (String[])input.getNames().toArray(new String[0]);
      this.childDescriptors = CollectionUtils.toTypedArray(input.getChildDescriptors());
      this.childAnnotations = (List[])input.getChildAnnotations().toArray(new List[0]);
      this.inlineFlags = CollectionsKt.toBooleanArray(input.getInlineFlags());
      // maps each name to its position
      Iterable indexedNames = ArraysKt.asList(this.names);
      Collection pairs = new ArrayList<>(Iterables.collectionSizeOrDefault(indexedNames, 10));
      // e.g. names [a, b] yield the pairs (a, 0) and (b, 1).
      for (int i = 0; i < this.names.length; ++i) {
         pairs.add(Tuples.to(this.names[i], i));
      }
      this.indexByName = MapsKt.toMap(pairs);
      this.typeArguments = CollectionUtils.toTypedArray(typeArgumentList);
      this.hash$delegate = LazyKt.lazy(() -> {
         return HashUtils.hashOf(ValueDescriptor.this, typeArguments$getTypeArguments$p(ValueDescriptor.this));
      });
   }

   @Override
   public String getInternalName() {
      return this.internalName;
   }

   @Override
   public Kind getOwner() {
      return this.owner;
   }

   @Override
   public boolean isNullable() {
      return Helpers.isNullableOf(this);
   }

   @Override
   public boolean isInline() {
      return Helpers.isInlineOf(this);
   }

   @Override
   public int getArity() {
      return this.arity;
   }

   @Override
   public Set getUniqueNames() {
      return this.uniqueNames;
   }

   @Override
   public String nameAt(int index) {
      // The index must be in 0..names.length-1, or an ArrayIndexOutOfBoundsException is thrown;
      // the other index lookups behave the same way on their arrays.
      return this.names[index];
   }

   @Override
   public int indexOf(String name) {
      name.getClass();
      Integer index = (Integer)this.indexByName.get(name);
      // An unknown name returns -3 rather than throwing; e.g. indexOf("b") on names [a, b] is 1.
      return index != null ? index : -3;
   }

   @Override
   public boolean isInlineAt(int index) {
      return this.inlineFlags[index];
   }

   @Override
   public Descriptor elementAt(int index) {
      return this.childDescriptors[index];
   }

   @Override
   public List annotationsAt(int index) {
      return this.childAnnotations[index];
   }

   @Override
   public List getAnnotations() {
      return this.annotations;
   }

   public final int computeHash() {
      // The lazy value is a boxed number, unboxed on each call.
      return ((Number)this.hash$delegate.getValue()).intValue();
   }

   @Override
   public int hashCode() {
      return this.computeHash();
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ValueDescriptor)) {
         return false;
      } else {
         Descriptor descriptor;
         if (!Intrinsics.areEqual((Object)this.getInternalName(), (Object)((Descriptor) other).getInternalName())) {
            return false;
         } else if (!Arrays.equals(this.typeArguments, ((ValueDescriptor)other).typeArguments)) {
            return false;
         } else {
            descriptor = (Descriptor) other;
            if (this.getArity() != descriptor.getArity()) {
               return false;
            } else {
               int count = this.getArity();

               // Elements are compared shallowly, by internal name and owner only; their names,
               // annotations and nested elements are not checked.
               for (int i = 0; i < count; ++i) {
                  if (!Intrinsics.areEqual((Object)this.elementAt(i).getInternalName(), (Object)descriptor.elementAt(i).getInternalName())) {
                     return false;
                  }

                  if (!Intrinsics.areEqual(this.elementAt(i).getOwner(), descriptor.elementAt(i).getOwner())) {
                     return false;
                  }
               }

               return true;
            }
         }
      }
   }

   @Override
   public String toString() {
      // Joins the elements as "name: type" inside parentheses after the internal name; e.g. Point
      // with x and y of kotlin.Int gives "Point(x: kotlin.Int, y: kotlin.Int)".
      return CollectionsKt.joinToString$default(RangesKt.until(0, this.getArity()), (CharSequence)", ", (CharSequence)(this.getInternalName() + '('), (CharSequence)")", 0, (CharSequence)null, index -> describeElement(this, ((Number)index).intValue()), 24, (Object)null);
   }

   /**
    * Static accessor the hash lambda uses to reach typeArguments.
    */
   public static final Descriptor[] typeArguments$getTypeArguments$p(ValueDescriptor descriptor) {
      return descriptor.typeArguments;
   }

   private static final CharSequence describeElement(ValueDescriptor descriptor, int index) {
      return descriptor.nameAt(index) + ": " + descriptor.elementAt(index).getInternalName();
   }
}
