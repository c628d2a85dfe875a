/*
 * Reports whether guidance is active and which step it is on.
 */
package hr.zalritro.arthur.api;

public interface GuidanceState {

	public boolean isActive();

	public int getStepIndex();
}
