/*
 * Carries a speed camera's limit and distance, which GuidanceController fills from JSON.
 */
package hr.zalritro.arthur.api;

public final class CameraWarning {

	public int cameraLimit;
	public int cameraDistance;
}
