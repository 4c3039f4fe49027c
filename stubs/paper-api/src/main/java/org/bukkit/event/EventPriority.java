// Stand-in for the Paper API (stubs/paper-api): listener priorities, run from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
