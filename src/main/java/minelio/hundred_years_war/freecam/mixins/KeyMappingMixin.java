/*
 * Lets one key drive several mappings by keeping a static multimap from each key to every mapping
 * bound to it. Each mapping is added when it is constructed, and the whole map is rebuilt from the
 * shadowed registry whenever resetMapping runs. The static click and set methods are cancelled and
 * replayed on every mapping under the key, and click here adds one press to the shadowed counter.
 */
package minelio.hundred_years_war.freecam.mixins;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.freecam.config.keys.IHywKeyBinding;

@Environment(EnvType.CLIENT)
@Mixin(class_304.class)
public class KeyMappingMixin implements IHywKeyBinding {
    @Shadow private static final Map<String, class_304> field_1657 = Maps.newHashMap();
    @Shadow private int field_1661;

    // all key mappings per key, so one key can trigger several mappings
    private static final Multimap<class_3675.class_306, class_304> keyMap = ArrayListMultimap.create();

    @Inject(
            method = "<init>(Ljava/lang/String;Lcom/mojang/blaze3d/platform/InputConstants$Type;ILjava/lang/String;)V",
            at = @At("TAIL")
    )
    private void onInit(String name, class_3675.class_307 keyType, int keyCode, String category, CallbackInfo info) {
        // The mapping is registered under the key from its constructor arguments; later rebinding
        // only shows up here after resetMapping rebuilds the map.
        keyMap.put(keyType.method_1447(keyCode), (class_304) (Object) this);
    }

    @Inject(method = "click(Lcom/mojang/blaze3d/platform/InputConstants$Key;)V", at = @At("HEAD"), cancellable = true)
    private static void onKeyClick(class_3675.class_306 key, CallbackInfo info) {
        info.cancel();
        // An unbound key gets an empty list from the multimap, so nothing fires.
        keyMap.get(key).forEach(e -> ((IHywKeyBinding) e).click());
    }

    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private static void onKeySet(class_3675.class_306 key, boolean pressed, CallbackInfo info) {
        info.cancel();
        keyMap.get(key).forEach(e -> e.method_23481(pressed));
    }

    @Inject(method = "resetMapping", at = @At("HEAD"))
    private static void onResetMapping(CallbackInfo info) {
        keyMap.clear();
        // This runs before the original method, which still executes because the hook is not
        // cancellable.
        field_1657.values().forEach(e -> keyMap.put(((KeyMappingAccessor) e).getKey(), e));
    }

    @Override
    public void click() {
        field_1661++;
    }
}
