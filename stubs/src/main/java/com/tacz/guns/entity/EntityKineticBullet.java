// Stand-in for the TACZ mod com.tacz.guns.entity.EntityKineticBullet: only what this mod calls.
package com.tacz.guns.entity;

public class EntityKineticBullet {
}
