package firmware;

import app.logging.TagLogger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a load of bootloader/firmware.
 * 
 * A FirmwareTransfer supports loading of:-
 * 
 * - normal (i.e. non-encrypted software)
 * - encrypted software
 *
 */
public class FirmwareTransfer {
	
	private static final TagLogger LOG = new TagLogger("WBFirmware");

	private ArrayList<Block> blocks = new ArrayList<Block>(32);
	private Block currentBlock = null;
	private int blockIndex = 0;
	
	// Hardware checksum values
	private int checksumA = 0;
	private int checksumB = 0;	
	private int civ = 0;
	
	// Boot loader V2 only
	private int checksumAUpper = 0;
	private int checksumBUpper = 0;
	
	// Packet sequencing
	private char packetIndex;
	private boolean endSent;

	// Assume original boot loader version unless set
	private int bootloaderVersion = 0;
	
	// Full checksum values
	private int aFullStart;
	private int bFullStart;
	private int aFullEnd;
	private int bFullEnd;
	
	// Is the software encrypted
	private boolean encrypted;
	
	private Block addBlock(long address) {
		Block block = new Block(address);
		blocks.add(block);
		blockIndex++;
		currentBlock = block;
		return block;
	}
	
	private void appendByte(byte b) {
		if (currentBlock.hasSpace()) {
			currentBlock.write(b);
		} else {
			// Current block is full, continue in a new block 1024 bytes further on
			long newAddress = currentBlock.getAddress() + 1024L;
			addBlock(newAddress);
			currentBlock.write(b);
		}
	}
	
	/**
	 * Encode end of transfer packet.
	 */
	private int encodeEndOfTransfer(byte[] data) {
		int index = 0;

		LOG.verbose("encodeEndOfTransferMessage" + bootloaderVersion +
				" csa: " + checksumA +
				", csb: " + checksumB + 
				", civ: " + civ);
		
		data[index++] = 7;
		
		// Version 2 and later send the lower and upper checksum halves. Older loaders get the full
		// start and end values instead. The packet is 11 bytes in both cases: a type byte, then
		// five 16-bit values, low byte first.
		if(bootloaderVersion >= 2) {
			data[index++] = (byte)(checksumA);
			data[index++] = (byte)(checksumA >> Byte.SIZE);
			data[index++] = (byte)(checksumB);
			data[index++] = (byte)(checksumB >> Byte.SIZE);
			data[index++] = (byte)(civ);
			data[index++] = (byte)(civ >> Byte.SIZE);
			data[index++] = (byte)(checksumAUpper);
			data[index++] = (byte)(checksumAUpper >> Byte.SIZE);
			data[index++] = (byte)(checksumBUpper);
			data[index++] = (byte)(checksumBUpper >> Byte.SIZE);
		} else {
			data[index++] = (byte)(aFullStart);
			data[index++] = (byte)(aFullStart >> Byte.SIZE);
			data[index++] = (byte)(bFullStart);
			data[index++] = (byte)(bFullStart >> Byte.SIZE);
			data[index++] = (byte)(civ);
			data[index++] = (byte)(civ >> Byte.SIZE);
			data[index++] = (byte)(aFullEnd);
			data[index++] = (byte)(aFullEnd >> Byte.SIZE);
			data[index++] = (byte)(bFullEnd);
			data[index++] = (byte)(bFullEnd >> Byte.SIZE);
		}
		return index;
	}
	
	/**
	 * Parse an address line ('@' prefixed)
	 * Extract and return the address value.
	 */
	private long parseAddress(String value) {
		// Drops the leading '@' and reads the rest as hex, so "@8000" gives 0x8000. A line holding
		// only "@" throws NumberFormatException.
		return Long.parseLong(value.substring(1, value.length()), 16);
	}
	
