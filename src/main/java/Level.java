/*
 * Runs a lane-based footrace and the screens around it on a 240x320 canvas, using a stage machine:
 * 1 is a route map with the level's text, 2 a stats card, 3 the race, 4 and 5 result screens, and
 * 6 an ending scroll. The host calls tick, handleInput and render every frame. setStage loads
 * images and resets the shared static state on each switch, and setPhase steps the race through
 * countdown (2), running (3), finished (4) and out of lives (5). Lane 0 is the player and the
 * other lanes are computer runners moved by updateRunner. Track positions, depths and speeds carry
 * 4 fractional bits, so a shift right by 4 gives pixels. Obstacles come from the parallel tables
 * trackEvents and eventPositions, indexed by levelNo.
 */
import javax.microedition.lcdui.Graphics;

// Class : Level
// Extends : Modo

public final class Level extends Modo {

	/**
	 * Counts progress through a key sequence on the map screen (key 0 twice, key 1 twice, then
	 * keys 2,3,2,3). Reaching 8 resets it and calls setStage(1), which moves on to the next level.
	 */
	public static byte menuStep = 0;
	/**
	 * Zero means no overlay. Above zero, a dialog is open over the current stage. In stage 3, tick
	 * moves it from 1 to 2 to 3, and renderScene stops drawing the scene once it passes 2, leaving
	 * only the dialog.
	 */
	public static int subState;
	public static final byte stringBase = Main.stringCount;
	public static int stage;
	public static int frame;
	/**
	 * render draws nothing on the first call after this is cleared and then sets it, so the first
	 * frame after a stage change shows nothing from that stage.
	 */
	public static boolean painted = false;
	/**
	 * Opening transition: when above zero, tick counts it up and drops it back to 0 after 26, and
	 * render draws six black bands that shrink by 3 px per count.
	 */
	public static int flashTimer;
	/**
	 * Closing transition: input starts it at 1, tick counts it up and holds it at 31. Stages 4 to
	 * 6 leave once it passes 26. Stages 1 and 2 zero it every tick, so it never runs there.
	 */
	public static int fadeTimer;
	public static int subPhase;
	public static int phaseTimer;
	public static int endCounter;
	/**
	 * 0 is the eight-lane race and 2 is a single-lane run with timed text boxes. For any other
	 * value prepareLevel loads texts but never calls setStage.
	 */
	public static byte gameMode = 0;
	public static byte laneCount = 8;
	/**
	 * Per lane index into bounds: it becomes 1 once the current event is the finish line of the
	 * last lap. This widens both the speed cap and the hit range from 302 to 344.
	 */
	public static byte[] laneActive = new byte[8];
	/**
	 * Animation state per lane: 0 standing, 1 running, 2 jumping, 3 knocked back, 4 getting up, 5
	 * knocked out, 6 stopped for good. It also indexes runFrames, spriteIds and spriteIdsAlt.
	 */
	public static byte[] laneState = new byte[8];
	/**
	 * Queued state. The per-lane update writes here and copies it into laneState only at the end
	 * of that lane's pass, where laneFrame and the height in laneMotion[1] are also reset.
	 */
	public static byte[] nextState = new byte[8];
	/**
	 * Accumulates speedStep while running, and a new run frame starts each time it reaches 8000.
	 */
	public static int[] laneProgress = new int[8];
	public static byte[] laneFrame = new byte[8];
	/**
	 * Despite the name, this is each lane's forward speed per tick. It is added to laneX, clamped
	 * to bounds[1] = 344, and slowed by 5 per tick of friction.
	 */
	public static short[] runnerX = new short[8];
	/**
	 * Per-tick depth velocity added to laneY. Each tick after the add it decays by 42 toward zero,
	 * so a steering push of 86 moves the runner 44 + 2 = 46 units over the next ticks.
	 */
	public static short[] laneOffset = new short[8];
	public static byte[] lives = new byte[8];
	/**
	 * Number of the last event that hit this lane, so one obstacle takes at most one life from a
	 * runner that passes it on the wrong side.
	 */
	public static byte[] hitMark = new byte[8];
	/**
	 * Distance along the track in 1/16 px. Every lane starts at 647, and it is shifted back by a
	 * lap length when the player crosses a non-final finish line.
	 */
	public static int[] laneX = new int[8];
	/**
	 * Depth in 1/16 px, clamped into the 3200..5120 band. The value 4160 splits the band into the
	 * two halves that an event's height byte tests against.
	 */
	public static int[] laneY = new int[8];
	/**
	 * One plus the number of living runners ahead of lane 0, recomputed at the end of
	 * updateRunners.
	 */
	public static byte rank;
	/**
	 * When the player leads, this is the gap to the closest follower (zero or negative). When the
	 * player is last, it is the gap to the closest runner ahead. Otherwise it is 0. Rivals copy
	 * the player's higher speed below -120 and stop advancing at 252 or more.
	 */
	public static int leadGap;
	/**
	 * Starts at laneCount each rank pass and drops by one for each rival with no lives left.
	 */
	public byte aheadCount;
	public int idleTicks;
	public int speedStep;
	/**
	 * Set to 30 when the player loses a life. renderScene blinks the lost life icon and a message
	 * while counting it down to zero.
	 */
	public static byte boostTimer;
	/**
	 * Row 1 holds each rival's acceleration period in frames, kept between 4 and 12. A rival gains
	 * speed only while ms_iFrame modulo this period is below 2, so a larger period means slower
	 * acceleration.
	 */
	public static short[][] laneAnim = new short[2][8];
	/**
	 * Per lane: row 0 is vertical velocity, row 1 is height above the ground (negative means up),
	 * and row 2 is the player's jump charge from 0 to 107.
	 */
	public static int[][] laneMotion = new int[3][8];
	/**
	 * Row 0 holds depth keys and row 1 the lane numbers. renderScene refills and sorts them every
	 * frame to set the drawing order.
	 */
	public static int[][] sortOrder = new int[2][8];
	/**
	 * Speed cap and hit half-width: index 0 applies normally, and index 1 applies after the final
	 * finish line, picked through laneActive.
	 */
	public static final short[] bounds = {302, 344};
	public final int boundsSpan = bounds[1] - bounds[0];
	/**
	 * Player acceleration per tick: 48 * 344 = 16512, / 100 = 165, / 15 = 11 in integer steps.
	 */
	public final int stepSize = 48 * bounds[1] / 100 / 15;
	/**
	 * Body frame ids indexed by laneState then laneFrame. Every row must be long enough for the
	 * frames that state can reach.
	 */
	public final byte[][] runFrames = { {30}, {31, 32, 33, 34}, {35, 36, 37, 38, 39, 40}, {39, 40}, {41, 41, 41, 41, 41, 42}, {39, 40}, {43}};
	public final byte[][] spriteIds = { {44}, {45, 46, 47, 48}, {49, 50, 51, 52, 53, 54}, {53, 54}, {55, 55, 55, 55, 55, 56}, {57, 57}, {58}};
	public final byte[][] spriteIdsAlt = { {60}, {61, 62, 63, 64}, {65, 66, 67, 68, 69, 70}, {69, 70}, {71, 71, 71, 71, 71, 72}, {69, 70}, {59}};
	public static boolean passedOutsideLane;
	public static int scrollX;
	public static int scrollXPrev;
	public static int scrollOffset;
	public static int scrollY;
	/**
	 * Number of finish lines already crossed in this race. It runs up to segmentCount - 1, the
	 * last lap.
	 */
	public static byte segment;
	public static byte segmentCount = 2;
	/**
	 * Width of image 95. The ground and the lane strip repeat at this step, and it is also the
	 * height of the start and finish bars.
	 */
	public static final int tileSize = Overlay.spriteDefs[95][3];
	/**
	 * Per bgIndex, the base image id for each event type, so an event of type t uses
	 * palette[bgIndex][t] and the images just after it.
	 */
	public final short[][] palette = { {95, 111, 106, 101, 116, 121, 121}, {99, 111, 106, 101, 116, 121, 121}, {100, 136, 131, 126, 141, 146, 146}};
	public static final short[][] markerIds = { {6, 15}, {21, 15}, {22, 24}};
	public static byte variant;
	/**
	 * Per level: scenery id (17 to 20) and variant. Scenery minus 17 picks bgColors, scenery plus
	 * 74 is the sky image, 18 and 19 pick hintKind, 19 adds falling particles, and 20 changes
	 * palettes.
	 */
	public static final byte[][] levelTable = { {18, 0}, {18, 5}, {17, 3}, {19, 2}, {17, 4}, {17, 1}, {19, 0}, {17, 5}, {18, 3}, {18, 2}, {20, 4}, {17, 1}, {17, 0}, {17, 0}};
	public static final int[] bgColors = { 10660810, 12829892, 8752533, 16567058};
	public static byte bgIndex;
	public static byte hintKind;
	/**
	 * Per variant, image ids for the scenery rows. Entries 1 and 3 are the alternating hill tiles,
	 * and entry 4 is the bgIndex.
	 */
	public static final byte[][] rowMeta = { {25, 85, 50, 1, 0}, {26, 86, 51, 2, 0}, {27, 87, 52, 3, 1}, {28, 88, 53, 4, 0}, {29, 89, 54, 5, 2}, {30, 90, 55, 6, 0}};
	/**
	 * One entry per level. Its length of 13 defines the final level index (12), which is tested
	 * against in several places.
	 */
	public static final byte[] finishIds = { 37, 38, 39, 40, 41, 42, 37, 38, 39, 40, 41, 42, 43};
	public final short[] levelSprites = { 159, 160, 161, 162, 163, 164, 159, 160, 161, 162, 163, 164, 165};
	public final int[][] levelTitleIds = { {stringBase + 45}, {stringBase + 46}, {stringBase + 47}, {stringBase + 48}, {stringBase + 49}, {stringBase + 50}, {stringBase + 51}, {stringBase + 52}, {stringBase + 53}, {stringBase + 54}, {stringBase + 55}, {stringBase + 56}, {stringBase + 57}};
	public final int[][] bannerIds = { {stringBase + 109, stringBase + 110, stringBase + 111}};
	/**
	 * setStage(1) increments this before use, so prepareLevel's pendingChoice is one less than the
	 * level that gets played.
	 */
	public static byte levelNo = -1;
	public static short eventIndex;
	public static short eventSprite;
	/**
	 * Track length: the position of a level's last event, which is its finish line. The progress
	 * bar divides by it.
	 */
	public static int trackLength;
	/**
	 * Displayed distance: for level 0 the length is 129438, >> 4 = 8089, * 178 = 1439842, / 240 =
	 * 5999, / 870 = 6, and the stats card multiplies this by segmentCount.
	 */
	public static int lapDistance;
	/**
	 * Count of events, the finish excepted, that have a part of type 1 to 3 (the ones that knock a
	 * runner down). The stats card multiplies it by segmentCount.
	 */
	public static int hitCount;
	/**
	 * Per level, a list of events {first type, second type, height}. Each row opens with type 7
	 * (start line) and ends with type 6 (finish line). Types 1 to 3 knock a runner back, types 4
	 * and 5 only slow it, and the second part sits 409 units further on. Height 1 blocks the whole
	 * width, 0 the half below depth 4160, and 2 the half above it. The last row is the gameMode 2
	 * track.
	 */
	public static final byte[][][] trackEvents = { {{7, 0, 1}, {1, 0, 0}, {4, 1, 2}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {2, 0, 1}, {6, 0, 1}}, {{7, 0, 1}, {4, 1, 1}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {1, 5, 1}, {2, 0, 1}, {4, 5, 1}, {6, 0, 1}}, {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {2, 0, 1}, {1, 5, 1}, {2, 5, 1}, {4, 5, 1}, {1, 0, 0}, {1, 0, 2}, {6, 0, 1}}, {{7, 0, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {1, 0, 1}, {1, 0, 1}, {4, 5, 1}, {4, 5, 1}, {6, 0, 1}}, {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 5, 1}, {2, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 3, 2}, {6, 0, 1}}, {{7, 0, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {1, 5, 0}, {4, 5, 1}, {4, 2, 2}, {4, 5, 1}, {4, 1, 2}, {1, 2, 2}, {2, 5, 1}, {4, 5, 1}, {2, 5, 1}, {6, 0, 1}}, {{7, 0, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 0}, {4, 2, 2}, {4, 5, 1}, {4, 1, 0}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 2, 0}, {4, 3, 0}, {6, 0, 1}}, {{7, 0, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}}, {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 3, 1}, {4, 3, 1}, {6, 0, 1}}, {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2}, {4, 1, 2}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}}, {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {4, 3, 1}, {4, 5, 1}, {4, 2, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {4, 1, 2}, {4, 1, 2}, {4, 1, 2}, {6, 0, 1}}, {{7, 0, 1}, {4, 1, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 1, 1}, {4, 5, 1}, {1, 5, 2}, {2, 5, 1}, {3, 5, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {3, 5, 1}, {4, 5, 1}, {6, 0, 1}}, {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {1, 3, 2}, {4, 2, 1}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {3, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2}, {4, 2, 1}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 3, 0}, {6, 0, 1}}, {{7, 0, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {6, 0, 1}}};
	/**
	 * Track positions matching trackEvents entry for entry, so each row must keep the same length
	 * as its partner.
	 */
	public static final int[][] eventPositions = { {1078, 32359, 47460, 75505, 88449, 92764, 103550, 129438}, {1078, 30202, 45303, 60404, 64719, 86292, 103550, 107865, 140224}, {1078, 32359, 38831, 47460, 64719, 75505, 86292, 92764, 107865, 125123, 155325}, {1078, 28044, 36674, 53932, 73348, 75505, 97078, 101393, 114337, 125123, 131595, 135910, 161797}, {1078, 25887, 47460, 60404, 77662, 81977, 103550, 110022, 116494, 133752, 142382, 151011, 181213}, {1078, 37752, 43146, 60404, 71191, 75505, 107865, 112179, 125123, 135910, 146696, 151011, 170426, 202786}, {1078, 25887, 43146, 53932, 64719, 69033, 86292, 103550, 114337, 125123, 142382, 153168, 163955, 183370, 192000, 202786, 232988}, {1078, 32359, 43146, 53932, 60404, 81977, 103550, 114337, 120808, 151011, 163955, 187685, 196314, 226516}, {1078, 26966, 32359, 53932, 69033, 79820, 84134, 105707, 112179, 129438, 151011, 172584, 183370, 194157, 198471, 209258, 220044, 250247}, {1078, 21573, 43146, 53932, 64719, 71191, 86292, 97078, 129438, 151011, 155325, 163955, 168269, 200629, 211415, 222202, 232988, 267505}, {1078, 38831, 45303, 51775, 64719, 75505, 79820, 86292, 92764, 112179, 122966, 133752, 138067, 166112, 176898, 187685, 209258, 220044, 230831, 243775, 254561, 263191, 293393}, {1078, 21573, 43146, 64719, 71191, 86292, 97078, 107865, 116494, 133752, 138067, 161797, 167191, 194157, 200629, 215730, 226516, 237303, 248089, 258876, 269662, 280449, 286921, 319280}, {1078, 32359, 38831, 49617, 69033, 88449, 92764, 103550, 116494, 138067, 148853, 176898, 202786, 209258, 224359, 230831, 256719, 267505, 278292, 289078, 308494, 319280, 332224, 340853}, {1078, 161797, 183370, 204943, 226516, 269662}};
	/**
	 * Per event height, the image offsets stacked to draw one obstacle.
	 */
	public final byte[][] partFrames;
	public static final short sectionWidth = Overlay.spriteDefs[151][3];
	public static final short lineHeight = Overlay.spriteDefs[151][4];
	public static final short barY = (short) (lineHeight - 9);
	public final short[] partSprites;
	/**
	 * Index of the upcoming event shown in the warning panel. It moves on once that event is
	 * within 240 px of the camera, and rivals also steer by it.
	 */
	public static byte nextEvent;
	/**
	 * Starting depth per lane: (200 + 8 + 15 * i) << 4, which gives 3328 for
	 * lane 0 and 5008 for lane 7, both inside the 3200..5120 clamp.
	 */
	public static final int[] laneStartY = { (200 + laneCount + 120 / laneCount * 0) << 4, (200 + laneCount + 120 / laneCount * 1) << 4, (200 + laneCount + 120 / laneCount * 2) << 4, (200 + laneCount + 120 / laneCount * 3) << 4, (200 + laneCount + 120 / laneCount * 4) << 4, (200 + laneCount + 120 / laneCount * 5) << 4, (200 + laneCount + 120 / laneCount * 6) << 4, (200 + laneCount + 120 / laneCount * 7) << 4, (200 + laneCount + 120 / laneCount * 8) << 4};
	/**
	 * Screen x of a passing background figure. Java's remainder keeps the dividend's sign, so this
	 * lands in 1..479.
	 */
	public static int rivalX = 240 + GameCanvas.random.nextInt() % 240;
	/**
	 * Which of the variant's two figures to draw. setStage(3) and the respawn in renderScene set
	 * it to 0 or 1.
	 */
	public static int rivalLane = GameCanvas.random.nextInt() % 2;
	/**
	 * Pairs of image ids: entry 0 is loaded and entry 1 is drawn. rivalIndex gives two rows per
	 * variant.
	 */
	public static final short[][] rivalIds = { {44, 166}, {45, 167}, {46, 168}, {47, 169}, {48, 170}, {49, 171}};
	public static final byte[][] rivalIndex = { {4, 2}, {5, 0}, {2, 1}, {4, 3}, {3, 0}, {2, 1}};
	/**
	 * gameMode 2 script state: segIndex is the current text row, stageIndex is 0 before the run
	 * starts and 1 during it, segTimer counts frames, and segProgress counts reveal steps (two
	 * characters each).
	 */
	public byte segIndex;
	public byte stageIndex;
	public int segTimer;
	public int segProgress;
	/**
	 * Column numbers into a hitBoxes row, so the script code reads as start, end, x, y, w, h.
	 */
	public byte idxLeft;
	public byte idxWidth;
	public byte idxX;
	public byte idxY;
	public byte idxW;
	public byte idxH;
	/**
	 * Text ids per script stage, one list per segment. The last entry of a stage is shown when the
	 * run finishes.
	 */
	public final int[][][] dialogLines;
	/**
	 * Script timing. Stage 0 rows are {start, end, box x, y, w, h}, with times in units of 15
	 * frames and a zero box meaning no highlight. Stage 1 rows are {track position, length}, and
	 * the script pauses when scrollX passes the position.
	 */
	public final int[][][] hitBoxes;
	/**
	 * Top y of a text block. It is computed on a layout pass that draws zero characters, so the
	 * block is centred by its line count.
	 */
	public static int textX;
	public final int[] portraitIds;
	/**
	 * Per level: entry 0 is loaded for the map screen and entry 1 is drawn at its top.
	 */
	public static final short[][] briefingMapIds;
	/**
	 * Per level map route: {start image, end image, x1, y1, x2, y2}, with y measured from 30 px
	 * below the top of the screen.
	 */
	public final short[][] routes;
	/**
	 * Palette numbers indexed by menu selection. Row 0 is used with selectedChoices[1] and row 1 with
	 * selectedChoices[0]. Index 0 holds -1.
	 */
	public static final byte[][] teamFrameKeys;
	/**
	 * Indexed by event type: how high a jumping runner must be to clear it. The runner is hit
	 * while its height exceeds minus this, so type 1 needs 64 units, type 2 needs 194 and type 3
	 * needs 323.
	 */
	public static final int[] laneBaseY;
	/**
	 * Top y of the warning panel, which sits with its bottom at y = 260.
	 */
	public static final int barBaseY;
	/**
	 * Pause menu rows as text ids. Row 2 uses the two labels that prepareLevel builds at offsets
	 * 21 and 24.
	 */
	public static final byte[][] menuIcons;
	/**
	 * A fresh random number per rival per tick. Every random choice in updateRunner reads this one
	 * value.
	 */
	public int randomCache;
	public int tempOffset;

	static {
		briefingMapIds = new short[][] { {58, 180}, {57, 179}, {57, 179}, {58, 180}, {58, 180}, {56, 178}, {56, 178}, {57, 179}, {57, 179}, {58, 180}, {58, 180}, {56, 178}, {56, 178}};
		teamFrameKeys = new byte[][] { {-1, 6, 7, 8}, {-1, 9, 10, 11}};
		laneBaseY = new int[] { 0, 64, 194, 323, 0, 0, 0};
		barBaseY = 260 - lineHeight;
		menuIcons = new byte[][] { {(byte) (stringBase + 15)}, {(byte) (stringBase + 42)}, {(byte) (stringBase + 21), (byte) (stringBase + 24)}, {(byte) (stringBase + 8), (byte) (stringBase + 9)}, {(byte) (stringBase + 17)}};
	}

	public Level() {
		// Per event height, which parts to stack. The full-width height uses all five parts, and
		// the half heights use three.
		partFrames = new byte[][] { {0, 1, 4}, {0, 1, 2, 3, 4}, {0, 3, 4}};
		// Warning panel icon id per event type. Type 0 and types 6 and 7 have no icon.
		partSprites = new short[] { 0, 157, 156, 155, 154, 154, 0, 0};
		segIndex = 0;
		stageIndex = 0;
		segTimer = 0;
		segProgress = 0;
		idxLeft = 0;
		idxWidth = 1;
		idxX = 2;
		idxY = 3;
		idxW = 4;
		idxH = 5;
		dialogLines = new int[][][] { { {122 + stringBase}, {123 + stringBase}, {124 + stringBase}, {125 + stringBase}, {126 + stringBase}, {127 + stringBase}, {128 + stringBase}, {129 + stringBase}, {130 + stringBase}}, { {130 + stringBase}, {131 + stringBase}, {132 + stringBase}, {133 + stringBase}}};
		hitBoxes = new int[][][] { { {2, 6, 0, 0, 0, 0}, {7, 15, 12, 7, 174, 30}, {16, 24, 3, 39, 129, 16}, {24, 32, 3, 39, 129, 16}, {33, 41, 146, 39, 78, 16}, {41, 49, 146, 39, 78, 16}, {50, 58, 207, 11, 24, 26}, {59, 67, 0, 0, 0, 0}, {69, 77, 0, 0, 0, 0}}, { {10786, 8}, {53932, 8}, {97078, 8}, {269662, 8}}};
		portraitIds = new int[] { stringBase + 44, 24};
		routes = new short[][] { {181, 181, 110, 36, 110, 36}, {181, 184, 184, 51, 47, 51}, {184, 182, 47, 51, 215, 64}, {182, 183, 154, 51, 127, 72}, {183, 185, 127, 72, 98, 103}, {185, 186, 37, 88, 195, 77}, {186, 181, 195, 77, 58, 35}, {181, 184, 184, 51, 47, 51}, {184, 182, 47, 51, 215, 64}, {182, 183, 154, 51, 127, 72}, {183, 185, 127, 72, 98, 103}, {185, 186, 37, 88, 195, 77}, {186, 181, 195, 77, 58, 35}};
		int[][] randomOffsets = { {GameCanvas.random.nextInt() % 480 - 240, GameCanvas.random.nextInt() % 53},
				{GameCanvas.random.nextInt() % 480 - 240, GameCanvas.random.nextInt() % 53},
				{GameCanvas.random.nextInt() % 480 - 240, GameCanvas.random.nextInt() % 53},
				{GameCanvas.random.nextInt() % 480 - 240, GameCanvas.random.nextInt() % 53},
				{GameCanvas.random.nextInt() % 480 - 240, GameCanvas.random.nextInt() % 53}};
		randomCache = 0;
		tempOffset = 0;
	}

	/**
	 * Entry point for a level: reads the menu choice, loads the matching text file and opens stage
	 * 3 in gameMode 2 or stage 1 in gameMode 0.
	 */
	public final void init()
	{
		levelNo = GameMode.savedStage;
		painted = false;
		String fileName;
		int fileMode;
		if(gameMode == 2)
		{
			fileName = Main.languagePackPaths[GameMode.languageIndex];
			fileMode = 2;
		} else
		{
			fileName = Main.languagePackPaths[GameMode.languageIndex];
			fileMode = 1;
		}
		Main.localizedStrings = Main.Load1DStringArray(fileName, fileMode);
		// Builds the two pause menu option labels by prefixing text 7 to texts 0 and 1.
		// menuIcons[2] points at these slots.
		Main.localizedStrings[stringBase + 21] = Main.localizedStrings[stringBase + 7] + Main.localizedStrings[stringBase + 0];
		Main.localizedStrings[stringBase + 24] = Main.localizedStrings[stringBase + 7] + Main.localizedStrings[stringBase + 1];
		subState = 0;
		int nextStage;
		if(gameMode == 2)
		{
			nextStage = 3;
		} else if(gameMode != 0)
		{
			return;
		} else
		{
			nextStage = 1;
		}

		setStage(nextStage);

	}

	/**
	 * Switches stage: it loads images, music and text and resets the state the new stage reads.
	 * Exceptions are swallowed so that stage and frame are always updated, even if loading fails.
	 */
	private static void setStage(int newStage)
	{

		try
		{
			int i;
			fadeTimer = 0;
			switch(newStage)
			{
				case 1:
					GameCanvas.stopPlayer();
					GameCanvas.playTrack(1, 99);
					GameCanvas.leftEffect = 1;
					GameCanvas.rightEffect = 4;
					// Moves on to the next level. A value of -2, left by the end of a gameMode 2
					// run, becomes -1 and is clamped to 0, so normal play starts at level 0.
					++levelNo;
					if(levelNo < 0)
					{
						levelNo = 0;
					}

					GameMode.countdown = 0;
					variant = levelTable[levelNo][1];
					bgIndex = rowMeta[variant][4];
					segmentCount = 2;
					hintKind = 0;
					if(levelTable[levelNo][0] == 18)
					{
						hintKind = 1;
					} else if(levelTable[levelNo][0] == 19)
					{
						hintKind = 2;
					}

					Overlay.markUsed(new short[] {62, 3, 5, 23, 35, 60, 61, briefingMapIds[levelNo][0]});
					Overlay.releaseUnused();
					Main.setTargetFps(10);
					textX = 0;
					// Starts the opening band transition for the map screen.
					++flashTimer;
					break;
				case 2:
					GameCanvas.leftEffect = 1;
					GameCanvas.rightEffect = 4;
					trackLength = eventPositions[levelNo][eventPositions[levelNo].length - 1];
					// Converts the track length into the distance shown on the stats card (worked
					// example at lapDistance).
					lapDistance = (trackLength >> 4) * 178 / 240 / 870;
					hitCount = 0;

					// Stops one short of the end, so the finish line is never counted.
					for(i = 0; i < trackEvents[levelNo].length - 1; ++i)
					{
						if(trackEvents[levelNo][i][0] == 1 || trackEvents[levelNo][i][0] == 2 || trackEvents[levelNo][i][0] == 3 || trackEvents[levelNo][i][1] == 1 || trackEvents[levelNo][i][1] == 2 || trackEvents[levelNo][i][1] == 3)
						{
							++hitCount;
						}
					}

					Overlay.markUsed(new short[]{62, 5, 23, 35, 65, (short)finishIds[levelNo]});
					Overlay.releaseUnused();
					Main.setTargetFps(10);
					break;
				case 3:
					GameCanvas.stopPlayer();
					// Reseeded here so each race gets a new sequence for rivals, particles and
					// background figures.
					GameCanvas.random.setSeed(System.currentTimeMillis());
					Overlay.showProgress = true;
					laneCount = 8;
					if(gameMode == 2)
					{
						laneCount = 1;
						segmentCount = 1;
						// gameMode 2 always plays the last trackEvents row, in one lane and over
						// one lap.
						levelNo = (byte)(trackEvents.length - 1);
						trackLength = eventPositions[levelNo][eventPositions[levelNo].length - 1];
					}

					GameCanvas.leftEffect = 0;
					GameCanvas.rightEffect = 4;
					if(gameMode == 0)
					{
						Overlay.markUsed(new short[]{2, 5, 11, 12, 13, 14, 16, 23, markerIds[bgIndex][0], markerIds[bgIndex][1], (short)levelTable[levelNo][0], (short)rowMeta[variant][0], (short)rowMeta[variant][2], 31, 32, 33, 34, rivalIds[rivalIndex[variant][0]][0], rivalIds[rivalIndex[variant][1]][0]});
						// Chooses three palettes for resource 12. The first is the player's
						// selection and the other two are rotated by level, so the set changes
						// from level to level. For example, selection 1 on level 0 gives table
						// entries 1, (1+5)%4 = 2 and (1+6)%4 = 3.
						byte first = teamFrameKeys[0][GameMode.selectedChoices[1]];
						byte second = teamFrameKeys[0][(GameMode.selectedChoices[1] + 4 + 1 + levelNo) % 4];
						byte third = teamFrameKeys[0][(GameMode.selectedChoices[1] + 4 + 2 + levelNo) % 4];
						byte firstAlt = teamFrameKeys[1][GameMode.selectedChoices[0]];
						byte secondAlt = teamFrameKeys[1][(GameMode.selectedChoices[0] + 4 + 1 + levelNo) % 4];
						byte thirdAlt = teamFrameKeys[1][(GameMode.selectedChoices[0] + 4 + 2 + levelNo) % 4];
						// If the rotation lands on the player's own entry, a fixed offset is used
						// instead, so the second and third palettes differ from the first.
						if(second == first)
						{
							second = teamFrameKeys[0][(GameMode.selectedChoices[1] + 4 + 3) % 4];
							secondAlt = teamFrameKeys[1][(GameMode.selectedChoices[0] + 4 + 3) % 4];
						}

						if(third == first)
						{
							third = teamFrameKeys[0][(GameMode.selectedChoices[1] + 4 + 2) % 4];
							thirdAlt = teamFrameKeys[1][(GameMode.selectedChoices[0] + 4 + 2) % 4];
						}

						Overlay.setFrameKeys(12, new byte[]{first, second, third});
						Overlay.setFrameKeys(13, new byte[]{firstAlt, secondAlt, thirdAlt});
						if(levelTable[levelNo][0] == 20)
						{
							Overlay.setFrameKeys(rowMeta[variant][0], new byte[]{14});
							Overlay.setFrameKeys(rowMeta[variant][2], new byte[]{14});
							Overlay.setFrameKeys(markerIds[bgIndex][0], new byte[]{15});
						}
					} else if(gameMode == 2)
					{
						GameCanvas.leftEffect = 3;
						Overlay.markUsed(new short[]{2, 5, 12, 13, 14, 16, 23, 60, 61, markerIds[bgIndex][0], markerIds[bgIndex][1], (short)levelTable[levelNo][0], (short)rowMeta[variant][0], (short)rowMeta[variant][2], 31, 32, 33, 34, rivalIds[rivalIndex[variant][0]][0], rivalIds[rivalIndex[variant][1]][0]});
						Overlay.setFrameKeys(12, new byte[]{teamFrameKeys[0][GameMode.selectedChoices[1]]});
						Overlay.setFrameKeys(13, new byte[]{teamFrameKeys[1][GameMode.selectedChoices[0]]});
					}

					Overlay.releaseUnused();
					Main.setTargetFps(15);
					rivalX = 240 + GameCanvas.random.nextInt() % 240;
					rivalLane = 0;
					// A remainder below 2 picks the second figure. Negative remainders also pass
					// this test.
					if(GameCanvas.random.nextInt() % 6 < 2)
					{
						rivalLane = 1;
					}

					// Resets every lane to the start line, at its own depth, standing, with three
					// lives and no height or charge. sortOrder[1] starts in reverse lane order.
					for(i = 0; i < laneCount; ++i)
					{
						laneX[i] = 647;
						laneY[i] = laneStartY[i];
						laneState[i] = nextState[i] = 0;
						runnerX[i] = 0;
						laneFrame[i] = 0;
						sortOrder[0][i] = laneY[i];
						sortOrder[1][i] = laneCount - i - 1;
						lives[i] = 3;
						laneMotion[0][i] = laneMotion[1][i] = laneMotion[2][i] = 0;
						laneAnim[0][i] = 10;
						laneAnim[1][i] = laneAnim[0][i];
						hitMark[i] = 0;
					}

					eventIndex = 0;
					nextEvent = 1;
					boostTimer = 0;
					endCounter = 0;
					segment = 0;
					if(gameMode == 2)
					{
						// 5781 is above the 5120 depth cap, so the first updateRunners pass pulls
						// the single runner to the bottom edge.
						laneY[0] = 5781;
					}

					scrollOffset = 0;
					scrollY = 0;
					scrollX = scrollXPrev = 0;
					if(levelTable[levelNo][0] == 19)
					{
						// Spreads particles down the whole screen in 8 px steps so the scenery 19
						// effect is already in place on the first frame.
						for(i = 0; i < 320; i = i + 8)
						{
							Overlay.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 240, i, (byte)0, (byte)20, (byte)0, (byte)0, (byte)1, (byte)4, (byte)12, 12961478);
							Overlay.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 240, i, (byte)0, (byte)18, (byte)0, (byte)0, (byte)1, (byte)3, (byte)12, 12632319);
						}
					}

					// Starts the 45-frame countdown.
					setPhase(2);
					break;
				case 4:

					GameCanvas.leftEffect = 1;
					GameCanvas.rightEffect = 0;
					GameCanvas.stopPlayer();
					GameCanvas.playTrack(2, 1);
					if(levelNo == finishIds.length - 1)
					{
						Overlay.markUsed(new short[]{2, 5, 23, 36, 1, 60, 61});
					} else
					{
						Overlay.markUsed(new short[]{2, 5, 23, 35, 36, 60, 61});
					}

					Overlay.releaseUnused();

					try
					{
						// Builds the result text: player names, then a phrase for lives left (3,
						// 2, or fewer), then a phrase for the variant or the final level. A rank
						// of 2 replaces all of it with a single text.
						Main.localizedStrings[24] = GameMode.playerNames[0] + Main.localizedStrings[stringBase + 98] + GameMode.playerNames[1];
						if(lives[0] == 3)
						{
							Main.localizedStrings[24] = Main.localizedStrings[24] + Main.localizedStrings[stringBase + 99];
						} else if(lives[0] == 2)
						{
							Main.localizedStrings[24] = Main.localizedStrings[24] + Main.localizedStrings[stringBase + 100];
						} else
						{
							Main.localizedStrings[24] = Main.localizedStrings[24] + Main.localizedStrings[stringBase + 101];
						}

						if(levelNo == finishIds.length - 1)
						{
							Main.localizedStrings[24] = Main.localizedStrings[24] + Main.localizedStrings[stringBase + 143];
						} else
						{
							Main.localizedStrings[24] = Main.localizedStrings[24] + Main.localizedStrings[stringBase + 137 + variant];
						}

						if(rank == 2)
						{
							Main.localizedStrings[24] = Main.localizedStrings[stringBase + 136];
						}
					} catch (Exception ignored)
					{
					}

					Main.setTargetFps(10);
					// Progress is saved after every level except the final one.
					if(levelNo < finishIds.length - 1)
					{
						Main.saveGameData(0);
					}
					break;
				case 5:
					GameCanvas.leftEffect = 1;
					GameCanvas.rightEffect = 0;
					GameCanvas.stopPlayer();
					GameCanvas.playTrack(3, 1);
					Overlay.markUsed(new short[]{2, 5, 23, 36, 60, 61});
					Overlay.releaseUnused();

					try
					{
						Main.localizedStrings[24] = GameMode.playerNames[0] + Main.localizedStrings[stringBase + 98] + GameMode.playerNames[1] + Main.localizedStrings[stringBase + 102];
						if(levelNo == finishIds.length - 1)
						{
							Main.localizedStrings[24] = Main.localizedStrings[24] + Main.localizedStrings[stringBase + 143];
						} else
						{
							Main.localizedStrings[24] = Main.localizedStrings[24] + Main.localizedStrings[stringBase + 137 + variant];
						}
					} catch (Exception ignored)
					{
					}

					Main.setTargetFps(10);
					break;
				case 6:
					GameCanvas.leftEffect = 1;
					GameCanvas.rightEffect = 0;
					Overlay.markUsed(new short[]{5, 23, 35, 59});
					Overlay.setFrameKeys(59, new byte[]{-1, 17});
					Overlay.releaseUnused();

					for(i = 0; i < 320; i = i + 3)
					{
						// Colour channels are each 100 + |r % 155|, which keeps every channel in
						// 100..254.
						Overlay.addParticle(120 + GameCanvas.random.nextInt() % 120, i + (-5 + GameCanvas.random.nextInt() % 10), (byte)(GameCanvas.random.nextInt() % 2), (byte)5, (byte)0, (byte)0, (byte)2, (byte)2, (byte)69, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
					}

					Main.setTargetFps(10);
					textX = 0;
					++flashTimer;
					break;
				default:
					break;
			}
		} catch (Exception ignored)
		{
		}

		stage = newStage;
		frame = 0;
	}

	/**
	 * Enters a race sub-phase. phaseTimer restarts at 0 and updateRunners increments it before
	 * reading it, so the first tick of a phase sees 1.
	 */
	private static void setPhase(int newPhase) {
		subPhase = newPhase;
		phaseTimer = 0;
	}

	/**
	 * Per-frame logic. Stage 3 does all its work in updateRunners, and the other stages only count
	 * frames and wait for a fade to finish.
	 */
	public final void update() {
		++frame;
		++idleTicks;

		switch(stage)
		{
		case 1:
		case 2:
		// While a dialog is open on stages 1 and 2, this undoes the increment above so the reveal
		// of the text underneath pauses.
		if (subState > 0) {
			--frame;
		}

		fadeTimer = 0;
		break;
		case 3:
		if (subState == 0) {
			this.updateRunners();
		} else if (subState == 1 || subState == 2) {
			// The scene is drawn for two more frames under a new overlay. After that, renderScene
			// draws only the dialog.
			++subState;
		}
		break;
		case 4:
		if (fadeTimer > 26) {
			// After a good result the fade leads to the next level's map, or to the ending on the
			// final level.
			setStage(levelNo == levelSprites.length - 1 ? 6 : 1);
			painted = false;
		}
		break;
		case 5:
		if (frame == 99999999) {
			OptionMenu.initMenu(GameMode.stateOptionIds[7], Main.localizedStrings[stringBase + 16], (short)120, (short)240, 0);
		}

		if (fadeTimer > 26) {
			Overlay.showProgress = true;
			GameMode menu = new GameMode(4);
			Main.StartMode(menu);
		}
		break;
		case 6:
		// Starts the fade once the text scrolled in render has passed: 50 frames of delay, 320 px
		// of screen, then 40 per line plus one.
		if (frame - 50 - 320 > 40 * (Overlay.lineCount + 1) && fadeTimer == 0) {
			++fadeTimer;
		}

		if (fadeTimer > 26) {
			Overlay.showProgress = true;
			GameMode menu = new GameMode(4);
			Main.StartMode(menu);
		}
		break;
		default:
		break;
		}

		if (flashTimer > 0) {
			++flashTimer;
			if (flashTimer > 26) {
				flashTimer = 0;
			}
		}

		if (fadeTimer > 0) {
			++fadeTimer;
			// The fade holds at 31 until a stage change replaces it.
			if (fadeTimer > 31) {
				--fadeTimer;
			}
		}

	}

	/**
	 * One race tick. It first handles the current sub-phase, then for each lane moves it, runs its
	 * state machine, takes input or AI, tests nearby events and applies friction, and finally
	 * updates the rank. Lane 0 always goes first, and the scroll is derived from its speed.
	 */
	private void updateRunners() {

		++phaseTimer;
		switch(subPhase)
		{
		case 2:
		// In gameMode 2 the countdown is held while script stage 0 plays. The run begins only
		// after segTimer passes the last row's end time, for example 77 * 15 = 1155 frames.
		if (gameMode == 2 && stageIndex == 0) {
			--phaseTimer;
			++segTimer;
			if (segTimer > hitBoxes[stageIndex][segIndex][idxWidth] * 15 && segIndex >= hitBoxes[stageIndex].length - 1) {
				segIndex = 0;
				segProgress = 0;
				segTimer = 0;
				++stageIndex;
				GameCanvas.leftEffect = 0;
			}
			break;
		}

		if (phaseTimer > 45) {
			setPhase(3);
		}
		break;
		case 3:
		if (gameMode == 2) {
			// Opens the next script text when the camera passes its track position.
			if (segIndex < hitBoxes[stageIndex].length - 1 && scrollX > hitBoxes[stageIndex][segIndex + 1][idxLeft]) {
				++segIndex;
				segProgress = 0;
				segTimer = 0;
			}

			// While a script text is showing, the whole race freezes (no movement at all) until
			// handleInput clears segProgress.
			if (segProgress > 0) {
				GameCanvas.leftEffect = 1;
				return;
			}
		}

		if (rank == 1) {
			leadGap = laneX[1] - laneX[0];

			for(int other = 2; other < laneCount; ++other)
			{
				if (laneX[other] - laneX[0] > leadGap) {
					leadGap = laneX[other] - laneX[0];
				}
			}

			leadGap >>= 4;
		} else if (rank == laneCount) {
			leadGap = laneX[1] - laneX[0];

			for(int other = 2; other < laneCount; ++other)
			{
				if (laneX[other] - laneX[0] < leadGap) {
					leadGap = laneX[other] - laneX[0];
				}
			}

			leadGap >>= 4;
		} else {
			leadGap = 0;
		}
		break;
		case 4:
		int extraDelay = 0;
		if (gameMode == 2) {
			extraDelay = 45;
		}

		// Waits 45 frames after the finish, or 90 in gameMode 2, before leaving the race.
		if (phaseTimer > 45 + extraDelay) {
			int nextStage;
			if (gameMode == 2) {
				// The gameMode 2 run hands over to normal play: it reloads the text file in mode
				// 1, prefixes text 7 to entries 21 to 24, and sets levelNo to -2 so that
				// setStage(1) lands on level 0.
				gameMode = 0;
				levelNo = -2;
				Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[GameMode.languageIndex], 1);

				for(int k = 0; k < 4; ++k)
				{
					String text = Main.localizedStrings[stringBase + 21 + k];
					Main.localizedStrings[stringBase + 21 + k] = Main.localizedStrings[stringBase + 7] + text;
				}

				nextStage = 1;
			} else {
				// Picks the result screen: the final level needs first place for stage 4, and
				// other levels accept first or second.
				nextStage = levelNo == levelSprites.length - 1 ? (rank == 1 ? 4 : 5) : (rank < 3 ? 4 : 5);
			}

			setStage(nextStage);
		}
		break;
		case 5:
		if (phaseTimer > 60 && gameMode == 0) {
			setStage(5);
		}
		break;
		default:
		break;
		}

		// Leaves scrollX at the sum of the player's speeds before this tick, while scrollXPrev
		// already includes this tick. The camera therefore trails lane 0 by one tick's speed, and
		// the player keeps a fixed screen position.
		scrollX = scrollXPrev;
		scrollX += runnerX[0];
		scrollXPrev = scrollX;
		scrollX -= runnerX[0];
		// Lifts the view by a quarter of the player's jump height.
		scrollY = -(laneMotion[1][0] / 4);

		int lane;
		for(lane = 0; lane < laneCount; ++lane)
		{
			laneActive[lane] = 0;
			// Applies to every lane once the last lap's finish line is the current event, raising
			// the caps and the hit range to bounds[1].
			if (eventIndex >= trackEvents[levelNo].length || trackEvents[levelNo][eventIndex][0] == 6 && segment == segmentCount - 1) {
				laneActive[lane] = 1;
			}

			// rivals far behind take the player's speed when it is higher; far ahead they wait
			if (lane == 0) {
				laneX[lane] += runnerX[lane];
			} else if (leadGap < -120) {
				if (runnerX[0] > runnerX[lane]) {
					laneX[lane] += runnerX[0];
				} else {
					laneX[lane] += runnerX[lane];
				}
			} else if (leadGap < 252) {
				laneX[lane] += runnerX[lane];
			}

			// Steering moves depth, and the result is then clamped into the 3200..5120 band.
			laneY[lane] += laneOffset[lane];
			if (laneY[lane] > 5120) {
				laneY[lane] = 5120;
			}

			if (laneY[lane] < 3200 + scrollY) {
				laneY[lane] = 3200;
			}

			switch(laneState[lane])
			{
				case 0:
					if (runnerX[lane] > 0) {
						nextState[lane] = 1;
					}

					laneMotion[0][lane] = laneMotion[2][lane] = 0;
					break;
				case 1:
					// Frame rate follows speed: at 172 the step is 8000 * 172 / 344 = 4000, so a
					// new frame starts every second tick, and at 344 one starts every tick.
					speedStep = 8000 * runnerX[lane] / bounds[1];

					laneProgress[lane] += speedStep;
					if (laneProgress[lane] >= 8000) {
						++laneFrame[lane];
						laneProgress[lane] = 0;

						if (laneFrame[lane] > runFrames[laneState[lane]].length - 1)
						{
							laneFrame[lane] = 0;
						}
					}

					if (runnerX[lane] == 0) {
						nextState[lane] = 0;
					}
					break;
				case 2:
					// Gravity adds 20 to velocity each tick, and height moves by twice the
					// velocity. For example, a start velocity of -61 gives heights -82, -124,
					// -126, -88 and -10, and the runner lands on the next tick.
					laneMotion[0][lane] += 20;
					laneMotion[1][lane] += laneMotion[0][lane] * 30 / 15;
					if (laneMotion[0][lane] < -60) {
						laneFrame[lane] = 0;
					} else if (laneMotion[0][lane] < -40) {
						laneFrame[lane] = 1;
					} else if (laneMotion[0][lane] < 20) {
						laneFrame[lane] = 2;
					} else if (laneMotion[0][lane] > 0) {
						laneFrame[lane] = 3;
					} else if (laneMotion[0][lane] > 20) {
						laneFrame[lane] = 4;
					} else if (laneMotion[0][lane] > 60) {
						laneFrame[lane] = 5;
					}

					// Landing ends the jump and queues the return to running.
					if (laneMotion[1][lane] > 0) {
						++laneFrame[lane];
						laneMotion[1][lane] = 0;
						nextState[lane] = 1;
					}
					break;
				case 3:
					laneMotion[0][lane] += 20;
					// Height is integrated twice per tick here, so a knockback falls twice as fast
					// as a jump.
					laneMotion[1][lane] += laneMotion[0][lane] * 30 / 15;
					laneFrame[lane] = (byte)(laneMotion[0][lane] < 0 ? 0 : 1);
					laneMotion[1][lane] += laneMotion[0][lane] * 30 / 15;
					if (laneMotion[1][lane] > 0) {
						laneMotion[1][lane] = 0;
						runnerX[lane] = 0;
						nextState[lane] = 4;
						// A runner with no lives left stays down for good. For the player this
						// also starts the out-of-lives phase.
						if (lives[lane] < 1) {
							nextState[lane] = 6;
							if (lane == 0) {
								setPhase(5);
							}
						}
					}
					break;
				case 4:
					++laneFrame[lane];
					if (laneFrame[lane] > runFrames[laneState[lane]].length - 1)
					{
						nextState[lane] = 0;
						// Once the getting-up frames are done, the runner stands and gets a
						// restart speed of 302 / 4 = 75.
						runnerX[lane] = (short)(bounds[0] / 4);
						laneMotion[2][lane] = laneMotion[0][lane] = laneMotion[1][lane] = 0;
					}
					break;
				case 5:
					laneMotion[0][lane] += 20;
					laneMotion[1][lane] += laneMotion[0][lane] * 30 / 15;
					laneFrame[lane] = (byte)(laneMotion[0][lane] < 0 ? 0 : 1);
					laneMotion[1][lane] += laneMotion[0][lane] * 30 / 15;
					if (laneMotion[1][lane] > 0) {
						laneMotion[1][lane] = 0;
						runnerX[lane] = 0;
						nextState[lane] = 6;
						if (lane == 0) {
							setPhase(5);
						}
					}
					break;
				default:
					break;
			}

			if (lane == 0) {
				applyPlayerInput();
				if ((subPhase == 3 || subPhase == 4) && (laneState[0] == 0 || laneState[0] == 1)) {
					// During running and finish phases the player speeds up by stepSize (11) per
					// tick up to the current cap, while standing or running.
					if (runnerX[0] <= bounds[laneActive[0]]) {
						runnerX[0] += stepSize;
					}

					if (runnerX[0] > bounds[laneActive[0]]) {
						runnerX[0] = bounds[laneActive[0]];
					}
				}
			} else {
				updateRunner(lane);
			}

			if (eventIndex < trackEvents[levelNo].length) {
				// Tests every event from eventIndex up to 290 px ahead of the camera against this
				// lane. A second part is tested 409 units (about 25 px) further on.
				for(int event = eventIndex; event < trackEvents[levelNo].length && eventPositions[levelNo][event] >> 4 <= (scrollX >> 4) + 240 + 50; ++event) {
					checkHit(lane, trackEvents[levelNo][event][0], eventPositions[levelNo][event], trackEvents[levelNo][event][2], event);
					if (trackEvents[levelNo][event][1] != 0) {
						checkHit(lane, trackEvents[levelNo][event][1], eventPositions[levelNo][event] + 409, trackEvents[levelNo][event][2], event);
					}
				}

				// Drops events that are more than 1200 units (75 px) behind the camera. This is
				// inside the lane loop, so eventIndex can step once per lane in one tick.
				if (eventPositions[levelNo][eventIndex] < scrollX - 1200) {
					++eventIndex;
				}

			}

			if (subPhase == 3 || subPhase == 4) {
				if (runnerX[lane] < 0) {
					runnerX[lane] = 0;
				}

				if (laneState[lane] == 1 && runnerX[lane] > 0) {
					// Friction of 5 per tick. A rival ahead of the player and faster than 302 also
					// loses speed / 180 more, so at 330 it loses 6.
					runnerX[lane] = (short)(lane == 0 ? runnerX[lane] - 5 : (runnerX[lane] > bounds[0] && laneX[lane] > laneX[0] ? runnerX[lane] - (5 + runnerX[lane] / 180) : runnerX[lane] - 5));
				}
			} else if (subPhase == 5 && runnerX[lane] > bounds[1] / 3) {
				runnerX[lane] = (short)(runnerX[lane] - 5);
			}

			if (laneOffset[lane] > 0) {
				laneOffset[lane] -= 42;
				if (laneOffset[lane] < 0) {
					laneOffset[lane] = 0;
				}
			}

			if (laneOffset[lane] < 0) {
				laneOffset[lane] += 42;
				if (laneOffset[lane] > 0) {
					laneOffset[lane] = 0;
				}
			}

			if (runnerX[lane] > bounds[1]) {
				runnerX[lane] = bounds[1];
			}

			if (laneState[lane] != nextState[lane]) {
				laneState[lane] = nextState[lane];
				laneFrame[lane] = 0;
				laneMotion[1][lane] = 0;
			}
		}

		// During the countdown and the run, rank is rebuilt from scratch: lane 0 resets the
		// counters, then each living runner ahead adds one.
		if (subPhase == 2 || subPhase == 3 || subPhase == 4 && phaseTimer == 0) {
			for(lane = 0; lane < laneCount; ++lane)
			{
				if (lane == 0) {
					rank = 1;
					aheadCount = laneCount;
				}

				if (lives[lane] > 0) {
					if (laneX[lane] > laneX[0]) {
						++rank;
					}
				} else if (lane != 0) {
					--aheadCount;
				}
			}
		}

	}

	/**
	 * Resolves one event part for one lane when the lane is within the hit half-width (302 or 344
	 * units) of it. type is the part's kind, position its track position, height its byte, and
	 * eventNo its index, used to avoid repeat hits.
	 */
	private static void checkHit(int lane, int type, int position, int height, int eventNo) {
		if (Math.abs(laneX[lane] - position) <= bounds[laneActive[lane]]) {
			if (type == 6) {
				hitMark[lane] = 0;
			}

			// The player reaching a non-final finish line wraps the lap: the camera and every lane
			// move back by (position - 1078), the distance from this line to the start line, and
			// event scanning restarts at 0.
			if (type == 6 && lane == 0) {
				if (segment < segmentCount - 1) {
					scrollOffset = scrollX;
					scrollX -= position - eventPositions[0][0];
					scrollX += runnerX[0];
					scrollXPrev = scrollX;
					scrollX -= runnerX[0];

					for(int other = 0; other < laneCount; ++other)
					{
						laneX[other] -= position - eventPositions[0][0];
					}

					eventIndex = 0;
					nextEvent = 1;
					++segment;
				} else {
					setPhase(4);
				}
			}

			if (type != 7 && type != 6) {
				// The height byte matches when the event blocks the whole width or the lane is in
				// the half that the event occupies.
				if (height == 1 || height == 0 && laneY[lane] < 4160 || height == 2 && laneY[lane] > 4160) {
					if (laneState[lane] == 1) {
						// A running lane hits type 1 to 3 parts and is knocked back to speed 172
						// with velocity -86. Only lane 0 loses a life here, so rivals are always
						// sent to state 3.
						if (type != 4 && type != 5) {
							if (lane == 0) {
								--lives[lane];
								boostTimer = 30;
								passedOutsideLane = false;
								GameCanvas.playTrack(4, 1);
								GameCanvas.vibrate(100);
							}

							nextState[lane] = (byte)(lives[lane] <= 0 ? 5 : 3);

							laneMotion[2][lane] = 0;
							laneMotion[0][lane] = -86;
							runnerX[lane] = 172;
							hitMark[lane] = (byte)eventNo;
						} else {
							// Type 4 and 5 parts only slow a running lane by an eighth, for
							// example from 344 to 301.
							runnerX[lane] -= runnerX[lane] / 8;
						}
					} else if (laneState[lane] == 2 && type != 4 && type != 5 && laneMotion[1][lane] > -laneBaseY[type]) {
						if (lane == 0) {
							--lives[lane];
							boostTimer = 30;
							passedOutsideLane = false;
							GameCanvas.playTrack(4, 1);
							GameCanvas.vibrate(100);
						}

						nextState[lane] = (byte)(lives[lane] <= 0 ? 5 : 3);

						laneMotion[2][lane] = 0;
						laneMotion[0][lane] = -86;
						runnerX[lane] = 172;
						hitMark[lane] = (byte)eventNo;
					}
				} else if (hitMark[lane] < eventNo && laneX[lane] > position) {
					hitMark[lane] = (byte)eventNo;
					if (lane == 0) {
						--lives[lane];
						boostTimer = 30;
						passedOutsideLane = true;
						if (lives[0] < 1) {
							setPhase(5);
						}
					}
				}

			}
		}
	}

	/**
	 * Draws the current stage, then the opening and closing bands on top of it.
	 */
	public final void paint(Graphics g) {
		if (painted) {

			switch (stage) {

				case 1:
					if (subState == 0) {
						Overlay.drawSprite(12, 0, 0, 0);
						// The final level shows the variant's text followed by its own title,
						// while other levels show their number and the variant name.
						Overlay.drawText(g, 0, levelNo == levelSprites.length - 1 ? Main.localizedStrings[stringBase + 104 + variant] + Main.localizedStrings[stringBase + 74] + " - " + Main.localizedStrings[15] : Main.localizedStrings[stringBase + 74] + (levelNo + 1) + " - " + Main.localizedStrings[stringBase + 65 + variant], 120, 14, 0, 17);
						Overlay.drawSprite(briefingMapIds[levelNo][1], 0, 30, 0);

						// animated dotted route between the two map markers (Bresenham)
						int x1 = routes[levelNo][2];
						int x2 = routes[levelNo][4];

						int y1 = routes[levelNo][3];
						int y2 = routes[levelNo][5];

						int dx = x2 - x1;
						int dy = y2 - y1;

						int y = y1;
						int x = x1;
						int error = 0;
						int stepX = 1;
						int stepY = 1;

						if (dx < 0) { stepX = -1; dx = -dx; }
						if (y2 < y1) { stepY = -1; dy = -dy; }
						if (dx > dy) {
							for (int pixel = 0; pixel < dx; pixel++) {
								int col = ((frame * 5 + dx - pixel) * 10) % 510;
								g.setColor(0xff, col > 254 ? 510 - col : 0, col > 254 ? 510 - col : 0);
								// Every third pixel gets a dot, and level 0 has no route to draw.
								if (pixel % 3 == 0 && levelNo != 0)
									g.fillRect(x1 + pixel * stepX, y + 30, 2, 2);
								error += dy;
								if (error << 1 >= dx) {
									y += stepY;
									error -= dx;
								}
							}
						} else {
							for (int pixel = 0; pixel <= dy; pixel++) {
								int col = ((frame * 5 + dy - pixel) * 10) % 510;
								g.setColor(0xff, col > 254 ? 510 - col : 0, col > 254 ? 510 - col : 0);
								if (pixel % 3 == 0 && levelNo != 0)
									g.fillRect(x, y1 + pixel * stepY + 30, 2, 2);
								error += dx;
								if (error << 1 >= dy) {
									x += stepX;
									error -= dy;
								}
							}
						}

						g.fillRect(routes[levelNo][4]-2, routes[levelNo][5]+30-2, 5, 5);
						g.fillRect(routes[levelNo][4]-1, routes[levelNo][5]+30-3, 3, 7);
						g.fillRect(routes[levelNo][4]-3, routes[levelNo][5]+30-1, 7, 3);
						// The endpoint lower on the screen is drawn last, so it overlaps the other
						// one.
						if (routes[levelNo][3] > routes[levelNo][5]) {
							Overlay.drawSprite(routes[levelNo][1], routes[levelNo][4], routes[levelNo][5] + 30, 0);
							Overlay.drawSprite(routes[levelNo][0], routes[levelNo][2], routes[levelNo][3] + 30, 0);
						} else {
							Overlay.drawSprite(routes[levelNo][0], routes[levelNo][2], routes[levelNo][3] + 30, 0);
							Overlay.drawSprite(routes[levelNo][1], routes[levelNo][4], routes[levelNo][5] + 30, 0);
						}

						byte margin = 7;
						int boxY = 30 + (Overlay.spriteDefs[briefingMapIds[levelNo][1]][4] + margin);
						int boxHeight = 320 - (boxY + 15);
						OptionMenu.drawHighlight(g, boxY, boxHeight);
						// Until frame 26 this is a layout pass that shows no characters and
						// centres textX: boxY + boxHeight / 2 - lineCount * 8. After that, two
						// characters appear per frame.
						if (frame - 26 > 0) {
							Overlay.drawLines(g, 1, levelTitleIds[levelNo], 7, textX, 144, 16, 0, (frame - 26) * 2);
						} else {
							Overlay.drawLines(g, 1, levelTitleIds[levelNo], 7, textX, 144, 16, 0, 0);
							textX = boxY + boxHeight / 2 - Overlay.lineCount * 16 / 2;
						}

						int iconY = 320 - Overlay.spriteDefs[187][4];
						int iconX = 240 - Overlay.spriteDefs[187][3];
						Overlay.drawSprite(187, iconX, iconY, 0);
						if (frame % 40 < 4) {
							Overlay.drawSprite(188, iconX, iconY, 0);
						}
					} else {
						g.setColor(0);
						g.fillRect(0, 80, 240, 134);
						g.setColor(143, 194, 104);
						g.fillRect(0, 80, 240, 1);
						g.fillRect(0, 214, 240, 1);
						OptionMenu.draw(g);
					}
					break;
				case 2:
					if (subState == 0) {
						Overlay.drawSprite(12, 0, 0, 0);
						if (frame > 2) {
							Overlay.drawSprite(levelSprites[levelNo], 120 - Overlay.spriteDefs[levelSprites[levelNo]][3] / 2, 72, 0);
						}

						Overlay.drawText(g, 0, levelNo == levelSprites.length - 1 ? Main.localizedStrings[stringBase + 104 + variant] + Main.localizedStrings[stringBase + 74] + " - " + Main.localizedStrings[15] : Main.localizedStrings[stringBase + 74] + (levelNo + 1) + " - " + Main.localizedStrings[stringBase + 65 + variant], 120, 14, 0, 17);
						// Stats rows sit 24 px apart below the level image. The labels appear from
						// frame 4 onward, one per frame.
						int rowY = 72 + Overlay.spriteDefs[levelSprites[levelNo]][4];

						for(int tileX = 0; tileX < 240; tileX += Overlay.spriteDefs[9][3])
						{
							for(int row = 0; row < 2; ++row)
							{
								Overlay.drawSprite(9, tileX, rowY + 24 - Overlay.spriteDefs[9][4] / 8 + Overlay.spriteDefs[9][4] * row, 0);
							}
						}

						for(int line = 0; line < 3; ++line)
						{
							if (line < 1) {
								if (frame > 3 + line) {
									Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 61 + line], 30, rowY + 24 * (line + 1), 0, 4);
								}
							} else if (frame > 3 + line) {
								Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 61 + line + 1], 30, rowY + 24 * (line + 1), 0, 4);
							}
						}

						if (frame > 3) {
							Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 106 + hintKind], 210, rowY += 24, 0, 6);
						}

						if (frame > 4) {
							Overlay.drawText(g, 0, String.valueOf(hitCount * segmentCount), 210, rowY += 24, 0, 6);
						}

						if (frame > 5) {
							Overlay.drawText(g, 0, lapDistance * segmentCount + Main.localizedStrings[5] + Main.localizedStrings[25], 210, rowY += 24, 0, 6);
						}
					} else {
						g.setColor(0);
						g.fillRect(0, 80, 240, 134);
						g.setColor(143, 194, 104);
						g.fillRect(0, 80, 240, 1);
						g.fillRect(0, 214, 240, 1);
						OptionMenu.draw(g);
					}
					break;
				case 3:
					this.renderScene(g);
					break;
				case 4:
				case 5:
					// Frame 10 draws the texts once as a layout pass to get their line counts and
					// set textX before the panel is shown.
					if (frame == 10) {
						Overlay.drawLines(g, 0, bannerIds[0], 0, 0, 240, 40, 0, 1);
						Overlay.drawLines(g, 1, portraitIds, 12, textX, 240 - Overlay.spriteDefs[187][3], 16, 16, 0);
						textX = 240 - 20 - Overlay.lineCount * 16 / 2;
					}

					int top = 0;
					if (frame < 10) {
						// The panel slides up 32 px per frame, from y = 320 at frame 0 to 32 at
						// frame 9, and rests at 0 from frame 10.
						top = 40 + 280 - 32 * frame;
					}

					Overlay.drawSprite(23, 0, top, 0);
					if (stage == 4) {
						Overlay.drawSprite(levelNo == finishIds.length - 1 ? 24 : 22, 2, top + 20, 0);
					}

					if (frame < 10) {
						break;
					}

					if (frame < 30) {
						// Frames 10 to 29 run an animated figure across from x = -120 to x = 336,
						// drawing a line behind it.
						Overlay.drawSprite(174 + frame / 2 % 4, 24 * (frame - 10) - 120, 220, 0);
						g.setColor(31, 37, 22);
						g.fillRect(0, 220, 24 * (frame - 10) - 120, 1);
						g.setColor(143, 194, 104);
						g.fillRect(0, 219, 24 * (frame - 10) - 120, 1);
						g.fillRect(0, 221, 24 * (frame - 10) - 120, 1);
					} else if (frame < 40) {
						// Frames 30 to 39 grow the box around y = 220, from 1 px tall to 145 px
						// tall at frame 39.
						OptionMenu.drawHighlight(g, 220 - 160 * (frame - 30) / 10 / 2, 1 + 160 * (frame - 30) / 10);
					} else if (frame <= 99999999) {
						OptionMenu.drawHighlight(g, 140, 160);
						Overlay.drawLines(g, 1, portraitIds, 12, textX, 240 - Overlay.spriteDefs[187][3], 16, 16, (frame - 40) * 2);
						int iconY = 300 - Overlay.spriteDefs[187][4] - 1;
						int targetX = 240 - Overlay.spriteDefs[187][3];
						int startX = 240 + Overlay.spriteDefs[187][3];
						// laneX[0] is reused here as the portrait's x. It starts off screen and
						// closes a third of the remaining gap each frame.
						if (frame == 40) {
							laneX[0] = startX;
						}

						if (frame > 40) {
							laneX[0] = laneX[0] + (targetX - laneX[0]) / 3;
						}

						Overlay.drawSprite(187, laneX[0] - 2, iconY, 0);
						if (stage == 5) {
							Overlay.drawSprite(192, laneX[0] - 2, iconY, 0);
						} else {
							Overlay.drawSprite(189, laneX[0] - 2, iconY, 0);
							Overlay.drawSprite(190, laneX[0] - 2, iconY, 0);
						}
					} else if (stage == 5) {
						OptionMenu.draw(g);
					}
					break;
				case 6:
					g.setColor(130, 151, 76);
					g.fillRect(0, 0, 240, 320);
					if (frame < 50) {
						Overlay.drawSprite(27, 0, 0, 0);
					} else {
						Overlay.drawSprite(27, 0, 0, 1);
					}

					for(int k = 0; k < 2; ++k)
					{
						Overlay.addParticle(120 + GameCanvas.random.nextInt() % 120, -20 + GameCanvas.random.nextInt() % 15, (byte)(GameCanvas.random.nextInt() % 2), (byte)5, (byte)0, (byte)0, (byte)2, (byte)2, (byte)69, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
					}

					Overlay.drawParticles(g, 1);
					// frame also advances here, so the ending moves two frames per tick, and the
					// text block rises one pixel per frame.
					if (frame++ > 50) {
						Overlay.drawLines(g, 0, bannerIds[0], 24, 320 - (frame - 50), 192, 40, 0, -1);
					}
					break;
				default:
					break;
				}

			if (flashTimer > 0) {
				g.setColor(0);

				for(int band = 0; band < 6; ++band)
				{
					// Six bands at a 53 px pitch cover the 320 px screen. Each grows 3 px per
					// count plus 4 px per band index, so at a count of 18 band 0 is 54 px tall and
					// fully covered.
					g.fillRect(0, 53 * band, 240, 53 - flashTimer * 3 + band * 4);
				}
			}

			if (fadeTimer > 0) {
				g.setColor(0);

				for(int band = 0; band < 6; ++band)
				{
					g.fillRect(0, 53 * band, 240, fadeTimer * 3 + band * 4);
				}
			}
		}

		painted = true;
	}

	/**
	 * Draws the race: parallax background, event parts and runners in depth order, particles, then
	 * the HUD, warning panel and phase texts. It also advances nextEvent and endCounter and
	 * respawns the background figure, so some state changes happen while drawing.
	 */
	private void renderScene(Graphics g) {

		// Background layers use scrollOffset (the camera value saved at the last lap wrap) added
		// to scrollX. Event parts and runners use scrollX alone.
		int camX = scrollX + scrollOffset >> 4;
		int camY = scrollY >> 4;
		if (subState > 0) {
			g.setColor(0);
			g.fillRect(0, 80, 240, 180);
			g.setColor(143, 194, 104);
			g.fillRect(0, 80, 240, 1);
			g.fillRect(0, 260, 240, 1);
			OptionMenu.draw(g);
			if (subState > 2) {
				return;
			}
		}

		g.setColor(bgColors[levelTable[levelNo][0] - 17]);
		g.fillRect(0, 106, 240, 80);
		// Sky moves at 1/10 and hills at 1/5 of the camera, each wrapping over two tiles. The
		// ground moves at full speed, and the passing figure at 1/2.
		int skyX = camX / 10 % 240;
		int skyY = camY * 2 / 3 - 6;
		Overlay.drawSprite(levelTable[levelNo][0] + 74, -skyX, skyY, 0);
		Overlay.drawSprite(levelTable[levelNo][0] + 74, -skyX + 240, skyY, 0);
		short groundSprite = palette[bgIndex][0];
		int hillX = camX / 5 % 480;
		Overlay.drawSprite(rowMeta[variant][3], 0 - hillX, 320 - Overlay.spriteDefs[groundSprite][4] + camY, 0);
		Overlay.drawSprite(rowMeta[variant][1], 240 - hillX, 320 - Overlay.spriteDefs[groundSprite][4] + camY, 0);
		Overlay.drawSprite(rowMeta[variant][3], 480 - hillX, 320 - Overlay.spriteDefs[groundSprite][4] + camY, 0);
		Overlay.drawSprite(rowMeta[variant][1], 720 - hillX, 320 - Overlay.spriteDefs[groundSprite][4] + camY, 0);

		int k;
		for(k = 0; k < 4; ++k)
		{
			Overlay.drawSprite(groundSprite, 0 - camX % tileSize + k * tileSize, 320 + camY, 0);
		}

		Overlay.drawSprite(rivalIds[rivalIndex[variant][rivalLane]][1], rivalX - camX / 2, 320 - Overlay.spriteDefs[groundSprite][4] + camY, 0);
		// Once the figure is 150 px past the left edge, it respawns 240 to 719 px to the right of
		// the screen.
		if (rivalX - camX / 2 < -150) {
			rivalX = camX / 2 + 240 + 240 + GameCanvas.random.nextInt() % 240;
			rivalLane = 0;
			if (GameCanvas.random.nextInt() % 6 < 2) {
				rivalLane = 1;
			}
		}

		if (gameMode == 0) {
			for(k = 0; k < 4; ++k)
			{
				Overlay.drawSprite(97, -(scrollX >> 4) % tileSize + k * tileSize, 154 + camY, 0);
			}
		}

		int event;
		if (eventIndex < trackEvents[levelNo].length) {
			// First pass, drawn behind the runners: second parts of type 5 and type-4 obstacles,
			// plus the start line on lap one and the finish line on the last lap.
			for(event = eventIndex; event < trackEvents[levelNo].length && eventPositions[levelNo][event] >> 4 <= (scrollX >> 4) + 240 + 50; ++event) {
				if (trackEvents[levelNo][event][1] == 5) {
					eventSprite = palette[bgIndex][trackEvents[levelNo][event][1]];
					this.drawTrackEvent(event, eventPositions[levelNo][event] - scrollX + 409 >> 4);
				}

				if (trackEvents[levelNo][event][0] == 4) {
					eventSprite = palette[bgIndex][trackEvents[levelNo][event][0]];
					this.drawTrackEvent(event, eventPositions[levelNo][event] - scrollX >> 4);
				} else if (trackEvents[levelNo][event][0] == 7 && segment == 0 || trackEvents[levelNo][event][0] == 6 && segment == segmentCount - 1) {
					g.setColor(16777215);
					g.fillRect(eventPositions[levelNo][event] - scrollX >> 4, 3200 + scrollY >> 4, 3, tileSize);
					Overlay.drawSprite(20, eventPositions[levelNo][event] - scrollX >> 4, 3200 + scrollY >> 4, 0);
				}
			}
		}

		int lane;
		// Ground sprites at each lane's base depth with no jump height, drawn under every runner
		// and every obstacle.
		for(lane = 0; lane < laneCount; ++lane)
		{
			Overlay.drawSprite(spriteIdsAlt[laneState[lane]][laneFrame[lane]], laneX[lane] - scrollX >> 4, laneY[lane] + scrollY >> 4, 0);
		}

		if (eventIndex < trackEvents[levelNo].length) {
			// Second pass, drawn after the ground sprites: type 1 to 3 obstacles and all other
			// second parts.
			for(event = eventIndex; event < trackEvents[levelNo].length && eventPositions[levelNo][event] >> 4 <= (scrollX >> 4) + 240 + 50; ++event) {
				if (trackEvents[levelNo][event][0] < 4) {
					eventSprite = palette[bgIndex][trackEvents[levelNo][event][0]];
					this.drawTrackEvent(event, eventPositions[levelNo][event] - scrollX >> 4);
				}

				if (trackEvents[levelNo][event][1] != 5 && trackEvents[levelNo][event][1] != 0) {
					eventSprite = palette[bgIndex][trackEvents[levelNo][event][1]];
					this.drawTrackEvent(event, eventPositions[levelNo][event] - scrollX + 409 >> 4);
				}
			}
		}

		for(lane = 0; lane < laneCount; ++lane)
		{
			// Refreshes the depth key for each entry's lane, so the order left from the last frame
			// is the starting point of the sort.
			sortOrder[0][lane] = laneY[sortOrder[1][lane]];
		}

		// sort runners by depth so nearer ones are drawn last
		int other;
		int swap;
		// Bubble sort into descending depth. Drawing then walks from the end, so the smallest
		// laneY is drawn first and the largest last.
		for(lane = 0; lane < laneCount - 1; ++lane)
		{
			for(other = 0; other + lane < laneCount - 1; ++other)
			{
				if (sortOrder[0][other] < sortOrder[0][other + 1]) {
					swap = sortOrder[0][other];
					sortOrder[0][other] = sortOrder[0][other + 1];
					sortOrder[0][other + 1] = swap;
					swap = sortOrder[1][other];
					sortOrder[1][other] = sortOrder[1][other + 1];
					sortOrder[1][other + 1] = swap;
				}
			}
		}

		for(lane = laneCount - 1; lane >= 0; --lane)
		{
			if ((other = sortOrder[1][lane]) == 0) {
				Overlay.drawSprite(runFrames[laneState[other]][laneFrame[other]], laneX[other] - scrollX >> 4, laneY[other] + scrollY + laneMotion[1][other] >> 4, 0);
				Overlay.drawSprite(spriteIds[laneState[other]][laneFrame[other]], laneX[other] - scrollX >> 4, laneY[other] + scrollY + laneMotion[1][other] >> 4, 0);
			} else {
				// The player uses palette 0, and rivals alternate between palettes 1 and 2 by lane
				// number.
				Overlay.drawSprite(runFrames[laneState[other]][laneFrame[other]], laneX[other] - scrollX >> 4, laneY[other] + scrollY + laneMotion[1][other] >> 4, 1 + other % 2);
				Overlay.drawSprite(spriteIds[laneState[other]][laneFrame[other]], laneX[other] - scrollX >> 4, laneY[other] + scrollY + laneMotion[1][other] >> 4, 1 + other % 2);
			}

			// Dust puffs per step: speed / 114, which gives 2 at 302 and 3 at 344. They are
			// emitted only on the first running frame.
			swap = runnerX[other] / (bounds[1] / 3);
			if (laneState[other] == 1 && laneFrame[other] == 0) {
				for(int dust = 0; dust < swap; ++dust)
				{
					Overlay.addParticle((laneX[other] >> 4) - 15 - 15, (laneY[other] >> 4) - 7, (byte)(-(GameCanvas.random.nextInt() % 2)), (byte)(-(4 - GameCanvas.random.nextInt() % 2)), (byte)1, (byte)1, (byte)(swap - GameCanvas.random.nextInt() % 2), (byte)(swap - GameCanvas.random.nextInt() % 2), (byte)(2 + swap), 12294451);
				}
			}
		}

		if (levelTable[levelNo][0] == 19) {
			for(lane = 0; lane < 4; ++lane)
			{
				Overlay.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 480, -20 + GameCanvas.random.nextInt() % 15, (byte)0, (byte)18, (byte)0, (byte)0, (byte)1, (byte)4, (byte)16, 12961478);
				Overlay.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 480, -20 + GameCanvas.random.nextInt() % 15, (byte)0, (byte)16, (byte)0, (byte)0, (byte)1, (byte)3, (byte)16, 12632319);
			}
		}

		Overlay.drawParticles(g, 2);
		g.setColor(0);
		g.fillRect(18, 13, 162, 18);
		g.setColor(230, 180, 24);
		// Progress over all laps: with 2 laps and lane 0 halfway through lap one, 162 * 0.5 / 2 =
		// 40 px, plus 81 px for each finished lap. The bar is full once the race is finished.
		g.fillRect(18, 13, subPhase == 4 ? 162 : laneX[0] * 162 / trackLength / segmentCount + 162 / segmentCount * segment, 18);
		Overlay.drawSprite(98, 4, 2, 0);
		Overlay.drawSprite(158, 4, 41, 0);

		for(lane = 0; lane < lives[0]; ++lane)
		{
			Overlay.drawSprite(84, 146 + 26 * lane, 35, 0);
		}

		if (boostTimer > 0) {
			if (boostTimer % 10 > 2) {
				// After the loop, lane equals lives[0], so this blinking icon sits in the slot of
				// the life just lost.
				Overlay.drawSprite(84, 146 + 26 * lane, 35, 0);
				if (trackEvents[levelNo][eventIndex][0] != 6 && subPhase == 3) {
					Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 105], 120, 148, 0, 9);
					if (passedOutsideLane) {
						Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 114], 120, 148, 0, 5);
					}
				}
			}

			--boostTimer;
		}

		// Speed meter made of 6 px blocks every 7 units of speed * 125 / 344. At top speed that is
		// 18 blocks, shading from yellow-green to red.
		for(lane = 0; lane < runnerX[0] * 125 / bounds[1] && 5 + lane < 125; lane = lane + 7)
		{
			g.setColor(200 + lane / 4, 250 - lane * 2, 0);
			g.fillRect(5 + lane + 1, 43, 6, 8);
		}

		if (subPhase != 4 && (segment != segmentCount - 1 || trackEvents[levelNo][eventIndex][0] != 6)) {
			g.setColor(255, 255, 255);
			// Marks the span between the two caps on the meter: 42 * 125 / 344 = 15, so the bar
			// starts at x = 111 and is 21 px wide.
			g.fillRect(130 - boundsSpan * 125 / bounds[1] + 1 - 5, 42, boundsSpan * 125 / bounds[1] + 6, 10);
		}

		Overlay.drawText(g, 0, rank + "/" + laneCount, 219, 11, 0, 1);
		int barWidth;
		// Charge meter drawn beside the warning panel once the charge passes 10. Its colour steps
		// at 53 and again at the full 107.
		if (laneMotion[2][0] > 10) {
			g.setColor(16772608);
			if (laneMotion[2][0] > 53) {
				g.setColor(16755200);
			}

			if (laneMotion[2][0] == 107) {
				g.setColor(16711680);
			}

			swap = 240 - sectionWidth - sectionWidth / 3;
			barWidth = Overlay.spriteDefs[152][3];
			int fill = laneMotion[2][0] * (Overlay.spriteDefs[152][4] - 1) / 107;
			g.fillRect(swap + 1 + barWidth, barBaseY + Overlay.spriteDefs[152][4] - 1 - fill, 4, fill);
			g.setColor(16777215);
			g.fillRect(swap + 1 - 1 + barWidth, barBaseY, 1, Overlay.spriteDefs[152][4] - 1);
			g.fillRect(swap + 1 + 4 + barWidth, barBaseY, 1, Overlay.spriteDefs[152][4] - 1);
			g.fillRect(swap + 1 + barWidth, barBaseY - 1, 4, 1);
			g.fillRect(swap + 1 + barWidth, barBaseY + Overlay.spriteDefs[152][4] - 1, 4, 1);
		}

		// The warning panel appears when the next event is within 10786 units past a point 240 px
		// ahead of the camera.
		if (nextEvent < trackEvents[levelNo].length && eventPositions[levelNo][nextEvent] - scrollX - 3840 < 10786) {
			if (trackEvents[levelNo][nextEvent][0] != 6) {
				this.drawEventMarker(g, trackEvents[levelNo][nextEvent][0], trackEvents[levelNo][nextEvent][1]);
			}

			if (eventPositions[levelNo][nextEvent] < scrollX + 3840) {
				++nextEvent;
			}
		}

		switch(subPhase)
		{
		case 2:
			if (gameMode == 2 && stageIndex == 0) {
				if (segTimer > hitBoxes[stageIndex][segIndex][idxLeft] * 15) {
					if (segProgress > 0) {
						// A non-zero box in the script row is highlighted, flashing between white
						// and red, with bracket marks at the centre of each side.
						if (hitBoxes[stageIndex][segIndex][idxX] != 0) {
							g.setColor(Main.ms_iFrame % 7 < 1 ? 16777215 : 16711680);
							other = hitBoxes[stageIndex][segIndex][idxX];
							swap = hitBoxes[stageIndex][segIndex][idxY];
							barWidth = hitBoxes[stageIndex][segIndex][idxW];
							int boxHeight = hitBoxes[stageIndex][segIndex][idxH];
							g.drawRect(other, swap, barWidth, boxHeight);
							g.drawRect(other - 1, swap - 1, barWidth + 2, boxHeight + 2);
							g.fillRect(other - barWidth / 10, swap + boxHeight / 2 - 1, barWidth / 5, 2);
							g.fillRect(other + barWidth - barWidth / 10, swap + boxHeight / 2 - 1, barWidth / 5, 2);
							g.fillRect(other + barWidth / 2, swap - boxHeight / 10, 2, boxHeight / 5);
							g.fillRect(other + barWidth / 2, swap + boxHeight - boxHeight / 10, 2, boxHeight / 5);
							g.fillRect(other + barWidth / 2 - 1, swap + boxHeight / 2 - 1, 3, 3);
						}

						g.setColor(0);
						g.fillRect(11, 70, 215, Overlay.lineCount * 16 + 4);
						g.setColor(13421772);
						g.drawRect(11, 70, 215, Overlay.lineCount * 16 + 4);
					}

					++segProgress;
					Overlay.drawLines(g, 1, dialogLines[stageIndex][segIndex], 15, 72, 210, 16, 0, segProgress * 2);
				}

				other = 320 - Overlay.spriteDefs[187][4];
				Overlay.drawSprite(187, 240 - Overlay.spriteDefs[187][3], other, 0);
				break;
			} else if (gameMode == 2 && stageIndex == 1) {
				other = 320 - Overlay.spriteDefs[187][4];
				Overlay.drawSprite(187, 240 - Overlay.spriteDefs[187][3] + phaseTimer * 4, other, 0);
			}

			g.setColor(16777215);
			if (phaseTimer < 35) {
				if (phaseTimer % 15 > 3) {
					Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 27], 120, 148, 0, 9);
				}
			} else {
				// For the last 10 countdown frames, two copies of the start text slide in from the
				// sides at 24 px per frame: ±240 px at frame 35 and ±24 px at frame 44.
				swap = 120 - (45 - phaseTimer) * 24;
				Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 28], swap, 148, 0, 9);
				swap = 120 + (45 - phaseTimer) * 24;
				Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 28], swap, 148, 0, 9);
			}

			other = 80;
			if (Main.ms_iFrame % 15 < 7) {
				other -= 5;
			}

			// A small triangle above the player, four 1 px columns wide, bobs 5 px every 15 frames
			// to point out lane 0.
			for(swap = 0; swap < 4; ++swap)
			{
				g.fillRect(other + swap, (laneY[0] >> 4) - swap - 4 - 26, 1, (swap + 1) * 2);
			}

			Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 75], 92, (laneY[0] >> 4) - 26, 0, 8);
			break;
		case 3:
			// In gameMode 2 stage 1, the current text is shown once the camera passes its
			// position, for as long as segTimer is below its end time.
			if (gameMode == 2 && scrollX > hitBoxes[stageIndex][segIndex][idxLeft] && segTimer < hitBoxes[stageIndex][segIndex][idxWidth] * 15) {
				if (segProgress > 0) {
					g.setColor(0);
					g.fillRect(12, 71, 214, Overlay.lineCount * 16 + 2);
					g.setColor(13421772);
					g.drawRect(12, 71, 214, Overlay.lineCount * 16 + 2);
				}

				++segProgress;
				Overlay.drawLines(g, 1, dialogLines[stageIndex][segIndex], 15, 72, 210, 16, 0, segProgress * 2);
			}

			if (phaseTimer < 45) {
				if (phaseTimer == 1) {
					g.setColor(16777215);
					g.fillRect(0, 0, 240, 320);
				}

				if (phaseTimer % 7 < 5) {
					Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 28], 120, 148, 0, 9);
				}
			}

			// After the last finish line is reached, the finish text flies in over 10 frames, the
			// screen flashes white, and the text then jitters by random offsets.
			if (trackEvents[levelNo][eventIndex][0] == 6 && segment == segmentCount - 1) {
				++endCounter;
				if (endCounter == 10) {
					g.setColor(16777215);
					g.fillRect(0, 0, 240, 320);
				}

				if (endCounter < 10) {
					swap = 120 - (10 - endCounter) * 24;
					Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 76], swap, 148, 0, 9);
					swap = 120 + (10 - endCounter) * 24;
					Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 76], swap, 148, 0, 9);
				} else {
					swap = GameCanvas.random.nextInt() % 240 / 32;
					barWidth = GameCanvas.random.nextInt() % 320 / 32;
					Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 76], 120 + swap, 148 + barWidth, 0, 9);
				}
			}
			break;
		case 4:
			if (gameMode == 2) {
				if (phaseTimer > 0) {
					g.setColor(0);
					g.fillRect(12, 71, 214, Overlay.lineCount * 16 + 2);
					g.setColor(13421772);
					g.drawRect(12, 71, 214, Overlay.lineCount * 16 + 2);
				}

				Overlay.drawLines(g, 1, dialogLines[stageIndex][dialogLines[stageIndex].length - 1], 15, 72, 210, 16, 0, phaseTimer * 2);
			}

			if (phaseTimer == 1) {
				g.setColor(16777215);
				g.fillRect(0, 0, 240, 320);
			}

			if (phaseTimer < 45 && gameMode != 2 && phaseTimer % 7 < 5) {
				Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 26], 120, 148, 0, 9);
			}
			break;
		case 5:
			if (phaseTimer % 15 > 3) {
				Overlay.drawText(g, 0, Main.localizedStrings[stringBase + 25], 120, 148, 0, 9);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the warning panel for nextEvent: a mark for which half it blocks, a frame picked by
	 * the most dangerous part, a bar that shrinks as the event approaches, and one or two part
	 * icons.
	 */
	private void drawEventMarker(Graphics g, int firstType, int secondType) {
		int barX = 240 - sectionWidth - sectionWidth / 3;
		int barTop = barBaseY;
		if (trackEvents[levelNo][nextEvent][2] == 0) {
			// The half marker bobs 2 px every 5 frames. Height 1 blocks both halves and shows no
			// marker.
			Overlay.drawSprite(172, barX - Overlay.spriteDefs[172][3] - 1, barTop + frame % 10 / 5 * 2, 0);
		} else if (trackEvents[levelNo][nextEvent][2] == 2) {
			Overlay.drawSprite(173, barX - Overlay.spriteDefs[172][3] - 1, barTop + frame % 10 / 5 * 2, 0);
		}

		Overlay.drawSprite(firstType != 3 && secondType != 3 ? (firstType != 2 && secondType != 2 ? 151 : 152) : 153, barX, barTop, 0);
		g.setColor(0);
		// The bar is empty when the event is 10786 units out and full (sectionWidth - 4 px) at
		// 3840 units, the point where nextEvent moves on.
		g.fillRect(barX + 1, barTop + barY, sectionWidth - 4 - (eventPositions[levelNo][nextEvent] - scrollX - 3840) * (sectionWidth - 4) / 10786, 6);
		int iconX;
		if (secondType == 0) {
			iconX = barX + sectionWidth / 2;
		} else {
			iconX = barX + sectionWidth / 3 + 2;
		}

		Overlay.drawSprite(partSprites[firstType], iconX, barTop, 0);
		if (secondType != 0) {
			Overlay.drawSprite(partSprites[secondType], iconX + sectionWidth / 3 - 2, barTop, 0);
		}

	}

	/**
	 * Stacks one obstacle's parts at screenX, from ground level down, using the partFrames row for
	 * its height and eventSprite as the base id.
	 */
	private void drawTrackEvent(int event, int screenX) {
		int offsetY = 0;
		if (trackEvents[levelNo][event][2] == 2) {
			// Parts of height 2 start lower, past the heights of the second and third base images.
			offsetY = Overlay.spriteDefs[eventSprite + 1][4] - 4 + Overlay.spriteDefs[eventSprite + 2][4];
		}

		for(int part = 0; part < partFrames[trackEvents[levelNo][event][2]].length; ++part)
		{
			Overlay.drawSprite(eventSprite + partFrames[trackEvents[levelNo][event][2]][part], screenX, 320 + (scrollY >> 4) + offsetY, 0);
			offsetY += Overlay.spriteDefs[eventSprite + part][4];
		}

	}

	/**
	 * Reads keys for the current stage, ignoring all input while an opening or closing transition
	 * is running.
	 */
	public final void handleInput() {

		if (flashTimer <= 0 && fadeTimer <= 0) {
			switch(stage)
			{
			case 1:
				if (subState == 0) {
					if (menuStep < 2 && Main.isActionPressed(0, true)) {
						++menuStep;
					}

					if (menuStep >= 2 && menuStep < 4 && Main.isActionPressed(1, true)) {
						++menuStep;
					}

					if ((menuStep == 4 || menuStep == 6) && Main.isActionPressed(2, true)) {
						++menuStep;
					}

					if ((menuStep == 5 || menuStep == 7) && Main.isActionPressed(3, true)) {
						++menuStep;
					}

					if (menuStep == 8) {
						menuStep = 0;
						setStage(1);
					}
				}

				if (subState > 0) {
					OptionMenu.handleInput();

					if (Main.isActionPressed(5, true)) {
						GameCanvas.leftEffect = 1;
						GameCanvas.rightEffect = 4;
						subState = 0;
						return;
					}

					if (OptionMenu.atLimit) {
						if (OptionMenu.selectedGroup == 0) {
							GameCanvas.stopPlayer();
							Overlay.showProgress = true;
							Main.StartMode(new GameMode(4));
							painted = false;
							return;
						}

						if (OptionMenu.selectedGroup == 1) {
							GameCanvas.leftEffect = 1;
							GameCanvas.rightEffect = 4;
							subState = 0;
							return;
						}
					}
				} else {
					if (Main.isActionPressed(4, true)) {
						// The first press while less than half of the title is revealed shows all
						// of it. The next press goes on to the stats card.
						if (frame < Main.localizedStrings[levelTitleIds[levelNo][0]].length() / 2) {
							frame = Main.localizedStrings[levelTitleIds[levelNo][0]].length();
							return;
						}

						painted = false;
						setStage(2);
						return;
					}

					if (Main.isActionPressed(5, true)) {
						// Opens the quit dialog: cursor 0 returns to the menu and cursor 1
						// resumes.
						OptionMenu.initMenu(GameMode.stateOptionIds[7], Main.localizedStrings[stringBase + 103], (short)120, (short)160, 1);
						GameCanvas.leftEffect = 1;
						GameCanvas.rightEffect = 2;
						subState = 1;
						return;
					}
				}

				return;
			case 2:
				if (subState > 0 && frame > 5) {
					OptionMenu.handleInput();

					if (Main.isActionPressed(5, true)) {
						GameCanvas.leftEffect = 1;
						GameCanvas.rightEffect = 4;
						subState = 0;
					}

					if (OptionMenu.atLimit) {
						if (OptionMenu.selectedGroup == 0) {
							GameCanvas.stopPlayer();
							Overlay.showProgress = true;
							Main.StartMode(new GameMode(4));
							painted = false;
							return;
						}

						if (OptionMenu.selectedGroup == 1) {
							GameCanvas.leftEffect = 1;
							GameCanvas.rightEffect = 4;
							subState = 0;
							return;
						}
					}
				} else {
					if (Main.isActionPressed(4, true)) {
						setStage(3);
						return;
					}

					if (Main.isActionPressed(5, true)) {
						OptionMenu.initMenu(GameMode.stateOptionIds[7], Main.localizedStrings[stringBase + 103], (short)120, (short)160, 1);
						GameCanvas.leftEffect = 1;
						GameCanvas.rightEffect = 2;
						subState = 1;
					}

					return;
				}
				break;
			case 3:
				if (gameMode == 2 && subState == 0) {
					if (stageIndex == 0 && Main.isActionPressed(4, true)) {
						// Script stage 0: a press before the segment's start time jumps to it with
						// the text fully shown. A later press completes a partly shown text, and
						// one after that moves to the next segment.
						if (segTimer < hitBoxes[stageIndex][segIndex][idxLeft] * 15) {
							segTimer = hitBoxes[stageIndex][segIndex][idxLeft] * 15;
							segProgress = 100;
						} else if (segIndex < hitBoxes[stageIndex].length - 1) {
							if (segProgress < Main.localizedStrings[dialogLines[stageIndex][segIndex][0]].length() / 2) {
								segProgress = Main.localizedStrings[dialogLines[stageIndex][segIndex][0]].length() / 2;
							} else {
								++segIndex;
								segTimer = hitBoxes[stageIndex][segIndex][idxLeft] * 15;
								segProgress = 0;
							}
						} else {
							segProgress = 0;
							segTimer = 0;
							segIndex = 0;
							++stageIndex;
							GameCanvas.leftEffect = 0;
						}
					}

					if (stageIndex == 1) {
						// Script stage 1: a press completes the text or dismisses it. Clearing
						// segProgress unfreezes updateRunners.
						if (segProgress > 0 && Main.isActionPressed(4, true)) {
							if (segProgress < Main.localizedStrings[dialogLines[stageIndex][segIndex][0]].length() / 2) {
								segProgress = Main.localizedStrings[dialogLines[stageIndex][segIndex][0]].length() / 2;
							} else {
								segTimer = 0;
								segProgress = 0;
								++segIndex;
								GameCanvas.leftEffect = 0;
							}
						}
					}
				}

				if (Main.isActionPressed(5, true)) {
					if (subState > 0) {
						subState = 0;
						GameCanvas.leftEffect = 0;
						GameCanvas.rightEffect = 4;
					} else {
						GameCanvas.leftEffect = 1;
						GameCanvas.rightEffect = 2;
						// Pause menu rows: resume, restart, sound, an optional vibration row, and
						// quit, so the last two indices change when vibration is supported.
						GameMode.menuItemCount = 3 + 1;
						if (GameCanvas.vibrationSupported) {
							++GameMode.menuItemCount;
						}

						byte[][] items = new byte[GameMode.menuItemCount][];
						items[0] = menuIcons[0];
						items[1] = menuIcons[1];
						items[2] = menuIcons[2];
						if (GameCanvas.vibrationSupported) {
							items[GameMode.menuItemCount - 2] = menuIcons[3];
						}

						items[GameMode.menuItemCount - 1] = menuIcons[4];
						OptionMenu.initMenu(items, Main.localizedStrings[stringBase + 14], (short)120, (short)192, 0);
						// Option value 0 means on, for both the sound row and the vibration row.
						OptionMenu.setSelectedIndex(2, GameCanvas.musicEnabled ? 0 : 1);
						if (GameCanvas.vibrationSupported) {
							OptionMenu.setSelectedIndex(GameMode.menuItemCount - 2, GameCanvas.vibrationEnabled ? 0 : 1);
						}

						subState = 1;
					}
				}

				if (subState <= 0) {
					return;
				}

				OptionMenu.handleInput();
				if (OptionMenu.changed) {
					if (OptionMenu.selectedGroup == 2) {
						if (OptionMenu.selectedIndexes[2] == 0) {
							GameCanvas.musicEnabled = true;
						} else if (OptionMenu.selectedIndexes[2] == 1) {
							GameCanvas.musicEnabled = false;
						}
					}

					if (GameCanvas.vibrationSupported && OptionMenu.selectedGroup == GameMode.menuItemCount - 2) {
						if (GameCanvas.vibrationEnabled) {
							GameCanvas.vibrationEnabled = false;
						} else {
							GameCanvas.vibrationEnabled = true;
							GameCanvas.vibrate(100);
						}
					}
				} else if (OptionMenu.atLimit) {
					if (OptionMenu.selectedGroup == 0) {
						subState = 0;
						GameCanvas.leftEffect = 0;
						GameCanvas.rightEffect = 4;
					}

					if (OptionMenu.selectedGroup == 1) {
						subState = 0;
						// Restart clears the script state as well, so a gameMode 2 run starts
						// again from its first text.
						segIndex = 0;
						stageIndex = 0;
						segTimer = 0;
						segProgress = 0;
						frame = 0;
						setStage(3);
					}

					if (OptionMenu.selectedGroup == GameMode.menuItemCount - 1) {
						Overlay.showProgress = true;
						GameMode menu = new GameMode(4);
						Main.StartMode(menu);
						painted = false;
					}
				}
				break;
			case 4:
				if (frame <= 10) {
					return;
				}

				if (Main.isActionPressed(4, true)) {
					// The first press skips the result reveal to its resting state (frame 49999999
					// with the portrait in place), and the next press starts the fade.
					if (frame < 49999999) {
						if (frame > 10) {
							frame = 49999999;
							laneX[0] = 240 - Overlay.spriteDefs[187][3] + 2;
						}
					} else {
						++fadeTimer;
					}
				}
				break;
			case 5:
				if (frame <= 10) {
					return;
				}

				// Past frame 10 these steps run without waiting for a key: first the reveal skip,
				// then the retry dialog. Input bits are cleared so no earlier press confirms the
				// dialog.
				if (frame <= 99999999) {
					if (frame < 49999999) {
						frame = 49999999;
						laneX[0] = 240 - Overlay.spriteDefs[187][3] + 2;
					} else {
						frame = 100000000;
						OptionMenu.initMenu(GameMode.stateOptionIds[7], Main.localizedStrings[stringBase + 16], (short)120, (short)240, 0);
						GameCanvas.clearInputBits();
						OptionMenu.atLimit = false;
					}
				} else {
					OptionMenu.handleInput();
					if (OptionMenu.atLimit) {
						// Cursor 0 replays the same level from the start line. Any other choice
						// fades out to the menu through tick.
						if (OptionMenu.selectedGroup == 0) {
							setStage(3);
						} else {
							++fadeTimer;
						}
					}
				}
				return;
			case 6:
				if (Main.isActionPressed(4, true)) {
					++fadeTimer;
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Player controls while running in phase 3: charge and jump, depth steering and braking.
	 */
	private void applyPlayerInput() {
		if (subPhase != 3) {
			return;
		}

		if (laneState[0] == 1) {
			// holding the key charges a jump, releasing it jumps
			if (GameCanvas.consumeGameAction(8, false)) {
				// Holding the key adds 10 charge per tick up to 107 and costs 5 or 10 speed on
				// alternate frames. Releasing it jumps with velocity -min(107, 21 + charge). A
				// charge of 40 gives -61 and a peak of 126 units, which clears type 1 only. A full
				// charge peaks near 470 and clears all types.
				idleTicks = 0;
				laneMotion[2][0] += 10;
				runnerX[0] -= 5;
				if (Main.ms_iFrame % 2 == 0) {
					runnerX[0] -= 5;
				}

				if (laneMotion[2][0] > 107) {
					laneMotion[2][0] = 107;
				}
			} else if (laneMotion[2][0] > 0) {
				nextState[0] = 2;
				laneMotion[0][0] = -Math.min(107, 21 + laneMotion[2][0]);
				laneMotion[2][0] = 0;
			}

			// Each press pushes depth by 86. The ±50 check limits how far pushes can stack before
			// the earlier one has decayed.
			if (Main.isActionPressed(0, false) && laneOffset[0] >= -50) {
				laneOffset[0] -= 86;
			}

			if (Main.isActionPressed(1, false) && laneOffset[0] <= 50) {
				laneOffset[0] += 86;
			}

			if (Main.isActionPressed(2, false)) {
				runnerX[0] -= 5;
				if (Main.ms_iFrame % 2 == 0) {
					runnerX[0] -= 5;
				}
			}
		}
	}

	/**
	 * Controls one rival: speeds it up while standing or running, jumps the obstacle ahead, moves
	 * it into the half the next event occupies, and adds random sidesteps. Every random choice
	 * reads the one randomCache value drawn here.
	 */
	private void updateRunner(int lane) {
		randomCache = GameCanvas.random.nextInt();
		if (subPhase == 2) {
			return;
		}

		switch(laneState[lane])
		{
		case 0:
			runnerX[lane] += 42;
			return;
		case 1:
			// Leaders are slowed by lengthening their acceleration period (on 1 in 4 checks),
			// while trailing rivals shorten theirs (on 1 in 8), between 4 and 12 frames.
			if (Main.ms_iFrame % laneAnim[1][lane] < 2) {
				if (laneX[lane] > laneX[0]) {
					if (randomCache % 4 == 0) {
						++laneAnim[1][lane];
						if (laneAnim[1][lane] > 12) {
							laneAnim[1][lane] = 12;
						}
					}
				} else if (laneX[lane] < laneX[0] && randomCache % 8 == 0) {
					--laneAnim[1][lane];
					if (laneAnim[1][lane] < 4) {
						laneAnim[1][lane] = 4;
					}
				}

				if (runnerX[lane] < bounds[laneActive[lane]]) {
					runnerX[lane] += 42;
				}

				if (runnerX[lane] > bounds[laneActive[lane]]) {
					runnerX[lane] = bounds[laneActive[lane]];
				}
			}

			// jump over the obstacle just ahead
			if (eventIndex < trackEvents[levelNo].length && trackEvents[levelNo][eventIndex][0] < 6) {
				// When the first part is type 4 (slow only), the rival aims its jump at the second
				// part, 409 units on.
				tempOffset = 0;
				if (trackEvents[levelNo][eventIndex][0] == 4) {
					tempOffset = 409;
				}

				// Jumps when the position three ticks ahead is within the hit range of the
				// obstacle and the obstacle is still ahead. Type 2 or 3 parts need the stronger
				// velocity of -107. A rival slower than 84 gets 84 added.
				if (Math.abs(laneX[lane] + runnerX[lane] * 3 - (eventPositions[levelNo][eventIndex] + tempOffset)) < bounds[laneActive[lane]] && laneX[lane] < eventPositions[levelNo][eventIndex] + tempOffset) {
					nextState[lane] = 2;
					runnerX[lane] -= 5;
					laneMotion[0][lane] = -71;
					laneMotion[2][lane] = 0;
					if (trackEvents[levelNo][eventIndex][0] == 2 || trackEvents[levelNo][eventIndex][1] == 2 || trackEvents[levelNo][eventIndex][0] == 3 || trackEvents[levelNo][eventIndex][1] == 3) {
						runnerX[lane] -= 5;
						laneMotion[0][lane] = -107;
					}

					if (runnerX[lane] < 84) {
						runnerX[lane] += 84;
					}
				}
			}

			int chance = 24;
			if (nextEvent < trackEvents[levelNo].length) {
				// Moves toward the half the next event blocks, which is where checkHit expects a
				// runner to be. A full-width event instead lets the rival drift randomly back
				// toward its starting depth.
				if (trackEvents[levelNo][nextEvent][2] == 0) {
					if (laneY[lane] > 4161) {
						runnerX[lane] += 5;
						if (laneOffset[lane] >= -50) {
							laneOffset[lane] -= 86;
						}
					}
				} else if (trackEvents[levelNo][nextEvent][2] == 2) {
					if (laneY[lane] < 4159) {
						runnerX[lane] += 5;
						if (laneOffset[lane] <= 50) {
							laneOffset[lane] += 86;
						}
					}
				} else if (laneY[lane] < laneStartY[lane]) {
					if (randomCache % 24 == 4) {
						laneOffset[lane] += 86;
					}
				} else if (randomCache % 24 == 4) {
					laneOffset[lane] -= 86;
				}
			}

			// Rivals more than a screen ahead of the camera sidestep less often: the odds go from
			// 1 in 24 to 1 in 24 + px / 240, so at 480 px it is 26.
			if (laneX[lane] - scrollX >> 4 > 240) {
				chance = 24 + (laneX[lane] - scrollX >> 4) / 240;
			}

			// Remainders 0 and 1 sidestep toward smaller depth, and 2 and 3 toward larger depth.
			// Each also adds 5 speed.
			if (randomCache % chance == 0 || randomCache % chance == 1) {
				runnerX[lane] += 5;
				if (laneOffset[lane] >= -50) {
					laneOffset[lane] -= 86;
				}
				return;
			}

			if (randomCache % chance == 2 || randomCache % chance == 3) {
				runnerX[lane] += 5;
				if (laneOffset[lane] <= 50) {
					laneOffset[lane] += 86;
				}
			}
			return;
		default:
			return;
		}
	}

}
