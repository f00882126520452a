package com.melretor.idre.pdf;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;

// CLASS DEFINITION******************************************************************************************************
/**
 * PDF Base Object Class. This class contains all the information of a PDF Object
 */
public class PdfObject implements Serializable {

	// Encoding types
	public static final int ENC_NONE = 0x00;
	public static final int ENC_HEX = 0x01;
	public static final int ENC_A85 = 0x02;
	public static final int ENC_FLATE = 0x03;

	/**
	 * Default encoding: FLATE
	 */
	public static final int DEFAULT_ENCODING = ENC_FLATE;

	/**
	 * ID of the object
	 */
	public int ID; // Object ID
	/**
	 * Pointer to the PdfDocument holding this PdfObject
	 */
	public PdfDocument Doc; // Document Pointer
	/**
	 * Dictionary of the object
	 */
	public PdfDictionary Dict; // Dictionary
	/**
	 * position inside the PDF Document (used for the CrossRef Table)
	 */
	public long PosOnFile; // Position on file of indirect object
	/**
	 * Length of the data associated with this object
	 */
	public int DataSize; // Size of data
	/**
	 * Data part of the object
	 */
	public byte[] Data; // Data of the object
	/**
	 * True only if this object has an associated data stream
	 */
	public boolean HasStream;

	// This class is used for wrap primitive types (such as int, String and byte[]) in a class.
	// Useful to wrap the result of a function that returns multiple value (we use the function parameter
	// as a value container)
	/**
	 * Utility class, used to enwrap primitive data types in a 'virtual' object (used as parameter in functions)
	 */
	public static final class Boxer implements Serializable {

		/**
		 * Generic reference 'vessel' of each primitive type
		 */
		Object IntObj = null;

		/**
		 * Box with an integer
		 * @param val
		 */
		public Boxer(final int val) {
			set(val);
		}

		/**
		 * Box with a String
		 * @param val
		 */
		public Boxer(final String val) {
			set(val);
		}

		/**
		 * Box with a bytes array
		 * @param val
		 */
		public Boxer(final byte[] val) {
			set(val);
		}

		/**
		 * Set the content of the box
		 * @param val the new content of the box
		 */
		public void set(final int val) {
			IntObj = new Integer(val);
		}

		/**
		 * Set the content of the box
		 * @param val the new content of the box
		 */
		public void set(final String val) {
			IntObj = val;
		}

		/**
		 * Set the content of the box
		 * @param val the new content of the box
		 */
		public void set(final byte[] val) {
			IntObj = val;
		}

		/**
		 * Gets the content of the box as an integer
		 * @return a converted content of the box
		 */
		public int intValue() {
			return ((Integer) IntObj).intValue();
		}

		/**
		 * Gets the content as a string
		 * @return the content of the box
		 */
		public String stringValue() {
			return (String) IntObj;
		}

		/**
		 * Gets the content as a byte array reference
		 * @return the content of the object
		 */
		public byte[] arrayValue() {
			return (byte[]) IntObj;
		}
	};

	// Constructor
	/**
	 * Default constructor
	 */
	public PdfObject() {

		PosOnFile = -1;
		DataSize = -1;
		ID = -1;
		Data = null;
		Doc = null;
		Dict = null;
		HasStream = false;
	};

	/**
	 * Low-level function. Source is a pointer to a buffer of nBytes Bytes and returning a INTEL formatted number.
	 * @param Ptr
	 * @param nBytes
	 * @return the nBytes-bytes long integer at the address Ptr points to
	 */
	public static long GetNUINT(ByteArrayInputStream Ptr, int nBytes) {
		return GetNUINT(Ptr, nBytes, false);
	}

	/**
	 * Low-level function. Source is a pointer to a buffer of nBytes Bytes and returning a MOTOROLA formatted number if
	 * flMotorola is true, INTEL if false
	 * @param Ptr
	 * @param nBytes
	 * @param flMotorola
	 * @return a nBytes-bytes long integer at the address Ptr points to
	 */
	public static long GetNUINT(final ByteArrayInputStream Ptr, final int nBytes, final boolean flMotorola) {
		long res = 0; // Result
		int i; // Counter

		if (flMotorola == false) {
			for (i = 0; i < nBytes; i++) {
				res |= (long) Ptr.read() << (i * 8);
			}
		} else {
			for (i = 0; i < nBytes; i++) {
				res = (res << 8) + Ptr.read();
			}
		}

		return res;
	}

