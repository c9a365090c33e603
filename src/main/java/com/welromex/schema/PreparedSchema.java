package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.trans.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * A PreparedSchema represents a collection of components defined in the same
 * target namespace, suitable for use in compiling and validation.
 * <p>
 * It holds the type definitions (named and anonymous), attribute declarations,
 * element declarations, attribute group definitions, model group definitions,
 * notation declarations and identity constraints, each indexed by fingerprint.
 */

public class PreparedSchema extends SchemaStructure {

    /**
     * Leaves every map, the configuration and the name pool null; the add and get methods cannot
     * be used until they are set.
     */
    protected PreparedSchema() {
    }

    public PreparedSchema(SchemaAwareConfiguration config) {
        this.namePool = config.getNamePool();
        this.config = config;
        // Notations and identity constraints are not created here; their maps are created on first
        // add, and the getters treat null as empty.
        attributes = new IntHashMap(10);
        attributeGroups = new IntHashMap(20);
        groups = new IntHashMap(20);
        types = new IntHashMap(100);
        elements = new IntHashMap(100);
        anonymousTypes = new IntHashMap(100);

    }

    /**
     * Replaces only the configuration; the name pool captured by the constructor is unchanged.
     */
    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    private SchemaAwareConfiguration config;

    /**
     * An IntHashMap of all the  attribute decls in this schema
     */


    private IntHashMap attributes = null;
    /**
     * An IntHashMap of all the attribute group decl in this schema
     */

    private IntHashMap attributeGroups = null;


    /**
     * An IntHashMap of all the group decls in this schema
     */

    private IntHashMap groups = null;


    /**
     * An IntHashMap of all the named type decls (complex and simple) in this
     * schema.
     */

    private IntHashMap     types = null;

    /**
     * An IntHashMap of all the anonymous type decls (complex and simple) in this
     * schema.
     */

    private IntHashMap anonymousTypes = null;

    /**
     * An IntHashMap of all the element decls in this schema
     */

    private IntHashMap elements = null;

    /**
     * An IntHashMap of all the identity constraint decls in this schema
     */

    private IntHashMap identityConstraints;

    /**
     * An IntHashMap of all the notation decl in this schema
     */

    private IntHashMap notations;

    private String schemaLocation = null;

    private String targetNamespace = "";

    private String version = null;    // Initialised to NULL so we can tell that the version has actually been declared

    private NamePool namePool;

    // A list of all components added to this schema, awaiting fixup and validation

    private transient List components;

    /**
     * Add a component to the list of components in this schema
     *
     */

    public void addComponent(UserSchemaComponent obj) {
        // Created lazily. Null means nothing is waiting for fixup, which is also the state after
        // validate.
        if (components == null) {
            components = new ArrayList(20);
        }
        components.add(obj);

    }

    /**
     * Fix up the references between the components to refer to actual components.
     * @throws SchemaException
     */


    private void fixupComponentReferences(SchemaCompiler compiler) throws SchemaException {


        int errors = 0;

        if (components==null) {
            return;
        }

        // Keeps going after a failure so every faulty component is reported in one pass. If the
        // error listener itself throws, the original SchemaException is rethrown instead.
        for (int i = 0; i < components.size(); i++) {
            UserSchemaComponent fixable = (UserSchemaComponent)components.get(i);
            try {
                if (!fixable.fixup(compiler)) {
                    errors++;
                }
            } catch (SchemaException err) {
                errors++;
                try {
                    compiler.getErrorListener().fatalError(err);
                } catch (TransformerException e) {
                    // couldn't recover
                    throw err;
                }
            }
        }
        // A single summary exception follows all individual reports. Any error therefore stops
        // validate before substitution groups are processed.
        if (errors > 0) {
            throw new SchemaException("Errors were found in the schema");
        }

    }


    /**
     * Get attribute declaration
     */


    public AttributeDecl getAttributeDecl(int fingerprint) {
        return  (AttributeDecl)attributes.get(fingerprint);
    }

    /**
     * Iterate over the attribute declarations
     */

    public Iterator iterateAttributeDeclarations() {
        return attributes.valueIterator();
    }


    /**
     * Add an attribute declaration
     */

    public void addAttributeDecl(AttributeDecl attribute)  {
        // put returns the previous value, so re-adding the same object does not queue it twice. A
        // different object with the same fingerprint replaces the old one and is queued; the old
        // one stays in the list if it was already queued.
        if (attributes.put(attribute.getFingerprint(), attribute) != attribute) {
            addComponent(attribute);
        }
    }

