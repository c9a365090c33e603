package com.welromex.validate;

import com.welromex.extra.ExtraFunctionLibrary;
import com.welromex.extra.OptimizerSA;
import com.welromex.extra.Projector;
import com.welromex.extra.XQueryErrorListener;
import com.welromex.extra.XSLTErrorListener;
import com.welromex.ptree.PTreeEmitter;
import com.welromex.ptree.PTreeSource;
import com.welromex.ptree.PTreeURIResolver;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserSimpleType;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.sdoc.StandardSchemaResolver;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.Version;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.DummyNamespaceResolver;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * The SchemaAwareConfiguration object holds details of the configuration of a set of Saxon
 * processing components.
 *
 */

public final class SchemaAwareConfiguration extends Configuration {

    private static final String RELEASE_DATE = "2009-10-27";


    private PlatformVerifier verifier;   // only created on the Java platform

    private transient HashMap schemaCache = null;
    private transient PreparedSchema superSchema = new PreparedSchema(this);

    private int[] occurrenceLimits = new int[]{100, 250};

    private Set sealedNamespaces = new HashSet(20);

    private SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);

    private boolean unlicensed = false;
    private boolean licensed = false;



    public SchemaAwareConfiguration() {
        if (getPlatform().isJava()) {
            verifier = new JavaVerifier();
        }
        setMultiThreading(true);
        // Construction fails at once if the two release dates differ, rather than later during
        // processing.
        if (!RELEASE_DATE.equals(net.sf.saxon.Version.getReleaseDate())) {
            throw new RuntimeException("Build error: Saxon-SA release date does not match Saxon-B release date");
        }
    }

    /**
     * Create a new copy of this Configuration. The copy shares the schema cache, the verifier
     * and the licence state of the original.
     */

    public Configuration copy() {
        // The constructor runs again here and builds its own verifier, super-schema and resolver.
        // copyTo then replaces all of them with the original's.
        SchemaAwareConfiguration c = new SchemaAwareConfiguration();
        copyTo(c);
        return c;
    }

    /**
     * Every field is handed over by reference, so a copy and its original share one schema cache,
     * super-schema, sealed-namespace set and schema resolver, and a schema added through either is
     * visible to both. The licence flags are booleans copied as they stand now, so a licence
     * loaded later in one configuration does not change the other.
     */
    protected void copyTo(Configuration sc) {
        super.copyTo(sc);
        SchemaAwareConfiguration c = (SchemaAwareConfiguration)sc;
        c.schemaCache = schemaCache;
        c.superSchema = superSchema;
        c.verifier = verifier;
        c.occurrenceLimits = occurrenceLimits;
        c.sealedNamespaces = sealedNamespaces;
        c.standardSchemaResolver = standardSchemaResolver;
        c.unlicensed = unlicensed;
        c.licensed = licensed;
    }

    /**
     * Supply the license key
     */

    public void supplyLicenseKey(BufferedReader reader) {
        // This sets licensed but does not clear unlicensed. A key supplied after a failed load
        // therefore leaves schema-aware features disabled.
        verifier.supplyLicenseKey(reader);
        licensed = true;
    }

    /**
     * Internal method to get the value of a licensed feature
     */

    private String getFeature(String name) {
        // Reading any feature counts as a successful licence load, so later isSchemaAware calls
        // skip loadLicense.
        String f = verifier.getFeature(name);
        licensed = true;
        return f;
    }

    /**
     * Get the product title
     */

    public String getProductTitle() {
        return "Saxon-SA "
                + Version.getProductVersion()
                + getPlatform().getPlatformSuffix()
                + " from Welromex";
    }

    /**
     * Ask whether schema-aware processing is supported under this license
     *
     * @param hostLanguage Configuration.XSLT, Configuration.XQUERY, or 52 for schema validation
     * @return true if schema-aware processing is supported.
     */

    public final boolean isSchemaAware(int hostLanguage) {
        // Once a licence load has failed, the unlicensed flag stays set for the life of this
        // object. Every later call returns false without retrying, so the message below is printed
        // only once.
        if (unlicensed) {
            return false;
        }
        // Because licensed is set after the first successful load, loadLicense runs at most once
        // per configuration unless a load fails.
        if (!licensed) {
            try {
                verifier.loadLicense();
            } catch (Exception e) {
                System.err.println(e.getMessage() + ". Running in non-schema-aware mode");
                unlicensed = true;
                return false;
            }
        }
        licensed = true;
        // "Schema-Aware" enables every host language. The other three features each enable one:
        // SAT for XSLT, SAQ for XQuery and SAV for host language 52. && binds tighter than ||, so
        // each host test pairs only with its own feature.
        return "yes".equals(getFeature("Schema-Aware")) ||
                hostLanguage == Configuration.XSLT && ("yes".equals(getFeature("SAT"))) ||
                hostLanguage == Configuration.XQUERY && "yes".equals(getFeature("SAQ")) ||
                hostLanguage == 52 && "yes".equals(getFeature("SAV"));
    }

    /**
     * Display the license message (for all the modules present)
     */

    public void displayLicenseMessage() {
        verifier.displayLicenseMessage();
    }

    /**
     * Register a PTreeURIResolver as the URI resolver of this Configuration.
     */

    public void setParameterizedURIResolver() {
        PTreeURIResolver resolver = new PTreeURIResolver();
        setURIResolver(resolver);
    }

    /**
     * Get the error listener.
     *
     * @return the ErrorListener in use. If no ErrorListener has been set, an XQuery or XSLT
     * error listener is created according to the host language; otherwise the superclass default is used.
     * @see net.sf.saxon.StandardErrorListener
     */

    public ErrorListener getErrorListener() {
        // A listener created below is cached in the field, so the recovery policy is applied only
        // when it is created. A later change to recoveryPolicy does not reach a cached listener.
        if (listener != null) {
            return listener;
        } else if (unlicensed) {
            return super.getErrorListener();
        } else if (getHostLanguage() == XQUERY) {
            listener = new XQueryErrorListener();
        } else if (getHostLanguage() == XSLT) {
            listener = new XSLTErrorListener();
        } else {
            return super.getErrorListener();
        }
        ((StandardErrorListener)listener).setRecoveryPolicy(recoveryPolicy);
        return listener;
    }

    /**
     * Make a Schema Compiler, used to compile schema documents.
     *
     * @return a newly created SchemaCompiler
     * @throws RuntimeException if the Configuration is not licensed for schema-aware operation
     */

    public SchemaCompiler newSchemaCompiler() {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        return new SchemaCompiler(this);
    }    

    /**
     * Set the occurrence limits used when building finite state machines for
     * content models in a schema. Separate limits apply to the minimum and the
     * maximum occurrence values.
     *
     * @param minimum the lower limit: must be at least 1, defaults to 100
     * @param maximum the upper limit: must be greater than minimum, defaults to 250
     * @throws IllegalArgumentException if either value is out of bounds
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // Both bounds are strict. (1, 2) is accepted, (0, 5) is rejected, and (5, 5) is rejected
        // because the maximum must exceed the minimum.
        if (minimum >= 1 && minimum < maximum) {
            // A new array is stored, so an array returned earlier by getOccurrenceLimits keeps the
            // old values.
            occurrenceLimits = new int[]{minimum, maximum};
        } else {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
    }

    /**
     * Get the occurrence limits used when building finite state machines for
     * content models in a schema.
     *
     * @return a pair of ints: the minimum limit and the maximum limit
     */

    public int[] getOccurrenceLimits() {
        // This returns the live array, which copies of this configuration also share. A caller
        // that writes into it changes the limits for all of them.
        return occurrenceLimits;
    }

    /**
     * Get the SchemaURIResolver used for resolving references to schema documents.
     * If no SchemaURIResolver has been supplied, the standard schema resolver is returned.
     * @return the SchemaURIResolver.
     */


    public SchemaURIResolver getSchemaURIResolver() {
        // A resolver set on the configuration takes precedence. The standard resolver is shared
        // with copies of this configuration.
        SchemaURIResolver r = super.getSchemaURIResolver();
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }


    /**
     * Read a schema document into the schema cache
     *
     * @param pipe           the pipeline configuration
     * @param baseURI        the base URI of the module
     * @param schemaLocation the schema location URI
     * @param expected       the expected target namespace of the schema, if any, or null if none is expected
     * @return the target namespace of the schema read
     * @throws SchemaException if the schema document cannot be found, parsed, or validated
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
    throws SchemaException {
        // An unlicensed call fails with a RuntimeException, not a SchemaException. Each call uses
        // a fresh SchemaCompiler.
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        return new SchemaCompiler(this).readSchema(pipe, baseURI, schemaLocation, expected);
    }

    /**
     * Read a collection of schema documents into the schema cache
     *
     * @param pipe             the pipeline configuration
     * @param baseURI          the base URI of the module
     * @param schemaLocations  list of URI strings identifying the schema document to be loaded.
     * @param expected         the target namespace that each schema document is expected to have, if any;
     *                         or null if it is not known
     * @throws SchemaException if the schema document cannot be found, parsed, or validated
     */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, List schemaLocations, String expected)
    throws SchemaException {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        new SchemaCompiler(this).readMultipleSchemas(pipe, baseURI, schemaLocations, expected);
    }

    /**
     * Read an inline schema document into the schema cache
     *
     * @param root          a schema document node
     * @param expected      the expected target namespace of the schema, if any, or null if none is expected
     * @param errorListener the error handler to be used
     * @return the target namespace of the schema read
     * @throws SchemaException if the schema document cannot be found, parsed, or validated
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
    throws SchemaException {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        return new SchemaCompiler(this).readInlineSchema(root, expected, errorListener);
    }

    /**
     * Load a schema and add it to the cache of imported schemas.
     * <p>Note: this method is intended for advanced applications that make direct use of Saxon interfaces
     * to build and query XPath expressions. It should not be used by standard query or transformation applications.</p>
     *
     * @param schemaSource an XML document containing the schema definition
     * @param errorListener if non-null, receives error messages during schema compilation. If null, the
     * error listener of this Configuration is used
     * @throws net.sf.saxon.type.SchemaException if there is a failure parsing or validating the schema
     */

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener) throws SchemaException {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        SchemaCompiler compiler = new SchemaCompiler(this);
        PipelineConfiguration pipe = makePipelineConfiguration();
        // A null listener means this configuration's own listener reports schema errors.
        pipe.setErrorListener(errorListener == null ? getErrorListener() : errorListener);
        // The document is read first and then validated as a separate step, and either step can
        // throw SchemaException.
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        compiler.validate(schemadoc);
    }


    /**
     * Add a schema to the cache. The effect of this is equivalent to loading the
     * schema document using the schemaLocation in an import element, but the schema
     * is supplied directly as a PreparedSchema object.
     * <p>Note: this method is intended for advanced applications that make direct use of Saxon interfaces
     * to build and query XPath expressions. It should not be used by standard query or transformation applications.</p>
     *
     * @param pschema the prepared schema to be added to the schema cache.
     * If a schema for the same target namespace is already in the cache, a warning is issued and the call is ignored.
     */

    public synchronized void addSchema(PreparedSchema pschema) throws SchemaException {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        // The super-schema already holds every cached component, so adding it would merge it into
        // itself.
        if (pschema == superSchema) {
            // that's all this method has to do!
             return;
        }
        // The cache map is created lazily. Until the first schema is added, lookups return null
        // and getImportedNamespaces returns an empty set.
        if (schemaCache == null) {
            schemaCache = new HashMap(20);
        }
        String targetNamespace = pschema.getTargetNamespace();
        Object existing = schemaCache.get(targetNamespace);
        // A real schema already cached for this namespace wins and the new one is dropped with a
        // warning. A surrogate entry does not block it and is replaced by the put below.
        if (existing != null && !(existing instanceof SurrogateSchema)) {
            String message;
            // An empty target namespace is the key used for no-namespace schemas. It must not be
            // null, or length() fails.
            if (targetNamespace.length() == 0) {
                message = "No-namespace schema ignored, because already present in cache";
            } else {
                message = "Schema for namespace " + targetNamespace + " ignored, because already present in cache";
            }
            SchemaException err = new SchemaException(message);
            // A failure while reporting the warning is discarded, so the call still returns
            // normally.
            try {
                getErrorListener().warning(err);
            } catch (TransformerException e) {
            }
            return;
        }
        schemaCache.put(targetNamespace, pschema);
        // The schema's components are merged into the super-schema, which is what the declaration
        // and type lookups below consult. newSchemaCompiler checks the licence a second time.
        pschema.copyTo(superSchema, newSchemaCompiler());
        // The super-schema takes the target namespace of the first schema added and keeps it for
        // later additions.
        if (superSchema.getTargetNamespace() == null) {
            superSchema.setTargetNamespace(targetNamespace);
        }
    }

    /**
     * Add a surrogate schema to the cache
     *
     * @param namespace the target namespace of the dummy schema
     */

    public synchronized void addSurrogateSchema(String namespace) {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        if (schemaCache == null) {
            schemaCache = new HashMap(20);
        }
        // This overwrites whatever is cached, including a real schema. Afterwards getSchema
        // returns the surrogate and isSchemaAvailable reports true for the namespace.
        schemaCache.put(namespace, SurrogateSchema.THE_INSTANCE);
    }


    /**
     * Get a schema from the cache. This returns the PreparedSchema object that was previously
     * added to the cache.
     * @param namespace the target namespace of the required schema
     * @return the PreparedSchema with this target namespace, or null if the schema has not
     * been imported
     */

    public PreparedSchema getSchema(String namespace) {
        if (schemaCache == null) {
            return null;
        }
        // A surrogate entry is returned as is, since SurrogateSchema is a PreparedSchema.
        return (PreparedSchema)schemaCache.get(namespace);
    }

    /**
     * Test whether an existing schema for a given target namespace has been imported into the cache
     *
     * @param targetNamespace the target namespace required
     * @return true if a schema for this namespace has been imported
     */

    public boolean isSchemaAvailable(String targetNamespace) {
        return getSchema(targetNamespace) != null;
    }


    /**
     * Remove a schema from the cache. The effect of calling this method is to reverse the effect
     * of any previous call on {@link #addSchemaSource(javax.xml.transform.Source, javax.xml.transform.ErrorListener)},
     * for a schema with the same target namespace. It is not an error if no schema document for this
     * target namespace was previously imported.
     * <p>Note: this method is intended for advanced applications that make direct use of Saxon interfaces
     * to build and query XPath expressions. It should not be used by standard query or transformation applications.</p>
     *
     * @param namespace The target namespace of the schema that is to be
     *                  removed from the cache
     */

    public void removeSchema(String namespace) {
        if (schemaCache == null) {
            return;
        }
        // Only the cache entry is removed. Components already merged into the super-schema stay
        // there, so the element, attribute and type lookups still find them.
        schemaCache.remove(namespace);
    }

    /**
     * Get a list of all imported schema namespaces
     * @return the list of namespaces that are present in the schema cache
     */

    public Set getImportedNamespaces() {
        if (schemaCache == null) {
            return Collections.EMPTY_SET;
        }
        // This returns the cache's live key set, surrogate namespaces included, so removing a key
        // through it removes the schema from the cache.
        return schemaCache.keySet();
    }

    /**
     * Get the PreparedSchema object representing all cached types.
     *
     * @return the PreparedSchema object containing details of all schema
     * declarations and type declarations that have been imported. Schema checking
     * is performed against this object.
     */

    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Declare a namespace to be a sealed namespace. A sealed namespace is one in which
     * no components may be added to an existing schema.
     * @param namespace the namespace URI to be sealed
     */

    public void sealNamespace(String namespace) {
        // The anonymous-type namespace is never sealed, whoever calls this.
        if (!namespace.equals("http://ns.welromex.com/anonymous-type")) {
            sealedNamespaces.add(namespace);
        }
    }

    /**
     * Test whether a namespace is a sealed namespace. A sealed namespace is one in which
     * no components may be added to an existing schema.
     * @param namespace the namespace URI to be tested
     * @return true if the namespace is sealed
     */

    public boolean isSealedNamespace(String namespace) {
        return sealedNamespaces.contains(namespace);
    }

    /**
     * Get an element declaration from the schema cache
     * @param fingerprint the fingerprint of the element declaration required relative to the name pool
     * held by this Configuration
     * @return the ElementDecl representing a global declaration of the element name if there is one, or null otherwise.
     */

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    /**
     * Get an attribute declaration from the schema cache
     * @param fingerprint the fingerprint of the attribute declaration required relative to the name pool
     * held by this Configuration
     * @return the AttributeDecl representing a global declaration of the attribute name if there is one, or null otherwise.
     */

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }


    /**
     * Get a schema type definition from the cache
     *
     * @param fingerprint identifier of the type to be used. For named types this is the namecode;
     *                    for an anonymous type it is obtained from the anonymous type registry
     * @return the SchemaType if found, or null otherwise
     */

    public SchemaType getSchemaType(int fingerprint) {
        // Fingerprints below 1023 are tried as built-in types first. If none matches, the lookup
        // falls through to the super-schema, and any value of 1023 or more goes straight there.
        if (fingerprint < 1023) {    // possibly a built-in type
            SchemaType type = BuiltInType.getSchemaType(fingerprint);
            if (type != null) {
                return type;
            }
        }
        return superSchema.getType(fingerprint);
    }


    /**
     * Check whether derived type is validly derived from a given base type.
     *
     * @param derived the derived type
     * @param base    the base type
     * @param block   the derivations that are blocked. The value is a disjunction
     *                of {@link net.sf.saxon.type.SchemaType#EXTENSION}, {@link net.sf.saxon.type.SchemaType#RESTRICTION},
     *                {@link net.sf.saxon.type.SchemaType#LIST}, {@link net.sf.saxon.type.SchemaType#UNION}. A value of zero
     *                indicates that all forms of derivation are permitted
     * @throws SchemaException if the derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        if (derived.isSimpleType()) {
            // The simple-type check reports a failure by returning a message rather than throwing,
            // so it is turned into an exception here. The complex-type check throws itself.
            String s = UserSimpleType.isTypeDerivationOK((SimpleType)derived, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType)derived, base, block);
        }
    }

    /**
     * Get a Receiver that can be used to validate the sequence of events passed to it, as a document.
     *
     * @param receiver       the next receiver in the pipeline
     * @param systemId       the document's base URI
     * @param validationMode defines the validation (and which type) to be applied to the document node
     * @param stripSpace     defines how whitespace text nodes in element-only content should be treated
     * @param schemaType     the type annotation of the top-level element, if known
     * @param topLevelElementName the name of the required top-level element, or -1 if unconstrained
     * @return a receiver to validate an element tree
     */

    public Receiver getDocumentValidator(
            Receiver receiver,
            String systemId,
            int validationMode,
            int stripSpace,
            SchemaType schemaType,
            int topLevelElementName) {
        // Validation is skipped only when a licence load has already failed. This method does not
        // load the licence itself.
        if (unlicensed) {
            return receiver;
        }

        // VALIDATE_OUTPUT flags validation of output; the low byte holds the validation mode
        boolean isOutput = (validationMode & Validation.VALIDATE_OUTPUT) != 0;
        // For example, VALIDATE_OUTPUT | STRICT gives isOutput true and the mode STRICT.
        validationMode = validationMode & Validation.VALIDATION_MODE_MASK;

        // A full pipeline is built for STRICT or LAX, or whenever a type is supplied, whatever the
        // mode. Otherwise STRIP only strips annotations and every other mode passes events
        // through unchanged.
        if (!(validationMode == Validation.STRICT ||
                validationMode == Validation.LAX ||
                schemaType != null)) {
            if (validationMode == Validation.STRIP) {
                StripValidator sv = new StripValidator();
                sv.setUnderlyingReceiver(receiver);
                sv.setSystemId(systemId);
                sv.setPipelineConfiguration(receiver.getPipelineConfiguration());
                return sv;
            } else {
                // no validation
                return receiver;
            }
        }

        Receiver destination = receiver;
        if (stripSpace == Whitespace.UNSPECIFIED) {
            // UNSPECIFIED means the configuration's default. That default is then tested against
            // IGNORABLE like an explicit value.
            stripSpace = getStripsWhiteSpace();
        }
        if (stripSpace == Whitespace.IGNORABLE) {
            IgnorableWhitespaceStripper iws = new IgnorableWhitespaceStripper();
            iws.setUnderlyingReceiver(destination);
            iws.setPipelineConfiguration(destination.getPipelineConfiguration());
            // The whitespace stripper is the last stage before the caller's receiver, behind ID
            // checking.
            destination = iws;
        }

        // (a) check ID values
        IdValidator idval = new IdValidator();
        idval.setUnderlyingReceiver(destination);
        idval.setPipelineConfiguration(receiver.getPipelineConfiguration());

        // (b) check identity constraints
        ConstraintChecker checker = new ConstraintChecker();
        checker.setPipelineConfiguration(receiver.getPipelineConfiguration());
        // Events reaching the constraint checker go on to the ID validator and then to the
        // destination. The ID validator also keeps a reference back to the checker.
        checker.setUnderlyingReceiver(idval);
        idval.setConstraintChecker(checker);

        // (c) Validate elements using the schema
        ValidationStack val = new ValidationStack(checker, validationMode, schemaType, isOutput);
        val.setPipelineConfiguration(receiver.getPipelineConfiguration());
        val.setConstraintChecker(checker);

        // A value of -1 leaves the top-level element unconstrained.
        if (topLevelElementName != -1) {
            val.setTopLevelElement(topLevelElementName);
        }

        int hostLanguage = receiver.getPipelineConfiguration().getHostLanguage();
        // The error code depends on the host language, and for XSLT also on the mode. Host
        // language XML_SCHEMA clears it, and any other host leaves the validator's own default.
        if (hostLanguage == Configuration.XSLT) {
            if (validationMode == Validation.STRICT) {
                val.setErrorCode("XTTE1510");
            } else {
                val.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == Configuration.XQUERY) {
            val.setErrorCode("XQDY0027");
        } else if (hostLanguage == Configuration.XML_SCHEMA) {
            val.setErrorCode(null);
        }

        // buffer start tags ahead of the xsi: attribute handler
        StartTagBuffer startTagBuffer = new StartTagBuffer();
        startTagBuffer.setPipelineConfiguration(receiver.getPipelineConfiguration());
        // The xsi handler reads from the start-tag buffer and passes events on to the validation
        // stack given here.
        XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, val);
        startTagBuffer.setUnderlyingReceiver(xsi);

        xsi.setPipelineConfiguration(receiver.getPipelineConfiguration());
        xsi.setSystemId(systemId);

        // The returned head of the chain runs DocumentValidator, then StartTagBuffer, then
        // XSIAttributeHandler, then ValidationStack. The stack is given the constraint checker,
        // which passes to the ID validator, then the optional stripper, then the caller's
        // receiver.
        DocumentValidator dv = new DocumentValidator();
        dv.setUnderlyingReceiver(startTagBuffer);
        dv.setPipelineConfiguration(receiver.getPipelineConfiguration());
        return dv;
    }

    /**
     * Get a Receiver to which element events may directly be sent. The function creates a validator
     * if validation is required (using the supplied nameCode and schemaType), and attaches it to the supplied
     * receiver.
     *
     * @param receiver                the Receiver to which events from the validator will be sent.
     * @param nameCode                identifies the element whose sub-tree is to be validated
     * @param locationId              the location of the instruction defining the type
     * @param schemaType              the expected type of the element. May be null if validation is not required
     *                                for this element
     * @param validation              defines the kind of validation
     * @throws net.sf.saxon.trans.XPathException
     *          if the validator cannot be created
     */

    public SequenceReceiver getElementValidator(SequenceReceiver receiver,
                                         int nameCode,
                                         int locationId,
                                         SchemaType schemaType, int validation)
    throws XPathException {
        if (unlicensed) {
            return receiver;
        }

        ContentValidator validator = null;
        // BY_TYPE builds a validator from the type alone, with no element name and -1 as the
        // containing element. PRESERVE builds none, so the receiver is returned unchanged.
        if (validation == Validation.BY_TYPE) {
            validator = ContentValidator.makeValidator(null, schemaType, receiver.getPipelineConfiguration(), receiver);
            validator.setContainingElement(-1, locationId);
        } else if (validation != Validation.PRESERVE) {
            validator = ContentValidator.makeValidator(nameCode, locationId, schemaType, validation,
                    receiver.getPipelineConfiguration(), receiver);
        }

        if (validator != null) {
            // An annotation stripper is not added when the receiver is already a validation stack,
            // xsi handler or stripper. The same holds when the receiver is a TreeReceiver directly
            // wrapping one of those.
            if (validator instanceof StripValidator) {
                // check that we aren't wrapping directly or indirectly some kind of validator
                if (!(receiver instanceof ValidationStack ||
                        receiver instanceof XSIAttributeHandler ||
                        receiver instanceof StripValidator ||
                        (receiver instanceof TreeReceiver &&
                        (((TreeReceiver)receiver).getUnderlyingReceiver() instanceof StripValidator ||
                                ((TreeReceiver)receiver).getUnderlyingReceiver() instanceof XSIAttributeHandler ||
                                ((TreeReceiver)receiver).getUnderlyingReceiver() instanceof ValidationStack)))) {
                    validator.setUnderlyingReceiver(receiver);
                    validator.setPipelineConfiguration(receiver.getPipelineConfiguration());
                    receiver = validator;
                }
            } else {
                // Every other validator is wrapped in a new ValidationStack created with mode STRICT
                // and isOutput true, with the supplied validator as its starting point.
                ValidationStack vs = new ValidationStack(receiver, Validation.STRICT, null, true);
                vs.setUnderlyingReceiver(receiver);
                vs.setInitialValidator(validator);
                vs.setPipelineConfiguration(receiver.getPipelineConfiguration());

                int hostLanguage = receiver.getPipelineConfiguration().getHostLanguage();
                if (hostLanguage == Configuration.XSLT) {
                    if (validation == Validation.STRICT) {
                        vs.setErrorCode("XTTE1510");
                    } else {
                        vs.setErrorCode("XTTE1515");
                    }
                } else if (hostLanguage == Configuration.XQUERY) {
                    vs.setErrorCode("XQDY0027");
                } else if (hostLanguage == Configuration.XML_SCHEMA) {
                    vs.setErrorCode(null);
                }

                // buffer start tags ahead of the xsi: attribute handler
                StartTagBuffer startTagBuffer = new StartTagBuffer();
                startTagBuffer.setPipelineConfiguration(receiver.getPipelineConfiguration());
                XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, vs);
                startTagBuffer.setUnderlyingReceiver(xsi);

                xsi.setPipelineConfiguration(receiver.getPipelineConfiguration());

                // The caller receives the start-tag buffer, so events pass through the xsi handler
                // before reaching the validation stack.
                receiver = startTagBuffer;
            }
        }

        return receiver;
    }

    /**
     * Validate an attribute value
     *
     * @param nameCode   the name of the attribute
     * @param value      the value of the attribute
     * @param validation the validation required
     * @return the fingerprint of the SimpleType used as the type annotation if validation succeeds
     * @throws net.sf.saxon.type.ValidationException
     *          if validation fails
     */

    public int validateAttribute(int nameCode, CharSequence value, int validation)
    throws ValidationException {
        if (unlicensed) {
            // When a licence load has failed, the value is accepted unchecked and 631 is returned
            // as the annotation.
            return 631;
        }
        // The mask keeps the low 20 bits, so a name code of 0x123456 is looked up as 0x23456.
        AttributeDecl decl = (AttributeDecl)getAttributeDeclaration(nameCode & NamePool.FP_MASK);
        if (decl == null) {
            // Only validation mode STRICT treats a missing global declaration as an error. Other
            // modes return -1.
            if (validation == Validation.STRICT) {
                ValidationException ve = new ValidationException(
                        "No global attribute declaration found for attribute " + getNamePool().getDisplayName(nameCode));
                ve.setErrorCode("XTTE1512");
                throw ve;
            } else {
                return -1;
            }
        }

        SimpleType type = decl.getSimpleType();
        // A parentless attribute has no in-scope namespaces, and the value is checked below
        // against a dummy resolver. So a namespace-sensitive type is refused before that check.
        if (type.isNamespaceSensitive()) {
            ValidationException err = new ValidationException(
                    "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
            err.setErrorCode("XTTE1545");
            throw err;
        }
        ValidationFailure err = type.validateContent(
                value,
                DummyNamespaceResolver.getInstance(),
                getNameChecker());
        if (err != null) {
            throw err.makeException();
        } else {
            return type.getFingerprint();
        }
    }


    /**
     * Get a StripValidator, a filter that removes schema annotations
     *
     * @param next Next stage in the pipeline.
     */

    public Receiver getAnnotationStripper(Receiver next) {
        StripValidator sv = new StripValidator();
        sv.setUnderlyingReceiver(next);
        sv.setPipelineConfiguration(next.getPipelineConfiguration());
        return sv;
    }

    /**
     * Placeholder schema registered in the cache for a target namespace by
     * {@link #addSurrogateSchema(String)}.
     */

    public static class SurrogateSchema extends PreparedSchema {
        /**
         * A single shared instance stands in for every surrogate namespace.
         */
        public static SurrogateSchema THE_INSTANCE = new SurrogateSchema();

        /**
         * Private constructor
         */

        private SurrogateSchema() {
        }
    }

    /**
     * Get the library containing all the vendor-supplied functions that are available
     *
     * @return the vendor function library
     */

    public VendorFunctionLibrary getVendorFunctionLibrary() {
        if (!isSchemaAware(52)) {
            return super.getVendorFunctionLibrary();
        }
        // Created once and reused. If the licence check fails, the superclass library is returned
        // and this field is left as it is.
        if (vendorFunctionLibrary == null) {
            vendorFunctionLibrary = new ExtraFunctionLibrary();
        }
        return vendorFunctionLibrary;
    }

    /**
     * Build a document tree. This delegates to the superclass.
     *
     * @param source       The Source object identifying the input document
     * @throws XPathException if building the document fails
     */

    public DocumentInfo buildDocument(Source source) throws XPathException {
        return super.buildDocument(source);
    }

    public ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot map) {
        // Projection is tested against the XQuery host language, so a licence with either SAQ or
        // Schema-Aware enables the projector.
        if (!isSchemaAware(Configuration.XQUERY)) {
            return super.makeDocumentProjector(map);
        } else {
            return new Projector(map);
        }
    }

    /**
     * Get the optimizer. When schema-aware processing is licensed, an OptimizerSA is used.
     *
     * @return the Optimizer used to optimize XPath expressions and queries
     */

    public Optimizer getOptimizer() {
        if (!isSchemaAware(52)) {
            return super.getOptimizer();
        } else {
            // Created once and reused for as long as the licence check keeps passing.
            if (optimizer == null) {
                optimizer = new OptimizerSA(this);
            }
            return optimizer;
        }
    }

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        if (!isSchemaAware(52)) {
            return super.resolveSource(source, config);
        }
        if (source instanceof PTreeSource) {
            return ((PTreeSource)source).load(this);
        } else {
            return super.resolveSource(source, this);
        }
    }

     /**
     * Make an Emitter to process the results of a transformation or query. This may either write the
     * results to a supplied destination (file, stream, writer, etc) or it may construct a tree or other
     * in-memory data structure.
     *
     * @param method  The identity of the output method, for example "xml", "html", or "text", or
     *                a clark-notation QName identifying a user-defined method
     * @param control The principal output controller
     * @return Emitter an emitter object that can be used to emit events to build a
     *         result tree.
     * @throws net.sf.saxon.trans.XPathException
     *          if the requested output method is not recognized
     */

    public Receiver makeEmitter(String method, Controller control) throws XPathException {
        // The ptree method gets a PTreeEmitter only when licensed. Otherwise the method name goes
        // to the superclass like any other. A null method throws before the licence check.
        if (method.equals("{http://saxon.sf.net/}ptree") && isSchemaAware(52)) {
            return new PTreeEmitter();
        } else {
            return super.makeEmitter(method, control);
        }
    }

}
