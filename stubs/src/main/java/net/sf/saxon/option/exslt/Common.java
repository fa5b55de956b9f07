// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. The class bound to the EXSLT common module namespace.

package net.sf.saxon.option.exslt;

/**
 * The class that the reflexive "java" extension binder declares for the namespace
 * http://exslt.org/common: a call of a function in that namespace is bound to a public static member of this
 * class of the same name (hyphens removed, the next letter capitalized) and arity. Only members
 * that this project calls are provided, and none is called, so the class has no members of its
 * own and such a call is reported as an unknown function.
 */

public class Common {

    private Common() {
    }
}
