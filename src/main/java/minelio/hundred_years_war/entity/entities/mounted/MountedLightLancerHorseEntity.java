/*
 * Turns the lancer horse into a light lancer that inherits its rider spawning, persistence and
 * scroll-packing interaction. It changes only the movement speed field, the rider type and the
 * scroll items.
 */
package minelio.hundred_years_war.entity.entities.mounted;

import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_5132;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class MountedLightLancerHorseEntity extends MountedLancerHorseEntity implements CavalryUnit, LightUnit {
    public MountedLightLancerHorseEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        // Assigned after super returns, so it replaces any value the parent constructors left in
        // the field.
        this.MOVEMENT_SPEED = 0.4F;
    }

    public static class_5132.class_5133 createMountedLightLancerHorseAttributes() {
        // Reuses the lancer horse's attribute set unchanged.
        return MountedLancerHorseEntity.createMountedLancerHorseAttributes();
    }

    @Override
    protected BaseCombatEntity createRiderEntity() {
        return (BaseCombatEntity) HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER.method_5883(this.method_37908());
    }

    @Override
    protected class_1792 getScrollType() {
        class_1792 scrollType;
        // Levels 1 to 4 map to the light lancer scrolls, e.g. level 2 gives
        // SCROLL_MOUNTED_LIGHT_LANCER_1. Other levels return null, so the inherited interaction
        // returns without packing.
        switch (this.getEquipmentLevel()) {
            case 1:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER;
                break;
            case 2:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_1;
                break;
            case 3:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_2;
                break;
            case 4:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_3;
                break;
            default:
                scrollType = null;
                break;
        }
        return scrollType;
    }

    @Override
    protected String getEquipmentJsonPath() {
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/hyw_horse/" + equipmentFile;
    }
}
