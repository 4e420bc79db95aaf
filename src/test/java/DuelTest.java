/*
 * Plays a duel through Phone: player 1 races in hotseat mode, the left soft key then lets player 2
 * race the same level in replay mode, and the results show both times and the winner.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DuelTest {
    @Test
    public void theSecondPlayerRacesTheRecordedRunOfTheFirst() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.press(Phone.FIRE);
        Phone.choose("Duel");
        assertEquals("Downhill\nSlalom\nGiant slalom\nSuper-G\n", Phone.lines());
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(GameState.hotseat);
        assertFalse(GameState.replayMode);
        Phone.race();
        String first = Phone.lines();
        assertTrue(first, first.matches("Duel\nRace times\nPlayer 1 \\d\\d:\\d\\d:\\d\\d\\d\n"));
        assertSame(canvas.replayItem, canvas.currentScreen.nextItem);

        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameState.replayMode);
        assertEquals(0, GameCanvas.currentLevel);
        Phone.race();
        String[] lines = Phone.lines().split("\n");
        assertEquals(5, lines.length);
        assertEquals(first.split("\n")[2], lines[2]);
        // the first nine characters are "Player n ", and the fixed-width times compare as strings,
        // so "01:02:300" for player 1 against "00:59:900" makes player 2 the winner.
        String time1 = lines[2].substring(9), time2 = lines[3].substring(9);
        assertEquals("Player 2 ", lines[3].substring(0, 9));
        assertEquals("Player " + (time1.compareTo(time2) > 0 ? 2 : 1) + "  wins!", lines[4]);
        assertSame(canvas.menuBackItem, canvas.currentScreen.nextItem);
        Phone.press(Phone.LEFT_SOFT);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }
}
