package com.welromex.functions.extfn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.welromex.functions.map.ImmutableMap;

import java.io.StringReader;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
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
    private final XPathContext context = new Controller(new Configuration()).newXPathContext();

    @Before
    public void startServer() {
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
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
        assertEquals("reader@localhost", received[0].getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
        assertEquals("Hello from XPath", ((Multipart) received[0].getContent()).getBodyPart(0).getContent());
    }

    @Test
    public void sendsElementContent() throws Exception {
        NodeInfo msg = context.getConfiguration().buildDocument(new StreamSource(new StringReader("<msg><p>one</p></msg>")))
                .iterateAxis(AxisInfo.CHILD).next();
        Sequence result = new SendMail().makeCallExpression().call(context, new Sequence[]{
                settings("reader@localhost"), new StringValue("Element"), msg});
        assertEquals(BooleanValue.TRUE, result);
        assertTrue(((Multipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(0).getContent()
                .toString().contains("one"));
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
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
