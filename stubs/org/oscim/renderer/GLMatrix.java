/*
 * Stand-in for VTM's GLMatrix, whose matrix work is done by the native library vtm-jni, which no
 * package serves for this JVM (the map view could not even be built without it). Same public
 * members, done in plain Java: a 4x4 float matrix in OpenGL's column-major order (element
 * [col * 4 + row]), new matrices all zero as the native one allocates them.
 */
package org.oscim.renderer;

import static org.oscim.backend.GLAdapter.gl;

import java.nio.FloatBuffer;

public class GLMatrix {

    private static final String INVALID_INPUT = "Bad Array!";
    /** Depth offset step of addDepthOffset. */
    private static final float DEPTH_EPSILON = 1.0f / (1 << 11);

    private final float[] m = new float[16];
    private final float[] tmp = new float[16];

    public void set(float[] mat) {
        if (mat == null || mat.length != 16) throw new IllegalArgumentException(INVALID_INPUT);
        System.arraycopy(mat, 0, m, 0, 16);
    }

    public void get(float[] mat) {
        if (mat == null || mat.length != 16) throw new IllegalArgumentException(INVALID_INPUT);
        System.arraycopy(m, 0, mat, 0, 16);
    }

    public void copy(GLMatrix mat) {
        System.arraycopy(mat.m, 0, m, 0, 16);
    }

    /** Projects one point (x, y, z) in place, with the perspective divide. */
    public void prj(float[] vec3) {
        if (vec3 == null || vec3.length < 3) throw new IllegalArgumentException(INVALID_INPUT);
        prj3(vec3, 0);
    }

    public void prj3D(float[] vec3, int offset, int length) {
        if (vec3 == null || vec3.length / (offset + length) < 1) throw new IllegalArgumentException(INVALID_INPUT);
        for (int i = offset * 3; i < length * 3; i += 3) prj3(vec3, i);
    }

    public void prj2D(float[] vec2, int offset, int length) {
        if (vec2 == null || offset < 0 || (length + offset) * 2 > vec2.length) throw new IllegalArgumentException(INVALID_INPUT);
        for (int i = offset * 2, end = i + length * 2; i < end; i += 2) prj2(vec2, i, vec2, i);
    }

    public void prj2D(float[] src, int srcOffset, float[] dst, int dstOffset, int length) {
        if (src == null || srcOffset < 0 || length + srcOffset * 2 > src.length) throw new IllegalArgumentException(INVALID_INPUT);
        for (int i = 0; i < length; i++) prj2(src, (srcOffset + i) * 2, dst, (dstOffset + i) * 2);
    }

    private void prj3(float[] v, int i) {
        float x = v[i], y = v[i + 1], z = v[i + 2];
        float w = 1f / (x * m[3] + y * m[7] + z * m[11] + m[15]);
        v[i] = (x * m[0] + y * m[4] + z * m[8] + m[12]) * w;
        v[i + 1] = (x * m[1] + y * m[5] + z * m[9] + m[13]) * w;
        v[i + 2] = (x * m[2] + y * m[6] + z * m[10] + m[14]) * w;
    }

    private void prj2(float[] src, int i, float[] dst, int j) {
        float x = src[i], y = src[i + 1];
        float w = 1f / (x * m[3] + y * m[7] + m[15]);
        dst[j] = (x * m[0] + y * m[4] + m[12]) * w;
        dst[j + 1] = (x * m[1] + y * m[5] + m[13]) * w;
    }

    /** This = this * rhs. */
    public void multiplyRhs(GLMatrix rhs) {
        System.arraycopy(m, 0, tmp, 0, 16);
        multiply(m, tmp, rhs.m);
    }

    /** This = lhs * this. */
    public void multiplyLhs(GLMatrix lhs) {
        System.arraycopy(m, 0, tmp, 0, 16);
        multiply(m, lhs.m, tmp);
    }

