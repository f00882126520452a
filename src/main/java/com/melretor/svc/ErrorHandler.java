/*
 * Records the details of a failure, picks header, effect and action texts from a small table of
 * known errors, and prints the result to standard error. ProcError and ShowMessage both fill the
 * shared Error fields and then call DisplayError, and flIsError stays set until ClearError is
 * called. The table row is chosen by matching the error code against a column derived from a
 * database-type bit mask, falling back to row 0.
 */
package com.melretor.svc;

import com.melretor.IDRemoteConnection;

import java.sql.SQLException;
import java.util.Date;

//======================================================================
public final class ErrorHandler {

	public String UnexpectedApplicationTSA;
	public String UnexpectedDatabaseTSA;
	public String KnownErrorTSA;

	KnownErrors[] KErrors;

	int TechSuppType = 0;

	WebEntryPoint MainFrm;

	int ErrorNumber;
	String ErrorDescription;
	String ErrorSource;
	IDRemoteConnection ErrorConnection;
	int ErrorDBOper;
	int ErrorDBType;
	Exception ErrorException;
	String ErrorHeader;
	String ErrorEffects;
	String ErrorActions;

	boolean flIsError;

	//=======================================================================================
	public ErrorHandler(WebEntryPoint p) {
		int i, j;

		this.MainFrm = p;

		// Row 0 is the fallback for unmatched errors. Every code slot starts at -1, so a row
		// matches only where a code is set below.
		KErrors = new KnownErrors[3];

		for (i = 0; i < KErrors.length; i++) {
			this.KErrors[i] = new KnownErrors();
			for (j = 0; j < 18; j++) {
				this.KErrors[i].ErrCode[j] = -1;
			}
		}

		// Errori sconosciuti
		KErrors[0].Header = "ERRORE IMPREVISTO!";
		KErrors[0].Effect = "L'operazione non può essere completata.";
		KErrors[0].Actions = 
				("1) Controlla i dati di input e riprova.<BR>" +
				"2) Riprova più tardi.<BR>" +
				"3) Chiama il supporto tecnico.");

		// Dati Duplicati...
		KErrors[1].Header = "DATI DUPLICATI!";
		// This code matches only in column 4, which the bit-length rule in GetErrorParam yields
		// for a database-type mask whose highest set bit is bit 3 (masks 8 to 15).
		KErrors[1].ErrCode[4] = 2627;
		KErrors[1].Description = "Un'altra riga ha gli stessi valori nei campi identificativi. ";
		KErrors[1].Effect = "Non posso inserire o aggiornare questi dati.";
		KErrors[1].Actions = "Cambia il valore dei campi identificativi e riprova.";

		// Parametri di ricerca Errati...
		KErrors[2].Header = "PARAMETRI DI RICERCA ERRATI!";
		// The code is set in every column, so this row matches it whatever the database type.
		for (j = 0; j < 18; j++) {
			KErrors[2].ErrCode[j] = -542379020;
		}
		KErrors[2].Description = "Uno o più parametri di ricerca contengono errori.";
		KErrors[2].Effect = "Non posso eseguire questa ricerca.";
		KErrors[2].Actions = "Correggi i parametri di ricerca e riprova.";
	}

	//=======================================================================================
	/**
	 * ClearError()
	 * 
	 * Clears error flag
	 * 
	 */ 
	public void ClearError() {
		flIsError = false;
	}

	//=======================================================================================
	public boolean IsError() {
		return flIsError;
	}

	//=======================================================================================
	public void ProcError(String Form, String Proc, Exception e) {
		e.printStackTrace(System.err);
		// Database type 0 is passed, so the lookup uses column 0. A non-SQL exception leaves the
		// code at 0, which no row holds in that column, so the generic row 0 texts are shown.
		GetErrorParam(null, 0, 0, Form + " - " + Proc, e);
		DisplayError();
	}

	//=======================================================================================
	private void GetErrorParam(IDRemoteConnection CNObj,
												int DBType,
												int DBOper,
												String InSource,
												Exception Err) {
		int idb, ierr, idt;

		ErrorNumber = 0;
		ErrorDescription = null;
		ErrorException = Err;
		if (Err != null) {
			ErrorDescription = Err.toString();
		}
		// Only a SQLException supplies a vendor error code; any other exception, or null, keeps
		// ErrorNumber at 0.
		if (Err instanceof SQLException) ErrorNumber = ((SQLException) Err).getErrorCode();
		ErrorSource = InSource;
		ErrorConnection = CNObj;
		ErrorDBOper = DBOper;
		ErrorDBType =  DBType;

		// Il tipo di database e' passato come numero di bit a 1 dove il
		// bit 0 corrisponde al tipo 0,1 al tipo 1 ecc..
		idb = 0;
		idt = ErrorDBType;
		// Counts the bits up to the highest set one: mask 1 gives column 1, mask 16 gives 5, and 0
		// gives 0.
		while (idt > 0) {
			idb ++;
			idt >>= 1;
		}
		
		// Scans from row 1 in order, so the first matching row wins; ierr stays 0 when none match.
		for (ierr = 0, idt = 1; idt < KErrors.length; idt++) {
			// Vuol dire che l'errore e' conosciuto
			if (KErrors[idt].ErrCode[idb] != ErrorNumber) continue;

			ierr = idt;

			ErrorHeader = KErrors[ierr].Header;
			ErrorEffects = KErrors[ierr].Effect;
			ErrorActions = KErrors[ierr].Actions;
			break;
		}
		if (ierr == 0) {
			ErrorEffects = KErrors[ierr].Effect;
			ErrorHeader = KErrors[ierr].Header;
			ErrorActions = KErrors[ierr].Actions;
		}
		flIsError = true;
	}

	//=======================================================================================
	public void ShowMessage(String Title,
											int ErrNum,
											String Description,
											String Effects,
											String Actions,
											String Source,
											boolean Fatal,
											boolean HelpButton)	{
		ErrorHeader =Title;
		ErrorNumber = ErrNum;
		ErrorDescription = Description;
		ErrorEffects = Effects;
		ErrorActions = Actions;
		ErrorSource = Source;
		flIsError = true;

		DisplayError();	          
	}
	
	//=======================================================================================
	public void DisplayError() {
		
		System.err.println();
		System.err.println(new java.util.Date() + " ***************************");
		System.err.println(ErrorHeader);
		System.err.println("Error Code: " + ErrorNumber);
		System.err.println("Message: " + ErrorDescription);
		System.err.println("Source: " + ErrorSource);
		System.err.println("******************************************************");
		System.err.println();
				
	}
	
}
