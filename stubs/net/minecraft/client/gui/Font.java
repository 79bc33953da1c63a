// Stand-in for Minecraft's font: a fixed advance per character, nothing is rasterised.
package net.minecraft.client.gui;

public final class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
