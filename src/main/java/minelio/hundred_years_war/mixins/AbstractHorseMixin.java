/*
 * Adapts class_1496 mounts to BaseCombatEntity riders. Such a rider is reported as the controlling
 * passenger only while method_6727 and method_6725 both hold. Damage to a horse carrying one is
 * sent to the rider, and the horse gets a zero-amount hit. Each server tick records the horse's
 * max and current health while it has no such rider, restores them on the first tick after one
 * leaves, and adds or removes knockback-resistance and speed modifiers keyed by fixed UUIDs. The
 * recorded health pair and last-tick flag are saved and loaded with the entity, so a restore still
 * works after a reload.
 */
package minelio.hundred_years_war.mixins;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1496;
import net.minecraft.class_2487;
import net.minecraft.class_5134;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.utils.HorseRider;

@Mixin(class_1496.class)
public class AbstractHorseMixin {
    
    // 固定的UUID用于属性修改器
    private static final UUID RIDER_KNOCKBACK_RESISTANCE_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440011");
    /**
     * Identifies the speed modifier this mixin owns, so method_6199 can find it and it can be
     * replaced or removed without touching other modifiers.
     */
    private static final UUID RIDER_SPEED_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440012");
    /**
     * Only looked up here, never added; while a modifier with this id is present, the rider speed
     * modifier is removed rather than set.
     */
    private static final UUID FORMATION_SPEED_MODIFIER_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440001");
    
    // 存储马匹自然状态下的最大生命值和当前生命值
    @Unique
    private float hyw$originalMaxHealth = -1;
    /**
     * -1 means nothing recorded yet. The restore in onTick needs a max above 0, so a horse first
     * seen with a rider gets no restore until an unridden tick has stored real values.
     */
    @Unique
    private float hyw$originalHealth = -1;
    // 跟踪上一tick是否有乘客
    @Unique
    private boolean hyw$hadPassengerLastTick = false;

    /**
     * 注入getControllingPassenger方法
     * 使骑手成为控制骑士
     */
    @Inject(method = "getControllingPassenger", at = @At("HEAD"), cancellable = true)
    private void onGetControllingPassenger(CallbackInfoReturnable<class_1309> cir) {
        // Only a BaseCombatEntity first passenger overrides the result; for any other passenger,
        // cir stays unset and the original method decides.
        class_1496 horse = (class_1496) (Object) this;
        
        // 获取第一个乘客（不必是LivingEntity实例）
        class_1297 firstPassenger = horse.method_31483();
        
        // 如果第一个乘客是BaseCombatEntity，将其视为控制骑士
        if (firstPassenger instanceof BaseCombatEntity baseCombatEntity) {
            // 检查马是否已驯服且已装鞍
            if (horse.method_6727() && horse.method_6725()) {
                cir.setReturnValue(baseCombatEntity);
            } else {
                // Returning null, instead of falling through, means such a rider controls nothing
                // unless both method_6727 and method_6725 hold.
                cir.setReturnValue(null);
            }
        }
    }
    
    /**
     * 注入hurt方法
     * 马有骑手时，伤害转移给骑手
     */
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void onHurt(class_1282 pSource, float pAmount, CallbackInfoReturnable<Boolean> cir) {
        class_1496 horse = (class_1496) (Object) this;
        
        // 服务端才处理
        if (horse.method_37908().field_9236) {
            // When field_9236 is true, the original hurt runs unchanged.
            return;
        }
        
        // 如果马有骑手，取消伤害并转移给骑手
        if (horse.method_31483() instanceof BaseCombatEntity rider && pAmount > 0) {
            // 直接对骑手造成伤害
            rider.method_5643(pSource, pAmount);
            
            // 以0伤害值调用hurt方法，只处理受击效果
            boolean result = ((class_1309)horse).method_5643(pSource, 0);

            // The rider's method_5643 gets the full amount, then the horse's own method_5643 is
            // called again with 0. That inner call passes through this injection, because pAmount
            // > 0 fails, so it runs the original logic and its result is returned. A zero or
            // negative amount never reaches the rider.
            cir.setReturnValue(result);
        }
        // 如果马没有骑手，正常受到伤害
    }
    
