package network.paragon.mobmutations.mutation;

/**
 * Represents a single mob mutation definition.
 *
 * <p>This object is populated directly from
 * {@code mutations.yml} and acts as a lightweight DTO.
 *
 * @param id                    unique mutation identifier
 * @param displayName           display name of the mutation
 * @param rarity                rarity category of the mutation
 * @param enabled               whether the mutation is active
 * @param healthMultiplier      max health multiplier
 * @param damageMultiplier      attack damage multiplier
 * @param speedMultiplier       movement speed multiplier
 * @param knockbackResistance   knockback resistance bonus
 * @param followRangeMultiplier follow range multiplier
 * @param customName            custom name template
 * @param nameVisible           whether the entity displays its name
 * @param glowing               whether the entity spawns with glowing applied
 * @param particles             whether particles are shown
 * @param fireResistance        whether the entity is fire resistant
 */
public record Mutation(
        String id,
        String displayName,
        MutationRarity rarity,
        boolean enabled,
        double healthMultiplier,
        double damageMultiplier,
        double speedMultiplier,
        double knockbackResistance,
        double followRangeMultiplier,
        String customName,
        boolean nameVisible,
        boolean glowing,
        boolean particles,
        boolean fireResistance
) {}
