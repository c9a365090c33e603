package com.welromex.sdoc;

import com.welromex.schema.Selection;
import com.welromex.schema.UnionSelection;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Parses the restricted XPath of xs:selector and xs:field into Selections.
 */

public class SelectionParser {

    /**
     * Parse the XPath of an xs:selector or xs:field: paths separated by "|", each an optional
     * ".//" followed by steps separated by "/" ("." or a name test, optionally with "child::"),
     * the last step of a field possibly an attribute ("@" or "attribute::").
     *
     * @param xpath    the XPath text
     * @param resolver resolves the prefixes of name tests (unprefixed names are in no namespace)
     * @param pool     the name pool
     * @param isField  true for xs:field, which may end with an attribute step
     * @return the Selection
     * @throws XPathException if the text is outside the subset
     */

    public static Selection parse(String xpath, NamespaceResolver resolver, NamePool pool, boolean isField)
            throws XPathException {
        Selection result = null;
        String[] paths = xpath.split("\\|", -1);
        for (int p = 0; p < paths.length; p++) {
            String[] tokens = paths[p].split("/", -1);
            List steps = new ArrayList();
            NodeTest attribute = null;
            for (int i = 0; i < tokens.length; i++) {
                String t = tokens[i].trim();
                if (attribute != null) {
                    throw new XPathException("Invalid XPath " + xpath + ": an attribute must be the last step");
                }
                if (t.equals(".")) {
                    // ".//" is allowed only at the start, where it splits into ".", "" and the next step
                    if (i == 0 && tokens.length > 2 && tokens[1].trim().length() == 0) {
                        steps.add(null);
                        i++;
                    }
                } else if (t.startsWith("@") || t.startsWith("attribute::")) {
                    if (!isField) {
                        throw new XPathException("Invalid XPath " + xpath + ": a selector cannot select attributes");
                    }
                    attribute = makeTest(t.substring(t.charAt(0) == '@' ? 1 : 11).trim(), Type.ATTRIBUTE, resolver, pool, xpath);
                } else {
                    steps.add(makeTest(t.startsWith("child::") ? t.substring(7).trim() : t, Type.ELEMENT, resolver, pool, xpath));
                }
            }
            Selection s = new PathSelection(steps, attribute);
            result = (result == null ? s : new UnionSelection(result, s));
        }
        return result;
    }

    private static NodeTest makeTest(String name, int kind, NamespaceResolver resolver, NamePool pool, String xpath)
            throws XPathException {
        if (name.equals("*")) {
            return NodeKindTest.makeNodeKindTest(kind);
        }
        String[] parts;
        if (name.endsWith(":*")) {
            parts = new String[]{name.substring(0, name.length() - 2), null};
        } else {
            try {
                parts = Name10Checker.getInstance().getQNameParts(name);
            } catch (QNameException e) {
                throw new XPathException("Invalid XPath " + xpath + ": " + e.getMessage());
            }
        }
        String uri = resolver.getURIForPrefix(parts[0], false);
        if (uri == null) {
            throw new XPathException("Invalid XPath " + xpath + ": undeclared prefix " + parts[0]);
        }
        return parts[1] == null ? (NodeTest) new NamespaceTest(pool, kind, uri) : new NameTest(kind, uri, parts[1], pool);
    }

    /**
     * Make a Selection from a compiled relative path of child, descendant, descendant-or-self::node(),
     * self::node() and (last) attribute steps.
     *
     * @param exp     the path, an AxisExpression or a PathExpression
     * @param isField true if the path is used as a field (it may then end with an attribute step,
     *                as any path given here may)
     * @return the Selection, or null when the path is outside that subset (the optimizer then
     *         keeps the ordinary evaluation)
     * @throws XPathException never in this version; declared for callers
     */

    public static Selection makePathSelection(Expression exp, boolean isField) throws XPathException {
        List steps = new ArrayList();
        NodeTest attribute = null;
        Expression rest = exp;
        while (rest != null) {
            Expression step = rest;
            rest = null;
            if (step instanceof PathExpression) {
                rest = ((PathExpression) step).getRemainingSteps();
                step = ((PathExpression) step).getFirstStep();
            }
            if (!(step instanceof AxisExpression) || attribute != null) {
                return null;
            }
            NodeTest test = ((AxisExpression) step).getNodeTest();
            if (test == null) {
                test = AnyNodeTest.getInstance();
            }
            switch (((AxisExpression) step).getAxis()) {
                case Axis.CHILD:
                    steps.add(test);
                    break;
                case Axis.DESCENDANT:
                    steps.add(null);
                    steps.add(test);
                    break;
                case Axis.DESCENDANT_OR_SELF:
                case Axis.SELF:
                    // Only node() tests: the step then adds a gap (descendant-or-self) or nothing (self)
                    if (!(test instanceof AnyNodeTest)) {
                        return null;
                    }
                    if (((AxisExpression) step).getAxis() == Axis.DESCENDANT_OR_SELF) {
                        steps.add(null);
                    }
                    break;
                case Axis.ATTRIBUTE:
                    attribute = test;
                    break;
                default:
                    return null;
            }
        }
        return new PathSelection(steps, attribute);
    }

    /**
     * A path of element name tests, where a null entry stands for any number of intermediate
     * elements (a descendant step), optionally ending with an attribute test.
     */

    private static class PathSelection implements Selection {

        private NodeTest[] steps;
        private NodeTest attribute;

        PathSelection(List steps, NodeTest attribute) {
            this.steps = (NodeTest[]) steps.toArray(new NodeTest[steps.size()]);
            this.attribute = attribute;
        }

        public boolean matches(int[] path, int length, int attribute, NamePool pool) {
            if (attribute == -1 ? this.attribute != null
                    : this.attribute == null || !this.attribute.matches(Type.ATTRIBUTE, attribute, -1)) {
                return false;
            }
            return matchFrom(0, path, 0, length);
        }

        private boolean matchFrom(int s, int[] path, int p, int length) {
            if (s == steps.length) {
                return p == length;
            }
            if (steps[s] == null) {
                for (int k = p; k <= length; k++) {
                    if (matchFrom(s + 1, path, k, length)) {
                        return true;
                    }
                }
                return false;
            }
            return p < length && steps[s].matches(Type.ELEMENT, path[p], -1) && matchFrom(s + 1, path, p + 1, length);
        }
    }
}
