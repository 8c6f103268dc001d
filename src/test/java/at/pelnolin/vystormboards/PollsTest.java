/*
 * Runs the polls and guestbooks of the boards plugin end to end on a TestServer and checks the
 * text each command prints. Each test calls start, which writes boards.yml and, if given,
 * config.yml, polls.yml and guestbooks.yml into a fresh plugin folder, boots the server and builds
 * a stone wall behind the board. Console commands and players' actions (join, look, use, press,
 * wait) go through run, which returns the output as one string. The file checks after each try
 * block read what the server wrote by the time it closed. POSTER's %s slot holds the console
 * command of the ann click, so one test can give that click a failing command and later a working
 * one.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Polls, deadlines, guestbooks, vote and guestbook clicks and the %boards_…% placeholders, as a server runs them. */
class PollsTest {
    /** A 2x1 board on the wall z=0: the left tile votes for bob, the right one for ann. */
    private static final String POSTER = """
            boards:
              poster:
                world: world
                x: 0
                y: 65
                z: 1
                facing: SOUTH
                width: 2
                elements:
                - {type: text, x: 4, y: 4, size: 12, text: 'Bob {votes:mayor:bob}'}
                - {type: top, source: 'objective:kills', x: 4, y: 30, width: 120, rows: 5}
                clicks:
                - {x: 0, width: 128, vote: 'mayor:bob', label: 'Bob the Builder'}
                - {x: 128, width: 128, vote: 'mayor:ann', id: ann, as: console, command: '%s'}
            """;
    /**
     * Same 2x1 wall as POSTER, but with no elements and both tiles as guestbook clicks: the left
     * tile writes to guests and the right tile to Other.
     */
    private static final String BOOK = """
            boards:
              book:
                world: world
                x: 0
                y: 65
                z: 1
                facing: SOUTH
                width: 2
                clicks:
                - {x: 0, width: 128, guestbook: guests}
                - {x: 128, width: 128, guestbook: Other}
            """;
    /**
     * Positions and view angles for look, standing in front of the left tile (x 0.5) or the right
     * tile (x 1.5), a few blocks south of the board at z 1.
     */
    private static final String LEFT = "0.5 64 3.5 180 0", RIGHT = "1.5 64 3.5 180 0";

    /**
     * A new folder for each test, used as the server root, so no data from one test reaches
     * another.
     */
    @TempDir
    Path dir;

    /**
     * A null config, polls or books argument leaves that file unwritten, so the plugin starts with
     * its own defaults for it.
     */
    private TestServer start(String boards, String config, String polls, String books) throws IOException {
        Path data = Files.createDirectories(dir.resolve("plugins/VystormBoards"));
        Files.writeString(data.resolve("boards.yml"), boards);
        if (config != null) Files.writeString(data.resolve("config.yml"), config);
        if (polls != null) Files.writeString(data.resolve("polls.yml"), polls);
        if (books != null) Files.writeString(data.resolve("guestbooks.yml"), books);
        TestServer server = TestServer.start(dir);
        // Fills x -2..5, y 64..68 at z 0 with stone, which covers both board columns, so the board
        // at z 1 facing south has blocks behind it.
        server.run("fill -2 64 0 5 68 0 STONE");
        return server;
    }

