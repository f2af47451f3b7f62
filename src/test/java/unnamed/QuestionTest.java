package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Question choice in GameText on the pack that ships in the jar, read as the game reads it
 * (through the emulator's class loader).
 */
public class QuestionTest {
    /** The table of the pack (tools/gendata.py): planet, order from the Sun, width in km. */
    private static final List<String> PLANETS = Arrays.asList("Mercury", "Venus", "Earth", "Mars", "Jupiter",
            "Saturn", "Uranus", "Neptune");
    /**
     * Kept in PLANETS order: WIDTHS[i] is the width of PLANETS.get(i).
     */
    private static final int[] WIDTHS = {4879, 12104, 12742, 6779, 139820, 116460, 50724, 49244};

    /**
     * One game for the whole class. Both tests read and change its GameText state.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() {
        phone = new Phone(new HashMap<String, String>(), null).toMenu();
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    private static Object text(String name) {
        return phone.stat("unnamed.GameText", name);
    }

    /** A static method of GameText, private or not, as the game has it. */
    private static Object call(String name, Object... args) throws Exception {
        // Loaded through the game's class loader so the call acts on the same static state the
        // game uses. getDeclaredMethods includes private ones.
        for (Method m : phone.emu.game().getClass().getClassLoader().loadClass("unnamed.GameText").getDeclaredMethods()) {
            // Matched by name and argument count only. With two such overloads, the first found is
            // called.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The options shown and the one that counts as right. */
    private static String right(String[] choices) {
        // The options must all differ, or the right one would be ambiguous.
        assertEquals(choices.length, new HashSet<String>(Arrays.asList(choices)).size());
        return choices[((Number) text("correctIndex")).intValue()];
    }

    @Test
    public void aQuestionIsNotRepeatedAndItsAnswerIsAmongTheOptions() throws Exception {
        byte[] used = (byte[]) text("statusFlags");
        byte[][] answers = (byte[][]) text("answerData");
        Set<Integer> asked = new HashSet<Integer>();
        // 40 draws, of which more than 20 must be distinct plain questions.
        for (int i = 0; i < 40; i++) {
            call("nextQuestion");
            int question = ((Number) text("currentIndex")).intValue();
            if (used[question] == -1) {
                // a plain question: marked used, its stored answer among 2 to 4 options
                assertTrue(asked.add(question));
                String[] choices = (String[]) text("choices");
                assertTrue(choices.length >= 2 && choices.length <= 4);
                // The answer is the first entry of the question's answer data.
                assertEquals(call("decompressText", answers[question], 0, 1), right(choices));
            }
        }
        assertTrue(asked.size() > 20);
    }

    @Test
    public void aTableQuestionTakesItsAnswerFromTheRowItNames() throws Exception {
        byte[] tables = (byte[]) text("statusFlags");
        boolean numbered = false;
        boolean largest = false;
        for (int question = 0; question < tables.length; question++) {
            // Only questions whose flag is positive draw from the table.
            if (tables[question] <= 0) {
                continue;
            }
            // Ten draws per table question, so that several rows get picked.
            for (int i = 0; i < 10; i++) {
                call("selectText", question, 3);
                String shown = (String) text("currentText");
                String[] choices = (String[]) text("choices");
                // The shown text must hold no '~'.
                assertFalse(shown.contains("~"));
                if (shown.startsWith("Which planet is number ")) {
                    // the row's order stands in the question, its name is the answer
                    int order = Integer.parseInt(shown.replaceAll("\\D", ""));
                    assertEquals(PLANETS.get(order - 1), right(choices));
                    numbered = true;
                } else if (shown.endsWith("the largest?")) {
                    // an ordering question: the widest of the rows offered
                    String widest = choices[0];
                    for (String choice : choices) {
                        // For example, Jupiter (139820) beats Saturn (116460). A choice that is
                        // not a planet gives index -1 and throws.
                        if (WIDTHS[PLANETS.indexOf(choice)] > WIDTHS[PLANETS.indexOf(widest)]) {
                            widest = choice;
                        }
                    }
                    assertEquals(widest, right(choices));
                    largest = true;
                }
            }
        }
        // Both kinds must have come up at least once.
        assertTrue(numbered && largest);
    }
}
