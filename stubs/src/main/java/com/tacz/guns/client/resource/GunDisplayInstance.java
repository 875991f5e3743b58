// Stand-in for the TACZ mod com.tacz.guns.client.resource.GunDisplayInstance: only what this mod calls.
package com.tacz.guns.client.resource;

public class GunDisplayInstance {
}
