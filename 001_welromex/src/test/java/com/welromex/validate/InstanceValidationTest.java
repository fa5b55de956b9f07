package com.welromex.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.type.Type;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Untyped;

import org.junit.Test;

/**
 * Validation of instance documents. Validation is licence-gated: the tests begin behind the check,
 * compiling the schema with their own SchemaCompiler and building the validation pipeline
 * themselves (as the configuration does, with the validator of the document element supplied
 * directly); one test shows the configuration passing documents through unvalidated for want of a
 * licence.
 */

public class InstanceValidationTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final List<String> errors = new ArrayList<String>();

    private PreparedSchema compileSchema() throws Exception {
        SchemaCompiler compiler = new SchemaCompiler(config);
        compiler.setLanguageVersion(11);
        compiler.setDeferredValidationMode(true);
        compiler.addSchemaSource(new StreamSource(resource("orders.xsd")));
        PreparedSchema schema = compiler.getPreparedSchema();
        try {
            compiler.compile();
            fail("the configuration registered a schema without a licence");
        } catch (LicenseException e) {
            // compiled, but not registered
        }
        return schema;
    }

    private String resource(String name) {
        return getClass().getResource("/validate/" + name).toString();
    }

    private PipelineConfiguration newPipe() {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setRecoverFromValidationErrors(true);
        // a controller of its own, so the validation stack does not make a schema-aware one
        Controller controller = new Controller(config);
        pipe.setController(controller);
        pipe.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {}
            public void error(TransformerException e) {
                errors.add((e.getLocator() == null ? "?" : e.getLocator().getLineNumber()) + ": " + e.getMessage());
            }
            public void fatalError(TransformerException e) { error(e); }
        });
        return pipe;
    }

    /**
     * Build the validation pipeline in front of a receiver, as the configuration does for a
     * document, with the validator of the document element made directly: for the given element
     * declaration and validation mode, or a lax validator if there is no declaration
     */

    private Receiver pipeline(ElementDecl decl, int mode, Receiver out) throws XPathException {
        PipelineConfiguration pipe = out.getPipelineConfiguration();
        ValidationContext vc = new ValidationContext(config.getConversionRules());
        vc.setErrorCode("XTTE1510");
        vc.setController(pipe.getController());
        IdValidator idval = new IdValidator(out);
        ConstraintChecker checker = new ConstraintChecker(idval);
        checker.setValidationContext(vc);
        idval.setConstraintChecker(checker);
        AssertionTreeBuilder atb = new AssertionTreeBuilder(checker, false);
        atb.setPipelineConfiguration(pipe);
        pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
        ValidationStack stack = new ValidationStack(atb, Validation.STRICT, null);
        stack.setPipelineConfiguration(pipe);
        stack.setValidationContext(vc);
        vc.setConstraintChecker(checker);
        ContentValidator initial = (decl == null ? new LaxValidator(atb) :
                ContentValidator.makeValidator(decl, decl.getNameCode(), 0, vc, null, mode, pipe, atb));
        initial.setValidationContext(vc);
        stack.setInitialValidator(initial);
        XSIAttributeHandler xsi = new XSIAttributeHandler(stack);
        xsi.setValidationContext(vc);
        StartTagBufferEE stb = new StartTagBufferEE(xsi);
        vc.setStartTagBuffer(stb);
        checker.setStartTagBuffer(stb);
        DocumentValidator dv = new DocumentValidator(stb);
        dv.setPipelineConfiguration(pipe);
        return dv;
    }

    private NodeInfo validate(String instance, int mode) throws Exception {
        PreparedSchema schema = compileSchema();
        ElementDecl decl = schema.getElementDecl(config.getNamePool().allocate("", "", "orders") & NamePool.FP_MASK);
        TinyBuilder builder = new TinyBuilder(newPipe());
        Receiver head = pipeline(mode == Validation.STRICT ? decl : null, mode, builder);
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.PRESERVE);
        options.setLineNumbering(true);
        Sender.send(new StreamSource(resource(instance)), head, options);
        return builder.getCurrentRoot();
    }

    @Test
    public void validDocumentIsAnnotated() throws Exception {
        NodeInfo doc = validate("valid.xml", Validation.STRICT);
        assertTrue(errors.toString(), errors.isEmpty());
        NodeInfo qty = doc.iterateAxis(AxisInfo.DESCENDANT, new NameTest(Type.ELEMENT, "", "qty", config.getNamePool())).next();
        assertEquals(StandardNames.XS_POSITIVE_INTEGER, qty.getTypeAnnotation());
    }

    @Test
    public void invalidDocumentReportsEachErrorWithItsLine() throws Exception {
        try {
            validate("invalid.xml", Validation.STRICT);
            fail("an invalid document was accepted");
        } catch (XPathException e) {
            // the document is declared invalid once every error has been reported
        }
        String all = errors.toString();
        assertTrue(all, all.contains("2: ") && all.contains("tomorrow"));              // xs:date
        assertTrue(all, all.contains("3: Required attribute"));                       // id missing
        assertTrue(all, all.contains("3: No character content is allowed when xsi:nil is true"));
        assertTrue(all, all.contains("4: ") && all.contains("assertion"));            // @min le @max
        assertTrue(all, all.contains("4: Non-unique value found for constraint orderKey"));  // key qty

        errors.clear();
        try {
            validate("idref.xml", Validation.STRICT);
            fail("an IDREF without its ID was accepted");
        } catch (XPathException e) {
            assertTrue(errors.toString(), errors.toString().contains("zz"));
        }

        errors.clear();
        try {
            validate("omission.xml", Validation.STRICT);
            fail("an order without its qty was accepted");
        } catch (XPathException e) {
            // the element that is missing is named
            assertTrue(errors.toString(), errors.toString().contains("It must be preceded by <qty>"));
        }

        errors.clear();
        try {
            validate("keyref.xml", Validation.STRICT);
            fail("a keyref to a duplicated key and a dangling keyref were accepted");
        } catch (XPathException e) {
            // each keyref violation is reported once, on the line of the referring element
            assertEquals(errors.toString(), 3, errors.size());
            assertTrue(errors.toString(), errors.get(1).startsWith("4: More than one referenced value found for keyRef"));
            assertTrue(errors.toString(), errors.get(2).startsWith("5: No referenced value found for keyRef"));
        }
    }

    @Test
    public void laxAndSkipValidation() throws Exception {
        NodeInfo doc = validate("valid.xml", Validation.LAX);
        assertTrue(errors.toString(), errors.isEmpty());

        TinyBuilder builder = new TinyBuilder(newPipe());
        SkipValidator skip = new SkipValidator(builder);
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.PRESERVE);
        Sender.send(doc, skip, options);
        NodeInfo orders = builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD).next();
        assertSame(Untyped.getInstance(), orders.getSchemaType());
    }

    @Test
    public void unknownXsiTypeIsAnError() throws Exception {
        TinyBuilder builder = new TinyBuilder(newPipe());
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.PRESERVE);
        try {
            Sender.send(new StreamSource(new StringReader(
                    "<a xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='xs:nothing' " +
                    "xmlns:xs='http://www.w3.org/2001/XMLSchema'/>")), pipeline(null, Validation.LAX, builder), options);
            fail("an unknown xsi:type was accepted");
        } catch (XPathException e) {
            // invalid
        }
        assertEquals(errors.toString(), 1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("xs:nothing"));
    }

    @Test
    public void nilledElementTakesNoDefault() throws Exception {
        PreparedSchema schema = compileSchema();
        for (String name : new String[] {"remark", "memo"}) {
            ElementDecl decl = schema.getElementDecl(config.getNamePool().allocate("", "", name) & NamePool.FP_MASK);
            TinyBuilder builder = new TinyBuilder(newPipe());
            ParseOptions options = new ParseOptions();
            options.setSchemaValidationMode(Validation.PRESERVE);
            Sender.send(new StreamSource(new StringReader("<" + name + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
                    "xsi:nil='true'/>")), pipeline(decl, Validation.STRICT, builder), options);
            assertTrue(errors.toString(), errors.isEmpty());
            assertEquals(name, "", builder.getCurrentRoot().getStringValue());
        }
    }

    @Test
    public void untypedAttributeIsAKeyField() throws Exception {
        ElementDecl decl = compileSchema().getElementDecl(config.getNamePool().allocate("", "", "codes") & NamePool.FP_MASK);
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.PRESERVE);
        Sender.send(new StreamSource(new StringReader("<codes><c code='a'/><c code='b'/></codes>")),
                pipeline(decl, Validation.STRICT, new TinyBuilder(newPipe())), options);
        assertTrue(errors.toString(), errors.isEmpty());
        try {
            Sender.send(new StreamSource(new StringReader("<codes><c code='a'/><c code='a'/></codes>")),
                    pipeline(decl, Validation.STRICT, new TinyBuilder(newPipe())), options);
            fail("a duplicated key was accepted");
        } catch (XPathException e) {
            assertEquals(errors.toString(), 1, errors.size());
            assertTrue(errors.get(0), errors.get(0).contains("Non-unique value found for constraint codeKey"));
        }
    }

    @Test
    public void withoutLicenceTheConfigurationDoesNotValidate() throws Exception {
        assertTrue(!config.isLicensedFeature(1));
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.STRICT);
        assertSame(builder, config.getDocumentValidator(builder, null, options));
    }
}
