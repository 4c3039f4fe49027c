/*
 * One effect in an ability's sequence: its type, target name and parameters.
 */
package network.paragon.mobmutations.ability;

import java.util.Map;

public record AbilityStep(AbilityType type,String target,Map<String,Object>parameters){}
