/*
 * Collapses repeated overlay messages into one line with a running count. State lives in static
 * fields shared by every instance: the base text and component of the last distinct message, its
 * count and when it was last seen. setOverlayMessage is intercepted at its head. A message whose
 * text, with any trailing *number removed, matches the last one within three seconds is rewritten
 * with the new count, and the original call is cancelled.
 */
package minelio.hundred_years_war.freecam.mixins;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_329;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class GuiOverlayMessageMixin {
    private static String lastBaseMessage = null;
    private static class_2561 lastComponent = null;
    private static int messageCount = 1;
    private static long lastMessageTime = 0;
    private static final long MESSAGE_TIMEOUT = 3000; // 3秒超时
    
    // 用于检测末尾是否包含 *数字 格式
    private static final Pattern COUNT_PATTERN = Pattern.compile("^(.*?)(?:\\*\\d+)?$");
    
    @Shadow
    private class_2561 field_2018;
    
    @Shadow
    private int field_2041;
    
    /**
     * 获取原始消息文本，去除末尾的 *数字 部分
     */
    private String extractBaseMessage(String message) {
        Matcher matcher = COUNT_PATTERN.matcher(message);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return message;
    }
    
    /**
     * 在组件的末尾（最后一个sibling）添加计数，返回重新构建的消息对象
     */
    private class_2561 addCountToLastSibling(class_2561 original, int count) {
        // 如果当前组件没有siblings，直接添加计数
        if (original.method_10855().isEmpty()) {
            class_5250 countedComponent = original.method_27661();
            String text = countedComponent.getString();
            String baseText = extractBaseMessage(text);
            // With count 2, both "Hello" and "Hello*1" become "Hello*2", so the suffix is replaced
            // rather than stacked.
            String withCount = baseText + "*" + count;
            
            // 创建新组件
            return class_2561.method_43470(withCount).method_10862(original.method_10866());
        }
        
        // 处理有siblings的情况：对最后一个sibling添加计数
        // 简化处理：只处理最后一个sibling
        class_5250 result = original.method_27661();
        
        // 清空siblings，重新添加除最后一个以外的所有sibling
        result.method_10855().clear();
        // All siblings but the last are re-added, then recursion rebuilds the last one. Recursion
        // stops at a component with no siblings, so only the deepest final text gets the suffix.
        for (int i = 0; i < original.method_10855().size() - 1; i++) {
            result.method_10852(original.method_10855().get(i).method_27661());
        }
        
 
        // 对最后一个sibling递归添加计数
        class_2561 lastSibling = original.method_10855().get(original.method_10855().size() - 1);
        class_2561 countedLastSibling = addCountToLastSibling(lastSibling, count);
        result.method_10852(countedLastSibling);
        
        return result;
    }
    
    /**
     * 拦截overlay消息，合并重复消息
     */
    @Inject(
        method = "setOverlayMessage",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onSetOverlayMessage(class_2561 component, boolean animated, CallbackInfo ci) {
        long currentTime = System.currentTimeMillis();
        String currentMessage = component.getString();
        String baseMessage = extractBaseMessage(currentMessage);
        
        // 检查消息是否超时（超过3秒）
        if (currentTime - lastMessageTime > MESSAGE_TIMEOUT) {
            // 重置计数
            messageCount = 1;
            lastBaseMessage = null;
            lastComponent = null;
        }
        
        // 检查是否是相同的基础消息
        if (lastBaseMessage != null && baseMessage.equals(lastBaseMessage)) {
            // 重复消息，增加计数
            messageCount++;
            
            // 在原始组件的末尾添加计数，保留所有样式
            class_2561 countedMessage = addCountToLastSibling(lastComponent, messageCount);
            
            // 直接修改字段，绕过原方法
            this.field_2018 = countedMessage;
            this.field_2041 = 60; // 重置显示时间
            
            // Because the time is refreshed on each repeat, messages arriving less than three
            // seconds apart keep counting with no upper limit.
            lastMessageTime = currentTime;
            ci.cancel(); // 取消原方法的执行
        } else {
            // 新消息 - 保存完整组件并重置计数
            messageCount = 1;
            lastBaseMessage = baseMessage;
            lastComponent = component;
            lastMessageTime = currentTime;
            // 不取消，让原方法执行
        }
    }
}
