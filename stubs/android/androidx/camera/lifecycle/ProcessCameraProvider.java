/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera is not served; the camera is a
 * device): as on a device without a camera, the provider cannot start, so the future getInstance
 * returns has failed. zxing-lite's DefaultCameraScan logs that and shows no frames; decoding a
 * picture from the album still works.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider
{
	private ProcessCameraProvider()
	{
	}

	public static ListenableFuture<ProcessCameraProvider> getInstance(Context context)
	{
		return new NoCamera();
	}

	/** A future that has already failed: there is no camera. */
	private static final class NoCamera implements ListenableFuture<ProcessCameraProvider>
	{
		@Override
		public void addListener(Runnable listener, Executor executor)
		{
			executor.execute(listener);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning)
		{
			return false;
		}

		@Override
		public boolean isCancelled()
		{
			return false;
		}

		@Override
		public boolean isDone()
		{
			return true;
		}

		@Override
		public ProcessCameraProvider get() throws ExecutionException
		{
			throw new ExecutionException(new IllegalStateException("No camera on this device"));
		}

		@Override
		public ProcessCameraProvider get(long timeout, TimeUnit unit) throws ExecutionException
		{
			return get();
		}
	}
}
