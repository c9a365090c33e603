package com.welromex.validate;

import com.welromex.schema.AttributeGroupDecl;

/**
 * The base of the element validators that check attributes against an attribute group.
 */

public abstract class AttributeValidator extends ContentValidator {

    public void setAttributeGroup(AttributeGroupDecl group) {
        throw new UnsupportedOperationException();
    }
}
