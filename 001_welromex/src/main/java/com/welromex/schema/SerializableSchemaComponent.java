package com.welromex.schema;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;

/**
 * A schema component that can be written out by the SchemaModelSerializer (and read back by the
 * SchemaModelLoader) as an element of the schema component model.
 */

public interface SerializableSchemaComponent extends SchemaComponent {

    /**
     * Write the component to the serializer
     * @param serializer the destination of the serialized component
     * @throws XPathException if the serialization fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException;
}
