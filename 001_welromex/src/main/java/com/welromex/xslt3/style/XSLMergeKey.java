package com.welromex.xslt3.style;

import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.XSLSortOrMergeKey;
import net.sf.saxon.trans.XPathException;

/**
 * An xsl:merge-key element within xsl:merge-source: one key by which the items of the source are
 * ordered, given like an xsl:sort key (select or content, order, collation, lang, case-order,
 * data-type).
 */

public class XSLMergeKey extends XSLSortOrMergeKey {

    @Override
    protected String getErrorCode() {
        return "XTSE3200";
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        if (!(getParent() instanceof XSLMergeSource)) {
            compileError("xsl:merge-key must be a child of xsl:merge-source", "XTSE0010");
        }
        // The stable attribute belongs to xsl:sort only; this is checked before the checks shared
        // with xsl:sort.
        if (stable != null) {
            compileError("The stable attribute is not allowed on xsl:merge-key", "XTSE0090");
        }
        super.validate(decl);
    }
}
