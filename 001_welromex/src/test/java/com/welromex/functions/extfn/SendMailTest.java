package com.welromex.functions.extfn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.welromex.functions.map.ImmutableMap;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Scanner;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * saxon:send-mail, behind the licence check (the call is made directly), sending through the real
 * javax.mail to a GreenMail SMTP server on localhost.
 */
public class SendMailTest {

    private GreenMail greenMail;
    /**
     * A plain configuration is enough, since SendMail is called directly and not bound by name.
     */
    private final XPathContext context = new Controller(new Configuration()).newXPathContext();

    @Before
    public void startServer() {
        // A new server for each test and stopped after it, so getReceivedMessages holds only what
        // that test sent.
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        // These credentials match the username and password entries in settings.
        greenMail.setUser("sender@localhost", "sender", "secret");
    }

    @After
    public void stopServer() {
        greenMail.stop();
    }

    private ImmutableMap settings(String to) throws XPathException {
        ImmutableMap map = new ImmutableMap();
        String[][] entries = {{"smtp-server", "localhost"}, {"port", "" + ServerSetupTest.SMTP.getPort()},
                {"from", "sender@localhost"}, {"realname", "Sender"}, {"username", "sender"},
                {"password", "secret"}, {"to", to}, {"html", "false"}};
        for (String[] e : entries) {
            map.inSituPut(new StringValue(e[0]), new StringValue(e[1]), context);
        }
        return map;
    }

    @Test
    public void sendsMessage() throws Exception {
        Sequence result = new SendMail().makeCallExpression().call(context, new Sequence[]{
                settings("Reader <reader@localhost>"), new StringValue("Greetings"), new StringValue("Hello from XPath")});
        assertEquals(BooleanValue.TRUE, result);
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Greetings", received[0].getSubject());
        // The recipient may print as "Reader <reader@localhost>"; the regex removes the display
        // name and angle brackets.
        assertEquals("reader@localhost", received[0].getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
        // Even a plain text body arrives as a multipart, with the text in the first part.
        assertEquals("Hello from XPath", ((Multipart) received[0].getContent()).getBodyPart(0).getContent());
    }

    @Test
    public void sendsElementContent() throws Exception {
        NodeInfo msg = context.getConfiguration().buildDocument(new StreamSource(new StringReader("<msg><p>one</p></msg>")))
                .iterateAxis(AxisInfo.CHILD).next();
        Sequence result = new SendMail().makeCallExpression().call(context, new Sequence[]{
                settings("reader@localhost"), new StringValue("Element"), msg});
        assertEquals(BooleanValue.TRUE, result);
        // The element is sent as its serialized content, which contains the text "one".
        assertTrue(((Multipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(0).getContent()
                .toString().contains("one"));
    }

    @Test
    public void optionalEntriesMayBeLeftOut() throws Exception {
        ImmutableMap map = new ImmutableMap();
        map.inSituPut(new StringValue("smtp-server"), new StringValue("localhost"), context);
        map.inSituPut(new StringValue("port"), new StringValue("" + ServerSetupTest.SMTP.getPort()), context);
        map.inSituPut(new StringValue("to"), new StringValue("reader@localhost"), context);
        // no from, realname, username, password or html: sent without authentication
        new SendMail().makeCallExpression().call(context, new Sequence[]{map, new StringValue("Bare"), new StringValue("b")});
        assertEquals("Bare", greenMail.getReceivedMessages()[0].getSubject());
        // an optional entry of the wrong type is an error, not left out
        map.inSituPut(new StringValue("cc"), Int64Value.makeIntegerValue(1), context);
        try {
            new SendMail().makeCallExpression().call(context, new Sequence[]{map, new StringValue("x"), new StringValue("y")});
            fail();
        } catch (XPathException e) {
            assertEquals("SXJE0051", e.getErrorCodeLocalPart());
        }
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    public void sendsAttachmentsFromFileAndUri() throws Exception {
        File file = File.createTempFile("attachment", ".txt");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("a,b");
        w.close();
        Item[] attachments = new Item[2];
        // The same file twice: attachment 0 is read from its path, attachment 1 from its URI.
        String[] sources = {"contentFromFile", file.getPath(), "contentFromURI", file.toURI().toString()};
        for (int i = 0; i < 2; i++) {
            ImmutableMap a = new ImmutableMap();
            a.inSituPut(new StringValue("setfilename"), new StringValue("a" + i + ".txt"), context);
            a.inSituPut(new StringValue("mimeType"), new StringValue("text/csv"), context);
            a.inSituPut(new StringValue(sources[2 * i]), new StringValue(sources[2 * i + 1]), context);
            attachments[i] = a;
        }
        new SendMail().makeCallExpression().call(context, new Sequence[]{settings("reader@localhost"),
                new StringValue("Files"), new StringValue("see attached"), new SequenceExtent(attachments)});
        Multipart parts = (Multipart) greenMail.getReceivedMessages()[0].getContent();
        for (int i = 0; i < 2; i++) {
            BodyPart part = parts.getBodyPart(i);
            assertEquals("a" + i + ".txt", part.getFileName());
            // The content type may carry parameters after "text/csv", so only its start is
            // checked.
            assertTrue(part.getContentType(), part.getContentType().startsWith("text/csv"));
            assertEquals("a,b", new Scanner(part.getInputStream()).nextLine());
        }
    }

    @Test
    public void invalidRecipientIsReported() throws Exception {
        try {
            new SendMail().makeCallExpression().call(context, new Sequence[]{
                    settings("not an address@@"), new StringValue("x"), new StringValue("y")});
            fail();
        } catch (XPathException e) {
            assertEquals("SXJE0051", e.getErrorCodeLocalPart());
        }
        // The address is rejected before sending, so the server gets no message.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
