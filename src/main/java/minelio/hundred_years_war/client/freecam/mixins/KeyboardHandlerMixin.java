/*
 * Intercepts every keyboard event the client receives, before and after vanilla handling, to drive
 * Freecam's RTS controls. The head handler records the physical event with HywInputRouter, lets
 * OriginalFreecamCompat claim keys shared with the toggle binding, routes the event through the
 * router and manages the command and formation wheels. While Freecam is enabled, bound hotkeys are
 * matched in a fixed order against building actions in build mode or unit commands otherwise,
 * reading and changing shared state in SelectionHandler, HotKeyManager, CommandWheelHandler and
 * PlacedBuildingRenderer. A matched press sends a packet or sets the pending action, shows an
 * action-bar message and cancels vanilla handling, and keys left unclaimed outside an allowed set
 * are cancelled too. The return handler opens the command wheel once vanilla has processed the
 * press.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import com.mojang.blaze3d.platform.InputConstants;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.RtsHorseModeClientState;
import minelio.hundred_years_war.client.freecam.compat.OriginalFreecamCompat;
import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.gui.BuildingDemolishConfirmScreen;
import minelio.hundred_years_war.client.gui.BuildingDestroyConfirmScreen;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.entities.UseShield;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeMode;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.CombatFormMode;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.entity.utils.ShieldUseMode;
import minelio.hundred_years_war.main.network.packets.BuildingActionPacket;
import minelio.hundred_years_war.main.network.packets.BuildingStatusSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlacedBuildingSyncPacket;

/**
 * The head injector can cancel vanilla keyPress and the return injector runs after vanilla has
 * handled the event; the return one ignores windows other than the main window, while the head one
 * applies that window check to its routing and compat steps.
 */
@Mixin(value = KeyboardHandler.class, priority = 1)
public class KeyboardHandlerMixin {
    /**
     * Shadowed from KeyboardHandler so both handlers can compare the event window with the main
     * window and read the open screen, the chat and the local player.
     */
    @Shadow @Final private Minecraft minecraft;

