// Stand-in for Minecraft's mouse button event handed to screens.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
