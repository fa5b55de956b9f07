/*
 * Defines saxon:send-mail, which sends one e-mail from within a query or stylesheet and returns
 * true once it has gone. The first argument is a map of settings such as the SMTP server, sender,
 * credentials, port and recipients. The second is the subject, the third is the body as a string
 * or a node, and an optional fourth is a sequence of attachment maps. call reads and type-checks
 * the settings through checkMailProperty, fills a Mailer2 with sender, recipients and attachments,
 * turns the body into text and sends it last.
 */
package com.welromex.functions.extfn;

import com.welromex.functions.map.MapItem;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This implements a utility function for sending e-mail.
 */
public class SendMail extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("", "http://saxon.sf.net/", "send-mail");

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    @Override
    public int getMinimumNumberOfArguments() {
        return 3;
    }

    @Override
    public int getMaximumNumberOfArguments() {
        return 4;
    }

    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * Types are positional: settings as any sequence (cast to a map in call), subject as one
     * string, body as one item, and attachments as any sequence.
     */
    private final static SequenceType[] argumentTypes = new SequenceType[]{
        SequenceType.ANY_SEQUENCE,
        SequenceType.SINGLE_STRING,
        SequenceType.SINGLE_ITEM,
        SequenceType.ANY_SEQUENCE
    };

    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_BOOLEAN;
    }

    @Override
    public boolean hasSideEffects() {
        // Marks the call as having side effects, so the optimizer does not treat it as a pure
        // expression that it may move, merge or drop.
        return true;
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new SendMailFunctionCall();
    }

    private static class SendMailFunctionCall extends ExtensionFunctionCall {

        /**
         * Base URI of the calling module, captured once per call object at compile time.
         */
        private String baseURI;

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            if (baseURI == null) {
                baseURI = context.getBaseURI();
                // When the URI contains "file:", the first five characters are cut, so
                // "file:/work/mail.xsl" becomes "/work/mail.xsl".
                if (baseURI.contains("file:")) {
                    baseURI = baseURI.substring(5);
                }
            }
            context.getConfiguration().checkLicensedFeature(8, "saxon:send-mail");
        }

        /**
         * Reads one setting from the map and checks it against expectedType. With errorMessage
         * null the setting is optional: an absent or empty value yields null, but a present value
         * of the wrong type raises the type error, for example port given as the integer 587
         * instead of a string. With errorMessage set, any failure, including a wrong type, is
         * replaced by an error that carries only that message.
         */
        private static GroundedValue checkMailProperty(XPathContext context, MapItem emailConfigMap,
                                              String keyStr, String errorMessage, SequenceType expectedType) throws XPathException {
            GroundedValue groundedValue = null;
            try {
                Sequence sequence = emailConfigMap.get(new StringValue(keyStr), context);
                groundedValue = SequenceTool.toGroundedValue(sequence);
                if (!expectedType.matches(groundedValue, context.getConfiguration())) {
                    // This is thrown inside the try, so the catch below decides whether it reaches
                    // the caller or is replaced.
                    throw new XPathException("saxon:send-mail error: Invalid type for email configuration option " +
                            keyStr, "SXJE0051", context);
                }
                return groundedValue;
            } catch (Exception e) {
                if (errorMessage == null) {
                    if (e instanceof XPathException && groundedValue != null && groundedValue.head() != null) {
                        throw (XPathException) e;
                    }
                    return null;
                } else {
                    throw new XPathException(errorMessage);
                }
            }
        }

        private static String optionalString(XPathContext context, MapItem map, String keyStr) throws XPathException {
            GroundedValue value = checkMailProperty(context, map, keyStr, null, SequenceType.SINGLE_STRING);
            return value == null ? null : value.getStringValue();
        }

        /**
         * Parses either a bare address or the form "Name <address>". In the second form, the text
         * before "<" loses its last character, expected to be a space, and the text after it loses
         * its last character, the ">". So "N <A>" gives the name "N" and the address "A".
         */
        private static InternetAddress parseInternetAddress(String addrStr, XPathContext context) throws XPathException {
            final String address, personalName;
            if (addrStr.contains("<")) {
                String[] splitStr = addrStr.split("<");
                personalName = splitStr[0].substring(0, splitStr[0].length() - 1);
                address = splitStr[1].substring(0, splitStr[1].length() - 1);
                try {
                    return new InternetAddress(address, personalName);
                } catch (UnsupportedEncodingException e) {
                    throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJE0051", context);
                }
            } else {
                try {
                    return new InternetAddress(addrStr);
                } catch (AddressException e) {
                    throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJE0051", context);
                }
            }
        }

        /**
         * Each item's string value becomes one address, in input order. An empty sequence yields
         * an empty array, and any parse failure is rewrapped with the "sendMail Error:" prefix.
         */
        private static InternetAddress[] createRecipients(Sequence seq, XPathContext context) throws XPathException {
            SequenceIterator iter = seq.iterate();
            Item item;
            List<InternetAddress> recipient = new ArrayList<InternetAddress>();
            while ((item = iter.next()) != null) {
                try {
                    recipient.add(parseInternetAddress(item.getStringValue(), context));
                } catch (Exception e) {
                    throw new XPathException("sendMail Error:" + e.getMessage(), "SXJE0051", context);
                }
            }
            return recipient.toArray(new InternetAddress[recipient.size()]);
        }

        /**
         * An attachment must be a map with exactly three entries: setfilename and mimeType, read
         * as strings, plus one content key. The content keys are tried in the order
         * contentFromFile, contentFromURI, stringContent, and the first one present wins. If none
         * is present, the map is rejected.
         */
        private static BodyPart createAttachment(XPathContext context, Item item) throws XPathException, MessagingException {
            if (item instanceof MapItem) {
                MapItem mapItem = (MapItem) item;
                    BodyPart attachment = new MimeBodyPart();
                    if (mapItem.size() == 3) {
                        String setFileName = null;
                        String mimeType = null;
                        String otherStr = null;

                        setFileName = ((Item) checkMailProperty(context, mapItem, "setfilename", null,
                                SequenceType.SINGLE_STRING)).getStringValue();
                        attachment.setFileName(setFileName);

                        mimeType = ((Item) checkMailProperty(context, mapItem, "mimeType", null,
                                SequenceType.SINGLE_STRING)).getStringValue();

                        GroundedValue fileValue = checkMailProperty(context, mapItem, "contentFromFile", null,
                                SequenceType.SINGLE_STRING);
                        otherStr = fileValue == null ? null : fileValue.getStringValue();

                        if (otherStr != null) {
                            DataSource source = new FileDataSource(otherStr);
                            attachment.setDataHandler(new DataHandler(source));
                            // The mimeType entry sets Content-Type only for file and URI content.
                            // String content goes through setText, which sets its own type.
                            attachment.setHeader("Content-Type", mimeType);
                        } else {
                            GroundedValue uriValue = checkMailProperty(context, mapItem, "contentFromURI", null,
                                    SequenceType.SINGLE_STRING);
                            otherStr = uriValue == null ? null : uriValue.getStringValue();
                            if (otherStr != null) {
                                URL uri = null;
                                try {
                                    uri = new URL(otherStr);
                                } catch (MalformedURLException e) {
                                    throw new XPathException("Error in attachment value cotnentFromURL: " + e.getMessage(), "SXJE0051", context);
                                }
                                DataHandler dataHandler = new DataHandler(uri);
                                attachment.setDataHandler(dataHandler);
                                attachment.setHeader("Content-Type", mimeType);
                            } else {
                                GroundedValue stringValue = checkMailProperty(context, mapItem, "stringContent", null,
                                        SequenceType.SINGLE_STRING);
                                otherStr = stringValue == null ? null : stringValue.getStringValue();
                                if (otherStr != null) {
                                    attachment.setText(otherStr);
                                } else {
                                    throw new XPathException("Invalid number of arguments  for attachment map", "SXJE0051", context);
                                }
                            }
                        }
                        return attachment;
                    } else {
                        throw new XPathException("Invalid number of arguments  for attachment map", "SXJE0051", context);
                    }
            } else {
                throw new XPathException("saxon:send-mail error: Invalid attachment type ", "SXJE0051", context);
            }
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The subject and body are the heads of their arguments, and the settings argument is
            // cast directly to a map.
            String subjecti = arguments[1].head().getStringValue();
            Item contentItem = arguments[2].head();
            MapItem emailConfigMap = (MapItem) arguments[0];
            String subject = "";

            // Setting the email parameters
            String server = ((Item) checkMailProperty(context, emailConfigMap, "smtp-server",
                    "Error: SMTP server name not set", SequenceType.SINGLE_STRING)).getStringValue();

            String sender = optionalString(context, emailConfigMap, "from");

            String username = optionalString(context, emailConfigMap, "username");
            String password = optionalString(context, emailConfigMap, "password");
            String realName = optionalString(context, emailConfigMap, "realname");

            // to is checked as a sequence of strings with an error message. cc and bcc are
            // optional and are skipped below when they come back null.
            Sequence toSeq = checkMailProperty(context, emailConfigMap, "to",
                    "Error: No toRecipient(s) found", SequenceType.STRING_SEQUENCE);
            Sequence ccSeq = checkMailProperty(context, emailConfigMap, "cc", null,
                    SequenceType.STRING_SEQUENCE);
            Sequence bccSeq = checkMailProperty(context, emailConfigMap, "bcc", null,
                    SequenceType.STRING_SEQUENCE);

            int port;
            // The port is given as a string: a missing value gives 25, "587" gives 587, and "abc"
            // fails Integer.parseInt and is reported as an invalid port.
            try {
                GroundedValue portValue = checkMailProperty(context, emailConfigMap, "port", null,
                        SequenceType.SINGLE_STRING);
                if (portValue == null) {
                    port = 25;
                } else {
                    port = Integer.parseInt(portValue.getStringValue());
                }
            } catch (NumberFormatException e) {
                throw new XPathException("saxon:send-mail: Invalid port number " + e.getMessage(), "SXJE0051", context);
            }

            boolean htmlOption = false;
            try {
                // Boolean.parseBoolean never throws: it maps "true" in any letter case to true,
                // and anything else, including null, to false. The catch handles a type error from
                // optionalString, as when html is given as the boolean true rather than a string.
                htmlOption = Boolean.parseBoolean(optionalString(context, emailConfigMap, "html"));
            } catch (Exception e) {
                throw new XPathException("saxon:send-mail: html option must be true or false", "SXJE0051", context);
            }

            // All settings are read and checked before the mailer is built, so a bad setting fails
            // before any connection is opened.
            Mailer2 mailer = new Mailer2(server, port, username, password);
            try {
                // Without a from setting, no sender is set on the message, and realname on its own
                // is ignored.
                if (sender != null) {
                    mailer.setSender(sender, realName);
                }
            } catch (Exception ex) {
                throw new XPathException("saxon:send-mail error in sender details: " + ex.getMessage(), "SXJE0051", context);
            }

            mailer.addRecipients(Message.RecipientType.TO, createRecipients(toSeq, context));
            if (ccSeq != null) {
                mailer.addRecipients(Message.RecipientType.CC, createRecipients(ccSeq, context));
            }
            if (bccSeq != null) {
                mailer.addRecipients(Message.RecipientType.BCC, createRecipients(bccSeq, context));
            }

            if (subjecti != null) {
                subject = subjecti;
            }
            // Attachments are added before the body, and Mailer2.sendMail appends the body part
            // last, so the text follows the attachments in the multipart.
            if (arguments.length == 4) {
                Sequence attachments = arguments[3];
                SequenceIterator iter = attachments.iterate();
                Item item;
                while ((item = iter.next()) != null) {
                    try {
                        mailer.addBodyPart(createAttachment(context, item));
                     } catch (MessagingException e) {
                        throw new XPathException("Error in send-mail attachment(s): " + e.getMessage(), "SXJE0051", context);
                     }
                }
            }

            String content = "";
            // A string body is sent as it is, and Mailer2 then chooses text/html only if the
            // string contains "<html" or "<xhtml".
            if (contentItem instanceof StringValue) {
                content = contentItem.getStringValue();
            } else if (contentItem instanceof Item || htmlOption) {
                // look for an html element among the child elements (child axis)
                AxisIterator axisItr = ((NodeInfo) contentItem).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
                NodeInfo nodei;
                while ((axisItr.moveNext())) {
                    nodei = axisItr.current();
                    if (nodei.getLocalPart().equals("html")) {
                        htmlOption = true;
                    }
                }

                // Serialising the nodeInfo
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                Properties props = new Properties();
                props.setProperty(OutputKeys.METHOD, "html");
                props.setProperty(OutputKeys.INDENT, "yes");

                try {
                    QueryResult.serialize(((NodeInfo) contentItem), sr, props);
                } catch (XPathException err) {
                    throw new XPathException("Serialization failed: " + err.getMessage(), "SXJE0051", context);
                }
                content = sw.toString();
            }

            try {
                // Every exception from building the body, connecting or sending is reported with
                // code SXJE0052, separate from the SXJE0051 used for bad settings.
                mailer.sendMail(subject, content);
            } catch (Exception err) {
                throw new XPathException("Send-mail authentication failure: " + err.getMessage(), "SXJE0052", context);
            }
            // The function yields true only after sendMail returns, and failures surface as
            // errors, so false is never returned.
            return BooleanValue.TRUE;
        }
    }

}
