/*
 * Puts one set of file-transfer operations, taking and returning IDVariant values, over two
 * Chilkat clients. Each operation uses the SFTP client while set_UseSSH(true) has created it, and
 * the plain FTP client otherwise. For SFTP, listing calls read a directory snapshot that
 * ChangeRemoteDir stores; it is loaded for "." on first use. PutFile and GetFile can hand the
 * transfer to an FtpThread, which runs the synchronous path and then reports through
 * OnFileUploaded. While that thread is alive, operations from other threads throw. Library
 * failures become an Exception carrying the library's last error text.
 */
package com.melretor;

import com.chilkatsoft.CkFtp2;
import com.chilkatsoft.CkSFtp;
import com.chilkatsoft.CkSFtpDir;
import com.chilkatsoft.CkSFtpFile;
import com.chilkatsoft.CkSshKey;
import com.chilkatsoft.CkString;
import com.chilkatsoft.SYSTEMTIME;
import com.melretor.is.WebEntryPoint;

import java.io.File;
import java.io.Serializable;
import java.util.GregorianCalendar;

public class IDFTP implements Serializable
{
	IWebEntryPoint MainFrm = null;
	/**
	 * Always present; used whenever sftp is null.
	 */
	private CkFtp2 ftp;
	/**
	 * Non-null only while SSH mode is on; its presence selects the SFTP branch everywhere.
	 */
	private CkSFtp sftp;
	/**
	 * Last directory listing read over SFTP. The file indices given to GetFileName, GetFileSize
	 * and the other listing calls refer to this snapshot, not to the live server.
	 */
	private CkSFtpDir sftpCurrDir;
	/**
	 * When non-empty, Connect passes this to CkSshKey.loadText and authenticates with the key
	 * instead of the password.
	 */
	public String sshKey;
	
	static{IDL.loadChilkat();}
	
	/**
	 * Last background transfer started; it is kept after it ends, so callers check isAlive rather
	 * than null.
	 */
	private FtpThread ftp_thread = null;
	
	public IDFTP(IWebEntryPoint w)
	{
		MainFrm = w;
		
		ftp = new CkFtp2();
		ftp.UnlockComponent("FTP_UNLOCK_CODE");
	}
	
	/**
	 * Returns the library object in use, so callers can reach features not wrapped here.
	 */
	public Object GetNative()
	{
		return sftp != null ? sftp : ftp;
	}
		
	private String GetLastFtpErrorText()
	{
		return sftp != null ? sftp.lastErrorText() : ftp.lastErrorText();
	}
		
	private CkSFtpFile GetSFtpFile(int Index) throws Exception
	{
		// Reads the current directory lazily if no listing has been taken yet.
		if (sftpCurrDir == null)
			ChangeRemoteDir(new IDVariant("."));
		
		CkSFtpFile file = sftpCurrDir.GetFileObject(Index);
		if (file == null) throw new Exception("Can't locate file (Index = " + Index + "): " + GetLastFtpErrorText());
		
		return file;
	}
	
	/**
	 * Only one background transfer may run; every operation that touches the connection calls this
	 * first; the background transfer's own calls pass.
	 */
	private void PendingAsyncOperation() throws Exception
	{
		if (ftp_thread != null && ftp_thread.isAlive() && ftp_thread != Thread.currentThread())
			throw new Exception("Another async operation is pending");
	}
	
	public boolean PassiveMode() throws Exception
	{
		// Passive mode only applies to plain FTP, so SFTP is rejected before any other check.
		if (sftp != null) throw new Exception("PassiveMode not supported for SFTP");
		PendingAsyncOperation();
		
		return ftp.get_Passive();
	}

	public void set_PassiveMode(boolean mode) throws Exception
	{
		if (sftp != null) throw new Exception("PassiveMode not supported for SFTP");
		PendingAsyncOperation();
		
		ftp.put_Passive(mode);
	}
	
	public boolean IsConnected()
	{
		// While a background transfer runs, this reports true without asking the library.
		if(ftp_thread != null && ftp_thread.isAlive()) return true;
		return sftp != null ? sftp.get_IsConnected() : ftp.get_IsConnected();
	}

