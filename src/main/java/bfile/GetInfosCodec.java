/*
 * Holds the FileInfo value type built by FileInfosCodec, and decodes the get-infos response from a
 * standard blob response into a GetInfosRsp. It also exposes the compressed-flag test that
 * FileInfosCodec applies to the listing header.
 */
package bfile;

import app.codec.ByteUtils;
import app.logging.Logger;

import blob.StdBlobReceiver;
import blob.StdBlobResponse;

import com.ralrevio.common.codecs.Decoder;

import units.TimeInstant;

public class GetInfosCodec {

	/**
	 * One listing entry. size is the plain size read from the entry, and encodedSize is present
	 * only when the entry's extra-size flag bit was set.
	 */
	public static class FileInfo {
		private final boolean isFile;
		private final long size;
		private final Long encodedSize; // null if not present
		private final String md5; // may be null
		private final TimeInstant updateTime;
		private final String path;

		public FileInfo(String path, boolean isFile, TimeInstant updateTime, String md5, Long encodedSize, long size) {
			this.isFile = isFile;
			this.path = path;
			this.updateTime = updateTime;
			this.md5 = md5;
			this.encodedSize = encodedSize;
			this.size = size;
		}

		@Override
		public String toString() {
			return "BoltFileInfoImplem [" + path + " isFile=" + isFile + " updateTime=" + updateTime + " md5=" + md5 + " size=" + size + "]";
		}
	}

	public static class GetInfosRsp extends FilePacket {
		private final StdBlobResponse payload;

		public GetInfosRsp(StdBlobResponse payload) {
			super(222);
			this.payload = payload;
		}

		/**
		 * Returns the blob response's result field as the count. The part index below is likewise
		 * the response's request id.
		 */
		public int getTotalCount() {
			return payload.getResult();
		}

		public int getPartIndex() {
			return payload.getRequestId();
		}

		@Override
		public String toString() {
			return "BFileGetInfosRsp [" + payload + "]";
		}
	}

	/**
	 * Decodes op code 3. A failed blob-response decode is logged and returns null.
	 */
	public static GetInfosRsp decodeRsp(Decoder decoder) {
		StdBlobResponse payload = StdBlobReceiver.decodeResponse(decoder);
		
		if (payload != null) {
			return new GetInfosRsp(payload);
		}
		Logger.warn("BFileGetInfosCodec", "decodeGetFileInfosRsp decodeStdBlobRsp FAILED");
		return null;
	}

	/**
	 * Tests bit 3 of the listing-blob header flags, which FileInfosCodec.decodeFileInfos uses to
	 * decide whether to gunzip the body.
	 */
	static boolean isCompressed(int flags) {
		return ByteUtils.testBit(flags, 3);
	}

}
