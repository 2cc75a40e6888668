/*
 * Reads the leading op code byte and dispatches the rest of the data to the matching codec,
 * returning a FilePacket or null. Each concrete packet then carries its own internal op code, such
 * as 227 or 306, which differs from the wire value matched here.
 */
package bfile;

import packet.OpcodePacket;

import app.logging.Logger;

import com.ralrevio.common.codecs.Decoder;

public abstract class FilePacket extends OpcodePacket {
	protected FilePacket(int opCode) {
		super(opCode);
	}

	/**
	 * Only the first byte is consumed here; the chosen codec reads everything after it. Pairs such
	 * as 4/5 and 10/11 select the same decoder with the compressed flag off or on.
	 */
	public static FilePacket decodePacket(Decoder decoder) {
		final int opCode = decoder.readUnsignedByte();
		switch (opCode) {
		case 0:
			return UnknownOpCodeCodec.decodeRsp(decoder);
		case 3:
			return GetInfosCodec.decodeRsp(decoder);
		case 4:
			return FileInfosCodec.decodePart(decoder, false);
		case 5:
			return FileInfosCodec.decodePart(decoder, true);
		case 8:
			return StartTransferCodec.decodeRsp(decoder);
		case 9:
			return StopTransferPacket.decodeRsp(decoder);
		case 10:
			return FileDataCodec.decodeDataPacket(decoder, false);
		case 11:
			return FileDataCodec.decodeDataPacket(decoder, true);
		case 12:
			return FileDataCodec.decodeRsp(decoder);
		case 14:
			return MtuValidationCodec.decodeRsp(decoder);
		// An op code with no case is reported through logAssert, and the method then falls through
		// to return null.
		default:
			Logger.logAssert(opCode);
			break;
		// These codes appear in this code as outgoing request codes: 13 in
		// MtuValidationCodec.buildPayload, and 6 and 7 in the start-transfer request encoding.
		// They are logged as unexpected and dropped.
		case 1:
		case 2:
		case 6:
		case 7:
		case 13:
			Logger.error("BFilePacket", "create unexpected op code", opCode);
			return null;
		}

		return null;
	}
}