	/**
	 * Parse a header line of the form "; token: lo hi [lo hi]" where each
	 * value is a pair of two-digit hex bytes, low byte first.
	 */
	private boolean parseHeaderLine(String line) {
		String[] tokens = line.split(" ");
		
		// Bad line
		if (tokens.length <= 3 || tokens[2].length() != 2 || tokens[3].length() != 2) {
			return false;
		}
		
		char c1 = (char) Integer.parseInt(tokens[2], 16);
		char c2 = (char) Integer.parseInt(tokens[3], 16);
		// Both bytes come from two hex digits, so value stays in 0..65535. Example: "; a: 34 12"
		// gives 0x1234.
		int value = (char) (c2 << Byte.SIZE) | c1;
		
		String controlToken = tokens[1];
		
		if (controlToken.equals("a:")) {
			checksumA = value;
			
			// Extract upper checksum for Boot Loader V2
			if (tokens.length > 5 && tokens[4].length() == 2 && tokens[5].length() == 2) {
				char upper1 = (char) Integer.parseInt(tokens[4], 16);
				char upper2 = (char) Integer.parseInt(tokens[5], 16);
				checksumAUpper = (char) (upper2 << Byte.SIZE) | upper1;
			}
		} else if (controlToken.equals("b:")) {
			checksumB = value;
			
			// Extract upper checksum for Boot Loader V2
			if (tokens.length > 5 && tokens[4].length() == 2 && tokens[5].length() == 2) {
				char upper1 = (char) Integer.parseInt(tokens[4], 16);
				char upper2 = (char) Integer.parseInt(tokens[5], 16);
				checksumBUpper = (char) (upper2 << Byte.SIZE) | upper1;
			}
		} else if (controlToken.equals("i:") || controlToken.equals("v:")) {
			civ = value;
		} else if (controlToken.equals("a_enc:")) {
			encrypted = true;
		} else if (controlToken.equals("b_enc:")) {
			encrypted = true;
		} else if (controlToken.equals("a_full:")) {
			aFullStart = value;
			
			// Assumes the full line carries two more bytes. A shorter line throws
			// ArrayIndexOutOfBoundsException rather than returning false.
			char c3 = (char) Integer.parseInt(tokens[4], 16);
			char c4 = (char) Integer.parseInt(tokens[5], 16);
			aFullEnd = (char) (c4 << Byte.SIZE) | c3;
			
		} else if (controlToken.equals("b_full:")) {
			bFullStart = value;
			
			char c3 = (char) Integer.parseInt(tokens[4], 16);
			char c4 = (char) Integer.parseInt(tokens[5], 16);
			bFullEnd = (char) (c4 << Byte.SIZE) | c3;
		} else {
			// Unknown control token
			return false;
		}
		
		return true;
	}
	
