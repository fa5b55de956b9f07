/*
 * Emits bytecode for fn:number, producing either a primitive double or a DoubleValue item. Both
 * entry points first try compileFromPrimitive, which handles a few statically known argument types
 * by compiling the argument to a JVM primitive and widening or parsing it, with an empty argument
 * branching to a shared NaN tail. When that path declines, it has emitted nothing for the
 * argument. compileToPrimitive then defers to the inherited implementation, while compileToItem
 * emits a runtime dispatch over the evaluated item that yields NaN for empty input, failed
 * conversions or unmatched types.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.Callback;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NumberFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Compilation rule: front-end - class for compiling the fn:number function
 */


public class NumberFnCompiler extends ToItemCompiler {


      /**
       * Only double is a supported target; any other requiredClass is rejected with
       * IllegalArgumentException while compiling. exitInstruction is passed on only to the
       * inherited fallback, because the primitive path handles an empty argument itself by
       * producing NaN.
       */
      public void compileToPrimitive(CompilerService compiler, Expression temp, Class requiredClass, OnEmpty exitInstruction) throws CannotCompileException {
          if (requiredClass != double.class) {
              throw new IllegalArgumentException();
          }
          visitAnnotation(compiler, "NumberFn-Dbl");

           boolean compiled = compileFromPrimitive(compiler, ((NumberFn)temp).getArguments()[0]);
           // When no primitive route exists, no code has been emitted for the argument, so the
           // inherited compileToPrimitive can compile the whole call from scratch.
           if (!compiled) {
               super.compileToPrimitive(compiler, temp, requiredClass, exitInstruction);
           }

    }

    /**
     * Returns true after emitting code that leaves exactly one double on the stack. Returns false
     * having emitted nothing for arg except an annotation, so the caller can still compile the
     * argument another way.
     */
    private boolean compileFromPrimitive(CompilerService compiler, Expression arg) throws CannotCompileException {
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // Dispatch is on the static primitive type only; no runtime type test is emitted on this
        // path.
        int type = arg.getItemType(th).getPrimitiveType();
        // allowEmpty matters only to the boolean case, because compileToBoolean is given no
        // empty-handling instruction.
        boolean allowEmpty = Cardinality.allowsZero(arg.getCardinality());
        visitAnnotation(compiler, "NumberFn");

        LabelInfo exit = methodInfo.newLabel("exit");
        LabelInfo returnNaN = methodInfo.newLabel("returnNaN");
        // Handed to each operand compilation below so that an empty argument branches to
        // returnNaN.
        OnEmpty.UnwindAndJump onEmptyReturnNaN = new OnEmpty.UnwindAndJump(returnNaN);

        boolean compiled = true;
        // switch on the fingerprint of the primitive type of the argument
        switch (type) {
            case StandardNames.XS_BOOLEAN:
                // A boolean compiles to int 0 or 1 and is widened to 0.0 or 1.0. A possibly empty
                // boolean has no route to the NaN tail, so this case declines before emitting
                // anything.
                if (!allowEmpty) {
                    compiler.compileToBoolean(arg);
                    generator.cast(Type.INT_TYPE, Type.DOUBLE_TYPE);
                } else {
                    compiled = false;
                }
                break;
            case StandardNames.XS_DOUBLE:
                compiler.compileToPrimitive(arg, double.class, onEmptyReturnNaN);
                break;
            case StandardNames.XS_FLOAT:
                compiler.compileToPrimitive(arg, float.class, onEmptyReturnNaN);
                generator.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
                break;
            case StandardNames.XS_INTEGER:
                // An integer that may not fit in a long cannot be compiled to a primitive long, so
                // the case declines and the caller falls back.
                if (compiler.isInRangeForLong(arg)) {
                    compiler.compileToPrimitive(arg, long.class, onEmptyReturnNaN);
                    generator.cast(Type.LONG_TYPE, Type.DOUBLE_TYPE);
                } else {
                    compiled = false;
                }
                break;
            case StandardNames.XS_STRING:
            case StandardNames.XS_UNTYPED_ATOMIC:
                compiler.compileToPrimitive(arg, CharSequence.class, onEmptyReturnNaN);
                StringToDouble stringToDouble = compiler.getConfiguration().getConversionRules().getStringToDoubleConverter();
                allocateStatic(compiler, stringToDouble);
                // The converter constant is pushed above the string and swapped beneath it, so the
                // stack order matches stringToNumberOrNaN(StringToDouble, CharSequence).
                generator.swap();
                generator.invokeStaticMethod(Callback.class, "stringToNumberOrNaN", StringToDouble.class, CharSequence.class);
                break;
            default:
                compiled = false;
        }        

        // The normal result jumps over the NaN tail to exit, so returnNaN is reached only through
        // the empty-argument branches. Both paths end with one double on the stack.
        if (compiled) {
           generator.goTo(exit);
           methodInfo.placeLabel(returnNaN);
           generator.push(Double.NaN);
           methodInfo.placeLabel(exit);           
        }

        return compiled;
    }

    public void compileToItem(CompilerService compiler, Expression temp) throws CannotCompileException {
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "NumberFn-Item");

        Expression arg = ((NumberFn)temp).getArguments()[0];
        boolean compiled = compileFromPrimitive(compiler, arg);

