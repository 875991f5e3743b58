package minelio.hundred_years_war.main.item;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.spoiler.SpoilerProtectionRegistry;
import minelio.hundred_years_war.main.utils.HywRaceRegistry;

public class SpoilerUnknownItem extends Item {
    private static final char[] GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@#$%&?!<>[]{}\\/|".toCharArray();

    /**
     * Length of the garbled name for non-placeholder stacks; the tooltip lines use fixed lengths
     * instead.
     */
    private final int nameLength;

    public SpoilerUnknownItem(Properties properties, int nameLength) {
        super(properties);
        this.nameLength = nameLength;
    }

    @Override
    public @NotNull Component getName(ItemStack stack) {
        if (SpoilerProtectionRegistry.isPlaceholderStack(stack)) {
            String key = SpoilerProtectionRegistry.isPlaceholderScroll(stack)
                    ? "item.hundred_years_war.spoiler_unknown.scroll"
                    : "item.hundred_years_war.spoiler_unknown.item";
            return Component.translatable(key);
        }
        // Salt 0 keeps the name's seed apart from the tooltip lines, which use salts 1 to 3.
        return garbledComponent(0, nameLength);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        if (SpoilerProtectionRegistry.isPlaceholderStack(stack)) {
            addWrappedTooltip(tooltipComponents, Component.translatable("item.hundred_years_war.spoiler_unknown.hint")
                    .withStyle(ChatFormatting.GRAY));
            if (SpoilerProtectionRegistry.isPlaceholderScroll(stack)) {
                String raceId = SpoilerProtectionRegistry.getPlaceholderRace(stack);
                // A scroll without a recorded race still gets the hint line, just no race line.
                if (raceId != null) {
                    Component raceName = Component.translatable(HywRaceRegistry.getTranslationKey(raceId));
                    addWrappedTooltip(tooltipComponents, Component.translatable(
                            "item.hundred_years_war.spoiler_unknown.race", raceName
                    ).withStyle(ChatFormatting.GRAY));
                }
            }
            return;
        }
        // Three lines of 24, 28 and 20 glyphs; their distinct salts make them differ from each
        // other within the same call.
        tooltipComponents.add(garbledComponent(1, 24));
        tooltipComponents.add(garbledComponent(2, 28));
        tooltipComponents.add(garbledComponent(3, 20));
    }

    /**
     * Calls TooltipHelper.addToTooltip by reflection and adds the component unwrapped if that
     * fails for any reason.
     */
    private static void addWrappedTooltip(List<Component> tooltipComponents, Component component) {
        try {
            Class<?> helperClass = Class.forName("minelio.hundred_years_war.client.utils.TooltipHelper");
            Method method = helperClass.getMethod("addToTooltip", List.class, Component.class);
            method.invoke(null, tooltipComponents, component);
            return;
        } catch (Exception ignored) {
        }
        tooltipComponents.add(component);
    }

    private static Component garbledComponent(int salt, int length) {
        return Component.literal(garbledText(salt, length))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.OBFUSCATED);
    }

    private static String garbledText(int salt, int length) {
        // The seed changes every 60 ms of wall-clock time. The salt shifts it by 9973 per step;
        // for example, salt 2 adds 19946.
        long seed = System.currentTimeMillis() / 60L + salt * 9973L;
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            seed = seed * 1103515245L + 12345L + i * 31L;
            // floorMod keeps the index in 0..GLYPHS.length-1 even when the long seed has wrapped
            // to a negative value.
            int index = Math.floorMod(seed, GLYPHS.length);
            builder.append(GLYPHS[index]);
        }
        return builder.toString();
    }
}