	/**
	 * Parse a data line in to block buffer.
	 */
	private boolean parseDataLine(String line) {
		boolean success = false;
		String[] parts = line.split(" ");
		
		// Parse the bytes
		if (parts.length > 0) {
			success = true;
			for(String part:parts) {
				if(part.length() == 2) {
					byte b = (byte)(Integer.parseInt(part, 16));
					appendByte(b);
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Parse a line.
	 */
	private boolean parseLine(String line) {
		boolean success = true;
		
		boolean haveData = (line.length() > 0);
		
		if(haveData) {
			switch (line.charAt(0)) {
				case ';': {
					// Version lines are checked but change no state. A header line that fails to
					// parse still counts as a successful line.
					if(line.startsWith("; v:")) {
						isVersionLine(line);
					}
					else
					{
						parseHeaderLine(line);
					}
				}
				break;
				
				case '@': {
					// Address line so start a new block
					long address = parseAddress(line);
					currentBlock = addBlock(address);
					// Fails the load if the new block reports a different address than the one
					// parsed.
					success = currentBlock.getAddress() == address;
				}
				break;
				
				case 'q': {
					// Allow quit to be parsed, and ignored
				}
				break;
				
				default: {
					// Presume a data line
					success = parseDataLine(line);
				}
				break;
			}
		} else {
			// Empty lines are rejected
			success = false;
		}
		
		return success;
	}
	
	private boolean isVersionLine(String line) {
		// Expects a version token with at least four dot-separated parts
		
		String[] tokens = line.split(" ");
		
		return (tokens.length > 2) &&
			   (tokens[2].split("\\.").length > 3);
	}
	
	public int getProgress() {
		// blockIndex is counted up by addBlock while loading, so it equals blocks.size() right
		// after loading and reads 100. After reset it starts from 0.
		return blockIndex * 100 / blocks.size();
	}
	
	/**
	 * Encode the next packet into the provided buffer and return its type.
	 */
	public byte encodeNextPacket(ByteBuffer buffer) {
		int dataLen = 0;
		byte[] data = new byte[20];
		byte dataType = 0;
		
		// Each block goes through start, then data packets, then end, and only then moves on to
		// the next block. The encrypted end-of-transfer packet goes out once, after the last
		// block.
		if(currentBlock.isStartPending()) {
			if(!currentBlock.isDataPending()) {
				// Haven't sent any data for current block so send a block start
				LOG.verbose("encodeDataPacket block start", currentBlock.getAddress());
				dataLen = currentBlock.encodeBlockStart(data);
				dataType = 4; // block start
				packetIndex = 0;
			} else {
				// Block already started so send the next data packet

				LOG.verbose("encodeDataPacket packet", (int)packetIndex);
				
				// Packet header
				int idx = 0;
				data[idx++] = 5;
				// packetIndex is a char cut down to one byte, so packet numbers past 255 wrap to 0
				// on the wire.
				data[idx++] = (byte)packetIndex++;
				
				// Packet data.
				int len = data.length - 2;
				dataLen = currentBlock.encodeData(len, data, idx);
				dataLen = dataLen + 2;
				dataType = 5; // data
			}
		} else if(!currentBlock.isFinished()) {
			// Block data sent so send a block end
			LOG.verbose("encodeDataPacket end of block", blockIndex, currentBlock.getChecksum());
			dataLen = currentBlock.encodeBlockEnd(data);
			dataType = 6; // block end
		} else if(blockIndex < blocks.size() - 1) {
			// Current block finished - move to new block, and send block start
			
			// New block

			blockIndex++;
			currentBlock = blocks.get(blockIndex);
			packetIndex = 0;
			LOG.verbose("encodeDataPacket new block", blockIndex, currentBlock.getAddress());
			dataLen = currentBlock.encodeBlockStart(data);
			dataType = 4; // block start
			packetIndex = 0;
		} else {
			// Finished all blocks
			if(!endSent)
			{
				LOG.verbose("encodeDataPacket end of transfer");
			
				// End of transfer
				dataLen = encodeEndOfTransfer(data);
				dataType = 7; // reset
				endSent = true;
			}
			else
			{
				// Nothing left to send
				dataLen = 0;
				dataType = 0; // none
				LOG.verbose("encodeDataPacket nothing to load", blocks.size(), blockIndex);

			}
		}
		
		// Copy data into the return buffer
		if(dataLen>0) {
			// Copies all 20 bytes whatever dataLen is. The position is then set back to dataLen,
			// so only that many bytes count as written.
			for(int i=0; i<data.length; i++) {
				buffer.put(data[i]);
			}
		}
		
		((Buffer) buffer).position(dataLen);
		
		return dataType;
	}
	
	public byte getEncryptionFlag() {
		return (byte) (encrypted ? 1 : 0);
	}
	
	public boolean hasDataToSend() {
		// After reset, stays true until the end-of-transfer packet has been encoded.
		return (blocks.size() > 0) && !endSent;
	}
	
	boolean loadLines(List<String> lines) {
		// An empty list fails the load. Empty lines are skipped here, so parseLine's rejection of
		// empty lines is never reached from this path.
		boolean success = (lines.size() > 0);
		
		if(success) {
			// Parse line by line
			for(String line:lines) {
				if(line.length() != 0) {
					if(!parseLine(line)) {
						success = false;
						break;
					}					
				}
			}			
		}
		
		return success;
	}
	
		
	/**
	 * Reset the package.
	 * @return true if blocks available, otherwise false.
	 */
	public boolean reset() {
		// Returns false without touching any state when no '@' line was loaded.
		boolean ok = blocks.size() > 0;
		if(ok) {
			// Reset the blocks
			for(Block block:blocks) {
				block.reset();
			}
			
			// Start at block index 0 and packet index 0
			currentBlock = blocks.get(0);
			blockIndex = 0;
			packetIndex = 0;
			endSent = false;
		}
		
		return ok;
	}
	
	public void setBootloadCommandVersion(byte bootloaderVersion) {
		LOG.debug("setBootloadCommandVersion", bootloaderVersion);
		this.bootloaderVersion = bootloaderVersion;
	}
	
	public long getStartAddress()
	{
		return (blocks.size() > 0)? blocks.get(0).getAddress():0;
	}
}
