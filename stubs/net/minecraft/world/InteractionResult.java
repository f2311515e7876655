// Stand-in for Minecraft's InteractionResult: whether a use did something (SUCCESS) or passed on (PASS).
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS }
