/*
 * Extends BitSet with an explicit logical length that grows to cover any bit written. length()
 * therefore reports the declared size, not the position of the highest set bit.
 */
package com.melretor.is;

import java.io.Serializable;
import java.util.BitSet;

/**
 * BitArray is a BitSet with known array length.
 */

public class BitArray extends BitSet implements Serializable
{
	int Length = 0;

	public BitArray()
	{
		super();
		Length = 0;
	}

	public BitArray(int nbits)
	{
		super(nbits);
		Length = nbits;
	}

	public void set(int bitIndex)
	{
		// Setting bit 9 in a 9-bit array grows Length to 10.
		if (bitIndex >= Length) Length = bitIndex + 1;
		super.set(bitIndex);
	}

	public void set(int bitIndex, boolean value)
	{
		if (bitIndex >= Length) Length = bitIndex + 1;
		super.set(bitIndex, value);
	}

	public void set(int fromIndex, int toIndex)
	{
		if (toIndex > Length) Length = toIndex;
		super.set(fromIndex, toIndex);
	}

	/**
	 * Assigns each bit one by one through set(int, boolean), so setting a range to false still
	 * counts toward the length.
	 */
	public void set(int fromIndex, int toIndex, boolean value)
	{
		if (toIndex > Length) Length = toIndex;
		for (int i = fromIndex; i < toIndex; i++)
			set(i, value);
	}

	public void setAll(boolean value)
	{
		set(0, length(), value);
	}

	public int length()
	{
		return Length;
	}
}
