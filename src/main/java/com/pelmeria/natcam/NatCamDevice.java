package com.pelmeria.natcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * One camera device, by index.
 */
public final class NatCamDevice {

    private final int index;
    private volatile Camera camera;
    private volatile boolean playing;
    // Kept from the last open, so the size is known while the camera is closed.
    private int previewWidth, previewHeight;

    private NatCamDevice (int index){
        this.index = index;
    }

    // Not opened until open().
    public static NatCamDevice getCamera (int index){
        return new NatCamDevice(index);
    }

    // Opens the camera if it is not open, and previews into the given texture.
    public NatCamDevice open (SurfaceTexture surface){
        // A second open keeps the camera and its preview size and only rebinds the texture.
        if (camera == null) {
            camera = Camera.open(index);
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
        }
        try {
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            Utilities.logError("Failed to set the preview texture with error: " + e.getMessage());
        }
        return this;
    }

    /**
     * Needs open() first; camera is null before it and after close.
     */
    public void play (){
        camera.startPreview();
        playing = true;
    }

    public void pause (){
        camera.stopPreview();
        playing = false;
    }

    public boolean isPlaying (){
        return playing;
    }

    public void close (){
        playing = false;
        // Does nothing more when already closed or never opened.
        if (camera != null)
            camera.release();
        camera = null;
    }

    public int getIndex (){
        return index;
    }

    public boolean isRearFacing (){
        // Reads by index, so it works with the camera closed.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public int getPreviewWidth (){
        return previewWidth;
    }

    public int getPreviewHeight (){
        return previewHeight;
    }

    // The preview stops until it is played again.
    public void capturePhoto (Camera.PictureCallback callback){
        // Android stops the preview when it takes a picture; playing is cleared to match.
        playing = false;
        camera.takePicture(null, null, callback);
    }
}
