package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.SchemaException;

public class SchemaDocumentTransformer {

    PreparedStylesheet pss;

    /**
     * The stylesheet is compiled once, here, and each transform call creates its own transformer,
     * so one instance can process many schema documents.
     */
    public SchemaDocumentTransformer(Configuration config, String filename) throws SchemaException {
        compileStylesheet(config, filename);
    }

    private void compileStylesheet(Configuration config, String filename) throws SchemaException {
        try {
            List<String> messages = new ArrayList<String>();
            List<ClassLoader> classLoaders = new ArrayList<ClassLoader>();
            InputStream in = Configuration.locateResource(filename, messages, classLoaders);
            // The filename also serves as the system id, so relative references inside the
            // stylesheet resolve against it.
            StreamSource ss = new StreamSource(in, filename);
            CompilerInfo info = config.getDefaultXsltCompilerInfo();

            pss = PreparedStylesheet.compile(ss, config, info);
        } catch (TransformerConfigurationException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Transform a schema document using the compiled stylesheet, building the result
     * as a tree of schema elements.
     *
     * @param compiler  SchemaCompiler object
     * @param pipe the PipelineConfiguration
     * @param referrer the element referring to the schema document being processed
     * @param input a Source containing the input schema document
     * @param params stylesheet parameters to be set, or null
     * @return the document node of the transformed schema document
     */

    public DocumentInfo transform(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer, Source input, Map<StructuredQName, Sequence> params) throws SchemaException {

        // A new transformer per call keeps parameters set for one document from carrying over to
        // the next.
        Controller transformer = (Controller)pss.newTransformer();

        if (params != null) {
            for (Map.Entry<StructuredQName, Sequence> e : params.entrySet()) {
                transformer.setParameter(e.getKey(), e.getValue());
            }
        }

        LinkedTreeBuilder builder = new LinkedTreeBuilder(pipe);
        // Building the output through SchemaNodeFactory makes the result elements SchemaElement
        // objects that know the referring element.
        builder.setNodeFactory(new SchemaNodeFactory(compiler, pipe, referrer));
        // The base output URI is taken from the input's system id.
        transformer.setBaseOutputURI(input.getSystemId());
        try {
            transformer.transform(input, builder);
        } catch (TransformerException e) {
            throw new SchemaException(e);
        }
        return (DocumentImpl)builder.getCurrentRoot();
    }
}
