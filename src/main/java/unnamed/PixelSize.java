/*
 * Shape size that is a fixed number of pixels, whatever bounds it is resolved against. Equality
 * and hashCode use that number, and toString adds a px suffix, as in 12.0px.
 */
package unnamed;

import android.graphics.RectF;

import java.util.Arrays;

public final class PixelSize implements Shape {
   public final float value;

   public PixelSize(float value) {
      this.value = value;
   }

   @Override
   public float resolve(RectF bounds) {
      return this.value;
   }

   public float getValue() {
      return this.value;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PixelSize)) {
         return false;
      } else {
         PixelSize that = (PixelSize)other;
         return this.value == that.value;
      }
   }

   @Override
   public int hashCode() {
      Object[] fields = new Object[] {this.value};
      return Arrays.hashCode(fields);
   }

   @Override
   public String toString() {
      return this.getValue() + "px";
   }
}
