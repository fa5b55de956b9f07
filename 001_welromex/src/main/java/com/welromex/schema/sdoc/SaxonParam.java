/*
 * Processes a saxon:param element inside xs:appinfo. prepareAttributes checks placement and
 * attributes, then builds an XPath static context from the element's namespaces and base URI. It
 * evaluates the select expression once, while the schema is being processed. The result, checked
 * against the declared type, becomes a literal default on a GlobalParam registered with the owning
 * schema. makeSequenceType and makeQName turn the as and name strings into typed forms, reporting
 * problems through the same error mechanism.
 */
package com.welromex.schema.sdoc;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionParser;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * Handles the <xsd:appinfo><saxon:param select="expression"/></xsd:appinfo>
 * element in a schema document
 */
public class SaxonParam extends AnnotationParent {

    /**
     * Validate the attributes and register the parameter, with its default value, with the schema
     *
     * @throws SchemaException if the element or its attributes are invalid
     */
    public void prepareAttributes() throws SchemaException {
        NodeInfo parent = getParent();
        // A null parent fails this check, as does any parent other than xs:appinfo.
        if (parent == null || parent.getFingerprint() != StandardNames.XS_APPINFO) {
            error("The saxon:param element is allowed only as a child of xs:appinfo");
        }

        AttributeCollection atts = getAttributeList();
        String[] permittedAtts = {"as", "name", "select"};
        allowAttributes(atts, permittedAtts);

        // name is the only required attribute; as and select get defaults below.
        requireAttribute(atts, "name");
        String name = atts.getValue("", "name");
        StructuredQName qName = makeQName(name);
        // Only the unprefixed $value is rejected; a name such as p:value with a namespace is
        // accepted. SaxonPreprocess declares $value in its own static context.
        if (qName.getURI().equals("") && qName.getLocalPart().equals("value")) {
            error("The variable name $value is reserved for system use");
        }


        String as = atts.getValue("", "as");
        // Without as, any sequence is accepted.
        if (as == null) {
            as = "item()*";
        }

        String select = atts.getValue("", "select");
        if (select == null) {
            // Without select, the default value is the empty sequence.
            select = "()";
        }

        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());

        SequenceType requiredType = makeSequenceType(as, env);

        // Starts as the empty sequence, so a default still exists if evaluation fails and error
        // returns.
        GroundedValue defaultValue = EmptySequence.getInstance();

        try {
            Expression expr = ExpressionTool.make(
                    select, env, env, 0, 0, getLineNumber(), null);
            expr.setContainer(env);
            RoleLocator role = new RoleLocator(8, name, 0);
            ExpressionVisitor visitor = ExpressionVisitor.make(env, env.getExecutable());
            ItemType contextItemType = Type.ITEM_TYPE;
            // Type-checks with any item allowed as the context item, then checks the result
            // against the declared type, which can add conversions or a run-time type check.
            expr = visitor.typeCheck(expr, new ExpressionVisitor.ContextItemType(contextItemType, true));
            expr = TypeChecker.staticTypeCheck(
                    expr, requiredType, false, role, visitor);
            SlotManager stackFrameMap = getConfiguration().makeSlotManager();
            // Slots for the expression's local variables are allocated in the map before the stack
            // frame is opened from that same map, so the frame has room for them.
            ExpressionTool.allocateSlots(expr, stackFrameMap.getNumberOfVariables(), stackFrameMap);
            Controller controller = new Controller(getConfiguration());
            XPathContext dynamicContext = controller.newXPathContext();
            // Evaluation uses a fresh Controller, independent of any later transformation or
            // validation run.
            dynamicContext = dynamicContext.newCleanContext();
            ((XPathContextMajor)dynamicContext).openStackFrame(stackFrameMap);
            // The whole sequence is evaluated here, so the default is fixed when the schema is
            // processed and does not change per use.
            defaultValue = SequenceExtent.makeSequenceExtent(expr.iterate(dynamicContext));
        } catch (XPathException e) {
            error(e.getMessage());
        }

        GlobalParam var = new GlobalParam();
        var.setVariableQName(qName);
        var.setRequiredType(requiredType);
        // Wrapping the value as a literal makes the parameter's select the precomputed value, not
        // the original expression.
        var.setSelectExpression(Literal.makeLiteral(defaultValue));
        var.setExecutable(env.getExecutable());
        getXSDSchema().addGlobalParam(var);
    }

    public SequenceType makeSequenceType(String sequenceType, StaticContext env) throws SchemaException {
        try {
            ExpressionParser parser = new ExpressionParser();
            parser.setLanguage(0, DecimalValue.TWO);
            return parser.parseSequenceType(sequenceType, env);
        } catch (XPathException err) {
            // After reporting the problem, ANY_SEQUENCE (item()*) is returned so the caller can
            // continue with a usable type.
            error(err.getMessage());
            return SequenceType.ANY_SEQUENCE;
        }
    }

    /**
     * Make a StructuredQName from a lexical QName, resolving its prefix
     * @param lexicalQName the lexical QName
     * @return the StructuredQName representation
     */

    public final StructuredQName makeQName(String lexicalQName) throws SchemaException {
        try {
            StructuredQName qName = StructuredQName.fromLexicalQName(
                    lexicalQName, false, true, getConfiguration().getNameChecker(), this);
            return qName;
        } catch (XPathException e) {
            // Errors are marked static and their codes translated: FONS0004 becomes XTSE0280,
            // while FOCA0002 and an absent code both become XTSE0020. Any other code is kept.
            e.setIsStaticError(true);
            String code = e.getErrorCodeLocalPart();
            if ("FONS0004".equals(code)) {
                e.setErrorCode("XTSE0280");
            } else if ("FOCA0002".equals(code)) {
                e.setErrorCode("XTSE0020");
            } else if (code == null) {
                e.setErrorCode("XTSE0020");
            }
            // Every failure, converted or not, reaches the caller as a SchemaException.
            throw new SchemaException(e);
        }
    }
}
