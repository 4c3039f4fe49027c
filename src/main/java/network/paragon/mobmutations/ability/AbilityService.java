/*
 * Applies built-in mutation effects. On attack, it picks an effect by mutation id, gated by a
 * global switch, a per-mutation switch and a per-attacker cooldown. On death, it triggers an
 * explosion for the volatile mutation only. Settings under abilities.<id> are read from the main
 * config on every call.
 */
package network.paragon.mobmutations.ability;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class AbilityService {
    /**
     * Maps each attacker UUID to the System.nanoTime value from which it may trigger again. There
     * is one entry per attacker, whatever its mutation.
     */
    private final MobMutations plugin; private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    public AbilityService(MobMutations plugin){this.plugin=plugin;}
    public void handleAttack(LivingEntity attacker, LivingEntity target, Mutation mutation, double damage){
        if(!plugin.config().config().getBoolean("abilities.global-enabled",true))return;
        String key=mutation.id().toLowerCase(); String path="abilities."+key;
        if(!plugin.config().config().getBoolean(path+".enabled",true)||!ready(attacker.getUniqueId()))return;
        switch(key){
            // Seconds become ticks (4 gives 80), and a longer burn already on the target is kept.
            case "infernal"->target.setFireTicks(Math.max(target.getFireTicks(),plugin.config().config().getInt(path+".ignite-seconds",4)*20));
            // Heals a share of the damage dealt, capped at max health: damage 10 at 0.2 adds 2.
            // Without a max-health attribute the cap is the current health, so no healing happens.
            case "vampiric"->{double healPercent=plugin.config().config().getDouble(path+".heal-percent-of-damage",.2);attacker.setHealth(Math.min(attacker.getAttribute(Attribute.MAX_HEALTH)==null?attacker.getHealth():attacker.getAttribute(Attribute.MAX_HEALTH).getValue(),attacker.getHealth()+damage*healPercent));}
            // The amplifier is zero-based, so the default of 1 gives Slowness II.
            case "frostbound"-> target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,plugin.config().config().getInt(path+".slow-duration-seconds",3)*20,plugin.config().config().getInt(path+".slow-amplifier",1),false,true,true));
            case "toxic"-> target.addPotionEffect(new PotionEffect(PotionEffectType.POISON,plugin.config().config().getInt(path+".poison-duration-seconds",4)*20,plugin.config().config().getInt(path+".poison-amplifier",0),false,true,true));
            case "charged"->attacker.getWorld().strikeLightningEffect(target.getLocation());
            // Mutation ids without a built-in effect return here, so no cooldown is set for them.
            default->{return;}
        }
        // The cooldown starts only after an effect has been applied.
        mark(attacker.getUniqueId(),plugin.config().config().getDouble(path+".cooldown-seconds",4.0));
    }
    public void handleDeath(LivingEntity entity,Mutation mutation){
        if(!mutation.id().equalsIgnoreCase("volatile"))return; String path="abilities.volatile"; if(!plugin.config().config().getBoolean(path+".enabled",true))return;
        // Power is clamped to 0..6, so a setting of 8 gives 6 and -1 gives 0.
        float power=(float)Math.max(0,Math.min(6,plugin.config().config().getDouble(path+".explosion-power",2.5)));
        entity.getWorld().createExplosion(entity.getLocation(),power,plugin.config().config().getBoolean(path+".fire",false),plugin.config().config().getBoolean(path+".break-blocks",false),entity);
    }
    /**
     * mark converts seconds to nanoseconds and adds them to now, so 4.0 adds 4,000,000,000.
     * Negative seconds count as 0.
     */
    private boolean ready(UUID id){return System.nanoTime()>=cooldowns.getOrDefault(id,0L);} private void mark(UUID id,double seconds){cooldowns.put(id,System.nanoTime()+(long)(Math.max(0,seconds)*1_000_000_000.0));}
}
