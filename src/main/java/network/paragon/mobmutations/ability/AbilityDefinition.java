/*
 * Holds one configured ability. effectiveSteps returns the explicit steps, or, when those are null
 * or empty, a single step built from the top-level type, target and parameters.
 */
package network.paragon.mobmutations.ability;

import java.util.List;
import java.util.Map;

public record AbilityDefinition(String id,String displayName,boolean enabled,AbilityTrigger trigger,double chance,
 double cooldownSeconds,String target,AbilityType type,Map<String,Object>parameters,List<AbilityStep>steps,Map<String,Object>conditions){public List<AbilityStep>effectiveSteps(){if(steps!=null&&!steps.isEmpty())return steps;return List.of(new AbilityStep(type,target,parameters));}}
