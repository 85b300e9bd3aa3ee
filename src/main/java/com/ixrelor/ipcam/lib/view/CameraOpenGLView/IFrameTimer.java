package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

/**
 * Told the second of the stream that the frame now read belongs to.
 */
public interface IFrameTimer {
    void frameTimer(int second);
}
