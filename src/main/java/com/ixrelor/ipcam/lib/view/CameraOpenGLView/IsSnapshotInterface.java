package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.graphics.Bitmap;

/**
 * Given the picture a snapshot took.
 */
public interface IsSnapshotInterface {
    void snapshotReady(Bitmap bitmap);
}
