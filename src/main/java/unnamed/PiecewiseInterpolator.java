/*
 * Maps animation progress to a value by linear interpolation over a table of evenly spaced
 * samples. The table needs at least two entries.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class PiecewiseInterpolator implements Interpolator {
   public final float[] values;
   public final float stepSize;

   public PiecewiseInterpolator(float[] values) {
      this.values = values;
      this.stepSize = 1.0F / (float)(values.length - 1);
   }

   @Override
   public float getInterpolation(float input) {
      // Out-of-range input is clamped to 0 or 1, not to the table's end values.
      if (input >= 1.0F) {
         return 1.0F;
      } else if (input <= 0.0F) {
         return 0.0F;
      } else {
         float[] table = this.values;
         // With values {0, 0.5, 1}, stepSize is 0.5. Input 0.75 gives index 1, fraction 0.5 and
         // result 0.75. The min keeps index + 1 inside the table.
         int index = Math.min((int)((float)(table.length - 1) * input), table.length - 2);
         // Fraction of the way between table[index] and table[index + 1]
         input = (input - (float)index * this.stepSize) / this.stepSize;
         table = this.values;
         float start = table[index];
         return start + (table[index + 1] - start) * input;
      }
   }
}
