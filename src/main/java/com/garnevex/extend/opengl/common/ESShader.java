/*
 * Compiles GLSL source into shader objects and links a vertex and a fragment shader into a
 * program, returning the GL name, or 0 on any failure, so callers test one value. loadProgram
 * calls loadShader twice and deletes what it has created on some of its failure paths. Every call
 * must run on a thread that has a current GLES 2.0 context.
 */
package com.garnevex.extend.opengl.common;

import android.opengl.GLES20;

public class ESShader {
    
    public static int loadShader(int type, String shaderSrc) {
        int[] compiled = new int[1];

        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }

        GLES20.glShaderSource(shader, shaderSrc);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        // A failed compile deletes the shader, so the caller sees only the 0 result.
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }
    
    public static int loadProgram(String vertShaderSrc, String fragShaderSrc) {
        int[] linked = new int[1];
        
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertShaderSrc);
        if (vertexShader == 0) {
            return 0;
        }
        
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragShaderSrc);
        if (fragmentShader == 0) {
            // Without this, a compiled vertex shader would be left behind when the fragment shader
            // fails.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        
        int program = GLES20.glCreateProgram();
        
        if(program == 0) {
            return 0;
        }
        
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        
        if(linked[0] == 0) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        
        // After a successful link this only flags the shaders for deletion; GL frees them when the
        // program itself is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        
        return program;
    }
    
}
