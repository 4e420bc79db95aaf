import org.microemu.app.Headless;

// Starts GMIDlet in MicroEmulator's MIDP runtime without a window and works its keys.
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;

    // starts the MIDlet and passes the first start's language choice
    static GameCanvas start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "src/main/midlet/MANIFEST.MF", "GMIDlet"});
        waitFor("the first screen", () -> GameCanvas.instance != null && GameCanvas.instance.phase == GameCanvas.PHASE_RUN, 30000);
        canvas = GameCanvas.instance;
        if (canvas.currentScreen != canvas.mainMenu) {
            press(RIGHT_SOFT);
        }
        return canvas;
    }

    // presses and releases a key, and waits until the game has taken it
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor("the key " + key, () -> canvas.pendingKey == 0, 5000);
        Thread.sleep(250);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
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
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
