/**
 * Sine of i/256 of a full turn, with 1.0 as 32768. Index + 64 reads the cosine.
 */
public final class TrigTable
{
   public static final int[] table = new int[256];
   static
   {
      for (int i = 0; i < 256; i++) {
         // Adding 0.5 before floor rounds to nearest: i=64 gives 32768, while i=0 and 128 give 0.
         table[i] = (int)Math.floor(Math.sin(i * Math.PI / 128) * 32768 + 0.5);
      }
   }
}
