package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import javax.sql.rowset.serial.SerialBlob;
import org.junit.jupiter.api.Test;

/** IDVariant turns a BLOB into a (Base64) string and back. */
class IDVariantTest {

	@Test
	void blobToStringAndBack() throws Exception {
		byte[] data = { 0, 1, 2, (byte) 0xFF, 'A' };
		IDVariant v = new IDVariant(data);
		assertEquals(IDVariant.BLOB, v.Type);

		IDVariant s = new IDVariant(v, IDVariant.STRING);
		assertEquals(IDVariant.STRING, s.Type);
		// Five bytes give eight Base64 characters with one '=' of padding.
		assertEquals("AAEC/0E=", s.stringValue());

		IDVariant b = new IDVariant(s, IDVariant.BLOB);
		assertEquals(IDVariant.BLOB, b.Type);
		assertArrayEquals(data, (byte[]) b.Value);

		// a JDBC BLOB read from a rowset becomes a BLOB variant too
		IDVariant fromDb = IDVariant.convertObject(new SerialBlob(data));
		// A JDBC Blob is read into a byte array, not kept as the Blob object.
		assertEquals(IDVariant.BLOB, fromDb.Type);
		assertArrayEquals(data, (byte[]) fromDb.Value);
		assertEquals("AAEC/0E=", new IDVariant(fromDb, IDVariant.STRING).stringValue());
	}

	@Test
	void textThatIsNoNumberIsFalse() {
		// Text that is not a number converts to false rather than throwing.
		assertFalse(new IDVariant("abc").booleanValue());
	}
}
