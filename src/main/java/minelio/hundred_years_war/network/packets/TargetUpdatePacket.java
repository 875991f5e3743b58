/*
 * Carries a target entity UUID and a queue flag, and in handle orders each entity in the player's
 * selection to attack that target. The buffer layout is the UUID followed by the boolean, written
 * by encode and read by the buffer constructor that decode calls. handle resolves the UUID in the
 * player's world and does nothing unless the result is a class_1309 and the player has a
 * selection.
 */
package minelio.hundred_years_war.network.packets;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.mixins.EntityAccessor;
import minelio.hundred_years_war.selection.SelectionSystem;

public class TargetUpdatePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "target_update_packet");
    private final UUID targetUUID;
    private final boolean queueMode;

    public TargetUpdatePacket(UUID targetUUID, boolean queueMode) {
        this.targetUUID = targetUUID;
        this.queueMode = queueMode;
    }

    public TargetUpdatePacket(class_2540 buf) {
        this.targetUUID = buf.method_10790();
        this.queueMode = buf.readBoolean();
    }

    public void encode(class_2540 buf) {
        buf.method_10797(targetUUID);
        buf.writeBoolean(queueMode);
    }

    public static TargetUpdatePacket decode(class_2540 buf) {
        return new TargetUpdatePacket(buf);
    }

    public static void handle(class_3222 player, TargetUpdatePacket packet) {
        class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();
        class_1297 targetEntity = world.method_14190(packet.targetUUID);

        if (targetEntity instanceof class_1309) {
            SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
            if (selection == null) {
                return;
            }
            for (BaseCombatEntity entity : selection.getEntities()) {
                // Each entity gets its own goal instance, built with that entity's own attack
                // reach.
                TargetAttackGoal targetAttackGoal = new TargetAttackGoal(entity, 1.0, entity.getAttackReach(), (class_1309) targetEntity);
                // Without queue mode, each entity's earlier commanded goals are cleared before the
                // attack goal is added; with queue mode nothing is cleared first.
                if (!packet.queueMode) {
                    entity.clearCommandedGoals();
                }
                entity.addCustomGoal(1, targetAttackGoal);
            }
        }
    }
}
