// Stand-in for Minecraft's input constants: the key codes are GLFW's.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_N = GLFW.GLFW_KEY_N;
    public static final int KEY_COMMA = GLFW.GLFW_KEY_COMMA;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
