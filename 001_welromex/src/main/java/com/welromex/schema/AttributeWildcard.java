package com.welromex.schema;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An attribute wildcard (xs:anyAttribute) appearing in a complex type or attribute group. It holds
 * the {@link Wildcard} that defines which attribute names are allowed and how they are processed.
 */

public class AttributeWildcard extends SchemaStructure implements UserSchemaComponent {

    private Wildcard wildcard;

    /**
     * Create an attribute wildcard
     * @param wildcard the wildcard defining the permitted attribute names
     */

    public AttributeWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
        // The attribute wildcard takes its configuration from the wildcard it wraps.
        setConfiguration(wildcard.getConfiguration());
    }

    /**
     * Get the wildcard
     * @return the wildcard defining the permitted attribute names
     */

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Validate the attribute wildcard
     * @param compiler the schema compiler
     * @return true if the wildcard is valid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }

    /**
     * Serialize the attribute wildcard, as a child of the component that contains it. The
     * wildcard itself is serialized as a separate component, referred to by its id.
     * @param serializer the serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Only a reference is written here. The wildcard is serialized as its own component under
        // this id.
        String id = serializer.getId(wildcard, false);
        serializer.startElement("attributeWildcard");
        serializer.emitAttribute("ref", id);
        serializer.endElement();
    }

    public FunctionItem getComponentAsFunction() {
        // The function view is the wildcard's own, with no separate entry for the attribute
        // wildcard.
        return wildcard.getComponentAsFunction();
    }
}
