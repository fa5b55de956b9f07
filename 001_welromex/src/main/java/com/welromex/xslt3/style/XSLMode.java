package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.OnNoMatchRuleSet;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NamespaceException;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.BuiltInRuleSet;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.RuleManager;
import net.sf.saxon.trans.ShallowSkipRuleSet;
import net.sf.saxon.trans.TextOnlyCopyRuleSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:mode declaration: sets the properties of a mode (the unnamed mode if there is no name):
 * whether it is streamable, what happens to an item that no template rule matches (on-no-match),
 * and what happens when several rules of equal rank match (on-multiple-match and
 * warning-on-multiple-match).
 */

public class XSLMode extends StyleElement {

    /**
     * Null when there is no name attribute, meaning the unnamed mode.
     */
    private StructuredQName modeName = null;
    private boolean streamable = false;
    /**
     * Null unless on-no-match is given with a recognised value; validate then leaves the mode's
     * rule set alone.
     */
    private BuiltInRuleSet builtInRules = null;
    /**
     * -1 means no policy was given; validate then leaves the mode's own policy alone.
     */
    private int recoveryPolicy = -1;

    @Override
    public boolean isDeclaration() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        String onMultipleMatch = null;
        String warningOnMultipleMatch = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            // Values are trimmed before they are compared, so " yes " counts as "yes".
            String value = Whitespace.trim(atts.getValue(a));
            if (f.equals(StandardNames.NAME)) {
                try {
                    modeName = makeQName(value);
                } catch (XPathException err) {
                    compileError(err);
                } catch (NamespaceException err) {
                    // A name whose prefix cannot be resolved is reported as XTSE0280.
                    compileError(err.getMessage(), "XTSE0280");
                }
            } else if (f.equals(StandardNames.STREAMABLE)) {
                checkAttributeValue(f, value, false, YES_NO);
                streamable = "yes".equals(value);
            } else if (f.equals(StandardNames.ON_NO_MATCH)) {
                checkAttributeValue(f, value, false, new String[]{
                        "deep-copy", "deep-skip", "fail", "shallow-copy", "shallow-skip", "text-only-copy"});
                builtInRules = makeRuleSet(value);
            } else if (f.equals(StandardNames.ON_MULTIPLE_MATCH)) {
                checkAttributeValue(f, value, false, new String[]{"fail", "use-last"});
                onMultipleMatch = value;
            } else if (f.equals(StandardNames.WARNING_ON_MULTIPLE_MATCH)) {
                checkAttributeValue(f, value, false, YES_NO);
                warningOnMultipleMatch = value;
            } else if (f.equals(StandardNames.WARNING_ON_NO_MATCH)) {
                checkAttributeValue(f, value, false, YES_NO);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        // on-multiple-match="fail" wins over any warning setting. Otherwise
        // warning-on-multiple-match="no" gives silent recovery, and any other given attribute
        // gives warnings. E.g. use-last with "no" is RECOVER_SILENTLY, use-last alone is
        // RECOVER_WITH_WARNINGS, neither leaves -1.
        if ("fail".equals(onMultipleMatch)) {
            recoveryPolicy = Configuration.DO_NOT_RECOVER;
        } else if ("no".equals(warningOnMultipleMatch)) {
            recoveryPolicy = Configuration.RECOVER_SILENTLY;
        } else if (onMultipleMatch != null || warningOnMultipleMatch != null) {
            recoveryPolicy = Configuration.RECOVER_WITH_WARNINGS;
        }
    }

    private static BuiltInRuleSet makeRuleSet(String onNoMatch) {
        // text-only-copy and shallow-skip use the standard rule sets; the others go through
        // OnNoMatchRuleSet. An unknown value returns null.
        if ("text-only-copy".equals(onNoMatch)) {
            return TextOnlyCopyRuleSet.getInstance();
        } else if ("shallow-skip".equals(onNoMatch)) {
            return ShallowSkipRuleSet.getInstance();
        } else if ("shallow-copy".equals(onNoMatch)) {
            return OnNoMatchRuleSet.getInstance(BuiltInRuleSet.SHALLOW_COPY);
        } else if ("deep-copy".equals(onNoMatch)) {
            return OnNoMatchRuleSet.getInstance(BuiltInRuleSet.DEEP_COPY);
        } else if ("deep-skip".equals(onNoMatch)) {
            return OnNoMatchRuleSet.getInstance(BuiltInRuleSet.DEEP_SKIP);
        } else if ("fail".equals(onNoMatch)) {
            return OnNoMatchRuleSet.getInstance(BuiltInRuleSet.FAIL);
        }
        return null;
    }

    /**
     * The mode is set up during validation: after the attributes are read, and before any template
     * rule is registered, so that the templates of a streamable mode are compiled as streamable.
     */
    @Override
    public void validate(Declaration decl) throws XPathException {
        checkTopLevel("XTSE0010");
        checkEmpty();
        RuleManager manager = getPreparedStylesheet().getRuleManager();
        Mode mode = manager.getMode(modeName, true);
        // Streaming is only ever switched on here; streamable="no" leaves the mode as it is.
        if (streamable) {
            mode.setStreamable(true);
        }
        if (builtInRules != null) {
            mode.setBuiltInRuleSet(builtInRules);
        }
        if (recoveryPolicy >= 0) {
            mode.setRecoveryPolicy(recoveryPolicy);
        }
    }
}
