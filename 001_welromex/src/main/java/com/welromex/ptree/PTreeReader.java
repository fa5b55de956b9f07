package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.CompressedWhitespace;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * A reader for PTree documents (internal tree serialization format used in some configurations of Saxon)
 *
 * <p>A PTree file starts with a prologue as follows</p>
 * <pre>
 *     signature   4 bytes  (always 0xbe.e9.ac.1d)
 *     version     4 bytes  (always 0)
 *     flags       4 bytes  (not yet used)
 *     nodes       4 bytes  (number of node records)
 *     attrs       4 bytes  (declared size of attributes array in tiny tree)
 *     namespaces  4 bytes  (declared size of namespaces array in tiny tree)
 *     texts       4 bytes  (declared size of text buffer in tiny tree)
 *
 * This is followed by a set of names. Each name appearing in the document is allocated
 * a small integer.
 *     numberOfNames   4 bytes
 *     array of names  (numberOfNames entries)
 * Each entry in the array of names is as follows:
 *     prefix-code     2 bytes
 *     namespace-code  2 bytes
 *     local name      UTF
 *
 * Following this is a list of the prefixes used. Each prefix is allocated a small integer.
 * These integers are used as prefix-codes.
 *     numberOfPrefix  4 bytes
 *     Prefix strings  UTF each
 *
 * Following this is a list of the URIs used. Each URI is allocated a small integer.
 * These integers are used as namespace-codes.
 *     numberOfURI     4 bytes
 *     URI strings     UTF each
 *
 * Following this there is a sequence of records describing tree nodes, in document order.
 * The record structure is as follows.
 *     header 1 byte (4 bits of which are the node kind)
 *     depth 0 bytes, 1 byte, or 4 bytes (see below)
 *     content: data depending on node kind.
 *
 * Nodes are written in prefix order so the tree can be reconstructed using a stack:
 *     pop stack until at depth of current node
 *     make the current node a child of the node now on top of stack
 *     and unless it has no children, push it onto the top of stack
 *
 * The header byte is interpreted as follows:
 *    2 bits: depth encoding 00 == same depth as previous node, 01 == plus 1, 10 == 1 more byte, 11 == 4 more bytes
 *    4 bits: node kind as in NODE constants in TinyTree
 *
 *     DOCUMENT NODES
 *
 *     nothing else
 *
 *     FOR ELEMENT NODES
 *
 *     flags (1 byte):
 *        0-1  length of name code (0 = 1 byte, 1=2 bytes, 2 = 3 bytes, 3=4 bytes)
 *        2    1 if attributes are present
 *        3    1 if namespaces are present
 *        4-5  length of type code (0 = not present, 1=1 byte, 2 = 2 bytes, 3=3 bytes)
 *        6-7  reserved
 *
 *     name-code    1, 2, 3, or 4 bytes
 *     type-code    0, 1, 2, or 3 bytes
 *
 *     if namespaces are present:
 *        count   2 bytes
 *        for each namespace: {
 *          prefix      UTF
 *          uri         UTF
 *        }
 *
 *     if attributes are present:
 *        count   2 bytes
 *        for each attribute: {
 *          attribute header (1 byte):
 *             0-1  length of name code (0 = 1 byte, 1=2 bytes, 2 = 3 bytes, 3=4 bytes)
 *             2-3  length of type code (0 = not present, 1=1 byte, 2 = 2 bytes, 3=3 bytes)
 *             4    value is present
 *             5    reserved
 *             6    type code is an IDREF value
 *             7    type code is an ID value
 *          name-code    1, 2, 3, or 4 bytes
 *          type-code    0, 1, 2, or 3 bytes
 *          [if value is present]
 *             string-value  UTF
 *             [if string-value is empty]
 *                char-data
 *       }
 *
 *     TEXT NODES
 *
 *     string-value   UTF; if empty, followed by char-data
 *
 *     char-data   count word (4 bytes), followed by that many UTF-encoded chunks; if a
 *                 TextMangler is set, text and attribute values are unmangled with it
 *
 *     PROCESSING INSTRUCTION NODES
 *
 *     name        UTF
 *     pi-text     char-data
 *
 *     COMMENT NODES
 *
 *     comment-text   char-data
 *
 *     WHITESPACE TEXT NODES
 *
 *     count          1 byte
 *     compressed whitespace   count bytes
 *
 * </pre>
 */
