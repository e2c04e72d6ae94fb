/*
 * Declares an empty public final class in the push package, holding no members.
 */
package com.quavaren.push;

public final class Jacapush$$ExternalSyntheticApiModelOutline2 {
}
