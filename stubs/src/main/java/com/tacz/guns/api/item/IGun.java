// Stand-in for the TACZ mod com.tacz.guns.api.item.IGun: only what this mod calls.
package com.tacz.guns.api.item;

public class IGun {
}
