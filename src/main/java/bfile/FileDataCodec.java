/*
 * Wraps blob-layer data packets and blob responses in file-protocol packet types, so that
 * FilePacket.decodePacket can return them. Both decoders hand parsing to the blob layer and return
 * null when that layer yields null. The wrapper forwards every sequence query to the packet it
 * holds.
 */
package bfile;

import blob.BlobCodec;
import blob.SequencedPacket;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;

import com.ralrevio.common.codecs.Decoder;

public class FileDataCodec {
	
	/**
	 * Adds only op code 227 to a decoded blob packet. Id, data, last flag and sequence all come
	 * from the wrapped packet, so a receiver can reassemble file data like any other sequenced
	 * packet.
	 */
	public static class FileDataPacket extends FilePacket implements SequencedPacket {
		
		private final SequencedPacket packet;

		public FileDataPacket(SequencedPacket packet) {
			super(227);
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
			return "BFileDataPacket [" + packet + "]";
		}
	}
	
	/**
	 * The compressed flag comes from the op code that FilePacket.decodePacket matched: 10 passes
	 * false and 11 passes true. A null from BlobCodec is passed through as null.
	 */
	public static FileDataPacket decodeDataPacket(Decoder decoder, boolean isCompressed) {
		SequencedPacket blobPacket = BlobCodec.decodeBlobPacket(decoder, true, isCompressed);
		
		if (blobPacket != null) {
			return new FileDataPacket(blobPacket);
		}
		return null;
	}

	public static class FileDataRsp extends FilePacket {
		
		private final StdBlobResponse payload;

		protected FileDataRsp(StdBlobResponse payload) {
			super(306);			
			this.payload = payload;
		}
		
		public StdBlobResponse getPayload() {
			return payload;
		}

		@Override
		public String toString() {
			return "BFileDataRsp [" + payload + "]";
		}
	}

	/**
	 * Returns a FileDataRsp, tagged with op code 306, around the standard blob response, or null
	 * when the response cannot be decoded.
	 */
	public static FilePacket decodeRsp(Decoder decoder) {
		StdBlobResponse payload = StdBlobReceiver.decodeResponse(decoder);
		
		if (payload != null) {
			return new FileDataRsp(payload);
		}
		return null;
	}
}
