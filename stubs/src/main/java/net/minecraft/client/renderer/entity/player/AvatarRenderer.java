// Stand-in for Minecraft's AvatarRenderer (the player renderer); the real class ships with the game.
package net.minecraft.client.renderer.entity.player;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.player.Player;

/** Draws a player on the humanoid model of one skin model (wide or slim arms), then its layers. */
public class AvatarRenderer extends LivingEntityRenderer<Player, HumanoidRenderState, HumanoidModel<HumanoidRenderState>> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new HumanoidModel<>(new ModelPart(List.of(), Map.of(
                "body", new ModelPart(List.of(), Map.of()),
                "right_arm", new ModelPart(List.of(), Map.of()),
                "left_arm", new ModelPart(List.of(), Map.of())))), 0.5F);
    }

    @Override
    public HumanoidRenderState createRenderState() {
        return new HumanoidRenderState();
    }
}
