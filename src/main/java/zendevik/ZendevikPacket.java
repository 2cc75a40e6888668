/*
 * Decodes a message by its leading unsigned byte, then builds a packet from the remaining bytes.
 * Codes 16, 17 and 48 map to response, receipt notification and product id request. Any other
 * code, or a payload shorter than its subclass reads, gives null.
 */
package zendevik;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import dfu.packets.ResponsePacket;

public abstract class ZendevikPacket extends Packet {

	public ZendevikPacket(int code) {
		super(code);
	}
	
	public static ZendevikPacket parse(Decoder decoder) {
		int dataLen = decoder.readUnsignedByte();
		byte[] byteArray = decoder.readRemainingBytes();
		
		switch (dataLen) {
		case 16: // response
			return ResponsePacket.create(byteArray);
		case 17: // receipt notification
			if (byteArray == null || byteArray.length < 4) {
				return null;
			}
			return new ReceiptNotificationPacket(byteArray);
		case 48: // product id request
			if (byteArray == null || byteArray.length < 2) {
				return null;
			}
			return new RequestProductIdPacket(byteArray);
		default:
			return null;
		}
	}
}
