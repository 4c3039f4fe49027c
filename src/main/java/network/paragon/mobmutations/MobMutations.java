/*
 * Plugin entry point that builds every service once in onEnable and passes itself to each, so
 * services reach one another through its accessors. It also registers event listeners and the pmm
 * command, and starts repeating main-thread timers for visuals, bosses, boss AI, encounter
 * lifecycle, the encounter HUD and progress saving. Configuration is loaded first, and mutation
 * definitions are loaded before EntityMutationService is built, since that service receives both.
 * reloadPlugin re-reads config, mutations and ability profiles in place; the objects and timers
 * made at enable stay as they are. Three counters tally mutation attempts, mutated entities and
 * granted rewards.
 */
package network.paragon.mobmutations;

import network.paragon.mobmutations.ability.AbilityProfileManager;
import network.paragon.mobmutations.ability.AbilityService;
import network.paragon.mobmutations.ability.CustomAbilityService;
import network.paragon.mobmutations.boss.BossAiService;
import network.paragon.mobmutations.boss.BossManager;
import network.paragon.mobmutations.command.MutationCommand;
import network.paragon.mobmutations.condition.SpawnConditionService;
import network.paragon.mobmutations.config.ConfigurationManager;
import network.paragon.mobmutations.custom.CustomizationService;
import network.paragon.mobmutations.encounter.EncounterDirector;
import network.paragon.mobmutations.encounter.EncounterExperienceService;
import network.paragon.mobmutations.entity.EntityDataService;
import network.paragon.mobmutations.entity.EntityMutationService;
import network.paragon.mobmutations.gui.AbilityComposerGui;
import network.paragon.mobmutations.gui.AbilityComposerListener;
import network.paragon.mobmutations.gui.AbilityGui;
import network.paragon.mobmutations.gui.AbilityGuiListener;
import network.paragon.mobmutations.gui.DesignerGui;
import network.paragon.mobmutations.gui.DesignerGuiListener;
import network.paragon.mobmutations.gui.EncounterGui;
import network.paragon.mobmutations.gui.EncounterGuiListener;
import network.paragon.mobmutations.gui.MutationGui;
import network.paragon.mobmutations.gui.MutationGuiListener;
import network.paragon.mobmutations.gui.PhaseComposerGui;
import network.paragon.mobmutations.gui.PhaseComposerListener;
import network.paragon.mobmutations.listener.CreatureSpawnListener;
import network.paragon.mobmutations.listener.EntityDamageListener;
import network.paragon.mobmutations.listener.EntityDeathListener;
import network.paragon.mobmutations.mutation.MutationManager;
import network.paragon.mobmutations.progression.PlayerProgressService;
import network.paragon.mobmutations.reward.RewardManager;
import network.paragon.mobmutations.visual.MutationVisuals;
import network.paragon.mobmutations.visual.VisualTicker;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class MobMutations extends JavaPlugin {
    private ConfigurationManager config;
    private MutationManager mutations;
    private EntityDataService data;
    private MutationVisuals visuals;
    private AbilityService abilities;
    private RewardManager rewards;
    private PlayerProgressService progression;
    private EntityMutationService mutationService;
    private BossManager bosses;
    private BossAiService bossAi;
    private MutationGui gui;
    private DesignerGui designer;
    private AbilityGui abilityGui;
    private SpawnConditionService conditions;
    private CustomizationService customization;
    private AbilityProfileManager abilityProfiles;
    private CustomAbilityService customAbilities;
    private AbilityComposerGui composerGui;
    private PhaseComposerGui phaseComposerGui;
    private EncounterDirector encounters;
    private EncounterExperienceService encounterExperience;
    private EncounterGui encounterGui;
    /**
     * Running totals for this plugin instance. They are only ever incremented here and are never
     * reset or persisted by this class.
     */
    private long attempts;
    private long mutated;
    private long rewardsGranted;

    @Override public void onEnable() {
        // Configuration loads before anything else because MutationManager and MutationVisuals
        // take it directly, and the timer intervals below are read from it.
        config = new ConfigurationManager(this); config.loadAll();
        conditions = new SpawnConditionService(this);
        customization = new CustomizationService(this);
        abilityProfiles = new AbilityProfileManager(this); abilityProfiles.load();
        customAbilities = new CustomAbilityService(this);
        // Definitions must be loaded before EntityMutationService is built below, because that
        // service receives this manager instance.
        mutations = new MutationManager(this, config); mutations.load();
        data = new EntityDataService(this); visuals = new MutationVisuals(this, config); abilities = new AbilityService(this);
        rewards = new RewardManager(this); progression = new PlayerProgressService(this); bosses = new BossManager(this); bossAi = new BossAiService(this);
        gui = new MutationGui(this);
        designer = new DesignerGui(this);
        abilityGui = new AbilityGui(this);
        composerGui = new AbilityComposerGui(this);
        phaseComposerGui = new PhaseComposerGui(this);
        encounters = new EncounterDirector(this);
        encounterExperience = new EncounterExperienceService(this);
        encounterGui = new EncounterGui(this);
        // Built after the other services because it takes the already-built config, mutations,
        // data, visuals and bosses instances directly rather than through the accessors.
        mutationService = new EntityMutationService(this, config, mutations, data, visuals, bosses);
        Bukkit.getPluginManager().registerEvents(new CreatureSpawnListener(this), this);
        Bukkit.getPluginManager().registerEvents(new EntityDamageListener(this), this);
        Bukkit.getPluginManager().registerEvents(new EntityDeathListener(this), this);
        // Each GUI listener receives the same GUI instance that the matching accessor returns, so
        // clicks and accessor calls work on one object.
        Bukkit.getPluginManager().registerEvents(new MutationGuiListener(this, gui), this);
        Bukkit.getPluginManager().registerEvents(new DesignerGuiListener(this, designer), this);
        Bukkit.getPluginManager().registerEvents(new AbilityGuiListener(this, abilityGui), this);
        Bukkit.getPluginManager().registerEvents(new AbilityComposerListener(this, composerGui), this);
        Bukkit.getPluginManager().registerEvents(new PhaseComposerListener(this, phaseComposerGui), this);
        Bukkit.getPluginManager().registerEvents(new EncounterGuiListener(this, encounterGui), this);
        // getCommand returns null when pmm is not declared in the plugin descriptor. In that case
        // the command is skipped and the plugin still enables; otherwise one MutationCommand
        // serves as both executor and tab completer.
        PluginCommand command = getCommand("pmm");
        if (command != null) { MutationCommand executor = new MutationCommand(this); command.setExecutor(executor); command.setTabCompleter(executor); }
        // The ambient visual period in ticks is floored at 1, so a setting of 0 or less becomes 1.
        // The default of 20 is about once per second at 20 ticks per second.
        long interval = Math.max(1L, config.config().getLong("visuals.ambient-interval-ticks", 20L));
        Bukkit.getScheduler().runTaskTimer(this, new VisualTicker(this), interval, interval);
        // The boss update period is read from the bosses file, not the main config, and is floored
        // at 5 ticks, so a setting of 2 runs every 5 ticks.
        long bossInterval = Math.max(5L, config.bosses().getLong("bosses.update-interval-ticks", 10L));
        Bukkit.getScheduler().runTaskTimer(this, bosses::tick, bossInterval, bossInterval);
        // The boss AI period comes from the main config and has the same 5-tick floor as boss
        // updates.
        long bossAiInterval = Math.max(5L, config.config().getLong("boss-ai.tick-interval", 10L));
        Bukkit.getScheduler().runTaskTimer(this, bossAi::tick, bossAiInterval, bossAiInterval);
        // The encounter lifecycle runs on a fixed 10-tick period that no setting changes.
        Bukkit.getScheduler().runTaskTimer(this, encounters::tickLifecycle, 10L, 10L);
        // The HUD period is floored at 1 tick, like the visuals timer.
        long encounterHudInterval = Math.max(1L, config.config().getLong("encounter-experience.hud.update-interval-ticks", 10L));
        Bukkit.getScheduler().runTaskTimer(this, encounterExperience::tick, encounterHudInterval, encounterHudInterval);
        // saveIfDirty is called every 200 ticks, about every 10 seconds, with the first run after
        // 200 ticks; onDisable adds a final save.
        Bukkit.getScheduler().runTaskTimer(this, progression::saveIfDirty, 200L, 200L);
        getLogger().info("MobMutations " + getPluginMeta().getVersion() + " enabled | " + mutations.size() + " mutations | Free Edition.");
    }

    /**
     * progression stays null if onEnable stopped before creating it, so the final save is guarded.
     */
    @Override public void onDisable() { if (progression != null) progression.save(); }
    /**
     * This reloads data in place. Services, listeners and scheduled timers from onEnable are not
     * rebuilt, so changed tick intervals only apply when the plugin is next enabled.
     */
    public void reloadPlugin() { config.loadAll(); mutations.load(); abilityProfiles.load(); }
    public ConfigurationManager config() { return config; }
    public MutationManager mutations() { return mutations; }
    public EntityDataService data() { return data; }
    public MutationVisuals visuals() { return visuals; }
    public AbilityService abilities() { return abilities; }
    public RewardManager rewards() { return rewards; }
    public PlayerProgressService progression() { return progression; }
    public EntityMutationService mutationService() { return mutationService; }
    public BossManager bosses() { return bosses; }
    public BossAiService bossAi() { return bossAi; }
    public MutationGui gui() { return gui; }
    public DesignerGui designer() { return designer; }
    public AbilityGui abilityGui() { return abilityGui; }
    public SpawnConditionService conditions() { return conditions; }
    public CustomizationService customization() { return customization; }
    public AbilityProfileManager abilityProfiles() { return abilityProfiles; }
    public CustomAbilityService customAbilities() { return customAbilities; }
    public AbilityComposerGui composerGui() { return composerGui; }
    public PhaseComposerGui phaseComposerGui() { return phaseComposerGui; }
    public EncounterDirector encounters() { return encounters; }
    public EncounterExperienceService encounterExperience() { return encounterExperience; }
    public EncounterGui encounterGui() { return encounterGui; }
    public void incrementMutationAttempts() { attempts++; }
    public void incrementMutatedEntities() { mutated++; }
    public void incrementRewardsGranted() { rewardsGranted++; }
    public long getMutationAttempts() { return attempts; }
    public long getMutatedEntities() { return mutated; }
    public long getRewardsGranted() { return rewardsGranted; }
}
