/*
 * Runs a render thread whose EGL context shares objects with the host's, on a 1x1 pbuffer, around
 * an external texture. start posts setup, which builds the context and texture and then calls
 * onStart; each frame the SurfaceTexture announces is latched on that thread and handed to
 * onRender; stop posts release, which tears it down and ends the thread. surfaceTexture wraps
 * texture, so it is meant for after onStart.
 */
package com.pelmeria.natcam.rendering;

import android.graphics.SurfaceTexture;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.HandlerThread;

import static android.opengl.EGL14.*;
import static android.opengl.GLES20.*;

/**
 * A render thread with an EGL context shared with the host's, and an external texture that a
 * SurfaceTexture fills; each frame that arrives is latched, then rendered by the delegate.
 */
public final class SurfaceTextureRenderContext implements SurfaceTexture.OnFrameAvailableListener {

    private final EGLContext sharedContext;
    private final HandlerThread thread = new HandlerThread("NatCam Render Thread");
    private Handler handler;
    private RenderContextDelegate delegate;
    private final int width, height;
    private int texture;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;
    private SurfaceTexture surfaceTexture;

    public SurfaceTextureRenderContext (EGLContext sharedContext, int width, int height){
        this.sharedContext = sharedContext;
        this.width = width;
        this.height = height;
    }

    /**
     * The handler exists only after start, and a HandlerThread can be started only once, so each
     * object serves one start and one stop.
     */
    public void start (RenderContextDelegate delegate){
        this.delegate = delegate;
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::setup);
    }

    public void stop (){
        handler.post(this::release);
    }

    // A new one after releaseSurfaceTexture.
    public synchronized SurfaceTexture surfaceTexture (){
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(texture);
            // Frames are announced on the render thread's handler, where the EGL context is
            // current, as updateTexImage requires.
            surfaceTexture.setOnFrameAvailableListener(this, handler);
        }
        return surfaceTexture;
    }

    public synchronized void releaseSurfaceTexture (){
        if (surfaceTexture != null)
            surfaceTexture.release();
        surfaceTexture = null;
    }

    public int texture (){
        return texture;
    }

    // On the render thread.
    public void resize (int width, int height){
        surfaceTexture().setDefaultBufferSize(width, height);
        glViewport(0, 0, width, height);
    }

    @Override
    public void onFrameAvailable (SurfaceTexture frameTexture){
        // The lock is shared with surfaceTexture and releaseSurfaceTexture, so a frame is never
        // latched into a SurfaceTexture that another thread is releasing.
        synchronized (this) {
            // Frames of a released SurfaceTexture are dropped.
            if (frameTexture != surfaceTexture)
                return;
            frameTexture.updateTexImage();
        }
        // The delegate runs outside the lock, so it may call surfaceTexture or
        // releaseSurfaceTexture itself.
        delegate.onRender();
    }

    private void setup (){
        display = eglGetDisplay(EGL_DEFAULT_DISPLAY);
        int[] values = new int[2];
        eglInitialize(display, values, 0, values, 1);
        EGLConfig[] config = new EGLConfig[1];
        eglChooseConfig(display, new int[] {EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_SURFACE_TYPE, EGL_PBUFFER_BIT,
                EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8, EGL_NONE}, 0, config, 0, 1, values, 0);
        context = eglCreateContext(display, config[0], sharedContext, new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE}, 0);
        // The 1x1 pbuffer only lets the context be made current; this class never draws to it.
        surface = eglCreatePbufferSurface(display, config[0], new int[] {EGL_WIDTH, 1, EGL_HEIGHT, 1, EGL_NONE}, 0);
        if (!eglMakeCurrent(display, surface, surface, context))
            throw new IllegalStateException("Failed to make the preview context current, EGL error " + eglGetError());
        texture = GLBlitEncoder.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        glViewport(0, 0, width, height);
        Utilities.logVerbose("Started the preview render context");
        delegate.onStart();
    }

    /**
     * Order matters: the delegate stops while the context is still current, the SurfaceTexture and
     * texture are freed before the context is unbound and destroyed, and quitSafely lets messages
     * already due run first.
     */
    private void release (){
        delegate.onStop();
        releaseSurfaceTexture();
        glDeleteTextures(1, new int[] {texture}, 0);
        eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
        eglDestroySurface(display, surface);
        eglDestroyContext(display, context);
        thread.quitSafely();
        Utilities.logVerbose("Stopped the preview render context");
    }
}
