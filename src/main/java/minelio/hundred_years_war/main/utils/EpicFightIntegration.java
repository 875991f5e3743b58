package minelio.hundred_years_war.main.utils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.config.ServerModConfig;

/**
 * Epic Fight 集成管理器。
 *
 * <p>Only answers whether the Epic Fight compatibility is on and which entity types it covers; the
 * behaviour itself lives in the Epic Fight mixins and the mob-patch data. Epic Fight is only looked
 * up in the mod list, never loaded from here, so this class is safe without it.
 */
public final class EpicFightIntegration {

    /**
     * The id Epic Fight is listed under in the mod list.
     */
    private static final String MOD_ID = "epicfight";
    /**
     * Entity ids in this namespace are the ones the compatibility covers.
     */
    private static final String OWN_NAMESPACE = "hundred_years_war";

    /**
     * The loaded flag is computed once and cached; later calls never query the mod list again.
     */
    private static boolean checkPerformed = false;
    private static boolean epicFightLoaded = false;

    private EpicFightIntegration() {
    }

    private static void checkEpicFight() {
        if (checkPerformed) {
            return;
        }
        // Any failure while querying the mod list counts as not loaded rather than propagating.
        try {
            // A failure here still marks the check done, so not loaded stays cached for the rest
            // of the process.
            epicFightLoaded = ModList.get().isLoaded(MOD_ID);
        } catch (Throwable t) {
            epicFightLoaded = false;
        }
        checkPerformed = true;
    }

    /**
     * 判断当前环境是否已加载 Epic Fight。
     */
    public static boolean isModLoaded() {
        checkEpicFight();
        return epicFightLoaded;
    }

    /**
     * Loaded and enabled in the server config. While it is active, Better Combat and Better Mob
     * Combat stay off, so one combat system drives the units.
     */
    public static boolean isActivated() {
        // The config is read on every call, so a config change takes effect while the mod-list
        // answer stays cached.
        return isModLoaded() && ServerModConfig.INSTANCE.isEnableEpicFightCompat();
    }

    /**
     * The entity types that get Epic Fight's humanoid attributes: this mod's own types, which its
     * mob-patch data covers. None while Epic Fight is absent.
     */
    public static boolean isSupportedEntityType(EntityType<?> entityType) {
        if (!isModLoaded() || entityType == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        // Only the namespace is checked, so every entity type this mod registers qualifies.
        return id != null && OWN_NAMESPACE.equals(id.getNamespace());
    }
}
