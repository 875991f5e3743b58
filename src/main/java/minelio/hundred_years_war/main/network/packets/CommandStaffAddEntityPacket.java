/*
 * Adds units to, or removes one unit from, the team list stored in a command staff's item tag. The
 * client names the staff by its item UUID and the unit by entity UUID. The server finds that staff
 * in either hand, checks that the unit is a BaseCombatEntity, and edits the TeamEntityUUIDs string
 * list. Adding a unit that belongs to a combined formation or formation group also adds every
 * member of it found nearby. Removal touches only the named unit.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class CommandStaffAddEntityPacket {

    /**
     * Half the side length of the cube searched for fellow formation members, centred on the
     * clicked unit.
     */
    private static final int FORMATION_SELECTION_RADIUS = 200;
    private final UUID staffUUID;
    private final UUID entityUUID;
    private final boolean isAdding;

    public CommandStaffAddEntityPacket(UUID staffUUID, UUID entityUUID, boolean isAdding) {
        this.staffUUID = staffUUID;
        this.entityUUID = entityUUID;
        this.isAdding = isAdding;
    }

    public static void encode(CommandStaffAddEntityPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.staffUUID);
        buf.writeUUID(packet.entityUUID);
        buf.writeBoolean(packet.isAdding);
    }

    public static CommandStaffAddEntityPacket decode(FriendlyByteBuf buf) {
        UUID staffUUID = buf.readUUID();
        UUID entityUUID = buf.readUUID();
        boolean isAdding = buf.readBoolean();
        return new CommandStaffAddEntityPacket(staffUUID, entityUUID, isAdding);
    }

    public static void handle(CommandStaffAddEntityPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ServerLevel level = player.serverLevel();

            UUID staffUUID = packet.staffUUID;
            UUID entityUUID = packet.entityUUID;
            boolean isAdding = packet.isAdding;


            ItemStack staffItem = findCommandStaffItem(player, staffUUID);
            // A staff held in neither hand, or one with a different UUID, ends the request
            // silently.
            if (staffItem.isEmpty()) {

                return;
            }

            Entity entity = level.getEntity(entityUUID);
            // This check comes before the add/remove split, so removal also needs the unit to be
            // found in the sender's level as a BaseCombatEntity.
            if (entity == null || !(entity instanceof BaseCombatEntity)) {

                return;
            }

            if (isAdding) {

                BaseCombatEntity baseCombatEntity = (BaseCombatEntity) entity;
                boolean addedAny = addEntitiesToTeam(staffItem, collectFormationTargets(level, baseCombatEntity));
                // The message appears only when at least one new UUID was written, so re-adding
                // units already on the team is silent.
                if (addedAny) {
                    player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.entity_added"), true);
                }
            } else {

                removeEntityFromTeam(staffItem, entityUUID);
                // The removal message is shown whether or not the UUID was actually on the list.
                player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.entity_removed"), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * The main hand is checked first, so a matching staff there wins even if the off hand holds
     * one with the same UUID. ItemStack.EMPTY signals that neither hand matched.
     */
    private static ItemStack findCommandStaffItem(ServerPlayer player, UUID staffUUID) {

        ItemStack mainHandItem = player.getMainHandItem();
        if (!mainHandItem.isEmpty() && mainHandItem.getItem() instanceof CommandStaffItem) {
            UUID itemUUID = CommandStaffItem.getItemUUID(mainHandItem);
            if (itemUUID.equals(staffUUID)) {
                return mainHandItem;
            }
        }


        ItemStack offHandItem = player.getOffhandItem();
        if (!offHandItem.isEmpty() && offHandItem.getItem() instanceof CommandStaffItem) {
            UUID itemUUID = CommandStaffItem.getItemUUID(offHandItem);
            if (itemUUID.equals(staffUUID)) {
                return offHandItem;
            }
        }


        return ItemStack.EMPTY;
    }

    private static Set<UUID> collectFormationTargets(ServerLevel level, BaseCombatEntity baseCombatEntity) {
        // A LinkedHashSet keeps the clicked unit first and drops it when the area query returns it
        // a second time.
        Set<UUID> targets = new LinkedHashSet<>();
        targets.add(baseCombatEntity.getUUID());

        UUID combinedFormationId = baseCombatEntity.getCombinedFormationId();
        UUID formationGroupId = baseCombatEntity.getFormationGroupId();
        // A unit in no formation of either kind is added alone, with no world query.
        if (combinedFormationId == null && formationGroupId == null) {

            return targets;
        }

        Vec3 centerPos = baseCombatEntity.position();
        int radius = FORMATION_SELECTION_RADIUS;
        AABB selectionBox = new AABB(
                centerPos.x - radius,
                centerPos.y - radius,
                centerPos.z - radius,
                centerPos.x + radius,
                centerPos.y + radius,
                centerPos.z + radius
        );

        // The combined formation id takes precedence: if it is set, members are matched on it
        // alone and the group id is ignored. For example, a unit at (10, 64, 0) searches x from
        // -190 to 210, y from -136 to 264 and z from -200 to 200.
        List<BaseCombatEntity> formationEntities = level.getEntitiesOfClass(
                BaseCombatEntity.class,
                selectionBox,
                entity -> combinedFormationId != null
                        ? combinedFormationId.equals(entity.getCombinedFormationId())
                        : formationGroupId.equals(entity.getFormationGroupId())
        );

        for (BaseCombatEntity formationEntity : formationEntities) {
            targets.add(formationEntity.getUUID());
        }

        return targets;
    }

    private static boolean addEntitiesToTeam(ItemStack staffItem, Set<UUID> entityUUIDs) {
        CompoundTag nbt = ItemStackNbtCompat.getOrCreateTag(staffItem);
        net.minecraft.nbt.ListTag teamList;

        // When the tag has no list under this key, a new empty list is started.
        if (nbt.contains("TeamEntityUUIDs", 9)) {
            teamList = nbt.getList("TeamEntityUUIDs", 8);
        } else {
            teamList = new net.minecraft.nbt.ListTag();
        }

        // Existing entries are copied into a set, so duplicates are skipped with one lookup each,
        // whether they come from the stored list or repeat within the incoming set.
        Set<String> existing = new HashSet<>();
        for (int i = 0; i < teamList.size(); i++) {
            existing.add(teamList.getString(i));
        }

        boolean addedAny = false;
        for (UUID entityUUID : entityUUIDs) {
            String entityUUIDString = entityUUID.toString();
            if (existing.add(entityUUIDString)) {
                teamList.add(net.minecraft.nbt.StringTag.valueOf(entityUUIDString));
                addedAny = true;
            }
        }

        // The list is put back only when something was added, so an add that changes nothing does
        // not create the key on a staff that lacked it.
        if (addedAny) {
            nbt.put("TeamEntityUUIDs", teamList);
        }

        return addedAny;
    }

    private static void removeEntityFromTeam(ItemStack staffItem, UUID entityUUID) {
        CompoundTag nbt = ItemStackNbtCompat.getTag(staffItem);
        if (nbt == null || !nbt.contains("TeamEntityUUIDs", 9)) {
            return;
        }

        net.minecraft.nbt.ListTag teamList = nbt.getList("TeamEntityUUIDs", 8);
        String entityUUIDString = entityUUID.toString();

        // The list is rebuilt without the matching string, which removes every copy of that UUID.
        // The new list replaces the old one even when nothing matched.
        net.minecraft.nbt.ListTag newTeamList = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < teamList.size(); i++) {
            String uuidString = teamList.getString(i);
            if (!uuidString.equals(entityUUIDString)) {
                newTeamList.add(net.minecraft.nbt.StringTag.valueOf(uuidString));
            }
        }

        nbt.put("TeamEntityUUIDs", newTeamList);
    }
}
