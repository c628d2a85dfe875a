/*
 * Base class whose static register call records one subclass, replacing any earlier one.
 */
package hr.zalritro.arthur.api;

public abstract class ClassRegistry {

	private static Class<? extends ClassRegistry> registeredClass;

	protected ClassRegistry() {
	}

	public static void register(Class<? extends ClassRegistry> clz) {
		registeredClass = clz;
	}
}
