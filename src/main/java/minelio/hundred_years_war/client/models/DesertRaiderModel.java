/*
 * Animates the generic desert raider. Both arm poses are reset to empty on every call. A
 * DualFormArcherEntity that is using an item gets the two-handed bow pose. If its use angle reads
 * 0, its head pitch is also forced upward before the base animation runs.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;

public class DesertRaiderModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider"), "main");

    public DesertRaiderModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        boolean isUsing = entity.isUsingItem();

        // The pose fields persist on the model between calls, so they are cleared first; otherwise
        // a bow pose left over from one frame or entity would carry into the next.
        this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        this.leftArmPose = HumanoidModel.ArmPose.EMPTY;

        if (entity instanceof DualFormArcherEntity) {
            // headPitch is a degree value passed on to the superclass, so -45 tilts the head up by
            // 45 degrees and discards the real look pitch.
            if (isUsing && ((DualFormArcherEntity) entity).getUseAngle() == 0) {
                headPitch = -45.0F;
            }

            if (isUsing) {
                // Both arms share BOW_AND_ARROW, which aims the two arms together along the head
                // direction.
                this.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
                this.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            }
        }

        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
