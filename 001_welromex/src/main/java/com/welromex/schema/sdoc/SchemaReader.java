package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.StandardSchemaResolver;
import com.welromex.schema.SchemaCompiler;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AllElementsSpaceStrippingRule;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Utility class to provide a static method that reads a schema document and builds an in-memory tree
 * representation using subclasses of {@link SchemaElement}
 */


public abstract class SchemaReader {

    /**
     * Private constructor prevents instantiation
     */

    private SchemaReader() {
    }

    /**
     * Get a Source object for a schema document given its location and the namespace expected
     *
     * @param baseURI         the base URI (the URI of the schema document or module containing the
     *                        xsd:include or xsd:import declaration)
     * @param relativeURI     the relative URI of the schema document to be located
     * @param pipe            pipelineConfiguration
     * @param targetNamespace typically the targetNamespace of the referencing schema document, assuming that
     *                        this namespace is to be imported
     * @return a Source object representing a newly-loaded schema document
     * @throws SchemaException
     *          if any errors occur
     */
    public static javax.xml.transform.Source getSource(
            String baseURI, String relativeURI, PipelineConfiguration pipe,
            String targetNamespace)
            throws SchemaException {
        try {
            // The parameter order is target namespace, base URI, schema location.
            String[] s = {relativeURI};

            SchemaURIResolver resolver = pipe.getSchemaURIResolver();
            // A null array from the configured resolver means it declined to handle the request;
            // the standard resolver is then tried. An empty array is treated differently: it is
            // passed on as "nothing found".
            Source[] sources = resolver.resolve(targetNamespace, baseURI, s);
            if (sources == null) {
                // The cast assumes the configuration is an EnterpriseConfiguration; any other
                // configuration fails here with a ClassCastException.
                resolver = new StandardSchemaResolver(
                        (EnterpriseConfiguration) pipe.getConfiguration());
                sources = resolver.resolve(targetNamespace, baseURI, s);
            }
            // An empty result yields null so the caller can skip an unresolvable location; more
            // than one source for a single location is rejected.
            if (sources.length == 0) {
                return null;
            } else if (sources.length != 1) {
                throw new UnsupportedOperationException(
                        "SchemaURIResolver is currently restricted to return one source for each schemaLocation");
            }
            return sources[0];
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Get Source objects for schema documents given their locations and the namespace expected
     *
     * @param baseURI         the base URI (the URI of the schema document or module containing the
     *                        xsd:include or xsd:import declaration)
     * @param relativeURIs    the relative URIs of the schema documents to be located
     * @param pipe            pipelineConfiguration
     * @param targetNamespace typically the targetNamespace of the referencing schema document, assuming that
     *                        this namespace is to be imported
     * @return the Source objects representing the schema documents
     * @throws SchemaException
     *          if any errors occur
     */
    public static Source[] getSources(
            String baseURI, String[] relativeURIs, PipelineConfiguration pipe,
            String targetNamespace)
            throws SchemaException {
        try {
            SchemaURIResolver resolver = pipe.getSchemaURIResolver();
            // Unlike getSource, the array is returned as is, so an empty array or one of any
            // length reaches the caller unchecked.
            Source[] sources = resolver.resolve(targetNamespace, baseURI, relativeURIs);
            if (sources == null) {
                resolver = new StandardSchemaResolver(
                        (EnterpriseConfiguration) pipe.getConfiguration());
                sources = resolver.resolve(targetNamespace, baseURI, relativeURIs);
            }
            return sources;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Read a single schema document
     *
     * @param source  Source object representing the schema document
     * @param compiler SchemaCompiler for this schema
     * @param pipe     Pipeline configuration information
     * @param referrer If this is invoked from an xsd:include or xsd:import, the element that triggered this
     * @return the SchemaDocument object representing the schema document
     * @throws SchemaException if the document cannot be loaded, is not a schema, or contains errors
     */
    public static SchemaDocument read(Source source, SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer)
            throws SchemaException {
        boolean tracing = pipe.getConfiguration().isTiming();
        if (tracing) {
            pipe.getConfiguration().getStandardErrorOutput().println(
                    "Loading schema document " + source.getSystemId());
        }
        SchemaDocument schemaDocument = buildSchemaDocument(source, compiler, pipe, referrer);
        AxisIterator children =
                schemaDocument.getDocument().iterateAxis(AxisInfo.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        // Only the first element child is examined; null when the document has no element, which
        // the check below reports at line 1.
        NodeInfo top = children.next();
        if (!(top instanceof XSDSchema)) {
            SchemaException err = new SchemaException("Outermost element of schema document must be xs:schema");
            ExpressionLocation loc = new ExpressionLocation();
            loc.setSystemId(source.getSystemId());
            loc.setLineNumber(top == null ? 1 : top.getLineNumber());
            err.setLocator(loc);
            // The listener is told first so it sees the error with its location; anything it
            // throws is ignored because the same error is thrown just after.
            try {
                pipe.getErrorListener().fatalError(err);
            } catch (TransformerException te) {
            }
            throw err;
        }
        // The compiler must know the pipeline and the document being read before validation, since
        // validating may read included or imported documents.
        compiler.setPipelineConfiguration(pipe);
        compiler.setBeingRead(source.getSystemId());
        ((XSDSchema) top).processAllAttributes();
        ((XSDSchema) top).validateSubtree(compiler);
        // The document is recorded as read even when it has errors, before the error count is
        // checked.
        compiler.markAsRead(source.getSystemId(), (XSDSchema) top);
        int errors = ((XSDSchema) top).getErrorCount();
        if (errors > 0) {
            // For example, 1 gives "One error was" and 3 gives "3 errors were".
            String message = (errors == 1 ? "One error was" : (errors + " errors were"));
            throw new SchemaException(message + " found while processing the schema");
        }
        if (tracing) {
            pipe.getConfiguration().getStandardErrorOutput().println(
                    "Finished loading schema document " + source.getSystemId());
        }
        return schemaDocument;
    }

    /**
     * Build the tree representation of a schema document supplied as a Source object.
     * Whitespace text nodes and comments are stripped while the tree is built.
     *
     * @param source   the source file representing the document
     * @param compiler the SchemaCompiler
     * @param pipe     the pipeline configuration
     * @param referrer If this is invoked from an xsd:include or xsd:import, the element that triggered this
     * @return the SchemaDocument wrapping the root of the document tree
     * @throws SchemaException if the required document cannot be loaded or parsed, or is empty
     */

    public static SchemaDocument buildSchemaDocument(
              Source source, SchemaCompiler compiler,
              PipelineConfiguration pipe, SchemaElement referrer)
            throws SchemaException {

        SchemaNodeFactory nodeFactory =
                new SchemaNodeFactory(compiler, pipe, referrer);
        LinkedTreeBuilder schemaBuilder = new LinkedTreeBuilder(pipe);
        schemaBuilder.setSystemId(source.getSystemId());
        schemaBuilder.setNodeFactory(nodeFactory);
        schemaBuilder.setLineNumbering(true);
        // Events pass from the comment stripper to the start-tag buffer, then the version control
        // filter, then the whitespace stripper, and finally the tree builder. Every
        // whitespace-only text node is dropped, whatever element holds it.
        Stripper stripper = new Stripper(AllElementsSpaceStrippingRule.getInstance(), schemaBuilder);
        VersionControlFilter vcFilter = new VersionControlFilter(compiler, stripper);
        StartTagBuffer startTagBuffer = new StartTagBuffer(vcFilter);
        // The buffer and the filter refer to each other, so the filter can consult the buffered
        // start tag and the buffer forwards to the filter.
        vcFilter.setStartTagBuffer(startTagBuffer);
        startTagBuffer.setUnderlyingReceiver(vcFilter);
        CommentStripper commentStripper = new CommentStripper(startTagBuffer);

        if (source instanceof NodeInfo) {
            String base = ((NodeInfo) source).getBaseURI();
            // When a tree is supplied as the source, its base URI takes precedence over the system
            // ID for locations.
            if (!base.equals(source.getSystemId())) {
                schemaBuilder.setSystemId(base);
            }
            // Locations are copied from the source nodes, so error messages point into the
            // original tree.
            LocationCopier copier = new LocationCopier((NodeInfo) source instanceof DocumentInfo);
            pipe.setLocationProvider(copier);
            pipe.setComponent(CopyInformee.class.getName(), copier);
        }

        XMLReader parser;
        Configuration config = pipe.getConfiguration();
        // The configuration's options are copied, so the changes made here never leak into the
        // shared configuration.
        ParseOptions options = new ParseOptions(config.getParseOptions());
        options.setSchemaValidationMode(Validation.PRESERVE);

        DocumentImpl doc;
        try {

            commentStripper.setPipelineConfiguration(pipe);

            // The pooled style parser is used only for plain Java sources with no reader set in
            // the options; trees and DOM sources are sent without a parser.
            if (Configuration.getPlatform().isJava() &&
                    options.getXMLReader() == null &&
                    !(source instanceof NodeInfo) &&
                    !(source instanceof DOMSource)) {

                parser = config.getStyleParser();
                options.setXMLReader(parser);
                if (options.getEntityResolver() != null && parser.getEntityResolver() == null) {
                    parser.setEntityResolver(options.getEntityResolver());
                }
                options.setDTDValidationMode(Validation.STRIP);
                Sender.send(source, commentStripper, options);
                // The parser goes back to the pool only after a successful send; if parsing
                // throws, it is not returned.
                config.reuseStyleParser(parser);
            } else {
                Sender.send(source, commentStripper, options);
            }
            doc = (DocumentImpl) schemaBuilder.getCurrentRoot();
            // The root is taken before reset, which clears the builder's state.
            schemaBuilder.reset();

        } catch (XPathException err) {
            Throwable cause = err.getException();
            if (cause != null) {
                // A SAXParseException may wrap the real error raised inside the tree-building
                // pipeline; a SchemaException found there is rethrown as is, so its message and
                // location survive.
                if (cause instanceof SAXParseException) {
                    SAXParseException spe = (SAXParseException) cause;
                    cause = spe.getException();
                    if (cause != null) {
                        if (cause instanceof SchemaException) {
                            throw (SchemaException) cause;
                        }
                        if (cause instanceof RuntimeException) {
                            cause.printStackTrace();
                        }
                        throw new SchemaException(cause);
                    } else {
                        throw new SchemaException("Failed to parse schema document");
                    }

                } else if (cause instanceof TransformerConfigurationException) {
                    // The cast assumes every TransformerConfigurationException arriving here is a
                    // SchemaException.
                    throw (SchemaException) cause;

                } else {
                    throw new SchemaException(cause);
                }
            } else {
                throw new SchemaException(err);
            }
        } finally {
            // The source is closed only when the options ask for it, whether parsing succeeded or
            // failed.
            if (options.isPleaseCloseAfterUse()) {
                ParseOptions.close(source);
            }
        }

        // A parse that succeeds but produces no document element is still rejected.
        if (doc.getDocumentElement() == null) {
            throw new SchemaException("Schema document is empty or absent");
        }
        return new SchemaDocument(doc);
    }

}
