/*
 * Checks an xs:annotation element: it takes only an id attribute, and each child other than
 * xs:appinfo or xs:documentation is passed to illegalElement.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

public class XSDAnnotation extends SchemaElement {
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id"};
        allowAttributes(atts, allowed);
        processId();
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
         AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        while (true) {
            NodeInfo child = iter.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            // The permitted children are accepted with no check of their own content.
            if (fp == StandardNames.XS_APPINFO || fp == StandardNames.XS_DOCUMENTATION) {
                // no action
            } else {
                illegalElement(child);
            }
        }
    }
}
