/*
 * Tests the ranks plugin end to end: each test builds a Server on a fresh JUnit temp folder, loads
 * the plugin from the test classpath through start, and then drives it with console lines through
 * run. It checks the lines the server printed, or the files in the plugin's data folder. start has
 * to come before run or printed, because both read the server field it sets. Tests that need a
 * player online before enabling, or a file before loading, build the Server or write the file
 * themselves first. The paths from data and write point at plugins/RivuletRanks, the folder
 * Server.load derives from the name in plugin.yml. A second start in one test reads the same
 * folder again, which is how the restart test sees players.yml persist.
 */
package de.talnevia.ranks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plugin through the stand-in server, loaded from its own plugin.yml, config.yml and
 * ranks.yml as the console start loads it, and reads back what the server printed and wrote.
 */
final class TalneviaRanksPluginTest {
    /**
     * Rank a inherits b and the undefined name fehlt, and b inherits a back, so collecting
     * permissions has to stop on the cycle and warn about the undefined parent.
     */
    private static final String CYCLIC_RANKS = "default-rank: a\nranks:\n"
            + "  a: {permissions: [p.a], inherits: [b, fehlt]}\n  b: {permissions: [p.b], inherits: [a]}\n";
    /**
     * default-rank names a rank that the ranks section does not define; both the enable test and
     * the reload test expect loading to fail on it.
     */
    private static final String NO_DEFAULT_RANKS = "default-rank: fehlt\nranks:\n  a: {}\n";

    /**
     * JUnit hands each test a new empty folder, so config files and players.yml never carry over
     * from one test to another.
     */
    @TempDir
    File folder;
    private Server server;

    private Server start() throws Exception {
        this.server = new Server(this.folder);
        this.server.load(this.getClass().getClassLoader());
        return this.server;
    }

    private Path data(String name) {
        return this.folder.toPath().resolve("plugins/RivuletRanks/" + name);
    }

    private void write(String name, String content) throws IOException {
        Files.createDirectories(this.data(name).getParent());
        Files.writeString(this.data(name), content);
    }

    /** Runs a console line and returns the lines it printed. */
    private List<String> run(String line) {
        // subList is only a view of the growing output list, so copying it freezes exactly the
        // lines printed while this one console line ran.
        int before = this.server.output.size();
        this.server.console(line);
        return List.copyOf(this.server.output.subList(before, this.server.output.size()));
    }

    private void printed(String line) {
        assertTrue(this.server.output.contains(line), () -> line + " missing in " + this.server.output);
    }

    // Jobs

    @Test
    void enableWritesDefaultsKeepsExistingFilesAndAppliesOnlinePlayers() throws Exception {
        // Written before loading, so the test can check that the plugin keeps an existing
        // config.yml instead of replacing it with its default.
        this.write("config.yml", "format:\n  tab: \"<name>!\"\n");
        this.server = new Server(this.folder);
        // Alice is online before load, so the plugin must apply ranks to players already online
        // when it enables; her tab line with the custom format proves it.
        this.server.join("Alice");
        this.server.load(this.getClass().getClassLoader());

        assertTrue(Files.exists(this.data("ranks.yml")));
        assertEquals("format:\n  tab: \"<name>!\"\n", Files.readString(this.data("config.yml")));
        this.printed("[INFO] [RivuletRanks] Rivulet Ranks wurde mit 3 Rängen geladen.");
        this.printed("Alice (Tabliste): Alice!");
        assertTrue(this.server.getPlayerExact("Alice").hasPermission("rivuletranks.list"));
        assertEquals(List.of("Unbekannter Unterbefehl."), this.run("rank foo"));
    }

    @Test
    void disableAndQuitRemovePermissions() throws Exception {
        this.start();
        Player alice = this.server.join("Alice");
        Player bob = this.server.join("Bob");
        // Only Bob quits: his permissions go, while Alice keeps hers until stop disables the
        // plugin.
        this.run("quit Bob");
        assertFalse(bob.hasPermission("rivuletranks.info"));
        assertTrue(alice.hasPermission("rivuletranks.info"));

        this.server.stop();
        assertFalse(alice.hasPermission("rivuletranks.info"));
    }

    @Test
    void rankAlonePrintsUsage() throws Exception {
        this.start();
        assertEquals(List.of("/rank <set|remove|info|list|reload>"), this.run("rank"));
    }

