/*
 * Defines a gun-armed humanoid variant built on the shared gun humanoid base. It supplies a
 * shotgun id as the default gun, a default ammo count of 5 and a scroll taken from
 * HywCompatRegistry.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywCompatRegistry;

public class TaczMercenaryEntity extends AbstractTaczHumanoidEntity {
    private static final String DEFAULT_GUN_ID = "tacz:m870";

    public TaczMercenaryEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createTaczMercenaryAttributes() {
        return createTaczHumanoidAttributes();
    }

    @Override
    protected String getDefaultGunId() {
        return DEFAULT_GUN_ID;
    }

    @Override
    protected int getDefaultAmmoCount() {
        // Five rounds is far fewer than the 30 used by the other variants that override this
        // value.
        return 5;
    }

    @Override
    public Item getScrollType() {
        return HywCompatRegistry.getTaczMercenaryScroll();
    }
}
