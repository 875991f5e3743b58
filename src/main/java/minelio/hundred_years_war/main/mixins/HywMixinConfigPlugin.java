/*
 * Decides, for each mixin class name, whether the mod's optional mixins are applied, based on
 * which other mods are installed. onLoad runs detection once and caches the results in boolean
 * fields, and shouldApplyMixin maps each mixin name to those flags. Detection checks a mod id in
 * the loading mod list and then the running mod list. It also looks up a probe class file as a
 * resource, and for some handlers it scans that file's bytes for a method descriptor, so probe
 * classes are found without being defined. Every lookup failure is swallowed and counts as absent.
 */
package minelio.hundred_years_war.main.mixins;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin calls onLoad before it asks shouldApplyMixin about this config's mixins, so the cached
 * flags are ready when each decision is made.
 */
public class HywMixinConfigPlugin implements IMixinConfigPlugin {
    /**
     * These are full binary names, so they match the mixinClassName that Mixin passes in by exact
     * string equality; this group is gated on epicFightLoaded alone.
     */
    private static final Set<String> OPTIONAL_EPIC_FIGHT_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.EpicFightAttackAnimationSpeedMixin",
            "minelio.hundred_years_war.main.mixins.EpicFightHumanoidMobPatchHeldItemMixin",
            "minelio.hundred_years_war.main.mixins.EpicFightHumanoidMobPatchMountMixin",
            "minelio.hundred_years_war.main.mixins.EpicFightMobPatchTargetMixin",
            "minelio.hundred_years_war.main.mixins.EpicFightMobPatchReloadListenerMixin",
            "minelio.hundred_years_war.client.mixins.EpicFightPatchedEntityRendererSlimMeshMixin",
            "minelio.hundred_years_war.client.mixins.EpicFightPatchedLivingEntityRendererSlimContextMixin",
            "minelio.hundred_years_war.client.mixins.EpicFightPatchedItemInHandLayerMixin"
    );

    /**
     * Gated on taczLoaded only; the client-side group OPTIONAL_TACZ_CLIENT_MIXINS is a separate
     * set that uses the same flag.
     */
    private static final Set<String> OPTIONAL_TACZ_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.TaczLivingEntityAmmoCheckMixin",
            "minelio.hundred_years_war.main.mixins.TaczEntityUtilFriendlyFireMixin",
            "minelio.hundred_years_war.main.mixins.TaczModernKineticGunSoundMixin"
    );

    /**
     * Probe class for mod id 'shotsfired'; both gun-event bypass mixins also require that this
     * class file contains the matching descriptor.
     */
    private static final String SHOTS_FIRED_MOD_EVENTS_CLASS = "net.marblednull.shotsfired.ModEvents";
    private static final String SHOTS_FIRED_GUN_FIRE_MIXIN = "minelio.hundred_years_war.main.mixins.ShotsFiredTaczNpcFireBypassMixin";
    private static final String SHOTS_FIRED_GUN_SHOOT_MIXIN = "minelio.hundred_years_war.main.mixins.ShotsFiredTaczNpcShootBypassMixin";
    /**
     * JVM descriptor of a void method taking one GunFireEvent; if it appears in the class file's
     * constant pool, the class declares or references a method of that shape.
     */
    private static final String SHOTS_FIRED_GUN_FIRE_EVENT_DESCRIPTOR = "(Lcom/tacz/guns/api/event/common/GunFireEvent;)V";
    private static final String SHOTS_FIRED_GUN_SHOOT_EVENT_DESCRIPTOR = "(Lcom/tacz/guns/api/event/common/GunShootEvent;)V";
    /**
     * The gundb probe class is also the class whose bytes are scanned for
     * GUNDB_GUN_FIRE_EVENT_DESCRIPTOR.
     */
    private static final String GUNDB_GUN_DURABILITY_CLASS = "mod.cdv.gdb.GunDurability";
    private static final String GUNDB_GUN_FIRE_MIXIN = "minelio.hundred_years_war.main.mixins.GunDbTaczNpcFireBypassMixin";
    private static final String GUNDB_GUN_FIRE_EVENT_DESCRIPTOR = "(Lcom/tacz/guns/api/event/common/GunFireEvent;)V";

    private static final Set<String> OPTIONAL_IRONS_SPELLBOOKS_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.IronsProjectileFriendlyFireMixin",
            "minelio.hundred_years_war.main.mixins.IronsSpellDamageSourcesFriendlyFireMixin",
            "minelio.hundred_years_war.main.mixins.IronsShouldHealEntityMixin",
            "minelio.hundred_years_war.main.mixins.IronsSummonRelationOwnerMarkerMixin",
            "minelio.hundred_years_war.main.mixins.IronsGenericHurtByTargetGoalMixin"
    );

    private static final Set<String> OPTIONAL_TACZ_CLIENT_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.GunItemRendererWrapperMixin",
            "minelio.hundred_years_war.client.mixins.BedrockGunModelMixin",
            "minelio.hundred_years_war.client.mixins.EntityBulletRendererMixin",
            "minelio.hundred_years_war.client.mixins.MuzzleFlashRenderMixin"
    );
    /**
     * Gated on playerAnimatorLoaded, which is detected only by a class resource and never by a mod
     * id.
     */
    private static final Set<String> OPTIONAL_PLAYER_ANIMATOR_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.BaseCombatEntityPlayerAnimationHostMixin",
            "minelio.hundred_years_war.client.mixins.IronMageEntitySpellAnimationMixin",
            "minelio.hundred_years_war.client.mixins.HumanoidModelBetterCombatAnimationMixin",
            "minelio.hundred_years_war.client.mixins.LivingEntityRendererBetterCombatAnimationMixin"
    );
    private static final Set<String> OPTIONAL_MOB_PLAYER_ANIMATOR_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.MobPlayerAnimatorBaseCombatEntityMixin"
    );
    /**
     * Applies only when both betterCombatLoaded and playerAnimatorLoaded are true.
     */
    private static final Set<String> OPTIONAL_BETTER_COMBAT_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.BaseCombatEntityBetterCombatAnimationMixin"
    );
    private static final Set<String> OPTIONAL_BETTER_MOB_COMBAT_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.BetterMobCombatBaseCombatEntityBlacklistMixin",
            "minelio.hundred_years_war.main.mixins.BetterMobCombatBaseCombatEntityMobLogicMixin",
            "minelio.hundred_years_war.client.mixins.BetterMobCombatClientBaseCombatEntityMixin"
    );
    private static final Set<String> OPTIONAL_TACZ_PLAYER_ANIMATOR_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.BaseTaczCombatEntityTaczAnimationMixin",
            "minelio.hundred_years_war.client.mixins.HumanoidModelTaczAnimationMixin",
            "minelio.hundred_years_war.client.mixins.InnerThirdPersonManagerMixin"
    );
    /**
     * This vanilla freecam mixin and the sodium viewport mixin below are mutually exclusive, and
     * sodiumRendererLoaded picks exactly one of them.
     */
    private static final Set<String> OPTIONAL_VANILLA_FREECAM_RENDERER_MIXINS = Set.of(
            "minelio.hundred_years_war.client.freecam.mixins.FreecamVanillaLevelRendererMixin"
    );
    private static final Set<String> OPTIONAL_SODIUM_RENDERER_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.HiddenChunkSodiumViewportMixin"
    );
    /**
     * Probed separately from the broader renderer check, so the collector mixin applies only where
     * this exact class file exists.
     */
    private static final String SODIUM_TREE_SECTION_COLLECTOR_CLASS = "net.caffeinemc.mods.sodium.client.render.chunk.lists.TreeSectionCollector";
    private static final String SODIUM_TREE_SECTION_COLLECTOR_MIXIN =
            "minelio.hundred_years_war.client.mixins.HiddenChunkSodiumTreeSectionCollectorMixin";
    /**
     * The logic is inverted compared with the optional sets: these mixins are switched off when
     * the modernfix probe succeeds.
     */
    private static final Set<String> MODERNFIX_INCOMPATIBLE_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.ChunkMapFullPromotionPriorityMixin"
    );
    /**
     * Switched off when any of the render-distance mod ids is loaded.
     */
    private static final Set<String> BETTER_FPS_RENDER_DISTANCE_INCOMPATIBLE_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.ChunkMapFullStatusTriggerMixin",
            "minelio.hundred_years_war.main.mixins.ChunkMapFullPromotionPriorityMixin",
            "minelio.hundred_years_war.main.mixins.ChunkMapGenerationPriorityMixin"
    );
    /**
     * The probe for mod id 'modernfix' is one of that mod's own mixin classes, and it is found as
     * a resource.
     */
    private static final String MODERNFIX_CHUNK_DEADLOCK_MIXIN_CLASS =
            "org.embeddedt.modernfix.common.mixin.bugfix.chunk_deadlock.ChunkMapLoadMixin";

    /**
     * Written only by onLoad and read by shouldApplyMixin. If onLoad never ran, all flags stay
     * false: the mod-dependent optional groups would be skipped, while the vanilla freecam mixin
     * and both incompatible lists would apply.
     */
    private boolean epicFightLoaded;
    private boolean taczLoaded;
    private boolean shotsFiredLoaded;
    /**
     * The handler flags narrow mod detection to installs whose class file holds the expected event
     * descriptor.
     */
    private boolean shotsFiredGunFireHandlerLoaded;
    private boolean shotsFiredGunShootHandlerLoaded;
    private boolean gunDbGunFireHandlerLoaded;
    private boolean ironsSpellbooksLoaded;
    private boolean betterCombatLoaded;
    private boolean betterMobCombatLoaded;
    private boolean playerAnimatorLoaded;
    private boolean mobPlayerAnimatorLoaded;
    private boolean sodiumRendererLoaded;
    private boolean sodiumTreeSectionCollectorLoaded;
    private boolean modernFixLoaded;
    private boolean betterFpsRenderDistanceLoaded;

    @Override
    public void onLoad(String mixinPackage) {
        // Each mod is accepted either by its mod id or by the presence of one probe class file, so
        // finding either one is enough.
        epicFightLoaded = isModPresent("epicfight", "yesman.epicfight.world.entity.ai.goal.TargetChasingGoal");
        taczLoaded = isModPresent("tacz", "com.tacz.guns.api.entity.IGunOperator");
        shotsFiredLoaded = isModPresentWithoutLoading("shotsfired", SHOTS_FIRED_MOD_EVENTS_CLASS);
        // && short-circuits, so without the mod the class bytes are never read. Example: the mod
        // id is present and ModEvents.class holds only the GunFireEvent descriptor, which gives
        // fire=true and shoot=false, so only the fire bypass mixin applies.
        shotsFiredGunFireHandlerLoaded = shotsFiredLoaded
                && isClassResourceContaining(SHOTS_FIRED_MOD_EVENTS_CLASS, SHOTS_FIRED_GUN_FIRE_EVENT_DESCRIPTOR);
        shotsFiredGunShootHandlerLoaded = shotsFiredLoaded
                && isClassResourceContaining(SHOTS_FIRED_MOD_EVENTS_CLASS, SHOTS_FIRED_GUN_SHOOT_EVENT_DESCRIPTOR);
        gunDbGunFireHandlerLoaded = isModPresentWithoutLoading("gundb", GUNDB_GUN_DURABILITY_CLASS)
                && isClassResourceContaining(GUNDB_GUN_DURABILITY_CLASS, GUNDB_GUN_FIRE_EVENT_DESCRIPTOR);
        ironsSpellbooksLoaded = isModPresent("irons_spellbooks", "io.redspace.ironsspellbooks.IronsSpellbooks");
        betterCombatLoaded = isModPresent("bettercombat", "net.bettercombat.logic.WeaponRegistry");
        betterMobCombatLoaded = isModPresentWithoutLoading(
                "bettermobcombat",
                "me.Thelnfamous1.bettermobcombat.BetterMobCombat");
        playerAnimatorLoaded = isClassResourcePresent("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
        mobPlayerAnimatorLoaded = isModPresentWithoutLoading(
                "mobplayeranimator",
                "me.Thelnfamous1.mobplayeranimator.api.PlayerAnimatorHelper");
        // True on the first hit among three RenderSection class paths and the mod ids 'sodium' and
        // 'embeddium'; the later checks are skipped once one succeeds.
        sodiumRendererLoaded = isClassResourcePresent("me.jellysquid.mods.sodium.client.render.chunk.RenderSection")
                || isClassResourcePresent("net.caffeinemc.mods.sodium.client.render.chunk.RenderSection")
                || isModLoaded("sodium")
                || isModLoaded("embeddium")
                || isClassResourcePresent("org.embeddedt.embeddium.client.render.chunk.RenderSection");
        sodiumTreeSectionCollectorLoaded = isClassResourcePresent(SODIUM_TREE_SECTION_COLLECTOR_CLASS);
        modernFixLoaded = isModPresentWithoutLoading(
                "modernfix",
                MODERNFIX_CHUNK_DEADLOCK_MIXIN_CLASS);
        // Only mod ids are checked here, five spellings in all, with no class probe.
        betterFpsRenderDistanceLoaded = isModLoaded("betterfpsdist")
                || isModLoaded("betterfpsrenderdistance")
                || isModLoaded("better_fps_render_distance")
                || isModLoaded("betterfps_render_distance")
                || isModLoaded("betterrenderdistance");
    }

    /**
     * Returns true as soon as the mod id is known; otherwise it falls back to the probe class
     * file.
     */
    private static boolean isModPresent(String modId, String probeClassName) {
        if (isModLoaded(modId)) {
            return true;
        }
        return isClassResourcePresent(probeClassName);
    }

    /**
     * Takes the same two steps as isModPresent: the mod id first, then a resource lookup of the
     * probe class, which locates the class without loading it.
     */
    private static boolean isModPresentWithoutLoading(String modId, String probeClassName) {
        if (isModLoaded(modId)) {
            return true;
        }
        return isClassResourcePresent(probeClassName);
    }

    /**
     * Checks LoadingModList first and ModList second. A Throwable from either lookup is ignored,
     * so the result is false only when both lookups miss or fail.
     */
    private static boolean isModLoaded(String modId) {
        try {
            LoadingModList loadingModList = LoadingModList.get();
            if (loadingModList != null && loadingModList.getModFileById(modId) != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            return ModList.get().isLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isClassResourcePresent(String className) {
        // Example: 'com.tacz.guns.api.entity.IGunOperator' becomes
        // 'com/tacz/guns/api/entity/IGunOperator.class'.
        String resourceName = className.replace('.', '/') + ".class";
        try {
            // getResource only locates the file and does not define the class; a miss here falls
            // through to the files known to the mod loader.
            if (HywMixinConfigPlugin.class.getClassLoader().getResource(resourceName) != null) {
                return true;
            }
            return isLoadingModResourcePresent(resourceName);
        } catch (Throwable ignored) {
            // An error in the class loader lookup still gets the mod-file fallback instead of
            // failing outright.
            return isLoadingModResourcePresent(resourceName);
        }
    }

    /**
     * A null list, a null path, a missing file or any Throwable all give false.
     */
    private static boolean isLoadingModResourcePresent(String resourceName) {
        try {
            LoadingModList loadingModList = LoadingModList.get();
            if (loadingModList == null) {
                return false;
            }
            Path resourcePath = loadingModList.findResource(resourceName);
            return resourcePath != null && Files.exists(resourcePath);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Scans the raw class file bytes for the given text without loading the class.
    private static boolean isClassResourceContaining(String className, String needle) {
        String resourceName = className.replace('.', '/') + ".class";
        // try-with-resources accepts a null resource and simply skips closing it, so a missing
        // class is handled by the null check below.
        try (InputStream inputStream = HywMixinConfigPlugin.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (inputStream == null) {
                return isLoadingModResourceContaining(resourceName, needle);
            }
            // ISO-8859-1 maps each byte to exactly one char, so ASCII text in the constant pool,
            // such as a method descriptor, appears verbatim for contains() to find, and no byte
            // can fail to decode.
            String classBytes = new String(inputStream.readAllBytes(), StandardCharsets.ISO_8859_1);
            return classBytes.contains(needle);
        } catch (Throwable ignored) {
            // An I/O error while reading through the class loader also falls back to the mod
            // files.
            return isLoadingModResourceContaining(resourceName, needle);
        }
    }

    /**
     * Follows the same null, missing-file and Throwable rules as isLoadingModResourcePresent, then
     * runs the same byte scan on the mod file.
     */
    private static boolean isLoadingModResourceContaining(String resourceName, String needle) {
        try {
            LoadingModList loadingModList = LoadingModList.get();
            if (loadingModList == null) {
                return false;
            }
            Path resourcePath = loadingModList.findResource(resourceName);
            if (resourcePath == null || !Files.exists(resourcePath)) {
                return false;
            }
            String classBytes = new String(Files.readAllBytes(resourcePath), StandardCharsets.ISO_8859_1);
            return classBytes.contains(needle);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null makes Mixin use the refmap named in the config file.
        return null;
    }

    /**
     * Checks run top to bottom and the first group containing the name decides; a name in no group
     * returns true, so unlisted mixins always apply. Example: with tacz present but no player
     * animator classes, GunItemRendererWrapperMixin applies while HumanoidModelTaczAnimationMixin
     * is skipped.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (OPTIONAL_EPIC_FIGHT_MIXINS.contains(mixinClassName)) {
            return epicFightLoaded;
        }
        if (OPTIONAL_TACZ_MIXINS.contains(mixinClassName)) {
            return taczLoaded;
        }
        // Each bypass mixin needs tacz and also its own descriptor-verified handler.
        if (SHOTS_FIRED_GUN_FIRE_MIXIN.equals(mixinClassName)) {
            return taczLoaded && shotsFiredGunFireHandlerLoaded;
        }
        if (SHOTS_FIRED_GUN_SHOOT_MIXIN.equals(mixinClassName)) {
            return taczLoaded && shotsFiredGunShootHandlerLoaded;
        }
        if (GUNDB_GUN_FIRE_MIXIN.equals(mixinClassName)) {
            return taczLoaded && gunDbGunFireHandlerLoaded;
        }
        if (OPTIONAL_IRONS_SPELLBOOKS_MIXINS.contains(mixinClassName)) {
            return ironsSpellbooksLoaded;
        }
        if (OPTIONAL_TACZ_CLIENT_MIXINS.contains(mixinClassName)) {
            return taczLoaded;
        }
        if (OPTIONAL_PLAYER_ANIMATOR_MIXINS.contains(mixinClassName)) {
            return playerAnimatorLoaded;
        }
        if (OPTIONAL_MOB_PLAYER_ANIMATOR_MIXINS.contains(mixinClassName)) {
            return mobPlayerAnimatorLoaded;
        }
        if (OPTIONAL_BETTER_COMBAT_MIXINS.contains(mixinClassName)) {
            return betterCombatLoaded && playerAnimatorLoaded;
        }
        if (OPTIONAL_BETTER_MOB_COMBAT_MIXINS.contains(mixinClassName)) {
            return betterMobCombatLoaded;
        }
        if (OPTIONAL_TACZ_PLAYER_ANIMATOR_MIXINS.contains(mixinClassName)) {
            return taczLoaded && playerAnimatorLoaded;
        }
        // Example: if any RenderSection class is found, the vanilla freecam mixin returns false
        // and HiddenChunkSodiumViewportMixin returns true; without one, the results are reversed.
        if (OPTIONAL_VANILLA_FREECAM_RENDERER_MIXINS.contains(mixinClassName)) {
            return !sodiumRendererLoaded;
        }
        if (OPTIONAL_SODIUM_RENDERER_MIXINS.contains(mixinClassName)) {
            return sodiumRendererLoaded;
        }
        if (SODIUM_TREE_SECTION_COLLECTOR_MIXIN.equals(mixinClassName)) {
            return sodiumTreeSectionCollectorLoaded;
        }
        // Incompatibility lists return the negated flag, so they apply only when the conflicting
        // mod is absent.
        if (MODERNFIX_INCOMPATIBLE_MIXINS.contains(mixinClassName)) {
            return !modernFixLoaded;
        }
        if (BETTER_FPS_RENDER_DISTANCE_INCOMPATIBLE_MIXINS.contains(mixinClassName)) {
            return !betterFpsRenderDistanceLoaded;
        }
        return true;
    }

    /**
     * The target sets are not inspected, and preApply and postApply below leave classes unchanged.
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the config file.
        return null;
    }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
    }
}
