// Stand-in for the TACZ mod com.tacz.guns.api.entity.IGunOperator: only what this mod calls.
package com.tacz.guns.api.entity;

import net.minecraft.world.entity.LivingEntity;

/** The gun-handling side of a living entity. */
public interface IGunOperator {
    /** The entity itself when it is an operator; otherwise one that is not aiming. */
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        // TACZ casts the entity instead, so there a non-operator throws rather than reading as not
        // aiming.
        return entity instanceof IGunOperator operator ? operator : () -> 0.0F;
    }

    float getSynAimingProgress();
}
