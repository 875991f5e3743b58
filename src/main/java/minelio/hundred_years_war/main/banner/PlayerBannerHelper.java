/*
 * Builds, normalizes and reads banner item stacks. sanitizeBanner is the shared normalizer: any
 * non-banner item becomes a white banner, and a banner is copied with count one and at most six
 * pattern layers. createBanner turns a base colour and a list of (pattern id, colour) pairs into a
 * stack by resolving each id in the banner pattern registry. getLayers maps a stack back to those
 * pairs, so registered patterns survive the round trip.
 */
package minelio.hundred_years_war.main.banner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

public final class PlayerBannerHelper {
    private PlayerBannerHelper() {
    }

    public static ItemStack createDefaultBanner() {
        return new ItemStack(Items.WHITE_BANNER);
    }

    public static ItemStack sanitizeBanner(ItemStack stack) {
        // An empty stack or any other item type yields a default banner instead of an error.
        if (!(stack.getItem() instanceof BannerItem)) {
            return createDefaultBanner();
        }

        ItemStack sanitized = stack.copy();
        sanitized.setCount(1);

        BannerPatternLayers patterns = sanitized.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        // Layers are removed from the end, so the first six survive. For example, eight layers
        // lose the seventh and eighth.
        while (patterns.layers().size() > 6) {
            patterns = patterns.removeLast();
        }

        // A banner left with no layers carries no pattern component at all, rather than an empty
        // one.
        if (patterns.layers().isEmpty()) {
            sanitized.remove(DataComponents.BANNER_PATTERNS);
        } else {
            sanitized.set(DataComponents.BANNER_PATTERNS, patterns);
        }

        return sanitized;
    }

    public static ItemStack createBanner(DyeColor baseColor, List<BannerLayer> layers) {
        return createBanner(null, baseColor, layers);
    }

    public static ItemStack createBanner(HolderLookup.Provider registries, DyeColor baseColor, List<BannerLayer> layers) {
        ItemStack stack = new ItemStack(BannerBlock.byColor(baseColor));
        // The overload at 119 passes null, so it always returns a plain banner of the base colour
        // with no patterns.
        if (registries == null || layers.isEmpty()) {
            return stack;
        }

        BannerPatternLayers.Builder builder = new BannerPatternLayers.Builder();
        int appliedPatterns = 0;
        for (BannerLayer layer : layers) {
            // A null entry stops the loop, so it and every later layer are dropped. Unregistered
            // ids are skipped at 141 without using up one of the six slots.
            if (appliedPatterns >= 6 || layer == null) {
                break;
            }

            ResourceKey<BannerPattern> key = ResourceKey.create(Registries.BANNER_PATTERN, layer.patternId());
            Holder.Reference<BannerPattern> holder = registries.lookup(Registries.BANNER_PATTERN)
                    .flatMap(lookup -> lookup.get(key))
                    .orElse(null);
            if (holder == null) {
                continue;
            }

            builder.add(holder, layer.color());
            appliedPatterns++;
        }

        BannerPatternLayers patterns = builder.build();
        if (!patterns.layers().isEmpty()) {
            stack.set(DataComponents.BANNER_PATTERNS, patterns);
        }
        // This call copies the stack and sets its count to one. The six-layer cap was already
        // enforced by the loop.
        return sanitizeBanner(stack);
    }

    public static DyeColor getBaseColor(ItemStack stack) {
        ItemStack sanitized = sanitizeBanner(stack);
        if (sanitized.getItem() instanceof BannerItem bannerItem) {
            return bannerItem.getColor();
        }
        return DyeColor.WHITE;
    }

    public static List<BannerLayer> getLayers(ItemStack stack) {
        ItemStack sanitized = sanitizeBanner(stack);
        BannerPatternLayers patterns = sanitized.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);

        List<BannerLayer> layers = new ArrayList<>();
        for (BannerPatternLayers.Layer layer : patterns.layers()) {
            // A layer whose holder has no registry key cannot be expressed as a pattern id, so it
            // is left out of the result.
            ResourceLocation patternId = layer.pattern().unwrapKey()
                    .map(ResourceKey::location)
                    .orElse(null);
            if (patternId == null) {
                continue;
            }

            layers.add(new BannerLayer(patternId, layer.color()));
        }
        return layers;
    }

    public record BannerLayer(ResourceLocation patternId, DyeColor color) {
    }
}