    @Test
    void setStoresRefreshesOnlineAndAcceptsOfflinePlayers() throws Exception {
        this.start();
        Player alice = this.server.join("Alice");
        // Bob joins and quits through console lines so the server records him as having played,
        // which lets set accept him while he is offline.
        this.run("join Bob");
        this.run("quit Bob");

        // Upper-case TEAM still finds rank team, and the online player's tab name is refreshed
        // before the confirmation is printed.
        assertEquals(List.of("Alice (Tabliste): [Team] Alice", "[Ränge] Alice hat jetzt den Rang Team."),
                this.run("rank set Alice TEAM"));
        assertTrue(alice.hasPermission("rivuletranks.reload"));
        assertEquals(List.of("[Ränge] Bob hat jetzt den Rang VIP."), this.run("rank set Bob vip"));
        // The stored entry has the name followed by the rank, both nested two levels deep in
        // players.yml.
        assertTrue(Files.readString(this.data("players.yml")).contains("name: Bob\n    rank: vip"));
    }

    @Test
    void removeReturnsToDefaultRank() throws Exception {
        this.start();
        Player alice = this.server.join("Alice");
        this.run("rank set Alice team");

        assertEquals(List.of("Alice (Tabliste): Alice", "[Ränge] Alice hat wieder den Standardrang."),
                this.run("rank remove Alice"));
        assertFalse(alice.hasPermission("rivuletranks.set"));
        // Removing writes the default rank spieler for Alice rather than leaving her old rank in
        // the file.
        assertTrue(Files.readString(this.data("players.yml")).contains("rank: spieler"));
    }

    @Test
    void infoShowsOwnOrNamedRank() throws Exception {
        this.start();
        this.server.join("Alice");
        this.run("rank set Alice vip");

        // With no name, info reports the sender's own rank; a player's lines come back prefixed
        // with the player's name and "> ".
        assertEquals(List.of("Alice> [Ränge] Alice hat den Rang VIP."), this.run("as Alice rank info"));
        assertEquals(List.of("[Ränge] Alice hat den Rang VIP."), this.run("rank info Alice"));
    }

    @Test
    void listShowsHighestWeightFirst() throws Exception {
        this.start();
        assertEquals(List.of("Verfügbare Ränge:", "• Team (team, Gewicht 100)", "• VIP (vip, Gewicht 10)",
                "• Spieler (spieler, Gewicht 0)"), this.run("rank list"));
    }

    @Test
    void reloadReadsFilesAgainAndReportsFailure() throws Exception {
        this.start();
        this.server.join("Alice");
        // Rewritten while the plugin runs; nothing changes until rank reload reads the file again.
        this.write("config.yml", "format:\n  tab: \"<name>*\"\n");

        // The new config.yml has no messages, so the message key itself is shown.
        assertEquals(List.of("Alice (Tabliste): Alice*", "reloaded"), this.run("rank reload"));

        this.write("ranks.yml", NO_DEFAULT_RANKS);
        assertEquals(List.of("Neuladen fehlgeschlagen: Der Standardrang 'fehlt' existiert nicht."),
                this.run("rank reload"));
        // The ranks loaded before stay, so a player without a stored rank still gets the default.
        assertEquals(List.of("Bob (Tabliste): Bob*"), this.run("join Bob"));
    }

    @Test
    void tabCompletion() throws Exception {
        this.start();
        this.server.join("Alice");

        // Each completion list is printed through its toString, so the expected lines are
        // bracketed and comma separated; "re" leaves only the subcommands starting with it.
        assertEquals(List.of("[reload, remove]"), this.run("complete rank re"));
        // The trailing space becomes an empty last argument, which offers the online player names.
        assertEquals(List.of("[Alice]"), this.run("complete rank info "));
        // Rank ids come back as spieler, team, vip, not in the weight order that rank list uses.
        assertEquals(List.of("[spieler, team, vip]"), this.run("complete rank set Alice "));
    }

    @Test
    void joinCollectsInheritedPermissionsThroughSeveralLevels() throws Exception {
        this.start();
        // Rejoining checks that the stored team rank is applied again on join, including
        // rivuletranks.list, which the default rank also grants.
        this.run("join Alice");
        this.run("rank set Alice team");
        this.run("quit Alice");

        assertEquals(List.of("Alice (Tabliste): [Team] Alice"), this.run("join Alice"));
        assertTrue(this.server.getPlayerExact("Alice").hasPermission("rivuletranks.list"));
    }

