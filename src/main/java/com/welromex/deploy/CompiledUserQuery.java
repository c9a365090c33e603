package com.welromex.deploy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.Version;
import net.sf.saxon.event.SaxonOutputKeys;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.Validation;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.trace.TraceListener;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

public abstract class CompiledUserQuery {

    /*@NotNull*/ protected Configuration config;
    /*@NotNull*/ protected Executable exec;
    /*@Nullable*/ protected DynamicQueryContext dqc;
    protected NamePool namePool;
    protected TypeHierarchy th;

    public CompiledUserQuery() {

    }

    /**
     * This must be called before run: it builds a new Executable each time, and run, newController
     * and getStackFrameMap all depend on config.
     */
    public void setConfiguration(/*@NotNull*/ Configuration config) {
        this.config = config;
        namePool = config.getNamePool();
        exec = new Executable(config);
        exec.setKeyManager(new KeyManager(config));
        exec.setHostLanguage(Configuration.XQUERY);
        th = config.getTypeHierarchy();
    }

    /**
     * Set an external variable of the query
     *
     * @param name  the name of the variable, in Clark notation
     * @param value the value to be given to the variable
     */

    public abstract void setExternalVariable(String name, ValueRepresentation value);

    /**
     * Each parameter is passed to setExternalVariable now, and the context is kept so that run can
     * pass the same parameters to the Controller.
     */
    public void setDynamicContext(/*@NotNull*/ DynamicQueryContext context) {
        dqc = context;
        HashMap externalVariables = context.getParameters();
        Iterator iter = externalVariables.keySet().iterator();
        while (iter.hasNext()) {
            String clarkName = (String)iter.next();
            ValueRepresentation value = (ValueRepresentation)externalVariables.get(clarkName);
            setExternalVariable(clarkName, value);
        }
    }

