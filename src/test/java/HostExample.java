/*
 * Drives NatCam as the host would, printing instead of asserting: a background thread plays the
 * host's render loop by draining RenderDispatch about every 16 ms, CameraStandIn gets a solid
 * 320x240 scene, and NatCam goes through play, a photo, orientation 1, a switch to camera 1, pause
 * and play, and release, printing the frame count after each step. It ends by opening an APK with
 * install permission granted.
 */
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamDelegate;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

import standin.CameraStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example, no test: does Unity's part and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private volatile int frames;
    /**
     * The render-loop thread reads this, so volatile makes the final write visible to it and ends
     * the loop.
     */
    private volatile boolean running = true;

    @Test
    public void run () throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
        CameraStandIn.scene = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        CameraStandIn.scene.eraseColor(Color.rgb(200, 120, 40));
        Thread renderThread = new Thread(() -> {
            while (running) {
                RenderDispatch.onRenderFrame();
                // 16 ms is about one frame at 60 Hz.
                LockSupport.parkNanos(16_000_000);
            }
        });
        renderThread.start();
        NatCam natCam = new NatCam(new NatCamDelegate() {
            public void onStart (int texture, int width, int height){ print("onStart: texture " + texture + ", " + width + "x" + height); }
            public void onFrame (int texture){ frames++; }
            public void onPhoto (ByteBuffer pixels, int width, int height, byte orientation){
                print("onPhoto: " + width + "x" + height + ", orientation " + orientation + ", " + pixels.capacity() + " bytes");
            }
        });
        print("hasPermissions: " + natCam.hasPermissions());
        natCam.setVerboseMode(true);
        natCam.setCamera(0);
        natCam.play();
        waitForFrames();
        natCam.capturePhoto();
        ReflectionHelpers.callInstanceMethod(natCam, "onOrient", ClassParameter.from(byte.class, (byte) 1));
        waitForFrames();
        // Only index 0 was given a CameraInfo above.
        natCam.setCamera(1);
        waitForFrames();
        natCam.pause();
        print("pause: playing " + natCam.isPlaying());
        natCam.play();
        waitForFrames();
        natCam.release();
        // The loop stops only after release, and join waits for its last drain.
        running = false;
        renderThread.join();

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        new AndroidInstaller().OpenAPKFile(new File(activity.getFilesDir(), "game.apk").getPath(), activity);
        print("OpenAPKFile started " + shadowOf(activity).getNextStartedActivity().toUri(0));
    }

    private void waitForFrames () throws InterruptedException {
        Thread.sleep(300);
        print("onFrame count: " + frames);
    }

    private static void print (String line){
        System.out.println("[host] " + line);
    }
}
