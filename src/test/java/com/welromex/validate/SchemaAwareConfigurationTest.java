package com.welromex.validate;

import com.welromex.extra.XQueryErrorListener;
import com.welromex.extra.XSLTErrorListener;

import java.io.BufferedReader;
import java.io.StringReader;

import net.sf.saxon.Configuration;

import org.junit.Test;

import static org.junit.Assert.*;

public class SchemaAwareConfigurationTest {

    @Test
    public void hostCreatesConfiguration() throws Exception {
        Configuration c = Configuration.makeSchemaAwareConfiguration(null, "com.welromex.validate.SchemaAwareConfiguration");
        assertTrue(c instanceof SchemaAwareConfiguration);
        assertTrue(c.getProductTitle().endsWith("from Welromex"));
        assertTrue(c.copy() instanceof SchemaAwareConfiguration);

        SchemaAwareConfiguration q = new SchemaAwareConfiguration();
        q.setHostLanguage(Configuration.XQUERY);
        assertTrue(q.getErrorListener() instanceof XQueryErrorListener);
        SchemaAwareConfiguration t = new SchemaAwareConfiguration();
        t.setHostLanguage(Configuration.XSLT);
        assertTrue(t.getErrorListener() instanceof XSLTErrorListener);

        q.setOccurrenceLimits(1, 2);
        assertEquals(2, q.getOccurrenceLimits()[1]);
        for (int[] bad : new int[][]{{0, 5}, {5, 5}}) {
            try {
                q.setOccurrenceLimits(bad[0], bad[1]);
                fail();
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }

    @Test
    public void licensedOperationsAreRefused() {
        SchemaAwareConfiguration c = new SchemaAwareConfiguration();
        assertFalse(c.isSchemaAware(Configuration.XQUERY));
        try {
            c.newSchemaCompiler();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Operation requires a license for schema-aware processing", e.getMessage());
        }
        SchemaAwareConfiguration k = new SchemaAwareConfiguration();
        k.supplyLicenseKey(new BufferedReader(new StringReader("Schema-Aware=yes")));
        assertFalse(k.isSchemaAware(Configuration.XSLT));
        assertFalse(k.isSchemaAware(52));
    }
}
