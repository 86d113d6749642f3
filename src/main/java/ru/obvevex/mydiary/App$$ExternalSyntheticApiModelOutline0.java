/*
 * Declares an empty final class with no fields or methods.
 */
package ru.obvevex.mydiary;

public final class App$$ExternalSyntheticApiModelOutline0 {
}
