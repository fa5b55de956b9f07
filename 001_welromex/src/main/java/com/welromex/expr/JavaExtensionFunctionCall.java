package com.welromex.expr;

import com.welromex.bytecode.util.Callback;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A call of a Java method, constructor or field, bound reflexively to an extension function
 * (see com.welromex.config.JavaExtensionLibrary).
 *
 * <p>The call holds every Java member that matches the function name and arity. When there is
 * more than one, the choice is made once the static types of the arguments are known (at type
 * checking), preferring the member whose parameter types fit the argument types most closely.
 * A constructor, or an instance method or field, takes the target object as its first argument.
 * A method whose first parameter is an XPathContext receives the dynamic context there, in
 * addition to the XPath arguments.</p>
 */

public class JavaExtensionFunctionCall extends FunctionCall {

    private Class theClass;
    private List<AccessibleObject> candidates;
    private AccessibleObject theMethod;
    private Class[] theParameterTypes;
    private PJConverter[] argumentConverters;
    private JPConverter resultConverter;
    private Class returnClass;
    private boolean usesContext;
    private boolean nodeCheckRequired;
    private transient Configuration config;

    /**
     * Create a call of one of a set of Java members of a class
     * @param theClass the Java class
     * @param candidates the constructors, methods or fields that match the function name and arity
     * @param config the configuration
     */

    public JavaExtensionFunctionCall(Class theClass, List<AccessibleObject> candidates, Configuration config) {
        this.theClass = theClass;
        this.candidates = candidates;
        this.config = config;
        // With a single candidate the member is fixed at once. Otherwise theMethod stays null
        // until checkArguments, and the item type and cardinality stay generic until then.
        if (candidates.size() == 1) {
            setTargetMethod(candidates.get(0));
        }
    }

    /**
     * Fix the Java member that is called
     */

    private void setTargetMethod(AccessibleObject member) {
        theMethod = member;
        if (member instanceof Constructor) {
            theParameterTypes = ((Constructor) member).getParameterTypes();
            returnClass = theClass;
        } else if (member instanceof Method) {
            theParameterTypes = ((Method) member).getParameterTypes();
            returnClass = ((Method) member).getReturnType();
        } else {
            theParameterTypes = new Class[0];
            returnClass = ((Field) member).getType();
        }
        // Only a method can take the dynamic context, and only as its first parameter. A
        // constructor with an XPathContext parameter receives it as an ordinary argument.
        usesContext = member instanceof Method &&
                theParameterTypes.length > 0 && theParameterTypes[0] == XPathContext.class;
        resultConverter = JPConverter.allocate(returnClass, config);
        TypeHierarchy th = config.getTypeHierarchy();
        // A primitive result can never be a node. Otherwise each result item is checked whenever
        // the converter's item type could overlap nodes.
        nodeCheckRequired = !returnClass.isPrimitive() &&
                th.relationship(resultConverter.getItemType(), AnyNodeTest.getInstance()) != TypeHierarchy.DISJOINT;
        // Cached static properties depend on the chosen member's return type, so they are
        // recomputed.
        resetLocalStaticProperties();
    }

    /**
     * Get the Java class whose member is called
     */

    public Class getTargetClass() {
        return theClass;
    }

    /**
     * Get the Java member that is called: a Method, Constructor or Field
     */

    public AccessibleObject getTargetMethod() {
        return theMethod;
    }

    /**
     * Get the parameter types of the Java method or constructor (empty for a field). For a method
     * that takes the dynamic context, the first is XPathContext.
     */

    public Class[] getParameterTypes() {
        return theParameterTypes;
    }

    /**
     * Get the converters of the XPath arguments to the Java classes required, one for each
     * argument (for an instance member, the first converts the target object)
     */

    public PJConverter[] getArgumentConverters() {
        return argumentConverters;
    }

    /**
     * Get the converter of the Java result to an XPath value
     */

    public JPConverter getResultConverter() {
        return resultConverter;
    }

    /**
     * Get the Java class of the result: the return type of a method, the class of a constructor,
     * the type of a field
     */

    public Class getReturnClass() {
        return returnClass;
    }