    /**
     * Get attribute group
     */


    public AttributeGroupDecl getAttributeGroup(int fingerprint) {
        return (AttributeGroupDecl)attributeGroups.get(fingerprint);
    }

    public Iterator iterateAttributeGroups() {
        return attributeGroups.valueIterator();
    }


    public void addAttributeGroup(AttributeGroupDecl attributeGroup) {
        if (attributeGroups.put(attributeGroup.getFingerprint(), attributeGroup) != attributeGroup) {
            addComponent(attributeGroup);
        }
    }

    /**
     * Get group
     */

    public ModelGroupDefinition getGroup(int fingerprint) {
        return (ModelGroupDefinition)groups.get(fingerprint);
    }

    public Iterator iterateModelGroups() {
        return groups.valueIterator();
    }

    /**
     * Add a model group definition
     */

    public void addGroup(ModelGroupDefinition group) {
        if (groups.put(group.getFingerprint(), group) != group) {
            addComponent(group);
        }
    }

    /**
     * Get schema type. This gets types by fingerprint.
     */


    public SchemaType getSchemaType(int fingerprint) {
        // Built-in types take precedence for fingerprints below 1024. A user type stored under
        // such a fingerprint is returned only when no built-in type exists for it.
        if (fingerprint < 1024) {
            SchemaType type = BuiltInType.getSchemaType(fingerprint);
            if (type != null) {
                return type;
            }
        }
        return (SchemaType)types.get(fingerprint);
    }

    public SimpleType getSimpleType(int fingerprint) {
        SchemaType t = getSchemaType(fingerprint);
        if (t instanceof SimpleType) {
            return (SimpleType)t;
        } else {
            return null;
        }
    }

    /**
     * Iterate over type definitions.
     */

    public Iterator iterateTypes() {
        return types.valueIterator();
    }

    /**
     * Add a user-defined type
     */

    public void addType(SchemaType type) {
        int fp = type.getFingerprint();
        // Types that are not UserSchemaComponents are stored but never queued for fixup or
        // validation.
        if (types.put(fp, type) != type) {
            if (type instanceof UserSchemaComponent) {
                addComponent((UserSchemaComponent)type);
            }
        }
    }

    public void addAnonymousType(SchemaType type) {
        // Anonymous types are never queued here, and a later type with the same fingerprint
        // silently replaces the earlier one.
        anonymousTypes.put(type.getFingerprint(), type);

    }

    /**
     * Get any type, named or anonymous, given its fingerprint.
     *
     * @param fingerprint the fingerprint of the type
     */

    public SchemaType getType(int fingerprint) {
        SchemaType type = getSchemaType(fingerprint);
        if (type == null) {
            // The anonymous map is consulted only when no built-in or named type matches.
            type = (SchemaTypeImpl)anonymousTypes.get(fingerprint);
        }
        return type;
    }




    public void addElementDecl(ElementDecl elementDecl) throws SchemaException {
        if (elements.put(elementDecl.getFingerprint(), elementDecl) != elementDecl) {
            addComponent(elementDecl);
        }
    }

    public ElementDecl getElementDecl(int fingerprint) {
        return (ElementDecl)elements.get(fingerprint);
    }

    /**
     * Iterate over element declarations
     */

    public Iterator iterateElementDeclarations() {
        return elements.valueIterator();
    }

    /**
     * Add a Notation. Any existing notation with the same name is replaced.
     */

    public void addNotation(Notation notation) throws SchemaException {
        if (notations==null) {
            notations = new IntHashMap(20);
        }
        if (notations.put(notation.getFingerprint(), notation) != notation) {
            addComponent(notation);
        }
    }

    public Notation getNotation(int fingerprint) {
        if (notations==null) {
            return null;
        }
        return (Notation)notations.get(fingerprint);
    }

