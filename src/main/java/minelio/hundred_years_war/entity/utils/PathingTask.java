/*
 * Holds one deferred path request: execute asks the entity's method_5942 result to build a
 * class_11 toward the stored position and hands it to the callback, so a queue can run requests
 * later.
 */
package minelio.hundred_years_war.entity.utils;

import java.util.function.Consumer;

import net.minecraft.class_11;
import net.minecraft.class_2338;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

public class PathingTask {
    private final BaseCombatEntity entity;
    private final class_2338 targetPos;
    private final Consumer<class_11> callback;
    
    public PathingTask(BaseCombatEntity entity, class_2338 targetPos, Consumer<class_11> callback) {
        this.entity = entity;
        this.targetPos = targetPos;
        this.callback = callback;
    }
    
    public void execute() {
        class_11 path = entity.method_5942().method_35141(targetPos, 0, 16);
        // With a null callback the path is still computed, then discarded.
        if (callback != null) {
            callback.accept(path);
        }
    }
}
