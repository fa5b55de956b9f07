package com.welromex.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.fsa.Edge;
import com.welromex.schema.fsa.State;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/**
 * Schema components and content-model automata. Schema compilation is licence-gated: the tests
 * begin behind the check, reading schema documents with their own SchemaCompiler (in deferred
 * mode) and fixing up and validating the components themselves, and loading component models with
 * their own SchemaModelLoader. The gate itself is shown refusing export and import from the
 * configuration.
 */

public class SchemaComponentsTest {

    /**
     * This opening tag has no targetNamespace, so every global name is in no namespace and fp("",
     * ...) can find it. compile() adds the closing tag.
     */
    private static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>";

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test. It is
     * never cleared between compile() calls, so a second compile in the same test adds its errors
     * to those already held.
     */
    private final List<String> errors = new ArrayList<String>();
    /**
     * Holds the compiler from the latest compile(), so tests can call fixup or validate again on
     * the same compiler.
     */
    private SchemaCompiler compiler;
    /**
     * Passed to setLanguageVersion on each compile; a test that changes it must do so before
     * calling compile().
     */
    private int xsdVersion = 10;

    /**
     * Read a schema document and fix up and validate its components, returning the schema
     */

    private PreparedSchema compile(String xsd) throws SchemaException {
        compiler = new SchemaCompiler(config);
        // Errors and fatal errors are collected here instead of being thrown, so a test can check
        // several messages from one compile. Warnings are dropped.
        compiler.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {}
            public void error(TransformerException e) { errors.add(e.getMessage()); }
            public void fatalError(TransformerException e) { errors.add(e.getMessage()); }
        });
        // In deferred mode the compiler only reads the components; the loops below do the fixup
        // and validation.
        compiler.setDeferredValidationMode(true);
        compiler.setLanguageVersion(xsdVersion);
        compiler.addSchemaSource(new StreamSource(new StringReader(XS + xsd + "</xs:schema>"), "file:/test.xsd"));
        PreparedSchema schema = compiler.getPreparedSchema();
        // Only user-defined types are gathered, not built-in ones. Attribute groups and named
        // model groups are left out, so tests that need them call fixup or validate on them
        // directly.
        List<UserSchemaComponent> components = new ArrayList<UserSchemaComponent>();
        for (Iterator<SchemaType> it = schema.iterateTypes(); it.hasNext(); ) {
            SchemaType t = it.next();
            if (t instanceof UserSchemaComponent) {
                components.add((UserSchemaComponent) t);
            }
        }
        for (Iterator<ElementDecl> it = schema.iterateElementDeclarations(); it.hasNext(); ) {
            components.add(it.next());
        }
        for (Iterator<IdentityConstraint> it = schema.iterateIdentityConstraints(); it.hasNext(); ) {
            components.add(it.next());
        }
        // The order matters: every component is fixed up, then substitution groups are linked,
        // then everything is validated. Validating one component may look at another, so nothing
        // is validated until all fixups are done.
        for (UserSchemaComponent c : components) {
            c.fixup(compiler);
        }
        for (Iterator<ElementDecl> it = schema.iterateElementDeclarations(); it.hasNext(); ) {
            it.next().fixupSubstitutionGroup(compiler);
        }
        for (UserSchemaComponent c : components) {
            c.validate(compiler);
        }
        return schema;
    }

    /**
     * The fingerprint mask drops the extra bits of the name code, so the value compares equal to
     * the keys the schema uses for lookups.
     */
    private int fp(String local) {
        return config.getNamePool().allocate("", "", local) & NamePool.FP_MASK;
    }

    private UserSimpleType simpleType(PreparedSchema schema, String name) {
        return ((SimpleTypeDefinition) schema.getSchemaType(fp(name))).getSimpleType();
    }

    /**
     * Returns null when the value is valid; otherwise it returns the failure message, which tests
     * search for the facet name.
     */
    private String check(UserSimpleType type, String value) {
        ValidationFailure f = type.validateContent(value, null, config.getConversionRules());
        return f == null ? null : f.getMessage();
    }

    /**
     * Run a sequence of child element names through the automaton of a complex type
     */

    private boolean accepts(UserComplexType type, String... children) {
        // The input is rejected if there is no edge for a child or makeTransition throws (for
        // example when an occurrence count is exceeded). It is accepted only if the walk ends in a
        // final state. With no children, the answer is whether the initial state is final.
        State state = type.getInitialState();
        for (String child : children) {
            Edge edge = state.getTransition(fp(child), type);
            if (edge == null) {
                return false;
            }
            try {
                state = edge.makeTransition(state);
            } catch (ValidationException e) {
                return false;
            }
        }
        return state.isFinalState();
    }

    @Test
    public void facetsAcceptAndRejectValues() throws Exception {
        PreparedSchema schema = compile(
                "<xs:simpleType name='price'><xs:restriction base='xs:decimal'>" +
                "<xs:totalDigits value='4'/><xs:fractionDigits value='2'/>" +
                "<xs:minInclusive value='0'/><xs:maxInclusive value='500'/></xs:restriction></xs:simpleType>" +
                "<xs:simpleType name='code'><xs:restriction base='xs:string'>" +
                "<xs:minLength value='2'/><xs:maxLength value='4'/></xs:restriction></xs:simpleType>" +
                "<xs:simpleType name='shortCode'><xs:restriction base='code'>" +
                "<xs:maxLength value='3'/></xs:restriction></xs:simpleType>");
        assertTrue(errors.toString(), errors.isEmpty());

        UserSimpleType price = simpleType(schema, "price");
        assertNull(check(price, "499.5"));
        // 500 lies on the maxInclusive bound and is allowed. "0.10" has 2 fraction digits, which
        // fractionDigits 2 allows.
        assertNull(check(price, "500"));
        assertNull(check(price, "0.10"));
        // 499.25 has 5 digits, one more than totalDigits 4; 1.125 has 3 fraction digits against a
        // limit of 2.
        assertTrue(check(price, "499.25").contains("totalDigits"));
        assertTrue(check(price, "1.125").contains("fractionDigits"));
        assertTrue(check(price, "500.5").contains("maxInclusive"));
        assertTrue(check(price, "-1").contains("minInclusive"));

        UserSimpleType code = simpleType(schema, "code");
        UserSimpleType shortCode = simpleType(schema, "shortCode");
        assertNull(check(code, "abcd"));
        assertTrue(check(code, "a").contains("minLength"));
        assertTrue(check(code, "abcde").contains("maxLength"));
        // shortCode keeps minLength 2 from code and narrows maxLength to 3.
        assertNull(check(shortCode, "abc"));
        assertTrue(check(shortCode, "abcd").contains("maxLength"));

        // a restriction may only narrow the facets of its base, and its own facets must agree
        compile("<xs:simpleType name='code'><xs:restriction base='xs:string'>" +
                "<xs:maxLength value='4'/></xs:restriction></xs:simpleType>" +
                "<xs:simpleType name='longCode'><xs:restriction base='code'>" +
                "<xs:maxLength value='6'/></xs:restriction></xs:simpleType>" +
                "<xs:simpleType name='amount'><xs:restriction base='xs:decimal'>" +
                "<xs:totalDigits value='2'/><xs:fractionDigits value='3'/></xs:restriction></xs:simpleType>");
        // Both faults come from the same compile: longCode's maxLength 6 exceeds its base's 4, and
        // amount's fractionDigits 3 exceeds its totalDigits 2.
        assertTrue(errors.toString(), errors.toString().contains("maxLength facet is longer than the maxLength of the base type"));
        assertTrue(errors.toString(), errors.toString().contains("fractionDigits facet must not exceed the totalDigits"));
    }

    @Test
    public void contentModelCompilesToAutomaton() throws Exception {
        PreparedSchema schema = compile(
                "<xs:element name='r'><xs:complexType><xs:sequence>" +
                "<xs:element name='a'/>" +
                "<xs:choice minOccurs='1' maxOccurs='3'><xs:element name='b'/><xs:element name='c'/></xs:choice>" +
                "<xs:element name='d' minOccurs='2' maxOccurs='3'/>" +
                "</xs:sequence></xs:complexType></xs:element>");
        assertTrue(errors.toString(), errors.isEmpty());
        UserComplexType type = (UserComplexType) schema.getElementDecl(fp("r")).getType();

        // The model is one a, then 1 to 3 picks from b or c, then 2 to 3 d elements.
        assertTrue(accepts(type, "a", "b", "d", "d"));
        assertTrue(accepts(type, "a", "c", "b", "c", "d", "d", "d"));
        assertFalse(accepts(type, "a", "d", "d"));                      // the choice is required
        assertFalse(accepts(type, "a", "b", "b", "c", "b", "d", "d"));  // four choices
        assertFalse(accepts(type, "a", "b", "d"));                      // too few d: counting state
        assertFalse(accepts(type, "a", "b", "d", "d", "d", "d"));       // too many d
        assertFalse(accepts(type, "b", "a", "d", "d"));

        // a content model that is not deterministic is rejected
        try {
            // After reading an a, the automaton cannot tell whether it is the optional a or the
            // required one. This fault is thrown out of compile() rather than only reported to the
            // listener.
            compile("<xs:element name='r'><xs:complexType><xs:sequence>" +
                    "<xs:element name='a' minOccurs='0'/><xs:element name='a'/>" +
                    "</xs:sequence></xs:complexType></xs:element>");
            fail();
        } catch (SchemaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Ambiguous content model"));
        }
    }

    @Test
    public void componentsComeBackAsFunctionItems() throws Exception {
        PreparedSchema schema = compile("<xs:element name='n' type='xs:integer'/>");
        FunctionItem decl = schema.getElementDecl(fp("n")).getComponentAsFunction();
        XPathContext context = config.getConversionContext();
        assertEquals("Element Declaration", property(decl, "class", context).getStringValue());
        // the type of the element is a built-in type, presented through the simple type representation
        FunctionItem type = (FunctionItem) property(decl, "type definition", context);
        assertEquals("Simple Type Definition", property(type, "class", context).getStringValue());
        assertEquals("integer", property(type, "name", context).getStringValue());
        FunctionItem base = (FunctionItem) property(type, "base type definition", context);
        assertEquals("decimal", property(base, "name", context).getStringValue());
    }

    private static Item property(FunctionItem component, String name, XPathContext context) throws Exception {
        // A component function takes one argument, the property name. head() gives the first item,
        // or null when the property is empty.
        return component.call(context, new Sequence[]{new StringValue(name)}).head();
    }

    @Test
    public void restrictionIsCheckedAgainstTheBaseAutomaton() throws Exception {
        // The base allows a 0 to 5 times and an optional decimal b. "ok" narrows both, so it
        // raises no error. "tooMany" allows 6 a elements, and "other" allows a c the base never
        // has, so exactly two errors are expected.
        compile("<xs:complexType name='base'><xs:sequence>" +
                "<xs:element name='a' minOccurs='0' maxOccurs='5'/><xs:element name='b' minOccurs='0' type='xs:decimal'/>" +
                "</xs:sequence></xs:complexType>" +
                restriction("ok", "<xs:element name='a' maxOccurs='2'/><xs:element name='b' type='xs:integer'/>") +
                restriction("tooMany", "<xs:element name='a' maxOccurs='6'/>") +
                restriction("other", "<xs:element name='c'/>"));
        assertEquals(errors.toString(), 2, errors.size());
        assertTrue(errors.toString(), errors.toString().contains("Occurrence limits on restricted type exceed those on base type"));
        assertTrue(errors.toString(), errors.toString().contains("allows element c where the base type does not"));
    }

    private static String restriction(String name, String particles) {
        return "<xs:complexType name='" + name + "'><xs:complexContent><xs:restriction base='base'><xs:sequence>" +
                particles + "</xs:sequence></xs:restriction></xs:complexContent></xs:complexType>";
    }

    /**
     * The shop element is left open; each test appends its keyref and the closing element tag.
     */
    private static final String SHOP =
            "<xs:element name='shop'><xs:complexType><xs:sequence>" +
            "<xs:element name='item' maxOccurs='unbounded'><xs:complexType>" +
            "<xs:attribute name='id' type='xs:string'/><xs:attribute name='size' type='xs:string'/></xs:complexType></xs:element>" +
            "<xs:element name='order' maxOccurs='unbounded'><xs:complexType>" +
            "<xs:attribute name='item' type='xs:string'/></xs:complexType></xs:element>" +
            "</xs:sequence></xs:complexType>" +
            "<xs:key name='itemKey'><xs:selector xpath='item'/><xs:field xpath='@id'/></xs:key>";

    @Test
    public void keyrefIsResolvedToAMatchingKey() throws Exception {
        PreparedSchema schema = compile(SHOP +
                "<xs:keyref name='orderRef' refer='itemKey'><xs:selector xpath='order'/><xs:field xpath='@item'/></xs:keyref>" +
                "</xs:element>");
        assertTrue(errors.toString(), errors.isEmpty());
        // The references come back in document order, the key first and then the keyref.
        List<IdentityConstraintReference> refs = schema.getElementDecl(fp("shop")).getIdentityConstraints();
        assertEquals(2, refs.size());
        Key key = (Key) refs.get(0).getTarget();
        KeyRef keyref = (KeyRef) refs.get(1).getTarget();
        // The keyref's refer attribute resolves to the same Key object as the shop declaration
        // holds.
        assertSame(key, keyref.getTarget());
        assertEquals("order", keyref.getSelector().getXPath());
        assertNotNull(keyref.getSelector().getSelection());
        assertEquals(1, keyref.getFields().size());

        // a keyref must have as many fields as its key, and refer to a key that exists
        compile(SHOP +
                "<xs:keyref name='orderRef' refer='itemKey'><xs:selector xpath='order'/>" +
                "<xs:field xpath='@item'/><xs:field xpath='@item'/></xs:keyref>" +
                "<xs:keyref name='lostRef' refer='noSuchKey'><xs:selector xpath='order'/><xs:field xpath='@item'/></xs:keyref>" +
                "</xs:element>");
        assertTrue(errors.toString(), errors.toString().contains("has 2 field(s), but the key"));
        assertTrue(errors.toString(), errors.toString().contains("noSuchKey"));
    }

    @Test
    public void schemaParameterIsAddedOnce() throws Exception {
        // A saxon:param inside appinfo declares a schema parameter.
        String param = "<xs:annotation><xs:appinfo><saxon:param xmlns:saxon='http://saxon.sf.net/' " +
                "name='limit' as='xs:integer' select='10'/></xs:appinfo></xs:annotation>";
        assertEquals(1, compile(param).getGlobalParams().size());
        assertTrue(errors.toString(), errors.isEmpty());

        // read as the configuration reads it: the parameter is in the schema once when the
        // schema is offered for registration (refused here for want of a licence)
        SchemaCompiler immediate = new SchemaCompiler(config);
        try {
            // The licence check comes after the document has been read, so the prepared schema can
            // still be inspected in the catch block; the parameter must appear in it only once.
            immediate.readInlineSchema(config.buildDocument(
                    new StreamSource(new StringReader(XS + param + "</xs:schema>"), "file:/p.xsd")), null, null);
            fail();
        } catch (LicenseException e) {
            assertEquals(1, immediate.getPreparedSchema().getGlobalParams().size());
        }
    }

    /**
     * Components refer to each other by id. A name starting with # refers to a built-in type.
     */
    private static final String MODEL =
            "<scm:schema xmlns:scm='http://ns.welromex.com/schema-component-model' xsdVersion='1.0'>" +
            "<scm:simpleType id='C0' name='code' base='#string' variety='atomic' primitiveType='#string'>" +
            "<scm:minLength value='2'/><scm:maxLength value='4'/></scm:simpleType>" +
            "<scm:complexType id='C1' base='#anyType' derivationMethod='restriction' abstract='false' variety='element-only'>" +
            "<scm:attributeUse ref='C3' required='true'/>" +
            "<scm:modelGroupParticle minOccurs='1' maxOccurs='1'><scm:sequence>" +
            "<scm:elementParticle minOccurs='1' maxOccurs='unbounded' ref='C4'/>" +
            "</scm:sequence></scm:modelGroupParticle></scm:complexType>" +
            "<scm:element id='C2' name='list' type='C1' global='true' nillable='false' abstract='false'/>" +
            "<scm:attribute id='C3' name='owner' type='C0' global='false' inheritable='false' containingComplexType='C1'/>" +
            "<scm:element id='C4' name='entry' type='#integer' global='false' containingComplexType='C1' nillable='false' abstract='false'/>" +
            "</scm:schema>";

    @Test
    public void componentModelIsImported() throws Exception {
        PreparedSchema schema = new SchemaModelLoader(config).load(
                new StreamSource(new StringReader(MODEL), "file:/model.scm"));
        ElementDecl list = schema.getElementDecl(fp("list"));
        UserComplexType type = (UserComplexType) list.getType();
        assertTrue(accepts(type, "entry", "entry"));
        // An empty child list is refused because entry has minOccurs 1.
        assertFalse(accepts(type));
        AttributeUse owner = type.getCombinedAttributeGroup().getAttributeUse(fp("owner"));
        assertTrue(owner.isRequired());
        UserSimpleType code = (UserSimpleType) owner.getAttributeDeclaration().getSimpleType();
        // The attribute's type is resolved by id to the same object as the global type named code.
        assertSame(code, schema.getSchemaType(fp("code")));
        assertNull(check(code, "ab"));
        assertTrue(check(code, "abcde").contains("maxLength"));

        try {
            new SchemaModelLoader(config).load(new StreamSource(new StringReader(
                    MODEL.replace("type='C1'", "type='C9'")), "file:/bad.scm"));
            fail();
        } catch (SchemaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("C9"));
        }
    }

    @Test
    public void exportAndImportAreGated() throws Exception {
        try {
            config.exportComponents(new Sink(config.makePipelineConfiguration()));
            fail();
        } catch (LicenseException e) {
            // Without a licence both calls fail with reason NOT_FOUND.
            assertEquals(LicenseException.NOT_FOUND, e.getReason());
        }
        try {
            config.importComponents(new StreamSource(new StringReader(MODEL), "file:/model.scm"));
            fail();
        } catch (LicenseException e) {
            assertEquals(LicenseException.NOT_FOUND, e.getReason());
        }
    }

    @Test
    public void allGroupRestrictionKeepsItsMaxOccurs() throws Exception {
        // The base is an all group that allows a at most once. The restriction wraps a in a
        // sequence with unbounded maxOccurs, which goes beyond the base.
        compile("<xs:complexType name='base'><xs:all><xs:element name='a' minOccurs='0'/></xs:all></xs:complexType>" +
                "<xs:complexType name='many'><xs:complexContent><xs:restriction base='base'>" +
                "<xs:sequence maxOccurs='unbounded'><xs:element name='a' minOccurs='0'/></xs:sequence>" +
                "</xs:restriction></xs:complexContent></xs:complexType>");
        assertTrue(errors.toString(), errors.toString().contains("greater maxOccurs"));
    }

    @Test
    public void assertionSeesItsContextItemOutsideValidation() throws Exception {
        // xs:assert is only compiled for this language version, so the field is raised before
        // compile() reads it.
        xsdVersion = 11;
        PreparedSchema schema = compile("<xs:complexType name='range'>" +
                "<xs:attribute name='min' type='xs:int'/><xs:attribute name='max' type='xs:int'/>" +
                "<xs:assert test='@min le @max'/></xs:complexType>");
        assertTrue(errors.toString(), errors.isEmpty());
        Assertion assertion = ((UserComplexType) schema.getSchemaType(fp("range"))).getAssertions().iterator().next();
        NodeInfo range = config.buildDocument(new StreamSource(new StringReader("<range min='1' max='2'/>")))
                .iterateAxis(AxisInfo.CHILD).next();
        // A null result means the assertion holds; here 1 le 2 is true.
        assertNull(assertion.test(range, null, config.getConversionRules()));
    }

    @Test
    public void invalidAttributeGroupStaysInvalid() throws Exception {
        PreparedSchema schema = compile(
                "<xs:attributeGroup name='lost'><xs:attribute name='x' type='noSuchType'/></xs:attributeGroup>" +
                "<xs:attributeGroup name='badDefault'><xs:attribute name='x' type='xs:int' default='z'/></xs:attributeGroup>" +
                "<xs:attributeGroup name='twoIds'><xs:attribute name='x' type='xs:ID'/><xs:attribute name='y' type='xs:ID'/></xs:attributeGroup>");
        AttributeGroupDecl lost = schema.getAttributeGroup(fp("lost"));
        // The second call must fail too: the failure is kept, not only reported once.
        assertFalse(lost.fixup(compiler));
        assertFalse(lost.fixup(compiler));
        for (String name : new String[]{"badDefault", "twoIds"}) {
            AttributeGroupDecl group = schema.getAttributeGroup(fp(name));
            assertFalse(name, group.validate(compiler));
            assertFalse(name, group.validate(compiler));
        }
    }

    @Test
    public void memberOfSeveralSubstitutionGroupsSuitsEachHead() throws Exception {
        // a member without a type takes the type of its first head, and must suit every other head
        compile("<xs:element name='h1' type='xs:decimal'/><xs:element name='h2' type='xs:string'/>" +
                "<xs:element name='m' substitutionGroup='h1 h2'/>");
        assertTrue(errors.toString(), errors.toString().contains("cannot be in the substitution group of h2"));
        assertTrue(errors.toString(), errors.toString().contains("one substitution group only"));
    }

    @Test
    public void lengthMayLieWithinInheritedLengthLimits() throws Exception {
        // a restriction of a type with a length may restate the maxLength and minLength it inherits
        PreparedSchema schema = compile(
                "<xs:simpleType name='upTo10'><xs:restriction base='xs:string'>" +
                "<xs:minLength value='2'/><xs:maxLength value='10'/></xs:restriction></xs:simpleType>" +
                "<xs:simpleType name='five'><xs:restriction base='upTo10'><xs:length value='5'/></xs:restriction></xs:simpleType>" +
                "<xs:simpleType name='fiveAgain'><xs:restriction base='five'>" +
                "<xs:minLength value='2'/><xs:maxLength value='10'/></xs:restriction></xs:simpleType>");
        assertTrue(errors.toString(), errors.isEmpty());
        assertNull(check(simpleType(schema, "fiveAgain"), "abcde"));
        assertTrue(check(simpleType(schema, "fiveAgain"), "abc").contains("length"));
    }

    @Test
    public void localElementIsComparedWithTheSubstitutionGroupMember() throws Exception {
        // a local element named like a member must have the member's type, not the head's
        String members = "<xs:element name='head' type='xs:decimal'/>" +
                "<xs:element name='member' type='xs:integer' substitutionGroup='head'/>";
        // The local member has the same type as the global member, xs:integer. In the bad case it
        // has xs:decimal, which is the head's type but not the member's.
        compile(members + "<xs:element name='ok'><xs:complexType><xs:sequence><xs:element ref='head'/>" +
                "<xs:element name='member' type='xs:integer'/></xs:sequence></xs:complexType></xs:element>");
        assertTrue(errors.toString(), errors.isEmpty());
        compile(members + "<xs:element name='bad'><xs:complexType><xs:sequence><xs:element ref='head'/>" +
                "<xs:element name='member' type='xs:decimal'/></xs:sequence></xs:complexType></xs:element>");
        assertTrue(errors.toString(), errors.toString().contains("have different types"));
    }

    @Test
    public void invalidGroupStaysInvalid() throws Exception {
        // Two a elements in one group with different types make the group invalid; validate must
        // keep returning false.
        ModelGroupDefinition g = compile("<xs:group name='g'><xs:sequence>" +
                "<xs:element name='a' type='xs:int'/><xs:element name='a' type='xs:string'/></xs:sequence></xs:group>").getGroup(fp("g"));
        assertFalse(g.validate(compiler));
        assertFalse(g.validate(compiler));
    }

    @Test
    public void mergedSchemaDocumentsKeepTheirParameters() throws Exception {
        // This compiler has no error listener. Each of the two documents declares one parameter,
        // and the merged schema must hold both.
        SchemaCompiler deferred = new SchemaCompiler(config);
        deferred.setDeferredValidationMode(true);
        for (String name : new String[]{"a", "b"}) {
            deferred.addSchemaSource(new StreamSource(new StringReader(XS + "<xs:annotation><xs:appinfo>" +
                    "<saxon:param xmlns:saxon='http://saxon.sf.net/' name='" + name + "' select='1'/>" +
                    "</xs:appinfo></xs:annotation></xs:schema>"), "file:/" + name + ".xsd"));
        }
        assertEquals(2, deferred.getPreparedSchema().getGlobalParams().size());
    }

    @Test
    public void preprocessFacetWithoutReverseActionReportsNone() throws Exception {
        // Only an action is given, so the facet has no reverse action to report.
        PreparedSchema schema = compile("<xs:simpleType name='upper'><xs:restriction base='xs:string'>" +
                "<saxon:preprocess xmlns:saxon='http://saxon.sf.net/' action='upper-case($value)'/>" +
                "</xs:restriction></xs:simpleType>");
        assertTrue(errors.toString(), errors.isEmpty());
        FunctionItem facet = simpleType(schema, "upper").getFacet(PreprocessFacet.class).getFacetAsFunctionItem();
        assertNull(property(facet, "reverse action", config.getConversionContext()));
    }

    @Test
    public void invalidSchemaDocumentsReadTogetherAreRefused() throws Exception {
        // read at once, an invalid schema is refused as compile() refuses it
        Path dir = Files.createTempDirectory("xsd");
        Files.write(dir.resolve("ok.xsd"), (XS + "<xs:element name='m'/></xs:schema>").getBytes("UTF-8"));
        // The default "x" is not a valid xs:integer. Reading both files together fails with the
        // generic message instead of a listener report.
        Files.write(dir.resolve("bad.xsd"), (XS + "<xs:element name='n' type='xs:integer' default='x'/></xs:schema>").getBytes("UTF-8"));
        try {
            new SchemaCompiler(config).readMultipleSchemas(config.makePipelineConfiguration(), dir.toUri().toString(),
                    Arrays.asList("ok.xsd", "bad.xsd"), null);
            fail();
        } catch (SchemaException e) {
            assertEquals("The schema is invalid", e.getMessage());
        }
    }

    @Test
    public void complexTypeWithoutContentOrWildcardAnswersQueries() throws Exception {
        UserComplexType empty = (UserComplexType) compile(
                "<xs:complexType name='empty'><xs:attribute name='a'/></xs:complexType>").getSchemaType(fp("empty"));
        assertTrue(errors.toString(), errors.isEmpty());
        assertFalse(empty.containsElementWildcard());
        assertNull(property(empty.getComponentAsFunction(), "attribute wildcard", config.getConversionContext()));
    }

    @Test
    public void invalidTypeAndElementStayInvalid() throws Exception {
        PreparedSchema schema = compile(
                "<xs:complexType name='base'><xs:sequence><xs:element name='a' maxOccurs='5'/></xs:sequence></xs:complexType>" +
                restriction("tooMany", "<xs:element name='a' maxOccurs='6'/>") +
                "<xs:element name='n' type='xs:integer' default='x'/>");
        // compile() has validated each of them once already
        assertFalse(((UserComplexType) schema.getSchemaType(fp("tooMany"))).validate(compiler));
        assertFalse(schema.getElementDecl(fp("n")).validate(compiler));
    }

    @Test
    public void unionOfARestrictedUnionHasACastResultType() throws Exception {
        PreparedSchema schema = compile(
                "<xs:simpleType name='num'><xs:union memberTypes='xs:int xs:date'/></xs:simpleType>" +
                "<xs:simpleType name='small'><xs:restriction base='num'><xs:pattern value='1.*'/></xs:restriction></xs:simpleType>" +
                "<xs:simpleType name='outer'><xs:union memberTypes='small xs:string'/></xs:simpleType>");
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals(SequenceType.OPTIONAL_ATOMIC, ((UserUnionType) simpleType(schema, "outer")).getResultTypeOfCast());
    }

    @Test
    public void unionOfWildcardsAllowingNoNamespaceAllowsNone() {
        // A wildcard that allows no namespaces still allows none after a union with itself; even
        // the empty namespace URI does not match.
        Wildcard none = new Wildcard();
        none.setNoNamespacesAllowed();
        assertFalse(Wildcard.makeUnion(none, none, config.getNamePool()).matches(""));
    }
}
