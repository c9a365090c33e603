package com.welromex.ptree;

import net.sf.saxon.StandardURIResolver;

/**
 * A URI resolver that recognizes query parameters on URIs and answers a PTreeSource for a
 * persistent-tree file.
 */

public class PTreeURIResolver extends StandardURIResolver {
}
