/*
 * Wraps tooltip text so no line is wider than 30% of the GUI-scaled window width. splitComponent
 * measures a component with the client font. When the component is too wide or holds a newline, it
 * splits it with the font's splitter and rebuilds each piece as a styled component through
 * toComponent. processTooltip applies this in place to every line of a list, processModItemTooltip
 * does so only for items in the hundred_years_war namespace, and addToTooltip appends the wrapped
 * pieces of one component.
 */
package minelio.hundred_years_war.client.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class TooltipHelper {
    private static final String MOD_NAMESPACE = "hundred_years_war";
    private static final float MAX_WIDTH_RATIO = 0.3f;

    public static List<Component> splitComponent(Component component) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            List<Component> result = new ArrayList<>();
            result.add(component);
            return result;
        }

        Font font = minecraft.font;
        // Example: a scaled width of 480 gives (int)(480 * 0.3) = 144 pixels.
        int maxWidth = (int) (minecraft.getWindow().getGuiScaledWidth() * MAX_WIDTH_RATIO);

        // Short single-line text skips splitting. A newline forces the split path even when the
        // text fits.
        if (font.width(component) <= maxWidth && component.getString().indexOf('\n') < 0) {
            List<Component> result = new ArrayList<>();
            result.add(component);
            return result;
        }

        List<Component> lines = new ArrayList<>();
        for (FormattedText line : font.getSplitter().splitLines(component, maxWidth, Style.EMPTY)) {
            lines.add(toComponent(line));
        }

        // Falls back to the original component if the splitter yields nothing, so each input line
        // produces at least one output line.
        if (lines.isEmpty()) {
            lines.add(component);
        }

        return lines;
    }

    private static Component toComponent(FormattedText formattedText) {
        MutableComponent result = Component.empty();
        // Each styled run becomes a literal carrying its own style, and empty runs are dropped.
        // Returning Optional.empty() tells visit to keep going through all runs.
        formattedText.visit((style, text) -> {
            if (!text.isEmpty()) {
                result.append(Component.literal(text).setStyle(style));
            }
            return Optional.empty();
        }, Style.EMPTY);
        return result;
    }

    public static void processTooltip(List<Component> tooltip) {
        List<Component> processedLines = new ArrayList<>();

        for (Component line : tooltip) {
            List<Component> splitLines = splitComponent(line);
            processedLines.addAll(splitLines);
        }

        // Done after the loop so the list is not changed while it is being iterated. The tooltip
        // list must be mutable.
        tooltip.clear();
        tooltip.addAll(processedLines);
    }

    public static void processModItemTooltip(ItemStack stack, List<Component> tooltip) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());

        if (itemId != null && MOD_NAMESPACE.equals(itemId.getNamespace())) {
            processTooltip(tooltip);
        }
    }

    public static void addToTooltip(List<Component> tooltip, Component component) {
        List<Component> splitLines = splitComponent(component);
        tooltip.addAll(splitLines);
    }
}
