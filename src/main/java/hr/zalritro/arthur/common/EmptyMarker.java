/*
 * Declares a public final class that has no fields or methods.
 */
package hr.zalritro.arthur.common;

public final class EmptyMarker
{
}