	public void Connect(IDVariant Host, IDVariant Username, IDVariant Password, IDVariant Timeout) throws Exception
	{
		// -1 means "use the default port".
		Connect(Host, Username, Password, Timeout, new IDVariant(-1L));
	}
	
	public void Connect(IDVariant Host, IDVariant Username, IDVariant Password, IDVariant Timeout, IDVariant Port) throws Exception
	{
		PendingAsyncOperation();
		if (IsConnected()) throw new Exception("Connection already established");
		int iPort = Port.intValue();
		
		if(sftp != null)
		{
			// SFTP defaults to 22; on plain FTP, -1 leaves the library's port setting unchanged.
			if (iPort == -1) iPort = 22;
			// Timeout is in seconds: SFTP takes milliseconds (30 becomes 30000), while plain FTP
			// gets the value unchanged.
			sftp.put_ConnectTimeoutMs(Timeout.intValue() * 1000);
			
			if(!sftp.Connect(Host.stringValue(), iPort)) throw new Exception("SFTP connect error: " + GetLastFtpErrorText());
			if (sshKey != null && sshKey.length() > 0)
			{
				CkSshKey key = new CkSshKey();
				String privKey = key.loadText(sshKey);
				if (privKey == null) throw new Exception("LoadText error: " + GetLastFtpErrorText());
				
				// The password becomes the key's passphrase; when it is empty, no passphrase is
				// set.
				if (Password.stringValue().length() > 0)
				{
					key.put_Password(Password.stringValue());
				}
				if(!key.FromOpenSshPrivateKey(privKey)) throw new Exception("FromOpenSshPrivateKey error: " + GetLastFtpErrorText());
				
				if(!sftp.AuthenticatePk(Username.stringValue(), key)) throw new Exception("AuthenticatePk error: " + GetLastFtpErrorText());
			}
			else
			{
				if(!sftp.AuthenticatePw(Username.stringValue(), Password.stringValue())) throw new Exception("AuthenticatePw error: " + GetLastFtpErrorText());
			}
			
			// The SFTP subsystem must be initialized after authentication, before any file or
			// directory call.
			if (!sftp.InitializeSftp()) throw new Exception("InitializeSftp error: " + GetLastFtpErrorText());
		}
		else
		{
			ftp.put_Hostname(Host.stringValue());
			ftp.put_Username(Username.stringValue());
			ftp.put_Password(Password.stringValue());
			ftp.put_ConnectTimeout(Timeout.intValue());
			if(iPort != -1) ftp.put_Port(iPort);
			if(!ftp.Connect()) throw new Exception("FTP connect error: " + GetLastFtpErrorText());
		}
	}
	
	public void Disconnect() throws Exception
	{
		PendingAsyncOperation();
		
		if (sftp != null) sftp.Disconnect();
		else if(!ftp.Disconnect()) throw new Exception("FTP disconnect error: " + GetLastFtpErrorText());
	}
	
	public IDVariant GetNumFiles() throws Exception
	{
		PendingAsyncOperation();
		
		if (sftp != null)
		{
			if (sftpCurrDir == null)
				ChangeRemoteDir(new IDVariant("."));
				
			// Counts entries in the cached snapshot, which ChangeRemoteDir refreshes.
			return new IDVariant(sftpCurrDir.get_NumFilesAndDirs());
		}
		else
			return new IDVariant(ftp.get_NumFilesAndDirs());
	}
	
	public boolean GetIsDirectory(IDVariant Fileindex) throws Exception
	{
		PendingAsyncOperation();
		
		if (sftp != null) return GetSFtpFile(Fileindex.intValue()).get_IsDirectory();
		else return ftp.GetIsDirectory(Fileindex.intValue());
	}
	
	public IDVariant GetFileName(IDVariant Fileindex) throws Exception
	{
		PendingAsyncOperation();
		
		CkString f = new CkString();
		if (sftp != null) GetSFtpFile(Fileindex.intValue()).get_Filename(f);
		else ftp.GetFilename(Fileindex.intValue(), f);
		return new IDVariant(f.getString());
	}
	
