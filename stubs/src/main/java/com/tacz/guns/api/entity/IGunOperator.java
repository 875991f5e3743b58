// Stand-in for the TACZ mod com.tacz.guns.api.entity.IGunOperator: only what this mod calls.
package com.tacz.guns.api.entity;

public class IGunOperator {
}
