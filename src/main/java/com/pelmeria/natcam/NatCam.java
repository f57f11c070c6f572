package com.pelmeria.natcam;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;
import com.pelmeria.natcam.rendering.FastReadContext;
import com.pelmeria.natcam.rendering.GLBackingContext;
import com.pelmeria.natcam.rendering.GLBlitEncoder;
import com.pelmeria.natcam.rendering.RenderContextDelegate;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.pelmeria.natcam.rendering.SurfaceTextureRenderContext;

import java.nio.ByteBuffer;

/**
 * NatCam for Android allows you to access the camera stream and photos on an Android device.
 */
public final class NatCam implements RenderContextDelegate, Camera.PictureCallback {

    /**
     * Placeholder surface for opening a camera before the real preview texture exists.
     */
    private static final SurfaceTexture zeroTexture = new SurfaceTexture(0);
    private static NatCam sharedInstance;

    private SurfaceTextureRenderContext previewRenderer;
    private GLBackingContext previewTexture;
    private GLBlitEncoder blitEncoder;
    private volatile boolean firstFrame;
    private volatile boolean playOnResume;
    private volatile boolean readablePreview;
    private volatile byte rotation;
    public final float[] previewTransform = new float[16];

    private Handler cameraHandler;
    private HandlerThread cameraThread;
    private NatCamDevice activeCamera;
    public final NatCamDelegate delegate;


    public NatCam (NatCamDelegate delegate){
        this.delegate = delegate;
        initialize();
        // Assigned after initialize(), so the camera thread exists before sharedInstance is
        // visible.
        sharedInstance = this;
    }

    /**
     * Get the shared instance.
     */
    public static NatCam sharedInstance (){
        return sharedInstance;
    }

    /**
     * Get the render context used for rendering the camera's preview texture.
     */
    public SurfaceTextureRenderContext previewRenderer (){
        return previewRenderer;
    }

    /**
     * Get the OpenGL texture for camera preview.
     */
    public GLBackingContext previewTexture (){
        return previewTexture;
    }

    /**
     * Get the active camera.
     */
    public NatCamDevice getCamera (){
        return activeCamera;
    }

    /**
     * Get the active camera index.
     */
    private int getCameraIndex (){
        // Returns -1 when no camera is active.
        return activeCamera != null ? activeCamera.getIndex() : -1;
    }

    /**
     * Check if the active camera is playing.
     */
    public boolean isPlaying (){
        return activeCamera != null && activeCamera.isPlaying();
    }

    /**
     * Change the active camera.
     */
    public void setCamera (final int cameraIndex){
        boolean playing = isPlaying();
        // Selecting the already active index does nothing.
        if ((activeCamera == null) || (activeCamera.getIndex() != cameraIndex)) {
            // Release the previous camera
            if (activeCamera != null)
                activeCamera.close();
            // Create a new camera; when playing it is left unopened so play() can open it with the preview surface
            activeCamera = playing ? NatCamDevice.getCamera(cameraIndex) : NatCamDevice.getCamera(cameraIndex).open(zeroTexture);
            // Play
            if (playing)
                this.play();
        }
    }

    /**
     * Start the camera preview.
     */
    public void play (){
        // Check if this is our first run at all
        if (previewRenderer == null) {
            // Create the OpenGL context for preview rendering
            RenderDispatch.Dispatch(new RenderDispatch.RenderDelegate() {
                @Override
                public void invoke (){
                    // Create the preview renderer (this creates the SurfaceTexture to be used by the camera preview)
                    previewRenderer = new SurfaceTextureRenderContext(RenderDispatch.getContext(), previewWidth(), previewHeight());
                    // sharedInstance receives the onStart/onRender/onStop callbacks of the render
                    // context.
                    previewRenderer.start(sharedInstance);
                }
            });
            // Otherwise we just need to start the active camera
        } else if (!activeCamera.isPlaying()) {
            cameraHandler.post(new Runnable() {
                @Override
                public void run (){
                    // Reopen the camera and pass the new surface
                    previewRenderer.releaseSurfaceTexture();
                    activeCamera.open(previewRenderer.surfaceTexture());
                    activeCamera.play();
                    // Forces onRender to resize the textures and rebuild the transform on the next
                    // frame.
                    firstFrame = true;
                }
            });
        }
    }

    /**
     * Pause the camera preview. Calling `play` after a `pause` will unpause the camera.
     */
    public void pause (){
        // Throws if no camera is active.
        activeCamera.pause();
    }

    /**
     * Capture a photo.
     */
    public void capturePhoto (){
        activeCamera.capturePhoto(this);
    }

    /**
     * Release the player and internal resources.
     */
    public void release (){
        // Dispose
        if (activeCamera != null) {
            // previewRenderer is null before play and after onStop.
            if (previewRenderer != null)
                previewRenderer.stop();
            activeCamera.close();
            activeCamera = null;
            // Drops pending open/play runnables so they do not touch the now null activeCamera.
            cameraHandler.removeCallbacksAndMessages(null);
        }
        cameraThread.quitSafely();
    }

    @Override
    public void onStart (){
        // Setup OpenGL
        blitEncoder = GLBlitEncoder.externalBlitEncoder();
        // readablePreview is read only here, so changing it after the preview starts has no effect
        // until the next start.
        previewTexture = readablePreview ? new FastReadContext(GLBlitEncoder.getTexture(), previewWidth(), previewHeight()) :
                new GLBackingContext(GLBlitEncoder.getTexture(), previewWidth(), previewHeight());
        // Start the active camera (we use our context's available preview texture)
        cameraHandler.post(new Runnable() {
            @Override
            public void run (){
                // Runs on the camera thread, keeping camera open/play off the render thread.
                activeCamera.open(previewRenderer.surfaceTexture());
                activeCamera.play();
                firstFrame = true;
            }
        });
    }

