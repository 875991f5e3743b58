package minelio.hundred_years_war.main.item;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.UnitDescriptionHelper;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.SableLivingEntityLoadAnchorService;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;
import minelio.hundred_years_war.main.utils.TaczIntegration;

/**
 * Scroll item that summons its bound entity type
 * 基础卷轴物品类
 */
public class BaseScrollItem<T extends LivingEntity> extends Item {
	/** Equipment tier metadata used by scroll-produced units. */
	private int equipmentLevel = 0; // Equipment tier of the summoned unit // 召唤单位的装备等级

	/**
	 * These are compared against the full "namespace:path" string of the registry key.
	 */
	private static final Set<String> IRON_SCROLL_ENTITY_IDS = Set.of(
			"hundred_years_war:iron_mage",
			"hundred_years_war:hyw_skeleton_mage",
			"hundred_years_war:hyw_wither_skeleton_mage",
			"hundred_years_war:bandit_mage",
			"hundred_years_war:wood_elf_mage"
	);
	private static final Set<String> TACZ_SCROLL_ENTITY_IDS = Set.of(
			"hundred_years_war:tacz_security_guard",
			"hundred_years_war:tacz_mercenary",
			"hundred_years_war:tacz_ct",
			"hundred_years_war:tacz_t"
	);

	/** Entity type bound to the current scroll item. */
	private final EntityType<T> entityType; // Bound entity type // 绑定的实体生物种类

	/**
	 * A negative equipment level is clamped to 0, here and in setEquipmentLevel.
	 */
	public BaseScrollItem(Properties properties, EntityType<T> entityType, int equipmentLevel) {
		super(properties);
		this.entityType = entityType;
		this.equipmentLevel = Math.max(0, equipmentLevel);
	}

