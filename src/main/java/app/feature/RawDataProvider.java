/*
 * Supplies a raw byte array for a given integer channel.
 */
package app.feature;

public interface RawDataProvider {
   byte[] getData(int channel);
}
