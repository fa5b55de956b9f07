package com.welromex.ptree;

import com.welromex.config.ProfessionalConfiguration;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.tiny.TinyTextImpl;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.tree.tiny.WhitespaceTextImpl;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

import org.xml.sax.SAXParseException;

/**
 * The PTreeWriter handles the writing of the Saxon "precompiled tree", a compact
 * serialized form of the tiny tree.
 * <p/>
 * <p/>
 * <p>This version of the product requires an active Saxon Professional license.</p>
 *
 * @see net.sf.saxon.tree.tiny.TinyTree for a description of the Saxon tiny tree.
 */
public class PTreeWriter {

    private NamePool pool;
    private List<String[]> names;
    private IntToIntMap nameCodeMap;

    private int version = 0;
    private TextMangler mangler;


    /**
     * Create a PTree writer
     *
     * @param config the Configuration
     */

    public PTreeWriter(ProfessionalConfiguration config) {
        config.checkLicensedFeature(8, "PTree writer");
        names = new ArrayList<String[]>(500);
        nameCodeMap = new IntToIntHashMap(500);
        nameCodeMap.setDefaultValue(-1);
    }

    /**
     * Set the version code to be stored in the PTree file.  This method should not
     * be called without good reason. Currently only version 0 is allowed.
     *
     * @param value the version code to be set.
     */

    public void setPTreeVersion(int value) {
        if (value != 0) {
            throw new IllegalArgumentException("version must be 0");
        }
        version = value;
    }

    /**
     * Set a TextMangler for the text of text nodes and attribute values
     *
     * @param mangler the TextMangler to be used
     */

    public void setTextMangler(TextMangler mangler) {
        this.mangler = mangler;
    }

    /**
     * Write a Tiny Tree to a PTree file
     *
     * @param tree the Tiny Tree
     * @param out  the output stream
     * @throws IOException if an I/O error occurs
     */