	/**
	 * Append localized unit description lines and summon metadata to the tooltip.
	 * 为 Tooltip 添加本地化的兵种描述和召唤属性信息。
	 */
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);
		// Unit description lines are always shown; stored spell or gun lines are added only for a
		// filled scroll.
		for (Component line : UnitDescriptionHelper.buildScrollDescriptionLines(this.getEntityType(), null)) {
			addTooltipLine(tooltip, line);
		}

		if (!this.isFoil(stack)) {
			return;
		}

		CompoundTag entityData = this.getEntityDataFromItem(stack);
		if (isIronScrollEntity()) {
			for (Component line : IronsSpellbooksIntegration.buildRecalledScrollSpellTooltipLines(entityData)) {
				addTooltipLine(tooltip, line);
			}
		} else if (isTaczScrollEntity()) {
			for (Component line : TaczIntegration.buildRecalledScrollGunTooltipLines(entityData)) {
				addTooltipLine(tooltip, line);
			}
		}
	}

	private static void addTooltipLine(List<Component> tooltip, Component line) {
		addWrappedTooltip(tooltip, line);
	}

	/** Looks up the client-side tooltip helper by reflection; falls back to adding the line directly. */
	private static void addWrappedTooltip(List<Component> tooltip, Component component) {
		try {
			Class<?> helperClass = Class.forName("minelio.hundred_years_war.client.utils.TooltipHelper");
			Method method = helperClass.getMethod("addToTooltip", List.class, Component.class);
			method.invoke(null, tooltip, component);
		} catch (Exception e) {
			tooltip.add(component);
		}
	}

	@Override
	public @NotNull InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
		final ItemStack stack = player.getItemInHand(hand);

		// Sneaking passes without summoning.
		if (player.isShiftKeyDown()) {
			return InteractionResultHolder.pass(stack);
		}

		// The client only swings; all summoning happens on the server. The client reaches the
		// final pass.
		if (world.isClientSide) {
			player.swing(hand, true);
		}
		if (!world.isClientSide) {
			boolean survivalSummon = isSurvivalModeSummon(player);
			BlockHitResult hitResult = this.getPlayerPOVHitResult(world, player, ClipContext.Fluid.NONE);
			// Only a block hit summons; a miss returns pass and nothing is consumed.
			if (hitResult.getType() == HitResult.Type.BLOCK) {
				CompoundTag entityData = getEntityDataFromItem(stack);
				// Filled scroll: restores the saved unit and is consumed unless the player is
				// creative. Empty scroll with neither creative nor instabuild: a player-owned
				// default unit, always consumed. Otherwise: never consumed.
				if (this.isFoil(stack)) {
					T entity = entityType.create(world);
					// A null from create also fails this check, so the scroll is returned unused.
					if (!(entity instanceof BaseCombatSupport baseCombatSupport)) {
						return InteractionResultHolder.pass(stack);
					}
					restoreEntityDataFromScroll(entity, entityData);
					// Formation state is cleared after the restore, so ties carried in the saved
					// data do not come back.
					clearFormationDataOnScrollRelease(entity);
					BlockPos spawnPos;
					spawnPos = getSafeSpawnPosition(world, hitResult.getBlockPos(), player);
					placeSummonedEntity(entity, spawnPos, player);
					spawnParticles(world, entity.getX(), entity.getY(), entity.getZ());
					world.addFreshEntity(entity);
					// Home is the adjusted spawn block, not the clicked block.
					baseCombatSupport.setHomePosition(spawnPos);
					CreativeModeSettings.sendSummonFeedback(player);
					if (!player.isCreative()) {
						stack.shrink(1);
					}
					return InteractionResultHolder.sidedSuccess(stack, world.isClientSide());
				} else if (!player.isCreative() && !player.getAbilities().instabuild) {
					// Create entity and apply scroll default parameters (non-creative mode)
					// 创建实体并应用卷轴默认参数（非创造模式）
					T entity = entityType.create(world);
					if (!(entity instanceof BaseCombatSupport baseCombatSupport)) {
						return InteractionResultHolder.pass(stack);
					}
					clearFormationDataOnScrollRelease(entity);

					BlockPos blockPos = hitResult.getBlockPos();
					// Set default parameters: owned by the player + default equipment
					// 设置默认参数：归属玩家 + 默认装备
					baseCombatSupport.setOwnerUUID(player.getUUID());
					baseCombatSupport.setEquipment(getEquipmentLevel());
					// Only survival sets the DEFAULT strategy and supply need. In adventure mode
					// this branch still runs, but requiresSupply ends up false.
					if (survivalSummon && entity instanceof BaseCombatEntity combatEntity) {
						combatEntity.setAttackStrategy(AttackStrategy.DEFAULT);
					}
					baseCombatSupport.setRequiresSupply(survivalSummon);

					BlockPos spawnPos = getSafeSpawnPosition(world, blockPos, player);
					placeSummonedEntity(entity, spawnPos, player);
					spawnParticles(world, entity.getX(), entity.getY(), entity.getZ());
					world.addFreshEntity(entity);
					baseCombatSupport.setHomePosition(spawnPos);
					CreativeModeSettings.sendSummonFeedback(player);
					stack.shrink(1);
					return InteractionResultHolder.sidedSuccess(stack, world.isClientSide());
				} else {
					// Create non-foil entity and apply scroll default parameters (creative mode)
					// 创建非 foil 状态实体并应用卷轴默认参数（创造模式）
					T entity = entityType.create(world);
					if (!(entity instanceof BaseCombatSupport baseCombatSupport)) {
						return InteractionResultHolder.pass(stack);
					}
					clearFormationDataOnScrollRelease(entity);

					BlockPos blockPos = hitResult.getBlockPos();

					// Creative players use their summon config; otherwise the unit spawns unowned
					// 创造模式使用召唤配置，否则生成无主单位
					if (player.isCreative()) {
						applyScrollSummonConfig(player, baseCombatSupport, true);
					} else {
						baseCombatSupport.setOwnerUUID(null);
						baseCombatSupport.setEquipment(getEquipmentLevel());
					}
					if (survivalSummon && entity instanceof BaseCombatEntity combatEntity) {
						combatEntity.setAttackStrategy(AttackStrategy.DEFAULT);
					}
					baseCombatSupport.setRequiresSupply(survivalSummon);

					// 计算安全的生成位置
					BlockPos spawnPos = getSafeSpawnPosition(world, blockPos, player);

					placeSummonedEntity(entity, spawnPos, player);
					spawnParticles(world, entity.getX(), entity.getY(), entity.getZ());
					world.addFreshEntity(entity);
					baseCombatSupport.setHomePosition(spawnPos);
					CreativeModeSettings.sendSummonFeedback(player);
					return InteractionResultHolder.sidedSuccess(stack, world.isClientSide());
				}
			}
		}
		return InteractionResultHolder.pass(stack);
	}

	/**
	 * Save entity data and metadata into the scroll item NBT
	 * 将实体数据和元数据保存到卷轴 NBT
	 */
	public void saveEntityDataToItem(ItemStack stack, CompoundTag entityData) {
		SableLivingEntityLoadAnchorService.preparePortableEntityData(entityData);
		ItemStackNbtCompat.getOrCreateTag(stack).put("EntityData", entityData);
	}

	/**
	 * Get saved entity data and metadata from the scroll item NBT
	 * 从卷轴 NBT 获取已保存的实体数据和元数据
	 */
	public CompoundTag getEntityDataFromItem(ItemStack stack) {
		// CompoundTag.getCompound returns an empty compound when the key is missing.
		return ItemStackNbtCompat.getOrCreateTag(stack).getCompound("EntityData");
	}

	/**
	 * 判断卷轴是否已填充
	 * 如果卷轴NBT存在 意味着存储生物数据
	 */
	public boolean isFoil(ItemStack stack) {
		// A scroll counts as filled once the "EntityData" key exists, even if its compound is
		// empty.
		CompoundTag tag = ItemStackNbtCompat.getTag(stack);
		return tag != null && tag.contains("EntityData");
	}

	/**
	 * Getter method for equipment level
	 * 获取装备等级
	 */
	public int getEquipmentLevel() {
		return equipmentLevel;
	}

	/**
	 * Setter method for equipment level allowing runtime tiers adjustments
	 * 设置装备等级，支持在运行时调整该召唤卷轴的装备等级
	 */
	public void setEquipmentLevel(int equipmentLevel) {
		this.equipmentLevel = Math.max(0, equipmentLevel);
	}

	/**
	 * Plays the summon particles located at the spawn position
	 * 在召唤生成坐标处触发粒子动画
	 */
	private void spawnParticles(Level world, double x, double y, double z) {
		int particleCount = 40; // Define particle count // 定义粒子数量

		// A client-side world spawns no particles.
		if (world instanceof ServerLevel serverWorld) {
			for (int i = 0; i < particleCount; i++) {
				double offsetX = (world.random.nextDouble() - 0.5) * 1.0; // Random X axis offset // 随机X轴偏移
				double offsetY = world.random.nextDouble() * 0.5 + 0.5; // Random Y axis offset // 随机Y轴偏移
				double offsetZ = (world.random.nextDouble() - 0.5) * 1.0; // Random Z axis offset // 随机Z轴偏移
				// With a count of 1, the offsets act as random spread, not velocity, and speed 0
				// keeps each cloud still.
				serverWorld.sendParticles(ParticleTypes.CLOUD, x, y + 0.5, z, 1, offsetX, offsetY, offsetZ, 0.0);
			}
		}
	}

	/**
	 * Get the type of entity that is bound to the current item
	 * 获取当前卷轴绑定的实体对象
	 */
	public EntityType<T> getEntityType() {
		return entityType;
	}

	private boolean isIronScrollEntity() {
		ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(this.getEntityType());
		return entityId != null && IRON_SCROLL_ENTITY_IDS.contains(entityId.toString());
	}

	private boolean isTaczScrollEntity() {
		ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(this.getEntityType());
		return entityId != null && TACZ_SCROLL_ENTITY_IDS.contains(entityId.toString());
	}

	/**
	 * Only GameType.SURVIVAL qualifies; adventure mode or a non-ServerPlayer gives false.
	 */
	private static boolean isSurvivalModeSummon(Player player) {
		return player instanceof ServerPlayer serverPlayer
				&& serverPlayer.gameMode.getGameModeForPlayer() == GameType.SURVIVAL;
	}

	/**
	 * Tries the block above the hit first. Then it tries 1 to 3 steps of the rounded (−sin yaw,
	 * cos yaw) offset, each from the hit block's own height up to 2 above. For example, yaw 45
	 * gives a step of (−1, 1). If none is free, it returns the player's block without checking it.
	 */
	private BlockPos getSafeSpawnPosition(Level world, BlockPos hitPos, Player player) {
		BlockPos spawnPos = hitPos.above();

		// First check if position above clicked block is safe // 先检查点击位置的上方是否安全
		if (isSafePosition(world, spawnPos)) {
			return spawnPos;
		}

		// If above is not safe, try forward from player look direction // 如果上方不安全，从玩家朝向开始向前尝试
		double playerYaw = Math.toRadians(player.getYRot());
		int forwardX = (int) Math.round(-Math.sin(playerYaw));
		int forwardZ = (int) Math.round(Math.cos(playerYaw));

		// Try up to 3 blocks forward // 尝试向前最多3格
		for (int i = 1; i <= 3; i++) {
			// Check ground level first, then up to 2 blocks above // 先检查地面高度，然后向上最多2格
			BlockPos testPos = hitPos.offset(forwardX * i, 0, forwardZ * i);

			for (int y = 0; y <= 2; y++) {
				BlockPos potentialPos = testPos.above(y);
				if (isSafePosition(world, potentialPos)) {
					return potentialPos;
				}
			}
		}

		// If no safe position found, return player position // 如果找不到安全位置，返回玩家位置
		return player.blockPosition();
	}

	private void placeSummonedEntity(LivingEntity entity, BlockPos spawnPos, Player player) {
		// The unit faces opposite the player's yaw, wrapped to −180..180. For example, player yaw
		// 30 gives 210, then −150. Siege units flip back to the player's own yaw of 30.
		float yaw = Mth.wrapDegrees(player.getYRot() + 180.0F);
		if (entity instanceof SiegeUnit) {
			yaw = Mth.wrapDegrees(yaw + 180.0F);
		}
		// Adding 0.5 centres the unit in the block; Y stays at the block floor.
		entity.moveTo(
				spawnPos.getX() + 0.5,
				spawnPos.getY(),
				spawnPos.getZ() + 0.5,
				yaw,
				0.0F
		);
		entity.setYBodyRot(yaw);
		entity.setYHeadRot(yaw);
		// The previous-tick rotations are set equal to the new ones, so the first frames do not
		// interpolate from the default angle.
		entity.yBodyRotO = yaw;
		entity.yHeadRotO = yaw;
		entity.yRotO = yaw;
		entity.xRotO = 0.0F;
		if (entity instanceof BaseCombatEntity combatEntity) {
			combatEntity.setImmediateVisualRotation(yaw, yaw, 0.0F);
		}
	}

	/**
	 * Two stacked air blocks are required. Fluids or any other block make the spot unsafe.
	 */
	private boolean isSafePosition(Level world, BlockPos pos) {
		// Check if position and position above are both air // 检查位置和上方位置是否都为空气
		return world.getBlockState(pos).isAir() &&
				world.getBlockState(pos.above()).isAir();
	}

	/**
	 * Entities that are not BaseCombatEntity are left as they are. Formation type always resets to
	 * "tight".
	 */
	private void clearFormationDataOnScrollRelease(LivingEntity entity) {
		if (!(entity instanceof BaseCombatEntity combatEntity)) {
			return;
		}
		combatEntity.setFormationUUID(null);
		combatEntity.clearFormationGroup();
		combatEntity.clearCombinedFormation();
		combatEntity.setFormationType("tight");
		combatEntity.clearMoveCommandState();
		combatEntity.clearIdleFacingDirection();
	}

	private void applyScrollSummonConfig(Player player, BaseCombatSupport support, boolean applyDefaultEquipment) {
		if (!player.isCreative()) {
			support.setOwnerUUID(player.getUUID());
			if (applyDefaultEquipment) {
				support.setEquipment(getEquipmentLevel());
			}
			return;
		}

		// In creative, ownership, level, hold and attack strategy come from the player's summon
		// config. Level, hold and strategy apply only to BaseCombatEntity.
		ScrollSummonConfig config = CreativeModeSettings.getScrollSummonConfig(player);
		support.setOwnerUUID(config.getOwnerUUID());
		if (applyDefaultEquipment) {
			support.setEquipment(getEquipmentLevel());
		}
		if (support.asLivingEntity() instanceof BaseCombatEntity combatEntity) {
			combatEntity.applyLevelWithStats(config.getLevel());
			combatEntity.setCommandHold(config.isHold());
			combatEntity.setAttackStrategy(config.getAttackStrategy());
		}
	}

	/**
	 * Restore the stored entity data, skin state and custom name from the scroll
	 * 从卷轴恢复实体数据、皮肤状态和自定义名称
	 */
	private void restoreEntityDataFromScroll(LivingEntity entity, CompoundTag entityData) {
		// Only the additional save data is read, so position and identity come from placement. The
		// custom name, which that data does not cover, is restored separately below.
		entity.readAdditionalSaveData(entityData);
		if (entity instanceof BaseCombatEntity combatEntity) {
			combatEntity.markSkinHideArmorInitialized();
		}
		restoreCustomNameFromScroll(entity, entityData);
	}

	private void restoreCustomNameFromScroll(LivingEntity entity, CompoundTag entityData) {
		// CustomName is stored as a JSON string. A parse failure clears the name instead of
		// aborting the summon.
		if (entityData.contains("CustomName", Tag.TAG_STRING)) {
			try {
				entity.setCustomName(Component.Serializer.fromJson(
						entityData.getString("CustomName"),
						entity.registryAccess()
				));
			} catch (Exception e) {
				entity.setCustomName(null);
			}
		}
		// Visibility changes only when the key is present as a byte.
		if (entityData.contains("CustomNameVisible", Tag.TAG_BYTE)) {
			entity.setCustomNameVisible(entityData.getBoolean("CustomNameVisible"));
		}
	}

}
