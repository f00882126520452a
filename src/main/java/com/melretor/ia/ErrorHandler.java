/*
 * Turns failures into a modal HTML error dialog. PanelError and ProcError print the stack trace,
 * fill the shared Error fields through GetErrorParam, then call DisplayError; ShowMessage fills
 * the same fields from its own arguments. GetErrorParam looks up the SQL vendor code in a small
 * table of known errors, choosing the column by database type, and otherwise falls back to a
 * generic entry whose effect text depends on the operation. flIsError stays true after a report
 * until ClearError is called.
 */
package com.melretor.ia;

import com.melretor.IDRemoteConnection;

import java.awt.Dimension;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.border.CompoundBorder;
import javax.swing.text.html.HTMLEditorKit;

public final class ErrorHandler
{
	public String UnexpectedApplicationTSA, UnexpectedDatabaseTSA,
		KnownErrorTSA;

	/**
	 * Entries from 1 on are searched in order and the first match wins.
	 */
	KnownErrors [] KErrors;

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

	public ErrorHandler(WebEntryPoint p)
	{
		MainFrm = p;

		// Entry 0 is the generic fallback; ErrCode holds one code per database type bit position,
		// 18 slots, with -1 meaning none.
		KErrors = new KnownErrors[3];
		for (int i=0; i<KErrors.length; i++)
		{
			KErrors[i] = new KnownErrors();
			for (int j=0; j<18; j++)
				KErrors[i].ErrCode[j]=-1;
		}

		KErrors[0].Header ="ERRORE IMPREVISTO!";
		KErrors[0].Effect =	"L'operazione non può essere completata.";
		KErrors[0].Actions	="1) Controlla i dati di input e riprova."+
				"<BR>2) Riprova più tardi.<BR>3) Chiama il supporto tecnico.";

		KErrors[1].Header ="DATI DUPLICATI!";
		// Slot 4 is used when DBType has bit length 4, that is values 8 to 15.
		KErrors[1].ErrCode[4]=2627;
		KErrors[1].Description="Un'altra riga ha gli stessi valori nei campi identificativi. ";
		KErrors[1].Effect="Non posso inserire o aggiornare questi dati.";
		KErrors[1].Actions="Cambia il valore dei campi identificativi e riprova.";

		KErrors[2].Header ="PARAMETRI DI RICERCA ERRATI!";
		// The same code in every slot makes this entry match whatever the database type.
		for (int j=0; j<18; j++)
			KErrors[2].ErrCode[j]=-542379020;
		KErrors[2].Description="Uno o più parametri di ricerca contengono errori.";
		KErrors[2].Effect="Non posso eseguire questa ricerca.";
		KErrors[2].Actions="Correggi i parametri di ricerca e riprova.";
	}

	public void ClearError()
	{
		flIsError = false;
	}

	public boolean IsError()
	{
		return flIsError;
	}

	public void PanelError(IDPanel PObj, IDRemoteConnection CNObj, int DBType, int DBOper, String Source, Exception e)
	{
		e.printStackTrace(System.err);
		GetErrorParam(CNObj, DBType, DBOper, Source,e);
		DisplayError();
	}

	public void ProcError(String Form, String Proc, Exception e)
	{
		e.printStackTrace(System.err);
		// Type 0 gives slot 0 in the lookup, and operation 0 keeps the generic effect text.
		GetErrorParam(null, 0, 0, Form+" - "+Proc, e);
		DisplayError();
	}

