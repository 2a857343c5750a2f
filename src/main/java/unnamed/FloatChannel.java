/*
 * Contract for a float consumer: accept takes inputs, value reports, reset clears.
 */
package unnamed;

public interface FloatChannel {
   boolean accept(float input);

   float value();

   void reset();
}