    @Test
    void chatRendersPrefixMarkupButShowsNameAndMessageLiterally() throws Exception {
        this.start();
        this.server.join("Alice");
        // A name that looks like markup checks that player names are shown literally, both in the
        // tab list and as chat sender.
        this.server.join("<i>Eve");
        this.run("rank set Alice team");

        // The console gets the first line, then each online player in join order; Alice's prefix
        // markup is rendered, while her name and message keep their tags as text.
        assertEquals(List.of("[Team] Alice » hallo <b>welt", "Alice> [Team] Alice » hallo <b>welt",
                "<i>Eve> [Team] Alice » hallo <b>welt"), this.run("chat Alice hallo <b>welt"));
        this.printed("<i>Eve (Tabliste): <i>Eve");
        // Element 0 is the console's line; a player with the default rank gets no prefix.
        assertEquals("<i>Eve » <b>hi", this.run("chat <i>Eve <b>hi").get(0));
    }

    @Test
    void ranksSurviveRestartAndBrokenEntriesFallBack() throws Exception {
        this.start();
        this.server.join("Alice");
        this.server.join("Bob");
        this.run("rank set Alice team");
        this.run("rank set Bob vip");
        this.server.stop();
        // Every vip in the file becomes weg, a rank that is not defined, and an entry whose key is
        // no UUID is appended with the same indentation as the existing entries.
        this.write("players.yml", Files.readString(this.data("players.yml")).replace("vip", "weg")
                + "  kaputt:\n    rank: team\n");

        this.start();
        this.printed("[WARNING] [RivuletRanks] Ungültige UUID in players.yml: kaputt");
        assertEquals(List.of("Alice (Tabliste): [Team] Alice"), this.run("join Alice"));
        // Bob's undefined stored rank falls back to the default, so his tab name has no prefix.
        assertEquals(List.of("Bob (Tabliste): Bob"), this.run("join Bob"));
    }

    // Loading and permissions

    @Test
    void missingDefaultRankDisablesThePlugin() throws Exception {
        this.write("ranks.yml", NO_DEFAULT_RANKS);
        this.start();

        this.printed("[SEVERE] [RivuletRanks] Rivulet Ranks konnte nicht geladen werden: "
                + "Der Standardrang 'fehlt' existiert nicht.");
        // The failed enable leaves the plugin disabled, so the server no longer finds its rank
        // command.
        assertEquals(List.of("Unbekannter Befehl: rank"), this.run("rank list"));
    }

    @Test
    void cyclicInheritanceEndsAndUnknownParentIsWarned() throws Exception {
        this.write("ranks.yml", CYCLIC_RANKS);
        this.start();
        Player alice = this.server.join("Alice");

        // Both permissions arrive although a and b inherit each other, so the inheritance walk has
        // ended rather than looping.
        assertTrue(alice.hasPermission("p.a") && alice.hasPermission("p.b"));
        this.printed("[WARNING] [RivuletRanks] Rang 'a' erbt unbekannten Rang 'fehlt'.");
    }

    // Command checks

    @Test
    void commandChecksRejectBadInput() throws Exception {
        this.start();
        this.server.join("Alice");
        this.server.join("Bob");

        // Alice has the default rank, which lacks the permission to set ranks and to query another
        // player's rank, though it allows her own info.
        assertEquals(List.of("Alice> [Ränge] Dazu fehlt dir die Berechtigung."), this.run("as Alice rank set Bob team"));
        assertEquals(List.of("Alice> [Ränge] Dazu fehlt dir die Berechtigung."), this.run("as Alice rank info Bob"));
        assertEquals(List.of("Benutzung: /rank set <Spieler> <Rang>"), this.run("rank set Alice"));
        assertEquals(List.of("Benutzung: /rank remove <Spieler>"), this.run("rank remove"));
        assertEquals(List.of("Benutzung: /rank info <Spieler>"), this.run("rank info"));
        // Zoe never joined, so she is neither online nor known as having played.
        assertEquals(List.of("[Ränge] Der Spieler Zoe wurde nicht gefunden."), this.run("rank set Zoe team"));
        assertEquals(List.of("[Ränge] Den Rang gott gibt es nicht."), this.run("rank set Alice gott"));
    }
}
