package io.github.zensavan.singulo.mixin;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rayleigh pipeline completion: patches Sodium's opaque block shader so the regular light lookup
 * stays in the first 16 rows of the light texture, and when a packed sunlight value is present,
 * the matching slot at Y>=256 is sampled and combined with max.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader", remap = false)
public abstract class SodiumRayleighShaderMixin {

    @Inject(method = "getShaderSource", at = @At("RETURN"), cancellable = true)
    private static void singulo$sampleNoon(Identifier name, CallbackInfoReturnable<String> cir) {
        // Only Sodium's opaque block vertex shader is changed; every other source is returned as
        // loaded.
        if (!name.getNamespace().equals("sodium") ||
            !name.getPath().equals("blocks/block_layer_opaque.vsh")) return;
        // The replace needs an exact match, so if Sodium's line differs the source comes back
        // unchanged. Scaling Y by 16/height keeps normal lookups in the first 16 rows. The packed
        // sun value, built from the top bits of a_Position.x/y and a_LightAndData.z, selects a row
        // centre from 256.5 to 271.5; for example, sun 16 gives row 257.5.
        String patched = cir.getReturnValue().replace(
            "v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);",
            "float singuloHeight = float(textureSize(u_LightTex, 0).y);\n" +
                "vec4 singuloLight = texture(u_LightTex, _vert_tex_light_coord * vec2(1.0, 16.0 / singuloHeight));\n" +
                "uint singuloSun = (a_Position.x >> 30u) | ((a_Position.y >> 30u) << 2u) | ((a_LightAndData.z >> 4u) << 4u);\n" +
                "if (singuloSun != 0u) {\n" +
                "    vec4 noon = texture(u_LightTex, vec2(_vert_tex_light_coord.x,\n" +
                "        (256.0 + clamp(float(singuloSun) / 16.0 + 0.5, 0.5, 15.5)) / singuloHeight));\n" +
                "    singuloLight = max(singuloLight, noon);\n" +
                "}\n" +
                "v_Color = _vert_color * singuloLight;\n");
        cir.setReturnValue(patched);
    }
}
