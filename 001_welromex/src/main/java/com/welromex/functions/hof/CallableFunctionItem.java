package com.welromex.functions.hof;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.AbstractItem;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * A function item that delegates its work to a {@link Callable}. It has a name (or none, for an
 * anonymous function), an arity and a function item type. When called, the arguments are first
 * converted to the argument types of its signature under the function conversion rules.
 */
public class CallableFunctionItem extends AbstractItem implements FunctionItem {

    /**
     * The name is null for an anonymous function; the type may be null, in which case the item
     * reports the general function type.
     */
    private StructuredQName name;
    private int arity;
    private Callable callable;
    private FunctionItemType type;

    /**
     * Create the function item
     * @param name the function name, or null for an anonymous function
     * @param arity the number of arguments
     * @param callable the implementation of the function
     * @param type the type of the function item
     */
    public CallableFunctionItem(StructuredQName name, int arity, Callable callable, FunctionItemType type) {
        this.name = name;
        this.arity = arity;
        this.callable = callable;
        this.type = type;
    }

    public FunctionItemType getFunctionItemType(TypeHierarchy th) {
        return type == null ? AnyFunctionType.getInstance() : type;
    }

    public StructuredQName getFunctionName() {
        return name;
    }

    public int getArity() {
        return arity;
    }

    /**
     * Call the function: check the number of arguments, convert each to the declared argument type,
     * and invoke the callable
     */
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        // The arity is checked before any conversion, so the loop below can index argTypes and
        // args up to arity without overrunning either.
        if (args.length != arity) {
            throw new XPathException("Function " + describe() + " has arity " + arity +
                    " but is called with " + args.length + " argument" + (args.length == 1 ? "" : "s"), "XPTY0004");
        }
        // Arguments are converted only when the type declares exactly one argument type per
        // argument; with a null type, or a different count, the supplied sequences are passed on
        // unchanged.
        SequenceType[] argTypes = type == null ? null : type.getArgumentTypes();
        Sequence[] converted = args;
        if (argTypes != null && argTypes.length == arity) {
            converted = new Sequence[arity];
            TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
            for (int i = 0; i < arity; i++) {
                // An argument declared as item()* needs no conversion, so it is passed on as
                // supplied.
                if (argTypes[i] == SequenceType.ANY_SEQUENCE) {
                    converted[i] = args[i];
                } else {
                    // An anonymous function is given an empty name in the role, which only affects
                    // error messages.
                    RoleLocator role = new RoleLocator(RoleLocator.FUNCTION,
                            name == null ? (Object) "" : name, i);
                    converted[i] = th.applyFunctionConversionRules(args[i], argTypes[i], role, null);
                }
            }
        }
        return callable.call(context, converted);
    }

    /**
     * Deep equality is not defined for function items other than maps
     */
    public boolean deepEquals(FunctionItem other, XPathContext context, AtomicComparer comparer, int flags) throws XPathException {
        // This always fails with FOTY0015, whatever the other function item is.
        throw new XPathException("Cannot compare function items using deep-equal()", "FOTY0015");
    }

    /**
     * A name for the function in messages
     * @return the name and arity, or "(anonymous)"
     */
    public String describe() {
        return name == null ? "(anonymous)" : name.getDisplayName() + "#" + arity;
    }

    public boolean effectiveBooleanValue() throws XPathException {
        // This always fails with FORG0006, so a function item can never be used directly as a
        // condition.
        throw new XPathException("Effective boolean value is not defined for a function item", "FORG0006");
    }

    /**
     * A function item has no string value: the engine expects this exception here, and fn:string()
     * reports it as error FOTY0014
     */
    public String getStringValue() {
        throw new UnsupportedOperationException("The function item " + describe() + " has no string value");
    }

    /**
     * This delegates so that it throws the same exception as getStringValue().
     */
    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    /**
     * Unlike getStringValue() this never throws, giving for example "function f#2" or "function
     * (anonymous)".
     */
    public String toString() {
        return "function " + describe();
    }
}
