package com.galtarel.ec.utility.errormessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * An error report that the server sends by mail over SMTP, to the recipients named in the
 * mail settings (mail.properties: JavaMail's properties, and mail.to for the recipients).
 */
public class ServerMailSender extends MecErrorMessage {

	public static MecErrorMessage getMailInstance() {
		return new ServerMailSender();
	}

	public void send(String subject, String text) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = ServerMailSender.class.getResourceAsStream("/mail.properties")) {
			if (in == null) {
				throw new IOException("mail.properties not found");
			}
			settings.load(in);
		}
		MimeMessage mail = new MimeMessage(Session.getInstance(settings));
		mail.setFrom();
		mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(settings.getProperty("mail.to")));
		mail.setSubject(subject);
		mail.setText(text);
		Transport.send(mail);
	}
}
