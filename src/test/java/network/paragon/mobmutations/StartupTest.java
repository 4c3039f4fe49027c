/*
 * Checks the plugin's startup and shutdown through the inherited harness: dataFile gives a file
 * under the plugin's data folder, server.output holds the printed lines, and console.run sends a
 * console command.
 */
package network.paragon.mobmutations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartupTest extends PluginTest {
    /** Job 1: enable copies the seven default files and logs the version and mutation count. */
    @Test void enableCopiesDefaultsAndLogs() {
        for (String file : List.of("config.yml", "mobs.yml", "mutations.yml", "rewards.yml", "messages.yml", "bosses.yml", "abilities.yml")) {
            assertTrue(dataFile(file).isFile(), file);
        }
        assertTrue(server.output.contains("[MobMutations] MobMutations 1.3.0 enabled | 7 mutations | Free Edition."), server.output.toString());
    }

    /** Job 2: disable saves player-progress.yml. */
    @Test void disableSavesProgress() {
        // Deleting the copy left by enable, or finding none, means the later isFile passes only if
        // stop writes the file.
        assertTrue(dataFile("player-progress.yml").delete() || !dataFile("player-progress.yml").exists());
        console.run("stop");
        assertTrue(dataFile("player-progress.yml").isFile());
    }
}
