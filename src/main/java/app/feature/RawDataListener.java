/*
 * Single callback that is handed a raw byte array.
 */
package app.feature;

public interface RawDataListener
{
   void onRawData(byte[] data);
}
