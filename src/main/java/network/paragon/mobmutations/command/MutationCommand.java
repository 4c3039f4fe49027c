/*
 * Handles the /pmm command and its tab completion. onCommand sends a bare call or "help" to the
 * help text, and otherwise dispatches the lower-cased first argument to one private handler per
 * subcommand. Every handler except help and version starts with a perm check and returns early
 * when it fails. Handlers read mutations and the boss and mob configuration from the plugin, spawn
 * entities, open GUIs, or write configuration and save it. parseType is the shared gate that turns
 * typed mob names into living, non-player entity types, so spawning, profiles, the designer and
 * completion all accept the same set.
 */
package network.paragon.mobmutations.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class MutationCommand implements CommandExecutor, TabCompleter {
    /**
     * These are the first-argument candidates for tab completion only. onCommand has its own
     * switch, so a new subcommand must be added in both places. partial keeps list order, so
     * suggestions appear in this order.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help",
            "reload",
            "list",
            "info",
            "spawn",
            "boss",
            "debug",
            "stats",
            "gui",
            "profile",
            "designer",
            "abilities",
            "composer",
            "phases",
            "encounter",
            "ai",
            "progress",
            "codex",
            "version"
    );

    /**
     * This is the only state the class holds, and every service, configuration file and counter is
     * reached through it.
     */
    private final MobMutations plugin;

    public MutationCommand(MobMutations plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {
        // A bare /pmm or "help" in any letter case is answered here, before the switch.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }

        // Lower-casing with Locale.ROOT keeps the match independent of the server's default
        // locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> reload(sender);
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "spawn" -> spawn(sender, args);
            case "boss" -> boss(sender, args);
            case "debug" -> debug(sender);
            case "stats" -> stats(sender);
            case "gui" -> gui(sender);
            case "profile" -> profile(sender, args);
            case "designer" -> designer(sender, args);
            case "abilities" -> abilities(sender, args);
            case "composer" -> composer(sender, args);
            case "phases" -> phases(sender, args);
            case "encounter" -> encounter(sender, args);
            case "ai" -> ai(sender, args);
            case "progress" -> progress(sender, args);
            case "codex" -> codex(sender, args);
            case "version" -> sender.sendMessage("§5§lMobMutations §d"
                    + plugin.getPluginMeta().getVersion()
                    + " §7| Paper 1.21.8 native | Acme Studios");
            // Any first argument not matched above ends here, including ones that tab completion
            // never offers.
            default -> sender.sendMessage("§cUnknown subcommand. Use §f/pmm help§c.");
        }

        // It always returns true, even for unknown subcommands or failed checks, so Bukkit never
        // prints the command's registered usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] args
    ) {
        // The branches are chosen by argument count and, after the first argument, by a
        // case-insensitive match on the subcommand. Each branch returns at most 50 prefix matches.
        if (args.length == 1) {
            return partial(SUBCOMMANDS, args[0]);
        }

        // For these five subcommands the second argument is a mutation id. For example, "/pmm info
        // fi" suggests every loaded id starting with "fi".
        if (args.length == 2 && Set.of("info", "spawn", "boss", "abilities", "composer").contains(args[0].toLowerCase(Locale.ROOT))) {
            return partial(plugin.mutations().all().stream().map(Mutation::id).toList(), args[1]);
        }

        // For spawn only, the third argument is the optional mob type. boss also accepts one but
        // gets no suggestion here.
        if (args.length == 3 && args[0].equalsIgnoreCase("spawn")) {
            return partial(livingTypes(), args[2]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("profile")) {
            return partial(livingTypes(), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("designer")) {
            return partial(List.of("name"), args[1]);
        }

        // This covers "/pmm designer name <target>", which offers the two targets that designer()
        // understands.
        if (args.length == 3 && args[0].equalsIgnoreCase("designer") && args[1].equalsIgnoreCase("name")) {
            return partial(List.of("mob", "boss"), args[2]);
        }

        // The fourth designer argument is an entity type when the target is "mob". For any other
        // target, including "boss", it is a configured boss id.
        if (args.length == 4 && args[0].equalsIgnoreCase("designer") && args[1].equalsIgnoreCase("name")) {
            return partial(args[2].equalsIgnoreCase("mob") ? livingTypes() : bossIds(), args[3]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("phases")) return partial(bossIds(), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("encounter")) return partial(bossIds(), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("ai")) return partial(bossIds(), args[1]);
        // Player names are offered only to holders of the admin permission, which matches
        // progress() refusing other-player lookups to everyone else.
        if (args.length == 2 && args[0].equalsIgnoreCase("progress") && sender.hasPermission("paragonmobmutations.admin")) {
            return partial(plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        // This is only reached with three arguments, because the two-argument encounter case
        // returned earlier.
        if (args.length == 3 && args[0].equalsIgnoreCase("encounter")) {
            return partial(List.of("start", "stop", "status"), args[2]);
        }

        // An empty list means no suggestions at all, whereas a null return would make Bukkit fall
        // back to online player names.
        return List.of();
    }

    /**
     * This applies the same rule as parseType (isAlive and not PLAYER), so suggested names are
     * exactly the ones spawn, profile and the designer accept. The values are enum constant names
     * in upper case, and the list is rebuilt on each call.
     */
    private List<String> livingTypes() {
        return Arrays.stream(EntityType.values())
                .filter(EntityType::isAlive)
                .filter(type -> type != EntityType.PLAYER)
                .map(Enum::name)
                .toList();
    }


    /**
     * It returns only the direct child keys of bosses.mutations, sorted alphabetically, or an
     * empty list when the section is missing. boss(), ai() and designer() check these same keys
     * with isConfigurationSection.
     */
    private List<String> bossIds() {
        ConfigurationSection section = plugin.config().bosses().getConfigurationSection("bosses.mutations");

        return section == null ? List.of() : section.getKeys(false).stream().sorted().toList();
    }

    /**
     * This is a case-insensitive prefix filter that keeps the input order and stops at 50 results.
     * For example, [ZOMBIE, ZOGLIN, SKELETON] with input "zo" gives [ZOMBIE, ZOGLIN]. Empty input
     * matches everything, up to the cap.
     */
    private List<String> partial(List<String> values, String input) {
        String lower = input.toLowerCase(Locale.ROOT);

        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .limit(50)
                .toList();
    }

    /**
     * It returns true when the sender holds the permission. Otherwise it sends the configured
     * no-permission message, or the built-in fallback when that key is absent, and returns false,
     * so callers can simply return.
     */
    private boolean perm(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }

        sender.sendMessage(plugin.config().messages().getString(
                "messages.no-permission",
                "§cYou do not have permission to do that."
        ));
        return false;
    }

    private void reload(CommandSender sender) {
        if (!perm(sender, "paragonmobmutations.reload")) {
            return;
        }

        // The reload runs before the confirmation is looked up, so the text comes from the
        // messages as they stand after reloading.
        plugin.reloadPlugin();
        sender.sendMessage(plugin.config().messages().getString(
                "messages.reloaded",
                "§aMobMutations configuration reloaded."
        ));
    }

    private void list(CommandSender sender) {
        if (!perm(sender, "paragonmobmutations.admin")) {
            return;
        }

        // The header count comes from size(), then each mutation gets one line in the order all()
        // yields them.
        sender.sendMessage("§5§lMobMutations §7(" + plugin.mutations().size() + " mutations)");
        for (Mutation mutation : plugin.mutations().all()) {
            sender.sendMessage(" §8• §f"
                    + mutation.id()
                    + " §7- "
                    + mutation.rarity()
                    + " §8- §f"
                    + mutation.displayName());
        }
    }

    private void info(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.admin")) {
            return;
        }

        // The mutation id is required, and a missing one stops here before any lookup.
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /pmm info <mutation>");
            return;
        }

        Mutation mutation = plugin.mutations().get(args[1]);
        if (mutation == null) {
            sender.sendMessage("§cUnknown mutation: §f" + args[1]);
            return;
        }

        sender.sendMessage("§5§lMutation Info");
        sender.sendMessage("§7ID: §f" + mutation.id());
        sender.sendMessage("§7Rarity: §f" + mutation.rarity());
        sender.sendMessage("§7Display: §f" + mutation.displayName());
        // The three multipliers are printed raw with an "x" suffix. Knockback resistance is
        // printed without it.
        sender.sendMessage("§7Health: §f"
                + mutation.healthMultiplier()
                + "x §7Damage: §f"
                + mutation.damageMultiplier()
                + "x §7Speed: §f"
                + mutation.speedMultiplier()
                + "x");
        sender.sendMessage("§7Knockback: §f"
                + mutation.knockbackResistance()
                + " §7Follow Range: §f"
                + mutation.followRangeMultiplier()
                + "x");
    }

    private void spawn(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.spawn")) {
            return;
        }

        // The player check comes before the argument checks because the entity is spawned in the
        // player's own world at the player's location.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by a player.");
            return;
        }

        if (args.length < 2) {
            sender.sendMessage("§eUsage: /pmm spawn <mutation> [mob]");
            return;
        }

        Mutation mutation = plugin.mutations().get(args[1]);
        if (mutation == null) {
            sender.sendMessage("§cUnknown mutation: §f" + args[1]);
            return;
        }

        // With no mob argument, ZOMBIE is used. The "unknown" message below can therefore only
        // show an empty name if that default were rejected.
        EntityType type = parseType(args.length > 2 ? args[2] : "ZOMBIE");
        if (type == null) {
            sender.sendMessage("§cUnknown living mob: §f" + (args.length > 2 ? args[2] : ""));
            return;
        }

        // The cast relies on parseType only passing types whose isAlive() is true.
        LivingEntity entity = (LivingEntity) player.getWorld().spawnEntity(
                player.getLocation(),
                type
        );

        // The mutation is applied after the entity exists in the world. Spawning and applying are
        // separate steps.
        plugin.mutationService().apply(entity, mutation);
        sender.sendMessage("§aSpawned §f" + mutation.id() + " §aon §f" + type.name() + "§a.");
    }

    private void boss(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.spawn")) {
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by a player.");
            return;
        }

        if (args.length < 2) {
            sender.sendMessage("§eUsage: /pmm boss <mutation> [mob]");
            return;
        }

        Mutation mutation = plugin.mutations().get(args[1]);
        if (mutation == null) {
            sender.sendMessage("§cUnknown mutation: §f" + args[1]);
            return;
        }

        // The only extra check over spawn is that a section bosses.mutations.<id> exists. It uses
        // the loaded mutation's id rather than the typed argument.
        if (!plugin.config().bosses().isConfigurationSection("bosses.mutations."
                + mutation.id())) {
            sender.sendMessage("§cThat mutation is not configured as a boss.");
            return;
        }

        EntityType type = parseType(args.length > 2 ? args[2] : "ZOMBIE");
        if (type == null) {
            sender.sendMessage("§cUnknown living mob: §f" + (args.length > 2 ? args[2] : ""));
            return;
        }

        LivingEntity entity = (LivingEntity) player.getWorld().spawnEntity(
                player.getLocation(),
                type
        );

        // The same apply call as spawn is used, so whatever makes this a boss must come from the
        // service or the boss configuration itself.
        plugin.mutationService().apply(entity, mutation);
        sender.sendMessage("§d§lBOSS §aSpawned §f" + mutation.id() + " §aas a boss.");
    }

    /**
     * The input is upper-cased so "zombie" resolves to ZOMBIE. Unknown names make valueOf throw,
     * and that is turned into null. Known but unsuitable names also give null: "player" gives
     * PLAYER, which is excluded, and "arrow" gives ARROW, which is not alive.
     */
    private EntityType parseType(String value) {
        try {
            EntityType type = EntityType.valueOf(value.toUpperCase(Locale.ROOT));
            return type.isAlive() && type != EntityType.PLAYER ? type : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private void debug(CommandSender sender) {
        if (!perm(sender, "paragonmobmutations.debug")) {
            return;
        }

        // This is a toggle. An unset key counts as false, so the first use enables debug and the
        // next disables it.
        boolean enabled = !plugin.config().config().getBoolean("settings.debug", false);
        plugin.config().config().set("settings.debug", enabled);
        // saveAll runs after the set, so whatever it persists already holds the flipped value.
        plugin.config().saveAll();

        sender.sendMessage("§7Debug logging: " + (enabled ? "§aenabled" : "§cdisabled"));
    }

    private void stats(CommandSender sender) {
        if (!perm(sender, "paragonmobmutations.admin")) {
            return;
        }

        sender.sendMessage("§5§lMobMutations Statistics");
        sender.sendMessage("§7Loaded mutations: §f" + plugin.mutations().size());
        // The counters and active counts are read from the plugin at call time, so each stats call
        // shows a live snapshot.
        sender.sendMessage("§7Mutation attempts: §f"
                + plugin.getMutationAttempts());
        sender.sendMessage("§7Mutated entities: §f"
                + plugin.getMutatedEntities());
        sender.sendMessage("§7Rewards granted: §f"
                + plugin.getRewardsGranted());
        sender.sendMessage("§7Active bosses: §f"
                + plugin.bosses().activeBosses());
        sender.sendMessage("§7Active encounters: §f"
                + plugin.encounters().activeEncounters());
    }

    private void gui(CommandSender sender) {
        if (!perm(sender, "paragonmobmutations.gui")) {
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by a player.");
            return;
        }

        // The GUI permission is checked first, then the player check, since an inventory can only
        // be opened for a player.
        plugin.gui().openMain(player);
    }

    private void abilities(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.gui")) {
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by a player.");
            return;
        }

        // With a mutation argument, the id is validated and then passed on exactly as typed.
        // Without one, the main ability view opens.
        if (args.length >= 2) {
            if (plugin.mutations().get(args[1]) == null) {
                sender.sendMessage("§cUnknown mutation: §f" + args[1]);
                return;
            }
            plugin.abilityGui().openMutation(player, args[1]);
            return;
        }

        plugin.abilityGui().openMain(player);
    }

    private void composer(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.gui")) {
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by a player.");
            return;
        }

        if (args.length < 3) {
            sender.sendMessage("§eUsage: /pmm composer <mutation> <ability>");
            return;
        }

        if (plugin.mutations().get(args[1]) == null) {
            sender.sendMessage("§cUnknown mutation: §f" + args[1]);
            return;
        }

        // The ability must match, ignoring case, one of the definitions listed for the typed
        // mutation id. The check is only reached after that mutation was found above.
        boolean known = plugin.abilityProfiles().get(args[1]).stream()
                .anyMatch(definition -> definition.id().equalsIgnoreCase(args[2]));

        if (!known) {
            sender.sendMessage("§cUnknown ability: §f" + args[2]);
            return;
        }

        // Both ids are passed exactly as typed, and the ability match above ignored case.
        plugin.composerGui().open(player, args[1], args[2]);
    }


    private void phases(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.gui")) return;
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command requires a player.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("§dUsage: §f/pmm phases <boss-id>");
            return;
        }
        // The boss id is lower-cased before being handed over and is not checked against the boss
        // configuration here.
        plugin.phaseComposerGui().open(player, args[1].toLowerCase(Locale.ROOT));
    }

    private void encounter(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.gui")) return;
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command requires a player.");
            return;
        }
        // The argument count picks the view. With no boss, the main encounter GUI opens. With a
        // boss and no action, that boss's GUI opens. Otherwise the third argument is an action.
        if (args.length < 2) {
            plugin.encounterGui().openMain(player);
            return;
        }
        if (args.length < 3) {
            plugin.encounterGui().open(player, args[1]);
            return;
        }
        String action = args[2].toLowerCase(Locale.ROOT);
        if (action.equals("start")) {
            plugin.encounters().startPreview(player, args[1]);
            return;
        }
        if (action.equals("stop")) {
            // stop does not use the boss id; only the player is passed, so the typed id has no
            // effect on what is stopped.
            plugin.encounters().stopPreview(player);
            return;
        }
        // status sends three parts in order: the encounter status, the experience summary, and the
        // boss AI description.
        if (action.equals("status")) {
            plugin.encounters().sendStatus(player, args[1]);
            player.sendMessage(plugin.encounterExperience().status(args[1]));
            player.sendMessage(plugin.bossAi().describe(args[1]));
            return;
        }
        if (action.equals("reset")) {
            plugin.encounters().resetEncounter(player, args[1]);
            return;
        }
        if (action.equals("arena")) {
            // arena needs a fourth argument, set or clear. Any other value falls through to the
            // general usage line below.
            if (args.length < 4) {
                sender.sendMessage("§eUsage: /pmm encounter <boss> arena <set|clear>");
                return;
            }
            if (args[3].equalsIgnoreCase("set")) {
                plugin.encounters().setArena(player, args[1]);
                return;
            }
            if (args[3].equalsIgnoreCase("clear")) {
                plugin.encounters().clearArena(player, args[1]);
                return;
            }
        }
        // An unrecognised action, or arena with an unrecognised fourth argument, ends here.
        sender.sendMessage("§eUsage: /pmm encounter <boss> [start|stop|status|reset|arena <set|clear>]");
    }

    private void ai(CommandSender sender, String[] args) {
        // ai has no player check, so it also works from the console. The id must be a boss section
        // key, the same key bossIds completes.
        if (!perm(sender, "paragonmobmutations.admin")) return;
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /pmm ai <boss-id>");
            return;
        }
        if (!plugin.config().bosses().isConfigurationSection("bosses.mutations." + args[1])) {
            sender.sendMessage("§cUnknown configured boss: §f" + args[1]);
            return;
        }
        sender.sendMessage(plugin.bossAi().describe(args[1]));
    }

    private void progress(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.progress")) {
            return;
        }

        Player target;
        // Naming a player requires admin on top of the progress permission, and the name must be
        // an exact match for someone online. Without a name, the sender's own progression is
        // shown. The console must always name someone.
        if (args.length >= 2) {
            if (!sender.hasPermission("paragonmobmutations.admin")) {
                sender.sendMessage("§cYou may only inspect your own progression.");
                return;
            }
            target = plugin.getServer().getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage("§cThat player must be online.");
                return;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            sender.sendMessage("§eUsage: /pmm progress <player>");
            return;
        }

        sender.sendMessage(plugin.progression().summary(target));
    }

    private void codex(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.progress")) {
            return;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by a player.");
            return;
        }

        // The header compares the player's discovery count from progression with the total number
        // of loaded mutations.
        sender.sendMessage("§5§lMutation Codex §8• §7Discovered §f"
                + plugin.progression().discoveries(player)
                + "§7/§f"
                + plugin.mutations().size());
        for (Mutation mutation : plugin.mutations().all()) {
            int kills = plugin.progression().mutationKills(player, mutation.id());
            // A mutation is revealed only once the player has at least one kill of it. Otherwise a
            // placeholder line hides its name but still fills its slot in the list.
            if (kills > 0) {
                sender.sendMessage(" §a✔ §f" + mutation.displayName()
                        + " §8(§7"
                        + mutation.rarity()
                        + " §8• §f"
                        + kills
                        + " kills§8)");
            } else {
                sender.sendMessage(" §8? §7Undiscovered Mutation");
            }
        }
    }

    private void designer(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.gui")) {
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by a player.");
            return;
        }

        // A bare "/pmm designer" opens the main GUI. Only the "name" form with at least five
        // arguments edits configuration, and every other shape gets the usage line.
        if (args.length == 1) {
            plugin.designer().openMain(player);
            return;
        }

        if (args[1].equalsIgnoreCase("name") && args.length >= 5) {
            String target = args[2].toLowerCase(Locale.ROOT);
            String id = args[3];
            // Every argument from the fifth onward is joined with single spaces. For example,
            // "/pmm designer name mob zombie Rotting King" gives the name "Rotting King".
            String name = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
            // This rejects a name made only of whitespace or empty arguments.
            if (name.isBlank()) {
                sender.sendMessage("§cThe custom name cannot be blank.");
                return;
            }

            if (target.equals("mob")) {
                EntityType type = parseType(id);
                if (type == null) {
                    sender.sendMessage("§cUnknown living mob: §f" + id);
                    return;
                }
                // The path uses the enum name, so "zombie" writes under mobs.ZOMBIE, which is the
                // same key profile() reads.
                String path = "mobs." + type.name() + ".customization";
                plugin.config().mobs().set(path + ".custom-name", name);
                plugin.config().mobs().set(path + ".name-visible", true);
            } else if (target.equals("boss")) {
                // A boss name needs both a loaded mutation and a boss section with that id. The id
                // is used in the path exactly as typed.
                if (plugin.mutations().get(id) == null || !plugin.config().bosses().isConfigurationSection("bosses.mutations." + id)) {
                    sender.sendMessage("§cUnknown configured boss mutation: §f" + id);
                    return;
                }
                plugin.config().bosses().set("bosses.mutations." + id + ".customization.custom-name", name);
                plugin.config().bosses().set("bosses.mutations." + id + ".customization.name-visible", true);
            } else {
                sender.sendMessage("§eUsage: /pmm designer name <mob|boss> <id> <name>");
                return;
            }

            // Saving happens only after one of the two successful branches, because every error
            // path has already returned.
            plugin.config().saveAll();
            sender.sendMessage("§d§lDesigner §8» §aSaved custom name.");
            return;
        }

        sender.sendMessage("§eUsage: /pmm designer name <mob|boss> <id> <name>");
    }

    private void profile(CommandSender sender, String[] args) {
        if (!perm(sender, "paragonmobmutations.admin")) {
            return;
        }

        if (args.length < 2) {
            sender.sendMessage("§eUsage: /pmm profile <mob>");
            return;
        }

        EntityType type = parseType(args[1]);
        if (type == null) {
            sender.sendMessage("§cUnknown living mob: §f" + args[1]);
            return;
        }

        // All values are read under mobs.<TYPE>, with spawn rules under .spawn and the designer's
        // settings under .customization.
        String path = "mobs." + type.name();
        String spawn = path + ".spawn";
        String customization = path + ".customization";
        FileConfiguration mobs = plugin.config().mobs();

        // The profile is shown only when the mob has its own section. Without one, nothing else is
        // read.
        if (!mobs.isConfigurationSection(path)) {
            sender.sendMessage("§cNo MobMutations profile exists for §f"
                    + type.name()
                    + "§c.");
            return;
        }

        sender.sendMessage("§5§lMob Profile §8• §f" + type.name());
        // Each line falls back to a default when its key is absent: disabled, blacklist world and
        // biome modes, Y -64 to 320, light 0 to 15, and difficulty ANY.
        sender.sendMessage("§7Enabled: "
                + (mobs.getBoolean(path + ".enabled", false)
                ? "§aYES"
                : "§cNO"));
        sender.sendMessage("§7Mutations: §f"
                + mobs.getStringList(path + ".mutations").size());
        sender.sendMessage("§7Customization: "
                + (mobs.isConfigurationSection(customization)
                ? "§aCONFIGURED"
                : "§7DEFAULT"));
        sender.sendMessage("§7World mode: §f"
                + mobs.getString(spawn + ".world-mode", "blacklist"));
        sender.sendMessage("§7Biome mode: §f"
                + mobs.getString(spawn + ".biome-mode", "blacklist"));
        sender.sendMessage("§7Y range: §f"
                + mobs.getInt(spawn + ".min-y", -64)
                + " §7to §f"
                + mobs.getInt(spawn + ".max-y", 320));
        sender.sendMessage("§7Light range: §f"
                + mobs.getInt(spawn + ".min-light", 0)
                + " §7to §f"
                + mobs.getInt(spawn + ".max-light", 15));
        sender.sendMessage("§7Difficulty: §f"
                + mobs.getString(spawn + ".difficulty", "ANY"));
    }

    /**
     * The help lines are fixed text. No permissions are checked, so every sender sees every
     * command, including ones they cannot run.
     */
    private void help(CommandSender sender) {
        sender.sendMessage("§8§m--------------------------------");
        sender.sendMessage("§5§lMobMutations §7Build 16");
        sender.sendMessage("§d/pmm list §7- List mutations");
        sender.sendMessage("§d/pmm info <mutation> §7- Inspect mutation");
        sender.sendMessage("§d/pmm spawn <mutation> [mob] §7- Spawn mutation");
        sender.sendMessage("§d/pmm boss <mutation> [mob] §7- Spawn configured boss");
        sender.sendMessage("§d/pmm reload §7- Reload configuration");
        sender.sendMessage("§d/pmm stats §7- Runtime statistics");
        sender.sendMessage("§d/pmm gui §7- Control center");
        sender.sendMessage("§d/pmm designer §7- Mob/boss profile designer");
        sender.sendMessage("§d/pmm abilities §7- Ability studio");
        sender.sendMessage("§d/pmm composer <mutation> <ability> §7- Ability composer");
        sender.sendMessage("§d/pmm phases <boss> §7- Boss phase composer");
        sender.sendMessage("§d/pmm encounter <boss> §7- Encounter Director");
        sender.sendMessage("§d/pmm encounter <boss> arena set §7- Set encounter arena");
        sender.sendMessage("§d/pmm encounter <boss> arena clear §7- Clear encounter arena");
        sender.sendMessage("§d/pmm encounter <boss> reset §7- Reset active encounter");
        sender.sendMessage("§d/pmm encounter <boss> status §7- Encounter experience + statistics");
        sender.sendMessage("§d/pmm ai <boss> §7- Inspect advanced boss AI profile");
        sender.sendMessage("§d/pmm progress §7- View your progression, points, level and streak");
        sender.sendMessage("§d/pmm codex §7- View discovered mutations");
        sender.sendMessage("§d/pmm version §7- Version information");
        sender.sendMessage("§8§m--------------------------------");
    }
}
