package unnamed;

import java.io.File;
import java.util.Map;

/**
 * The game started in the emulator with a user's keys: waits on the game's own state, read
 * through the emulator's class loader.
 */
class Phone {
    final Emulator emu;

    Phone(Map<String, String> properties, File records) {
        emu = Emulator.start("unnamed.MidletHolder", properties, records, false);
    }

    int state() {
        return (Integer) emu.call("peekState");
    }

    int screen() {
        return (Integer) emu.field("currentScreenId");
    }

    int stage() {
        // Read through Number, so any integer type of the field works.
        return ((Number) emu.staticField("unnamed.GameScreen", "roundStage")).intValue();
    }

    int round() {
        return ((Number) emu.staticField("unnamed.GameScreen", "roundIndex")).intValue();
    }

    Object stat(String className, String field) {
        return emu.staticField(className, field);
    }

    void waitScreen(final int state, final int screen) {
        try {
            // On a timeout the failure names the state and screen actually reached.
            Emulator.waitFor("state " + state + " screen " + screen, 20000, () -> state() == state && screen() == screen);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", at state " + state() + " screen " + screen());
        }
    }

    void waitStage(final int round, final int stage) {
        // State 8 is a round in play. The 30 s wait leaves room for animations between stages.
        Emulator.waitFor("round " + round + " stage " + stage, 30000,
                () -> state() == 8 && round() == round && stage() == stage);
    }

    /** One key press, then a pause so the game loop sees it before the next. */
    void key(int code) throws InterruptedException {
        emu.tap(code);
        // 150 ms lets the game loop handle this key before the next one comes.
        Thread.sleep(150);
    }

    void keys(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            key(c);
        }
    }

    /** Sound prompt answered "no", licensor and title skipped: the main menu. */
    Phone toMenu() {
        waitScreen(5, 1);
        emu.tap(Emulator.SOFT_RIGHT);
        pastTitles();
        return this;
    }

    /**
     * Fire on the licensor and title screens (after the sound prompt or the account screens), each
     * of which may also go on by itself meanwhile: the main menu.
     */
    void pastTitles() {
        waitScreen(5, 4);
        emu.tap(Emulator.FIRE);
        // The licensor or the title may have moved on by themselves meanwhile, so either screen
        // counts. Fire is tapped again only if the title is still up.
        Emulator.waitFor("title or menu", 20000, () -> state() == 5 && (screen() == 3 || screen() == 5));
        if (screen() == 3) {
            emu.tap(Emulator.FIRE);
        }
        waitScreen(5, 5);
    }

    /** Play, New game, the first avatar and the name typed on the keypad: round 1 begins. */
    Phone newGame(String digits) throws InterruptedException {
        emu.tap(Emulator.FIRE);
        waitScreen(5, 6);
        emu.tap(Emulator.FIRE);
        return chooseAvatarAndName(digits);
    }

    /** The first avatar, then the name typed on the keypad, a letter a key, and confirmed. */
    Phone chooseAvatarAndName(String digits) throws InterruptedException {
        waitStage(0, 1);
        emu.tap(Emulator.FIRE);
        waitStage(0, 2);
        for (char c : digits.toCharArray()) {
            emu.tap(c);
            // Each letter gets 1.2 s to settle, so two digits on the same key still give two
            // letters.
            Thread.sleep(1200);
        }
        emu.tap(Emulator.SOFT_LEFT);
        return this;
    }

    /** The round's intro skipped: its first question is up. */
    void firstQuestion() {
        waitStage(1, 0);
        // The left soft key skips the intro.
        emu.tap(Emulator.SOFT_LEFT);
        waitStage(1, 2);
    }

    /** Shows the choices and confirms the correct one, or a wrong one. */
    void answer(boolean right) throws InterruptedException {
        int correct = ((Number) stat("unnamed.GameText", "correctIndex")).intValue();
        // A wrong target is any other index: 1 when the correct one is 0, otherwise 0. For
        // example, correct 2 gives target 0.
        int target = right ? correct : (correct == 0 ? 1 : 0);
        // The loop stops once the stage leaves 2, the answer having been taken, or after 40 taps.
        for (int i = 0; i < 40 && stage() == 2; i++) {
            int selected = ((Number) emu.field("selectedAnswer")).intValue();
            if (Boolean.TRUE.equals(emu.field("optionsHidden"))) {
                // the question is shown first: right shows the choices
                emu.tap(Emulator.RIGHT);
            } else {
                // One row per tap toward the target, then fire on it.
                emu.tap(selected < target ? Emulator.DOWN : selected > target ? Emulator.UP : Emulator.FIRE);
            }
            Thread.sleep(150);
        }
    }

    int bank() {
        // records[6] holds the bank.
        return ((int[]) stat("unnamed.GameText", "records"))[6];
    }

    void stop() {
        emu.stop();
    }

    /** Exit from the main menu, confirmed: both records are saved and the MIDlet ends. */
    void exit() throws InterruptedException {
        key(Emulator.SOFT_RIGHT);
        waitScreen(5, 17);
        key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the MIDlet ends", 10000, () -> Boolean.FALSE.equals(emu.field("running")));
    }


    /** Main menu → Online (the second row when online), then the given row of the online menu. */
    void onlineRow(int downs) throws InterruptedException {
        // The Online row is second only when online. Screen 40 is the online menu.
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        waitScreen(5, 40);
        for (int i = 0; i < downs; i++) {
            key(Emulator.DOWN);
        }
        key(Emulator.FIRE);
    }

    /** The in-game menu with its last row, Quit, selected. */
    void menuAtQuit() throws InterruptedException {
        key(Emulator.SOFT_RIGHT);
        waitScreen(7, 44);
        // Three downs reach the fourth row, Quit.
        for (int i = 0; i < 3; i++) {
            key(Emulator.DOWN);
        }
    }

    /** Quit and its confirm: back to the main menu, the game saved. */
    void quit() throws InterruptedException {
        menuAtQuit();
        key(Emulator.FIRE);
        waitScreen(7, 45);
        key(Emulator.SOFT_LEFT);
        waitScreen(5, 5);
    }
}
