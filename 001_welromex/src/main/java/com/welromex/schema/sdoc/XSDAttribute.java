/*
 * Processes an xs:attribute element of a schema document in three passes. prepareAttributes checks
 * the attributes and builds an AttributeDecl when @name is given and an AttributeUse for local
 * declarations and for @ref. validate checks the child elements and records the nearest enclosing
 * complex type, and postValidate links an anonymous child simpleType to the declaration. The
 * typeSpecified and isReference flags set in prepareAttributes drive the child checks in validate,
 * so prepareAttributes must run first. Most errors are reported and then replaced by a substitute
 * value, so later steps can still run.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.UntypedAtomicValue;

public class XSDAttribute extends SchemaElement {

	private AttributeDecl attributeDecl;
	private AttributeUse attributeUse;
	/**
	 * This flag and the next are set while scanning children in validate, to allow at most one
	 * annotation, placed before at most one simpleType.
	 */
	private boolean foundAnnotation;
	private boolean foundSimpleType;
	private boolean typeSpecified;
	private boolean isReference;

    public XSDAttribute() {
		attributeDecl = null;
		attributeUse = null;
		foundAnnotation = false;
		foundSimpleType = false;
		typeSpecified = false;
		isReference = false;
    }

	public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
		// Top-level declarations must have a name and may not carry form, ref, targetNamespace or
		// use; local ones accept all ten listed attributes.
		if (isTopLevel()) {
			String[] allowed = {"default", "fixed", "id", "inheritable", "name", "type"};
            allowAttributes(atts, allowed);
			requireAttribute(atts, "name");
		} else {
			String[] allowed = {"default", "fixed", "form", "id", "inheritable", "name", "ref", "targetNamespace", "type", "use"};
			allowAttributes(atts, allowed);
		}

		isReference = (atts.getValue("", "ref") != null);
		String form = atts.getValue("", "form");

		// An explicit form wins, and an invalid value falls back to qualified; otherwise a
		// top-level declaration is qualified, and a local one takes the schema's
		// attributeFormDefault, or unqualified when that is unset.
		if (form != null) {
			if (isReference) {
                mutuallyExclusiveAttributes("form", "ref");
			}
			if (!(form.equals("qualified") || form.equals("unqualified"))) {
				invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
				form = "qualified";
			}
		} else {
			if (isTopLevel()) {
				form = "qualified";
			} else {
				form = getXSDSchema().getAttributeFormDefault();
				if (form == null) form = "unqualified";
			}
		}

		// A local targetNamespace needs XSD 1.1 and a name, and cannot be combined with form.
		String localTargetNamespace = atts.getValue("", "targetNamespace");
		if (localTargetNamespace != null) {
			if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
				error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
			}
	        if (atts.getValue("", "name") == null) {
	        	error("If there is no @name then there must be no @targetNamespace");
	        }				
			checkMutuallyExclusiveAttributes("targetNamespace", "form");
		}

		String attValue;
		// nc starts at -1 and is set from @name or @ref; the default and fixed steps below look up
		// its namespace URI.
		int nc = -1;
		attValue = atts.getValue("", "name");


		if (attValue != null) {
        	// Create the attribute declaration object

        	attributeDecl = new AttributeDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel());

            attributeDecl.setLocator(this);
			if (attValue.equals("xmlns")) {
				error("The attribute name 'xmlns' is reserved");
			}
			if (atts.getValue("", "ref") != null) {
				mutuallyExclusiveAttributes("name", "ref");
			} else {
				try {
					// Only an unqualified name with no local targetNamespace takes the first
					// branch; every qualified name, or one with @targetNamespace, is first checked
					// against a schema whose target namespace is the xsi namespace.
					if (localTargetNamespace == null && !"qualified".equals(form)) {
						nc = getNameCode(attValue, 2);
					} else {
						if (getXSDSchema().getTargetNamespace().equals(NamespaceConstant.SCHEMA_INSTANCE)) {
							error("Attributes cannot be declared in the 'xsi:' namespace");
						}
						nc = getNameCode(attValue, 1);
					}
				} catch (SchemaException err) {
					error(err.getMessage());
					// A bad name is reported and replaced by XS_INVALID_NAME, so the declaration
					// still gets a name code.
					nc = StandardNames.XS_INVALID_NAME;
				}
				attributeDecl.setNameCode(nc);
			}
            // A local declaration also gets a use that points at its own declaration and shares
            // its name code.
            if (!isTopLevel()) {
                attributeUse = new AttributeUse((EnterpriseConfiguration)getConfiguration());
				attributeUse.setNameCode(attributeDecl.getNameCode());
                attributeUse.setTarget(attributeDecl);
                attributeUse.setLocator(this);
			}
		}
		attValue = atts.getValue("", "ref");
		// A ref always creates a fresh AttributeUse; a reference into the xsi namespace makes the
		// configuration add the built-in schema for that namespace.
		if (attValue != null) {
			attributeUse = new AttributeUse((EnterpriseConfiguration)getConfiguration());
            attributeUse.setLocator(this);
			try {
				nc = getNameCode(attValue, 0);
				if (NamespaceConstant.SCHEMA_INSTANCE.equals(getNamePool().getURI(nc))) {
					getConfiguration().addSchemaForBuiltInNamespace(NamespaceConstant.SCHEMA_INSTANCE);
				}
			} catch (SchemaException err) {
				// On a bad QName the use is given a placeholder name allocated in the name pool,
				// and the error is reported.
				nc = getNamePool().allocate("", "", "error-object");
				error(err.getMessage());
			}
			attributeUse.setNameCode(nc);
		}
		attValue = atts.getValue("", "default");
		if (attValue != null) {
    		// The default is ignored for xsi attributes; otherwise it goes on the use when one
    		// exists and on the declaration only when it does not, so a top-level default='5' is
    		// stored on the AttributeDecl.
    		if (!NamespaceConstant.SCHEMA_INSTANCE.equals(getNamePool().getURI(nc))) {
                // ignore default on xsi attributes
                if (attributeUse != null) {
                    attributeUse.setDefaultValue(attValue);
                } else if (attributeDecl != null) {
                    attributeDecl.setDefaultValue(attValue);
                }
            }
		}
        processId();
        attValue = atts.getValue("", "fixed");
        if (attValue != null) {
            
            // fixed together with default is an error except for xsi attributes, where default was
            // ignored above. Unlike default, fixed goes on the declaration first and on the use
            // only for a ref.
            if (atts.getValue("", "default") != null && !NamespaceConstant.SCHEMA_INSTANCE.equals(getNamePool().getURI(nc))) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            if (attributeDecl != null) {
                attributeDecl.setFixedValue(new UntypedAtomicValue(attValue));
            } else if (attributeUse != null) {
                attributeUse.setFixedValue(new UntypedAtomicValue(attValue));
            }
		}
		attValue = atts.getValue("", "type");
        int typeFingerprint = -1;
        // With no @type the declaration starts as xs:anySimpleType; a child simpleType replaces
        // this in postValidate.
        if (attValue == null) {
            if (attributeDecl != null) {
                attributeDecl.setSimpleType(AnySimpleType.getInstance());
            }
		} else {
			typeSpecified = true;
            // type with ref is reported and the method returns here, so use, inheritable and the
            // namespace-resolver step are not processed for this element.
            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                return;
            }
            try {
				typeFingerprint = getFingerprint(attValue, 0);
			} catch (SchemaException err) {
				error(err.getMessage());
				return;
			}
            checkPermittedType(typeFingerprint, attValue, "an attribute type");
			if (attributeDecl != null) {
				// Stored as a TypeReference holding the fingerprint, not as a resolved type.
				attributeDecl.setTypeReference(new TypeReference(typeFingerprint, getSchema().getConfiguration(), this));
			}
		}
		attValue = atts.getValue("", "use");
		if (attValue != null) {
            // A use other than optional alongside default is reported and treated as optional;
            // fixed with prohibited is likewise reported and treated as optional, but only when
            // the language version is not XSD 1.0.
            boolean defaultAtt = (atts.getValue("", "default") != null);
            if (defaultAtt && !attValue.equals("optional")) {
                error("When @default is present, the @use attribute must have the value \"optional\"");
                attValue = "optional";
            }
            boolean fixedAtt = (atts.getValue("", "fixed") != null);
            if (fixedAtt && attValue.equals("prohibited") &&
                    getXSDSchema().getSchemaCompiler().getLanguageVersion() != 10) {
                error("When @fixed is present, the @use attribute must not have the value \"prohibited\"");
                attValue = "optional";
            }
            // The flags are required 5, optional 3 and prohibited 4; an unknown value is reported
            // and treated as optional, and the flag is kept only when there is a use to hold it.
            short useFlag;
            if (attValue.equals("required")) {
                useFlag = 5;
            } else if (attValue.equals("optional")) {
                useFlag = 3;
            } else if (attValue.equals("prohibited")) {
                useFlag = 4;
            } else {
                invalidAttributeValue("use", attValue, "Must be required|optional|prohibited");
                useFlag = 3;
            }
            if (attributeUse != null) {
                attributeUse.setUse(useFlag);
            }
        }
        String inheritAtt = atts.getValue("", "inheritable");
        if (inheritAtt != null) {
            // inheritable needs XSD 1.1; the use stores it as 1 or 0, and the declaration stores
            // it as a boolean.
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
                error("The inheritable attribute cannot be used unless XSD 1.1 is enabled");
            }
            boolean inherit = parseBooleanAttribute("inheritable", inheritAtt);
            if (attributeUse != null) {
                attributeUse.setInheritable(inherit ? 1 : 0);
            }
            if (attributeDecl != null) {
                attributeDecl.setInheritable(inherit);
            }
        }

        // A default or fixed value may need in-scope namespaces to be interpreted. The resolver is
        // omitted only when a type was given, its fingerprint is below 1024, and the built-in type
        // found there is a simple type that is not namespace-sensitive; xs:QName, which is
        // namespace-sensitive, keeps it.
        boolean defaultOrFixed = (atts.getValue("", "fixed") != null) || (atts.getValue("", "default") != null);
        if (defaultOrFixed) {
            boolean needResolver = true;
            if (typeSpecified) {
                // Work out (inaccurately if necessary) whether the type will require a namespace resolver for
                // the purpose of evaluating a default or fixed value
                if (typeFingerprint < 1024) {
                    SchemaType type = BuiltInType.getSchemaType(typeFingerprint);

                    if (type instanceof SimpleType) {
                        if (!((SimpleType)type).isNamespaceSensitive()) {
                            needResolver = false;
                        }
                    }
                }

            }
            if (needResolver) {
                if (attributeDecl != null) {
                    attributeDecl.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
                if (attributeUse != null) {
                    attributeUse.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
            }
        }
	}

	public AttributeDecl getAttributeDeclaration() {
		return attributeDecl;
	}

	public AttributeUse getAttributeUse() {
		return attributeUse;
	}

	public void validate(SchemaCompiler compiler) throws SchemaException {
		// A local targetNamespace equal to the schema's own target namespace needs no further
		// check.
		String localTargetNamespace = getAttributeValue("", "targetNamespace");
		if (localTargetNamespace != null && !localTargetNamespace.equals(getXSDSchema().getTargetNamespace())){
    		checkLocalTargetNamespace("attribute");
		}

        // The labelled block lets break leave the if as soon as the nearest enclosing complex type
        // is recorded, so complex types further out are ignored.
        loop:
        if (attributeDecl != null) {
            // ancestor axis
            AxisIterator ancIter = iterateAxis(AxisInfo.ANCESTOR);
            NodeInfo anc;
            while ((anc = ancIter.next()) != null) {
                if (anc instanceof XSDComplexType) {
                    attributeDecl.setContainingComplexType(((XSDComplexType)anc).getComplexType());   
                    break loop;
                }
            }
        }

		// child axis
		AxisIterator iter = iterateAxis(AxisInfo.CHILD);
		NodeInfo child;

		// Allowed children are at most one annotation, which must come before the simpleType, and
		// at most one simpleType, which may not appear with @type or @ref; any other element is
		// illegal.
		while((child = iter.next()) != null ) {
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_ANNOTATION) {
				if (foundAnnotation) {
					duplicateElement("annotation");
				}
				if (foundSimpleType) {
					mustBeFirstElement("annotation");
				}
				foundAnnotation = true;
			} else if (fp == StandardNames.XS_SIMPLE_TYPE) {
				if (typeSpecified) {
					mutuallyExclusiveElementAndAttribute("simpleType", "type");
				}
				if (isReference) {
					mutuallyExclusiveElementAndAttribute("simpleType", "ref");
				}
				if (foundSimpleType) {
					duplicateElement("simpleType");
				}
				foundSimpleType = true;
            } else {
                illegalElement(child);
            }
		}

	}

	/**
	 * Perform second-pass validation for those things that can be validated only after
	 * all top-level schema components have been defined
	 * @param compiler
	 */

	public void postValidate(SchemaCompiler compiler) throws SchemaException {
		AxisIterator iter = iterateAxis(AxisInfo.CHILD);
		NodeInfo child;
		while((child = iter.next()) != null ) {
			int fp = child.getFingerprint();
            if (fp == StandardNames.XS_SIMPLE_TYPE) {
				// An anonymous simpleType replaces the anySimpleType default or named type
				// reference, and is told which declaration contains it; with no declaration, as
				// for a ref, nothing is linked here.
				if (attributeDecl != null) {
					SimpleTypeDefinition simpleTypeDef = ((XSDSimpleType)child).getSimpleTypeDefinition();
					TypeReference ref = new TypeReference(simpleTypeDef.getFingerprint(), getSchema().getConfiguration(), this);
					attributeDecl.setTypeReference(ref);
					simpleTypeDef.setContainingDeclaration(attributeDecl.getFingerprint(), false);
					simpleTypeDef.setContextComponent(attributeDecl);
				}
			}
		}

	}

}
