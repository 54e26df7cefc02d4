/*
 * Stand-in for CameraX's ImageProxy (androidx.camera is not served; the camera is a device): the
 * camera frame type that ImageAnalysis.Analyzer names. No frame is ever made, so it has no members.
 */
package androidx.camera.core;

public interface ImageProxy
{
}
