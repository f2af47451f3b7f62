package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import org.junit.After;
import org.junit.Test;

/**
 * Starts the MIDlet as the emulator does and walks the start-up screens to the main menu with
 * the phone's keys.
 */
public class StartTest {
    private Emulator emu;

    @After
    public void stop() {
        // emu stays null when Emulator.start throws, and @After still runs.
        if (emu != null) {
            emu.stop();
        }
    }

    /**
     * Both values must hold at the same poll, within 20000 ms; the label names the pair that was
     * awaited.
     */
    private void waitFor(final int state, final int screen) {
        Emulator.waitFor("state " + state + " screen " + screen, 20000, () ->
                ((Integer) emu.call("peekState")) == state && ((Integer) emu.field("currentScreenId")) == screen);
    }

    @Test
    public void keysLeadFromTheLogoToTheMainMenu() {
        emu = Emulator.start("unnamed.MidletHolder", new HashMap<String, String>(), null, false);
        // the logo and loading bar, then the sound prompt with its countdown
        waitFor(5, 1);
        assertTrue((Integer) emu.field("splashCountdown") > 0);
        emu.tap(Emulator.SOFT_LEFT);
        // the licensor logo, then the licensor screen with its key prompt
        waitFor(5, 4);
        assertEquals(Boolean.TRUE, emu.field("audioEnabled"));
        emu.tap(Emulator.FIRE);
        // the title screen
        waitFor(5, 3);
        emu.tap(Emulator.FIRE);
        waitFor(5, 5);
        // openScreen sets the screen id first and the box last, holding the game's lock meanwhile
        synchronized (emu.game()) {
            assertEquals(-2, emu.invoke(emu.field("currentBox"), "getStyle"));
        }
    }

    @Test
    public void withoutKeysTheLicensorAndTitleScreensGoOnByThemselves() {
        emu = Emulator.start("unnamed.MidletHolder", new HashMap<String, String>(), null, false);
        waitFor(5, 1);
        // No key is pressed after this one, so screens 4, 3 and 5 must each be reached by their
        // own timeouts.
        emu.tap(Emulator.SOFT_RIGHT);
        // the licensor screen keeps blinking its prompt and still times out, then the title screen
        waitFor(5, 4);
        waitFor(5, 3);
        waitFor(5, 5);
    }
}
