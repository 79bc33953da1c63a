// Stand-in for Minecraft's player inventory: only the selected hotbar slot.
package net.minecraft.world.entity.player;

public final class Inventory {
    public int selected;
}
