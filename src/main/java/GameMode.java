/*
 * Runs the screens shown before gameplay starts: intro logos, language and sound choices, a
 * splash, the main menu and its sub-screens, a new-game chooser with a name editor, and a paged
 * text sequence that ends by starting GameMode2. The number in currentState picks what update,
 * paint and handleInput do. Input handlers only request a new state through setPendingState, and
 * the next update applies it with enterState, which resets the per-state counters and prepares
 * Overlay resources and OptionMenu. All screen state lives in static fields shared by the three
 * methods, and tickCount, transitionTimer and fadeTimer drive the animations.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One mode object whose state machine covers states 0 to 15; the constructor enters its first
 * state directly, and later changes go through pendingState.
 */
public final class GameMode extends Modo
{
    /**
     * Progress through the direction-key sequence on state 12; it is reset to 0 each time state 11
     * or 12 is entered, and the value 8 means the sequence is complete.
     */
    public static byte cheatCounter = 0;
    /**
     * State number from 0 to 15, also used as the index into backTargetStates, stateStringIds and
     * stateOptionIds.
     */
    public static int currentState;
    /**
     * Requested next state; update calls enterState whenever it differs from currentState, and
     * enterState makes the two equal again.
     */
    public static int pendingState;
    /**
     * Adds Main.ms_iFrameTicks on every update and is cleared to 0 whenever a state is entered.
     */
    public static int elapsedTicks;
    /**
     * Number of updates since the current state was entered; paint and input use it for blinking,
     * sliding and text reveal.
     */
    public static int tickCount;
    /**
     * Stays 0 until the state 12 key sequence completes; while it is 0, state 6 shows one option
     * fewer and the sequence cannot be completed again.
     */
    public static byte rewardGiven = 0;
    /**
     * Index into Main.languagePackPaths, taken from the option group chosen in state 1 or 9.
     */
    public static int languageIndex;
    /**
     * While above 0, input is ignored and paint draws black bars that shrink; update counts it
     * from 1 up to 11 and then sets it back to 0.
     */
    public static int transitionTimer;
    /**
     * While above 0, input is ignored and black bars grow; update counts it up to 15 and holds it
     * there, and state 15 starts GameMode2 once it passes 10.
     */
    public static int fadeTimer;
    /**
     * Number of option groups on the current menu; state 8 and state 6 recompute it, and input
     * compares selectedGroup against menuItemCount - 1 and - 3 to find the last rows.
     */
    public static int menuItemCount;
    /**
     * Vertical nudge for the label drawn above the first choice row in state 14; set to -2 in the
     * static block.
     */
    public static int titleOffsetY;
    public static int subtitleOffsetY;

    /**
     * Target of the back action for each state, indexed by state number; -1 marks states the back
     * check at the top of handleInput never covers. For example, state 9 returns to 8 and state 5
     * goes to 10.
     */
    public final byte[] backTargetStates =
    {
        -1,
        -1,
        -1,
        -1,
        -1,
        10,
        5,
        6,
        5,
        8,
        5,
        5,
        5,
        -1,
        5,
        5
    };
    /**
     * Offset added to this class's string ids in Main.localizedStrings, copied from
     * Main.stringCount. Ids stored in byte arrays as (byte)(textIdBase + n) keep their value only
     * while that sum stays within 127.
     */
    public static final byte textIdBase;
    /**
     * Index of the heading string for each state, passed to OptionMenu.initMenu together with that
     * state's option groups.
     */
    public static final byte[] stateStringIds;

    /**
     * Option groups per state; each inner array is one menu row, and a row with several ids is a
     * cycling choice, as in the four volume labels of state 8. Rows for state 1 use ids 0 to 4
     * with no textIdBase offset. States without a menu hold null.
     */
    public static final byte[][][] stateOptionIds;

    /**
     * 0 while the logos show, and 2 once the last one's time is up; update then moves straight to
     * state 1.
     */
    public static int introStage;
    /**
     * Counted down once per update in states 3 and above; reaching 1 restarts music track 0.
     * Starting at 3, that takes two updates, and starting at 15 after a volume change it takes
     * fourteen. Setting it to 0 stops the restart.
     */
    public static int countdown;
    /**
     * Time in milliseconds at which the current logo began; update swaps the logo once 2500 ms
     * have passed since then.
     */
    public static long introStartTime;
    public static long currentTime;
    /**
     * Index 0 to 2 into imageIds, logoSpriteIds and backgroundColors for the intro logo now
     * showing.
     */
    public static int introFrame;

    /**
     * Overlay.loadedImages entries whose first element is the Image measured to centre each logo.
     */
    public static final byte[] imageIds;
    public static final byte[] logoSpriteIds;
    /**
     * Fill colour behind each logo; Graphics.setColor(int) ignores the high byte, so -1 paints
     * white.
     */
    public static final int[] backgroundColors;
    /**
     * Half the current logo image's size, subtracted from the screen centre at 64 so the sprite is
     * drawn centred.
     */
    public static int imageHalfWidth;
    public static int imageHalfHeight;

    /**
     * Current page in states 11 and 12, and current text block in state 15; it is reset to 0 when
     * those states are entered.
     */
    public static byte selectedIndex;

    /**
     * String ids for each row of the state 12 pages, one inner array per page. On page 0 the third
     * row is replaced at paint time by the app version text.
     */
    public final byte[][] rowTextIds = 
    {
        { 
            26, 
            27, 
            28 
        },
        { 
            (byte)(textIdBase + 32), 
            13, 
            5, 
            (byte)(textIdBase + 33), 
            14, 
            5, 
            29, 
            13 
        },
        { 
            13, 
            6, 
            5, 
            14, 
            7 
        },
        { 
            (byte)(textIdBase + 35), 
            5, 
            (byte)(textIdBase + 36), 
            8 
        },
        { 
            (byte)(textIdBase + 37), 
            5, 
            (byte)(textIdBase + 38), 
            9, 
            5, 
            (byte)(textIdBase + 39), 
            10, 
            5,
            (byte)(textIdBase + 40), 
            11, 
            5, 
            (byte)(textIdBase + 41), 
            12 
        }
    };
    /**
     * In states 7 and 15, 0 means the text has not been measured yet, so the next paint measures
     * it and stores a centred y; in state 12 it holds the row spacing instead.
     */
    public static int scrollOffset;

    /**
     * Reference id for the help pages: textBase - 2 and textBase - 1 are the two page headings,
     * and the entries after them are body text.
     */
    public final int textBase = textIdBase + 81;
    /**
     * Pages for state 11, each a list of string ids handed to Overlay.drawLines; its length, 14,
     * is also the total shown in the page footer.
     */
    public final int[][] helpPageTextIds = {
        {
            textBase - 2,
            5,
            textBase + 0
        },
        {
            textBase - 2,
            5,
            textBase + 1
        },
        {
            textBase - 2,
            5,
            textBase + 2
        },
        {
            textBase - 2,
            5,
            textBase + 3
        },
        {
            textBase - 2,
            5,
            textBase + 4
        },
        {
            textBase - 2,
            5,
            textBase + 5
        },
        {
            textBase - 2,
            5,
            textBase + 6
        },
        {
            textBase - 2,
            5,
            textBase + 7
        },
        {
            textBase - 1,
            5,
            textBase + 8,
            5,
            textBase + 9
        },
        {
            textBase - 1,
            5,
            textBase + 10
        },
        {
            textBase - 1,
            5,
            textBase + 12
        },
        {
            textBase - 1,
            5,
            textBase + 13
        },
        {
            textBase - 1,
            5,
            textBase + 14
        },
        {
            textBase - 1,
            5,
            textBase + 11
        }
    };

