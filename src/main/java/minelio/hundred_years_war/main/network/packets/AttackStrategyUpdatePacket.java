/*
 * Sets one attack strategy, sent as a string id, on combat units the sender commands. The targets
 * are the union of the sender's refreshed selection and the team members recorded on any command
 * staff held in either hand. Because they are collected into a HashSet, a unit reached both ways
 * is updated once. handle queues the work and drops it when the packet has no sending player.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 攻击方式更新数据包
 * 从客户端发送到服务端，用于设置选中单位的攻击方式
 *
 */
public class AttackStrategyUpdatePacket {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "attack_strategy_update");
    private final String strategyId;

    public AttackStrategyUpdatePacket(String strategyId) {
        this.strategyId = strategyId;
    }

    public static void encode(AttackStrategyUpdatePacket packet, FriendlyByteBuf buf) {
        // Written as one UTF string; decode reads it back with readUtf, so the two sides stay a
        // single-field format.
        buf.writeUtf(packet.strategyId);
    }

    public static AttackStrategyUpdatePacket decode(FriendlyByteBuf buf) {
        return new AttackStrategyUpdatePacket(buf.readUtf());
    }

    private static void handlePacket(ServerPlayer player, AttackStrategyUpdatePacket packet) {
        // 解析攻击方式
        AttackStrategy strategy = AttackStrategy.fromId(packet.strategyId);

        // The strategy is parsed once before any target is gathered, so every unit receives the
        // same value.
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        Set<BaseCombatEntity> targets = new HashSet<>();

        if (selection != null) {
            // Order matters here: the selection is refreshed before its entities are copied into
            // the set.
            selection.refreshEntities();
            targets.addAll(selection.getEntities());
        }

        // Runs even when there is no selection, so a held command staff alone is enough to supply
        // targets.
        addCommandStaffEntities(player, targets);

        for (BaseCombatEntity entity : targets) {
            entity.setAttackStrategy(strategy);
        }
    }

    private static void addCommandStaffEntities(ServerPlayer player, Set<BaseCombatEntity> targets) {
        for (ItemStack staff : getHeldCommandStaff(player)) {
            CompoundTag nbt = ItemStackNbtCompat.getTag(staff);
            // NBT type 9 is a list tag; a staff with no tag, or without a TeamEntityUUIDs list,
            // contributes nothing.
            if (nbt == null || !nbt.contains("TeamEntityUUIDs", 9)) {
                continue;
            }
            // Type 8 requests string elements, each expected to hold a UUID in text form.
            ListTag uuidList = nbt.getList("TeamEntityUUIDs", 8);
            for (int i = 0; i < uuidList.size(); i++) {
                try {
                    // UUID.fromString throws IllegalArgumentException on malformed text. The catch
                    // below handles it, so one bad entry does not stop the remaining entries.
                    UUID entityUUID = UUID.fromString(uuidList.getString(i));
                    // The lookup only covers the sender's own server level, so a recorded member
                    // in another level is not found.
                    Entity entity = player.serverLevel().getEntity(entityUUID);
                    // A unit is added only when it is a BaseCombatEntity, is alive, and
                    // ServerRelationHelper reports that the sender has control over it.
                    if (entity instanceof BaseCombatEntity combatEntity
                            && combatEntity.isAlive()
                            && ServerRelationHelper.hasControlOver(player, combatEntity)) {
                        targets.add(combatEntity);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Ignore malformed UUIDs in NBT data.
                }
            }
        }
    }

    private static List<ItemStack> getHeldCommandStaff(ServerPlayer player) {
        List<ItemStack> staffs = new ArrayList<>();
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        // The main hand is checked before the off hand, and both stacks are returned when both
        // hands hold a staff.
        if (mainHand.getItem() instanceof CommandStaffItem) {
            staffs.add(mainHand);
        }
        if (offHand.getItem() instanceof CommandStaffItem) {
            staffs.add(offHand);
        }
        return staffs;
    }

    public static void handle(AttackStrategyUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
