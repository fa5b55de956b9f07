package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorManagerPE;
import com.welromex.xslt3.instruct.AccumulatorRule;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceException;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StylesheetProcedure;
import net.sf.saxon.trans.IAccumulatorManager;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:accumulator declaration: name, initial-value (an expression, evaluated without a context
 * item), an optional declared type (as), streamable, and xsl:accumulator-rule children. The
 * accumulator is registered with the stylesheet's accumulator manager, where the functions
 * accumulator-before and accumulator-after find it by name. The initial value and all the rules
 * share one stack frame, whose slot 0 holds $value.
 */

public class XSLAccumulator extends StyleElement implements StylesheetProcedure {

    private StructuredQName accumulatorName = null;
    private Expression initialValue = null;
    private SequenceType requiredType = null;
    private SlotManager slotManager;
    private Accumulator accumulator;
    /**
     * rules and rulePatterns are parallel lists: entry i of one belongs with entry i of the other.
     * optimize reads both by the same index, so add to them only together.
     */
    private List<AccumulatorRule> rules = new ArrayList<AccumulatorRule>();
    private List<XSLAccumulatorRule> ruleElements = new ArrayList<XSLAccumulatorRule>();
    private List<Pattern> rulePatterns = new ArrayList<Pattern>();

    @Override
    public boolean isDeclaration() {
        return true;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return false;
    }

    public SlotManager getSlotManager() {
        return slotManager;
    }

    @Override
    public StructuredQName getObjectName() {
        return accumulatorName;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        String nameAtt = null;
        String initialValueAtt = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            String value = atts.getValue(a);
            if (f.equals(StandardNames.NAME)) {
                nameAtt = Whitespace.trim(value);
            } else if (f.equals(StandardNames.INITIAL_VALUE)) {
                initialValueAtt = value;
            } else if (f.equals(StandardNames.AS)) {
                requiredType = makeSequenceType(value);
            } else if (f.equals(StandardNames.STREAMABLE)) {
                checkAttributeValue(f, Whitespace.trim(value), false, YES_NO);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        // A placeholder name is set first, so the later phases always have a non-null name even
        // when the name attribute is missing or cannot be parsed. The error for that case is
        // reported just below.
        accumulatorName = new StructuredQName("saxon", NamespaceConstant.SAXON, "unnamed-accumulator");
        if (nameAtt == null) {
            reportAbsence("name");
        } else {
            try {
                accumulatorName = makeQName(nameAtt);
            } catch (XPathException err) {
                compileError(err);
            } catch (NamespaceException err) {
                compileError(err.getMessage(), "XTSE0280");
            }
        }
        if (initialValueAtt == null) {
            reportAbsence("initial-value");
            // An empty sequence stands in after the absence is reported, so that validate and
            // compile can still run.
            initialValue = Literal.makeEmptySequence();
        } else {
            initialValue = makeExpression(initialValueAtt);
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        checkTopLevel("XTSE0010");
        slotManager = getConfiguration().makeSlotManager();
        // $value must take slot 0, and it is allocated before any rule is compiled. The initial
        // value and every rule use this same frame, so the rules find $value there.
        slotManager.allocateSlotNumber(new StructuredQName("", "", "value"));

        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLAccumulatorRule) {
                ruleElements.add((XSLAccumulatorRule) child);
            } else if (child.getNodeKind() == Type.TEXT && Whitespace.isWhite(child.getStringValueCS())) {
                // ignorable
            } else {
                compileError("xsl:accumulator may contain only xsl:accumulator-rule elements", "XTSE0010");
            }
        }

        initialValue = typeCheck("initial-value", initialValue);
        if (requiredType != null) {
            RoleLocator role = new RoleLocator(RoleLocator.INSTRUCTION, "xsl:accumulator/initial-value", 0);
            role.setErrorCode("XTTE3400");
            try {
                initialValue = TypeChecker.staticTypeCheck(initialValue, requiredType, false, role, makeExpressionVisitor());
            } catch (XPathException err) {
                compileError(err);
            }
        }

        IAccumulatorManager manager = getPreparedStylesheet().getAccumulatorManager();
        // Without this manager type, accumulator stays null. compileDeclaration and optimize then
        // return at once.
        if (!(manager instanceof AccumulatorManagerPE)) {
            compileError("xsl:accumulator is not available with this configuration", "XTSE0010");
            return;
        }
        AccumulatorManagerPE pm = (AccumulatorManagerPE) manager;
        // A duplicate name is reported, but the new accumulator is still created and registered
        // below.
        if (pm.getAccumulator(accumulatorName) != null) {
            compileError("Duplicate accumulator name " + accumulatorName.getDisplayName(), "XTSE3350");
        }
        accumulator = new Accumulator(accumulatorName);
        accumulator.setSlotManager(slotManager);
        pm.addAccumulator(accumulator);
    }

    /**
     * Compile the rules and place each in the pre-descent or post-descent mode of the accumulator
     */
    @Override
    public void compileDeclaration(Executable exec, Declaration decl) throws XPathException {
        // accumulator is null only when validate stopped early. In that case there is nothing to
        // compile.
        if (accumulator == null) {
            return;
        }
        accumulator.setInitialValueExpression(initialValue);
        for (XSLAccumulatorRule ruleElement : ruleElements) {
            Pattern pattern = ruleElement.getMatch();
            // A rule without a match has already been reported as absent. It is left out of rules
            // and rulePatterns, which keeps the two lists aligned.
            if (pattern == null) {
                continue;
            }
            AccumulatorRule rule = ruleElement.compileRule(exec, decl, slotManager, requiredType);
            rules.add(rule);
            rulePatterns.add(pattern);
            Mode mode = rule.isPostDescent() ? accumulator.getPostDescentRules() : accumulator.getPreDescentRules();
            // Slots local to the pattern are counted in a fresh frame starting at 0, not in the
            // accumulator's frame. The mode then reserves that many pattern slots.
            int slots = pattern.allocateSlots(getConfiguration().makeSlotManager(), 0);
            mode.addRule(pattern, rule, decl.getModule(), pattern.getDefaultPriority(), true);
            mode.allocatePatternSlots(slots);
        }
        // Rankings are computed once, after every rule has been added to both modes.
        accumulator.getPreDescentRules().computeRankings();
        accumulator.getPostDescentRules().computeRankings();
    }

    /**
     * Type-check and optimize the initial value (evaluated with no context item) and each rule
     * (evaluated with the matched node as context item), then allocate their local variable slots.
     */
    public void optimize(Declaration declaration) throws XPathException {
        if (accumulator == null) {
            return;
        }
        ExpressionVisitor visitor = makeExpressionVisitor();
        try {
            // The context item type is null because the initial value is evaluated with no context
            // item.
            Expression init = visitor.typeCheck(initialValue, null);
            init = visitor.optimize(init, null);
            allocateSlots(init);
            // This replaces the unoptimized expression that compileDeclaration set.
            accumulator.setInitialValueExpression(init);
            for (int i = 0; i < rules.size(); i++) {
                AccumulatorRule rule = rules.get(i);
                Pattern pattern = rulePatterns.get(i);
                // Each rule is checked against the item type of its own match pattern, which is
                // the type of the matched node.
                ExpressionVisitor.ContextItemType cit =
                        new ExpressionVisitor.ContextItemType(pattern.getItemType(), false);
                Expression e = visitor.typeCheck(rule.getNewValueExpression(), cit);
                e = visitor.optimize(e, cit);
                allocateSlots(e);
                rule.setNewValueExpression(e);
            }
        } catch (XPathException err) {
            compileError(err);
        }
    }
}
