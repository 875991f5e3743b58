/*
 * Registers every entity type of the mod through one NeoForge DeferredRegister and supplies
 * default attributes for the living ones. Each public Supplier wraps a lambda that builds an
 * EntityType with a hitbox size, a mob category and a client tracking range. That lambda runs only
 * when the register, once attached to the mod event bus, fills the entity-type registry, and get()
 * works only after that. As a MOD-bus EventBusSubscriber, the class receives
 * EntityAttributeCreationEvent in registerAttributes. There each living type is resolved and given
 * the attributes from its entity class's own factory, passed through
 * HywAttributes.buildBaseCombatAttributes; projectile types get no entry.
 */
package minelio.hundred_years_war.main.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.BreederEntity;
import minelio.hundred_years_war.main.entity.entities.CraftsmanEntity;
import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.FarmerEntity;
import minelio.hundred_years_war.main.entity.entities.FisherEntity;
import minelio.hundred_years_war.main.entity.entities.HandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywFastZombieEntity;
import minelio.hundred_years_war.main.entity.entities.HywGiantEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonHorseEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonLightCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonMountedArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.HywWitherSkeletonEntity;
import minelio.hundred_years_war.main.entity.entities.HywZombieEntity;
import minelio.hundred_years_war.main.entity.entities.LumberjackEntity;
import minelio.hundred_years_war.main.entity.entities.MatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.entities.MinerEntity;
import minelio.hundred_years_war.main.entity.entities.PorterEntity;
import minelio.hundred_years_war.main.entity.entities.PriestEntity;
import minelio.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;
import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.main.entity.entities.SiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.entity.entities.WarriorEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditArcherEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastmasterEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditDemolitionistEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditHandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditKnifeThrowerEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMountedArcherEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditRaiderEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditShieldAxemanEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEliteEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditWarHoundEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderArcherEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCamelArcherEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCamelLancerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCommanderEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderGoldenCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHandgonneManEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHeavyCamelCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderMatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSandDancerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderShieldmanEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSoldierEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSpearManEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderWarriorEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedArcherRiderEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedMatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.CulverinBallEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.GreatCannonBallEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.MangonelsBulletEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.RocketEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.SpringaldBulletEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.ThrowingKnifeEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.TrebuchetsBulletEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.MeleePuppetEntity;
import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;
import minelio.hundred_years_war.main.entity.entities.siege.BombardEntity;
import minelio.hundred_years_war.main.entity.entities.siege.CannonEntity;
import minelio.hundred_years_war.main.entity.entities.siege.CulverinEntity;
import minelio.hundred_years_war.main.entity.entities.siege.GreatBombardEntity;
import minelio.hundred_years_war.main.entity.entities.siege.MangonelsEntity;
import minelio.hundred_years_war.main.entity.entities.siege.NestOfBeesEntity;
import minelio.hundred_years_war.main.entity.entities.siege.RibauldequinEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SpringaldEntity;
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfArcherEntity;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfSiegeEngineerEntity;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfWarriorEntity;

/**
 * 实体注册表
 * 使用 NeoForge 的 DeferredRegister 进行实体注册
 */
@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD)
public class HywEntityRegistry {

    /**
     * Builds the key that every builder's build(String) receives by putting the mod namespace in
     * front of the path: "bandit_archer" gives "hundred_years_war:bandit_archer". Each call site
     * passes the same literal it registers under, so the key equals the full registry name. The
     * namespace is also written out in the EventBusSubscriber annotation and in
     * DeferredRegister.create, and all three copies have to change together. As a static method it
     * can be called from any static field initializer, whatever the declaration order.
     */
    private static String dataFixerId(String path) {
        // This is plain concatenation with no checks, so a null path becomes
        // "hundred_years_war:null". It yields a valid key only because the same literal has
        // already passed resource-location validation when register built the name.
        return "hundred_years_war:" + path;
    }
    // 实体类型注册
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "hundred_years_war");

    /**
     * Static fields initialize in textual order, so ENTITY_TYPES must stay above this first
     * register call. Placed below it, the field would still be null here and class initialization
     * would throw. register only records the name and the lambda; the Builder chain runs later,
     * when the registry is filled, so no EntityType exists at class load. The flag uses MISC, yet
     * it is the only MISC type that also gets an attribute entry, which the put signature allows
     * only for LivingEntity subclasses.
     */
    public static final Supplier<EntityType<RecruitmentFlagEntity>> RECRUITMENT_FLAG = ENTITY_TYPES.register("recruitment_flag",
        () -> EntityType.Builder.of(RecruitmentFlagEntity::new, MobCategory.MISC)
            .sized(0.9f, 1.65f)
            .clientTrackingRange(10)
            .build(dataFixerId("recruitment_flag")));
    // 坐骑
    public static final Supplier<EntityType<HywHorseEntity>> HORSE = ENTITY_TYPES.register("hyw_horse",
        () -> EntityType.Builder.of(HywHorseEntity::new, MobCategory.CREATURE)
            .sized(1.3964844f, 1.6f)
            .clientTrackingRange(10)
            .build(dataFixerId("hyw_horse")));
    /**
     * The hitbox is 1.7 by 2.375, and the horse above uses 1.3964844 by 1.6. Both match the
     * vanilla camel and horse hitboxes, and the horse size is reused unchanged for
     * HYW_SKELETON_HORSE further down. Width is the horizontal size on both X and Z, so the
     * camel's box reaches 0.85 blocks to each side of its position.
     */
    public static final Supplier<EntityType<HywCamelEntity>> CAMEL = ENTITY_TYPES.register("hyw_camel",
        () -> EntityType.Builder.of(HywCamelEntity::new, MobCategory.CREATURE)
            .sized(1.7f, 2.375f)
            .clientTrackingRange(10)
            .build(dataFixerId("hyw_camel")));
    // AI兵种
    public static final Supplier<EntityType<SiegeEngineerEntity>> SIEGE_ENGINEER = ENTITY_TYPES.register("siege_engineer",
            () -> EntityType.Builder.of(SiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("siege_engineer")));
    
    // 盗贼兵种
    public static final Supplier<EntityType<BanditSoldierEntity>> BANDIT_SOLDIER = ENTITY_TYPES.register("bandit_soldier",
            () -> EntityType.Builder.of(BanditSoldierEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_soldier")));
    /**
     * clientTrackingRange is counted in chunks. The value 10 means the server keeps sending this
     * entity to players within 10 chunks, about 160 blocks. Every type in this register uses 10
     * except the throwing knife, which uses 4.
     */
    public static final Supplier<EntityType<BanditSiegeEngineerEntity>> BANDIT_SIEGE_ENGINEER = ENTITY_TYPES.register("bandit_siege_engineer",
            () -> EntityType.Builder.of(BanditSiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_siege_engineer")));
    /**
     * The string passed to register, not the Java field name, is the id written into saved entity
     * data. Here the field is ELITE_BANDIT_SOLDIER while the id is "bandit_soldier_elite". The
     * field can be renamed freely, but changing the string leaves entities already saved under the
     * old id without a type when the world loads.
     */
    public static final Supplier<EntityType<BanditSoldierEliteEntity>> ELITE_BANDIT_SOLDIER = ENTITY_TYPES.register("bandit_soldier_elite",
            () -> EntityType.Builder.of(BanditSoldierEliteEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_soldier_elite")));
    /**
     * Soldier, worker, mount and siege-engine types all use MobCategory.CREATURE. Only the
     * recruitment flag and the projectile types use MISC, and vanilla uses the category to group
     * entities for natural-spawn caps.
     */
    public static final Supplier<EntityType<BanditArcherEntity>> BANDIT_ARCHER = ENTITY_TYPES.register("bandit_archer",
            () -> EntityType.Builder.of(BanditArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_archer")));
    /**
     * Each constructor reference is used as the builder's EntityType.EntityFactory, so the entity
     * class must offer a constructor taking the EntityType and the Level. Without one the
     * reference does not compile. The factory is called for every instance the game creates,
     * including when saved entities are loaded.
     */
    public static final Supplier<EntityType<BanditCrossbowmanEntity>> BANDIT_CROSSBOWMAN = ENTITY_TYPES.register("bandit_crossbowman",
            () -> EntityType.Builder.of(BanditCrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_crossbowman")));
    /**
     * Registry paths must be unique inside this DeferredRegister, and registering the same name
     * twice is rejected. They must also use only lowercase resource-location characters, so a name
     * with capitals, such as one copied from a class name, fails when the field initializes.
     */
    public static final Supplier<EntityType<BanditHandgonneManEntity>> BANDIT_HANDGONNE_MAN = ENTITY_TYPES.register("bandit_handgonne_man",
            () -> EntityType.Builder.of(BanditHandgonneManEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_handgonne_man")));
    /**
     * The Supplier keeps the concrete generic type, so get() returns
     * EntityType<BanditMatchlockManEntity>. Callers can then create instances of the exact class
     * without casting. Widening the field to EntityType<?> would push that cast onto every caller.
     */
    public static final Supplier<EntityType<BanditMatchlockManEntity>> BANDIT_MATCHLOCK_MAN = ENTITY_TYPES.register("bandit_matchlock_man",
            () -> EntityType.Builder.of(BanditMatchlockManEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_matchlock_man")));
    /**
     * All humanoid bandits share the 0.6 by 1.8 hitbox. At that size an entity fits through any
     * one-block-wide opening, since 0.6 is less than 1, but it needs two clear blocks of height to
     * stand or move.
     */
    public static final Supplier<EntityType<BanditRaiderEntity>> BANDIT_RAIDER = ENTITY_TYPES.register("bandit_raider",
            () -> EntityType.Builder.of(BanditRaiderEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_raider")));
    /**
     * Adding a living type here is only half the job. registerAttributes needs a matching
     * event.put for it, because a living entity type with no default attributes cannot be created
     * in the world.
     */
    public static final Supplier<EntityType<BanditExecutionerEntity>> BANDIT_EXECUTIONER = ENTITY_TYPES.register("bandit_executioner",
            () -> EntityType.Builder.of(BanditExecutionerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_executioner")));
    /**
     * registerAttributes pairs this type with
     * BanditShieldAxemanEntity.createShieldAxemanAttributes. That factory name lacks the Bandit
     * prefix most other bandit factories carry, so a search for that prefix will miss it.
     */
    public static final Supplier<EntityType<BanditShieldAxemanEntity>> BANDIT_SHIELD_AXEMAN = ENTITY_TYPES.register("bandit_shield_axeman",
            () -> EntityType.Builder.of(BanditShieldAxemanEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_shield_axeman")));
    /**
     * The matching attribute factory is BanditKnifeThrowerEntity.createKnifeThrowerAttributes,
     * another factory without the Bandit prefix. The unrelated MISC type registered as
     * "throwing_knife_projectile" is a separate entry with its own factory and no attributes.
     */
    public static final Supplier<EntityType<BanditKnifeThrowerEntity>> BANDIT_KNIFE_THROWER = ENTITY_TYPES.register("bandit_knife_thrower",
            () -> EntityType.Builder.of(BanditKnifeThrowerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_knife_thrower")));
    public static final Supplier<EntityType<BanditDemolitionistEntity>> BANDIT_DEMOLITIONIST = ENTITY_TYPES.register("bandit_demolitionist",
            () -> EntityType.Builder.of(BanditDemolitionistEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_demolitionist")));
    /**
     * This is the one bandit type that is not player-sized. Its height of 0.85 is below one block,
     * so, unlike the 1.8-tall bandits, it can pass through openings only one block high.
     */
    public static final Supplier<EntityType<BanditWarHoundEntity>> BANDIT_WAR_HOUND = ENTITY_TYPES.register("bandit_war_hound",
            () -> EntityType.Builder.of(BanditWarHoundEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 0.85f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_war_hound")));
    /**
     * The hitbox is back to 0.6 by 1.8. Size is set for each type on its own, so types can vary
     * inside a group: the hound above is shorter, and this entry is unaffected by it.
     */
    public static final Supplier<EntityType<BanditBeastmasterEntity>> BANDIT_BEASTMASTER = ENTITY_TYPES.register("bandit_beastmaster",
            () -> EntityType.Builder.of(BanditBeastmasterEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_beastmaster")));
    /**
     * Despite the cavalry role, the hitbox is player-sized, so it covers only this entity itself.
     * Any mount would be a separate entity with its own registered type and hitbox, such as the
     * horse or camel types.
     */
    public static final Supplier<EntityType<BanditCavalryEntity>> BANDIT_CAVALRY = ENTITY_TYPES.register("bandit_cavalry",
            () -> EntityType.Builder.of(BanditCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_cavalry")));
    /**
     * Like BANDIT_CAVALRY, this uses the 0.6 by 1.8 size. It appears in registerAttributes with
     * its own createBanditMountedArcherAttributes factory.
     */
    public static final Supplier<EntityType<BanditMountedArcherEntity>> BANDIT_MOUNTED_ARCHER = ENTITY_TYPES.register("bandit_mounted_archer",
            () -> EntityType.Builder.of(BanditMountedArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("bandit_mounted_archer")));

    // 沙漠袭击者兵种
    public static final Supplier<EntityType<DesertRaiderSoldierEntity>> DESERT_RAIDER_SOLDIER = ENTITY_TYPES.register("desert_raider_soldier",
            () -> EntityType.Builder.of(DesertRaiderSoldierEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f) // 玩家的尺寸
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_soldier")));
    /**
     * From here on, the desert raider entries drop the trailing size comment, but the values are
     * the same 0.6 by 1.8. The boss is the one desert raider with a different hitbox.
     */
    public static final Supplier<EntityType<DesertRaiderSiegeEngineerEntity>> DESERT_RAIDER_SIEGE_ENGINEER = ENTITY_TYPES.register("desert_raider_siege_engineer",
            () -> EntityType.Builder.of(DesertRaiderSiegeEngineerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_siege_engineer")));
    /**
     * The attributes come from DesertRaiderShieldmanEntity.createDesertRaiderShieldmanAttributes.
     * That is a separate class from ShieldmanEntity, so changing one type's stats leaves the other
     * unchanged.
     */
    public static final Supplier<EntityType<DesertRaiderShieldmanEntity>> DESERT_RAIDER_SHIELDMAN = ENTITY_TYPES.register("desert_raider_shieldman",
            () -> EntityType.Builder.of(DesertRaiderShieldmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_shieldman")));
    /**
     * registerAttributes calls DesertRaiderSpearManEntity.createSpearManAttributes here. It shares
     * its name with SpearManEntity's factory, but as a static method on a different class, its
     * values are set apart from the regular spear man's.
     */
    public static final Supplier<EntityType<DesertRaiderSpearManEntity>> DESERT_RAIDER_SPEAR_MAN = ENTITY_TYPES.register("desert_raider_spear_man",
            () -> EntityType.Builder.of(DesertRaiderSpearManEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_spear_man")));
    /**
     * The id "desert_raider_archer" is separate from "archer" and "bandit_archer". Each is its own
     * registry entry with its own attribute factory, so they can be tuned independently.
     */
    public static final Supplier<EntityType<DesertRaiderArcherEntity>> DESERT_RAIDER_ARCHER = ENTITY_TYPES.register("desert_raider_archer",
            () -> EntityType.Builder.of(DesertRaiderArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_archer")));
    public static final Supplier<EntityType<DesertRaiderCrossbowmanEntity>> DESERT_RAIDER_CROSSBOWMAN = ENTITY_TYPES.register("desert_raider_crossbowman",
            () -> EntityType.Builder.of(DesertRaiderCrossbowmanEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_crossbowman")));
    /**
     * Firearm-bearing types appear in parallel in three groups: the regular, bandit and desert
     * raider handgonne and matchlock men. Each has its own registration and attribute factory.
     */
    public static final Supplier<EntityType<DesertRaiderHandgonneManEntity>> DESERT_RAIDER_HANDGONNE_MAN = ENTITY_TYPES.register("desert_raider_handgonne_man",
            () -> EntityType.Builder.of(DesertRaiderHandgonneManEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_handgonne_man")));
    public static final Supplier<EntityType<DesertRaiderMatchlockManEntity>> DESERT_RAIDER_MATCHLOCK_MAN = ENTITY_TYPES.register("desert_raider_matchlock_man",
            () -> EntityType.Builder.of(DesertRaiderMatchlockManEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_matchlock_man")));
    /**
     * The bare id "desert_raider" also serves as the common prefix of every other id in this
     * group. Because ids are plain strings, no prefix relationship is enforced; each name is
     * matched only in full.
     */
    public static final Supplier<EntityType<DesertRaiderEntity>> DESERT_RAIDER = ENTITY_TYPES.register("desert_raider",
            () -> EntityType.Builder.of(DesertRaiderEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider")));
    /**
     * Camel-riding raider types keep the rider-only 0.6 by 1.8 hitbox. A camel, when present, is
     * the separate hyw_camel type at 1.7 by 2.375.
     */
    public static final Supplier<EntityType<DesertRaiderCamelLancerEntity>> DESERT_RAIDER_CAMEL_LANCER = ENTITY_TYPES.register("desert_raider_camel_lancer",
            () -> EntityType.Builder.of(DesertRaiderCamelLancerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_camel_lancer")));
    public static final Supplier<EntityType<DesertRaiderCamelArcherEntity>> DESERT_RAIDER_CAMEL_ARCHER = ENTITY_TYPES.register("desert_raider_camel_archer",
            () -> EntityType.Builder.of(DesertRaiderCamelArcherEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_camel_archer")));
    public static final Supplier<EntityType<DesertRaiderHeavyCamelCavalryEntity>> DESERT_RAIDER_HEAVY_CAMEL_CAVALRY = ENTITY_TYPES.register("desert_raider_heavy_camel_cavalry",
            () -> EntityType.Builder.of(DesertRaiderHeavyCamelCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_heavy_camel_cavalry")));
    /**
     * The attributes come from
     * DesertRaiderSandDancerEntity.createDesertRaiderSandDancerAttributes. The registry id and the
     * factory both follow the desert_raider naming of this group.
     */
    public static final Supplier<EntityType<DesertRaiderSandDancerEntity>> DESERT_RAIDER_SAND_DANCER = ENTITY_TYPES.register("desert_raider_sand_dancer",
            () -> EntityType.Builder.of(DesertRaiderSandDancerEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_sand_dancer")));
    public static final Supplier<EntityType<DesertRaiderAssassinEntity>> DESERT_RAIDER_ASSASSIN = ENTITY_TYPES.register("desert_raider_assassin",
            () -> EntityType.Builder.of(DesertRaiderAssassinEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_assassin")));
    public static final Supplier<EntityType<DesertRaiderWarriorEntity>> DESERT_RAIDER_WARRIOR = ENTITY_TYPES.register("desert_raider_warrior",
            () -> EntityType.Builder.of(DesertRaiderWarriorEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_warrior")));
    /**
     * The commander's hitbox matches the plain soldiers'. Any added strength would have to come
     * from its attribute factory, because this builder sets nothing beyond size, category and
     * tracking.
     */
    public static final Supplier<EntityType<DesertRaiderCommanderEntity>> DESERT_RAIDER_COMMANDER = ENTITY_TYPES.register("desert_raider_commander",
            () -> EntityType.Builder.of(DesertRaiderCommanderEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_commander")));
    public static final Supplier<EntityType<DesertRaiderAssassinChiefEntity>> DESERT_RAIDER_ASSASSIN_CHIEF = ENTITY_TYPES.register("desert_raider_assassin_chief",
            () -> EntityType.Builder.of(DesertRaiderAssassinChiefEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_assassin_chief")));
    /**
     * The boss hitbox is 0.9 by 2.7, exactly 1.5 times the 0.6 by 1.8 player size on both axes. It
     * therefore needs three clear blocks of height, against two for the others, and spans 0.45
     * blocks to each side of its position.
     */
    public static final Supplier<EntityType<DesertRaiderBossEntity>> DESERT_RAIDER_BOSS = ENTITY_TYPES.register("desert_raider_boss",
            () -> EntityType.Builder.of(DesertRaiderBossEntity::new, MobCategory.CREATURE)
                    .sized(0.9f, 2.7f) // Boss尺寸更大
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_boss")));
    /**
     * Golden cavalry keeps the standard rider size. It is the last desert raider entry, and its
     * attribute entry is likewise the last one in the desert raider block of registerAttributes.
     */
    public static final Supplier<EntityType<DesertRaiderGoldenCavalryEntity>> DESERT_RAIDER_GOLDEN_CAVALRY = ENTITY_TYPES.register("desert_raider_golden_cavalry",
            () -> EntityType.Builder.of(DesertRaiderGoldenCavalryEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(dataFixerId("desert_raider_golden_cavalry")));

    // 战斗单位
    public static final Supplier<EntityType<ShieldmanEntity>> SHIELDMAN = ENTITY_TYPES.register("shieldman",
        () -> EntityType.Builder.of(ShieldmanEntity::new, MobCategory.CREATURE)
            .sized(0.6f, 1.8f) // 玩家的尺寸
            .clientTrackingRange(10)
            .build(dataFixerId("shieldman")));
        
        /**
         * Deeper indentation from here on has no effect: these are still static fields of
         * HywEntityRegistry, initialized in textual order after the ones above.
         */
        public static final Supplier<EntityType<MilitiaEntity>> MILITIA = ENTITY_TYPES.register("militia",
            () -> EntityType.Builder.of(MilitiaEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f) // 玩家的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("militia")));

        // 傀儡系列
        public static final Supplier<EntityType<MeleePuppetEntity>> MELEE_PUPPET = ENTITY_TYPES.register("melee_puppet",
            () -> EntityType.Builder.of(MeleePuppetEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f) // 玩家的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("melee_puppet")));
        /**
         * The three puppet types share the player-sized hitbox and CREATURE category, and they
         * differ only in entity class and attribute factory.
         */
        public static final Supplier<EntityType<BowPuppetEntity>> BOW_PUPPET = ENTITY_TYPES.register("bow_puppet",
            () -> EntityType.Builder.of(BowPuppetEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f) // 玩家的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("bow_puppet")));
        /**
         * Like every living type here, this puppet gets its defaults in registerAttributes from
         * its own static createCrossbowPuppetAttributes factory.
         */
        public static final Supplier<EntityType<CrossbowPuppetEntity>> CROSSBOW_PUPPET = ENTITY_TYPES.register("crossbow_puppet",
            () -> EntityType.Builder.of(CrossbowPuppetEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f) // 玩家的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("crossbow_puppet")));

        // 远程系列
        public static final Supplier<EntityType<ArcherEntity>> ARCHER = ENTITY_TYPES.register("archer",
        () -> EntityType.Builder.of(ArcherEntity::new, MobCategory.CREATURE)
            .sized(0.6f, 1.8f) // 玩家的尺寸
            .clientTrackingRange(10)
            .build(dataFixerId("archer")));
        /**
         * The priest sits in the ranged section but is configured exactly like the foot soldiers
         * around it. Its behaviour lives entirely in PriestEntity and its attribute factory.
         */
        public static final Supplier<EntityType<PriestEntity>> PRIEST = ENTITY_TYPES.register("priest",
        () -> EntityType.Builder.of(PriestEntity::new, MobCategory.CREATURE)
            .sized(0.6f, 1.8f) // 玩家的尺寸
            .clientTrackingRange(10)
            .build(dataFixerId("priest")));
        /**
         * Crossbowman and the puppet crossbow type are separate registrations. Changing one's id,
         * size or attributes does not touch the other.
         */
        public static final Supplier<EntityType<CrossbowmanEntity>> CROSSBOWMAN = ENTITY_TYPES.register("crossbowman",
            () -> EntityType.Builder.of(CrossbowmanEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f) // 玩家的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("crossbowman")));
        /**
         * The registry id "handgonne_man" must stay distinct from "bandit_handgonne_man" and
         * "desert_raider_handgonne_man". All three share one register, where duplicates are
         * rejected.
         */
        public static final Supplier<EntityType<HandgonneManEntity>> HANDGONNE_MAN = ENTITY_TYPES.register("handgonne_man",
            () -> EntityType.Builder.of(HandgonneManEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f) // 玩家的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("handgonne_man")));

        /**
         * The attribute entry is MatchlockManEntity.createMatchlockManAttributes. The mounted
         * variant further down is a separate type with its own class.
         */
        public static final Supplier<EntityType<MatchlockManEntity>> MATCHLOCK_MAN = ENTITY_TYPES.register("matchlock_man",
            () -> EntityType.Builder.of(MatchlockManEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f) // 玩家的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("matchlock_man")));
        
        // 近战系列
        public static final Supplier<EntityType<SpearManEntity>> SPEAR_MAN = ENTITY_TYPES.register("spear_man",
        () -> EntityType.Builder.of(SpearManEntity::new, MobCategory.CREATURE)
            .sized(0.6f, 1.8f) // 玩家的尺寸
            .clientTrackingRange(10)
            .build(dataFixerId("spear_man")));
        /**
         * The warrior is player-sized. Its attribute entry appears later in registerAttributes,
         * after the desert raiders, since the order of put calls does not matter.
         */
        public static final Supplier<EntityType<WarriorEntity>> WARRIOR = ENTITY_TYPES.register("warrior",
            () -> EntityType.Builder.of(WarriorEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f) // 玩家的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("warrior")));
        
        // 运用火药的近代战争
        public static final Supplier<EntityType<CannonEntity>> CANNON = ENTITY_TYPES.register("cannon",
            () -> EntityType.Builder.of(CannonEntity::new, MobCategory.CREATURE)
                .sized(2.5f, 2.5f)
                .clientTrackingRange(10)
                .build(dataFixerId("cannon")));
        /**
         * Gunpowder weapons use CREATURE, like soldiers, and get living attributes, so they are
         * living entities rather than projectiles. The 2.5 by 2.5 box spans 1.25 blocks to each
         * side.
         */
        public static final Supplier<EntityType<BombardEntity>> BOMBARD = ENTITY_TYPES.register("bombard",
            () -> EntityType.Builder.of(BombardEntity::new, MobCategory.CREATURE)
                .sized(2.5f, 2.5f)
                .clientTrackingRange(10)
                .build(dataFixerId("bombard")));

        /**
         * At 3.5 by 3.5, this is larger than the 2.5 by 2.5 cannon, bombard and culverin. It needs
         * four clear blocks of height, since 3.5 rounds up past three.
         */
        public static final Supplier<EntityType<GreatBombardEntity>> GREAT_BOMBARD = ENTITY_TYPES.register("great_bombard",
            () -> EntityType.Builder.of(GreatBombardEntity::new, MobCategory.CREATURE)
                .sized(3.5f, 3.5f)
                .clientTrackingRange(10)
                .build(dataFixerId("great_bombard")));
        /**
         * Culverin shares the cannon's 2.5 size. Its attribute factory is
         * CulverinEntity.createCulverinAttributes.
         */
        public static final Supplier<EntityType<CulverinEntity>> CULVERIN = ENTITY_TYPES.register("culverin",
            () -> EntityType.Builder.of(CulverinEntity::new, MobCategory.CREATURE)
                .sized(2.5f, 2.5f)
                .clientTrackingRange(10)
                .build(dataFixerId("culverin")));
        /**
         * The explicit <CannonballEntity> type argument fixes the builder's generic type, so the
         * result is EntityType<CannonballEntity> whatever the constructor reference alone would
         * let Java infer. MISC projectile types like this one have no put in registerAttributes.
         */
        public static final Supplier<EntityType<CannonballEntity>> CANNONBALL = ENTITY_TYPES.register("cannonball",
            () -> EntityType.Builder.<CannonballEntity>of(CannonballEntity::new, MobCategory.MISC)
                .sized(0.5f, 0.5f) // 炮弹的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("cannonball")));

        /**
         * The culverin ball is 0.25, half the 0.5 cannonball. Its id "culverinball" has no
         * underscore, unlike "great_cannonball", and since the id is stored with saved entities it
         * has to stay exactly as spelled.
         */
        public static final Supplier<EntityType<CulverinBallEntity>> CULVERINBALL = ENTITY_TYPES.register("culverinball",
            () -> EntityType.Builder.<CulverinBallEntity>of(CulverinBallEntity::new, MobCategory.MISC)
                .sized(0.25f, 0.25f) // 炮弹的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("culverinball")));
        /**
         * This projectile is 1.5, three times the 0.5 cannonball, sized to go with the 3.5 great
         * bombard rather than the 2.5 cannon.
         */
        public static final Supplier<EntityType<GreatCannonBallEntity>> GREAT_CANNONBALL = ENTITY_TYPES.register("great_cannonball",
            () -> EntityType.Builder.<GreatCannonBallEntity>of(GreatCannonBallEntity::new, MobCategory.MISC)
                .sized(1.5f, 1.5f) // 炮弹的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("great_cannonball")));
        /**
         * The tracking range of 4 chunks, about 64 blocks, is the smallest here. Clients farther
         * away stop receiving this entity, while every other type stays visible out to 160 blocks.
         */
        public static final Supplier<EntityType<ThrowingKnifeEntity>> THROWING_KNIFE_PROJECTILE = ENTITY_TYPES.register("throwing_knife_projectile",
            () -> EntityType.Builder.<ThrowingKnifeEntity>of(ThrowingKnifeEntity::new, MobCategory.MISC)
                .sized(0.25f, 0.25f) // 飞刀的尺寸
                .clientTrackingRange(4)
                .build(dataFixerId("throwing_knife_projectile")));

        // 骑兵系列
        public static final Supplier<EntityType<MountedArcherRiderEntity>> MOUNTED_ARCHER_RIDER = ENTITY_TYPES.register("mounted_archer_rider",
            () -> EntityType.Builder.of(MountedArcherRiderEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f) // 骑手的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("mounted_archer_rider")));
        /**
         * Mounted riders keep the 0.6 by 1.8 hitbox. The size comment on the archer rider applies
         * here too, although it is not repeated.
         */
        public static final Supplier<EntityType<MountedLancerRiderEntity>> MOUNTED_LANCER_RIDER = ENTITY_TYPES.register("mounted_lancer_rider",
            () -> EntityType.Builder.of(MountedLancerRiderEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("mounted_lancer_rider")));

        /**
         * Light lancer and lancer are two distinct types, each with its own attribute factory.
         * Rider sizes are identical, so any difference between them comes from their classes.
         */
        public static final Supplier<EntityType<MountedLightLancerRiderEntity>> MOUNTED_LIGHT_LANCER_RIDER = ENTITY_TYPES.register("mounted_light_lancer_rider",
            () -> EntityType.Builder.of(MountedLightLancerRiderEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("mounted_light_lancer_rider")));
        /**
         * The mounted matchlock man sits with the riders and is separate from the foot
         * MATCHLOCK_MAN. Its defaults come from createMountedMatchlockManAttributes.
         */
        public static final Supplier<EntityType<MountedMatchlockManEntity>> MOUNTED_MATCHLOCK_MAN = ENTITY_TYPES.register("mounted_matchlock_man",
            () -> EntityType.Builder.of(MountedMatchlockManEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("mounted_matchlock_man")));
        
        
        /**
         * The mangonel is a 2.5 by 2.5 CREATURE-category entity that gets living attributes. Its
         * projectile is registered just below as a separate MISC type.
         */
        public static final Supplier<EntityType<MangonelsEntity>> MANGONELS = ENTITY_TYPES.register("mangonels",
            () -> EntityType.Builder.of(MangonelsEntity::new, MobCategory.CREATURE)
                .sized(2.5f, 2.5f)
                .clientTrackingRange(10)
                .build(dataFixerId("mangonels")));

        /**
         * The field name ends in _ENTITY but the id is "mangonels_bullet". Only the id string is
         * saved with entities. The 0.4 size sits between the culverin ball and the cannonball.
         */
        public static final Supplier<EntityType<MangonelsBulletEntity>> MANGONELS_BULLET_ENTITY = ENTITY_TYPES.register("mangonels_bullet",
            () -> EntityType.Builder.<MangonelsBulletEntity>of(MangonelsBulletEntity::new, MobCategory.MISC)
                .sized(0.4f, 0.4f)
                .clientTrackingRange(10)
                .build(dataFixerId("mangonels_bullet")));

        /**
         * The trebuchet matches the great bombard's 3.5 by 3.5, the largest cube among the siege
         * weapons.
         */
        public static final Supplier<EntityType<TrebuchetsEntity>> TREBUCHETS = ENTITY_TYPES.register("trebuchets",
            () -> EntityType.Builder.of(TrebuchetsEntity::new, MobCategory.CREATURE)
                .sized(3.5f, 3.5f)
                .clientTrackingRange(10)
                .build(dataFixerId("trebuchets")));

        /**
         * At 0.75, this projectile is larger than the mangonel's 0.4, so it scales with the larger
         * 3.5 launcher.
         */
        public static final Supplier<EntityType<TrebuchetsBulletEntity>> TREBUCHETS_BULLET_ENTITY = ENTITY_TYPES.register("trebuchets_bullet",
            () -> EntityType.Builder.<TrebuchetsBulletEntity>of(TrebuchetsBulletEntity::new, MobCategory.MISC)
                .sized(0.75f, 0.75f)
                .clientTrackingRange(10)
                .build(dataFixerId("trebuchets_bullet")));
        
        /**
         * At 0.1 by 0.1, this is the smallest hitbox registered. Projectiles this small are easier
         * to pass through gaps but also easier to miss targets with when collision is checked
         * against the box.
         */
        public static final Supplier<EntityType<BulletEntity>> BULLET = ENTITY_TYPES.register("bullet",
            () -> EntityType.Builder.<BulletEntity>of(BulletEntity::new, MobCategory.MISC)
                .sized(0.1f, 0.1f)
                .clientTrackingRange(10)
                .build(dataFixerId("bullet")));
        /**
         * The rocket is 0.2, twice the bullet's size. Like the other MISC projectiles, it has no
         * attribute entry.
         */
        public static final Supplier<EntityType<RocketEntity>> ROCKET = ENTITY_TYPES.register("rocket",
            () -> EntityType.Builder.<RocketEntity>of(RocketEntity::new, MobCategory.MISC)
                .sized(0.2f, 0.2f)
                .clientTrackingRange(10)
                .build(dataFixerId("rocket")));
        
        /**
         * The springald is the one siege weapon with unequal sides: 1.25 wide by 1.75 tall. It
         * needs two clear blocks of height and fits through openings two blocks wide.
         */
        public static final Supplier<EntityType<SpringaldEntity>> SPRINGALD = ENTITY_TYPES.register("springald",
            () -> EntityType.Builder.of(SpringaldEntity::new, MobCategory.CREATURE)
                .sized(1.25f, 1.75f)
                .clientTrackingRange(10)
                .build(dataFixerId("springald")));

        /**
         * Unlike "mangonels_bullet" and "trebuchets_bullet", this id ends in "_entity". Entities
         * are saved under this exact string, so renaming it orphans existing ones.
         */
        public static final Supplier<EntityType<SpringaldBulletEntity>> SPRINGALD_BULLET_ENTITY = ENTITY_TYPES.register("springald_bullet_entity",
            () -> EntityType.Builder.<SpringaldBulletEntity>of(SpringaldBulletEntity::new, MobCategory.MISC)
                .sized(0.25f, 0.25f)
                .clientTrackingRange(10)
                .build(dataFixerId("springald_bullet_entity")));

        /**
         * The ribauldequin is 1.25 by 1.25 and the nest of bees 1.5 by 1.5, small enough for
         * one-and-a-half- to two-block spaces, unlike the 2.5-block cannons.
         */
        public static final Supplier<EntityType<RibauldequinEntity>> RIBAULDEQUIN = ENTITY_TYPES.register("ribauldequin",
            () -> EntityType.Builder.of(RibauldequinEntity::new, MobCategory.CREATURE)
                .sized(1.25f, 1.25f)
                .clientTrackingRange(10)
                .build(dataFixerId("ribauldequin")));

        /**
         * This type gets its living defaults from NestOfBeesEntity.createNestOfBeesAttributes,
         * through the same helper as the soldiers.
         */
        public static final Supplier<EntityType<NestOfBeesEntity>> NEST_OF_BEES = ENTITY_TYPES.register("nest_of_bees",
            () -> EntityType.Builder.of(NestOfBeesEntity::new, MobCategory.CREATURE)
                .sized(1.5f, 1.5f)
                .clientTrackingRange(10)
                .build(dataFixerId("nest_of_bees")));

        /**
         * The battering ram shares the cannon's 2.5 cube. Its attribute entry is next to the other
         * siege engines in registerAttributes.
         */
        public static final Supplier<EntityType<BatteringRamEntity>> BATTERING_RAM = ENTITY_TYPES.register("battering_ram",
            () -> EntityType.Builder.of(BatteringRamEntity::new, MobCategory.CREATURE)
                .sized(2.5f, 2.5f)
                .clientTrackingRange(10)
                .build(dataFixerId("battering_ram")));

        /**
         * At 12 blocks tall and 2.5 wide, the siege tower has the tallest hitbox, equal to the
         * giant's height. It cannot move beneath anything lower than 12 clear blocks, and spawning
         * it needs that room.
         */
        public static final Supplier<EntityType<SiegeTowerEntity>> SIEGE_TOWER = ENTITY_TYPES.register("siege_tower",
            () -> EntityType.Builder.of(SiegeTowerEntity::new, MobCategory.CREATURE)
                .sized(2.5f, 12f)
                .clientTrackingRange(10)
                .build(dataFixerId("siege_tower")));

        // 骷髅马坐骑
        public static final Supplier<EntityType<HywSkeletonHorseEntity>> HYW_SKELETON_HORSE = ENTITY_TYPES.register("hyw_skeleton_horse",
            () -> EntityType.Builder.of(HywSkeletonHorseEntity::new, MobCategory.CREATURE)
                .sized(1.3964844f, 1.6f)
                .clientTrackingRange(10)
                .build(dataFixerId("hyw_skeleton_horse")));

        // 骷髅兵种
        public static final Supplier<EntityType<HywSkeletonArcherEntity>> HYW_SKELETON_ARCHER = ENTITY_TYPES.register("hyw_skeleton_archer",
            () -> EntityType.Builder.of(HywSkeletonArcherEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("hyw_skeleton_archer")));
        /**
         * Skeleton types reuse player dimensions. In registerAttributes this entry comes first in
         * the skeleton block, which is fine because put order is irrelevant.
         */
        public static final Supplier<EntityType<HywSkeletonMountedArcherEntity>> HYW_SKELETON_MOUNTED_ARCHER = ENTITY_TYPES.register("hyw_skeleton_mounted_archer",
            () -> EntityType.Builder.of(HywSkeletonMountedArcherEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("hyw_skeleton_mounted_archer")));
        /**
         * The attribute factory is
         * HywSkeletonLightCavalryEntity.createSkeletonLightCavalryAttributes, with no Hyw prefix
         * in the factory name, unlike the skeleton archer's.
         */
        public static final Supplier<EntityType<HywSkeletonLightCavalryEntity>> HYW_SKELETON_LIGHT_CAVALRY = ENTITY_TYPES.register("hyw_skeleton_light_cavalry",
            () -> EntityType.Builder.of(HywSkeletonLightCavalryEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("hyw_skeleton_light_cavalry")));
        /**
         * The plain skeleton's attributes come from createHywSkeletonAttributes. It and its
         * variants are separate registrations without any shared builder.
         */
        public static final Supplier<EntityType<HywSkeletonEntity>> HYW_SKELETON = ENTITY_TYPES.register("hyw_skeleton",
            () -> EntityType.Builder.of(HywSkeletonEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("hyw_skeleton")));
        /**
         * Siege engineer types exist for the regular army, the bandits, the desert raiders, the
         * skeletons and the wood elves. Each is a distinct id and class with its own factory.
         */
        public static final Supplier<EntityType<HywSkeletonSiegeEngineerEntity>> HYW_SKELETON_SIEGE_ENGINEER = ENTITY_TYPES.register("hyw_skeleton_siege_engineer",
            () -> EntityType.Builder.of(HywSkeletonSiegeEngineerEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("hyw_skeleton_siege_engineer")));
        /**
         * Height 2.4 makes it taller than the other skeletons, needing three clear blocks.
         * fireImmune() makes the type ignore fire damage, which in vanilla includes lava.
         */
        public static final Supplier<EntityType<HywWitherSkeletonEntity>> HYW_WITHER_SKELETON = ENTITY_TYPES.register("hyw_wither_skeleton",
            () -> EntityType.Builder.of(HywWitherSkeletonEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 2.4f)
                .clientTrackingRange(10)
                .fireImmune()  // 凋灵骷髅免疫火焰
                .build(dataFixerId("hyw_wither_skeleton")));
        /**
         * Zombie and fast zombie are registered with identical settings. Whatever sets them apart
         * lives in their classes and attribute factories.
         */
        public static final Supplier<EntityType<HywZombieEntity>> HYW_ZOMBIE = ENTITY_TYPES.register("hyw_zombie",
            () -> EntityType.Builder.of(HywZombieEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("hyw_zombie")));
        public static final Supplier<EntityType<HywFastZombieEntity>> HYW_FAST_ZOMBIE = ENTITY_TYPES.register("hyw_fast_zombie",
            () -> EntityType.Builder.of(HywFastZombieEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("hyw_fast_zombie")));
        /**
         * The giant's width of 3.6 is six times 0.6, and its height of 12 is about 6.7 times 1.8.
         * It needs 12 clear blocks of height, like the siege tower.
         */
        public static final Supplier<EntityType<HywGiantEntity>> HYW_GIANT = ENTITY_TYPES.register("hyw_giant",
            () -> EntityType.Builder.of(HywGiantEntity::new, MobCategory.CREATURE)
                .sized(3.6f, 12f)  // 比普通骷髅大6倍的尺寸
                .clientTrackingRange(10)
                .build(dataFixerId("hyw_giant")));

        // 民兵系列
        public static final Supplier<EntityType<LumberjackEntity>> LUMBERJACK = ENTITY_TYPES.register("lumberjack",
            () -> EntityType.Builder.of(LumberjackEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("lumberjack")));

        /**
         * Wood elf types sit inside the worker section of declarations. Placement has no effect on
         * registration, so declarations can be regrouped freely.
         */
        public static final Supplier<EntityType<WoodElfWarriorEntity>> WOOD_ELF_WARRIOR = ENTITY_TYPES.register("wood_elf_warrior",
            () -> EntityType.Builder.of(WoodElfWarriorEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("wood_elf_warrior")));

        /**
         * The wood elf siege engineer gets its defaults from
         * WoodElfSiegeEngineerEntity.createWoodElfSiegeEngineerAttributes.
         */
        public static final Supplier<EntityType<WoodElfSiegeEngineerEntity>> WOOD_ELF_SIEGE_ENGINEER = ENTITY_TYPES.register("wood_elf_siege_engineer",
            () -> EntityType.Builder.of(WoodElfSiegeEngineerEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("wood_elf_siege_engineer")));

        /**
         * Wood elf archers use player size. Their attribute entry comes after the other wood elves
         * in the final block of registerAttributes.
         */
        public static final Supplier<EntityType<WoodElfArcherEntity>> WOOD_ELF_ARCHER = ENTITY_TYPES.register("wood_elf_archer",
            () -> EntityType.Builder.of(WoodElfArcherEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("wood_elf_archer")));

        /**
         * The worker types below, from farmer through craftsman, share one configuration:
         * CREATURE, 0.6 by 1.8 and tracking range 10.
         */
        public static final Supplier<EntityType<FarmerEntity>> FARMER = ENTITY_TYPES.register("farmer",
            () -> EntityType.Builder.of(FarmerEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("farmer")));

        /**
         * BreederEntity.createBreederAttributes supplies the defaults; the builder here sets no
         * stats.
         */
        public static final Supplier<EntityType<BreederEntity>> BREEDER = ENTITY_TYPES.register("breeder",
            () -> EntityType.Builder.of(BreederEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("breeder")));

        /**
         * The miner is player-sized, so it needs two clear blocks of height to move.
         */
        public static final Supplier<EntityType<MinerEntity>> MINER = ENTITY_TYPES.register("miner",
            () -> EntityType.Builder.of(MinerEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("miner")));

        /**
         * The fisher's defaults come from FisherEntity.createFisherAttributes.
         */
        public static final Supplier<EntityType<FisherEntity>> FISHER = ENTITY_TYPES.register("fisher",
            () -> EntityType.Builder.of(FisherEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("fisher")));

        /**
         * The id is "porter", but the attribute entry calls
         * PorterEntity.createTransportWorkerAttributes. A search for a porter-named factory will
         * not find it.
         */
        public static final Supplier<EntityType<PorterEntity>> PORTER = ENTITY_TYPES.register("porter",
            () -> EntityType.Builder.of(PorterEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("porter")));

        /**
         * The craftsman is the last declaration. Any type added after it still registers, as long
         * as it goes through ENTITY_TYPES.register before the registry is filled.
         */
        public static final Supplier<EntityType<CraftsmanEntity>> CRAFTSMAN = ENTITY_TYPES.register("craftsman",
            () -> EntityType.Builder.of(CraftsmanEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build(dataFixerId("craftsman")));


    /**
     * 注册实体属性
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // This runs once on the mod bus after the entity-type registry is filled, so each .get()
        // resolves to a built EntityType. Each entry pairs a type with that class's static factory
        // result, passed through the shared HywAttributes helper, and the returned value becomes
        // the type's default attributes. Entries are keyed by type, so their order is free. Only
        // living types can be passed to put, which is why the MISC projectile types are absent.
        event.put(RECRUITMENT_FLAG.get(), HywAttributes.buildBaseCombatAttributes(RecruitmentFlagEntity.createRecruitmentFlagAttributes()));
        // The horse and camel mounts go through the same combat helper as the soldiers. Whatever
        // that helper adds therefore applies to the mounts as well.
        event.put(HORSE.get(), HywAttributes.buildBaseCombatAttributes(HywHorseEntity.createHorseAttributes()));
        event.put(CAMEL.get(), HywAttributes.buildBaseCombatAttributes(HywCamelEntity.createCamelAttributes()));
        // Every put here follows the same pattern. Changing one type's stats belongs in its own
        // create…Attributes method, while anything meant for all types belongs in
        // buildBaseCombatAttributes.
        event.put(SHIELDMAN.get(), HywAttributes.buildBaseCombatAttributes(ShieldmanEntity.createShieldmanAttributes()));
        event.put(MILITIA.get(), HywAttributes.buildBaseCombatAttributes(MilitiaEntity.createMilitiaAttributes()));
        event.put(SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(SiegeEngineerEntity.createSiegeEngineerAttributes()));
        // The three puppet entries follow the order of their declarations.
        event.put(MELEE_PUPPET.get(), HywAttributes.buildBaseCombatAttributes(MeleePuppetEntity.createMeleePuppetAttributes()));
        event.put(BOW_PUPPET.get(), HywAttributes.buildBaseCombatAttributes(BowPuppetEntity.createBowPuppetAttributes()));
        event.put(CROSSBOW_PUPPET.get(), HywAttributes.buildBaseCombatAttributes(CrossbowPuppetEntity.createCrossbowPuppetAttributes()));
        // The foot archer and the priest get separate factories, even though their builders above
        // are identical.
        event.put(ARCHER.get(), HywAttributes.buildBaseCombatAttributes(ArcherEntity.createArcherAttributes()));
        event.put(PRIEST.get(), HywAttributes.buildBaseCombatAttributes(PriestEntity.createPriestAttributes()));
        event.put(CROSSBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(CrossbowmanEntity.createCrossbowmanAttributes()));
        // The bandit block lists all bandit types declared above, in the same order.
        event.put(BANDIT_SOLDIER.get(), HywAttributes.buildBaseCombatAttributes(BanditSoldierEntity.createBanditSoldierAttributes()));
        event.put(BANDIT_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(BanditSiegeEngineerEntity.createBanditSiegeEngineerAttributes()));
        // The field is ELITE_BANDIT_SOLDIER and the factory createEliteBanditSoldierAttributes,
        // while the id is "bandit_soldier_elite". The put is keyed on the resolved EntityType, so
        // the id spelling does not matter here.
        event.put(ELITE_BANDIT_SOLDIER.get(), HywAttributes.buildBaseCombatAttributes(BanditSoldierEliteEntity.createEliteBanditSoldierAttributes()));
        event.put(BANDIT_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(BanditArcherEntity.createBanditArcherAttributes()));
        event.put(BANDIT_CROSSBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(BanditCrossbowmanEntity.createBanditCrossbowmanAttributes()));
        event.put(BANDIT_HANDGONNE_MAN.get(), HywAttributes.buildBaseCombatAttributes(BanditHandgonneManEntity.createBanditHandgonneManAttributes()));
        event.put(BANDIT_MATCHLOCK_MAN.get(), HywAttributes.buildBaseCombatAttributes(BanditMatchlockManEntity.createBanditMatchlockManAttributes()));
        event.put(BANDIT_RAIDER.get(), HywAttributes.buildBaseCombatAttributes(BanditRaiderEntity.createBanditRaiderAttributes()));
        event.put(BANDIT_EXECUTIONER.get(), HywAttributes.buildBaseCombatAttributes(BanditExecutionerEntity.createBanditExecutionerAttributes()));
        // The factory name lacks the Bandit prefix, yet it is a static method on
        // BanditShieldAxemanEntity.
        event.put(BANDIT_SHIELD_AXEMAN.get(), HywAttributes.buildBaseCombatAttributes(BanditShieldAxemanEntity.createShieldAxemanAttributes()));
        event.put(BANDIT_KNIFE_THROWER.get(), HywAttributes.buildBaseCombatAttributes(BanditKnifeThrowerEntity.createKnifeThrowerAttributes()));
        event.put(BANDIT_DEMOLITIONIST.get(), HywAttributes.buildBaseCombatAttributes(BanditDemolitionistEntity.createBanditDemolitionistAttributes()));
        // The war hound's attributes go through the same combat helper as the humanoid bandits.
        event.put(BANDIT_WAR_HOUND.get(), HywAttributes.buildBaseCombatAttributes(BanditWarHoundEntity.createBanditWarHoundAttributes()));
        event.put(BANDIT_BEASTMASTER.get(), HywAttributes.buildBaseCombatAttributes(BanditBeastmasterEntity.createBanditBeastmasterAttributes()));
        event.put(BANDIT_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(BanditCavalryEntity.createBanditCavalryAttributes()));
        // Last bandit entry; the desert raider block follows.
        event.put(BANDIT_MOUNTED_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(BanditMountedArcherEntity.createBanditMountedArcherAttributes()));

        // 沙漠袭击者兵种属性
        event.put(DESERT_RAIDER_SOLDIER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderSoldierEntity.createDesertRaiderSoldierAttributes()));
        // The desert raider entries follow the declaration order, starting from the soldier.
        event.put(DESERT_RAIDER_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderSiegeEngineerEntity.createDesertRaiderSiegeEngineerAttributes()));
        event.put(DESERT_RAIDER_SHIELDMAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderShieldmanEntity.createDesertRaiderShieldmanAttributes()));
        // This is DesertRaiderSpearManEntity's own createSpearManAttributes, not SpearManEntity's.
        // The regular spear man's entry comes further down.
        event.put(DESERT_RAIDER_SPEAR_MAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderSpearManEntity.createSpearManAttributes()));
        event.put(DESERT_RAIDER_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderArcherEntity.createDesertRaiderArcherAttributes()));
        event.put(DESERT_RAIDER_CROSSBOWMAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderCrossbowmanEntity.createDesertRaiderCrossbowmanAttributes()));
        event.put(DESERT_RAIDER_HANDGONNE_MAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderHandgonneManEntity.createDesertRaiderHandgonneManAttributes()));
        event.put(DESERT_RAIDER_MATCHLOCK_MAN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderMatchlockManEntity.createDesertRaiderMatchlockManAttributes()));
        // The plain raider type gets its defaults from createDesertRaiderAttributes, separate from
        // the soldier's factory.
        event.put(DESERT_RAIDER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderEntity.createDesertRaiderAttributes()));
        event.put(DESERT_RAIDER_CAMEL_LANCER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderCamelLancerEntity.createDesertRaiderCamelLancerAttributes()));
        event.put(DESERT_RAIDER_CAMEL_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderCamelArcherEntity.createDesertRaiderCamelArcherAttributes()));
        event.put(DESERT_RAIDER_HEAVY_CAMEL_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderHeavyCamelCavalryEntity.createDesertRaiderHeavyCamelCavalryAttributes()));
        event.put(DESERT_RAIDER_SAND_DANCER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderSandDancerEntity.createDesertRaiderSandDancerAttributes()));
        event.put(DESERT_RAIDER_ASSASSIN.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderAssassinEntity.createDesertRaiderAssassinAttributes()));
        event.put(DESERT_RAIDER_WARRIOR.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderWarriorEntity.createDesertRaiderWarriorAttributes()));
        event.put(DESERT_RAIDER_COMMANDER.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderCommanderEntity.createDesertRaiderCommanderAttributes()));
        event.put(DESERT_RAIDER_ASSASSIN_CHIEF.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderAssassinChiefEntity.createDesertRaiderAssassinChiefAttributes()));
        // The boss's larger hitbox comes from its builder. Any stat differences come only from
        // createDesertRaiderBossAttributes, because the helper applied here is the same as for
        // every other type.
        event.put(DESERT_RAIDER_BOSS.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderBossEntity.createDesertRaiderBossAttributes()));
        event.put(DESERT_RAIDER_GOLDEN_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(DesertRaiderGoldenCavalryEntity.createDesertRaiderGoldenCavalryAttributes()));

        // These regular ranged and melee entries come after the desert raiders, apart from their
        // declarations. A type missing from put is easy to overlook in this ordering.
        event.put(HANDGONNE_MAN.get(), HywAttributes.buildBaseCombatAttributes(HandgonneManEntity.createHandgonneManAttributes()));
        event.put(MATCHLOCK_MAN.get(), HywAttributes.buildBaseCombatAttributes(MatchlockManEntity.createMatchlockManAttributes()));
        event.put(SPEAR_MAN.get(), HywAttributes.buildBaseCombatAttributes(SpearManEntity.createSpearManAttributes()));
        event.put(WARRIOR.get(), HywAttributes.buildBaseCombatAttributes(WarriorEntity.createWarriorAttributes()));
        // Cannons and the other siege engines get living attributes, which requires their classes
        // to extend LivingEntity.
        event.put(CANNON.get(), HywAttributes.buildBaseCombatAttributes(CannonEntity.createCannonAttributes()));
        event.put(BOMBARD.get(), HywAttributes.buildBaseCombatAttributes(BombardEntity.createBombardAttributes()));
        event.put(GREAT_BOMBARD.get(), HywAttributes.buildBaseCombatAttributes(GreatBombardEntity.createGreatBombardAttributes()));
        event.put(CULVERIN.get(), HywAttributes.buildBaseCombatAttributes(CulverinEntity.createCulverinAttributes()));

        // The four mounted rider entries appear together, matching their declarations.
        event.put(MOUNTED_ARCHER_RIDER.get(), HywAttributes.buildBaseCombatAttributes(MountedArcherRiderEntity.createMountedArcherRiderAttributes()));
        event.put(MOUNTED_LANCER_RIDER.get(), HywAttributes.buildBaseCombatAttributes(MountedLancerRiderEntity.createMountedLancerRiderAttributes()));
        event.put(MOUNTED_LIGHT_LANCER_RIDER.get(), HywAttributes.buildBaseCombatAttributes(MountedLightLancerRiderEntity.createMountedLightLancerRiderAttributes()));
        event.put(MOUNTED_MATCHLOCK_MAN.get(), HywAttributes.buildBaseCombatAttributes(MountedMatchlockManEntity.createMountedMatchlockManAttributes()));
        // The skeleton horse shares the horse's hitbox but uses its own
        // createSkeletonHorseAttributes factory.
        event.put(HYW_SKELETON_HORSE.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonHorseEntity.createSkeletonHorseAttributes()));
        // Among the siege weapons, only launchers appear here. Their projectiles are MISC types
        // with no entry.
        event.put(MANGONELS.get(), HywAttributes.buildBaseCombatAttributes(MangonelsEntity.createMangonelsAttributes()));
        event.put(TREBUCHETS.get(), HywAttributes.buildBaseCombatAttributes(TrebuchetsEntity.createTrebuchetsAttributes()));
        event.put(SPRINGALD.get(), HywAttributes.buildBaseCombatAttributes(SpringaldEntity.createSpringaldAttributes()));
        event.put(RIBAULDEQUIN.get(), HywAttributes.buildBaseCombatAttributes(RibauldequinEntity.createRibauldequinAttributes()));
        event.put(NEST_OF_BEES.get(), HywAttributes.buildBaseCombatAttributes(NestOfBeesEntity.createNestOfBeesAttributes()));
        event.put(BATTERING_RAM.get(), HywAttributes.buildBaseCombatAttributes(BatteringRamEntity.createBatteringRamAttributes()));
        // The siege tower is the last siege engine entry.
        event.put(SIEGE_TOWER.get(), HywAttributes.buildBaseCombatAttributes(SiegeTowerEntity.createSiegeTowerAttributes()));

        // 骷髅兵种属性
        event.put(HYW_SKELETON_MOUNTED_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonMountedArcherEntity.createSkeletonMountedArcherAttributes()));
        // The skeleton entries are in a different order from their declarations; only the key
        // pairing matters.
        event.put(HYW_SKELETON_LIGHT_CAVALRY.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonLightCavalryEntity.createSkeletonLightCavalryAttributes()));
        event.put(HYW_SKELETON_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonArcherEntity.createHywSkeletonArcherAttributes()));
        event.put(HYW_SKELETON.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonEntity.createHywSkeletonAttributes()));
        event.put(HYW_SKELETON_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(HywSkeletonSiegeEngineerEntity.createHywSkeletonSiegeEngineerAttributes()));
        // The wither skeleton's fire immunity is set on its builder, not here, so the attribute
        // factory does not need to handle fire.
        event.put(HYW_WITHER_SKELETON.get(), HywAttributes.buildBaseCombatAttributes(HywWitherSkeletonEntity.createHywWitherSkeletonAttributes()));
        event.put(HYW_ZOMBIE.get(), HywAttributes.buildBaseCombatAttributes(HywZombieEntity.createHywZombieAttributes()));
        event.put(HYW_FAST_ZOMBIE.get(), HywAttributes.buildBaseCombatAttributes(HywFastZombieEntity.createHywFastZombieAttributes()));
        // The giant goes through the same helper as the other undead.
        event.put(HYW_GIANT.get(), HywAttributes.buildBaseCombatAttributes(HywGiantEntity.createHywGiantAttributes()));

        // 民兵系列属性
        event.put(WOOD_ELF_WARRIOR.get(), HywAttributes.buildBaseCombatAttributes(WoodElfWarriorEntity.createWoodElfWarriorAttributes()));
        // Wood elf entries come before the workers, matching where they were declared among the
        // workers.
        event.put(WOOD_ELF_SIEGE_ENGINEER.get(), HywAttributes.buildBaseCombatAttributes(WoodElfSiegeEngineerEntity.createWoodElfSiegeEngineerAttributes()));
        event.put(WOOD_ELF_ARCHER.get(), HywAttributes.buildBaseCombatAttributes(WoodElfArcherEntity.createWoodElfArcherAttributes()));
        event.put(LUMBERJACK.get(), HywAttributes.buildBaseCombatAttributes(LumberjackEntity.createLumberjackAttributes()));
        // Farmer, breeder, miner, fisher, porter and craftsman follow their declaration order.
        event.put(FARMER.get(), HywAttributes.buildBaseCombatAttributes(FarmerEntity.createFarmerAttributes()));
        event.put(BREEDER.get(), HywAttributes.buildBaseCombatAttributes(BreederEntity.createBreederAttributes()));
        event.put(MINER.get(), HywAttributes.buildBaseCombatAttributes(MinerEntity.createMinerAttributes()));
        event.put(FISHER.get(), HywAttributes.buildBaseCombatAttributes(FisherEntity.createFisherAttributes()));
        // The porter's factory is createTransportWorkerAttributes on PorterEntity.
        event.put(PORTER.get(), HywAttributes.buildBaseCombatAttributes(PorterEntity.createTransportWorkerAttributes()));
        // The craftsman closes the list.
        event.put(CRAFTSMAN.get(), HywAttributes.buildBaseCombatAttributes(CraftsmanEntity.createCraftsmanAttributes()));
    }
}
