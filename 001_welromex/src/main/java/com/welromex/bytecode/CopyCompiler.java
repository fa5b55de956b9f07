package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Label;
import org.objectweb.asm.commons.TableSwitchGenerator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ValidatingInstruction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Cardinality;

/**
 * Generate bytecode to implement the copy instruction. For element nodes some
 * of the work is delegated to ElementCreatorCompiler.
 */

public class CopyCompiler extends ToPushCompiler {

    /**
     * Generate bytecode for the compiled instruction
     * @param compiler The compilerService
     * @param expression CopyExpression
     * @throws CannotCompileException if compiling the supplied expression requires
     * facilities that are not available
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {


        Configuration config = compiler.getConfiguration();
        TypeHierarchy typeHierarchy = config.getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();

        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();


        visitLineNumber(compiler, generator, expression);
        // Any expression other than a Copy fails here with ClassCastException during compilation.
        Copy copyInstr = (Copy) expression;

        ItemType resultItemType = copyInstr.getItemType(typeHierarchy);

        Expression select = copyInstr.getSelectExpression();

        // compileToItem leaves one Item on the operand stack. A null reference stands for an empty
        // result, which the null test below relies on.
        compiler.compileToItem(select);

        // Allocate a variable to hold the item being copied
        int selectedItemVar = methodInfo.allocateLocal(Item.class);
        // Kept in a local so every branch below can reload it; the operand stack is empty between
        // branches.
        generator.storeLocal(selectedItemVar);

        // Create a label to skip the copy operation if the item is null
        LabelInfo copyEnd = methodInfo.newLabel("copyEnd");

        // If the select expression can return zero items, we must test for it

        if (Cardinality.allowsZero(copyInstr.getSelectExpression().getCardinality())) {
            // An empty select leaves null, and this jumps past all copying so nothing reaches the
            // receiver. The test is only generated when the static cardinality allows zero.
            generator.loadLocal(selectedItemVar);
            generator.ifNull(copyEnd.label());
        }

        // Each test asks whether the static item type lies wholly within one kind. When it does,
        // only that kind's code is generated and no run-time dispatch is needed. Atomic values and
        // function items both go through compileCopyNonNode.
        if (typeHierarchy.isSubType(resultItemType, NodeKindTest.DOCUMENT)) {
            compileCopyDocument(compiler, copyInstr, selectedItemVar);
        } else if (typeHierarchy.isSubType(resultItemType, NodeKindTest.ELEMENT)) {
            compileCopyElement(compiler, copyInstr, selectedItemVar);
        } else if (typeHierarchy.isSubType(resultItemType, NodeKindTest.ATTRIBUTE)) {
            compileCopyAttribute(compiler, copyInstr, selectedItemVar, copyInstr.isPreservingTypes());
        } else if (typeHierarchy.isSubType(resultItemType, NodeKindTest.TEXT)) {
            compileCopyText(compiler, copyInstr, selectedItemVar);
        } else if (typeHierarchy.isSubType(resultItemType, NodeKindTest.COMMENT)) {
            compileCopyComment(compiler, copyInstr, selectedItemVar);
        } else if (typeHierarchy.isSubType(resultItemType, NodeKindTest.PROCESSING_INSTRUCTION)) {
            compileCopyProcessingInstruction(compiler, copyInstr, selectedItemVar);
        } else if (typeHierarchy.isSubType(resultItemType, NodeKindTest.NAMESPACE)) {
            compileCopyNamespace(compiler, copyInstr, selectedItemVar);
        } else if (typeHierarchy.isSubType(resultItemType, BuiltInAtomicType.ANY_ATOMIC)) {
            compileCopyNonNode(compiler, copyInstr, selectedItemVar);
        } else if (typeHierarchy.isSubType(resultItemType, AnyFunctionType.getInstance())) {
            compileCopyNonNode(compiler, copyInstr, selectedItemVar);
        } else if (typeHierarchy.relationship(resultItemType, BuiltInAtomicType.ANY_ATOMIC) == TypeHierarchy.DISJOINT &&
                typeHierarchy.relationship(resultItemType, AnyFunctionType.getInstance()) == TypeHierarchy.DISJOINT) {
            // Dispatch on the node kind without first testing whether the item is a node

            final List<CannotCompileException> errors = new ArrayList<CannotCompileException>();

            // Reached when both relationship tests above return DISJOINT. The item is cast to NodeInfo
            // without an instanceof test, so a non-node value here fails the cast at run time.
            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "getNodeKind");
            // node kinds: element, attribute, text, processing-instruction, comment, document, namespace
            generator.tableSwitch(
                             new int[]{Type.ELEMENT, Type.ATTRIBUTE, Type.TEXT, Type.PROCESSING_INSTRUCTION, Type.COMMENT, Type.DOCUMENT, Type.NAMESPACE},
                             new TableSwitchGenerator(){
                                 // generateCase cannot throw the checked CannotCompileException,
                                 // so failures are collected in errors and rethrown after the
                                 // switch is generated. Each case ends with goTo(label) so control
                                 // leaves the switch instead of running into the next case's code.
                                 public void generateCase(int i, Label label) {
                                     try {
                                         switch (i) {
                                             case Type.ELEMENT:
                                                 compileCopyElement(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.ATTRIBUTE:
                                                 compileCopyAttribute(compiler, copyInstr, selectedItemVar, copyInstr.isPreservingTypes());
                                                 generator.goTo(label);
                                                 break;
                                             case Type.TEXT:
                                                 compileCopyText(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.PROCESSING_INSTRUCTION:
                                                 compileCopyProcessingInstruction(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.COMMENT:
                                                 compileCopyComment(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.DOCUMENT:
                                                 compileCopyDocument(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.NAMESPACE:
                                                 compileCopyNamespace(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                         }
                                     } catch (CannotCompileException e) {
                                         // Only recorded here; code generation still continues for
                                         // the remaining keys.
                                         errors.add(e);
                                     }
                                 }

                                 // Node kinds outside the seven keys copy nothing and jump
                                 // straight to copyEnd.
                                 public void generateDefault() {
                                     generator.goTo(copyEnd);
                                 }
                             },
                             true
             );
            // Only the first failure is rethrown; later ones are dropped.
            if (!errors.isEmpty()) {
                throw errors.get(0);
            }

        } else {

            // The select might deliver (a) nodes only, or (b) non-node items only,
            // or (c) a mixture of items. The logic below handles case (c) by testing
            // whether the item is a node or not.

            LabelInfo copyNode = methodInfo.newLabel("copyNode");

            // Mixed case: non-node items are appended as they are, and nodes branch to copyNode
            // for the kind switch.
            generator.loadLocal(selectedItemVar);
            generator.ifInstance(NodeInfo.class, copyNode);

            compileCopyNonNode(compiler, copyInstr, selectedItemVar);

            // Skips the node switch so a non-node item is never cast to NodeInfo.
            generator.goTo(copyEnd);

            // Otherwise, branch to here:
            methodInfo.placeLabel(copyNode);

            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "getNodeKind");

            final List<CannotCompileException> errors = new ArrayList<CannotCompileException>();

            // node kinds: element, attribute, text, processing-instruction, comment, document, namespace
            generator.tableSwitch(
                             new int[]{Type.ELEMENT, Type.ATTRIBUTE, Type.TEXT, Type.PROCESSING_INSTRUCTION, Type.COMMENT, Type.DOCUMENT, Type.NAMESPACE},
                             new TableSwitchGenerator(){
                                 public void generateCase(int i, Label label) {
                                     try {
                                         switch (i) {
                                             case Type.ELEMENT:
                                                 compileCopyElement(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.ATTRIBUTE:
                                                 compileCopyAttribute(compiler, copyInstr, selectedItemVar, copyInstr.isPreservingTypes());
                                                 generator.goTo(label);
                                                 break;
                                             case Type.TEXT:
                                                 compileCopyText(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.PROCESSING_INSTRUCTION:
                                                 compileCopyProcessingInstruction(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.COMMENT:
                                                 compileCopyComment(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.DOCUMENT:
                                                 compileCopyDocument(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                             case Type.NAMESPACE:
                                                 compileCopyNamespace(compiler, copyInstr, selectedItemVar);
                                                 generator.goTo(label);
                                                 break;
                                         }
                                     } catch (CannotCompileException e) {
                                         errors.add(e);
                                     }
                                 }

                                 public void generateDefault() {
                                     generator.goTo(copyEnd);
                                 }
                             },
                             true
             );
            if (!errors.isEmpty()) {
                throw errors.get(0);
            }
        }

        // All paths converge here, including the empty-select jump and the switch defaults, so the
        // item local is released once.
        methodInfo.placeLabel(copyEnd);
        methodInfo.releaseLocal(selectedItemVar);
    }

    /**
     * Compile code to copy a document node
     * @param compiler The compilerService
     * @param expression CopyExpression
     * @param selectedItemVar integer variable containing the item to be copied
     * @throws CannotCompileException if compiling the supplied expression requires
     * facilities that are not available
     */

