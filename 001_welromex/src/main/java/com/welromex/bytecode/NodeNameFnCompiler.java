package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NodeNameFn;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.QNameValue;

/**
 * Compilation rule - front-end - class for compiling the node-name function
 *
 */
public class NodeNameFnCompiler extends ToItemCompiler {

    /**
     * Leaves a QNameValue on the stack, or null to stand for the empty sequence, for both an empty
     * argument and a node without a name.
     */
    public void compileToItem(CompilerService compiler, Expression temp) throws CannotCompileException {

        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo nodeNameReturn = methodInfo.newLabel("nodeNameReturn");

        Expression[] arguments = ((NodeNameFn)temp).getArguments();

        ItemType argType = arguments[0].getItemType(th);
        // When the static type guarantees an element or attribute, the node always has a name, so
        // the runtime name-code test below is not generated.
        boolean alwaysNamed = th.isSubType(argType, NodeKindTest.ELEMENT) ||
                th.isSubType(argType, NodeKindTest.ATTRIBUTE);

        // Generate the bytecode to evaluate the argument (and leave the result on the stack)
        compiler.compileToItem(arguments[0]);

        if (Cardinality.allowsZero(arguments[0].getCardinality())) {
            // if the arg can be empty, we return () if an argument is absent; otherwise
            // we need to cater for the possibility that a nameless node is returned,
            // and in this case, return empty
            LabelInfo nodeNotNull = methodInfo.newLabel("nodeNotNull");
            // The null test consumes the copy; on the null branch the remaining null is itself the
            // empty result, so nothing more needs pushing.
            generator.dup();
            generator.ifNonNull(nodeNotNull.label());
            generator.goTo(nodeNameReturn);
            methodInfo.placeLabel(nodeNotNull);
        }

        generator.checkClass(NodeInfo.class);
        // The name code is kept in a local because it is read twice: once for the nameless test
        // and once for the constructor.
        int nameCodeVar = generator.newLocal(Type.INT_TYPE);
        generator.invokeInstanceMethod(net.sf.saxon.om.NodeInfo.class, "getNameCode");
        generator.storeLocal(nameCodeVar);

        if (!alwaysNamed) {
            // If the node might be unnamed (e.g. a comment or text node), we add an explicit
            // test on the name code, and return empty if the function is called with such an
            // argument.
            LabelInfo nodeIsNamed = methodInfo.newLabel("nodeIsNamed");
            generator.loadLocal(nameCodeVar);
            // A nameless node falls through to push null as the empty result; named nodes jump
            // past it.
            generator.ifZCmp(Opcodes.IFGE, nodeIsNamed.label());
            generator.pushNull();
            generator.goTo(nodeNameReturn);
            methodInfo.placeLabel(nodeIsNamed);
        }
        
        // construct an instance of QNameValue from the node-name
        generator.newInstance(Type.getType(QNameValue.class));
        generator.dup();
        // The name pool is pushed before the name code to match the QNameValue(NamePool, int)
        // constructor's argument order.
        allocateStatic(compiler, config.getNamePool());
        generator.loadLocal(nameCodeVar);
        generator.invokeConstructor(QNameValue.class, NamePool.class, int.class);
        // Every path meets here with exactly one value on the stack.
        methodInfo.placeLabel(nodeNameReturn);
    }

}

////// END OF FILE //////
