/*
 * Generates bytecode that evaluates an XSLT key() call and leaves a SequenceIterator of matching
 * nodes on the operand stack. The generated code first evaluates the third argument inside a
 * try/catch that rewrites certain dynamic error codes as XTDE1270, then checks that the node's
 * root is a document node. It uses the compile-time key definition set when there is one;
 * otherwise it reads the key name from the first argument and resolves it at run time. The key
 * value is then looked up either item by item through a mapping iterator or as one atomic value.
 * Unless the call is internal, the results are narrowed to the origin's subtree, and the shared
 * locals are released once all branches have joined at the end label.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.map.KeyMappingFunction;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.MessageFromStack;
import com.welromex.bytecode.util.MessageTemplate;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.ItemOrderComparer;
import net.sf.saxon.expr.sort.LocalOrderComparer;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for the key() function
 */

public class KeyFnCompiler extends ToIteratorCompiler {

    public KeyFnCompiler() {
    }

    @Override
    public void compileToIterator(final CompilerService compiler,
                                  Expression expression)
            throws CannotCompileException {

        // Only the third argument, the node to search from, is evaluated first; the key name and
        // key value arguments are compiled later, in the branches that need them.
        final Expression thirdArg = ((KeyFn) expression).getArguments()[2];

        Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "KeyFnCompiler");
        // All labels are created up front, but the name-related ones are only placed when the key
        // set is found at run time, and notNull only on the single-value path.
        final LabelInfo notNull = methodInfo.newLabel("notNullKey");
        final LabelInfo notNull2 = methodInfo.newLabel("notNullKey2");
        final LabelInfo end = methodInfo.newLabel("endKey");
        final LabelInfo itemOk = methodInfo.newLabel("itemOK");
        final LabelInfo keyOk = methodInfo.newLabel("keyOK");
        final LabelInfo tryStart = methodInfo.newLabel("L0");
        final LabelInfo tryEnd = methodInfo.newLabel("L1");
        final LabelInfo catchXPath = methodInfo.newLabel("L2");
        final LabelInfo nameTryStart = methodInfo.newLabel("L10");
        final LabelInfo nameTryEnd = methodInfo.newLabel("L11");
        final LabelInfo nameCatch = methodInfo.newLabel("L12");
        final LabelInfo errCodeCheck1 = methodInfo.newLabel("errCodeCheck1");
        final LabelInfo errCodeCheck2 = methodInfo.newLabel("errCodeCheck2");
        final LabelInfo errCodeCheck3 = methodInfo.newLabel("errCodeCheck3");
        // Allocated before the branch on staticKeySet so that both the compile-time and the
        // run-time paths store into the same local, which the key-value code reads afterwards.
        int selectedKeySetVar = methodInfo.allocateLocal(KeyDefinitionSet.class);
        int controllerVar;
        // The controller is fetched once and kept in a local; it supplies the KeyManager both for
        // resolving a run-time key name and for the single-value selectByKey call.
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class,
                "getController");
        controllerVar = methodInfo.allocateLocal(Controller.class);
        generator.storeLocal(controllerVar);

// protect evaluation of the item argument with a try...catch
        generator.visitTryCatchBlock(tryStart, tryEnd, catchXPath,
                "net/sf/saxon/trans/XPathException");
        methodInfo.placeLabel(tryStart);
        compiler.compileToItem(thirdArg);
        methodInfo.placeLabel(tryEnd);
        generator.goTo(itemOk.label());
        // On entry to this handler only the caught XPathException is on the stack.
        methodInfo.placeLabel(catchXPath);
