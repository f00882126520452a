package com.melretor;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A random 128-bit globally unique identifier.
 * <p>
 * It has two text forms:
 * <ul>
 * <li>the GUID form, {@link #toString()}: 36 upper-case characters such as
 * {@code 2644B5C1-6387-4E9A-9481-F2A973A4CCD0};</li>
 * <li>the document-ID form, {@link #toAscii85()}: the same 16 bytes in ASCII85, 20 characters
 * from {@code !} to {@code u}, with no {@code z} shortcut, no terminator and no line breaks
 * (used by {@code MDOInit.GetNewDocID}).</li>
 * </ul>
 * {@link #DocID2GUID(String)} and {@link #GUID2DocID(String)} convert between the two forms.
 */
public final class GUID implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID id;

	/** A new random (version 4) GUID. */
	public GUID() {
		id = UUID.randomUUID();
	}

	private GUID(byte[] b) {
		ByteBuffer bb = ByteBuffer.wrap(b);
		// The first 8 bytes, big-endian, are the most significant bits.
		id = new UUID(bb.getLong(), bb.getLong());
	}

	/** The GUID form, upper case, without braces. */
	@Override
	public String toString() {
		// UUID text is lower case; it is upper-cased here.
		return id.toString().toUpperCase();
	}

	/** The document-ID form: the 16 bytes in ASCII85, always 20 characters. */
	public String toAscii85() {
		byte[] b = bytes();
		StringBuilder sb = new StringBuilder(20);
		char[] group = new char[5];
		for (int i = 0; i < 16; i += 4) {
			// The masks stop sign extension, so v is the unsigned 32-bit value of the four bytes.
			long v = ((b[i] & 0xFFL) << 24) | ((b[i + 1] & 0xFFL) << 16) | ((b[i + 2] & 0xFFL) << 8) | (b[i + 3] & 0xFFL);
			// Digits are filled from the right. 85^5 = 4,437,053,125 exceeds 2^32, so five digits
			// always hold a group; four zero bytes give "!!!!!".
			for (int k = 4; k >= 0; k--) {
				group[k] = (char) ('!' + (int) (v % 85));
				v /= 85;
			}
			sb.append(group);
		}
		return sb.toString();
	}

	private byte[] bytes() {
		return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
	}

	/**
	 * Turns a document ID (ASCII85 form) into its GUID form. A value that is not a 20-character
	 * ASCII85 ID is returned unchanged.
	 */
	public static String DocID2GUID(String docId) {
		if (docId == null)
			return null;
		byte[] b = new byte[16];
		int n = 0;
		long v = 0;
		int digits = 0;
		for (int i = 0; i < docId.length(); i++) {
			char c = docId.charAt(i);
			// 'z' counts only at the start of a group.
			if (c == 'z' && digits == 0) {
				// ASCII85 shortcut for four zero bytes
				if (n + 4 > 16)
					return docId;
				n += 4;
				continue;
			}
			if (c < '!' || c > 'u')
				return docId;
			v = v * 85 + (c - '!');
			if (++digits == 5) {
				// Five digits can exceed 32 bits (e.g. "uuuuu" = 85^5 - 1); such a group is
				// rejected.
				if (v > 0xFFFFFFFFL || n + 4 > 16)
					return docId;
				b[n++] = (byte) (v >>> 24);
				b[n++] = (byte) (v >>> 16);
				b[n++] = (byte) (v >>> 8);
				b[n++] = (byte) v;
				v = 0;
				digits = 0;
			}
		}
		// Exactly 16 bytes are required, and a trailing partial group is rejected.
		if (n != 16 || digits != 0)
			return docId;
		return new GUID(b).toString();
	}

	/**
	 * Turns a GUID (with or without braces and dashes, any case) into its document-ID form. A
	 * value that is not a GUID is returned unchanged.
	 */
	public static String GUID2DocID(String guid) {
		if (guid == null)
			return null;
		String hex = guid.trim();
		// Braces are removed only as a matching pair.
		if (hex.startsWith("{") && hex.endsWith("}"))
			hex = hex.substring(1, hex.length() - 1);
		// Dashes are dropped wherever they are, so any grouping is accepted.
		hex = hex.replace("-", "");
		if (hex.length() != 32)
			return guid;
		byte[] b = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Character.digit accepts either case and gives -1 for a non-hex character.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return guid;
			b[i] = (byte) ((hi << 4) | lo);
		}
		return new GUID(b).toAscii85();
	}
}
