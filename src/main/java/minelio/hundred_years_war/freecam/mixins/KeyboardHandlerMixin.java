/*
 * Intercepts every key event at the head of keyPress to run the command wheel and, while Freecam
 * is enabled and chat is not focused, to act on the mod's hotkeys and block keys outside an
 * allowed set. A second injection at the method's return closes the wheel when field_1678's
 * method_1569 reports false while the wheel key is still marked down. Both injections share the
 * commandWheelKeyDown flag. The allowed-key sets are rebuilt from the live bindings on every
 * event, so a rebind takes effect at once. Cancelling the callback stops the key from reaching the
 * rest of keyPress.
 */
package minelio.hundred_years_war.freecam.mixins;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.entity.entities.siege.SiegeMode;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.config.ModBindings;
import minelio.hundred_years_war.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.structure.BuildModeHandler;

@Environment(EnvType.CLIENT)
@Mixin(value = class_309.class, priority = 1)
public class KeyboardHandlerMixin {
    /**
     * Shadow of the target's field_1678. Every chat-focus and field_1755 check below reads through
     * it, and onKeyPressPost calls method_1569 on it.
     */
    @Shadow
    @Final
    private class_310 field_1678;

    // 指令轮按键状态跟踪
    private boolean commandWheelKeyDown = false;

