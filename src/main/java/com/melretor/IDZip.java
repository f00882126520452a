/*
 * Creates and extracts zip archives through the Chilkat CkZip component. The shorter Zip and Unzip
 * overloads pass empty strings for destination and password to the full versions. When no
 * destination is given, Zip builds one beside the source and registers it with the entry point as
 * a temporary file, while Unzip extracts into the archive's own folder. Each static call creates
 * and unlocks its own CkZip, opens or creates the archive, sets a password if one is given, writes
 * or extracts, and returns the destination path. Any library failure is rethrown as an Exception
 * carrying lastErrorText.
 */
package com.melretor;

import com.chilkatsoft.CkZip;

import java.io.File;

/**
 * Gestisce operazioni di compressione di file e directory
 *
 */
public class IDZip {
   /**
    * Returns the instance's own CkZip, which the constructor unlocked; the static Zip and Unzip
    * methods never use it.
    */
   public CkZip GetNative(){
	   return zip;
   }
   
    private CkZip zip = new CkZip();

    static {
        // Runs once at class initialization, so it comes before the instance field creates its
        // CkZip and before any static Zip or Unzip call.
        IDL.loadChilkat();
    }

    public IDZip() {
        super();
        zip.UnlockComponent("CHILKAT_UNLOCK_CODE");
    }

    public static String Zip(final IWebEntryPoint MainFrm, String SrcPath) throws Exception {
        return Zip(MainFrm, SrcPath, "");
    }
    public static String Zip(final IWebEntryPoint MainFrm, String SrcPath, String DstPath) throws Exception {
        return Zip(MainFrm, SrcPath, DstPath, "");
    }

    public static String Zip(final IWebEntryPoint MainFrm, String SrcPath, String DstPath, String Pwd) throws Exception {
        boolean IsDir = (new File(SrcPath)).isDirectory();
        boolean success;
        // DstPath must be non-null because its length is read here, whereas a null Pwd is allowed.
        if (DstPath.length() == 0) {
            // lastIndexOf finds the extension dot; a dot only in a parent folder name, as in
            // "a.b/file", is ignored.
            int dot = SrcPath.lastIndexOf('.');
            // For example, the directory "out/logs" becomes "out/logs.zip", and the file
            // "out/report.txt" becomes "out/report.zip".
            if (IsDir || (dot <= Math.max(SrcPath.lastIndexOf('/'), SrcPath.lastIndexOf('\\')))) DstPath = (SrcPath + ".zip");
            else DstPath = (SrcPath.substring(0, dot) + ".zip");
            // Only a derived name is registered as a temporary file; a destination the caller
            // supplies is left to the caller.
            MainFrm.AddTempFile(DstPath);
        }

        CkZip zip = new CkZip();
        zip.UnlockComponent("CHILKAT_UNLOCK_CODE");

        success = zip.NewZip(DstPath);
        if (success != true) {
            throw new Exception(zip.lastErrorText());
        }

        if ((Pwd != null) && (Pwd.length() > 0)) {
	        zip.SetPassword(Pwd);
	        zip.put_PasswordProtect(true);
        }

        if (IsDir) {
            if (!SrcPath.endsWith("/") && !SrcPath.endsWith("\\")) SrcPath += "/";
            // The separator added above means the "*" pattern matches the directory's contents,
            // and the true argument includes subfolders.
            if ((zip.AppendFiles(SrcPath + "*", true)) != true) {
                throw new Exception(zip.lastErrorText());
            }        	
        }
        else {
            if (zip.AppendOneFileOrDir(SrcPath, false) != true) {
                throw new Exception(zip.lastErrorText());
            }
        }
	    // Nothing reaches disk until this call writes the archive.
	    success = zip.WriteZipAndClose();
        if (success != true) {
            throw new Exception(zip.lastErrorText());
        }

        return (DstPath);
    }

    public static String Unzip(String SrcPath) throws Exception {
        return Unzip(SrcPath, "");
    }
    public static String Unzip(String SrcPath, String DstPath) throws Exception {
        return Unzip(SrcPath, DstPath, "");
    }

    public static String Unzip(String SrcPath, String DstPath, String Pwd) throws Exception {
        boolean success;
        CkZip zip = new CkZip();
        zip.UnlockComponent("CHILKAT_UNLOCK_CODE");

        int n;
        // The default destination keeps the trailing separator, so "in/a.zip" extracts into "in/".
        if (DstPath.length() == 0) {
            n = Math.max(SrcPath.lastIndexOf('/'), SrcPath.lastIndexOf('\\'));
            DstPath = SrcPath.substring(0, n + 1);
        }

        success = zip.OpenZip(SrcPath);
        if (success != true) {
            throw new Exception(zip.lastErrorText());
        }

        if ((Pwd != null) && (Pwd.length() > 0)) {
            // The password is applied only if the opened archive reports protection, so OpenZip
            // must run first.
            if (zip.get_PasswordProtect()) zip.SetPassword(Pwd);
        }

        // A negative count signals failure; otherwise n is the number of entries extracted.
        n = zip.Unzip(DstPath);
        if (n < 0) {
            throw new Exception(zip.lastErrorText());
        }

        zip.CloseZip();

        return (DstPath);
    }

    
}
