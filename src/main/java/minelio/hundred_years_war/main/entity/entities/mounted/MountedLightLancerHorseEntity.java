/*
 * Light variant of the lancer horse that keeps its parent's rider spawning, saving and scroll
 * capture. It swaps in the light lancer rider, the light lancer scrolls and a faster run speed.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class MountedLightLancerHorseEntity extends MountedLancerHorseEntity implements CavalryUnit, LightUnit {

    public MountedLightLancerHorseEntity(EntityType<? extends Horse> entityType, Level world) {
        super(entityType, world);
        // Set after the parent constructor and before any tick, so the parent's spawnRider applies
        // 0.4 instead of 0.3 once the rider is mounted.
        this.MOVEMENT_SPEED = 0.4f;
    }

    public static AttributeSupplier.Builder createMountedLightLancerHorseAttributes() {
        // Light lancer horses start from the same attribute set as lancer horses; only the speed
        // differs after the rider spawns.
        return MountedLancerHorseEntity.createMountedLancerHorseAttributes();
    }

    // Override createRiderEntity to return the LightLancer rider
    @Override
    protected BaseCombatEntity createRiderEntity() {
        // The parent uses this both to spawn the rider and to pick the passenger to save into a
        // scroll, so the light rider class is the one spawned and matched.
        return HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER.get().create(this.level());
    }

    // Override getScrollType to return the correct Light Lancer scrolls
    @Override
    public Item getScrollType() {
        // Level 2 gives SCROLL_MOUNTED_LIGHT_LANCER_1; a null for any other level makes the
        // parent's scroll capture return PASS.
        return switch (this.getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_1.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_2.get();
            case 4 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_3.get();
            default -> null; // Handle level 0 or invalid level
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/hyw_horse/" + equipmentFile;
    }
}
