// Stand-in for Minecraft's local player: position, rotation, experience and hotbar.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerSkin;

public final class LocalPlayer {
    public int totalExperience;
    private final UUID uuid;
    private final String name;
    private final Inventory inventory = new Inventory();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    public LocalPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public int getBlockX() {
        return (int) Math.floor(this.x);
    }

    public int getBlockY() {
        return (int) Math.floor(this.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(this.z);
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public Component getName() {
        return Component.literal(this.name);
    }

    /**
     * Always gives the default skin for the id, whereas Minecraft's player takes its skin from the
     * server's player info and uses this default only when that info is missing.
     */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(this.uuid);
    }

    public Inventory getInventory() {
        return this.inventory;
    }
}
