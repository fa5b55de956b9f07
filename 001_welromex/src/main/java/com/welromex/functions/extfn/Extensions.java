package com.welromex.functions.extfn;

/**
 * The Java class that the "java" extension binder declares for the namespace
 * http://saxon.sf.net/ (see JavaPlatformPE). A call of a saxon: function that the vendor
 * function library (ExtraFunctionLibrary) does not define is bound reflexively to a public
 * member of this class of the same name and arity. The saxon: functions of this layer are all
 * defined in ExtraFunctionLibrary, so this class adds no members of its own; a call that neither
 * defines is reported as an unknown function.
 */

public class Extensions {

    private Extensions() {
    }
}
