// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry: only what this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.IPlayable;
import net.minecraft.resources.ResourceLocation;

/** Animations by id, loaded from resource packs; none are loaded here. */
public class PlayerAnimationRegistry {
    public static IPlayable getAnimation(ResourceLocation id) {
        return null;
    }
}