	public IDVariant GetFileSize(IDVariant Fileindex) throws Exception
	{
		PendingAsyncOperation();
		
		// SFTP reports the size through its 32-bit accessor.
		if (sftp != null) return new IDVariant(GetSFtpFile(Fileindex.intValue()).get_Size32());
		else return new IDVariant(ftp.GetSize(Fileindex.intValue()));
	}
	
	public IDVariant GetFileDateTime(IDVariant Fileindex) throws Exception
	{
		PendingAsyncOperation();
		
		SYSTEMTIME dt = new SYSTEMTIME();
		if (sftp != null) GetSFtpFile(Fileindex.intValue()).get_LastModifiedTime(dt);
		else ftp.GetLastModifiedTime(Fileindex.intValue(), dt);
		
	    // SYSTEMTIME months run from 1 and GregorianCalendar months from 0, so March (3) becomes
	    // 2. The calendar uses the default time zone.
	    return new IDVariant(new GregorianCalendar( dt.getWYear(), 
	    											dt.getWMonth()-1, 
	    											dt.getWDay(), 
	    											dt.getWHour(), 
	    											dt.getWMinute(), 
	    											dt.getWSecond()).getTime());
	}
	
	public boolean RenameRemoteFile(IDVariant OldFilename, IDVariant NewFilename) throws Exception
	{
		PendingAsyncOperation();
		
		boolean result;
		if (sftp != null) result = sftp.RenameFileOrDir(OldFilename.stringValue(), NewFilename.stringValue());
		else result = ftp.RenameRemoteFile(OldFilename.stringValue(), NewFilename.stringValue());
		// Both libraries signal failure with false, so this method either returns true or throws.
		if(result)return true;
		throw new Exception("FTP rename file error: " + GetLastFtpErrorText());
	}
	
	public void PutFile(IWebEntryPoint MainFrm, IDVariant LocalFilePath, IDVariant RemoteFilePath, boolean Async) throws Exception
	{
		PendingAsyncOperation();
		
		// Without a remote name, uses the part of the local path after its last '/' or '\':
		// "C:\data\a.txt" gives "a.txt". A path with no separator is used whole.
		if (RemoteFilePath.stringValue().length() == 0) {
			int p = Math.max(LocalFilePath.stringValue().lastIndexOf('/'), LocalFilePath.stringValue().lastIndexOf('\\'));
			if(p != -1) RemoteFilePath = new IDVariant(LocalFilePath.stringValue().substring(p + 1));
			else RemoteFilePath = new IDVariant(LocalFilePath);
		}
		
		if (Async)
		{
			// Returns at once; errors from the transfer are not thrown to this caller but logged
			// by the thread, which then raises OnFileUploaded.
			ftp_thread = new FtpThread(MainFrm, this, "PUT", new IDVariant(RemoteFilePath), new IDVariant(LocalFilePath));
			ftp_thread.start();
		}
		else if (sftp != null)
		{
			// Creates the remote file or truncates an existing one. The handle must be closed
			// after the upload.
			String hfile = sftp.openFile(RemoteFilePath.stringValue(), "readWrite", "createTruncate");
			if (hfile == null) throw new Exception("SFTP OpenFile error: " + GetLastFtpErrorText());
			if(!sftp.UploadFile(hfile, LocalFilePath.stringValue())) throw new Exception("SFTP UploadFile error: " + GetLastFtpErrorText());
			if(!sftp.CloseHandle(hfile)) throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
		}
		else
		{
			if(!ftp.PutFile(LocalFilePath.stringValue(), RemoteFilePath.stringValue())) throw new Exception("FTP PutFile error: " + GetLastFtpErrorText());
		}
	}
	