	/**
	 * Low-level function. Reads a 4 bytes number in INTEL (little endian) format
	 * @param Ptr
	 * @return 4 bytes unsigned integer from Ptr
	 */
	public static long GetUINT(ByteArrayInputStream Ptr) {
		return GetUINT(Ptr, false);
	}

	/**
	 * Low-level function. Reads a 4 bytes number in MOTOROLA format if flMotorola = true, INTEL if false
	 * @param Ptr
	 * @param flMotorola
	 * @return 4 bytes unsigned integer from Ptr
	 */
	public static long GetUINT(ByteArrayInputStream Ptr, boolean flMotorola) {
		return GetNUINT(Ptr, 4, flMotorola);
	}

	/**
	 * Low-level function. Reads a 2 bytes number in INTEL (little endian) format
	 * @param Ptr
	 * @return 2 bytes unsigned short from Ptr
	 */
	public static int GetSHORT(ByteArrayInputStream Ptr) {
		return GetSHORT(Ptr, false);
	}

	/**
	 * Low-level function. Reads a 2 bytes number in MOTOROLA format if flMotorola = true, INTEL if false
	 * @param Ptr
	 * @param flMotorola
	 * @return 2 bytes unsigned short from Ptr
	 */
	public static int GetSHORT(ByteArrayInputStream Ptr, boolean flMotorola) {
		return (int) GetNUINT(Ptr, 2, flMotorola);
	}

	/**
	 * Low-level function. reads a 2-bytes-per-char string
	 * @param Ptr
	 * @param Len
	 * @return the Unicode string of Len bytes starting from Ptr
	 */
	public static String GetUNICODEString(ByteArrayInputStream Ptr, int Len) {
		StringBuffer sb = new StringBuffer();
		char ch;

		for (int i = 0; i < (Len / 2); i++) {
			ch = (char) (Ptr.read() << 8 | Ptr.read() & 0xFF);
			sb.append(ch);
		}

		return sb.toString();
	}

	/**
	 * Low-level function. Return a string of Len size...
	 * @param Ptr
	 * @param Len : size of the string
	 * @return the String of Len bytes starting from Ptr
	 */
	public static String GetString(ByteArrayInputStream Ptr, int Len) {
		try {
			byte[] b = new byte[Len];
			Ptr.read(b, 0, Len);

			final String tmps = new String(b, "Cp1252");

			return tmps;
		} catch (final UnsupportedEncodingException e) {
		}

		return "";
	}

	/**
	 * Compresses the stream if large enough and calls recursively the dictionary formatting function right before
	 * saving it to file.
	 */
	public void FormatObject() {
		if (HasStream) {
			if (DataSize > 110) {
				Encode(ENC_FLATE);
			}
		}
		if (Dict != null) {
			Dict.FormatObject();
		}
	}

	/**
	 * Writes the data of the object to a file
	 * @param ar the FileOutputStream used to write the object
	 * @throws IOException
	 */
	public void WriteData(FileOutputStream ar) throws IOException {
		if (HasStream) {
			ar.write("\n".getBytes());

			ar.write("stream".getBytes());
			ar.write("\n".getBytes());
		}
		if (DataSize > 0) {
			ar.write(Data, 0, DataSize);
		}
		if (HasStream) {
			ar.write("\n".getBytes());

			ar.write("endstream".getBytes());
		}
	}

