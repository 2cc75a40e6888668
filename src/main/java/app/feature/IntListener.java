/*
 * Single-callback listener that receives an integer error code.
 */
package app.feature;

public interface IntListener
{
   void onErrorCode(int value);
}
