/*
 * Extends the Saxon Optimizer with rewrites of compiled expressions: choosing a general-comparison
 * class, streaming copy of doc()-rooted paths, turning filter predicates into internal key lookups
 * or indexed filters, conditional document sorting, inlining small user functions, extracting
 * global variables, and turning long choose chains into a switch. Most methods return a rewritten
 * expression, or their input or null when a precondition fails, so a caller can always fall back
 * to the unoptimized form. Filters reach key conversion through two paths:
 * convertPathExpressionToKey for absolute paths, and tryIndexedFilter, which first walks through
 * variable bindings and wrappers. convertFilterExpressionToKey registers a new key definition with
 * the executable's key manager and then builds the call that uses it. Progress and refusals are
 * reported through trace.
 */
package com.welromex.extra;

import com.welromex.schema.Selection;
import com.welromex.schema.UnionSelection;
import com.welromex.sdoc.SelectionParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison10;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Document;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.instruct.Choose;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.GlobalVariableDefinition;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.sort.ConditionalSorter;
import net.sf.saxon.sort.DocumentSorter;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

public class OptimizerSA extends Optimizer {

    public OptimizerSA(Configuration config) {
        super(config);
    }

    /**
     * Make a general comparison
     *
     * @param lhs               The left hand operand
     * @param op                The operator
     * @param rhs               The right hand operand
     * @param backwardsCompatible true if XPath 1.0 compatibility is required
     * @return a BinaryExpression representing the comparison
     */

    public BinaryExpression makeGeneralComparison(Expression lhs, int op, Expression rhs, boolean backwardsCompatible) {
        // The XPath 1.0 comparison class is used whenever compatibility is requested, whatever the
        // operator or cardinalities.
        if (backwardsCompatible) {
            return new GeneralComparison10(lhs, op, rhs);
        }
        // The = operator gets a GeneralComparisonSA only when both operands may yield many items.
        // Other operators, or a singleton on either side, fall through to a plain
        // GeneralComparison.
        if (op == Token.EQUALS) {
            boolean many0 = Cardinality.expectsMany(lhs);
            boolean many1 = Cardinality.expectsMany(rhs);
            // For example $a = $b with two node sequences gives GeneralComparisonSA, while $a = 3
            // gives GeneralComparison because the right side is a singleton.
            if (many0 && many1) {
                return new GeneralComparisonSA(lhs, op, rhs);
            }
        }
        return new GeneralComparison(lhs, op, rhs);
    }

    /**
     * Make optimizations for a copy() expression
     *
     * @param select the expression in the "copy" instruction
     * @return the optimized expression, or null if no optimization is possible
     * @throws XPathException if optimization fails
     */

    public Expression optimizeCopy(Expression select) throws XPathException {
        // The base optimizer gets the first chance; a null from it means it made no rewrite, so
        // the streaming attempt follows.
        Expression e = super.optimizeCopy(select);
        if (e != null) {
            return e;
        }
        // Streaming copy is only tried when the configuration reports multithreading; otherwise
        // the copy stays unoptimized.
        if (!config.isMultiThreading()) {
            return null;
        }
        Expression result = optimizeStreamingCopy(select);
        // Only success is traced here; each refusal is traced with its reason inside
        // optimizeStreamingCopy.
        if (result != null) {
            trace("Using streaming copy");
        }
        return result;
    }

