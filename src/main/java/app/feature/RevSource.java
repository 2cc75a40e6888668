/*
 * Where revolutions come from, with checks for crank and wheel.
 */
package app.feature;

public enum RevSource
{
   CRANK, UNKNOWN, WHEEL;

   public boolean isCrank()
   {
      return this == CRANK;
   }

   public boolean isWheel()
   {
      return this == WHEEL;
   }
}
