/*
 * Builds, looks up and shows user-facing error messages. A table of known errors maps a
 * database-specific error code, an operation and a context to header, description, effect and
 * action texts. The constructor creates that table, Init fills it, and ConfigureErrorMessages can
 * replace it from a row set. PanelError and ProcError pass the caught exception to GetErrorParam,
 * which matches it against the table and lets MainFrm.OnException rewrite or skip the result; it
 * then flags a pending error and queues an "error" event, and ShowMessage sets the same state
 * directly. Render writes the stored error as HTML and Render3 copies it onto an XML node; both
 * read the fields those calls set.
 */
package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.XMLNode;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Holds only the most recent error: each report overwrites the fields of the one before.
 */
public final class ErrorHandler implements Serializable {

	public String UnexpectedApplicationTSA;
	public String UnexpectedDatabaseTSA;
	public String KnownErrorTSA;
	/**
	 * Scanned in order by GetErrorParam, so the first matching entry wins. Each entry's ErrCode
	 * has 18 slots, one per database-type bit position.
	 */
	KnownErrors[] KErrors;

	int TechSuppType = 0;

	WebEntryPoint MainFrm;

	/**
	 * Comes from SQLException.getErrorCode, or is 0 for any other exception.
	 */
	int ErrorNumber;
	public String ErrorDescription;
	String ErrorSource;
	IDConnection ErrorConnection;
	int ErrorDBOper;
	int ErrorDBType;
	Exception ErrorException;

	String ErrorHeader;
	String ErrorEffects;
	String ErrorActions;

	/**
	 * Set by GetErrorParam (unless the handler skips) and by ShowMessage; cleared only by
	 * ClearError.
	 */
	boolean flIsError;

	/**
	 * Guards against re-entry: while MainFrm.OnException runs, a nested GetErrorParam returns at
	 * once, so the error being handled is not overwritten.
	 */
	boolean Semaphore = false;

	/**
	 * Creates six blank entries with every code slot at -1, the count and value that Init fills
	 * in. An entry whose 18 slots are all -1 is what the fallback search in GetErrorParam treats
	 * as a generic entry.
	 */
	public ErrorHandler(WebEntryPoint mainFrm) {
		MainFrm = mainFrm;

		KErrors = new KnownErrors[6];

		for (int i = 0; i < KErrors.length; i++) {
			KErrors[i] = new KnownErrors();
			for (int j = 0; j < 18; j++)
				KErrors[i].ErrCode[j] = -1;
		}
	}

