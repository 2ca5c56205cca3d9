package io.github.zensavan.singulo.forgecompat;

/** Hands out the payload registrar; the version string is ignored. */
public final class RegisterPayloadHandlersEvent {

    private final PayloadRegistrar registrar = new PayloadRegistrar();

    /**
     * Returns the same registrar for every version, so all registrations end up in one place.
     */
    public PayloadRegistrar registrar(String version) {
        return registrar;
    }

    /** Package-internal access to the registrar, to read back what was registered. */
    PayloadRegistrar registrar() {
        return registrar;
    }
}