    /**
     * Ask whether the result may contain nodes, which must then be checked to belong to a
     * compatible configuration
     */

    public boolean isNodeCheckRequired() {
        return nodeCheckRequired;
    }

    /**
     * Choose the Java member to call, if not done yet, and allocate the argument converters
     * from the static types of the arguments.
     */

    protected void checkArguments(ExpressionVisitor visitor) throws XPathException {
        TypeHierarchy th = config.getTypeHierarchy();
        if (theMethod == null) {
            AccessibleObject best = null;
            int bestScore = Integer.MAX_VALUE;
            List<AccessibleObject> tied = new ArrayList<AccessibleObject>();
            for (AccessibleObject member : candidates) {
                int score = score(member, th);
                // A strictly lower score wins and restarts the tie list. Equal scores are added to
                // the list, but unconvertible members (MAX_VALUE) never count as tied. For an
                // xs:integer argument, f(long) scores 0 and f(int) scores 3, so f(long) is chosen.
                if (score < bestScore) {
                    best = member;
                    bestScore = score;
                    tied.clear();
                    tied.add(member);
                } else if (score == bestScore && score != Integer.MAX_VALUE) {
                    tied.add(member);
                }
            }
            // best stays null only when every candidate scored MAX_VALUE.
            if (best == null) {
                XPathException err = new XPathException("No Java member " + candidates.get(0) +
                        " (or overload of it) accepts the arguments of " + getDisplayName() + "()");
                err.setErrorCode("XPTY0004");
                err.setLocator(this);
                throw err;
            }
            // Equally close members are reported as a static error rather than picked arbitrarily.
            if (tied.size() > 1) {
                XPathException err = new XPathException("There is more than one Java member matching " +
                        getDisplayName() + "() and the argument types do not decide between them: " + tied);
                err.setErrorCode("XPST0017");
                err.setLocator(this);
                throw err;
            }
            setTargetMethod(best);
        }
        // Converters are allocated even when the member was fixed at construction, because the
        // argument types are known only now.
        argumentConverters = new PJConverter[argument.length];
        for (int i = 0; i < argument.length; i++) {
            Class required = requiredClass(theMethod, i);
            argumentConverters[i] = PJConverter.allocate(config, argument[i].getItemType(th),
                    argument[i].getCardinality(), required);
        }
    }

    /**
     * Get the Java class required for an argument of a call of a given member
     */

    private Class requiredClass(AccessibleObject member, int arg) {
        // A non-static method or field takes the target object as argument 0. That argument
        // converts to the class itself, not to a parameter.
        boolean isStatic = member instanceof Constructor || Modifier.isStatic(((java.lang.reflect.Member) member).getModifiers());
        if (!isStatic && arg == 0) {
            return theClass;
        }
        Class[] params = (member instanceof Constructor ? ((Constructor) member).getParameterTypes() :
                member instanceof Method ? ((Method) member).getParameterTypes() : new Class[0]);
        int first = (params.length > 0 && params[0] == XPathContext.class && member instanceof Method ? 1 : 0);
        // Worked example: for an instance method m(XPathContext, String) called with ($obj, "x"),
        // argument 1 maps to params[1 + 1 - 1], the String. For a static s(XPathContext, int),
        // argument 0 maps to params[0 + 1 - 0].
        return params[arg + first - (isStatic ? 0 : 1)];
    }

    /**
     * Measure how closely a member's parameter types fit the static types of the arguments:
     * lower is closer, Integer.MAX_VALUE if an argument cannot be converted.
     */

    private int score(AccessibleObject member, TypeHierarchy th) {
        int total = 0;
        for (int i = 0; i < argument.length; i++) {
            Class required = requiredClass(member, i);
            ItemType type = argument[i].getItemType(th);
            try {
                // The converter is allocated only to test whether conversion is possible. A
                // failure rules the member out.
                PJConverter.allocate(config, type, argument[i].getCardinality(), required);
            } catch (XPathException e) {
                return Integer.MAX_VALUE;
            }
            total += distance(type, required, th);
        }
        return total;
    }

