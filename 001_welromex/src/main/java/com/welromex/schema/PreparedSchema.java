package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NotationSet;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

/**
* A PreparedSchema holds a collection of schema components (element and attribute declarations,
* type definitions, groups, notations, identity constraints and saxon:param declarations) drawn
* from one or more schema documents, indexed by fingerprint.
* 
* Components are first added, then their references to other components are fixed up, and then
* they are validated. Two PreparedSchema instances can be combined using merge(), or the components
* of one can be copied into another using copyTo(); both report components that are defined
* differently in more than one place.
**/


public class PreparedSchema extends SchemaStructure implements NotationSet {

	
	// Values for the stage of processing of a target namespace
	public static final int NAMESPACE_UNKNOWN = 1;
	/**
	 * These constants describe the stage a target namespace has reached. They are ordered from not
	 * yet seen to sealed.
	 */
	public static final int NAMESPACE_UNDER_CONSTRUCTION = 2;
	public static final int NAMESPACE_KNOWN = 3;
	public static final int NAMESPACE_SEALED = 4;
	
	private EnterpriseConfiguration config;
	// The target namespaces of all components added to this PreparedSchema
	private Set<String> targetNamespaces = new HashSet<String>();	
	
	private IntHashMap<AttributeDecl> attributes = null;
	private IntHashMap<AttributeGroupDecl> attributeGroups = null;
	private IntHashMap<ModelGroupDefinition> groups = null;
	private IntHashMap<SchemaType> types = null;
	private IntHashMap<SchemaType> anonymousTypes = null;
	private IntHashMap<ElementDecl> elements = null;
	private IntHashMap<IdentityConstraint> identityConstraints;
	private IntHashMap<Notation> notations;
	private NamePool namePool;
	/**
	 * This list is transient and is set to null after validate, so it exists only while the schema
	 * is being built.
	 */
	private transient List<UserSchemaComponent> components;
	private IntHashMap<Set<UserComplexType>> extensionsOfBuiltInTypes;
    private HashMap<StructuredQName, GlobalParam> params;

	
	/**
	 * This constructor leaves every map null. It is not safe to use the add or iterate methods
	 * until the fields are set.
	 */
	protected PreparedSchema () {      
	}
	
	
	public PreparedSchema(EnterpriseConfiguration config) {
		// construct an initially empty schema
		namePool = config.getNamePool();
		this.config = config;
		attributes = new IntHashMap<AttributeDecl>(10);
		attributeGroups = new IntHashMap<AttributeGroupDecl>(20);
		groups = new IntHashMap<ModelGroupDefinition>(20);
		types = new IntHashMap<SchemaType>(100);
		elements = new IntHashMap<ElementDecl>(100);
		anonymousTypes = new IntHashMap<SchemaType>(100);
		params = new HashMap<StructuredQName, GlobalParam>(20);
	}

	@Override
	public void setConfiguration(EnterpriseConfiguration config) {
		this.config = config;
	}

	@Override
	public EnterpriseConfiguration getConfiguration(){
		return config;		
	}

	public void addComponent(UserSchemaComponent component){
		// register the component with the schema; the particular fields used for storing the component
		// are updated elsewhere
		if (components == null) {
			components = new ArrayList<UserSchemaComponent>(20);
		}
		components.add(component);
	}
	
	
	/**
	 * Every component is fixed up even after a failure, so all unresolved references are reported
	 * in one pass. If the error listener itself throws, the original SchemaException is rethrown
	 * instead.
	 */
	private void fixupComponentReferences(SchemaCompiler compiler) throws SchemaException{
		int errors = 0;
		if (components != null) {
			for (UserSchemaComponent component: components){
				try {
					boolean ok = component.fixup(compiler);
					if(!ok){
						errors++;
					}
				} catch (SchemaException err){
					errors++;
					try{
						compiler.getErrorListener().fatalError(err);
					} catch (TransformerException e){
						throw err;
					}
				}
			}
			// Failures are summarised in a single exception only after the loop, because the
			// details have already gone to the error listener or the compiler.
			if (errors > 0) {
				throw new SchemaException("Errors were found in the schema");
			}
		}		
	}
	
	
	
