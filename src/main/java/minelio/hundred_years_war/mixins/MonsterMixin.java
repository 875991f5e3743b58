/*
 * Adds a target goal at priority 3 to each class_1588's target selector once construction
 * finishes, so those mobs also pick BaseCombatEntity instances as targets; instances of class_1548
 * and class_1560 get no such goal.
 */
package minelio.hundred_years_war.mixins;

import net.minecraft.class_1400;
import net.minecraft.class_1548;
import net.minecraft.class_1560;
import net.minecraft.class_1588;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

@Mixin(class_1588.class)
public abstract class MonsterMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void onMonsterInit(CallbackInfo ci) {
        // The double cast lets the mixin, which does not extend class_1588, treat itself as the
        // target object.
        class_1588 monster = (class_1588) (Object) this;
        
        // The instanceof checks run on the finished object, so subclasses of the two excluded
        // classes are skipped as well.
        if (monster instanceof class_1548 || monster instanceof class_1560) return;
        
        var targetSelector = ((MobAccessor) monster).getTargetSelector();
        
        targetSelector.method_6277(3, new class_1400<BaseCombatEntity>(
               monster,
               BaseCombatEntity.class,
               true
        ));
    }
}