        if (compiled) {
          // The primitive double from compileFromPrimitive is wrapped as a DoubleValue item.
          generator.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class);
          return;
        }

        LabelInfo numberFnReturn = methodInfo.newLabel("numberFnReturn");
        // Generate the bytecode to evaluate the argument (and leave the result on the stack)
        compiler.compileToItem(arg);
        // The evaluated item is kept in a local because each runtime test below reloads it.
        int valueVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(valueVar);

        // An empty argument, represented by null, yields DoubleValue.NaN at once.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo nonNull = methodInfo.newLabel("nonNull");
            generator.loadLocal(valueVar);
            generator.ifNonNull(nonNull.label());
            generator.getStaticField(DoubleValue.class, "NaN", DoubleValue.class);
            generator.goTo(numberFnReturn);
            methodInfo.placeLabel(nonNull);
        }

        ItemType type = arg.getItemType(th);

        // Each test is emitted only when the static type can overlap its target type. An argument
        // statically typed as xs:string therefore gets only the string branch, and a failed test
        // falls through to the next one.
        if (th.relationship(type, BuiltInAtomicType.BOOLEAN) != TypeHierarchy.DISJOINT) {
            LabelInfo nonBoolean = methodInfo.newLabel("nonBoolean");
            generator.loadLocal(valueVar);
            generator.ifNotInstance(BooleanValue.class, nonBoolean);
            generator.newInstance(DoubleValue.class);
            generator.dup();
            generator.loadLocal(valueVar);
            generator.checkClass(BooleanValue.class);
            generator.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            // getBooleanValue leaves an int-sized boolean on the stack, so true becomes 1.0 and
            // false becomes 0.0.
            generator.cast(Type.INT_TYPE, Type.DOUBLE_TYPE);
            generator.invokeConstructor(DoubleValue.class, double.class);
            generator.goTo(numberFnReturn);
            methodInfo.placeLabel(nonBoolean);
        }

        // A DoubleValue is returned unchanged. This test precedes the general numeric test, so
        // doubles are not copied into a new DoubleValue.
        if (th.relationship(type, BuiltInAtomicType.DOUBLE) != TypeHierarchy.DISJOINT) {
            LabelInfo nonDouble = methodInfo.newLabel("nonDouble");
            generator.loadLocal(valueVar);
            generator.ifNotInstance(DoubleValue.class, nonDouble);
            generator.loadLocal(valueVar);
            generator.goTo(numberFnReturn);
            methodInfo.placeLabel(nonDouble);
        }

        // Other numeric values go through getDoubleValue; for example, integer 3 becomes 3.0.
        if (th.relationship(type, BuiltInAtomicType.NUMERIC) != TypeHierarchy.DISJOINT) {
            LabelInfo nonNumeric = methodInfo.newLabel("nonNumeric");
            generator.loadLocal(valueVar);
            generator.ifNotInstance(NumericValue.class, nonNumeric);
            generator.newInstance(DoubleValue.class);
            generator.dup();
            generator.loadLocal(valueVar);
            generator.checkClass(NumericValue.class);
            generator.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            generator.invokeConstructor(DoubleValue.class, double.class);
            generator.goTo(numberFnReturn);
            methodInfo.placeLabel(nonNumeric);
        }

        if (th.relationship(type, BuiltInAtomicType.STRING) != TypeHierarchy.DISJOINT ||
            th.relationship(type, BuiltInAtomicType.UNTYPED_ATOMIC) != TypeHierarchy.DISJOINT) {

            LabelInfo nonString = methodInfo.newLabel("nonString");
            generator.loadLocal(valueVar);
            generator.ifNotInstance(StringValue.class, nonString);
            generator.loadLocal(valueVar);
            // A StringValue that is also an AnyURIValue is routed to nonString, so an xs:anyURI
            // value falls through to NaN.
            generator.ifInstance(AnyURIValue.class, nonString);
            // The configuration's string-to-double converter is stored as a constant and becomes
            // the receiver of convert.
            allocateStatic(compiler,
                    compiler.getConfiguration().getConversionRules().getStringConverter(BuiltInAtomicType.DOUBLE));
            generator.loadLocal(valueVar);
            generator.checkClass(AtomicValue.class);
            generator.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
            // The duplicate is consumed by the ValidationFailure test. On failure the original is
            // popped and NaN is pushed, so an unparseable string such as "abc" gives NaN;
            // otherwise the result is cast to DoubleValue.
            generator.dup();
            LabelInfo notFailure = methodInfo.newLabel("notFailure");
            generator.ifNotInstance(ValidationFailure.class, notFailure);
            generator.pop();
            generator.getStaticField(DoubleValue.class, "NaN", DoubleValue.class);
            generator.goTo(numberFnReturn);
            methodInfo.placeLabel(notFailure);
            generator.checkClass(DoubleValue.class);
            generator.goTo(numberFnReturn);
            methodInfo.placeLabel(nonString);
        }

        // Reached when no emitted test matched, for example for a date value. Every branch arrives
        // at numberFnReturn with one DoubleValue on the stack.
        generator.getStaticField(DoubleValue.class, "NaN", DoubleValue.class);
        methodInfo.placeLabel(numberFnReturn);
        // valueVar is released only after the join label, once no branch can still load it.
        methodInfo.releaseLocal(valueVar);
    }

}

////// END OF FILE //////
