/*
 * Lets a client ask the server for the dimensions of a named structure template. The server looks
 * the name up in the hundred_years_war namespace and answers through StructureSizePacket. An
 * unknown name produces no reply.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.PacketContext;

public class RequestTemplateSizePacket {
    private final String templateName;

    public RequestTemplateSizePacket(String templateName) {
        this.templateName = templateName;
    }

    public static void encode(RequestTemplateSizePacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.templateName);
    }

    public static RequestTemplateSizePacket decode(FriendlyByteBuf buf) {
        // Reads with the buffer's default length limit, which differs from the explicit limit
        // BuildCommandPacket uses.
        String templateName = buf.readUtf();
        return new RequestTemplateSizePacket(templateName);
    }

    public static void handle(RequestTemplateSizePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The sender is read before queueing, so the lambda captures the player from the incoming
        // packet's context.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player != null) {
                // 获取模板信息并发送给客户端
                ResourceLocation templateLocation = ResourceLocation.fromNamespaceAndPath("hundred_years_war", packet.templateName);
                ServerLevel serverLevel = (ServerLevel) ((EntityAccessor) player).getLevel();
                StructureTemplateManager structureTemplateManager = serverLevel.getStructureManager();
                Optional<StructureTemplate> templateOptional = structureTemplateManager.get(templateLocation);
                // Replies only when the template exists; the client gets nothing for a missing
                // one.
                templateOptional.ifPresent(template -> StructureSizePacket.sendToClient(player, template));
            }
        });
        context.setPacketHandled(true);
    }
}
