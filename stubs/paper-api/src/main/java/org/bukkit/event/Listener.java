// Stand-in for the Paper API (stubs/paper-api): a class holding event handlers.
package org.bukkit.event;

public interface Listener { }
