/*
 * Builds a schema Facet from a facet child of a restriction, named after the element's own local
 * name, such as pattern or enumeration. prepareAttributes checks the attributes, creates the
 * facet, applies Saxon's message and flags extensions, compiles patterns so their warnings are
 * reported here, and sets the fixed flag. validate then rejects an explicit-timezone facet when
 * XSD 1.0 is in force.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.ExplicitTimezoneFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.PatternFacet;
import com.welromex.schema.SchemaCompiler;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

public class XSDFacet extends AnnotationParent {
    
    private Facet facet = null;

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // Enumeration and pattern facets do not accept the fixed attribute.
        if(getLocalPart().equals("enumeration") || getLocalPart().equals("pattern"))
        {
            String allowed[] = new String[] {
                "id", "value"
            };
            allowAttributes(atts, allowed);
        } else
        {
            String allowed[] = new String[] {
                "fixed", "id", "value"
            };
            allowAttributes(atts, allowed);
        }
        String value = atts.getValue("", "value");
        if(value == null)
        {
            missingAttribute("value");
            // The missing value is reported, and an empty string lets facet construction still be
            // attempted.
            value = "";
        }
        try
        {
            facet = Facet.makeFacet(getLocalPart(), value, getSchema().getConfiguration(), makeNamespaceContext(), getXSDSchema().getSchemaCompiler());
        }
        catch(SchemaException err)
        {
            error(err.getMessage());
            // On failure facet stays null, so getFacet returns null.
            return;
        }
        // The message and flags attributes are read from the Saxon namespace, not the schema
        // namespace.
        String message = atts.getValue("http://saxon.sf.net/", "message");
        if(message != null)
            facet.setMessage(message);
        if(facet instanceof PatternFacet)
        {
            String flags = atts.getValue("http://saxon.sf.net/", "flags");
            if(flags != null)
                ((PatternFacet)facet).setFlags(flags);
            List<String> warnings = new ArrayList<String>();
            ((PatternFacet)facet).compile(warnings);
            for(String s : warnings)
                warning(s);
            
        }
        String fixedAtt = atts.getValue("", "fixed");
        boolean fixed = false;
        // The fixed flag is false unless the attribute is present and parses as true.
        if(fixedAtt != null)
            fixed = parseBooleanAttribute("fixed", fixedAtt);
        facet.setFixed(fixed);
        processId();
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        if(compiler.getLanguageVersion() == 10 && (facet instanceof ExplicitTimezoneFacet))
            error("Timezone facet requires XSD 1.1 to be enabled");
    }

    public Facet getFacet()
    {
        return facet;
    }
}
