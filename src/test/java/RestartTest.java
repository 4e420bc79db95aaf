/*
 * Checks that settings, the high-score list and an automatic save written by one run of the game
 * are read back by a second start. The first run keeps its data in a freshly emptied directory set
 * as user.home, switches to German, gives up a championship race, adds a score, saves and quits.
 * Static options and the language are then overwritten before the second start, so the assertions
 * after it pass only if that start reads the stored data back.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class RestartTest {
    /**
     * Deletes a directory tree depth first; listFiles gives null for a plain or missing file,
     * which ends the recursion there.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    @Test
    public void storedDataSurvivesARestartAndTheSaveLoadsAtOnce() throws Exception {
        File home = new File("target/phone-home").getAbsoluteFile();
        delete(home);
        System.setProperty("user.home", home.getPath());
        GameCanvas canvas = Phone.start("file");
        Phone.choose("Settings");
        Phone.press(Phone.LEFT, Phone.DOWN, Phone.RIGHT);
        assertEquals("Neues Spiel", GameCanvas.texts[4]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose("Neues Spiel");
        Phone.choose("Meisterschaft");
        Phone.race();
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.waitFor("the next race", () -> GameCanvas.state != null && GameState.recordIndex > 0, 30000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("Aufgeben");
        Phone.press(Phone.FIRE);
        // Index 0 is the first place of the empty table, which shows as "1:   777" after the
        // restart.
        assertEquals(0, canvas.addHighScore(777));
        canvas.saveData();
        Phone.choose("Beenden");
        // The second start must not begin while the first game thread is still alive.
        Phone.waitFor("the MIDlet to end", () -> !GameCanvas.gameThread.isAlive(), 5000);

        GMIDlet.options = 3 << 6;
        GameCanvas.languageIndex = -1;
        canvas = Phone.start("file");
        assertSame("no language question", canvas.mainMenu, canvas.currentScreen);
        assertEquals("Neues Spiel", GameCanvas.texts[4]);
        assertEquals("sound: music", 2, GMIDlet.getSetting(3));
        assertEquals(1, canvas.unlockedLevel);
        Phone.choose("Neues Spiel");
        Phone.choose("Bestenliste");
        assertEquals("1:   777\n", Phone.lines());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose("Laden");
        assertEquals("Automatisch gespeichert Chuenisbärgli\n", Phone.lines());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the saved race", () -> GameCanvas.state != null && GameState.recordIndex > 0, 30000);
        assertEquals(1, GameCanvas.currentLevel);
    }
}
