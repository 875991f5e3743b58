/*
 * Registers, on the client, how each of the mod's entity types is drawn and which model layers
 * exist for those drawings. registerAll first pairs each entity type from HywEntityRegistry with a
 * factory that builds its renderer, then maps each model class's LAYER_LOCATION to its
 * createBodyLayer supplier. Fabric stores both kinds of registration and invokes them later, when
 * the game builds its renderers and bakes model layers. The factories and suppliers are therefore
 * not run inside registerAll, so the two blocks can appear in either order. The entity types must
 * already exist in HywEntityRegistry when registerAll runs.
 */
package minelio.hundred_years_war.registry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_910;

import minelio.hundred_years_war.models.ArcherModel;
import minelio.hundred_years_war.models.CrossbowmanModel;
import minelio.hundred_years_war.models.HandgonneManModel;
import minelio.hundred_years_war.models.HywSkeletonModel;
import minelio.hundred_years_war.models.HywZombieModel;
import minelio.hundred_years_war.models.MatchlockManModel;
import minelio.hundred_years_war.models.MilitiaModel;
import minelio.hundred_years_war.models.ShieldmanModel;
import minelio.hundred_years_war.models.SpearManModel;
import minelio.hundred_years_war.models.WarriorModel;
import minelio.hundred_years_war.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.models.projectile.BulletModel;
import minelio.hundred_years_war.models.projectile.CannonballModel;
import minelio.hundred_years_war.models.projectile.MangonelsBulletModel;
import minelio.hundred_years_war.models.projectile.SpringaldBulletModel;
import minelio.hundred_years_war.models.projectile.TrebuchetsBulletModel;
import minelio.hundred_years_war.models.siege.BombardCartModel;
import minelio.hundred_years_war.models.siege.BombardModel;
import minelio.hundred_years_war.models.siege.CannonModel;
import minelio.hundred_years_war.models.siege.CulverinModel;
import minelio.hundred_years_war.models.siege.GreatBombardCartModel;
import minelio.hundred_years_war.models.siege.GreatBombardModel;
import minelio.hundred_years_war.models.siege.MangonelsCartModel;
import minelio.hundred_years_war.models.siege.MangonelsModel;
import minelio.hundred_years_war.models.siege.RibauldequinModel;
import minelio.hundred_years_war.models.siege.SpringaldModel;
import minelio.hundred_years_war.models.siege.TrebuchetsCartModel;
import minelio.hundred_years_war.models.siege.TrebuchetsModel;
import minelio.hundred_years_war.renderer.ArcherRenderer;
import minelio.hundred_years_war.renderer.CrossbowmanRenderer;
import minelio.hundred_years_war.renderer.HandgonneManRenderer;
import minelio.hundred_years_war.renderer.HywSkeletonRenderer;
import minelio.hundred_years_war.renderer.HywWitherSkeletonRenderer;
import minelio.hundred_years_war.renderer.HywZombieRenderer;
import minelio.hundred_years_war.renderer.MatchlockManRenderer;
import minelio.hundred_years_war.renderer.MilitiaRenderer;
import minelio.hundred_years_war.renderer.ShieldmanRenderer;
import minelio.hundred_years_war.renderer.SpearManRenderer;
import minelio.hundred_years_war.renderer.WarriorRenderer;
import minelio.hundred_years_war.renderer.mounted.MountedLancerRiderRenderer;
import minelio.hundred_years_war.renderer.mounted.MountedLightLancerRiderRenderer;
import minelio.hundred_years_war.renderer.projectile.BulletRenderer;
import minelio.hundred_years_war.renderer.projectile.CannonballRenderer;
import minelio.hundred_years_war.renderer.projectile.CulverinBallRenderer;
import minelio.hundred_years_war.renderer.projectile.GreatCannonBallRenderer;
import minelio.hundred_years_war.renderer.projectile.MangonelsBulletRenderer;
import minelio.hundred_years_war.renderer.projectile.SpringaldBulletRenderer;
import minelio.hundred_years_war.renderer.projectile.TrebuchetsBulletRenderer;
import minelio.hundred_years_war.renderer.puppets.BowPuppetRenderer;
import minelio.hundred_years_war.renderer.puppets.CrossbowPuppetRenderer;
import minelio.hundred_years_war.renderer.puppets.MeleePuppetRenderer;
import minelio.hundred_years_war.renderer.siege.BombardRenderer;
import minelio.hundred_years_war.renderer.siege.CannonRenderer;
import minelio.hundred_years_war.renderer.siege.CulverinRenderer;
import minelio.hundred_years_war.renderer.siege.GreatBombardRenderer;
import minelio.hundred_years_war.renderer.siege.MangonelsRenderer;
import minelio.hundred_years_war.renderer.siege.RibauldequinRenderer;
import minelio.hundred_years_war.renderer.siege.SpringaldRenderer;
import minelio.hundred_years_war.renderer.siege.TrebuchetsRenderer;

