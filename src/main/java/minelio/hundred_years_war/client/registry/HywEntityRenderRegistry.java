/*
 * Links the mod's entity types to the client code that draws them by answering two registration
 * events that NeoForge posts on the mod event bus while the client starts. registerRenderers pairs
 * each entity type held in HywEntityRegistry with a factory that builds its renderer.
 * registerLayerDefinitions pairs each model layer location with the function that builds that
 * layer's mesh. Both methods only store factories: the game calls them later, when it bakes models
 * and creates renderers, so neither method depends on the other running first. A renderer that
 * bakes a layer through its context finds it only if that location is registered here or by
 * vanilla.
 */
package minelio.hundred_years_war.client.registry;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.CamelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.HorseRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import minelio.hundred_years_war.client.models.ArcherModel;
import minelio.hundred_years_war.client.models.BanditArcherModel;
import minelio.hundred_years_war.client.models.BanditBeastmasterModel;
import minelio.hundred_years_war.client.models.BanditCrossbowmanModel;
import minelio.hundred_years_war.client.models.BanditDemolitionistModel;
import minelio.hundred_years_war.client.models.BanditExecutionerModel;
import minelio.hundred_years_war.client.models.BanditHandgonneManModel;
import minelio.hundred_years_war.client.models.BanditMageModel;
import minelio.hundred_years_war.client.models.BanditMatchlockManModel;
import minelio.hundred_years_war.client.models.BanditMountedArcherModel;
import minelio.hundred_years_war.client.models.BanditShieldAxemanModel;
import minelio.hundred_years_war.client.models.BanditSoldierModel;
import minelio.hundred_years_war.client.models.BreederModel;
import minelio.hundred_years_war.client.models.CraftsmanModel;
import minelio.hundred_years_war.client.models.CrossbowmanModel;
import minelio.hundred_years_war.client.models.DesertRaiderArcherModel;
import minelio.hundred_years_war.client.models.DesertRaiderAssassinChiefModel;
import minelio.hundred_years_war.client.models.DesertRaiderAssassinModel;
import minelio.hundred_years_war.client.models.DesertRaiderBossModel;
import minelio.hundred_years_war.client.models.DesertRaiderCamelArcherModel;
import minelio.hundred_years_war.client.models.DesertRaiderCommanderModel;
import minelio.hundred_years_war.client.models.DesertRaiderCrossbowmanModel;
import minelio.hundred_years_war.client.models.DesertRaiderHandgonneManModel;
import minelio.hundred_years_war.client.models.DesertRaiderMatchlockManModel;
import minelio.hundred_years_war.client.models.DesertRaiderModel;
import minelio.hundred_years_war.client.models.DesertRaiderSandDancerModel;
import minelio.hundred_years_war.client.models.DesertRaiderShieldmanModel;
import minelio.hundred_years_war.client.models.DesertRaiderSoldierModel;
import minelio.hundred_years_war.client.models.DesertRaiderSpearManModel;
import minelio.hundred_years_war.client.models.DesertRaiderWarriorModel;
import minelio.hundred_years_war.client.models.EliteBanditSoldierModel;
import minelio.hundred_years_war.client.models.FarmerModel;
import minelio.hundred_years_war.client.models.FisherModel;
import minelio.hundred_years_war.client.models.HandgonneManModel;
import minelio.hundred_years_war.client.models.HywGiantModel;
import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.models.HywSkeletonSiegeEngineerModel;
import minelio.hundred_years_war.client.models.HywZombieModel;
import minelio.hundred_years_war.client.models.IronMageModel;
import minelio.hundred_years_war.client.models.KnifeThrowerModel;
import minelio.hundred_years_war.client.models.LumberjackModel;
import minelio.hundred_years_war.client.models.MatchlockManModel;
import minelio.hundred_years_war.client.models.MilitiaModel;
import minelio.hundred_years_war.client.models.MinerModel;
import minelio.hundred_years_war.client.models.PriestModel;
import minelio.hundred_years_war.client.models.RaiderModel;
import minelio.hundred_years_war.client.models.ShieldmanModel;
import minelio.hundred_years_war.client.models.SpearManModel;
import minelio.hundred_years_war.client.models.TaczCtModel;
import minelio.hundred_years_war.client.models.TaczMercenaryModel;
import minelio.hundred_years_war.client.models.TaczSecurityGuardModel;
import minelio.hundred_years_war.client.models.TaczTModel;
import minelio.hundred_years_war.client.models.TransportWorkerModel;
import minelio.hundred_years_war.client.models.TrebuchetsModel;
import minelio.hundred_years_war.client.models.WarHoundModel;
import minelio.hundred_years_war.client.models.WarriorModel;
import minelio.hundred_years_war.client.models.WoodElfMageModel;
import minelio.hundred_years_war.client.models.mounted.BanditCavalryModel;
import minelio.hundred_years_war.client.models.mounted.DesertRaiderCamelLancerModel;
import minelio.hundred_years_war.client.models.mounted.DesertRaiderHeavyCamelCavalryModel;
import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.client.models.projectile.BulletModel;
import minelio.hundred_years_war.client.models.projectile.CannonballModel;
import minelio.hundred_years_war.client.models.projectile.MangonelsBulletModel;
import minelio.hundred_years_war.client.models.projectile.SpringaldBulletModel;
import minelio.hundred_years_war.client.models.projectile.TrebuchetsBulletModel;
import minelio.hundred_years_war.client.models.siege.BatteringRamModel;
import minelio.hundred_years_war.client.models.siege.BombardCartModel;
import minelio.hundred_years_war.client.models.siege.BombardModel;
import minelio.hundred_years_war.client.models.siege.CannonModel;
import minelio.hundred_years_war.client.models.siege.CulverinModel;
import minelio.hundred_years_war.client.models.siege.GreatBombardCartModel;
import minelio.hundred_years_war.client.models.siege.GreatBombardModel;
import minelio.hundred_years_war.client.models.siege.MangonelsCartModel;
import minelio.hundred_years_war.client.models.siege.MangonelsModel;
import minelio.hundred_years_war.client.models.siege.NestOfBeesModel;
import minelio.hundred_years_war.client.models.siege.RibauldequinModel;
import minelio.hundred_years_war.client.models.siege.SiegeTowerModel;
import minelio.hundred_years_war.client.models.siege.SpringaldModel;
import minelio.hundred_years_war.client.models.siege.TrebuchetsCartModel;
import minelio.hundred_years_war.client.renderer.ArcherRenderer;
import minelio.hundred_years_war.client.renderer.BanditArcherRenderer;
import minelio.hundred_years_war.client.renderer.BanditBeastmasterRenderer;
import minelio.hundred_years_war.client.renderer.BanditCrossbowmanRenderer;
import minelio.hundred_years_war.client.renderer.BanditDemolitionistRenderer;
import minelio.hundred_years_war.client.renderer.BanditExecutionerRenderer;
import minelio.hundred_years_war.client.renderer.BanditHandgonneManRenderer;
import minelio.hundred_years_war.client.renderer.BanditMatchlockManRenderer;
import minelio.hundred_years_war.client.renderer.BanditMountedArcherRenderer;
import minelio.hundred_years_war.client.renderer.BanditRaiderRenderer;
import minelio.hundred_years_war.client.renderer.BanditShieldAxemanRenderer;
import minelio.hundred_years_war.client.renderer.BanditSiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.BanditSoldierRenderer;
import minelio.hundred_years_war.client.renderer.BanditWarHoundRenderer;
import minelio.hundred_years_war.client.renderer.BreederRenderer;
import minelio.hundred_years_war.client.renderer.CraftsmanRenderer;
import minelio.hundred_years_war.client.renderer.CrossbowmanRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderArcherRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderAssassinChiefRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderAssassinRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderBossRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderCamelArcherRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderCommanderRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderCrossbowmanRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderGoldenCavalryRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderHandgonneManRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderMatchlockManRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderSandDancerRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderShieldmanRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderSiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderSoldierRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderSpearManRenderer;
import minelio.hundred_years_war.client.renderer.DesertRaiderWarriorRenderer;
import minelio.hundred_years_war.client.renderer.EliteBanditSoldierRenderer;
import minelio.hundred_years_war.client.renderer.FarmerRenderer;
import minelio.hundred_years_war.client.renderer.FisherRenderer;
import minelio.hundred_years_war.client.renderer.HandgonneManRenderer;
import minelio.hundred_years_war.client.renderer.HywFastZombieRenderer;
import minelio.hundred_years_war.client.renderer.HywGiantRenderer;
import minelio.hundred_years_war.client.renderer.HywSkeletonHorseRenderer;
import minelio.hundred_years_war.client.renderer.HywSkeletonRenderer;
import minelio.hundred_years_war.client.renderer.HywSkeletonSiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.HywWitherSkeletonRenderer;
import minelio.hundred_years_war.client.renderer.HywZombieRenderer;
import minelio.hundred_years_war.client.renderer.KnifeThrowerRenderer;
import minelio.hundred_years_war.client.renderer.LumberjackRenderer;
import minelio.hundred_years_war.client.renderer.MatchlockManRenderer;
import minelio.hundred_years_war.client.renderer.MilitiaRenderer;
import minelio.hundred_years_war.client.renderer.MinerRenderer;
import minelio.hundred_years_war.client.renderer.PriestRenderer;
import minelio.hundred_years_war.client.renderer.RecruitmentFlagRenderer;
import minelio.hundred_years_war.client.renderer.ShieldmanRenderer;
import minelio.hundred_years_war.client.renderer.SiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.SkeletonMountedArcherRenderer;
import minelio.hundred_years_war.client.renderer.SpearManRenderer;
import minelio.hundred_years_war.client.renderer.TransportWorkerRenderer;
import minelio.hundred_years_war.client.renderer.WarriorRenderer;
import minelio.hundred_years_war.client.renderer.WoodElfArcherRenderer;
import minelio.hundred_years_war.client.renderer.WoodElfSiegeEngineerRenderer;
import minelio.hundred_years_war.client.renderer.WoodElfWarriorRenderer;
import minelio.hundred_years_war.client.renderer.mounted.BanditCavalryRenderer;
import minelio.hundred_years_war.client.renderer.mounted.DesertRaiderCamelLancerRenderer;
import minelio.hundred_years_war.client.renderer.mounted.DesertRaiderHeavyCamelCavalryRenderer;
import minelio.hundred_years_war.client.renderer.mounted.MountedLancerRiderRenderer;
import minelio.hundred_years_war.client.renderer.mounted.MountedLightLancerRiderRenderer;
import minelio.hundred_years_war.client.renderer.mounted.SkeletonLightCavalryRenderer;
import minelio.hundred_years_war.client.renderer.projectile.BulletRenderer;
import minelio.hundred_years_war.client.renderer.projectile.CannonballRenderer;
import minelio.hundred_years_war.client.renderer.projectile.CulverinBallRenderer;
import minelio.hundred_years_war.client.renderer.projectile.GreatCannonBallRenderer;
import minelio.hundred_years_war.client.renderer.projectile.MangonelsBulletRenderer;
import minelio.hundred_years_war.client.renderer.projectile.RocketRenderer;
import minelio.hundred_years_war.client.renderer.projectile.SpringaldBulletRenderer;
import minelio.hundred_years_war.client.renderer.projectile.ThrowingKnifeRenderer;
import minelio.hundred_years_war.client.renderer.projectile.TrebuchetsBulletRenderer;
import minelio.hundred_years_war.client.renderer.puppets.BowPuppetRenderer;
import minelio.hundred_years_war.client.renderer.puppets.CrossbowPuppetRenderer;
import minelio.hundred_years_war.client.renderer.puppets.MeleePuppetRenderer;
import minelio.hundred_years_war.client.renderer.siege.BatteringRamRenderer;
import minelio.hundred_years_war.client.renderer.siege.BombardRenderer;
import minelio.hundred_years_war.client.renderer.siege.CannonRenderer;
import minelio.hundred_years_war.client.renderer.siege.CulverinRenderer;
import minelio.hundred_years_war.client.renderer.siege.GreatBombardRenderer;
import minelio.hundred_years_war.client.renderer.siege.MangonelsRenderer;
import minelio.hundred_years_war.client.renderer.siege.NestOfBeesRenderer;
import minelio.hundred_years_war.client.renderer.siege.RibauldequinRenderer;
import minelio.hundred_years_war.client.renderer.siege.SiegeTowerRenderer;
import minelio.hundred_years_war.client.renderer.siege.SpringaldRenderer;
import minelio.hundred_years_war.client.renderer.siege.TrebuchetsRenderer;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/**
 * Dist.CLIENT means the class is subscribed only on a client, so a dedicated server never loads
 * the renderer and model classes named here, which are client-only. Bus.MOD sends the two static
 * handlers to the mod event bus, where both registration events are posted, instead of the game
 * bus. Handlers must stay static, because the annotation registers the class itself, not an
 * instance of it.
 */
