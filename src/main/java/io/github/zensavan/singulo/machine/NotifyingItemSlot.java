package io.github.zensavan.singulo.machine;

import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * A handler slot that tells its handler about every change. A stack grown in place (a shift-click
 * merge) changes no slot reference, so a plain slot would leave the machine unaware of its new
 * input; this slot writes the stack back through the handler instead.
 */
public class NotifyingItemSlot extends SlotItemHandler {
    public NotifyingItemSlot(IItemHandler handler, int index, int x, int y) {
        super(handler, index, x, y);
    }

    @Override
    public void setChanged() {
        if (getItemHandler() instanceof IItemHandlerModifiable modifiable) {
            // Setting the same stack again fires the handler's onContentsChanged.
            modifiable.setStackInSlot(getSlotIndex(), getItem());
        }
        super.setChanged();
    }
}
