// Stand-in for the TACZ mod com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash: only what this mod calls.
package com.tacz.guns.client.resource.pojo.display.gun;

public class MuzzleFlash {
}
