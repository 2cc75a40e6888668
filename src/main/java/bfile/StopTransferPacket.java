/*
 * Represents stop-transfer messages. encodeStop writes op code 9, a format byte of 0 and the
 * transfer id. decodeRsp reads the same layout after the op code, adding a status byte, into a
 * StopTransferRsp tagged with op code 226.
 */
package bfile;

import app.codec.BinaryEncoder;
import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

/**
 * The private constructor lets only nested classes, such as StopTransferRsp, extend this type.
 */
public abstract class StopTransferPacket extends FilePacket {
	
	private static final TagLogger log = new TagLogger("BFileStopTransferPacket");
	
	private final int transferId;
	
	public static class StopTransferRsp extends StopTransferPacket {
		private final int status;
		public StopTransferRsp(int transferId, int status) {
			super(transferId);
			this.status = status;
		}
		
		public int getStatus() {
			return status;
		}
		
		@Override
		public String toString() {
			return "BFileStopTransferPacket.Rsp [" + getTransferId() + " " + status + "]";
		}
	}
	
	/**
	 * Expects format 0, then one byte each for the transfer id and the status. A malformed
	 * response is logged and returns null.
	 */
	public static StopTransferRsp decodeRsp(Decoder decoder) {
		try {
			decoder.expectFormat(0);
			int transferId = decoder.readUnsignedByte();
			int status = decoder.readUnsignedByte();
			
			return new StopTransferRsp(transferId, status);
		} catch (Exception e) {
			log.error("decodeRsp Exception", e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes the op code itself, unlike decodeRsp, which receives data whose op code FilePacket
	 * has already consumed.
	 */
	public static byte[] encodeStop(int transferId) {
		BinaryEncoder encoder = new BinaryEncoder();
		encoder.writeUint8(9);
		encoder.writeByte(0);
		encoder.writeUint8(transferId);
		return encoder.toByteArray();
	}

	public int getTransferId() {
		return transferId;
	}

	private StopTransferPacket(int transferId) {
		super(226);
		this.transferId = transferId;
	}

}
