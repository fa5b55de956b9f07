/*
 * Builds the schema components for an xs:group element in three passes. prepareAttributes creates
 * a ModelGroupDefinition for a top-level named group or a ModelGroupParticle for a local ref, and
 * it checks the attributes. validate checks the order and combination of child elements.
 * postValidate, for named groups only, attaches the particles of the compositor children; when the
 * parent is xs:redefine, it also links the new definition to the one it replaces. If a
 * redefinition refers to itself, that reference and the original group are both renamed to a fresh
 * name, so both can live in the redefined schema.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;

import java.util.List;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Prepare an "group" element in the schema (for a complexType definition)
 */

public class XSDGroup extends SchemaElement {

    /**
     * prepareAttributes sets exactly one of this field and modelGroupParticle, depending on
     * whether the element is top-level; later methods test which one is non-null to tell the two
     * cases apart.
     */
    private ModelGroupDefinition groupDeclaration = null;
    private ModelGroupParticle modelGroupParticle = null;
    /**
     * Recorded so that validate can reject minOccurs or maxOccurs alongside an xs:all child.
     */
    private boolean foundMinOccurs = false;
    private boolean foundMaxOccurs = false;
    /**
     * Set when the parent is an xs:redefine element; postValidate then does the redefinition
     * linking.
     */
    private boolean isRedefinition;

    /**
     * Process the attribute list for the element
     *
     * @throws SchemaException
     *          if an error is found in the schema
     */

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        isRedefinition = getParent() instanceof XSDRedefine;
        AttributeCollection atts = getAttributeList();
        
        if (isTopLevel()) {
            groupDeclaration = new ModelGroupDefinition((EnterpriseConfiguration)getConfiguration(), this);
            groupDeclaration.setSchemaDocumentURI(getParent().getSystemId());
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            modelGroupParticle = new ModelGroupParticle((EnterpriseConfiguration)getConfiguration(), this);
            // The particle is registered with the schema at once, before the group its ref names
            // is resolved.
            schema.addComponent(modelGroupParticle);
            String[] allowed = {"id", "maxOccurs", "minOccurs", "ref" };
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
        }