@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class HywEntityRenderRegistry {
    /**
     * Each call maps one entity type to an EntityRendererProvider. A constructor reference such as
     * ShieldmanRenderer::new is not run here; it runs when the renderers are built, once per
     * registration, receiving the provider context. That is why those constructors may bake layers
     * from registerLayerDefinitions even though this method could be called first. The get() on
     * each registry entry reads the entity type registered under that name, which is available
     * because this event is posted after the registries are filled. An entity type spawned on the
     * client with no entry here has no renderer to draw it.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // 注册自定义实体渲染器
        event.registerEntityRenderer(HywEntityRegistry.RECRUITMENT_FLAG.get(), RecruitmentFlagRenderer::new);
        // The vanilla HorseRenderer is reused. This compiles only because the generics of
        // registerEntityRenderer require the HORSE type's entity class to fit the class that
        // renderer draws. That renderer bakes vanilla horse layers, so nothing for it appears in
        // registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.HORSE.get(), HorseRenderer::new);
        // CamelRenderer takes the layer to bake as a second argument, so a lambda replaces a plain
        // constructor reference, and ModelLayers.CAMEL points it at the vanilla camel geometry.
        // The raw EntityRenderer cast removes the generic check between CAMEL's entity class and
        // the class the renderer draws. The compiler no longer proves that match, so it has to
        // hold at run time whenever a CAMEL entity is drawn.
        event.registerEntityRenderer(HywEntityRegistry.CAMEL.get(), context -> (EntityRenderer) new CamelRenderer(context, ModelLayers.CAMEL));
        // From here on, each entity type gets one of the mod's own renderers. The order of the
        // calls has no meaning, since every entry is keyed by its entity type and the factories
        // only run later.
        event.registerEntityRenderer(HywEntityRegistry.SHIELDMAN.get(), ShieldmanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.MILITIA.get(), MilitiaRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.SIEGE_ENGINEER.get(), SiegeEngineerRenderer::new);
        // The three puppet types each have their own renderer class from the puppets package, so
        // changing how one puppet looks leaves the other two as they are.
        event.registerEntityRenderer(HywEntityRegistry.MELEE_PUPPET.get(), MeleePuppetRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BOW_PUPPET.get(), BowPuppetRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.CROSSBOW_PUPPET.get(), CrossbowPuppetRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.ARCHER.get(), ArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.PRIEST.get(), PriestRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.CROSSBOWMAN.get(), CrossbowmanRenderer::new);
        // The bandit entries follow. Their renderer classes sit in the main renderer package,
        // apart from BanditCavalryRenderer, which comes from the mounted package like the other
        // rider renderers.
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_SOLDIER.get(), BanditSoldierRenderer::new);
        // BANDIT_SIEGE_ENGINEER has its own renderer class instead of sharing
        // SiegeEngineerRenderer, so the two are styled separately.
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_SIEGE_ENGINEER.get(), BanditSiegeEngineerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.ELITE_BANDIT_SOLDIER.get(), EliteBanditSoldierRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_ARCHER.get(), BanditArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_CROSSBOWMAN.get(), BanditCrossbowmanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_HANDGONNE_MAN.get(), BanditHandgonneManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_MATCHLOCK_MAN.get(), BanditMatchlockManRenderer::new);
        // BANDIT_RAIDER is drawn by BanditRaiderRenderer, while the model with the matching word
        // registered in registerLayerDefinitions is RaiderModel, without the Bandit prefix.
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_RAIDER.get(), BanditRaiderRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_EXECUTIONER.get(), BanditExecutionerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_SHIELD_AXEMAN.get(), BanditShieldAxemanRenderer::new);
        // BANDIT_KNIFE_THROWER is drawn by KnifeThrowerRenderer, whose name lacks the Bandit
        // prefix carried by the neighbouring entries. Look for that class, not a Bandit-prefixed
        // one, when changing how this entity looks.
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_KNIFE_THROWER.get(), KnifeThrowerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_DEMOLITIONIST.get(), BanditDemolitionistRenderer::new);
        // The war hound renderer is registered under the bandit faction, and its model,
        // WarHoundModel, is registered among the bandit layers in registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_WAR_HOUND.get(), BanditWarHoundRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_BEASTMASTER.get(), BanditBeastmasterRenderer::new);
        // The cavalry renderer comes from the mounted package. Its model, BanditCavalryModel,
        // likewise comes from the mounted models package and has its layer registered below.
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_CAVALRY.get(), BanditCavalryRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BANDIT_MOUNTED_ARCHER.get(), BanditMountedArcherRenderer::new);
        // The desert raider faction mirrors the bandit list: soldier, siege engineer, shieldman,
        // spear man and the ranged types each get a Desert-prefixed renderer of their own, not the
        // plain faction-less one.
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SOLDIER.get(), DesertRaiderSoldierRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SIEGE_ENGINEER.get(), DesertRaiderSiegeEngineerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SHIELDMAN.get(), DesertRaiderShieldmanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SPEAR_MAN.get(), DesertRaiderSpearManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_ARCHER.get(), DesertRaiderArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_CROSSBOWMAN.get(), DesertRaiderCrossbowmanRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_HANDGONNE_MAN.get(), DesertRaiderHandgonneManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_MATCHLOCK_MAN.get(), DesertRaiderMatchlockManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER.get(), DesertRaiderRenderer::new);
        // The camel lancer and heavy camel cavalry renderers come from the mounted package, while
        // the camel archer renderer comes from the main package. Each of the three has a model of
        // matching name with a layer registered below.
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_CAMEL_LANCER.get(), DesertRaiderCamelLancerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_CAMEL_ARCHER.get(), DesertRaiderCamelArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_HEAVY_CAMEL_CAVALRY.get(), DesertRaiderHeavyCamelCavalryRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_SAND_DANCER.get(), DesertRaiderSandDancerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_ASSASSIN.get(), DesertRaiderAssassinRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_WARRIOR.get(), DesertRaiderWarriorRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_COMMANDER.get(), DesertRaiderCommanderRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_ASSASSIN_CHIEF.get(), DesertRaiderAssassinChiefRenderer::new);
        // The higher-ranked desert raider types (commander, assassin chief, boss, golden cavalry)
        // each get a renderer class of their own, so none of them shares a look with a lower rank
        // through a shared renderer.
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_BOSS.get(), DesertRaiderBossRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.DESERT_RAIDER_GOLDEN_CAVALRY.get(), DesertRaiderGoldenCavalryRenderer::new);
        // WARRIOR and the gunpowder, spear and mounted entries below carry no faction prefix and
        // use the base renderer classes.
        event.registerEntityRenderer(HywEntityRegistry.WARRIOR.get(), WarriorRenderer::new);
        // Siege engines are entities too, so each cannon type needs an entry here. These renderers
        // come from the siege package, while their projectiles' renderers come from the projectile
        // package.
        event.registerEntityRenderer(HywEntityRegistry.CANNON.get(), CannonRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BOMBARD.get(), BombardRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.GREAT_BOMBARD.get(), GreatBombardRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.CULVERIN.get(), CulverinRenderer::new);
        // Each cannon projectile type has its own renderer. Among them, only CannonballModel
        // appears in the projectile layers registered in registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.CANNONBALL.get(), CannonballRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.CULVERINBALL.get(), CulverinBallRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.GREAT_CANNONBALL.get(), GreatCannonBallRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.HANDGONNE_MAN.get(), HandgonneManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.MATCHLOCK_MAN.get(), MatchlockManRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.SPEAR_MAN.get(), SpearManRenderer::new);
        // MOUNTED_ARCHER_RIDER shares ArcherRenderer with ARCHER. Each registration gets its own
        // renderer instance from the factory, but any change to the ArcherRenderer class changes
        // how both entity types are drawn.
        event.registerEntityRenderer(HywEntityRegistry.MOUNTED_ARCHER_RIDER.get(), ArcherRenderer::new);
        // The two lancer types use separate renderer classes from the mounted package. Only
        // MountedLancerRiderModel has a layer registered in registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.MOUNTED_LANCER_RIDER.get(), MountedLancerRiderRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER.get(), MountedLightLancerRiderRenderer::new);
        // MOUNTED_MATCHLOCK_MAN shares MatchlockManRenderer with MATCHLOCK_MAN. A distinct look
        // for the mounted variant would need its own renderer class on this line.
        event.registerEntityRenderer(HywEntityRegistry.MOUNTED_MATCHLOCK_MAN.get(), MatchlockManRenderer::new);
        // Each engine is followed by its projectile type. The mangonel, trebuchet and springald
        // projectiles each have a model of matching name whose layer is registered in
        // registerLayerDefinitions next to the engine's own.
        event.registerEntityRenderer(HywEntityRegistry.MANGONELS.get(), MangonelsRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.MANGONELS_BULLET_ENTITY.get(), MangonelsBulletRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.TREBUCHETS.get(), TrebuchetsRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.TREBUCHETS_BULLET_ENTITY.get(), TrebuchetsBulletRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BULLET.get(), BulletRenderer::new);
        // ROCKET has a renderer here but no model of matching name among the imports, so nothing
        // in registerLayerDefinitions is tied to it by name.
        event.registerEntityRenderer(HywEntityRegistry.ROCKET.get(), RocketRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.SPRINGALD.get(), SpringaldRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.SPRINGALD_BULLET_ENTITY.get(), SpringaldBulletRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.RIBAULDEQUIN.get(), RibauldequinRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.NEST_OF_BEES.get(), NestOfBeesRenderer::new);
        // The battering ram and siege tower are registered like the engines, with renderers and
        // models from the siege packages.
        event.registerEntityRenderer(HywEntityRegistry.BATTERING_RAM.get(), BatteringRamRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.SIEGE_TOWER.get(), SiegeTowerRenderer::new);
        // The undead entries follow. The skeleton horse and the mounted skeleton types each get
        // their own renderer class, with the light cavalry renderer taken from the mounted
        // package.
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_HORSE.get(), HywSkeletonHorseRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER.get(), SkeletonMountedArcherRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY.get(), SkeletonLightCavalryRenderer::new);
        // HYW_SKELETON_ARCHER and HYW_SKELETON share HywSkeletonRenderer, so the two types differ
        // on screen only through what that renderer reads from each entity. A separate look for
        // the archer needs its own renderer on this line.
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_ARCHER.get(), HywSkeletonRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON.get(), HywSkeletonRenderer::new);
        // The skeleton siege engineer has a renderer and a model layer of its own,
        // HywSkeletonSiegeEngineerModel, separate from the plain skeleton's.
        event.registerEntityRenderer(HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER.get(), HywSkeletonSiegeEngineerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.HYW_WITHER_SKELETON.get(), HywWitherSkeletonRenderer::new);
        // The zombie and fast zombie use separate renderer classes. Only HywZombieModel has a
        // layer among those registered below.
        event.registerEntityRenderer(HywEntityRegistry.HYW_ZOMBIE.get(), HywZombieRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.HYW_FAST_ZOMBIE.get(), HywFastZombieRenderer::new);
        // The giant's renderer is paired with HywGiantModel, whose layer registerLayerDefinitions
        // fills from the zombie's mesh factory.
        event.registerEntityRenderer(HywEntityRegistry.HYW_GIANT.get(), HywGiantRenderer::new);
        // The wood elf types each have their own renderer class. None of them has a model of
        // matching name in the imports; the only wood elf model imported is WoodElfMageModel,
        // which gets layers below.
        event.registerEntityRenderer(HywEntityRegistry.WOOD_ELF_WARRIOR.get(), WoodElfWarriorRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.WOOD_ELF_SIEGE_ENGINEER.get(), WoodElfSiegeEngineerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.WOOD_ELF_ARCHER.get(), WoodElfArcherRenderer::new);
        // The thrown knife is a projectile entity, so it needs its own renderer entry apart from
        // BANDIT_KNIFE_THROWER, which throws it.
        event.registerEntityRenderer(HywEntityRegistry.THROWING_KNIFE_PROJECTILE.get(), ThrowingKnifeRenderer::new);
        // The worker types follow, each paired one to one with a renderer class, and each has a
        // model of matching name whose layer is registered at the end of registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.LUMBERJACK.get(), LumberjackRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FARMER.get(), FarmerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.BREEDER.get(), BreederRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.MINER.get(), MinerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.FISHER.get(), FisherRenderer::new);
        // PORTER is drawn by TransportWorkerRenderer, a name that does not match the entity field.
        // Its model is TransportWorkerModel in registerLayerDefinitions.
        event.registerEntityRenderer(HywEntityRegistry.PORTER.get(), TransportWorkerRenderer::new);
        event.registerEntityRenderer(HywEntityRegistry.CRAFTSMAN.get(), CraftsmanRenderer::new);
    }

    /**
     * Each call pairs a ModelLayerLocation with a supplier of its LayerDefinition. The supplier
     * runs when the game builds its model set, not here. Baking a location that is missing from
     * this list and from vanilla throws when the renderer doing the baking is constructed. So
     * every LAYER_LOCATION a renderer bakes must appear once here, and adding a model means adding
     * its line.
     */
    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // 注册自定义实体层定义
        event.registerLayerDefinition(HywHumanoidModel.LAYER_LOCATION, HywHumanoidModel::createBodyLayer);
        // This is the second location for the base humanoid model, filled by a separate factory.
        // Lookup goes by exact location with no fallback to LAYER_LOCATION, so anything that bakes
        // SLIM_LAYER_LOCATION depends on this line alone.
        event.registerLayerDefinition(HywHumanoidModel.SLIM_LAYER_LOCATION, HywHumanoidModel::createSlimBodyLayer);
        // Models without a slim variant register just one location, built by createBodyLayer.
        event.registerLayerDefinition(ShieldmanModel.LAYER_LOCATION, ShieldmanModel::createBodyLayer);
        // Archer and priest register both a normal and a slim location, each with its own factory,
        // so every pair of lines has to be kept together.
        event.registerLayerDefinition(ArcherModel.LAYER_LOCATION, ArcherModel::createBodyLayer);
        event.registerLayerDefinition(ArcherModel.SLIM_LAYER_LOCATION, ArcherModel::createSlimBodyLayer);
        event.registerLayerDefinition(PriestModel.LAYER_LOCATION, PriestModel::createBodyLayer);
        event.registerLayerDefinition(PriestModel.SLIM_LAYER_LOCATION, PriestModel::createSlimBodyLayer);
        // Registering a layer does not require an entity renderer for it. The three mage models
        // get both locations here although no entry in registerRenderers names a mage. The factory
        // is stored whether or not anything bakes that location.
        event.registerLayerDefinition(IronMageModel.LAYER_LOCATION, IronMageModel::createBodyLayer);
        event.registerLayerDefinition(IronMageModel.SLIM_LAYER_LOCATION, IronMageModel::createSlimBodyLayer);
        event.registerLayerDefinition(BanditMageModel.LAYER_LOCATION, BanditMageModel::createBodyLayer);
        event.registerLayerDefinition(BanditMageModel.SLIM_LAYER_LOCATION, BanditMageModel::createSlimBodyLayer);
        event.registerLayerDefinition(WoodElfMageModel.LAYER_LOCATION, WoodElfMageModel::createBodyLayer);
        event.registerLayerDefinition(WoodElfMageModel.SLIM_LAYER_LOCATION, WoodElfMageModel::createSlimBodyLayer);
        // The remaining base troop models register a single location each, with no slim
        // counterpart.
        event.registerLayerDefinition(CrossbowmanModel.LAYER_LOCATION, CrossbowmanModel::createBodyLayer);
        event.registerLayerDefinition(WarriorModel.LAYER_LOCATION, WarriorModel::createBodyLayer);
        event.registerLayerDefinition(MilitiaModel.LAYER_LOCATION, MilitiaModel::createBodyLayer);
        // The bandit layers follow, one per model. They include RaiderModel, which has no Bandit
        // prefix, and WarHoundModel and KnifeThrowerModel, which also lack it.
        event.registerLayerDefinition(BanditSoldierModel.LAYER_LOCATION, BanditSoldierModel::createBodyLayer);
        event.registerLayerDefinition(EliteBanditSoldierModel.LAYER_LOCATION, EliteBanditSoldierModel::createBodyLayer);
        event.registerLayerDefinition(BanditArcherModel.LAYER_LOCATION, BanditArcherModel::createBodyLayer);
        event.registerLayerDefinition(BanditCrossbowmanModel.LAYER_LOCATION, BanditCrossbowmanModel::createBodyLayer);
        event.registerLayerDefinition(BanditHandgonneManModel.LAYER_LOCATION, BanditHandgonneManModel::createBodyLayer);
        event.registerLayerDefinition(BanditMatchlockManModel.LAYER_LOCATION, BanditMatchlockManModel::createBodyLayer);
        event.registerLayerDefinition(BanditMountedArcherModel.LAYER_LOCATION, BanditMountedArcherModel::createBodyLayer);
        event.registerLayerDefinition(RaiderModel.LAYER_LOCATION, RaiderModel::createBodyLayer);
        event.registerLayerDefinition(BanditShieldAxemanModel.LAYER_LOCATION, BanditShieldAxemanModel::createBodyLayer);
        event.registerLayerDefinition(BanditDemolitionistModel.LAYER_LOCATION, BanditDemolitionistModel::createBodyLayer);
        event.registerLayerDefinition(BanditExecutionerModel.LAYER_LOCATION, BanditExecutionerModel::createBodyLayer);
        event.registerLayerDefinition(BanditBeastmasterModel.LAYER_LOCATION, BanditBeastmasterModel::createBodyLayer);
        event.registerLayerDefinition(KnifeThrowerModel.LAYER_LOCATION, KnifeThrowerModel::createBodyLayer);
        event.registerLayerDefinition(WarHoundModel.LAYER_LOCATION, WarHoundModel::createBodyLayer);
        // BanditCavalryModel comes from the mounted models package. Like every model here, its
        // layer is looked up only by its LAYER_LOCATION constant, whatever package the class is
        // in.
        event.registerLayerDefinition(BanditCavalryModel.LAYER_LOCATION, BanditCavalryModel::createBodyLayer);
        // The desert raider layers follow, one location per model and none with a slim variant.
        // The camel lancer and heavy camel cavalry models come from the mounted package.
        event.registerLayerDefinition(DesertRaiderSoldierModel.LAYER_LOCATION, DesertRaiderSoldierModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderShieldmanModel.LAYER_LOCATION, DesertRaiderShieldmanModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderSpearManModel.LAYER_LOCATION, DesertRaiderSpearManModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderArcherModel.LAYER_LOCATION, DesertRaiderArcherModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderCrossbowmanModel.LAYER_LOCATION, DesertRaiderCrossbowmanModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderHandgonneManModel.LAYER_LOCATION, DesertRaiderHandgonneManModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderMatchlockManModel.LAYER_LOCATION, DesertRaiderMatchlockManModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderModel.LAYER_LOCATION, DesertRaiderModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderCamelLancerModel.LAYER_LOCATION, DesertRaiderCamelLancerModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderCamelArcherModel.LAYER_LOCATION, DesertRaiderCamelArcherModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderHeavyCamelCavalryModel.LAYER_LOCATION, DesertRaiderHeavyCamelCavalryModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderSandDancerModel.LAYER_LOCATION, DesertRaiderSandDancerModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderAssassinModel.LAYER_LOCATION, DesertRaiderAssassinModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderWarriorModel.LAYER_LOCATION, DesertRaiderWarriorModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderCommanderModel.LAYER_LOCATION, DesertRaiderCommanderModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderAssassinChiefModel.LAYER_LOCATION, DesertRaiderAssassinChiefModel::createBodyLayer);
        event.registerLayerDefinition(DesertRaiderBossModel.LAYER_LOCATION, DesertRaiderBossModel::createBodyLayer);
        // Cannon, culverin and the bombard family. The bombard and great bombard each register a
        // cart model as a separate location beside the main one.
        event.registerLayerDefinition(CannonModel.LAYER_LOCATION, CannonModel::createBodyLayer);
        event.registerLayerDefinition(BombardModel.LAYER_LOCATION, BombardModel::createBodyLayer);
        // The cart has its own location and factory. Removing this line leaves any baking of
        // BombardCartModel's location without a definition, even while BombardModel's entry
        // remains.
        event.registerLayerDefinition(BombardCartModel.LAYER_LOCATION, BombardCartModel::createBodyLayer);
        event.registerLayerDefinition(GreatBombardModel.LAYER_LOCATION, GreatBombardModel::createBodyLayer);
        event.registerLayerDefinition(GreatBombardCartModel.LAYER_LOCATION, GreatBombardCartModel::createBodyLayer);
        event.registerLayerDefinition(CulverinModel.LAYER_LOCATION, CulverinModel::createBodyLayer);
        // CannonballModel is the only cannon projectile model registered here, and it comes from
        // the projectile models package.
        event.registerLayerDefinition(CannonballModel.LAYER_LOCATION, CannonballModel::createBodyLayer);
        // MountedLancerRiderModel is registered while no light lancer model is, which matches the
        // imports: only one lancer model class is imported.
        event.registerLayerDefinition(MountedLancerRiderModel.LAYER_LOCATION, MountedLancerRiderModel::createBodyLayer);
        // Mangonel and trebuchet each register three locations (engine, cart and projectile), each
        // a separate entry needed by anything that bakes it.
        event.registerLayerDefinition(MangonelsModel.LAYER_LOCATION, MangonelsModel::createBodyLayer);
        event.registerLayerDefinition(MangonelsCartModel.LAYER_LOCATION, MangonelsCartModel::createBodyLayer);
        event.registerLayerDefinition(MangonelsBulletModel.LAYER_LOCATION, MangonelsBulletModel::createBodyLayer);
        event.registerLayerDefinition(TrebuchetsModel.LAYER_LOCATION, TrebuchetsModel::createBodyLayer);
        event.registerLayerDefinition(TrebuchetsCartModel.LAYER_LOCATION, TrebuchetsCartModel::createBodyLayer);
        event.registerLayerDefinition(TrebuchetsBulletModel.LAYER_LOCATION, TrebuchetsBulletModel::createBodyLayer);
        // BulletModel and the troop models for handgonne and matchlock men are registered between
        // the siege blocks. The order here has no effect, because each entry is keyed only by its
        // location.
        event.registerLayerDefinition(BulletModel.LAYER_LOCATION, BulletModel::createBodyLayer);
        event.registerLayerDefinition(HandgonneManModel.LAYER_LOCATION, HandgonneManModel::createBodyLayer);
        // The four Tacz models each register a normal and a slim location, like the base humanoid
        // model. No entry in registerRenderers names them.
        event.registerLayerDefinition(TaczSecurityGuardModel.LAYER_LOCATION, TaczSecurityGuardModel::createBodyLayer);
        event.registerLayerDefinition(TaczSecurityGuardModel.SLIM_LAYER_LOCATION, TaczSecurityGuardModel::createSlimBodyLayer);
        event.registerLayerDefinition(TaczMercenaryModel.LAYER_LOCATION, TaczMercenaryModel::createBodyLayer);
        event.registerLayerDefinition(TaczMercenaryModel.SLIM_LAYER_LOCATION, TaczMercenaryModel::createSlimBodyLayer);
        event.registerLayerDefinition(TaczCtModel.LAYER_LOCATION, TaczCtModel::createBodyLayer);
        event.registerLayerDefinition(TaczCtModel.SLIM_LAYER_LOCATION, TaczCtModel::createSlimBodyLayer);
        event.registerLayerDefinition(TaczTModel.LAYER_LOCATION, TaczTModel::createBodyLayer);
        event.registerLayerDefinition(TaczTModel.SLIM_LAYER_LOCATION, TaczTModel::createSlimBodyLayer);
        event.registerLayerDefinition(MatchlockManModel.LAYER_LOCATION, MatchlockManModel::createBodyLayer);
        event.registerLayerDefinition(SpearManModel.LAYER_LOCATION, SpearManModel::createBodyLayer);
        // The springald registers its engine and projectile models as two locations. The other
        // siege engines that follow each register one.
        event.registerLayerDefinition(SpringaldModel.LAYER_LOCATION, SpringaldModel::createBodyLayer);
        event.registerLayerDefinition(SpringaldBulletModel.LAYER_LOCATION, SpringaldBulletModel::createBodyLayer);
        event.registerLayerDefinition(RibauldequinModel.LAYER_LOCATION, RibauldequinModel::createBodyLayer);
        event.registerLayerDefinition(NestOfBeesModel.LAYER_LOCATION, NestOfBeesModel::createBodyLayer);
        event.registerLayerDefinition(BatteringRamModel.LAYER_LOCATION, BatteringRamModel::createBodyLayer);
        event.registerLayerDefinition(SiegeTowerModel.LAYER_LOCATION, SiegeTowerModel::createBodyLayer);
        // The giant's location is filled by HywZombieModel's factory, so it bakes the same part
        // tree as the zombie layer registered below. Editing HywZombieModel.createBodyLayer
        // changes both. Changing only the giant's geometry needs a separate factory on this line,
        // while HywGiantModel.LAYER_LOCATION still has to stay registered.
        event.registerLayerDefinition(HywGiantModel.LAYER_LOCATION, HywZombieModel::createBodyLayer);
        // Skeleton and skeleton siege engineer have separate locations and factories, unlike the
        // giant, which borrows the zombie's factory.
        event.registerLayerDefinition(HywSkeletonModel.LAYER_LOCATION, HywSkeletonModel::createBodyLayer);
        event.registerLayerDefinition(HywSkeletonSiegeEngineerModel.LAYER_LOCATION, HywSkeletonSiegeEngineerModel::createBodyLayer);
        event.registerLayerDefinition(HywZombieModel.LAYER_LOCATION, HywZombieModel::createBodyLayer);
        // The worker models follow, one location each, matching the worker renderers at the end of
        // registerRenderers.
        event.registerLayerDefinition(LumberjackModel.LAYER_LOCATION, LumberjackModel::createBodyLayer);
        event.registerLayerDefinition(FarmerModel.LAYER_LOCATION, FarmerModel::createBodyLayer);
        event.registerLayerDefinition(BreederModel.LAYER_LOCATION, BreederModel::createBodyLayer);
        event.registerLayerDefinition(MinerModel.LAYER_LOCATION, MinerModel::createBodyLayer);
        event.registerLayerDefinition(FisherModel.LAYER_LOCATION, FisherModel::createBodyLayer);
        // TransportWorkerModel is the model named for PORTER's renderer, TransportWorkerRenderer.
        event.registerLayerDefinition(TransportWorkerModel.LAYER_LOCATION, TransportWorkerModel::createBodyLayer);
        // CraftsmanModel is the only worker model that also registers a slim location, on the next
        // line, so both lines are needed for its two variants.
        event.registerLayerDefinition(CraftsmanModel.LAYER_LOCATION, CraftsmanModel::createBodyLayer);
        event.registerLayerDefinition(CraftsmanModel.SLIM_LAYER_LOCATION, CraftsmanModel::createSlimBodyLayer);
    }
}
