package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

/**
 * An element in a schema document that is not one of the recognized schema elements: an element
 * in a foreign namespace (allowed only within xs:appinfo and xs:documentation), or an unknown name
 * in the XML Schema namespace. Its attributes and content are not examined; where it appears in a
 * position that allows only schema elements, the parent reports it as not allowed.
 */

public class UnknownElement extends SchemaElement {

    /**
     * The attributes of an unknown element are not checked
     */

    public void prepareAttributes() {
    }

    /**
     * The attributes of the content of an unknown element are not checked
     */

    public void processAllAttributes() {
    }

    /**
     * The content of an unknown element is not checked
     * @param compiler the SchemaCompiler
     */

    public void validateSubtree(SchemaCompiler compiler) {
    }
}