    public void writeTree(TinyTree tree, DataOutputStream out) throws IOException {

        int numberOfNodes = tree.getNumberOfNodes();
        int[] nameCodes = tree.getNameCodeArray();
        byte[] nodeKind = tree.getNodeKindArray();
        short[] depth = tree.getNodeDepthArray();
        int[] typeCodes = tree.getTypeCodeArray();
        int[] alpha = tree.getAlphaArray();
        int[] beta = tree.getBetaArray();

        CharSequence text = tree.getCharacterBuffer();
        CharSequence comments = tree.getCommentBuffer();


        int numberOfAttributes = tree.getNumberOfAttributes();
        int[] attributeNameCodes = tree.getAttributeNameCodeArray();
        int[] attributeParentPointers = tree.getAttributeParentArray();
        int[] attributeTypeCodes = tree.getAttributeTypeCodeArray();
        CharSequence[] attributeValues = tree.getAttributeValueArray();

        int numberOfNamespaces = tree.getNumberOfNamespaces();
        NamespaceBinding[] namespaceCodes = tree.getNamespaceCodeArray();
        int[] namespaceParents = tree.getNamespaceParentArray();

        pool = tree.getNamePool();

        // Everything after this header is the name table, then one record per node in document
        // order; a reader has to consume the fields in exactly this sequence.
        out.writeInt(-1091982307);  // file header marker
        out.writeInt(version);
        // A fixed zero word follows the version; the header is always seven ints long.
        out.writeInt(0);
        out.writeInt(numberOfNodes);
        out.writeInt(numberOfAttributes);
        out.writeInt(numberOfNamespaces);
        out.writeInt(text.length());

        // The name table is built and written before any node is written, so every internal code a
        // node refers to already has an entry the reader can look up.
        handleNames(out, nameCodes, typeCodes, attributeNameCodes, attributeTypeCodes);


        // Depth is delta-coded against the previous node: code 0 means same depth (and always for
        // node 0), 1 means one deeper, 2 means an explicit byte follows, 3 means an explicit int
        // follows. For example, depths 1,2,2,5 give codes 0,1,0,2 with a trailing byte 5.
        for (int i = 0; i < numberOfNodes; i++) {
            int depthCode;
            if (i == 0) {
                depthCode = 0;
            } else if (depth[i] == depth[i - 1]) {
                depthCode = 0;
            } else if (depth[i] == depth[i - 1] + 1) {
                depthCode = 1;
            } else if (depth[i] <= 255) {
                depthCode = 2;
            } else {
                depthCode = 3;
            }
            // The node kind must fit in the low six bits because the top two bits carry the depth
            // code.
            out.writeByte(nodeKind[i] | (depthCode << 6));
            if (depthCode == 2) {
                out.writeByte(depth[i]);
            } else if (depthCode == 3) {
                out.writeInt(depth[i]);
            }
            switch (nodeKind[i]) {
                case Type.ELEMENT:
                    int nc = allocateNameCode(nameCodes[i]);
                    int nameCodeSize = integerLength(nc);
                    // Element option byte: bits 6-7 hold the name code length minus one, bit 5
                    // marks attributes present, bit 4 marks namespaces present, and bits 2-3 hold
                    // the type code length. A length of 4 masks to 0 in bits 2-3.
                    int options = (nameCodeSize - 1) << 6;
                    options |= (alpha[i] >= 0 ? 1 << 5 : 0);
                    options |= (beta[i] >= 0 ? 1 << 4 : 0);

                    int typeCodeSize = 0;
                    int tc = 0;
                    // Type codes are written only when the tree has a type array and the entry is
                    // non-negative; otherwise bits 2-3 stay zero and no type bytes follow.
                    if (typeCodes != null && (typeCodes[i] >= 0)) {
                        tc = allocateNameCode(typeCodes[i]);
                        typeCodeSize = integerLength(tc);
                        options |= ((typeCodeSize & 3) << 2);
                    }

                    out.writeByte(options);

                    writeVariableInt(out, nc, nameCodeSize);

                    if (typeCodeSize > 0) {
                        writeVariableInt(out, tc, typeCodeSize);
                    }

                // output namespaces

                    if (beta[i] >= 0) {
                        // An element's namespace bindings sit together starting at beta[i];
                        // counting stops at the first entry whose parent is a different node or at
                        // the end of the array.
                        int ns = beta[i];
                        int nss = 0;
                        while (ns < numberOfNamespaces && namespaceParents[ns++] == i)
                            nss++;
                        // The count is written as a short, so a single element can have at most
                        // 65535 namespace bindings or attributes.
                        out.writeShort(nss);
                        for (int nsIndex = 0; nsIndex < nss; nsIndex++) {
                            NamespaceBinding nscode = namespaceCodes[beta[i] + nsIndex];
                            out.writeUTF(nscode.getPrefix());
                            out.writeUTF(nscode.getURI());
                        }
                    }

                // output attributes

                    if (alpha[i] >= 0) {
                        int att = alpha[i];
                        int atts = 0;
                        // Attributes are counted the same way as namespaces: a run of entries
                        // starting at alpha[i] whose parent pointer is i.
                        while (att < numberOfAttributes && attributeParentPointers[att++] == i)
                            atts++;
                        out.writeShort(atts);
                        for (int attIndex = 0; attIndex < atts; attIndex++) {
                            int ai = alpha[i] + attIndex;
                            int newTypeCode = -1;
                            boolean isId = tree.isIdAttribute(ai);
                            boolean isIdref = tree.isIdrefAttribute(ai);
                            if (attributeTypeCodes != null) {
                                if (attributeTypeCodes[ai] >= 0) {
                                    // Bit 29 is cleared before lookup, with the same mask used
                                    // when the names were indexed, so the code is already present
                                    // in the name table.
                                    int fp = attributeTypeCodes[ai] & 0xdfffffff;
                                    newTypeCode = allocateNameCode(fp);
                                }
                            }
                            writeAttribute(out, allocateNameCode(attributeNameCodes[alpha[i] + attIndex]), newTypeCode, isId, isIdref,
                                    attributeValues[alpha[i] + attIndex].toString());
                        }
                    }
                    break;


                case Type.TEXT:
                    String value = TinyTextImpl.getStringValue(tree, i).toString();
                    if (mangler != null) {
                        value = mangler.mangle(value).toString();
                    }
                    // writeUTF throws when the encoded form exceeds 65535 bytes. An empty UTF
                    // string followed by chunked text tells the reader that the long form comes
                    // next.
                    try {
                        out.writeUTF(value);
                    } catch (UTFDataFormatException err) {
                        out.writeUTF("");
                        writeText(value, out);
                    }
                    break;

                // A whitespace text node packs up to eight whitespace bytes into a long, most significant byte
                // first, and ends at the first zero byte. The writer emits a byte count and then
                // those bytes; for example, a value starting 0x0A 0x20 0x00 is written as 2, 0x0A,
                // 0x20.
                case Type.WHITESPACE_TEXT:
                    long val = WhitespaceTextImpl.getLongValue(tree, i);
                    byte count = 0;
                    for (int s = 56; s >= 0; s -= 8) {
                        byte b = (byte) ((val >>> s) & 0xff);
                        if (b == 0) {
                            break;
                        }
                        count++;
                    }
                    out.writeByte(count);
                    for (int s = 56; s >= 0; s -= 8) {
                        byte b = (byte) ((val >>> s) & 0xff);
                        if (b == 0) {
                            break;
                        }
                        out.writeByte(b);
                    }
                    break;

                case Type.COMMENT:
                    // Comment and processing-instruction text is a slice of the comment buffer,
                    // starting at alpha[i] with length beta[i].
                    String comment = comments.subSequence(alpha[i], alpha[i] + beta[i]).toString();
                    writeText(comment, out);
                    break;

                case Type.PROCESSING_INSTRUCTION:
                    String name = pool.getLocalName(nameCodes[i]);
                    out.writeUTF(name);
                    String data = comments.subSequence(alpha[i], alpha[i] + beta[i]).toString();
                    writeText(data, out);
                    break;

                default:
                    break;
            }
        }

        out.flush();


    }