    /**
     * The position in each list is the distance, so earlier classes are preferred. An xs:integer
     * fits long at 0, int at 3 and double at 5.
     */
    private static final Class[] INTEGER_PREFERENCES = {long.class, Long.class, BigInteger.class,
            int.class, Integer.class, double.class, Double.class, BigDecimal.class, float.class, Float.class,
            short.class, Short.class, byte.class, Byte.class};
    private static final Class[] DECIMAL_PREFERENCES = {BigDecimal.class, double.class, Double.class,
            float.class, Float.class};
    private static final Class[] DOUBLE_PREFERENCES = {double.class, Double.class, float.class, Float.class};
    private static final Class[] FLOAT_PREFERENCES = {float.class, Float.class, double.class, Double.class};
    private static final Class[] BOOLEAN_PREFERENCES = {boolean.class, Boolean.class};
    private static final Class[] STRING_PREFERENCES = {String.class, CharSequence.class, char.class, Character.class};

    /**
     * The distance from an XPath item type to a Java class: the position of the class in the
     * preference list of the type's primitive type, or a fixed distance past any such list for
     * classes reached by a general conversion.
     */

    private static int distance(ItemType type, Class required, TypeHierarchy th) {
        Class[] preferences = null;
        // An external object fits at distance 0 when its class is assignable to the parameter,
        // otherwise at 20.
        if (type instanceof ExternalObjectType) {
            return required.isAssignableFrom(((ExternalObjectType) type).getJavaClass()) ? 0 : 20;
        } else if (th.isSubType(type, BuiltInAtomicType.INTEGER)) {
            preferences = INTEGER_PREFERENCES;
        } else if (th.isSubType(type, BuiltInAtomicType.DECIMAL)) {
            preferences = DECIMAL_PREFERENCES;
        } else if (th.isSubType(type, BuiltInAtomicType.DOUBLE)) {
            preferences = DOUBLE_PREFERENCES;
        } else if (th.isSubType(type, BuiltInAtomicType.FLOAT)) {
            preferences = FLOAT_PREFERENCES;
        } else if (th.isSubType(type, BuiltInAtomicType.BOOLEAN)) {
            preferences = BOOLEAN_PREFERENCES;
        } else if (th.isSubType(type, BuiltInAtomicType.STRING) ||
                th.isSubType(type, BuiltInAtomicType.UNTYPED_ATOMIC)) {
            preferences = STRING_PREFERENCES;
        }
        if (preferences != null) {
            for (int p = 0; p < preferences.length; p++) {
                if (preferences[p] == required) {
                    return p;
                }
            }
        }
        // A generic Item or Sequence parameter is near (1) for any argument of known type. An
        // argument of type item() gains no preference for it.
        if (type != AnyItemType.getInstance() && (required == Item.class || required == Sequence.class)) {
            return 1;
        }
        // 20 is beyond every list position, so any listed class beats a general conversion.
        return 20;
    }

