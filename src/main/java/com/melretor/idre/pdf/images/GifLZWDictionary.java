/*
 * Stores the GIF LZW string table as chains: each code above the roots points to a prefix code in
 * pNext and adds one symbol from pAdded. GetString rebuilds a string by walking the chain back to
 * a root, collecting appended symbols in reverse and then reversing them into the output.
 */
package com.melretor.idre.pdf.images;

import java.io.Serializable;

//----------------------------------------------------------------------------------------------//

final class GifLZWDictionary implements Serializable
{
	/**
	 * Roots 0..StartSize-1 point to themselves with no added symbol; the two codes after them are
	 * reserved for clear and end.
	 */
	int[]	pNext	  = new int[4096];
	int[]	pAdded	 = new int[4096];
	int		StartSize;
	int		Size;
	/**
	 * Scratch list of symbols collected while walking a chain, reset on each GetString call.
	 */
	int[]	PostBytes = new int[4096];
	int		PostBytesLen = 0;

	//------------------------------------------------------------------------------------------//

	public GifLZWDictionary(int vSize)
	{
		StartSize = vSize;

		for (int i = 0; i < 4096; i++)
		{
			if (i < StartSize)
				pNext[i] = i;
			else
				pNext[i] = -1;
			pAdded[i] = -1;
		}

		Size = StartSize + 2; // Size + ClearCode + EndCode
	}

	//------------------------------------------------------------------------------------------//

	public void Reset()
	{
		// Only Size moves back; old entries stay in place until AddItem overwrites them.
		Size = StartSize + 2; // Size + ClearCode + EndCode
	}

	//------------------------------------------------------------------------------------------//

	public void AddItem(int NewCode)
	{		
		AddItem(NewCode, -1);
	}	

	//------------------------------------------------------------------------------------------//

	public void AddItem(int NewCode, int Append)
	{
		// The table holds at most 4096 codes, the 12-bit limit, and further additions are dropped.
		if (Size >= pNext.length)
			return;
		pNext[Size] = NewCode;
		pAdded[Size] = Append;
		Size++;
	}

	//------------------------------------------------------------------------------------------//

	public int GetString(int Code, int[] BuffOut, int BuffOutLen)
	{
		PostBytesLen = 0;
		while (true)
		{
			// With StartSize 4, entry 6 = (1, 2) and entry 7 = (6, 3), GetString(7) collects 3 and
			// then 2, reaches root 1, and writes [1, 2, 3].
			if (Code <= StartSize)
			{
				BuffOut[BuffOutLen++] = Code;
				if (pAdded[Code] != -1)
					PostBytes[PostBytesLen++] = pAdded[Code];
				for (int i = PostBytesLen - 1; i >= 0; i--)
					BuffOut[BuffOutLen++] = PostBytes[i];
				break;
			}
			if (pAdded[Code] != -1)
				PostBytes[PostBytesLen++] = pAdded[Code];
			Code = pNext[Code];
		}
		return BuffOutLen;
	}
}

//----------------------------------------------------------------------------------------------//