    /**
     * Big-endian and truncated to the given byte count; the reader must use the same length, which
     * comes from the option byte.
     */
    private void writeVariableInt(DataOutputStream out, int value, int bytes) throws IOException {
        if (bytes == 4) {
            out.writeInt(value);
        } else if (bytes == 3) {
            out.writeByte(value >>> 16);
            out.writeByte(value >>> 8);
            out.writeByte(value);
        } else if (bytes == 2) {
            out.writeByte(value >>> 8);
            out.writeByte(value);
        } else if (bytes == 1) {
            out.writeByte(value);
        }
    }

    /**
     * Create an index of used namecodes and write the resulting name table
     *
     * @param out      the output stream
     * @param enames   element names
     * @param etypes   element type codes
     * @param anames   attribute names
     * @param atypes   attribute type codes
     */

    private void handleNames(DataOutputStream out, int[] enames, int[] etypes, int[] anames, int[] atypes) throws IOException {
        // Indexing every name before the table is written fixes its size. Later allocateNameCode
        // calls during node output only return existing codes.
        indexNames(enames, -1);
        indexNames(etypes, -1);
        indexNames(anames, -1);
        indexNames(atypes, -536870913);
        out.writeInt(names.size());

        HashMap<String, Short> uris = new HashMap<String, Short>(16);
        List<String> uriList = new ArrayList<String>(16);
        HashMap<String, Short> prefixes = new HashMap<String, Short>(16);
        List<String> prefixList = new ArrayList<String>(16);

        // Each name becomes a prefix index, a URI index and a local name. Prefixes and URIs are
        // numbered in order of first appearance and stored as shorts, so more than 32767 distinct
        // values would wrap.
        for (Object name : names) {
            String[] triple = (String[]) name;
            Short prefixCode = prefixes.get(triple[0]);
            if (prefixCode == null) {
                prefixCode = (short) prefixes.size();
                prefixes.put(triple[0], prefixCode);
                prefixList.add(triple[0]);
            }
            Short uriCode = uris.get(triple[1]);
            if (uriCode == null) {
                uriCode = (short) uris.size();
                uris.put(triple[1], uriCode);
                uriList.add(triple[1]);
            }
            out.writeShort(prefixCode);
            out.writeShort(uriCode);
            if (triple[2] == null) {
                triple[2] = "";
            }
            out.writeUTF(triple[2]);
        }

        out.writeInt(prefixes.size());
        for (String prefix : prefixList) {
            out.writeUTF(prefix);
        }

        out.writeInt(uris.size());
        for (String uri : uriList) {
            out.writeUTF(uri);
        }
    }


