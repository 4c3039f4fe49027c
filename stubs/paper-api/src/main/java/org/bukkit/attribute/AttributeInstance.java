// Stand-in for the Paper API (stubs/paper-api): an entity's attribute; with no modifiers its value is its base value.
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private Runnable onChange = () -> { };

    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public double getValue() { return base; }
    public void setBaseValue(double value) { base = value; onChange.run(); }
    public void onChange(Runnable listener) { onChange = listener; }
}
