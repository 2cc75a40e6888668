/*
 * Implementers expose an upload item's header values and payload bytes through four argument-free
 * getters.
 */
package app.fitness.machine;

/**
 * An item to upload to a fitness machine: its bytes, with the item type (getItemType), a second
 * header value (getIntB) and a flags byte that go ahead of them.
 */
public interface UploadItem {
    byte getByte();

    int getItemType();

    int getIntB();

    byte[] getBytes();
}
