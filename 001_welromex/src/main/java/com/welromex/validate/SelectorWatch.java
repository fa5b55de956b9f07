package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Unique;
import com.welromex.stream.om.FleetingNode;
import com.welromex.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * A SelectorWatch is a receiver that is notified of element start and end events corresponding to the
 * nodes obtained by evaluating the "selector path" of an identity constraint
 */

public abstract class SelectorWatch extends AbstractWatch {

    IdentityConstraint identityConstraint;
    ConstraintChecker constraintChecker;

    int numberOfColumns;

    AtomicSequence[] currentRow;
    /**
     * This stack holds outer rows while selected elements are nested. It is created only on the
     * first nesting.
     */
    Stack<AtomicSequence[]> activationStack = null;

    HashMap<String, List<ValueEntry>> table;

    public SelectorWatch(ConstraintChecker checker, IdentityConstraint uniqueConstraint) {
        // The table is keyed by the joined hash codes of the row's fields. Rows that share a key
        // are kept in a list and compared field by field.
        table = new HashMap<String, List<ValueEntry>>(100);
        this.identityConstraint = uniqueConstraint;
        this.constraintChecker = checker;
        setSelection(uniqueConstraint.getSelector().getSelection());
        numberOfColumns = uniqueConstraint.getFields().size();
    }

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
     * Start processing a new selected element
     *
     * @param node element that matches the selection
     */

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        // Create a value row for the selected node
        if (currentRow != null) {
            // A selected element inside another selected element saves the outer row. The outer
            // row's field watches still hold its array and keep filling it.
            if (activationStack == null) {
                activationStack = new Stack<AtomicSequence[]>();
            }
            activationStack.push(currentRow);
        }
        currentRow = new AtomicSequence[numberOfColumns];
        int column = 0;
        WatchManager fieldHandler = constraintChecker;
        for (IdentityField field : identityConstraint.getFields()) {
            Pattern fieldSelection = field.getSelection();
            // Each FieldWatch is given this row array and its column index, so later field values
            // land in this row even after nesting.
            FieldWatch fieldWatch = new FieldWatch(this, fieldSelection, currentRow, column++);
            fieldWatch.setAnchorNode(node);
            fieldWatch.setNamespaceResolver(getNamespaceResolver());
            fieldHandler.addWatch(fieldWatch);
        }
        return null;   // do not use the event stream
    }

    /**
     * Notify end of the selected parent node.
     *
     * @throws net.sf.saxon.type.ValidationException
     *
     *          if the end of the field's scope reveals constraint violations
     */

    public void endSelectedParentNode(int locationId) throws ValidationException {
        // now we have a new value row; check it is unique
        checkRow(currentRow, false, locationId);
        // The row is checked before the outer row is restored. With no outer row, currentRow
        // becomes null until the next selected element.
        if (activationStack != null && !activationStack.isEmpty()) {
            currentRow = activationStack.pop();
        } else {
            currentRow = null;
        }
    }

    /**
     * Report violations, at the end of the document.
     */

    public void close() throws ValidationException {
    }

    /**
     * Add a value to the value row being constructed. If the field already has a value, it means the
     * field matches multiple nodes.
     *
     * @param currentRow    the current row being constructed
     * @param column        the column number to hold this value
     * @param value         the value to be added
     * @param nillableElement true if the field is in a nillable element of a complex type
     * @param locationId    the location id of the value (for use if reporting an error)
     */

    public void addFieldValue(AtomicSequence[] currentRow, int column, AtomicSequence value, boolean nillableElement, long locationId)
            throws ValidationException {
        // A second value for the same column is reported. If reporting returns, the later value
        // overwrites the earlier one.
        if (currentRow[column] != null) {
            ValidationException ve = new ValidationException(
                    "Identity constraint " + Err.wrap(identityConstraint.getName()) +
                        ": the " + identifyField(column) + " selects more than one node");
            ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
            reportValidationError(ve, locationId);
        }
        // Only xs:key forbids nillable fields. xs:unique and xs:keyref rows pass this check.
        if (nillableElement && identityConstraint instanceof Key) {
            ValidationException ve = new ValidationException(
                    "The element declaration of a field in an xs:key constraint must not be nillable");
            ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
            ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.3");
            reportValidationError(ve, locationId);
        }
        currentRow[column] = value;
    }

    private String identifyField(int column) {
        // Examples: column 3 gives "4th field", column 19 gives "20th field", and column 20 gives
        // "field 21".
        if (numberOfColumns == 1) {
            return "field";
        } else if (column == 0) {
            return "first field";
        } else if (column == 1) {
            return "second field";
        } else if (column == 2) {
            return "third field";
        } else if (column < 20) {
            return (column+1) + "th field";
        } else {
            return "field " + (column+1);
        }
    }

    /**
     * Check that a value row is unique within the containing scope. If not, output an error message
     * via the configured ErrorListener.
     *
     * @param currentRow the value row being constructed
     * @param isTarget   true if the row holds the values of a referenced key rather than a selected row
     * @param locationId location information, for use in diagnostic messages
     * @throws net.sf.saxon.type.ValidationException
     *
     */

    protected void checkRow(AtomicSequence[] currentRow, boolean isTarget, int locationId) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();

        // Check that none of the entries in the row is empty

        StringBuilder hash = new StringBuilder(100);
        for (int i = 0; i < numberOfColumns; i++) {
            if (currentRow[i] == null) {
                // A key row with a missing field cannot be referenced, so it is dropped without
                // being stored.
                if (isTarget) {
                    return;
                }
                if (identityConstraint instanceof Unique) {
                    return;
                }
                // Rows from a keyRef or unique constraint with a missing field are dropped. Only
                // xs:key reaches the error below.
                if (!(identityConstraint instanceof Key)) {
                    return;
                }
                // For xs:key the row is still hashed and stored after the error. Its null field
                // later makes comparisons fail as unequal.
                ValidationException ve = new ValidationException(
                        "The " + identifyField(i) +
                            " in constraint " + Err.wrap(identityConstraint.getName()) +
                            " has no value");
                ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
                ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.1");
                reportValidationError(ve, locationId);
            } else {
                // Codes are joined without a separator. For example, 12 and 345 give "12345", the
                // same key as 123 and 45. Such collisions are resolved by the comparison loop
                // below.
                hash.append(currentRow[i].getSchemaComparable().hashCode());
            }
        }

        // Now see if the value tuple is unique

        List<ValueEntry> existingValues = table.get(hash.toString());
        if (existingValues != null) {
            boolean foundEqual = false;
            for (ValueEntry entry : existingValues) {

                AtomicSequence[] values = entry.values;
                boolean equal = true;
                for (int k = 0; k < currentRow.length; k++) {
                    try {
                        // Comparables of incompatible types throw ClassCastException, and a
                        // missing field throws NullPointerException. Both count as unequal.
                        if (!currentRow[k].getSchemaComparable().equals(values[k].getSchemaComparable())) {
                            equal = false;
                            break;
                        }
                    } catch (ClassCastException err) {
                        // means the types were not equal
                        equal = false;
                        break;
                    } catch (NullPointerException err) {
                        // means one of the comparables was null
                        equal = false;
                        break;
                    }
                }

                if (equal) {
                    // we've found a row with the same values
                    foundEqual = true;
                    // Every equal entry in the list has its count raised, not just the first.
                    if (isTarget) {
                        // we're updating a keyref; the reference count is held in the top 16 bits
                        // of flags
                        int count = entry.flags >> 16;
                        count++;
                        // Example: flags 0x10001 become 0x20001, keeping bit 0 and the low 16
                        // bits.
                        entry.flags = (count << 16) | (entry.flags & 0xFFFF);
                        // A second reference is reported only once the keyRef row has been seen.
                        // Otherwise the check is left to the keyRef row's arrival.
                        if (count > 1 && (entry.flags & 1) != 0) {
                            // we already know the key exists, so we already know the number of references
                            // is now invalid
                            ValidationException ve = new ValidationException(
                                    "More than one referenced value found for keyRef " +
                                            Err.wrap(identityConstraint.getName()) + "\n    " + displayRow(currentRow));
                            ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
                            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                            reportValidationError(ve, locationId);
                        }
                    } else if (identityConstraint instanceof KeyRef) {
                        // we're done if this is a keyref - we've found what we were looking for
                        entry.flags |= 1;
                        if ((entry.flags >> 16) > 1) {
                            // we already discovered more than one reference
                            ValidationException ve = new ValidationException(
                                    "More than one referenced value found for keyRef " +
                                            Err.wrap(identityConstraint.getName()) + "\n    " + displayRow(currentRow));
                            ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
                            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                            reportValidationError(ve, locationId);
                        }
                        // Returning here skips adding a new entry for this keyRef row.
                        return;
                    } else {
                        // must be a key or a unique - and we've found a clash
                        ValidationException ve = new ValidationException(
                                "Non-unique value found for constraint " +
                                        identityConstraint.getName() + ": " + displayRow(currentRow));

                        // set the error code
                        String err = constraintChecker.getValidationContext().getErrorCode();
                        // For uniqueness clashes every XTTE code becomes XTTE1555. Other codes are
                        // kept unchanged.
                        if (err.startsWith("XTTE")) {
                            err = "XTTE1555";
                        }
                        ve.setErrorCode(err);
                        // Unique clashes cite clause 4.1, key clashes cite 4.2.2.
                        ve.setConstraintReference(1, "cvc-identity-constraint", (identityConstraint instanceof Unique) ? "4.1" : "4.2.2");
                        reportValidationError(ve, locationId);
                    }
                }
            }
            // After a clash for key or unique the duplicate row is not stored, so a third equal
            // row is compared against the first.
            if (!foundEqual) {
                ValueEntry entry = new ValueEntry();
                entry.systemId = pipe.getLocationProvider().getSystemId(locationId);
                entry.lineNumber = pipe.getLocationProvider().getLineNumber(locationId);
                entry.values = currentRow;
                // Key value rows start with a reference count of 1 and bit 0 clear. Selected rows
                // start with bit 0 set and a count of 0.
                entry.flags = (isTarget ? 0x10000 : 1);
                existingValues.add(entry);
            }
        } else {
            // we've found our first row with this hashcode
            existingValues = new ArrayList<ValueEntry>(10);
            ValueEntry entry = new ValueEntry();
            entry.systemId = pipe.getLocationProvider().getSystemId(locationId);
            entry.lineNumber = pipe.getLocationProvider().getLineNumber(locationId);
            entry.values = currentRow;
            entry.flags = (isTarget ? 0x10000 : 1);
            existingValues.add(entry);
            table.put(hash.toString(), existingValues);
        }
    }

    /**
     * Display an unpacked key value as a string, for use in diagnostics
     *
     * @param row the row, an array of AtomicSequence
     * @return a string representation for display
     */

    protected String displayRow(AtomicSequence[] row) {
        // A single column is shown without parentheses. Two columns with the second missing show
        // as "(a, ())".
        if (numberOfColumns == 1) {
            return displayValue(row[0]);
        }
        StringBuffer sb = new StringBuffer(100);
        sb.append('(');
        for (int i = 0; i < numberOfColumns; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(displayValue(row[i]));
        }
        sb.append(')');
        return sb.toString();
    }

    private String displayValue(AtomicSequence val) {
        if (val == null) {
            return "()";
        }
        return val.toString();
    }

    /**
     * An entry in the value table: a row of values with its location. In flags, bit 0 marks a row
     * found by the selector, and the top 16 bits count the matching referenced key values.
     */

    static class ValueEntry {
        String systemId;
        int lineNumber;
        AtomicSequence[] values;
        int flags;
    }


    /**
     * Report fatal validation error
     *
     * @param err        the validation exception
     * @param locationId location of the error
     * @throws net.sf.saxon.type.ValidationException
     *          if the error listener rejects the error or the error limit is reached.
     */

    protected void reportValidationError(ValidationException err, long locationId) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        SaxonLocator locator = ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        reportValidationError(err, locator);
    }

    /**
     * Report fatal validation error (alternative version of method, which takes a Locator as argument)
     *
     * @param err     the validation exception
     * @param locator location of the error
     * @throws net.sf.saxon.type.ValidationException
     *          if the error listener rejects the error or the error limit is reached.
     */

    protected void reportValidationError(ValidationException err, SourceLocator locator) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        // The pipeline's listener takes precedence, and the configuration's listener is used only
        // when the pipeline has none.
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // If fatalError returns normally, the listener has accepted the error and processing
            // continues, subject to the error count below.
            listener.fatalError(err);
            err.setHasBeenReported(true);
        } catch (TransformerException e) {
            // The error is marked as reported before rethrowing, so callers do not report it
            // again.
            err.setHasBeenReported(true);
            // A ValidationException, direct or wrapped, is rethrown as it is. Any other failure is
            // wrapped in a new one.
            if (e instanceof ValidationException) {
                throw (ValidationException) e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException) e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
        // A true result means the error limit is reached, and this error then ends validation.
        if (constraintChecker.getValidationContext().incrementErrorCount()) {
            throw err;
        }
    }
}
