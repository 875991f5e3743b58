/*
 * Turns mouse input into freecam unit control: while freecam is on, button presses go first to the
 * on-screen button overlay, then to either structure placement or unit selection and command
 * confirmation, and finally to the move-key handler, after which the original press handling is
 * cancelled. Scrolling changes the camera speed multiplier unless the command wheel is open, and
 * mouse grabbing is blocked when freecam asks for it. Commands pick along the camera up to
 * pickRange and send packets through ClientPacketHandler. HotKeyManager's current active command
 * string, where "" means none, and its queue mode are shared state across the handlers. Press and
 * click timestamps kept in this instance tell clicks from drags and detect double clicks.
 */
package minelio.hundred_years_war.freecam.mixins;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1496;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5250;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.blocks.BaseStructureCoreBlockEntity;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.freecam.ui.UIButtonOverlay;
import minelio.hundred_years_war.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.structure.BuildModeHandler;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public class MouseHandlerMixin {

    /**
     * Shadowed field of the target class; onCustomPress compares the press event's window with a
     * value reached through it and requires its field_1755 to be null before intercepting
     * anything.
     */
    @Shadow @Final private class_310 field_1779;
    @Shadow private boolean field_1783;

    /**
     * Wall-clock milliseconds of the last select-key press that started a box selection; the
     * release compares against it to tell a click from a drag.
     */
    @Unique
    private long leftMousePressTime = 0;

    /**
     * Time of the previous single-click attempt, used for double-click detection; it is updated on
     * every attempt, even when nothing is hit.
     */
    @Unique
    private long lastClickTime = 0;
    /**
     * Milliseconds; serves both as the longest press still counted as a click and as the longest
     * gap between two clicks counted as a double click.
     */
    @Unique
    private static final long DOUBLE_CLICK_THRESHOLD = 200;

    /**
     * Reach passed to every camera pick in this mixin.
     */
    @Unique
    private final int pickRange = 200;



    /**
     * Runs before the original press handler; with freecam on, the original handler is cancelled
     * for every button, even one no branch below reacts to.
     */
    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void onCustomPress(long window, int button, int action, int mods, CallbackInfo ci) {
        if (this.field_1779.method_22683().method_4490() == window && this.field_1779.field_1755 == null) {

            if (Freecam.isEnabled()) {
                // 先检查是否点击了UI按钮
                if (button == 0 && action == 1) { // 左键按下
                    // A left press on the overlay is checked first so that a UI button click never
                    // also starts a selection or issues a command.
                    double mouseX = ((class_312) (Object) this).method_1603();
                    double mouseY = ((class_312) (Object) this).method_1604();

                    if (UIButtonOverlay.handleClick(mouseX, mouseY)) {
                        ci.cancel(); // UI处理了点击，阻止继续处理
                        return;
                    }
                }

                // The select key places a structure in build mode and selects or confirms commands
                // otherwise, never both on one press.
                if (BuildModeHandler.isBuildModeEnabled()){
                    handleBuildModeAction(action,button,ci);
                }
                else{
                    handleSelectAndConfirmAction(action,button,ci);
                }

                // Runs for every button whichever branch ran above, because it filters for the
                // move key itself.
                handleMoveAndCancelAction(action,button);
                ci.cancel();
            }

        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void onCustomScroll(long window, double xoffset, double yoffset, CallbackInfo ci) {
        // Only intercepts while freecam is on; otherwise scrolling is untouched.
        if (Freecam.isEnabled()) {
            // 在轮盘打开时禁用标准滚动功能
            if (CommandWheelHandler.getInstance().isWheelOpen()) {
                // Returns without cancelling, so the original scroll handling still runs while the
                // wheel is open.
                return; // 不处理标准滚轮事件
            }
            // 滚轮调整速度倍率，限制在0.1到5之间
            Freecam.setSpeedMultiplier(Freecam.getSpeedMultiplier() + (yoffset * 0.1));
            Freecam.setSpeedMultiplier(Math.max(0.1d, Math.min(Freecam.getSpeedMultiplier(), 5d)));
            ci.cancel();
        }
    }

    /**
     * Handles the move key: a press clears any pending command and starts camera roll; a release
     * either ends a rotate drag by putting the cursor back where it was saved, or, with no pending
     * command, issues a move order at the cursor.
     */
    @Unique
    private void handleMoveAndCancelAction( int action, int button){

        if (button == ((KeyMappingAccessor) HotKeyManager.getMoveCommandKey()).getKey().method_1444()) {
            if (action == GLFW.GLFW_PRESS) {
                // 如果当前有活动的命令状态，按下移动键则取消这个状态
                if (!Objects.equals(HotKeyManager.getCurrentActive(), "")) {
                    HotKeyManager.setCurrentActive("");
                }
                Freecam.setCamRollHoldTicks(1); // reset roll hold ticks to 1
            } else if (action == GLFW.GLFW_RELEASE ) {
                Freecam.setCamRollHoldTicks(0); // stop rolling

                // 恢复鼠标位置的逻辑
                if (Freecam.isRotateCamera()) {
                    // The cursor is put back at the saved position before the rotate handler is
                    // deactivated, so the view resumes from where the drag began.
                    Freecam.MC.field_1729.method_1610();
                    GLFW.glfwSetCursorPos(class_310.method_1551().method_22683().method_4490(),
                            Freecam.getLastMouseX(), Freecam.getLastMouseY());
                    Freecam.deactivateRotateHandler();
                }
                // 移动指令
                else if (Objects.equals(HotKeyManager.getCurrentActive(), "")){
                    // Because the press branch cleared the pending command, a move-key press and
                    // release without camera rotation ends here and sends a move.
                    sendMoveCommand();
                }
            }
        }

    }

    /**
     * Handles the select key outside build mode: a press either confirms the pending command for
     * the current selection or begins a new box selection, and a release runs click selection and
     * closes the box.
     */
    @Unique
    private void handleSelectAndConfirmAction(int action, int button, CallbackInfo ci){
        if (button == ((KeyMappingAccessor) HotKeyManager.getSelectCommandKey()).getKey().method_1444()){
            double mouseX = Freecam.MC.field_1729.method_1603();
            double mouseY = Freecam.MC.field_1729.method_1604();

            SelectionHandler selectionHandler = SelectionHandler.getInstance();

            if (action == GLFW.GLFW_PRESS)  {
                // 如果已经有选中的实体，并且有活动的命令状态，则发送该命令而不是新建选择框
                if (selectionHandler.hasSelectedEntities() && !Objects.equals(HotKeyManager.getCurrentActive(), "")) {
                    // 根据当前活动的命令状态执行不同的命令
                    if (Objects.equals(HotKeyManager.getCurrentActive(), "attack"))
                        sendMoveAttackCommand();
                    else if (Objects.equals(HotKeyManager.getCurrentActive(), "patrol"))
                        sendPatrolPointCommand();
                    else if (Objects.equals(HotKeyManager.getCurrentActive(), "bombard"))
                        sendBombardCommand();
                    // 重置状态
                    if (!HotKeyManager.getQueueMode()) {
                        // In queue mode the command stays active, so further clicks add more
                        // orders of the same kind.
                        HotKeyManager.setCurrentActive("");
                    }
                } else {
                    // 记录左键按下的时间
                    leftMousePressTime = System.currentTimeMillis();
                    // 正常的框选逻辑
                    selectionHandler.startSelection(mouseX, mouseY);

                    // Outside queue mode a new selection replaces the old one; block entities are
                    // unflagged before the list is cleared so none remain marked as selected.
                    if (!HotKeyManager.getQueueMode()) {
                        for (class_2586 blockEntity : SelectionHandler.getInstance().getSelectedBlockEntities()) {
                            if (blockEntity instanceof BaseStructureCoreBlockEntity) {
                                ((BaseStructureCoreBlockEntity)blockEntity).setSelected(false);
                            }
                        }
                        SelectionHandler.getInstance().getSelectedBlockEntities().clear();
                        SelectionHandler.getInstance().getSelectedEntities().clear();
                    }

                    ci.cancel(); // 手动取消父类可能的实现
                }
            } else if (action == GLFW.GLFW_RELEASE)  {

                long currentTime = System.currentTimeMillis();
                // Example: a press at 1000 ms and a release at 1150 ms give 150, under 200, so the
                // release counts as a click and a single-unit pick runs before any box is closed.
                long pressDuration = currentTime - leftMousePressTime;

                // 检查是否为单击（按下时间小于阈值）
                if (pressDuration < DOUBLE_CLICK_THRESHOLD) {
                    // 执行单击选择逻辑
                    handleSingleSelection();
                }
                // The box is closed after the single selection, so both can apply on the same
                // release.
                if (selectionHandler.isSelecting()) {
                    selectionHandler.endSelection();
                    ci.cancel(); // 手动取消父类可能的实现
                }
            }
        }

    }

    /**
     * In build mode a select-key press sends the placement with its center, template and rotation;
     * releases are ignored here, and the move-key handling still runs afterwards.
     */
    @Unique
    private void handleBuildModeAction(int action, int button, CallbackInfo ci) {
        if (button == ((KeyMappingAccessor) HotKeyManager.getSelectCommandKey()).getKey().method_1444()) {
            if (action == GLFW.GLFW_PRESS) {
                // 发送建造命令到服务器，包含当前建造模式的位置、模板和旋转信息
                ClientPacketHandler.sendBuildCommandPacket(BuildModeHandler.getCenterPosition(),
                        BuildModeHandler.getActiveTemplate(), BuildModeHandler.getRotation());
                
                // 取消后续处理
                ci.cancel();
            }
        }
    }


    @Unique
    private void sendPatrolPointCommand() {
        // Only a block hit sends a patrol point, with the queue flag passed along; the
        // confirmation message below is shown either way.
        class_239 result = Freecam.getFreeCamera().camPick(pickRange, 0f, true, false);

        if (result instanceof class_3965) {
            // 发送巡逻点数据包
            ClientPacketHandler.sendPatrolPointPacket(
                    (class_3965) result,
                    HotKeyManager.isQueueMode()
            );
        }
        // 使用国际化的消息发送
        assert class_310.method_1551().field_1724 != null;
        class_5250 defaultPart1 = class_2561.method_43471("msg.hyw.set");
        class_5250 greenPart = class_2561.method_43471("msg.hyw.patrol").method_27692(class_124.field_1078);
        class_5250 defaultPart2 = class_2561.method_43471("msg.hyw.point");
        // The message joins three translated parts with only the middle one formatted, and is
        // passed to method_7353 with true, like every confirmation in this mixin.
        class_5250 finalMessage = defaultPart1.method_10852(greenPart).method_10852(defaultPart2);
        class_310.method_1551().field_1724.method_7353(finalMessage, true);
    }

    /**
     * First tries an entity pick that skips puppets; an entity hit orders the selection to follow
     * that entity, while anything else sends a move packet with the regular pick result, queue
     * mode and formation mode. Both branches clear the pending command.
     */
    @Unique
    private void sendMoveCommand() {
        // 检查是否瞄准了实体
        class_239 result1 = Freecam.getFreeCamera().camPickIgnorePuppet(pickRange, 0f);

        if (result1 instanceof class_3966) {
            // 发送跟随目标数据包
            ClientPacketHandler.sendFollowTargetPacket(
                    (class_3966) result1,
                    HotKeyManager.isQueueMode()
            );
            HotKeyManager.setCurrentActive("");
            // 获取绿色的followTarget和command文本
            class_5250 followTarget = class_2561.method_43471("msg.hyw.followTarget")
                    .method_27692(class_124.field_1060);
            class_5250 command = class_2561.method_43471("msg.hyw.command");

            // 组合消息
            class_5250 message = class_2561.method_43471("msg.hyw.send")
                    .method_10852(followTarget)
                    .method_10852(command);

            // 发送消息
            assert class_310.method_1551().field_1724 != null;
            class_310.method_1551().field_1724.method_7353(message, true);
        } else {
            // 发送普通移动命令
            class_239 result2 = Freecam.getFreeCamera().camPick(pickRange, 0f, true, false);
            ClientPacketHandler.sendMoveCommandPacket(
                    result2,
                    HotKeyManager.isQueueMode(),
                    HotKeyManager.getFormationMode()
            );
            HotKeyManager.setCurrentActive("");
            // 使用国际化的消息发送
            assert class_310.method_1551().field_1724 != null;
            class_5250 defaultPart1 = class_2561.method_43471("msg.hyw.send");
            class_5250 greenPart = class_2561.method_43471("msg.hyw.move").method_27692(class_124.field_1060);
            class_5250 defaultPart2 = class_2561.method_43471("msg.hyw.command");
            class_5250 finalMessage = defaultPart1.method_10852(greenPart).method_10852(defaultPart2);
            class_310.method_1551().field_1724.method_7353(finalMessage, true);
        }
    }

    /**
     * Same two-step pick as sendMoveCommand, but with ignoreControlledEntities false: an entity
     * hit sends a target update, anything else a move-attack at the pick. It leaves the pending
     * command as it is; the caller resets it outside queue mode.
     */
    @Unique
    private void sendMoveAttackCommand() {

        // 检查是否瞄准了实体
        boolean ignoreControlledEntities = false;
        class_239 result1 = Freecam.getFreeCamera().camPickIgnorePuppet(pickRange, 0f, ignoreControlledEntities);

        if (result1 instanceof class_3966) {
            // 发送目标更新数据包
            ClientPacketHandler.sendTargetUpdatePacket(result1, HotKeyManager.isQueueMode());
            // 获取红色的attackTarget和command文本
            class_5250 attackTarget = class_2561.method_43471("msg.hyw.attackTarget")
                    .method_27692(class_124.field_1061);
            class_5250 command = class_2561.method_43471("msg.hyw.command");

            // 组合消息
            class_5250 message = class_2561.method_43471("msg.hyw.send")
                    .method_10852(attackTarget)
                    .method_10852(command);

            // 发送消息
            assert class_310.method_1551().field_1724 != null;
            class_310.method_1551().field_1724.method_7353(message, true);
        } else {
            // 发送普通移动攻击命令
            class_239 result2 = Freecam.getFreeCamera().camPick(pickRange, 0f, true, false, ignoreControlledEntities);
            ClientPacketHandler.sendMoveAttackCommandPacket(
                    result2,
                    HotKeyManager.isQueueMode(),
                    HotKeyManager.getFormationMode()
            );
            // 获取红色的moveAttack和command文本
            class_5250 moveAttack = class_2561.method_43471("msg.hyw.moveAttack")
                    .method_27692(class_124.field_1061);
            class_5250 command = class_2561.method_43471("msg.hyw.command");

            // 组合消息
            class_5250 message = class_2561.method_43471("msg.hyw.send")
                    .method_10852(moveAttack)
                    .method_10852(command);

            // 发送消息
            assert class_310.method_1551().field_1724 != null;
            class_310.method_1551().field_1724.method_7353(message, true);
        }
    }


    /**
     * Stops the mouse from being grabbed while freecam is on and its state says not to grab,
     * leaving the cursor free for the UI and selecting units.
     */
    @Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
    private void injectGrabMouse(CallbackInfo ci) {
        if (Freecam.isEnabled() && !Freecam.getShouldGrabMouse()){
            ci.cancel();
        }
    }



    /**
     * Selects one combat unit under the cursor, resolving mounts and riders, toggles it in queue
     * mode, and widens to every unit of the same type on Ctrl or a double click.
     */
    @Unique
    private void handleSingleSelection() {
        // 获取当前时间用于双击检测
        long currentTime = System.currentTimeMillis();
        // Measured before lastClickTime is overwritten at the end: clicks at 5000 and 5150 ms give
        // 150, under 200, so the second counts as a double click.
        long timeSinceLastClick = currentTime - lastClickTime;
        

        class_239 result = Freecam.getFreeCamera().camPickPrioritizePuppet(pickRange, 0f);
        // 检查是否选中实体
        class_746 player = class_310.method_1551().field_1724;
        // Only entity hits are handled; a block hit or a miss leaves the selection unchanged but
        // still updates lastClickTime.
        if (player != null && result.method_17783() == class_239.class_240.field_1331) {
            class_3966 entityHitResult = (class_3966) result;
            class_1297 hitEntity = entityHitResult.method_17782();
            class_1297 entityToSelect = null;
            
            // 情况1: 直接选中了BaseCombatEntity
            if (hitEntity instanceof BaseCombatEntity) {
                // 如果该实体骑乘着BaseCombatEntity，则选择其坐骑
                if (hitEntity.method_5854() != null && hitEntity.method_5854() instanceof BaseCombatEntity) {
                    // A combat unit riding another combat unit resolves to the one it rides.
                    entityToSelect = hitEntity.method_5854();
                } else {
                    // 否则选择这个实体
                    entityToSelect = hitEntity;
                }
            }
            // 情况2: 选中了马，检查马的乘客
            else if (hitEntity instanceof class_1496) {
                // Clicking a class_1496 selects its passenger only when that passenger is a
                // BaseCombatEntity; otherwise nothing is selected.
                class_1496 horseEntity = (class_1496) hitEntity;
                class_1297 passenger = horseEntity.method_31483();
                if (passenger instanceof BaseCombatEntity) {
                    entityToSelect = passenger;
                }
            }
                        
            // In queue mode, clicking a unit that is already selected deselects it; otherwise the
            // unit is added.
            if (entityToSelect != null && entityToSelect instanceof BaseCombatEntity) {
                // 如果是队列模式且实体已被选中，则取消选择
                if (HotKeyManager.getQueueMode() && 
                    SelectionHandler.getInstance().getSelectedEntities().contains(entityToSelect)) {
                    SelectionHandler.getInstance().getSelectedEntities().remove(entityToSelect);
                } else {
                    // 选中该实体
                    SelectionHandler.getInstance().getSelectedEntities().add(entityToSelect);
                }

                // 检查是否按住CTRL键或双击
                if (HotKeyManager.isCtrlMode() || timeSinceLastClick < DOUBLE_CLICK_THRESHOLD) {
                    // Ctrl+单击或双击：选择同类型的所有实体
                    SelectionHandler.getInstance().selectAllEntitiesOfSameType(entityToSelect);
                }
            }
        }
        
        // 更新上次点击时间
        lastClickTime = currentTime;
    }

    /**
     * Sends the position of the camera pick result whatever it hit, then shows the bombard
     * confirmation.
     */
    @Unique
    private void sendBombardCommand() {
        // 拾取方块位置
        class_239 result = Freecam.getFreeCamera().camPick(pickRange, 0f, true, false);
        ClientPacketHandler.sendBombardPositionPacket(result.method_17784());
        class_5250 message = class_2561.method_43471("msg.hyw.send")
                .method_10852(class_2561.method_43471("msg.hyw.bombard")
                        .method_27692(class_124.field_1061)
                ).method_10852(class_2561.method_43471("msg.hyw.command"));

        assert class_310.method_1551().field_1724 != null;
        class_310.method_1551().field_1724.method_7353(message,true);
    }
}
