package com.welromex.schema;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A wildcard in a schema
 */

public class Wildcard extends SchemaStructure
        implements SchemaComponent,
                   SerializableSchemaComponent,
                   Term {

    /**
     * An empty set means no namespace matches, which is distinct from null. The empty string in
     * the set stands for the absent namespace, as serialize writes it as ##absent.
     */
    protected Set allowedNamespaces = null;     // null means "##any"
    /**
     * An empty string here means only the absent namespace is excluded.
     */
    private String disallowedNamespace = null;  // null means no disallowed namespace
    private String processContents = "strict";

    private boolean inexpressible = false;      // true if the wildcard cannot be exported

    /**
     * True if exporting this wildcard to W3C XML Schema is impossible. This arises
     * for intersections and unions whose operands include not() constraints that
     * cannot be combined.
     * @return true if exporting to W3C schemas is not possible, otherwise false.
     */
    
    public boolean isInexpressible() {
        return inexpressible;
    }

    /**
     * Test whether this wildcard allows all namespaces
     * @return true if all namespaces are allowed
     */

    public final boolean allowsAny() {
        // Both fields must be null. A disallowed namespace alone is a not() constraint, not "any".
        return (allowedNamespaces == null && disallowedNamespace == null);
    }

    /**
     * Set no namespaces allowed
     */

    public void setNoNamespacesAllowed() {
        allowedNamespaces = new HashSet(3);
    }

    /**
     * Add an allowed namespace to the list of allowed namespaces
     * @param namespace the namespace to be added
     */

    public void addAllowedNamespace(String namespace) {
        if (allowedNamespaces==null) {
            allowedNamespaces = new HashSet(3);
        }
        allowedNamespaces.add(namespace);
    }

    /**
     * Set a namespace that is disallowed
     * @param namespace the namespace to be disallowed
     */

    public void setDisallowedNamespace(String namespace) {
        disallowedNamespace = namespace;
    }

    /**
     * Get the disallowed namespace, if there is one
     */

    public String getDisallowedNamespace() {
        return disallowedNamespace;
    }

    /**
     * Test whether this wildcard matches a given namespace
     * @param uri the namespace
     * @return true if this wildcard matches the namespace
     */

    public boolean matches(String uri) {
        // uri must not be null, and the absent namespace is passed as "".
        if (uri.equals(disallowedNamespace)) {
            return false;
        }
        // A not() constraint also excludes the absent namespace. With disallowed "urn:a", both
        // "urn:a" and "" fail.
        if (uri.equals("") && disallowedNamespace != null) {
            return false;
        }
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        }
        return true;
    }

    /**
     * Get an iterator over the namespaces specifically allowed
     * @return an iterator over the namespaces that match this wildcard, or null if
     * there is no explicit list of allowed namespaces.
     */

    public Iterator getAllowedNamespaces() {
        // Null means unrestricted, not empty; callers must tell this apart from an iterator with
        // no elements.
        if (allowedNamespaces == null) {
            return null;
        }
        return allowedNamespaces.iterator();
    }

    /**
     * Get the process contents for this wildcard
     * @return the processContents (skip, lax, or strict)
     */

    public String getProcessContents() {
        return processContents;
    }

    /**
     * Set the process contents for this wildcard
     * @param process the processContents (skip, lax, or strict)
     */

    public void setProcessContents(String process) {
        processContents = process;
    }

    /**
     * Validate the wildcard
     * @param compiler The compiler
     * @return true if validated ok, false if errors found
     * @throws SchemaException if a schema error is found
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    /**
     * Get the wildcard in a form suitable for showing in error messages
     * @return a string showing the wildcard
     */

    public String toString() {
        // The disallowed namespace is tested first, so a not() constraint always shows as ##other.
        if (disallowedNamespace != null) {
            return "##other";
        } else if (allowedNamespaces == null) {
            return "##all";
        } else {
            StringBuffer sb = new StringBuffer(100);
            sb.append('{');
            for (Iterator iter = allowedNamespaces.iterator(); iter.hasNext(); ) {
                String s = (String)iter.next();
                sb.append(s); sb.append(' ');
            }
            // A length of one means only '{' was appended, so the allowed set is empty.
            if (sb.length()==1) {
                return "##nothing (no permitted namespaces)";
            }
            // Swaps the trailing space for the closing text; for example, "{urn:a urn:b " becomes
            // "{urn:a urn:b}:*". HashSet order makes the namespace order unpredictable.
            sb.replace(sb.length()-1, sb.length(), "}:*");
            return sb.toString();
       }
    }

    /**
     * Test whether this wildcard is a subset of another one.
     * <p>Verifies that the intensional constraint of wildcard1 is a subset of the intensional
     * constraint of wildcard2.
     * @param sup the super type wildcard
     * @return true if wildcard1 is a subset of wildcard2
     */

    public boolean isIntensionalSubset(Wildcard sup) {
        // Every wildcard is a subset of one that allows any namespace.
        if (sup.allowedNamespaces == null && sup.disallowedNamespace == null) {
            return true;
        }
        if (disallowedNamespace != null && disallowedNamespace.equals(sup.disallowedNamespace)) {
            return true;
        }
        if (allowedNamespaces != null) {
            if (sup.allowedNamespaces != null && sup.allowedNamespaces.containsAll(allowedNamespaces)) {
                return true;
            }
            // A list lies within not(x) when it includes neither x nor the absent namespace,
            // because not(x) excludes both.
            if (sup.disallowedNamespace != null && !matches(sup.disallowedNamespace) && !matches("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether this wildcard overlaps another wildcard
     * @param other the other wildcard
     * @return true if the two wildcards share common namespaces
     */

    public boolean overlaps(Wildcard other) {
        if ((allowedNamespaces != null && allowedNamespaces.isEmpty()) ||
                (other.allowedNamespaces != null && other.allowedNamespaces.isEmpty())) {
            return false;
        }
         if (allowedNamespaces == null && disallowedNamespace == null) {
            return true;
        }
        if (other.allowedNamespaces == null && other.disallowedNamespace == null) {
            return true;
        }
        // Two not() constraints always share the namespaces that neither of them excludes.
        if (disallowedNamespace != null && other.disallowedNamespace != null) {
            return true;
        }
        if (disallowedNamespace != null && other.allowedNamespaces != null) {
            // A not(x) excludes only x and "". One listed namespace is therefore excluded if it is
            // either of these, and two are excluded only if they are exactly these. A set of three
            // or more distinct entries always holds some other namespace, so the wildcards
            // overlap.
            switch (other.allowedNamespaces.size()) {
                case 1:
                    if (other.allowedNamespaces.contains(disallowedNamespace)
                            || other.allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                case 2:
                    if (other.allowedNamespaces.contains(disallowedNamespace) &&
                        other.allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
            }
        }
        if (other.disallowedNamespace != null && allowedNamespaces != null) {
            switch (allowedNamespaces.size()) {
                case 1:
                    if (allowedNamespaces.contains(other.disallowedNamespace)
                            || allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                case 2:
                    if (allowedNamespaces.contains(other.disallowedNamespace) &&
                        allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
            }
        }
        if (allowedNamespaces != null && other.allowedNamespaces != null) {
            // Works on a copy so that neither operand's set is changed.
            HashSet copy = new HashSet(other.allowedNamespaces);
            copy.retainAll(allowedNamespaces);
            return !copy.isEmpty();
        }
        return true;
    }


    /**
     * Test whether one content processing mode is not stronger than another.
     * XSD rules: strict > lax > skip
     * @param str1 the first processing mode
     * @param str2 the second processing mode
     * @return true unless str1 is stronger than str2
     */

    public static boolean isNotStronger(String str1, String str2) {
        // The index gives the rank: skip 0, lax 4, strict 8. For example, ("lax", "strict") gives
        // 4 <= 8, so the result is true. An unknown mode gives -1 and ranks below skip.
        String ranking = "skip lax strict";
        int r1 = ranking.indexOf(str1);
        int r2 = ranking.indexOf(str2);
        return (r1 <= r2);
    }


    /**
     * Construct intersection of two wildcards
     * @param wat1 wildcard 1
     * @param wat2 wildcard 2
     * @return their intersection
     */

    public static Wildcard makeIntersection(Wildcard wat1, Wildcard wat2) {
        Iterator allowed1 = wat1.getAllowedNamespaces();
        Iterator allowed2 = wat2.getAllowedNamespaces();
        String disallowed1 = wat1.getDisallowedNamespace();
        String disallowed2 = wat2.getDisallowedNamespace();

        Wildcard result = new Wildcard();
        // Process contents and location are always taken from the first operand.
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);
        // When either side has an explicit list, the intersection is that list filtered by the
        // other wildcard.
        if (allowed1 != null) {
            result.setNoNamespacesAllowed();
            while (allowed1.hasNext()) {
                String ns = (String)allowed1.next();
                if (wat2.matches(ns)) {
                    result.addAllowedNamespace(ns);
                }
            }
        } else if (allowed2 != null) {
            result.setNoNamespacesAllowed();
            while (allowed2.hasNext()) {
                String ns = (String)allowed2.next();
                if (wat1.matches(ns)) {
                    result.addAllowedNamespace(ns);
                }
            }
        } else if (disallowed1 != null && disallowed2 != null) {
            String dis = null;
            // Every not() already excludes the absent namespace, so not("") adds nothing and the
            // other constraint is kept.
            if (disallowed1.equals("")) {
                dis = disallowed2;
            } else if (disallowed2.equals("")) {
                dis = disallowed1;
            } else if (disallowed1.equals(disallowed2)) {
                dis = disallowed1;
            } else {
                // not(a) intersected with not(b) for different a and b cannot be held as a single
                // disallowed namespace. The result is left as an empty list and flagged.
                result.setNoNamespacesAllowed();
                result.inexpressible = true;
            }
            result.setDisallowedNamespace(dis);
        } else {
            // Both lists are null and at least one side allows any, so the other operand is the
            // answer. It is returned itself, not copied.
            if (disallowed1 == null) {
                return wat2;
            } else {
                return wat1;
            }
        }
        return result;
    }

    /**
     * Construct union of two wildcards
     * @param wat1 wildcard 1
     * @param wat2 wildcard 2
     * @return their union
     */

    public static Wildcard makeUnion(Wildcard wat1, Wildcard wat2) {
        Iterator allowed1 = wat1.getAllowedNamespaces();
        Iterator allowed2 = wat2.getAllowedNamespaces();
        String disallowed1 = wat1.getDisallowedNamespace();
        String disallowed2 = wat2.getDisallowedNamespace();

        Wildcard result = new Wildcard();
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);

        // Eliminate the most common case first.

        if (wat1.allowsAny()) {
            return wat1;
        }
        if (wat2.allowsAny()) {
            return wat2;
        }
        // Both lists: the result is their union. The matches filter only skips namespaces already
        // added from wat1.
        if (allowed1 != null && allowed2 != null) {
            result.setNoNamespacesAllowed();
            while(allowed1.hasNext()) {
                String ns = (String)allowed1.next();
                result.addAllowedNamespace(ns);
            }
            while(allowed2.hasNext()) {
                String ns = (String)allowed2.next();
                if (!wat1.matches(ns)) {
                    result.addAllowedNamespace(ns);
                }
            }
        } else if (disallowed1 != null && disallowed2 != null) {
            if (disallowed1.equals(disallowed2)) {
                result.setDisallowedNamespace(disallowed1);
            } else {
                // not(a) united with not(b) for different a and b covers everything except the
                // absent namespace.
                result.setDisallowedNamespace("");
            }
        } else {
            Wildcard waAllowed = (allowed1 != null) ? wat1 : wat2;
            Wildcard waDisallowed = (allowed1 != null) ? wat2 : wat1;
            String disallowed = (disallowed1 != null) ? disallowed1 : disallowed2;
            // Here one side is a list and the other is a not() constraint.
            if (disallowed.equals("")) {
                if (!waAllowed.matches("")) {
                    result.setDisallowedNamespace("");
                }
                // otherwise union is any
            } else if (waAllowed.matches(disallowed)) {
                if (!waAllowed.matches("")) {
                    result.setDisallowedNamespace("");
                }
                // otherwise union is any
            } else if (waAllowed.matches("")) {
                // The list puts back the absent namespace but not the excluded one, which the
                // fields cannot express. The result is left allowing any and flagged.
                result.inexpressible = true;
            } else {
                // The list adds nothing beyond what the not() side already allows, so that operand
                // itself is returned.
                result = waDisallowed;
            }
        }
        return result;
    }

    /**
     * Export the declaration to XML in SCM format
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("wildcard");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("processContents", getProcessContents());
        // Writes one of three forms: any, not, or anyOf. The absent namespace is written as
        // ##absent.
        if (allowedNamespaces == null) {
            if (disallowedNamespace == null) {
                serializer.emitAttribute("constraint", "any");
            } else {
                serializer.emitAttribute("constraint", "not");
                serializer.emitAttribute("namespaces",
                        (disallowedNamespace.length()==0 ? "##absent" : disallowedNamespace));
            }
        } else {
            serializer.emitAttribute("constraint", "anyOf");
            FastStringBuffer fsb = new FastStringBuffer(200);
            for (Iterator iter = allowedNamespaces.iterator(); iter.hasNext();) {
                if (fsb.length() != 0) {
                    fsb.append(' ');
                }
                String ns = (String)iter.next();
                fsb.append(ns.length() == 0 ? "##absent" : ns);
            }
            serializer.emitAttribute("namespaces", fsb.toString());
        }
        serializer.endElement();
    }

}
