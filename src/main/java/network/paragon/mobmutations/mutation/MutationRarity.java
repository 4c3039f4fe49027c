package network.paragon.mobmutations.mutation;

/**
 * Represents the rarity of a mutation.
 */
public enum MutationRarity {

    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY,
    MYTHIC;

    /**
     * Parses a rarity string from configuration into
     * a safe enum value.
     *
     * @param s rarity string from config
     * @return parsed rarity or COMMON if invalid
     */
    public static MutationRarity parse(String s) {
        // A null or unrecognised name falls back to COMMON, because catching Exception covers both
        // the null failure and the invalid-name failure.
        try {
            return MutationRarity.valueOf(s.toUpperCase());
        } catch (Exception e) {
            return COMMON;
        }
    }
}
