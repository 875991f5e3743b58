/*
 * Applies the relation system to targeting by vanilla and littlemaidrebirth tamed animals, chosen
 * by the namespace of each animal's entity type. canAttack only vetoes: for an owned animal it
 * returns false for non-enemy players, owned BaseCombatEntity units and owned tame animals, and
 * for aggressive ownerless units, otherwise leaving the vanilla result. wantsToAttack acts only
 * when the owner is a Player and then decides outright, true for enemies and false otherwise.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Mixin(TamableAnimal.class)
public abstract class TamableAnimalMixin extends net.minecraft.world.entity.Mob {

    /**
     * Entity type namespaces, compared with the namespace of the animal's registered type id.
     */
    private static final String VANILLA_NAMESPACE = "minecraft";
    private static final String LITTLE_MAID_NAMESPACE = "littlemaidrebirth";

    /**
     * Mob has no no-argument constructor; the nulls only let this mixin class extend Mob, and
     * Mixin does not copy this constructor into TamableAnimal.
     */
    protected TamableAnimalMixin() {
        super(null, null);
    }

    /**
     * 修改 canAttack 判断是否能攻击目标
     * 原版和 littlemaidrebirth 的有主驯服动物不会攻击以下目标：
     * - 与主人非敌对关系的玩家、BaseCombatEntity 和有主驯服动物
     * - 没有主人的激进 BaseCombatEntity
     * - 没有主人的已驯服动物
     */
    @Inject(method = "canAttack(Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), cancellable = true)
    private void checkCanAttackModEntities(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        TamableAnimal tamable = (TamableAnimal) (Object) this;
        // Animals from other namespaces keep full vanilla behaviour.
        if (!hyw$shouldCheckRelations(tamable)) {
            return;
        }

        UUID ownerUUID = tamable.getOwnerUUID();
        // Ownerless animals are not restricted here.
        if (ownerUUID == null) {
            return;
        }

        if (target instanceof Player targetPlayer) {
            UUID targetUUID = targetPlayer.getUUID();
            // 检查玩家目标是否为敌对关系
            if (!ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID)) {
                // Only a veto: an enemy player is not forced to true, vanilla canAttack still
                // decides.
                cir.setReturnValue(false);
            }
        }
        else if (target instanceof BaseCombatEntity combatEntity) {
            UUID targetUUID = combatEntity.getOwnerUUID();
            // 对 BaseCombatEntity：如果没有 owner，则检查目标是否为激进单位
            if (targetUUID == null) {
                // An ownerless unit is refused when isAggressiveNullOwnerUnit is true and
                // otherwise left to vanilla.
                if (CombatTargetingHelper.isAggressiveNullOwnerUnit(combatEntity)) {
                    cir.setReturnValue(false);
                }
                return;
            }
            // 有 owner 的 BaseCombatEntity：使用敌对关系判断。
            if (!ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID)) {
                cir.setReturnValue(false);
            }
        }
        else if ((Object) target instanceof TamableAnimal targetTamable) {
            // Target animals from other namespaces, or not yet tamed, are left to vanilla.
            if (!hyw$shouldCheckRelations(targetTamable)) {
                return;
            }
            if (!targetTamable.isTame()) {
                return;
            }
            UUID targetUUID = targetTamable.getOwnerUUID();
            // 检查其他被驯服动物是否有主人
            if (targetUUID == null) {
                // A tame target with no owner UUID is never attacked.
                cir.setReturnValue(false);
            } else {
                // 检查敌对关系
                if (!ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID)) {
                    cir.setReturnValue(false);
                }
            }
        }
    }

    /**
     * 改进 wantsToAttack 方法：主人为玩家时，
     * 对玩家、BaseCombatEntity 和有主驯服动物按与主人的敌对关系决定是否攻击
     */
    @Inject(method = "wantsToAttack(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), cancellable = true)
    private void checkWantsToAttackModEntities(LivingEntity target, LivingEntity owner, CallbackInfoReturnable<Boolean> cir) {
        TamableAnimal tamable = (TamableAnimal) (Object) this;
        if (!hyw$shouldCheckRelations(tamable)) {
            return;
        }

        // The owner must be a Player for any override; otherwise vanilla wantsToAttack decides.
        UUID ownerUUID = null;
        if (owner instanceof Player player) {
            ownerUUID = player.getUUID();
            // 仅当主人是玩家时开始判断
            if (target instanceof Player targetPlayer) {
                UUID targetUUID = targetPlayer.getUUID();
                // 检查玩家目标是否为敌对关系
                boolean isEnemy = ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID);
                // Unlike canAttack, the result is set outright, so an enemy player is wanted even
                // where vanilla would say no.
                cir.setReturnValue(isEnemy);
            }
            else if (target instanceof BaseCombatEntity combatEntity) {
                UUID targetUUID = combatEntity.getOwnerUUID();
                // 对 BaseCombatEntity：如果没有 owner，则检查目标是否为激进单位
                if (targetUUID == null) {
                    // Example: an ownerless aggressive unit gives false, a non-aggressive one
                    // gives true.
                    cir.setReturnValue(!CombatTargetingHelper.isAggressiveNullOwnerUnit(combatEntity));
                } else {
                    // 有 owner 的 BaseCombatEntity：使用敌对关系判断。
                    boolean isEnemy = ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID);
                    cir.setReturnValue(isEnemy);
                }
            }
            else if ((Object) target instanceof TamableAnimal targetTamable) {
                if (!hyw$shouldCheckRelations(targetTamable)) {
                    return;
                }
                if (!targetTamable.isTame()) {
                    return;
                }
                UUID targetUUID = targetTamable.getOwnerUUID();
                // 检查目标是否有主人
                if (targetUUID == null) {
                    // Tame but ownerless targets are not wanted, matching canAttack.
                    cir.setReturnValue(false);
                } else {
                    // 检查敌对关系
                    boolean isEnemy = ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID);
                    cir.setReturnValue(isEnemy);
                }
            }
        }
    }

    private static boolean hyw$shouldCheckRelations(TamableAnimal tamable) {
        return hyw$hasNamespace(tamable, VANILLA_NAMESPACE)
                || hyw$hasNamespace(tamable, LITTLE_MAID_NAMESPACE);
    }

    private static boolean hyw$hasNamespace(TamableAnimal tamable, String namespace) {
        // Only the namespace part of the type's registry id is compared, for example minecraft for
        // a vanilla wolf.
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(tamable.getType());
        return entityId != null && namespace.equals(entityId.getNamespace());
    }
}
