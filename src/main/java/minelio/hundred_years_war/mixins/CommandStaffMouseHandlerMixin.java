/*
 * Client-side mixin that turns mouse buttons into command-staff orders while a CommandStaffItem is
 * in the main hand. onPress consumes a middle press (formation toggle), a left press (attack or
 * attack move) and a right press and release, sending packets through ClientPacketHandler and
 * updating the CommandStaffHandler singleton. Right-button handling is split between onPress and
 * the turnPlayer hook. The two share the press timestamp, a handled flag and the hit result
 * captured at press time, so a hold of 500 ms or more becomes an area selection or, with Shift, a
 * team clear. Team membership is read only from the staff stack's TeamEntityUUIDs NBT list.
 */
package minelio.hundred_years_war.mixins;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4184;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.item.CommandStaffHandler;
import minelio.hundred_years_war.item.CommandStaffItem;
import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.utils.ClientRelationHelper;
import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TraceHelper;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public class CommandStaffMouseHandlerMixin {

    /**
     * Shadowed final field of class_312; every player, camera, level and field_1755 read in this
     * mixin goes through it.
     */
    @Shadow
    @Final
    private class_310 field_1779;

    /**
     * Length of the staff ray in world units. The entity search also uses a cube of this
     * half-width around the eye position, so the cube is 400 units across.
     */
    @Unique
    private static final int PICK_DISTANCE = 200;
    /**
     * A right press held at least this long, measured with System.currentTimeMillis, becomes an
     * area selection or, with Shift, a team clear instead of a click.
     */
    @Unique
    private static final long LONG_PRESS_THRESHOLD_MS = 500;
    /**
     * Half-width of the axis-aligned cube searched around the hit point, so a selection covers a
     * box 20 units wide rather than a sphere.
     */
    @Unique
    private static final double AREA_SELECT_RADIUS = 10.0;

    /**
     * Zero means no right press is being tracked. turnPlayer checks that it is positive before
     * testing the hold time, and both handlers set it back to zero.
     */
    @Unique
    private long rightMousePressStartTime = 0;
    /**
     * Set by turnPlayer once it has run the long-press action for the current press, so that
     * action does not fire again on later turnPlayer calls.
     */
    @Unique
    private boolean rightMouseLongPressHandled = false;
    /**
     * Ray-trace result captured when the right button is pressed, so release and long-press
     * handling act on the aim at press time, not at release.
     */
    @Unique
    private class_239 lastHitResult = null;

    /**
     * True when the camera's method_19329 value exceeds 80. It is the same value that the staff
     * ray passes to method_1030 as its first angle.
     */
    @Unique
    private boolean isLookingDown() {
        class_4184 camera = this.field_1779.field_1773.method_19418();
        return camera.method_19329() > 80.0F;
    }

    /**
     * Cancellable at HEAD: handled staff input cancels the rest of onPress. Every early return,
     * and any button and action pair not matched below, lets normal processing continue.
     */
    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void onCommandStaffPress(long window, int button, int action, int mods, CallbackInfo ci) {
        // Ignores events from other windows, events with no player, events while field_1755 is
        // set, and events while Freecam is on.
        if (this.field_1779.method_22683().method_4490() != window
                || this.field_1779.field_1724 == null
                || this.field_1779.field_1755 != null
                || Freecam.isEnabled()) {
            return;
        }

        class_1799 mainHandItem = this.field_1779.field_1724.method_6047();
        if (mainHandItem.method_7960() || !(mainHandItem.method_7909() instanceof CommandStaffItem)) {
            return;
        }

        // Every packet sent for this event carries this UUID, read from the held stack.
        UUID staffUUID = CommandStaffItem.getItemUUID(mainHandItem);

        // Handle middle mouse button (formation mode toggle)
        if (button == 2 && action == GLFW.GLFW_PRESS) {
            // A middle press flips formation mode in the shared handler and reports the new state
            // with the matching translated message.
            this.field_1779.field_1724.method_6104(class_1268.field_5808);
            CommandStaffHandler handler = CommandStaffHandler.getInstance();
            handler.toggleFormationMode();

            boolean isFormationMode = handler.isFormationMode();
            if (isFormationMode) {
                this.field_1779.field_1724.method_7353(
                        class_2561.method_43471("message.hundred_years_war.command_staff.formation_mode_on"),
                        true
                );
            } else {
                this.field_1779.field_1724.method_7353(
                        class_2561.method_43471("message.hundred_years_war.command_staff.formation_mode_off"),
                        true
                );
            }

            ci.cancel();
        }
        // Handle left mouse button (attack or attack move)
        else if (button == 0 && action == GLFW.GLFW_PRESS) {
            this.field_1779.field_1724.method_6104(class_1268.field_5808);
            handleLeftClick(staffUUID, mainHandItem);
            ci.cancel();
        }
        // Handle right mouse button
        else if (button == 1) {
            if (action == GLFW.GLFW_PRESS) {
                // Record right mouse press start time
                rightMousePressStartTime = System.currentTimeMillis();
                rightMouseLongPressHandled = false;
                // The trace made on press keeps controlled entities hittable; only the left-click
                // trace may skip them.
                lastHitResult = performStaffRayTrace(mainHandItem);
                this.field_1779.field_1724.method_6104(class_1268.field_5808);
                ci.cancel();
            }
            else if (action == GLFW.GLFW_RELEASE) {
                // Example: a press at 1000 ms and a release at 1300 ms give 300, under 500, so the
                // release counts as a short click. A release at 1600 ms gives 600, so the
                // long-press branch runs.
                long pressDuration = System.currentTimeMillis() - rightMousePressStartTime;

                // Null here means no press was captured or turnPlayer already reset the state, so
                // the release is cancelled without sending any order.
                if (lastHitResult != null) {
                    if (pressDuration >= LONG_PRESS_THRESHOLD_MS) {
                        // Long press: clear selection with Shift, otherwise area selection
                        if (this.field_1779.field_1724.method_5715()) {
                            handleClearSelection(staffUUID, mainHandItem);
                        } else {
                            handleAreaSelection(staffUUID, mainHandItem, lastHitResult);
                        }
                    } else if (!rightMouseLongPressHandled) {
                        // The Shift state is read at release time, while the hit result is the one
                        // taken at press time.
                        handleRightClick(staffUUID, mainHandItem, this.field_1779.field_1724.method_5715());
                    }
                }

                // Reset state
                rightMousePressStartTime = 0;
                // Resetting all three fields ends tracking, so turnPlayer stops testing the
                // duration until the next right press.
                rightMouseLongPressHandled = false;
                lastHitResult = null;
                ci.cancel();
            }
        }
    }

    @Unique
    private class_239 performStaffRayTrace(class_1799 staffItem) {
        return performStaffRayTrace(staffItem, false);
    }

    /**
     * Builds a 200-unit segment from the camera position along the direction that method_1030
     * makes from the camera's two angle values. It picks the nearest eligible entity whose box the
     * segment crosses before any block hit, then the block hit, then a synthetic block result at
     * the segment end. It returns null only when the player is null.
     */
    @Unique
    private class_239 performStaffRayTrace(class_1799 staffItem, boolean ignoreControlledEntities) {
        class_1657 player = this.field_1779.field_1724;
        if (player == null) return null;

        class_4184 camera = this.field_1779.field_1773.method_19418();
        class_243 eyePos = camera.method_19326();
        class_243 lookVec = class_243.method_1030(camera.method_19329(), camera.method_19330());
        class_243 targetPos = eyePos.method_1031(lookVec.field_1352 * PICK_DISTANCE, lookVec.field_1351 * PICK_DISTANCE, lookVec.field_1350 * PICK_DISTANCE);

        class_3965 blockResult = this.field_1779.field_1687.method_17742(new class_3959(
                eyePos, targetPos, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));

        // Squared distances are compared throughout
        double blockDistance = Double.MAX_VALUE;
        // blockDistance stays at Double.MAX_VALUE when the block trace reports field_1333, so any
        // entity crossing the segment can win.
        if (blockResult.method_17783() != class_239.class_240.field_1333) {
            blockDistance = eyePos.method_1025(blockResult.method_17784());
        }

        class_1297 closestEntity = null;
        class_243 closestHitPos = null;
        double closestDistance = Double.MAX_VALUE;

        // Candidates come from a cube of half-width 200 around the eye, which contains the whole
        // segment; the segment test below does the real filtering.
        class_238 searchBox = new class_238(
                eyePos.field_1352 - PICK_DISTANCE, eyePos.field_1351 - PICK_DISTANCE, eyePos.field_1350 - PICK_DISTANCE,
                eyePos.field_1352 + PICK_DISTANCE, eyePos.field_1351 + PICK_DISTANCE, eyePos.field_1350 + PICK_DISTANCE);

        List<class_1297> entities = this.field_1779.field_1687.method_8335(player, searchBox);

        boolean isShiftDown = player.method_5715();

        for (class_1297 entity : entities) {
            // The player, entities failing method_5805 and entities failing method_5863 are never
            // picked.
            if (entity == player || !entity.method_5805() || !entity.method_5863()) continue;

            // Skip entities the player controls when requested
            if (ignoreControlledEntities && shouldIgnoreControlledEntity(entity)) {
                continue;
            }

            // Ignore team members when shift is not down
            if (!isShiftDown && entity instanceof BaseCombatEntity
                    && isEntityInTeam(staffItem, entity.method_5667())) {
                continue;
            }

            // The entity's box passes through method_1014 with 0.3 before the segment test, and
            // only a present result from method_992 counts as a hit.
            class_238 entityBox = entity.method_5829().method_1014(0.3);
            Optional<class_243> hitPos = entityBox.method_992(eyePos, targetPos);

            if (hitPos.isPresent()) {
                double distance = eyePos.method_1025(hitPos.get());
                // Both comparisons are strict, so an entity exactly as far away as the block hit
                // loses, and among equal distances the earliest in the list is kept. Example: a
                // block hit at squared distance 100 and an entity hit at 81 means the entity is
                // returned.
                if (distance < closestDistance && distance < blockDistance) {
                    closestDistance = distance;
                    closestEntity = entity;
                    closestHitPos = hitPos.get();
                }
            }
        }

        if (closestEntity != null) {
            return new class_3966(closestEntity, closestHitPos);
        }

        if (blockResult.method_17783() != class_239.class_240.field_1333) {
            return blockResult;
        }

        // Synthetic fallback: the block position comes from casting the segment end coordinates to
        // int, which truncates toward zero, and the face comes from method_10142 on the look
        // vector.
        class_2338 targetBlockPos = new class_2338((int) targetPos.field_1352, (int) targetPos.field_1351, (int) targetPos.field_1350);
        return class_3965.method_17778(targetPos,
                class_2350.method_10142(lookVec.field_1352, lookVec.field_1351, lookVec.field_1350),
                targetBlockPos);
    }

    /**
     * Check if entity should be ignored during left trace (control relation handling)
     */
    @Unique
    private boolean shouldIgnoreControlledEntity(class_1297 entity) {
        // Only BaseCombatEntity instances are ever skipped, and only when ClientRelationHelper
        // reports CONTROL.
        if (entity instanceof BaseCombatEntity) {
            RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
            return relation == RelationSystem.RelationType.CONTROL;
        }
        return false;
    }

    /**
     * Check if entity is in team (using NBT efficient check)
     */
    @Unique
    private boolean isEntityInTeam(class_1799 staffItem, UUID entityUUID) {
        // Reads only the staff stack's local NBT; a missing tag, or a TeamEntityUUIDs entry that
        // is not a list, gives false.
        class_2487 nbt = staffItem.method_7969();
        // 9 = list tag, 8 = string tag
        if (nbt == null || !nbt.method_10573("TeamEntityUUIDs", 9)) {
            return false;
        }

        class_2499 uuidList = nbt.method_10554("TeamEntityUUIDs", 8);
        String entityUUIDString = entityUUID.toString();

        // A linear scan comparing text, so it matches only entries stored in the same form that
        // UUID.toString produces.
        for (int i = 0; i < uuidList.size(); i++) {
            if (uuidList.method_10608(i).equals(entityUUIDString)) {
                return true;
            }
        }

        return false;
    }

    @Unique
    private void handleLeftClick(UUID staffUUID, class_1799 staffItem) {
        class_1657 player = this.field_1779.field_1724;
        // Outside creative mode, left click passes through controlled entities
        boolean ignoreControlledEntities = !player.method_7337();

        class_239 hitResult = performStaffRayTrace(staffItem, ignoreControlledEntities);
        if (hitResult == null) return;

        CommandStaffHandler handler = CommandStaffHandler.getInstance();
        boolean isFormationMode = handler.isFormationMode();

        // An entity hit orders an attack only when the target is a class_1309; other entity hits
        // send nothing and show no message.
        if (hitResult.method_17783() == class_239.class_240.field_1331) {
            class_3966 entityHit = (class_3966) hitResult;
            class_1297 target = entityHit.method_17782();

            if (target instanceof class_1309) {
                handler.setAttackTargetEntity(target);
                ClientPacketHandler.sendCommandStaffAttackPacket(staffUUID, target.method_5667());
                player.method_7353(
                        class_2561.method_43471("message.hundred_years_war.command_staff.attack"), true);
            }
        } else if (hitResult.method_17783() == class_239.class_240.field_1332 || hitResult.method_17783() == class_239.class_240.field_1333) {
            // Any non-entity result from performStaffRayTrace is a class_3965, either the real
            // block hit or the synthetic end point, so this cast holds for both types.
            class_3965 blockHit = (class_3965) hitResult;
            handler.setAttackMoveBlockPos(blockHit.method_17777());
            // Order type 3: attack move
            ClientPacketHandler.sendCommandStaffMovePacket(
                    staffUUID, blockHit.method_17777(), 3, isFormationMode);

            if (isFormationMode) {
                player.method_7353(
                        class_2561.method_43471("message.hundred_years_war.command_staff.formation_move_attack"), true);
            } else {
                player.method_7353(
                        class_2561.method_43471("message.hundred_years_war.command_staff.move_attack"), true);
            }
        }
    }

    /**
     * Uses the hit captured at press time rather than tracing again, and looking down overrides
     * everything else with a follow order.
     */
    @Unique
    private void handleRightClick(UUID staffUUID, class_1799 staffItem, boolean isShiftDown) {
        class_239 originalHitResult = lastHitResult;
        if (originalHitResult == null) return;

        class_1657 player = this.field_1779.field_1724;
        CommandStaffHandler handler = CommandStaffHandler.getInstance();
        boolean isFormationMode = handler.isFormationMode();

        if (this.isLookingDown()) {
            handler.clearRenderData();
            ClientPacketHandler.sendCommandStaffFollowPacket(staffUUID);
            player.method_7353(
                    class_2561.method_43471("message.hundred_years_war.command_staff.follow"), true);
            return;
        }

        // Shift+Right click: remove a team member, or move to the original hit position
        if (isShiftDown) {
            // With Shift, a controllable entity already in the team is removed (false flag); every
            // other case falls through to a move order toward the press-time hit.
            if (originalHitResult.method_17783() == class_239.class_240.field_1331) {
                class_1297 targetEntity = ((class_3966) originalHitResult).method_17782();
                // setTargetEntity is called for every entity hit, even when the code then falls
                // through to a move order.
                handler.setTargetEntity(targetEntity);

                if (targetEntity instanceof BaseCombatEntity combatEntity) {
                    combatEntity = getActualEntity(combatEntity);
                    if (canPlayerControl(player, combatEntity)
                            && isEntityInTeam(staffItem, combatEntity.method_5667())) {
                        ClientPacketHandler.sendCommandStaffAddEntityPacket(
                                staffUUID, combatEntity.method_5667(), false);
                        return;
                    }
                }
            }

            // For an entity hit this gives the entity's method_24515 block position, so
            // Shift-right-clicking a unit outside the team moves toward it instead of adding it.
            class_2338 movePos = getBlockPosFromHitResult(originalHitResult);
            handler.setTargetBlockPos(movePos);
            // Order type 1: move
            ClientPacketHandler.sendCommandStaffMovePacket(
                    staffUUID, movePos, 1, isFormationMode);
            displayStandardMoveMessage(player, isFormationMode);
            return;
        }

        if (originalHitResult.method_17783() == class_239.class_240.field_1331) {
            class_1297 targetEntity = ((class_3966) originalHitResult).method_17782();
            handler.setTargetEntity(targetEntity);

            if (targetEntity instanceof BaseCombatEntity combatEntity) {
                combatEntity = getActualEntity(combatEntity);
                // Without Shift, a controllable entity not yet in the team is added (true flag);
                // an entity already in the team, or one that is not controllable, leads to a move
                // order.
                if (canPlayerControl(player, combatEntity)
                        && !isEntityInTeam(staffItem, combatEntity.method_5667())) {
                    ClientPacketHandler.sendCommandStaffAddEntityPacket(
                            staffUUID, combatEntity.method_5667(), true);
                    return;
                }
            }
        }

        // Otherwise move to the block under the crosshair, ignoring entities
        class_239 blockOnlyHit = TraceHelper.blockRayTrace(PICK_DISTANCE);
        // This path replaces the press-time hit with a fresh block-only trace from TraceHelper,
        // taken at release time.
        class_2338 movePos = getBlockPosFromHitResult(blockOnlyHit);
        handler.setTargetBlockPos(movePos);
        ClientPacketHandler.sendCommandStaffMovePacket(
                staffUUID, movePos, 1, isFormationMode);
        displayStandardMoveMessage(player, isFormationMode);
    }

    /**
     * Resolves one level only: if method_5854 returns a BaseCombatEntity, that entity replaces the
     * given one, so orders apply to it.
     */
    @Unique
    private BaseCombatEntity getActualEntity(BaseCombatEntity combatEntity) {
        if (combatEntity.method_5854() != null && combatEntity.method_5854() instanceof BaseCombatEntity) {
            return (BaseCombatEntity) combatEntity.method_5854();
        }
        return combatEntity;
    }

    /**
     * True for a CONTROL relation, or whenever method_7337 is true, so that flag alone allows
     * adding or removing any BaseCombatEntity.
     */
    @Unique
    private boolean canPlayerControl(class_1657 player, BaseCombatEntity entity) {
        return ClientRelationHelper.getInstance().getRelationWithPlayer(entity) == RelationSystem.RelationType.CONTROL
                || player.method_7337();
    }

    /**
     * Any result that is not an entity hit is cast to class_3965, so callers must pass only entity
     * or block results.
     */
    @Unique
    private class_2338 getBlockPosFromHitResult(class_239 hitResult) {
        if (hitResult.method_17783() == class_239.class_240.field_1331) {
            return ((class_3966) hitResult).method_17782().method_24515();
        } else {
            return ((class_3965) hitResult).method_17777();
        }
    }

    @Unique
    private void displayStandardMoveMessage(class_1657 player, boolean isFormationMode) {
        if (isFormationMode) {
            player.method_7353(
                    class_2561.method_43471("message.hundred_years_war.command_staff.formation_move"), true);
        } else {
            player.method_7353(
                    class_2561.method_43471("message.hundred_years_war.command_staff.move"), true);
        }
    }

    /**
     * Polls the held right button from turnPlayer to catch a long press before release, and never
     * cancels the call.
     */
    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void onCommandStaffTurnPlayer(CallbackInfo ci) {
        // Check if right mouse button is being held and not yet handled
        if (rightMousePressStartTime > 0 && !rightMouseLongPressHandled) {
            // If the player, field_1755 or the held item changes mid-hold, tracking is dropped, so
            // the later release finds a null hit result and sends nothing.
            class_1657 player = this.field_1779.field_1724;
            if (player == null || this.field_1779.field_1755 != null
                    || player.method_6047().method_7960()
                    || !(player.method_6047().method_7909() instanceof CommandStaffItem)) {
                // Reset state if command staff is no longer in hand or a screen is open
                rightMousePressStartTime = 0;
                rightMouseLongPressHandled = false;
                lastHitResult = null;
                return;
            }

            long pressDuration = System.currentTimeMillis() - rightMousePressStartTime;

            if (pressDuration >= LONG_PRESS_THRESHOLD_MS) {
                // The flag is set before the action runs, so this hook fires at most once per
                // press even though the duration keeps growing on later calls.
                rightMouseLongPressHandled = true;

                class_1799 mainHandItem = player.method_6047();
                UUID staffUUID = CommandStaffItem.getItemUUID(mainHandItem);

                // With Shift, clearing needs no hit result; area selection also requires the
                // press-time hit to be present.
                if (player.method_5715()) {
                    // Long right click + Shift: Clear selection
                    handleClearSelection(staffUUID, mainHandItem);
                } else if (lastHitResult != null) {
                    // Long right click: Area selection
                    handleAreaSelection(staffUUID, mainHandItem, lastHitResult);
                }
            }
        }
    }

    /**
     * The centre is the hit entity's method_19538 position or the hit location, and each
     * controllable BaseCombatEntity not already in the team gets one add packet.
     */
    @Unique
    private void handleAreaSelection(UUID staffUUID, class_1799 staffItem, class_239 hitResult) {
        class_1657 player = this.field_1779.field_1724;
        if (player == null || hitResult == null) return;

        class_243 centerPos;

        if (hitResult.method_17783() == class_239.class_240.field_1331) {
            centerPos = ((class_3966) hitResult).method_17782().method_19538();
        } else {
            centerPos = hitResult.method_17784();
        }

        int selectionCount = 0;

        // Example: a centre of (100, 64, 50) searches X 90 to 110, Y 54 to 74 and Z 40 to 60.
        class_238 searchBox = new class_238(
                centerPos.field_1352 - AREA_SELECT_RADIUS, centerPos.field_1351 - AREA_SELECT_RADIUS, centerPos.field_1350 - AREA_SELECT_RADIUS,
                centerPos.field_1352 + AREA_SELECT_RADIUS, centerPos.field_1351 + AREA_SELECT_RADIUS, centerPos.field_1350 + AREA_SELECT_RADIUS);

        List<class_1297> entities = this.field_1779.field_1687.method_8335(player, searchBox);

        for (class_1297 entity : entities) {
            if (entity instanceof BaseCombatEntity combatEntity) {
                // The same one-level redirect as getActualEntity, so the entity checked and added
                // may be the one method_5854 returns rather than the one found in the box.
                if (combatEntity.method_5854() != null && combatEntity.method_5854() instanceof BaseCombatEntity) {
                    combatEntity = (BaseCombatEntity) combatEntity.method_5854();
                }

                RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(combatEntity);
                if (relation == RelationSystem.RelationType.CONTROL || player.method_7337()) {
                    // Check if not already in team using NBT efficient check
                    boolean isInTeam = isEntityInTeam(staffItem, combatEntity.method_5667());
                    // Membership comes only from the stack's NBT, which this loop never changes,
                    // so the check reflects the team as it stood before the loop.
                    if (!isInTeam) {
                        ClientPacketHandler.sendCommandStaffAddEntityPacket(
                                staffUUID, combatEntity.method_5667(), true);
                        selectionCount++;
                    }
                }
            }
        }

        if (selectionCount > 0) {
            player.method_7353(
                    class_2561.method_43469("message.hundred_years_war.command_staff.area_selection", selectionCount),
                    true);
        }
    }

    /**
     * Clears by sending a remove packet (false flag) for each stored UUID string; the NBT itself
     * is not edited here.
     */
    @Unique
    private void handleClearSelection(UUID staffUUID, class_1799 staffItem) {
        class_1657 player = this.field_1779.field_1724;
        if (player == null) return;

        class_2487 nbt = staffItem.method_7969();
        if (nbt != null && nbt.method_10573("TeamEntityUUIDs", 9)) {
            class_2499 uuidList = nbt.method_10554("TeamEntityUUIDs", 8);
            // The count is taken before parsing, so the message reports every list entry,
            // including any that fail UUID.fromString and are skipped.
            int entityCount = uuidList.size();

            // Send clear selection packet for each team member
            for (int i = 0; i < uuidList.size(); i++) {
                String uuidString = uuidList.method_10608(i);
                // UUID.fromString throws on malformed text; the catch skips that entry and carries
                // on with the rest.
                try {
                    UUID entityUUID = UUID.fromString(uuidString);
                    ClientPacketHandler.sendCommandStaffAddEntityPacket(staffUUID, entityUUID, false);
                } catch (Exception e) {
                    // Ignore invalid UUID
                }
            }

            if (entityCount > 0) {
                player.method_7353(
                        class_2561.method_43469("message.hundred_years_war.command_staff.clear_selection", entityCount),
                        true);
            }
        }
    }
}
