// Stand-in for the TACZ mod com.tacz.guns.client.model.functional.MuzzleFlashRender: only what this mod calls.
package com.tacz.guns.client.model.functional;

public class MuzzleFlashRender {
}
