/*
 * Stand-in for CameraX's CameraSelector (androidx.camera is not served; the camera is a device):
 * zxing-lite's DefaultCameraScan builds the default one before it asks for the camera.
 */
package androidx.camera.core;

public final class CameraSelector
{
	private CameraSelector()
	{
	}

	public static final class Builder
	{
		public CameraSelector build()
		{
			return new CameraSelector();
		}
	}
}
