// Stand-in for the TACZ mod com.tacz.guns.client.resource.ClientAssetsManager: only what this mod calls.
package com.tacz.guns.client.resource;

public class ClientAssetsManager {
}
