/*
 * Base class for screens that all paint onto the one shared UiCanvas. A subclass supplies the
 * content through paintContent and handlePointer, and this class draws everything around it:
 * title, dock, countdown, progress or media bar, banner, soft-key bar with its options menu,
 * loading box, connection icon and toast. load turns the model element's attribute pairs into
 * commands. applyStyles, run by show through revalidate and again after several state changes,
 * reads every style property into the layout fields that getContentHeight, paint and the input
 * handlers share. Commands pass from the full list through applyCommands (hiding, dock merging,
 * visibility), and sortCommands then assigns the left, right and centre soft keys or the options
 * menu. onShow schedules a UiUpdateTask every 30 ms on the shared timer and onHide cancels it;
 * static fields (unit sizes, the tick clock, the dock and the toast) are shared by every screen.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Subclass hooks are paintContent, handlePointer, onShown and resolve, which do nothing here, plus
 * the overridable runAction, setLevel, onHide, paint and key callbacks; many other public methods
 * are final.
 */
public abstract class BaseScreen
   implements Screen, ContentScreen, CommandListener {

   /**
    * Shared by every screen and recomputed in applyStyles as the smaller canvas side divided by
    * 60, kept within 2 to 12; a 240x320 canvas gives 4. Scrollbars use it, and applyContentClip
    * takes it off the clip.
    */
   public static int scrollBarWidth = 3;
   /**
    * Milliseconds since the previous updateAnimations call, clamped there to 1..250; tick also
    * adds it to cmdBarState, and because it is static every screen reads the latest value.
    */
   public static int frameDelta = 30;
   /**
    * Static tick clock; onShow resets it so the first frame after showing does not count the time
    * the screen was hidden.
    */
   private static long lastTickTime = System.currentTimeMillis();
   /**
    * Size unit in pixels: the smaller canvas side divided by 35, where 4 or less becomes 1 and
    * anything above 12 becomes 12. Example: 240/35 = 6, while 128/35 = 3 turns into 1.
    * getSizeStyle multiplies unitless sizes by it.
    */
   public static int unitSize = 8;
   /**
    * Extra space above and below each options menu row and before its label: the smaller side
    * divided by 40, at most 16, and only when the canvas reports pointer events, otherwise 0.
    */
   public static int pointerPadding = 0;

   /**
    * Element this screen shows: its attribute pairs become commands in load, its style name keys
    * every style lookup, and its showtarget, hidetarget, title2 and top-right-title values drive
    * actions and painting.
    */
   private StyledElement model;
   /**
    * Source of fonts, colors, sprites, commands, named objects and the session app; every style
    * lookup goes through it.
    */
   public ContentLoader styles;
   /**
    * Recomputed by show and revalidate. When true the platform gets no commands, and this class
    * paints its own soft-key bar and reads command keys through handleCommandKey.
    */
   private boolean fullscreen;
   /**
    * Pixel height of the whole title area, summed by applyStyles from ticker, icon, title image,
    * background image and the 4-pixel bar; getTitleBottom adds the docked dock to it.
    */
   public int titleHeight;

   /** The main title text label. */
   private ScrollingLabel titleLabel = null;

   private boolean hidden;
   /**
    * Text drawn right-aligned on the ticker row, or on the last line of the content area when
    * there is no ticker; updatePlayerState writes the media time here.
    */
   private String titleText = null;
   private SpriteWidget titleIcon = null;
   private SpriteWidget titleImage = null;
   private SpriteWidget leftCmdIcon = null;
   private SpriteWidget rightCmdIcon = null;
   /**
    * Command bound to the cmd-left slot in fullscreen; tapping its icon in the bar invokes it
    * directly.
    */
   private ActionCommand leftCmdItem = null;
   /**
    * Command bound to the cmd-right slot in fullscreen, invoked the same way through its icon.
    */
   private ActionCommand rightCmdItem = null;
   private SpriteWidget titleBkgImage = null;
   /**
    * Height reserved for the title image, from title-height-int or else the image height; the
    * ticker, the icon and the toast are placed below it.
    */
   private int titleAreaHeight = 0;
   private int titleBkgColor = 0;
   /**
    * Color of the 4-pixel strip under the title, or -1 for none. When it is set, applyStyles adds
    * 4 to titleHeight and paint subtracts 4 again for the title fill.
    */
   private int titleBarColor = -1;
   private int scrollColor = 0;
   private int scrollBkgColor = 0;
   private SpriteWidget bkgImage = null;
   public int bkgColor = 0;
   /**
    * Main text font; applyStyles refreshes it, and getTextFont loads it on demand if it is asked
    * for first.
    */
   private TextLayout textFont;
   /**
    * Timer handed to load; onShow schedules the refresh task on it.
    */
   private Timer timer;
   /**
    * Periodic repaint task for this screen. onShow cancels any previous one before scheduling a
    * new one, so at most one is active.
    */
   private UiUpdateTask refreshTask;
   /**
    * Guards replacement and cancellation of refreshTask in onShow and onHide.
    */
   private Object timerLock = new Object();
   /**
    * Graphics anchor bits for bkg-img; alignOffset reads the horizontal bits and paintBkg the
    * vertical ones.
    */
   private int bkgAnchor = Graphics.HCENTER | Graphics.VCENTER;
   private int titleBkgAnchor = Graphics.TOP | Graphics.LEFT;
   /**
    * Counts applyStyles runs; each call increments it first.
    */
   public int updateCount = 0;
   /**
    * Source of the platform ticker set in revalidate; null clears the ticker.
    */
   private SurveyManager tickerSource = null;
   /**
    * Height of the soft-key bar, nonzero only in fullscreen or when title2 is shown. paint, the
    * menu layout and the pointer hit tests all measure this amount up from the canvas bottom.
    */
   public int cmdBarHeight;
   /**
    * Full command list built by load. setLoading, refreshCommands, setDockCommands and setLevel
    * re-apply from it, so hiding or loading never loses a command; lookups by id or name search it
    * too.
    */
   protected ActionCommand[] commands;
   /**
    * Visible commands after filtering, dock merging and sorting. moreIndex, cancelIndex and
    * selectIndexCmd are indices into this array, and they match it only after sortCommands has run
    * on it.
    */
   private ActionCommand[] mainCommands;

   /**
    * Commands supplied by setDockCommands; applyCommands appends them after the screen's own
    * commands.
    */
   private ActionCommand[] dockCommands;
   /**
    * Commands whose visible flag is false. They never reach the bar or the menu, but shortcut keys
    * can still trigger them, and applyStyles registers their images.
    */
   private ActionCommand[] extraCommands;

   /**
    * Commands hidden by setCommandVisible. It stays null until the first call, and while it is
    * null applyCommands skips filtering unless dock commands exist.
    */
   private Vector filteredCommands;
   /**
    * True while the options menu is open; keys and pointer events then act on the menu.
    */
   private boolean selectMode;
   /**
    * Selected menu row, counted over listed rows only, so the cancel and centre commands are
    * skipped; handleCommandKey maps it back to a mainCommands index.
    */
   private int selectIndex;
   /**
    * Number of menu rows: visible commands minus the cancel and centre slots, or 0 with fewer than
    * two commands. Above 1 it makes the left key open the menu.
    */
   private int selectCount = 0;
   /**
    * mainCommands index for soft key 1: -1 means no command and -2 means the key opens the options
    * menu.
    */
   private int moreIndex = -1;
   /**
    * mainCommands index for soft key 2: the first command whose type is not OK, ITEM, SCREEN or
    * HELP, or -1.
    */
   private int cancelIndex = -1;
   /**
    * mainCommands index for the centre key. Only with three-cmd-flag does it take the first
    * positive command; otherwise it stays -1.
    */
   private int selectIndexCmd = -1;
   private TextLayout cmdFont;
   private SpriteWidget cmdBkgImage;
   /**
    * Scroll state of the options menu; handleKeyPress also uses it just to read the direction of a
    * key.
    */
   private ScrollController scrollerSel = new ScrollController();
   /**
    * Milliseconds left before a held direction key moves the menu selection again: 250 after the
    * press, then 100 between repeats.
    */
   private int selectHoldTime = 0;
   private boolean threeCmd = false;
   /**
    * -1 hides the fullscreen bar and 0 shows it. applyStyles picks one from show-cmdbar-flag,
    * paint forces 0 while the menu is open, and tick adds frameDelta while the value is positive.
    */
   private int cmdBarState = -1;
   private boolean showCmdBar = true;
   /**
    * Static, so every screen shares one dock; applyStyles restyles it in place while it still
    * belongs to the same menu model.
    */
   private static CarouselMenu dock;
   private boolean dockShown;
   /**
    * Sort rank by command type, with STOP first and EXIT last; types not listed get rank 10 and
    * sort after all of these.
    */
   private static int[] commandTypeOrder = new int[] { Command.STOP, Command.OK, Command.CANCEL, Command.ITEM,
      Command.SCREEN, Command.BACK, Command.HELP, Command.EXIT };
   /**
    * True between setLoading(true) and setLoading(false) or level 1; the abort key and the loading
    * box depend on it.
    */
   private boolean loading = false;
   /**
    * Optional animated sprite in the loading box, from load-img.
    */
   public SpriteWidget loadImage = null;
   /**
    * Text and styling of the loading box; the toast also uses its font, color and height.
    */
   public ScrollingLabel loadText = new ScrollingLabel("Loading...");
   /**
    * Fill color of the loading box and the toast; -1 skips the box in both.
    */
   public int loadBkgColor = 0;
   /**
    * Outline color of the loading box and the toast.
    */
   public int loadOutColor = 0x404040;

   /** Action to run when loading is aborted. */
   private String loadName = null;
   /**
    * Style flag progress-show. applyStyles keeps the current value when the style does not set it,
    * and startProgress copies it into progressShown.
    */
   private boolean progressShow = true;
   /**
    * True while the progress or media bar takes its height from the content area.
    */
   public boolean progressShown = false;
   /**
    * The bar fill is progressValue / progressMax of the width. Timed progress stores elapsed
    * milliseconds here, and downloads store loaded bytes.
    */
   private int progressValue = 0;
   private int progressMax = 100;
   private int progressTrackColor = 0x404040;
   private int progressBarColor = 0xDDDDFF;
   public int progressBarHeight = 4;
   /**
    * Session time when timed progress began, or -1 when the bar is not timed.
    */
   private long progressStartTime = -1;
   /**
    * Actions run once when timed progress reaches progressMax, then cleared.
    */
   private String progressCmd = null;
   /**
    * Set by audio-progress-bar-flag; it makes every frame poll the player and the playing
    * resource.
    */
   private boolean audioProgressShown = false;
   /**
    * Media position and length in milliseconds; a positive position draws a third-color fill on
    * top of the download bar.
    */
   private int mediaPosition = 0;
   private int mediaLength = 100;
   private int progressFillColor = 0xE72727;
   /**
    * Draws the progress area as a media player with a play or pause image, and makes applyCommands
    * toggle the play, pause and stop commands.
    */
   private boolean mplayerMode;
   private int progressBkgColor = 0x6F737A;
   private SpriteWidget mplayerPlayImage;
   private SpriteWidget mplayerPauseImage;
   /**
    * Whether the player was STARTED at the last poll. Play shows only when this is false; pause
    * and stop show only when it is true.
    */
   boolean mplayerPlaying = false;
   /**
    * Blocks command changes, key presses and content pointer handling, and switches the style name
    * to disabled-style.
    */
   protected boolean uiDisabled = false;
   /**
    * Set when level 1 already ran the hide actions, so level 2 does not run them a second time;
    * level 0 clears it again.
    */
   private boolean transientHidden = false;

   /** Flag set when the screen is in the process of exiting. */
   protected boolean exiting = false;
   /**
    * When set, shortcut keys match menu items while the menu is open, and the hidden extra
    * commands otherwise.
    */
   boolean shortcutsEnabled = false;
   /**
    * Prefixes each menu label with its first shortcut.
    */
   private boolean shortcutsAddLabel = false;
   private boolean title2Enabled = false;
   /**
    * Sprite drawn over the top edge of the content area.
    */
   private SpriteWidget contentTopOverlay;
   /**
    * Sprite drawn over the bottom edge of the content area.
    */
   private SpriteWidget contentBottomOverlay;
   /**
    * Countdown clip. Its offset is the target time and its duration how long it lingers past zero
    * (-1 means forever); maxSize holds the last time seen, and artist, genre, album, title and url
    * supply the texts and the action.
    */
   private ClipInfo countdown = null;
   /**
    * Band under the content that shows the countdown text; it is null whenever countdown is null.
    */
   private ScrollingLabel countdownLabel = null;
   /**
    * Connection indicator sprite painted at the top right; its frame is chosen on every tick.
    */
   private SpriteWidget plugImage = null;
   /**
    * Banner image centred in a band above the command bar; releasing a pointer there runs
    * bannerAdTarget.
    */
   private SpriteWidget bannerAdImage = null;
   private SpriteWidget bannerAdBkgImage = null;
   private String bannerAdTarget = null;
   /**
    * Height of the banner band: the ad image height, or its background height when taller; 0
    * without an ad image.
    */
   int bannerHeight;
   /**
    * Toast shown at the top right under the title image; it is static, so it stays across screen
    * changes.
    */
   private static String toastText;
   private static int toastDuration = 2000;
   /**
    * Milliseconds since the toast appeared; the toast is removed once this reaches toastDuration.
    */
   private static int toastElapsed;
   /**
    * How long the data-use toast stays, from data-overlay-time; 0 turns it off.
    */
   private static int dataOverlayTime;
   /**
    * Bytes the session total must grow by before a new data toast appears.
    */
   private static int dataThreshold = 800;
   /**
    * Session byte total at the last data toast.
    */
   private static int lastDataBytes;

   /** Scroll state in x direction. */
   ScrollController scrollerX;
   /**
    * Vertical scroll state, created by setContentSize when the content is taller than the view;
    * null means no vertical scrolling and no scrollbar.
    */
   ScrollController scrollerY;
   /**
    * Content width last passed to setContentSize; the horizontal scrollbar uses it for the knob
    * length.
    */
   private int contentWidth;
   int contentHeight;
   Survey listener = null;
   /**
    * Menu scroll value saved when a press landed in the menu, or -1; a following drag scrolls
    * relative to it.
    */
   private int scrollGrabPos = -1;

   /** Touchscreen scroll start position on pointer press */
   private int pointerStartX = -999999;
   /**
    * Vertical partner of pointerStartX; -999999 means no drag is in progress.
    */
   private int pointerStartY = -999999;
   /**
    * Cleared at the start of each pointer event. A handlePointer override may set it to keep that
    * event from drag-scrolling the content.
    */
   boolean pressed;

   /**
    * Leaves the screen empty. load must run before show, applyStyles or any input, since styles
    * and model are null until then.
    */
   public BaseScreen() {
   }

   /**
    * Same as calling load right after the empty constructor.
    */
   public BaseScreen(StyledElement element, ContentLoader loader, Timer timer) {
      load(element, loader, timer);
   }

   /**
    * Resets both heights to 0 until applyStyles measures them again. The commands reach the canvas
    * later, when show or setLoading applies them.
    */
   public void load(StyledElement element, ContentLoader loader, Timer timer) {
      this.timer = timer;
      model = element;
      styles = loader;
      titleHeight = 0;
      cmdBarHeight = 0;

      // Prepare commands and register locally
      ActionCommand[] created = new ActionCommand[element.attributeNames.length];
      {
         // Each attribute name and value pair is offered to createCommand; pairs it rejects with
         // null are dropped and the array is compacted. Example: five attributes of which three
         // become commands give a mainCommands of length 3.
         int count = 0;
         for (int i = 0; i < element.attributeNames.length; i++) {
            ActionCommand command = loader.createCommand(element.attributeNames[i], element.attributeValues[i]);
            if (command != null) {
               created[count++] = command;
            }
         }
         mainCommands = new ActionCommand[count];
         System.arraycopy(created, 0, mainCommands, 0, count);
         // commands and mainCommands start as the same array, so sortCommands also reorders the
         // full list until applyCommands gives mainCommands its own array.
         commands = mainCommands;

         String hideCommandId = model
            .getAttribute("hide-command");
         System.out.println("hideCommandId: "+hideCommandId);
         // Only the first command whose id equals hide-command is marked hidden, and the mark
         // takes effect the next time commands are applied.
         if ((hideCommandId != null) && (hideCommandId.length() > 0)) {
             for (int i = 0; i < mainCommands.length; i++) {
                 ActionCommand cmd = mainCommands[i];
                 System.out.println("traversing command: "+cmd.getId() + ", on ui for co: " + model.name);
                 if (cmd.getId().equals(hideCommandId)) {
                     System.out.println("HIDING COMMAND: "+cmd.getId() + ", on ui for co: " + model.name);
                     this.setCommandVisible(cmd, false);
                     break;
                 }
             }
         }

      }
   }

   /**
    * Returns the full command list, not the filtered and visible subset.
    */
   public final ActionCommand[] getScreenCommands() {
      return commands;
   }

   /**
    * Does nothing when the state does not change. Turning loading on disables the UI and replaces
    * the commands with one CANCEL command named __abort, which sortCommands puts on the right soft
    * key and runAction treats as abort. Turning it off restores the full list.
    */
   public final void setLoading(boolean on) {
      Log.print("Setting loading: " + on);
      if (loading == on) {
         return;
      }
      loading = on;
      if (on) {
         uiDisabled = true;

         // Setting special loading commands
         Log.print("Setting loading commands");
         // The label comes from load-abort in the style, else from the midlet property abort_cmd,
         // else it is Abort.
         String abortLabel = styles.getStringProp("load-abort", getStyleName(), ReactorMidlet.getProp("abort_cmd", "Abort"));
         // Forced because uiDisabled is already true, which would make setCommands ignore the
         // call.
         setCommandsForced(new ActionCommand[] { new ActionCommand(abortLabel, Command.CANCEL, 0, "__abort",
            "__abort") });
      }
      else {
         uiDisabled = false;
         setCommandsForced(commands);
      }
      // Styles are re-read because getStyleName switches to disabled-style while the UI is
      // disabled.
      applyStyles();
      UiCanvas.getInstance().repaintIfCurrent(this);
   }

   public final void refreshScreen() {
      UiCanvas.getInstance().repaintIfCurrent(this);
   }

   public final boolean isUiDisabled() {
      return uiDisabled;
   }

   public final ActionCommand[] getMainCommands() {
      return mainCommands;
   }

   /**
    * Returns the visible, sorted list for the platform to show.
    */
   public final Command[] getCommands() {
      if (fullscreen) {
         // In fullscreen the platform shows no commands. The bar is painted by paint and driven
         // through handleCommandKey.
         return null;
      }
      return mainCommands;
   }

   /**
    * Expands macros in the value; an empty result counts as null and removes the ticker, and an
    * existing label is reused with the new text. The title height is not recomputed until the next
    * applyStyles.
    */
   public final void setTicker(String value) {
      String resolved = resolveStyle(value, getStyleName());
      if (resolved != null) {
         if (resolved.length() == 0) {
            resolved = null;
         }
      }
      if (resolved == null) {
         titleLabel = null;
      }
      else {
         if (titleLabel != null) {
            titleLabel.setText(resolved);
         }
         else {
            titleLabel = new ScrollingLabel(resolved);
         }
      }
   }

   public final void setHidden(boolean hide) {
      hidden = hide;
   }

   public final boolean isTitleHidden() {
      return hidden;
   }

   /**
    * Narrows the ticker so it ends where the right-aligned text starts. Example: canvas 240,
    * ticker x 16 and text measuring 40 give a ticker width of 184, and null text gives 224.
    * Nothing changes before the ticker has a font.
    */
   public final void setTitleText(String value) {
      titleText = value;
      if ((titleLabel != null) && (titleLabel.font != null)) {
         if (value == null) {
            titleLabel.width = (UiCanvas.getInstance().getWidth() - titleLabel.x);
         }
         else {
            titleLabel.width = (UiCanvas.getInstance().getWidth() - titleLabel.x - titleLabel.font.measure(titleText));
         }
      }
   }

   /**
    * A duration of 0 keeps the toast while the status message lasts; updateAnimations then drops
    * it on the first tick after the message clears.
    */
   private static void showToast(String text, int duration) {
      toastText = text;
      toastElapsed = 0;
      toastDuration = duration;
   }

   /**
    * Cancelling first means repeated shows never leave two tasks running. The new task first runs
    * 30 ms after scheduling and then every 30 ms. java.util.Timer.schedule throws
    * IllegalStateException on a cancelled timer, and the catch sends that to the log.
    */
   public final void onShow() {
      try {
         synchronized (timerLock) {
            if (refreshTask != null) {
               refreshTask.cancel();
            }
            refreshTask = new UiUpdateTask(this);
            timer.schedule(refreshTask, 30L, 30L);
            lastTickTime = System.currentTimeMillis();
         }
      }
      catch (Throwable t) {
         Log.printError("Notify exception", t);
      }
   }

   /**
    * Cancels the task but keeps the reference; the next onShow cancels it again, which TimerTask
    * allows, and replaces it.
    */
   public void onHide() {
      try {
         synchronized (timerLock) {
            if (refreshTask != null) {
               refreshTask.cancel();
            }
         }
      }
      catch (Throwable t) {
         Log.printError("Notify exception", t);
      }
   }

   /**
    * Get the currently visible overlay, if any.
    */
   private ContentHolder getOverlay() {
      // The session's connection callback doubles as the overlay; when it is null, paint and
      // updateAnimations skip it.
      return styles.getApp().getConnectionCallback();
   }

   /**
    * Update UI state based on style sheet.
    */
   public synchronized void applyStyles() {
      // Runs every style-dependent step in a fixed order: fonts and flags, title height, unit
      // sizes, command bar, progress, banner, dock, countdown, indicator, colors and images, the
      // data toast, then command images, slots and the onShown hook. revalidate, setLoading, level
      // 4, onProgress and countdown expiry call it, and it is synchronized so those calls do not
      // interleave.
      String style = getStyleName();
      updateCount++;
      textFont = styles.getFontProp("txt-font", style);
      shortcutsEnabled = getBoolStyle("shortcuts-enabled-flag", false);
      shortcutsAddLabel = getBoolStyle("shortcuts-addlabel-flag", false);
      title2Enabled = getBoolStyle("title2-enabled-flag", false);

      // A local sum that shadows the field; the field is written once at the end instead of piece
      // by piece.
      int titleHeight = 0;

      // Update ticker font and color
      if (titleLabel != null) {
         titleLabel.color = getTitleTextColor();
         titleLabel.x = 0;
         titleLabel.setFont(styles.getFontProp("title-font", style));
         titleLabel.alignment
            = styles.getStringProp("title-txt-align", style, "LEFT");
         titleHeight = titleLabel.getHeight();
      }

      // Update title icon
      titleIcon = styles.getSpriteProp("title-icon", style);
      // A taller icon sets the row height, and the ticker starts to the right of the icon.
      if (titleIcon != null) {
         if (titleIcon.height > titleHeight) {
            titleHeight = titleIcon.height;
         }
         if (titleLabel != null) {
            titleLabel.x = titleIcon.width;
         }
      }
      // The ticker spans from its x to the right edge; setTitleText narrows it again below.
      if (titleLabel != null) {
         titleLabel.width = (UiCanvas.getInstance().getWidth() - titleLabel.x);
      }

      // Update title fill and background
      titleImage = styles.getSpriteProp("title-img", style);
      titleBkgImage = styles.getSpriteProp("title-bkg-img", style);
      // -1, the default, means take the title image height, or 0 without a title image.
      titleAreaHeight = styles.getIntProp("title-height-int", style, -1);
      if (titleAreaHeight == -1) {
         if (titleImage != null) {
            titleAreaHeight = titleImage.height;
         }
         else {
            titleAreaHeight = 0;
         }
      }
      // The title image area stacks above the ticker row, a taller background image overrides the
      // sum, and a valid bar color adds 4. Example: ticker 14 and icon 16 give 16, a title image
      // of 20 makes 36, a background of 30 changes nothing, and the bar makes 40.
      titleHeight += titleAreaHeight;
      if ((titleBkgImage != null) && (titleBkgImage.height > titleHeight)) {
         titleHeight = titleBkgImage.height;
      }
      String titleBar;
      // With -1 as the parse fallback, a color that does not parse leaves no bar and adds no
      // height.
      if ((titleBar = styles.getProp("title-bar-clr", style)) != null) {
         titleBarColor = StyledValue.parseHex(titleBar, -1);
         if (titleBarColor != -1) {
            titleHeight += 4;
         }
      }
      this.titleHeight = titleHeight;
      // Re-applied because the ticker width was just reset to the full remaining width.
      if (titleText != null) {
         setTitleText(titleText);
      }
      int smallest = UiCanvas.getInstance().getHeight();
      if (UiCanvas.getInstance().getWidth() < smallest) {
         smallest = UiCanvas.getInstance().getWidth();
      }
      // Example: 240x320 gives 240/35 = 6, while 128x160 gives 3, which drops to 1.
      unitSize = smallest / 35;
      if (unitSize <= 4) {
         unitSize = 1;
      }
      if (unitSize > 12) {
         unitSize = 12;
      }
      // Example: 240/60 = 4 pixels; 100/60 = 1 is raised to 2.
      scrollBarWidth = smallest / 60;
      if (scrollBarWidth <= 2) {
         scrollBarWidth = 2;
      }
      if (scrollBarWidth > 12) {
         scrollBarWidth = 12;
      }

      // Save pixels for select menus with touchscreen style interaction
      if (UiCanvas.getInstance().hasPointerEvents()) {

         // Example: 240/40 = 6 pixels of padding on a touch canvas.
         pointerPadding = smallest / 40;
         if (pointerPadding > 16) {
            pointerPadding = 16;
         }
      }
      else {
         pointerPadding = 0;
      }
      cmdFont = styles.getFontProp("cmd-font", style);
      cmdBkgImage = styles.getSpriteProp("cmd-bkg-img", style);
      // The bar exists when this class paints soft keys, or when title2 is shown. Example: a cmd
      // font 12 high gives 16, and on a touch device other than the emulator with unitSize 6 it
      // grows by 12 to 28.
      if (fullscreen || ((title2Enabled) && (model.getAttribute("title2") != null))) {
         cmdBarHeight = cmdFont.getHeight() + 4;
         if ((UiCanvas.getInstance().hasPointerEvents()) && (!SessionController.isMicroEmulator())) {
            cmdBarHeight += unitSize << 1;
         }
      }
      else {
         cmdBarHeight = 0;
      }
      showCmdBar = styles.getBoolProp("show-cmdbar-flag", style, true);
      cmdBarState = (showCmdBar ? 0 : -1);

      // Progress needs style flags
      progressShow = styles.getBoolProp("progress-show", style, progressShow);
      progressTrackColor = getColorStyle("progress1-clr", progressTrackColor);
      progressBarColor = getColorStyle("progress2-clr", progressBarColor);
      progressFillColor = getColorStyle("progress3-clr", progressFillColor);
      // The default "1" means one unit, that is unitSize pixels; see getSizeStyle.
      progressBarHeight = getSizeStyle("progress-bar-height", "1");
      // When enabled and this screen is not the canvas's current screen, a disable event recorded
      // for this element starts timed progress that lasts its delay, with no completion action.
      // When disabled, timed progress stops and the bar goes away.
      if (!uiDisabled && progressShow) {
         RecordEntry disableEvent;
         if ((UiCanvas.getInstance().getScreen() != this)
            && ((disableEvent = styles.getApp().findDisableEvent(styles.getId(), model.name)) != null)) {
            startProgress(disableEvent.delay, null);
         }
      }
      else {
         progressStartTime = -1;
         progressShown = false;
      }
      mplayerPlayImage = getImageStyle("mplayer-play-img", false);
      mplayerPauseImage = getImageStyle("mplayer-pause-img", false);
      // Audio progress turns the bar on only if progressShow is set and the bar is not already
      // showing; it then turns on media-player mode when styled and polls the player at once.
      if (styles.getBoolProp("audio-progress-bar-flag", style,
         false)) {
         audioProgressShown = true;
         if (progressShow && !progressShown) {
            progressShown = true;
            if (getBoolStyle("mplayer-enabled-flag", false)) {
               setMplayerMode(true);
            }
            updatePlayerState();
         }
      }
      bannerAdImage = styles.getSpriteProp("banner-ad-img", style);
      bannerAdBkgImage = styles.getSpriteProp("banner-ad-bkg-img", style);
      bannerAdTarget = styles.getProp("banner-ad-target", style);
      // The band is as tall as the ad image, or as its background when that is taller.
      bannerHeight = 0;
      if (bannerAdImage != null) {
         bannerHeight = bannerAdImage.height;
      }
      if ((bannerAdImage != null) && (bannerAdBkgImage != null)
         && (bannerAdImage.height < bannerAdBkgImage.height)) {
         bannerHeight = bannerAdBkgImage.height;
      }
      // The dock only exists for the home screen when it has a home menu. A dock built for the
      // same menu model is restyled in place (flag true); otherwise a new one replaces it. An
      // empty or missing dock-menu clears the dock, while a name that is not a SelectListQuestion
      // leaves it as it was.
      if ((styles.getHomeScreen() == this) && (styles.getHomeMenu() != null)) {
         String dockMenuName = styles.getProp("dock-menu", style);
         PropertyObject object;
         if ((dockMenuName != null) && (dockMenuName.length() != 0)) {
            object = styles.getObject(dockMenuName);
            if (object instanceof SelectListQuestion) {
               SelectListQuestion dockMenu = (SelectListQuestion)object;
               if ((dock != null) && dock.menuModel == dockMenu) {
                  dock.applyStyle("dock", true, this, dockMenu);
               }
               else {
                  dock = new CarouselMenu(styles, timer);
                  dock.applyStyle("dock", false, this, dockMenu);
               }
               dockShown = true;
            }
         }
         else {
            dock = null;
            dockShown = false;
         }
      }
      String countdownName;
      PropertyObject object;
      // countdown names a ClipInfo object; any other object, or no name, removes the countdown
      // band.
      if ((countdownName = styles.getProp("countdown", style)) != null) {
         object = styles.getObject(countdownName);
         if (object instanceof ClipInfo) {
            countdown = (ClipInfo)object;
            if (countdownLabel == null) {
               countdownLabel = new ScrollingLabel("");
            }
            countdownLabel.setFont(textFont);
            countdownLabel.color = getTextColor();
            // Fills the text at once; handle false keeps updateCountdown from calling applyStyles
            // again from inside applyStyles.
            updateCountdown(0, false);
         }
         else {
            countdown = null;
            countdownLabel = null;
         }
      }
      else {
         countdown = null;
         countdownLabel = null;
      }
      plugImage = styles.getSpriteProp("plug-img", style);
      // Picks the indicator frame now so the first paint is current; its changed flag is not
      // needed here.
      updateConnectionIndicator();
      ContentHolder overlay = getOverlay();
      if (overlay != null) {
         // The overlay restyles itself with this screen's style.
         overlay.load(styles, style);
      }

      // Colors for scrollbars etc.
      bkgColor = getBkgColor();
      bkgImage = getImageStyle("bkg-img", true);
      bkgAnchor = styles.getIntProp("bkg-anchor", style, bkgAnchor);
      titleBkgAnchor = styles.getIntProp("title-bkg-anchor", style,
         titleBkgAnchor);
      titleBkgColor = getColorStyle("title-bkg-clr", 0xCE1F03);
      scrollColor = getColorStyle("scrl-clr", 0xb0b0b0);
      scrollBkgColor = getColorStyle("scrl-bkg-clr", 0x505050);
      loadImage = styles.getSpriteProp("load-img", style);
      loadText.setText(styles.getStringProp("load-txt", style, loadText.text));
      loadText.color = getColorStyle("load-txt-clr", loadText.color);
      loadText.font = styles.getFontProp("load-font", style);
      loadBkgColor = getColorStyle("load-bkg-clr", loadBkgColor);
      loadOutColor = getColorStyle("load-out-clr", loadOutColor);
      contentTopOverlay = styles.getSpriteProp("content-top-overlay", style);
      contentBottomOverlay = styles.getSpriteProp("content-bottom-overlay", style);
      String overlayState;
      // The data toast is on when data-overlay-time is positive, unless the app property showxfer
      // is "0".
      if (((dataOverlayTime = styles.getIntProp("data-overlay-time", style, 0)) > 0)
         && (overlayState = styles.getApp().getProperty("showxfer")) != null) {
         if (overlayState.equals("0")) {
            dataOverlayTime = 0;
         }
      }

      // Register commands that have images
      int count = mainCommands.length;
      // Registers the images of visible and hidden commands with the loader; indices past
      // mainCommands continue into extraCommands.
      if (extraCommands != null) {
         count += extraCommands.length;
      }
      for (int i = 0; i < count; i++) {
         ActionCommand ac;
         if (i < mainCommands.length) {
            ac = mainCommands[i];
         }
         else {
            ac = extraCommands[i - mainCommands.length];
         }
         if (ac.getImage() != null) {
            styles.applyCommand(ac);
         }
      }
      // Slots and the onShown hook come last, after fullscreen, the bar height and every other
      // layout value are known.
      updateCommandSlots();
      onShown();
   }

   /**
    * Fullscreen needs both canvas support and fullscreen-flag in the current style.
    */
   private boolean isFullscreen() {
      if (UiCanvas.fullScreenSupported) {
         return styles.getBoolProp("fullscreen-flag", getStyleName(), false);
      }
      return false;
   }

   /**
    * Set commands, ensuring the special 'Ok/More/Cancel' commands are handled
    * accurately.
    */
   public final synchronized void setCommands(ActionCommand[] cmds) {
      // Ignored while the UI is disabled; see applyCommands.
      applyCommands(cmds, false);
   }

   /**
    * Bypasses the disabled check; setLoading uses it to install and remove the abort command.
    */
   private synchronized void setCommandsForced(ActionCommand[] cmds) {
      applyCommands(cmds, true);
   }

   /**
    * Stores the dock commands and re-applies the full command list so that they merge after the
    * screen's own; mainCommands is rebuilt along the way.
    */
   public final void setDockCommands(ActionCommand[] cmds) {
      dockCommands = cmds;
      setCommands(commands);
      UiCanvas.getInstance().repaintIfCurrent(this);
   }

   /**
    * Steps: toggle the media commands, merge with the dock commands minus hidden ones, split by
    * the visible flag into mainCommands and extraCommands, hand the result to the canvas, then
    * sort and assign slots. Example: commands A and B, dock D, with B hidden give mainCommands A,
    * D before sorting. Without forceAll nothing happens while the UI is disabled.
    */
   private void applyCommands(ActionCommand[] cmds,
      boolean forceAll) {
      if (uiDisabled && !forceAll) {
         Log.print("Not setting commands, UI disabled");
         return;
      }

      // In MPLAYER mode, hide the play/pause according to current state.
      if (mplayerMode || (this instanceof VideoScreen)) {
         // Play shows only while not playing; pause and stop show only while playing. Each is
         // looked up by the id from the style, first in the given list and then in the dock
         // commands, and a missing one is skipped because setCommandVisible ignores null. These
         // calls only update filteredCommands, which the next block applies.
         ActionCommand ac;
         ac = findCommandWithId(cmds, getStringStyle("mplayer-play-cmd", "play_cmd"));
         if (ac == null) {
            ac = findCommandWithId(dockCommands, getStringStyle("mplayer-play-cmd", "play_cmd"));
         }
         setCommandVisible(ac, !mplayerPlaying);
         ac = findCommandWithId(cmds, getStringStyle("mplayer-pause-cmd", "pause_cmd"));
         if (ac == null) {
            ac = findCommandWithId(dockCommands, getStringStyle("mplayer-pause-cmd", "pause_cmd"));
         }
         setCommandVisible(ac, mplayerPlaying);
         ac = findCommandWithId(cmds, getStringStyle("mplayer-stop-cmd", "stop_cmd"));
         if (ac == null) {
            ac = findCommandWithId(dockCommands, getStringStyle("mplayer-stop-cmd", "stop_cmd"));
         }
         setCommandVisible(ac, mplayerPlaying);
      }
      // Merging is skipped while the UI is disabled, so the forced loading list is used alone;
      // with neither a filter nor dock commands the list passes through unchanged.
      if ((!uiDisabled)
         && ((filteredCommands != null) || (dockCommands != null))) {
         Vector filtered = new Vector();
         // Without a filter everything is kept: own commands first, dock commands after.
         if (filteredCommands == null) {
            for (int i = 0; i < cmds.length; i++) {
               filtered.addElement(cmds[i]);
            }
            if (dockCommands != null) {
               for (int i = 0; i < dockCommands.length; i++) {
                  filtered.addElement(dockCommands[i]);
               }
            }
         }
         else {
            // With a filter, each command is kept only if it is not in filteredCommands; the same
            // order applies.
            for (int i = 0; i < cmds.length; i++) {
               if (filteredCommands.indexOf(cmds[i]) == -1) {
                  filtered.addElement(cmds[i]);
               }
            }
            if (dockCommands != null) {
               for (int i = 0; i < dockCommands.length; i++) {
                  if (filteredCommands.indexOf(dockCommands[i]) == -1) {
                     filtered.addElement(dockCommands[i]);
                  }
               }
            }
         }
         cmds = new ActionCommand[filtered.size()];
         filtered.copyInto(cmds);
      }

      // Filter out extra commands
      Vector extras = new Vector();
      // Invisible commands go to extraCommands, so the bar and the menu list only the visible
      // ones.
      Vector visibleCmds = new Vector();
      for (int i = 0; i < cmds.length; i++) {
         if (!cmds[i].visible) {
            extras.addElement(cmds[i]);
         }
         else {
            visibleCmds.addElement(cmds[i]);
         }
      }
      ActionCommand[] mainCmds = new ActionCommand[visibleCmds.size()];
      visibleCmds.copyInto(mainCmds);
      extraCommands = new ActionCommand[extras.size()];
      extras.copyInto(extraCommands);
      mainCommands = mainCmds;

      // In fullscreen getCommands returns null, so the platform shows nothing and paint draws the
      // bar.
      UiCanvas.getInstance().setCommands(this, getCommands());
      // Sorting reorders mainCommands in place and recomputes the soft-key indices from the new
      // array.
      sortCommands();
      updateCommandSlots();
   }

   /**
    * Outside fullscreen the slots are only cleared. In fullscreen the last command, visible or
    * hidden, whose display is cmd-left or cmd-right takes that slot, and its icon sits beside the
    * bar centre: the left icon ends 2 px left of it, the right icon starts 2 px right, at y =
    * height - (cmdBarHeight + font height) / 2. Example: 240x320, icon 16, bar 28 and font 12 give
    * left x 102, right x 122 and y 300.
    */
   private void updateCommandSlots() {
      leftCmdItem = null;
      rightCmdItem = null;
      leftCmdIcon = null;
      rightCmdIcon = null;
      if (!fullscreen) {
         return;
      }
      int count = mainCommands.length;
      if (extraCommands != null) {
         count += extraCommands.length;
      }
      for (int i = 0; i < count; i++) {
         ActionCommand ac;
         if (i < mainCommands.length) {
            ac = mainCommands[i];
         }
         else {
            ac = extraCommands[i - mainCommands.length];
         }
         String slot;
         if ((slot = ac.display) != null) {
            if (slot.equals("cmd-left")) {
               leftCmdItem = ac;
               leftCmdIcon = ac.getImage();
               leftCmdIcon.setPosition(UiCanvas.getInstance().getWidth()
                  / 2 - leftCmdIcon.width - 2, UiCanvas.getInstance().getHeight()
                  - (cmdBarHeight + cmdFont.getHeight()) / 2);
            }
            if (slot.equals("cmd-right")) {
               rightCmdItem = ac;
               rightCmdIcon = ac.getImage();
               rightCmdIcon.setPosition(UiCanvas.getInstance().getWidth()
                  / 2 + 2, UiCanvas.getInstance().getHeight()
                  - (cmdBarHeight + cmdFont.getHeight()) / 2);
            }
         }
      }
   }

   /**
    * True only for commands hidden through setCommandVisible; commands hidden by their visible
    * flag are not reported.
    */
   public final boolean isCommandHidden(ActionCommand which) {
      if (filteredCommands == null) {
         return false;
      }
      if (filteredCommands.indexOf(which) != -1) {
         return true;
      }
      return false;
   }

   /**
    * Searches the full list, so hidden commands are found too.
    */
   final ActionCommand getCommandWithId(String id) {
      return findCommandWithId(commands, id);
   }

   /**
    * Returns the first command with an equal id; a null array gives null.
    */
   private static ActionCommand findCommandWithId(ActionCommand[] cmds,
      String id) {
      if (cmds == null) {
         return null;
      }
      for (int i = 0; i < cmds.length; i++) {
         if (cmds[i].getId().equals(id)) {
            return cmds[i];
         }
      }
      return null;
   }

   /**
    * Call this on events that affect the commands, such as mplayer state.
    */
   public final void refreshCommands() {
      // Only mplayer mode or an existing filter can change the outcome, so otherwise nothing is
      // re-applied.
      if (mplayerMode || (filteredCommands != null)) {

         setCommands(commands);
         UiCanvas.getInstance().repaintIfCurrent(this);
      }
   }

   /**
    * Only records the choice; nothing changes on screen until commands are applied again, for
    * example through refreshCommands. A command is never added twice, and null is ignored.
    */
   public final void setCommandVisible(ActionCommand which, boolean visible) {
      if (which == null) {
         return;
      }
      if (filteredCommands == null) {
         filteredCommands = new Vector();
      }
      if (visible) {
         filteredCommands.removeElement(which);
      }
      else {
         if (filteredCommands.indexOf(which) == -1) {
            filteredCommands.addElement(which);
         }
      }
   }

   /**
    * Resolves the name as findCommand does; when nothing matches, the null result is ignored.
    */
   public final void setCommandVisibleByName(String name, boolean visible) {
      setCommandVisible(findCommand(name), visible);
   }

   /**
    * Hands the resize to a SessionTask with code 4, run at once on the session timer; layout is
    * not recomputed here.
    */
   public void onSizeChanged(int width, int height) {
      SessionController sc = styles.getApp();
      sc.timer.schedule(new SessionTask(sc, 4, this), 0L);
   }

   /**
    * Calculate number of pixels used by title bar.
    */
   public final int getTitleBottom() {
      // The dock bar counts as part of the title only while it is docked.
      if (dockShown) {
         if ((dock != null) && (dock.isDocked())) {
            return titleHeight + dock.barHeight;
         }
      }
      return titleHeight;
   }

   public static int getScreenWidth() {
      return UiCanvas.getInstance().getWidth();
   }

   public int getContentHeight() {
      // Canvas height minus the title, banner, visible command bar, shown dock, progress bar and
      // countdown band. Example: 320 - 40 - 0 - 28 - 6 = 246.
      int height = UiCanvas.getInstance().getHeight()
         - titleHeight - bannerHeight;
      if (cmdBarState != -1) {
         height -= cmdBarHeight;
      }
      // Unlike getTitleBottom, this subtracts the dock whenever it is shown, docked or not.
      if ((dock != null) && dockShown) {
         height -= dock.barHeight;
      }
      if (progressShown) {
         height -= progressBarHeight;
      }
      if (countdownLabel != null) {
         height -= countdownLabel.getHeight();
      }
      return height;
   }

   /**
    * The model element is the content of this screen.
    */
   public final PropertyObject getContent() {
      return model;
   }

   /**
    * Revalidate screen state and style.
    */
   public final void revalidate() {
      // Resets the platform title, the fullscreen flag, the soft-key order, the menu and the
      // ticker before re-reading styles; an exception from applyStyles is logged, so the screen
      // can still be shown.
      Displayable canvas = UiCanvas.getInstance();
      // This class paints the title itself, so the platform title stays empty.
      canvas.setTitle(null);
      fullscreen = isFullscreen();

      // Update commands as needed
      sortCommands();

      // Leave select mode
      selectMode = false;

      // Update ticker - always set, otherwise stale contents
      if (tickerSource == null) {
         canvas.setTicker(null);
      }
      else {
         canvas.setTicker(tickerSource.getTicker());
      }
      try {
         applyStyles();
      }
      catch (Throwable t) {
         Log.printError("Could not perform revalidation", t);
      }
   }

   /**
    * Show screen.
    */
   public final void show(Display display) {
      // Same as show with keepLayout false, so styles are re-read.
      show(display, false);
   }

   /**
    * Nothing happens once the screen is exiting. fullscreen is computed before the commands are
    * handed over, so getCommands returns null in fullscreen, and the platform listener is removed
    * then because command keys reach handleCommandKey instead. The canvas takes this screen after
    * revalidation and is only repainted if it is already current.
    */
   public final void show(Display display, boolean keepLayout) {
      if (this.exiting) {
         return;
      }

      // First update and set canvas
      UiCanvas canvas = UiCanvas.getInstance();
      fullscreen = isFullscreen();
      canvas.setCommands(this, getCommands());
      canvas.setFullScreen(fullscreen);
      if (fullscreen) {
         canvas.setCommandListener(null);
      }
      else {
         canvas.setCommandListener(this);
      }
      // keepLayout true shows the screen without revalidating it.
      if (!keepLayout) {
         revalidate();
      }
      Canvas disp = UiCanvas.getInstance();
      UiCanvas.getInstance().setScreen(this);
      if (display.getCurrent() == disp) {
         disp.repaint();
      }
      else {
         display.setCurrent(disp);
      }
   }

   /**
    * Remembers the ticker source for revalidate and tells the canvas about it.
    */
   public final void setListener(SurveyManager source) {
      tickerSource = source;
      UiCanvas.getInstance().setTickerFor(this, source);
   }

   public final boolean isFullscreenMode() {
      return fullscreen;
   }

   /**
    * Sorts mainCommands by type rank, then priority, and derives the soft-key indices. Example: OK
    * p1, BACK p1 and ITEM p2 sort to OK, ITEM, BACK; without three-cmd-flag OK gets moreIndex 0
    * and BACK gets cancelIndex 2; two menu rows remain, so moreIndex becomes -2 and the left key
    * opens a menu with OK and ITEM.
    */
   private void sortCommands() {
      threeCmd = styles.getBoolProp("three-cmd-flag", getStyleName(),
         false);

      // Pick commands in order based on type
      int[] keys = new int[mainCommands.length];
      int[] prios = new int[mainCommands.length];
      for (int i = 0; i < mainCommands.length; i++) {
         int commandType = mainCommands[i].getCommandType();
         // Types missing from commandTypeOrder keep rank 10.
         int index = 10;
         for (int j = 0; j < commandTypeOrder.length; j++) {
            if (commandTypeOrder[j] == commandType) {
               index = j;
               break;
            }
         }
         keys[i] = index;
         prios[i] = mainCommands[i].getPriority();
      }
      // Bubble sort; neighbours swap only when strictly smaller, so commands with equal rank and
      // priority keep their order.
      for (int i = 0; i < mainCommands.length - 1; i++) {
         for (int j = 0; j < (mainCommands.length - 1) - i; j++) {
            boolean lessThan = false;
            if (keys[j + 1] < keys[j]) {
               lessThan = true;
            }
            else if ((keys[j + 1] == keys[j]) && (prios[j + 1] < prios[j])) {
               lessThan = true;
            }
            if (lessThan) {
               int swap = keys[j];
               keys[j] = keys[j + 1];
               keys[j + 1] = swap;
               swap = prios[j];
               prios[j] = prios[j + 1];
               prios[j + 1] = swap;
               ActionCommand cmd = mainCommands[j];
               mainCommands[j] = mainCommands[j + 1];
               mainCommands[j + 1] = cmd;
            }
         }
      }
      // Indices are rebuilt from scratch because sorting may have moved every command.
      moreIndex = -1;
      cancelIndex = -1;
      selectIndexCmd = -1;
      for (int i = 0; i < mainCommands.length; i++) {
         boolean positiveType = false;
         int commandType = mainCommands[i].getCommandType();
         if ((commandType == Command.OK) || (commandType == Command.ITEM)
            || (commandType == Command.SCREEN) || (commandType == Command.HELP)) {
            positiveType = true;
         }
         // With three-cmd-flag the first positive command goes to the centre key and the next one
         // to the left key; without it the first positive command goes to the left key.
         if (positiveType) {
            if ((threeCmd) && (selectIndexCmd == -1)) {
               selectIndexCmd = i;
            }
            else if (moreIndex == -1) {
               moreIndex = i;
            }
         }
         else if (cancelIndex == -1) {
            cancelIndex = i;
         }
      }
      if (!threeCmd) {
         // With exactly two commands and no positive one, the one that is not cancel takes the
         // left key. Example: BACK then EXIT give cancelIndex 0 and moreIndex 1.
         if ((mainCommands.length == 2) && (moreIndex == -1)) {
            if (cancelIndex == 0) {
               moreIndex = 1;
            }
            else {
               moreIndex = 0;
            }
         }
      }
      selectCount = 0;
      // A single command, or none, gives 0 menu rows.
      if (mainCommands.length > 1) {
         selectCount = mainCommands.length;
         if (cancelIndex != -1) {
            selectCount--;
         }
         if (selectIndexCmd != -1) {
            selectCount--;
         }
      }
      // More than one remaining row means the left key opens the options menu.
      if (selectCount > 1) {
         moreIndex = -2;
      }
   }

   public final ContentLoader getStyles() {
      return styles;
   }

   /**
    * Notify level event.
    */
   public void setLevel(int level) {
      // Ignored once exiting. Level 3 repaints, 4 restyles in place, 0 runs showtarget and
      // restarts the repaint task, 1 clears the loading and disabled states and runs the hide
      // actions, and 2 marks the screen as exiting.
      if (exiting) {
         return;
      }
      if (level == 3) {
         UiCanvas.getInstance().repaintIfCurrent(this);
         return;
      }
      if (level == 4) {
         try {

            // Instead of re-showing, refresh in place
            applyStyles();
            UiCanvas.getInstance().repaintIfCurrent(this);
            return;
         }
         catch (Throwable t) {
            Log.printError("Could not perform revalidation", t);
            return;
         }
      }
      if (level == 0) {
         transientHidden = false;
         String target = model.getAttribute("showtarget");
         if ((target != null) && (target.length() > 0)) {
            runActions(target);
         }
         UiCanvas.getInstance().repaintIfCurrent(this);
         onShow();
         return;
      }
      // The full list is re-applied only if one of the flags was set, and only after clearing
      // them, since setCommands does nothing while disabled.
      if (level == 1) {

         // Unset load mode and reset commands
         boolean wasLoading = loading;
         boolean wasDisabled = uiDisabled;
         loading = false;
         uiDisabled = false;
         transientHidden = true;
         if (wasLoading || wasDisabled) {
            setCommands(commands);
         }
         hideTargetAction();
         return;
      }
      // The hide actions run here only when level 1 has not already run them.
      if (level == 2) {
         exiting = true;

         // Prevent repetitive onHide on close
         if (!transientHidden) {
            hideTargetAction();
         }
      }
   }

   /**
    * Runs the hidetarget actions, then stops the repaint task.
    */
   private void hideTargetAction() {
      String target = model.getAttribute("hidetarget");
      if ((target != null) && (target.length() > 0)) {
         runActions(target);
      }
      onHide();
   }

   /**
    * True from level 2 on; show, setLevel and key presses then do nothing.
    */
   public boolean isClosed() {
      return exiting;
   }

   /**
    * Return offset for given anchor value (1 = horizontal center, 8 = right),
    * when an item of width size should be placed in a space of width space.
    */
   private static int alignOffset(int anchor, int space, int size) {
      // Example: space 240 and size 100 give 70 when centred, 140 when right-aligned, else 0.
      if ((anchor & Graphics.HCENTER) != 0) {
         return (space - size) >> 1;
      }
      if ((anchor & Graphics.RIGHT) != 0) {

         // Right alignment
         return space - size;
      }
      return 0;
   }

   /**
    * These style getters go through getStyleName, so they read disabled-style while the UI is
    * disabled.
    */
   public final int getColorStyle(String name, int defaultValue) {
      return styles.getColorProp(name, getStyleName(), defaultValue);
   }

   public final SpriteWidget getImageStyle(String name,
      boolean hideFrames) {
      return styles.getSpriteProp(name, getStyleName());
   }

   public final int getIntStyleDefault(String name, int defaultValue) {
      return styles.getIntProp(name, getStyleName(), defaultValue);
   }

   public final boolean getBoolStyle(String name, boolean defaultValue) {
      return styles.getBoolProp(name, getStyleName(), defaultValue);
   }

   public final String getStringStyle(String name, String defaultValue) {
      return styles.getStringProp(name, getStyleName(), defaultValue);
   }

   /**
    * Get a style property which is a dimension, i.e. number followed by size
    * unit
    */
   private int getSizeStyle(String name, String defaultValue) {
      // Reads the leading digits and dots as a number; a px suffix means pixels, and anything else
      // counts in unitSize. Example with unitSize 6: "2" gives 12, "1.5" gives 9 and "10px" gives
      // 10; a value that does not start with a number fails to parse and gives 1.
      String value = styles.getStringProp(name, getStyleName(),
         defaultValue);
      String number = value;
      int numberLength = 0;
      for (int i = 0; i < value.length(); i++) {
         if (Character.isDigit(value.charAt(i)) || (value.charAt(i) == '.')) {
            numberLength++;
         }
         else {
            break;
         }
      }
      // The number is cut out only when something follows it.
      if (numberLength < value.length()) {
         number = value.substring(0, numberLength);
      }

      // Parse magnitude
      float magnitude = 0;
      try {
         magnitude = Float.parseFloat(number);
      }
      catch (Exception e) {
         return 1;
      }
      return (value.endsWith("px")) ? ((int)magnitude) : (int)(magnitude * unitSize);
   }

   public final int getTitleTextColor() {
      return getColorStyle("title-txt-clr", 0xFDD387);
   }

   private int getCmdBkgColor() {
      return getColorStyle("cmd-bkg-clr", 0xCE1F03);
   }

   private int getCmdOutColor() {
      return getColorStyle("cmd-out-clr", 0xCE1F03);
   }

   private int getCmdTxtColor() {
      return getColorStyle("cmd-txt-clr", 0xFDD387);
   }

   public final int getBkgColor() {
      return getColorStyle("bkg-clr", 0x000000);
   }

   /** Get the color to use for main text (white). */
   public final int getTextColor() {
      return getColorStyle("txt-clr", 0xFFFFFF);
   }

   /** Get the font to use for main text */
   public final TextLayout getTextFont() {
      // Loaded on demand when it is asked for before applyStyles has run.
      if (textFont == null) {
         textFont = styles.getFontProp("txt-font",
            getStyleName());
      }
      return textFont;
   }

   /**
    * Key 1 is the left soft key, 2 the right and 3 the centre, after device swapping. While
    * disabled, keys pass only during loading, so the abort command still works. Returns true when
    * the key was used.
    */
   public boolean handleCommandKey(int commandKey) {
      if ((uiDisabled) && (!loading)) {
         return false;
      }

      // Swap soft keys on devices that need it
      if (UiCanvas.softKeysSwapped) {
         if (commandKey == 1) {
            commandKey = 2;
         }
         else if (commandKey == 2) {
            commandKey = 1;
         }
      }

      // When in select mode, only OK and ESCAPE work
      if (selectMode) {
         // Any key closes the menu; only keys 1 and 3 also run the selected row.
         selectMode = false;
         UiCanvas.getInstance().repaintIfCurrent(this);
         if ((commandKey != 1) && (commandKey != 3)) {
            return true;
         }

         // Invoke actual command
         int key = selectIndex;
         // Maps the menu position back to a mainCommands index by stepping over the cancel and
         // centre slots, which the menu does not list, the lower slot first. Example: cancelIndex
         // 0, no centre slot, selectIndex 0 gives key 1.
         int low = Math.min(cancelIndex, selectIndexCmd);
         int high = Math.max(cancelIndex, selectIndexCmd);
         if ((low >= 0) && (key >= low)) {
            key++;
         }
         if ((high >= 0) && (key >= high)) {
            key++;
         }
         invokeCommand(key);
         return true;
      }
      // Outside the menu the key picks its slot; -1 means nothing is bound there, and the key is
      // not consumed.
      int key = -1;
      if (commandKey == 1) {
         key = moreIndex;
      }
      if (commandKey == 2) {
         key = cancelIndex;
      }
      if (commandKey == 3) {
         key = selectIndexCmd;
      }
      // -2 opens the menu at the first row. Example: rows totalling 300 in a 200-pixel view give a
      // scroll limit of 110.
      if (key == -2) {
         selectMode = true;
         selectIndex = 0;
         scrollerSel.setViewHeight(getMenuHeight());
         scrollerSel.setScrollLimit(getCommandsHeight()
            - scrollerSel.getViewHeight() + 10);
         scrollerSel.scrollTo(0);
         scrollGrabPos = -1;
         UiCanvas.getInstance().repaintIfCurrent(this);
         return true;
      }
      // A non-negative index runs that command at once.
      if (key >= 0) {
         invokeCommand(key);
         return true;
      }
      return false;
   }

   /** Invoke the first back command. */
   public final void invokeBackCommand() {
      // Runs the first BACK command in sorted visible order; with none, nothing happens.
      for (int i = 0; i < mainCommands.length; i++) {
         if (mainCommands[i].getCommandType() == Command.BACK) {
            invokeCommand(i);
            return;
         }
      }
   }

   public final boolean handleKeyPress(int keyCode, int gameAction) {
      // Returning true swallows keys while disabled or exiting, so they go nowhere else.
      if (uiDisabled || exiting) {
         return true;
      }
      // Left and right move the dock only at the matching edge of horizontal scrolling, or when
      // there is none, and never while the menu is open. Digit keys 4 and 6, which MIDP devices
      // commonly map to those game actions, are left out.
      if ((dockShown) && (dock != null)) {
         if ((!selectMode)
            && ((keyCode != Canvas.KEY_NUM4)
            && (keyCode != Canvas.KEY_NUM6))) {
            if ((gameAction == Canvas.LEFT)
               && ((scrollerX == null) || (scrollerX.scrollState.getValue() <= 0))) {

               // Scrolling dock
               dock.scrollBy(-1);
               return true;
            }
            if ((gameAction == Canvas.RIGHT)
               && ((scrollerX == null) || (scrollerX.scrollState.getValue() >= scrollerX.getScrollLimit()))) {

               // Scrolling dock
               dock.scrollBy(1);
               return true;
            }
         }
      }
      // In the menu, shortcuts are checked first. Otherwise scrollerSel only reports the
      // direction: its scroll position is restored after the key, and the selection moves one row,
      // clamped to 0..selectCount-1. The 250 ms hold time delays auto-repeat in updateAnimations.
      if (selectMode) {

         // Check for shortcuts
         if (shortcutsEnabled) {
            for (int i = 0; i < mainCommands.length; i++) {
               if (matchesKey(mainCommands[i].shortcut,
                  keyCode, gameAction)) {
                  invokeCommand(i);
                  selectMode = false;
                  return true;
               }
            }
         }

         // Focus and scroll according to position
         selectHoldTime = 250;
         int prev = scrollerSel.scrollState.getValue();
         scrollerSel.handleKeyPressed(gameAction);
         scrollerSel.scrollTo(prev);
         selectIndex += scrollerSel.getDragDirection();
         if (selectIndex < 0) {
            selectIndex = 0;
         }
         if (selectIndex >= selectCount) {
            selectIndex = selectCount - 1;
         }
         UiCanvas.getInstance().repaintIfCurrent(this);
         return true;
      }

      // Check for shortcuts
      if (shortcutsEnabled) {
         // Outside the menu only the hidden extra commands are matched, since the visible ones sit
         // on the soft keys or in the menu. Keys that match nothing return false for other
         // handlers.
         if (extraCommands != null) {
            for (int i = 0; i < extraCommands.length; i++) {
               if (matchesKey(extraCommands[i].shortcut,
                  keyCode, gameAction)) {
                  commandAction(extraCommands[i], UiCanvas.getInstance());
                  selectMode = false;
                  return true;
               }
            }
         }
      }
      return false;
   }

   private static boolean matchesKey(String[] keys,
      int keyCode,
      int keyAction) {
      // keyaction(n) and keycode(n) compare their first argument, as decimal text, with the game
      // action or the key code; a single character is compared with the key code turned into an
      // upper-case char.
      if (keys != null) {
         for (int i = 0; i < keys.length; i++) {
            if (ResourceCache.isMarkedMethod(
               keys[i].toLowerCase(), "keyaction")) {
               if (ResourceCache.getArgument(keys[i],
                  0).equals(String.valueOf(keyAction))) {
                  return true;
               }
            }
            else if (ResourceCache.isMarkedMethod(
               keys[i].toLowerCase(), "keycode")) {
               if (ResourceCache.getArgument(keys[i],
                  0).equals(String.valueOf(keyCode))) {
                  return true;
               }
            }
            else if (keys[i].length() == 1) {
               // Example: shortcut "5" matches KEY_NUM5, whose code is the character '5', and "A"
               // matches the key codes of 'a' and 'A'.
               if (keys[i].charAt(0) == Character.toUpperCase((char)keyCode)) {
                  return true;
               }
            }
            else {
               // Longer plain strings never match; they only log.
               Log.print("Warning: Multi character shortcuts not implemented for commands");
            }
         }
      }
      return false;
   }

   public final boolean handleKeyRelease(int keyCode, int gameAction) {
      // In the menu the release goes to scrollerSel, whose drag direction drives auto-repeat, and
      // the key is consumed.
      if (selectMode) {
         scrollerSel.handleKeyReleased(gameAction);
         return true;
      }
      return false;
   }

   public final void scrollByKey(int keyCode, int gameAction) {
      // Both scrollers see the key, and each one that takes it causes a repaint.
      if ((scrollerX != null) && (scrollerX.handleKeyPressed(gameAction))) {
         UiCanvas.getInstance().repaintIfCurrent(this);
      }
      if ((scrollerY != null) && (scrollerY.handleKeyPressed(gameAction))) {
         UiCanvas.getInstance().repaintIfCurrent(this);
      }
   }

   public final void stopKeyScroll(int keyCode, int gameAction) {
      if (scrollerX != null) {
         scrollerX.handleKeyReleased(gameAction);
      }
      if (scrollerY != null) {
         scrollerY.handleKeyReleased(gameAction);
      }
   }

   private void invokeCommand(int index) {
      // Out-of-range indices, including -1 and -2, are ignored.
      if ((index < 0) || (index >= mainCommands.length)) {
         return;
      }
      commandAction(mainCommands[index], UiCanvas.getInstance());
   }

   public void commandAction(Command command,
      Displayable displayable) {
      // Dispatch to processing in model
      if (!(command instanceof ActionCommand)) {
         // Only ActionCommand instances carry action names; other commands are ignored.
         return;
      }
      ActionCommand actionCommand = (ActionCommand)command;
      // The name is a space-separated list of actions, run in order.
      runActions(actionCommand.getName());
   }

   /** Mark this device page as disabled. */
   public void setDisabled(boolean disabled) {
      // Only flips the flag; styles and commands are not re-applied here.
      uiDisabled = disabled;
   }

   /** Get a named command from the current UI. */
   public final ActionCommand findCommand(String name) {
      // Exact token or named-set match over the full command list.
      return findCommandByAction(name, commands, styles, false);
   }

   public final ActionCommand findCommandByPrefix(String name,
      boolean unused) {
      // Same search over the full list, with prefix matching.
      return findCommandByAction(name, commands, styles, true);
   }

   public static ActionCommand findCommandByAction(String name,
      ActionCommand[] cmds,
      ContentLoader loader,
      boolean byPrefix) {
      // A command name is a space-separated list of actions. A token matches by prefix when byPrefix
      // is set, by equality, or by naming a string set that contains the name at any depth.
      for (int i = 0; i < cmds.length; i++) {
         // Null entries are skipped.
         if (cmds[i] == null) continue;
         String commandName = cmds[i].getName();
         int offset = 0;
         // Splits the command name at spaces; the last token is cut out when the loop reaches the
         // final character. Example: "save close" yields "save" and then "close", so
         // findCommand("close") returns that command.
         for (int j = 0, len = commandName.length(); j < len; j++) {
            String testName = null;
            if (commandName.charAt(j) == ' ') {
               testName = commandName.substring(offset, j);
               offset = 1 + j;
            }
            else {
               if (j == len - 1) {
                  testName = commandName.substring(offset, len);
               }
            }
            if (testName != null) {
               PropertyObject object;
               // && binds tighter than ||, so the object lookup runs only when neither the prefix
               // nor the equality test matched.
               if (((byPrefix && testName.startsWith(name)))
                  || ((testName.equals(name)))
                  || ((object = loader.getObject(testName)) != null)
                  && ((object instanceof StringArraySetting))
                  && (findIndexInSet((StringArraySetting)object,
                     name, loader) != -1)) {
                  return cmds[i];
               }
            }
         }
      }
      return null;
   }

   private static int findIndexInSet(StringArraySetting nameSet,
      String name,
      ContentLoader loader) {
      // Test nested for names
      for (int i = 0; i < nameSet.values.length; i++) {
         // Depth-first: an equal value returns its index in the current set, and a value naming
         // another set is searched inside. Example: outer [a, inner] and inner [x, name] return 1,
         // the index inside the nested set.
         String other = nameSet.values[i];
         if (other.equals(name)) {
            return i;
         }
         PropertyObject object;
         int nested;
         if (((object = loader.getObject(other)) instanceof StringArraySetting)
            && ((nested = findIndexInSet((StringArraySetting)object,
            name, loader)) != -1)) {
            return nested;
         }
      }
      return -1;
   }

   public final void runActions(String actionString) {
      // Null runs nothing.
      if (actionString == null) {
         return;
      }
      int offset = 0;
      // Example: "__disable __unload go" runs three actions in order, the text after the last
      // space last.
      for (int i = 0; i < actionString.length(); i++) {
         if (actionString.charAt(i) == ' ') {
            runAction(actionString.substring(offset, i));
            offset = i + 1;
         }
      }
      if (offset < actionString.length()) {
         runAction(actionString.substring(offset, actionString.length()));
      }
   }

   /**
    * Respond to a single action.
    */
   public void runAction(String action) {

      // Built-in names are handled here; everything else goes to the loader together with this
      // screen. An action marked as load stores its first argument as the abort action and starts
      // loading. __abort acts only while loading: it runs the stored action, cancels the pending
      // load and ends loading; otherwise it does nothing.
      if (action.equals("__enable")) {
         setDisabled(false);
         return;
      }
      else if (action.equals("__disable")) {
         setDisabled(true);
         return;
      }
      else if (ResourceCache.isMarkedMethod(action, "load")) {
         loadName = ContentLoader.firstArg(action);
         setLoading(true);
         return;
      }
      else if (action.equals("__unload")) {
         setLoading(false);
         return;
      }
      else if (action.equals("__abort")) {
         if ((loading)) {
            if ((loadName != null) && (loadName.length() > 0)) {
               runAction(loadName);
            }
            abortLoad();
            setLoading(false);
            return;
         }
      }
      else {
         styles.invokeWithUi(action, this);
      }
   }

   public void abortLoad() {
      // The loader drops whatever load is pending.
      styles.cancelPendingLoad();
   }

   public final String getStyleName() {
      // While disabled, the disabled-style property of the element's style names a replacement;
      // without one the element's own style stays.
      String style = model.style;
      if (uiDisabled) {
         String newStyle;
         if ((newStyle = styles.getProp("disabled-style", style)) == null) {
            return style;
         }
         return newStyle;
      }
      return style;
   }

   public void tick() {
       // Repaints only when something animated; cmdBarState advances only once it is above 0.
       boolean expectRepaint = updateAnimations();
       if (expectRepaint) {
          UiCanvas.getInstance().repaintIfCurrent(this);
       }
       if (cmdBarState > 0) {
          cmdBarState += frameDelta;
       }
   }

   public final boolean updateAnimations() {
      // Both times are cut to int before subtracting; the wrapped int difference still equals the
      // real gap for gaps under about 24 days.
      long timeNow = System.currentTimeMillis();
      frameDelta = (int)timeNow - (int)lastTickTime;
      // A zero or negative gap becomes 1, so animations always move forward.
      if (frameDelta <= 0) {
         frameDelta = 1;
      }

      // Avoid too large frame deltas
      if (frameDelta > 250) {
         // Example: a one-second stall advances animations by only 250 ms.
         frameDelta = 250;
      }
      lastTickTime = timeNow;

      boolean expectRepaint = false;
      int targetFrameDelta = frameDelta;
      if ((titleLabel != null) && (titleLabel.tick(targetFrameDelta))) {
         expectRepaint = true;
      }
      ScrollingLabel loadLabel = loadText;
      // The loading text and image animate only while loading.
      if ((this.loading) && (loadLabel != null)) {
         if (loadLabel.tick(targetFrameDelta)) {
            expectRepaint = true;
         }
      }
      if ((titleIcon != null) && titleIcon.advance(targetFrameDelta)) {
         expectRepaint = true;
      }
      if ((titleImage != null) && titleImage.advance(targetFrameDelta)) {
         expectRepaint = true;
      }
      if ((bkgImage != null) && bkgImage.advance(targetFrameDelta)) {
         expectRepaint = true;
      }
      if ((this.loading) && (loadImage != null)) {
         if (this.loadImage.advance(targetFrameDelta)) {
            expectRepaint = true;
         }
      }
      // Timed progress: the value is the elapsed session time. Example: max 3000 with 3100 ms
      // elapsed clamps to 3000, hides the bar, stops timing and runs progressCmd once.
      if ((progressShown) && (progressStartTime != -1)) {
         progressValue = (int)(SessionController.currentTime() - progressStartTime);
         if (progressValue > progressMax) {
            progressValue = progressMax;
            progressStartTime = -1;
            progressShown = false;
            if (progressCmd != null) {
               runActions(progressCmd);
               progressCmd = null;
            }
         }
         expectRepaint = true;
      }
      if (updateCountdown(targetFrameDelta, true)) {
         expectRepaint = true;
      }
      if ((audioProgressShown) && (updatePlayerState())) {
         expectRepaint = true;
      }
      if (updateConnectionIndicator()) {
         expectRepaint = true;
      }
      ContentHolder overlay = getOverlay();
      if ((overlay != null) && (overlay.advance(targetFrameDelta))) {
         expectRepaint = true;
      }
      String toast;
      SessionController sc;
      int dataBytes;
      // A status message becomes a toast and replaces it whenever its text changes; with no
      // message, the toast expires after its duration and the data-use toast may appear.
      if ((toast = styles.getApp().getStatusMessage()) != null) {
         if ((toastText == null) || (!toastText.equals(toast))) {
            showToast(toast, 0);
            expectRepaint = true;
         }
      }
      else {
         if ((toastText != null) && ((toastElapsed += targetFrameDelta) >= toastDuration)) {
            toastText = null;
            expectRepaint = true;
         }
         // Output, overhead and input byte counts are summed. The toast appears only after the total
         // grows by more than dataThreshold since the last toast. Example: 5000 gives "4kB".
         if ((dataOverlayTime > 0) && ((dataBytes = (sc = styles.getApp()).getOutputBytes() + sc.getPollOverheadBytes() + sc.getInputBytes()) > lastDataBytes + dataThreshold)) {
            lastDataBytes = dataBytes;
            showToast(dataBytes / 1024 + "kB", dataOverlayTime);
            expectRepaint = true;
         }
      }
      if ((scrollerY != null) && (scrollerY.handleKeyRepeat(targetFrameDelta))) {
         expectRepaint = true;
      }
      if ((scrollerX != null) && (scrollerX.handleKeyRepeat(targetFrameDelta))) {
         expectRepaint = true;
      }
      // Menu auto-repeat while a direction is held: the first step waits 250 ms from the press,
      // later ones 100 ms. Example: at 30 ms per frame the first step comes on the 9th frame, when
      // 250 - 270 drops below 0.
      if ((selectMode) && (scrollerSel != null)
         && (scrollerSel.getDragDirection() != 0)) {
         selectHoldTime -= targetFrameDelta;
         if (selectHoldTime < 0) {
            selectIndex += scrollerSel.getDragDirection();
            if (selectIndex < 0) {
               selectIndex = 0;
            }
            if (selectIndex >= selectCount) {
               selectIndex = (selectCount - 1);
            }
            selectHoldTime = 100;
            expectRepaint = true;
         }
      }
      return expectRepaint;
   }

   /**
    * Picks the connection indicator frame and returns true only when the
    * frame or its visibility changed.
    */
   private boolean updateConnectionIndicator() {
      boolean result = false;
      SpriteWidget image = plugImage;

      // Select the connection indicator frame from session state
      if (image != null) {
         SessionController sc = styles.getApp();
         // Frame and visibility are captured so that only a real change asks for a repaint.
         int oldFrame = image.getFrame();
         boolean wasVisible = image.isVisible();
         // Frame 2 means disconnected. With no activity for 37 s while not reading, frame 1 shows.
         // Between 3 s and 37 s, recent traffic animates, connect age over 3 s hides the image,
         // otherwise frame 0 shows.
         if (!sc.isConnected()) {
            image.setVisible(true);
            image.setFrameOrHide(2);
         }
         else {
            image.setVisible(true);
            if ((sc.getTimeSinceActivity() >= 37000L)
               && (!sc.isReadingPacket())) {
               image.setFrameOrHide(1);
            }
            else if ((sc.getTimeSinceActivity() >= 3000L)
               && (!sc.isReadingPacket())) {
               if (sc.getTimeSinceTraffic() < 3000L) {
                  image.setFrameOrFirst(3,
                     0);
               }
               else if (sc.getTimeSinceConnect() > 3000L) {
                  image.setVisible(false);
               }
               else {
                  image.setFrameOrHide(0);
               }
            }
            else if (sc.getTimeSinceTraffic() < 3000L) {
               image.setFrameOrFirst(5, 0);
            }
            else {
               image.setFrameOrFirst(4, 0);
            }
         }
         // A change of frame or of visibility is reported to the caller as a need to repaint.
         if ((oldFrame != image.getFrame())
            || (wasVisible != image.isVisible())) {
            result = true;
         }
      }
      return result;
   }

   /**
    * Update countdown state.
    * @param elapsed Milliseconds elapsed since last update
    * @param handle Whether to revalidate the style when the countdown ends
    * @return True in case a repaint may be desirable
    */
   private boolean updateCountdown(int elapsed, boolean handle) {
      ClipInfo clip = countdown;
      ScrollingLabel label = countdownLabel;

      // Do nothing if no countdown
      if ((clip == null) || (label == null)) {
         return false;
      }

      // Remove countdown when it is finished
      long time = styles.getCurrentTime();
      String oldText = label.text;
      // Time left until the offset. Once it is below minus the duration the band is removed, while
      // a duration of -1 keeps it forever. Example: offset 10000, duration 5000 and now 16000 give
      // -6000, so the band goes, and styles are re-applied when handle is set.
      long remaining = (clip.offset - time);
      if ((remaining < -countdown.duration) && (countdown.duration != -1)) {
         countdown = null;
         countdownLabel = null;
         if (handle) {
            applyStyles();
         }
         return true;
      }

      // Check for update event
      boolean forceText = false;
      // maxSize holds the time of the previous check, so the url action fires once, on the first
      // check at or past the offset. Example: previous 9990, now 10020 and offset 10000 fire; the
      // next check has maxSize 10020 and does not.
      if ((clip.maxSize < clip.offset) && (time >= clip.offset)) {
         clip.maxSize = time;
         forceText = true;
         label.resetScroll();
         styles.invokeWithUi(clip.url, this);
      }
      clip.maxSize = time;

      // Create countdown text
      if (remaining < 0) {
         // Past the offset the artist text is shown.
         label.setText(clip.artist);
      }
      else {
         // Format time remaining into label
         int days = (int)(remaining / (24 * 3600 * 1000L));
         remaining = remaining % (24 * 3600 * 1000L);
         int hours = (int)(remaining / (3600 * 1000L));
         remaining = remaining % (3600 * 1000L);
         int minutes = (int)(remaining / (60 * 1000L));
         remaining = remaining % (60 * 1000L);
         int seconds = (int)(remaining / (1000));

         // Example: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, giving "1 ", the genre
         // and " 01:01:01", then the title. Two or more days use album; under one day only
         // hh:mm:ss and the title.
         StringBuffer content = new StringBuffer();
         if (hours < 10) {
            content.append("0");
         }
         content.append(hours);
         content.append(":");
         if (minutes < 10) {
            content.append("0");
         }
         content.append(minutes);
         content.append(":");
         if (seconds < 10) {
            content.append("0");
         }
         content.append(seconds);
         String prefix = content.toString();
         if (days == 1) {
            prefix = "1 " + clip.genre + " " + content.toString();
         }
         else if (days > 1) {
            prefix = days + " " + clip.album + " " + content.toString();
         }
         label.setText(prefix + " " + clip.title);
      }

      // Determine if repaint is necessary
      boolean expectRepaint = false;
      // Changed text needs a repaint. On the check that fires the action the label is not ticked,
      // so its scroll reset stands.
      if (!oldText.equals(label.text)) {
         expectRepaint = true;
      }
      if ((!forceText) && (label.tick(elapsed))) {
         expectRepaint = true;
      }
      return expectRepaint;
   }

   public void copyFrom(ContentScreen source) {
      // Nothing to copy.
   }

   /**
    * Default key handling scrolls the content.
    */
   public void onKeyPress(int keyCode, int gameAction) {
      scrollByKey(keyCode, gameAction);
   }

   public void onKeyRelease(int keyCode, int gameAction) {
      stopKeyScroll(keyCode, gameAction);
   }

   /**
    * Only the resource currently playing updates the bar, and only while the audio progress bar is
    * shown.
    */
   public void onResourceChanged(CachedResource aResource, int current,
      int total) {
      String name;
      if ((progressShown) && (audioProgressShown)
         && ((name = styles.getApp().playingResourceName) != null)
         && (aResource.getName().equals(name))) {
         setProgressValue(current, total);
         UiCanvas.getInstance().repaintIfCurrent(this);
      }
   }

   public void onResourceDone(CachedResource aResource) {
      // A finished resource restyles and repaints through level 4.
      setLevel(4);
   }

   /**
    * Update progress value and maximum.
    */
   public final boolean setProgressValue(int value, int max) {
      // Returns false and changes nothing when both values are equal, so callers can skip
      // repaints.
      if ((progressValue == value) && (progressMax == max)) {
         return false;
      }
      progressValue = value;
      progressMax = max;
      return true;
   }

   /**
    * Update media position and length.
    */
   public final boolean setMediaPosition(int position, int length) {
      if ((mediaPosition == position) && (mediaLength == length)) {
         return false;
      }
      mediaPosition = position;
      mediaLength = length;
      return true;
   }

   public final void startProgress(int max, String action) {
      // Visibility follows progress-show; timing starts now, and updateAnimations ends it after
      // max milliseconds, running action if it is not null.
      progressShown = progressShow;
      progressStartTime = SessionController.currentTime();
      progressValue = 0;
      this.progressMax = max;
      this.progressCmd = action;
   }

   public final void onProgress(boolean active, int amount) {
      // Shows the bar once, empty at 0 of 1, turns on mplayer mode if styled and re-applies styles
      // so the content height shrinks; later calls while it is shown do nothing.
      if ((progressShow) && (!progressShown)) {

         // Progress should be shown
         progressShown = true;
         progressValue = 0;
         progressMax = 1;

         // Enable mplayer mode if required
         if (getBoolStyle("mplayer-enabled-flag", false)) {
            setMplayerMode(true);
         }
         applyStyles();
      }
   }

   private void setMplayerMode(boolean enabled) {
      // The bar grows to 3 units, or to the play image plus 2 units. Example: unitSize 6 and a 16
      // px image give 28. Commands are refreshed so play and pause match the state.
      mplayerMode = enabled;
      progressBarHeight = unitSize * 3;
      if (mplayerPlayImage != null) {
         progressBarHeight = mplayerPlayImage.height
            + (unitSize << 1);
      }
      refreshCommands();
   }

   /**
    * Update progress bars based on player state.
    */
   private boolean updatePlayerState() {
      // Polls the player. No player means not playing and position 0, which clears the title text.
      // Returns true only when the position or length changed.
      Player player = styles.getApp().player;
      int position = 0;
      int length = 1;

      // Update mplayer state and commands if necessary
      boolean oldPlaying = mplayerPlaying;
      // Media time is in microseconds, so dividing by 1000 gives milliseconds as formatTime
      // expects. A positive soundDuration is used as the length.
      if (player != null) {
         mplayerPlaying = player.getState() == Player.STARTED;
         position = (int)(player.getMediaTime() / 1000L);
         long soundDuration = styles.getApp().soundDuration;
         if (soundDuration > 0L) {
            length = (int)soundDuration;
         }
         else {
            length = (int)(player.getDuration() / 1000L);
         }
      }
      else {
         mplayerPlaying = false;
      }
      // A change in play state re-applies the commands, so play and pause swap.
      if (oldPlaying != mplayerPlaying) {
         refreshCommands();
      }

      // Update progress value according to runner
      CachedResource runner = this.styles.getApp().playingResource;
      // The bar shows how much of the playing resource has loaded.
      if (runner != null) {
         setProgressValue(runner.getLoadedLength(),
            runner.getSize());
      }

      // Set time remaining text
      if (position == 0) {
         // Example: position 65000 and length 200000 show "01:05/03:20"; a length of zero shows
         // only the position.
         setTitleText(null);
      }
      else {
         String timeText = formatTime(position);
         if (length != 0) {
            timeText += "/" + formatTime(length);
         }
         setTitleText(timeText);
      }

      // Update content location and length values on same scale
      if (!setMediaPosition(position, length)) {
         // Unchanged position and length mean no repaint is needed for the media fill.
         return false;
      }
      return true;
   }

   /**
    * Render milliseconds (player time) into human readable time.
    */
   static public String formatTime(int millis) {
      // Example: 3725000 ms is 3725 s, and 62 minutes become 1 hour and 2 minutes: "01:02:05".
      // Under an hour only mm:ss is produced.
      StringBuffer text = new StringBuffer(8);
      millis = millis / 1000;
      int minutes = millis / 60;
      int seconds = millis - (minutes * 60);
      int hours = minutes / 60;
      minutes = minutes - (hours * 60);
      if (hours > 0) {
         if (hours < 10) {
            text.append('0');
         }
         text.append(hours);
         text.append(':');
      }
      if (minutes < 10) {
         text.append('0');
      }
      text.append(minutes);
      text.append(':');
      if (seconds < 10) {
         text.append('0');
      }
      text.append(seconds);
      return text.toString();
   }

   /**
    * Render a number of bytes into kB values for convenience.
    */
   static public String formatKilobytes(int bytes) {
      // Integer division drops the remainder: 2047 bytes give "1Kb".
      return Integer.toString(bytes / 1024) + "Kb";
   }

   private int getMplayerBarY() {
      // The bar sits directly above the banner; an undocked dock pushes it up by its height unless
      // progress-below-dock-flag is set.
      int mplayerY = getBannerY() - progressBarHeight;
      if ((dockShown) && (dock != null)) {
         if (!dock.isDocked()) {
            if (!getBoolStyle("progress-below-dock-flag",
               false)) {
               mplayerY -= dock.barHeight;
            }
         }
      }
      return mplayerY;
   }

   private void drawProgressBar(Graphics g, int x, int y, int width, int height) {
      // Example: width 200 and value 30 of 120 fill 50 px, and a max of 0 or less fills the whole
      // width. A positive media position then paints its own fill over the same bar.
      int filledWidth = (progressMax <= 0) ? width
         : width * progressValue / progressMax;
      g.setColor(progressBarColor);
      g.fillRect(x, y, filledWidth, height);
      g.setColor(progressTrackColor);
      g.fillRect(x + filledWidth, y, width - filledWidth, height);
      if (mediaPosition > 0) {
         filledWidth = (mediaLength <= 0) ? width
            : width * mediaPosition / mediaLength;
         g.setColor(progressFillColor);
         g.fillRect(x, y, filledWidth, height);
      }
   }

   /**
    * Paint screen on UI.
    *
    * @param g The Graphics object to paint on
    */
   public void paint(Graphics g) {

      try {
         // Paint content with scroll - middle code assumes translate 0
         int origX = g.getTranslateX();
         int origY = g.getTranslateY();
         // Background and content are painted with the origin moved below the title, and the
         // content is shifted further by the negative scroll values.
         g.translate(0, getTitleBottom());
         paintBkg(g);
         try {
            int ofsX = 0;
            int ofsY = 0;
            if (scrollerX != null) {
               ofsX = -scrollerX.scrollState.getValue();
            }
            if (scrollerY != null) {
               ofsY = -scrollerY.scrollState.getValue();
            }
            g.translate(ofsX, ofsY);
            paintContent(g);
            // Undoes the scroll shift but keeps the title offset, so scrollbars are drawn in
            // content-area coordinates.
            g.translate(origX - g.getTranslateX(),
               origY - g.getTranslateY() + getTitleBottom());

            // Paint scroll bars
            if (scrollerX != null) {
               paintScrollbar(g, scrollerX.scrollState.getValue(), scrollerX.getScrollLimit(),
                  getContentHeight(), contentWidth, true);
            }
            if (scrollerY != null) {
               paintScrollbar(g, scrollerY.scrollState.getValue(), scrollerY.getScrollLimit(),
                  getContentHeight(), contentHeight, false);
            }
         }
         catch (Exception e) {
            Log.printError("Could not paint content", e);
         }
         // Returns to the original origin; the clip is reset next because paintScrollbar leaves a
         // clip the size of the content area.
         g.translate(origX - g.getTranslateX(),
            origY - g.getTranslateY());
         int width = UiCanvas.getInstance().getWidth();
         int height = UiCanvas.getInstance().getHeight();
         g.setClip(0, 0, width, height);

         // Paint title
         int titleBottom = titleHeight;
         // The fill covers the title minus the 4-pixel bar, which is drawn beneath it later.
         if (titleBarColor != -1) {
            titleBottom -= 4;
         }
         g.setColor(titleBkgColor);
         g.fillRect(0, 0, width, titleBottom);
         if (titleBkgImage != null) {
            tileSprite(g, 0, 0, width,
               titleBkgImage.height, titleBkgImage, titleBkgImage.getFrame());
         }
         // With a title image, the icon and the ticker start below its area.
         int titleY = 0;
         if (titleImage != null) {
            titleImage.setPosition(alignOffset(titleBkgAnchor,
               UiCanvas.getInstance().getWidth(), titleImage.width), 0);
            titleImage.paint(g);
            titleY = titleAreaHeight;
         }
         if (titleIcon != null) {
            titleIcon.setPosition(0, titleY);
            titleIcon.paint(g);
         }

         // Update position of ticker - necessary since height could have
         // changed.
         if (titleLabel != null) {
            titleLabel.y = titleY;
            titleLabel.paint(g);
            g.setClip(0, 0, width, height);
         }
         // Title text is drawn right-aligned on the ticker row; setTitleText already shortened the
         // ticker to make room.
         if ((titleText != null) && (titleLabel != null) && (titleLabel.font != null)) {
            titleLabel.font.draw(g, titleText, width, titleY, Graphics.TOP | Graphics.RIGHT);
         }
         if (titleBarColor != -1) {
            g.setColor(titleBarColor);
            g.fillRect(0, titleBottom, width, 4);
         }

         // Paint dock
         if ((dockShown) && (dock != null)) {
            dock.paint(g);
            g.setClip(0, 0, width, height);
         }

         // Update position of countdown label and paint
         ScrollingLabel countdownText = countdownLabel;
         // The countdown band sits right below the content area, for which getContentHeight
         // already leaves room; a line in the command outline color separates the two.
         if (countdownText != null) {
            countdownText.width = width;
            countdownText.x = 0;
            countdownText.y = getTitleBottom() + getContentHeight();
            g.setColor(bkgColor);
            g.fillRect(countdownText.x, countdownText.y, countdownText.width,
               countdownText.getHeight());
            countdownText.paint(g);
            g.setClip(0, 0, width, height);
            g.setColor(getCmdOutColor());
            g.drawLine(0, countdownText.y, width,
               countdownText.y);
         }

         // Draw progress bar
         if (progressShown) {
            // Media-player layout: a full-width band, a track one third of its height centred in
            // it, the image (pause while playing, play otherwise) at unitSize from the left, and
            // the track after it. Example: width 240, unitSize 6, image 16 and band 28 give a
            // track 9 high at band top + 9, starting at x 28 and 206 wide.
            if (mplayerMode) {
               int barY = getMplayerBarY();
               int barWidth = UiCanvas.getInstance().getWidth();
               g.setColor(progressBkgColor);
               g.fillRect(0, barY, barWidth, progressBarHeight);
               int innerHeight = progressBarHeight / 3;
               int innerY = barY + (progressBarHeight - innerHeight) / 2;
               SpriteWidget img = mplayerPlaying ? mplayerPauseImage : mplayerPlayImage;
               int imgWidth = 0;
               if (img != null) {
                  imgWidth = img.width;
                  img.setPosition(unitSize, innerY + (innerHeight - img.height) / 2);
                  img.paint(g);
               }
               drawProgressBar(g, imgWidth + (unitSize << 1), innerY,
                  UiCanvas.getInstance().getWidth() - imgWidth - unitSize * 3, innerHeight);
            }
            else {
               drawProgressBar(g, 0, getMplayerBarY(),
                  UiCanvas.getInstance().getWidth(), progressBarHeight);
            }
         }

         // Paint banner area
         if (bannerHeight > 0) {
            // The banner is centred, starting at 0 when wider than the canvas, and vertically
            // centred in the band.
            int bannerY = getBannerY();
            int bannerWidth = UiCanvas.getInstance().getWidth();
            if (bannerAdBkgImage == null) {
               g.setColor(bkgColor);
               g.fillRect(0, bannerY, bannerWidth, bannerHeight);
            }
            else {
               tileSprite(g, 0, bannerY, bannerWidth, bannerHeight, bannerAdBkgImage, 0);
            }
            int x = (bannerWidth - bannerAdImage.width) / 2;
            if (x < 0) {
               x = 0;
            }
            bannerAdImage.setPosition(x, bannerY
               + (bannerHeight - bannerAdImage.height) / 2);
            bannerAdImage.paint(g);
         }

         // Paint title text below the content when there is no ticker
         if ((titleText != null) && (titleLabel == null)) {
            TextLayout font;
            font = styles.getFontProp("title-font", getStyleName());
            g.setColor(getTextColor());
            // Without a ticker, the title text goes right-aligned on the last line of the content
            // area.
            int y = (getTitleBottom()
               + getContentHeight() - font.getHeight());
            font.draw(g, titleText,
               width, y, Graphics.TOP | Graphics.RIGHT);
         }
         if (selectMode) {
            // An open menu forces the bar visible even when show-cmdbar-flag hid it.
            cmdBarState = 0;
         }

         // Paint title2 area
         if (!fullscreen && (title2Enabled) && (model.getAttribute("title2") != null)) {
            // Outside fullscreen the title2 band uses the bar geometry; its text is drawn further
            // down.
            int barHeight = cmdBarHeight;
            int y = height - barHeight;
            g.setClip(0, 0, width, height);
            g.setColor(getCmdBkgColor());
            g.fillRect(0, y, width, barHeight);
            g.setColor(getCmdOutColor());
            g.drawLine(0, y, width, y);
            g.setColor(getCmdTxtColor());
         }

         // Paint command box for fullscreen mode
         if ((fullscreen) && (cmdBarState != -1) && (cmdBarHeight != 0)) {
            // Labels and images for left, right and centre; while the menu is open the keys read
            // Select and Cancel, or their cmd-sel-txt and cmd-close-txt styles.
            String moreLabel = null;
            String cancelLabel = null;
            String selectLabel = null;
            SpriteWidget moreImage = null;
            SpriteWidget cancelImage = null;
            SpriteWidget selectImage = null;

            int screenWidth = UiCanvas.getInstance().getWidth();
            int screenHeight = UiCanvas.getInstance().getHeight();
            int y = screenHeight - cmdBarHeight;

            if (selectMode) {
               moreLabel = styles.getProp("cmd-sel-txt", getStyleName());
               if (moreLabel == null) {
                  moreLabel = "Select";
               }
               cancelLabel = styles.getProp("cmd-close-txt", getStyleName());
               if (cancelLabel == null) {
                  cancelLabel = "Cancel";
               }
            }
            else {
               moreLabel = getCommandLabel(moreIndex);
               cancelLabel = getCommandLabel(cancelIndex);
               moreImage = getCommandImage(moreIndex);
               cancelImage = getCommandImage(cancelIndex);
               if (threeCmd) {
                  selectLabel = getCommandLabel(selectIndexCmd);
                  selectImage = getCommandImage(selectIndexCmd);
               }
            }

            // Handle swapped soft keys
            if (UiCanvas.softKeysSwapped) {
               // Only left and right swap; the centre stays where it is.
               String temp = moreLabel;
               moreLabel = cancelLabel;
               cancelLabel = temp;
               SpriteWidget tempImage = moreImage;
               moreImage = cancelImage;
               cancelImage = tempImage;
            }

            // Render box
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(getCmdBkgColor());
            g.fillRect(0, y, screenWidth, cmdBarHeight);

            // Paint image into bar
            if (cmdBkgImage != null) {
               tileSprite(g, 0,
                  y, screenWidth, cmdBkgImage.height, cmdBkgImage,
                  cmdBkgImage.getFrame());
            }
            g.setColor(getCmdOutColor());
            g.drawLine(0, y, screenWidth, y);
            g.setColor(getCmdTxtColor());
            // Left text starts after the left image and its 2 px gap.
            int textX = 2;
            // Top of the text, centred in the bar: with bar 28 and font 12 it is the canvas height
            // minus 20.
            int textY = screenHeight - (cmdBarHeight + cmdFont.getHeight()) / 2;
            if (moreImage != null) {
               moreImage.setPosition(2, (cmdBarHeight - moreImage.height) / 2 + textY - 2);
               moreImage.paint(g);
               textX += moreImage.width + 2;
            }
            if (moreLabel != null) {
               cmdFont.draw(g, moreLabel, textX, textY, Graphics.TOP
                  | Graphics.LEFT);
            }
            // The right image sits to the left of the right-aligned label.
            textX = screenWidth - 2;
            if (cancelImage != null) {
               textX -= cancelImage.width + 2;
               if (cancelLabel != null) {
                  textX -= cmdFont.measure(cancelLabel);
               }
               cancelImage.setPosition(textX, (cmdBarHeight - cancelImage.height) / 2 + textY - 2);
               cancelImage.paint(g);
            }
            if (cancelLabel != null) {
               cmdFont.draw(g, cancelLabel, screenWidth - 2, textY, Graphics.TOP
                  | Graphics.RIGHT);
            }
            // Image and label are centred together as one group.
            textX = screenWidth / 2;
            if (selectImage != null) {
               int selectWidth = selectImage.width;
               if (selectLabel != null) {
                  selectWidth += cmdFont.measure(selectLabel) + 2;
               }
               textX -= selectWidth / 2;
               selectImage.setPosition(textX, (cmdBarHeight - selectImage.height) / 2 + textY - 2);
               selectImage.paint(g);
               if (selectLabel != null) {
                  cmdFont.draw(g, selectLabel, textX
                     + selectImage.width + 2, textY, Graphics.TOP
                     | Graphics.LEFT);
               }
            }
            else if (selectLabel != null) {
               cmdFont.draw(g, selectLabel, (screenWidth - cmdFont.measure(selectLabel)) / 2,
                  textY, Graphics.TOP
                  | Graphics.LEFT);
            }

            // Paint selection box
            if (selectMode) {
               // The menu sits on top of the bar at the left edge, or at the right edge when soft
               // keys are swapped.
               int menuWidth = getMenuWidth();
               int menuX = 0;
               int menuHeight = getMenuHeight();
               int menuY = UiCanvas.getInstance().getHeight() - cmdBarHeight - menuHeight;

               // Handle swapped soft keys
               if (UiCanvas.softKeysSwapped) {
                  menuX = UiCanvas.getInstance().getWidth()
                     - menuWidth;
               }

               g.setColor(getCmdBkgColor());
               g.fillRect(menuX, menuY, menuWidth, menuHeight);
               g.setColor(getCmdOutColor());
               g.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);
               g.setClip(menuX, menuY + 2, menuWidth - 2, menuHeight - 4);
               int textColor = getCmdTxtColor();
               int menuScroll = scrollerSel.scrollState.getValue();
               int row = 0;
               int selectedCommand = -1;
               // Finds the mainCommands index of the selected row by skipping the cancel and
               // centre slots.
               for (int i = 0; i < mainCommands.length; i++) {
                  if (i == cancelIndex) {
                     continue;
                  }
                  if (i == selectIndexCmd) {
                     continue;
                  }
                  if (row == selectIndex) {
                     selectedCommand = i;
                     break;
                  }
                  row++;
               }
               // Scroll is clamped so the selected row fits in the inner height of menuHeight -
               // 10. Example: row top 80, row height 20 and menu 70 allow 40..80, so a scroll of 0
               // becomes 40.
               int rowTop = sumCommandRowHeights(selectedCommand);
               int rowHeight = getCommandRowHeight(selectedCommand);
               int minScroll = rowTop;
               int maxScroll = rowTop + rowHeight - (menuHeight - 10);

               // Keep the selected item visible
               if (menuScroll < maxScroll) {
                  menuScroll = maxScroll;
               }
               if (menuScroll > minScroll) {
                  menuScroll = minScroll;
               }
               scrollerSel.scrollTo(menuScroll);
               // Rows start 5 px below the menu top, shifted up by the scroll.
               int itemY = menuY + 5 - menuScroll;

               // Paint items
               m: for (int i = 0; i < mainCommands.length; i++) {
                  if (i == cancelIndex) {
                     continue m;
                  }
                  if (i == selectIndexCmd) {
                     continue m;
                  }
                  g.setColor(textColor);
                  if (selectedCommand == i) {
                     g.setColor(getColorStyle("cmd-sel-clr", 0x303030));
                     g.fillRect(menuX + 2, itemY, menuWidth - 4, getCommandRowHeight(i));
                     g.setColor(getColorStyle("cmd-sel-txt-clr", textColor));
                  }
                  // Labels indent 5 px plus the pointer padding; an image comes first and pushes
                  // the label right by its width plus 2.
                  int labelX = menuX + 5 + pointerPadding;
                  rowHeight = getCommandRowHeight(i);

                  // If there's an image, it should appear at the left
                  SpriteWidget image;
                  if ((image = mainCommands[i].getImage()) != null) {
                     image.setPosition(labelX, itemY
                        + (rowHeight - image.height) / 2);
                     image.paint(g);
                     labelX += image.width + 2;
                  }
                  String label = ((Command)mainCommands[i]).getLabel();
                  // The label prefix uses only the first shortcut string.
                  if ((shortcutsEnabled) && (mainCommands[i].shortcut != null)
                     && (shortcutsAddLabel)) {
                     label = mainCommands[i].shortcut[0]
                        + "  " + label;
                  }
                  cmdFont.draw(g, label, labelX, itemY
                     + ((rowHeight - cmdFont.getHeight()) >> 1), Graphics.TOP
                     | Graphics.LEFT);
                  itemY += rowHeight;
               }

               // Paint arrows when there are more rows
               if (menuScroll > 0) {
                  paintArrow(g, menuX + menuWidth - 10, menuY + 5, Canvas.UP,
                     8);
               }
               // An up arrow shows once the menu is scrolled, and a down arrow while more rows lie
               // below.
               if (menuScroll < getCommandsHeight() - (menuHeight - 10)) {
                  paintArrow(g, menuX + menuWidth - 10, menuY + menuHeight - 5,
                     Canvas.DOWN, 8);
               }
            }
         }
         if (title2Enabled) {
            if (model.getAttribute("title2") != null) {
               g.setClip(0, 0, width, height);
               g.setColor(getCmdTxtColor());
               TextLayout font;
               font = styles.getFontProp("cmd-font", getStyleName());
               // title2 text is centred horizontally and vertically in the bottom bar.
               int y = (height
                  - (cmdBarHeight + font.getHeight()) / 2);
               font.draw(g, model.getAttribute("title2"),
                  width / 2, y, Graphics.TOP
                  | Graphics.HCENTER);
            }
         }
         if (model.getProperty("top-right-title") != null) {
            g.setClip(0, 0, width, height);
            g.setColor(getTitleTextColor());
            TextLayout font;
            font = styles.getFontProp("title-font", getStyleName());
            // top-right-title sits right-aligned 4 px inside the right edge, with its text ending
            // 4 px above the title bottom.
            int y = titleHeight
               - font.getHeight() - 4;
            font.draw(g, model.getProperty("top-right-title"),
               width - 4, y, Graphics.TOP
               | Graphics.RIGHT);
         }

         // Paint command slot icons
         if (leftCmdIcon != null) {
            // Slot icons were already positioned by updateCommandSlots.
            g.setClip(0, 0, width, height);
            leftCmdIcon.paint(g);
         }
         if (rightCmdIcon != null) {
            g.setClip(0, 0, width, height);
            rightCmdIcon.paint(g);
         }

         // Content overlays
         if (contentTopOverlay != null) {
            g.setClip(0, 0, width, height);
            // The top overlay starts at the top of the content area.
            contentTopOverlay.setPosition(0, getTitleBottom());
            contentTopOverlay.paint(g);
         }
         if (contentBottomOverlay != null) {
            g.setClip(0, 0, width, height);
            // The bottom overlay ends at the bottom of the content area.
            int y = getTitleBottom() + getContentHeight() - contentBottomOverlay.height;
            contentBottomOverlay.setPosition(0, y);
            contentBottomOverlay.paint(g);
         }

         // Paint progress image if desired
         if (loading) {
            // The origin is reset before each top layer. They are drawn in the order loading box,
            // indicator, overlay, toast, so the toast ends up on top.
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            g.setClip(0, 0, width, height);
            paintLoading(g);
         }

         // Paint plug at top right
         if (plugImage != null) {
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            g.setClip(0, 0, width, height);
            SpriteWidget plug = plugImage;
            if (plug != null) {
               plug.setPosition(UiCanvas.getInstance().getWidth() - plug.width, 0);
               plug.paint(g);
            }
         }

         // Paint overlay
         ContentHolder overlay = getOverlay();
         // The overlay is placed in the top-right corner.
         if (overlay != null) {
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            g.setClip(0, 0, width, height);
            overlay.setPosition(UiCanvas.getInstance().getWidth() - overlay.getWidth(), 0);
            overlay.paint(g);
         }

         // Data feedback overlay
         if (toastText != null) {
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            g.setClip(0, 0, width, height);
            if (toastText != null) {
               // Toast width is the text width, capped at half the canvas, plus 10 px padding,
               // placed 2 px from the right edge at the title image height. Example: canvas 240
               // and text 150 wide cap to 120, giving a 130-wide box at x 108.
               int vpWidth = UiCanvas.getInstance().getWidth();
               int toastWidth = loadText.font.measure(toastText);
               if (toastWidth > vpWidth >> 1) {
                  toastWidth = vpWidth >> 1;
               }
               int toastHeight = loadText.getHeight();
               toastWidth += 10;
               int x = vpWidth - toastWidth - 2; // 2 = padding
               int y = titleAreaHeight;
               if (loadBkgColor != -1) {
                  paintRoundRect(g, loadBkgColor, x, y, toastWidth, toastHeight, 4, 4);
                  g.setColor(loadOutColor);
                  g.drawRoundRect(x, y, toastWidth, toastHeight, 4, 4);
               }
               g.setColor(loadText.color);
               loadText.font.draw(g, toastText, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
      catch (Exception e) {
         Log.printError("Could not paint UI", e);
      }
   }

   public void paintLoading(Graphics g) {
      // Background, centered with padding
      int vpWidth = UiCanvas.getInstance().getWidth();
      int vpHeight = UiCanvas.getInstance().getHeight();
      // The box is as wide as the wider of the text (capped at half the canvas) and the image, as
      // tall as both together, plus 10 each way, and centred vertically. Example: 240x320, text
      // 80x14 and image 32x32 give a 90x56 box at x 80, y 132; the image lands at 109,137 and the
      // text at 85,169.
      int textWidth = loadText.getWidth();
      if (textWidth > vpWidth >> 1) {
         textWidth = vpWidth >> 1;
      }
      int textHeight = loadText.getHeight();
      // Empty text takes no height and is not painted.
      if (loadText.text.length() == 0) {
         textHeight = 0;
      }
      int loadWidth = 0;
      int loadHeight = 0;
      SpriteWidget image = loadImage;
      if (image != null) {
         loadWidth = image.width;
         loadHeight = image.height;
      }
      int boxHeight = textHeight + loadHeight;
      int boxWidth = textWidth;
      if (textWidth < loadWidth) {
         boxWidth = loadWidth;
      }
      boxWidth += 10;
      boxHeight += 10;
      int y = (vpHeight - boxHeight) >> 1;
      // A fill color of -1 leaves only the image and text, without box or border.
      if (loadBkgColor != -1) {

         // Background and border
         int x = ((vpWidth - boxWidth) >> 1) + 5;
         g.setColor(loadBkgColor);
         g.fillRect(x, y, boxWidth, boxHeight);
         g.setColor(loadOutColor);
         g.drawRect(x, y, boxWidth, boxHeight);
         g.drawRect(x - 1, y - 1, boxWidth + 2, boxHeight + 2);
      }
      y += 5;

      // Image
      if (image != null) {
         image.setPosition(((vpWidth - loadWidth) >> 1) + 5, y);
         image.paint(g);
         y += loadHeight;
      }

      // Text in box
      g.setClip(0, 0, vpWidth, vpHeight);
      if (textHeight > 0) {
         loadText.x = ((vpWidth - textWidth) >> 1) + 5;
         loadText.y = y;
         loadText.width = textWidth;
         loadText.paint(g);
      }
   }

   /**
    * Hook for the content, drawn with the origin at the top left of the content area and shifted
    * by the scroll; the area is getContentHeight tall.
    */
   public void paintContent(Graphics g) {
   }

   private String getCommandLabel(int command) {
      // -1 or an index past the end gives null; -2 gives cmd-more-item-txt, or Options when that
      // is unset.
      if ((command == -1) || (command >= mainCommands.length)) {
         return null;
      }
      if (command == -2) { // COMMAND_MORE
         String more = styles.getProp("cmd-more-item-txt",
            getStyleName());
         if (more == null) {
            return "Options";
         }
         return more;
      }
      return ((Command)mainCommands[command]).getLabel();
   }

   private SpriteWidget getCommandImage(int command) {
      if ((command == -1) || (command >= mainCommands.length)) {
         return null;
      }
      if (command == -2) { // COMMAND_MORE
         return null;
      }
      return mainCommands[command].getImage();
   }

   /**
    * Height of the menu row for the given command.
    */
   private int getCommandRowHeight(int i) {
      // Cancel and centre rows count 0, so sums give menu offsets directly. Example: font 12 and
      // padding 6 give 24, and a 30 px image raises that row to 30.
      if ((i < 0) || (i >= mainCommands.length)) {
         return 0;
      }
      if (i == cancelIndex) {
         return 0;
      }
      if (i == selectIndexCmd) {
         return 0;
      }
      int lineHeight = cmdFont.getHeight() + (pointerPadding << 1);
      SpriteWidget img;
      if ((img = mainCommands[i].getImage()) != null) {
         if (img.height > lineHeight) {
            return img.height;
         }
      }
      return lineHeight;
   }

   private int sumCommandRowHeights(int count) {
      // Sums the heights of the rows before index count.
      int height = 0;
      for (int i = 0; i < count; i++) {
         height += getCommandRowHeight(i);
      }
      return height;
   }

   private int getMenuHeight() {
      // All rows plus 10 px padding, with the rows capped at content height - 20 before the
      // padding. Example: 5 rows of 24 in a 246 content area give 130.
      int menuHeight = sumCommandRowHeights(mainCommands.length);
      if (menuHeight > getContentHeight() - 20) {
         menuHeight = getContentHeight() - 20;
      }
      return menuHeight + 10;
   }

   /**
    * Total height of all command rows.
    */
   private int getCommandsHeight() {
      return sumCommandRowHeights(mainCommands.length);
   }

   private int getMenuWidth() {
      // The menu is at least a third of the canvas width minus 10 px of margins, widened to the
      // widest entry, and capped at that width.
      int maxWidth = UiCanvas.getInstance().getWidth() - 5 - 5;
      int menuWidth = maxWidth / 3;
      for (int i = 0; i < mainCommands.length; i++) {
         // + binds tighter than <<, so this adds twice (5 + padding): with padding 6 each entry
         // gets 22 px.
         int entryWidth = cmdFont.measure(
            ((Command)mainCommands[i]).getLabel()) + (5 + pointerPadding << 1);

         // Add horizontal space for shortcuts, if enabled.
         if ((shortcutsEnabled) && (mainCommands[i].shortcut != null)) {
            entryWidth += cmdFont.measure("A  ");
         }

         // Allow for images
         SpriteWidget image;
         if ((image = mainCommands[i].getImage()) != null) {
            entryWidth += image.width + 3;
         }

         // Select menu should scale according to command lengths
         if (entryWidth > menuWidth) {
            menuWidth = entryWidth;
         }
      }
      if (menuWidth > maxWidth) {
         menuWidth = maxWidth;
      }
      return menuWidth;
   }

   public void paintBkg(Graphics g) {
      // Fills only the content area; the image is placed horizontally by alignOffset and
      // vertically at centre, bottom or top by the same anchor bits.
      g.setColor(bkgColor);
      g.fillRect(0, 0, UiCanvas.getInstance().getWidth(), getContentHeight());
      SpriteWidget image;
      if ((image = bkgImage) != null) {
         // 2 = vertical center, 0x20 = bottom
         image.setPosition(alignOffset(bkgAnchor, UiCanvas.getInstance().getWidth(), image.width), ((bkgAnchor & Graphics.VCENTER) != 0) ? ((getContentHeight() - image.height) >> 1)
            : (((bkgAnchor & Graphics.BOTTOM) != 0) ? (getContentHeight()
               - image.height)
               : 0));
         image.paint(g);
      }
   }

   private void paintScrollbar(Graphics g,
      int scroll,
      int scrollLimit,
      int viewSize,
      int contentSize,
      boolean horizontal) {
      // The track runs along the right edge (vertical) or the bottom edge (horizontal) of the
      // content area. The knob is viewSize/contentSize of the track minus 4, kept between 3 and
      // length - 4, and slides over the rest in proportion to scroll/scrollLimit. Example: view
      // 246, content 600, limit 354 and scroll 177 give a 99 px knob at y 73.
      g.setClip(0, 0, UiCanvas.getInstance().getWidth(),
         getContentHeight());
      g.setColor(scrollBkgColor);
      int length;
      if (horizontal) {
         length = UiCanvas.getInstance().getWidth();
         g.fillRect(0, getContentHeight() - scrollBarWidth, length, scrollBarWidth);
      }
      else {
         length = getContentHeight();
         g.fillRect(UiCanvas.getInstance().getWidth() - scrollBarWidth, 0, scrollBarWidth, length);
      }
      if (contentSize > 0) {
         g.setColor(scrollColor);
         // A limit of 0 or less becomes Integer.MAX_VALUE, which keeps the knob at the start
         // instead of dividing by zero.
         if (scrollLimit <= 0) {
            scrollLimit = Integer.MAX_VALUE;
         }
         int knob = viewSize * (length - 4) / contentSize;
         if (knob <= 3) {
            knob = 3;
         }
         if (knob > length - 4) {
            knob = length - 4;
         }
         if (horizontal) {
            g.fillRect(2 + scroll * (UiCanvas.getInstance().getWidth() - 2 - 2 - knob) / scrollLimit,
               getContentHeight() - scrollBarWidth, knob, scrollBarWidth);
            return;
         }
         g.fillRect(UiCanvas.getInstance().getWidth() - scrollBarWidth,
            2 + scroll * (getContentHeight() - 2 - 2 - knob) / scrollLimit, scrollBarWidth, knob);
      }
   }

   /**
    * Set content size, i.e. the size of the entire content of the
    * screen. This may exceed the viewport, causing scrolling to kick in.
    */
   public final void setContentSize(int width, int height) {
      // Resets any drag start, then returns early when sizes and view heights are unchanged. A
      // scroller is created only when the content exceeds the viewport, and its limit is the
      // overflow. Example: height 600 in a 246 view gives a limit of 354.
      pointerStartX = -999999;
      pointerStartY = -999999;
      int viewportWidth = UiCanvas.getInstance().getWidth();
      int viewportHeight = getContentHeight();
      boolean yViewChanged = scrollerY == null ? true : scrollerY.getViewHeight() != viewportHeight;
      boolean xViewChanged = scrollerX == null ? true : scrollerX.getViewHeight() != viewportHeight;
      if ((contentWidth == width) && (contentHeight == height) && (!yViewChanged) && (!xViewChanged)) {
         return;
      }
      contentWidth = width;
      contentHeight = height;
      if (width > viewportWidth) {
         if (scrollerX == null) {
            scrollerX = new ScrollController(true);
         }
         scrollerX.setViewHeight(viewportWidth);
         scrollerX.setScrollLimit(width - viewportWidth);
      }
      if (height > viewportHeight) {
         if (scrollerY == null) {
            scrollerY = new ScrollController();
         }
         scrollerY.setViewHeight(viewportHeight);
         scrollerY.setScrollLimit(height - viewportHeight);
      }
   }

   public final void applyContentClip(Graphics g) {
      // Clip in scrolled content coordinates, matching the translation used around paintContent;
      // each scrollbar takes its strip off the bottom or right edge.
      int x = 0;
      int y = 0;
      int width = UiCanvas.getInstance().getWidth();
      int height = getContentHeight();
      if (scrollerX != null) {
         x = scrollerX.scrollState.getValue();
         height -= scrollBarWidth;
      }
      if (scrollerY != null) {
         y = scrollerY.scrollState.getValue();
         width -= scrollBarWidth;
      }
      g.setClip(x, y, width, height);
   }

   private int getBannerY() {
      // The banner sits directly above the command bar.
      return UiCanvas.getInstance().getHeight() - bannerHeight - cmdBarHeight;
   }

   /**
    * Fill a rectangle with a vertical color gradient, in bands of the given
    * step height.
    */
   private static void fillVerticalGradient(Graphics g, int x, int y, int width, int height,
      int topColor, int bottomColor, int step) {
      // Equal colors need only one plain fill.
      if (topColor == bottomColor) {
         g.setColor(topColor);
         g.fillRect(x, y, width, height);
         return;
      }
      // Channels are kept with 8 fraction bits: red is moved from bits 16-23 into 8-15, green
      // stays there and blue moves up, and each band adds its step. Example: black to 0xFF0000
      // over 64 px in bands of 4 adds 4080 per band, about 16 red.
      int red = (topColor & ~0xffff) >>> 8;
      int redStep = (((bottomColor & ~0xffff) >>> 8) - red) * step / height;
      int green = topColor & ~0xff00ff;
      int greenStep = ((bottomColor & ~0xff00ff) - green) * step / height;
      int blue = (topColor & ~0xffff00) << 8;
      int blueStep = (((bottomColor & ~0xffff00) << 8) - blue) * step / height;
      // Bands run while a full band fits, and the remainder gets one shorter band. Example: height
      // 10 with step 4 fills at 0 and 4, then a 2 px band at 8.
      int last = y + height - step;
      for (; y <= last; y += step) {
         g.setColor(((red & 0xff00) << 8) + (green & 0xff00) + (blue >> 8));
         g.fillRect(x, y, width, step);
         red += redStep;
         green += greenStep;
         blue += blueStep;
      }
      if (y < last + step) {
         g.setColor(((red & 0xff00) << 8) + (green & 0xff00) + (blue >> 8));
         g.fillRect(x, y, width, last + step - y);
      }
   }

   /**
    * Fill a rectangle with a gradient defined by its four corner colors.
    */
   public static void fillGradient(Graphics g, int x, int y, int width, int height,
      int topLeft, int bottomLeft, int topRight, int bottomRight, int arcWidth, int arcHeight) {
      // Equal columns give a vertical gradient and equal rows a horizontal one, both in 4 px
      // bands. Otherwise each 4 px column gets a vertical gradient between interpolated top and
      // bottom colors.
      if ((topLeft == topRight) && (bottomLeft == bottomRight)) {
         fillVerticalGradient(g, x, y, width, height, topLeft, bottomLeft, 4);
         return;
      }
      if ((topLeft == bottomLeft) && (topRight == bottomRight)) {
         // Horizontal gradient
         int step = 4;
         if (topLeft == topRight) {
            g.setColor(topLeft);
            g.fillRect(x, y, width, height);
            return;
         }
         int red = (topLeft & ~0xffff) >>> 8;
         int redStep = (((topRight & ~0xffff) >>> 8) - red) * step / width;
         int green = topLeft & ~0xff00ff;
         int greenStep = ((topRight & ~0xff00ff) - green) * step / width;
         int blue = (topLeft & ~0xffff00) << 8;
         int blueStep = (((topRight & ~0xffff00) << 8) - blue) * step / width;
         int last = x + width - step;
         for (; x <= last; x += step) {
            g.setColor(((red & 0xff00) << 8) + (green & 0xff00) + (blue >> 8));
            g.fillRect(x, y, step, height);
            red += redStep;
            green += greenStep;
            blue += blueStep;
         }
         if (x < last + step) {
            g.setColor(((red & 0xff00) << 8) + (green & 0xff00) + (blue >> 8));
            g.fillRect(x, y, last + step - x, height);
         }
         return;
      }
      int topRed = (topLeft & ~0xffff) >>> 8;
      // Subtraction binds before <<, so each step is the difference times 4, divided by the width.
      int topRedStep = (((topRight & ~0xffff) >>> 8) - topRed << 2) / width;
      int topGreen = topLeft & ~0xff00ff;
      int topGreenStep = ((topRight & ~0xff00ff) - topGreen << 2) / width;
      int topBlue = (topLeft & ~0xffff00) << 8;
      int topBlueStep = (((topRight & ~0xffff00) << 8) - topBlue << 2) / width;
      int bottomRed = (bottomLeft & ~0xffff) >>> 8;
      int bottomRedStep = (((bottomRight & ~0xffff) >>> 8) - bottomRed << 2) / width;
      int bottomGreen = bottomLeft & ~0xff00ff;
      int bottomGreenStep = ((bottomRight & ~0xff00ff) - bottomGreen << 2) / width;
      int bottomBlue = (bottomLeft & ~0xffff00) << 8;
      int bottomBlueStep = (((bottomRight & ~0xffff00) << 8) - bottomBlue << 2) / width;
      // Leftover columns narrower than 4 px get one final gradient strip.
      int last = x + width - 4;
      for (; x <= last; x += 4) {
         fillVerticalGradient(g, x, y, 4, height, ((topRed & 0xff00) << 8) + (topGreen & 0xff00) + (topBlue >> 8),
            ((bottomRed & 0xff00) << 8) + (bottomGreen & 0xff00) + (bottomBlue >> 8), 4);
         topRed += topRedStep;
         topGreen += topGreenStep;
         topBlue += topBlueStep;
         bottomRed += bottomRedStep;
         bottomGreen += bottomGreenStep;
         bottomBlue += bottomBlueStep;
      }
      if (x < last + 4) {
         fillVerticalGradient(g, x, y, last + 4 - x, height, ((topRed & 0xff00) << 8) + (topGreen & 0xff00) + (topBlue >> 8),
            ((bottomRed & 0xff00) << 8) + (bottomGreen & 0xff00) + (bottomBlue >> 8), 4);
      }
   }

   /**
    * Paint an image area; images with nine frames are painted as corners,
    * edges and a tiled center.
    */
   public static void paintBannerArea(Graphics g, int left, int top, int width, int height, SpriteWidget img) {
      // Nine-frame images put frames 0, 2, 6 and 8 at the corners, tile 1 and 7 along the top and
      // bottom, 3 and 5 along the left and right, and 4 across the middle; edge strips are one
      // image wide or high. Any other frame count tiles frame 0 over the whole area.
      if (img.getFrameCount() != 9) {
         BaseScreen.tileSprite(g, left, top, width, height, img, 0);
         return;
      }
      int imageWidth = img.width;
      int imageHeight = img.height;
      img.setFrame(0);
      img.setPosition(left, top);
      img.paint(g);
      img.setFrame(2);
      img.setPosition(left + width - imageWidth, top);
      img.paint(g);
      img.setFrame(6);
      img.setPosition(left, top + height - imageHeight);
      img.paint(g);
      img.setFrame(8);
      img.setPosition(left + width - imageWidth, top + height - imageHeight);
      img.paint(g);
      BaseScreen.tileSprite(g, left + imageWidth, top, width - (imageWidth << 1), imageHeight, img,
         1);
      BaseScreen.tileSprite(g, left, top + imageHeight, imageWidth, height - (imageHeight << 1), img,
         3);
      BaseScreen.tileSprite(g, left + imageWidth, top + imageHeight, width - (imageWidth << 1),
         height - (imageHeight << 1), img, 4);
      BaseScreen.tileSprite(g, left + width - imageWidth, top + imageHeight, imageWidth,
         height - (imageHeight << 1), img, 5);
      BaseScreen.tileSprite(g, left + imageWidth, top + height - imageHeight,
         width - (imageWidth << 1), imageHeight, img, 7);
   }

   private static void tileSprite(Graphics g, int left, int top, int width, int height, SpriteWidget img, int frame) {

      // Negative sizes draw nothing. The clip is the area with its origin raised to no less than
      // 0; tiles start at left and top and repeat by the image size; then the clip is reset to the
      // full canvas. Example: width 100 with a 30 px image paints at 0, 30, 60 and 90, the last
      // cut to 10 px.
      if ((width < 0) || (height < 0)) {
         return;
      }
      int canvasWidth = UiCanvas.getInstance().getWidth();
      int canvasHeight = UiCanvas.getInstance().getHeight();
      int right = left + width;
      int bottom = top + height;
      int imageWidth = img.width;
      int imageHeight = img.height;
      int x = left < 0 ? 0 : left;
      int y = top < 0 ? 0 : top;
      g.setClip(x, y, right - x, bottom - y);
      img.setFrame(frame);
      // do-while paints at least one tile even for a zero size, and the zero-size clip hides it.
      do {
         int tileX = left;
         do {
            img.setPosition(tileX, top);
            img.paint(g);
         } while ((tileX += imageWidth) < right);
      } while ((top += imageHeight) < bottom);

      // Restore clip area
      g.setClip(0, 0, canvasWidth, canvasHeight);
   }

   /**
    * Fill a rounded rectangle; on Nokia devices an extra line is drawn
    * outside the visible area.
    */
   public static void paintRoundRect(Graphics g, int color, int x, int y, int width, int height, int arcWidth, int arcHeight) {

      g.setColor(color);
      g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
      if (SessionController.isNokia()) {

         g.drawLine(-1, -1, 1, -1);
      }
   }

   /**
    * Paint a small triangle arrow pointing in the given direction
    * (1 = up, 6 = down, 2 = left, 5 = right).
    */
   public static void paintArrow(Graphics g,
      int x,
      int y,
      int direction,
      int size) {
      // Each triangle has its point at x, y and a base size wide: up extends downward from the
      // point and down upward, and left and right likewise. Example: size 8 up spans y to y + 8
      // and x - 4 to x + 4. Other directions draw nothing.
      int halfSize = size >> 1;
      if (direction == Canvas.UP) {
         g.fillTriangle(x, y, x + halfSize, y + size, x - halfSize, y + size);
      }
      if (direction == Canvas.DOWN) {
         g.fillTriangle(x - halfSize, y - size, x + halfSize, y - size, x, y);
      }
      if (direction == Canvas.LEFT) {
         g.fillTriangle(x, y, x + size, y - halfSize, x + size, y + halfSize);
      }
      if (direction == Canvas.RIGHT) {
         g.fillTriangle(x - size, y - halfSize, x, y, x - size, y + halfSize);
      }
   }

   /**
    * The default resolves nothing.
    */
   public String resolve(String text) {
      return null;
   }

   /**
    * Handle a pointer event of the given type at the given position.
    */
   public final void onPointerEvent(int type, int x, int y) {
      // The bar area is checked first, then the open menu, then the dock, the banner and the
      // content, then drag scrolling. Per the menu comments below, type 1 is a press and type 4 a
      // release.
      pressed = false;
      if ((cmdBarHeight > 0) && (y >= UiCanvas.getInstance().getHeight() - cmdBarHeight)) {
         // Pressing in command menu
         if (type == 4) {
            // On release in the bar, the left third acts as key 1 and the right third as key 2;
            // otherwise the slot icons are tried, then the centre key unless the menu is open.
            // Example: on a 240 canvas x 0..80 is left and 160..240 is right.
            int thirdWidth = UiCanvas.getInstance().getWidth() / 3;
            if (x <= thirdWidth) {
               handleCommandKey(1);
               return;
            }
            if (x >= thirdWidth << 1) {
               handleCommandKey(2);
               return;
            }
            if ((leftCmdIcon != null) && (x > leftCmdIcon.x)
               && (x < leftCmdIcon.x + leftCmdIcon.width)) {
               commandAction(leftCmdItem, UiCanvas.getInstance());
               return;
            }
            if ((rightCmdIcon != null) && (x > rightCmdIcon.x)
               && (x < rightCmdIcon.x + rightCmdIcon.width)) {
               commandAction(rightCmdItem, UiCanvas.getInstance());
               return;
            }
            if ((!selectMode) && (x > thirdWidth) && (x < thirdWidth << 1)) {
               handleCommandKey(3);
            }
            return;
         }
         // Presses in the bar are swallowed; other types fall through.
         if (type == 1) {
            return;
         }
      }

      if (selectMode) {

         // Menu geometry is recomputed exactly as paint does it, so hit tests match the drawn
         // rows.
         boolean handled = false;
         int menuWidth = getMenuWidth();
         int menuX = 0;
         int menuHeight = getMenuHeight();
         int menuY = UiCanvas.getInstance().getHeight() - cmdBarHeight - menuHeight;
         if (UiCanvas.softKeysSwapped) {
            menuX = UiCanvas.getInstance().getWidth() - menuWidth;
         }
         int rowY = menuY + 5 - scrollerSel.scrollState.getValue();
         // Type 3 after a grab scrolls by the pointer travel: the grab value plus getPointerY
         // minus y. Example: grab 20, getPointerY 200 and y 170 give 50.
         if ((type == 3) && (scrollGrabPos != -1)) {

            int pressY = UiCanvas.getInstance().getPointerY();
            scrollerSel.scrollTo(scrollGrabPos + pressY - y);
            handled = true;
         }
         else {
            // Remember scroll position when pressing inside the menu
            scrollGrabPos = -1;
            // A grab is recorded only for a press inside the menu's width and below its top.
            if ((x >= menuX) && (x < menuX + menuWidth) && (y >= menuY) && (type == 1)) {
               scrollGrabPos = scrollerSel.scrollState.getValue();
            }
            int row = 0;
            boolean found = false;
            m: for (int i = 0; i < mainCommands.length; i++) {
               if (i == cancelIndex) {
                  continue m;
               }
               if (i == selectIndexCmd) {
                  continue m;
               }

               int height = getCommandRowHeight(i);
               if ((x >= menuX) && (x < menuX + menuWidth)
                  && (y >= rowY)
                  && (y < rowY + height)) {
                  // A press selects the row; a release closes the menu and runs the row's command.
                  if (type == 1) {
                     selectIndex = row;
                  }
                  if (type == 4) {
                     selectMode = false;
                     invokeCommand(i);
                  }
                  handled = true;
                  found = true;
                  break m;
               }
               rowY += height;
               row++;
            }

            // Close the menu when released outside of any item
            if ((!found) && (type == 4)) {
               selectMode = false;
               handled = true;
            }
         }
         if (handled) {
            UiCanvas.getInstance().repaintIfCurrent(this);
         }
         return;
      }

      if ((!uiDisabled) && (!exiting)) {
         // The dock takes events inside its bar; it consumes press and release there, and other
         // types continue.
         int pressX = UiCanvas.getInstance().getPointerX();
         int pressY = UiCanvas.getInstance().getPointerY();
         if ((dockShown) && (dock != null)
            && (pressY > dock.barTop) && (pressY < dock.barTop + dock.barHeight)
            && (pressX > 0) && (pressX < 0 + dock.viewWidth)) {
            dock.onPointer(type, x);
            if ((type == 1) || (type == 4)) {
               return;
            }
         }

         // Handle pressing banner area
         if ((bannerHeight > 0) && (x >= 0) && (x < UiCanvas.getInstance().getWidth())
            && (y > getBannerY()) && (y < getBannerY() + bannerHeight)) {
            // A release runs the banner target, and every event inside the band stops here.
            if ((type == 4) && (bannerAdTarget != null) && (bannerAdTarget.length() > 0)) {
               runActions(bannerAdTarget);
            }
            return;
         }
         // Subclass hook; it can set pressed to keep the event from drag-scrolling.
         handlePointer(type, x, y);
      }

      if (!pressed) {
         // A press below the title records the current scroll values as the drag start.
         if ((type == 1) && (y >= getTitleBottom())) {
            if (scrollerX != null) {
               pointerStartX = scrollerX.scrollState.getValue();
            }
            if (scrollerY != null) {
               pointerStartY = scrollerY.scrollState.getValue();
            }
         }
         if ((type == 3) || (type == 2)) {
            // Types 3 and 2 move the content by the pointer travel: the scroll becomes the start
            // plus getPointerX or getPointerY minus the current coordinate. Example: start 100,
            // getPointerY 200 and y 150 give 150. Type 2 then ends the drag.
            if ((pointerStartX != -999999) || (pointerStartY != -999999)) {
               if (scrollerX != null) {
                  scrollerX.scrollTo(pointerStartX + UiCanvas.getInstance().getPointerX()
                     - x);
               }
               if (scrollerY != null) {
                  scrollerY.scrollTo(pointerStartY + UiCanvas.getInstance().getPointerY()
                     - y);
               }
               UiCanvas.getInstance().throttledRepaint();
            }
            if (type == 2) {
               pointerStartX = -999999;
               pointerStartY = -999999;
            }
         }
      }
   }

   public void handlePointer(int type, int x, int y) {
   }

   /** Translate a string based on style sheet. */
   public final String resolveStyle(String text, String style) {
      return styles.expandMacros(text, style);
   }

   /**
    * Called last in applyStyles, once every layout value is set.
    */
   public void onShown() {
      // May be overridden by instances
   }

   /**
    * Replaces any earlier survey.
    */
   public final void setListener(Survey survey) { listener = survey; }
}
