// Stand-in for the TACZ mod com.tacz.guns.compat.playeranimator.animation.PlayerAnimatorAssetManager: only what this mod calls.
package com.tacz.guns.compat.playeranimator.animation;

import java.util.Optional;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import net.minecraft.resources.ResourceLocation;

/** Third-person animation assets of gun packs; none are loaded here. */
public class PlayerAnimatorAssetManager {
    private static final PlayerAnimatorAssetManager INSTANCE = new PlayerAnimatorAssetManager();

    public static PlayerAnimatorAssetManager get() {
        return INSTANCE;
    }

    public boolean containsKey(ResourceLocation id) {
        return false;
    }

    // Read by reflection.
    private Optional<KeyframeAnimation> getAnimations(ResourceLocation id, String name) {
        return Optional.empty();
    }
}
