/*
 * Serializable section position state: IDs and positions start at -1, and Flags is a bit set whose
 * FlagIdx arguments act as masks.
 */
package com.melretor.idre;

import java.io.Serializable;

public final class PSectionState implements Serializable {
	int Flags = 0;
	int DSECurrentPosition = -1;
	int SectionID = -1;
	int PageNum = -1;
	int GH_DSECurrentPosition = -1;
	int GH_PageNum = -1;
	
	public boolean GetFlag(int FlagIdx) {
		return (Flags & FlagIdx) != 0;
	}
	
	public void SetFlag(int FlagIdx, boolean newVal) {
		if (newVal)
			Flags |= FlagIdx;
		else
			Flags &= ~FlagIdx;
	}
}
