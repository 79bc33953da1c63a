// Stand-in for Minecraft's GUI graphics of one frame: it records what is drawn (text, fills,
// textures, items) and holds the render state that GUI elements are submitted to.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

public final class GuiGraphicsExtractor {
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int width;
    private final int height;
    private final List<String> texts = new ArrayList<>();
    private int fillCount;
    private final List<String> textures = new ArrayList<>();
    private final List<String> items = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return this.width;
    }

    public int guiHeight() {
        return this.height;
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    /**
     * Only counted here: coordinates and colour are dropped and nothing enters the render state,
     * whereas Minecraft submits each fill as a GUI element.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        this.fillCount++;
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /**
     * Text is recorded as a plain string, with position and colour ignored; Minecraft submits it
     * for drawing.
     */
    public void centeredText(Font font, Component text, int x, int y, int color) {
        this.texts.add(text.getString());
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        this.texts.add(text);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        this.textures.add(texture.toString());
    }

    public void fakeItem(ItemStack stack, int x, int y) {
        this.items.add(stack.getItem().toString());
    }

    public GuiRenderState renderState() {
        return this.guiRenderState;
    }

    public List<String> texts() {
        return List.copyOf(this.texts);
    }

    public int fillCount() {
        return this.fillCount;
    }

    public List<String> textures() {
        return List.copyOf(this.textures);
    }

    public List<String> items() {
        return List.copyOf(this.items);
    }
}
