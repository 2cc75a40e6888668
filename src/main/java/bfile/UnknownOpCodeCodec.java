/*
 * Decodes op code 0 into an UnknownOpCodeRsp, tagged 327, that keeps the single byte which
 * follows.
 */
package bfile;

import app.logging.Logger;

import com.ralrevio.common.codecs.Decoder;

public class UnknownOpCodeCodec {
	public static class UnknownOpCodeRsp extends FilePacket {
		
		private final int opCode;

		public UnknownOpCodeRsp(int opCode) {
			super(327);
			this.opCode = opCode;
		}

		public int getOpCode() {
			return opCode;
		}
		
		@Override
		public String toString() {
			return "BFileUnknownOpCodeCodec [" + opCode;
		}

	}
	
	/**
	 * Reads the one byte after op code 0 and keeps it as the response's op code. A read failure is
	 * logged and yields null.
	 */
	public static FilePacket decodeRsp(Decoder decoder) {
		try {
			int opCode = decoder.readUnsignedByte();
			return new UnknownOpCodeRsp(opCode);
		} catch (Exception e) {
			Logger.error("BFileUnknownOpCodeCodec", "decodeRsp Exception", e);
			e.printStackTrace();
		}
		return null;
	}

}
