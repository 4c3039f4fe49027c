/*
 * Runs scripted boss encounters for mutated mobs and the admin tools around them. Each boss's live
 * state sits in a map keyed by the entity's UUID. start registers the boss, flags it in its
 * persistent data and schedules the configured intro actions, and phase schedules the actions for
 * a new phase. Repeated tickLifecycle calls apply timeouts, idle resets and the leash. finish
 * tears the state down and plays the death actions at the place the boss died. Settings come from
 * the bosses configuration under bosses.mutations.<id>, with two action caps taken from the main
 * configuration.
 */
package network.paragon.mobmutations.encounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class EncounterDirector {

    /**
     * Mutable state for one boss. id is the boss's UUID, and center is a copy of the boss's
     * location when the state was created, which enforceBoundary uses as the leash anchor.
     * elapsedTicks grows by 10 on each lifecycle pass, and waitingForPlayers is written only by
     * captureParticipants.
     */
    private static final class EncounterState {
        final UUID id;
        final String mutationId;
        final Location center;
        final Set<UUID> participants = new HashSet<>();
        int phase;
        long elapsedTicks;
        boolean waitingForPlayers;

        EncounterState(UUID id, String mutationId, int phase, Location center) {
            this.id = id;
            this.mutationId = mutationId;
            this.phase = phase;
            this.center = center;
        }
    }

    private final MobMutations plugin;
    /**
     * Keyed by boss UUID. The loops that remove entries iterate over a copied list of values, so
     * removal during a pass does not disturb the iteration.
     */
    private final Map<UUID, EncounterState> active = new ConcurrentHashMap<>();
    /**
     * Holds the Bukkit task ids of intro and phase actions for each boss so cancelTasks can stop
     * them; death-sequence tasks are never recorded here.
     */
    private final Map<UUID, List<Integer>> scheduledTasks = new ConcurrentHashMap<>();
    /**
     * Byte flag stored on the boss's persistent data container while an encounter runs; it is set
     * in start and removed on finish, reset and preview stop.
     */
    private final NamespacedKey encounterKey;
    /**
     * Stored on every summoned minion as the owner's UUID string so cleanupMinions can find and
     * remove them later.
     */
    private final NamespacedKey minionOwnerKey;

    public EncounterDirector(MobMutations plugin) {
        this.plugin = plugin;
        this.encounterKey = new NamespacedKey(plugin, "encounter-active");
        this.minionOwnerKey = new NamespacedKey(plugin, "encounter-minion-owner");
    }

    public int activeEncounters() { return active.size(); }

    public boolean isActive(LivingEntity entity) {
        // Either source counts: the persistent flag can still be on an entity that has no entry in
        // the map, and an entry created by phase has no flag.
        return active.containsKey(entity.getUniqueId()) || entity.getPersistentDataContainer().has(encounterKey, PersistentDataType.BYTE);
    }

    /**
     * Does nothing unless the boss has an encounter section and encounter.enabled is not false.
     * Any existing state for the same UUID is replaced with a fresh phase-1 state.
     */
    public void start(LivingEntity entity, Mutation mutation) {
        if (mutation == null || entity == null) return;
        String path = root(mutation.id());
        FileConfiguration config = plugin.config().bosses();
        if (!config.getBoolean(path + ".encounter.enabled", true) || !config.isConfigurationSection(path + ".encounter")) return;

        UUID uuid = entity.getUniqueId();
        // Clears tasks left from an earlier sequence on this UUID before a new intro is queued, so
        // old and new actions do not interleave.
        cancelTasks(uuid);
        EncounterState state = new EncounterState(uuid, mutation.id(), 1, entity.getLocation().clone());
        active.put(uuid, state);
        plugin.encounterExperience().start(entity, mutation.id());
        entity.getPersistentDataContainer().set(encounterKey, PersistentDataType.BYTE, (byte) 1);
        captureParticipants(state, entity, true);
        scheduleSequence(entity, mutation, "intro");
    }

    public void phase(LivingEntity entity, Mutation mutation, int phase) {
        if (mutation == null || entity == null) return;
        // If phase is reached without start, a phase-1 state centred on the current location is
        // created first and then overwritten with the given phase. This path checks no config
        // switch and sets no persistent flag.
        EncounterState state = active.computeIfAbsent(entity.getUniqueId(), ignored -> new EncounterState(entity.getUniqueId(), mutation.id(), 1, entity.getLocation().clone()));
        state.phase = phase;
        plugin.encounterExperience().phase(entity, phase);
        captureParticipants(state, entity, false);
        // Reads the list at encounter.phases.<n>; for example, phase 2 schedules
        // bosses.mutations.<id>.encounter.phases.2.
        scheduleSequence(entity, mutation, "phases." + phase);
    }

    public void tickLifecycle() {
        // Checks run in a fixed order: missing or dead boss, disabled encounter, timeout, idle
        // timeout, then the leash. Only the first matching check acts on each pass.
        for (EncounterState state : new ArrayList<>(active.values())) {
            LivingEntity entity = find(state.id);
            // The boss is gone, so everything is cleaned up without touching the entity itself.
            if (entity == null || entity.isDead() || !entity.isValid()) {
                active.remove(state.id);
                cancelTasks(state.id);
                cleanupMinions(state.id);
                plugin.encounterExperience().reset(state.id);
                continue;
            }
            FileConfiguration config = plugin.config().bosses();
            String path = root(state.mutationId);
            if (!config.getBoolean(path + ".encounter.enabled", true)) {
                resetInternal(state, entity, "Encounter disabled.", false);
                continue;
            }
            captureParticipants(state, entity, false);
            // Each pass counts as 10 ticks. With timeout-ticks 1200, the 120th pass brings elapsed
            // to 1200 and triggers the timeout.
            state.elapsedTicks += 10L;

            // Negative settings clamp to 0, and 0 turns the matching check off.
            long timeout = Math.max(0L, config.getLong(path + ".encounter.arena.timeout-ticks", 0L));
            long idleTimeout = Math.max(0L, config.getLong(path + ".encounter.arena.idle-timeout-ticks", 0L));
            if (timeout > 0L && state.elapsedTicks >= timeout) {
                if (config.getBoolean(path + ".encounter.arena.reset-on-timeout", true)) {
                    resetInternal(state, entity, "Encounter timed out.", true);
                } else {
                    // The mutation lookup can return null; finish then reports "unknown" and
                    // schedules no death sequence.
                    finish(entity, plugin.mutations().get(state.mutationId));
                }
                continue;
            }
            // Fires once every participant has left, or if no player was ever captured, and the
            // encounter has run for at least the idle timeout.
            if (idleTimeout > 0L && state.participants.isEmpty() && state.elapsedTicks >= idleTimeout) {
                // When reset-when-empty is false nothing is reset, but the continue still skips
                // the leash, and the check fires again on every later pass.
                if (config.getBoolean(path + ".encounter.arena.reset-when-empty", true)) {
                    resetInternal(state, entity, "All participants left the encounter.", true);
                }
                continue;
            }
            enforceBoundary(state, entity);
        }
    }

    /**
     * The state is removed first so its phase can be read, falling back to 1 when no state
     * existed. The location is cloned so the death actions keep the spot where the boss ended.
     */
    public void finish(LivingEntity entity, Mutation mutation) {
        if (entity == null) return;
        UUID uuid = entity.getUniqueId();
        EncounterState state = active.remove(uuid);
        cancelTasks(uuid);
        entity.getPersistentDataContainer().remove(encounterKey);
        cleanupMinions(uuid);
        plugin.encounterExperience().finish(entity, mutation == null ? "unknown" : mutation.id(), true);
        if (mutation != null) scheduleDeathSequence(entity.getLocation().clone(), mutation, state == null ? 1 : state.phase);
    }

    public void resetEncounter(Player player, String id) {
        for (EncounterState state : new ArrayList<>(active.values())) {
            if (!state.mutationId.equalsIgnoreCase(id)) continue;
            LivingEntity entity = find(state.id);
            // 16384 is 128 squared, so only bosses in the player's world within 128 blocks are
            // reset. Ids match case-insensitively.
            if (entity != null && entity.getWorld().equals(player.getWorld()) && entity.getLocation().distanceSquared(player.getLocation()) <= 16384.0)
                resetInternal(state, entity, "Encounter reset by an administrator.", false);
        }
        // Sent whether or not any boss matched.
        player.sendMessage("§aEncounter reset completed for §f" + id + "§a.");
    }

    /**
     * Removes every active boss within 128 blocks in the player's world, whatever its mutation.
     * The entity is deleted outright: there is no death sequence, no alert and no respawn.
     */
    public void stopPreview(Player player) {
        for (EncounterState state : new ArrayList<>(active.values())) {
            LivingEntity entity = find(state.id);
            if (entity != null && entity.getWorld().equals(player.getWorld()) && entity.getLocation().distanceSquared(player.getLocation()) <= 16384.0) {
                cancelTasks(state.id);
                cleanupMinions(state.id);
                plugin.encounterExperience().reset(state.id);
                active.remove(state.id);
                entity.getPersistentDataContainer().remove(encounterKey);
                entity.remove();
            }
        }
        player.sendMessage("§7Encounter preview stopped for nearby MobMutations bosses.");
    }

    public void startPreview(Player player, String id) {
        Mutation mutation = plugin.mutations().get(id);
        String path = root(id);
        FileConfiguration config = plugin.config().bosses();
        if (mutation == null || !config.isConfigurationSection(path)) {
            player.sendMessage("§cUnknown configured boss: §f" + id);
            return;
        }
        // Without a configured arena, the boss spawns at the player's own position.
        Location location = configuredArenaLocation(config, path);
        if (location == null) location = player.getLocation().clone();
        EntityType type = parseEntityType(config.getString(path + ".mob", "ZOMBIE"));
        if (type == null) type = EntityType.ZOMBIE;
        // parseEntityType returns only living, non-player types, which keeps this cast valid.
        // ZOMBIE is used when the configured mob cannot be parsed.
        LivingEntity entity = (LivingEntity) location.getWorld().spawnEntity(location, type);
        plugin.mutationService().apply(entity, mutation);
        player.sendMessage("§d§lEncounter Preview §8» §aStarted §f" + id + "§a at the configured encounter location.");
    }

    /**
     * Stores the player's world name, coordinates, yaw and pitch under encounter.arena.location,
     * turns arena.enabled on and saves all configuration files. It returns false without messaging
     * the player when the boss has no section.
     */
    public boolean setArena(Player player, String id) {
        String path = root(id);
        if (!plugin.config().bosses().isConfigurationSection(path)) return false;
        Location location = player.getLocation();
        String arena = path + ".encounter.arena.location.";
        FileConfiguration config = plugin.config().bosses();
        config.set(arena + "world", location.getWorld().getName());
        config.set(arena + "x", location.getX());
        config.set(arena + "y", location.getY());
        config.set(arena + "z", location.getZ());
        config.set(arena + "yaw", location.getYaw());
        config.set(arena + "pitch", location.getPitch());
        config.set(path + ".encounter.arena.enabled", true);
        plugin.config().saveAll();
        player.sendMessage("§d§lEncounter Arena §8» §aSaved §f" + id + "§a at your current location.");
        return true;
    }

    public boolean clearArena(Player player, String id) {
        String path = root(id);
        if (!plugin.config().bosses().isConfigurationSection(path)) return false;
        // Setting null deletes the location section, so configuredArenaLocation no longer finds a
        // world. Previews then spawn at the player, and reset respawns are skipped.
        plugin.config().bosses().set(path + ".encounter.arena.location", null);
        plugin.config().saveAll();
        player.sendMessage("§7Encounter arena location cleared for §f" + id + "§7.");
        return true;
    }

    public void sendStatus(Player player, String id) {
        Mutation mutation = plugin.mutations().get(id);
        String path = root(id);
        FileConfiguration config = plugin.config().bosses();
        if (mutation == null || !config.isConfigurationSection(path)) {
            player.sendMessage("§cUnknown configured boss: §f" + id);
            return;
        }
        int count = 0;
        // Counts live encounters whose mutation id matches case-insensitively.
        for (EncounterState state : active.values()) if (state.mutationId.equalsIgnoreCase(id)) count++;
        boolean enabled = config.getBoolean(path + ".encounter.enabled", true);
        boolean arenaEnabled = config.getBoolean(path + ".encounter.arena.enabled", true);
        player.sendMessage("§5§lEncounter Status §8• §f" + id);
        player.sendMessage("§7Enabled: " + (enabled ? "§aYES" : "§cNO"));
        player.sendMessage("§7Arena lifecycle: " + (arenaEnabled ? "§aENABLED" : "§7DISABLED"));
        player.sendMessage("§7Active encounters: §f" + count);
        player.sendMessage("§7Intro actions: §f" + actionCount(path + ".encounter.intro"));
        player.sendMessage("§7Death actions: §f" + actionCount(path + ".encounter.death"));
        // These lines show raw configured values, not the clamped ones used elsewhere. For
        // example, max-players 500 is shown as 500 even though captureParticipants caps it at 100.
        player.sendMessage("§7Participants limit: §f" + config.getInt(path + ".encounter.arena.max-players", 20));
        player.sendMessage("§7Leash radius: §f" + config.getDouble(path + ".encounter.arena.leash-radius", 56.0));
        player.sendMessage("§7Timeout: §f" + formatTicks(config.getLong(path + ".encounter.arena.timeout-ticks", 0L)));
        player.sendMessage("§7Arena location: §f" + (configuredArenaLocation(config, path) == null ? "FOLLOW SPAWN" : "CONFIGURED"));
    }

    private void captureParticipants(EncounterState state, LivingEntity entity, boolean starting) {
        FileConfiguration config = plugin.config().bosses();
        String path = root(state.mutationId) + ".encounter.arena";
        // The join radius is at least 1 block, and the participant limit is kept within 1 to 100.
        double radius = Math.max(1.0, config.getDouble(path + ".join-radius", 48.0));
        int maximum = Math.max(1, Math.min(100, config.getInt(path + ".max-players", 20)));
        // Players who went offline, changed world or moved beyond the join radius are dropped.
        state.participants.removeIf(id -> { Player player = Bukkit.getPlayer(id); return player == null || !player.getWorld().equals(entity.getWorld()) || player.getLocation().distanceSquared(entity.getLocation()) > radius * radius; });
        for (Player player : entity.getWorld().getNearbyPlayers(entity.getLocation(), radius)) {
            // Once the set is full, the loop stops at the first nearby player who is not already a
            // participant. Players already in the set are only re-added, which changes nothing.
            if (state.participants.size() >= maximum && !state.participants.contains(player.getUniqueId())) break;
            state.participants.add(player.getUniqueId());
        }
        // This is true only during start, when require-player is set and nobody was within the
        // join radius.
        state.waitingForPlayers = starting && config.getBoolean(path + ".require-player", false) && state.participants.isEmpty();
    }

    private void enforceBoundary(EncounterState state, LivingEntity entity) {
        FileConfiguration config = plugin.config().bosses();
        String path = root(state.mutationId) + ".encounter.arena";
        if (!config.getBoolean(path + ".leash-enabled", true)) return;
        Location center = state.center;
        // No leash applies when the boss is in a different world from its anchor.
        if (center == null || !center.getWorld().equals(entity.getWorld())) return;
        // The leash radius is at least 4 blocks. With the default 56, a boss 60 blocks out gives
        // 3600 > 3136 and is pulled back.
        double radius = Math.max(4.0, config.getDouble(path + ".leash-radius", 56.0));
        if (entity.getLocation().distanceSquared(center) <= radius * radius) return;
        Location reset = center.clone();
        // The boss keeps its current facing; only its position snaps back to the center.
        reset.setYaw(entity.getLocation().getYaw());
        reset.setPitch(entity.getLocation().getPitch());
        entity.teleport(reset);
        if (config.getBoolean(path + ".boundary-warning", true)) {
            for (Player player : entity.getWorld().getNearbyPlayers(center, radius + 8.0))
                player.sendMessage("§cThe encounter boss cannot leave the arena.");
        }
    }

    /**
     * Tasks, minions, the experience state, the map entry and the persistent flag are all cleared
     * before the entity may be removed. This leaves nothing behind that points at a boss that no
     * longer exists.
     */
    private void resetInternal(EncounterState state, LivingEntity entity, String reason, boolean alertNearby) {
        FileConfiguration config = plugin.config().bosses();
        String path = root(state.mutationId) + ".encounter.arena";
        cancelTasks(state.id);
        cleanupMinions(state.id);
        plugin.encounterExperience().reset(state.id);
        active.remove(state.id);
        entity.getPersistentDataContainer().remove(encounterKey);
        if (alertNearby) {
            // Players within the join radius, but never less than 16 blocks, receive the reason.
            for (Player player : entity.getWorld().getNearbyPlayers(entity.getLocation(), Math.max(16.0, config.getDouble(path + ".join-radius", 48.0))))
                player.sendMessage("§5§lMobMutations §8» §7" + reason);
        }
        if (config.getBoolean(path + ".remove-on-reset", true)) entity.remove();
        if (config.getBoolean(path + ".respawn-on-reset", false)) {
            // The respawn waits at least 20 ticks, and 100 by default. It happens only when the
            // mutation is still known and an arena location is configured.
            long delay = Math.max(20L, config.getLong(path + ".respawn-delay-ticks", 100L));
            Mutation mutation = plugin.mutations().get(state.mutationId);
            Location location = configuredArenaLocation(config, root(state.mutationId));
            if (mutation != null && location != null) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // The mob type is read again when the task runs, and nothing spawns if it no
                    // longer parses. The respawned boss is a new entity with a new UUID.
                    EntityType type = parseEntityType(config.getString(root(state.mutationId) + ".mob", "ZOMBIE"));
                    if (type == null) return;
                    LivingEntity fresh = (LivingEntity) location.getWorld().spawnEntity(location, type);
                    plugin.mutationService().apply(fresh, mutation);
                }, delay);
            }
        }
    }

    private void scheduleSequence(LivingEntity entity, Mutation mutation, String section) {
        String path = root(mutation.id()) + ".encounter." + section;
        List<Map<?, ?>> actions = plugin.config().bosses().getMapList(path);
        // An absent or empty section schedules nothing and leaves any current task list untouched.
        if (actions.isEmpty()) return;
        UUID uuid = entity.getUniqueId();
        List<Integer> tasks = scheduledTasks.computeIfAbsent(uuid, ignored -> new ArrayList<>());
        long offset = 0L;
        // The main configuration caps how many actions one sequence may queue; the default is 32
        // and the minimum is 1. Actions past the cap are dropped.
        int maximum = Math.max(1, plugin.config().config().getInt("encounters.max-scheduled-actions-per-encounter", 32));
        int scheduled = 0;
        // Actions run back to back: each starts after the previous one's delay plus its duration.
        for (Map<?, ?> raw : actions) {
            if (++scheduled > maximum) break;
            Map<String, Object> action = normalize(raw);
            // Delays chain. For example, if action A has delay 20 and duration 40 and action B has
            // delay 10, A runs at tick 20, the offset becomes 60, and B runs at tick 70.
            long delay = offset + Math.max(0L, number(action, "delay-ticks", 0d));
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The boss is looked up again when the task runs, so an action for a boss that has
                // died or unloaded is skipped. Otherwise the action uses the boss's location at
                // that moment.
                LivingEntity current = find(uuid);
                if (current == null || current.isDead() || !current.isValid()) return;
                execute(current.getLocation().clone(), current, mutation, action);
            }, delay);
            // The task id is added to the boss's shared list, so one cancelTasks call stops every
            // action queued by start and phase.
            tasks.add(task.getTaskId());
            offset = delay + Math.max(0L, number(action, "duration-ticks", 0d));
        }
    }

    /**
     * Uses the same timing rules as scheduleSequence, but the tasks are not tracked, so
     * cancelTasks cannot stop them. Because no entity is passed, heal and summon-minions do
     * nothing, %mob% becomes Boss and %phase% becomes 1.
     */
    private void scheduleDeathSequence(Location location, Mutation mutation, int phase) {
        List<Map<?, ?>> actions = plugin.config().bosses().getMapList(root(mutation.id()) + ".encounter.death");
        if (actions.isEmpty() || location.getWorld() == null) return;
        long offset = 0L;
        int maximum = Math.max(1, plugin.config().config().getInt("encounters.max-scheduled-actions-per-encounter", 32));
        int scheduled = 0;
        for (Map<?, ?> raw : actions) {
            if (++scheduled > maximum) break;
            Map<String, Object> action = normalize(raw);
            long delay = offset + Math.max(0L, number(action, "delay-ticks", 0d));
            Bukkit.getScheduler().runTaskLater(plugin, () -> execute(location, null, mutation, action), delay);
            offset = delay + Math.max(0L, number(action, "duration-ticks", 0d));
        }
    }

    private void execute(Location location, LivingEntity entity, Mutation mutation, Map<String, Object> action) {
        if (location.getWorld() == null) return;
        // A missing type counts as message. Types match case-insensitively after lowercasing.
        String type = string(action, "type", "message").toLowerCase(Locale.ROOT);
        switch (type) {
            // The radius goes through the long overload of number, because 48.0 is a primitive
            // double. A configured radius of 30.6 therefore becomes 31.
            case "message" -> broadcastNearby(location, format(string(action, "message", ""), entity, mutation), number(action, "radius", 48.0));
            case "title" -> titleNearby(location, format(string(action, "title", ""), entity, mutation), format(string(action, "subtitle", ""), entity, mutation), number(action, "radius", 48.0));
            case "sound" -> playSound(location, action);
            case "particle" -> spawnParticle(location, action);
            case "lightning" -> location.getWorld().strikeLightningEffect(location);
            case "heal" -> {
                if (entity != null) {
                    double amount = number(action, "amount", 4.0);
                    AttributeInstance attribute = entity.getAttribute(Attribute.MAX_HEALTH);
                    // Healing stops at the max-health value, and a negative amount counts as 0.
                    // For example, at 10 health with max 20, an amount of 4 gives 14, and an
                    // amount of 15 gives 20.
                    entity.setHealth(Math.min(attribute == null ? entity.getHealth() : attribute.getValue(), entity.getHealth() + Math.max(0.0, amount)));
                }
            }
            case "summon-minions" -> {
                if (entity != null) summonMinions(entity, action);
            }
            case "command" -> runCommand(entity, mutation, action);
            // An unrecognised type only logs a warning; the rest of the sequence still runs.
            default -> plugin.getLogger().warning("Unknown encounter action type: " + type);
        }
    }

    private void summonMinions(LivingEntity entity, Map<String, Object> action) {
        EntityType type = parseEntityType(string(action, "mob", "ZOMBIE"));
        if (type == null) return;
        int cap = plugin.config().config().getInt("encounters.max-minions-per-action", 20);
        // The count is clamped between 1 and the configured cap, 20 by default. The long overload
        // rounds a count of 2.5 up to 3.
        int count = (int) Math.max(1, Math.min(cap, number(action, "count", 3.0)));
        // The radius is held between 1 and 20 blocks and rounded to a whole number.
        double radius = Math.max(1, Math.min(20, number(action, "radius", 5.0)));
        UUID owner = entity.getUniqueId();
        for (int i = 0; i < count; i++) {
            // Minions are spaced evenly on a circle at the boss's height. With count 4, the angles
            // are 0, 90, 180 and 270 degrees.
            double angle = (Math.PI * 2.0 * i) / count;
            Location spawn = entity.getLocation().clone().add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            Entity minion = entity.getWorld().spawnEntity(spawn, type);
            minion.getPersistentDataContainer().set(minionOwnerKey, PersistentDataType.STRING, owner.toString());
        }
    }

    private void cleanupMinions(UUID owner) {
        // Scans every entity in every loaded world, so the cost grows with the total entity count.
        // Minions in unloaded chunks are not reached.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                String stored = entity.getPersistentDataContainer().get(minionOwnerKey, PersistentDataType.STRING);
                if (owner.toString().equals(stored)) entity.remove();
            }
        }
    }

    private void runCommand(LivingEntity entity, Mutation mutation, Map<String, Object> action) {
        // Placeholders and & colour codes are applied first, then one leading slash is stripped.
        // The command runs as the console.
        String command = format(string(action, "command", ""), entity, mutation).replaceFirst("^/", "");
        if (!command.isBlank()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    private void broadcastNearby(Location location, String message, double radius) {
        if (message.isBlank() || location.getWorld() == null) return;
        // A blank message sends nothing, and the radius is at least 1 block.
        for (Player player : location.getWorld().getNearbyPlayers(location, Math.max(1.0, radius))) player.sendMessage(message);
    }

    private void titleNearby(Location location, String title, String subtitle, double radius) {
        if (location.getWorld() == null) return;
        for (Player player : location.getWorld().getNearbyPlayers(location, Math.max(1.0, radius)))
            player.sendTitle(title, subtitle, 10, 50, 15);
    }

    private void playSound(Location location, Map<String, Object> action) {
        try {
            // Names that match no sound key or constant throw and are ignored by the catch below.
            Sound sound = Sound.valueOf(string(action, "sound", "ENTITY_ENDER_DRAGON_GROWL").toUpperCase(Locale.ROOT));
            if (location.getWorld() == null) return;
            // Volume and pitch use the Double overload because their fallbacks are boxed, so
            // fractional values such as 0.9 survive.
            location.getWorld().playSound(location, sound, (float) number(action, "volume", Double.valueOf(0.9)), (float) number(action, "pitch", Double.valueOf(1.0)));
        } catch (IllegalArgumentException ignored) { }
    }

    private void spawnParticle(Location location, Map<String, Object> action) {
        try {
            Particle particle = Particle.valueOf(string(action, "particle", "TOTEM_OF_UNDYING").toUpperCase(Locale.ROOT));
            // The particle count stays between 1 and 500, and the spread between 0 and 5 blocks on
            // each axis.
            int count = (int) Math.max(1, Math.min(500, number(action, "count", 40.0)));
            double spread = Math.max(0.0, Math.min(5.0, number(action, "spread", Double.valueOf(0.7))));
            if (location.getWorld() != null)
                location.getWorld().spawnParticle(particle, location.clone().add(0.0, 0.9, 0.0), count, spread, spread, spread, 0.03);
        } catch (IllegalArgumentException ignored) { }
    }

    private Map<String, Object> normalize(Map<?, ?> raw) {
        Map<String, Object> values = new HashMap<>();
        // Turns every key into a string and drops null keys, so later lookups can use plain string
        // keys. Values keep their raw types until string or number parses them.
        for (Map.Entry<?, ?> entry : raw.entrySet()) if (entry.getKey() != null) values.put(String.valueOf(entry.getKey()), entry.getValue());
        return values;
    }

    /**
     * Counts the entries in one action list for sendStatus, without applying the scheduling cap.
     */
    private int actionCount(String path) { return plugin.config().bosses().getMapList(path).size(); }

    /**
     * The id is used exactly as given, so config lookups here are case-sensitive, unlike the id
     * comparisons in resetEncounter and sendStatus.
     */
    private String root(String id) { return "bosses.mutations." + id; }

    private String string(Map<String, Object> values, String key, String fallback) {
        Object value = values.get(key);
        // Any non-null value is stringified, so a number 5 becomes "5".
        return value == null ? fallback : String.valueOf(value);
    }

    // Rounded to whole numbers; the Double overload below keeps fractions.
    private long number(Map<String, Object> values, String key, double fallback) {
        // This overload is picked whenever the fallback is a primitive double. A missing key
        // parses as the text "null", which throws, so the fallback is returned. The string "2.5"
        // rounds to 3.
        Object value = values.get(key);
        if (value instanceof Number number) return Math.round(number.doubleValue());
        try { return Math.round(Double.parseDouble(String.valueOf(value))); }
        catch (Exception ignored) { return Math.round(fallback); }
    }

    private double number(Map<String, Object> values, String key, Double fallback) {
        // Picked only when the fallback is a boxed Double, as for volume, pitch and spread. It
        // returns the configured fraction unchanged.
        Object value = values.get(key);
        if (value instanceof Number number) return number.doubleValue();
        try { return Double.parseDouble(String.valueOf(value)); }
        catch (Exception ignored) { return fallback; }
    }

    private String format(String text, LivingEntity entity, Mutation mutation) {
        // %boss% and %mutation% both become the display name. %phase% is the phase of this boss's
        // active state, or 1 when there is no entity or no state.
        text = text.replace("%boss%", mutation == null ? "Boss" : mutation.displayName())
                .replace("%mutation%", mutation == null ? "Mutation" : mutation.displayName())
                .replace("%mob%", entity == null ? "Boss" : pretty(entity.getType().name()))
                .replace("%phase%", Integer.toString(active.values().stream()
                        .filter(state -> entity != null && state.id.equals(entity.getUniqueId()))
                        .findFirst()
                        .map(state -> state.phase)
                        .orElse(1)));
        // The & codes are turned into colour codes only after the placeholders are filled in.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private String pretty(String raw) {
        StringBuilder result = new StringBuilder();
        // For example, WITHER_SKELETON becomes "Wither Skeleton". Empty pieces from doubled
        // underscores are skipped.
        for (String part : raw.toLowerCase(Locale.ROOT).split("_"))
            if (!part.isEmpty()) result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
        return result.toString().trim();
    }

    private EntityType parseEntityType(String raw) {
        try {
            // A null or unknown name throws and yields null. Non-living types and PLAYER are also
            // refused.
            EntityType type = EntityType.valueOf(raw.toUpperCase(Locale.ROOT));
            return type.isAlive() && type != EntityType.PLAYER ? type : null;
        } catch (Exception ignored) { return null; }
    }

    private void cancelTasks(UUID uuid) {
        // Removing the list means the next scheduleSequence starts a new one for this UUID.
        List<Integer> tasks = scheduledTasks.remove(uuid);
        if (tasks != null) for (int id : tasks) Bukkit.getScheduler().cancelTask(id);
    }

    private LivingEntity find(UUID uuid) {
        // Returns the first living entity with this UUID across all worlds, or null when the
        // entity is not loaded.
        for (World world : Bukkit.getWorlds()) {
            Entity entity = world.getEntity(uuid);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    private Location configuredArenaLocation(FileConfiguration config, String mutationPath) {
        // Returns null when no world name is stored or that world is not loaded. Missing
        // coordinates default to 0.
        World world = Bukkit.getWorld(config.getString(mutationPath + ".encounter.arena.location.world", ""));
        if (world == null) return null;
        double x = config.getDouble(mutationPath + ".encounter.arena.location.x", 0);
        double y = config.getDouble(mutationPath + ".encounter.arena.location.y", 0);
        double z = config.getDouble(mutationPath + ".encounter.arena.location.z", 0);
        float yaw = (float) config.getDouble(mutationPath + ".encounter.arena.location.yaw", 0);
        float pitch = (float) config.getDouble(mutationPath + ".encounter.arena.location.pitch", 0);
        return new Location(world, x, y, z, yaw, pitch);
    }

    private String formatTicks(long ticks) {
        if (ticks <= 0L) return "DISABLED";
        // Converts at 20 ticks per second, so 1200 shows as "60.0s" and a value of 0 or less shows
        // as DISABLED.
        return String.format(Locale.ROOT, "%.1fs", ticks / 20.0);
    }
}