    /**
     * Runs before the original keyPress body. The wheel step never cancels, so the wheel key still
     * goes on to the filters below. In rotate-camera mode it is then blocked, but only after the
     * wheel has already been opened or closed. The order matters: wheel first, then the
     * rotate-camera filter, then the hotkeys and the general filter.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void onKeyPress(long window, int key, int scancode, int action, int mods, CallbackInfo ci) {
        // 指令轮处理 - 优先级最高，在所有其他处理之前
        int commandWheelKey = ((KeyMappingAccessor) HotKeyManager.getCommandWheelKey()).getKey().method_1444();
        if (key == commandWheelKey) {
            // commandWheelKeyDown makes this edge-triggered. GLFW sends action 2 for held-key
            // repeats, which matches neither branch, and a second press while the flag is set is
            // ignored. So the wheel opens once per press, and a release only closes a wheel this
            // handler opened.
            if (action == 1 && !commandWheelKeyDown) { // 按下
                commandWheelKeyDown = true;
                CommandWheelHandler.getInstance().openCommandWheel();
            } else if (action == 0 && commandWheelKeyDown) { // 释放
                commandWheelKeyDown = false;
                CommandWheelHandler.getInstance().closeCommandWheel();
            }
        }

        // 屏蔽除了关键指令外的所有按键
        if (Freecam.isEnabled() && Freecam.isRotateCamera() && !((ChatComponentInvoker) field_1678.field_1705.method_1743()).invokeIsChatFocused()) {
            // 旋转镜头模式 - 只保留移动相关按键和相机切换按键
            IntSet rotateCameraModeAllowed = collectRotateCameraModeAllowedKeys();
            // The key is blocked only if it is outside the reduced set, chat is not focused and
            // field_1755 is null. Otherwise it continues, and because the next block requires
            // isRotateCamera to be false, an allowed key goes straight on to the original
            // handling.
            if (!rotateCameraModeAllowed.contains(key) && !((ChatComponentInvoker) field_1678.field_1705.method_1743()).invokeIsChatFocused() && field_1678.field_1755 == null) {
                ci.cancel();
                return; // 不允许的按键被拦截后直接返回，不执行后续逻辑
            }
        }

        // 如果处于自由视角模式但不是旋转镜头模式，执行原有的按键过滤逻辑
        if (Freecam.isEnabled() && !Freecam.isRotateCamera() && !((ChatComponentInvoker) field_1678.field_1705.method_1743()).invokeIsChatFocused()) {
            // The hotkey shortcuts are skipped while the roll-button hold ticks are positive, so
            // keys then meet only the general filter. Each shortcut reacts only to action 1, so
            // repeats and releases of the same keys fall through to that filter. The filter lets
            // them pass, because every one of these hotkeys is in collectAllowedKeys.
            if (Freecam.getCamRollButtonHoldTicks() <= 0) {
                // 队伍颜色模式切换按键直接在这里处理
                if (key == ((KeyMappingAccessor) HotKeyManager.getTeamColorToggleKey()).getKey().method_1444() && action == 1) {
                    HotKeyManager.toggleTeamColorMode();
                    ci.cancel();
                    return;
                }
                // 阵型模式切换按键直接在这里处理
                if (key == ((KeyMappingAccessor) HotKeyManager.getFormationToggleKey()).getKey().method_1444() && action == 1) {
                    HotKeyManager.toggleFormationMode();
                    ci.cancel();
                    return;
                }
                // 攻击指令按键直接在这里处理
                if (key == ((KeyMappingAccessor) HotKeyManager.getAttackCommandKey()).getKey().method_1444() && action == 1 && SelectionHandler.getInstance().hasSelectedEntities()) {
                    HotKeyManager.setCurrentActive("attack");
                    class_5250 message = class_2561.method_43471("msg.hyw.action").method_10852(class_2561.method_43471("msg.hyw.attack").method_27692(class_124.field_1061));
                    assert class_310.method_1551().field_1724 != null;
                    class_310.method_1551().field_1724.method_7353(message, true);
                    ci.cancel();
                    return;
                }
                // 旋转模板按键直接在这里处理
                if (key == ((KeyMappingAccessor) HotKeyManager.getRotateTemplateKey()).getKey().method_1444() && action == 1 && BuildModeHandler.isBuildModeEnabled()) {
                    BuildModeHandler.rotateStructure();
                    ci.cancel();
                    return;
                }
                // 防御指令按键处理
                if (key == ((KeyMappingAccessor) HotKeyManager.getHoldCommandKey()).getKey().method_1444() && action == 1 && SelectionHandler.getInstance().hasSelectedEntities()) {
                    // Hold is sent at once with the current queue-mode flag. Cancel below sends
                    // its packet with false instead.
                    ClientPacketHandler.sendCommandPacket("hold", HotKeyManager.getQueueMode());
                    class_5250 message = class_2561.method_43471("msg.hyw.send")
                        .method_10852(class_2561.method_43471("msg.hyw.hold").method_27692(class_124.field_1078))
                        .method_10852(class_2561.method_43471("msg.hyw.command"));
                    assert class_310.method_1551().field_1724 != null;
                    class_310.method_1551().field_1724.method_7353(message, true);
                    ci.cancel();
                    return;
                }
                // 巡逻指令按键处理
                if (key == ((KeyMappingAccessor) HotKeyManager.getPatrolToggleKey()).getKey().method_1444() && action == 1 && SelectionHandler.getInstance().hasSelectedEntities()) {
                    HotKeyManager.setCurrentActive("patrol");
                    class_5250 message = class_2561.method_43471("msg.hyw.action").method_10852(class_2561.method_43471("msg.hyw.patrol").method_27692(class_124.field_1078));
                    assert class_310.method_1551().field_1724 != null;
                    class_310.method_1551().field_1724.method_7353(message, true);
                    ci.cancel();
                    return;
                }
                // 取消指令处理
                if (key == ((KeyMappingAccessor) HotKeyManager.getCancelCommandKey()).getKey().method_1444() && action == 1 && SelectionHandler.getInstance().hasSelectedEntities()) {
                    ClientPacketHandler.sendCommandPacket("cancel", false);
                    // After the cancel packet is sent, the local selection rendering is cleared as
                    // well.
                    SelectionHandler.clearAllRendering();
                    class_5250 message = class_2561.method_43471("msg.hyw.action").method_10852(class_2561.method_43471("msg.hyw.cancel").method_27692(class_124.field_1080));
                    assert class_310.method_1551().field_1724 != null;
                    class_310.method_1551().field_1724.method_7353(message, true);
                    ci.cancel();
                    return;
                }
                // 攻城模式切换：多数已开启则关闭，否则开启
                if (key == ((KeyMappingAccessor) HotKeyManager.getSiegeModeToggleKey()).getKey().method_1444() && action == 1 && SelectionHandler.getInstance().hasSelectedEntities()) {
                    // Majority vote over the selected entities that implement SiegeMode, where
                    // each counts 1 if enabled and 0 if not. For 2 of 3 enabled the average is
                    // 0.67, so the state is true and disable is sent. For 1 of 2 the average is
                    // exactly 0.5, which is also true, so a tie disables. With no SiegeMode
                    // entities, orElse gives 0.0, the state is false and enable is sent.
                    boolean currentState = SelectionHandler.getInstance().getSelectedEntities().stream()
                            .filter(entity -> entity instanceof SiegeMode)
                            .map(entity -> (SiegeMode) entity)
                            .mapToInt(mode -> mode.isSiegeModeEnabled() ? 1 : 0)
                            .average()
                            .orElse(0.0) >= 0.5;

                    ClientPacketHandler.sendSiegeModeTogglePacket(!currentState);

                    class_5250 message = class_2561.method_43471("msg.hyw.action")
                            .method_10852(class_2561.method_43471("msg.hyw.siegeMode")
                                    .method_10852(class_2561.method_43471(!currentState ? "msg.hyw.true" : "msg.hyw.false").method_27692(!currentState ? class_124.field_1060 : class_124.field_1061)));
                    assert class_310.method_1551().field_1724 != null;
                    class_310.method_1551().field_1724.method_7353(message, true);
                    ci.cancel();
                    return;
                }

                // 炮击指令按键处理
                if (key == ((KeyMappingAccessor) HotKeyManager.getBombardPositionKey()).getKey().method_1444() && action == 1 && SelectionHandler.getInstance().hasSelectedEntities()) {
                    HotKeyManager.setCurrentActive("bombard");
                    class_5250 message = class_2561.method_43471("msg.hyw.action").method_10852(class_2561.method_43471("msg.hyw.bombard").method_27692(class_124.field_1061));
                    assert class_310.method_1551().field_1724 != null;
                    class_310.method_1551().field_1724.method_7353(message, true);
                    ci.cancel();
                    return;
                }
                // 数字键0-9的直接处理
                if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9 && action == GLFW.GLFW_PRESS) {
                    // GLFW_KEY_1 is one above GLFW_KEY_0, so this equals key - GLFW_KEY_0: the 0
                    // key gives 0 and the 5 key gives 5.
                    int numberPressed = key - GLFW.GLFW_KEY_1 + 1; // 转换为0-9的数字

                    // HotKeyManager's ctrl mode decides whether the digit creates a squad or
                    // selects one. The same digit goes into the packet and the message.
                    if (HotKeyManager.isCtrlMode()) {
                        // 在编队模式下，CTRL+数字键直接编队
                        ClientPacketHandler.sendSquadCreatePacket(numberPressed);

                        // 显示编队成功消息
                        class_5250 squadMessage = class_2561.method_43469("msg.hyw.squadCreated", new Object[]{numberPressed})
                                .method_27692(class_124.field_1060);
                        assert class_310.method_1551().field_1724 != null;
                        class_310.method_1551().field_1724.method_7353(squadMessage, true);
                    } else {
                        // 在普通模式下，直接按数字键切换选择相应队伍
                        ClientPacketHandler.sendSelectSquadPacket(numberPressed);

                        // 显示选择成功消息
                        class_5250 selectMessage = class_2561.method_43469("msg.hyw.squadSelected", new Object[]{numberPressed})
                                .method_27692(class_124.field_1060);
                        assert class_310.method_1551().field_1724 != null;
                        class_310.method_1551().field_1724.method_7353(selectMessage, true);
                    }

                    ci.cancel();
                    return;
                }
            }
            
            // 其他按键过滤逻辑 - 使用动态收集的按键列表
            IntSet allowed = collectAllowedKeys();
            // Anything outside the allowed set is swallowed, again unless chat is focused or
            // field_1755 is non-null; in those cases every key still gets through.
            if (!allowed.contains(key) && !((ChatComponentInvoker) field_1678.field_1705.method_1743()).invokeIsChatFocused() && field_1678.field_1755 == null) {
                ci.cancel();
            }
        }
    }
    
    /**
     * 动态收集所有允许的按键
     */
    private static IntSet collectAllowedKeys() {
        // A fresh set is built on each call from the current bindings. Two actions bound to the
        // same key simply collapse into one entry.
        IntSet keys = new IntOpenHashSet();
        
        // ESC 键用于关闭菜单
        keys.add(256);
        
        // F1-F12 功能键
        keys.add(290); // F1
        keys.add(291); // F2
        keys.add(292); // F3
        keys.add(293); // F4
        keys.add(294); // F5
        keys.add(295); // F6
        keys.add(296); // F7
        keys.add(297); // F8
        keys.add(298); // F9
        keys.add(299); // F10
        keys.add(300); // F11
        keys.add(301); // F12
        
        // Mod 快捷键
        keys.add(ModBindings.getToggleKeyCode());
        keys.add(ModBindings.getTripodResetKeyCode());
        
        // Mod 热键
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
        add(keys, HotKeyManager.getSiegeModeToggleKey());
        add(keys, HotKeyManager.getBombardPositionKey());
        
        // Minecraft 原版按键 - 动态获取
        add(keys, class_310.method_1551().field_1690.field_1894);
        add(keys, class_310.method_1551().field_1690.field_1881);
        add(keys, class_310.method_1551().field_1690.field_1913);
        add(keys, class_310.method_1551().field_1690.field_1849);
        add(keys, class_310.method_1551().field_1690.field_1903);
        add(keys, class_310.method_1551().field_1690.field_1832);
        add(keys, class_310.method_1551().field_1690.field_1845);
        add(keys, class_310.method_1551().field_1690.field_1890);
        add(keys, class_310.method_1551().field_1690.field_1907);
        add(keys, class_310.method_1551().field_1690.field_1835);
        
        return keys;
    }
    