    private void compileCopyDocument(CompilerService compiler,
                                            Copy expression, int selectedItemVar)
            throws CannotCompileException {

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "Copy - Document");

        // When types are preserved, no validator is created: the code just
        // sends startDocument(0), the content, and then endDocument().

        if (expression.isPreservingTypes()) {
            compiler.generateGetReceiver();
            generator.push(0);
            generator.invokeInstanceMethod(Receiver.class, "startDocument", int.class);

            // generate code for the body of the document (the content expression).
            if (expression.isSelectSpecified()) {
                pushNewContext(compiler, selectedItemVar);
                compiler.compileToPush(expression.getContentExpression());
                popContext(methodInfo);
            } else {
                compiler.compileToPush(expression.getContentExpression());
            }

            compiler.generateGetReceiver();
            generator.invokeInstanceMethod(Receiver.class, "endDocument");
        } else {
            // push a DocumentValidator

            compiler.generateGetReceiver();
            // The pipeline configuration stays underneath for the later setPipelineConfiguration
            // call. Configuration, receiver, base URI and ParseOptions then form the target and
            // arguments of getDocumentValidator.
            generator.invokeInstanceMethod(Receiver.class, "getPipelineConfiguration");
            allocateStatic(compiler, compiler.getConfiguration());
            compiler.generateGetReceiver();
            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "getBaseURI");
            generator.invokeDefaultConstructor(ParseOptions.class);