public class PTreeReader {

    /**
     * Thrown for malformed or unsupported PTree input, as distinct from IOException for stream
     * failures.
     */
    public static class PTreeException extends XPathException {
        public PTreeException(String s) {
            super(s);
        }
    }

    private Configuration config;

    /**
     * Maps the name index used inside the file to the code allocated in this Configuration's
     * NamePool. handleNames fills it for each document read.
     */
    private IntToIntMap names = new IntToIntHashMap(500);
    private int version = 0;

    private TextMangler mangler;

    /**
     * Set the text mangler used to decode text and attribute values
     *
     * @param mangler the text mangler to be used, or null if no mangling is needed.
     */

    public void setTextMangler(TextMangler mangler) {
        this.mangler = mangler;
    }


    /**
     * Read a TinyTree from an input stream
     *
     *
     * @param in the Input stream providing the content of the PTree document
     * @param systemId the system ID of the PTree document
     * @param config the Saxon configuration
     * @return  a TinyTree as a DocumentInfo object
     * @throws IOException if the underlying stream fails
     * @throws XPathException if the input is not a PTree document, or is an unsupported version
     */

    public DocumentInfo readTree(DataInputStream in, String systemId, Configuration config) throws IOException, XPathException {
        this.config = config;
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        readTree(in, systemId, config, builder);
        TinyDocumentImpl doc = (TinyDocumentImpl)builder.getCurrentRoot();
        doc.setSystemId(systemId);
        return doc;
    }

    /**
     * Read a document in PTree format, notifying events on a push pipeline
     *
     * @param in the Input stream providing the content of the PTree document
     * @param systemId the system ID of the PTree document
     * @param config the Saxon configuration
     * @param out the Receiver to which events relating to the XML tree are to be sent
     * @throws IOException if the underlying stream fails
     * @throws XPathException if the input is not a PTree document, or is an unsupported version
     */

