// Stand-in for Mojang's ByteBufferBuilder; the real class ships with the game.
package com.mojang.blaze3d.vertex;

/** Backing memory for vertex buffers; here only its requested capacity is kept. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public void close() {
    }
}