            // Each setter is called through a dup so the ParseOptions stays on the stack for the
            // next setter and for getDocumentValidator.
            generator.dup();
            generator.push(expression.getValidationAction());
            generator.invokeInstanceMethod(ParseOptions.class, "setSchemaValidationMode", int.class);

            generator.dup();
            generator.push(0);
            generator.invokeInstanceMethod(ParseOptions.class, "setStripSpace", int.class);
            if (expression.getSchemaType() != null) {
                generator.dup();
                allocateStatic(compiler, expression.getSchemaType());
                generator.invokeInstanceMethod(ParseOptions.class, "setTopLevelType", SchemaType.class);
            }

            // Stack after this call: pipeline configuration, validator.
            generator.invokeInstanceMethod(Configuration.class, "getDocumentValidator",
                    Receiver.class, String.class, ParseOptions.class);

            // The validator may be the current receiver itself. In that case it is used as it is
            // and the pipeline configuration is dropped; otherwise it is wrapped in a
            // TreeReceiver. Both paths must leave exactly one receiver on the stack at
            // startDocument, because stack heights at a merge point have to agree.
            generator.dup();
            compiler.generateGetReceiver();
            LabelInfo differentReceiver = methodInfo.newLabel("differentReceiver");
            LabelInfo startDocument = methodInfo.newLabel("startDocument");
            generator.ifNotSameObject(differentReceiver);
            generator.swap();
            generator.pop();
            generator.goTo(startDocument);
            methodInfo.placeLabel(differentReceiver);
            // Stack juggling: [pipe, validator] becomes [pipe, tree, tree, validator], so the
            // constructor consumes tree and validator and leaves [pipe, tree].
            generator.newInstance(TreeReceiver.class);
            generator.dupX1();
            generator.swap();