    public void readTree(DataInputStream in, String systemId, Configuration config, Receiver out) throws IOException, XPathException {

        NamePool pool = config.getNamePool();

        int signature = in.readInt();
        // The signature and version are checked before out.open(), so a foreign file is rejected
        // before any event reaches the receiver.
        if (signature != 0xbee9ac1d) {
            throw new PTreeException("Input file is not a Saxon PTree");
        }
        int version = in.readInt();
        if (version != 0) {
            throw new PTreeException("Input PTree is an unsupported version (" + version + ")");
        }
        int flags = in.readInt();
        int numberOfNodes = in.readInt();
        int numberOfAttributes = in.readInt();
        int numberOfNamespaces = in.readInt();
        int textLength = in.readInt();

        // A TinyBuilder can presize its arrays from the counts in the prologue.
        if (out instanceof TinyBuilder) {
            int available = in.available();
            // Each declared count is capped by the bytes still available, so a huge or negative
            // count cannot force a large allocation. Example: declared 1000000 with 2000 bytes
            // left gives 2001.
            int[] sizeParams = {sizeHint(numberOfNodes, available), sizeHint(numberOfAttributes, available),
                    sizeHint(numberOfNamespaces, available), sizeHint(textLength, available)};
            ((TinyBuilder) out).setSizeParameters(sizeParams);
        }

        out.open();
        // The name table must be loaded before any node record, because element and attribute name
        // codes are resolved through it.
        handleNames(in, pool);

        // Create the nodes

        int currentDepth = 0;
        boolean previousElement = false;
        for (int i = 0; i < numberOfNodes; i++) {
            int b = in.readUnsignedByte();
            // The top two header bits give the depth encoding and the low four bits give the node
            // kind. For example, header 0x41 means one level deeper than the previous node, kind
            // 1.
            int depthCode = (b >> 6) & 3;
            int depth = 0;
            if (depthCode == 0) {
                depth = currentDepth;
            } else if (depthCode == 1) {
                depth = currentDepth + 1;
            } else if (depthCode == 2) {
                depth = in.readUnsignedByte();
            } else if (depthCode == 3) {
                depth = in.readInt();
            }
            int nodeKind = b & 0x0f;

            // A node at the same or a shallower depth closes elements. An element that was the
            // previous node had no children and is closed first. Then one element is closed per
            // level climbed.
            if (depth < (currentDepth + 1)) {
                if (previousElement) {
                    out.endElement();
                }
                for (int d = 0; d < (currentDepth - depth); d++) {
                    out.endElement();
                }
            }
            currentDepth = depth;
            previousElement = false;
            switch (nodeKind) {
                case Type.ELEMENT: {
                    int opt = in.readUnsignedByte();
                    // In the flag byte, bits 0-1 of the layout are counted from the most
                    // significant bit, so they are (opt >> 6). Length code 0 means a one-byte name
                    // code.
                    int nameCodeSize = ((opt >> 6) & 3) + 1;
                    boolean hasAttributes = ((opt >> 5) & 1) != 0;
                    boolean hasNamespaces = ((opt >> 4) & 1) != 0;
                    int typeCodeSize = (opt >> 2) & 3;
                    int nc = readVariableInt(in, nameCodeSize);
                    int tc = -1;
                    if (typeCodeSize > 0) {
                        tc = readVariableInt(in, typeCodeSize);
                    }
                    SchemaType newType = null;
                    // tc stays -1 when no type code is present, and allocate passes -1 through,
                    // which gives xs:untyped.
                    int newtc = allocate(tc);
                    if (newtc == -1) {
                        newType = Untyped.getInstance();
                    } else {
                        newtc = newtc & NamePool.FP_MASK;
                        newType = config.getSchemaType(newtc);
                    }
                    // A type code this Configuration does not know falls back to xs:anyType.
                    if (newType == null) {
                        newType = AnyType.getInstance();
                    }
                    out.startElement(new CodedName(allocate(nc), config.getNamePool()),
                            newType, 0, 0);
                    if (hasNamespaces) {
                        // The namespace and attribute counts are two-byte unsigned values, so at
                        // most 65535 of each per element.
                        int nrOfNamespaces = in.readUnsignedShort();
                        for (int n = 0; n < nrOfNamespaces; n++) {
                            String prefix = in.readUTF();
                            String uri = in.readUTF();
                            out.namespace(new NamespaceBinding(prefix, uri), 0);
                        }
                    }
                    if (hasAttributes) {
                        int nrOfAttributes = in.readUnsignedShort();
                        for (int a = 0; a < nrOfAttributes; a++) {
                            readAttribute(in, out, config);
                        }
                    }
                    // startContent is sent only after all namespaces and attributes, because the
                    // receiver accepts them only between startElement and startContent.
                    out.startContent();
                    previousElement = true;
                    break;
                }
                case Type.TEXT: {
                    CharSequence value = in.readUTF();
                    if (value.length() == 0) {
                        // An empty UTF string marks a value too long for a single writeUTF, which
                        // is limited to 65535 encoded bytes. The text then follows as a chunk
                        // count and the chunks.
                        value = readText(in);
                    }
                    if(mangler != null) {
                        // Unmangling is applied after the chunks are joined, so it sees the whole
                        // value.
                        value = mangler.unmangle(value).toString();
                    }
                    out.characters(value, 0, ReceiverOptions.WHOLE_TEXT_NODE);
                    break;
                }
                case Type.WHITESPACE_TEXT: {
                    byte count = in.readByte();
                    long lval = 0;
                    for (int wb = 0; wb < count; wb++) {
                        byte bval = in.readByte();
                        lval = (lval << 8) | (bval & 0xffl);
                    }
                    // The bytes are read big-endian and then moved to the top of the long.
                    // Example: count 3 with bytes 0x01 0x02 0x03 gives 0x0102030000000000.
                    lval = lval << (8 * (8 - count));
                    CompressedWhitespace cws = new CompressedWhitespace(lval);
                    out.characters(cws, 0, ReceiverOptions.WHOLE_TEXT_NODE);
                    break;
                }
                case Type.PROCESSING_INSTRUCTION: {
                    String piname = in.readUTF();
                    CharSequence pidata = readText(in);
                    out.processingInstruction(piname, pidata, 0, 0);
                    break;
                }
                case Type.COMMENT: {
                    CharSequence comment = readText(in);
                    out.comment(comment, 0, 0);
                    break;
                }
                case Type.DOCUMENT: {
                    out.startDocument(0);
                    break;
                }
                case Type.STOPPER:
                case Type.PARENT_POINTER: {
                    // can't happen
                    break;
                }
                default:
                    throw new PTreeException("Unknown node kind " + nodeKind + " in PTree");
            }
        }

        // This closes the elements still open at the end. If the last node was an element, that
        // element is closed too, hence the loop starts at 0. Otherwise the loop starts at 1,
        // because a non-element node at depth d leaves d-1 elements open.
        for (int i = previousElement ? 0 : 1; i < currentDepth; i++) {
            out.endElement();
        }
        out.endDocument();
        out.close();

    }

