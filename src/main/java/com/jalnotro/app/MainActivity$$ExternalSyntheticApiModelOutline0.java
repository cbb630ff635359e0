/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.jalnotro.app;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
