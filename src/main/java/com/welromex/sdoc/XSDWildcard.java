/*
 * Builds a Wildcard from an xs:any or xs:anyAttribute element. It turns the namespace attribute
 * into allowed or disallowed namespaces and checks processContents. makeParticle wraps the result
 * as an element particle with occurrence bounds for use in content models.
 */
package com.welromex.sdoc;

import com.welromex.schema.ElementWildcard;
import com.welromex.schema.Particle;
import com.welromex.schema.Wildcard;

import java.util.StringTokenizer;

import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:any or xs:anyAttribute wildcard.
 */

public class XSDWildcard extends SchemaElement {

    public Wildcard makeWildcard() throws SchemaException {
        // minOccurs and maxOccurs are accepted only on xs:any, because xs:anyAttribute has no
        // occurrence bounds.
        checkAttributes((getLocalPart().equals("any") ? "minOccurs maxOccurs " : "") + "namespace processContents", "");
        children("");
        Wildcard wildcard = new Wildcard();
        wildcard.setConfiguration(getConfig());
        wildcard.setLocator(this);
        String tns = getSchema().getTargetNamespace();
        String ns = attr("namespace");
        if (ns == null || ns.trim().equals("##any")) {
            // any namespace: the default
        } else if (ns.trim().equals("##other")) {
            // ##other disallows only the schema document's target namespace.
            wildcard.setDisallowedNamespace(tns);
        } else {
            // A list starts from no allowed namespaces and adds each token; for example, "##local
            // urn:a" allows the empty namespace and urn:a.
            wildcard.setNoNamespacesAllowed();
            StringTokenizer tok = new StringTokenizer(ns);
            while (tok.hasMoreTokens()) {
                String t = tok.nextToken();
                if (t.equals("##targetNamespace")) {
                    t = tns;
                } else if (t.equals("##local")) {
                    t = "";
                } else if (t.startsWith("##")) {
                    // Any ## keyword other than ##targetNamespace and ##local is reported as an
                    // error.
                    error("Invalid namespace " + Err.wrap(t) + " in a wildcard");
                }
                wildcard.addAllowedNamespace(t);
            }
        }
        // When processContents is absent, the Wildcard keeps whatever setting it has by default.
        String process = attr("processContents");
        if (process != null) {
            if (!process.equals("strict") && !process.equals("lax") && !process.equals("skip")) {
                error("The value of processContents must be strict, lax or skip");
            }
            wildcard.setProcessContents(process);
        }
        return wildcard;
    }

    /**
     * Combines the wildcard with the element's minOccurs and maxOccurs to make a particle for
     * xs:any in a content model.
     */
    protected Particle makeParticle() throws SchemaException {
        ElementWildcard particle = new ElementWildcard();
        particle.setConfiguration(getConfig());
        particle.setLocator(this);
        particle.setWildcard(makeWildcard());
        setOccurrences(particle);
        return particle;
    }
}
