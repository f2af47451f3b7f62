/*
 * End-to-end tests that run the MIDlet in an emulator through the Phone helper. They press keys,
 * wait for numbered screens and round stages, and read game state by reflection through phone.stat
 * and phone.emu.field. One test checks that the More games row makes a platform request for the
 * JAD's catalogue URL and ends the MIDlet. Two tests start a second phone on the same record
 * directory to check what exit saved. Another interrupts the game with a different Displayable and
 * with pauseApp and startApp, and one types keypad codes during a round. stop() ends each test's
 * phone so the next test starts a fresh one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.microemu.MIDletBridge;
import org.junit.After;
import org.junit.Test;

/** Saving across a restart, the More games link, pause and the keypad codes. */
public class SaveTest {
    private Phone phone;

    @After
    public void stop() {
        // phone is still null if the constructor failed.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void moreGamesOpensTheCatalogueAndEndsTheMidlet() throws Exception {
        Map<String, String> jad = new HashMap<String, String>();
        // The JAD property that holds the catalogue address; the test server never has to exist.
        jad.put("UNITYGAMECATALOGURL", "http://localhost/catalogue");
        phone = new Phone(jad, null).toMenu();
        // Three DOWN presses from the menu reach the More games row. FIRE then opens screen (5,
        // 10), where the left soft key confirms.
        for (int i = 0; i < 3; i++) {
            phone.key(Emulator.DOWN);
        }
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 10);
        phone.key(Emulator.SOFT_LEFT);
        // Polls until the emulator's current MIDlet is no longer the game.
        Emulator.waitFor("the MIDlet ends", 10000, () -> phone.emu.currentMIDlet() != phone.emu.midlet());
        // Exactly one platform request is made, and it carries the JAD's URL.
        assertEquals(Collections.singletonList("http://localhost/catalogue"), phone.emu.platformRequests);
    }

    @Test
    public void aSavedGameContinuesAfterARestart() throws Exception {
        // A fresh temporary directory holds the record stores. Both phones get it, so the second
        // reads what the first wrote.
        File records = Files.createTempDirectory("records").toFile();
        phone = new Phone(new HashMap<String, String>(), records).toMenu().newGame("23");
        phone.firstQuestion();
        phone.answer(true);
        phone.waitStage(1, 3);
        phone.emu.tap(Emulator.RIGHT);
        phone.emu.tap(Emulator.FIRE);
        phone.waitStage(1, 2);
        // The banked amount must be above zero for the restart comparison to prove anything.
        int banked = phone.bank();
        assertTrue(banked > 0);
        // quit from the in-game menu, then exit: the game is saved
        phone.quit();
        phone.exit();
        // Copies are taken because these are the game's own arrays, which may change before the
        // comparison.
        int[] contestants = ((int[]) phone.stat("unnamed.GameText", "records")).clone();
        byte[] characters = ((byte[]) phone.stat("unnamed.GameText", "charIndex")).clone();
        phone.stop();
        // the same records after a restart, and Continue starts round 1 again with them
        phone = new Phone(new HashMap<String, String>(), records).toMenu();
        // Before any key is pressed, the arrays already equal the saved ones, so loading happens
        // on the way to the menu.
        assertArrayEquals(contestants, (int[]) phone.stat("unnamed.GameText", "records"));
        assertEquals(banked, phone.bank());
        assertArrayEquals(characters, (byte[]) phone.stat("unnamed.GameText", "charIndex"));
        // FIRE opens the Play screen (5, 6), and FIRE again takes its first row, Continue.
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 6);
        phone.key(Emulator.FIRE);
        phone.waitStage(1, 0);
        assertArrayEquals(characters, (byte[]) phone.stat("unnamed.GameText", "charIndex"));
        // The player's name is checked through playerNameIndex into stringTable, set by the
        // newGame("23") choice before the restart.
        assertEquals("AD", ((String[]) phone.stat("unnamed.GameText", "stringTable"))[
                ((Number) phone.emu.field("playerNameIndex")).intValue()]);
    }

    private int clock() {
        // Reads timers[1], the round clock, in milliseconds: the code that adds 900 s shows up as
        // more than 800000, and it reads -1 after a round restarts.
        return ((int[]) phone.emu.field("timers"))[1];
    }

    /** Another screen comes up over the game (a call, say), then the game's screen again. */
    private void interrupt(boolean back) {
        Display display = Display.getDisplay(phone.emu.midlet());
        // Making a Form current takes the game's canvas off the display, and making the game
        // current again brings it back.
        display.setCurrent(back ? (Displayable) phone.emu.game() : new Form("Call"));
    }

    @Test
    public void anInterruptionPausesTheTitleScreensAndTheRound() throws Exception {
        phone = new Phone(new HashMap<String, String>(), null);
        phone.waitScreen(5, 1);
        phone.key(Emulator.SOFT_RIGHT);
        // The right soft key leads from the first screen to the licensor screen (5, 4).
        phone.waitScreen(5, 4);
        // on the licensor screen: the pause screen, and a key goes back
        interrupt(false);
        // Screen (12, 2) is the pause screen.
        phone.waitScreen(12, 2);
        interrupt(true);
        // A key returns to the licensor screen, and two more presses step through (5, 3) to the
        // menu (5, 5).
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 4);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 3);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 5);
        phone.newGame("23").firstQuestion();
        // in a round: the in-game menu comes up and the round's clock stands still
        interrupt(false);
        phone.waitScreen(7, 44);
        int stopped = clock();
        // The clock holds the same value for a whole second while the in-game menu is up.
        Thread.sleep(1000);
        assertEquals(stopped, clock());
        interrupt(true);
        phone.key(Emulator.SOFT_RIGHT);
        // State 8 is the round. The clock must fall more than 300 ms below the stopped value to
        // show it is running again.
        Emulator.waitFor("the clock runs", 5000, () -> phone.state() == 8 && clock() < stopped - 300);
        // the MIDlet paused by the phone: the game stops with the in-game menu up, then goes on
        MIDletBridge.getMIDletAccess().pauseApp();
        phone.waitScreen(7, 44);
        int frames = (Integer) phone.emu.field("frameCount");
        Thread.sleep(500);
        // frameCount does not change over 500 ms while the MIDlet is paused.
        assertEquals(frames, phone.emu.field("frameCount"));
        MIDletBridge.getMIDletAccess().startApp();
        // After startApp, frames advance again.
        Emulator.waitFor("frames", 5000, () -> !phone.emu.field("frameCount").equals(frames));
        phone.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("back in the round", 5000, () -> phone.state() == 8);
    }

    @Test
    public void keypadCodesInARoundTakeEffectAndAWrongOneDoesNothing() throws Exception {
        phone = new Phone(new HashMap<String, String>(), null).toMenu().newGame("23");
        phone.firstQuestion();
        int before = clock();
        phone.keys("#8464");
        Thread.sleep(300);
        // A code the game does not know leaves the clock where it was, or lower as time passes.
        assertTrue(clock() <= before);
        // the clock code adds 900 s
        phone.keys("#8463");
        // 900 s is 900000 ms; the lower bound of 800000 allows for the time the clock runs
        // meanwhile.
        Emulator.waitFor("more time", 5000, () -> clock() > before + 800000);
        // the top prize is banked
        int[] rungs = (int[]) phone.stat("unnamed.GameScreen", "prizeValues");
        // The last rung of the current ladder is at index prizeOffset plus ladderSize minus 1 in
        // prizeValues.
        int top = rungs[((Number) phone.stat("unnamed.GameScreen", "prizeOffset")).intValue()
                + ((Number) phone.stat("unnamed.GameScreen", "ladderSize")).intValue() - 1];
        phone.keys("#2663");
        Emulator.waitFor("top prize", 5000, () -> phone.bank() == top);
        // the memory lines
        phone.keys("#2006");
        Emulator.waitFor("memory lines", 5000, () -> ((char[][]) phone.emu.field("debugLines"))[1] != null);
        // the round starts again
        phone.keys("#7336");
        phone.waitStage(1, 0);
        assertEquals(0, phone.bank());
        // A restarted round has nothing banked, and its clock is unset at -1.
        assertEquals(-1, clock());
        // the debug entry: a code, then '#', then a number
        phone.keys("#7425");
        // debugInputStep reaches 2 once the entry code has been taken.
        Emulator.waitFor("debug entry", 5000, () -> ((Number) phone.stat("unnamed.GameScreen", "debugInputStep")).intValue() == 2);
        // The digits before '#' become debugCode (42), and the digits after it become debugNumber
        // (7).
        phone.keys("42#7");
        Emulator.waitFor("debug number", 5000, () -> ((Number) phone.stat("unnamed.GameScreen", "debugNumber")).longValue() == 7);
        assertEquals(42, ((Number) phone.stat("unnamed.GameScreen", "debugCode")).intValue());
        // the stored account is forgotten
        java.lang.reflect.Field account = phone.emu.game().getClass().getDeclaredField("accountName");
        account.setAccessible(true);
        // A non-null account name is set first so that clearing it can be seen.
        account.set(phone.emu.game(), "someone".toCharArray());
        phone.keys("#3000");
        Emulator.waitFor("account forgotten", 5000, () -> phone.emu.field("accountName") == null);
    }

    @Test
    public void aRecordSavedBeforeAnyGameReadsBackInStep() throws Exception {
        // A new directory, so the save happens before any game has been played.
        File records = Files.createTempDirectory("records").toFile();
        phone = new Phone(new HashMap<String, String>(), records).toMenu();
        // no contestants yet: their blocks are empty, and the fields after them still read back
        short[] asked = (short[]) phone.stat("unnamed.GameScreen", "missedQuestions");
        for (short i = 0; i < asked.length; i++) {
            // The live array is filled with 1..n, a pattern unlike the zeros it starts with, so
            // exit saves these values.
            asked[i] = (short) (i + 1);
        }
        short[] expected = asked.clone();
        phone.exit();
        phone.stop();
        phone = new Phone(new HashMap<String, String>(), records).toMenu();
        // Getting the same values back shows that the fields after the empty contestant blocks are
        // read at the right offsets.
        assertArrayEquals(expected, (short[]) phone.stat("unnamed.GameScreen", "missedQuestions"));
    }
}
