/*
 * Holds the game's static tables: screen and tile-grid metrics, menu and dialogue strings, frame
 * rectangles and anchors for hero sprites and items, byte rows in animationScripts and
 * collisionMap, and a sine table. Two routines draw from these tables. Each takes a row of a draw
 * table and reads four-byte groups of {image, frame, anchorX, anchorY}. It looks up the frame's
 * source rectangle in the matching frame table, clips g to that rectangle on screen, and draws the
 * whole sheet from GameCanvas offset so only the frame shows. Nokia DirectGraphics mirrors it when
 * needed.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class GameData {
    // Canvas dimensions
    public static int screenWidth = 176;
    /**
     * These two are not final, but the metrics below are computed once at class initialization, so
     * assigning new sizes later leaves them at their 176 by 208 results.
     */
    public static int screenHeight = 208;

    // View area and tile grid metrics derived from the canvas size
    public static final int viewWidth = screenWidth;
    /**
     * With the default height this is 187, so hudHeight is 21; drawItemFrames treats y from 21 to
     * 207 as the view, so the reserved strip lies above it.
     */
    public static final int viewHeight = screenHeight - 21;
    /**
     * Half the width left beside the view, 0 by default; drawItemFrames uses it as the view's left
     * edge.
     */
    public static final int offsetX = (screenWidth - viewWidth) >> 1;
    public static final int hudHeight = screenHeight - viewHeight;
    /**
     * One more column than fit across the view plus 16 pixels: (176 + 16) / 24 + 1 = 9; tileRows
     * likewise gives (187 + 8) / 24 + 1 = 9.
     */
    public static final int tileColumns = (viewWidth + 16) / 24 + 1;
    public static final int tileRows = (viewHeight + 8) / 24 + 1;
    /**
     * Fixed point with 8 fraction bits: (192 << 8) / 24 = 2048, exactly 8.0, while tileStepY is
     * (195 << 8) / 24 = 2080, about 8.125, keeping the fraction that the integer division in
     * tileRows drops.
     */
    public static final int tileStepX = ((viewWidth + 16) << 8) / 24;
    public static final int tileStepY = ((viewHeight + 8) << 8) / 24;
    /**
     * 9 * 24 = 216 pixels each way, more than the 176 by 187 view.
     */
    public static final int tileMapWidth = tileColumns * 24;
    public static final int tileMapHeight = tileRows * 24;

    public static int currentLevel = 1;
    /**
     * Strings are picked by position, so inserting one shifts the index of every later entry;
     * several hold segments separated by '|'.
     */
    public static String[] menuLabels = new String[]{
        "开始游戏",
        "继续游戏",
        "游戏帮助",
        "游戏设置",
        "关于",
        "退出",
        "游戏介绍:|暂无|游戏规则:|暂无|操作方法:|暂无",
        "开发商 : 示例科技|示例团队",
        "发行商 : |",
        "声音 : 开",
        "声音 : 关",
        "回主菜单",
        "退出游戏",
        "继续挑战",
        "载入中,请稍候",
        "游戏结束|感谢试玩，正式版即将发行，敬请期待。",
        "拦月池",
        "观星台",
        "阳羡道",
        "指南宫",
        "太和宫",
        "文昌宫",
        "玉虚宫",
        "紫宸殿",
        "朔月殿",
        "三清殿",
        "通天塔"
    };
    /**
     * Null until initLevelFlags runs with an index below 3.
     */
    public static int[] levelFlags;
    /**
     * 81 entries, every value from 0 to 5.
     */
    public static final byte[] tileAttributes = new byte[]{
        0, 1, 2, 0, 0, 0, 0, 0, 0, 0,
        5, 0, 0, 5, 0, 0, 1, 0, 0, 0,
        0, 0, 3, 0, 3, 0, 0, 0, 1, 0,
        0, 4, 0, 0, 4, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 4, 0, 0, 0,
        0, 0, 3, 0, 3, 0, 0, 0, 0, 0,
        0, 1, 0, 0, 3, 0, 0, 1, 0, 0,
        0, 0, 0, 3, 0, 0, 0, 0, 0, 3,
        0
    };
    public static final String[] animationNames = new String[]{
        "ANIM_Stand",
        "ANIM_Crouch",
        "ANIM_DrawGuns",
        "ANIM_Walk",
        "ANIM_Jog",
        "ANIM_JumpUpTo",
        "ANIM_PullUpOnto",
        "ANIM_Push",
        "ANIM_Pull",
        "ANIM_HorizJump",
        "ANIM_Falling",
        "ANIM_ClimbUp",
        "ANIM_PickUp",
        "ANIM_Dead",
        "ANIM_Use",
        "ANIM_HangHold"
    };
    /**
     * animationNames.length is not a compile-time constant, so this and each slot below are
     * assigned during class initialization in textual order; with 16 names this is 16.
     */
    public static final int animationCount = animationNames.length;

    /**
     * GameCanvas.sceneImages slots just past the animation sheets (slot animationCount holds the
     * floor tile sheet), so with 16 names these are 17 to 26 and 36. animationScripts stores the
     * portrait slots cast to byte, so they must stay at or below 127. Adding a name shifts every
     * slot.
     */
    public static final int layer2SheetSlot = animationCount + 1;
    public static final int obstacleSheetSlot = animationCount + 2;
    public static final int dialogFrameSlot = animationCount + 3;
    public static final int pressKeySlot = animationCount + 4;
    public static final int statusBarSlot = animationCount + 5;
    public static final int healthBarSlot = animationCount + 6;
    public static final int boomTileSlot = animationCount + 7;
    public static final int shieldIconSlot = animationCount + 8;
    public static final int heroPortraitSlot = animationCount + 9;
    public static final int masterPortraitSlot = animationCount + 10;
    public static final int sceneImageCount = animationCount + 20;

    // Per image: groups of {srcX, srcY, width, height}
    private static final byte[][] spriteFrameData = new byte[][]{
        {0, 0, 17, 24, 17, 0, 17, 24},
        {0, 0, 24, 24},
        {0, 0, 26, 23},
        {0, 0, 17, 24, 17, 0, 18, 24, 35, 1, 19, 23, 54, 0, 17, 24, 71, 0, 18, 24, 89, 1, 18, 23},
        {0, 0, 20, 24, 20, 0, 19, 24, 39, 1, 23, 23, 62, 0, 20, 24, 82, 1, 21, 23, 103, 1, 21, 23},
        {0, 2, 16, 22, 16, 1, 16, 23, 32, 0, 11, 24, 43, 0, 17, 24},
        {0, 0, 16, 20, 16, 0, 17, 20, 33, 3, 21, 17, 54, 1, 19, 19},
        {0, 0, 19, 22, 19, 0, 19, 22, 38, 0, 20, 22, 58, 0, 19, 22},
        {0, 0, 15, 23, 15, 0, 15, 23, 30, 0, 16, 23, 46, 0, 16, 23},
        {0, 0, 16, 23, 16, 0, 20, 15, 36, 0, 16, 23, 52, 0, 20, 15},
        {0, 0, 13, 24},
        {0, 0, 16, 24, 16, 0, 16, 23, 32, 0, 16, 23, 48, 0, 16, 24},
        {0, 0, 21, 18},
        {0, 0, 13, 24, 13, 0, 19, 22, 32, 0, 19, 18, 31, 18, 25, 7},
        {0, 0, 15, 24, 15, 0, 14, 24},
        {0, 0, 24, 16, 1, 16, 23, 16, 1, 32, 23, 16, 0, 48, 24, 16}
    };
    // Per sprite: groups of {image, frame, anchorX, anchorY}
    private static final byte[][] spriteDrawData = new byte[][]{
        {0, 0, 10, 24},
        {0, 1, 10, 24},
        {1, 0, 12, 24},
        {2, 0, 11, 23},
        {3, 0, 9, 24},
        {3, 1, 9, 24},
        {3, 2, 9, 23},
        {3, 3, 9, 24},
        {3, 4, 9, 24},
        {3, 5, 9, 23},
        {4, 0, 10, 24},
        {4, 1, 10, 24},
        {4, 2, 11, 23},
        {4, 3, 10, 24},
        {4, 4, 10, 23},
        {4, 5, 10, 23},
        {5, 0, 8, 22},
        {5, 1, 8, 29},
        {5, 2, 5, 24},
        {6, 0, 16, 13},
        {6, 1, 14, 15},
        {6, 2, 16, 17},
        {6, 3, 16, 19},
        {5, 3, 9, 30},
        {5, 0, 8, 22},
        {7, 0, 10, 22},
        {7, 1, 10, 22},
        {7, 2, 11, 22},
        {7, 3, 10, 22},
        {7, 3, 10, 22},
        {8, 0, 6, 23},
        {8, 1, 6, 23},
        {8, 2, 7, 23},
        {8, 3, 7, 23},
        {8, 3, 7, 23},
        {5, 0, 8, 22},
        {9, 0, 8, 27},
        {9, 1, 10, 31},
        {9, 2, 8, 35},
        {9, 3, 10, 23},
        {10, 0, 6, 24},
        {11, 0, 12, 24},
        {11, 1, 12, 23},
        {11, 2, 12, 23},
        {11, 3, 12, 24},
        {12, 0, 10, 18},
        {12, 0, 10, 18},
        {13, 0, 6, 24},
        {13, 1, 9, 22},
        {13, 2, 9, 18},
        {13, 3, 12, 7},
        {14, 0, 7, 24},
        {14, 1, 7, 24},
        {5, 3, 9, 24},
        {9, 0, 8, 25},
        {9, 1, 10, 23},
        {9, 2, 8, 31},
        {9, 3, 10, 27},
        {15, 0, 12, 24},
        {15, 1, 12, 24},
        {15, 2, 12, 24},
        {15, 3, 12, 24}
    };
    /**
     * 27 values from 0 to 58, each a valid row of the 62-row spriteDrawData; some repeat, such as
     * 19 and 41.
     */
    public static final short[] spriteIndices = new short[]{
        0, 2, 3, 4, 10, 16, 18, 19, 19, 23, 25, 30, 25, 30, 35, 35, 40, 41, 41, 41, 45, 47, 51, 53, 54, 58, 58
    };
    /**
     * Eleven names, the same count as the rows of itemFrameData.
     */
    public static final String[] imageNames = new String[]{"hero_arrow", "light", "item_0", "item_1", "item_heart", "item_2", "switch", "thorn", "wood", "woodfire", "dust"};
    // Per image: groups of {srcX, srcY, width, height}
    private static final byte[][] itemFrameData = new byte[][]{
        {0, 0, 11, 11, 11, 0, 11, 11},
        {0, 0, 15, 16, 15, 0, 19, 19, 34, 0, 22, 22},
        {0, 0, 13, 11, 0, 0, 13, 11},
        {0, 0, 12, 11, 0, 0, 12, 11},
        {0, 0, 9, 8, 9, 0, 9, 8},
        {0, 0, 24, 18, 24, 0, 24, 18, 48, 0, 24, 18, 72, 0, 24, 18, 96, 0, 24, 18, 96, 0, 24, 18, 96, 0, 24, 18},
        {0, 0, 5, 12, 5, 0, 14, 8, 19, 0, 13, 14},
        {0, 0, 23, 7, 0, 7, 23, 7},
        {0, 0, 74, 23},
        {0, 0, 22, 21, 0, 21, 22, 31, 0, 52, 22, 27, 0, 79, 22, 38},
        {0, 0, 12, 15, 12, 0, 19, 15, 31, 0, 16, 15, 47, 0, 12, 15}
    };
    // Per item: groups of {image, frame, anchorX, anchorY}
    private static final byte[][] itemDrawData = new byte[][]{
        {0, 0, 5, 5},
        {0, 1, 5, 5},
        {1, 0, 1, 9},
        {1, 1, 3, 10},
        {1, 2, 4, 11},
        {2, 0, 6, 11},
        {2, 1, 6, 11},
        {3, 0, 6, 11},
        {3, 1, 6, 11},
        {4, 0, 4, 8},
        {4, 1, 4, 8},
        {5, 0, 12, 18},
        {5, 1, 12, 18},
        {5, 2, 12, 18},
        {5, 3, 12, 18},
        {5, 4, 12, 18},
        {5, 5, 12, 18},
        {5, 6, 12, 18},
        {6, 0, 6, 18, 6, 2, 5, 29},
        {6, 0, 6, 18, 6, 1, 1, 18},
        {7, 0, 6, 7},
        {7, 1, 6, 7},
        {9, 0, 11, 31, 8, 0, 32, 23},
        {9, 2, 11, 37, 8, 0, 32, 23},
        {9, 1, 11, 41, 8, 0, 32, 23},
        {9, 3, 11, 48, 8, 0, 32, 23},
        {10, 0, 6, 15},
        {10, 1, 12, 15},
        {10, 2, 13, 15},
        {10, 3, 13, 15}
    };
    /**
     * Seven ascending values from 0 to 26, all below the 30 rows of itemDrawData.
     */
    public static final short[] itemSpriteIndices = new short[]{0, 2, 5, 18, 20, 22, 26};
    /**
     * Thirty entries, picked by position like menuLabels.
     */
    public static String[] dialogueTexts = new String[]{
        "你已进入了本能寺，本关为训练关。",
        "请到达此出口，便能完成任务。",
        "数字健4或6可以控制左右两个方向的移动并能直接攀爬一些较低的物体。",
        "数字健2可以使人物跳起，并可攀上一些较高物体。",
        "数字健5可以使角色抓住一些可移动物体。",
        "在抓住可移动物体后可以通过数字健4、6来拖拉物体。",
        "将可移动物体拖拉至合理的位置可以帮助角色爬上一些更高的平台。",
        "原地跳起可以抓住锁链。",
        "数字键8可以使人物蹲下，在物品前蹲下可以拾起物品。",
        "数字键1、3可以使人物朝左或右两个方向跃起。",
        "快速按两下4或6可以跑动。",
        "拉动机关可以使地形发生变化。",
        "数字键5可以拉动机关。",
        "数字键2可以进入门。",
        "数字键5可以发出飞镖进行攻击，有些地形可以通过攻击破坏。",
        "钉刺会对角色产生伤害。",
        "此标志表示你已到达了过关点。",
        "食品可以恢复人物的体力。",
        "红心可以增加角色的体力上限。",
        "你找到了本关的秘宝。",
        "每关都有一个秘宝，集满所有秘宝会有意想不到的事情发生。",
        "任务完成。",
        "1582年6月1日深夜，明智光秀帅部众将织田信长一行团团围困于本能寺内。",
        "明智光秀：“已有好几队人马攻破外围，杀入寺内了，但是每队最后都是毫无音讯。城次郎。”",
        "城次郎：“请主公吩咐。”",
        "明智光秀：“我命你进入本能寺给我探明情况，如果碰到信长本人，就将他的性命给我取来。”",
        "城次郎：“是。”",
        "明智光秀：“其实一年前我就发现信长大人已经不是原来的信长了，可是谁会相信我呢。”",
        "明智光秀：“就算背下后世千秋的骂名，我也一定要除去这个假信长，这次是唯一的机会了。”",
        "城次郎：“请主公放心，我一定不负使命。”"
    };
    /**
     * Twenty rows; the last embeds masterPortraitSlot and heroPortraitSlot (26 and 25), which
     * holds only because this field is declared after them: placed above them it would read 0 for
     * both.
     */
    public static byte[][] animationScripts = new byte[][]{
        {0, -1, 0, 2, 6, 50, 3, 6, 6, 7, 4, 0, -1, 1, 2, 8, 1},
        {0, -1, 2, 2, 1},
        {0, -1, 3, 2, 1},
        {0, -1, 4, 2, 0, -1, 5, 2, 0, -1, 6, 2, 17, 1},
        {0, -1, 7, 2, 1},
        {0, -1, 8, 2, 1},
        {0, -1, 9, 2, 1},
        {0, -1, 10, 2, 1},
        {0, -1, 11, 2, 1},
        {0, -1, 12, 2, 1},
        {0, -1, 13, 2, 1},
        {0, -1, 14, 2, 1},
        {0, -1, 15, 2, 1},
        {0, -1, 16, 2, 1},
        {0, -1, 17, 2, 1},
        {0, -1, 18, 2, 1},
        {0, -1, 19, 2, 0, -1, 20, 2, 1},
        {0, -1, 21, 2, 1},
        {6, 20, 3, 13, 13, 7, 4, 6, 20, 5, 3, 7, 3, 8, 1},
        {0, -1, 22, 2, 0, (byte) masterPortraitSlot, 23, 2, 0, (byte) heroPortraitSlot, 24, 2, 0, (byte) masterPortraitSlot, 25, 2, 0, (byte) heroPortraitSlot, 26, 2, 0, (byte) masterPortraitSlot, 27, 2, 0, (byte) masterPortraitSlot, 28, 2, 0, (byte) heroPortraitSlot, 29, 2, 1}
    };
    public static byte[] collisionMap = new byte[]{0, 1, 0, 1, 0, 1, 4, 0, 1, 1, 1, 4, 0, 1, 2, 1, 8, 0, 1, 3, 1, 8, 0, 1, 4, 1, 8, 0, 1, 5, 1, 4, 0, 1, 6, 1, 4, 0, 1, 7, 1, 8, 0, 1, 8, 1, 4, 0, 1, 9, 1, 4, 0, 1, 10, 1, 4, 0, 1, 11, 1, 8, 0, 1, 12, 1, 4, 0, 1, 13, 2, 1, 0, 0, 0, 3, 4, 0, 1, 0, 3, 4, 0, 1, 2, 3, 8, 0, 1, 3, 3, 4, 0, 1, 4, 3, 4, 0, 1, 5, 3, 4, 0, 1, 6, 3, 4, 0, 1, 7, 3, 4, 0, 1, 8, 3, 4, 0, 1, 9, 3, 4, 0, 1, 1, 8, 4, 0, 1, 18, 9, 4, 0, 1, -1, 11, 4, 1, 1, 0, 12, 4, 1, 0, 0, 13, 4, 1, 0, 0, 13, 4, 1, 0, 1};
    /**
     * 200 steps per full turn scaled by 32767: index 50 is the peak 32767, 100 is 0 again, 150 is
     * -32767, and index 25 holds 23170, about 32767 times sin 45 degrees. A cosine is the entry 50
     * places ahead, wrapped modulo 200.
     */
    public static final short[] sineTable = new short[]{0, 1029, 2057, 3083, 4106, 5126, 6140, 7148, 8149, 9141, 10125, 11099, 12062, 13013, 13951, 14876, 15786, 16680, 17557, 18418, 19260, 20083, 20887, 21669, 22431, 23170, 23886, 24579, 25248, 25891, 26509, 27101, 27666, 28204, 28714, 29196, 29649, 30072, 30466, 30830, 31164, 31466, 31738, 31978, 32187, 32364, 32509, 32622, 32703, 32751, 32767, 32751, 32703, 32622, 32509, 32364, 32187, 31978, 31738, 31466, 31164, 30830, 30466, 30072, 29649, 29196, 28714, 28204, 27666, 27101, 26509, 25891, 25248, 24579, 23886, 23170, 22431, 21669, 20887, 20083, 19260, 18418, 17557, 16680, 15786, 14876, 13951, 13013, 12062, 11099, 10125, 9141, 8149, 7148, 6140, 5126, 4106, 3083, 2057, 1029, 0, -1029, -2057, -3083, -4106, -5126, -6140, -7148, -8149, -9141, -10125, -11099, -12062, -13013, -13951, -14876, -15786, -16680, -17557, -18418, -19260, -20083, -20887, -21669, -22431, -23170, -23886, -24579, -25248, -25891, -26509, -27101, -27666, -28204, -28714, -29196, -29649, -30072, -30466, -30830, -31164, -31466, -31738, -31978, -32187, -32364, -32509, -32622, -32703, -32751, -32767, -32751, -32703, -32622, -32509, -32364, -32187, -31978, -31738, -31466, -31164, -30830, -30466, -30072, -29649, -29196, -28714, -28204, -27666, -27101, -26509, -25891, -25248, -24579, -23886, -23170, -22431, -21669, -20887, -20083, -19260, -18418, -17557, -16680, -15786, -14876, -13951, -13013, -12062, -11099, -10125, -9141, -8149, -7148, -6140, -5126, -4106, -3083, -2057, -1029};

    /**
     * Builds a fresh 21-entry array for any index below 3, negatives included. For 3 or more it
     * returns without touching levelFlags, which then stays null if no earlier call set it, or
     * keeps the earlier array with any changes made to it.
     */
    public static final void initLevelFlags(int mapIndex) {
        if (mapIndex < 3) {
            levelFlags = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 64, 128, 0x03, 0x03, 4, 8, 1, 3, 0};
        }
    }

    /**
     * Draws the parts in spriteDrawData[ref] anchored at (x0, y0); dir 0 draws as stored and any
     * other value mirrors. Unlike drawItemFrames there is no visibility test, and the clip is left
     * at the last part's rectangle, so the caller must reset it before drawing elsewhere. ref must
     * be below 62.
     */
    public static final void drawSpriteFrames(Graphics g, int ref, int dir, int x0, int y0) {
        int imageIndex = 0;
        int frameOffset = 0;
        int refX = 0;
        int refY = 0;
        int drawX = 0;
        int drawY = 0;
        int refW = 0;
        int refH = 0;
        int clipX = 0;
        int clipY = 0;

        // Every row of spriteDrawData holds exactly one group, so this loop runs once per call.
        for (int k = 0; k < spriteDrawData[ref].length; k += 4) {
            // The image number indexes spriteFrameData, GameCanvas.sceneImages and
            // sceneImageWidths alike, so row i of spriteFrameData must describe sceneImages[i].
            imageIndex = spriteDrawData[ref][k];
            // Frame number times four is the start of its {srcX, srcY, width, height} group; the
            // frame must exist in that image's row. For example, frame 3 of image 4 starts at byte
            // 12: (62, 0, 20, 24).
            frameOffset = spriteDrawData[ref][k + 1] << 2;
            drawX = spriteDrawData[ref][k + 2];
            drawY = spriteDrawData[ref][k + 3];

            // These are signed bytes, so no source x, y, width or height above 127 can be stored.
            refX = spriteFrameData[imageIndex][frameOffset++];
            refY = spriteFrameData[imageIndex][frameOffset++];
            refW = spriteFrameData[imageIndex][frameOffset++];
            refH = spriteFrameData[imageIndex][frameOffset];

            if (dir == 0) {
                // The anchor is measured from the frame's top-left. Ref 0 (image 0, frame 0 at 0,0
                // sized 17 by 24, anchor 10,24) at x0 = 50, y0 = 100 gives the clip (40, 76, 17,
                // 24). For ref 1, frame 1 starts at source x 17, so the sheet is drawn at x 23 and
                // its column 17 lands on x 40.
                clipX = x0 - drawX;
                clipY = y0 - drawY;
                g.setClip(clipX, clipY, refW, refH);
                g.drawImage(GameCanvas.sceneImages[imageIndex], clipX - refX, clipY - refY, Graphics.LEFT | Graphics.TOP);
            } else {
                // Mirroring moves the anchor to the other side, refW - drawX from the clip's left
                // edge: ref 0 at x0 = 50 gives 50 - (17 - 10) = 43.
                clipX = x0 - (refW - drawX);
                clipY = y0 - drawY;
                g.setClip(clipX, clipY, refW, refH);
                // After a horizontal flip, source columns refX to refX + refW - 1 sit at
                // sheetWidth - refX - refW onward, so drawing at clipX - sheetWidth + refX + refW
                // puts the frame's first column at clipX. With a 34-wide sheet, frame 1 (refX 17)
                // at clipX 43 goes to 43 - 34 + 17 + 17 = 43.
                GameCanvas.directGraphics.drawImage(GameCanvas.sceneImages[imageIndex], clipX - GameCanvas.sceneImageWidths[imageIndex] + refX + refW, clipY - refY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            }

        }

    }

    /**
     * Same layout as drawSpriteFrames, but it reads itemDrawData and itemFrameData and skips parts
     * outside the view. ref must be below 30. Only dir 1 mirrors the anchor while any nonzero dir
     * flips the image, so pass 0 or 1. Entries with eight bytes draw two parts, the second over
     * the first.
     */
    public static final int drawItemFrames(Graphics g, int ref, int dir, int x0, int y0) {
        // Becomes 0 once any part passes the overlap test, so -1 means nothing was drawn.
        int result = -1;
        int imageIndex = 0;
        int frameOffset = 0;
        int refX = 0;
        int refY = 0;
        int drawX = 0;
        int drawY = 0;
        int refW = 0;
        int refH = 0;
        int clipX = 0;
        int clipY = 0;
        // Rows 18, 19 and 22 to 25 hold two groups, so the loop runs twice for them and once for
        // all other rows.
        for (int k = 0; k < itemDrawData[ref].length; k += 4) {
            // The image number indexes itemFrameData, GameCanvas.itemImages and itemImageWidths,
            // which must line up row for row.
            imageIndex = itemDrawData[ref][k];
            frameOffset = itemDrawData[ref][k + 1] << 2;
            drawX = itemDrawData[ref][k + 2];
            drawY = itemDrawData[ref][k + 3];

            refX = itemFrameData[imageIndex][frameOffset++];
            refY = itemFrameData[imageIndex][frameOffset++];
            refW = itemFrameData[imageIndex][frameOffset++];
            refH = itemFrameData[imageIndex][frameOffset];

            clipX = x0 - drawX;
            if (dir == 1) {
                clipX = x0 - (refW - drawX);
            }
            clipY = y0 - drawY;
            // Only draw parts that overlap the visible view area
            if (clipX < offsetX + viewWidth && clipX + refW >= offsetX && clipY < hudHeight + viewHeight && clipY + refH >= hudHeight) {
                result = 0;
                if (dir == 0) {
                    g.setClip(clipX, clipY, refW, refH);
                    g.drawImage(GameCanvas.itemImages[imageIndex], clipX - refX, clipY - refY, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setClip(clipX, clipY, refW, refH);
                    // Same flip arithmetic as drawSpriteFrames, with itemImageWidths giving the
                    // sheet width.
                    GameCanvas.directGraphics.drawImage(GameCanvas.itemImages[imageIndex], clipX - GameCanvas.itemImageWidths[imageIndex] + refX + refW, clipY - refY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                }

            }

        }
        // The clip stays at the last drawn part's rectangle, and is untouched if nothing was
        // drawn.
        return result;
    }
}
