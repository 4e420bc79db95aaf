/*
 * Plays a single race from the menus to the results, then works the pause menu in a second race,
 * on one started MIDlet shared in name order. The second test starts on the results screen that
 * the first one leaves. A race counts as running once GameCanvas.state is set and
 * GameState.recordIndex is above 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void a_singleRaceFromTheMenuToTheResults() throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals("Single race\nChampionship\nDuel\nLoad\nHigh scores\n", Phone.lines());
        Phone.press(Phone.FIRE);
        assertEquals("Downhill\nSlalom\nGiant slalom\nSuper-G\n", Phone.lines());
        Phone.press(Phone.FIRE);
        assertSame(canvas.levelBrowser, canvas.currentScreen);
        assertEquals("Choose a level\nKitzbühel, Austria\nStreif\nDownhill\n\n", Phone.lines());

        // right moves to the next level, which is still locked.
        Phone.press(Phone.RIGHT);
        assertEquals("the second downhill is locked", "Choose a level\nWengen, Switzerland\nLauberhorn\nDownhill\n"
                + "Unlock it in the championship\n", Phone.lines());
        Phone.press(Phone.FIRE);
        assertSame("a locked level cannot be started", canvas.levelBrowser, canvas.currentScreen);
        // '4' goes back to the first level, which fire then starts.
        Phone.press('4');
        assertEquals("Streif", GameCanvas.texts[53]);

        Phone.press(Phone.FIRE);
        assertTrue("the loading screen", canvas.currentScreen.disabled);
        Phone.race();
        String results = Phone.lines();
        assertTrue(results, results.startsWith("Results\nRace times\n"));
        assertTrue(results, results.contains(".Maria Riesch 00:"));
        assertSame(canvas.menuBackItem, canvas.currentScreen.nextItem);
        assertSame(canvas.restartItem, canvas.currentScreen.fallbackItem);
    }

    @Test
    public void b_pauseMenuContinuesRestartsAndQuits() throws Exception {
        // the right soft key on the results takes the restart item.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the race", () -> GameCanvas.state != null && GameState.recordIndex > 0, 30000);
        GameState race = GameCanvas.state;
        Phone.press(Phone.LEFT_SOFT);
        assertSame(canvas.pauseMenu, canvas.currentScreen);
        assertEquals("Continue\nRestart\nSettings\nHelp\nQuit\n", Phone.lines());

        // Continue keeps the same GameState, and its tick count goes on rising.
        Phone.press(Phone.FIRE);
        int ticks = GameState.recordIndex;
        Phone.waitFor("the race to go on", () -> GameState.recordIndex > ticks, 5000);
        assertSame(race, GameCanvas.state);

        // pausing and restarting the MIDlet through the emulator as the phone would leaves the
        // race paused on the pause menu.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(GameCanvas.midlet);
        phone.pauseApp();
        Thread.sleep(300);
        phone.startApp();
        Phone.waitFor("hiding to pause the race", () -> canvas.phase == GameCanvas.PHASE_RUN, 5000);
        assertSame(canvas.pauseMenu, canvas.currentScreen);

        // down and fire pick Restart, which makes a new GameState.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the race to start again", () -> GameCanvas.state != race && GameCanvas.state != null && GameState.recordIndex > 0, 30000);
        // up from Continue wraps to Quit, which asks for confirmation first.
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals("Quit this race?\n", Phone.lines());
        Phone.press(Phone.FIRE);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        assertNull(GameCanvas.state);
    }
}