    /**
     * Codes below zero mean "no name" and are skipped. The mask is applied before mapping, so the
     * node pass must apply the same mask.
     */
    private void indexNames(int[] codes, int mask) {
        if (codes == null) {
            return;
        }
        for (int code : codes) {
            if (code >= 0) {
                allocateNameCode(code & mask);
            }
        }

    }

    /**
     * Allocate an internal name code for a name that is used in the document.
     *
     * @param oldNameCode the external name code, from the namepool used in the input document
     * @return the internal name code, which will be used as subscript in the name table
     */


    private int allocateNameCode(int oldNameCode) {
        // The map defaults to -1 (set in the constructor), which signals a name that has not been
        // seen yet.
        int nc = nameCodeMap.get(oldNameCode);
        if (nc != -1) {
            return nc;
        } else {
            NamespaceBinding binding = pool.getNamespaceBinding(oldNameCode);
            String prefix = binding.getPrefix();
            String uri = binding.getURI();
            String localName = pool.getLocalName(oldNameCode);
            String[] triple = new String[]{prefix, uri, localName};
            int newNameCode = names.size();
            names.add(triple);
            nameCodeMap.put(oldNameCode, newNameCode);
            return newNameCode;
        }

    }

    /**
     * Ascertain the number of bytes needed to represent an integer
     *
     * @param i the integer to be represented
     * @return the length in bytes (1, 2, 3, or 4)
     */

