/*
 * Provides VB-style file and directory helpers over java.io, taking and returning values as
 * IDVariant. Directory listing keeps state: Dir with a filter lists the folder through
 * WildcardFilter and returns the first match, and each later Dir() call returns the next name
 * until it returns the empty string. Numbered file I/O goes through a 64-slot pool. FreeFile
 * reserves a slot and returns its 1-based number, OpenForInput or OpenForOutput fills that
 * reserved slot with a reader or writer, ReadLine, WriteLine and EOF act on the slot's type, and
 * Close frees it.
 */
package com.melretor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Date;

import javax.swing.JApplet;

// FilePool[] is a pool for all files in use.
// A slot is in use once reserved by FreeFile() or holding an open file.
// A slot that is not in use (after Close()) is set to null.

public class VBFiles implements Serializable
{
	/**
	 * Names from the last directory scan, which Dir() hands out in order; null before any scan or
	 * when the folder could not be listed, since File.list returns null then.
	 */
	private String[] FileList;
	/**
	 * Index of the next name Dir() returns; each new scan resets it to 0.
	 */
	private int FileIdx;
	/**
	 * File number n maps to slot n-1, so valid numbers run from 1 to 64; an empty string marks a
	 * slot that is reserved but not yet opened.
	 */
	private Object[] FilePool = new Object[64];
	
	// Dir functions

	public static IDVariant CurDir()
	{
		// The absolute form of an empty path resolves to the JVM's working directory.
		return new IDVariant((new File("")).getAbsolutePath());
	}
	
	public IDVariant Dir()
	{
		// Once the list is used up, or when no scan has run, the empty string marks the end, so
		// callers loop until Dir returns "".
		if (FileList == null || FileIdx >= FileList.length) return new IDVariant("");
		return new IDVariant(FileList[FileIdx++]);
	}
	
	public static boolean MkDir(IDVariant NewDir)
	{
		File f = new File(NewDir.stringValue());
		// mkdirs also creates any missing parents, and returns false if the folder already exists.
		return f.mkdirs();
	}
	
	public static boolean RmDir(IDVariant NewDir)
	{
		File f = new File(NewDir.stringValue());
		// File.delete removes a directory only when it is empty; false means nothing was removed.
		return f.delete();
	}
	
	public IDVariant Dir(IDVariant NameFilter)
	{
		return Dir(NameFilter,null);
	}
		
	public IDVariant Dir(IDVariant NameFilter,IDVariant Attributes)
	{
		int attributes = 0;
		// Bit 2 admits hidden entries and bit 16 admits directories, the same values GetAttr
		// reports.
		if (Attributes != null) attributes = Attributes.intValue();	
		
		String Path = NameFilter.stringValue();
		String Mask = "";
		// A trailing separator or an empty argument lists the whole folder: "C:\tmp\*.txt" gives
		// Path "C:\tmp\" and Mask "*.txt", while "C:\tmp\" lists with "*.*".
		if (Path.length() > 0 && Path.charAt(Path.length()-1) != '\\' && Path.charAt(Path.length()-1) != '/')
		{
			// Look for last slash or backslash in the path
			int i;
			// Scans back to the last slash or backslash; with none, i ends at -1 and the whole
			// name is the mask, in the current folder.
			for (i=Path.length()-1; i>=0 && Path.charAt(i)!='\\' && Path.charAt(i)!='/' ; i--);
			Mask = Path.substring(i+1);
			Path = Path.substring(0,i+1);
		} else {
			Mask = "*.*";
		}

		// An empty folder part is listed relative to the working directory.
		File f = new File(Path.length() > 0 ? Path : ".");
		WildcardFilter w = new WildcardFilter(Mask, attributes);
		FileList = f.list(w);
		FileIdx = 0;
		// Returns the first match at once; the remaining names come from the no-argument Dir.
		return Dir();
	}	
	
	public static IDVariant FileDateTime(IDVariant TheFile)
	{
		File f = new File(TheFile.stringValue());
		return new IDVariant(new Date(f.lastModified()));
	}
	
	public static IDVariant FileLen(IDVariant TheFile)
	{
		File f = new File(TheFile.stringValue());		
		return new IDVariant(f.length());
	}
	
	public static IDVariant GetAttr(IDVariant TheFile)
	{
		File f = new File(TheFile.stringValue());
		// Hidden adds 2 and directory adds 16, so a hidden folder reports 18; no other attribute
		// bits are ever set.
		return new IDVariant((f.isHidden()?2:0)+(f.isDirectory()?16:0));
	}

	public static boolean Kill(IDVariant TheFile)
	{
		File f = new File(TheFile.stringValue());		
		return f.delete();
	}

    public static boolean FileExists(IDVariant TheFile)
    {
        // Directories are excluded, so this is true only for an existing path that is not a
        // directory.
        return new File(TheFile.stringValue()).exists() && !new File(TheFile.stringValue()).isDirectory();
    }

    public static boolean DirectoryExists(IDVariant TheFile)
    {
        return new File(TheFile.stringValue()).isDirectory();
    }

	public static boolean Rename(IDVariant TheFile, IDVariant NewName)
	{
		File f = new File(TheFile.stringValue());
		File d = new File(NewName.stringValue());		
		return f.renameTo(d);
	}

	// Input/Output functions

	public IDVariant FreeFile()
	{
		// Takes the lowest free slot and reserves it, so a second FreeFile call cannot hand out
		// the same number before the file is opened.
		for (int i=0; i<FilePool.length; i++)
			if (FilePool[i] == null)
			{
				FilePool[i] = "";
				return new IDVariant(i+1);
			}
		// With all 64 slots taken, the empty IDVariant is returned instead of a number.
		return new IDVariant();
	}

