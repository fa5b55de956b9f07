/*
 * Generates bytecode that evaluates a partial function application. It compiles the base
 * expression to a function item, evaluates each bound argument into a Sequence array that keeps
 * null slots for the placeholder positions, and constructs a CurriedFunction from the two. The
 * construction runs inside a generated try block. Its handler attaches this expression's location
 * and the dynamic context to any XPathException before rethrowing it.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.functions.hof.CurriedFunction;
import com.welromex.functions.hof.PartialApply;
import org.objectweb.asm.Type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class PartialApplyCompiler extends ToItemCompiler {
    /**
     * Compile code to evaluate the expression.
     *
     * @param compiler
     * @param expression
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          - if the target item type
     *          is not supported, or if the expression could not be compiled.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "PartialApplyCompiler - " + expression.getExpressionName());
        visitLineNumber(compiler, generator, expression);

        PartialApply pa = (PartialApply) expression;
        Expression[] boundArguments = pa.getBoundArguments();

        // Load the bound function
        compiler.compileToItem(pa.getBaseExpression());
        // The cast makes the base value match the FunctionItem parameter of the CurriedFunction
        // constructor; the value stays on the operand stack beneath the array until construction.
        generator.checkClass(FunctionItem.class);

        // Prepare a Sequence[] to hold bound arguments
        generator.push(boundArguments.length);
        generator.newArray(Type.getType(Sequence.class));

        // The array is kept in a local rather than on the stack so that each element store can
        // reload it while the function item stays buried below.
        int valuesVar = methodInfo.allocateLocal(Sequence[].class);
        generator.storeLocal(valuesVar);

        visitAnnotation(compiler, "ArrayCreated - ");

        // Generate code to populate the sequence array
        int i=0;
        // The counter advances for holes and bound values alike, so array indexes match argument
        // positions: for bound arguments [a, null, c], slots 0 and 2 get evaluated sequences and
        // slot 1 stays null.
        for (Expression expr : boundArguments) {
            if (expr == null) {
                // This is a position "hole"
                generator.loadLocal(valuesVar);
                generator.push(i++);
                generator.push((String)null);
                generator.arrayStore(Type.getType(Sequence.class));
            } else {
                generator.loadLocal(valuesVar);
                generator.push(i++);
                compiler.compileToIterator(expr);
                // The argument's iterator is drained into a SequenceExtent here, at the point of
                // partial application, giving the Sequence the array element type requires.
                generator.invokeStaticMethod(SequenceExtent.class, "makeSequenceExtent", SequenceIterator.class);
                generator.arrayStore(Type.getType(Sequence.class));
            }
        }

        // Now create the CurriedFunction
        LabelInfo lastLabel = methodInfo.newLabel("endPartialApply");

        LabelInfo L0 = methodInfo.newLabel("L0");
        LabelInfo L1 = methodInfo.newLabel("L1");
        LabelInfo L2 = methodInfo.newLabel("L2");

        generator.visitTryCatchBlock(L0, L1, L2, "net/sf/saxon/trans/XPathException");
        methodInfo.placeLabel(L0);

        generator.newInstance(CurriedFunction.class);
        generator.dup();
        // The stack starts as function, new, new. dup2X1 copies the two uninitialized references
        // beneath the function, and pop2 drops the originals, leaving new, new, function. The
        // constructor call then consumes new, function and array and leaves one initialized
        // CurriedFunction.
        generator.dup2X1();  // Copy the two items that are now on the top of the stack
        generator.pop2();  // Remove the copied values
        generator.loadLocal(valuesVar);  // Load the bound values
        generator.invokeConstructor(CurriedFunction.class, FunctionItem.class, Sequence[].class);

        methodInfo.placeLabel(L1);
        generator.goTo(lastLabel.label());

        // The handler is entered with the caught XPathException on the stack; each dup keeps a
        // reference for the final throw while a setter call consumes the other copy.
        methodInfo.placeLabel(L2);
        visitAnnotation(compiler, "PartialApply-Catch");
        generator.dup();
        allocateStatic(compiler, pa);
        generator.invokeInstanceMethod(XPathException.class, "maybeSetLocation", SourceLocator.class);
        generator.dup();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathException.class,
                "maybeSetContext", XPathContext.class);
        generator.throwException();

        methodInfo.placeLabel(lastLabel);
        methodInfo.releaseLocal(valuesVar);
    }


}
