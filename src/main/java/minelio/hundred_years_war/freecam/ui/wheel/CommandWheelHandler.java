package minelio.hundred_years_war.freecam.ui.wheel;

import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4184;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.utils.ClientRelationHelper;
import minelio.hundred_years_war.utils.RelationSystem;

/**
 * Command wheel state controller.
 * Client-side singleton managing command wheel open/close and current state.
 */
@Environment(EnvType.CLIENT)
public class CommandWheelHandler {
    private static CommandWheelHandler instance;

    // Command wheel open state
    private boolean isWheelOpen = false;

    // Follow state
    private boolean isFollowing = false;

    // Current formation identifier
    private String currentFormation = "loose";

    // Formation mode toggle
    private boolean isFormationMode = false;

    // Private constructor; use getInstance().
    private CommandWheelHandler() {
    }

    /**
     * Get the singleton instance.
     *
     * @return the CommandWheelHandler singleton
     */
    public static synchronized CommandWheelHandler getInstance() {
        // Lazily created under the class lock, so concurrent first calls still share one instance.
        if (instance == null) {
            instance = new CommandWheelHandler();
        }
        return instance;
    }

    // Last command-given timestamp
    private long lastCommandTime = 0;

    /**
     * Record that a command was issued.
     * Used to drive short rendering effects after commanding.
     */
    public void recordCommandTime() {
        this.lastCommandTime = System.currentTimeMillis();
    }

    /**
     * Decide whether command-effect rendering should occur.
     * Renders while the wheel is open, or shortly after issuing a command.
     *
     * @return true if command effects should be rendered
     */
    public boolean shouldRenderCommandEffect() {
        // Render if the wheel is open
        if (getInstance().isWheelOpen()) {
            return true;
        }

        // Or if less than 3 seconds have passed since the last command
        long currentTime = System.currentTimeMillis();
        // Effects stay visible for COMMAND_RENDER_DURATION ms after recordCommandTime; before any
        // command lastCommandTime is 0, so the difference is huge and this is false.
        return (currentTime - this.lastCommandTime) < COMMAND_RENDER_DURATION;
    }

    // Duration to render effects after a command (ms)
    private static final long COMMAND_RENDER_DURATION = 3000; // 3 seconds

    // Last hit result (entity/block)
    private class_239 lastHitResult = null;

    // Max ray-trace distance
    public static final int PICK_DISTANCE = 200;

    /**
     * Open the command wheel.
     */
    public void openCommandWheel() {
        class_310 client = class_310.method_1551();
        // Does nothing without a player or when another screen is already shown, so the wheel
        // never replaces an open screen.
        if (client.field_1724 == null || client.field_1755 != null) {
            return;
        }

        // Guards against stacking a second wheel screen when the open key repeats.
        if (!isWheelOpen) {
            isWheelOpen = true;
            client.method_1507(new CommandWheelUI());
        }
    }

    /**
     * Close the command wheel.
     */
    public void closeCommandWheel() {
        if (isWheelOpen) {
            isWheelOpen = false;
            // Only clears the screen if it is still the wheel, so a screen opened meanwhile is
            // left alone.
            if (class_310.method_1551().field_1755 instanceof CommandWheelUI) {
                class_310.method_1551().method_1507(null);
            }
        }
    }

    /**
     * Whether the wheel is open.
     *
     * @return true if open
     */
    public boolean isWheelOpen() {
        return isWheelOpen;
    }

    /**
     * Whether follow mode is enabled.
     *
     * @return true if following
     */
    public boolean isFollowing() {
        return isFollowing;
    }

    /**
     * Set follow mode.
     *
     * @param following follow state
     */
    public void setFollowing(boolean following) {
        this.isFollowing = following;
    }

    /**
     * Toggle follow mode.
     */
    public void toggleFollowing() {
        this.isFollowing = !this.isFollowing;
    }

    /**
     * Get current formation mode.
     *
     * @return formation identifier
     */
    public String getCurrentFormation() {
        return currentFormation;
    }

    /**
     * Set current formation mode.
     *
     * @param formation formation identifier
     */
    public void setCurrentFormation(String formation) {
        this.currentFormation = formation;
    }

    /**
     * Whether formation mode is enabled.
     *
     * @return true if formation mode on
     */
    public boolean isFormationMode() {
        return isFormationMode;
    }

    /**
     * Set formation mode.
     *
     * @param formationMode formation mode state
     */
    public void setFormationMode(boolean formationMode) {
        isFormationMode = formationMode;
    }

    /**
     * Toggle formation mode.
     */
    public void toggleFormationMode() {
        isFormationMode = !isFormationMode;
    }

    /**
     * Get last hit result from ray tracing.
     *
     * @return last hit result or null
     */
    public class_239 getLastHitResult() {
        return lastHitResult;
    }

