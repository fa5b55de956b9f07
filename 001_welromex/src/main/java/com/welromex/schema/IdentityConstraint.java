package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.DedicatedStaticContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Class corresponding to a key declaration. Also used (with some modification)
 * for unique and keyref declarations
 */

public abstract class IdentityConstraint extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    private List<IdentityField> fields;
    // The set of fields
    private IdentitySelector selector = null;
    // The element parent node addressed by the XPath expression

    private int nameCode;

    /**
     * Create an identity constraint object
     *
     */

    protected IdentityConstraint() {
        // Initial capacity 3 reflects that constraints usually have few fields; the list still
        // grows as needed.
        fields = new ArrayList<IdentityField>(3);
    }

    /**
     * Add a field (aka an XPath key expression) to a key or keyref
     * @param field the IdentityField to be added
     */

    public void addField(IdentityField field) {
        // Null fields are silently ignored, so the list never holds null entries.
        if (field != null) {
            fields.add(field);
        }
    }

    /**
     * Get the list of fields associated with this identity constraint
     * @return the list of IdentityFields
     */

    public List<IdentityField> getFields() {
        // The live list is returned, not a copy; callers that modify it change this constraint.
        return fields;
    }

    /**
     * Get the local name of the identity constraint
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of this identity constraint (the namespace URI part of its name)
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Get the selector of this identity constraint
     * @return IdentitySelector representing the selector XPath expression
     */

    public IdentitySelector getSelector() {
        return selector;
    }

    /**
     * Set the selector that selects the key element(s)
     * @param selector the IdentitySelector representing the selector XPath expression
     * @throws SchemaException declared for subclasses; not thrown here
     */

    public void setSelector(IdentitySelector selector) throws SchemaException {
        this.selector = selector;
    }

    public void setNameCode(int nc) {
        nameCode = nc;
    }

    public int getFingerprint() {
        // the fingerprint is the low-order 20 bits of the name code
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Fixup references from this schema component to other schema components
     *
     * @throws SchemaException
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // No references need resolving here, so the constraint is marked with fixup status 3
        // straight away and always reports success.
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate the identity constraint.
     *
     * @throws SchemaException
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Checks run in order and only the first failure is reported: a bad name hides a missing
        // selector or an empty field list.
        String err = null;
        if (!compiler.getConfiguration().getNameChecker().isValidNCName(getName())) {
            err = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector == null) {
            err = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size() < 1) {
            err = "There must be at least one field in an identity constraint.";
        }
        if (err == null) {
            return true;
        } else {
            compiler.error(err, this);
            return false;
        }
    }

    /**
      * Perform static analysis of the selector and field expressions of this identity constraint.
      * <p>
      * The selector is analyzed relative to elements of the given content type; the fields are then
      * analyzed relative to the type of the nodes selected by the selector. Warnings are issued if a
      * field may select multiple nodes, may select no nodes (for a key), or selects a node that does
      * not have simple content.
      *
      * @param compiler The schema compiler
      * @param contextType The schema type of the element nodes being selected
      * @throws XPathException if a fatal static type check error is found
      */

     public void typeCheck(SchemaCompiler compiler, SchemaType contextType) throws XPathException {
         final EnterpriseConfiguration config = compiler.getConfiguration();
         // Warnings raised while analysing the XPath expressions are redirected to the schema
         // compiler and attributed to this constraint.
         DedicatedStaticContext env = new DedicatedStaticContext(config) {
             @Override
             public void issueWarning(String s, SourceLocator locator) {
                 compiler.warning(s, IdentityConstraint.this);
             }
         };
         ExpressionVisitor visitor = ExpressionVisitor.make(env, env.getExecutable());

         // Type-check the selector expression relative to the declared element type (1 = element node kind)
         ItemType contextItemType = new ContentTypeTest(1, contextType, config, false);
         ExpressionVisitor.ContextItemType cit =
                 new ExpressionVisitor.ContextItemType(contextItemType, true);
         // The selector must be analysed first, because its inferred item type becomes the context
         // item type for the fields.
         selector.getSelection().analyze(visitor, cit);

         // now fix up the field expressions to match the type of the selector; taking care
         // that errors in this type don't result in spurious warnings from the field expressions
         ItemType selectorType = selector.getSelection().getItemType();
         // When the selector's type is not a node test, or its content type is xs:anyType, nothing
         // useful is known about the selected nodes, so field checking is skipped entirely to
         // avoid misleading warnings.
         if (selectorType instanceof NodeTest &&
                 ((NodeTest)selectorType).getContentType() != AnyType.getInstance()) {
             ExpressionVisitor.ContextItemType sit = new ExpressionVisitor.ContextItemType(selectorType, false);
             for (IdentityField field : fields) {
                 field.getSelection().analyze(visitor, sit);
                 // A field whose selection already failed type checking is skipped so that it does
                 // not also produce cardinality or content-type warnings.
                 if (field.getSelection().getItemType() == ErrorType.getInstance()) {
                     continue;
                 }
                 int card = field.getCardinality(visitor, sit);
                 if (Cardinality.allowsMany(card)) {
                     compiler.warning("The field expression may select multiple nodes, which would make the " +
                             "instance document invalid", field);
                 } else if (this instanceof Key && Cardinality.allowsZero(card)) {
                     compiler.warning("The field expression may select no nodes, which would make the " +
                             "instance document invalid", field);

                 } else {
                     // Reached only for a field with at most one node, or an optional field
                     // outside a key; the cast assumes the field's item type is a NodeTest.
                     NodeTest fieldType = (NodeTest)field.getSelection().getItemType();
                     SchemaType contentType = fieldType.getContentType();
                     // xs:anyType is accepted because the content is not statically known and
                     // could still be simple.
                     if (contentType != AnyType.getInstance() &&
                             !contentType.isSimpleType() &&
                             !(contentType.isComplexType() &&
                             ((ComplexType)contentType).isSimpleContent())) {
                         compiler.warning("The node selected by the field expression must have a simple type, " +
                                "or a complex type with simple content", field);
                     }
                 }
             }
         }
     }

    /**
     * Elaborate this identity constraint (no action is needed)
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {

    }

    /**
     * Serialize the schema component in XML form
     *
     * @param serializer used to serialize the component to a PipelineConfiguration
     * @throws XPathException for any failure during serialization
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // The component is registered as serialized before any output, so references back to it
        // during serialization do not serialize it again.
        serializer.setIsSerialized(this);

        String kind = null;
        if (this instanceof Key) {
            kind = "key";
        } else if (this instanceof Unique) {
            kind = "unique";
        } else if (this instanceof KeyRef) {
            kind = "keyref";
        }
        // kind stays null if the object is not a Key, Unique or KeyRef.
        serializer.startElement(kind);
        serializer.emitAttribute("id", serializer.getId(this, false));
        serializer.emitAttribute("name", getName());
        // The attribute is omitted for a constraint in no namespace.
        if (getTargetNamespace() != null) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        if (this instanceof KeyRef) {
            // A keyref refers to its target key by the serializer-assigned id, not by name.
            IdentityConstraint target = ((KeyRef) this).getTarget();
            serializer.emitAttribute("key", serializer.getId(target, false));
        }

        // Serialize the selector

        serializer.startElement("selector");
        serializer.emitNamespaceContext(selector.getNamespaceContext());
        serializer.emitAttribute("xpath", selector.getXPath());
        serializer.emitAttribute("defaultNamespace", selector.getXPathDefaultNamespace());
        serializer.endElement();

        // Serialize the fields

        for (IdentityField f : fields) {
            serializer.startElement("field");
            serializer.emitNamespaceContext(f.getNamespaceContext());
            serializer.emitAttribute("xpath", f.getXPath());
            serializer.emitAttribute("defaultNamespace", f.getXPathDefaultNamespace());
            serializer.endElement();
        }
        serializer.endElement();
    }

    /**
     * Get the component wrapped as a function item, whose argument is the name of a
     * component property and whose result is the value of that property
     *
     * @return the function item that wraps this component
     */

    @Override
    public FunctionItem getComponentAsFunction() {

        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the first argument is used as the property name; any
                // unrecognised name yields the empty sequence.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Identity-Constraint Definition");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(IdentityConstraint.this);
                } else if (key.equals("name")) {
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(getTargetNamespace());
                } else if (key.equals("identity-constraint category")) {
                    // The empty string is returned if the object is none of the three known kinds.
                    String kind = "";
                    if (IdentityConstraint.this instanceof Key) {
                        kind = "key";
                    } else if (IdentityConstraint.this instanceof Unique) {
                        kind = "unique";
                    } else if (IdentityConstraint.this instanceof KeyRef) {
                        kind = "keyref";
                    }
                    return new StringValue(kind);
                } else if (key.equals("selector")) {
                    IdentitySelector selector = getSelector();
                    return makeXPathExpressionPropertyRecord(selector.getXPath(), selector.getNamespaceContext(), selector.getSchemaDocumentURI());
                } else if (key.equals("fields")) {
                    List<FunctionItem> list = new ArrayList<FunctionItem>();
                    for (IdentityField field : getFields()) {
                        list.add(makeXPathExpressionPropertyRecord(field.getXPath(), field.getNamespaceContext(), field.getSchemaDocumentURI()));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("referenced key")) {
                    if (IdentityConstraint.this instanceof KeyRef) {
                        // Returns the referenced key as its own component function, so callers can
                        // navigate from a keyref to its key.
                        return ((KeyRef) IdentityConstraint.this).getTarget().getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // A single-argument function: the argument is the property name.
        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);
    }


}
