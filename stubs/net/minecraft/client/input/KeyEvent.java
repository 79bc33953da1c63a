// Stand-in for Minecraft's key event handed to screens.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
