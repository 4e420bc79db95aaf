/*
 * Runs a MIDP game on one canvas. run() is a phase machine: it first hands itself to a new thread,
 * then loads images, sprites, level tables, sounds, the font, saved data and texts while showing
 * logo, splash and loading screens. After that it loops, either handling menu keys or stepping the
 * GameState. Key events either go straight to a running game or are parked in pendingKey under
 * frameLock for the loop to take. Menus are ItemMenu screens switched by setScreen and driven by
 * itemSelected, which assigns phase to start, resume or leave a game. Options, five save slots and
 * high scores are packed into record 1 of the "op" store and read back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as display, key receiver and loop body at once; run() is entered first through start()
 * and then again on gameThread, and instance holds this single canvas.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	////////////////////////////////////////////////////////////
	/* owning midlet */
	public static GMIDlet			midlet;
	
	/* game phases (see run()) */
	public static final int		PHASE_LOAD1 = 1;
	/**
	 * Phase values read by run(): LOAD1 sets the display and starts gameThread, LOAD2 loads
	 * everything and shows the first menu, RUN services menus, GAMESTART calls state.load() and
	 * GAMERUN steps the game; the outer loop ends when phase is -1.
	 */
	public static final int		PHASE_LOAD2 = 2;
	public static final int		PHASE_RUN = 3;
	public static final int		PHASE_GAMESTART = 4;
	public static final int		PHASE_GAMERUN = 5;
	
	/**
	 * Written by itemSelected and by run() itself; the RUN and GAMERUN inner loops test it on
	 * every pass and drop back to the outer switch once it changes, so assigning phase is how a
	 * menu action starts or resumes a game.
	 */
	public int			phase = PHASE_LOAD1;
	
	/* global game objects */
	public static GameState		state;
	public final Display					display;
	
	/* instance of this GameCanvas (singleton) */
	public static GameCanvas		instance = null;
	
	
	/* "splash screen" timings */
	public static final int			SPLASH_TIME = 2000;
	/**
	 * Durations in milliseconds from startTime: the logo lasts until 2000, the splash image until
	 * 4000 (SPLASH_TIME plus SPLASH_TIME_AFTER), and splashEnd keeps the loading screen up until
	 * at least 7000 ms after the splash image has been read.
	 */
	public static final int			SPLASH_TIME_AFTER = 2000;
	public static final int			SPLASH_TIME_LOADING = 3000;
	
	/**
	 * Static, so it is taken when the class is initialised rather than when loading begins; time
	 * spent before PHASE_LOAD2 already counts toward the logo and splash durations.
	 */
	public static long			startTime = System.currentTimeMillis();
	/**
	 * Set to one second after showTime by waitForShow when a menu is shown again without a game;
	 * the PHASE_RUN loop plays sound 0 once that time passes and then disarms it with
	 * Long.MAX_VALUE, which hideNotify also restores.
	 */
	public long				idleDeadline = Long.MAX_VALUE;


	/* screen states */
	public static final int		GS_SPLASH = -3;		//splash screen image
	/**
	 * Negative states are the start-up screens drawn by paint(); screenState begins as GS_LOADING,
	 * run() switches to GS_LOGO, updateSplash moves on through GS_SPLASH back to GS_LOADING, and
	 * setScreen enters GS_MENU or GS_RUNNING.
	 */
	public static final int		GS_LOGO = -2;		//logo screen
	public static final int		GS_LOADING = -1;	//loading screen
	public static final int		GS_RUNNING = 1;		//game running
	public static final int		GS_MENU = 2;		//menu structure

	//selected interface menu
	public ItemMenu			currentScreen;

	//main menu screen
	public ItemMenu			mainMenu;

	//in-game pause menu screen
	public ItemMenu			pauseMenu;

	//language menu screen
	private ItemMenu			languageMenu;
	
	//state of the screen (see GS_* states)
	private int					screenState = GS_LOADING;

	//load and save menu screens
	private ItemMenu			loadMenu;
	private ItemMenu			saveMenu;

	//play menu screen
	public ItemMenu			playMenu;

	//level browser screen
	public ItemMenu			levelBrowser;

	private ItemMenu			pendingScreen;


	//menu items
	public MenuItem			campaignItem;
	/**
	 * itemSelected compares items by identity, so each action must keep using the same MenuItem
	 * object; most of these are created once during PHASE_LOAD2.
	 */
	public MenuItem			playItem;
	public MenuItem			levelSelectItem;
	public MenuItem			continueItem;
	public MenuItem			exitItem;
	public MenuItem			restartItem;
	public MenuItem			helpItem;
	public MenuItem			aboutItem;
	public MenuItem			highScoreItem;
	public MenuItem			quitItem;
	public MenuItem			menuBackItem;
	public MenuItem			resumeItem;
	public MenuItem			settingsItem;
	private MenuItem			loadSlotsItem;
	private MenuItem			saveSlotsItem;
	public MenuItem			newGameItem;
	public MenuItem			modeItem0;
	public MenuItem			modeItem1;
	public MenuItem			modeItem2;
	public MenuItem			modeItem3;
	public MenuItem			duelItem;
	public MenuItem			replayItem;
	private MenuItem			clearScoresItem;
	private MenuItem			confirmClearItem;
	private MenuItem			confirmQuitItem;
	private MenuItem			soundItem;
	private MenuItem			langDoneItem;
	private MenuItem			languageItem;
	
	//saved game slots (slot 0 is the automatic save)
	private byte[][]		savedBlocks = new byte[5][];
	/**
	 * Compared with the version returned by GameState.readSaveInfo; createSlotScreen makes a slot
	 * loadable only when that version equals this value or 1.
	 */
	public static int			savedFormat;
	/**
	 * Maps a slot index to the selectable item of the slot screen on display, so itemSelected can
	 * find the slot by identity; entries stay null for slots that cannot be chosen, and setScreen
	 * drops the array when leaving the load and save screens.
	 */
	private MenuItem[]			slotItems;

	/* number of languages available */
	public static int			languageCount = -1;

	/* current language */
	public static int			languageIndex = -1;
	/**
	 * Written into levelTexts[0] by reloadLevelTexts whenever dataSource is not 1.
	 */
	public static String			defaultLanguageName;
	
	/* language codes, one per language available */
	public static String[]			languageCodes;
	
	
	/* resources */
	public static String[]			texts;
	public static byte[][]			chunkWeights;
	public static byte[][]			chunkHeights;
	public static String[]			placeTexts;
	/**
	 * Two entries per level: index 2n goes to texts[53] and 2n+1 to texts[36] for level n, so
	 * level 3 uses entries 6 and 7.
	 */
	public static String[]			levelTexts;
	/**
	 * Indexed by level id; the value picks the background resource "/bgs" plus that number, which
	 * loadBackground reads into image slot 12.
	 */
	public static byte[]			levelNumbers;
	public static int			currentLevel;	//current level
	/**
	 * Position within levelOrder[modeIndex], wrapped at both ends by the level browser;
	 * currentLevel is the level id found at that position.
	 */
	public static int			levelIndex;		//current index in level progression
	/**
	 * Row of levelOrder browsed by the level browser, set from the four mode items.
	 */
	public static int			modeIndex;
	/**
	 * Read from the level header of "/l"; a value of 1 makes every game start at level 0 and
	 * offers restart after the last level of a campaign.
	 */
	public static int			totalLevels = 1;
	/**
	 * Four rows, one per mode, each listing level ids in browsing order; modeOf searches them to
	 * find the mode text of a level.
	 */
	public byte[][]			levelOrder;
	private Image				splashImage;
	
	/**
	 * Second thread that carries run() from PHASE_LOAD2 onward.
	 */
	public static Thread			gameThread;
	public static long				lastFrameTime;
	/**
	 * Holds only the latest queued key: keyPressed overwrites it and the PHASE_RUN loop takes and
	 * clears it under frameLock, so a second press before the next pass replaces the first. While
	 * a game runs it carries keyCodes[11], which PHASE_GAMERUN treats as a pause request.
	 */
	public int			pendingKey;
	
	/* has the game been shown or hidden ?
	(see showNotify() and hideNotify()) */
	public long				showTime, hideTime;
	
	/* y position of the menu base */
	public int			menuY;
	
	
	/* player details */
	private String					playerName, playerTag;
	/**
	 * Seeded from the clock in the constructor; saveData draws the per-save key and shift from it.
	 */
	public static Random			random;
	/**
	 * Stored with playerName and playerTag in the saved data; empty until loaded.
	 */
	public String					playerNote = "";
	private boolean					saveFlag;
	/**
	 * Five scores kept in descending order by addHighScore, with 0 marking an empty place;
	 * highScoreNames holds the name for each place.
	 */
	private long				highScores[];
	private String				highScoreNames[];
	/**
	 * One score per racer; levelFinished passes the last entry to addHighScore when a campaign
	 * ends.
	 */
	public static int[]				points = new int[GameState.racerCount];
	/**
	 * Highest level id the level browser lets the player start; -1 before loading and set to 0
	 * when saved data cannot be read.
	 */
	public int					unlockedLevel = -1;
	
	
	/* hint shown for locked levels in the level browser */
	private String					levelHint;
	
	/* pages of a paged text screen */
	private Vector				menuLists[];
	/**
	 * Index into menuLists of the help page on display, changed by the left and right keys in the
	 * PHASE_RUN loop.
	 */
	private int					menuPage = 0;
	
	/* sprites */
	public static Actor				loadingAnim;
	
	/**
	 * Held while loadTexts replaces the text tables and while paint() draws a screen whose flags
	 * include 0x2000, so those screens never paint in the middle of a language switch.
	 */
	private final Object			screenLock = new Object();

	/**
	 * Guards pendingKey and is also the monitor for the 100 ms waits in the PHASE_RUN loop and in
	 * waitForShow; those waits end on their timeout when nothing notifies it.
	 */
	private final Object			frameLock = new Object();

	/* logo screen images */
	public Image				backgroundImage, tileImage;
	/**
	 * True for campaign play: levelFinished then advances through all levels, autosaves slot 0 and
	 * records the final score.
	 */
	public static boolean championship;
	
	/**
	 * Read by openLevelStream: 1 reads jar resources, any other value reads records of the RMS
	 * store "le".
	 */
	public static int			dataSource = 1;		// 1 = jar resources | otherwise RMS
	
	/* overlays and transitional effects */
	public static int			fadeStep;
	/**
	 * Offsets in pixels that setScreen sets to the full image or screen width and paint() lowers
	 * by 25, 15 and 30 per frame until 0, so the title backdrop, the side bar and the rules slide
	 * into place.
	 */
	public static int			backdropSlide, barSlide, lineSlide;
	
	
	/**
	Construct a new canvas.
*/
	public GameCanvas( GMIDlet gameMidlet )
	{
		// Only references and the random source are set up here; every resource is loaded later by
		// run().
		midlet = gameMidlet;
		display = Display.getDisplay( gameMidlet );
		
		playerTag = playerName = "";
		random = new Random(System.currentTimeMillis());
		instance = this;
	}
	
	
	/**
	Entry point from midlet when starting the game.
*/
	public final void start()
	{
		// Runs PHASE_LOAD1 on the caller's thread; that pass makes this canvas current, starts
		// gameThread and returns, so start() does not block on loading.
		run();
	}


	
	/**
	 * Draws the view chosen by screenState: logo, running game, splash image, loading screen, or
	 * the current menu in one of three layouts picked by its flags, then the fade overlay on top.
	 * Translation and clip are reset first because the menu layouts leave a translation behind.
	 */
	public final void paint( Graphics g )
	{
		// Stored before anything is drawn; the rest of paint draws through GMIDlet.graphics and
		// GMIDlet helpers, none of which is handed this Graphics directly.
		GMIDlet.graphics = g;
		//--------------
		final int canvasWidth = getWidth();
		final int canvasHeight = getHeight();
		
		final int centerX = canvasWidth >> 1;
		final int centerY = canvasHeight >> 1;
		
		// Undoes any translation left by an earlier frame, which the menu branches below move to x
		// 5 or further.
		GMIDlet.graphics.translate( -GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY() );
		GMIDlet.graphics.setClip( 0, 0, canvasWidth, canvasHeight );
		
		if( screenState == GS_LOGO )
		{
			paintLogo();
		}
		else if( screenState == GS_RUNNING )
		{
			state.paint();
		}
		else if( screenState == GS_SPLASH )
		{
			if( splashImage != null )
			{
				GMIDlet.graphics.setColor( 0xffffff );
				GMIDlet.graphics.fillRect( 0, 0, canvasWidth, canvasHeight );
				GMIDlet.drawImage( splashImage, centerX, centerY, 3 );
			}
		}
		else if( screenState == GS_LOADING )
		{
			GMIDlet.graphics.setColor( 0xffffff );
			GMIDlet.graphics.fillRect( 0, 0, canvasWidth, canvasHeight );
			
			// Image 1 is released at the end of loading, so from then on the loading state paints
			// only white.
			if( GMIDlet.images != null && GMIDlet.images[1] != null )
			{
				GMIDlet.drawSprite( 1, centerX, centerY, 3 );
				// y is canvasHeight minus (bottomOffset - topOffset); with topOffset -10 and
				// bottomOffset 6 it is canvasHeight - 16.
				loadingAnim.draw( centerX, canvasHeight - ( -loadingAnim.topOffset() + loadingAnim.bottomOffset() ) );
			}
		}
		else if( currentScreen != null )
		{
			GMIDlet.graphics.setColor( 0xffffff );
			GMIDlet.graphics.fillRect( 0, 0, canvasWidth, canvasHeight );
			
			// Screens other than the level browser with neither 0x20 nor 0x1000 set get the panel
			// or sliding-title layout; the rest, including the loading screen (288 has 0x20) and
			// the unlock message (6400 has 0x1000), get the icon panel below.
			if( currentScreen != levelBrowser && ( currentScreen.flags & 0x20 ) == 0 && ( currentScreen.flags & 0x1000 ) == 0 )
			{
				// Flag 0x100 marks text screens, such as those built by showTextScreen with flags
				// 2432, which are drawn inside a framed panel.
				if( ( currentScreen.flags & 0x100 ) != 0 )
				{
					//text screen inside a panel
					paintPanel( 5, 10, canvasWidth - 10, canvasHeight - 20 - GMIDlet.fontHeight( 2 ) );
					// Moves the origin to x 5, the panel's left edge, for the screen's own
					// painting.
					GMIDlet.graphics.translate( 5 - GMIDlet.graphics.getTranslateX(), 0 );
					currentScreen.topOffset = 20;
					// A negative contentHeight means the screen has not been sized; it is set once
					// to the canvas height less 40 and reset() lays the items out for it.
					if( currentScreen.contentHeight < 0 )
					{
						currentScreen.contentHeight = canvasHeight - 40;
						currentScreen.reset();
					}
					
					// Screens flagged 0x2000 (the language and settings menus set it) are painted
					// under screenLock so they cannot paint while loadTexts swaps the tables.
					if( ( currentScreen.flags & 0x2000 ) != 0 )
					{
						synchronized( screenLock )
						{
							currentScreen.paint( GMIDlet.graphics );
						}
					}
					else
					{
						currentScreen.paint( GMIDlet.graphics );
					}
				}
				else
				{
					//plain menu with sliding title and lines
					final int middle = centerY - ( GMIDlet.fontHeight( 2 ) + 1 >> 1 );
					
					// middle is the canvas centre raised by half a font line: height 320 and font
					// height 12 give 160 - 6 = 154. The backdrop starts raised by its full height
					// and drops 25 pixels per frame.
					if( backdropSlide > 0 )
					{
						backdropSlide -= 25;
						if( backdropSlide < 0 )
						{
							backdropSlide = 0;
						}
					}
					// Anchor 6 is VCENTER|LEFT, so the title backdrop is centred vertically on
					// middle at x 6.
					GMIDlet.drawSprite( 2, 6, middle - backdropSlide, 6 );
					
					GMIDlet.graphics.setColor( 0x545f62 );
					final int x2 = canvasWidth - 6;
					// Half the backdrop height plus 5, putting one rule just above the backdrop
					// and one just below it.
					final int y2 = ( GMIDlet.imageHeight( 2 ) >> 1 ) + 5;
					
					if( lineSlide > 0 )
					{
						lineSlide -= 30;
						if( lineSlide < 0 )
						{
							lineSlide = 0;
						}
					}
					// The upper rule starts shifted right and the lower one shifted left by
					// lineSlide; both cover x 6 to width-6 once lineSlide reaches 0.
					GMIDlet.graphics.drawLine( 6 + lineSlide, middle - y2, x2 + lineSlide, middle - y2 );
					GMIDlet.graphics.drawLine( 6 - lineSlide, middle + y2, x2 - lineSlide, middle + y2 );
					
					if( barSlide > 0 )
					{
						barSlide -= 15;
						if( barSlide < 0 )
						{
							barSlide = 0;
						}
					}
					// The bar fills the height of image 2 less image 15 from menuY down, and
					// sprite 15 is drawn under it with anchor 24 (TOP|RIGHT), right-aligned with
					// the bar.
					final int barHeight = GMIDlet.imageHeight( 2 ) - GMIDlet.imageHeight( 15 );
					final int barWidth = GMIDlet.imageWidth( 15 );
					
					GMIDlet.graphics.setColor( 0x2668c4 );
					// While barSlide is positive the bar and its end sprite sit that far to the
					// right and move left as it shrinks by 15 per frame.
					GMIDlet.graphics.fillRect( canvasWidth - 6 + barSlide - barWidth, menuY, barWidth, barHeight );
					
					GMIDlet.drawSprite( 15, canvasWidth - 6 + barSlide, menuY + barHeight, 24 );
					
					// Items are shifted by the same barSlide, so they slide in with the bar.
					GMIDlet.graphics.translate( 5 + barSlide - GMIDlet.graphics.getTranslateX(), 0 );
					
					if( ( currentScreen.flags & 0x2000 ) != 0 )
					{
						synchronized( screenLock )
						{
							currentScreen.paint( GMIDlet.graphics );
						}
					}
					else
					{
						currentScreen.paint( GMIDlet.graphics );
					}
				}
			}
			else
			{
				//panel with icons (level browser, loading screens)
				final int h = canvasHeight - 20 - GMIDlet.fontHeight( 2 );
				
				// h leaves 20 pixels plus one font line below the panel, which starts at y 10.
				paintPanel( 5, 10, canvasWidth - 10, h );
				
				if( GMIDlet.images[12] != null )
				{
					// Image 12 is the level background set by loadBackground; anchor 33
					// (HCENTER|BOTTOM) puts its bottom centre 10 pixels above the panel's bottom
					// edge.
					GMIDlet.drawSprite( 12, centerX, 10 + h - 10, 33 );
					
					if( currentScreen == levelBrowser )
					{
						//arrows left and right of the icon
						final int x = centerX - ( GMIDlet.imageWidth( 12 ) >> 1 );
						// x is the image's left edge and y its vertical centre; the cursor is
						// drawn there with animation 3 and at the right edge with animation 1.
						final int y = 10 + h - 10 - ( GMIDlet.imageHeight( 12 ) >> 1 );
						
						ItemMenu.cursor.animation = 3;
						ItemMenu.cursor.draw( x, y );
						
						// Animation 1 is left in place afterwards, the value run() gives the
						// cursor when it is created.
						ItemMenu.cursor.animation = 1;
						ItemMenu.cursor.draw( x + GMIDlet.imageWidth( 12 ), y );
					}
				}
				else
				{
					// Without a background image, text 31 is drawn at the screen centre instead.
					GMIDlet.drawText( 2, texts[31], centerX, centerY, 3 );
				}
				
				GMIDlet.graphics.translate( 5 - GMIDlet.graphics.getTranslateX(), 0 );
				currentScreen.topOffset = 20;
				
				if( ( currentScreen.flags & 0x2000 ) != 0 )
				{
					synchronized( screenLock )
					{
						currentScreen.paint( GMIDlet.graphics );
					}
				}
				else
				{
					currentScreen.paint( GMIDlet.graphics );
				}

				// Flag 0x20 (the loading screen) also shows the loading animation; the translation
				// is cleared first because its position is computed from the full canvas size.
				if( ( currentScreen.flags & 0x20 ) != 0 )
				{
					GMIDlet.graphics.translate( -GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY() );
					
					loadingAnim.draw( centerX, canvasHeight - ( -loadingAnim.topOffset() + loadingAnim.bottomOffset() ) );
				}
			}
			// Leaves the origin at 0,0 for the fade and for the next frame.
			GMIDlet.graphics.translate( -GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY() );
		}
		
		//fading
		if( fadeStep > 0 )
		{
			paintFade( GMIDlet.graphics );
			// Each frame shrinks the fade squares by 2 pixels until fadeStep is no longer
			// positive.
			fadeStep -= 2;
		}
	}
	
	
	public final void showNotify()
	{
		// A positive showTime is what waitForShow waits for after a hide.
		showTime = System.currentTimeMillis();
	}
	
	
	public final void hideNotify()
	{
		// hideTime marks the hide for waitForShow, and clearing showTime makes it wait until
		// showNotify runs again; the idle deadline is disarmed and any loaded game is paused.
		hideTime = System.currentTimeMillis();
		showTime = 0;
		idleDeadline = Long.MAX_VALUE;
		GMIDlet.stopSound();
		if( state != null )
		{
			state.pause();
		}
	}
	
	
	/* shows a text section of the language file; section 3 has two pages */
	private final void showTextScreen( int textTarget, ItemMenu screen )
	{
		// Builds a text screen from section textTarget of the current language file and shows it,
		// with a back item to screen. Each section is a two-byte count followed by that many
		// readUTF strings, so a section is skipped by reading each two-byte length and skipping
		// that many bytes. Section 3 (help) is followed by a second section that becomes page two,
		// and section 5 gets a version line. Any failure, such as a file that cannot be read,
		// leaves the current screen unchanged.
		final int margin = 10;
		ItemMenu textScreen;
		
		try
		{
			DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/text__" + languageCodes[languageIndex] + ".txt" ) );
			textScreen = new ItemMenu( getWidth() - margin, getHeight(), -1, -1 );
			// 2432 includes 0x100, so paint() draws this screen inside a panel.
			textScreen.flags = 2432;
			textScreen.anchor = 20;
			textScreen.leftOffset = margin >> 1;
			// Type 3 items carry a target screen, here the screen the text was opened from;
			// itemSelected reads such a target back through fallbackItem.data on the slot screens.
			textScreen.fallbackItem = new MenuItem( 3, 14, screen );
			
			//skip data up to the requested section
			for( int i = 0; i < textTarget; i++ )
			{
				for( int len = in.readShort(), j = 0; j < len; j++ )
				{
					in.skipBytes( in.readShort() );
				}
			}
			//
			for( int i = (in.readShort()) - 1; i >= 0; --i )
			{
				// Only the counter runs down, so entries are added in file order.
				textScreen.addEntry( 2, in.readUTF() );
			}
			//
			if( textTarget == 3 )
			{
				// Flag 0x400 makes the PHASE_RUN loop treat left and right keys as page turns;
				// page 0 starts with only the right arrow shown.
				textScreen.flags |= 0x400;
				textScreen.rightArrow = true;
				menuLists = new Vector[2];
				menuLists[0] = textScreen.items;
				// A new Vector collects the second section's strings; menuLists then holds both
				// pages and the screen starts on page 0.
				textScreen.items = new Vector();
				
				for( int i = (in.readShort()) - 1; i >= 0; --i )
				{
					textScreen.addEntry( 2, in.readUTF() );
				}
				//
				menuLists[1] = textScreen.items;
				menuPage = 0;
				textScreen.items = menuLists[0];
			}
			in.close();
			//
			if( textTarget == 5 )
			{
				// Text 25 followed by the MIDlet-Version attribute from the application
				// descriptor.
				textScreen.addEntry( 2, texts[25] + ": " + midlet.getAppProperty( "MIDlet-Version" ) );
			}
			textScreen.reset();
			setScreen( textScreen );
		}
		catch( Exception e )
		{}
	}
	
	
	/**
	 * Packs every persistent value into one buffer and stores it as record 1 of the "op" store.
	 * The field order matches the reader in run(): options, three strings and a flag, language,
	 * unlocked level, key, shift, five slots, five scores with names, so both sides must change
	 * together. An IOException while building the buffer drops the save without notice.
	 */
	public final void saveData()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream( 150 );
			DataOutputStream os = new DataOutputStream( bos );
			
			os.writeByte( GMIDlet.options );
			os.writeUTF( playerName );
			os.writeUTF( playerTag );
			os.writeBoolean( saveFlag );
			os.writeUTF( playerNote );
			os.writeByte( languageIndex );
			os.writeByte( unlockedLevel );
			
			//obfuscate the slot data (see encode() and decode())
			int key = 1 + Math.abs( random.nextInt() % 253 );
			// key comes out in 1..253 and shift in 1..7: the remainder lies in -252..252, its
			// absolute value in 0..252, plus 1. Both are written unencoded so the reader can start
			// from the same values.
			int shift = 1 + Math.abs( random.nextInt() % 7 );
			os.writeByte( key );
			os.writeByte( shift );
			// Slots are written from index 4 down to 0 and each slot's bytes from last to first;
			// the reader fills them in the same reverse order, so every byte returns to its
			// position.
			for( int i = savedBlocks.length - 1; i >= 0; --i )
			{
				if( savedBlocks[i] != null )
				{
					os.writeShort( savedBlocks[i].length );
					for( int j = savedBlocks[i].length - 1; j >= 0; --j )
					{
						//encode next value
						os.writeByte( (byte)( encode( key, shift, savedBlocks[i][j] ) ) );
						//adjust encoding
						key = (byte)( key + 1 );
						// key and shift advance after every byte across all slots, and the reader
						// advances its copies the same way. key wraps within a byte and shift
						// cycles through 0..7, so 7 becomes (7 + 1) % 8 = 0; at shift 0 a byte is
						// only xored.
						shift = (byte)( ( shift + 1 ) % 8 );
					}
				}
				else
				{
					// An empty slot is stored as length 0, which the reader turns back into null.
					os.writeShort( 0 );
				}
			}
			//
			for( int i = 0; i < 5; i++ )
			{
				// Null names are written as empty strings, so a reloaded table holds empty names
				// where null ones were saved.
				os.writeLong( highScores[i] );
				if( highScoreNames[i] != null )
				{
					os.writeUTF( highScoreNames[i] );
				}
				else
				{
					os.writeUTF( "" );
				}
			}
			bos.close();
			os.close();
			// Closing a ByteArrayOutputStream has no effect, so the collected bytes are still
			// available here.
			final byte[] data = bos.toByteArray();
			RecordStore recordStore = null;
			boolean failed = false;
			
			//now save to RMS
			try
			{
				// Created if absent; record 1 is added on the first save and overwritten on every
				// later one.
				recordStore = RecordStore.openRecordStore( "op", true );
				//create or overwrite the first record
				if( recordStore.getNumRecords() == 0 )
				{
					recordStore.addRecord( data, 0, data.length );
				}
				else
				{
					recordStore.setRecord( 1, data, 0, data.length );
				}
			}
			catch( Exception e )
			{
				failed = true;
			}
			finally
			{
				try
				{
					if( recordStore != null )
					{
						recordStore.closeRecordStore();
					}
					//a store that could not be opened is dropped; a failed write keeps the saved data
					if( failed && recordStore == null )
					{
						RecordStore.deleteRecordStore( "op" );
					}
				}
				catch( RecordStoreException ex )
				{}
			}
		}
		catch( IOException ioe )
		{
		}
	}
	

	
	/**
	 * Sets up what follows a finished level. prevScreen is shown at the end and screen receives
	 * next and fallback items. In campaign play currentLevel advances, slot 0 is autosaved while
	 * levels remain, the score is offered to the table after the last one, and a newly reached
	 * level inserts an unlock message before prevScreen. Outside campaign play only prevScreen's
	 * items change.
	 */
	public final void levelFinished( ItemMenu prevScreen, ItemMenu screen, int rank )
	{
		GMIDlet.stopSound();
		ItemMenu messageScreen;
		//current level finished
		if( championship )
		{
			// After the last level currentLevel equals totalLevels, which the checks below use to
			// detect a finished campaign.
			currentLevel++;
			if( currentLevel < totalLevels )
			{
				screen.nextItem = continueItem;
				screen.fallbackItem = saveSlotsItem;
				
				//before continuing play, save the current game in slot 0
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Slot 0 gets the state from GameState.writeSave and saveData stores it at once;
				// if writing fails slot 0 keeps its earlier bytes.
				DataOutputStream dout = new DataOutputStream( bos );
				try
				{
					GameState.writeSave( dout );
					savedBlocks[0] = bos.toByteArray();
				}
				catch( IOException ioe )
				{
					//ignore
				}
				finally
				{
					try
					{
						dout.close();
					}
					catch( IOException ex )
					{
						//ignore
					}
				}
				
				saveData();
				// screen reports its selections to this canvas, so continueItem and saveSlotsItem
				// are handled by itemSelected.
				screen.listener = this;
			}
			else
			{
				//game is over, return to main menu
				if( addHighScore( points[points.length - 1] ) >= 0 )
				{
					// Saved only when addHighScore placed the score, which it signals with a
					// non-negative index.
					saveData();
				}
				screen.nextItem = menuBackItem;
				// A single-level set also offers restart on the result screen.
				if( totalLevels == 1 )
				{
					screen.fallbackItem = restartItem;
					screen.listener = this;
				}
			}
			// unlock new level selections
			if( currentLevel > unlockedLevel && currentLevel < totalLevels )
			{
				// Example: with unlockedLevel 2, finishing level 2 makes currentLevel 3, which
				// becomes the new unlocked level and is announced with level 3's texts.
				unlockedLevel = currentLevel;
				saveData();
				messageScreen = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
				// 6400 includes 0x1000, so paint() draws the message in the icon panel over the
				// new level's background.
				messageScreen.flags = 6400;
				messageScreen.anchor = 17;
				messageScreen.leftOffset = ( getWidth() - 10 ) >> 1;
				messageScreen.addEntry( 2, texts[41] );
				//
				MenuItem item = new MenuItem( 1, 36, null );
				// Texts 36, 53 and 54 are shared slots for the level's two name strings and its
				// mode; the items added here refer to those ids, so writing the slots makes them
				// show the new level.
				texts[36] = levelTexts[ ( (currentLevel << 1 ) + 1 ) ];
				messageScreen.addItem( item );
				item = new MenuItem( 1, 53, null );
				texts[53] = levelTexts[ ( currentLevel << 1 ) ];
				messageScreen.addItem( item );
				item = new MenuItem( 1, 54, null );
				texts[54] = texts[48 + modeOf( currentLevel )];
				messageScreen.addItem( item );
				//
				loadBackground( levelNumbers[currentLevel] );
				//
				messageScreen.nextItem = new MenuItem( 3, 0, prevScreen );
				messageScreen.reset();
				messageScreen.listener = this;
				prevScreen = messageScreen;
			}
		}
		else
		{
			if( GameState.hotseat && !GameState.replayMode )
			{
				// After a duel that was not itself a replay the result screen offers a replay;
				// otherwise it returns to the main menu.
				prevScreen.nextItem = replayItem;
			}
			else
			{
				prevScreen.nextItem = menuBackItem;
			}
			prevScreen.fallbackItem = restartItem;
			prevScreen.listener = this;
		}
		//
		if( rank >= 0 && championship && currentLevel == totalLevels )
		{
			//final message after the last level
			messageScreen = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
			// Reached only when the campaign is complete (currentLevel equals totalLevels) and
			// rank is not negative; 2432 includes 0x100, so paint() draws this in a panel.
			messageScreen.flags = 2432;
			messageScreen.anchor = 17;
			messageScreen.leftOffset = ( getWidth() - 10 ) >> 1;
			messageScreen.topOffset = 20;
			// Ranks 0 to 3 show their placeTexts entry, with image 11 above when it is loaded;
			// higher ranks show text 57 and text 56 with a place counted from 1, so rank 5 reads
			// as 6.
			if( rank >= 0 && rank <= 3 )
			{
				if( GMIDlet.images[11] != null )
				{
					messageScreen.addItem( new MenuItem( 4, null, new byte[] {11, 17} ) );
					messageScreen.addItem( new MenuItem( 1, -1, " " ) );
				}
				messageScreen.addEntry( 2, placeTexts[ rank ] );
			}
			else
			{
				final MenuItem txt = new MenuItem( 1, 57, null );
				// Pushes the text down to about three font lines above the screen's middle.
				txt.spacing = ( getHeight() >> 1 ) - GMIDlet.fontHeight( 2 ) * 3;
				messageScreen.addItem( txt );
				messageScreen.addEntryWithHelp( 1, -1, " " );
				messageScreen.addEntry( 2, texts[56] + " " + ( rank + 1 ) );
			}
			messageScreen.nextItem = menuBackItem;
			messageScreen.reset();
			// screen leads to the final message, which itself returns to the main menu.
			screen.nextItem = new MenuItem( 3, 0, messageScreen );
			screen.listener = this;
		}
		
		setScreen( prevScreen );
	}
	
	/* advances the logo and splash screens; true once the loading screen is shown */
	private boolean updateSplash( long timeStart )
	{
		// Advances the start-up screens by the time elapsed since timeStart: the logo becomes the
		// splash image after 2000 ms and the splash becomes the loading screen after 4000 ms, each
		// switch repainting at once. Returns true only once the loading screen is showing. It is
		// called between loading steps, so a switch waits for the next call.
		long remainder = System.currentTimeMillis() - timeStart;
		if( screenState == GS_LOGO && remainder > SPLASH_TIME )
		{
			screenState = GS_SPLASH;
			// Logo images are dropped as soon as the logo is gone.
			releaseLogo();
			repaint();
			serviceRepaints();
			return false;
		}
		if( screenState == GS_SPLASH && remainder > SPLASH_TIME + SPLASH_TIME_AFTER )
		{
			screenState = GS_LOADING;
			splashImage = null;
			repaint();
			serviceRepaints();
			return true;
		}
		if( screenState == GS_LOADING )
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Loops over phase until it is -1, then ends the midlet. LOAD1 runs on the starting thread and
	 * returns after starting gameThread; every later phase runs on gameThread. LOAD2 loads
	 * everything in a fixed order, RUN services menus about ten times a second, GAMESTART loads a
	 * game and GAMERUN steps it until it ends or pauses.
	 */
	public final void run()
	{
		long splashEnd = 0L;
		while( phase != -1 )
		{
			switch( phase )
			{
				case PHASE_LOAD1:
					// Makes this canvas visible before loading begins.
					if( display.getCurrent() != this )
					{
						display.setCurrent( this );
					}
					phase = PHASE_LOAD2;
					gameThread = new Thread( this );
					gameThread.start();
					// Returns so start() finishes; the new thread re-enters run() with phase
					// LOAD2.
					return;//end the first thread
				case PHASE_LOAD2:
				{
					try
					{
						loadLogo();
						// The logo stays up from here until updateSplash moves on.
						screenState = GS_LOGO;
						repaint();
						serviceRepaints();
						
						//load the splash screen image
						try
						{
							// Splash image read from "/br"; if reading fails the splash state
							// paints nothing.
							DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/br" ) );
							splashImage = GMIDlet.loadImage( in, -1 );
							in.close();
						}
						catch( Exception exception )
						{
							//ignore - splashImage will remain null
						}
						
						// The loading screen stays at least until splashEnd, 7000 ms from here,
						// even when loading finishes sooner.
						splashEnd = System.currentTimeMillis() + SPLASH_TIME + SPLASH_TIME_AFTER + SPLASH_TIME_LOADING;
						ItemMenu.canvas = this;
						updateSplash( startTime );

						// "/l" is read strictly in order: a skipped short, the key table, image
						// counts, GMIDlet tables, the loading animation, the images, the level
						// header, chunk tables, level numbers, four level orders and the sounds.
						// Any change to the resource layout must follow this sequence.
						DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/l" ) );
						
						dis.readShort();
						// Fills the existing keyCodes array, whose length sets how many bytes are
						// read.
						dis.readFully( GMIDlet.keyCodes );
						final byte imageCount = dis.readByte();
						// imageCount is kept because the image loop below runs up to it.
						GMIDlet.allocateImages( imageCount, dis.readByte(), dis.readByte() );
						GMIDlet.readTables( dis );
						updateSplash( startTime );
						
						//sprite for the loading indicator
						loadingAnim = new Actor();
						// Read before the images so the loading screen can show progress while
						// they load.
						loadingAnim.load( dis );
						loadingAnim.renderMode = 1;
						loadingAnim.init();
						loadingAnim.looping = true;
						loadingAnim.reset();
						loadingAnim.setFrame( 0, 0 );
						updateSplash( startTime );
						
						//images
						GMIDlet.loadImage( dis, 0 );
						// Images 0 and 1 come first; image 1 is what the loading screen draws.
						GMIDlet.loadImage( dis, 1 );
						updateSplash( startTime );
						int imageIndex = 2;
						while( imageIndex < imageCount )
						{
							GMIDlet.loadImage( dis, imageIndex++ );
							// The frame is imageIndex * 11 / imageCount, spanning 0 to 11; with 20
							// images, once image 10 is loaded imageIndex is 11 and the frame is
							// 121 / 20 = 6. Later steps set frames 12 to 17.
							loadingAnim.setFrame( 0, imageIndex * 11 / imageCount );
							repaint();
						}
						
						//level header
						totalLevels = dis.readByte();
						// Sprite indices for the menu cursor, the HUD and the replay player, used
						// once all sprites are loaded.
						final byte cursorSprite = dis.readByte();
						final byte hudSprite = dis.readByte();
						final byte replaySprite = dis.readByte();
						
						// A short read and discarded to reach the next table, as before the chunk
						// heights and the sounds.
						dis.readShort();
						
						//level data
						chunkWeights = new byte[ dis.readShort() ][];
						// Each row is a two-byte length followed by that many bytes.
						for( int i = 0; i < chunkWeights.length; i++ )
						{
							chunkWeights[i] = new byte[ dis.readShort() ];
							dis.readFully( chunkWeights[i] );
						}
						updateSplash( startTime );
						
						dis.readShort();
						
						chunkHeights = new byte[ dis.readShort() ][];
						for( int i = 0; i < chunkHeights.length; i++ )
						{
							chunkHeights[i] = new byte[ dis.readShort() ];
							dis.readFully( chunkHeights[i] );
						}
						levelNumbers = new byte[ dis.readShort() ];
						dis.readFully( levelNumbers );

						//level order per mode
						levelOrder = new byte[4][];
						// One order per mode, matching the four mode menu items.
						for( int i = 0; i < levelOrder.length; i++ )
						{
							final byte[] order = new byte[ dis.readShort() ];
							dis.readFully( order );
							levelOrder[i] = order;
						}
						
						dis.readShort();
						updateSplash( startTime );
						// Frames 12 to 17 mark the later loading steps.
						loadingAnim.setFrame( 0, 12 );
						repaint();
						GMIDlet.loadSounds( dis );
						updateSplash( startTime );
						dis.close();
						
						// The font must be loaded before menuY, which depends on font height.
						GMIDlet.loadFont( new DataInputStream( getClass().getResourceAsStream( "/font" ) ) );
						loadingAnim.setFrame( 0, 13 );
						repaint();
						updateSplash( startTime );
						// menuY is the top of the title backdrop centred on paint()'s middle line:
						// height 320, font height 12 and image 2 height 40 give 160 - 6 - 20 =
						// 134. Menus place their items at menuY + 6.
						menuY = ( getHeight() >> 1 ) - ( ( GMIDlet.fontHeight( 2 ) + 1 ) >> 1 ) - ( GMIDlet.imageHeight( 2 ) >> 1 );
						
						//sprites
						final DataInputStream spriteIn = new DataInputStream( getClass().getResourceAsStream( "/spr" ) );
						final short spriteCount = spriteIn.readShort();
						// All sprites are read before any is initialised; each is initialised with
						// renderMode 1 and then left at renderMode 0.
						Actor.allocate( spriteCount );
						for( int i = 0; i < spriteCount; i++ )
						{
							final Actor sprite = new Actor();
							sprite.load( spriteIn );
							// id matches the sprite's index in Actor.sprites.
							sprite.id = i;
							Actor.sprites[i] = sprite;
							updateSplash( startTime );
							repaint();
						}
						spriteIn.close();
						for( int i = 0; i < spriteCount; i++ )
						{
							final Actor sprite = Actor.sprites[i];
							sprite.renderMode = 1;
							sprite.init();
							sprite.renderMode = 0;
							updateSplash( startTime );
						}
						
						loadingAnim.setFrame( 0, 14 );
						repaint();
						
						//menu cursor
						ItemMenu.cursor = new Actor( Actor.sprites[cursorSprite] );
						// Built from Actor.sprites[cursorSprite]; paint() later switches its
						// animation between 3 and 1 to draw the level browser arrows.
						ItemMenu.cursor.init();
						ItemMenu.cursor.reset();
						ItemMenu.cursor.animation = 1;
						ItemMenu.cursor.setAnimation( 0, false );
						updateSplash( startTime );
						
						GameState.hud = new Actor( Actor.sprites[hudSprite] );
						GameState.hud.init();
						GameState.replayPlayer = new Monster( replaySprite );
						GameState.replayPlayer.init();
						updateSplash( startTime );
						
						// Given the screen size and level count once all sprites exist.
						GameState.setViewport( getWidth(), getHeight(), totalLevels );
						ItemMenu.canvas = this;
					}
					catch( IOException e )
					{}
					
					//load values saved in RMS
					RecordStore recordStore = null;
					// Stays null if the store cannot be read; the first read below then throws and
					// the defaults are used.
					DataInputStream data = null;
					boolean failed = false;
					
					try
					{
						// Opened without creating it, so a missing store raises an exception that
						// sets failed.
						recordStore = RecordStore.openRecordStore( "op", false );
						data = new DataInputStream( new ByteArrayInputStream( recordStore.getRecord( 1 ) ) );
					}
					catch( Exception ex )
					{
						failed = true;
					}
					finally
					{
						if( recordStore != null )
						{
							try
							{
								recordStore.closeRecordStore();
							}
							catch( RecordStoreException ex )
							{}
						}
						// On any failure the store is deleted so the next saveData starts a new
						// one; deleting a missing store throws and is ignored.
						if( failed )
						{
							try
							{
								RecordStore.deleteRecordStore( "op" );
							}
							catch( RecordStoreException ex )
							{}
						}
					}
					// Fresh arrays, so a partial read leaves unread places zero or null before the
					// catch clears them all.
					highScores = new long[5];
					highScoreNames = new String[5];
					try
					{
						GMIDlet.options = data.readByte();
						playerName = data.readUTF();
						playerTag = data.readUTF();
						saveFlag = data.readBoolean();
						playerNote = data.readUTF();
						languageIndex = data.readByte();
						unlockedLevel = data.readByte();
						//
						byte key = data.readByte();
						// key and shift start from the values saveData wrote and advance after
						// every byte as there; here they are bytes and there an int, but only the
						// low eight bits matter because each result is cast to a byte.
						byte shift = data.readByte();
						//
						for( int i = savedBlocks.length - 1; i >= 0; --i )
						{
							final short sz = data.readShort();
							byte[] block = null;
							// Length 0 leaves the slot null, as saveData writes for empty slots.
							if( sz > 0 )
							{
								block = new byte[sz];
								for( int j = block.length - 1; j >= 0; --j )
								{
									//decode next value
									block[j] = (byte)( decode( key, shift, data.readByte() ) );
									//adjust encoding
									key++;
									shift = (byte)( ( shift + 1 ) % 8 );
								}
							}
							savedBlocks[i] = block;
						}
						//
						for( int i = 0; i < 5; ++i )
						{
							highScores[i] = data.readLong();
							highScoreNames[i] = data.readUTF();
						}
					}
					catch( Exception ioe )
					{
						//no valid saved data
						for( int i = 0; i < 5; ++i )
						{
							highScores[i] = 0;
							highScoreNames[i] = null;
						}
						// Without saved data only level 0 is open and the table is empty; options
						// and language keep whatever was read before the failure.
						unlockedLevel = 0;
					}
					finally
					{
						if( data != null )
						{
							try
							{
								data.close();
							}
							catch( IOException ioe )
							{}
						}
					}

					
					//available languages (those with a text file)
					DataInputStream is = new DataInputStream( getClass().getResourceAsStream( "/lang" ) );
					
					try
					{
						// Codes whose text file can be opened are packed to the front and counted:
						// codes a, b, c with b's file unreadable leave a and c at indices 0 and 1
						// with languageCount 2, and later indices are ignored.
						languageCodes = GMIDlet.readStrings( is );
						languageCount = 0;
						
						for( int i = 0; i < languageCodes.length; i++ )
						{
							try
							{
								DataInputStream textStream = new DataInputStream( getClass().getResourceAsStream( "/text__" + languageCodes[i] + ".txt" ) );
								textStream.close();
								System.gc();
							}
							catch( Exception ioe )
							{
								languageCodes[i] = null;
								continue;
							}
							languageCodes[languageCount++] = languageCodes[i];
							updateSplash( startTime );
						}
					}
					catch( Exception exception )
					{}
					

					//on first start pick the language from the device locale
					boolean firstBoot = false;
					// Below 0 means no saved choice: the first code that the microedition.locale
					// property starts with is taken, for example locale "en-US" with code "en",
					// else index 0; firstBoot then asks for the language once loading ends.
					if( languageIndex < 0 )
					{
						String loc = System.getProperty( "microedition.locale" );
						if( loc == null )
						{
							languageIndex = 0;
						}
						else
						{
							for( languageIndex = 0; languageIndex < languageCount && !loc.startsWith( languageCodes[languageIndex] ); languageIndex++ )
							{}
							if( languageIndex >= languageCount )
							{
								languageIndex = 0;
							}
						}
						firstBoot = true;
					}
					// Loads the chosen language, falling back to index 0 if its file fails.
					loadTexts();
					
					loadingAnim.setFrame( 0, 15 );
					repaint();
					
					updateSplash( startTime );
					
					////////////CREATE MAIN MENU
					mainMenu = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
					mainMenu.flags = 0;
					// Menus start 6 pixels below menuY, inside the sliding bar drawn by paint().
					mainMenu.topOffset = menuY + 6;
					levelSelectItem = new MenuItem( 0, 38 );
					modeItem1 = new MenuItem( 0, 49 );
					modeItem3 = new MenuItem( 0, 51 );
					modeItem0 = new MenuItem( 0, 48 );
					modeItem2 = new MenuItem( 0, 50 );
					campaignItem = new MenuItem( 0, 10 );
					playItem = new MenuItem( 0, 6 );
					loadSlotsItem = new MenuItem( 0, 26 );
					saveSlotsItem = new MenuItem( 0, 27 );
					settingsItem = new MenuItem( 0, 3 );
					helpItem = new MenuItem( 0, 7 );
					aboutItem = new MenuItem( 0, 8 );
					exitItem = new MenuItem( 0, 1 );
					highScoreItem = new MenuItem( 0, 28 );
					clearScoresItem = new MenuItem( 0, 29 );
					newGameItem = new MenuItem( 0, 4 );
					duelItem = new MenuItem( 0, 58 );
					// Shows text 6 like playItem and continueItem but is a separate object, so
					// itemSelected tells them apart.
					replayItem = new MenuItem( 0, 6 );
					mainMenu.addItem( newGameItem );
					mainMenu.addItem( settingsItem );
					mainMenu.addItem( helpItem );
					mainMenu.addItem( aboutItem );
					mainMenu.addItem( exitItem );
					mainMenu.reset();
					// Selections on this screen are reported to this canvas.
					mainMenu.listener = this;
					updateSplash( startTime );
					
					////////////CREATE PAUSE MENU
					resumeItem = new MenuItem( 0, 17 );
					continueItem = new MenuItem( 0, 6 );
					// Type 3 item carrying mainMenu, used as the next item wherever a screen
					// returns to the main menu.
					menuBackItem = new MenuItem( 3, 2, mainMenu );
					restartItem = new MenuItem( 0, 5 );
					quitItem = new MenuItem( 0, 13 );
					pauseMenu = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
					pauseMenu.topOffset = menuY + 6;
					pauseMenu.addItem( resumeItem );
					pauseMenu.addItem( restartItem );
					pauseMenu.addItem( settingsItem );
					pauseMenu.addItem( helpItem );
					pauseMenu.addItem( quitItem );
					pauseMenu.reset();
					pauseMenu.listener = this;
					loadingAnim.setFrame( 0, 16 );
					repaint();
					
					// Sound setting with four choices labelled by texts 22 and 43 to 45 and titled
					// by text 18; its optionIndex mirrors GMIDlet setting 3.
					soundItem = new MenuItem( 0, new int[] {22, 43, 44, 45}, null );
					soundItem.titleId = 18;
					updateSplash( startTime );
					// Created only with more than one language, and each later use checks
					// languageCount or null first; every choice uses text 12 as its label id.
					if( languageCount > 1 )
					{
						final int[] languageList = new int[languageCount];
						for( int i = 0; i < languageCount; i++ )
						{
							languageList[i] = 12;
						}
						languageItem = new MenuItem( 0, languageList, null );
						languageItem.titleId = 11;
					}
					
					loadingAnim.setFrame( 0, 17 );
					repaint();

					//keep the loading animation running until the splash time is over
					long splashTime = splashEnd - System.currentTimeMillis();
					// Keeps animating until splashEnd in 200 ms steps. progress is 18 minus the
					// remaining time in 200 ms units: with 1000 ms left it is 13 and frame 14 is
					// shown; with 3800 ms or more left it is negative and frame 0 is shown.
					while( splashTime > 0 )
					{
						int progress;
						if( ( progress = (int)( 18L - splashTime / 200L ) ) < 0 )
						{
							loadingAnim.setFrame( 0, 0 );
						}
						try
						{
							Thread.sleep( 200L );
							splashTime -= 200L;
							updateSplash( startTime );
							if( progress++ > 0 && progress < 18 )
							{
								loadingAnim.setFrame( 0, progress );
								repaint();
							}
						}
						catch( InterruptedException ioe )
						{}
					}
					
					//ask for the language on first start
					if( firstBoot && languageCount > 1 )
					{
						// On first start with several languages the player picks one before the
						// main menu; langDoneItem leads to mainMenu and saves the choice. 0x2000
						// is set because changing the language reloads texts while this screen is
						// shown.
						languageMenu = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
						languageMenu.topOffset = menuY + 6;
						languageItem.optionIndex = languageIndex;
						// A quarter of the menu height; itemSelected resets it to 0 when
						// langDoneItem is chosen.
						languageItem.spacing = languageMenu.height >> 2;
						languageMenu.addItem( languageItem );
						langDoneItem = new MenuItem( 3, 0, mainMenu );
						languageMenu.fallbackItem = langDoneItem;
						languageMenu.reset();
						languageMenu.listener = this;
						languageMenu.flags |= 0x2000;
						setScreen( languageMenu );
					}
					else
					{
						setScreen( mainMenu );
					}
					
					if( GMIDlet.sounds[0] == null )
					{
						GMIDlet.playSound( 6 );
					}
					// Frees the loading image; the loading state in paint() checks for null.
					GMIDlet.images[1] = null;
					Thread.yield();
					phase = PHASE_RUN;
					break;
				}
				case PHASE_RUN:
					while( phase == PHASE_RUN )
					{
						// Blocks while the canvas is hidden, and after a return to a menu without
						// a game arms idleDeadline.
						waitForShow();
						if( System.currentTimeMillis() > idleDeadline )
						{
							idleDeadline = Long.MAX_VALUE;
							GMIDlet.playSound( 0 );
						}
						
						//
						final int key;
						synchronized( frameLock )
						{
							// Read and cleared under frameLock, so a key stored by keyPressed is
							// handled once.
							key = pendingKey;
							pendingKey = 0;
						}
						
						if( key != 0 && currentScreen != null )
						{
							if( currentScreen == levelBrowser )
							{
								//level browser: left/right changes the level
								if( key != GMIDlet.keyCodes[9] && key != GMIDlet.keyCodes[10] && key != KEY_NUM4 && key != KEY_NUM6 )
								{
									// In the level browser keyCodes[9], keyCodes[10], 4 and 6
									// change level, keyCodes[11], keyCodes[12] and keyCodes[3] go
									// to the screen, and other keys are ignored.
									if( key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[12] || key == GMIDlet.keyCodes[3] )
									{
										currentScreen.handleKey( key );
									}
								}
								else
								{
									// keyCodes[9] and 4 step back, the others forward, wrapping at
									// both ends: with 5 levels in the mode, forward from index 4
									// gives 0 and back from 0 gives 4.
									if( key != GMIDlet.keyCodes[9] && key != KEY_NUM4 )
									{
										if( ++levelIndex >= levelOrder[modeIndex].length )
										{
											levelIndex = 0;
										}
										currentLevel = levelOrder[modeIndex][levelIndex];
									}
									else
									{
										if( --levelIndex < 0 )
										{
											levelIndex = levelOrder[modeIndex].length - 1;
										}
										currentLevel = levelOrder[modeIndex][levelIndex];
									}
									
									// Background, shared text slots and the start item are
									// refreshed as in itemSelected; a level above unlockedLevel
									// shows levelHint and has no next item, so it cannot be
									// started.
									loadBackground( levelNumbers[currentLevel] );
									texts[36] = levelTexts[ ( (currentLevel << 1) + 1 ) ];
									texts[53] = levelTexts[ ( currentLevel << 1 ) ];
									texts[54] = texts[48 + modeOf( currentLevel )];
									if( currentLevel <= unlockedLevel )
									{
										texts[37] = "";
										levelBrowser.nextItem = continueItem;
									}
									else
									{
										texts[37] = levelHint;
										levelBrowser.nextItem = null;
									}
									levelBrowser.reset();
								}
							}
							else if( ( currentScreen.flags & 0x400 ) != 0 )
							{
								//paged text screen
								if( key != GMIDlet.keyCodes[10] && key != GMIDlet.keyCodes[9] && key != KEY_NUM4 && key != KEY_NUM6 )
								{
									// Keys other than left and right go to the screen as usual.
									currentScreen.handleKey( key );
								}
								else
								{
									// keyCodes[9] or 4 turns back only while the left arrow shows,
									// keyCodes[10] or 6 turns forward only while the right arrow
									// shows, and the arrows are updated so page 0 hides left and
									// the last page hides right. With two pages, right on page 0
									// shows page 1 with only the left arrow.
									if( key != GMIDlet.keyCodes[10] && key != KEY_NUM6 )
									{
										if( currentScreen.leftArrow )
										{
											currentScreen.rightArrow = true;
											if( --menuPage == 0 )
											{
												currentScreen.leftArrow = false;
											}
											else
											{
												currentScreen.leftArrow = true;
											}
										}
									}
									else if( currentScreen.rightArrow )
									{
										currentScreen.leftArrow = true;
										if( ++menuPage == menuLists.length - 1 )
										{
											currentScreen.rightArrow = false;
										}
										else
										{
											currentScreen.rightArrow = true;
										}
									}
									//update list and redraw
									currentScreen.items = menuLists[menuPage];
									// The page's Vector has become the screen's items, and reset()
									// lays them out.
									currentScreen.reset();
								}
							}
							else
							{
								currentScreen.handleKey( key );
							}
						}
						// Repaints on every pass so menu animations advance, then waits up to 100
						// ms.
						repaint();
						serviceRepaints();
						
						synchronized( frameLock )
						{
							try
							{
								frameLock.wait( 100L );
							}
							catch( InterruptedException e ){}
						}
					}
					break;
				case PHASE_GAMESTART:
					// Loads the game on gameThread while the loading screen set by itemSelected
					// stays shown.
					state.load();
					phase = PHASE_GAMERUN;
					break;
				case PHASE_GAMERUN:
					while( phase == PHASE_GAMERUN )
					{
						final boolean wasHidden = waitForShow();
						// Pauses when the canvas was hidden or keyCodes[11] is pending, which
						// keyPressed queues instead of passing to the game; otherwise runs one
						// step.
						if( !wasHidden && pendingKey != GMIDlet.keyCodes[11] )
						{
							//run the game; true when the game has ended
							if( state.step() )
							{
								// When step() reports the end, the game is unloaded and control
								// returns to the menu loop with whatever screen is current.
								state.unload();
								state = null;
								phase = PHASE_RUN;
								break;
							}
							continue;
						}
						//pause the game and show the pause menu
						pendingKey = 0;
						// The queued pause key has been dropped; the game is paused, the pause
						// menu shown and the menu loop takes over.
						phase = PHASE_RUN;
						state.pause();
						pauseMenu.reset();
						setScreen( pauseMenu );
						if( !wasHidden )
						{
							// When the pause came from hiding, hideNotify has already stopped the
							// sound.
							GMIDlet.stopSound();
						}
						break;
					}
					break;
				default:
					break;
			} //end phase switch
		}
		// Reached only once phase becomes -1.
		midlet.notifyDestroyed();
	}
	
	private void loadBackground( int backgroundId )
	{
		// Reads "/bgs" plus backgroundId into image slot 12, the background paint() draws in icon
		// panels; read errors are ignored.
		try
		{
			final DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/bgs" + backgroundId ) );
			try
			{
				GMIDlet.loadImage( dis, 12 );
			}
			catch( IOException ex )
			{}
			dis.close();
		}
		catch(IOException ex)
		{}
	
	}
	
	public static final String formatScore( long score )
	{
		// Scores are shown as plain decimal numbers.
		return Long.toString( score );
	}
	
	/**
	Called when the user presses a key.
	@param key the key code of the pressed key.
*/
	public final void keyPressed(int key)
	{
		// Negative codes are made positive before any comparison with keyCodes.
		if( key < 0 )
		{
			key = -key;
		}
		// While the game runs, every key except keyCodes[11] goes straight to the game on the
		// calling thread; keyCodes[11] and all menu keys are stored in pendingKey for run() to
		// take, replacing any key still waiting.
		if(screenState == GS_RUNNING && key != GMIDlet.keyCodes[11]) 
		{
			state.keyPressed( key );
		}
		else
		{
			synchronized( frameLock )
			{
				pendingKey = key;
			}
		}
	}
	
	/**
	Called when the user releases a key.
	@param key the key code of the released key.
	*/
	public final void keyReleased(int key)
	{
		// Releases matter only to a running game; menus act on presses alone.
		if( key < 0 )
		{
			key = -key;
		}
		if( screenState == GS_RUNNING )
		{
			state.keyReleased( key );
		}
	}
	
	
	/** handles the selection of a menu item on a screen */
	public final void itemSelected( MenuItem selectedItem, ItemMenu screen )
	{
		// Dispatches on the identity of selectedItem. A first if/else chain handles the play menu,
		// replay, mode and campaign choices and game starts; separate checks then handle high
		// scores, exit, quit, settings, sound, language and the slot screens, most returning at
		// once. A null item does nothing.
		if( selectedItem == null )
		{
			return;
		}
		if( selectedItem == newGameItem )
		{
			// Built once and reused on later visits.
			if( playMenu == null )
			{
				playMenu = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
				playMenu.topOffset = menuY + 6;
				playMenu.addItem( levelSelectItem );
				playMenu.addItem( campaignItem );
				playMenu.addItem( duelItem );
				playMenu.addItem( loadSlotsItem );
				playMenu.addItem( highScoreItem );
				playMenu.fallbackItem = new MenuItem( 3, 14, mainMenu );
				playMenu.reset();
				playMenu.listener = this;
			}
			setScreen( playMenu );
		}
		else if( selectedItem == replayItem )
		{
			// replayLevel -1 means nothing to replay, and the item then does nothing.
			if( GameState.replayLevel != -1 )
			{
				championship = false;
				currentLevel = GameState.replayLevel;
				GameState.replayMode = true;
				if( state != null )
				{
					state.unload();
					state = null;
				}
				state = new GameState( this );
				// Setting phase makes run() leave PHASE_RUN and load the game while this loading
				// screen shows.
				setScreen( createLoadingScreen( false ) );
				phase = PHASE_GAMESTART;
			}
		}
		else if( selectedItem != levelSelectItem && selectedItem != duelItem )
		{
			if( selectedItem != modeItem0 && selectedItem != modeItem1 && selectedItem != modeItem2 && selectedItem != modeItem3 && selectedItem != campaignItem )
			{
				if( selectedItem != playItem && selectedItem != continueItem && selectedItem != restartItem )
				{
					if( selectedItem == resumeItem )
					{
						// null switches to GS_RUNNING and resumes state; phase makes run() go back
						// to stepping it.
						setScreen( null );
						phase = PHASE_GAMERUN;
						GMIDlet.playSound( 1 );
					}
					else if( selectedItem == aboutItem )
					{
						showTextScreen( 5, screen );
					}
					else if( selectedItem == helpItem )
					{
						showTextScreen( 3, screen );
					}
					else if( selectedItem == clearScoresItem )
					{
						ItemMenu confirmScreen = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
						confirmScreen.anchor = 20;
						confirmScreen.topOffset = menuY + 6;
						// The entry is added while width equals the bar sprite's width less 10 and
						// leftOffset puts it inside the bar; width is then restored for the
						// screen.
						confirmScreen.width = GMIDlet.imageWidth( 15 ) - 10;
						confirmScreen.leftOffset = getWidth() - 6 - 5 - confirmScreen.width;
						confirmScreen.addEntryWithHelp( 2, 30, null );
						confirmScreen.width = getWidth() - 10;
						if( confirmClearItem == null )
						{
							// Created once and kept so the identity test below matches it.
							confirmClearItem = new MenuItem( 0, 23 );
						}
						confirmScreen.nextItem = confirmClearItem;
						confirmScreen.fallbackItem = new MenuItem( 3, 24, screen );
						confirmScreen.listener = this;
						confirmScreen.reset();
						setScreen( confirmScreen );
					}
					else if( selectedItem == confirmClearItem )
					{
						// Fresh arrays empty the table, which is saved at once.
						highScores = new long[5];
						highScoreNames = new String[5];
						saveData();
						ItemMenu scoreScreen = createHighScoreScreen( -1, -1 );
						scoreScreen.fallbackItem = new MenuItem( 3, 14, playMenu );
						scoreScreen.nextItem = null;
						setScreen( scoreScreen );
					}
				}
				else
				{
					//start a game
					if( selectedItem != restartItem )
					{
						// Play and continue clear replay mode and play also leaves duel mode,
						// while restart keeps both settings.
						GameState.replayMode = false;
						if( selectedItem != continueItem )
						{
							GameState.hotseat = false;
						}
					}
					levelBrowser = null;
					if( state != null )
					{
						state.unload();
						state = null;
					}
					// Picks the starting level: play, a single-level set, or restart on level 0
					// start at level 0 with GameState.readSave(null). Continue, or restart on a
					// later level, keeps currentLevel and calls readSave(null) only outside a
					// campaign, so a campaign continues from the state already read. Example:
					// restart during campaign level 3 keeps level 3 without calling readSave.
					if( selectedItem != playItem && totalLevels != 1 && ( selectedItem != restartItem || currentLevel != 0 ) )
					{
						if( !championship )
						{
							try
							{
								GameState.readSave( null );
							}
							catch( IOException ex )
							{}
						}
					}
					else
					{
						currentLevel = 0;
						try
						{
							GameState.readSave( null );
						}
						catch( IOException ex )
						{}
					}
					state = new GameState( this );
					setScreen( createLoadingScreen( false ) );
					// The pause menu gets restart at position 1 if it lacks it, with the selection
					// moved back to the top.
					if( !pauseMenu.items.contains( restartItem ) )
					{
						pauseMenu.items.insertElementAt( restartItem, 1 );
						restartItem.owner = pauseMenu;
						pauseMenu.selectedIndex = 0;
						pauseMenu.reset();
					}
					phase = PHASE_GAMESTART;
				}
			}
			else
			{
				//campaign or mode level browser
				if( selectedItem != campaignItem )
				{
					// A mode starts the browser at that mode's first level; the campaign starts at
					// level 0.
					if( selectedItem == modeItem0 )	modeIndex = 0;
					else if( selectedItem == modeItem1 )	modeIndex = 1;
					else if( selectedItem == modeItem2 )	modeIndex = 2;
					else if( selectedItem == modeItem3 )	modeIndex = 3;

					levelIndex = 0;
					currentLevel = levelOrder[modeIndex][levelIndex];
				}
				else
				{
					currentLevel = 0;
				}

				// Level texts are reloaded from the jar only if the previous source was another
				// one.
				int prevDataSource = dataSource;
				championship = selectedItem == campaignItem;
				dataSource = 1;
				reloadLevelTexts( prevDataSource );
				if( championship )
				{
					GameState.hotseat = false;
					// Campaign play goes through the same start branch as playItem or continueItem
					// by calling itemSelected again.
					if( currentLevel == 0 )
					{
						itemSelected( playItem, screen );
					}
					else
					{
						itemSelected( continueItem, screen );
					}
				}
				else
				{
					levelBrowser = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
					// paint() picks the icon panel with arrows for this screen by identity, not by
					// these flags.
					levelBrowser.flags = 776;
					levelBrowser.leftOffset = levelBrowser.width >> 1;
					levelBrowser.anchor = 17;
					MenuItem item = new MenuItem( 1, 35, null );
					levelBrowser.addItem( item );
					item = new MenuItem( 1, 36, null );
					texts[36] = levelTexts[ ( (currentLevel << 1) + 1 ) ];
					levelBrowser.addItem( item );
					item = new MenuItem( 1, 53, null );
					texts[53] = levelTexts[ ( currentLevel << 1) ];
					levelBrowser.addItem( item );
					item = new MenuItem( 1, 54, null );
					texts[54] = texts[48 + modeOf( currentLevel )];
					levelBrowser.addItem( item );
					item = new MenuItem( 1, 37, null );
					item.spacing = item.preferredSpacing();
					levelBrowser.addItem( item );
					loadBackground( levelNumbers[currentLevel] );
					levelBrowser.fallbackItem = new MenuItem( 3, 14, screen );
					//locked levels show the hint and cannot be started
					if( currentLevel <= unlockedLevel )
					{
						// An unlocked level clears hint text 37 and gets continueItem to start it;
						// a locked one shows levelHint and has no next item.
						texts[37] = "";
						levelBrowser.nextItem = continueItem;
					}
					else
					{
						texts[37] = levelHint;
						levelBrowser.nextItem = null;
					}
					levelBrowser.reset();
					levelBrowser.listener = this;
					setScreen( levelBrowser );
				}
			}
		}
		else
		{
			//mode selection
			GameState.hotseat = selectedItem == duelItem;
			// Level select and duel share this mode menu; hotseat records which one led here.
			ItemMenu modeMenu = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
			modeMenu.topOffset = menuY + 6;
			modeMenu.addItem( modeItem0 );
			modeMenu.addItem( modeItem1 );
			modeMenu.addItem( modeItem2 );
			modeMenu.addItem( modeItem3 );
			modeMenu.fallbackItem = new MenuItem( 3, 14, playMenu );
			modeMenu.reset();
			modeMenu.listener = this;
			setScreen( modeMenu );
		}
		// Outside the chain above, so it runs after it; the clear option appears only when the
		// table holds a score.
		if( selectedItem == highScoreItem )
		{
			ItemMenu scoreScreen = createHighScoreScreen( -1, -1 );
			scoreScreen.fallbackItem = new MenuItem( 3, 14, playMenu );
			if( highScores[0] == 0 )
			{
				scoreScreen.nextItem = null;
			}
			else
			{
				scoreScreen.nextItem = clearScoresItem;
			}
			setScreen( scoreScreen );
		}
		if( selectedItem == exitItem )
		{
			midlet.quit();
			return;
		}
		if( selectedItem == quitItem )
		{
			// Asks before leaving a running game; declining returns to pauseMenu.
			ItemMenu confirmScreen = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
			confirmScreen.anchor = 20;
			confirmScreen.topOffset = menuY + 6;
			confirmScreen.width = GMIDlet.imageWidth( 15 ) - 10;
			confirmScreen.leftOffset = getWidth() - 6 - 5 - confirmScreen.width;
			confirmScreen.addEntry( 2, texts[52] );
			confirmScreen.width = getWidth() - 10;
			if( confirmQuitItem == null )
			{
				// Carries mainMenu and is dropped after use, so each quit builds a fresh one.
				confirmQuitItem = new MenuItem( 0, 23, mainMenu );
			}
			confirmScreen.nextItem = confirmQuitItem;
			confirmScreen.fallbackItem = new MenuItem( 3, 24, pauseMenu );
			confirmScreen.listener = this;
			confirmScreen.reset();
			setScreen( confirmScreen );
			return;
		}
		if( selectedItem == confirmQuitItem )
		{
			confirmQuitItem = null;
			setScreen( mainMenu );
			// With state cleared, the settings screen offers the language choice again.
			state.unload();
			state = null;
			return;
		}
		if( selectedItem == settingsItem )
		{
			ItemMenu settingsScreen = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
			settingsScreen.topOffset = menuY + 6;
			// The sound item starts on stored setting 3.
			soundItem.optionIndex = GMIDlet.getSetting( 3 );
			settingsScreen.addItem( soundItem );
			//language can only be changed outside a game
			if( state == null && languageCount > 1 )
			{
				// Language appears only with no game loaded and more than one language, and its
				// presence sets 0x2000 so paint() holds screenLock for this screen.
				languageItem.optionIndex = languageIndex;
				settingsScreen.addItem( languageItem );
				settingsScreen.flags |= 0x2000;
			}
			// A new back item each time, returning to the screen that opened settings; choosing it
			// saves the options.
			langDoneItem = new MenuItem( 3, 14, screen );
			settingsScreen.fallbackItem = langDoneItem;
			settingsScreen.listener = this;
			settingsScreen.reset();
			setScreen( settingsScreen );
			return;
		}
		if( selectedItem == soundItem )
		{
			GMIDlet.setSetting( 3, soundItem.optionIndex );
			return;
		}
		if( languageCount > 1 && selectedItem == languageItem )
		{
			// Texts reload at once and the current screen's labels are refreshed, so the menu
			// switches language immediately.
			languageIndex = (byte)languageItem.optionIndex;
			loadTexts();
			currentScreen.updateLabels();
			return;
		}
		if( selectedItem == langDoneItem )
		{
			langDoneItem = null;
			if( languageItem != null )
			{
				// Undoes the extra spacing the first-start language menu gives this item.
				languageItem.spacing = 0;
			}
			saveData();
			return;
		}
		if( selectedItem == loadSlotsItem )
		{
			loadMenu = createSlotScreen( true, screen );
			setScreen( loadMenu );
			return;
		}
		if( selectedItem == saveSlotsItem )
		{
			saveMenu = createSlotScreen( false, screen );
			setScreen( saveMenu );
			return;
		}
		// Type 3 items are back items and fall through; the slot index is found by identity in
		// slotItems.
		if( loadMenu != null && screen == loadMenu && selectedItem.type != 3 )
		{
			int slot = 0;
			//determine the selected slot
			for( ; selectedItem != slotItems[slot]; ++slot )
			{
			}
			//
			if( selectedItem != null )
			{
				//load the data from the selected slot
				final int prevSource = dataSource;
				// The slot's bytes are restored by GameState.readSave and campaign play continues
				// through continueItem; prevSource is taken before readSave, so level texts reload
				// only if that changed dataSource.
				final DataInputStream dIn = new DataInputStream( new ByteArrayInputStream( savedBlocks[slot] ) );
				try
				{
					GameState.readSave( dIn );
				}
				catch( Exception ex )
				{
				}
				finally
				{
					try
					{
						dIn.close();
					}
					catch( IOException ioe )
					{}
				}
				
				championship = true;
				GameState.replayMode = false;
				GameState.hotseat = false;
				reloadLevelTexts( prevSource );
				itemSelected( continueItem, screen );
				return;
			}
		}
		else if( saveMenu != null && screen == saveMenu && selectedItem.type != 3 )
		{
			int slot = 0;
			//determine the selected slot
			for( ; selectedItem != slotItems[slot]; ++slot )
			{
			}
			//
			if( selectedItem != null )
			{
				//save data out to the selected slot
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dOut = new DataOutputStream( bos );
				try
				{
					GameState.writeSave( dOut );
					// Saving into a numbered slot clears the automatic slot 0.
					savedBlocks[0] = null;
					savedBlocks[slot] = bos.toByteArray();
				}
				catch( IOException ioe )
				{
				}
				finally
				{
					try
					{
						dOut.close();
					}
					catch( IOException ex )
					{}
				}
				saveData();
				// The slot screen's back item holds the screen it was opened from, which now
				// returns to the main menu.
				final ItemMenu slotBrowser = (ItemMenu)screen.fallbackItem.data;
				slotBrowser.fallbackItem = menuBackItem;
				setScreen( slotBrowser );
			}
		}
	}
	
	
	private void reloadLevelTexts( int oldDataSource )
	{
		// Outside the jar source levelTexts[0] becomes defaultLanguageName. The tables are re-read
		// from openLevelStream(-1), level texts then place texts, only when dataSource differs
		// from oldDataSource, and stay null if that read fails.
		if( dataSource != 1 )
		{
			levelTexts[0] = defaultLanguageName;
		}
		if( dataSource != oldDataSource )
		{
			placeTexts = null;
			levelTexts = null;
			try
			{
				DataInputStream levelDIn = openLevelStream( -1 );
				levelTexts = GMIDlet.readStrings( levelDIn );
				placeTexts = GMIDlet.readStrings( levelDIn );
				levelDIn.close();
			}
			catch( Exception ex )
			{}
		}
	}
	
	/** creates the screen shown while a level loads */
	private final ItemMenu createLoadingScreen( boolean onLoad )
	{
		// Builds the screen shown while a level loads: text 31, the level's two name strings and
		// its mode over the level background. 288 has 0x20 and 0x100, so paint() draws it in the
		// icon panel with the loading animation; onLoad true plays animation 0 and false holds
		// frame 0.
		ItemMenu loadingScreen = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
		loadingScreen.flags = 288;
		ItemMenu.canvas = this;
		loadingScreen.anchor = 17;
		loadingScreen.leftOffset = getWidth() >> 1;
		loadingScreen.addItem( new MenuItem( 1, 31, null ) );
		loadingScreen.addItem( new MenuItem( 1, -1, levelTexts[( ( currentLevel << 1 ) + 1 )] ) );
		loadingScreen.addItem( new MenuItem( 1, -1, levelTexts[( currentLevel << 1 )] ) );
		loadingScreen.addItem( new MenuItem( 1, -1, texts[48 + modeOf( currentLevel )] ) );
		loadBackground( levelNumbers[currentLevel] );
		if( onLoad )
		{
			loadingAnim.setAnimation( 0, false );
		}
		else
		{
			loadingAnim.setFrame( 0, 0 );
		}
		loadingScreen.disabled = true;
		loadingScreen.listener = this;
		loadingScreen.reset();
		return loadingScreen;
	}
	
	
	/** shows the given screen; null switches to the running game */
	public final void setScreen( ItemMenu screen )
	{
		// Shows screen and restarts the slide-in offsets; null instead hands the display to the
		// running game and resumes it, so state must exist then.
		if( pendingScreen == screen )
		{
			pendingScreen = null;
		}
		// Leaving the load and save screens drops the slot mapping.
		if( screen != loadMenu && screen != saveMenu )
		{
			slotItems = null;
		}
		
		if( screen != null )
		{
			//start the slide-in effects
			if( GMIDlet.images != null && GMIDlet.images[2] != null )
			{
				backdropSlide = GMIDlet.imageHeight( 2 );
			}
			if( GMIDlet.images != null && GMIDlet.images[15] != null )
			{
				barSlide = GMIDlet.imageWidth( 15 );
			}
			lineSlide = getWidth();
			this.currentScreen = screen;
			
			//switch to menu state
			if( screenState == GS_LOADING && ( screen == mainMenu || screen == languageMenu )
					|| screenState == GS_RUNNING )
			{
				// Only the main or language menu ends the start-up loading state, while any screen
				// ends the running state; other screenStates stay as they are.
				screenState = GS_MENU;
			}
			this.currentScreen.updateLabels();
			// Showing any screen but loadMenu forgets loadMenu; showing loadMenu forgets saveMenu
			// instead.
			if( screen != loadMenu )
			{
				loadMenu = null;
			}
			else if( screen != saveMenu )
			{
				saveMenu = null;
			}
			if( screen == mainMenu )
			{
				// The main menu plays sound 0 each time it is shown.
				GMIDlet.playSound( 0 );
				return;
			}
		}
		else
		{
			ItemMenu.thread = null;
			screenState = GS_RUNNING;
			state.resume();
		}
	}
	
	/** inserts a score into the high score table; returns its position or -1 */
	public final int addHighScore( long time )
	{
		// Inserts a score by carrying it down the table: at each place where it is larger it swaps
		// with the stored score and name and goes on with the displaced pair. Example: table 50,
		// 40, 30, 0, 0 and score 35 give 50, 40, 35, 30, 0 and return 2. A score of 0 or less, or
		// one not above a full table's last score, returns -1.
		int hiscoreIndex = Integer.MAX_VALUE;
		if( time > 0 && ( time > highScores[4] || highScores[4] == 0 ) )
		{
			String name = playerName;
			for( int i = 0; i < 5; i++ )
			{
				if( time > highScores[i] )
				{
					//swap and move the old entry down
					final long oldScore = highScores[i];
					highScores[i] = time;
					time = oldScore;
					//
					final String oldName = highScoreNames[i];
					highScoreNames[i] = name;
					name = oldName;
					
					hiscoreIndex = Math.min( i, hiscoreIndex );
				}
			}
		}
		return hiscoreIndex == Integer.MAX_VALUE ? -1 : hiscoreIndex;
	}
	
	/** builds the high score screen */
	public final ItemMenu createHighScoreScreen( int bh, int titleImage )
	{
		// Builds the table screen: with no scores it shows text 33 laid out in the bar area,
		// otherwise one line per score, stopping at the first empty place, numbered from 1 with
		// the name and score.
		final ItemMenu menu = new ItemMenu( getWidth() - 10, getHeight(), titleImage, -1 );
		menu.topOffset = menuY + 6;
		if( highScores[0] == 0 )
		{
			//no scores yet
			menu.width = GMIDlet.imageWidth( 15 ) - 10;
			menu.anchor = 20;
			menu.leftOffset = getWidth() - 6 - 5 - menu.width;
			menu.addEntryWithHelp( 1, 33, null );
			menu.width = getWidth() - 10;
		}
		else
		{
			menu.leftOffset = getWidth() - 20 - 96;
			for( int i = 0; i < 5 && highScores[i] != 0; i++ )
			{
				final String text = highScoreNames[i];
				// Each line shows its place as "1: " and so on, then the name or nothing, then the
				// score.
				final MenuItem line = new MenuItem( 7, ( ( i + 1 ) + ": " ), ( text != null ? text : "" ) + " " + formatScore( highScores[i] ), 72 );
				line.font = 2;
				menu.addItem( line );
			}
		}
		menu.reset();
		menu.listener = this;
		return menu;
	}

	/**
	@return a screen listing the save slots
*/
	public final ItemMenu createSlotScreen(boolean loading, ItemMenu parentScreen)
	{
		// Lists save slots for loading or saving. Loading lists every filled slot, slot 0 titled
		// with text 46, and makes a slot selectable only if its version equals savedFormat or 1;
		// saving lists slots 1 to 4, empty ones as text 20 entries. Selectable items go into
		// slotItems at their slot index, with separators between entries.
		final ItemMenu slotScreen = new ItemMenu( getWidth() - 10, getHeight(), -1, -1 );
		slotScreen.topOffset = menuY + 6;
		try
		{
			final MenuItem separator = new MenuItem( 10, -1, new int[] { GMIDlet.imageWidth( 15 ) - 20, 0 } );
			slotItems = new MenuItem[5];
			int usedSlots = 0;
			for( int i = 0; i < 5; i++ )
			{
				if( savedBlocks[i] != null && ( loading || i > 0 ) )
				{
					final String[] elements = new String[2];// title, body
					final DataInputStream dIn = new DataInputStream( new ByteArrayInputStream( savedBlocks[i] ) );
					final int dataVersion;
					try
					{
						dataVersion = GameState.readSaveInfo( dIn, elements );
					}
					catch( IOException ioe )
					{
						// Unreadable save data empties the slot; when saving, the slot is then
						// offered as empty.
						savedBlocks[i] = null;// save data is corrupt
						if( !loading && i > 0 )
						{
							slotItems[i] = slotScreen.addEntryWithHelp( 0, 20, null );
						}
						continue;
					}
					finally
					{
						dIn.close();
					}
					++usedSlots;

					// Saving accepts any slot; loading accepts the current format or version 1.
					final boolean levelOK = !loading || dataVersion == savedFormat || dataVersion == 1;
					if( slotScreen.items.size() > 0 )
					{
						slotScreen.addItem( separator );
					}
					if( levelOK )
					{
						if( i == 0 )
						{
							// Slot 0 shows text 46 as title and moves its own title to the body.
							elements[1] = elements[0];
							elements[0] = texts[46];
						}
						slotItems[i] = slotScreen.addEntry( 8, elements );
						continue;
					}
					// Shown but left out of slotItems, so it cannot be loaded.
					slotScreen.addEntry( 2, elements );
				}
				else if( !loading && i > 0 )
				{
					if( slotScreen.items.size() > 0 )
					{
						slotScreen.addItem( separator );
					}
					slotItems[i] = slotScreen.addEntryWithHelp( 0, 20, null );
				}
			}
			// When loading with no filled slot, a text 20 entry is shown instead.
			if( loading && usedSlots == 0 )
			{
				// no data
				slotScreen.addEntryWithHelp( 1, 20, null );
			}
			((MenuItem)slotScreen.items.elementAt( 0 )).spacing = 1;
		}
		catch( IOException ioe )
		{
		}
		//
		slotScreen.fallbackItem = new MenuItem( 3, 14, parentScreen );
		slotScreen.reset();
		slotScreen.listener = this;
		return slotScreen;
	}


	/* encodes a saved byte: xor with the key, then rotate right */
	public static final int encode( int key, int shift, int value )
	{
		// Xors the byte with key, then rotates its low eight bits right by shift. Example: value
		// 0x41, key 3, shift 1 gives 0x42 and then 0x21; shift 0 leaves the xored byte unchanged.
		final int mixed = value ^ key;
		return 0xff & ( ( 0xff & mixed ) >> shift | mixed << 8 - shift );
	}

	/* decodes a saved byte (see encode()) */
	public static final int decode( int key, int shift, int value )
	{
		// Rotates left by shift, then xors with key, undoing encode: 0x21 with key 3 and shift 1
		// becomes 0x42 and then 0x41. Only the low eight bits count; callers cast the result to a
		// byte.
		return ( 0xff & ( ( 0xff & value ) >> 8 - shift | value << shift ) ) ^ key;
	}


	/**
	@param level the level to load data from, or -1 for the level texts
*/
	public static final DataInputStream openLevelStream( int level ) throws IOException
	{
		// With dataSource 1, level n comes from jar resource "/l" plus n, and -1 returns the
		// current language file positioned after its first section, where level texts and place
		// texts follow. Otherwise record 3 + level, or record 2 for -1, is read from store "le";
		// on failure null is returned and an opened store is deleted.
		if( dataSource == 1 )
		{
			//load from midlet jar resource...
			if( level >= 0 )
			{
				//level data
				return new DataInputStream( midlet.getClass().getResourceAsStream( "/l" + level ) );
			}
			DataInputStream in = new DataInputStream( midlet.getClass().getResourceAsStream( "/text__" + languageCodes[languageIndex] + ".txt" ) );
			//skip the first text segment
			for( int i = 0; i < 1; i++ )
			{
				// Skips one section: a two-byte count, then that many strings each skipped by its
				// two-byte length.
				for( int len = in.readShort(), j = 0; j < len; j++ )
				{
					in.skipBytes( in.readShort() );
				}
			}
			return in;
		}
		//data from RMS
		boolean failed = false;
		RecordStore recordStore = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore( "le", false );
			// The record arrives as a byte array, so the store can be closed in finally before the
			// caller reads.
			return new DataInputStream( new ByteArrayInputStream( recordStore.getRecord( level >= 0 ? 3 + level : 2 ) ) );
		}
		catch( Exception ex )
		{
			failed = true;
			return null;
		}
		finally
		{
			if( recordStore != null )
			{
				try
				{
					recordStore.closeRecordStore();
					if( failed )
					{
						RecordStore.deleteRecordStore( "le" );
					}
				}
				catch( RecordStoreException ex )
				{}
			}
		}
	}

	/* loads the texts of the current language, falling back to the first language */
	private final void loadTexts()
	{
		// Reads the first three string tables of the language file into texts, levelTexts and
		// placeTexts under screenLock. levelHint keeps the original text 37 because the level
		// browser overwrites texts[37]. On any failure it retries once with language 0, and stops
		// if language 0 fails too.
		try
		{
			synchronized( screenLock )
			{
				final DataInputStream dIn = new DataInputStream( getClass().getResourceAsStream( "/text__" + languageCodes[languageIndex] + ".txt" ) );
				texts = null;
				texts = GMIDlet.readStrings( dIn );
				levelTexts = null;
				levelTexts = GMIDlet.readStrings( dIn );
				placeTexts = null;
				placeTexts = GMIDlet.readStrings( dIn );
				
				levelHint = texts[37];

				dIn.close();
			}
		}
		catch( Exception ex )
		{
			if( languageIndex != 0 )
			{
				languageIndex = 0;
				loadTexts();
			}
		}
	}
	
	/** draws the logo screen */
	public final void paintLogo()
	{
		// Draws the logo on white: background centred, tile repeated from x 0 along the top and
		// bottom rows. Shifts bind looser than minus, so the centring is (width - backgroundWidth)
		// >> 1, for example 20 for width 240 and image width 200. Without both images only white
		// is drawn.
		final int width = getWidth();
		final int height = getHeight();
		
		GMIDlet.graphics.setColor( 255, 255, 255 );
		GMIDlet.graphics.fillRect( 0, 0, getWidth(), getHeight() );
		
		if( backgroundImage != null && tileImage != null )
		{
			GMIDlet.graphics.setClip( 0, 0, width, height );
			final int backgroundWidth = backgroundImage.getWidth();
			final int backgroundHeight = backgroundImage.getHeight();
			GMIDlet.graphics.drawImage( backgroundImage, width - backgroundWidth >> 1, height - backgroundHeight >> 1, Graphics.TOP | Graphics.LEFT );
		
			//draw the tile image across the screen (horizontally)
			final int tileWidth = tileImage.getWidth();
			final int tileHeight = tileImage.getHeight();
			
			//top
			for( int x = 0; x < width; x += (tileWidth) )
			{
				GMIDlet.graphics.drawImage( tileImage, x, 0, Graphics.TOP | Graphics.LEFT );
			}
			
			//bottom
			final int bottomY = height - (tileHeight);
			
			for( int x = 0; x < width; x += (tileWidth) )
			{
				GMIDlet.graphics.drawImage( tileImage, x, bottomY, Graphics.TOP | Graphics.LEFT );
			}
		}
	}
		
	/** releases the logo screen images */
	public final void releaseLogo()
	{
		// Dropped as soon as the logo is gone so the images can be reclaimed.
		backgroundImage = null;
		tileImage = null;
	}
	/** loads the logo screen images */
	public final void loadLogo()
	{		
		// "/lm" holds the background then the tile image; a failure leaves either one null, and
		// paintLogo then draws only white.
		try
		{
			final DataInputStream dIn = new DataInputStream( getClass().getResourceAsStream( "/lm" ) );

			backgroundImage = GMIDlet.loadImage( dIn, -1 );
			tileImage = GMIDlet.loadImage( dIn, -1 );
			dIn.close();
		}
		catch( Exception ex )
		{}
	}

	/* fade effect: grows white squares on an 8 pixel grid */
	private void paintFade( Graphics g )
	{
		// Fills a fadeStep-sized white square at the corner of every 8-pixel cell, counting
		// partial edge cells: width 100 gives 100 / 8 = 12 plus 1 = 13 columns. fadeStep 8 or more
		// covers the screen, and paint() lowers it by 2 per frame.
		final int width = getWidth();
		final int height = getHeight();
		
		g.setColor( 0xffffff );
		
		int blocksByWidth = ( width / 8 );
		if( ( width % 8 ) != 0 )
		{
			blocksByWidth++;
		}
		g.setClip( 0, 0, width, height );
		
		int blocksByHeight = ( height / 8 );

		if( ( height % 8 ) != 0 )
		{
			blocksByHeight++;
		}
		for( int i = 0; i < blocksByWidth; i++ ) 
		{
			for( int j = 0; j < blocksByHeight; j++ )
			{
				g.fillRect( i << 3, j << 3, fadeStep, fadeStep );
			}
		}
	}
	
	
	//common graphics for overlays
	private final void paintPanel(int x, int y, int w, int h)
	{
		// Fills the rectangle blue and outlines an inner rectangle inset 3 pixels on the left and
		// 4 on top, w - 8 by h - 8 in size.
		GMIDlet.graphics.setColor( 0x4084e4 );
		GMIDlet.graphics.fillRect( x, y, w, h );
		
		GMIDlet.graphics.setColor( 0x545f62 );
		GMIDlet.graphics.drawRect( x + 4 - 1, y + 4, w - 8, h - 8 );
	}

	/**
	After the canvas was hidden, waits until it is shown again.
	@return true if the canvas had been hidden
*/
	public final boolean waitForShow()
	{
		// Returns false at once unless hideNotify has recorded a hide. Otherwise it clears the
		// mark and polls every 100 ms until showNotify sets showTime, then, on a menu with no game
		// loaded, arms idleDeadline one second after the show and returns true.
		if( hideTime <= 0 )
		{
			return false;
		}
		hideTime = 0;
		while( showTime <= 0 )
		{
			synchronized( frameLock )
			{
				try
				{
					frameLock.wait( 100L );
				}
				catch( InterruptedException ex )
				{}
			}
		}
		if( screenState == GS_MENU && state == null )
		{
			idleDeadline = showTime + 1000L;
		}
		return true;
	}
	
	
	//return the mode whose level order contains the level
	private final int modeOf( int levelId )
	{
		// Returns the first mode whose levelOrder row contains levelId, used to pick mode text 48
		// plus the mode; a level in no row counts as mode 0. Example: levelId 5 found only in row
		// 2 returns 2.
		int i, j;
		for( i = 0; i < levelOrder.length; i++ )
		{
			for( j = 0; j < levelOrder[i].length; j++ )
			{
				if( levelOrder[i][j] == levelId )
				{
					return i;
				}
			}
		}
		return 0;
	}
}