    /**
     * Called on client tick.
     * Performs ray trace while the wheel is open and updates the wheel's nodes.
     */
    public void tick() {
        // Ray tracing runs only while the wheel is open; lastHitResult keeps the last value after
        // closing.
        if (isWheelOpen) {
            // Ray trace for the entity or point being pointed at
            lastHitResult = performWheelRayTrace();

            // Update the nodes of the open wheel
            class_310 client = class_310.method_1551();
            if (client.field_1755 instanceof CommandWheelUI wheelUI) {
                wheelUI.getCommandWheelTree().updateNodesOnTick();
            }
        }
    }

    // Selection ray-trace including controlled entities
    public class_239 performWheelRayTrace() {
        return performWheelRayTrace(false);
    }

    // Selection ray-trace
    public class_239 performWheelRayTrace(boolean ignoreControlledEntities) {
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        if (player == null) {
            return null;
        }

        // Traces from the render camera rather than the player's eyes, so the pick follows a
        // detached camera.
        class_4184 camera = client.field_1773.method_19418();
        class_243 eyePos = camera.method_19326();

        // Compute look vector
        class_243 lookVec = class_243.method_1030(camera.method_19329(), camera.method_19330());

        // Max distance
        class_243 targetPos = eyePos.method_1031(
            lookVec.field_1352 * PICK_DISTANCE,
            lookVec.field_1351 * PICK_DISTANCE,
            lookVec.field_1350 * PICK_DISTANCE
        );

        // Block hit
        class_3965 blockResult = client.field_1687.method_17742(
            new class_3959(
                eyePos,
                targetPos,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player
            )
        );

        // Squared distance to block hit
        double blockDistance = Double.MAX_VALUE;
        // Distances are squared (method_1025) and compared only with each other, so no square root
        // is needed; a miss keeps MAX_VALUE so any entity hit wins.
        if (blockResult.method_17783() != class_239.class_240.field_1333) {
            blockDistance = eyePos.method_1025(blockResult.method_17784());
        }

        // Find entity hit by AABB intersection
        // Search distance matches raycast distance
        class_1297 closestEntity = null;
        class_243 closestHitPos = null;
        double closestDistance = Double.MAX_VALUE;

        // Entities within range
        class_238 searchBox = new class_238(
            eyePos.field_1352 - PICK_DISTANCE, eyePos.field_1351 - PICK_DISTANCE, eyePos.field_1350 - PICK_DISTANCE,
            eyePos.field_1352 + PICK_DISTANCE, eyePos.field_1351 + PICK_DISTANCE, eyePos.field_1350 + PICK_DISTANCE
        );

        // Candidate entities
        List<class_1297> entities = client.field_1687.method_8335(player, searchBox);

        // Closest hit entity
        for (class_1297 entity : entities) {
            // Skip self and invalid entities
            if (entity == player || !entity.method_5805() || !entity.method_5863()) continue;

            // If ignoring controlled entities, skip them
            if (ignoreControlledEntities && shouldIgnoreControlledEntity(entity)) {
                // Lets a target be picked through the player's own controlled units.
                continue;
            }

            // Entity bounding box
            class_238 entityBox = entity.method_5829().method_1014(0.3);

            // Ray/AABB intersection
            Optional<class_243> hit = entityBox.method_992(eyePos, targetPos);

            if (hit.isPresent()) {
                double distance = eyePos.method_1025(hit.get());
                // Closer than current best and closer than block
                if (distance < closestDistance && distance < blockDistance) {
                    closestEntity = entity;
                    closestHitPos = hit.get();
                    closestDistance = distance;
                }
            }
        }

        // Entity hit
        if (closestEntity != null) {
            return new class_3966(closestEntity, closestHitPos);
        }

        // Block hit
        if (blockResult.method_17783() != class_239.class_240.field_1333) {
            return blockResult;
        }

        // No hit
        class_2338 targetBlockPos = class_2338.method_49637(targetPos.field_1352, targetPos.field_1351, targetPos.field_1350);
        return class_3965.method_17778(
            targetPos,
            class_2350.method_10142(lookVec.field_1352, lookVec.field_1351, lookVec.field_1350),
            targetBlockPos
        );
    }

    /**
     * Check whether a controlled entity must be ignored for targeting.
     * Only entities the player controls are ignored.
     *
     * @param entity the entity to check
     * @return true if this entity should be ignored
     */
    private boolean shouldIgnoreControlledEntity(class_1297 entity) {
        // Only BaseCombatEntity has a relation here; any other entity type is kept as a candidate.
        if (entity instanceof BaseCombatEntity) {
            // Use ClientRelationHelper to check relation
            RelationSystem.RelationType relation =
                ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
            // Ignore only controlled entities
            return relation == RelationSystem.RelationType.CONTROL;
        }

        // Other entities are never ignored
        return false;
    }

    /**
     * Initialize command wheel handler.
     * Initializes singleton instance.
     */
    public static void init() {
        // Forces creation of the singleton ahead of first use.
        getInstance();
    }
}
