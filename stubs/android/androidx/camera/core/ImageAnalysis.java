/*
 * Stand-in for CameraX's ImageAnalysis use case (androidx.camera is not served; the camera is a
 * device): zxing-lite's DefaultCameraScan sets its QR analyzer on one. No frame ever reaches it.
 */
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis
{
	private Executor executor = null;
	private Analyzer analyzer = null;

	private ImageAnalysis()
	{
	}

	public void setAnalyzer(Executor executor, Analyzer analyzer)
	{
		this.executor = executor;
		this.analyzer = analyzer;
	}

	/** Gets each camera frame (there are none here). */
	public interface Analyzer
	{
		void analyze(ImageProxy image);
	}

	public static final class Builder
	{
		private int backpressureStrategy = 0;

		public Builder setBackpressureStrategy(int strategy)
		{
			this.backpressureStrategy = strategy;
			return this;
		}

		public ImageAnalysis build()
		{
			return new ImageAnalysis();
		}
	}
}
