/*
 * Builds and sends one SMTP e-mail through JavaMail from state gathered on the object. Callers
 * fill the public header fields, add recipients and attachments through the Add methods, and set
 * the relay with SetRelayServer. They then call SendMail, which turns the lists into a multipart
 * MIME message and sends it over a transport connected with the stored host, port and credentials.
 * The recipient and attachment lists stay in place across sends until a Reset method clears them.
 * Relay settings are written into the JVM's system properties, and the mail session is built from
 * those properties.
 */
package com.melretor;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class IDMailer implements Serializable {
	public String Subject;
	public String Body, HTMLBody;
	
	public boolean ConfirmRead = false;
	public String FromAddress, FromName, Organization;
	/**
	 * Written unchanged as the X-Priority header, so 3 is sent when the caller never sets it.
	 */
	public int Priority = 3;
	public boolean ReturnReceipt = false;
	
	/**
	 * Cleared at the start of each SendMail and set to the exception message when sending fails,
	 * so it describes only the last attempt.
	 */
	public String LastError = "";
	
	private LinkedList TOs = new LinkedList();
	private LinkedList CCs = new LinkedList();
	private LinkedList BCCs = new LinkedList();
	private LinkedList ReplyTos = new LinkedList();
	/**
	 * Files, FileNames, FileCntTypes and FileInlineDisposition are parallel lists: entry i of each
	 * describes the same attachment, and every add and clear touches all four so the indices stay
	 * aligned.
	 */
	private LinkedList Files = new LinkedList();
	private LinkedList FileNames = new LinkedList();
	private LinkedList FileCntTypes = new LinkedList();
	private LinkedList FileInlineDisposition = new LinkedList();
	
	private String RelayServer = "";
	private int RelayPort = 25;
	String UserName = "", Password = "";
	
	/**
	 * System.getProperties returns the live JVM-wide properties object, so the mail.smtp keys put
	 * here are shared with everything else in the process.
	 */
	private Properties SysProps = System.getProperties();
	private Session session;
	private IDAuthenticator Auth = new IDAuthenticator(this);
	
	/**
	 * Selects the connection mode in SetRelayServer: -1 for an SSL socket, -2 for STARTTLS, and
	 * any other value for a plain connection.
	 */
	public int Secure = 0;
	
	/**
	 * Charset for the subject and body when non-empty; null or empty leaves JavaMail's default.
	 */
	public String _Encoding;
	//--------------------------------------------------------------------------------------

	public void AddToAddress(String NewAddress) {
		TOs.add(NewAddress);
	}
	
	public void AddCCAddress(String NewAddress) {
		CCs.add(NewAddress);
	}

	public void AddBCCAddress(String NewAddress) {
		BCCs.add(NewAddress);
	}

	public void AddReplyToAddress(String NewAddress) {
		ReplyTos.add(NewAddress);
	}
	
	public void AddAttachment(String NewFile) {
		AddAttachment(NewFile,null,null,false);
	}
	public void AddAttachment(String NewFile,String Name) {
		AddAttachment(NewFile,Name,null,false);
	}
	public void AddAttachment(String NewFile,String Name,String CntType) {
		AddAttachment(NewFile,Name,CntType,false);
	}
	public void AddAttachment(String NewFile,String Name,boolean Inline) {
		AddAttachment(NewFile,Name,null,Inline);
	}
	/**
	 * Name and CntType may be null or empty. In that case SendMail keeps the content type that
	 * FileDataSource guesses and adds no name parameter or content-id.
	 */
	public void AddAttachment(String NewFile,String Name,String CntType,boolean Inline) {
		Files.add(NewFile);
		FileNames.add(Name);
		FileCntTypes.add(CntType);
		FileInlineDisposition.add(new Boolean(Inline));
	}
	
	/**
	 * Clears recipients and attachments but keeps subject, body, sender and relay settings.
	 */
	public void ResetContainers() {
		TOs.clear();		CCs.clear();
		BCCs.clear();		ReplyTos.clear();
		Files.clear();		FileNames.clear();
		FileCntTypes.clear();
		FileInlineDisposition.clear();
	}
	public void ResetTOs() {
		TOs.clear();		
	}
	public void ResetCCs() {
		CCs.clear();		
	}
	public void ResetBCCs() {
		BCCs.clear();		
	}
	public void ResetReplyTos() {
		ReplyTos.clear();		
	}
	public void ResetAttachments() {
		Files.clear();		FileNames.clear();
		FileCntTypes.clear();
		FileInlineDisposition.clear();
	}	
	//--------------------------------------------------------------------------------------

	public void SetRelayServer(String MailServer,String User,String Pwd) {
		// Uses port 25 and Sec 0, which gives plain SMTP.
		SetRelayServer(MailServer, 25, User, Pwd, 0);
	}

	/**
	 * SMTP authentication is always switched on. Each branch also removes the keys of the other
	 * modes, because the properties object outlives this call and a key left from an earlier SSL
	 * setup would otherwise still apply.
	 */
	public void SetRelayServer(String MailServer, int Port, String User,String Pwd,int Sec) {
		RelayServer=MailServer;
		RelayPort=Port;
		UserName=User;
		Password=Pwd;
		Secure=Sec;
		SysProps.put("mail.smtp.host", RelayServer);
		SysProps.put("mail.smtp.port", new Integer(Port).toString());
		SysProps.put("mail.smtp.auth", "true");
		if (Secure==-1) {
			SysProps.put("mail.smtp.socketFactory.port", new Integer(Port).toString());
			SysProps.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
			SysProps.remove("mail.smtp.starttls.enable");
		} else if (Secure==-2) {
			SysProps.put("mail.smtp.starttls.enable", true);
			SysProps.remove("mail.smtp.socketFactory.port");
			SysProps.remove("mail.smtp.socketFactory.class");
		} else {
			SysProps.remove("mail.smtp.socketFactory.port");
			SysProps.remove("mail.smtp.socketFactory.class");
			SysProps.remove("mail.smtp.starttls.enable");		 			
		}
		// Makes SendMail obtain a session again with the new properties.
		session=null;
	}

	public void SendMail() throws Exception {
		LastError="";
		MimeMessage msg;
		// getDefaultInstance returns the JVM's shared session; if that call throws, a private
		// session is built from the same properties and authenticator instead.
		if (session==null) {
			try {
				session=Session.getDefaultInstance(SysProps,Auth);
				msg= new MimeMessage(session);
			} catch (Exception e) {
				session=Session.getInstance(SysProps,Auth);
			}
		}
		
		try {
			msg = new MimeMessage(session);

			// Thrown inside the try, so the catch below records this message in LastError before
			// rethrowing.
			if (FromAddress == null || FromAddress.equals("")) throw new Exception("FromAddress parameter not specified.");
			msg.setFrom(new InternetAddress(FromAddress, FromName));
			
			// --- Recipients ---------------------
			InternetAddress[] address;
			int i;
			// Each list becomes an array of parsed addresses; an empty list gives an empty array,
			// and a string that cannot be parsed throws out of SendMail.
			address = new InternetAddress[TOs.size()];
			for (i = 0; i < TOs.size(); i++) {
				address[i] = new InternetAddress((String) TOs.get(i));
			}
			msg.setRecipients(Message.RecipientType.TO, address);

			address = new InternetAddress[CCs.size()];
			for (i = 0; i < CCs.size(); i++) {
				address[i] = new InternetAddress((String) CCs.get(i));
			}
			msg.setRecipients(Message.RecipientType.CC, address);

			address = new InternetAddress[BCCs.size()];
			for (i = 0; i < BCCs.size(); i++) {
				address[i] = new InternetAddress((String) BCCs.get(i));
			}
			msg.setRecipients(Message.RecipientType.BCC, address);

			address = new InternetAddress[ReplyTos.size()];
			for (i = 0; i < ReplyTos.size(); i++) {
				address[i] = new InternetAddress((String) ReplyTos.get(i));
			}
			msg.setReplyTo(address);
			// --- Subject ---------------------		
			if (_Encoding != null && _Encoding.length() > 0 ) msg.setSubject(Subject, _Encoding);
			else msg.setSubject(Subject);
			// --- Body --------------------
			MimeMultipart multipart= new MimeMultipart();
			MimeBodyPart mbp = new MimeBodyPart();
			// HTML is used only when Body is null and HTMLBody is set. If both are set, Body is
			// sent as plain text, and if neither is set, an empty text part is sent.
			if (_Encoding != null && _Encoding.length() > 0 ) {
				if (Body == null && HTMLBody != null) mbp.setContent(HTMLBody, "text/html; charset=" + _Encoding);
				else mbp.setText((Body==null ? "" : Body), _Encoding);
			} else {
				if (Body == null && HTMLBody != null) mbp.setContent(HTMLBody, "text/html");
				else mbp.setText((Body==null ? "" : Body));
			}
			multipart.addBodyPart(mbp);
			// --- Files ---------------------------
			for(i = 0; i < Files.size(); i++) {
				mbp = new MimeBodyPart();
				FileDataSource fds = new FileDataSource((String) Files.get(i));
				mbp.setDataHandler(new DataHandler(fds));
				// The file name shown to the receiver comes from the path, not from the Name
				// argument.
				mbp.setFileName(fds.getName());
				String ct = fds.getContentType();
				// A non-empty CntType replaces the type guessed by FileDataSource, and a non-empty
				// Name adds a name parameter and the same value as content-id. For CntType
				// "image/png" and Name "logo" the header becomes Content-Type: image/png;
				// name="logo" with content-id logo.
				if (FileCntTypes.get(i) != null && ((String) FileCntTypes.get(i))
						.length() > 0)
					ct = (String) FileCntTypes.get(i);
				if (FileNames.get(i) != null && ((String) FileNames.get(i))
						.length() > 0) {
					ct += "; name=\"" + (String) FileNames.get(i) + "\"";
					mbp.addHeader("content-id", (String) FileNames.get(i));
				}
				// The header is replaced by a raw line so the name parameter built above is sent
				// exactly as written.
				mbp.removeHeader("Content-Type");
				mbp.addHeaderLine("Content-Type: " + ct);
				if (((Boolean) FileInlineDisposition.get(i)).booleanValue()) {
					mbp.setDisposition("inline");
				}
				multipart.addBodyPart(mbp);
			}
			// ----------------------------------
			msg.setContent(multipart);		
			msg.setSentDate(new Date());
			// ----------------------------------
			msg.setHeader("X-Priority", new Integer(Priority).toString());
			if (ConfirmRead)
				msg.setHeader("Disposition-Notification-To", FromAddress);
			if (ReturnReceipt)
				msg.setHeader("Return-Receipt-To", FromAddress);
			// ----------------------------------
			Transport tr = session.getTransport("smtp");
			tr.connect(RelayServer, RelayPort, UserName, Password);
			// saveChanges fills in derived headers such as Message-ID and the multipart content
			// types; sendMessage does not do this itself, unlike Transport.send.
			msg.saveChanges();
			// Envelope recipients are TO, CC and BCC together; reply-to addresses receive nothing.
			tr.sendMessage(msg, msg.getAllRecipients());
			tr.close();
		} catch (Exception e) {
			// The error goes to stderr and is rethrown, so callers get both LastError and the
			// exception.
			LastError=e.getMessage();
			e.printStackTrace(System.err);
			throw e;
		}
	}
	
	/**
	 * Returns true when InternetAddress can parse the text and false on any exception; nothing is
	 * sent or looked up.
	 */
	public boolean ValidateAddress(String Address) {
		try {
			new InternetAddress(Address);
			return true;
		} catch (Exception e) {}
		return false;
	}
}
