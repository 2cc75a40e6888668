/*
 * Encodes start-transfer requests and decodes their responses. encodeRequest packs version, mode
 * and compression flags, the path and the offset, and splits them into blob packets with
 * BlobCodec. decodeRsp reads the standard blob response, then parses its custom data for result,
 * size, mode and zip flags. Mode maps to flag bits in buildFlags and back in parseMode, using the
 * same bit positions.
 */
package bfile;

import android.util.SparseArray;

import app.codec.BinaryEncoder;
import app.codec.ByteEncoder;
import app.codec.ByteUtils;
import app.logging.TagLogger;

import blob.BlobCodec;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;

import com.ralrevio.common.codecs.Decoder;

import java.util.List;

public class StartTransferCodec {
	private static final TagLogger log = new TagLogger("BFileStartTransferCodec");

	/**
	 * Carries the decoded outcome. compressed is true when the custom data used format version 1
	 * or higher, while zipped comes from flag bit 1.
	 */
	public static class StartTransferRsp extends FilePacket {
		private final long size;
		private final Mode mode;
		private final Result result;
		private final boolean zipped;
		private final boolean compressed;

		private final StdBlobResponse payload;
		
		public StartTransferRsp(StdBlobResponse payload, Result result, long size, Mode mode, boolean zipped,
				boolean compressed) {
			super(225);

			this.payload = payload;
			this.result = result;
			this.size = size;
			this.mode = mode;
			this.zipped = zipped;
			this.compressed = compressed;
		}

		public Result getResult() {
			return result;
		}

		public long getSize() {
			return size;
		}

		public StdBlobResponse getPayload() {
			return payload;
		}

		public boolean isCompressed() {
			return compressed;
		}

		public boolean isZipped() {
			return zipped;
		}

		@Override
		public String toString() {
			return "BFileStartTransferCodec.Rsp [" + payload + " result=" + result + " size=" + size + " zip="
					+ zipped + "]";
		}

	}

	public static StartTransferRsp decodeRsp(Decoder decoder) {
		try {
			StdBlobResponse payload = StdBlobReceiver.decodeResponse(decoder);

			if (payload == null) {
				log.error("decodeRsp decodeStdBlobRsp FAILED");
				return null;
			}

			byte[] customData = payload.getCustomData();

			// Empty custom data gives a response with a null result, size 0 and mode NONE, so
			// callers must handle a null from getResult.
			if (customData.length == 0) {
				return new StartTransferRsp(payload, null, 0, Mode.NONE, false, false);
			}

			Decoder customDecoder = new Decoder(customData);

			// Accepts format version 0 or 1. It is followed by the flag byte, the result code and
			// a four-byte size.
			int version = customDecoder.expectFormat(0, 1);
			int flags = customDecoder.readUnsignedByte();
			int resultCode = customDecoder.readUnsignedByte();
			long size = customDecoder.readUnsignedInt();

			Mode mode = parseMode(flags);
			boolean isZipped = isZipped(flags);

			// Any result code not listed in Result maps to UNSPECIFIED_ERROR.
			Result result = Result.fromCode(resultCode);
			return new StartTransferRsp(payload, result, size, mode, isZipped, version >= 1);

		} catch (Exception e) {
			log.error("decodeRsp Exception", e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Bit 0 clear gives PUSH, regardless of bit 2. Bit 0 set with bit 2 set gives DELETE; with bit
	 * 2 clear it gives PULL. NONE is never produced here.
	 */
	private static Mode parseMode(int flags) {
		if (ByteUtils.testBit(flags, 0)) {
			if (ByteUtils.testBit(flags, 2)) {
				return Mode.DELETE;
			} else {
				return Mode.PULL;
			}
		}
		return Mode.PUSH;
	}

	private static boolean isZipped(int flags) {
		return ByteUtils.testBit(flags, 1);
	}

	public enum Result {
		SUCCESS(0x00), FILE_NOT_FOUND(0x01), BUSY(0x02), INVALID_OFFSET(0x03), FILE_ACCESS_ERROR(0x04), OFFSET_AT_END(
				0x05), INVALID_FILE_REQ(0x06), COMPRESSION_FAILED(0x07), UNSPECIFIED_ERROR(0x08);

		public static final Result all[] = values();

		private static SparseArray<Result> byCode = new SparseArray<>();

		static {
			// Runs once at class initialization. Two constants sharing a code fail with an
			// AssertionError there, keeping fromCode unambiguous.
			for (Result b : all) {
				if (byCode.indexOfKey(b.code) >= 0) {
					throw new AssertionError("Non unique code " + b.code);
				}
				byCode.put(b.code, b);
			}
		}

		private final int code;

		private Result(int code) {
			this.code = code;
		}

		public static Result fromCode(int code) {
			Result result = byCode.get(code);
			return result != null ? result : UNSPECIFIED_ERROR;
		}

		public boolean isSuccess() {
			return this == SUCCESS;
		}

	}

	public enum Mode {
		NONE, PUSH, PULL, DELETE
	}

	/**
	 * Inverse of parseMode plus the compress bit. For example, PULL with compress gives bits 0 and
	 * 1, value 3, and DELETE without compress gives bits 0 and 2, value 5. PUSH and NONE both
	 * leave bit 0 clear.
	 */
	private static int buildFlags(Mode mode, boolean compress) {
		int flags = 0;

		flags = ByteEncoder.setBit(flags, 0, mode == Mode.PULL || mode == Mode.DELETE);
		flags = ByteEncoder.setBit(flags, 1, compress);
		flags = ByteEncoder.setBit(flags, 2, mode == Mode.DELETE);

		return flags;
	}

	/**
	 * Body layout: version 0, flags, the path as a terminated string, then the offset as a uint32.
	 * BlobCodec splits it into packets with codes 6 and 7 that fit the given mtu.
	 */
	public static List<byte[]> encodeRequest(int requestId, String path, long offset, Mode mode, boolean compress,
			int mtu) {
		BinaryEncoder encoder = new BinaryEncoder();

		encoder.writeByte(0); // version

		int flags = buildFlags(mode, compress);

		encoder.writeUint8(flags);
		encoder.writeTerminatedString(path);
		encoder.writeUint32(offset);

		return BlobCodec.encodeBlob(encoder.toByteArray(), requestId, 0, 6,
				7, mtu);
	}

}
