/*
 * Builds and sends one SMTP e-mail through JavaMail. The constructor creates a session from the
 * server, port and credentials, and starts an empty MIME message and an empty multipart.
 * setSender, addRecipients and addBodyPart then fill that shared message and multipart. sendMail
 * must come last, because it appends the text body, attaches the multipart to the message and
 * sends it. Errors from recipients and parts are rethrown as XPath errors with code SXJE0051.
 */
package com.welromex.functions.extfn;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sf.saxon.trans.XPathException;

public class Mailer2 {

    Session session;
    Address sender;
    String server;
    String user;
    String password;

    MimeMessage message;
    Multipart multipart;


    /**
     * An empty user is not null, so this form still sets mail.smtp.auth to true.
     */
    public Mailer2() {
        this("", 25, "", "");
    }

    public Mailer2(String server, int port, String user, String password) {
        this.server = server;
        this.user = user;
        this.password = password;

        Properties props = new Properties();
        props.setProperty("mail.smtp.host", server);
        props.setProperty("mail.smtp.port", port + "");
        if (user != null) {
            props.setProperty("mail.smtp.user", user);
        }
        // Authentication is switched on exactly when a user is given. A null user yields "false"
        // and leaves mail.smtp.user unset.
        props.setProperty("mail.smtp.auth", String.valueOf(user != null));
        props.setProperty("mail.debug", "false");

        // The session calls this authenticator when the server asks for credentials, and it reads
        // the user and password fields of this instance.
        session = Session.getInstance(props, new MyAuthenticator());
        session.setDebug(false);

        message = new MimeMessage(session);
        multipart = new MimeMultipart();
    }

    /**
     * The same address is used for From and Reply-To. InternetAddress encodes the display name and
     * can throw UnsupportedEncodingException.
     */
    public void setSender(String emailAddress, String realName) throws MessagingException, UnsupportedEncodingException {
            sender = new InternetAddress(emailAddress, realName);
            message.setFrom(sender);
            Address[] replyTo = new Address[]{sender};
            message.setReplyTo(replyTo);
    }

    public void addRecipients(Message.RecipientType recipientType, Address[] addresses)
            throws XPathException {
        try {
            message.addRecipients(recipientType, addresses);
        } catch (MessagingException e) {
            throw new XPathException("Invalid recipient in send-mail:" + e.getMessage(), "SXJE0051");

        }
    }

    public void addBodyPart(BodyPart part) throws XPathException {
        try {
            multipart.addBodyPart(part);
        } catch (MessagingException e) {
            throw new XPathException("Invalid content of email:" + e.getMessage(), "SXJE0051");
        }
    }

    public void sendMail(String subject, String content) throws MessagingException {
        message.setSubject(subject);
        message.setSentDate(new Date());
        MimeBodyPart body = new MimeBodyPart();
        // Content containing "<html" or "<xhtml" is sent as UTF-8 text/html, and anything else
        // goes as plain text with the default charset.
        if (content.contains("<html") || content.contains("<xhtml")) {
            body.setText(content, "UTF-8", "html");
        } else {
            body.setText(content);
        }

        // The text body is appended after any parts added by addBodyPart, so attachments come
        // before it in the multipart.
        multipart.addBodyPart(body);
        message.setContent(multipart);
        Transport transport = session.getTransport("smtp");
        transport.connect(server, user, password);
        transport.sendMessage(message, message.getAllRecipients());
        transport.close();
    }

    private class MyAuthenticator extends Authenticator {

        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user, password);
        }
    }
}
