// Stand-in for the TACZ mod com.tacz.guns.api.TimelessAPI: only what this mod calls.
package com.tacz.guns.api;

public class TimelessAPI {
}