	/**
	 * Uses the actual FileOutputStream to write the currently selected object
	 * @param ar the FileOutputStream used to write the object
	 */
	public void Save(FileOutputStream ar) {
		try {
			ar.flush();

			PosOnFile = ar.getChannel().position();

			// Object Header
			String tx = new StringBuilder().append(ID).append(" 0 obj").append("\n").toString();
			ar.write(tx.getBytes());

			// Dictionary
			if (Dict != null) {
				Dict.WriteData(ar);
			}

			WriteData(ar);

			tx = "\nendobj\n";
			ar.write(tx.getBytes());
		} catch (final IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Copy an object into another one
	 * @param Src the PdfObject to be copied into the current object
	 */
	public void CopyFrom(PdfObject Src) {
		ID = Src.ID;
		PosOnFile = Src.PosOnFile;
		DataSize = Src.DataSize;
		Data = DataSize < 0 ? null : new byte[DataSize];
		for (int i = 0; i < DataSize; i++) {
			Data[i] = Src.Data[i];
		}
	}

	/**
	 * @return a String of this object reference (X 0 R)
	 */
	public String GetIndirectRef() {
		return (ID + " 0 R");
	}

	/**
	 * Table of the unsafe characters inside a string that must be converted to PDF safe characters
	 */
	private static String[] Src = { "\\", "\n", "\r", "\t", "\b", "\f", "(", ")" };
	/**
	 * Table of the PDF safe replacements for the characters in Src
	 */
	private static String[] Rep = { "\\\\", "\\n", "\\r", "\\t", "\\b", "\\f", "\\(", "\\)" };

	/**
	 * This function adapt a string to a pdf safe string
	 * @param str the non-safe string
	 * @return the safe string
	 */
	public static String AdaptString(String str) {
		StringBuffer sb = new StringBuffer(str);
		for (int i = 0; i < Src.length; i++) {
			final String src = Src[i];
			final String rep = Rep[i];
			int p = 0;

			do {
				p = sb.toString().indexOf(src, p);
				if (p != -1) {
					sb.replace(p, p + src.length(), rep);
					p = p - src.length() + rep.length() + 1;
				}
			} while (p != -1);
		}
		return sb.toString();
	}

	/**
	 * Encode the data of this PdfObject with the required encoding type
	 * @param fx the required encoding type
	 */
	public void Encode(int fx) {
		if (DataSize == 0) {
			System.err.println("[PdfObject::Encode] DataSize = 0!");
			return;
		}

		PdfCollectionElem el;
		String sfx = "";

		// Resolve proper encoding filter name
		switch (fx) {
		case ENC_NONE:
			return;
		case ENC_HEX:
			sfx = "/ASCIIHexDecode";
			break;
		case ENC_A85:
			sfx = "/ASCII85Decode";
			break;
		case ENC_FLATE:
			sfx = "/FlateDecode";
			break;
		default:
			System.err.println("[PdfObject::Encode] Unhandled encoding type (= " + fx + ")");
			return;
		}

		// Create the dictionary if needed
		if (Dict == null) {
			Dict = new PdfDictionary();
			Dict.Doc = Doc;
		}

		// Add encoding to dictionary
		el = Dict.Get("/Filter");
		if (el == null) {
			// No filter added yet
			PdfArray ar = new PdfArray();
			ar.Doc = Doc;

			el = Dict.Add("/Filter", ar);
		} else {
			// Some filter already exists
			PdfArray ar = (PdfArray) el.Value;
			if (ar.Get(sfx) != null) {
				return; // This filter already exists. Nothing to do here
			}
		}

		// Now add the filter to the filter array
		((PdfArray) el.Value).Add(sfx, false, true);

		// Apply the encoding
		Boxer vData = new Boxer(Data);
		Boxer vDataSize = new Boxer(DataSize);

		switch (fx) {
		case ENC_HEX:
			EncodeHex(vData, vDataSize);
			break;
		case ENC_A85:
			EncodeA85(vData, vDataSize);
			break;
		case ENC_FLATE:
			EncodeFlate(vData, vDataSize);
			break;
		default:
			break;
		}

		// Update object data with the new compressed buffer
		Data = vData.arrayValue();
		DataSize = vDataSize.intValue();

		// Update dictionary length
		el = Dict.Get("/Length");
		if (el == null) el = Dict.Add("/Length", 0);
		el.Value = new Integer(DataSize);
	}

	/**
	 * Basic encoding function
	 * @param vBuffIn
	 * @param vSizeIn
	 */
	public static void EncodeHex(Boxer vBuffIn, Boxer vSizeIn) {
		byte[] BuffIn = vBuffIn.arrayValue();
		int SizeIn = vSizeIn.intValue();

		// Compute space for output buffer
		byte[] BuffOut = new byte[SizeIn * 2 + (PdfDocument.CR_LEN * SizeIn) / 40 + 10];

		// Two hex digits per byte, with a line break every 40 bytes
		int h, l, idx = 0;
		for (int i = 0; i < SizeIn; i++) {
			h = (BuffIn[i] < 0 ? BuffIn[i] + 256 : (int) BuffIn[i]) >> 4;
			l = (BuffIn[i] < 0 ? BuffIn[i] + 256 : (int) BuffIn[i]) & 0x0F;
			BuffOut[idx++] = (byte) (h > 9 ? h - 10 + 65 : h + 48);
			BuffOut[idx++] = (byte) (l > 9 ? l - 10 + 65 : l + 48);

			if ((i + 1) % 40 == 0) {
				for (int j = 0; j < PdfDocument.CR_LEN; j++) {
					BuffOut[idx++] = "\n".getBytes()[j];
				}
			}
		}

		// Hex encoder terminator
		BuffOut[idx++] = (byte) (long) '>';

		// Exit with resulting data
		vBuffIn.set(BuffOut);
		vSizeIn.set(idx);
	}

	/**
	 * Basic encoding function
	 * @param vBuffIn
	 * @param vSizeIn
	 */
	public static void EncodeA85(Boxer vBuffIn, Boxer vSizeIn) {
		byte[] BuffIn = vBuffIn.arrayValue();
		int SizeIn = vSizeIn.intValue();

		// Compute space for output buffer
		// A85 turns 4 bytes into 5 chars + line breaks every 100 bytes of streams
		byte[] BuffOut = new byte[SizeIn * 5 / 4 + (2 * SizeIn / 100) + 10];

		long val;
		char[] out;

		int sh;
		int idx = 0;
		int i = 0;

		for (i = 0; (i + 4) <= SizeIn; i += 4) {
			val = (((long) (BuffIn[i] < 0 ? BuffIn[i] + 256 : (int) BuffIn[i])) << 24)
					+ (((long) (BuffIn[i + 1] < 0 ? BuffIn[i + 1] + 256 : (int) BuffIn[i + 1])) << 16)
					+ (((long) (BuffIn[i + 2] < 0 ? BuffIn[i + 2] + 256 : (int) BuffIn[i + 2])) << 8)
					+ ((long) (BuffIn[i + 3] < 0 ? BuffIn[i + 3] + 256 : (int) BuffIn[i + 3]));
			if (val == 0) {
				BuffOut[idx++] = (byte) (long) 'z';
			} else {
				out = new char[5];

				for (int i1 = 4; i1 >= 0; i1--) {
					out[i1] = (char) ((int) (val % 85 + 33));
					val /= 85;
				}

				for (int j = 0; j < 5; j++) {
					BuffOut[idx++] = (byte) (long) out[j];
				}
				if ((i + 4) % 100 == 0) {
					for (int j = 0; j < PdfDocument.CR_LEN; j++) {
						BuffOut[idx++] = "\n".getBytes()[j];
					}
				}
			}
		}
		// Padding
		if (i < SizeIn) {
			int left = SizeIn - i;
			val = 0;
			sh = 24;

			do {
				val |= (long) (BuffIn[i] & 0xFF) << sh;
				i++;

				if (i >= SizeIn) {
					break;
				}

				sh -= 8;
			} while (true);

			out = new char[5];

			for (int i1 = 4; i1 >= 0; i1--) {
				out[i1] = (char) (int) (val % 85 + 33);
				val /= 85;
			}

			for (int j = 0; j < left + 1; j++) {
				BuffOut[idx++] = (byte) (long) out[j];
			}
		}

		// A85 Encoder terminator
		BuffOut[idx++] = (byte) (long) '~';
		BuffOut[idx++] = (byte) (long) '>';

		// Exit with resulting data
		vBuffIn.set(BuffOut);
		vSizeIn.set(idx);
	}

	/**
	 * Basic encoding function
	 * @param vBuffIn
	 * @param vSizeIn
	 */
	public static void EncodeFlate(Boxer vBuffIn, Boxer vSizeIn) {
		byte[] BuffIn = vBuffIn.arrayValue();
		int SizeIn = vSizeIn.intValue();

		// Allocate output buffer with initial size
		byte[] BuffOut = null;

		Deflater compr = new Deflater();
		// Do compression. However we don't know how much space will we need for the output buffer...
		// So, we start with the original data size, and, in case we're unlucky, we double the size and try again until
		// we succeed
		int InitialSizeIn = SizeIn;
		int SizeOut = 0;

		do {
			BuffOut = new byte[InitialSizeIn];

			compr.reset();
			compr.setInput(BuffIn, 0, SizeIn);
			compr.finish();

			SizeOut = compr.deflate(BuffOut);

			if (SizeOut != InitialSizeIn) {
				break;
			}

			InitialSizeIn *= 2;

		} while (true);

		vSizeIn.set(SizeOut);
		vBuffIn.set(BuffOut);

	}
}
