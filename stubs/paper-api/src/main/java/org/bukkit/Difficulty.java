// Stand-in for the Paper API (stubs/paper-api): world difficulty.
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
