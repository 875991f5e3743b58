// Stand-in for the TACZ mod com.tacz.guns.client.resource.GunDisplayInstance: only what this mod calls.
package com.tacz.guns.client.resource;

import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;
import net.minecraft.resources.ResourceLocation;
import org.apache.commons.lang3.tuple.Pair;

/** A gun's loaded display; none are built here, so every part reads as absent. */
public class GunDisplayInstance {
    public BedrockGunModel getGunModel() {
        return null;
    }

    public Pair<BedrockGunModel, ResourceLocation> getLodModel() {
        return null;
    }

    public ShellEjection getShellEjection() {
        return null;
    }

    public ResourceLocation getSounds(String name) {
        return null;
    }

    public ResourceLocation getPlayerAnimator3rd() {
        return null;
    }

    public String getThirdPersonAnimation() {
        return null;
    }

    public boolean is3rdFixedHand() {
        return false;
    }
}
