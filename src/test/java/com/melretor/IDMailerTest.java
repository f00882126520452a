package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IDMailer sends through an SMTP server run by the test on 127.0.0.1; the mail is read back. */
class IDMailerTest {
	GreenMail smtp;

	@BeforeEach
	void start() {
		// Server and mailer share this JVM: the server takes the default mail session first,
		// and IDMailer then falls back to a session of its own.
		Session.getDefaultInstance(new Properties());
		// Port 0 lets the system pick a free port, read in mailer() through getSmtp().getPort().
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// The account that the relay login user/secret must match.
		smtp.setUser("sender@example.org", "user", "secret");
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	IDMailer mailer() {
		IDMailer m = new IDMailer();
		m.SetRelayServer("127.0.0.1", smtp.getSmtp().getPort(), "user", "secret", 0);
		m.FromAddress = "sender@example.org";
		m.FromName = "Sender";
		return m;
	}

	@Test
	void sendsMessageWithAttachment(@TempDir File dir) throws Exception {
		File att = new File(dir, "notes.txt");
		Files.writeString(att.toPath(), "attached text");
		IDMailer m = mailer();
		m.Subject = "Report";
		m.Body = "Hello";
		m.AddToAddress("to@example.org");
		m.AddBCCAddress("hidden@example.org");
		m.AddAttachment(att.getPath(), "notes");
		m.SendMail();

		// Two deliveries are expected, one for the To address and one for the BCC address.
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage got = smtp.getReceivedMessagesForDomain("to@example.org")[0];
		assertEquals("Report", got.getSubject());
		// The BCC address is not written into the delivered header.
		assertNull(got.getRecipients(Message.RecipientType.BCC));
		Multipart mp = (Multipart) got.getContent();
		assertEquals(2, mp.getCount());
		assertEquals("Hello", mp.getBodyPart(0).getContent());
		Part file = mp.getBodyPart(1);
		// The attachment keeps the file's own name notes.txt, not the notes passed to
		// AddAttachment.
		assertEquals("notes.txt", file.getFileName());
		assertEquals("attached text", new String(file.getInputStream().readAllBytes()));
		assertEquals(2, smtp.getReceivedMessages().length); // one copy for the BCC envelope recipient
	}

	@Test
	void missingSenderAndBadPasswordFail() {
		IDMailer m = mailer();
		m.FromAddress = "";
		m.AddToAddress("to@example.org");
		assertThrows(Exception.class, m::SendMail);
		// SendMail throws and also leaves this exact message in LastError.
		assertEquals("FromAddress parameter not specified.", m.LastError);

		IDMailer bad = mailer();
		// Same server with a wrong password, so the server refuses the login.
		bad.SetRelayServer("127.0.0.1", smtp.getSmtp().getPort(), "user", "wrong", 0);
		bad.AddToAddress("to@example.org");
		assertThrows(Exception.class, bad::SendMail);
		assertFalse(bad.LastError.isEmpty());
	}
}