    /**
     * Decides whether a command hotkey may fire: true as soon as one selected BaseCombatEntity
     * lists an Action whose key binding id equals the given id. Selected entities that are not
     * BaseCombatEntity are skipped, and an empty selection gives false, so a command key with no
     * capable unit selected falls through to the later checks and the allowed-key filter.
     */
    private boolean hasActionSupport(String keyBindingId) {
        if (!SelectionHandler.getInstance().hasSelectedEntities()) {
            return false;
        }

        List<Entity> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
        
        for (Entity entity : selectedEntities) {
            if (entity instanceof BaseCombatEntity combatEntity) {
                for (Action action : combatEntity.getActions()) {
                    if (keyBindingId.equals(action.getKeyBindingId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when at least one selected BaseCombatEntity is alive; dead combat entities and other
     * entity types do not count, so facing mode is not entered for a selection made only of them.
     */
    private boolean hasFacingSupport() {
        if (!SelectionHandler.getInstance().hasSelectedEntities()) {
            return false;
        }
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof BaseCombatEntity combatEntity && combatEntity.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets vanilla's F3+F4 combo work when F4 is also the toggle key shared with the original
     * Freecam. It applies only to an F4 press with no screen open while F3 is physically held, and
     * only if the compat layer reports the key as shared.
     */
    private boolean shouldBypassSharedToggleForVanillaDebugCombo(long window, InputConstants.Key inputKey, int key, int action) {
        if (action != GLFW.GLFW_PRESS || key != GLFW.GLFW_KEY_F4 || minecraft.screen != null) {
            return false;
        }
        if (!InputConstants.isKeyDown(window, GLFW.GLFW_KEY_F3)) {
            return false;
        }
        if (!OriginalFreecamCompat.sharesToggleKeyWithOriginal(inputKey)) {
            return false;
        }

        // Clears any pending choice the shared toggle may have started before returning true, so
        // the bypass leaves no half-made choice behind; this side effect is why the caller tests
        // the main-window condition first with short-circuit evaluation.
        OriginalFreecamCompat.cancelPendingChoice();
        return true;
    }

    /**
     * Tells whether an open command wheel should close because the player is using the F3 debug
     * key, so the wheel does not stay open while vanilla handles the debug combo.
     */
    private boolean shouldReleaseCommandWheelForVanillaDebugKey(long window, int key, int action) {
        if (!CommandWheelHandler.getInstance().isWheelOpen()) {
            return false;
        }
        // Any other action value is ignored, so only the three standard GLFW actions can close the
        // wheel.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT && action != GLFW.GLFW_RELEASE) {
            return false;
        }

        // F3 itself closes the wheel on press, repeat or release.
        if (key == GLFW.GLFW_KEY_F3) {
            return true;
        }

        // Another key closes it only on press or repeat while F3 is held: pressing H with F3 down
        // gives true, releasing H gives false even with F3 down.
        return action != GLFW.GLFW_RELEASE && InputConstants.isKeyDown(window, GLFW.GLFW_KEY_F3);
    }

    /**
     * Runs before vanilla keyPress; every branch that cancels returns at once, so at most one
     * feature consumes a given event and the order of the checks below sets their precedence.
     */
    @Inject(method = "keyPress(JIIII)V", at = @At("HEAD"), cancellable = true)
    private void onKeyPress(long window, int key, int scancode, int action, int mods, CallbackInfo ci) {
        // The key is resolved from both key code and scancode, matching how vanilla identifies
        // bound keys.
        InputConstants.Key inputKey = InputConstants.getKey(key, scancode);
        // Tracking comes before any early return so the router sees every physical press and
        // release from the main window, including events a later branch cancels.
        if (window == minecraft.getWindow().getWindow()) {
            HywInputRouter.trackPhysicalEvent(inputKey, action);
        }

        // Returning without cancelling hands the F3+F4 press straight to vanilla and skips every
        // later branch, including the router and the Freecam hotkeys.
        if (window == minecraft.getWindow().getWindow()
                && shouldBypassSharedToggleForVanillaDebugCombo(window, inputKey, key, action)) {
            return;
        }

        // With no screen open, the compat layer may consume a key that cancels its pending choice;
        // this runs before the shared hotbar and toggle handling so a cancel key is not also read
        // as one of those.
        if (window == minecraft.getWindow().getWindow() && minecraft.screen == null) {
            if (OriginalFreecamCompat.handlePendingChoiceCancelKey(key, action)) {
                ci.cancel();
                return;
            }
        }

        // Only a fresh press, not a repeat or release, can trigger the shared tripod hotbar
        // handling.
        if (window == minecraft.getWindow().getWindow() && action == GLFW.GLFW_PRESS && minecraft.screen == null) {
            if (OriginalFreecamCompat.handleSharedTripodHotbarPress(inputKey)) {
                ci.cancel();
                return;
            }
        }

        // Once the compat layer has captured the shared toggle key, every event of that key is
        // swallowed until its release, and the release also frees the capture, so vanilla never
        // sees a press without its matching release or the reverse.
        if (window == minecraft.getWindow().getWindow()
                && OriginalFreecamCompat.shouldConsumeCapturedSharedToggle(inputKey)) {
            if (action == GLFW.GLFW_RELEASE) {
                OriginalFreecamCompat.releaseCapturedSharedToggle(inputKey);
            }
            ci.cancel();
            return;
        }

        // A press of the shared toggle with no screen open is offered to the compat layer, which
        // cancels the event when it handles the toggle itself.
        if (window == minecraft.getWindow().getWindow()
                && action == GLFW.GLFW_PRESS
                && minecraft.screen == null) {
            if (OriginalFreecamCompat.handleSharedTogglePress(inputKey)) {
                ci.cancel();
                return;
            }
        }

        // The router receives every main-window event that got this far, with a flag saying
        // whether the game world has input focus because no screen is open.
        if (window == minecraft.getWindow().getWindow()) {
            HywInputRouter.routeOwnedEvent(inputKey, action, mods, minecraft.screen == null);
        }

        if (window == minecraft.getWindow().getWindow()) {
            // Closing the wheel here does not cancel the event, so vanilla still processes the
            // debug key.
            if (shouldReleaseCommandWheelForVanillaDebugKey(window, key, action)) {
                CommandWheelHandler.getInstance().closeCommandWheel();
            }
            // Releasing the command wheel key finishes a wheel opened by that key; opening happens
            // in the return handler, after vanilla has processed the press.
            if (HywInputRouter.isActiveEvent(HotKeyManager.getCommandWheelKey(), inputKey, action)
                    && action == GLFW.GLFW_RELEASE) {
                CommandWheelHandler.getInstance()
                        .releaseCommandWheel(CommandWheelHandler.OpenTrigger.COMMAND_WHEEL);
            }
        }

        // Formation shortcut: press opens the formation wheel, release closes it
        if (window == minecraft.getWindow().getWindow()
                && Freecam.isEnabled()
                && !Freecam.isRotateCamera()
                && Freecam.getCamRollButtonHoldTicks() <= 0
                && !HotKeyManager.isBuildModeEnabled()
                && !((ChatComponentInvoker) minecraft.gui.getChat()).invokeIsChatFocused()
                && HywInputRouter.isActiveEvent(HotKeyManager.getFormationToggleKey(), inputKey, action)) {
            // A release is consumed only when releaseCommandWheel returns true for the formation
            // trigger; otherwise it continues through the remaining checks like any other key
            // event.
            if (action == GLFW.GLFW_RELEASE) {
                if (CommandWheelHandler.getInstance()
                        .releaseCommandWheel(CommandWheelHandler.OpenTrigger.FORMATION_SHORTCUT)) {
                    ci.cancel();
                    return;
                }
            } else if (action == GLFW.GLFW_PRESS && minecraft.screen == null && minecraft.player != null) {
                CommandWheelHandler.getInstance()
                        .openFormationCommandWheel(CommandWheelHandler.OpenTrigger.FORMATION_SHORTCUT);
                ci.cancel();
                return;
            }
        }

        // The key-hints toggle works whenever Freecam is enabled with no screen open and chat
        // unfocused, including in rotate-camera mode and build mode, because it is checked before
        // either of those branches.
        if (Freecam.isEnabled()
                && minecraft.screen == null
                && !((ChatComponentInvoker) minecraft.gui.getChat()).invokeIsChatFocused()
                && HywInputRouter.isActiveEvent(HotKeyManager.getRtsKeyHintsToggleKey(), inputKey, action)) {
            // Only the press flips the setting; repeat and release events of the same key continue
            // to the checks below.
            if (action == GLFW.GLFW_PRESS) {
                ClientModConfig.toggleRtsKeyHints();
                ci.cancel();
                return;
            }
        }

        // Special handling for RotateCamera mode - allow only camera control and chat
        if (Freecam.isEnabled() && Freecam.isRotateCamera() && !((ChatComponentInvoker) minecraft.gui.getChat()).invokeIsChatFocused()) {
            // The set is rebuilt from the current bindings on every event, so a rebound key is
            // respected immediately.
            IntSet rotateCameraModeAllowed = collectRotateCameraModeAllowedKeys();
            // Keys outside the set are cancelled only when no screen is open, so screens keep full
            // keyboard input; allowed keys go on to vanilla, and the command branches below never
            // run because their block requires rotate-camera mode to be off.
            if (!rotateCameraModeAllowed.contains(key) && !((ChatComponentInvoker) minecraft.gui.getChat()).invokeIsChatFocused() && minecraft.screen == null) {
                ci.cancel();
                return;
            }
        }
        
        // Main hotkey block: active only while Freecam is enabled outside rotate-camera mode and
        // chat is not focused; the last step of this block filters every key no branch consumed.
        if (Freecam.isEnabled() && !Freecam.isRotateCamera() && !((ChatComponentInvoker) minecraft.gui.getChat()).invokeIsChatFocused()) {
            // While the camera-roll button hold counter is positive, no hotkey fires, but the
            // allowed-key filter at the end of the block still applies.
            if (Freecam.getCamRollButtonHoldTicks() <= 0) {
                // The build-mode toggle is checked first so it works in both modes; it also clears
                // the pending action in HotKeyManager so a half-issued command does not carry
                // across the switch.
                if( HywInputRouter.isActiveEvent(HotKeyManager.getBuildModeToggleKey(), inputKey, action) && action == GLFW.GLFW_PRESS) {
                    HotKeyManager.toggleBuildMode();
                    HotKeyManager.setCurrentActive("");

                    // Entering build mode: an unfinished drag selection is ended first so it is
                    // included in the snapshot, the snapshot is saved, and only then are the unit
                    // and block-entity selections cleared, since clearing first would save an
                    // empty selection.
                    if (HotKeyManager.isBuildModeEnabled()) {
                        SelectionHandler selectionHandler = SelectionHandler.getInstance();
                        if (selectionHandler.isSelecting()) {
                            selectionHandler.endSelection();
                        }
                        selectionHandler.saveSelectionSnapshot();
                        selectionHandler.getSelectedEntities().clear();
                        selectionHandler.getSelectedBlockEntities().clear();
                        SelectionHandler.ClearAllRendering();
                        // Closing the wheel keeps unit commands from being issued while build mode
                        // is on.
                        CommandWheelHandler.getInstance().closeCommandWheel();
                    } else {
                        // Leaving build mode brings back the saved unit selection and deselects
                        // any building chosen during build mode.
                        SelectionHandler.getInstance().restoreSelectionSnapshot();
                        PlacedBuildingRenderer.getInstance().setSelectedBuildingId(null);
                    }

                    ci.cancel();
                    return;
                }

                // In build mode only the destroy, demolish and repair keys act; unit commands
                // below are skipped because they sit in the branch for build mode off.
                if (HotKeyManager.isBuildModeEnabled()) {
                    // Destroy asks for confirmation through a screen instead of sending a packet
                    // directly.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getBuildingDestroyKey(), inputKey, action) && action == GLFW.GLFW_PRESS) {
                        UUID selectedBuildingId = PlacedBuildingRenderer.getInstance().getSelectedBuildingId();
                        if (selectedBuildingId != null) {
                            BuildingStatusSyncPacket.Status status =
                                    PlacedBuildingRenderer.getInstance().getBuildingStatus(selectedBuildingId);
                            // A building whose synced status is DAMAGED gets no destroy screen,
                            // yet the key is still consumed so it does nothing else.
                            if (status == BuildingStatusSyncPacket.Status.DAMAGED) {
                                ci.cancel();
                                return;
                            }
                            PlacedBuildingSyncPacket.BuildingData building =
                                    PlacedBuildingRenderer.getInstance().getBuilding(selectedBuildingId);
                            // The displayed name falls back to a translatable placeholder when the
                            // building is unknown to the renderer or its template name is null or
                            // blank.
                            String name = building != null ? building.templateName : "";
                            Component buildingName = name != null && !name.isBlank()
                                    ? Component.literal(name)
                                    : Component.translatable("gui.hundred_years_war.building_destroy.confirm.unknown");
                            // The screen is opened over whatever screen is current, so it can
                            // return there when closed.
                            minecraft.setScreen(new BuildingDestroyConfirmScreen(
                                    minecraft.screen,
                                    selectedBuildingId,
                                    buildingName));
                        } else if (Minecraft.getInstance().player != null) {
                            Minecraft.getInstance().player.displayClientMessage(
                                    Component.translatable("message.hundred_years_war.building_action.no_selection"), true);
                        }

                        ci.cancel();
                        return;
                    }
                    // Demolish follows the same confirm-screen path as destroy but has no check on
                    // building status.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getBuildingDemolishKey(), inputKey, action) && action == GLFW.GLFW_PRESS) {
                        UUID selectedBuildingId = PlacedBuildingRenderer.getInstance().getSelectedBuildingId();
                        if (selectedBuildingId != null) {
                            PlacedBuildingSyncPacket.BuildingData building =
                                    PlacedBuildingRenderer.getInstance().getBuilding(selectedBuildingId);
                            String name = building != null ? building.templateName : "";
                            Component buildingName = name != null && !name.isBlank()
                                    ? Component.literal(name)
                                    : Component.translatable("gui.hundred_years_war.building_demolish.confirm.unknown");
                            minecraft.setScreen(new BuildingDemolishConfirmScreen(
                                    minecraft.screen,
                                    selectedBuildingId,
                                    buildingName));
                        } else if (Minecraft.getInstance().player != null) {
                            Minecraft.getInstance().player.displayClientMessage(
                                    Component.translatable("message.hundred_years_war.building_action.no_selection"), true);
                        }

                        ci.cancel();
                        return;
                    }
                    // Repair needs no confirmation: the action packet is sent at once for the
                    // selected building and the player is told in the action bar.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getBuildingRepairKey(), inputKey, action) && action == GLFW.GLFW_PRESS) {
                        UUID selectedBuildingId = PlacedBuildingRenderer.getInstance().getSelectedBuildingId();
                        if (selectedBuildingId != null) {
                            ClientPacketHandler.sendBuildingActionPacket(selectedBuildingId, BuildingActionPacket.Action.REPAIR);
                            MutableComponent message = Component.translatable("msg.hyw.action")
                                    .append(Component.translatable("msg.hyw.buildingRepair").withStyle(ChatFormatting.GREEN));
                            assert Minecraft.getInstance().player != null;
                            Minecraft.getInstance().player.displayClientMessage(message, true);
                        } else if (Minecraft.getInstance().player != null) {
                            Minecraft.getInstance().player.displayClientMessage(
                                    Component.translatable("message.hundred_years_war.building_action.no_selection"), true);
                        }
                        ci.cancel();
                        return;
                    }
                }

                // Everything below is unit control and runs only outside build mode.
                if (!HotKeyManager.isBuildModeEnabled()) {
                    // Team-colour mode toggles on any press, with no selection needed.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getTeamColorToggleKey(), inputKey, action) && action == GLFW.GLFW_PRESS) {
                        HotKeyManager.toggleTeamColorMode();
                        ci.cancel();
                        return;
                    }

                    // The key is consumed even when no living combat unit is selected; facing mode
                    // is entered only when hasFacingSupport holds.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getFormationFacingKey(), inputKey, action) && action == GLFW.GLFW_PRESS) {
                        if (hasFacingSupport()) {
                            HotKeyManager.setCurrentActive("formation_facing");
                            MutableComponent message = Component.translatable("msg.hyw.action")
                                    .append(Component.translatable("msg.hyw.formationFacing").withStyle(ChatFormatting.YELLOW));
                            assert Minecraft.getInstance().player != null;
                            Minecraft.getInstance().player.displayClientMessage(message, true);
                        }
                        ci.cancel();
                        return;
                    }

                    // Select-all acts only in ctrl mode or while the ctrl-mode key is held;
                    // otherwise the press continues and, since the key is in the allowed set,
                    // reaches vanilla.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getSelectAllUnitsKey(), inputKey, action) && action == GLFW.GLFW_PRESS) {
                        if (HotKeyManager.isCtrlMode() || HywInputRouter.isDown(HotKeyManager.getCtrlModeKey())) {
                            // The returned count goes into the action-bar message, so the player
                            // sees how many entities were selected.
                            int count = SelectionHandler.getInstance().selectAllControllableEntities();
                            if (Minecraft.getInstance().player != null) {
                                Minecraft.getInstance().player.displayClientMessage(
                                        Component.translatable("message.hundred_years_war.selection.select_all", count),
                                        true);
                            }
                            ci.cancel();
                            return;
                        }
                    }

                    // Attack, patrol, bombard and unload only set the pending action in
                    // HotKeyManager and send no packet here; hold, cancel and the mode toggles
                    // send their packet immediately.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getAttackCommandKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.attackCommand")) {
                        HotKeyManager.setCurrentActive("attack");
                        MutableComponent message = Component.translatable("msg.hyw.action")
                                .append(Component.translatable("msg.hyw.attack").withStyle(ChatFormatting.RED));
                        assert Minecraft.getInstance().player != null;
                        Minecraft.getInstance().player.displayClientMessage(message, true);
                        ci.cancel();
                        return;
                    }

                    if (HywInputRouter.isActiveEvent(HotKeyManager.getRotateTemplateKey(), inputKey, action) && action == GLFW.GLFW_PRESS) {
                    }

                    // Hold is sent with the current queue mode, so it can be queued behind earlier
                    // orders.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getHoldCommandKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.holdToggle")) {
                        ClientPacketHandler.sendCommandPacket("hold", HotKeyManager.getQueueMode());
                        MutableComponent message = Component.translatable("msg.hyw.send")
                                .append(Component.translatable("msg.hyw.hold").withStyle(ChatFormatting.BLUE))
                                .append(Component.translatable("msg.hyw.command"));
                        assert Minecraft.getInstance().player != null;
                        Minecraft.getInstance().player.displayClientMessage(message, true);
                        ci.cancel();
                        return;
                    }

                    if (HywInputRouter.isActiveEvent(HotKeyManager.getPatrolToggleKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.patrolToggle")) {
                        HotKeyManager.setCurrentActive("patrol");
                        MutableComponent message = Component.translatable("msg.hyw.action")
                                .append(Component.translatable("msg.hyw.patrol").withStyle(ChatFormatting.BLUE));
                        assert Minecraft.getInstance().player != null;
                        Minecraft.getInstance().player.displayClientMessage(message, true);
                        ci.cancel();
                        return;
                    }

                    // Cancel clears the pending action, sends a non-queued cancel and removes all
                    // selection rendering, so no stale order markers stay on screen.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getCancelCommandKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.cancelCommand")) {
                        HotKeyManager.setCurrentActive("");
                        ClientPacketHandler.sendCommandPacket("cancel", false);
                        SelectionHandler.ClearAllRendering();
                        MutableComponent message = Component.translatable("msg.hyw.action")
                                .append(Component.translatable("msg.hyw.cancel").withStyle(ChatFormatting.GRAY));
                        assert Minecraft.getInstance().player != null;
                        Minecraft.getInstance().player.displayClientMessage(message, true);
                        ci.cancel();
                        return;
                    }

                    if (HywInputRouter.isActiveEvent(HotKeyManager.getShieldModeToggleKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.shieldModeToggle")) {
                        // The next shield mode is derived from the selection's majority mode; a
                        // null result means no shielded combat unit is selected, and the key is
                        // still consumed without sending anything.
                        ShieldUseMode nextMode = getNextShieldMode();
                        if (nextMode != null) {
                            ClientPacketHandler.sendShieldModeUpdatePacket(nextMode);
                            // The state key picks the colour: a key ending in ".on" shows green,
                            // one ending in ".off" red, and any other yellow.
                            ChatFormatting color = getStateColor(nextMode.getStateKey());
                            MutableComponent message = Component.translatable("action.hundred_years_war.shieldmode")
                                    .withStyle(ChatFormatting.YELLOW)
                                    .append(Component.literal(": "))
                                    .append(Component.translatable(nextMode.getStateKey()).withStyle(color));
                            assert Minecraft.getInstance().player != null;
                            Minecraft.getInstance().player.displayClientMessage(message, true);
                        }
                        ci.cancel();
                        return;
                    }

                    if (HywInputRouter.isActiveEvent(HotKeyManager.getArcherAttackModeToggleKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.archerAttackModeToggle")) {
                        // Same majority rule for archers' ranged attack mode; a selection with no
                        // archer of either kind sends nothing.
                        RangedAttackMode nextMode = getNextRangedAttackMode();
                        if (nextMode != null) {
                            ClientPacketHandler.sendArcherAttackModeUpdatePacket(nextMode);
                            ChatFormatting color = getStateColor(nextMode.getStateKey());
                            MutableComponent message = Component.translatable("action.hundred_years_war.attackmode")
                                    .withStyle(ChatFormatting.YELLOW)
                                    .append(Component.literal(": "))
                                    .append(Component.translatable(nextMode.getStateKey()).withStyle(color));
                            assert Minecraft.getInstance().player != null;
                            Minecraft.getInstance().player.displayClientMessage(message, true);
                        }
                        ci.cancel();
                        return;
                    }

                    if (HywInputRouter.isActiveEvent(HotKeyManager.getCombatFormToggleKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.combatFormToggle")) {
                        // Combat form is counted only from dual-form archers, so other archers do
                        // not sway the chosen mode.
                        CombatFormMode nextMode = getNextCombatFormMode();
                        if (nextMode != null) {
                            ClientPacketHandler.sendCombatFormUpdatePacket(nextMode);
                            ChatFormatting color = getStateColor(nextMode.getStateKey());
                            MutableComponent message = Component.translatable("action.hundred_years_war.combatform")
                                    .withStyle(ChatFormatting.YELLOW)
                                    .append(Component.literal(": "))
                                    .append(Component.translatable(nextMode.getStateKey()).withStyle(color));
                            assert Minecraft.getInstance().player != null;
                            Minecraft.getInstance().player.displayClientMessage(message, true);
                        }
                        ci.cancel();
                        return;
                    }

                    if (HywInputRouter.isActiveEvent(HotKeyManager.getSiegeModeToggleKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.siegeModeToggle")) {
                        // The current siege state is decided by majority, ties counting as
                        // enabled: with four siege units and two enabled the average is 0.5, so
                        // the state reads as enabled and disable is sent; with one of three
                        // enabled (0.33) enable is sent. With no siege unit the average defaults
                        // to 0.0, which sends enable.
                        boolean currentState = SelectionHandler.getInstance().getSelectedEntities()
                                .stream()
                                .filter(entity -> entity instanceof SiegeMode)
                                .map(entity -> (SiegeMode) entity)
                                .mapToInt(mode -> mode.isSiegeModeEnabled() ? 1 : 0)
                                .average()
                                .orElse(0.0) >= 0.5;
                        ClientPacketHandler.sendSiegeModeTogglePacket(!currentState);
                        MutableComponent message = Component.translatable("msg.hyw.action")
                                .append(Component.translatable("msg.hyw.siegeMode").append(
                                        Component.translatable(!currentState ? "msg.hyw.true" : "msg.hyw.false").withStyle(!currentState ? ChatFormatting.GREEN : ChatFormatting.RED)));
                        assert Minecraft.getInstance().player != null;
                        Minecraft.getInstance().player.displayClientMessage(message, true);
                        ci.cancel();
                        return;
                    }

                    if (HywInputRouter.isActiveEvent(HotKeyManager.getHorseModeToggleKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.horseToggle")) {
                        List<Entity> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
                        List<CavalryMountToggleable> horseToggleables = SelectionHandler.getInstance().getSelectedEntities()
                                .stream()
                                .filter(entity -> entity instanceof CavalryMountToggleable)
                                .map(entity -> (CavalryMountToggleable) entity)
                                .toList();
                        // The target horse state comes from RtsHorseModeClientState based on the
                        // whole selection; only cavalry units that differ from it and report
                        // canToggleHorse are actually switching.
                        boolean targetState = RtsHorseModeClientState.toggleTargetState(selectedEntities);
                        List<CavalryMountToggleable> switchingToggleables = horseToggleables.stream()
                                .filter(toggleable -> toggleable.isHorseEnabled() != targetState)
                                .filter(CavalryMountToggleable::canToggleHorse)
                                .toList();
                        // When no unit can switch, nothing is sent and a cooldown message is shown
                        // instead.
                        if (switchingToggleables.isEmpty()) {
                            MutableComponent message = Component.translatable("msg.hyw.action")
                                    .append(Component.translatable("action.hundred_years_war.horsemode")
                                            .append(Component.literal(": "))
                                            .append(Component.translatable("action.hundred_years_war.state.cooldown")
                                                    .withStyle(ChatFormatting.RED)));
                            assert Minecraft.getInstance().player != null;
                            Minecraft.getInstance().player.displayClientMessage(message, true);
                        } else {
                            ClientPacketHandler.sendHorseModeTogglePacket(targetState);
                            // After sending, each switching unit gets a client-side cooldown of
                            // 600 ticks, which is 30 seconds at the standard 20 ticks per second,
                            // so canToggleHorse can reject repeat presses before the server
                            // answers.
                            switchingToggleables.forEach(toggleable -> toggleable.setClientHorseToggleCooldownTicks(600));
                            MutableComponent message = Component.translatable("msg.hyw.action")
                                    .append(Component.translatable("action.hundred_years_war.horsemode")
                                            .append(Component.literal(": "))
                                            .append(Component.translatable(targetState
                                                    ? "action.hundred_years_war.state.on"
                                                    : "action.hundred_years_war.state.off")
                                                    .withStyle(targetState ? ChatFormatting.GREEN : ChatFormatting.RED)));
                            assert Minecraft.getInstance().player != null;
                            Minecraft.getInstance().player.displayClientMessage(message, true);
                        }
                        ci.cancel();
                        return;
                    }

                    // Dismount is sent straight to the server for the selection, with no pending
                    // action.
                    if (HywInputRouter.isActiveEvent(HotKeyManager.getDismountKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.dismount")) {
                        ClientPacketHandler.sendDismountSelectedPacket();
                        MutableComponent message = Component.translatable("msg.hyw.action")
                                .append(Component.translatable("action.hundred_years_war.dismount").withStyle(ChatFormatting.YELLOW));
                        assert Minecraft.getInstance().player != null;
                        Minecraft.getInstance().player.displayClientMessage(message, true);
                        ci.cancel();
                        return;
                    }

                    if (HywInputRouter.isActiveEvent(HotKeyManager.getBombardPositionKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.bombardPosition")) {
                        HotKeyManager.setCurrentActive("bombard");
                        MutableComponent message = Component.translatable("msg.hyw.action")
                                .append(Component.translatable("msg.hyw.bombard").withStyle(ChatFormatting.RED));
                        assert Minecraft.getInstance().player != null;
                        Minecraft.getInstance().player.displayClientMessage(message, true);
                        ci.cancel();
                        return;
                    }

                    if (HywInputRouter.isActiveEvent(HotKeyManager.getUnloadPassengersKey(), inputKey, action) && action == GLFW.GLFW_PRESS
                            && hasActionSupport("key.hyw.unloadPassengers")) {
                        HotKeyManager.setCurrentActive("unload");
                        MutableComponent message = Component.translatable("msg.hyw.action")
                                .append(Component.translatable("msg.hyw.unloadpassengers").withStyle(ChatFormatting.YELLOW));
                        assert Minecraft.getInstance().player != null;
                        Minecraft.getInstance().player.displayClientMessage(message, true);
                        ci.cancel();
                        return;
                    }

                    // Number-row keys are matched by raw GLFW code, not by a binding, so they
                    // cannot be rebound; repeat and release events are not consumed here and are
                    // then cancelled by the allowed-key filter.
                    if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9 && action == GLFW.GLFW_PRESS) {
                        // Key codes map to their digit: GLFW_KEY_1 gives 1 and GLFW_KEY_9 gives 9,
                        // while GLFW_KEY_0, one below GLFW_KEY_1, gives 0.
                        int numberPressed = key - GLFW.GLFW_KEY_1 + 1;
                        
                        // In ctrl mode the digit stores the current selection as a squad under
                        // that number; otherwise it selects the squad stored there.
                        if (HotKeyManager.isCtrlMode()) {
                            ClientPacketHandler.sendSquadCreatePacket(numberPressed);
                            MutableComponent message = Component.translatable("msg.hyw.squadCreated", numberPressed).withStyle(ChatFormatting.GREEN);
                            assert Minecraft.getInstance().player != null;
                            Minecraft.getInstance().player.displayClientMessage(message, true);
                        } else {
                            ClientPacketHandler.sendSelectSquadPacket(numberPressed);
                            MutableComponent message = Component.translatable("msg.hyw.squadSelected", numberPressed).withStyle(ChatFormatting.GREEN);
                            assert Minecraft.getInstance().player != null;
                            Minecraft.getInstance().player.displayClientMessage(message, true);
                        }
                        ci.cancel();
                        return;
                    }
                }
            }

            // Reached by any event no branch above consumed; the set is rebuilt from current
            // bindings each time.
            IntSet allowed = collectAllowedKeys();
            // Unlisted keys are cancelled only with chat unfocused and no screen open, so typing
            // and menus keep every key.
            if (!allowed.contains(key) && !((ChatComponentInvoker) minecraft.gui.getChat()).invokeIsChatFocused() && minecraft.screen == null) {
                ci.cancel();
            }
        }
    }

    /**
     * Counts the shield modes of selected combat units that implement UseShield, indexed by mode
     * id, then returns the mode after the most common one; null when no such unit is selected.
     */
    private ShieldUseMode getNextShieldMode() {
        int[] counts = new int[ShieldUseMode.values().length];
        int total = 0;
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof BaseCombatEntity && entity instanceof UseShield) {
                ShieldUseMode mode = ((BaseCombatEntity) entity).getShieldUseMode();
                counts[mode.getId()]++;
                total++;
            }
        }
        if (total == 0) return null;
        int majorityIndex = 0;
        // The strict comparison resolves ties to the lowest id: counts of 2, 3 and 3 for ids 0, 1
        // and 2 pick id 1.
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[majorityIndex]) majorityIndex = i;
        }
        // Moving on from the majority mode means one press moves most of the selection forward by
        // one mode and brings the rest to the same mode.
        return ShieldUseMode.fromId(majorityIndex).next();
    }

