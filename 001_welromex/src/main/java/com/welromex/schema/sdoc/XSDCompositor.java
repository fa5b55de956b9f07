/*
 * Builds the model group for an xs:choice, xs:sequence or xs:all element and wraps it in a
 * particle that carries the element's minOccurs and maxOccurs. prepareAttributes picks the group
 * kind from the element name, creates the group and the particle, and checks the occurrence
 * bounds, with tighter limits for xs:all. validate checks which children may appear and in what
 * order. postValidate then appends each child's particle to the group in document order, so the
 * children's particles must already exist by then.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SequenceModelGroup;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * XSDCompositor: handles a compositor, that is, a xs:all, xs:sequence, or xs:choice element.
 * <p>The element contains everything from <code>&lt;xs:all></code> to <code>&lt;/xs:all></code> 
 * or <code>&lt;xs:sequence></code> to <code>&lt;/xs:sequence></code>. Or 
 * <code>&lt;xs:choice></code> to the corresponding closing tag</p>
 */

public class XSDCompositor extends SchemaElement {

    /**
     * Set only in prepareAttributes, by the element's name; it stays null when the name is not one
     * of the three compositors.
     */
    private ModelGroup modelGroup = (ModelGroup)null;
    /**
     * The particle that a parent compositor adds to its own group; its target is modelGroup.
     */
    private ModelGroupParticle particle = null;

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "maxOccurs", "minOccurs"};
        allowAttributes(atts, allowed);

        int fp = getFingerprint();

        switch (fp){
            case StandardNames.XS_CHOICE: // xs:choice
                modelGroup = new ChoiceModelGroup();
                break;
            case StandardNames.XS_SEQUENCE: // xs:sequence
                modelGroup = new SequenceModelGroup();
                break;
            case StandardNames.XS_ALL: // xs:all
                modelGroup = new AllModelGroup();
                break;
            // Returning here leaves modelGroup and particle null, so both getters return null for
            // this element.
            default:
                error("Invalid compositor element name: " + Err.wrap(getLocalPart(), 1) +
                  "(fp = " + fp + ")");
                return;
        }
        modelGroup.setLocator(this);
        modelGroup.setConfiguration(getSchema().getConfiguration());

        particle = new ModelGroupParticle(getSchema().getConfiguration(), this);
        particle.setTarget(modelGroup);

        // MaxOccurs

        NodeInfo parent = getParent();  // is it at the top level?

        String attValue = atts.getValue("", "maxOccurs");
        if (attValue != null) {

            // Reported when the direct parent is xs:group; processing carries on, so the value is
            // still parsed and set below.
            if (parent.getFingerprint() == StandardNames.XS_GROUP) { // xs:group
                error("Cannot specify 'maxOccurs' on a top-level '" + getLocalPart() +
                                    "' compositor within a named group");
            }

            int max = processMaxOccurs(attValue);
            particle.setMaxOccurs(max);
        }

        // MinOccurs
        attValue = atts.getValue("", "minOccurs");
        if (attValue != null) {

            if (parent.getFingerprint() == StandardNames.XS_GROUP) { // xs:group
                error("Cannot specify 'minOccurs' on a top-level '" + getLocalPart() +
                                "' compositor within a named group");
            }

            int minOccurs = processMinOccurs(attValue);
            particle.setMinOccurs(minOccurs);
        }

        // A max of -1 skips the check, so minOccurs="5" with maxOccurs="unbounded" passes, while
        // minOccurs="3" with maxOccurs="2" is reported.
        int max = particle.getMaxOccurs();
        if (max != -1) { // -1 means unbounded
            int min = particle.getMinOccurs();
            if (min > max) {
                error("maxOccurs must not be less than minOccurs");
            }
        }

        if (modelGroup instanceof AllModelGroup) {
            max = particle.getMaxOccurs();
            // Language version 10 allows only maxOccurs="1" on xs:all, so "0", "2" and "unbounded"
            // are all rejected.
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
                if (max != 1) {
                    invalidAttributeValue("maxOccurs", (max == -1 ? "unbounded" : ""+max), "Must be \"1\"");
                    return;
                }
            } else {
                // Here 0 or 1 is allowed; unbounded is stored as -1 and so fails the max < 0 test.
                if (max < 0 || max > 1) {
                    invalidAttributeValue("maxOccurs", (max == -1 ? "unbounded" : ""+max), "Must be \"0\" or \"1\"");
                    return;
                }
            }

            // A minOccurs of 2 or more on xs:all is rejected under any language version.
            if (particle.getMinOccurs() > 1) {
                invalidAttributeValue("minOccurs", particle.getMinOccurs() + "", "Must be \"0\" or \"1\"");
                return;
            }
        }

        // Process the ID

        processId();

    }

    public ModelGroup getModelGroup()
    {
        return modelGroup;
    }

    public ModelGroupParticle getModelGroupParticle()
    {
        return particle;
    }


    /**
	 * Check the children rules. The subelements are <code>xs:annotation</code> (first, at most once),
	 * <code>xs:element</code>, <code>xs:group</code>, <code>xs:any</code> (group and any not within
	 * an XSD 1.0 <code>xs:all</code>), and <code>xs:sequence</code> or <code>xs:choice</code>
	 * (not within an <code>xs:all</code>).
	 */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Check the children
        boolean foundElement = false;
        // These flags record what has been seen so far, so that a later xs:annotation can be
        // reported as not being first.
        boolean foundCompositor = false;
        boolean foundGroup = false;
        boolean foundAnnotation = false;

        AxisIterator iter = iterateAxis(AxisInfo.CHILD); // child axis
        NodeInfo p;
        while ((p=iter.next()) != null) {
            switch (p.getFingerprint()){  // Type of element we found
                case StandardNames.XS_ANNOTATION: // xs:annotation
                    if (foundElement || foundCompositor || foundGroup) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    continue;
                case StandardNames.XS_GROUP: // xs:group
                    // xs:group inside xs:all is rejected only under language version 10.
                    if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == 10) {
                        illegalElement(p);
                    }
                    foundGroup = true;
                    continue;
                case StandardNames.XS_CHOICE: // xs:choice
                case StandardNames.XS_SEQUENCE: // xs:sequence
                    // A nested choice or sequence is never allowed inside xs:all, whatever the
                    // language version.
                    if (modelGroup instanceof AllModelGroup){
                        illegalElement(p);
                    }
                    foundCompositor = true;
                    continue;
                case StandardNames.XS_ELEMENT: // xs:element
                    foundElement = true;
                    continue;
                case StandardNames.XS_ANY: // xs:any
                    if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == 10) {
                        illegalElement(p);
                    }
                    continue;
                default:
                    // Any other child, including a nested xs:all, is reported here.
                    illegalElement(p);
                    continue;
            }
        }
    }

    /**
     * Phase2 processing
     * 
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // Children are visited in document order, so the group's particles come out in the same
        // order as they appear in the schema.
        AxisIterator iter = iterateAxis(AxisInfo.CHILD); // child axis
        NodeInfo p;
        while ((p=iter.next()) != null){
            switch (p.getFingerprint()){
                case StandardNames.XS_ANY: // xs:any
                    ElementWildcard wildcard = ((XSDAny)p).getElementWildcard();
                    modelGroup.addParticle(wildcard);
                    break;
                case StandardNames.XS_ELEMENT: // xs:element
                    ElementParticle element = ((XSDElement)p).getElementParticle();
                    // Under language version 10, each element inside xs:all is limited to 0 or 1.
                    // Unbounded is -1, so it needs its own test because the > 1 test misses it.
                    if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == 10) {
                         if (element.getMinOccurs() > 1) {
                            error("Within <xs:all>, an <xs:element> must have @minOccurs equal to 0 or 1");
                         }
                        if (element.getMaxOccurs() > 1 || element.getMaxOccurs() == -1) {
                            error("Within <xs:all>, an <xs:element> must have @maxOccurs equal to 0 or 1");
                        }
                    }
                    modelGroup.addParticle(element);
                    break;
                case StandardNames.XS_GROUP: // xs:group
                    // This local variable hides the field of the same name, which is why the next
                    // line has to use this.modelGroup.
                    ModelGroupParticle modelGroup = ((XSDGroup)p).getGroupReference();
                    this.modelGroup.addParticle(modelGroup);
                    break;
                case StandardNames.XS_CHOICE: // xs:choice
                case StandardNames.XS_ALL: // xs:all
                case StandardNames.XS_SEQUENCE: // xs:sequence
                    // A nested compositor adds its particle, which carries its own minOccurs and
                    // maxOccurs, rather than its bare model group.
                    ModelGroupParticle group = ((XSDCompositor)p).getModelGroupParticle();
                    this.modelGroup.addParticle(group);
                    break;
                // xs:annotation and any other child add nothing to the group.
                default:
                    break;
            }

        }

    }

} // End class XSDCompositor