	/**
	 * Get an AttributeDeclaration with a given fingerprint.
	 * 
	 * @param fingerprint The name whose fingerprint we want to match.
	 *                       
	 * @return The matching declaration or null if there is none registered.
	 */
	public AttributeDecl getAttributeDecl(int fingerprint){
		return attributes.get(fingerprint);		
	}

    public Iterator<AttributeDecl> iterateAttributeDeclarations() {
        return attributes.valueIterator();
    }

	/**
	 * add a new Attribute Declaration
	 * @param attribute
	 */
	public void addAttributeDecl(AttributeDecl attribute) {
		// IntHashMap.put returns the previous value. A different result means the key was new or
		// held another object, so each object is registered and counted once. There is no
		// redefinition-level check here: a later declaration always replaces an earlier one.
		if (attributes.put(attribute.getFingerprint(), attribute) != attribute) {
		    addComponent(attribute);
		    targetNamespaces.add(attribute.getTargetNamespace());
        }

	}

	/**
	 * Fetch an attribute group definition by name
	 * @param fingerprint the fingerprint of the attribute group
	 * @return the attribute group, or null if it has not been declared
	 */
	
	public AttributeGroupDecl getAttributeGroup(int fingerprint) {
		return attributeGroups.get(fingerprint);	    
	}

    public Iterator<AttributeGroupDecl> iterateAttributeGroups() {
        return attributeGroups.valueIterator();
    }

    /**
	 * add a new attribute group definition
	 * @param attributeGroup The definition to add
	 */
	
	public void addAttributeGroup(AttributeGroupDecl attributeGroup) {
		AttributeGroupDecl existing = attributeGroups.get(attributeGroup.getFingerprint());
		// The replacement rule is "redefinition level not lower". At an equal level the later
		// definition wins, while a lower-level one arriving after a redefinition is ignored.
		if (existing == null || existing.getRedefinitionLevel() <= attributeGroup.getRedefinitionLevel()) {
			attributeGroups.put(attributeGroup.getFingerprint(), attributeGroup);
			// Putting the same object again must not add it to the component list a second time,
			// or it would be fixed up and validated twice.
			if (existing != attributeGroup) {
			    addComponent(attributeGroup);
			    targetNamespaces.add(attributeGroup.getTargetNamespace());
            }
		}
	}

	
	/**
	 * Fetch a model group definition by name
	 * @param fingerprint the fingerprint of the group
	 */

	public ModelGroupDefinition getGroup(int fingerprint){
		return groups.get(fingerprint);		
	}

    public Iterator<ModelGroupDefinition> iterateModelGroups() {
        return groups.valueIterator();
    }

    /**
	 * Add a model group definition
	 * @param group The definition to add
	 */

	public void addGroup(ModelGroupDefinition group) {
		ModelGroupDefinition existing = groups.get(group.getFingerprint());
		if (existing == null || existing.getRedefinitionLevel() <= group.getRedefinitionLevel()) {
			groups.put(group.getFingerprint(), group);
            if (existing != group) {
                addComponent(group);
                targetNamespaces.add(group.getTargetNamespace());
            }
        }
	}
	
	
	/**
	 * get the SchemaType (simple or complex) by name. Built-in types are returned
	 * in preference to user-defined types with the same fingerprint.
	 * 
	 * @param fingerprint The fingerprint of the type name we want to match.
	 *                       
	 * @return The matching SchemaType or null if there is none registered.
	 */

	public SchemaType getSchemaType(int fingerprint) {
		// Fingerprints below 1024 are the only ones checked against the built-in types. A built-in
		// type found here shadows any user type stored under the same fingerprint.
		if (fingerprint < 1024) {
			SchemaType type = BuiltInType.getSchemaType(fingerprint);
			if (type != null) {
				return type;
			}
		}
		return types.get(fingerprint);	    
	}

