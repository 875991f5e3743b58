/*
 * Runs a breeding pen over the work box in front of the block. On a randomized server timer, it
 * finds the live animals in the box, culls adults above a set cap, and feeds one eligible animal
 * from the station inventory. Culled animals have their loot table rolled, and the drops go into
 * the inventory, with any overflow popped into the world. The cap, the timer and the ranges are
 * saved with the block, and setMaxAnimals applies a new cap at once on the server.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

public class BreedingWorkstationBlockEntity extends InventoryBoundedWorkstationBlockEntity {
    /**
     * Base delay in ticks; serverTick adds -10..+9, so timed runs come every 50 to 69 ticks.
     */
    private static final int WORK_INTERVAL = 60;
    /**
     * A down cap of 0, together with this type's lower bound of 0 in the base class, keeps the box
     * one layer tall.
     */
    public static final int MAX_RANGE_LEFT = 8;
    public static final int MAX_RANGE_RIGHT = 8;
    public static final int MAX_RANGE_UP = 16;
    public static final int MAX_RANGE_DOWN = 0;

    // 配置项：圈栏最大动物数量
    private int maxAnimals = 10;
    // 计时器
    private int workTimer = 0;
    private final Random random = new Random();

    public BreedingWorkstationBlockEntity(BlockPos pos, BlockState blockState) {

        super(ModBlockEntities.BREEDING_WORKSTATION_BLOCK_ENTITY.get(), pos, blockState);
        // With left and right at 3 and up at 3, the default box is 7 blocks wide and 4 deep.
        workRangeLeft = 3;
        workRangeRight = 3;
        workRangeUp = 3;
        workRangeDown = 0;
        showRange = true;
        maxAnimals = 10;
        // The timer starts at 0, so the first active server tick goes straight to a run.
        workTimer = 0;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BreedingWorkstationBlockEntity blockEntity) {
        if (level == null || level.isClientSide) return;
        blockEntity.serverTick();
    }

    private void serverTick() {
        // While the station is inactive the timer is not decremented, so it picks up where it left
        // off.
        if (!activated) return;

        workTimer--;
        if (workTimer <= 0) {
            // 约每3秒
            workTimer = WORK_INTERVAL + random.nextInt(20) - 10;
            performBreedingWork();
        }
    }

    /**
     * A manual trigger also collects dropped items, which the timed path does not.
     */
    @Override
    public void triggerWork() {
        // 1. 收集范围内掉落物
        collectDroppedItems();

        // 2. 执行养殖工作
        performBreedingWork();
    }

    private void performBreedingWork() {
        AABB workArea = getWorkArea();
        List<Animal> animals = level.getEntitiesOfClass(Animal.class, workArea);

        // 移除已经死亡或不存在的动物
        animals.removeIf(animal -> !animal.isAlive() || animal.isRemoved());
        if (animals.isEmpty()) return;

        // 1. 检查动物数量是否超过限制
        List<Animal> adults = new ArrayList<>();

        // Only adults count toward the cap, so babies are never culled.
        for (Animal animal : animals) {
            if (!animal.isBaby()) {
                adults.add(animal);
            }
        }

        // 如果成年动物数量超过上限，随机杀死多余的动物
        if (adults.size() > maxAnimals) {
            // Adults to cull are picked at random: with a cap of 10 and 13 adults, the animals at
            // positions 10, 11 and 12 after the shuffle are killed.
            Collections.shuffle(adults, random);
            for (int i = maxAnimals; i < adults.size(); i++) {
                killAnimal(adults.get(i));
            }
        }

        // 2. 喂食动物繁殖
        for (Animal animal : animals) {
            // This loop still walks animals culled just above; the alive and removed check in
            // canAndShouldFeedAnimal skips them. At most one animal is fed per run.
            if (canAndShouldFeedAnimal(animal)) {
                if (feedAnimal(animal)) {
                    // 每次工作只喂食一个动物，避免物品消耗太快
                    break;
                }
            }
        }
    }

    private boolean canAndShouldFeedAnimal(Animal animal) {
        // getAge is 0 only for adults off breeding cooldown; babies have negative ages and animals
        // on cooldown have positive ones, so both are rejected.
        if (!animal.isAlive() || animal.isRemoved()) return false;

        // 检查是否为幼崽或处于繁殖冷却
        if (animal.getAge() != 0) return false;

        // 检查是否可以繁殖
        if (!animal.canFallInLove()) return false;

        // 检查是否有可用的饲料（使用动物原生的isFood方法）
        return hasAnimalFood(animal);
    }

    private boolean hasAnimalFood(Animal animal) {
        // 检查动物的饲料
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isValidAnimalFood(animal, stack)) {
                return true;
            }
        }
        return false;
    }

    private boolean feedAnimal(Animal animal) {
        // Repeats the eligibility checks so the method stays correct when called on its own.
        if (!animal.isAlive() || animal.isRemoved() || animal.getAge() != 0 || !animal.canFallInLove()) {
            return false;
        }

        // 尝试找到动物的饲料并喂食
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Takes one item from the first matching slot, in slot index order.
            if (isValidAnimalFood(animal, stack)) {
                // 消耗一个饲料
                stack.shrink(1);
                // setInLove(null) starts love mode without crediting a player, and the animals'
                // own behaviour then does the breeding.
                setChanged();

                // 让动物进入繁殖状态 - 这是生物自己的方法，会正常进行繁殖
                animal.setInLove(null); // null表示没有特定的繁殖者
                return true;
            }
        }
        return false;
    }

    private boolean isValidAnimalFood(Animal animal, ItemStack stack) {
        if (stack.isEmpty()) return false;

        // 使用动物原生的isFood方法
        return animal.isFood(stack);
    }

    private void killAnimal(Animal animal) {
        // Drops go into the inventory first, and anything that does not fit pops at the animal's
        // block; discard then removes the entity directly instead of killing it.
        if (!animal.isAlive() || animal.isRemoved()) return;

        // 获取掉落物并添加到库存中
        List<ItemStack> drops = getAnimalLootDrops(animal);
        for (ItemStack drop : drops) {
            ItemStack remaining = insertItem(drop.copy());
            if (!remaining.isEmpty()) {
                // 如果库存满了，将剩余物品掉落在世界中
                net.minecraft.world.level.block.Block.popResource(level, animal.blockPosition(), remaining);
            }
        }

        // 移除动物实体
        animal.discard();
    }

    private List<ItemStack> getAnimalLootDrops(Animal animal) {
        // 使用Loot Table获取动物完整掉落物
        if (!(level instanceof ServerLevel serverLevel)) {
            // On a client level no loot is rolled and an empty list is returned.
            return List.of();
        }

        // 获取动物的战利品表
        net.minecraft.world.level.storage.loot.LootTable lootTable =
                serverLevel.getServer().reloadableRegistries().getLootTable(animal.getLootTable());

        // 构建战利品上下文
        net.minecraft.world.level.storage.loot.LootParams lootParams =
                new net.minecraft.world.level.storage.loot.LootParams.Builder(serverLevel)
                        .withParameter(LootContextParams.THIS_ENTITY, animal)
                        .withParameter(LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(animal.blockPosition()))
                        .withParameter(LootContextParams.DAMAGE_SOURCE, animal.damageSources().genericKill())
                        .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);

        // 生成掉落物
        return lootTable.getRandomItems(lootParams);
    }

    private ItemStack insertItem(ItemStack stack) {
        // First fit, in slot order. An empty slot takes the whole remaining stack at once, while a
        // matching slot is topped up to the smaller of the item limit and the inventory limit. For
        // example, a slot holding 60 with a limit of 64 takes 4 of 10 incoming items and leaves 6
        // for later slots. Returns what did not fit, or EMPTY.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack slotStack = inventory.getItem(i);
            if (slotStack.isEmpty()) {
                inventory.setItem(i, stack.copy());
                setChanged();
                return ItemStack.EMPTY;
            } else if (ItemStack.isSameItemSameComponents(slotStack, stack)) {
                int maxStackSize = Math.min(slotStack.getMaxStackSize(), inventory.getMaxStackSize());
                int canAdd = maxStackSize - slotStack.getCount();
                if (canAdd > 0) {
                    int toAdd = Math.min(canAdd, stack.getCount());
                    slotStack.grow(toAdd);
                    stack.shrink(toAdd);
                    setChanged();
                    if (stack.isEmpty()) {
                        return ItemStack.EMPTY;
                    }
                }
            }
        }
        return stack;
    }

    @Override
    public Direction getFacing() {
        BlockState state = getBlockState();
        // Falls back to NORTH when the state lacks FACING, which matches the default case in
        // getWorkArea.
        if (state.hasProperty(BreedingWorkstation.FACING)) {
            return state.getValue(BreedingWorkstation.FACING);
        }
        return Direction.NORTH;
    }

    @Override
    public void setWorkRangeLeft(int range) {
        // These overrides only pass the value to the base setters.
        super.setWorkRangeLeft(range);
    }

    @Override
    public void setWorkRangeRight(int range) {
        super.setWorkRangeRight(range);
    }

    @Override
    public void setWorkRangeUp(int range) {
        super.setWorkRangeUp(range);
    }

    @Override
    public void setWorkRangeDown(int range) {
        super.setWorkRangeDown(range);
    }

    public int getMaxAnimals() {
        return maxAnimals;
    }

    public void setMaxAnimals(int maxAnimals) {
        // The cap is clamped to 0..50. On the server, work runs right away, so lowering the cap
        // culls excess adults at once, and a cap of 0 kills every adult in the box.
        this.maxAnimals = Math.max(0, Math.min(maxAnimals, 50));
        setChanged();
        if (activated && level != null && !level.isClientSide) {
            performBreedingWork();
        }
    }

    @Override
    public int getMaxRangeLeft() {
        return MAX_RANGE_LEFT;
    }

    @Override
    public int getMaxRangeRight() {
        return MAX_RANGE_RIGHT;
    }

    @Override
    public int getMaxRangeUp() {
        return MAX_RANGE_UP;
    }

    @Override
    public int getMaxRangeDown() {
        return MAX_RANGE_DOWN;
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new BreedingWorkstationScreenHandler(containerId, playerInventory, this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("hundred_years_war.breeding_workstation");
    }

    @Override
    protected void saveAdditional(@NotNull CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("workTimer", workTimer);
        tag.putInt("maxAnimals", maxAnimals);
    }

    @Override
    protected void loadAdditional(@NotNull CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing timer reads as 0, so a loaded station runs on its first active tick.
        workTimer = tag.getInt("workTimer");

        if (tag.contains("maxAnimals")) {
            maxAnimals = tag.getInt("maxAnimals");
        } else {
            // 兜底默认值
            maxAnimals = 10;
        }

        // 确保值在有效范围内
        maxAnimals = Math.max(0, Math.min(maxAnimals, 50));
    }
}
