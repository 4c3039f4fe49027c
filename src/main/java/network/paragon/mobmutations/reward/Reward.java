/*
 * Immutable reward entry: its type, value string, amount and selection weight.
 */
package network.paragon.mobmutations.reward;

public record Reward(RewardType type, String value, int amount, double weight) {}
