/*
 * Rewrites the damage argument at the head of class_1657's hurt, before the method uses it. When
 * the class_1657 rides a MeleePuppetEntity whose field_6171 item is a class_1819 and whose
 * method_6115 is true, half the hits are cut to a fifth and play a sound; afterwards, damage whose
 * method_5526 entity is a BaseCombatEntity, or a class_1676 owned by one, is halved.
 */
package minelio.hundred_years_war.mixins;

import java.util.Random;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_3417;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.puppets.MeleePuppetEntity;

/**
 * 玩家受伤 Mixin
 * 玩家骑乘举盾的 MeleePuppetEntity 时有概率格挡伤害；来自 BaseCombatEntity 的伤害减半
 */
@Mixin(class_1657.class)
public class PlayerHurtMixin {
    
    private final Random shieldBlockRandom = new Random();
    
    @ModifyVariable(method = "hurt", at = @At("HEAD"), argsOnly = true)
    private float modifyPlayerDamage(float damage, class_1282 source) {
        class_1657 player = (class_1657) (Object) this;
        
        if (player.method_5765() && player.method_5854() instanceof MeleePuppetEntity puppet) {
            class_1799 offhandItem = puppet.method_6118(class_1304.field_6171);
            if (offhandItem.method_7909() instanceof class_1819 && puppet.method_6115()) {
                // nextInt(100) yields 0 to 99, so 0 to 49 pass, which is half the rolls. Example:
                // 10 damage becomes 2 on a block, then 1 if it came from a BaseCombatEntity.
                if (shieldBlockRandom.nextInt(100) < 50) {
                    damage *= 0.2f;
                    player.method_5783(class_3417.field_15150, 1.0f, 1.0f);
                    
                    class_1297 attacker = source.method_5526();
                    // The puppet's shield is disabled only when the attacker of a blocked hit is a
                    // class_1309 whose method_42149 returns true.
                    if (attacker instanceof class_1309 livingAttacker && livingAttacker.method_42149()) {
                        puppet.disableShield(true);
                    }
                }
            }
        }
        
        class_1297 directEntity = source.method_5526();
        if (directEntity instanceof BaseCombatEntity) {
            damage *= 0.5f;
        } else if (directEntity instanceof class_1676 projectile) {
            class_1297 owner = projectile.method_24921();
            if (owner instanceof BaseCombatEntity) {
                damage *= 0.5f;
            }
        }
        
        return damage;
    }
}
