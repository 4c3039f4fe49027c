/*
 * Names the effect kinds. parse trims and upper-cases the input, and null or unknown names fall
 * back to PARTICLE.
 */
package network.paragon.mobmutations.ability;

public enum AbilityType { DAMAGE,HEAL,IGNITE,LIGHTNING,EXPLOSION,KNOCKBACK,PARTICLE,SOUND; public static AbilityType parse(String v){if(v==null)return PARTICLE;try{return AbilityType.valueOf(v.trim().toUpperCase());}catch(IllegalArgumentException e){return PARTICLE;}} }
