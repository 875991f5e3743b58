/*
 * Sends a combat unit's control-panel state from server to client: its name, follow status, attack
 * strategy, mount toggle data and dismount availability, plus whether the client should open the
 * screen. Server-side handlers build it through send, which reads the live entity and forwards the
 * packet to one player. On the client, handle queues work that passes the packet to
 * ClientPacketHandler. The constructor trims the name, maps the strategy id through AttackStrategy
 * and floors the cooldown at zero before anything is encoded.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class EntityControlScreenPacket {
    /**
     * writeUtf and readUtf are given these limits and reject longer strings, which is why the
     * constructor trims the name to fit.
     */
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_STRATEGY_ID_LENGTH = 32;

    private final int entityId;
    private final String customName;
    private final boolean following;
    private final String strategyId;
    private final boolean openScreen;
    private final boolean horseToggleAvailable;
    private final boolean horseEnabled;
    private final int horseToggleCooldownTicks;
    private final boolean dismountAvailable;

    public EntityControlScreenPacket(int entityId, String customName, boolean following, String strategyId, boolean openScreen) {
        // The short form reports no horse toggle, horse disabled, a zero cooldown and no dismount
        // action.
        this(entityId, customName, following, strategyId, openScreen, false, false, 0, false);
    }

    public EntityControlScreenPacket(int entityId, String customName, boolean following, String strategyId, boolean openScreen,
                                     boolean horseToggleAvailable, boolean horseEnabled, int horseToggleCooldownTicks,
                                     boolean dismountAvailable) {
        this.entityId = entityId;
        this.customName = clampName(customName);
        this.following = following;
        this.strategyId = AttackStrategy.fromId(strategyId).getId();
        this.openScreen = openScreen;
        this.horseToggleAvailable = horseToggleAvailable;
        this.horseEnabled = horseEnabled;
        // Negative cooldowns are sent as 0, e.g. -5 becomes 0.
        this.horseToggleCooldownTicks = Math.max(0, horseToggleCooldownTicks);
        this.dismountAvailable = dismountAvailable;
    }

    public static void encode(EntityControlScreenPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.customName, MAX_NAME_LENGTH);
        buf.writeBoolean(packet.following);
        buf.writeUtf(packet.strategyId, MAX_STRATEGY_ID_LENGTH);
        buf.writeBoolean(packet.openScreen);
        buf.writeBoolean(packet.horseToggleAvailable);
        buf.writeBoolean(packet.horseEnabled);
        buf.writeInt(packet.horseToggleCooldownTicks);
        buf.writeBoolean(packet.dismountAvailable);
    }

    public static EntityControlScreenPacket decode(FriendlyByteBuf buf) {
        // Reads must follow the exact order of encode: id, name, following, strategy, openScreen,
        // the two horse flags, cooldown, dismount flag.
        return new EntityControlScreenPacket(
                buf.readInt(), buf.readUtf(MAX_NAME_LENGTH), buf.readBoolean(), buf.readUtf(MAX_STRATEGY_ID_LENGTH),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readBoolean()
        );
    }

    public static void handle(EntityControlScreenPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The double lambda is handed to NeoForgeDistExecutor with Dist.CLIENT, so the call into
        // ClientPacketHandler is tied to the client side.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }

    private static void handlePacket(EntityControlScreenPacket packet) {
        ClientPacketHandler.onEntityControlScreen(packet);
    }

    public static void send(ServerPlayer player, BaseCombatEntity entity, boolean openScreen) {
        // Units that are not CavalryMountToggleable report no toggle, horse disabled and a zero
        // cooldown.
        CavalryMountToggleable mountToggleable = entity instanceof CavalryMountToggleable toggleable ? toggleable : null;
        // Following is true whenever the unit has any active follow target, not only this player;
        // a missing custom name is sent as an empty string.
        ServerPacketHandler.sendToPlayer(new EntityControlScreenPacket(
                entity.getId(),
                entity.getCustomName() != null ? entity.getCustomName().getString() : "",
                entity.getActiveFollowTargetEntity() != null,
                entity.getAttackStrategy().getId(),
                openScreen,
                mountToggleable != null,
                mountToggleable != null && mountToggleable.isHorseEnabled(),
                mountToggleable != null ? mountToggleable.getHorseToggleCooldownTicks() : 0,
                entity.hasEntityControlUiDismountAction()
        ), player);
    }

    private static String clampName(String customName) {
        if (customName == null) {
            return "";
        }
        // Longer names are cut to the first 64 characters, e.g. a 70-character name loses its last
        // 6.
        return customName.length() > MAX_NAME_LENGTH ? customName.substring(0, MAX_NAME_LENGTH) : customName;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getCustomName() {
        return customName;
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * Rebuilt from the stored id on each call.
     */
    public AttackStrategy getAttackStrategy() {
        return AttackStrategy.fromId(strategyId);
    }

    public boolean shouldOpenScreen() {
        return openScreen;
    }

    public boolean isHorseToggleAvailable() {
        return horseToggleAvailable;
    }

    public boolean isHorseEnabled() {
        return horseEnabled;
    }

    public int getHorseToggleCooldownTicks() {
        return horseToggleCooldownTicks;
    }

    public boolean isDismountAvailable() {
        return dismountAvailable;
    }
}
