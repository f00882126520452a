package com.melretor;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648 alphabet, with padding) for strings and byte arrays, done by
 * {@link java.util.Base64}. Decoding uses the MIME decoder, so line breaks in the input are
 * accepted.
 */
public final class Base64 {
	private Base64() {
	}

	/** Encodes the UTF-8 bytes of the string: {@code encode("12")} is {@code "MTI="}. */
	public static String encode(String s) {
		// Always UTF-8, whatever the platform default charset is.
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Encodes the bytes of the string in the given charset. */
	public static String encode(String s, String charset) throws UnsupportedEncodingException {
		// An unknown charset name throws UnsupportedEncodingException.
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(charset));
	}

	/** Decodes Base64 text and reads the bytes in the given charset. */
	public static String decode(String s, String charset) throws UnsupportedEncodingException {
		// The MIME decoder ignores every character outside the alphabet, not only line breaks.
		return new String(java.util.Base64.getMimeDecoder().decode(s), charset);
	}

	/** Encodes bytes into Base64 bytes (ASCII). */
	public static byte[] encode(byte[] b) {
		// The basic encoder adds no line breaks, whatever the length.
		return java.util.Base64.getEncoder().encode(b);
	}

	/** Decodes Base64 bytes (ASCII). */
	public static byte[] decode(byte[] b) {
		return java.util.Base64.getMimeDecoder().decode(b);
	}
}
