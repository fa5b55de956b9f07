/*
 * Packages a stylesheet and every module it reaches through xsl:include and xsl:import into one
 * ZIP file, with each module stored as a PTree entry named by a numeric code plus ".pxsl". archive
 * works breadth-first: uriMap gives each module a code, and queue holds modules that have a code
 * but are not yet written. While a module is parsed, ImportIncludeFilter rewrites each include or
 * import href to the entry name of its target, and registers and enqueues any target not seen
 * before. So the queue grows during the loop, and a module reached more than once is written only
 * once.
 */
package com.welromex.ptree;

import com.welromex.config.ProfessionalConfiguration;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.FilterFactory;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * This class packages a stylesheet module together with all its imports and includes
 * as a collection of PTree files, stored within a single ZIP file
 */
public class StylesheetPackager {

    /**
     * Maps an absolute module URI to its entry code. Codes are taken from uriMap.size(), so they
     * run 0, 1, 2 in the order modules are first seen.
     */
    private HashMap<URI, Integer> uriMap = new HashMap<URI, Integer>();
    /**
     * Filled by the filter while an earlier module is being parsed.
     */
    private Queue<URI> queue = new LinkedList<URI>();
    private ProfessionalConfiguration config;
    private TextMangler mangler = new TextObfuscator(92);

    /**
     * Archive a stylesheet together with all its imports and includes
     *
     * @param inputfile   input stylesheet file
     * @param outputfile  output PTree collection, stored within a ZIP file
     * @throws XPathException if any error occurs.
     */

    public void archive(String inputfile, String outputfile) throws XPathException {
        try {
            config = new ProfessionalConfiguration();
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputfile));
            URI inputURI = new File(inputfile).toURI();
            // The top-level stylesheet is always entry 0.pxsl, the entry PackageURIResolver opens
            // when it is given the ZIP path.
            uriMap.put(inputURI, 0);
            queue.add(inputURI);
            while (!queue.isEmpty()) {
                inputURI = queue.remove();
                int filecode = uriMap.get(inputURI);

                // The entry is opened before parsing, and the tree is written into it once the
                // parse below has finished.
                out.putNextEntry(new ZipEntry(filecode + ".pxsl"));
                DataOutputStream outs = new DataOutputStream(out);

                // The filter resolves relative hrefs against this URI, so each module gets its own
                // filter.
                final URI inputURIFinal = inputURI;
                ParseOptions options = new ParseOptions(config.getParseOptions());
                FilterFactory factory = new FilterFactory() {
                    public ProxyReceiver makeFilter(Receiver next) {
                        return new ImportIncludeFilter(next, inputURIFinal);
                    }
                };
                options.addFilter(factory);

                // The filter runs during this parse, so hrefs in the built tree are already
                // rewritten, and any new targets are queued before the loop test runs again.
                DocumentInfo doc = config.buildDocument(new StreamSource(inputURI.toString()), options);
                TinyTree tree = ((TinyDocumentImpl) doc).getTree();
                PTreeWriter writer = new PTreeWriter(config);
                writer.setPTreeVersion(0);
                writer.setTextMangler(mangler);
                writer.writeTree(tree, outs);
                // outs is flushed rather than closed, because closing it would also close the
                // ZipOutputStream that later entries still need.
                outs.flush();
                out.closeEntry();
            }
            out.close();
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    public class ImportIncludeFilter extends ProxyReceiver {
        private NodeName currentElement;
        private int hrefAttribute;
        private URI baseURI;

        public ImportIncludeFilter(Receiver next, URI baseURI) {
            super(next);
            this.baseURI = baseURI;
            hrefAttribute = config.getNamePool().allocate("", "", "href");
        }

        @Override
        public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties) throws XPathException {
            super.startElement(elemName, typeCode, locationId, properties);
            // Recorded after forwarding, so the attribute events that follow are checked against
            // their own element.
            currentElement = elemName;
        }

        @Override
        public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, int locationId, int properties)
                throws XPathException {
            if ((currentElement.equals(XSL_INCLUDE) || currentElement.equals(XSL_IMPORT)) && nameCode.equals(HREF) ){
                String newName = convertFileName(value.toString());
                super.attribute(nameCode, typeCode, newName, locationId, properties);
            } else {
                super.attribute(nameCode, typeCode, value, locationId, properties);
            }
        }

        private String convertFileName(String oldName) {
            // Example: base file:/a/main.xsl with href lib/b.xsl gives file:/a/lib/b.xsl. A later
            // reference from any module that resolves to the same URI reuses its code.
            URI abs = baseURI.resolve(oldName);
            Integer fileCode = uriMap.get(abs);
            if (fileCode != null) {
                return fileCode + ".pxsl";
            } else {
                // With main at 0 and one import at 1, a new target gets code 2 and becomes
                // "2.pxsl".
                int code = uriMap.size();
                uriMap.put(abs, code);
                queue.add(abs);
                return code + ".pxsl";
            }

        }
    }

    private static FingerprintedQName XSL_INCLUDE = new FingerprintedQName("xsl", NamespaceConstant.XSLT, "include", StandardNames.XSL_INCLUDE);
    private static FingerprintedQName XSL_IMPORT  = new FingerprintedQName("xsl", NamespaceConstant.XSLT, "import", StandardNames.XSL_IMPORT);
    private static NoNamespaceName HREF = new NoNamespaceName("href");


    /**
     * args[0] is the input stylesheet and args[1] is the output ZIP. An XPathException is printed
     * instead of being rethrown.
     */
    public static void main(String[] args) {
        try {
            StylesheetPackager packager = new StylesheetPackager();            
            packager.archive(args[0], args[1]);

        } catch (XPathException e) {
            e.printStackTrace();
        }

    }
}
