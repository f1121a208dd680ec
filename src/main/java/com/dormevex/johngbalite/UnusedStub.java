/*
 * A final class with no members whose private constructor blocks outside instantiation.
 */
package com.dormevex.johngbalite;

public final class UnusedStub {

    private UnusedStub() {
    }
}
