/*
 * Runs one race on a scrolling pseudo-3D track, then its results. load reads the level stream,
 * object sheets and scripts, builds the track and marker arrays and the player. step then drives
 * each tick of about 70 ms: it runs script channels, steers and accelerates the player, records or
 * replays the run, advances scrollPos and tests the marker at markerCursor. paint draws the sky, a
 * background strip, the depth rows that updateTrack lays out, markers from far to near, the player
 * and the HUD. Much of the state is static and shared with the canvas and actors. Crossing a type
 * 3 marker ends the race, and showResults builds the menus and sets ended, which step returns.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{
    /**
     * Number of standings rows listed around the player; visibleRange puts half of it (2) on each
     * side of the player's row.
     */
    private static int searchWindow = 5;
    /**
     * Total racers including the player, who always uses index racerCount - 1 in standings,
     * finishTimes, racerNames and the championship points; standings stores indices as bytes, so
     * the count must fit in a byte.
     */
    public static int racerCount = 61;
    /**
     * Championship points for places 1 to 30 in order; showResults awards only while the place
     * index is below this length, so places 31 and lower score nothing.
     */
    private static final byte[] placePoints = new byte[] {100, 80, 60, 50, 45, 40, 36, 32, 29, 26, 24, 22, 20, 18, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Display names indexed by racer number; the last entry is the player's, and showResults also
     * uses it for the second row of a non-hotseat replay result.
     */
    private static final String[] racerNames = new String[]
    {
        "E. Ekdahls", "I. Kotenockinova", "F. Huey", "H. M\u00fcller", "T. Manzini", "J. Ivanovic", "K. Vesela", "A. Helle", "A. Sudstroem", "A. Podolski", "B. Lejon", "L. Hwang", "M. Atjeh", "M. Dupont", "W. Szybka", "P. R\u00f6hm", "K. Broider", "J. Anderson", "K. Luna", "S. White", "E. Krasnaja", "I. Tadzic", "F. Gessle", "T. Nilsson", "Z. Behalova", "C. Jardin", "G. Bardem", "A. Young", "E. Weiser", "B. Elk", "A. Palmer", "V. Vincenzi", "J. Tursunova", "J. Schneider", "S. Polankami", "D. Heijer", "O. Justchenko", "B. Harris", "S. Coulter", "W. Garcia", "D. Hanzel", "R. Wolff", "X. Milne", "N. Segev", "G. Lamm", "T. Tyler", "M. Sai", "F. Scott", "O. Wright", "G. Andrejeva", "J. Green", "I. Raab", "G. Krug", "V. Kinsky", "B. Schwarz", "H. Smith", "X. Thorgau", "Y. Garbo", "E. Fabius", "P. Schmidt", "Maria Riesch"
    };
    /**
     * Random delay limit for each of the 60 non-player racers: an entry n gives 0 to n - 1 steps
     * of that racer's spread in the finish-time draw in checkCollision.
     */
    private static final byte[] racerSpread = new byte[] {2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * Upward shift in pixels for type 3 objects, indexed by the sprite frame drawObject picks;
     * such objects must therefore have at most eight frames.
     */
    private static final byte[] pitchOffsets = new byte[] {65, 53, 38, 30, 20, 13, 10, 5};
    /**
     * Racer indices in place order after a finish; showResults reorders the same array by
     * championship points.
     */
    public static byte[] standings = new byte[racerCount];
    /**
     * Finish time in milliseconds per racer index, filled when the type 3 marker is crossed; the
     * player's entry includes timeOffset.
     */
    public static long[] finishTimes = new long[racerCount];
    /**
     * Distance from scrollPos at which each of the 30 depth rows ends: row 0 covers one unit, row
     * 29 covers units 117 to 164, so farther rows pack more track into one screen row.
     */
    public static final short[] segmentEnds = new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 16, 17, 19, 21, 23, 25, 28, 31, 35, 40, 46, 53, 62, 74, 91, 117, 165};
    /**
     * Per-row divisor for the summed turn and rise in updateTrack; row 0 (128) passes turn through
     * unchanged, while row 29 (292) scales it by 128/292.
     */
    private static final short[] depthScales = new short[] {128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 140, 141, 143, 144, 146, 148, 150, 153, 155, 159, 162, 167, 172, 179, 188, 200, 217, 243, 292};
    /**
     * Per-row edge-stripe choice, 1 for the bright colour and 0 for the dark one; paint reads it
     * shifted by scrollPos & 3 so the stripes seem to move, and an index past the end counts as 1.
     */
    private static final byte[] markerFlags = new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Steering strength indexed by player.speed >> 8, with the last entry used for every higher
     * speed; level option 3 replaces the whole array.
     */
    private static byte[] steerLimits = new byte[] {6, 7, 8, 10, 12, 14};
    /**
     * Ticks of decaying automatic steer after the steer keys are released; load resets it to 8
     * unless level option 1 sets it.
     */
    private static int driftTicks = 8;
    /**
     * Maps a distance ahead of scrollPos (0 to trackLength - 1) to its depth row; reset builds it
     * on the first call only and keeps it afterwards.
     */
    public static byte[] segmentMap = null;
    public static int trackLength;
    /**
     * Horizontal shift that puts player.x at the screen centre, recomputed at the start of every
     * paint.
     */
    private static int cameraX;
    /**
     * Vertical anchor of the background band, computed in load from viewHeight, horizonDistance
     * and a quarter of groundHeight.
     */
    private static int cameraY;
    private GameCanvas owner;
    private boolean paused;
    /**
     * While true, key input is dropped unless a menu is showing; script commands 2, 3 and 37
     * switch it.
     */
    private boolean waiting;
    public static int tick;
    public static int scrollX;
    public static int viewportOffset;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Level value that scales the player's average time per tick into the AI racers' base finish
     * time.
     */
    private int paceFactor;
    public int skyColor;
    public int groundColor;
    public int trackColor;
    /**
     * tileWidth plus tileGap, the horizontal period of the repeating background strip.
     */
    public int tileStride;
    /**
     * Height of sprite 5; the background band lies between groundTop and groundTop + groundHeight.
     */
    public int groundHeight;
    public Image tileImage;
    public int tileWidth;
    public int tileGap;
    /**
     * Base pixel gap between depth rows; with 2 it gives visibleSegments = 60 / 2 and bounds each
     * row's extra rise to -2..2.
     */
    public int segmentSpacing;
    /**
     * Multiplier in scaleOffset; with slopeDivisor 256 a lateral offset loses seg/32 of itself at
     * row seg.
     */
    public int slopeFactor;
    /**
     * Nearest-row track width before the per-row narrowing in paint; the level stream replaces the
     * default, and generateMarkers puts scenery just outside 9/8 of it.
     */
    public int segmentWidth;
    public int slopeDivisor;
    /**
     * Number of depth rows, horizonDistance / segmentSpacing; with the defaults it is 30, the
     * length of segmentEnds and depthScales, which paint and updateTrack index by row.
     */
    public static int visibleSegments;
    /**
     * Index of the farthest row (the last segmentMap value, 29); drawObject divides by it to
     * spread sprite frames over the rows.
     */
    public static int pixelScale;
    public static Image[] objectImages;
    /**
     * Per object kind, four bytes per frame: source x, source y and width (read unsigned) and
     * height (read signed) inside that kind's image.
     */
    public static byte[][] objectFrames;
    /**
     * Behaviour code per object kind, loaded from /ob; kinds with a negative code have no frames
     * and no image, and paint draws only kinds with a positive code.
     */
    public static byte[] markerTypes;
    public int dataSize;
    /**
     * Lateral turn per track unit, concatenated from level chunks; updateTrack sums it per row for
     * curvature, and step adds it to scrollOffset for each unit passed.
     */
    public byte[] segmentWeights;
    /**
     * Vertical rise per track unit, summed per row in updateTrack to bend the rows up or down.
     */
    public byte[] segmentHeights;
    /**
     * markerKinds, markerOffsets and markerPositions are parallel arrays; the draw loop and the
     * collision cursor rely on positions ascending with the index.
     */
    public byte[] markerKinds;
    /**
     * Lateral position of each marker relative to the track centre: file markers store a byte
     * times four, generated scenery lies beyond 9/8 of segmentWidth on either side.
     */
    public short[] markerOffsets;
    public short[] markerPositions;
    /**
     * Filled marker entries; markerCapacity below is the length of the arrays, which reserves
     * dataSize / 7 extra slots for generated scenery.
     */
    public int markerCount;
    /**
     * Track-centre x at scrollPos, built by adding segmentWeights for each unit passed; steering
     * drift, edge checks and updateTrack all measure from it.
     */
    public static int scrollOffset;
    public static int markerCapacity;
    public static Monster player;
    /**
     * How far the player's sprite reaches left of its x, stored as a positive number; rightEdge is
     * the reach to the right. Collision and edge tests use both.
     */
    public static int leftEdge;
    public static int rightEdge;
    /**
     * Frame of the edge strip and the stripe colour flag; paint draws the strip with the value
     * left by the previous paint's last row (row 0).
     */
    public int currentTile;
    /**
     * Distance travelled in track units, also the index into segmentWeights; scrollAccum holds it
     * with four extra fractional bits, and scrollPrev keeps the value before the last advance.
     */
    public int scrollPos;
    public int scrollAccum;
    public int scrollPrev;
    /**
     * Pixel height of the track area; load derives visibleSegments and slopeCache's length from
     * it, and cameraY uses it.
     */
    public static int horizonDistance = 60;
    public static GameState activeGame;
    private int menuScroll;
    public String[] menuItems;
    private int menuSelection = -1;
    public static int menuTimer = 0;
    /**
     * Index of the first marker at or beyond scrollPos; updateTrack only ever moves it forward.
     */
    private int markerScan;
    /**
     * Next marker that checkCollision tests; it advances when the scroll reaches that marker's
     * exact position, and showResults sets it to -100 so step stops testing.
     */
    public int markerCursor;
    /**
     * turnTimer counts down the automatic steer after a release; turnDirection is its sign, and
     * zero means no release steer is pending.
     */
    private int turnTimer;
    public int turnDirection;
    /**
     * Speeds use internal units: the HUD shows speed / 12, steerLimits is indexed by speed >> 8,
     * and level options store km-like values times 12 into maxSpeed and boostSpeed.
     */
    public static int maxSpeed = 1280;
    public static int boostSpeed = 1792;
    /**
     * Per-tick speed gain; extraAccel is added on top while boosting and again when the level has
     * no separate boost speed, and decel is the per-tick loss.
     */
    public static int accel = 8;
    public static int extraAccel = 4;
    public static int decel = 4;
    public static boolean boosting;
    public int targetSpeed;
    /**
     * Key steering is blocked while this is non-negative; a type 2 hit sets it to 15 and each
     * racing tick lowers it by one.
     */
    public int spinCooldown;
    /**
     * Penalty milliseconds added to the displayed and recorded times; each penalty adds 5000.
     */
    private int timeOffset;
    /**
     * Counts down from 10 after a penalty; paint blinks the penalty sprite on odd ticks while it
     * runs.
     */
    private int penaltyTimer;
    /**
     * Screen y of each depth row, row 0 nearest and lowest; segmentOffsets holds each row's
     * smoothed x relative to the camera, and slopeCache the in-row correction for far markers.
     */
    public short[] segmentTops;
    public short[] segmentOffsets;
    private short[] slopeCache;
    public static Actor hud;
    private boolean racing;
    private boolean finished;
    private long raceTime;
    private long lastTick;
    private boolean raceStarted;
    /**
     * Held-key bits from mapKey: 1 is boost or menu down, 2 steers positive or moves the menu up,
     * 4 steers negative or selects.
     */
    private int inputMask;
    /**
     * Count of started channels; step calls runChannel only while it is above zero.
     */
    private static int activeChannels = 0;
    /**
     * Seeded with the level index in load, so the generated scenery is the same every time a level
     * loads.
     */
    private Random noise;
    private Random rng = new Random();
    private int nextChange = -1;
    public static int recordIndex;
    /**
     * Per-tick trackX and scrollPos of the latest non-replay race, grown by 200 entries when full;
     * recordIndex is the tick being written or replayed.
     */
    public static short[] recordedSteer = new short[1300];
    public static short[] recordedPos = new short[1300];
    public static int replayLevel = -1;
    public static boolean replayMode;
    public static Monster replayPlayer;
    /**
     * Race time, tick count and penalty total of the recorded run; a replay derives its own clock
     * as recordIndex * recordedTime / recordTotal.
     */
    public static long recordedTime;
    public static int recordTotal;
    public static int replayOffset;
    public static boolean hotseat;
    /**
     * Ticks until the next random horn sound.
     */
    public static int hornTimer;
    public boolean countdownStarted;
    /**
     * Ticks left in the start countdown; -1 before it begins.
     */
    public int countdown;
    /**
     * How far the player may go to either side of scrollOffset before losing speed; computed in
     * load from half the track width minus the level margin.
     */
    public int trackEdge;
    private boolean ended = false;
    /**
     * One short array per script channel: index 0 is the cursor, with 0 meaning stopped and
     * commands starting at 4, and index 3 is the repeat limit read from the script.
     */
    public static short[][] scriptChannels;
    public static Object[] channelData;
    private boolean menuLocked = false;
    /**
     * Channel started when the countdown begins; the two result channels make runChannel call
     * showResults when either one finishes.
     */
    private int countdownChannel = 0;
    private int resultChannelA = 1;
    private int resultChannelB = 2;

    /**
     * Stores the drawable area below viewportOffset and puts the hud at its horizontal centre, 80
     * pixels above the bottom; hud must already exist.
     */
    public static final void setViewport(int width, int height, int levelCount)
    {
        viewWidth = width;
        viewHeight = height - viewportOffset;
        hud.x = viewWidth >> 1;
        hud.y = viewHeight - 80;
    }

    /**
     * segmentSpacing 2 makes load's visibleSegments horizonDistance / 2; segmentWidth stays 296
     * only until the level stream overrides it.
     */
    public GameState(GameCanvas owner)
    {
        this.segmentSpacing = 2;
        this.slopeFactor = 4;
        this.segmentWidth = 296;
        this.targetSpeed = maxSpeed;
        this.owner = owner;
    }

    /**
     * Readies a race start: stops every script channel by zeroing its header, builds segmentMap
     * once, clears the finish, boost and penalty state, and restores the default target speed. A
     * replay also rewinds replayPlayer to x 0 at the bottom of the view; otherwise replayLevel is
     * cleared.
     */
    public final void reset()
    {
        for(int i = 0; i < scriptChannels.length; i++)
        {
            scriptChannels[i][0] = 0;
            scriptChannels[i][1] = 0;
            scriptChannels[i][2] = 0;
        }

        paused = true;
        int segment = 0;

        // Each position takes the index of the first row whose end is beyond it; for example
        // distances 12 and 13 both fall in row 12, since segmentEnds[12] is 14.
        if(segmentMap == null)
        {
            trackLength = segmentEnds[segmentEnds.length - 1];
            segmentMap = new byte[trackLength];

            for(int pos = 0; pos < trackLength; pos++)
            {
                // One increment per position is enough because consecutive ends differ by at least
                // one.
                if(pos >= segmentEnds[segment])
                {
                    segment++;
                }

                segmentMap[pos] = (byte)segment;
            }
        }

        // The last entry maps distance 164 to row 29, so pixelScale becomes 29 with the built-in
        // table.
        pixelScale = segmentMap[trackLength - 1];
        raceStarted = true;
        boosting = false;
        finished = false;
        timeOffset = 0;
        spinCooldown = -1;
        markerScan = 0;
        markerCursor = 0;
        targetSpeed = maxSpeed;
        hornTimer = 250;

        if(replayMode)
        {
            replayPlayer.reset();
            replayPlayer.prepare();
            replayPlayer.active = true;
            replayPlayer.x = 0;
            replayPlayer.y = viewHeight;
        }
        else
        {
            replayLevel = -1;
        }
    }

    /**
     * Builds the result menus and hands them to the canvas; replay and hotseat races get a time
     * comparison, other races a standings list, plus a points table in a championship.
     */
    public final void showResults()
    {
        // A negative cursor stops checkCollision in step's advance loop, and ended makes step
        // return true.
        markerCursor = -100;
        ended = true;
        ItemMenu standingsScreen = null;
        int width = owner.getWidth() - 10;
        ItemMenu resultsScreen = new ItemMenu(width, owner.getHeight(), -1, -1);
        resultsScreen.flags = 2305;
        resultsScreen.topOffset = 20;
        resultsScreen.leftOffset = 5;
        resultsScreen.anchor = 20;

        if(replayMode)
        {
            // The current run's time, scaled from ticks: with recordedTime 60000, recordTotal 1000
            // and recordIndex 500 it is 30000 plus this run's penalties.
            int ghostTime = (int)(recordIndex * recordedTime / recordTotal) + timeOffset;
            MenuItem title = new MenuItem(1, 58, null);
            title.font = 0;
            title.x = width - GMIDlet.textWidth(0, GameCanvas.texts[58]) >> 1;
            resultsScreen.addItem(title);
            MenuItem header = new MenuItem(1, 47, null);
            header.font = 0;
            header.spacing = GMIDlet.fontHeight(0) >> 1;
            header.x = width - GMIDlet.textWidth(0, GameCanvas.texts[47]) >> 1;
            resultsScreen.addItem(header);
            // The first row is the stored run, using its own penalty total replayOffset.
            MenuItem firstRow = new MenuItem(7, GameCanvas.texts[hotseat ? 9 : 59] + (hotseat ? " 1" : ""), formatTime(recordedTime + replayOffset), width - 5 - 4 - 1);
            firstRow.font = 2;
            resultsScreen.addItem(firstRow);
            MenuItem secondRow = new MenuItem(7, hotseat ? GameCanvas.texts[9] + " 2" : racerNames[racerNames.length - 1], formatTime(ghostTime), width - 5 - 4 - 1);

            if(hotseat)
            {
                secondRow.font = 2;
            }
            else
            {
                secondRow.font = 0;
            }

            resultsScreen.addItem(secondRow);

            if(hotseat)
            {
                StringBuffer buffer = new StringBuffer(GameCanvas.texts[9]);
                buffer.append(" ");
                // Names player 2 only when the stored run was slower; equal times name player 1.
                buffer.append(recordedTime + replayOffset > ghostTime ? 2 : 1);
                buffer.append("  ");
                buffer.append(GameCanvas.texts[55]);
                MenuItem winner = new MenuItem(1, -1, buffer.toString());
                winner.font = 0;
                winner.spacing = GMIDlet.fontHeight(0) >> 1;
                resultsScreen.addItem(winner);
            }

            owner.levelFinished(resultsScreen, null, -1);
            return;
        }

        // A normal race becomes the run a later replay compares against, with its level,
        // penalties, time and tick count.
        replayLevel = GameCanvas.currentLevel;
        replayOffset = timeOffset;
        recordedTime = raceTime;
        recordTotal = recordIndex;

        if(hotseat)
        {
            MenuItem title = new MenuItem(1, 58, null);
            title.font = 0;
            title.x = width - GMIDlet.textWidth(0, GameCanvas.texts[58]) >> 1;
            resultsScreen.addItem(title);
            MenuItem header = new MenuItem(1, 47, null);
            header.font = 0;
            header.spacing = GMIDlet.fontHeight(0) >> 1;
            header.x = width - GMIDlet.textWidth(0, GameCanvas.texts[47]) >> 1;
            resultsScreen.addItem(header);
            MenuItem firstRow = new MenuItem(7, GameCanvas.texts[9] + " 1", formatTime(raceTime + timeOffset), width - 5 - 4 - 1);
            firstRow.font = 2;
            resultsScreen.addItem(firstRow);
            owner.levelFinished(resultsScreen, null, -1);
            return;
        }

        byte playerPoints = 0;
        // visibleRange packs the first row in the high byte and the end row (exclusive) in the low
        // byte.
        short range = visibleRange(standings);
        int last = range & 0xff;
        int first = (range >> 8) & 0xff;
        MenuItem title = new MenuItem(1, 42, null);
        title.font = 0;
        title.x = width - GMIDlet.textWidth(0, GameCanvas.texts[42]) >> 1;
        resultsScreen.addItem(title);
        MenuItem header = new MenuItem(1, 47, null);
        header.font = 0;
        header.spacing = GMIDlet.fontHeight(0) >> 1;
        header.x = width - GMIDlet.textWidth(0, GameCanvas.texts[47]) >> 1;
        resultsScreen.addItem(header);

        // Points go by place to the first 30 rows of the finish order, while only rows inside the
        // visible window are listed.
        for(int i = 0; i < racerCount; i++)
        {
            if(GameCanvas.championship && i < placePoints.length)
            {
                GameCanvas.points[standings[i]] += placePoints[i];

                if(standings[i] == racerCount - 1)
                {
                    playerPoints = placePoints[i];
                }
            }

            if(i >= first && i < last)
            {
                MenuItem row = new MenuItem(7, Integer.toString(i + 1) + "." + racerNames[standings[i]], formatTime(finishTimes[standings[i]]), width - 5 - 4 - 1);
                // Font 0 marks the player's row; every other row uses font 2.
                row.font = standings[i] == racerCount - 1 ? 0 : 2;
                resultsScreen.addItem(row);
            }
        }

        resultsScreen.reset();
        resultsScreen.listener = owner;
        int highlight = -1;

        // standings is rebuilt from identity order and re-sorted by total points, so the finish
        // order is no longer available after this block.
        if(GameCanvas.championship)
        {
            for(int i = 0; i < racerCount; i++)
            {
                standings[i] = (byte)i;
            }

            // order racers by championship points, the player last among equals
            for(int i = 0; i < racerCount; i++)
            {
                for(int j = 0; j < racerCount; j++)
                {
                    if(GameCanvas.points[standings[i]] > GameCanvas.points[standings[j]] || i == racerCount - 1 && GameCanvas.points[standings[i]] == GameCanvas.points[standings[j]] && standings[i] > standings[j])
                    {
                        byte swap = standings[i];
                        standings[i] = standings[j];
                        standings[j] = swap;
                    }
                }
            }

            short cupRange = visibleRange(standings);
            int cupLast = cupRange & 0xff;
            int cupFirst = (cupRange >> 8) & 0xff;
            standingsScreen = new ItemMenu(width, owner.getHeight(), -1, -1);
            standingsScreen.flags = 2305;
            standingsScreen.leftOffset = 5;
            standingsScreen.anchor = 20;
            standingsScreen.topOffset = 20;
            MenuItem cupTitle = new MenuItem(1, 42, null);
            cupTitle.font = 0;
            cupTitle.x = width - GMIDlet.textWidth(0, GameCanvas.texts[42]) >> 1;
            standingsScreen.addItem(cupTitle);
            MenuItem pointsItem = new MenuItem(1, -1, GameCanvas.texts[39] + "  " + playerPoints);
            pointsItem.font = 0;
            pointsItem.spacing = GMIDlet.fontHeight(0) >> 1;
            pointsItem.x = width - GMIDlet.textWidth(0, GameCanvas.texts[39] + "  " + playerPoints) >> 1;
            standingsScreen.addItem(pointsItem);
            MenuItem cupHeader = new MenuItem(1, 40, null);
            cupHeader.font = 0;
            cupHeader.spacing = GMIDlet.fontHeight(0) >> 1;
            cupHeader.x = width - GMIDlet.textWidth(0, GameCanvas.texts[40]) >> 1;
            standingsScreen.addItem(cupHeader);

            for(int i = cupFirst; i < cupLast; i++)
            {
                MenuItem row = new MenuItem(7, Integer.toString(i + 1) + "." + racerNames[standings[i]], Integer.toString(GameCanvas.points[standings[i]]), width - 5 - 4 - 1);
                row.font = standings[i] == racerCount - 1 ? 0 : 2;
                standingsScreen.addItem(row);
            }

            standingsScreen.reset();
            standingsScreen.listener = owner;
            // The results menu leads to the points table through this item.
            resultsScreen.nextItem = new MenuItem(3, 0, standingsScreen);

            // On the championship's final level the player's overall place is passed on as the row
            // to highlight.
            if(GameCanvas.currentLevel == GameCanvas.totalLevels - 1)
            {
                for(int i = 0; i < racerCount; i++)
                {
                    if(standings[i] == racerCount - 1)
                    {
                        highlight = i;
                        break;
                    }
                }
            }
        }

        owner.levelFinished(resultsScreen, standingsScreen, highlight);
    }

    public final void resume()
    {
        // Clears held keys so nothing held before the change stays active.
        inputMask = 0;
        paused = false;
    }

    public final void pause()
    {
        inputMask = 0;
        paused = true;
    }

    public final void keyPressed(int key)
    {
        // Input counts only when running, and while the script holds input only if a menu is
        // shown.
        if(!paused && (!waiting || menuItems != null))
        {
            inputMask |= mapKey(key);
        }
    }

    public final void keyReleased(int key)
    {
        if(!paused && (!waiting || menuItems != null))
        {
            int mask = mapKey(key);
            inputMask &= ~mask;

            // Releasing the boost key ends boosting at once; step sets it again only while the key
            // is held.
            if(1 == mask)
            {
                boosting = false;
            }
        }
    }

    /**
     * Draws one frame back to front: sky and ground fills, the parallax background band, the track
     * fill and edge strip, the rows with their stripes, markers from far to near, the replayed and
     * live player, and the HUD. It needs updateTrack to have filled segmentTops and
     * segmentOffsets.
     */
    public final void paint()
    {
        if(paused)
        {
            return;
        }

        int centerX = viewWidth >> 1;
        cameraX = centerX - player.x;
        // Subtracting the current translation makes the resulting origin absolute at (scrollX,
        // viewportOffset), whatever earlier drawing left behind.
        GMIDlet.graphics.translate(scrollX - GMIDlet.graphics.getTranslateX(), viewportOffset - GMIDlet.graphics.getTranslateY());
        short horizonY = segmentTops[visibleSegments - 1];
        // The band's top follows the farthest row: when the far track rises on screen, horizonY
        // shrinks and the band moves down by the same amount.
        int groundTop = cameraY - (horizonY - horizonDistance) + 150 - groundHeight;
        GMIDlet.graphics.setColor(skyColor);
        GMIDlet.graphics.fillRect(0, 0, viewWidth, groundTop);
        GMIDlet.graphics.setColor(groundColor);
        GMIDlet.graphics.fillRect(0, groundTop + groundHeight, viewWidth, viewHeight - groundTop - groundHeight);
        // The background moves at half the player's lateral speed; for parallax -250 and a stride
        // of 100, the wrap below leaves tileX at -50, so at most two tiles and gaps are needed to
        // cover the width.
        int parallax = -player.x >> 1;
        int tileX = parallax;

        if(parallax <= 0)
        {
            if(parallax < -tileStride)
            {
                // Removing whole strides keeps tileX within one period of the origin, because Java
                // division truncates toward zero.
                tileX -= parallax / tileStride * tileStride;
            }

            int gapX = tileX + tileWidth;

            if(gapX > 0)
            {
                GMIDlet.drawImage(tileImage, tileX, groundTop, 20);
            }

            GMIDlet.drawSprite(5, gapX, groundTop, 20);
            int nextX = tileX + tileStride;

            if(nextX < viewWidth)
            {
                GMIDlet.drawImage(tileImage, nextX, groundTop, 20);

                if(nextX + tileWidth < viewWidth)
                {
                    GMIDlet.drawSprite(5, nextX + tileWidth, groundTop, 20);
                }
            }
        }
        else if(parallax > 0)
        {
            if(parallax > tileStride)
            {
                tileX -= parallax / tileStride * tileStride;
            }

            int gapX = tileX - tileGap;

            if(gapX > 0)
            {
                GMIDlet.drawImage(tileImage, tileX - tileStride, groundTop, 20);
            }

            GMIDlet.drawSprite(5, gapX, groundTop, 20);

            if(tileX < viewWidth)
            {
                GMIDlet.drawImage(tileImage, tileX, groundTop, 20);
                int nextX = tileX + tileWidth;

                if(nextX < viewWidth)
                {
                    GMIDlet.drawSprite(5, nextX, groundTop, 20);
                }
            }
        }

        // Fills the track area below the farthest row when any of it is on screen.
        if(viewHeight - horizonY > 0)
        {
            GMIDlet.graphics.setColor(trackColor);
            GMIDlet.graphics.fillRect(0, horizonY, viewWidth, viewHeight - horizonY);
        }

        // The edge image holds two frames stacked vertically; currentTile picks one, tiled across
        // the width at horizonY.
        Image edge = GMIDlet.images[6];
        int edgeWidth = edge.getWidth();
        int halfHeight = edge.getHeight() / 2;
        int frameHeight = halfHeight;
        int drawHeight = halfHeight;

        if(halfHeight + horizonY > viewHeight)
        {
            // Trims the strip to the view: with a half height of 20, horizonY 190 and viewHeight
            // 200, drawHeight becomes 10.
            drawHeight -= drawHeight + horizonY - viewHeight;
        }

        for(int edgeX = 0; edgeX < viewWidth; edgeX += edgeWidth)
        {
            GMIDlet.graphics.drawRegion(edge, 0, currentTile * frameHeight, edgeWidth, drawHeight, 0, edgeX, horizonY, 20);
        }

        // Rows are drawn from far to near; the track starts 8 pixels per row narrower than
        // segmentWidth and widens by widthStep per row, while the edge stripes thicken every third
        // row.
        int stripeWidth = 0;
        int widthStep = 8;
        int trackWidth = segmentWidth - visibleSegments * 8;
        int phase = scrollPos & 3;
        GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
        // Set when the near-to-far vertical span exceeds 28 pixels; the track then also widens one
        // pixel faster every third row.
        int steep = 20 - (segmentTops[0] - segmentTops[visibleSegments - 1]) < -8 ? 1 : 0;

        for(int seg = visibleSegments - 1; seg >= 0; seg--)
        {
            int segX = segmentOffsets[seg] + cameraX;
            short segY = segmentTops[seg];

            // scrollPos & 3 shifts the stripe pattern by up to three rows as the player advances.
            if(seg + phase < markerFlags.length)
            {
                currentTile = markerFlags[seg + phase];
            }
            else
            {
                currentTile = 1;
            }

            int spacing = this.segmentSpacing;

            if(seg > 0)
            {
                // Only rows with a positive gap to the nearer row get stripes; row 0 uses the base
                // spacing.
                spacing = segmentTops[seg - 1] - segmentTops[seg];
            }

            if(spacing > 0)
            {
                // Two shades of red for the left and right edges of the row.
                GMIDlet.graphics.setColor(currentTile == 1 ? 16711680 : 8388608);
                GMIDlet.graphics.fillRect(segX - (trackWidth >> 1), segY, stripeWidth, 1);
                GMIDlet.graphics.fillRect(segX + (trackWidth >> 1), segY, stripeWidth, 1);

                if(seg % 3 == 0)
                {
                    stripeWidth++;

                    if(steep != 0)
                    {
                        widthStep++;
                    }
                }
            }

            trackWidth += widthStep;
        }

        // Draws markers within segmentEnds' reach ahead of scrollPos; walking the index down draws
        // far objects first so nearer ones cover them.
        if(markerPositions != null)
        {
            int endPos = scrollPos + segmentEnds[visibleSegments - 1];
            int startPos = scrollPos;
            int m;

            // Skips markers at or beyond the far end; this and the next loop rely on positions
            // ascending with the index.
            for(m = markerCount - 1; m >= 0 && markerPositions[m] >= endPos; m--)
            {
            }

            for(; m >= 0 && markerPositions[m] >= startPos; m--)
            {
                byte type = markerTypes[markerKinds[m]];
                int distance = markerPositions[m] - scrollPos;
                // distance is below 165 here, so it is always a valid segmentMap index.
                byte seg = segmentMap[distance];

                if(type > 0)
                {
                    // Far rows cover several units, so the x is blended from the nearer row's
                    // offset toward this row's: for row 20 (units 28 to 30) with dx 9, a marker at
                    // 29 gets 9 - 9/3 = 6. Rows up to 12 are never written and stay 0.
                    if(seg > 12)
                    {
                        int dx = segmentOffsets[seg - 1] - segmentOffsets[seg];
                        int length = segmentEnds[seg] - segmentEnds[seg - 1];
                        int slope = dx - (distance - segmentEnds[seg - 1]) * dx / length;
                        slopeCache[seg] = (short)slope;
                    }

                    byte kind = markerKinds[m];

                    switch(type)
                    {
                        case -11:
                        case -10:
                        case -9:
                        case -8:
                            break;
                        default:
                        {
                            short objY = segmentTops[seg];
                            int objX = segmentOffsets[seg] + cameraX + slopeCache[seg];
                            // scaleOffset shrinks the marker's lateral offset with distance before
                            // it is added to the row's x.
                            drawObject(GMIDlet.graphics, kind, seg, objX + scaleOffset(markerOffsets[m], seg), objY, type);
                            break;
                        }
                    }
                }
            }
        }

        // The replay ghost is drawn only while recorded data remains.
        if(replayMode && recordIndex < recordedPos.length)
        {
            replayPlayer.draw(cameraX, 0);
        }

        // The player is lifted by half the near-to-far span above 20 pixels, so it follows the
        // slope of the track.
        player.draw(cameraX, 20 - (segmentTops[0] - segmentTops[visibleSegments - 1] >> 1));

        if(!racing)
        {
            hud.draw(0, 0);
        }

        if(raceStarted)
        {
            menuSelection = -1;

            if(racing)
            {
                // The clock is built right to left: the x each drawNumber call returns is taken as
                // where the next piece and separator end.
                int textY = 4 + GMIDlet.imageWidth(8) + 3;
                int rightX = viewWidth - 2;
                int time;

                if(replayMode)
                {
                    // A replay's clock comes from its tick count, scaled by the stored run's time
                    // per tick.
                    time = (int)(recordIndex * recordedTime / recordTotal) + timeOffset;
                }
                else
                {
                    time = (int)(raceTime + timeOffset);
                }

                int millis = time % 1000;
                int seconds = time / 1000;
                int minutes = seconds / 60;
                int secs = seconds % 60;
                int millisX = GMIDlet.drawNumber(7, millis, 3, rightX, textY, 0, true);
                int separatorWidth = GMIDlet.imageWidth(17);
                int separatorX = millisX - separatorWidth;
                GMIDlet.drawSprite(17, separatorX, textY, 20);
                int secondsX = GMIDlet.drawNumber(7, secs, 2, separatorX, textY, 0, true) - separatorWidth;
                GMIDlet.drawSprite(17, secondsX, textY, 20);
                // Anchor 24 is TOP|RIGHT, so the minutes' leading sprite ends where the minutes
                // digits start.
                GMIDlet.drawSprite(16, GMIDlet.drawNumber(7, minutes, 2, secondsX, textY, 0, false), textY, 24);
            }
            else if(hotseat)
            {
                GMIDlet.drawText(2, GameCanvas.texts[9] + " " + (replayMode ? 2 : 1), viewWidth >> 1, hud.y - (GMIDlet.fontHeight(2) << 1), 33);
            }

            GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
            GMIDlet.drawSprite(8, viewWidth - 2, 4, 24);
            // Speed is shown as speed / 12, the inverse of the times-12 scaling applied to level
            // speeds.
            GMIDlet.drawNumber(4, player.speed / 12, 3, viewWidth - 2 - GMIDlet.imageWidth(8), 4, 0, false);

            if(penaltyTimer > 0)
            {
                if((tick & 1) != 0)
                {
                    GMIDlet.drawSprite(9, 2, 4, 20);
                }

                // time penalty applied once when the timer starts
                if(penaltyTimer == 10)
                {
                    timeOffset += 5000;
                }

                penaltyTimer--;
            }
        }

        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int softKeyX = 0;

        // The soft-key icon moves to the right edge when these two key codes differ.
        if(GMIDlet.keyCodes[1] != GMIDlet.keyCodes[12])
        {
            softKeyX = viewWidth - GMIDlet.imageWidth(10);
        }

        GMIDlet.drawSprite(10, softKeyX, viewHeight - GMIDlet.imageHeight(10), 20);
    }

    /**
     * Lays out the depth rows for the current scrollPos: each row adds its summed turn and rise,
     * scaled by depthScales, to a running x and y. Each x is averaged with the previous frame's
     * value for smoothing, the player's drift leans far rows, and the vertical change per row is
     * bounded. It then moves markerScan up to the first marker not yet passed.
     */
    private void updateTrack()
    {
        int segEnd = scrollPos;
        int offsetX = scrollOffset;
        int topY = viewHeight;
        // The player's offset from the track centre, bounded to ±60, leans far rows more: with
        // drift 60, row 15 shifts by 15 * 60 / 30 = 30.
        int drift = player.x - scrollOffset;

        if(drift < -60)
        {
            drift = -60;
        }
        else if(drift > 60)
        {
            drift = 60;
        }

        for(int seg = 0; seg < visibleSegments; seg++)
        {
            int prevX = offsetX;
            int lean = seg * drift / visibleSegments;
            int segStart = segEnd;
            // Each row covers the track units from the previous row's end up to this row's end,
            // counted from scrollPos.
            segEnd = scrollPos + segmentEnds[seg];
            int turn = 0;
            int rise = 0;

            for(int pos = segStart; pos < segEnd; pos++)
            {
                turn += segmentWeights[pos];
                rise += segmentHeights[pos];
            }

            short ratio = depthScales[seg];
            // For example a summed turn of 10 moves row 0 by 10 pixels, but row 29 by only 1280 /
            // 292 = 4.
            offsetX += (turn << 7) / ratio;
            int dy = (rise << 7) / (ratio - 16);
            // Adding the new target to the old offset and halving moves each row halfway toward
            // its new x per tick, damping sudden curve changes.
            segmentOffsets[seg] += (short)(prevX + lean);
            segmentOffsets[seg] >>= 1;
            int baseY = topY - segmentSpacing;

            // Rises beyond ±segmentSpacing are cut to one less than it, so rows keep their order;
            // values of -2 to 2 pass unchanged with the default spacing.
            if(dy < -segmentSpacing)
            {
                dy = -segmentSpacing + 1;
            }
            else if(dy > segmentSpacing)
            {
                dy = segmentSpacing - 1;
            }

            // The nearest row always sits exactly segmentSpacing above the bottom, so the player's
            // base never jumps.
            if(seg == 0)
            {
                dy = 0;
            }

            topY = baseY + dy;
            segmentTops[seg] = (short)topY;
        }

        if(markerPositions != null)
        {
            for(int scan = this.markerScan; scan < markerCapacity; scan++)
            {
                if(markerPositions[scan] >= scrollPos)
                {
                    this.markerScan = scan;
                    return;
                }
            }
        }
    }

    /**
     * Shrinks a lateral offset for row seg: offset * (1 - seg * 2 * slopeFactor / slopeDivisor).
     * With the defaults an offset of 100 becomes 50 at row 16 and 10 at row 29; row 0 keeps it.
     */
    public final int scaleOffset(int offset, int seg)
    {
        if(seg > 0)
        {
            offset -= (slopeFactor * seg * offset << 1) / slopeDivisor;
        }

        return offset;
    }

    /**
     * Draws one frame of an object sprite, bottom-centred at (x, y) as anchor 33 gives; kinds with
     * no loaded image are skipped.
     */
    private final void drawObject(Graphics graphics, int image, int seg, int x, int y, int type)
    {
        if(image < objectImages.length && objectImages[image] != null)
        {
            byte[] frames = objectFrames[image];
            // Farther rows pick later frames: with four frames and pixelScale 29, row 29 gives
            // (116 - 1) / 29 = 3, row 10 gives 1, and row 0 gives 0 because division truncates
            // toward zero.
            int frame = (seg * (frames.length >> 2) - 1) / pixelScale;

            if(frame >= frames.length >> 2)
            {
                frame = (frames.length >> 2) - 1;
            }

            if(type == 3)
            {
                y -= pitchOffsets[frame];
            }

            int index = frame << 2;
            int srcX = Actor.toUnsigned(frames[index++]);
            int srcY = Actor.toUnsigned(frames[index++]);
            int width = Actor.toUnsigned(frames[index++]);
            byte height = frames[index];
            graphics.drawRegion(objectImages[image], srcX, srcY, width, height, 0, x, y, 33);
        }
    }

    /**
     * Loads a level and blocks until done, showing progress on the loading animation. It reads the
     * per-level background and, on the championship's final level, an extra image, loads object
     * sheets once, then reads colours, track chunks, markers and options, builds the player and
     * the view geometry, and reads scripts once. Loading lasts at least three seconds; afterwards
     * reset and resume start the race in the waiting state.
     */
    public final void load()
    {
        try
        {
            long startTime = System.currentTimeMillis();
            GMIDlet.cleanUp();
            activeGame = this;
            owner.serviceRepaints();
            // Progress is scaled to 15 frames over 6 steps, or 16 when object sheets must also be
            // loaded, since loadObjects advances the animation itself and step then jumps to 10.
            int steps = 6;

            if(objectImages == null)
            {
                steps = 16;
            }

            int step = 0;

            try
            {
                GameCanvas.loadingAnim.finish();
                GameCanvas.loadingAnim.setFrame(0, 0);
                owner.repaint();
                GameCanvas.loadingAnim.reset();
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bg" + GameCanvas.levelNumbers[GameCanvas.currentLevel]));
                GMIDlet.loadImage(stream, 5);
                Thread.yield();
                step++;
                GameCanvas.loadingAnim.setFrame(0, 15 / steps);
                owner.repaint();

                if(GameCanvas.championship && GameCanvas.currentLevel == GameCanvas.totalLevels - 1)
                {
                    DataInputStream winStream = new DataInputStream(getClass().getResourceAsStream("/wi"));
                    GMIDlet.loadImage(winStream, 11);
                    Thread.yield();
                }
                else
                {
                    GMIDlet.images[11] = null;
                }

                if(objectImages == null)
                {
                    steps = 16;
                    DataInputStream objectStream = new DataInputStream(getClass().getResourceAsStream("/ob"));
                    loadObjects(objectStream, 1);
                    objectStream.close();
                    step = 10;
                }

                // Level layout: three colours, one skipped byte, pace, width and chunk count,
                // chunk indices, a skipped short, markers, track margin, then tagged options.
                DataInputStream level = GameCanvas.openLevelStream(GameCanvas.currentLevel);
                skyColor = level.readInt();
                groundColor = level.readInt();
                trackColor = level.readInt();
                level.readByte();
                paceFactor = level.readShort();
                segmentWidth = level.readShort();
                dataSize = level.readShort();
                // Each byte names a shared chunk in GameCanvas' tables; the first pass sums their
                // lengths so the per-unit arrays can be sized before copying.
                byte[] chunks = new byte[dataSize];
                level.readFully(chunks, 0, dataSize);
                int total = 0;

                for(int i = 0; i < chunks.length; i++)
                {
                    byte chunk = chunks[i];
                    total += GameCanvas.chunkWeights[chunk].length;
                }

                dataSize = total;
                step++;
                GameCanvas.loadingAnim.setFrame(0, step * 15 / steps);
                owner.repaint();
                // Concatenates the chunks so index n is the nth unit of track from the start.
                segmentWeights = new byte[total];
                segmentHeights = new byte[total];
                int offset = 0;

                for(int i = 0; i < chunks.length; i++)
                {
                    byte chunk = chunks[i];
                    int length = GameCanvas.chunkWeights[chunk].length;
                    System.arraycopy(GameCanvas.chunkWeights[chunk], 0, segmentWeights, offset, length);
                    System.arraycopy(GameCanvas.chunkHeights[chunk], 0, segmentHeights, offset, length);
                    offset += length;
                }

                level.readShort();
                int markers = level.readShort();

                // Scenery is generated between file markers, aiming at one marker per seven units
                // of track before each file marker, within the dataSize / 7 extra slots reserved.
                if(markers > 0)
                {
                    markerCapacity = markers;
                    noise = new Random(GameCanvas.currentLevel);
                    int maxExtra = dataSize / 7;
                    markerCapacity += maxExtra;
                    markerPositions = new short[markerCapacity];
                    markerKinds = new byte[markerCapacity];
                    markerOffsets = new short[markerCapacity];
                    int extra = 0;
                    int index = 0;

                    while(markers > 0)
                    {
                        short position = level.readShort();
                        // How many generated markers are still owed before this file marker, after
                        // those already added.
                        int gap = position / 7 - extra;

                        if(gap + extra > maxExtra)
                        {
                            gap = extra - gap;
                        }

                        if(gap > 0)
                        {
                            // New markers are written starting at index, ahead of the file marker,
                            // which keeps positions ascending.
                            int added = generateMarkers(index, gap, position);
                            index += added;
                            extra += added;
                        }

                        markerPositions[index] = position;
                        markerKinds[index] = level.readByte();
                        // Stored as a byte, so the file gives offsets in steps of four units.
                        markerOffsets[index] = (short)(level.readByte() << 2);
                        markers--;
                        index++;
                    }

                    markerCount = index;
                    Thread.yield();
                }

                byte trackMargin = level.readByte();
                // -1 marks the option as absent so the default of 8 can be restored after the
                // option loop.
                driftTicks = -1;
                int options = level.readShort();

                // Each option is a tag byte followed by its data; speed values are multiplied by
                // 12 into internal units.
                while(--options >= 0)
                {
                    switch(level.readByte())
                    {
                        case 0:
                            maxSpeed = level.readShort() * 12;
                            continue;
                        case 1:
                            driftTicks = level.readByte();
                            continue;
                        case 2:
                            boostSpeed = level.readShort() * 12;
                            continue;
                        case 3:
                            steerLimits = new byte[level.readShort()];
                            level.readFully(steerLimits);
                            continue;
                        case 4:
                            level.readByte();
                            continue;
                        default:
                            continue;
                    }
                }

                if(driftTicks < 0)
                {
                    driftTicks = 8;
                }

                step++;
                GameCanvas.loadingAnim.setFrame(0, step * 15 / steps);
                owner.repaint();
                player = new Monster();
                player.setSprite(Actor.sprites[0]);
                player.mode = 1;
                player.startX = (short)player.x;
                player.startY = (short)player.y;
                player.active = true;
                player.reset();
                // Sets index 5 of animations 16 and 17, the win and lose animations played at the
                // finish.
                player.animations[16][5] = 8;
                player.animations[17][5] = 8;

                // Assigns one frame range to every animation: 0 to 3, 4, 5 to 7 and 15 have their
                // own frames, all others use frame 7.
                for(int anim = 0; anim < player.animations.length; anim++)
                {
                    switch(anim)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            player.setFrameRange(anim, (short)1, (short)1);
                            break;
                        case 4:
                            player.setFrameRange(anim, (short)3, (short)3);
                            break;
                        case 5:
                        case 6:
                        case 7:
                            player.setFrameRange(anim, (short)4, (short)4);
                            break;
                        case 15:
                            player.setFrameRange(anim, (short)6, (short)6);
                            break;
                        default:
                            player.setFrameRange(anim, (short)7, (short)7);
                            break;
                    }
                }

                player.nextAnimation = -1;
                player.prepare();
                // The player's sprite extents, used by the edge test in step and by every marker
                // collision.
                rightEdge = player.getRight();
                leftEdge = -player.getLeft();
                level.close();
                DataInputStream backStream = new DataInputStream(getClass().getResourceAsStream("/bg"));
                GMIDlet.loadImage(backStream, 6);
                backStream.close();
                Thread.yield();
                step++;
                GameCanvas.loadingAnim.setFrame(0, step * 15 / steps);
                owner.repaint();

                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException e)
                {
                }

                tileImage = GMIDlet.images[12];
                tileWidth = tileImage.getWidth();
                tileGap = GMIDlet.imageWidth(5);
                tileStride = tileWidth + tileGap;
                this.groundHeight = GMIDlet.imageHeight(5);
                step++;
                GameCanvas.loadingAnim.setFrame(0, step * 15 / steps);
                owner.repaint();
                // View geometry: with the defaults there are 30 rows, and cameraY keeps the
                // background band about horizonDistance above the bottom of the view.
                slopeCache = new short[horizonDistance];
                cameraY = viewHeight - horizonDistance - (this.groundHeight >> 2) + 5;
                slopeDivisor = 256;
                visibleSegments = horizonDistance / segmentSpacing;
                segmentOffsets = new short[visibleSegments];
                segmentTops = new short[visibleSegments];
                // Half the track width minus the level margin, scaled as for row 1: for width 296
                // and margin 20, 128 becomes 124.
                trackEdge = scaleOffset((segmentWidth >> 1) - trackMargin, 1);

                // Scripts are read once and shared by later levels; reset only rewinds their
                // headers.
                if(scriptChannels == null)
                {
                    DataInputStream scriptStream = new DataInputStream(getClass().getResourceAsStream("/s"));
                    scriptChannels = new short[scriptStream.readShort()][];
                    channelData = new Object[scriptChannels.length];

                    for(int i = 0; i < scriptChannels.length; i++)
                    {
                        // the first three entries hold the script's cursor, delay and repeat counter
                        short[] script = new short[scriptStream.readShort() / 2 + 3];

                        for(int j = 3; j < script.length; j++)
                        {
                            script[j] = scriptStream.readShort();
                        }

                        scriptChannels[i] = script;
                    }

                    scriptStream.close();
                }

                step++;
                GameCanvas.loadingAnim.setFrame(0, step * 15 / steps);
                owner.repaint();

                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException e)
                {
                }

                GameCanvas.loadingAnim.setFrame(0, 15);
                owner.repaint();
                owner.serviceRepaints();
                // Pads the load to three seconds from the start so the loading animation stays
                // visible; wait needs the monitor, hence the synchronized block.
                long remaining = startTime + 3000L - System.currentTimeMillis();

                if(remaining > 0L)
                {
                    synchronized(this)
                    {
                        wait(remaining);
                    }
                }

                GameCanvas.loadingAnim.finish();
            }
            catch(Exception e)
            {
                System.err.println("ERROR: can't load file level:" + GameCanvas.currentLevel);
                e.printStackTrace();
            }

            reset();
            resume();
            owner.repaint();
            tick = 0;
            recordIndex = 0;
            countdownStarted = false;
            waiting = true;
            scrollOffset = 0;
            // The countdown stays idle at -1 until step starts it on the third tick.
            countdown = -1;
        }
        catch(Exception e)
        {
            System.out.println("ERROR: GameState.load exception");
            e.printStackTrace();
        }
    }

    /**
     * Drops level images and track and marker data so they can be reclaimed; object sheets and
     * scripts stay loaded for the next level.
     */
    public final void unload()
    {
        GMIDlet.images[5] = null;
        GMIDlet.images[6] = null;
        segmentWeights = null;
        segmentHeights = null;
        markerKinds = null;
        markerOffsets = null;
        markerPositions = null;
        player = null;
        Thread.yield();
        activeGame = null;
    }

    /**
     * Runs one tick and returns true once the results are shown. While a menu is open it only
     * handles the menu and returns; otherwise it runs script channels, plays horns and countdown
     * sounds, then while racing records or replays the tick, steers, sets speed, updates the
     * player and advances along the track, checking markers unit by unit. Each tick is padded to
     * 70 ms, and race time accumulates from real elapsed time.
     */
    public final boolean step()
    {
        // On the first tick after the second, the screen overlay is cleared and the countdown
        // script starts, with a longer countdown when sound 10 is available.
        if(!countdownStarted && tick > 1)
        {
            countdownStarted = true;
            owner.setScreen(null);
            player.update();
            owner.serviceRepaints();

            if(countdownChannel >= 0)
            {
                startChannel(countdownChannel, null);
            }

            if(GMIDlet.sounds[10] != null)
            {
                countdown = 140;
            }
            else
            {
                countdown = 32;
                hud.animations[0][11] = 3;
            }
        }

        long now = System.currentTimeMillis();
        tick++;

        // Menu mode: each press scrolls six items or closes the menu, which also closes after 240
        // times its item count of menuTimer; the race does not advance meanwhile, though tick
        // still increments.
        if(!paused && menuItems != null && !menuLocked)
        {
            boolean close = false;

            if(inputMask != 0 && menuTimer >= menuSelection << 1)
            {
                if((inputMask & 2) != 0)
                {
                    if((menuScroll -= 6) < 0)
                    {
                        menuScroll = 0;
                    }
                }
                else if((inputMask & 1) != 0)
                {
                    if(menuScroll + 6 < menuItems.length)
                    {
                        menuScroll += 6;
                    }
                }
                else if((inputMask & 4) != 0)
                {
                    close = true;
                }

                inputMask = 0;
            }

            if(menuTimer > 240 * menuItems.length)
            {
                close = true;
            }

            if(close)
            {
                menuItems = null;
                menuScroll = 0;
            }

            owner.repaint();
            owner.serviceRepaints();

            synchronized(this)
            {
                try
                {
                    wait(70L);
                }
                catch(InterruptedException e)
                {
                }
            }

            return false;
        }

        // Boost turns on only while key bit 1 is held and the level has a distinct boost speed.
        if(inputMask != 0 && (inputMask & 1) != 0 && boostSpeed != maxSpeed)
        {
            boosting = true;
        }

        if(!paused)
        {
            if((menuItems == null || menuLocked) && activeChannels > 0)
            {
                for(int i = 0; i < scriptChannels.length; i++)
                {
                    runChannel(i);
                }
            }

            // With sound enabled a horn plays every 171 to 229 ticks, since nextInt() % 30 ranges
            // from -29 to 29.
            if((GMIDlet.soundFlags & 3) != 0 && --hornTimer <= 0 && !finished)
            {
                hornTimer = 200 + Actor.random.nextInt() % 30;
                GMIDlet.playSound(16 + Math.abs(Actor.random.nextInt() % 2));
            }

            updateTrack();

            if(!racing)
            {
                hud.update();

                // With the 140-tick countdown the first decrement gives 139 and plays sound 10;
                // the 32-tick version skips that and reaches 29 after three ticks.
                if(--countdown == 139)
                {
                    GMIDlet.playSound(10);
                }
                else if(countdown == 29)
                {
                    GMIDlet.playSound(14);
                }
                else if(countdown == 19)
                {
                    GMIDlet.playSound(13);
                }
                else if(countdown == 9)
                {
                    GMIDlet.playSound(12);
                }
            }
            else
            {
                if(!finished)
                {
                    if(!replayMode)
                    {
                        // The recording grows by 200 entries whenever it fills, so long races keep
                        // every tick.
                        if(recordIndex >= recordedPos.length)
                        {
                            int length = recordedPos.length;
                            short[] oldSteer = recordedSteer;
                            short[] oldPos = recordedPos;
                            recordedSteer = new short[length + 200];
                            recordedPos = new short[length + 200];
                            System.arraycopy(oldSteer, 0, recordedSteer, 0, length);
                            System.arraycopy(oldPos, 0, recordedPos, 0, length);
                        }

                        recordedSteer[recordIndex] = (short)player.trackX;
                        recordedPos[recordIndex] = (short)scrollPos;
                    }
                    else
                    {
                        replayPlayer.update();
                    }

                    recordIndex++;
                }

                int anim = boosting ? 4 : 0;
                int pose = boosting ? 3 : 1;
                spinCooldown--;
                turnTimer--;

                // When the steer keys are released while drifting, an automatic counter-steer
                // starts in the drift's direction; a zero turnDirection keeps it from restarting
                // until keys steer again.
                if(player.speed >> 4 != 0 && (inputMask & 6) == 0 && player.drift != 0 && turnDirection == 0)
                {
                    if(player.drift < 0)
                    {
                        turnTimer = driftTicks;
                        turnDirection = -1;
                    }
                    else
                    {
                        turnTimer = driftTicks;
                        turnDirection = 1;
                    }
                }

                // Steering strength drops with boost and special animations: at speed 1280, speed
                // >> 8 is 5 and gives 14; boosting halves it to 7, and animation 11 or 13 quarters
                // it.
                if(player.speed >> 4 != 0 && (inputMask & 6) != 0 && spinCooldown < 0)
                {
                    int speedLevel = player.speed >> 8;

                    if(speedLevel >= steerLimits.length)
                    {
                        speedLevel = steerLimits.length - 1;
                    }

                    int steer = steerLimits[speedLevel];

                    if(boosting)
                    {
                        steer >>= 1;
                    }

                    if(player.animation == 11 || player.animation == 13)
                    {
                        steer >>= 2;
                    }

                    // Key steering cancels any pending release steer.
                    turnDirection = 0;

                    if((inputMask & 4) != 0)
                    {
                        player.steer(-steer, 0);

                        if(boosting)
                        {
                            anim = 15;
                            pose = 6;
                        }
                        else
                        {
                            anim = 5 + Math.abs(Actor.random.nextInt() % 3);
                            pose = 4;
                        }
                    }
                    else if((inputMask & 2) != 0)
                    {
                        player.steer(steer, 0);

                        if(boosting)
                        {
                            anim = 15;
                            pose = 6;
                        }
                        else
                        {
                            anim = 5 + Math.abs(Actor.random.nextInt() % 3);
                            pose = 4;
                        }
                    }
                }
                else if(turnTimer > 0)
                {
                    // The release steer decays: with driftTicks 8 it steers 8, 7, ... 1 over
                    // successive ticks, then 0.
                    player.steer(turnTimer * turnDirection, 0);
                }
                else
                {
                    player.steer(0, 0);
                }

                // Going straight aims for the full speed; steering with a separate boost speed
                // allows only a small gain, floored at 120 and capped by the current limit; with
                // no separate boost speed, steering aims 180 below the current speed.
                if((inputMask & 2) == 0 && (inputMask & 4) == 0 || player.animation == 11 || player.animation == 13)
                {
                    targetSpeed = boosting ? boostSpeed : maxSpeed;
                }
                else if(boostSpeed != maxSpeed)
                {
                    targetSpeed = player.speed + (boosting ? 12 : 60);

                    if(targetSpeed < 120)
                    {
                        targetSpeed = 120;
                    }
                    else if(boosting)
                    {
                        if(targetSpeed > boostSpeed)
                        {
                            targetSpeed = boostSpeed;
                        }
                    }
                    else if(targetSpeed > maxSpeed)
                    {
                        targetSpeed = maxSpeed;
                    }
                }
                else
                {
                    targetSpeed = player.speed - 180;
                }

                int delta = targetSpeed - player.speed;

                if(delta > 0)
                {
                    player.speed += accel;

                    if(boosting)
                    {
                        player.speed += extraAccel;
                    }

                    if(boostSpeed == maxSpeed)
                    {
                        player.speed += extraAccel;
                    }

                    // Expected flat span minus actual near-to-far span: with span 50 and the
                    // default 60 this is 10, adding 10 >> 3 = 1 per tick, and a larger span slows
                    // the gain.
                    int downhill = segmentSpacing * visibleSegments - segmentTops[0] + segmentTops[visibleSegments - 1];
                    player.speed += downhill >> 3;

                    // Acceleration never overshoots the target.
                    if(player.speed > targetSpeed)
                    {
                        player.speed = targetSpeed;
                    }
                }
                else if(delta < 0)
                {
                    // Below speed 32 the player stops outright, and steering is cleared.
                    if(player.speed >> 4 > 1)
                    {
                        player.speed -= decel;
                    }
                    else
                    {
                        player.speed = 0;
                        player.steer(0, 0);
                    }
                }

                if(--nextChange < 0)
                {
                    // Waits 1 to 59 ticks, then swaps straight or steering poses for a random
                    // variant of the same motion.
                    nextChange = 30 + rng.nextInt() % 30;

                    switch(pose)
                    {
                        case 1:
                            anim = 1 + Math.abs(rng.nextInt() % 3);
                            pose = 2;
                            break;
                        case 4:
                            anim = 8 + Math.abs(rng.nextInt() % 3);
                            pose = 5;
                            break;
                        default:
                            break;
                    }
                }

                // After the finish, speed falls by 64 per tick to zero regardless of input.
                if(finished)
                {
                    if(player.speed > 0)
                    {
                        targetSpeed = player.speed -= decel << 4;

                        if(targetSpeed < 0)
                        {
                            targetSpeed = 0;
                            player.speed = 0;
                        }
                    }
                    else
                    {
                        player.speed = 0;
                    }
                }
                else if(player.speed >> 4 == 0)
                {
                    player.setAnimation(-1, false);
                    player.setFrame(0, 0);
                    player.pose = 1;
                }
                else if(!player.isPlaying() || player.pose != 7 && player.pose != pose)
                {
                    player.setAnimation(anim, false);
                }

                player.update();

                // Leaving the track band around scrollOffset costs 48 speed per tick; once stopped
                // the player is put back on the centre line and a fade of 10 steps starts.
                if(player.speed > 0 && (player.x + rightEdge > scrollOffset + trackEdge || player.x - leftEdge < scrollOffset - trackEdge))
                {
                    player.speed -= 48;

                    if(player.speed <= 0)
                    {
                        player.speed = 0;

                        if(!finished)
                        {
                            player.x = scrollOffset;
                        }

                        GameCanvas.fadeStep = 10;
                    }
                }
            }

            owner.repaint();
            owner.serviceRepaints();

            // scrollAccum keeps four fractional bits, so the track advances speed / 256 units per
            // tick: at speed 1280 it gains 80, which is 5 units.
            if(racing && player.speed > 0)
            {
                scrollPrev = scrollPos;
                scrollAccum += player.speed >> 4;
                int newPos = scrollAccum >> 4;
                int advance = newPos - scrollPrev;

                // Each unit passed is tested for a marker and adds its turn to the track centre; a
                // negative markerCursor after the finish stops both.
                for(int i = 0; i < advance && markerCursor >= 0; i++)
                {
                    checkCollision(i + 1);
                    scrollOffset += segmentWeights[scrollPos + i];
                }

                if(scrollPos >= segmentWeights.length)
                {
                    scrollPos = 0;
                }

                scrollPos = newPos;
            }
        }

        // Pads the tick to 70 ms after its start, or just yields when the tick ran long.
        long remaining = now + 70L - System.currentTimeMillis();

        if(remaining > 0L)
        {
            synchronized(this)
            {
                try
                {
                    wait(remaining);
                }
                catch(InterruptedException e)
                {
                }
            }
        }
        else
        {
            Thread.yield();
        }

        if(racing && !paused && !finished)
        {
            // Gaps of a second or more, such as after a pause, are not counted as race time.
            long elapsed = now - lastTick;

            if(elapsed < 1000L)
            {
                raceTime += elapsed;
            }

            lastTick = now;
        }

        return ended;
    }

    /**
     * Writes up to count scenery markers from index start, spaced between the previous marker's
     * position and limit, and returns how many it placed. Each step advances 2 to 2 * jitter
     * units: for pos 30, limit 100 and count 5, gap is 14 and jitter 7, so steps are 2 to 14.
     * Reaching limit stops early, and that slot is then overwritten by the file marker.
     */
    private int generateMarkers(int start, int count, int limit)
    {
        int pos = start > 0 ? markerPositions[start - 1] : 0;
        int gap = (limit - pos) / count;
        int jitter = gap >> 1;

        if(jitter <= 0)
        {
            jitter = 1;
        }

        int edge = segmentWidth + (segmentWidth >> 3);
        int index = start;

        while(count > 0)
        {
            pos += 1 + jitter + noise.nextInt() % jitter;
            markerPositions[index] = (short)pos;

            if(pos >= limit)
            {
                break;
            }

            // Random kind 0 to 4 and a side chosen by the sign of a -149..149 draw, placed that
            // far beyond 9/8 of the track width.
            markerKinds[index] = (byte)Math.abs(noise.nextInt() % 5);
            int side = noise.nextInt() % 150;

            if(side > 0)
            {
                markerOffsets[index] = (short)(edge + side);
            }
            else
            {
                markerOffsets[index] = (short)(-edge + side);
            }

            count--;
            index++;
        }

        return index - start;
    }

    /**
     * Tests the marker at markerCursor when scrollPos + step reaches its exact position, applies
     * its effect by type, and then moves the cursor on. Each call handles at most one marker.
     */
    private void checkCollision(int step)
    {
        if(markerCursor > markerPositions.length - 1)
        {
            return;
        }

        short position = markerPositions[markerCursor];

        if(scrollPos + step == position)
        {
            byte kind = markerKinds[markerCursor];
            byte type = markerTypes[kind];

            switch(type)
            {
                // Types -9 and -8 start animation 13 or 11 above speed 512; while either plays,
                // type 1 and 2 markers have no effect and steering is quartered.
                case -9:
                    if(player.speed > 512)
                    {
                        player.setAnimation(13, false);
                    }

                    break;
                case -8:
                    if(player.speed > 512)
                    {
                        player.setAnimation(11, false);
                    }

                    GMIDlet.playSound(18);
                    break;
                // An obstacle that overlaps the player costs 128 speed, floored at zero, and
                // clears steering.
                case 1:
                    if(player.animation != 11 && player.animation != 13 && hitsMarker(markerCursor, kind, step))
                    {
                        player.speed -= 128;

                        if(player.speed < 0)
                        {
                            player.speed = 0;
                        }

                        player.steer(0, 0);
                        GMIDlet.playSound(7);
                    }

                    break;
                // Overlapping above speed 512 blocks key steering for the next 15 ticks.
                case 2:
                    if(player.animation != 11 && player.animation != 13 && hitsMarker(markerCursor, kind, step) && player.speed > 512)
                    {
                        spinCooldown = 15;
                        GMIDlet.playSound(9);
                    }

                    break;
                // Finish line: the player's time includes penalties, the other racers get a base
                // time plus a random delay, standings are sorted, and the win or lose animation
                // starts; its end triggers showResults through onAnimationEnd.
                case 3:
                {
                    player.update();
                    finished = true;
                    // Base time is paceFactor times the average milliseconds per tick: raceTime
                    // 60000 over 850 ticks with paceFactor 800 gives 56470.
                    long baseTime = (int)(paceFactor * raceTime / recordIndex);
                    finishTimes[racerCount - 1] = raceTime + timeOffset;
                    standings[racerCount - 1] = (byte)(racerCount - 1);

                    for(int racer = 0; racer < racerCount - 1; racer++)
                    {
                        int spread;

                        // The first five racers vary by 500 ms steps, racers above 45 by 1600 and
                        // the rest by 800; for example racer 50 may lose up to 9 * 1600 + 99 ms.
                        if(racer < 5)
                        {
                            spread = 500;
                        }
                        else if(racer > racerCount - (racerCount >> 2))
                        {
                            spread = 1600;
                        }
                        else
                        {
                            spread = 800;
                        }

                        int delay = spread * Math.abs(Actor.random.nextInt() % racerSpread[racer]) + Math.abs(Actor.random.nextInt() % 100);
                        finishTimes[racer] = baseTime + delay;
                        standings[racer] = (byte)racer;
                    }

                    // Swapping whenever the earlier-checked entry is not later sorts standings
                    // into ascending finish time, first place at index 0.
                    for(int i = 0; i < racerCount; i++)
                    {
                        for(int j = 0; j < racerCount; j++)
                        {
                            if(standings[i] != standings[j] && finishTimes[standings[i]] <= finishTimes[standings[j]])
                            {
                                byte swap = standings[i];
                                standings[i] = standings[j];
                                standings[j] = swap;
                            }
                        }
                    }

                    int place = 0;

                    for(int i = 0; i < racerCount; i++)
                    {
                        if(standings[i] == racerCount - 1)
                        {
                            place = i;
                            break;
                        }
                    }

                    boolean won;

                    if(replayMode)
                    {
                        int ghostTime = (int)(recordIndex * recordedTime / recordTotal) + timeOffset;

                        // On an exact tie the current run is judged one tick earlier and without
                        // its penalties; the lowered recordIndex also feeds the time showResults
                        // displays.
                        if(recordedTime + replayOffset == ghostTime)
                        {
                            recordIndex--;
                            ghostTime = (int)(recordIndex * recordedTime / recordTotal);
                        }

                        won = ghostTime < recordedTime + replayOffset;
                    }
                    else
                    {
                        // A win means one of the first six places, since place is zero-based.
                        won = place <= 5;
                    }

                    GMIDlet.playSound(won ? 2 : 3);
                    player.setAnimation(won ? 16 : 17, false);
                    break;
                }
                // A single pole at gatePos: touching it costs 384 speed, ends boost and plays a
                // hit. Missing it is penalised when a type 5 pole is passed with the player on its
                // higher-trackX side, or a type 4 pole on its lower side.
                case 4:
                case 5:
                {
                    short gatePos = markerOffsets[markerCursor];

                    if(player.trackX + rightEdge > gatePos && player.trackX - leftEdge <= gatePos)
                    {
                        player.speed -= 384;

                        if(player.speed < 0)
                        {
                            player.speed = 0;
                        }

                        boosting = false;
                        player.setAnimation(14, false);
                        GMIDlet.playSound(8);
                        break;
                    }

                    if(type == 5 && player.trackX + rightEdge > gatePos)
                    {
                        penaltyTimer = 10;
                        break;
                    }

                    if(type == 4 && player.trackX - leftEdge < gatePos)
                    {
                        penaltyTimer = 10;
                    }

                    break;
                }
                // Paired flags: the flag's half width comes from its first frame, with an inner
                // core at half of that. Clipping the outer band or hitting the core slows the
                // player, and passing outside the pair earns a penalty.
                case 6:
                case 7:
                {
                    int outer = objectFrames[kind][2] >> 1;
                    int inner = outer >> 1;
                    short gatePos = markerOffsets[markerCursor];
                    int pair = 0;
                    byte pairType = 0;

                    // The pair is the next marker if it has the same type, otherwise the previous
                    // one; pairType stays 0 when neither neighbour exists.
                    if(markerCursor + 1 < markerKinds.length)
                    {
                        byte pairKind = markerKinds[markerCursor + 1];
                        pairType = markerTypes[pairKind];
                        pair = markerCursor + 1;
                    }

                    if(type != pairType && markerCursor - 1 >= 0)
                    {
                        byte pairKind = markerKinds[markerCursor - 1];
                        pairType = markerTypes[pairKind];
                        pair = markerCursor - 1;
                    }

                    // An edge of the player lands between the inner and outer half widths: a clip
                    // costing 384 speed, also penalised when the player is on the outside of the
                    // pair.
                    if(player.trackX + rightEdge >= gatePos - outer && player.trackX + rightEdge < gatePos - inner || player.trackX - leftEdge <= gatePos + outer && player.trackX - leftEdge > gatePos + inner)
                    {
                        if(type == pairType)
                        {
                            if(gatePos > markerOffsets[pair] && player.trackX + rightEdge > gatePos - inner)
                            {
                                penaltyTimer = 10;
                            }
                            else if(gatePos < markerOffsets[pair] && player.trackX - leftEdge < gatePos + inner)
                            {
                                penaltyTimer = 10;
                            }
                        }

                        player.speed -= 384;

                        if(player.speed < 0)
                        {
                            player.speed = 0;
                        }

                        player.setAnimation(14, false);
                        GMIDlet.playSound(15);
                        break;
                    }

                    if(player.trackX + rightEdge > gatePos - inner && player.trackX - leftEdge < gatePos + inner)
                    {
                        // A core hit keeps a fifth of the speed: 1000 becomes 200.
                        player.speed = (player.speed << 1) / 10;

                        if(player.speed < 0)
                        {
                            player.speed = 1;
                        }

                        player.setAnimation(12, false);
                        GMIDlet.playSound(8);
                        break;
                    }

                    // With no contact, a player that passed beyond the pair's outer flag, away
                    // from the other flag, is penalised.
                    if(type == pairType)
                    {
                        if(gatePos > markerOffsets[pair] && player.trackX + rightEdge > gatePos - inner)
                        {
                            penaltyTimer = 10;
                            break;
                        }

                        if(gatePos < markerOffsets[pair] && player.trackX - leftEdge < gatePos + inner)
                        {
                            penaltyTimer = 10;
                        }
                    }

                    break;
                }
                default:
                    break;
            }

            markerCursor++;
        }
    }

    /**
     * True when the player's span from trackX - leftEdge to trackX + rightEdge overlaps the
     * object's span, half its first frame's width to each side of the marker offset.
     */
    private boolean hitsMarker(int index, int kind, int step)
    {
        int half = objectFrames[kind][2] >> 1;
        short offset = markerOffsets[index];

        if(player.trackX + rightEdge > offset - half && player.trackX - leftEdge < offset + half)
        {
            return true;
        }

        return false;
    }

    /**
     * Reads the object sheet: a count, then for each kind a type byte and, for non-negative types,
     * a frame count, one skipped byte and four bytes per frame; a second pass reads each such
     * kind's image bytes, where a size of zero leaves the image null. Progress advances the
     * loading animation about every tenth of the kinds.
     */
    private static void loadObjects(DataInputStream stream, int slot) throws IOException
    {
        objectImages = new Image[stream.readShort()];
        markerTypes = new byte[objectImages.length];
        objectFrames = new byte[objectImages.length][];
        int progressStep = objectImages.length * 10 / 10;
        int progress = 0;
        int nextProgress = 0;

        for(int i = 0; i < objectImages.length; i++)
        {
            markerTypes[i] = stream.readByte();

            if(markerTypes[i] >= 0)
            {
                objectFrames[i] = new byte[stream.readShort() * 4];
                stream.readByte();
                stream.readFully(objectFrames[i]);
            }
        }

        for(int i = 0; i < objectImages.length; i++)
        {
            if(markerTypes[i] >= 0)
            {
                short size = stream.readShort();

                if(size > 0)
                {
                    byte[] data = new byte[size];
                    stream.readFully(data);
                    objectImages[i] = Image.createImage(data, 0, size);

                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch(InterruptedException e)
                    {
                    }
                }

                Thread.yield();

                if(i * 10 >= nextProgress)
                {
                    progress++;
                    nextProgress += progressStep;
                    GameCanvas.loadingAnim.setFrame(0, progress);
                    GameCanvas.instance.repaint();
                }
            }
        }
    }

    /**
     * Turns a key code into an inputMask bit. While a menu is open, up gives 2, down 1 and select
     * 4; in a race, the left keys give 4, the right keys 2 and the boost key 1, with numeric keys
     * as alternatives.
     */
    public final int mapKey(int key)
    {
        if(menuItems != null && !menuLocked)
        {
            if(key != GMIDlet.keyCodes[7] && key != Canvas.KEY_NUM2)
            {
                if(key != GMIDlet.keyCodes[8] && key != Canvas.KEY_NUM8)
                {
                    if(key != GMIDlet.keyCodes[12] && key != GMIDlet.keyCodes[3] && key != GMIDlet.keyCodes[4] && key != Canvas.KEY_NUM5)
                    {
                        return 0;
                    }

                    return 4;
                }

                return 1;
            }

            return 2;
        }

        if(key == GMIDlet.keyCodes[9])
        {
            return 4;
        }

        if(key == GMIDlet.keyCodes[10])
        {
            return 2;
        }

        if(key == GMIDlet.keyCodes[7])
        {
            return 1;
        }

        switch(key)
        {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM6:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Reads the save summary without loading it and returns its leading tag: the skipped level
     * byte and time come first, and of the points only the last, the player's, is kept. The layout
     * must match writeSave.
     */
    public static final int readSaveInfo(DataInputStream stream, String[] info) throws IOException
    {
        short tag = stream.readShort();
        stream.readByte();
        stream.readLong();
        int playerPoints = 0;

        // the player's points are stored last
        for(int i = 0; i < racerCount; i++)
        {
            playerPoints = stream.readInt();
        }

        info[0] = stream.readUTF();
        info[1] = GameCanvas.texts[32] + ": " + playerPoints;
        return tag;
    }

    /**
     * A null stream starts a new championship with a fresh start time and all points zero;
     * otherwise the saved format, level, start time and points are restored in writeSave's order.
     */
    public static final void readSave(DataInputStream stream) throws IOException
    {
        if(stream == null)
        {
            GameCanvas.startTime = System.currentTimeMillis();

            for(int i = 0; i < racerCount; i++)
            {
                GameCanvas.points[i] = 0;
            }
        }
        else
        {
            GameCanvas.savedFormat = stream.readShort();
            GameCanvas.currentLevel = stream.readByte();
            GameCanvas.startTime = stream.readLong();

            for(int i = 0; i < racerCount; i++)
            {
                GameCanvas.points[i] = stream.readInt();
            }
        }
    }

    /**
     * Writes format, level, start time, each racer's points, then the level's name text, which
     * readSaveInfo shows.
     */
    public static final void writeSave(DataOutputStream stream) throws IOException
    {
        stream.writeShort(GameCanvas.savedFormat);
        stream.writeByte(GameCanvas.currentLevel);
        stream.writeLong(GameCanvas.startTime);

        for(int i = 0; i < racerCount; i++)
        {
            stream.writeInt(GameCanvas.points[i]);
        }

        stream.writeUTF(GameCanvas.levelTexts[GameCanvas.currentLevel << 1]);
    }

    /**
     * When the countdown hud ends it is marked inactive, and a sound plays if the player is still
     * near the start; when the player's win or lose animation ends the results appear.
     */
    public final void onAnimationEnd(Actor actor)
    {
        if(actor == hud)
        {
            hud.animation = -1;

            if(scrollPos < 10)
            {
                GMIDlet.playSound(1);
                return;
            }
        }
        else if(actor == player && (actor.animation == 16 || actor.animation == 17))
        {
            showResults();
        }
    }

    /**
     * Rewinds a channel to its first command and attaches data unless the channel is already
     * running; a negative channel is ignored.
     */
    public static final void startChannel(int channel, Object data)
    {
        if(channel >= 0)
        {
            if(!isChannelActive(scriptChannels[channel]))
            {
                channelData[channel] = data;
                scriptChannels[channel][0] = 4;
                scriptChannels[channel][2] = 0;
                scriptChannels[channel][1] = 0;
            }

            activeChannels++;
        }
    }

    public static final boolean isChannelActive(short[] channel)
    {
        if(channel != null && channel[0] > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Runs due commands of one channel. script[1] is decremented each tick, and commands execute
     * once it passes zero, continuing in the same tick as long as each delay is zero. At the end
     * the channel repeats until the repeat count reaches the limit in script[3]; a limit of zero
     * or less repeats forever.
     */
    public final void runChannel(int channel)
    {
        short[] script = scriptChannels[channel];

        if(script != null && script[0] > 0)
        {
            // A command with delay d runs the next one d ticks later: with 3 the counter goes 2,
            // 1, 0 over three ticks and the next command runs on the tick it reaches -1.
            while(--script[1] == -1)
            {
                if(menuLocked)
                {
                    menuItems = null;
                    menuLocked = false;
                }

                if(script[0] == script.length)
                {
                    if(++script[2] >= script[3] && script[3] > 0)
                    {
                        activeChannels--;
                        script[0] = 0;

                        // Finishing either result channel disables both, so showResults runs only
                        // once from here.
                        if(channel == resultChannelA || channel == resultChannelB)
                        {
                            resultChannelA = -1;
                            resultChannelB = -1;
                            showResults();
                        }

                        return;
                    }

                    script[0] = 4;
                    script[1] = 0;
                }

                // each entry is a command followed by the delay before the next one
                short command = script[script[0]++];
                script[1] = script[script[0]++];

                switch(command)
                {
                    case 2:
                        waiting = true;
                        continue;
                    case 3:
                        waiting = false;
                        continue;
                    // Stops racing and plays the hud animation, but only in the first 50 ticks;
                    // later calls end it at once.
                    case 35:
                        racing = false;

                        if(tick < 50)
                        {
                            hud.reset();
                            hud.active = true;
                            hud.setAnimation(0, false);
                            continue;
                        }

                        onAnimationEnd(hud);
                        continue;
                    // Stepping the cursor back repeats this command after its delay until the hud
                    // animation ends.
                    case 36:
                        if(hud.animation >= 0)
                        {
                            script[0] -= 2;
                        }

                        continue;
                    // Starts the race: input opens and step begins moving and timing the player.
                    case 37:
                        raceStarted = true;
                        waiting = false;
                        racing = true;
                        GMIDlet.playSound(11);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Formats milliseconds as minutes:seconds:milliseconds with two, two and three digits: 83045
     * gives "01:23:045"; minutes above 99 print with more digits.
     */
    public final String formatTime(long time)
    {
        long millis = time % 1000L;
        long seconds = time / 1000L;
        long minutes = seconds / 60L;
        long secs = seconds % 60L;
        StringBuffer buffer = new StringBuffer();

        if(minutes < 10L)
        {
            buffer.append("0");
        }

        buffer.append(minutes);
        buffer.append(":");

        if(secs < 10L)
        {
            buffer.append("0");
        }

        buffer.append(secs);
        buffer.append(":");

        if(millis < 100L)
        {
            buffer.append("0");

            if(millis < 10L)
            {
                buffer.append("0");
            }
        }

        buffer.append(millis);
        return buffer.toString();
    }

    // packs the first (high byte) and end (low byte) of the standings rows shown around the player
    private final short visibleRange(byte[] order)
    {
        // Picks the searchWindow rows around the player's place, shifted to stay inside the table:
        // place 10 gives rows 8 to 12, place 0 gives 0 to 4, and place 60 gives 56 to 60.
        int place = 0;

        for(int i = 0; i < racerCount; i++)
        {
            if(order[i] == racerCount - 1)
            {
                place = i;
                break;
            }
        }

        int first = place - (searchWindow >> 1);
        int last = place + (searchWindow >> 1) + 1;

        if(first < 0)
        {
            first = 0;

            if((last = searchWindow) > racerCount)
            {
                last = racerCount;
            }
        }
        else if(last > racerCount)
        {
            first -= last - racerCount;
            last = racerCount;

            if(first < 0)
            {
                first = 0;
            }
        }

        // first goes in the high byte and the exclusive end in the low byte, matching how
        // showResults unpacks them.
        return (short)((byte)first << 8 | (byte)last);
    }
}
