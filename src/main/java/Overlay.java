/*
 * Loads and releases the game's PNG images, draws sprites and bitmap-font text from them, and runs
 * a small pool of coloured-rectangle particles, all through static state shared by every method.
 * init must run first: it builds per-character glyph boxes from the font tables, reads every
 * image's size from its header, and reads the offset table of the "/pal" resource. Before each
 * screen a caller marks the resource ids it needs with markUsed, optionally gives palette frame
 * lists with setFrameKeys, then calls releaseUnused, which drops images no longer marked and loads
 * the new ones, largest first. drawSprite, drawText and drawLines then blit from loadedImages
 * through the graphics field, while addParticle and drawParticles add, move and retire particles.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Overlay {

    /**
     * Bitset of the resource ids that the previous releaseUnused loaded; id j lives in word j >> 5
     * at bit j & 31, so four words cover ids 0 to 127.
     */
    public static int[] prevUsed = new int[4];
    /**
     * Bitset being built for the next releaseUnused; markUsed clears it, and releaseUnused copies
     * it into prevUsed and clears it again.
     */
    public static int[] used = new int[4];
    /**
     * Number of distinct ids set by the last markUsed; releaseUnused sizes its sort arrays with
     * it, so it must match the bits actually set in used.
     */
    public static int usedCount;
    /**
     * Holds one whole resource file while loadFileImage patches its palette; it only grows, and
     * releaseUnused drops it before and after loading.
     */
    public static byte[] scratch = null;
    /**
     * Six-byte ring filled by indexOfMarker; after a match it still holds the two bytes that came
     * just before the four matched bytes, which loadFileImage reads.
     */
    public static byte[] window = new byte[6];
    /**
     * Offset in scratch just past the palette marker of loadedFile, where a replacement palette
     * entry is written.
     */
    public static int markerIndex;
    /**
     * Two bytes just before the palette marker, read big-endian; it is kept while the same file
     * stays in scratch.
     */
    public static int chunkLength;
    /**
     * Frame array that loadFrame is filling; loadFileImage writes into it by slot, so loadFrame
     * must create it before calling loadFileImage.
     */
    public static Object[] currentFrames;
    /**
     * Resource id whose bytes currently sit in scratch; 65535 never equals a resource id, so
     * setting it forces the next loadFileImage to reread the file.
     */
    public static int loadedFile;
    /**
     * Four-byte pattern searched for in a resource file to locate the palette bytes that
     * loadFileImage overwrites.
     */
    public static final byte[] paletteChunkType = new byte[]{80, 76, 84, 69};
    /**
     * Four-byte pattern that init searches for in the first 100 bytes of each image to find its
     * width and height.
     */
    public static final byte[] headerChunkType = new byte[]{73, 72, 68, 82};
    /**
     * Width of the most recent image made for each resource, set by loadImage and loadFileImage.
     */
    public static short[][] imageWidths;
    /**
     * Per resource, [0] is the frame key list used by the last load and [1] the list requested for
     * the next one; key -1 means the unmodified image and any other key is a "/pal" entry index.
     */
    public static byte[][][] frameKeys = null;
    /**
     * Running character total that drawLines uses to cut the text off after pop characters.
     */
    public static short totalChars;
    /**
     * spriteDefs index per font; that entry's first value is the resource id of the font's image.
     */
    public static final byte[] fontSpriteIndex = {28, 29};
    /**
     * Per font, one pair per row of glyphs in the font image: [0] is the row's height in pixels
     * and [1] is subtracted from maxAscent to give each glyph's vertical offset.
     */
    public static final byte[][][] glyphMetrics = {
        {
            new byte[]{8, 7}, new byte[]{10, 7}, new byte[]{11, 8},
            new byte[]{11, 8}, new byte[]{10, 7}, new byte[]{13, 10},
            new byte[]{12, 11}, new byte[]{12, 10}
        },
        {
            new byte[]{6, 6}, new byte[]{7, 6}, new byte[]{6, 6},
            new byte[]{6, 5}, new byte[]{8, 8}, new byte[]{9, 7},
            new byte[]{10, 10}
        }
    };
    /**
     * Equals 7, the [1] value of font 0's first row.
     */
    public static final byte defaultMetric = glyphMetrics[0][0][1];
    /**
     * Per font, one x,y pair for each charKind value 0 to 9, added to the base glyph's position
     * before an accent glyph is drawn over it.
     */
    public static final short[][][] cursorStep = {
        {
            new short[]{2, -1}, new short[]{1, -1}, new short[]{0, -1},
            new short[]{1, -1}, new short[]{1, -1}, new short[]{1, 1},
            new short[]{1, 1}, new short[]{0, 1}, new short[]{1, 1},
            new short[]{2, 1}
        },
        {
            new short[]{1, 0}, new short[]{0, 0}, new short[]{-1, 0},
            new short[]{1, 0}, new short[]{0, 0}, new short[]{1, 1},
            new short[]{1, 1}, new short[]{-1, 1}, new short[]{0, 1},
            new short[]{0, 1}
        }
    };
    /**
     * Per font and row, the x boundaries of the glyphs in that row: n + 1 boundaries give n
     * glyphs, and codes run on from one row to the next. In font 0, row 0 holds codes 0 to 11, and
     * code 1 spans x 7 to 14, so it is 7 pixels wide.
     */
    public static final short[][][] glyphRanges = {
        {
            new short[]{0, 7, 14, 21, 27, 33, 38, 44, 50, 53, 60, 66, 70},
            new short[]{0, 8, 15, 22, 28, 34, 40, 46, 51, 57, 64, 72},
            new short[]{0, 7, 13, 19, 25, 31, 36, 42, 48, 53, 59, 65, 68, 73},
            new short[]{0, 7, 11, 19, 25, 31, 37, 43, 49, 54, 59, 66, 72},
            new short[]{0, 9, 15, 21, 27, 33, 38, 45, 51, 57, 63, 70, 76},
            new short[]{0, 6, 13, 20, 27, 33, 38, 44, 48, 52, 56, 60, 63, 66, 72, 76},
            new short[]{0, 3, 9, 15, 18, 24, 29, 32, 38, 45, 49, 55, 60, 65, 69},
            new short[]{0, 7, 12, 19, 26, 30}
        },
        {
            new short[]{0, 6, 11, 16, 21, 25, 29, 34, 39, 41, 45, 50, 54, 60},
            new short[]{0, 6, 11, 16, 21, 26, 30, 34, 39, 45, 51, 57},
            new short[]{0, 6, 12, 18, 23, 28, 33, 39, 44, 49, 54, 56, 59, 64, 68},
            new short[]{0, 6, 11, 16, 21, 26, 31, 36, 40, 44, 50, 58, 64, 69},
            new short[]{0, 5, 10, 13, 18, 23, 29, 34, 39, 45, 50, 55, 60, 65},
            new short[]{0, 6, 11, 17, 19, 23, 26, 29, 31, 34, 39, 41, 44, 49, 54, 56, 61, 67},
            new short[]{0, 2, 8, 12, 16, 20, 24, 28, 32, 36, 40, 43, 49, 52}
        }
    };
    /**
     * Equals 2, the number of fonts described by glyphMetrics.
     */
    public static final byte fontCount = (byte) glyphMetrics.length;
    /**
     * Per font and glyph code 0 to 254: [0] x in the font image, [1] width, [2] y of the glyph's
     * row, [3] row height, [4] vertical offset; init fills it.
     */
    public static short[][][] glyphInfo;
    /**
     * Set by charCode only for accented characters, and read by drawText right afterwards to
     * choose the cursorStep row for the accent.
     */
    public static int charKind;
    /**
     * Largest row height ([0] of glyphMetrics) in each font; drawLines also uses font 0's value as
     * the default line spacing.
     */
    public static byte[] maxAdvance;
    /**
     * Largest [1] of glyphMetrics in each font; each glyph's offset is measured from it.
     */
    public static byte[] maxAscent;
    /**
     * Per resource, one Image per frame key, or null when not loaded; drawSprite skips a resource
     * whose entry is null.
     */
    public static Object[][] loadedImages;
    /**
     * Width times height read from each image header; releaseUnused loads marked images in
     * decreasing order of this value, and a missing image gets 0.
     */
    public static int[] imageArea;
    /**
     * Copy of resourceSizes for each resource whose stream could be opened.
     */
    public static int[] loadedSizes;
    /**
     * Number of resource ids; a byte is enough for the 67 names listed.
     */
    public static byte resourceCount;
    /**
     * Number of palette entries given by the first byte of "/pal".
     */
    public static byte paletteCount;
    /**
     * paletteCount + 1 start offsets, so entry k spans paletteOffsets[k] up to paletteOffsets[k +
     * 1].
     */
    public static int[] paletteOffsets;
    public static int[] paletteSizes;
    /**
     * Total shown by the final progress repaint in releaseUnused.
     */
    public static int savedTotal;
    /**
     * Index of the image just loaded, read while repainting during releaseUnused.
     */
    public static int progress;
    /**
     * When set before releaseUnused, the canvas is repainted after each image loads; releaseUnused
     * clears it when it ends.
     */
    public static boolean showProgress;
    /**
     * Target of drawSprite; setGraphics sets it, and drawText swaps it for its own Graphics while
     * it draws.
     */
    public static Graphics graphics;
    /**
     * Next write position in window, always 0 to 5.
     */
    public static int windowPos;
    /**
     * ids array last wrapped by drawLines; only a different array reference causes a new wrap, so
     * changing the contents of the same array keeps the old lines.
     */
    public static int[] lastIds;
    /**
     * Wrapped lines written by wrapText; the first null entry ends the list.
     */
    public static String[] lines;
    public static byte lineCount;
    /**
     * Particle slot order: the first particleCount entries are the live slots, starting as 0, 1, 2
     * and so on, and reordered by swaps as particles expire.
     */
    public static final char[] particleSlots;
    /**
     * Number of live particles, always under 255.
     */
    public static int particleCount;
    /**
     * Number of times each particle slot has been drawn; reset by addParticle.
     */
    public static int[] hits;
    /**
     * Draw count after which a particle expires; drawParticles compares hits with it.
     */
    public static int[] lifetimes;
    public static int[] posX;
    public static int[] posY;
    /**
     * Velocity and acceleration are bytes, so each sum wraps within -128 to 127.
     */
    public static byte[] velX;
    public static byte[] velY;
    public static byte[] accX;
    public static byte[] accY;
    public static byte[] particleWidth;
    public static byte[] particleHeight;
    public static int[] particleColor;
    /**
     * Classpath names indexed by resource id; the same id is the bit position in used and prevUsed
     * and the first value of each spriteDefs entry.
     */
    public static final String[] resourceNames = new String[]{
        "/GN_scr1.png", "/GN_npbeat.png", "/GN_sil0.png", "/GN_flags.png", "/GN_scr0.png", "/GUI.png", "/GN_grass.png", "/GN_select0.png",
        "/GN_select1.png", "/PlayerOne.png", "/Typhon.png", "/GN_fence.png", "/GN_horse.png", "/GN_jockey.png", "/GN_shadow.png", "/GN_obst0.png",
        "/GN_market.png", "/GN_sky0.png", "/GN_sky1.png", "/GN_sky2.png", "/GN_sky3.png", "/GN_muddy.png", "/GN_sand.png", "/GN_bigfnt.png",
        "/GN_obst1.png", "/GN_bgUK.png", "/GN_bgAUS.png", "/GN_bgFR.png", "/GN_bgGER.png", "/GN_bgSP.png", "/GN_bgUSA.png", "/GN_goal.png",
        "/GN_cartel.png", "/GN_markerobst.png", "/GN_life.png", "/GN_npwin.png", "/GN_nplose.png", "/GN_tr1.png", "/GN_tr2.png", "/GN_tr3.png", "/GN_tr4.png",
        "/GN_tr5.png", "/GN_tr6.png", "/GN_tr7.png", "/GN_obj0.png", "/GN_obj1.png", "/GN_obj2.png", "/GN_obj3.png", "/GN_obj4.png", "/GN_obj5.png",
        "/GN_bgUK2.png", "/GN_bgAUS2.png", "/GN_bgFR2.png", "/GN_bgGER2.png", "/GN_bgSP2.png", "/GN_bgUSA2.png", "/GN_mapAUS.png", "/GN_mapUSA.png",
        "/GN_mapEUR.png", "/GN_scr3.png", "/GN_man.png", "/GN_smallfnt.png", "/GN_scr2.png", "/GN_sil1.png", "/GN_bonus.png", "/Trama.png", "/GN_logo.png"
    };
    /**
     * Exact byte length of each resource file; loadFileImage reads this many bytes into scratch
     * and decodes the same length, so an entry must match its file for a palette swap to work.
     */
    public static final int[] resourceSizes = new int[]{
        0, 0, 435, 0, 0, 0, 0, 897, 215, 0, 0, 0, 3164,
        989, 0, 0, 0, 0, 0, 0, 0, 0, 1680, 1371, 1284, 0, 0, 0, 0, 1524,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 6525, 155, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Sprite table indexed by object id; value 0 is a resource id. One value draws the whole image
     * at (x, y); five add a source rectangle x, y, w, h; seven add the anchor point inside that
     * rectangle. For {12, 36, 0, 46, 23, 24, 22} at (60, 80), the clip is (36, 58) with size 46 by
     * 23, and the image is drawn at (0, 58), so the part at (36, 0) lands on the clip.
     */
    public static final short[][] spriteDefs = new short[][]{
        {
            (short)0
        },
        null,
        null,
        null,
        null,
        null,
        null,
        {
            (short)7, (short)0, (short)0, (short)83, (short)58, (short)41, (short)55
        },
        {
            (short)8, (short)0, (short)0, (short)27, (short)15, (short)19, (short)60
        },
        {
            (short)65, (short)0, (short)0, (short)24, (short)24
        },
        null,
        {
            (short)66, (short)0, (short)0, (short)110, (short)63, (short)-24, (short)-22
        },
        {
            (short)62
        },
        {
            (short)9
        },
        {
            (short)10
        },
        {
            (short)4
        },
        {
            (short)5, (short)0, (short)0, (short)11, (short)10
        },
        {
            (short)5, (short)11, (short)0, (short)14, (short)11
        },
        {
            (short)5, (short)0, (short)10, (short)11, (short)10
        },
        {
            (short)5, (short)11, (short)11, (short)9, (short)6
        },
        {
            (short)31, (short)0, (short)0, (short)60, (short)65, (short)21, (short)50
        },
        null,
        {
            (short)35
        },
        {
            (short)36
        },
        {
            (short)1
        },
        null,
        null,
        {
            (short)59
        },
        {
            (short)23
        },
        {
            (short)61
        },
        {
            (short)12, (short)0, (short)0, (short)36, (short)28, (short)17, (short)27
        },
        {
            (short)12, (short)36, (short)0, (short)46, (short)23, (short)24, (short)22
        },
        {
            (short)12, (short)82, (short)0, (short)38, (short)27, (short)18, (short)26
        },
        {
            (short)12, (short)0, (short)28, (short)39, (short)28, (short)20, (short)28
        },
        {
            (short)12, (short)39, (short)23, (short)43, (short)27, (short)22, (short)26
        },
        {
            (short)12, (short)82, (short)27, (short)36, (short)34, (short)18, (short)35
        },
        {
            (short)12, (short)0, (short)56, (short)38, (short)25, (short)20, (short)34
        },
        {
            (short)12, (short)38, (short)50, (short)40, (short)18, (short)21, (short)31
        },
        {
            (short)12, (short)78, (short)62, (short)42, (short)26, (short)22, (short)29
        },
        {
            (short)12, (short)0, (short)81, (short)36, (short)33, (short)20, (short)32
        },
        {
            (short)12, (short)38, (short)68, (short)40, (short)25, (short)21, (short)24
        },
        {
            (short)12, (short)36, (short)93, (short)39, (short)15, (short)18, (short)14
        },
        {
            (short)12, (short)75, (short)88, (short)41, (short)25, (short)20, (short)24
        },
        {
            (short)12, (short)35, (short)108, (short)41, (short)13, (short)20, (short)13
        },
        {
            (short)13, (short)0, (short)0, (short)14, (short)15, (short)1, (short)29
        },
        {
            (short)13, (short)14, (short)0, (short)15, (short)15, (short)2, (short)27
        },
        {
            (short)13, (short)29, (short)0, (short)13, (short)13, (short)2, (short)27
        },
        {
            (short)13, (short)42, (short)0, (short)14, (short)12, (short)3, (short)27
        },
        {
            (short)13, (short)56, (short)0, (short)15, (short)13, (short)3, (short)27
        },
        {
            (short)13, (short)71, (short)0, (short)15, (short)14, (short)4, (short)38
        },
        {
            (short)13, (short)0, (short)15, (short)15, (short)16, (short)3, (short)38
        },
        {
            (short)13, (short)15, (short)15, (short)14, (short)16, (short)3, (short)34
        },
        {
            (short)13, (short)30, (short)13, (short)12, (short)16, (short)4, (short)33
        },
        {
            (short)13, (short)42, (short)13, (short)14, (short)17, (short)4, (short)33
        },
        {
            (short)13, (short)56, (short)13, (short)12, (short)16, (short)1, (short)30
        },
        {
            (short)13, (short)68, (short)14, (short)13, (short)14, (short)1, (short)19
        },
        {
            (short)13, (short)81, (short)14, (short)13, (short)15, (short)2, (short)27
        },
        {
            (short)13, (short)0, (short)31, (short)20, (short)14, (short)-10, (short)39
        },
        {
            (short)13, (short)20, (short)37, (short)25, (short)8, (short)-22, (short)8
        },
        {
            (short)13, (short)20, (short)31, (short)24, (short)6, (short)-12, (short)8
        },
        {
            (short)14, (short)0, (short)0, (short)38, (short)5, (short)17, (short)3
        },
        {
            (short)14, (short)38, (short)0, (short)48, (short)5, (short)25, (short)3
        },
        {
            (short)14, (short)86, (short)0, (short)41, (short)4, (short)19, (short)3
        },
        {
            (short)14, (short)0, (short)5, (short)41, (short)4, (short)20, (short)3
        },
        {
            (short)14, (short)41, (short)5, (short)47, (short)4, (short)24, (short)3
        },
        {
            (short)14, (short)88, (short)4, (short)39, (short)5, (short)18, (short)4
        },
        {
            (short)14, (short)0, (short)9, (short)42, (short)5, (short)21, (short)5
        },
        {
            (short)14, (short)42, (short)9, (short)43, (short)5, (short)24, (short)5
        },
        {
            (short)14, (short)85, (short)9, (short)43, (short)6, (short)25, (short)5
        },
        {
            (short)14, (short)0, (short)14, (short)41, (short)6, (short)23, (short)4
        },
        {
            (short)14, (short)41, (short)14, (short)44, (short)5, (short)23, (short)4
        },
        {
            (short)14, (short)85, (short)15, (short)40, (short)4, (short)18, (short)2
        },
        {
            (short)14, (short)0, (short)20, (short)43, (short)5, (short)20, (short)4
        },
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        {
            (short)34
        },
        {
            (short)25, (short)0, (short)0, (short)128, (short)33, (short)0, (short)32
        },
        {
            (short)26, (short)0, (short)0, (short)128, (short)37, (short)0, (short)36
        },
        {
            (short)27, (short)0, (short)0, (short)128, (short)32, (short)0, (short)31
        },
        {
            (short)28, (short)0, (short)0, (short)128, (short)20, (short)0, (short)19
        },
        {
            (short)29, (short)0, (short)0, (short)128, (short)28, (short)0, (short)25
        },
        {
            (short)30, (short)0, (short)0, (short)128, (short)27, (short)0, (short)26
        },
        null,
        null,
        null,
        null,
        {
            (short)6, (short)0, (short)0, (short)64, (short)86, (short)32, (short)85
        },
        null,
        {
            (short)11
        },
        {
            (short)16, (short)0, (short)0, (short)106, (short)18
        },
        {
            (short)21, (short)0, (short)0, (short)64, (short)86, (short)32, (short)85
        },
        {
            (short)22, (short)0, (short)0, (short)64, (short)86, (short)32, (short)85
        },
        {
            (short)15, (short)1, (short)0, (short)7, (short)12, (short)6, (short)71
        },
        {
            (short)15, (short)1, (short)12, (short)8, (short)14, (short)6, (short)75
        },
        {
            (short)15, (short)1, (short)26, (short)8, (short)14, (short)6, (short)75
        },
        {
            (short)15, (short)1, (short)40, (short)8, (short)15, (short)6, (short)75
        },
        {
            (short)15, (short)0, (short)55, (short)9, (short)21, (short)7, (short)75
        },
        {
            (short)15, (short)11, (short)0, (short)8, (short)12, (short)7, (short)70
        },
        {
            (short)15, (short)11, (short)12, (short)8, (short)14, (short)7, (short)74
        },
        {
            (short)15, (short)10, (short)26, (short)9, (short)14, (short)8, (short)74
        },
        {
            (short)15, (short)10, (short)40, (short)9, (short)15, (short)8, (short)74
        },
        {
            (short)15, (short)9, (short)55, (short)10, (short)21, (short)9, (short)74
        },
        {
            (short)15, (short)20, (short)0, (short)9, (short)12, (short)6, (short)68
        },
        {
            (short)15, (short)21, (short)12, (short)8, (short)14, (short)5, (short)72
        },
        {
            (short)15, (short)20, (short)26, (short)9, (short)14, (short)6, (short)72
        },
        {
            (short)15, (short)20, (short)40, (short)9, (short)15, (short)6, (short)72
        },
        {
            (short)15, (short)19, (short)55, (short)10, (short)21, (short)7, (short)72
        },
        {
            (short)15, (short)32, (short)0, (short)13, (short)4, (short)8, (short)57
        },
        {
            (short)15, (short)31, (short)4, (short)14, (short)19, (short)9, (short)57
        },
        {
            (short)15, (short)30, (short)23, (short)14, (short)19, (short)10, (short)57
        },
        {
            (short)15, (short)30, (short)42, (short)15, (short)19, (short)10, (short)57
        },
        {
            (short)15, (short)29, (short)61, (short)15, (short)5, (short)11, (short)57
        },
        {
            (short)15, (short)47, (short)0, (short)12, (short)4, (short)9, (short)57
        },
        {
            (short)15, (short)46, (short)4, (short)15, (short)19, (short)10, (short)57
        },
        {
            (short)15, (short)46, (short)23, (short)16, (short)19, (short)10, (short)57
        },
        {
            (short)15, (short)46, (short)42, (short)17, (short)19, (short)10, (short)57
        },
        {
            (short)15, (short)46, (short)61, (short)18, (short)5, (short)10, (short)57
        },
        {
            (short)24, (short)3, (short)0, (short)7, (short)12, (short)0, (short)70
        },
        {
            (short)24, (short)3, (short)12, (short)7, (short)14, (short)0, (short)76
        },
        {
            (short)24, (short)3, (short)26, (short)8, (short)14, (short)0, (short)76
        },
        {
            (short)24, (short)0, (short)40, (short)9, (short)15, (short)2, (short)76
        },
        {
            (short)24, (short)0, (short)56, (short)14, (short)22, (short)2, (short)76
        },
        {
            (short)24, (short)17, (short)0, (short)8, (short)12, (short)1, (short)68
        },
        {
            (short)24, (short)18, (short)12, (short)7, (short)14, (short)-1, (short)74
        },
        {
            (short)24, (short)17, (short)26, (short)10, (short)14, (short)1, (short)74
        },
        {
            (short)24, (short)17, (short)40, (short)12, (short)15, (short)1, (short)74
        },
        {
            (short)24, (short)14, (short)56, (short)20, (short)22, (short)3, (short)74
        },
        {
            (short)24, (short)32, (short)0, (short)16, (short)12, (short)5, (short)65
        },
        {
            (short)24, (short)37, (short)12, (short)5, (short)14, (short)0, (short)71
        },
        {
            (short)24, (short)37, (short)26, (short)6, (short)14, (short)0, (short)71
        },
        {
            (short)24, (short)37, (short)40, (short)6, (short)15, (short)0, (short)71
        },
        {
            (short)24, (short)28, (short)56, (short)24, (short)22, (short)9, (short)71
        },
        {
            (short)24, (short)54, (short)0, (short)10, (short)4, (short)3, (short)53
        },
        {
            (short)24, (short)53, (short)4, (short)12, (short)14, (short)5, (short)53
        },
        {
            (short)24, (short)53, (short)20, (short)12, (short)14, (short)5, (short)53
        },
        {
            (short)24, (short)52, (short)36, (short)14, (short)14, (short)5, (short)53
        },
        {
            (short)24, (short)52, (short)53, (short)14, (short)9, (short)5, (short)53
        },
        {
            (short)24, (short)68, (short)0, (short)10, (short)4, (short)3, (short)53
        },
        {
            (short)24, (short)67, (short)4, (short)12, (short)14, (short)5, (short)53
        },
        {
            (short)24, (short)67, (short)20, (short)12, (short)14, (short)5, (short)53
        },
        {
            (short)24, (short)66, (short)36, (short)14, (short)14, (short)5, (short)53
        },
        {
            (short)24, (short)66, (short)53, (short)14, (short)9, (short)5, (short)53
        },
        {
            (short)33, (short)0, (short)0, (short)24, (short)28, (short)0, (short)0
        },
        {
            (short)33, (short)24, (short)0, (short)24, (short)28, (short)0, (short)0
        },
        {
            (short)33, (short)48, (short)0, (short)24, (short)28, (short)0, (short)0
        },
        {
            (short)33, (short)83, (short)16, (short)8, (short)4, (short)5, (short)-14
        },
        {
            (short)33, (short)72, (short)0, (short)11, (short)15, (short)6, (short)-3
        },
        {
            (short)33, (short)72, (short)17, (short)11, (short)11, (short)6, (short)-7
        },
        {
            (short)33, (short)83, (short)0, (short)12, (short)9, (short)6, (short)-9
        },
        {
            (short)16, (short)0, (short)18, (short)69, (short)7
        },
        {
            (short)37, (short)0, (short)0, (short)77, (short)35
        },
        {
            (short)38, (short)0, (short)0, (short)76, (short)38
        },
        {
            (short)39, (short)0, (short)0, (short)71, (short)42
        },
        {
            (short)40, (short)0, (short)0, (short)77, (short)37
        },
        {
            (short)41, (short)0, (short)0, (short)80, (short)38
        },
        {
            (short)42, (short)0, (short)0, (short)74, (short)41
        },
        {
            (short)43, (short)0, (short)0, (short)80, (short)47
        },
        null,
        null,
        null,
        null,
        null,
        null,
        {
            (short)33, (short)90, (short)9, (short)8, (short)19
        },
        {
            (short)33, (short)98, (short)9, (short)8, (short)19
        },
        {
            (short)2, (short)0, (short)0, (short)36, (short)22, (short)21, (short)21
        },
        {
            (short)2, (short)35, (short)0, (short)30, (short)22, (short)14, (short)21
        },
        {
            (short)2, (short)0, (short)22, (short)30, (short)22, (short)15, (short)22
        },
        {
            (short)2, (short)30, (short)22, (short)32, (short)22, (short)16, (short)22
        },
        {
            (short)56, (short)0, (short)0, (short)128, (short)54
        },
        {
            (short)57, (short)0, (short)0, (short)128, (short)55
        },
        {
            (short)58, (short)0, (short)0, (short)128, (short)54
        },
        {
            (short)3, (short)0, (short)0, (short)20, (short)23, (short)5, (short)22
        },
        {
            (short)3, (short)20, (short)0, (short)21, (short)23, (short)5, (short)22
        },
        {
            (short)3, (short)41, (short)0, (short)21, (short)23, (short)5, (short)22
        },
        {
            (short)3, (short)0, (short)23, (short)19, (short)23, (short)5, (short)22
        },
        {
            (short)3, (short)19, (short)23, (short)20, (short)23, (short)5, (short)22
        },
        {
            (short)3, (short)39, (short)23, (short)20, (short)23, (short)5, (short)22
        },
        {
            (short)60, (short)0, (short)0, (short)48, (short)57, (short)0, (short)0
        },
        {
            (short)60, (short)0, (short)0, (short)1, (short)1, (short)0, (short)0
        },
        {
            (short)60, (short)48, (short)18, (short)18, (short)7, (short)-21, (short)-12
        },
        {
            (short)60, (short)48, (short)25, (short)13, (short)11, (short)-23, (short)-20
        },
        null,
        {
            (short)60, (short)48, (short)0, (short)16, (short)18, (short)-21, (short)-12
        }
    };

    static {
        // Per-font maxima of the glyph metrics
        maxAdvance = new byte[fontCount];
        maxAscent = new byte[fontCount];
        for (int i = 0; i < fontCount; i++) {
            maxAdvance[i] = 0;
            maxAscent[i] = 0;
            for (int j = 0; j < glyphMetrics[i].length; j++) {
                if (glyphMetrics[i][j][0] > maxAdvance[i]) {
                    maxAdvance[i] = glyphMetrics[i][j][0];
                }
                if (glyphMetrics[i][j][1] > maxAscent[i]) {
                    maxAscent[i] = glyphMetrics[i][j][1];
                }
            }
        }
        graphics = null;
        // Room for 26 wrapped lines.
        lines = new String[26];
        // Each particle slot starts at its own index.
        particleSlots = new char[255];
        for (int i = 0; i < 255; i++) {
            particleSlots[i] = (char) i;
        }
        particleCount = 0;
        // 255 particle slots; addParticle keeps at most 254 live.
        hits = new int[255];
        lifetimes = new int[255];
        posX = new int[255];
        posY = new int[255];
        velX = new byte[255];
        velY = new byte[255];
        accX = new byte[255];
        accY = new byte[255];
        particleWidth = new byte[255];
        particleHeight = new byte[255];
        particleColor = new int[255];
    }

    /**
     * Must run before any drawing. It fills glyphInfo from the font tables, stores each image's
     * area from its header, and reads the "/pal" offset table. Each stage has its own exception
     * catch, so a failure leaves later entries of that stage at zero.
     */
    public static void init() {
        // Only the first 100 bytes of each image are read; the header values must lie within them.
        byte[] temp = new byte[100];
        try {
            glyphInfo = new short[glyphMetrics.length][255][5];
            for (int i = 0; i < fontCount; i++) {
                try {
                    // Every character 0 to 254 is mapped, so an accented character writes the
                    // entry of its base glyph (low byte), and all unlisted characters rewrite the
                    // entry for code 93.
                    for (int ch = 0; ch < 255; ++ch) {
                        int code = charCode(ch) & 255;
                        int lCounter = 0;
                        int hCounter = 0;
                        int r = 0;
                        // Walks the rows, adding each row's glyph count to lCounter and its height
                        // to hCounter until the code falls in row r. Font 0, code 14: row 0 holds
                        // 12 glyphs, so lCounter = 12 and hCounter = 8, and row 1 holds 11 more,
                        // so r = 1.
                        while (r < glyphRanges[i].length - 1 && code >= lCounter + glyphRanges[i][r].length - 1) {
                            lCounter += glyphRanges[i][r].length - 1;
                            hCounter += glyphMetrics[i][r][0];
                            ++r;
                        }
                        // Continuing code 14 in font 0: index 14 - 12 = 2 gives x 15, and width 22
                        // - 15 = 7.
                        glyphInfo[i][code][0] = glyphRanges[i][r][(code & 255) - lCounter];
                        glyphInfo[i][code][1] = (short) (glyphRanges[i][r][(code & 255) - lCounter + 1] - glyphRanges[i][r][(code & 255) - lCounter]);
                        glyphInfo[i][code][2] = ((short) hCounter);
                        // Same example: height 10 from row 1, and offset maxAscent 11 minus the
                        // row's 7 gives 4.
                        glyphInfo[i][code][3] = ((short) glyphMetrics[i][r][0]);
                        glyphInfo[i][code][4] = ((short) (maxAscent[i] - glyphMetrics[i][r][1]));
                    }

                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        try {
            resourceCount = (byte) resourceNames.length;
            imageArea = new int[resourceCount];
            loadedSizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; ++i) {
                int width = 0;
                int height = 0;
                if (resourceNames[i] != null) {
                    InputStream is;
                    // Missing resources keep width and height 0, so their area is 0 and they sort
                    // last.
                    if ((is = GameCanvas.instance.getClass().getResourceAsStream(resourceNames[i])) != null) {
                        loadedSizes[i] = resourceSizes[i];
                        is.read(temp, 0, temp.length);
                        is.close();
                        // Width and height follow the IHDR tag as big-endian ints
                        int offset = Overlay.indexOfMarker(temp, headerChunkType, 0, 100);
                        width = ((temp[offset] & 255) << 24) + ((temp[offset + 1] & 255)
                                << 16) + ((temp[offset + 2] & 255) << 8) + (temp[offset + 3] & 255);
                        height = ((temp[offset + 4] & 255) << 24) + ((temp[offset + 5] & 255)
                                << 16) + ((temp[offset + 6] & 255) << 8) + (temp[offset + 7] & 255);
                    }
                    // Example: a 128 by 54 image gives 6912.
                    imageArea[i] = width * height;
                }
            }
        } catch (Exception e) {
        }
        imageWidths = new short[resourceCount][1];
        // Each resource starts unloaded with both frame key lists null.
        loadedImages = new Object[resourceCount][];
        frameKeys = new byte[resourceCount][2][];
        try {
            InputStream is;
            // "/pal" begins with a one-byte entry count followed by count + 1 big-endian four-byte
            // offsets.
            paletteCount = ((byte) (is = GameCanvas.instance.getClass().getResourceAsStream("/pal")).read());
            paletteOffsets = new int[paletteCount + 1];
            paletteSizes = new int[paletteCount];
            for (int i = 0; i < paletteCount + 1; ++i) {
                // read() returns 0 to 255 per byte, so the shifts build a 32-bit big-endian value.
                paletteOffsets[i] = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                if (i > 0) {
                    // Size is the gap to the next offset: offsets 10, 62, 114 give sizes 52 and
                    // 52.
                    paletteSizes[i - 1] = paletteOffsets[i] - paletteOffsets[i - 1];
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    public static void setGraphics(Graphics g) {
        Overlay.graphics = g;
    }

    /**
     * Starts a new request: clears used, then sets bits for ids and counts the distinct ones. Call
     * it before setFrameKeys and releaseUnused for the next screen.
     */
    public static void markUsed(short ids[]) {
        for (int i = 0; i < used.length; ++i) {
            Overlay.used[i] = 0;
        }
        Overlay.countUnique(ids);
    }

    /**
     * -1 entries are placeholders and are not counted; a repeated id is counted once. For {3, -1,
     * 3, 40}, usedCount is 2, with bit 3 set in word 0 and bit 8 in word 1. Ids must be below 128,
     * since used has four words.
     */
    private static void countUnique(short ids[]) {
        usedCount = ids.length;
        for (int j = 0; j < ids.length; ++j) {
            if (ids[j] == -1) {
                --usedCount;
                continue;
            }
            // A bit that is already set means a duplicate, so the count drops before the bit is
            // set again.
            if ((used[((int) (ids[j] >> 5))] & (1 << (ids[j] & 31))) != 0) {
                --usedCount;
            }
            used[((int) (ids[j] >> 5))] |= (1 << (ids[j] & 31));
        }
    }

    /**
     * Records the frame keys wanted for resourceId at the next releaseUnused; -1 asks for the
     * plain image, any other key for "/pal" entry key. releaseUnused clears the request afterward,
     * so it must be given again before each load.
     */
    public static void setFrameKeys(int resourceId, byte keys[]) {
        Overlay.frameKeys[resourceId][1] = keys;
    }

    /**
     * Switches loaded images from prevUsed and frameKeys[][0] to used and frameKeys[][1]. It first
     * frees what is no longer wanted, then loads marked images in decreasing area order,
     * optionally repainting progress, and finally makes the new state the previous one. The
     * freeing loop must come first, because loading reuses the frames it keeps.
     */
    public static void releaseUnused() {
        // Collects garbage before freeing and loading, to leave room for new images.
        System.gc();
        Runtime.getRuntime().gc();
        // i is the bitset word and flag the bit within it, advanced together with the resource id
        // j.
        int i = 0;
        int flag = 0;
        for (int j = 0; j < resourceCount; ++j) {
            int mask = 1 << flag;
            // Loaded last time but not marked now: every frame and the frame array are dropped.
            if ((used[i] & mask) == 0) {
                if ((prevUsed[i] & mask) != 0) {
                    if (frameKeys[j][0] != null) {
                        for (int loopCounter = 0; loopCounter < loadedImages[j].length; ++loopCounter) {
                            loadedImages[j][loopCounter] = null;
                        }
                    }
                    loadedImages[j] = null;
                }
            }
            else if ((prevUsed[i] & mask) != 0 && frameKeys[j][0] != null) {
                // Still marked, with no new key list: only the plain image is wanted, so the first
                // -1 frame is kept and every other slot is cleared. Old keys [5, -1, 7] keep slot
                // 1 only.
                if (frameKeys[j][1] == null) {
                    int loopCounter = 0;
                    for (int u = 0; u < frameKeys[j][0].length; ++u) {
                        if (frameKeys[j][0][u] == -1 && loopCounter == 0) {
                            loopCounter = 1;
                        }
                        else {
                            loadedImages[j][u] = null;
                        }
                    }
                }
                else {
                    // With a new key list, an old frame survives only if its key appears in the
                    // new list. Slots are cleared rather than removed, so old positions still line
                    // up with frameKeys[j][0], which loadFrame relies on.
                    for (int u = 0; u < frameKeys[j][0].length; ++u) {
                        int t;
                        for (t = 0; t < frameKeys[j][1].length && frameKeys[j][0][u] != frameKeys[j][1][t]; ++t) {
                        }
                        if (t >= frameKeys[j][1].length) {
                            loadedImages[j][u] = null;
                        }
                    }
                }
            }
            // After bit 31 the scan moves to the next word.
            if (++flag >= 32) {
                flag = 0;
                ++i;
            }
        }
        System.gc();
        // Marked ids and their areas, sorted in parallel.
        int[] temp1 = new int[usedCount];
        int[] temp2 = new int[usedCount];
        int z = 0;
        i = 0;
        flag = 0;
        // Forces the first palette swap of this load to read its file again.
        Overlay.scratch = null;
        Overlay.loadedFile = 65535;
        for (int j = 0; j < resourceCount; ++j) {
            if ((used[i] & (1 << flag)) != 0) {
                temp1[z] = j;
                temp2[z] = imageArea[j];
                ++z;
            }
            if (++flag >= 32) {
                flag = 0;
                ++i;
            }
        }
        // Load the largest images first
        for (int j = 0; j < usedCount - 1; ++j) {
            // Bubble pass that moves larger areas forward and swaps the ids along with them; areas
            // [10, 50, 30] end as [50, 30, 10].
            for (int t = usedCount - 2; t >= j; --t) {
                if (temp2[t] < temp2[t + 1]) {
                    int temp3 = temp2[t];
                    temp2[t] = temp2[t + 1];
                    temp2[t + 1] = temp3;
                    temp3 = temp1[t];
                    temp1[t] = temp1[t + 1];
                    temp1[t + 1] = temp3;
                }
            }
        }
        progress = 0;
        for (int j = 0; j < usedCount; ++j) {
            // Recomputes the word and bit from the id, as in countUnique.
            int mask = 1 << temp1[j] % 32;
            int index = (byte) (temp1[j] / 32);
            if ((used[index] & mask) != 0) {
                // Not loaded last time: a single plain image, or frames built by loadFrame when
                // keys were requested.
                if ((prevUsed[index] & mask) == 0) {
                    if (frameKeys[temp1[j]][1] == null) {
                        loadedImages[temp1[j]] = new Image[1];
                        loadedImages[temp1[j]][0] = loadImage(temp1[j]);
                    }
                    else {
                        loadFrame(temp1[j]);
                    }
                }
                else if (frameKeys[temp1[j]][0] != null || frameKeys[temp1[j]][1] != null) {
                    // Already loaded: frames are rebuilt only when an old or new key list exists,
                    // reusing those the freeing loop kept.
                    loadFrame(temp1[j]);
                }
            }
            // Repaints synchronously after each image, so the canvas can draw progress out of
            // savedTotal.
            if (Overlay.showProgress) {
                Overlay.progress = j;
                Overlay.savedTotal = usedCount;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
        }
        if (Overlay.showProgress) {
            Overlay.progress = savedTotal;
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
            try {
                // Short pause so the final progress frame stays visible.
                Thread.sleep(50L);
            }
            catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
        Overlay.showProgress = false;
        Overlay.progress = 0;
        // The new set becomes the previous set, and used is left empty for the next markUsed.
        for (int i2 = 0; i2 < prevUsed.length; ++i2) {
            prevUsed[i2] = used[i2];
            Overlay.used[i2] = 0;
        }
        for (int i2 = 0; i2 < resourceCount; ++i2) {
            // The requested keys become the loaded keys, and requests are cleared.
            frameKeys[i2][0] = frameKeys[i2][1];
            frameKeys[i2][1] = null;
        }
        Overlay.scratch = null;
    }

    /**
     * Creates the plain image for resource id, trying up to three times with garbage collection
     * between failures. It records the width and returns the image, or null if every try fails.
     */
    private static Object loadImage(int id) {
        Image loadedImage = null;
        InputStream stream = null;
        boolean counter = false;
        try {
            stream = GameCanvas.instance.getClass().getResourceAsStream(resourceNames[id]);
            int loopCounter = 0;
            // counter turns true once an image has been created.
            while (!counter && loopCounter < 3) {
                try {
                    loadedImage = Image.createImage(resourceNames[id]);
                } catch (Exception e2) {
                }
                if (loadedImage != null) {
                    counter = true;
                } else {
                    System.gc();
                    Runtime.getRuntime().gc();
                    ++loopCounter;
                }
            }
            // A null image after three tries throws here; the catch below handles it and null is
            // returned.
            imageWidths[id][0] = (short) loadedImage.getWidth();
            stream.close();
        } catch (Exception e1) {
            try {
                stream.close();
            } catch (Exception e3) {
            }
        }
        return loadedImage;
    }

    /**
     * Builds the frames for the new key list frameKeys[id][1] and stores them as loadedImages[id].
     * It reuses images kept from the old list frameKeys[id][0] by matching key, reuses an earlier
     * slot of the same list for a repeated key, and otherwise loads. releaseUnused must already
     * have cleared unwanted old frames, because matched positions are reused directly.
     */
    private static void loadFrame(int id) {
        byte[] temp1 = frameKeys[id][0];
        byte[] temp2;
        // With no new list, a single plain frame is built.
        int length = (temp2 = frameKeys[id][1]) == null ? 1 : temp2.length;
        currentFrames = new Image[length];
        // Only old keys: reuse the old -1 frame if there was one, otherwise load the plain image.
        // Old keys [4, -1] reuse slot 1.
        if (temp1 != null && temp2 == null) {
            int t;
            for (t = 0; t < temp1.length && temp1[t] != -1; ++t) {
            }
            if (t < temp1.length) {
                currentFrames[0] = loadedImages[id][t];
            } else {
                currentFrames[0] = loadImage(id);
            }
        } else {
            for (int i = 0; i < length; ++i) {
                int loopCounter = 0;
                // No old list: a -1 key reuses or creates slot 0 of the current array, which holds
                // a plain image loaded earlier.
                if (temp1 == null) {
                    if (temp2[i] == -1) {
                        if (loadedImages[id] == null) {
                            loadedImages[id] = new Object[1];
                        }
                        if (loadedImages[id][0] == null) {
                            loadedImages[id][0] = loadImage(id);
                        }
                        currentFrames[i] = loadedImages[id][0];
                    } else {
                        loopCounter = 1;
                    }
                } else {
                    int t;
                    // Finds the new key among the old keys; its old position still holds the
                    // image, because only non-matching slots were cleared.
                    for (t = 0; t < temp1.length && temp2[i] != temp1[t]; ++t) {
                    }
                    if (t < temp1.length) {
                        currentFrames[i] = loadedImages[id][t];
                    } else {
                        int u;
                        // Repeated key within the new list: the earlier slot's image is shared.
                        // New [6, 6] loads once and slot 1 copies slot 0.
                        for (u = 0; u < i && temp2[u] != temp2[i]; ++u) {
                        }
                        if (u < i) {
                            currentFrames[i] = currentFrames[u];
                        } else {
                            loopCounter = 1;
                        }
                    }
                }
                // Nothing to reuse: -1 loads the plain image, and any other key becomes a palette
                // swap written straight into currentFrames[i].
                if (loopCounter != 0) {
                    if (temp2[i] == -1) {
                        currentFrames[i] = loadImage(id);
                    } else {
                        loadFileImage(id, temp2[i], i);
                    }
                }
            }
        }
        // Replaces the old array; old images not copied into it are no longer referenced here.
        loadedImages[id] = currentFrames;
    }

    /**
     * Searches text[start, start + length) for the four bytes of pattern using the six-byte window
     * ring, and returns the index just after the match, or -1. If the pattern fills text[12..15],
     * the result is 16, and window[windowPos] and the next slot still hold text[10] and text[11].
     */
    private static int indexOfMarker(byte text[], byte pattern[], int start, int length) {
        int index = -1;
        // The ring is cleared, so bytes from an earlier search cannot take part in a match.
        for (int i = 0; i < 6; ++i) {
            Overlay.window[i] = 0;
        }
        Overlay.windowPos = 0;
        // The loop stops at the first match, leaving windowPos where the caller expects it.
        for (int i = start; index == -1 && i < start + length; ++i) {
            Overlay.window[windowPos] = text[i];
            Overlay.windowPos = ((byte) ((windowPos + 1) % 6));
            int t;
            for (t = 0; t < 4; ++t) {
                // The four newest bytes sit at windowPos + 2 to windowPos + 5, modulo 6, because
                // windowPos already points at the oldest byte.
                if (Overlay.window[(windowPos + 2 + t) % 6] != pattern[t]) {
                    break;
                }
            }
            if (t == 4) {
                index = i + 1;
            }
        }
        return index;
    }

    /**
     * Writes into currentFrames[slot] an image of resource resId whose palette bytes are replaced
     * by "/pal" entry spriteId. The file stays in scratch while loadedFile equals resId, so
     * consecutive swaps of the same file skip the reread and patch the same bytes. On any failure
     * the slot stays null.
     */
    private static void loadFileImage(int resId, int spriteId, int slot) {
        InputStream stream = null;
        // Reuses a large enough buffer; only the first resourceSizes[resId] bytes are ever
        // decoded.
        if (Overlay.scratch == null || Overlay.scratch.length < resourceSizes[resId]) {
            Overlay.scratch = new byte[resourceSizes[resId]];
        }
        if (resId != loadedFile) {
            try {
                InputStream istream = GameCanvas.instance.getClass().getResourceAsStream(resourceNames[resId]);
                // Adds up read counts until the whole file is in scratch.
                for (int x = 0; x < resourceSizes[resId]; x += istream.read(scratch, x, resourceSizes[resId] - x)) {
                }
                istream.close();
                markerIndex = indexOfMarker(Overlay.scratch, paletteChunkType, 0, resourceSizes[resId]);
                // No marker: it returns without setting loadedFile, so the next call reads the
                // file again.
                if (markerIndex == -1) {
                    return;
                }
                // The two bytes stored before the marker, kept in the ring after the match.
                chunkLength = ((window[windowPos] & 255) << 8) + (window[(windowPos + 1) % 6] & 255);
            } catch (Exception e2) {
                return;
            }
        }
        // The entry must be exactly four bytes longer than chunkLength; an entry of 52 bytes needs
        // chunkLength 48, or nothing is made.
        if (paletteSizes[spriteId] - 4 != chunkLength) {
            return;
        }
        try {
            // Overwrite the image's palette chunk with the requested one
            (stream = GameCanvas.instance.getClass().getResourceAsStream("/pal")).skip(paletteOffsets[spriteId]);
            // The entry overwrites scratch from markerIndex for paletteSizes[spriteId] bytes.
            stream.read(Overlay.scratch, Overlay.markerIndex, paletteSizes[spriteId]);
            try {
                currentFrames[slot] = Image.createImage(Overlay.scratch, 0, resourceSizes[resId]);
                Overlay.imageWidths[resId][0] = ((short) ((Image) currentFrames[slot]).getWidth());
            } catch (Exception e1) {
            }
            stream.close();
        } catch (Exception e3) {
            try {
                stream.close();
            } catch (Exception e2) {
            }
        }
        // Even after a failed decode, the file is marked as loaded and patched.
        Overlay.loadedFile = resId;
    }

    /**
     * Draws the given frame of sprite objId with its anchor at (x, y) on the graphics field,
     * following the spriteDefs layout. It does nothing when the resource is not loaded. frame
     * indexes the resource's frame array, which follows the key list given to setFrameKeys; an
     * index that is out of range is ignored.
     */
    public static void drawSprite(int objId, int x, int y, int frame) {
        short data[] = spriteDefs[objId];
        if (loadedImages[data[0]] == null) {
            return;
        }
        try {
            int cOffX = 0;
            int cOffY = 0;
            int clipX = 0;
            int clipY = 0;
            switch (data.length) {
            case 1: {
                cOffX = x;
                cOffY = y;
                break;
            }
            // Five values: the source rectangle's top-left goes to (x, y). For {5, 11, 0, 14, 11}
            // at (50, 20), the clip is (50, 20) with size 14 by 11, and the image is drawn at (39,
            // 20).
            case 5: {
                cOffX = x - data[1];
                cOffY = y - data[2];
                clipX = x;
                clipY = y;
                break;
            }
            // Seven values: data[5] and data[6] are the anchor inside the rectangle, so both the
            // clip and the image move up and left by them.
            case 7: {
                clipX = x - data[5];
                clipY = y - data[6];
                cOffX = x - data[1] - data[5];
                cOffY = y - data[2] - data[6];
                break;
            }
            default: {
                return;
            }
            }
            if (data.length != 1) {
                graphics.setClip(clipX, clipY, data[3], data[4]);
            }
            // 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner goes to the
            // computed point.
            graphics.drawImage(((Image) loadedImages[data[0]][frame]), cOffX, cOffY, 20);
            // The clip is always reset to 128 by 128, so a clip set by the caller does not
            // survive.
            graphics.setClip(0, 0, 128, 128);
        } catch (ArrayIndexOutOfBoundsException e1) {
        } catch (Exception e2) {
        }
    }

    /**
     * Returns the pixel width of text in font form: the sum of glyph widths plus gap between
     * neighbours, or 0 for empty text. In font 0, code 0 is 7 wide and code 27 is 6 wide, so two
     * such characters with gap 1 give 14. Accented characters count only their base glyph.
     */
    public static int measureText(int form, String text, int gap) {
        int offset = 0;
        int iLength;
        if ((iLength = text.length()) == 0) {
            return 0;
        }
        for (int i = 0; i < iLength; ++i) {
            char ch = text.charAt(i);
            offset += gap + glyphInfo[form][charCode(ch) & 255][1];
        }
        // The loop adds gap after the last character too, so one gap is taken off.
        return offset -= gap;
    }

    /**
     * Draws text with its left end, centre (bit 0x1) or right end (bit 0x2) at x, shifting glyphs
     * vertically by bit 0x8 or 0x10, and using frame alignment >> 8 of the font image. Accented
     * characters take two passes through the loop: first the base glyph, then the accent, after
     * which the cursor advances once. It draws through g, setting it as the graphics field only
     * for the call.
     */
    public static void drawText(Graphics g, int fontId, String text, int x, int y, int gap, int alignment) {
        int code = 0;
        int left = x;
        int oldLeft = 0;
        int oldTop = 0;
        int top = y;
        int length = text.length();
        boolean stacked = false;
        int rawCode = 0;
        // Bits 8 and above choose which frame of the font image to draw from.
        int spriteIndex = alignment >> 8;
        Graphics oldg;
        oldg = Overlay.graphics;
        Overlay.graphics = g;
        if ((alignment & 0x1) != 0) {
            left -= Overlay.measureText(fontId, text, gap) / 2;
        } else if ((alignment & 0x2) != 0) {
            left -= Overlay.measureText(fontId, text, gap);
        }
        for (int idx = 0; idx < length; ) {
            if (!stacked) {
                char ch = text.charAt(idx);
                code = charCode((char) ch);
                // Font 1 draws lower-case codes 26 to 51 with upper-case glyphs 0 to 25; packed
                // accented codes are above 255, so they are never shifted.
                if (fontId == 1 && code >= 26 && code <= 51) {
                    code -= 26;
                }
            }
            // Second pass of an accented character: code now holds the accent glyph, placed
            // relative to the base glyph's position by the cursorStep row chosen by charKind.
            // charKind is still the value charCode set for this character.
            if (stacked) {
                left += cursorStep[fontId][charKind][0];
                top += cursorStep[fontId][charKind][1];
                if (fontId == 0) {
                    if (code == 85) {
                        --left;
                    }
                } else if (fontId == 1 && code == 85) {
                    top -= 2;
                }
            }
            // Glyphs starting at x 128 or beyond are not drawn, but the cursor still advances.
            if (left < 128) {
                rawCode = (code & 255);
                int physH = 0;
                // Offset [4] alone aligns glyph tops to the tallest; 0x8 subtracts maxAscent, and
                // 0x10 subtracts half of maxAdvance. Font 0 with offset 4 and 0x8 gives 4 - 11 =
                // -7.
                if ((alignment & 0x8) != 0) {
                    physH = glyphInfo[fontId][rawCode][4] - maxAscent[fontId];
                } else if ((alignment & 0x10) != 0) {
                    physH = glyphInfo[fontId][rawCode][4] - (maxAdvance[fontId] >> 1);
                } else {
                    physH = glyphInfo[fontId][rawCode][4];
                }
                // The clip is the glyph's cell, and the whole font image is shifted so that cell
                // lands at (left, top + physH).
                g.setClip(left, top + physH, glyphInfo[fontId][rawCode][1], glyphInfo[fontId][rawCode][3]);
                graphics.drawImage((Image) loadedImages[spriteDefs[fontSpriteIndex[fontId]][0]][spriteIndex], left - glyphInfo[fontId][rawCode][0], top - glyphInfo[fontId][rawCode][2] + physH, 20);
            }
            // For character 233, charCode returns 30 | (84 << 8). The first pass draws glyph 30
            // and saves the advanced cursor. The next pass draws glyph 84, and the third branch
            // below restores the cursor.
            if (code > 255) {
                // Accented character: the accent glyph in the high byte is drawn next over the same character
                stacked = true;
                // The advance uses the base glyph's width; the accent does not widen the
                // character.
                oldLeft = left + glyphInfo[fontId][rawCode][1] + gap;
                oldTop = top;
                code >>= 8;
            } else {
                if (stacked) {
                    stacked = false;
                    left = oldLeft;
                    top = oldTop;
                } else {
                    // Plain character: the cursor moves by its width plus gap.
                    left = left + glyphInfo[fontId][rawCode][1] + gap;
                }
                ++idx;
            }
        }
        // Clip reset to the full 128 by 128 area and the previous graphics restored for
        // drawSprite.
        g.setClip(0, 0, 128, 128);
        Overlay.graphics = oldg;
    }

    // Maps a character to its glyph index; accented letters pack the accent glyph into the high byte
    private static int charCode(int ch) {
        int code = 0;
        // Letters and digits: A to Z give 0 to 25, a to z give 26 to 51, and 0 to 9 give 52 to 61.
        if (ch >= 65 && ch <= 90) {
            code = ch - 65;
        } else if (ch >= 97 && ch <= 122) {
            code = ch - 97 + 26;
        } else if (ch >= 48 && ch <= 57) {
            code = ch - 48 + 52;
        } else if (ch >= 192 && ch <= 196) {
            // Accented ranges return base glyph | (accent glyph << 8), with accent glyphs numbered
            // from 83, and set charKind for the accent offset. Character 192 gives 0 | (83 << 8) =
            // 21248.
            charKind = 0;
            return 0 | ((ch - 192 + 83) << 8);
        } else if (ch >= 200 && ch <= 202) {
            charKind = 1;
            return 4 | ((ch - 200 + 83) << 8);
        } else if (ch == 203) {
            charKind = 1;
            // Packed with the same rule as the ranges: 4 | (87 << 8) = 22276; the other fixed
            // returns below use accent glyph 87 in the same way.
            return 22276;
        } else if (ch >= 204 && ch <= 206) {
            charKind = 2;
            return 8 | ((ch - 204 + 83) << 8);
        } else if (ch == 207) {
            charKind = 2;
            return 22280;
        } else if (ch >= 210 && ch <= 214) {
            charKind = 3;
            return 0xE | ((ch - 210 + 83) << 8);
        } else if (ch >= 217 && ch <= 219) {
            charKind = 4;
            return 0x14 | ((ch - 217 + 83) << 8);
        } else if (ch == 220) {
            charKind = 4;
            return 22292;
        } else if (ch >= 224 && ch <= 228) {
            charKind = 5;
            return 0x1A | ((ch - 224 + 83) << 8);
        } else if (ch >= 232 && ch <= 234) {
            charKind = 6;
            return 0x1E | ((ch - 232 + 83) << 8);
        } else if (ch == 235) {
            charKind = 6;
            return 22302;
        } else if (ch >= 236 && ch <= 238) {
            charKind = 7;
            return 0x51 | ((ch - 236 + 83) << 8);
        } else if (ch == 239) {
            charKind = 7;
            return 22353;
        } else if (ch >= 242 && ch <= 246) {
            charKind = 8;
            return 0x28 | ((ch - 242 + 83) << 8);
        } else if (ch >= 249 && ch <= 251) {
            charKind = 9;
            return 0x2E | ((ch - 249 + 83) << 8);
        } else if (ch == 252) {
            charKind = 9;
            return 22318;
        } else if (ch == 209) {
            code = 62;
        } else if (ch == 241) {
            code = 63;
        } else if (ch == 199) {
            code = 64;
        } else if (ch == 231) {
            code = 65;
        } else if (ch == 223) {
            code = 66;
        } else if (ch == 33) {
            code = 67;
        } else if (ch == 34) {
            code = 68;
        } else if (ch == 40) {
            code = 69;
        } else if (ch == 41) {
            code = 70;
        } else if (ch == 46) {
            code = 71;
        } else if (ch == 44) {
            code = 72;
        } else if (ch == 47) {
            code = 73;
        } else if (ch == 58) {
            code = 74;
        } else if (ch == 59) {
            code = 75;
        } else if (ch == 63) {
            code = 76;
        } else if (ch == 95) {
            code = 77;
        } else if (ch == 161) {
            code = 78;
        } else if (ch == 191) {
            code = 79;
        } else if (ch == 45) {
            code = 80;
        } else if (ch == 43) {
            code = 82;
        } else if (ch == 39) {
            code = 88;
        } else if (ch == 96) {
            code = 83;
        } else if (ch == 180) {
            code = 84;
        } else if (ch == 94) {
            code = 85;
        } else if (ch == 126) {
            code = 86;
        } else if (ch == 168) {
            code = 87;
        } else if (ch == 185) {
            code = 89;
        } else if (ch == 176) {
            code = 90;
        } else if (ch == 42) {
            code = 91;
        } else if (ch == 35) {
            code = 92;
        } else {
            // Every character not listed, including the space, maps to glyph 93.
            code = 93;
        }
        return code;
    }

    /**
     * Draws the strings Main.localizedStrings[ids[k]] wrapped to width gapX, one line per row,
     * gapY apart, and stops after pop characters when pop is 0 or more. gapY -1024 means font 0's
     * largest row height. Lines are drawn with no letter gap, so gapX only sets the wrap width.
     */
    public static void drawLines(Graphics g, int fontId, int ids[], int x, int y, int gapX, int gapY, int alignment, int pop) {
        int row = y;
        // Counted from zero on every call, so reveal progress depends only on pop.
        Overlay.totalChars = 0;
        int actGapY = gapY;
        if (gapY == -1024) {
            actGapY = Overlay.maxAdvance[0];
        }
        // Compared by reference, so passing the same array again reuses the previous wrap.
        if (ids != Overlay.lastIds) {
            Overlay.wrapText(ids, fontId, gapX);
        }
        Overlay.lastIds = ids;
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] == null) {
                break;
            }
            // Each line counts one character less than its length; the - 1 below cuts the same
            // amount.
            Overlay.totalChars += lines[i].length() - 1;
            // Only the first pop characters are shown
            if (pop < Overlay.totalChars && pop >= 0) {
                // Lines "Hello " and "world" give totals 5 and 9; with pop 7 the second line is
                // cut to substring(0, 5 - 1 - 2) = "wo", so 7 characters are shown.
                drawText(g, fontId, lines[i].substring(0, lines[i].length() - 1 - (Overlay.totalChars - pop)), x, row, 0, alignment);
                break;
            }
            drawText(g, fontId, lines[i], x, row, 0, alignment);
            row += actGapY;
        }
    }

    /**
     * Splits each string Main.localizedStrings[ids[k]] into lines no wider than about width, with
     * each id starting new lines. It writes them to lines and returns the line count, also stored
     * in lineCount. A break falls after the last space or final character reached while the
     * measured width w was under width; the characters past that break count towards the next
     * line.
     */
    private static int wrapText(int ids[], int fontId, int width) {
        int start = 0;
        int end = 0;
        int lastWord = 0;
        int lastIndex = 0;
        int w = 0;
        byte lastLine = 0;
        // Clears earlier lines, so the first null entry still ends the list.
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = null;
        }
        while (lastIndex < ids.length) {
            String msg = Main.localizedStrings[ids[lastIndex]];
            while (end < msg.length()) {
                // At a word end with room left, the line may end just after this character.
                if (msg.charAt(end) == ' ' || end + 1 == msg.length()) {
                    if (w < width) {
                        lastWord = end + 1;
                    }
                }
                // At a space past the width, or at the final character, the text up to the last
                // fitting word end is emitted.
                if ((msg.charAt(end) == ' ' && w >= width) || end + 1 == msg.length()) {
                    lines[lastLine] = msg.substring(start, lastWord);
                    w = 0;
                    // The new line's width starts from the characters already passed after the
                    // break.
                    for (int i = lastWord; i < end; ++i) {
                        char ch = msg.charAt(i);
                        w += glyphInfo[fontId][charCode((char) ch) & 255][1];
                    }
                    ++lastLine;
                    start = lastWord;
                    lastWord = end + 1;
                }
                if (end < msg.length()) {
                    char ch = msg.charAt(end);
                    w += glyphInfo[fontId][charCode((char) ch) & 255][1];
                }
                // At the end, any remainder is its own line, such as a last word that did not fit
                // after the final emit.
                if (++end >= msg.length() && start < end) {
                    lines[lastLine] = msg.substring(start, end);
                    ++lastLine;
                }
            }
            // Counters reset so the next id starts a new line.
            ++lastIndex;
            start = 0;
            end = 0;
            lastWord = 0;
            w = 0;
        }
        return Overlay.lineCount = lastLine;
    }

    /**
     * Adds a particle in the next free slot, unless 254 are already live, in which case it does
     * nothing. Velocity and acceleration are per draw, and the particle expires after lifetime + 1
     * draws.
     */
    public static void addParticle(int x, int y, byte velX, byte velY, byte accX, byte accY, byte width, byte height, byte lifetime, int color) {
        if (particleCount + 1 >= 255) {
            return;
        }
        // particleSlots[particleCount] is the first slot past the live ones, and is free after expiry
        // swaps.
        char c = Overlay.particleSlots[particleCount];
        Overlay.hits[c] = 0;
        Overlay.lifetimes[c] = lifetime;
        Overlay.posX[c] = x;
        Overlay.posY[c] = y;
        Overlay.velX[c] = velX;
        Overlay.velY[c] = velY;
        Overlay.accX[c] = accX;
        Overlay.accY[c] = accY;
        Overlay.particleWidth[c] = width;
        Overlay.particleHeight[c] = height;
        Overlay.particleColor[c] = color;
        ++particleCount;
    }

    /**
     * Draws every live particle, then ages and moves it, once per call. Type 0 draws plain
     * rectangles; type 1 darkens even rows by 50 per channel and grows a rectangle by one pixel at
     * odd x or y; type 2 shifts x left by GameMode2.cameraX >> 4.
     */
    public static void drawParticles(Graphics g, int type) {
        // i advances only when a particle survives, because expiry moves a different slot into
        // position i.
        for (int i = 0; i < particleCount; ) {
            char c = Overlay.particleSlots[i];
            g.setColor(Overlay.particleColor[c]);
            if (type == 1 && Overlay.posY[c] % 2 == 0) {
                // Each channel is lowered by 50 and floored at 0; 0x80C020 becomes 0x4E8E00.
                g.setColor(Math.max(0, (Overlay.particleColor[c] >> 16 & 255) - 50), Math.max(0, (Overlay.particleColor[c] >> 8 & 255) - 50), Math.max(0, (Overlay.particleColor[c] & 255) - 50));
            }
            if (type == 0) {
                g.fillRect(Overlay.posX[c], Overlay.posY[c], Overlay.particleWidth[c], Overlay.particleHeight[c]);
            }
            else if (type == 1) {
                g.fillRect(Overlay.posX[c], Overlay.posY[c], Overlay.particleWidth[c] + Overlay.posX[c] % 2, Overlay.particleHeight[c] + Overlay.posY[c] % 2);
            }
            else if (type == 2) {
                g.fillRect(Overlay.posX[c] - (GameMode2.cameraX >> 4), Overlay.posY[c], Overlay.particleWidth[c], Overlay.particleHeight[c]);
            }
            // Compares the count before increasing it: lifetime 2 draws at hits 0, 1, 2 and 3, and
            // expires on the fourth draw.
            if (Overlay.hits[c]++ > Overlay.lifetimes[c]) {
                // Expired: swap with the last live slot and process that one next
                char temp = Overlay.particleSlots[i];
                // The dead slot goes to the end of the live range, so the next addParticle reuses it.
                Overlay.particleSlots[i] = Overlay.particleSlots[Overlay.particleCount - 1];
                Overlay.particleSlots[Overlay.particleCount - 1] = temp;
                --particleCount;
            }
            else {
                // Velocity gains acceleration before moving the position: velocity 1 with
                // acceleration 1 moves 2 on the first draw, then 3.
                Overlay.posX[c] += (Overlay.velX[c] += Overlay.accX[c]);
                Overlay.posY[c] += (Overlay.velY[c] += Overlay.accY[c]);
                ++i;
            }
        }
    }
}