    /**
     * Row being edited in state 14, 0 or 1; a confirm on row 1 takes it to 2, which ends the
     * selection.
     */
    public static byte selectedSlot;
    /**
     * Chosen index for each of the two rows in state 14, each from 0 to choicesPerSlot - 1.
     */
    public static byte[] selectedChoices;
    /**
     * String id for each row and choice; saving an edited name overwrites the string at that id,
     * so the new name shows on the row.
     */
    public static final byte[][] choiceTextIds;
    public static final int choicesPerSlot;
    /**
     * Frame keys for the two preview sprites in state 14: sprite 8 follows row 0 and sprite 7
     * follows row 1, with choice 0 giving -1.
     */
    public final byte[][] choiceValues = 
    {
        { 
            -1, 
            3, 
            4, 
            5 
        },
        { 
            -1, 
            0, 
            1, 
            2 
        }
    };

    /**
     * True while the letter editor of state 14 is open; it also stops the generic back action so
     * back closes the editor instead.
     */
    public static boolean editingName;
    /**
     * Font metrics from Overlay that size the cursor triangles drawn above and below the current
     * letter.
     */
    public static final byte letterHeight;
    public static final byte letterWidth;
    /**
     * Letter position 0 to 14 in the name being edited.
     */
    public static int nameCursor;
    /**
     * Signed count of consecutive updates with game action 1 held (positive) or action 6 held
     * (negative); it drops to 0 as soon as neither is consumed.
     */
    public static int nameScrollDelta;
    /**
     * Width of "W" in font 0, used as the fixed cell width for every letter of the name.
     */
    public static final int charWidth;
    /**
     * Left edge that centres 14 cells on the 128-pixel screen; for example charWidth 8 gives (128
     * - 112) / 2 = 8.
     */
    public static final int nameStartX;
    /**
     * The 53 letters the editor cycles through, filled in by the static block.
     */
    public static char[] nameChars;
    /**
     * Stored names indexed by row, then choice, then letter: fifteen indices into nameChars each,
     * read into the editor and written back on confirm.
     */
    public static byte[][][] savedNames;
    /**
     * Working copy of the 15 letter indices while a name is being edited.
     */
    public static byte[] nameLetters;
    /**
     * Names chosen for the two rows, set when state 14 is confirmed or by the state 12 sequence;
     * the array has choicesPerSlot slots.
     */
    public static String[] playerNames;
    /**
     * String ids for the block state 7 draws above its menu.
     */
    public final int titleIds[] = {
        textIdBase + 6
    };
    /**
     * Text blocks state 15 shows one after another; the menu appears only after the last one is
     * fully revealed, and index 2 is also drawn on state 9.
     */
    public final int slotTextIds[][] = {
        {
            textIdBase + 112
        },
        {
            textIdBase + 115
        },
        {
            textIdBase + 113
        },
        {
            textIdBase + 121
        }
    };

    /**
     * Set to -1 whenever state 14 is entered; state 5 offers state 6 only when saved data loads
     * and this is not -2.
     */
    public static byte savedStage;
    /**
     * Current x of the sliding prompt in state 15. As an instance field it starts at 0 in every
     * new GameMode.
     */
    public int slideX;

