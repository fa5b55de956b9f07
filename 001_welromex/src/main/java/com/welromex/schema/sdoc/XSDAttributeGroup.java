/*
 * Handles xs:attributeGroup either as a top-level named declaration or as a local ref.
 * prepareAttributes builds an AttributeGroupDecl or an AttributeGroupReference. validate checks
 * the children against a small state machine. postValidate collects child wildcards, attribute
 * uses and group references into the declaration. When the parent is xs:redefine, postValidate
 * also links the new group to the one it redefines and registers it in the redefined schema, and
 * self-references are given a fresh name that points them at the original group.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.util.List;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

public class XSDAttributeGroup extends SchemaElement {

	/**
	 * Set only for a top-level element whose name parsed; null otherwise.
	 */
	private AttributeGroupDecl attributeGroupDecl;
	/**
	 * Set only for a local element whose ref parsed.
	 */
	private AttributeGroupReference attributeGroupReference;
	private boolean isRef;
	/**
	 * True when the parent is xs:redefine; set in prepareAttributes and read by postValidate.
	 */
	private boolean isRedefinition;

	public XSDAttributeGroup() {
		attributeGroupDecl = null;
		attributeGroupReference = null;
		isRef = false;
	}

	public void prepareAttributes() throws SchemaException {
		isRedefinition = getParent() instanceof XSDRedefine;
		AttributeCollection atts = getAttributeList();
		if (isTopLevel()) {
			String[] allowed = {"id", "name"};
			allowAttributes(atts, allowed);
			requireAttribute(atts, "name");
			String qname = atts.getValue("", "name");
			// With no name nothing is built, so attributeGroupDecl stays null and postValidate
			// adds no children to it.
			if (qname == null) {
				return;
			}
            int nc;
            try {
				nc = getNameCode(qname, 1);
			} catch (SchemaException err) {
				error(err.getMessage());
				return;
			}
			attributeGroupDecl = new AttributeGroupDecl((EnterpriseConfiguration)getConfiguration());
			attributeGroupDecl.setLocator(this);
			attributeGroupDecl.setNameCode(nc);
            // The document URI is recorded so checkImmediateRedefinition can compare it with the
            // redefine's external document URI.
            attributeGroupDecl.setSchemaDocumentURI(getParent().getSystemId());
		} else {
			String[] allowed = {"id", "ref"};
			allowAttributes(atts, allowed);
			requireAttribute(atts, "ref");
			String ref = atts.getValue("", "ref");
			if (ref == null) {
				return;
			}
            int fp;
            try {
				fp = getFingerprint(ref, 0);
			} catch (SchemaException err) {
				error(err.getMessage());
				return;
			}
			// isRef is set only after the ref parsed; when the ref is bad it stays false, and
			// validate then checks the children against the content model.
			isRef = true;
			attributeGroupReference = new AttributeGroupReference((EnterpriseConfiguration)getConfiguration(), fp);
			attributeGroupReference.setLocator(this);
		}
        processId();
	}

	public boolean isReference() {
		return isRef;
	}

	public AttributeGroupDecl getAttributeGroupDecl() {
		return attributeGroupDecl;
	}

	public AttributeGroupReference getAttributeGroupReference() {
		return attributeGroupReference;
	}

	public void validate(SchemaCompiler compiler) throws SchemaException {
		// A reference may have only an annotation child; a declaration is checked against the
		// state tables below.
		if (isRef) {
			checkOnlyChildIsAnnotation();
		} else {
			checkContentModel(stateTerms, stateTargets, false);
		}
	}

	// element fingerprints: xs:anyAttribute, xs:attribute, xs:attributeGroup, xs:annotation
	private final static int[] state0terms = {
			StandardNames.XS_ANY_ATTRIBUTE,
			StandardNames.XS_ATTRIBUTE,
			StandardNames.XS_ATTRIBUTE_GROUP,
			StandardNames.XS_ANNOTATION
	};
	/**
	 * This is a state machine for the content model: state 0 is the start, state 1 follows an
	 * anyAttribute, state 2 follows an attribute or attributeGroup, and state 3 follows an
	 * annotation. Because state 1 has no transitions, nothing may come after a child anyAttribute.
	 */
	private final static int[] state0targets = {1, 2, 2, 3};

	private final static int[] state1terms = new int[0];
	private final static int[] state1targets = new int[0];

	private final static int[] state2terms = {
			StandardNames.XS_ANY_ATTRIBUTE,
			StandardNames.XS_ATTRIBUTE,
			StandardNames.XS_ATTRIBUTE_GROUP
	};
	/**
	 * States 2 and 3 accept the same children and neither accepts annotation, so an annotation is
	 * allowed only first; for example annotation, attribute, anyAttribute passes through states 0,
	 * 3, 2 and 1.
	 */
	private final static int[] state2targets = {1, 2, 2};

	private final static int[] state3terms = {
			StandardNames.XS_ANY_ATTRIBUTE,
			StandardNames.XS_ATTRIBUTE,
			StandardNames.XS_ATTRIBUTE_GROUP
	};
	private final static int[] state3targets = {1, 2, 2};

	private final static int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms};
	private final static int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets};

	/**
	 * Every state is final, so an empty group, or one that stops in any state, is accepted.
	 */
	protected boolean isFinalState(int state) {
		return true;
	}

	/**
	 * Perform second-pass validation for those things that can be validated only after
	 * all top-level schema components have been defined
	 * @param compiler
	 */

	public void postValidate(SchemaCompiler compiler) throws SchemaException {
		// child axis
		AxisIterator iter = iterateAxis(AxisInfo.CHILD);
		NodeInfo child;
		while((child = iter.next()) != null ) {
			// Children are dispatched by local name only, and each cast matches the element class
			// for that name.
			final String name = child.getLocalPart();
			if ("anyAttribute".equals(name)) {
				AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
				if (attributeGroupDecl != null) {
					attributeGroupDecl.setAnyAttribute(wildcard);
				}
			} else if ("attribute".equals(name)) {
				// An attribute use is linked to the group, but a prohibited one is only warned
				// about and not added; a null use is skipped.
				AttributeUse attributeUse = ((XSDAttribute)child).getAttributeUse();
				if (attributeGroupDecl != null && attributeUse != null) {
					attributeUse.setContainingAttributeGroupDecl(attributeGroupDecl);
					if (attributeUse.isProhibited()) {
						compiler.warning("Specifying use='prohibited' within an attribute group has no effect", this);
					} else {
						attributeGroupDecl.addAttributeUse(attributeUse);
					}
				}
			} else if ("attributeGroup".equals(name)) {
				AttributeGroupReference reference = ((XSDAttributeGroup)child).getAttributeGroupReference();
				if (attributeGroupDecl != null) {
					attributeGroupDecl.addAttributeGroupReference(reference);
				}
			} else if ("annotation".equals(name)) {
				// no action
			}
		}

		// The new group replaces the old one in the redefined schema, either as a
		// self-redefinition, when it refers to itself, or as a plain replacement of the external
		// group of the same name.
		if (isRedefinition) {
			SingleNamespaceSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
			SingleNamespaceSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
			// With either schema missing, the redefinition is skipped.
			if (externalSchema == null || redefinedSchema == null) {
				return;
			}
			EnterpriseConfiguration config = getSchema().getConfiguration();
			// Components in a sealed namespace cannot be changed, so the redefinition is reported
			// as an error.
			if (config.isSealedNamespace(redefinedSchema.getTargetNamespace())) {
				error("It is not possible to redefine schema components in namespace " +
					redefinedSchema.getTargetNamespace() + " because components in this namespace " +
					"have already been used "  +
					" for validating instance documents, or for compiling queries or stylesheets");
				return;
			}

			if (isRef) {
				error("An attribute group redefinition must not be a reference");
			}

			// Self-references are renamed first; the result is the original group when this group
			// refers to itself, otherwise null.
			AttributeGroupDecl found = patchUpSelfReferences(attributeGroupDecl.getLocalAttributeGroupReferences(),
					attributeGroupDecl.getFingerprint(), null, compiler);

			if (found != null) {
				// This is a self-redefinition
				attributeGroupDecl.setRedefinitionLevel(found.getRedefinitionLevel()+1);
				checkImmediateRedefinition(found, compiler);

			} else {

				// find the definition of the redefined attribute group in the external schema
				AttributeGroupDecl d = externalSchema.getAttributeGroup(attributeGroupDecl.getFingerprint());
				if (d == null) {
					error("Attribute group " + Err.wrap(attributeGroupDecl.getDisplayName()) + " is not defined in the schema being redefined");
					return;
				}

				attributeGroupDecl.setRedefinedAttributeGroupDecl(d);

				attributeGroupDecl.setRedefinitionLevel(d.getRedefinitionLevel()+1);
				
			}

			// Put the new one in the redefined schema, to override the old definition
			redefinedSchema.addAttributeGroup(attributeGroupDecl);

		}

	}

    /**
     * For each reference that names the group being redefined, the original is fetched from the
     * external schema and checked. The original is then renamed to localName_hash in the schema's
     * target namespace, the reference is pointed at that new name, and the renamed group is added
     * to the redefined schema. The method then recurses into the original's own references with it
     * as found, so a second self-reference is reported. It returns the last original found, or the
     * incoming found when nothing matched.
     */
    private AttributeGroupDecl patchUpSelfReferences(List<AttributeGroupReference> references, int fingerprint, AttributeGroupDecl found, SchemaCompiler compiler) throws SchemaException {
        PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
        PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
        AttributeGroupDecl f = found;
        for (AttributeGroupReference ref : references) {
            if (ref.getFingerprint() == fingerprint) {
                if (f != null) {
                    error("Redefined attribute group " + Err.wrap(redefinedSchema.getNamePool().getDisplayName(fingerprint)) +
                        " contains more than one reference to itself");
                }
                String uri = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String localName = pool.getLocalName(ref.getFingerprint());
                // The reference's hash code is appended to form the new local name; a reference to
                // group g with hash 12345 gives g_12345.
                String newLocalName = localName + '_' + ref.hashCode();
                int newNameCode = pool.allocate("", uri, newLocalName);
                f = externalSchema.getAttributeGroup(fingerprint);

                // A missing group is reported by the caller, which does not find it either.
                if (f == null) {
                    return null;
                }

                checkImmediateRedefinition(f, compiler);

                // Masking with FP_MASK turns the new name code into the fingerprint the reference
                // stores.
                ref.setFingerprint(newNameCode & NamePool.FP_MASK);
                f.setNameCode(newNameCode);
                redefinedSchema.addAttributeGroup(f);
                f = patchUpSelfReferences(f.getLocalAttributeGroupReferences(), fingerprint, f, compiler);
            }
        }
        return f;
    }

    private void checkImmediateRedefinition(AttributeGroupDecl f, SchemaCompiler compiler) {
        // If the redefined entity was found, but not in the schema document referenced by the schemaLocation attribute
        if (!((XSDRedefine)getParent()).getExternalSchemaDocumentURI().equals(f.getSchemaDocumentURI())) {
            compiler.warning("The redefined attribute group was found, but not in the schema document referenced by the schemaLocation attribute of the containing <xs:redefine> element. " +
                "This is not allowed by the XSD specification. However, Saxon does not currently enforce this rule.", this);
        }
    }
}
