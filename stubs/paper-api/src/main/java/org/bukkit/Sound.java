// Stand-in for the Paper API (stubs/paper-api): sounds, each under its game key.
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"), BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_GLASS_BREAK("block.glass.break"), BLOCK_RESPAWN_ANCHOR_CHARGE("block.respawn_anchor.charge"), ENTITY_BLAZE_SHOOT("entity.blaze.shoot"),
    ENTITY_ELDER_GUARDIAN_CURSE("entity.elder_guardian.curse"), ENTITY_ENDER_DRAGON_GROWL("entity.ender_dragon.growl"),
    ENTITY_EVOKER_CAST_SPELL("entity.evoker.cast_spell"), ENTITY_GENERIC_EXPLODE("entity.generic.explode"),
    ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder"), ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_RAVAGER_ROAR("entity.ravager.roar"), ENTITY_WARDEN_ROAR("entity.warden.roar"), ENTITY_WITHER_AMBIENT("entity.wither.ambient"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"), ENTITY_ZOMBIE_AMBIENT("entity.zombie.ambient"), UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete");

    private final NamespacedKey key;

    Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }
}
