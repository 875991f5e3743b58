// Stand-in for the TACZ mod com.tacz.guns.client.sound.SoundPlayManager: only what this mod calls.
package com.tacz.guns.client.sound;

public class SoundPlayManager {
}