            generator.invokeConstructor(TreeReceiver.class, Receiver.class);
            // Swap and dup2 give [tree, pipe, tree, pipe]. setPipelineConfiguration consumes the
            // top pair and the pop discards the spare pipeline configuration, leaving only the
            // wrapper.
            generator.swap();

            generator.dup2();
            generator.invokeInstanceMethod(Receiver.class, "setPipelineConfiguration", PipelineConfiguration.class);
            generator.pop();
            methodInfo.placeLabel(startDocument);
            // Once pushed, the chosen receiver is current. The generateGetReceiver calls below
            // load the validator or its wrapper, not the outer receiver, until popReceiverInfo.
            generator.checkClass(SequenceReceiver.class);
            compiler.pushNewReceiverInfo(generator);

            // startDocument on the validator
            compiler.generateGetReceiver();
            generator.push(0);
            generator.invokeInstanceMethod(Receiver.class, "startDocument", int.class);

            // generate code for the body of the document (the content expression).
            if (expression.isSelectSpecified()) {
                // set up "." as the context var
                pushNewContext(compiler, selectedItemVar);
                // The selected node becomes the context item for the content only when select is
                // given; otherwise the existing context is used.
                compiler.compileToPush(expression.getContentExpression());
                popContext(methodInfo);
            } else {
                compiler.compileToPush(expression.getContentExpression());
            }

