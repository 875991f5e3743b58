/*
 * A KeyMapping that registers itself with HywInputRouter when constructed, so the router tracks
 * its down state and clicks from then on.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public class HywKeyMapping extends KeyMapping implements HywOwnedKeyMapping {
    public HywKeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        super(name, type, keyCode, category);
        HywInputRouter.register(this);
    }
}
