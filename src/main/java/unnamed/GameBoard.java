/*
 * Runs an 8x8 match-three board on a 240x320 screen. update advances a numbered state machine once
 * per frame with the elapsed delta: play, swap animation, lightning wait, result screens, shop,
 * compass and loading. paint draws whatever the current state shows. Board data lives in four
 * static 8x8 arrays indexed [column][row] (stone colors, clear countdowns, bonus codes and hint
 * marks), and the board methods read and rewrite them in place. A swap runs startSwap, the
 * animation, swapStones and clearMatches; matched cells count down and empty, then dropStones and
 * refillTop pull stones down one row per step until clearMatches finds no more runs.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard
{

    // Mersenne Twister generator seeded from the current time
    private Random random = new Random(0L) {

        // Twist matrix lookup: index 0 gives 0 and index 1 gives the matrix constant. next can
        // then XOR in the constant only when the low bit of the combined word is 1, without a
        // branch.
        private final int MAG01[] = {
            0, -1727483681
        };
        // The 624-word generator state, allocated lazily by seedState the first time any seeding
        // runs.
        private transient int mt[];
        // Index of the next state word to temper. A value of 624 or more means the whole state
        // must be regenerated first. seedState uses this field as its loop counter and leaves it
        // at 624, so the first output after any seeding regenerates the state.
        private transient int mti;
        // Chooses the seeding path in setSeed: true would seed the state from the low 32 bits
        // only, false spreads all 64 bits through initByArray. Both assignments here set it to
        // false.
        private transient boolean seeded = false;
        // Two-word scratch key holding the low and high halves of a long seed for initByArray;
        // allocated once and reused on later reseeds.
        private transient int seedBuffer[];

        {
            // Reseeds from the clock after the superclass constructor has run, so the fixed 0
            // passed to Random does not decide the sequence. initByArray rebuilds all 624 words,
            // so nothing from an earlier seeding survives. The ternary takes the clock branch
            // because seeded was just set false.
            seeded = false;
            setSeed(seeded ? 5489L : System.currentTimeMillis());
        }

        // Fills the state from one 32-bit value with the Mersenne Twister initialization
        // recurrence. Each word is the previous word XORed with its own top two bits, times a
        // multiplier, plus its index. Int overflow wraps, giving the modulo-2^32 arithmetic the
        // recurrence is defined with.
        private final void seedState(int i)
        {
            if(mt == null)
                mt = new int[624];
            mt[0] = i;
            for(mti = 1; mti < 624; mti++)
                mt[mti] = 0x6c078965 * (mt[mti - 1] ^ mt[mti - 1] >>> 30) + mti;

        }

        // Splits the long seed into its low and high 32-bit words and mixes both through
        // initByArray. Seeds that differ only above bit 31 therefore still give different
        // sequences.
        public final synchronized void setSeed(long l)
        {
            if(seeded)
            {
                seedState((int)l);
                return;
            }
            if(seedBuffer == null)
                seedBuffer = new int[2];
            seedBuffer[0] = (int)l;
            seedBuffer[1] = (int)(l >>> 32);
            initByArray(seedBuffer);
        }

        // Mixes a key of any length into the state. It first seeds the state with a fixed
        // constant. It then runs max(624, key length) passes that fold key words, cycled through
        // k, into consecutive state words, followed by 623 passes without the key. Each time j
        // wraps from 623 back to 1, the last word is copied into slot 0, so the previous-word term
        // stays continuous around the array.
        public final synchronized void initByArray(int ai[])
        {
            int i = ai.length;
            // With no key words ai[k] would have nothing to read, so an empty array is refused
            // before any state is touched.
            if(i == 0)
                throw new IllegalArgumentException("Seed buffer may not be empty");
            int j = 1;
            int k = 0;
            // Pass count is the larger of 624 and the key length; for the two-word key from
            // setSeed that is 624.
            int l = 624 <= i ? i : 624;
            seedState(0x12bd6aa);
            for(; l > 0; l--)
            {
                mt[j] = (mt[j] ^ (mt[j - 1] ^ mt[j - 1] >>> 30) * 0x19660d) + ai[k] + k;
                j++;
                k++;
                if(j >= 624)
                {
                    mt[0] = mt[623];
                    j = 1;
                }
                if(k >= i)
                    k = 0;
            }

            // Second mixing stage: 623 passes with a different multiplier, subtracting the index
            // instead of adding key words.
            for(l = 623; l > 0; l--)
            {
                mt[j] = (mt[j] ^ (mt[j - 1] ^ mt[j - 1] >>> 30) * 0x5d588b65) - j;
                j++;
                if(j >= 624)
                {
                    mt[0] = mt[623];
                    j = 1;
                }
            }

            // Forces the top bit of word 0 on, so the bits the twist reads from the state cannot
            // all be zero. mti is still 624 from seedState, so the next output regenerates the
            // state.
            mt[0] = 0x80000000;
        }

        // Returns the top i bits of one tempered 32-bit output. java.util.Random builds nextInt
        // from next(32), where the final shift is zero and the whole word is returned. Each call
        // consumes one state word, and all 624 are regenerated once they are used up.
        public final synchronized int next(int i)
        {
            if(mti >= 624)
            {
                // Regeneration runs in three stretches so no index leaves the array. Words 0..226
                // pair with word k+397; words 227..622 pair with k-227, which is the same offset
                // of 397 wrapped around 624. Word 623 pairs with word 0 and word 396.
                int k = 0;
                for(; k < 227; k++)
                {
                    // Takes the top bit of this word and the low 31 bits of the next word.
                    // Shifting right by one and conditionally XORing the matrix constant, chosen
                    // by the dropped low bit, performs the twist.
                    int i1 = mt[k] & 0x80000000 | mt[k + 1] & 0x7fffffff;
                    mt[k] = mt[k + 397] ^ i1 >>> 1 ^ MAG01[i1 & 1];
                }

                for(; k < 623; k++)
                {
                    int j1 = mt[k] & 0x80000000 | mt[k + 1] & 0x7fffffff;
                    mt[k] = mt[k - 227] ^ j1 >>> 1 ^ MAG01[j1 & 1];
                }

                int l1 = mt[623] & 0x80000000 | mt[0] & 0x7fffffff;
                mt[623] = mt[396] ^ l1 >>> 1 ^ MAG01[l1 & 1];
                mti = 0;
            }
            int j = mt[mti++];
            // Tempering: four shift-and-mask XOR steps that spread the bits of the raw state word
            // across the output.
            j ^= j >>> 11;
            j ^= j << 7 & 0x9d2c5680;
            j ^= j << 15 & 0xefc60000;
            j ^= j >>> 18;
            // The unsigned shift keeps only the top i bits. With i = 8 the shift is 24 and the
            // result lies in 0..255.
            return j >>> 32 - i;
        }

    }
;
    /**
     * Stone color per cell, indexed [column][row]. refillTop and shuffleBoard choose from 0..4,
     * 0..5 or 0..6 depending on the level. Value 7 is the block stone: it never starts a run, and
     * move and hint detection skip it.
     */
    public static byte stoneTypes[][] = {
        new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8]
    };
    /**
     * Clear countdown per cell. 0 means idle and 1..8 means counting down: markCellForClear and
     * the play-state clearMatches set 8. -1 means empty and waiting for dropStones; shuffleBoard's
     * clearMatches writes -1 directly, so those cells empty at once.
     */
    public static byte clearTimers[][] = {
        new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8]
    };
    // -1 marks a gem, 100 a chained stone, 101 a chain broken during the current match pass
    public static byte bonusGrid[][] = {
        new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8]
    };
    /**
     * 1 on each of the two cells of a swap suggested by findHints, 0 elsewhere. paint overlays the
     * hint image on marked cells while hintTimer is positive.
     */
    public static byte hintMarks[][] = {
        new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8]
    };
    /**
     * Set by markHint so that findHints, in first-only mode, can stop after the first cell that
     * yields a suggestion.
     */
    private boolean hintFound;
    /**
     * One row per shop totem (16 rows): the levels at which each of that totem's star slots
     * unlocks. A row's length is the totem's maximum level, 3 or 4, and decides which star-strip
     * image the shop draws.
     */
    public static final byte totemThresholds[][] = {
        {
            1, 12, 27
        }, {
            4, 8, 20
        }, {
            2, 17, 28
        }, {
            6, 21, 33
        }, {
            7, 16, 29
        }, {
            11, 22, 32
        }, {
            2, 15, 25, 37
        }, {
            4, 14, 24, 36
        }, {
            1, 10, 19, 31
        }, {
            3, 14, 23, 31
        }, {
            20, 28, 36
        }, {
            11, 18, 29, 38
        }, {
            5, 13, 27, 34
        }, {
            10, 18, 25, 35
        }, {
            6, 17, 22, 30
        }, {
            8, 16, 26, 38
        }
    };
    /**
     * Stars bought per totem. upgradeTotem raises an entry, downgradeTotem lowers it and newGame
     * zeroes it. Bonus and totem effects read it either by fixed index or by stone color plus 9.
     */
    public static byte totemLevels[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0
    };
    public static Image stonesImage;
    public static Image cursorImage;
    public static Image selectedImage;
    public static Image stonesEndImage;
    public static Image shopImages[];
    public static Image compassImages[];
    private static Image totemsImage;
    /**
     * Half the height of the first shop icon. Each icon image stacks two frames, and the lower
     * frame is drawn for totems with nothing unlocked at the current level.
     */
    public static int shopIconHeight;
    public static int stonesEndHeight;
    /**
     * stonesEndHeight minus cellSize, subtracted from a cell's origin so the larger square
     * explosion frame ends flush with the cell's right and bottom edges. A 48-pixel frame over
     * 30-pixel cells gives 18.
     */
    public static int explosionOffset;
    public static Image clockBase;
    public static Image clockAnimation;
    public static Image frameGame;
    public static Image frameEdge;
    public static Image frame;
    public static Image frameCorners;
    public static Image gridImage;
    public static Image backImage;
    public static Image progress0Image;
    public static Image progress1Image;
    public static Image progress2Image;
    public static Image frameHead;
    public static Image frameTable;
    public static Image chainImage;
    public static Image cornerImage;
    public static Image menuCorner;
    public static Image starCorner;
    public static Image circleFrame;
    public static Image hintImage;
    public static Image circle0Image;
    public static Image circle1Image;
    public static Image circle2Image;
    public static Image gemsImage;
    public static Image selectorImage;
    public static Image plusImage;
    public static Image minusImage;
    public static Image lineBackImage;
    public static Image starImage;
    public static Image starAddImage;
    public static Image starPlaces3Image;
    public static Image starPlaces4Image;
    public static Image scrollImage;
    public static Image scrollArrowImage;
    public static Image buttonOkImage;
    public static Image buttonAboutImage;
    private Image compassImage;
    private Image menuBackground;
    private Image compassFrame;
    /**
     * One sprite per bonus code 2..7, loaded from bonusN.png and indexed by code minus 2. The log
     * text in triggerBonus names the codes: 2 TNT, 3 LASER, 4 LIGHTNING, 5 TIME, 6 SCORE; code 7
     * shows hints.
     */
    public static BonusSprite bonusSprites[] = new BonusSprite[6];
    public static int cursorCol;
    public static int cursorRow;
    /**
     * Stone color currently armed to fire a totem, or -1. The first run after a swap arms its
     * color if totem color + 9 has a star. A later swap whose run has that color calls
     * activateTotem(color + 11), which disarms it unless that totem level rearms for a second
     * phase.
     */
    public static int activeTotem = -1;
    /**
     * Nonzero stops refillTop from dropping new block stones. Set by the block-clearing totem and
     * reset to 0 at each level start.
     */
    public static int specialsLocked;
    /**
     * Target cell of the current swap. clearMatches checks the stone here before its scan, to
     * detect a line of the armed totem color formed by the moved stone.
     */
    public static int swapCol;
    public static int swapRow;
    /**
     * Pixels the two swapping stones have moved. Raised by 4 per update in state 2 until it
     * reaches cellSize, and reset to 0 by startSwap.
     */
    public static int swapProgress;
    /**
     * Two-frame toggle for the star-corner image. It advances only during frenzy and stays at 0
     * otherwise.
     */
    public static int flameFrame;
    public static boolean cursorSelected;
    /**
     * True while a rejected swap animates back. When that animation ends, update swaps the two
     * cells back and clears this flag.
     */
    public static boolean swapPending;
    /**
     * When set, the SCORE bonus pays twice in triggerBonus.
     */
    public static boolean doubleScore;
    /**
     * Pixel origin of cell (0, 0). Cells step by cellSize + 1, so a one-pixel gap separates
     * neighbours.
     */
    public static int boardX;
    public static int boardY;
    /**
     * Animation frame shared by paint. In play it cycles 0..3 and selects gem glow row glowFrame +
     * 2 of stonesImage. In the shop it cycles 0..1 and blinks the scroll arrows on frame 1.
     */
    public static int glowFrame;
    public GameCanvas canvas;
    public boolean levelStarted;
    private InputState input;
    /**
     * State code read by update and paint: 0 level start delay, 1 play, 2 swap animation, 3
     * lightning, 4 level result, 5 failure result, 6 shop, 8 no moves, 9 compass, 10 unload, 11
     * shop loading, 12 short delay before 0.
     */
    private int state;
    public String message;
    /**
     * Non-null while a lightning bonus plays; state 3 waits for it to finish and then releases it.
     */
    private LightningEffect lightning;
    private ButtonFrame shopPanel;
    public int score;
    /**
     * Score at the start of the current level: startNewLevel and state 0 copy the score into it.
     * Time-out, the failure screen and loadGame put score back to this value, discarding the
     * level's points.
     */
    public int bestScore;
    /**
     * Gems taken this level. The level ends once it reaches (level + 1) * 5, for example 15 on
     * level 2.
     */
    public int gemsCollected;
    /**
     * Collected gems plus gems on the board, recomputed by refillTop and placeRandomGems.
     * refillTop stops adding gems once it reaches the level goal.
     */
    public int gemsTotal;
    public int gemsOnBoard;
    public int level;
    public int levelShown;
    public int cellSize;
    /**
     * Block stones placed by refillTop, compared there against a cap that grows with level.
     */
    public int blockCount;
    /**
     * Chains placed by refillTop, compared there against a cap that grows with level.
     */
    public int lockedCount;
    /**
     * Nonzero halves the star sand gained from runs during frenzy; reset to 0 at each level start.
     */
    public int bonusFlag;
    /**
     * Cap on gems present on the board at once: 4 plus the level of totem 8.
     */
    public int maxGems;
    /**
     * 1 while frenzy runs. During frenzy, runs and bonuses fill starSand instead of frenzyMeter.
     */
    public int frenzyMode;
    /**
     * Meter from 0 to 1000 filled by runs and bonuses outside frenzy. Reaching 1000 starts frenzy,
     * and update drains it by a level-dependent rate whenever it is positive.
     */
    public int frenzyMeter;
    /**
     * Meter from 0 to 1000 filled during frenzy. Reaching 1000 ends frenzy and counts one frenzy
     * cycle.
     */
    public int starSand;
    /**
     * starSand as of the level start; loadGame restores starSand from it.
     */
    public int savedLevel;
    /**
     * Star sand meters completed this level. Each one cuts later star sand gains to four fifths
     * and adds one shop star when the level ends.
     */
    public int frenzyCycles;
    private long frenzyTimer;
    /**
     * Frenzy length: 10000 plus 5000 per level of totem 7. Frenzy stops once frenzyTimer exceeds
     * it.
     */
    private long frenzyMaxTime;
    /**
     * Remaining display time of the hint marks. 0 means no hint is showing, which lets idleTimer
     * run and lets findHints start a new countdown.
     */
    private long hintTimer;
    /**
     * Per-state timer. In play it paces the board step to every 50 units, and other states use it
     * for their delays.
     */
    private int stateTimer;
    private int animTimer;
    /**
     * Paces clear countdowns: every 25 units, every positive clearTimers entry drops by one.
     */
    private int shakeTimer;
    private int shopSelected;
    private int shopScroll;
    /**
     * Shop rows that fit between header and footer, computed when the shop images load in state
     * 11.
     */
    private int shopVisibleRows;
    private int pulseFrame;
    /**
     * Phase of two-phase totem levels. Phase 0 fires the first effect and rearms the totem; phase
     * 1 fires the stronger effect and returns to 0.
     */
    private int totemPhase;
    private int cursorFrame;
    public int timeLeft;
    public int timeLimit;
    /**
     * Stars not yet spent in the shop. Each finished level earns one, plus one per frenzy cycle.
     */
    public int shopStars;
    /**
     * Half the side frame width (20 when frame_game.png is missing). It is used as the board's
     * left offset and as the width of each side border.
     */
    public int frameHalf;
    public static int fontHeight;
    public long elapsedTime;
    /**
     * Debounce for end-of-level checks. It accumulates step deltas while the gem goal is met or no
     * move exists; the level closes at 500, and the no-moves state is entered at 200.
     */
    public long levelDoneTimer;
    /**
     * Time since the last swap, counted only while no hint shows. From 20000 on, each play update
     * shows an automatic one-swap hint.
     */
    public long idleTimer;
    /**
     * True for the first clearMatches pass after a player swap and at level start. The first run
     * found in that pass arms or fires a totem, and the flag is cleared as soon as one run uses
     * it.
     */
    private boolean swapValid;

    /**
     * Stores the canvas and input handler and caches the small font's line height; images are
     * loaded separately by loadFrames and loadGameImages.
     */
    public GameBoard(GameCanvas canvas, InputState input)
    {
        frenzyTimer = 0L;
        frenzyMaxTime = 0L;
        hintTimer = 0L;
        this.canvas = canvas;
        this.input = input;
        fontHeight = GameCanvas.getTextHeight(GameCanvas.fontSmall);
        frenzyCycles = 0;
    }

    /**
     * Loads the frame pieces used around menus, only while the game images are not loaded. A
     * missing frame.png falls back to frame_game.png. Returns true on every path.
     */
    public final boolean loadFrames()
    {
        if(stonesImage == null)
        {
            frameGame = loadImage("/img/frame_game.png");
            frame = loadImage("/img/frame.png");
            if(frame == null)
                frame = frameGame;
            // The side border width is half the frame tile; paint copies the tile's left and right
            // halves to the two screen edges.
            if(frameGame != null)
                frameHalf = frameGame.getWidth() >> 1;
            else
                frameHalf = 20;
            frameEdge = loadImage("/img/frame2.png");
            frameCorners = loadImage("/img/frame_corners.png");
            scrollImage = loadImage("/img/scroll.png");
            scrollArrowImage = loadImage("/img/scroll_arrow.png");
            compassImages = null;
        }
        return true;
    }

    /**
     * Loads the board, HUD and bonus images once, using stonesImage == null as the "not loaded"
     * marker, then recomputes the layout on every call. stones.png is eight cells wide, so
     * cellSize is its width / 8; a width of 240 gives 30.
     */
    public final boolean loadGameImages()
    {
        // Collects garbage before the batch of loads; loadImage also collects before each single
        // image.
        System.gc();
        if(stonesImage == null)
        {
            stonesImage = loadImage("/img/stones.png");
            cursorImage = loadImage("/img/cursor.png");
            // One icon per totem, shop0.png through shop15.png, matching the rows of
            // totemThresholds.
            shopImages = new Image[totemThresholds.length];
            shopIconHeight = 0;
            for(int i = 0; i < shopImages.length; i++)
                shopImages[i] = loadImage((new StringBuffer()).append("/img/shop").append(i).append(".png").toString());

            if(shopImages[0] != null)
                shopIconHeight = shopImages[0].getHeight() >> 1;
            chainImage = loadImage("/img/chain.png");
            stonesEndImage = loadImage("/img/stones_end.png");
            stonesEndHeight = stonesEndImage.getHeight();
            // The explosion frames are square with side stonesEndHeight; see explosionOffset for
            // how the difference from the cell size positions them.
            explosionOffset = stonesEndHeight - (stonesImage.getWidth() >> 3);
            Log.log((new StringBuffer()).append("ExplosionX = ").append(explosionOffset).toString());
            gridImage = loadImage("/img/grid.png");
            backImage = loadImage("/img/back.png");
            progress0Image = loadImage("/img/progress0.png");
            progress1Image = loadImage("/img/progress1.png");
            progress2Image = loadImage("/img/progress2.png");
            frameHead = loadImage("/img/frame_head.png");
            frameTable = loadImage("/img/frame_table.png");
            cornerImage = loadImage("/img/corner.png");
            circle0Image = loadImage("/img/circle0.png");
            circle1Image = loadImage("/img/circle1.png");
            circle2Image = loadImage("/img/circle2.png");
            selectedImage = loadImage("/img/stone_selected.png");
            clockBase = loadImage("/img/clock_base.png");
            clockAnimation = loadImage("/img/clock_animation.png");
            gemsImage = loadImage("/img/gems.png");
            loadImage("/img/money.png");
            loadImage("/img/time.png");
            totemsImage = loadImage("/img/game_totems.png");
            circleFrame = loadImage("/img/circle_frame2.png");
            buttonOkImage = loadImage("/img/button_ok.png");
            buttonAboutImage = loadImage("/img/button_about.png");
            scrollImage = loadImage("/img/scroll.png");
            scrollArrowImage = loadImage("/img/scroll_arrow.png");
            menuCorner = loadImage("/img/menu_corner.png");
            starCorner = loadImage("/img/star_corner.png");
            hintImage = loadImage("/img/hint.png");
            // Bonus codes 2..7 load bonus2.png..bonus7.png into slots 0..5, the same code - 2
            // index that paint and triggerBonus use.
            for(int j = 2; j <= 7; j++)
                bonusSprites[j - 2] = new BonusSprite(this, (new StringBuffer()).append("/img/bonus").append(j).append(".png").toString());

            compassImages = null;
        }
        // Layout is recomputed even when the images were already loaded, so boardX follows the
        // frameHalf set by loadFrames.
        cellSize = stonesImage.getWidth() >> 3;
        boardX = frameHalf;
        // The board starts two pixels below the header strip.
        boardY = frameHead.getHeight() + 2;
        return true;
    }

    /**
     * Drops references to the board images so they can be collected. Nulling stonesImage is what
     * makes the next loadGameImages reload the whole set. Frames, header, grid and menu images
     * stay loaded. Returns true on every path.
     */
    public final boolean unloadGameImages()
    {
        if(stonesImage != null)
            try
            {
                stonesImage = null;
                cursorImage = null;
                chainImage = null;
                stonesEndImage = null;
                progress0Image = null;
                progress1Image = null;
                progress2Image = null;
                circle0Image = null;
                circle1Image = null;
                circle2Image = null;
                selectedImage = null;
                clockBase = null;
                clockAnimation = null;
                gemsImage = null;
                hintImage = null;
                for(int i = 2; i <= 7; i++)
                    bonusSprites[i - 2] = null;

                compassImages = null;
            }
            catch(Exception exception)
            {
                Log.log("Error loading image");
                exception.printStackTrace();
            }
        return true;
    }

    public final int getTotemLevel(int totem)
    {
        return totemLevels[totem];
    }

    /**
     * Counts the thresholds in the totem's row that atLevel has reached, which is how many stars
     * can be bought for it at that level. Totem 0 has {1, 12, 27}, so level 12 gives 2 and level 0
     * gives 0.
     */
    public final int countStarsUpTo(int totem, int atLevel)
    {
        int stars = 0;
        for(int l = 0; l < totemThresholds[totem].length; l++)
            if(atLevel >= totemThresholds[totem][l])
                stars++;

        return stars;
    }

    /**
     * Spends one free star on the totem if its bought level is below the unlocked count at the
     * current level. Totem 1 at level 8 has 2 slots unlocked: with 1 bought and a free star it
     * rises to 2, and a further attempt returns false.
     */
    public final boolean upgradeTotem(int totem)
    {
        Log.log((new StringBuffer()).append("shopStars = ").append(shopStars).append(", maxTotemLevel = ").append(countStarsUpTo(totem, level)).append(", level = ").append(level).toString());
        if(shopStars > 0 && countStarsUpTo(totem, level) > getTotemLevel(totem))
        {
            totemLevels[totem]++;
            shopStars--;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Refunds one star to the free pool; with nothing bought it returns false and changes nothing.
     */
    public final boolean downgradeTotem(int totem)
    {
        if(getTotemLevel(totem) > 0)
        {
            shopStars++;
            totemLevels[totem]--;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * True only in play (1) and in the short delay state (12).
     */
    public final boolean isInGame()
    {
        if(state == 12 || state == 1)
            return true;
        return false;
    }

    /**
     * Clears all shop progress and starts level 0. startNewLevel runs before score is zeroed and
     * folds the old score into bestScore, but bestScore is zeroed right after, so the level-start
     * checkpoint ends up at 0.
     */
    public final void newGame()
    {
        Log.log("NEWGAME()");
        for(int i = 0; i < totemLevels.length; i++)
            totemLevels[i] = 0;

        shopStars = 0;
        level = 0;
        startNewLevel();
        score = 0;
        gemsCollected = 0;
        bestScore = 0;
        levelShown = 0;
        savedLevel = 0;
        starSand = 0;
        canvas.highlightIndex = -1;
        message = Strings.text[74];
        canvas.showScreen(32, -1);
    }

    /**
     * Resumes from the level-start checkpoint: starSand and score return to the values saved when
     * the level began. The board arrays are left as they are. The time limit and frenzy length are
     * recomputed from totem levels, but timeLeft is not.
     */
    public final void loadGame()
    {
        Log.log("LOAD()");
        if(stonesImage == null)
            loadGameImages();
        starSand = savedLevel;
        score = bestScore;
        canvas.highlightIndex = -1;
        timeLimit = computeLevelTime();
        frenzyMaxTime = 10000 + getTotemLevel(7) * 5000;
        state = 1;
    }

    public final void resumeGame()
    {
        if(stonesImage == null)
            loadGameImages();
        Log.log("RESUME()");
        state = 1;
    }

    /**
     * shuffleBoard must run first: it uses level to choose colors, and its automatic clears can
     * change counters such as frenzyMeter, which the lines below then reset. The score is folded
     * into bestScore and starSand into savedLevel as the checkpoint for loadGame and for the
     * time-out rollback.
     */
    public final void startNewLevel()
    {
        Log.log("newLevel() - start");
        if(stonesImage == null)
            loadGameImages();
        shuffleBoard();
        levelShown = level;
        if(score > bestScore)
            bestScore = score;
        savedLevel = starSand;
        levelDoneTimer = 0L;
        levelStarted = true;
        cursorSelected = false;
        swapValid = true;
        gemsCollected = 0;
        gemsTotal = 0;
        frenzyMode = 0;
        frenzyMeter = 0;
        bonusFlag = 0;
        gemsOnBoard = 0;
        // Gem cap is 4 plus totem 8's level, and is recomputed again each time refillTop or
        // placeRandomGems runs.
        maxGems = 4 + getTotemLevel(8);
        Log.log((new StringBuffer()).append("maxGems = ").append(maxGems).toString());
        specialsLocked = 0;
        activeTotem = -1;
        // Same rule as computeLevelTime: 240000 plus 30000 per level of totem 6, plus a further
        // 30000 once any level is bought. Level 2 gives 240000 + 60000 + 30000 = 330000.
        timeLimit = 240000 + getTotemLevel(6) * 30000;
        if(timeLimit > 240000)
            timeLimit += 30000;
        timeLeft = timeLimit;
        frenzyMaxTime = 10000 + getTotemLevel(7) * 5000;
        frenzyCycles = 0;
        state = 1;
        levelStarted = true;
        elapsedTime = 0L;
        Log.log("newLevel() - end");
    }

    /**
     * Formats a 0-based level as chapter.stage with five stages per chapter: 0 gives "1.1" and 7
     * gives "2.3".
     */
    public final String levelName(int index)
    {
        String s = (new StringBuffer()).append("").append(index / 5 + 1).append(".").append(index % 5 + 1).toString();
        Log.log((new StringBuffer()).append("Level = ").append(s).toString());
        return s;
    }

    /**
     * Refills every cell at random, then removes ready-made lines before play starts. clearMatches
     * with clearTime -1 empties matched cells at once, and the loop alternates dropStones and
     * refillTop (without gems) until nothing drops and clearMatches finds no run. score is saved
     * and restored so these automatic clears award nothing.
     */
    public final void shuffleBoard()
    {
        int savedScore = score;
        for(int j = 0; j < 8; j++)
        {
            for(int k = 0; k < 8; k++)
            {
                // Colors widen with level: 5 below level 3, 6 below level 8, then 7.
                // nextRandom(1000) % n spreads values nearly evenly.
                if(level < 3)
                    stoneTypes[j][k] = (byte)(nextRandom(1000) % 5);
                else
                if(level < 8)
                    stoneTypes[j][k] = (byte)(nextRandom(1000) % 6);
                else
                    stoneTypes[j][k] = (byte)(nextRandom(1000) % 7);
                clearTimers[j][k] = 0;
                bonusGrid[j][k] = 0;
                hintMarks[j][k] = 0;
            }

        }

        // Cursor starts near the board centre.
        cursorRow = 4;
        cursorCol = 4;
        // l stays positive while drops happen. clearMatches runs again only after a drop pass
        // finds no empty cell, and a result of 0 ends the loop.
        for(int l = clearMatches((byte)-1); l > 0;)
            if(dropStones())
                refillTop(false);
            else
                l = clearMatches((byte)-1);

        // Wipes bonuses created by runs of four or more and chains placed by refillTop during the
        // shuffle, along with leftover countdowns. Block stones placed by refillTop remain,
        // because stoneTypes is not reset here.
        for(int i1 = 0; i1 < 8; i1++)
        {
            for(int j1 = 0; j1 < 8; j1++)
            {
                clearTimers[i1][j1] = 0;
                bonusGrid[i1][j1] = 0;
            }

        }

        gemsOnBoard = 0;
        score = savedScore;
    }

    /**
     * Formats a count of seconds as zero-padded mm:ss: 125 gives "02:05". Minutes above 99 print
     * more digits.
     */
    public final String formatTime(long l)
    {
        String s = "";
        long l1 = l / 60L;
        if(l1 < 10L)
            s = (new StringBuffer()).append(s).append("0").append(l1).toString();
        else
            s = (new StringBuffer()).append(s).append(l1).toString();
        s = (new StringBuffer()).append(s).append(":").toString();
        long l2 = l % 60L;
        if(l2 < 10L)
            s = (new StringBuffer()).append(s).append("0").append(l2).toString();
        else
            s = (new StringBuffer()).append(s).append(l2).toString();
        return s;
    }

    /**
     * Advances the current state by the delta l; every timer here counts in the units of l. In
     * play, timers move on every call, but the board step runs only once per 50 units of
     * stateTimer. That step animates bonus sprites and does one drop or refill, or else a match
     * check followed by the end tests. Input is read on every call. Paths that do not return fall
     * through to the 1000 caps at the end.
     */
    public final void update(long l)
    {
        switch(state)
        {
        // Delay before a level. After 100 units it calls startNewLevel and, on levels 0, 1, 13 and
        // 5, also shows screen 38 with page 0, 1, 2 or 3.
        case 0:
            stateTimer += l;
            if(stateTimer >= 100)
            {
                stateTimer = 0;
                animTimer = 0;
                cursorFrame = 0;
                startNewLevel();
                // Sets the rollback point to the current score unconditionally, whereas
                // startNewLevel only raises it.
                bestScore = score;
                if(level == 0)
                    canvas.showScreen(38, 0);
                else
                if(level == 1)
                    canvas.showScreen(38, 1);
                else
                if(level == 13)
                    canvas.showScreen(38, 2);
                else
                if(level == 5)
                    canvas.showScreen(38, 3);
                state = 1;
            }
            break;

        case 1:
            stateTimer += l;
            timeLeft -= l;
            shakeTimer += l;
            animTimer += l;
            elapsedTime += l;
            // idleTimer grows only while no hint is showing.
            if(hintTimer == 0L)
                idleTimer += l;
            if(hintTimer > 0L)
            {
                hintTimer -= l;
            } else
            if(hintTimer <= 0L)
            {
                for(int k = 0; k < 8; k++)
                {
                    for(int k1 = 0; k1 < 8; k1++)
                        hintMarks[k1][k] = 0;

                }

                hintTimer = 0L;
            }
            // Frenzy time-out: the meter and timer reset, but starSand is kept.
            if(frenzyMode == 1)
            {
                frenzyTimer += l;
                if(frenzyTimer > frenzyMaxTime)
                {
                    Log.log((new StringBuffer()).append("fTime = ").append(frenzyTimer).append(", fMaxTime = ").append(frenzyMaxTime).toString());
                    frenzyMode = 0;
                    frenzyMeter = 0;
                    frenzyTimer = 0L;
                }
            }
            // Every 25 units each active countdown drops by one, so a cell set to 8 empties after
            // 8 steps (about 200 units). A chained cell that reaches zero keeps its stone and only
            // loses the chain.
            if(shakeTimer >= 25)
            {
                shakeTimer = 0;
                for(int l1 = 0; l1 < 8; l1++)
                {
                    for(int i2 = 0; i2 < 8; i2++)
                        if(clearTimers[i2][l1] > 0 && --clearTimers[i2][l1] == 0)
                        {
                            if(bonusGrid[i2][l1] == 100)
                            {
                                bonusGrid[i2][l1] = 0;
                                clearTimers[i2][l1] = 0;
                            } else
                            {
                                clearTimers[i2][l1] = -1;
                            }
                        }

                }

            }
            // Time is up: shows the failure message on screen 17 and rolls score back to the
            // level-start value. The break skips the rest of this update, including the board step
            // and input.
            if(timeLeft <= 0)
            {
                message = Strings.text[73];
                canvas.showScreen(17, -1);
                score = bestScore;
                break;
            }
            // Frenzy ends when the star sand fills. Sand resets and frenzyCycles grows, which
            // shrinks later sand gains and adds a shop star at level end.
            if(frenzyMode == 1 && starSand >= 1000)
            {
                frenzyMode = 0;
                frenzyMeter = 0;
                starSand = 0;
                frenzyCycles++;
                Log.log((new StringBuffer()).append("Frenzy mode (1) = ").append(frenzyMode).toString());
            }
            // A full meter starts frenzy; from now on runs fill starSand.
            if(frenzyMode < 1 && frenzyMeter >= 1000)
            {
                frenzyMode = 1;
                frenzyMeter = 0;
                Log.log((new StringBuffer()).append("Frenzy mode (0) = ").append(frenzyMode).append(", starSand = ").append(starSand).toString());
            }
            // A positive meter drains in proportion to the delta: 65, 50 or 40 per 1000 units,
            // depending on level band. Integer division drops fractions, so l = 50 at level 0
            // drains 3, and an l below 16 drains nothing at that rate.
            if(frenzyMeter > 0)
            {
                if(level < 3)
                    frenzyMeter -= (65L * l) / 1000L;
                else
                if(level < 8)
                    frenzyMeter -= (50L * l) / 1000L;
                else
                    frenzyMeter -= (40L * l) / 1000L;
                if(frenzyMeter < 0)
                    frenzyMeter = 0;
            }
            if(animTimer > 175)
            {
                animTimer = 0;
                if(++glowFrame > 3)
                    glowFrame = 0;
            }
            // Automatic hint: after 20000 idle units, only the first suggested swap is marked. It
            // runs on every update until the player swaps.
            if(idleTimer > 20000L)
                findHints(true);
            // Board step, once per 50 units.
            if(stateTimer >= 50)
            {
                for(int i1 = 0; i1 < bonusSprites.length; i1++)
                    bonusSprites[i1].update();

                if(++cursorFrame > 1)
                    cursorFrame = 0;
                // While any cell is empty, stones fall one row per step and the top row refills,
                // possibly with gems. Matching waits until every column has settled.
                if(dropStones())
                {
                    refillTop(true);
                } else
                {
                    // clearTime 8 starts full countdowns. The end-of-level and no-move tests run
                    // only when this pass clears nothing, so a cascade always finishes first.
                    if(clearMatches((byte)8) == 0)
                    {
                        // Gem goal reached. levelDoneTimer accumulates step deltas, and the level
                        // closes once it reaches 500.
                        if(gemsCollected >= (level + 1) * 5)
                        {
                            levelDoneTimer += l;
                            if(levelDoneTimer >= 500L)
                            {
                                Log.log("gems collected");
                                shuffleBoard();
                                state = 4;
                                stateTimer = 0;
                                message = (new StringBuffer()).append(Strings.text[74]).append(" ").append(levelName(level)).append(" ").append(Strings.text[75]).toString();
                                // Inserts the score into the ten-entry high score table. At the
                                // first entry it beats, the lower entries shift down one place
                                // (the last drops off) and that rank is highlighted. A score that
                                // beats none leaves rank at 10 and the table unchanged.
                                int rank = 0;
                                do
                                {
                                    if(rank >= 10)
                                        break;
                                    if(score > canvas.highScores[rank])
                                    {
                                        for(int j = 9; j > rank; j--)
                                            canvas.highScores[j] = canvas.highScores[j - 1];

                                        canvas.highScores[rank] = score;
                                        canvas.highlightIndex = rank;
                                        break;
                                    }
                                    rank++;
                                } while(true);
                                Log.log("going to menu");
                                // Shows screen 22 for the finished level. The level counter, free
                                // stars (1 plus frenzy cycles) and shop cursor then advance here.
                                canvas.showScreen(22, level);
                                level++;
                                shopSelected = 0;
                                shopScroll = 0;
                                levelDoneTimer = 0L;
                                shopStars++;
                                shopStars += frenzyCycles;
                                levelShown = level;
                                gemsCollected = 0;
                                Log.log("gone to menu");
                            }
                        }
                        // No-move test: after 200 units without any possible swap, state 8 takes
                        // over and reshuffles the board.
                        if(!hasValidMove())
                        {
                            levelDoneTimer += l;
                            if(levelDoneTimer >= 200L)
                            {
                                Log.log(" No Moves! ");
                                state = 8;
                                levelDoneTimer = 0L;
                            }
                        }
                    }
                    // While a hint is visible, its marks are recomputed every step so they follow
                    // falling stones. An automatic (idle) hint keeps one swap; a hint from bonus 7
                    // marks all swaps.
                    if(hintTimer > 0L)
                    {
                        if(idleTimer >= 20000L)
                            findHints(true);
                        else
                            findHints(false);
                    }
                }
                // Star-corner flame animates only during frenzy.
                if(frenzyMode == 1)
                {
                    if(++flameFrame > 1)
                        flameFrame = 0;
                } else
                {
                    flameFrame = 0;
                }
                if(++pulseFrame > 1)
                    pulseFrame = 0;
                stateTimer = 0;
            }
            // Cursor down. Without a selection the cursor moves and wraps from row 7 to row 0.
            // With a selection the key starts a swap with the cell below, and nothing happens at
            // the bottom edge. Each direction branch ends with break, so one direction is handled
            // per call and the select and exit checks are skipped.
            if(input.isPressed(16) || input.isPressed(0x8000))
            {
                if(cursorSelected)
                {
                    if(cursorRow < 7)
                        startSwap(cursorCol, cursorRow + 1);
                } else
                if(cursorRow < 7)
                    cursorRow++;
                else
                    cursorRow = 0;
                break;
            }
            // Cursor up: same rules toward the previous row, wrapping from row 0 to row 7.
            if(input.isPressed(8) || input.isPressed(512))
            {
                if(cursorSelected)
                {
                    if(cursorRow > 0)
                        startSwap(cursorCol, cursorRow - 1);
                } else
                if(cursorRow > 0)
                    cursorRow--;
                else
                    cursorRow = 7;
                break;
            }
            // Cursor right: same rules toward the next column, wrapping from column 7 to column 0.
            if(input.isPressed(64) || input.isPressed(0x2000))
            {
                if(cursorSelected)
                {
                    if(cursorCol < 7)
                        startSwap(cursorCol + 1, cursorRow);
                } else
                if(cursorCol < 7)
                    cursorCol++;
                else
                    cursorCol = 0;
                break;
            }
            // Cursor left: same rules toward the previous column, wrapping from column 0 to column
            // 7.
            if(input.isPressed(32) || input.isPressed(0x800))
            {
                if(cursorSelected)
                {
                    if(cursorCol > 0)
                        startSwap(cursorCol - 1, cursorRow);
                } else
                if(cursorCol > 0)
                    cursorCol--;
                else
                    cursorCol = 7;
                break;
            }
            // Selection toggles only on an unchained cell, so a chained stone cannot be picked up.
            if((input.isPressed(4) || input.isPressed(0x1000)) && Math.abs(bonusGrid[cursorCol][cursorRow]) < 100)
                cursorSelected = !cursorSelected;
            else
            if(input.isPressed(1) || input.isPressed(2))
            {
                // Either of these keys asks the canvas to exit and shows screen 29.
                canvas.exitRequested = true;
                canvas.showScreen(29, 0);
            }
            break;

        // Swap animation: stones move 4 pixels per update regardless of the delta, so a swap takes
        // cellSize / 4 updates (8 with 32-pixel cells).
        case 2:
            swapProgress += 4;
            elapsedTime += l;
            animTimer += l;
            // Any swap resets the idle count, and if an automatic hint was showing it is hidden
            // too.
            if(idleTimer >= 20000L)
            {
                idleTimer = 0L;
                hintTimer = 0L;
            } else
            {
                idleTimer = 0L;
            }
            if(animTimer > 175)
            {
                animTimer = 0;
                if(++glowFrame > 3)
                    glowFrame = 0;
            }
            if(swapProgress >= cellSize)
            {
                // Forward swap finished: swapStones applies it and runs clearMatches. On a match,
                // play resumes. Otherwise swapStones has already restarted this animation in
                // reverse with swapPending set.
                if(!swapPending)
                {
                    if(swapStones(cursorCol, cursorRow, swapCol, swapRow))
                    {
                        state = 1;
                        swapValid = false;
                    }
                    // swapStones's success path sets state 1 after clearMatches ran. That
                    // overwrites the 3 a lightning bonus sets inside triggerBonus, so a live
                    // lightning effect puts the state back to 3.
                    if(lightning != null)
                        state = 3;
                    break;
                }
                // Reverse animation finished. The data was swapped when the forward animation
                // ended, so swapping the same two cells again restores the board.
                state = 1;
                swapValid = false;
                byte byte0 = stoneTypes[cursorCol][cursorRow];
                stoneTypes[cursorCol][cursorRow] = stoneTypes[swapCol][swapRow];
                stoneTypes[swapCol][swapRow] = byte0;
                byte byte1 = bonusGrid[cursorCol][cursorRow];
                bonusGrid[cursorCol][cursorRow] = bonusGrid[swapCol][swapRow];
                bonusGrid[swapCol][swapRow] = byte1;
                swapPending = false;
            }
            break;

        // Checks every 20 units whether the lightning effect has finished, then stops and releases
        // it and resumes play.
        case 3:
            stateTimer += l;
            elapsedTime += l;
            animTimer += l;
            if(animTimer > 175)
            {
                animTimer = 0;
                if(++glowFrame > 3)
                    glowFrame = 0;
            }
            if(stateTimer >= 20)
            {
                if(lightning.isFinished())
                {
                    lightning.stop();
                    state = 1;
                    lightning.release();
                    lightning = null;
                }
                stateTimer = 0;
            }
            break;

        // Level result: on confirm, level % 5 == 4 or level 40 leads to the compass (9) and other
        // levels to shop loading (11). The level counter, free stars and rollback score then
        // advance.
        case 4:
            if(input.isPressed(1) || input.isPressed(4))
            {
                Log.log((new StringBuffer()).append("LEVEL ").append(level).append(" COMPLETED").toString());
                if(level % 5 == 4 || level == 40)
                    state = 9;
                else
                    state = 11;
                level++;
                shopSelected = 0;
                shopScroll = 0;
                shopStars++;
                shopStars += frenzyCycles;
                levelShown = level;
                bestScore = score;
                gemsCollected = 0;
            }
            break;

        // Failure screen: confirm restores the level-start score. From level 1 on the game goes
        // through the shop; on level 0 it goes straight back to the start delay.
        case 5:
            if(input.isPressed(1) || input.isPressed(4))
            {
                score = bestScore;
                if(level > 0)
                    state = 11;
                else
                    state = 0;
            }
            break;

        // Shop. The keys that move the play cursor down and up move the selection over the 16
        // totems. The keys that move it right and left buy or refund a star. Confirm continues to
        // the next level only once every free star is spent, and otherwise shows screen 23. The
        // other key shows screen 18 for the selected totem.
        case 6:
            idleTimer = 0L;
            hintTimer = 0L;
            animTimer += l;
            if(animTimer > 175)
            {
                animTimer = 0;
                if(++glowFrame > 1)
                    glowFrame = 0;
            }
            // Past level 40 the game is finished, and update returns before the end-of-frame caps.
            if(level >= 41)
            {
                canvas.finish();
                return;
            }
            if(input.isPressed(16) || input.isPressed(0x8000))
            {
                if(shopSelected < 15)
                {
                    shopSelected++;
                    // Scrolls one row whenever the selection would leave the window shopScroll ..
                    // shopScroll + shopVisibleRows - 1.
                    if(shopSelected >= shopScroll + shopVisibleRows)
                        shopScroll++;
                }
            } else
            if((input.isPressed(8) || input.isPressed(512)) && shopSelected > 0)
            {
                shopSelected--;
                if(shopSelected < shopScroll)
                    shopScroll--;
            }
            if(input.isPressed(64))
                upgradeTotem(shopSelected);
            else
            if(input.isPressed(32))
                downgradeTotem(shopSelected);
            if(input.isPressed(1))
                if(shopStars == 0)
                    state = 0;
                else
                    canvas.showScreen(23, -1);
            if(input.isPressed(2))
                canvas.showScreen(18, shopSelected);
            break;

        // No moves: shows the message for 1500 units or until confirm, then reshuffles. The gem
        // count is kept and gemsTotal restarts from it.
        case 8:
            stateTimer += l;
            animTimer += l;
            if(animTimer > 175)
            {
                animTimer = 0;
                if(++glowFrame > 3)
                    glowFrame = 0;
            }
            if(frenzyMode == 1)
            {
                if(++flameFrame > 1)
                    flameFrame = 0;
            } else
            {
                flameFrame = 0;
            }
            if(++pulseFrame > 1)
                pulseFrame = 0;
            // Stays in this state until 1500 units pass or a confirm key is pressed.
            if(stateTimer < 1500 && !input.isPressed(1) && !input.isPressed(4))
                break;
            shuffleBoard();
            gemsTotal = gemsCollected;
            gemsOnBoard = 0;
            state = 1;
            break;

        // Compass: pieces load once on entry, (level + 1) / 5 of them, or 9 at level 41; level 10
        // gives 2. The screen is left after 500 units plus confirm, or as soon as 500 units pass
        // if compas.png failed to load. Leaving frees the images and shows screen 32 for the
        // finished chapter.
        case 9:
            stateTimer += l;
            if(compassImages == null)
            {
                Log.log((new StringBuffer()).append("loading compas images, level = ").append(level).toString());
                try
                {
                    // Loads run only while compassImage is still null.
                    if(compassImage == null)
                    {
                        compassImage = loadImage("/img/compas.png");
                        compassFrame = loadImage("/img/compas_frame.png");
                        if(level == 41)
                            compassImages = new Image[9];
                        else
                            compassImages = new Image[(level + 1) / 5];
                        for(int i = 0; i < compassImages.length; i++)
                            compassImages[i] = loadImage((new StringBuffer()).append("/img/compas").append(i).append(".png").toString());

                    }
                    Log.log("compas images loaded");
                }
                catch(Exception exception)
                {
                    Log.log((new StringBuffer()).append(" -- Error loading compas ").append(exception.toString()).toString());
                }
            }
            if(stateTimer >= 500 && (input.isPressed(1) || input.isPressed(4) || compassImage == null))
            {
                canvas.showScreen(32, (level - 1) / 5);
                if(compassImages != null)
                {
                    for(int j = 0; j < compassImages.length; j++)
                        compassImages[j] = null;

                }
                compassImages = null;
                compassImage = null;
                Log.log("MENU_PROGRESS_TEXT");
            }
            break;

        // Frees the board images and returns to screen 32 for the current chapter.
        case 10:
            unloadGameImages();
            canvas.showScreen(32, (level - 1) / 5);
            break;

        // Shop loading: waits 100 units, then loads the shop images and builds the row panel the
        // first time only, with starImage as the marker. Visible rows are the 320-pixel screen
        // minus header and footer heights, divided by the minus button's height: (320 - 40 - 40) /
        // 30 = 8.
        case 11:
            stateTimer += l;
            if(stateTimer > 100)
            {
                if(starImage == null)
                {
                    Log.log("Loading SHOP");
                    selectorImage = loadImage("/img/selector2.png");
                    starImage = loadImage("/img/star.png");
                    starAddImage = loadImage("/img/star_add.png");
                    starPlaces3Image = loadImage("/img/star_places_3.png");
                    starPlaces4Image = loadImage("/img/star_places_4.png");
                    lineBackImage = loadImage("/img/lineback.png");
                    minusImage = loadImage("/img/minus.png");
                    plusImage = loadImage("/img/plus.png");
                    shopPanel = new ButtonFrame(this, loadImage("/img/frameleft.png"), loadImage("/img/frameright.png"), minusImage, plusImage, loadImage("/img/framecenter.png"), lineBackImage, selectorImage);
                    shopVisibleRows = (320 - (frameHead.getHeight() + frameTable.getHeight())) / minusImage.getHeight();
                }
                state = 6;
            }
            break;

        // Short delay that hands over to the level start state.
        case 12:
            stateTimer += l;
            if(stateTimer >= 100)
                state = 0;
            break;

        default:
            break;
        }
        // Clamps both meters after every state except the shop's early return.
        if(frenzyMeter > 1000)
            frenzyMeter = 1000;
        if(starSand > 1000)
            starSand = 1000;
    }

    /**
     * Draws one frame for a 240x320 layout; the black fill also covers the canvas margins. Board
     * states layer background, grid, meter, frame and header, then the stones, hints and cursor,
     * then the totem icon, lightning and HUD. Result, shop, compass and loading states draw their
     * own screens. Anchors are MIDP Graphics constants: 20 is TOP|LEFT, 40 BOTTOM|RIGHT, 36
     * BOTTOM|LEFT, 24 TOP|RIGHT, 3 centred.
     */
    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, (canvas.screenMarginX << 1) + 240, (canvas.screenMarginY << 1) + 320);
        g.setClip(0, 0, 240, 320);
        // Result, failure and compass screens skip the shared frame and header.
        if(state != 4 && state != 5 && state != 9)
        {
            // The menu background appears behind non-board states; the board states cover the
            // screen with a solid colour just below.
            if(state != 1 && state != 8 && MenuScreen.background != null)
                g.drawImage(MenuScreen.background, 0, 0, 20);
            if(state == 1 || state == 2 || state == 3 || state == 8)
            {
                g.setColor(0x2c5061);
                g.fillRect(0, 0, 240, 320);
            }
            if(state == 1 || state == 2 || state == 8 || state == 3)
            {
                // Grid tiles extend one tile beyond the board on every side (-1..8).
                for(int j = -1; j < 9; j++)
                {
                    for(int l = -1; l < 9; l++)
                        g.drawImage(gridImage, boardX + j * gridImage.getWidth(), boardY + l * gridImage.getHeight(), 20);

                }

            }
            // Meter bar: the filled width is the available width times frenzyMeter (or starSand
            // during frenzy) over 1000. With 200 pixels available and a meter of 500 that is 100
            // pixels, drawn from the bar's left edge with the corner-width adjustment.
            if(state == 2 || state == 3 || state == 1 || state == 8)
            {
                int i = 320 - frameTable.getHeight();
                int j1 = 240 - starCorner.getWidth();
                int i2 = (240 - progress0Image.getWidth()) >> 1;
                int i3;
                if(frenzyMode == 0)
                    i3 = (j1 * frenzyMeter) / 1000;
                else
                    i3 = (j1 * starSand) / 1000;
                g.drawImage(progress0Image, i2, i, 20);
                if(frenzyMode == 0)
                    Painter.drawRegion(g, progress1Image, 0, 0, i3 + (menuCorner.getWidth() - i2), progress1Image.getHeight(), i2, i);
                else
                    Painter.drawRegion(g, progress2Image, 0, 0, i3 + (menuCorner.getWidth() - i2), progress2Image.getHeight(), i2, i);
            }
            // Footer tiles are placed outward from the centre in pairs mirrored about x = 120, so
            // the strip stays symmetric whatever the tile width.
            for(int k = 120; k > 0; k -= frameTable.getWidth())
            {
                g.drawImage(frameTable, k, 320, 40);
                g.drawImage(frameTable, 240 - k, 320, 36);
            }

            int k1 = frameHalf;
            if(frameGame != null)
            {
                int j2 = frameGame.getHeight();
                // Side frame tiles are placed outward from the vertical centre, the left half of
                // the tile on the left edge and the right half on the right.
                for(int l2 = 160; l2 > 0; l2 -= j2)
                {
                    Painter.drawRegion(g, frameGame, 0, 0, k1, j2, 0, l2 - j2);
                    Painter.drawRegion(g, frameGame, frameGame.getWidth() <= k1 ? 0 : k1, 0, k1, j2, 240 - k1, l2 - j2);
                    Painter.drawRegion(g, frameGame, 0, 0, k1, j2, 0, 320 - l2);
                    Painter.drawRegion(g, frameGame, frameGame.getWidth() <= k1 ? 0 : k1, 0, k1, j2, 240 - k1, 320 - l2);
                }

            }
            int l1 = 23;
            if(backImage != null)
                l1 = backImage.getHeight();
            // Centres the back image vertically against the corner piece; its height defaults to
            // 23 when the image is missing.
            int k2 = (cornerImage.getHeight() - l1) >> 1;
            if(backImage != null)
                g.drawImage(backImage, 120, k2, 17);
            for(int i1 = 120; i1 > 0; i1 -= frameHead.getWidth())
            {
                g.drawImage(frameHead, i1, 0, 24);
                g.drawImage(frameHead, 240 - i1, 0, 20);
            }

            Painter.drawRegion(g, cornerImage, 0, 0, cornerImage.getWidth() >> 1, cornerImage.getHeight(), 0, 0);
            Painter.drawRegion(g, cornerImage, cornerImage.getWidth() >> 1, 0, cornerImage.getWidth() >> 1, cornerImage.getHeight(), 240 - (cornerImage.getWidth() >> 1), 0);
            Painter.drawRegion(g, circleFrame, 0, 0, circleFrame.getWidth() >> 1, circleFrame.getHeight(), 0, 0);
            Painter.drawRegion(g, circleFrame, circleFrame.getWidth() >> 1, 0, circleFrame.getWidth() >> 1, circleFrame.getHeight(), 240 - (circleFrame.getWidth() >> 1), 0);
            g.drawImage(circle0Image, 0, 4, 20);
            g.drawImage(circle0Image, 240, 4, 24);
        }
        // Compass screen: background, tiled panel, compass and pieces, then frame borders, corners
        // and the OK button.
        if(state == 9)
        {
            g.setClip(0, 0, 240, 320);
            if(MenuScreen.background != null)
                g.drawImage(MenuScreen.background, 120, 160, 3);
            if(menuBackground != null)
            {
                for(int k3 = 0; k3 < 320; k3 += menuBackground.getHeight() - 1)
                    g.drawImage(menuBackground, 120, k3, 17);

                if(compassFrame != null)
                {
                    for(int i4 = 0; i4 < 240; i4 += compassFrame.getWidth())
                    {
                        g.drawImage(compassFrame, i4, 0, 20);
                        g.drawImage(compassFrame, i4, 320, 36);
                    }

                }
                if(progress0Image != null)
                {
                    g.drawImage(progress0Image, 2, 160, 6);
                    g.drawImage(progress0Image, 238, 160, 10);
                }
            }
            if(compassImage != null)
            {
                int l3 = (240 - compassImage.getWidth()) >> 1;
                int j4 = (320 - compassImage.getHeight()) >> 1;
                g.drawImage(compassImage, 120, 160, 3);
                // The newest piece (the last in the array) appears only after 1500 units in this
                // state.
                if(stateTimer >= 1500)
                {
                    for(int l4 = 0; l4 < compassImages.length; l4++)
                        g.drawImage(compassImages[l4], l3 + CompassLayout.offsets[l4 << 1], j4 + CompassLayout.offsets[(l4 << 1) + 1], 20);

                } else
                {
                    for(int i5 = 0; i5 < compassImages.length - 1; i5++)
                        g.drawImage(compassImages[i5], l3 + CompassLayout.offsets[i5 << 1], j4 + CompassLayout.offsets[(i5 << 1) + 1], 20);

                }
            }
            for(int j3 = 0; j3 < 320; j3 += frameGame.getHeight())
            {
                Painter.drawRegion(g, frameGame, 0, 0, frameHalf, frameGame.getHeight(), 0, j3);
                Painter.drawRegion(g, frameGame, frameHalf >= frameGame.getWidth() ? 0 : frameHalf, 0, frameHalf, frameGame.getHeight(), 240 - frameHalf, j3);
            }

            for(int k4 = 0; k4 < 240; k4 += frameEdge.getWidth())
            {
                Painter.drawRegion(g, frameEdge, 0, 0, frameEdge.getWidth(), frameEdge.getHeight() >> 1, k4, 0);
                Painter.drawRegion(g, frameEdge, 0, frameEdge.getHeight() >> 1, frameEdge.getWidth(), frameEdge.getHeight() >> 1, k4, 320 - (frameEdge.getHeight() >> 1));
            }

            Painter.drawRegion(g, frameCorners, 0, 0, frameCorners.getWidth() >> 1, frameCorners.getHeight() >> 1, 0, 0);
            Painter.drawRegion(g, frameCorners, frameCorners.getWidth() >> 1, 0, frameCorners.getWidth() >> 1, frameCorners.getHeight() >> 1, 240 - (frameCorners.getWidth() >> 1), 0);
            Painter.drawRegion(g, frameCorners, 0, frameCorners.getHeight() >> 1, frameCorners.getWidth() >> 1, frameCorners.getHeight() >> 1, 0, 320 - (frameEdge.getHeight() >> 1));
            Painter.drawRegion(g, frameCorners, frameCorners.getWidth() >> 1, frameCorners.getWidth() >> 1, frameCorners.getWidth() >> 1, frameCorners.getHeight() >> 1, 240 - (frameCorners.getWidth() >> 1), 320 - (frameEdge.getHeight() >> 1));
            Painter.drawRegion(g, buttonOkImage, 0, 0, buttonOkImage.getWidth(), buttonOkImage.getHeight(), 0, 320 - buttonOkImage.getHeight());
        }
        // Board stones in play, lightning and no-moves states. Plain stones use row 0 of
        // stonesImage. Gems (negative codes) use row 1 plus a glow layer from row glowFrame + 2. A
        // bonus stone whose sprite is animating is left for the sprite to draw.
        if(state == 1 || state == 3 || state == 8)
        {
            for(int l1 = 0; l1 < 8; l1++)
            {
                for(int j2 = 0; j2 < 8; j2++)
                {
                    // Stones are hidden during countdown steps 1..3, so only the explosion shows
                    // at the end of a clear.
                    if(clearTimers[j2][l1] == 0 || clearTimers[j2][l1] > 3)
                        if(Math.abs(bonusGrid[j2][l1]) >= 2)
                        {
                            if(bonusGrid[j2][l1] != 100)
                            {
                                if(!bonusSprites[Math.abs(bonusGrid[j2][l1]) - 2].isAnimating())
                                {
                                    if(bonusGrid[j2][l1] < 0)
                                    {
                                        Painter.drawRegion(g, stonesImage, stoneTypes[j2][l1] * cellSize, cellSize, cellSize, cellSize, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                                        Painter.drawRegion(g, stonesImage, stoneTypes[j2][l1] * cellSize, cellSize * (glowFrame + 2), cellSize, cellSize, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                                    } else
                                    {
                                        Painter.drawRegion(g, stonesImage, stoneTypes[j2][l1] * cellSize, 0, cellSize, cellSize, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                                    }
                                }
                            } else
                            {
                                Painter.drawRegion(g, stonesImage, stoneTypes[j2][l1] * cellSize, 0, cellSize, cellSize, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                            }
                        } else
                        if(bonusGrid[j2][l1] < 0)
                        {
                            Painter.drawRegion(g, stonesImage, stoneTypes[j2][l1] * cellSize, cellSize, cellSize, cellSize, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                            Painter.drawRegion(g, stonesImage, stoneTypes[j2][l1] * cellSize, cellSize * (glowFrame + 2), cellSize, cellSize, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                        } else
                        {
                            Painter.drawRegion(g, stonesImage, stoneTypes[j2][l1] * cellSize, 0, cellSize, cellSize, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                        }
                    // Explosion frame is 8 - timer: a fresh countdown of 8 shows frame 0 and the
                    // last step shows frame 7.
                    if(clearTimers[j2][l1] > 0)
                        Painter.drawRegion(g, stonesEndImage, (8 - clearTimers[j2][l1]) * stonesEndHeight, 0, stonesEndHeight, stonesEndHeight, (boardX + j2 * (cellSize + 1)) - explosionOffset, (boardY + l1 * (cellSize + 1)) - explosionOffset + 0);
                    int k2;
                    // Bonus overlay: codes below 100 draw their sprite, and chained cells draw the
                    // chain image.
                    if((k2 = Math.abs(bonusGrid[j2][l1])) >= 2)
                        if(k2 < 100)
                            bonusSprites[k2 - 2].draw(g, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                        else
                            g.drawImage(chainImage, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0, 20);
                    if(hintTimer > 0L && hintMarks[j2][l1] != 0)
                        g.drawImage(hintImage, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0 + pulseFrame, 20);
                    // The selected cell uses stone_selected.png one pixel up and left of the cell,
                    // or column 7 of row 1 in stonesImage when that image is missing. An
                    // unselected cursor cell gets the two-frame cursor.
                    if(cursorSelected && cursorCol == j2 && cursorRow == l1)
                    {
                        if(selectedImage != null)
                        {
                            g.drawImage(selectedImage, boardX + j2 * (cellSize + 1) - 1 + 0, boardY + l1 * (cellSize + 1) - 1 + 0, 20);
                        } else
                        {
                            Painter.drawRegion(g, stonesImage, 7 * cellSize, cellSize, cellSize, cellSize, boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                        }
                    } else
                    if(cursorCol == j2 && cursorRow == l1)
                        Painter.drawRegion(g, cursorImage, cursorFrame * cursorImage.getHeight(), 0, cursorImage.getHeight(), cursorImage.getHeight(), boardX + j2 * (cellSize + 1) + 0, boardY + l1 * (cellSize + 1) + 0);
                }

            }

            if(state == 8)
                GameCanvas.drawText(g, GameCanvas.fontSmall, Strings.text[69], 120, 160, 33);
            if(frenzyMode == 1 && frenzyTimer < 1000L)
                GameCanvas.drawText(g, GameCanvas.fontSmall, Strings.text[68], 120, 160, 33);
        }
        // In swap and lightning states, the cursor cell and the swap target are drawn displaced by
        // swapProgress pixels, each toward the other's position. Cells already empty (-1) are
        // skipped.
        if(state == 2 || state == 3)
        {
            for(int i2 = 0; i2 < 8; i2++)
            {
                for(int k3 = 0; k3 < 8; k3++)
                {
                    int i5;
                    if(cursorCol == k3 && cursorRow == i2)
                    {
                        if(Math.abs(bonusGrid[k3][i2]) >= 2)
                        {
                            if(Math.abs(bonusGrid[k3][i2]) < 100)
                            {
                                if(!bonusSprites[Math.abs(bonusGrid[k3][i2]) - 2].isAnimating())
                                {
                                    if(bonusGrid[k3][i2] < 0)
                                    {
                                        Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow) + 0);
                                        Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize * (glowFrame + 2), cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow) + 0);
                                    } else
                                    {
                                        Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, 0, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow) + 0);
                                    }
                                }
                            } else
                            {
                                Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, 0, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow) + 0);
                            }
                        } else
                        if(bonusGrid[k3][i2] < 0)
                        {
                            Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow) + 0);
                            Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize * (glowFrame + 2), cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow) + 0);
                        } else
                        {
                            Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, 0, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow) + 0);
                        }
                        if((i5 = Math.abs(bonusGrid[k3][i2])) >= 2)
                            if(i5 < 100)
                                bonusSprites[i5 - 2].draw(g, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol), boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow));
                            else
                                g.drawImage(chainImage, boardX + k3 * (cellSize + 1), boardY + i2 * (cellSize + 1), 20);
                        if(hintTimer > 0L && hintMarks[k3][i2] != 0)
                            g.drawImage(hintImage, boardX + k3 * (cellSize + 1), boardY + i2 * (cellSize + 1) + pulseFrame, 20);
                        if(cursorCol == k3 && cursorRow == i2)
                            if(selectedImage != null)
                            {
                                g.drawImage(selectedImage, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol) - 1 + 0, boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow) - 1 + 0, 20);
                            } else
                            {
                                Painter.drawRegion(g, stonesImage, 7 * cellSize, cellSize, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (swapCol - cursorCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (swapRow - cursorRow) + 0);
                            }
                    } else
                    if(swapCol == k3 && swapRow == i2)
                    {
                        if(Math.abs(bonusGrid[k3][i2]) >= 2)
                        {
                            if(bonusGrid[k3][i2] != 100)
                            {
                                if(!bonusSprites[Math.abs(bonusGrid[k3][i2]) - 2].isAnimating())
                                {
                                    if(bonusGrid[k3][i2] < 0)
                                    {
                                        Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                                        Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize * (glowFrame + 2), cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                                    } else
                                    {
                                        Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                                    }
                                }
                            } else
                            {
                                Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                            }
                            if(Math.abs(bonusGrid[k3][i2]) >= 2)
                                if(Math.abs(bonusGrid[k3][i2]) < 100)
                                    bonusSprites[Math.abs(bonusGrid[k3][i2]) - 2].draw(g, boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                                else
                                    g.drawImage(chainImage, boardX + k3 * cellSize, boardY + i2 * cellSize, 20);
                        } else
                        {
                            if(bonusGrid[k3][i2] < 0)
                            {
                                Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                                Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize * (glowFrame + 2), cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                            } else
                            {
                                Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, 0, cellSize, cellSize, boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                            }
                            if(Math.abs(bonusGrid[k3][i2]) >= 2)
                                if(Math.abs(bonusGrid[k3][i2]) < 100)
                                    bonusSprites[Math.abs(bonusGrid[k3][i2]) - 2].draw(g, boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                                else
                                    g.drawImage(chainImage, boardX + k3 * cellSize + 0, boardY + i2 * cellSize + 0, 20);
                        }
                        if(hintTimer > 0L && hintMarks[k3][i2] != 0)
                            g.drawImage(hintImage, boardX + k3 * cellSize + 0, boardY + i2 * cellSize + 0, 20);
                        if(cursorCol == k3 && cursorRow == i2)
                            Painter.drawRegion(g, cursorImage, cursorFrame * cursorImage.getHeight(), 0, cursorImage.getHeight(), cursorImage.getHeight(), boardX + k3 * (cellSize + 1) + swapProgress * (cursorCol - swapCol) + 0, boardY + i2 * (cellSize + 1) + swapProgress * (cursorRow - swapRow) + 0);
                    } else
                    if(clearTimers[k3][i2] != -1)
                    {
                        if(Math.abs(bonusGrid[k3][i2]) >= 2)
                        {
                            if(bonusGrid[k3][i2] != 100)
                            {
                                if(!bonusSprites[Math.abs(bonusGrid[k3][i2]) - 2].isAnimating())
                                {
                                    if(bonusGrid[k3][i2] < 0)
                                    {
                                        Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize, cellSize, cellSize, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0);
                                        Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize * (glowFrame + 2), cellSize, cellSize, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0);
                                    } else
                                    {
                                        Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, 0, cellSize, cellSize, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0);
                                    }
                                }
                            } else
                            {
                                Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, 0, cellSize, cellSize, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0);
                            }
                            if(Math.abs(bonusGrid[k3][i2]) >= 2)
                                if(Math.abs(bonusGrid[k3][i2]) < 100)
                                    bonusSprites[Math.abs(bonusGrid[k3][i2]) - 2].draw(g, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0);
                                else
                                    g.drawImage(chainImage, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0, 20);
                            // Bonus cell fully drawn; skip the plain-stone path below.
                            continue;
                        }
                        if(bonusGrid[k3][i2] < 0)
                        {
                            Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize, cellSize, cellSize, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0);
                            Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, cellSize * (glowFrame + 2), cellSize, cellSize, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0);
                        } else
                        {
                            Painter.drawRegion(g, stonesImage, stoneTypes[k3][i2] * cellSize, 0, cellSize, cellSize, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0);
                        }
                        if(Math.abs(bonusGrid[k3][i2]) >= 2)
                            if(Math.abs(bonusGrid[k3][i2]) < 100)
                                bonusSprites[Math.abs(bonusGrid[k3][i2]) - 2].draw(g, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0);
                            else
                                g.drawImage(chainImage, boardX + k3 * (cellSize + 1) + 0, boardY + i2 * (cellSize + 1) + 0, 20);
                    }
                }

            }

        }
        // Result screens: the message, plus a line for a new high score when the table insertion
        // highlighted a rank.
        if(state == 4 || state == 5)
        {
            if(MenuScreen.background != null)
                g.drawImage(MenuScreen.background, 0, 0, 20);
            GameCanvas.drawText(g, GameCanvas.fontSmall, message, 120, 160, 33);
            int j1 = 160 + GameCanvas.getTextHeight(GameCanvas.fontSmall);
            if(canvas.highlightIndex > -1)
            {
                GameCanvas.drawText(g, GameCanvas.fontSmall, Strings.text[23], 120, j1, 33);
                j1 += GameCanvas.getTextHeight(GameCanvas.fontSmall);
            }
            g.drawImage(buttonOkImage, 0, 320, 36);
        }
        // Shop. The header shows free stars over free plus bought. Each visible row draws the
        // panel, the totem icon (lower frame while nothing is unlocked at this level), the 3- or
        // 4-slot star strip, one highlight per unlocked slot and a star per bought level.
        if(state == 6 && starImage != null)
        {
            String s = (new StringBuffer()).append("").append(shopStars).append(" / ").append(getTotalStars() + shopStars).toString();
            int j2 = GameCanvas.textWidth(GameCanvas.fontBig, "00 / 00");
            g.drawImage(starImage, 120 - j2, frameHead.getHeight() >> 1, 3);
            g.drawImage(starImage, 120 + j2, frameHead.getHeight() >> 1, 3);
            GameCanvas.drawText(g, GameCanvas.fontBig, s, 120, frameHead.getHeight() >> 1, 3);
            int i = 320 - frameTable.getHeight() - frameHead.getHeight();
            // Row height is the space between header and footer split evenly over the visible
            // rows; k5 centres the leftover pixels.
            int k3 = i / shopVisibleRows;
            int k5 = (i - shopVisibleRows * k3) >> 1;
            int l5 = 0;
            for(int j6 = 0; j6 < shopVisibleRows; j6++)
            {
                if(shopPanel != null)
                    shopPanel.paint(g, 10, frameHead.getHeight() + j6 * k3 + k5, j6 + shopScroll == shopSelected);
                int j7 = countStarsUpTo(j6 + shopScroll, level) <= 0 ? 1 : 0;
                Painter.drawRegion(g, shopImages[j6 + shopScroll], 0, shopIconHeight * j7, shopImages[j6 + shopScroll].getWidth(), shopIconHeight, frameGame.getWidth() + 25 + 20, frameHead.getHeight() + j6 * k3 + k5);
                // Totem 4's row prints a multiplier chosen by unlocked star count: 1 → 3, 2 → 5, 3
                // → 7, 4 → 10, and 0 also shows 3.
                if(j6 + shopScroll == 4)
                {
                    int k7 = 3;
                    if(countStarsUpTo(j6 + shopScroll, level) == 1)
                        k7 = 3;
                    else
                    if(countStarsUpTo(j6 + shopScroll, level) == 2)
                        k7 = 5;
                    else
                    if(countStarsUpTo(j6 + shopScroll, level) == 3)
                        k7 = 7;
                    else
                    if(countStarsUpTo(j6 + shopScroll, level) == 4)
                        k7 = 10;
                    GameCanvas.drawText(g, GameCanvas.fontBig, (new StringBuffer()).append(Strings.text[97]).append(k7).toString(), frameGame.getWidth() + 25 + 20 + (shopImages[0].getWidth() >> 1), frameHead.getHeight() + j6 * k3 + k5 + (shopImages[0].getWidth() >> 1), 3);
                }
                // Totem 7's row prints 10 plus 5 per bought level, which equals frenzyMaxTime in
                // thousands.
                if(j6 + shopScroll == 7)
                {
                    int l7 = 10 + getTotemLevel(j6 + shopScroll) * 5;
                    GameCanvas.drawText(g, GameCanvas.fontBig, (new StringBuffer()).append("").append(l7).toString(), frameGame.getWidth() + 25 + 20 + (shopImages[0].getWidth() >> 1), frameHead.getHeight() + j6 * k3 + k5 + (shopImages[0].getWidth() >> 1), 3);
                }
                // Star strip is centred vertically within the panel height.
                int starsY = (shopPanel.getHeight() - starPlaces3Image.getHeight()) >> 1;
                if(totemThresholds[j6 + shopScroll].length == 3)
                    g.drawImage(starPlaces3Image, frameGame.getWidth() + 25 + 20 + shopImages[j6 + shopScroll].getWidth(), frameHead.getHeight() + j6 * k3 + starsY + k5, 20);
                else
                    g.drawImage(starPlaces4Image, frameGame.getWidth() + 25 + 20 + shopImages[j6 + shopScroll].getWidth(), frameHead.getHeight() + j6 * k3 + starsY + k5, 20);
                for(int j8 = 0; j8 < countStarsUpTo(j6 + shopScroll, level); j8++)
                    g.drawImage(starAddImage, 12 * j8 + frameGame.getWidth() + 25 + 20 + shopImages[j6 + shopScroll].getWidth(), frameHead.getHeight() + j6 * k3 + starsY + k5, 20);

                for(int k8 = 0; k8 < countStarsUpTo(j6 + shopScroll, level); k8++)
                    if(getTotemLevel(j6 + shopScroll) > k8)
                        g.drawImage(starImage, 12 * k8 + frameGame.getWidth() + 25 + 20 + shopImages[j6 + shopScroll].getWidth(), frameHead.getHeight() + j6 * k3 + starsY + k5, 20);

            }

            l5 = frameHead.getHeight();
            int k6 = scrollImage.getWidth() >> 1;
            int l6 = scrollImage.getHeight();
            int i7 = 320 - frameHead.getHeight() - frameTable.getHeight();
            int i8 = frameHalf;
            for(; l5 < 320 - frameTable.getHeight(); l5 += l6)
                Painter.drawRegion(g, scrollImage, k6, 0, k6, l6, (240 - i8 - k6) + 1, l5);

            // Scroll thumb: the track height is split into 16 steps, one per totem, and the thumb
            // sits at the selected index.
            int k8 = i7 / 16;
            Painter.drawRegion(g, scrollImage, 0, 0, k6, l6, (240 - i8 - k6) + 1, shopSelected * k8 + frameHead.getHeight());
            // Up and down arrows blink on glowFrame 1 while rows are hidden above or below.
            if(shopScroll > 0 && glowFrame == 1)
                Painter.drawRegion(g, scrollArrowImage, 0, 0, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() >> 1, ((240 - i8 - k6) + 1) - scrollArrowImage.getWidth(), frameHead.getHeight());
            if(shopScroll < 16 - shopVisibleRows && glowFrame == 1)
                Painter.drawRegion(g, scrollArrowImage, 0, scrollArrowImage.getHeight() >> 1, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() >> 1, ((240 - i8 - k6) + 1) - scrollArrowImage.getWidth(), 320 - buttonAboutImage.getHeight() - (scrollArrowImage.getHeight() >> 1));
            g.drawImage(buttonAboutImage, 240, 320, 40);
            g.drawImage(buttonOkImage, 0, 320, 36);
            g.drawImage(circle0Image, 0, 4, 20);
            g.drawImage(circle0Image, 240, 4, 24);
        }
        if(state == 1 || state == 2 || state == 3 || state == 8)
        {
            int j3 = 43;
            if(circle0Image != null)
            {
                g.drawImage(circle0Image, 0, 5, 20);
                j3 = circle0Image.getWidth();
            }
            // Active totem icon: the 27-pixel cell for that colour in game_totems.png, or the
            // colour's shop icon (index 9 + colour) when that sheet is missing.
            if(activeTotem >= 0)
            {
                if(circle2Image != null)
                    g.drawImage(circle2Image, 0, 5, 20);
                if(totemsImage != null)
                {
                    Painter.drawRegion(g, totemsImage, 27 * activeTotem, 0, 27, 27, 0, 0);
                } else
                {
                    int l4 = shopImages[9 + activeTotem].getWidth();
                    Painter.drawRegion(g, shopImages[9 + activeTotem], 0, totemPhase != 0 ? l4 * 2 : 0, l4, l4, (j3 - l4) >> 1, ((j3 - l4) >> 1) + 5);
                }
            }
        }
        if(state == 3)
            lightning.paint(g);
        if(state == 1 || state == 2 || state == 3 || state == 8)
        {
            g.drawImage(menuCorner, 240, 320, 40);
            int l2 = starCorner.getWidth() >> 1;
            Painter.drawRegion(g, starCorner, l2 * flameFrame, 0, l2, starCorner.getHeight(), 0, 320 - starCorner.getHeight());
            if(clockBase != null)
            {
                g.drawImage(circle1Image, 240, 5, 24);
                int l3 = (240 - circle1Image.getWidth()) + ((circle1Image.getWidth() - clockBase.getWidth()) >> 1);
                int i4 = (circle1Image.getHeight() - clockBase.getHeight()) >> 1;
                g.drawImage(clockBase, l3, i4 + 5, 20);
                int i5;
                // Clock frame 0..12 by the elapsed share of the limit: timeLimit 240000 with
                // timeLeft 60000 gives 12 - 3 = 9. Time added beyond the limit shows frame 0.
                if(timeLeft <= timeLimit)
                    i5 = 12 - (12 * timeLeft) / timeLimit;
                else
                    i5 = 0;
                Painter.drawRegion(g, clockAnimation, 25 * i5, 0, 25, clockAnimation.getHeight(), l3, i4 + 5);
            }
            int i3 = (frameHead.getHeight() >> 2) - 2;
            // Gems shown as collected/goal, the goal being (level + 1) * 5.
            String s1 = (new StringBuffer()).append("").append(gemsCollected).append("/").append((level + 1) * 5).toString();
            GameCanvas.drawText(g, GameCanvas.fontBig, s1, 121, i3, 24);
            g.drawImage(gemsImage, 120 + 4, i3 + 1, 20);
            String s2 = (new StringBuffer()).append("").append(score).toString();
            int j4 = s2.length();
            // Pads the score with leading zeros to eight digits: 1234 shows as 00001234, and
            // longer scores print unchanged.
            for(int i5 = 0; i5 < 8 - j4; i5++)
                s2 = (new StringBuffer()).append("0").append(s2).toString();

            GameCanvas.drawText(g, GameCanvas.fontBig, s2, 121, (i3 + 3 + GameCanvas.getTextHeight(GameCanvas.fontBig)) - 3, 17);
        }
        // Loading screen shown while the shop images load.
        if(state == 11)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if(MenuScreen.background != null)
                g.drawImage(MenuScreen.background, 0, 0, 20);
            if(frameEdge != null && frameCorners != null && frame != null)
            {
                g.setClip(0, 0, 240, 320);
                for(int k1 = 0; k1 < 240; k1 += frameEdge.getWidth())
                {
                    Painter.drawRegion(g, frameEdge, 0, 0, frameEdge.getWidth(), frameEdge.getHeight() >> 1, k1, 0);
                    Painter.drawRegion(g, frameEdge, 0, frameEdge.getHeight() >> 1, frameEdge.getWidth(), frameEdge.getHeight() >> 1, k1, 320 - (frameEdge.getHeight() >> 1));
                }

                for(int l1 = 0; l1 < 320; l1 += frame.getHeight())
                {
                    Painter.drawRegion(g, frame, 0, 0, frame.getWidth() >> 1, frame.getHeight(), 0, l1);
                    Painter.drawRegion(g, frame, frame.getWidth() >> 1, 0, frame.getWidth() >> 1, frame.getHeight(), 240 - (frame.getWidth() >> 1), l1);
                }

                Painter.drawRegion(g, frameCorners, 0, 0, frameCorners.getWidth() >> 1, frameCorners.getHeight() >> 1, 0, 0);
                Painter.drawRegion(g, frameCorners, frameCorners.getWidth() >> 1, 0, frameCorners.getWidth() >> 1, frameCorners.getHeight() >> 1, 240 - (frameCorners.getWidth() >> 1), 0);
                Painter.drawRegion(g, frameCorners, 0, frameCorners.getHeight() >> 1, frameCorners.getWidth() >> 1, frameCorners.getHeight() >> 1, 0, 320 - (frameEdge.getHeight() >> 1));
                Painter.drawRegion(g, frameCorners, frameCorners.getWidth() >> 1, frameCorners.getWidth() >> 1, frameCorners.getWidth() >> 1, frameCorners.getHeight() >> 1, 240 - (frameCorners.getWidth() >> 1), 320 - (frameEdge.getHeight() >> 1));
            }
            GameCanvas.drawText(g, GameCanvas.fontSmall, Strings.text[10], 120, 160, 33);
        }
    }

    /**
     * Maps one generator output to 0..|bound|-1 by absolute value and remainder; nextRandom(8)
     * gives a column or row index.
     */
    public final int nextRandom(int bound)
    {
        return Math.abs(random.nextInt()) % Math.abs(bound);
    }

    /**
     * Begins the swap animation toward (col, row). A chained target is refused and the selection
     * stays. swapStones also reuses it to play a rejected swap back.
     */
    private void startSwap(int col, int row)
    {
        if(Math.abs(bonusGrid[col][row]) >= 100)
        {
            return;
        } else
        {
            swapCol = col;
            swapRow = row;
            swapProgress = 0;
            state = 2;
            cursorSelected = false;
            return;
        }
    }

    /**
     * Applies the swap to colours and bonus codes, then sets swapValid and runs clearMatches. On
     * any match the cursor follows the moved stone. On none, the swap stays in the data while
     * startSwap replays the animation and swapPending marks the return trip, after which update
     * swaps the cells back.
     */
    private boolean swapStones(int col, int row, int otherCol, int otherRow)
    {
        byte stone = stoneTypes[col][row];
        stoneTypes[col][row] = stoneTypes[otherCol][otherRow];
        stoneTypes[otherCol][otherRow] = stone;
        byte bonus = bonusGrid[col][row];
        bonusGrid[col][row] = bonusGrid[otherCol][otherRow];
        bonusGrid[otherCol][otherRow] = bonus;
        swapValid = true;
        if(clearMatches((byte)8) > 0)
        {
            cursorCol = swapCol;
            cursorRow = swapRow;
            cursorSelected = false;
            swapPending = false;
            return true;
        }
        swapValid = false;
        startSwap(otherCol, otherRow);
        swapPending = true;
        return false;
    }

    /**
     * Scans every cell as a run start, rightward and downward, marking runs of three or more with
     * clearTime, scoring them and firing their bonuses. Returns the cells marked, counting
     * overlaps again. Cells already carrying clearTime can start runs: with clearTime 8, a run of
     * four at columns 0..3 counts 4 at column 0 (+20 score, +200 meter, bonus spawned) and 3 at
     * column 1 (+10, +100).
     */
    public final int clearMatches(byte clearTime)
    {
        int cleared = 0;
        byte totemStone = -1;
        // If the moved stone has the armed totem colour, is not clearing, and forms a line of
        // three through or beside the target cell (six placements), that colour fires the totem
        // before the scan. Chained cells do not count toward the line.
        if(activeTotem == stoneTypes[swapCol][swapRow] && clearTimers[swapCol][swapRow] == 0 && (isStoneAt(swapCol - 1, swapRow, stoneTypes[swapCol][swapRow]) && isStoneAt(swapCol - 2, swapRow, stoneTypes[swapCol][swapRow]) || isStoneAt(swapCol - 1, swapRow, stoneTypes[swapCol][swapRow]) && isStoneAt(swapCol + 1, swapRow, stoneTypes[swapCol][swapRow]) || isStoneAt(swapCol + 1, swapRow, stoneTypes[swapCol][swapRow]) && isStoneAt(swapCol + 2, swapRow, stoneTypes[swapCol][swapRow]) || isStoneAt(swapCol, swapRow - 1, stoneTypes[swapCol][swapRow]) && isStoneAt(swapCol, swapRow - 2, stoneTypes[swapCol][swapRow]) || isStoneAt(swapCol, swapRow + 1, stoneTypes[swapCol][swapRow]) && isStoneAt(swapCol, swapRow + 2, stoneTypes[swapCol][swapRow]) || isStoneAt(swapCol, swapRow - 1, stoneTypes[swapCol][swapRow]) && isStoneAt(swapCol, swapRow + 1, stoneTypes[swapCol][swapRow])))
            totemStone = stoneTypes[swapCol][swapRow];
        if(activeTotem > -1 && totemStone > -1)
        {
            Log.log((new StringBuffer()).append("totem color = ").append(totemStone).toString());
            // The totem fires before the scan, and clearing swapValid keeps the scan's first run
            // from arming a new one.
            activateTotem(activeTotem + 11);
            swapValid = false;
        }
        for(int i = 0; i < 8; i++)
        {
            for(int k = 0; k < 8; k++)
            {
                int j = 0;
                // A run starts only on an idle cell or one already carrying this clearTime, and
                // never on a block. Cells further along are compared by colour only, so a cell
                // mid-countdown can join a new run and have its timer reset.
                if((clearTimers[k][i] == 0 || clearTimers[k][i] == clearTime) && stoneTypes[k][i] != 7)
                    while(k + j <= 7 && stoneTypes[k][i] == stoneTypes[k + j][i])
                        j++;
                if(j >= 3)
                {
                    for(int l = 0; l < j; l++)
                    {
                        // Gems inside the run are collected for 5 points each. Other bonus codes
                        // fire through triggerBonus, which leaves chained cells alone.
                        if(bonusGrid[k + l][i] != 0)
                        {
                            if(bonusGrid[k + l][i] == -1)
                            {
                                score += 5;
                                gemsCollected++;
                                bonusGrid[k + l][i] = 0;
                            } else
                            {
                                triggerBonus(k + l, i, j);
                            }
                        }
                        // A chained cell keeps its stone: the chain becomes 101 and is turned into
                        // 0 after the scan. If a second run reaches it in the same pass,
                        // triggerBonus zeroes the 101 and the cell is marked like any other.
                        if(bonusGrid[k + l][i] != 100)
                            clearTimers[k + l][i] = clearTime;
                        else
                            bonusGrid[k + l][i] = 101;
                    }

                    // Outside frenzy the meter gains 100 per cell beyond two (3 → 100, 5 → 300).
                    // In frenzy the sand gain is 8 per extra cell, halved when bonusFlag is set,
                    // then cut to four fifths per completed cycle with rounding down. A run of
                    // three after two cycles gives 8 → 6 → 4.
                    if(frenzyMode == 0)
                    {
                        frenzyMeter += 100 * (j - 2);
                    } else
                    {
                        int i1 = (10 * (j - 2) * 4) / 5 / (bonusFlag != 0 ? 2 : 1);
                        for(int i2 = 0; i2 < frenzyCycles; i2++)
                            i1 = (i1 * 4) / 5;

                        starSand += i1;
                    }
                    // Base score is 10 per cell beyond two: 10 for three, 30 for five.
                    score += (j - 2) * 10;
                    cleared += j;
                    // First run after a swap: the armed colour, or the colour found by the check
                    // above, fires the totem. Any other colour arms itself if its totem has a
                    // star, and otherwise disarms. swapValid then stays false for the rest of the
                    // pass.
                    if(swapValid)
                        if(activeTotem != -1 && activeTotem == stoneTypes[k][i] || totemStone == stoneTypes[k][i])
                        {
                            Log.log("totem Action");
                            activateTotem(activeTotem + 11);
                            swapValid = false;
                        } else
                        {
                            Log.log("totem Generation");
                            totemPhase = 0;
                            swapValid = false;
                            // Colour c arms only if totemLevels[c + 9] is above zero; colour 2
                            // needs totem 11.
                            activeTotem = getTotemLevel((stoneTypes[k][i] + 11) - 2) <= 0 ? -1 : stoneTypes[k][i];
                            Log.log("generated");
                            if(activeTotem != -1)
                                Log.log((new StringBuffer()).append("Totem ").append(activeTotem).toString());
                        }
                    if(j > 3)
                        generateBonus(j);
                }
                // Vertical runs follow the same rules as horizontal ones, counting downward from
                // (k, i).
                j = 0;
                if((clearTimers[k][i] == 0 || clearTimers[k][i] == clearTime) && stoneTypes[k][i] != 7)
                    while(i + j <= 7 && stoneTypes[k][i] == stoneTypes[k][i + j])
                        j++;
                if(j >= 3)
                {
                    for(int k1 = 0; k1 < j; k1++)
                    {
                        if(bonusGrid[k][i + k1] != 0)
                        {
                            if(bonusGrid[k][i + k1] == -1)
                            {
                                score += 5;
                                gemsCollected++;
                                bonusGrid[k][i + k1] = 0;
                            } else
                            {
                                triggerBonus(k, i + k1, j);
                            }
                        }
                        if(bonusGrid[k][i + k1] != 100)
                            clearTimers[k][i + k1] = clearTime;
                        else
                            bonusGrid[k][i + k1] = 101;
                    }

                    if(frenzyMode == 0)
                    {
                        frenzyMeter += 100 * (j - 2);
                    } else
                    {
                        int j1 = (10 * (j - 2) * 4) / 5 / (bonusFlag != 0 ? 2 : 1);
                        for(int j2 = 0; j2 < frenzyCycles; j2++)
                            j1 = (j1 * 4) / 5;

                        starSand += j1;
                    }
                    score += (j - 2) * 10;
                    cleared += j;
                    if(swapValid)
                        if(activeTotem != -1 && activeTotem == stoneTypes[k][i] || totemStone == stoneTypes[k][i])
                        {
                            Log.log("totem Action");
                            activateTotem(activeTotem + 11);
                            swapValid = false;
                        } else
                        {
                            Log.log("totem Generation");
                            totemPhase = 0;
                            swapValid = false;
                            activeTotem = getTotemLevel((stoneTypes[k][i] + 11) - 2) <= 0 ? -1 : stoneTypes[k][i];
                            Log.log("generated");
                            if(activeTotem != -1)
                                Log.log((new StringBuffer()).append("Totem ").append(activeTotem).toString());
                        }
                    if(j > 3)
                        generateBonus(j);
                }
            }

        }

        // Chains broken in this pass become plain stones only now, so every run in the pass saw
        // them as 101.
        for(int j3 = 0; j3 < 8; j3++)
        {
            for(int k3 = 0; k3 < 8; k3++)
                if(bonusGrid[k3][j3] == 101)
                    bonusGrid[k3][j3] = 0;

        }

        if(frenzyMeter > 1000)
            frenzyMeter = 1000;
        if(starSand > 1000)
            starSand = 1000;
        return cleared;
    }

    /**
     * Scans from the bottom row up. Each empty cell takes the cell above it (colour, countdown and
     * bonus) and passes the emptiness upward, so one call moves every stone above a gap down one
     * row and leaves row 0 empty for refillTop. Returns true if any empty cell was seen. A single
     * gap at row 5: rows 0..4 move to 1..5, refillTop fills row 0, and the next call returns
     * false.
     */
    public final boolean dropStones()
    {
        boolean moved = false;
        for(int i = 7; i >= 0; i--)
        {
            for(int k = 0; k < 8; k++)
                if(clearTimers[k][i] == -1)
                {
                    if(i > 0)
                    {
                        stoneTypes[k][i] = stoneTypes[k][i - 1];
                        clearTimers[k][i] = clearTimers[k][i - 1];
                        clearTimers[k][i - 1] = -1;
                        bonusGrid[k][i] = bonusGrid[k][i - 1];
                        bonusGrid[k][i - 1] = 0;
                    }
                    moved = true;
                }

        }

        return moved;
    }

    /**
     * Gives each still-empty top-row cell a random stone, which may become a block or be chained,
     * and with addGems possibly a gem. The countdown returns to 0 so the cell counts as settled.
     */
    public final void refillTop(boolean addGems)
    {
        for(int i = 0; i < 8; i++)
            if(clearTimers[i][0] == -1)
            {
                bonusGrid[i][0] = 0;
                if(level < 3)
                    stoneTypes[i][0] = (byte)(nextRandom(1000) % 5);
                else
                if(level < 8)
                    stoneTypes[i][0] = (byte)(nextRandom(1000) % 6);
                else
                    stoneTypes[i][0] = (byte)(nextRandom(1000) % 7);
                int k;
                // Blocks appear from level 13 unless locked out. The roll succeeds on
                // nextRandom(1000) < 5, or above level 13 also on a 1 in 1000 * (level - 13) draw.
                // blockCount must stay below (level - 13) / 10 + 1, which allows 1 block through
                // level 22 and 2 from level 23.
                if(level >= 13 && specialsLocked == 0 && (k = ((level <= 13 || nextRandom(1000 * (level - 13)) != 0) && nextRandom(1000) >= 5 ? 0 : 1)) != 0 && blockCount < ((level - 13) / 10 + 1))
                {
                    stoneTypes[i][0] = 7;
                    blockCount++;
                }
                // Chains appear from level 5 on non-block stones, with chance 25 in 10000, or
                // above level 5 also 1 in 1000 * (level - 5). lockedCount must stay below (level -
                // 5) / 10 + 1, which allows 1 through level 14 and 2 from level 15.
                if(stoneTypes[i][0] != 7 && level >= 5 && (level > 5 && nextRandom(1000 * (level - 5)) == 0 || nextRandom(10000) < 25) && lockedCount < ((level - 5) / 10 + 1))
                {
                    bonusGrid[i][0] = 100;
                    lockedCount++;
                }
                clearTimers[i][0] = 0;
                // Gems are recounted for each filled cell, so the limits hold within one pass. A
                // cell gets a gem with chance one half only while fewer than maxGems are on the
                // board and collected plus on-board gems are below the goal. The roll sets the
                // bonus outright, so a chain chosen above is replaced by 0 or -1.
                if(addGems)
                {
                    gemsOnBoard = 0;
                    for(int j = 0; j < 8; j++)
                    {
                        for(int l = 0; l < 8; l++)
                            if(bonusGrid[l][j] < 0)
                                gemsOnBoard++;

                    }

                    gemsTotal = gemsOnBoard + gemsCollected;
                    maxGems = 4 + getTotemLevel(8);
                    if(gemsOnBoard < maxGems && gemsTotal < (level + 1) * 5 && stoneTypes[i][0] != 7)
                        bonusGrid[i][0] = (byte)(nextRandom(2) != 1 ? 0 : -1);
                }
            }

    }

    /**
     * Places one bonus code on a random cell that has no bonus, is not a block and is not
     * clearing; below level 1 nothing is placed. Runs of four choose a code by level. Longer runs
     * give code 4, or 4 or 7 from level 11, and on level 1 a longer run falls back to the
     * run-of-four choice.
     */
    public final void generateBonus(int length)
    {
        Log.log("generating bonus");
        if(level < 1)
            return;
        int col;
        int row;
        do
        {
            col = nextRandom(8);
            row = nextRandom(8);
        } while(bonusGrid[col][row] != 0 || stoneTypes[col][row] == 7 || clearTimers[col][row] != 0);
        int type;
        // Run-of-four codes widen with level: 2 below level 5; 2 or 3 evenly below 7; 2, 3 or 5
        // evenly at 7. From level 8, nextRandom(7) gives 2, 3 and 5 two chances in seven each and
        // 6 one in seven.
        if(length == 4)
        {
            if(level < 5)
                type = 2;
            else
            if(level < 7)
                type = nextRandom(2) != 1 ? 2 : 3;
            else
            if(level < 8)
            {
                switch(type = nextRandom(3))
                {
                case 0:
                    type = 2;
                    break;

                case 1:
                    type = 3;
                    break;

                case 2:
                    type = 5;
                    break;

                default:
                    break;
                }
            } else
            {
                switch(type = nextRandom(7))
                {
                case 0:
                case 1:
                    type = 2;
                    break;

                case 2:
                case 3:
                    type = 3;
                    break;

                case 4:
                case 5:
                    type = 5;
                    break;

                case 6:
                    type = 6;
                    break;

                default:
                    break;
                }
            }
        } else
        {
            // On level 1 (level 0 has already returned) a longer run is treated as a run of four.
            // The recursive call picks its own cell, and the one chosen above is not used.
            if(level < 2)
            {
                generateBonus(4);
                return;
            }
            if(level < 11)
                type = 4;
            else
                type = nextRandom(2) != 0 ? 7 : 4;
        }
        bonusGrid[col][row] = (byte)type;
        Log.log((new StringBuffer()).append("bonus generated at ").append(col).append(",").append(row).append(" - ").append(type).toString());
    }

    /**
     * Fires the bonus at (i, j); k is the run length, or a fixed 1 or 4 from callers. Off-board
     * cells and chains are ignored. The code is zeroed before its effect runs, so an area effect
     * that marks this same cell does not fire it again, while neighbours holding bonuses fire in
     * turn. Any nonzero code, gems included, adds 50 to the meter, or to star sand during frenzy.
     */
    public final void triggerBonus(int i, int j, int k)
    {
        if(i >= 0 && i <= 7 && j >= 0 && j <= 7)
        {
            int l;
            if((l = Math.abs(bonusGrid[i][j])) == 100)
                return;
            if(bonusGrid[i][j] < 0)
                gemsCollected++;
            bonusGrid[i][j] = 0;
            if(l > 0)
                if(frenzyMode == 0)
                    frenzyMeter += 50;
                else
                    starSand += 50;
            switch(l)
            {
            // TNT, scaled by totem 0. Level 0 clears a plus of five cells. Level 1 adds the
            // diagonals to make a 3x3 square. Level 2 adds the four cells two steps away. Level 3
            // adds the eight knight-move cells, giving a 5x5 area without its corners (21 cells).
            case 2:
                markCellForClear(i - 1, j);
                markCellForClear(i, j - 1);
                markCellForClear(i + 1, j);
                markCellForClear(i, j + 1);
                markCellForClear(i, j);
                if(getTotemLevel(l - 2) > 0)
                {
                    markCellForClear(i - 1, j - 1);
                    markCellForClear(i + 1, j - 1);
                    markCellForClear(i + 1, j + 1);
                    markCellForClear(i - 1, j + 1);
                    if(getTotemLevel(l - 2) > 1)
                    {
                        markCellForClear(i + 2, j);
                        markCellForClear(i - 2, j);
                        markCellForClear(i, j + 2);
                        markCellForClear(i, j - 2);
                        if(getTotemLevel(l - 2) > 2)
                        {
                            markCellForClear(i + 2, j - 1);
                            markCellForClear(i + 2, j + 1);
                            markCellForClear(i - 2, j - 1);
                            markCellForClear(i - 2, j + 1);
                            markCellForClear(i - 1, j - 2);
                            markCellForClear(i - 1, j + 2);
                            markCellForClear(i + 1, j + 2);
                            markCellForClear(i + 1, j - 2);
                        }
                    }
                }
                Log.log("bonus TNT");
                return;

            // LASER, scaled by totem 1. Level 0 clears the column from this cell up; level 1
            // clears only the row; level 2 the row plus the upward column; level 3 the row and the
            // whole column.
            case 3:
                if(getTotemLevel(l - 2) != 1)
                {
                    for(int j1 = j; j1 >= 0; j1--)
                        markCellForClear(i, j1);

                }
                if(getTotemLevel(l - 2) > 0)
                {
                    for(int k1 = 0; k1 < 8; k1++)
                        markCellForClear(k1, j);

                }
                if(getTotemLevel(l - 2) == 3)
                {
                    for(int l1 = j; l1 < 8; l1++)
                        markCellForClear(i, l1);

                }
                Log.log("bonus LASER");
                return;

            // LIGHTNING, scaled by totem 2: collects targets for the effect and switches to state
            // 3 until it finishes. Level 0 targets each same-coloured cell with chance one third.
            // Level 1 targets all of them. Level 2 also targets every block. Level 3 also adds the
            // eight neighbours of this cell.
            case 4:
                {
                    byte byte0 = stoneTypes[i][j];
                    lightning = new LightningEffect(this, i, j, bonusSprites[2].image, 4);
                    for(int i1 = 0; i1 < 8; i1++)
                    {
                        for(int i2 = 0; i2 < 8; i2++)
                            if(getTotemLevel(l - 2) == 0)
                            {
                                if(stoneTypes[i2][i1] == byte0 && nextRandom(3) == 0)
                                    lightning.addTarget(i2, i1);
                            } else
                            {
                                if(stoneTypes[i2][i1] == byte0)
                                    lightning.addTarget(i2, i1);
                                if(getTotemLevel(l - 2) > 1 && stoneTypes[i2][i1] == 7)
                                    lightning.addTarget(i2, i1);
                                if(getTotemLevel(l - 2) == 3)
                                {
                                    lightning.addTarget(i - 1, j);
                                    lightning.addTarget(i, j - 1);
                                    lightning.addTarget(i + 1, j);
                                    lightning.addTarget(i, j + 1);
                                    lightning.addTarget(i - 1, j - 1);
                                    lightning.addTarget(i + 1, j - 1);
                                    lightning.addTarget(i + 1, j + 1);
                                    lightning.addTarget(i - 1, j + 1);
                                }
                            }

                    }

                    stateTimer = 0;
                    state = 3;
                    Log.log("bonus LIGHTNING");
                    return;
                }

            // TIME: adds computeTimeBonus, which is 10000 plus 5000 per level of totem 3.
            case 5:
                timeLeft += computeTimeBonus();
                Log.log("bonus TIME");
                return;

            // SCORE: adds k times computeScoreMultiplier, doubled when doubleScore is set. A run
            // of 5 with totem 4 at level 1 adds 25.
            case 6:
                if(doubleScore)
                    score += 2 * k * computeScoreMultiplier();
                else
                    score += k * computeScoreMultiplier();
                Log.log("bonus SCORE");
                return;

            // Hint bonus: marks every available swap and starts the hint timer if none is showing.
            case 7:
                findHints(false);
                break;

            default:
                break;
            }
            return;
        }
    }

    /**
     * Level time: 240000 plus 30000 per level of totem 6, plus a further 30000 once any level is
     * bought. Level 1 gives 300000.
     */
    public final int computeLevelTime()
    {
        int i;
        if((i = 240000 + getTotemLevel(6) * 30000) > 240000)
            i += 30000;
        return i;
    }

    public final int computeTimeBonus()
    {
        return 10000 + getTotemLevel(3) * 5000;
    }

    /**
     * Score bonus multiplier by totem 4 level: 3, 5, 7 and 10 for levels 0..3; any other level
     * returns 1.
     */
    public final int computeScoreMultiplier()
    {
        switch(getTotemLevel(4))
        {
        case 0:
            return 3;

        case 1:
            return 5;

        case 2:
            return 7;

        case 3:
            return 10;
        }
        return 1;
    }

    /**
     * Collected gems plus those still on the board.
     */
    private int countGems()
    {
        int count = gemsCollected;
        for(int j = 0; j < 8; j++)
        {
            for(int k = 0; k < 8; k++)
                if(bonusGrid[k][j] < 0)
                    count++;

        }

        return count;
    }

    /**
     * Puts up to count new gems on random free cells (no bonus, not a block). The number is
     * limited by the room left under maxGems and by countGems(). Case 13 calls it right after
     * collecting every on-board gem: with totem 8 at 0 and 3 gems collected in total,
     * placeRandomGems(5) places min(5, 4, 3) = 3.
     */
    private void placeRandomGems(int count)
    {
        int j = 0;
        gemsOnBoard = 0;
        for(int k = 0; k < 8; k++)
        {
            for(int l = 0; l < 8; l++)
                if(bonusGrid[l][k] < 0)
                    gemsOnBoard++;

        }

        gemsTotal = gemsOnBoard + gemsCollected;
        maxGems = 4 + getTotemLevel(8);
        maxGems -= gemsOnBoard;
        // When the room left is zero or negative, no gem is placed.
        for(int i1 = Math.min(Math.min(count, maxGems), countGems()); j < i1;)
        {
            int j1 = nextRandom(8);
            int k1 = nextRandom(8);
            if(bonusGrid[j1][k1] == 0 && stoneTypes[j1][k1] != 7)
            {
                bonusGrid[j1][k1] = -1;
                gemsOnBoard++;
                j++;
            }
        }

    }

    /**
     * Fires the totem for case i = stone colour + 11, with strength totemLevels[i - 2] (totems
     * 9..15). activeTotem is cleared first. A level that rearms sets it back to the colour and
     * advances totemPhase, so the next matching swap fires the stronger phase. Area effects call
     * triggerBonus, then markCellForClear, then zero the code, so each bonus fires once and
     * chained stones only lose their chain.
     */
    public final void activateTotem(int i)
    {
        Log.log("totem start");
        Log.log((new StringBuffer()).append("totem number ").append(i).toString());
        activeTotem = -1;
        switch(i)
        {
        // Case 11 (totem 9) always clears six random cells, then by level: two 2x2 squares (1);
        // four (2); two, then two more plus two plus-shapes on the rearmed phase (3); four
        // plus-shapes on every firing, always rearming (4).
        case 11:
            for(int j = 0; j < 6; j++)
            {
                int k = nextRandom(8);
                int i1 = nextRandom(8);
                triggerBonus(k, i1, 1);
                markCellForClear(k, i1);
                bonusGrid[k][i1] = 0;
            }

            switch(getTotemLevel(i - 2))
            {
            case 1:
                for(int l = 0; l < 2; l++)
                {
                    // nextRandom(7) keeps a square's +1 cells on the board, and nextRandom(6) + 1
                    // below keeps a plus's ±1 cells on it.
                    int j1 = nextRandom(7);
                    int k2 = nextRandom(7);
                    triggerBonus(j1, k2, 1);
                    markCellForClear(j1, k2);
                    bonusGrid[j1][k2] = 0;
                    triggerBonus(j1 + 1, k2, 1);
                    markCellForClear(j1 + 1, k2);
                    bonusGrid[j1 + 1][k2] = 0;
                    triggerBonus(j1, k2 + 1, 1);
                    markCellForClear(j1, k2 + 1);
                    bonusGrid[j1][k2 + 1] = 0;
                    triggerBonus(j1 + 1, k2 + 1, 1);
                    markCellForClear(j1 + 1, k2 + 1);
                    bonusGrid[j1 + 1][k2 + 1] = 0;
                }

                totemPhase = 0;
                break;

            case 2:
                for(int i1 = 0; i1 < 4; i1++)
                {
                    int k1 = nextRandom(7);
                    int l2 = nextRandom(7);
                    triggerBonus(k1, l2, 1);
                    markCellForClear(k1, l2);
                    bonusGrid[k1][l2] = 0;
                    triggerBonus(k1 + 1, l2, 1);
                    markCellForClear(k1 + 1, l2);
                    bonusGrid[k1 + 1][l2] = 0;
                    triggerBonus(k1, l2 + 1, 1);
                    markCellForClear(k1, l2 + 1);
                    bonusGrid[k1][l2 + 1] = 0;
                    triggerBonus(k1 + 1, l2 + 1, 1);
                    markCellForClear(k1 + 1, l2 + 1);
                    bonusGrid[k1 + 1][l2 + 1] = 0;
                }

                totemPhase = 0;
                break;

            case 3:
                if(totemPhase == 0)
                {
                    for(int j2 = 0; j2 < 2; j2++)
                    {
                        int l2 = nextRandom(7);
                        int i4 = nextRandom(7);
                        triggerBonus(l2, i4, 1);
                        markCellForClear(l2, i4);
                        bonusGrid[l2][i4] = 0;
                        triggerBonus(l2 + 1, i4, 1);
                        markCellForClear(l2 + 1, i4);
                        bonusGrid[l2 + 1][i4] = 0;
                        triggerBonus(l2, i4 + 1, 1);
                        markCellForClear(l2, i4 + 1);
                        bonusGrid[l2][i4 + 1] = 0;
                        triggerBonus(l2 + 1, i4 + 1, 1);
                        markCellForClear(l2 + 1, i4 + 1);
                        bonusGrid[l2 + 1][i4 + 1] = 0;
                    }

                    activeTotem = i - 11;
                    totemPhase++;
                } else
                {
                    for(int k2 = 0; k2 < 2; k2++)
                    {
                        int i3 = nextRandom(7);
                        int j4 = nextRandom(7);
                        triggerBonus(i3, j4, 1);
                        markCellForClear(i3, j4);
                        bonusGrid[i3][j4] = 0;
                        triggerBonus(i3 + 1, j4, 1);
                        markCellForClear(i3 + 1, j4);
                        bonusGrid[i3 + 1][j4] = 0;
                        triggerBonus(i3, j4 + 1, 1);
                        markCellForClear(i3, j4 + 1);
                        bonusGrid[i3][j4 + 1] = 0;
                        triggerBonus(i3 + 1, j4 + 1, 1);
                        markCellForClear(i3 + 1, j4 + 1);
                        bonusGrid[i3 + 1][j4 + 1] = 0;
                    }

                    for(int l3 = 0; l3 < 2; l3++)
                    {
                        int i5 = nextRandom(6) + 1;
                        int k5 = nextRandom(6) + 1;
                        triggerBonus(i5, k5, 1);
                        markCellForClear(i5, k5);
                        bonusGrid[i5][k5] = 0;
                        triggerBonus(i5, k5 - 1, 1);
                        markCellForClear(i5, k5 - 1);
                        bonusGrid[i5][k5 - 1] = 0;
                        triggerBonus(i5, k5 + 1, 1);
                        markCellForClear(i5, k5 + 1);
                        bonusGrid[i5][k5 + 1] = 0;
                        triggerBonus(i5 + 1, k5, 1);
                        markCellForClear(i5 + 1, k5);
                        bonusGrid[i5 + 1][k5] = 0;
                        triggerBonus(i5 - 1, k5, 1);
                        markCellForClear(i5 - 1, k5);
                        bonusGrid[i5 - 1][k5] = 0;
                    }

                    totemPhase = 0;
                }
                break;

            case 4:
                for(int k3 = 0; k3 < 4; k3++)
                {
                    int j5 = nextRandom(6) + 1;
                    int l5 = nextRandom(6) + 1;
                    triggerBonus(j5, l5, 1);
                    markCellForClear(j5, l5);
                    bonusGrid[j5][l5] = 0;
                    triggerBonus(j5, l5 - 1, 1);
                    markCellForClear(j5, l5 - 1);
                    bonusGrid[j5][l5 - 1] = 0;
                    triggerBonus(j5, l5 + 1, 1);
                    markCellForClear(j5, l5 + 1);
                    bonusGrid[j5][l5 + 1] = 0;
                    triggerBonus(j5 + 1, l5, 1);
                    markCellForClear(j5 + 1, l5);
                    bonusGrid[j5 + 1][l5] = 0;
                    triggerBonus(j5 - 1, l5, 1);
                    markCellForClear(j5 - 1, l5);
                    bonusGrid[j5 - 1][l5] = 0;
                }

                activeTotem = i - 11;
                totemPhase++;
                break;

            default:
                break;
            }
            break;

        // Case 12 (totem 10) clears every block. At level 2 it also locks out new blocks, but only
        // when totemPhase is already 1. At level 3 the first phase also clears each block's four
        // neighbours and rearms, and the second phase locks out new blocks through specialsLocked.
        case 12:
            switch(getTotemLevel(i - 2))
            {
            case 1:
                for(int j1 = 0; j1 < 8; j1++)
                {
                    for(int k3 = 0; k3 < 8; k3++)
                        if(stoneTypes[j1][k3] == 7)
                            markCellForClear(j1, k3);

                }

                totemPhase = 0;
                break;

            case 2:
                for(int k1 = 0; k1 < 8; k1++)
                {
                    for(int l3 = 0; l3 < 8; l3++)
                        if(stoneTypes[k1][l3] == 7)
                            markCellForClear(k1, l3);

                }

                if(totemPhase == 1)
                {
                    specialsLocked = 1;
                    totemPhase = 0;
                }
                break;

            case 3:
                if(totemPhase == 0)
                {
                    for(int l1 = 0; l1 < 8; l1++)
                    {
                        for(int i4 = 0; i4 < 8; i4++)
                            if(stoneTypes[l1][i4] == 7)
                            {
                                markCellForClear(l1, i4);
                                markCellForClear(l1 + 1, i4);
                                markCellForClear(l1, i4 + 1);
                                markCellForClear(l1 - 1, i4);
                                markCellForClear(l1, i4 - 1);
                            }

                    }

                    activeTotem = i - 11;
                    totemPhase++;
                } else
                {
                    for(int i2 = 0; i2 < 8; i2++)
                    {
                        for(int j4 = 0; j4 < 8; j4++)
                            if(stoneTypes[i2][j4] == 7)
                                markCellForClear(i2, j4);

                    }

                    specialsLocked = 1;
                    totemPhase = 0;
                }
                break;

            default:
                break;
            }
            break;

        // Case 13 (totem 11) collects every gem on the board for 5 points each, then refills gems
        // by level: 5 (level 2), 6 then 8 (level 3), 10 then 12 (level 4). The second phase of
        // levels 3 and 4 also unchains every chained stone.
        case 13:
            switch(getTotemLevel(i - 2))
            {
            case 1:
                for(int j3 = 0; j3 < 8; j3++)
                {
                    for(int k4 = 0; k4 < 8; k4++)
                        if(bonusGrid[k4][j3] < 0)
                        {
                            score += 5;
                            gemsCollected++;
                            bonusGrid[k4][j3] = 0;
                        }

                }

                totemPhase = 0;
                break;

            case 2:
                for(int k3 = 0; k3 < 8; k3++)
                {
                    for(int l4 = 0; l4 < 8; l4++)
                        if(bonusGrid[l4][k3] < 0)
                        {
                            score += 5;
                            gemsCollected++;
                            bonusGrid[l4][k3] = 0;
                        }

                }

                totemPhase = 0;
                placeRandomGems(5);
                break;

            case 3:
                for(int l3 = 0; l3 < 8; l3++)
                {
                    for(int i5 = 0; i5 < 8; i5++)
                        if(bonusGrid[i5][l3] < 0)
                        {
                            score += 5;
                            gemsCollected++;
                            bonusGrid[i5][l3] = 0;
                        }

                }

                if(totemPhase == 0)
                {
                    placeRandomGems(6);
                    activeTotem = i - 11;
                    totemPhase++;
                } else
                {
                    placeRandomGems(8);
                    for(int l4 = 0; l4 < 8; l4++)
                    {
                        for(int l5 = 0; l5 < 8; l5++)
                            if(Math.abs(bonusGrid[l4][l5]) == 100)
                                markCellForClear(l4, l5);

                    }

                    totemPhase = 0;
                }
                break;

            case 4:
                for(int i4 = 0; i4 < 8; i4++)
                {
                    for(int i5 = 0; i5 < 8; i5++)
                        if(bonusGrid[i5][i4] < 0)
                        {
                            score += 5;
                            gemsCollected++;
                            bonusGrid[i5][i4] = 0;
                        }

                }

                if(totemPhase == 0)
                {
                    placeRandomGems(10);
                    activeTotem = i - 11;
                    totemPhase++;
                } else
                {
                    placeRandomGems(12);
                    for(int j5 = 0; j5 < 8; j5++)
                    {
                        for(int i6 = 0; i6 < 8; i6++)
                            if(Math.abs(bonusGrid[j5][i6]) == 100)
                                markCellForClear(j5, i6);

                    }

                    totemPhase = 0;
                }
                break;

            default:
                break;
            }
            break;

        // Case 14 (totem 12) adds time by level: 30000; 45000; 45000 then 60000; or 60000 then
        // 90000.
        case 14:
            switch(getTotemLevel(i - 2))
            {
            case 1:
                timeLeft += 30000;
                totemPhase = 0;
                break;

            case 2:
                timeLeft += 45000;
                totemPhase = 0;
                break;

            case 3:
                if(totemPhase == 0)
                {
                    timeLeft += 45000;
                    activeTotem = i - 11;
                    totemPhase++;
                } else
                {
                    timeLeft += 60000;
                    totemPhase = 0;
                }
                break;

            case 4:
                if(totemPhase == 0)
                {
                    timeLeft += 60000;
                    activeTotem = i - 11;
                    totemPhase++;
                } else
                {
                    timeLeft += 90000;
                    totemPhase = 0;
                }
                break;

            default:
                break;
            }
            break;

        // Case 15 (totem 13) recolours random cells to one random colour 0..6, skipping cells of
        // colour 4 and of the colour under the cursor. It stops at the target count (6, 9, 10/12
        // or 11/15 by level and phase) or after 64 draws. A recoloured cell can be drawn and
        // counted again.
        case 15:
            {
                // l4 is the new colour and byte2 the protected colour under the cursor; k6 counts
                // recolours and i7 limits the draws to 64.
                int l4 = nextRandom(7);
                byte byte2 = stoneTypes[cursorCol][cursorRow];
                int k6 = 0;
                int i7 = 64;
                switch(getTotemLevel(i - 2))
                {
                case 1:
                    for(; k6 < 6 && i7 > 0; i7--)
                    {
                        int l7 = nextRandom(8);
                        int j8 = nextRandom(8);
                        if(stoneTypes[l7][j8] != 4 && stoneTypes[l7][j8] != byte2)
                        {
                            stoneTypes[l7][j8] = (byte)l4;
                            k6++;
                        }
                    }

                    totemPhase = 0;
                    break;

                case 2:
                    for(; k6 < 9 && i7 > 0; i7--)
                    {
                        int i8 = nextRandom(8);
                        int k8 = nextRandom(8);
                        if(stoneTypes[i8][k8] != 4 && stoneTypes[i8][k8] != byte2)
                        {
                            stoneTypes[i8][k8] = (byte)l4;
                            k6++;
                        }
                    }

                    totemPhase = 0;
                    break;

                case 3:
                    if(totemPhase == 0)
                    {
                        for(; k6 < 10 && i7 > 0; i7--)
                        {
                            int j8 = nextRandom(8);
                            int l8 = nextRandom(8);
                            if(stoneTypes[j8][l8] != 4 && stoneTypes[j8][l8] != byte2)
                            {
                                stoneTypes[j8][l8] = (byte)l4;
                                k6++;
                            }
                        }

                        activeTotem = i - 11;
                        totemPhase++;
                    } else
                    {
                        for(; k6 < 12 && i7 > 0; i7--)
                        {
                            int k8 = nextRandom(8);
                            int i9 = nextRandom(8);
                            if(stoneTypes[k8][i9] != 4 && stoneTypes[k8][i9] != byte2)
                            {
                                stoneTypes[k8][i9] = (byte)l4;
                                k6++;
                            }
                        }

                        totemPhase = 0;
                    }
                    break;

                case 4:
                    if(totemPhase == 0)
                    {
                        for(; k6 < 11 && i7 > 0; i7--)
                        {
                            int l8 = nextRandom(8);
                            int j9 = nextRandom(8);
                            if(stoneTypes[l8][j9] != 4 && stoneTypes[l8][j9] != byte2)
                            {
                                stoneTypes[l8][j9] = (byte)l4;
                                k6++;
                            }
                        }

                        activeTotem = i - 11;
                        totemPhase++;
                    } else
                    {
                        for(; k6 < 15 && i7 > 0; i7--)
                        {
                            int i9 = nextRandom(8);
                            int k9 = nextRandom(8);
                            if(stoneTypes[i9][k9] != 4 && stoneTypes[i9][k9] != byte2)
                            {
                                stoneTypes[i9][k9] = (byte)l4;
                                k6++;
                            }
                        }

                        totemPhase = 0;
                    }
                    break;

                default:
                    break;
                }
                break;
            }

        // Case 16 (totem 14) adds 1000 or 1500 points. Levels 3 and 4 add 2000/2500 or 2500/3000
        // and also start frenzy at once with an empty meter.
        case 16:
            switch(getTotemLevel(i - 2))
            {
            case 1:
                score += 1000;
                totemPhase = 0;
                break;

            case 2:
                score += 1500;
                totemPhase = 0;
                break;

            case 3:
                if(totemPhase == 0)
                {
                    score += 2000;
                    frenzyMode = 1;
                    frenzyMeter = 0;
                    activeTotem = i - 11;
                    totemPhase++;
                } else
                {
                    score += 2500;
                    frenzyMode = 1;
                    frenzyMeter = 0;
                    totemPhase = 0;
                }
                break;

            case 4:
                if(totemPhase == 0)
                {
                    score += 2500;
                    frenzyMode = 1;
                    frenzyMeter = 0;
                    activeTotem = i - 11;
                    totemPhase++;
                } else
                {
                    score += 3000;
                    frenzyMode = 1;
                    frenzyMeter = 0;
                    totemPhase = 0;
                }
                break;

            default:
                break;
            }
            break;

        // Case 17 (totem 15) spawns bonuses through generateBonus: one or two run-of-four bonuses.
        // Level 3 gives two, then one run-of-four plus one run-of-five. Level 4 gives one of each
        // on every firing, without rearming.
        case 17:
            switch(getTotemLevel(i - 2))
            {
            case 1:
                generateBonus(4);
                totemPhase = 0;
                break;

            case 2:
                generateBonus(4);
                generateBonus(4);
                totemPhase = 0;
                break;

            case 3:
                if(totemPhase == 0)
                {
                    generateBonus(4);
                    generateBonus(4);
                    activeTotem = i - 11;
                    totemPhase++;
                } else
                {
                    generateBonus(4);
                    generateBonus(5);
                    totemPhase = 0;
                }
                break;

            case 4:
                generateBonus(4);
                generateBonus(5);
                totemPhase = 0;
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        Log.log("totem finish");
    }

    /**
     * True when (col, row) is on the board, holds the given colour and is not chained; codes of
     * 100 and 101 are both excluded, while gems and other bonuses count. Off-board positions
     * return false, so pattern checks near the edges need no bounds tests.
     */
    public final boolean isStoneAt(int col, int row, byte type)
    {
        if(col >= 0 && col <= 7 && row >= 0 && row <= 7 && stoneTypes[col][row] == type && bonusGrid[col][row] < 100)
            return true;
        else
            return false;
    }

    /**
     * Stars spent across all 16 totems; the shop header shows free stars over this total plus the
     * free ones.
     */
    public final int getTotalStars()
    {
        int total = 0;
        for(int j = 0; j < 16; j++)
            total += totemLevels[j];

        return total;
    }

    /**
     * True while any cell is still counting down, because the board has not settled. Otherwise
     * each non-block, unchained cell is tested against 16 placements of two same-coloured cells
     * that one adjacent swap would complete into a line of three. Matching stones at (k, i+2) and
     * (k, i+3), for example, mean moving this stone down one row forms a vertical three.
     */
    public final boolean hasValidMove()
    {
        for(int i = 0; i < 8; i++)
        {
            for(int k = 0; k < 8; k++)
            {
                if(clearTimers[k][i] > 0)
                    return true;
                if(stoneTypes[k][i] == 7 || bonusGrid[k][i] == 100)
                    continue;
                byte byte0 = stoneTypes[k][i];
                if(isStoneAt(k, i + 2, byte0) && isStoneAt(k, i + 3, byte0))
                    return true;
                if(isStoneAt(k, i + 1, byte0) && isStoneAt(k, i + 3, byte0))
                    return true;
                if(isStoneAt(k + 1, i, byte0) && isStoneAt(k + 3, i, byte0))
                    return true;
                if(isStoneAt(k + 2, i, byte0) && isStoneAt(k + 3, i, byte0))
                    return true;
                if(isStoneAt(k + 1, i, byte0) && isStoneAt(k + 2, i + 1, byte0))
                    return true;
                if(isStoneAt(k - 2, i + 1, byte0) && isStoneAt(k - 1, i + 1, byte0))
                    return true;
                if(isStoneAt(k - 1, i + 1, byte0) && isStoneAt(k + 1, i, byte0))
                    return true;
                if(isStoneAt(k + 1, i + 1, byte0) && isStoneAt(k + 2, i + 1, byte0))
                    return true;
                if(isStoneAt(k + 1, i + 1, byte0) && isStoneAt(k + 1, i + 2, byte0))
                    return true;
                if(isStoneAt(k - 1, i + 1, byte0) && isStoneAt(k - 1, i + 2, byte0))
                    return true;
                if(isStoneAt(k, i + 1, byte0) && isStoneAt(k + 1, i + 2, byte0))
                    return true;
                if(isStoneAt(k, i + 1, byte0) && isStoneAt(k - 1, i + 2, byte0))
                    return true;
                if(isStoneAt(k + 1, i + 1, byte0) && isStoneAt(k + 2, i, byte0))
                    return true;
                if(isStoneAt(k - 1, i + 1, byte0) && isStoneAt(k + 1, i + 1, byte0))
                    return true;
                if(isStoneAt(k - 1, i + 1, byte0) && isStoneAt(k, i + 2, byte0))
                    return true;
                if(isStoneAt(k + 1, i + 1, byte0) && isStoneAt(k, i + 2, byte0))
                    return true;
            }

        }

        return false;
    }

    /**
     * Flags both cells of one suggested swap and records that a suggestion was found.
     */
    private void markHint(int col, int row, int otherCol, int otherRow)
    {
        hintMarks[col][row] = 1;
        hintMarks[otherCol][otherRow] = 1;
        hintFound = true;
    }

    /**
     * Uses the same 16 placements as hasValidMove and marks the two cells to swap for each one
     * found. With firstOnly it stops after the first cell that produced a mark, though that cell's
     * other placements may add more pairs. The display timer starts only when no hint is showing,
     * at 20000 plus 5000 per totem 5 level; an active hint is re-marked without being extended.
     */
    public final void findHints(boolean firstOnly)
    {
        hintFound = false;
        for(int i = 0; i < 8; i++)
        {
            for(int k = 0; k < 8; k++)
                hintMarks[k][i] = 0;

        }

        for(int j = 0; j < 8; j++)
        {
            for(int l = 0; l < 8; l++)
            {
                if(stoneTypes[l][j] != 7 && bonusGrid[l][j] != 100)
                {
                    byte byte0 = stoneTypes[l][j];
                    // Stones at (l, j+2) and (l, j+3): swapping (l, j) with (l, j+1) completes the
                    // column.
                    if(isStoneAt(l, j + 2, byte0) && isStoneAt(l, j + 3, byte0))
                        markHint(l, j, l, j + 1);
                    if(isStoneAt(l, j + 1, byte0) && isStoneAt(l, j + 3, byte0))
                        markHint(l, j + 2, l, j + 3);
                    if(isStoneAt(l + 1, j, byte0) && isStoneAt(l + 3, j, byte0))
                        markHint(l + 2, j, l + 3, j);
                    if(isStoneAt(l + 2, j, byte0) && isStoneAt(l + 3, j, byte0))
                        markHint(l, j, l + 1, j);
                    if(isStoneAt(l + 1, j, byte0) && isStoneAt(l + 2, j + 1, byte0))
                        markHint(l + 2, j, l + 2, j + 1);
                    if(isStoneAt(l - 2, j + 1, byte0) && isStoneAt(l - 1, j + 1, byte0))
                        markHint(l, j, l, j + 1);
                    if(isStoneAt(l - 1, j + 1, byte0) && isStoneAt(l + 1, j, byte0))
                        markHint(l - 1, j, l - 1, j + 1);
                    if(isStoneAt(l + 1, j + 1, byte0) && isStoneAt(l + 2, j + 1, byte0))
                        markHint(l, j, l, j + 1);
                    if(isStoneAt(l + 1, j + 1, byte0) && isStoneAt(l + 1, j + 2, byte0))
                        markHint(l, j, l + 1, j);
                    if(isStoneAt(l - 1, j + 1, byte0) && isStoneAt(l - 1, j + 2, byte0))
                        markHint(l, j, l - 1, j);
                    if(isStoneAt(l, j + 1, byte0) && isStoneAt(l + 1, j + 2, byte0))
                        markHint(l, j + 2, l + 1, j + 2);
                    if(isStoneAt(l, j + 1, byte0) && isStoneAt(l - 1, j + 2, byte0))
                        markHint(l - 1, j + 2, l, j + 2);
                    if(isStoneAt(l + 1, j + 1, byte0) && isStoneAt(l + 2, j, byte0))
                        markHint(l + 1, j, l + 1, j + 1);
                    if(isStoneAt(l - 1, j + 1, byte0) && isStoneAt(l + 1, j + 1, byte0))
                        markHint(l, j, l, j + 1);
                    if(isStoneAt(l - 1, j + 1, byte0) && isStoneAt(l, j + 2, byte0))
                        markHint(l - 1, j + 1, l, j + 1);
                    if(isStoneAt(l + 1, j + 1, byte0) && isStoneAt(l, j + 2, byte0))
                        markHint(l, j + 1, l + 1, j + 1);
                }
                if(hintFound && firstOnly)
                    break;
            }

            if(hintFound && firstOnly)
                break;
        }

        if(hintTimer == 0L)
            hintTimer += 20000 + getTotemLevel(5) * 5000;
    }

    /**
     * Queues a cell for clearing with countdown 8, firing any bonus on it first so bonuses chain.
     * A chained cell (100 or 101) only loses its chain and keeps its stone. Off-board positions
     * are ignored, so area effects may pass cells beyond the edge.
     */
    public final void markCellForClear(int col, int row)
    {
        if(col < 0 || col >= 8)
            return;
        if(row < 0 || row >= 8)
            return;
        if(Math.abs(bonusGrid[col][row]) >= 100)
        {
            bonusGrid[col][row] = 0;
        } else
        {
            if(bonusGrid[col][row] != 0)
                triggerBonus(col, row, 4);
            clearTimers[col][row] = 8;
        }
    }

    /**
     * -1 leaves the state unchanged.
     */
    public final void setState(int newState)
    {
        if(newState != -1)
            state = newState;
    }

    /**
     * Loads a resource image after a garbage collection. When creation throws, it logs the path
     * and the exception and returns null.
     */
    public static final Image loadImage(String path)
    {
        try
        {
            System.gc();
            return Image.createImage(path);
        }
        catch(Exception exception)
        {
            Log.log((new StringBuffer()).append("Error loading [").append(path).append("] = ").append(exception).toString());
        }
        return null;
    }


}