    /**
     * Counts attack modes of both archer kinds together with the same tie rule; it returns null
     * when neither kind is selected.
     */
    private RangedAttackMode getNextRangedAttackMode() {
        int[] counts = new int[RangedAttackMode.values().length];
        int total = 0;
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof ArcherEntity archer) {
                RangedAttackMode mode = archer.getAttackMode();
                counts[mode.getId()]++;
                total++;
            } else if (entity instanceof DualFormArcherEntity dualFormArcher) {
                RangedAttackMode mode = dualFormArcher.getAttackMode();
                counts[mode.getId()]++;
                total++;
            }
        }
        if (total == 0) return null;
        int majorityIndex = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[majorityIndex]) majorityIndex = i;
        }
        return RangedAttackMode.fromId(majorityIndex).next();
    }

    /**
     * Only dual-form archers carry a combat form, so only they are counted; the result is the mode
     * after the majority, or null.
     */
    private CombatFormMode getNextCombatFormMode() {
        int[] counts = new int[CombatFormMode.values().length];
        int total = 0;
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof DualFormArcherEntity dualFormArcher) {
                CombatFormMode mode = dualFormArcher.getCombatFormMode();
                counts[mode.getId()]++;
                total++;
            }
        }
        if (total == 0) return null;
        int majorityIndex = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[majorityIndex]) majorityIndex = i;
        }
        return CombatFormMode.fromId(majorityIndex).next();
    }

    /**
     * Colour is chosen by suffix only, so any state key ending in neither ".on" nor ".off" shows
     * yellow.
     */
    private ChatFormatting getStateColor(String stateKey) {
        if (stateKey.endsWith(".on")) return ChatFormatting.GREEN;
        else if (stateKey.endsWith(".off")) return ChatFormatting.RED;
        else return ChatFormatting.YELLOW;
    }

    /**
     * Builds the keys that stay live in the Freecam hotkey block: Escape, the twelve function
     * keys, the mod's toggle and tripod-reset keys, the HotKeyManager bindings, movement, jump,
     * shift, command, chat, player list and screenshot.
     */
    private static IntSet collectAllowedKeys() {
        IntSet keys = new IntOpenHashSet();
        keys.add(GLFW.GLFW_KEY_ESCAPE);

        keys.add(GLFW.GLFW_KEY_F1);
        keys.add(GLFW.GLFW_KEY_F2);
        keys.add(GLFW.GLFW_KEY_F3);
        keys.add(GLFW.GLFW_KEY_F4);
        keys.add(GLFW.GLFW_KEY_F5);
        keys.add(GLFW.GLFW_KEY_F6);
        keys.add(GLFW.GLFW_KEY_F7);
        keys.add(GLFW.GLFW_KEY_F8);
        keys.add(GLFW.GLFW_KEY_F9);
        keys.add(GLFW.GLFW_KEY_F10);
        keys.add(GLFW.GLFW_KEY_F11);
        keys.add(GLFW.GLFW_KEY_F12);

        // Toggle and tripod-reset come as raw key codes from ModBindings, while the other bindings
        // go through the add helper.
        keys.add(ModBindings.getToggleKeyCode());
        keys.add(ModBindings.getTripodResetKeyCode());

        add(keys, HotKeyManager.getQueueModeCommandKey());
        add(keys, HotKeyManager.getCtrlModeKey());

        add(keys, HotKeyManager.getCommandWheelKey());
        add(keys, HotKeyManager.getTeamColorToggleKey());
        add(keys, HotKeyManager.getFormationToggleKey());

        add(keys, HotKeyManager.getAttackCommandKey());
        add(keys, HotKeyManager.getRotateTemplateKey());
        add(keys, HotKeyManager.getHoldCommandKey());
        add(keys, HotKeyManager.getPatrolToggleKey());
        add(keys, HotKeyManager.getCancelCommandKey());
        add(keys, HotKeyManager.getShieldModeToggleKey());
        add(keys, HotKeyManager.getArcherAttackModeToggleKey());
        add(keys, HotKeyManager.getCombatFormToggleKey());
        add(keys, HotKeyManager.getSiegeModeToggleKey());
        add(keys, HotKeyManager.getBombardPositionKey());
        add(keys, HotKeyManager.getSummonRelationToggleKey());
        add(keys, HotKeyManager.getSelectAllUnitsKey());
        add(keys, HotKeyManager.getBuildModeToggleKey());
        add(keys, HotKeyManager.getBuildingDestroyKey());
        add(keys, HotKeyManager.getBuildingDemolishKey());
        add(keys, HotKeyManager.getBuildingRepairKey());

        // Vanilla movement, jump and sneak bindings stay live so vanilla keeps receiving their
        // presses and releases while Freecam is on.
        add(keys, Minecraft.getInstance().options.keyUp);
        add(keys, Minecraft.getInstance().options.keyDown);
        add(keys, Minecraft.getInstance().options.keyLeft);
        add(keys, Minecraft.getInstance().options.keyRight);
        add(keys, Minecraft.getInstance().options.keyJump);
        add(keys, Minecraft.getInstance().options.keyShift);

        add(keys, Minecraft.getInstance().options.keyCommand);
        add(keys, Minecraft.getInstance().options.keyChat);
        add(keys, Minecraft.getInstance().options.keyPlayerList);
        add(keys, Minecraft.getInstance().options.keyScreenshot);

        return keys;
    }

    /**
     * Smaller set for rotate-camera mode: Escape, the mod's toggle and tripod-reset keys, the
     * command wheel key, movement, jump, shift, command and chat; function keys and unit hotkeys
     * are excluded.
     */
    private static IntSet collectRotateCameraModeAllowedKeys() {
        IntSet keys = new IntOpenHashSet();
        keys.add(GLFW.GLFW_KEY_ESCAPE);
        keys.add(ModBindings.getToggleKeyCode());
        keys.add(ModBindings.getTripodResetKeyCode());

        add(keys, HotKeyManager.getCommandWheelKey());

        add(keys, Minecraft.getInstance().options.keyUp);
        add(keys, Minecraft.getInstance().options.keyDown);
        add(keys, Minecraft.getInstance().options.keyLeft);
        add(keys, Minecraft.getInstance().options.keyRight);
        add(keys, Minecraft.getInstance().options.keyJump);
        add(keys, Minecraft.getInstance().options.keyShift);

        add(keys, Minecraft.getInstance().options.keyCommand);
        add(keys, Minecraft.getInstance().options.keyChat);

        return keys;
    }

    /**
     * Reads the key a mapping is currently bound to through the accessor, so a rebound mapping
     * contributes its new key code rather than its default.
     */
    private static void add(IntSet set, KeyMapping km) {
        set.add(((KeyMappingAccessor) km).getKey().getValue());
    }

    /**
     * Runs after vanilla has handled the event and is skipped when the head handler cancelled it.
     */
    @Inject(method = "keyPress(JIIII)V", at = @At("RETURN"))
    private void onKeyPressPost(long window, int key, int scancode, int action, int mods, CallbackInfo ci) {
        if (window != minecraft.getWindow().getWindow()) return;
        InputConstants.Key inputKey = InputConstants.getKey(key, scancode);

        // Opening on press here pairs with the release handling in the head handler; the wheel
        // does not open in build mode, with a screen open or before a player exists.
        if (HywInputRouter.isActiveEvent(HotKeyManager.getCommandWheelKey(), inputKey, action)
                && action == GLFW.GLFW_PRESS
                && !HotKeyManager.isBuildModeEnabled()
                && minecraft.screen == null
                && minecraft.player != null) {
            CommandWheelHandler.getInstance().openCommandWheel();
        }
    }
}
