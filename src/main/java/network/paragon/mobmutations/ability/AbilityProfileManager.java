/*
 * Loads per-mutation ability lists from the abilities config and serves them by mutation id,
 * ignoring case. load rebuilds the whole map on each call, so a reload drops profiles removed from
 * config. Missing values fall back to defaults, chance is clamped to 0..1 and cooldown is floored
 * at 0. Optional steps, effect parameters and conditions are copied into each definition.
 */
package network.paragon.mobmutations.ability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Keys are lower-cased mutation ids in config order; values are unmodifiable lists.
 */
public final class AbilityProfileManager { private final MobMutations plugin; private final Map<String,List<AbilityDefinition>> profiles=new LinkedHashMap<>();
 public AbilityProfileManager(MobMutations plugin){this.plugin=plugin;}
 /**
  * The map is cleared first, so a missing abilities.profiles section leaves no profiles at all
  * rather than keeping the previous ones.
  */
 public void load(){profiles.clear();ConfigurationSection root=plugin.config().abilities().getConfigurationSection("abilities.profiles");if(root==null)return;
  for(String mutation:root.getKeys(false)){ConfigurationSection section=root.getConfigurationSection(mutation);if(section==null)continue;List<AbilityDefinition>loaded=new ArrayList<>();
   // Every key under effect, including type, is copied into the parameter map.
   for(String id:section.getKeys(false)){ConfigurationSection ability=section.getConfigurationSection(id);if(ability==null)continue;Map<String,Object>params=new LinkedHashMap<>();ConfigurationSection effect=ability.getConfigurationSection("effect");if(effect!=null)params.putAll(effect.getValues(false));
    // A step takes its type from effect.type, using PARTICLE if that is absent or unknown. Its
    // target comes from the step itself, else the ability, else VICTIM. Entries that are not
    // sections are skipped.
    List<AbilityStep>steps=new ArrayList<>();ConfigurationSection stepSection=ability.getConfigurationSection("steps");if(stepSection!=null)for(String stepKey:stepSection.getKeys(false)){ConfigurationSection step=stepSection.getConfigurationSection(stepKey);if(step==null)continue;Map<String,Object>stepParams=new LinkedHashMap<>();ConfigurationSection stepEffect=step.getConfigurationSection("effect");if(stepEffect!=null)stepParams.putAll(stepEffect.getValues(false));steps.add(new AbilityStep(AbilityType.parse(step.getString("effect.type","PARTICLE")),step.getString("target",ability.getString("target","VICTIM")),stepParams));}
    Map<String,Object>conditions=new LinkedHashMap<>();ConfigurationSection cs=ability.getConfigurationSection("conditions");if(cs!=null)conditions.putAll(cs.getValues(false));
    // A chance of 1.5 is stored as 1.0 and -0.2 as 0.0, and a cooldown of -3 becomes 0. Unknown
    // trigger names become ON_ATTACK.
    loaded.add(new AbilityDefinition(id,ability.getString("display-name",id),ability.getBoolean("enabled",true),AbilityTrigger.parse(ability.getString("trigger","ON_ATTACK")),clamp(ability.getDouble("chance",1.0),0,1),Math.max(0,ability.getDouble("cooldown-seconds",3.0)),ability.getString("target","VICTIM"),AbilityType.parse(ability.getString("effect.type","PARTICLE")),params,List.copyOf(steps),conditions));}
   // Two keys that differ only in case map to one entry, and the later one replaces the earlier.
   profiles.put(mutation.toLowerCase(Locale.ROOT),List.copyOf(loaded));}
 }
 /**
  * A null id is looked up as the empty string. Unknown ids return an empty list, never null.
  */
 public List<AbilityDefinition> get(String mutationId){return profiles.getOrDefault(mutationId==null?"":mutationId.toLowerCase(Locale.ROOT),List.of());}
 public Collection<String> profileIds(){return Collections.unmodifiableCollection(profiles.keySet());}
 /**
  * This counts abilities, not profiles: two profiles with 3 and 2 abilities give 5.
  */
 public int size(){return profiles.values().stream().mapToInt(List::size).sum();}
 private double clamp(double v,double min,double max){return Math.max(min,Math.min(max,v));}
}
