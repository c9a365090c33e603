/*
 * Round-trips a document through the persistent tree format. Parsed XML goes through a filter that
 * adds a type annotation and into PTreeEmitter; the file is then loaded with PTreeSource and its
 * serialization compared with that of a normally built tree. The test then checks that the
 * annotation survived, how PTreeURIResolver builds system ids, and the error for a truncated file.
 */
package com.welromex.ptree;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

import static org.junit.Assert.*;

public class PTreeTest {

    @Test
    public void treeIsWrittenAndLoaded() throws Exception {
        final SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        // The input covers a processing instruction before the root, prefixed and default
        // namespaces, an escaped attribute value, a comment, an entity in text and a non-ASCII
        // character.
        String xml = "<?pi data?><p:a xmlns:p='urn:p' xmlns='urn:d' x='1' p:y='&lt;2'><!--c--><b>t&amp;u</b>é<p:c/></p:a>";
        File file = File.createTempFile("doc", ".ptree");
        file.deleteOnExit();
        PTreeEmitter emitter = new PTreeEmitter();
        emitter.setPipelineConfiguration(config.makePipelineConfiguration());
        emitter.setStreamResult(new StreamResult(file));
        // the attribute x is given a type annotation, as validation would
        final int type = config.getNamePool().allocate("", "urn:t", "T");
        ProxyReceiver annotator = new ProxyReceiver() {
            public void attribute(int name, int t, CharSequence v, int loc, int props) throws XPathException {
                // Only the attribute named x gets the new type; every other attribute keeps the
                // annotation it came with.
                super.attribute(name, config.getNamePool().getLocalName(name).equals("x") ? type : t, v, loc, props);
            }
        };
        annotator.setUnderlyingReceiver(emitter);
        // The filter shares the emitter's pipeline configuration, so both stages of the pipeline
        // see the same settings.
        annotator.setPipelineConfiguration(emitter.getPipelineConfiguration());
        new Sender(config.makePipelineConfiguration()).send(new StreamSource(new StringReader(xml)), annotator);

        NodeInfo doc = (NodeInfo)new PTreeSource(file.toURI().toString()).load(config);
        assertEquals(QueryResult.serialize(config.buildDocument(new StreamSource(new StringReader(xml)))),
                QueryResult.serialize(doc));
        NodeInfo x = (NodeInfo)new net.sf.saxon.sxpath.XPathEvaluator(config).createExpression("//@x").evaluateSingle(doc);
        // Masking with FP_MASK reduces the stored annotation to a fingerprint, whose Clark name
        // must be {urn:t}T.
        assertEquals("{urn:t}T", config.getNamePool().getClarkName(x.getTypeAnnotation() & NamePool.FP_MASK));

        PTreeURIResolver resolver = new PTreeURIResolver();
        // The relative path is resolved against the base, giving file:/tmp/sub/d.ptree, and the
        // ?val=strict query is not part of the system id.
        PTreeSource source = (PTreeSource)resolver.resolve("sub/d.ptree?val=strict", "file:/tmp/base.xml");
        assertEquals("file:/tmp/sub/d.ptree", source.getSystemId());
        // With no base, the name is resolved as a file in the current directory.
        assertEquals(new File("x.ptree").toURI().toString(), resolver.resolve("x.ptree", null).getSystemId());

        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // Cutting the last three bytes must make load fail with the truncation message.
        raf.setLength(raf.length() - 3);
        raf.close();
        try {
            new PTreeSource(file.toURI().toString()).load(config);
            fail();
        } catch (XPathException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("is a truncated persistent tree"));
        }
    }
}
