// Stand-in for the TACZ mod com.tacz.guns.api.DefaultAssets: only what this mod calls.
package com.tacz.guns.api;

public class DefaultAssets {
}
