import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.microemu.app.Headless;

// Starts GMIDlet in MicroEmulator's MIDP runtime without a window and works its keys.
final class Phone {
    /**
     * Arrow, fire and soft keys arrive as negative codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;

    // starts the MIDlet, with its record stores in memory or in files, and passes the first start's language choice
    static GameCanvas start(String recordStores) throws Exception {
        // Cleared so the wait below sees the new instance and not one from an earlier start.
        GameCanvas.instance = null;
        Headless.main(new String[]{"--usesystemclassloader", "--rms", recordStores, "--propertiesjad", "src/main/midlet/MANIFEST.MF", "GMIDlet"});
        waitFor("the first screen", () -> GameCanvas.instance != null && GameCanvas.instance.phase == GameCanvas.PHASE_RUN, 60000);
        canvas = GameCanvas.instance;
        // The first start shows the language choice, which the right soft key passes.
        if (canvas.currentScreen != canvas.mainMenu) {
            press(RIGHT_SOFT);
        }
        return canvas;
    }

    static GameCanvas start() throws Exception {
        return start("memory");
    }

    // presses and releases a key, and waits until the game has taken it
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // pendingKey returns to 0 once the game has taken the key, and the pause lets the screen
        // change settle.
        waitFor("the key " + key, () -> canvas.pendingKey == 0, 5000);
        Thread.sleep(250);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    // waits for the race to start, then holds up to tuck in and steers along the track until the race has ended
    static void race() throws Exception {
        waitFor("the race to start", () -> GameCanvas.state != null && GameState.recordIndex > 0, 30000);
        // Up stays held for the whole race.
        canvas.keyPressed(UP);
        int held = 0;
        long end = System.currentTimeMillis() + 120000;
        // The race screen clears the state before the results screen is running, so both must be
        // checked.
        while (GameCanvas.state != null || canvas.phase != GameCanvas.PHASE_RUN) {
            Monster player = GameState.player;
            // A dead zone of 8 either side of the track centre: trackX 12 steers left, while
            // trackX 5 steers straight.
            int steer = player == null ? 0 : player.trackX > 8 ? LEFT : player.trackX < -8 ? RIGHT : 0;
            // Keys change only when the direction does, and the old key is released before the new
            // one is pressed.
            if (steer != held) {
                if (held != 0) {
                    canvas.keyReleased(held);
                }
                if (steer != 0) {
                    canvas.keyPressed(steer);
                }
                held = steer;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the race to end");
            }
            Thread.sleep(20);
        }
        Thread.sleep(250);
    }

    // the texts of the current screen's items, columns joined by a space
    static String lines() {
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < canvas.currentScreen.items.size(); i++) {
            MenuItem item = (MenuItem) canvas.currentScreen.items.elementAt(i);
            if (item.data instanceof String[]) {
                String[] columns = (String[]) item.data;
                for (int j = 0; j < columns.length; j++) {
                    lines.append(j > 0 ? " " : "").append(columns[j]);
                }
            } else if (item.data instanceof String) {
                lines.append(item.data);
            } else if (item.textIndexes != null) {
                lines.append(text(item));
            }
            lines.append('\n');
        }
        return lines.toString();
    }

    // moves down to the item with the label and selects it
    static void choose(String label) throws Exception {
        for (int i = 0; !label.equals(text(selected())); i++) {
            assertTrue("no item " + label + " in\n" + lines(), i < canvas.currentScreen.items.size());
            press(DOWN);
        }
        press(FIRE);
    }

    static MenuItem selected() {
        return canvas.currentScreen.selectedItem;
    }

    static String text(MenuItem item) {
        return GameCanvas.texts[item.textIndexes[item.optionIndex]];
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is polled every 20 ms until the time runs out.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + threads());
            }
            Thread.sleep(20);
        }
    }

    // where each thread stands, to tell a stalled emulator from a stalled game
    static String threads() {
        StringBuffer threads = new StringBuffer();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            threads.append("\nthread ").append(thread.getKey().getName());
            for (StackTraceElement frame : thread.getValue()) {
                threads.append("\n  at ").append(frame);
            }
        }
        return threads.toString();
    }
}
