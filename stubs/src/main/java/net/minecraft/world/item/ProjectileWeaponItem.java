// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.ProjectileWeaponItem: only what this mod calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    public abstract int getDefaultProjectileRange();

    @Override
    public int getEnchantmentValue() {
        return 1;
    }
}
