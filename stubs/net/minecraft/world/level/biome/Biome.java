// Stand-in for Minecraft's biome: its grass colour.
package net.minecraft.world.level.biome;

public record Biome(String name, int grassColor) {
    public static final Biome PLAINS = new Biome("plains", 0x91BD59);
    public static final Biome FOREST = new Biome("forest", 0x79C05A);
    public static final Biome DESERT = new Biome("desert", 0xBFB755);
    public static final Biome SNOWY_PLAINS = new Biome("snowy_plains", 0x80B497);
    public static final Biome OCEAN = new Biome("ocean", 0x8EB971);

    /**
     * Ignores the position; Minecraft's swamp grass varies with it.
     */
    public int getGrassColor(double blockX, double blockZ) {
        return this.grassColor;
    }
}
