package com.welromex.serialize;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ptree.PTreeEmitter;

import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TransformerReceiver;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.query.SequenceWrapper;
import net.sf.saxon.serialize.BinaryTextDecoder;
import net.sf.saxon.serialize.CharacterMapExpander;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.serialize.HTML40Emitter;
import net.sf.saxon.serialize.HTML50Emitter;
import net.sf.saxon.serialize.HTMLEmitter;
import net.sf.saxon.serialize.HexCharacterReferenceGenerator;
import net.sf.saxon.serialize.XHTML1Emitter;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * The SerializerFactoryPE extends the standard functionality for creating serializers if using
 * the Professional Edition of Saxon.
 */
public class SerializerFactoryPE extends SerializerFactory {

    public SerializerFactoryPE(ProfessionalConfiguration config) {
        super(config);
    }

    @Override
    protected Receiver createSaxonSerializationMethod(String method, Properties props, PipelineConfiguration pipe, CharacterMapExpander characterMapExpander, ProxyReceiver normalizer) throws XPathException {
        // custom serialization methods require a licence for the professional feature
        pipe.getConfiguration().checkLicensedFeature(8, "custom serialization");

        // The licence check above runs before the method name is examined, so an unknown method is
        // reported only once the feature is licensed.
        if ("{http://saxon.sf.net/}xquery".equals(method)) {
            Emitter emitter = new XQueryEmitter();
            emitter.setPipelineConfiguration(pipe);
            props.setProperty("omit-xml-declaration", "yes");  // suppress this, it would be nonsense
            // Like the binary methods below, the bare emitter is returned, so that the caller hands
            // it the output stream and properties; no indenter, CDATA filter, character map or
            // normalizer is put in front of it.
            return emitter;

        } else if ("{http://saxon.sf.net/}base64Binary".equals(method)) {

            Emitter emitter = new Base64BinaryEmitter();
            emitter.setPipelineConfiguration(pipe);
            props.setProperty("omit-xml-declaration", "yes");  // suppress this, it would be nonsense
            return emitter;

        } else if ("{http://saxon.sf.net/}hexBinary".equals(method)) {

            Emitter emitter = new HexBinaryEmitter();
            emitter.setPipelineConfiguration(pipe);
            props.setProperty("omit-xml-declaration", "yes");  // suppress this, it would be nonsense
            return emitter;

        } else if ("{http://saxon.sf.net/}ptree".equals(method)) {

            // No output properties are changed for this method.
            return new PTreeEmitter(pipe);

        } else {
            // Any other name in the Saxon namespace is rejected with SXCH0004.
            XPathException err = new XPathException("Unknown serialization method " + method);
            err.setErrorCode("SXCH0004");
            throw err;
        }
    }

    /**
     * Create an HTML indenter at the appropriate point in the output pipeline
     *
     * @param next             the Receiver to which the HTML Indenter sends its output
     * @param outputProperties the serialization properties
     * @return the HTML Indenter
     */

    @Override
    protected ProxyReceiver newHTMLIndenter(Receiver next, Properties outputProperties) {

        HTMLIndenterPE r = new HTMLIndenterPE(next, "html");
        r.setOutputProperties(outputProperties);
        return r;

    }

    @Override
    public Receiver addHtml5Component(Receiver target, Properties outputProperties) {
        // After this wrapping, events pass first through XHTMLPrefixRemover, then
        // NamespaceReducer, then the original target.
        target = new NamespaceReducer(target);
        target = new XHTMLPrefixRemover(target);
        return target;
    }

    @Override
    protected ProxyReceiver newXHTMLIndenter(Receiver next, Properties outputProperties) {

        // This is the same indenter class as for HTML; only the method name passed to it differs.
        HTMLIndenterPE r = new HTMLIndenterPE(next, "xhtml");
        r.setOutputProperties(outputProperties);
        return r;
    }

    /**
     * Create an XML indenter at the appropriate point in the output pipeline
     *
     * @param next             the Receiver to which the XML Indenter sends its output
     * @param outputProperties the serialization properties
     * @return the XML Indenter
     */

    @Override
    protected ProxyReceiver newXMLIndenter(XMLEmitter next, Properties outputProperties) {
        XMLIndenterPE r = new XMLIndenterPE(next);
        r.setOutputProperties(outputProperties);
        return r;
    }

    @Override
    protected Emitter newXMLEmitter(Properties properties) {
        XMLEmitter emitter = new XMLEmitter();
        // Only a trimmed value of exactly "decimal" changes the generator; any other value keeps
        // the emitter's default.
        String rep = properties.getProperty(SaxonOutputKeys.CHARACTER_REPRESENTATION);
        rep = Whitespace.trim(rep);
        if (rep != null && "decimal" .equals(rep)) {
            emitter.setCharacterReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
        }
        return emitter;
    }

    /**
     * Make an HTMLEmitter
     */

    @Override
    protected Emitter newHTMLEmitter(Properties properties) {
        HTMLEmitter emitter;
        if (SaxonOutputKeys.isHtmlVersion5orVersion5(properties)) {
            emitter = new HTML50Emitter();
        } else {
            emitter = new HTML40Emitter();
        }
        setCharacterRepresention(emitter, properties);
        return emitter;
    }

    /**
     * Configure an emitter (for XML or XHTML) to use an appropriate CharacterReferenceGenerator
     *
     * @param emitter    The XML or XHTML emitter
     * @param properties The serialization properties
     */