	/**
	 * Fills the six entries in a fixed order. Entry 0 keeps all slots at -1 and so becomes the
	 * generic fallback. Entries 1 to 3 set codes per database-type slot. Entries 4 and 5 put one
	 * code in every slot. Each text comes from MainFrm.RTCObj.GetConst, with the Italian string as
	 * its default.
	 */
	public void Init() {
		int i = -1, j;

		// ErrCode is indexed by database type
		KErrors[++i].Header = MainFrm.RTCObj.GetConst("334D5951-7BAD-4444-B5AB-D271A1942991",
				"Errore imprevisto");
		KErrors[i].Effect = MainFrm.RTCObj.GetConst("AA37ED80-4FFF-4e69-BD4F-65ECA1ADE181",
				"L'operazione non pu\u00f2 essere completata.");
		KErrors[i].Actions = MainFrm.RTCObj
				.GetConst(
						"FE1CECD1-2FB4-4291-B10C-FCB3093D893F",
						"1) Controlla i dati inseriti e riprova.<BR>2) Riprova pi\u00f9 tardi.<BR>3) Richiedi supporto tecnico."
				);

		KErrors[++i].Header = MainFrm.RTCObj.GetConst("EB82C1FF-6FBC-41b2-8630-3A55100F9AB3",
				"Dati duplicati");
		// Slots not set for this entry stay at -1 and match only an error number of -1.
		KErrors[i].ErrCode[4] = 2627;
		KErrors[i].ErrCode[5] = 2627;
		KErrors[i].ErrCode[2] = 1;
		KErrors[i].ErrCode[3] = 1;
		KErrors[i].ErrCode[8] = 2627;
		KErrors[i].ErrCode[9] = 2627;
		KErrors[i].ErrCode[10] = 1;
		KErrors[i].ErrCode[11] = 1;
		KErrors[i].ErrCode[12] = 1;
		KErrors[i].ErrCode[1] = 0;
		KErrors[i].ErrCode[7] = 0;
		KErrors[i].Description = MainFrm.RTCObj
				.GetConst("1A413AF1-8D5E-4906-A3CC-D3BFF0D6A2C8",
						"Esiste gi\u00e0 un'altra riga con gli stessi dati identificativi. ");
		KErrors[i].Effect = MainFrm.RTCObj.GetConst("043D1E3B-32D8-4485-A38E-C5147F4AB4DA",
				"Non posso inserire o aggiornare i dati come richiesto.");
		KErrors[i].Actions = MainFrm.RTCObj.GetConst("A7B5392D-F82C-409f-AE7D-AD89A7E82E26",
				"Cambia i valori dei dati identificativi della riga e riprova.");

		KErrors[++i].Header = MainFrm.RTCObj.GetConst("7AD9B3CC-771A-4005-A242-4794C53BA7F1",
				"Rilevati dati collegati");
		// Restricts this entry to errors raised with operation 3; entries with DBOper 0 accept any
		// operation.
		KErrors[i].DBOper = 3;
		KErrors[i].ErrCode[4] = 547;
		KErrors[i].ErrCode[5] = 547;
		KErrors[i].ErrCode[2] = 2292;
		KErrors[i].ErrCode[3] = 2292;
		KErrors[i].ErrCode[8] = 547;
		KErrors[i].ErrCode[9] = 547;
		KErrors[i].ErrCode[10] = 2292;
		KErrors[i].ErrCode[11] = 2292;
		KErrors[i].ErrCode[12] = 2292;
		KErrors[i].ErrCode[1] = -1612;
		KErrors[i].ErrCode[7] = -1612;
		KErrors[i].Description = MainFrm.RTCObj.GetConst("256A93D4-7C6C-452d-BF48-0D6E774B84D1",
				"Il database contiene altri dati collegati a quello in fase di cancellazione.");
		KErrors[i].Effect = MainFrm.RTCObj.GetConst("607A5133-84B2-44fb-9514-A72D1BF8DFBC",
				"Non posso cancellare la riga richiesta.");
		KErrors[i].Actions = MainFrm.RTCObj.GetConst("275B7DA0-2153-42fb-B52F-5883456BB99A",
				"Cancella prima gli altri dati collegati e riprova.");

		KErrors[++i].Header = MainFrm.RTCObj.GetConst("6EEB0870-47CD-4e2f-99B7-69F8464B42FB",
				"Dati correlati inesistenti");
		KErrors[i].ErrCode[4] = 547;
		KErrors[i].ErrCode[5] = 547;
		KErrors[i].ErrCode[2] = 2291;
		KErrors[i].ErrCode[3] = 2291;
		KErrors[i].ErrCode[8] = 547;
		KErrors[i].ErrCode[9] = 547;
		KErrors[i].ErrCode[10] = 2291;
		KErrors[i].ErrCode[11] = 2291;
		KErrors[i].ErrCode[12] = 2291;
		KErrors[i].ErrCode[1] = -1613;
		KErrors[i].ErrCode[7] = -1613;
		KErrors[i].Description = MainFrm.RTCObj.GetConst("6FF4CBF8-AD34-4acc-BC3C-6740453DEEAC",
				"Il database non contiene i dati correlati indicati.");
		KErrors[i].Effect = MainFrm.RTCObj.GetConst("B40AE904-E285-48a9-AA11-A3E993732B91",
				"Non posso inserire o aggiornare i dati come richiesto.");
		KErrors[i]
				.Actions = MainFrm.RTCObj
				.GetConst("8307D495-E052-402d-98C7-7AE3CB83671B",
						"Modifica i valori dei dati correlati, oppure inserisci i nuovi dati correlati richiesti nelle relative videate.");

		KErrors[++i].Header = MainFrm.RTCObj.GetConst("6E900A2B-70E6-4b12-B066-4E5AD1A1C5BB",
				"Errore nei parametri di ricerca!");
		// Every slot gets the same code, so this entry matches whatever the database type.
		for (j = 0; j < 18; j++)
			KErrors[i].ErrCode[j] = -542379020;
		KErrors[i].Description = MainFrm.RTCObj.GetConst("A981150D-E216-4bf3-B769-B0F025AE18A8",
				"I parametri di ricerca contengono dati errati.");
		KErrors[i].Effect = MainFrm.RTCObj.GetConst("A158B32B-223C-425a-8B79-2C3EF75DF67C",
				"Non posso cercare i dati come richiesto.");
		KErrors[i].Actions = MainFrm.RTCObj.GetConst("8599406C-D202-4afe-8551-E0BB65DA2440",
				"Controlla i parametri di ricerca e riprova.");

		KErrors[++i].Header = MainFrm.RTCObj.GetConst("1F9BDBA6-A602-4342-A5C6-240594AA7C7A",
				"Dati gi\u00e0 modificati!");
		for (j = 0; j < 18; j++)
			KErrors[i].ErrCode[j] = -100001;
		KErrors[i].Description = MainFrm.RTCObj
				.GetConst("9F5D6236-FBC3-47d2-A012-F74A66DFCE25",
						"La riga in fase di modifica era gi\u00e0 stata cambiata da un altro utente");
		KErrors[i].Effect = MainFrm.RTCObj.GetConst("BF6E4F9F-21AC-40d6-A132-E80DA8B28DCC",
				"Non posso modificare i dati come richiesto.");
		KErrors[i]
				.Actions = MainFrm.RTCObj
				.GetConst("095FFFB6-27B2-406f-9CC3-F0CBB361221E",
						"Riesegui la ricerca in modo da vedere i nuovi dati, poi sar\u00e0 possibile modificarli.");
	}

