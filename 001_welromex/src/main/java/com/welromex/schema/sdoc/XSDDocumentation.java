package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.lib.StandardURIChecker;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;

/**
 * XSDDocumentation: handles the <code>xs:documentation</code> element.
 */

public class XSDDocumentation extends SchemaElement {

    @Override
    public void processAllAttributes() throws SchemaException {
        prepareAttributes();
        // For saxon:documentation, any SaxonParam children have their attributes processed too;
        // for other children nothing is done.
        if (getFingerprint() == StandardNames.XS_APPINFO) { // saxon:documentation
            AxisIterator kids = iterateAxis(AxisInfo.CHILD); // child axis
            while (true) {
                NodeInfo next = kids.next();
                if (next == null) {
                    break;
                }
                if (next instanceof SaxonParam) {
                    ((SchemaElement)next).processAllAttributes();
                }
            }
        }
    }

    /**
     * Check that the source attribute value is valid
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"source"};

         // The source attribute may be there - but we don't use it

        allowAttributes(atts, allowed);
        String source = atts.getValue("", "source");
        // The source URI is checked only under XSD 1.0, so under 1.1 any string is accepted.
        if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
            if (source != null) {
                if (!StandardURIChecker.getInstance().isValidURI(source)) {
                    error("Value of source attribute must be a valid anyURI value");
                }
            }
        }

        // the xml:lang attribute must be a language code

        String lang = atts.getValue("http://www.w3.org/XML/1998/namespace", "lang");
        if (lang != null) {
            // A non-null ValidationFailure means the value is not valid under the xs:language
            // lexical rules.
            ValidationFailure vf = StringConverter.STRING_TO_LANGUAGE.validate(lang);
            if (vf != null) {
                error("Value of xml:lang attribute is not a valid language code");
            }
        }

    }

    @Override
    public void validate(SchemaCompiler compiler){
       // No children to check
    }

    @Override
    public void validateSubtree(SchemaCompiler compiler) {
        // Don't expand any references in a documentation element
    }


} // End XSDDocumentation
