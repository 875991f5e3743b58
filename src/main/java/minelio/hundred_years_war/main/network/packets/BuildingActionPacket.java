/*
 * Carries a building UUID, an action and a terrain-restore flag, written and read in the same
 * fixed order. On receipt, the handler looks the building up in the level's registry. It checks
 * permission only for destroy and demolish, then passes the building to the level's task manager
 * to schedule the work.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.template.BuildingActionTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

/**
 * 建筑操作数据包
 * 客户端 -> 服务端，用于触发建筑的摧毁/拆除/修复
 */
public class BuildingActionPacket {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "building_action");

    /**
     * The enum is written by constant position, so reordering constants changes what existing
     * senders mean.
     */
    public enum Action {
        DESTROY,  // 炸毁
        DEMOLISH, // 拆除
        REPAIR    // 修复
    }

    private final UUID buildingId;
    private final Action action;
    /**
     * Only the DEMOLISH branch reads this flag; the other actions still send it.
     */
    private final boolean restoreTerrain;

    /**
     * Defaults restoreTerrain to false, so the flag byte is always encoded.
     */
    public BuildingActionPacket(UUID buildingId, Action action) {
        this(buildingId, action, false);
    }

    public BuildingActionPacket(UUID buildingId, Action action, boolean restoreTerrain) {
        this.buildingId = buildingId;
        this.action = action;
        this.restoreTerrain = restoreTerrain;
    }

    /**
     * The read order (UUID, enum, boolean) must match encode exactly.
     */
    public BuildingActionPacket(FriendlyByteBuf buf) {
        this.buildingId = buf.readUUID();
        this.action = buf.readEnum(Action.class);
        this.restoreTerrain = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(buildingId);
        buf.writeEnum(action);
        buf.writeBoolean(restoreTerrain);
    }

    public static BuildingActionPacket decode(FriendlyByteBuf buf) {
        return new BuildingActionPacket(buf);
    }

    private static void handlePacket(ServerPlayer player, BuildingActionPacket packet) {
        ServerLevel level = player.serverLevel();
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(packet.buildingId);

        // Unknown ids are ignored silently. In the check below, && binds tighter than ||, so a
        // player who may build passes if they placed the building or have permission level 2.
        // Ownership is matched by name string.
        if (building == null) return;
        // Destroying or demolishing takes a player who may build and who placed the building, or an operator.
        if (packet.action != Action.REPAIR && (!player.mayBuild()
                || !building.getPlacedBy().equals(player.getName().getString()) && !player.hasPermissions(2))) return;

        BuildingActionTaskManager actionTaskManager = BuildingActionTaskManager.get(level);
        switch (packet.action) {
            case DESTROY -> actionTaskManager.scheduleDestroy(level, building);
            case DEMOLISH -> actionTaskManager.scheduleDemolish(level, building, packet.restoreTerrain);
            case REPAIR -> actionTaskManager.scheduleRepair(level, building);
        }
    }

    public static void handle(BuildingActionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The sender lookup and all handling happen inside the queued work; a null sender drops
        // the packet.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // Called right after queuing, without waiting for the work.
        context.setPacketHandled(true);
    }
}
