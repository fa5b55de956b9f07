package com.welromex.functions;

import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

/**
 * An extension function definition whose name, number of arguments, argument types and result type
 * are fixed when it is made. A subclass supplies the call, and overrides anything else it needs
 * (a result type that depends on the arguments, dependsOnFocus, trustResultType ...).
 */
public abstract class SimpleExtensionFunction extends ExtensionFunctionDefinition {

    private final StructuredQName qName;
    private final int minArity;
    private final int maxArity;
    private final SequenceType resultType;
    private final SequenceType[] argumentTypes;

    /**
     * Define a function all of whose arguments are required
     * @param qName the function name
     * @param resultType the static type of the result
     * @param argumentTypes the type of each argument
     */
    protected SimpleExtensionFunction(StructuredQName qName, SequenceType resultType, SequenceType... argumentTypes) {
        // All arguments are required: both the minimum and the maximum arity equal the number of
        // argument types.
        this(qName, argumentTypes.length, argumentTypes.length, resultType, argumentTypes);
    }

    /**
     * Define a function with a range of arities
     * @param qName the function name
     * @param minArity the least number of arguments
     * @param maxArity the greatest number of arguments
     * @param resultType the static type of the result
     * @param argumentTypes the argument types; as in {@link #getArgumentTypes}, the last stands for
     * any further arguments
     */
    protected SimpleExtensionFunction(StructuredQName qName, int minArity, int maxArity,
                                      SequenceType resultType, SequenceType... argumentTypes) {
        this.qName = qName;
        this.minArity = minArity;
        this.maxArity = maxArity;
        this.resultType = resultType;
        // The array is kept as given, not copied, and getArgumentTypes returns that same array.
        this.argumentTypes = argumentTypes;
    }

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return minArity;
    }

    public int getMaximumNumberOfArguments() {
        return maxArity;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The supplied argument types are ignored. A subclass whose result type depends on them
     * overrides this.
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return resultType;
    }
}
