package app.fitness.machine;

/**
 * An item to upload to a fitness machine: its bytes, with the item type (getIntA), a second
 * header value (getIntB) and a flags byte that go ahead of them.
 */
public interface UploadItem {
    byte getByte();

    int getIntA();

    int getIntB();

    byte[] getBytes();
}
