/*
 * Defines a gun-armed humanoid variant built on the shared gun humanoid base. It supplies a
 * default gun id, a default ammo count of 30 and a scroll looked up from HywCompatRegistry.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywCompatRegistry;

public class TaczCtEntity extends AbstractTaczHumanoidEntity {
    /**
     * A namespaced id that the base class uses as the default gun.
     */
    private static final String DEFAULT_GUN_ID = "tacz:m4a1";

    public TaczCtEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createTaczCtAttributes() {
        return createTaczHumanoidAttributes();
    }

    @Override
    protected String getDefaultGunId() {
        return DEFAULT_GUN_ID;
    }

    @Override
    protected int getDefaultAmmoCount() {
        return 30;
    }

    @Override
    public Item getScrollType() {
        return HywCompatRegistry.getTaczCtScroll();
    }
}
