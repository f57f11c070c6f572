package com.pelmeria.natcam;

import java.nio.ByteBuffer;

/**
 * Receives the preview and photos from NatCam; the host (Unity's script side) implements it.
 */
public interface NatCamDelegate {

    /**
     * Can come again, with a new size, after a camera switch or rotation.
     */
    void onStart (int texture, int width, int height);

    void onFrame (int texture);

    void onPhoto (ByteBuffer pixels, int width, int height, byte orientation);
}
