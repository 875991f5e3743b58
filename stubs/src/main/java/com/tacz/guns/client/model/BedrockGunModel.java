// Stand-in for the TACZ mod com.tacz.guns.client.model.BedrockGunModel: only what this mod calls.
package com.tacz.guns.client.model;

import java.util.List;

import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.functional.ShellRender;

public class BedrockGunModel {
    public List<BedrockPart> getMuzzleFlashPosPath() {
        return null;
    }

    public ShellRender getShellRender(int index) {
        return null;
    }
}
