// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.player.Player: only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private int containerCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(this.inventory, !level.isClientSide(), this);
        this.containerMenu = this.inventoryMenu;
        this.moveTo(pos.getX() + 0.5D, pos.getY() + 1, pos.getZ() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.1F)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.ENTITY_INTERACTION_RANGE)
                .add(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return this.gameProfile; }

    @Override
    public Component getName() { return Component.literal(this.gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return this.gameProfile.getName(); }

    public Inventory getInventory() { return this.inventory; }

    public Abilities getAbilities() { return this.abilities; }

    public ItemCooldowns getCooldowns() { return this.cooldowns; }

    public boolean isCreative() { return this.abilities.instabuild; }

    /**
     * Always false here; Minecraft's players read this from their game mode.
     */
    @Override
    public boolean isSpectator() { return false; }

    public boolean isLocalPlayer() { return false; }

    /**
     * Always right here; Minecraft reads the main arm from the player's synced option.
     */
    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> this.inventory.getSelected();
            case OFFHAND -> this.inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> this.inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> this.inventory.items.set(this.inventory.selected, stack);
            case OFFHAND -> this.inventory.offhand.set(0, stack);
            case BODY -> {
            }
            default -> this.inventory.armor.set(slot.getIndex(), stack);
        }
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return this.drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) {
            return null;
        }
        // No pickup delay or throw velocity is set here, and throwRandomly is ignored, unlike
        // Minecraft.
        ItemEntity item = new ItemEntity(this.level(), this.getX(), this.getEyeY() - 0.3D, this.getZ(), stack);
        if (retainOwnership) {
            item.setThrower(this);
        }
        this.level().addFreshEntity(item);
        return item;
    }

    public void giveExperiencePoints(int points) {
        this.experienceProgress += (float) points / (float) this.getXpNeededForNextLevel();
        this.totalExperience = Math.max(0, Math.min(this.totalExperience + points, Integer.MAX_VALUE));
        while (this.experienceProgress < 0.0F) {
            float old = this.experienceProgress * (float) this.getXpNeededForNextLevel();
            if (this.experienceLevel > 0) {
                this.giveExperienceLevels(-1);
                this.experienceProgress = 1.0F + old / (float) this.getXpNeededForNextLevel();
            } else {
                this.giveExperienceLevels(-1);
                this.experienceProgress = 0.0F;
            }
        }
        while (this.experienceProgress >= 1.0F) {
            this.experienceProgress = (this.experienceProgress - 1.0F) * (float) this.getXpNeededForNextLevel();
            this.giveExperienceLevels(1);
            this.experienceProgress /= (float) this.getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        this.experienceLevel += levels;
        if (this.experienceLevel < 0) {
            this.experienceLevel = 0;
            this.experienceProgress = 0.0F;
            this.totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (this.experienceLevel >= 30) {
            return 112 + (this.experienceLevel - 30) * 9;
        }
        return this.experienceLevel >= 15 ? 37 + (this.experienceLevel - 15) * 5 : 7 + this.experienceLevel * 2;
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
    }

    /** Opens the menu the provider makes; nothing is sent anywhere. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        // A menu that is already open is replaced here without being closed, where Minecraft's
        // server player closes it first.
        this.containerCounter = this.containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(this.containerCounter, this.inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        this.containerMenu = menu;
        return OptionalInt.of(this.containerCounter);
    }

    /** NeoForge IPlayerExtension: opens a menu whose extra data would carry the position. */
    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return this.openMenu(provider); }

    /** NeoForge IPlayerExtension: opens a menu whose extra data the writer would fill. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) { return this.openMenu(provider); }

    public void closeContainer() { this.containerMenu = this.inventoryMenu; }

    public boolean hasContainerOpen() { return this.containerMenu != this.inventoryMenu; }

    /**
     * Always false here, so canUseGameMasterBlocks is always false too; Minecraft checks the
     * player's permission level.
     */
    public boolean hasPermissions(int level) { return false; }

    public boolean mayBuild() { return this.abilities.mayBuild; }

    /**
     * Fixed at 0 here; Minecraft returns the player's luck attribute, which createAttributes here
     * never adds.
     */
    public float getLuck() { return 0.0F; }

    public boolean canUseGameMasterBlocks() { return this.abilities.instabuild && this.hasPermissions(2); }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Inventory contents are neither saved nor read back here, unlike Minecraft, which stores
        // them as a list.
        compound.putInt("SelectedItemSlot", this.inventory.selected);
        compound.putFloat("XpP", this.experienceProgress);
        compound.putInt("XpLevel", this.experienceLevel);
        compound.putInt("XpTotal", this.totalExperience);
        this.abilities.addSaveData(compound);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.inventory.selected = compound.getInt("SelectedItemSlot");
        this.experienceProgress = compound.getFloat("XpP");
        this.experienceLevel = compound.getInt("XpLevel");
        this.totalExperience = compound.getInt("XpTotal");
        this.abilities.loadSaveData(compound);
    }
}
