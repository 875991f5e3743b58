/*
 * Fires a BulletEntity when level.field_9236 is false and the player either holds a BULLET or has
 * the method_31549 flag field_7477 set. method_7836 checks ammo first and then the cooldown. It
 * then plays a sound, aims the bullet with small random angle offsets, spawns it and two particle
 * bursts 1.5 blocks along method_5720, removes one bullet through consumeAmmo and starts a
 * 120-tick cooldown. When field_9236 is true, none of this runs and the call returns method_22427.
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

public class MatchlockItem extends class_1792 {
    
    // 冷却时间 (tick)
    private static final int COOLDOWN_TIME = 120;
    
    // 射击属性
    private static final float INACCURACY = 1F;  // 散布度（角度）
    
    public MatchlockItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8952;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 matchlockStack = player.method_5998(hand);
        
        if (!level.field_9236) {
            // The field_7477 flag alone counts as having ammo, and the same flag later skips
            // consumeAmmo, so such a player fires without holding or losing any BULLET.
            boolean hasAmmo = player.method_31549().field_7477 || 
                             player.method_31548().method_18862(Set.of(HywItemRegistry.BULLET));
            
            // With no ammo, a sound plays and fail is returned before the cooldown is touched, so
            // an empty click starts no cooldown.
            if(!hasAmmo)
            {
                level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                        class_3417.field_14701, class_3419.field_15248, 1.0F, 1.0F);
                return class_1271.method_22431(matchlockStack);
            }
            else if (player.method_7357().method_7904(this)) {
                return class_1271.method_22431(matchlockStack);
            }
            else {
                class_5819 random = player.method_6051();

                // The second sound value is 1.3 plus half a random float, e.g. 1.3 + 0.4 * 0.5 =
                // 1.5, so each shot sounds slightly different.
                level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                        class_3417.field_15152, class_3419.field_15248, 10.0F, 1.3F + random.method_43057() * 0.5F);

                // Each angle gets (r - 0.5) * INACCURACY with its own random r, e.g. r = 0.9 gives
                // (0.9 - 0.5) * 1 = 0.4 degrees; the two offsets are drawn independently.
                float xRotInaccuracy = (random.method_43057() - .5f) * INACCURACY;
                float yRotInaccuracy = (random.method_43057() - .5f) * INACCURACY;
                
                BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET, player, level);
                bulletEntity.method_7438(1.8F);
                // The player's two rotation values, each plus its own offset, set the direction,
                // and 12.0F and 1.0F are passed as given; the bullet is only added to the level
                // afterwards by method_8649.
                bulletEntity.method_24919(
                        player,
                        player.method_36455() + xRotInaccuracy,
                        player.method_36454() + yRotInaccuracy,
                        0.0F,
                        12.0F,
                        1.0F
                );
                
                level.method_8649(bulletEntity);
                
                // Particles are sent through the class_3218 cast; both bursts sit 1.5 blocks along
                // the look vector from method_5720, with Y at method_5751 minus 0.35, and differ
                // only in type, count (20 and 5) and spread speed.
                if (level instanceof class_3218 serverLevel) {
                    serverLevel.method_14199(
                        class_2398.field_11251,
                            player.method_23317() + player.method_5720().field_1352 * 1.5,
                            player.method_23318() + player.method_5751() - 0.35 + player.method_5720().field_1351 * 1.5,
                            player.method_23321() + player.method_5720().field_1350 * 1.5,
                        20,
                        0.1, 0.1, 0.1,
                        0.02
                    );
                    serverLevel.method_14199(
                            class_2398.field_11240,
                            player.method_23317() + player.method_5720().field_1352 * 1.5,
                            player.method_23318() + player.method_5751() - 0.35 + player.method_5720().field_1351 * 1.5,
                            player.method_23321() + player.method_5720().field_1350 * 1.5,
                            5,
                            0.1, 0.1, 0.1,
                            0.2
                    );
                }
                
                if (!player.method_31549().field_7477) {
                    consumeAmmo(player);
                }
                
                // The cooldown and the method_7259 stat call come last, so they happen only for a
                // shot that was actually fired.
                player.method_7357().method_7906(this, COOLDOWN_TIME);
                player.method_7259(class_3468.field_15372.method_14956(this));
            }
        }

        // A fired shot on the server and every call with field_9236 set end here; the fail results
        // above are returned only when field_9236 is false.
        return class_1271.method_22427(matchlockStack);
    }

    /**
     * Scans slots from index 0, takes one item from the first stack whose item is BULLET, and
     * stops; if no slot holds one, nothing changes. A stack emptied by the decrement is replaced
     * in its slot by field_8037.
     */
    private void consumeAmmo(class_1657 player) {
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);

            if (stack.method_7909() != HywItemRegistry.BULLET) continue;

            stack.method_7934(1);
            if (stack.method_7960()) {
                player.method_31548().method_5447(i, class_1799.field_8037);
            }

            break;
        }
    }
    
    @Override
    public int method_7881(class_1799 stack) {
        // method_7836 never calls method_6019, so a shot happens on the use call itself rather
        // than after this 40-tick length.
        return 40;
    }
}
