/*
 * Builds, on each call, a new prepared schema for the XML namespace that declares the global
 * attributes xml:lang, xml:space, xml:base and xml:id with their simple types. The compiler it
 * creates is used only to merge the enumeration facets of the xml:space type.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.LengthFacet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserUnionType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;

/**
* The Predefined XML namespace schema
 */

public class XMLNamespaceSchema {

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        SchemaCompiler compiler = new SchemaCompiler(config);
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/XML/1998/namespace");
        // xml:lang is typed as a union of xs:language and a zero-length string type, so an empty
        // value is also accepted.
        List<TypeReference> members = new ArrayList<TypeReference>(2);
        members.add(new TypeReference(StandardNames.XS_LANGUAGE, config, null));

        // A subtype of xs:string restricted to length 0, named in the Saxon namespace but added to
        // this schema; its name must be set before its fingerprint is read for the union member
        // below.
        UserAtomicType zeroLengthStringType = new UserAtomicType(config);
        zeroLengthStringType.setBaseTypeReference(new TypeReference(StandardNames.XS_STRING, config, null));
        zeroLengthStringType.setNameCode(
                config.getNamePool().allocate("saxon", "http://saxon.sf.net/", "zero-length-string"));
        schema.addType(zeroLengthStringType);
        List<Facet> facetList = new ArrayList<Facet>(1);
        LengthFacet lengthFacet = new LengthFacet();
        lengthFacet.setNumericValue(0);
        facetList.add(lengthFacet);
        zeroLengthStringType.setFacetList(facetList);

        members.add(new TypeReference(zeroLengthStringType.getFingerprint(), config, null));

        // The members are xs:language and then the empty-string type: "en-GB" matches the first,
        // while "" is not a valid language tag and matches only the second.
        UserUnionType unionType = new UserUnionType(config);
        unionType.setMemberTypeReferences(members);
        unionType.setNameCode(StandardNames.XML_LANG_TYPE);
        schema.addType(unionType);

        AttributeDecl xmlLang = new AttributeDecl(schema.getConfiguration(), true);
        xmlLang.setNameCode(StandardNames.XML_LANG);
        xmlLang.setSimpleType(unionType);
        schema.addAttributeDecl(xmlLang);

        // xml:space is an NCName restricted to exactly the values "default" and "preserve".
        UserAtomicType spaceType = new UserAtomicType(config);
        spaceType.setBaseTypeReference(new TypeReference(StandardNames.XS_NCNAME, config, null));
        spaceType.setNameCode(StandardNames.XML_SPACE_TYPE);
        facetList = new ArrayList<Facet>(1);
        EnumerationFacet defaultFacet = new EnumerationFacet();
        defaultFacet.setValue("default");
        EnumerationFacet preserveFacet = new EnumerationFacet();
        preserveFacet.setValue("preserve");
        facetList.add(defaultFacet);
        facetList.add(preserveFacet);
        spaceType.setFacetList(facetList);
        try {
            // Merges the two separate enumeration facets into the type's single set of allowed
            // values.
            spaceType.mergeEnumerationFacets(compiler);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }     // can't happen
        schema.addType(spaceType);

        AttributeDecl xmlSpace = new AttributeDecl(schema.getConfiguration(), true);
        xmlSpace.setNameCode(StandardNames.XML_SPACE);
        xmlSpace.setSimpleType(spaceType);
        schema.addAttributeDecl(xmlSpace);

        AttributeDecl xmlBase = new AttributeDecl(schema.getConfiguration(), true);
        xmlBase.setNameCode(StandardNames.XML_BASE);
        // xml:base and xml:id use built-in types directly, so they add no named types to the
        // schema.
        xmlBase.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(xmlBase);

        AttributeDecl xmlId = new AttributeDecl(schema.getConfiguration(), true);
        xmlId.setNameCode(StandardNames.XML_ID);
        xmlId.setSimpleType(BuiltInAtomicType.ID);
        schema.addAttributeDecl(xmlId);

        return schema;
    }

}
