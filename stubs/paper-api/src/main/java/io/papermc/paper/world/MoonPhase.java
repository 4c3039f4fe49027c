// Stand-in for the Paper API (stubs/paper-api): moon phases, one a day.
package io.papermc.paper.world;

public enum MoonPhase {
    FULL_MOON, WANING_GIBBOUS, LAST_QUARTER, WANING_CRESCENT, NEW_MOON, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS;

    public static MoonPhase getPhase(long day) { return values()[(int) (day % 8)]; }
}
