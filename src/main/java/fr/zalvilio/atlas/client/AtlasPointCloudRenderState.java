/*
 * Draws a cloud of points in the GUI as one quad per point through a dedicated shader pipeline.
 * Callers get a Builder from builder() with the shared view parameters, add points with point(),
 * then call build() to get the render state. The builder keeps per-point values in five parallel
 * arrays that grow together, and build() hands those arrays and the count to the state by
 * reference. buildVertices then emits four vertices per point, repeating the shared view
 * parameters in every vertex's attributes, so the shader can do the projection itself.
 */
package fr.zalvilio.atlas.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.zalvilio.atlas.AtlasMod;

import java.util.Arrays;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2fc;

final class AtlasPointCloudRenderState implements GuiElementRenderState {
    static final float WORLD_SCALE_PACK = 128.0F;
    static final float HEIGHT_RANGE_PACK = 48.0F;
    /**
     * Starting length of each of the five builder arrays: 5 × 16384 × 4 bytes = 327,680 bytes
     * allocated per builder before any point is added.
     */
    private static final int INITIAL_POINT_CAPACITY = 16384;
    /**
     * Built once when the class loads and shared by every state this class creates.
     */
    private static final RenderPipeline TRANSLUCENT_PIPELINE = pointCloudPipeline("atlas_point_cloud", BlendFunction.TRANSLUCENT);
    private static final TextureSetup TEXTURE_SETUP = TextureSetup.noTexture();

    /**
     * Parallel arrays indexed by point; only the first pointCount entries hold data, since the
     * arrays can be longer than the count.
     */
    private final float[] localXs;
    private final float[] localZs;
    private final float[] heightTs;
    private final float[] radii;
    private final int[] colors;
    private final int pointCount;
    private final int centerX;
    private final int centerY;
    private final int packedScale;
    private final int packedHeightRange;
    private final float sinYaw;
    private final float cosYaw;
    private final float normalizedPitch;
    private final RenderPipeline pipeline;
    private final ScreenRectangle scissorArea;
    private final ScreenRectangle bounds;

