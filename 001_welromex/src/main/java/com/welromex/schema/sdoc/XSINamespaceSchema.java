/*
 * Builds an in-memory schema for the XSI namespace with global declarations for the type, nil,
 * noNamespaceSchemaLocation and schemaLocation attributes, so these attributes get types without
 * any schema document. buildSchema makes a new SingleNamespaceSchema on each call, adds one
 * attribute declaration per attribute and returns it as a PreparedSchema.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SingleNamespaceSchema;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInListType;

/**
 * This class creates a schema object representing an artificial schema for the namespace
 * of XSI attributes.
 */

public class XSINamespaceSchema {

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {

        final String xsi = "http://www.w3.org/2001/XMLSchema-instance";

        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, xsi);

        // Each declaration takes the schema's own configuration and the same true flag; only its
        // name and simple type differ.
        AttributeDecl xsiType = new AttributeDecl(schema.getConfiguration(), true);
        xsiType.setNameCode(StandardNames.XSI_TYPE);
        xsiType.setSimpleType(BuiltInAtomicType.QNAME);
        schema.addAttributeDecl(xsiType);

        AttributeDecl xsiNil = new AttributeDecl(schema.getConfiguration(), true);
        xsiNil.setNameCode(StandardNames.XSI_NIL);
        xsiNil.setSimpleType(BuiltInAtomicType.BOOLEAN);
        schema.addAttributeDecl(xsiNil);

        AttributeDecl xsiNoNamespaceSchemaLocation = new AttributeDecl(schema.getConfiguration(), true);
        xsiNoNamespaceSchemaLocation.setNameCode(StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION);
        xsiNoNamespaceSchemaLocation.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(xsiNoNamespaceSchemaLocation);

        AttributeDecl xsiSchemaLocation = new AttributeDecl(schema.getConfiguration(), true);
        xsiSchemaLocation.setNameCode(StandardNames.XSI_SCHEMA_LOCATION);
        // Unlike the other three, this uses a list type of URIs, because the attribute holds
        // several whitespace-separated URIs.
        xsiSchemaLocation.setSimpleType(BuiltInListType.ANY_URIS);
        schema.addAttributeDecl(xsiSchemaLocation);

        return schema;
    }


}