    private int integerLength(int i) {
        if (i < 0) {
            return 4;
        } else if (i < 255) {
            return 1;
        } else if (i < 65535) {
            return 2;
        } else if (i < 0x1000000) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Write the definition of an attribute
     *
     * @param out         the output stream
     * @param nc          the name (alias) code of the attribute
     * @param typeCode    the type annotation of the attribute
     * @param isId        true if this is an ID attribute
     * @param isIdref     true if this is an IDREF attribute
     * @param value       the string value of the attribute
     * @throws IOException if an I/O error occurs
     */

    private void writeAttribute(DataOutputStream out, int nc, int typeCode, boolean isId, boolean isIdref, String value) throws IOException {
        // Attribute option byte: bits 6-7 hold the name length minus one, bits 4-5 the type length
        // (only when there is a type code), bit 3 marks a non-empty value, bit 1 marks IDREF and
        // bit 0 marks ID.
        int nameCodeSize = integerLength(nc);
        int options = (nameCodeSize - 1) << 6;
        int typeCodeSize = integerLength(typeCode);
        if (typeCode >= 0) {
            options |= ((typeCodeSize & 3) << 4);
        }
        options |= (isId ? 1 : 0);
        options |= (isIdref ? 2 : 0);
        // The flag is based on the value before mangling, so an empty value is never passed to the
        // mangler.
        options |= (value.length() > 0 ? 8 : 0);


        out.writeByte(options);

        writeVariableInt(out, nc, nameCodeSize);

        if (typeCode >= 0) {
            writeVariableInt(out, typeCode, typeCodeSize);
        }

        if (value.length() > 0) {
            if (mangler != null) {
                value = mangler.mangle(value).toString();
            }
            try {
                out.writeUTF(value);
            } catch (UTFDataFormatException err) {
                out.writeUTF("");
                writeText(value, out);
            }
        }

    }

    /**
     * Write a string as a count of chunks followed by the chunks, each of up to 10000
     * characters in UTF data format
     *
     * @param chars the sequence of characters to be written
     * @param out   the DataOutputStream to write to
     * @throws IOException if an I/O error occurs while writing
     */

    private void writeText(CharSequence chars, DataOutputStream out) throws IOException {
        if (chars == null) {
            chars = "";
        }
        int length = chars.length();
        // Rounds up: for example, 25000 characters gives 3 chunks of 10000, 10000 and 5000, and an
        // empty string gives a count of 0. Ten thousand characters fit within the writeUTF limit
        // even when each takes three bytes.
        int globs = (length + 9999) / 10000;
        int start = 0;
        out.writeInt(globs);
        for (int i = 0; i < globs; i++) {
            out.writeUTF(chars.subSequence(start, Math.min(start + 10000, length)).toString());
            start += 10000;
        }
    }


    /**
     * Method to build a document from a source file
     *
     * @param in         the input file
     * @param stripSpace true if all whitespace text nodes are to be stripped
     * @return a DocumentInfo representing the source document
     * @throws XPathException if parsing or tree building fails
     */

    private static DocumentInfo build(File in, boolean stripSpace) throws XPathException {
        Source source = new StreamSource(in.toURI().toString());
        ParseOptions options = new ParseOptions();
        if (stripSpace) {
            options.setStripSpace(Whitespace.ALL);
        }
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        try {
            return config.buildDocument(source, options);
        } catch (XPathException e) {
            XPathException err = e;
            Throwable cause = err.getException();
            // A parse error is reported only when a runtime exception lies underneath it.
            // Otherwise the innermost nested XPathException is reported. The original exception is
            // rethrown in both cases.
            if (cause != null && (cause instanceof SAXParseException)) {
                SAXParseException spe = (SAXParseException) cause;
                cause = spe.getException();
                if (cause instanceof RuntimeException) {
                    config.reportFatalError(err);
                }
            } else {
                while (err.getException() instanceof XPathException) {
                    err = (XPathException) err.getException();
                }
                config.reportFatalError(err);
            }
            throw err;
        }
    }


    /**
     * Method to build a PTree file from a source document
     *
     * @param in      the input source
     * @param options Options for building the source tree
     * @param out     the OutputStream to be used
     * @throws net.sf.saxon.trans.XPathException if parsing or tree building fails
     *
     * @throws java.io.IOException if an I/O error occurs while writing
     */

    public static void copyToPTree(Source in, ParseOptions options, OutputStream out)
            throws XPathException, IOException {
        DataOutputStream outs = new DataOutputStream(out);
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        ParseOptions opt2 = new ParseOptions(options);
        // The writer reads tiny tree arrays directly, so the tiny tree model is forced whatever
        // the caller's options are.
        opt2.setModel(TreeModel.TINY_TREE);
        TinyDocumentImpl doc = (TinyDocumentImpl) config.buildDocument(in, opt2);
        new PTreeWriter(config).writeTree(doc.getTree(), outs);
    }


    /**
     * Main method to build a tree, and create a persisted version of it in compact form once built.
     *
     * @param args the command-line arguments to the class. These should be <br />
     *             [-strip] source.xml out.tree <br />
     * @throws Exception if a failure occurs
     */

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Format: java com.welromex.PTreeWriter [-strip] source.xml out.tree");
            System.exit(2);
        }
        int argIndex = 0;
        boolean stripSpace = false;
        int version = 0;

        // Only the first argument is checked for "-strip"; the input and output paths must follow
        // it.
        if (args[argIndex].equals("-strip")) {
            stripSpace = true;
            argIndex++;
        }

        File in = new File(args[argIndex++]);
        DocumentInfo doc = PTreeWriter.build(in, stripSpace);
        File out = new File(args[argIndex]);
        DataOutputStream outs = new DataOutputStream(new FileOutputStream(out));
        TinyTree tree = ((TinyDocumentImpl) doc).getTree();
        PTreeWriter writer = new PTreeWriter((ProfessionalConfiguration) doc.getConfiguration());
        writer.setPTreeVersion(version);
        writer.writeTree(tree, outs);
        outs.close();

    }
}
