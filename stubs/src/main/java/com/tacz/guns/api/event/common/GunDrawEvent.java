// Stand-in for the TACZ mod com.tacz.guns.api.event.common.GunDrawEvent: only what this mod calls.
package com.tacz.guns.api.event.common;

public class GunDrawEvent {
}
