/*
 * Collects attribute uses, references to other attribute groups and an optional wildcard, either
 * for a named attribute group or for the attribute list of a complex type. In the second case
 * nameCode stays -1, which changes only the wording of error messages. fixup resolves each use,
 * rejects circular group references through lookForCycles, appends the uses of every referenced
 * group to this group's list, and replaces the wildcard with the intersection of all the
 * wildcards. validate and isValidRestriction work on the uses list, so they see uses from
 * referenced groups only after fixup has merged them in.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An attribute group: a named xs:attributeGroup, or the attributes of a complex type.
 * Uses of the attribute groups it references are merged into its own uses at fixup, and its
 * wildcard becomes the complete wildcard (the intersection with theirs).
 */

public class AttributeGroupDecl extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Stays -1 for the attributes of a complex type; validate then names the complex type, not an
     * attribute group, in its error.
     */
    private int nameCode = -1;
    /**
     * Holds this group's own uses first. At fixup, the uses of referenced groups are appended in
     * reference order, skipping any the list already contains.
     */
    private List uses = new ArrayList(10);
    private List references = new ArrayList(2);
    /**
     * Starts as the group's own anyAttribute and becomes the complete wildcard after fixup.
     */
    private AttributeWildcard wildcard;

    public AttributeGroupDecl(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        return other == this;
    }

    public void addAttributeUse(AttributeUse use) {
        uses.add(use);
    }

    public void addAttributeGroupReference(AttributeGroupReference ref) {
        references.add(ref);
    }

    public Iterator getAttributeUses() {
        return uses.iterator();
    }

    /**
     * Get the (not prohibited) use of the attribute with a given fingerprint, or null
     */

    public AttributeUse getAttributeUse(int fingerprint) {
        for (int i = 0; i < uses.size(); i++) {
            AttributeUse use = (AttributeUse)uses.get(i);
            // A prohibited use counts as absent. isValidRestriction looks up both base and derived
            // uses through this method, so a prohibited base use cannot satisfy a derived one.
            if (use.getFingerprint() == fingerprint && !use.isProhibited()) {
                return use;
            }
        }
        return null;
    }

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) throws SchemaException {
        // The field is the merged wildcard only after fixup has run.
        return wildcard;
    }

    public void setAnyAttribute(AttributeWildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Resolve the attribute uses and the referenced attribute groups, merging the latter's uses and
     * wildcards into this group
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Same status scheme as AttributeDecl.fixup: status 2 while running, 3 on success, 4 on
        // failure. A repeated call returns false only for status 4.
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        setFixupStatus(2);
        boolean ok = true;
        // Because &= evaluates both sides, every use is fixed up even after a failure, so all
        // errors get reported.
        for (int i = 0; i < uses.size(); i++) {
            ok &= ((AttributeUse)uses.get(i)).fixup(compiler);
        }
        if (!references.isEmpty()) {
            try {
                // The reference graph is walked before anything is merged. A cycle is reported
                // once against this group, and fixup stops with status 4, so no uses are taken
                // from a circular chain.
                lookForCycles(new Stack(), compiler);
            } catch (SchemaException err) {
                compiler.error(err.getMessage(), this);
                setFixupStatus(4);
                return false;
            }
            // Null means that no wildcard has been seen so far; it does not mean an empty
            // wildcard.
            Wildcard complete = (wildcard == null ? null : wildcard.getWildcard());
            for (int r = 0; r < references.size(); r++) {
                AttributeGroupDecl group = (AttributeGroupDecl)PreparedSchema.validateReference(
                        (AttributeGroupReference)references.get(r), compiler);
                // Fixing up the referenced group first merges that group's own references, so uses
                // and wildcards arrive transitively. An unresolved or failing group marks this one
                // as failed, but the remaining references are still merged.
                if (group == null || !group.fixup(compiler)) {
                    ok = false;
                    continue;
                }
                for (int i = 0; i < group.uses.size(); i++) {
                    if (!uses.contains(group.uses.get(i))) {
                        uses.add(group.uses.get(i));
                    }
                }
                // Each further wildcard narrows the result. With its own wildcard W and referenced
                // groups holding A and B, the result is W ∩ A ∩ B. A referenced group with no
                // wildcard leaves the result unchanged.
                if (group.wildcard != null) {
                    complete = (complete == null ? group.wildcard.getWildcard() :
                            Wildcard.makeIntersection(complete, group.wildcard.getWildcard()));
                }
            }
            if (complete != null && complete.isInexpressible()) {
                compiler.error("The intersection of the attribute wildcards of the referenced attribute groups is inexpressible", this);
                ok = false;
            } else if (complete != null && (wildcard == null || complete != wildcard.getWildcard())) {
                wildcard = new AttributeWildcard(complete);
            }
        }
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    /**
     * Report a circular chain of attribute group references
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        // The stack holds only the groups on the current path. A group reached twice along
        // separate, non-circular paths is therefore not reported; only a group that refers back to
        // one still on the path is.
        if (stack.contains(this)) {
            throw new SchemaException("The definition of attribute group " + Err.wrap(getDisplayName()) + " is circular", this);
        }
        stack.push(this);
        for (int r = 0; r < references.size(); r++) {
            AttributeGroupReference ref = (AttributeGroupReference)references.get(r);
            // References that cannot be resolved are skipped here; validateReference in fixup
            // reports them.
            ref.tryToResolve(compiler);
            if (ref.isResolved()) {
                ((AttributeGroupDecl)ref.getTarget()).lookForCycles(stack, compiler);
            }
        }
        // This group is popped on return so that sibling branches do not count it as being on
        // their path.
        stack.pop();
    }

    /**
     * Validate the attribute uses, and check that no attribute is used twice
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Any status other than UNVALIDATED returns at once, and only INVALID gives false. This
        // also ends re-entrant calls made while VALIDATING.
        if (getValidationStatus() != UNVALIDATED) {
            return getValidationStatus() != INVALID;
        }
        setValidationStatus(VALIDATING);
        boolean ok = true;
        for (int i = 0; i < uses.size(); i++) {
            AttributeUse use = (AttributeUse)uses.get(i);
            // The use is validated with &=, so a failure does not stop the checks of later uses.
            ok &= use.validate(compiler);
            // Each use is compared only with the uses before it, so a duplicate pair is reported
            // once, at its second occurrence. For uses a, b, a, one error is reported, at index 2.
            // The same object appearing twice is not an error.
            for (int j = 0; j < i; j++) {
                AttributeUse other = (AttributeUse)uses.get(j);
                if (other != use && other.getFingerprint() == use.getFingerprint()) {
                    compiler.error("Attribute " + Err.wrap(compiler.getNamePool().getDisplayName(use.getFingerprint())) +
                            " appears more than once in " + (nameCode == -1 ? "a complex type" :
                            "attribute group " + Err.wrap(getDisplayName())), use);
                    ok = false;
                }
            }
        }
        setValidationStatus(ok ? VALIDATED : INVALID);
        return ok;
    }

    /**
     * Test whether these attributes are a valid restriction of those of a base type (XSD
     * "derivation-ok-restriction", clauses 2 to 4)
     */

    public boolean isValidRestriction(AttributeGroupDecl base, SchemaCompiler compiler) throws SchemaException {
        for (int i = 0; i < uses.size(); i++) {
            AttributeUse use = (AttributeUse)uses.get(i);
            if (use.isProhibited()) {
                continue;
            }
            AttributeUse baseUse = base.getAttributeUse(use.getFingerprint());
            if (baseUse == null) {
                String uri = getConfiguration().getNamePool().getURI(use.getFingerprint());
                // If the base has no use of this attribute, the base wildcard must allow the
                // attribute's namespace.
                if (base.wildcard == null || !base.wildcard.getWildcard().matches(uri)) {
                    return false;
                }
            } else if (baseUse != use) {
                AttributeDecl decl = use.getAttributeDeclaration();
                AttributeDecl baseDecl = baseUse.getAttributeDeclaration();
                // A use that is required in the base must remain required in the derived type.
                if (baseUse.isRequired() && !use.isRequired()) {
                    return false;
                }
                try {
                    // Mask 0 blocks no derivation method; a SchemaException here means the
                    // restriction fails.
                    getConfiguration().checkTypeDerivationIsOK(decl.getType(), baseDecl.getType(), 0);
                } catch (SchemaException err) {
                    return false;
                }
                // Fixed values are compared as typed values of the derived declaration's type. If
                // the base is fixed and the derived use gives no fixed value, isSameValue(null, x)
                // is false, so the restriction fails.
                if (baseUse.getFixedValue() != null && !decl.isSameValue(use.getFixedValue(), baseUse.getFixedValue())) {
                    return false;
                }
            }
        }
        // Every required, non-prohibited base use must have a non-prohibited counterpart in the
        // derived list.
        for (int i = 0; i < base.uses.size(); i++) {
            AttributeUse baseUse = (AttributeUse)base.uses.get(i);
            if (baseUse.isRequired() && !baseUse.isProhibited() && getAttributeUse(baseUse.getFingerprint()) == null) {
                return false;
            }
        }
        // A derived wildcard needs a base wildcard. When there is no derived wildcard, this part
        // always passes.
        if (wildcard != null) {
            if (base.wildcard == null) {
                return false;
            }
            Wildcard w = wildcard.getWildcard();
            Wildcard bw = base.wildcard.getWildcard();
            // the derived wildcard must be a subset, and must not process its contents more weakly
            return w.isIntensionalSubset(bw) && Wildcard.isNotStronger(bw.getProcessContents(), w.getProcessContents());
        }
        return true;
    }

    /**
     * Write the attribute uses and the wildcard
     */

    public void serializeContents(SchemaModelSerializer serializer) throws XPathException {
        // Uses are written in list order, including merged ones, and the wildcard is written after
        // them.
        for (int i = 0; i < uses.size(); i++) {
            ((AttributeUse)uses.get(i)).serialize(serializer);
        }
        if (wildcard != null) {
            serializer.startElement("attributeWildcard");
            wildcard.getWildcard().serialize(serializer);
            serializer.endElement();
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attributeGroup");
        serializer.emitAttribute("id", serializer.getId(this, true));
        // Only the local name is written; the namespace follows as targetNamespace when it is not
        // empty.
        serializer.emitAttribute("name", getConfiguration().getNamePool().getLocalName(nameCode));
        String uri = getConfiguration().getNamePool().getURI(nameCode);
        if (uri.length() != 0) {
            serializer.emitAttribute("targetNamespace", uri);
        }
        serializeContents(serializer);
        serializer.endElement();
    }
}
