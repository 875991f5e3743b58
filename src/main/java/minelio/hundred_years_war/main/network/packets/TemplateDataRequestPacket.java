/*
 * Lets a client ask for one structure template by id. The server loads the template through
 * `TemplateManager` and replies with its data through `ServerPacketHandler.sendTemplateData`, or
 * with a chat message when the template cannot be loaded.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;

public class TemplateDataRequestPacket {
    private final String templateId;

    public TemplateDataRequestPacket(String templateId) {
        this.templateId = templateId;
    }

    /**
     * The body is only the template id as a UTF string, read back by `decode` in the same form.
     */
    public static void encode(TemplateDataRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.templateId);
    }

    public static TemplateDataRequestPacket decode(FriendlyByteBuf buf) {
        String templateId = buf.readUtf();
        return new TemplateDataRequestPacket(templateId);
    }

    public static void handle(TemplateDataRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            // 仅在服务端执行
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * A null load sends the player a text message instead of a data packet, so the client gets no
     * template data for that id.
     */
    public static void handlePacket(ServerPlayer player, TemplateDataRequestPacket packet) {
            HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(packet.templateId);
            if (template == null) {
                player.sendSystemMessage(Component.literal("Template not found: " + packet.templateId));
            } else {
                ServerPacketHandler.sendTemplateData(player, packet.templateId, template);
            }
    }

    public String getTemplateId() {
        return templateId;
    }
}
