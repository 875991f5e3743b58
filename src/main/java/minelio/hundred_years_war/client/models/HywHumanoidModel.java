package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * Player-shaped model shared by the mod's human units. The skins are 64x64 player skins, so the
 * body is the player mesh with wide or slim arms. Arm poses come from what the entity holds and
 * uses; subclasses may set their own poses before calling setupAnim, which then poses the limbs
 * and finally applies the defensive block pose.
 */
public class HywHumanoidModel<T extends LivingEntity> extends PlayerModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "hyw_humanoid"), "main");
    /**
     * Same resource path as LAYER_LOCATION; the "slim" layer name holds the slim-armed mesh.
     */
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "hyw_humanoid"), "slim");

    /**
     * Only kept for isSlim; the arm geometry comes from the root passed in.
     */
    private final boolean slim;

    public HywHumanoidModel(ModelPart root) {
        this(root, false);
    }

    public HywHumanoidModel(ModelPart root, boolean slim) {
        // The root should be baked by createSlimBodyLayer when slim is true and by createBodyLayer
        // otherwise.
        super(root, slim);
        this.slim = slim;
    }

    public boolean isSlim() {
        return this.slim;
    }

    public static LayerDefinition createBodyLayer() {
        return LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64);
    }

    public static LayerDefinition createSlimBodyLayer() {
        return LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64);
    }

    /**
     * Chooses the arm poses from the held items before the animation runs, so a subclass that sets
     * its own poses in setupAnim overrides these.
     */
    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        // The base runs first, so the poses chosen below are the ones setupAnim starts from.
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        HumanoidModel.ArmPose mainPose = armPose(entity, entity.getMainHandItem(), true);
        HumanoidModel.ArmPose offPose = armPose(entity, entity.getOffhandItem(), false);
        // A two-handed main pose (bow, crossbow) takes the other arm with it.
        if (mainPose.isTwoHanded()) {
            // The other arm joins a two-handed pose only when the off hand is empty; an off-hand
            // item keeps its own pose.
            offPose = entity.getOffhandItem().isEmpty() ? mainPose : offPose;
        }
        // Main and off hand map to right and left by the main arm, so a left-handed entity gets
        // the main pose on the left arm.
        this.rightArmPose = rightHanded ? mainPose : offPose;
        this.leftArmPose = rightHanded ? offPose : mainPose;
    }

    private static HumanoidModel.ArmPose armPose(LivingEntity entity, ItemStack stack, boolean mainHand) {
        if (stack.isEmpty()) {
            return HumanoidModel.ArmPose.EMPTY;
        }
        // Identity, not equality: only the very stack being used counts, so a matching item in the
        // other hand keeps its idle pose.
        boolean inUse = entity.isUsingItem() && entity.getUseItem() == stack;
        // Checked in this order, so an item that is both shield-like and bow-like blocks.
        if (inUse && WeaponTypeHelper.isShieldLikeItem(stack)) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        if (inUse && WeaponTypeHelper.isBowLikeWeapon(stack)) {
            return HumanoidModel.ArmPose.BOW_AND_ARROW;
        }
        // A crossbow is posed even when not in use: held ready in the main hand, as a plain item
        // in the off hand.
        if (WeaponTypeHelper.isCrossbowLikeWeapon(stack)) {
            return inUse ? HumanoidModel.ArmPose.CROSSBOW_CHARGE
                    : mainHand ? HumanoidModel.ArmPose.CROSSBOW_HOLD : HumanoidModel.ArmPose.ITEM;
        }
        return HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Set before super so the base pose sees the crouch on this frame.
        this.crouching = entity.isCrouching();
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Last, so a marked defensive block overrides the arm rotations set above.
        HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
    }
}
