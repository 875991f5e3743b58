/*
 * Carries a client's request to build a named structure at a position with a rotation. On the
 * server, handle checks the sender's build permissions at that position, loads the template from
 * the hundred_years_war namespace, and queues a new ConstructionTask with ConstructionManager,
 * starting at block index 0 with no core block entity attached. If the template is missing, the
 * player gets a chat message instead. encode and decode must keep the same field order.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.structure.ConstructionManager;
import minelio.hundred_years_war.main.structure.ConstructionTask;

public class BuildCommandPacket {
    private final BlockPos buildPos;
    private final String templateName;
    private final Rotation rotation;

    public BuildCommandPacket(BlockPos buildPos, String templateName, Rotation rotation) {
        this.buildPos = buildPos;
        this.templateName = templateName;
        this.rotation = rotation;
    }

    // ================== 核心处理逻辑 ==================

    public static void encode(BuildCommandPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.buildPos);
        buf.writeUtf(packet.templateName);
        buf.writeEnum(packet.rotation);
    }

    public static BuildCommandPacket decode(FriendlyByteBuf buf) {
        BlockPos buildPos = buf.readBlockPos();
        // Reads at most 32767 characters, so longer names fail to decode.
        String templateName = buf.readUtf(32767);
        Rotation rotation = buf.readEnum(Rotation.class);
        return new BuildCommandPacket(buildPos, templateName, rotation);
    }

    public static void handle(BuildCommandPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The work is queued rather than run inline, so the world is touched from the queued
        // context and not from the network thread.
        context.enqueueWork(() -> {
            // 获取服务端玩家对象
            ServerPlayer player = context.getSender();
            // A packet with no server-side sender is dropped without any reply.
            if (player != null) {
                ServerLevel serverLevel = (ServerLevel) ((EntityAccessor) player).getLevel();
                // Both the player's general build ability and their right to interact at the
                // target block must pass; otherwise the request is ignored silently.
                if (!player.mayBuild() || !serverLevel.mayInteract(player, packet.buildPos)) {
                    return;
                }

                // 获取结构模板管理器
                StructureTemplateManager structureTemplateManager = serverLevel.getStructureManager();
                ResourceLocation structureLocation = ResourceLocation.fromNamespaceAndPath("hundred_years_war", packet.templateName);
                Optional<StructureTemplate> structureTemplateOptional = structureTemplateManager.get(structureLocation);
                if (structureTemplateOptional.isPresent()) {
                    StructureTemplate structureTemplate = structureTemplateOptional.get();

                    // 准备 StructurePlaceSettings
                    BlockPos blockPos = packet.buildPos;
                    // Only rotation is set; mirror stays at the settings' default.
                    StructurePlaceSettings placeSettings = new StructurePlaceSettings().setRotation(packet.rotation);

                    // 初始化 ConstructionTask
                    ConstructionTask task = new ConstructionTask(
                            serverLevel,
                            structureTemplate,
                            placeSettings,
                            blockPos,
                            1200,
                            packet.templateName,
                            0,
                            null // 在任务开始时为 null
                    );
                    ConstructionManager.addTask(task);
                } else {
                    player.displayClientMessage(Component.literal("Structure not found: " + packet.templateName), false);
                }
            }
        });
        // Marked handled at once, before the queued work runs.
        context.setPacketHandled(true);
    }
}
