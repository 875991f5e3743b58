// Stand-in for the TACZ mod com.tacz.guns.resource.pojo.data.gun.Bolt: only what this mod calls.
package com.tacz.guns.resource.pojo.data.gun;

public enum Bolt {
    OPEN_BOLT,
    CLOSED_BOLT
}
