package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

/**
 * An assertion on a complex type (xs:assert): an XPath condition that each element of the
 * type must satisfy. The condition is evaluated with the element as the context item.
 */

public class Assertion extends SchemaStructure {

    private String test;
    private NamespaceResolver nsContext;
    private String baseURI;
    private XPathExpression condition;

    public Assertion(SchemaAwareConfiguration config, SourceLocator locator, String test,
                     NamespaceResolver nsContext, String baseURI) {
        setConfiguration(config);
        setLocator(locator);
        this.test = test;
        this.nsContext = nsContext;
        this.baseURI = baseURI;
    }

    /**
     * Get the compiled condition, compiling it on first use with the assertion's namespaces and
     * base URI
     * @throws IllegalArgumentException if the test is not a valid XPath expression
     */

    public synchronized XPathExpression getCondition() {
        if (condition == null) {
            XPathEvaluator evaluator = new XPathEvaluator(getConfiguration());
            IndependentContext env = new IndependentContext(getConfiguration());
            if (nsContext != null) {
                env.setNamespaceResolver(nsContext);
            }
            env.setBaseURI(baseURI);
            evaluator.setStaticContext(env);
            try {
                condition = evaluator.createExpression(test);
            } catch (XPathException err) {
                throw new IllegalArgumentException("Invalid assertion test " + test + ": " + err.getMessage());
            }
        }
        return condition;
    }

    public String getConditionText() {
        return test;
    }

    public NamespaceResolver getNamespaceContext() {
        return nsContext;
    }

    public String getBaseURI() {
        return baseURI;
    }
}
