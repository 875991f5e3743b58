// Stand-in for the TACZ mod com.tacz.guns.client.model.functional.ShellRender: only what this mod calls.
package com.tacz.guns.client.model.functional;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class ShellRender {
    public static boolean isSelf;

    private final List<Vector3f> shells = new ArrayList<>();

    public void addShell(Vector3f velocity) {
        shells.add(velocity);
    }
}
