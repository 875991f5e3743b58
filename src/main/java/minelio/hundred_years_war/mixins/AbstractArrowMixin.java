/*
 * Changes class_1665 behaviour according to the shooter returned by method_24921. When that
 * shooter is both a BaseCombatEntity and a class_1603, tick's first stored float becomes 1 and
 * tickDespawn's 1200 constant becomes 60. canHitEntity is intercepted at its head to refuse hits
 * between sides, with separate rules for player shooters and BaseCombatEntity shooters, both
 * decided by ServerRelationHelper.
 */
package minelio.hundred_years_war.mixins;

import net.minecraft.class_1297;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1665;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.utils.ServerRelationHelper;

@Mixin(class_1665.class)
public class AbstractArrowMixin {

    @ModifyVariable(
        method = "tick",
        at = @At(value = "STORE"),
        ordinal = 0
    )
    private float modifyAirResistance(float original) {
        class_1665 arrow = (class_1665) (Object) this;

        // Both type tests must pass; any other shooter, or none, keeps the original value.
        if (
                arrow.method_24921() instanceof BaseCombatEntity
                && arrow.method_24921() instanceof class_1603
        ){
        // 去除空气阻力
            return 1;
        }
        return original;
    }

    // tickDespawn 方法中控制寿命的常量注入
    @ModifyConstant(
            method = "tickDespawn",
            constant = @Constant(intValue = 1200)
    )
    private int modifyDespawnTime(int original) {
        class_1665 arrow = (class_1665) (Object) this;

        if (
                arrow.method_24921() instanceof BaseCombatEntity
                        && arrow.method_24921() instanceof class_1603
        ){
            // 60 replaces the 1200 constant, a twentieth of it, only for arrows from such
            // shooters.
            return 60;
        }
        return original;
    }


    @Inject(
        method = "canHitEntity",
        at = @At("HEAD"),
        cancellable = true
    )
    private void canHitEntity(class_1297 targetEntity, 
                             CallbackInfoReturnable<Boolean> cir) {
        class_1297 shooter = ((class_1665)(Object)this).method_24921();
        // For a player shooter, a BaseCombatEntity or player target is refused when the relation
        // is friendly or the shooter has control over it. Other targets, and non-player shooters,
        // fall through with cir unset, so the original check decides.
        if(!(shooter instanceof BaseCombatEntity)) {
            if((shooter instanceof class_1657)) {
                if(targetEntity instanceof BaseCombatEntity || targetEntity instanceof class_1657) {
                    if(ServerRelationHelper.isFriendlyRelation(shooter, targetEntity) || 
                      ServerRelationHelper.hasControlOver((class_1657)shooter, targetEntity)) {
                        cir.setReturnValue(false);
                    }
                }
            }
            return;
        }
        // For a BaseCombatEntity shooter, only enemy or neutral targets stay hittable and any
        // other relation is refused; targets of neither type are left to the original check.
        if(targetEntity instanceof BaseCombatEntity || targetEntity instanceof class_1657) {
            if(!ServerRelationHelper.isEnemyRelation(shooter, targetEntity) && 
               !ServerRelationHelper.isNeutralRelation(shooter, targetEntity)) {
                cir.setReturnValue(false);
            }
        }
    }
}
