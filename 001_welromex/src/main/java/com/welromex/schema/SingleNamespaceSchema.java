package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.value.Whitespace;

/**
*
 *  A SingleNamespaceSchema refers to components in one namespace only. This is recognized as a special
 *  case, because in this case the validation semantics of the schema are well-defined by the XSD specification.
 */
public class SingleNamespaceSchema extends PreparedSchema {

    private String targetNamespace;

	/**
     * Create a SingleNamespaceSchema: a schema that refers to components within a single namespace.
	 */

	public SingleNamespaceSchema(EnterpriseConfiguration config, String targetNamespace) {
		// The namespace is stored as given here; only setTargetNamespace trims whitespace.
		super(config);
        this.targetNamespace = targetNamespace;
    }

    /**
     * Set the target namespace for this schema, trimming any surrounding whitespace.
     * @param targetNamespace the target namespace for the schema
     */

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = Whitespace.trim(targetNamespace);
    }

    /**
     * Get the target namespace for this schema. This is the namespace containing any components
     * declared without an explicit namespace.
     * @return the target namespace
     */

    public String getTargetNamespace() {
        return targetNamespace;
    }
}
