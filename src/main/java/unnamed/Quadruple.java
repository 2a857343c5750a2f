/*
 * Holds four values fixed at construction and returns them through the Quad getters: an untyped
 * first value and three QuadPart values. None of them is null-checked, so any of them may be null.
 */
package unnamed;

public final class Quadruple implements Quad {
   public final Object first;
   public final QuadPart second;
   public final QuadPart third;
   public final QuadPart fourth;

   public Quadruple(Object first, QuadPart second, QuadPart third, QuadPart fourth) {
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
   }

   @Override
   public QuadPart getThird() {
      return this.third;
   }

   @Override
   public QuadPart getFourth() {
      return this.fourth;
   }

   @Override
   public Object getFirst() {
      return this.first;
   }

   @Override
   public QuadPart getSecond() {
      return this.second;
   }
}