    /**
     * Checks, in order: select is a path; its items are all elements or all attributes; its first
     * step calls doc() or document(); any trailing predicate stays inside the selected subtree;
     * and the remaining steps form a Selection. It returns null at the first failure, otherwise a
     * StreamingCopy from the start document, selection and filter.
     */
    public Expression optimizeStreamingCopy(Expression select) throws XPathException {
        if (!(select instanceof PathExpression)) {
            trace("Cannot use streaming copy: not a path expression");
            return null;
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        ItemType type = select.getItemType(th);
        // A type that mixes elements and attributes is a subtype of neither test, so it is
        // rejected.
        if (!th.isSubType(type, NodeKindTest.ELEMENT) && !th.isSubType(type, NodeKindTest.ATTRIBUTE)) {
            trace("Cannot use streaming copy: must be either all-elements or all-attributes");
            return null;
        }
        PathExpression pexp = (PathExpression) select;
        Expression start = pexp.getFirstStep();
        if (!(start instanceof Doc) && !(start instanceof Document)) {
            trace("Cannot use streaming copy: path must start with call on doc() or document()");
            return null;
        }
        Expression rest = pexp.getRemainingSteps();
        // The default filter is constant true, so when no predicate is found every node the
        // selection matches passes.
        Expression filter = Literal.makeLiteral(BooleanValue.TRUE);
        if (rest instanceof PathExpression) {
            // Unions inside the remaining steps are pulled up first, so each branch becomes its
            // own path that makeSelection can handle.
            rest = promoteUnion((PathExpression) rest);
        }
        FilterExpression fexp = null;
        // A trailing predicate is taken directly from a FilterExpression or lifted out of a path;
        // convertToFilterExpression returns null for positional predicates, and the steps are then
        // used with the true filter.
        if (rest instanceof FilterExpression) {
            fexp = (FilterExpression) rest;
        } else if (rest instanceof PathExpression) {
            fexp = convertToFilterExpression((PathExpression) rest, config.getTypeHierarchy());
        }
        if (fexp != null) {
            filter = fexp.getFilter();
            if (!ExpressionTool.isSubtreeExpression(filter)) {
                trace("Cannot use streaming copy: filter looks outside subtree");
                return null;
            }
            // The predicate is kept separately, so the selection is built from the steps without
            // it.
            rest = fexp.getBaseExpression();
        }
        Selection selection = makeSelection(rest);
        if (selection == null) {
            trace("Cannot use streaming copy: (unspecified reason)");
            return null;
        }
        return new StreamingCopy(start, selection, filter);
    }

    /**
     * Rewrites start/(a|b|c) as ((start/a | start/b) | start/c) for the union operator. The tail is
     * processed before the head. Each operand after the first gets its own copy of start, so no
     * subtree is shared between branches. With fewer than two operands the path is returned as is.
     */
    private static Expression promoteUnion(PathExpression path) {
        Expression start = path.getStartExpression();
        Expression rest = path.getRemainingSteps();
        if (rest instanceof PathExpression) {
            rest = promoteUnion((PathExpression) rest);
        }
        // Operands come from the tail after any deeper unions in it have been promoted.
        List operands = new ArrayList(3);
        gatherUnionOperands(rest, operands);
        if (operands.size() < 2) {
            return path;
        }
        // The first operand uses the original start and later ones use copies. For start/(a|b|c)
        // the operands are [a, b, c], and the loop builds start/a, then (start/a | start'/b), then
        // ((start/a | start'/b) | start''/c).
        Expression p = new PathExpression(start, (Expression) operands.get(0));
        for (int i = 1; i < operands.size(); i++) {
            p = new VennExpression(p, Token.UNION, new PathExpression(start.copy(), (Expression) operands.get(i)));
        }
        return p;
    }

    /**
     * Flattens a tree of union operators into the list, left operand before right, so (a|b)|c
     * gives [a, b, c]. Intersect, except and every other expression are added as single leaves.
     */
    private static void gatherUnionOperands(Expression exp, List list) {
        if (exp instanceof VennExpression && ((VennExpression) exp).getOperator() == Token.UNION) {
            Expression[] operands = ((VennExpression) exp).getOperands();
            gatherUnionOperands(operands[0], list);
            gatherUnionOperands(operands[1], list);
            return;
        }
        list.add(exp);
    }

    /**
     * Returns null if any branch of a union tree is neither a path nor an axis step, so
     * one unsupported branch rejects the whole union.
     */
    private static Selection makeSelection(Expression exp) throws XPathException {
        if (exp instanceof VennExpression && ((VennExpression) exp).getOperator() == Token.UNION) {
            Expression[] operands = ((VennExpression) exp).getOperands();
            // Both branches are built before the null test, so a failing left branch still
            // triggers the recursion on the right.
            Selection s0 = makeSelection(operands[0]);
            Selection s1 = makeSelection(operands[1]);
            if (!(s0 == null || s1 == null)) {
                return new UnionSelection(s0, s1);
            }
            return null;
        } else if ((exp instanceof PathExpression) || (exp instanceof AxisExpression)) {
            // Path and axis branches go to SelectionParser; whatever it returns, null included, is
            // passed through.
            return SelectionParser.makePathSelection(exp, false);
        } else {
            return null;
        }
    }

    /**
     * Create a closure to deliver the value of a variable, function parameter, or other saved
     * expression. Values that are to be indexed are evaluated eagerly into an IndexedValue.
     *
     * @param expression The expression for whose value we need the closure
     * @param ref        How the value of the expression will be used: 1 for a single reference,
     *                   FilterExpression.FILTERED when the value is to be indexed
     * @param context    the dynamic evaluation context
     * @return the closure
     * @throws XPathException if evaluation of the expression fails
     */

    public Value makeClosure(Expression expression, int ref, XPathContext context) throws XPathException {
        // A reference count of 1 gives a plain Closure. FILTERED means the value will be indexed, so
        // it is evaluated eagerly into an IndexedValue. Any other count gives a MemoClosure.
        if (ref == 1) {
            return new Closure();
        }
        if (ref == FilterExpression.FILTERED) {
            // The expression is iterated at once here, so an evaluation error is raised during
            // this call rather than on later use of the value.
            return new IndexedValue(expression.iterate(context));
        }
        return new MemoClosure();
    }

    /**
     * Both branches evaluate eagerly from a single iteration of the expression; only values marked
     * FILTERED are wrapped in an IndexedValue instead of a plain SequenceExtent.
     */
    public ValueRepresentation makeSequenceExtent(Expression expression, int ref, XPathContext context) throws XPathException {
        if (ref == FilterExpression.FILTERED) {
            return new IndexedValue(expression.iterate(context));
        }
        return SequenceExtent.makeSequenceExtent(expression.iterate(context));
    }

    /**
     * Returns null unless the path can be made absolute. The steps after the root must then end in
     * a predicate, either directly as a FilterExpression, whose and-combined predicate is split,
     * or lifted out of a path; the resulting filter goes to convertFilterExpressionToKey with the
     * root step as the document.
     */
    public Expression convertPathExpressionToKey(PathExpression pathExp, ExpressionVisitor visitor) throws XPathException {
        FilterExpression f;
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        PathExpression p = pathExp.tryToMakeAbsolute(th);
        if (p != null) {
            Expression match = p.getRemainingSteps();
            f = null;
            if (match instanceof FilterExpression) {
                f = (FilterExpression) match;
                if (f.getFilter() instanceof BooleanExpression) {
                    // For [a and b] the result is base[a][b], so the outermost predicate tested
                    // first for indexing is b, and [a] is reached through
                    // tryConvertingInnerPredicate.
                    f = expandComplexFilter(f.getBaseExpression(), f.getFilter());
                }
            } else if (match instanceof PathExpression) {
                f = convertToFilterExpression((PathExpression) match, th);
            }
            if (f != null) {
                return convertFilterExpressionToKey(f, visitor, p.getFirstStep());
            }
        }
        return null;
    }

    /**
     * Key conversion is tried first. Otherwise, a filter over a variable bound either by a let
     * inside a looping subexpression, or by a user function parameter in a looping context, is
     * marked as indexed and becomes an IndexedFilterExpression. Every other case, and any
     * XPathException, returns the filter unchanged.
     */
    public Expression tryIndexedFilter(FilterExpression f, ExpressionVisitor visitor, boolean indexFirstOperand) {
        try {
            Expression k = tryToConvertFilterExpressionToKey(f, visitor);
            if (k != null) {
                return k;
            }
            if (!(f.getBaseExpression() instanceof VariableReference)) {
                return f;
            }
            Binding binding = ((VariableReference) f.getBaseExpression()).getBinding();
            if ((binding instanceof LetExpression) && visitor.isLoopingSubexpression((LetExpression) binding)) {
                ((LetExpression) binding).setIndexedVariable();
                return new IndexedFilterExpression((VariableReference) f.getBaseExpression(), (ComparisonExpression) f.getFilter(), indexFirstOperand);
            } else if (!(binding instanceof UserFunctionParameter) || !visitor.isLoopingSubexpression(null)) {
                return f;
            } else {
                ((UserFunctionParameter) binding).setIndexedVariable(true);
                return new IndexedFilterExpression((VariableReference) f.getBaseExpression(), (ComparisonExpression) f.getFilter(), indexFirstOperand);
            }
        } catch (XPathException e) {
            return f;
        }
    }

    private Expression tryToConvertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor) throws XPathException {
        Expression base = f.getBaseExpression();
        while (true) {
            if (base instanceof PathExpression) {
                PathExpression path = (PathExpression) base;
                TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
                PathExpression p = path.tryToMakeAbsolute(th);
                // A path that cannot be made absolute has no document to index, so no key is
                // possible.
                if (p == null) {
                    return null;
                }
                Expression doc = p.getFirstStep();
                return convertFilterExpressionToKey(f, visitor, doc);
            } else if (base instanceof VariableReference) {
                Binding binding = ((VariableReference) base).getBinding();
                if (binding instanceof LetExpression) {
                    base = ((LetExpression) binding).getSequence();
                } else {
                    // Variables bound by anything other than a let, such as function parameters or
                    // globals, end the search.
                    return null;
                }
            } else if (base instanceof DocumentSorter) {
                base = ((DocumentSorter) base).getBaseExpression();
            } else if (base instanceof LazyExpression) {
                base = ((LazyExpression) base).getBaseExpression();
            } else if (base instanceof FilterExpression) {
                return tryToConvertFilterExpressionToKey((FilterExpression) base, visitor);
            } else {
                return null;
            }
        }
    }

