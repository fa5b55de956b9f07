package com.welromex.schema.sdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.UserComplexType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

import org.junit.Test;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Reading schema documents into schema components. Schema compilation is licence-gated: each test
 * begins behind the check with its own SchemaCompiler, reading in deferred mode and then compiling;
 * the compiled schema is complete when the configuration refuses to register it for want of a
 * licence.
 */

public class SchemaDocumentTest {

    /**
     * JUnit builds a new instance for each test, so every test starts with its own configuration,
     * name pool, resolver and error list.
     */
    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * Entries take the form "line: message" as the listener writes them, and the tests match on
     * that exact form.
     */
    private final List<String> errors = new ArrayList<String>();

    /**
     * In deferred mode, errors within a document surface from addSchemaSource, while a cycle
     * between components surfaces only from compile().
     */
    private SchemaCompiler newCompiler(int version) {
        SchemaCompiler compiler = new SchemaCompiler(config);
        compiler.setLanguageVersion(version);
        compiler.setDeferredValidationMode(true);
        compiler.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {}
            // getLocator() is used without a null check, so every error reported to this listener
            // must carry a locator.
            public void error(TransformerException e) { errors.add(e.getLocator().getLineNumber() + ": " + e.getMessage()); }
            // Fatal errors are recorded as errors, so the counts the tests check include both
            // kinds.
            public void fatalError(TransformerException e) { error(e); }
        });
        return compiler;
    }

    /**
     * Read and compile a schema document from the test resources, returning the compiled schema
     */

    private PreparedSchema compile(SchemaCompiler compiler, String file) throws SchemaException {
        // The URL string becomes the system ID, so relative include and redefine locations resolve
        // beside the file. A missing resource makes getResource return null, and toString then
        // throws NullPointerException.
        compiler.addSchemaSource(new StreamSource(getClass().getResource("/sdoc/" + file).toString()));
        // The schema is taken before compile() because compile() ends in LicenseException and
        // returns nothing.
        PreparedSchema schema = compiler.getPreparedSchema();
        try {
            // A normal return means the licence check did not fire, and the test counts that as a
            // failure.
            compiler.compile();
            fail("the configuration registered a schema without a licence");
        } catch (LicenseException e) {
            // the schema is compiled; registering it in the configuration is refused
        }
        return schema;
    }

    private int fp(String uri, String local) {
        // allocate adds the name to the pool if it is absent. The mask keeps only the fingerprint
        // bits, which are the keys the schema looks names up by.
        return config.getNamePool().allocate("", uri, local) & NamePool.FP_MASK;
    }

    @Test
    public void schemaWithIncludeAndRedefineCompiles() throws Exception {
        PreparedSchema schema = compile(newCompiler(10), "main.xsd");
        // Using the error list as the message shows every collected error when the check fails.
        assertTrue(errors.toString(), errors.isEmpty());

        // global element with an anonymous complex type: a sequence, an attribute group, anyAttribute
        ElementDecl order = schema.getElementDecl(fp("urn:test", "order"));
        UserComplexType orderType = (UserComplexType) order.getType();
        assertTrue(orderType.isAnonymousType());
        assertNotNull(orderType.getFiniteStateMachine());
        assertNotNull(orderType.getAttributeUseType(fp("", "id")));

        // named complex type with simple content derived from a named simple type
        UserComplexType itemType = (UserComplexType) schema.getSchemaType(fp("urn:test", "itemType"));
        assertTrue(itemType.isSimpleContent());
        // validateContent returns null for a valid value and a failure otherwise: "3" passes and
        // "0" is refused.
        assertNull(itemType.getSimpleContentType().validateContent("3", null, config.getConversionRules()));
        assertNotNull(itemType.getSimpleContentType().validateContent("0", null, config.getConversionRules()));

        // chameleon include: the included element and its type take the including namespace
        ElementDecl note = schema.getElementDecl(fp("urn:test", "note"));
        assertNotNull(note);
        assertEquals("urn:test", note.getType().getTargetNamespace());

        // redefine: code keeps its pattern and gains maxLength 3
        SimpleType code = (SimpleType) schema.getSchemaType(fp("urn:test", "code"));
        // "ABC" meets both the pattern and the length, "ABCD" breaks maxLength 3, and "ab" fails
        // the kept pattern.
        assertNull(code.validateContent("ABC", null, config.getConversionRules()));
        assertNotNull(code.validateContent("ABCD", null, config.getConversionRules()));
        assertNotNull(code.validateContent("ab", null, config.getConversionRules()));
    }

    @Test
    public void errorsAreReportedWithTheirLocationAndTheSchemaIsRefused() {
        SchemaCompiler compiler = newCompiler(10);
        try {
            compiler.addSchemaSource(new StreamSource(getClass().getResource("/sdoc/errors.xsd").toString()));
            fail("an invalid schema document was accepted");
        } catch (SchemaException e) {
            // The exception carries only the count; the individual messages reach the test through
            // the listener.
            assertEquals("2 errors were found while processing the schema", e.getMessage());
        }
        assertEquals(errors.toString(), 2, errors.size());
        assertTrue(errors.toString(), errors.contains("3: Attribute @colour is not allowed on xs:element"));
        // The two errors may arrive in either order, so the misspelt element may sit in either
        // slot.
        assertTrue(errors.toString(), errors.get(0).startsWith("2: ") && errors.get(0).contains("xs:elemnt")
                || errors.get(1).startsWith("2: ") && errors.get(1).contains("xs:elemnt"));
    }

    @Test
    public void assertionsAndVersionControlNeedXsd11() throws Exception {
        PreparedSchema schema = compile(newCompiler(11), "assert11.xsd");
        assertTrue(errors.toString(), errors.isEmpty());
        UserComplexType range = (UserComplexType) schema.getElementDecl(fp("", "range")).getType();
        assertTrue(range.hasAssertions());
        // vc:maxVersion is exclusive, vc:minVersion inclusive
        assertNull(schema.getElementDecl(fp("", "old")));
        assertNotNull(schema.getElementDecl(fp("", "new")));
        // an unknown type or facet in vc:typeUnavailable or vc:facetUnavailable does not stop the check of vc:maxVersion
        assertNull(schema.getElementDecl(fp("", "gone")));
        assertNull(schema.getElementDecl(fp("", "lost")));

        // This compiler shares the same error list, which the assertion above showed to be empty
        // up to here.
        SchemaCompiler compiler10 = newCompiler(10);
        try {
            compiler10.addSchemaSource(new StreamSource(getClass().getResource("/sdoc/assert11.xsd").toString()));
            fail("an assertion was accepted under XSD 1.0");
        } catch (SchemaException e) {
            // The test matches on the whole list because other errors may be reported alongside
            // this one.
            assertTrue(errors.toString(), errors.toString().contains("Assertions require XSD 1.1"));
        }
    }

    @Test
    public void prefixedNamesInIdentityConstraintsAndAlternatives() throws Exception {
        PreparedSchema schema = compile(newCompiler(11), "prefixed.xsd");
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals(1, schema.getElementDecl(fp("urn:k", "list")).getIdentityConstraints().size());
        assertEquals(1, schema.getElementDecl(fp("urn:k", "item")).getTypeAlternatives().size());
    }

    @Test
    public void elementDefaultsOfOccurrenceAndTypeAlternative() throws Exception {
        SchemaCompiler compiler = newCompiler(11);
        // A StringReader has no location of its own; the second argument gives the document its
        // system ID.
        compiler.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='v' type='xs:decimal'>" +
                "<xs:alternative test='@int' type='xs:integer'/></xs:element><xs:element name='w'><xs:simpleType>" +
                "<xs:restriction base='xs:int'/></xs:simpleType><xs:alternative test='@x' type='xs:error'/></xs:element>" +
                "</xs:schema>"), "file:/alt.xsd"));
        PreparedSchema schema = compiler.getPreparedSchema();
        try {
            compiler.compile();
            fail("the configuration registered a schema without a licence");
        } catch (LicenseException e) {
            // the schema is compiled
        }
        assertTrue(errors.toString(), errors.isEmpty());
        List<TypeAlternative> alternatives = schema.getElementDecl(fp("", "v")).getTypeAlternatives();
        // A default alternative follows the explicit one. It has no condition and carries the
        // declared type, xs:decimal, so one xs:alternative yields two entries.
        assertEquals(2, alternatives.size());
        assertNull(alternatives.get(1).getCondition());
        assertEquals("decimal", alternatives.get(1).getSchemaType().getName());
        // An element with an anonymous type also gains the default alternative.
        assertEquals(2, schema.getElementDecl(fp("", "w")).getTypeAlternatives().size());

        // maxOccurs defaults to 1, so minOccurs='3' alone is an error
        try {
            // The error is raised while the document is read, before any call to compile().
            newCompiler(10).addSchemaSource(new StreamSource(new StringReader(
                    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='e'><xs:complexType>" +
                    "<xs:sequence><xs:element name='p' minOccurs='3'/></xs:sequence></xs:complexType></xs:element></xs:schema>"),
                    "file:/occurs.xsd"));
            fail("minOccurs greater than the default maxOccurs was accepted");
        } catch (SchemaException e) {
            assertTrue(errors.toString(), errors.toString().contains("maxOccurs must not be less than minOccurs"));
        }
    }

    @Test
    public void circularRestrictionOfSimpleTypesIsAnError() throws Exception {
        SchemaCompiler compiler = newCompiler(10);
        compiler.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:simpleType name='a'><xs:restriction base='b'/></xs:simpleType>" +
                "<xs:simpleType name='b'><xs:restriction base='a'/></xs:simpleType></xs:schema>"), "file:/cycle.xsd"));
        // Each restriction on its own names a type that exists, so only compile() finds the cycle.
        try {
            compiler.compile();
            fail("a circular restriction was accepted");
        } catch (SchemaException e) {
            assertTrue(errors.toString(), errors.toString().contains("is derived by restriction from itself"));
        }
    }

    @Test
    public void redefinedSelfReferencingAttributeGroupMissingFromTheRedefinedSchema() throws Exception {
        try {
            // The system ID is the URL of main.xsd, so redefined.xsd resolves beside it among the
            // test resources.
            newCompiler(10).addSchemaSource(new StreamSource(new StringReader(
                    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:test'>" +
                    "<xs:redefine schemaLocation='redefined.xsd'><xs:attributeGroup name='g' xmlns:t='urn:test'>" +
                    "<xs:attributeGroup ref='t:g'/></xs:attributeGroup></xs:redefine></xs:schema>"),
                    getClass().getResource("/sdoc/main.xsd").toString()));
            fail("a redefinition of a missing attribute group was accepted");
        } catch (SchemaException e) {
            // Only one error is allowed: a second report for the self-reference would break this
            // count.
            assertEquals(errors.toString(), 1, errors.size());
            assertTrue(errors.toString(), errors.get(0).contains("is not defined in the schema being redefined"));
        }
    }

    @Test
    public void importResolvedToSeveralDocumentsIsReportedAsAnError() {
        // The resolver belongs to the configuration, so it applies to every compiler made from it
        // afterwards, newCompiler below included.
        config.setSchemaURIResolver(new SchemaURIResolver() {
            public void setConfiguration(Configuration c) {}
            public Source[] resolve(String ns, String base, String[] locations) {
                String doc = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:elsewhere'/>";
                // The resolver returns two documents for a single import, which the compiler must
                // refuse.
                return new Source[] {new StreamSource(new StringReader(doc)), new StreamSource(new StringReader(doc))};
            }
        });
        try {
            newCompiler(10).addSchemaSource(new StreamSource(new StringReader(
                    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:import namespace='urn:elsewhere'/>" +
                    "</xs:schema>"), "file:/import.xsd"));
            fail("an import resolved to several documents was accepted");
        } catch (SchemaException e) {
            assertEquals("[1: SchemaURIResolver returned more than one schema document]", errors.toString());
        }
    }

    @Test
    public void includeIsLocatedThroughAnLSResourceResolver() throws Exception {
        // The cast relies on the default parser's DOM implementation also supporting the load/save
        // interfaces; it serves only to create LSInput objects.
        final DOMImplementationLS ls = (DOMImplementationLS)
                DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
        config.setSchemaURIResolver(new LSSchemaResolver(new LSResourceResolver() {
            public LSInput resolveResource(String type, String ns, String publicId, String systemId, String base) {
                // Returning null leaves every other system ID unresolved by this resolver.
                if (!"part.xsd".equals(systemId)) {
                    return null;
                }
                LSInput in = ls.createLSInput();
                in.setStringData("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                        "<xs:element name='part' type='xs:date'/></xs:schema>");
                // The system ID gives the included text a location for messages and for further
                // relative references.
                in.setSystemId("file:/part.xsd");
                return in;
            }
        }, config));
        SchemaCompiler compiler = newCompiler(10);
        compiler.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:include schemaLocation='part.xsd'/>" +
                "<xs:element name='whole'/></xs:schema>"), "file:/whole.xsd"));
        // There is no compile() here: after reading, the prepared schema already holds the
        // included element, and the licence check is never reached.
        PreparedSchema schema = compiler.getPreparedSchema();
        assertTrue(errors.toString(), errors.isEmpty());
        // The type fingerprint is turned back into a local name through the configuration's name
        // pool.
        assertEquals("date", config.getNamePool().getLocalName(schema.getElementDecl(fp("", "part")).getTypeFingerprint()));
    }

    @Test
    public void overrideReplacesAComponentOfTheOverriddenDocument() throws Exception {
        PreparedSchema schema = compile(newCompiler(11), "override.xsd");
        assertTrue(errors.toString(), errors.isEmpty());
        SimpleType size = (SimpleType) schema.getElementDecl(fp("", "box")).getType();
        // The overriding type accepts 5 and refuses 7.
        assertNull(size.validateContent("5", null, config.getConversionRules()));
        assertNotNull(size.validateContent("7", null, config.getConversionRules()));
    }
}
