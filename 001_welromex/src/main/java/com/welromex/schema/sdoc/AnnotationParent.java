package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * Superclass of the schema elements whose only permitted child is an optional xs:annotation
 * (for example xs:include, xs:import, xs:any, the facets and xs:assert).
 */

public abstract class AnnotationParent extends SchemaElement {

    /**
     * Check that the element has no children other than a single xs:annotation
     * @param compiler the SchemaCompiler
     * @throws SchemaException if the error listener rejects an error
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // A second xs:annotation, or any other child, is reported as an error. Checking goes on
        // unless the error listener throws.
        checkOnlyChildIsAnnotation();
    }
}
