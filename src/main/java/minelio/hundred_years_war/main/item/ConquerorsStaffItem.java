/*
 * Summons a group of combat units for a player once the staff has been held in use for 20 ticks.
 * use starts the hold with a bow animation, and finishUsingItem then calls spawnArmy on the
 * server. spawnArmy reads the player's recruitment selection, looks up its army config and checks
 * that the player may recruit it. It then spawns each configured unit at a random open spot within
 * five blocks. Units may receive an owner, equipment, a home position and, under the balance
 * config, slowness and weakness. The army's experience cost is then deducted by rebuilding the
 * player's level from a total point count computed with getTotalExperienceForLevel.
 */
package minelio.hundred_years_war.main.item;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.config.RecruitBalanceConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.recruitment.PlayerRecruitmentData;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public class ConquerorsStaffItem extends Item {

    public ConquerorsStaffItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Number of use ticks before finishUsingItem fires.
        return 20;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        // Only starts the hold. This class defines no release handling, so letting go before 20
        // ticks spawns nothing.
        player.startUsingItem(hand);
        return InteractionResultHolder.success(player.getItemInHand(hand));
    }

    /**
     * Spawning runs only when isClientSide is false and only for players. The stack is returned as
     * it is either way, so the staff is never used up.
     */
    @Override
    public @NotNull ItemStack finishUsingItem(@NotNull ItemStack stack, @NotNull Level world, @NotNull LivingEntity entityLiving) {
        if (entityLiving instanceof Player player) {
            if (!world.isClientSide) {
                spawnArmy(world, player);
            }
            return stack;
        }
        return stack;
    }

    private void spawnArmy(Level world, Player player) {
        // The selection supplies the category id, unit type id and level that key every lookup
        // below.
        PlayerRecruitmentData.RecruitmentSelection selection = PlayerRecruitmentData.getPlayerSelection(player);


        RecruitmentConfig.ArmyLevelConfig armyConfig = RecruitmentConfigManager.getArmyLevelConfig(
                selection.getCategoryId(),
                selection.getUnitTypeId(),
                selection.getLevel()
        );

        // With no config for the selection, the player gets an action-bar message and nothing is
        // spawned or charged.
        if (armyConfig == null) {
            player.displayClientMessage(Component.translatable("message.hundred_years_war.army_config_not_found"), true);
            return;
        }


        // On refusal, the message separates an XP shortfall, which shows the required points and
        // then the current points, from any other reason. Nothing is spawned or charged in either
        // case.
        if (!RecruitmentConfigManager.canPlayerRecruit(player, selection.getCategoryId(), selection.getUnitTypeId(), selection.getLevel())) {
            int playerExp = getTotalExperience(player);
            int requiredExp = armyConfig.getExpCost();

            if (playerExp < requiredExp) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.not_enough_exp_detail", requiredExp, playerExp), true);
            } else {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.cannot_recruit_army"), true);
            }
            return;
        }


        for (RecruitmentConfig.UnitEntry unitEntry : armyConfig.getUnits()) {
            // The count is rolled once per unit entry on each summon.
            int count = unitEntry.getCountRange().getRandomCount();
            ResourceLocation entityRL = ResourceLocation.parse(unitEntry.getEntityType());
            EntityType<?> entityType = (EntityType<?>) BuiltInRegistries.ENTITY_TYPE.get(entityRL);

            for (int i = 0; i < count; i++) {
                // Each unit gets its own random spot with range 5 and height limit 5. If all ten
                // attempts fail, it falls back to the centre of the player's block, so several
                // units can share that spot.
                Vec3 spawnPos = findSafeSpawnPosition(world, player.blockPosition(), 5, 5);
                if (spawnPos == null) {
                    spawnPos = player.blockPosition().getCenter();
                }

                // Only entities implementing BaseCombatSupport are configured and added to the
                // world. Any other created entity is dropped.
                Entity entity = entityType.create(world);
                if (entity instanceof BaseCombatSupport baseCombatSupport) {

                    // Units summoned by creative players get no owner UUID here.
                    if (!player.isCreative()) {
                        baseCombatSupport.setOwnerUUID(player.getUUID());
                    }
                    baseCombatSupport.setEquipment(unitEntry.getEquipmentLevel());
                    baseCombatSupport.asLivingEntity().setPos(spawnPos.x, spawnPos.y, spawnPos.z);
                    // The home is the block containing the spawn point. For example, (103.5, 65.0,
                    // 198.5) gives (103, 65, 198).
                    baseCombatSupport.setHomePosition(BlockPos.containing(spawnPos));

                    if (entity instanceof BaseCombatEntity baseCombatEntity) {
                        // Freshly summoned units of non-creative, non-operator players start weakened
                        if (RecruitBalanceConfig.ENABLE_RECRUIT_BALANCE && !player.isCreative() && !player.hasPermissions(2)) {
                            baseCombatEntity.setSummonWeaknessTimer(RecruitBalanceConfig.SUMMON_DEBUFF_DURATION);

                            // Effect amplifiers count from 0, so config level 2 becomes amplifier
                            // 1. The flags are ambient false, particles visible and icon shown.
                            // Both effects last SUMMON_DEBUFF_DURATION, the same as the weakness
                            // timer.
                            baseCombatEntity.addEffect(new MobEffectInstance(
                                    MobEffects.MOVEMENT_SLOWDOWN,
                                    RecruitBalanceConfig.SUMMON_DEBUFF_DURATION,
                                    RecruitBalanceConfig.SLOWNESS_LEVEL - 1,
                                    false,
                                    true,
                                    true
                            ));
                            baseCombatEntity.addEffect(new MobEffectInstance(
                                    MobEffects.WEAKNESS,
                                    RecruitBalanceConfig.SUMMON_DEBUFF_DURATION,
                                    RecruitBalanceConfig.WEAKNESS_LEVEL - 1,
                                    false,
                                    true,
                                    true
                            ));
                        }
                    }

                    // The entity is added only after all setup, so it enters the world already
                    // positioned, owned and affected. The particles use its final coordinates.
                    world.addFreshEntity(baseCombatSupport.asLivingEntity());
                    spawnParticles(world, entity.getX(), entity.getY(), entity.getZ());
                }
            }
        }


        // The cost is taken once after the loops, however many units were actually added, and it
        // is also taken for creative players.
        removeExperience(player, armyConfig.getExpCost());

        player.displayClientMessage(Component.translatable("message.hundred_years_war.army_summoned",
                Component.translatable(armyConfig.getTranslationKey())), true);
    }

    /**
     * Tries up to 10 random columns within ±range on x and z (nextInt(11) - 5 for range 5). Each
     * column is scanned upward from y+1 to y+heightLimit, then downward from y to y-heightLimit,
     * so a spot above the player's feet wins over one at or below them. For example, a player at
     * (100, 64, 200) with offsets (3, -2) checks (103, 65..69, 198), then (103, 64..59, 198).
     * Returns the block's x and z centre with y at its floor, or null after 110 failed checks.
     */
    private Vec3 findSafeSpawnPosition(Level world, BlockPos centerPos, int range, int heightLimit) {
        Random random = new Random();

        for (int i = 0; i < 10; i++) {
            int offsetX = random.nextInt(range * 2 + 1) - range;
            int offsetZ = random.nextInt(range * 2 + 1) - range;

            int newX = centerPos.getX() + offsetX;
            int newZ = centerPos.getZ() + offsetZ;

            for (int yOffset = 1; yOffset <= heightLimit; yOffset++) {
                BlockPos pos = new BlockPos(newX, centerPos.getY() + yOffset, newZ);
                if (isSafeSpawnLocation(world, pos)) {
                    return new Vec3(newX + 0.5, pos.getY(), newZ + 0.5);
                }
            }

            for (int yOffset = 0; yOffset <= heightLimit; yOffset++) {
                BlockPos pos = new BlockPos(newX, centerPos.getY() - yOffset, newZ);
                if (isSafeSpawnLocation(world, pos)) {
                    return new Vec3(newX + 0.5, pos.getY(), newZ + 0.5);
                }
            }
        }
        return null;
    }

    private boolean isSafeSpawnLocation(Level world, BlockPos pos) {
        // Requires a solid block underneath and air in both the spot and the block above, a
        // two-high opening. Water or plants in either block reject the spot because they are not
        // air.
        BlockState blockStateBelow = world.getBlockState(pos.below());
        if (!blockStateBelow.isSolid()) {
            return false;
        }

        BlockState blockStateAtPos = world.getBlockState(pos);
        BlockState blockStateAbove = world.getBlockState(pos.above());

        return blockStateAtPos.isAir() && blockStateAbove.isAir();
    }

    private void spawnParticles(Level world, double x, double y, double z) {
        // Makes forty separate single-particle sends, each with its own random offsets: x and z in
        // [-0.5, 0.5) and y in [0.5, 1.0), from a base raised by 0.5, with speed 0. Nothing is
        // sent when the level is not a ServerLevel.
        int particleCount = 40;
        if (world instanceof ServerLevel serverLevel) {
            for (int i = 0; i < particleCount; i++) {
                double offsetX = (world.random.nextDouble() - 0.5) * 1.0;
                double offsetY = world.random.nextDouble() * 0.5 + 0.5;
                double offsetZ = (world.random.nextDouble() - 0.5) * 1.0;

                serverLevel.sendParticles(
                        ParticleTypes.CLOUD,
                        x, y + 0.5, z,
                        1,
                        offsetX, offsetY, offsetZ,
                        0.0
                );
            }
        }
    }

    // Total experience points needed to reach the given level from zero
    private int getTotalExperienceForLevel(int level) {
        // Negative levels give 0, and double results are truncated to int. For example, level 10
        // gives 100 + 60 = 160, level 20 gives 1000 - 810 + 360 = 550, and level 40 gives 7200 -
        // 6500 + 2220 = 2920.
        if (level < 0) {
            return 0;
        }
        else if (level <= 16) {
            return (level * level) + (6 * level);
        } else if (level <= 31) {
            return (int) (2.5 * level * level - 40.5 * level + 360);
        } else {
            return (int) (4.5 * level * level - 162.5 * level + 2220);
        }
    }

    private int getTotalExperience(Player player) {
        // Partial progress is the fraction times the points needed for the next level, truncated.
        // For example, level 10 at progress 0.5 with 27 needed gives 13 + 160 = 173.
        return (int) (player.experienceProgress * (float)player.getXpNeededForNextLevel()) + getTotalExperienceForLevel(player.experienceLevel);
    }

    private void removeExperience(Player player, int amount) {
        int currentExp = (int) (player.experienceProgress * (float)player.getXpNeededForNextLevel()) + getTotalExperienceForLevel(player.experienceLevel);
        // Clamped at 0, so a cost larger than the player's total leaves them at zero rather than
        // negative.
        int newExp = Math.max(0, currentExp - amount);

        // Level and progress are cleared and the remaining points are given back from level 0, so
        // the level is rebuilt from the total. For example, 173 - 100 = 73 points are re-awarded.
        player.experienceLevel = 0;
        player.experienceProgress = 0;
        player.giveExperiencePoints(newExp);
    }
}
