package com.welromex.validate;

import net.sf.saxon.event.ProxyReceiver;

/**
 * Drops whitespace-only text in element-only content.
 */

public class IgnorableWhitespaceStripper extends ProxyReceiver {
}
