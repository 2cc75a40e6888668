/*
 * Splits a multi-section firmware text file into per-section line lists and builds the transfer
 * objects for one firmware, A or B, as the caller chooses. fromFile reads every line, then walks
 * them once. Each "; file:" marker switches the current section, and every other non-empty line is
 * appended to that section's list. Only the plain and encrypted lists of the chosen firmware are
 * then passed to FirmwareTransfer.loadLines, which parses them into blocks.
 */
package firmware;

import app.logging.TagLogger;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import util.files.FileHelper;

/**
 * A firmware package can contain:-
 * 
 * -hex file containing firmwareA (non-encrypted)
 * -hex file containing firmwareA (encrypted)
 * -hex file containing firmwareB (non-encrypted)
 * -hex file containing firmwareB (encrypted)
 *
 */
public class FirmwarePackage {
	
	private static final TagLogger LOG = new TagLogger("WBFirmwarePackage");
	
	/**
	 * Plain transfer of the chosen firmware, or null when the file had no plain section for it.
	 */
	private final FirmwareTransfer firmwareA;
	/**
	 * Encrypted transfer of the chosen firmware, or null when the file had no encrypted section
	 * for it.
	 */
	private final FirmwareTransfer firmwareB;
	
	private FirmwarePackage(FirmwareTransfer firmwareA, FirmwareTransfer firmwareB) {
		this.firmwareA = firmwareA;
		this.firmwareB = firmwareB;
	}
	