	public void Close(IDVariant FileNum) throws IOException 
	{
		int i = FileNum.intValue() - 1;
		// Numbers that are out of range or free are ignored, so closing twice does nothing.
		if ( i<0 || i>=FilePool.length || FilePool[i] == null ) return;
		if (FilePool[i] instanceof BufferedReader) ((BufferedReader)FilePool[i]).close();
		if (FilePool[i] instanceof PrintWriter) ((PrintWriter)FilePool[i]).close();
		FilePool[i] = null;
	}

	public boolean EOF(IDVariant FileNum) throws IOException
	{
		int i = FileNum.intValue() - 1;
		// Unknown numbers, free slots and output files all report true.
		if ( i<0 || i>=FilePool.length || FilePool[i] == null ) return true;
		if ( FilePool[i] instanceof BufferedReader )
		{
			BufferedReader f = (BufferedReader)FilePool[i];		
			return !f.ready();
		}
		return true;
	}

	public void OpenForInput(IDVariant TheFile, IDVariant FileNum) throws IOException
	{
		OpenForInput(TheFile,FileNum,null);
	}
	
	public void OpenForInput(IDVariant TheFile, IDVariant FileNum, IDVariant FileEnc) throws IOException
	{
		int i = FileNum.intValue() - 1;
		// The number must already be reserved by FreeFile; otherwise nothing is opened and the
		// call returns quietly.
		if ( i<0 || i>=FilePool.length || FilePool[i] == null ) return;
		
		Reader r;
		// A null encoding, or one whose Type is 0, falls back to FileReader with the platform
		// default charset.
		if (FileEnc != null && FileEnc.Type != 0) 
			r =	new InputStreamReader(new FileInputStream(TheFile.stringValue()),FileEnc.stringValue());
		else
			r = new FileReader(TheFile.stringValue());
		
		// The reader replaces the reservation, and ReadLine and EOF then recognise the slot by its
		// type.
		FilePool[i] = new BufferedReader(r);
	}

	public void OpenForOutput(IDVariant TheFile, IDVariant FileNum) throws IOException
	{		
		OpenForOutput(TheFile, FileNum, false);
	}
	
	public void OpenForOutput(IDVariant TheFile, IDVariant FileNum, boolean flAppend) throws IOException
	{		
		OpenForOutput(TheFile,FileNum,flAppend,null);
	}
	
	public void OpenForOutput(IDVariant TheFile, IDVariant FileNum, boolean flAppend, IDVariant FileEnc) throws IOException
	{
		int i = FileNum.intValue() - 1;
		// As with input, an unreserved number makes this do nothing; flAppend false truncates an
		// existing file.
		if ( i<0 || i>=FilePool.length || FilePool[i] == null ) return;
		
		Writer w;
		if (FileEnc != null && FileEnc.Type != 0) 
			w =	new OutputStreamWriter(new FileOutputStream(TheFile.stringValue(),flAppend),FileEnc.stringValue());
		else
			w = new FileWriter(TheFile.stringValue(),flAppend);
		
		// Output is buffered, so Close, which closes the PrintWriter, is what makes sure the text
		// reaches the file.
		FilePool[i] = new PrintWriter(new BufferedWriter(w));
	}
			
	public IDVariant ReadLine(IDVariant FileNum) throws IOException
	{
		int i = FileNum.intValue() - 1;
		if ( i<0 || i>=FilePool.length || FilePool[i] == null ) return new IDVariant();
		
		if ( FilePool[i] instanceof BufferedReader )
		{
			BufferedReader f = (BufferedReader)FilePool[i];		
			// At end of stream readLine gives null, which is wrapped in the IDVariant.
			return new IDVariant(f.readLine());
		} 
		return new IDVariant();
	}

	public void WriteLine(IDVariant FileNum, IDVariant Text)  throws IOException
	{
		int i = FileNum.intValue() - 1;
		if ( i<0 || i>=FilePool.length || FilePool[i] == null ) return;

		// Lines sent to a reader slot are dropped without error.
		if ( FilePool[i] instanceof PrintWriter )
		{
			PrintWriter f = (PrintWriter)FilePool[i];
			f.println(Text.stringValue());
		}
	}
	
	public static void Shell(IDVariant Command, JApplet Appl) throws IOException
	{
		// Without an applet, the command is split on whitespace into program and arguments, so a
		// quoted argument with spaces is split too; the process is started but not waited for.
		if (Appl == null) 
		{
			java.util.StringTokenizer st = new java.util.StringTokenizer(Command.stringValue());
			String[] cmd = new String[st.countTokens()];
			for (int i=0; i<cmd.length; i++) cmd[i] = st.nextToken();
			Runtime.getRuntime().exec(cmd);
		} else {
			// Inside an applet, the text is treated as a file path and shown by the browser in a
			// new window.
			Appl.getAppletContext().showDocument(new File(Command.stringValue()).toURL(),"_blank");
		}
	}
	
    public static IDVariant FileExt(IDVariant TheFile)
    {
	    String Extension = "";
	    String FileName = TheFile.stringValue();
	    int p = FileName.lastIndexOf('.');
	    // Takes the text after the last dot: "a.tar.gz" gives "gz" and "README" gives "".
	    if (p > -1) Extension = FileName.substring(p+1);
	    return (new IDVariant(Extension));
    }
    	
}