// map the error code from evaluating the item argument to the error reported by key()
        generator.dup();
        generator.invokeInstanceMethod(XPathException.class, "getErrorCodeLocalPart");
        generator.dup();
        generator.push("XPDY0002");
        generator.invokeInstanceMethod(String.class, "equals", Object.class);
        generator.ifFalse(errCodeCheck1);
        // XPDY0002, meaning there is no context item, is reported as XTDE1270 with a message that
        // names key().
        ExpressionCompiler.throwXPathException(compiler, "Cannot call the key() function when there is no context item",
                "XTDE1270", expression, false);
        methodInfo.placeLabel(errCodeCheck1);
        generator.dup();
        generator.push("XPDY0050");
        generator.invokeInstanceMethod(String.class, "equals", Object.class);
        generator.ifFalse(errCodeCheck2);
        // XPDY0050 is reported as XTDE1270 with the same document-root message that the root check
        // below uses.
        throwXPathException(compiler, "In the key() function, the node supplied in the third argument " +
                "(or the context node if absent) must be in a tree whose root is a document node",
                "XTDE1270", (KeyFn) expression, false);
        methodInfo.placeLabel(errCodeCheck2);
        // This last test does not duplicate the code, so when it fails only [ex] remains, and the
        // original exception is rethrown unchanged; for example, XPTY0004 passes through as is.
        generator.push("XPDY0020");
        generator.invokeInstanceMethod(String.class, "equals", Object.class);
        generator.ifFalse(errCodeCheck3);
        throwXPathException(compiler, "Cannot call the key() function when the context item is an atomic value",
                "XTDE1270", expression, false);
        methodInfo.placeLabel(errCodeCheck3);
        generator.throwException();
        generator.goTo(end.label());
        // Success path: the evaluated item is on the stack here.
        methodInfo.placeLabel(itemOk);
        visitLineNumber(compiler, generator, expression);
// if we reach here, the evaluation of the item argument has succeeded
        int itemArg2Var = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(itemArg2Var);

// The item supplied as third argument must be in a tree whose root is a document node
        generator.loadLocal(itemArg2Var);
        int originVar = methodInfo.allocateLocal(NodeInfo.class);
        generator.storeLocal(originVar);
        generator.loadLocal(originVar);
        generator.invokeInstanceMethod(NodeInfo.class, "getRoot");
        int rootVar = methodInfo.allocateLocal(NodeInfo.class);
        generator.storeLocal(rootVar);
        generator.loadLocal(rootVar);
        generator.invokeInstanceMethod(NodeInfo.class, "getNodeKind");
        // node kind of a document node
        generator.push(net.sf.saxon.type.Type.DOCUMENT);
        final LabelInfo isDocLab = methodInfo.newLabel("isDocLab");
        // jump if equal
        generator.ifICmp(Opcodes.IFEQ, isDocLab.label());
        // Reached when the root's node kind is not Type.DOCUMENT, for example when the origin lies
        // in a tree whose top is a parentless element.
        throwXPathException(compiler, "In the key() function, the node supplied in the third argument " +
                "(or the context node if absent) must be in a tree whose root is a " +
                "document node",
                "XTDE1270", expression, true);
        methodInfo.placeLabel(isDocLab);

