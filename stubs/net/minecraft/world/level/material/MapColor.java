// Stand-in for Minecraft's map colours: an RGB colour per material, NONE for none.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);

    private final int color;

    private MapColor(int color) {
        this.color = color;
    }

    // NONE has no colour; every other colour is opaque.
    public int calculateARGBColor(Brightness brightness) {
        return this == NONE ? 0 : 0xFF000000 | this.color;
    }

    public enum Brightness {
        NORMAL
    }
}
