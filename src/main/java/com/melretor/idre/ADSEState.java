package com.melretor.idre;

import java.io.Serializable;

//ADSEState: Class of which instances are used to hold the data source state, that is, the position in the data source.

public final class ADSEState implements Serializable {
	int ActualPosition; //Actual (current) record for the report (from the records visible by the section), starting from 1
	int HideGroupLevel; //Index of the last not printed group header after a displayed detail. -1 if all the headers are displayed

	/**
	 * A new state points at the first visible record, with every group header shown.
	 */
	public ADSEState() {
		ActualPosition = 1;
		HideGroupLevel = -1;
	}

	/**
	 * Copies both fields, so the two states can later move independently.
	 */
	public void CopyFrom(ADSEState Src) {
		ActualPosition = Src.ActualPosition;
		HideGroupLevel = Src.HideGroupLevel;
	}
}