// get the KeyDefinitionSet
        KeyDefinitionSet staticKeySet = ((KeyFn) expression).getStaticKeySet();
        if (staticKeySet == null) {
            visitAnnotation(compiler, " staticKeySet-is-Null");
            Expression keyNameArg = ((KeyFn) expression).getArguments()[0];
            // The first argument's string value is kept in givenKeyNameVar so that the "not
            // defined" message can quote the name as written.
            compiler.compileToItem(keyNameArg);
            generator.invokeInstanceMethod(Item.class,
                    "getStringValue");
            final int givenKeyNameVar = methodInfo.allocateLocal(String.class);
            generator.storeLocal(givenKeyNameVar);

            generator.visitTryCatchBlock(nameTryStart, nameTryEnd, nameCatch,
                    "net/sf/saxon/trans/XPathException");
            methodInfo.placeLabel(nameTryStart);
            // Stack for fromLexicalQName: the name, two fixed boolean flags, then the
            // configuration's NameChecker and the call's NamespaceResolver, both pushed as static
            // constants.
            generator.loadLocal(givenKeyNameVar);
            generator.push(false);
            generator.push(true);
            allocateStatic(compiler, compiler.getConfiguration().getNameChecker());
            allocateStatic(compiler, ((KeyFn) expression).getNamespaceResolver());
            generator.invokeStaticMethod(StructuredQName.class,
                    "fromLexicalQName",
                    CharSequence.class,
                    boolean.class,
                    boolean.class,
                    NameChecker.class,
                    NamespaceResolver.class);
            methodInfo.placeLabel(nameTryEnd);
            generator.goTo(keyOk.label());
            // Handler stack: [ex] becomes [message], then [message, builder]; the swap gives
            // [builder, message], and append/toString give "Invalid key name: " followed by the
            // parse error's text, which MessageFromStack uses as the XTDE1260 message.
            methodInfo.placeLabel(nameCatch);
            generator.invokeInstanceMethod(XPathException.class, "getMessage");
            generator.newInstance(StringBuilder.class);
            generator.dup();
            generator.push("Invalid key name: ");
            generator.invokeConstructor(StringBuilder.class, String.class);
            generator.swap();
            generator.invokeInstanceMethod(StringBuilder.class,
                    "append",
                    String.class);
            generator.invokeInstanceMethod(StringBuilder.class,
                    "toString");
            ExpressionCompiler.throwXPathException(compiler, MessageFromStack.getInstance(), "XTDE1260",
                    (KeyFn) expression, false);
            generator.goTo(end);
            methodInfo.placeLabel(keyOk);

// Get the key definition set
            generator.loadLocal(controllerVar);
            generator.invokeInstanceMethod(Controller.class,
                    "getKeyManager");
            generator.swap();
            generator.invokeInstanceMethod(KeyManager.class,
                    "getKeyDefinitionSet",
                    StructuredQName.class);
            generator.storeLocal(selectedKeySetVar);
            generator.loadLocal(selectedKeySetVar);
            // A null set means no key of that name exists; for example, name k gives the message
            // "Key 'k' has not been defined" with code XTDE1260.
            generator.ifNonNull(notNull2.label());
            MessageTemplate messageTemplate = new MessageTemplate(generator, "Key '", givenKeyNameVar, "' has not been defined");
            ExpressionCompiler.throwXPathException(compiler, messageTemplate, "XTDE1260",
                    expression, false);
            generator.goTo(end.label());
            methodInfo.placeLabel(notNull2);
            methodInfo.releaseLocal(givenKeyNameVar);

        } else {
            // allocateStatic leaves the compile-time set on the stack, so it goes into the same
            // local that the run-time path fills.
            ExpressionCompiler.allocateStatic(compiler, staticKeySet);
            generator.storeLocal(selectedKeySetVar);
        }

// we have now set up the variables
// - controller (Controller)
// - origin and root (NodeInfo)
// - selectedKeySet (KeyDefinitionSet)

