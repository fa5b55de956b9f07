package com.welromex.example;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import java.io.File;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XdmItem;

/**
 * A short host program: it does what a host does to load the layer, one job per command.
 * <pre>
 *   transform style.xsl in.xml   XSLT through JAXP, with ProfessionalTransformerFactory
 *   validate schema.xsd in.xml   validation through JAXP, with SchemaFactoryImpl
 *   xquery "query"               XQuery 3.0 through s9api, on an EnterpriseConfiguration
 *   xpath "expression"           XPath 3.0 through s9api, on an EnterpriseConfiguration
 * </pre>
 */

public class Example {

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            // the innermost cause says why: for a gated job, the licence refusal, except for
            // validate, where JAXP drops it and says only that the factory could not be loaded
            Throwable cause = e;
            // The outer exceptions are wrappers; only the innermost cause carries the reason that
            // is printed.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            System.err.println(cause.getClass().getSimpleName() + ": " + cause.getMessage());
            // Exit status 1 means the job failed; 2 means the arguments were not understood.
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        // With no arguments the job is "", which falls through to the usage message.
        String job = args.length == 0 ? "" : args[0];
        if (job.equals("transform") && args.length == 3) {
            // The property is set before newInstance(), so JAXP picks this factory. It is
            // process-wide, so any later TransformerFactory.newInstance() in the same JVM gets it
            // too.
            System.setProperty("javax.xml.transform.TransformerFactory", "com.welromex.config.ProfessionalTransformerFactory");
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.newTransformer(new StreamSource(new File(args[1])))
                    .transform(new StreamSource(new File(args[2])), new StreamResult(System.out));
            // This ends the output with a newline, which the serialized result may lack.
            System.out.println();
        } else if (job.equals("validate") && args.length == 3) {
            // named, so that JAXP does not fall back to the JDK's own factory when this one is refused
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                    "com.welromex.jaxp.SchemaFactoryImpl", Example.class.getClassLoader());
            // An invalid document ends in an exception, so "valid" is printed only when validate()
            // returns normally.
            factory.newSchema(new File(args[1])).newValidator().validate(new StreamSource(new File(args[2])));
            System.out.println("valid");
        } else if (job.equals("xquery") && args.length == 2) {
            XQueryCompiler compiler = new Processor(new EnterpriseConfiguration()).newXQueryCompiler();
            // The version must be set before compile(), since it applies to later compilations
            // only.
            compiler.setLanguageVersion("3.0");
            for (XdmItem item : compiler.compile(args[1]).load().evaluate()) {
                System.out.println(item);
            }
        } else if (job.equals("xpath") && args.length == 2) {
            XPathCompiler compiler = new Processor(new EnterpriseConfiguration()).newXPathCompiler();
            compiler.setLanguageVersion("3.0");
            // The context item is null, so an expression that reads the context item raises a
            // dynamic error.
            for (XdmItem item : compiler.evaluate(args[1], null)) {
                System.out.println(item);
            }
        } else {
            System.err.println("Usage: Example transform style.xsl in.xml | validate schema.xsd in.xml"
                    + " | xquery query | xpath expression");
            System.exit(2);
        }
    }
}
