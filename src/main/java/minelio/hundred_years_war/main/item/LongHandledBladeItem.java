package minelio.hundred_years_war.main.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/**
 * A long-handled blade: a sword whose damage and attack speed are given at construction, from
 * which it builds its own attack attributes (tier bonus plus the given damage, the given speed
 * offset), so the registry passes the raw numbers instead of prebuilt attributes.
 */
public class LongHandledBladeItem extends SwordItem {

    /**
     * Raw values as given, without the tier bonus; the attributes already built in the constructor
     * do not read them.
     */
    private final int attackDamageModifier;
    private final float attackSpeedModifier;

    public LongHandledBladeItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        // The attributes must be on the properties before they reach super, so they are built
        // inline in the call.
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamageModifier, attackSpeedModifier)));
        this.attackDamageModifier = attackDamageModifier;
        this.attackSpeedModifier = attackSpeedModifier;
    }

    public int getAttackDamageModifier() {
        return attackDamageModifier;
    }

    public float getAttackSpeedModifier() {
        return attackSpeedModifier;
    }
}