	/**
	 * Writes the error as an HTML table through MainFrm.WriteStr. The header, description,
	 * effects, actions and source rows appear only when non-empty, and each is passed through
	 * Glb.HTMLEncode. It calls length() on each of these fields, so every one must be non-null
	 * when this runs. The theme changes only the cell spacing and the style of the back link.
	 */
	public void Render() {

		DTTTrace(MainFrm);

		if (MainFrm.ParamsObj().Theme.equals("classic"))
			MainFrm.WriteStr("<table class=ErrTable cellspacing=5>");
		else
			MainFrm.WriteStr("<table class=ErrTable cellspacing=10>");

		MainFrm.WriteStr("<tr><td><img src=\"images/errpg.gif\" alt=\"Error Icon\"></td>");
		MainFrm.WriteStr("<td colspan=2>");

		if (ErrorHeader.length() > 0) {
			MainFrm.WriteStr("<p class=ErrTitle>" + Glb.HTMLEncode(ErrorHeader) + "</p>");
		}

		MainFrm.WriteStr("</td></tr><td></td>");
		MainFrm.WriteStr("<td class=ErrPara>"
				+ MainFrm.RTCObj.GetConst("0D21AD28-8DEB-47F5-B216-CF09387064EE", "Errore:", true) + "</td>");
		MainFrm.WriteStr("<td class=ErrPara>" + ErrorNumber + "</td></tr>");

		if (ErrorDescription.length() > 0)
			MainFrm.WriteStr("<tr><td></td><td></td><td class=ErrText>" + Glb.HTMLEncode(ErrorDescription) + "</td></tr>");

		if (ErrorEffects.length() > 0) {
			MainFrm.WriteStr("<tr><td></td><td class=ErrPara><BR>"
					+ MainFrm.RTCObj.GetConst("664A0C65-7966-4B99-9A34-197D66E43498", "Effetti:", true) + "</td>");
			MainFrm.WriteStr("<td class=ErrText><BR>");
			MainFrm.WriteStr(Glb.HTMLEncode(ErrorEffects));
			MainFrm.WriteStr("</td></tr>");
		}

		if (ErrorActions.length() > 0) {
			MainFrm.WriteStr("<tr><td></td><td class=ErrPara><BR>"
					+ MainFrm.RTCObj.GetConst("6DB549C8-7FD6-4079-B725-96F50670CA0D", "Cosa fare:", true) + "</td>");
			// Actions use a different HTMLEncode overload from the other texts; the built-in
			// action texts contain <BR> separators.
			MainFrm.WriteStr("<td class=ErrText><BR>" + Glb.HTMLEncode(ErrorActions, false, true) + "</td></tr>");
		}

		if (ErrorSource.length() > 0) {
			MainFrm.WriteStr("<tr><td></td><td class=ErrPara><BR>"
					+ MainFrm.RTCObj.GetConst("81CAF4C5-9473-4217-A80D-3A65F53692D7", "Causa:", true) + "</td>");
			MainFrm.WriteStr("<td class=ErrText><BR>" + Glb.HTMLEncode(ErrorSource) + "</td></tr>");
		}

		if (MainFrm.ParamsObj().Theme.equals("classic"))
			MainFrm.WriteStr("<tr><td></td><td colspan=2 class=ErrBack><BR><BR><a href=\""
					+ MainFrm.UrlForEnc(Glb.ITEM_MENU, ".") + "\">"
					+ MainFrm.RTCObj.GetConst("40309EDE-81DD-407F-8F25-B9C39B01055F", "Torna all'applicazione", true)
					+ "</a></td></tr>");
		else
			MainFrm.WriteStr("<tr><td></td><td colspan=2 class=ErrBack><BR>"
					+ "<a href=\""
					+ MainFrm.UrlForEnc(Glb.ITEM_MENU, ".")
					+ "\">"
					+ "<div style=\"background: url('images/errbk.gif'); height: 25px; width: 160px; "
					+ "text-align:center; cursor:pointer; color:white; "
					+ "font-weight:bold; text-decoration:none; padding-top:2px\">"
					+ MainFrm.RTCObj.GetConst("40309EDE-81DD-407F-8F25-B9C39B01055F", "Torna all'applicazione", true)
					+ "</span></td></tr>");

		// Exception details appear only when an exception is stored and ICDebug equals 1. The
		// message is printed only if it differs from the description, so the same text is not
		// shown twice.
		if (ErrorException != null && MainFrm.ParamsObj().ICDebug == 1) {
			MainFrm.WriteStr("<tr><td colspan=2><BR><BR></td></tr>");
			if (ErrorException != null && ErrorException.getMessage() != null
					&& !ErrorException.getMessage().equals(ErrorDescription)) {
				MainFrm.WriteStr("<tr><td></td><td class=ErrPara><BR>Error details:</td>");
				MainFrm.WriteStr("<td class=ErrText><BR>" + Glb.HTMLEncode(ErrorException.getMessage()) + "</td></tr>");
			}

			MainFrm.WriteStr("<tr><td></td><td class=ErrPara><BR>Stack Trace:</td>");
			MainFrm.WriteStr("<td class=ErrText><BR>");
			StackTraceElement[] stackel = ErrorException.getStackTrace();
			// Frames are listed from the top until the first whose text contains "IDServlet.";
			// frames without a positive line number are skipped.
			for (int i = 0; i < stackel.length && stackel[i].toString().indexOf("IDServlet.") == -1; i++)
				if (stackel[i].getLineNumber() > 0)
					MainFrm.WriteStr(Glb.HTMLEncode(stackel[i].toString()) + "<br>");
			MainFrm.WriteStr("</td></tr>");
		}
		MainFrm.WriteStr("</table>");
	}