// get the key value
        Expression sequenceArg = ((KeyFn) expression).getArguments()[1];
        // The choice is made at compile time from the static cardinality: a second argument that
        // may hold several items is looked up item by item, otherwise a single atomic value is
        // used.
        if (Cardinality.allowsMany(sequenceArg.getCardinality())) {
            // Builds new DocumentOrderIterator(new MappingIterator(valueIterator, new
            // KeyMappingFunction(context, root, keyManager, keySet)),
            // LocalOrderComparer.getInstance()); the two dups keep one reference for each
            // constructor to consume, so only the outer iterator remains.
            generator.newInstance(DocumentOrderIterator.class);
            generator.dup();
            generator.newInstance(MappingIterator.class);
            generator.dup();

            compiler.compileToIterator(sequenceArg);

            generator.newInstance(KeyMappingFunction.class);
            generator.dup();
            compiler.generateGetContext();
            generator.loadLocal(rootVar);
            generator.checkClass(DocumentInfo.class);
            // On this path the key manager is the executable's, pushed as a static constant, while
            // the single-value path asks the controller at run time.
            allocateStatic(compiler, expression.getExecutable().getKeyManager());
            generator.loadLocal(selectedKeySetVar);
            generator.invokeConstructor(KeyMappingFunction.class,
                    XPathContext.class,
                    DocumentInfo.class,
                    KeyManager.class,
                    KeyDefinitionSet.class);
            generator.invokeConstructor(MappingIterator.class,
                    SequenceIterator.class,
                    MappingFunction.class);
            // The MappingIterator joins the per-value results one after another, so the outer
            // iterator restores document order across values; for example, values "b" then "a"
            // still yield nodes in document order.
            generator.invokeStaticMethod(LocalOrderComparer.class,
                    "getInstance");
            generator.invokeConstructor(DocumentOrderIterator.class,
                    SequenceIterator.class,
                    ItemOrderComparer.class);
        } else {
            // generate the value of the key
            compiler.compileToItem(sequenceArg);
            visitLineNumber(compiler, generator, expression);
            // An empty second argument compiles to null, which the checkcast lets through; the
            // null test then yields an empty iterator instead of calling selectByKey.
            generator.checkClass(AtomicValue.class);
            int atomicValueVar = methodInfo.allocateLocal(AtomicValue.class);
            generator.storeLocal(atomicValueVar);
            generator.loadLocal(atomicValueVar);
            generator.ifNonNull(notNull.label());
// OK, we don't have an atomic value available.
            generator.invokeStaticMethod(EmptyIterator.class,
                    "getInstance");
            generator.goTo(end);

            methodInfo.placeLabel(notNull);
// Now call the keyManager to find matching nodes
            generator.loadLocal(controllerVar);
            generator.invokeInstanceMethod(Controller.class,
                    "getKeyManager");
            generator.loadLocal(selectedKeySetVar);
            generator.loadLocal(rootVar);
            generator.checkClass(DocumentInfo.class);
            generator.loadLocal(atomicValueVar);
            compiler.generateGetContext();
            generator.invokeInstanceMethod(KeyManager.class,
                    "selectByKey",
                    KeyDefinitionSet.class,
                    DocumentInfo.class,
                    AtomicValue.class,
                    XPathContext.class);
            methodInfo.releaseLocal(atomicValueVar);
        }


// at this point, we have pushed the iterator over all results for the key

        int allResultsVar = methodInfo.allocateLocal(SequenceIterator.class);
        // Saved so that both the unfiltered and the filtered branches can reload it.
        generator.storeLocal(allResultsVar);

// unless the KeyFn is marked as "internal use", filter the results to the subtree rooted at the origin
        if (((KeyFn) expression).getInternal()) {
            // Internal calls return the result for the whole document, and no origin comparison is
            // generated.
            generator.loadLocal(allResultsVar);
        } else {
            visitAnnotation(compiler, "KeyFnCompiler - internalIsFalse");
            final LabelInfo searchSubtree = methodInfo.newLabel("searchSubtree");
            // no filtering is needed when the origin is the root; 154: jump if not equal
            generator.loadLocal(originVar);
            generator.loadLocal(rootVar);
            generator.ifCmp(Type.getType(NodeInfo.class), 154, searchSubtree.label());
            generator.loadLocal(allResultsVar);
            generator.goTo(end);

            methodInfo.placeLabel(searchSubtree);
            visitAnnotation(compiler, "Filtering key subtree");
            // Wraps the results as new ItemMappingIterator(allResults, new
            // KeyFn.SubtreeFilter(origin)), so only items that the filter maps through are
            // returned.
            generator.newInstance(ItemMappingIterator.class);
            generator.dup();
            generator.loadLocal(allResultsVar);
            generator.newInstance(KeyFn.SubtreeFilter.class);
            generator.dup();
            generator.loadLocal(originVar);
            generator.invokeConstructor(KeyFn.SubtreeFilter.class, NodeInfo.class);
            generator.invokeConstructor(ItemMappingIterator.class,
                    SequenceIterator.class,
                    ItemMappingFunction.class);

        }
        methodInfo.releaseLocal(allResultsVar);
        // Every path that does not throw joins here with one iterator on the stack (the empty
        // iterator, the unfiltered results or the filtered wrapper), and the checkcast gives the
        // merged value the SequenceIterator type.
        methodInfo.placeLabel(end);
        generator.checkClass(SequenceIterator.class);
        // Locals are released only after the join point, because the branches above read them.
        methodInfo.releaseLocal(selectedKeySetVar);
        methodInfo.releaseLocal(controllerVar);
        methodInfo.releaseLocal(itemArg2Var);
        methodInfo.releaseLocal(originVar);
        methodInfo.releaseLocal(rootVar);
    }
}