    private void readAttribute(DataInputStream in, Receiver builder, Configuration config)
            throws IOException, XPathException {
        // attribute header (1 byte):
        //             0-1  length of name code (0 = 1 byte, 1=2 bytes, 2 = 3 bytes, 3=4 bytes)
        //             2-3  length of type code (0 = not present, 1=1 byte, 2 = 2 bytes, 3=3 bytes)
        //             4    value is present
        //             5    reserved
        //             6    type code is an IDREF value
        //             7    type code is an ID value
        int opt = in.readUnsignedByte();
        // Bits are numbered from the most significant end, so bit 7 (ID) is the lowest bit and bit
        // 6 (IDREF) is the next one.
        boolean isId = (opt & 1) != 0;
        boolean isIdref = (opt & 2) != 0;
        int nameCodeSize = ((opt >> 6) & 3) + 1;
        int typeCodeSize = (opt >> 4) & 3;
        int nameCode = readVariableInt(in, nameCodeSize);
        int typeCode = -1;
        if (typeCodeSize > 0) {
            typeCode = readVariableInt(in, typeCodeSize);
            typeCode = typeCode & NamePool.FP_MASK;
        }
        boolean valueExists = ((opt >> 3) & 1) != 0;
        // When no value is present, the attribute gets the empty string.
        CharSequence value = "";
        if (valueExists) {
            value = in.readUTF();
            if (value.length() == 0) {
                // the tree builder stores attribute values as String
                value = readText(in).toString();
            }
            if(mangler != null) {
                value = mangler.unmangle(value).toString();
            }
        }

        // Attributes without a type code become xs:untypedAtomic, as do type codes the
        // Configuration does not resolve.
        int newtc = allocate(typeCode);
        if (newtc == -1) {
            // fingerprint of xs:untypedAtomic
            newtc = StandardNames.XS_UNTYPED_ATOMIC;
        }
        SimpleType newType = (SimpleType) config.getSchemaType(newtc);
        if (newType == null) {
            newType = BuiltInAtomicType.UNTYPED_ATOMIC;
        }

        int builderOptions = 0;
        if (isId) {
            // attribute is an ID
            builderOptions |= ReceiverOptions.IS_ID;
        }
        if (isIdref) {
            // attribute is an IDREF
            builderOptions |= ReceiverOptions.IS_IDREF;
        }

        builder.attribute(new CodedName(allocate(nameCode), config.getNamePool()), newType, value, 0, builderOptions);
    }