	/**
	 * Returns null when file is null, when reading fails, or when a present section fails to
	 * parse. A missing section only logs an error and leaves its transfer null, so a file with
	 * neither section still yields a package holding two nulls. Sections of the firmware not
	 * chosen are collected but discarded.
	 */
	public static FirmwarePackage fromFile(File file, boolean firmwareA) {
		LOG.debug("fromFile", file);
		
		List<String> lines = new ArrayList<String>();
		
		if (file == null) {
			LOG.error("fromFile file is null");
			return null;
		} else {
			FileHelper.ReadResult readResult = FileHelper.readLines(file, lines);

			if (readResult != FileHelper.ReadResult.SUCCESS) {
				LOG.error("fromFile reading file FAILED", file, readResult);
				return null;
			}
		}
		
		// Lines before the first "; file:" marker fall under NONE and are dropped by the default
		// branch below.
		FirmwareTarget firmwareTarget = FirmwareTarget.WF_PACKAGE_FIRMWARE_NONE;
		
		List<String> firmwareAUnencryptedLines = new ArrayList<String>();
		List<String> firmwareBUnencryptedLines = new ArrayList<String>();
		List<String> firmwareAEncryptedLines = new ArrayList<String>();
		List<String> firmwareBEncryptedLines = new ArrayList<String>();

		for (String line : lines) {
			
			switch (line.length()) {
			case 0: {
				// Ignore empty lines
				break;
			}
			
			default: {
				if (line.startsWith("; file:")) {
					// For "; file: firmwareB" the split yields "; file" and " firmwareB", so the
					// token is "firmwareB" and later lines go to the plain B list.
					String fileToken = extractToken(line);
					
					// An unrecognised token only logs an error and keeps the previous target, so
					// the lines after it still go into the earlier section.
					if (fileToken.equalsIgnoreCase("firmwareA")) {
						firmwareTarget = FirmwareTarget.WF_PACKAGE_FIRMWARE_A;
						
					} else if (fileToken.equalsIgnoreCase("firmwareB")) {
						firmwareTarget = FirmwareTarget.WF_PACKAGE_FIRMWARE_B;
						
					} else if (fileToken.equalsIgnoreCase("firmwareA_Encrypted") || fileToken.equalsIgnoreCase("firmwareA_Encyrpted")) {
						// Two spellings of each encrypted token map to the same section.
						firmwareTarget = FirmwareTarget.WF_PACKAGE_FIRMWARE_A_ENCRYPTED;
						
					} else if (fileToken.equalsIgnoreCase("firmwareB_Encrypted") || fileToken.equalsIgnoreCase("firmwareB_Encyrpted")) {
						firmwareTarget = FirmwareTarget.WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
						
					} else {
						// Unexpected token
						LOG.error("fromFile unexpected file token", fileToken);
					}
					
				} else {
					// Bin the parsed line
					switch (firmwareTarget) {
					case WF_PACKAGE_FIRMWARE_A:
						
						// Header lines other than "; file:", such as checksum or address lines,
						// are binned here too; FirmwareTransfer parses them later.
						firmwareAUnencryptedLines.add(line);
						break;
						
					case WF_PACKAGE_FIRMWARE_B:
						firmwareBUnencryptedLines.add(line);
						break;
						
					case WF_PACKAGE_FIRMWARE_A_ENCRYPTED:
						firmwareAEncryptedLines.add(line);
						break;
						
					case WF_PACKAGE_FIRMWARE_B_ENCRYPTED:
						firmwareBEncryptedLines.add(line);
						break;
						
					default:
						break;
						
					}
				}
			}
				
			} //End switch (line.length())
		} //End for(line)

		if (firmwareA) {
			LOG.info("fromFile creating package for firmware A");
			
			FirmwareTransfer firmwareTransferUnencrypted = null;
			
			// An empty list means the section was absent, so the transfer stays null instead of
			// failing the package.
			if (firmwareAUnencryptedLines.size() > 0) {
				LOG.info("fromFile firmwareA (plain) supported");
				firmwareTransferUnencrypted = new FirmwareTransfer();
				// A section that fails to load fails the whole package, so a part-parsed transfer
				// is never sent as complete.
				if (!firmwareTransferUnencrypted.loadLines(firmwareAUnencryptedLines)) {
					return null;
				}
			} else {
				LOG.error("fromFile firmwareA (plain) not supported");
			}

			FirmwareTransfer firmwareTransferEncrypted = null;
			
			if (firmwareAEncryptedLines.size() > 0) {
				LOG.info("fromFile firmwareA (encrypted) supported");
				firmwareTransferEncrypted = new FirmwareTransfer();
				if (!firmwareTransferEncrypted.loadLines(firmwareAEncryptedLines)) {
					return null;
				}
			} else {
				LOG.error("fromFile firmwareA (encrypted) not supported");
			}

			// The plain transfer becomes the firmwareA field and the encrypted one the firmwareB
			// field.
			return new FirmwarePackage(firmwareTransferUnencrypted, firmwareTransferEncrypted);
		
		} else {
			LOG.info("fromFile creating package for firmware B");
			
			FirmwareTransfer firmwareTransferUnencrypted = null;
			
			if (firmwareBUnencryptedLines.size() > 0) {
				LOG.info("fromFile firmwareB (plain) supported");
				firmwareTransferUnencrypted = new FirmwareTransfer();
				if (!firmwareTransferUnencrypted.loadLines(firmwareBUnencryptedLines)) {
					return null;
				}
			} else {
				LOG.error("fromFile firmwareB (plain) not supported");
			}

			FirmwareTransfer firmwareTransferEncrypted = null;
			
			if (firmwareBEncryptedLines.size() > 0) {
				LOG.info("fromFile firmwareB (encrypted) supported");
				firmwareTransferEncrypted = new FirmwareTransfer();
				if (!firmwareTransferEncrypted.loadLines(firmwareBEncryptedLines)) {
					return null;
				}
			} else {
				LOG.error("fromFile firmwareB (encrypted) not supported");
			}

			// The same slot rule as for A applies: plain in firmwareA, encrypted in firmwareB.
			return new FirmwarePackage(firmwareTransferUnencrypted, firmwareTransferEncrypted);
		}
	}
	
	/**
	 * Returns the trimmed text after the only colon. A line with no colon or more than one, such
	 * as "; file: a:b", gives an empty token, which matches no section name.
	 */
	private static String extractToken(String line) {
		String token = "";
		
		String[] tokens = line.split(":");
		
		if (tokens.length == 2) {
			token = tokens[1].trim();
		}
		
		return token;
	}
	
	/**
	 * Section that lines are currently binned into; NONE means no recognised marker has been seen
	 * yet.
	 */
	public enum FirmwareTarget {
		WF_PACKAGE_FIRMWARE_NONE, 
		WF_PACKAGE_FIRMWARE_A,
		WF_PACKAGE_FIRMWARE_B,
		WF_PACKAGE_FIRMWARE_A_ENCRYPTED,
		WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
	}

	public FirmwareTransfer getFirmwareB() {
		return firmwareB;
	}

	public FirmwareTransfer getFirmwareA() {
		return firmwareA;
	}
}
