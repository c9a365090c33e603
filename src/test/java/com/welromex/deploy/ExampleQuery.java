/*
 * Hand-written form of the compiled query in the class comment. setExternalVariable stores the raw
 * $min value, and initializeGlobals has to run before process to turn that value into an
 * xs:integer. process counts the element children of the document element whose typed value is at
 * least min, then writes a result element carrying the count to the context's receiver. main hands
 * its arguments to the inherited mainCommand.
 */
package com.welromex.deploy;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.Value;

/**
 * A query as a query compiler would generate it, for
 * <pre>
 * declare variable $min as xs:integer external;
 * &lt;result count="{count(/*&#47;*[. &gt;= $min])}"/&gt;
 * </pre>
 */

public class ExampleQuery extends CompiledUserQuery {

    /**
     * The value as supplied, before atomization. It stays null until a "min" binding arrives.
     */
    private ValueRepresentation minParam;
    /**
     * The value converted to xs:integer. It is set only by initializeGlobals, and process reads
     * it.
     */
    private AtomicValue min;

    public void setExternalVariable(String name, ValueRepresentation value) {
        // Bindings for any other name are ignored.
        if (name.equals("min")) {
            minParam = value;
        }
    }

    public void initializeGlobals(XPathContext context) throws XPathException {
        if (minParam == null) {
            // An unbound $min is reported as the dynamic error XPDY0002.
            dynamicError("No value supplied for required parameter $min", "XPDY0002", context);
        }
        // "as xs:integer" atomizes the argument and casts an untypedAtomic value to the declared type
        AtomicValue v = (AtomicValue)Value.asValue(minParam).itemAt(0).getTypedValue().next();
        // Only the first item is taken. A document <min>11</min> atomizes to untyped "11" and
        // converts to the integer 11.
        min = (AtomicValue)v.convert(BuiltInAtomicType.INTEGER, true, context).asAtomic();
    }

    public void process(XPathContext context) throws XPathException {
        // The cast to NumericValue relies on generalCompare having already cast the untyped child
        // value against the integer min; for example, "10" arrives as the double 10.
        SimpleAtomicComparer ge = new SimpleAtomicComparer() {
            public boolean compare(AtomicValue v1, AtomicValue v2) {
                return ((NumericValue)v1).compareTo(v2) >= 0;
            }
        };
        // getContextNode throws on an absent or atomic context item, so doc is always a node here.
        NodeInfo doc = getContextNode(context.getContextItem());
        // The first element child of the document node is the document element, list in the test
        // document.
        NodeInfo top = (NodeInfo)doc.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT).next();
        int count = 0;
        SequenceIterator children = top.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT);
        for (NodeInfo child; (child = (NodeInfo)children.next()) != null; ) {
            // For the child "10" and min 9, the untyped value is compared as a double: 10 >= 9, so
            // the child is counted.
            if (generalCompare(child.getTypedValue(), SingletonIterator.makeIterator(min), ge, context)) {
                count++;
            }
        }
        SequenceReceiver out = context.getReceiver();
        // Both names are in no namespace and carry untyped annotations. startContent must follow
        // the attribute before endElement closes the empty element.
        out.startElement(namePool.allocate("", "", "result"), StandardNames.XS_UNTYPED, 0, 0);
        out.attribute(namePool.allocate("", "", "count"), StandardNames.XS_UNTYPED_ATOMIC, "" + count, 0, 0);
        out.startContent();
        out.endElement();
    }

    public static void main(String[] args) throws Exception {
        new ExampleQuery().mainCommand(args);
    }
}