	public void GetFile(IWebEntryPoint MainFrm, IDVariant RemoteFilePath, IDVariant LocalFilePath, boolean Async) throws Exception
	{
		PendingAsyncOperation();
		
		if (LocalFilePath.stringValue().length() == 0) {
			int p = Math.max(RemoteFilePath.stringValue().lastIndexOf('/'), RemoteFilePath.stringValue().lastIndexOf('\\'));
			// Without a local name, saves under MainFrm.getRealPath() joined with a backslash:
			// remote "/out/rep.csv" gives realPath + "\rep.csv".
			if(p != -1) LocalFilePath = new IDVariant(MainFrm.getRealPath() + "\\" + RemoteFilePath.stringValue().substring(p + 1));
			else LocalFilePath = new IDVariant(MainFrm.getRealPath() + "\\" + RemoteFilePath.stringValue());
		}
		
		if (Async)
		{
			ftp_thread = new FtpThread(MainFrm, this, "GET", new IDVariant(RemoteFilePath), new IDVariant(LocalFilePath));
			ftp_thread.start();
		}
		else if (sftp != null)
		{
			// openExisting makes the call fail when the remote file is missing.
			String hfile = sftp.openFile(RemoteFilePath.stringValue(), "readOnly", "openExisting");
			if (hfile == null) throw new Exception("SFTP OpenFile error: " + GetLastFtpErrorText());
			if(!sftp.DownloadFile(hfile, LocalFilePath.stringValue())) throw new Exception("SFTP DownloadFile error: " + GetLastFtpErrorText());
			if(!sftp.CloseHandle(hfile)) throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
		}
		else
		{
			if(!ftp.GetFile(RemoteFilePath.stringValue(), LocalFilePath.stringValue())) throw new Exception("FTP GetFile error: " + GetLastFtpErrorText());
		}
	}
	
	public void SetTransferType(IDVariant Type) throws Exception
	{
		if (sftp != null) throw new Exception("SetTransferType not supported for SFTP.");
		PendingAsyncOperation();
		
		// 0 selects ASCII; any other value selects binary.
		if (Type.intValue() == 0)
		{
			if(!ftp.SetTypeAscii()) throw new Exception("FTP SetTransferType error: " + GetLastFtpErrorText());
		}
		else
		{
			if(!ftp.SetTypeBinary()) throw new Exception("FTP SetTransferType error: " + GetLastFtpErrorText());
		}
	}
	
	public void DeleteRemoteFile(IDVariant Filename) throws Exception
	{
		PendingAsyncOperation();
		
		if (sftp != null)
		{
			if(!sftp.RemoveFile(Filename.stringValue())) throw new Exception("SFTP RemoveFile error: " + GetLastFtpErrorText());
		}
		else
		{
			if(!ftp.DeleteRemoteFile(Filename.stringValue())) throw new Exception("FTP DeleteRemoteFile error: " + GetLastFtpErrorText());
		}
	}
	
	
	public void ChangeRemoteDir(IDVariant RemoteDir) throws Exception
	{
		PendingAsyncOperation();
		
		if (sftp != null)
		{
			// Opening the directory reads its full listing into sftpCurrDir, which becomes the
			// base for later index-based calls.
			String hdir = sftp.openDir(RemoteDir.stringValue());
			if (hdir == null) throw new Exception("SFTP OpenDir error: " + GetLastFtpErrorText());
			sftpCurrDir = sftp.ReadDir(hdir);
			if (sftpCurrDir == null) throw new Exception("SFTP ReadDir error: " + GetLastFtpErrorText());
			if(!sftp.CloseHandle(hdir)) throw new Exception("SFTP CloseHandle error: " + GetLastFtpErrorText());
		}
		else
		{
			if(!ftp.ChangeRemoteDir(RemoteDir.stringValue())) throw new Exception("FTP ChangeRemoteDir error: " + GetLastFtpErrorText());
		}
	}

	
	public IDVariant SendCommand(IDVariant Cmd) throws Exception {
		if (sftp != null) throw new Exception("SendCommand not supported for SFTP.");
		PendingAsyncOperation();
		
		CkString f = new CkString();
		// The server's reply text is what gets returned.
		ftp.SendCommand(Cmd.stringValue(), f);
		return new IDVariant(f.getString());
	}
	
	public void CreateRemoteDir(IDVariant Dirname) throws Exception
	{
		PendingAsyncOperation();
		
		if (sftp != null)
		{
			if(!sftp.CreateDir(Dirname.stringValue())) throw new Exception("SFTP CreateDir error: " + GetLastFtpErrorText());
		}
		else
		{
			if(!ftp.CreateRemoteDir(Dirname.stringValue())) throw new Exception("FTP CreateRemoteDir error: " + GetLastFtpErrorText());
		}
	}
	
