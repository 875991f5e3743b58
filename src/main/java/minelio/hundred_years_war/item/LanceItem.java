/*
 * Starts a held use only while the player's method_5854 result is a BaseCombatEntity whose
 * method_5642 returns that same player, and otherwise refuses the use. method_7836 does this gate,
 * method_7881 gives 72000 as the use length, and method_7840 receives the ticks left when use ends
 * and puts a 20-tick cooldown on the item. method_7873 reports true only for a player attacker on
 * a BaseCombatEntity, and method_7885 returns false for every block.
 */
package minelio.hundred_years_war.item;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

/**
 * 骑枪物品：只有在骑乘并控制 BaseCombatEntity 时才能开始使用。
 */
public class LanceItem extends class_1792 {

    public LanceItem(class_1792.class_1793 pProperties) {
        super(pProperties);
    }

    @Override
    public class_1839 method_7853(class_1799 pStack) {
        return class_1839.field_8951;
    }

    @Override
    public int method_7881(class_1799 pStack) {
        // This 72000 also feeds method_7840, which subtracts pTimeLeft from it, so both uses read
        // the same value.
        return 72000;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 pLevel, class_1657 pPlayer, class_1268 pUsedHand) {
        class_1799 itemStack = pPlayer.method_5998(pUsedHand);

        // Both tests must pass: a player on a BaseCombatEntity whose method_5642 returns someone
        // else gets the method_22431 result and use never starts.
        if (
                pPlayer.method_5854() instanceof BaseCombatEntity baseCombatEntity
                        && baseCombatEntity.method_5642() == pPlayer
        ){
            // method_6019 runs only after the mount check, so the use state begins only for the
            // controlling rider.
            pPlayer.method_6019(pUsedHand);
            return class_1271.method_22428(itemStack);
        } else {
            return class_1271.method_22431(itemStack);
        }
    }

    @Override
    public boolean method_7885(class_2680 pState, class_1937 pLevel, class_2338 pPos, class_1657 pPlayer) {
        return false;
    }

    @Override
    public boolean method_7873(class_1799 pStack, class_1309 pTarget, class_1309 pAttacker)
    {
        // Only the vehicle's type is tested here; unlike method_7836, this does not check that the
        // player is the one returned by method_5642.
        if (pAttacker instanceof class_1657 player && player.method_5854() instanceof BaseCombatEntity)
        {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void method_7840(class_1799 pStack, class_1937 pLevel, class_1309 pLivingEntity, int pTimeLeft) {
        if (
                pLivingEntity instanceof class_1657 player
                        && player.method_5854() instanceof BaseCombatEntity baseCombatEntity
                        && baseCombatEntity.method_5642() == player
        )
        {
            int i = method_7881(pStack) - pTimeLeft;
        }

        // This second check covers any player, so the 20-tick cooldown applies even when the mount
        // check above failed.
        if (
            pLivingEntity instanceof class_1657 player
        ){
            player.method_7357().method_7906(this, 20);
        }
    }
}
