// Stand-in for the TACZ mod com.tacz.guns.client.model.bedrock.BedrockPart: only what this mod calls.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;

public class BedrockPart {
    /**
     * Leaves the pose unchanged in this stub; TACZ applies the part's translation, rotation and
     * scale.
     */
    public void translateAndRotateAndScale(PoseStack poseStack) {
    }
}