    /**
     * get the SimpleType by name. Built-in types are returned
     * in preference to user-defined types with the same fingerprint.
     *
     * @param fingerprint The fingerprint of the type name we want to match.
     *
     * @return The matching simpleType or null if there is none registered.
     */

    public SimpleType getSimpleType(int fingerprint) {
        SchemaType t = getSchemaType(fingerprint);
        if (t instanceof SimpleType) {
            return (SimpleType)t;
        } else {
            return null;
        }
    }




    public Iterator<SchemaType> iterateTypes() {
        return types.valueIterator();
    }

	/**
	 * Add a schema type: either a Simple type or a Complex Type
	 * @param type The type to add.
	 */

	public void addType(SchemaType type) {
		int fingerprint = type.getFingerprint();
		SchemaType existing = types.get(fingerprint);
        if (existing == null || existing.getRedefinitionLevel() <= type.getRedefinitionLevel()) {
            types.put(fingerprint, type);
            // Built-in types are stored but never registered as components, because only
            // UserSchemaComponent objects take part in fixup and validation.
            if (existing != type && type instanceof UserSchemaComponent) {
                addComponent((UserSchemaComponent)type);
                targetNamespaces.add(type.getTargetNamespace());
            }
        }
	}

	/**
	 * Anonymous types are only indexed. They are not added to the component list or the target
	 * namespaces, and a later type with the same fingerprint replaces an earlier one.
	 */
	public void addAnonymousType(SchemaType type) {
	    int fingerprint = type.getFingerprint();
	    anonymousTypes.put(fingerprint, type);
	}

	/**
	 * Named and built-in types take precedence. Anonymous types are consulted only when no named
	 * type has this fingerprint.
	 */
	public SchemaType getType(int fingerprint) {
	    SchemaType type = getSchemaType(fingerprint);
	    if (type == null) {
	        type = anonymousTypes.get(fingerprint);
	    }
	    return type;
	}

	/**
	 * Register that a particular user-defined complex type is derived from one of the built-in types
	 * @param builtInType The built-in type
	 * @param userType The user-defined type that derives from it
	 */

	public void registerExtensionOfBuiltInType(int builtInType, UserComplexType userType) {
	    if (extensionsOfBuiltInTypes == null) {
	        extensionsOfBuiltInTypes = new IntHashMap<Set<UserComplexType>>(20);
	    }
	    // Sets are created lazily, one per built-in type. A user type registered twice is held
	    // only once.
	    Set<UserComplexType> set = extensionsOfBuiltInTypes.get(builtInType);
	    if (set == null) {
	        set = new HashSet<UserComplexType>(4);
	        extensionsOfBuiltInTypes.put(builtInType, set);
	    }
	    set.add(userType);
	}

	/**
	 * Get all the user-defined types registered that are derived from a particular built-in type
	 * @param builtInType The fingerprint of the built-in type
	 * @return The user-defined types registered with this built-in type as base type
	 */

    public Set<UserComplexType> getExtensionsOfBuiltInType(int builtInType) {
        if (extensionsOfBuiltInTypes == null) {
            return Collections.emptySet();
        } else {
            Set<UserComplexType> set = extensionsOfBuiltInTypes.get(builtInType);
            if (set == null) {
                return Collections.emptySet();
            } else {
                return set;
            }
        }
    }




	/**
	 * Add an element declaration
	 * @param elementDecl The element declaration to add
	 */
	
	public void addElementDecl(ElementDecl elementDecl) {
		ElementDecl existing = elements.get(elementDecl.getFingerprint());
        if (existing == null || existing.getRedefinitionLevel() <= elementDecl.getRedefinitionLevel()) {
            elements.put(elementDecl.getFingerprint(), elementDecl);
            if (existing != elementDecl) {
                addComponent(elementDecl);
                targetNamespaces.add(elementDecl.getTargetNamespace());
            }
        }

	}

