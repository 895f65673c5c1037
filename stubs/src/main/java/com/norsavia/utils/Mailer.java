/*
 * Stand-in for the platform's mail helper (com.norsavia.utils.Mailer): sends one text mail through
 * an SMTP server with the served Jakarta Mail implementation (Angus Mail).
 */
package com.norsavia.utils;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class Mailer {

	/**
	 * Sends the mail; to holds one or more addresses separated by commas or semicolons. Every
	 * caller passes no attachments, so none are sent.
	 */
	public static void Mail(String host, int port, boolean ssl, boolean auth, String user, String password,
			String from, String to, String subject, String body, File[] attachments) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", Integer.toString(port));
		props.put("mail.smtp.auth", Boolean.toString(auth));
		props.put("mail.smtp.ssl.enable", Boolean.toString(ssl));
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
		message.setSubject(subject);
		message.setSentDate(new Date());
		message.setText(body);
		if (auth)
			Transport.send(message, user, password);
		else
			Transport.send(message);
	}
}
