/*
 * Runs a match-three shoe puzzle on an 8x8 TiledLayer grid from one thread whose run loop redraws
 * about every 50 ms and dispatches on state: 0 intro, 1 menu, 3 help, 4 level setup, 5 high
 * scores, 6 game over, 7 level intro, 8 level complete, 9 play, 10 swap, 11 swap undo, 12 explode,
 * 14 refill. Key callbacks on the UI thread pass input to the loop through pendingKey, the
 * keyStates bitmap and the name-entry fields. A grid cell holds shoe type plus one, plus 8 for
 * each hidden or animation stage. Progress, settings and the top five scores persist in two record
 * stores, and eight MIDI players give sound.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameCanvas so drawing goes to an off-screen buffer pushed by flushGraphics, and
 * implements Runnable so startGame can run the game loop on its own thread while key callbacks
 * arrive on the UI thread; both sides share the fields below without locking.
 */
public final class GlamourHeelsCanvas extends GameCanvas implements Runnable {
    /**
     * Used for vibra calls when vibration is on, and for destroyApp and notifyDestroyed when the
     * player confirms exit.
     */
    private GlamourHeels320 midlet;               // The GlamourHeels320 object

    /////////// progress related variables ///////////////////////
    private int state;                            // current state of the game
    /**
     * Set to the game state when play is paused by the -7 key or by hideNotify; choosing RESUME in
     * the pause menu copies it back into state.
     */
    private int previousState = -1;               // previous state, used while pausing and resuming the game

    /////////// randomization related variables ///////////////////////
    private int seed;

    //////////// menu related variables ///////////////////////
    private int menuState;                        // keeps track of current menu
    /**
     * Points at one of the menu arrays below. Items whose first char is '*' are neither drawn nor
     * selectable, but they keep their index, so the drawn row i and pointer row i stay in step.
     */
    private String[] menuItems;                   // currently visible menu
    /**
     * Index into menuItems; the pointer is drawn at y 30*menuSelection+115, five pixels above item
     * row i*30+120.
     */
    private int menuSelection;                    // current selected menu item
    /**
     * True while the menu is shown over a game in progress; it makes BACK in options return to the
     * pause menu, shows the lost progress warning, and makes YES return to the main menu instead
     * of exiting.
     */
    private boolean paused;                       // is the game currently paused
    /**
     * Set only by hideNotify and cleared by any menu key; while true, the menu frame does not
     * restart the theme music.
     */
    private boolean suspended;                    // is the game suspended to make a call etc
    /**
     * Persisted in bit 0x04 of saveBuffer[5]; gates the vibra calls at level start and on runs of
     * four or more shoes.
     */
    private boolean vibrationOn;                  // is vibration in on
    /**
     * Set when NEW GAME is chosen while a saved game exists; the yes/no menu then shows the saved
     * game warning, NO returns to the continue menu and YES starts a new game.
     */
    private boolean confirmNewGame;               // user wants a new game
    /**
     * Set by keyPressed and reset to 0 once the loop consumes it: -1 and 1 step menus or help
     * pages, -5 selects, -21 leaves help and high scores, and in play it holds the getKeyStates
     * bitmap.
     */
    private int pendingKey;                       // last key event, consumed by the current state

    // text arrays for various menu items
    private String[] mainMenu = {
        "START",
        "OPTIONS",
        "HIGHSCORES",
        "HELP",
        "EXIT"
    };
    /**
     * Entry 0 is rewritten at runtime: '*CONTINUE' hides it when there is no saved level,
     * 'CONTINUE' shows it.
     */
    private String[] continueMenu = {
        "CONTINUE",
        "NEW GAME",
        "BACK"
    };

    /**
     * Selections 0 and 1 open the volume and vibration menus; any other selection goes back to the
     * pause or main menu, depending on paused.
     */
    private String[] optionsMenu = {
        "SOUNDS",
        "VIBRATIONS",
        "BACK"
    };

    /**
     * Rows 0 to 3 set volume 0, 33, 66 and 100; BACK at index 4 matches no case and leaves the
     * volume unchanged.
     */
    private String[] volumeMenu = {
        "OFF",
        "LOW",
        "MEDIUM",
        "HIGH",
        "BACK"
    };

    /**
     * The hidden '*' at index 0 makes ON and OFF indices 1 and 2, matching the preselection from
     * vibrationOn and the cases in updateMenu.
     */
    private String[] vibrationMenu = {
        "*",
        "ON",
        "OFF",
        "BACK"
    };

    /**
     * NO is index 1 and YES index 2; the hidden first item shifts them one row down, below the
     * confirmation text.
     */
    private String[] yesNoMenu = {
        "*",
        "NO",
        "YES"
    };

    /**
     * Selections 1 to 3 resume the game, open options, or ask before leaving for the main menu.
     */
    private String[] pauseMenu = {
        "*",
        "RESUME",
        "SETTINGS",
        "MAIN MENU"
    };

    //////////////// game related variables //////////////////////////
    private long scoreDecayDeadline = -1;         // when to take away points
    /**
     * Bar width in pixels the HUD eases toward: scoring adds levelScore>>3, the decay timer
     * subtracts, a value above 230 completes the level, and the drawn bar reaching 0 ends the
     * game.
     */
    private int barTarget = 0;                    // amount the bar gets stretched to
    /**
     * Sum of finished levels; levelScore is added to it at each level start and at game over, and
     * the HUD shows totalScore+levelScore.
     */
    private int totalScore = 0;                   // total score across all levels
    /**
     * Incremented by state 4, so a new game sets it to 0 and CONTINUE reloads it and subtracts
     * one; a saved level of 0 means there is no game to continue.
     */
    private int level = 1;                        // level
    /**
     * Loaded lazily by states 5, 6 and 8 from different resources; the code sets it to null before
     * entering 5 and 6 so each loads its own image.
     */
    private Image overlayImage = null;            // temporary image being used during the game
    // board layers
    private TiledLayer gridLayer;                 // the grid holding the shoes
    /**
     * Filled with tile 39 everywhere and painted under gridLayer, so cells set to tile 0 during
     * swaps show the carpet.
     */
    private TiledLayer backgroundLayer;           // carpet, tiled layer
    // various menu related images
    private Image menuBackground;
    /**
     * Drawn at the top centre of the menu and help screens.
     */
    private Image titleImage;
    // sprites for animation
    private Sprite selectorSprite;                // selection cursor
    /**
     * Besides drawing the first shoe of a swap, its y coordinate serves as the position holder for
     * the sliding curtain image in states 6, 7 and 8.
     */
    private Sprite firstShoeSprite;               // used to move shoes on the screen
    /**
     * drawMenuText sets frame 37 or 45 on this sprite, so the swap states set its frame again
     * before each paint.
     */
    private Sprite secondShoeSprite;              // used to move shoes on the screen and as menu letter background
    /**
     * 15x15 frames: letter c at c-'A' and digits at c-'0'+26; used by drawMenuText and for digits
     * in drawScrollingText.
     */
    private Sprite bigFontSprite;                 // font animation
    private Sprite pointerSprite;                 // menu pointer
    /**
     * 10x10 frames: letters at c-'A', digits at c-'0'+26 in drawText, and '_' 26, '.' 27, ',' 28,
     * '?' 29.
     */
    private Sprite smallFontSprite;               // another font animation
    /**
     * Holds b.png during the intro and hud.png once the intro ends; drawn at the top of the screen
     * in play states.
     */
    private Image hudImage = null;                // hud image
    /**
     * 240x20 frames: frame 0, clipped to barShown pixels wide, is the score bar at y 28; frame 1
     * is drawn at y 280 behind the level number.
     */
    private Sprite vineSprite = null;             // the vine animation loaded from vine.png
    /**
     * Runs 0 to 6; the help text for page p is drawn 240*p pixels right of the slide origin.
     */
    private int helpPage = 0;                     // current help page
    /**
     * Grid and carpet start at y 60 and span eight 30-pixel rows, so the board ends at y 300.
     */
    private int boardTop = 60;                    // top of the board
    /**
     * Upper bound for nextRandom when filling cells; state 4 sets 6, 7 or 8 by level, so the
     * initial 4 applies only to the constructor's sprite frames.
     */
    private static int shoeKinds = 4;             // number of different types of shoes
    /**
     * cursorCol and cursorRow run 0 to 7; free moves wrap at the edges, while moves with a shoe
     * selected stop there.
     */
    private int cursorCol;                        // selected col of the cursor
    private int cursorRow;                        // selected row of the cursor
    /**
     * Copied from the cursor when fire selects a shoe; beginSwap swaps this cell with the
     * neighbouring cursor cell.
     */
    private int prevCol;                          // col of the selected shoe
    private int prevRow;                          // row of the selected shoe
    /**
     * prevShoe and cursorShoe hold tile index minus one, matching sprite frames, so writing them
     * back into the grid adds one.
     */
    private int prevShoe;                         // selected shoe type, used while swapping
    private int cursorShoe;                       // cursor shoe type, used to swap
    /**
     * While true, the selector sprite animates and a direction key swaps shoes instead of moving
     * the cursor freely.
     */
    private boolean selecting;                    // is a shoe being selected currently
    /**
     * Off-screen buffer from getGraphics; several drawing steps narrow its clip, so most state
     * changes reset it to 0,0,240,300 first.
     */
    private Graphics graphics;                    // canvas graphics
    /**
     * Checked once per loop pass; stopGame, an interrupted sleep and confirming exit clear it.
     */
    private boolean running;                      // to indicate if the game is running

    /**
     * Tile indices in flo.png that nextFrame cycles through on the selector while a shoe is
     * selected.
     */
    private int[] frameSequence = {39,47,55,47};  // sequence of sprite frames for animation
    /**
     * Pixels moved in a swap or undo slide, 0 to 30 in steps of 5, so each slide takes six frames.
     */
    private int animProgress;                     // animation progress
    /**
     * Reduced by 500 for each shuffle, with any shortfall taken from totalScore.
     */
    private int levelScore = 0;                   // keeps the current level score
    /**
     * Shared counter for the intro, the menu pointer, the level intro, the explosion and the
     * refill; the code zeroes it on most state changes, and applyMatches scores only on the pass
     * where it equals 4.
     */
    private int frameCounter = 0;                 // used for animation delays
    /**
     * Bold small system font for the help pages and the high score table.
     */
    private Font font;                            // font for help and highscore text
    // these keep track of the shoes lined up and where, used for the match animation and scoring
    private int[][] columnMatches = {
                                       {-1,-1,-1,-1,-1,-1},
                                       {-1,-1,-1,-1,-1,-1},
                                       {-1,-1,-1,-1,-1,-1},
                                       {-1,-1,-1,-1,-1,-1},
                                       {-1,-1,-1,-1,-1,-1},
                                       {-1,-1,-1,-1,-1,-1},
                                       {-1,-1,-1,-1,-1,-1},
                                       {-1,-1,-1,-1,-1,-1},
                                       };

