/*
 * Runs Projector.main on a temporary file with the path /a/b and captures System.out as UTF-8. It
 * checks that both b elements survive with their content, including the comment and the nested d,
 * and that c is left out. Restoring System.out in the finally block keeps a failure from taking
 * the console away from later tests.
 */
package com.welromex.extra;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class ProjectorTest {

    @Test
    public void mainProjectsDocument() throws Exception {
        File doc = File.createTempFile("proj", ".xml");
        doc.deleteOnExit();
        FileWriter w = new FileWriter(doc);
        w.write("<a><b id='1'>kept<!--note--></b><c>dropped</c><b><d>kept too</d></b></a>");
        w.close();
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Auto-flush makes sure everything main prints reaches the buffer before it is decoded.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Projector.main(new String[]{doc.getPath(), "xpath", "/a/b"});
        } finally {
            System.setOut(out);
        }
        String result = bytes.toString("UTF-8");
        assertTrue(result, result.contains("<b id=\"1\">kept<!--note--></b>"));
        assertTrue(result, result.contains("kept too"));
        assertFalse(result, result.contains("dropped"));
    }
}