    /**
     * Clears pause, sets 15 frames per second and the music countdown, loads the strings for the
     * current language, and keeps Overlay resources 5 and 23 before entering the first state.
     */
    public GameMode(int nextState)
    {
        Main.ms_bPausado = false;
        countdown = 3;
        Main.setTargetFps(15);
        menuItemCount = 0;
        // One base row, plus one more where vibration is supported; state 8 recomputes this count
        // when it is entered.
        menuItemCount++;
        if(GameCanvas.vibrationSupported)
            menuItemCount++;
        // Loaded before enterState because several states build menus from Main.localizedStrings
        // as they are entered.
        Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[languageIndex], 0);
        Overlay.markUsed(new short[] {
            5, 23
        });
        Overlay.setFrameKeys(23, new byte[] {
            12
        });
        Overlay.releaseUnused();
        // Called directly rather than through setPendingState, so the first update already runs
        // the requested state.
        enterState(nextState);
    }

    public final void init()
    {
    }

    /**
     * Only records the request, which takes effect at the next update; several requests in one
     * input call leave the last one standing.
     */
    private static void setPendingState(int nextState)
    {
        pendingState = nextState;
    }

    /**
     * Prepares a state: clears the counters and screen effects first so each case can set its own,
     * then sets currentState and pendingState together so update does not enter the state a second
     * time.
     */
    private static void enterState(int nextState)
    {
        tickCount = 0;
        elapsedTicks = 0;
        fadeTimer = 0;
        GameCanvas.leftEffect = 0;
        GameCanvas.rightEffect = 0;
        switch (nextState) {
            // Intro: keeps the logo images, restarts the 2500 ms timer and measures the logo at
            // the current introFrame, which this case leaves unchanged.
            case 0: // '\0'
                Overlay.markUsed(new short[] {
                    5, 9, 10, 11, 23
                });
                Overlay.setFrameKeys(23, new byte[] {
                    12
                });
                Overlay.releaseUnused();
                Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[languageIndex], 0);
                introStartTime = System.currentTimeMillis();
                introStage = 0;
                imageHalfWidth = ((Image)Overlay.loadedImages[imageIds[introFrame]][0]).getWidth() / 2;
                imageHalfHeight = ((Image)Overlay.loadedImages[imageIds[introFrame]][0]).getHeight() / 2;
                // Display.vibrate(0) returns whether the device vibrator can be controlled; the
                // result decides whether the options menu gets a vibration row.
                GameCanvas.vibrationSupported = Main.display.vibrate(0);
                break;

            // States 1 and 2 share a gradient background and a menu built straight from their
            // option groups.
            case 1: // '\001'
            case 2: // '\002'
                GameCanvas.leftEffect = 1;
                Overlay.markUsed(new short[] {
                    62, 5, 23, 66
                });
                Overlay.setFrameKeys(23, new byte[] {
                    12
                });
                Overlay.releaseUnused();
                OptionMenu.initMenu(stateOptionIds[nextState], Main.localizedStrings[stateStringIds[nextState]], (short)64, (short)89, 0);
                break;

            // Splash: keeps resource 4 and starts the opening wipe; update waits 80 ticks before
            // loading data and moving on.
            case 3: // '\003'
                Overlay.markUsed(new short[] {
                    4, 5, 23
                });
                Overlay.releaseUnused();
                transitionTimer = 1;
                break;

            case 4: // '\004'
            case 5: // '\005'
            case 7: // '\007'
            case 9: // '\t'
                // Every state here except 4 shows the left and right effects. State 4 instead runs
                // the wipe and puts string textIdBase + 7 in front of strings textIdBase + 21 to
                // 24, changing the loaded array in place, so each run needs freshly loaded
                // strings, as state 9 loads before it does the same.
                if(nextState != 4)
                {
                    GameCanvas.leftEffect = 1;
                    GameCanvas.rightEffect = 2;
                } else
                {
                    transitionTimer = 1;
                    for(int i = 0; i < 4; i++)
                    {
                        String s = Main.localizedStrings[textIdBase + 21 + i];
                        Main.localizedStrings[textIdBase + 21 + i] = (new StringBuffer()).append(Main.localizedStrings[textIdBase + 7]).append(s).toString();
                    }

                }
                Overlay.markUsed(new short[] {
                    0, 2, 5, 62, 63, 23
                });
                Overlay.setFrameKeys(23, new byte[] {
                    12
                });
                Overlay.releaseUnused();
                // Each of these states resets the GameMode2 variant to 0, the value used unless
                // state 15's menu picks another.
                GameMode2.variant = 0;
                OptionMenu.initMenu(stateOptionIds[nextState], Main.localizedStrings[stateStringIds[nextState]], (short)64, (short)89, 0);
                // State 7 measures its text on the first paint after scrollOffset is 0.
                if(nextState == 7)
                    scrollOffset = 0;
                break;

            // Options menu with four rows when vibration is supported (volume, vibration,
            // language, back) and three without (volume, language, back). Indexing from the end,
            // menuItemCount - 2 and - 1, keeps language and back on the same two rows in both
            // cases.
            case 8: // '\b'
                GameCanvas.leftEffect = 1;
                GameCanvas.rightEffect = 2;
                menuItemCount = 2;
                menuItemCount++;
                if(GameCanvas.vibrationSupported)
                    menuItemCount++;
                byte array[][] = new byte[menuItemCount][];
                array[0] = stateOptionIds[nextState][0];
                if(GameCanvas.vibrationSupported)
                    array[menuItemCount - 3] = stateOptionIds[nextState][1];
                array[menuItemCount - 2] = stateOptionIds[nextState][2];
                array[menuItemCount - 1] = stateOptionIds[nextState][3];
                OptionMenu.initMenu(array, Main.localizedStrings[stateStringIds[nextState]], (short)64, (short)89, 0);
                // Volume row index is 3 - volumeIndex, so volume 3 shows choice 0 and volume 1
                // shows choice 2; choice 3 stands for music off, matching the mapping in
                // handleInput.
                if(GameCanvas.musicEnabled)
                    OptionMenu.setSelectedIndex(0, 3 - GameCanvas.volumeIndex);
                else
                    OptionMenu.setSelectedIndex(0, 3);
                // Vibration row choice 0 stands for on and 1 for off.
                if(GameCanvas.vibrationSupported)
                    if(GameCanvas.vibrationEnabled)
                        OptionMenu.setSelectedIndex(menuItemCount - 3, 0);
                    else
                        OptionMenu.setSelectedIndex(menuItemCount - 3, 1);
                break;

            case 6: // '\006'
                GameCanvas.leftEffect = 1;
                GameCanvas.rightEffect = 2;
                menuItemCount = stateOptionIds[nextState].length;
                // Without the reward the third group is left out; for example 4 - 1 = 3 rows,
                // built from groups 0, 1 and 3.
                if(rewardGiven == 0)
                    menuItemCount--;
                byte array1[][] = new byte[menuItemCount][];
                array1[0] = stateOptionIds[6][0];
                array1[1] = stateOptionIds[6][1];
                // With rewardGiven set the array has 4 slots but only 3 are filled, leaving slot 2
                // null, and the back entry goes last.
                array1[menuItemCount - 1] = stateOptionIds[6][3];
                OptionMenu.initMenu(array1, Main.localizedStrings[stateStringIds[nextState]], (short)64, (short)89, 0);
                break;

            case 10: // '\n'
                GameCanvas.leftEffect = 1;
                GameCanvas.rightEffect = 2;
                // Same menu setup as the other states, except that the last argument to initMenu
                // is 1 instead of 0.
                OptionMenu.initMenu(stateOptionIds[nextState], Main.localizedStrings[stateStringIds[nextState]], (short)64, (short)89, 1);
                break;

            // Paged text screens: start on page 0 and restart the key sequence counted by
            // cheatCounter.
            case 11: // '\013'
            case 12: // '\f'
                Overlay.markUsed(new short[] {
                    62, 5, 23, 61
                });
                Overlay.releaseUnused();
                GameCanvas.leftEffect = 3;
                GameCanvas.rightEffect = 2;
                selectedIndex = 0;
                cheatCounter = 0;
                break;

            // Saves data slot 2 and then asks the app to quit.
            case 13: // '\r'
                Main.saveGameData(2);
                Main.ms_Main.quitApp();
                break;

            case 14: // '\016'
                GameCanvas.leftEffect = 1;
                GameCanvas.rightEffect = 2;
                editingName = false;
                // Selections and the slot cursor reset every time the new-game screen opens;
                // savedStage -1 records that it was opened.
                selectedChoices[1] = selectedChoices[0] = 0;
                selectedSlot = 0;
                savedStage = -1;
                Overlay.markUsed(new short[] {
                    62, 5, 7, 8, 23
                });
                Overlay.releaseUnused();
                break;

            // Text sequence: starts on block 0 with a fresh measure. transitionTimer++ starts the
            // wipe from 1 when it is idle and advances it when it is already running. Data slot 0
            // is saved as the state is entered.
            case 15: // '\017'
                GameCanvas.leftEffect = 3;
                GameCanvas.rightEffect = 2;
                Overlay.markUsed(new short[] {
                    62, 5, 23, 60, 61
                });
                Overlay.releaseUnused();
                selectedIndex = 0;
                scrollOffset = 0;
                transitionTimer++;
                Main.saveGameData(0);
                break;
        }
        pendingState = currentState = nextState;
    }

    public final void update()
    {
        // The pending state is applied before this update's state logic, so the new state's first
        // tick runs in the same call.
        if(pendingState != currentState)
            enterState(pendingState);
        switch(currentState)
        {
            case 0: // '\0'
                // Returns right after switching to state 1, so the timers and tick counters at the
                // end are skipped for this update.
                if(introStage == 2)
                {
                    enterState(1);
                    return;
                }
                currentTime = System.currentTimeMillis();
                // After 2500 ms the last frame ends the intro, and any earlier frame moves to the
                // next logo, restarts the clock and measures the new image.
                if(currentTime - introStartTime > 2500L)
                    if(introFrame == 2)
                    {
                        introStage = 2;
                    } else
                    {
                        introStartTime = System.currentTimeMillis();
                        // Capped at 2 so imageIds, logoSpriteIds and backgroundColors, all 3 long,
                        // are never overrun.
                        introFrame = Math.min(2, introFrame + 1);
                        imageHalfWidth = ((Image)Overlay.loadedImages[imageIds[introFrame]][0]).getWidth() / 2;
                        imageHalfHeight = ((Image)Overlay.loadedImages[imageIds[introFrame]][0]).getHeight() / 2;
                    }
                break;

            // Paint starts the fade at tick 60, so the screen has been closing for about 20 ticks
            // when data slot 2 is loaded and state 4 is requested.
            case 3: // '\003'
                if(tickCount > 80)
                {
                    Main.loadGameData(2);
                    setPendingState(4);
                }
                break;

            // Waits for the wipe started in enterState, which runs for 11 ticks, before showing
            // the main menu.
            case 4: // '\004'
                if(transitionTimer == 0)
                    setPendingState(5);
                break;

            case 14: // '\016'
                // Holding the same action adds one to the count on every update in that direction;
                // if neither action is consumed, the count returns to 0.
                nameScrollDelta = GameCanvas.consumeGameAction(1, false) ? nameScrollDelta + 1 : GameCanvas.consumeGameAction(6, false) ? nameScrollDelta - 1 : 0;
                // A letter changes on the first update of a press (count exactly +1 or -1), and
                // once held past 15 updates, on every third tick.
                if(nameScrollDelta != 1 && (nameScrollDelta <= 15 || tickCount % 3 != 0))
                {
                    if(nameScrollDelta != -1 && (nameScrollDelta >= -15 || tickCount % 3 != 0))
                        break;
                    // Negative count steps forward and wraps: index 52 becomes 0.
                    nameLetters[nameCursor] = (byte)((nameLetters[nameCursor] + 1) % nameChars.length);
                    break;
                }
                // Positive count steps backward; adding length - 1 before the modulo keeps it
                // non-negative, so 0 becomes 52.
                nameLetters[nameCursor] = (byte)((nameLetters[nameCursor] + (nameChars.length - 1)) % nameChars.length);
                break;

            case 15: // '\017'
                if(tickCount == 990000040 && selectedIndex < slotTextIds.length - 1)
                {
                    tickCount = 40;
                    scrollOffset = 0;
                    selectedIndex++;
                }
                // On the last block, when exactly all of its characters are revealed, the choice
                // menu is built once, placed 16 pixels below the block's measured y.
                if(selectedIndex == slotTextIds.length - 1 && tickCount - 40 == Main.localizedStrings[slotTextIds[selectedIndex][0]].length())
                    OptionMenu.initMenu(stateOptionIds[10], Main.localizedStrings[stateStringIds[11]], (short)64, (short)(scrollOffset + 16), 1);
                // A choice in the final menu starts the fade; once it passes 10, music stops and
                // GameMode2 starts with the variant that choice set.
                if(fadeTimer > 10)
                {
                    GameCanvas.stopPlayer();
                    Main.StartMode(new GameMode2());
                }
                break;
        }
        // The wipe runs for timer values 1 to 11, then resets to 0.
        if(transitionTimer > 0)
        {
            transitionTimer++;
            if(transitionTimer > 11)
                transitionTimer = 0;
        }
        if(fadeTimer > 0)
        {
            fadeTimer++;
            // Incrementing and then stepping back above 15 holds the fade at 15 while this mode
            // keeps running.
            if(fadeTimer > 15)
                fadeTimer--;
        }
        // Only states 3 and above count down, so the intro and the first two menus keep whatever
        // is playing.
        if(currentState >= 3 && countdown > 0)
        {
            countdown--;
            if(countdown == 1)
            {
                GameCanvas.stopPlayer();
                GameCanvas.playTrack(0, 99);
            }
        }
        elapsedTicks += Main.ms_iFrameTicks;
        tickCount++;
    }

    public final void paint(Graphics g)
    {
        switch(currentState)
        {
            case 0: // '\0'
                // The screen is treated as a fixed 128 by 128 area throughout paint.
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // Only frames 0 and 1 draw a logo; frame 2 leaves the screen black until update
                // moves on.
                if(introStage < 2 && introFrame < 2)
                {
                    g.setColor(backgroundColors[introFrame]);
                    g.fillRect(0, 0, 128, 128);
                    Overlay.drawSprite(logoSpriteIds[introFrame], 64 - imageHalfWidth, 64 - imageHalfHeight, 0);
                }
                break;

            case 1: // '\001'
            case 2: // '\002'
                paintBackground(g, 1);
                OptionMenu.draw(g);
                break;

            case 3: // '\003'
                Overlay.drawSprite(15, 0, 0, 0);
                // The fade starts only if paint runs on exactly tick 60 of the splash.
                if(tickCount == 60)
                    fadeTimer = 1;
                break;

            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                paintBackground(g, 0);
                OptionMenu.draw(g);
                // State 9 also draws text block 2 of slotTextIds at the top of the screen.
                if(currentState == 9)
                    Overlay.drawLines(g, 0, slotTextIds[2], 0, 0, 116, 7, 0, 0);
                break;

            case 7: // '\007'
                int xPos = 0;
                int yPos = 0;
                // The first paint after scrollOffset is 0 measures the title and stores 41 - 3 *
                // lineCount, for example 32 for three lines. Because 41 is not a multiple of 3,
                // the result can never be 0, so later paints take the first branch and draw 15
                // pixels higher along with the menu.
                if(scrollOffset != 0)
                {
                    paintBackground(g, 0);
                    OptionMenu.drawHighlight(g, 8, 90);
                    Overlay.drawLines(g, 0, titleIds, 6, scrollOffset - 15, 116, 10, 0, -1);
                    OptionMenu.draw(g);
                } else
                {
                    Overlay.drawLines(g, 0, titleIds, 6, scrollOffset, 116, 7, 0, 0);
                    scrollOffset = 41 - (Overlay.lineCount * 6) / 2;
                }
                break;

            case 11: // '\013'
                paintBackground(g, 2);
                // Draws the current page's lines, then a footer such as "3/14".
                Overlay.drawLines(g, 1, helpPageTextIds[selectedIndex], 12, 12, 103, 8, 0, -1);
                Overlay.drawText(g, 1, (new StringBuffer()).append(selectedIndex + 1).append("/").append(helpPageTextIds.length).toString(), 64, 123, 0, 9);
                break;

            case 12: // '\f'
                int yPos12 = 0;
                // Row spacing is 128 / (rows + 3); page 1's eight rows give 11, so rows sit at y
                // 6, 17, 28 and so on, each 5 above the running total.
                scrollOffset = 128 / (rowTextIds[selectedIndex].length + 3);
                paintBackground(g, 2);
                // Version text is "v" plus the MIDlet-Version property from the application
                // descriptor.
                String version = (new StringBuffer()).append("v").append(((MIDlet)Main.ms_Main).getAppProperty("MIDlet-Version")).toString();
                for(int j = 0; j < rowTextIds[selectedIndex].length; j++)
                {
                    if(selectedIndex == 0 && j == 2)
                        Overlay.drawText(g, 1, version, 64, (yPos12 += scrollOffset) - 5, 0, 1);
                    else
                        Overlay.drawText(g, 1, Main.localizedStrings[rowTextIds[selectedIndex][j]], 64, (yPos12 += scrollOffset) - 5, 0, 1);
                }

                // Once the sequence is complete the label shows for 15 of every 20 frames.
                if(cheatCounter == 8)
                    if(Main.ms_iFrame % 20 < 15)
                        Overlay.drawText(g, 1, "CHEAT ON", 64, 126, 0, 9);
                break;

            case 14: // '\016'
                int yPos14 = 0;
                paintBackground(g, 2);
                // Both preview sprites are drawn at the screen centre; their frames follow
                // choiceValues through setFrameKeys.
                Overlay.drawSprite(7, 64, 64, 0);
                Overlay.drawSprite(8, 64, 64, 0);
                // Editor panel: a dark band 36 pixels tall starting at y 76, edged by one-pixel
                // light lines at its top and bottom.
                if(editingName)
                {
                    g.setColor(31, 37, 22);
                    g.fillRect(0, 88 + yPos14 - 12, 128, 36);
                    g.setColor(143, 194, 104);
                    g.fillRect(0, 88 + yPos14 - 12, 128, 1);
                    g.fillRect(0, 88 + yPos14 + 24, 128, 1);
                    g.setColor(0xffffff);
                    // The cursor triangles are hidden one frame in six so they blink. Each has
                    // letterWidth / 2 lines narrowing by 2 pixels per line: the top one grows
                    // upward and the bottom one downward.
                    if(Main.ms_iFrame % 6 != 1)
                    {
                        for(int i = 0; i < letterWidth / 2; i++)
                            g.fillRect((nameStartX + charWidth * nameCursor) + i - letterWidth / 2, (88 + yPos14 - 5) - i, letterWidth - i * 2, 1);

                    }
                    if(Main.ms_iFrame % 6 != 1)
                    {
                        for(int i = 0; i < letterWidth / 2; i++)
                            g.fillRect((nameStartX + charWidth * nameCursor) + i - letterWidth / 2, 88 + letterHeight + 5 + i + yPos14, letterWidth - i * 2, 1);

                    }
                    // All 15 letter cells are drawn, including trailing spaces.
                    for(int i = 0; i < 15; i++)
                        Overlay.drawText(g, 0, String.valueOf(nameChars[nameLetters[i]]), nameStartX + 1 + charWidth * i, 88 + yPos14, 0, 1);

                    Overlay.drawText(g, 0, Main.localizedStrings[textIdBase + 97], 64, 64 + yPos14, 0, 1);
                } else
                {
                    // Chooser view: two highlighted rows at y 77 and 101 showing each row's
                    // current choice, with their labels above and arrows beside the selected row.
                    OptionMenu.drawHighlight(g, 77 + yPos14, OptionMenu.cellHeight);
                    OptionMenu.drawHighlight(g, 101 + yPos14, OptionMenu.cellHeight);
                    Overlay.drawText(g, 0, Main.localizedStrings[choiceTextIds[0][selectedChoices[0]]], 64, 75 + yPos14, 0, 1);
                    Overlay.drawText(g, 0, Main.localizedStrings[choiceTextIds[1][selectedChoices[1]]], 64, 99 + yPos14, 0, 1);
                    Overlay.drawText(g, 0, Main.localizedStrings[textIdBase + 60], 64, 65 + yPos14 + titleOffsetY, 0, 1);
                    Overlay.drawText(g, 0, Main.localizedStrings[textIdBase + 59], 64, 89 + yPos14 + subtitleOffsetY, 0, 1);
                    // Arrows sit 3 pixels outside half of the selected text's measured width.
                    int halfWidth = Overlay.measureText(0, Main.localizedStrings[choiceTextIds[selectedSlot][selectedChoices[selectedSlot]]], 0) / 2 + 3;
                    // Row 0 gives 64 + 12 + cellHeight / 2 - 1 and row 1 is 24 pixels lower; with
                    // cellHeight 12 that is 81 and 105.
                    int arrowY = 64 + (12 + 12 * (2 * selectedSlot)) + OptionMenu.cellHeight / 2 - 1 + yPos14;
                    g.setColor(255, 255, 255);
                    // tickCount % 16 / 4 steps from 0 to 3 every 4 ticks, so both arrows pulse
                    // outward by up to 3 pixels.
                    g.fillRect((64 - halfWidth) - tickCount % 16 / 4 - 6, arrowY, 6, 3);
                    g.fillRect((64 - halfWidth) - tickCount % 16 / 4 - 7, arrowY + 1, 1, 1);
                    g.fillRect((64 - halfWidth) - tickCount % 16 / 4 - 5, arrowY - 1, 1, 5);
                    g.fillRect(64 + halfWidth + tickCount % 16 / 4, arrowY, 6, 3);
                    g.fillRect(64 + halfWidth + tickCount % 16 / 4 + 6, arrowY + 1, 1, 1);
                    g.fillRect(64 + halfWidth + tickCount % 16 / 4 + 4, arrowY - 1, 1, 5);
                    // The prompt shows for 12 of every 20 ticks.
                    if(tickCount % 20 < 12)
                        Overlay.drawText(g, 0, (new StringBuffer()).append(Main.localizedStrings[textIdBase + 96]).append(Main.localizedStrings[textIdBase + 97]).toString(), 64, 125, 0, 9);
                }
                break;

            case 15: // '\017'
                paintBackground(g, 2);
                int xPos15 = 0;
                int yPos15 = 0;
                // Between ticks 21 and 39 the highlight grows around y 38 with height 64 * (t -
                // 20) / 20; at t = 30 that is height 32 starting at y 22. From tick 40 it stays 64
                // tall from y 6.
                if(tickCount > 20 && tickCount < 40)
                    OptionMenu.drawHighlight(g, 38 - (64 * (tickCount - 20)) / 20 / 2 + 0, (64 * (tickCount - 20)) / 20 + 0);
                else
                if(tickCount >= 40)
                    OptionMenu.drawHighlight(g, 6, 64 + yPos15);
                // The block is revealed from tick 41, passing tickCount - 40, the same count that
                // update and input compare with the text length.
                if(scrollOffset != 0)
                {
                    if(tickCount > 40)
                    {
                        // The last block is drawn 16 pixels higher, leaving room for the menu
                        // below it.
                        if(selectedIndex < slotTextIds.length - 1)
                            Overlay.drawLines(g, 1, slotTextIds[selectedIndex], 6, scrollOffset - 8, 116, 7, 0, tickCount - 40);
                        else
                            Overlay.drawLines(g, 1, slotTextIds[selectedIndex], 6, scrollOffset - 16 - 8, 116, 7, 0, tickCount - 40);
                    }
                } else
                {
                    // Measuring draw: stores 38 - 3 * lineCount, which can never be 0 because 38
                    // is not a multiple of 3, so the measure happens once per block.
                    Overlay.drawLines(g, 1, slotTextIds[selectedIndex], 6, scrollOffset, 116, 7, 0, 0);
                    scrollOffset = 38 - (Overlay.lineCount * 6) / 2;
                }
                // spriteDefs[187][3] and [4] are used as the width and height of the prompt
                // frame; it slides in from the right edge toward x = 128-width.
                int spriteY = 128 - Overlay.spriteDefs[187][4];
                int targetX = 128 - Overlay.spriteDefs[187][3];
                int startX = 128 + Overlay.spriteDefs[187][3];
                // Once slideX reaches its rest position +2, sliding stops; on tick 40 it starts
                // from startX and closes a third of the gap each tick.
                if(slideX != (128 - Overlay.spriteDefs[187][3]) + 2)
                {
                    // From tick 40 each tick closes a third of the gap, truncated. With a width of
                    // 30: 158, 138, 125, 116, 110, 106, 104, 102, 101, 100. It always lands on
                    // targetX + 2, so the sprite, drawn at slideX - 2, rests exactly at targetX.
                    slideX = tickCount != 40 ? slideX : startX;
                    if(tickCount > 40 && tickCount < 990000040)
                        slideX += (targetX - slideX) / 3;
                }
                if(tickCount >= 40)
                {
                    Overlay.drawSprite(187, slideX - 2, spriteY, 0);
                    // Sprite 188 is laid over the prompt for 4 ticks out of every 40.
                    if(tickCount % 40 < 4)
                        Overlay.drawSprite(188, slideX - 2, spriteY, 0);
                }
                // Uses a strict >, so the menu is drawn from the tick after update built it on
                // equality.
                if(selectedIndex == slotTextIds.length - 1 && tickCount - 40 > Main.localizedStrings[slotTextIds[selectedIndex][0]].length())
                    OptionMenu.draw(g);
                break;
        }
        // Six bands start 21 pixels apart, each 4i pixels taller than the last. At timer 1 band 0
        // is 21 tall and covers its strip, and each tick removes 3 pixels; MIDP draws nothing for
        // a height of 0 or less.
        if(transitionTimer > 0)
        {
            g.setColor(0);
            for(int i = 0; i < 6; i++)
                g.fillRect(0, 21 * i, 128, 21 - (transitionTimer - 1) * 3 + i * 4);

        }
        // Same bands, growing by 3 per tick; band 0 fills its strip from fadeTimer 7, and at the
        // held value 15 every band overlaps the next.
        if(fadeTimer > 0)
        {
            g.setColor(0);
            for(int i = 0; i < 6; i++)
                g.fillRect(0, 21 * i, 128, fadeTimer * 3 + i * 4);

        }
    }

    /**
     * Mode 0 draws the animated stripes under sprite 0; modes 1 and 2 draw the same gradient.
     */
    private void paintBackground(Graphics g, int mode)
    {
        if(mode == 0)
        {
            paintWaves(g, 0 + 16, 0 + 10, 96, 54);
            Overlay.drawSprite(0, 0, 0, 0);
        } else
        if(mode == 1)
        {
            // Eight 9-pixel bands mirrored around y 64 fade from (188,188,128) at the centre to
            // (76,76,16) at the edges, spanning y -8 to 136, which covers the screen.
            for(int i = 0; i < 8; i++)
            {
                g.setColor(188 - i * 16, 188 - i * 16, 128 - i * 16);
                g.fillRect(0, 64 - 9 * (i + 1), 128, 9);
                g.fillRect(0, 64 + 9 * i, 128, 9);
            }

        } else
        if(mode == 2)
            for(int i = 0; i < 8; i++)
            {
                g.setColor(188 - i * 16, 188 - i * 16, 128 - i * 16);
                g.fillRect(0, 64 - 9 * (i + 1), 128, 9);
                g.fillRect(0, 64 + 9 * i, 128, 9);
            }

    }

    /**
     * Draws vertical stripes whose colour rises across the first half of the width and falls
     * across the second, scrolling sideways as frames pass.
     */
    private static void paintWaves(Graphics g, int x, int y, int width, int height)
    {
        int red = 145;
        int green = 160;
        int blue = 85;
        int pos = 0;
        int step = width;
        // Stripe width is width / 20, so width must be at least 20 or the increments below divide
        // by zero; 96 gives 4, which means 24 stripes.
        int spline = width / 20;
        // Colour step per stripe: 13, 11 and 21 for state 3, otherwise half of that from the next
        // block, 6, 5 and 10.
        int redIncrement = 110 / spline / 2;
        int greenIncrement = 95 / spline / 2;
        int blueIncrement = 170 / spline / 2;
        if(currentState != 3)
        {
            redIncrement = 110 / spline / 4;
            greenIncrement = 95 / spline / 4;
            blueIncrement = 170 / spline / 4;
        }
        // Cycles from 0 to 199 over 400 frames; multiplied by the stripe width and taken modulo
        // the width, it moves the pattern one stripe every two frames.
        int frameOffset = (Main.ms_iFrame / 2) % 200;
        for(int offset = 0; offset < step; offset += spline)
        {
            // pos counts the stripes drawn, not their shifted x, so the colour ramp stays fixed
            // while the stripes scroll under it.
            if(pos < step / 2)
            {
                red += redIncrement;
                green += greenIncrement;
                blue += blueIncrement;
            } else
            {
                red -= redIncrement;
                green -= greenIncrement;
                blue -= blueIncrement;
            }
            // Clamped to 0..255 before setColor after each step.
            if(red > 255)
                red = 255;
            if(red < 0)
                red = 0;
            if(green > 255)
                green = 255;
            if(green < 0)
                green = 0;
            if(blue > 255)
                blue = 255;
            if(blue < 0)
                blue = 0;
            g.setColor(red, green, blue);
            // The modulo wraps stripes pushed past the right edge back to x.
            int rectX = x + (frameOffset * spline + offset + step) % step;
            g.fillRect(rectX, y, spline, height);
            pos += spline;
        }

    }

    public final void handleInput()
    {
        // While a wipe or fade runs, all input is ignored.
        if(transitionTimer > 0 || fadeTimer > 0)
            return;
        // The back action in these states goes to backTargetStates, except in the name editor, which
        // takes it itself; the switch below still runs in the same call, so a later request in
        // the same call replaces it.
        if((currentState == 5 || currentState == 6 || currentState == 7 || currentState == 14 || currentState == 15 || currentState == 8 || currentState == 9 || currentState == 10 || currentState == 11 || currentState == 12) && !editingName && Main.isActionPressed(5, true))
            setPendingState(backTargetStates[currentState]);
        // Byte temporary used when stepping selectedIndex and selectedSlot.
        byte nextIndex;
        switch(currentState)
        {
            /** LANGUAGE SELECTION **/
            case 1:
                OptionMenu.handleInput();
                // atLimit marks a confirm on the menu, and selectedGroup is the row it was made
                // on.
                if(OptionMenu.atLimit)
                {
                    // The chosen row index is the language index; the strings are reloaded at once
                    // so the next menu appears in that language.
                    languageIndex = OptionMenu.selectedGroup;
                    Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[languageIndex], 0);
                    setPendingState(2);
                }
            return;

            /** VOLUME SELECTION **/
            case 2:
                OptionMenu.handleInput();
                if(OptionMenu.atLimit)
                {
                    // Rows 0 to 2 set volumes 3 to 1 with music on; row 3 turns music off and
                    // keeps the old volumeIndex.
                    if(OptionMenu.selectedGroup == 0)
                    {
                        GameCanvas.musicEnabled = true;
                        GameCanvas.volumeIndex = 3;
                    } else 
                    if(OptionMenu.selectedGroup == 1)
                    {
                        GameCanvas.musicEnabled = true;
                        GameCanvas.volumeIndex = 2;
                    } else 
                    if(OptionMenu.selectedGroup == 2)
                    {
                        GameCanvas.musicEnabled = true;
                        GameCanvas.volumeIndex = 1;
                    } else 
                    if(OptionMenu.selectedGroup == 3)
                        GameCanvas.musicEnabled = false;
                    setPendingState(3);
                }
            return;

            /** MAIN MENU SELECTION **/
            case 5:
                OptionMenu.handleInput();
                if(OptionMenu.atLimit)
                {
                    // Row 0 goes to state 6 only if loading data slot 0 succeeds and savedStage is
                    // not -2, and to the new-game screen 14 otherwise; the load runs first, so its
                    // side effects happen either way.
                    if(OptionMenu.selectedGroup == 0)
                        setPendingState(Main.loadGameData(0) && savedStage != -2 ? 6 : 14);
                    if(OptionMenu.selectedGroup == 1)
                        setPendingState(8);
                    if(OptionMenu.selectedGroup == 2)
                        setPendingState(11);
                    if(OptionMenu.selectedGroup == 3)
                        setPendingState(12);
                    if(OptionMenu.selectedGroup == 4)
                        setPendingState(10);
                }
            return;

            /** CONTINUE **/
            case 6:
                // Row 0 goes to state 7, row 1 starts GameMode2 at once with variant 0, and the
                // last row returns to the main menu.
                OptionMenu.handleInput();
                if(OptionMenu.atLimit)
                {
                    if(OptionMenu.selectedGroup == 0)
                        setPendingState(7);
                    if(OptionMenu.selectedGroup == 1)
                    {
                        GameMode2.variant = 0;
                        GameCanvas.stopPlayer();
                        Main.StartMode(new GameMode2());
                    }
                    if(OptionMenu.selectedGroup == menuItemCount - 1)
                        setPendingState(5);
                }
            return;

            case 7:
                OptionMenu.handleInput();
                if(OptionMenu.atLimit)
                {
                    // Row 0 sets GameMode2.stageIndex to -1 and reloads slot 0 before the new-game
                    // screen; row 1 returns to state 6.
                    if(OptionMenu.selectedGroup == 0)
                    {
                        GameMode2.stageIndex = -1;
                        Main.loadGameData(0);
                        setPendingState(14);
                    }
                    if(OptionMenu.selectedGroup == 1)
                        setPendingState(6);
                }
            return;

            case 8: // '\b'
                OptionMenu.handleInput();
                // changed fires when a cycling row's value moves, so volume and vibration take
                // effect at once without a confirm.
                if(OptionMenu.changed)
                {
                    if(OptionMenu.selectedGroup == 0)
                    {
                        GameCanvas.stopPlayer();
                        GameCanvas.musicEnabled = true;
                        // Any new volume stops the track and schedules a restart 14 updates later;
                        // choosing off sets countdown to 0 so it stays silent.
                        countdown = 15;
                        if(OptionMenu.selectedIndexes[0] == 0)
                        {
                            GameCanvas.volumeIndex = 3;
                        } else 
                        if(OptionMenu.selectedIndexes[0] == 1)
                        {
                            GameCanvas.volumeIndex = 2;
                        } else 
                        if(OptionMenu.selectedIndexes[0] == 2)
                        {
                            GameCanvas.volumeIndex = 1;
                        } else 
                        if(OptionMenu.selectedIndexes[0] == 3)
                        {
                            GameCanvas.musicEnabled = false;
                            GameCanvas.volumeIndex = 0;
                            countdown = 0;
                        }
                    }
                    // Only the vibration row, which exists only on devices with vibration, toggles
                    // the setting; switching it on vibrates for 100 ms.
                    if(GameCanvas.vibrationSupported && OptionMenu.selectedGroup == menuItemCount - 3)
                        if(GameCanvas.vibrationEnabled)
                            GameCanvas.vibrationEnabled = false;
                        else
                        {
                            GameCanvas.vibrationEnabled = true;
                            GameCanvas.vibrate(100);
                        }
                }
                // The language row (menuItemCount - 2) and back row (menuItemCount - 1) act only
                // on confirm.
                if(OptionMenu.atLimit)
                {
                    if(OptionMenu.selectedGroup == menuItemCount - 2)
                        setPendingState(9);
                    if(OptionMenu.selectedGroup == menuItemCount - 1)
                        setPendingState(5);
                }
            return;

            case 9: // '\t'
                OptionMenu.handleInput();
                if(OptionMenu.atLimit)
                {
                    // Reloads the chosen language and adds the same prefix that state 4 applies,
                    // since the reload removed it.
                    languageIndex = OptionMenu.selectedGroup;
                    Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[languageIndex], 0);
                    for(int i = 0; i < 4; i++)
                    {
                        String s = Main.localizedStrings[textIdBase + 21 + i];
                        Main.localizedStrings[textIdBase + 21 + i] = (new StringBuffer()).append(Main.localizedStrings[textIdBase + 7]).append(s).toString();
                    }

                    setPendingState(8);
                }
            return;

            // Row 0 goes to state 13, which saves and quits; row 1 returns to the main menu.
            case 10: // '\n'
                OptionMenu.handleInput();
                if(OptionMenu.atLimit)
                {
                    if(OptionMenu.selectedGroup == 0)
                        setPendingState(13);
                    if(OptionMenu.selectedGroup == 1)
                        setPendingState(5);
                }
            return;

            case 11: // '\013'
                // Action 2 turns back a page, stopping at page 0. Action 3 or 4 turns forward, and
                // on the last page leaves for backTargetStates[11], which is 5.
                if(Main.isActionPressed(2, true) && selectedIndex > 0)
                {
                    nextIndex = (byte)(selectedIndex - 1);
                    selectedIndex = nextIndex;
                } else
                if(Main.isActionPressed(3, true) || Main.isActionPressed(4, true))
                    if(selectedIndex < helpPageTextIds.length - 1)
                    {
                        nextIndex = (byte)(selectedIndex + 1);
                        selectedIndex = nextIndex;
                    } else
                    {
                        setPendingState(backTargetStates[currentState]);
                    }
            return;



            case 12: // '\f'
                // The steps must come in order: 0 to 2 with action 0, 2 to 4 with action 1, 4 to 6
                // with action 2, and 6 to 8 with action 3 or 4. Keys that do not match the next
                // step leave the count unchanged rather than resetting it.
                if(Main.isActionPressed(2, true))
                {
                    if(selectedIndex > 0)
                        selectedIndex--;
                    // Up 2 times
                    if(cheatCounter > 3 && cheatCounter < 6)
                    {
                        cheatCounter++;
                        return;
                    }
                } else
                if(Main.isActionPressed(3, true) || Main.isActionPressed(4, true))
                {
                    // On the last page this asks to leave, yet the count below still moves in the
                    // same call, so the reward can be applied just before the state changes.
                    if(selectedIndex < rowTextIds.length - 1)
                        selectedIndex++;
                    else
                        setPendingState(backTargetStates[currentState]);
                    // Down 2 times, if the cheat was not already given
                    if(cheatCounter > 5 && cheatCounter < 8 && rewardGiven == 0)
                    {
                        cheatCounter++;
                        // Sequence complete: apply the cheat and save
                        if(cheatCounter == 8)
                        {
                            // Sets the stage to three below the length of GameMode2.trackBadges,
                            // resets both choices, stores two fixed names and saves data slots 0
                            // and 1.
                            GameMode2.stageIndex = (byte)(GameMode2.trackBadges.length - 3);
                            rewardGiven = 1;
                            selectedChoices[1] = selectedChoices[0] = 0;
                            playerNames[0] = "Player One";
                            playerNames[1] = "Typhon";
                            Main.saveGameData(0);
                            Main.saveGameData(1);
                        }
                    }
                } else
                if(Main.isActionPressed(0, true))
                {
                    // Left 2 times
                    if(cheatCounter < 2)
                        cheatCounter++;
                } else
                if(Main.isActionPressed(1, true) && cheatCounter > 1 && cheatCounter < 4)
                    // Right 2 times
                    cheatCounter++;
            return;


            /** NEW GAME **/    
            case 14: // '\016'
                if(!editingName)
                {
                    // Key 35 opens the editor on the current row's chosen name, copying its stored
                    // letters into the working buffer.
                    if(GameCanvas.consumeKey(35, true))
                    {
                        editingName = true;
                        nameCursor = 0;
                        for(int i = 0; i < 15; i++)
                            nameLetters[i] = savedNames[selectedSlot][selectedChoices[selectedSlot]][i];

                        return;
                    }
                    // Actions 0 and 1 move between rows 0 and 1, clamping at both ends.
                    if(Main.isActionPressed(0, true))
                    {
                        if(selectedSlot > 0)
                        {
                            nextIndex = (byte)(selectedSlot - 1);
                            selectedSlot = nextIndex;
                        }
                        return;
                    }
                    if(Main.isActionPressed(1, true))
                    {
                        if(selectedSlot < 1)
                        {
                            nextIndex = (byte)(selectedSlot + 1);
                            selectedSlot = nextIndex;
                        }
                        return;
                    }
                    if(Main.isActionPressed(2, true))
                    {
                        // Adding choicesPerSlot before the modulo keeps it non-negative, so choice
                        // 0 wraps to 3. The preview sprite frames are then set again for both
                        // rows.
                        selectedChoices[selectedSlot] = (byte)((selectedChoices[selectedSlot] + choicesPerSlot - 1) % choicesPerSlot);
                        Overlay.markUsed(new short[] {
                            62, 5, 7, 8, 23
                        });
                        Overlay.setFrameKeys(7, new byte[] {
                            choiceValues[1][selectedChoices[1]]
                        });
                        Overlay.setFrameKeys(8, new byte[] {
                            choiceValues[0][selectedChoices[0]]
                        });
                        Overlay.releaseUnused();
                        return;
                    }
                    if(Main.isActionPressed(3, true))
                    {
                        // Step forward with wrap: choice 3 goes to 0.
                        selectedChoices[selectedSlot] = (byte)((selectedChoices[selectedSlot] + choicesPerSlot + 1) % choicesPerSlot);
                        Overlay.markUsed(new short[] {
                            62, 5, 7, 8, 23
                        });
                        Overlay.setFrameKeys(7, new byte[] {
                            choiceValues[1][selectedChoices[1]]
                        });
                        Overlay.setFrameKeys(8, new byte[] {
                            choiceValues[0][selectedChoices[0]]
                        });
                        Overlay.releaseUnused();
                        return;
                    }
                    // Confirm moves to the next row; after row 1, both rows' current choice texts
                    // are copied into playerNames, and with variant 0 the text sequence of state
                    // 15 starts.
                    if(Main.isActionPressed(4, true))
                    {
                        selectedSlot++;
                        if(selectedSlot > 1)
                        {
                            playerNames[0] = Main.localizedStrings[choiceTextIds[0][selectedChoices[0]]];
                            playerNames[1] = Main.localizedStrings[choiceTextIds[1][selectedChoices[1]]];
                            if(GameMode2.variant == 0)
                                setPendingState(15);
                        }
                        return;
                    }
                } else 
                if(editingName)
                {
                    // Back or key 35 closes the editor and keeps the stored letters unchanged.
                    if(Main.isActionPressed(5, true) || GameCanvas.consumeKey(35, true))
                    {
                        editingName = false;
                        return;
                    }
                    // Game actions 2 and 5 move the cursor within 0 to 14.
                    if(GameCanvas.consumeGameAction(2, true) && nameCursor > 0)
                    {
                        nameCursor--;
                        return;
                    }
                    if(GameCanvas.consumeGameAction(5, true) && nameCursor < 14)
                    {
                        nameCursor++;
                        return;
                    }
                    // Confirm writes the letters back to savedNames and builds a string from them.
                    // trim removes leading and trailing spaces (index 0 in nameChars), so a name
                    // of all spaces becomes empty.
                    if(Main.isActionPressed(4, true))
                    {
                        char name[] = new char[15];
                        for(int i = 0; i < 15; i++)
                        {
                            name[i] = nameChars[nameLetters[i]];
                            savedNames[selectedSlot][selectedChoices[selectedSlot]][i] = nameLetters[i];
                        }
                        // The trimmed name replaces both the choice's display string and the row's
                        // entry in playerNames.
                        Main.localizedStrings[choiceTextIds[selectedSlot][selectedChoices[selectedSlot]]] = playerNames[selectedSlot] = (new String(name)).trim();
                        editingName = false;
                    }
                }
            return;

            case 15: // '\017'
                // Once the last block is fully revealed, input goes to the final menu: row 0 picks
                // variant 2 and row 1 variant 0, and either starts the fade that update turns into
                // GameMode2.
                if(selectedIndex == slotTextIds.length - 1 && tickCount - 40 > Main.localizedStrings[slotTextIds[selectedIndex][0]].length())
                {
                    OptionMenu.handleInput();
                    if(OptionMenu.atLimit)
                    {
                        if(OptionMenu.selectedGroup == 0)
                        {
                            GameMode2.variant = 2;
                            fadeTimer++;
                        }
                        if(OptionMenu.selectedGroup == 1)
                        {
                            GameMode2.variant = 0;
                            fadeTimer++;
                        }
                    }
                } else
                if(Main.isActionPressed(4, true))
                {
                    // The first confirm on a block that is still being revealed jumps to full
                    // reveal and snaps the prompt to its resting x.
                    if(tickCount - 40 < Main.localizedStrings[slotTextIds[selectedIndex][0]].length())
                    {
                        tickCount = Main.localizedStrings[slotTextIds[selectedIndex][0]].length() + 40;
                        if(slideX != (128 - Overlay.spriteDefs[187][3]) + 2)
                            slideX = (128 - Overlay.spriteDefs[187][3]) + 2;
                        return;
                    }
                    // A confirm on a fully revealed block moves to the next one, restarting its
                    // reveal from tick 40 and clearing scrollOffset so the next paint measures it.
                    if(selectedIndex < slotTextIds.length - 1)
                    {
                        tickCount = 40;
                        scrollOffset = 0;
                        nextIndex = (byte)(selectedIndex + 1);
                        selectedIndex = nextIndex;
                    }
                }
            return;
        }
    }

    /**
     * Runs once when the class loads, and reads Overlay font metrics and Main.stringCount, so both
     * must be ready before GameMode is first used.
     */
    static 
    {
        new Random();
        rewardGiven = 0;
        titleOffsetY = -2;
        subtitleOffsetY = -2;
        // Every string id this class builds with textIdBase starts from Main.stringCount.
        textIdBase = Main.stringCount;
        stateStringIds = new byte[]
        {
            5,
            5,
            (byte)(textIdBase + 78),
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            (byte)(textIdBase + 13),
            5,
            5,
            5,
            5,
            5
        };
        stateOptionIds = (new byte[][][] {
            (byte[][])null, {
                {
                    0
                }, {
                    1
                }, {
                    2
                }, {
                    3
                }, {
                    4
                }
            }, {
                {
                    (byte)(textIdBase + 21)
                }, {
                    (byte)(textIdBase + 22)
                }, {
                    (byte)(textIdBase + 23)
                }, {
                    (byte)(textIdBase + 24)
                }
            }, (byte[][])null, {
                {
                    (byte)(textIdBase + 2)
                }, {
                    (byte)(textIdBase + 3)
                }, {
                    (byte)(textIdBase + 10)
                }, {
                    (byte)(textIdBase + 11)
                }, {
                    (byte)(textIdBase + 5)
                }
            }, {
                {
                    (byte)(textIdBase + 2)
                }, {
                    (byte)(textIdBase + 3)
                }, {
                    (byte)(textIdBase + 10)
                }, {
                    (byte)(textIdBase + 11)
                }, {
                    (byte)(textIdBase + 5)
                }
            }, {
                {
                    (byte)(textIdBase + 18)
                }, {
                    (byte)(textIdBase + 19)
                }, {
                    (byte)(textIdBase + 58)
                }, {
                    (byte)(textIdBase + 17)
                }
            }, {
                {
                    (byte)(textIdBase + 0)
                }, {
                    (byte)(textIdBase + 1)
                }
            }, {
                {
                    (byte)(textIdBase + 21), (byte)(textIdBase + 22), (byte)(textIdBase + 23), (byte)(textIdBase + 24)
                }, { 
                    (byte)(textIdBase + 8), (byte)(textIdBase + 9)
                },
                {
                    (byte)(textIdBase + 12)
                }, {
                    (byte)(textIdBase + 17)
                }
            }, {
                {
                    0
                }, {
                    1
                }, {
                    2
                }, {
                    3
                }, {
                    4
                }
            }, {
                {
                    (byte)(textIdBase + 0)
                }, {
                    (byte)(textIdBase + 1)
                }
            }, (byte[][])null, (byte[][])null, (byte[][])null, (byte[][])null, (byte[][])null
        });
        imageIds = (new byte[] {
            9, 10, 11
        });
        logoSpriteIds = (new byte[] {
            13, 14, 15
        });
        // -1 draws white behind logo 0 and 0 draws black behind logo 1.
        backgroundColors = (new int[] {
            -1, 0, 0
        });
        // Both rows of the state 14 chooser start on choice 0.
        selectedChoices = (new byte[] {
            0, 0
        });
        choiceTextIds = (new byte[][] {
            {
                16, 17, 18, 19
            }, {
                20, 21, 22, 23
            }
        });
        // Both rows of choiceTextIds have 4 entries, so one count serves both.
        choicesPerSlot = choiceTextIds[1].length;
        letterHeight = Overlay.maxAdvance[0];
        letterWidth = Overlay.defaultMetric;
        // Font 0 metrics: the height, the default width and the width of "W" size the editor's
        // letter cells and cursor.
        charWidth = Overlay.measureText(0, "W", 1);
        // Centres 14 cells on the 128-pixel screen.
        nameStartX = (128 - charWidth * 14) / 2;
        nameChars = new char[53];
        // Default names for each row and choice, each stored as 15 indices into nameChars.
        savedNames = (new byte[][][] {
            {
                {
                    19, 35, 30, 40, 31, 51, 0, 2, 38, 27, 29, 37, 
                    0, 0, 0
                }, {
                    10, 41, 34, 40, 40, 51, 0, 18, 27, 48, 31, 40, 
                    0, 0, 0
                }, {
                    4, 49, 35, 33, 34, 46, 0, 19, 27, 42, 49, 27, 
                    46, 31, 44
                }, {
                    6, 44, 27, 40, 37, 35, 31, 0, 5, 40, 33, 38, 
                    27, 40, 30
                }
            }, {
                {
                    2, 47, 29, 37, 35, 40, 33, 0, 2, 35, 38, 38, 
                    51, 0, 0
                }, {
                    1, 44, 46, 32, 47, 38, 0, 4, 41, 30, 33, 31, 
                    44, 0, 0
                }, {
                    13, 35, 30, 40, 35, 33, 34, 46, 0, 19, 42, 44, 
                    35, 40, 46
                }, {
                    8, 31, 38, 38, 32, 35, 44, 31, 0, 0, 0, 0, 
                    0, 0, 0
                }
            }
        });
        nameLetters = new byte[15];
        // Sized by choicesPerSlot, though only entries 0 and 1 are written in this class.
        playerNames = new String[choicesPerSlot];
        // Index 0 is a space, 1 to 26 hold 'A' to 'Z', and 27 to 52 hold 'a' to 'z'.
        nameChars[0] = ' ';
        for(int i = 1; i < 27; i++)
            nameChars[i] = (char)(65 + (i - 1));

        // 65 + (i + 5) puts 'a' (97) at index 27 and 'z' (122) at index 52.
        for(int i = 27; i < 53; i++)
            nameChars[i] = (char)(65 + (i + 5));

        // Starts at 0; entering state 14 sets it to -1.
        savedStage = 0;
    }
}