    private void handleNames(DataInputStream in, NamePool pool) throws IOException {
        // Read the file prologue: names used in the document
        int numberOfNames = in.readInt();
        // Prefix and URI codes refer to tables that come after the names in the stream, so the
        // triples are kept until those tables have been read.
        List<Object[]> tempMap = new ArrayList<Object[]>();
        for (int i = 0; i < numberOfNames; i++) {
            int prefixCode = in.readUnsignedShort();
            int uriCode = in.readUnsignedShort();
            String localName = in.readUTF();
            Object[] triple = {prefixCode, uriCode, localName};
            tempMap.add(triple);
        }

        // Read the namespace prefixes used in the document

        int numberOfPrefixes = in.readInt();
        List<String> prefixes = new ArrayList<String>();
        for (int p = 0; p < numberOfPrefixes; p++) {
            prefixes.add(in.readUTF());
        }
        // An extra entry is appended after the stored prefixes, so prefix code numberOfPrefixes
        // means no prefix. For example, with 2 stored prefixes, code 2 gives "".
        prefixes.add("");

        // Read the namespace URIs used in the document

        int numberOfURIs = in.readInt();
        List<String> uris = new ArrayList<String>();
        for (int u = 0; u < numberOfURIs; u++) {
            uris.add(in.readUTF());
        }
        // In the same way, URI code numberOfURIs means no namespace.
        uris.add("");

        // Construct the integer code allocation map

        for (int i = 0; i < numberOfNames; i++) {
            Object[] triple = tempMap.get(i);
            String prefix = prefixes.get((Integer) triple[0]);
            String uri = uris.get((Integer) triple[1]);
            String local = (String) triple[2];
            int nameCode = pool.allocate(prefix, uri, local);
            // The key is the position of the name in the file, which is the name code that node
            // records use.
            names.put(i, nameCode);
        }

    }

    private static int sizeHint(int declared, int available) {
        return Math.max(0, Math.min(declared, available)) + 1;
    }

    private int allocate(int oldName) {
        // -1 means the code is absent and is returned unchanged, never looked up.
        if (oldName == -1) {
            return -1;
        } else {
            return names.get(oldName);
        }
    }

    /**
     * The values are big-endian and unsigned for 1 to 3 bytes. For example, bytes 0x01 0x02 0x03
     * read with a length of 3 give 0x010203. Any other length returns -1.
     */
    private int readVariableInt(DataInputStream in, int bytes) throws IOException {
        if (bytes == 4) {
            return in.readInt();
        }
        if (bytes == 3) {
            return (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        }
        if (bytes == 2) {
            return in.readUnsignedShort();
        }
        if (bytes == 1) {
            return in.readUnsignedByte();
        }
        return -1;
    }

    private FastStringBuffer readText(DataInputStream in) throws IOException {
        // The count word gives the number of UTF chunks, and the chunks are concatenated in order.
        // A count of 0 gives empty text.
        int globs = in.readInt();
        FastStringBuffer sb = new FastStringBuffer(256);
        for (int i = 0; i < globs; i++) {
            sb.append(in.readUTF());
        }
        return sb;
    }


    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Format: java com.welromex.ptree.PTreeReader [-t] source.ptree out.xml");
            System.exit(2);
        }
        boolean timing = false;
        DocumentInfo doc = null;
        int a = 0;
        if (args[a].equals("-t")) {
            a++;
            timing = true;
        }
        int times = 1;
        // "-3" is recognised only after any "-t". It loads the tree three times for timing, and
        // only the last tree is serialized.
        if (args[a].equals("-3")) {
            a++;
            times = 3;
        }
        Configuration config = new Configuration();
        File infile = new File(args[a++]);
        long startTime = 0;
        for (int i = 0; i < times; i++) {
            startTime = System.currentTimeMillis();
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(infile)));
            doc = new PTreeReader().readTree(in, infile.toURI().toString(), config);
            if (timing) {
                long endTime = System.currentTimeMillis();
                System.err.println("Tree loaded in " + (endTime - startTime) + "ms");
                startTime = endTime;
            }
        }
        File outfile = new File(args[a]);
        SerializerFactory sf = config.getSerializerFactory();
        Receiver out = sf.getReceiver(new StreamResult(outfile), config.makePipelineConfiguration(), new Properties());
        // copy with all namespaces and type annotations
        doc.copy(out, 6, 0);
        out.close();
        if (timing) {
            long endTime = System.currentTimeMillis();
            System.err.println("Tree serialized in " + (endTime - startTime) + "ms");
            startTime = endTime;
        }

    }

}