    /**
     * Uses the same shader id for the vertex and fragment stages. Culling is off, so quads draw
     * whatever their winding, and the ENTITY format in QUADS mode matches the four vertices
     * buildVertices writes per point.
     */
    private static RenderPipeline pointCloudPipeline(String name, BlendFunction blendFunction) {
        return RenderPipeline.builder()
                .withLocation(AtlasMod.id("pipeline/" + name))
                .withVertexShader(AtlasMod.id("core/atlas_point_cloud"))
                .withFragmentShader(AtlasMod.id("core/atlas_point_cloud"))
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withColorTargetState(new ColorTargetState(blendFunction))
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withCull(false)
                .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.QUADS)
                .build();
    }

    /**
     * Takes the builder's arrays without copying them; the count is fixed here, so only the
     * entries below it are ever drawn.
     */
    private AtlasPointCloudRenderState(Builder builder, ScreenRectangle scissorArea) {
        this.localXs = builder.localXs;
        this.localZs = builder.localZs;
        this.heightTs = builder.heightTs;
        this.radii = builder.radii;
        this.colors = builder.colors;
        this.pointCount = builder.pointCount;
        this.centerX = builder.centerX;
        this.centerY = builder.centerY;
        this.packedScale = builder.packedScale;
        this.packedHeightRange = builder.packedHeightRange;
        this.sinYaw = builder.sinYaw;
        this.cosYaw = builder.cosYaw;
        this.normalizedPitch = builder.normalizedPitch;
        this.pipeline = builder.pipeline;
        this.scissorArea = scissorArea;
        // The element's bounds are the same rectangle as its scissor area.
        this.bounds = scissorArea;
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        for (int index = 0; index < this.pointCount; index++) {
            float radius = this.radii[index];
            // Walks the four corners (-r,-r), (-r,r), (r,r), (r,-r) in order around the square,
            // giving one quad centred on the point; a point with radius 2 gets corners at ±2.
            addVertex(consumer, index, -radius, -radius);
            addVertex(consumer, index, -radius, radius);
            addVertex(consumer, index, radius, radius);
            addVertex(consumer, index, radius, -radius);
        }
    }

    // The entity vertex attributes carry the projection inputs for the point cloud shader:
    // uv is the quad corner offset, uv1 the screen center, uv2 the packed scales, normal the view rotation.
    private void addVertex(VertexConsumer consumer, int index, float cornerX, float cornerY) {
        // The position slots carry local X, local Z and the height value as they are, not screen
        // coordinates.
        consumer.addVertex(this.localXs[index], this.localZs[index], this.heightTs[index])
                .setColor(this.colors[index])
                .setUv(cornerX, cornerY)
                .setUv1(this.centerX, this.centerY)
                .setUv2(this.packedScale, this.packedHeightRange)
                .setNormal(this.sinYaw, this.cosYaw, this.normalizedPitch);
    }

    @Override
    public RenderPipeline pipeline() {
        return this.pipeline;
    }

    @Override
    public TextureSetup textureSetup() {
        return TEXTURE_SETUP;
    }

    @Override
    public ScreenRectangle scissorArea() {
        return this.scissorArea;
    }

    @Override
    public ScreenRectangle bounds() {
        return this.bounds;
    }

    static Builder builder(
            int centerX,
            int centerY,
            int packedScale,
            int packedHeightRange,
            float sinYaw,
            float cosYaw,
            float normalizedPitch
    ) {
        // Every builder from this factory uses the translucent pipeline.
        return new Builder(TRANSLUCENT_PIPELINE, centerX, centerY, packedScale, packedHeightRange, sinYaw, cosYaw, normalizedPitch);
    }

    static final class Builder {
        private float[] localXs = new float[INITIAL_POINT_CAPACITY];
        private float[] localZs = new float[INITIAL_POINT_CAPACITY];
        private float[] heightTs = new float[INITIAL_POINT_CAPACITY];
        private float[] radii = new float[INITIAL_POINT_CAPACITY];
        private int[] colors = new int[INITIAL_POINT_CAPACITY];
        private int pointCount;
        private final RenderPipeline pipeline;
        private final int centerX;
        private final int centerY;
        private final int packedScale;
        private final int packedHeightRange;
        private final float sinYaw;
        private final float cosYaw;
        private final float normalizedPitch;

        private Builder(
                RenderPipeline pipeline,
                int centerX,
                int centerY,
                int packedScale,
                int packedHeightRange,
                float sinYaw,
                float cosYaw,
                float normalizedPitch
        ) {
            this.pipeline = pipeline;
            this.centerX = centerX;
            this.centerY = centerY;
            this.packedScale = packedScale;
            this.packedHeightRange = packedHeightRange;
            this.sinYaw = sinYaw;
            this.cosYaw = cosYaw;
            this.normalizedPitch = normalizedPitch;
        }

        void point(float localX, float localZ, float heightT, float radius, int color) {
            // Points whose colour has a zero top byte are dropped before they take any array
            // space.
            if (color >>> 24 == 0) {
                return;
            }

            ensureCapacity(this.pointCount + 1);
            this.localXs[this.pointCount] = localX;
            this.localZs[this.pointCount] = localZ;
            this.heightTs[this.pointCount] = heightT;
            // The radius is clamped to at least 0.5, so a radius of 0.1 still yields corners at
            // ±0.5.
            this.radii[this.pointCount] = Math.max(0.5F, radius);
            this.colors[this.pointCount] = color;
            this.pointCount++;
        }

        boolean isEmpty() {
            return this.pointCount == 0;
        }

        /**
         * The returned state shares this builder's current arrays and keeps the current count.
         */
        AtlasPointCloudRenderState build(Matrix3x2fc pose, ScreenRectangle scissorArea) {
            return new AtlasPointCloudRenderState(this, scissorArea);
        }

        /**
         * All five arrays are resized together and localXs.length stands for the shared capacity,
         * so every array must keep the same length.
         */
        private void ensureCapacity(int capacity) {
            if (capacity <= this.localXs.length) {
                return;
            }

            // Grows by half the current length, or to the requested capacity if that is larger:
            // adding the 16385th point to a 16384 array gives max(16385, 16384 + 8192) = 24576.
            int newCapacity = Math.max(capacity, this.localXs.length + (this.localXs.length >> 1));
            this.localXs = Arrays.copyOf(this.localXs, newCapacity);
            this.localZs = Arrays.copyOf(this.localZs, newCapacity);
            this.heightTs = Arrays.copyOf(this.heightTs, newCapacity);
            this.radii = Arrays.copyOf(this.radii, newCapacity);
            this.colors = Arrays.copyOf(this.colors, newCapacity);
        }
    }
}
