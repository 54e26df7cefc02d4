/*
 * Stand-in for CameraX's PreviewView (androidx.camera is not served; the camera is a device): the
 * view zxing-lite's scan layout holds. A plain empty view: no frames are ever shown in it.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout
{
	/** Never asked for a surface: no camera delivers a picture. */
	private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider()
	{
	};

	/** Made by the layout inflater. */
	public PreviewView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public Preview.SurfaceProvider getSurfaceProvider()
	{
		return surfaceProvider;
	}
}