    /**
     * A Java call is not evaluated at compile time, since the member may have side effects
     */

    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return resultConverter == null ? AnyItemType.getInstance() : resultConverter.getItemType();
    }

    protected int computeCardinality() {
        // Before a member is chosen, the return class is unknown, so any cardinality is allowed.
        if (returnClass == null) {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        } else if (returnClass == void.class) {
            return StaticProperty.EMPTY;
        } else if (returnClass.isPrimitive()) {
            return StaticProperty.EXACTLY_ONE;
        } else {
            // a null result gives the empty sequence
            return resultConverter.getCardinality() | StaticProperty.ALLOWS_ZERO;
        }
    }

    public int getIntrinsicDependencies() {
        // A method that receives the dynamic context is treated as depending on the focus.
        return usesContext ? StaticProperty.DEPENDS_ON_FOCUS : 0;
    }

    protected int computeSpecialProperties() {
        // Every call is marked as having side effects, whatever the member does.
        return StaticProperty.HAS_SIDE_EFFECTS;
    }

    public Expression copy() {
        // The copy shares the candidate list and the converter array with this call.
        JavaExtensionFunctionCall copy = new JavaExtensionFunctionCall(theClass, candidates, config);
        if (theMethod != null) {
            copy.setTargetMethod(theMethod);
        }
        copy.argumentConverters = argumentConverters;
        copy.setFunctionName(getFunctionName());
        Expression[] args = new Expression[argument.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = argument[i].copy();
        }
        copy.setArguments(args);
        ExpressionTool.copyLocationInfo(this, copy);
        return copy;
    }

    /**
     * Call the Java member and convert its result to an XPath sequence
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Object result = invoke(context);
        // A null Java result, like a null converted value, gives the empty sequence.
        if (result == null) {
            return EmptyIterator.getInstance();
        }
        Sequence value = resultConverter.convert(result, context);
        if (value == null) {
            return EmptyIterator.getInstance();
        }
        SequenceIterator iter = value.iterate();
        if (nodeCheckRequired) {
            // The node check is applied lazily, item by item, as the result is read.
            iter = new ItemMappingIterator(iter, new ConfigurationCheckingFunction(context.getConfiguration()), true);
        }
        return iter;
    }

    private Object invoke(XPathContext context) throws XPathException {
        boolean isStatic = theMethod instanceof Constructor ||
                Modifier.isStatic(((java.lang.reflect.Member) theMethod).getModifiers());
        int first = isStatic ? 0 : 1;
        Object target = null;
        if (!isStatic) {
            target = convertArgument(0, context);
            // An instance member with an empty target is an error raised before anything is
            // invoked.
            if (target == null) {
                XPathException err = new XPathException("The target object of " + getDisplayName() +
                        "() (its first argument) is empty");
                err.setErrorCode("XPTY0004");
                err.setLocator(this);
                throw err;
            }
        }
        // A field is read directly. No arguments besides the target are converted, and a static
        // field is read with a null target.
        if (theMethod instanceof Field) {
            try {
                return ((Field) theMethod).get(target);
            } catch (IllegalAccessException e) {
                throw Callback.makeJavaInvocationException(e, this);
            }
        }
        // The array is sized to the Java parameters, so it includes the slot for the context when
        // there is one.
        Object[] params = new Object[theParameterTypes.length];
        int p = 0;
        if (usesContext) {
            params[p++] = context;
        }
        for (int i = first; i < argument.length; i++) {
            params[p++] = convertArgument(i, context);
        }
        try {
            if (theMethod instanceof Constructor) {
                return ((Constructor) theMethod).newInstance(params);
            } else {
                return ((Method) theMethod).invoke(target, params);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // An XPathException thrown by the Java code is rethrown unchanged so its error code is
            // kept. A cause that is not an Exception is reported through the wrapping exception
            // itself.
            if (cause instanceof XPathException) {
                throw (XPathException) cause;
            }
            throw Callback.makeJavaInvocationException(
                    cause instanceof Exception ? (Exception) cause : e, this);
        } catch (Exception e) {
            throw Callback.makeJavaInvocationException(e, this);
        }
    }

    private Object convertArgument(int i, XPathContext context) throws XPathException {
        Sequence value = ExpressionTool.eagerEvaluate(argument[i], context);
        Class required = requiredClass(theMethod, i);
        Object converted = argumentConverters[i].convert(value, required, context);
        // An empty argument becomes null. That is passed as is for a reference parameter but
        // cannot be passed for a primitive one.
        if (converted == null && required.isPrimitive()) {
            XPathException err = new XPathException("Argument " + (i + 1) + " of " + getDisplayName() +
                    "() is empty, but the Java parameter is of primitive type " + required.getName());
            err.setErrorCode("XPTY0004");
            err.setLocator(this);
            throw err;
        }
        return converted;
    }

    /**
     * Checks that each node returned by the Java member belongs to a configuration compatible
     * with the one running the call.
     */

    public static class ConfigurationCheckingFunction implements ItemMappingFunction {

        private Configuration config;

        public ConfigurationCheckingFunction(Configuration config) {
            this.config = config;
        }

        public Item mapItem(Item item) throws XPathException {
            // Only nodes are checked. Atomic and external items pass through unchanged.
            if (item instanceof NodeInfo && !config.isCompatible(((NodeInfo) item).getConfiguration())) {
                throw new XPathException(
                        "Node returned by extension function was created with an incompatible Configuration",
                        "SXXP0004");
            }
            return item;
        }
    }
}
