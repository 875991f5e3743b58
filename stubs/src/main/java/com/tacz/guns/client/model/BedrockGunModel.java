// Stand-in for the TACZ mod com.tacz.guns.client.model.BedrockGunModel: only what this mod calls.
package com.tacz.guns.client.model;

public class BedrockGunModel {
}
