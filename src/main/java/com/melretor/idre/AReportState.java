package com.melretor.idre;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

//For each page, there is one ReportState for each report in the document.
public final class AReportState implements Serializable {
	APage Parent; //Page to which this state belongs
	CReport ParentReport; //Report to which this state belongs
	ADSEState DSEState; //Data source state of our report
	boolean PrintPHPF; //It's true if the page header (and the page footer) should be printed
	/**
	 * Tells whether the last box pushed successfully must be repeated for the objects of a
	 * section.
	 */
	int PrintedSomething; //It's an int (0,1..). It's 0 if nothing has been printed/plugged for the page (only one time counted in MultiplePage case. It's 1 if at least there is one printed section). It's used for verifying if it's necessary to repeat or not last succesful pushed box for the objects of a section
	LinkedList SectionStates = new LinkedList(); //List of the Sections states in the report 
	
	/**
	 * The state starts with no page, report or data source, and with the page header and footer
	 * enabled.
	 */
	public AReportState() {
		Parent = null;
		ParentReport = null;
		DSEState = null;
		PrintPHPF = true;
		PrintedSomething = 0;
	}

	////Operations to the members////
	//Performs a search within the SectionStates in search of the CSection
	public ASectionState GetState(CSection Sec) {
		ListIterator pos = SectionStates.listIterator();
		ASectionState ss;

		while (pos.hasNext()) {
			ss = (ASectionState)pos.next();
			if (ss.ParentSection == Sec) return ss;
		}

		return null;
	}

}
