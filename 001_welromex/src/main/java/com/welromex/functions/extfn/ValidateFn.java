/*
 * Implements the saxon:validate extension function for Saxon, which schema-validates a document,
 * element or attribute node and returns a map describing the outcome. The definition class
 * declares the function's name, its arity of one to three and its argument and result types, and
 * hands each compiled call a ValidateFnCall. At run time the call reads the options map and the
 * parameter map into ParseOptions, then builds a pipeline whose copy callback and error listener
 * both feed the shared errorList. Element and document nodes are copied through a schema
 * validator, while attribute nodes are checked directly against a simple type or an attribute
 * declaration. Success yields a map with a true valid entry; a ValidationException is caught and
 * turned into a map with a false valid entry and one error map per collected error.
 */
package com.welromex.functions.extfn;

import com.welromex.functions.map.ImmutableMap;
import com.welromex.functions.map.MapItem;
import com.welromex.functions.map.MapType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This extension function performs dynamic validation of its input node, which is supplied as the first
 * argument. The return value is a map containing the following entries:
 *
 *  "node" - the validated node (only if a tree is built). The sub-tree rooted at this node will have type
 *   annotations reflecting the validation performed.
 *  "valid" - a boolean indicating whether validation was successful
 *  "errors" - only if validation fails, a sequence of error objects in the form of maps.
 *
 * The function accepts two optional arguments: a map containing various options, and a map containing
 * parameters to be passed to the schema validator, keyed by string or QName.
 *
 * The names of the options in the map, and the values, are as follows:
 *
 * "type" : a QName that identifies the name of a schema type to be used for validating the input node.
 *
 * "buildTree" : a boolean. Defaults to true. If it is set to false then no document tree will be constructed,
 * which will reduce memory usage, but in this case, even when validation succeeds, the result will not
 * contain a copy of the input document, and no type annotations.
 *
 * "processContents" : a string. This holds the values "strict" (the default) or "lax". This option has the same
 * effect as the attribute of the same name on the xs:any wildcard in XML Schema: it defines the strictness of
 * schema validation required.
 *
 * "expandDefaults" : a boolean: defaults to true. If set to false, default values or fixed values specified
 * in the schema for attributes and text nodes are not expanded.
 *
 * An XPTY0004 error is raised if the input to saxon:validate() is not a document, element, or attribute node.
 */

public class ValidateFn extends ExtensionFunctionDefinition {

