/*
 * Drives the menus of one canvas started once for the class, with tests run in name order, so each
 * test starts where the one before ended. a_ leaves the sound setting at 1, and b_ switches to
 * German and back so the later tests find English titles. e_ checks how an item menu splits a text
 * at line breaks.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void a_theSoundValueCyclesAndIsKept() throws Exception {
        Phone.choose("Settings");
        assertEquals("All\nEnglish\n", Phone.lines());
        Phone.press(Phone.LEFT);
        assertEquals(2, GMIDlet.getSetting(3));
        // From 2, two steps right wrap through 3 to 0, so the values run from 0 to 3.
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("past the last value to the first", 0, GMIDlet.getSetting(3));
        assertEquals("Off", Phone.text(Phone.selected()));
        Phone.press(Phone.RIGHT);
        assertEquals(1, GMIDlet.getSetting(3));
        // With the setting at 1, the low byte of options is 1 << 6, so this value sits from bit 6
        // up and the lower bits stay zero.
        assertEquals("the other settings' bits stay", 1 << 6, GMIDlet.options & 0xff);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void b_theLanguageSwitchReloadsEveryText() throws Exception {
        Phone.choose("Settings");
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(1, GameCanvas.languageIndex);
        assertEquals("Effekte\nDeutsch\n", Phone.lines());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Neues Spiel\nEinstellungen\nHilfe\nÜber\nBeenden\n", Phone.lines());
        Phone.choose("Einstellungen");
        // DOWN, LEFT turns the language back to English before leaving, which the English names in
        // the later tests need.
        Phone.press(Phone.DOWN, Phone.LEFT, Phone.RIGHT_SOFT);
        assertEquals("New game", GameCanvas.texts[4]);
    }

    @Test
    public void c_helpTurnsItsTwoPages() throws Exception {
        Phone.choose("Help");
        assertTrue(Phone.lines().startsWith("Race down the slope"));
        assertTrue(canvas.currentScreen.rightArrow);
        assertFalse(canvas.currentScreen.leftArrow);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.lines().startsWith("Single race: choose"));
        assertTrue(canvas.currentScreen.leftArrow);
        assertFalse(canvas.currentScreen.rightArrow);
        Phone.press(Phone.RIGHT);
        assertTrue("no third page", Phone.lines().startsWith("Single race: choose"));
        Phone.press('4');
        assertTrue(Phone.lines().startsWith("Race down the slope"));
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void d_aboutEndsWithTheVersion() throws Exception {
        Phone.choose("About");
        assertTrue(Phone.lines(), Phone.lines().endsWith("\nVersion: 1.0.0\n"));
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void e_aTextGoesOnAfterAnEmptyLineWithOrWithoutAHelpText() throws Exception {
        ItemMenu page = new ItemMenu(canvas.getWidth(), canvas.getHeight(), -1, -1);
        // Each line break starts a new item, and the empty middle line stays as an empty item.
        // That gives three items per call and six in all, with the third and sixth holding
        // "Version".
        page.addEntry(2, "Ski Race\n\nVersion");
        page.addEntryWithHelp(2, -1, "Ski Race\n\nVersion");
        assertEquals(6, page.items.size());
        assertEquals("", ((MenuItem) page.items.elementAt(1)).data);
        assertEquals("Version", ((MenuItem) page.items.elementAt(2)).data);
        assertEquals("Version", ((MenuItem) page.items.elementAt(5)).data);
    }
}
