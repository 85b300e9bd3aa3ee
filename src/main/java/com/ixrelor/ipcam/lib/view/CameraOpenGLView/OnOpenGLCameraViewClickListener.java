/*
 * Callback through which a click reports the OpenGLCameraView that received it.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

public interface OnOpenGLCameraViewClickListener {
    void onClick(OpenGLCameraView view);
}
