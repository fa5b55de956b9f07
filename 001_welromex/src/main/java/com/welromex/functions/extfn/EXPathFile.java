package com.welromex.functions.extfn;

/**
 * The Java class that the "java" extension binder declares for the EXPath file module namespace
 * http://expath.org/ns/file (see JavaPlatformPE). A call of a function in that namespace is bound
 * reflexively to a public static member of this class of the same name (hyphens removed, the next
 * letter capitalized) and arity. No function of the module is implemented in this layer, so the
 * class has no members of its own and such a call is reported as an unknown function.
 */

public class EXPathFile {

    /**
     * The class is never instantiated. Only static members could be bound by name.
     */
    private EXPathFile() {
    }
}
