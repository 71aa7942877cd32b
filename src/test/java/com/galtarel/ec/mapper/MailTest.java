/*
 * Starts a local SMTP server before each test and has sendMail deliver error reports to it. Each
 * run records a successful API and user text, sets activation, and triggers a status call that
 * ignores NOK. It then calls sendMail, and a mail is expected only when activation is on and the
 * MI server answered NOK.
 */
package com.galtarel.ec.mapper;

import static com.galtarel.ec.mapper.TestSupport.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galtarel.ec.server.NewManifest;
import com.galtarel.ec.shared.ManifestConstants;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class MailTest {

	private GreenMail smtp;

	@Before
	public void startSmtp() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/mail.properties")) {
			settings.load(in);
		}
		// The port is read from the same mail.properties that ServerMailSender loads, so its mail
		// reaches this server.
		smtp = new GreenMail(new ServerSetup(Integer.parseInt(settings.getProperty("mail.smtp.port")), "localhost", "smtp"));
		smtp.start();
	}

	@After
	public void stopSmtp() {
		smtp.stop();
	}

	/**
	 * The status call passes ignore true, so a NOK is recorded instead of thrown, and sendMail
	 * runs afterwards.
	 */
	private static void runAndSend(NewManifest manifest, String mbmi, boolean activate) throws Exception {
		runMBM(manifest, m -> {
			m.successfulAPIs.add("/CRS610MI/GetBasicData");
			m.mailString.append("Order 4711");
			m.activateMail(activate);
			m.getManifest().putItem(ManifestConstants.MVX_MBM_IDENTIFIER, mbmi);
			m.setOutboundMBMStatus(30, "sent", true);
			m.sendMail();
		});
	}

	@Test
	public void sendMailReportsNok() throws Exception {
		NewManifest manifest = manifest();
		runAndSend(manifest, "UNKNOWN", true);
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		// The subject carries the document UUID from the manifest.
		assertTrue(mails[0].getSubject().contains(manifest.getUUID()));
		String body = GreenMailUtil.getBody(mails[0]);
		assertTrue(body, body.contains("Succesfully ran MI/API=>/CRS610MI/GetBasicData"));
		assertTrue(body, body.contains("Order 4711"));
		assertTrue(body, body.contains("MNS260MI returned NOK"));
	}

	@Test
	public void sendMailNeedsActivationAndNok() throws Exception {
		// Neither an inactive report with NOK nor an active one without NOK is expected to send
		// mail.
		runAndSend(manifest(), "UNKNOWN", false);
		runAndSend(manifest(), "MBM1", true);
		// Waits one second, then expects nothing to have arrived.
		assertFalse(smtp.waitForIncomingEmail(1000, 1));
	}
}
