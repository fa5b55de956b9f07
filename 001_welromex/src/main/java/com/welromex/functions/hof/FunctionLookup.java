package com.welromex.functions.hof;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;

import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements the XPath 3.0 function-lookup($name, $arity), which returns the function with a given
 * name and arity from the static context of the call, or the empty sequence if there is none.
 * <p>The static method {@link #getFunctionItem} does the work of making a function item from a
 * named function; it serves also for named function references (f#2) and saxon:function().</p>
 */
public class FunctionLookup extends SystemFunctionCall {

    /**
     * The static context is null until bindStaticContext() has run; the lookup made at run time
     * depends on it.
     */
    private StaticContext staticContext;

    /**
     * Keep the static context: the lookup is made in it at run time
     */
    public void bindStaticContext(StaticContext env) throws XPathException {
        staticContext = env;
    }

    /**
     * A copy must carry the static context, or a lookup through the copy would have no context to
     * search.
     */
    public Expression copy() {
        FunctionLookup fl = (FunctionLookup) super.copy();
        fl.staticContext = staticContext;
        return fl;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        QNameValue name = (QNameValue) argument[0].evaluateItem(context);
        IntegerValue arity = (IntegerValue) argument[1].evaluateItem(context);
        return lookup(name, arity);
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item f = lookup((QNameValue) arguments[0].head(), (IntegerValue) arguments[1].head());
        return f == null ? EmptySequence.getInstance() : f;
    }

    private FunctionItem lookup(QNameValue name, IntegerValue arity) throws XPathException {
        // An arity outside the int range, such as -1 or 2^31, finds no function and gives the
        // empty sequence rather than an error.
        long n = arity.longValue();
        if (n < 0 || n > Integer.MAX_VALUE) {
            return null;
        }
        try {
            return getFunctionItem(staticContext.getFunctionLibrary(), name.getStructuredQName(), (int) n, staticContext);
        } catch (XPathException e) {
            // XPST0017 from binding becomes "not found". Any other binding error still propagates.
            if ("XPST0017".equals(e.getErrorCodeLocalPart())) {
                // a known function name with another arity
                return null;
            }
            throw e;
        }
    }

    /**
     * Make a function item for the function of a given name and arity available in a function
     * library. The function item calls the function with its arguments, converted to the types that
     * the function declares.
     * @param library the function library in which the function is sought
     * @param name the function name
     * @param arity the number of arguments
     * @param env the static context in which the function name is resolved
     * @return the function item, or null if the library has no such function
     * @throws XPathException if binding the function fails
     */
    public static FunctionItem getFunctionItem(FunctionLibrary library, StructuredQName name, int arity,
                                               StaticContext env) throws XPathException {
        Configuration config = env.getConfiguration();
        Executable exec = obtainExecutable(env);

        // The function item is a function of arity parameters whose body calls the named function,
        // passing each parameter
        UserFunction fn = new UserFunction();
        fn.setFunctionName(name);
        fn.setExecutable(exec);
        fn.setHostLanguage(exec.getHostLanguage());
        SlotManager frame = config.makeSlotManager();
        // Parameters are named arg0, arg1, ... with no namespace, and each gets its own slot in
        // the new frame. They start as item()* and are narrowed once the signature is known.
        UserFunctionParameter[] params = new UserFunctionParameter[arity];
        Expression[] args = new Expression[arity];
        for (int i = 0; i < arity; i++) {
            params[i] = new UserFunctionParameter();
            StructuredQName pName = new StructuredQName("", "", "arg" + i);
            params[i].setVariableQName(pName);
            params[i].setRequiredType(SequenceType.ANY_SEQUENCE);
            params[i].setSlotNumber(frame.allocateSlotNumber(pName));
        }
        for (int i = 0; i < arity; i++) {
            // The body's arguments are just references to the parameters, so the call passes each
            // parameter straight through in order.
            args[i] = new LocalVariableReference(params[i]);
        }
        // A null result means the library has no function of this name and arity; this method then
        // returns null.
        Expression call = library.bind(name, arity, args, env, fn);
        if (call == null) {
            return null;
        }

        // Find the signature of the function, where it is known
        SequenceType[] argTypes = new SequenceType[arity];
        SequenceType resultType = SequenceType.ANY_SEQUENCE;
        for (int i = 0; i < arity; i++) {
            argTypes[i] = SequenceType.ANY_SEQUENCE;
        }
        if (call instanceof SystemFunctionCall && ((SystemFunctionCall) call).getDetails() != null) {
            StandardFunction.Entry entry = ((SystemFunctionCall) call).getDetails();
            // When the entry lists fewer types than the arity, the last type covers the remaining
            // positions. With two entries and arity 4, positions 2 and 3 take entry 1. An entry
            // with no types leaves every argument as item()*.
            for (int i = 0; i < arity && entry.argumentTypes.length > 0; i++) {
                // concat has one entry standing for all its arguments
                argTypes[i] = entry.argumentTypes[Math.min(i, entry.argumentTypes.length - 1)];
            }
            resultType = SequenceType.makeSequenceType(entry.itemType, entry.cardinality);
        } else if (call instanceof UserFunctionCall && ((UserFunctionCall) call).getFunction() != null) {
            UserFunction target = ((UserFunctionCall) call).getFunction();
            for (int i = 0; i < arity; i++) {
                argTypes[i] = target.getArgumentType(i);
            }
            resultType = target.getDeclaredResultType();
        } else if (call instanceof IntegratedFunctionCall) {
            // For an extension function, positions beyond its declared types stay item()*, and the
            // result type is computed from the argument types just found.
            ExtensionFunctionDefinition defn = ((IntegratedFunctionCall) call).getFunction().getDefinition();
            SequenceType[] declared = defn.getArgumentTypes();
            for (int i = 0; i < arity && i < declared.length; i++) {
                argTypes[i] = declared[i];
            }
            resultType = defn.getResultType(argTypes);
        }
        // An unknown result type is treated as item()*.
        if (resultType == null) {
            resultType = SequenceType.ANY_SEQUENCE;
        }
        // The parameter types are set before type checking, so the body is checked against the
        // declared types rather than item()*.
        for (int i = 0; i < arity; i++) {
            params[i].setRequiredType(argTypes[i]);
        }

        // Simplify and type-check the body, which resolves calls such as data() and adds the
        // conversions the call needs
        ExpressionVisitor visitor = ExpressionVisitor.make(env, exec);
        Expression body = visitor.typeCheck(visitor.simplify(call), new ExpressionVisitor.ContextItemType(AnyItemType.getInstance(), true));
        // Slots for locals in the body are numbered after the arity parameter slots, so they
        // cannot overwrite a parameter.
        ExpressionTool.allocateSlots(body, arity, frame);
        fn.setParameterDefinitions(params);
        fn.setResultType(resultType);
        fn.setBody(body);
        fn.setStackFrameMap(frame);

        // The function item keeps the requested name and arity, with the signature found above as
        // its type, so calls to it convert arguments to those types.
        return new CallableFunctionItem(name, arity, fn.asCallable(),
                new SpecificFunctionType(argTypes, resultType));
    }

    /**
     * Get the executable of a static context, or a new one if it has none
     */
    private static Executable obtainExecutable(StaticContext env) {
        // Only query modules and XSLT expression contexts supply an executable; any other static
        // context, or one with none, gets a new executable built from its configuration.
        Executable exec = null;
        if (env instanceof QueryModule) {
            exec = ((QueryModule) env).getExecutable();
        } else if (env instanceof ExpressionContext) {
            exec = ((ExpressionContext) env).getExecutable();
        }
        if (exec == null) {
            exec = new Executable(env.getConfiguration());
        }
        return exec;
    }
}
