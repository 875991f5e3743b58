// Stand-in for the TACZ mod com.tacz.guns.compat.playeranimator.animation.PlayerAnimatorAssetManager: only what this mod calls.
package com.tacz.guns.compat.playeranimator.animation;

public class PlayerAnimatorAssetManager {
}
