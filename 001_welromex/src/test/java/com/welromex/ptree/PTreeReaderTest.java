package com.welromex.ptree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.query.QueryResult;

import org.junit.Test;

/**
 * PTreeReader: reads a PTree file built here byte by byte, as PTreeWriter lays the format out,
 * holding the document &lt;a x="1"&gt;&lt;b&gt;hi&lt;/b&gt;&lt;c/&gt;&lt;/a&gt;.
 */
public class PTreeReaderTest {

    /** The PTree form of the tiny document, with text and attribute values passed through the mangler */
    static byte[] tinyPTree(TextMangler mangler) throws IOException {
        return tinyPTree(mangler, "1");
    }

    /** The same with another value of x: one of more than 65535 bytes is laid out in pieces, unmangled */
    static byte[] tinyPTree(TextMangler mangler, String x) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xbee9ac1d);   // signature
        out.writeInt(0);            // version
        out.writeInt(0);            // flags
        out.writeInt(5);            // nodes: document, a, b, text, c
        out.writeInt(1);            // attributes
        out.writeInt(0);            // namespaces
        out.writeInt(2);            // text length
        // name table: element names in node order, then attribute names; prefix 0 and uri 0 are ""
        out.writeInt(4);
        for (String local : new String[]{"a", "b", "c", "x"}) {
            out.writeShort(0);
            out.writeShort(0);
            out.writeUTF(local);
        }
        out.writeInt(1);
        out.writeUTF("");
        out.writeInt(1);
        out.writeUTF("");
        // document node, depth 0 (depth code 0)
        out.writeByte(9);
        // <a>, depth 1 (code 1): options byte = attributes present; name code 0; one attribute
        out.writeByte(1 | (1 << 6));
        out.writeByte(1 << 5);
        out.writeByte(0);
        out.writeShort(1);
        out.writeByte(8);           // attribute options: 1-byte name, value present
        out.writeByte(3);           // name x
        if (x.length() > 65535) {
            out.writeUTF("");       // then the number of pieces and the pieces, of 10000 characters
            out.writeInt(x.length() / 10000);
            for (int i = 0; i < x.length(); i += 10000) {
                out.writeUTF(x.substring(i, i + 10000));
            }
        } else {
            out.writeUTF(mangler == null ? x : mangler.mangle(x).toString());
        }
        // <b>, depth 2 (code 1)
        out.writeByte(1 | (1 << 6));
        out.writeByte(0);
        out.writeByte(1);
        // text "hi", depth 3 (code 1)
        out.writeByte(3 | (1 << 6));
        out.writeUTF(mangler == null ? "hi" : mangler.mangle("hi").toString());
        // <c/>, depth 2 given explicitly (code 2)
        out.writeByte(1 | (2 << 6));
        out.writeByte(2);
        out.writeByte(0);
        out.writeByte(2);
        out.flush();
        return bytes.toByteArray();
    }

    static String read(byte[] ptree, TextMangler mangler) throws Exception {
        PTreeReader reader = new PTreeReader();
        reader.setTextMangler(mangler);
        DocumentInfo doc = reader.readTree(new DataInputStream(new ByteArrayInputStream(ptree)),
                "file:/tiny.ptree", new Configuration());
        StringWriter sw = new StringWriter();
        Properties props = new Properties();
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        QueryResult.serialize(doc, new StreamResult(sw), props);
        return sw.toString();
    }

    @Test
    public void obfuscatedTextReadsBackWithTheSameKeyOnly() throws Exception {
        byte[] ptree = tinyPTree(new TextObfuscator(92));
        assertEquals("<a x=\"1\"><b>hi</b><c/></a>", read(ptree, new TextObfuscator(92)));
        assertTrue(!read(ptree, null).contains("hi"));
    }

    @Test
    public void attributeValueLongerThan65535BytesReadsBack() throws Exception {
        char[] chars = new char[70000];
        Arrays.fill(chars, 'v');
        String x = new String(chars);
        assertEquals("<a x=\"" + x + "\"><b>hi</b><c/></a>", read(tinyPTree(null, x), null));
    }

    @Test
    public void documentEndingWithTextIsPushedWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // prologue for document, a, text "hi"; name table "a"; prefix and uri ""
        for (int n : new int[]{0xbee9ac1d, 0, 0, 3, 0, 0, 2, 1}) {
            out.writeInt(n);
        }
        out.writeShort(0);
        out.writeShort(0);
        out.writeUTF("a");
        out.writeInt(1);
        out.writeUTF("");
        out.writeInt(1);
        out.writeUTF("");
        out.writeByte(9);               // document node, depth 0
        out.writeByte(1 | (1 << 6));    // <a>, depth 1, no attributes, name code 0
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(3 | (1 << 6));    // text "hi", depth 2, the last node
        out.writeUTF("hi");
        out.flush();
        // the events pushed to a serializer close as many elements as they open
        Configuration config = new Configuration();
        StringWriter sw = new StringWriter();
        Properties props = new Properties();
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        new PTreeReader().readTree(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), "file:/a.ptree", config,
                config.getSerializerFactory().getReceiver(new StreamResult(sw), config.makePipelineConfiguration(), props));
        assertEquals("<a>hi</a>", sw.toString());
    }

    @Test(expected = PTreeReader.PTreeException.class)
    public void rejectsAFileWithoutTheSignature() throws Exception {
        byte[] ptree = tinyPTree(null);
        ptree[0] = 0;
        read(ptree, null);
    }

    /** Run a command-line program of the package in a new JVM, as users run it */
    static Process run(String mainClass, String... args) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = new String[args.length + 4];
        cmd[0] = java;
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = mainClass;
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    static String output(Process p) throws Exception {
        InputStream in = p.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        p.waitFor();
        return bytes.toString("UTF-8");
    }

    @Test
    public void commandLineWritesTheDocumentAsXml() throws Exception {
        File dir = Files.createTempDirectory("ptree").toFile();
        File in = new File(dir, "tiny.ptree");
        FileOutputStream fos = new FileOutputStream(in);
        fos.write(tinyPTree(null));
        fos.close();
        File out = new File(dir, "out.xml");
        Process p = run("com.welromex.ptree.PTreeReader", "-t", in.getPath(), out.getPath());
        String log = output(p);
        assertEquals(log, 0, p.exitValue());
        assertTrue(log, log.contains("Tree loaded in"));
        assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("<a x=\"1\"><b>hi</b><c/></a>"));

        p = run("com.welromex.ptree.PTreeReader", in.getPath());
        log = output(p);
        assertEquals(2, p.exitValue());
        assertTrue(log, log.startsWith("Format: java com.welromex.ptree.PTreeReader"));
    }
}
