/*
 * Draws a wrapped layer with shadow mapping, in two passes per frame. setup must run before
 * render: it creates the ground quad buffer, three shaders and a square framebuffer of side size.
 * render first draws the wrapped layer with the light shader into that framebuffer, using matrices
 * built from the light direction, and forms mShadowMatrix with the bias matrix. It then draws a
 * ground plane and the layer again, both sampling the shadow texture on unit 2. update forwards to
 * the wrapped layer and copies its readiness.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import org.oscim.renderer.GLMatrix;

public class ExtrusionShadowLayer extends LayerBase {
    /**
     * When set, render shrinks the shadow extents to three quarters of size, and setup sizes the
     * ground quad to 1.1 times size instead of the full short range.
     */
    public static boolean useDoubleScale = false;

    /**
     * Standard bias matrix: scales each axis by 0.5 and offsets it by 0.5, mapping -1..1 to 0..1
     * (e.g. -1 becomes 0 and 1 becomes 1).
     */
    public static float[] biasMatrix = {
            0.5f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.5f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.5f, 0.0f,
            0.5f, 0.5f, 0.5f, 1.0f
    };

    /**
     * Static and shared by every instance; set up once in the static block below.
     */
    public static GLMatrix biasGlMatrix = new GLMatrix();

    static {
        biasGlMatrix.m(biasMatrix);
    }

    public Layer layer;

    /**
     * Side of the square shadow framebuffer and the extent used when building groundProjection; it
     * is also sent to both shaders as u_shadowRes.
     */
    public float size = 2048;

    public float[] groundProjection = new float[16];
    public float[] viewMatrix = new float[16];
    public GLMatrix mShadowMatrix = new GLMatrix();
    /**
     * Buffer id returned by createGroundQuad; it stays 0 until setup runs.
     */
    public int groundVbo;
    /**
     * These stay null until setup runs, so render called before setup fails on shadowFbo.
     */
    public FrameBuffer shadowFbo;
    public GroundShader groundShader;
    public Layer.LayerShaderBase lightShader;
    public LayerShader layerShader;
    public GLMatrix mRotationMatrix = new GLMatrix();

    public ExtrusionShadowLayer(Layer l) {
        setLayer(l);
    }

    /**
     * Uploads a rectangle spanning -x..x by -y..y to one new buffer and returns the buffer id. Its
     * four 2D corners go top-left, top-right, bottom-left, bottom-right. With double scale and the
     * default size, both arguments are 2252.8.
     */
    public static int createGroundQuad(float x, float y) {

        int[] vbos = GLBuffers.genBuffers(1);

        // Eight floats (two coordinates for each of four corners), matching the 8 * 4 bytes
        // uploaded below.
        FloatBuffer vertexBuffer = Buffers.allocateFloat(4 * 2);
        vertexBuffer.put(new float[]{
                        -x, +y,
                        +x, +y,
                        -x, -y,
                        +x, -y,
                }
        );
        ((Buffer) vertexBuffer).flip();

        // The new buffer is bound so bufferData fills it, and unbound afterwards so later code
        // starts with no buffer bound.
        GLState.bind(vbos[0]);
        // GL_ARRAY_BUFFER, GL_STATIC_DRAW
        GL.Api.bufferData(34962, 8 * 4, vertexBuffer, 35044);

        GLState.bind(0);

        return vbos[0];
    }
    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    @Override
    public void render(AnchoredLayer cc) {
        cc.matrices.d(viewMatrix);

        float size2 = size;
        float size1 = size;

        // With double scale, the default 2048 becomes 1536 for both extents, while the last two
        // bounds keep the full size.
        if (useDoubleScale) {
            size1 *= 0.75;
            size2 *= 0.75;
        }

        // ---- First render the light casting objects into shadow map

        GLMatrix.i(groundProjection, 0, -size1, size1, size2, -size2, -size, size);
        cc.matrices.m(groundProjection);

        float[] direction = layer.getLight().getDirection();

        // Tilt in degrees from the arccosine of z (57.295776 is degrees per radian), so z must lie
        // in -1..1; e.g. z = 1 gives 0 and z = 0 gives 90.
        float degreesTilt = (float)Math.acos(direction[2] / 1.0) * 57.295776F;
        mRotationMatrix.o(degreesTilt, 1.0F, 0.0F, 0.0F);
        cc.matrices.h(mRotationMatrix);
        // Heading in degrees from x and y; e.g. x = 0, y = 1 gives 0, and x = 1, y = 0 gives 90.
        float degreesTilt2 = MathUtils.atan2(direction[0], direction[1]) * 57.295776F;
        mRotationMatrix.o(degreesTilt2, 0.0F, 0.0F, 1.0F);
        cc.matrices.h(mRotationMatrix);

        // Everything drawn until unbind goes into the shadow framebuffer.
        shadowFbo.bind();

        GLState.setDepthTest(false);
        GL.Api.depthMask(true);
        GLState.setColorMask(true, false);
        // depth and color buffer bits
        GL.Api.clear(16640);

        // The layer's shader and blend flag are swapped here and again for the second pass, so
        // after render the layer is left with layerShader and blending on.
        layer.setShader(lightShader);
        layer.setBlend(false);
        layer.render(cc);

        shadowFbo.unbind();

        mShadowMatrix.b(cc.matrices);
        mShadowMatrix.f(biasGlMatrix);

        // ---- Render shadedtextured ground plane
        cc.matrices.m(viewMatrix);

        int lightTex = layer.getLight().getTextureId();

        // Only depth is cleared before the ground pass, so the color already drawn stays for the
        // multiply blend below.
        GLState.setColorMask(false, false);
        // depth buffer bit
        GL.Api.clear(256);

        // GL_TEXTURE2
        GL.Api.activeTexture(33986);
        // The shadow texture is bound on unit 2, which is why both shaders get 2 for u_shadowMap.
        GLState.bindTexture(shadowFbo.getTexture());

        groundShader.use();
        cc.matrices.n(groundShader.mvpLocation);

        GL.Api.uniform1i(groundShader.shadowMapLocation, 2);
        GLBuffers.setTextureUniform(groundShader.lightColorLocation, lightTex);
        GL.Api.uniform1f(groundShader.shadowResLocation, size);

        mShadowMatrix.n(groundShader.lightMvpLocation);

        GLState.bind(groundVbo);
        GLState.enableAttrib(groundShader.posLocation, -1);
        // Two tightly packed floats per vertex from the start of groundVbo, matching
        // createGroundQuad's layout.
        int coordOffset = 0;
        // GL_FLOAT
        GL.Api.vertexAttribPointer(groundShader.posLocation, 2, 5126, false, 0, coordOffset);
        Buffers.unbind();

        // With source factor zero and destination factor source color, the existing color is
        // multiplied by the ground shader's output. The ground is drawn depth-tested.
        GLState.setDepthTest(true);
        // GL_ZERO, GL_SRC_COLOR
        GL.Api.blendFunc(0, 768);
        // GL_TRIANGLES, GL_UNSIGNED_SHORT
        GL.Api.drawElements(4, 6, 5123, 0);

        // The second layer pass runs without depth testing and with premultiplied-alpha blending.
        GLState.setDepthTest(false);
        // GL_ONE, GL_ONE_MINUS_SRC_ALPHA
        GL.Api.blendFunc(1, 771);

        layerShader.use();

        GL.Api.uniform1i(layerShader.shadowMapLocation, 2);
        GLBuffers.setTextureUniform(layerShader.lightColorLocation, lightTex);
        GL.Api.uniform1f(layerShader.shadowResLocation, size);

        // A shared reference, not a copy: applyShadowMatrix sees whatever mShadowMatrix holds at
        // its call.
        layerShader.lightMatrix = mShadowMatrix;

        layer.setShader(layerShader);
        layer.setBlend(true);
        layer.render(cc);

        // GL_TEXTURE0
        GL.Api.activeTexture(33984);
    }

    @Override
    public boolean setup() {

        // Without double scale, the quad spans 32767 units each way on both axes.
        if (!useDoubleScale)
            groundVbo = createGroundQuad(Short.MAX_VALUE, Short.MAX_VALUE);
        else {
            float size1 = size * 1.1F;
            groundVbo = createGroundQuad(size1, size1);
        }

        groundShader = new GroundShader("extrusion_shadow_ground");
        lightShader = new Layer.LayerShaderBase("extrusion_shadow_light");

        // Picks the mesh or the extrusion variant of the layer shader, based on the wrapped layer.
        if (layer.supportsMesh())
            layerShader = new LayerShader("extrusion_layer_mesh");
        else
            layerShader = new LayerShader("extrusion_layer_ext");

        // Shadow map resolution, truncated to int; 2048 by 2048 by default.
        shadowFbo = new FrameBuffer((int) size, (int) size);

        return super.setup();
    }

    @Override
    public void update(AnchoredLayer cc) {
        layer.update(cc);
        // Readiness is copied from the wrapped layer after each update.
        setReady(layer.isReady());
    }

    /**
     * Layer shader compiled with SHADOW defined, with locations for the light color, the light
     * transform, the shadow map and the shadow resolution uniforms.
     */
    public static class LayerShader extends Layer.LayerShaderBase {
        public static final GLMatrix scratchMatrix = new GLMatrix();
        public int lightColorLocation;
        public GLMatrix lightMatrix = null;
        public int shadowMapLocation;
        public int lightMvpLocation;
        public int shadowResLocation;

        public LayerShader(String shaderFile) {
            super(shaderFile, "#define SHADOW 1\n");

            lightColorLocation = uniformLocation("u_lightColor");
            lightMvpLocation = uniformLocation("u_light_mvp");

            shadowMapLocation = uniformLocation("u_shadowMap");
            shadowResLocation = uniformLocation("u_shadowRes");
        }

        public void applyShadowMatrix(GLMatrix matrix) {

            // Nothing is sent until render has assigned lightMatrix.
            if (lightMatrix == null)
                return;

            // scratchMatrix is static and shared by every LayerShader, so the lock stops these
            // three steps from interleaving across threads.
            synchronized (scratchMatrix) {
                scratchMatrix.b(matrix);
                scratchMatrix.f(lightMatrix);
                scratchMatrix.n(lightMvpLocation);
            }
        }
    }

    public static class GroundShader extends ShaderProgram {

        public int posLocation;
        public int lightMvpLocation;
        public int lightColorLocation;
        public int shadowMapLocation;
        public int shadowResLocation;
        public int mvpLocation;

        public GroundShader(String shaderFile) {
            // If compilation fails, the constructor returns early and every location stays 0.
            if (!compile(shaderFile, "#define SHADOW 1\n"))
                return;

            posLocation = attribLocation("a_pos");
            lightColorLocation = uniformLocation("u_lightColor");
            lightMvpLocation = uniformLocation("u_light_mvp");
            mvpLocation = uniformLocation("u_mvp");
            shadowMapLocation = uniformLocation("u_shadowMap");
            shadowResLocation = uniformLocation("u_shadowRes");
        }
    }
}
