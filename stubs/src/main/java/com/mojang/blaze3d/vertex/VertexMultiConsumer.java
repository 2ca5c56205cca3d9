// Stand-in for Mojang's VertexMultiConsumer; the real class ships with the game.
package com.mojang.blaze3d.vertex;

/** Fans every vertex call out to several consumers. */
public final class VertexMultiConsumer {
    private VertexMultiConsumer() {
    }

    public static VertexConsumer create(VertexConsumer first, VertexConsumer second) {
        return new Multiple(new VertexConsumer[] {first, second});
    }

    /**
     * This stub wraps any number of consumers, even zero or one, in a fan-out; the game's version
     * hands back a lone consumer as it is and rejects an empty list.
     */
    public static VertexConsumer create(VertexConsumer... consumers) {
        return new Multiple(consumers.clone());
    }

    private record Multiple(VertexConsumer[] delegates) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            for (VertexConsumer d : delegates) {
                d.addVertex(x, y, z);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            for (VertexConsumer d : delegates) {
                d.setColor(red, green, blue, alpha);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            for (VertexConsumer d : delegates) {
                d.setColor(argb);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            for (VertexConsumer d : delegates) {
                d.setUv(u, v);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            for (VertexConsumer d : delegates) {
                d.setUv1(u, v);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            for (VertexConsumer d : delegates) {
                d.setUv2(u, v);
            }
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            for (VertexConsumer d : delegates) {
                d.setNormal(x, y, z);
            }
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            for (VertexConsumer d : delegates) {
                d.setLineWidth(width);
            }
            return this;
        }
    }
}