	/**
	 * Sets the same fields as attributes on the given XML node instead of writing HTML. In debug
	 * mode it adds the exception message as "erm", under the same conditions as Render.
	 */
	public void Render3(XMLNode n) {

		DTTTrace(MainFrm);

		n.SetAttribute("hdr", ErrorHeader);
		n.SetAttribute("num", Integer.toString(ErrorNumber));
		n.SetAttribute("des", ErrorDescription);
		n.SetAttribute("eff", ErrorEffects);
		n.SetAttribute("act", ErrorActions);
		n.SetAttribute("src", ErrorSource);

		if (ErrorException != null && MainFrm.ParamsObj().ICDebug == 1) {
			if (ErrorException != null && ErrorException.getMessage() != null
					&& !ErrorException.getMessage().equals(ErrorDescription)) {
				n.SetAttribute("erm", ErrorException.getMessage());
			}
			String excstring = "";
			StackTraceElement[] stackel = ErrorException.getStackTrace();
			for (int i = 0; i < stackel.length && stackel[i].toString().indexOf("IDServlet.") == -1; i++)
				if (stackel[i].getLineNumber() > 0) {
					excstring += Glb.HTMLEncode(stackel[i].toString()) + "<br>";
				}
		}

	}

	/**
	 * Resets only the flag; the stored texts stay until the next report overwrites them.
	 */
	public void ClearError() {
		flIsError = false;
	}

	public boolean IsError() {
		return flIsError;
	}

	/**
	 * Prints the stack trace, then resolves the message using the panel's RTC guid as the lookup
	 * context, then hands the exception to MainFrm.TraceError.
	 */
	public void PanelError(IDPanel PObj, IDConnection CNObj, int DBType, int DBOper, String Source, Exception e) {
		e.printStackTrace(System.err);
		GetErrorParam(CNObj, DBType, DBOper, Source, e, PObj.GetRTCGuid(-1, 0));
		MainFrm.TraceError(e);
	}

