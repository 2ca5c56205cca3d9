/*
 * Its only working hook is postApply. After RayleighLightTextureMixin is applied to a class,
 * postApply finds that class's merged ac_updateLightTexture handlers that came from Alex's Caves'
 * LightTextureMixin. At the start of each one it inserts a guard that asks this object whether the
 * noon pass is running. The other hooks are empty or return defaults, so mixin selection stays as
 * configured.
 */
package io.github.zensavan.singulo.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * After the Rayleigh light-texture mixin is applied, patches Alex's Caves' merged light-texture
 * update so that it returns at once while Singulo's noon pass is running.
 */
public final class RayleighMixinPlugin implements IMixinConfigPlugin {

    /**
     * This is the owner of the injected interface call, so the patched class must implement this
     * interface or the call fails at run time.
     */
    private static final String ACCESS = "io/github/zensavan/singulo/client/RayleighLightmapAccess";

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode node, String mixinClassName, IMixinInfo info) {}

    @Override
    public void postApply(String targetClassName, ClassNode node, String mixinClassName, IMixinInfo info) {
        // Other mixins applied to the same class leave it unpatched.
        if (!mixinClassName.endsWith(".RayleighLightTextureMixin")) return;

        for (MethodNode method : node.methods) {
            // A method is patched only if all three checks pass: its name ends with the handler
            // name (any prefix is accepted), its descriptor is exactly (float, CallbackInfo)
            // returning void, and its merge annotation names Alex's Caves.
            if (!method.name.endsWith("ac_updateLightTexture")
                    || !method.desc.equals("(FLorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V")
                    || !fromAlexsCaves(method.visibleAnnotations)) continue;

            // if (this.singulo$isNoonPass()) return;
            LabelNode skip = new LabelNode();
            InsnList patch = new InsnList();
            patch.add(new VarInsnNode(Opcodes.ALOAD, 0));
            patch.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, ACCESS, "singulo$isNoonPass", "()Z", true));
            // IFEQ jumps to skip when the call returns 0, so RETURN runs only when the noon pass
            // reports true.
            patch.add(new JumpInsnNode(Opcodes.IFEQ, skip));
            patch.add(new InsnNode(Opcodes.RETURN));
            patch.add(skip);
            // skip is a branch target, so it needs a stack map frame; F_SAME keeps the entry
            // locals with an empty stack.
            patch.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            // insert with no anchor puts the guard before the handler's first instruction.
            method.instructions.insert(patch);
            method.maxStack = Math.max(method.maxStack, 1);
        }
    }

    private static boolean fromAlexsCaves(List<AnnotationNode> annotations) {
        if (annotations == null) return false;
        for (AnnotationNode annotation : annotations) {
            if (!annotation.desc.endsWith("/MixinMerged;") || annotation.values == null) continue;
            // values alternates names and values, so even indexes hold names; the slash-to-dot
            // replace accepts the class name in either form.
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals("mixin")
                        && annotation.values.get(i + 1).toString().replace('/', '.')
                            .equals("com.github.alexmodguy.alexscaves.mixin.client.LightTextureMixin")) {
                    return true;
                }
            }
        }
        return false;
    }
}
