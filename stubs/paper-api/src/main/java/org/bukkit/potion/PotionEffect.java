// Stand-in for the Paper API (stubs/paper-api): a potion effect: type, duration in ticks, amplifier and display flags.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient, boolean hasParticles, boolean hasIcon) {
    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this(type, duration, amplifier, false, true, true); }

    @Override public String toString() { return getType.name() + "x" + (getAmplifier + 1) + "(" + getDuration + ")"; }
}
