// Stand-in for the TACZ mod com.tacz.guns.client.resource.pojo.display.gun.ShellEjection: only what this mod calls.
package com.tacz.guns.client.resource.pojo.display.gun;

import org.joml.Vector3f;

public class ShellEjection {
    private final Vector3f randomVelocity;

    public ShellEjection(Vector3f randomVelocity) {
        this.randomVelocity = randomVelocity;
    }

    public Vector3f getRandomVelocity() {
        return randomVelocity;
    }
}
