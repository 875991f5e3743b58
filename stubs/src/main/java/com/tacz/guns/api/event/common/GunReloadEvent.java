// Stand-in for the TACZ mod com.tacz.guns.api.event.common.GunReloadEvent: only what this mod calls.
package com.tacz.guns.api.event.common;

public class GunReloadEvent {
}
