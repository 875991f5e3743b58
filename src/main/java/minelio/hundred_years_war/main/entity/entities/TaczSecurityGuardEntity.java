/*
 * Defines a gun-armed humanoid variant built on the shared gun humanoid base. It supplies a pistol
 * id as the default gun and a scroll from HywCompatRegistry. It keeps the base default ammo count,
 * because it does not override that value.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywCompatRegistry;

public class TaczSecurityGuardEntity extends AbstractTaczHumanoidEntity {
    /**
     * A namespaced id that the base class uses as the default gun.
     */
    private static final String DEFAULT_GUN_ID = "tacz:glock_17";

    public TaczSecurityGuardEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createTaczSecurityGuardAttributes() {
        return createTaczHumanoidAttributes();
    }

    @Override
    protected String getDefaultGunId() {
        return DEFAULT_GUN_ID;
    }

    @Override
    public Item getScrollType() {
        return HywCompatRegistry.getTaczSecurityGuardScroll();
    }
}
