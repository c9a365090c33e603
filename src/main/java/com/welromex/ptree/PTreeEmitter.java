package com.welromex.ptree;

import net.sf.saxon.event.Emitter;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * An emitter that writes the tree it receives to a file in the persistent-tree format.
 * <p>The file holds a header (magic number and version), a name table in which every name
 * (uri, local name, prefix) appears once, and then the events of the tree, each an event code
 * followed by its name-table indexes and strings. Numbers are written seven bits to the byte,
 * strings as a length and their UTF-8 bytes. The file stands for one document node: the content
 * received is written, and the loader supplies the document node around it.</p>
 */

public class PTreeEmitter extends Emitter {

    static final byte[] MAGIC = {'P', 'T', 'R', 'E'};
    static final int VERSION = 1;

    static final int ELEMENT = 1;
    static final int NAMESPACE = 2;
    static final int ATTRIBUTE = 3;
    static final int END_ELEMENT = 4;
    static final int TEXT = 5;
    static final int COMMENT = 6;
    static final int PI = 7;
    static final int END = 8;

    // The events are gathered in memory, because the name table that precedes them in the file is
    // complete only when the last event has been received.
    private ByteArrayOutputStream table = new ByteArrayOutputStream();
    private ByteArrayOutputStream events = new ByteArrayOutputStream();
    private HashMap names = new HashMap();
    private NamePool pool;

    public void open() throws XPathException {
        pool = getConfiguration().getNamePool();
    }

    public void startDocument(int properties) throws XPathException {
        // nothing is written: the file itself stands for the document node
    }

    public void endDocument() throws XPathException {
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        events.write(ELEMENT);
        writeNumber(events, nameIndex(nameCode));
        writeNumber(events, typeIndex(typeCode));
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        events.write(NAMESPACE);
        // A namespace is held in the name table as a name with an empty local part
        writeNumber(events, index(pool.getURIFromNamespaceCode(namespaceCode), "",
                pool.getPrefixFromNamespaceCode(namespaceCode)));
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        events.write(ATTRIBUTE);
        writeNumber(events, nameIndex(nameCode));
        writeNumber(events, typeIndex(typeCode));
        writeString(events, value);
    }

    public void startContent() throws XPathException {
    }

    public void endElement() throws XPathException {
        events.write(END_ELEMENT);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        events.write(TEXT);
        writeString(events, chars);
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
        events.write(PI);
        writeNumber(events, index("", name, ""));
        writeString(events, data);
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        events.write(COMMENT);
        writeString(events, chars);
    }

    /**
     * Write the header, the name table and the events to the output stream.
     */

    public void close() throws XPathException {
        events.write(END);
        // The serializer factory supplies a StreamResult; the library's own code opens the stream it
        // names. A stream it opens from a file name is closed here; a supplied stream is only flushed.
        boolean opened = outputStream == null && (streamResult == null || streamResult.getOutputStream() == null);
        if (outputStream == null) {
            makeWriter();
        }
        if (outputStream == null) {
            throw new XPathException("A persistent tree can be written only to a binary output stream");
        }
        try {
            outputStream.write(MAGIC);
            outputStream.write(VERSION);
            ByteArrayOutputStream count = new ByteArrayOutputStream();
            writeNumber(count, names.size());
            count.writeTo(outputStream);
            table.writeTo(outputStream);
            events.writeTo(outputStream);
            if (opened) {
                outputStream.close();
            } else {
                outputStream.flush();
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    private int nameIndex(int nameCode) {
        return index(pool.getURI(nameCode), pool.getLocalName(nameCode), pool.getPrefix(nameCode));
    }

    /**
     * A type annotation is written as the name of the type, so that it survives in another name
     * pool. The flag bits above the fingerprint (nilled, DTD type) are kept in place, which leaves
     * the low twenty bits for the name-table index.
     */

    private int typeIndex(int typeCode) {
        return (typeCode & ~NamePool.FP_MASK) | nameIndex(typeCode & NamePool.FP_MASK);
    }

    private int index(String uri, String local, String prefix) {
        // local names and prefixes hold no spaces, so this key is unambiguous
        String key = prefix + ' ' + local + ' ' + uri;
        Integer index = (Integer)names.get(key);
        if (index == null) {
            index = new Integer(names.size());
            names.put(key, index);
            writeString(table, uri);
            writeString(table, local);
            writeString(table, prefix);
        }
        return index.intValue();
    }

    private static void writeNumber(ByteArrayOutputStream out, int n) {
        while ((n & ~0x7f) != 0) {
            out.write((n & 0x7f) | 0x80);
            n >>>= 7;
        }
        out.write(n);
    }

    private static void writeString(ByteArrayOutputStream out, CharSequence s) {
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        writeNumber(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