        String name = atts.getValue("", "name");
        if (name != null && groupDeclaration != null) {
            int nc;
            try {
                nc = getNameCode(name, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                // The invalid-name code lets processing go on after the error is reported.
                nc = StandardNames.XS_INVALID_NAME;
                // make up a dummy name, in order to continue validation
            }
            groupDeclaration.setNameCode(nc);
        }

        String attValue = atts.getValue("", "maxOccurs");
        if (attValue != null && modelGroupParticle != null) {
            foundMaxOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "maxOccurs");
            } else {
                // Here the occurrence attributes only apply to the particle, because a top-level
                // group never has a particle.
                int max = processMaxOccurs(attValue);
                modelGroupParticle.setMaxOccurs(max);
            }
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null && modelGroupParticle != null) {
            foundMinOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "minOccurs");
            } else {
                int minOccurs = processMinOccurs(attValue);
                modelGroupParticle.setMinOccurs(minOccurs);
            }
        }

        // The check runs after both attributes are read, so it compares the final values; for
        // example minOccurs="3" maxOccurs="2" reports an error, while an unbounded maximum skips
        // the comparison entirely.
        if (modelGroupParticle != null) {
            int maxOccurs = modelGroupParticle.getMaxOccurs();
            // -1 means unbounded
            if (maxOccurs != -1) {
                if (modelGroupParticle.getMinOccurs() > maxOccurs) {
                    error("maxOccurs must not be less than minOccurs");
                }
            }
        }

        // a reference to a global group
        attValue = atts.getValue("", "ref");
        if (attValue != null && modelGroupParticle != null) {
            int fp;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                try {
                    fp = getFingerprint(attValue, 0);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    // An unresolvable ref returns at once, so processId is not called for this
                    // element.
                    return;
                }
                // The fingerprint is stored as the particle's name code; the group it names is
                // looked up later.
                modelGroupParticle.setNameCode(fp);
            }
        }

        processId();
    }

    /**
     * Get the model group definition represented by this XSDElement
     * @return the model group definition
     */

    public ModelGroupDefinition getGroupDeclaration() {
        return groupDeclaration;
    }

    /**
     * Get the reference to a model group definition
     * @return a particle that represents the reference
     */
    
    public ModelGroupParticle getGroupReference() {
            return modelGroupParticle;
    }

    /**
     * Validate this top-level element and all its children, recursively
     * @param compiler The schema compiler
     * @throws SchemaException if validation fails
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        NodeInfo foundCompositor = null;
        // Children are scanned in document order. There may be at most one annotation, and it must
        // come before the compositor; at most one of all, choice or sequence may appear; any other
        // child is illegal.
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANNOTATION: // annotation
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    if (foundCompositor != null) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case StandardNames.XS_ALL: // all
                    if (foundMinOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "minOccurs");
                    }
                    if (foundMaxOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "maxOccurs");
                    }
                    // deliberate drop-through
                case StandardNames.XS_CHOICE: // choice
                case StandardNames.XS_SEQUENCE: // sequence
                    // After the extra xs:all checks fall through, all three compositors share
                    // these rules: only one may appear, and none may appear on a ref particle.
                    if (foundCompositor != null) {
                        mutuallyExclusive(child.getDisplayName(), foundCompositor.getDisplayName());
                    }
                    if (modelGroupParticle != null) {
                        mutuallyExclusiveElementAndAttribute(child.getDisplayName(), "ref");
                    }
                    foundCompositor = child;
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
    }

    /**
     * Validate this element and its children (recursively) after the whole schema tree has been built.
     * For things like referential integrity that need to be checked across the whole tree
     * This method is used only for user-defined group definitions
     *
     * @param compiler
     * @throws SchemaException if post-validation fails
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Local group references have nothing to assemble here.
        if (groupDeclaration == null) {
            return;
        }

        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ALL: // all
                case StandardNames.XS_CHOICE: // choice
                case StandardNames.XS_SEQUENCE: { // sequence
                    // The child is cast to XSDCompositor, and its particle is appended to the
                    // definition in document order.
                    ModelGroupParticle compositor = ((XSDCompositor) child).getModelGroupParticle();
                    groupDeclaration.addParticle(compositor);
                    break;
                }
                default:
                    break;
            }
        }

        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            // If either schema is unavailable, the redefinition linking is skipped without adding
            // the group.
            if (externalSchema == null || redefinedSchema == null) {
                return;
            }
            // The original is looked up under the same fingerprint in the schema that the
            // xs:redefine element loads.
            ModelGroupDefinition originalGroup = externalSchema.getGroup(groupDeclaration.getFingerprint());
            if (originalGroup == null) {
                error("Group " + Err.wrap(groupDeclaration.getName()) + " is not defined in the schema being redefined");
                return;
            }
            // A mismatch only produces a warning, and processing continues.
            if (!((XSDRedefine) getParent()).getExternalSchemaDocumentURI().equals(originalGroup.getSchemaDocumentURI())) {
                compiler.warning("The redefined model group was found, but not in the schema document referenced by the schemaLocation attribute of the containing <xs:redefine> element. This is not allowed by the XSD specification. However, Saxon does not currently enforce this rule.", this);
            }
            // Each redefinition sits one level above the definition it replaces; for example,
            // redefining an original at level 0 gives level 1.
            groupDeclaration.setRedefinitionLevel(originalGroup.getRedefinitionLevel() + 1);

            // The search starts with found=false and covers the whole particle tree of the new
            // definition.
            boolean found = patchUpSelfReferences(groupDeclaration.getParticles(), groupDeclaration.getFingerprint(), originalGroup, false);

            // Without a self-reference, the original is not renamed and added to the schema, so it
            // is kept as the redefined definition instead.
            if (!found) {
                groupDeclaration.setRedefinedModelGroupDefinition(originalGroup);
            }

            // The new definition goes into the redefined schema under the group's original
            // fingerprint; any renamed original was already added under its new name.
            redefinedSchema.addGroup(groupDeclaration);
        }
    }

    /**
     * Walks the particles recursively and returns whether a self-reference was found. The flag is
     * threaded through every level, so a second self-reference anywhere in the tree is reported as
     * an error.
     */
    private boolean patchUpSelfReferences(List<Particle> particles, int fingerprint,
                                          ModelGroupDefinition originalGroup, boolean found)
            throws SchemaException {
        // The lookup repeats the one in postValidate; this method is only reached when the parent
        // is an XSDRedefine.
        PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();

        boolean f = found;
        for (Particle p : particles) {
            if (p instanceof ModelGroupParticle && ((ModelGroupParticle) p).getFingerprint() == fingerprint) {
                if (f) {
                    error("Redefined group " + Err.wrap(groupDeclaration.getName()) +
                            " contains more than one reference to itself");
                }
                f = true;
                ModelGroupParticle gref = (ModelGroupParticle) p;
                // The self-reference must occur exactly once, so both minOccurs and maxOccurs must
                // equal 1.
                if (gref.getMinOccurs() != 1) {
                    error("Redefined group " + Err.wrap(groupDeclaration.getName()) + " must have minOccurs=1");
                }
                if (gref.getMaxOccurs() != 1) {
                    error("Redefined group " + Err.wrap(groupDeclaration.getName()) + " must have maxOccurs=1");
                }
                String uri = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String localName = pool.getLocalName(gref.getFingerprint());
                // For example, a self-reference to group "items" whose particle hash code is 12345
                // gets the local name "items_12345" in the target namespace. Both the particle and
                // the original group take this name, so the reference now points to the old
                // definition.
                String newLocalName = localName + '_' + gref.hashCode();
                int newNameCode = pool.allocate("", uri, newLocalName);

                // Reset the referenced model group to point to the old definition, under a new name
                gref.setNameCode(newNameCode);
                originalGroup.setNameCode(newNameCode);
                redefinedSchema.addGroup(originalGroup);
            } else if (p instanceof ModelGroupParticle) {
                ModelGroup group;
                try {
                    group = ((ModelGroupParticle) p).getGroup();
                } catch (UnresolvedReferenceException e) {
                    // Skip references that are not yet resolved
                    continue;
                }
                // Passing f in and taking it back lets a duplicate self-reference be detected
                // across nesting levels.
                f = patchUpSelfReferences(group.getParticles(), fingerprint, originalGroup, f);
            }
        }
        return f;
    }

}