	public void RemoveRemoteDir(IDVariant Dirname) throws Exception
	{
		PendingAsyncOperation();
		
		if (sftp != null)
		{
			if(!sftp.RemoveDir(Dirname.stringValue())) throw new Exception("SFTP RemoveDir error: " + GetLastFtpErrorText());
		}
		else
		{
			if(!ftp.RemoveRemoteDir(Dirname.stringValue())) throw new Exception("FTP RemoveRemoteDir error: " + GetLastFtpErrorText());
		}
	}
	
	public boolean UseSSH()
	{
		return sftp != null;
	}
	
	public void set_UseSSH(boolean use) throws Exception
	{
		// The mode can change only while disconnected. Turning it on creates a fresh SFTP client;
		// turning it off disconnects and drops it, so later calls go to plain FTP.
		if (use && sftp == null)
		{
			if (IsConnected()) throw new Exception("Can't change SFTP mode while connected");
			sftp = new CkSFtp();
			sftp.UnlockComponent("SSH_UNLOCK_CODE");
		}
		else if (!use && sftp != null)
		{
			if (IsConnected()) throw new Exception("Can't change SFTP mode while connected");
			sftp.Disconnect();
			sftp = null;
		}
	}
	
	/**
	 * Runs one GET or PUT by calling the same object's method with Async false.
	 * PendingAsyncOperation lets those calls through because this thread is the current thread.
	 */
	class FtpThread extends Thread
	{
		public IWebEntryPoint MainFrm;
		public IDFTP Ftp;
		public String Operation;
		public IDVariant RemoteFilePath;
		public IDVariant LocalFilePath;
		
		public FtpThread(IWebEntryPoint w, IDFTP ftp, String op, IDVariant remote, IDVariant local)
		{
			MainFrm = w;
			Ftp = ftp;
			Operation = op;
			RemoteFilePath = remote;
			LocalFilePath = local;
		}
		
		public void run()
		{
			// Stays false if the transfer threw; this decides whether a byte count is reported.
			boolean ok = false;
			try
			{
				if (Operation.equals("GET"))
				{
					Ftp.GetFile(MainFrm, RemoteFilePath, LocalFilePath, false);
				}
				else if (Operation.equals("PUT"))
				{
					Ftp.PutFile(MainFrm, LocalFilePath, RemoteFilePath, false);
				}
				ok = true;
			}
			catch(Exception ex)
			{
				// The failure goes to the DTT engine when one is available, with the operation and
				// both paths as parameters.
				DTTEngine dtt = MainFrm.getDTTObj();
				if (dtt != null)
				{
					dtt.AddException("", "IDFTP.ThreadProc", "Unable to complete an async operation", ex);
					dtt.AddParameter("", "", "Operation", Operation);
					dtt.AddParameter("", "", "RemoteFilePath", RemoteFilePath);
					dtt.AddParameter("", "", "LocalFilePath", LocalFilePath);
				}
			}
			
			// Only a WebEntryPoint is notified, on both success and failure, with the local file
			// name taken after the last separator.
			if (MainFrm instanceof WebEntryPoint)
			{
				
				String file;
				int p = Math.max(LocalFilePath.stringValue().lastIndexOf('/'), LocalFilePath.stringValue().lastIndexOf('\\'));
				if(p != -1) file = LocalFilePath.stringValue().substring(p + 1);
				else file = LocalFilePath.stringValue();
				
				// -1 marks a failed transfer. On success, the size of the local file is reported:
				// the downloaded file for GET, the source file for PUT.
				long numBytes = -1;
				if (ok)
				{
					try{ numBytes = new File(LocalFilePath.stringValue()).length(); }
					catch(Exception ex){ numBytes = -1; }
				}
				
				((WebEntryPoint)MainFrm).OnFileUploaded(new IDVariant(Operation), new IDVariant(file),new IDVariant(numBytes), new IDVariant(), LocalFilePath, null, null, new IDVariant());
			}
		}
	}
}
