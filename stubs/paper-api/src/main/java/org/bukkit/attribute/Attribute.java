// Stand-in for the Paper API (stubs/paper-api): entity attributes.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH, ATTACK_DAMAGE, MOVEMENT_SPEED, ARMOR, ARMOR_TOUGHNESS, KNOCKBACK_RESISTANCE, FOLLOW_RANGE }
