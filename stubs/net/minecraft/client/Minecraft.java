// Stand-in for Minecraft's client: the player, the level, the open screen, the options and the
// servers of the world the stand-in game joined.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public File gameDirectory = new File(".");
    public IntegratedServer singleplayerServer;
    public ServerData currentServer;
    private final SkinManager skinManager = new SkinManager();
    // The GUI size of an 854x480 window at GUI scale 2.
    public final int guiWidth = 427;
    public final int guiHeight = 240;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen next) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = next;
        if (next != null) {
            next.init(this, this.guiWidth, this.guiHeight);
        }
    }

    public IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    public SkinManager getSkinManager() {
        return this.skinManager;
    }
}
