/*
 * Asks the server for the list of available structure templates. The packet has an empty body.
 * `handle` queues `handlePacket` for the sending player. That method initializes the template
 * manager on first use, or rescans templates on later calls, and then replies with all template
 * metadata through `ServerPacketHandler.sendTemplateList`.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.Collections;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.TemplateManager;

/**
 * The packet has no fields; only its type signals the request.
 */
public final class TemplateListRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "template_list_request");

    public static void encode(TemplateListRequestPacket packet, FriendlyByteBuf buf) {
        // 空包体
    }

    public static TemplateListRequestPacket decode(FriendlyByteBuf buf) {
        return new TemplateListRequestPacket();
    }

    public static void handle(TemplateListRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            // 仅在服务端执行
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player) {
            TemplateManager manager = TemplateManager.getInstance();
            // With no manager instance the request ends without any reply.
            if (manager == null) {
                return;
            }
            if (!manager.isInitialized()) {
                try {
                    // First use initializes with the player's server; that path skips the rescan,
                    // which is done only on later requests.
                    manager.initialize(player.server);
                } catch (Exception e) {
                    player.sendSystemMessage(Component.literal(
                        "Failed to load templates on server: " + e.getMessage()));
                    // On failure the player still gets an empty list, so the client receives a
                    // reply instead of waiting, alongside the error message.
                    ServerPacketHandler.sendTemplateList(player, Collections.emptyList());
                    return;
                }
            } else {
                manager.rescanTemplates();
            }

            ServerPacketHandler.sendTemplateList(player, manager.getAllMetadata());
    }
}