    public void run(Result result, /*@Nullable*/ Properties outputProperties) throws XPathException {
        DynamicQueryContext env = dqc;
        // With no dynamic context set, the query runs with a default context, which has no
        // parameters, no context item and the default resolvers.
        if (dqc == null) {
            env = new DynamicQueryContext(config);
        }
        Controller controller = newController();

        initializeController(env, controller);

        Properties baseProperties = controller.getOutputProperties();
        if (outputProperties != null) {
            Enumeration iter = outputProperties.propertyNames();
            while (iter.hasMoreElements()) {
                String key = (String)iter.nextElement();
                String value = outputProperties.getProperty(key);
                try {
                    // An output property that fails the check is removed from the caller's
                    // Properties object and reported as a warning, so the caller's object is
                    // changed by this call.
                    SaxonOutputKeys.checkOutputProperty(key, value, config.getNameChecker());
                    baseProperties.setProperty(key, value);
                } catch (XPathException dynamicError) {
                    try {
                        outputProperties.remove(key);
                        controller.getErrorListener().warning(dynamicError);
                    } catch (TransformerException err2) {
                        // Only a failure of the error listener itself turns a rejected property
                        // into a fatal error.
                        throw XPathException.makeXPathException(err2);
                    }
                }
            }
        }
        // When neither the compiled query nor the caller names a method, output is serialized as
        // XML.
        if (baseProperties.getProperty(OutputKeys.METHOD) == null) {
            baseProperties.setProperty(OutputKeys.METHOD, "xml");
        }


        Item contextItem = env.getContextItem();

        // Set the initial context document

        controller.defineGlobalParameters();
        XPathContextMajor context = controller.newXPathContext();

        if (contextItem != null) {
            SequenceIterator single = SingletonIterator.makeIterator(contextItem);
            context.setCurrentIterator(single);
            // The iterator is advanced onto the context item so that it becomes the current item
            // of the context.
            single.next();
            controller.setInitialContextItem(contextItem);
        }

        TraceListener tracer = config.getTraceListener();
        if (tracer != null) {
            controller.preEvaluateGlobals(context);
            tracer.open();
        }

        // The default frame map has no variable slots; a subclass that uses local variables must
        // override getStackFrameMap to size the frame.
        context.openStackFrame(getStackFrameMap());


        // The output stream is closed at the end only if the caller did not supply one

        boolean mustClose = (result instanceof StreamResult && ((StreamResult)result).getOutputStream() == null);

        // mustClose is computed before this call because afterwards the result's output stream may
        // no longer be null; the stream is read again at the end and closed only in that case.
        context.changeOutputDestination(baseProperties, result, true, Configuration.XQUERY, Validation.PRESERVE, null);

        context.getReceiver().open();
        try {
            initializeGlobals(context);
            process(context);
        } catch (XPathException err) {
            controller.reportFatalError(err);
            throw err;
        }

        if (tracer != null) {
            tracer.close();
        }

        context.getReceiver().close();

        // close the output stream that was opened for the result, if any
        if (mustClose) {
            OutputStream os = ((StreamResult)result).getOutputStream();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException err) {
                    throw new XPathException(err);
                }
            }
        }

    }

    /**
     * Each run gets its own Controller over the shared Executable, so the bindery is initialized
     * once per run.
     */
    private Controller newController() {
        Controller controller = new Controller(config);
        controller.setExecutable(exec);
        exec.initializeBindery(controller.getBindery());
        return controller;
    }

    private void initializeController(/*@NotNull*/ DynamicQueryContext env, /*@NotNull*/ Controller controller) {

        HashMap parameters = env.getParameters();
        if (parameters != null) {
            Iterator iter = parameters.keySet().iterator();
            while (iter.hasNext()) {
                String paramName = (String)iter.next();
                Object paramValue = parameters.get(paramName);
                controller.setParameter(paramName, paramValue);
            }
        }
        controller.setURIResolver(env.getURIResolver());
        controller.setErrorListener(env.getErrorListener());

        DateTimeValue currentDateTime = env.getCurrentDateTime();
        if (currentDateTime != null) {
            try {
                controller.setCurrentDateTime(currentDateTime);
            } catch (XPathException e) {
                // can't go wrong...
                throw new AssertionError(e);
            }
        }
    }

    /*@NotNull*/ public Configuration getConfiguration() {
        return config;
    }

    /*@Nullable*/ public Executable getExecutable() {
        return exec;
    }

    public abstract void initializeGlobals(XPathContext context) throws XPathException;

    /*@NotNull*/ protected SlotManager getStackFrameMap() {
        SlotManager map = config.makeSlotManager();
        map.setNumberOfVariables(0);
        return map;
    }

    public abstract void process(XPathContext context) throws XPathException;

    /**
     * This always throws, and never returns normally.
     */
    protected void typeError(/*@NotNull*/ String message, String errorCode, XPathContext context) throws XPathException {
        XPathException de = new XPathException(message);
        de.setErrorCode(errorCode);
        de.setIsTypeError(true);
        de.setXPathContext(context);
        throw de;
    }

    protected void dynamicError(/*@NotNull*/ String message, String errorCode, XPathContext context) throws XPathException {
        XPathException de = new XPathException(message);
        de.setErrorCode(errorCode);
        de.setXPathContext(context);
        throw de;
    }

    /**
     * A missing context item raises XPDY0002 and a non-node raises XPTY0020; both are flagged as
     * type errors.
     */
    protected NodeInfo getContextNode(/*@Nullable*/ Item item) throws XPathException {
        if (item instanceof NodeInfo) {
            return (NodeInfo)item;
        } else if (item == null) {
            XPathException err = new XPathException("The context item for an axis step is undefined");
            err.setErrorCode("XPDY0002");
            err.setIsTypeError(true);
            throw err;
        } else {
            XPathException err = new XPathException("The context item for an axis step is not a node");
            err.setErrorCode("XPTY0020");
            err.setIsTypeError(true);
            throw err;
        }
    }

    /**
     * This is an existential comparison: true as soon as any pair of items satisfies comparer.
     * Both iterators must yield only atomic values.
     */
    protected boolean generalCompare(/*@NotNull*/ SequenceIterator iter1, /*@NotNull*/ SequenceIterator iter2,
                                SimpleAtomicComparer comparer, XPathContext context) throws XPathException {

        try {

            // The second sequence is materialized because it is scanned once for every item of the
            // first; if it is empty, iter1 is never read.
            Value seq2 = (Value)SequenceExtent.makeSequenceExtent(iter2);
            if (seq2.getLength() == 0) {
                return false;
            }
            while (true) {
                AtomicValue s1 = (AtomicValue)iter1.next();
                if (s1 == null) {
                    return false;
                }
                SequenceIterator e2 = seq2.iterate();
                while (true) {
                    AtomicValue s2 = (AtomicValue)e2.next();
                    if (s2 == null) {
                        break;
                    }

                    AtomicValue v1 = s1;
                    AtomicValue v2 = s2;
                    // An untyped operand is cast to the other operand's type, or to double when
                    // the other is numeric. For example, untyped "10" against integer 9 becomes
                    // the double 10.0. Two untyped values are compared as they are.
                    if (s2 instanceof UntypedAtomicValue) {
                        if (s1 instanceof NumericValue) {
                            v2 = s2.convert(BuiltInAtomicType.DOUBLE, true, context).asAtomic();
                        } else if (s1 instanceof UntypedAtomicValue) {
                            // no conversion
                        } else {
                            v2 = s2.convert(s1.getPrimitiveType(), true, context).asAtomic();
                        }
                    } else if (s1 instanceof UntypedAtomicValue) {
                        if (s2 instanceof NumericValue) {
                            v1 = s1.convert(BuiltInAtomicType.DOUBLE, true, context).asAtomic();
                        } else {
                            v1 = s1.convert(s2.getPrimitiveType(), true, context).asAtomic();
                        }
                    }
                    if (comparer.compare(v1, v2)) {
                        return true;
                    }
                }
            }
        } catch (XPathException e) {
            e.maybeSetContext(context);
            throw e;
        }
    }

    /**
     * Standard main command line interface.
     * Usage: [options] {param=value}...
     */

    public void mainCommand(String[] args) throws Exception {
        boolean timing = false;
        String sourceDoc = null;
        String outputFile = null;
        int validation = Validation.STRIP;

        Configuration config = new Configuration();
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "xml");
        props.setProperty(OutputKeys.INDENT, "yes");
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        int repeat = 1;

        // The flags -s and -o take the following argument as their value. -val and -vlax affect
        // only documents parsed after them: "+name=" parameters are loaded as they are read, but
        // the -s document is loaded after all arguments.
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-t")) {
                timing = true;
            } else if (args[i].equals("-s")) {
                sourceDoc = args[++i];
            } else if (args[i].equals("-o")) {
                outputFile = args[++i];
            } else if (args[i].equals("-val")) {
                validation = Validation.STRICT;
            } else if (args[i].equals("-vlax")) {
                validation = Validation.LAX;
            } else if (args[i].equals("-9")) {
                repeat = 9;
                timing = true;
            } else if (args[i].equals("-100")) {
                repeat = 100;
                timing = true;
            } else {
                int eq = args[i].indexOf('=');
                // eq > 0 rejects an argument that starts with '='; eq > 1 below ensures a name
                // remains after the '+' or '!' prefix.
                if (eq > 0) {
                    String keyword = args[i].substring(0, eq);
                    String value = args[i].substring(eq+1);
                    // "+name=uri" binds the parsed document to the parameter, "!name=value" sets a
                    // serialization property, and plain "name=value" binds an untypedAtomic
                    // string.
                    if (keyword.charAt(0)=='+' && eq>1) {
                        keyword = keyword.substring(1);
                        Source source = new StreamSource(value);
                        if (validation != Validation.STRIP) {
                            source = AugmentedSource.makeAugmentedSource(source);
                            ((AugmentedSource)source).setSchemaValidationMode(validation);
                        }
                        DocumentInfo d = config.buildDocument(source);
                        dqc.setParameter(keyword, d);
                    } else if (keyword.charAt(0)=='!' && eq>1) {
                        keyword = keyword.substring(1);
                        props.setProperty(keyword, value);
                    } else {
                        dqc.setParameter(keyword, new  UntypedAtomicValue(value));
                    }
                } else {
                    System.err.println("Unrecognized parameter " + args[i]);
                }
            }
        }

        // Run the query

        long startTime = System.currentTimeMillis();

        if (timing) {
            System.err.println("Running Saxon compiled query");
            System.err.println(Version.getProductTitle());
        }

        if (sourceDoc != null) {
            Source source = new StreamSource(sourceDoc);
            if (validation != Validation.STRIP) {
                source = AugmentedSource.makeAugmentedSource(source);
                ((AugmentedSource)source).setSchemaValidationMode(validation);
            }
            DocumentInfo doc = config.buildDocument(source);
            dqc.setContextItem(doc);
            if (timing) {
                long time = System.currentTimeMillis();
                System.err.println(
                        "Source document loaded in " + (time - startTime) + "ms");
            }
        }

        setConfiguration(config);
        setDynamicContext(dqc);
        if (timing) {
            // The clock is restarted so that the first run's time excludes document loading.
            startTime = System.currentTimeMillis();
        }

        long totalTime = 0;
        // Option -100 runs until more than 30000 ms in total have been spent and i has passed 4.
        // Because repeat then exceeds 100, per-run times are suppressed and only the average is
        // printed.
        if (repeat==100) {
            repeat = Integer.MAX_VALUE;
        }

        int i = 0;
        for (i=0; i<repeat; i++) {
            OutputStream os = System.out;
            if (outputFile!=null) {
                // The output file is reopened on every repetition, so it holds only the last run's
                // output.
                os = new FileOutputStream(outputFile);
            }
            // The stream is supplied here, so run never closes it; this loop closes the file but
            // leaves System.out open.
            try {
                run(new StreamResult(os), props);
            } finally {
                if (outputFile != null) {
                    os.close();
                }
            }
            if (timing) {
                long time = System.currentTimeMillis();
                totalTime += (time - startTime);
                if (repeat < 100) {
                    System.err.println("Query execution time: " +
                            (time - startTime) + "ms");
                } else {
                    if (totalTime > 30000 && i > 4) {
                        i++;
                        break;
                    }
                }
                startTime = time;
            }
        }
        if (repeat >= 100) {
            System.err.println("Average query execution time (" + i + " runs): " + ((double)totalTime) / i + "ms");
        }
    }

}
