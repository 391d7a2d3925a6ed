/*
 * Runs a multi-screen race mode: a route briefing (stage 1), a track summary (stage 2), the race
 * itself (stage 3), a win screen (4), a loss screen with a retry menu (5) and a scrolling ending
 * (6). switchStage sets up each screen and restarts frameTimer, update advances timers and,
 * in stage 3, the race simulation in updateRace, handleInput reacts to input, and paint draws
 * while also moving a few counters of its own. Nearly all state is static and shared, racer index
 * 0 is always the player, and world positions are kept in sixteenths of a pixel. init must
 * run first because it loads the string table and picks the opening screen from variant; variant 2
 * is a one-racer guided run that turns into a variant 0 career when it ends.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMode2 extends Modo
{
    /**
     * Progress through the stage 1 key sequence in handleInput, from 0 to 8; it is static, a key
     * out of order leaves it unchanged, and it only returns to 0 on reaching 8.
     */
    public static byte menuStep = 0;
    /**
     * 0 while a screen runs normally and above 0 while an OptionMenu is open; in stage 3
     * update carries 1 and 2 on to 3, and from 3 on drawRace draws only the menu panel.
     */
    public static int subState;
    /**
     * Offset of this mode's entries in Main.localizedStrings, fixed from Main.stringCount when the
     * class loads; every strBase + n index in this class is relative to it.
     */
    public static final byte strBase = Main.stringCount;
    /**
     * Current screen, 1 to 6, written only at the end of switchStage.
     */
    public static int stage;
    /**
     * Frames since the last switchStage. Stages 4 and 5 also use it as an animation clock that
     * handleInput jumps to 49999999 or 100000000 to reach the finished layout, and the stage 6
     * paint adds a second increment per frame.
     */
    public static int frameTimer;
    /**
     * paint draws only when this is already true and sets it at the end, so the first paint
     * after it is cleared draws nothing.
     */
    public static boolean painted = false;
    /**
     * Opening transition: switchStage raises it to 1 for stages 1 and 6, update counts it up
     * and clears it after 10, paint draws shrinking black bars from it, and handleInput reads
     * no input while it is above 0.
     */
    public static int flashTimer;
    /**
     * Closing transition: once above 0 update raises it each frame and holds it at 15, the
     * bars grow with it, and stages 4 to 6 move on once it passes 10; switchStage resets it to 0.
     */
    public static int fadeTimer;
    /**
     * Race phase inside stage 3: 2 countdown, 3 racing, 4 finished, 5 player out of lives; only
     * setPhase changes it, so phaseTimer always restarts with it.
     */
    public static int phase;
    /**
     * Frames in the current phase; updateRace increments it first, so it is 0 only on the frame
     * setPhase ran inside that same update.
     */
    public static int phaseTimer;
    /**
     * Counts drawn frames while the last lap's finish row is next, driving the finish text
     * animation in drawRace.
     */
    public static int finishTimer;
    /**
     * 0 for the career, 2 for the guided one-racer run; the guided run sets it back to 0 when it
     * ends.
     */
    public static byte variant = 0;
    /**
     * Number of simulated racers, 8 normally and 1 in variant 2; every per-racer array holds 8
     * entries, so it must not exceed 8.
     */
    public static byte racerCount = 8;
    /**
     * Per-frame index into trackBounds for each racer: 0 gives the normal cap 160, 1 the cap 184
     * once nextObstacle is past the list or, on the last lap, the next row is the finish.
     */
    public static byte[] racerStatus = new byte[8];
    /**
     * Motion state of each racer and row of spriteFrames, spriteMasks and spriteBacks: 0 standing,
     * 1 running, 2 airborne after a jump, 3 knocked back with lives left, 4 plays its frames once
     * and restarts the racer, 5 knocked back with no lives, 6 stopped with no further updates.
     */
    public static byte[] racerKind = new byte[8];
    /**
     * Requested kind; the end of each racer's update copies it into racerKind and resets the frame
     * and vertical offset, so a change made anywhere in the update takes effect once, at the end
     * of that frame.
     */
    public static byte[] racerNextKind = new byte[8];
    /**
     * Running-animation accumulator: kind 1 adds 8000 * speed / 184 per frame and steps the frame
     * on reaching 8000, so a racer at top speed 184 changes frame every frame and one at 92 every
     * second frame.
     */
    public static int[] racerAccum = new int[8];
    /**
     * Index into the racer's current sprite row; kinds 1 and 4 step it and are bounded by the row
     * length.
     */
    public static byte[] racerFrame = new byte[8];
    /**
     * Forward speed in sixteenths of a pixel per frame, kept between 0 and 184 while racing.
     */
    public static short[] racerSpeed = new short[8];
    /**
     * Sideways velocity added to racerY each frame; input adds or subtracts 46, and the update
     * pulls it 22 back towards 0 per frame without crossing 0.
     */
    public static short[] racerSteer = new short[8];
    /**
     * Lives per racer, 3 at the start; in this class only the player's count is ever reduced, and
     * at 0 the player's race ends in phase 5.
     */
    public static byte[] racerLives = new byte[8];
    /**
     * Index of the last obstacle row that hit or penalised this racer; a row acts only when its
     * index is larger, so each obstacle counts once, and passing the finish row resets it to 0 for
     * the next lap.
     */
    public static byte[] racerHitMark = new byte[8];
    /**
     * Distance along the track in sixteenths of a pixel; the result screens reuse racerX[0] as the
     * pixel x of a sliding sprite.
     */
    public static int[] racerX = new int[8];
    /**
     * Depth on the road in sixteenths of a pixel, kept within 1280..2048 (pixels 80..128); 1664
     * divides the two side lanes used by obstacles.
     */
    public static int[] racerY = new int[8];
    /**
     * 1 plus the number of racers with lives left that are ahead of the player; it decides win or
     * loss and stops changing on the frame the finish is crossed.
     */
    public static byte playerPlace;
    /**
     * Pixel gap used to pace the opponents: when the player leads it is the nearest follower's
     * distance (negative), when last the nearest leader's (positive), otherwise 0; it is computed
     * from the previous frame's place.
     */
    public static int leadGap;
    /**
     * Set to racerCount during the place count and lowered by one for each opponent without lives.
     */
    public byte racersBehind;
    /**
     * Counts frames and is reset to 0 while the jump key is held.
     */
    public int idleTimer;
    /**
     * Scratch value for the kind 1 animation step of the racer being updated.
     */
    public int speedDelta;
    /**
     * Frames left of the life-lost warning; set to 30 on each life lost and counted down by
     * drawRace.
     */
    public static byte warnTimer;
    /**
     * [0] holds the initial value 10, [1] the current period of each opponent's speed update:
     * updateRacerAi accelerates only on frames where Main.ms_iFrame % period < 2, and the period
     * stays between 4 and 12.
     */
    public static short[][] animPeriod = new short[2][8];
    /**
     * Per racer: [0] vertical velocity, [1] vertical offset (negative is up, 0 on the ground), [2]
     * jump charge 0..57.
     */
    public static int[][] racerMotion = new int[3][8];
    /**
     * [1] holds racer indexes in draw order and [0] their racerY keys; it survives between frames,
     * so each frame's sort in drawRace starts from the previous order.
     */
    public static int[][] drawOrder = new int[2][8];
    /**
     * Speed caps, also the distance within which an obstacle affects a racer: index 0 normal,
     * index 1 for the final stretch; laneWidth and the speed gauge are derived from them.
     */
    public static final short[] trackBounds = { 160, 184 };
    /**
     * 184 - 160 = 24, the speed range gained on the final stretch, drawn as the white block on the
     * gauge.
     */
    public final int laneWidth = GameMode2.trackBounds[1] - GameMode2.trackBounds[0];
    /**
     * Per-frame acceleration of the player: 48 * 184 = 8832, / 100 = 88, / 15 = 5, * 178 = 890, /
     * 128 = 6, + 1 gives 7; after the running friction of 4 the net gain is 3 per frame.
     */
    public final int accelStep = 48 * GameMode2.trackBounds[1] / 100 / 15 * 178 / 128 + 1;
    /**
     * Body sprite ids per racerKind, one entry per animation frame; row lengths are 1, 4, 6, 2, 6,
     * 2, 1 and bound racerFrame for kinds 1 and 4.
     */
    public final byte[][] spriteFrames = { { 30 }, { 31, 32, 33, 34 }, { 35, 36, 37, 38, 39, 40 }, { 39, 40 }, { 41, 41, 41, 41, 41, 42 }, { 39, 40 }, { 43 } };
    /**
     * Sprites drawn over spriteFrames at the same position, with the same row shape.
     */
    public final byte[][] spriteMasks = { { 44 }, { 45, 46, 47, 48 }, { 49, 50, 51, 52, 53, 54 }, { 53, 54 }, { 55, 55, 55, 55, 55, 56 }, { 57, 57 }, { 58 } };
    /**
     * Sprites drawn for each racer at ground height, without the jump offset, before the front
     * obstacles.
     */
    public final byte[][] spriteBacks = { { 60 }, { 61, 62, 63, 64 }, { 65, 66, 67, 68, 69, 70 }, { 69, 70 }, { 71, 71, 71, 71, 71, 72 }, { 69, 70 }, { 59 } };
    /**
     * True when the last life was lost by passing an obstacle outside its lane rather than by
     * colliding with it; drawRace then adds a second warning text.
     */
    public static boolean passedOutsideLane;
    /**
     * Player distance covered, one frame behind nextCameraX; the screen x of any object is (x -
     * cameraX) >> 4.
     */
    public static int cameraX;
    /**
     * Running sum of the player's speed, one frame ahead of cameraX.
     */
    public static int nextCameraX;
    /**
     * cameraX at the moment of the last lap wrap, added only to the background scroll in drawRace.
     */
    public static int lapOffset;
    /**
     * Vertical shift of the whole scene, a quarter of the player's jump height, so the scene moves
     * down while the player is up.
     */
    public static int cameraY;
    /**
     * Completed laps; the finish row ends the race only when this equals lapsTotal - 1.
     */
    public static byte lapCount;
    /**
     * Laps per race: 2 from switchStage case 1, 1 in variant 2.
     */
    public static byte lapsTotal = 2;
    /**
     * Width of ground tile sprite 95; ground and track rows are drawn as four tiles of this width.
     */
    public static final int tileWidth = Overlay.spriteDefs[95][3];
    /**
     * Per sceneryIndex: [0] ground tile, then the base sprite of each obstacle kind 1..6, from
     * which drawObstacleSprite stacks consecutive parts.
     */
    public final short[][] trackTileIds = { { 95, 111, 106, 101, 116, 121, 121 }, { 99, 111, 106, 101, 116, 121, 121 }, { 100, 136, 131, 126, 141, 146, 146 } };
    /**
     * Per sceneryIndex, two group ids loaded for the race.
     */
    public static final short[][] sceneryGroupIds = { { 6, 15 }, { 21, 15 }, { 22, 24 } };
    /**
     * Chosen from stageStyles[stage][1], 0..5; picks the hill sprite, scenery, pit stop pair and
     * the stage's name strings.
     */
    public static byte styleIndex;
    /**
     * Per stage: [0] is 17..20, giving the sky row as value - 17 and weatherKind (18 gives 1, 19
     * gives 2, else 0); [1] is the styleIndex.
     */
    public static final byte[][] stageStyles = { { 18, 0 }, { 18, 5 }, { 17, 3 }, { 19, 2 }, { 17, 4 }, { 17, 1 }, { 19, 0 }, { 17, 5 }, { 18, 3 }, { 18, 2 }, { 20, 4 }, { 17, 1 }, { 17, 0 }, { 17, 0 } };
    /**
     * Four packed RGB sky band colours per sky row, top to bottom.
     */
    public static final int[][] skyColors = { { 5931198, 6983886, 8036574, 9089262 }, { 10401472, 11454160, 12506848, 13559536 }, { 9081243, 10133931, 11186619, 12239307 }, { 10053222, 12681031, 15374121, 16497939 } };
    /**
     * styleDefs[styleIndex][4], 0..2; selects the trackTileIds and sceneryGroupIds rows.
     */
    public static byte sceneryIndex;
    /**
     * 0, 1 or 2; chooses the weather line on the stage 2 summary.
     */
    public static byte weatherKind;
    /**
     * Per styleIndex: [0] and [2] are group ids loaded for the race, [1] the hill sprite drawn
     * with parallax, [4] the sceneryIndex.
     */
    public static final byte[][] styleDefs = { { 25, 85, 50, 1, 0 }, { 26, 86, 51, 2, 0 }, { 27, 87, 52, 3, 1 }, { 28, 88, 53, 4, 0 }, { 29, 89, 54, 5, 2 }, { 30, 90, 55, 6, 0 } };
    /**
     * One group id per career stage, 13 in all; length - 1 is the index of the final stage, which
     * has its own strings and leads to the ending.
     */
    public static final byte[] trackBadges = { 37, 38, 39, 37, 38, 39, 37, 38, 39, 37, 38, 39, 43 };
    /**
     * Summary icon sprite per career stage; its length matches trackBadges and is also used to
     * detect the final stage.
     */
    public final short[] trackIconIds = { 159, 160, 161, 159, 160, 161, 159, 160, 161, 159, 160, 161, 165 };
    /**
     * Briefing text string index per career stage.
     */
    public final int[][] briefingTextIds = { { GameMode2.strBase + 45 }, { GameMode2.strBase + 46 }, { GameMode2.strBase + 47 }, { GameMode2.strBase + 48 }, { GameMode2.strBase + 49 }, { GameMode2.strBase + 50 }, { GameMode2.strBase + 51 }, { GameMode2.strBase + 52 }, { GameMode2.strBase + 53 }, { GameMode2.strBase + 54 }, { GameMode2.strBase + 55 }, { GameMode2.strBase + 56 }, { GameMode2.strBase + 57 } };
    /**
     * Strings drawn as the title of the result screens and scrolled in the ending.
     */
    public final int[][] titleIds = { { GameMode2.strBase + 109, GameMode2.strBase + 110, GameMode2.strBase + 111 } };
    /**
     * Current row of the per-stage tables: 0..12 for the career, 13 for the variant 2 track;
     * switchStage case 1 increments it before use.
     */
    public static byte stageIndex = -1;
    /**
     * First obstacle row still in range of the player's camera; shared by all racers, dropped once
     * it is 1200 units (75 px) behind cameraX, and reset on each lap.
     */
    public static short nextObstacle;
    /**
     * Base sprite passed from drawRace to drawObstacleSprite.
     */
    public static short currentSpriteId;
    /**
     * Position of the last obstacle row, the finish; used by the progress bar and the summary
     * distance.
     */
    public static int trackLength;
    /**
     * Summary distance: (trackLength >> 4) * 178 / 128 / 870; for stage 0, 69033 >> 4 = 4314, *
     * 178 / 128 = 5999, / 870 = 6.
     */
    public static int lapDistance;
    /**
     * Obstacle rows, excluding the last, with kind 1, 2 or 3 in either slot; stage 0 gives 5,
     * shown as 10 for two laps.
     */
    public static int obstacleCount;
    /**
     * Per stage, one row per track event as {kind, second kind, lane}: kind 7 is the first row
     * (start line), kind 6 the last (finish), kinds 4 and 5 only slow a running racer, kinds 1..3
     * knock it back; a second kind of 0 means none and any other sits 218 units further on; lane 1
     * covers the whole road, lanes 0 and 2 one side of racerY 1664.
     */
    public static final byte[][][] trackObstacles = { { { 7, 0, 1 }, { 1, 0, 0 }, { 4, 1, 2 }, { 2, 0, 1 }, { 2, 0, 1 }, { 4, 5, 1 }, { 2, 0, 1 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 1, 1 }, { 2, 0, 1 }, { 2, 0, 1 }, { 4, 5, 1 }, { 1, 5, 1 }, { 2, 0, 1 }, { 4, 5, 1 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 5, 1 }, { 4, 5, 1 }, { 4, 1, 1 }, { 2, 0, 1 }, { 1, 5, 1 }, { 2, 5, 1 }, { 4, 5, 1 }, { 1, 0, 0 }, { 1, 0, 2 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 1, 2 }, { 4, 2, 2 }, { 4, 2, 1 }, { 4, 3, 1 }, { 4, 5, 1 }, { 1, 5, 1 }, { 4, 5, 1 }, { 1, 0, 1 }, { 1, 0, 1 }, { 4, 5, 1 }, { 4, 5, 1 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 1, 5, 1 }, { 4, 1, 2 }, { 4, 2, 2 }, { 4, 2, 1 }, { 4, 5, 1 }, { 2, 5, 1 }, { 4, 5, 1 }, { 4, 5, 1 }, { 4, 1, 2 }, { 4, 2, 2 }, { 4, 3, 2 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 1, 1 }, { 4, 2, 1 }, { 4, 3, 1 }, { 1, 5, 0 }, { 4, 5, 1 }, { 4, 2, 2 }, { 4, 5, 1 }, { 4, 1, 2 }, { 1, 2, 2 }, { 2, 5, 1 }, { 4, 5, 1 }, { 2, 5, 1 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 5, 1 }, { 4, 1, 1 }, { 4, 2, 1 }, { 4, 3, 1 }, { 4, 5, 1 }, { 1, 5, 0 }, { 4, 2, 2 }, { 4, 5, 1 }, { 4, 1, 0 }, { 4, 5, 1 }, { 4, 5, 1 }, { 4, 5, 1 }, { 4, 1, 0 }, { 4, 2, 0 }, { 4, 3, 0 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 1, 2 }, { 4, 2, 0 }, { 4, 3, 1 }, { 4, 5, 1 }, { 4, 2, 2 }, { 4, 3, 1 }, { 4, 2, 1 }, { 4, 5, 1 }, { 4, 2, 0 }, { 4, 1, 2 }, { 4, 1, 0 }, { 4, 1, 2 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 5, 1 }, { 4, 5, 1 }, { 4, 1, 2 }, { 4, 2, 2 }, { 4, 3, 1 }, { 4, 5, 1 }, { 1, 5, 1 }, { 4, 5, 1 }, { 4, 2, 2 }, { 4, 3, 1 }, { 4, 2, 0 }, { 4, 5, 1 }, { 4, 2, 0 }, { 4, 5, 1 }, { 4, 3, 1 }, { 4, 3, 1 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 1, 5, 1 }, { 4, 1, 2 }, { 4, 2, 0 }, { 4, 3, 2 }, { 4, 5, 1 }, { 1, 5, 1 }, { 4, 5, 1 }, { 4, 2, 2 }, { 4, 1, 2 }, { 4, 5, 1 }, { 4, 2, 1 }, { 4, 5, 1 }, { 4, 1, 0 }, { 4, 1, 2 }, { 4, 1, 0 }, { 4, 1, 2 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 5, 1 }, { 4, 5, 1 }, { 4, 5, 1 }, { 4, 1, 2 }, { 4, 2, 1 }, { 4, 5, 1 }, { 1, 5, 1 }, { 4, 5, 1 }, { 4, 2, 2 }, { 4, 3, 1 }, { 4, 2, 1 }, { 4, 5, 1 }, { 4, 3, 1 }, { 4, 5, 1 }, { 4, 2, 1 }, { 4, 2, 0 }, { 4, 5, 1 }, { 4, 2, 2 }, { 4, 1, 2 }, { 4, 1, 2 }, { 4, 1, 2 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 1, 2 }, { 4, 2, 1 }, { 4, 3, 1 }, { 4, 5, 1 }, { 1, 1, 1 }, { 4, 5, 1 }, { 1, 5, 2 }, { 2, 5, 1 }, { 3, 5, 1 }, { 4, 5, 1 }, { 4, 2, 1 }, { 4, 5, 1 }, { 4, 2, 1 }, { 4, 5, 1 }, { 4, 2, 0 }, { 4, 5, 1 }, { 4, 2, 2 }, { 4, 2, 0 }, { 4, 5, 1 }, { 4, 2, 2 }, { 3, 5, 1 }, { 4, 5, 1 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 4, 5, 1 }, { 4, 5, 1 }, { 4, 1, 1 }, { 4, 2, 1 }, { 4, 2, 1 }, { 4, 5, 1 }, { 1, 5, 1 }, { 4, 5, 1 }, { 1, 3, 2 }, { 4, 2, 1 }, { 4, 3, 1 }, { 4, 2, 1 }, { 4, 5, 1 }, { 3, 5, 1 }, { 4, 5, 1 }, { 4, 1, 0 }, { 4, 1, 2 }, { 4, 2, 1 }, { 4, 2, 0 }, { 4, 3, 2 }, { 4, 5, 1 }, { 1, 3, 0 }, { 6, 0, 1 } }, { { 7, 0, 1 }, { 1, 5, 1 }, { 4, 5, 1 }, { 4, 2, 0 }, { 4, 5, 1 }, { 6, 0, 1 } } };
    /**
     * Track positions, in sixteenths of a pixel, of the rows of trackObstacles, ascending; the
     * first is always 575, the point laps wrap back to, and the last is the finish.
     */
    public static final int[][] obstaclePositions = { { 575, 17258, 25312, 40269, 47173, 49474, 55226, 69033 }, { 575, 16107, 24161, 32215, 34516, 46022, 55226, 57528, 74786 }, { 575, 17258, 20710, 25312, 34516, 40269, 46022, 49474, 57528, 66732, 82840 }, { 575, 14957, 19559, 28764, 39119, 40269, 51775, 54076, 60979, 66732, 70184, 72485, 86292 }, { 575, 13806, 25312, 32215, 41420, 43721, 55226, 58678, 62130, 71334, 75937, 80539, 96647 }, { 575, 20134, 23011, 32215, 37968, 40269, 57528, 59829, 66732, 72485, 78238, 80539, 90894, 108152 }, { 575, 13806, 23011, 28764, 34516, 36817, 46022, 55226, 60979, 66732, 75937, 81689, 87442, 97797, 102400, 108152, 124260 }, { 575, 17258, 23011, 28764, 32215, 43721, 55226, 60979, 64431, 80539, 87442, 100098, 104701, 120808 }, { 575, 14382, 17258, 28764, 36817, 42570, 44871, 56377, 59829, 69033, 80539, 92044, 97797, 103550, 105851, 111604, 117357, 133465 }, { 575, 11505, 23011, 28764, 34516, 37968, 46022, 51775, 69033, 80539, 82840, 87442, 89743, 107002, 112755, 118507, 124260, 142669 }, { 575, 20710, 24161, 27613, 34516, 40269, 42570, 46022, 49474, 59829, 65582, 71334, 73635, 88593, 94346, 100098, 111604, 117357, 123110, 130013, 135766, 140368, 156476 }, { 575, 11505, 23011, 34516, 37968, 46022, 51775, 57528, 62130, 71334, 73635, 86292, 89168, 103550, 107002, 115056, 120808, 126561, 132314, 138067, 143820, 149573, 153024, 170283 }, { 575, 17258, 20710, 26462, 36817, 47173, 49474, 55226, 62130, 73635, 79388, 94346, 108152, 111604, 119658, 123110, 136916, 142669, 148422, 154175, 164530, 170283, 177186, 181788 }, { 575, 86292, 97797, 109303, 120808, 143820 } };
    /**
     * Per lane, the offsets from the base sprite of the parts drawObstacleSprite stacks.
     */
    public final byte[][] spriteParts;
    public static final short markerWidth = Overlay.spriteDefs[151][3];
    /**
     * Height of marker sprite 151, which sets statusBarY and markerBarOffset.
     */
    public static final short markerHeight = Overlay.spriteDefs[151][4];
    /**
     * y of the closing-distance bar inside the marker, 5 above the bottom of sprite 151.
     */
    public static final short markerBarOffset = (short)(GameMode2.markerHeight - 5);
    /**
     * Marker icon sprite per obstacle kind; kinds 4 and 5 share one.
     */
    public final short[] obstacleSpriteIds;
    /**
     * Next row announced by the marker; drawRace moves it on once the row is less than 2048 units
     * (128 px) ahead of the camera, and updateRacerAi steers by its lane.
     */
    public static byte nextEventIndex;
    /**
     * Starting racerY per racer: + binds tighter than <<, so each entry is (80 + 8 + 6k) << 4,
     * from 1408 for racer 0 up to 2080 for racer 7, which the race clamps to 2048; opponents drift
     * back towards it when the next event covers both lanes.
     */
    public static final int[] racerStartY = { 80 + GameMode2.racerCount + 48 / GameMode2.racerCount * 0 << 4, 80 + GameMode2.racerCount + 48 / GameMode2.racerCount * 1 << 4, 80 + GameMode2.racerCount + 48 / GameMode2.racerCount * 2 << 4, 80 + GameMode2.racerCount + 48 / GameMode2.racerCount * 3 << 4, 80 + GameMode2.racerCount + 48 / GameMode2.racerCount * 4 << 4, 80 + GameMode2.racerCount + 48 / GameMode2.racerCount * 5 << 4, 80 + GameMode2.racerCount + 48 / GameMode2.racerCount * 6 << 4, 80 + GameMode2.racerCount + 48 / GameMode2.racerCount * 7 << 4, 80 + GameMode2.racerCount + 48 / GameMode2.racerCount * 8 << 4 };
    /**
     * Group ids whose [0] is loaded for the race through pitStopPairs.
     */
    public static final short[][] pitStopIds;
    /**
     * Per styleIndex, the two rows of pitStopIds to load.
     */
    public static final byte[][] pitStopPairs;
    /**
     * Current row of bonusRects and bonusFrames in the variant 2 guide.
     */
    public byte bonusSegment;
    /**
     * Guide part: 0 runs on a frame count before the countdown, 1 runs on track position during
     * the race.
     */
    public byte bonusPhase;
    /**
     * Frames counted by the guide in part 0; rows give times in seconds, compared as value * 15,
     * the target rate of the race.
     */
    public int bonusCounter;
    /**
     * Frames the current guide text has been drawn; drawRace passes it doubled as the last
     * drawFrames argument, and while it is above 0 in part 1 updateRace freezes the race.
     */
    public int bonusHold;
    /**
     * Column indexes into a bonusRects row: start, end time, then x, y, width and height of the
     * frame drawn around a highlighted area.
     */
    public byte startSlot;
    public byte thresholdSlot;
    public byte xSlot;
    public byte ySlot;
    public byte widthSlot;
    public byte heightSlot;
    /**
     * Guide string index per part and row.
     */
    public final int[][][] bonusFrames;
    /**
     * Part 0 rows are {start second, end second, x, y, width, height}, an x of 0 meaning no frame;
     * part 1 rows are {track position, seconds}. For row {7, 15, 11, 6, 94, 15} the text appears
     * after 7 * 15 = 105 frames with a 94 by 15 frame at (11, 6).
     */
    public final int[][][] bonusRects;
    /**
     * Top y of scrolled text, recomputed from Renderer.lineCount to centre the text.
     */
    public static int textScroll;
    /**
     * String ids passed together to Overlay.drawLines for the result banner.
     */
    public final int[] resultTextIds;
    /**
     * Per career stage: [0] a group loaded for the briefing, [1] the map sprite drawn there.
     */
    public static final short[][] briefingMapIds;
    /**
     * Per stage: start sprite, end sprite, start x, start y, end x, end y of the route on the
     * briefing map, in map pixels; the map is drawn 8 px down.
     */
    public final short[][] trackPath;
    /**
     * Frame keys per team selection, row 0 indexed by selectedChoices[1] and row 1 by
     * selectedChoices[0], used to colour the player and the two opponent groups.
     */
    public static final byte[][] teamFrameKeys;
    /**
     * Vertical offset, as a negative limit, a jumping racer must be above to clear obstacle kinds
     * 1, 2 and 3; other kinds never hit an airborne racer.
     */
    public static final int[] collisionSlack;
    /**
     * Top of the obstacle marker and jump meter: 104 minus the marker height.
     */
    public static final int statusBarY;
    /**
     * String groups of the pause menu; the four entries at strBase + 21 are the ones init
     * prefixes.
     */
    public static final byte[][] menuIcons;
    /**
     * Random draw taken once per opponent update; nextInt may be negative, and negative remainders
     * never match the 0..4 tests in updateRacerAi.
     */
    public int randomBits;
    /**
     * Extra distance added to an obstacle's position by the opponent jump test.
     */
    public int tempOffset;
    
    static {
        // Two draws move the shared Device.random on; the values are not kept.
        GameCanvas.random.nextInt();
        GameCanvas.random.nextInt();
        pitStopIds = new short[][] { { 44, 166 }, { 45, 167 }, { 46, 168 }, { 47, 169 }, { 48, 170 }, { 49, 171 } };
        pitStopPairs = new byte[][] { { 4, 2 }, { 5, 0 }, { 2, 1 }, { 4, 3 }, { 3, 0 }, { 2, 1 } };
        briefingMapIds = new short[][] { { 58, 180 }, { 57, 179 }, { 57, 179 }, { 58, 180 }, { 58, 180 }, { 56, 178 }, { 56, 178 }, { 57, 179 }, { 57, 179 }, { 58, 180 }, { 58, 180 }, { 56, 178 }, { 56, 178 } };
        teamFrameKeys = new byte[][] { { -1, 6, 7, 8 }, { -1, 9, 10, 11 } };
        // Index 0 and the kinds 4 to 6 are 0 because those kinds never take the airborne test.
        collisionSlack = new int[] { 0, 34, 103, 172, 0, 0, 0 };
        // The marker sits with its bottom at y 104.
        statusBarY = 104 - GameMode2.markerHeight;
        menuIcons = new byte[][] { { (byte)(GameMode2.strBase + 15) }, { (byte)(GameMode2.strBase + 42) }, { (byte)(GameMode2.strBase + 21), (byte)(GameMode2.strBase + 22), (byte)(GameMode2.strBase + 23), (byte)(GameMode2.strBase + 24) }, { (byte)(GameMode2.strBase + 8), (byte)(GameMode2.strBase + 9) }, { (byte)(GameMode2.strBase + 17) } };
    }
    
    public GameMode2() {
        this.spriteParts = new byte[][] { { 0, 1, 4 }, { 0, 1, 2, 3, 4 }, { 0, 3, 4 } };
        // Index 0, 6 and 7 are 0 since start and finish rows, and empty second kinds, get no icon.
        this.obstacleSpriteIds = new short[] { 0, 157, 156, 155, 154, 154, 0, 0 };
        this.bonusSegment = 0;
        this.bonusPhase = 0;
        this.bonusCounter = 0;
        this.bonusHold = 0;
        this.startSlot = 0;
        this.thresholdSlot = 1;
        this.xSlot = 2;
        this.ySlot = 3;
        this.widthSlot = 4;
        this.heightSlot = 5;
        this.bonusFrames = new int[][][] { { { 122 + GameMode2.strBase }, { 123 + GameMode2.strBase }, { 124 + GameMode2.strBase }, { 125 + GameMode2.strBase }, { 126 + GameMode2.strBase }, { 127 + GameMode2.strBase }, { 128 + GameMode2.strBase }, { 129 + GameMode2.strBase }, { 130 + GameMode2.strBase } }, { { 130 + GameMode2.strBase }, { 131 + GameMode2.strBase }, { 132 + GameMode2.strBase }, { 133 + GameMode2.strBase } } };
        this.bonusRects = new int[][][]{{{2, 6, 0, 0, 0, 0}, {7, 15, 11, 6, 94, 15}, {16, 24, 3, 27, 70, 10}, {24, 32, 3, 27, 70, 10}, {33, 41, 79, 27, 42, 10}, {41, 49, 79, 27, 42, 10}, {50, 58, 111, 9, 12, 10}, {59, 67, 0, 0, 0, 0}, {69, 77, 0, 0, 0, 0}}, {{5752, 8}, {28764, 8}, {51775, 8}, {143820, 8}}};
        this.resultTextIds = new int[] { GameMode2.strBase + 44, 24 };
        this.trackPath = new short[][] { { 181, 181, 59, 20, 59, 20 }, { 181, 184, 98, 23, 26, 35 }, { 184, 182, 26, 35, 114, 33 }, { 182, 183, 79, 30, 64, 39 }, { 183, 185, 64, 39, 44, 54 }, { 185, 186, 21, 45, 101, 40 }, { 186, 181, 101, 40, 31, 19 }, { 181, 184, 98, 23, 26, 35 }, { 184, 182, 26, 35, 114, 33 }, { 182, 183, 79, 30, 64, 39 }, { 183, 185, 64, 39, 44, 54 }, { 185, 186, 21, 45, 101, 40 }, { 186, 181, 101, 40, 31, 19 } };
        int[][] jitter = { { GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 21 },
                { GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 21 },
                { GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 21 },
                { GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 21 },
                { GameCanvas.random.nextInt() % 256 - 128, GameCanvas.random.nextInt() % 21 } };
        this.randomBits = 0;
        this.tempOffset = 0;
    }
    
    /**
     * Loads the string table (set 2 for variant 2, set 1 otherwise) and opens the first screen:
     * variant 2 goes straight to the race, variant 0 to the briefing, and any other variant leaves
     * stage unchanged. stageIndex starts from GameMode.savedStage, which switchStage case 1
     * increments, so it must hold the index before the stage to show.
     */
    public final void init() {
        GameMode2.stageIndex = GameMode.savedStage;
        GameMode2.painted = false;
        if (GameMode2.variant == 2) {
            Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[GameMode.languageIndex], 2);
        }
        else {
            Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[GameMode.languageIndex], 1);
        }
        // Prefixes the four option labels at strBase + 21..24 with the string at strBase + 7; the
        // same loop runs wherever the table is reloaded, since loading replaces these strings.
        for (int i = 0; i < 4; ++i) {
            final String text = Main.localizedStrings[GameMode2.strBase + 21 + i];
            Main.localizedStrings[GameMode2.strBase + 21 + i] = new StringBuffer().append(Main.localizedStrings[GameMode2.strBase + 7]).append(text).toString();
        }
        // Both starting screens begin with no menu open.
        GameMode2.subState = 0;
        if (GameMode2.variant == 2) {
            switchStage(3);
        }
        else if (GameMode2.variant == 0) {
            switchStage(1);
        }
    }
    
    /**
     * Sets up screen m_stage, 1 to 6, then records it and restarts frameTimer; fadeTimer is
     * cleared first so the new screen starts unfaded. Any exception thrown during setup is
     * swallowed and the stage still switches.
     */
    private static void switchStage(int m_stage) {
        try {
            GameMode2.fadeTimer = 0;
            switch (m_stage) {
                case 1: {
                    GameCanvas.stopPlayer();
                    GameCanvas.playTrack(1, 99);
                    GameCanvas.leftEffect = 1;
                    GameCanvas.rightEffect = 2;
                    // Moves to the next career stage; the clamp turns the -2 set after the guided
                    // run, incremented to -1, into 0.
                    ++GameMode2.stageIndex;
                    if (GameMode2.stageIndex < 0) {
                        GameMode2.stageIndex = 0;
                    }
                    GameMode2.styleIndex = GameMode2.stageStyles[GameMode2.stageIndex][1];
                    GameMode2.sceneryIndex = GameMode2.styleDefs[GameMode2.styleIndex][4];
                    GameMode2.lapsTotal = 2;
                    GameMode2.weatherKind = 0;
                    // weatherKind follows the sky row: 18 gives 1, 19 gives 2, 17 and 20 give 0.
                    if (GameMode2.stageStyles[GameMode2.stageIndex][0] == 18) {
                        GameMode2.weatherKind = 1;
                    }
                    else if (GameMode2.stageStyles[GameMode2.stageIndex][0] == 19) {
                        GameMode2.weatherKind = 2;
                    }
                    // Lists the sprite groups this screen draws for Renderer.markUsed, then calls
                    // Renderer.releaseUnused; every case does this before its screen is drawn.
                    Overlay.markUsed(new short[] { 62, 3, 5, 23, 35, 60, 61, GameMode2.briefingMapIds[GameMode2.stageIndex][0] });
                    Overlay.releaseUnused();
                    Main.setTargetFps(10);
                    GameMode2.textScroll = 0;
                    // Starts the opening bars.
                    ++GameMode2.flashTimer;
                    break;
                }
                case 2: {
                    GameCanvas.leftEffect = 1;
                    GameCanvas.rightEffect = 2;
                    // The finish row is the last entry, so its position is the track length.
                    GameMode2.trackLength = GameMode2.obstaclePositions[GameMode2.stageIndex][GameMode2.obstaclePositions[GameMode2.stageIndex].length - 1];
                    GameMode2.lapDistance = (GameMode2.trackLength >> 4) * 178 / 128 / 870;
                    GameMode2.obstacleCount = 0;
                    // The last row, the finish, is left out; a row counts once even when both
                    // slots hold kinds 1..3.
                    for (int i = 0; i < GameMode2.trackObstacles[GameMode2.stageIndex].length - 1; ++i) {
                        if (GameMode2.trackObstacles[GameMode2.stageIndex][i][0] == 1 || GameMode2.trackObstacles[GameMode2.stageIndex][i][0] == 2 || GameMode2.trackObstacles[GameMode2.stageIndex][i][0] == 3 || GameMode2.trackObstacles[GameMode2.stageIndex][i][1] == 1 || GameMode2.trackObstacles[GameMode2.stageIndex][i][1] == 2 || GameMode2.trackObstacles[GameMode2.stageIndex][i][1] == 3) {
                            ++GameMode2.obstacleCount;
                        }
                    }
                    Overlay.markUsed(new short[] { 62, 5, 23, 35, 65, 61, (short) GameMode2.trackBadges[GameMode2.stageIndex] });
                    Overlay.releaseUnused();
                    Main.setTargetFps(10);
                    break;
                }
                case 3: {
                    GameCanvas.stopPlayer();
                    // Reseeding from the clock makes each start, retries included, differ.
                    GameCanvas.random.setSeed(System.currentTimeMillis());
                    Overlay.showProgress = true;
                    GameMode2.racerCount = 8;
                    if (GameMode2.variant == 2) {
                        GameMode2.racerCount = 1;
                        GameMode2.lapsTotal = 1;
                        // The guided run uses the extra last track, one racer and one lap.
                        GameMode2.stageIndex = (byte)(GameMode2.trackObstacles.length - 1);
                        GameMode2.trackLength = GameMode2.obstaclePositions[GameMode2.stageIndex][GameMode2.obstaclePositions[GameMode2.stageIndex].length - 1];
                    }
                    GameCanvas.leftEffect = 0;
                    GameCanvas.rightEffect = 4;
                    if (GameMode2.variant == 0) {
                        Overlay.markUsed(new short[] { 2, 5, 11, 12, 13, 14, 16, 23, GameMode2.sceneryGroupIds[GameMode2.sceneryIndex][0], GameMode2.sceneryGroupIds[GameMode2.sceneryIndex][1], (short) GameMode2.stageStyles[GameMode2.stageIndex][0], (short) GameMode2.styleDefs[GameMode2.styleIndex][0], (short) GameMode2.styleDefs[GameMode2.styleIndex][2], 31, 32, 33, 34, GameMode2.pitStopIds[GameMode2.pitStopPairs[GameMode2.styleIndex][0]][0], GameMode2.pitStopIds[GameMode2.pitStopPairs[GameMode2.styleIndex][1]][0] });
                        // The player takes the selected team's keys; each opponent group takes
                        // another entry rotated by the stage index, so opponents change between
                        // stages. Example: selectedChoices[1] = 1 on stage 0 gives indexes 1, (1 +
                        // 5) % 4 = 2 and (1 + 6) % 4 = 3.
                        final byte playerHorse = GameMode2.teamFrameKeys[0][GameMode.selectedChoices[1]];
                        byte secondHorse = GameMode2.teamFrameKeys[0][(GameMode.selectedChoices[1] + 4 + 1 + GameMode2.stageIndex) % 4];
                        byte thirdHorse = GameMode2.teamFrameKeys[0][(GameMode.selectedChoices[1] + 4 + 2 + GameMode2.stageIndex) % 4];
                        final byte playerJockey = GameMode2.teamFrameKeys[1][GameMode.selectedChoices[0]];
                        byte secondJockey = GameMode2.teamFrameKeys[1][(GameMode.selectedChoices[0] + 4 + 1 + GameMode2.stageIndex) % 4];
                        byte thirdJockey = GameMode2.teamFrameKeys[1][(GameMode.selectedChoices[0] + 4 + 2 + GameMode2.stageIndex) % 4];
                        // Opponents must not share the player's colours
                        if (secondHorse == playerHorse) {
                            secondHorse = GameMode2.teamFrameKeys[0][(GameMode.selectedChoices[1] + 4 + 3) % 4];
                            secondJockey = GameMode2.teamFrameKeys[1][(GameMode.selectedChoices[0] + 4 + 3) % 4];
                        }
                        if (thirdHorse == playerHorse) {
                            thirdHorse = GameMode2.teamFrameKeys[0][(GameMode.selectedChoices[1] + 4 + 2) % 4];
                            thirdJockey = GameMode2.teamFrameKeys[1][(GameMode.selectedChoices[0] + 4 + 2) % 4];
                        }
                        Overlay.setFrameKeys(12, new byte[] { playerHorse, secondHorse, thirdHorse });
                        Overlay.setFrameKeys(13, new byte[] { playerJockey, secondJockey, thirdJockey });
                    }
                    else if (GameMode2.variant == 2) {
                        GameCanvas.leftEffect = 3;
                        Overlay.markUsed(new short[] { 2, 5, 12, 13, 14, 16, 23, 60, 61, GameMode2.sceneryGroupIds[GameMode2.sceneryIndex][0], GameMode2.sceneryGroupIds[GameMode2.sceneryIndex][1], (short) GameMode2.stageStyles[GameMode2.stageIndex][0], (short) GameMode2.styleDefs[GameMode2.styleIndex][0], (short) GameMode2.styleDefs[GameMode2.styleIndex][2], 31, 32, 33, 34, GameMode2.pitStopIds[GameMode2.pitStopPairs[GameMode2.styleIndex][0]][0], GameMode2.pitStopIds[GameMode2.pitStopPairs[GameMode2.styleIndex][1]][0] });
                        Overlay.setFrameKeys(12, new byte[] { GameMode2.teamFrameKeys[0][GameMode.selectedChoices[1]] });
                        Overlay.setFrameKeys(13, new byte[] { GameMode2.teamFrameKeys[1][GameMode.selectedChoices[0]] });
                    }
                    Overlay.releaseUnused();
                    Main.setTargetFps(15);
                    // Two more draws move the reseeded generator on before the opponents use it.
                    GameCanvas.random.nextInt();
                    GameCanvas.random.nextInt();
                    // Every racer starts standing at x 345 at its own starting depth, with 3
                    // lives, no jump state and an update period of 10; drawOrder starts with the
                    // last racer first.
                    for (int i = 0; i < GameMode2.racerCount; ++i) {
                        GameMode2.racerX[i] = 345;
                        GameMode2.racerY[i] = GameMode2.racerStartY[i];
                        GameMode2.racerNextKind[i] = 0;
                        GameMode2.racerKind[i] = 0;
                        GameMode2.racerSpeed[i] = 0;
                        GameMode2.racerFrame[i] = 0;
                        GameMode2.drawOrder[0][i] = GameMode2.racerY[i];
                        GameMode2.drawOrder[1][i] = GameMode2.racerCount - i - 1;
                        GameMode2.racerLives[i] = 3;
                        GameMode2.racerMotion[0][i] = 0;
                        GameMode2.racerMotion[1][i] = 0;
                        GameMode2.racerMotion[2][i] = 0;
                        GameMode2.animPeriod[0][i] = 10;
                        GameMode2.animPeriod[1][i] = GameMode2.animPeriod[0][i];
                        GameMode2.racerHitMark[i] = 0;
                    }
                    GameMode2.nextObstacle = 0;
                    GameMode2.nextEventIndex = 1;
                    GameMode2.warnTimer = 0;
                    GameMode2.finishTimer = 0;
                    GameMode2.lapCount = 0;
                    if (GameMode2.variant == 2) {
                        // The single racer of the guided run starts at depth 1288, just below the
                        // top limit of 1280.
                        GameMode2.racerY[0] = 1288;
                    }
                    GameMode2.lapOffset = 0;
                    GameMode2.cameraY = 0;
                    GameMode2.nextCameraX = 0;
                    GameMode2.cameraX = 0;
                    // Every race opens with the countdown phase.
                    setPhase(2);
                    break;
                }
                case 4: {
                    GameCanvas.leftEffect = 1;
                    GameCanvas.rightEffect = 0;
                    GameCanvas.stopPlayer();
                    GameCanvas.playTrack(2, 1);
                    if (GameMode2.stageIndex == GameMode2.trackBadges.length - 1) {
                        Overlay.markUsed(new short[] { 2, 5, 23, 36, 1, 60, 61 });
                    }
                    else {
                        Overlay.markUsed(new short[] { 2, 5, 23, 35, 36, 60, 61 });
                    }
                    Overlay.releaseUnused();
                    // Builds the result text in string 24: the highlighted heading, then a line
                    // chosen by lives left, then the final-stage or per-style line; a second place
                    // replaces the whole text.
                    Main.localizedStrings[24] = new StringBuffer().append(GameMode.playerNames[0]).append(Main.localizedStrings[GameMode2.strBase + 98]).append(GameMode.playerNames[1]).toString();
                    if (GameMode2.racerLives[0] == 3) {
                        Main.localizedStrings[24] = new StringBuffer().append(Main.localizedStrings[24]).append(Main.localizedStrings[GameMode2.strBase + 99]).toString();
                    }
                    else if (GameMode2.racerLives[0] == 2) {
                        Main.localizedStrings[24] = new StringBuffer().append(Main.localizedStrings[24]).append(Main.localizedStrings[GameMode2.strBase + 100]).toString();
                    }
                    else {
                        Main.localizedStrings[24] = new StringBuffer().append(Main.localizedStrings[24]).append(Main.localizedStrings[GameMode2.strBase + 101]).toString();
                    }
                    if (GameMode2.stageIndex == GameMode2.trackBadges.length - 1) {
                        Main.localizedStrings[24] = new StringBuffer().append(Main.localizedStrings[24]).append(Main.localizedStrings[GameMode2.strBase + 143]).toString();
                    }
                    else {
                        Main.localizedStrings[24] = new StringBuffer().append(Main.localizedStrings[24]).append(Main.localizedStrings[GameMode2.strBase + 137 + GameMode2.styleIndex]).toString();
                    }
                    if (GameMode2.playerPlace == 2) {
                        Main.localizedStrings[24] = Main.localizedStrings[GameMode2.strBase + 136];
                    }
                    Main.setTargetFps(10);
                    // Progress is saved after every career stage but the last, which leads to the
                    // ending instead.
                    if (GameMode2.stageIndex < GameMode2.trackBadges.length - 1) {
                        Main.saveGameData(0);
                    }
                    break;
                }
                case 5: {
                    GameCanvas.leftEffect = 1;
                    GameCanvas.rightEffect = 0;
                    GameCanvas.stopPlayer();
                    GameCanvas.playTrack(3, 1);
                    Overlay.markUsed(new short[] { 2, 5, 23, 36, 60, 61 });
                    Overlay.releaseUnused();
                    Main.localizedStrings[24] = new StringBuffer().append(GameMode.playerNames[0]).append(Main.localizedStrings[GameMode2.strBase + 98]).append(GameMode.playerNames[1]).append(Main.localizedStrings[GameMode2.strBase + 102]).toString();
                    if (GameMode2.stageIndex == GameMode2.trackBadges.length - 1) {
                        Main.localizedStrings[24] = new StringBuffer().append(Main.localizedStrings[24]).append(Main.localizedStrings[GameMode2.strBase + 143]).toString();
                    }
                    else {
                        Main.localizedStrings[24] = new StringBuffer().append(Main.localizedStrings[24]).append(Main.localizedStrings[GameMode2.strBase + 137 + GameMode2.styleIndex]).toString();
                    }
                    Main.setTargetFps(10);
                    break;
                }
                case 6: {
                    GameCanvas.leftEffect = 1;
                    GameCanvas.rightEffect = 0;
                    Overlay.markUsed(new short[] { 5, 23, 35, 59 });
                    Overlay.setFrameKeys(59, new byte[] { -1, 17 });
                    Overlay.releaseUnused();
                    // Seeds particles every 3 px down the screen: x is 64 + nextInt % 64, so
                    // 1..127, y lies within -14..+4 of the row, and each colour channel is 100 +
                    // |nextInt % 155|, so 100..254, packed as RGB.
                    for (int i = 0; i < 128; i += 3) {
                        Overlay.addParticle(64 + GameCanvas.random.nextInt() % 64, i + (-5 + GameCanvas.random.nextInt() % 10), (byte)(GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 30, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                    }
                    Main.setTargetFps(10);
                    GameMode2.textScroll = 0;
                    ++GameMode2.flashTimer;
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex) {}
        GameMode2.stage = m_stage;
        GameMode2.frameTimer = 0;
    }
    
    private static void setPhase(final int m_phase) {
        GameMode2.phase = m_phase;
        GameMode2.phaseTimer = 0;
    }
    
    /**
     * Advances one frame of the current screen: counts frameTimer and idleTimer, runs the screen's
     * logic, then steps the opening and closing transitions. Stages 4 to 6 leave from here once
     * fadeTimer passes 10: stage 4 goes to the ending or the next briefing, stages 5 and 6 start
     * GameMode(4).
     */
    public final void update() {
        ++GameMode2.frameTimer;
        ++this.idleTimer;
        switch (GameMode2.stage) {
            case 1:
            case 2: {
                // The briefing screens stay still while the menu is open
                if (GameMode2.subState > 0) {
                    --GameMode2.frameTimer;
                }
                GameMode2.fadeTimer = 0;
                break;
            }
            case 3: {
                if (GameMode2.subState == 0) {
                    this.updateRace();
                    break;
                }
                // A menu opened in the race counts 1, 2, 3 here; drawRace draws the race after the
                // menu panel only while the value is 1 or 2.
                if (GameMode2.subState == 1 || GameMode2.subState == 2) {
                    ++GameMode2.subState;
                }
                break;
            }
            case 4: {
                if (GameMode2.fadeTimer > 10) {
                    // The final career stage leads to the ending (6), any other to the next
                    // briefing, where case 1 advances stageIndex.
                    switchStage((GameMode2.stageIndex == this.trackIconIds.length - 1) ? 6 : 1);
                    GameMode2.painted = false;
                }
                break;
            }
            case 5: {
                // handleInput opens this same menu by setting frameTimer to 100000000, so this
                // branch would need a count run up from 49999999.
                if (GameMode2.frameTimer == 99999999) {
                    OptionMenu.initMenu(GameMode.stateOptionIds[7], Main.localizedStrings[GameMode2.strBase + 16], (short)64, (short)96, 0);
                }
                if (GameMode2.fadeTimer > 10) {
                    Overlay.showProgress = true;
                    Main.StartMode(new GameMode(4));
                }
                break;
            }
            case 6: {
                // The stage 6 paint adds its own increment, so frameTimer runs at two per frame;
                // the fade starts once the title, which starts scrolling at 50, has moved past all
                // its lines at 16 px each plus one, e.g. 5 lines need frameTimer above 274.
                if (GameMode2.frameTimer - 50 - 128 > 16 * (Overlay.lineCount + 1) && GameMode2.fadeTimer == 0) {
                    ++GameMode2.fadeTimer;
                }
                if (GameMode2.fadeTimer > 10) {
                    Overlay.showProgress = true;
                    Main.StartMode(new GameMode(4));
                }
                break;
            }
            default:
                break;
        }
        if (GameMode2.flashTimer > 0) {
            ++GameMode2.flashTimer;
            if (GameMode2.flashTimer > 10) {
                GameMode2.flashTimer = 0;
            }
        }
        // fadeTimer reaches 16 and is pulled back, so it holds at 15 and the bars stay closed.
        if (GameMode2.fadeTimer > 0) {
            ++GameMode2.fadeTimer;
            if (GameMode2.fadeTimer > 15) {
                --GameMode2.fadeTimer;
            }
        }
    }
    
    /**
     * One race frame: phase logic, then the camera, then per racer the move, the kind's motion,
     * input or AI, obstacle checks, friction and the kind change, and last the player's place. The
     * camera takes the speed before this frame's input, and obstacle checks see positions already
     * moved.
     */
    private void updateRace() {
        ++GameMode2.phaseTimer;
        switch (GameMode2.phase) {
            case 2: {
                // In the guided run's part 0 phaseTimer is held so the countdown waits while
                // bonusCounter counts; the part ends only once the last row is current and its end
                // time, 77 * 15 = 1155 frames, has passed.
                if (GameMode2.variant == 2 && this.bonusPhase == 0) {
                    --GameMode2.phaseTimer;
                    ++this.bonusCounter;
                    if (this.bonusCounter > this.bonusRects[this.bonusPhase][this.bonusSegment][this.thresholdSlot] * 15 && this.bonusSegment >= this.bonusRects[this.bonusPhase].length - 1) {
                        this.bonusSegment = 0;
                        this.bonusHold = 0;
                        this.bonusCounter = 0;
                        ++this.bonusPhase;
                        GameCanvas.leftEffect = 0;
                    }
                }
                // The countdown lasts 45 frames, 3 seconds at the target of 15 frames per second.
                if (GameMode2.phaseTimer > 45) {
                    setPhase(3);
                }
                break;
            }
            case 3: {
                if (GameMode2.variant == 2) {
                    // In part 1 the guide follows track position: the next row becomes current
                    // once cameraX passes its start.
                    if (this.bonusSegment < this.bonusRects[this.bonusPhase].length - 1 && GameMode2.cameraX > this.bonusRects[this.bonusPhase][this.bonusSegment + 1][this.startSlot]) {
                        ++this.bonusSegment;
                        this.bonusHold = 0;
                        this.bonusCounter = 0;
                    }
                    // The race is paused while a tutorial text is shown
                    if (this.bonusHold > 0) {
                        // Returning here skips the camera and every racer update, so the whole
                        // race stands still while the text shows.
                        GameCanvas.leftEffect = 1;
                        return;
                    }
                }
                // Uses playerPlace from the previous frame. Leading: the largest racerX[i] -
                // racerX[0] is the nearest follower's negative gap; last: the smallest is the
                // nearest leader's positive gap; both are shifted into pixels.
                if (GameMode2.playerPlace == 1) {
                    GameMode2.leadGap = GameMode2.racerX[1] - GameMode2.racerX[0];
                    for (int i = 2; i < GameMode2.racerCount; ++i) {
                        if (GameMode2.racerX[i] - GameMode2.racerX[0] > GameMode2.leadGap) {
                            GameMode2.leadGap = GameMode2.racerX[i] - GameMode2.racerX[0];
                        }
                    }
                    GameMode2.leadGap >>= 4;
                    break;
                }
                if (GameMode2.playerPlace == GameMode2.racerCount) {
                    GameMode2.leadGap = GameMode2.racerX[1] - GameMode2.racerX[0];
                    for (int i = 2; i < GameMode2.racerCount; ++i) {
                        if (GameMode2.racerX[i] - GameMode2.racerX[0] < GameMode2.leadGap) {
                            GameMode2.leadGap = GameMode2.racerX[i] - GameMode2.racerX[0];
                        }
                    }
                    GameMode2.leadGap >>= 4;
                    break;
                }
                GameMode2.leadGap = 0;
                break;
            }
            case 4: {
                GameCanvas.leftEffect = 0;
                GameCanvas.rightEffect = 0;
                // The guided run lingers 45 extra frames to show its closing text.
                int extraDelay = 0;
                if (GameMode2.variant == 2) {
                    extraDelay = 45;
                }
                if (GameMode2.phaseTimer > 45 + extraDelay) {
                    // After the guided run the mode becomes a career from stage 0: -2 plus the
                    // increment in case 1 gives -1, clamped to 0, and string set 1 is loaded and
                    // prefixed as in init.
                    if (GameMode2.variant == 2) {
                        GameMode2.variant = 0;
                        GameMode2.stageIndex = -2;
                        Main.localizedStrings = Main.Load1DStringArray(Main.languagePackPaths[GameMode.languageIndex], 1);
                        for (int i = 0; i < 4; ++i) {
                            final String text = Main.localizedStrings[GameMode2.strBase + 21 + i];
                            Main.localizedStrings[GameMode2.strBase + 21 + i] = new StringBuffer().append(Main.localizedStrings[GameMode2.strBase + 7]).append(text).toString();
                        }
                        switchStage(1);
                        break;
                    }
                    // The final stage needs first place; other stages accept the top two.
                    if (GameMode2.stageIndex == this.trackIconIds.length - 1) {
                        switchStage((GameMode2.playerPlace == 1) ? 4 : 5);
                        break;
                    }
                    switchStage((GameMode2.playerPlace < 3) ? 4 : 5);
                }
                break;
            }
            case 5: {
                // Out of lives: after 60 frames the loss screen follows, except in the guided run,
                // which stays in this phase.
                if (GameMode2.phaseTimer > 60 && GameMode2.variant == 0) {
                    switchStage(5);
                }
                break;
            }
            default:
                break;
        }
        // The camera trails the player by one frame
        GameMode2.cameraX = GameMode2.nextCameraX;
        // nextCameraX accumulates the player's speed and cameraX ends at the value before this
        // frame's addition: with nextCameraX 1000 and speed 160, nextCameraX becomes 1160 and
        // cameraX 1000.
        GameMode2.cameraX += GameMode2.racerSpeed[0];
        GameMode2.nextCameraX = GameMode2.cameraX;
        GameMode2.cameraX -= GameMode2.racerSpeed[0];
        // A jump offset of -256 gives cameraY 64, lowering the scene by 4 px.
        GameMode2.cameraY = -(GameMode2.racerMotion[1][0] / 4);
        for (int i = 0; i < GameMode2.racerCount; ++i) {
            GameMode2.racerStatus[i] = 0;
            // racerStatus depends only on the shared nextObstacle and lapCount, so all racers
            // switch to the 184 cap together.
            if (GameMode2.nextObstacle >= GameMode2.trackObstacles[GameMode2.stageIndex].length || (GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][0] == 6 && GameMode2.lapCount == GameMode2.lapsTotal - 1)) {
                GameMode2.racerStatus[i] = 1;
            }
            // Opponents catch up when far behind and wait when far ahead
            if (i == 0) {
                GameMode2.racerX[i] += GameMode2.racerSpeed[i];
            }
            else if (GameMode2.leadGap < -64) {
                if (GameMode2.racerSpeed[0] > GameMode2.racerSpeed[i]) {
                    GameMode2.racerX[i] += GameMode2.racerSpeed[0];
                }
                else {
                    GameMode2.racerX[i] += GameMode2.racerSpeed[i];
                }
            }
            else if (GameMode2.leadGap < 134) {
                GameMode2.racerX[i] += GameMode2.racerSpeed[i];
            }
            GameMode2.racerY[i] += GameMode2.racerSteer[i];
            // Depth is kept within 1280..2048 after steering.
            if (GameMode2.racerY[i] > 2048) {
                GameMode2.racerY[i] = 2048;
            }
            if (GameMode2.racerY[i] < 1280) {
                GameMode2.racerY[i] = 1280;
            }
            switch (GameMode2.racerKind[i]) {
                case 0: {
                    // A standing racer starts running as soon as it has any speed, and loses any
                    // jump charge or vertical velocity.
                    if (GameMode2.racerSpeed[i] > 0) {
                        GameMode2.racerNextKind[i] = 1;
                    }
                    GameMode2.racerMotion[0][i] = 0;
                    GameMode2.racerMotion[2][i] = 0;
                    break;
                }
                case 1: {
                    // Frame step rate scales with speed (see racerAccum); frames loop over the
                    // four running sprites, and a speed of 0 sends the racer back to standing.
                    this.speedDelta = 8000 * GameMode2.racerSpeed[i] / GameMode2.trackBounds[1];
                    GameMode2.racerAccum[i] += this.speedDelta;
                    if (GameMode2.racerAccum[i] >= 8000) {
                        ++GameMode2.racerFrame[i];
                        GameMode2.racerAccum[i] = 0;
                        if (GameMode2.racerFrame[i] > this.spriteFrames[GameMode2.racerKind[i]].length - 1) {
                            GameMode2.racerFrame[i] = 0;
                        }
                    }
                    if (GameMode2.racerSpeed[i] == 0) {
                        GameMode2.racerNextKind[i] = 0;
                    }
                    break;
                }
                case 2: {
                    // Vertical velocity rises by 10 each frame and the offset moves by twice the
                    // velocity. A jump launched at -38 reaches offsets -56, -92, -108, -104, -80,
                    // -36 and then +28, landing on the 7th frame.
                    GameMode2.racerMotion[0][i] += 10;
                    GameMode2.racerMotion[1][i] += GameMode2.racerMotion[0][i] * 30 / 15;
                    // The frame follows the velocity band: rising fast, rising, near the top, then
                    // falling.
                    if (GameMode2.racerMotion[0][i] < -30) {
                        GameMode2.racerFrame[i] = 0;
                    }
                    else if (GameMode2.racerMotion[0][i] < -20) {
                        GameMode2.racerFrame[i] = 1;
                    }
                    else if (GameMode2.racerMotion[0][i] < 10) {
                        GameMode2.racerFrame[i] = 2;
                    }
                    else if (GameMode2.racerMotion[0][i] > 0) {
                        GameMode2.racerFrame[i] = 3;
                    }
                    else if (GameMode2.racerMotion[0][i] > 10) {
                        GameMode2.racerFrame[i] = 4;
                    }
                    else if (GameMode2.racerMotion[0][i] > 30) {
                        GameMode2.racerFrame[i] = 5;
                    }
                    // Landing clears the offset and returns the racer to running.
                    if (GameMode2.racerMotion[1][i] > 0) {
                        ++GameMode2.racerFrame[i];
                        GameMode2.racerMotion[1][i] = 0;
                        GameMode2.racerNextKind[i] = 1;
                    }
                    break;
                }
                case 3: {
                    // The offset is advanced twice per frame, so the racer rises and falls faster
                    // than in a jump: from velocity -46 it reaches -336 on the 4th frame and lands
                    // on the 9th.
                    GameMode2.racerMotion[0][i] += 10;
                    GameMode2.racerMotion[1][i] += GameMode2.racerMotion[0][i] * 30 / 15;
                    if (GameMode2.racerMotion[0][i] < 0) {
                        GameMode2.racerFrame[i] = 0;
                    }
                    else {
                        GameMode2.racerFrame[i] = 1;
                    }
                    GameMode2.racerMotion[1][i] += GameMode2.racerMotion[0][i] * 30 / 15;
                    if (GameMode2.racerMotion[1][i] > 0) {
                        GameMode2.racerMotion[1][i] = 0;
                        // On landing the racer stops; with lives left it goes to kind 4, otherwise
                        // to kind 6 and, for the player, the race moves to phase 5.
                        GameMode2.racerSpeed[i] = 0;
                        GameMode2.racerNextKind[i] = 4;
                        if (GameMode2.racerLives[i] < 1) {
                            GameMode2.racerNextKind[i] = 6;
                            if (i == 0) {
                                setPhase(5);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // Plays the six kind 4 frames once, then restarts standing at speed 160 / 4 =
                    // 40, which kind 0 turns into running on the next frame.
                    ++GameMode2.racerFrame[i];
                    if (GameMode2.racerFrame[i] > this.spriteFrames[GameMode2.racerKind[i]].length - 1) {
                        GameMode2.racerNextKind[i] = 0;
                        GameMode2.racerSpeed[i] = (short)(GameMode2.trackBounds[0] / 4);
                        GameMode2.racerMotion[2][i] = 0;
                        GameMode2.racerMotion[0][i] = 0;
                        GameMode2.racerMotion[1][i] = 0;
                    }
                    break;
                }
                case 5: {
                    GameMode2.racerMotion[0][i] += 10;
                    // Same fall as kind 3, but the landing always ends in kind 6.
                    GameMode2.racerMotion[1][i] += GameMode2.racerMotion[0][i] * 30 / 15;
                    if (GameMode2.racerMotion[0][i] < 0) {
                        GameMode2.racerFrame[i] = 0;
                    }
                    else {
                        GameMode2.racerFrame[i] = 1;
                    }
                    GameMode2.racerMotion[1][i] += GameMode2.racerMotion[0][i] * 30 / 15;
                    if (GameMode2.racerMotion[1][i] > 0) {
                        GameMode2.racerMotion[1][i] = 0;
                        GameMode2.racerSpeed[i] = 0;
                        GameMode2.racerNextKind[i] = 6;
                        if (i == 0) {
                            setPhase(5);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Acceleration applies in phases 3 and 4 while standing or running: +7 while at or
            // below the cap, then clamped to it; input is read only in phase 3.
            if (i == 0) {
                this.applyPlayerInput();
                if ((GameMode2.phase == 3 || GameMode2.phase == 4) && (GameMode2.racerKind[0] == 0 || GameMode2.racerKind[0] == 1)) {
                    if (GameMode2.racerSpeed[0] <= GameMode2.trackBounds[GameMode2.racerStatus[0]]) {
                        GameMode2.racerSpeed[0] += (short)this.accelStep;
                    }
                    if (GameMode2.racerSpeed[0] > GameMode2.trackBounds[GameMode2.racerStatus[0]]) {
                        GameMode2.racerSpeed[0] = GameMode2.trackBounds[GameMode2.racerStatus[0]];
                    }
                }
            }
            else {
                this.updateRacerAi(i);
            }
            if (GameMode2.nextObstacle < GameMode2.trackObstacles[GameMode2.stageIndex].length) {
                // Checks every row from nextObstacle up to 178 px (128 + 50) past the camera, the
                // second kind 218 units further on; each racer is tested against the player's
                // camera window.
                for (int j = GameMode2.nextObstacle; j < GameMode2.trackObstacles[GameMode2.stageIndex].length && GameMode2.obstaclePositions[GameMode2.stageIndex][j] >> 4 <= (GameMode2.cameraX >> 4) + 128 + 50; ++j) {
                    checkObstacleHit(i, GameMode2.trackObstacles[GameMode2.stageIndex][j][0], GameMode2.obstaclePositions[GameMode2.stageIndex][j], GameMode2.trackObstacles[GameMode2.stageIndex][j][2], j);
                    if (GameMode2.trackObstacles[GameMode2.stageIndex][j][1] != 0) {
                        checkObstacleHit(i, GameMode2.trackObstacles[GameMode2.stageIndex][j][1], GameMode2.obstaclePositions[GameMode2.stageIndex][j] + 218, GameMode2.trackObstacles[GameMode2.stageIndex][j][2], j);
                    }
                }
                // At most one row is dropped per racer per frame, once it is more than 1200 units
                // behind cameraX.
                if (GameMode2.obstaclePositions[GameMode2.stageIndex][GameMode2.nextObstacle] < GameMode2.cameraX - 1200) {
                    ++GameMode2.nextObstacle;
                }
            }
            if (GameMode2.phase != 3 && GameMode2.phase != 4) {
                // After the player's last life, every racer coasts down to 184 / 3 = 61; in phase
                // 2 speeds are left alone.
                if (GameMode2.phase == 5 && GameMode2.racerSpeed[i] > GameMode2.trackBounds[1] / 3) {
                    GameMode2.racerSpeed[i] -= 4;
                }
            }
            else {
                if (GameMode2.racerSpeed[i] < 0) {
                    GameMode2.racerSpeed[i] = 0;
                }
                // Running costs 4 per frame; an opponent ahead of the player above 160 loses 4 +
                // speed / 180 instead, which is 5 from 180 up.
                if (GameMode2.racerKind[i] == 1 && GameMode2.racerSpeed[i] > 0) {
                    if (i != 0 && GameMode2.racerSpeed[i] > GameMode2.trackBounds[0] && GameMode2.racerX[i] > GameMode2.racerX[0]) {
                        GameMode2.racerSpeed[i] -= (short)(4 + GameMode2.racerSpeed[i] / 180);
                    }
                    else {
                        GameMode2.racerSpeed[i] -= 4;
                    }
                }
            }
            // Steering decays by 22 towards 0 without crossing it; input adds another 46 only
            // while the remainder is within 26, so a held direction pushes about every other
            // frame.
            if (GameMode2.racerSteer[i] > 0) {
                GameMode2.racerSteer[i] -= 22;
                if (GameMode2.racerSteer[i] < 0) {
                    GameMode2.racerSteer[i] = 0;
                }
            }
            if (GameMode2.racerSteer[i] < 0) {
                GameMode2.racerSteer[i] += 22;
                if (GameMode2.racerSteer[i] > 0) {
                    GameMode2.racerSteer[i] = 0;
                }
            }
            if (GameMode2.racerSpeed[i] > GameMode2.trackBounds[1]) {
                GameMode2.racerSpeed[i] = GameMode2.trackBounds[1];
            }
            // A changed kind restarts its animation at frame 0 and drops any vertical offset.
            if (GameMode2.racerKind[i] != GameMode2.racerNextKind[i]) {
                GameMode2.racerKind[i] = GameMode2.racerNextKind[i];
                GameMode2.racerFrame[i] = 0;
                GameMode2.racerMotion[1][i] = 0;
            }
        }
        // Place is counted while racing, and in phase 4 only on the frame the finish set it, since
        // phaseTimer is still 0 then; this freezes the result.
        if (GameMode2.phase == 2 || GameMode2.phase == 3 || (GameMode2.phase == 4 && GameMode2.phaseTimer == 0)) {
            for (int i = 0; i < GameMode2.racerCount; ++i) {
                if (i == 0) {
                    GameMode2.playerPlace = 1;
                    this.racersBehind = GameMode2.racerCount;
                }
                // Racers without lives never count as ahead, and the player is never ahead of
                // itself.
                if (GameMode2.racerLives[i] > 0) {
                    if (GameMode2.racerX[i] > GameMode2.racerX[0]) {
                        ++GameMode2.playerPlace;
                    }
                }
                else if (i != 0) {
                    --this.racersBehind;
                }
            }
        }
    }
    
    /**
     * Applies one obstacle (kind at position, in lane, row index) to one racer when the racer is
     * within the cap distance of it, 160 or 184 units, about 10 to 11 px. Kind 6 ends a lap or the
     * race for the player and kind 7 does nothing; other kinds either penalise passing them
     * outside their lane or act on a racer in their lane.
     */
    private static void checkObstacleHit(final int racer, final int kind, final int position, final int lane, final int index) {
        if (Math.abs(GameMode2.racerX[racer] - position) > GameMode2.trackBounds[GameMode2.racerStatus[racer]]) {
            return;
        }
        if (kind == 6) {
            GameMode2.racerHitMark[racer] = 0;
        }
        if (kind == 6 && racer == 0) {
            if (GameMode2.lapCount < GameMode2.lapsTotal - 1) {
                // Wrap everyone back to the start for the next lap
                GameMode2.lapOffset = GameMode2.cameraX;
                // Everyone moves back by position - 575 so the next lap starts again at the first
                // row; the camera shifts the same way and the one-frame lag between nextCameraX
                // and cameraX is rebuilt.
                GameMode2.cameraX -= position - GameMode2.obstaclePositions[0][0];
                GameMode2.cameraX += GameMode2.racerSpeed[0];
                GameMode2.nextCameraX = GameMode2.cameraX;
                GameMode2.cameraX -= GameMode2.racerSpeed[0];
                for (int i = 0; i < GameMode2.racerCount; ++i) {
                    GameMode2.racerX[i] -= position - GameMode2.obstaclePositions[0][0];
                }
                GameMode2.nextObstacle = 0;
                GameMode2.nextEventIndex = 1;
                ++GameMode2.lapCount;
            }
            else {
                // Crossing the finish on the last lap ends the race; opponents reaching it only
                // clear their mark.
                setPhase(4);
            }
        }
        if (kind == 7 || kind == 6) {
            return;
        }
        // True when the racer is outside the obstacle's lane: never for lane 1, for lane 0 when
        // racerY is 1664 or more, for lane 2 when it is 1664 or less.
        if (lane != 1 && (lane != 0 || GameMode2.racerY[racer] >= 1664) && (lane != 2 || GameMode2.racerY[racer] <= 1664)) {
            // Passing beside an obstacle, once racerX is beyond it, still costs the player a life,
            // once per row through racerHitMark; opponents are only marked.
            if (GameMode2.racerHitMark[racer] < index && GameMode2.racerX[racer] > position) {
                GameMode2.racerHitMark[racer] = (byte)index;
                if (racer == 0) {
                    --GameMode2.racerLives[racer];
                    GameMode2.warnTimer = 30;
                    GameMode2.passedOutsideLane = true;
                    if (GameMode2.racerLives[0] < 1) {
                        setPhase(5);
                    }
                }
            }
        }
        else {
            // In the lane while running: kinds 4 and 5 only cut speed by an eighth, so 160 drops
            // to 140; any other kind knocks the racer back with upward velocity -46 and speed 92.
            if (GameMode2.racerKind[racer] == 1) {
                if (kind != 4 && kind != 5) {
                    if (racer == 0) {
                        --GameMode2.racerLives[racer];
                        GameMode2.warnTimer = 30;
                        GameMode2.passedOutsideLane = false;
                        GameCanvas.playTrack(4, 1);
                        GameCanvas.vibrate(100);
                    }
                    // Only the player's lives are reduced in this class, so opponents always go to
                    // kind 3.
                    if (GameMode2.racerLives[racer] <= 0) {
                        GameMode2.racerNextKind[racer] = 5;
                    }
                    else {
                        GameMode2.racerNextKind[racer] = 3;
                    }
                    GameMode2.racerMotion[2][racer] = 0;
                    GameMode2.racerMotion[0][racer] = -46;
                    GameMode2.racerSpeed[racer] = 92;
                    GameMode2.racerHitMark[racer] = (byte)index;
                    return;
                }
                GameMode2.racerSpeed[racer] -= GameMode2.racerSpeed[racer] / 8;
                return;
            }
            // Airborne racers are hit only while still below the clearance for the kind: kind 2
            // needs an offset of -103 or less, so a -38 jump (top -108) clears it only on its
            // highest frame while a -57 jump clears it for most of its flight. Standing,
            // knocked-back and stopped racers are not hit in their lane.
            if (GameMode2.racerKind[racer] == 2 && kind != 4 && kind != 5 && GameMode2.racerMotion[1][racer] > -GameMode2.collisionSlack[kind]) {
                if (racer == 0) {
                    --GameMode2.racerLives[racer];
                    GameMode2.warnTimer = 30;
                    GameMode2.passedOutsideLane = false;
                    GameCanvas.playTrack(4, 1);
                    GameCanvas.vibrate(100);
                }
                if (GameMode2.racerLives[racer] <= 0) {
                    GameMode2.racerNextKind[racer] = 5;
                }
                else {
                    GameMode2.racerNextKind[racer] = 3;
                }
                GameMode2.racerMotion[2][racer] = 0;
                GameMode2.racerMotion[0][racer] = -46;
                GameMode2.racerSpeed[racer] = 92;
                GameMode2.racerHitMark[racer] = (byte)index;
                return;
            }
        }
    }
    
    /**
     * Draws the current screen, then the opening or closing bars. It also changes state: it sets
     * textScroll, moves racerX[0] on the result screens, adds particles and a frameTimer step in
     * the ending, and through drawRace advances finishTimer, bonusHold, warnTimer and
     * nextEventIndex.
     */
    public final void paint(final Graphics graphics) {
        if (GameMode2.painted) {
            switch (GameMode2.stage) {
                case 1: {
                    if (GameMode2.subState == 0) {
                        // Eight pairs of 9 px bands spread up and down from y 64, each 16 darker
                        // than the last, from (188, 188, 128) at the centre to (76, 76, 16) at the
                        // edges.
                        for (int i = 0; i < 8; ++i) {
                            graphics.setColor(188 - i * 16, 188 - i * 16, 128 - i * 16);
                            graphics.fillRect(0, 64 - 9 * (i + 1), 128, 9);
                            graphics.fillRect(0, 64 + 9 * i, 128, 9);
                        }
                        // The final stage shows its own heading instead of the stage number.
                        if (GameMode2.stageIndex == this.trackIconIds.length - 1) {
                            Overlay.drawText(graphics, 1, new StringBuffer().append(Main.localizedStrings[GameMode2.strBase + 104 + GameMode2.styleIndex]).append(Main.localizedStrings[GameMode2.strBase + 74]).append(" - ").append(Main.localizedStrings[15]).toString(), 64, 3, 0, 17);
                        }
                        else {
                            Overlay.drawText(graphics, 1, new StringBuffer().append(Main.localizedStrings[GameMode2.strBase + 74]).append(GameMode2.stageIndex + 1).append(" - ").append(Main.localizedStrings[GameMode2.strBase + 65 + GameMode2.styleIndex]).toString(), 64, 3, 0, 17);
                        }
                        Overlay.drawSprite(GameMode2.briefingMapIds[GameMode2.stageIndex][1], 0, 8, 0);
                        // Animated dotted route on the map (Bresenham line)
                        final short startX = this.trackPath[GameMode2.stageIndex][2];
                        final short endX = this.trackPath[GameMode2.stageIndex][4];
                        final short startY = this.trackPath[GameMode2.stageIndex][3];
                        final short endY = this.trackPath[GameMode2.stageIndex][5];
                        // Bresenham walk from start to end along the longer axis; the error term
                        // steps the other axis whenever twice its value reaches the longer delta.
                        int dx = endX - startX;
                        int dy = endY - startY;
                        int lineY = startY;
                        int lineX = startX;
                        int error = 0;
                        int stepX = 1;
                        int stepY = 1;
                        if (dx < 0) {
                            stepX = -1;
                            dx = -dx;
                        }
                        if (endY < startY) {
                            stepY = -1;
                            dy = -dy;
                        }
                        if (dx > dy) {
                            for (int i = 0; i < dx; ++i) {
                                // A light band runs along the route: shade advances 50 per frame
                                // in a 510 cycle, and above 254 it goes from white at 255 back to
                                // red near 509, otherwise the dot is plain red.
                                final int shade = (GameMode2.frameTimer * 5 + dx - i) * 10 % 510;
                                if (shade > 254) {
                                    graphics.setColor(255, 510 - shade, 510 - shade);
                                }
                                else {
                                    graphics.setColor(255, 0, 0);
                                }
                                // A 2 by 2 dot every third step, except on stage 0; y gets +8
                                // because the map is drawn at y 8.
                                if (i % 3 == 0 && GameMode2.stageIndex != 0) {
                                    graphics.fillRect(startX + i * stepX, lineY + 8, 2, 2);
                                }
                                if ((error += dy) << 1 >= dx) {
                                    lineY += stepY;
                                    error -= dx;
                                }
                            }
                        }
                        else {
                            for (int j = 0; j <= dy; ++j) {
                                final int shade = (GameMode2.frameTimer * 5 + dy - j) * 10 % 510;
                                if (shade > 254) {
                                    graphics.setColor(255, 510 - shade, 510 - shade);
                                }
                                else {
                                    graphics.setColor(255, 0, 0);
                                }
                                if (j % 3 == 0 && GameMode2.stageIndex != 0) {
                                    graphics.fillRect(lineX, startY + j * stepY + 8, 2, 2);
                                }
                                if ((error += dx) << 1 >= dy) {
                                    lineX += stepX;
                                    error -= dy;
                                }
                            }
                        }
                        // Plus-shaped marker at the destination, built from three overlapping
                        // rectangles in the last colour set.
                        graphics.fillRect(this.trackPath[GameMode2.stageIndex][4] - 2, this.trackPath[GameMode2.stageIndex][5] + 8 - 2, 5, 5);
                        graphics.fillRect(this.trackPath[GameMode2.stageIndex][4] - 1, this.trackPath[GameMode2.stageIndex][5] + 8 - 3, 3, 7);
                        graphics.fillRect(this.trackPath[GameMode2.stageIndex][4] - 3, this.trackPath[GameMode2.stageIndex][5] + 8 - 1, 7, 3);
                        // The endpoint sprite lower on screen is drawn second so it overlaps the
                        // other.
                        if (this.trackPath[GameMode2.stageIndex][3] > this.trackPath[GameMode2.stageIndex][5]) {
                            Overlay.drawSprite(this.trackPath[GameMode2.stageIndex][1], this.trackPath[GameMode2.stageIndex][4], this.trackPath[GameMode2.stageIndex][5] + 8, 0);
                            Overlay.drawSprite(this.trackPath[GameMode2.stageIndex][0], this.trackPath[GameMode2.stageIndex][2], this.trackPath[GameMode2.stageIndex][3] + 8, 0);
                        }
                        else {
                            Overlay.drawSprite(this.trackPath[GameMode2.stageIndex][0], this.trackPath[GameMode2.stageIndex][2], this.trackPath[GameMode2.stageIndex][3] + 8, 0);
                            Overlay.drawSprite(this.trackPath[GameMode2.stageIndex][1], this.trackPath[GameMode2.stageIndex][4], this.trackPath[GameMode2.stageIndex][5] + 8, 0);
                        }
                        // Centres the briefing text in the space below the map using
                        // Renderer.lineCount as left by the previous drawFrames call; textScroll
                        // is recomputed only during the first 10 frames, after which the last
                        // drawFrames argument grows by 2 per frame.
                        int textTop = 8 + (Overlay.spriteDefs[GameMode2.briefingMapIds[GameMode2.stageIndex][1]][4] + 4);
                        textTop -= 16;
                        final int textSpace = 128 - (textTop + 8);
                        if (GameMode2.frameTimer - 10 > 0) {
                            Overlay.drawLines(graphics, 1, this.briefingTextIds[GameMode2.stageIndex], 4, GameMode2.textScroll, 120, 7, 0, (GameMode2.frameTimer - 10) * 2);
                            break;
                        }
                        Overlay.drawLines(graphics, 1, this.briefingTextIds[GameMode2.stageIndex], 4, GameMode2.textScroll, 120, 7, 0, 0);
                        GameMode2.textScroll = textTop + textSpace / 2 - Overlay.lineCount * 7 / 2;
                        break;
                    }
                    // With the menu open, a black panel between two green lines holds the
                    // OptionMenu.
                    graphics.setColor(0);
                    graphics.fillRect(0, 21, 128, 64);
                    graphics.setColor(143, 194, 104);
                    graphics.fillRect(0, 21, 128, 1);
                    graphics.fillRect(0, 85, 128, 1);
                    OptionMenu.draw(graphics);
                    break;
                }
                case 2: {
                    if (GameMode2.subState == 0) {
                        for (int i = 0; i < 8; ++i) {
                            graphics.setColor(188 - i * 16, 188 - i * 16, 128 - i * 16);
                            graphics.fillRect(0, 64 - 9 * (i + 1), 128, 9);
                            graphics.fillRect(0, 64 + 9 * i, 128, 9);
                        }
                        // Summary items appear one per frame: the icon after frame 2, then labels
                        // and values from frame 4 to 6.
                        if (GameMode2.frameTimer > 2) {
                            Overlay.drawSprite(this.trackIconIds[GameMode2.stageIndex], 64 - Overlay.spriteDefs[this.trackIconIds[GameMode2.stageIndex]][3] / 2, 27, 0);
                        }
                        if (GameMode2.stageIndex == this.trackIconIds.length - 1) {
                            Overlay.drawText(graphics, 1, new StringBuffer().append(Main.localizedStrings[GameMode2.strBase + 104 + GameMode2.styleIndex]).append(Main.localizedStrings[GameMode2.strBase + 74]).append(" - ").append(Main.localizedStrings[15]).toString(), 64, 3, 0, 17);
                        }
                        else {
                            Overlay.drawText(graphics, 1, new StringBuffer().append(Main.localizedStrings[GameMode2.strBase + 74]).append(GameMode2.stageIndex + 1).append(" - ").append(Main.localizedStrings[GameMode2.strBase + 65 + GameMode2.styleIndex]).toString(), 64, 3, 0, 17);
                        }
                        // Two rows of tile 9, repeated across the 128 px width, sit under the
                        // icon.
                        int n9 = 27 + Overlay.spriteDefs[this.trackIconIds[GameMode2.stageIndex]][4];
                        int n10 = 0;
                        while (n10 < 128) {
                            for (int l = 0; l < 2; ++l) {
                                Overlay.drawSprite(9, n10, n9 + 9 - Overlay.spriteDefs[9][4] / 8 + Overlay.spriteDefs[9][4] * l, 0);
                            }
                            n10 += Overlay.spriteDefs[9][3];
                        }
                        // Labels use strings 61, 63 and 64; each row is 9 px below the previous
                        // one.
                        for (int n11 = 0; n11 < 3; ++n11) {
                            if (n11 < 1) {
                                if (GameMode2.frameTimer <= 3 + n11) {
                                    continue;
                                }
                                Overlay.drawText(graphics, 1, Main.localizedStrings[GameMode2.strBase + 61 + n11], 16, n9 + 9 * (n11 + 1), 0, 4);
                            }
                            else {
                                if (GameMode2.frameTimer <= 3 + n11) {
                                    continue;
                                }
                                Overlay.drawText(graphics, 1, Main.localizedStrings[GameMode2.strBase + 61 + n11 + 1], 16, n9 + 9 * (n11 + 1), 0, 4);
                            }
                        }
                        if (GameMode2.frameTimer > 3) {
                            Overlay.drawText(graphics, 1, Main.localizedStrings[GameMode2.strBase + 106 + GameMode2.weatherKind], 112, n9 += 9, 0, 6);
                        }
                        if (GameMode2.frameTimer > 4) {
                            // Both figures are per lap, so they are multiplied by lapsTotal.
                            Overlay.drawText(graphics, 1, String.valueOf(GameMode2.obstacleCount * GameMode2.lapsTotal), 112, n9 += 9, 0, 6);
                        }
                        if (GameMode2.frameTimer > 5) {
                            Overlay.drawText(graphics, 1, new StringBuffer().append(GameMode2.lapDistance * GameMode2.lapsTotal).append(Main.localizedStrings[5]).append(Main.localizedStrings[25]).toString(), 112, n9 += 9, 0, 6);
                        }
                        break;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 21, 128, 64);
                    graphics.setColor(143, 194, 104);
                    graphics.fillRect(0, 21, 128, 1);
                    graphics.fillRect(0, 85, 128, 1);
                    OptionMenu.draw(graphics);
                    break;
                }
                case 3: {
                    this.drawRace(graphics);
                    break;
                }
                case 4:
                case 5: {
                    // Frame 10 primes the title and banner text so Renderer.lineCount is known,
                    // then centres the banner around y 88.
                    if (GameMode2.frameTimer == 10) {
                        Overlay.drawLines(graphics, 0, this.titleIds[0], 0, 0, 128, 16, 0, 1);
                        Overlay.drawLines(graphics, 1, this.resultTextIds, 6, GameMode2.textScroll, 128 - Overlay.spriteDefs[187][3], 7, 16, 0);
                        GameMode2.textScroll = 88 - Overlay.lineCount * 7 / 2;
                    }
                    int n12 = 0;
                    // The result panel slides up from the bottom: y = 128 - 12 * frameTimer, e.g.
                    // 68 at frame 5 and 20 at frame 9.
                    if (GameMode2.frameTimer < 10) {
                        n12 = 128 - 12 * GameMode2.frameTimer;
                    }
                    Overlay.drawSprite(23, 0, n12, 0);
                    if (GameMode2.stage == 4) {
                        Overlay.drawSprite((GameMode2.stageIndex == GameMode2.trackBadges.length - 1) ? 24 : 22, -5, n12 + 15, 0);
                    }
                    if (GameMode2.frameTimer < 10) {
                        break;
                    }
                    if (GameMode2.frameTimer < 30) {
                        Overlay.drawSprite(174 + GameMode2.frameTimer / 2 % 4, 12 * (GameMode2.frameTimer - 10) - 64, 88, 0);
                        graphics.setColor(31, 37, 22);
                        graphics.fillRect(0, 88, 12 * (GameMode2.frameTimer - 10) - 64, 1);
                        graphics.setColor(143, 194, 104);
                        graphics.fillRect(0, 87, 12 * (GameMode2.frameTimer - 10) - 64, 1);
                        graphics.fillRect(0, 89, 12 * (GameMode2.frameTimer - 10) - 64, 1);
                        break;
                    }
                    // Frames 30..39: the highlight opens around y 88, e.g. at frame 35 it starts
                    // at 72 and is 33 high.
                    if (GameMode2.frameTimer < 40) {
                        OptionMenu.drawHighlight(graphics, 88 - 64 * (GameMode2.frameTimer - 30) / 10 / 2, 1 + 64 * (GameMode2.frameTimer - 30) / 10);
                        break;
                    }
                    // From frame 40 the banner text is drawn with a growing last argument and
                    // sprite 187 eases in from the right, closing a third of the remaining gap
                    // each frame; handleInput can jump frameTimer to 49999999 and racerX[0] to the
                    // resting x plus 2.
                    if (GameMode2.frameTimer <= 99999999) {
                        OptionMenu.drawHighlight(graphics, 56, 64);
                        Overlay.drawLines(graphics, 1, this.resultTextIds, 6, GameMode2.textScroll + 2, 128 - Overlay.spriteDefs[187][3], 7, 16, (GameMode2.frameTimer - 40) * 2);
                        final int n13 = 120 - Overlay.spriteDefs[187][4] - 1;
                        final int n14 = 128 - Overlay.spriteDefs[187][3];
                        final int n15 = 128 + Overlay.spriteDefs[187][3];
                        if (GameMode2.frameTimer == 40) {
                            GameMode2.racerX[0] = n15;
                        }
                        if (GameMode2.frameTimer > 40) {
                            GameMode2.racerX[0] += (n14 - GameMode2.racerX[0]) / 3;
                        }
                        Overlay.drawSprite(187, GameMode2.racerX[0] - 2, n13, 0);
                        int overlaySprite;
                        if (GameMode2.stage == 5) {
                            overlaySprite = 192;
                        }
                        else {
                            Overlay.drawSprite(189, GameMode2.racerX[0] - 2, n13, 0);
                            overlaySprite = 190;
                        }
                        Overlay.drawSprite(overlaySprite, GameMode2.racerX[0] - 2, n13, 0);
                        break;
                    }
                    // Above 99999999 only the retry menu of stage 5 is drawn.
                    if (GameMode2.stage == 5) {
                        OptionMenu.draw(graphics);
                    }
                    break;
                }
                case 6: {
                    graphics.setColor(130, 151, 76);
                    graphics.fillRect(0, 0, 128, 128);
                    // Sprite 27 is drawn with last argument 1 from frame 50 on.
                    if (GameMode2.frameTimer < 50) {
                        Overlay.drawSprite(27, 0, 0, 0);
                    }
                    else {
                        Overlay.drawSprite(27, 0, 0, 1);
                    }
                    // Two new particles per frame start just above the screen.
                    for (int m = 0; m < 2; ++m) {
                        Overlay.addParticle(64 + GameCanvas.random.nextInt() % 64, -20 + GameCanvas.random.nextInt() % 15, (byte)(GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 30, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                    }
                    Overlay.drawParticles(graphics, 1);
                    // Post-increment: frameTimer advances here as well as in update, and the
                    // title scrolls up from y 128 from frame 50.
                    if (GameMode2.frameTimer++ > 50) {
                        Overlay.drawLines(graphics, 0, this.titleIds[0], 12, 128 - (GameMode2.frameTimer - 50), 103, 16, 0, -1);
                    }
                    break;
                }
                default:
                    break;
            }
            // Opening bars: band n is 21 - 3 * flashTimer + 4n high, so at flashTimer 1 they are
            // 18..38 px and by 10 only the lower three bands still show.
            if (GameMode2.flashTimer > 0) {
                graphics.setColor(0);
                for (int n17 = 0; n17 < 6; ++n17) {
                    graphics.fillRect(0, 21 * n17, 128, 21 - GameMode2.flashTimer * 3 + n17 * 4);
                }
            }
            // Closing bars: 3 * fadeTimer + 4n high, so at the held value 15 each band is at least
            // 45 px and covers its 21 px slot.
            if (GameMode2.fadeTimer > 0) {
                graphics.setColor(0);
                for (int n18 = 0; n18 < 6; ++n18) {
                    graphics.fillRect(0, 21 * n18, 128, GameMode2.fadeTimer * 3 + n18 * 4);
                }
            }
        }
        GameMode2.painted = true;
    }
    
    /**
     * Draws the race from back to front: sky, hills, ground, obstacles behind the racers, racer
     * ground sprites, obstacles in front, racers sorted by depth, then the HUD and the phase's
     * texts. World coordinates are shifted right by 4 bits to pixels, with cameraX subtracted from
     * x and cameraY added to y.
     */
    private void drawRace(final Graphics graphics) {
        // lapOffset is added so the background keeps scrolling after a lap wrap pulls cameraX
        // back.
        final int scrollX = GameMode2.cameraX + GameMode2.lapOffset >> 4;
        final int scrollY = GameMode2.cameraY >> 4;
        if (GameMode2.subState > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 21, 128, 87);
            graphics.setColor(143, 194, 104);
            graphics.fillRect(0, 21, 128, 1);
            graphics.fillRect(0, 107, 128, 1);
            OptionMenu.draw(graphics);
            if (GameMode2.subState > 2) {
                return;
            }
        }
        // Six 10 px sky bands shifted by half of cameraY; bands 4 and 5 reuse the fourth colour,
        // and the top band grows to cover the shift.
        final int skyShift = scrollY / 2;
        for (int i = 0; i < 6; ++i) {
            if (i < 4) {
                graphics.setColor(GameMode2.skyColors[GameMode2.stageStyles[GameMode2.stageIndex][0] - 17][i]);
            }
            if (i == 0) {
                graphics.fillRect(0, 0, 128, 10 + skyShift);
            }
            else {
                graphics.fillRect(0, i * 10 + skyShift, 128, 10);
            }
        }
        final short groundTile = this.trackTileIds[GameMode2.sceneryIndex][0];
        // Hills scroll at a fifth of the camera speed and are drawn twice, 128 apart, so the wrap
        // at 128 leaves no gap.
        final int hillX = scrollX / 5 % 128;
        Overlay.drawSprite(GameMode2.styleDefs[GameMode2.styleIndex][1], -hillX, 128 - Overlay.spriteDefs[groundTile][4] + scrollY, 0);
        Overlay.drawSprite(GameMode2.styleDefs[GameMode2.styleIndex][1], -hillX + 128, 128 - Overlay.spriteDefs[groundTile][4] + scrollY, 0);
        for (int j = 0; j < 4; ++j) {
            Overlay.drawSprite(groundTile, 0 - scrollX % GameMode2.tileWidth + j * GameMode2.tileWidth, 128 + scrollY, 0);
        }
        // Only the career draws the row of sprite 97, scrolled by cameraX alone without lapOffset.
        if (GameMode2.variant == 0) {
            for (int k = 0; k < 4; ++k) {
                Overlay.drawSprite(97, -((GameMode2.cameraX >> 4) % GameMode2.tileWidth) + k * GameMode2.tileWidth, 62 + scrollY, 0);
            }
        }
        // Obstacles behind the racers
        if (GameMode2.nextObstacle < GameMode2.trackObstacles[GameMode2.stageIndex].length) {
            // Draws second kinds 5 and first kinds 4 before the racers, plus the start line on the
            // first lap or the finish line on the last as a white 3 px bar and sprite 20.
            for (int l = GameMode2.nextObstacle; l < GameMode2.trackObstacles[GameMode2.stageIndex].length && GameMode2.obstaclePositions[GameMode2.stageIndex][l] >> 4 <= (GameMode2.cameraX >> 4) + 128 + 50; ++l) {
                if (GameMode2.trackObstacles[GameMode2.stageIndex][l][1] == 5) {
                    GameMode2.currentSpriteId = this.trackTileIds[GameMode2.sceneryIndex][GameMode2.trackObstacles[GameMode2.stageIndex][l][1]];
                    this.drawObstacleSprite(l, GameMode2.obstaclePositions[GameMode2.stageIndex][l] - GameMode2.cameraX + 218 >> 4);
                }
                if (GameMode2.trackObstacles[GameMode2.stageIndex][l][0] == 4) {
                    GameMode2.currentSpriteId = this.trackTileIds[GameMode2.sceneryIndex][GameMode2.trackObstacles[GameMode2.stageIndex][l][0]];
                    this.drawObstacleSprite(l, GameMode2.obstaclePositions[GameMode2.stageIndex][l] - GameMode2.cameraX >> 4);
                }
                else if ((GameMode2.trackObstacles[GameMode2.stageIndex][l][0] == 7 && GameMode2.lapCount == 0) || (GameMode2.trackObstacles[GameMode2.stageIndex][l][0] == 6 && GameMode2.lapCount == GameMode2.lapsTotal - 1)) {
                    graphics.setColor(16777215);
                    graphics.fillRect(GameMode2.obstaclePositions[GameMode2.stageIndex][l] - GameMode2.cameraX >> 4, 1280 + GameMode2.cameraY >> 4, 3, GameMode2.tileWidth);
                    Overlay.drawSprite(20, GameMode2.obstaclePositions[GameMode2.stageIndex][l] - GameMode2.cameraX >> 4, 1280 + GameMode2.cameraY >> 4, 0);
                }
            }
        }
        // Ground sprites of each racer, without the jump offset.
        for (int n8 = 0; n8 < GameMode2.racerCount; ++n8) {
            Overlay.drawSprite(this.spriteBacks[GameMode2.racerKind[n8]][GameMode2.racerFrame[n8]], GameMode2.racerX[n8] - GameMode2.cameraX >> 4, GameMode2.racerY[n8] + GameMode2.cameraY >> 4, 0);
        }
        // Obstacles in front of the racers
        if (GameMode2.nextObstacle < GameMode2.trackObstacles[GameMode2.stageIndex].length) {
            for (int n9 = GameMode2.nextObstacle; n9 < GameMode2.trackObstacles[GameMode2.stageIndex].length && GameMode2.obstaclePositions[GameMode2.stageIndex][n9] >> 4 <= (GameMode2.cameraX >> 4) + 128 + 50; ++n9) {
                // Kinds 1..3 and second kinds other than 0 and 5 are drawn over the racers' ground
                // sprites.
                if (GameMode2.trackObstacles[GameMode2.stageIndex][n9][0] < 4) {
                    GameMode2.currentSpriteId = this.trackTileIds[GameMode2.sceneryIndex][GameMode2.trackObstacles[GameMode2.stageIndex][n9][0]];
                    this.drawObstacleSprite(n9, GameMode2.obstaclePositions[GameMode2.stageIndex][n9] - GameMode2.cameraX >> 4);
                }
                if (GameMode2.trackObstacles[GameMode2.stageIndex][n9][1] != 5 && GameMode2.trackObstacles[GameMode2.stageIndex][n9][1] != 0) {
                    GameMode2.currentSpriteId = this.trackTileIds[GameMode2.sceneryIndex][GameMode2.trackObstacles[GameMode2.stageIndex][n9][1]];
                    this.drawObstacleSprite(n9, GameMode2.obstaclePositions[GameMode2.stageIndex][n9] - GameMode2.cameraX + 218 >> 4);
                }
            }
        }
        // Sort racers by depth so the nearer ones are drawn last
        for (int n10 = 0; n10 < GameMode2.racerCount; ++n10) {
            // Keys are refreshed from the current depths before sorting.
            GameMode2.drawOrder[0][n10] = GameMode2.racerY[GameMode2.drawOrder[1][n10]];
        }
        // Swap passes move smaller racerY keys towards the end; drawOrder persists, so the order
        // carries over to the next frame.
        for (int n11 = 0; n11 < GameMode2.racerCount - 1; ++n11) {
            for (int n12 = 0; n12 + n11 < GameMode2.racerCount - 1; ++n12) {
                if (GameMode2.drawOrder[0][n12 + n11] < GameMode2.drawOrder[0][n12 + n11 + 1]) {
                    final int n13 = GameMode2.drawOrder[0][n12 + n11];
                    GameMode2.drawOrder[0][n12 + n11] = GameMode2.drawOrder[0][n12 + n11 + 1];
                    GameMode2.drawOrder[0][n12 + n11 + 1] = n13;
                    final int n14 = GameMode2.drawOrder[1][n12 + n11];
                    GameMode2.drawOrder[1][n12 + n11] = GameMode2.drawOrder[1][n12 + n11 + 1];
                    GameMode2.drawOrder[1][n12 + n11 + 1] = n14;
                }
            }
        }
        // Drawn from the last slot back to the first, so racers with larger racerY come last and
        // cover the others; opponents pass 1 or 2 by index parity as the last drawSprite argument,
        // the player 0.
        for (int n15 = GameMode2.racerCount - 1; n15 >= 0; --n15) {
            final int n16 = GameMode2.drawOrder[1][n15];
            if (n16 == 0) {
                Overlay.drawSprite(this.spriteFrames[GameMode2.racerKind[n16]][GameMode2.racerFrame[n16]], GameMode2.racerX[n16] - GameMode2.cameraX >> 4, GameMode2.racerY[n16] + GameMode2.cameraY + GameMode2.racerMotion[1][n16] >> 4, 0);
                Overlay.drawSprite(this.spriteMasks[GameMode2.racerKind[n16]][GameMode2.racerFrame[n16]], GameMode2.racerX[n16] - GameMode2.cameraX >> 4, GameMode2.racerY[n16] + GameMode2.cameraY + GameMode2.racerMotion[1][n16] >> 4, 0);
            }
            else {
                Overlay.drawSprite(this.spriteFrames[GameMode2.racerKind[n16]][GameMode2.racerFrame[n16]], GameMode2.racerX[n16] - GameMode2.cameraX >> 4, GameMode2.racerY[n16] + GameMode2.cameraY + GameMode2.racerMotion[1][n16] >> 4, 1 + n16 % 2);
                Overlay.drawSprite(this.spriteMasks[GameMode2.racerKind[n16]][GameMode2.racerFrame[n16]], GameMode2.racerX[n16] - GameMode2.cameraX >> 4, GameMode2.racerY[n16] + GameMode2.cameraY + GameMode2.racerMotion[1][n16] >> 4, 1 + n16 % 2);
            }
        }
        // Progress bar
        graphics.setColor(0);
        // 88 px progress bar: each lap fills 88 / lapsTotal, e.g. two laps, lapCount 1 and racerX
        // at half of trackLength give 22 + 44 = 66 px; it is full in phase 4.
        graphics.fillRect(14, 9, 88, 9);
        graphics.setColor(230, 180, 24);
        if (GameMode2.phase == 4) {
            graphics.fillRect(14, 9, 88, 9);
        }
        else {
            graphics.fillRect(14, 9, GameMode2.racerX[0] * 88 / GameMode2.trackLength / GameMode2.lapsTotal + 88 / GameMode2.lapsTotal * GameMode2.lapCount, 9);
        }
        Overlay.drawSprite(98, 4, 2, 0);
        Overlay.drawSprite(158, 4, 29, 0);
        int n17;
        // One icon per remaining life, 14 px apart from x 79.
        for (n17 = 0; n17 < GameMode2.racerLives[0]; ++n17) {
            Overlay.drawSprite(84, 79 + 14 * n17, 22, 0);
        }
        // While warnTimer runs, the lost life's icon blinks in the next slot (shown when warnTimer
        // % 10 > 2), and during racing a warning text is drawn unless the next row is the finish,
        // with a second text when passedOutsideLane is set.
        if (GameMode2.warnTimer > 0) {
            if (GameMode2.warnTimer % 10 > 2) {
                Overlay.drawSprite(84, 79 + 14 * n17, 22, 0);
                if (GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][0] != 6 && GameMode2.phase == 3) {
                    Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 105], 64, 58, 0, 9);
                    if (GameMode2.passedOutsideLane) {
                        Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 114], 64, 58, 0, 5);
                    }
                }
            }
            --GameMode2.warnTimer;
        }
        // Speed gauge
        for (int n18 = 0; n18 < GameMode2.racerSpeed[0] * 66 / GameMode2.trackBounds[1] && 5 + n18 < 66; n18 += 5) {
            graphics.setColor(210 + n18 / 3, 225 - n18 * 2, 0);
            graphics.fillRect(5 + n18 + 1, 31, 4, 2);
        }
        // White block 11 px wide from x 61 (24 * 66 / 184 = 8) over the gauge's top two steps; it
        // is hidden in phase 4 and on the final stretch, where the cap rises to 184.
        if (GameMode2.phase != 4 && (GameMode2.lapCount != GameMode2.lapsTotal - 1 || GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][0] != 6)) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(71 - this.laneWidth * 66 / GameMode2.trackBounds[1] + 1 - 3, 30, this.laneWidth * 66 / GameMode2.trackBounds[1] + 3, 4);
        }
        Overlay.drawText(graphics, 0, new StringBuffer().append(GameMode2.playerPlace).append("/").append(GameMode2.racerCount).toString(), 117, 9, 0, 1);
        // Jump charge meter
        if (GameMode2.racerMotion[2][0] > 5) {
            graphics.setColor(16772608);
            if (GameMode2.racerMotion[2][0] > 28) {
                graphics.setColor(16755200);
            }
            if (GameMode2.racerMotion[2][0] == 57) {
                graphics.setColor(16711680);
            }
            final int n22 = 128 - GameMode2.markerWidth - GameMode2.markerWidth / 3 + 1 + Overlay.spriteDefs[152][3];
            final int n23 = (Overlay.spriteDefs[152][4] - 1) * GameMode2.racerMotion[2][0] / 57;
            graphics.fillRect(n22, GameMode2.statusBarY + Overlay.spriteDefs[152][4] - 1 - n23, 4, n23);
            graphics.setColor(16777215);
            graphics.fillRect(n22 - 1, GameMode2.statusBarY, 1, Overlay.spriteDefs[152][4] - 1);
            graphics.fillRect(n22 + 4, GameMode2.statusBarY, 1, Overlay.spriteDefs[152][4] - 1);
            graphics.fillRect(n22, GameMode2.statusBarY - 1, 4, 1);
            graphics.fillRect(n22, GameMode2.statusBarY + Overlay.spriteDefs[152][4] - 1, 4, 1);
        }
        // The marker appears when the next event row is less than 2048 + 5752 units (128 + about
        // 359 px) ahead of the camera, and the index moves on once the row is within 128 px; the
        // finish row gets no marker.
        if (GameMode2.nextEventIndex < GameMode2.trackObstacles[GameMode2.stageIndex].length && GameMode2.obstaclePositions[GameMode2.stageIndex][GameMode2.nextEventIndex] - GameMode2.cameraX - 2048 < 5752) {
            if (GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextEventIndex][0] != 6) {
                this.drawObstacleMarker(graphics, GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextEventIndex][0], GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextEventIndex][1]);
            }
            if (GameMode2.obstaclePositions[GameMode2.stageIndex][GameMode2.nextEventIndex] < GameMode2.cameraX + 2048) {
                ++GameMode2.nextEventIndex;
            }
        }
        switch (GameMode2.phase) {
            case 2: {
                // Guide part 0: from the current row's start time its text is drawn and bonusHold
                // counts up.
                if (GameMode2.variant == 2 && this.bonusPhase == 0) {
                    if (this.bonusCounter > this.bonusRects[this.bonusPhase][this.bonusSegment][this.startSlot] * 15) {
                        if (this.bonusHold > 0) {
                            // A non-zero x draws a blinking frame, white one frame in seven and
                            // red otherwise, with ticks at the middle of each side and a centre
                            // dot around the highlighted area.
                            if (this.bonusRects[this.bonusPhase][this.bonusSegment][this.xSlot] != 0) {
                                if (Main.ms_iFrame % 7 < 1) {
                                    graphics.setColor(16777215);
                                }
                                else {
                                    graphics.setColor(16711680);
                                }
                                final int rectX = this.bonusRects[this.bonusPhase][this.bonusSegment][this.xSlot];
                                final int rectY = this.bonusRects[this.bonusPhase][this.bonusSegment][this.ySlot];
                                final int rectW = this.bonusRects[this.bonusPhase][this.bonusSegment][this.widthSlot];
                                final int rectH = this.bonusRects[this.bonusPhase][this.bonusSegment][this.heightSlot];
                                graphics.drawRect(rectX, rectY, rectW, rectH);
                                graphics.drawRect(rectX - 1, rectY - 1, rectW + 2, rectH + 2);
                                graphics.fillRect(rectX - rectW / 10, rectY + rectH / 2 - 1, rectW / 5, 2);
                                graphics.fillRect(rectX + rectW - rectW / 10, rectY + rectH / 2 - 1, rectW / 5, 2);
                                graphics.fillRect(rectX + rectW / 2, rectY - rectH / 10, 2, rectH / 5);
                                graphics.fillRect(rectX + rectW / 2, rectY + rectH - rectH / 10, 2, rectH / 5);
                                graphics.fillRect(rectX + rectW / 2 - 1, rectY + rectH / 2 - 1, 3, 3);
                            }
                            // The text box is drawn from the second frame on, sized by
                            // Renderer.lineCount from the previous frame's text.
                            graphics.setColor(0);
                            graphics.fillRect(4, 40, 117, Overlay.lineCount * 7 + 4);
                            graphics.setColor(13421772);
                            graphics.drawRect(4, 40, 117, Overlay.lineCount * 7 + 4);
                        }
                        ++this.bonusHold;
                        Overlay.drawLines(graphics, 1, this.bonusFrames[this.bonusPhase][this.bonusSegment], 8, 39, 109, 7, 0, this.bonusHold * 2);
                    }
                    // Returns before the countdown so nothing else overlays the guide.
                    Overlay.drawSprite(187, 128 - Overlay.spriteDefs[187][3], 128 - Overlay.spriteDefs[187][4], 0);
                    return;
                }
                // In part 1 the countdown runs and sprite 187 slides off to the right at 4 px per
                // frame.
                if (GameMode2.variant == 2 && this.bonusPhase == 1) {
                    Overlay.drawSprite(187, 128 - Overlay.spriteDefs[187][3] + GameMode2.phaseTimer * 4, 128 - Overlay.spriteDefs[187][4], 0);
                }
                graphics.setColor(16777215);
                // First 35 frames: the strBase + 27 text blinks, hidden 4 of every 15 frames; then
                // two copies of the strBase + 28 text close in from both sides, ±120 px at frame
                // 35, meeting at x 64 as phaseTimer reaches 45.
                if (GameMode2.phaseTimer < 35) {
                    if (GameMode2.phaseTimer % 15 > 3) {
                        Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 27], 64, 58, 0, 9);
                    }
                }
                else {
                    Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 28], 64 - (45 - GameMode2.phaseTimer) * 12, 58, 0, 9);
                    Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 28], 64 + (45 - GameMode2.phaseTimer) * 12, 58, 0, 9);
                }
                // Four widening columns and the strBase + 75 label sit 10 px above the player's
                // depth, the columns shifting 2 px on part of each 15-frame cycle.
                int n24 = 42;
                if (Main.ms_iFrame % 15 < 7) {
                    n24 -= 2;
                }
                for (int n25 = 0; n25 < 4; ++n25) {
                    graphics.fillRect(n24 + n25, (GameMode2.racerY[0] >> 4) - n25 - 4 - 10, 1, (n25 + 1) * 2);
                }
                Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 75], 48, (GameMode2.racerY[0] >> 4) - 10, 0, 8);
                return;
            }
            case 3: {
                // Part 1 guide text: shown once cameraX passes the current row while bonusCounter
                // is below its time; bonusCounter stays 0 in part 1, and the growing bonusHold
                // freezes the race until a key press moves on.
                if (GameMode2.variant == 2 && GameMode2.cameraX > this.bonusRects[this.bonusPhase][this.bonusSegment][this.startSlot] && this.bonusCounter < this.bonusRects[this.bonusPhase][this.bonusSegment][this.thresholdSlot] * 15) {
                    if (this.bonusHold > 0) {
                        graphics.setColor(0);
                        graphics.fillRect(5, 41, 116, Overlay.lineCount * 7 + 2);
                        graphics.setColor(13421772);
                        graphics.drawRect(5, 41, 116, Overlay.lineCount * 7 + 2);
                    }
                    ++this.bonusHold;
                    Overlay.drawLines(graphics, 1, this.bonusFrames[this.bonusPhase][this.bonusSegment], 8, 39, 109, 7, 0, this.bonusHold * 2);
                }
                // First 45 racing frames: a white flash on frame 1 and the strBase + 28 text shown
                // 5 of every 7 frames.
                if (GameMode2.phaseTimer < 45) {
                    if (GameMode2.phaseTimer == 1) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 128, 128);
                    }
                    if (GameMode2.phaseTimer % 7 < 5) {
                        Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 28], 64, 58, 0, 9);
                    }
                }
                // Finish approach on the last lap: over 10 frames finishTimer brings two copies of
                // the strBase + 76 text in from both sides, flashes white at 10, then shakes the
                // text by -3..3 px each frame.
                if (GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][0] == 6 && GameMode2.lapCount == GameMode2.lapsTotal - 1) {
                    ++GameMode2.finishTimer;
                    if (GameMode2.finishTimer == 10) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 128, 128);
                    }
                    if (GameMode2.finishTimer < 10) {
                        Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 76], 64 - (10 - GameMode2.finishTimer) * 12, 58, 0, 9);
                        Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 76], 64 + (10 - GameMode2.finishTimer) * 12, 58, 0, 9);
                        return;
                    }
                    final int n26 = GameCanvas.random.nextInt() % 128 / 32;
                    final int n27 = GameCanvas.random.nextInt() % 128 / 32;
                    Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 76], 64 + n26, 58 + n27, 0, 9);
                }
                return;
            }
            case 4: {
                // The guided run shows the last text of its current part.
                if (GameMode2.variant == 2) {
                    if (GameMode2.phaseTimer > 0) {
                        graphics.setColor(0);
                        graphics.fillRect(5, 39, 116, Overlay.lineCount * 7 + 5);
                        graphics.setColor(13421772);
                        graphics.drawRect(5, 39, 116, Overlay.lineCount * 7 + 5);
                    }
                    Overlay.drawLines(graphics, 1, this.bonusFrames[this.bonusPhase][this.bonusFrames[this.bonusPhase].length - 1], 8, 41, 109, 7, 0, GameMode2.phaseTimer * 2);
                }
                if (GameMode2.phaseTimer == 1) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 128);
                }
                // Career races blink the strBase + 26 text for 45 frames after the finish.
                if (GameMode2.phaseTimer < 45 && GameMode2.variant != 2 && GameMode2.phaseTimer % 7 < 5) {
                    Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 26], 64, 58, 0, 9);
                }
                return;
            }
            case 5: {
                if (GameMode2.phaseTimer % 15 > 3) {
                    Overlay.drawText(graphics, 0, Main.localizedStrings[GameMode2.strBase + 25], 64, 58, 0, 9);
                }
                return;
            }
            default:
                return;
        }
    }
    
    /**
     * Draws the warning panel for the event at nextEventIndex, whose two kinds are n and n2. An
     * arrow for lane 0 or 2 bobs 2 px every 5 frames, the panel is sprite 151, 152 when a kind 2
     * is present or 153 for kind 3, and one or two kind icons follow.
     */
    private void drawObstacleMarker(final Graphics graphics, final int n, final int n2) {
        int i = 128 - GameMode2.markerWidth - GameMode2.markerWidth / 3;
        final int statusBarY = GameMode2.statusBarY;
        switch (GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextEventIndex][2]) {
            case 0: {
                Overlay.drawSprite(172, i - Overlay.spriteDefs[172][3] - 1, statusBarY + GameMode2.frameTimer % 10 / 5 * 2, 0);
                break;
            }
            case 2: {
                Overlay.drawSprite(173, i - Overlay.spriteDefs[172][3] - 1, statusBarY + GameMode2.frameTimer % 10 / 5 * 2, 0);
                break;
            }
        }
        int n3 = 151;
        if (n == 3 || n2 == 3) {
            n3 = 153;
        }
        else if (n == 2 || n2 == 2) {
            n3 = 152;
        }
        Overlay.drawSprite(n3, i, statusBarY, 0);
        graphics.setColor(0);
        // Black bar inside the panel grows as the event nears: width (markerWidth - 4) * (1 -
        // distance / 5752), full when the row is 2048 units ahead.
        graphics.fillRect(i + 1, statusBarY + GameMode2.markerBarOffset, GameMode2.markerWidth - 4 - (GameMode2.obstaclePositions[GameMode2.stageIndex][GameMode2.nextEventIndex] - GameMode2.cameraX - 2048) * (GameMode2.markerWidth - 4) / 5752, 3);
        // A single icon sits in the middle; two sit side by side a third of the width apart.
        i += ((n2 == 0) ? (GameMode2.markerWidth / 2) : (GameMode2.markerWidth / 3 + 2));
        Overlay.drawSprite(this.obstacleSpriteIds[n], i, statusBarY, 0);
        if (n2 != 0) {
            Overlay.drawSprite(this.obstacleSpriteIds[n2], i + GameMode2.markerWidth / 3 - 2, statusBarY, 0);
        }
    }
    
    /**
     * Stacks the parts of an obstacle, listed in spriteParts by its lane, at screen x n2 from y
     * 128 plus the camera shift; lane 2 starts lower by the heights of parts 1 and 2 less 4, and
     * each part moves y on by a sprite height.
     */
    private void drawObstacleSprite(final int n, final int n2) {
        int n3 = 0;
        if (GameMode2.trackObstacles[GameMode2.stageIndex][n][2] == 2) {
            n3 = Overlay.spriteDefs[GameMode2.currentSpriteId + 1][4] - 4 + Overlay.spriteDefs[GameMode2.currentSpriteId + 2][4];
        }
        for (int i = 0; i < this.spriteParts[GameMode2.trackObstacles[GameMode2.stageIndex][n][2]].length; ++i) {
            Overlay.drawSprite(GameMode2.currentSpriteId + this.spriteParts[GameMode2.trackObstacles[GameMode2.stageIndex][n][2]][i], n2, 128 + (GameMode2.cameraY >> 4) + n3, 0);
            n3 += Overlay.spriteDefs[GameMode2.currentSpriteId + i][4];
        }
    }
    
    /**
     * Reads input for the current screen; nothing is read during an opening or closing transition.
     * The briefing and summary advance on action 4 and open a leave menu on action 5, the race
     * handles guide keys and the pause menu, and the result screens skip their animation on the
     * first press and continue on the next.
     */
    public final void handleInput() {
        if (GameMode2.flashTimer > 0 || GameMode2.fadeTimer > 0) {
            return;
        }
        switch (GameMode2.stage) {
            case 1: {
                if (GameMode2.subState == 0) {
                    // Hidden key sequence that skips the current stage
                    if (GameMode2.menuStep < 2 && Main.isActionPressed(0, true)) {
                        // Accepted order: action 0 twice, action 1 twice, then 2, 3, 2, 3;
                        // reaching 8 moves straight to the next stage's briefing, or from the
                        // final stage to the ending.
                        ++GameMode2.menuStep;
                    }
                    if (GameMode2.menuStep >= 2 && GameMode2.menuStep < 4 && Main.isActionPressed(1, true)) {
                        ++GameMode2.menuStep;
                    }
                    if ((GameMode2.menuStep == 4 || GameMode2.menuStep == 6) && Main.isActionPressed(2, true)) {
                        ++GameMode2.menuStep;
                    }
                    if ((GameMode2.menuStep == 5 || GameMode2.menuStep == 7) && Main.isActionPressed(3, true)) {
                        ++GameMode2.menuStep;
                    }
                    if (GameMode2.menuStep == 8) {
                        GameMode2.menuStep = 0;
                        switchStage((GameMode2.stageIndex == this.trackIconIds.length - 1) ? 6 : 1);
                    }
                }
                if (GameMode2.subState > 0) {
                    OptionMenu.handleInput();
                    if (Main.isActionPressed(5, true)) {
                        GameCanvas.leftEffect = 1;
                        GameCanvas.rightEffect = 2;
                        GameMode2.subState = 0;
                        return;
                    }
                    // When OptionMenu.atLimit is set, group 0 quits to GameMode(4) and group 1
                    // closes the menu.
                    if (OptionMenu.atLimit) {
                        if (OptionMenu.selectedGroup == 0) {
                            GameCanvas.stopPlayer();
                            Overlay.showProgress = true;
                            Main.StartMode(new GameMode(4));
                            GameMode2.painted = false;
                            return;
                        }
                        if (OptionMenu.selectedGroup == 1) {
                            GameCanvas.leftEffect = 1;
                            GameCanvas.rightEffect = 2;
                            GameMode2.subState = 0;
                            return;
                        }
                    }
                    return;
                }
                if (Main.isActionPressed(4, true)) {
                    // A press while less than half the briefing string has been revealed jumps
                    // frameTimer to its full length; the next press moves to the summary.
                    if (GameMode2.frameTimer < Main.localizedStrings[this.briefingTextIds[GameMode2.stageIndex][0]].length() / 2) {
                        GameMode2.frameTimer = Main.localizedStrings[this.briefingTextIds[GameMode2.stageIndex][0]].length();
                        return;
                    }
                    GameMode2.painted = false;
                    switchStage(2);
                    return;
                }
                if (Main.isActionPressed(5, true)) {
                    OptionMenu.initMenu(GameMode.stateOptionIds[7], Main.localizedStrings[GameMode2.strBase + 103], (short)64, (short)64, 1);
                    GameCanvas.leftEffect = 1;
                    GameCanvas.rightEffect = 2;
                    GameMode2.subState = 1;
                    return;
                }
                return;
            }
            case 2: {
                // The summary's menu takes input only after frame 5; action 5 closes it but still
                // falls through to the atLimit check.
                if (GameMode2.subState > 0 && GameMode2.frameTimer > 5) {
                    OptionMenu.handleInput();
                    if (Main.isActionPressed(5, true)) {
                        GameCanvas.leftEffect = 1;
                        GameCanvas.rightEffect = 2;
                        GameMode2.subState = 0;
                    }
                    if (OptionMenu.atLimit) {
                        if (OptionMenu.selectedGroup == 0) {
                            GameCanvas.stopPlayer();
                            Overlay.showProgress = true;
                            Main.StartMode(new GameMode(4));
                            GameMode2.painted = false;
                            return;
                        }
                        if (OptionMenu.selectedGroup == 1) {
                            GameCanvas.leftEffect = 1;
                            GameCanvas.rightEffect = 2;
                            GameMode2.subState = 0;
                            return;
                        }
                    }
                    return;
                }
                if (Main.isActionPressed(4, true)) {
                    switchStage(3);
                    return;
                }
                if (Main.isActionPressed(5, true)) {
                    OptionMenu.initMenu(GameMode.stateOptionIds[7], Main.localizedStrings[GameMode2.strBase + 103], (short)64, (short)64, 1);
                    GameCanvas.leftEffect = 1;
                    GameCanvas.rightEffect = 2;
                    GameMode2.subState = 1;
                    return;
                }
                return;
            }
            case 3: {
                if (GameMode2.variant == 2 && GameMode2.subState == 0) {
                    // Guide part 0: a press before the current row's start time jumps the counter
                    // there with bonusHold 100; a press during a row first completes the text
                    // (bonusHold = length / 2) and then moves to the next row at its start time.
                    if (this.bonusPhase == 0 && Main.isActionPressed(4, true)) {
                        if (this.bonusCounter < this.bonusRects[this.bonusPhase][this.bonusSegment][this.startSlot] * 15) {
                            this.bonusCounter = this.bonusRects[this.bonusPhase][this.bonusSegment][this.startSlot] * 15;
                            this.bonusHold = 100;
                        }
                        else if (this.bonusSegment < this.bonusRects[this.bonusPhase].length - 1) {
                            if (this.bonusHold < Main.localizedStrings[this.bonusFrames[this.bonusPhase][this.bonusSegment][0]].length() / 2) {
                                this.bonusHold = Main.localizedStrings[this.bonusFrames[this.bonusPhase][this.bonusSegment][0]].length() / 2;
                            }
                            else {
                                ++this.bonusSegment;
                                this.bonusCounter = this.bonusRects[this.bonusPhase][this.bonusSegment][this.startSlot] * 15;
                                this.bonusHold = 0;
                            }
                        }
                        else {
                            this.bonusHold = 0;
                            this.bonusCounter = 0;
                            this.bonusSegment = 0;
                            ++this.bonusPhase;
                            GameCanvas.leftEffect = 0;
                        }
                    }
                    // Guide part 1: the first press completes the text, the second clears
                    // bonusHold, which lets updateRace run again, and moves to the next row.
                    if (this.bonusPhase == 1 && this.bonusHold > 0 && Main.isActionPressed(4, true)) {
                        if (this.bonusHold < Main.localizedStrings[this.bonusFrames[this.bonusPhase][this.bonusSegment][0]].length() / 2) {
                            this.bonusHold = Main.localizedStrings[this.bonusFrames[this.bonusPhase][this.bonusSegment][0]].length() / 2;
                        }
                        else {
                            this.bonusCounter = 0;
                            this.bonusHold = 0;
                            ++this.bonusSegment;
                            GameCanvas.leftEffect = 0;
                        }
                    }
                }
                // Action 5 toggles the pause menu except after the finish; closing restores the
                // left index to 3 while a guide text shows or part 0 runs, else 0.
                if (Main.isActionPressed(5, true) && GameMode2.phase != 4) {
                    if (GameMode2.subState > 0) {
                        GameMode2.subState = 0;
                        GameCanvas.leftEffect = (GameMode2.variant == 2 && (this.bonusHold > 0 || this.bonusPhase == 0)) ? (byte) 3 : (byte) 0;
                        GameCanvas.rightEffect = 4;
                    }
                    else {
                        GameCanvas.leftEffect = 1;
                        GameCanvas.rightEffect = 2;
                        // The menu has four groups, or five with the vibration group, which sits
                        // just before the last one.
                        GameMode.menuItemCount = 3;
                        ++GameMode.menuItemCount;
                        if (GameCanvas.vibrationSupported) {
                            ++GameMode.menuItemCount;
                        }
                        final byte[][] array = new byte[GameMode.menuItemCount][];
                        array[0] = GameMode2.menuIcons[0];
                        array[1] = GameMode2.menuIcons[1];
                        array[2] = GameMode2.menuIcons[2];
                        if (GameCanvas.vibrationSupported) {
                            array[GameMode.menuItemCount - 2] = GameMode2.menuIcons[3];
                        }
                        array[GameMode.menuItemCount - 1] = GameMode2.menuIcons[4];
                        OptionMenu.initMenu(array, Main.localizedStrings[GameMode2.strBase + 14], (short)64, (short)72, 0);
                        // The volume group starts at 3 - volumeIndex when Device.flagImagePath is
                        // set, else at 3, mirroring the mapping applied on change below.
                        if (GameCanvas.musicEnabled) {
                            OptionMenu.setSelectedIndex(2, 3 - GameCanvas.volumeIndex);
                        }
                        else {
                            OptionMenu.setSelectedIndex(2, 3);
                        }
                        if (GameCanvas.vibrationSupported) {
                            if (GameCanvas.vibrationEnabled) {
                                OptionMenu.setSelectedIndex(GameMode.menuItemCount - 2, 0);
                            }
                            else {
                                OptionMenu.setSelectedIndex(GameMode.menuItemCount - 2, 1);
                            }
                        }
                        GameMode2.subState = 1;
                    }
                }
                if (GameMode2.subState > 0) {
                    OptionMenu.handleInput();
                    if (OptionMenu.changed) {
                        // Index 0..2 sets Device.flagImagePath with volumeIndex 3, 2 or 1; index 3
                        // clears it.
                        if (OptionMenu.selectedGroup == 2) {
                            if (OptionMenu.selectedIndexes[2] == 0) {
                                GameCanvas.musicEnabled = true;
                                GameCanvas.volumeIndex = 3;
                            }
                            else if (OptionMenu.selectedIndexes[2] == 1) {
                                GameCanvas.musicEnabled = true;
                                GameCanvas.volumeIndex = 2;
                            }
                            else if (OptionMenu.selectedIndexes[2] == 2) {
                                GameCanvas.musicEnabled = true;
                                GameCanvas.volumeIndex = 1;
                            }
                            else if (OptionMenu.selectedIndexes[2] == 3) {
                                GameCanvas.musicEnabled = false;
                            }
                        }
                        // The vibration group toggles the setting and vibrates once when it is
                        // turned on.
                        if (GameCanvas.vibrationSupported && OptionMenu.selectedGroup == GameMode.menuItemCount - 2) {
                            if (GameCanvas.vibrationEnabled) {
                                GameCanvas.vibrationEnabled = false;
                                return;
                            }
                            GameCanvas.vibrationEnabled = true;
                            GameCanvas.vibrate(100);
                            return;
                        }
                        return;
                    }
                    if (OptionMenu.atLimit) {
                        if (OptionMenu.selectedGroup == 0) {
                            GameMode2.subState = 0;
                            GameCanvas.leftEffect = (GameMode2.variant == 2 && (this.bonusHold > 0 || this.bonusPhase == 0)) ? (byte) 3 : (byte) 0;
                            GameCanvas.rightEffect = 4;
                            GameCanvas.clearInputBits();
                        }
                        // Group 1 restarts the race and, with it, the guide from part 0.
                        if (OptionMenu.selectedGroup == 1) {
                            GameMode2.subState = 0;
                            this.bonusSegment = 0;
                            this.bonusPhase = 0;
                            this.bonusCounter = 0;
                            this.bonusHold = 0;
                            GameMode2.frameTimer = 0;
                            switchStage(3);
                        }
                        if (OptionMenu.selectedGroup == GameMode.menuItemCount - 1) {
                            Overlay.showProgress = true;
                            Main.StartMode(new GameMode(4));
                            GameMode2.painted = false;
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            case 4: {
                // Results ignore keys for the first 10 frames; the first press then jumps to the
                // finished layout and the next starts the fade.
                if (GameMode2.frameTimer <= 10) {
                    return;
                }
                if (Main.isActionPressed(4, true)) {
                    if (GameMode2.frameTimer < 49999999) {
                        if (GameMode2.frameTimer > 10) {
                            GameMode2.frameTimer = 49999999;
                            GameMode2.racerX[0] = 128 - Overlay.spriteDefs[187][3] + 2;
                        }
                        return;
                    }
                    ++GameMode2.fadeTimer;
                }
                return;
            }
            case 5: {
                if (GameMode2.frameTimer <= 10) {
                    return;
                }
                // First press jumps to the finished layout, the second opens the retry menu by
                // moving frameTimer past 99999999; group 0 of that menu restarts the race and any
                // other choice fades out to GameMode(4).
                if (GameMode2.frameTimer <= 99999999) {
                    if (GameMode2.frameTimer < 49999999) {
                        GameMode2.frameTimer = 49999999;
                        GameMode2.racerX[0] = 128 - Overlay.spriteDefs[187][3] + 2;
                        return;
                    }
                    GameMode2.frameTimer = 100000000;
                    OptionMenu.initMenu(GameMode.stateOptionIds[7], Main.localizedStrings[GameMode2.strBase + 16], (short)64, (short)96, 0);
                    GameCanvas.clearInputBits();
                    OptionMenu.atLimit = false;
                    return;
                }
                OptionMenu.handleInput();
                if (OptionMenu.atLimit) {
                    if (OptionMenu.selectedGroup == 0) {
                        switchStage(3);
                        return;
                    }
                    ++GameMode2.fadeTimer;
                }
                return;
            }
            case 6: {
                if (Main.isActionPressed(4, true)) {
                    ++GameMode2.fadeTimer;
                }
                return;
            }
            default:
                return;
        }
    }
    
    /**
     * Applies the player's keys during racing only (phase 3): jump charge and release while
     * running, steering in any kind, and braking.
     */
    private void applyPlayerInput() {
        if (GameMode2.phase != 3) {
            return;
        }
        if (GameMode2.racerKind[0] == 1) {
            // Holding fire charges a jump, releasing it jumps
            if (!GameCanvas.consumeGameAction(8, false) && !GameCanvas.consumeKey(53, false)) {
                // Release with charge launches at -min(57, 11 + charge): 4 held frames give charge
                // 20 and velocity -31, and 10 frames reach the cap of 57.
                if (GameMode2.racerMotion[2][0] > 0) {
                    GameMode2.racerNextKind[0] = 2;
                    GameMode2.racerMotion[0][0] = -Math.min(57, 11 + GameMode2.racerMotion[2][0]);
                    GameMode2.racerMotion[2][0] = 0;
                }
            }
            else {
                this.idleTimer = 0;
                // Charging brakes by 4 each frame plus 4 more on even frames.
                GameMode2.racerMotion[2][0] += 5;
                GameMode2.racerSpeed[0] -= 4;
                if (Main.ms_iFrame % 2 == 0) {
                    GameMode2.racerSpeed[0] -= 4;
                }
                if (GameMode2.racerMotion[2][0] > 57) {
                    GameMode2.racerMotion[2][0] = 57;
                }
            }
        }
        // The ±26 gates, with the decay in updateRace, keep repeated presses from stacking
        // steering without limit.
        if ((Main.isActionPressed(0, false) || GameCanvas.consumeKey(50, false)) && GameMode2.racerSteer[0] >= -26) {
            GameMode2.racerSteer[0] -= 46;
        }
        if ((Main.isActionPressed(1, false) || GameCanvas.consumeKey(56, false)) && GameMode2.racerSteer[0] <= 26) {
            GameMode2.racerSteer[0] += 46;
        }
        // Braking takes 4 each frame plus 4 more on even frames, like charging.
        if (Main.isActionPressed(2, false) || GameCanvas.consumeKey(52, false)) {
            GameMode2.racerSpeed[0] -= 4;
            if (Main.ms_iFrame % 2 == 0) {
                GameMode2.racerSpeed[0] -= 4;
            }
        }
    }
    
    /**
     * Drives opponent n: nothing during the countdown; a standing opponent gains 22 per frame; a
     * running one tunes its update period, accelerates, jumps ahead of obstacles and steers
     * towards the free side of the next announced event, with random swerves.
     */
    private void updateRacerAi(final int n) {
        this.randomBits = GameCanvas.random.nextInt();
        if (GameMode2.phase == 2) {
            return;
        }
        switch (GameMode2.racerKind[n]) {
            case 0: {
                GameMode2.racerSpeed[n] += 22;
                break;
            }
            case 1: {
                // Ahead of the player the period grows towards 12 on 1 in 4 draws, giving fewer
                // speed updates; behind it shrinks towards 4 on 1 in 8.
                if (Main.ms_iFrame % GameMode2.animPeriod[1][n] < 2) {
                    if (GameMode2.racerX[n] > GameMode2.racerX[0]) {
                        if (this.randomBits % 4 == 0) {
                            ++GameMode2.animPeriod[1][n];
                            if (GameMode2.animPeriod[1][n] > 12) {
                                GameMode2.animPeriod[1][n] = 12;
                            }
                        }
                    }
                    else if (GameMode2.racerX[n] < GameMode2.racerX[0] && this.randomBits % 8 == 0) {
                        --GameMode2.animPeriod[1][n];
                        if (GameMode2.animPeriod[1][n] < 4) {
                            GameMode2.animPeriod[1][n] = 4;
                        }
                    }
                    // +22 per update, clamped to the racer's cap.
                    if (GameMode2.racerSpeed[n] < GameMode2.trackBounds[GameMode2.racerStatus[n]]) {
                        GameMode2.racerSpeed[n] += 22;
                    }
                    if (GameMode2.racerSpeed[n] > GameMode2.trackBounds[GameMode2.racerStatus[n]]) {
                        GameMode2.racerSpeed[n] = GameMode2.trackBounds[GameMode2.racerStatus[n]];
                    }
                }
                // Jump when the next obstacle is close ahead
                if (GameMode2.nextObstacle < GameMode2.trackObstacles[GameMode2.stageIndex].length && GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][0] < 6) {
                    this.tempOffset = 0;
                    if (GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][0] == 4) {
                        this.tempOffset = 218;
                    }
                    if (Math.abs(GameMode2.racerX[n] + GameMode2.racerSpeed[n] * 3 - (GameMode2.obstaclePositions[GameMode2.stageIndex][GameMode2.nextObstacle] + this.tempOffset)) < GameMode2.trackBounds[GameMode2.racerStatus[n]] && GameMode2.racerX[n] < GameMode2.obstaclePositions[GameMode2.stageIndex][GameMode2.nextObstacle] + this.tempOffset) {
                        GameMode2.racerNextKind[n] = 2;
                        GameMode2.racerSpeed[n] -= 4;
                        GameMode2.racerMotion[0][n] = -38;
                        GameMode2.racerMotion[2][n] = 0;
                        if (GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][0] == 2 || GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][1] == 2 || GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][0] == 3 || GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextObstacle][1] == 3) {
                            GameMode2.racerSpeed[n] -= 4;
                            GameMode2.racerMotion[0][n] = -57;
                        }
                        if (GameMode2.racerSpeed[n] < 44) {
                            GameMode2.racerSpeed[n] += 44;
                        }
                    }
                }
                int n8 = 24;
                // Steer towards the free lane of the upcoming event
                if (GameMode2.nextEventIndex < GameMode2.trackObstacles[GameMode2.stageIndex].length) {
                    // Lane 0 events push the opponent towards racerY 1665 or less and lane 2
                    // towards 1663 or more, each with +4 speed; for lane 1 it drifts back to its
                    // start depth on draws whose remainder by 24 is 4.
                    if (GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextEventIndex][2] == 0) {
                        if (GameMode2.racerY[n] > 1665) {
                            GameMode2.racerSpeed[n] += 4;
                            if (GameMode2.racerSteer[n] >= -26) {
                                GameMode2.racerSteer[n] -= 46;
                            }
                        }
                    }
                    else if (GameMode2.trackObstacles[GameMode2.stageIndex][GameMode2.nextEventIndex][2] == 2) {
                        if (GameMode2.racerY[n] < 1663) {
                            GameMode2.racerSpeed[n] += 4;
                            if (GameMode2.racerSteer[n] <= 26) {
                                GameMode2.racerSteer[n] += 46;
                            }
                        }
                    }
                    else if (GameMode2.racerY[n] < GameMode2.racerStartY[n]) {
                        if (this.randomBits % 24 == 4) {
                            GameMode2.racerSteer[n] += 46;
                        }
                    }
                    else if (this.randomBits % 24 == 4) {
                        GameMode2.racerSteer[n] -= 46;
                    }
                }
                // Opponents more than 128 px ahead of the camera swerve less often: n8 grows by
                // one per 128 px, e.g. 24 + 2 at 300 px.
                if (GameMode2.racerX[n] - GameMode2.cameraX >> 4 > 128) {
                    n8 = 24 + (GameMode2.racerX[n] - GameMode2.cameraX >> 4) / 128;
                }
                // Remainders 0 or 1 steer towards lower racerY and 2 or 3 towards higher, each
                // with +4 speed; since negative draws give negative remainders, each pair fires on
                // roughly 1 in n8 draws.
                if (this.randomBits % n8 == 0 || this.randomBits % n8 == 1) {
                    GameMode2.racerSpeed[n] += 4;
                    if (GameMode2.racerSteer[n] >= -26) {
                        GameMode2.racerSteer[n] -= 46;
                    }
                    break;
                }
                if (this.randomBits % n8 == 2 || this.randomBits % n8 == 3) {
                    GameMode2.racerSpeed[n] += 4;
                    if (GameMode2.racerSteer[n] <= 26) {
                        GameMode2.racerSteer[n] += 46;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
