// Stand-in for the Paper API (stubs/paper-api): sounds, each under its game key. As in Paper, where
// Sound is no longer an enum, valueOf takes a game key or a constant's name.
package org.bukkit;

import java.lang.reflect.Field;
import java.util.Locale;

public final class Sound {
    public static final Sound BLOCK_AMETHYST_BLOCK_CHIME = new Sound("block.amethyst_block.chime"), BLOCK_BEACON_ACTIVATE = new Sound("block.beacon.activate"),
        BLOCK_GLASS_BREAK = new Sound("block.glass.break"), BLOCK_RESPAWN_ANCHOR_CHARGE = new Sound("block.respawn_anchor.charge"), ENTITY_BLAZE_SHOOT = new Sound("entity.blaze.shoot"),
        ENTITY_ELDER_GUARDIAN_CURSE = new Sound("entity.elder_guardian.curse"), ENTITY_ENDER_DRAGON_GROWL = new Sound("entity.ender_dragon.growl"),
        ENTITY_EVOKER_CAST_SPELL = new Sound("entity.evoker.cast_spell"), ENTITY_GENERIC_EXPLODE = new Sound("entity.generic.explode"),
        ENTITY_LIGHTNING_BOLT_THUNDER = new Sound("entity.lightning_bolt.thunder"), ENTITY_PLAYER_LEVELUP = new Sound("entity.player.levelup"),
        ENTITY_RAVAGER_ROAR = new Sound("entity.ravager.roar"), ENTITY_WARDEN_ROAR = new Sound("entity.warden.roar"), ENTITY_WITHER_AMBIENT = new Sound("entity.wither.ambient"),
        ENTITY_WITHER_SPAWN = new Sound("entity.wither.spawn"), ENTITY_ZOMBIE_AMBIENT = new Sound("entity.zombie.ambient"), UI_TOAST_CHALLENGE_COMPLETE = new Sound("ui.toast.challenge_complete");

    private final NamespacedKey key;

    private Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }

    /** The sound under the key minecraft:{name lower-cased}, else the constant named name; an invalid key throws. */
    public static Sound valueOf(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        for (Field field : Sound.class.getFields()) {
            try {
                Sound sound = (Sound) field.get(null);
                if (sound.key.equals(key) || field.getName().equals(name)) return sound;
            } catch (IllegalAccessException ignored) {
            }
        }
        throw new IllegalArgumentException("No sound found with the name " + name);
    }
}
