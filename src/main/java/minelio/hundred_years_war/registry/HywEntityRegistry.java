/*
 * Creates and registers 34 entity types as static constants, then registers default attribute sets
 * for 27 of them. Each constant is registered in class_7923.field_41177 under a hundred_years_war
 * id while the class initializes, in declaration order. Every type therefore exists as soon as the
 * class is first used. registerEntities is a static method, so its first call starts that
 * initialization. It then pairs each constant created with class_1311.field_6294 with the
 * attributes from a static factory on its entity class and passes them to
 * FabricDefaultAttributeRegistry.
 */
package minelio.hundred_years_war.registry;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import minelio.hundred_years_war.entity.entities.ArcherEntity;
import minelio.hundred_years_war.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.entity.entities.HandgonneManEntity;
import minelio.hundred_years_war.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.entity.entities.HywSkeletonArcherEntity;
import minelio.hundred_years_war.entity.entities.HywSkeletonEntity;
import minelio.hundred_years_war.entity.entities.HywWitherSkeletonEntity;
import minelio.hundred_years_war.entity.entities.HywZombieEntity;
import minelio.hundred_years_war.entity.entities.MatchlockManEntity;
import minelio.hundred_years_war.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.entity.entities.SpearManEntity;
import minelio.hundred_years_war.entity.entities.WarriorEntity;
import minelio.hundred_years_war.entity.entities.mounted.MountedArcherRiderEntity;
import minelio.hundred_years_war.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.entity.entities.projectile.CannonballEntity;
import minelio.hundred_years_war.entity.entities.projectile.CulverinBallEntity;
import minelio.hundred_years_war.entity.entities.projectile.GreatCannonBallEntity;
import minelio.hundred_years_war.entity.entities.projectile.MangonelsBulletEntity;
import minelio.hundred_years_war.entity.entities.projectile.SpringaldBulletEntity;
import minelio.hundred_years_war.entity.entities.projectile.TrebuchetsBulletEntity;
import minelio.hundred_years_war.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.entity.entities.puppets.MeleePuppetEntity;
import minelio.hundred_years_war.entity.entities.siege.BombardEntity;
import minelio.hundred_years_war.entity.entities.siege.CannonEntity;
import minelio.hundred_years_war.entity.entities.siege.CulverinEntity;
import minelio.hundred_years_war.entity.entities.siege.GreatBombardEntity;
import minelio.hundred_years_war.entity.entities.siege.MangonelsEntity;
import minelio.hundred_years_war.entity.entities.siege.RibauldequinEntity;
import minelio.hundred_years_war.entity.entities.siege.SpringaldEntity;
import minelio.hundred_years_war.entity.entities.siege.TrebuchetsEntity;

