// Stand-in for the TACZ mod com.tacz.guns.resource.pojo.data.gun.GunData: only what this mod calls.
package com.tacz.guns.resource.pojo.data.gun;

public class GunData {
    private final Bolt bolt;

    public GunData(Bolt bolt) {
        this.bolt = bolt;
    }

    public Bolt getBolt() {
        return bolt;
    }
}
