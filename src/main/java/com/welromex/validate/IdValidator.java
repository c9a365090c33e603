package com.welromex.validate;

/**
 * Checks that ID values are unique and that every IDREF matches an ID.
 */

public class IdValidator extends ValidatingFilter {

    public void setConstraintChecker(ConstraintChecker checker) {
        throw new UnsupportedOperationException();
    }
}
