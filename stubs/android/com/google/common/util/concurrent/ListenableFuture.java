/*
 * Stand-in for Guava's ListenableFuture (the listenablefuture artifact that CameraX brings, not served
 * here): the type zxing-lite's DefaultCameraScan gets from ProcessCameraProvider.getInstance.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V>
{
	/** Runs the listener on the executor once the future is done (at once when it already is). */
	void addListener(Runnable listener, Executor executor);
}