public class HywEntityRegistry {
    /**
     * Every entry follows one pattern: method_5903 gets the entity constructor reference and a
     * class_1311 constant, method_17687 gets two floats, method_27299 gets 10, and method_5905
     * gets a string. method_10230 returns the registered value, so the field holds that exact
     * instance. Among the non-siege, non-projectile types, HORSE and HYW_WITHER_SKELETON are the
     * only ones whose floats are not 0.6 and 1.8. Here they are 1.3964844 and 1.6.
     */
    public static final class_1299<HywHorseEntity> HORSE = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "hyw_horse"),
            class_1299.class_1300.method_5903(HywHorseEntity::new, class_1311.field_6294)
                    .method_17687(1.3964844F, 1.6F)
                    .method_27299(10)
                    .method_5905("hyw_horse")
    );

    /**
     * The 0.6 and 1.8 pair used here recurs on every foot unit from SHIELDMAN through WARRIOR, on
     * the three mounted riders, and on HYW_SKELETON_ARCHER, HYW_SKELETON and HYW_ZOMBIE.
     */
    public static final class_1299<ShieldmanEntity> SHIELDMAN = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "shieldman"),
            class_1299.class_1300.method_5903(ShieldmanEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("shieldman")
    );

    /**
     * method_27299 receives 10 on all 34 entries, so changing it on one entry makes that type the
     * only exception.
     */
    public static final class_1299<MilitiaEntity> MILITIA = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "militia"),
            class_1299.class_1300.method_5903(MilitiaEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("militia")
    );

    /**
     * The three puppet types use the same category constant and size as the soldiers, and each
     * gets its own attribute factory call in registerEntities.
     */
    public static final class_1299<MeleePuppetEntity> MELEE_PUPPET = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "melee_puppet"),
            class_1299.class_1300.method_5903(MeleePuppetEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("melee_puppet")
    );

    public static final class_1299<BowPuppetEntity> BOW_PUPPET = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "bow_puppet"),
            class_1299.class_1300.method_5903(BowPuppetEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("bow_puppet")
    );

    public static final class_1299<CrossbowPuppetEntity> CROSSBOW_PUPPET = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "crossbow_puppet"),
            class_1299.class_1300.method_5903(CrossbowPuppetEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("crossbow_puppet")
    );

    /**
     * The class_2960 path and the method_5905 string are the same literal here, as in most
     * entries. Changing the path renames the registered type, while the method_5905 string is set
     * separately and would not follow the change.
     */
    public static final class_1299<ArcherEntity> ARCHER = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "archer"),
            class_1299.class_1300.method_5903(ArcherEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("archer")
    );

    public static final class_1299<CrossbowmanEntity> CROSSBOWMAN = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "crossbowman"),
            class_1299.class_1300.method_5903(CrossbowmanEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("crossbowman")
    );

    /**
     * HANDGONNE_MAN is declared before WARRIOR, but registerEntities registers its attributes
     * after WARRIOR. Each registration call names its own constant, so the two orders do not need
     * to match.
     */
    public static final class_1299<HandgonneManEntity> HANDGONNE_MAN = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "handgonne_man"),
            class_1299.class_1300.method_5903(HandgonneManEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("handgonne_man")
    );

    public static final class_1299<MatchlockManEntity> MATCHLOCK_MAN = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "matchlock_man"),
            class_1299.class_1300.method_5903(MatchlockManEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("matchlock_man")
    );

    public static final class_1299<SpearManEntity> SPEAR_MAN = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "spear_man"),
            class_1299.class_1300.method_5903(SpearManEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("spear_man")
    );

    public static final class_1299<WarriorEntity> WARRIOR = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "warrior"),
            class_1299.class_1300.method_5903(WarriorEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("warrior")
    );

    /**
     * Siege engines use larger pairs: 2.5 and 2.5 for CANNON, BOMBARD, CULVERIN and MANGONELS, 3.5
     * and 3.5 for GREAT_BOMBARD and TREBUCHETS, and 1.25-based pairs for SPRINGALD and
     * RIBAULDEQUIN.
     */
    public static final class_1299<CannonEntity> CANNON = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "cannon"),
            class_1299.class_1300.method_5903(CannonEntity::new, class_1311.field_6294)
                    .method_17687(2.5F, 2.5F)
                    .method_27299(10)
                    .method_5905("cannon")
    );

    public static final class_1299<BombardEntity> BOMBARD = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "bombard"),
            class_1299.class_1300.method_5903(BombardEntity::new, class_1311.field_6294)
                    .method_17687(2.5F, 2.5F)
                    .method_27299(10)
                    .method_5905("bombard")
    );

    /**
     * GREAT_BOMBARD shares its 3.5 pair with TREBUCHETS, and these two are the largest values in
     * the class.
     */
    public static final class_1299<GreatBombardEntity> GREAT_BOMBARD = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "great_bombard"),
            class_1299.class_1300.method_5903(GreatBombardEntity::new, class_1311.field_6294)
                    .method_17687(3.5F, 3.5F)
                    .method_27299(10)
                    .method_5905("great_bombard")
    );

    public static final class_1299<CulverinEntity> CULVERIN = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "culverin"),
            class_1299.class_1300.method_5903(CulverinEntity::new, class_1311.field_6294)
                    .method_17687(2.5F, 2.5F)
                    .method_27299(10)
                    .method_5905("culverin")
    );

    /**
     * Projectile types are created with class_1311.field_17715 instead of field_6294. The seven
     * such constants are CANNONBALL, CULVERINBALL, GREAT_CANNONBALL, MANGONELS_BULLET_ENTITY,
     * TREBUCHETS_BULLET_ENTITY, BULLET and SPRINGALD_BULLET_ENTITY, and none of them gets an
     * attribute registration in registerEntities.
     */
    public static final class_1299<CannonballEntity> CANNONBALL = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "cannonball"),
            class_1299.class_1300.method_5903(CannonballEntity::new, class_1311.field_17715)
                    .method_17687(0.5F, 0.5F)
                    .method_27299(10)
                    .method_5905("cannonball")
    );

    /**
     * Projectile sizes, smallest to largest, are 0.1 for BULLET, 0.25 for CULVERINBALL and
     * SPRINGALD_BULLET_ENTITY, 0.4 for the mangonels bullet, 0.5 for CANNONBALL, 0.75 for the
     * trebuchets bullet and 1.5 for GREAT_CANNONBALL. Each uses the same value for both floats.
     */
    public static final class_1299<CulverinBallEntity> CULVERINBALL = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "culverinball"),
            class_1299.class_1300.method_5903(CulverinBallEntity::new, class_1311.field_17715)
                    .method_17687(0.25F, 0.25F)
                    .method_27299(10)
                    .method_5905("culverinball")
    );

    /**
     * At 1.5 and 1.5, GREAT_CANNONBALL is three times CANNONBALL's 0.5 on each float.
     */
    public static final class_1299<GreatCannonBallEntity> GREAT_CANNONBALL = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "great_cannonball"),
            class_1299.class_1300.method_5903(GreatCannonBallEntity::new, class_1311.field_17715)
                    .method_17687(1.5F, 1.5F)
                    .method_27299(10)
                    .method_5905("great_cannonball")
    );

    /**
     * The mounted rider types are registered like foot soldiers, with field_6294 and 0.6 and 1.8.
     * registerEntities registers their attributes right after SPEAR_MAN.
     */
    public static final class_1299<MountedArcherRiderEntity> MOUNTED_ARCHER_RIDER = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "mounted_archer_rider"),
            class_1299.class_1300.method_5903(MountedArcherRiderEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("mounted_archer_rider")
    );

    /**
     * Unlike the other entries, method_5905 here receives the toString of a newly built class_2960
     * with the same namespace and path, not a bare path literal. MOUNTED_LIGHT_LANCER_RIDER below
     * is the only other entry built this way, so these two are the only strings that differ in
     * form.
     */
    public static final class_1299<MountedLancerRiderEntity> MOUNTED_LANCER_RIDER = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "mounted_lancer_rider"),
            class_1299.class_1300.method_5903(MountedLancerRiderEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905(new class_2960("hundred_years_war", "mounted_lancer_rider").toString())
    );

    public static final class_1299<MountedLightLancerRiderEntity> MOUNTED_LIGHT_LANCER_RIDER = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "mounted_light_lancer_rider"),
            class_1299.class_1300.method_5903(MountedLightLancerRiderEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905(new class_2960("hundred_years_war", "mounted_light_lancer_rider").toString())
    );

    public static final class_1299<MangonelsEntity> MANGONELS = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "mangonels"),
            class_1299.class_1300.method_5903(MangonelsEntity::new, class_1311.field_6294)
                    .method_17687(2.5F, 2.5F)
                    .method_27299(10)
                    .method_5905("mangonels")
    );

    /**
     * The field name ends in _ENTITY but the id path is mangonels_bullet. Any lookup by id needs
     * the path, not the field name. TREBUCHETS_BULLET_ENTITY follows the same pattern.
     */
    public static final class_1299<MangonelsBulletEntity> MANGONELS_BULLET_ENTITY = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "mangonels_bullet"),
            class_1299.class_1300.method_5903(MangonelsBulletEntity::new, class_1311.field_17715)
                    .method_17687(0.4F, 0.4F)
                    .method_27299(10)
                    .method_5905("mangonels_bullet")
    );

    /**
     * TREBUCHETS is declared next to TREBUCHETS_BULLET_ENTITY, as MANGONELS and SPRINGALD are next
     * to their bullets. Only the names and placement pair them, since nothing in this class links
     * one type to the other.
     */
    public static final class_1299<TrebuchetsEntity> TREBUCHETS = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "trebuchets"),
            class_1299.class_1300.method_5903(TrebuchetsEntity::new, class_1311.field_6294)
                    .method_17687(3.5F, 3.5F)
                    .method_27299(10)
                    .method_5905("trebuchets")
    );

    public static final class_1299<TrebuchetsBulletEntity> TREBUCHETS_BULLET_ENTITY = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "trebuchets_bullet"),
            class_1299.class_1300.method_5903(TrebuchetsBulletEntity::new, class_1311.field_17715)
                    .method_17687(0.75F, 0.75F)
                    .method_27299(10)
                    .method_5905("trebuchets_bullet")
    );

    /**
     * BULLET has the smallest pair in the class, 0.1 and 0.1.
     */
    public static final class_1299<BulletEntity> BULLET = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "bullet"),
            class_1299.class_1300.method_5903(BulletEntity::new, class_1311.field_17715)
                    .method_17687(0.1F, 0.1F)
                    .method_27299(10)
                    .method_5905("bullet")
    );

    /**
     * SPRINGALD is the only siege type whose two floats differ, 1.25 and 1.75. All other siege
     * types use equal values.
     */
    public static final class_1299<SpringaldEntity> SPRINGALD = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "springald"),
            class_1299.class_1300.method_5903(SpringaldEntity::new, class_1311.field_6294)
                    .method_17687(1.25F, 1.75F)
                    .method_27299(10)
                    .method_5905("springald")
    );

    /**
     * Unlike the mangonels and trebuchets bullets, this id path keeps the _entity suffix,
     * springald_bullet_entity, and the method_5905 string matches it.
     */
    public static final class_1299<SpringaldBulletEntity> SPRINGALD_BULLET_ENTITY = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "springald_bullet_entity"),
            class_1299.class_1300.method_5903(SpringaldBulletEntity::new, class_1311.field_17715)
                    .method_17687(0.25F, 0.25F)
                    .method_27299(10)
                    .method_5905("springald_bullet_entity")
    );

    /**
     * RIBAULDEQUIN uses 1.25 and 1.25, the smallest pair among the siege types.
     */
    public static final class_1299<RibauldequinEntity> RIBAULDEQUIN = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "ribauldequin"),
            class_1299.class_1300.method_5903(RibauldequinEntity::new, class_1311.field_6294)
                    .method_17687(1.25F, 1.25F)
                    .method_27299(10)
                    .method_5905("ribauldequin")
    );

    public static final class_1299<HywSkeletonArcherEntity> HYW_SKELETON_ARCHER = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "hyw_skeleton_archer"),
            class_1299.class_1300.method_5903(HywSkeletonArcherEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("hyw_skeleton_archer")
    );

    /**
     * HYW_SKELETON shares 0.6 and 1.8 with HYW_SKELETON_ARCHER and HYW_ZOMBIE. HYW_WITHER_SKELETON
     * is the only one of the four HYW_ types with a different size.
     */
    public static final class_1299<HywSkeletonEntity> HYW_SKELETON = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "hyw_skeleton"),
            class_1299.class_1300.method_5903(HywSkeletonEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("hyw_skeleton")
    );

    /**
     * This is the only entry that calls method_19947 on the builder, and its 0.7 and 2.4 pair is
     * the tallest humanoid size here. Any helper that builds all entries the same way would have
     * to add that call for this type alone.
     */
    public static final class_1299<HywWitherSkeletonEntity> HYW_WITHER_SKELETON = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "hyw_wither_skeleton"),
            class_1299.class_1300.method_5903(HywWitherSkeletonEntity::new, class_1311.field_6294)
                    .method_17687(0.7F, 2.4F)
                    .method_27299(10)
                    .method_19947()
                    .method_5905("hyw_wither_skeleton")
    );

    /**
     * This is the last declared constant. Static initializers run in textual order, so a field
     * added below it is registered after all the others.
     */
    public static final class_1299<HywZombieEntity> HYW_ZOMBIE = class_2378.method_10230(
            class_7923.field_41177,
            new class_2960("hundred_years_war", "hyw_zombie"),
            class_1299.class_1300.method_5903(HywZombieEntity::new, class_1311.field_6294)
                    .method_17687(0.6F, 1.8F)
                    .method_27299(10)
                    .method_5905("hyw_zombie")
    );

    /**
     * A call to this static method first completes the class initializer, so all 34 constants
     * above are registered and non-null before this body runs. Each call then builds the set
     * returned by the entity class's factory with method_26866 and registers it with Fabric for
     * that type. Each of the 27 constants created with field_6294 appears exactly once below.
     */
    public static void registerEntities() {
        // Each type's attributes come only from its own factory. Nothing here adds
        // HywAttributes.ATTACK_REACH or RANGED_ATTACK_DAMAGE, and HywAttributes' helpers are not
        // called.
        FabricDefaultAttributeRegistry.register(
                HORSE,
                HywHorseEntity.createHorseAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                SHIELDMAN,
                ShieldmanEntity.createShieldmanAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                MILITIA,
                MilitiaEntity.createMilitiaAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                MELEE_PUPPET,
                MeleePuppetEntity.createMeleePuppetAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                BOW_PUPPET,
                BowPuppetEntity.createBowPuppetAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                CROSSBOW_PUPPET,
                CrossbowPuppetEntity.createCrossbowPuppetAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                ARCHER,
                ArcherEntity.createArcherAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                CROSSBOWMAN,
                CrossbowmanEntity.createCrossbowmanAttributes().method_26866()
        );
        // WARRIOR is registered here before HANDGONNE_MAN, MATCHLOCK_MAN and SPEAR_MAN, although
        // it is declared after them in the fields above.
        FabricDefaultAttributeRegistry.register(
                WARRIOR,
                WarriorEntity.createWarriorAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                HANDGONNE_MAN,
                HandgonneManEntity.createHandgonneManAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                MATCHLOCK_MAN,
                MatchlockManEntity.createMatchlockManAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                SPEAR_MAN,
                SpearManEntity.createSpearManAttributes().method_26866()
        );
        // The three rider types follow the foot units here. This class registers no default
        // attributes for a field_6294 type that has no call in this method.
        FabricDefaultAttributeRegistry.register(
                MOUNTED_ARCHER_RIDER,
                MountedArcherRiderEntity.createMountedArcherRiderAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                MOUNTED_LANCER_RIDER,
                MountedLancerRiderEntity.createMountedLancerRiderAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                MOUNTED_LIGHT_LANCER_RIDER,
                MountedLightLancerRiderEntity.createMountedLightLancerRiderAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                HYW_SKELETON_ARCHER,
                HywSkeletonArcherEntity.createHywSkeletonArcherAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                HYW_SKELETON,
                HywSkeletonEntity.createHywSkeletonAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                HYW_WITHER_SKELETON,
                HywWitherSkeletonEntity.createHywWitherSkeletonAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                HYW_ZOMBIE,
                HywZombieEntity.createHywZombieAttributes().method_26866()
        );
        // Siege engines receive attribute sets because they were created with field_6294 like the
        // soldiers. The projectiles declared alongside them were created with field_17715 and have
        // no call here.
        FabricDefaultAttributeRegistry.register(
                CANNON,
                CannonEntity.createCannonAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                BOMBARD,
                BombardEntity.createBombardAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                GREAT_BOMBARD,
                GreatBombardEntity.createGreatBombardAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                CULVERIN,
                CulverinEntity.createCulverinAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                MANGONELS,
                MangonelsEntity.createMangonelsAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                TREBUCHETS,
                TrebuchetsEntity.createTrebuchetsAttributes().method_26866()
        );
        FabricDefaultAttributeRegistry.register(
                SPRINGALD,
                SpringaldEntity.createSpringaldAttributes().method_26866()
        );
        // This is the last of the 27 registrations. A new field_6294 constant added above needs a
        // matching call in this method, or this class registers no default attributes for it.
        FabricDefaultAttributeRegistry.register(
                RIBAULDEQUIN,
                RibauldequinEntity.createRibauldequinAttributes().method_26866()
        );
    }
}
