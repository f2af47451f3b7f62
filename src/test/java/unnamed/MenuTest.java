/*
 * Starts the game under different .jad properties and record locations and walks its menus key by
 * key. Each test then checks screens, or game fields read through the emulator, by polling until
 * they match. Some tests write into the game's static arrays, which stat returns by reference, to
 * seed values that a later step must clear or keep. awardPointsArePaidOnce starts no emulator. It
 * calls GameScreen directly in the test's own class loader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** The start-up screens, the menus, the records, saving, pause and keypad codes. */
public class MenuTest {
    private Phone phone;

    @After
    public void stop() {
        // phone stays null in awardPointsArePaidOnce, which starts no emulator.
        if (phone != null) {
            phone.stop();
        }
    }

    private Phone start(Map<String, String> properties, File records) {
        phone = new Phone(properties, records);
        return phone;
    }

    @Test
    public void theSoundPromptAnswersByItselfAfterItsCountdown() throws Exception {
        // No key is pressed here, so the prompt has to close on its own within the 20 s wait.
        start(new HashMap<String, String>(), null).waitScreen(5, 1);
        // no key: the countdown runs out and the game goes on with the sound off
        Emulator.waitFor("licensor", 20000, () -> phone.screen() == 4);
        assertEquals(Boolean.FALSE, phone.emu.field("audioEnabled"));
    }

