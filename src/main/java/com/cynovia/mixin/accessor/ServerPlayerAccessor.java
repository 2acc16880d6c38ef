/*
 * Gives read access to ServerPlayer's server field, which the death mixin uses to reach the
 * running server.
 */
package com.cynovia.mixin.accessor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPlayer.class)
public interface ServerPlayerAccessor {
    @Accessor("server")
    MinecraftServer getServer();
}
