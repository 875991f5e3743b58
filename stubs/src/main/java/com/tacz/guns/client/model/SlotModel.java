// Stand-in for the TACZ mod com.tacz.guns.client.model.SlotModel: only what this mod calls.
package com.tacz.guns.client.model;

public class SlotModel {
}
