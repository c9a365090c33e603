/*
 * Rebuilds a document from a file written by PTreeEmitter, replaying its events into a
 * TinyBuilder. load checks the magic bytes and one-byte version, reads the name table into an
 * array of {uri, local, prefix} triples, and then reads event codes until END. Names are
 * reallocated in the target configuration's name pool, so name codes from the writing pool are
 * never reused. Reading errors, early end of file and malformed content each become an
 * XPathException.
 */
package com.welromex.ptree;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A Source naming a file in the persistent-tree format.
 */

public class PTreeSource implements Source {

    /**
     * Read as a URL string by load, so it needs a scheme such as file:.
     */
    private String systemId;

    public PTreeSource(String systemId) {
        this.systemId = systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * Read the file and rebuild the document it holds as a tiny tree, with names allocated in the
     * name pool of the given configuration.
     * @return the document node
     * @throws XPathException if the file cannot be read, or is not a valid or is a truncated
     * persistent tree
     */

    public Source load(SchemaAwareConfiguration config) throws XPathException {
        NamePool pool = config.getNamePool();
        TinyBuilder builder = new TinyBuilder();
        builder.setPipelineConfiguration(config.makePipelineConfiguration());
        builder.setSystemId(systemId);
        try {
            // A string that is not a URL raises MalformedURLException, an IOException, which is
            // wrapped below.
            DataInputStream in = new DataInputStream(new BufferedInputStream(new URL(systemId).openStream()));
            try {
                byte[] magic = new byte[PTreeEmitter.MAGIC.length];
                in.readFully(magic);
                // The emitter writes the version as a single byte, so one unsigned byte is
                // compared.
                if (!Arrays.equals(magic, PTreeEmitter.MAGIC) || in.readUnsignedByte() != PTreeEmitter.VERSION) {
                    throw invalid();
                }
                // each entry of the name table: uri, local name, prefix
                String[][] names = new String[readNumber(in)][];
                for (int i = 0; i < names.length; i++) {
                    names[i] = new String[]{readString(in), readString(in), readString(in)};
                }
                // The file holds no document event, so the document node is opened here and ended
                // at END.
                builder.open();
                builder.startDocument(0);
                while (true) {
                    String[] name;
                    // Each event starts with one code byte; the loop leaves only by returning at
                    // END or by an exception.
                    switch (in.readUnsignedByte()) {
                        case PTreeEmitter.ELEMENT:
                            name = names[readNumber(in)];
                            // NamePool.allocate takes prefix, uri and local name, hence indexes 2,
                            // 0 and 1 of the stored triple.
                            builder.startElement(pool.allocate(name[2], name[0], name[1]),
                                    readType(in, names, pool), 0, 0);
                            break;
                        case PTreeEmitter.NAMESPACE:
                            name = names[readNumber(in)];
                            // Namespace entries have an empty local part; only the prefix and uri
                            // are used.
                            builder.namespace(pool.allocateNamespaceCode(name[2], name[0]), 0);
                            break;
                        case PTreeEmitter.ATTRIBUTE:
                            name = names[readNumber(in)];
                            builder.attribute(pool.allocate(name[2], name[0], name[1]),
                                    readType(in, names, pool), readString(in), 0, 0);
                            break;
                        case PTreeEmitter.END_ELEMENT:
                            builder.endElement();
                            break;
                        case PTreeEmitter.TEXT:
                            builder.characters(readString(in), 0, 0);
                            break;
                        case PTreeEmitter.COMMENT:
                            builder.comment(readString(in), 0, 0);
                            break;
                        case PTreeEmitter.PI:
                            name = names[readNumber(in)];
                            // The processing-instruction target was stored as the local name of an
                            // entry with empty uri and prefix.
                            builder.processingInstruction(name[1], readString(in), 0, 0);
                            break;
                        case PTreeEmitter.END:
                            builder.endDocument();
                            builder.close();
                            return builder.getCurrentRoot();
                        default:
                            throw invalid();
                    }
                }
            } finally {
                // Closed whether reading ends normally or by an exception.
                in.close();
            }
        } catch (EOFException e) {
            // Caught before IOException because EOFException is a subclass; readFully and
            // readUnsignedByte throw it when the file ends early.
            throw new XPathException("File " + systemId + " is a truncated persistent tree");
        } catch (IOException e) {
            throw new XPathException(e);
        } catch (RuntimeException e) {
            // a damaged file gives a name index out of range, or events the builder cannot take
            throw invalid();
        }
    }

    /**
     * Returned rather than thrown, so call sites write throw invalid() and each switch branch ends
     * visibly.
     */
    private XPathException invalid() {
        return new XPathException("File " + systemId + " is not a valid persistent tree");
    }

    /**
     * Read a type annotation: the index of the type's name, with the flag bits above it.
     */

    private static int readType(DataInputStream in, String[][] names, NamePool pool) throws IOException {
        int code = readNumber(in);
        // The bits below FP_MASK hold a name-table index, and the flag bits above it are kept; the
        // fingerprint is replaced by one from this pool.
        String[] name = names[code & NamePool.FP_MASK];
        return (code & ~NamePool.FP_MASK) | (pool.allocate(name[2], name[0], name[1]) & NamePool.FP_MASK);
    }

    private static int readNumber(DataInputStream in) throws IOException {
        int n = 0;
        // Seven bits per byte, lowest group first: bytes 0xAC 0x02 give 44 | (2 << 7) = 300.
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            n |= (b & 0x7f) << shift;
            // A byte with the high bit clear is the last of the number.
            if (b < 0x80) {
                return n;
            }
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        // The length counts UTF-8 bytes, not characters.
        byte[] bytes = new byte[readNumber(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
