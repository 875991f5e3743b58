// Stand-in for the TACZ mod com.tacz.guns.client.model.SlotModel: only what this mod calls.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A flat square model; draws nothing here. */
public class SlotModel {
    private final boolean illuminated;

    public SlotModel(boolean illuminated) {
        this.illuminated = illuminated;
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
    }
}
