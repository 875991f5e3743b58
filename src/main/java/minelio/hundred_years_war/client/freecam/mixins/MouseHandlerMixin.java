/*
 * Intercepts Minecraft's mouse input to drive an RTS-style free camera, hooking button presses,
 * scrolling, view turning and mouse grabbing. A press first passes through the compatibility layer
 * and the input router, either of which may consume it. The command wheel gets it next. Only then,
 * with free camera on and no screen open, do left, right, middle and bound command buttons become
 * UI clicks, unit selection, formation drags, camera rotation or server command packets. Selection
 * timing lives in two instance fields shared by the press and release paths. Each command sender
 * ray-picks from the free camera up to pickRange blocks and, once a target is accepted, shows a
 * coloured action-bar message.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.compat.OriginalFreecamCompat;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.formation.FormationDragHandler;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.BuildModeHUD;
import minelio.hundred_years_war.client.freecam.ui.UIButtonOverlay;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.packets.PlacedBuildingSyncPacket;

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {
    /**
     * The client instance that owns this handler. The press and scroll hooks compare the event's
     * window handle against its window, so events from any other window fall through untouched.
     */
    @Shadow
    @Final
    private Minecraft minecraft;
    @Shadow
    private boolean mouseGrabbed;

    /**
     * Time in ms of the last left press that started a box selection. The release path subtracts
     * it to tell a short click (under 200 ms) from a drag.
     */
    @Unique
    private long leftMousePressTime = 0L;
    /**
     * Time of the previous short click, updated whether or not a unit was hit. Two short clicks
     * within 200 ms count as a double click.
     */
    @Unique
    private long lastClickTime = 0L;
    /**
     * Used by two tests: a press held for less than this is treated as a click rather than a box
     * drag, and a click arriving within this long of the previous one selects all units of the
     * same type.
     */
    @Unique
    private static final long DOUBLE_CLICK_THRESHOLD = 200L; // 双击间隔
    /**
     * Maximum distance in blocks for every camera pick, building ray and sanitizer check in this
     * class.
     */
    @Unique
    private final int pickRange = 200;

    /**
     * Runs before vanilla press handling. Each early return after ci.cancel() means an earlier
     * layer owns the event, so the order below sets priority: pending choice, captured toggle,
     * toggle press, routing, command wheel, then free camera actions.
     */
    @Inject(method = "onPress(JIII)V", at = @At("HEAD"), cancellable = true)
    private void onCustomPress(long window, int button, int action, int mods, CallbackInfo ci) {
        // One key object is built and reused by the router, compatibility and hotkey checks, so
        // all of them compare the same mouse key.
        InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);
        if (window == this.minecraft.getWindow().getWindow()) {
            // Physical state is recorded for each event on the game window before any consumer can
            // cancel it. This keeps held-button tracking correct even for presses swallowed
            // further down.
            HywInputRouter.trackPhysicalEvent(inputKey, action);
        }
        if (window == minecraft.getWindow().getWindow()
                && minecraft.screen == null
                && OriginalFreecamCompat.handlePendingChoiceMousePress(button, action)) {
            ci.cancel();
            return;
        }

        // A toggle key captured earlier is swallowed for its whole press and release cycle. On
        // release the capture is dropped, so the next press of that key is handled normally again.
        if (window == minecraft.getWindow().getWindow()
                && OriginalFreecamCompat.shouldConsumeCapturedSharedToggle(inputKey)) {
            if (action == GLFW.GLFW_RELEASE) {
                OriginalFreecamCompat.releaseCapturedSharedToggle(inputKey);
            }
            ci.cancel();
            return;
        }

        if (window == minecraft.getWindow().getWindow()
                && action == GLFW.GLFW_PRESS
                && minecraft.screen == null
                && OriginalFreecamCompat.handleSharedTogglePress(inputKey)) {
            ci.cancel();
            return;
        }

        if (window == minecraft.getWindow().getWindow()) {
            // The middle button (GLFW button 2) in free camera with no screen open is reserved for
            // camera rotation, so it is kept out of hotkey routing.
            boolean dedicatedRtsCameraInput = Freecam.isEnabled() && minecraft.screen == null && button == 2;
            // The last argument tells the router whether owned bindings may fire: only when no
            // screen or loading overlay is shown and the button is not the reserved middle button.
            HywInputRouter.routeOwnedEvent(
                    inputKey,
                    action,
                    mods,
                    minecraft.screen == null && minecraft.getOverlay() == null && !dedicatedRtsCameraInput);
        }

        // 命令轮盘按键：松开时关闭轮盘，按下时打开轮盘。
        if (window == minecraft.getWindow().getWindow()
                && HywInputRouter.isActiveEvent(HotKeyManager.getCommandWheelKey(), inputKey, action)) {
            // Release is checked first so that a wheel opened by this key closes and takes the
            // event. If releaseCommandWheel reports nothing to close, the release falls through to
            // the later handling.
            if (action == GLFW.GLFW_RELEASE
                    && CommandWheelHandler.getInstance().releaseCommandWheel(CommandWheelHandler.OpenTrigger.COMMAND_WHEEL)) {
                ci.cancel();
                return;
            }
            // Opening needs a player and no screen, and is blocked in build mode, where the select
            // key picks buildings instead.
            if (action == GLFW.GLFW_PRESS
                    && !HotKeyManager.isBuildModeEnabled()
                    && minecraft.screen == null
                    && minecraft.player != null) {
                CommandWheelHandler.getInstance().openCommandWheel();
                ci.cancel();
                return;
            }
        }
        // 检查窗口有效性和当前是否处于自由相机模式
        if (minecraft.getWindow().getWindow() == window && minecraft.screen == null && Freecam.isEnabled()) {

            // 检测左键点击事件
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) {

                // 获取当前鼠标位置
                double mouseX = ((MouseHandler) (Object) this).xpos();
                double mouseY = ((MouseHandler) (Object) this).ypos();

                // 调用UIButtonOverlay处理点击事件
                if (UIButtonOverlay.handleClick(mouseX, mouseY)) {
                    ci.cancel();
                    return;
                }
            }
            // 处理选择和确认操作
            handleSelectAndConfirmAction(action, button, ci);
            // 处理移动和取消操作
            handleMoveAndCancelAction(action, button);
            ci.cancel();
        }
    }

    /**
     * Scrolling in free camera changes flight speed by 0.1 per unit of yoffset. For example, 1.0
     * plus one step up gives 1.1, shown as 110. The result is clamped, so 4.95 plus one step gives
     * 5.05, which is clamped to 5.0 and shown as 500.
     */
    @Inject(method = "onScroll(JDD)V", at = @At("HEAD"), cancellable = true)
    private void onCustomScroll(long window, double xoffset, double yoffset, CallbackInfo ci) {

        if (window == minecraft.getWindow().getWindow() && Freecam.isEnabled() && minecraft.screen == null) {
            // 右键命令轮盘打开时，让滚轮仅服务于轮盘选择。
            if (CommandWheelHandler.getInstance().isWheelOpen()) {
                // Returning without cancelling leaves both the scroll event and the speed
                // untouched.
                return;
            }
            double speedMultiplier = Freecam.getSpeedMultiplier() + yoffset * 0.1;
            speedMultiplier = Math.max(0.1, Math.min(speedMultiplier, 5.0)); // 限制范围在0.1到5.0之间
            Freecam.setSpeedMultiplier(speedMultiplier);

            // 显示提示消息
            if (minecraft.player != null) {
                // Shown on the action bar (second argument true) as the multiplier rounded to a
                // percentage.
                minecraft.player.displayClientMessage(Component.translatable("msg.hyw.rts_freecam.speed",
                        Math.round(speedMultiplier * 100)),
                        true);
            }

            // Cancelled only after the speed changed, so vanilla scroll handling runs in free
            // camera only while the wheel is open.
            ci.cancel();
        }
    }

    /**
     * Injected just before the LocalPlayer.turn call inside turnPlayer. Cancelling there skips
     * applying the mouse delta to the player's view while a pending mouse choice waits for input.
     */
    @Inject(method = "turnPlayer(D)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"), cancellable = true)
    private void freezeLookDuringPendingChoice(CallbackInfo ci) {
        if (OriginalFreecamCompat.isPendingMouseChoice()) {
            ci.cancel();
        }
    }

    /**
     * Called on each free camera press and release after selection handling. Covers right-release
     * suppression, middle-button camera rotation and the bound move key.
     */
    @Unique
    private void handleMoveAndCancelAction(int action, int button) {
        // When the compatibility layer has flagged it, the next right release is consumed. It
        // abandons any formation drag instead of issuing a move.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && action == GLFW.GLFW_RELEASE
                && OriginalFreecamCompat.consumeSuppressNextMoveCommandOnRtsRightRelease()) {
            FormationDragHandler.cancel();
            return;
        }

        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            // Starting rotation cancels any formation drag in progress, so that drag cannot finish
            // on a later release.
            if (action == GLFW.GLFW_PRESS) {
                FormationDragHandler.cancel();
                Freecam.startCameraControl();
            } else if (action == GLFW.GLFW_RELEASE) {
                // The roll hold counter is reset on every middle release, even when rotation was
                // not active.
                Freecam.setCamRollHoldTicks(0);
                if (Freecam.isRotateCamera()) {
                    // Ending rotation releases the mouse, moves the cursor back to the position
                    // Freecam saved, and calls onMove with that same position. This makes the
                    // handler's stored cursor position match the restored cursor before the rotate
                    // handler is turned off.
                    Freecam.MC.mouseHandler.releaseMouse();
                    double lastX = Freecam.getLastMouseX();
                    double lastY = Freecam.getLastMouseY();

                    GLFW.glfwSetCursorPos(Minecraft.getInstance().getWindow().getWindow(), lastX,
                            lastY);

                    ((MouseHandlerAccessor) Freecam.MC.mouseHandler).callOnMove(Freecam.MC.getWindow().getWindow(),
                            lastX, lastY);

                    Freecam.deactivateRotateHandler();
                }
            }
            return;
        }

        InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);
        // Buttons other than the middle one continue only when they match the move command binding
        // for this action.
        if (!HywInputRouter.isActiveEvent(HotKeyManager.getMoveCommandKey(), inputKey, action)) {
            return;
        }

        if (action == GLFW.GLFW_PRESS) {
            // A formation drag starts only outside build mode and with no pending command.
            // Otherwise the press does nothing and the release decides what happens.
            if (!HotKeyManager.isBuildModeEnabled()
                    && Objects.equals(HotKeyManager.getCurrentActive(), "")) {
                FormationDragHandler.begin();
            }
            return;
        }

        if (action == GLFW.GLFW_RELEASE) {
            // finish() returning true means the drag issued its own order, so no plain move is
            // sent.
            if (FormationDragHandler.finish()) {
                return;
            }

            // In build mode the move key only clears the active command.
            if (HotKeyManager.isBuildModeEnabled()) {
                HotKeyManager.setCurrentActive("");
                return;
            }

            // With a command pending, such as "attack", the move key acts as cancel and clears it.
            // Only when none is pending does it send a move order at the cursor.
            if (!Objects.equals(HotKeyManager.getCurrentActive(), "")) {
                HotKeyManager.setCurrentActive("");
            } else {
                sendMoveCommand();
            }
        }
    }

    /**
     * Handles the bound select key. In build mode a press picks a building. Otherwise a press
     * either executes the pending command or starts a box selection, and the release finishes the
     * click or the box.
     */
    @Unique
    private void handleSelectAndConfirmAction(int action, int button, CallbackInfo ci) {
        InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);
        if (!HywInputRouter.isActiveEvent(HotKeyManager.getSelectCommandKey(), inputKey, action)) {
            return;
        }

        double mouseX = Freecam.MC.mouseHandler.xpos();
        double mouseY = Freecam.MC.mouseHandler.ypos();
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        // Clicks over a build-mode HUD icon are left to the HUD; any other press ray-picks a
        // building. Releases do nothing in build mode.
        if (HotKeyManager.isBuildModeEnabled()) {
            if (action == GLFW.GLFW_PRESS) {
                if (BuildModeHUD.isMouseOverIcon(mouseX, mouseY)) {
                    return;
                }
                selectBuildingUnderCursor();
            }
            return;
        }

        if (action == GLFW.GLFW_PRESS) {
            // 有选中实体且已激活命令时，左键点击执行该命令
            if (selectionHandler.hasSelectedEntities() && !Objects.equals(HotKeyManager.getCurrentActive(), "")) {
                // An active name matching none of the branches below sends nothing, but it is
                // still cleared when queue mode is off.
                boolean isFormationFacing = Objects.equals(HotKeyManager.getCurrentActive(), "formation_facing");
                if (Objects.equals(HotKeyManager.getCurrentActive(), "attack")) {
                    sendMoveAttackCommand();
                } else if (Objects.equals(HotKeyManager.getCurrentActive(), "patrol")) {
                    sendPatrolPointCommand();
                } else if (Objects.equals(HotKeyManager.getCurrentActive(), "bombard")) {
                    sendBombardCommand();
                } else if (Objects.equals(HotKeyManager.getCurrentActive(), "unload")) {
                    sendUnloadCommand();
                } else if (Objects.equals(HotKeyManager.getCurrentActive(), "formation_facing")) {
                    sendFormationFacingCommand();
                }
                // Formation facing is cleared after one use even in queue mode. The other commands
                // stay active while queue mode is on, so several targets can be clicked in a row.
                if (isFormationFacing || !HotKeyManager.getQueueMode()) {
                    HotKeyManager.setCurrentActive("");
                }
            } else {
                // 正常左键选择行为
                leftMousePressTime = System.currentTimeMillis();
                // The press time is stored as the box starts, so the matching release can measure
                // how long the button was held.
                selectionHandler.startSelection(mouseX, mouseY);
                // Without queue mode a new click replaces the selection by clearing both selected
                // block entities and entities. In queue mode the existing selection is kept and
                // added to.
                if (!HotKeyManager.getQueueMode()) {
                    for (BlockEntity entity : SelectionHandler.getInstance().getSelectedBlockEntities()) {
                    }
                    SelectionHandler.getInstance().getSelectedBlockEntities().clear();
                    SelectionHandler.getInstance().getSelectedEntities().clear();
                }
                ci.cancel();
            }

        } else if (action == GLFW.GLFW_RELEASE) {
            // Time held since the last box-starting press. For example, a press at 1000 ms and a
            // release at 1150 ms give 150, which is under 200, so the release is also treated as a
            // single click.
            long pressDuration = System.currentTimeMillis() - leftMousePressTime;

            // 短按时调用单点选择方法
            if (pressDuration < DOUBLE_CLICK_THRESHOLD) {
                handleSingleSelection();
            }

            // 如果正在进行框选，完成框选并取消事件
            if (selectionHandler.isSelecting()) {
                // Both checks can run on one release: a short click picks the unit under the
                // cursor and also closes the box started by the press.
                selectionHandler.endSelection();
                ci.cancel();
            }
        }
    }

    /**
     * Sets a patrol waypoint. If the sanitizer rejects the pick, nothing is sent or shown. Only
     * block hits produce a packet, which carries the queue flag.
     */
    @Unique
    private void sendPatrolPointCommand() {
        HitResult result = Freecam.getFreeCamera().camPick(pickRange, 0, true, false);
        result = CommandPickSanitizer.sanitizeCommandHitResult(result, pickRange);
        if (result == null) {
            return;
        }
        // 如果拾取到方块，将命令发送到服务器
        if (result instanceof BlockHitResult blockHitResult) {
            ClientPacketHandler.sendPatrolPointPacket(blockHitResult, HotKeyManager.isQueueMode());
        }
        // 显示消息（带蓝色"patrol"）
        assert Minecraft.getInstance().player != null;
        MutableComponent defaultPart1 = Component.translatable("msg.hyw.set");
        MutableComponent greenPart = Component.translatable("msg.hyw.patrol").withStyle(ChatFormatting.BLUE);
        MutableComponent defaultPart2 = Component.translatable("msg.hyw.point");

        MutableComponent finalMessage = defaultPart1.append(greenPart).append(defaultPart2);

        Minecraft.getInstance().player.displayClientMessage(finalMessage, true);
    }

    /**
     * Move order. An entity under the cursor, with non-living entities included and the puppet
     * ignored, becomes a follow target. Otherwise the block pick is sent as a move destination.
     * Either way the active command is cleared.
     */
    @Unique
    private void sendMoveCommand() {
        // 首先尝试拾取实体
        HitResult result = Freecam.getFreeCamera().camPickIgnorePuppetIncludingNonLiving(pickRange, 0);

        // 如果拾取到实体 发送包含目标实体的移动命令
        if (result instanceof EntityHitResult entityHitResult) {
            // 调用ClientPacketHandler发送包含目标实体的移动命令包
            ClientPacketHandler.sendFollowTargetPacket(entityHitResult, HotKeyManager.isQueueMode());
            HotKeyManager.setCurrentActive("");

            // 显示消息
            MutableComponent message = Component.translatable("msg.hyw.send")
                    .append(Component.translatable("msg.hyw.followTarget").withStyle(ChatFormatting.GREEN))
                    .append(Component.translatable("msg.hyw.command"));
            assert Minecraft.getInstance().player != null;
            Minecraft.getInstance().player.displayClientMessage(message, true);
        } else {
            // 如果没拾取到实体，使用原有的方块拾取方式
            result = Freecam.getFreeCamera().camPick(pickRange, 0, true, false);

            // 调用ClientPacketHandler发送移动命令包
            ClientPacketHandler.sendMoveCommandPacket(result, HotKeyManager.isQueueMode());
            HotKeyManager.setCurrentActive("");

            // 显示消息（带绿色"move"）
            assert Minecraft.getInstance().player != null;
            MutableComponent defaultPart1 = Component.translatable("msg.hyw.send");
            MutableComponent greenPart = Component.translatable("msg.hyw.move").withStyle(ChatFormatting.GREEN);
            MutableComponent defaultPart2 = Component.translatable("msg.hyw.command");

            MutableComponent finalMessage = defaultPart1.append(greenPart).append(defaultPart2);

            Minecraft.getInstance().player.displayClientMessage(finalMessage, true);
        }
    }

    /**
     * Attack order. An entity under the cursor becomes a direct attack target; otherwise the
     * picked position is sent as an attack-move destination.
     */
    @Unique
    private void sendMoveAttackCommand() {
        // The same false flag is passed to both picks, so the entity pick and the block pick treat
        // controlled entities alike.
        boolean ignoreControlledEntities = false;
        HitResult result = Freecam.getFreeCamera().camPickIgnorePuppet(pickRange, 0, ignoreControlledEntities);

        // 如果拾取到实体 发送包含目标实体的攻击命令
        if (result instanceof EntityHitResult) {
            // 调用ClientPacketHandler发送包含目标实体的攻击命令包
            ClientPacketHandler.sendTargetUpdatePacket(result, HotKeyManager.isQueueMode());

            // 显示消息（带红色"attack"）
            MutableComponent message = Component.translatable("msg.hyw.send")
                    .append(Component.translatable("msg.hyw.attackTarget").withStyle(ChatFormatting.RED))
                    .append(Component.translatable("msg.hyw.command"));
            assert Minecraft.getInstance().player != null;
            Minecraft.getInstance().player.displayClientMessage(message, true);
        } else {
            // 如果没拾取到实体，使用原有的方块拾取方式
            result = Freecam.getFreeCamera().camPick(pickRange, 0, true, false, ignoreControlledEntities);
            // 调用ClientPacketHandler发送移动攻击命令包
            ClientPacketHandler.sendMoveAttackCommandPacket(result, HotKeyManager.isQueueMode());

            // 显示消息（带红色"moveAttack"）
            MutableComponent message = Component.translatable("msg.hyw.send")
                    .append(Component.translatable("msg.hyw.moveAttack").withStyle(ChatFormatting.RED))
                    .append(Component.translatable("msg.hyw.command"));
            assert Minecraft.getInstance().player != null;
            Minecraft.getInstance().player.displayClientMessage(message, true);
        }
    }

    /**
     * While free camera is on, vanilla mouse grabbing is blocked unless Freecam asks for it, which
     * leaves the cursor free for clicking units and UI.
     */
    @Inject(method = "grabMouse()V", at = @At("HEAD"), cancellable = true)
    private void injectGrabMouse(CallbackInfo ci) {
        if (Freecam.isEnabled()) {
            if (!Freecam.getShouldGrabMouse()) {
                ci.cancel();
            }
        }
    }

    /**
     * Called on short left releases. Resolves the unit under the cursor, then adds it to the
     * selection or toggles it off.
     */
    @Unique
    private void handleSingleSelection() {
        long currentTime = System.currentTimeMillis();
        long timeSinceLastClick = currentTime - lastClickTime;
        HitResult result = Freecam.getFreeCamera().camPickPrioritizePuppet(pickRange, 0);


        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // Only entity hits can select; block hits and misses just update the click time.
            if (result.getType() == HitResult.Type.ENTITY) {
                EntityHitResult entityHitResult = (EntityHitResult) result;
                Entity hitEntity = entityHitResult.getEntity();

                // Check for BaseCombatEntity (including vehicles)
                Entity entityToSelect = null;
                // A combat entity riding another combat entity selects the one it rides, so
                // clicking the rider selects its vehicle.
                if (hitEntity instanceof BaseCombatEntity) {
                    // Direct hit on BaseCombatEntity
                    if (hitEntity.getVehicle() != null && hitEntity.getVehicle() instanceof BaseCombatEntity vehicle) {
                        entityToSelect = vehicle;
                    } else {
                        entityToSelect = hitEntity;
                    }
                } else if (hitEntity instanceof AbstractHorse) {
                    // If we hit a horse, check if it has a BaseCombatEntity passenger
                    AbstractHorse horseEntity = (AbstractHorse) hitEntity;
                    // Clicking a horse selects its first passenger when that passenger is a combat
                    // entity. A horse with no such rider selects nothing.
                    Entity passenger = horseEntity.getFirstPassenger();
                    if (passenger instanceof BaseCombatEntity) {
                        entityToSelect = passenger;
                    }
                }

                if (entityToSelect != null &&
                        (entityToSelect instanceof BaseCombatEntity)) {
                    SelectionHandler selectionHandler = SelectionHandler.getInstance();
                    BaseCombatEntity combatEntity = (BaseCombatEntity) entityToSelect;
                    // In queue mode, clicking an already selected unit deselects it. Otherwise the
                    // unit is added through addEntityWithFormation.
                    if(HotKeyManager.getQueueMode() && selectionHandler.getSelectedEntities().contains(entityToSelect)){
                        selectionHandler.removeEntityWithFormation(combatEntity);
                    } else {
                        selectionHandler.addEntityWithFormation(combatEntity);
                    }
                    // Ctrl mode or a second click within 200 ms extends the selection to all units
                    // of the same type. For example, clicks at 5000 and 5150 ms are 150 ms apart,
                    // which qualifies.
                    if (HotKeyManager.isCtrlMode() || timeSinceLastClick < DOUBLE_CLICK_THRESHOLD) {
                        SelectionHandler.getInstance().selectAllEntitiesOfSameType(entityToSelect);
                    }
                }
            }
        }

        // Updated on every call, even when nothing was hit, so a double click is measured from the
        // previous click rather than from the previous successful selection.
        lastClickTime = currentTime;
    }

    /**
     * Build-mode click. Casts a ray from the camera position along the cursor's world-space
     * direction, up to 200 blocks. A hit building becomes the rendered selection, a miss clears it
     * with null, and a status request is sent only for a hit.
     */
    @Unique
    private void selectBuildingUnderCursor() {
        PlacedBuildingRenderer renderer = PlacedBuildingRenderer.getInstance();
        Vec3 origin = Freecam.MC.gameRenderer.getMainCamera().getPosition();
        Vec3 direction = SelectionHandler.getInstance().screenToWorld(Freecam.MC.mouseHandler.xpos(), Freecam.MC.mouseHandler.ypos(), Freecam.MC);
        PlacedBuildingSyncPacket.BuildingData building = renderer.getBuildingAlongRay(origin, direction, pickRange);
        renderer.setSelectedBuildingId(building != null ? building.buildingId : null);
        if (building != null) {
            ClientPacketHandler.sendBuildingStatusRequest(building.buildingId);
        }
    }

    /**
     * Bombard target. A block hit is converted to the block's centre, so block (10, 64, -3)
     * becomes (10.5, 64.5, -2.5); other results use the exact hit point. A pick rejected by the
     * sanitizer sends nothing, and no queue flag is sent for this command.
     */
    @Unique
    private void sendBombardCommand() {
        HitResult result = Freecam.getFreeCamera().camPick(pickRange, 0, true, false);
        result = CommandPickSanitizer.sanitizeCommandHitResult(result, pickRange);
        if (result == null) {
            return;
        }
        Vec3 targetPosition;
        // The MISS check matters because a block pick that hits nothing still returns a
        // BlockHitResult, located at the end of the ray.
        if (result instanceof BlockHitResult blockHitResult && blockHitResult.getType() != HitResult.Type.MISS) {
            // 优先取方块坐标
            BlockPos blockPos = blockHitResult.getBlockPos();
            targetPosition = new Vec3(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5);
        } else {
            // 取命中点坐标
            targetPosition = result.getLocation();
        }
        ClientPacketHandler.sendBombardPositionPacket(targetPosition);
        // 显示消息（带红色"bombard"）
        MutableComponent message = Component.translatable("msg.hyw.send")
                .append(Component.translatable("msg.hyw.bombard").withStyle(ChatFormatting.RED))
                .append(Component.translatable("msg.hyw.command"));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);
    }

    /**
     * Unload target, chosen by the same centre-or-hit-point rule and sanitizer rejection as
     * bombard. It sends only the position, with no queue flag.
     */
    @Unique
    private void sendUnloadCommand() {
        HitResult result = Freecam.getFreeCamera().camPick(pickRange, 0, true, false);
        result = CommandPickSanitizer.sanitizeCommandHitResult(result, pickRange);
        if (result == null) {
            return;
        }
        Vec3 targetPosition;
        if (result instanceof BlockHitResult blockHitResult && blockHitResult.getType() != HitResult.Type.MISS) {
            // 优先取方块坐标
            BlockPos blockPos = blockHitResult.getBlockPos();
            targetPosition = new Vec3(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5);
        } else {
            // 取命中点坐标
            targetPosition = result.getLocation();
        }

        ClientPacketHandler.sendUnloadPassengersPacket(targetPosition);
        // 显示消息（带黄色"unload passengers"）
        MutableComponent message = Component.translatable("msg.hyw.send")
                .append(Component.translatable("msg.hyw.unloadpassengers").withStyle(ChatFormatting.YELLOW))
                .append(Component.translatable("msg.hyw.command"));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);
    }

    /**
     * Sets the direction units face, using the same centre-or-hit-point rule but without the
     * sanitizer. The queue flag is passed along with the position.
     */
    @Unique
    private void sendFormationFacingCommand() {
        HitResult result = Freecam.getFreeCamera().camPick(pickRange, 0, true, false);
        Vec3 targetPosition;
        if (result instanceof BlockHitResult blockHitResult && blockHitResult.getType() != HitResult.Type.MISS) {
            BlockPos blockPos = blockHitResult.getBlockPos();
            targetPosition = new Vec3(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5);
        } else {
            targetPosition = result.getLocation();
        }
        ClientPacketHandler.sendFormationFacingUpdatePacket(targetPosition, HotKeyManager.isQueueMode());

        MutableComponent message = Component.translatable("msg.hyw.send")
                .append(Component.translatable("msg.hyw.formationFacing").withStyle(ChatFormatting.YELLOW))
                .append(Component.translatable("msg.hyw.command"));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);
    }

}
