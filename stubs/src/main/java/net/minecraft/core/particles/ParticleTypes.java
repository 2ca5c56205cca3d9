// Stand-in for Minecraft's ParticleTypes (the game's particle kinds); the real class ships with the game.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * Each kind here is a bare object that no registry holds, so a lookup by name in a registry
     * never finds it, whereas the game registers every particle kind in its particle type
     * registry.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block", false);
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust", false);
    public static final ParticleType<ColorParticleOption> FLASH = new ParticleType<>("flash", false);
    public static final SimpleParticleType BUBBLE = new SimpleParticleType("bubble", false);
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud", false);
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit", false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark", false);
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant", false);
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod", false);
    /**
     * Every kind here passes false for overrideLimiter, while the game sets it to true for some
     * kinds, among them explosion and explosion_emitter.
     */
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion", false);
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter", false);
    public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework", false);
    public static final SimpleParticleType FISHING = new SimpleParticleType("fishing", false);
    public static final SimpleParticleType GLOW = new SimpleParticleType("glow", false);
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager", false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke", false);
    public static final SimpleParticleType LAVA = new SimpleParticleType("lava", false);
    public static final SimpleParticleType NOTE = new SimpleParticleType("note", false);
    public static final SimpleParticleType POOF = new SimpleParticleType("poof", false);
    public static final SimpleParticleType PORTAL = new SimpleParticleType("portal", false);
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("reverse_portal", false);
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke", false);
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType("sonic_boom", false);
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame", false);
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType("squid_ink", false);
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType("sweep_attack", false);
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType("totem_of_undying", false);
    public static final SimpleParticleType WAX_OFF = new SimpleParticleType("wax_off", false);
    public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on", false);

    private ParticleTypes() {
    }
}
