package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.GenerateId;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * Compiles generate-id() to a string built in a FastStringBuffer, or a zero-length string when the
 * argument is empty.
 */
public class GenerateIdCompiler extends ToStringCompiler {

    public GenerateIdCompiler() {
    }

    /**
     * Generate bytecode for evaluating the expression
     * @param compilerService
     * @param exp         the expression to be compiled
     * @param returnClass the required type of result, for example
     *                    Iterator or boolean
     * @param onEmptyItem
     * @throws CannotCompileException if for any reason the expression cannot be
     * compiled to bytecode
     */

    public void compileToPrimitive(CompilerService compilerService, Expression exp, Class returnClass,
                                   OnEmpty onEmptyItem) throws CannotCompileException {
        Generator gen = compilerService.getCurrentGenerator();
        GeneratedMethodInfo mi = compilerService.getCurrentMethod();

        Expression[] args = ((GenerateId)exp).getArguments();

        visitAnnotation(compilerService, "GenerateId-String");
        LabelInfo returnLabel = mi.newLabel("generateIdReturn");
        compilerService.compileToItem(args[0]);
        // An empty argument must not reach the NodeInfo cast below; that case leaves its own
        // result and joins at returnLabel.
        returnZeroLengthStringIfNull(args[0], gen, mi, returnLabel, 0);
        gen.checkClass(NodeInfo.class);
        gen.newInstance(Type.getType(FastStringBuffer.class));
        gen.dup();
        // Only the initial capacity; the buffer grows if the id is longer.
        gen.push(16);
        gen.invokeConstructor(FastStringBuffer.class, int.class);
        int bufIndex = mi.allocateLocal(FastStringBuffer.class);
        // The copy stored here survives the call, because generateId consumes both the node and
        // the buffer from the stack.
        gen.dup();
        gen.storeLocal(bufIndex);
        gen.invokeInstanceMethod(NodeInfo.class, "generateId", FastStringBuffer.class);
        gen.loadLocal(bufIndex);
        gen.invokeInstanceMethod(FastStringBuffer.class, "condense");
        // Both paths meet here with exactly one value on the stack: the condensed buffer or the
        // zero-length string.
        mi.placeLabel(returnLabel);
        mi.releaseLocal(bufIndex);

        // Check whether result required to type String or Object, and do any necessary conversions
        if (returnClass == String.class) {
            // The value is converted only when a String is required; for Object it is left
            // unchanged.
            gen.invokeInstanceMethod(Object.class, "toString");
        }
    }

}
