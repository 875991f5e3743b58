// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry: only what this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationRegistry {
}
