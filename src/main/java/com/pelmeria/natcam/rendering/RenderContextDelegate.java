package com.pelmeria.natcam.rendering;

/**
 * Receives the events of a render context, on its render thread.
 */
public interface RenderContextDelegate {

    void onStart ();

    /**
     * After each frame is latched into the external texture.
     */
    void onRender ();

    void onStop ();
}
