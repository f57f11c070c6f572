/*
 * Tests NatCam under Robolectric with CameraStandIn: the delegate turns each callback into a
 * string event in a blocking queue, and tests read the events in order with next. The test thread
 * plays the host's render thread by calling RenderDispatch.onRenderFrame, and calls host callbacks
 * such as onOrient and onPause by reflection. Each test gets a fresh activity as
 * UnityPlayer.currentActivity and a back-facing camera 0, and each test ends with release.
 */
package com.pelmeria.natcam;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.Matrix;

import com.pelmeria.natcam.rendering.FastReadContext;
import com.pelmeria.natcam.rendering.GLBlitEncoder;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NatCamTest {

    /**
     * Filled from whatever threads run the callbacks and drained by the test thread, so it is a
     * thread-safe blocking queue.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final NatCam natCam = new NatCam(new NatCamDelegate() {
        public void onStart (int texture, int width, int height){ events.add("start " + texture + " " + width + "x" + height); }
        public void onFrame (int texture){ events.add("frame " + texture); }
        public void onPhoto (ByteBuffer pixels, int width, int height, byte orientation){ events.add("photo " + pixels.capacity() + " " + width + "x" + height + " " + orientation); }
    });

    @Before
    public void setUp (){
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
    }

    @After
    public void tearDown (){
        natCam.release();
    }

    private String next (String prefix) throws InterruptedException {
        String event = null;
        // Skips events until one starts with prefix, waiting up to 5 s for each. It returns null
        // on a timeout, or the last skipped event after 100 misses; an empty prefix takes the very
        // next event.
        for (int count = 0; count < 100 && (event = events.poll(5, TimeUnit.SECONDS)) != null && !event.startsWith(prefix); count++);
        return event;
    }

    private String startPreview () throws InterruptedException {
        natCam.setCamera(0);
        natCam.play();
        // Drains RenderDispatch once, as the host does each frame.
        RenderDispatch.onRenderFrame();
        String start = next("");
        // onStart's first-frame flag is cleared before the first onFrame; no second onStart comes.
        assertTrue(next("").startsWith("frame"));
        return start;
    }

    private void callHost (String method, Class<?> type, Object argument){
        ReflectionHelpers.callInstanceMethod(natCam, method, ClassParameter.from(type, argument));
    }

    private static void await (BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for about 5 s in all, then asserts, so a condition that never holds
        // fails instead of hanging.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void previewStartsOnceThenStreamsFramesOfOneTexture () throws Exception {
        String start = startPreview(), frame = "frame " + natCam.previewTexture().texture;
        // The start event carries the same texture as every frame, plus the camera's 640x480
        // preview size.
        assertEquals(frame.replace("frame", "start") + " 640x480", start);
        assertEquals(frame, next(""));
    }

    @Test
    public void readablePreviewFillsBufferAfterFrame () throws Exception {
        natCam.setReadablePreview(true);
        startPreview();
        // 640 * 480 * 4 = 1,228,800 bytes: four RGBA bytes per pixel, allocated by
        // FastReadContext.resize.
        assertEquals(640 * 480 * 4, ((FastReadContext) natCam.previewTexture()).buffer().capacity());
    }

    @Test
    public void orientationSwapsPreviewSize () throws Exception {
        startPreview();
        callHost("onOrient", byte.class, (byte) 1);
        // After orientation 1, the next onStart reports the size turned, as 480x640.
        assertTrue(next("start").endsWith(" 480x640"));
    }

    @Test
    public void makeTransformTurnsAQuarterAboutTheCentre (){
        float[] transform = new float[16], corner = new float[4];
        Matrix.setIdentityM(transform, 0);
        GLBlitEncoder.makeTransform(transform, 90.f);
        // (0, 0, 0, 1) is the texture's corner at the origin; w = 1 lets the translations apply.
        Matrix.multiplyMV(corner, 0, transform, 0, new float[] {0, 0, 0, 1}, 0);
        // About the origin, (0, 0) would stay put.
        assertArrayEquals(new float[] {1, 0, 0, 1}, corner, 1e-6f);
    }

    @Test
    public void setCameraKeepsTheActiveIndexAndSwitchesWhilePlaying () throws Exception {
        startPreview();
        NatCamDevice rear = natCam.getCamera();
        // Choosing the index that is already open keeps the same device object.
        natCam.setCamera(0);
        assertSame(rear, natCam.getCamera());
        natCam.setCamera(1);
        assertNotNull(next("start"));
        assertEquals(1, natCam.getCamera().getIndex());
        assertTrue(natCam.isPlaying());
    }

    @Test
    public void capturePhotoDeliversPixelsAndPlaysAgain () throws Exception {
        CameraStandIn.scene = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        natCam.setCamera(0);
        natCam.capturePhoto();
        assertEquals("photo 64 8x4 10", next(""));
        assertTrue(natCam.isPlaying());
        CameraStandIn.scene = null;
        // With no scene, the JPEG data is null: no photo event comes, and the preview still plays
        // again.
        natCam.capturePhoto();
        assertTrue(natCam.isPlaying());
        assertTrue(events.isEmpty());
    }

    @Test
    public void pauseAndAppSuspensionStopAndRestartThePreview () throws Exception {
        startPreview();
        natCam.pause();
        assertFalse(natCam.isPlaying());
        natCam.play();
        assertNotNull(next("start"));
        // onPause(true) plays the app being suspended; the renderer goes away asynchronously,
        // hence await.
        callHost("onPause", boolean.class, true);
        assertFalse(natCam.isPlaying());
        await(() -> natCam.previewRenderer() == null);
        callHost("onPause", boolean.class, false);
        // Resuming needs one host frame before the new onStart.
        RenderDispatch.onRenderFrame();
        assertNotNull(next("start"));
        assertTrue(natCam.isPlaying());
    }

    @Test
    public void releaseStopsTheRenderContextAndClosesTheCamera () throws Exception {
        startPreview();
        NatCamDevice device = natCam.getCamera();
        natCam.release();
        assertFalse(device.isPlaying());
        await(() -> natCam.previewTexture() == null);
    }

    @Test
    public void releaseWithoutPreviewClosesTheCamera (){
        natCam.setCamera(0);
        natCam.release();
        assertNull(natCam.getCamera());
    }

    @Test
    public void hasPermissionsFollowsTargetSdkAndGrant (){
        Activity activity = UnityPlayer.currentActivity;
        ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        // Both at API 22, before runtime permissions, and at 34, the result follows only whether
        // CAMERA has been granted.
        assertFalse(natCam.hasPermissions());
        app.targetSdkVersion = 22;
        assertFalse(natCam.hasPermissions());
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        assertTrue(natCam.hasPermissions());
        app.targetSdkVersion = 34;
        assertTrue(natCam.hasPermissions());
    }

    @Test
    public void verboseModeSwitchesVerboseLogging (){
        natCam.setVerboseMode(true);
        callHost("onPause", boolean.class, false);
        // With verbose on, onPause logs one line under the NatCam tag; with it off, no further
        // line appears.
        assertEquals(1, ShadowLog.getLogsForTag("NatCam").size());
        natCam.setVerboseMode(false);
        callHost("onPause", boolean.class, false);
        assertEquals(1, ShadowLog.getLogsForTag("NatCam").size());
    }
}
