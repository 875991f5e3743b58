/*
 * Keeps, per thread, a stack of the entities currently being rendered, so that getSlimMeshAccessor
 * can tell which entity a mesh is wanted for. Callers must pair pushRenderingEntity with
 * popRenderingEntity around each render. getSlimMeshAccessor peeks at the top entry. If that is a
 * BaseCombatEntity that supports a slim model and whose skin resolves to slim, it returns Epic
 * Fight's Meshes.ALEX, fetched by reflection; otherwise it returns null.
 */
package minelio.hundred_years_war.client.utils;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;

public final class EpicFightSlimMeshHelper {
    private static final String EPIC_FIGHT_MESHES_CLASS = "yesman.epicfight.api.client.model.Meshes";
    /**
     * Pushed for entities that are not BaseCombatEntity, so a nested render of another entity
     * hides the outer one and pushes and pops stay balanced.
     */
    private static final Object NO_HYW_ENTITY = new Object();
    private static final ThreadLocal<Deque<Object>> RENDERING_ENTITIES = new ThreadLocal<Deque<Object>>();

    private static Object alexMeshAccessor;
    private static boolean alexMeshAccessorResolved;

    private EpicFightSlimMeshHelper() {
    }

    /**
     * Returns its argument unchanged so the push can wrap an expression.
     */
    public static LivingEntity pushRenderingEntity(LivingEntity entity) {
        Deque<Object> stack = RENDERING_ENTITIES.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            RENDERING_ENTITIES.set(stack);
        }
        stack.push(entity instanceof BaseCombatEntity baseCombatEntity ? baseCombatEntity : NO_HYW_ENTITY);
        return entity;
    }

    /**
     * The ThreadLocal is removed once the stack empties, including on an unmatched pop, so no
     * empty deque stays attached to the thread.
     */
    public static void popRenderingEntity() {
        Deque<Object> stack = RENDERING_ENTITIES.get();
        if (stack == null || stack.isEmpty()) {
            RENDERING_ENTITIES.remove();
            return;
        }
        stack.pop();
        if (stack.isEmpty()) {
            RENDERING_ENTITIES.remove();
        }
    }

    public static Object getSlimMeshAccessor() {
        BaseCombatEntity entity = getRenderingEntity();
        if (entity == null || !EntitySkinCatalog.supportsSlimModel(entity)) {
            return null;
        }

        boolean useSlim = EntitySkinResolver.resolveSlimModel(
                entity,
                () -> EntitySkinCatalog.defaultUsesSlimModel(entity)
        );
        return useSlim ? getAlexMeshAccessor() : null;
    }

    private static BaseCombatEntity getRenderingEntity() {
        Deque<Object> stack = RENDERING_ENTITIES.get();
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        Object entity = stack.peek();
        return entity instanceof BaseCombatEntity baseCombatEntity ? baseCombatEntity : null;
    }

    private static Object getAlexMeshAccessor() {
        // Resolved only once: a failed lookup caches null and is never retried. Class.forName is
        // told not to initialise the class, though reading its static field does initialise it.
        if (!alexMeshAccessorResolved) {
            try {
                Class<?> meshesClass = Class.forName(
                        EPIC_FIGHT_MESHES_CLASS,
                        false,
                        EpicFightSlimMeshHelper.class.getClassLoader()
                );
                Field field = meshesClass.getField("ALEX");
                alexMeshAccessor = field.get(null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                alexMeshAccessor = null;
            }
            alexMeshAccessorResolved = true;
        }
        return alexMeshAccessor;
    }
}
