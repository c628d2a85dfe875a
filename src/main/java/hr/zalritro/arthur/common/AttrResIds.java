/*
 * Declares a public final class with no fields, constructors or methods of its own.
 */
package hr.zalritro.arthur.common;

public final class AttrResIds
{
}
