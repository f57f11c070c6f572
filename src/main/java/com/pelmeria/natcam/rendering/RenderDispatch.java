package com.pelmeria.natcam.rendering;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs work on the host's render thread, where the host's EGL context is current.
 */
public final class RenderDispatch {

    public interface RenderDelegate {
        void invoke ();
    }

    private static final Queue<RenderDelegate> queue = new ConcurrentLinkedQueue<>();

    /**
     * Any thread; runs at the host's next onRenderFrame.
     */
    public static void Dispatch (RenderDelegate delegate){
        queue.add(delegate);
    }

    // The host calls this on its render thread once a frame.
    public static void onRenderFrame (){
        // Work dispatched during the drain runs in this same call.
        for (RenderDelegate delegate; (delegate = queue.poll()) != null; )
            delegate.invoke();
    }

    public static EGLContext getContext (){
        // Off the render thread this gives EGL_NO_CONTEXT.
        return EGL14.eglGetCurrentContext();
    }
}
