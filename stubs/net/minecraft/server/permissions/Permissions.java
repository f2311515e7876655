// Stand-in for Minecraft's Permissions: the administrator command permission operators have.
package net.minecraft.server.permissions;

public final class Permissions {
    private Permissions() {}

    public static final Permission COMMANDS_ADMIN = new Permission("commands/admin");
}
