/*
 * Draws an ItemStack directly into a MultiBufferSource by resolving vanilla's ItemStackRenderState
 * and passing it a proxy SubmitNodeCollector. The proxy draws item quads and custom geometry into
 * the buffer at once. It snapshots every other submission and queues it in ModelSubmissions. Each
 * queued entry is later replayed against a parent pose and a real collector. The singleton holds
 * no state, so every call builds a fresh render state and a fresh proxy.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.MatrixUtil;

import java.lang.reflect.Proxy;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/** Converts vanilla's retained item render state back to one frame of draw calls. */
final class ItemDraw {
    private static final ItemDraw INSTANCE = new ItemDraw();

    static ItemDraw get() {
        return INSTANCE;
    }

    void renderStatic(
            ItemStack stack,
            ItemDisplayContext displayContext,
            int light,
            int overlay,
            PoseStack poseStack,
            MultiBufferSource buffer,
            @Nullable Level level,
            int seed
    ) {
        if (stack.isEmpty()) return;
        ItemStackRenderState state = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver()
                .updateForTopItem(state, stack.copy(), displayContext, level, null, seed);
        // The collector starts at order 0, which later replays as the parent collector itself.
        state.submit(poseStack, collector(buffer, 0), light, overlay, 0);
    }

    private static SubmitNodeCollector collector(MultiBufferSource buffer, int order) {
        return (SubmitNodeCollector) Proxy.newProxyInstance(
                SubmitNodeCollector.class.getClassLoader(),
                new Class<?>[]{SubmitNodeCollector.class},
                (proxy, method, arguments) -> {
                    // Each order(n) call returns a new proxy that remembers n, so submissions made
                    // through it later replay on parentCollector.order(n).
                    if (method.getName().equals("order")) return collector(buffer, (Integer) arguments[0]);
                    // Arguments are read by fixed position from vanilla's submitItem signature;
                    // argument 4 is ignored.
                    if (method.getName().equals("submitItem")) {
                        drawItem(
                                (PoseStack) arguments[0],
                                (ItemDisplayContext) arguments[1],
                                (Integer) arguments[2],
                                (Integer) arguments[3],
                                (int[]) arguments[5],
                                (List<BakedQuad>) arguments[6],
                                (ItemStackRenderState.FoilType) arguments[7],
                                buffer
                        );
                        return null;
                    }
                    if (method.getName().equals("submitCustomGeometry")) {
                        ((SubmitNodeCollector.CustomGeometryRenderer) arguments[2])
                                .render(((PoseStack) arguments[0]).last(), buffer.getBuffer((RenderType) arguments[1]));
                        return null;
                    }

                    // Object methods are answered by identity, so the proxy never reaches the
                    // deferral path for them.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "toString" -> "Singulo extracted item geometry";
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == arguments[0];
                            default -> null;
                        };
                    }

                    // Arguments are snapshotted now because the caller may change its PoseStack,
                    // arrays or lists after this call returns. For a PoseStack only the current
                    // pose matrix is kept.
                    Object[] copy = arguments.clone();
                    boolean[] poseArgument = new boolean[copy.length];
                    for (int i = 0; i < copy.length; i++) {
                        if (copy[i] instanceof PoseStack pose) {
                            copy[i] = new Matrix4f(pose.last().pose());
                            poseArgument[i] = true;
                        } else if (copy[i] instanceof int[] intArray) {
                            copy[i] = intArray.clone();
                        } else if (copy[i] instanceof List<?> list) {
                            copy[i] = List.copyOf(list);
                        }
                    }
                    // On replay, a fresh stack is built as parent pose times captured pose. For
                    // example, a parent translation of (0, 1, 0) and a captured scale of 0.5 give
                    // a pose that scales first and then lifts by one block.
                    ModelSubmissions.add((parentPose, parentCollector) -> {
                        // The array is cloned so that replaying the same entry more than once
                        // never overwrites the stored matrices.
                        Object[] nested = copy.clone();
                        for (int i = 0; i < nested.length; i++) {
                            if (poseArgument[i]) {
                                Matrix4f pose = (Matrix4f) nested[i];
                                PoseStack replayPose = new PoseStack();
                                replayPose.mulPose(parentPose.last().pose());
                                replayPose.mulPose(pose);
                                nested[i] = replayPose;
                            }
                        }
                        try {
                            Object target = order == 0 ? parentCollector : parentCollector.order(order);
                            method.invoke(target, nested);
                        } catch (ReflectiveOperationException exception) {
                            throw new IllegalStateException("Could not submit nested item geometry: " + method.getName(), exception);
                        }
                    });
                    return null;
                }
        );
    }

    /**
     * For each quad, draws the foil pass (when there is one) before the base pass, into buffers
     * obtained from the quad's own render type.
     */
    private static void drawItem(
            PoseStack poseStack,
            ItemDisplayContext displayContext,
            int lightCoords,
            int overlayCoords,
            int[] tintLayers,
            List<BakedQuad> quads,
            ItemStackRenderState.FoilType foilType,
            MultiBufferSource buffer
    ) {
        QuadInstance quadInstance = new QuadInstance();
        quadInstance.setLightCoords(lightCoords);
        quadInstance.setOverlayCoords(overlayCoords);
        PoseStack.Pose foilPose = null;
        // Only SPECIAL foil gets a separate texture pose; its matrix is scaled by 0.5 in the GUI
        // and by 0.75 in first person, and left unchanged otherwise.
        if (foilType == ItemStackRenderState.FoilType.SPECIAL) {
            foilPose = poseStack.last().copy();
            if (displayContext == ItemDisplayContext.GUI) {
                MatrixUtil.mulComponentWise(foilPose.pose(), 0.5F);
            } else if (displayContext.firstPerson()) {
                MatrixUtil.mulComponentWise(foilPose.pose(), 0.75F);
            }
        }
        for (BakedQuad quad : quads) {
            BakedQuad.MaterialInfo material = quad.materialInfo();
            RenderType type = material.itemRenderType();
            int tintIndex = material.tintIndex();
            // Uses -1 when the quad is untinted or its tint index falls outside tintLayers, so a
            // short tint array never throws.
            quadInstance.setColor(material.isTinted() && tintIndex >= 0 && tintIndex < tintLayers.length
                    ? tintLayers[tintIndex] : -1);
            if (foilType != ItemStackRenderState.FoilType.NONE) {
                VertexConsumer vertices = buffer.getBuffer(ItemFeatureRenderer.getFoilRenderType(type, true));
                if (foilPose != null) {
                    // The decal generator derives the foil texture coordinates from foilPose at a
                    // 1/128 scale, instead of using the quad's own UVs.
                    vertices = new SheetedDecalTextureGenerator(vertices, foilPose, 1f / 128f);
                }
                vertices.putBakedQuad(poseStack.last(), quad, quadInstance);
            }
            buffer.getBuffer(type).putBakedQuad(poseStack.last(), quad, quadInstance);
        }
    }
}
