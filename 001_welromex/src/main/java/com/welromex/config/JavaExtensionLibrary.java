package com.welromex.config;

import com.welromex.expr.JavaExtensionFunctionCall;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * The function library that binds extension function calls reflexively to Java: registered as
 * the extension binder for the scheme "java".
 *
 * <p>The namespace URI of the function name identifies a Java class: either a URI declared for a
 * class with {@link #declareJavaClass}, or a URI of the form "java:class.Name". When the strict
 * URI format is switched off, any other URI also names a class by its last path segment (for
 * example "http://example.com/java.util.Date").</p>
 *
 * <p>The local name identifies the member: "new" calls a public constructor; any other name calls
 * a public method, or failing that reads a public field, whose name is either the local name itself
 * or the local name with hyphens removed and the following letters capitalized ("to-string" for
 * toString). A static member takes the arguments as they are; an instance member takes the target
 * object as an extra first argument. A method whose first parameter is an XPathContext receives
 * the dynamic context there.</p>
 */

public class JavaExtensionLibrary implements FunctionLibrary {

    private ProfessionalConfiguration config;
    /**
     * Declared URIs are consulted before any URI parsing, so a declaration overrides both the
     * "java:" form and the last-segment form.
     */
    private HashMap<String, Class> explicitMappings = new HashMap<String, Class>(10);
    private boolean strictJavaUriFormat = true;

    /**
     * Create a Java extension library
     * @param config the configuration
     */

    public JavaExtensionLibrary(ProfessionalConfiguration config) {
        this.config = config;
    }

    /**
     * Declare a mapping from a specific namespace URI to a Java class
     * @param uri the namespace URI of the function name
     * @param theClass the Java class that implements the functions of this namespace
     */

    public void declareJavaClass(String uri, Class theClass) {
        explicitMappings.put(uri, theClass);
    }

    /**
     * Say whether only the "java:" URI format (and declared URIs) identify a class
     * @param strict true if other URI formats are refused
     */

    public void setStrictJavaUriFormat(boolean strict) {
        strictJavaUriFormat = strict;
    }

    /**
     * Ask whether only the "java:" URI format (and declared URIs) identify a class
     * @return true if other URI formats are refused
     */

    public boolean isStrictJavaUriFormat() {
        return strictJavaUriFormat;
    }

    /**
     * Test whether an extension function with a given name and arity is available.
     * @param functionName the qualified name of the function being called
     * @param arity the number of arguments
     * @return true if a Java member of that name and arity exists
     */

    public boolean isAvailable(StructuredQName functionName, int arity) {
        Class theClass = getExternalJavaClass(functionName.getURI());
        // This uses the same lookup as bind(), so a name is available exactly when bind() would
        // return a call.
        return theClass != null && !findMembers(theClass, functionName.getLocalPart(), arity).isEmpty();
    }

    /**
     * Bind an extension function call to a Java member
     * @return the call expression, or null if the URI identifies no class or the class has no
     * member of that name and arity
     */

    public Expression bind(StructuredQName functionName, int arity, Expression[] staticArgs, StaticContext env, Container container)
            throws XPathException {
        Class theClass = getExternalJavaClass(functionName.getURI());
        if (theClass == null) {
            return null;
        }
        List<AccessibleObject> members = findMembers(theClass, functionName.getLocalPart(), arity);
        if (members.isEmpty()) {
            return null;
        }
        JavaExtensionFunctionCall call = new JavaExtensionFunctionCall(theClass, members, config);
        call.setFunctionName(functionName);
        call.setArguments(staticArgs);
        call.setContainer(container);
        return call;
    }

    /**
     * Get the Java class identified by a namespace URI
     * @param uri the namespace URI
     * @return the class, or null if the URI identifies no loadable class
     */

    protected Class getExternalJavaClass(String uri) {
        Class declared = explicitMappings.get(uri);
        if (declared != null) {
            return declared;
        }
        String className;
        if (uri.startsWith("java:")) {
            // "java:" has five characters, so "java:java.util.Date" gives "java.util.Date".
            className = uri.substring(5);
        } else if (strictJavaUriFormat) {
            return null;
        } else {
            // With no slash, lastIndexOf() gives -1 and the whole URI is used. A URI ending in "/"
            // gives an empty name, which is refused below.
            className = uri.substring(uri.lastIndexOf('/') + 1);
        }
        if (className.length() == 0) {
            return null;
        }
        try {
            // A failed load becomes null, so the function is reported as unavailable rather than
            // as an error.
            return config.getClass(className, false, null);
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Find the public members of a class that an extension function name and arity identify
     */

    private List<AccessibleObject> findMembers(Class theClass, String localName, int arity) {
        List<AccessibleObject> found = new ArrayList<AccessibleObject>();
        if (localName.equals("new")) {
            // An abstract class offers no "new", since its constructors cannot be invoked.
            if (!Modifier.isAbstract(theClass.getModifiers())) {
                for (Constructor c : theClass.getConstructors()) {
                    if (c.getParameterTypes().length == arity) {
                        found.add(c);
                    }
                }
            }
            return found;
        }
        // For a name without hyphens, camelName equals localName, so only one name is effectively
        // matched.
        String camelName = toCamelCase(localName);
        for (Method m : theClass.getMethods()) {
            if (isCovariantBridge(theClass, m)) {
                continue;
            }
            if (m.getName().equals(localName) || m.getName().equals(camelName)) {
                Class[] params = m.getParameterTypes();
                int significant = params.length;
                // A leading XPathContext is filled in by the call, not by the caller, so it does
                // not count toward the arity. For example, an instance method foo(XPathContext,
                // String) matches arity 2: the target plus the string.
                if (significant > 0 && params[0] == XPathContext.class) {
                    significant--;
                }
                // An instance method takes the target as an extra first argument, so it declares
                // one parameter fewer than the arity.
                if (Modifier.isStatic(m.getModifiers()) ? significant == arity : significant == arity - 1) {
                    found.add(m);
                }
            }
        }
        // Fields are tried only when no method matched, so a method hides a field of the same
        // name.
        if (found.isEmpty()) {
            for (Field f : theClass.getFields()) {
                if (f.getName().equals(localName) || f.getName().equals(camelName)) {
                    // A static field is read with no arguments; an instance field takes its target
                    // as the single argument.
                    if (Modifier.isStatic(f.getModifiers()) ? arity == 0 : arity == 1) {
                        found.add(f);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Ask whether a method is a bridge that javac made for a covariant return type: it duplicates
     * the method with the same parameters and a more specific return type, which is the one to call
     */

    private static boolean isCovariantBridge(Class theClass, Method m) {
        try {
            // A bridge is skipped only when getMethod() returns a different method with the same
            // parameters, which is the covariant one. A bridge that getMethod() itself returns is
            // kept, so the member is still found.
            return m.isBridge() && !theClass.getMethod(m.getName(), m.getParameterTypes()).equals(m);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Remove hyphens from a name, capitalizing the letter after each: "to-upper-case" becomes
     * "toUpperCase"
     */

    private static String toCamelCase(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '-') {
                upper = true;
            } else {
                // Consecutive hyphens act as one, and a trailing hyphen is dropped: "a--b" gives
                // "aB", and "-x" gives "X".
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * Make a copy of this library, with the same declared classes and URI format
     */

    public FunctionLibrary copy() {
        JavaExtensionLibrary copy = new JavaExtensionLibrary(config);
        // The map is copied, so a declaration made on the copy does not affect this library. The
        // Class objects and the configuration are shared.
        copy.explicitMappings = new HashMap<String, Class>(explicitMappings);
        copy.strictJavaUriFormat = strictJavaUriFormat;
        return copy;
    }
}