            // endDocument on the validator
            compiler.generateGetReceiver();
            generator.invokeInstanceMethod(Receiver.class, "endDocument");
            // Pairs with pushNewReceiverInfo above; without it, later code would keep writing to
            // the validator.
            compiler.popReceiverInfo();
        }
    }


    /**
     * Generate code to copy an element node
     * @param compiler The compilerService
     * @param expression CopyExpression
     * @param selectedItemVar Local variable containing the item being copied
     * @throws CannotCompileException if the code can't be generated.
     */

    private void compileCopyElement(CompilerService compiler,
                                            Copy expression,
                                            int selectedItemVar)
            throws CannotCompileException {

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "Copy - Element");

        Expression content = expression.getContentExpression();

        int locationId = expression.getLocationId();
        int properties = expression.isInheritNamespaces() ? 0 : ReceiverOptions.DISINHERIT_NAMESPACES;

        // Allocate a variable to hold the element name
        boolean needsNameCodeVar = (!expression.isCopyNamespaces() || !expression.isPreservingTypes());
        int nodeNameVar = needsNameCodeVar ? generator.newLocal(NodeName.class) : -1;

        if (needsNameCodeVar) {
            generator.newInstance(NameOfNode.class);
            generator.dup();
            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeConstructor(NameOfNode.class, NodeInfo.class);
            generator.storeLocal(nodeNameVar);
        }

        // If the type annotation is not preserved, create a type stripper. If the
        // content is validated, create an element validator

        if (!expression.isPreservingTypes()) {

            int validation = expression.getValidationAction();
            if (validation == Validation.STRIP) {
                // Action strip selects the type stripper. Every other action builds an element
                // validator, since this point is reached only when types are not preserved.
                ElementCreatorCompiler.addTypeStripper(compiler);
            } else {
                // Stack for getElementValidator: Configuration as call target, then receiver,
                // ParseOptions and location id. The ParseOptions also carries the copied element's
                // name as the top-level element.
                compiler.generateGetContext();
                generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
                compiler.generateGetReceiver();
                generator.invokeDefaultConstructor(ParseOptions.class);
                generator.dup();
                generator.push(validation);
                generator.invokeInstanceMethod(ParseOptions.class, "setSchemaValidationMode", int.class);
                if (expression.getSchemaType() != null) {
                    generator.dup();
                    allocateStatic(compiler, expression.getSchemaType());
                    generator.invokeInstanceMethod(ParseOptions.class, "setTopLevelType", SchemaType.class);
                }
                generator.dup();
                generator.newInstance(NameOfNode.class);
                generator.dup();
                generator.loadLocal(selectedItemVar);
                generator.checkClass(NodeInfo.class);
                generator.invokeConstructor(NameOfNode.class, NodeInfo.class);
                generator.invokeInstanceMethod(ParseOptions.class, "setTopLevelElement", NodeName.class);
                generator.push(expression.getLocationId());
                generator.invokeInstanceMethod(Configuration.class, "getElementValidator",
                        SequenceReceiver.class, ParseOptions.class, int.class);
                // Stack contains the validator; now connect it to the Receiver's output
                int validatorVar = methodInfo.allocateLocal(Receiver.class);
                // Kept in a local so it can be compared with the current receiver and then
                // reloaded for either outcome.
                generator.storeLocal(validatorVar);
                generator.loadLocal(validatorVar);
                compiler.generateGetReceiver();
                LabelInfo sameReceiver = methodInfo.newLabel("sameReceiver");
                LabelInfo doneReceiver = methodInfo.newLabel("doneReceiver");
                // If the validator is the current receiver it is reused unchanged; otherwise it is
                // wrapped in a TreeReceiver. Both paths leave one receiver on the stack at
                // doneReceiver.
                generator.ifSameObject(sameReceiver);
                generator.newInstance(org.objectweb.asm.Type.getType(TreeReceiver.class));
                generator.dup();
                generator.loadLocal(validatorVar);
                generator.invokeConstructor(TreeReceiver.class, Receiver.class);
                generator.goTo(doneReceiver);
                methodInfo.placeLabel(sameReceiver);
                compiler.generateGetReceiver();
                methodInfo.placeLabel(doneReceiver);

                compiler.pushNewReceiverInfo(generator);
                // The local is only needed for the comparison; the chosen receiver is now held by
                // the receiver info.
                methodInfo.releaseLocal(validatorVar);
            }
        }

        // The copied node's base URI is given to the receiver only when it has no system id yet;
        // an existing one is kept.
        LabelInfo nonNullSystemId = methodInfo.newLabel("nonNullSystemId");
        compiler.generateGetReceiver();
        generator.invokeInstanceMethod(Receiver.class, "getSystemId");
        generator.ifNonNull(nonNullSystemId.label());

        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getBaseURI");
        generator.invokeInstanceMethod(Receiver.class, "setSystemId", String.class);
        methodInfo.placeLabel(nonNullSystemId);

        // startElement

        compiler.generateGetReceiver();
        generator.newInstance(NameOfNode.class);
        generator.dup();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeConstructor(NameOfNode.class, NodeInfo.class);
        SchemaType typeCode = (expression.getValidationAction() == Validation.PRESERVE) ?
                AnyType.getInstance() : Untyped.getInstance();

        allocateStatic(compiler, typeCode);
        generator.push(locationId);
        generator.push(properties);
        generator.invokeInstanceMethod(Receiver.class, "startElement",
                NodeName.class, SchemaType.class, int.class, int.class);

        // namespace nodes: there are two ways of copying them

        if (expression.isCopyNamespaces()) {
            // With copy-namespaces, all namespaces of the source node are sent. Otherwise only the
            // binding for the element's own name is sent, so its prefix is still declared in the
            // copy.
            generator.loadLocal(selectedItemVar);
            compiler.generateGetReceiver();
            generator.invokeStaticMethod(NamespaceIterator.class, "sendNamespaces", NodeInfo.class, Receiver.class);
        } else {
            compiler.generateGetReceiver();

            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getNamePool");
            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "getNameCode");
            generator.invokeInstanceMethod(NamePool.class, "getNamespaceBinding", int.class);
            generator.push(0);
            generator.invokeInstanceMethod(Receiver.class, "namespace",
                    NamespaceBinding.class, int.class);
        }

        // generate code for the body of the element (the content expression).
        if (expression.isSelectSpecified()) {
            // set up "." as the context var
            pushNewContext(compiler, selectedItemVar);
            // The selected node becomes the context item for the content only when select is
            // given.
            compiler.compileToPush(content);
            popContext(methodInfo);
        } else {
            compiler.compileToPush(content);
        }

        // close the element

        compiler.generateGetReceiver();
        generator.invokeInstanceMethod(Receiver.class, "endElement");

        if (!expression.isPreservingTypes()) {
            // pop the validator/type-stripper/whatever
            compiler.popReceiverInfo();
        }
    }


    /**
     * Create a new context for evaluating the "content" expression
     * @param compiler CompilerService
     * @param selectedItemVar Integer variable holding the item to be copied
     */
    private void pushNewContext(CompilerService compiler, int selectedItemVar) {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compiler.generateGetContext();
        // A minor context is used, so setting the current iterator leaves the caller's context
        // unchanged. The dup leaves it on the stack for setCurrentIterator and also stores it for
        // the content code.
        generator.invokeInstanceMethod(XPathContext.class, "newMinorContext");
        int context2Var = methodInfo.allocateLocal(XPathContext.class);
        visitAnnotation(compiler, "CopyCompiler - newMinorContext");
        generator.dup();
        generator.storeLocal(context2Var);
        // set up a singleton as the current iterator
        generator.loadLocal(selectedItemVar);
        generator.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
        generator.dup();
        // The iterator must be positioned on its single item before it is installed; the returned
        // item is discarded.
        generator.invokeInstanceMethod(SequenceIterator.class, "next"); // move to first item
        generator.pop();
        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", SequenceIterator.class);

        // From here generateGetContext loads context2Var, until popContext removes this entry.
        methodInfo.pushContextVariableInfo(context2Var, false);
    }

    /**
     * Release the context variable for evaluating the "body" of the copy instruction
     * @param methodInfo GeneratedMethodInfo of the method being generated
     */
    private void popContext(GeneratedMethodInfo methodInfo) {
        methodInfo.popContextVariableInfo();
    }


    /**
     * Generate bytecode to evaluate a copy of an attribute node
     *
     * @param compiler the CompilerService
     * @param expression The instruction being compiled
     * @param selectedItemVar Local var holding the attribute to be copied
     * @param preserveTypes for constructing an attribute of simple type, say whether
     *                      type annotations are to be preserved. Used for the "copy" instruction, but not "attribute"
     * @throws CannotCompileException if compilation fails for some reason
     */

    protected static void compileCopyAttribute(CompilerService compiler,
                                               ValidatingInstruction expression,
                                               int selectedItemVar,
                                               boolean preserveTypes)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        int nodeNameVar = methodInfo.allocateLocal(NodeName.class);
        visitAnnotation(compiler, "Copy_Attribute");
        // The receiver is loaded first so it sits beneath the name, type, value, location id and
        // properties consumed by the final attribute() call.
        compiler.generateGetReceiver();

        generator.newInstance(NameOfNode.class);
        generator.dup();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeConstructor(NameOfNode.class, NodeInfo.class);
        generator.storeLocal(nodeNameVar);

        // Stack now: receiver, name. Every branch below adds a SimpleType on top.
        generator.loadLocal(nodeNameVar);

        SchemaType schemaType = expression.getSchemaType();
        if (schemaType != null) {
            if (schemaType.isSimpleType()) {
                visitAnnotation(compiler, "Copy_Attribute_withType");
                // A parentless attribute has no in-scope namespaces to resolve a QName-like value
                // against, so a namespace-sensitive type is refused.
                if (((SimpleType) schemaType).isNamespaceSensitive()) {
                    throwXPathException(compiler,
                            "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)",
                            "XTTE1545",
                            expression,
                            true);
                } else {

                    // Handle the case where the type of the new attribute is specified as a simple type
                    allocateStatic(compiler, schemaType);
                    generator.loadLocal(selectedItemVar);
                    generator.invokeInstanceMethod(Item.class, "getStringValueCS");
                    allocateStatic(compiler, DummyNamespaceResolver.getInstance());
                    allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
                    // validateContent returns null when the value is valid and a ValidationFailure
                    // otherwise; the dup keeps the result for the test and the failure path.
                    generator.invokeInstanceMethod(SimpleType.class, "validateContent",
                            CharSequence.class, NamespaceResolver.class, ConversionRules.class);
                    LabelInfo validationOk = methodInfo.newLabel("validationOk");
                    generator.dup();
                    generator.ifNull(validationOk.label());
                    // Failure path: the message is the fixed prefix followed by the failure text.
                    // Then [msg, ex] becomes [msg, ex, msg, ex], and the swap lets the constructor
                    // consume ex and msg, so the remaining exception is thrown.
                    generator.invokeInstanceMethod(ValidationFailure.class, "getMessage");
                    generator.push("Attribute being copied does not match the required type. ");
                    generator.swap();
                    generator.concatenateStrings(2);
                    generator.newInstance(ValidationException.class);
                    generator.dup2();
                    generator.swap();
                    generator.invokeConstructor(ValidationException.class, String.class);
                    generator.throwException();
                    methodInfo.placeLabel(validationOk);
                    // On success the null result is still on the stack; popping it leaves receiver
                    // and name for the attribute call.
                    generator.pop();

                    // The string value is read from the node again, this time as the attribute's
                    // content.
                    allocateStatic(compiler, schemaType);
                    generator.loadLocal(selectedItemVar);
                    generator.invokeInstanceMethod(Item.class, "getStringValueCS");
                    generator.push(((Expression) expression).getLocationId());
                    generator.push(0);
                    generator.invokeInstanceMethod(Receiver.class, "attribute",
                            NodeName.class, SimpleType.class, CharSequence.class, int.class, int.class);
                }
            } else {
                throwXPathException(compiler,
                        "Cannot validate an attribute against a complex type",
                        "XTTE1535",
                        expression,
                        true);
            }
            // Return so the generic path below does not emit the attribute a second time.
            return;
        } else if (preserveTypes) {
            // If the type is inherited from the source node, do not perform validation of simple content
            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "getSchemaType");
            // The original type stays on the stack for the attribute call and the copy is consumed
            // by the tests. An xs:untypedAtomic annotation skips the namespace-sensitivity test
            // altogether.
            generator.dup();
            LabelInfo notSensitive = methodInfo.newLabel("notSensitive");
            generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
            generator.invokeInstanceMethod(Object.class, "equals", Object.class);
            generator.ifTrue(notSensitive);

            generator.dup();
            generator.checkClass(SimpleType.class);
            generator.invokeInstanceMethod(SimpleType.class, "isNamespaceSensitive");
            // Falls through only for a namespace-sensitive type such as xs:QName; the error code
            // depends on the host language.
            generator.ifFalse(notSensitive);

            // generate code to throw exception for invalid QName annotation

            throwXPathException(compiler,
                    "Cannot preserve type annotation when copying an attribute with namespace-sensitive content",
                    ((Instruction) expression).getHostLanguage() == Configuration.XSLT
                            ? "XTTE0950"
                            : "XQTY0086",
                    expression,
                    true);

            methodInfo.placeLabel(notSensitive);
            // The attribute call's signature needs a SimpleType, so the annotation is cast here on
            // both incoming paths.
            generator.checkClass(SimpleType.class);
        } else {
            // With neither a schema type nor type preservation, the copy is annotated
            // xs:untypedAtomic.
            generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
        }

        generator.loadLocal(selectedItemVar);
        generator.invokeInstanceMethod(Item.class, "getStringValueCS");

        FixedAttributeCompiler.generateAttributeValidationPushCode(compiler, expression, -1, nodeNameVar);
        generator.push(((Expression) expression).getLocationId());
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "attribute",
                NodeName.class, SimpleType.class, CharSequence.class, int.class, int.class);
    }


    /**
     * Generate bytecode to evaluate an instruction where the select expression returns a single namespace node
     *
     * @param expression the instruction being compiled
     * @param compiler the CompilerService
     * @param selectedItemVar Local var holding the namespace node to be copied
     */

    protected static void compileCopyNamespace(CompilerService compiler,
                                               Expression expression, int selectedItemVar)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "Copy - Namespace");
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        compiler.generateGetReceiver();
        generator.push(0);
        generator.push(expression.getLocationId());
        // NodeInfo.copy sends the namespace node to the receiver itself; 0 is passed before the
        // location id.
        generator.invokeInstanceMethod(NodeInfo.class, "copy", Receiver.class, int.class, int.class);
    }
    /**
     * Generate bytecode to evaluate an instruction where the select expression returns a single text node
     *
     * @param expression the instruction being compiled
     * @param compiler the CompilerService
     * @param selectedItemVar Local var holding the text node to be copied
     * @throws CannotCompileException if creation fails for some reason
     */

    protected static void compileCopyText(CompilerService compiler, Expression expression, int selectedItemVar)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "Copy - Text");
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");
        generator.push(expression.getLocationId());
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "characters",
                CharSequence.class, int.class, int.class);
    }
    /**
     * Generate bytecode to evaluate an instruction where the select expression returns a single comment node
     *
     * @param expression the instruction being compiled
     * @param compiler the CompilerService
     * @param selectedItemVar Local var holding the comment node to be copied
     * @throws CannotCompileException if creation fails for some reason
     */

    protected static void compileCopyComment(CompilerService compiler,
                                             Expression expression,
                                             int selectedItemVar)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "Copy - Comment");
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");

        generator.push(expression.getLocationId());
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "comment",
                CharSequence.class, int.class, int.class);
    }
    /**
     * Generate bytecode to evaluate an instruction where the select expression returns a single processing instruction node
     *
     * @param expression the instruction being compiled
     * @param compiler the CompilerService
     * @param selectedItemVar Local var holding the processing instruction to be copied
     * @throws CannotCompileException if creation fails for some reason
     */

    protected static void compileCopyProcessingInstruction(CompilerService compiler,
                                                           Expression expression,
                                                           int selectedItemVar)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "Copy - PI");
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        // The display name is sent as the processing-instruction target and the string value as
        // its content.
        generator.invokeInstanceMethod(NodeInfo.class, "getDisplayName");
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");
        generator.push(expression.getLocationId());
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "processingInstruction",
                String.class, CharSequence.class, int.class, int.class);
    }
    /**
     * Generate bytecode to evaluate an instruction where the select expression returns a single non-node item
     *
     * @param expression the instruction being compiled
     * @param compiler the CompilerService
     * @param selectedItemVar Local var holding the item to be copied
     * @throws CannotCompileException if creation fails for some reason
     */

    protected static void compileCopyNonNode(CompilerService compiler,
                                             Expression expression,
                                             int selectedItemVar)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "Copy_NonNode");
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.push(expression.getLocationId());
        // Non-node items go through SequenceReceiver.append rather than node events, with 2 passed
        // as the properties argument.
        generator.push(2);
        generator.invokeInstanceMethod(SequenceReceiver.class, "append",
                Item.class, int.class, int.class);
    }

}
