// Stand-in for authlib com.mojang.authlib.GameProfile: only what this mod calls.
package com.mojang.authlib;

public class GameProfile {
}
