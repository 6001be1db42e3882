/*
 * Empty final class with no fields, methods or declared constructors.
 */
package com.misaza.qumi;

public final class Reserved {
}
