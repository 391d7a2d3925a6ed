/*
 * Runs the front end shown before play as a numbered state machine: an intro slideshow, language
 * and sound choices, a still screen that fades out, a menu hub (state 5) that branches to
 * new-game, options, help, text pages with a hidden input sequence and a quit confirmation, then
 * player name selection and editing, and a paged briefing that starts GameMode2. update,
 * handleInput and paint each switch on the shared static currentState. Handlers request a change
 * with setState, and update applies it through enterState at the start of its next call.
 * enterState loads each state's resources and builds its OptionMenu. Two fade timers draw black
 * bands over the screen and block input while they run.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuMode extends Modo {
    static {
        new Random();
    }

    // Estados do menu
    private static final int STATE_00_MAIN_MENU_TRY_IMG = 0;
    private static final int STATE_01_INIT = 1;
    private static final int STATE_02_MODE = 2;
    private static final int STATE_03_ATTRACT = 3;
    private static final int STATE_04_MAIN_MENU_TRY_TXT = 4;

    /**
     * Progress through the hidden sequence in state 12, from 0 to 8; enterState sets it back to 0
     * on entering state 11 or 12.
     */
    public static byte cheatCodeIndex;
    /**
     * update, paint and handleInput act on currentState, while pendingState holds what setState
     * asked for. The two differ only between a setState call and the next update, which calls
     * enterState and makes them equal again.
     */
    public static int currentState;
    public static int pendingState;
    /**
     * enterState zeroes both counters, so every timing test below counts from the tick the state
     * was entered; nFrameTickCount counts updates and nTickCount sums Main.ms_iFrameTicks.
     */
    public static int nTickCount;
    public static int nFrameTickCount;
    /**
     * Set to 1 only by the state 12 sequence; while it is 0 the menu built in state 6 has one row
     * fewer.
     */
    public static byte cheatUnlocked = 0;
    public static int languageIndex;
    /**
     * 0 means idle. fadeInTimer runs from 1 to 27 and then returns to 0; fadeOutTimer climbs to 31
     * and stays there until enterState zeroes it. handleInput does nothing while either is above
     * 0.
     */
    public static int fadeInTimer;
    public static int fadeOutTimer;
    /**
     * Row count of the menu last built by state 6 or 8, used to find its last row and, in state 8,
     * the vibration row.
     */
    public static int numberOptions;
    /**
     * Target of the back action, indexed by the current state: state 9 goes back to 8, state 5 to
     * 10, and states 6 and 7 step back to 5 and 6. The -1 entries belong to states where
     * handleInput never checks back.
     */
    public final byte[] BACK = new byte[]{-1, -1, -1, -1, -1, 10, 5, 6, 5, 8, 5, 5, 5, -1, 5, 5};
    public static final byte STRINGS = Main.stringCount;
    /**
     * Indexed by state, each entry is the localizedStrings index of the heading passed to
     * OptionMenu.initMenu; small values index the array directly and STRINGS + n values lie past
     * Main.stringCount.
     */
    public static final byte[] STATE_TITLES = new byte[]{5, 5, (byte)((STRINGS) + 78), 5, 5, 5, 5, 5, 5, 5, (byte)((STRINGS) + 13), 5, 5, 5, 5, 5};
    /**
     * SELECTION[state] lists menu rows, each an array of localizedStrings ids, and is null where
     * no menu is built from it. For states 1 and 9 the rows are the numbers 0 to 4, and the chosen
     * row number itself becomes languageIndex.
     */
    public static final byte[][][] SELECTION = new byte[][][]{null,
            {{0}, {1}, {2}, {3}, {4}},
            {{(byte)((STRINGS) + 0)}, {(byte)((STRINGS) + 1)}}, null,
            {{(byte)((STRINGS) + 2)}, {(byte)((STRINGS) + 3)}, {(byte)((STRINGS) + 10)}, {(byte)((STRINGS) + 11)}, {(byte)((STRINGS) + 5)}},
            {{(byte)((STRINGS) + 2)}, {(byte)((STRINGS) + 3)}, {(byte)((STRINGS) + 10)}, {(byte)((STRINGS) + 11)}, {(byte)((STRINGS) + 5)}},
            {{(byte)((STRINGS) + 18)}, {(byte)((STRINGS) + 19)}, {(byte)((STRINGS) + 58)}, {(byte)((STRINGS) + 17)}},
            {{(byte)((STRINGS) + 0)}, {(byte)((STRINGS) + 1)}},
            {{(byte)((STRINGS) + 21), (byte)((STRINGS) + 24)}, {(byte)((STRINGS) + 8), (byte)((STRINGS) + 9)},
             {(byte)((STRINGS) + 12)}, {(byte)((STRINGS) + 17)}},
            {{0}, {1}, {2}, {3}, {4}},
            {{(byte)((STRINGS) + 0)}, {(byte)((STRINGS) + 1)}}, null, null, null, null, null};
    /**
     * 0 while the slides run, 2 once the last slide's time is up; update then enters state 1.
     */
    public static int introStage;
    public static int countdown;
    /**
     * Millisecond clock readings; each slide stays until timer - startTick exceeds 2500.
     */
    public static long startTick;
    public static long timer;
    public static int introFrame;
    /**
     * Three parallel arrays indexed by introFrame 0 to 2: image whose size is read, sprite drawn,
     * and background fill. setColor(int) uses only the low 24 bits, so -1 fills white.
     */
    public static final byte[] INTRO_IMAGES = new byte[]{9, 10, 11};
    public static final byte[] INTRO_SPRITES = new byte[]{13, 14, 15};
    public static final int[] BGCOLORS = new int[]{-1, 0, 0};
    /**
     * Half the size of the current intro image, so the sprite is centred at (120, 160) on the 240
     * by 320 screen.
     */
    public static int halfImgWidth;
    public static int halfImgHeight;
    /**
     * Current page in states 11, 12 and 15.
     */
    public static byte optionIndex;

    /**
     * One row per page of state 12; each entry is a localizedStrings index drawn as its own line,
     * spaced evenly down the screen.
     */
    public final byte[][] textIds = new byte[][]{
            {26, 27, 28},
            {(byte)((STRINGS) + 32), 13, 5, (byte)((STRINGS) + 33), 14, 5, 29, 13},
            {13, 6, 5, 14, 7},
            {(byte)((STRINGS) + 35), 5, (byte)((STRINGS) + 36), 8},
            {(byte)((STRINGS) + 37), 5, (byte)((STRINGS) + 38), 9, 5, (byte)((STRINGS) + 39), 10, 5, (byte)((STRINGS) + 40), 11, 5, (byte)((STRINGS) + 41), 12}
    };

    /**
     * Shared per state: in states 7 and 15 a value of 0 means the text block has not been measured
     * yet, and in state 12 it holds the line spacing.
     */
    public static int scrollX;

    /**
     * Offsets in helpPageTextIds are counted from this base, and baseIndex - 2 and baseIndex - 1 are
     * also read, so the base has to be at least two above the start of the strings.
     */
    public final int baseIndex = (STRINGS) + 81;

    /**
     * One row per help page, each the id list given to Overlay.drawLines with 5 between text ids;
     * the first eight pages use heading id baseIndex - 2 and the rest baseIndex - 1.
     */
    public final int[][] helpPageTextIds = new int[][]{
            {baseIndex - 2, 5, baseIndex + 0},
            {baseIndex - 2, 5, baseIndex + 1},
            {baseIndex - 2, 5, baseIndex + 2},
            {baseIndex - 2, 5, baseIndex + 3},
            {baseIndex - 2, 5, baseIndex + 4},
            {baseIndex - 2, 5, baseIndex + 5},
            {baseIndex - 2, 5, baseIndex + 6},
            {baseIndex - 2, 5, baseIndex + 7},
            {baseIndex - 1, 5, baseIndex + 8, 5, baseIndex + 9},
            {baseIndex - 1, 5, baseIndex + 10},
            {baseIndex - 1, 5, baseIndex + 12},
            {baseIndex - 1, 5, baseIndex + 13},
            {baseIndex - 1, 5, baseIndex + 14},
            {baseIndex - 1, 5, baseIndex + 11}
    };

    /**
     * Which of the two rows has focus in state 14, 0 or 1; confirming on row 1 pushes it to 2 when
     * leaving.
     */
    public static byte playerIndex;
    /**
     * optionSelection[p] is the chosen entry 0 to 3 for row p, indexing OPTIONSTRINGS, nameTable
     * and valueTable.
     */
    public static byte optionSelection[] = new byte[]{0, 0};
    /**
     * OPTIONSTRINGS[p][k] is the localizedStrings index of the name shown for row p entry k;
     * committing an edited name overwrites that string.
     */
    public final static byte[][] OPTIONSTRINGS = new byte[][]{{16, 17, 18, 19}, {20, 21, 22, 23}};
    /**
     * 4, the entries per row; choices wrap modulo this value.
     */
    public static final int optionCount = OPTIONSTRINGS[1].length;
    /**
     * valueTable[p][k] is the frame key set for that row's sprite: row 0 drives sprite 8 and row 1
     * drives sprite 7, and entry 0 of each row is -1.
     */
    public final byte[][] valueTable = new byte[][]{{-1, 3, 4, 5}, {-1, 0, 1, 2}};
    /**
     * True while state 14 shows the letter editor; it also blocks the back action.
     */
    public static boolean editingName;
    public static final byte letterHeight = Overlay.maxAdvance[0];
    public static final byte cursorWidth = Overlay.defaultMetric;
    public static int editCursor;
    public static int editRow;
    /**
     * The width of "W", used as a fixed cell width for every name letter.
     */
    public static final int charWidth = Overlay.measureText(0, "W", 1);

    /**
     * Centres 14 cells on the 240-pixel screen; for example a 12-pixel W gives (240 - 168) / 2 =
     * 36.
     */
    public static final int textX = (240 - charWidth * 14) / 2;
    /**
     * Letters for names; nameBuffer and nameTable store indexes into this array.
     */
    public static char alphabet[] = new char[53];
    /**
     * nameTable[p][k] holds 15 alphabet indexes for the name of row p entry k; it is copied into
     * nameBuffer when editing starts and overwritten on commit.
     */
    public static byte nameTable[][][] = new byte[][][]{
            {{19, 35, 30, 40, 31, 51, 0, 2, 38, 27, 29, 37, 0, 0, 0},
                    {10, 41, 34, 40, 40, 51, 0, 18, 27, 48, 31, 40, 0, 0, 0},
                    {4, 49, 35, 33, 34, 46, 0, 19, 27, 42, 49, 27, 46, 31, 44},
                    {6, 44, 40, 37, 35, 31, 0, 5, 40, 33, 38, 27, 40, 30, 0}},
            {{2, 47, 29, 37, 35, 40, 33, 0, 2, 35, 38, 38, 51, 0, 0},
                    {1, 44, 46, 32, 47, 38, 0, 4, 41, 30, 33, 31, 44, 0, 0},
                    {13, 35, 30, 40, 35, 33, 34, 46, 0, 19, 42, 44, 35, 40, 46},
                    {8, 31, 38, 38, 32, 35, 44, 31, 0, 0, 0, 0, 0, 0, 0}}};

    /**
     * Working copy of the name being edited, one alphabet index per position.
     */
    public static byte nameBuffer[] = new byte[15];

    /**
     * Names for the two rows, set when leaving state 14, when an edit is committed, or by the
     * state 12 sequence.
     */
    public static String playerNames[] = new String[optionCount];

    /**
     * 0 after class setup and -1 after entering state 14; state 5 goes to state 6 only while it is
     * not -2.
     */
    public static byte pendingChoice;

    /**
     * The id list state 7 draws above its menu.
     */
    public final int[] titleIds = new int[]{(STRINGS) + 6};
    /**
     * One single-id page for each step of the state 15 briefing; roundInfoPos[2] also appears
     * under the menu in state 9. The length of a page's string sets how long its reveal runs.
     */
    public final int[][] roundInfoPos = new int[][]{{(STRINGS) + 112}, {(STRINGS) + 115}, {(STRINGS) + 113}, {(STRINGS) + 121}};

    /**
     * x position of sprite 187 in state 15, eased in from the right edge.
     */
    public int panelX;

    static {
        int i;
        // Index 0 is a space, so trim() on commit drops unused positions at both ends of a name.
        alphabet[0] = ' ';

        // Indexes 1 to 26 become 'A' to 'Z', from 65 + 0 up to 65 + 25.
        for (i = 1; i < 27; ++i) {
            alphabet[i] = (char)(65 + (i - 1));
        }

        // Indexes 27 to 52 become 'a' to 'z': for i = 27, 65 + 32 = 97.
        for (i = 27; i < 53; ++i) {
            alphabet[i] = (char)(65 + (i + 5));
        }

        pendingChoice = 0;
    }

    /**
     * Calls enterState directly, so currentState and pendingState are both set before the first
     * update.
     */
    public MenuMode(int state) {
        System.out.println("New ModoMenu !!");
        Main.ms_bPausado = false;
        // Left at 3 until a state of 3 or above is running; two updates there bring it to 1, which
        // restarts track 0.
        countdown = 3;
        Main.setTargetFps(15);
        // One row, plus one when vibration is supported; states 6 and 8 recompute this count.
        numberOptions = 0;
        ++numberOptions;
        if (GameCanvas.vibrationSupported) {
            ++numberOptions;
        }

        // Loaded before enterState because enterState reads localizedStrings for menu titles.
        Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[languageIndex], 0);
        Overlay.markUsed(new short[]{5, 23});
        Overlay.setFrameKeys(23, new byte[]{12});
        Overlay.releaseUnused();
        enterState(state);
    }

    public final void init() {
    }

    /**
     * Only records the request; update applies it. Two calls in one handleInput keep the later
     * value.
     */
    private static void setState(int state) {
        pendingState = state;
    }
    
    /**
     * Resets the per-state counters, the fade-out and both GameCanvas effect fields, runs the
     * chosen state's setup, and then sets both state fields.
     */
    private static void enterState(int state) {
        nFrameTickCount = 0;
        nTickCount = 0;
        fadeOutTimer = 0;
        GameCanvas.leftEffect = 0;
        GameCanvas.rightEffect = 0;
        
        switch(state) {
            case STATE_00_MAIN_MENU_TRY_IMG:
                Overlay.markUsed(new short[]{5, 9, 10, 11, 23});
                Overlay.setFrameKeys(23, new byte[]{12});
                Overlay.releaseUnused();
                Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[languageIndex], 0);
                
                // Starts the slide clock; introFrame is not reset here, so re-entering state 0
                // resumes at the frame already reached.
                startTick = System.currentTimeMillis();
                introStage = 0;
                
                // The sizes are read from Overlay.loadedImages after the markUsed and
                // releaseUnused calls above.
                halfImgWidth = ((Image) Overlay.loadedImages[INTRO_IMAGES[introFrame]][0]).getWidth() / 2;
                halfImgHeight = ((Image) Overlay.loadedImages[INTRO_IMAGES[introFrame]][0]).getHeight() / 2;
                
                GameCanvas.vibrationSupported = false;
                break;
                
            case STATE_01_INIT:
            case STATE_02_MODE:
                GameCanvas.leftEffect = 1;
                Overlay.markUsed(new short[]{62, 5, 23, 66});
                Overlay.setFrameKeys(23, new byte[]{12});
                Overlay.releaseUnused();
                OptionMenu.initMenu(SELECTION[state], Main.localizedStrings[STATE_TITLES[state]], (short)120, (short)198, 0);
                break;
                
            case STATE_03_ATTRACT:
                Overlay.markUsed(new short[]{4, 5, 23});
                Overlay.releaseUnused();
                // Starts a fade-in; paint starts the fade-out at tick 60 and update moves on to
                // state 4 after tick 80.
                fadeInTimer = 1;
                break;
                
            case STATE_04_MAIN_MENU_TRY_TXT:
            case 5:
            case 7:
            case 9: {
                // State 4 fades in and update then moves it to state 5; states 5, 7 and 9 set
                // effect values instead.
                if (state != 4) {
                    GameCanvas.leftEffect = 1;
                    GameCanvas.rightEffect = 2;
                } else {
                    fadeInTimer = 1;
                    // Strings 21 and 24 are each built from string 7 plus string 0 or 1, and form
                    // row 0 of SELECTION[8]; state 9 rebuilds them after each load because loading
                    // replaces the array.
                    Main.localizedStrings[STRINGS + 21] = Main.localizedStrings[STRINGS + 7] + Main.localizedStrings[STRINGS + 0];
                    Main.localizedStrings[STRINGS + 24] = Main.localizedStrings[STRINGS + 7] + Main.localizedStrings[STRINGS + 1];
                }
                Overlay.markUsed(new short[]{0, 2, 5, 62, 63, 23});
                Overlay.setFrameKeys(23, new byte[]{12});
                Overlay.releaseUnused();
                GameMode2.variant = 0;
                OptionMenu.initMenu(SELECTION[state], Main.localizedStrings[STATE_TITLES[state]], (short)120, (short)198, 0);
                // A scrollX of 0 makes paint measure titleIds on its first state 7 frame.
                if (state == 7) scrollX = 0;
                break;
            }
                
            case 6: {
                GameCanvas.leftEffect = 1;
                GameCanvas.rightEffect = 2;
                // SELECTION[6] has 4 rows; without the cheat this is 3, and the cheat row (row 2)
                // is always left out below, so only 3 of the slots are filled and back goes last.
                numberOptions = SELECTION[state].length;
                if (cheatUnlocked == 0) {
                    numberOptions--;
                }
                byte[][] options;
                (options = new byte[numberOptions][])[0] = SELECTION[6][0];
                options[1] = SELECTION[6][1];
                options[numberOptions - 1] = SELECTION[6][3];
                OptionMenu.initMenu(options, Main.localizedStrings[STATE_TITLES[state]], (short)120, (short)198, 0);
                break;
            }
                
            case 8: {
                GameCanvas.leftEffect = 1;
                GameCanvas.rightEffect = 2;
                // Two rows, or three with vibration: row 0, the vibration row from
                // SELECTION[8][1], and SELECTION[8][2] last. Without vibration options is {row 0,
                // row 2} and numberOptions is 2.
                numberOptions = 1;
                ++numberOptions;
                if (GameCanvas.vibrationSupported) {
                    ++numberOptions;
                }
                byte[][] options;
                (options = new byte[numberOptions][])[0] = SELECTION[state][0];
                if (GameCanvas.vibrationSupported) {
                    options[numberOptions - 2] = SELECTION[state][1];
                }
                options[numberOptions - 1] = SELECTION[state][2];
                OptionMenu.initMenu(options, Main.localizedStrings[STATE_TITLES[state]], (short)120, (short)198, 0);
                // Preselects value 0 when music is on and 1 when off, and the same for vibration.
                OptionMenu.setSelectedIndex(0, GameCanvas.musicEnabled ? 0 : 1);
                if (GameCanvas.vibrationSupported) {
                    OptionMenu.setSelectedIndex(numberOptions - 2, GameCanvas.vibrationEnabled ? 0 : 1);
                }
                break;
            }
                
            case 10: {
                GameCanvas.leftEffect = 1;
                GameCanvas.rightEffect = 2;
                OptionMenu.initMenu(SELECTION[state], Main.localizedStrings[STATE_TITLES[state]], (short)120, (short)198, 1);
                break;
            }
                
            case 11:
            case 12: {
                Overlay.markUsed(new short[]{62, 2, 5, 23});
                Overlay.setFrameKeys(23, new byte[]{12});
                Overlay.releaseUnused();
                GameCanvas.leftEffect = 3;
                GameCanvas.rightEffect = 2;
                // Both pages start at page 0, and the hidden sequence restarts on each entry.
                optionIndex = 0;
                cheatCodeIndex = 0;
                break;
            }
                
            case 13: {
                // Reached only from state 10 row 0.
                Main.saveGameData(2);
                Main.ms_Main.quitApp();
                break;
            }
                
            case 14: {
                GameCanvas.leftEffect = 1;
                GameCanvas.rightEffect = 2;
                editingName = false;
                // Both rows restart at entry 0, with focus on row 0.
                byte[] selection = optionSelection;
                optionSelection[0] = 0;
                selection[1] = 0;
                playerIndex = 0;
                pendingChoice = -1;
                Overlay.markUsed(new short[]{62, 5, 7, 8, 23});
                Overlay.releaseUnused();
                break;
            }
                
            case 15: {
                GameCanvas.leftEffect = 3;
                GameCanvas.rightEffect = 2;
                Overlay.markUsed(new short[]{62, 5, 23, 60, 61});
                Overlay.releaseUnused();
                // The briefing starts on page 0, not yet measured; incrementing fadeInTimer from 0
                // starts a fade-in.
                optionIndex = 0;
                scrollX = 0;
                ++fadeInTimer;
                Main.saveGameData(0);
                break;
            }
                
            default: {
                break;
            }
        }
        // Setting both fields here means a state that update entered directly is not entered again
        // on the next tick.
        pendingState = state;
        currentState = state;
    }

    public final void update() {
        // Applies the state requested by setState in the last handleInput or update, before this
        // tick's state logic runs.
        if(pendingState != currentState) {
            enterState(pendingState);
        }
        switch(currentState) {
            case STATE_00_MAIN_MENU_TRY_IMG: {
                // Checked before the clock, so the move to state 1 happens on the update after
                // introStage became 2.
                if (introStage == 2) {
                    enterState(STATE_01_INIT);
                    return;
                }

                timer = System.currentTimeMillis();
                // Troca a imagem da intro a cada 2,5 segundos
                if (timer - startTick > 2500L) {
                    // When frame 2's time is up the slideshow ends instead of advancing.
                    if (introFrame == 2) {
                        introStage = 2;
                        break;
                    }

                    startTick = System.currentTimeMillis();
                    // Math.min keeps introFrame at 2 or below, because INTRO_IMAGES, INTRO_SPRITES and
                    // BGCOLORS have only 3 entries each.
                    introFrame = Math.min(2, introFrame + 1);
                    halfImgWidth = ((Image) Overlay.loadedImages[INTRO_IMAGES[introFrame]][0]).getWidth() / 2;
                    halfImgHeight = ((Image) Overlay.loadedImages[INTRO_IMAGES[introFrame]][0]).getHeight() / 2;
                }
                break;
            }
            case STATE_03_ATTRACT:
                // paint starts the fade-out at tick 60, so the screen is black by the time this
                // fires after tick 80.
                if(nFrameTickCount > 80) {
                    Main.loadGameData(2);
                    setState(STATE_04_MAIN_MENU_TRY_TXT);
                }
                break;
            case STATE_04_MAIN_MENU_TRY_TXT:
                // fadeInTimer returns to 0 after its 27 ticks, which ends state 4.
                if(fadeInTimer == 0) {
                    setState(5);
                }
                break;
            case 14: {
                // editRow counts consecutive updates with game action 1 (upward) or action 6
                // (downward); any other tick sets it back to 0.
                if (GameCanvas.consumeGameAction(1, false)) editRow += 1;
                else if (GameCanvas.consumeGameAction(6, false)) editRow += -1;
                else editRow = 0;
                
                // Tecla segurada repete a troca de letra a cada 3 frames
                if (editRow == 1 || editRow > 15 && nFrameTickCount % 3 == 0) {
                    // Action 1 steps back one letter: (i + 52) % 53, so index 0, the space, wraps
                    // to 52.
                    nameBuffer[editCursor] = (byte)((nameBuffer[editCursor] + (alphabet.length - 1)) % alphabet.length);
                } else if (editRow == -1 || editRow < -15 && nFrameTickCount % 3 == 0) {
                    // Action 6 steps forward one letter; index 52 wraps to 0.
                    nameBuffer[editCursor] = (byte)((nameBuffer[editCursor] + 1) % alphabet.length);
                }
                break;
            }
            case 15: {
                // When the counter equals this value and pages remain, resets the reveal to tick
                // 40, clears scrollX for a new measurement and moves to the next page, as a
                // confirm press does in handleInput.
                if (nFrameTickCount == 990000040 && optionIndex < roundInfoPos.length - 1) {
                    nFrameTickCount = 40;
                    scrollX = 0;
                    ++optionIndex;
                }

                // The equality holds on only one tick, so the closing menu is built once, 40
                // pixels below the measured top of the text.
                if (optionIndex == roundInfoPos.length - 1 && nFrameTickCount - 40 == Main.localizedStrings[roundInfoPos[optionIndex][0]].length()) {
                    OptionMenu.initMenu(SELECTION[10], Main.localizedStrings[STATE_TITLES[11]], (short)120, (short)(scrollX + 40), 1);
                }

                // handleInput's final menu starts fadeOutTimer; once it passes 26 the game mode
                // starts.
                if (fadeOutTimer > 26) {
                    GameCanvas.stopPlayer();
                    Main.StartMode(new GameMode2());
                }
                break;
            }
        }

        // Runs for ticks 1 to 27 and then clears itself.
        if(fadeInTimer > 0) {
            ++fadeInTimer;
            if(fadeInTimer > 27) {
            	fadeInTimer = 0;
            }
        }
		
        // Goes up to 32 and back to 31, holding the screen covered.
        if(fadeOutTimer > 0) {
        	++fadeOutTimer;
        	if(fadeOutTimer > 31) {
            	--fadeOutTimer;
            }
        }

        // State 8 sets 15 so music restarts 14 updates later, or 0 so it stays off.
        if(currentState >= 3 && countdown > 0) {
        	--countdown;
            if(countdown == 1) {
            	GameCanvas.stopPlayer();
                GameCanvas.playTrack(0, 99);
            }
        }

        // The counters advance after the state logic, so the tick that entered a state sees 0.
        nTickCount += Main.ms_iFrameTicks;
        ++nFrameTickCount;
    }
    
    /**
     * Draws the current state, then the fade bands over everything.
     */
    public final void paint(Graphics graphics) {
        switch(currentState) {
            case STATE_00_MAIN_MENU_TRY_IMG: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // For introFrame 2 only the black fill is drawn.
                if (introStage < 2 && introFrame < 2) {
                    graphics.setColor(BGCOLORS[introFrame]);
                    graphics.fillRect(0, 0, 240, 320);
                    Overlay.drawSprite(INTRO_SPRITES[introFrame], 120 - halfImgWidth, 160 - halfImgHeight, 0);
                    break;
                }
                break;
            }
            case STATE_01_INIT:
            case STATE_02_MODE: {
                drawBackdrop(graphics, 1);
                OptionMenu.draw(graphics);
                break;
            }
            case STATE_03_ATTRACT: {
                Overlay.drawSprite(15, 0, 0, 0);
                // The fade-out of state 3 is started from paint, at tick 60.
                if (nFrameTickCount == 60) {
                    fadeOutTimer = 1;
                }
                break;
            }
            case STATE_04_MAIN_MENU_TRY_TXT:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10: {
                drawBackdrop(graphics, 0);
                OptionMenu.draw(graphics);
                // State 9 also shows roundInfoPos[2] under the language menu.
                if (currentState == 9) {
                    Overlay.drawLines(graphics, 0, roundInfoPos[2], 0, 0, 216, 16, 0, 0);
                    break;
                }
                break;
            }
            case 7: {
                // On the first frame scrollX is 0, so the text is drawn only to read
                // Overlay.lineCount, and the top is then centred on 100; for example 3 lines give
                // 100 - 3 * 16 / 2 = 76.
                if(scrollX != 0) {
                    drawBackdrop(graphics, 0);
                    OptionMenu.drawHighlight(graphics, 56, 176);
                    Overlay.drawLines(graphics, 0, titleIds, 12, scrollX, 216, 16, 0, -1);
                    OptionMenu.draw(graphics);
                } else {
                    Overlay.drawLines(graphics, 0, titleIds, 12, scrollX, 216, 16, 0, 0);
                    scrollX = 100 - Overlay.lineCount * 16 / 2;
                }
                break;
            }
            case 11: {
                drawBackdrop(graphics, 2);
                // Shows the page text and an "n/14" counter at the bottom.
                Overlay.drawLines(graphics, 0, helpPageTextIds[optionIndex], 24, 32, 192, 21, 0, -1);
                Overlay.drawText(graphics, 0, (optionIndex + 1) + "/" + helpPageTextIds.length, 120, 315, 0, 9);
                break;
            }
            case 12: {
                int lineY = 0;
                // The spacing splits 320 into one more gap than there are lines; page 0 has 3 ids,
                // so the spacing is 80 and the lines sit at 75, 155 and 235.
                scrollX = 320 / (textIds[optionIndex].length + 1);
                drawBackdrop(graphics, 2);

                for(int line = 0; line < textIds[optionIndex].length; ++line) {
                    Overlay.drawText(graphics, 0, Main.localizedStrings[textIds[optionIndex][line]], 120, (lineY += scrollX) - 5, 0, 1);
                }

                // Once the sequence is complete, "CHEAT ON" shows for 15 of every 20 frames.
                if (cheatCodeIndex == 8 && Main.ms_iFrame % 20 < 15) {
                    Overlay.drawText(graphics, 0, "CHEAT ON", 120, 318, 0, 9);
                }
                break;
            }
            case 14: {
                drawBackdrop(graphics, 2);
                Overlay.drawSprite(7, 120, 160, 0);
                Overlay.drawSprite(8, 120, 160, 0);
                if (editingName) {
                    graphics.setColor(31, 37, 22);
                    graphics.fillRect(0, 186, 240, 78);
                    graphics.setColor(143, 194, 104);
                    graphics.fillRect(0, 186, 240, 1);
                    graphics.fillRect(0, 264, 240, 1);
                    graphics.setColor(16777215);
                    // Both cursor wedges are hidden on one frame in six. Each loop draws rows that
                    // narrow by 2 pixels per step, centred on textX + charWidth * editCursor, one
                    // above y 207 and one below the letters.
                    if (Main.ms_iFrame % 6 != 1) {
                        for(int row = 0; row < cursorWidth / 2; ++row) {
                            graphics.fillRect(textX + charWidth * editCursor + row - cursorWidth / 2, 207 - row, cursorWidth - row * 2, 1);
                        }
                    }

                    if (Main.ms_iFrame % 6 != 1) {
                        for(int row = 0; row < cursorWidth / 2; ++row) {
                            graphics.fillRect(textX + charWidth * editCursor + row - cursorWidth / 2, 212 + letterHeight + 5 + row, cursorWidth - row * 2, 1);
                        }
                    }

                    // Each position is drawn from its alphabet index in its own cell.
                    for(int pos = 0; pos < 15; ++pos) {
                        Overlay.drawText(graphics, 0, String.valueOf(alphabet[nameBuffer[pos]]), textX + 1 + charWidth * pos, 212, 0, 1);
                    }

                    Overlay.drawText(graphics, 0, Main.localizedStrings[STRINGS + 97], 120, 160, 0, 1);
                } else {
                    OptionMenu.drawHighlight(graphics, 187, OptionMenu.cellHeight);
                    OptionMenu.drawHighlight(graphics, 239, OptionMenu.cellHeight);
                    Overlay.drawText(graphics, 0, Main.localizedStrings[OPTIONSTRINGS[0][optionSelection[0]]], 120, 186, 0, 1);
                    Overlay.drawText(graphics, 0, Main.localizedStrings[OPTIONSTRINGS[1][optionSelection[1]]], 120, 238, 0, 1);
                    Overlay.drawText(graphics, 0, Main.localizedStrings[STRINGS + 60], 120, 161, 0, 1);
                    Overlay.drawText(graphics, 0, Main.localizedStrings[STRINGS + 59], 120, 213, 0, 1);
                    // halfWidth is half the focused entry's text width plus 3 pixels; arrowY puts
                    // the arrows on the row at 186 or 238, matching the two choice lines.
                    int halfWidth = Overlay.measureText(0, Main.localizedStrings[OPTIONSTRINGS[playerIndex][optionSelection[playerIndex]]], 0) / 2 + 3;
                    int arrowY = 160 + (26 + 26 * (playerIndex * 2)) + OptionMenu.cellHeight / 2 - 1;
                    graphics.setColor(255, 255, 255);
                    // nFrameTickCount % 16 / 4 gives 0 to 3 pixels, changing every 4 ticks, so
                    // both arrows move outward and then snap back.
                    graphics.fillRect(120 - halfWidth - nFrameTickCount % 16 / 4 - 6, arrowY, 6, 3);
                    graphics.fillRect(120 - halfWidth - nFrameTickCount % 16 / 4 - 7, arrowY + 1, 1, 1);
                    graphics.fillRect(120 - halfWidth - nFrameTickCount % 16 / 4 - 5, arrowY - 1, 1, 5);
                    graphics.fillRect(120 + halfWidth + nFrameTickCount % 16 / 4, arrowY, 6, 3);
                    graphics.fillRect(120 + halfWidth + nFrameTickCount % 16 / 4 + 6, arrowY + 1, 1, 1);
                    graphics.fillRect(120 + halfWidth + nFrameTickCount % 16 / 4 + 4, arrowY - 1, 1, 5);
                    // The prompt shows for 12 of every 20 ticks.
                    if (nFrameTickCount % 20 < 12) {
                        Overlay.drawText(graphics, 0, Main.localizedStrings[STRINGS + 96] + Main.localizedStrings[STRINGS + 97], 120, 317, 0, 9);
                    }
                    break;
                }
                break;
            }
            case 15: {
                drawBackdrop(graphics, 2);
                
                // The panel grows over ticks 21 to 39 with height 160 * (t - 20) / 20, centred on
                // 120; t = 30 gives height 80 with top 80. From tick 40 it fills 40 to 200.
                if (nFrameTickCount > 20 && nFrameTickCount < 40) {
                    int panelTop = 120 - 160 * (nFrameTickCount - 20) / 20 / 2;
                    int panelHeight = 160 * (nFrameTickCount - 20) / 20;
                    OptionMenu.drawHighlight(graphics, panelTop, panelHeight);
                } else if (nFrameTickCount >= 40) {
                    OptionMenu.drawHighlight(graphics, 40, 160);
                }

                // Measures first, as in state 7, and centres on 120. Afterwards the last argument,
                // nFrameTickCount - 40, grows by one each tick; the last page is drawn 40 pixels
                // higher to leave room for the menu.
                if (scrollX != 0) {
                    if (nFrameTickCount > 40) {
                        if (optionIndex < roundInfoPos.length - 1) {
                            Overlay.drawLines(graphics, 1, roundInfoPos[optionIndex], 12, scrollX, 216, 16, 0, nFrameTickCount - 40);
                        } else {
                            Overlay.drawLines(graphics, 1, roundInfoPos[optionIndex], 12, scrollX - 40, 216, 16, 0, nFrameTickCount - 40);
                        }
                    }
                } else {
                    Overlay.drawLines(graphics, 1, roundInfoPos[optionIndex], 16, scrollX, 216, 16, 0, 0);
                    scrollX = 120 - Overlay.lineCount * 16 / 2;
                }

                // spriteDefs[187][3] and [4] serve as width and height: the sprite slides from 240
                // + w toward 240 - w, with its bottom at 320.
                int spriteY = 320 - Overlay.spriteDefs[187][4];
                int targetX = 240 - Overlay.spriteDefs[187][3];
                int startX = 240 + Overlay.spriteDefs[187][3];
                // The target value 240 - w + 2 never comes from the easing, which approaches 240 -
                // w and can stall a few pixels away. So easing stops only when handleInput snaps
                // panelX to the target.
                if (panelX != 240 - Overlay.spriteDefs[187][3] + 2) {
                    if (nFrameTickCount == 40) {
                        panelX = startX;
                    }

                    if (nFrameTickCount > 40 && nFrameTickCount < 990000040) {
                        // Moves a third of the remaining distance each tick, with integer
                        // division; for w = 60 the position goes 300, 260, 234.
                        panelX += (targetX - panelX) / 3;
                    }
                }

                if (nFrameTickCount >= 40) {
                    Overlay.drawSprite(187, panelX - 2, spriteY, 0);
                    // Sprite 188 is laid over it for 4 ticks in every 40.
                    if (nFrameTickCount % 40 < 4) {
                        Overlay.drawSprite(188, panelX - 2, spriteY, 0);
                    }
                }

                // Same test as in handleInput, so the menu appears only once it also accepts
                // input.
                if (optionIndex == roundInfoPos.length - 1 && nFrameTickCount - 40 > Main.localizedStrings[roundInfoPos[optionIndex][0]].length()) {
                    OptionMenu.draw(graphics);
                }
                break;
            }
        }

        // Six bands start 53 pixels apart. Fade-in heights are 53 - 3(t - 1) + 4b: t = 1 covers
        // the screen, band 0 is gone at t = 19, and band 5 is 1 pixel high at t = 25.
        int band;
        if(fadeInTimer > 0) {
        	graphics.setColor(0);
            for(band = 0; band < 6; ++band) {
            	graphics.fillRect(0, 53 * band, 240, 53 - (fadeInTimer - 1) * 3 + band * 4);
            }
        }

        // Fade-out heights are 3t + 4b, so the gaps close once band 0 reaches 53, at t = 18.
        if(fadeOutTimer > 0) {
        	graphics.setColor(0);
            for(band = 0; band < 6; ++band) {
            	graphics.fillRect(0, 53 * band, 240, fadeOutTimer * 3 + band * 4);
            }
        }
    }
    
    /**
     * Type 0 draws the animated backdrop, types 1 and 2 draw fixed sprites, and any other type
     * draws nothing.
     */
    private void drawBackdrop(Graphics g, int type) {
        int spriteId = -1;
        int offsetX = 0;
        int offsetY = 0;

        switch (type) {
            case 0: {
                drawShimmer(g, 30, 26, 180, 134);
                Overlay.drawSprite(0, 0, 0, 0);
                g.setColor(76, 79, 12);
                g.fillRect(0, 267, 240, 2);
                for (int i = 0; i < 6; i++) {
                    // Six 2-pixel posts 40 apart move 12 pixels left each frame, wrapping across
                    // the 240-pixel width.
                    g.fillRect(240 - (i * 40 + Main.ms_iFrame * 12) % 240, 267, 2, 26);
                }
                // Cycles through sprites 193 to 196, each held for 2 frames, at (120, 312).
                spriteId = 193 + Main.ms_iFrame / 2 % 4;
                offsetX = 120;
                offsetY = 312;
                break;
            }
            case 1: {
                Overlay.drawSprite(12, 0, 0, 0);
                spriteId = 11;
                break;
            }
            case 2: {
                spriteId = 12;
                break;
            }
            default:
                return;
        }

        Overlay.drawSprite(spriteId, offsetX, offsetY, 0);
    }


    /**
     * Fills vertical colour bars that brighten over the first half and darken over the second,
     * scrolling sideways. With width 180 the bars are 9 wide and there are 20; outside state 3 the
     * steps are 110/9/4 = 3, 95/9/4 = 2 and 170/9/4 = 4, so red rises from 145 to 175 and falls
     * back.
     */
    private static void drawShimmer(Graphics g, int startX, int startY, int width, int height) {
        int r = 145;
        int gr = 160;
        int b = 85;

        int blockWidth = width / 20;

        int rStep = 110 / blockWidth / 2;
        int gStep = 95 / blockWidth / 2;
        int bStep = 170 / blockWidth / 2;

        if (currentState != 3) {
            rStep = 110 / blockWidth / 4;
            gStep = 95 / blockWidth / 4;
            bStep = 170 / blockWidth / 4;
        }

        // 0 to 199, shifting the bars one block every 2 frames; the modulo below keeps each bar
        // inside the width.
        int frameOffset = Main.ms_iFrame / 2 % 200;

        for (int i = 0; i < width; i += blockWidth) {
            if (i < width / 2) {
                r += rStep;
                gr += gStep;
                b += bStep;
            } else {
                r -= rStep;
                gr -= gStep;
                b -= bStep;
            }

            r = Math.min(255, Math.max(0, r));
            gr = Math.min(255, Math.max(0, gr));
            b = Math.min(255, Math.max(0, b));

            g.setColor(r, gr, b);
            g.fillRect(startX + (frameOffset * blockWidth + (i + width)) % width, startY, blockWidth, height);
        }
    }
    
    /**
     * The back check runs first, so a later setState in the same call replaces its request.
     */
    public final void handleInput() {
        // Só trata a entrada quando não há fade in nem fade out (mudança de state)
        if (fadeInTimer <= 0 && fadeOutTimer <= 0) {
        	// Tecla voltar: vai pro state anterior definido em BACK.
            if ((currentState == 5 || currentState == 6 || currentState == 7 || currentState == 14 || currentState == 15 || currentState == 8
                || currentState == 9 || currentState == 10 || currentState == 11 || currentState == 12) && !editingName && Main.isActionPressed(5, true)) {
                setState(BACK[currentState]);
            }

            switch(currentState) {
                case STATE_01_INIT: {
                    OptionMenu.handleInput();
                    if (!OptionMenu.atLimit) {
                        return;
                    }

                    // The chosen row number is used directly as the language index.
                    languageIndex = OptionMenu.selectedGroup;
                    Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[languageIndex], 0);
                    setState(STATE_02_MODE);
                    break;
                }
                case STATE_02_MODE: {
                    OptionMenu.handleInput();
                    if (!OptionMenu.atLimit) {
                        return;
                    }

                    // Row 0 turns music on at volume 2, row 1 turns it off, and both go on to
                    // state 3.
                    if (OptionMenu.selectedGroup == 0) {
                        GameCanvas.musicEnabled = true;
                        GameCanvas.volumeIndex = 2;
                    } else if (OptionMenu.selectedGroup == 1) {
                        GameCanvas.musicEnabled = false;
                    }
                    setState(STATE_03_ATTRACT);
                    break;
                }
                case 5: {
                    OptionMenu.handleInput();
                    if (!OptionMenu.atLimit) {
                        return;
                    }

                    if (OptionMenu.selectedGroup == 0) {
                        // Goes to state 6 only if Main.loadGameData(0) returns true and
                        // pendingChoice is not -2; otherwise it goes to name selection in state
                        // 14.
                        setState(Main.loadGameData(0) && pendingChoice != -2 ? 6 : 14);
                    }

                    if (OptionMenu.selectedGroup == 1) {
                        setState(8);
                    }

                    if (OptionMenu.selectedGroup == 2) {
                        setState(11);
                    }

                    if (OptionMenu.selectedGroup == 3) {
                        setState(12);
                    }

                    if (OptionMenu.selectedGroup == 4) {
                        setState(10);
                    }
                    break;
                }
                case 6: {
                    OptionMenu.handleInput();
                    if (!OptionMenu.atLimit) {
                        return;
                    }

                    if (OptionMenu.selectedGroup == 0) {
                        setState(7);
                    }

                    if (OptionMenu.selectedGroup == 1) {
                        // Starts play at once with variant 0, skipping state 14.
                        GameMode2.variant = 0;
                        GameCanvas.stopPlayer();
                        Main.StartMode(new GameMode2());
                    }

                    // The last row; with the sequence not done it is row 2.
                    if (OptionMenu.selectedGroup == numberOptions - 1) {
                        setState(5);
                    }
                    break;
                }
                case 7: {
                    OptionMenu.handleInput();
                    if (!OptionMenu.atLimit) {
                        return;
                    }

                    if (OptionMenu.selectedGroup == 0) {
                        // Sets stageIndex to -1 and reloads data 0 before name selection.
                        GameMode2.stageIndex = -1;
                        Main.loadGameData(0);
                        setState(14);
                    }

                    if (OptionMenu.selectedGroup == 1) {
                        setState(6);
                    }
                    break;
                }
                case 8: {
                    OptionMenu.handleInput();
                    // changed handles value changes, and atLimit below handles the final row.
                    if (OptionMenu.changed) {
                        if (OptionMenu.selectedGroup == 0) {
                            GameCanvas.stopPlayer();
                            GameCanvas.musicEnabled = true;
                            countdown = 15;
                            // Value 0 means music on at volume 3, restarting after the countdown
                            // of 15; value 1 means off, with countdown 0 so nothing restarts.
                            if (OptionMenu.selectedIndexes[0] == 0) {
                                GameCanvas.volumeIndex = 3;
                            } else if (OptionMenu.selectedIndexes[0] == 1) {
                                GameCanvas.musicEnabled = false;
                                GameCanvas.volumeIndex = 0;
                                countdown = 0;
                            }
                        }

                        // The vibration row exists only with support, at numberOptions - 2;
                        // turning it on calls vibrate(100) as feedback.
                        if (GameCanvas.vibrationSupported && OptionMenu.selectedGroup == numberOptions - 2) {
                            if (GameCanvas.vibrationEnabled) {
                                GameCanvas.vibrationEnabled = false;
                            } else {
                                GameCanvas.vibrationEnabled = true;
                                GameCanvas.vibrate(100);
                            }
                        }
                    }

                    // Confirming the last row opens the language list in state 9.
                    if (OptionMenu.atLimit && OptionMenu.selectedGroup == numberOptions - 1) {
                        setState(9);
                    }
                    break;
                }
                case 9: {
                    OptionMenu.handleInput();
                    if (!OptionMenu.atLimit) {
                        return;
                    }

                    languageIndex = OptionMenu.selectedGroup;
                    Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[languageIndex], 0);
                    // The load above replaced the array, so both combined strings are built again.
                    Main.localizedStrings[STRINGS + 21] = Main.localizedStrings[STRINGS + 7] + Main.localizedStrings[STRINGS + 0];
                    Main.localizedStrings[STRINGS + 24] = Main.localizedStrings[STRINGS + 7] + Main.localizedStrings[STRINGS + 1];
                    setState(8);
                    break;
                }
                case 10: {
                    OptionMenu.handleInput();
                    if (!OptionMenu.atLimit) {
                        return;
                    }

                    if (OptionMenu.selectedGroup == 0) {
                        setState(13);
                    }

                    if (OptionMenu.selectedGroup == 1) {
                        setState(5);
                    }
                    break;
                }
                case 11: {
                    // Action 2 goes back a page unless on page 0; actions 3 or 4 go forward, and
                    // past the last of the 14 pages they leave through BACK[11], which is state 5.
                    if (Main.isActionPressed(2, true) && optionIndex > 0) {
                        optionIndex = (byte) (optionIndex - 1);
                    } else {
                        if (!Main.isActionPressed(3, true) && !Main.isActionPressed(4, true)) {
                            return;
                        }

                        if (optionIndex >= helpPageTextIds.length - 1) {
                            setState(BACK[currentState]);
                            return;
                        }

                        optionIndex = (byte) (optionIndex + 1);
                    }
                    break;
                }
                case 12: {
                    // Each branch turns pages and may advance the sequence: action 0 moves it 0 to
                    // 2, action 1 moves it 2 to 4, action 2 moves it 4 to 6, and actions 3 or 4
                    // move it 6 to 8 while cheatUnlocked is 0. Input out of order leaves it where
                    // it is.
                    if (Main.isActionPressed(2, true)) {
                        if (optionIndex > 0) {
                            optionIndex = (byte) (optionIndex - 1);
                        }

                        if (cheatCodeIndex > 3 && cheatCodeIndex < 6) {
                            ++cheatCodeIndex;
                        }
                    } else if (Main.isActionPressed(3, true) || Main.isActionPressed(4, true)) {
                        if (optionIndex < textIds.length - 1) {
                            optionIndex = (byte) (optionIndex + 1);
                        } else {
                            setState(BACK[currentState]);
                        }

                        if (cheatCodeIndex > 5 && cheatCodeIndex < 8 && cheatUnlocked == 0) {
                            ++cheatCodeIndex;
                            if (cheatCodeIndex == 8) {
                                // On completion sets stageIndex to trackBadges.length - 3, resets
                                // both choices and names, and saves data 0 and 1.
                                GameMode2.stageIndex = (byte)(GameMode2.trackBadges.length - 3);
                                cheatUnlocked = 1;
                                optionSelection[0] = 0;
                                optionSelection[1] = 0;
                                playerNames[0] = "Player One";
                                playerNames[1] = "Typhon";
                                Main.saveGameData(0);
                                Main.saveGameData(1);
                            }
                        }
                    } else if (Main.isActionPressed(0, true)) {
                        if (cheatCodeIndex < 2) {
                            ++cheatCodeIndex;
                        }
                    } else if (Main.isActionPressed(1, true) && cheatCodeIndex > 1 && cheatCodeIndex < 4) {
                        ++cheatCodeIndex;
                    }
                    break;
                }
                case 14: {
                    if (!editingName) {
                        // Key code 35, the MIDP pound key, opens the editor on the focused row's
                        // current entry by copying its 15 indexes.
                        if (GameCanvas.consumeKey(35, true)) {
                            editingName = true;
                            editCursor = 0;
                            for(int pos = 0; pos < 15; pos++) {
                                nameBuffer[pos] = nameTable[playerIndex][optionSelection[playerIndex]][pos];
                            }
                            return;
                        }

                        // Actions 0 and 1 move the focus between rows 0 and 1 and stop at the
                        // ends.
                        if (Main.isActionPressed(0, true)) {
                            if (playerIndex > 0) {
                                --playerIndex;
                            }
                        } else if (Main.isActionPressed(1, true)) {
                            if (playerIndex < 1) {
                                ++playerIndex;
                            }
                        } else if (Main.isActionPressed(2, true)) {
                            // Adding optionCount keeps the sum positive: (k + 4 - 1) % 4 turns 0
                            // into 3.
                            optionSelection[playerIndex] = (byte)((optionSelection[playerIndex] + optionCount - 1) % optionCount);
                            Overlay.markUsed(new short[]{62, 5, 7, 8, 23});
                            // Both row sprites are updated from valueTable, whichever row changed.
                            Overlay.setFrameKeys(7, new byte[]{valueTable[1][optionSelection[1]]});
                            Overlay.setFrameKeys(8, new byte[]{valueTable[0][optionSelection[0]]});
                            Overlay.releaseUnused();
                        } else if (Main.isActionPressed(3, true)) {
                            optionSelection[playerIndex] = (byte)((optionSelection[playerIndex] + optionCount + 1) % optionCount);
                            Overlay.markUsed(new short[]{62, 5, 7, 8, 23});
                            Overlay.setFrameKeys(7, new byte[]{valueTable[1][optionSelection[1]]});
                            Overlay.setFrameKeys(8, new byte[]{valueTable[0][optionSelection[0]]});
                            Overlay.releaseUnused();
                        } else if (Main.isActionPressed(4, true)) {
                            // Confirming on row 0 moves to row 1; on row 1 it copies both shown
                            // names into playerNames and enters state 15 when variant is 0.
                            ++playerIndex;
                            if (playerIndex > 1) {
                                playerNames[0] = Main.localizedStrings[OPTIONSTRINGS[0][optionSelection[0]]];
                                playerNames[1] = Main.localizedStrings[OPTIONSTRINGS[1][optionSelection[1]]];
                                if (GameMode2.variant == 0) {
                                    setState(15);
                                }
                            }
                        }
                        return;
                    }

                    if (editingName) {
                        // Back or the pound key closes the editor without writing the buffer back.
                        if (Main.isActionPressed(5, true) || GameCanvas.consumeKey(35, true)) {
                            editingName = false;
                            return;
                        }

                        // The cursor stays within 0 to 14.
                        if (GameCanvas.consumeGameAction(2, true) && editCursor > 0) {
                            --editCursor;
                            return;
                        }

                        if (GameCanvas.consumeGameAction(5, true) && editCursor < 14) {
                            ++editCursor;
                            return;
                        }

                        // Confirming writes the buffer back to nameTable and stores the trimmed
                        // name in playerNames and over the OPTIONSTRINGS string, so the selector
                        // shows it.
                        if (Main.isActionPressed(4, true)) {
                            char[] chars = new char[15];

                            for(int pos = 0; pos < 15; ++pos) {
                                chars[pos] = alphabet[nameBuffer[pos]];
                                nameTable[playerIndex][optionSelection[playerIndex]][pos] = nameBuffer[pos];
                            }

                            playerNames[playerIndex] = (new String(chars)).trim();
                            Main.localizedStrings[OPTIONSTRINGS[playerIndex][optionSelection[playerIndex]]] = playerNames[playerIndex];
                            editingName = false;
                            return;
                        }
                    }
                    break;
                }
                case 15: {
                    // On the final page after the reveal, input goes only to the menu: row 0 sets
                    // variant 2 and row 1 sets variant 0, and both start the fade-out, after which
                    // update starts GameMode2.
                    if (optionIndex == roundInfoPos.length - 1 && nFrameTickCount - 40 > Main.localizedStrings[roundInfoPos[optionIndex][0]].length()) {
                        OptionMenu.handleInput();
                        if (!OptionMenu.atLimit) {
                            return;
                        }

                        if (OptionMenu.selectedGroup == 0) {
                            GameMode2.variant = 2;
                            ++fadeOutTimer;
                        }

                        if (OptionMenu.selectedGroup == 1) {
                            GameMode2.variant = 0;
                            ++fadeOutTimer;
                            return;
                        }
                        return;
                    }

                    if (Main.isActionPressed(4, true)) {
                        // Confirming during a reveal jumps to its end and snaps the panel to its
                        // target; the next confirm moves to the next page with the counter at 40
                        // and scrollX at 0 so the text is measured again.
                        if (nFrameTickCount - 40 < Main.localizedStrings[roundInfoPos[optionIndex][0]].length()) {
                            nFrameTickCount = Main.localizedStrings[roundInfoPos[optionIndex][0]].length() + 40;
                            if (panelX != 240 - Overlay.spriteDefs[187][3] + 2) {
                                panelX = 240 - Overlay.spriteDefs[187][3] + 2;
                            }
                            return;
                        }

                        if (optionIndex < roundInfoPos.length - 1) {
                            nFrameTickCount = 40;
                            scrollX = 0;
                            ++optionIndex;
                            return;
                        }
                    }
                }
            }
        }
    }
}
