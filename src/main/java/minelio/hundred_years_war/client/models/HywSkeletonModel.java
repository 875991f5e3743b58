/*
 * Skeleton model that replaces the humanoid arms and legs with thin boxes on a 64x32 texture.
 * prepareMobModel clears both arm poses each frame and sets the bow pose on the main arm of an
 * aggressive bow holder. setupAnim then overrides the arms for any other aggressive skeleton with
 * a forward swing driven by attackTime. translateToHand shifts the arm temporarily so held items
 * line up with the thinner limbs.
 */
package minelio.hundred_years_war.client.models;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * Skeleton model for the mod's skeletons, typed on any living entity so it serves every skeleton
 * unit. Thin two-pixel limbs on a 64x32 skeleton skin; a held bow is drawn while the skeleton is
 * aggressive, and a melee weapon is swung forward.
 */
public class HywSkeletonModel<T extends LivingEntity> extends HumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "hyw_skeleton"), "main");

    public HywSkeletonModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        // Starts from the standard humanoid mesh so head, hat and body stay standard; only the
        // four limbs are replaced below.
        MeshDefinition meshDefinition = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
        PartDefinition root = meshDefinition.getRoot();
        // Each arm is a 2x12x2 box. The left one mirrors the same texture region, so one arm
        // texture serves both sides.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F), PartPose.offset(-5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror()
                .addBox(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F), PartPose.offset(5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F), PartPose.offset(-2.0F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror()
                .addBox(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F), PartPose.offset(2.0F, 12.0F, 0.0F));
        // The texture is 64x32, the skeleton-skin size, not the 64x64 player size.
        return LayerDefinition.create(meshDefinition, 64, 32);
    }

    /**
     * Only mobs can be aggressive; any other living entity counts as calm.
     */
    private static boolean isAggressive(LivingEntity entity) {
        return entity instanceof Mob mob && mob.isAggressive();
    }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        // The poses are reset every frame, so a bow pose does not linger once the skeleton calms
        // down or drops the bow.
        this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        ItemStack mainHandItem = entity.getMainHandItem();
        // The bow is drawn with both arms while the skeleton is aggressive.
        if (WeaponTypeHelper.isBowLikeWeapon(mainHandItem) && isAggressive(entity)) {
            // Only the main arm is given BOW_AND_ARROW, chosen by handedness.
            if (entity.getMainArm() == HumanoidArm.RIGHT) {
                this.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            } else {
                this.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            }
        }
        // Runs after the poses are set, so later animation reads this frame's values.
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        ItemStack mainHandItem = entity.getMainHandItem();
        // An aggressive skeleton with anything but a bow holds its weapon forward and swings it.
        if (isAggressive(entity) && (mainHandItem.isEmpty() || !WeaponTypeHelper.isBowLikeWeapon(mainHandItem))) {
            // attackTime runs from 0 to 1 over an attack. swing peaks at 1 halfway. easedSwing at
            // 0.5 is sin(0.75 pi), about 0.71, so xRot is lowered by 1.2 - 0.28 = 0.92 beyond
            // horizontal at mid-swing.
            float swing = Mth.sin(this.attackTime * (float) Math.PI);
            float easedSwing = Mth.sin((1.0F - (1.0F - this.attackTime) * (1.0F - this.attackTime)) * (float) Math.PI);
            this.rightArm.zRot = 0.0F;
            this.leftArm.zRot = 0.0F;
            // The arms angle 0.1 radians apart at rest. At full swing, yRot becomes -(0.1 - 0.6) =
            // 0.5 on the right and -0.5 on the left.
            this.rightArm.yRot = -(0.1F - swing * 0.6F);
            this.leftArm.yRot = 0.1F - swing * 0.6F;
            // Both arms point straight forward before the swing is subtracted.
            this.rightArm.xRot = (float) (-Math.PI / 2);
            this.leftArm.xRot = (float) (-Math.PI / 2);
            this.rightArm.xRot -= swing * 1.2F - easedSwing * 0.4F;
            this.leftArm.xRot -= swing * 1.2F - easedSwing * 0.4F;
            // Adds the idle arm sway on top of the attack pose.
            net.minecraft.client.model.AnimationUtils.bobArms(this.rightArm, this.leftArm, ageInTicks);
        }
    }

    /**
     * The thin arms put the hand one pixel further out than the humanoid arm does.
     */
    @Override
    public void translateToHand(HumanoidArm side, PoseStack poseStack) {
        // Right is +1 and left is -1, so each hand moves outward away from the body.
        float offset = side == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        ModelPart arm = this.getArm(side);
        // The shift is undone after the transform is read, so the arm still renders in its normal
        // place.
        arm.x += offset;
        arm.translateAndRotate(poseStack);
        arm.x -= offset;
    }
}
