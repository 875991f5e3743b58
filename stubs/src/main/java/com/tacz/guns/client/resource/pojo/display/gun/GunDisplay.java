// Stand-in for the TACZ mod com.tacz.guns.client.resource.pojo.display.gun.GunDisplay: only what this mod calls.
package com.tacz.guns.client.resource.pojo.display.gun;

public class GunDisplay {
}