    /**
     * Function name with an empty prefix in the Saxon namespace and local name validate; XPath
     * callers bind their own prefix to that namespace.
     */
    private static final StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "validate");

    /**
     * Used for the options and parameter arguments: when either is supplied it must be exactly one
     * map.
     */
    private final static SequenceType SINGLE_MAP =
            SequenceType.makeSequenceType(MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE);

    /**
     * The result may be empty, because an empty first argument returns the empty sequence instead
     * of a map.
     */
    private static final SequenceType OPTIONAL_MAP =
            SequenceType.makeSequenceType(MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Callers may omit the trailing arguments; call() tells how many were passed by checking
     * arguments.length.
     */
    public int getMaximumNumberOfArguments() {
        return 3;
    }


    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * Static fields initialise in textual order, so SINGLE_MAP is already set when this array is
     * built; the first entry allows an empty sequence, which call() answers with an empty result.
     */
    private static SequenceType[] argumentTypes =
            new SequenceType[]{
                    SequenceType.OPTIONAL_NODE, SINGLE_MAP, SINGLE_MAP
            };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return OPTIONAL_MAP;
    }

    /**
     * Each compiled call site gets its own ValidateFnCall instance.
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new ValidateFnCall();
    }


    /**
     * Runtime half of the function; all per-call state lives in locals of call(), so one instance
     * can serve repeated evaluations.
     */
    private static class ValidateFnCall extends ExtensionFunctionCall {

        /**
         * Runs while the call is compiled, so the licensed-feature check fails at compile time
         * rather than during evaluation.
         */
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            context.getConfiguration().checkLicensedFeature(1, "saxon:validate");
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Shared by the error listener, the attribute branch and the failure handler; it is
            // the only source of the error maps returned on failure.
            final List<TransformerException> errorList = new ArrayList<>(5);
            // Only an explicit buildTree entry in the options map changes this; with no options or
            // no such entry it stays false, which keeps validation from continuing after errors
            // and leaves the node out of the failure map.
            boolean returnTreeOnFailure = false;
            // This is declared outside the try so the failure branch can report it. It stays null
            // if validation throws before the root of the copy is complete on the outputter.
            NodeInfo resultNode = null;
            try {
                Configuration config = context.getConfiguration();
                // Only the first item is read; an empty argument ends the call at once with the
                // empty sequence.
                NodeInfo input = (NodeInfo) arguments[0].head();
                if (input == null) {
                    return EmptySequence.getInstance();
                }
                SchemaType schemaType = null;
                // Defaults used when no options map is given: strict validation, no named
                // top-level type, defaults expanded and a tree built.
                int validation = Validation.STRICT;
                boolean expand = true;
                boolean buildTree = true;

                // The options map exists only when at least two arguments were passed.
                if (arguments.length >= 2) {
                    MapItem options = (MapItem)arguments[1].head();
                    Sequence value = options.get(new StringValue("buildTree"), context);
                    // A present but empty buildTree entry leaves the default of true in place.
                    if (value != null && value.head() != null) {
                        if (value instanceof BooleanValue) {
                            buildTree = ((BooleanValue) value).getBooleanValue();
                            returnTreeOnFailure = buildTree;
                        } else {
                            throw new XPathException("buildTree must be true() or false() or ()");
                        }
                    }
                    value = options.get(new StringValue("type"), context);
                    if (value != null) {
                        if (value instanceof QNameValue) {
                            // The type's QName becomes a name pool fingerprint with an empty
                            // prefix, and the configuration looks up the schema type by that
                            // fingerprint; an unknown name raises XPTY0004.
                            int fp = config.getNamePool().allocate(
                                    "", ((QNameValue) value).getNamespaceURI(), ((QNameValue) value).getLocalName());
                            schemaType = config.getSchemaType(fp);
                            if (schemaType == null) {
                                throw new XPathException("Unknown type " + value.toString(), "XPTY0004");
                            }
                        } else {
                            throw new XPathException("'type' option in second argument of saxon:validate() must be a QName", "XPTY0004");
                        }
                    }
                    value = options.get(new StringValue("processContents"), context);
                    if (value != null) {
                        if (value instanceof StringValue) {
                            String s = ((StringValue) value).getStringValue();
                            // Matching is exact and case-sensitive: "strict" keeps the default,
                            // "lax" switches mode, and anything else, for example "Lax", raises an
                            // error.
                            if (s.equals("strict")) {
                                // OK
                            } else if (s.equals("lax")) {
                                validation = Validation.LAX;
                            } else {
                                throw new XPathException("processContents must be 'strict' or 'lax'");
                            }
                        } else {
                            throw new XPathException("'processContents' option in second argument of saxon:validate() must be a string", "XPTY0004");
                        }
                    }
                    value = options.get(new StringValue("expandDefaults"), context);
                    if (value != null) {
                        if (value instanceof BooleanValue) {
                            expand = ((BooleanValue)value).getBooleanValue();
                        } else {
                            throw new XPathException("expandDefaults must be true() or false()");
                        }
                    }
                }

                // Collects the third argument's entries as validation parameters keyed by
                // structured QName.
                ValidationParams params = new ValidationParams();
                if (arguments.length >= 3) {
                    MapItem rawParams = (MapItem)arguments[2].head();
                    // The key iterator signals its end by returning null, which is what ends the
                    // loop below.
                    UnfailingIterator<? extends AtomicValue> keys = rawParams.keys();
                    while (true) {
                        AtomicValue key = keys.next();
                        if (key == null) {
                            break;
                        }
                        QNameValue qKey;
                        if (key instanceof QNameValue) {
                            qKey = (QNameValue)key;
                        } else if (key instanceof StringValue) {
                            // A string key names a parameter with no namespace; for example the
                            // key "limit" becomes a QName with empty prefix and URI and local name
                            // limit.
                            qKey = new QNameValue("", "", key.getStringValue());
                        } else {
                            throw new XPathException("key value in third argument to saxon:validate must be a string or QName");
                        }
                        Sequence value = rawParams.get(key, context);
                        // The entry's value is stored as the sequence found in the map, with no
                        // conversion.
                        params.put(qKey.getStructuredQName(), value);
                    }
                } else {
                    params = new ValidationParams();
                }

                // Gathers every option read above into the settings object that the validators
                // receive.
                ParseOptions options = new ParseOptions();
                options.setValidationParams(params);
                options.setSchemaValidationMode(validation);
                options.setTopLevelType(schemaType);
                options.setExpandAttributeDefaults(expand);
                // When false, validation stops at the first error; when true it continues so the
                // partly validated copy can still be returned.
                options.setContinueAfterValidationErrors(returnTreeOnFailure);

                // Tracks the element currently being copied, so that errors can be located on it
                final List<NodeInfo> currentErrorNode = new ArrayList<>(1);
                // The components and error listener must be set on this pipeline before the
                // receivers below are created from it, since they pick them up from it.
                PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
                // Copy callback invoked for each element during the copy; it keeps only the latest
                // element in the one-slot list, a mutable holder that the anonymous classes can
                // capture.
                pipe.setComponent(CopyInformee.class.getName(), new CopyInformee() {
                    public int notifyElementNode(NodeInfo element) {
                        currentErrorNode.clear();
                        currentErrorNode.add(element);
                        return -1;
                    }
                });

                // Routes validator errors into errorList, attaching the element being copied when
                // the error arrives so the failure map can report where it occurred.
                pipe.setErrorListener(new ErrorListener() {
                    @Override
                    public void warning(TransformerException exception) throws TransformerException {
                        // Warnings go only to standard error and never appear in the returned map.
                        System.err.println(exception.getMessage());
                    }

                    @Override
                    public void error(TransformerException exception) throws TransformerException {
                        // With no element copied yet, the exception keeps whatever location it
                        // already had.
                        if (!currentErrorNode.isEmpty()) {
                            exception.setLocator((SourceLocator) currentErrorNode.get(0));
                            ((ValidationException)exception).setNode(currentErrorNode.get(0));
                        }
                        errorList.add(exception);
                    }

                    @Override
                    public void fatalError(TransformerException exception) throws TransformerException {
                        if (!currentErrorNode.isEmpty()) {
                            exception.setLocator((SourceLocator) currentErrorNode.get(0));
                            ((ValidationException)exception).setNode(currentErrorNode.get(0));
                        }
                        errorList.add(exception);
                        throw exception;
                    }
                });

                // Only document, element and attribute nodes are handled; every other kind raises
                // XPTY0004.
                final int kind = input.getNodeKind();
                switch (kind) {
                    case Type.ELEMENT: {
                        // SequenceOutputter keeps the validated, type-annotated copy; Sink
                        // discards events, so validation runs without building a tree.
                        SequenceReceiver receiver = buildTree ? new SequenceOutputter(pipe) : new Sink(pipe);
                        // Tells the validator which element name to expect at the top, the same as
                        // the input's own name.
                        options.setTopLevelElement(new NameOfNode(input));

                        // The validator sits in front of the receiver: copy events pass through it
                        // and reach the receiver annotated.
                        Receiver validator = config.getElementValidator(receiver, options, -1);
                        validator.setPipelineConfiguration(receiver.getPipelineConfiguration());
                        validator.setSystemId(input.getBaseURI());
                        try {
                            // The copy keeps all in-scope namespaces and uses the line number of
                            // the calling expression as its location.
                            input.copy(validator, CopyOptions.ALL_NAMESPACES, getContainer().getLineNumber());
                        } finally {
                            // The first item written to the outputter is the root of the validated
                            // copy; it is kept also when validation fails, for the failure map.
                            resultNode = buildTree ? (NodeInfo)((SequenceOutputter)receiver).getFirstItem() : null;
                        }
                        break;
                    }
                    case Type.DOCUMENT: {
                        Receiver receiver = buildTree ? new SequenceOutputter(pipe) : new Sink(pipe);
                        // Document nodes use a document validator built with the input's base URI,
                        // with no top-level element name set.
                        Receiver validator = config.getDocumentValidator(receiver, input.getBaseURI(), options);
                        validator.setPipelineConfiguration(receiver.getPipelineConfiguration());
                        validator.setSystemId(input.getBaseURI());
                        try {
                            input.copy(validator, CopyOptions.ALL_NAMESPACES, getContainer().getLineNumber());
                        } finally {
                            // Runs in finally so that a partly built copy is still recorded when
                            // validation throws part-way.
                            resultNode = buildTree ? (NodeInfo)((SequenceOutputter)receiver).getFirstItem() : null;
                        }
                        break;
                    }
                    case Type.ATTRIBUTE: {
                        // Type annotation used on the result when no simple type is established.
                        SimpleType simpleType = BuiltInAtomicType.UNTYPED_ATOMIC;

                        // A simple type named in the options takes precedence; the attribute's
                        // string value is checked against it with no namespace bindings, so a
                        // QName-valued content cannot resolve its prefix.
                        if (schemaType != null && schemaType instanceof SimpleType) {
                            simpleType = (SimpleType)schemaType;
                            try {
                                ValidationFailure err = simpleType.validateContent(
                                        input.getStringValue(),
                                        DummyNamespaceResolver.getInstance(),
                                        context.getConfiguration().getConversionRules());
                                // A failure is recorded, not thrown, so the result attribute can
                                // still be built before the error is raised below.
                                if (err != null) {
                                    ValidationException ve = new ValidationException(
                                            "Attribute value " + Err.wrap(input.getStringValue(), Err.VALUE) +
                                                    " does not match the required type " + schemaType.getDescription() +
                                                    ". " + err.getMessage());
                                    // The error takes this code, the named type and the input
                                    // attribute, so its map carries them.
                                    ve.setErrorCode("XTTE1540");
                                    ve.setSchemaType(schemaType);
                                    ve.setNode(input);
                                    errorList.add(ve);
                                }
                            } catch (UnresolvedReferenceException ure) {
                                throw new ValidationException(ure);
                            }
                        } else if (validation == Validation.STRICT || validation == Validation.LAX) {
                            // Without a simple type, the attribute's name is looked up as a global
                            // declaration in the schema and the returned simple type becomes the
                            // annotation.
                            try {
                                simpleType = config.validateAttribute(
                                        input.getNameCode(),
                                        input.getStringValue(),
                                        validation);
                            } catch (ValidationException e) {
                                e.setNode(input);
                                errorList.add(e);
                            }
                        } else {
                            resultNode = input;
                            break;
                        }

                        // The result is a detached attribute node copying the input's name and
                        // string value, annotated with the type chosen above; it is built even
                        // when validation failed, so the failure map can include it.
                        if (buildTree) {
                            Orphan result = new Orphan(config);
                            result.setNodeKind(Type.ATTRIBUTE);
                            result.setNodeName(new NameOfNode(input));
                            result.setStringValue(input.getStringValue());
                            result.setTypeAnnotation(simpleType);
                            resultNode = result;
                        } else {
                            resultNode = null;
                        }
                        // Raising the first recorded error sends control to the failure handler,
                        // which reports every entry in errorList, not just this one.
                        if (!errorList.isEmpty()) {
                            throw (ValidationException) errorList.get(0);
                        }
                        break;
                    }
                    default:
                        // Reached for text, comment, processing-instruction and namespace nodes.
                        throw new XPathException("Input to saxon:validate must be a document, element, or attribute node", "XPTY0004");
                }

                // Success map: the node entry appears only when a tree was built, and valid is
                // always true here.
                ImmutableMap result = new ImmutableMap();
                if (buildTree) {
                    result.inSituPut(new StringValue("node"), resultNode, context);
                }
                result.inSituPut(new StringValue("valid"), BooleanValue.TRUE, context);
                return result;

            } catch (ValidationException ve) {
                // Failure map: valid is false, and node is added only under returnTreeOnFailure,
                // holding whatever resultNode reached before the exception, possibly null.
                ImmutableMap result = new ImmutableMap();
                result.inSituPut(new StringValue("valid"), BooleanValue.FALSE, context);
                if (returnTreeOnFailure) {
                    result.inSituPut(new StringValue("node"), resultNode, context);
                }
                List<ImmutableMap> errors = new ArrayList<>(errorList.size());
                for (TransformerException te : errorList) {
                    // Each collected error becomes an XPathException so its code and message can
                    // be read uniformly.
                    XPathException xe = XPathException.makeXPathException(te);
                    ImmutableMap im = new ImmutableMap();
                    // Errors with no code get no code entry instead of an empty one.
                    if (xe.getErrorCodeQName() != null) {
                        im.inSituPut(new StringValue("code"), new QNameValue(xe.getErrorCodeQName(), BuiltInAtomicType.QNAME), context);
                    }
                    im.inSituPut(new StringValue("message"), new StringValue(xe.getMessage()), context);
                    if (xe instanceof ValidationException) {
                        ValidationException v = (ValidationException)xe;
                        // The getters use -1 and null to mean absent; those fields are left out of
                        // the error map rather than stored.
                        if (v.getConstraintSchemaPart() != -1) {
                            im.inSituPut(new StringValue("specPart"), new Int64Value(v.getConstraintSchemaPart()), context);
                        }
                        if (v.getConstraintName() != null) {
                            im.inSituPut(new StringValue("constraint"), new StringValue(v.getConstraintName()), context);
                        }
                        if (v.getConstraintClauseNumber() != null) {
                            im.inSituPut(new StringValue("clause"), new StringValue(v.getConstraintClauseNumber()), context);
                        }
                        if (v.getLineNumber() != -1) {
                            im.inSituPut(new StringValue("line"), new Int64Value(v.getLineNumber()), context);
                        }
                        if (v.getColumnNumber() != -1) {
                            im.inSituPut(new StringValue("colummn"), new Int64Value(v.getColumnNumber()), context);
                        }
                        if (v.getSystemId() != null) {
                            im.inSituPut(new StringValue("systemId"), new StringValue(v.getSystemId()), context);
                        }
                        if (v.getPublicId() != null) {
                            im.inSituPut(new StringValue("publicId"), new StringValue(v.getPublicId()), context);
                        }
                        if (v.getNode() != null) {
                            im.inSituPut(new StringValue("node"), v.getNode(), context);
                        }
                        if (v.getPath() != null) {
                            im.inSituPut(new StringValue("path"), new StringValue(v.getPath()), context);
                        }
                    }
                    errors.add(im);
                }
                // All error maps go in one sequence, kept in the order the errors were collected.
                result.inSituPut(new StringValue("errors"), SequenceExtent.makeSequenceExtent(errors), context);
                return result;
            } catch (TransformerException e) {
                throw XPathException.makeXPathException(e);
            }
        }
    }

}
