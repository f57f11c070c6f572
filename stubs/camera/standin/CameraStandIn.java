/*
 * Imitates the Camera: a timer signals preview frames every 30 ms; pictures come from a static
 * bitmap.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the camera device (not rebuilt): Robolectric's camera, which also signals preview
 * frames every 30 ms and gives takePicture a JPEG of the scene, or no data without one.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    // The image in front of the camera.
    public static volatile Bitmap scene;
    private static final Timer clock = new Timer("Camera stand-in", true);

    @RealObject private Camera camera;
    private volatile SurfaceTexture preview;
    private TimerTask frames;

    @Implementation
    protected void setPreviewTexture (SurfaceTexture texture){
        preview = texture;
    }

    @Implementation
    protected synchronized void startPreview (){
        super.startPreview();
        if (frames == null)
            clock.scheduleAtFixedRate(frames = new TimerTask() {
                @Override
                public void run (){
                    // As the hardware does: SurfaceTexture posts onFrameAvailable.
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, new WeakReference<>(preview)));
                }
            }, 30, 30);
    }

    @Implementation
    protected synchronized void stopPreview (){
        super.stopPreview();
        if (frames != null)
            frames.cancel();
        frames = null;
    }

    @Implementation
    protected void release (){
        stopPreview();
        super.release();
    }

    /**
     * Unlike the real Camera, this calls the JPEG callback at once on the caller's thread and
     * ignores the shutter and raw callbacks.
     */
    @Implementation
    protected void takePicture (Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg){
        stopPreview();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (scene != null)
            scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(scene != null ? out.toByteArray() : null, camera);
    }
}
