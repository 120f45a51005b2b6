/*
 * Keeps one 4x4 float matrix in column-major order, with the translation in indices 12 to 14, and
 * composes transforms onto it. Scale, translate, rotate, frustum, perspective and ortho each
 * post-multiply the current matrix, so the last call made is the first to act on a vertex. Scale
 * and translate edit the array in place, while rotate and the projections build a temporary matrix
 * and go through matrixMultiply, which swaps in a new array. Callers reset with
 * matrixLoadIdentity, then read the result through get or getAsFloatBuffer.
 */
package com.garnevex.extend.opengl.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ESTransform {

    /**
     * Starts as all zeros, not identity, so matrixLoadIdentity must run before the first transform
     * or every product stays zero.
     */
    private float[] mMatrix = new float[16];
    /**
     * Direct, native-order buffer of 16 floats (64 bytes), the form GLES20 matrix calls accept;
     * every getAsFloatBuffer call reuses it.
     */
    private FloatBuffer mMatrixFloatBuffer;
    
    public ESTransform() {
        mMatrixFloatBuffer = ByteBuffer.allocateDirect(16*4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
    }
    
    /**
     * Multiplies column 0 by sx, column 1 by sy and column 2 by sz, which equals M times a scale
     * matrix; column 3 is untouched, so from identity, scale(2,3,1) gives the diagonal 2,3,1,1.
     */
    public void scale(float sx, float sy, float sz) {
        mMatrix[ 0] *= sx;
        mMatrix[ 1] *= sx;
        mMatrix[ 2] *= sx;
        mMatrix[ 3] *= sx;

        mMatrix[ 4] *= sy;
        mMatrix[ 5] *= sy;
        mMatrix[ 6] *= sy;
        mMatrix[ 7] *= sy;

        mMatrix[ 8] *= sz;
        mMatrix[ 9] *= sz;
        mMatrix[10] *= sz;
        mMatrix[11] *= sz;
    }
    
    /**
     * Adds M·(tx,ty,tz,0) to column 3, the same as M times a translation matrix; from identity,
     * translate(1,2,3) sets indices 12 to 14 to 1, 2 and 3.
     */
    public void translate(float tx, float ty, float tz) {
        mMatrix[12] += mMatrix[0] * tx + mMatrix[4] * ty + mMatrix[8] * tz;
        mMatrix[13] += mMatrix[1] * tx + mMatrix[5] * ty + mMatrix[9] * tz;
        mMatrix[14] += mMatrix[2] * tx + mMatrix[6] * ty + mMatrix[10] * tz;
        mMatrix[15] += mMatrix[3] * tx + mMatrix[7] * ty + mMatrix[11] * tz;
    }
    
    /**
     * The angle is in degrees, so 90 becomes π/2. The axis is divided by its length, so (0,0,2)
     * becomes (0,0,1), and a zero-length axis leaves the matrix unchanged.
     */
    public void rotate(float angle, float x, float y, float z) {
        float mag = (float)Math.sqrt(x * x + y * y + z * z);
        double radians = angle * Math.PI / 180.0;
        float sine = (float)Math.sin(radians);
        float cosine = (float)Math.cos(radians);
        
        if (mag > 0.0f) {
            float xx, yy, zz, xy, yz, zx, xs, ys, zs;
            float oneMinusCos;
            float[] rMat = new float[16];

            x /= mag;
            y /= mag;
            z /= mag;
            xx = x * x;
            yy = y * y;
            zz = z * z;
            xy = x * y;
            yz = y * z;
            zx = z * x;
            xs = x * sine;
            ys = y * sine;
            zs = z * sine;
            oneMinusCos = 1.0f - cosine;

            // The upper 3x3 holds the axis-angle terms; the remaining entries are identity, so the
            // rotation adds no translation.
            rMat[0] = (oneMinusCos * xx) + cosine;
            rMat[1] = (oneMinusCos * xy) - zs;
            rMat[2] = (oneMinusCos * zx) + ys;
            rMat[3] = 0.0f;

            rMat[4] = (oneMinusCos * xy) + zs;
            rMat[5] = (oneMinusCos * yy) + cosine;
            rMat[6] = (oneMinusCos * yz) - xs;
            rMat[7] = 0.0f;

            rMat[8] = (oneMinusCos * zx) - ys;
            rMat[9] = (oneMinusCos * yz) + xs;
            rMat[10] = (oneMinusCos * zz) + cosine;
            rMat[11] = 0.0f;

            rMat[12] = 0.0f;
            rMat[13] = 0.0f;
            rMat[14] = 0.0f;
            rMat[15] = 1.0f;

            // rMat goes in as matA, so the stored matrix ends up as M·R.
            matrixMultiply(rMat, mMatrix);
        }
    }
    
    public void frustum(float left, float right, float bottom, float top, float nearZ, float farZ) {
        float deltaX = right - left;
        float deltaY = top - bottom;
        float deltaZ = farZ - nearZ;
        float[] frust = new float[16];

        // Any near or far value that is not positive, and any empty or inverted extent, returns
        // without touching the matrix.
        if ((nearZ <= 0.0f) || (farZ <= 0.0f) ||
                (deltaX <= 0.0f) || (deltaY <= 0.0f) || (deltaZ <= 0.0f)) {
            return;
        }

        // With left -1, right 1, near 1 and far 10, entry 0 is 2·1/2 = 1, entry 10 is -11/9 and
        // entry 14 is -20/9; the -1 at index 11 copies -z into w for the perspective divide.
        frust[ 0] = 2.0f * nearZ / deltaX;
        frust[ 1] = frust[ 2] = frust[ 3] = 0.0f;

        frust[ 5] = 2.0f * nearZ / deltaY;
        frust[ 4] = frust[ 6] = frust[ 7] = 0.0f;

        frust[ 8] = (right + left) / deltaX;
        frust[ 9] = (top + bottom) / deltaY;
        frust[10] = -(nearZ + farZ) / deltaZ;
        frust[11] = -1.0f;

        frust[14] = -2.0f * nearZ * farZ / deltaZ;
        frust[12] = frust[13] = frust[15] = 0.0f;

        matrixMultiply(frust, this.mMatrix);
    }

    public void perspective(float fovy, float aspect, float nearZ, float farZ) {
        float frustumW, frustumH;

        // fovy is the full vertical angle in degrees, and fovy/360·π is half of it in radians:
        // fovy 90 with near 1 gives frustumH = tan 45° = 1, and with aspect 1.5 gives frustumW =
        // 1.5.
        frustumH = (float) Math.tan(fovy / 360.0 * Math.PI) * nearZ;
        frustumW = frustumH * aspect;

        frustum(-frustumW, frustumW, -frustumH, frustumH, nearZ, farZ);
    }

    public void ortho(float left, float right, float bottom, float
            top, float nearZ, float farZ) {
        float deltaX = right - left;
        float deltaY = top - bottom;
        float deltaZ = farZ - nearZ;
        
        float[] ortho = makeIdentityMatrix();
        
        // Only zero extents are rejected here, unlike in frustum, so inverted bounds flip an axis
        // instead of failing.
        if ((deltaX == 0.0f) || (deltaY == 0.0f) || (deltaZ == 0.0f)) {
            return;
        }

        // For left 0 and right 2, entry 0 is 1 and entry 12 is -1, which maps x from 0..2 onto
        // -1..1.
        ortho[0] = 2.0f / deltaX;
        ortho[12] = -(right + left) / deltaX;
        ortho[5] = 2.0f / deltaY;
        ortho[13] = -(top + bottom) / deltaY;
        ortho[10] = -2.0f / deltaZ;
        ortho[14] = -(nearZ + farZ) / deltaZ;

        matrixMultiply(ortho, this.mMatrix);
    }
    
    /**
     * Computes tmp[i*4+j] as the sum over k of matA[i*4+k]·matB[k*4+j]; read as column-major, this
     * is matB·matA, so callers pass the new matrix as matA and mMatrix as matB. The product is
     * built in a fresh array that then replaces mMatrix, so mMatrix can be passed as an argument
     * without being overwritten partway through the loop.
     */
    public void matrixMultiply(float[] matA, float[] matB)
    {
        float[] tmp = new float[16];

        for (int i = 0; i < 4; i++)
        {
            tmp[i * 4 + 0] = (matA[i * 4 + 0] * matB[0 * 4 + 0])
                    + (matA[i * 4 + 1] * matB[1 * 4 + 0])
                    + (matA[i * 4 + 2] * matB[2 * 4 + 0])
                    + (matA[i * 4 + 3] * matB[3 * 4 + 0]) ;

            tmp[i * 4 + 1] = (matA[i * 4 + 0] * matB[0 * 4 + 1])
                    + (matA[i * 4 + 1] * matB[1 * 4 + 1])
                    + (matA[i * 4 + 2] * matB[2 * 4 + 1])
                    + (matA[i * 4 + 3] * matB[3 * 4 + 1]) ;

            tmp[i * 4 + 2] = (matA[i * 4 + 0] * matB[0 * 4 + 2])
                    + (matA[i * 4 + 1] * matB[1 * 4 + 2])
                    + (matA[i * 4 + 2] * matB[2 * 4 + 2])
                    + (matA[i * 4 + 3] * matB[3 * 4 + 2]) ;

            tmp[i * 4 + 3] = (matA[i * 4 + 0] * matB[0 * 4 + 3])
                    + (matA[i * 4 + 1] * matB[1 * 4 + 3])
                    + (matA[i * 4 + 2] * matB[2 * 4 + 3])
                    + (matA[i * 4 + 3] * matB[3 * 4 + 3]) ;
        }

        mMatrix = tmp;
    }
    
    /**
     * Resets in place, keeping the same array that get() handed out.
     */
    public void matrixLoadIdentity() {
        for (int i = 0; i < 16; i++) {
            mMatrix[i] = 0.0f;
        }
        mMatrix[0] = mMatrix[5] = mMatrix[10] = mMatrix[15] = 1.0f;
    }
    
    private float[] makeIdentityMatrix() {
        float[] matrix = new float[16];
        for (int i = 0; i < 16; i++) {
            matrix[i] = 0.0f;
        }
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0f;
        return matrix;
    }
    
    /**
     * Copies the current 16 values into the shared buffer and rewinds it to 0 so GL reads from the
     * start; each call overwrites what an earlier caller received.
     */
    public FloatBuffer getAsFloatBuffer() {
        mMatrixFloatBuffer.put(this.mMatrix).position(0);
        return mMatrixFloatBuffer;
    }

    /**
     * Returns the live array, not a copy, and it stops tracking the transform once a later
     * matrixMultiply replaces it.
     */
    public float[] get() {
        return mMatrix;
    }
    
}
