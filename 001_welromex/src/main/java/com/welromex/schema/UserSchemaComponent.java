package com.welromex.schema;

import com.welromex.functions.hof.SpecificFunctionType;

import java.util.Stack;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.SequenceType;

/**
 * A schema component defined in a user-written schema: one that takes part in the fixup,
 * validation and elaboration phases of schema compilation, and that can be presented to XPath 3.0
 * as a function item.
 */

public interface UserSchemaComponent extends SchemaComponent {

    /**
     * The type of the function items representing schema components: a function that takes the
     * name of a property (a string) and returns the value of that property.
     */

    public static final FunctionItemType COMPONENT_FUNCTION_TYPE =
            new SpecificFunctionType(new SequenceType[]{SequenceType.SINGLE_STRING}, SequenceType.ANY_SEQUENCE);

    /**
     * Resolve references to other components, returning true if all were resolved
     * @param compiler the schema compiler
     * @return true if the fixup succeeded
     * @throws SchemaException if an error is found that cannot be reported and recovered from
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException;

    /**
     * Check the component against the constraints on schema components
     * @param compiler the schema compiler, used for reporting errors
     * @return true if the component is valid
     * @throws SchemaException if an error is found that cannot be reported and recovered from
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Complete the component once all references have been resolved and checked
     * @param compiler the schema compiler
     * @throws SchemaException if an error is found
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check for circular definitions
     * @param references the components already visited on the current path
     * @param compiler the schema compiler
     * @throws SchemaException if a cycle is found
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException;

    /**
     * Get the component as a function item, whose single argument is the name of a property of the
     * component and whose result is the value of that property
     * @return the function item
     */

    public FunctionItem getComponentAsFunction();

    /**
     * Get any schema component (user-defined or built-in) as a function item. Built-in simple and
     * complex types have no such method of their own, so they are presented through the
     * representations of UserSimpleType and UserComplexType.
     * @param component the schema component
     * @return the function item representing the component
     */

    public static FunctionItem componentAsFunction(SchemaComponent component) {
        // This test comes first, so a component that is also a SimpleType or ComplexType uses its
        // own representation, not the shared one below.
        if (component instanceof UserSchemaComponent) {
            return ((UserSchemaComponent) component).getComponentAsFunction();
        } else if (component instanceof SimpleType) {
            // Built-in simple types have no method of their own, so they borrow UserSimpleType's
            // static presentation of any SimpleType.
            return UserSimpleType.getComponentAsFunction((SimpleType) component);
        } else if (component instanceof ComplexType) {
            // Built-in complex types likewise borrow the static presentation in UserComplexType.
            return UserComplexType.getComponentAsFunction((ComplexType) component);
        } else {
            // Any other component kind is rejected here. A null component also reaches this
            // branch, where getClass() throws NullPointerException instead.
            throw new IllegalArgumentException("No function representation for " + component.getClass().getName());
        }
    }
}
