package com.welromex.extra;

import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The Projector is a filter that can be inserted between a document parser and a tinyTree builder in order
 * to eliminate selected nodes from the tree as it is built. Nodes are retained only if they are reached
 * by the paths of the supplied path map.
 */

public class Projector extends ProxyReceiver {

    /**
     * One entry per open element plus the initial root entry, so that the stack depth is always
     * level + 1.
     */
    private Stack pathPositionStack;
    /**
     * One Boolean per open element; index i belongs to the element at level i + 1.
     */
    private Stack isCopiedStack;
    private int level = 0;
    /**
     * This is the level of the element whose whole subtree is being copied; Integer.MAX_VALUE
     * means no such element is open.
     */
    private int copyAllLevel = Integer.MAX_VALUE;
    private int inputNodes = 0;
    private int outputNodes = 0;
    private boolean displayStatistics = false;

    // Stacks for best-efforts namespace fixup
    private int[] nsStack = new int[20];
    private int nsStackTop = 0;
    private int[] nsCountStack = new int[20];

    /**
     * Create a projector, given the view that defines the paths to be projected.
     *
     * @param pathMapRoot the root of the tree representing the projection paths
     */
    public Projector(PathMap.PathMapRoot pathMapRoot) {
        pathPositionStack = new Stack();
        isCopiedStack = new Stack();
        pathPositionStack.push(new PathMap.PathMapNodeSet(pathMapRoot));

    }

