/*
 * Hooks entity right-clicks through UseEntityCallback, acting only on HywHorseEntity instances
 * that are not NpcHorse, and only when world.field_9236 is false and the hand is
 * class_1268.field_5808. If the horse's method_5685() list has entries, each entry that is not a
 * class_1657 is released. If the list is empty, the player calls method_5804 on the horse. Handled
 * clicks return field_5812 and every other case returns field_5811.
 */
package minelio.hundred_years_war.entity.utils;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.entity.entities.mounted.NpcHorse;

public class EntityInteractHandler {
    /**
     * Each call adds one more listener to the shared event, so this belongs in one-time setup.
     */
    public static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (entity instanceof HywHorseEntity&&!(entity instanceof NpcHorse))
            {
                if (!world.field_9236&&hand== class_1268.field_5808)
                {
                    // When the list holds only class_1657 entries, the loop changes nothing and
                    // method_5804 is not called, yet the click still returns field_5812.
                    if (!entity.method_5685().isEmpty()) {
                        for (class_1297 entity1 : entity.method_5685()) {
                            if (!(entity1 instanceof class_1657)) {
                                // Each non-player passenger is dismounted; a BaseCombatEntity
                                // is also told to stop following.
                                entity1.method_5848();
                                if (entity1 instanceof BaseCombatEntity) {
                                    ((BaseCombatEntity) entity1).setFollowTarget(null);
                                }
                            }
                        }
                    } else {
                        player.method_5804(entity);
                    }
                    return class_1269.field_5812;
                }
            }
            return class_1269.field_5811;
        });
    }
}
