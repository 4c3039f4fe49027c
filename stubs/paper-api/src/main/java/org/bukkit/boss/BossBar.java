// Stand-in for the Paper API (stubs/paper-api): a boss bar shown to its players.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    /**
     * Colour and style are fixed when the bar is built in this stub, unlike Bukkit's BossBar,
     * which has setColor and setStyle.
     */
    private final BarColor color;
    private final BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) { this.title = title; this.color = color; this.style = style; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BarColor getColor() { return color; }
    public BarStyle getStyle() { return style; }
    public double getProgress() { return progress; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }
    public void removePlayer(Player player) { players.remove(player); }
    public void removeAll() { players.clear(); }
    public List<Player> getPlayers() { return List.copyOf(players); }
}
