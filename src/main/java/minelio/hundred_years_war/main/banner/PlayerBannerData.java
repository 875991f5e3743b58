/*
 * Keeps one banner item per player UUID as world saved data, written to NBT as an "Entries" list
 * of compound tags. Loading, saving and setBanner all pass stacks through
 * PlayerBannerHelper.sanitizeBanner, so the stored form is always a single banner with at most six
 * layers. get reads the instance from the overworld's data storage whenever a server is available,
 * so all dimensions share one map.
 */
package minelio.hundred_years_war.main.banner;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class PlayerBannerData extends SavedData {
    private static final String DATA_NAME = "hundred_years_war_player_banners";

    private final Map<UUID, ItemStack> playerBanners = new HashMap<>();

    public PlayerBannerData() {
    }

    public PlayerBannerData(CompoundTag tag, HolderLookup.Provider registries) {
        // Type 10 is the NBT compound id. Entries without a PlayerUuid are skipped, and an entry
        // with no Banner compound loads as a plain white banner.
        ListTag entries = tag.getList("Entries", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entryTag = entries.getCompound(i);
            if (entryTag.hasUUID("PlayerUuid")) {
                ItemStack bannerStack = entryTag.contains("Banner", 10)
                        ? ItemStack.parseOptional(registries, entryTag.getCompound("Banner"))
                        : PlayerBannerHelper.createDefaultBanner();
                playerBanners.put(entryTag.getUUID("PlayerUuid"), PlayerBannerHelper.sanitizeBanner(bannerStack));
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, ItemStack> entry : playerBanners.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("PlayerUuid", entry.getKey());
            entryTag.put("Banner", PlayerBannerHelper.sanitizeBanner(entry.getValue())
                    .saveOptional(registries));
            entries.add(entryTag);
        }
        tag.put("Entries", entries);
        return tag;
    }

    public static PlayerBannerData get(ServerLevel world) {
        // The overworld is chosen so a lookup from the Nether and one from the End return the same
        // instance.
        ServerLevel storageLevel = world.getServer() != null ? world.getServer().overworld() : world;
        DimensionDataStorage storage = storageLevel.getDataStorage();
        return storage.computeIfAbsent(
                new SavedData.Factory<>(PlayerBannerData::new, PlayerBannerData::new, null),
                DATA_NAME
        );
    }

    public ItemStack getBanner(UUID playerUuid) {
        // Players with no entry get a fresh white banner. The copy keeps callers from changing the
        // stored stack without going through setBanner.
        return playerBanners.getOrDefault(playerUuid, PlayerBannerHelper.createDefaultBanner()).copy();
    }

    public void setBanner(UUID playerUuid, ItemStack bannerStack) {
        playerBanners.put(playerUuid, PlayerBannerHelper.sanitizeBanner(bannerStack));
        // Without setDirty the change would be lost, because the data is only written at the next
        // save when marked dirty.
        setDirty();
    }
}