    /**
     * columnMatches and rowMatches have one row per grid column or row. scanMatches writes each
     * run as start, end and cell value from matchIndex onward; applyMatches reads slots 0 to 2 and
     * 3 to 5 as two blocks, with -1 in slot 0 or 3 meaning none. At scoring time slot 2 or 5 is
     * replaced by the run length minus two.
     */
    private int[][] rowMatches = {
                                      {-1,-1,-1,-1,-1,-1},
                                      {-1,-1,-1,-1,-1,-1},
                                      {-1,-1,-1,-1,-1,-1},
                                      {-1,-1,-1,-1,-1,-1},
                                      {-1,-1,-1,-1,-1,-1},
                                      {-1,-1,-1,-1,-1,-1},
                                      {-1,-1,-1,-1,-1,-1},
                                      {-1,-1,-1,-1,-1,-1},
                                      };
    /**
     * Pixels between letters in drawScrollingText; updateMenu resets it to 0 on each selection so
     * the headings spread out again, up to 10.
     */
    private int letterSpacing;
    // used while entering username, for the character count and key repeats
    private static int nameLength = 6;            // number of char to enter
    /**
     * Set at game over; keyReleased clears it once the name is confirmed with at least one char,
     * and state 6 then saves the score.
     */
    private boolean enteringName;                 // true if user is entering name
    /**
     * Written as the six name bytes of a score record; blank positions are not drawn by
     * drawMenuText.
     */
    private char[] nameChars = {' ',' ',' ',' ',' ',' '};   //  array of chars
    /**
     * Position 0 to nameLength-1 being typed; the underscore cursor is drawn 15 pixels per
     * position from x 75.
     */
    private int nameCursor;                       // current cursor position
    /**
     * Counts extra presses of the same key and selects which letter or digit on that key is shown.
     */
    private int nameRepeat;                       // repeat(keyhold)
    /**
     * Char code of the last digit key; -1 at start and 0 after key -4, so no later key matches it
     * as a repeat.
     */
    private int lastKey = -1;                     // last key value
    /**
     * Reset by each digit press; keyReleased also sets it to now when a char is cleared or ended
     * with -4.
     */
    private long nameDeadline;                    // once this is reached the cursor moves to the next char
    private static long nameTimeoutMs = 3000;     // wait for 3 secs


    // used to store and manage the scores and progress
    private RecordStore recordStore;
    /**
     * Six-byte progress record: bytes 0-1 level and 2-4 totalScore, both low byte first, and byte
     * 5 holds volume/33 in bits 0-1 and vibration in bit 0x04. loadProgress replaces it with the
     * stored record.
     */
    private byte[] saveBuffer = new byte[6];

    /**
     * One of 0, 33, 66 or 100 when chosen in the menu; after a reload 100 comes back as 99, since
     * only volume/33 is stored. Used as the VolumeControl level and as the sound on/off switch.
     */
    private int volume = 33;                      // current volume
    /**
     * Picks one of players 4 to 7 for a match, 0 to 3; beginSwap also checks that player before
     * starting its own sound.
     */
    private int sfxIndex;                         // used for random sfx playing

    // management of audio clips
    private Player[] players;                     // array of players

    /**
     * Bit g is set for each game action g that keyPressed has seen and keyReleased has not
     * cleared; the layout matches the GameCanvas *_PRESSED constants, such as UP_PRESSED being 1
     * << UP.
     */
    private int keyStates;                        // key states

