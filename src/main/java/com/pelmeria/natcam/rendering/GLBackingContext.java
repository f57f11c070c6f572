/*
 * Holds a GL texture with its size as an RGBA image; resize records the size and gives the texture
 * fresh, uninitialised storage.
 */
package com.pelmeria.natcam.rendering;

import static android.opengl.GLES20.*;

/**
 * An RGBA texture that the host shows.
 */
public class GLBackingContext {

    public final int texture;
    private int width, height;

    public GLBackingContext (int texture, int width, int height){
        this.texture = texture;
        // Virtual call in the constructor: an override such as FastReadContext's runs before that
        // subclass's field initializers.
        resize(width, height);
    }

    public int width (){
        return width;
    }

    public int height (){
        return height;
    }

    public void resize (int width, int height){
        this.width = width;
        this.height = height;
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
    }

    // Only a FastReadContext reads its pixels back.
    public void readback (){
    }

    public void release (){
        glDeleteTextures(1, new int[] {texture}, 0);
    }
}
