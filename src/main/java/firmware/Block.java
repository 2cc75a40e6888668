package firmware;

import java.io.ByteArrayOutputStream;

/**
 * Up to 1024 bytes of a firmware image that load at one address. A block is sent as a start
 * packet (type 4: the address as four bytes and the length as two, low byte first), then its
 * data, then an end packet (type 6: the 16-bit sum of its bytes, low byte first).
 */
class Block {

    /**
     * Bounds the block through hasSpace only; write itself takes any byte.
     */
    private static final int CAPACITY = 1024;

    private final long address;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(CAPACITY);

    private boolean startSent;
    private int sendPosition;
    private boolean endSent;

    Block(long address) {
        this.address = address;
    }

    long getAddress() {
        return address;
    }

    boolean hasSpace() {
        return bytes.size() < CAPACITY;
    }

    /**
     * The capacity is not checked here.
     */
    void write(byte b) {
        bytes.write(b);
    }

    /**
     * @return the 16-bit sum of the block's bytes
     */
    int getChecksum() {
        // Bytes are summed as unsigned and kept to 16 bits. For example, 0xFF and 0x02 give
        // 0x0101, sent as 0x01, 0x01.
        int sum = 0;
        for (byte b : bytes.toByteArray()) {
            sum += b & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /**
     * @return true until the start and all data of the block have been encoded
     */
    boolean isStartPending() {
        return !startSent || sendPosition < bytes.size();
    }

    /**
     * @return true once the start packet has been encoded
     */
    boolean isDataPending() {
        return startSent;
    }

    boolean isFinished() {
        return endSent;
    }

    /**
     * Needs at least 7 bytes in data. Only the low 32 bits of the address and the low 16 bits of
     * the length are sent. A full block of 1024 gives the length bytes 0x00, 0x04.
     */
    int encodeBlockStart(byte[] data) {
        int index = 0;
        data[index++] = 4;
        data[index++] = (byte) address;
        data[index++] = (byte) (address >> 8);
        data[index++] = (byte) (address >> 16);
        data[index++] = (byte) (address >> 24);
        data[index++] = (byte) bytes.size();
        data[index++] = (byte) (bytes.size() >> 8);
        startSent = true;
        return index;
    }

    /**
     * Copies the next bytes of the block, at most len, into data from offset.
     *
     * @return the number of bytes copied
     */
    int encodeData(int len, byte[] data, int offset) {
        // Each call takes the whole buffer again and resumes at sendPosition. Once everything is
        // sent it copies and returns 0. data must hold count bytes from offset, or arraycopy
        // throws.
        final byte[] all = bytes.toByteArray();
        final int count = Math.min(len, all.length - sendPosition);
        System.arraycopy(all, sendPosition, data, offset, count);
        sendPosition += count;
        return count;
    }

    /**
     * Needs at least 3 bytes in data. Always writes from index 0.
     */
    int encodeBlockEnd(byte[] data) {
        final int checksum = getChecksum();
        data[0] = 6;
        data[1] = (byte) checksum;
        data[2] = (byte) (checksum >> 8);
        endSent = true;
        return 3;
    }

    /**
     * Keeps the address and the bytes, so the same block can be sent again from its start packet.
     */
    void reset() {
        startSent = false;
        sendPosition = 0;
        endSent = false;
    }
}
