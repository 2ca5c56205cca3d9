// Stand-in for FML's EnumProxy; the real class ships with FancyModLoader.
package net.neoforged.fml.common.asm.enumextension;

import java.util.List;
import java.util.function.Supplier;

/**
 * The constructor arguments of an enum constant that the loader adds to an existing enum. This
 * stand-in adds no constant: {@link #getValue()} has none to give.
 */
public final class EnumProxy<E extends Enum<E>> implements Supplier<E> {
    private final Class<E> enumClass;
    private final List<Object> parameters;

    public EnumProxy(Class<E> enumClass, Object... parameters) {
        this.enumClass = enumClass;
        this.parameters = List.of(parameters);
    }

    public int getParameterCount() {
        return parameters.size();
    }

    /** The added constant; none exists in this stand-in. */
    public E getValue() {
        throw new IllegalStateException("Enum extension of " + enumClass.getName() + " is not applied by the stand-in");
    }

    @Override
    public E get() {
        return getValue();
    }
}
