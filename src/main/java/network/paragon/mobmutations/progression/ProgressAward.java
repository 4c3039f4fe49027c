/*
 * Holds the result of one recorded kill: the points earned and the player's resulting totals,
 * level and streak figures.
 */
package network.paragon.mobmutations.progression;

public record ProgressAward(
        int pointsAwarded,
        int totalPoints,
        int level,
        int totalKills,
        int mutationKills,
        int currentStreak,
        int bestStreak,
        boolean firstDiscovery,
        boolean bossKill
) {
}