    public Iterator iterateNotations() {
        if (notations==null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return notations.valueIterator();
    }

    /**
     * Add Simple Type Definition. If it was not already registered under its name,
     * it is also added to the list of components to be fixed up and validated
     */

    public void addSimpleType(SimpleTypeDefinition simpleType) throws SchemaException {
        int fingerprint = simpleType.getFingerprint();
        // The definition is stored for now. A successful validate replaces it under the same
        // fingerprint with the UserSimpleType it builds.
        if (types.put(fingerprint, simpleType)!= simpleType) {
            addComponent(simpleType);
        }


    }


    public void addIdentityConstraint(IdentityConstraint constraint) {
        if (identityConstraints==null) {
            identityConstraints = new IntHashMap(20);
        }
        if (identityConstraints.put(constraint.getFingerprint(), constraint)!= constraint) {
            addComponent(constraint);
        }
    }

    public IdentityConstraint getIdentityConstraint(int fingerprint) {
        if (identityConstraints==null) {
            return null;
        }
        return (IdentityConstraint)identityConstraints.get(fingerprint);
    }

    public Iterator iterateIdentityConstraints() {
        if (identityConstraints==null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return identityConstraints.valueIterator();
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public String getVersion() {
        return version;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }

    public void setSchemaLocation (String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }

    public void setTargetNamespace(String targetNamespace) {
        // Null is stored as the empty string, and surrounding whitespace is trimmed, so the field
        // is never null.
        if (targetNamespace == null) {
            targetNamespace = "";
        }
        this.targetNamespace = Whitespace.trim(targetNamespace);
         
    }

    public void setVersion(String version) {
        this.version = version;
    }


    /**
     * Copy all the declarations in this schema into another schema, reporting an error
     * for any duplicate declaration that differs from the one already present.
     * @param destination the PreparedSchema to which components are to be copied
     * @throws SchemaException if any ill-formed components are found
     */

    public void copyTo(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {
        IntIterator iter;

        // Conflicts are reported through compiler.error, but each entry is still added,
        // overwriting whatever the destination held.
        iter = types.keyIterator();
        while (iter.hasNext()) {
            int fp = iter.next();
            SchemaType type = (SchemaType)types.get(fp);
            SchemaType existing = destination.getSchemaType(type.getFingerprint());
            if (existing != null) {
                if (type.isSameType(existing)) {
                    // Even an identical redefinition is an error once its namespace is sealed in
                    // the configuration.
                    if (config.isSealedNamespace(config.getNamePool().getURI(type.getFingerprint()))) {
                        compiler.error("Cannot modify type " + type.getDescription() +
                                " as it has already been used",
                                 (type instanceof SourceLocator ? (SourceLocator)type : null));
                    }
                } else {
                    String loc = "";
                    if (existing instanceof SourceLocator) {
                        loc = " - previously defined on line " + ((SourceLocator)existing).getLineNumber() + " of " +
                                ((SourceLocator)existing).getSystemId();
                    }
                    compiler.error("Duplicate type " + Err.wrap(type.getDisplayName()) + loc,
                            (type instanceof SourceLocator ? (SourceLocator)type : null));
                }
            }
            destination.addType(type);
        }

        Iterator viter = anonymousTypes.valueIterator();
        while (viter.hasNext()) {
            SchemaTypeImpl type = (SchemaTypeImpl)viter.next();
            // Anonymous types are checked against the destination's built-in and named types, not
            // against its anonymous types.
            SchemaType existing = destination.getSchemaType(type.getFingerprint());
            if (existing != null) {
                if (!type.isSameType(existing)) {
                    String loc = "";
                    if (existing instanceof SourceLocator) {
                        loc = " - also defined on line " + ((SourceLocator)existing).getLineNumber() + " of " +
                            (((SourceLocator)existing).getSystemId().equals(type.getSystemId()) ? "same document" : ((SourceLocator)existing).getSystemId());
                    }
                    compiler.error("Duplicate type " + Err.wrap(type.getName()) + loc,
                            (type instanceof SourceLocator ? (SourceLocator)type : null));
                }
            }
            destination.addAnonymousType(type);
        }

        viter = elements.valueIterator();
        while (viter.hasNext()) {
            ElementDecl decl = (ElementDecl)viter.next();
            ElementDecl existing = destination.getElementDecl(decl.getFingerprint());
            if (existing != null) {
                if (!existing.isSameDeclaration(decl)) {
                    compiler.error("Duplicate element declaration " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                                 " - also defined on line " +  existing.getLineNumber() + " of " + existing.getSystemId(), decl);
                }
            }
            destination.addElementDecl(decl);
        }

        viter = attributes.valueIterator();
        while (viter.hasNext()) {
            AttributeDecl decl = (AttributeDecl)viter.next();
            AttributeDecl existing = destination.getAttributeDecl(decl.getFingerprint());
            if (existing != null) {
                if (!existing.isSameDeclaration(decl)) {
                     compiler.error("Duplicate attribute declaration " + Err.wrap(decl.getDisplayName()) +
                                 " - also defined on line " +  existing.getLineNumber() + " of " + existing.getSystemId(), decl);
                }
            }
            destination.addAttributeDecl(decl);
        }

        viter = groups.valueIterator();
        while (viter.hasNext()) {
            ModelGroupDefinition decl = (ModelGroupDefinition)viter.next();
            ModelGroupDefinition existing = destination.getGroup(decl.getFingerprint());
            if (existing != null) {
                if (!existing.isSameGroup(decl)) {
                     compiler.error("Duplicate group declaration " + Err.wrap(decl.getName()) +
                                 " - also defined on line " +  existing.getLineNumber() + " of " +
                                    (existing.getSystemId().equals(decl.getSystemId()) ? "same document" : existing.getSystemId()), decl);
                }
            }
            destination.addGroup(decl);
        }

        viter = attributeGroups.valueIterator();
        while (viter.hasNext()) {
            AttributeGroupDecl decl = (AttributeGroupDecl)viter.next();
            AttributeGroupDecl existing = destination.getAttributeGroup(decl.getFingerprint());
            if (existing != null) {
                if (!existing.isSameDeclaration(decl)) {
                     compiler.error("Duplicate attribute group declaration " + Err.wrap(decl.getDisplayName()) +
                                 " - also defined on line " +  existing.getLineNumber() + " of " +
                                 (existing.getSystemId().equals(decl.getSystemId()) ? "same document" : existing.getSystemId()), decl);
                }
            }
            destination.addAttributeGroup(decl);
        }

        if (notations!=null) {
            viter = notations.valueIterator();
            while (viter.hasNext()) {
                Notation decl = (Notation)viter.next();
                Notation existing = destination.getNotation(decl.getFingerprint());
                if (existing != null) {
                    // Notations and identity constraints conflict unless they are the very same
                    // object; no structural comparison is made.
                    if (existing!=decl) {
                         compiler.error("Duplicate notation declaration " + Err.wrap(decl.getName()) +
                                     " - also defined on line " +  existing.getLineNumber() + " of "
                                        + (existing.getSystemId().equals(decl.getSystemId()) ? "same document" : existing.getSystemId()), decl);
                    }
                }
                destination.addNotation(decl);
            }
        }

        if (identityConstraints!=null) {
            viter = identityConstraints.valueIterator();
            while (viter.hasNext()) {
                IdentityConstraint decl = (IdentityConstraint)viter.next();
                IdentityConstraint existing = destination.getIdentityConstraint(decl.getFingerprint());
                if (existing != null) {
                    if (existing!=decl) {
                         compiler.error("Duplicate identity constraint name " + Err.wrap(decl.getName()) +
                                     " - also defined on line " +  existing.getLineNumber() + " of " +
                                     (existing.getSystemId().equals(decl.getSystemId()) ? "same document" : existing.getSystemId()), decl);
                    }
                }
                destination.addIdentityConstraint(decl);
            }
        }

        // Snapshot of the destination's pending list after the add calls above, so components
        // those calls already queued are not queued a second time.
        HashSet destinationComponents = new HashSet();
        if (destination.components != null) {
            Iterator it = destination.components.iterator();
            while (it.hasNext()) {
                destinationComponents.add(it.next());
            }
        }

        // components not yet known to the destination are added to it
        if (components != null) {
            viter = components.iterator();
            while (viter.hasNext()) {
                UserSchemaComponent comp = (UserSchemaComponent)viter.next();
                if (!destinationComponents.contains(comp)) {
                    destination.addComponent(comp);
                }
            }
        }

    }


    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {

        Iterator iter;
        boolean result = true;

        // Fixup the references

        fixupComponentReferences(compiler);


        // fix up the substitution groups of all element declarations

        iter = elements.valueIterator();
        // Runs only after every reference has been fixed up, because fixupComponentReferences
        // throws if any fixup failed.
        while (iter.hasNext()) {
            ElementDecl elementDecl = (ElementDecl)iter.next();
            elementDecl.fixupSubstitutionGroup(compiler);
        }


        // This step performs all the validations of schema objects

        if (components!=null) {

            iter = components.iterator();

            while (iter.hasNext()) {

                UserSchemaComponent s = (UserSchemaComponent)iter.next();

                // Once a component fails, result stays false, but the remaining components are
                // still validated so all errors get reported.
                result &= s.validate(compiler);

                if (result) {
                    if (s instanceof SimpleTypeDefinition) {
                        UserSimpleType st = ((SimpleTypeDefinition)s).getSimpleType();
                        int fp = st.getFingerprint();
                        // Replaces the SimpleTypeDefinition with its built simple type under the
                        // same fingerprint. After the first failure this swap no longer happens
                        // for any later component.
                        types.put(fp, st);
                    }
                }
            }
        }

        if (result) {
            // Identity constraints are type-checked only when every component validated.
            compiler.typeCheckIdentityConstraints();
        }

        // The list is dropped even on failure, so a second call has nothing to fix up or validate.
        components = null; // release the list

        if (result) {
            // Only a fully valid schema is registered with the configuration.
            config.addSchema(this);
        }

        return result;

    }


    /**
     * Validate a Reference - Make sure that the the component it refers to is present.
     * If not, report the error.
     */

    public static SchemaComponent validateReference(ComponentReference ref, SchemaCompiler compiler) throws SchemaException {
        // If the target cannot be resolved, an error is reported and null is returned; callers
        // must handle null.
        ref.tryToResolve(compiler);
        if (ref.isResolved()) {
            return ref.getTarget();
        } else {
            String componentType = SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace());
            compiler.error("The " + componentType + ' ' + Err.wrap(compiler.getNamePool().getDisplayName(ref.getFingerprint())) +
                    " is referenced, but has not been declared", ref);
            return null;
        }
    }


    /**
     * This loads two PreparedSchemas into a single PreparedSchema, but checks that if there are duplicate components
     * then both schemas hold the same component object
     * @param ps1 the first schema
     * @param ps2 the second schema
     * @return the merged schema
     */

    public static PreparedSchema merge(PreparedSchema ps1, PreparedSchema ps2) throws SchemaException {
        // Compared by identity; two distinct configurations are rejected even if they are
        // equivalent.
        if (ps1.config != ps2.config) {
            throw new SchemaException("The two schemas to be merged must use the same SchemaAwareConfiguration");
        }
        if (!ps1.targetNamespace.equals(ps2.targetNamespace)) {
            throw new SchemaException("The two schemas to be merged must have the same target namespace");
        }
        NamePool pool = ps1.config.getNamePool();
        PreparedSchema result = new PreparedSchema(ps1.config);
        // Assigned directly, skipping setTargetNamespace; both inputs have already been shown to
        // hold equal values.
        result.targetNamespace = ps1.targetNamespace;
        result.attributes = combine(ps1.attributes, ps2.attributes, pool);
        result.attributeGroups = combine(ps1.attributeGroups, ps2.attributeGroups, pool);
        result.groups = combine(ps1.groups, ps2.groups, pool);
        result.types = combine(ps1.types, ps2.types, pool);
        result.anonymousTypes = combine(ps1.anonymousTypes, ps2.anonymousTypes, pool);
        result.elements = combine(ps1.elements, ps2.elements, pool);
        // When one side's map is null, combine returns the other side's map itself. The merged
        // schema then shares that map with its input, so later adds to either affect both.
        result.notations = combine(ps1.notations, ps2.notations, pool);
        result.identityConstraints = combine(ps1.identityConstraints, ps2.identityConstraints, pool);
        // A schema that has been validated, or that never had a component added, has no pending
        // component list and adds nothing here.
        result.components = new ArrayList();
        if (ps1.components != null) {
            result.components.addAll(ps1.components);
        }
        if (ps2.components != null) {
            result.components.addAll(ps2.components);
        }
        return result;

    }

    private static IntHashMap combine(IntHashMap m1, IntHashMap m2, NamePool pool) throws SchemaException {
        if (m1==null) {
            return m2;
        }
        if (m2==null) {
            return m1;
        }
        // Initial capacity is the sum of both sizes; for example, 3 and 4 entries give 7.
        IntHashMap result = new IntHashMap(m1.size() + m2.size());
        IntIterator i1 = m1.keyIterator();
        while (i1.hasNext()) {
            int k1 = i1.next();
            Object v1 = m1.get(k1);
            Object v2 = m2.get(k1);
            // A key present in both maps is accepted only when both hold the same object. Equal
            // but distinct objects are rejected.
            if (v2!=null && v2 != v1) {
                throw new SchemaException("Schema component " + pool.getDisplayName(k1) + " is defined in more than one schema document");
            }
            result.put(k1, v1);
        }
        IntIterator i2 = m2.keyIterator();
        while (i2.hasNext()) {
            int k2 = i2.next();
            // Keys shared with the first map were already shown to hold the same object, so
            // overwriting them changes nothing.
            result.put(k2, m2.get(k2));
        }
        return result;

    }

    
}
