/*
 * Decodes file-listing data: single listing parts, and the reassembled listing blob turned into
 * FileInfo entries. decodePart wraps each incoming sequenced part. Once the parts form a BlobData,
 * decodeFileInfos checks the header, inflates the body if it is gzipped, reads the shared path
 * prefix, and then calls decodeInfo repeatedly until the bytes run out. A failure anywhere returns
 * null rather than a partial list.
 */
package bfile;

import app.codec.ByteUtils;
import app.codec.GzipCodec;
import app.logging.Logger;

import blob.BlobCodec;
import blob.BlobData;
import blob.SequencedPacket;

import com.ralrevio.common.codecs.Decoder;

import units.TimeInstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileInfosCodec {

	/**
	 * Forwards id, data, last flag and sequence to the wrapped blob packet, and tags it with op
	 * code 223.
	 */
	public static class FileInfosPart extends FilePacket implements SequencedPacket {
		
		private final SequencedPacket packet;

		public FileInfosPart(SequencedPacket packet) {
			super(223);
			this.packet = packet;
		}

		@Override
		public Integer getId() {
			return packet.getId();
		}

		@Override
		public byte[] getData() {
			return packet.getData();
		}

		@Override
		public boolean isLast() {
			return packet.isLast();
		}
		
		@Override
		public int getSeq() {
			return packet.getSeq();
		}
		
		@Override
		public String toString() {
			return "BFileInfosPart [" + getId() + ":" + getSeq() + "]";
		}
	};

	/**
	 * Op code 4 arrives here as uncompressed and op code 5 as compressed. A null from BlobCodec
	 * yields null.
	 */
	public static FilePacket decodePart(Decoder decoder, boolean isCompressed) {
		SequencedPacket packet = BlobCodec.decodeBlobPacket(decoder, true, isCompressed);
		
		if (packet != null) {
			return new FileInfosPart(packet);
		}
		return null;
	}

	/**
	 * Per-entry flag bits: bit 0 marks a file, bit 1 means an MD5 string follows, and bit 2 means
	 * an extra size field follows.
	 */
	private static boolean hasExtraSize(int flags) {
		return ByteUtils.testBit(flags, 2);
	}

	private static boolean hasMd5(int flags) {
		return ByteUtils.testBit(flags, 1);
	}

	private static boolean isFile(int flags) {
		return ByteUtils.testBit(flags, 0);
	}

	/**
	 * An entry is read in fixed order: flags, name, date, size, then the MD5 and extra size only
	 * when their flag bits are set. Skipping a field that is present would shift every later read.
	 */
	protected static GetInfosCodec.FileInfo decodeInfo(Decoder decoder, String pathPrefix) {
		//
		// Flags
		//

		final int flags = decoder.readUnsignedByte();

		final boolean isFile = isFile(flags);
		final boolean hasMd5 = hasMd5(flags);
		final boolean hasExtraSize = hasExtraSize(flags);

		//
		// Path
		//

		String fileOrDirectory = decoder.readNullTerminatedString();
		String path = pathPrefix + "/" + fileOrDirectory;

		//
		// File/Directory size
		//

		final TimeInstant updateTime = decoder.readDate();
		final long size = decoder.readUnsignedInt();

		//
		// Md5 (opt)
		//

		String md5 = hasMd5 ? decoder.readNullTerminatedString() : null;

		//
		// Extra (opt)
		//

		Long encodedSize = hasExtraSize ? (Long) decoder.readUnsignedInt() : null;

		// Collapses the double slash that the joining can produce. For example, prefix "/data/"
		// and name "log.txt" give "/data//log.txt", which becomes "/data/log.txt".
		path = path.replaceAll("//", "/");

		return new GetInfosCodec.FileInfo(path, isFile, updateTime, md5, encodedSize, size);
	}
	
	public static Collection<GetInfosCodec.FileInfo> decodeFileInfos(BlobData blob) {
		try {
			Decoder decoder = new Decoder(blob.getData());

			// Header layout: a format byte that must be 0, a flag byte, and one more byte that is
			// read and ignored.
			decoder.expectFormat(0);
			int flags = decoder.readUnsignedByte();
			decoder.readUnsignedByte();

			// Bit 3 of the header flags means everything after the three header bytes is gzip
			// data. Decoding then continues on the inflated bytes.
			if (GetInfosCodec.isCompressed(flags)) {
				byte[] compressedData = decoder.readRemainingBytes();
				byte[] unzippedBytes = GzipCodec.decompress(compressedData);

				decoder = new Decoder(unzippedBytes);
			}

			String pathPrefix = decoder.readNullTerminatedString();

			// A two-byte field after the prefix is consumed but not used. It must still be read to
			// reach the first entry.
			decoder.readUnsignedShort();

			List<GetInfosCodec.FileInfo> files = new ArrayList<>();

			// Entries fill the rest of the data. One bad entry discards the whole list and returns
			// null.
			while (decoder.remaining() > 0) {
				try {
					files.add(decodeInfo(decoder, pathPrefix));
				} catch (Exception e) {
					Logger.error("BFileInfosCodec", "decodeFileInfosFromBlob Exception", e);
					return null;
				}
			}

			return files;
		} catch (Exception e) {
			Logger.error("BFileInfosCodec", "decodeFileInfosFromBlob Exception", e);
			return null;
		}
	}
	
}