    @Test
    public void aRecordThatCannotBeSavedShowsTheStorageWarningThenGoesOn() throws Exception {
        // a plain file where the record stores' folder should be: nothing can be written
        File notAFolder = Files.createTempFile("records", ".txt").toFile();
        start(new HashMap<String, String>(), notAFolder).waitScreen(5, 1);
        // This is the same key toMenu uses to answer the sound prompt.
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 21);
        // SOFT_LEFT dismisses screen 21, and the start-up continues to screen 4, where pastTitles
        // also begins.
        phone.key(Emulator.SOFT_LEFT);
        phone.waitScreen(5, 4);
    }

    @Test
    public void optionsToggleTheSoundAndTheUnitsAndResetAsksFirst() throws Exception {
        start(new HashMap<String, String>(), null).toMenu();
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 8);
        // Sound starts off because toMenu answered the prompt with SOFT_RIGHT, so a FIRE on this
        // row turns it on.
        phone.key(Emulator.FIRE);
        Emulator.waitFor("sound on", 5000, () -> Boolean.TRUE.equals(phone.emu.field("audioEnabled")));
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        Emulator.waitFor("units", 5000, () -> Boolean.TRUE.equals(phone.stat("unnamed.GameScreen", "poundCurrency")));
        ((int[]) phone.stat("unnamed.GameScreen", "gameStats"))[0] = 5;
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        // The reset leads first to screen 26. The FIRE that follows confirms, and only after that
        // is the count back at 0.
        phone.waitScreen(5, 26);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 8);
        assertEquals(0, ((int[]) phone.stat("unnamed.GameScreen", "gameStats"))[0]);
    }

    @Test
    public void recordsShowStatisticsAndAwardsAndHelpAndAboutOpen() throws Exception {
        // MIDlet-Name is checked against appName on the last screen of this walk.
        Map<String, String> jad = new HashMap<String, String>();
        jad.put("MIDlet-Name", "Quiz Show");
        jad.put("MIDlet-Version", "1.0.0");
        jad.put("MIDlet-Vendor", "Unnamed");
        start(jad, null).toMenu();
        // Two DOWN presses from the main menu's starting cursor reach the records row.
        phone.key(Emulator.DOWN);
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 7);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 25);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 7);
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 23);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 24);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 23);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 7);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 5);
        // help: the menu, then its first topic
        for (int i = 0; i < 3; i++) {
            phone.key(Emulator.DOWN);
        }
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 13);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 14);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 13);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 5);
        for (int i = 0; i < 4; i++) {
            phone.key(Emulator.DOWN);
        }
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 16);
        assertEquals("Quiz Show", phone.emu.field("appName"));
    }

    @Test
    public void settingsAndStatisticsSurviveARestartAndExitEndsTheMidlet() throws Exception {
        File records = Files.createTempDirectory("records").toFile();
        start(new HashMap<String, String>(), records).waitScreen(5, 1);
        // sound on at the prompt
        phone.key(Emulator.SOFT_LEFT);
        phone.waitScreen(5, 4);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 3);
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 5);
        ((int[]) phone.stat("unnamed.GameScreen", "gameStats"))[3] = 42;
        ((boolean[]) phone.stat("unnamed.GameScreen", "awardFlags"))[5] = true;
        // exit: confirm, both records are saved and the MIDlet ends
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 17);
        phone.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the MIDlet ends", 10000, () -> Boolean.FALSE.equals(phone.emu.field("running")));
        // The first emulator is stopped here, because start replaces the field and @After then
        // stops only the second one.
        phone.stop();
        // The checks run at the sound prompt, before any key is pressed, so the values can only
        // come from the records loaded at start-up.
        start(new HashMap<String, String>(), records).waitScreen(5, 1);
        assertEquals(Boolean.TRUE, phone.emu.field("audioEnabled"));
        assertEquals(42, ((int[]) phone.stat("unnamed.GameScreen", "gameStats"))[3]);
        assertTrue(((boolean[]) phone.stat("unnamed.GameScreen", "awardFlags"))[5]);
    }

    @Test
    public void hidingTheScreenPausesAndAKeyResumes() throws Exception {
        start(new HashMap<String, String>(), null).toMenu();
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 6);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 5);
        // an interruption on the title screen shows the pause screen
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 17);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(5, 5);
        phone.emu.call("hideNotify");
        // The state is read after a fixed pause and must still be 5 after the hide.
        Thread.sleep(300);
        assertEquals(5, phone.state());
        phone.emu.call("showNotify");
        // After showNotify, FIRE opens the same screen 6 that it opened before the hide.
        phone.key(Emulator.FIRE);
        phone.waitScreen(5, 6);
    }

    @Test
    public void keypadCodesShowTheFrameRateAndAWrongCodeDoesNothing() throws Exception {
        start(new HashMap<String, String>(), null).toMenu();
        // The 300 ms sleep gives the game loop time to act on the code before the debug line is
        // checked to be still null.
        phone.keys("#1234");
        Thread.sleep(300);
        assertNull(((char[][]) phone.emu.field("debugLines"))[0]);
        phone.keys("#2005");
        Emulator.waitFor("frame rate line", 5000, () -> ((char[][]) phone.emu.field("debugLines"))[0] != null);
        phone.keys("#6736");
        // The two statics are boxed values, so equals compares their numbers.
        Emulator.waitFor("challenges unlocked", 5000, () -> phone.stat("unnamed.GameScreen", "unlockedChallenge")
                .equals(phone.stat("unnamed.GameScreen", "challengeCount")));
        assertNotNull(phone.stat("unnamed.GameScreen", "challengeTexts"));
    }

    @Test
    public void theInGameMenuTogglesTheSoundOpensHelpAndResumesTheRound() throws Exception {
        start(new HashMap<String, String>(), null).toMenu().newGame("23");
        // Stage 0 of round 1 is where firstQuestion waits before skipping the intro, so the
        // in-game menu opens from there.
        phone.waitStage(1, 0);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(7, 44);
        // the sound row turns the sound on and keeps its place
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        Emulator.waitFor("sound on", 5000, () -> Boolean.TRUE.equals(phone.emu.field("audioEnabled")));
        // help, and back to the in-game menu
        phone.key(Emulator.DOWN);
        phone.key(Emulator.FIRE);
        phone.waitScreen(7, 46);
        phone.key(Emulator.SOFT_RIGHT);
        phone.waitScreen(7, 44);
        phone.key(Emulator.SOFT_RIGHT);
        // State 8 is the one that waitStage requires during play.
        Emulator.waitFor("back in the round", 5000, () -> phone.state() == 8);
    }

    @Test
    public void awardPointsArePaidOnce() {
        boolean[] flags = GameScreen.awardFlags;
        // bankTotal is cleared so that the assertion below sees only what these two calls pay.
        GameScreen.bankTotal = 0;
        flags[3] = true;
        // The flag 14 places after award 3 is cleared before the calls and must be set after them.
        flags[3 + 14] = false;
        GameScreen.onGameLost();
        GameScreen.onGameLost();
        // If the prize were paid by both calls, bankTotal would be twice awardPrizes[3].
        assertEquals(GameScreen.awardPrizes[3], GameScreen.bankTotal);
        assertTrue(flags[17]);
    }
}
