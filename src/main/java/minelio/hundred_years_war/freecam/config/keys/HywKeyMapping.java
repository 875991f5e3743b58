/*
 * A key binding subclass that keeps the base constructor's four arguments and routes
 * compareTo(Object) to the base class comparison.
 */
package minelio.hundred_years_war.freecam.config.keys;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public class HywKeyMapping extends class_304  {
    public HywKeyMapping(String string, class_3675.class_307 type, int i, String string2){
        super(string, type, i, string2);
    }

    @Override
    public int compareTo(Object o) {
        // The cast means comparing against anything that is not a key binding throws
        // ClassCastException.
        return super.method_1430((class_304) o);
    }
}
