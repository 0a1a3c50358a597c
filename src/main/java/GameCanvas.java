/*
 * Runs the whole game on one canvas: a Runnable loop ticks about ten times a second, latches the
 * keys pressed since the last tick, updates the current scene and then forces a repaint on the
 * same thread. Scenes are small numbers (0 logo, 1 loading, 2 title, 3 help text, 4 options, 5
 * about text, 6 level select, 7 level loading, 8 play, 10 ending text, 11 cutscene), each with
 * enter, update, draw and sometimes exit methods. setScene only records the next scene, and
 * updateFrame performs the exit/enter swap at the start of the next tick. Play (scene 8) draws a
 * tile map through a wrap-around buffer image, moves path-following MapBlock actors and a fixed
 * pool of Actor effects spawned from map portals, and runs byte-coded scripts for camera moves and
 * dialogue. All state is static and shared by the key callbacks, the loop thread and paint;
 * progress and options are kept in RecordStores and sound goes through three MMAPI players.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{

  /**
   * Set by entering the key sequence on the title menu; it unlocks every level and gives full
   * health at every level start.
   */
  public static boolean cheatEnabled = false;      // 作弊标志

  /**
   * Cleared when the first logo image cannot be loaded. It then shortens the logo scene and drops
   * the extra label placed before the about text.
   */
  public static boolean cmccAvailable       = true;
  /**
   * The loop condition of run. Once it is false, run finishes the current tick, releases the sound
   * players and calls midlet.exit.
   */
  public static boolean running             = true;

  /**
   * The wall-clock time at the start of the current tick. The loop sleeps until 100 ms have passed
   * since this value, which caps the rate at ten ticks per second.
   */
  public static long    frameStartMillis    = 0;      // 游戏循环
  /**
   * Holds whole seconds (frameStartMillis / 1000), not milliseconds, so it can be compared
   * directly with the seconds of the next tick.
   */
  public static long    lastSecondMillis    = 0;
  /**
   * Counts the ticks inside the current second. It restarts at 1 when a new second begins and is
   * only written here.
   */
  public static int     fps                 = 1;
  /**
   * Incremented once per tick. The low bits drive blinking and bobbing (& 1, & 3, % 3), and the
   * dialog typewriter measures time against it.
   */
  public static int     frameCounter        = 0;
  /**
   * Set by hideNotify. While it is true updateFrame returns at once, so nothing updates or
   * repaints.
   */
  private static boolean paused            = false;

  public final static Font font              = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  public final static int fontHeight        = font.getHeight();               // 字高
  /**
   * The width of one full-width glyph. Text areas subtract two of these from their width to leave
   * a margin on each side.
   */
  public final static int chineseCharWidth  = font.stringWidth( "测" );       // 汉字宽

  /**
   * The vertical step between text lines: the font height plus 4 pixels of gap.
   */
  public final static int lineSpacing = fontHeight + 4;                       // 行距

  /**
   * Written by drawMessage and drawSplash during paint and read by the update of the next tick.
   * Scrolling therefore uses the limits found when the text was last drawn.
   */
  public static boolean canScrollUp   = false;    // 文本滚动
  public static boolean canScrollDown = false;

  /**
   * Fixed slots filled by updateLoading (0 logo, 1 press-a-key, 2–8 menu art, 9 highlighted menu
   * strip, 10 cutscene art). enterLoading and enterGameLoading clear every slot.
   */
  public static Image[] menuImages    = new Image[15];             // 菜单图片
  /**
   * Slots are addressed through the GameData.*Slot constants and animationCount. During play
   * the first animationNames.length slots hold the animation sheets, and the later slots hold the
   * tile sheets, HUD, dialog frame and portraits.
   */
  public static Image[] sceneImages    = new Image[GameData.sceneImageCount];  // 其他图片
  public static short[] sceneImageWidths    = new short[GameData.sceneImageCount];     // 图片宽
  /**
   * Filled in parallel with itemImageWidths by updateGameLoading, one entry per
   * GameData.imageNames name; the widths are cached so they need not be queried each frame.
   */
  public static Image[] itemImages = new Image[GameData.imageNames.length];   // 物品图片
  public static short[] itemImageWidths = new short[GameData.imageNames.length]; // 物品图片宽
  /**
   * A sheet holding two 6-pixel-high bands that drawScrollArrows cuts out with a clip.
   */
  public static Image softKeyImage       = null;    // 软键
  public static Image loadingImage        = null;    // 加载图

  /**
   * A pattern that fillTiles repeats on a 32-pixel grid to shade the pause menu and the dialog
   * box.
   */
  public static Image markImage          = null;

  /**
   * One generator shared by all random choices: the wipe type, star and particle positions, shake
   * length and script variation.
   */
  public final static Random random             = new Random();
  /**
   * Starts at -1 so that the first updateFrame sees nextSceneState 0 as a change and enters the
   * logo scene.
   */
  private static byte sceneState         = -1;             // 当前场景
  private static byte nextSceneState     = 0;              // 下一场景
  /**
   * Starts true so that paint draws nothing until the first scene has been entered. updateFrame
   * raises it around every swap.
   */
  private static boolean switchingScene           = true;           // 场景切换标记


  /**
   * The sub-mode of the play scene: 0 playing, 1 pause menu, 2 help text, 3 options, 4 nothing, 5
   * retry menu. setSubState changes it after running that mode's setup.
   */
  private static byte subState           = 0;              // 子状态


  /**
   * The current level, counted from 1; maxLevel is the highest level unlocked, and the level
   * select screen only accepts levels up to it.
   */
  public static int level                = 1;
  public static int maxLevel             = 1;
  /**
   * Reused by every scene: a countdown in the logo, a step counter while loading, the highlighted
   * entry in menus, the highlighted level in level select and the text's top y in the ending
   * scroll.
   */
  public static int timer                = 0;    // 计时器
  /**
   * Reused as well: the slide-in counter on the title menu, the first visible line in scrolling
   * text and the arrow blink counter in options.
   */
  public static int cursor               = 0;    // 菜单光标
  /**
   * How many entries of cheatSequence have been matched so far on the title menu. Any other input
   * sets it back to 0.
   */
  public static int comboIndex           = 0;    // 组合索引
  /**
   * -1 on the title menu until the first entry is chosen. After that it counts ticks until the
   * covering wipe has finished.
   */
  public static int selected             = 0;
  /**
   * Selects which script opcode 15 starts on levels 5 and 6. The opcode itself moves it on at
   * certain values.
   */
  public static int stageProgress        = 0;
  /**
   * A working copy of soundEnabled that the options screens toggle. It is committed to
   * soundEnabled and saved only when the choice is confirmed.
   */
  public static boolean soundOn          = false;  // 声音开关
  public static int fallCount            = 0;

  /**
   * One int per level, saved with the progress. startLevel uses levelHealth[level - 1] as the
   * starting health for levels other than 1.
   */
  public static int[] levelHealth            = new int[GameData.currentLevel];

  /**
   * The level transition countdown. A positive value counts down to 0 and then runs the transition
   * action; the value is then set to -20 and counts back up to 0. Gameplay waits while it is
   * non-zero, and drawGame draws a closing or opening black frame around the player.
   */
  public static int pendingDelay           = 0;

  /**
   * The screen shake counter. While it is positive, updateGame pushes cameraY by ±shakeTicks*8 each
   * tick.
   */
  public static int shakeTicks       = 0;

  /**
   * When the positive transition countdown ends, this opens the retry menu (subState 5) instead of
   * moving on.
   */
  public static boolean showRetry      = false;

  /**
   * When the countdown ends, this calls nextLevel. On level 9 it also keeps the shake going once a
   * shake burst runs out.
   */
  public static boolean continueToNext     = false;

  /**
   * The persisted sound switch. With it off, playSound and stopSound return at once.
   */
  public static boolean soundEnabled       = true;

  /**
   * Stored in a static field by the constructor so that static code (run, exit) can reach the
   * MIDlet.
   */
  public static GameMidlet midlet     = null;   // 主类实例

  /**
   * keyPressed writes 4 (left) or 8 (right) into keySequence[keyIndex], and every left or right
   * release moves keyIndex on. Only the first two presses are recorded, because of the keyIndex <
   * 2 guard.
   */
  public static int keyIndex          = 0;
  public static int[] keySequence     = new int[2];

  /**
   * The raw code of the most recent press. latchInput moves it to pressedKeys once per tick, so a
   * second press within one tick replaces the first.
   */
  private static int lastKey          = 0;    // 最近一次按键
  // 最近一次按键代表的动作  1上 2下 3左 4右 5确定 6~9游戏键A~D 10左软键 11右软键
  private static int lastAction       = 0;
  /**
   * Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32/64/128/256 for keys 1/7/3/9. currentKeys
   * holds the keys down right now, while heldKeys also keeps presses that were released before the
   * tick latched them.
   */
  private static int heldKeys         = 0;    //所有按下的键的集合
  private static int currentKeys      = 0;
  /**
   * Makes takeKeys take its snapshot only once per tick. latchInput clears it at the start of each
   * tick.
   */
  private static boolean keysLatched       = false;
  /**
   * The key set returned by takeKeys for the current tick.
   */
  private static int previousKeys     = 0;   // 保存上一次集合
  /**
   * Valid for one tick only: latchInput fills both from the last press and clears the sources, so
   * each press is handled once.
   */
  public static int pressedKeys      = 0;    // 等待处理的键
  public static int pressedActions      = 0;    // 等待处理的动作

  /**
   * The output of wrapText, shared by the help, about and ending texts and by dialogue. Each scene
   * that uses it calls wrapText on entry, and most clear it on exit.
   */
  public static String[] lines           = null;

  /**
   * wipeType 0 draws interleaved 4-pixel stripes and type 1 draws two bars from the sides.
   * wipeProgress grows 20 pixels each time drawWipe is called, and wipeDone is set once it passes
   * the screen width.
   */
  private static byte wipeType            = 0;
  private static int wipeProgress        = 0;
  private static boolean wipeIn            = true;
  private static boolean wipeDone        = false;

  /**
   * Ten bytes stored at the end of the save record and restored by loadGame.
   */
  public static byte[] saveData        = new byte[10];   // 存储空间

  /**
   * Shared scratch arrays: initStars fills all 50 entries with points around the screen centre,
   * while initParticles reuses only the first 20 for particles inside the play view.
   */
  public static int[] starX = new int[50];
  public static int[] starY = new int[50];
  public static int[] starZ = new int[50];
  public static int[] particleSpeed = new int[50];
  public static int[] particleLife = new int[50];


  /**
   * Refreshed from the Graphics of every paint call, so it is only valid while a paint is running.
   */
  public static DirectGraphics directGraphics = null;

  /**
   * When true, the loading scene goes on to level select (6) instead of the title (2). nextLevel
   * sets it; quitting to the title clears it.
   */
  public static boolean mapReady = false;
  /**
   * The resource index and the effect pool are built only on the first pass through loading;
   * returning to loading later only reloads images and sounds.
   */
  public static boolean assetsLoaded = false;
  /**
   * True while the title shows the logo and the blinking press-a-key prompt. The first key press
   * switches to the menu.
   */
  public static boolean showTitle = true;

  // 作弊按键序列
  public final static int[] cheatSequence = { 1, 1, 2, 2, 3, 4, 3, 4 };



  /**
   * The constructor runs before the loop starts, so the sound player array exists before any scene
   * calls loadSound or playSound.
   */
  public GameCanvas(GameMidlet midlet)
  {
    this.midlet = midlet;
    running = true;

    // Allocates the three-slot player array that every sound method indexes.
    initPlayers();
  }

  // 从后台切换到前台
  public final void showNotify()
  {
    // Input gathered while hidden is discarded, so a key held across the switch does not fire on
    // return.
    paused = false;
    resetInput();
  }

  // 挂起切换到后台
  public final void hideNotify()
  {
    // Stops updates until showNotify runs.
    paused = true;
    resetInput();

    // Leaving during active play opens the pause menu, so play does not resume by itself on
    // return.
    if( sceneState == 8 && subState == 0 )
    {
      setSubState((byte) 1 );
    }

    // Stops the players but keeps them loaded, so sound can be restarted later without reloading.
    stopAllSounds();
  }

  /**
   * Turns a key code into a held-key bit in currentKeys and an action code in lastAction (1 up, 2
   * down, 3 left, 4 right, 5 fire, 6–9 game keys A–D, 10/11 soft keys). Number keys are matched
   * first, and only unmatched codes go through getGameAction.
   */
  public final void keyPressed( int keyCode )
  {
    lastKey = keyCode;


    // Stays true when the code was a number key or soft key, which keeps getGameAction from
    // mapping the same press a second time.
    boolean mapped = true;
    switch( keyCode )
    {
      // Key codes -6 and -7 are taken as the left and right soft keys (actions 10 and 11). They
      // set no held-key bit, so they never appear in currentKeys.
      case -6:
        lastAction = 10;
        break;
      case -7:
        lastAction = 11;
        break;
      // Keys 2/4/6/8 act as directions and 5 as fire. Keys 1, 3, 7 and 9 only set their bits and
      // give no action.
      case Canvas.KEY_NUM1:
        currentKeys |= 32;
        break;
      case Canvas.KEY_NUM2: // UP
        currentKeys |= 1;
        lastAction = 1;
        break;
      case Canvas.KEY_NUM3:
        currentKeys |= 128;
        break;
      case Canvas.KEY_NUM4: // LEFT
        currentKeys |= 4;
        lastAction = 3;
        // Records a left press in the two-slot key sequence; the slot is chosen by keyIndex, which
        // only key releases move on.
        if( keyIndex < 2 )
        {
          keySequence[keyIndex] = 4;
        }
        break;
      case Canvas.KEY_NUM5: // FIRE
        currentKeys |= 16;
        lastAction = 5;
        break;
      case Canvas.KEY_NUM6: // RIGHT
        currentKeys |= 8;
        lastAction = 4;
        if( keyIndex < 2 )
        {
          keySequence[keyIndex] = 8;
        }
        break;
      case Canvas.KEY_NUM7:
        currentKeys |= 64;
        break;
      case Canvas.KEY_NUM8: // DOWN
        currentKeys |= 2;
        lastAction = 2;
        break;
      case Canvas.KEY_NUM9:
        currentKeys |= 256;
        break;
      default:
        mapped = false;
        break;
    }

    if( mapped == false )
    {
      // The device's own mapping covers joysticks and other keys that are not number keys.
      switch( getGameAction( keyCode ) )
      {
        case Canvas.FIRE:
          // Key code -10 is kept out of the FIRE mapping, so it produces neither action 5 nor the
          // fire bit.
          if( keyCode != -10 )
          {
            lastAction = 5;
            currentKeys |= 16;
          }
          break;
        case Canvas.RIGHT:
          lastAction = 4;
          currentKeys |= 8;
          if( keyIndex < 2 )
          {
            keySequence[keyIndex] = 8;
          }
          break;
        case Canvas.UP:
          lastAction = 1;
          currentKeys |= 1;
          break;
        case Canvas.LEFT:
          lastAction = 3;
          currentKeys |= 4;
          if( keyIndex < 2 )
          {
            keySequence[keyIndex] = 4;
          }
          break;
        case Canvas.DOWN:
          lastAction = 2;
          currentKeys |= 2;
          break;
        // Game keys A–D produce an action only; no held-key bit is set for them.
        case Canvas.GAME_A:
          lastAction = 6;
          break;
        case Canvas.GAME_B:
          lastAction = 7;
          break;
        case Canvas.GAME_C:
          lastAction = 8;
          break;
        case Canvas.GAME_D:
          lastAction = 9;
          break;
        default:
          break;
      }
    }
    // OR-ing the bits in keeps a key that is pressed and released between two ticks visible to
    // takeKeys for one tick.
    heldKeys |= currentKeys;
  }

  /**
   * Clears the bits that keyPressed set, using the same two-stage lookup. Soft keys and game keys
   * A–D have no bits, so releasing them changes nothing.
   */
  public final void keyReleased( int keyCode )
  {
    boolean mapped = true;
    switch( keyCode )
    {
      case Canvas.KEY_NUM1:
        currentKeys &= ( ~32 );
        break;
      case Canvas.KEY_NUM2: // UP
        currentKeys &= ( ~1 );
        break;
      case Canvas.KEY_NUM3:
        currentKeys &= ( ~128 );

        break;
      case Canvas.KEY_NUM4: // LEFT
        currentKeys &= ( ~4 );
        // Each release of left or right moves on the slot that the next left or right press writes
        // into.
        keyIndex++;
        break;
      case Canvas.KEY_NUM5: // FIRE
        currentKeys &= ( ~16 );
        break;
      case Canvas.KEY_NUM6: // RIGHT
        currentKeys &= ( ~8 );
        keyIndex++;
        break;
      case Canvas.KEY_NUM7:
        currentKeys &= ( ~64 );
        break;
      case Canvas.KEY_NUM8: // DOWN
        currentKeys &= ( ~2 );
        break;
      case Canvas.KEY_NUM9:
        currentKeys &= ( ~256 );
        break;
      default:
        mapped = false;
        break;
    }

    // Codes that are not number keys are cleared through the device mapping, mirroring keyPressed.
    if( mapped == false )
    {
      switch( getGameAction( keyCode ) )
      {
        case Canvas.FIRE:
          currentKeys &= ( ~16 );
          break;
        case Canvas.RIGHT:
          currentKeys &= ( ~8 );
          keyIndex++;
          break;
        case Canvas.UP:
          currentKeys &= ( ~1 );
          break;
        case Canvas.LEFT:
          currentKeys &= ( ~4 );
          keyIndex++;
          break;
        case Canvas.DOWN:
          currentKeys &= ( ~2 );
          break;
        default:
          break;
      }
    }
  }

  /**
   * Auto-repeat is ignored; a held key is seen through currentKeys instead.
   */
  public final void keyRepeated( int keyCode )
  {
  }

  /**
   * Called first in every tick. It hands the last press to the update as pressedKeys and
   * pressedActions, clears the sources so the press counts once, and re-arms takeKeys.
   */
  private final void latchInput()
  {

    pressedKeys = lastKey;
    lastKey = 0;
    pressedActions = lastAction;
    lastAction = 0;
    keysLatched = false;
  }

  /**
   * Called after the update, so the snapshot taken here is the one next tick's code sees unless it
   * calls takeKeys earlier itself.
   */
  private final void pollInput()
  {

    takeKeys();
  }

  /**
   * Drops every pending and held key. It is used on scene swaps, show and hide, and menu choices,
   * so a press that triggered a change is not handled again by the new state.
   */
  public final static void resetInput()
  {
    pressedKeys = 0;
    pressedActions = 0;
    heldKeys = 0;
    lastKey = 0;
    lastAction = 0;
    currentKeys = 0;
    keysLatched = false;
    previousKeys = 0;
  }

  /**
   * The first call in a tick moves heldKeys (which includes quick taps) into previousKeys and
   * reloads heldKeys from the keys still down. Later calls in the same tick return the same set.
   * Example: left is pressed and released between ticks, so heldKeys holds 4 but currentKeys holds
   * 0; takeKeys returns 4 once, and the next tick sees 0.
   */
  public final static int takeKeys()
  {
    if( keysLatched == false )
    {
      previousKeys = heldKeys;
      heldKeys = currentKeys;
      keysLatched = true;
    }

    return previousKeys;
  }

  // 设置换行文本
  public final static void wrapText( String text, Font textFont, int maxWidth )
  {
    // Splits text into lines at each '|' and wherever the next character would push the running
    // width past maxWidth, storing the result in lines. Example with maxWidth 20 and 8-pixel
    // characters: "abcd" gives a=8, b=16, then c=24 > 20, so "ab" ends and c starts the next line
    // at width 8, and the final line is "cd".
    int end = 0;
    int beginIndex = 0;
    int currentWidth = 0;

    int textLength = text.length();
    Vector textVec = new Vector();
    for( ; end < textLength; end++ )
    {
      char c = text.charAt( end );

      // The separator itself is dropped, and the width restarts at 0 for the next line.
      if( c == '|' )
      {
        textVec.addElement( text.substring( beginIndex, end ) );

        beginIndex = end + 1;
        currentWidth = 0;
      }
      else
      {
        currentWidth += textFont.charWidth( c );
        // The character that overflows begins the next line. A character wider than maxWidth at
        // the very start of a line produces an empty line before it.
        if( currentWidth > maxWidth )
        {
          textVec.addElement( text.substring( beginIndex, end ) );

          beginIndex = end;
          currentWidth = textFont.charWidth( c );
        }
      }
    }

    // The text after the last break is always added, so empty text gives one empty line and a
    // trailing '|' gives an empty last line.
    textVec.addElement( text.substring( beginIndex, end ) );

    // Copied into an array because the draw loops index lines directly on every frame.
    lines = new String[textVec.size()];
    for( int i = 0; i < textVec.size(); i++ )
    {
      lines[i] = (String) textVec.elementAt( i );
    }
    textVec.removeAllElements();
  }


  // 绘制轮廓字符	type轮廓样式 0:细  1:宽
  public final static void drawOutlinedText( Graphics graphics, String s, int x, int y, int anchor, int color, int outLineColor, int type )
  {
    // The first colour is used for the copies drawn around the position, and outLineColor for the
    // copy drawn on top at the exact position.
    graphics.setColor( color );
    // Type 0 puts one copy one pixel down and to the right, as a drop shadow. Any other type puts
    // four copies one pixel left, right, up and down, as a full outline.
    if( type == 0 )
    {
      graphics.drawString( s, x + 1, y + 1, anchor );
    }
    else
    {
      graphics.drawString( s, x - 1, y, anchor );
      graphics.drawString( s, x + 1, y, anchor );
      graphics.drawString( s, x, y - 1, anchor );
      graphics.drawString( s, x, y + 1, anchor );
    }
    graphics.setColor( outLineColor );
    graphics.drawString( s, x, y, anchor );
  }




  // 绘制箭头  dir:0向上  1:向下  2向左  3向右
  public final static void drawArrow( Graphics graphics, int x, int y, int dir, int color, int outlineColor )
  {
    // Draws a filled triangle from six lines that widen by one pixel on each side per step away
    // from the tip at (x, y). dir 0 points up, 1 down, 2 left and 3 right, so Canvas.LEFT (2) can
    // be passed for a left arrow.
    graphics.setColor( color );
    int i;
    switch( dir )
    {
      case 0:
        for( i = 0; i < 6; i++ )
        {
          graphics.drawLine( x - i, y + i, x + i, y + i );
        }
        // When the two colours differ, a four-line triangle set one pixel inward is drawn over the
        // first in outlineColor, leaving a one-pixel rim of the first colour.
        if( color != outlineColor )
        {
          graphics.setColor( outlineColor );
          for( i = 0; i < 4; i++ )
          {
            graphics.drawLine( x - i, y + 1 + i, x + i, y + 1 + i );
          }
        }
        break;
      case 1:
        for( i = 0; i < 6; i++ )
        {
          graphics.drawLine( x - i, y - i, x + i, y - i );
        }
        if( color != outlineColor )
        {
          graphics.setColor( outlineColor );
          for( i = 0; i < 4; i++ )
          {
            graphics.drawLine( x - i, y - 1 - i, x + i, y - 1 - i );
          }
        }
        break;
      case 2:
        for( i = 0; i < 6; i++ )
        {
          graphics.drawLine( x + i, y - i, x + i, y + i );
        }
        if( color != outlineColor )
        {
          graphics.setColor( outlineColor );
          for( i = 0; i < 4; i++ )
          {
            graphics.drawLine( x + 1 + i, y - i, x + 1 + i, y + i );
          }
        }
        break;
      case 3:
        for( i = 0; i < 6; i++ )
        {
          graphics.drawLine( x - i, y - i, x - i, y + i );
        }
        if( color != outlineColor )
        {
          graphics.setColor( outlineColor );
          for( i = 0; i < 4; i++ )
          {
            graphics.drawLine( x - 1 - i, y - i, x - 1 - i, y + i );
          }
        }
        break;
    }
  }

  /**
   * Restarts a wipe from progress 0. wipeIn true makes the wipe cover the screen; false makes it
   * uncover.
   */
  public final static void setWipe( boolean wipeIn, byte wipeType )
  {
    GameCanvas.wipeIn = wipeIn;
    GameCanvas.wipeDone = false;
    if( GameCanvas.wipeIn )
    {
      // Type 3 picks a random type from 0 to 2 (randomRange(0, 3)).
      if( wipeType == 3 )
      {
        GameCanvas.wipeType = ((byte) GameCanvas.randomRange( 0, 3 ) );
      }
      else
      {
        // The type is only replaced for covering wipes. An uncovering wipe keeps the type of the
        // last covering one, so the two halves of a transition match.
        GameCanvas.wipeType = wipeType;
      }
    }
    // drawWipe advances this, so the wipe only moves forward on frames where it is drawn.
    GameCanvas.wipeProgress = 0;
  }

  /**
   * True once drawWipe has pushed the progress past the screen width; setWipe clears it.
   */
  public final static boolean isWipeDone()
  {
    return GameCanvas.wipeDone;
  }

  /**
   * Draws one step of the wipe and advances it by 20 pixels. It must be called once per paint
   * while the wipe runs. Example: on a 176-pixel-wide screen, progress passes 176 on the ninth
   * call (180) and wipeDone is set.
   */
  public final static void drawWipe( Graphics graphics )
  {
    int i;
    int width = GameData.screenWidth;
    int height = GameData.screenHeight;
    int cols = 0;
    int rows = 0;

    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0 );
    if( GameCanvas.wipeType == 0 )
    {
      GameCanvas.wipeProgress += 20;
      // The number of 4-pixel stripes needed to cover the height; the + 1 covers a partial last
      // stripe.
      cols = height / 4 + 1;
      if( GameCanvas.wipeIn )
      {
        for( i = 0; i < cols; i++ )
        {
          // Even stripes grow from the left edge and odd stripes from the right, which gives the
          // interleaved look.
          if( ( i & 1 ) == 0 )
          {
            graphics.fillRect( 0, i * 4, GameCanvas.wipeProgress, 4 );
          }
          else
          {
            graphics.fillRect( width - GameCanvas.wipeProgress, i * 4, GameCanvas.wipeProgress, 4 );
          }
        }
      }
      else
      {
        // Uncovering draws the stripes shrinking toward the opposite edges by using width -
        // progress.
        for( i = 0; i < cols; i++ )
        {
          if( ( i & 1 ) == 0 )
          {
            graphics.fillRect( 0, i * 4, width - GameCanvas.wipeProgress, 4 );
          }
          else
          {
            graphics.fillRect( GameCanvas.wipeProgress, i * 4, width - GameCanvas.wipeProgress, 4 );
          }
        }
      }

      if( GameCanvas.wipeProgress > width )
      {
        GameCanvas.wipeDone = true;
      }
    }
    else if( GameCanvas.wipeType == 1 )
    {
      rows = 0;
      // Type 1 ignores wipeIn: two full-height bars always grow in from both sides.
      GameCanvas.wipeProgress += 20;
      graphics.fillRect( 0, 0, GameCanvas.wipeProgress, height );
      graphics.fillRect( width - GameCanvas.wipeProgress, 0, GameCanvas.wipeProgress, height );
      if( GameCanvas.wipeProgress > width )
      {
        GameCanvas.wipeDone = true;
      }
    }
  }

  /**
   * Repeats markImage on a 32-pixel grid inside the clipped rectangle. (width >> 5) + 1 columns
   * are drawn so that a partial last tile is covered and the clip trims it. Example: width 176
   * gives 6 columns.
   */
  public final static void fillTiles( Graphics graphics, int x, int y, int width, int height )
  {
    int cols = ( width >> 5 ) + 1;
    int rows = ( height >> 5 ) + 1;

    graphics.setClip( x, y, width, height );
    for( int j = 0; j < rows; j++ )
    {
      for( int i = 0; i < cols; i++ )
      {
        graphics.drawImage( GameCanvas.markImage, x + ( i << 5 ), y + ( j << 5 ), 20 );
      }
    }
  }


  /**
   * Fills the box row by row with the base colour shifted by a brightness offset that is largest
   * at the top, near zero in the middle and negative at the bottom. Each channel is clamped to
   * 16..240, and a one-pixel border in 0x0f0f0f is drawn just outside the box.
   */
  public final static void drawGradientBox( Graphics graphics, int x, int y, int width, int height, int color )
  {
    int red = color >> 16;
    int green = color >> 8 & 255;
    int blue = color & 255;

    for( int j = 0; j < height; j++ )
    {
      // f is the squared distance of row j from the box's centre line, measured in doubled units
      // (height - 2j).
      int f = ( height - 2 * j ) * ( height - 2 * j );

      if( j > height / 2 )
      {
        f = -f;
      }

      // Example for height 5: row 0 gives f = 25 and c = 25*512/6/6/3 = 118; row 2 gives +4; row 3
      // is negated to -4; row 4 gives -42.
      int c = f * 512 / ( height + 1 ) / ( height + 1 ) / 3;

      graphics.setColor( Math.max( 16, Math.min( 240, red + c ) ), Math.max( 16, Math.min( 240, green + c ) ),
          Math.max( 16, Math.min( 240, blue + c ) ) );
      graphics.fillRect( x, y + j, width, 1 );
    }

    // 绘制边框
    graphics.setColor( 0x0f0f0f );
    // The border lies one pixel outside each edge, so callers pass the inner rectangle.
    graphics.fillRect( x, y - 1, width, 1 );
    graphics.fillRect( x, y + height, width, 1 );
    graphics.fillRect( x - 1, y, 1, height );
    graphics.fillRect( x + width, y, 1, height );
  }

  /**
   * The first flag draws a small sheet band at the bottom-left corner and the second at the
   * bottom-right. Both bob one pixel on alternate frames through frameCounter & 1.
   */
  public final static void drawScrollArrows( Graphics graphics, boolean up, boolean down )
  {
    if( up )
    {
      // Drawing the image 6 pixels above a 6-pixel clip shows the sheet's second band; the
      // right-hand indicator below shows the first band.
      graphics.setClip( 0, GameData.screenHeight - 6 + ( frameCounter & 1 ), 11, 6 );
      graphics.drawImage( GameCanvas.softKeyImage, 0, GameData.screenHeight - 6 + ( frameCounter & 1 ) - 6, 20 );
    }
    if( down )
    {
      graphics.setClip( GameData.screenWidth - 11, GameData.screenHeight - 6 + ( frameCounter & 1 ), 11, 6 );
      graphics.drawImage( GameCanvas.softKeyImage, GameData.screenWidth - 11, GameData.screenHeight - 6 + ( frameCounter & 1 ), 20 );
    }
  }

  /**
   * Returns a value in [min, max - 1]. max must be greater than min, because a span of 0 makes %
   * throw ArithmeticException.
   */
  public final static int randomRange( int min, int max )
  {
    // nextInt can be negative, and Java's % keeps the sign, so the result is folded back to
    // positive. Example (0, 3): -7 % 3 = -1, which becomes 1.
    int result = GameCanvas.random.nextInt() % ( max - min );
    if( result < 0 )
    {
      result = -result;
    }
    return min + result;
  }

  /**
   * Only clears the loop flag; shutdown happens in run once the current tick finishes.
   */
  public final static void stopGame()
  {
    GameCanvas.running = false;
  }

  /**
   * Places all 50 points in a box centred on the origin: x within ±half the screen width, y within
   * ±half the height, z from -50 to 49.
   */
  public final static void initStars()
  {
    for( int i = 0; i < 50; i++ )
    {
      GameCanvas.starX[i] = GameCanvas.randomRange( 0, GameData.screenWidth ) - GameData.screenWidth / 2;
      GameCanvas.starY[i] = GameCanvas.randomRange( 0, GameData.screenHeight ) - GameData.screenHeight / 2;
      GameCanvas.starZ[i] = GameCanvas.randomRange( 0, 100 ) - 50;
    }
  }

  /**
   * Reuses the first 20 star slots as particles inside the play view, with z taken as a 0/1 kind,
   * a speed from 20 to 99 and a life from 0 to 9.
   */
  public final static void initParticles()
  {
    for( int i = 0; i < 20; i++ )
    {
      GameCanvas.starX[i] = randomRange( GameData.offsetX, GameData.viewWidth );
      GameCanvas.starY[i] = randomRange( GameData.hudHeight, GameData.viewHeight );
      GameCanvas.starZ[i] = random.nextInt() & 1;
      GameCanvas.particleSpeed[i] = randomRange( 20, 100 );
      GameCanvas.particleLife[i] = randomRange( 0, 10 );
    }
  }

  /**
   * The game loop runs on its own thread. Each tick latches input, updates and paints (updateFrame
   * calls serviceRepaints), then re-arms key snapshots and waits out the rest of the 100 ms tick.
   */
  public final void run()
  {
    while( GameCanvas.running )
    {
      GameCanvas.frameStartMillis = System.currentTimeMillis();

      // Counted before the update, so all animation in this tick sees the same value.
      GameCanvas.frameCounter++;

      // Must run before updateFrame so that the update sees this tick's press.
      latchInput();

      updateFrame();

      // After the update, the held-key snapshot is refreshed for the next tick.
      pollInput();

      // frameStartMillis / 1000 is the current whole second; a larger value means a new second has
      // begun.
      if( GameCanvas.lastSecondMillis < ( GameCanvas.frameStartMillis / 1000L ) )
      {
        GameCanvas.lastSecondMillis = ( GameCanvas.frameStartMillis / 1000L );

        GameCanvas.fps = 1;
      }
      else
      {
        GameCanvas.fps += 1;
      }

      // Sleeps in 1 ms steps until 100 ms have passed since the tick started. A tick that already
      // took longer is not made up, so the loop only slows down under load.
      do
      {
        try
        {
          Thread.currentThread();
          Thread.sleep( 1L );
        }
        catch( Exception e )
        {
        }
      }
      while( System.currentTimeMillis() - GameCanvas.frameStartMillis < 100L );
    }

    // Players are closed before the MIDlet is told to exit.
    releaseSounds();

    GameCanvas.midlet.exit();
  }

  /**
   * Only records the request. updateFrame performs the swap at the start of the next tick, so the
   * calling update can finish its own frame.
   */
  public final static void setScene( byte scene )
  {
    GameCanvas.nextSceneState = scene;
  }

  // 进入场景
  public final void enterScene()
  {
    // Runs the setup of the scene that has just become current. Scene 9 has no setup.
    switch( GameCanvas.sceneState )
    {
      case 0:
        enterLogo();
        break;
      case 1:
        enterLoading();
        break;
      case 2:
        enterTitle();
        break;
      case 3:
        enterMessage();
        break;
      case 4:
        enterOptions();
        break;
      case 5:
        enterSplash();
        break;
      case 6:
        enterIntro();
        break;
      case 7:
        enterGameLoading();
        break;
      case 8:
        resetToMap();
        break;
      case 9:

        break;
      case 10:
        enterNotice();
        break;
      case 11:
        enterCutscene();
        break;
    }
  }

  // 退出场景
  public final void exitScene()
  {
    // Runs the cleanup of the scene being left, while sceneState still names it. Only the scenes
    // with exit methods free anything.
    switch( GameCanvas.sceneState )
    {
      case 0:
        exitLogo();
        break;
      case 1:
        exitLoading();
        break;
      case 2:
        exitTitle();
        break;
      case 3:
        exitMessage();
        break;
      case 4:

        break;
      case 5:
        exitSplash();
        break;
      case 6:

        break;
      case 7:
        exitGameLoading();
        break;
      case 8:

        break;
      case 9:

        break;
      case 10:
        exitNotice();
        break;
      case 11:

        break;
    }
  }

  /**
   * One update tick: it swaps scenes if one was requested, runs the current scene's update and
   * paints synchronously.
   */
  public final void updateFrame()
  {
    if( GameCanvas.paused )
    {
      return;
    }

    // Because setScene only writes nextSceneState, several requests in one tick collapse into the
    // last one.
    if( GameCanvas.nextSceneState != GameCanvas.sceneState )
    {
      // Keeps paint from drawing a scene whose resources are being freed or loaded.
      GameCanvas.switchingScene = true;

      exitScene();
      GameCanvas.sceneState = GameCanvas.nextSceneState;
      enterScene();

      // Input from the old scene is discarded so the key that caused the swap does not act in the
      // new scene.
      resetInput();
      GameCanvas.switchingScene = false;
    }

    switch( GameCanvas.sceneState )
    {
      case 0:
        updateLogo();
        break;
      case 1:
        updateLoading();
        break;
      case 2:
        updateTitle();
        break;
      case 3:
        updateMessage();
        break;
      case 4:
        updateOptions();
        break;
      case 5:
        updateSplash();
        break;
      case 6:
        updateIntro();
        break;
      case 7:
        updateGameLoading();
        break;
      case 8:
        updateGame();
        break;
      case 9:

        break;
      case 10:
        updateNotice();
        break;
      case 11:
        updateCutscene();
        break;
    }
    // serviceRepaints blocks until paint has run, so the frame shows exactly the state this tick
    // produced.
    repaint();
    serviceRepaints();
  }

  /**
   * Draws the current scene. The scroll indicators are added for the title, about, level select
   * and (inside drawOptions) the options scenes.
   */
  public final void paint( Graphics graphics )
  {
    // Skips frames while a scene swap is in progress, because images may be null at that moment.
    if( GameCanvas.switchingScene )
    {
      return;
    }

    // The Nokia DirectGraphics wrapper is taken from each paint's Graphics, since the Graphics
    // object may differ between calls.
    GameCanvas.directGraphics = DirectUtils.getDirectGraphics( graphics );
    graphics.setFont( GameCanvas.font );
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );

    switch( GameCanvas.sceneState )
    {
      case 0:
        drawLogo( graphics );
        break;
      case 1:
        drawLoading( graphics );
        break;
      case 2:
        drawTitle( graphics );
        drawScrollArrows( graphics, true, false );
        break;
      case 3:
        drawMessage( graphics, true );
        break;
      case 4:
        drawOptions( graphics, true );
        break;
      case 5:
        drawSplash( graphics );
        drawScrollArrows( graphics, false, true );
        break;
      case 6:
        drawBlank( graphics );
        drawScrollArrows( graphics, true, true );
        break;
      case 7:
        drawGameLoading( graphics );
        break;
      case 8:
        drawGame( graphics );
        break;
      case 9:

        break;
      case 10:
        drawNotice( graphics );
        break;
      case 11:
        drawCutscene( graphics );
        break;
    }
  }

  // 首页动画Logo
  public final static void enterLogo()
  {
    // Loads the first logo image; the timer set here is replaced below once the load result is
    // known. This runs before startApp, when the host may not know the MIDlet that
    // Image.createImage(String) looks names up for, so both logos here are read through the MIDlet's
    // class, as ResourceDecoder reads the pack.
    GameCanvas.timer = 10;
    try
    {
      GameCanvas.sceneImages[0] = Image.createImage( GameCanvas.midlet.getClass().getResourceAsStream( "/cmcc.png" ) );
    }
    catch( Exception e )
    {
      cmccAvailable = false;
    }
    // If the first image is missing, a fallback logo is shown instead.
    if( cmccAvailable == false )
    {
      try
      {
        GameCanvas.sceneImages[0] = Image.createImage( GameCanvas.midlet.getClass().getResourceAsStream( "/cp.png" ) );
      }
      catch( Exception e )
      {
      }
    }
    // 50 ticks (about 5 s at 10 ticks per second) when the first logo loaded, otherwise 10 ticks.
    // With 50, updateLogo swaps images at 30 and 10 to show three logos in turn.
    GameCanvas.timer = 10 * (GameCanvas.cmccAvailable ? 5 : 1);
    GameCanvas.mapReady = false;
    GameCanvas.showTitle = true;
  }

  /**
   * Drops the logo image reference.
   */
  public final static void exitLogo()
  {
    GameCanvas.sceneImages[0] = null;
  }

  /**
   * Counts the timer down and changes the image at fixed points. When it reaches 0 it requests the
   * loading scene.
   */
  public final static void updateLogo()
  {
    if( GameCanvas.timer > 0 )
    {
      GameCanvas.timer--;
      // The timer is decremented before the checks, so with a start of 10 the first check already
      // sees 9 and no swap happens.
      if( GameCanvas.timer == 30 )
      {
        try
        {
          GameCanvas.sceneImages[0] = null;
          GameCanvas.sceneImages[0] = Image.createImage( "/sp.png" );
        }
        catch( Exception e )
        {
        }
      }
      else if( GameCanvas.timer == 10 )
      {
        try
        {
          GameCanvas.sceneImages[0] = null;
          GameCanvas.sceneImages[0] = Image.createImage( "/cp.png" );
        }
        catch( Exception e )
        {
        }
      }
    }
    else
    {
      // Requested again on every tick at 0, but setScene only stores the value, so this is
      // harmless.
      setScene((byte) 1 );
    }
  }

  public final static void drawLogo( Graphics graphics )
  {
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0xffffff );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
    if( GameCanvas.sceneImages[0] != null )
    {
      // Subtraction binds tighter than >>, so this is (screenWidth - imageWidth) / 2, which
      // centres the image. Example: 176 and 100 give 38.
      graphics.drawImage( GameCanvas.sceneImages[0],
          GameData.screenWidth - GameCanvas.sceneImages[0].getWidth() >> 1,
          GameData.screenHeight - GameCanvas.sceneImages[0].getHeight() >> 1, 20 );
    }
  }

  /**
   * Starts at 8, so updateLoading idles one tick (9) before the first step at 10.
   */
  public final static void enterLoading()
  {
    GameCanvas.timer = 8;
    try
    {
      GameCanvas.loadingImage = Image.createImage( "/loading.png" );
    }
    catch( Exception e )
    {
    }

    // Players and every image reference are dropped first, so the memory can be reused before the
    // menu assets load.
    releaseSounds();

    for( int i = 0; i < GameCanvas.menuImages.length; i++ )
    {
      GameCanvas.menuImages[i] = null;
    }

    for( int i = 0; i < GameCanvas.sceneImages.length; i++ )
    {
      GameCanvas.sceneImages[i] = null;
    }

    for( int i = 0; i < GameCanvas.itemImages.length; i++ )
    {
      GameCanvas.itemImages[i] = null;
    }
  }

  /**
   * The loading picture is only needed while this scene shows.
   */
  public final static void exitLoading()
  {
    GameCanvas.loadingImage = null;
  }

  /**
   * Does one loading step per tick. Each step adds 9 after the ++, so the cases run on consecutive
   * ticks (10, 20, 30, 40, 50) and timer*2 gives the progress bar.
   */
  public final static void updateLoading()
  {
    GameCanvas.timer++;
    // Values that match no case (the first 9) only advance the counter.
    switch( GameCanvas.timer )
    {
      case 10:

        // The resource index and the effect pool survive later loading passes, so they are built
        // only once.
        if( assetsLoaded == false )
        {
          ResourceDecoder.loadIndex( "res" );

          createEffects();
          assetsLoaded = true;
        }

        // 读取选项
        loadOptions();

        // Jumps to 19 so that the next tick's ++ reaches 20.
        GameCanvas.timer += 9;
        break;
      case 20:

        // The title's star field is set up before its images load.
        initStars();

        GameCanvas.timer += 9;
        break;
      case 30:

        try
        {
          // Failures are caught for the whole block, so one missing resource leaves it and all
          // later images in this step null.
          GameCanvas.menuImages[0] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "logo.pnp" ), 0, 0 );
          GameCanvas.menuImages[1] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "pressanykey.pnp" ), 0, 0 );
          GameCanvas.menuImages[2] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "menu_0.pnp" ), 0, 0 );
          GameCanvas.menuImages[3] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "menu_1.pnp" ), 0, 0 );
          GameCanvas.menuImages[4] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "menu_2.pnp" ), 0, 0 );
          GameCanvas.menuImages[5] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "menu_3.pnp" ), 0, 0 );
          GameCanvas.menuImages[6] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "menu_4.pnp" ), 0, 0 );
          GameCanvas.menuImages[7] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "menu_5.pnp" ), 0, 0 );
          GameCanvas.menuImages[8] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "menu_6.pnp" ), 0, 0 );
          // The same sheet as menuImages[4], decoded with a different second argument, gives the
          // highlighted version of the menu strip.
          GameCanvas.menuImages[9] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("menu_2.pnp"),1,0 );

          GameCanvas.softKeyImage = ResourceDecoder.decodeImage( ResourceDecoder.readResource("softkey.pnp"),0,0);

          GameCanvas.menuImages[10] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("cutScene_0.pnp"),0,0);
          GameCanvas.sceneImages[GameData.heroPortraitSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("head_hero.pnp"), 0 ,0 );
          GameCanvas.sceneImages[GameData.masterPortraitSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("head_master.pnp"), 0 ,0 );
          GameCanvas.sceneImages[GameData.dialogFrameSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("topic.pnp"), 0 ,0 );
          GameCanvas.sceneImages[GameData.pressKeySlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("press.pnp"), 0 ,0 );

          GameCanvas.markImage = ResourceDecoder.decodeImage( ResourceDecoder.readResource("mark.pnp"),0,0);

        }
        catch( Exception e )
        {
        }

        GameCanvas.timer += 9;
        break;
      case 40:

        // Slot 0 is the title music and slot 1 the sound played when a game starts; the play scene
        // reloads different sounds into the same slots.
        loadSound(0,"game0.mid");
        loadSound(1,"laugh.wav");

        GameCanvas.timer += 9;
        break;
      case 50:

        // After a level is completed, nextLevel sets mapReady, so loading continues to level
        // select; otherwise it goes to the title.
        if( GameCanvas.mapReady )
        {
          setScene((byte)6);
        }
        else
        {
          setScene((byte)2);
        }
        break;
    }
  }

  /**
   * Uses the same layout as drawGameLoading: a centred picture at the top, a label above the
   * centre and a 100-by-5 bar at the centre.
   */
  public final static void drawLoading( Graphics graphics )
  {
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0 );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
    if( GameCanvas.loadingImage != null )
    {
      graphics.drawImage( GameCanvas.loadingImage,  GameData.screenWidth - GameCanvas.loadingImage.getWidth() >> 1, 0, 20 );
    }
    graphics.setColor( 0xffffff );
    graphics.drawString( GameData.menuLabels[14], GameData.screenWidth >> 1, ( GameData.screenHeight >> 1 ) - GameCanvas.lineSpacing, 17 );

    int color = 255;
    int width = 100;
    int height = 5;
    // One bar pixel per half step of timer, so timer 50 fills all 100 pixels. Example: timer 29
    // fills 58.
    int percent = GameCanvas.timer * 2;

    int x = ( ( GameData.screenWidth - width  ) >> 1 ) + 0;
    int y = GameData.screenHeight >> 1;
    // The full-width pale box is drawn first, then the coloured fill of width percent over it.
    drawGradientBox( graphics, x, y, width, height, 0x77ffff );
    drawGradientBox( graphics, x, y, percent, height, color );
  }

  // 首页Title
  public final static void enterTitle()
  {
    // Resets the menu and level state, then loads saved progress so that maxLevel reflects past
    // play.
    GameCanvas.initStars();
    GameCanvas.timer = 0;
    GameCanvas.cursor = 0;
    GameCanvas.comboIndex = 0;
    GameCanvas.selected = -1;
    GameCanvas.level = 1;
    // A missing or short save resets progress through resetProgress.
    loadGame();
    // The title music keeps playing when returning from the help, options or about screens,
    // instead of restarting.
    if( GameCanvas.isSoundPlaying(0) == false )
    {
      GameCanvas.playSound( 0, false );
    }
  }

  public final static void exitTitle()
  {
    GameCanvas.lines = null;
  }

  /**
   * The title menu: the first key leaves the press-a-key screen, then up and down move through six
   * entries that wrap, and fire or the left soft key chooses one. Once the first entry is chosen,
   * the method only counts ticks until the covering wipe ends and then starts the cutscene.
   */
  public final static void updateTitle()
  {
    // Drives the slide-in of the side decorations; drawTitle caps its effect at 50, which is
    // reached after 25 ticks.
    cursor += 2;

    // A game start has been chosen. Input is ignored from here on; the wipe starts drawing once
    // selected passes 10.
    if( GameCanvas.selected != -1 )
    {
      GameCanvas.selected++;
      // resetProgress runs only after the wipe has finished, just before the cutscene.
      if( GameCanvas.selected > 10 && GameCanvas.isWipeDone() )
      {
        resetProgress();
        setScene( (byte)11 );
      }
      return;
    }

    // On the menu, the highlighted entry lives in timer (0–5).
    if( GameCanvas.showTitle == false )
    {
      // GameCanvas.UP is Canvas.UP, which equals 1, the same value as the up action code.
      if( GameCanvas.pressedActions == GameCanvas.UP )
      {
        GameCanvas.timer--;
        if( GameCanvas.timer < 0 )
        {
          GameCanvas.timer = 5;
        }
      }
      else if( GameCanvas.pressedActions == 2 )
      {
        GameCanvas.timer++;
        if( GameCanvas.timer > 5 )
        {
          GameCanvas.timer = 0;
        }
      }
      else if( GameCanvas.pressedActions == 10 ||
          GameCanvas.pressedActions == 5 )
      {

        // Entry 0 starts a game: it records the choice, starts a covering wipe of type 1 and plays
        // sound slot 1. Entry 1 opens level select, entries 2–4 open help, options and about, and
        // entry 5 quits.
        if( GameCanvas.timer == 0 )
        {
          GameCanvas.selected = 0;
          GameCanvas.setWipe( true, (byte)1 );
          stopAllSounds();
          playSound( 1, false );
        }
        else if( GameCanvas.timer == 1 )
        {
          GameCanvas.setScene((byte)6);
        }
        else if( GameCanvas.timer == 2 )
        {

          GameCanvas.setScene((byte)3);
        }
        else if( GameCanvas.timer == 3 )
        {
          GameCanvas.setScene((byte)4);
        }
        else if( GameCanvas.timer == 4 )
        {
          GameCanvas.setScene((byte)5);// 关于
        }
        else if( GameCanvas.timer == 5 )
        {
          GameCanvas.stopGame();
        }
      }

      // 作弊按键序列
      if( GameCanvas.pressedActions == cheatSequence[comboIndex] )
      {
        // A matching action moves one step along the sequence, up, up, down, down, left, right,
        // left, right. These moves also steer the menu above, since both checks see the same
        // action.
        comboIndex++;
        if( comboIndex == cheatSequence.length )
        {
          System.out.println("cheat");
          cheatEnabled = true;
          if( cheatEnabled )
          {
            maxLevel = GameData.currentLevel;
          }
          comboIndex = 0;
          return;
        }
      }
      else if( GameCanvas.pressedKeys != 0 || GameCanvas.pressedActions != 0 )
      {
        // Any other press, including keys with no action, restarts matching. Ticks with no input
        // leave the progress unchanged.
        comboIndex = 0;
        return;
      }
    }
    else
    {
      // Any key or action leaves the press-a-key screen. Clearing the input keeps the same press
      // from also moving the menu.
      if( GameCanvas.pressedKeys != 0 || GameCanvas.pressedActions != 0 )
      {
        GameCanvas.showTitle = false;
        resetInput();
      }
    }
  }

  /**
   * Draws the title in one of two modes, the logo with a blinking prompt or the menu.
   */
  public final  static void drawTitle( Graphics graphics )
  {
    graphics.setColor( 0 );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );

    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );

    // Menu mode uses the background, the top banner, two side decorations that slide in, six
    // option strips and a header whose band changes once a game is chosen.
    if( showTitle == false )
    {
      // 绘制MENU背景
      graphics.drawImage( GameCanvas.menuImages[2], GameData.screenWidth - GameCanvas.menuImages[2].getWidth() >> 1, GameData.screenHeight - GameCanvas.menuImages[2].getHeight() >> 1, 20 );

      graphics.drawImage( GameCanvas.menuImages[3], GameData.screenWidth - GameCanvas.menuImages[3].getWidth() >> 1, 0, 20 );

      // 两侧滑入的装饰图
      graphics.drawImage( GameCanvas.menuImages[6], 0 - ( 50 - ( ( cursor > 50 ) ? 50 : cursor ) ), GameData.screenHeight - 39, 20 );
      // The offset 50 - min(cursor, 50) starts each decoration 50 pixels off its screen edge and
      // brings it to rest when cursor reaches 50.
      graphics.drawImage( GameCanvas.menuImages[7], GameData.screenWidth - 50 + ( 50 - ( ( cursor > 50 ) ? 50 : cursor ) ), GameData.screenHeight - 45, 20 );

      // 绘制选项
      int h = ( GameData.screenHeight >> 1 ) - 72 + 12;
      // Options start 60 pixels above the vertical centre and are 24 pixels apart. Example: screen
      // height 208 puts them at 44, 68, … 164.
      int x = ( GameData.screenWidth - GameCanvas.menuImages[4].getWidth() ) >> 1;
      for( int i = 0; i < 6; i++ )
      {
        // Each option strip is one 15-pixel band of a taller sheet; drawing the sheet i*15 higher
        // inside a 15-pixel clip shows band i.
        if( GameCanvas.timer == i )
        {
          graphics.setClip( x, h, GameCanvas.menuImages[9].getWidth(), 15 );
          // The highlighted option takes its band from the highlighted sheet in slot 9.
          graphics.drawImage( GameCanvas.menuImages[9], x, h - i * 15, 20 );
          graphics.setClip( x - 24, h - 2, 19, 19 );
          // A two-frame, 19-pixel-wide marker to the left of the highlighted option alternates
          // frames on each tick.
          graphics.drawImage( GameCanvas.menuImages[5], x - 24 - ( frameCounter & 1 ) * 19, h - 2, 20 );
        }
        else
        {
          graphics.setClip( x, h, GameCanvas.menuImages[4].getWidth(), 15 );
          graphics.drawImage( GameCanvas.menuImages[4], x, h - i * 15, 20 );
        }
        h += 24;
      }

      // The header is re-centred using the width of its own image.
      x = ( GameData.screenWidth - GameCanvas.menuImages[8].getWidth() ) >> 1;
      // Before a game is chosen, the top 39 rows of the header sheet are shown. Afterwards a
      // 46-row clip with the sheet raised 39 pixels shows its lower part.
      if( selected == -1 )
      {
        graphics.setClip( x, 0, 108, 39 );
        graphics.drawImage( GameCanvas.menuImages[8], x, 0, 20 );
      }
      else
      {
      	graphics.setClip( x, 0, 108, 46 );
        graphics.drawImage( GameCanvas.menuImages[8], x, -39, 20 );
        // The wipe starts only after 10 ticks of the changed header, matching the check in
        // updateTitle.
        if( selected > 10 )
        {
          GameCanvas.drawWipe( graphics );
        }
      }
    }
    else
    {
      // 绘制Logo
      graphics.drawImage( GameCanvas.menuImages[0], GameData.screenWidth - GameCanvas.menuImages[0].getWidth() >> 1, 0, 20 );

      // 绘制按任意键开始
      if( ( frameCounter & 3 ) < 2 )  // 闪烁效果
      {
        // (frameCounter & 3) < 2 shows the prompt for two ticks out of every four.
        graphics.drawImage( GameCanvas.menuImages[1], GameData.screenWidth - GameCanvas.menuImages[1].getWidth() >> 1, GameData.screenHeight - GameCanvas.lineSpacing, 20 );
      }
    }
  }

  /**
   * Releases the wrapped text.
   */
  public final static void exitMessage()
  {
    GameCanvas.lines = null;
  }

  /**
   * Wraps the help text to the screen width minus a margin of two wide glyphs and starts at the
   * top with both scroll limits off.
   */
  public final static void enterMessage()
  {
    // Also used by setSubState(2), so the pause menu's help screen starts the same way.
    wrapText( GameData.menuLabels[6], GameCanvas.font, GameData.screenWidth - GameCanvas.chineseCharWidth * 2 );
    GameCanvas.timer = 0;
    GameCanvas.cursor = 0;
    GameCanvas.canScrollUp = false;
    GameCanvas.canScrollDown = false;
  }

  /**
   * timer cycles 0–2 to bob the scroll arrows. Up and down move the first visible line, limited by
   * the flags from the last draw, and the right soft key returns to the title.
   */
  public final static void updateMessage()
  {
    GameCanvas.timer++;
    if( GameCanvas.timer > 2 )
    {
      GameCanvas.timer = 0;
    }

    if( GameCanvas.pressedActions == GameCanvas.UP )
    {
      if( GameCanvas.canScrollUp )
      {
        GameCanvas.cursor--;
        if( GameCanvas.cursor < 0 )
        {
          GameCanvas.cursor = 0;
        }
      }
    }
    else if( GameCanvas.pressedActions == 2 )
    {
      if( GameCanvas.canScrollDown )
      {
        GameCanvas.cursor++;
      }
    }
    else if( GameCanvas.pressedActions == 11 )
    {
      // Only the right soft key (action 11) leaves; fire does nothing on this screen.
      GameCanvas.setScene((byte)2);
    }
  }

  /**
   * Draws the scrolling text in lines starting at line cursor. isMenu true draws the main-menu
   * header, and false draws an outlined title for the pause-menu version.
   */
  public final  static void drawMessage( Graphics graphics, boolean isMenu )
  {
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0 );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
    if( isMenu )
    {
      // 绘制MENU背景
      graphics.drawImage( GameCanvas.menuImages[2], GameData.screenWidth - GameCanvas.menuImages[2].getWidth() >> 1, GameData.screenHeight - GameCanvas.menuImages[2].getHeight() >> 1, 20 );

      graphics.drawImage( GameCanvas.menuImages[3], GameData.screenWidth - GameCanvas.menuImages[3].getWidth() >> 1, 0, 20 );

      int h = 2;
      int x = ( GameData.screenWidth - GameCanvas.menuImages[9].getWidth() ) >> 1;
      graphics.setClip( x, h, GameCanvas.menuImages[9].getWidth(), 15 );
      // Band 2 of the highlighted menu sheet (30 = 2*15 pixels up) is the header for this screen,
      // the same band as its menu entry.
      graphics.drawImage( GameCanvas.menuImages[9], x, h - 30, 20 );
    }
    else
    {
      // The pause-menu version has no menu art loaded, so a text label with a one-pixel outline is
      // drawn instead.
      drawOutlinedText(graphics, GameData.menuLabels[2], GameData.screenWidth >> 1, 4, 17, 0, 0xffffff, 1 );
    }

    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0xffffff );
    // Lines are drawn from y 60 down to this limit; anything below it is left for scrolling.
    int bottomY = GameData.screenHeight - 30;
    // Recomputed on every paint; the update of the next tick reads it.
    GameCanvas.canScrollDown = false;
    for( int i = GameCanvas.cursor; i < GameCanvas.lines.length; i++ )
    {
      // Example: lineSpacing 16 and screen height 208 give a limit of 178, so lines land at 60,
      // 76, … 172, and the ninth line (188) stops the loop and allows scrolling down.
      int y = 60 + GameCanvas.lineSpacing * (i - GameCanvas.cursor);
      if( y > bottomY )
      {
         GameCanvas.canScrollDown = true;
         break;
      }
      graphics.drawString( GameCanvas.lines[i], GameData.screenWidth >> 1, y, 17 );
    }

    // Scrolling up is possible whenever the first line is not showing.
    if( GameCanvas.cursor > 0 )
    {
       GameCanvas.canScrollUp = true;
    }
    else
    {
       GameCanvas.canScrollUp = false;
    }

    // The arrows bob by timer (0–2) pixels: the up arrow sits above the first line and the down
    // arrow below the limit.
    if( GameCanvas.canScrollUp )
    {
      graphics.setColor( 0xff0000 );
      drawArrow( graphics, GameData.screenWidth >> 1, 60 - GameCanvas.fontHeight - GameCanvas.timer, 0,
          0xffffff ,0);
    }

    if( GameCanvas.canScrollDown )
    {
      graphics.setColor( 0xff0000 );
      drawArrow( graphics, GameData.screenWidth >> 1, bottomY + GameCanvas.fontHeight + 3 + GameCanvas.timer,
          1,0xffffff ,0);
    }

    // Marks the right soft key as the way back.
    drawScrollArrows( graphics, false, true );
  }

  // 打开选项
  public final static void enterOptions()
  {
    // Editing works on a copy, so backing out with the right soft key leaves the setting
    // unchanged.
    GameCanvas.soundOn = GameCanvas.soundEnabled;
    GameCanvas.cursor = 0;
  }

  /**
   * Left or right toggles the copy, and fire or the left soft key commits and saves it, stopping
   * the music if sound was turned off. The right soft key leaves without saving. cursor only
   * animates the arrows.
   */
  public final static void updateOptions()
  {
    // Grows without limit; drawOptions only uses its low two bits.
    GameCanvas.cursor++;

    if( GameCanvas.pressedActions == GameCanvas.UP || GameCanvas.pressedActions == 2 )
    {

    }
    else if( GameCanvas.pressedActions == 3 )
    {
      // Left and right both flip the value, since there are only two choices.
      soundOn = !soundOn;
    }
    else if( GameCanvas.pressedActions == 4 )
    {
      soundOn = !soundOn;
    }
    else if( GameCanvas.pressedActions == 10 ||
        GameCanvas.pressedActions == 5 )
    {
      // Playback is stopped before soundEnabled is cleared, because stopSound does nothing once
      // sound is disabled.
      if( GameCanvas.soundOn == false )
      {
        stopAllSounds();
      }
      // The edited value becomes the real switch and is written to the options store.
      GameCanvas.soundEnabled = GameCanvas.soundOn;
      saveOptions();
      GameCanvas.setScene((byte)2);
    }
    else if( GameCanvas.pressedActions == 11 )
    {
      // Cancel: returns to the title without copying soundOn back.
      GameCanvas.setScene((byte)2);
    }
  }

  /**
   * Draws the sound setting with a pulsing arrow on each side. isMenu picks the main-menu header
   * or the outlined pause-menu title, as in drawMessage.
   */
  public final  static void drawOptions( Graphics graphics, boolean isMenu )
  {
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0 );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
    if( isMenu )
    {
      // 绘制MENU背景
      graphics.drawImage( GameCanvas.menuImages[2], GameData.screenWidth - GameCanvas.menuImages[2].getWidth() >> 1, GameData.screenHeight - GameCanvas.menuImages[2].getHeight() >> 1, 20 );

      graphics.drawImage( GameCanvas.menuImages[3], GameData.screenWidth - GameCanvas.menuImages[3].getWidth() >> 1, 0, 20 );

      int h = 2;
      int x = ( GameData.screenWidth - GameCanvas.menuImages[9].getWidth() ) >> 1;
      graphics.setClip(x, h, GameCanvas.menuImages[9].getWidth(), 15 );
      // Band 3 (45 = 3*15) of the highlighted menu sheet is the header for this screen.
      graphics.drawImage( GameCanvas.menuImages[9], x, h - 45, 20 );

    }
    else
    {
      drawOutlinedText(graphics, GameData.menuLabels[3], GameData.screenWidth >> 1, 4, 17, 0, 0xffffff, 1 );
    }

    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0xffffff );
    // menuLabels 9 and 10 are the two possible setting texts, drawn at the screen centre.
    if( GameCanvas.soundOn  )
    {
      graphics.drawString(GameData.menuLabels[9],
          GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17 );
    }
    else
    {
      graphics.drawString(GameData.menuLabels[10],
        GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17 );
    }

    // cursor & 3 moves each arrow 0–3 pixels outward and back, repeating every four ticks.
    // Canvas.LEFT is 2, which drawArrow draws pointing left.
    drawArrow( graphics, ( GameData.screenWidth >> 1 ) - 36 - ( GameCanvas.cursor & 3 ),
        ( GameData.screenHeight >> 1 ) + ( GameCanvas.font.getHeight() >> 1 ) - 1, Canvas.LEFT, 0xffffff ,0);

    drawArrow( graphics, ( GameData.screenWidth >> 1 ) + 35 + ( GameCanvas.cursor & 3 ),
        ( GameData.screenHeight >> 1 ) + ( GameCanvas.font.getHeight() >> 1 ) - 1, 3,0xffffff ,0);

    drawScrollArrows( graphics, true, true );
  }

  // 介绍
  public final static void enterSplash()
  {
      // When the first logo loaded, label 8 is placed before label 7, and the joined text is
      // wrapped like the help text.
      wrapText( GameCanvas.cmccAvailable ? new StringBuffer( String.valueOf( GameData.menuLabels[8])).append( GameData.menuLabels[7]).toString() :
        GameData.menuLabels[7], GameCanvas.font, GameData.screenWidth - chineseCharWidth * 2 );
    GameCanvas.timer = 0;
    GameCanvas.cursor = 0;
    GameCanvas.canScrollUp = false;
    GameCanvas.canScrollDown = false;
  }

  /**
   * Releases the wrapped text.
   */
  public final static void exitSplash()
  {
    GameCanvas.lines = null;
  }

  /**
   * Uses the same scroll handling as updateMessage; the right soft key returns to the title.
   */
  public final static void updateSplash()
  {
    GameCanvas.timer++;
    if( GameCanvas.timer > 2 )
    {
      GameCanvas.timer = 0;
    }

    if( GameCanvas.pressedActions == GameCanvas.UP )
    {
      if( GameCanvas.canScrollUp )
      {
        GameCanvas.cursor--;
        if( GameCanvas.cursor < 0 )
        {
          GameCanvas.cursor = 0;
        }
      }
    }
    else if( GameCanvas.pressedActions == 2 )
    {
      if( GameCanvas.canScrollDown )
      {
        GameCanvas.cursor++;
      }
    }
    else if( GameCanvas.pressedActions == 11 )
    {
      GameCanvas.setScene((byte)2);
    }
  }

  /**
   * Draws the same as drawMessage in menu mode, but takes header band 4 and draws no scroll
   * indicator itself (paint adds it).
   */
  public final static void drawSplash( Graphics graphics )
  {
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0 );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );

    // 绘制MENU背景
    graphics.drawImage( GameCanvas.menuImages[2], GameData.screenWidth - GameCanvas.menuImages[2].getWidth() >> 1, GameData.screenHeight - GameCanvas.menuImages[2].getHeight() >> 1, 20 );

    graphics.drawImage( GameCanvas.menuImages[3], GameData.screenWidth - GameCanvas.menuImages[3].getWidth() >> 1, 0, 20 );

    int h = 2;
    int x = ( GameData.screenWidth - GameCanvas.menuImages[9].getWidth() ) >> 1;
    graphics.setClip( x, h, GameCanvas.menuImages[9].getWidth(), 15 );
    // Band 4 (60 = 4*15) of the highlighted menu sheet is the header for this screen.
    graphics.drawImage( GameCanvas.menuImages[9], x, h - 60, 20 );

    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0xffffff );
    int bottomY = GameData.screenHeight - 30;
    // Recomputed each paint and read by updateSplash on the next tick.
    GameCanvas.canScrollDown = false;
    for( int i = GameCanvas.cursor; i < GameCanvas.lines.length; i++ )
    {
      int y = 60 + GameCanvas.lineSpacing * (i - GameCanvas.cursor);
      if( y > bottomY )
      {
         GameCanvas.canScrollDown = true;
         break;
      }
      graphics.drawString( GameCanvas.lines[i], GameData.screenWidth >> 1, y, 17 );
    }

    if( GameCanvas.cursor > 0 )
    {
       GameCanvas.canScrollUp = true;
    }
    else
    {
       GameCanvas.canScrollUp = false;
    }
    if( GameCanvas.canScrollUp )
    {
      graphics.setColor( 0xff0000 );
      drawArrow( graphics, GameData.screenWidth >> 1, 60 - GameCanvas.fontHeight - GameCanvas.timer, 0,
          0xffffff ,0);
    }
    if( GameCanvas.canScrollDown )
    {
      graphics.setColor( 0xff0000 );
      drawArrow( graphics, GameData.screenWidth >> 1, bottomY + GameCanvas.fontHeight + 3 + GameCanvas.timer,
          1,0xffffff ,0);
    }
  }

  // 选关
  public final static void enterIntro()
  {
    // The highlighted level, read from timer, starts on the highest unlocked one.
    selected = 0;
    timer = maxLevel - 1;
  }

  /**
   * Level select: timer is the highlighted level index. A direction moves to the next level if the
   * tables allow it, and fire or the left soft key starts the level when timer + 1 <= maxLevel.
   * Level indexes that are still locked cannot be chosen.
   */
  public final static void updateIntro()
  {
    // 每个关卡按方向键前进(directions)或后退(directions2)的位掩码
    byte[] directions = new byte[]
    {
      8, 12, 4, 2, 16, 8, 4, 2, 0
    };
    // Each table entry is a bit set of directions: 2 up, 4 right, 8 down, 16 left. A bit in
    // directions moves to the next level and a bit in directions2 moves to the previous one.
    // Example: at index 1, directions holds 12, so right or down advance to 2, and directions2
    // holds 2, so up goes back to 0.
    byte[] directions2 = new byte[]
    {
      0, 2, 18, 16, 8, 4, 2, 16, 8
    };
    // Action codes are turned into table bits here: up (1) uses bit 2, right (4) bit 4, down (2)
    // bit 8, and left (3) bit 16.
    if( GameCanvas.pressedActions == GameCanvas.UP )
    {
      // The forward table is checked first, so a direction set in both tables always moves
      // forward.
      if( ( directions[GameCanvas.timer] & 2 ) != 0 )
      {
        GameCanvas.timer++;
      }
      else if( ( directions2[GameCanvas.timer] & 2 ) != 0 )
      {
        GameCanvas.timer--;
      }
    }
    else if( GameCanvas.pressedActions == 4 )
    {
      if( ( directions[GameCanvas.timer] & 4 ) != 0 )
      {
        GameCanvas.timer++;
      }
      else if( ( directions2[GameCanvas.timer] & 4 ) != 0 )
      {
        GameCanvas.timer--;
      }
    }
    else if( GameCanvas.pressedActions == 2 )
    {
      if( ( directions[GameCanvas.timer] & 8 ) != 0 )
      {
        GameCanvas.timer++;
      }
      else if( ( directions2[GameCanvas.timer] & 8 ) != 0 )
      {
        GameCanvas.timer--;
      }
    }
    else if( GameCanvas.pressedActions == 3 )
    {
      if( ( directions[GameCanvas.timer] & 16 ) != 0 )
      {
        GameCanvas.timer++;
      }
      else if( ( directions2[GameCanvas.timer] & 16 ) != 0 )
      {
        GameCanvas.timer--;
      }
    }
    else if( GameCanvas.pressedActions == 10 ||
        GameCanvas.pressedActions == 5 )
    {
      // Locked levels are ignored without any feedback.
      if( GameCanvas.timer + 1 <= GameCanvas.maxLevel )
      {
        GameCanvas.level = GameCanvas.timer + 1;
      }
      else
      {
        return;
      }
      // The game loading scene reads level to choose what to load.
      setScene((byte)7);
    }
    else if( GameCanvas.pressedActions == 11 )
    {
      // The right soft key leaves to the title.
      GameCanvas.setScene((byte)2);
    }
  }

  /**
   * Level select paints only a black screen; paint adds both scroll indicators.
   */
  public final static void drawBlank( Graphics graphics )
  {
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0 );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
  }

  // 过场动画
  public final static void enterCutscene()
  {
    // Runs script 19 and then covers the screen with a stripe wipe (type 0).
    GameCanvas.startScript( 19 );
    GameCanvas.setWipe( true, (byte)0 );
  }

  /**
   * Each tick advances the dialogue and runs the script until it ends; only then does the wipe
   * decide when to move on to level loading.
   */
  public final static void updateCutscene()
  {
    // Dialogue is advanced before the script runs, so opcode 2 sees the dialogue close in the same
    // tick.
    if( GameCanvas.dialogActive )
    {
      updateDialog();
    }

    // runScript returns once the script yields or ends; the wipe is not checked while a script is
    // running.
    if( GameCanvas.scriptId != -1 )
    {
      runScript();
      return;
    }

    // The wipe only advances while drawCutscene draws it, which happens once no dialogue is
    // showing.
    if( GameCanvas.isWipeDone() )
    {
      setScene( (byte)7 );
    }
  }

  /**
   * Shows the cutscene picture and then either the dialogue box or, when no dialogue is showing,
   * the wipe.
   */
  public final static void drawCutscene( Graphics graphics )
  {
    graphics.setColor( 0 );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.drawImage( GameCanvas.menuImages[10], GameData.screenWidth - GameCanvas.menuImages[10].getWidth() >> 1, GameData.screenHeight - GameCanvas.menuImages[10].getHeight() >> 1, 20 );
    // Returning here pauses the wipe for as long as dialogue is on screen.
    if( GameCanvas.dialogActive )
    {
      GameCanvas.drawDialog( graphics, 1 );
      return;
    }
    GameCanvas.drawWipe( graphics );
  }

  /**
   * The loading picture is only needed while this scene shows.
   */
  public final static void exitGameLoading()
  {
    GameCanvas.loadingImage = null;
  }

  /**
   * Clears the menu assets and sounds before loading level assets into the same arrays.
   */
  public final static void enterGameLoading()
  {
    // Starts at 7, so the first step (10) runs on the third tick.
    GameCanvas.timer = 7;
    try
    {
      GameCanvas.loadingImage = Image.createImage( "/loading.png" );
    }
    catch( Exception e )
    {
    }

    releaseSounds();

    for( int i = 0; i < GameCanvas.menuImages.length; i++ )
    {
      GameCanvas.menuImages[i] = null;
    }

    for( int i = 0; i < GameCanvas.sceneImages.length; i++ )
    {
      GameCanvas.sceneImages[i] = null;
    }

    for( int i = 0; i < GameCanvas.itemImages.length; i++ )
    {
      GameCanvas.itemImages[i] = null;
    }
    // Asks for collection so that the freed menu images can be reused before the level sheets are
    // decoded.
    System.gc();
  }

  /**
   * Loads level assets one step per tick, like updateLoading: sounds at 10, images at 20, an empty
   * step at 30, the level at 40 and play at 50.
   */
  public final static void updateGameLoading()
  {
    GameCanvas.timer++;
    switch( GameCanvas.timer )
    {
      case 10:

        // Slots 0–2 are replaced by the three sounds used during play.
        loadSound( 0, "hurt.wav");
        loadSound( 1, "ding.wav");
        loadSound( 2, "boomtile.wav");

        GameCanvas.timer += 9;
        break;
      case 20:

        try
        {
        	// Animation sheets fill sceneImages from slot 0 and their widths are cached beside
        	// them. An exception stops the rest of this step and is printed.
        	for( int i = 0; i < GameData.animationNames.length; i++ )
          {
            GameCanvas.sceneImages[i] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( GameData.animationNames[i] + ".pnp" ), 0, 0 );
            GameCanvas.sceneImageWidths[i] = (short)GameCanvas.sceneImages[i].getWidth();
          }

          for( int i = 0; i < GameData.imageNames.length; i++ )
          {
            GameCanvas.itemImages[i] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( GameData.imageNames[i] + ".pnp" ), 0, 0 );
            GameCanvas.itemImageWidths[i] = (short)GameCanvas.itemImages[i].getWidth();
          }

          // Only levels up to 3 load background sheets here, and only they set tileShift and
          // tileMask. Higher levels keep whatever values are already there.
          if( level <= 3 )
          {
            // tileShift 1 and tileMask 1 mean the tile sheets are two tiles wide: a tile id's row
            // is id >> 1 and its column is id & 1.
            tileShift = 1;
            tileMask = 1;

            GameCanvas.sceneImages[GameData.animationCount] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "bg0_1.pnp" ), 0, 0 );
            // A sheet h pixels tall with two 24-pixel columns holds h/24*2 tiles. That count is
            // the first id of the next layer. Example: h 240 gives 20, so layer-2 tile 20 is tile
            // 0 of its own sheet.
            GameCanvas.layer1Offset = GameCanvas.sceneImages[GameData.animationCount].getHeight() / 24 * 2;
            GameCanvas.sceneImages[GameData.layer2SheetSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "bg0_2.pnp" ), 0, 0 );
            GameCanvas.layer2Offset = GameCanvas.sceneImages[GameData.layer2SheetSlot].getHeight() / 24 * 2;
            // Obstacle layer ids come after both earlier sheets, so their offset is the sum of the
            // two tile counts.
            GameCanvas.layer2Offset += GameCanvas.layer1Offset;
            GameCanvas.sceneImages[GameData.obstacleSheetSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource( "bg0_3.pnp" ), 0, 0 );
          }

          // These HUD and dialog images land in fixed slots whose indexes GameData keeps past the
          // animation slots.
          GameCanvas.sceneImages[GameData.dialogFrameSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("topic.pnp"), 0 ,0 );
          GameCanvas.sceneImages[GameData.pressKeySlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("press.pnp"), 0 ,0 );
          GameCanvas.sceneImages[GameData.statusBarSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("status.pnp"), 0 ,0 );
          GameCanvas.sceneImages[GameData.healthBarSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("health.pnp"), 0 ,0 );
          GameCanvas.sceneImages[GameData.boomTileSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("boomtile.pnp"), 0 ,0 );
          GameCanvas.sceneImages[GameData.shieldIconSlot] = ResourceDecoder.decodeImage( ResourceDecoder.readResource("what.pnp"),0,0 );

          markImage = ResourceDecoder.decodeImage( ResourceDecoder.readResource("mark.pnp"),0,0);
        }
        catch( Exception e )
        {
          // Unlike the menu loader, a failure here is printed; the remaining images of this step
          // stay null.
          e.printStackTrace();
        }
        GameCanvas.timer += 9;
        break;
      case 30:

        GameCanvas.timer += 9;
        break;
      case 40:
        // Builds the chosen level's map, actors and camera state before play starts.
        startLevel(GameCanvas.level);
        GameCanvas.timer += 9;
        break;
      case 50:
        // Play begins on the next tick's swap; resetToMap then starts the uncovering wipe.
        setScene((byte)8);
        break;
    }
  }

  /**
   * Uses the same layout as drawLoading.
   */
  public final  static void drawGameLoading( Graphics graphics )
  {
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0 );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
    if( GameCanvas.loadingImage != null )
    {
      graphics.drawImage( GameCanvas.loadingImage,  GameData.screenWidth - GameCanvas.loadingImage.getWidth() >> 1, 0, 20 );
    }

    graphics.setColor( 0xffffff );
    graphics.drawString( GameData.menuLabels[14], GameData.screenWidth >> 1, ( GameData.screenHeight >> 1 ) - GameCanvas.lineSpacing, 17 );

    int color = 255;
    int width = 100;
    int height = 5;
    // The bar grows twice as fast as timer, so it fills all 100 pixels at 50.
    int percent = GameCanvas.timer * 2;

    int x = ( ( GameData.screenWidth - width  ) >> 1 ) + 0;
    int y = GameData.screenHeight >> 1;
    drawGradientBox( graphics, x, y, width, height,  0x77ffff );
    drawGradientBox( graphics, x, y, percent, height, color );
  }

  // 动画效果
  public final static void createEffects()
  {
    // A fixed pool of 20 effects reused for the whole session; spawnEffect hands out inactive
    // entries and never allocates.
    effects = new Actor[20];
    for( int i = 0; i < 20; i++ )
    {
      effects[i] = new Actor();
    }
  }

  /**
   * Empties the effect pool. Active entries first go through releaseEffect, which writes their
   * spawn state back to the portal table, and then every entry is reset.
   */
  public final static void updateEffects()
  {
    for( int i = 0; i < 20; i++ )
    {
      // Going through releaseEffect lets effects scrolled off by a level change or camera snap
      // spawn again later, unless they are marked as used up.
      if( effects[i].active )
      {
        releaseEffect(effects[i]);
      }
      // Every slot is reset, whether it was active or not.
      effects[i].reset();
    }
  }

  /**
   * Prepares a level: it clears the transition flags and effects, loads the map, resets the scroll
   * buffer and camera state, creates the level's actors, sets the player's health and snaps the
   * camera to the player.
   */
  public final static void startLevel( int level )
  {
    GameCanvas.showRetry = false;
    GameCanvas.continueToNext = false;
    // Effects must be released before loadMap replaces portalData, because releasing writes into
    // that table.
    updateEffects();
    loadMap(level);
    GameData.initLevelFlags(level);
    // lastTile -1 together with redrawAll makes the next drawMap redraw the whole buffer.
    GameCanvas.lastTileX = -1;
    GameCanvas.lastTileY = -1;
    GameCanvas.scrollX = 0;
    GameCanvas.scrollY = 0;
    // targetX -1 means the next transition has no teleport target.
    GameCanvas.redrawAll = true;
    GameCanvas.targetX = -1;
    GameCanvas.targetY = -1;
    MapBlock actor = null;
    MapBlock platform = null;
    MapBlock startBlock = null;
    GameCanvas.activeActor = -1;
    int transitionAction = 0;

    // Only levels 0 and 1 get actors and an opening script here. The map position 2112, 7168 is in
    // 8.8 fixed point (256 per tile), so the player starts at tile x 8.25, y 28.
    if( level == 0 || level == 1 )
    {
      GameCanvas.player.spawn(2112, 7168, 0);
      actors = new MapBlock[5];

      // The MapBlock arguments are position in 8.8 units, columns, rows, tile ids and per-tile
      // quadrant masks (-1 means the whole tile is solid).
      actors[0] = new MapBlock( 23 << 8, 27 << 8, 1, 1, new byte[]{ 14 }, new byte[]{ -1 } );
      actors[1] = new MapBlock( 8 << 8, 18 << 8, 1, 1, new byte[]{ 15 }, new byte[]{ -1 } );
      actors[2] = new MapBlock( 28 << 8, 27 << 8, 1, 1, new byte[]{ 15 }, new byte[]{ -1 } );

      // Path layout: byte 0 is a loop flag (1 repeats), then x tile, x fraction, y tile and y
      // fraction, then for each segment its frame count followed by the end point in the same four
      // bytes. This path moves from tile (13, 13) to (13, 12) over 10 frames and stops.
      byte[] actorTemplate = new byte[10];
      actorTemplate[1] = 13;
      actorTemplate[3] = 13;
      actorTemplate[5] = 10;
      actorTemplate[6] = 13;
      actorTemplate[8] = 12;

      actors[3] = new MapBlock(actorTemplate[1] << 8, actorTemplate[3] << 8, 1, 1, new byte[]{ 9 }, new byte[]{ -1 } );
      actors[3].pathFrame = 0;
      actors[3].path = actorTemplate;
      // Computes the path bounds and cumulative frame counts that actorPosition needs; it must run
      // after path is set.
      initActorBounds(actors[3]);


      // This block has no path; animState 0 keeps it solid to hitTest until it reaches 3.
      actors[4] = new MapBlock( 20 << 8, 13 << 8, 1, 1, new byte[]{ 9 }, new byte[]{ -1 } );
      actors[4].animState = 0;

      GameCanvas.doors = new byte[]{ 14, 13, 4, 35, 0, 4, 35, 14, 13, 0, 21, 13, 3, 20, 0, 3, 20, 21, 13, 0, 6, 6, 6, 6, -1 };
      // Starts the opening script, which runs before player control since updateGame gives scripts
      // priority.
      startScript(0);
    }

    // Level 1 and cheat mode always start at full health (1024). Other levels start with the value
    // stored for the level.
    if( GameCanvas.level == 1 || cheatEnabled == true )
    {
      GameCanvas.player.maxHealth = 1024;
      GameCanvas.player.health = GameCanvas.player.maxHealth;
    }
    else
    {
      GameCanvas.player.health = levelHealth[GameCanvas.level - 1];
    }

    GameCanvas.pendingDelay = 0;
    // shownHealth is the health shown last frame; making them equal stops the HUD from flashing red
    // on the first frame.
    GameCanvas.player.shownHealth = GameCanvas.player.health;
    // Snapping forces a full redraw and spawns every portal effect inside the first view.
    GameCanvas.snapCamera = true;
    GameCanvas.centerCamera( GameCanvas.player.posX, GameCanvas.player.posY - 192 );
  }

  /**
   * Reads the map resource named "lv" + ordinal + ".map". Its format is two 16-bit big-endian
   * sizes, four width×height byte layers in row order (floor, upper, obstacle, quadrant flags),
   * one count byte, that many (x, entry count) portal pairs, and then each portal's (y, type)
   * pairs.
   */
  public final static void loadMap( int ordinal )
  {
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream( ResourceDecoder.readResource( "lv" + ordinal + ".map" ) );

      // & binds tighter than |, so this is (high << 8) | (low & 255). Example: bytes 0 and 40 give
      // a width of 40.
      GameCanvas.mapWidth = bais.read() << 8 | bais.read() & 255;
      GameCanvas.mapHeight = bais.read() << 8 | bais.read() & 255;
      if( GameCanvas.mapTiles != null )
      {
        GameCanvas.mapTiles = null;
      }
      if( GameCanvas.mapLayer2 != null )
      {
        GameCanvas.mapLayer2 = null;
      }
      if( GameCanvas.mapObstacles != null )
      {
        GameCanvas.mapObstacles = null;
      }
      // One temporary buffer of width×height bytes is refilled for each of the four layers.
      GameCanvas.mapSize = GameCanvas.mapWidth * GameCanvas.mapHeight;
      byte[] tempArray = new byte[GameCanvas.mapSize];
      GameCanvas.mapTiles = new byte[GameCanvas.mapHeight][GameCanvas.mapWidth];
      // A single read call is assumed to fill the whole buffer, which holds for a
      // ByteArrayInputStream with enough data.
      bais.read( tempArray );
      for( int j = 0; j < GameCanvas.mapHeight; j++ )
      {
        for( int i = 0; i < GameCanvas.mapWidth; i++ )
        {
          GameCanvas.mapTiles[j][i] = tempArray[j * GameCanvas.mapWidth + i];
        }
      }

      GameCanvas.mapLayer2 = new byte[GameCanvas.mapHeight][GameCanvas.mapWidth];
      bais.read( tempArray );
      for( int j = 0; j < GameCanvas.mapHeight; j++ )
      {
        for( int i = 0; i < GameCanvas.mapWidth; i++ )
        {
          GameCanvas.mapLayer2[j][i] = tempArray[j * GameCanvas.mapWidth + i];
        }
      }

      GameCanvas.mapObstacles = new byte[GameCanvas.mapHeight][GameCanvas.mapWidth];
      bais.read( tempArray );
      for( int j = 0; j < GameCanvas.mapHeight; j++ )
      {
        for( int i = 0; i < GameCanvas.mapWidth; i++ )
        {
          GameCanvas.mapObstacles[j][i] = tempArray[j * GameCanvas.mapWidth + i];
        }
      }

      GameCanvas.mapFlags = new byte[GameCanvas.mapHeight][GameCanvas.mapWidth];
      bais.read( tempArray );
      for( int j = 0; j < GameCanvas.mapHeight; j++ )
      {
        for( int i = 0; i < GameCanvas.mapWidth; i++ )
        {
          GameCanvas.mapFlags[j][i] = tempArray[j * GameCanvas.mapWidth + i];
        }
      }

      // The portal count is one unsigned byte, so a map holds at most 255 portal columns.
      int length = bais.read();
      GameCanvas.portals = null;
      if( GameCanvas.portalData != null )
      {
        for( int i = 0; i < GameCanvas.portalData.length; i++ )
        {
          GameCanvas.portalData[i] = null;
        }
        GameCanvas.portalData = null;
      }

      // portals holds (column x, entry count) pairs. updatePortals stops at the first column
      // beyond the view, so columns must be stored in ascending x.
      GameCanvas.portals = new byte[length << 1];
      GameCanvas.portalData = new byte[length][];
      // The loop steps i by two through the two post-increments in its body.
      for( int i = 0; i < ( length << 1 ); )
      {
        GameCanvas.portals[i++] = ((byte)(bais.read() & 255));
        GameCanvas.portals[i++] = ((byte)(bais.read() & 255));
      }

      for( int j = 0; j < length; j++ )
      {
        // Each map entry is stored as three bytes (y, type, state). The state starts at 0 (ready
        // to spawn), and triggerPortal and releaseEffect change it.
        GameCanvas.portalData[j] = new byte[GameCanvas.portals[(j << 1) + 1] * 3];
        for( int i = 0; i < GameCanvas.portals[(j << 1) + 1] * 3; )
        {
          GameCanvas.portalData[j][(i++)] = ((byte)(bais.read() & 255));
          GameCanvas.portalData[j][(i++)] = ((byte)(bais.read() & 255));
          GameCanvas.portalData[j][(i++)] = 0;
        }
      }

      bais.close();

      System.out.println("LoadGameWorldMap OK");
    }
    catch( Exception e )
    {
      // Any read error is only printed, leaving the map fields as far as they had been filled.
      System.out.println("LoadGameWorldMap error " + e.getMessage());
    }
  }

  /**
   * Called when a level is won: it unlocks the next level, sends the player to the ending text
   * after the last level or back through loading to level select otherwise, and saves progress.
   */
  public final static void nextLevel()
  {
    GameCanvas.level++;
    // Raises the unlock mark as soon as the new level exceeds it.
    if( GameCanvas.level > GameCanvas.maxLevel )
    {
      GameCanvas.maxLevel = GameCanvas.level;
    }
    // After the last level, the next play starts again at level 1 with every level unlocked.
    if( GameCanvas.level > GameData.currentLevel )
    {
      GameCanvas.level = 1;
      GameCanvas.maxLevel = GameData.currentLevel;
      setScene((byte)10);
    }
    else
    {
      // mapReady sends the loading scene on to level select instead of the title.
      GameCanvas.mapReady = true;
      setScene((byte)1);
    }
    if( GameCanvas.level > GameCanvas.maxLevel )
    {
      GameCanvas.maxLevel += 1;
    }
    // Progress is saved on every level change, including the wrap after the last level.
    saveGame();
  }

  // 地图
  public final static void resetToMap()
  {
    // Entered on every switch to the play scene. It starts in active play with an uncovering wipe,
    // and gameplay waits for the wipe to finish.
    GameCanvas.subState = 0;
    GameCanvas.timer = 0;
    GameCanvas.soundOn = false;
    // With wipeIn false the type argument is not used; the wipe keeps the type chosen by the last
    // covering wipe.
    GameCanvas.setWipe( false, (byte)1 );
  }

  /**
   * One play tick, chosen by subState. In active play the order is: shake, wait for the wipe,
   * dialogue, script (which blocks everything else), the transition countdown, actor paths,
   * camera, portals, player and effects.
   */
  public final static void updateGame()
  {
    // Active play: each section below can return early and freeze the rest of the tick.
    if( GameCanvas.subState == 0 )
    {
      // 屏幕震动
      if( GameCanvas.shakeTicks > 0 )
      {
        // Odd and even counts push the camera in opposite directions by shakeTicks*8 units, which
        // shrinks each tick. Example from 8: +64, -56, +48, … centerCamera then eases the camera
        // back.
        GameCanvas.cameraY += ( ( GameCanvas.shakeTicks & 1 ) == 0 ? GameCanvas.shakeTicks << 3 : -( GameCanvas.shakeTicks << 3 ) );
        GameCanvas.shakeTicks--;
        // When a burst ends, any level other than 9 starts a new burst of 1–8 ticks and re-centres
        // the camera. The shake therefore keeps going until something sets shakeTicks to 0, such as
        // script opcode 13.
        if( GameCanvas.shakeTicks <= 0 )
        {
          // On level 9 the next burst happens only while continueToNext is set.
          if( GameCanvas.level == 9 )
          {
            if( GameCanvas.continueToNext == false )
            {
              GameCanvas.shakeTicks = 0;
            }
            else
            {
              GameCanvas.shakeTicks = GameCanvas.randomRange(1, 9 );
            }
          }
          else
          {
            GameCanvas.shakeTicks = GameCanvas.randomRange(1, 9 );
            GameCanvas.centerCamera(GameCanvas.player.posX, GameCanvas.player.posY - 192 );
          }
        }
      }
      // Nothing else moves until the uncovering wipe has finished.
      if( isWipeDone() == false )
      {
        return;
      }

      // 游戏逻辑
      if( GameCanvas.dialogActive )
      {
        // Dialogue is advanced even while a script runs, so a script waiting on opcode 2 can
        // resume.
        updateDialog();
      }

      // A running script takes over the whole tick; the player and actors only move when the
      // script tells them to.
      if( GameCanvas.scriptId != -1 )
      {
        runScript();
        return;
      }

      // The closing half of a transition: counts down, runs the action at 0, then starts the
      // opening half at -20.
      if( GameCanvas.pendingDelay > 0 )
      {
        GameCanvas.pendingDelay--;
        if( GameCanvas.pendingDelay == 0 )
        {
          // Exactly one action runs when the countdown ends: the retry menu, the next level, or a
          // teleport with a camera snap.
          if( GameCanvas.showRetry )
          {
            GameCanvas.setSubState((byte)5);
          }
          else if( GameCanvas.continueToNext )
          {
            GameCanvas.nextLevel();
          }
          else
          {
            // targetX -1 means stay in place; only the camera is snapped.
            if( GameCanvas.targetX != -1 )
            {
              GameCanvas.player.posX = GameCanvas.targetX;
              GameCanvas.player.posY = GameCanvas.targetY;
            }
            GameCanvas.snapCamera = true;
            GameCanvas.centerCamera(GameCanvas.player.posX, GameCanvas.player.posY - 192 );
          }

          // The opening half always lasts 20 ticks.
          GameCanvas.pendingDelay = -20;
        }
      }
      else if( GameCanvas.pendingDelay < 0 )
      {
        // The opening half counts up to 0 and then gives control back.
        GameCanvas.pendingDelay++;
        if( GameCanvas.pendingDelay == 0 )
        {
          // On level 1 a transition with no teleport target restarts the opening script.
          if( GameCanvas.level == 1 && GameCanvas.targetX == -1 )
          {
            GameCanvas.startScript(0);
          }
        }
      }

      // Actors, camera and player stay frozen for the whole transition.
      if( GameCanvas.pendingDelay != 0 )
      {
        return;
      }

      // Moves each actor that is following a path one frame along it.
      for( int i = 0; i < GameCanvas.actors.length; i++ )
      {
        MapBlock actor = GameCanvas.actors[i];
        if( actor.onPath )
        {
          // actorPosition returns (y << 16) + x for the next frame. The previous position is kept
          // in origin before the new one is stored.
          int selectedActor = GameCanvas.actorPosition(i, 1 );
          actor.originX = actor.cellX;
          actor.originY = actor.cellY;
          actor.cellX = (selectedActor & 65535 );
          actor.cellY = (selectedActor >> 16 & 65535 );

          // When the frame count reaches the total path length, a looping path (byte 0 == 1)
          // starts again from frame 0; otherwise the path is dropped and the actor stops where it
          // is.
          actor.pathFrame++;
          if( actor.pathFrame >= actor.pathLength )
          {
            if( actor.path[0] == 1 )
            {
              actor.originX = actor.cellX;
              actor.originY = actor.cellY;
              actor.pathFrame = 0;
            }
            else
            {
              actor.originX = actor.cellX;
              actor.originY = actor.cellY;
              actor.path = null;
              actor.onPath = false;
            }
          }
        }
      }

      // The chosen actor's animState climbs one step per tick and stops at 3. hitTest then no
      // longer treats it as solid.
      if( GameCanvas.activeActor != -1 )
      {
        GameCanvas.actors[GameCanvas.activeActor].animState++;
        if( GameCanvas.actors[GameCanvas.activeActor].animState > 3 )
        {
          GameCanvas.actors[GameCanvas.activeActor].animState = 3;
          GameCanvas.activeActor = -1;
        }
      }

        // The camera target is 192 units (three quarters of a tile) above the player.
        GameCanvas.centerCamera(GameCanvas.player.posX, GameCanvas.player.posY - 192 );
        // Spawns effects for portal rows and columns that have just entered the view.
        GameCanvas.updatePortals( false );
        GameCanvas.player.update();
        GameCanvas.tickEffects();
        // The left soft key opens the pause menu.
        if( GameCanvas.pressedActions == 10 )
        {
          GameCanvas.setSubState((byte)1);
        }
    }
    else if( GameCanvas.subState == 1 )
    {
      // The pause menu has five entries that stop at the ends instead of wrapping: resume, help,
      // options, quit to title and exit.
      if( GameCanvas.pressedActions == GameCanvas.UP )
      {
        GameCanvas.timer--;
        if( GameCanvas.timer < 0 )
        {
          GameCanvas.timer = 0;
        }
      }
      else if( GameCanvas.pressedActions == 2 )
      {
        GameCanvas.timer++;
        if( GameCanvas.timer > 4 )
        {
          GameCanvas.timer = 4;
        }
      }
      else if( GameCanvas.pressedActions == 10 ||
          GameCanvas.pressedActions == 5 )
      {
        // Choosing an entry also clears input, so the press does not carry into the new mode.
        if( GameCanvas.timer == 0 )
        {
          GameCanvas.setSubState((byte)0);
        }
        else if( GameCanvas.timer == 1 )
        {
          GameCanvas.setSubState((byte)2);
        }
        else if( GameCanvas.timer == 2 )
        {
          GameCanvas.setSubState((byte)3);
        }
        else if( GameCanvas.timer == 3 )
        {
          // Clearing mapReady makes loading continue to the title.
          GameCanvas.mapReady = false;
          GameCanvas.setScene((byte)1);
        }
        else if( GameCanvas.timer == 4 )
        {
          // Exits the application after the current tick.
          GameCanvas.stopGame();
        }

        // Cleared for every confirm, including the ones that stay in play.
        GameCanvas.resetInput();
      }
      else if( GameCanvas.pressedActions == 11 )
      {
        GameCanvas.setSubState((byte)0);
        GameCanvas.resetInput();
      }
    }
    else if( GameCanvas.subState == 2 )
    {
      // Help inside play: the same scroll handling as updateMessage, with the right soft key
      // returning to the pause menu.
      GameCanvas.timer++;
      if( GameCanvas.timer > 2 )
      {
        GameCanvas.timer = 0;
      }

      if( GameCanvas.pressedActions == GameCanvas.UP )
      {
        if( GameCanvas.canScrollUp )
        {
          GameCanvas.cursor--;
          if( GameCanvas.cursor < 0 )
          {
            GameCanvas.cursor = 0;
          }
        }
      }
      else if( GameCanvas.pressedActions == 2 )
      {
        if( GameCanvas.canScrollDown )
        {
          GameCanvas.cursor++;
        }
      }
      else if( GameCanvas.pressedActions == 11 )
      {
        GameCanvas.setSubState((byte)1);
      }
    }
    else if( GameCanvas.subState == 3 )
    {
      // The arrow animation counter cycles 0–2 here; drawOptions only uses its low two bits.
      GameCanvas.cursor++;
      if( GameCanvas.cursor > 2 )
      {
        GameCanvas.cursor = 0;
      }

      if( GameCanvas.pressedActions == GameCanvas.UP || GameCanvas.pressedActions == 2 )
      {

      }
      else if( GameCanvas.pressedActions == 3 )
      {
        soundOn = !soundOn;
      }
      else if( GameCanvas.pressedActions == 4 )
      {
        soundOn = !soundOn;
      }
      else if( GameCanvas.pressedActions == 10 ||
          GameCanvas.pressedActions == 5 )
      {
        // Confirm commits and saves the setting; unlike the main options screen, no players are
        // stopped here.
        GameCanvas.soundEnabled = GameCanvas.soundOn;
        saveOptions();
        GameCanvas.setSubState((byte)1);
      }
      else if( GameCanvas.pressedActions == 11 )
      {
        GameCanvas.setSubState((byte)1);
      }
    }
    else if( GameCanvas.subState == 4 )
    {

    }
    else if( GameCanvas.subState == 5 )
    {
      // Retry menu (two entries): 0 reloads saved progress and restarts the current level, and 1
      // quits to the title.
      if( GameCanvas.pressedActions == GameCanvas.UP )
      {
        GameCanvas.timer--;
        if( GameCanvas.timer < 0 )
        {
          GameCanvas.timer = 0;
        }
      }
      else if( GameCanvas.pressedActions == 2 )
      {
        GameCanvas.timer++;
        if( GameCanvas.timer > 1 )
        {
          GameCanvas.timer = 1;
        }
      }
      else if( GameCanvas.pressedActions == 10 ||
          GameCanvas.pressedActions == 5 )
      {
        if( GameCanvas.timer == 0 )
        {
          // Reloading the save restores the stored health before startLevel reads it.
          GameCanvas.loadGame();
          // Level 0 is turned into 1.
          GameCanvas.startLevel(GameCanvas.level == 0 ? 1 : GameCanvas.level );
          GameCanvas.setSubState((byte)0);
        }
        else if( GameCanvas.timer == 1 )
        {
          GameCanvas.mapReady = false;
          GameCanvas.setScene((byte)1);
        }
        GameCanvas.resetInput();
      }
    }
  }

  /**
   * Runs the setup for a play sub-mode and then switches to it. Setup runs first, so the drawing
   * of the new mode sees initialised data.
   */
  public final static void setSubState( byte state )
  {
    switch( state )
    {
      case 0:
        // Only these levels use the particle arrays during play.
        if( GameCanvas.level == 4||GameCanvas.level == 5||GameCanvas.level == 6||GameCanvas.level == 8||GameCanvas.level == 9 )
        {
          GameCanvas.initParticles();
        }
        break;
      case 1:

        GameCanvas.timer = 0;
        GameCanvas.initStars();
        break;
      case 2:

        GameCanvas.enterMessage();
        break;
      case 3:

        GameCanvas.enterOptions();
        break;
      case 4:

        GameCanvas.soundOn = false;
        break;
      case 5:

        GameCanvas.initStars();
        break;
    }
    // The assignment comes last, after any setup.
    GameCanvas.subState = state;
  }

  /**
   * Draws the play scene for the current subState.
   */
  public final static void drawGame( Graphics graphics )
  {
    if( GameCanvas.subState == 0 )
    {
      // Map positions are 8.8 fixed point (256 per tile) and tiles are 24 pixels, so units convert
      // to pixels by *24 >> 8. Example: cameraX 600 has 88 units into its tile, 88*24 >> 8 = 8
      // pixels, so the map starts 8 pixels left of offsetX.
      int posX = GameData.offsetX - ( ( ( cameraX & 255 ) * 24 ) >> 8 );
      int posY = GameData.hudHeight - ( ( ( cameraY & 255 ) * 24 ) >> 8 );

      drawMap(graphics, posX, posY );
      // Removing the whole-tile part as well gives the screen position of map origin (0, 0).
      // Example: 600 & -256 = 512, 512*24 >> 8 = 48, so origin x = offsetX - 56.
      posX -= ( ( ( cameraX & -256 ) * 24 ) >> 8 );
      posY -= ( ( ( cameraY & -256 ) * 24 ) >> 8 );

      int x = posX;
      int y = posY;

      // Effects and the player are limited to the map view, below the HUD.
      graphics.setClip( GameData.offsetX, GameData.hudHeight, GameData.viewWidth, GameData.viewHeight );
      for( int kk = 0; kk < 20; kk++ )
      {
        if( effects[kk].active )
        {
          effects[kk].draw(graphics, x, y);
        }
      }
      graphics.setClip( GameData.offsetX, GameData.hudHeight, GameData.viewWidth, GameData.viewHeight );
      // Everything in the world is drawn from the same origin, so its 8.8 positions convert the
      // same way.
      GameCanvas.player.render(graphics, x, y);
      graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
      // 以玩家为中心的黑色收缩/展开过渡
      if( GameCanvas.pendingDelay !=0 )
      {
      	// Draws four black bars from the screen edges toward a box around the player. The bars
      	// grow in the closing half and shrink in the opening half.
      	int screenHeight = GameData.screenHeight;
        int pos_x = ( GameCanvas.player.posX * 24 >> 8 ) + x - 6;
        int pos_y = ( GameCanvas.player.posY * 24 >> 8 ) + y - 24;
        // Scales the bars from 0 (none) to 20 (full). In the closing half (delay 20 → 1) the scale
        // rises; in the opening half (-20 → -1) it falls.
        int iMulY = GameCanvas.pendingDelay > 0 ? 20 - GameCanvas.pendingDelay : -GameCanvas.pendingDelay;
        graphics.setColor( 0 );
        // Each bar covers its scaled share of the distance from its edge to 16 pixels short of the
        // player's box. Example: at scale 10, a player box 100 pixels from the left edge gives a
        // left bar (100-16)*10/20 = 42 pixels wide.
        int w = pos_x - 16;
        w = w * iMulY / 20;
        if( w > 0 )
        {
          graphics.fillRect( 0, 0, w, screenHeight );
        }
        int h = pos_y - 16;
        h = h * iMulY / 20;
        if( h > 0 )
        {
          graphics.fillRect( 0, 0, GameData.screenWidth, h );
        }
        // The player's box is taken as 12 pixels wide and 24 tall, measured from pos_x and pos_y.
        w = GameData.screenWidth - pos_x - 12 - 16;
        w = w * iMulY / 20;
        if( w > 0 )
        {
          graphics.fillRect( GameData.screenWidth - w, 0, w, screenHeight );
        }
        h = screenHeight - pos_y - 24 - 16;
        h = h * iMulY / 20;
        if( h > 0 )
        {
          graphics.fillRect( 0, screenHeight - h, GameData.screenWidth, h );
        }
      }

      // When health changed since the last frame, the HUD strip flashes red for one frame; then
      // the shown value catches up.
      if( GameCanvas.player.health !=  GameCanvas.player.shownHealth )
      {
        graphics.setColor( 0xff0000 );
        GameCanvas.player.shownHealth = GameCanvas.player.health;
      }
      else
      {
        graphics.setColor( 0 );
      }
      // The HUD strip covers the top 14 pixels.
      graphics.fillRect( 0, 0, GameData.screenWidth, 14 );
      graphics.drawImage( GameCanvas.sceneImages[GameData.statusBarSlot], 0, 0, 20 );
      // The bar length follows maximum health: 84 pixels at 1024.
      int width = player.maxHealth * 84 / 1024;
      graphics.setClip( 50, 4, width, 6 );
      // The bar image is shifted so that its right end lines up with the clipped length; the frame
      // is drawn first.
      graphics.drawImage( GameCanvas.sceneImages[GameData.healthBarSlot], 50 - (  126 - width ), 4, 20 );
      // The fill is health*84/maxHealth pixels long, in a clip one pixel inside the frame, using
      // the sheet's lower part (drawn one row higher).
      graphics.setClip( 50, 5, GameCanvas.player.health * 84 / GameCanvas.player.maxHealth, 4 );
      graphics.drawImage( GameCanvas.sceneImages[GameData.healthBarSlot], 50 - (  126 - width ), -1, 20 );

      // Dialogue is drawn over the map and HUD.
      if( GameCanvas.dialogActive )
      {
        GameCanvas.drawDialog(graphics, 1);
      }

      // The wipe is drawn last, over everything, until it finishes.
      if( GameCanvas.isWipeDone() == false )
      {
        GameCanvas.drawWipe(graphics);
      }
    }
    else if( GameCanvas.subState == 1 )
    {
      // The pause menu draws the map still, shades it with the 32-pixel pattern and lists five
      // labels.
      graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
      graphics.setColor( 0 );
      drawMap(graphics, GameData.offsetX - ( ( ( cameraX & 255 ) * 24 ) >> 8 ),
          GameData.hudHeight - ( ( ( cameraY & 255 ) * 24 ) >> 8 ) );
      fillTiles(graphics, 0, 0,  GameData.screenWidth, GameData.screenHeight );
      int h = 50;

      int fontH = GameCanvas.lineSpacing;
      int idx = 0;
      // Label indexes for resume, help, options, quit and exit, in menu order.
      int[] m = new int[]
              {
                1, 2, 3, 11, 12
              };
      // The highlighted entry (timer) is drawn yellow and the others white, spaced by lineSpacing
      // from y 50.
      for( int i = 0; i < 5; i++ )
      {
        if( GameCanvas.timer == i )
        {
          graphics.setColor( 0xffff00 );
          graphics.drawString( GameData.menuLabels[m[(idx++)]], GameData.screenWidth >> 1, h + fontH * i, 17 );
        }
        else
        {
          graphics.setColor( 0xffffff );
          graphics.drawString( GameData.menuLabels[m[(idx++)]], GameData.screenWidth >> 1, h + fontH * i, 17 );
        }
      }
      drawScrollArrows( graphics, true, true );
    }
    else if( GameCanvas.subState == 2 )
    {
      // The help text without the menu art, which is not loaded during play.
      GameCanvas.drawMessage(graphics, false);
    }
    else if( GameCanvas.subState == 3 )
    {
      GameCanvas.drawOptions(graphics, false);
    }
    else if( GameCanvas.subState == 4 )
    {

    }
    else if( GameCanvas.subState == 5 )
    {
      // The retry menu: two labels below the centre and a sprite drawn at the centre.
      graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
      graphics.setColor( 0 );
      graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
      int h = ( GameData.screenHeight >> 1 ) + 30;
      int fontH = GameCanvas.lineSpacing;
      int idx = 0;
      // Label indexes for retry and quit, matching the two choices in updateGame.
      int[] m = new int[]
              {
                13, 11
              };
      for( int i = 0; i < 2; i++ )
      {
        if( GameCanvas.timer == i )
        {
          graphics.setColor( 0xffff00 );
          graphics.drawString( GameData.menuLabels[m[(idx++)]], GameData.screenWidth >> 1, h + fontH * i, 17 );
        }
        else
        {
          graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
          graphics.setColor( 0xffffff );
          graphics.drawString( GameData.menuLabels[m[(idx++)]], GameData.screenWidth >> 1, h + fontH * i, 17 );
        }
      }
      // The argument 50 is passed on to GameData.drawSpriteFrames along with the screen centre.
      GameData.drawSpriteFrames(graphics, 50, 0, GameData.screenWidth >> 1, GameData.screenHeight >> 1);
      drawScrollArrows( graphics, true, false );
    }
  }

  /**
   * Draws the map with (x, y) as the screen position of the first visible tile. The two lower
   * layers come from a wrap-around buffer image that is only redrawn where tiles enter the view;
   * actors come next, and the obstacle layer is drawn straight to the screen on top of them.
   */
  public final  static void drawMap( Graphics graphics, int x, int y )
  {
    // Camera units >> 8 give the tile under the view's top-left corner.
    viewMinTileX = (GameCanvas.cameraX >> 8);
    viewMinTileY = (GameCanvas.cameraY >> 8);

    // tileStepX and tileStepY are the view size in map units, so this gives the last tile that is
    // even partly visible.
    viewMaxTileX = ((GameCanvas.cameraX + GameData.tileStepX ) >> 8);
    viewMaxTileY = ((GameCanvas.cameraY + GameData.tileStepY ) >> 8);

    // The tile range is clamped to the map, so the loops never leave the layer arrays.
    if( viewMinTileX < 0 )
    {
      viewMinTileX = 0;
    }
    if( viewMinTileY < 0 )
    {
      viewMinTileY = 0;
    }
    if( viewMaxTileX > GameCanvas.mapWidth - 1 )
    {
      viewMaxTileX = GameCanvas.mapWidth - 1;
    }
    if( viewMaxTileY > GameCanvas.mapHeight - 1 )
    {
      viewMaxTileY = GameCanvas.mapHeight - 1;
    }

    int posY = 0;
    int posX = 0;
    int sheetX = 0;
    int tileColumn = 0;
    int stepXDir = -1;
    int stepYDir = -1;
    // Black is used to fill empty floor tiles in the buffer.
    GameCanvas.mapGraphics.setColor( 0 );

    // 绘制可视区域地下层
    if( GameCanvas.redrawAll )
    {
      // Full redraw: the buffer is rebuilt with the top-left visible tile at buffer position (0,
      // 0), and the ring offsets go back to 0.
      GameCanvas.redrawAll = false;
      GameCanvas.lastTileX = viewMinTileX;
      GameCanvas.lastTileY = viewMinTileY;
      GameCanvas.scrollY = 0;
      GameCanvas.scrollX = 0;

      posX = 0;
      posY = 0;
      // Every visible tile is drawn, one 24-pixel cell at a time.
      for( int j = viewMinTileY; j <= viewMaxTileY; ++j )
      {
        for( int i = viewMinTileX; i <= viewMaxTileX; ++i )
        {
          // -1 marks an empty cell, which is filled black. Any other value is a tile id read as
          // unsigned (& 255).
          if( GameCanvas.mapTiles[j][i] != -1 )
          {
            int tileId = GameCanvas.mapTiles[j][i] & 255;

            // The tile id is split into sheet row and column. The whole sheet is drawn shifted so
            // that tile lands in a 24-pixel clip. Example with shift and mask 1: id 5 is row 2,
            // column 1, so the sheet is drawn at (posX - 24, posY - 48).
            int tileRow = tileId >> tileShift;
            tileColumn = tileId & tileMask;
            sheetX = posX - tileColumn * 24;
            int sheetY = posY - tileRow * 24;

            GameCanvas.mapGraphics.setClip( posX, posY, 24, 24 );
            GameCanvas.mapGraphics.drawImage( GameCanvas.sceneImages[GameData.animationCount], sheetX, sheetY, 20 );
          }
          else
          {
            // The clip is reset to the whole buffer before the black fill.
            GameCanvas.mapGraphics.setClip( 0, 0, GameData.tileMapWidth, GameData.tileMapHeight );
            GameCanvas.mapGraphics.fillRect( posX, posY, 24, 24 );
          }

          // 绘制地上层
          if( GameCanvas.mapLayer2[j][i] != -1 )
          {
            // Upper-layer ids continue after the floor sheet's ids, so the floor tile count is
            // subtracted to index the second sheet.
            int tileId = GameCanvas.mapLayer2[j][i] & 255;
            tileId -= GameCanvas.layer1Offset;

            int tileRow = tileId >> tileShift;
            tileColumn = tileId & tileMask;
            sheetX = posX - tileColumn * 24;
            int sheetY = posY - tileRow * 24;

            GameCanvas.mapGraphics.setClip( posX, posY, 24, 24 );
            GameCanvas.mapGraphics.drawImage( GameCanvas.sceneImages[GameData.layer2SheetSlot], sheetX, sheetY, 20 );
          }

          posX += 24;
        }
        posX = 0;
        posY += 24;
      }
      // The buffer is drawn once straight after building; the four-part copy below draws it again
      // with the offsets now at 0.
      graphics.setClip( GameData.offsetX, GameData.hudHeight, GameData.viewWidth, GameData.viewHeight );
      graphics.drawImage( GameCanvas.mapImage, x, y, 20 );
    }
    else if( viewMinTileX != GameCanvas.lastTileX || viewMinTileY != GameCanvas.lastTileY )
    {
      // The view has moved one tile. The ring offset moves one cell in that direction, and only
      // the newly visible row or column is redrawn into the slot it reuses.
      if( GameCanvas.lastTileX < viewMinTileX )
      {
    	// Only one tile per axis is handled. centerCamera limits easing to 128 units per tick
    	// (half a tile), and larger jumps snap with a full redraw.
    	GameCanvas.scrollX += 24;

        // The offset wraps within the buffer size, giving a circular buffer.
        if( GameCanvas.scrollX >= GameData.tileMapWidth )
        {
          GameCanvas.scrollX -= GameData.tileMapWidth;
        }

        // stepXDir 1 means the view moved right and the new column is at the right edge; 0 means
        // it moved left and the column is at the left edge; -1 means no horizontal move.
        stepXDir = 1;
      }
      else if( GameCanvas.lastTileX > viewMinTileX )
      {
    	GameCanvas.scrollX -= 24;

        if( GameCanvas.scrollX < 0 )
        {
          GameCanvas.scrollX += GameData.tileMapWidth;
        }
        stepXDir = 0;
      }

      if( GameCanvas.lastTileY < viewMinTileY )
      {
    	GameCanvas.scrollY += 24;

        if( GameCanvas.scrollY >= GameData.tileMapHeight )
        {
          GameCanvas.scrollY -= GameData.tileMapHeight;
        }
        stepYDir = 1;
      }
      else if( GameCanvas.lastTileY > viewMinTileY )
      {
    	GameCanvas.scrollY -= 24;

        if( GameCanvas.scrollY < 0 )
        {
          GameCanvas.scrollY += GameData.tileMapHeight;
        }
        stepYDir = 0;
      }

      // Remembering the new top-left tile keeps the same move from being handled twice.
      GameCanvas.lastTileX = viewMinTileX;
      GameCanvas.lastTileY = viewMinTileY;

      // The new row is the bottom row (dir 1) or the top row (dir 0). Its buffer y is the cell
      // just before the new top (scrollY + height - 24, wrapped), or scrollY itself. Example:
      // height 192, scrollY 48 and dir 1 give 216, which wraps to 24.
      if( stepYDir > -1 )
      {
        drawTileRow( viewMinTileX, viewMinTileY + ( GameData.tileRows - 1 ) * stepYDir,
        		GameCanvas.scrollX, GameCanvas.scrollY + ( GameData.tileMapHeight - 24 ) * stepYDir );
      }

      // The column is drawn after the row, so on a diagonal move it is drawn with the updated
      // scrollY and overwrites the corner cell consistently.
      if( stepXDir > -1 )
      {
        drawTileColumn(  viewMinTileX + ( GameData.tileColumns - 1 ) * stepXDir, viewMinTileY,
        		GameCanvas.scrollX + ( GameData.tileMapWidth - 24 ) * stepXDir, GameCanvas.scrollY );
      }
    }

    // The buffer is drawn in four parts around the ring offset so that its content appears in
    // order on screen. Example: buffer width 192 and scrollX 48 give tempW 144, so buffer x 48–191
    // appears at x to x+143 and buffer x 0–47 right after it.
    int tempW = GameData.tileMapWidth - GameCanvas.scrollX;
    int tempH = GameData.tileMapHeight - GameCanvas.scrollY;

    graphics.setClip( x, y, tempW, tempH );
    graphics.drawImage( GameCanvas.mapImage, x - GameCanvas.scrollX, y - GameCanvas.scrollY, 20 );
    graphics.setClip( tempW + x, y, GameCanvas.scrollX, tempH );
    graphics.drawImage( GameCanvas.mapImage, tempW + x, y - GameCanvas.scrollY, 20 );
    graphics.setClip(  x, tempH + y, tempW, GameCanvas.scrollY );
    graphics.drawImage( GameCanvas.mapImage, x - GameCanvas.scrollX, tempH + y, 20 );
    graphics.setClip( tempW + x, tempH + y, GameCanvas.scrollX, GameCanvas.scrollY );
    graphics.drawImage( GameCanvas.mapImage, tempW + x, tempH + y, 20 );

    // Actors are placed from map origin (0, 0), found by removing the whole-tile camera offset, as
    // in drawGame.
    int actorPosX = x - ( ( ( cameraX & -256 ) * 24 ) >> 8 );
    int actorPosY = y - ( ( ( cameraY & -256 ) * 24 ) >> 8 );
    for( int i = 0; i < GameCanvas.actors.length; i++ )
    {
      actors[i].draw(graphics, actorPosX, actorPosY);
    }

    // Obstacle tiles are drawn every frame, straight to the screen and over the actors, so actors
    // can pass behind them.
    int drawX = x;
    int drawY = y;
    for( int j = viewMinTileY; j <= viewMaxTileY; ++j )
    {
      for( int i = viewMinTileX; i <= viewMaxTileX; ++i )
      {
        // The obstacle id is reduced by both lower sheets' tile counts to index the third sheet.
        if( GameCanvas.mapObstacles[j][i] != -1 )
        {
          int tileId = GameCanvas.mapObstacles[j][i] & 255;
          tileId -= GameCanvas.layer2Offset;

          int tileRow = tileId >> tileShift;
          tileColumn = tileId & tileMask;
          sheetX = drawX - tileColumn * 24;
          int sheetY = drawY - tileRow * 24;

          // Flags mark quadrants that are left out: bit 1 top-left, 2 top-right, 4 bottom-left, 8
          // bottom-right. -1 draws the whole tile, 12 only the top half, 3 only the bottom, 10
          // only the left and 5 only the right. Other values keep the clip set by the previous
          // tile.
          if( GameCanvas.mapFlags[j][i] == -1 )
          {
            graphics.setClip( drawX, drawY, 24, 24 );
          }
          else if( GameCanvas.mapFlags[j][i] == 12 )
          {
            graphics.setClip( drawX, drawY, 24, 12 );
          }
          else if( GameCanvas.mapFlags[j][i] == 3 )
          {
            graphics.setClip( drawX, drawY + 12, 24, 12 );
          }
          else if( GameCanvas.mapFlags[j][i] == 10 )
          {
            graphics.setClip( drawX, drawY, 12, 24 );
          }
          else if( GameCanvas.mapFlags[j][i] == 5 )
          {
            graphics.setClip( drawX + 12, drawY, 12, 24 );
          }
          // The sheet is drawn shifted so the chosen tile lands in the clip, as for the lower
          // layers.
          graphics.drawImage( GameCanvas.sceneImages[GameData.obstacleSheetSlot], sheetX, sheetY, 20 );
        }

        drawX += 24;
      }
      drawX = x;
      drawY += 24;
    }
  }

  // 向缓冲图绘制一列瓦片
  private static void drawTileColumn( int startX, int startY, int ptX, int ptY )
  {
    // Redraws one column of floor and upper tiles into the buffer. It starts at map tile (startX,
    // startY) and buffer position (ptX, ptY), walks tileRows cells down and wraps the buffer y at
    // its height.
    ptX = ( ptX >= GameData.tileMapWidth ) ? ( ptX - GameData.tileMapWidth ) : ptX;

    int sheetX = 0, tileColumn = 0;
    int posX = ptX;
    int posY = ptY;
    // Draws exactly tileRows cells down the map, so the column start plus tileRows must stay
    // inside mapHeight.
    for( int n = 0; n < GameData.tileRows; n++ )
    {
      // 绘制可视区域地下层
      if( GameCanvas.mapTiles[startY][startX] != -1 )
      {
        int tileId = GameCanvas.mapTiles[startY][startX] & 255;

        int tileRow = tileId >> tileShift;
        tileColumn = tileId & tileMask;
        sheetX = posX - tileColumn * 24;
        int sheetY = posY - tileRow * 24;

        GameCanvas.mapGraphics.setClip( posX, posY, 24, 24 );
        GameCanvas.mapGraphics.drawImage( GameCanvas.sceneImages[GameData.animationCount], sheetX, sheetY, 20 );
      }
      else
      {
        GameCanvas.mapGraphics.setClip( 0, 0, GameData.tileMapWidth, GameData.tileMapHeight );
        GameCanvas.mapGraphics.fillRect( posX, posY, 24, 24 );
      }

      // 绘制地上层
      if( GameCanvas.mapLayer2[startY][startX] != -1 )
      {
        int tileId = GameCanvas.mapLayer2[startY][startX] & 255;
        tileId -= GameCanvas.layer1Offset;

        int tileRow = tileId >> tileShift;
        tileColumn = tileId & tileMask;
        sheetX = posX - tileColumn * 24;
        int sheetY = posY - tileRow * 24;

        GameCanvas.mapGraphics.setClip( posX, posY, 24, 24 );
        GameCanvas.mapGraphics.drawImage( GameCanvas.sceneImages[GameData.layer2SheetSlot], sheetX, sheetY, 20 );
      }

      posY += 24;
      // The buffer y wraps so the column continues at the buffer's top.
      if( posY >= GameData.tileMapHeight )
      {
        posY -= GameData.tileMapHeight;
      }
      startY++;
    }
  }

  // 向缓冲图绘制一行瓦片
  private static void drawTileRow( int startX, int startY, int ptX, int ptY )
  {
    // Redraws one row into the buffer the same way as drawTileColumn, walking tileColumns cells
    // right and wrapping the buffer x.
    ptY = ( ptY >= GameData.tileMapHeight ) ? ( ptY - GameData.tileMapHeight ) : ptY;

    int sheetX = 0, tileColumn = 0;
    int posX = ptX;
    int posY = ptY;
    for( int n = 0; n < GameData.tileColumns; n++ )
    {
      // 绘制可视区域地下层
      if( GameCanvas.mapTiles[startY][startX] != -1 )
      {
        int tileId = GameCanvas.mapTiles[startY][startX] & 255;

        int tileRow = tileId >> tileShift;
        tileColumn = tileId & tileMask;
        sheetX = posX - tileColumn * 24;
        int sheetY = posY - tileRow * 24;

        GameCanvas.mapGraphics.setClip( posX, posY, 24, 24 );
        GameCanvas.mapGraphics.drawImage( GameCanvas.sceneImages[GameData.animationCount], sheetX, sheetY, 20 );
      }
      else
      {
        GameCanvas.mapGraphics.setClip( 0, 0, GameData.tileMapWidth, GameData.tileMapHeight );
        GameCanvas.mapGraphics.fillRect( posX, posY, 24, 24 );
      }

      // 绘制地上层
      if( GameCanvas.mapLayer2[startY][startX] != -1 )
      {
        int tileId = GameCanvas.mapLayer2[startY][startX] & 255;
        tileId -= GameCanvas.layer1Offset;

        int tileRow = tileId >> tileShift;
        tileColumn = tileId & tileMask;
        sheetX = posX - tileColumn * 24;
        int sheetY = posY - tileRow * 24;

        GameCanvas.mapGraphics.setClip( posX, posY, 24, 24 );
        GameCanvas.mapGraphics.drawImage( GameCanvas.sceneImages[GameData.layer2SheetSlot], sheetX, sheetY, 20 );
      }

      posX += 24;
      // The buffer x wraps so the row continues at the buffer's left edge.
      if( posX >= GameData.tileMapWidth )
      {
        posX -= GameData.tileMapWidth;
      }
      startX++;
    }
  }

  /**
   * Tests a point offset from the player: a facing of 0 adds offsetX and 1 subtracts it, with
   * distance added to y, all in 8.8 units.
   */
  public final static int hitTestAt( int offsetX, int distance, int ignoreMask, int checkRange )
  {
    // 1 - (facing << 1) is +1 for facing 0 and -1 for facing 1.
    int posX = GameCanvas.player.posX + ( 1 - ( GameCanvas.player.facing << 1 ) ) * offsetX;
    int posY = GameCanvas.player.posY + distance;
    return hitTest( posX, posY, ignoreMask, checkRange );
  }

  /**
   * Returns the id of a solid tile at the point (in 8.8 map units), or -1. The obstacle layer is
   * checked first and then visible actors. On an actor hit, hitActor holds its index; on a map hit
   * it is -1. A tile counts only if its GameData.levelFlags entry shares a bit with
   * checkRange. The point must lie inside the map, because the layer arrays are indexed without
   * bounds checks.
   */
  public final static int hitTest( int posX, int posY, int ignoreCollision, int checkRange )
  {
    int i = 0;
    int j = 0;
    int tileId = 0;

    i = posX;
    // The test point is taken 64 units (a quarter tile) below posY.
    j = posY + 64;
    tileId = GameCanvas.mapObstacles[(j >> 8)][(i >> 8)];

    // 瓦片四分之一区域的遮挡标识
    byte tileFlag = GameCanvas.mapFlags[(j >> 8)][(i >> 8)];
    // A set quadrant bit means that quarter of the tile is empty. The x half comes from the
    // shifted point and the y half from posY.
    if( tileFlag != -1 )
    {
      // The bit is 1 << (x half + 2*y half). Example: a point in the right half and lower half
      // tests bit 8.
      int lstMask = ( i & 255 ) < 128 ? 0 : 1;
      int rstMask = ( posY & 255 ) < 128 ? 0 : 2;
      int mask = 1 << ( lstMask + rstMask );
      if( ( tileFlag & mask ) != 0 )
      {
        tileId = -1;
      }
    }

    if( tileId != -1 )
    {
      // Turns the layer value into an index in the obstacle sheet and in levelFlags.
      tileId -= GameCanvas.layer2Offset;
    }
    // Tiles without any requested attribute bit are ignored, so one map can hold tiles that block
    // for some checks and not for others.
    if( tileId != -1 && ( GameData.levelFlags[tileId] & checkRange ) == 0 )
    {
      tileId = -1;
    }

    // A map tile takes priority over actors.
    if( tileId != -1 )
    {
      hitX = 0;
      hitY = 0;
      hitActor = -1;
      return tileId;
    }

    // Stops at the first actor hit by pushing mi past the end.
    for( int mi = 0; mi < GameCanvas.actors.length; mi++ )
    {
      MapBlock actor = actors[mi];
      if( actor.visible )
      {
        // Moving actors are tested at a position ignoreCollision frames ahead, except the one the
        // player stands on (groundIndex), which is tested where it is now.
        int actorPos = actorPosition(mi, mi != player.groundIndex ? ignoreCollision : 0 );

        int tempX = i;
        int tempY = j;

        // 检测地形碰撞
        int actorX = tempX - ( actorPos & 65535 );
        int actorY = tempY - ( actorPos >> 16 & 65535 );
        // Only x is masked to 16 bits, so a point left of the actor becomes a large value and
        // fails the width test below.
        actorX &= 65535;

        // The point must fall inside the actor's columns × rows of 256-unit cells.
        if( actorX >= 0 && actorY >= 0 && actorX < ( actor.columns << 8 ) && actorY < ( actor.rows << 8 ) )
        {
          tileId = actorY >> 8;
          // The cell's row and column pick its tile id and quadrant mask in the actor's
          // row-ordered arrays.
          int tileIdx = tileId * actor.columns + ( actorX >> 8 );
          tileId = actor.tileIds[tileIdx];

          if( actor.clipCodes[tileIdx] != -1 )
          {
            int lstMask = ( actorX & 255 ) < 128 ? 0 : 1;
            int rstMask = ( actorY & 255 ) < 128 ? 0 : 2;
            int mask = 1 << ( lstMask + rstMask );
            if( ( actor.clipCodes[tileIdx] & mask ) != 0 )
            {
              tileId = -1;
            }
          }

          if( tileId != -1 && ( GameData.levelFlags[tileId] & checkRange ) == 0 )
          {
            tileId = -1;
          }

          if( tileId != -1 )
          {
            // Actors with animState 3 or more are passed through.
            if( actor.animState >= 3 )
            {
              tileId = -1;
            }
            else
            {
              hitX = 0;
              hitY = 0;
              hitActor = mi;
              // Setting mi to the array length ends the loop; tileId keeps the hit value.
              mi = actors.length;
            }
          }
        }
      }
    }
    // Without any hit this is -1, or the last actor tile that was rejected, which was itself set
    // to -1.
    return tileId;
  }

  /**
   * Looks for ground (attribute bit 1) half a tile above the offset point and, if none is found, a
   * full tile above.
   */
  public final static int findGroundTile( int offsetX, int distance, int ignoreMask )
  {
    // The half-tile check runs first, so the nearer ground wins.
    int tileId = hitTestAt( offsetX, distance - 128, ignoreMask, 1 );
    if( tileId == -1 )
    {
      tileId = hitTestAt( offsetX, distance - 256, ignoreMask, 1 );
    }
    return tileId;
  }

  /**
   * The same map test as hitTest without the actor loop, so moving actors never count here.
   */
  public final static int checkTile( int posX, int posY, int ignoreCollision, int checkRange )
  {
    int i = 0;
    int j = 0;
    int tileId = 0;

    i = posX;
    j = posY + 64;
    tileId = GameCanvas.mapObstacles[(j >> 8)][(i >> 8)];

    byte tileFlag = GameCanvas.mapFlags[(j >> 8)][(i >> 8)];
    if( tileFlag != -1 )
    {
      int lstMask = ( i & 255 ) < 128 ? 0 : 1;
      int rstMask = ( posY & 255 ) < 128 ? 0 : 2;
      int mask = 1 << ( lstMask + rstMask );
      if( ( tileFlag & mask ) != 0 )
      {
        tileId = -1;
      }
    }

    if( tileId != -1 )
    {
      tileId -= GameCanvas.layer2Offset;
    }
    if( tileId != -1 && ( GameData.levelFlags[tileId] & checkRange ) == 0 )
    {
      tileId = -1;
    }

    if( tileId != -1 )
    {
      hitX = 0;
      hitY = 0;
      hitActor = -1;
      return tileId;
    }

    return tileId;
  }

  /**
   * Works out, from an actor's path bytes, the box its waypoints cover (in tiles) and the
   * cumulative frame count at the end of each segment. actorPosition uses these to find the
   * segment for a frame.
   */
  public final static void initActorBounds( MapBlock actor )
  {
    actor.minPathX = actor.path[1];
    actor.maxPathX = actor.path[1];
    actor.minPathY = actor.path[3];
    actor.maxPathY = actor.path[3];
    // One entry per segment: the path has 5 header bytes plus 5 per segment. Example: a 10-byte
    // path has 1 segment and a 15-byte path has 2.
    actor.segmentEnds = new int[actor.path.length / 5 - 1];
    actor.pathLength = 0;
    // Segment records start at byte 5: frame count, x tile, x fraction, y tile, y fraction.
    for( int i = 5; i < actor.path.length; i += 5 )
    {
      actor.minPathX = Math.min( actor.path[i + 1], actor.minPathX );
      actor.maxPathX = Math.max( actor.path[i + 1], actor.maxPathX );
      actor.minPathY = Math.min( actor.path[i + 3], actor.minPathY );
      actor.maxPathY = Math.max( actor.path[i + 3], actor.maxPathY );
      // The frame count is read unsigned. Example: the level 9 two-segment path (60 then 12
      // frames) gives segmentEnds {60, 72} and pathLength 72.
      actor.pathLength += ( actor.path[i] & 255 );
      actor.segmentEnds[((i / 5) - 1)] = actor.pathLength;
    }
  }

  // 返回 (y << 16) + x
  public final static int actorPosition( int idx, int extraFrame )
  {
    // Gives the actor's position with x in the low 16 bits and y in the high 16 bits. A path actor
    // asked for extraFrame > 0 gets the position that many frames ahead, interpolated along its
    // path.
    byte[] path = GameCanvas.actors[idx].path;
    int actorPosition = ( GameCanvas.actors[idx].cellY << 16 ) + GameCanvas.actors[idx].cellX;
    // Actors that are not following a path, or a lookahead of 0, return the stored position.
    if( GameCanvas.actors[idx].onPath )
    {
      if( extraFrame != 0 )
      {
        int frame = GameCanvas.actors[idx].pathFrame + extraFrame;
        // Past the end, a looping path wraps the frame with % and a non-looping path stays on its
        // last frame.
        if( frame > GameCanvas.actors[idx].pathLength )
        {
          if( path[0] == 1 )
          {
            frame %= GameCanvas.actors[idx].pathLength;
          }
          else
          {
            frame = GameCanvas.actors[idx].pathLength;
          }
        }

        int j = 0;
        // Finds the first segment whose cumulative end is at or past the frame; j carries the
        // previous segment's end.
        for( int i = 0; i < GameCanvas.actors[idx].segmentEnds.length; i++ )
        {
          int k = GameCanvas.actors[idx].segmentEnds[i];
          if( frame <= k )
          {
            // For segment i, the start point is the record before it (at 1 + 5i) and the end point
            // is its own record; the frame-count byte between them is skipped.
            int pos = 1 + 5 * i;
            int startX = (path[(pos++)] & 255) << 8;
            startX += (path[(pos++)] & 255);
            int startY = ( path[pos++] & 255 ) << 8;
            startY += (path[(pos++)] & 255);
            pos++;
            int endX = (path[(pos++)] & 255) << 8;
            endX += (path[(pos++)] & 255);
            int endY = (path[(pos++)] & 255) << 8;
            endY += (path[pos] & 255);
            // Linear interpolation on each axis. Example: the level 1 path from (13, 13) to (13,
            // 12) over 10 frames, at frame 5, gives x 3328 and y 3328 + (3072-3328)*5/10 = 3200,
            // returned as (3200 << 16) + 3328.
            actorPosition = startX + (endX - startX) * (frame - j) / (k - j) + ((startY + ( endY - startY ) * ( frame - j ) / ( k - j )) << 16);
            break;
          }

          j = k;
        }
      }
    }

    // Integer division rounds toward zero, so positions between frames are truncated.
    return actorPosition;
  }

  /**
   * Moves the camera toward the view that centres (x, y), clamped to the map. With snapCamera set
   * it jumps there, forces a full redraw and respawns effects. Otherwise it covers half the
   * distance per tick, at most 128 units.
   */
  public final static void centerCamera( int x, int y )
  {
    // tileStep is the view size in map units, so half of it is the distance from the view's corner
    // to its centre.
    int halfTileStepX = GameData.tileStepX >> 1;
    int halfTileStepY = GameData.tileStepY >> 1;
    int mapTotalWidth = GameCanvas.mapWidth << 8;
    int mapTotalHeight = GameCanvas.mapHeight << 8;

    // 屏幕左上角初始位置
    int posX = x - halfTileStepX;
    int posY = y - halfTileStepY;

    // 计算最大值
    int maxX = mapTotalWidth - GameData.tileStepX;
    // The bottom limit is one unit less than the map height minus the view height.
    int maxY = mapTotalHeight - GameData.tileStepY - 1;

    if( posX < 0 )
    {
      posX = 0;
    }
    else if( posX > maxX )
    {
      posX = maxX;
    }

    if( posY < 0 )
    {
      posY = 0;
    }
    else if( posY > maxY )
    {
      posY = maxY;
    }

    // A snap resets the scroll buffer and all effects, then spawns every portal in the new view
    // (init true), since the gradual edge scan would miss them.
    if( GameCanvas.snapCamera )
    {
      GameCanvas.lastTileX = -1;
      GameCanvas.lastTileY = -1;
      GameCanvas.scrollX = 0;
      GameCanvas.scrollY = 0;
      GameCanvas.redrawAll = true;


      GameCanvas.cameraX = posX;
      GameCanvas.cameraY = posY;

      snapCamera = false;

      // Effects are cleared before the respawn so effects from the old view do not stay in the
      // pool.
      updateEffects();
      updatePortals(true );
      return;
    }

    // Subtraction comes before >>, so this is half the remaining distance. Example: camera 0 and
    // target 1000 give 500, capped at 128. Because the cap is half a tile, drawMap never sees more
    // than one tile of movement per tick.
    int diff = posX - cameraX >> 1;
    diff = diff > 128 ? 128 : diff < -128 ? -128 : diff;
    cameraX += diff;

    diff = posY - cameraY >> 1;
    diff = diff > 128 ? 128 : diff < -128 ? -128 : diff;
    cameraY += diff;
  }

  /**
   * Updates only the active effects of the pool, in slot order. The player's shield is cleared
   * first, and any shield actor the player stands at sets it again.
   */
  public final static void tickEffects()
  {
    GameCanvas.player.hasShield = false;
    for( int i = 0; i < 20; i++ )
    {
      if( effects[i].active )
      {
        effects[i].update();
      }
    }
  }

  /**
   * Spawns effects for portal entries that come into view. The window is the visible tiles plus a
   * one-tile margin, clamped to the map. With init false, edge columns are scanned over the full
   * height and inner columns only on their edge rows; with init true, every portal in the window
   * is scanned.
   */
  public final static void updatePortals(boolean init)
  {
    // Camera units >> 8 give the top-left visible tile.
    int startX = cameraX >> 8;
    int startY = cameraY >> 8;
    int endX = startX + GameData.tileColumns + 1;
    int endY = startY + (GameData.tileRows + 1);
    // The margin tile before the view is only added when the view is not already at the map edge.
    if( startX != 0 )
    {
      startX--;
    }
    if( startY != 0 )
    {
      startY--;
    }

    if( endX >= mapWidth )
    {
      endX = mapWidth - 1;
    }
    if( endY >= mapHeight )
    {
      endY = mapHeight - 1;
    }
    int idx = 0;
    if( !init )
    {
      // Portals are stored sorted by column, so the scan stops at the first column past the
      // window.
      for( int i = 0; i < portals.length; i += 2 )
      {
        idx = i >> 1;
        // Columns on the window's left or right edge may have just come into view, so all their
        // entries between the edge rows are tried.
        if( ( portals[i] == startX || portals[i] == endX ) )
        {
          triggerPortal(idx, startY, endY, portals[i] );
        }
        else if( portals[i] > startX && portals[i] < endX )
        {
          // Inner columns only gain entries along the top or bottom edge rows.
          triggerPortalRange(idx, startY, endY, portals[i] );
        }
        else if( portals[i] > endX )
        {
          break;
        }
      }
    }
    else
    {
      // Initial fill: every column inside the window is scanned fully.
      for( int i = 0; i < portals.length; i += 2 )
      {
        idx = i >> 1;
        if( ( portals[i] >= startX && portals[i] <= endX ) )
        {
          triggerPortal(idx, startY, endY, portals[i] );
        }
        else if( portals[i] > endX )
        {
          break;
        }
      }
    }
  }

  private static void triggerPortal(int idx, int startY, int endY, int portalX )
  {
    // Spawns the not-yet-spawned entries of one portal whose y lies from startY up to, but not
    // including, endY. Entries must be sorted by y. Running past the end of the entry array
    // throws, and the catch below ends the scan.
    int i = 0;
    try
    {
      // Skips entries above the window; i moves in whole 3-byte records.
      while( portalData[idx][i] < startY )
      {
        i += 3;
      }

      while( portalData[idx][i] < endY )
      {
        // Only entries with state 0 are spawned. A successful spawn marks the entry 1 so it is not
        // spawned again while its effect exists; when the pool is full the entry stays 0 and is
        // tried again later.
        if( ( portalData[idx][i + 2] == 0 ) && spawnEffect(portalData[idx][(i + 1)], portalX, portalData[idx][i], 0, idx, i, true ) != null )
        {
          portalData[idx][(i + 2)] = 1;
        }
        i += 3;
      }
    }
    catch( Exception ex )
    {
    }
  }

  private static void triggerPortalRange(int idx, int startY, int endY, int portalX )
  {
    // For a portal column inside the window, spawns only the entries lying exactly on the window's
    // top or bottom row, the rows that can newly enter view as the camera moves vertically.
    for( int i = 0; i < portalData[idx].length; )
    {
      // Entries are sorted by y, so nothing further down can match.
      if( portalData[idx][i] > endY )
      {
        break;
      }

      // || short-circuits, so spawnEffect is only called for an entry on an edge row whose state
      // is 0; the entry is marked 1 only if the spawn succeeded.
      if( ( ( portalData[idx][i] != startY && portalData[idx][i] != endY ) || ( portalData[idx][(i + 2)] != 0 ) ||
          spawnEffect(portalData[idx][(i + 1)], portalX, portalData[idx][i], 0, idx, i, true ) == null ) )
      {
    	// do nothing
      }
      else
      {
        portalData[idx][(i + 2)] = 1;
      }
      i += 3;
    }
  }

  /**
   * Takes the first inactive pool slot and sets it up from the 5-byte GameData.collisionMap
   * record for effectType (state, tile modifier, facing, flags, kind). Returns null when all 20
   * slots are busy.
   */
  public final static Actor spawnEffect(int effectType, int posX, int posY, int memoryId, int spawnMode, int startFrame, boolean mirror )
  {
    // The type arrives as a map byte, so it is read unsigned (0–255).
    effectType &= 255;

    for( int i = 0; i < 20; i++ )
    {
      if( !effects[i].active )
      {
        // Each effect type owns five consecutive bytes in collisionMap.
        int spriteIdx = effectType * 5;

        effects[i].active = true;
        effects[i].visible = true;

        effects[i].flags = GameData.collisionMap[(spriteIdx + 3)];
        effects[i].kind = GameData.collisionMap[(spriteIdx + 4)];
        effects[i].state = GameData.collisionMap[(spriteIdx + 0)];

        // mirror true marks a spawn from a portal entry. posX and posY are then tile indexes, and
        // the effect keeps a link back to its entry.
        if( mirror )
        {
          effects[i].facing = GameData.collisionMap[(spriteIdx + 2)];
          // The spawn point is 64 units (a quarter tile) in from the tile's left edge and half a
          // tile down from its top.
          effects[i].posX = (posX << 8) + 64;
          effects[i].posY = ((posY << 8) + 128);

          int tileMod = GameData.collisionMap[(spriteIdx + 1)];
          // Bit 2 or 8 of the tile modifier moves the spawn half a tile right; bit 4 or 8 moves it
          // half a tile down.
          if( ( tileMod & 2 ) != 0 || ( tileMod & 8 ) != 0 )
          {
            effects[i].posX += 128;
          }
          if( ( tileMod & 4 ) != 0 || ( tileMod & 8 ) != 0 )
          {
            effects[i].posY += 128;
          }
          effects[i].targetX = effects[i].posX;
          effects[i].targetY = effects[i].posY;

          // The portal index and entry offset are kept as bytes, so both must stay at 255 or below
          // for releaseEffect to find the entry again.
          effects[i].tileX = ((byte)spawnMode);
          effects[i].tileY = ((byte)startFrame);
          effects[i].routeIndex = ((byte)effectType);
        }
        else
        {
          // Other spawns use positions already in map units and the given facing, with -1 marking
          // that there is no portal entry.
          effects[i].facing = ((byte)memoryId);
          effects[i].posX = posX;
          effects[i].posY = posY;

          effects[i].tileX = -1;
          effects[i].tileY = -1;
          effects[i].routeIndex = -1;
        }

        return effects[i];
      }
    }

    // The caller gets null and must handle it; portal entries stay unspawned and are retried.
    System.out.println("can't insert a object into the list:" + effectType);
    return null;
  }

  /**
   * Returns a finished effect to the pool. Effects with flags bit 2 are left untouched. For the
   * others, a portal-spawned effect updates its portal entry: flags bit 4 marks the entry -1, so
   * it never spawns again, and otherwise the entry goes back to 0, so it can spawn again when
   * scrolled back into view.
   */
  public final static void releaseEffect( Actor effect )
  {
    if( !( ( effect.flags & 2 ) != 0 ) )
    {
      // tileX -1 marks an effect that did not come from a portal.
      if( effect.tileX != -1 )
      {
        if( ( effect.flags & 4 ) != 0 )
        {
          portalData[(effect.tileX & 255)][((effect.tileY & 255)+2)] = -1;
        }
        else
        {
          portalData[(effect.tileX & 255)][((effect.tileY & 255) + 2)] = 0;
        }

        // The entry's type byte is replaced by routeIndex, which spawnEffect set to the spawned
        // type.
        portalData[(effect.tileX & 255)][((effect.tileY & 255)+1)] = effect.routeIndex;
      }

      effect.reset();
    }
  }

  /**
   * Points the interpreter at the start of a script; nothing runs until runScript is called on a
   * later update.
   */
  public final static void startScript( int scriptIndex )
  {
    GameCanvas.scriptId = scriptIndex;
    GameCanvas.scriptRunning = true;
    GameCanvas.scriptPos = 0;
  }

  /**
   * Runs the bytes of GameData.animationScripts[scriptId] from scriptPos until an opcode yields
   * (clears scriptRunning) or the script ends (opcode 1 sets scriptId to -1). Opcodes read their
   * operands by post-incrementing scriptPos, so each opcode must be followed by exactly the
   * operands it reads.
   */
  public final static void runScript()
  {
    // Each call may run several opcodes; only yielding opcodes spread a script across ticks.
    GameCanvas.scriptRunning = true;
    do
    {
      int op = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
      switch( op )
      {
        // Shows a dialogue: it reads the portrait slot and text index, wraps the text to the view
        // width minus two glyph widths and starts the typewriter at the current frame. It does not
        // yield, so a following opcode 2 is needed to wait for it.
        case 0:
        {
          GameCanvas.portraitId = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
          int idx = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
          GameCanvas.wrapText(GameData.dialogueTexts[idx], GameCanvas.font, GameData.viewWidth - ( GameCanvas.chineseCharWidth << 1 ) );
          GameCanvas.dialogActive = true;
          GameCanvas.textTimer = GameCanvas.frameCounter;
          break;
        }
        // Ends the script; the updates then fall through to normal play.
        case 1:
        {
          GameCanvas.scriptId = -1;
          GameCanvas.scriptRunning = false;
          break;
        }
        // Waits while dialogue is showing by stepping back onto this opcode and yielding, so it
        // runs again next tick.
        case 2:
        {
          if( GameCanvas.dialogActive )
          {
            GameCanvas.scriptPos -= 1;
            GameCanvas.scriptRunning = false;
          }
          break;
        }
        // Eases the camera one step toward the centre of the given tile and updates effects and
        // portals, without yielding. Scripts pair it with opcode 7 to pan over several ticks.
        case 3:
        {
          int posX = ( GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)] << 8 ) + 128;
          int posY = ( GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)] << 8 ) + 128;

          GameCanvas.centerCamera(posX, posY);
          GameCanvas.updatePortals(false );
          GameCanvas.tickEffects();
          break;
        }
        // Jumps the camera to the given tile's centre, forcing a full redraw.
        case 4:
        {
          GameCanvas.snapCamera = true;
          GameCanvas.centerCamera((GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)] << 8) + 128,
              (GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)] << 8) + 128);
          break;
        }
        // Moves actor [operand] one frame along its path, starting the move if it has a path. The
        // path handling matches the actor loop in updateGame.
        case 5:
        {
          byte idx = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
          MapBlock actor = actors[idx];
          // Any actor with a path starts moving when scripted, even if it was stopped.
          if( actor.path != null )
          {
            actor.onPath = true;
          }
          if( actor.onPath )
          {
            int selectedActor = actorPosition(idx, 1);
            actor.originX = actor.cellX;
            actor.originY = actor.cellY;
            actor.cellX = (selectedActor & 65535);
            actor.cellY = (selectedActor >> 16 & 65535);

            actor.pathFrame++;
            if( actor.pathFrame >= actor.pathLength )
            {
              if( actor.path[0] == 1 )
              {
                actor.pathFrame = 0;
              }
              else
              {
                actor.originX = actor.cellX;
                actor.originY = actor.cellY;
                actor.path = null;
                actor.onPath = false;
              }
            }
          }
          break;
        }
        // Sets the loop counter used by opcode 7; it does not yield.
        case 6:
        {
          GameCanvas.loopCounter = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
          break;
        }
        // Decrements the counter and, while it is above 0, jumps back by the operand counted from
        // the operand's own position. Either way it yields, so each pass takes one tick. Example:
        // bytes 6 3, 14, 7 2 at positions 0–4: at the 7 scriptPos is 4 and 4 - 2 = 2, so opcode 14
        // runs on three ticks in total before the script moves on to position 5.
        case 7:
        {
          GameCanvas.loopCounter -= 1;
          // The operand is read without advancing, so the jump is measured from its position.
          byte jump = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos)];
          if( GameCanvas.loopCounter > 0 )
          {
            // A jump equal to the distance back to an opcode re-runs everything from that opcode.
            GameCanvas.scriptPos -= jump;
          }
          else
          {
            GameCanvas.scriptPos += 1;
          }
          // Yields in both branches.
          GameCanvas.scriptRunning = false;
          break;
        }
        // Snaps the camera back to the player, using the same offset as normal play.
        case 8:
        {
          GameCanvas.snapCamera = true;
          GameCanvas.centerCamera(GameCanvas.player.posX, GameCanvas.player.posY - 192);
          break;
        }
        // Creates a level-specific path for a fixed actor slot. The operand is read only on levels
        // 1, 3, 7 and 9, so on other levels this opcode takes no operand.
        case 9:
        {
          // Level 1: actor 2 moves from tile (8, 13) to (8, 14) over 12 frames; opcode 10 builds
          // the reverse.
          if( GameCanvas.level == 1 )
          {
            int actionId = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
            if( actionId == 2 )
            {
              // The bytes follow the path layout described in startLevel: loop flag 0, start (x,
              // y), then segment frame count and end (x, y).
              byte[] actorTemplate = new byte[10];
              actorTemplate[1] = 8;
              actorTemplate[3] = 13;
              actorTemplate[5] = 12;
              actorTemplate[6] = 8;
              actorTemplate[8] = 14;

              actors[2] = null;
              actors[2] = new MapBlock(actorTemplate[1] << 8, actorTemplate[3] << 8, 1, 1, new byte[]
                      {
                        14
                      }, new byte[]
                      {
                        5
                      });
              actors[2].pathFrame = 0;
              actors[2].path = actorTemplate;
              initActorBounds(actors[2]);
            }
          }
          else if( GameCanvas.level == 3 )
          {
            // Level 3: actor 4, three cells tall, moves from (17, 7) to (17, 5) over 12 frames.
            int actionId = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
            if( actionId == 4 )
            {
              byte[] actorTemplate = new byte[10];
              actorTemplate[1] = 17;
              actorTemplate[3] = 7;
              actorTemplate[5] = 12;
              actorTemplate[6] = 17;
              actorTemplate[8] = 5;

              actors[4] = new MapBlock(actorTemplate[1] << 8, actorTemplate[3] << 8, 1, 3, new byte[]
                      {
                        8, 8, 8
                      }, new byte[]
                      {
                        10, 10, 10
                      });
              actors[4].pathFrame = 0;
              actors[4].path = actorTemplate;
              initActorBounds(actors[4]);
            }
          }
          else if( GameCanvas.level == 7 )
          {
            // Level 7: actor 3, two cells wide, moves from (16, 11) to (19, 11) over 36 frames.
            int actionId = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
            if( actionId == 3 )
            {
              byte[] actorTemplate = new byte[10];
              actorTemplate[1] = 16;
              actorTemplate[3] = 11;
              actorTemplate[5] = 36;
              actorTemplate[6] = 19;
              actorTemplate[8] = 11;

              actors[3] = null;
              actors[3] = new MapBlock(actorTemplate[1] << 8, actorTemplate[3] << 8, 2, 1, new byte[]
                      {
                        8, 8
                      }, new byte[]
                      {
                        -1, -1
                      });
              actors[3].pathFrame = 0;
              actors[3].path = actorTemplate;
              initActorBounds(actors[3]);
            }
          }
          else if( GameCanvas.level == 9 )
          {
            // Level 9: actor 2, a 5×3 block, moves from (8, 4) to (8, 3) over 12 frames.
            int actionId = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
            if( actionId == 2 )
            {
              byte[] actorTemplate = new byte[10];
              actorTemplate[1] = 8;
              actorTemplate[3] = 4;
              actorTemplate[5] = 12;
              actorTemplate[6] = 8;
              actorTemplate[8] = 3;

              actors[2] = new MapBlock(actorTemplate[1] << 8, actorTemplate[3] << 8, 5, 3, new byte[]
                      {
                        8, 8, 20, 8, 8, 8, 20, 20, 20, 8, 8, 8, 20, 8, 8
                      }, new byte[]
                      {
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
                      });
              actors[2].pathFrame = 0;
              actors[2].path = actorTemplate;
              initActorBounds(actors[2]);
            }
          }
          break;
        }
        // The reverse of opcode 9: it builds the return path for the same actor slots on the same
        // levels.
        case 10:
        {
          if( GameCanvas.level == 1 )
          {
            int actionId = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
            if( actionId == 2 )
            {
              // Level 1 return path: from (8, 14) back to (8, 13) over 12 frames.
              byte[] actorTemplate = new byte[10];
              actorTemplate[1] = 8;
              actorTemplate[3] = 14;
              actorTemplate[5] = 12;
              actorTemplate[6] = 8;
              actorTemplate[8] = 13;

              actors[2] = null;
              actors[2] = new MapBlock(actorTemplate[1] << 8, actorTemplate[3] << 8, 1, 1, new byte[]
                      {
                        14
                      }, new byte[]
                      {
                        5
                      });
              actors[2].pathFrame = 0;
              actors[2].path = actorTemplate;
              initActorBounds(actors[2]);
            }
          }
          else if( GameCanvas.level == 3 )
          {
            int actionId = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
            if( actionId == 4 )
            {
              byte[] actorTemplate = new byte[10];
              actorTemplate[1] = 17;
              actorTemplate[3] = 5;
              actorTemplate[5] = 12;
              actorTemplate[6] = 17;
              actorTemplate[8] = 7;

              actors[4] = new MapBlock(actorTemplate[1] << 8, actorTemplate[3] << 8, 1, 3, new byte[]
                      {
                        8, 8, 8
                      }, new byte[]
                      {
                        10, 10, 10
                      });
              actors[4].pathFrame = 0;
              actors[4].path = actorTemplate;
              initActorBounds(actors[4]);
            }
          }
          else if( GameCanvas.level == 7 )
          {
            int actionId = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
            if( actionId == 3 )
            {
              byte[] actorTemplate = new byte[10];
              actorTemplate[1] = 19;
              actorTemplate[3] = 11;
              actorTemplate[5] = 36;
              actorTemplate[6] = 16;
              actorTemplate[8] = 11;

              actors[3] = new MapBlock(actorTemplate[1] << 8, actorTemplate[3] << 8, 2, 1, new byte[]
                      {
                        8, 8
                      }, new byte[]
                      {
                        -1, -1
                      });
              actors[3].pathFrame = 0;
              actors[3].path = actorTemplate;
              initActorBounds(actors[3]);
            }
          }
          else if( GameCanvas.level == 9 )
          {
            int actionId = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
            if( actionId == 2 )
            {
              // Level 9 uses two segments: it stays at (8, 3) for 60 frames, then moves to (8, 4)
              // over 12. This needs the 15-byte layout.
              byte[] actorTemplate = new byte[15];
              actorTemplate[1] = 8;
              actorTemplate[3] = 3;
              actorTemplate[5] = 60;
              actorTemplate[6] = 8;
              actorTemplate[8] = 3;
              actorTemplate[10] = 12;
              actorTemplate[11] = 8;
              actorTemplate[13] = 4;

              actors[2] = new MapBlock(actorTemplate[1] << 8, actorTemplate[3] << 8, 5, 3, new byte[]
                      {
                        8, 8, 20, 8, 8, 8, 20, 20, 20, 8, 8, 8, 20, 8, 8
                      }, new byte[]
                      {
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
                      });
              actors[2].pathFrame = 0;
              actors[2].path = actorTemplate;
              initActorBounds(actors[2]);
            }
          }
          break;
        }
        // Puts the player into a state: the first operand is the base, and the second says whether
        // to add nothing, 1 (value 1) or a random 0 or 1 (value 2).
        case 11:
        {
          int length = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
          byte randomState = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
          // randomRange(0, 2) returns 0 or 1.
          if( randomState == 2 )
          {
            length += GameCanvas.randomRange(0, 2);
          }
          else if( randomState == 1 )
          {
            length++;
          }
          GameCanvas.player.nextState = length;
          GameCanvas.player.setState(length);
          break;
        }
        // Moves the player for one tick. In base state 8 it sets stage 1 and presses the held-key
        // bit for the facing direction (facing 1 → left bit 4, otherwise right bit 8), then
        // updates the player and camera.
        case 12:
        {
          if( GameCanvas.player.baseState == 8 )
          {
            GameCanvas.player.stage = 1;

            // The bit goes into currentKeys directly, as if the key were held, and stays until a
            // release or resetInput clears it.
            if( GameCanvas.player.facing == 1 )
            {
              GameCanvas.currentKeys |= 4;
            }
            else
            {
              GameCanvas.currentKeys |= 8;
            }
          }
          GameCanvas.player.update();
          GameCanvas.centerCamera(GameCanvas.player.posX, GameCanvas.player.posY - 192);
          break;
        }
        // Starts a level transition with the given countdown and stops any shake.
        case 13:
        {
          GameCanvas.pendingDelay = GameData.animationScripts[(GameCanvas.scriptId)][(GameCanvas.scriptPos++)];
          GameCanvas.shakeTicks = 0;
          break;
        }
        case 14:
        {
          GameCanvas.tickEffects();
          break;
        }
        // On levels 5 and 6, replaces the running script with the one numbered stageProgress and
        // moves stageProgress on at fixed points (3 → 4 on level 5, 7 → 8 → 9 on level 6). It
        // yields so the new script starts on the next tick.
        case 15:
        {
          if( GameCanvas.level == 5 )
          {
            GameCanvas.startScript(GameCanvas.stageProgress);
            if( GameCanvas.stageProgress == 3 )
            {
              GameCanvas.stageProgress = 4;
            }
          }
          else if( GameCanvas.level == 6 )
          {
            GameCanvas.startScript(GameCanvas.stageProgress);
            if( GameCanvas.stageProgress == 7 )
            {
              GameCanvas.stageProgress = 8;
            }
            else if( GameCanvas.stageProgress == 8 )
            {
              GameCanvas.stageProgress = 9;
            }
          }
          // Yields on every level, so the loop does not run on into the new script's position
          // during this tick.
          GameCanvas.scriptRunning = false;
          break;
        }
        // Starts a shake burst of 8 ticks.
        case 16:
        {
          GameCanvas.shakeTicks = 8;
          break;
        }
        // Hands the player's own state reset to the player object.
        case 17:
        {
          GameCanvas.player.restartState();
          break;
        }
      }
    } while( GameCanvas.scriptRunning );
  }

  /**
   * Advances the dialogue typewriter, one character per tick. A finished line moves to the next.
   * On the last line a key closes the dialogue, and a key while a line is typing completes that
   * line at once.
   */
  public final static void updateDialog()
  {
    // textTimer is the frame when the current line started; the line is complete once its length
    // in frames has passed. Example: a 10-character line started at frame 100 completes at frame
    // 110.
    if( ( GameCanvas.textTimer > GameCanvas.frameCounter || ( GameCanvas.textTimer + GameCanvas.lines[GameCanvas.textLine].length() * 1 <= GameCanvas.frameCounter ) ) )
    {
      GameCanvas.textLine += 1;
      // The last line stays on screen, waiting for a key.
      if( GameCanvas.textLine >= GameCanvas.lines.length )
      {
        GameCanvas.textLine = GameCanvas.lines.length - 1;
        // Closing resets textLine to 0 for the next dialogue, since opcode 0 does not reset it,
        // and clears input so the key does nothing else.
        if( GameCanvas.pressedKeys != 0 )
        {
          GameCanvas.textLine = 0;
          GameCanvas.dialogActive = false;
          GameCanvas.resetInput();
          return;
        }
      }
      else
      {
        GameCanvas.textTimer = GameCanvas.frameCounter;
      }
    }
    else
    {
      // A key while typing moves the start time back by the line's length, so the next tick treats
      // the line as complete.
      if( GameCanvas.pressedKeys != 0 )
      {
        GameCanvas.textTimer -= GameCanvas.lines[GameCanvas.textLine].length() * 1;
      }
    }
  }

  /**
   * Draws the dialogue box: a patterned panel two lines tall at the bottom of the screen with
   * frame pieces cut from one sheet, an optional portrait above it, and two text lines. The
   * current line is revealed one character per speed frames. speed must be at least 1, because it
   * divides the elapsed frames.
   */
  public final static void drawDialog( Graphics graphics, int speed )
  {
    graphics.setColor( 0 );
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    int margin = GameCanvas.chineseCharWidth;
    // Room for two text lines plus 10 pixels of padding.
    int height = GameCanvas.lineSpacing * 2 + 10;
    int iconBottomY = GameData.screenHeight - height;

    // The panel background is the 32-pixel pattern tiled over the box.
    fillTiles(graphics, 0, iconBottomY, GameData.screenWidth, height );
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );

    graphics.setColor( 93, 99, 83 );
    graphics.drawRect( 0, iconBottomY, GameData.screenWidth - 1, height - 1 );
    graphics.setColor( 23, 51, 53 );
    graphics.drawRect( 1, iconBottomY + 1, GameData.screenWidth - 3, height - 3 );

    int x = 28;
    // The top edge repeats a 69-pixel strip between 28-pixel corner pieces. Example: width 176
    // gives (176 - 56)/69 + 1 = 2 copies, with the clip trimming any overhang.
    int frames = ( GameData.screenWidth - x * 2 ) / 69 + 1;
    int iconLeftX = 0;
    int iconRightX = 0;

    for( int i = 0; i < frames; i++ )
    {
      graphics.setClip( x + i * 69, iconBottomY, 69, 6 );
      graphics.drawImage( GameCanvas.sceneImages[GameData.dialogFrameSlot], x + i * 69, iconBottomY, 20 );
    }

    // 左边装饰框
    iconLeftX = 0;
    // The corner and bottom decorations are separate regions of the same sheet, chosen by shifting
    // the sheet under small clips.
    graphics.setClip( iconLeftX, iconBottomY - 1, 28, 24 );
    graphics.drawImage( GameCanvas.sceneImages[GameData.dialogFrameSlot], iconLeftX, iconBottomY - 1 - 6, 20 );

    // 右边装饰框
    iconRightX = GameData.screenWidth - 28;
    graphics.setClip( iconRightX, iconBottomY - 1, 28, 24 );
    graphics.drawImage( GameCanvas.sceneImages[GameData.dialogFrameSlot], iconRightX - 28, iconBottomY - 1 - 6, 20 );

    // 左下装饰线
    iconLeftX = 0;
    graphics.setClip( iconLeftX, GameData.screenHeight - 12, 13, 12 );
    graphics.drawImage( GameCanvas.sceneImages[GameData.dialogFrameSlot], iconLeftX - 56, GameData.screenHeight - 12 - 6, 20 );

    // 右下装饰线
    iconRightX = GameData.screenWidth - 13;
    graphics.setClip( iconRightX, GameData.screenHeight - 12, 13, 12 );
    graphics.drawImage( GameCanvas.sceneImages[GameData.dialogFrameSlot], iconRightX - 56, GameData.screenHeight - 12 - 18, 20 );

    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    // -1 means no portrait. The hero portrait sits at the left edge and any other at the right,
    // both standing on top of the panel.
    if( portraitId != -1 )
    {
      int avatarX = 0;
      if( portraitId == GameData.heroPortraitSlot )
      {
        avatarX = 0;
      }
      else
      {
        avatarX = GameData.screenWidth - sceneImages[portraitId].getWidth();
      }
      graphics.drawImage( GameCanvas.sceneImages[portraitId], avatarX, iconBottomY - sceneImages[portraitId].getHeight(), 20 );
    }

    int headInset = 8;
    iconBottomY += headInset;

    graphics.setColor( 0xffffff );
    int visibleChars;
    // Characters revealed so far, capped at the line length so substring stays in range.
    if( ( visibleChars = ( frameCounter - textTimer ) / speed ) > lines[textLine].length() )
    {
      visibleChars = lines[textLine].length();
    }
    if( textLine == 0 )
    {
      graphics.drawString( GameCanvas.lines[textLine].substring( 0, visibleChars ), margin, iconBottomY, 20 );
    }
    else
    {
      graphics.drawString( GameCanvas.lines[(GameCanvas.textLine - 1)], margin, iconBottomY, 20 );
      graphics.drawString( GameCanvas.lines[GameCanvas.textLine].substring( 0, visibleChars ), margin, iconBottomY + GameCanvas.lineSpacing, 20 );
    }

    // Once the last line is fully shown, a three-frame indicator cycles in the bottom-right corner
    // to ask for a key.
    if( ( GameCanvas.textLine == GameCanvas.lines.length - 1 ) &&
        ( visibleChars == lines[GameCanvas.textLine].length() ) )
    {
      graphics.setClip( GameData.screenWidth - 19, GameData.screenHeight - 20, 15, 16 );
      graphics.drawImage( GameCanvas.sceneImages[GameData.pressKeySlot], GameData.screenWidth - 19 - frameCounter % 3 * 15, GameData.screenHeight - 20, 20 );
    }
  }

  /**
   * Wraps the ending text and starts it just below the screen, ready to scroll up.
   */
  public final static void enterNotice()
  {
    wrapText(GameData.menuLabels[15], GameCanvas.font, GameData.screenWidth - GameCanvas.chineseCharWidth * 2 );
    GameCanvas.initStars();
    // timer is the y of the first line; it starts at the screen height so the text begins out of
    // view.
    GameCanvas.timer = GameData.screenHeight;
  }

  /**
   * Releases the wrapped text.
   */
  public final static void exitNotice()
  {
    GameCanvas.lines = null;
  }

  /**
   * Scrolls up 2 pixels per tick. When the last line has gone above the top it returns to loading,
   * which continues to the title since mapReady is cleared.
   */
  public final static void updateNotice()
  {
    GameCanvas.timer -= 2;
    // The text is gone once the first line is more than n × lineSpacing above 0. Example: 5 lines
    // spaced 16 pixels end when timer drops below -80.
    if( GameCanvas.timer < - (GameCanvas.lines.length * GameCanvas.lineSpacing ) )
    {
      GameCanvas.mapReady = false;
      GameCanvas.setScene((byte)1);
    }
  }

  /**
   * Draws every wrapped line centred, stacked down from timer.
   */
  public final static void drawNotice( Graphics graphics )
  {
    graphics.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0 );
    graphics.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
    graphics.setColor( 0xffffff );
    for( int i = 0; i < GameCanvas.lines.length; i++ )
    {
      // Lines are drawn even when off screen; the clip discards them.
      graphics.drawString(GameCanvas.lines[i], GameData.screenWidth >> 1, GameCanvas.timer + i * GameCanvas.lineSpacing, 17 );
    }
  }
  

  /**
   * The single player object, shared by play, scripts, collision tests and the HUD.
   */
  public static Player2 player = new Player2();
  /**
   * Each layer is indexed [row][column] and sized by loadMap. Cells hold -1 for empty, otherwise a
   * tile id read unsigned.
   */
  public static byte[][] mapTiles                 = null;   // 瓦片图
  public static byte[][] mapLayer2                = null;   // 地上层
  /**
   * The solid layer used by hitTest; its ids are offset by layer2Offset.
   */
  public static byte[][] mapObstacles             = null;  // Obstacle
  /**
   * One quadrant mask per obstacle cell; set bits mark quarters that are neither drawn nor solid,
   * and -1 means the whole tile counts.
   */
  public static byte[][] mapFlags                 = null;   // 地形标识

  /**
   * Moving or static blocks tested by hitTest and drawn by drawMap. updateGame and drawMap read
   * every slot, so no slot may be null during play.
   */
  public static MapBlock[] actors                  = null;   // 角色

  /**
   * The index of the actor whose animState is advancing, or -1 for none.
   */
  public static int activeActor                      = -1;               // 当前角色

  public static int mapWidth           = 0;        // 地图宽度
  public static int mapHeight          = 0;        // 地图高度
  public static int mapSize            = 0;        // 地图大小

  public static byte[] doors                       = null;    // 门

  /**
   * Pairs of (column x, entry count), sorted by column; see loadMap.
   */
  public static byte[] portals             = null;    // 传送门
  /**
   * For each portal, 3-byte records (y, type, state): state 0 can spawn, 1 is spawned and -1 never
   * spawns again.
   */
  public static byte[][] portalData                 = null;

  /**
   * The fixed pool built by createEffects; slots are reused, never replaced.
   */
  public static Actor[] effects                   = null;  // 效果
  /**
   * The off-screen buffer that holds the floor and upper layers as a circular tile grid; drawMap
   * unwraps it when drawing.
   */
  private static Image mapImage                      = Image.createImage(GameData.tileMapWidth, GameData.tileMapHeight);    // 背景图
  private static Graphics mapGraphics                 = mapImage.getGraphics();

  /**
   * The top-left visible tile the buffer was last drawn for; -1 forces the next drawMap to redraw
   * everything.
   */
  private static int lastTileX;               // 上一次更新的图片索引
  private static int lastTileY;
  /**
   * Pixel offset of the view's top-left tile inside the buffer, always within 0 and the buffer
   * size.
   */
  private static int scrollX;               // 位移
  private static int scrollY;
  /**
   * Set by snaps and level starts; drawMap clears it after rebuilding the buffer.
   */
  private static boolean redrawAll;           // 重绘标志

  /**
   * The teleport point used when a transition ends; -1 means none.
   */
  public static int targetX         = 0;               // 摄像机目标位置
  public static int targetY         = 0;

  /**
   * The visible tile range that drawMap computes each frame, clamped to the map.
   */
  private static int viewMinTileX = 0;  // 可视区域内的起始和终止瓦片图索引
  private static int viewMinTileY = 0;
  private static int viewMaxTileX = 0;
  private static int viewMaxTileY = 0;

  /**
   * Only levels up to 3 set these (to 1), matching sheets two tiles wide.
   */
  public static int tileShift       = 0;        // 地图瓦片图列数转换位
  public static int tileMask        = 0;        // 地图瓦片图列数求余掩码

  /**
   * Tile counts of the earlier sheets, subtracted so each layer's ids index its own sheet from 0.
   */
  private static int layer1Offset = 0;        // 地下层偏移
  private static int layer2Offset = 0;        // 地上层偏移

  /**
   * Written by hitTest and checkTile: hitActor is the index of the actor that was hit, or -1 for a
   * map tile.
   */
  public static int hitX;                 // 地图碰撞点
  public static int hitY;                 // 地图碰撞点
  public static int hitActor;             // 碰撞块

  /**
   * The view's top-left corner in 8.8 map units (256 per tile).
   */
  public static int cameraX                          = 0;               // 摄像机
  public static int cameraY                          = 0;
  /**
   * A one-shot request: the next centerCamera jumps instead of easing and then clears it.
   */
  public static boolean snapCamera                        = false;

  /**
   * Cleared by yielding opcodes to end the current runScript pass.
   */
  public static boolean scriptRunning                     = false;           // 脚本动画状态标记
  /**
   * -1 when no script is running; updateGame and updateCutscene check it every tick.
   */
  public static int scriptId               = -1;
  public static int scriptPos              = 0;
  /**
   * The repeat count for opcode 7 loops; it is shared, so loops cannot be nested.
   */
  public static int loopCounter            = 0;

  /**
   * A sceneImages slot for the portrait, or -1 for none.
   */
  public static int portraitId             = 0;
  /**
   * The dialogue line being typed and the frame it started, advanced by updateDialog.
   */
  public static int textLine               = 0;
  public static int textTimer              = 0;
  public static boolean dialogActive                 = false;

  /**
   * Three players reused by slot; each loading scene closes them and loads its own sounds.
   */
  public static Player[] midiPlayers;

  /**
   * Must run before any other sound method, since they all index this array.
   */
  public final static void initPlayers()
  {
    midiPlayers = new Player[3];
  }

  /**
   * Stops, closes and drops every player, then asks for collection so the audio memory can be
   * reused by the next loading step.
   */
  public final static void releaseSounds()
  {
    stopAllSounds();
    for( int i = 0; i < 3; i++ )
    {
      if( midiPlayers[i] != null )
      {
        try
        {
          // Close errors are ignored; the slot is cleared either way.
          midiPlayers[i].close();
        }
        catch (Exception e )
        {
        }
      }
      midiPlayers[i] = null;
    }
    System.gc();
  }

  /**
   * Creates a player for a named resource, picking the MIME type from the extension ("mid" →
   * audio/midi, anything else → audio/x-wav), and prefetches it so that start is quick. Failures
   * are ignored, leaving the slot empty or partly set up.
   */
  public final static void loadSound( int midiID, String fileName )
  {
    try
    {
      // The extension is everything after the first '.'. Example: "game0.mid" gives "mid".
      String fileType = fileName.substring(fileName.indexOf(".") + 1);
      System.out.println("sound type = " + fileType );
      midiPlayers[midiID] = Manager.createPlayer(
          new ByteArrayInputStream( ResourceDecoder.readResource( fileName ) ),
          fileType.equals("mid") ? "audio/midi" : "audio/x-wav" );
      // A player that is already prefetched is first taken back to the realized state.
      if( midiPlayers[midiID].getState() == Player.PREFETCHED )
      {
        midiPlayers[midiID].deallocate();
      }
      // UNREALIZED falls through into REALIZED, so a new player is realized and then prefetched.
      switch( midiPlayers[midiID].getState() )
      {
        case Player.UNREALIZED:
          midiPlayers[midiID].realize();
        case Player.REALIZED:
          midiPlayers[midiID].prefetch();
          break;
      }
    }
    catch (Exception e )
    {
    }
  }

  /**
   * Starts a slot from near the beginning if sound is enabled. The state switch falls through, so
   * an unrealized player is realized, prefetched and started in one call; a player that is already
   * running is left alone.
   */
  public final static void playSound( int midiID, boolean loop )
  {
    // Disabled sound skips everything, including the null check.
    if( soundEnabled == false )
    {
      return;
    }

    try
    {
      // An empty slot throws NullPointerException, which is caught and printed below.
      switch( midiPlayers[midiID].getState() )
      {
        case Player.UNREALIZED:
          midiPlayers[midiID].realize();
        case Player.REALIZED:
          midiPlayers[midiID].prefetch();
        case Player.PREFETCHED:
          // Rewinds to 1 µs before starting, so a replay starts from the beginning.
          midiPlayers[midiID].setMediaTime(1L);
          midiPlayers[midiID].start();
          break;
      }
    }
    catch (Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Stops one slot if sound is enabled and the slot is filled; errors are ignored.
   */
  public final static void stopSound( int midiID )
  {
    if( soundEnabled == false )
    {
      return;
    }

    if( midiPlayers[midiID] != null )
    {
      try
      {
        midiPlayers[midiID].stop();
      }
      catch (Exception e )
      {
      }
    }
  }

  /**
   * Stops all three slots; with sound disabled it does nothing, because stopSound returns early.
   */
  public final static void stopAllSounds()
  {
    for( int i = 0; i < 3; i++ )
    {
    	GameCanvas.stopSound( i );
    }
  }

  /**
   * True only for a filled slot whose player is in the STARTED state.
   */
  public final static boolean isSoundPlaying( int id )
  {
    if( midiPlayers[id] == null )
    {
      return false;
    }
    if( midiPlayers[id].getState() == Player.STARTED )
    {
      return true;
    }
    return false;
  }

  /**
   * Writes the sound switch as a one-byte record. Returns false if the store cannot be opened or
   * written.
   */
  public final static boolean saveOptions()
  {
    // Deleting first means the store is normally recreated empty, so the new byte becomes record 1
    // through addRecord.
    GameCanvas.deleteRecord( "OPTIONRMS" );
    byte[] buf = new byte[1];
    buf[0] = (byte)(soundEnabled ? 1 : 0);
    try
    {
      RecordStore rs = RecordStore.openRecordStore( "OPTIONRMS", true);
      // setRecord(1, …) only runs if the delete failed and a record is still there.
      if( rs.getNumRecords() == 0 )
      {
        rs.addRecord( buf, 0, buf.length );
      }
      else
      {
        rs.setRecord( 1, buf, 0, buf.length );
      }

      rs.closeRecordStore();
      return true;
    }
    catch (Exception Localsaveexception1 )
    {
      return false;
    }
  }

  /**
   * Reads the sound switch from record 1. A missing store, record or empty record turns sound on
   * and returns false.
   */
  public final static boolean loadOptions()
  {
    boolean read = false;
    try
    {
      RecordStore rs = RecordStore.openRecordStore( "OPTIONRMS", false);
      byte[] data = rs.getRecord( 1 );
      rs.closeRecordStore();
      if( data.length >= 1 )
      {
        soundEnabled = data[0] == 1;
      }
      else
      {
        read = true;
      }
    }
    catch (Exception localException )
    {
      read = true;
    }
    // Any read failure falls back to sound on.
    if( read )
    {
      soundEnabled = true;
      return false;
    }
    return true;
  }

  // 存储方式 maxLevel, levelHealth，saveData
  public final static boolean saveGame()
  {
    // Replaces the save record with maxLevel, then levelHealth, then the 10 saveData bytes. Ints
    // are written big-endian by writeInt.
    GameCanvas.deleteRecord( "TommyGame" );
    // The record size is 4 + 4 per level + 10. Example: currentLevel 9 gives 50 bytes.
    byte[] buf = new byte[4 + GameData.currentLevel * 4 + 10];

    // 格式化
    writeInt(maxLevel, buf, 0 );

    // Level values follow maxLevel, 4 bytes each, in level order.
    for( int i = 0; i < GameData.currentLevel; i++ )
    {
      writeInt(levelHealth[i], buf, 4 + i * 4 );
    }

    // The extra bytes are copied last, after all the level values.
    for( int i = 0; i < 10; i++ )
    {
      buf[(4 + GameData.currentLevel * 4 + i)] = saveData[i];
    }

    try
    {
      // As with the options store, the delete above normally makes this an add of record 1.
      RecordStore rs = RecordStore.openRecordStore( "TommyGame", true);
      if( rs.getNumRecords() == 0 )
      {
        rs.addRecord( buf, 0, buf.length );
      }
      else
      {
        rs.setRecord( 1, buf, 0, buf.length );
      }

      rs.closeRecordStore();
      return true;
    }
    catch (Exception Localsaveexception1 )
    {
      return false;
    }
  }

  /**
   * Restores maxLevel, levelHealth and saveData from record 1. A missing store or a record shorter
   * than the layout resets progress and returns false.
   */
  public final static boolean loadGame()
  {
    boolean read = false;
    try
    {
      RecordStore rs = RecordStore.openRecordStore( "TommyGame", false);
      byte[] data = rs.getRecord( 1 );
      rs.closeRecordStore();
      // Longer records are accepted and any extra bytes are ignored.
      if( data.length >= 4 + GameData.currentLevel * 4 + 10 )
      {
        maxLevel = readInt(data, 0 );
        for( int i = 0; i < GameData.currentLevel; i++ )
        {
          levelHealth[i] = readInt(data, 4 + i * 4 );
        }

        for( int i = 0; i < 10; i++ )
        {
          saveData[i] = data[(4 + GameData.currentLevel * 4 + i)];
        }
      }
      else
      {
        read = true;
      }
    }
    catch (Exception localException )
    {
      read = true;
    }
    // resetProgress only changes level, maxLevel and the player's health; levelHealth and saveData
    // keep their current values.
    if( read )
    {
      GameCanvas.resetProgress();
      return false;
    }
    return true;
  }

  // 重置游戏进度
  public final static void resetProgress()
  {
    // Back to level 1 with only level 1 unlocked and full health (1024).
    level = 1;
    maxLevel = 1;

    player.maxHealth = 1024;
    player.health = player.maxHealth;
  }

  /**
   * Returns false when the store does not exist or cannot be deleted.
   */
  public final static boolean deleteRecord( String fileName )
  {
    try
    {
      RecordStore.deleteRecordStore( fileName );
      return true;
    }
    catch (Exception localException ) {
    }
    return false;
  }

  /**
   * Stores value big-endian in four bytes. Example: 0x01020304 becomes 01 02 03 04. The cast to
   * byte keeps only the low 8 bits of each shifted value.
   */
  public final static void writeInt( int value, byte[] io, int pos )
  {
    io[pos] = (byte)((value & 0xFF000000) >> 24);
    io[(pos + 1)] = (byte)((value & 0xFF0000) >> 16);
    io[(pos + 2)] = (byte)((value & 0xFF00) >> 8);
    io[(pos + 3)] = (byte)(value & 0xFF);
  }

  /**
   * Rebuilds a big-endian int, masking each byte with 255 so Java's signed bytes do not
   * sign-extend. Example: FF FF FF FE gives -2.
   */
  public final static int readInt( byte[] buffer, int pos )
  {
    return (buffer[(pos + 3)] & 255 | (buffer[(pos + 2)] & 255) << 8 | (buffer[(pos + 1)] & 255) << 16 | (buffer[pos] & 255) << 24);
  }
}
