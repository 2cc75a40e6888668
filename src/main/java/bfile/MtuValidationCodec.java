/*
 * Builds and checks MTU probe payloads. buildPayload emits op code 13 followed by a counting byte
 * pattern. decodeRsp measures the echoed response to find the MTU and checks that the counting
 * pattern came back intact.
 */
package bfile;

import app.codec.BinaryEncoder;
import app.logging.Logger;

import com.ralrevio.common.codecs.Decoder;

public class MtuValidationCodec {
	
	public static class MtuValidationRsp extends FilePacket {
		private final int mtu;
		
		protected MtuValidationRsp(int mtu) {
			super(326);
			this.mtu = mtu;
		}

		public int getMtu() {
			return mtu;
		}

		@Override
		public String toString() {
			return "BFileMtuValidationRsp [" + mtu + "]";
		}
		
		
	}
	
	public static MtuValidationRsp decodeRsp(Decoder decoder) {
		try {
			// Adds 1 for the op code byte already consumed by FilePacket.decodePacket. For
			// example, 19 bytes left gives an MTU of 20.
			int mtu = decoder.remaining() + 1;

			int expected = 0;

			// Expects bytes 0, 1, 2 and so on. A mismatch is only logged and stops the check; the
			// MTU from the length is still returned.
			while (decoder.remaining() > 0) {
				int rvd = decoder.readUnsignedByte();
				if (rvd != expected) {
					Logger.warnValues("BFileMtuValidationCodec", "decodeRsp unexpected byte in rsp", expected, rvd);
					break;
				}
				// Wraps the expected counter after 255 back to 0, matching one-byte values.
				expected = (expected + 1) & 0xff;
			}

			return new MtuValidationRsp(mtu);
		} catch (Exception e) {
			Logger.error("BFileMtuValidationCodec", "decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the request: the op code followed by mtu - 1 counter bytes.
	 */
	public static byte[] buildPayload(int mtu) {
		// Reserves one byte for the op code. For example, mtu 20 gives 19 counter bytes, 20 bytes
		// in total.
		final int reqMtu = mtu - 1;
		BinaryEncoder encoder = new BinaryEncoder();
		
		encoder.writeUint8(13);

		for (int i = 0; i < reqMtu; i++) {
			encoder.writeClampedByte(i);
		}

		return encoder.toByteArray();
	}
}