	/**
	 * Get an element declaration by name
	 * @param fingerprint The fingerprint of the element being sought
	 */

	
	public ElementDecl getElementDecl(int fingerprint) {
	    return elements.get(fingerprint);
	}

    public Iterator<ElementDecl> iterateElementDeclarations() {
        return elements.valueIterator();
    }

	public void addNotation(Notation notation) {
		if (notations == null) {
			notations = new IntHashMap<Notation>(20);
		}
		if (notations.put(notation.getFingerprint(), notation) != notation) {
            addComponent(notation);
            targetNamespaces.add(notation.getTargetNamespace());
        }
	}

	public Notation getNotation(int fingerprint){
		if (notations == null) {
			return null;
		} else {
			return notations.get(fingerprint);
		}
	}

    public Iterator<Notation> iterateNotations() {
        if (notations == null) {
            return Collections.<Notation>emptyList().iterator();
        } else {
            return notations.valueIterator();
        }
    }

	public void addIdentityConstraint(IdentityConstraint constraint){
		if (identityConstraints == null) {
			identityConstraints = new IntHashMap<IdentityConstraint>(20);
		}
		if (identityConstraints.put(constraint.getFingerprint(), constraint) != constraint) {
		    addComponent(constraint);
		    targetNamespaces.add(constraint.getTargetNamespace());
        }
	}


	public IdentityConstraint getIdentityConstraint(int fingerprint){
		if (identityConstraints == null) {
			return null;
		} else {
            return identityConstraints.get(fingerprint);
		}
	}

    public Iterator<IdentityConstraint> iterateIdentityConstraints() {
        if (identityConstraints == null) {
            List<IdentityConstraint> list = Collections.emptyList();
            return list.iterator();
        } else {
            return identityConstraints.valueIterator();
        }
    }



    /**
	 * Get the target namespaces of the components added to this PreparedSchema.
	 * @return the set of target namespaces used by this PreparedSchema
	 */
	public Set<String> getTargetNamespaces(){
		return targetNamespaces;
	}
	
	
	public NamePool getNamePool(){
        return namePool;
	}

    /**
     * A second parameter with the same QName is rejected. The put has already replaced the earlier
     * entry by the time the exception is thrown.
     */
    public void addGlobalParam(GlobalParam param) throws SchemaException {
        GlobalParam prev = params.put(param.getVariableQName(), param);
        if (prev != null) {
            throw new SchemaException("Duplicate declaration of parameter " + param.getVariableQName().getClarkName());
        }
    }

    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    public Collection<GlobalParam> getGlobalParams() {
        return params.values();
    }


