package app.fitness.machine;

/**
 * Gives access to raw received bytes, together with an offset and a length into them.
 */
public interface RawDataSource {
    byte getByte();

    int getOffset();

    int getLength();

    byte[] getBytes();
}
