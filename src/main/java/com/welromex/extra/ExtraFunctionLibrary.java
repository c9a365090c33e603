package com.welromex.extra;

import net.sf.saxon.functions.VendorFunctionLibrary;

/**
 * The library of vendor extension functions available under schema-aware processing.
 */

public class ExtraFunctionLibrary extends VendorFunctionLibrary {
}