	/**
	 * Passes no connection, database type 0 and operation 0, so the lookup uses slot 0 and an
	 * empty context; the source becomes "Form - Proc".
	 */
	public void ProcError(String Form, String Proc, Exception e) {
		e.printStackTrace(System.err);
		GetErrorParam(null, 0, 0, Form + " - " + Proc, e, "");
		MainFrm.TraceError(e);
	}

	private void GetErrorParam(IDConnection CNObj, int DBType, int DBOper, String Source, Exception e, String Context) {
		int i, j, idb, idt;
		IDVariant Skip;

		if (Semaphore)
			return;

		// Starts from the exception's message, or from its toString when the message is null. A
		// null exception leaves the description null and the number 0.
		ErrorNumber = 0;
		ErrorDescription = null;
		ErrorException = e;
		if (e != null) {
			ErrorDescription = e.getMessage();
			if (ErrorDescription == null)
				ErrorDescription = e.toString();
		}
		if (e instanceof SQLException)
			ErrorNumber = ((SQLException) e).getErrorCode();

		ErrorSource = Source;
		ErrorConnection = CNObj;
		ErrorDBOper = DBOper;
		ErrorDBType = DBType;

		// index of the highest set bit of the database type
		for (idb = 0, idt = ErrorDBType; idt > 0; idt >>= 1)
			idb += 1;

		// Example of the slot index: for DBType 4 (binary 100) the shift loop runs three times, so
		// idb is 3 and ErrCode[3] is compared; DBType 0 gives slot 0.
		int ierr = -1;
		// First pass: an entry matches when its code in that slot equals ErrorNumber, its DBOper
		// is 0 or equal to the operation, and its Context is empty or equal. The known description
		// then replaces the exception text.
		for (i = 0; i < KErrors.length; i++) {
			if (KErrors[i].ErrCode[idb] == ErrorNumber
					&& (KErrors[i].DBOper == 0 || KErrors[i].DBOper == ErrorDBOper)
					&& (KErrors[i].Context == null || KErrors[i].Context.length() == 0 || Context
							.equals(KErrors[i].Context))) {

				ierr = i;
				ErrorHeader = KErrors[ierr].Header;
				ErrorEffects = KErrors[ierr].Effect;
				ErrorActions = KErrors[ierr].Actions;

				ErrorDescription = KErrors[ierr].Description;
				break;
			}
		}

		// Second pass, used when nothing matched. Every entry with all 18 slots at -1 and a
		// fitting context is a candidate. The loop never breaks, so the last such entry wins,
		// which is entry 0 with the Init table. The exception's own description is kept.
		if (ierr == -1) {
			for (i = 0; i < KErrors.length; i++) {
				for (j = 0; j < 18; j++)
					if (KErrors[i].ErrCode[j] != -1)
						break;
				if (j == 18
						&& (KErrors[i].Context == null || KErrors[i].Context.length() == 0 || Context
								.equals(KErrors[i].Context)))
					ierr = i;

				// For operation 1, 2 or 3 a fixed effect text is used. For any other operation,
				// the chosen entry's own effect is used.
				switch (ErrorDBOper) {
					case 1:
						ErrorEffects = MainFrm.RTCObj.GetConst("FCFC62DA-1CEA-4300-817C-7A1701CC8A22",
								"Non posso cercare i dati.", true);
						break;

					case 2:
						ErrorEffects = MainFrm.RTCObj.GetConst("DB2DD729-2623-43BB-95E5-93606D10A4DB",
								"Non posso inserire o aggiornare i dati.", true);
						break;

					case 3:
						ErrorEffects = MainFrm.RTCObj.GetConst("0B6EDF83-52B0-4706-B249-F15FBC0B6347",
								"Non posso cancellare la riga selezionata.", true);
						break;

					default:
						if (ierr != -1)
							ErrorEffects = KErrors[ierr].Effect;
						break;
				}

				if (ierr != -1) {
					ErrorHeader = KErrors[ierr].Header;
					ErrorActions = KErrors[ierr].Actions;
				}
			}
		}

		// Null texts become empty strings, so Render can call length() on these three.
		if (ErrorHeader == null)
			ErrorHeader = "";
		if (ErrorActions == null)
			ErrorActions = "";
		if (ErrorEffects == null)
			ErrorEffects = "";

		// The values are wrapped in IDVariant so that OnException can change them in place; Skip
		// starts false.
		IDVariant idHeader = new IDVariant(ErrorHeader);
		IDVariant idNumber = new IDVariant(ErrorNumber);
		IDVariant idDescription = new IDVariant(ErrorDescription);
		IDVariant idEffects = new IDVariant(ErrorEffects);
		IDVariant idActions = new IDVariant(ErrorActions);
		IDVariant idSource = new IDVariant(ErrorSource);
		Skip = new IDVariant(false);

		// The flag stays set only while OnException runs. It is cleared even if that call
		// throws.
		Semaphore = true;
		try {
			MainFrm.OnException(idHeader, idNumber, idDescription, idEffects, idActions, idSource, Skip);
		} finally {
			Semaphore = false;
		}

		// If the handler set Skip, the error is dropped. The fields keep their pre-handler values,
		// and the flag, RDForm and the event are left untouched.
		if (!Skip.booleanValue()) {
			ErrorHeader = idHeader.stringValue();
			ErrorNumber = idNumber.intValue();
			ErrorDescription = idDescription.stringValue();
			ErrorEffects = idEffects.stringValue();
			ErrorActions = idActions.stringValue();
			ErrorSource = idSource.stringValue();

			flIsError = true;
			MainFrm.RDForm = true;
			RD3Event ev = MainFrm.RD3AddEvent("error", "");
			ev.CanSendInFulltree = true;
		}
	}