	/**
	 * Copying happens in two phases: every conflict is reported before anything is copied, so a
	 * failed copy leaves the destination unchanged.
	 */
	public void copyTo(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {
		// Adds the components held in this PreparedSchema to the destination PreparedSchema.
		// There are two phases: first we check whether any component is defined inconsistently in the
		// two schemas, and abort if so; otherwise the components are copied.
		checkConsistency(destination, compiler);
        copyWithoutChecking(destination);
	}

	private void copyWithoutChecking(PreparedSchema destination){

		IntIterator iter = types.keyIterator();
		while(iter.hasNext()){
			int fingerprint = iter.next();
			SchemaType type = types.get(fingerprint);
			destination.addType(type);
		}
		Iterator viter = anonymousTypes.valueIterator();
		while (viter.hasNext()) {
			UserDefinedType type = (UserDefinedType)viter.next();
			destination.addAnonymousType(type);
		}
		viter = elements.valueIterator();
		while(viter.hasNext()){
			ElementDecl decl = (ElementDecl)viter.next();
			destination.addElementDecl(decl);
		}

		viter = attributes.valueIterator();
		while(viter.hasNext()){
			AttributeDecl decl = (AttributeDecl)viter.next();
			destination.addAttributeDecl(decl);
		}	

		viter = groups.valueIterator();
		while(viter.hasNext()){
			ModelGroupDefinition decl = (ModelGroupDefinition)viter.next();
			destination.addGroup(decl);
		}			

		viter = attributeGroups.valueIterator();
		while(viter.hasNext()){
			AttributeGroupDecl decl = (AttributeGroupDecl)viter.next();
			destination.addAttributeGroup(decl);
		}			

		if(notations != null){
			viter = notations.valueIterator();
			while(viter.hasNext()){
				Notation decl = (Notation)viter.next();
				destination.addNotation(decl);
			}			
		}

		if(identityConstraints != null){
			viter = identityConstraints.valueIterator();
			while(viter.hasNext()){
				IdentityConstraint decl = (IdentityConstraint)viter.next();
				destination.addIdentityConstraint(decl);
			}			
		}

        // The add methods above have already registered any object that was new to the
        // destination. This set keeps the remaining components from being listed twice.
        HashSet<UserSchemaComponent> destinationComponents = new HashSet<UserSchemaComponent>();
        if (destination.components != null) {
            for (UserSchemaComponent component: destination.components) {
                destinationComponents.add(component);
            }
        }

        if (components != null) {
		    viter = components.iterator();
		    while(viter.hasNext()){
			    UserSchemaComponent comp = (UserSchemaComponent)viter.next();
                if (!destinationComponents.contains(comp)) {
			        destination.addComponent(comp);
                }
            }
        }

        // Derivation links from built-in types are copied separately, because the add methods do
        // not record them.
        if (extensionsOfBuiltInTypes != null) {
            IntIterator ii = extensionsOfBuiltInTypes.keyIterator();
            while (ii.hasNext()) {
                int fingerprint = ii.next();
                Set<UserComplexType> types = getExtensionsOfBuiltInType(fingerprint);
            for (UserComplexType type : types) {
                destination.registerExtensionOfBuiltInType(fingerprint, type);
            }
        }
    }

        for (GlobalParam param : params.values()) {
            try {
                destination.addGlobalParam(param);
            } catch (SchemaException err) {
                // duplicates are reported by checkConsistency() before copying
                throw new IllegalStateException(err);
            }
        }





	}
	
	/**
	 * All conflicts are reported through the compiler before the single SchemaException is thrown,
	 * so one run shows every duplicate. Types, model groups and attribute groups clash only at the
	 * same redefinition level, because a higher level overrides a lower one. Element and attribute
	 * declarations clash at any level. Notations and identity constraints clash whenever the two
	 * are different objects.
	 */
	private void checkConsistency(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {

		boolean conflicts = false;
		IntIterator iter = types.keyIterator();
		while(iter.hasNext()){
			int fingerprint = iter.next();
			SchemaType type = types.get(fingerprint);
			SchemaType existing= destination.getSchemaType(type.getFingerprint());
            // A type is a conflict only if an existing type has the same redefinition level and
            // isSameType says the two differ. The same type reached through two schema documents
            // is not an error.
            if (existing != null && type.getRedefinitionLevel() == existing.getRedefinitionLevel()) {
                if (!type.isSameType(existing)) {
                    String loc = "";
                    if (existing instanceof SourceLocator) {
                        loc = existingLocation((SourceLocator)existing);
                    }
                    compiler.error("Duplicate type " + Err.wrap(type.getDisplayName()) + loc, (type instanceof SourceLocator ? (SourceLocator)type : null));
                    conflicts = true;
                }
            }
		}

        Iterator viter = anonymousTypes.valueIterator();
        while (viter.hasNext()) {
            UserDefinedType type = (UserDefinedType)viter.next();
            // Anonymous types are checked against the destination's named types, at any
            // redefinition level.
            SchemaType existing = destination.getSchemaType(type.getFingerprint());
            if (existing != null) {
                if (!type.isSameType(existing)) {
                    String loc = "";
                    if (existing instanceof SourceLocator) {
                        loc = existingLocation((SourceLocator)existing);
                    }
                    compiler.error("Duplicate type " + Err.wrap(type.getName()) + loc, type);
                    conflicts = true;
                }
            }
        }

        viter = elements.valueIterator();
		while(viter.hasNext()){
			ElementDecl decl = (ElementDecl)viter.next();
			ElementDecl existing = destination.getElementDecl(decl.getFingerprint());
            if (existing != null) {
    			if (!existing.isSameDeclaration(decl)) {
                    String loc = existingLocation(existing);
			        compiler.error("Duplicate element declaration " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) + loc, decl);
			        conflicts = true;
                }
            }
        }

        viter = attributes.valueIterator();
		while(viter.hasNext()){
			AttributeDecl decl = (AttributeDecl)viter.next();
			AttributeDecl existing = destination.getAttributeDecl(decl.getFingerprint());
            if (existing != null) {
			    if (!existing.isSameDeclaration(decl)) {
                    String loc = existingLocation(existing);
			        compiler.error("Duplicate attribute declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
			        conflicts = true;                    
                }
            }
        }

        viter = groups.valueIterator();
		while(viter.hasNext()){
			ModelGroupDefinition decl = (ModelGroupDefinition)viter.next();
			ModelGroupDefinition existing = destination.getGroup(decl.getFingerprint());
            if (existing != null && existing.getRedefinitionLevel() == decl.getRedefinitionLevel()) {
			    if (!existing.isSameGroup(decl)) {
                    String loc = existingLocation(existing);
			        compiler.error("Duplicate group declaration " +Err.wrap(decl.getName()) + loc, decl);
			        conflicts = true;
                }
            }
        }

        viter = attributeGroups.valueIterator();
		while(viter.hasNext()){
			AttributeGroupDecl decl = (AttributeGroupDecl)viter.next();
			AttributeGroupDecl existing = destination.getAttributeGroup(decl.getFingerprint());
            if (existing != null && existing.getRedefinitionLevel() == decl.getRedefinitionLevel()) {
			    if (!existing.isSameDeclaration(decl)) {
                    String loc = existingLocation(existing);
			        compiler.error("Duplicate attribute group declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
			        conflicts = true;
                }
            }
        }

        if (notations != null) {
            viter = notations.valueIterator();
            while (viter.hasNext()) {
                Notation decl = (Notation)viter.next();
                Notation existing = destination.getNotation(decl.getFingerprint());
                // The check is by object identity, so an equal notation built separately still
                // counts as a duplicate.
                if (existing != null && existing != decl) {
                        String loc = existingLocation(existing);
                        compiler.error("Duplicate notation declaration " + Err.wrap(decl.getName()) + loc, decl);
                        conflicts = true;
                }
            }
        }

        if (identityConstraints != null) {
            viter = identityConstraints.valueIterator();
            while (viter.hasNext()) {
                IdentityConstraint decl = (IdentityConstraint)viter.next();
                IdentityConstraint existing = destination.getIdentityConstraint(decl.getFingerprint());
                if (existing != null && existing != decl) {
                        String loc = existingLocation(existing);
                        compiler.error("Duplicate identity constraint name " + Err.wrap(decl.getName()) + loc, decl);
                        conflicts = true;
                }
            }
        }


        for (GlobalParam param : params.values()) {
            if (destination.getGlobalParam(param.getVariableQName()) != null) {
                compiler.error("Duplicate saxon:param declaration " + param.getVariableQName().getClarkName(), param);
                conflicts = true;
            }
        }
            


        if (conflicts) {
        	throw new SchemaException("Duplicated components found in schema");
        }
	}

    /**
     * A line number below 1 means no source location is known, so the text names no line.
     */
    private String existingLocation(SourceLocator existing) {
        if (existing.getLineNumber() < 1) {
            return " - previously defined in imported component";
        }
        return " - previously defined on line " +  existing.getLineNumber() + " of " + existing.getSystemId();
    }

    /**
	 * Fix up component references, then validate all the components of this schema.
	 * If validation succeeds, the schema is added to the configuration.
	 *
	 * @return true if all components are valid
	 * @throws net.sf.saxon.type.SchemaException if errors are found
	 */

	public boolean validate(SchemaCompiler compiler) throws SchemaException {

		boolean result = true;
		fixupComponentReferences(compiler);

		Iterator iter = elements.valueIterator();
		while(iter.hasNext()){
			ElementDecl elementDecl = (ElementDecl)iter.next();
			elementDecl.fixupSubstitutionGroup(compiler);
		}
		
		if(components != null){
			iter = components.iterator();			
			while(iter.hasNext()){
				UserSchemaComponent component = (UserSchemaComponent)iter.next();
				// Once result becomes false it stays false, but the remaining components are still
				// validated so their errors are reported too.
				result &= component.validate(compiler); 

				// register the simple type built from a simple type definition in this schema
				if(result && component instanceof SimpleTypeDefinition){
					UserSimpleType st = ((SimpleTypeDefinition)component).getSimpleType();
					int fingerprint = st.getFingerprint();
					types.put(fingerprint, st);
				}
			}
		}
		if(result){
			compiler.typeCheckIdentityConstraints();
		}
		// having validated the components, there is no need to keep the list
		components = null;
		if(result){
			// The schema becomes visible to the configuration only when every component is valid.
			config.addSchema(this);
		}
		return result;
	}
	
	
	
	/*
	 * Validate a component reference, returning the component it refers to, or null
	 * (after reporting an error) if it cannot be resolved
	 * @param ref
	 * @param compiler
	 * @return
	 * @throws SchemaException 
	 */
	public static SchemaComponent validateReference(ComponentReference ref, SchemaCompiler compiler) throws SchemaException {
		
		// Resolution is attempted here, so an unresolved reference is reported at validation time
		// rather than when it was created.
		ref.tryToResolve(compiler);
		if (ref.isResolved()){
			return ref.getTarget();
		} else {
			String componentType = SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace());
			NamePool pool = compiler.getNamePool();
			String reason = "has not been declared";
			// A name in the XML Schema namespace gets a different message, because no user schema
			// can declare components there.
			if ("http://www.w3.org/2001/XMLSchema".equals(pool.getURI(ref.getFingerprint()))) {
				reason = "is not defined in the XML Schema namespace";
			}
			compiler.error("The " + componentType + ' ' + 
					Err.wrap(pool.getDisplayName(ref.getFingerprint())) + 
					" is referenced," + " but " + reason, ref);

			return null;
		}
	}

	/*
	 * Merge two PreparedSchema instances into one. A component may occur in both schemas; where
	 * the two versions are different objects defined at different locations, an error is raised.
	 * Otherwise the version from the second schema is kept.
	 */
	
	public static PreparedSchema merge(PreparedSchema ps1, PreparedSchema ps2) throws SchemaException {
		// Fingerprints are only comparable within one NamePool, so both schemas must share one
		// configuration.
		if (ps1.config != ps2.config) {
			throw new SchemaException("The two schemas to be merged must use the same EnterpriseConfiguration");
		}
		NamePool pool = ps1.config.getNamePool();
		PreparedSchema result = new PreparedSchema(ps1.config);
		result.attributes = combine(ps1.attributes, ps2.attributes, pool, "Attribute declaration");
        result.attributeGroups = combine(ps1.attributeGroups, ps2.attributeGroups, pool, "Attribute group");
        result.groups = combine(ps1.groups, ps2.groups, pool, "Model group");
        result.types = combine(ps1.types, ps2.types, pool, "Type");
		result.anonymousTypes = combine(ps1.anonymousTypes, ps2.anonymousTypes, pool, "Anonymous type");
        result.elements = combine(ps1.elements, ps2.elements, pool, "Element declaration");
        result.notations = combine(ps1.notations, ps2.notations, pool, "Notation");
        result.identityConstraints = combine(ps1.identityConstraints, ps2.identityConstraints, pool, "Identity constraint");
		// The lists are concatenated, so a component held by both schemas appears twice in the
		// result's list.
		if (ps1.components != null || ps2.components != null) {
			result.components = new ArrayList<UserSchemaComponent>(
					(ps1.components == null ? 0 : ps1.components.size()) + (ps2.components == null ? 0 : ps2.components.size()));
			if (ps1.components != null) {
				result.components.addAll(ps1.components);
			}
			if (ps2.components != null) {
				result.components.addAll(ps2.components);
			}
		}
		result.targetNamespaces.addAll(ps1.targetNamespaces);
		result.targetNamespaces.addAll(ps2.targetNamespaces);
		result.params.putAll(ps1.params);
		result.params.putAll(ps2.params);
		copyExtensionsOfBuiltInTypes(ps1, result);
		copyExtensionsOfBuiltInTypes(ps2, result);
		return result;		
	}

	private static void copyExtensionsOfBuiltInTypes(PreparedSchema from, PreparedSchema to) {
		if (from.extensionsOfBuiltInTypes != null) {
			IntIterator ii = from.extensionsOfBuiltInTypes.keyIterator();
			while (ii.hasNext()) {
				int fingerprint = ii.next();
				for (UserComplexType type : from.getExtensionsOfBuiltInType(fingerprint)) {
					to.registerExtensionOfBuiltInType(fingerprint, type);
				}
			}
		}
	}


	/**
	 * A null map on either side returns the other map itself, not a copy, so the result shares it
	 * with the input schema. Two different objects under one key are an error only if their
	 * location strings differ. For example, "line 12 of a.xsd" and "line 30 of b.xsd" fail, while
	 * two copies of "line 12 of a.xsd" pass.
	 */
	private static<T> IntHashMap<T> combine(IntHashMap<T> m1, IntHashMap<T> m2, NamePool pool, String kind) throws SchemaException {
        if (m1 == null) {
            return m2;
        } else if (m2 == null) {
            return m1;
        } else {
            IntHashMap<T> result = new IntHashMap<T>(m1.size()+m2.size());
            IntIterator iter1 = m1.keyIterator();
            while (iter1.hasNext()) {
                int key1 = iter1.next();
                T v1 = m1.get(key1);
                T v2 = m2.get(key1);
                if (v2 != null && v2 != v1) {
                    String loc1 = v1.getClass().getName();
                    if (v1 instanceof SchemaStructure) {
                        loc1 = "line " + ((SchemaStructure)v1).getLineNumber() + " of " + ((SchemaStructure)v1).getSystemId();
                    }
                    String loc2 = v2.getClass().getName();
                    if (v2 instanceof SchemaStructure) {
                        loc2 = "line " + ((SchemaStructure)v2).getLineNumber() + " of " + ((SchemaStructure)v2).getSystemId();
                    }
                    if (!loc1.equals(loc2)) {
		                throw new SchemaException(kind + ' ' +  pool.getDisplayName(key1) +
                            " is defined in more than one schema document (" + loc1 + ", " + loc2 + ')');
                    }
                }
                result.put(key1, v1);
            }
            // The second map is applied last, so for a shared key the value from m2 replaces the
            // one from m1.
            IntIterator iter2 = m2.keyIterator();
            while (iter2.hasNext()) {
                int key2 = iter2.next();
                result.put(key2, m2.get(key2));
            }
            return result;     // entries from m2 replace those from m1 with the same key
        }
	}

	public boolean isDeclaredNotation(String uri, String local) {
		// The name is looked up by allocating it in the NamePool, which adds it to the pool if it
		// is not there yet.
		int namecode = config.getNamePool().allocate("", uri, local);
		return (notations != null && notations.get(namecode) != null);
	}

}
