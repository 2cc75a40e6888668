/*
 * Decodes a bootloader version reply. On success it copies four single bytes from data[2] to
 * data[5]; otherwise every field stays zero, so toString still prints a full record.
 */
package app.selftest;

public class BootloadVersionPacket extends FcprPacket {

    private byte command;
    private byte bootLoader;
    private byte memoryMap;
    private byte tiBslApi;

    public BootloadVersionPacket(byte[] data) {
        super(0x1A, data);
        // The reply order is API, memory map, command, then boot loader. A successful reply
        // shorter than six bytes throws ArrayIndexOutOfBoundsException.
        if(isSuccessful()){
            this.tiBslApi = data[2];
            this.memoryMap = data[3];
            this.command = data[4];
            this.bootLoader = data[5];
        } else {
            this.tiBslApi = 0;
            this.memoryMap = 0;
            this.command = 0;
            this.bootLoader = 0;
        }
    }

    @Override
    public String toString() {
        return "FCPR_BootloadVersionPacket [ti_bsl_api=" + this.tiBslApi + ", memory_map=" + this.memoryMap
                + ", command=" + this.command + ", boot_loader=" + this.bootLoader + ", getRspCode()="
                + this.getResponseCode() + "]";
    }
}
