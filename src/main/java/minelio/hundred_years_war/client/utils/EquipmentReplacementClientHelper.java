/*
 * Works out, from the entity under the crosshair, whether a sneaking player's attack or use on a
 * unit, horse or camel they manage should trigger equipment replacement or a scroll-recall
 * interaction, and which hint to show. Shift-attack sends an equipment replace request for a
 * combat entity the player may manage. Shift-use runs the normal entity interaction only when the
 * server's cached answer says recall is possible. That answer is kept in static fields:
 * shouldShowScrollRecallHint reads them and throttles requests, onScrollRecallHintResponse fills
 * them, and invalidateScrollRecallHintCache clears them.
 */
package minelio.hundred_years_war.client.utils;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.network.packets.ScrollRecallHintResponsePacket;
import minelio.hundred_years_war.main.utils.RelationSystem;

public final class EquipmentReplacementClientHelper {
    private EquipmentReplacementClientHelper() {
    }

    /**
     * Returns true only after a replace request has been sent; false means nothing was sent and
     * nothing else changed.
     */
    public static boolean tryHandleShiftAttack(Minecraft minecraft) {
        BaseCombatEntity baseCombatEntity = getShiftAttackTarget(minecraft);
        if (baseCombatEntity == null) {
            return false;
        }

        // Any action other than NONE leads to the request, but only the entity UUID goes to the
        // server, not the action.
        EquipmentInteractionHintAction action = baseCombatEntity.getEquipmentInteractionHintAction(minecraft.player);
        if (action == EquipmentInteractionHintAction.NONE) {
            return false;
        }

        ClientPacketHandler.sendEquipmentReplaceRequest(baseCombatEntity.getUUID());
        return true;
    }

    /**
     * The player must be sneaking, not a spectator and not busy with their hands before anything
     * else is checked.
     */
    public static boolean tryHandleShiftUse(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.player.isSpectator()
                || !minecraft.player.isShiftKeyDown() || minecraft.player.isHandsBusy()) {
            return false;
        }
        if (!(minecraft.hitResult instanceof EntityHitResult entityHitResult)) {
            return false;
        }
        Entity entity = entityHitResult.getEntity();
        // shouldShowScrollRecallHint may itself send a hint request, so the first shift-use on a
        // new target returns false while the answer is pending.
        if (!supportsScrollRecallHint(entity)
                || !hasClientManagementPermission(minecraft, entity)
                || !shouldShowScrollRecallHint(minecraft)) {
            return false;
        }

        MultiPlayerGameMode gameMode = minecraft.gameMode;
        // An entity outside the world border is never interacted with, even when the hint says
        // recall is allowed.
        if (gameMode == null || minecraft.level == null
                || !minecraft.level.getWorldBorder().isWithinBounds(entity.blockPosition())) {
            return false;
        }

        // InteractionHand.values() yields the main hand before the off hand. For each hand
        // interactAt is tried first and interact is the fallback, and the first hand whose result
        // consumes the action ends the loop, with a swing only if that result asks for one.
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult interactionResult = gameMode.interactAt(minecraft.player, entity, entityHitResult, hand);
            if (!interactionResult.consumesAction()) {
                interactionResult = gameMode.interact(minecraft.player, entity, hand);
            }
            if (!interactionResult.consumesAction()) {
                continue;
            }

            if (interactionResult.shouldSwing()) {
                minecraft.player.swing(hand);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns NONE unless the player may manage the targeted entity. Otherwise the answer comes
     * from the first matching type, checked as combat entity, then horse, then camel.
     */
    public static EquipmentInteractionHintAction getInteractionHintAction(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.player.isSpectator()) {
            return EquipmentInteractionHintAction.NONE;
        }

        if (!(minecraft.hitResult instanceof EntityHitResult entityHitResult)) {
            return EquipmentInteractionHintAction.NONE;
        }

        Entity entity = entityHitResult.getEntity();
        if (!hasClientManagementPermission(minecraft, entity)) {
            return EquipmentInteractionHintAction.NONE;
        }
        if (entity instanceof BaseCombatEntity baseCombatEntity) {
            return baseCombatEntity.getEquipmentInteractionHintAction(minecraft.player);
        }
        if (entity instanceof HywHorseEntity horseEntity) {
            return horseEntity.getEquipmentInteractionHintAction(minecraft.player);
        }
        if (entity instanceof HywCamelEntity camelEntity) {
            return camelEntity.getEquipmentInteractionHintAction(minecraft.player);
        }

        return EquipmentInteractionHintAction.NONE;
    }