    /**
     * 注入tick方法
     * 管理生命值和移动力修改，移动速度自动适应骑手的 配速 状态
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        class_1496 horse = (class_1496) (Object) this;
        
        // 服务端才处理
        if (horse.method_37908().field_9236) {
            return;
        }
        
        // 检查当前是否有乘客
        boolean hasPassengerNow = horse.method_31483() instanceof BaseCombatEntity;
        
        // Only a BaseCombatEntity first passenger counts here, so other riders, such as players,
        // leave the mount's health as it is.
        if (!hasPassengerNow) {
            // 没有乘客时，只在无人的时候才更新存储的值
            if (hyw$hadPassengerLastTick && hyw$originalMaxHealth > 0 && 
                !horse.method_29504() && horse.method_6032() > 0) {
                // 重置最大血量
                class_1324 healthAttr = horse.method_5996(class_5134.field_23716);
                // The restore runs only on the first unridden tick after a ridden one, with a
                // recorded max above 0 and a living horse. For example, a stored max of 20 with
                // health 15 resets the max to 20 and health to min(15, 20) = 15, whatever the
                // horse had while ridden.
                if (healthAttr != null) {
                    healthAttr.method_6192(hyw$originalMaxHealth);
                }
                
                // 重置当前血量，不超过当前最大血量
                horse.method_6033(Math.min(hyw$originalHealth, hyw$originalMaxHealth));
            }
            
            // 存储马匹的自然状态（最大血量、当前血量）
            hyw$originalMaxHealth = horse.method_6063();
            // Recording happens on every unridden tick, including right after a restore, so the
            // stored pair reflects the last tick before a rider mounted and stays frozen while
            // ridden.
            hyw$originalHealth = horse.method_6032();
        }
        
        // 如果马有骑手
        if (horse.method_31483() instanceof BaseCombatEntity rider) {
            // 设置马的击退抗性
            class_1324 knockbackResistanceAttr = horse.method_5996(class_5134.field_23718);
            if (knockbackResistanceAttr != null) {
                // 检查是否已经设置过修改器
                class_1322 currentModifier = knockbackResistanceAttr.method_6199(RIDER_KNOCKBACK_RESISTANCE_UUID);
                // The 0.8 modifier is added only when none with this UUID exists, so repeated
                // ticks do not stack it.
                if (currentModifier == null) {
                    // 添加80%击退抗性
                    knockbackResistanceAttr.method_26835(
                        new class_1322(
                            RIDER_KNOCKBACK_RESISTANCE_UUID,
                            "BaseCombatEntity rider knockback resistance",
                            0.8,
                            class_1322.class_1323.field_6328
                        )
                    );
                }
            }
            
            // 如果骑手是HorseRider，设置其移动速度修改
            if (rider instanceof HorseRider horseRider) {
                // The modifier amount is riderSpeed minus speedAttr.method_6201(), e.g. 0.3 -
                // 0.225 = 0.075, recomputed each tick from the rider's current getHorseSpeed.
                class_1324 speedAttr = horse.method_5996(class_5134.field_23719);
                if (speedAttr != null) {
                    class_1322 formationModifier = speedAttr.method_6199(FORMATION_SPEED_MODIFIER_UUID);
                    // While a formation modifier is present, the rider speed modifier is dropped,
                    // so this code never keeps both on the horse.
                    if (formationModifier == null) {
                        // 如果没有编队移动力修改器，设置骑手的移动力
                        double riderSpeed = horseRider.getHorseSpeed();

                        class_1322 currentSpeedModifier = speedAttr.method_6199(RIDER_SPEED_UUID);
                        double speedDifference = riderSpeed - speedAttr.method_6201();
                        if (currentSpeedModifier == null) {
                            // 如果没有设置过，添加速度修改
                            speedAttr.method_26835(
                                new class_1322(
                                    RIDER_SPEED_UUID,
                                    "BaseCombatEntity rider speed",
                                    speedDifference,
                                    class_1322.class_1323.field_6328
                                )
                            );
                        } else if (Math.abs(currentSpeedModifier.method_6186() - speedDifference) > 0.001) {
                            // 如果速度不同，更新为新速度
                            speedAttr.method_6200(RIDER_SPEED_UUID);
                            // Modifiers are keyed by UUID, so the old one is removed before the
                            // new amount is added; a change of 0.001 or less is ignored so the
                            // modifier is not replaced every tick.
                            speedAttr.method_26835(
                                new class_1322(
                                    RIDER_SPEED_UUID,
                                    "BaseCombatEntity rider speed",
                                    speedDifference,
                                    class_1322.class_1323.field_6328
                                )
                            );
                        }
                    } else {
                        // 如果有编队移动力修改器，清除骑手移动速度修改器
                        class_1322 currentSpeedModifier = speedAttr.method_6199(RIDER_SPEED_UUID);
                        if (currentSpeedModifier != null) {
                            speedAttr.method_6200(RIDER_SPEED_UUID);
                        }
                    }
                }
            }
        } else {
            // 马没有骑手，移除击退抗性和移动速度修改
            class_1324 knockbackResistanceAttr = horse.method_5996(class_5134.field_23718);
            // With no BaseCombatEntity first passenger, both rider modifiers are taken off, while
            // any formation modifier is left in place.
            if (knockbackResistanceAttr != null) {
                class_1322 currentModifier = knockbackResistanceAttr.method_6199(RIDER_KNOCKBACK_RESISTANCE_UUID);
                if (currentModifier != null) {
                    knockbackResistanceAttr.method_6200(RIDER_KNOCKBACK_RESISTANCE_UUID);
                }
            }
            
            // 清除骑手移动速度修改器
            class_1324 speedAttr = horse.method_5996(class_5134.field_23719);
            if (speedAttr != null) {
                class_1322 currentSpeedModifier = speedAttr.method_6199(RIDER_SPEED_UUID);
                if (currentSpeedModifier != null) {
                    speedAttr.method_6200(RIDER_SPEED_UUID);
                }
            }
        }
        
        // 更新上一tick是否有乘客的状态
        hyw$hadPassengerLastTick = hasPassengerNow;
    }
    
    /**
     * 在保存实体数据时添加原始的血量
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void onAddAdditionalSaveData(class_2487 pCompound, CallbackInfo ci) {
        // Saved under hyw_ keys so a reloaded horse can still restore the health it had before a
        // rider mounted.
        pCompound.method_10548("hyw_originalMaxHealth", hyw$originalMaxHealth);
        pCompound.method_10548("hyw_originalHealth", hyw$originalHealth);
        pCompound.method_10556("hyw_hadPassengerLastTick", hyw$hadPassengerLastTick);
    }
    
    /**
     * 在读取实体数据时恢复原始的血量
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void onReadAdditionalSaveData(class_2487 pCompound, CallbackInfo ci) {
        // Each key is read only if present; data lacking a key keeps the default of -1 or false,
        // and a -1 max stops the restore.
        if (pCompound.method_10545("hyw_originalMaxHealth")) {
            hyw$originalMaxHealth = pCompound.method_10583("hyw_originalMaxHealth");
        }
        if (pCompound.method_10545("hyw_originalHealth")) {
            hyw$originalHealth = pCompound.method_10583("hyw_originalHealth");
        }
        if (pCompound.method_10545("hyw_hadPassengerLastTick")) {
            hyw$hadPassengerLastTick = pCompound.method_10577("hyw_hadPassengerLastTick");
        }
    }
}