    /**
     * Builds an internal key from the filter's base path (what is indexed) and one comparison
     * operand (the key value), then replaces the filter with a key() call that uses the other
     * operand. The predicate is split if it is and-combined. A non-indexable outermost predicate
     * is passed to the inner one unless it is positional.
     */
    private Expression convertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor, Expression doc) throws XPathException {
        if (f.getFilter() instanceof BooleanExpression) {
            f = expandComplexFilter(f.getBaseExpression(), f.getFilter());
        }
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        int indexableFlag = isIndexableFilter(f.getFilter());
        if (indexableFlag == 0) {
            if (f.isPositional(th)) {
                return null;
            }
            return tryConvertingInnerPredicate(f, visitor, doc);
        }
        // A flag of 1 makes operand 0 the use expression and -1 makes operand 1 the use
        // expression. In [@code = $c], @code depends on the focus, so the flag is 1, use is @code
        // and value is $c.
        boolean indexFirstOperand = indexableFlag > 0;
        Expression path = f.getBaseExpression();
        // The base path may depend only on the context item and context document. Otherwise the
        // inner predicate is tried instead.
        if ((path.getDependencies() & ~(StaticProperty.DEPENDS_ON_CONTEXT_ITEM | StaticProperty.DEPENDS_ON_CONTEXT_DOCUMENT)) != 0) {
            return tryConvertingInnerPredicate(f, visitor, doc);
        }
        ComparisonExpression fc = (ComparisonExpression) f.getFilter();
        Expression[] operands = fc.getOperands();
        Expression use = operands[indexFirstOperand ? 0 : 1];
        Expression value = operands[indexFirstOperand ? 1 : 0];
        // The use expression may depend only on the context item, since it is evaluated once per
        // indexed node when the key is built.
        if ((use.getDependencies() & ~StaticProperty.DEPENDS_ON_CONTEXT_ITEM) != 0) {
            return null;
        }
        int props = path.getSpecialProperties();
        // The path must be non-creative and select from a single document. If it is not known to
        // be ordered, a DocumentSorter is added before the path is handed to PathFinder.
        if ((props & StaticProperty.NON_CREATIVE) == 0 || (StaticProperty.SINGLE_DOCUMENT_NODESET & props) == 0) {
            return null;
        }
        if ((props & StaticProperty.ORDERED_NODESET) == 0) {
            DocumentSorter sorter = new DocumentSorter(path);
            ExpressionTool.copyLocationInfo(path, sorter);
            path = sorter;
        }
        // The path that may have been wrapped in a sorter becomes the match side of the key
        // definition.
        PathFinder pathFinder = new PathFinder(path);
        ItemType useType = use.getItemType(th);
        if (!useType.isAtomicType()) {
            // A node-valued use such as @code is atomized and simplified, and its type is read
            // again. A result of an external object type gives up on the key.
            use = new Atomizer(use, visitor.getConfiguration()).simplify(visitor);
            ExpressionTool.copyLocationInfo(f, use);
            useType = use.getItemType(th);
            if (((AtomicType) useType).isExternalType()) {
                return null;
            }
        }
        boolean convertUntypedToOther = fc.convertsUntypedToOther();
        // When both sides are anyAtomicType nothing is converted. Otherwise an untyped or generic
        // side is cast to the other side's specific non-string type, with numeric types widened to
        // double. For example, an untypedAtomic @price compared with an xs:integer has its key
        // values converted to xs:double.
        if (convertUntypedToOther) {
            ItemType valueType = value.getItemType(th).getAtomizedItemType();
            if (!useType.equals(BuiltInAtomicType.ANY_ATOMIC) || !valueType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                if ((useType.equals(BuiltInAtomicType.ANY_ATOMIC) || useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) && !valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !th.isSubType(valueType, BuiltInAtomicType.STRING)) {
                    AtomicType targetType = (AtomicType) valueType;
                    if (th.isSubType(targetType, BuiltInAtomicType.NUMERIC)) {
                        targetType = BuiltInAtomicType.DOUBLE;
                    }
                    use = new AtomicSequenceConverter(use, targetType);
                } else if ((valueType.equals(BuiltInAtomicType.ANY_ATOMIC) || valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) && !useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !th.isSubType(useType, BuiltInAtomicType.STRING)) {
                    AtomicType targetType = (AtomicType) useType;
                    if (th.isSubType(targetType, BuiltInAtomicType.NUMERIC)) {
                        targetType = BuiltInAtomicType.DOUBLE;
                    }
                    value = new AtomicSequenceConverter(value, targetType);
                }
            }
        }
        // Without an executable there is nowhere to register the key, so a message is printed to
        // standard error and the filter is left as it is.
        Executable exec = visitor.getExecutable();
        if (exec == null) {
            System.err.println("Internal problem prevents optimization using an index: please report");
            return null;
        }
        String defaultCollationName = visitor.getStaticContext().getDefaultCollationName();
        KeyDefinition key = new KeyDefinition(pathFinder, use, defaultCollationName, visitor.getExecutable().getNamedCollation(defaultCollationName));
        // The key records the primitive type of the use values; the cast requires that primitive
        // type to be built in.
        key.setIndexedItemType((BuiltInAtomicType) useType.getPrimitiveItemType());
        key.setConvertUntypedToOther(convertUntypedToOther);
        // The generated name is saxon:kk followed by the current count of key definitions plus
        // 100. For example, with three definitions already registered it is saxon:kk103.
        StructuredQName keyName = new StructuredQName("saxon", NamespaceConstant.SAXON, "kk" + (exec.getKeyManager().getNumberOfKeyDefinitions() + 100));
        ForExpression forExp;
        if (f.getFilter() instanceof ValueComparison) {
            // Only the value comparison eq asks for strict comparison; general comparisons leave
            // the default.
            key.setStrictComparison(true);
        }
        try {
            exec.getKeyManager().addKeyDefinition(keyName, key, visitor.getConfiguration());
        } catch (XPathException err) {
            // A registration failure becomes an AssertionError, which the XPathException handler
            // in tryIndexedFilter does not catch.
            throw new AssertionError(err);
        }
        // The key is fetched back by name after registration, so the call refers to the set the
        // key manager holds.
        KeyDefinitionSet keySet = exec.getKeyManager().getKeyDefinitionSet(keyName);
        Expression call;
        // When doc is not known to be exactly one document, the key is called once per document
        // inside a for-loop over the documents in document order. An unordered doc gets a sorter.
        if (doc.getCardinality() != StaticProperty.EXACTLY_ONE) {
            forExp = new ForExpression();
            forExp.setRequiredType(SequenceType.makeSequenceType(doc.getItemType(th), doc.getCardinality()));
            // The loop variable gets a generated name from the for-expression's hash code, and its
            // required type repeats the document expression's item type and cardinality.
            forExp.setVariableQName(new StructuredQName("dd", NamespaceConstant.SAXON, "dd" + forExp.hashCode()));
            Expression docs = doc;
            if ((docs.getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
                docs = new DocumentSorter(docs);
            }
            forExp.setSequence(docs);
            LocalVariableReference docVar = new LocalVariableReference(forExp);
            // Each iteration calls the key with the same value but with the current document, so
            // results are grouped per document in document order.
            call = KeyFn.internalKeyCall(keySet, keyName.getDisplayName(), value, docVar);
            forExp.setAction(call);
            call = forExp;
        } else {
            // With exactly one document the key is called directly on it and no loop is needed.
            call = KeyFn.internalKeyCall(keySet, keyName.getDisplayName(), value, doc);
        }
        ExpressionTool.copyLocationInfo(f, call);
        trace("Replaced filter expression with call to key function: ", call);
        return call;
    }

    /**
     * For P[a][b] where [b] cannot be indexed, P[a] is turned into a key call and [b] is applied
     * to its result. Because convertFilterExpressionToKey calls back here, deeper predicates are
     * tried in turn. It returns null when the base is not a filter or no inner predicate converts.
     */
    private Expression tryConvertingInnerPredicate(FilterExpression f, ExpressionVisitor visitor, Expression doc) throws XPathException {
        Expression base = f.getBaseExpression();
        if (base instanceof FilterExpression) {
            Expression pred = f.getFilter();
            Expression k = convertFilterExpressionToKey((FilterExpression) base, visitor, doc);
            if (k != null) {
                FilterExpression kf = new FilterExpression(k, pred);
                ExpressionTool.copyLocationInfo(f, kf);
                return kf;
            }
        }
        return null;
    }

    /**
     * Lifts a trailing predicate to the outside of a right-nested path, so a/b/c[p] becomes
     * (a/b/c)[p]. The leading steps are collected until the tail is no longer a path. That tail
     * must be a non-positional filter, otherwise the result is null; a predicate on a middle step,
     * as in a/b[p]/c, also gives null.
     */
    public FilterExpression convertToFilterExpression(PathExpression pathExp, TypeHierarchy th) throws XPathException {
        Expression head = pathExp.getFirstStep();
        Expression tail = pathExp.getRemainingSteps();
        List path = new ArrayList(3);
        path.add(head);
        while (tail instanceof PathExpression) {
            head = ((PathExpression) tail).getFirstStep();
            path.add(head);
            tail = ((PathExpression) tail).getRemainingSteps();
        }
        if (!(tail instanceof FilterExpression) || ((FilterExpression) tail).isPositional(th)) {
            return null;
        }
        Expression predicate = ((FilterExpression) tail).getFilter();
        Expression last = ((FilterExpression) tail).getBaseExpression();
        // This records whether the base was itself filtered, as in c[q][p], before the steps are
        // wrapped around it. In that case the rebuilt path is converted again so [q] is lifted as
        // well.
        boolean repeat = last instanceof FilterExpression;
        // Wrapping from the last collected step to the first rebuilds the same right-nested shape:
        // the steps [a, b] and base c give a/(b/c).
        for (int i = path.size() - 1; i >= 0; i--) {
            last = new PathExpression((Expression) path.get(i), last);
        }
        if (last instanceof PathExpression && repeat) {
            FilterExpression e = convertToFilterExpression((PathExpression) last, th);
            if (e != null) {
                last = e;
            }
        }
        if (predicate instanceof BooleanExpression) {
            return expandComplexFilter(last, predicate);
        }
        FilterExpression fe = new FilterExpression(last, predicate);
        ExpressionTool.copyLocationInfo(pathExp, fe);
        trace("Moved predicate to outer level of path expression: ", fe);
        return fe;
    }

    /**
     * Applies each and-component as its own predicate in list order, so base[x and y and z]
     * becomes base[x][y][z]. It returns the outermost filter, which holds the last component.
     */
    private FilterExpression expandComplexFilter(Expression base, Expression predicate) {
        List list = new ArrayList(4);
        BooleanExpression.listAndComponents(predicate, list);
        for (int i = 0; i < list.size(); i++) {
            FilterExpression fe = new FilterExpression(base, (Expression) list.get(i));
            ExpressionTool.copyLocationInfo(base, fe);
            base = fe;
        }
        trace("Split composite predicate into multiple predicates: ", base);
        return (FilterExpression) base;
    }

    public int isIndexableFilter(Expression filter) {
        if (filter instanceof ComparisonExpression) {
            // Only the eq operator is considered. Every other operator gives 0.
            if (((ComparisonExpression) filter).getSingletonOperator() != Token.FEQ) {
                return 0;
            }
            return isIndexableComparison((ComparisonExpression) filter);
        }
        return 0;
    }

    /**
     * Returns 1 when operand 0 depends on the focus and not on local variables while operand 1
     * does not depend on the focus. -1 is the mirror case. Both or neither depending gives 0.
     */
    private static int isIndexableComparison(ComparisonExpression filter) {
        Expression op0 = filter.getOperands()[0];
        Expression op1 = filter.getOperands()[1];
        boolean d0f = (op0.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0;
        boolean d0v = (op0.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0;
        boolean d1f = (op1.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0;
        boolean d1v = (op1.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0;
        // Tracing the cases: @code = $c has op0 depending on the focus and free of local variables
        // while op1 does not depend on the focus, giving 1. $c = @code gives -1 only if @code also
        // uses no local variables. @a = @b gives 0 because both depend on the focus.
        if (!d0f || d1f || d0v) {
            return (!d1f || d0f || d1v) ? 0 : -1;
        } else {
            return 1;
        }
    }

    public ValueRepresentation makeIndexedValue(SequenceIterator iter) throws XPathException {
        return new IndexedValue(iter);
    }

    public Expression makeConditionalDocumentSorter(DocumentSorter sorter, PathExpression path) {
        Expression head = path.getFirstStep();
        Expression steps = path.getRemainingSteps();
        int stepProps = steps.getSpecialProperties();
        // The rewrite applies only when the path starts with a variable and its remaining steps
        // are ordered. Sorting is then needed only if the variable holds at least two
        // items, which exists(tail($v, 2)) tests at run time.
        if (!(head instanceof VariableReference) || (stepProps & StaticProperty.ORDERED_NODESET) == 0) {
            return sorter;
        }
        // The head reference is copied so the new tail expression owns its own node rather than
        // sharing the path's.
        VariableReference ref = (VariableReference) ((VariableReference) head).copy();
        // tail($v, 2) yields the items from position 2 onward, so exists() is true only for two or
        // more items. A single node, which is already in document order, skips the sort.
        TailExpression tailExp = new TailExpression(ref, 2);
        FunctionCall exists = SystemFunction.makeSystemFunction("exists", new Expression[]{tailExp});
        return new ConditionalSorter(exists, sorter);
    }

    /**
     * A call is inlined only when the body calls no other functions, has an expression size of at
     * most 15, and the function is not a memo function. If copying the body is unsupported, or the
     * rebuilt expression fails to simplify, type-check or optimize with an XPathException, the
     * original call is returned.
     */
    public Expression tryInlineFunctionCall(UserFunctionCall functionCall, ExpressionVisitor visitor, ItemType contextItemType) {
        UserFunction function = functionCall.getFunction();
        List calledFunctions = new ArrayList(10);
        ExpressionTool.gatherCalledFunctions(function.getBody(), calledFunctions);
        boolean isInlineable = calledFunctions.isEmpty() && ExpressionTool.expressionSize(function.getBody()) <= 15 && !function.isMemoFunction();
        if (isInlineable) {
            Expression newBody;
            try {
                newBody = function.getBody().copy();
            } catch (UnsupportedOperationException err) {
                return functionCall;
            }
            UserFunctionParameter[] params = function.getParameterDefinitions();
            // Lets are wrapped from the last parameter outward, so the first parameter's let ends
            // up outermost. For f($x, $y) the result is let $x := arg0 return let $y := arg1
            // return body, with references to each parameter rebound to its let.
            for (int p = params.length - 1; p >= 0; p--) {
                UserFunctionParameter param = params[p];
                LetExpression let = new LetExpression();
                let.setRequiredType(param.getRequiredType());
                let.setVariableQName(param.getVariableQName());
                let.setSequence(functionCall.getArguments()[p]);
                let.setAction(newBody);
                ExpressionTool.rebindVariableReferences(newBody, param, let);
                newBody = let;
            }
            // The inlined expression takes the call's container, since it now sits where the call
            // was.
            newBody.setContainer(functionCall.getContainer());
            try {
                // The trace is written before simplification, so it also appears when the inlining
                // is then abandoned.
                trace("Moved function " + function.getFunctionName().getDisplayName() + " inline: ", newBody);
                return newBody.simplify(visitor).typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
            } catch (XPathException e) {
                return functionCall;
            }
        }
        return functionCall;
    }

    /**
     * Offers every subexpression of the body the chance to be extracted as a global variable. A
     * null from promote means nothing changed, so the body is returned itself.
     */
    public Expression promoteExpressionsToGlobal(Expression body, ExpressionVisitor visitor) throws XPathException {
        PromotionOffer offer = new PromotionOffer(this);
        offer.action = PromotionOffer.EXTRACT_GLOBAL_VARIABLES;
        offer.visitor = visitor;
        Expression replacement = body.promote(offer);
        if (replacement != null) {
            return replacement;
        }
        return body;
    }

    /**
     * Turns a chain of at least four branches that test one expression with eq against atomic
     * literals of a single ordered primitive type into a SwitchExpression keyed by comparison
     * values. Any condition that breaks a rule returns the choose unchanged, and so does query
     * compilation for Java code generation.
     */
    public Expression trySwitch(Choose choose, StaticContext env) {
        if ((env instanceof QueryModule) && ((QueryModule) env).getUserQueryContext().isGeneratingJavaCode()) {
            return choose;
        }
        Expression[] conditions = choose.getConditions();
        Expression[] actions = choose.getActions();
        if (conditions.length < 4) {
            return choose;
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        Expression commonlhs = null;
        BuiltInAtomicType commontype = null;
        // The literals' comparison keys are computed at compile time, so an early-evaluation
        // context stands in for the dynamic one.
        XPathContext context = env.makeEarlyEvaluationContext();
        HashMap values = new HashMap(conditions.length);
        StringCollator collation = env.getCollation(env.getDefaultCollationName());
        // With no final true branch, unmatched values yield the empty sequence.
        Expression defaultAction = new Literal(EmptySequence.getInstance());
        for (int c = 0; c < conditions.length; c++) {
            Expression condition = conditions[c];
            // Only a constant-true last condition counts as the default; a constant true earlier
            // is not a comparison and makes the whole rewrite give up.
            boolean isOtherwise = c == conditions.length - 1 && Literal.isConstantBoolean(condition, true);
            if (!isOtherwise) {
                if (!(condition instanceof ComparisonExpression)) {
                    return choose;
                }
                // General comparisons such as = are refused here even though they are comparison
                // expressions, so only value comparisons pass.
                if (condition instanceof GeneralComparison) {
                    return choose;
                }
                if (((ComparisonExpression) condition).getSingletonOperator() != Token.FEQ) {
                    return choose;
                }
                Expression[] operands = ((ComparisonExpression) condition).getOperands();
                Expression lhs = operands[0];
                Expression rhs = operands[1];
                if (!Literal.isAtomic(rhs)) {
                    return choose;
                }
                if (c == 0) {
                    commonlhs = lhs;
                    commontype = (BuiltInAtomicType) rhs.getItemType(th).getPrimitiveItemType();
                    // The first branch fixes both the tested expression and the key type; an
                    // unordered primitive type stops the rewrite.
                    if (!commontype.isOrdered()) {
                        return choose;
                    }
                } else {
                    assert commonlhs != null;
                    if (!commonlhs.equals(lhs)) {
                        return choose;
                    }
                    if (!commontype.equals(rhs.getItemType(th).getPrimitiveItemType())) {
                        return choose;
                    }
                }
                try {
                    Object key = ((AtomicValue) ((Literal) rhs).getValue()).getXPathComparable(false, collation, context);
                    if (key != null) {
                        // On a duplicate key the first action is kept, matching choose, where a
                        // later branch with the same value could never be reached.
                        if (values.get(key) == null) {
                            values.put(key, actions[c]);
                        }
                    } else {
                        return choose;
                    }
                } catch (NoDynamicContextException err) {
                    // A key that cannot be computed without a dynamic context leaves the choose
                    // unchanged.
                    return choose;
                }
            } else {
                defaultAction = actions[c];
            }
        }
        return new SwitchExpression(commonlhs, values, defaultAction, collation);
    }

    /**
     * Moves the body into a new non-parameter global variable named saxon:gg plus a hash code, in
     * a newly allocated slot of the executable's global variable map. It returns a fresh
     * VariableReference registered on the definition, which the caller puts in place of the body.
     * The definition is compiled, type-checked and initialized with the body before the reference
     * is returned.
     */
    public Expression extractGlobalVariables(Expression body, ExpressionVisitor visitor) throws XPathException {
        Executable exec = visitor.getExecutable();
        GlobalVariableDefinition gvd = new GlobalVariableDefinition();
        gvd.setIsParameter(false);
        // Location is taken before any LazyExpression wrapper is removed, so it is the wrapper's
        // location that is recorded.
        gvd.setSystemId(body.getSystemId());
        gvd.setLineNumber(body.getLineNumber());
        if (body instanceof LazyExpression) {
            body = ((LazyExpression) body).getBaseExpression();
        }
        gvd.setValueExpression(body);
        // The required type repeats the unwrapped body's static item type and cardinality, so the
        // type check that follows applies no narrower constraint.
        gvd.setRequiredType(SequenceType.makeSequenceType(body.getItemType(exec.getConfiguration().getTypeHierarchy()), body.getCardinality()));
        StructuredQName varName = new StructuredQName("gg", NamespaceConstant.SAXON, "gg" + gvd.hashCode());
        gvd.setVariableQName(varName);
        int slot = exec.getGlobalVariableMap().allocateSlotNumber(varName);
        VariableReference ref = new VariableReference();
        gvd.registerReference(ref);
        GlobalVariable gv = gvd.compile(exec, slot);
        visitor.setExecutable(exec);
        gvd.typeCheck(visitor);
        gv.init(body, varName);
        trace("Extracted global variable: ", body);
        return ref;
    }
}
