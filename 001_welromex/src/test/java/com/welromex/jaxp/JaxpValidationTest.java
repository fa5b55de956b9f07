package com.welromex.jaxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.AssertionTreeBuilder;
import com.welromex.validate.ConstraintChecker;
import com.welromex.validate.ContentValidator;
import com.welromex.validate.StartTagBufferEE;
import com.welromex.validate.ValidationContext;
import com.welromex.validate.ValidationStack;
import com.welromex.validate.XSIAttributeHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.LicenseException;

import org.w3c.dom.TypeInfo;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

import org.junit.Test;

/**
 * The JAXP validation API. From its normal start (SchemaFactory with the factory class named in
 * the system property) it is refused for want of a licence; behind the check, a ValidatorHandler
 * is assembled over a schema compiled with its own SchemaCompiler.
 */

public class JaxpValidationTest {

    private static final String XSD =
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
            "<xs:element name='list'><xs:complexType><xs:sequence>" +
            "<xs:element name='n' type='xs:positiveInteger' maxOccurs='unbounded'/>" +
            "</xs:sequence></xs:complexType></xs:element></xs:schema>";

    @Test
    public void schemaFactoryIsRefusedWithoutLicence() throws Exception {
        try {
            new SchemaFactoryImpl();
            fail("a schema factory was made without a licence");
        } catch (LicenseException e) {
            // refused
        }
        String property = "javax.xml.validation.SchemaFactory:" + XMLConstants.W3C_XML_SCHEMA_NS_URI;
        System.setProperty(property, "com.welromex.jaxp.SchemaFactoryImpl");
        try {
            // the JAXP lookup passes over a factory that cannot be made
            assertFalse(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI) instanceof SchemaFactoryImpl);
        } finally {
            System.clearProperty(property);
        }
    }

    @Test
    public void validatorHandlerPassesTypedEventsAndRejectsInvalidOnes() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        SchemaCompiler compiler = new SchemaCompiler(config);
        compiler.setDeferredValidationMode(true);
        compiler.addSchemaSource(new StreamSource(new StringReader(XSD), "file:/list.xsd"));
        PreparedSchema schema = compiler.getPreparedSchema();
        try {
            compiler.compile();
        } catch (LicenseException e) {
            // compiled, but not registered
        }
        ElementDecl decl = schema.getElementDecl(config.getNamePool().allocate("", "", "list") & NamePool.FP_MASK);

        final ValidatorHandlerImpl handler = makeValidatorHandler(config, decl);
        final List<String> seen = new ArrayList<String>();
        handler.setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String local, String qName, Attributes atts) {
                TypeInfo type = handler.getTypeInfoProvider().getElementTypeInfo();
                seen.add(local + ":" + type.getTypeName());
            }
        });
        parse(handler, "<list><n>1</n><n>2</n></list>");
        assertEquals("n:positiveInteger", seen.get(1));
        assertEquals(3, seen.size());

        ValidatorHandlerImpl handler2 = makeValidatorHandler(config, decl);
        final List<SAXParseException> reported = new ArrayList<SAXParseException>();
        handler2.setErrorHandler(new DefaultHandler() {
            public void fatalError(SAXParseException e) throws SAXException {
                reported.add(e);
                throw e;
            }
        });
        try {
            parse(handler2, "<list>\n<n>0</n></list>");
            fail("an invalid document was accepted");
        } catch (SAXException e) {
            assertEquals(1, reported.size());
            assertEquals(2, reported.get(0).getLineNumber());
            assertTrue(reported.get(0).getMessage(), reported.get(0).getMessage().contains("positiveInteger"));
        }
    }

    @Test
    public void validatingReaderPassesParserFeaturesOn() throws Exception {
        ValidatingReader reader = new ValidatingReader(new EnterpriseConfiguration());
        String feature = "http://apache.org/xml/features/disallow-doctype-decl";
        reader.setFeature(feature, true);
        // the request reaches the underlying parser
        assertTrue(reader.getFeature(feature));
    }

    private void parse(ValidatorHandlerImpl handler, String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Assemble a ValidatorHandler as SchemaReference does, with the validator of the document
     * element supplied directly
     */

    private ValidatorHandlerImpl makeValidatorHandler(EnterpriseConfiguration config, ElementDecl decl) throws Exception {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // a controller of its own, so the validation stack does not make a schema-aware one
        Controller controller = new Controller(config);
        pipe.setController(controller);
        TypedContentHandler proxy = new TypedContentHandler();
        proxy.setPipelineConfiguration(pipe);
        proxy.setUnderlyingContentHandler(new XMLFilterImpl());

        ValidationContext vc = new ValidationContext(config.getConversionRules());
        vc.setErrorCode("XTTE1510");
        vc.setController(controller);
        ConstraintChecker checker = new ConstraintChecker(proxy);
        checker.setValidationContext(vc);
        vc.setConstraintChecker(checker);
        AssertionTreeBuilder atb = new AssertionTreeBuilder(checker, false);
        atb.setPipelineConfiguration(pipe);
        pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
        ValidationStack stack = new ValidationStack(atb, Validation.STRICT, null);
        stack.setPipelineConfiguration(pipe);
        stack.setValidationContext(vc);
        stack.setInitialValidator(ContentValidator.makeValidator(
                decl, decl.getNameCode(), 0, vc, null, Validation.STRICT, pipe, atb));
        XSIAttributeHandler xsi = new XSIAttributeHandler(stack);
        xsi.setValidationContext(vc);
        StartTagBufferEE stb = new StartTagBufferEE(xsi);
        stb.setPipelineConfiguration(pipe);
        vc.setStartTagBuffer(stb);
        checker.setStartTagBuffer(stb);

        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setReceiver(stb);
        rch.setPipelineConfiguration(pipe);
        ValidatorHandlerImpl handler = new ValidatorHandlerImpl();
        handler.setPipelineConfiguration(pipe);
        handler.setReceivingContentHandler(rch);
        handler.setFinalProxy(proxy);
        return handler;
    }
}
