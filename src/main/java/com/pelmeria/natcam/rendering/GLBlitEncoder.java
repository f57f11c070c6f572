/*
 * Copies an external OES texture, such as a camera frame, into a 2D texture by drawing a
 * full-screen quad into a framebuffer that has the destination attached, with texture coordinates
 * multiplied by a caller's matrix. Construction and each blit need a GL context current on the
 * calling thread; complete waits for the GPU so that a shared context sees the result.
 */
package com.pelmeria.natcam.rendering;

import android.opengl.GLES11Ext;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * Draws a source texture through a 4x4 texture transform into a target texture.
 */
public final class GLBlitEncoder {

    private static final String VERTEX_SHADER = "uniform mat4 transform; attribute vec4 position, texCoord; varying vec2 uv;\n"
            + "void main () { gl_Position = position; uv = (transform * texCoord).xy; }";
    private static final String EXTERNAL_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; uniform samplerExternalOES source; varying vec2 uv;\n"
            + "void main () { gl_FragColor = texture2D(source, uv); }";

    // A full-screen triangle strip: x, y, u, v per vertex.
    private final FloatBuffer quad = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[] {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1});
    /**
     * Field initializers run before the constructor body, so glCreateProgram has already run when
     * the constructor attaches shaders to the program.
     */
    private final int program = glCreateProgram(), framebuffer, transform, position, texCoord;

    private GLBlitEncoder (){
        attach(GL_VERTEX_SHADER, VERTEX_SHADER);
        attach(GL_FRAGMENT_SHADER, EXTERNAL_FRAGMENT_SHADER);
        glLinkProgram(program);
        transform = glGetUniformLocation(program, "transform");
        position = glGetAttribLocation(program, "position");
        texCoord = glGetAttribLocation(program, "texCoord");
        int[] values = new int[1];
        glGenFramebuffers(1, values, 0);
        framebuffer = values[0];
    }

    public static GLBlitEncoder externalBlitEncoder (){
        return new GLBlitEncoder();
    }

    public void blit (int source, int destination, float[] transform){
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, destination, 0);
        glUseProgram(program);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, source);
        glUniformMatrix4fv(this.transform, 1, false, transform, 0);
        // The 16-byte stride is four floats per vertex; position(0) and position(2) make both
        // pointers read the one interleaved array, starting at x and at u.
        glVertexAttribPointer(position, 2, GL_FLOAT, false, 16, quad.position(0));
        glVertexAttribPointer(texCoord, 2, GL_FLOAT, false, 16, quad.position(2));
        glEnableVertexAttribArray(position);
        glEnableVertexAttribArray(texCoord);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    // Lets the host's shared context see the result.
    public void complete (){
        glFinish();
    }

    public void release (){
        glDeleteProgram(program);
        glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
    }

    // An RGBA texture; the GLBackingContext that holds it gives it storage.
    public static int getTexture (){
        return createTexture(GL_TEXTURE_2D);
    }

    // Rotates a texture transform about the texture's centre.
    public static void makeTransform (float[] transform, float degrees){
        // translateM and rotateM post-multiply, so a coordinate is shifted by -0.5, rotated, then
        // shifted back: at 90 degrees, (0, 0) becomes (-0.5, -0.5), then (0.5, -0.5), then (1, 0).
        Matrix.translateM(transform, 0, 0.5f, 0.5f, 0.f);
        Matrix.rotateM(transform, 0, degrees, 0.f, 0.f, 1.f);
        Matrix.translateM(transform, 0, -0.5f, -0.5f, 0.f);
    }

    static int createTexture (int target){
        int[] texture = new int[1];
        glGenTextures(1, texture, 0);
        glBindTexture(target, texture[0]);
        // The linear min filter matters for GL_TEXTURE_2D, whose default min filter uses mipmaps;
        // these textures never get mipmaps, so without it they would be incomplete.
        glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    private void attach (int type, String source){
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        glAttachShader(program, shader);
        // Deleting right after attaching only flags the shader; GL frees it when the program is
        // deleted.
        glDeleteShader(shader);
    }
}
