/*
 * Runs GameState and Monster without a screen: setUp loads every sprite from the bundled resource,
 * installs a fresh game as the active one and gives it a player with fixed edges and marker
 * tables. Most tests place one marker with meet, call the private checkCollision by reflection and
 * read the player or private fields. The others run the start script for the countdown or position
 * a recorded ghost on a hand-built track. Much of the state is static and shared between tests;
 * setUp replaces the parts the collision tests depend on.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// The course rules of GameState and Monster, on the shipped sprites and start script.
public class RulesTest {
    static final int OBSTACLE = 0, KEEP_RIGHT = 1, KEEP_LEFT = 2, FINISH = 3;
    GameState game;

    @Before
    public void setUp() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/spr"));
        // The resource starts with the sprite count, followed by each sprite's data, read in
        // order.
        Actor.allocate(in.readShort());
        for (int i = 0; i < Actor.sprites.length; i++) {
            Actor.sprites[i] = new Actor();
            Actor.sprites[i].load(in);
        }
        game = new GameState(null);
        GameState.activeGame = game;
        GameState.player = new Monster();
        GameState.player.setSprite(Actor.sprites[0]);
        GameState.player.active = true;
        GameState.player.prepare();
        GameState.rightEdge = GameState.player.getRight();
        GameState.leftEdge = -GameState.player.getLeft();
        // One entry per marker kind, in the order of the constants above.
        GameState.markerTypes = new byte[]{1, 4, 5, 3};
        GameState.objectFrames = new byte[][]{{0, 0, 24, 40}, {0, 0, 6, 40}, {0, 0, 6, 40}, {0, 0, 120, 20}};
        game.segmentTops = new short[30];
    }

    // the player at the track's middle meets one marker of the kind at the offset, at speed 600
    private void meet(int kind, int offset) throws Exception {
        game.markerPositions = new short[]{10};
        game.markerKinds = new byte[]{(byte) kind};
        game.markerOffsets = new short[]{(short) offset};
        // Scroll position 9 sits just before the marker at 10, and the cursor at 0 makes it the
        // next one checked. The speed is reset to 600 on each call, so every meeting starts alike.
        game.markerCursor = 0;
        game.scrollPos = 9;
        GameState.player.speed = 600;
        Method checkCollision = GameState.class.getDeclaredMethod("checkCollision", int.class);
        checkCollision.setAccessible(true);
        checkCollision.invoke(game, 1);
        assertEquals("the marker is passed", 1, game.markerCursor);
    }

    private Object field(String name) throws Exception {
        Field field = GameState.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    @Test
    public void obstaclesSlowThePlayerOnlyWhenHit() throws Exception {
        GameState.player.drift = 9;
        meet(OBSTACLE, 0);
        // A hit drops the speed from 600 to 472; the second marker, 40 to the side, is missed and
        // leaves the reset 600.
        assertEquals(472, GameState.player.speed);
        assertEquals("the hit stops the drift", 0, GameState.player.drift);
        meet(OBSTACLE, 40);
        assertEquals(600, GameState.player.speed);
    }

    @Test
    public void aGatePassedOnTheWrongSideCostsThePenalty() throws Exception {
        meet(KEEP_LEFT, 40);
        // meet does not reset penaltyTimer, so the 10 below comes from the second pass alone, the
        // first having left it at 0.
        assertEquals(0, field("penaltyTimer"));
        meet(KEEP_LEFT, -40);
        assertEquals(10, field("penaltyTimer"));
        meet(KEEP_RIGHT, 0);
        assertEquals("hitting the pole", 216, GameState.player.speed);
        assertEquals(14, GameState.player.animation);
    }

    @Test
    public void theFinishRanksThePlayerAmongAllRacers() throws Exception {
        Field raceTime = GameState.class.getDeclaredField("raceTime");
        raceTime.setAccessible(true);
        raceTime.setLong(game, 20000);
        GameState.recordIndex = 300;
        meet(FINISH, 0);
        assertTrue((Boolean) field("finished"));
        assertEquals(20000, GameState.finishTimes[GameState.racerCount - 1]);
        // standings lists racer indices by rising finish time; the loop finds the player's place
        // and checks that order.
        int place = -1;
        for (int i = 0; i < GameState.racerCount; i++) {
            if (GameState.standings[i] == GameState.racerCount - 1) {
                assertEquals("the player stands once", -1, place);
                place = i;
            }
            if (i > 0) {
                assertTrue(GameState.finishTimes[GameState.standings[i - 1]] <= GameState.finishTimes[GameState.standings[i]]);
            }
        }
        // Places 0 to 5, the first six, give animation 16, and any lower place gives 17.
        assertEquals(place <= 5 ? 16 : 17, GameState.player.animation);
    }

    @Test
    public void theCountdownsEndStartsTheRace() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s"));
        GameState.scriptChannels = new short[in.readShort()][];
        GameState.channelData = new Object[GameState.scriptChannels.length];
        // The second short is the script's length in bytes, halved to shorts, with three free
        // slots ahead of the data.
        short[] script = new short[in.readShort() / 2 + 3];
        for (int j = 3; j < script.length; j++) {
            script[j] = in.readShort();
        }
        GameState.scriptChannels[0] = script;
        GameState.hud = new Actor(Actor.sprites[2]);
        GameState.hud.init();
        GameState.startChannel(0, null);
        int ticks = 0;
        // script[0] turning zero marks the channel's end. The cap of 500 ticks stops a script that
        // never ends, and more than 50 ticks shows the countdown ran first.
        while (script[0] != 0 && ticks < 500) {
            game.runChannel(0);
            GameState.hud.update();
            ticks++;
        }
        assertTrue("the countdown plays before the start", ticks > 50);
        assertTrue((Boolean) field("racing"));
        assertEquals(-1, GameState.hud.animation);
    }

    @Test
    public void theRecordedRunIsPlacedOnTheTrack() throws Exception {
        GameState.scriptChannels = new short[0][];
        game.reset();
        game.segmentOffsets = new short[GameState.visibleSegments = 30];
        game.segmentTops = new short[30];
        // Segment seg sits at offset 3 * seg with top 170 - 2 * seg, so segment 16 is at 48 with
        // top 138, the y asserted below.
        for (int seg = 0; seg < 30; seg++) {
            game.segmentOffsets[seg] = (short) (3 * seg);
            game.segmentTops[seg] = (short) (170 - 2 * seg);
        }
        game.scrollPos = 100;
        game.dataSize = 1000;
        game.slopeDivisor = 256;
        Monster ghost = new Monster(3);
        ghost.init();
        ghost.active = true;
        ghost.prepare();
        GameState.recordIndex = 1;
        GameState.recordedSteer[0] = 0;
        GameState.recordedSteer[1] = 40;
        GameState.recordedPos[1] = 120;
        ghost.update();
        assertTrue(ghost.inRange);
        assertEquals("segment 16 at 48, the lane 40 scaled to 20, less 2 towards segment 15", 66, ghost.x);
        assertEquals(138, ghost.y);
        assertEquals("the frame of segment 16 while steering", 10, ghost.animation);
        GameState.recordedPos[1] = 300;
        ghost.update();
        assertFalse("beyond the view", ghost.inRange);
    }
}
