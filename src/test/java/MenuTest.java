/*
 * Works the main menu with keys in name order on one started MIDlet, so each test starts where the
 * last one left the selection and the screen. The tests check the first screen and full-screen
 * mode, wrapping, digit keys, the soft keys, and exit ending the game thread.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void a_startShowsTheMainMenu() {
        assertSame(canvas.mainMenu, canvas.currentScreen);
        assertTrue("the phone gives the soft keys to the canvas", DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode());
        String[] labels = new String[canvas.mainMenu.items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Phone.text((MenuItem) canvas.mainMenu.items.elementAt(i));
        }
        assertArrayEquals(new String[]{"New game", "Settings", "Help", "About", "Exit"}, labels);
        assertSame(canvas.newGameItem, Phone.selected());
    }

    @Test
    public void b_keysMoveWrapAndSelect() throws Exception {
        Phone.press(Phone.UP);
        assertSame("up from the top wraps to the end", canvas.exitItem, Phone.selected());
        Phone.press(Phone.DOWN);
        assertSame("down from the end wraps to the top", canvas.newGameItem, Phone.selected());
        // 8, 8, 2 move like down, down, up, which from New game ends on the second item.
        Phone.press('8', '8', '2');
        assertSame(canvas.settingsItem, Phone.selected());
        // up returns to New game, and fire opens its menu.
        Phone.press(Phone.UP, Phone.FIRE);
        assertSame(canvas.playMenu, canvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame("the right soft key takes the fallback item", canvas.mainMenu, canvas.currentScreen);
        Phone.press(Phone.LEFT_SOFT);
        assertSame("the left soft key selects", canvas.playMenu, canvas.currentScreen);
        // back on the main menu, so the exit test starts from New game.
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        // up from New game wraps to Exit.
        Phone.press(Phone.UP, Phone.FIRE);
        // exit sets phase -1, and the game loop's thread then ends.
        Phone.waitFor("the game loop to end", () -> !GameCanvas.gameThread.isAlive(), 5000);
        assertEquals(-1, canvas.phase);
    }
}
