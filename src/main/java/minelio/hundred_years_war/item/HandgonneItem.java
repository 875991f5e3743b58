/*
 * Fires a BulletEntity when used, with firing gated on the server by ammunition and a cooldown.
 * method_7836 first checks for a bullet in the inventory, or the player's field_7477 ability, and
 * then checks the cooldown. Only after both checks pass does it play the firing sound, spawn a
 * bullet with random aim jitter, emit muzzle particles and use one bullet through consumeAmmo. It
 * then starts a 100-tick cooldown and records the class_3468.field_15372 stat for this item. When
 * field_9236 is true none of this runs, and the method returns method_22427 directly.
 */
package minelio.hundred_years_war.item;

import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3468;
import net.minecraft.class_5819;

import minelio.hundred_years_war.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class HandgonneItem extends class_1792 {
    /**
     * Duration passed to method_7906 after each shot. At the standard 20 ticks per second this is
     * 5 seconds.
     */
    private static final int COOLDOWN_TIME = 100;
    /**
     * Full jitter span per axis. Each axis gets (r - 0.5) * 5, which falls between -2.5 and 2.5.
     */
    private static final float INACCURACY = 5.0f;

    public HandgonneItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8952;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 handgonneStack = player.method_5998(hand);

        // All firing logic runs only when field_9236 is false. The other side falls through to the
        // success result without checking ammo or cooldown.
        if (!level.field_9236) {
            // Players with field_7477 set need no bullet and, further down, use none.
            boolean hasAmmo = player.method_31549().field_7477 || player.method_31548().method_18862(Set.of(HywItemRegistry.BULLET));
            if (!hasAmmo) {
                // With no ammo, a sound plays at the player's position and the method returns
                // method_22431 without firing or starting a cooldown.
                level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                        class_3417.field_14701, class_3419.field_15248, 1.0f, 1.0f);
                return class_1271.method_22431(handgonneStack);
            }

            // This is checked after the ammo test, so a player with no ammo gets the empty sound
            // even while cooling down.
            if (player.method_7357().method_7904(this)) {
                return class_1271.method_22431(handgonneStack);
            }

            class_5819 random = player.method_6051();
            // The pitch argument is 1.4 + r * 0.4, so it varies between 1.4 and 1.8 per shot. The
            // volume is 10.
            level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    class_3417.field_15152, class_3419.field_15248, 10.0f, 1.4f + random.method_43057() * 0.4f);


            // Each axis draws its own r in [0, 1). For example, r = 0.9 gives 0.4 * 5 = 2.0, which
            // is added to that rotation value in method_24919.
            float xRotInaccuracy = (random.method_43057() - 0.5f) * INACCURACY;
            float yRotInaccuracy = (random.method_43057() - 0.5f) * INACCURACY;

            BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET, player, level);
            bulletEntity.method_7438(1.5);
            bulletEntity.method_24919(player, player.method_36455() + xRotInaccuracy, player.method_36454() + yRotInaccuracy, 0.0F, 10.0F, 1.0F);
            level.method_8649(bulletEntity);


            // Muzzle smoke just in front of the player's eyes
            if (level instanceof class_3218) {
                ((class_3218) level).method_14199(class_2398.field_11251,
                        player.method_23317() + player.method_5720().field_1352 * 1.5,
                        player.method_23318() + player.method_5751() - 0.35 + player.method_5720().field_1351 * 1.5,
                        player.method_23321() + player.method_5720().field_1350 * 1.5,
                        20, 0.1, 0.1, 0.1, 0.02);

                ((class_3218) level).method_14199(class_2398.field_11240,
                        player.method_23317() + player.method_5720().field_1352 * 1.5,
                        player.method_23318() + player.method_5751() - 0.35 + player.method_5720().field_1351 * 1.5,
                        player.method_23321() + player.method_5720().field_1350 * 1.5,
                        5, 0.1, 0.1, 0.1, 0.2);
            }


            // Ammo is taken only after the bullet is spawned. The cooldown and the stat apply
            // whether or not a bullet was consumed.
            if (!player.method_31549().field_7477) {
                consumeAmmo(player);
            }
            player.method_7357().method_7906(this, COOLDOWN_TIME);
            player.method_7259(class_3468.field_15372.method_14956(this));
        }

        return class_1271.method_22427(handgonneStack);
    }

    /**
     * Scans slots from index 0 and takes one from the first stack whose item is exactly
     * HywItemRegistry.BULLET, then stops. A stack brought to zero is replaced in that slot with
     * class_1799.field_8037.
     */
    private void consumeAmmo(class_1657 player) {
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7909() == HywItemRegistry.BULLET) {
                stack.method_7934(1);
                if (stack.method_7960()) {
                    player.method_31548().method_5447(i, class_1799.field_8037);
                }
                break;
            }
        }
    }

    @Override
    public int method_7881(class_1799 stack) {
        return 40;
    }
}