    @Override
    public void onRender (){
        // Check if this is our first frame
        boolean firstFrame = sharedInstance.firstFrame;
        if (firstFrame) {
            // Resize the preview texture
            Utilities.logVerbose("Detected first frame flag with preview size: " + previewWidth() + "x" + previewHeight() + " rotation: " + rotation);
            previewRenderer.resize(previewWidth(), previewHeight());
            previewTexture.resize(previewWidth(), previewHeight());
            // Get the preview transform
            previewRenderer.surfaceTexture().getTransformMatrix(previewTransform);
            // rotation counts quarter turns, so 1 gives 90 degrees.
            GLBlitEncoder.makeTransform(previewTransform, rotation * 90.f);
        }
        // Blit to preview texture
        blitEncoder.blit(previewRenderer.texture(), previewTexture.texture, previewTransform);
        blitEncoder.complete();
        // Readback if needed
        if (readablePreview)
            previewTexture.readback();
        // Call start delegate
        if (firstFrame) {
            delegate.onStart(previewTexture.texture, previewTexture.width(), previewTexture.height());
            // Cleared only after delegate.onStart, so a frame arriving before setup finishes will
            // still fire onStart.
            sharedInstance.firstFrame = false;
        }
        // Call frame delegate
        delegate.onFrame(previewTexture.texture);
    }

    @Override
    public void onStop (){
        //Release
        blitEncoder.release();
        previewTexture.release();
        blitEncoder = null;
        previewTexture = null;
        previewRenderer = null;
    }

    @Override
    public void onPictureTaken (byte[] data, Camera camera){
        // Check
        if (data == null) {
            Utilities.logError("Failed to capture photo");
            // On failure the preview is restarted without notifying the delegate.
            activeCamera.play();
        } else {
            // Extract pixel buffer
            Utilities.logVerbose("Captured photo");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel, so a 1920x1080 photo needs 4,147,200 bytes.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            // getWidth/getHeight are still read after recycle below.
            bitmap.recycle();
            // Invoke delegate and restart camera
            delegate.onPhoto(buffer, bitmap.getWidth(), bitmap.getHeight(), photoOrientation());
            activeCamera.play();
        }
    }

    /**
     * Initialize internal resources.
     */
    private void initialize (){
        // Camera
        if (cameraThread == null) {
            // Foreground priority keeps camera commands responsive.
            cameraThread = new HandlerThread("NatCam Camera Thread", Process.THREAD_PRIORITY_FOREGROUND);
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
    }

    /**
     * Calculate the correct orientation of the captured photo.
     * The mirror flag (8) is set for rear-facing cameras.
     */
    private byte photoOrientation (){
        boolean isRear = activeCamera.isRearFacing();
        // Low two bits hold the rotation, bit 8 the mirror flag. Rear with rotation 1: 8 |
        // ((2-1+4)%4) = 9; front with rotation 1: (1+2)%4 = 3.
        return (byte) ((isRear ? 8 : 0) | ((isRear ? 2 - rotation + 4 : rotation + 2) % 4));
    }

    /**
     * Responds to orientation changes.
     */
    @SuppressWarnings ("unused")
    private void onOrient (byte rotation){
        this.rotation = rotation;
        // Setting firstFrame makes the next rendered frame pick up the new size and rotation.
        this.firstFrame = true;
    }

    /**
     * Responds to the Android app lifecycle's pause/resume cycle.
     */
    @SuppressWarnings ("unused")
    private void onPause (boolean paused){
        Utilities.logVerbose("App was " + (paused ? "suspended" : "resumed") + " while camera preview was " + ((!isPlaying() && !playOnResume) ? "paused" : "playing"));
        if (paused) {
            // Remembered so resume restarts only a preview that was playing.
            playOnResume = isPlaying();
            if (previewRenderer != null)
                previewRenderer.stop();
            if (isPlaying())
                activeCamera.close();
        } else if (playOnResume)
            play();
    }

    /**
     * Checks whether the camera access permission is granted.
     */
    public boolean hasPermissions (){
        // Setup
        boolean result = true;
        final String cameraPermissionCode = "android.permission.CAMERA";
        int targetSdkVersion;
        // Get the target SDK
        try {
            PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            // Failed with error
            Utilities.logError("Unable to check for camera permission with error: " + e.getMessage());
            e.printStackTrace();
            // An unreadable package is treated as not permitted.
            return false;
        }
        /* Before Marshmallow the permission is granted at install time */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Apps targeting 23 or later use runtime permissions
            if (targetSdkVersion >= Build.VERSION_CODES.M)
                result = UnityPlayer.currentActivity.checkSelfPermission(cameraPermissionCode) == PackageManager.PERMISSION_GRANTED;
                // Older targets go through the compatibility checker
            else
                result = PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, cameraPermissionCode) == PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * Set whether the camera preview texture should have read access.
     * IMPORTANT: This must be called before the preview starts.
     */
    public void setReadablePreview (boolean state){
        this.readablePreview = state;
    }

    /**
     * Set whether NatCam should log verbose information.
     */
    public void setVerboseMode (boolean state){
        Utilities.verboseMode = state;
        com.pelmeria.natcam.rendering.Utilities.verboseMode = state;
    }

    /**
     * Get the camera preview width.
     */
    private int previewWidth (){
        // Odd rotations are 90 or 270 degrees, so width and height swap.
        return (rotation % 2 == 0) ? activeCamera.getPreviewWidth() : activeCamera.getPreviewHeight();
    }

    /**
     * Get the camera preview height.
     */
    private int previewHeight (){
        return (rotation % 2 == 0) ? activeCamera.getPreviewHeight() : activeCamera.getPreviewWidth();
    }
}
