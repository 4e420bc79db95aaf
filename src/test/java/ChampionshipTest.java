/*
 * Plays a championship through Phone on one started MIDlet whose static game state every test
 * shares, so each test starts on the screen and with the points the previous one left. The tests
 * race, save, load, reach the last level, and then check the high score table, asserting on the
 * lines of the current screen and on GameCanvas and GameState fields.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * the name order is needed because the later tests start from the standings, saves and scores of
 * the earlier ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
    }

    /**
     * the total of all points handed out so far.
     */
    private static int pointsGiven() {
        int sum = 0;
        for (int i = 0; i < GameCanvas.points.length; i++) {
            sum += GameCanvas.points[i];
        }
        return sum;
    }

    // after a championship race: the unlocked level, the results and the standings
    private static void standings(int level, String unlocked) throws Exception {
        assertEquals(level, GameCanvas.currentLevel);
        assertEquals("New level unlocked!\n" + unlocked, Phone.lines());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.lines().startsWith("Results\nRace times\n"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.lines(), Phone.lines().startsWith("Results\nPoints won  "));
        assertTrue(Phone.lines().contains("\nOverall standings\n"));
        // every race hands out 718 points over its places, so after n races the total is 718 times
        // n, e.g. 1436 after two.
        assertEquals("points for the places 1 to 30 of each race", 718 * level, pointsGiven());
        assertEquals(level, canvas.unlockedLevel);
        assertSame(canvas.continueItem, canvas.currentScreen.nextItem);
    }

    @Test
    public void a_championshipOfTwoRaces() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.choose("Championship");
        assertTrue(GameCanvas.championship);
        assertEquals(0, GameCanvas.currentLevel);
        Phone.race();
        standings(1, "Adelboden, Switzerland\nChuenisbärgli\nSlalom\n");
        Phone.press(Phone.LEFT_SOFT);
        Phone.race();
        standings(2, "Alta Badia, Italy\nGran Risa\nGiant slalom\n");
    }

    @Test
    public void b_saveThenLoadResumesTheChampionship() throws Exception {
        // the last racer's points, which the later tests treat as the player's.
        int points = GameCanvas.points[GameState.racerCount - 1];
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Empty\n\nEmpty\n\nEmpty\n\nEmpty\n", Phone.lines());
        // the save is made from this screen, and the game then returns to the standings.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.lines().contains("\nOverall standings\n"));
        assertSame(canvas.menuBackItem, canvas.currentScreen.fallbackItem);

        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        Phone.choose("Load");
        // the load screen lists the one save, named by its track and its points.
        assertEquals("the save replaces the automatic one", "Gran Risa Points: " + points + "\n", Phone.lines());
        // clearing the level and the points makes the checks below prove that they came from the
        // save.
        GameCanvas.currentLevel = 0;
        java.util.Arrays.fill(GameCanvas.points, 0);
        Phone.press(Phone.FIRE);
        // the race of the saved level has started once it has recorded a tick.
        Phone.waitFor("the saved level", () -> GameCanvas.state != null && GameState.recordIndex > 0, 30000);
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(points, GameCanvas.points[GameState.racerCount - 1]);
        assertEquals(718 * 2, pointsGiven());
    }

    @Test
    public void c_theLastLevelEndsTheChampionship() throws Exception {
        // the next race is then the last level.
        GameCanvas.currentLevel = GameCanvas.totalLevels - 1;
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        Phone.race();
        assertEquals(GameCanvas.totalLevels, GameCanvas.currentLevel);
        int points = GameCanvas.points[GameState.racerCount - 1];
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        int place = 0;
        // the player's place in the standings, counted from 0.
        while (GameState.standings[place] != GameState.racerCount - 1) {
            place++;
        }
        String lines = Phone.lines().replace('\n', ' ');
        // places 0 to 3 show the winner image and a place text, and any later place shows its
        // number counted from 1.
        if (place <= 3) {
            assertEquals("the winner image", 4, ((MenuItem) canvas.currentScreen.items.elementAt(0)).type);
            assertTrue(lines, lines.contains(GameCanvas.placeTexts[place]));
        } else {
            assertEquals("Championship over   Place " + (place + 1) + " ", lines);
        }
        assertSame(canvas.menuBackItem, canvas.currentScreen.nextItem);
        Phone.press(Phone.LEFT_SOFT);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        Phone.press(Phone.FIRE);
        Phone.choose("High scores");
        assertEquals("the player's points are the high score", points > 0 ? "1:   " + points + "\n" : "No scores yet\n", Phone.lines());
    }

    @Test
    public void d_highScoresClearAndInsertInOrder() throws Exception {
        // a score is added so that there is something to clear.
        canvas.addHighScore(5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose("High scores");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("Clear all high scores? ", Phone.lines().replace('\n', ' '));
        Phone.press(Phone.FIRE);
        assertEquals("No scores yet\n", Phone.lines());
        // addHighScore returns the 0-based position or -1: 80 goes above 50, 20 lands at 2, 60 at
        // 1, and 10 fills the fifth entry at 4; 5 is then too low, and 70 goes in at 1 and drops
        // 10.
        assertEquals(0, canvas.addHighScore(50));
        assertEquals(0, canvas.addHighScore(80));
        assertEquals(2, canvas.addHighScore(20));
        assertEquals(1, canvas.addHighScore(60));
        assertEquals(4, canvas.addHighScore(10));
        assertEquals("below a full table", -1, canvas.addHighScore(5));
        assertEquals(1, canvas.addHighScore(70));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose("High scores");
        assertEquals("1:   80\n2:   70\n3:   60\n4:   50\n5:   20\n", Phone.lines());
    }
}
