package com.pelmeria.natcam.rendering;

import java.nio.ByteBuffer;

import static android.opengl.GLES20.*;

/**
 * A backing texture whose RGBA pixels are read back into a buffer that the host reads.
 */
public final class FastReadContext extends GLBackingContext {

    private final int framebuffer;
    // Set by resize, from the super constructor: no initializer.
    private ByteBuffer buffer;

    public FastReadContext (int texture, int width, int height){
        super(texture, width, height);
        int[] framebuffer = new int[1];
        glGenFramebuffers(1, framebuffer, 0);
        this.framebuffer = framebuffer[0];
    }

    public ByteBuffer buffer (){
        return buffer;
    }

    @Override
    public void resize (int width, int height){
        super.resize(width, height);
        // Runs from the super constructor too. 4 bytes a pixel: 640x480 gives 1,228,800 bytes; a
        // buffer taken before a resize keeps the old size.
        buffer = ByteBuffer.allocateDirect(width * height * 4);
    }

    @Override
    public void readback (){
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
        // clear() rewinds the buffer so the whole frame is written from its start.
        glReadPixels(0, 0, width(), height(), GL_RGBA, GL_UNSIGNED_BYTE, buffer.clear());
    }

    @Override
    public void release (){
        super.release();
        glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
    }
}