    /**
     * Set the pipeline configuration; statistics are displayed if the configuration has timing enabled.
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        displayStatistics = pipe.getConfiguration().isTiming();
    }

    /**
     * Start of an element
     *
     * @param nameCode   integer code identifying the name of the element within
     *                   the name pool.
     * @param typeCode   integer code identifying the element's type within the name pool.
     * @param properties properties of the element node
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        level++;
        inputNodes++;
        // namespace() writes nsCountStack[level - 1], so capacity must reach level. When the depth
        // exceeds the capacity, it doubles, for example from 20 to 40.
        if (level > nsCountStack.length) {
            int[] counts2 = new int[nsCountStack.length * 2];
            System.arraycopy(nsCountStack, 0, counts2, 0, nsCountStack.length);
            nsCountStack = counts2;
        }
        boolean elementCopied = false;
        // Strictly deeper than the element that switched on copy-all, so every descendant is
        // copied with no path matching.
        if (level > copyAllLevel) {
            super.startElement(nameCode, typeCode, locationId, properties);
            elementCopied = true;
            // This placeholder keeps the stack depth in step with level. It is never peeked,
            // because peeks happen only when level <= copyAllLevel.
            pathPositionStack.push("dummy");
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            PathMap.PathMapNodeSet newState = new PathMap.PathMapNodeSet();
            boolean foundMatch = false;
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMap.PathMapArc arc = pathMapArcs[arcIndex];
                    AxisExpression step = arc.getStep();
                    NodeTest test = step.getNodeTest();
                    // The mask reduces the name code to its fingerprint before testing.
                    if (test.matches(Type.ELEMENT, nameCode & NamePool.FP_MASK, typeCode)) {
                        foundMatch = true;
                        PathMap.PathMapNode target = arc.getTarget();
                        newState.add(target);
                        // An atomized or returnable target needs its whole subtree, so copying of
                        // everything below this level is switched on.
                        if (target.isAtomized() || target.isReturnable()) {
                            copyAllLevel = level;
                        }
                    }
                    if (step.getAxis() == Axis.DESCENDANT) {
                        // don't advance the pointer, so we remain looking for a match
                        newState.add(pathNode);
                    }
                }
            }
            // This is pushed even when empty. An element with no match is not emitted, but its
            // children are still tested against this state.
            pathPositionStack.push(newState);
            if (foundMatch) {
                // the element matches at least one arc
                super.startElement(nameCode, typeCode, locationId, properties);
                elementCopied = true;
            }
        }

        if (elementCopied) {
            outputNodes++;
            // Output any namespace declarations that belong to ancestors. The ones that belong to this element
            // come next; but the attributes come in between. So we only output the ancestor-namespaces now.
            int pendingNamespaces = 0;
            // The walk runs from the parent (index level - 2) upward, stopping at the nearest
            // copied ancestor. It sums the namespaces held by the uncopied ancestors in between,
            // which are the top entries of nsStack.
            for (int i = level-2; i >= 0; i--) {
                if ((Boolean)isCopiedStack.get(i)) {
                    break;
                }
                pendingNamespaces += nsCountStack[i];
            }
            // Now pendingNamespaces holds the number of namespaces we want to emit
            for (int i = nsStackTop-pendingNamespaces; i<nsStackTop; i++) {
                // Check whether this namespace has already been declared on a following element
                // belonging to the same ancestor
                boolean duplicate = false;
                for (int j=i+1; j<nsStackTop; j++) {
                    // When a later entry has the same upper 16 bits, this entry is skipped, so
                    // only the later (nearer) declaration is emitted.
                    if ((nsStack[j] & 0xffff0000) == (nsStack[i] & 0xffff0000)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    super.namespace(nsStack[i], 0);
                }
            }

        }
        // This is pushed only after the ancestor scan above, so that scan sees ancestors only.
        isCopiedStack.push(Boolean.valueOf(elementCopied));
    }

    /**
     * Handle an attribute event.
     *
     * @param nameCode   The name code of the attribute name
     * @param typeCode   The type annotation of the attribute
     * @param value      The string value of the attribute value
     * @param properties Bit significant value. The following bits are defined:
     *                   <dl>
     *                   <dt>DISABLE_ESCAPING</dt><dd>Disable escaping for this attribute</dd>
     *                   <dt>NO_SPECIAL_CHARACTERS</dt><dd>Attribute value contains no special characters</dd>
     *                   </dl>
     * @throws net.sf.saxon.trans.XPathException
     */
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.attribute(nameCode, typeCode, value, locationId, properties);
            outputNodes++;
        } else if ((Boolean)isCopiedStack.peek()) {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMap.PathMapArc arc = pathMapArcs[arcIndex];
                    AxisExpression step = arc.getStep();
                    NodeTest test = step.getNodeTest();
                    if (test.matches(Type.ATTRIBUTE, nameCode & NamePool.FP_MASK, typeCode)) {
                        super.attribute(nameCode, typeCode, value, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handle a namespace event. If the current element is not copied, the namespace is held
     * on a stack so it can be emitted on a copied descendant.
     * @param namespaceCode  Integer code identifying the namespace URI and prefix
     * @param properties     The properties of the original element node
     */
    public void namespace(int namespaceCode, int properties) throws XPathException {
        // This checks whether the current element was copied; if not, the namespace is held for a
        // copied descendant.
        if ((Boolean)isCopiedStack.peek()) {
            super.namespace(namespaceCode, properties);
        } else {
            if (nsStack.length <= nsStackTop) {
                int[] stack2 = new int[nsStack.length * 2];
                // Only the nsStackTop live entries need copying into the doubled array.
                System.arraycopy(nsStack, 0, stack2, 0, nsStackTop);
                nsStack = stack2;
            }
            nsStack[nsStackTop++] = namespaceCode;
            // This counts against the current element, so endElement can pop exactly this many
            // entries.
            nsCountStack[level-1]++;
        }
    }



    /**
     * Character data
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        inputNodes++;
        // Uses >= so that text directly inside the element that switched on copy-all is copied as
        // well.
        if (level >= copyAllLevel) {
            super.characters(chars, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMap.PathMapArc arc = pathMapArcs[arcIndex];
                    AxisExpression step = arc.getStep();
                    NodeTest test = step.getNodeTest();
                    // Text nodes have no name, so -1 is passed for both the name and the type.
                    if (test.matches(Type.TEXT, -1, -1)) {
                        super.characters(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handle a comment event.
     * @param chars      The content of the comment
     * @param locationId The location of the comment in the source
     * @param properties Bit significant properties of the comment
     * @throws XPathException
     */
    public void comment (CharSequence chars, int locationId, int properties) throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.comment(chars, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMap.PathMapArc arc = pathMapArcs[arcIndex];
                    AxisExpression step = arc.getStep();
                    NodeTest test = step.getNodeTest();
                    if (test.matches(Type.COMMENT, -1, -1)) {
                        super.comment(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handle a processing instruction.
     */

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.processingInstruction(target, data, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMap.PathMapArc arc = pathMapArcs[arcIndex];
                    AxisExpression step = arc.getStep();
                    NodeTest test = step.getNodeTest();
                    // The target is matched as a name with an empty prefix and an empty URI.
                    int fp = getNamePool().allocate("", "", target);
                    if (test.matches(Type.PROCESSING_INSTRUCTION, fp, -1)) {
                        super.processingInstruction(target, data, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    /**
     * End of an element.
     */

    public void endElement() throws XPathException {
        // The pops must mirror the pushes in startElement, one entry on each stack per element.
        boolean wasCopied = (Boolean)isCopiedStack.pop();
        if (wasCopied) {
            super.endElement();
        }
        pathPositionStack.pop();
        level--;
        // Closing the element that switched on copy-all turns it off.
        if (level < copyAllLevel) {
            copyAllLevel = Integer.MAX_VALUE;
        }

        // Clear the namespaces for this element on the namespace stack
        nsStackTop -= nsCountStack[level];
        nsCountStack[level] = 0;

    }

    /**
     * End of document
     */

    public void endDocument() throws XPathException {
        if (displayStatistics) {
            outputStatistics(System.err);
        }
        super.endDocument();
    }

    public void outputStatistics(PrintStream out) {
        out.println("Document projection for " + getSystemId());
        // This uses integer arithmetic: 3 output nodes of 7 gives 100 - 300/7 = 100 - 42 = 58%. It
        // throws ArithmeticException if no input nodes were seen.
        out.println("-- Input nodes " + inputNodes +
                            "; output nodes " + outputNodes +
                            "; reduction = " + (100 - 100*outputNodes/inputNodes) + "%");
    }

    /**
     * Arguments are the source file, then "xpath" or "xquery", then the XPath text or the query
     * file name.
     */
    public static void main(String[] args) throws Exception {
        Configuration config = new Configuration();
        StreamSource source = new StreamSource(new File(args[0]));

        Expression exp;

        if (args[1].equals("xpath")) {
            XPathEvaluator xpath = new XPathEvaluator(config);
            XPathExpression xpexp = xpath.createExpression(args[2]);
            exp = xpexp.getInternalExpression();
        } else if (args[1].equals("xquery")) {
            StaticQueryContext sqc = new StaticQueryContext(config);
            sqc.setBaseURI(new File(args[2]).toURI().toString());
            XQueryExpression xqe = sqc.compileQuery(new FileReader(args[2]));
            exp = xqe.getExpression();
        } else {
            throw new IllegalArgumentException("second argument must be xpath or xquery");
        }

        PathMap initialPath = new PathMap(exp);
        PathMap.PathMapRoot contextRoot = null;
        PathMap.PathMapRoot[] roots = initialPath.getPathMapRoots();
        // Each root is reduced to downward axes. Only a root whose expression is a RootExpression
        // can drive projection, and the first such root is kept.
        for (int i=0; i<roots.length; i++) {
            PathMap.PathMapRoot newRoot = initialPath.reduceToDownwardsAxes(roots[i]);
            if (newRoot.getRootExpression() instanceof RootExpression) {
                if (contextRoot != null) {
                    System.err.println("*** More than one root matches!!!");
                } else {
                    contextRoot = newRoot;
                }
            }
        }
        initialPath.diagnosticDump(System.err);
        if (contextRoot == null) {
            System.err.println("*** No path for context document!!!");
            return;
        }

        StreamResult result = new StreamResult(System.out);
        Properties props = new Properties();
        props.setProperty("method", "xml");
        props.setProperty("indent", "yes");

        PipelineConfiguration pipe = config.makePipelineConfiguration();

        Receiver serializer = config.getSerializerFactory().getReceiver(result, pipe, props);

        Projector projector = new Projector(contextRoot);
        projector.setPipelineConfiguration(pipe);
        projector.setUnderlyingReceiver(serializer);

        // The source is parsed and its events pass through the projector into the indenting
        // serializer on standard output.
        new Sender(pipe).send(source, projector);
    }
}
