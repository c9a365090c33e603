/*
 * Parses schema documents into trees of schema element nodes and checks them for a schema
 * compiler. getSource and getSources turn location hints into sources through the pipeline's
 * schema URI resolver. read passes a source to processModule, which builds the tree by pushing
 * parse events through a CommentStripper, then a whitespace Stripper, then a TreeBuilder. read
 * then requires an XSDSchema outermost element, validates it against the compiler and records it
 * as read. Resolver, parse and validation failures all surface as SchemaException.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.om.AllElementStripper;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Validation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.DocumentImpl;
import net.sf.saxon.tree.TreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
* This class loads an XML Schema document.
*/

public abstract class SchemaReader {

    /**
     * The class only has static methods, and this private constructor means it is never
     * instantiated.
     */
    private SchemaReader() {}
    /**
     * Construct a Source for a given schema document, given a location hint and an optional
     * namespace
     */

    public static Source getSource(String baseURI,
                                   String relativeURI,
                                   PipelineConfiguration pipe,
                                   String targetNamespace)
    throws SchemaException {
        try {
            // The resolver takes an array of hints, so the single hint is wrapped in a one-element
            // array.
            String[] locations = new String[1];
            locations[0] = relativeURI;
            Source[] sources = pipe.getSchemaURIResolver().resolve(targetNamespace, baseURI, locations);
            // No match returns null, so callers must handle an absent document. More than one
            // match for a single schemaLocation is rejected.
            if (sources.length==0) {
                return null;
            } else if (sources.length != 1) {
                throw new UnsupportedOperationException(
                    "SchemaURIResolver is currently restricted to return one source for each schemaLocation");
            } else {
                return sources[0];
            }
        } catch (XPathException err) {
            // Resolver failures are rewrapped so callers only deal with SchemaException.
            throw new SchemaException(err);
        }
    }

     /**
     * Construct a list of Sources for a given included schema document, given a location hint and an optional
     * namespace
     */

    public static Source[] getSources(String baseURI,
                                   String[] relativeURI,
                                   PipelineConfiguration pipe,
                                   String targetNamespace)
    throws SchemaException {
        try {
            // Unlike getSource, the resolver's array is returned unchecked, so it may be empty or
            // hold several sources.
            return pipe.getSchemaURIResolver().resolve(targetNamespace, baseURI, relativeURI);
        } catch (XPathException err) {
            throw new SchemaException(err);
        }
    }

    /**
    * Read a referenced schema document
    * @param source The source of the referenced schema document
    *  @param pipe The pipeline configuration
    */

