// Stand-in for Minecraft's connection to a server: no networking here, it is only handed on.
package net.minecraft.client.multiplayer;

public final class ClientPacketListener {
}
