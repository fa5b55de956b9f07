package com.welromex.bytecode;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A compiled expression is represented by wrapping this object around
 * an instance of the original Saxon interpreted expression. Most of
 * the methods call through to the original expression.
 */

public class CompiledExpression extends Expression {

	/**
	 * Only process and iterate run this generated code; the other members answer from
	 * originalExpression.
	 */
	private GeneratedCode byteCode;
	/** reference to original expression */
	private Expression originalExpression;

	/**
	 * Constructor
	 * @param original Reference to the original interpreted expression
	 * @param byteCode Reference to the compiled byte code
	 */
	
	public CompiledExpression(Expression original, GeneratedCode byteCode) {
		originalExpression = original;
		this.byteCode = byteCode;
	}
	
	/* (non-Javadoc)
	 * @see net.sf.saxon.expr.Expression#getExpressionName()
	 */
	@Override
	public String getExpressionName() {
		return originalExpression.getExpressionName();
	}
	
	/**
	 *  (non-Javadoc)
      * @see net.sf.saxon.expr.Expression#getImplementationMethod()
	 */
	public int getImplementationMethod() {
		return originalExpression.getImplementationMethod();
	}
	
	/**
	 *  (non-Javadoc)
     * @see net.sf.saxon.expr.Expression#getCardinality()
	 */
	public int getCardinality() {
		return originalExpression.getCardinality();
	}
	
	/**
	 *  (non-Javadoc)
     * @see net.sf.saxon.expr.Expression#getItemType(net.sf.saxon.type.TypeHierarchy)
	 */
	public ItemType getItemType(TypeHierarchy th) {
		return originalExpression.getItemType(th);
	}
	
	  
	/**
	 *  (non-Javadoc)
      * @see net.sf.saxon.expr.Expression#getDependencies()
	 */
	public int getDependencies() {
		return originalExpression.getDependencies();
	}
		  
	/**
     * Process the expression by running the compiled byte code in push mode.
	 */
    public void process(XPathContext context) throws XPathException {
        try {
            byteCode.process(context);
        }  catch (XPathException err) {
            // An error from generated code may be given the location of the original expression
            // before it is rethrown, so it points at source.
            err.maybeSetLocation(originalExpression);
            throw err;
        }
	}

	/**
     * Evaluate an updating expression, adding the results to a Pending Update List.
     * This delegates to the original expression.
     * @param context the XPath dynamic evaluation context
     * @param pul the pending update list to which the results should be written
     */
	@Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
         // Updating expressions are evaluated by the interpreted original, not by byteCode.
         originalExpression.evaluatePendingUpdates(context, pul);
    }

	/* (non-Javadoc)
	 * @see net.sf.saxon.expr.Expression#toString()
	 */
	public String toString() {
		return originalExpression.toString();
	}

	/* (non-Javadoc)
	 * @see net.sf.saxon.expr.Expression#explain(net.sf.saxon.trace.ExpressionPresenter)
	 */
	public void explain(ExpressionPresenter out) {
		out.startElement("compiledExpression");
		// The original's explanation is nested inside a compiledExpression element, so the output
		// shows that compiled code runs.
		originalExpression.explain(out);
		out.endElement();
	}

	/**
	 *  (non-Javadoc)
     * @see net.sf.saxon.expr.Expression#checkPermittedContents(net.sf.saxon.type.SchemaType, net.sf.saxon.expr.StaticContext, boolean)
	 */
	public void checkPermittedContents(SchemaType parentType, StaticContext env, boolean whole)
	    throws XPathException    {
		originalExpression.checkPermittedContents(parentType, env, whole);
	}

	/**
	 *  (non-Javadoc)
     * @see net.sf.saxon.expr.Expression#computeCardinality()
	 */
	protected int computeCardinality() {
		// This returns the original's cardinality instead of recomputing it from this wrapper.
		return originalExpression.getCardinality();
	}
	
	/**
	 *  (non-Javadoc)
     * @see net.sf.saxon.expr.Expression#computeSpecialProperties()
	 */	
	protected int computeSpecialProperties() {
		return originalExpression.getSpecialProperties();
	}
	
	/**
	 * This gives the same value as getDependencies, taken from the original.
	 */
	public int computeDependencies() {
		return originalExpression.getDependencies();
	}
	
	/**
	 *  (non-Javadoc)
     * @see net.sf.saxon.expr.Expression#getIntrinsicDependencies()
	 */	
	
	public int getIntrinsicDependencies() {
		return originalExpression.getIntrinsicDependencies();
	}
	

	/* (non-Javadoc)
	 * @see net.sf.saxon.expr.Expression#checkForUpdatingSubexpressions()
	 */
	public void checkForUpdatingSubexpressions() throws XPathException {
		originalExpression.checkForUpdatingSubexpressions();
	}

	/**
	 * Determine whether this is an updating expression as defined in the XQuery update specification
	 *
	 * @return true if this is an updating expression
	 */
	@Override
	public boolean isUpdatingExpression() {
    	return originalExpression.isUpdatingExpression();
    }

	/**
	 * Determine whether this is a vacuous expression as defined in the XQuery update specification
	 *
	 * @return true if this expression is vacuous
	 */

	public boolean isVacuousExpression() {
		return originalExpression.isVacuousExpression();
	}

	/**
	 *  (non-Javadoc)
     * @see net.sf.saxon.expr.Expression#copy()
	 */

	public Expression copy() {
	 // The copy comes from the original expression, so it does not carry this wrapper's byteCode.
	 return originalExpression.copy();
    }
	
	/**
	 *  (non-Javadoc)
     * @see net.sf.saxon.expr.Expression#replaceSubExpression(net.sf.saxon.expr.Expression, net.sf.saxon.expr.Expression)
	 */
	public boolean replaceSubExpression(Expression original, Expression replacement) {
		// This always reports that no subexpression was replaced, leaving the wrapped tree and
		// byteCode unchanged.
		return false;
	}
	
	public int getConstructType() {
		return originalExpression.getConstructType();
	}
	
	public StructuredQName getObjectName() {
		return originalExpression.getObjectName();
	}
	
    public Object getProperty(String name) {
    	return originalExpression.getProperty(name);
    }

    public Iterator getProperties() {
    	return originalExpression.getProperties();
    }	

    /**
     * Get the host language (XSLT, XQuery, XPath) used to implement the code in this container.
     */

    public int getHostLanguage() {
        return originalExpression.getHostLanguage();
    }
    
    /**
     * Add a representation of this expression to a PathMap. This delegates to the
     * original expression.
     */

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        return originalExpression.addToPathMap(pathMap, pathMapNodeSet);
    }

    /*
	 *  (non-Javadoc)
      * @see net.sf.saxon.expr.Expression#isSubtreeExpression()
	 */	
	
	public boolean isSubtreeExpression() {
		return originalExpression.isSubtreeExpression();
	}

	/**
     * Get an iterator over the result of the compiled expression. This delegates
     * to the generated byte code
	 */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        try {
            return byteCode.iterate(context);
        }  catch (XPathException err) {
            // Errors get the same location handling as in process.
            err.maybeSetLocation(originalExpression);
            throw err;
        }
    }
	
	public Iterator<Expression> iterateSubExpressions() {
		// Tree walks see the original's subexpressions, even though replaceSubExpression will not
		// change them.
		return originalExpression.iterateSubExpressions();
	}

}
