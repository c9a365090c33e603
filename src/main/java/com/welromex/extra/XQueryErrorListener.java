package com.welromex.extra;

import net.sf.saxon.StandardErrorListener;

/**
 * The error listener used when the host language is XQuery.
 */

public class XQueryErrorListener extends StandardErrorListener {
}
