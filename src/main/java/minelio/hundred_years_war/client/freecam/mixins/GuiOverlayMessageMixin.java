/*
 * Counts identical action-bar messages that arrive in a row and shows the repeat count as a gray
 * suffix. Each call to setOverlayMessage compares the message's plain text with the previous one,
 * which is kept in static fields. If the text matches and arrives within three seconds of the last
 * message, the count goes up, a copy with the suffix is written straight into the shadowed overlay
 * fields, and the vanilla method is cancelled. Any other message resets the count and passes
 * through unchanged. With the config option off, the state is cleared and vanilla runs as usual.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.config.ClientModConfig;

/**
 * 拦截 Actionbar 消息，实现重复消息计数功能
 * 当相同消息连续显示时，在消息后附加重复次数
 */
@Mixin(Gui.class)
public class GuiOverlayMessageMixin {

    // 计数功能相关变量
    private static String lastBaseMessage = null;
    private static Component lastComponent = null;
    /**
     * Starts at 1 for a message seen once, so the first repeat displays 2.
     */
    private static int messageCount = 1;
    private static long lastMessageTime = 0;
    private static final long MESSAGE_TIMEOUT = 3000; // 3秒超时

    @Shadow private Component overlayMessageString;
    @Shadow private int overlayMessageTime;

    /**
     * 拦截 Actionbar 消息显示方法
     * 实现重复消息计数功能
     * 使用 CallbackInfo 而不是 CallbackInfoReturnable，因为 setOverlayMessage 是 void 方法
     */
    @Inject(method = "setOverlayMessage(Lnet/minecraft/network/chat/Component;Z)V",
            at = @At("HEAD"), cancellable = true)
    private void onSetOverlayMessage(Component pMessage, boolean pAnimateColor, CallbackInfo ci) {
        // Resetting here means that turning the option back on starts a fresh run instead of
        // continuing an old count.
        if (!ClientModConfig.isRepeatedMessageCounterEnabled()) {
            // 功能禁用时，重置计数状态
            resetMessageCounter();
            return;
        }

        // lastMessageTime starts at 0, so the first message always falls past the timeout. It is
        // refreshed by every handled message, so the 3000 ms window runs from the latest message,
        // not the first. For example, messages at 0.0 s, 2.5 s and 5.0 s all count as one run, and
        // the third shows 3.
        long currentTime = System.currentTimeMillis();
        String currentMessage = pMessage.getString();

        // 检查消息超时
        if (currentTime - lastMessageTime > MESSAGE_TIMEOUT) {
            // 超时，重置计数
            messageCount = 1;
            lastBaseMessage = null;
            lastComponent = null;
        }

        // The comparison uses getString, so two messages whose text differs only in style still
        // count as a repeat.
        if (lastBaseMessage != null && currentMessage.equals(lastBaseMessage)) {
            messageCount++;

            // 创建带计数后缀的新消息
            MutableComponent countedMessage = pMessage.copy();
            // 使用 translatable 组件来支持国际化，计数后缀使用灰色显示
            countedMessage.append(
                    Component.translatable("message.hundred_years_war.creative_summon_state.count", messageCount)
                            .withStyle(ChatFormatting.GRAY)
            );

            // 直接设置字段，绕过方法调用
            this.overlayMessageString = countedMessage;
            // The vanilla body is cancelled below, so for a repeat these two writes are the only
            // update to the shown text and to how long it stays up.
            this.overlayMessageTime = 60; // 设置显示时间

            lastMessageTime = currentTime;
            lastComponent = pMessage;

            // 取消原始方法调用
            ci.cancel();
        } else {
            // 不同消息，重置计数
            messageCount = 1;
            lastBaseMessage = currentMessage;
            lastComponent = pMessage;
            lastMessageTime = currentTime;
        }
    }

    /**
     * 重置消息计数器
     */
    private static void resetMessageCounter() {
        messageCount = 1;
        lastBaseMessage = null;
        lastComponent = null;
        lastMessageTime = 0;
    }
}
