package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityConstraintReference;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Unique;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.MultiIterator;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.trans.XPathException;

/**
 * A WatchManager that creates the watches enforcing the unique, key and keyref constraints of an
 * element declaration.
 */
public class ConstraintChecker extends WatchManager {

    private ValidationContext validationContext;
    private List<Watch> prearrangedWatches = new ArrayList<Watch>(4);

    /**
     * Create a ConstraintChecker and initialise variables
     */

    public ConstraintChecker(Receiver next) {
        super(next);
    }

    /**
     * Set the validation context
     */

    public void setValidationContext(ValidationContext vc) {
        this.validationContext = vc;
    }

    /**
     * Get the validation context
     */

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Set the pipeline configuration, creating a schema-aware Controller if there is none
     *
     * @param pipe the PipelineConfiguration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        Controller controller = pipe.getController();
        // Without a controller, one is created, marked schema-aware and stored in the pipeline, so
        // later components share it and an XPath context can be made.
        if (controller == null) {
            Configuration config = getPipelineConfiguration().getConfiguration();
            controller = new Controller(config);
            controller.getExecutable().setSchemaAware(true);
            getPipelineConfiguration().setController(controller);
        }
        XPathContextMajor context = controller.newXPathContext();
        setXPathContext(context);
    }

    /**
     * Two passes are made so that every keyref watch exists before any unique or key watch looks
     * for keyrefs that refer to it.
     */
    public void setElementDeclaration(ElementDecl decl) throws XPathException {

        // Create a watch to keep track of all selected keyrefs before setting any keys

        for (IdentityConstraintReference icr : decl.getIdentityConstraints()) {
            IdentityConstraint constraint = icr.getTarget();
            if (constraint instanceof KeyRef) {
                RefSelectorWatch watch = new RefSelectorWatch(this, (KeyRef) constraint);
                prearrangedWatches.add(watch);
            }
        }

        // Now, for each unique or key, create a watch and link to it
        // any KeyRef watches that refer to it

        for (IdentityConstraintReference icr : decl.getIdentityConstraints()) {
            IdentityConstraint constraint = icr.getTarget();
            if (constraint instanceof Unique || constraint instanceof Key) {
                KeySelectorWatch watch = new KeySelectorWatch(this, constraint);
                prearrangedWatches.add(watch);

                // Now, see if any RefSelectorWatches are linked to this key

                Iterator watches = new MultiIterator<>(new Iterator[]{watchList.iterator(), prearrangedWatches.iterator()});
                while (watches.hasNext()) {
                    Object ref = watches.next();
                    if (ref instanceof RefSelectorWatch) {
                        int reffp = ((KeyRef) ((RefSelectorWatch) ref).getIdentityConstraint()).getReferFingerprint();
                        // A keyref is linked by matching its refer fingerprint to the fingerprint
                        // of this constraint.
                        if (reffp == constraint.getFingerprint()) {
                            watch.addKeyRef((RefSelectorWatch) ref);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void addPrearrangedWatches() throws XPathException {
        // Move the watches to the regular watch list. This defines the order in which watches
        // are processed. We know, from the way the watches were constructed, that the KeyRef
        // watches have been added before the Key watches, so they will be processed first.

        for (Watch prearrangedWatch : prearrangedWatches) {
            addWatch(prearrangedWatch);
        }
        // The list is cleared so that a second call does not add the same watches again.
        prearrangedWatches.clear();
    }

}
