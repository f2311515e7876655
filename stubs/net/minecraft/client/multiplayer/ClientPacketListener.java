// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection, handed to disconnect listeners.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
