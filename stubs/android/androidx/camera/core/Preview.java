/*
 * Stand-in for CameraX's Preview use case (androidx.camera is not served; the camera is a device):
 * zxing-lite's DefaultCameraScan builds one before it asks for the camera. It never shows a frame.
 */
package androidx.camera.core;

public final class Preview
{
	private SurfaceProvider surfaceProvider = null;

	private Preview()
	{
	}

	public void setSurfaceProvider(SurfaceProvider surfaceProvider)
	{
		this.surfaceProvider = surfaceProvider;
	}

	/** Where the preview would be drawn (PreviewView's). */
	public interface SurfaceProvider
	{
	}

	public static final class Builder
	{
		public Preview build()
		{
			return new Preview();
		}
	}
}
