/*
 * Binds a camera that the caller supplies to this view's drawing surface. When the surface is
 * created the camera draws into it, and each size change restarts the preview rotated 90 degrees
 * with the frame and autofocus callbacks attached. Destroying the surface stops the preview. The
 * camera is neither opened nor released here, and a null camera turns every step into a no-op.
 */
package com.renvovia.plugins.barcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Shows the camera's preview and hands its frames and focus events to the given callbacks. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
            Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        // Registering as the holder's callback is what makes the system call the three surface
        // methods below.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            // A failure here is only printed, so the preview later starts with no display
            // attached.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        try {
            // The preview is stopped first, so orientation and callbacks are set while it is idle
            // and then the preview is restarted with them.
            camera.stopPreview();
            // Rotates the shown preview 90 degrees clockwise; the frames handed to the preview
            // callback are not rotated by this.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Focus is requested once per restart, after startPreview, because autoFocus needs a
            // running preview.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            // Any camera error is only printed, which can leave the preview stopped or only partly
            // set up.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