    public static SchemaDocument read(Source source,
                                      SchemaCompiler compiler,
                                      PipelineConfiguration pipe,
                                      SchemaElement referrer )
    			    throws SchemaException {

		// The configuration's timing flag doubles as a trace switch, and both messages go to
		// standard error.
		boolean tracing = pipe.getConfiguration().isTiming();
		if (tracing) {
			System.err.println("Loading schema document " + source.getSystemId());
		}

        SchemaDocument schemaDocument = processModule(source, compiler, pipe, referrer);

        // check that the outermost element is an xsd schema element
        AxisIterator iter = schemaDocument.getDocument().iterateAxis(
                Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        // processModule has already rejected a tree without a document element, so this first
        // element child exists. Only that one element is checked.
        NodeInfo outermostElement = (NodeInfo)iter.next();
        if (!(outermostElement instanceof XSDSchema)) {
            throw new SchemaException("Outermost element of schema document must be xs:schema");
        }

        // The pipeline and the system id being read are set on the compiler before validateSubtree
        // runs against it.
        compiler.setPipelineConfiguration(pipe);

	    compiler.setBeingRead(source.getSystemId());

        // ----------- validate the schema elements in the tree ----------

        ((XSDSchema)outermostElement).processAllAttributes();
        ((XSDSchema)outermostElement).validateSubtree(compiler);

        // The document is recorded as read before the error count is checked, so it is recorded
        // even when errors follow.
        compiler.markAsRead(source.getSystemId(), (XSDSchema)outermostElement);

        int errors = ((XSDSchema)outermostElement).getErrorCount();

        if (errors > 0) {
            // For example, 1 gives "One error was found while processing the schema", and 3 gives
            // "3 errors were found while processing the schema".
            String msg = (errors == 1 ? "One error was" : errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }

		if (tracing) {
			System.err.println("Finished loading schema document " + source.getSystemId());
		}

        return schemaDocument;
    }

    /**
    * process a module - a top-level schema document or an included/imported schema document
    * @param source location of the document
    * @param compiler the schema compiler
    * @param pipe the pipeline configuration
    * @return a SchemaDocument object
    */

    private static SchemaDocument processModule(Source source, SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer)
                    throws SchemaException {

        // Whitespace-only text is stripped in every element. The node factory builds the tree's
        // nodes for this compiler and the referring element.
        Stripper stripper = new AllElementStripper();
        SchemaNodeFactory nodeFactory = new SchemaNodeFactory(compiler, pipe, referrer);

        TreeBuilder schemaBuilder = new TreeBuilder();
        schemaBuilder.setPipelineConfiguration(pipe);
        schemaBuilder.setSystemId(source.getSystemId());
        schemaBuilder.setNodeFactory(nodeFactory);
        // Line numbering lets schema errors report source locations.
        schemaBuilder.setLineNumbering(true);
        stripper.setUnderlyingReceiver(schemaBuilder);
        CommentStripper commentStripper = new CommentStripper();
        commentStripper.setUnderlyingReceiver(stripper);
        // out is the head of the pipeline: CommentStripper, then Stripper, then TreeBuilder.
        Receiver out = commentStripper;

        // If the source is already a tree node, its base URI replaces the builder's system id when
        // they differ. A LocationCopier is placed in front and made the location provider, so the
        // copied nodes keep their locations.
        if (source instanceof NodeInfo) {
            String base = ((NodeInfo)source).getBaseURI();
            if (!base.equals(source.getSystemId())) {
                schemaBuilder.setSystemId(base);
            }
            LocationCopier copier = new LocationCopier(out);
            pipe.setLocationProvider(copier);
            schemaBuilder.setPipelineConfiguration(pipe);
            out = copier;
        }

        Configuration config = pipe.getConfiguration();
       	DocumentImpl doc;
       	AugmentedSource aug = AugmentedSource.makeAugmentedSource(source);
       	try {
           	Sender sender = new Sender(pipe);
			// PRESERVE mode means the schema document itself is parsed without schema validation.
			aug.setSchemaValidationMode(Validation.PRESERVE);
              // On Java, when no reader is supplied, the configuration's style parser is borrowed
              // and then returned by reuseStyleParser after a successful send.
              if (Configuration.getPlatform().isJava() && aug.getXMLReader() == null) {
           		XMLReader parser = config.getStyleParser();
           		aug.setXMLReader(parser);
                    sender.send(aug, out);
                    config.reuseStyleParser(parser);
       		} else {
                    sender.send(aug, out);
                }
	        doc = (DocumentImpl)schemaBuilder.getCurrentRoot();
	        // The root is taken before reset clears the builder's state.
	        schemaBuilder.reset();
        } catch (XPathException err) {
            // The cause is unwrapped from the XPathException and from a SAXParseException, so a
            // SchemaException raised while building is rethrown unchanged. A runtime cause has its
            // stack trace printed before it is wrapped.
            Throwable cause = err.getException();
            if (cause != null) {
                if (cause instanceof SAXParseException) {
                    SAXParseException spe = (SAXParseException)cause;
                    cause = spe.getException();
                    if (cause != null) {
                        if (cause instanceof SchemaException) throw (SchemaException)cause;
                        if (cause instanceof RuntimeException) cause.printStackTrace();
                        throw new SchemaException(cause);
                    } else {
                        throw new SchemaException("Failed to parse schema document");
                    }
                } else if (cause instanceof TransformerConfigurationException) {
                    throw (SchemaException)cause;
                } else {
                    throw new SchemaException(cause);
                }
            } else {
                throw new SchemaException(err);
            }
        } finally {
        	// This runs in finally, so the source is closed on failure too, but only when the
        	// augmented source asks for it.
        	if (aug.isPleaseCloseAfterUse()) {
        		aug.close();
        	}

        }

        // A parse that yields no document element means the document was empty or absent.
        if (doc.getDocumentElement() == null) {
           throw new SchemaException("Schema document is empty or absent");
        }

        return new SchemaDocument(doc);

    }

}
