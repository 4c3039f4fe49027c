/*
 * Names when an ability fires. parse trims and upper-cases the input, and null or unknown names
 * fall back to ON_ATTACK.
 */
package network.paragon.mobmutations.ability;

public enum AbilityTrigger { ON_ATTACK,ON_DAMAGED,LOW_HEALTH,ON_DEATH; public static AbilityTrigger parse(String v){if(v==null)return ON_ATTACK;try{return AbilityTrigger.valueOf(v.trim().toUpperCase());}catch(IllegalArgumentException e){return ON_ATTACK;}} }