    /**
     * 动态收集旋转镜头模式下允许的按键
     */
    private static IntSet collectRotateCameraModeAllowedKeys() {
        // Narrower than collectAllowedKeys: it has no F-keys, none of the HotKeyManager hotkeys
        // (including the wheel key), and neither field_1907 nor field_1835.
        IntSet keys = new IntOpenHashSet();
        
        // ESC 键用于关闭菜单
        keys.add(256);
        
        // Mod 快捷键
        keys.add(ModBindings.getToggleKeyCode());
        keys.add(ModBindings.getTripodResetKeyCode());
        
        // Minecraft 原版按键 - 动态获取
        add(keys, class_310.method_1551().field_1690.field_1894);
        add(keys, class_310.method_1551().field_1690.field_1881);
        add(keys, class_310.method_1551().field_1690.field_1913);
        add(keys, class_310.method_1551().field_1690.field_1849);
        add(keys, class_310.method_1551().field_1690.field_1903);
        add(keys, class_310.method_1551().field_1690.field_1832);
        add(keys, class_310.method_1551().field_1690.field_1845);
        add(keys, class_310.method_1551().field_1690.field_1890);
        
        return keys;
    }
    
    /**
     * 辅助方法：将 KeyMapping 添加到集合
     */
    private static void add(IntSet set, class_304 km) {
        // Reads the bound key through KeyMappingAccessor. method_1444 then yields the int code
        // that onKeyPress compares with its key argument.
        set.add(((KeyMappingAccessor) km).getKey().method_1444());
    }

    /**
     * 在按键处理完成后,检查是否需要自动关闭指令轮
     */
    @Inject(method = "keyPress", at = @At("RETURN"))
    private void onKeyPressPost(long window, int key, int scancode, int action, int mods, CallbackInfo ci) {
        // 如果指令轮按键仍记为按下,但窗口已失去焦点,则自动关闭
        if (commandWheelKeyDown && !field_1678.method_1569()) {
            // Without this reset the flag would stay true if the release never arrives. The next
            // press would then fail the action 1 branch's check, and the wheel could not be
            // reopened.
            commandWheelKeyDown = false;
            CommandWheelHandler.getInstance().closeCommandWheel();
        }
    }
}