	/**
	 * Reports an error with no table lookup and no OnException call; the texts are stored exactly
	 * as given.
	 */
	public void ShowMessage(String Title, int ErrNum, String Description, String Effects, String Actions,
			String Source, boolean Fatal, boolean HelpButton) {
		ErrorHeader = Title;
		ErrorNumber = ErrNum;
		ErrorDescription = Description;
		ErrorEffects = Effects;
		ErrorActions = Actions;
		ErrorSource = Source;

		flIsError = true;
		MainFrm.RDForm = true;
		RD3Event ev = MainFrm.RD3AddEvent("error", "");
		ev.CanSendInFulltree = true;
	}

	/**
	 * Replaces the whole known-error table with one entry per row, sized by RecordCount. If
	 * reading fails, the exception is printed and any entries not yet read stay blank.
	 */
	public void ConfigureErrorMessages(IDCachedRowSet RS) {
		int i = 0, j;

		KErrors = new KnownErrors[RS.RecordCount()];
		for (j = 0; j < KErrors.length; j++)
			KErrors[j] = new KnownErrors();

		try {
			while (!RS.EOF()) {
				KErrors[i].Actions = RS.Get("RTC_Actions").stringValue();
				KErrors[i].Context = RS.Get("RTC_Context").stringValue();
				KErrors[i].DBOper = RS.Get("RTC_DBOper").intValue();
				KErrors[i].Description = RS.Get("RTC_Description").stringValue();
				KErrors[i].Effect = RS.Get("RTC_Effect").stringValue();
				KErrors[i].Header = RS.Get("RTC_Header").stringValue();

				// Slot 0 is never loaded from the rows and is set to -1. Slot 0 is
				// the one used when the database type is 0.
				KErrors[i].ErrCode[0] = -1;
				for (j = 1; j < 18; j++) {
					KErrors[i].ErrCode[j] = -1;
					// Columns RTC_ErrCode1 to RTC_ErrCode17 fill slots 1 to 17. A value whose Type
					// is 0 leaves its slot at -1.
					IDVariant v = RS.Get("RTC_ErrCode" + j);
					if (v.Type != 0)
						KErrors[i].ErrCode[j] = v.intValue();
				}

				i++;

				RS.MoveNext();
			}

		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Adds a trace item for the render. Only when AddTraceItem returns true does it also add the
	 * error number and description as tokens.
	 */
	void DTTTrace(WebEntryPoint w) {
		String ext = "";
		if (w.DTTObj.AddTraceItem("", 12, "Error.Render", ext)) {
			w.DTTObj.AddTraceToken("", 14, "Number", ErrorNumber, ext);
			w.DTTObj.AddTraceToken("", 15, "Description", ErrorDescription, ext);
		}
	}

	/**
	 * Uses the same rule as GetErrorParam: the SQL error code for an SQLException, otherwise 0.
	 */
	public static int GetErrorNumber(Exception e) {
		if (e instanceof SQLException) {
			return ((SQLException) e).getErrorCode();
		}

		return 0;
	}
}
