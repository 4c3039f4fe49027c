/*
 * Kinds of reward a pool entry can grant, chosen by its type key.
 */
package network.paragon.mobmutations.reward;

public enum RewardType { EXPERIENCE, ITEM, COMMAND, POINTS }
