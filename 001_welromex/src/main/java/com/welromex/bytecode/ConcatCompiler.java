/*
 * Generates bytecode for concat() that appends each argument's string value to one
 * FastStringBuffer and leaves the result on the stack. Arguments statically known to be a single
 * string are compiled straight to a CharSequence; others are evaluated as items, and an absent
 * value, where one is possible, contributes nothing. The buffer is condensed at the end and
 * converted to a String only when the caller asks for that class.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.Concat;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class ConcatCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler,
                               Expression expression,
                               Class requiredClass,
                               OnEmpty onEmpty) throws CannotCompileException {

        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        Expression[] arguments = ((Concat)expression).getArguments();
        int numArgs = arguments.length;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Concat-item");

        // Both locals are allocated for this call and released before returning; 64 is only the
        // buffer's starting capacity.
        int valVar = methodInfo.allocateLocal(AtomicValue.class);
        // declare SB
        int sbVar = methodInfo.allocateLocal(FastStringBuffer.class);
        // sb = new FastStringBuffer(64);
        ga.newInstance(Type.getType(FastStringBuffer.class));
        ga.dup();

        ga.push(64);

        ga.invokeConstructor(FastStringBuffer.class, int.class);
        ga.storeLocal(sbVar);

        for (int i = 0; i < numArgs; i++) {
            // The direct path needs both conditions: a static string type so no atomization is
            // needed, and exactly-one cardinality so the value cannot be absent.
            if (th.isSubType(arguments[i].getItemType(th), BuiltInAtomicType.STRING) && arguments[i].getCardinality() == StaticProperty.EXACTLY_ONE) {
                //sb.append( <item>.toString())
                ga.loadLocal(sbVar);
                compiler.compileToPrimitive( arguments[i], CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
                ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);

            } else {
                compiler.compileToItem(arguments[i]);
                ga.checkClass(AtomicValue.class);
                ga.storeLocal(valVar);

                LabelInfo nullLab = null;
                // The null check is emitted when the argument may be empty, and for a local
                // variable reference whatever its static cardinality; skipping the append makes an
                // empty argument count as a zero-length string, so concat("a", (), 3) gives "a3".
                if (Cardinality.allowsZero(arguments[i].getCardinality()) || arguments[i] instanceof LocalVariableReference) {
                    nullLab = methodInfo.newLabel("notNullCc" + i);
                    ga.loadLocal(valVar);
                    ga.ifNull(nullLab.label());
                }
                // sb.append(val.getStringValueCS());
                ga.loadLocal(sbVar);
                ga.loadLocal(valVar);
                ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
                ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);
                if (nullLab != null) {
                    methodInfo.placeLabel(nullLab);
                }
            }
        }
        ga.loadLocal(sbVar);
        ga.invokeInstanceMethod(FastStringBuffer.class, "condense");

        methodInfo.releaseLocal(valVar);
        methodInfo.releaseLocal(sbVar);

        // Otherwise the result stays the condensed CharSequence.
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(Object.class, "toString");
        }

    }



}