/**
 * The annotation marks the class as client-only; it calls Fabric's client rendering API, so
 * registerAll belongs in client start-up code and not in code shared with a dedicated server.
 */
@Environment(EnvType.CLIENT)
public class HywEntityRenderRegistry {
   /**
    * Runs once during client initialisation and has no state of its own: every call hands a
    * mapping to Fabric's registries. Each entity type appears in exactly one renderer registration
    * below.
    */
   public static void registerAll() {
      // The constructor of class_910 is passed by reference, so the game supplies the renderer
      // context when it builds the renderer for HORSE.
      EntityRendererRegistry.register(HywEntityRegistry.HORSE, class_910::new);
      // Each lambda of the form (context) -> new X(context) does the same as the method reference
      // X::new used for the mounted riders further down. The context arrives when the renderer is
      // built, not when it is registered, so none of these renderers exists yet when registerAll
      // returns.
      EntityRendererRegistry.register(HywEntityRegistry.SHIELDMAN, (context) -> {
         return new ShieldmanRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.MILITIA, (context) -> {
         return new MilitiaRenderer(context);
      });
      // The three puppet types get separate renderers, chosen by how the puppet is armed: melee,
      // bow or crossbow.
      EntityRendererRegistry.register(HywEntityRegistry.MELEE_PUPPET, (context) -> {
         return new MeleePuppetRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.BOW_PUPPET, (context) -> {
         return new BowPuppetRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.CROSSBOW_PUPPET, (context) -> {
         return new CrossbowPuppetRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.ARCHER, (context) -> {
         return new ArcherRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.CROSSBOWMAN, (context) -> {
         return new CrossbowmanRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.WARRIOR, (context) -> {
         return new WarriorRenderer(context);
      });
      // Siege weapons and their projectiles are separate entity types, so each gets its own
      // registration: CANNON here, and CANNONBALL further down.
      EntityRendererRegistry.register(HywEntityRegistry.CANNON, (context) -> {
         return new CannonRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.BOMBARD, (context) -> {
         return new BombardRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.GREAT_BOMBARD, (context) -> {
         return new GreatBombardRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.CULVERIN, (context) -> {
         return new CulverinRenderer(context);
      });
      // The three ball types (CANNONBALL, CULVERINBALL, GREAT_CANNONBALL) each have their own
      // renderer class, so one type's look can change without affecting the others.
      EntityRendererRegistry.register(HywEntityRegistry.CANNONBALL, (context) -> {
         return new CannonballRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.CULVERINBALL, (context) -> {
         return new CulverinBallRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.GREAT_CANNONBALL, (context) -> {
         return new GreatCannonBallRenderer(context);
      });
      // The two gun-armed soldiers and the spearman follow the same pattern as the infantry above:
      // one renderer class for each type.
      EntityRendererRegistry.register(HywEntityRegistry.HANDGONNE_MAN, (context) -> {
         return new HandgonneManRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.MATCHLOCK_MAN, (context) -> {
         return new MatchlockManRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.SPEAR_MAN, (context) -> {
         return new SpearManRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.MOUNTED_ARCHER_RIDER, ArcherRenderer::new);
      // The two lancer riders have different renderer classes, but only MountedLancerRiderModel
      // gets a layer registered below.
      EntityRendererRegistry.register(HywEntityRegistry.MOUNTED_LANCER_RIDER, MountedLancerRiderRenderer::new);
      EntityRendererRegistry.register(HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER, MountedLightLancerRiderRenderer::new);
      // The mangonel, trebuchet and springald engines are each registered next to their projectile
      // entity, whose renderer is a separate class.
      EntityRendererRegistry.register(HywEntityRegistry.MANGONELS, (context) -> {
         return new MangonelsRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.MANGONELS_BULLET_ENTITY, (context) -> {
         return new MangonelsBulletRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.TREBUCHETS, (context) -> {
         return new TrebuchetsRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.TREBUCHETS_BULLET_ENTITY, (context) -> {
         return new TrebuchetsBulletRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.BULLET, (context) -> {
         return new BulletRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.SPRINGALD, (context) -> {
         return new SpringaldRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.SPRINGALD_BULLET_ENTITY, (context) -> {
         return new SpringaldBulletRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.RIBAULDEQUIN, (context) -> {
         return new RibauldequinRenderer(context);
      });
      // HYW_SKELETON_ARCHER and HYW_SKELETON share HywSkeletonRenderer, so the two types differ on
      // screen only through what the renderer reads from each entity.
      EntityRendererRegistry.register(HywEntityRegistry.HYW_SKELETON_ARCHER, (context) -> {
         return new HywSkeletonRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.HYW_SKELETON, (context) -> {
         return new HywSkeletonRenderer(context);
      });
      // The wither skeleton has its own renderer class, but no model layer of its own is
      // registered below.
      EntityRendererRegistry.register(HywEntityRegistry.HYW_WITHER_SKELETON, (context) -> {
         return new HywWitherSkeletonRenderer(context);
      });
      EntityRendererRegistry.register(HywEntityRegistry.HYW_ZOMBIE, (context) -> {
         return new HywZombieRenderer(context);
      });
      // From here on, each line maps a layer location to the method that builds that layer's model
      // data. Renderers can only look up layer locations that are registered here, so adding a
      // model class means adding a line like these.
      EntityModelLayerRegistry.registerModelLayer(ShieldmanModel.LAYER_LOCATION, ShieldmanModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(ArcherModel.LAYER_LOCATION, ArcherModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(CrossbowmanModel.LAYER_LOCATION, CrossbowmanModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(WarriorModel.LAYER_LOCATION, WarriorModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(MilitiaModel.LAYER_LOCATION, MilitiaModel::createBodyLayer);
      // Each siege engine's barrel or frame and its cart are registered as distinct layers (for
      // example BombardModel and BombardCartModel), so both parts exist as separate baked models.
      EntityModelLayerRegistry.registerModelLayer(CannonModel.LAYER_LOCATION, CannonModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(BombardModel.LAYER_LOCATION, BombardModel::createBodyLayer);
      // The cart layers have no entity type of their own in this method; they are registered only
      // as model layers.
      EntityModelLayerRegistry.registerModelLayer(BombardCartModel.LAYER_LOCATION, BombardCartModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(GreatBombardModel.LAYER_LOCATION, GreatBombardModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(GreatBombardCartModel.LAYER_LOCATION, GreatBombardCartModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(CulverinModel.LAYER_LOCATION, CulverinModel::createBodyLayer);
      // CannonballModel is the only ball-shaped projectile model registered here, while the three
      // ball entity types above each have their own renderer.
      EntityModelLayerRegistry.registerModelLayer(CannonballModel.LAYER_LOCATION, CannonballModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(MountedLancerRiderModel.LAYER_LOCATION, MountedLancerRiderModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(MangonelsModel.LAYER_LOCATION, MangonelsModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(MangonelsCartModel.LAYER_LOCATION, MangonelsCartModel::createBodyLayer);
      // Projectile layers for the mangonel, trebuchet and springald follow the same
      // one-layer-per-model pattern as the engines they are registered next to.
      EntityModelLayerRegistry.registerModelLayer(MangonelsBulletModel.LAYER_LOCATION, MangonelsBulletModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(TrebuchetsModel.LAYER_LOCATION, TrebuchetsModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(TrebuchetsCartModel.LAYER_LOCATION, TrebuchetsCartModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(TrebuchetsBulletModel.LAYER_LOCATION, TrebuchetsBulletModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(BulletModel.LAYER_LOCATION, BulletModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(HandgonneManModel.LAYER_LOCATION, HandgonneManModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(MatchlockManModel.LAYER_LOCATION, MatchlockManModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(SpearManModel.LAYER_LOCATION, SpearManModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(SpringaldModel.LAYER_LOCATION, SpringaldModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(SpringaldBulletModel.LAYER_LOCATION, SpringaldBulletModel::createBodyLayer);
      EntityModelLayerRegistry.registerModelLayer(RibauldequinModel.LAYER_LOCATION, RibauldequinModel::createBodyLayer);
      // HywSkeletonModel's single layer is the one registered skeleton model layer, even though
      // two skeleton entity types share a renderer above.
      EntityModelLayerRegistry.registerModelLayer(HywSkeletonModel.LAYER_LOCATION, HywSkeletonModel::createBodyLayer);
      // This last registration completes the layer list. Because Fabric only stores these
      // suppliers, createBodyLayer is not called until the game bakes its model layers.
      EntityModelLayerRegistry.registerModelLayer(HywZombieModel.LAYER_LOCATION, HywZombieModel::createBodyLayer);
   }
}
