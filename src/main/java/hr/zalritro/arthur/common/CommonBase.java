/*
 * Empty subclass of ClassRegistry that adds no members of its own.
 */
package hr.zalritro.arthur.common;

import hr.zalritro.arthur.api.ClassRegistry;

public class CommonBase extends ClassRegistry
{
}
