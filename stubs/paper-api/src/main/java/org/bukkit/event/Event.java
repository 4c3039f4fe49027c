// Stand-in for the Paper API (stubs/paper-api): the base of all events.
package org.bukkit.event;

public abstract class Event { }