    /** This = lhs * rhs: a point is transformed by rhs first, then by lhs. */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        multiply(m, lhs.m, rhs.m);
    }

    private static void multiply(float[] r, float[] lhs, float[] rhs) {
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) sum += lhs[k * 4 + row] * rhs[col * 4 + k];
                r[col * 4 + row] = sum;
            }
        }
    }

    public void transposeM(GLMatrix mat) {
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) m[row * 4 + col] = mat.m[col * 4 + row];
        }
    }

    /** Rotation by a degrees around the axis (x, y, z). */
    public void setRotation(float a, float x, float y, float z) {
        double rad = Math.toRadians(a);
        float s = (float) Math.sin(rad), c = (float) Math.cos(rad);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len != 1f && len != 0f) {
            x /= len;
            y /= len;
            z /= len;
        }
        float nc = 1f - c;
        identity();
        m[0] = x * x * nc + c;
        m[1] = x * y * nc + z * s;
        m[2] = z * x * nc - y * s;
        m[4] = x * y * nc - z * s;
        m[5] = y * y * nc + c;
        m[6] = y * z * nc + x * s;
        m[8] = z * x * nc + y * s;
        m[9] = y * z * nc - x * s;
        m[10] = z * z * nc + c;
    }

    public void setTranslation(float x, float y, float z) {
        identity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }

    public void setScale(float x, float y, float z) {
        identity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
    }

    public void setTransScale(float tx, float ty, float scale) {
        identity();
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
    }

    public void setAsUniform(int location) {
        gl.uniformMatrix4fv(location, 1, false, FloatBuffer.wrap(m));
    }

    public void setValue(int pos, float value) {
        if (pos > -1 && pos < 16) m[pos] = value;
    }

    public void addDepthOffset(int delta) {
        m[10] *= 1f + DEPTH_EPSILON * delta;
    }

    public void setIdentity() {
        identity();
    }

    private void identity() {
        java.util.Arrays.fill(m, 0);
        m[0] = m[5] = m[10] = m[15] = 1;
    }

    /** Perspective projection from the six clip planes into m at offset. */
    public static void frustumM(float[] m, int offset, float left, float right, float bottom, float top, float near, float far) {
        if (left == right || top == bottom || near == far || near <= 0f || far <= 0f) {
            throw new IllegalArgumentException("bad frustum");
        }
        java.util.Arrays.fill(m, offset, offset + 16, 0);
        m[offset] = 2f * near / (right - left);
        m[offset + 5] = 2f * near / (top - bottom);
        m[offset + 8] = (right + left) / (right - left);
        m[offset + 9] = (top + bottom) / (top - bottom);
        m[offset + 10] = (far + near) / (near - far);
        m[offset + 11] = -1f;
        m[offset + 14] = 2f * far * near / (near - far);
    }

    /** Orthographic projection into m at offset. */
    public static void orthoM(float[] m, int offset, float left, float right, float bottom, float top, float near, float far) {
        if (left == right || top == bottom || near == far) throw new IllegalArgumentException("bad ortho");
        java.util.Arrays.fill(m, offset, offset + 16, 0);
        m[offset] = 2f / (right - left);
        m[offset + 5] = 2f / (top - bottom);
        m[offset + 10] = -2f / (far - near);
        m[offset + 12] = -(right + left) / (right - left);
        m[offset + 13] = -(top + bottom) / (top - bottom);
        m[offset + 14] = -(far + near) / (far - near);
        m[offset + 15] = 1f;
    }

    /** View matrix of an eye at (ex, ey, ez) looking at (cx, cy, cz) with up (ux, uy, uz). */
    public static void lookAt(float[] m, int offset, float ex, float ey, float ez, float cx, float cy, float cz, float ux, float uy, float uz) {
        float fx = cx - ex, fy = cy - ey, fz = cz - ez;
        float rlf = 1f / (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx *= rlf;
        fy *= rlf;
        fz *= rlf;
        // s = f x up, normalised; u = s x f
        float sx = fy * uz - fz * uy, sy = fz * ux - fx * uz, sz = fx * uy - fy * ux;
        float rls = 1f / (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx *= rls;
        sy *= rls;
        sz *= rls;
        float vx = sy * fz - sz * fy, vy = sz * fx - sx * fz, vz = sx * fy - sy * fx;
        m[offset] = sx;
        m[offset + 1] = vx;
        m[offset + 2] = -fx;
        m[offset + 3] = 0;
        m[offset + 4] = sy;
        m[offset + 5] = vy;
        m[offset + 6] = -fy;
        m[offset + 7] = 0;
        m[offset + 8] = sz;
        m[offset + 9] = vz;
        m[offset + 10] = -fz;
        m[offset + 11] = 0;
        m[offset + 12] = -(sx * ex + sy * ey + sz * ez);
        m[offset + 13] = -(vx * ex + vy * ey + vz * ez);
        m[offset + 14] = fx * ex + fy * ey + fz * ez;
        m[offset + 15] = 1;
    }

    /** Inverse of the matrix at mOffset into mInv (by cofactors); false when it is singular. */
    public static boolean invertM(float[] mInv, int mInvOffset, float[] m, int mOffset) {
        float[] a = new float[16];
        System.arraycopy(m, mOffset, a, 0, 16);
        float[] inv = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                // inverse[col][row] = cofactor(row, col) / det, with a as [col * 4 + row]
                inv[col * 4 + row] = cofactor(a, col, row);
            }
        }
        float det = 0;
        for (int k = 0; k < 4; k++) det += a[k * 4] * cofactor(a, 0, k);
        if (det == 0f) return false;
        for (int i = 0; i < 16; i++) mInv[mInvOffset + i] = inv[i] / det;
        return true;
    }

    /** Signed minor of element (row r, column c) of a (stored as a[col * 4 + row]). */
    private static float cofactor(float[] a, int r, int c) {
        float[] minor = new float[9];
        int n = 0;
        for (int col = 0; col < 4; col++) {
            if (col == c) continue;
            for (int row = 0; row < 4; row++) {
                if (row == r) continue;
                minor[n++] = a[col * 4 + row];
            }
        }
        float d = minor[0] * (minor[4] * minor[8] - minor[7] * minor[5])
                - minor[3] * (minor[1] * minor[8] - minor[7] * minor[2])
                + minor[6] * (minor[1] * minor[5] - minor[4] * minor[2]);
        return ((r + c) % 2 == 0) ? d : -d;
    }
}