    /**
     * Derives the offline-mode UUID, a type-3 UUID of "OfflinePlayer:" plus the name, so IDs
     * written into polls.yml or guestbooks.yml match players who join by that name.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes name and choice pairs. For example, votes("Bea", "ann") gives "polls:\n  mayor:\n
     * votes:\n      <Bea's UUID>: ann\n". An odd number of arguments makes choices[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static String votes(String... choices) {
        StringBuilder yaml = new StringBuilder("polls:\n  mayor:\n    votes:\n");
        for (int i = 0; i < choices.length; i += 2) yaml.append("      ").append(id(choices[i])).append(": ").append(choices[i + 1]).append('\n');
        return yaml.toString();
    }

    @Test
    void pollListShowCloseOpenAndConfirmedReset() throws IOException {
        // An empty %s gives the ann click an empty command. The seeded votes are 2 for ann and 1
        // for bob, so 3 in total.
        try (var s = start(POSTER.formatted(""), null, votes("Bea", "ann", "Cy", "ann", "Dan", "bob"), null)) {
            s.run("join Alex op");
            // Lists all polls, shows mayor in detail, then asks for "may", which is not a poll
            // name and must not match by prefix.
            String shown = s.run("run Alex boards poll", "run Alex boards poll mayor", "run Alex boards poll may");
            assertTrue(shown.contains("[Alex] - mayor: 3 votes, open [/boards poll mayor]"), shown);
            // 2 of 3 votes is 66.7%, printed as 67%, and the 10-character bar fills 7 places.
            // Bob's line uses the click's label "Bob the Builder", while ann has no label and
            // shows as its id.
            assertTrue(shown.contains("[Alex] ann: 2 (67%) |||||||..."), shown);
            assertTrue(shown.contains("[Alex] Bob the Builder: 1 (33%) |||......."), shown);
            assertTrue(shown.contains("[/boards poll mayor close] [/boards poll mayor reset]"), shown);
            // An unknown poll name prints the list of existing polls so the user can pick one.
            assertTrue(shown.contains("There is no poll may.") && shown.contains("[Alex] mayor [/boards poll mayor]"), shown);
            String closed = s.run("run Alex boards poll mayor close", "run Alex boards poll");
            assertTrue(closed.contains("Poll mayor is closed.") && closed.contains("mayor: 3 votes, closed"), closed);
            assertTrue(s.run("run Alex boards poll mayor open").contains("Poll mayor is open."));
            // reset without confirm only asks, so the list right after it still counts 3 votes.
            String ask = s.run("run Alex boards poll mayor reset", "run Alex boards poll");
            assertTrue(ask.contains("Remove all 3 votes of poll mayor? [Confirm] [/boards poll mayor reset confirm]"), ask);
            assertTrue(ask.contains("mayor: 3 votes, open"), ask);
            assertTrue(s.run("run Alex boards poll mayor reset confirm").contains("Removed 3 votes of poll mayor."));
        }
        // After the confirmed reset the saved poll keeps an empty votes map.
        assertTrue(Files.readString(dir.resolve("plugins/VystormBoards/polls.yml")).contains("votes: {}"));
    }

    @Test
    void deadlineShowSetDialogClearAndRefusals() throws IOException {
        // No polls.yml is written, yet mayor exists because the POSTER clicks vote in it, while
        // nopoll does not exist.
        try (var s = start(POSTER.formatted(""), null, null, null)) {
            s.run("join Alex op");
            // The past date and the unparsable "soon" each print the future-date refusal. "nopoll"
            // is refused as an unknown poll, not for its date.
            String out = s.run("boards deadline mayor", "boards deadline mayor 2099-01-31T18:00",
                    "boards deadline mayor 2001-01-31T18:00", "boards deadline mayor soon", "boards deadline nopoll 2099-01-01");
            assertTrue(out.contains("Poll mayor has no deadline.") && out.contains("Poll mayor closes at 2099-01-31T18:00"), out);
            // With limit -1, split keeps trailing empty parts, so 3 pieces means the refusal text
            // occurs exactly twice.
            assertTrue(out.split("Give a future date and time", -1).length == 3, out);
            assertTrue(out.contains("There is no poll nopoll."), out);
            // set opens a dialog, and pressing button 1 submits the text field with the given
            // value.
            String dialog = s.run("run Alex boards deadline mayor set", "press Alex 1 value=2098-05-01T12:30");
            assertTrue(dialog.contains("[Alex] dialog: Poll deadline") && dialog.contains("[Alex] Poll mayor closes at 2098-05-01T12:30"), dialog);
            assertTrue(s.run("boards deadline mayor clear").contains("Poll mayor has no deadline."));
            // Truncating to seconds keeps fractions out of the ISO text. The wait that follows
            // lets the deadline pass, and the poll then lists as closed.
            String soon = LocalDateTime.now().plusSeconds(2).truncatedTo(ChronoUnit.SECONDS).toString();
            s.run("boards deadline mayor " + soon, "wait 80");
            assertTrue(s.run("boards poll").contains("mayor: 0 votes, closed"));
        }
    }

    @Test
    void guestbookListPagesRemoveAndClear() throws IOException {
        // Entry i has id ...00i and time i. The expected output lists the largest time (Entry 9)
        // as #1, so entries are ordered newest first.
        StringBuilder books = new StringBuilder("guestbooks:\n  guests:\n");
        for (int i = 9; i >= 1; i--) {
            // Eleven zeros plus one digit fill the UUID's last 12-digit group, so this only works
            // while i stays between 1 and 9.
            books.append("  - {id: 00000000-0000-0000-0000-00000000000").append(i).append(", player: ").append(id("Bea"))
                    .append(", name: Bea, text: 'Entry ").append(i).append("', time: ").append(i).append("}\n");
        }
        try (var s = start(BOOK, null, null, books.toString())) {
            s.run("join Alex op");
            String page = s.run("run Alex boards guestbook", "run Alex boards guestbook guests");
            assertTrue(page.contains("[Alex] - guests: 9 entries [/boards guestbook guests]"), page);
            assertTrue(page.contains("[Alex] #1 Bea: Entry 9 [Remove] [/boards guestbook guests remove 00000000-0000-0000-0000-000000000009]"), page);
            // The first page holds eight entries: #8 is Entry 2, #9 is absent and a link leads to
            // page 2.
            assertTrue(page.contains("#8 Bea: Entry 2") && !page.contains("#9") && page.contains("[/boards guestbook guests page 2]"), page);
            String second = s.run("run Alex boards guestbook guests page 2");
            assertTrue(second.contains("#9 Bea: Entry 1") && !second.contains("#8") && second.contains("[/boards guestbook guests page 1]"), second);
            // remove first opens a dialog quoting the entry, and button 1 confirms the removal.
            String removed = s.run("run Alex boards guestbook guests remove 00000000-0000-0000-0000-000000000005", "press Alex 1");
            assertTrue(removed.contains("#5 Bea: Entry 5") && removed.contains("[Alex] Removed entry 5 from guests."), removed);
            assertTrue(s.run("boards guestbook guests remove nothing").contains("Entry nothing is not in the guestbook guests."));
            // Eight entries remain after one of the nine was removed.
            assertTrue(s.run("boards guestbook guests clear").contains("Removed 8 entries from guests."));
            // A guestbook emptied by clear is no longer listed at all.
            assertTrue(s.run("boards guestbook").contains("No guestbooks yet."));
        }
    }

    @Test
    void voteClickConfirmsLocksRefusesAndRetriesFailedReward() throws IOException {
        // Kept so the test can rewrite boards.yml while the server runs and then reload it.
        Path boards = dir.resolve("plugins/VystormBoards/boards.yml");
        // The ann click gets the command "nosuchcommand {player}", whose reward fails.
        // allow-change false makes every vote final.
        try (var s = start(POSTER.formatted("nosuchcommand {player}"), "polls:\n  allow-change: false\n", null, null)) {
            // Bea aims at the bob tile and Cy at the ann tile.
            s.run("join Bea", "join Cy", "look Bea " + LEFT, "look Cy " + RIGHT, "wait 2");
            String first = s.run("use Bea");
            // Because votes cannot change, the confirm dialog warns about this before the vote.
            assertTrue(first.contains("[Bea] dialog: Vote for Bob the Builder? The vote cannot be changed later."), first);
            assertTrue(s.run("press Bea 1").contains("[Bea] You voted for Bob the Builder in mayor."));
            // Bea first tries the ann tile and is refused by the lock, then tries bob again and is
            // told she already voted for bob.
            String locked = s.run("look Bea " + RIGHT, "use Bea", "look Bea " + LEFT, "use Bea");
            assertTrue(locked.contains("[Bea] You voted for Bob the Builder; votes cannot be changed."), locked);
            assertTrue(locked.contains("[Bea] You already voted for Bob the Builder."), locked);
            // Cy's vote is recorded although the reward command fails, and the failure shows to Cy
            // as "Not available".
            String failed = s.run("use Cy", "press Cy 1");
            assertTrue(failed.contains("[Cy] You voted for ann in mayor.") && failed.contains("[Cy] Not available"), failed);
            // Gives the ann click the working command "boards list", so Cy's next use can retry
            // the stored failed reward.
            Files.writeString(boards, POSTER.formatted("boards list"));
            s.run("boards reload", "wait 8");
            String retried = s.run("use Cy");
            // "Boards (1):" is output of boards list, which shows the retried reward ran. It also
            // ran only once, since no new failure message appears.
            assertTrue(retried.contains("Boards (1):") && !retried.contains("Not available"), retried);
            // Once the poll is closed, a new voter is refused before any dialog.
            s.run("boards poll mayor close", "join Dan", "look Dan " + LEFT, "wait 2");
            assertTrue(s.run("use Dan").contains("[Dan] The poll mayor is closed."));
        }
        String polls = Files.readString(dir.resolve("plugins/VystormBoards/polls.yml"));
        // Cy's vote survives shutdown, and the successful retry left no failed-rewards section.
        assertTrue(polls.contains(id("Cy") + ": ann") && !polls.contains("failed-rewards"), polls);
    }

    @Test
    void guestbookClickDialogCooldownsAndTooLongText() throws IOException {
        // Sets a 30-second cooldown across all guestbooks. The per-book cooldown is left at the
        // plugin's default.
        try (var s = start(BOOK, "guestbooks:\n  global-cooldown-seconds: 30\n", null, null)) {
            s.run("join Bea", "look Bea " + LEFT, "wait 2");
            assertTrue(s.run("use Bea").contains("[Bea] dialog: Guestbook"));
            // 61 characters is over the limit. The dialog reappears with the text still filled in,
            // as the next assertion checks.
            String tooLong = s.run("press Bea 1 value=" + "x".repeat(61));
            assertTrue(tooLong.contains("[Bea] That is too long; please shorten it."), tooLong);
            assertTrue(tooLong.contains("[Bea]   input value \"Your entry\" = \"" + "x".repeat(61) + "\""), tooLong);
            // Angle brackets are dropped and the spacing collapsed, so "Nice <b>place</b>" is
            // stored as "Nice b place /b".
            assertTrue(s.run("press Bea 1 value=Nice <b>place</b>").contains("[Bea] Thank you for your entry: Nice b place /b"));
            // The same book reports the longer per-book wait of about 60 seconds, the other book
            // the global 30 seconds. Neither use opens a dialog.
            String waits = s.run("wait 20", "use Bea", "look Bea " + RIGHT, "wait 2", "use Bea");
            assertTrue(waits.matches("(?s).*\\[Bea] You can write again in (59|60) seconds.*again in (29|30) seconds.*")
                    && !waits.contains("dialog"), waits);
        }
        String books = Files.readString(dir.resolve("plugins/VystormBoards/guestbooks.yml"));
        // Only the one accepted entry was saved, with no entry for the right-hand book.
        assertTrue(books.contains("name: Bea") && books.contains("text: Nice b place /b") && !books.contains("other"), books);
    }

    @Test
    void boardsPlaceholdersResolvedByCore() throws IOException {
        // One entry in guests, so entry 2 of that book resolves to empty text.
        String books = "guestbooks:\n  guests:\n  - {player: " + id("Bea") + ", name: Bea, text: Hi there, time: 1}\n";
        // Alex votes bob, and Bea, Cy and Dan vote ann: 4 votes in total, 1 for bob, and 3 of 4 =
        // 75% for ann.
        try (var s = start(POSTER.formatted(""), null, votes("Alex", "bob", "Bea", "ann", "Cy", "ann", "Dan", "ann"), books)) {
            // Bea has 12 kills and Alex 5. The wait gives the objective time to be sampled into
            // the ranking.
            s.run("join Alex op", "join Bea", "score kills Alex 5", "score kills Bea 12", "wait 30");
            String out = s.run("vcore parse Alex [%boards_votes_mayor%] [%boards_votes_mayor_bob%] [%boards_votes_percent_mayor_ann%]"
                    + " [%boards_vote_mayor%] [%boards_poll_open_mayor%] [%boards_guestbook_count_guests%]"
                    + " [%boards_guestbook_name_guests_1%] [%boards_guestbook_text_guests_1%] [%boards_guestbook_text_guests_2%]"
                    + " [%boards_rank_objective:kills%] [%boards_rank_value_kills%] [%boards_top_name_kills_1%]"
                    + " [%boards_top_value_objective_kills_2%] [%boards_board_count%] [%boards_votes_Bad!%]");
            // Read left to right: Alex's own vote is bob, the poll is open, Alex ranks 2nd in
            // kills with 5, and Bea is top. A source can be written with its "objective:" prefix,
            // without it, or with "_" in place of ":". A placeholder with an invalid poll name
            // stays as typed.
            assertTrue(out.contains("[4] [1] [75] [bob] [true] [1] [Bea] [Hi there] [] [2] [5] [Bea] [5] [1] [%boards_votes_Bad!%]"), out);
            s.run("boards poll mayor close");
            // After the poll closes, Bea's vote can still be read, and the open flag turns false.
            assertTrue(s.run("vcore parse Bea %boards_vote_mayor% %boards_poll_open_mayor%").contains("ann false"));
        }
    }
}