    /**
     * Builds the sprites and layers from image resources, loads settings, seeds the score store
     * and creates the players; the loop thread starts later through startGame.
     */
    public GlamourHeelsCanvas(GlamourHeels320 midlet) {
        // false keeps key events flowing to keyPressed and keyReleased, which carry all input for
        // this game.
        super(false);
        CanvasBinder.bind(this);
        setFullScreenMode(true);
        // The truncated clock seeds nextRandom, so each launch deals a different board.
        seed = (int)System.currentTimeMillis();

        graphics = getGraphics();
        this.midlet = midlet;

        // clear the screen to black
        graphics.setColor(0);
        // 240x300 is the screen area the whole class draws in and restores as its full clip.
        graphics.fillRect(0, 0, 240, 300);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        menuItems = mainMenu;

        try {
            // flo sprite
            Image floImage = Image.createImage("/flo.png");
            // flo.png is one sheet of 30x30 tiles shared by the selector, both shoe sprites, the
            // carpet and the grid, so tile and frame numbers index the same pictures.
            selectorSprite = new Sprite(floImage,30,30);
            selectorSprite.setFrameSequence(frameSequence);
            // grid and carpet
            backgroundLayer = new TiledLayer(8,8,floImage,30,30);
            backgroundLayer.setPosition(0, boardTop);
            // Every carpet cell uses tile 39, which is also the first frame in the selector's
            // animation sequence.
            backgroundLayer.fillCells(0, 0, 8, 8, 39);
            firstShoeSprite = new Sprite(floImage,30,30);
            // Random shoe frames 0 to shoeKinds-1; the swap states set both frames again before
            // painting.
            firstShoeSprite.setFrame(nextRandom(shoeKinds));
            secondShoeSprite = new Sprite(floImage,30,30);
            secondShoeSprite.setFrame(nextRandom(shoeKinds));
            gridLayer = new TiledLayer(8,8,floImage,30,30);
            // The grid starts with tile 0 in every cell until state 4 deals it.
            gridLayer.setPosition(0, boardTop);
            // screen message fonts
            bigFontSprite = new Sprite(Image.createImage("/fbig.png"),15,15);
            smallFontSprite = new Sprite(Image.createImage("/fsmall.png"),10,10);
            // menu pointer
            pointerSprite = new Sprite(Image.createImage("/pf.png"),25,25);
            // background of the menu
            menuBackground = Image.createImage("/m.png");
            // title
            titleImage = Image.createImage("/title.png");
        } catch(Exception e) {
            // A failed image load is only logged, leaving the members after it null.
            System.out.println("cant create player... "+e);
        }
        // load saved progress and settings
        loadProgress();
        // loadProgress above fills volume before updateMusic at the end creates the players. Here
        // the score store gets five blank 14-byte records on first run, so records 1 to 5 exist
        // for loadScores and saveScore.
        try {
            // open or create the recordStore
            recordStore = RecordStore.openRecordStore("FloScoresDB", true);
            // An existing score store is left untouched and closed.
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
            } else {
                // if there is a fresh recordStore write 5 blank highscores
                byte[] blank = new byte[14];
                // Blank records read back as score 0, which the high score screen skips.
                recordStore.addRecord(blank, 0, 14);
                recordStore.addRecord(blank, 0, 14);
                recordStore.addRecord(blank, 0, 14);
                recordStore.addRecord(blank, 0, 14);
                recordStore.addRecord(blank, 0, 14);
                recordStore.closeRecordStore();
            }
        } catch(Exception e) {
            System.out.println("cant write into rs : "+e);
        }
        // sounds
        updateMusic();
    }

    /**
     * Game loop: each pass handles one frame of the current state, applies score decay and the HUD
     * in play states, flushes the buffer, then sleeps; it ends when running turns false.
     */
    public final void run() {
        // image resources used by the intro and the level slides
        Image layerImage = null;
        // Intro images; hud.png and ctn.png replace them in the same variables when the intro
        // ends, and ctn.png is then the curtain for states 6, 7 and 8.
        try {
            // load the initial animation to be displayed
            hudImage = Image.createImage("/b.png");
            // layer background
            layerImage = Image.createImage("/lg.png");
            // shoe vine
            vineSprite = new Sprite(Image.createImage("/vine.png"),240,20);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The intro repeats its row drawing maxScroll times, one fewer each frame.
        int maxScroll = 20;
        // barShown is the drawn bar width easing toward barTarget; scoreNames caches the loaded
        // names for state 5 until it is left.
        int barShown = 0;
        String[] scoreNames = null;
        int[] numbers = new int[5];
        // Reading the scores here also marks HIGHSCORES disabled if the store cannot be read.
        loadScores(numbers);
        // main loop
        while (running) {
            // record the start time
            long startTime = System.currentTimeMillis();

            // this switch takes care of all the game calculations
            switch(state) {

                // Frames 0 to 39 draw lg.png and eight b.png rows 20 pixels apart from y 75,
                // frames 40 to 70 draw only the rows, then the game images load and the main menu
                // starts.
                case 0: // intro
                    frameCounter++;
                    if (frameCounter < 40) {
                        graphics.drawImage(layerImage,120,150,Graphics.HCENTER|Graphics.VCENTER);
                        for (int k = maxScroll;k > 0;k--) {
                            for (int i = 0;i < 8;i++) {
                                graphics.drawImage(hudImage,120, (75+i*20), Graphics.HCENTER|Graphics.TOP);
                            }
                        }
                        maxScroll--;
                    } else if (frameCounter >= 40 && frameCounter <= 70) {
                        // wait for some time
                        for (int i = 0;i < 8;i++) {
                            graphics.drawImage(hudImage,120, (75+i*20), Graphics.HCENTER|Graphics.TOP);
                        }
                    } else {
                        // load the images used during the game
                        try {
                            hudImage = Image.createImage("/hud.png");
                            layerImage = Image.createImage("/ctn.png");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                        // Resetting frameCounter starts the menu pointer animation from its first
                        // frame.
                        frameCounter = 0;
                        maxScroll = 0;
                        // set the menu and the state
                        menuItems = mainMenu;
                        menuState = 0;
                        // set complete display region
                        graphics.setClip(0,0,240,300);
                        state = 1;
                        // Drops any key pressed during the intro.
                        pendingKey = 0;
                    }
                    break;
                case 1: // menu
                    // The theme is restarted whenever it has stopped, unless sound is off or the
                    // game is paused or suspended.
                    if((volume > 0 && !paused && !suspended)) {
                        // start playing music
                        if(players[0].getState() != Player.STARTED) {
                            try {
                                players[0].start();
                            } catch(MediaException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(titleImage,120,0,Graphics.HCENTER | Graphics.TOP);
                    // Heading by menu: 3 options, 5 vibration, 4 volume, and 6 the confirmation,
                    // whose warning lines depend on confirmNewGame and paused.
                    if (menuState == 3) {
                        drawScrollingText("OPTIONS",90);
                    } else if (menuState == 5) {
                        drawScrollingText("VIBRATION",110);
                    } else if (menuState == 4) {
                        drawScrollingText("SOUND VOLUME",90);
                    } else if(menuState == 6) {
                        if (confirmNewGame) {
                            drawScrollingText("YOUR SAVED GAME",80);
                            drawScrollingText("WILL BE LOST",105);
                        } else if (paused) {
                            drawScrollingText("YOU WILL LOSE",90);
                            drawScrollingText("CURRENT PROGRESS",105);
                        }

                        drawScrollingText("ARE U SURE?",130);
                    } else if (paused) {
                        drawScrollingText("GAME PAUSED",120);
                    }
                    // Counts frames since the last menu key for the pointer animation in
                    // updateMenu, which also consumes pendingKey and draws the items.
                    frameCounter++;
                    // handle key presses and draw the menu
                    updateMenu();
                    break;
                // The selector sprite's x is the slide origin: page p's text is drawn at x+240*p,
                // so page p is centred at 120 when x reaches 120-240*p.
                case 3: { // help screen
                    int x = selectorSprite.getX();
                    int targetX = 120 - helpPage*240;
                    if (x < targetX) {
                        // Easing: each frame closes a fifth of the gap plus one pixel, a step
                        // never larger than the gap, so x lands exactly on targetX. From 120 to
                        // -120 it moves 49 to 71, then 39 to 32.
                        x += ((targetX-x)/5)+1;
                    } else if (x > targetX) {
                        x -= ((x-targetX)/5)+1;
                    }
                    selectorSprite.setPosition(x, 100);
                    graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(titleImage,120,0,Graphics.HCENTER | Graphics.TOP);
                    // The page arrows and DONE appear only once the slide has settled.
                    if (x == targetX) {
                        graphics.setColor(153,193,204);
                        // page arrows
                        if (helpPage != 0) {
                            graphics.fillTriangle(15, 150, 22, 143, 22, 157);
                        }
                        if (helpPage != 6) {
                            graphics.fillTriangle(225, 150, 218, 143, 218, 157);
                        }
                        // show done button
                        graphics.fillRect(0,290,40,10);
                        drawText("DONE",0,290);
                    }
                    graphics.setColor(16777215);
                    graphics.setFont(font);
                    // Pages run 0 to 6 and are shown as 1/7 to 7/7.
                    graphics.drawString("Help: "+(helpPage+1)+"/"+7, 120, 90, Graphics.HCENTER | Graphics.TOP);
                    // Each text block is drawn only when the current page is its own or a
                    // neighbour, which covers the blocks visible during a one-page slide.
                    if (helpPage == 0 || helpPage == 1) {
                        graphics.drawString("Glamour heels is a fun", x, 120, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("game for the fashion crazy", x, 135, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("In this game player has", x, 150, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("to arrange shoes in ", x, 165, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("triplets or more of", x, 180, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("the same type and color by", x, 195, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (helpPage == 0 || helpPage == 1 || helpPage == 2) {
                        graphics.drawString("swapping two neighboring", x+240, 120, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("shoes. If the swap", x+240, 135, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("does not result in a", x+240, 150, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("triplet, the shoes", x+240, 165, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("roll back to their", x+240, 180, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("original place.", x+240, 195, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (helpPage == 1 || helpPage == 2 || helpPage == 3) {
                        graphics.drawString("Objective:", x+480, 120, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("When a group of 3 or", x+480, 135, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("more same kind of", x+480, 150, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("shoe is aligned in ", x+480, 165, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("a line, the player builds", x+480, 180, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("points and a shoe bar", x+480, 195, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (helpPage == 2 || helpPage == 3 || helpPage == 4) {
                        graphics.drawString("Objective:", x+720, 120, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("can be noticed filling at the top.", x+720, 135, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("The objective is to", x+720, 150, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("fill up the shoe bar to ", x+720, 165, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("the max and progress", x+720, 180, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (helpPage == 3 || helpPage == 4 || helpPage == 5) {
                        graphics.drawString("to the next level.", x+960, 135, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Beware, the shoe bar", x+960, 150, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("recedes back on the", x+960, 165, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("top of the screen over time", x+960, 180, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("if no points are being", x+960, 195, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("scored. If the shoe bar", x+960, 210, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (helpPage == 4 || helpPage == 5 || helpPage == 6) {
                        graphics.drawString("recedes back to the", x+1200, 120, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("start of the bar on the", x+1200, 135, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("left edge, the game ends.", x+1200, 150, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Note: The user can press", x+1200, 165, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("LSK to shuffle the", x+1200, 180, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("shoes in the grid but", x+1200, 195, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("at an expense of 500 points.", x+1200, 210, Graphics.HCENTER | Graphics.TOP);
                    }
                    // This block is page 6, at offset 1440 from the slide origin.
                    if (helpPage == 5 || helpPage == 6 || helpPage == 7) {
                        graphics.drawString("CONTROLS:", x+1440, 120, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Move Left: 4", x+1440, 135, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Move Right: 6", x+1440, 150, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Move Up: 2", x+1440, 165, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Move Down: 8", x+1440, 180, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Toggle Selection: 5", x+1440, 195, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Pause: RSK", x+1440, 210, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Shuffle: LSK", x+1440, 225, Graphics.HCENTER | Graphics.TOP);
                    }
                    // -21 leaves help; 1 and -1 turn the page, kept within 0 to 6.
                    if (pendingKey == -21) {
                        // restore full display region
                        graphics.setClip(0,0,240,300);
                        state = 1;
                        helpPage = 0;
                    } else if (pendingKey == 1 && helpPage < 6) {
                        helpPage += pendingKey;
                    } else if (pendingKey == -1 && helpPage > 0) {
                        helpPage += pendingKey;
                    }
                    // Clearing the code after each frame makes one key press turn at most one
                    // page.
                    pendingKey = 0;
                    break;
                }
                // Runs once per level: banks the previous level's score, saves progress, deals a
                // hidden board, and hands over to the level intro.
                case 4: // start the next level
                    graphics.setColor(2060301);
                    // background
                    graphics.fillRect(0,boardTop,240,240);
                    cursorCol = 0;
                    cursorRow = 0;
                    // -1 keeps score decay off until the first match sets a deadline.
                    scoreDecayDeadline = -1;
                    if(vibrationOn) {
                        midlet.vibra(1000);
                    }
                    // level is incremented before saving, so the saved value is the level about to
                    // be played; CONTINUE subtracts one to offset this increment.
                    level++;
                    totalScore += levelScore;
                    saveProgress(true);
                    levelScore = 0;
                    barTarget = 0;
                    // Shoe kinds by level: 6 below 20, 7 below 40, 8 from 40 on.
                    if (level>=0 && level < 20) {
                        shoeKinds = 6;
                    } else if (level>=20 && level < 40) {
                        shoeKinds = 7;
                    } else {
                        shoeKinds = 8;
                    }
                    // Offset 24 hides every cell three stages deep, values 25 and up, which state
                    // 7 peels back 8 at a time.
                    shuffleBoard(24);
                    // reset arrays
                    for (int i=0;i < 8;i++) {
                        for (int j=0;j < 4;j++) {
                            columnMatches[i][j] = -1;
                            rowMatches[i][j] = -1;
                        }
                    }
                    // restore full display region
                    graphics.setClip(0,0,240,300);
                    vineSprite.setPosition(0,280);
                    vineSprite.setFrame(1);
                    vineSprite.paint(graphics);
                    state = 7;
                    frameCounter = 0;
                    // move the first shoe sprite below the screen
                    firstShoeSprite.setPosition(0, 320);
                    graphics.setColor(2060301);
                    // background
                    graphics.fillRect(0,boardTop,240,240);
                    break;
                // Takes at least two frames: the first fills scoreNames and numbers, later frames
                // draw them.
                case 5: // high scores
                    if (overlayImage == null) {
                        try {
                            overlayImage = Image.createImage("/hs.png");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (scoreNames == null) {
                        scoreNames = loadScores(numbers);
                    } else {
                        graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(overlayImage,35,51,Graphics.TOP|Graphics.LEFT);
                        graphics.setColor(0);
                        graphics.setFont(font);
                        for (int p = 0; p < 5; p++) {
                            // Entries with score 0, such as the blank first-run records, are left
                            // out of the table.
                            if (numbers[p] > 0) {
                                graphics.drawString(scoreNames[p], 60, 120+p*15, Graphics.TOP|Graphics.LEFT);
                                graphics.drawString(""+numbers[p], 180, 120+p*15, Graphics.TOP|Graphics.RIGHT);
                            }
                        }

                        graphics.setColor(153,193,204);
                        // show done button
                        graphics.fillRect(0,290,40,10);
                        drawText("DONE",0,290);
                        // Only -21 leaves; any other key is discarded each frame.
                        if (pendingKey == -21) {
                            menuSelection = 0;
                            // not paused
                            paused = false;
                            // back to the main menu
                            menuItems = mainMenu;
                            menuState = 0;
                            // restore full display region
                            graphics.setClip(0,0,240,300);
                            state = 1;
                            scoreNames = null;
                            pendingKey = 0;
                            overlayImage = null;
                            // flush the queue
                            getKeyStates();
                        } else {
                            pendingKey = 0;
                            // flush the queue
                            getKeyStates();
                        }
                    }
                    break;
                // Slides the curtain down to y 300, then runs name entry until keyReleased
                // confirms, saves the score and shows the high score table.
                case 6: { // game over, name entry
                    int y = firstShoeSprite.getY();
                    if (y < 300) {
                        // Same fifth-plus-one easing as the help slide, toward y 300.
                        y += ((300-y)/5) + 1;
                    } else if (y > 300) {
                        y -= ((y-300)/5) + 1;
                    }
                    backgroundLayer.paint(graphics);
                    gridLayer.paint(graphics);
                    firstShoeSprite.setPosition(0, y);
                    graphics.drawImage(layerImage,0,y-240,0);
                    // The overlay appears from the frame after its lazy load.
                    if (overlayImage == null) {
                        try {
                            overlayImage = Image.createImage("/go.png");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        graphics.drawImage(overlayImage,44,y-200,0);
                    }
                    graphics.drawImage(hudImage,0,0,0);
                    graphics.setColor(16769441);
                    graphics.fillRect(0,280,240,20);
                    if (y == 300) {
                        drawScrollingText("ENTER YOUR NAME",200);
                        // move to the next char once the key timeout passed
                        if (nameCursor < nameLength -1 && nameChars[nameCursor] != ' ' && nameDeadline < System.currentTimeMillis()) {
                            nameCursor++;
                            nameRepeat = 0;
                        }
                        // CLEAR and CONTINUE appear once the cursor has left the first position.
                        if (nameCursor > 0) {
                            // show clear and continue button
                            graphics.setColor(153,193,204);
                            graphics.fillRect(160,290,80,10);
                            drawText("CONTINUE",160,290);
                            graphics.fillRect(0,290,50,10);
                            drawText("CLEAR",0,290);
                        }
                        // drawMenuText skips spaces, so empty name positions leave gaps.
                        drawMenuText(new String(nameChars), 75, 232, false);
                        // draw the cursor
                        drawText("_",75+15*nameCursor,240);
                        // add small space otherwise the LSK and _ merge
                        drawText("_",75+15*nameCursor+5,240);
                        // keyReleased clears enteringName on -20 or -22; saveScore then stores the
                        // name only if totalScore is above 0 and beats a table entry.
                        if(!enteringName) {
                            // save the entered name
                            saveScore();
                            // Nulling scoreNames and overlayImage makes state 5 reload the updated
                            // table and load its own image.
                            scoreNames = null;
                            overlayImage = null;
                            state = 5;
                            pendingKey = 0;
                        }
                    }
                    break;
                }
                // Slides the curtain up off the board, reveals the hidden cells in random order,
                // then starts play.
                case 7: { // level intro slide
                    graphics.setColor(2060301);
                    graphics.fillRect(0,boardTop,240,240);
                    int y = firstShoeSprite.getY();
                    if (y < boardTop) {
                        y += ((boardTop-y)/5)+1;
                    } else if (y > boardTop) {
                        y -= ((y-boardTop)/5)+1;
                    }
                    backgroundLayer.paint(graphics);
                    gridLayer.paint(graphics);
                    firstShoeSprite.setPosition(0, y);
                    graphics.drawImage(layerImage,0,y-240,0);
                    graphics.drawImage(hudImage,0,0,0);
                    if (y == boardTop) {
                        int cell;
                        // For 43 frames, six random cells per frame lose one hidden stage of 8; a
                        // cell already at 1 to 8 is left as it is.
                        if (frameCounter >= 0 && frameCounter <= 42) {
                            // reveal some random cells
                            for (int n = 5; n >= 0; n--) {
                                int col = nextRandom(8);
                                int row = nextRandom(8);
                                if ((cell = gridLayer.getCell(col, row)) > 8) {
                                    gridLayer.setCell(col, row, cell - 8);
                                }
                            }
                        } else {
                            // reveal the whole grid
                            for (int c = 7; c >= 0; c--) {
                                for (int r = 7; r >= 0; r--) {
                                    if ((cell = gridLayer.getCell(c, r) % 8) == 0) {
                                        cell = 8;
                                    }
                                    gridLayer.setCell(c, r, cell);
                                }
                            }
                            getKeyStates();
                            vineSprite.setPosition(0,280);
                            vineSprite.setFrame(1);
                            vineSprite.paint(graphics);
                            drawMenuText(""+level,140,305,false);
                            graphics.setColor(2060301);
                            graphics.fillRect(0,boardTop,240,240);
                            gridLayer.paint(graphics);
                            try {
                                // The theme stops during play; state 8 and the menu restart it.
                                players[0].stop();
                            } catch(MediaException e) {
                                e.printStackTrace();
                            }
                            state = 9;
                            // The bar starts at 20 pixels both drawn and targeted, so it does not
                            // ease up from zero.
                            barShown = 20;
                            barTarget = 20;
                            frameCounter = 0;
                        }
                        // Counts only while the curtain is settled.
                        frameCounter++;
                    }
                    break;
                }
                // Eases the curtain down to y 300 over the board, shows this level's score and the
                // running total, then any key goes to state 4.
                case 8: { // level complete slide
                    if((volume > 0 && !paused && !suspended)) {
                        if(players[0].getState() != Player.STARTED) {
                            try {
                                players[0].start();
                            } catch(MediaException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    int y = firstShoeSprite.getY();
                    if (y < 300) {
                        y += ((300-y)/5)+1;
                    } else if (y > 300) {
                        y -= ((y-300)/5)+1;
                    }
                    backgroundLayer.paint(graphics);
                    gridLayer.paint(graphics);
                    firstShoeSprite.setPosition(0, y);
                    graphics.drawImage(layerImage,0,y-240,0);
                    graphics.drawImage(hudImage,0,0,0);
                    if (overlayImage == null) {
                        try {
                            overlayImage = Image.createImage("/lc.png");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        graphics.drawImage(overlayImage,28,y-200,0);
                    }
                    drawText("SCORED IN THIS LEVEL",30,y-120);
                    drawMenuText(levelScore+" POINTS",60,y-100,false);
                    drawText("TOTAL SCORE",30,y-80);
                    // levelScore is not yet part of totalScore here; state 4 adds it.
                    drawMenuText((totalScore+levelScore)+" POINTS",60,y-60,false);
                    // getKeyStates clears the bitmap, so only a key pressed since the last read
                    // moves on.
                    if (y == 300 && getKeyStates() != 0) {
                        // start the next level
                        state = 4;
                    }
                    break;
                }

                // One play frame: check for level completion, apply at most one key, ease the
                // selector and redraw the board.
                case 9: { // playing
                    // A bar target above 230 pixels completes the level.
                    if (barTarget > 230) {
                        // complete display region
                        graphics.setClip(0,0,240,300);
                        state = 8;
                        // The curtain holder starts at boardTop for the slide down in state 8.
                        firstShoeSprite.setPosition(0, boardTop);
                        // flush the queue
                        getKeyStates();
                        break;
                    }
                    // pendingKey holds the getKeyStates bitmap here, tested with the *_PRESSED
                    // masks.
                    int key = pendingKey;
                    pendingKey = 0;
                    // While selecting, a direction moves one cell without wrapping and starts a
                    // swap; at an edge the cursor stays on the selected cell, so beginSwap
                    // compares the shoe with itself and just ends the selection.
                    if (selecting) {
                        // a shoe is selected, a move swaps it with its neighbour
                        selectorSprite.nextFrame();
                        // up
                        if ((key & UP_PRESSED) != 0) {
                            if (cursorRow != 0) {
                                cursorRow--;
                            }
                            beginSwap();
                        // down
                        } else if ((key & DOWN_PRESSED) != 0) {
                            if (cursorRow != 7) {
                                cursorRow++;
                            }
                            beginSwap();
                        // left
                        } else if ((key & LEFT_PRESSED) != 0) {
                            if (cursorCol != 0) {
                                cursorCol--;
                            }
                            beginSwap();
                        // right
                        } else if ((key & RIGHT_PRESSED) != 0) {
                            if (cursorCol != 7) {
                                cursorCol++;
                            }
                            beginSwap();
                        // toggle selection
                        } else if ((key & FIRE_PRESSED) != 0) {
                            selecting = false;
                        }

                    } else {
                        // Without a selection, fire marks the cursor cell, and moves wrap around:
                        // up from row 0 goes to row 7.
                        if ((key & FIRE_PRESSED) != 0) {
                            // store this selection
                            prevCol = cursorCol;
                            prevRow = cursorRow;
                            selecting = true;
                        // up
                        } else if ((key & UP_PRESSED) != 0) {
                            if (cursorRow == 0)  {
                                cursorRow = 7;
                            } else {
                                cursorRow--;
                            }
                        // down
                        } else if ((key & DOWN_PRESSED) != 0) {
                            if (cursorRow == 7) {
                                cursorRow = 0;
                            } else {
                                cursorRow++;
                            }
                        // left
                        } else if ((key & LEFT_PRESSED) != 0) {
                            if (cursorCol == 0) {
                                cursorCol = 7;
                            } else {
                                cursorCol--;
                            }
                        // right
                        } else if ((key & RIGHT_PRESSED) != 0) {
                            if (cursorCol == 7) {
                                cursorCol = 0;
                            } else {
                                cursorCol++;
                            }
                        }
                    }

                    // slide the selector towards the cursor cell
                    int srcX = selectorSprite.getX();
                    // Cells are 30 pixels apart; the selector eases to its target cell with the
                    // fifth-plus-one step on each axis.
                    int destX = 0 + cursorCol*30;
                    if (srcX < destX) {
                        srcX += ((destX-srcX)/5) + 1;
                    } else if (srcX > destX) {
                        srcX -= ((srcX-destX)/5) + 1;
                    }
                    int srcY = selectorSprite.getY();
                    int destY = boardTop + cursorRow*30;
                    if (srcY < destY) {
                        srcY += ((destY-srcY)/5) + 1;
                    } else if (srcY > destY) {
                        srcY -= ((srcY-destY)/5) + 1;
                    }
                    selectorSprite.setPosition(srcX,srcY);
                    graphics.setColor(2060301);
                    graphics.fillRect(0,boardTop,240,240);
                    // draw both carpet and grid
                    backgroundLayer.paint(graphics);
                    gridLayer.paint(graphics);
                    // draw selector
                    selectorSprite.paint(graphics);
                    break;
                }

                // Slides both shoe sprites 5 pixels per frame toward each other's cell while both
                // grid cells show tile 0, then commits the swap and checks it for matches.
                case 10: // swap animation
                    backgroundLayer.paint(graphics);
                    gridLayer.paint(graphics);
                    // The branch follows the neighbour's direction, testing columns first, then
                    // rows.
                    if (cursorCol < prevCol) {
                        firstShoeSprite.setFrame(prevShoe);
                        firstShoeSprite.setPosition(0+(prevCol*30)-animProgress,boardTop+prevRow*30);
                        secondShoeSprite.setFrame(cursorShoe);
                        secondShoeSprite.setPosition(0+(cursorCol*30)+animProgress,boardTop+cursorRow*30);
                    } else if (cursorCol > prevCol) {
                        firstShoeSprite.setFrame(prevShoe);
                        firstShoeSprite.setPosition(0+(prevCol*30)+animProgress,boardTop+prevRow*30);
                        secondShoeSprite.setFrame(cursorShoe);
                        secondShoeSprite.setPosition(0+(cursorCol*30)-animProgress,boardTop+cursorRow*30);
                    } else if (cursorRow < prevRow) {
                        firstShoeSprite.setFrame(prevShoe);
                        firstShoeSprite.setPosition(0+(prevCol*30),boardTop+prevRow*30-animProgress);
                        secondShoeSprite.setFrame(cursorShoe);
                        secondShoeSprite.setPosition(0+(cursorCol*30),boardTop+cursorRow*30+animProgress);
                    } else if (cursorRow > prevRow) {
                        firstShoeSprite.setFrame(prevShoe);
                        firstShoeSprite.setPosition(0+(prevCol*30),boardTop+prevRow*30+animProgress);
                        secondShoeSprite.setFrame(cursorShoe);
                        secondShoeSprite.setPosition(0+(cursorCol*30),boardTop+cursorRow*30-animProgress);
                    }
                    // ok draw the shoes
                    firstShoeSprite.paint(graphics);
                    secondShoeSprite.paint(graphics);
                    animProgress += 5;
                    if (animProgress >= 30) {
                        // reset grid to new values
                        gridLayer.setCell(cursorCol, cursorRow, prevShoe+1);
                        gridLayer.setCell(prevCol, prevRow, cursorShoe+1);
                        // A match keeps the swap and starts the explosion with a random sound from
                        // players 4 to 7; otherwise player 1 sounds and both cells are blanked
                        // again for the undo slide.
                        if (scanMatches(false)) {
                            applyMatches();
                            selecting = false;
                            animProgress = 0;
                            // restore full display region
                            graphics.setClip(0,0,240,300);
                            state = 12;
                            if(volume > 0) {
                                try {
                                    sfxIndex = nextRandom(4);
                                    players[4 + sfxIndex].start();
                                } catch(MediaException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if(volume > 0) {
                                try {
                                    players[1].start();
                                } catch(MediaException e) {
                                    e.printStackTrace();
                                }
                            }
                            animProgress = 0;
                            state = 11;
                            gridLayer.setCell(cursorCol,cursorRow,0);
                            gridLayer.setCell(prevCol,prevRow,0);

                        }
                    }
                    break;
                // Mirror of the swap slide with the sprite frames exchanged, so the shoes travel
                // back; after 30 pixels the original cells are restored and play resumes.
                case 11:
                    // undo swap
                    backgroundLayer.paint(graphics);
                    gridLayer.paint(graphics);
                    if (cursorCol < prevCol) {
                        firstShoeSprite.setFrame(cursorShoe);
                        firstShoeSprite.setPosition(0+(prevCol*30)-animProgress,boardTop+prevRow*30);
                        secondShoeSprite.setFrame(prevShoe);
                        secondShoeSprite.setPosition(0+(cursorCol*30)+animProgress,boardTop+cursorRow*30);
                    } else if (cursorCol > prevCol) {
                        firstShoeSprite.setFrame(cursorShoe);
                        firstShoeSprite.setPosition(0+(prevCol*30)+animProgress,boardTop+prevRow*30);
                        secondShoeSprite.setFrame(prevShoe);
                        secondShoeSprite.setPosition(0+(cursorCol*30)-animProgress,boardTop+cursorRow*30);
                    } else if (cursorRow < prevRow) {
                        firstShoeSprite.setFrame(cursorShoe);
                        firstShoeSprite.setPosition(0+(prevCol*30),boardTop+prevRow*30-animProgress);
                        secondShoeSprite.setFrame(prevShoe);
                        secondShoeSprite.setPosition(0+(cursorCol*30),boardTop+cursorRow*30+animProgress);
                    } else if (cursorRow > prevRow) {
                        firstShoeSprite.setFrame(cursorShoe);
                        firstShoeSprite.setPosition(0+(prevCol*30),boardTop+prevRow*30+animProgress);
                        secondShoeSprite.setFrame(prevShoe);
                        secondShoeSprite.setPosition(0+(cursorCol*30),boardTop+cursorRow*30-animProgress);
                    }
                    firstShoeSprite.paint(graphics);
                    secondShoeSprite.paint(graphics);
                    animProgress += 5;
                    if (animProgress >= 30) {
                        gridLayer.setCell(cursorCol, cursorRow, cursorShoe+1);
                        gridLayer.setCell(prevCol, prevRow, prevShoe+1);
                        selecting = false;
                        animProgress = 0;
                        state = 9;
                    }
                    break;

                // Five frames of applyMatches, each setting matched cells 8 tile indices further
                // on; on the pass where frameCounter is 4 the runs are also scored.
                case 12:
                    // explode
                    if (frameCounter < 5) {
                        applyMatches();
                        frameCounter++;
                    } else {
                        frameCounter = 0;
                        // replace matched cells with new hidden shoes
                        for(int i=0;i < 8;i++) {
                            for(int j=0;j < 8;j++) {
                                if (gridLayer.getCell(i, j) > 8) {
                                    gridLayer.setCell(i, j, nextRandom(shoeKinds)+1+24);
                                }
                            }
                        }
                        // exit from this state
                        state = 14;
                    }
                    backgroundLayer.paint(graphics);
                    gridLayer.paint(graphics);
                    gridLayer.paint(graphics);
                    break;

                // Four frames each remove one hidden stage, so values 25 to 32 reach 1 to 8; the
                // fifth frame clears the match records and rescans for cascades.
                case 14:
                    if (frameCounter < 4) {
                        frameCounter++;
                        backgroundLayer.paint(graphics);
                        gridLayer.paint(graphics);
                        // reveal the new shoes step by step
                        for(int i=0;i < 8;i++) {
                            for(int j=0;j < 8;j++) {
                                if (gridLayer.getCell(i, j) > 8) {
                                    gridLayer.setCell(i, j, gridLayer.getCell(i, j)-8);
                                }
                            }
                        }
                    } else {
                        // reflush the matches array
                        for (int i=0;i < 8;i++) {
                            for (int j=0;j < 4;j++) {
                                columnMatches[i][j] = -1;
                                rowMatches[i][j] = -1;
                            }
                        }
                        frameCounter = 0;
                        // check if more explosions to be made
                        if (scanMatches(false)) {
                            applyMatches();
                            selecting = false;
                            animProgress = 0;
                            state = 12;
                        } else {
                            graphics.setColor(2060301);
                            graphics.fillRect(0,boardTop,240,240);
                            gridLayer.paint(graphics);
                            state = 9;
                        }
                    }
                    break;
                // Any state without its own case waits for a key and returns to the menu.
                default:
                    // wait state
                    if (getKeyStates() != 0) {
                        // restore full display region
                        graphics.setClip(0,0,240,300);
                        state = 1;
                    }
                    break;
            } // end of switch
            // Score decay in play states: every 1.5 s the bar target drops by level/10+1, or
            // level/20+1 from level 200 on; at level 25 that is 3 pixels a step.
            if (state >= 9 && scoreDecayDeadline != -1 && scoreDecayDeadline < System.currentTimeMillis()) {
                scoreDecayDeadline = System.currentTimeMillis() + 1500;
                if (level < 200) {
                    barTarget -= ((level)/10)+1;
                } else {
                    barTarget -= ((level)/20)+1;
                }
            }

            // draw the hud
            if(state >= 9) {
                // The HUD is drawn in play states only.
                graphics.drawImage(hudImage,0,0,0);
                // update score indicator
                if(barShown < barTarget) {
                    // The drawn bar eases toward the target by a fifth of the gap plus one; while
                    // shrinking it also flushes the bar strip.
                    barShown += ((barTarget-barShown)/5)+1;
                } else if(barShown > barTarget) {
                    flushGraphics(0,28,240,20);
                    barShown -= ((barShown-barTarget)/5)+1;
                }
                // An empty bar ends the game: level 0 is saved so no continue is offered, the
                // level score is banked, and name entry begins in state 6.
                if (barShown <= 0) {
                    // bar is empty, game over
                    level = 0;
                    saveProgress(true);
                    continueMenu[0] = "*CONTINUE";
                    totalScore = totalScore + levelScore;
                    overlayImage = null;
                    // restore full display region
                    graphics.setClip(0,0,240,300);
                    state = 6;
                    enteringName = true;
                    firstShoeSprite.setPosition(0, boardTop);
                }
                vineSprite.setPosition(0,28);
                vineSprite.setFrame(0);
                // Clipping to barShown pixels shows that much of the vine as the bar.
                graphics.setClip(0,28,barShown,20);
                vineSprite.paint(graphics);
                // draw score
                drawMenuText((totalScore+levelScore)+"",105,7,false);
                // restore full display region
                graphics.setClip(0,0,240,300);
            }
            // control the frame speed here
            flushGraphics();
            // A frame that took under 50 ms is followed by a full 50 ms sleep; a slower frame runs
            // on at once.
            long endTime = System.currentTimeMillis();
            int time = (int)(endTime - startTime);
            // sleep
            if(time < 50) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    // An interrupt ends the loop.
                    this.running = false;
                }
            }
        } //end of while loop
    }
    // start the thread
    protected final void startGame() {
        // Each call starts a new thread running the loop in run.
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    // stop the thread
    public final void stopGame() {
        // The loop stops at its next check; the thread is not interrupted.
        running = false;
    }


    // initialise a swap
    private void beginSwap() {
        // play sound before animating
        if(volume > 0) {
            // Plays players[3] for the swap unless the match sound chosen last, from players 4 to
            // 7, is still playing.
            if(players[4 + sfxIndex].getState() != Player.STARTED) {
                try {
                    players[3].start();
                } catch(MediaException e) {
                    e.printStackTrace();
                }
            }
        }
        // save the shoe
        cursorShoe = gridLayer.getCell(cursorCol, cursorRow) - 1;
        // Both types are tile index minus one, matching the sprite frames used by the slide.
        prevShoe = gridLayer.getCell(prevCol, prevRow) - 1;
        // disallow further movement
        selecting = false;
        // nothing to swap if the same shoe is selected
        if (cursorShoe == prevShoe) {
            // Swapping two equal shoes would leave the board unchanged, so the selection just
            // ends.
            return;
        }
        // Blanking both cells lets the sprites in state 10 draw the moving shoes over the carpet.
        state = 10;
        gridLayer.setCell(cursorCol,cursorRow,0);
        gridLayer.setCell(prevCol,prevRow,0);
    }

    // fill the whole grid randomly, then add an offset to every cell
    private void shuffleBoard(int count) {
        // count is 24 for a new level, hiding cells three stages for state 7 to reveal, and 0 for
        // the shuffle key, so cells are visible at once.
        int i, j;
        // fill up grid with random stuff
        for(i=0;i < 8;i++) {
            for(j=0;j < 8;j++) {
                // Values 1 to shoeKinds, one random shoe per cell.
                gridLayer.setCell(i, j, nextRandom(shoeKinds)+1);
            }
        }
        // change cells while there are still matches
        while (scanMatches(true));

        // The scanMatches(true) loop above repeats until no triplet remains, so the dealt board
        // has no ready match before the offset is added.
        for(i=0;i < 8;i++) {
            for(j=0;j < 8;j++) {
                gridLayer.setCell(i, j, gridLayer.getCell(i, j)+count);
            }
        }
    }

    // with change set, breaks up matches; else records them; returns true if any was found
    private boolean scanMatches(boolean change) {
        // Walks each column, then each row, looking for three equal cells in a line. With change
        // set it alters the third cell and reports that it did, and the caller repeats until
        // false; otherwise each run is extended to its full length and recorded for applyMatches.
        int i, j, k;
        boolean anyMatch = false;
        int runStart;
        // check column matches
        for(i=0;i < 8;i++) {
            int matchIndex = 0;
            j = 0;
            // Start positions 0 to 5 keep j+1 and j+2 inside the 8 cells.
            while (j < 6) {
                k = gridLayer.getCell(i,j);
                // is there a triplet
                if(k == gridLayer.getCell(i,j+1) && k == gridLayer.getCell(i,j+2)) {
                    if(change) {
                        j = j+2;
                        try {
                            // k+1 breaks the triplet; if setCell throws IndexOutOfBoundsException
                            // for that tile, k-1 is written instead.
                            gridLayer.setCell(i,j,k+1);
                        } catch(IndexOutOfBoundsException e) {
                            gridLayer.setCell(i,j,k-1);
                        }
                        anyMatch = true;
                    } else {
                        runStart = j;
                        j = j+2;
                        try {
                            // Extends the run while neighbours match; at j 7 getCell(i,8) throws
                            // IndexOutOfBoundsException, which ends the run at the last cell. Rows
                            // 5 to 7 equal record start 5 and end 7.
                            while (gridLayer.getCell(i,j) == gridLayer.getCell(i,j+1)) {
                                j++;
                            }
                        } catch(IndexOutOfBoundsException e) {
                            System.out.println("caught "+e+" with j:"+j);
                        }
                        anyMatch = true; //flag matches present
                        // Writes start, end and cell value from matchIndex, which advances by two
                        // per run.
                        columnMatches[i][matchIndex] = runStart;
                        matchIndex++;
                        columnMatches[i][matchIndex] = j;
                        matchIndex++;
                        columnMatches[i][matchIndex] = k;
                        System.out.println("got it: col :"+i+" start "+runStart+" end:"+j);
                        // A run of four or more (end minus start above 2) calls vibra when
                        // vibration is on.
                        if((j-runStart)>2) {
                            if(vibrationOn) {
                                midlet.vibra(1000);
                            }
                        }
                    }
                    // A run ending past index 4 leaves no room for another triplet in this line.
                    if (j > 4) {
                        break;
                    }
                }
                // Steps past the run's end, or one cell on when there is no triplet.
                j++;
            }
        }
        // check row matches
        for(i=0;i < 8;i++) {
            int matchIndex = 0;
            j = 0;
            while (j < 6) {
                // Same scan along rows, with the getCell column and row arguments exchanged.
                k = gridLayer.getCell(j,i);
                // is there a triplet
                if(k == gridLayer.getCell(j+1,i) && k == gridLayer.getCell(j+2,i)) {

                    if(change) {
                        j = j+2;
                        try {
                            gridLayer.setCell(j,i,k+1);
                        } catch(IndexOutOfBoundsException e) {
                            gridLayer.setCell(j,i,k-1);
                        }
                        anyMatch = true;
                    } else {
                        runStart = j;
                        j = j + 2;
                        try{
                            while (gridLayer.getCell(j,i) == gridLayer.getCell(j+1,i)) {
                                j++;
                            }
                        } catch(IndexOutOfBoundsException e) {
                            System.out.println("caught "+e+" with j:"+j);
                        }
                        anyMatch = true; //flag matches present
                        rowMatches[i][matchIndex] = runStart;
                        matchIndex++;
                        rowMatches[i][matchIndex] = j;
                        matchIndex++;
                        rowMatches[i][matchIndex] = k;
                        System.out.println("got it: row :"+i+" start "+runStart+" end:"+j);
                        if((j-runStart)>2) {
                            if(vibrationOn) {
                                midlet.vibra(1000);
                            }
                        }
                    }
                    if (j > 4) {
                        break;
                    }
                }
                j++;
            }
        }
        return anyMatch;
    }


    /**
     * For each recorded run, sets its cells to the stored slot value plus 8*frameCounter, so
     * successive explosion frames show successive stages; when frameCounter is 4 it first scores
     * the run and turns the value into the run length minus two.
     */
    private void applyMatches() {
        int i, j;
        // add to level score and mark the matched cells of each column
        for(i=0;i < 8;i++) {
            if (columnMatches[i][0] != -1) {
                if(frameCounter == 4) {
                    // calculate the score
                    columnMatches[i][2] = columnMatches[i][1]-columnMatches[i][0]-1;
                    levelScore = levelScore + (10*columnMatches[i][2]*(2+columnMatches[i][2]));
                    // add some to the bar
                    barTarget = barTarget+((levelScore>>3));
                    // Each scoring restarts the 1.5 s decay timer.
                    scoreDecayDeadline = System.currentTimeMillis() + 1500;
                }
                for(j=columnMatches[i][0]; j <= columnMatches[i][1];j++) {
                    gridLayer.setCell(i,j,columnMatches[i][2]+8*frameCounter);
                }
            }
            // The second block of the record, slots 3 to 5, is handled the same way.
            if (columnMatches[i][3] != -1) {
                if(frameCounter == 4) {
                    // calculate the score
                    columnMatches[i][5] = columnMatches[i][4]-columnMatches[i][3]-1;
                    levelScore = levelScore+(10*columnMatches[i][5]*(2+columnMatches[i][5]));
                    // add some to the bar
                    barTarget = barTarget+((levelScore>>3));
                    scoreDecayDeadline = System.currentTimeMillis() + 1500;
                }
                for(j=columnMatches[i][3]; j <= columnMatches[i][4];j++) {
                    gridLayer.setCell(i,j,columnMatches[i][5]+8*frameCounter);
                }
            }
        }

        // add to level score and mark the matched cells of each row
        for(i=0;i < 8;i++) {
            // Rows repeat the column logic, writing with setCell(j,i).
            if (rowMatches[i][0] != -1) {
                if(frameCounter == 4) {
                    // calculate the score
                    rowMatches[i][2] = rowMatches[i][1]-rowMatches[i][0]-1;
                    levelScore = levelScore + (10*rowMatches[i][2]*(2+rowMatches[i][2]));
                    // add some to the bar
                    barTarget = barTarget+((levelScore>>3));
                    scoreDecayDeadline = System.currentTimeMillis() + 1500;
                }
                for(j=rowMatches[i][0]; j <= rowMatches[i][1];j++) {
                    gridLayer.setCell(j,i,rowMatches[i][2]+8*frameCounter);
                }
            }
            if (rowMatches[i][3] != -1) {
                if(frameCounter == 4) {
                    // calculate the score
                    rowMatches[i][5] = rowMatches[i][4]-rowMatches[i][3]-1;
                    levelScore = levelScore+(10*rowMatches[i][5]*(2+rowMatches[i][5]));
                    // add some to the bar
                    barTarget = barTarget+((levelScore>>3));
                    scoreDecayDeadline = System.currentTimeMillis() + 1500;
                }
                for(j=rowMatches[i][3]; j <= rowMatches[i][4];j++) {
                    gridLayer.setCell(j,i,rowMatches[i][5]+8*frameCounter);
                }
            }
        }
    }

    /**
     * Runs each menu frame: acts on a select (-5) according to menuState, steps the selection on
     * -1 or 1, then draws the visible items and the animated pointer.
     */
    private void updateMenu() {
        int i;
        // A select ends any suspension and restarts the pointer and heading animations.
        if (pendingKey == -5) {
            suspended = false;
            pendingKey = 0;
            frameCounter = 0;
            letterSpacing = 0;
            // act upon a menu item being selected
            switch (menuState) {
                // Main menu: START opens the continue menu, HIGHSCORES and HELP switch state, and
                // EXIT asks for confirmation.
                case 0:
                    // not paused
                    paused = false;
                    switch(menuSelection) {
                        case 0:
                            menuItems = continueMenu;
                            menuState = 2;
                            break;
                        case 1:
                            // options
                            menuItems = optionsMenu;
                            menuState = 3;
                            break;
                        case 2:
                            // scores
                            state = 5;
                            break;
                        case 3:
                            // help
                            state = 3;
                            break;
                        default:
                            menuSelection = 0;
                            // exit
                            menuItems = yesNoMenu;
                            menuState = 6;
                            break;

                    }
                    break;
                // Pause menu: RESUME restores previousState and repaints the parts of the screen
                // that play frames do not redraw.
                case 1:
                    switch (menuSelection) {
                        case 1:
                            // Resume
                            paused = false;
                            state = previousState;
                            graphics.setColor(2060301);
                            graphics.fillRect(0,boardTop,240,240);
                            vineSprite.setPosition(0,280);
                            vineSprite.setFrame(1);
                            vineSprite.paint(graphics);
                            graphics.drawImage(hudImage,0,0,0);
                            drawMenuText(level+"",140,305,false);
                            flushGraphics();
                            // flush the queue
                            getKeyStates();
                            break;
                        case 2:
                            // menu to settings
                            menuItems = optionsMenu;
                            menuState = 3;
                            break;
                        case 3:
                            // back home
                            menuSelection = 0;
                            menuItems = yesNoMenu;
                            // make sure the user wants to exit the game
                            menuState = 6;
                            break;

                    }
                    break;
                case 2:
                    switch (menuSelection) {
                        case 0:
                            // CONTINUE reloads the saved level and score; level-- offsets the
                            // increment in state 4.
                            loadProgress();
                            // the level gets incremented again on start
                            level--;
                            state = 4;
                            break;
                        case 1:
                            // A hidden CONTINUE means there is no saved game, so NEW GAME starts
                            // at once; otherwise it asks first.
                            if(continueMenu[0].charAt(0) == '*') {
                                // reset var
                                level = 0;
                                levelScore = 0;
                                totalScore = 0;
                                state = 4;
                            } else {
                                // ask user really new
                                confirmNewGame = true;
                                menuSelection = 0;
                                menuItems = yesNoMenu;
                                menuState = 6;
                            }
                            break;
                        default:
                            menuItems = mainMenu;
                            menuState = 0;
                            break;
                    }
                    break;
                case 3:
                    switch(menuSelection) {
                        case 0:
                            // Preselects the current volume: 0, 33, 66 and 99 or 100 give rows 0
                            // to 3.
                            menuSelection = volume / 33;
                            // volumes
                            menuItems = volumeMenu;
                            menuState = 4;
                            break;
                        case 1:
                            // vibra
                            if (vibrationOn) {
                                menuSelection = 1;
                            } else {
                                menuSelection = 2;
                            }
                            menuItems = vibrationMenu;
                            menuState = 5;
                            break;
                        default:
                            // back
                            if (paused) {
                                menuItems = pauseMenu;
                                menuState = 1;
                            } else {
                                menuItems = mainMenu;
                                menuState = 0;
                            }
                            break;
                    }
                    break;
                // The volume choice is saved without game progress; updateMusic then applies it or
                // stops every player.
                case 4:
                    switch(menuSelection) {
                        case 0:
                            volume = 0;
                            saveProgress(false);
                            break;
                        case 1:
                            volume = 33;
                            saveProgress(false);
                            break;
                        case 2:
                            volume = 66;
                            saveProgress(false);
                            break;
                        case 3:
                            volume = 100;
                            saveProgress(false);
                            break;
                    }
                    updateMusic();
                    menuItems = optionsMenu;
                    menuState = 3;
                    break;
                // Vibration: 1 is ON, 2 is OFF; choosing ON makes one vibra call as a sample.
                case 5:
                    switch(menuSelection) {
                        case 1:
                            // on
                            vibrationOn = true;
                            // emulate a vibration
                            midlet.vibra(1000);
                            saveProgress(false);
                            break;
                        case 2:
                            vibrationOn = false;
                            saveProgress(false);
                            break;
                    }
                    menuItems = optionsMenu;
                    menuState = 3;
                    break;
                // Confirmation: NO returns to the menu it came from; YES starts a new game,
                // abandons the paused game for the main menu, or exits the application.
                case 6:
                    switch(menuSelection) {
                        case 1:
                            // NO
                            if (confirmNewGame) {
                                // back to the continue menu
                                menuSelection = 0;
                                menuItems = continueMenu;
                                menuState = 2;
                                confirmNewGame = false;
                                break;
                            }
                            if (paused) {
                                menuSelection = 0;
                                menuItems = pauseMenu;
                                menuState = 1;
                            } else {
                                menuSelection = 0;
                                menuItems = mainMenu;
                                menuState = 0;
                            }
                            break;

                        case 2:
                            // YES
                            if (confirmNewGame) {
                                // reset some variables and start playing
                                totalScore = 0;
                                levelScore = 0;
                                level = 0;
                                state = 4;
                                confirmNewGame = false;
                                break;
                            }
                            if (paused) {
                                paused = false;
                                suspended = false;
                                menuItems = mainMenu;
                                menuState = 0;
                                overlayImage = null;
                            } else {
                                try {
                                    // stop the music when exiting
                                    players[0].stop();
                                } catch(MediaException e) {
                                    e.printStackTrace();
                                }
                                // Stops the loop before the midlet is destroyed.
                                this.running = false;
                                midlet.destroyApp(true);
                                midlet.notifyDestroyed();
                            }
                            break;

                    }
                    break;
            }
            // reset the selection, except for the volume and vibration menus
            if((menuState != 4) && (menuState != 5)) {
                // The volume and vibration menus keep the selection set just above; every other
                // menu starts at 0.
                menuSelection = 0;
            }

        }
        // handle up and down key presses by changing the menu selection
        if ((pendingKey == -1) || (pendingKey == 1)) {
            // give the frame counter a reset
            suspended = false;
            frameCounter = 0;
            // Steps through the items, wrapping at both ends, until one not starting with '*', so
            // each menu needs at least one such item. In the pause menu at 1, -1 lands on hidden
            // item 0, then wraps to 3.
            do {
                menuSelection += pendingKey;
                if(menuSelection == -1) {
                    menuSelection = menuItems.length - 1;
                } else if(menuSelection == menuItems.length) {
                    menuSelection = 0;
                }
            } while(menuItems[menuSelection].charAt(0) == '*');
        } else {
            // Without a key, a selection left on a hidden first item moves to 1.
            if ((menuItems[menuSelection].charAt(0) == '*') && (menuSelection == 0)) {
                menuSelection = 1;
            }
        }
        for(i=0;i < menuItems.length;i++) {
            // skip disabled menu items
            if (menuItems[i].charAt(0) != '*') {
                // Centred at 15 pixels per letter: START, five letters, starts at x 120-37 = 83.
                drawMenuText(menuItems[i],120-menuItems[i].length()*15/2,i*30+120,i == menuSelection);
            }
        }
        pendingKey = 0;
        // The pointer steps through frames 0 to 2 over six frames after a key, then holds frame 3.
        if(frameCounter/2 < 3) {
            pointerSprite.setFrame(frameCounter/2);
        } else {
            pointerSprite.setFrame(3);
        }
        // pointer on the menu
        pointerSprite.setPosition(20, 30*menuSelection+115);
        pointerSprite.paint(graphics);
    }

    /**
     * UI-thread key handler: records the game action bit, pauses or shuffles during play, and
     * turns menu, help and score keys into pendingKey codes for the loop.
     */
    public final void keyPressed(int key) {
        // make a bitmap of the game actions
        keyStates |= 1 << getGameAction(key);
        // map alternative soft key codes
        if (key == -22) {
            // -22 and -23 are handled as -7 and -8 below.
            key = -7;
        } else if (key == -23) {
            key = -8;
        }
        // key handling while the game is running
        if(state >= 7) {
            // -7 in state 7 or later opens the pause menu and remembers the state to resume.
            if (key == -7) {
                // pause
                if (!paused) {
                    previousState = state;
                    menuItems = pauseMenu;
                    menuState = 1;
                    menuSelection = 0;
                    pendingKey = 0;
                    graphics.setClip(0,0,240,300);
                    state = 1;
                    paused = true;
                }
            } else if (key == -21 && state == 9) {
                // shuffle
                shuffleBoard(0);
                // restore full display region
                graphics.setClip(0,0,240,300);
                // Shuffling with offset 0 deals visible shoes with no ready match, and the board
                // is repainted at once.
                graphics.setColor(2060301);
                graphics.fillRect(0,boardTop,240,240);
                gridLayer.paint(graphics);
                selectorSprite.paint(graphics);
                // Places the curtain holder just below the board.
                firstShoeSprite.setPosition(0, boardTop+240);
                // reduce score by 500
                levelScore = levelScore-500;
                // A shortfall beyond the level score comes from totalScore, floored at 0:
                // levelScore 200 and total 1000 end as 0 and 700.
                if (levelScore < 0) {
                    totalScore += levelScore;
                    levelScore = 0;
                    if (totalScore < 0) {
                        totalScore = 0;
                    }
                }
                graphics.drawImage(hudImage,0,0,0);
                drawMenuText((totalScore+levelScore)+"",85,3,false);
            }
        }

        // In the menu, -1 or 2 steps up, -6 or 8 steps down, and -20 or 5 selects.
        if (state == 1) {
            if((key == -1) || (key == KEY_NUM2)) {
                // prev item in menu
                pendingKey = -1;
                return;
            }
            if ((key == -6) || (key == KEY_NUM8)) {
                // next item in menu
                pendingKey = 1;
                return;
            }
            if ((key == -20) || (key == KEY_NUM5)) {
                pendingKey = -5;
                return;
            }
        } else if((state == 3) || (state == 5) || (state == 4)) {
            // Help, scores and level setup: -2 or 4 give -1, -5 or 6 give 1, -20 or 5 give -5, and
            // any other code passes through, which is how -21 reaches the DONE checks. In play,
            // the bitmap from getKeyStates is stored instead.
            if((key == -2) || (key == KEY_NUM4)) {
                pendingKey = -1;
            } else if((key == -5) || (key == KEY_NUM6)) {
                pendingKey = 1;
            } else if((key == -20) || (key == KEY_NUM5)) {
                pendingKey = -5;
            } else {
                pendingKey = key;
            }
        } else if(state == 9) {
            // used for moving the selector and swapping shoes
            pendingKey = getKeyStates();
        }
    }


    // draw text centred on the screen, spreading out each frame
    private void drawScrollingText(String str, int y) {
        int i;
        int half = str.length()/2;
        // draw the first half
        for(i=0;i < half;i++){
            char c = str.charAt(i);
            // Letters 'A' to '\\' map to small font frames from 0; digits use the big font, raised
            // 5 pixels.
            if((c >= 'A') && (c <= '\\')) {
                smallFontSprite.setFrame(c - 'A');
                smallFontSprite.setPosition(120-(half-i)*letterSpacing,y);
                smallFontSprite.paint(graphics);
            } else if((c >= '0') && (c <= '9')) {
                // draw #
                bigFontSprite.setPosition(120-(half-i)*letterSpacing,y-5);
                bigFontSprite.setFrame(c - '0' + 26);
                bigFontSprite.paint(graphics);
            } else if(c == '_') {
                // draw _
                smallFontSprite.setFrame(26);
                smallFontSprite.setPosition(120-(half-i)*letterSpacing,y);
                smallFontSprite.paint(graphics);
            } else if(c == '?') {
                // draw ?
                smallFontSprite.setFrame(29);
                smallFontSprite.setPosition(120-(half-i)*letterSpacing,y);
                smallFontSprite.paint(graphics);
            } else if(c == ',') {
                // draw ,
                smallFontSprite.setFrame(28);
                smallFontSprite.setPosition(120-(half-i)*letterSpacing,y);
                smallFontSprite.paint(graphics);
            } else if(c == '.') {
                // draw dot
                smallFontSprite.setFrame(27);
                smallFontSprite.setPosition(120-(half-i)*letterSpacing,y);
                smallFontSprite.paint(graphics);
            }
        }
        // the second half
        for(i=half;i < str.length();i++) {
            char c = str.charAt(i);
            // draw letters
            if((c >= 'A') && (c <= '\\')) {
                // subtract ASCII offset from c
                smallFontSprite.setFrame(c - 'A');
                smallFontSprite.setPosition(120+(i-half)*letterSpacing,y);
                // draw
                smallFontSprite.paint(graphics);
            } else if((c >= '0') && (c <= '9')) {
                // draw #
                bigFontSprite.setPosition(120+(i-half)*letterSpacing,y-5);
                // subtract ASCII offset from c
                bigFontSprite.setFrame(c - '0' + 26);
                bigFontSprite.paint(graphics);
            } else if(c == '_') {
                smallFontSprite.setFrame(26);
                smallFontSprite.setPosition(120+(i-half)*letterSpacing,y);
                // draw _
                smallFontSprite.paint(graphics);
            } else if(c == '?') {
                // draw ?
                smallFontSprite.setFrame(29);
                smallFontSprite.setPosition(120+(i-half)*letterSpacing,y);
                smallFontSprite.paint(graphics);
            } else if(c == ',') {
                // draw ,
                smallFontSprite.setFrame(28);
                smallFontSprite.setPosition(120+(i-half)*letterSpacing,y);
                smallFontSprite.paint(graphics);
            } else if(c == '.') {
                // draw .
                smallFontSprite.setFrame(27);
                smallFontSprite.setPosition(120+(i-half)*letterSpacing,y);
                smallFontSprite.paint(graphics);
            }
        }
        // keep expanding the letterspacing to have a nice effect
        if(letterSpacing < 10) {
            // Grows by one per call up to 10, so several calls in one frame widen the text several
            // steps.
            letterSpacing++;
        }
    }

    // draw 2d text on the screens
    private void drawText(String str, int x, int y) {
        // Places chars in fixed 10-pixel steps in the small font, with digits at frames 26 and up.
        int i;
        // no fancy images just place them straight with some spacing
        for(i=0;i < str.length();i++) {

            char c = str.charAt(i);
            // draw letters
            if((c >= 'A') && (c <= '\\')) {
                // subtract ASCII offset from c
                smallFontSprite.setFrame(c - 'A');
                smallFontSprite.setPosition(x+i*10,y);
                // draw
                smallFontSprite.paint(graphics);
            } else if((c >= '0') && (c <= '9')) {
                // draw
                smallFontSprite.setPosition(x+i*10,y);
                // subtract ASCII offset from c
                smallFontSprite.setFrame(c - '0' + 26);
                smallFontSprite.paint(graphics);
            } else if(c == '_') {
                // draw _
                smallFontSprite.setPosition(x+i*10,y);
                smallFontSprite.setFrame(26);
                smallFontSprite.paint(graphics);
            } else if(c == '?') {

                smallFontSprite.setPosition(x+i*10,y);
                smallFontSprite.setFrame(29);
                smallFontSprite.paint(graphics);
            } else if(c == ',') {
                // draw ,
                smallFontSprite.setPosition(x+i*10,y);
                smallFontSprite.setFrame(28);
                smallFontSprite.paint(graphics);
            } else if(c == '.') {
                // draw .
                smallFontSprite.setPosition(x+i*10,y);
                smallFontSprite.setFrame(27);
                smallFontSprite.paint(graphics);
            }
        }
    }
    // draw menu text, i.e used for text in navigation menus
    private void drawMenuText(String str, int x, int y,boolean isWhite) {
        // Places chars in 15-pixel steps in the big font; each letter gets a 30x30 backing tile
        // from secondShoeSprite offset 6 pixels up and left, frame 37 for the selected item and 45
        // otherwise.
        int i;
        // background frame behind each letter
        if(isWhite) {
            secondShoeSprite.setFrame(37);
        } else {
            secondShoeSprite.setFrame(45);
        }
        for(i=0;i < str.length();i++) {
            char c = str.charAt(i);
            // draw letters
            if((c >= 'A') && (c <= '\\')) {
                // The clip limits painting to the backing box; the full clip is restored at the
                // end.
                graphics.setClip(x+i*15-6,y-6,30,30);
                secondShoeSprite.setPosition(x+i*15-6,y-6);
                secondShoeSprite.paint(graphics);
                bigFontSprite.setFrame(c - 'A');
                bigFontSprite.setPosition(x+i*15,y);
                bigFontSprite.paint(graphics);
            } else if((c >= '0') && (c <= ';')) {
                // '0' to ';' use big font frames from 26, clipped to the 15-pixel glyph with no
                // backing tile.
                graphics.setClip(x+i*15,y,15,15);
                bigFontSprite.setPosition(x+i*15,y);
                // subtract ASCII offset from c
                bigFontSprite.setFrame(c - '0' + 26);
                bigFontSprite.paint(graphics);
            }
        }
        graphics.setClip(0,0,240,300);
    }

    /**
     * Clears the action bit, then during name entry handles multi-tap letters, clearing, ending a
     * char and confirming.
     */
    public final void keyReleased(int key) {
        // clear the game action bit
        keyStates &= ~(1 << getGameAction(key));

        // take care of name entry
        if (enteringName) {


            // Key codes here are character codes. The digits 2 to 9 are multi-tap letter keys, and
            // 1 gives '-' below.
            if (key >= '1' && key <= '9') {
                // same key pressed again, cycle through its characters
                if (lastKey == key && nameChars[nameCursor] != ' ') {
                    // Same key again: cycle its letters, then its digit, then back to the first
                    // letter; for '2' that is A, B, C, '2', A. '7' and '9' have four letters, and
                    // '1' has no case here, so it stays '-'.
                    nameRepeat++;
                    // Each press restarts the 3 s timeout used for auto-advance in state 6.
                    nameDeadline = System.currentTimeMillis() + nameTimeoutMs;
                    lastKey = key;
                    // repeat
                    switch (key) {
                        case '2':
                            if (nameRepeat < 3) {
                                nameChars[nameCursor] = (char)('A'+nameRepeat);
                            } else if (nameRepeat == 3) {
                                nameChars[nameCursor] = (char)(key);
                            } else {
                                // reset the var
                                nameRepeat = 0;
                                nameChars[nameCursor] = 'A';
                            }
                            break;
                        case '3':
                            if (nameRepeat < 3) {
                                nameChars[nameCursor] = (char)('D'+nameRepeat);
                            } else if (nameRepeat == 3) {
                                nameChars[nameCursor] = (char)(key);
                            } else {
                                // reset the var
                                nameRepeat = 0;
                                nameChars[nameCursor] = 'D';
                            }
                            break;
                        case '4':
                            if (nameRepeat < 3) {
                                nameChars[nameCursor] = (char)('G'+nameRepeat);
                            } else if (nameRepeat == 3) {
                                nameChars[nameCursor] = (char)(key);
                            } else {
                                // reset the var
                                nameRepeat = 0;
                                nameChars[nameCursor] = 'G';
                            }
                            break;
                        case '5':
                            if (nameRepeat < 3) {
                                nameChars[nameCursor] = (char)('J'+nameRepeat);
                            } else if (nameRepeat == 3) {
                                nameChars[nameCursor] = (char)(key);
                            } else {
                                // reset the var
                                nameRepeat = 0;
                                nameChars[nameCursor] = 'J';
                            }
                            break;
                        case '6':
                            if (nameRepeat < 3) {
                                nameChars[nameCursor] = (char)('M'+nameRepeat);
                            } else if (nameRepeat == 3) {
                                nameChars[nameCursor] = (char)(key);
                            } else {
                                // reset the var
                                nameRepeat = 0;
                                nameChars[nameCursor] = 'M';
                            }
                            break;
                        case '7':
                            if (nameRepeat < 4) {
                                nameChars[nameCursor] = (char)('P'+nameRepeat);
                            } else if (nameRepeat == 4) {
                                nameChars[nameCursor] = (char)(key);
                            } else {
                                // reset the var
                                nameRepeat = 0;
                                nameChars[nameCursor] = 'P';
                            }
                            break;
                        case '8':
                            if (nameRepeat < 3) {
                                nameChars[nameCursor] = (char)('T'+nameRepeat);
                            } else if (nameRepeat == 3) {
                                nameChars[nameCursor] = (char)(key);
                            } else {
                                // reset the var
                                nameRepeat = 0;
                                nameChars[nameCursor] = 'T';
                            }
                            break;
                        case '9':
                            if (nameRepeat < 4) {
                                nameChars[nameCursor] = (char)('W'+nameRepeat);
                            } else if (nameRepeat == 4) {
                                nameChars[nameCursor] = (char)(key);
                            } else {
                                // reset the var
                                nameRepeat = 0;
                                nameChars[nameCursor] = 'W';
                            }
                            break;
                    }
                } else {
                    // A new key first moves on from a filled char, unless at the last position,
                    // then writes that key's first letter.
                    if (nameCursor < nameLength) {
                        if (nameChars[nameCursor] != ' ' && nameCursor < nameLength - 1) {
                            nameCursor++;
                        }
                        // reset counter
                        nameRepeat = 0;
                        nameDeadline = System.currentTimeMillis() + nameTimeoutMs;
                        lastKey = key;
                        switch (key) {
                            case '1':
                                nameChars[nameCursor] = '-';
                                break;
                            case '8':
                                nameChars[nameCursor] = 'T';
                                break;
                            case '9':
                                nameChars[nameCursor] = 'W';
                                break;
                            default:
                                // Keys 2 to 7 give 'A'+3*(key-'2'): '3' gives D and '7' gives P; 8
                                // and 9 are listed separately because 7 has four letters, so the
                                // formula would give S and V.
                                nameChars[nameCursor] = (char)('A'+(3*(key-'2')));
                        }
                    }
                }
            } else if ((key == -23 || key == -21) && nameCursor > 0) {
                // Clear: blanks the current char, or if it is already blank, steps back and blanks
                // the previous one.
                if (nameChars[nameCursor] != ' ') {
                    nameChars[nameCursor] = ' ';
                    nameDeadline = System.currentTimeMillis();
                } else {
                    // clear the previous char
                    if (nameCursor > 0) {
                        nameCursor--;
                        nameChars[nameCursor] = ' ';
                        nameDeadline = System.currentTimeMillis();
                    }
                }
            } else if (key == -4) {
                // push it back so that next click is new entry
                nameDeadline = System.currentTimeMillis();
                // -4 ends the current char: the timeout expires and lastKey 0 makes the next press
                // start a new char.
                nameRepeat = 0;
                // dont allow repeat after this key
                lastKey = 0;
            } else if (key == -20 || key == -22) {
                // Confirming needs the cursor past the first position.
                if (nameCursor >= 1) {
                    // name needs at least one char
                    enteringName = false;
                }
            }
        }
    }

    // save the players progress
    private void saveProgress(boolean withProgress) {
        // With withProgress false only the settings byte changes, and bytes 0 to 4 keep whatever
        // the buffer last held from a load or save.
        if (withProgress) {
            // game progress
            saveBuffer[0] = (byte)(level);
            // Level in 16 bits, low byte first: 300 is stored as 44 and 1.
            saveBuffer[1] = (byte)(level >>> 8);
            // Score in 24 bits, low byte first: 70000 is 0x011170, stored as 0x70, 0x11, 0x01.
            saveBuffer[2] = (byte)(totalScore);
            saveBuffer[3] = (byte)(totalScore >>>  8);
            saveBuffer[4] = (byte)(totalScore >>> 16);
        }
        // save vol and vibra
        saveBuffer[5] = (byte)(volume/33);
        // Byte 5 holds volume/33, 0 to 3, in the low two bits, with 0x04 added when vibration is
        // on.
        if(vibrationOn == true)
            saveBuffer[5] |= (0x04);
        try{
            recordStore = RecordStore.openRecordStore("FloDB", true);
            // The progress record is id 1, the first id a new record store assigns.
            if(recordStore.getNumRecords() > 0) {
                // overwrite record
                recordStore.setRecord(1, saveBuffer, 0, 6);
            } else {
                recordStore.addRecord(saveBuffer, 0, 6);
            }
            recordStore.closeRecordStore();
        } catch(Exception e) {
            System.out.println("cant write into rs : "+e);
        }
    }
    //-------------load game progress-------------
    private void loadProgress() {
        // Reads record 1 of FloDB into saveBuffer; if that fails, the buffer already in memory is
        // decoded below instead, and on first run that buffer is all zeros.
        try {
            recordStore = RecordStore.openRecordStore("FloDB", true);
            saveBuffer = recordStore.getRecord(1);
            recordStore.closeRecordStore();

        } catch(Exception e) {
            System.out.println("cant open recordStore"+e);
            continueMenu[0] = "*CONTINUE";
            // an empty store throws on record 1 after it was opened, so close it here
            try {
                recordStore.closeRecordStore();
            } catch(Exception ex) {
            }
        }

        // Volume comes back as 0, 33, 66 or 99.
        volume = (saveBuffer[5] & 0x03) * 33 ;
        if((saveBuffer[5] & 0x04) == 0x00) {
            vibrationOn = false;
        } else {
            vibrationOn = true;
        }
        //////////////////////// level progress ///////////////////////////////////////
        level =  (saveBuffer[1]<< 8)&0x0000ff00 |(saveBuffer[0] &0xff);
        // A level of 0 or less hides CONTINUE.
        if(level <= 0) {
            continueMenu[0] = "*CONTINUE";
        } else {
            continueMenu[0] = "CONTINUE";
        }
        // The masks undo Java's sign extension of each byte before the parts are combined.
        totalScore = (saveBuffer[4]<<16)&0x00ff0000|(saveBuffer[3]<<8)&0x0000ff00 |(saveBuffer[2] &0xff);
    }

    // load scores into numbers, and returns the names
    private String[] loadScores(int[] numbers) {
        // Fills numbers with the five stored scores and returns the names, records 1 to 5 in
        // order. Each 14-byte record holds six name bytes, then the score in bytes 6 to 8, low
        // byte first. On failure HIGHSCORES gets the '*' prefix, hiding it, and unread names stay
        // null.
        String[] scoreNames = new String[5];
        try{
            // creates a new store if none present, else returns an old one
            recordStore = RecordStore.openRecordStore("FloScoresDB", true);
            byte[] buffer = recordStore.getRecord(1);
            // Name bytes are decoded with the platform default encoding.
            scoreNames[0] = new String(buffer,0,nameLength);
            numbers[0]  = (buffer[6] <<0)&0x000000ff | (buffer[7]<<8)&0x0000ff00 |(buffer[8]<<16)&0x00ff0000;
            buffer = recordStore.getRecord(2);
            scoreNames[1] = new String(buffer,0,nameLength);
            numbers[1]  = (buffer[6] <<0)&0x000000ff | (buffer[7]<<8)&0x0000ff00 |(buffer[8]<<16)&0x00ff0000;
            buffer = recordStore.getRecord(3);
            scoreNames[2] = new String(buffer,0,nameLength);
            numbers[2]  = (buffer[6] <<0)&0x000000ff | (buffer[7]<<8)&0x0000ff00 |(buffer[8]<<16)&0x00ff0000;
            buffer = recordStore.getRecord(4);
            scoreNames[3] = new String(buffer,0,nameLength);
            numbers[3]  = (buffer[6] <<0)&0x000000ff | (buffer[7]<<8)&0x0000ff00 |(buffer[8]<<16)&0x00ff0000;
            buffer = recordStore.getRecord(5);
            scoreNames[4] = new String(buffer,0,nameLength);
            numbers[4]  = (buffer[6] <<0)&0x000000ff | (buffer[7]<<8)&0x0000ff00 |(buffer[8]<<16)&0x00ff0000;
            recordStore.closeRecordStore();
        } catch(Exception e) {
            System.out.println("cant open scores recordStore "+e);
            mainMenu[2] = "*HIGHSCORES";
        }
        return scoreNames;
    }


    // save a high score
    private void saveScore() {
        // if not any score!
        if (totalScore <= 0) {
            // A total of 0 or less is never stored.
            return;
        }
        // slot ends as the top position whose stored score is below totalScore, or -1 if none is.
        int slot = -1;

        // the scores to save
        int[] numbers = new int[5];
        // each row is a stored 14-byte record
        byte[][] buffer = new byte[5][];
        int i;
        try{
            // creates a new store if none present, else returns an old one
            recordStore = RecordStore.openRecordStore("FloScoresDB", true);
            buffer[0] = recordStore.getRecord(1);
            numbers[0]  = (buffer[0][6] <<0)&0x000000ff | (buffer[0][7]<<8)&0x0000ff00 |(buffer[0][8]<<16)&0x00ff0000;
            buffer[1] = recordStore.getRecord(2);
            numbers[1]  = (buffer[1][6] <<0)&0x000000ff | (buffer[1][7]<<8)&0x0000ff00 |(buffer[1][8]<<16)&0x00ff0000;
            buffer[2] = recordStore.getRecord(3);
            numbers[2]  = (buffer[2][6] <<0)&0x000000ff | (buffer[2][7]<<8)&0x0000ff00 |(buffer[2][8]<<16)&0x00ff0000;
            buffer[3] = recordStore.getRecord(4);
            numbers[3]  = (buffer[3][6] <<0)&0x000000ff | (buffer[3][7]<<8)&0x0000ff00 |(buffer[3][8]<<16)&0x00ff0000;
            buffer[4] = recordStore.getRecord(5);
            numbers[4]  = (buffer[4][6] <<0)&0x000000ff | (buffer[4][7]<<8)&0x0000ff00 |(buffer[4][8]<<16)&0x00ff0000;
            // check if the score made it into the top 5
            for (i = 5-1;i >= 0; i--){
                // Scanning from the bottom, the last hit is the highest such slot: scores 500,
                // 400, 300, 0, 0 and a total of 350 give slot 2.
                if (totalScore > numbers[i]) {
                    slot = i;
                }
            }
            // if did
            if (slot != -1) {
                // shift the lower entries down by one
                for (i = 4;i > slot-1; ) {
                    // Moves entries down from the bottom so each is copied before it is
                    // overwritten: with slot 2, entry 3 goes to 4 and 2 to 3, and the copy into 2
                    // is overwritten below. The break at 0 stops before index -1 when slot is 0.
                    System.arraycopy(buffer[i-1], 0, buffer[i], 0, 14);
                    if (--i == 0) {
                        break;
                    }
                }
                // write name
                buffer[slot][0] = (byte)nameChars[0];
                buffer[slot][1] = (byte)nameChars[1];
                buffer[slot][2] = (byte)nameChars[2];
                buffer[slot][3] = (byte)nameChars[3];
                buffer[slot][4] = (byte)nameChars[4];
                buffer[slot][5] = (byte)nameChars[5];
                // write score
                buffer[slot][6] = (byte)(totalScore);
                buffer[slot][7]  = (byte)(totalScore >>>  8);
                buffer[slot][8] = (byte)(totalScore >>> 16);
                // write this new table to rs
                for (i = slot;i < 5 ;i++) {
                    // Only the slot and the shifted records below it are written back.
                    recordStore.setRecord(i+1, buffer[i], 0, 14);
                }
                // A leading space in place of '*' shows HIGHSCORES again.
                mainMenu[2] = " HIGHSCORES";
            }
            recordStore.closeRecordStore();
        } catch(Exception e) {
            System.out.println("cant open scores recordStore for updation"+e);
            mainMenu[2] = "*HIGHSCORES";
        }
    }

    // ----------------------------------update sound state-----------------------------------------------------

    private void updateMusic() {
        // The players are created once, on the first call from the constructor.
        if(players == null) {
            String[] files = {
                "/tts.mid", "/err.mid",
                "/mv.mid", "/scr.mid","/scr2.mid", "/scr3.mid","/scr4.mid", "/scr5.mid"
            };
            // Index order matters: 0 is the looping theme, 1 the failed swap, 3 the swap start,
            // and 4 to 7 the match sounds.
            players = new Player[8];
            for(int i=0; i<players.length; i++) {
                try {
                    InputStream in = this.getClass().getResourceAsStream(files[i]);
                    players[i] = Manager.createPlayer(in, "audio/midi");
                    // this makes it load faster the first time
                    players[i].realize();
                } catch (Exception e) {
                    System.out.println("exception raised in initMedia "+e+" with message "+e.getMessage());
                }
            }
            // loop the theme
            players[0].setLoopCount(-1);
        }

        // A volume of 1 to 100 goes straight to each VolumeControl; 0 stops every player instead.
        if(volume > 0) {
            VolumeControl volumeControl = (VolumeControl) players[0].getControl("VolumeControl");
            volumeControl.setLevel(volume);
            volumeControl = (VolumeControl) players[1].getControl("VolumeControl");
            volumeControl.setLevel(volume);
            volumeControl = (VolumeControl) players[2].getControl("VolumeControl");
            volumeControl.setLevel(volume);
            volumeControl = (VolumeControl) players[3].getControl("VolumeControl");
            volumeControl.setLevel(volume);
            volumeControl = (VolumeControl) players[4].getControl("VolumeControl");
            volumeControl.setLevel(volume);
            volumeControl = (VolumeControl) players[5].getControl("VolumeControl");
            volumeControl.setLevel(volume);
            volumeControl = (VolumeControl) players[6].getControl("VolumeControl");
            volumeControl.setLevel(volume);
            volumeControl = (VolumeControl) players[7].getControl("VolumeControl");
            volumeControl.setLevel(volume);


        } else {
            // stop all clips
            try {
                players[0].stop();
                players[1].stop();
                players[2].stop();
                players[3].stop();
                players[4].stop();
                players[5].stop();
                players[6].stop();
                players[7].stop();
            } catch(MediaException e) {
                e.printStackTrace();
            }
        }
    }


    // return a random integer from 0 to upper - 1
    private int nextRandom(int upper) {
        // A 24-bit linear congruential step on seed; + binds tighter than &, so the mask covers
        // the whole result and keeps it non-negative. The top 16 of those bits, mod upper, give 0
        // to upper-1.
        seed = seed * -554899859 + 11 & 0xffffff;
        return (seed >>> 8) % upper;
    }
    // used to pause the game when a call comes
    public final void hideNotify() {
        // Called when the canvas is hidden; during play it pauses like the -7 key, and also saves
        // progress and sets suspended so the menu keeps the theme silent.
        if(state >= 7 && !paused) {
            previousState = state;
            menuItems = pauseMenu;
            menuState = 1;
            menuSelection = 0;
            pendingKey = 0;
            graphics.setClip(0,0,240,300);
            // state as paused
            state = 1;
            paused = true;
            // save the game
            saveProgress(true);
            suspended = true;
        }
    }

    /**
     * Overrides GameCanvas: returns the action bits keyPressed set and keyReleased has not
     * cleared, then clears them, so each call consumes the keys and the calls that flush the queue
     * discard pending input.
     */
    public final int getKeyStates() {
        int result;
        result = keyStates;
        keyStates = 0;
        return result;
    }

}