	/**
	 * ErrorNumber is taken from the vendor error code when the exception is a SQLException,
	 * otherwise it is 0.
	 */
	private void GetErrorParam(IDRemoteConnection CNObj, int DBType, int DBOper, String Source, Exception e)
	{
		ErrorNumber=0;
		if (e instanceof SQLException) ErrorNumber=((SQLException)e).getErrorCode();
		ErrorDescription=null;
		ErrorException=e;
		// ErrorDescription stays null when e is null.
		if (e!=null) ErrorDescription=e.toString();
		ErrorSource=Source;
		ErrorConnection=CNObj;
		ErrorDBOper=DBOper;
		ErrorDBType=DBType;
		int idb = 0;
		int idt;

		// idb is the bit length of DBType, e.g. 4 gives 3, and indexes ErrCode; DBType must stay
		// below 2^18.
		for (idt = ErrorDBType; idt>0; idt >>= 1) idb++;

		int ierr = 0;
		// The scan starts at 1, so entry 0 is never matched; a non-SQL exception has ErrorNumber
		// 0, which no entry lists.
		for (int i=1; i<KErrors.length; i++)
			if (KErrors[i].ErrCode[idb]==ErrorNumber)
			{
				ierr=i;
				ErrorHeader	= KErrors[ierr].Header;
				ErrorEffects = KErrors[ierr].Effect;
				ErrorActions = KErrors[ierr].Actions;
				break;
			}

		if (ierr==0)
		{
			// The fallback effect depends on the operation: 1 is search, 2 is save and 3 is
			// delete; any other value keeps entry 0's text.
			switch (ErrorDBOper)
			{
				case 1:
					ErrorEffects = "Non posso cercare i dati nel database.";
					break;
				case 2:
					ErrorEffects	= "Non posso registrare i dati nel database.";
					break;
				case 3:
					ErrorEffects = "Non posso cancellare i dati dal database.";
					break;
				default:
					ErrorEffects = KErrors[ierr].Effect;
			}

			ErrorHeader = KErrors[ierr].Header;
			ErrorActions = KErrors[ierr].Actions;

		}
		flIsError=true;
	}

	public void ShowMessage(String Title, int ErrNum, String Description,
		String Effects, String Actions, String Source, boolean Fatal, boolean HelpButton)
	{

		ErrorHeader	= Title;
		ErrorNumber = ErrNum;
		ErrorDescription = Description;
		ErrorEffects = Effects;
		ErrorActions = Actions;
		ErrorSource	= Source;
		flIsError=true;
		DisplayError();
	}

	public void DisplayError()
	{
		StringBuffer Msg = new StringBuffer();
		// Every Error string must be non-null here because length() is called on each; an empty
		// one omits its section.
		if (ErrorHeader.length()>0)
		{
			Msg.append("<p align=\"center\"><font face=\"Verdana\" size=\"3\" color=\"#FF0000\"><b>"+
				ErrorHeader+"</b></font></p>");
		}
		Msg.append("<p align=\"left\"><font face=\"Verdana\" size=\"3\" color=\"#0000FF\"><b>"+
			"Codice: "+ErrorNumber+"</b></font><br>");

		if (ErrorDescription.length()>0)
			Msg.append("<font face=\"Verdana\" size=\"3\" color=\"#000000\">"+
				ErrorDescription+"</font></p>");

		if (ErrorEffects.length()>0)
		{
			Msg.append("<p align=\"left\"><font face=\"Verdana\" size=\"3\" color=\"#0000FF\"><b>"+
				"Effetto:</b><br>");
			Msg.append("<font face=\"Verdana\" size=\"3\" color=\"#000000\">"+
				ErrorEffects+
				"</font></p>");
		}

		if (ErrorActions.length()>0)
		{
			Msg.append("<p align=\"left\"><font face=\"Verdana\" size=\"3\" color=\"#0000FF\"><b>"+
				"Azioni da intraprendere:</b><br>");
			Msg.append("<font face=\"Verdana\" size=\"3\" color=\"#000000\">"+
			ErrorActions+
			"</font></p>");
		}

		if (ErrorSource.length()>0)
		{
			Msg.append("<p align=\"left\"><font face=\"Verdana\" size=\"3\" color=\"#0000FF\"><b>"+
				"Procedura:</b><br>");
			Msg.append("<font face=\"Verdana\" size=\"3\" color=\"#000000\">"+ErrorSource+"</font></p>");
		}
		
		JEditorPane editorPane = new JEditorPane();
		editorPane.setEditable(false);
		CompoundBorder b = BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(5, 10, 5, 10));
		editorPane.setBorder(b);
		editorPane.setEditorKit(new HTMLEditorKit());
		editorPane.setText(Msg.toString());
		// Fixes the preferred content size at 440 by 320 pixels.
		editorPane.setPreferredSize(new Dimension(440,320));
		JOptionPane.showMessageDialog(MainFrm,editorPane, "Segnalazione di Errore", JOptionPane.ERROR_MESSAGE);		
		
	} 

}