    private void setCharacterRepresention(XMLEmitter emitter, Properties properties) {
        // The property is read as "nonASCII;excluded". For example, "decimal" escapes non-ASCII
        // characters as decimal references, "entity;decimal" uses
        // HTMLEntityReferenceGenerator.DECIMAL, and "hex;native" treats the excluded part as
        // "entity" and uses hex references. With no semicolon both parts take the same value. An
        // absent property leaves the emitter unchanged.
        String rep = properties.getProperty(SaxonOutputKeys.CHARACTER_REPRESENTATION);
        if (rep != null) {
            String nonASCIIrep;
            String excludedRep;
            int semi = rep.indexOf(';');
            if (semi < 0) {
                nonASCIIrep = Whitespace.trim(rep);
                excludedRep = nonASCIIrep;
            } else {
                nonASCIIrep = Whitespace.trim(rep.substring(0, semi));
                excludedRep = Whitespace.trim(rep.substring(semi + 1));
            }
            if ("native".equals(excludedRep)) {
                // this doesn't make sense; treat it as asking for the default behaviour
                excludedRep = "entity";
            }
            // Returns before setEscapeNonAscii, so "native" leaves the emitter's escaping setting
            // untouched.
            if ("native".equals(nonASCIIrep)) {
                // means do escaping in the normal way
                return;
            }
            emitter.setEscapeNonAscii(true);
            if ("entity".equals(nonASCIIrep)) {
                // The excluded part only matters when the first part is "entity"; for decimal or
                // hex it is ignored.
                if ("decimal".equals(excludedRep)) {
                    emitter.setCharacterReferenceGenerator(HTMLEntityReferenceGenerator.DECIMAL);
                } else {
                    emitter.setCharacterReferenceGenerator(HTMLEntityReferenceGenerator.HEX);
                }
            } else {
                if ("decimal".equals(nonASCIIrep)) {
                    emitter.setCharacterReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
                } else {
                    // Any value other than entity, decimal or native, including an unrecognized
                    // one, gets hexadecimal references.
                    emitter.setCharacterReferenceGenerator(HexCharacterReferenceGenerator.THE_INSTANCE);
                }
            }
        }
    }

    /**
     * Make an XHTMLEmitter, or an XHTML5Emitter when the version is 5.
     */

    @Override
    protected Emitter newXHTMLEmitter(Properties properties) {
        boolean is5 = SaxonOutputKeys.isHtmlVersion5(properties);
        XMLEmitter emitter = is5 ? (XMLEmitter)new XHTML5Emitter() : new XHTML1Emitter();
        setCharacterRepresention(emitter, properties);
        return emitter;
    }

    /**
     * Add filter to the output pipeline for the text output method. This is a BinaryTextDecoder
     * if recognize-binary="yes", otherwise the original Receiver is returned.
     *
     * @param target             the Receiver to which output is delivered
     * @param outputProperties   the serialization properties
     * @return the BinaryTextDecoder if recognize-binary=yes, or the original Receiver otherwise
     */

    @Override
    public Receiver addTextOutputFilter(Receiver target, Properties outputProperties)
            throws XPathException {
        // Only the exact string "yes" enables decoding; the value is not trimmed.
        boolean recognize = "yes" .equals(outputProperties.getProperty(SaxonOutputKeys.RECOGNIZE_BINARY));
        if (recognize) {
            return new BinaryTextDecoder(target, outputProperties);
        } else {
            return target;
        }
    }

    /**
     * Prepare a stylesheet that is the target of an xsl:result-document, starting at the point
     * where we have a user-supplied result destination
     *
     * @param controller the Controller
     * @param href       URI of the stylesheet
     * @param baseURI    the base URI
     * @param result     the Result object that acts as the destination for the transformation
     *                   using this stylesheet
     * @return a replacement destination to be used instead of the supplied Result object
     */
    @Override
    public Result prepareNextStylesheet(Controller controller, String href, String baseURI, Result result) throws TransformerException {
        // Compiled stylesheets are cached on the current stylesheet, keyed by href and base URI,
        // so repeated result documents reuse one compilation.
        PreparedStylesheet thisStylesheet = (PreparedStylesheet)controller.getExecutable();
        PreparedStylesheet next = thisStylesheet.getCachedStylesheet(href, baseURI);
        if (next == null) {
            Source source = null;
            // A user URIResolver is tried first. The standard resolver is used when none is set or
            // when it returns null.
            if (controller.getURIResolver() != null) {
                source = controller.getURIResolver().resolve(href, baseURI);
            }
            if (source == null) {
                source = controller.getStandardURIResolver().resolve(href, baseURI);
            }
            TransformerFactoryImpl factory = new TransformerFactoryImpl();
            factory.setConfiguration(controller.getConfiguration());
            next = (PreparedStylesheet)factory.newTemplates(source);
            thisStylesheet.putCachedStylesheet(href, baseURI, next);
        }

        TransformerReceiver nextTransformer = new TransformerReceiver((Controller)next.newTransformer());
        nextTransformer.setSystemId(controller.getBaseOutputURI());
        nextTransformer.setPipelineConfiguration(controller.makePipelineConfiguration());
        nextTransformer.setResult(result);
        // Opened before returning, so the caller can send events to it straight away; its output
        // goes to the supplied Result.
        nextTransformer.open();
        return nextTransformer;
    }

    @Override
    public SequenceWrapper newSequenceWrapper(Receiver destination) {
        // Returns the PE wrapper so that map items in a wrapped sequence are expanded into
        // result:map elements.
        return new SequenceWrapperPE(destination);
    }
}