    /**
     * The cache holds one target. Example: an answer for A arrives at t=0. At t=500 it is fresh,
     * so the cached value is returned and nothing is sent. At t=1200 it is stale, so a request is
     * sent unless one went out under 150 ms ago, yet the old value is still returned. Looking at B
     * instead returns false until B's answer arrives.
     */
    public static boolean shouldShowScrollRecallHint(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.player.isSpectator()) {
            return false;
        }

        if (!(minecraft.hitResult instanceof EntityHitResult entityHitResult)) {
            return false;
        }

        Entity entity = entityHitResult.getEntity();
        if (!supportsScrollRecallHint(entity)) {
            return false;
        }

        UUID targetUUID = entity.getUUID();
        long now = System.currentTimeMillis();
        boolean hasCachedResult = targetUUID.equals(cachedRecallHintTargetUUID);
        boolean cacheFresh = hasCachedResult
                && (now - cachedRecallHintTimestamp) <= RECALL_HINT_CACHE_TTL_MS;
        // Ask the server again when the cached answer is missing or stale; meanwhile use what is cached
        if (!cacheFresh) {
            requestScrollRecallHint(targetUUID, now);
        }
        // A stale answer for the same target still counts; only a missing answer or one for a
        // different target gives false.
        return hasCachedResult && cachedRecallHintResult;
    }

    /**
     * Overwrites the single cache slot whatever the player is looking at now, and stamps it with
     * the time the client received it.
     */
    public static void onScrollRecallHintResponse(ScrollRecallHintResponsePacket packet) {
        cachedRecallHintTargetUUID = packet.getTargetEntityUUID();
        cachedRecallHintResult = packet.canRecall();
        cachedRecallHintTimestamp = System.currentTimeMillis();
    }

    /**
     * Clears the throttle as well as the cache, so the next hint check sends a request at once.
     */
    public static void invalidateScrollRecallHintCache() {
        cachedRecallHintTargetUUID = null;
        cachedRecallHintResult = false;
        cachedRecallHintTimestamp = 0L;
        lastRecallHintRequestTargetUUID = null;
        lastRecallHintRequestTimestamp = 0L;
    }

    /**
     * Creative players with the control-all setting pass for every entity; everyone else needs a
     * CONTROL relation with the target.
     */
    private static boolean hasClientManagementPermission(Minecraft minecraft, Entity target) {
        if (minecraft == null || minecraft.player == null || target == null) {
            return false;
        }
        if (minecraft.player.isCreative() && ClientCreativeModeSettings.canControlAllUnits()) {
            return true;
        }
        return ClientRelationHelper.getInstance().getRelationWithPlayer(target) == RelationSystem.RelationType.CONTROL;
    }

    private static boolean supportsScrollRecallHint(Entity entity) {
        return entity instanceof BaseCombatEntity
                || entity instanceof HywHorseEntity
                || entity instanceof HywCamelEntity;
    }

    /**
     * Only combat entities qualify here, so horses and camels never start equipment replacement
     * through shift-attack.
     */
    private static BaseCombatEntity getShiftAttackTarget(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.player.isSpectator()) {
            return null;
        }
        if (!minecraft.player.isShiftKeyDown()) {
            return null;
        }
        if (!(minecraft.hitResult instanceof EntityHitResult entityHitResult)) {
            return null;
        }
        if (!(entityHitResult.getEntity() instanceof BaseCombatEntity baseCombatEntity)) {
            return null;
        }
        if (!hasClientManagementPermission(minecraft, baseCombatEntity)) {
            return null;
        }
        return baseCombatEntity;
    }

    /**
     * Example: a request for A goes out at t=1000; another at t=1100 is skipped because 100 < 150,
     * and one at t=1150 is sent. A different target is always sent at once.
     */
    private static void requestScrollRecallHint(UUID targetUUID, long now) {
        // Throttle repeated requests for the same target
        if (targetUUID.equals(lastRecallHintRequestTargetUUID)
                && now - lastRecallHintRequestTimestamp < RECALL_HINT_REQUEST_INTERVAL_MS) {
            return;
        }
        lastRecallHintRequestTargetUUID = targetUUID;
        lastRecallHintRequestTimestamp = now;
        ClientPacketHandler.sendScrollRecallHintRequest(targetUUID);
    }

    /**
     * The 150 ms request interval is shorter than the 1000 ms freshness window, so a stale answer
     * can be asked for again several times before a reply arrives.
     */
    private static final long RECALL_HINT_CACHE_TTL_MS = 1000L;
    private static final long RECALL_HINT_REQUEST_INTERVAL_MS = 150L;
    /**
     * These static fields are shared by every caller and hold the answer and the last request for
     * one target at a time.
     */
    private static UUID cachedRecallHintTargetUUID;
    private static boolean cachedRecallHintResult;
    private static long cachedRecallHintTimestamp;
    private static UUID lastRecallHintRequestTargetUUID;
    private static long lastRecallHintRequestTimestamp;
}
