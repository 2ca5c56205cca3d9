/*
 * Registered listeners receive the container itself each time setChanged runs, after the base
 * change handling.
 */
package io.github.zensavan.singulo.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

/** SimpleContainer that notifies registered consumers whenever it is marked changed. */
public class ObservableContainer extends SimpleContainer {
    /**
     * Kept in registration order with no removal or duplicate check, so a listener added twice is
     * notified twice.
     */
    private final List<Consumer<Container>> listeners = new ArrayList<>();

    public ObservableContainer(int size) {
        super(size);
    }

    public void addListener(Consumer<Container> listener) {
        listeners.add(listener);
    }

    @Override
    public void setChanged() {
        super.setChanged();
        listeners.forEach(listener -> listener.accept(this));
    }
}
