package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main canvas of the application. It holds the soft keys, commands and layout state, and runs the
 * startup sequence.
 * Main browser screen: manages the open tabs, the start-page entries, the option menus
 * and the positions of the bars on screen.
 */
public final class AppContext extends BaseScreen2 implements CommandListener, Callback {
   /**
    * Page shown as the start page; created on first use.
    */
   private Page startPage = null;
   /**
    * When confirmDeleteTheme returns true, only this call's data is stored. The branch that runs
    * when it returns false applies the object saved earlier, not its own data.
    */
   private static Object savedState = null;
   /**
    * Cleared when a popup tab is closed.
    */
   private static boolean backgroundPainted = false;
   /**
    * -99999 means no key is held; finishKey restores it on release.
    */
   public static int lastPressedKey = -99999;
   public int selectedIndex = -1;
   public Vector hitRegions = new Vector(3);
   public byte modeIndex = 0;
   private int cachedScale = 0;
   /**
    * The WebClient this screen belongs to.
    */
   public WebClient webClient = null;
   public Display display = null;
   public BrowserTab transferTab = null;
   /**
    * State of the download manager view: -1 = not created, 0 = created, 1 = its tab was closed.
    */
   private byte transferViewState = -1;
   /**
    * Index of the focused tab in openTabs.
    */
   public byte focusIndex = -1;
   /**
    * Open browser tabs (BrowserTab objects).
    */
   public Vector openTabs = new Vector(4);
   /**
    * Font setting the layout was last computed for; -1 before the first read.
    */
   public static byte currentFont = -1;
   private int smallFont = 0;
   /**
    * Set to 1 when the font setting changes.
    */
   public byte flags;
   /**
    * Bar layout: 0 or 4 when the bottom bar takes screen space; depends on touch and wide mode.
    */
   public static byte layoutMode = 0;
   /** 颜色表 */
   public static int[] colorTable = null;
   public static int[] colorTable2 = null;
   public static byte cursorHidden = 0;
   public static byte featureFlags = 0;
   public static byte viewMode = 0;
   /**
    * 0xFFFFFF, white in 24-bit RGB.
    * 16777215 is 0xFFFFFF in RGB.
    */
   /** 背景颜色 */
   public static int backgroundColor = 16777215;
   public static String currentUrl;
   /**
    * Menu listing the start-page entries.
    */
   public Menu startMenu = null;
   /**
    * Menu shown below the focused tab.
    */
   private Menu tabMenu = null;
   /**
    * Start-page entries. Each entry is an Object[] with [key, image, page].
    */
   public Vector startEntries = null;
   public byte[] entryOrder = null;
   private static boolean dialogShown = false;
   public static Page cachedPage = null;
   public static String lastUrl = "";
   public Stack navStack = new Stack();
   private static long memoryReleaseFailTime = 0L;
   private static boolean memoryReleaseFailed = false;
   public Hashtable attributeMap = null;
   public static Image[] icons = new Image[25];
   public int scrollOffset = 0;
   public int scrollY = 0;
   public int[] cursor = new int[2];
   public short clickX = 0;
   public static long startTime = 0L;
   private boolean destroyed = false;
   public static boolean autoLoad = true;
   public static boolean enabled = true;
   public static boolean busy = false;
   public static long elapsedTime;
   private static long startTime2;
   public SoftKey menuKey;
   public SoftKey leftButton;
   public SoftKey returnKey;
   public SoftKey bookmarkLabel;
   public SoftKey selectKey;
   public SoftKey cancelKey;
   public SoftKey bookmarkItem2;
   public SoftKey exitItem;
   public SoftKey stopLabel;
   public SoftKey backKey;
   public SoftKey backButton;
   public SoftKey closeKey;
   public SoftKey doneKey;
   private Command downloadOkCommand;
   public SoftKey okKey;
   public SoftKey closeItem;
   public SoftKey historyPanel;
   public SoftKey aboutPanel;
   public SoftKey pasteItem;
   public SoftKey backCommand8;
   private Command enterTextCommand;
   public Command submitInputCommand;
   private Command backCommand6;
   private Command backCommand7;
   private Command homeCommand;
   public Command addCommand;
   public Command goCommand;
   public Command confirmCommand;
   public Command stopCommand;
   public Command copyCommand;
   public Command clearCommand;
   public Command clipboardCommand;
   public Command cancelCommand;
   public Command closeScreenCommand;
   private Command closeCommand;
   private Command clearAllCommand;
   public Command returnCommand;
   public Command okReturnCommand;
   public SoftKey helpCommand;
   public SoftKey aboutItem;
   /**
    * Five evenly spaced levels, 51 apart. The last entry is 204, so no step reaches 255.
    */
   public static final int[] alphaSteps = new int[]{0, 51, 102, 153, 204};
   public Request scrollOverlay;
   /**
    * Set when the screen areas have to be positioned again.
    */
   private boolean dirty;
   private int pendingKey = 0;
   // 0 = pressed, 1 = repeated, 2 = released (nothing pending)
   public byte pendingAction = 2;
   public int pageCount = 0;
   public boolean isLoading = false;
   public boolean uctImportPending = false;
   private int inputShift = 0;
   private int savedTabHeight = 0;
   private boolean canShiftPage = true;
   private static byte toastState = 0;
   private static Timer refreshTimer = null;
   private static int[] toastBounds = new int[4];
   private static char[][] toastLines = null;
   private int toastOffset = 0;
   public Mode browser = null;
   public static byte dataMode = 0;
   public static short cursorIndex = -1;
   public static short focusedItem = -1;
   /**
    * Stack of tabs shown on top of the normal tabs.
    */
   public Stack pageStack = new Stack();
   public static int maxPopupHeight = 0;
   private static int minPopupHeight = 0;
   public static String userAgent = "";
   public static String language = "";
   public static String country = "";
   public static String carrier = "";
   public static String deviceId = "";
   public static String channelCode = "";
   public static String platform = "java";
   public static String midpProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
   public static String appVersion = "";
   public static String dataVersionQuery = "?dataver=pb";
   public static String buildTag = "";
   public static String manufacturer = "";
   public static String model = "";
   public static String operator = "";
   public static String networkType = "";
   public static boolean isRegistered = false;
   public static byte networkState = 0;
   public static String bidCode = "444";
   public static String clientCode = "69";
   public static String browserName = "PocketNavigator";
   public static String appVersion2 = "3.1";
   public static String locale = "en-us";
   public static String buildType = "release";
   public static String channel2 = null;
   private static String defaultBType = "GJ";
   public static String bType = "GJ";
   public static String productCode = "P3W";
   private static String defaultProduct = "obua";
   public static String buildNumber = "9.1.0.291";
   public static short langCode = 1033;
   private static byte maxHistory = 20;
   public static boolean useCache = true;
   private static String startPageUrl;
   private static String startSearchUrl;
   private static String nullCommandUrl;
   public CommandTarget callbackTarget;
   public Bar alertScreen;
   public ProgressBar headerBar;
   private Button errorHandler;
   private Button closeButton;
   private Button reloadButton;
   private Button floatButton;
   public Request buttonGroup;
   private Button scrollUpButton;
   private Button scrollDownButton;
   /**
    * When 0, the top bar is placed below the content height.
    */
   public byte barLayout = 2;
   private byte savedBarLayout = 2;
   private boolean hasTitle = false;
   /**
    * Row height of the current font plus a margin.
    */
   private static short tabBarRowHeight;
   private short availableWidth;
   public short contentHeight;
   /** Left edge of the focused tab in the tab bar. */
   private int focusedTabX = 0;
   /** Width of the last tab in the tab bar. */
   private int focusedTabWidth = 0;
   public Bar keyHandler;
   public static boolean initialized;
   private byte savedViewState = 2;
   public short canvasWidth;
   /**
    * Height of the viewport available for content (screen height minus bottom bar if it takes space).
    */
   public short viewportHeight;
   public Bar bottomBar;
   private short savedBottomBarMode;
   public KeyMappingScreen keyMappingScreen = null;
   private Menu currentMenu = null;
   public Menu overlayMenu = null;
   private static int menuWidth;
   /**
    * Reset to 0 when a popup tab is closed.
    */
   public static byte popupKind = 0;
   public static byte runFlags = 0;
   public short frameTime = 0;
   public static long lastFullPaintTime = 0L;
   private static long frameStart;
   /**
    * Increases on every setPending call and is never reset in this class.
    */
   public int pendingCount = 0;
   // toast states: opening -> shown -> closing
   private static byte toastShown = 2;
   private static byte toastOpening = 4;
   private static byte toastClosing = 8;
   public static boolean firstPaint = true;
   public Overlay overlay;
   public Marker markers;
   public static boolean pendingMenuBuild;
   public PermissionTable permissions;
   /** Set through setViewInfo. */
   public TransferWorker viewInfo;

   // internal command URLs
   static {
      startPageUrl = "startpage";
      startSearchUrl = "startpage_search";
      nullCommandUrl = "null";
      startPageUrl = new StringBuffer().append("http://command/command=").append(startPageUrl).toString();
      startSearchUrl = new StringBuffer().append("http://command/command=").append(startSearchUrl).toString();
      nullCommandUrl = new StringBuffer().append("http://command/command=").append(nullCommandUrl).toString();
      initialized = false;
      menuWidth = 100;
   }

   /**
    * True when featureFlags carries flag 2 as tested by StreamUtil.hasFlag.
    */
   public static boolean isFeatureEnabled() {
      return StreamUtil.hasFlag(featureFlags, 2);
   }

   /**
    * webClient and display are assigned before Mode is built, because Mode receives this
    * instance.
    */
   public AppContext(WebClient client) {
      this.webClient = client;
      this.display = client.display;
      this.browser = new Mode(this);
   }

   public static void setSavedObject(Object state) {
      savedState = state;
   }

   private static Object getSavedObject() {
      return savedState;
   }

   /**
    * Returns -1 when nothing is saved or the saved object is not a Byte.
    */
   private static byte getSavedByte() {
      byte value = -1;
      Object state;
      if((state = savedState) instanceof Byte) {
         value = ((Byte)state).byteValue();
      }

      return value;
   }

   /**
    * Strings must already be loaded, since every label is fetched by index here.
    */
   public final void initComponents() {
      this.currentUrl = Strings.get(158);
      this.menuKey = new SoftKey(Strings.get(323), (short)-89);
      this.leftButton = new SoftKey(Strings.get(323), (short)-89);
      this.returnKey = new SoftKey(Strings.get(330), (short)-1);
      this.bookmarkLabel = new SoftKey(Strings.get(44), (short)-1);
      new SoftKey(Strings.get(324), (short)-1);
      this.cancelKey = new SoftKey(Strings.get(324), (short)-88);
      this.selectKey = new SoftKey(Strings.get(331), (short)-1);
      this.bookmarkItem2 = new SoftKey(Strings.get(324), (short)-1);
      this.exitItem = new SoftKey(Strings.get(325), (short)-1);
      this.stopLabel = new SoftKey(Strings.get(327), (short)-1);
      this.backKey = new SoftKey(Strings.get(324), (short)-1);
      this.backButton = new SoftKey(Strings.get(327), (short)12);
      this.closeKey = new SoftKey(Strings.get(338), (short)-1);
      new SoftKey(Strings.get(328), (short)-1);
      new SoftKey(Strings.get(324), (short)-1);
      this.doneKey = new SoftKey(Strings.get(333), (short)-84);
      // In MIDP, command type 4 is Command.OK, 3 is Command.CANCEL and 2 is Command.BACK. The last
      // argument is the priority, and lower values are placed more prominently.
      this.downloadOkCommand = new Command(Strings.get(328), 4, 1);
      this.closeItem = new SoftKey(Strings.get(328), (short)-1);
      this.okKey = new SoftKey(Strings.get(328), (short)-1);
      this.historyPanel = new SoftKey(Strings.get(328), (short)-1);
      this.aboutPanel = new SoftKey(Strings.get(328), (short)-1);
      new SoftKey(Strings.get(328), (short)-1);
      this.pasteItem = new SoftKey(Strings.get(289), (short)-1);
      this.backCommand8 = new SoftKey(Strings.get(329), (short)-1);
      this.helpCommand = new SoftKey(Strings.get(531), (short)-1);
      this.aboutItem = new SoftKey(Strings.get(532), (short)-1);
      this.enterTextCommand = new Command(Strings.get(328), 4, 1);
      this.submitInputCommand = new Command(Strings.get(328), 4, 1);
      new Command(Strings.get(274), 4, 1);
      this.backCommand6 = new Command(Strings.get(328), 4, 1);
      this.backCommand7 = new Command(Strings.get(328), 4, 1);
      this.homeCommand = new Command(Strings.get(328), 4, 1);
      this.addCommand = new Command(Strings.get(341), 4, 3);
      this.goCommand = new Command(Strings.get(477), 4, 3);
      this.confirmCommand = new Command(Strings.get(274), 4, 3);
      this.stopCommand = new Command(Strings.get(526), 4, 1);
      this.copyCommand = new Command(Strings.get(295), 4, 3);
      this.clearCommand = new Command(Strings.get(339), 4, 3);
      this.clipboardCommand = new Command(Strings.get(340), 4, 3);
      this.cancelCommand = new Command(Strings.get(340), 3, 1);
      // Priority 99 places this command after every other command of its type.
      this.closeScreenCommand = new Command(Strings.get(324), 3, 99);
      this.closeCommand = new Command(Strings.get(324), 4, 99);
      new Command(Strings.get(327), 2, 1);
      this.clearAllCommand = new Command(Strings.get(328), 4, 1);
      this.returnCommand = new Command(Strings.get(324), 3, 2);
      this.okReturnCommand = new Command(Strings.get(328), 4, 2);
      if(Platform.isTouchUi()) {
         DeviceProfile.getInstance().setLabel(42, Strings.get(9));
         DeviceProfile.getInstance().setLabel(-9, Strings.get(107));
      }

   }

   /**
    * Full screen mode and the command listener are set before any render level is chosen.
    */
   public final void setupCanvas() {
      if(Platform.useFullScreen()) {
         this.setFullScreenMode(true);
      }

      this.setCommandListener(this);
      // The same event mask is applied again in startApplication, so keep the two values
      // identical.
      this.setEventMask(2359418);
      Platform platform = Platform.getInstance();
      if(this.hasPointerEvents()) {
         platform.setRenderLevel(1);
      }

      // The effects branch is skipped when the display has two or fewer alpha levels. A
      // non-standard device still reaches the setRenderLevel(15) call below.
      if(this.display.numAlphaLevels() <= 2) {
         platform.setRenderLevel(3);
      } else if(Platform.supportsEffects() && !Platform.isEffectsDisabled()) {
         platform.setRenderLevel(15);
      }

      if(!Platform.isStandardDevice()) {
         platform.setRenderLevel(15);
      }

      if(this.webClient.touchEnabled && Platform.isTouchUi()) {
         Settings.touchMode = 1;
      }

      this.readLayoutSettings();
   }

   public final void relayoutAll() {
      this.layoutComponents(true);
   }

   /**
    * With rebuild true, the bars and touch buttons are recreated. With rebuild false, only the
    * existing controls are moved to the current canvas size. The canvas size is read again on
    * every call.
    */
   private void layoutComponents(boolean rebuild) {
      this.availableWidth = (short)WebClient.canvas.getWidth();
      this.setLayoutState(layoutMode == 0?0:2);
      if(this.keyHandler == null) {
         this.keyHandler = new Bar(this, 1, 2);
      } else {
         this.keyHandler.clear();
      }

      this.keyHandler.addItem(4, (Object)Strings.get(36), 2);
      this.keyHandler.addItem(3, (Object)Strings.get(274), 5);
      this.keyHandler.setWidth(WebClient.canvas.getWidth());
      this.keyHandler.setHeight(BrowserTab.scale(24));
      // Layout modes 0 and 4 use view state 0. Any other mode uses state 2 and records it in
      // savedViewState.
      if(layoutMode != 4 && layoutMode != 0) {
         this.setViewState(2);
         this.savedViewState = 2;
      } else {
         this.setViewState(0);
      }

      if(rebuild) {
         if(Platform.isTouchUi()) {
            this.buildTabBar();
         } else {
            this.buildCommandBar();
         }

         this.layoutBottomBar();
      }

      this.canvasWidth = (short)WebClient.canvas.getWidth();
      int height = WebClient.canvas.getHeight();
      // bottomBar is dereferenced without a null check, so it must exist unless
      // Settings.fullScreen is set.
      if(!Settings.fullScreen) {
         height -= this.bottomBar.getBarHeight();
      }

      // The content area is the canvas height minus the bottom bar. For example, a 320 px canvas
      // with a 40 px bar gives 280.
      this.viewportHeight = (short)height;
      BrowserTab tab = this.getCurrentTab();
      // When pages are open, the current tab is restored and the tab at focusIndex receives the
      // geometry instead.
      if(hasOpenPages()) {
         tab.restore();
         tab = this.getTab(this.focusIndex);
      }

      if(tab != null) {
         tab.setTop(this.getContentHeight());
         // For example, with viewportHeight 280 and a content top of 30, the tab is 250 px high.
         tab.setHeight(this.viewportHeight - this.getContentHeight());
      }

      // The menu bar is recreated on every call, including rebuild false. Touch items carry no
      // text label.
      if(Platform.isTouchUi()) {
         this.alertScreen = new Bar(this, 4, 9);
         this.alertScreen.addItem(98, null, 4);
         this.alertScreen.addItem(96, null, 13);
         this.alertScreen.addItem(90, null, -104);
         this.alertScreen.addItem(93, null, 45);
         // In full screen the item id is 102 instead of 97.
         this.alertScreen.addItem(Settings.fullScreen?102:97, null, 124);
         this.alertScreen.addItem(99, null, 6);
         this.alertScreen.addItem(83, null, -100);
         this.alertScreen.addItem(84, null, 14);
         this.alertScreen.addItem(85, null, -127);
      } else {
         this.alertScreen = new Bar(this, 2, 9);
         this.alertScreen.addItem(80, Strings.get(430), 102);
         this.alertScreen.addItem(81, Strings.get(434), 88);
         this.alertScreen.addItem(90, Strings.get(272), -104);
         this.alertScreen.addItem(93, Strings.get(297), 45);
         this.alertScreen.addItem(88, Strings.get(342), 1);
         this.alertScreen.addItem(79, Strings.get(351), 11);
         this.alertScreen.addItem(83, Strings.get(467), -100);
         this.alertScreen.addItem(84, Strings.get(468), 14);
         this.alertScreen.addItem(85, Strings.get(273), -127);
      }

      // For example, a 240 px canvas gives a 228 px wide menu.
      this.alertScreen.setWidth(WebClient.canvas.getWidth() - 12);
      if(Platform.isShortScreen()) {
         this.alertScreen.setHeight(80);
      } else if(Platform.isTallScreen()) {
         this.alertScreen.setHeight(150);
      } else {
         this.alertScreen.setHeight(120);
      }

      if(!rebuild) {
         // only move the existing controls to the new screen size
         int width = WebClient.canvas.getWidth();
         int screenHeight = WebClient.canvas.getHeight();
         // Buttons are a sixth of the width. For example, 240x320 gives size 40, the left buttons
         // at (2, 279) and the close button at x 198.
         int size = width / 6;
         if(this.headerBar != null) {
            this.headerBar.setBounds(0, 0, width, 3);
         }

         if(this.buttonGroup != null) {
            this.buttonGroup.setBounds(0, 0, width, screenHeight);
         }

         if(this.errorHandler != null) {
            this.errorHandler.setBounds(2, screenHeight - 1 - size, size, size);
         }

         if(this.reloadButton != null) {
            this.reloadButton.setBounds(2, screenHeight - 1 - size, size, size);
         }

         if(this.closeButton != null) {
            this.closeButton.setBounds(width - 2 - size, screenHeight - 1 - size, size, size);
         }

         int x = width - 2 - size;
         // For example, at 320 px high with size 40: y = 160 - 6 - 40 - 20 = 94. The down button
         // then sits at 94 + 12 + 40 = 146, leaving a 12 px gap between the two.
         int y = (screenHeight >> 1) - 6 - size - (size >> 1);
         if(this.scrollUpButton != null) {
            this.scrollUpButton.setBounds(x, y, size, size);
         }

         if(this.scrollDownButton != null) {
            this.scrollDownButton.setBounds(x, y + 12 + size, size, size);
         }
      } else {
         int width = WebClient.canvas.getWidth();
         int screenHeight = WebClient.canvas.getHeight();
         // A 3 px progress strip across the top edge, created anew on each rebuild.
         this.headerBar = new ProgressBar();
         this.headerBar.setBounds(0, 0, width, 3);
         this.headerBar.color = Settings.colors[18];
         this.recreateFloatButton();
         if(Platform.isTouchUi()) {
            // The button group is created once and kept across rebuilds.
            if(this.buttonGroup == null) {
               this.buttonGroup = new Request();
               this.buttonGroup.setBounds(0, 0, width, screenHeight);
               this.buttonGroup.activate();
            }

            int baseColor = Settings.colors[422];
            int buttonColor = StreamUtil.withAlpha(baseColor, 671088640);
            int scrollColor = StreamUtil.withAlpha(baseColor, 16777216);
            int pressedColor = StreamUtil.withAlpha(Settings.colors[418], 1677721600);
            int size = width / 6;
            // The corner buttons exist only in layout mode 1. reloadButton shares errorHandler's
            // position but is not added to the group. In other modes all three are removed and
            // cleared.
            if(layoutMode == 1) {
               // the buttons of an earlier rebuild leave the group before the new ones join it
               this.buttonGroup.remove(this.errorHandler);
               this.buttonGroup.remove(this.closeButton);
               this.errorHandler = this.createButton(2, screenHeight - 1 - size, size, size, buttonColor, pressedColor, Strings.getIcon(78), false);
               this.reloadButton = this.createButton(2, screenHeight - 1 - size, size, size, buttonColor, pressedColor, Strings.getIcon(82), false);
               this.closeButton = this.createButton(width - 2 - size, screenHeight - 1 - size, size, size, buttonColor, pressedColor, Strings.getIcon(87), false);
               this.buttonGroup.add(this.errorHandler);
               this.buttonGroup.add(this.closeButton);
            } else {
               this.buttonGroup.remove(this.errorHandler);
               this.buttonGroup.remove(this.reloadButton);
               this.buttonGroup.remove(this.closeButton);
               this.errorHandler = null;
               this.reloadButton = null;
               this.closeButton = null;
            }

            int x = width - 2 - size;
            int y = (screenHeight >> 1) - 6 - size - (size >> 1);
            // Existing scroll buttons are reused and only moved. The up button shows the down icon
            // flipped.
            if(Settings.scrollButtons == 1) {
               if(this.scrollUpButton == null) {
                  this.scrollUpButton = this.createButton(x, y, size, size, scrollColor, pressedColor, StreamUtil.flipImage(Strings.getIcon(101)), true);
                  this.scrollUpButton.activate();
               } else {
                  this.scrollUpButton.setBounds(x, y, size, size);
               }

               if(this.scrollDownButton == null) {
                  this.scrollDownButton = this.createButton(x, y + 12 + size, size, size, scrollColor, pressedColor, Strings.getIcon(101), true);
                  this.scrollDownButton.activate();
               } else {
                  this.scrollDownButton.setBounds(x, y + 12 + size, size, size);
               }

               this.buttonGroup.add(this.scrollUpButton);
               this.buttonGroup.add(this.scrollDownButton);
            } else {
               this.buttonGroup.remove(this.scrollUpButton);
               this.buttonGroup.remove(this.scrollDownButton);
               this.scrollUpButton = null;
               this.scrollDownButton = null;
            }
         }
      }

      // Canvases taller than 220 px get a third of the height, others half. For example, 320 gives
      // 106 and 200 gives 100.
      minPopupHeight = WebClient.canvas.getHeight() > 220?WebClient.canvas.getHeight() / 3:WebClient.canvas.getHeight() >> 1;
      maxPopupHeight = this.viewportHeight;
      // Marks the layout as changed for the next paint.
      this.dirty = true;
      if(Platform.isTouchUi()) {
         DeviceProfile.getInstance().refresh();
      }

   }

   /**
    * Runs the startup sequence. Any Throwable ends it silently, and the stage then stays wherever
    * it was reached.
    */
   public final void startApplication(boolean reload, boolean useCanvas) {
      try {
         DeviceInfo.getInstance().load();
         // Build values are read from the /data resource only until they have been saved. A
         // missing btype or bmode falls back to a default. bidCode changes only when "bid" is
         // present.
         if(!Settings.hasBuildInfo()) {
            byte[] data = StreamUtil.readResource("/data", WebClient.midlet);
            Platform.getInstance();
            channel2 = Platform.readValue("m_ch", data);
            Platform.getInstance();
            bType = Platform.readValue("btype", data);
            Platform.getInstance();
            productCode = Platform.readValue("bmode", data);
            Platform.getInstance();
            String bid;
            if((bid = Platform.readValue("bid", data)) != null) {
               bidCode = bid;
            }

            if(bType == null) {
               bType = defaultBType;
            }

            if(productCode == null) {
               productCode = "P3W";
            }

            Settings.saveBuildInfo();
         }

         // optional settings passed as an encoded application property
         String property;
         // The property key is the value held in defaultProduct. Its content is decoded to bytes
         // and applied as settings.
         if(StreamUtil.isNotEmpty(property = WebClient.midlet.getAppProperty(defaultProduct))) {
            try {
               byte[] decoded = StreamUtil.decodeBytes(StreamUtil.charsToBytes(property.toCharArray()));
               Platform.getInstance().applySettings(new String(decoded));
            } catch (Exception ignored) {
               // a malformed property is ignored
            }
         }

         this.startEntries = new Vector();
         this.setStartupStage(3);
         // The waiting placeholder is built once and kept in a static field. It is kept out of the
         // cache and the history.
         if(cachedPage == null) {
            (cachedPage = Page.create()).setType(9);
            cachedPage.setState(1);
            cachedPage.setUrl("ext:waiting");
            cachedPage.clearContent();
            cachedPage.disableCache();
            cachedPage.disableHistory();
            cachedPage.finish();
         }

         this.setEventMask(2359418);
         StreamUtil.initScreen(this, useCanvas);
         KeyMappingScreen.load();
         // changed is set by a language override, by a system locale that differs from the stored
         // one when the language is not fixed, or by a saved version that differs from
         // buildNumber. The override takes precedence over the other two.
         int changed = 0;
         String systemLocale = StreamUtil.getSystemProperty("microedition.locale");
         if(StreamUtil.isNotEmpty(Settings.languageOverride)) {
            Strings.loadLanguage(Settings.languageOverride);
            changed = 1;
         } else if(!Settings.languageFixed && !StreamUtil.sameText(systemLocale, Settings.language)) {
            Settings.language = systemLocale;
            Strings.loadLanguage(systemLocale);
            changed = 1;
         } else if(!Settings.savedVersion.equals(buildNumber)) {
            changed = 1;
         }

         // language or version changed: drop the cached resources
         ResourceEntry resource;
         if(changed != 0 && (resource = (ResourceEntry)this.getSettings().resources.get("uc_resource")) != null) {
            resource.data = null;
         }

         // If no language was resolved, en-US is used.
         if(StreamUtil.isEmpty(Settings.language)) {
            Settings.language = "en-US";
         }

         // midpProfile starts non-empty, so this branch runs only after something has emptied it.
         // A touch device on a wide, tall screen gets the prefix T_L_L.
         if(StreamUtil.isEmpty(midpProfile)) {
            String input = this.hasPointerEvents()?"T":"Q";
            String widthCode = "M";
            if(Platform.isWideScreen()) {
               widthCode = "L";
            } else if(Platform.isNarrowScreen()) {
               widthCode = "S";
            }

            String heightCode = "M";
            if(Platform.isTallScreen()) {
               heightCode = "L";
            } else if(Platform.isShortScreen()) {
               heightCode = "S";
            }

            midpProfile = StreamUtil.concat(new StringBuffer().append(input).append("_").append(widthCode).toString(), "_", heightCode, "_",
                  new StringBuffer().append(Platform.getInstance().deviceCode).append("_").toString(), Platform.getInstance().getDeviceSuffix());
         }

         // The full update path also runs when fewer than two resources are stored. It requires a
         // webClient whose startup status is not -1, and it returns before stage 99 is set.
         if((reload || changed != 0 || Settings.resetRequested || this.getSettings().resources.size() < 2) && this.webClient != null && this.webClient.startup.status != -1) {
            this.browser.prepare();
            this.browser.update(true, true);
            return;
         }

         // Background initialisation runs as worker task 7 before the browser opens.
         if(Platform.needsBackgroundInit()) {
            new Worker(7, null).start();
         }

         this.browser.open(false);
         this.setStartupStage(99);
         return;
      } catch (Throwable error) {
         return;
      }
   }

   /**
    * Matches a code anywhere in locale, so both "fa-ir" and any locale containing "hi" count. A
    * null or empty locale gives false.
    */
   public static boolean isComplexScript() {
      String[] codes = new String[]{"ar", "fa", "hi"};
      boolean found = false;
      if(StreamUtil.isNotEmpty(locale)) {
         for(int i = 0; i < codes.length; ++i) {
            if(locale.indexOf(codes[i]) != -1) {
               return true;
            }
         }

         return found;
      }

      return found;
   }

   /**
    * Screen callback triggered when the display becomes visible.
    */
   public final void showNotify() {
      // Any error here is swallowed so the screen still shows.
      try {
         pendingAction = 2;
         backgroundPainted = false; // back from an LCDUI screen or a message: what covered the canvas goes
         updateScreen();
         postEvent(2359418);
      } catch (Throwable e) {
      }
   }

   /**
    * Screen callback triggered when the canvas is resized; recalculates the layout and redraws.
    */
   public final void sizeChanged(int width, int height) {
      // The worker state is reset and the layout redone before the icon cache is dropped and the
      // redraw event is sent.
      TransferWorker.state = 0;
      layoutComponents(false);
      clearIconCache();
      postEvent(2359418);
   }

   public final void setCursor(int cursor) {
      // Does nothing until the client and its canvas exist.
      if (webClient != null && webClient.canvas != null) {
         webClient.canvas.setCursor(cursor);
      }
   }

   public final void setViewInfo(TransferWorker viewInfo) {
      if (webClient != null && webClient.canvas != null) {
         webClient.canvas.viewInfo = viewInfo;
      }
   }

   public final void setLayoutMode(byte layoutMode) {
      if (webClient != null && webClient.canvas != null) {
         webClient.canvas.layoutMode = layoutMode;
      }
   }

   /**
    * Opens the page in a new tab without selecting it.
    *
    * @param page the page to display
    * @return the BrowserTab containing the page, or null if no tab could be opened
    */
   public final BrowserTab addPage(Page page) {
      // Flag 1 keeps focus on the current tab. At the tab limit this returns null without a
      // message.
      return createTab((byte) 2, page, (byte) 1);
   }

   /**
    * Builds the start-page entries (navigation, download manager, favorites).
    * Each gets an Object[] entry in `startEntries` and an item in `startMenu`.
    * Does nothing if three or more entries already exist.
    */
   public final void initItems() {
      try {
         if (startEntries == null) {
            startEntries = new Vector();
         } else if (startEntries.size() >= 3) {
            return;
         } else {
            startEntries.removeAllElements();
         }
         this.startMenu = null;
         this.startMenu = new Menu(-124);

         // Navigation
         Image img = Strings.getImage(9);
         String title = "ext:lp:lp_navi";
         Page p = Page.createEmpty();
         Page cp = p;
         p.options |= 0x04;
         FavoriteStore fs;
         writeNaviPage(cp);
         Object[] entry = { title, img, cp };
         startEntries.addElement(entry);
         // The menu item carries the entry's position at insertion time, before sortItems
         // reorders startEntries.
         startMenu.addPlainItem(Strings.getString(271), (byte) (startEntries.size() - 1));

         // Download manager
         img = Strings.getImage(77);
         title = "ext:lp:lp_dw_manager";
         p = Page.createEmpty();
         p.setName(title);
         p.options |= 0x04;
         p.setLayout(9);
         getCurrentTab();
         BaseScreen bs = new TransferScreen(this, (byte) 0);
         // Records that the download manager view exists, which detachTab later checks.
         this.transferViewState = (byte) 0;
         bs.setPage(p);
         p.setScreen(bs);
         entry = new Object[] { title, img, p };
         startEntries.addElement(entry);
         startMenu.addPlainItem(Strings.getString(297), (byte) (startEntries.size() - 1));

         // Favorites
         img = Strings.getImage(10);
         title = "ext:lp:lp_favor";
         p = Page.createEmpty();
         cp = p;
         p.options |= 0x04;
         fs = new FavoriteStore(this, null, 4);
         fs.setPage(cp);
         cp.setScreen(fs);
         entry = new Object[] { title, img, cp };
         startEntries.addElement(entry);
         startMenu.addPlainItem(Strings.getString(1), (byte) (startEntries.size() - 1));

         sortItems();

      } catch (Exception e) {
      }
   }

   /**
    * Reorders the start-page entries to put navigation first and favorites second.
    * Rebuilds the startEntries Vector and the entryOrder index array.
    */
   public final void sortItems() {
      // entryOrder always has at least 5 slots, so this early return only fires once startEntries
      // holds 5 or more entries. With the three start entries the sort runs on every call.
      if (entryOrder != null && entryOrder.length == startEntries.size()) {
         return;
      }
      Vector o = new Vector();
      for (int i = 0; i < startEntries.size(); i++) {
         Object[] entry = (Object[]) startEntries.elementAt(i);
         String URL = (String) entry[0];
         if ("ext:lp:lp_navi".equals(URL)) {
            o.insertElementAt(entry, 0);
         } else if ("ext:lp:lp_favor".equals(URL)) {
            // Navigation must already be in o here, because insertElementAt(…, 1) on an empty
            // Vector throws. From initItems' order, the result is navigation, favorites,
            // download manager.
            o.insertElementAt(entry, 1);
         } else {
            o.addElement(entry);
         }
      }
      startEntries = o;
      if (startPage != null) {
         // The start page holds a reference to the old Vector, so it must be pointed at the new
         // one after every rebuild.
         startPage.tabs = startEntries;
      }
      entryOrder = new byte[Math.max(startEntries.size(), 5)];
      for (int i = 0; i < entryOrder.length; i++) {
         entryOrder[i] = (byte) i;
      }
   }

   /**
    * Creates (on first use) and returns the start page wrapping the startEntries collection,
    * scrolled to the top.
    *
    * @return the start Page
    */
   public final Page getStartPage() {
      if (this.startPage == null) {
         this.startPage = null;
         this.startPage = Page.create(2, 4);
         this.startPage.setLayout(9);
         this.startPage.setName("ext:startpage");
         // Shares the startEntries Vector itself, not a copy.
         this.startPage.tabs = startEntries;
         this.startPage.options = 1;
      }
      // Every call scrolls back to the top, whether the page is new or cached.
      this.startPage.scrollTop = 0;
      this.startPage.selectedEntry = 0; // and shows its navigation view
      return this.startPage;
   }

   /**
    * Refreshes the favorites page to reflect current bookmarks.
    *
    * @param flush if true, flush favorites before refresh
    */
   public final void refreshFavorites(boolean flush) {
      String title = "ext:lp:lp_favor";
      int historySize = startEntries.size();
      for (int j = 0; j < historySize; j++) {
         Object[] entry = (Object[]) startEntries.elementAt(j);
         String URL = (String) entry[0];
         if (title.equals(URL) && entry[2] != null) {
            Page p = (Page) entry[2];
            if (p.attachment != null) {
               FavoriteStore fs = (FavoriteStore) p.attachment;
               if (flush) {
                  FavoriteStore.flush();
               }
               fs.refresh();
            }
            // Only the first favorites entry is refreshed. The static flush runs before the
            // refresh.
            break;
         }
      }
   }

   /**
    * Binds a page to the start-page entry with the given key. If the entry holds
    * another page, that page is closed and replaced.
    *
    * @param title the entry key
    * @param p     the page to bind
    * @return index of the entry, or -1 if not found or the page is null
    */
   public final int bindPage(String title, Page p) {
      if (p == null) {
         return -1;
      }
      int historySize = startEntries.size();
      int index = -1;
      Object[] entry = null;
      for (int j = 0; j < historySize; j++) {
         Object[] candidate = (Object[]) startEntries.elementAt(j);
         String URL = (String) candidate[0];
         if (title.equals(URL)) {
            entry = candidate;
            index = j;
            break;
         }
      }

      // The page is replaced only when the entry already holds a different page, and the old one
      // is closed first. An entry with no page keeps none, yet its index is still returned.
      if (entry != null && entry[2] != null && p != entry[2]) {
         ((Page) entry[2]).close();
         entry[2] = null;
         entry[2] = p;
         p.setLayout(9);
      }
      return index;
   }

   private void buildOptionsMenu() {
      Menu menu = new Menu(1);
      // Item 6 is offered only on non-touch devices.
      if (!Platform.isTouchDevice()) {
         addMenuItems(menu, new int[] { 6 });
      }
      addMenuItems(menu, new int[] { 42, 35, 38, 44, 40, 101 });
      // The settings menus (buildMainMenu, event 37), which no other item opens.
      menu.addPlainItem(Strings.getString(284), 37);
      showMenu(menu, (Page) null);
      postEvent(2359418);
   }

   /**
    * Shows the tab menu below the focused tab in the tab bar.
    */
   private void showTabMenu(boolean showWelcome) {
      // Layout mode 2 (non-touch, wide) is switched to layout state 0 before the tab menu is
      // shown.
      if (layoutMode == 2) {
         setLayoutState(0);
      }

      {
         if (tabMenu == null) {
            tabMenu = new Menu(4);
            addMenuItems(tabMenu, new int[] { 23, 24, 25 });
            tabMenu.showArrows = true;
         }

         tabMenu.font = currentFont;
         tabMenu.layout();
         int itemCount = openTabs.size();
         int w = this.availableWidth;

         int divisor = itemCount == 2 ? 2 : itemCount * 3 + 3;
         int cellW = (itemCount == 2 ? w - 4 : 3 * (w - 4)) / divisor;
         focusedTabWidth = (w - 4) - cellW * (itemCount - 1);
         // Each tab gets cellW pixels and the last one gets the remainder. With w = 244: 2 tabs
         // give cellW 120 and last 120; 3 tabs give divisor 12, cellW 60 and last 120; 4 tabs
         // give divisor 15, cellW 48 and last 96. focusedTabX is the focused tab's left edge, 2
         // px in from the screen edge.
         focusedTabX = 0 + focusIndex * cellW + 2;

         int menuX;
         int align;
         int totalItems = openTabs.size();
         // Tabs in the left half get a left-aligned menu. The middle tab of an odd count gets a
         // centred one. The rest get a menu whose right edge sits at focusedTabX + focusedTabWidth.
         if (focusIndex < totalItems / 2) {
            menuX = focusedTabX + 2;
            align = 0;
         } else if (totalItems % 2 == 1 && focusIndex == totalItems / 2) {
            menuX = (this.availableWidth - tabMenu.width) / 2;
            align = 1;
         } else {
            menuX = focusedTabX + focusedTabWidth - tabMenu.width;
            align = 2;
         }

         tabMenu.align = (byte) align;
         showMenuAt(tabMenu, menuX, 0 + contentHeight + 2);
      }
      // The welcome screen is shown only while welcomeCount is 0 or less, and the counter is
      // then raised.
      if (showWelcome && Settings.welcomeCount <= 0) {
         showScreen(Strings.getString(566), (Displayable) null);
         Settings.welcomeCount = Settings.welcomeCount + 1;
      }
      postEvent(2359418);
   }

   /**
    * Adds the menu entries for the given command ids.
    */
   private static void addMenuItems(Menu menu, int[] ids) {
      if (menu == null) {
         return;
      }

      for (int i = 0; i < ids.length; i++) {
         switch (ids[i]) {
            case 13:
               menu.addPlainItem(Strings.getString(293), 13);
               break;
            case 82:
               menu.addPlainItem(Strings.getString(290), 82);
               break;
            case 95:
               menu.addPlainItem(Strings.getString(322), 95);
               break;
            case 83:
               menu.addPlainItem(Strings.getString(316), 83);
               break;
            case 54:
               menu.addPlainItem(Strings.getString(575), 54);
               break;
            case 87:
               menu.addPlainItem(Strings.getString(319), 87);
               break;
            case 64:
               menu.addPlainItem(Strings.getString(631), 64);
               break;
            case 36:
               menu.addPlainItem(Strings.getString(300), 36);
               break;
            case 99:
               menu.addPlainItem(Strings.getString(431), 99);
               break;
            case 7:
               menu.addPlainItem(Strings.getString(314), 7);
               break;
            case 101:
               menu.addPlainItem(Strings.getString(56), 101);
               break;
            case 33:
               menu.addPlainItem(Strings.getString(73), 33);
               break;
            case 5:
               addWindowMenu(menu);
               break;
            case 23:
               menu.addPlainItem(Strings.getString(289), 23);
               break;
            case 24:
               menu.addPlainItem(Strings.getString(309), 24);
               break;
            case 25:
               menu.addPlainItem(Strings.getString(307), 25);
               break;
            case 6:
               menu.addPlainItem(Strings.getString(433), 6);
               break;
            case 38:
               menu.addPlainItem(Strings.getString(68), 38);
               break;
            case 35:
               menu.addPlainItem(Strings.getString(299), 35);
               break;
            case 60:
               // This submenu is added only when the platform supports media.
               if (Platform.supportsMedia()) {
                  Menu m9 = menu.addSubmenu(Strings.getString(308), -1);
                  m9.addPlainItem(Strings.getString(303), 61);
                  m9.addPlainItem(Strings.getString(304), 48);
               }
               break;
            case 63:
            // Ids 63 and 32 build the same submenu.
            case 32:
               Menu m8 = menu.addSubmenu(Strings.getString(403), -1);
               m8.addPlainItem(Strings.getString(404), -12);
               m8.addPlainItem(Strings.getString(552), -13);
               m8.addPlainItem(Strings.getString(315), 63);
               break;
            case 84:
               menu.addPlainItem(Strings.getString(317), 84);
               break;
            case 47:
               Menu m6 = menu.addSubmenu(Strings.getString(280), -1);
               m6.addPlainItem(Strings.getString(303), 47);
               m6.addPlainItem(Strings.getString(304), 48);
               break;
            case 86:
               menu.addPlainItem(Strings.getString(320), 86);
               break;
            case 28:
               menu.addPlainItem(Strings.getString(290), 28);
               break;
            case 40:
               Menu m3 = menu.addSubmenu(Strings.getString(471), 40);
               m3.addTextItem(Strings.getString(294), 41);
               m3.addTextItem(Strings.getString(305), 81);
               break;
            case 30:
               Menu sub = menu.addSubmenu(Strings.getString(553), 0);
               sub.addTextItem(Strings.getString(321), 89);
               sub.addTextItem(Strings.getString(296), 91);
               break;
            case 44:
               menu.addPlainItem(Strings.getString(651), 44);
               break;
            case 42:
               // The label depends on whether sync is currently enabled.
               menu.addPlainItem(Strings.getString(isSyncEnabled() ? 558 : 557), 42);
               break;
            case 85:
               menu.addPlainItem(Strings.getString(318), 85);
               break;
            // Unknown ids add nothing.
            default:
               break;
         }
      }
   }

   /**
    * Populates a Menu with submenu entries for each open browser window.
    *
    * @param parentMenu Menu to add window entries to
    */
   public static void addWindowMenu(Menu parentMenu) {

      try {
         Mode bs = WebClient.appContext.getSettings();
         Vector windows = bs.windows;
         if (windows != null && windows.size() != 0) {
            int currentIndex;
            Menu subMenu = parentMenu.addSubmenu(Strings.getString(274), 0);
            // The active window is listed first, and the loop below skips it. When there is no
            // active window (index below 0), nothing is skipped.
            if ((currentIndex = bs.getActiveIndex()) >= 0) {
               addWindowEntry(windows, subMenu, currentIndex);
            }
            for (int i = 0; i < windows.size(); ++i) {
               if (currentIndex == i)
                  continue;
               addWindowEntry(windows, subMenu, i);
            }
            // Command 5 goes at the end of the window submenu, or straight into the parent
            // menu when no windows exist.
            subMenu.addPlainItem(Strings.getString(275), 5);
            return;
         }
         parentMenu.addPlainItem(Strings.getString(275), 5);
      } catch (Exception e) {
      }
   }

   /**
    * Helper to add a single window entry to a submenu based on its data.
    *
    * @param windows    Vector of window data entries
    * @param subMenu    Menu to add the entry to
    * @param windowData Index in the vector to use
    */
   private static void addWindowEntry(Vector windows, Menu subMenu, int windowData) {

      Object[] windowInfo = (Object[]) windows.elementAt(windowData);
      // Window data layout: [0] is the title and [2] the image.
      subMenu.addItem((String) windowInfo[0], 51, (Image) windowInfo[2]);
   }

   /**
    * Reads the current font and layout settings into the cached row height and layout mode.
    */
   private final void readLayoutSettings() {
      {
         // flags is raised only when the font changes after the first read. The initial change
         // from -1 does not count.
         if (currentFont != StreamUtil.defaultMode) {
            if (currentFont != -1) {
               this.flags = 1;
            }
            currentFont = StreamUtil.defaultMode;
         }
         smallFont = StreamUtil.defaultRows;
         // Row height plus a 5 px margin, so a 16 px row gives 21.
         short newWidth = (short) (StreamUtil.rowHeight(currentFont)
               + 5);
         if (newWidth != tabBarRowHeight) {
            tabBarRowHeight = newWidth;
         }
         // Touch devices use 4, or 1 in wide mode. Other devices use 0, or 2 in wide mode.
         layoutMode = Platform.isTouchDevice()
               ? (Settings.wideMode ? (byte) 1 : (byte) 4)
               : (Settings.wideMode ? (byte) 2 : (byte) 0);
      }
   }

   /**
    * Marks the layout dirty so the next pass repositions all screen areas.
    */
   public final void requestRedraw() {
      // Only marks the layout; positions change on the next layoutAll pass.
      dirty = true;
   }

   /**
    * Positions the top bar, bottom bar, alert bar, current tab, popup tab and
    * loading overlay. Skips work if the dirty flag is not set.
    *
    * @param forceRecreate if true, lays out even when not dirty
    */
   private void layoutAll(boolean forceRecreate) {
      if (!dirty && !forceRecreate) {
         return;
      }
      dirty = false;
      int targetY = 0;

      // With barLayout 0 the key handler bar starts below contentHeight instead of at the top.
      if (barLayout == 0) {
         targetY += contentHeight;
      }

      if (keyHandler.state == 0) {
         if (keyHandler.state == 0) {
            keyHandler.reset();
         }
         keyHandler.setX(0);
         keyHandler.setY(targetY);
      }

      if (bottomBar.state == 0) {
         bottomBar.reset();
         bottomBar.setX(0);
         bottomBar.setY(WebClient.appContext.getHeight() - bottomBar.getHeight());
      }

      // Must run after the bottom bar is positioned, because the alert sits 3 px above its top
      // edge.
      if (alertScreen.state == 0) {
         if (Platform.isTouchDevice()) {
            alertScreen.setX(6);
            alertScreen
                  .setY(bottomBar.getY() - (3 + alertScreen.getHeight()));
         } else {
            alertScreen.setX(6);
            alertScreen.setY(bottomBar.getY() - alertScreen.getHeight() - 3);
         }
         alertScreen.reset();
      }

      // The bottom bar is taken out of the content height only in layout modes 0 and 4, the
      // non-wide modes. In wide modes it overlays the content.
      this.viewportHeight = (short) WebClient.appContext.getHeight();
      if ((layoutMode == 0 || layoutMode == 4)
            && bottomBar.state == 0) {
         this.viewportHeight -= bottomBar.getHeight();
      }

      // Layout the active tab
      BrowserTab browserTab = getCurrentTab();
      if (browserTab != null) {
         browserTab.setViewHeight(Math.min(this.canvasWidth, browserTab.contentHeight));
         browserTab.relayout();
      }

      if (hasOpenPages()) {
         final BrowserTab browserWindow = (BrowserTab) pageStack.peek();

         if (browserWindow.kind == 1) {
            // Popup tab above the bottom bar, or centered on touch devices
            browserWindow.setState(4);
            if (Platform.isTouchDevice()) {
               browserWindow.setY((getHeight() - browserWindow.height) / 2);
            } else {
               // On non-touch devices the popup's bottom edge sits 4 px above the bottom bar.
               browserWindow.setY(getHeight() - browserWindow.height - bottomBar.getHeight() - 4);
            }
         } else {
            // Full tab at the top edge
            browserWindow.setState(0);
            browserWindow.setY(0);
         }
         browserWindow.relayout();
      }

      if (isLoadingPage()) {
         KeyUtil loadingDrawer = KeyUtil.getInstance();
         loadingDrawer.overlay.setState(6);
         // Also depends on the bottom bar's Y, so it has to come after the bottom bar is
         // placed.
         loadingDrawer.overlay
               .setY(loadingDrawer.owner.bottomBar
                     .getY() - loadingDrawer.overlay.height - 3);
         loadingDrawer.overlay.relayout();
      }
   }

   /**
    * Opens a new browser tab showing the start page and selects it.
    *
    * @return the newly opened BrowserTab, or null if the tab limit was reached
    */
   public final BrowserTab newStartTab() {
      // Flag 0: the new tab is selected. The limit message is shown if 8 tabs are open.
      return createTab((byte) 1, null, (byte) 0);
   }

   /**
    * Creates a browser tab of the given kind. At the limit of 8 tabs, shows a
    * message (except for kind 2) and returns null unless flag 4 is set, in which
    * case the last tab is reused.
    *
    * @param kind  0 or 3 = cached page, 1 = start page, 2 = the given page
    * @param entry page for kind 2
    * @param flags bit 1: do not select the tab; bit 4: reuse the last tab at the limit
    * @return the tab, or null if the tab limit was reached
    */
   private BrowserTab createTab(byte kind, Page entry, byte flags) {

      getCurrentTab();
      int n = openTabs.size();
      // Tab limit of 8. Kind 2 (addPage) fails without a message, and all other kinds show one
      // with the limit appended.
      if (n >= 8 && !StreamUtil.hasFlag(flags, (byte) 4)) {
         if (kind != 2) {
            String message = Strings.getString(99)
                  + 8;
            pushMenuWithTitle(null, new String[] { message });
         }
         return null;
      }

      BrowserTab window = null;

      // at the limit, reuse the last tab
      if ((n >= 8) && StreamUtil.hasFlag(flags, (byte) 4)) {
         window = (BrowserTab) openTabs.elementAt(n - 1);
         n--;
         selectTab(n);
      } else {
         window = new BrowserTab(this);
         window.leftSoftKey = menuKey; // a browsing tab's left soft key is Menu
         // Any other kind leaves the new tab without a page.
         switch (kind) {
            case 1:
               window.setPage(getStartPage());
               break;
            case 0:
            case 3:
               window.setPage(cachedPage);
               break;
            case 2:
               window.setPage(entry);
               break;
         }

         openTabs.insertElementAt(window, n);
      }

      // Flag bit 1 leaves focus unchanged. On the reuse path the last tab is still selected by
      // the branch above.
      if (!StreamUtil.hasFlag(flags, (byte) 1)) {
         selectTab(n);
      }

      return window;
   }

   /**
    * Appends a fully-prepared BrowserTab into the open-tabs list and
    * switches focus to it.
    *
    * @param window the BrowserTab to open
    */
   public final void addTab(BrowserTab window) {
      int n = openTabs.size();

      // Appends without the 8-tab limit check that createTab applies.
      openTabs.insertElementAt(window, n);
      selectTab(n);
   }

   /**
    * Creates a tab and immediately starts loading the given URL or text in it.
    *
    * @param title URL (or search query) to load in the new tab
    * @return the newly opened BrowserTab
    */
   private BrowserTab createLabeledTab(String title) {
      BrowserTab window = createTab((byte) 0, cachedPage,
            (byte) 0);
      int i = 0;

      // Mode 1 is passed when the text is a URL, otherwise 0.
      if (title != null && StreamUtil.isUrl(title)) {
         i = 1;
      }

      openUrlIn(title, i, 11, window);
      return window;
   }

   /**
    * Opens a new tab on the cached page without selecting it.
    *
    * @return the newly opened BrowserTab, or null if the tab limit was reached
    */
   public final BrowserTab newEmptyTab() {
      // Kind 0 with no page opens the cached page. Flag 1 leaves focus unchanged.
      return createTab((byte) 0, null, (byte) 1);
   }

   /**
    * Opens the link of the current page in a new tab.
    * Returns without opening if no tab could be created.
    *
    * @param flags bit flags passed to createTab
    */
   private void openEntry(byte flags) {

      // get the page from the current view
      BrowserTab browserWindow = getCurrentTab();
      if (browserWindow == null) {
         return;
      } // if
      Page currentPage = browserWindow.getPage();
      if (currentPage == null) {
         return;
      } // if

      // check if a link is present
      byte[] edge = currentPage.getCommandBytes();

      // Returns without opening a tab unless the page has a command of a recognised type.
      if (edge == null || !Page.isCommandType(edge[0])) {

         return;
      }

      if (edge[0] == 14) {
         // Type 14 commands also need a valid decoded value before a tab is opened.
         if (!StreamUtil.isValidValue(Resource.decode(edge, Page.keyTable, 0))) {

            return;
         }
      }

      // open a new tab
      BrowserTab browserWindow2 = createTab((byte) 0, null,
            flags);

      if (browserWindow2 == null) {

         return;
      }

      // The tab is created before the link handler runs. If the handler takes it, nothing more
      // is done here.
      if (currentPage.attachedLink.handle(browserWindow2, edge)) {

         return;
      }

      // Only type 60 loads a URL here. For other types the new tab stays on the cached page.
      switch (edge[0]) {
         case 60: {
            Object[] resp = browser.fetch(false,
                  currentPage, edge, null);
            String url = (String) resp[1];
            int j = 0;
            // Mode 1 is passed when the fetched text is a URL, otherwise 0.
            if (url != null && StreamUtil.isUrl(url)) {
               j = 1;
            } // if
            openUrlIn(url, j, 10,
                  browserWindow2);
         } // case
            break;
      } // switch
   }

   /** Closes a tab that still shows only the waiting page (ext:waiting) and loads nothing. */
   public final void closeWaitingTab(BrowserTab tab) {
      if (tab != null && tab.getPage() == cachedPage && !tab.isBusy()) {
         closeTab(openTabs.indexOf(tab));
      }
   }

   /**
    * Closes the current tab.
    */
   public final void closeCurrentTab() {
      detachTab(getCurrentTab(), true);
   }

   /**
    * Closes the specified tab by index. No-op if index is out of range or only 1 tab exists.
    *
    * @param index the tab index to close
    */
   public final void closeTab(int index) {
      if ((index < 0) || (index >= openTabs.size())) {
         return;
      }
      // The only open tab is never closed.
      if (openTabs.size() == 1) {
         return;
      }

      BrowserTab browserWindow = (BrowserTab) openTabs.elementAt(index);
      detachTab(browserWindow, true);
   }

   /**
    * Removes the specified tab from the tab list.
    *
    * @param browserWindow the tab to close
    */
   private void removeTab(BrowserTab browserWindow) {
      detachTab(browserWindow, true);
   }

   /**
    * Releases a tab's resources and removes it from the tab list,
    * keeping the focus index valid.
    *
    * @param browserWindow tab to detach
    * @param switchActive  if true, select the focused tab after removal
    */
   public final void detachTab(BrowserTab browserWindow, boolean switchActive) {

      // closing a popup tab resets the popup state
      if (hasOpenPages() && pageStack.contains(browserWindow)
            && ((BrowserTab) pageStack.pop()).kind == 1) {
         popupKind = 0;
         backgroundPainted = false;
      }

      // remove from tab list
      int index = openTabs.indexOf(browserWindow);
      if (index != -1) {
         // The last remaining tab is never detached. Returning here also skips the release and
         // the reselect.
         if (openTabs.size() < 2) {
            return;
         }
         openTabs.removeElementAt(index);
         // Keeps focus on the same tab when an earlier one is removed. Example: with 3 tabs and
         // focus 2, removing index 0 gives focus 1, and removing index 2 clamps focus to 1.
         if (index < focusIndex) {
            focusIndex--;
         } else if (focusIndex >= openTabs.size()) {
            focusIndex = (byte) (openTabs.size() - 1);
         }
      }

      // the current view is kept and only marked; other tabs are released
      if (browserWindow == transferTab) {
         if (transferViewState != -1) {
            transferViewState = 1;
         }
      } else {
         if (browserWindow != null) {
            browserWindow.release();
         }
      }

      if (switchActive) {
         selectTab(focusIndex);
      }
   }

   /**
    * Closes every tab except the focused one. No-op if only one tab is open.
    */
   private void closeOtherTabs() {
      if (openTabs.size() <= 1) {
         return;
      }

      // Counting down keeps the unvisited indices stable. Tabs after the focus go first without
      // moving it. Each later removal below the focus decrements focusIndex, so i always stays
      // below it.
      for (int i = openTabs.size() - 1; i >= 0; i--) {
         if (i == focusIndex) {
            continue;
         }
         closeTab(i);
      }
   }

   /**
    * Replaces the focused tab with a fresh tab pointed at the start page,
    * then closes every other tab.
    */
   private void replaceWithNewTab() {
      // closeCurrentTab does nothing when only one tab is open. The empty tab then survives
      // until closeOtherTabs.
      if (getCurrentTab().isEmpty()) {
         closeCurrentTab();
      }

      BrowserTab newTab = new BrowserTab(this);
      newTab.leftSoftKey = menuKey;
      newTab.setPage(getStartPage());

      int index = openTabs.size();
      openTabs.insertElementAt(newTab, index);
      // The new tab must be focused before closeOtherTabs, which keeps only the focused tab.
      selectTab(index);

      closeOtherTabs();
   }

   /**
    * Returns the top popup tab if one is open, else the focused tab.
    *
    * @return the current tab, or null if the focus index is out of range
    */
   public final BrowserTab getCurrentTab() {
      // Popup tabs on pageStack take precedence over the focused tab.
      if (this.hasOpenPages()) {
         return (BrowserTab) pageStack.peek();
      }
      return getTab(focusIndex);
   }

   /**
    * Returns the tab at the specified index. Returns null if out of range.
    *
    * @param index the position in the tab list
    * @return BrowserTab at the given index, or null if index is out of bounds
    */
   public final BrowserTab getTab(int index) {

      if (index >= 0 && index < openTabs.size()) {
         return (BrowserTab) openTabs.elementAt(index);
      }
      return null;
   }

   /**
    * Activates the next tab after the currently focused tab.
    */
   private void selectNextTab() {
      // Any index out of range is ignored by selectTab.
      selectTab(indexOfWindow(1));
   }

   /**
    * Activates the previous tab before the currently focused tab.
    */
   private void selectPreviousTab() {
      selectTab(indexOfWindow(-1));
   }

   /**
    * Activates the tab at the given index, marks the layout dirty, and
    * clears the image cache when several tabs are open.
    *
    * @param index the index of the tab to select
    */
   public final void selectTab(int index) {

      // Out-of-range indices are ignored, which covers indexOfWindow results past either end.
      if (index < 0 || index > openTabs.size() - 1) {
         return;
      }

      focusIndex = (byte) index;
      dirty = true;

      // While a popup is on pageStack, getCurrentTab returns the popup, so the popup is
      // activated rather than the tab at index.
      getCurrentTab().activate();

      // The image cache is cleared only when several tabs are open. Switching within a single
      // tab keeps it.
      if (openTabs.size() > 1) {
         ImageLoader.clearCache();
      }

   }

   // paint loop, toast, key pipeline and clipboard

   public final void handleAction(int id) {
      String data = null;
      Page page = getCurrentTab().getCurrentPage();
      try {
         switch (id) {
            case 0:
               data = page.getUrl();
               break;
            case 1:
               if (!StreamUtil.hasText(data = page.getDescription())) {
                  data = page.buildDisplayTitle();
               }
               if (StreamUtil.isEmpty(data)) {
                  data = page.link;
               }
               break;
            case 4:
               data = InputHandler.getInstance().getSelectedText();
               break;
            case 5: {
               String name = Profiles.getInstance().getName();
               String suffix = Profiles.getInstance().suffix;
               data = new StringBuffer().append(name).append(suffix == null ? "" : suffix).toString();
               break;
            }
            default:
               break;
         }
         // The editor box opens only for ids 2 and 3 with text of at most 2048 characters; its
         // capacity is requested for the text length plus 1024.
         if ((id == 2
               || id == 3)
               && data != null && data.length() <= 2048) {
            if (StreamUtil.isEmpty(data)) {
               showScreen(Strings.getString(66), this);
               return;
            }
            int maxsize = Platform.getInstance().textCapacity(data.length() + 1024);
            TextBox tb = new TextBox(Strings.getString(68), data, maxsize, 0);
            tb.addCommand(new SoftKey(Strings.getString(69), (short) 607));
            tb.addCommand(new SoftKey(Strings.getString(72), (short) 608, 3, 3));
            tb.setCommandListener(this);
            display.setCurrent(tb);
            return;
         }
         // For id 1 a URL that passes isShareable is not copied and ends in message 66 below;
         // all other text goes to addMessage.
         if (id != 1 || !StreamUtil.isUrl(data) || !StreamUtil.isShareable(data)) {
            addMessage(data, this);
            return;
         }
      } catch (Throwable t) {
         // Any failure while gathering the text shows message 66.
         showScreen(Strings.getString(66), this);
         return;
      }
      showScreen(Strings.getString(66), this);
   }

   private void addMessage(String msg, Displayable display1) {
      if (StreamUtil.isEmpty(msg)) {
         showScreen(Strings.getString(66), display1);
         return;
      }
      // Characters counted against the limits exclude InputHandler's reservedLength.
      int count = msg.length() - InputHandler.getInstance().reservedLength;
      if (Platform.isLengthLimited() && count > 2048) {
         showScreen(Strings.getString(121), display1);
         return;
      }
      // All clipboard entries share a 5000-character budget: with 4900 stored, a 150-character
      // entry is refused.
      if (countChars(Settings.clipboard) + count > 5000) {
         showScreen(Strings.getString(380), display1);
         return;
      }
      // The newest entry goes first.
      Settings.clipboard.insertElementAt(msg, 0);
      showScreen(Strings.getString(120), display1);
   }

   /**
    * Counts each entry after StreamUtil.normalize; an empty vector gives 0.
    */
   private static int countChars(Vector messages) {
      int count = 0;
      int msgCount = messages.size();
      for (int i = 0; i < msgCount; i++) {
         count += StreamUtil.normalize((String) messages.elementAt(i)).length();
      }
      return count;
   }

   /**
    * 5000 minus the normalized length of all stored entries.
    */
   public static int remainingChars() {
      return 5000 - countChars(Settings.clipboard);
   }

   public final void render(GfxContext g) {
      frameStart = System.currentTimeMillis();
      firstPaint = false;
      boolean needsCommandBar = false;
      // Flags are taken and cleared before painting, so invalidations raised while painting go
      // to the next frame.
      int flags = this.pendingFlags;
      this.pendingFlags = 0;
      if (!StreamUtil.hasFlag(flags, 512)) {
         // Without bit 512 the frame ORs in the full-repaint mask 0x24007a, which is 2359418 as
         // used elsewhere in this class.
         flags |= 0x24007a;
      }
      boolean refreshed = StreamUtil.hasFlag(flags, 112);
      try {
         // Layout runs before the null-tab check; an early return still reaches endFrame in the
         // finally block.
         layoutAll(false);
         BrowserTab view;
         if ((view = getCurrentTab()) == null) {
            return;
         }
         // With runFlags bit 2 set, the message queue owns the screen and nothing else is
         // painted.
         if (StreamUtil.hasFlag(runFlags, 2)) {
            MessageQueue.getInstance().render(g);
            return;
         }
         if (!hasOpenPages()) {
            if (flags != 0) {
               BrowserTab current = getCurrentTab();
               g.saveClip();
               g.clipRect(0, 0, canvasWidth, viewportHeight);
               int originX = g.translateX;
               int originY = g.translateY;
               // The tab paints with origin 0,0 inside a full-screen clip; the previous
               // origin and clip are restored afterwards.
               g.translate(0, 0);
               current.paint(g, flags);
               g.setOrigin(originX, originY);
               g.restoreClip();
               frameTime = (short) (int) (System.currentTimeMillis() - frameStart);
            }
            needsCommandBar = view.showsBar;
            paintHeader(g);
            paintBody(g);
         }
         if (hasOpenPages()) {
            if (isOverlayMode() && !backgroundPainted && view.parent != null) {
               // the screen under the dialog, drawn again before its background
               paintHeader(g);
               paintBody(g);
               view.parent.paint(g, 112);
               paintFooter(g);
            }
            // State 1 forces the full mask, repaints header, body, content view and footer,
            // and clears backgroundPainted so the overlay background is drawn again below.
            if (view.state == 1) {
               flags = 2359418;
               paintHeader(g);
               paintBody(g);
               if (view.parent != null) {
                  view.parent.reload();
                  view.parent.paint(g, 112);
               }
               paintFooter(g);
               backgroundPainted = false;
            }
            // The overlay background is painted once and kept until a state-1 frame clears the
            // flag; off full screen its height stops above the bottom bar.
            if (isOverlayMode() && !backgroundPainted) {
               int height = getHeight();
               if (!Platform.isFullScreen()) {
                  height -= bottomBar.getBarHeight();
               }
               UrlBarPanel.paintBar(g, 0, getWidth(), height, false);
               backgroundPainted = true;
            }
            view.paint(g, flags);
         }
         UrlBarPanel.getInstance().paint(g, needsCommandBar);
         if (overlay != null) {
            overlay.paint(g);
         }
         Profiles.getInstance().paint(g);
         if (keyMappingScreen != null) {
            keyMappingScreen.paint(g);
         }
         if (!isOverlayMode() || !Platform.isFullScreen()) {
            paintFooter(g);
         }
         BrowserTab current = getCurrentTab();
         if (markers != null && current != null) {
            if (StreamUtil.hasFlag(flags, 64)) {
               markers.paintAll(g);
            } else {
               Page currentPage = current.getCurrentPage();
               for (int s = 0; s < markers.size(); s++) {
                  Marker item2 = markers.get(s);
                  // Marker bounds are page-relative: page origin plus page offset moves them
                  // to screen space for the hit search, and each hit region is shifted back
                  // in place before painting.
                  int offsetX = Page.getOriginX() + currentPage.offsetX;
                  int offsetY = Page.getOriginY() + currentPage.offsetY;
                  Vector childs;
                  if ((childs = findHitRegions(item2.bounds[0] + offsetX, item2.bounds[1] + offsetY,
                        item2.bounds[2], item2.bounds[3])).size() > 0) {
                     for (int it = 0; it < childs.size(); it++) {
                        int[] src = (int[]) childs.elementAt(it);
                        src[1] -= offsetY;
                        src[0] -= offsetX;
                        item2.paintAt(g, src);
                     }
                  }
               }
            }
         }
         // Emptied on every frame, after the markers have been painted.
         hitRegions.removeAllElements();
         Profiles.getInstance().paintForeground(g);
         if (DeviceProfile.isEnabled()) {
            DeviceProfile.getInstance().paint(g);
         }
         g.beginPaint();
         g.setFont(currentFont);
         Menu activeMenu;
         if ((activeMenu = getActiveMenu()) != null && activeMenu.visible) {
            activeMenu.paint(g);
         }
         if (overlayMenu != null && overlayMenu.visible) {
            overlayMenu.paint(g);
         }
         g.endPaint();
         if (isPopupOpen()) {
            Popup popup = Popup.getInstance();
            popup.panel.paint(g, 2359418);
            g.setColor(StreamUtil.toColor(Settings.palette[324]));
            g.drawRect(popup.panel.x - 1, popup.panel.y - 1, popup.panel.width + 2,
                  popup.panel.height + 2, 1);
            g.setColor(StreamUtil.toColor(Settings.palette[428]));
            g.drawLine(popup.panel.x + 1, popup.panel.y,
                  popup.panel.x + popup.panel.width - 2, popup.panel.y);
            g.endPaint();
         }
         // Opening paints at toastOffset, then becomes shown with offset 0. Shown paints at top
         // 0 and, when a timer exists, schedules a RefreshTask for 4000 ms later. Closing
         // paints once more, then clears the state, stops the timer and drops the lines.
         if (toastState != 0) {
            byte state2 = toastState;
            try {
               int left = toastBounds[0];
               int top = this.toastOffset;
               if (state2 == toastShown) {
                  top = 0;
               }
               g.beginPaint();
               g.saveClip();
               int[] pixels = Settings.palette;
               // The clip reaches 5 px below the toast so the line drawn along its bottom
               // edge stays visible.
               g.clipRect(toastBounds[0], toastBounds[1], toastBounds[2], toastBounds[3] + 5);
               int frameTop = top;
               g.fillGradient(pixels, left, top, toastBounds[2], toastBounds[3], 190, 3);
               g.setColor(pixels[194]);
               g.drawLine(left + 1, top + toastBounds[3], left + toastBounds[2] - 2,
                     top + toastBounds[3]);
               g.setColor(pixels[195]);
               g.setFont(smallFont);
               int headerHeight = StreamUtil.getFontHeight(smallFont);
               if (toastLines.length > 1) {
                  // Each line takes the font height plus 2 px: with a 12 px font, three
                  // lines span 42 px.
                  for (int i2 = 0; i2 < toastLines.length; i2++) {
                     g.drawText(new String(toastLines[i2]),
                           left + 2, top, toastBounds[2] - 4, headerHeight + 2, 1, 2, false, 1);
                     top += headerHeight + 2;
                  }
               } else {
                  g.drawText(new String(toastLines[0]),
                        left + 2, top, toastBounds[2] - 4, headerHeight + 2, 2, 2, false, 1);
               }
               drawShadow(g, left, frameTop, toastBounds[2], toastBounds[3] + 1);
               g.endPaint();
               g.restoreClip();
            } catch (Exception e) {
               return;
            } finally {
               // Runs even when painting throws, so the toast state still advances; states
               // other than shown request another full frame to carry the transition on.
               if (state2 != toastShown) {
                  postEvent(2359418);
               }
               if (state2 == toastOpening) {
                  this.toastOffset = 0;
                  toastState = toastShown;
               }
               if (state2 == toastClosing) {
                  toastState = 0;
                  stopPopupTimer();
                  toastLines = null;
               }
               if (state2 == toastShown && refreshTimer != null) {
                  refreshTimer.schedule(new ScreenTimerTask(1, this), 4000L);
               }
            }
         }
         return;
      } catch (OutOfMemoryError oom) {
         freeMemoryIfLow(131072);
         return;
      } catch (Throwable t) {
      } finally {
         endFrame();
         // Only frames whose flags pass hasFlag(flags, 112) update lastFullPaintTime.
         if (refreshed) {
            lastFullPaintTime = System.currentTimeMillis();
         }
      }
   }

   private void endFrame() {
      int dt;
      // keep at least 30 ms between frames while something is going on
      if ((pendingAction != 2 || pendingFlags != 0)
            && (dt = (int) (System.currentTimeMillis() - frameStart)) < 30) {
         // With a key pending or a repaint queued, each frame lasts at least 30 ms: a frame
         // that took 12 ms sleeps 18 ms.
         StreamUtil.sleep(30 - dt);
      }
      // A held key (action 1) is re-dispatched once per frame as a repeat, and a recorded press
      // (action 0) is delivered here after painting; action 2 means nothing is pending.
      if (pendingAction != 2) {
         try {
            if (Profiles.isStandalone()) {
               if (isKeyHeld()) {
                  Profiles.getInstance().handleKey(this.pendingKey, 1);
               }
            } else if (isKeyHeld()) {
               int key = this.pendingKey;
               try {
                  if (!routeToMenu(key, 0)) {
                     handleInput(adjustForLayout(key), key, 1);
                  }
               } catch (Exception exc) {
               }
            } else {
               handleInput(this.pendingKey, this.pendingKey, 0);
            }
            flushFrame();
            return;
         } catch (Throwable t) {
            return;
         }
      }
      flushFrame();
   }

   public final void sendKeyDown(int gameCode, int keyCode) {
      MessageQueue mq = MessageQueue.getInstance();
      mq.enqueue(0, gameCode, keyCode);
   }

   public final void sendKeyUp(int gameCode, int keyCode) {
      MessageQueue mq = MessageQueue.getInstance();
      mq.enqueue(2, gameCode, keyCode);
   }

   public final void sendKeyRepeat(int gameCode, int keyCode) {
      MessageQueue mq = MessageQueue.getInstance();
      mq.enqueue(1, gameCode, keyCode);
   }

   private boolean isKeyHeld() {
      if (pendingAction == 1) {
         return true;
      }
      return false;
   }

   private void setPending(int key, int action) {
      this.pendingKey = key;
      pendingAction = (byte) action;
      pendingCount++;
   }

   /**
    * Feeds action 2, which processKey handles as a release.
    */
   public final void handleKeyRelease(int gameCode) {
      processKey(gameCode, 2);
   }

   /**
    * Feeds action 1, which processKey handles as a repeat.
    */
   public final void handleKeyRepeat(int gameCode) {
      processKey(gameCode, 1);
   }

   /**
    * keyCode is the action: 0 press, 1 repeat, 2 release. Order: tutorial gate, popup,
    * routeToMenu, tutorial widget, shared profile mode, then normal handling; the first that
    * takes the key ends processing.
    */
   private void processKey(int gameCode, int keyCode) {
      if (keyCode == 0) {
         lastPressedKey = gameCode;
         // On a press of a navigation key while the bottom bar is in state 0, up, down and key
         // 8 pick bar modes 0, 2 and 1; finishKey resets the bar on release.
         if (Popup.isNavigationKey(gameCode) && !Settings.hideBottomBar
               && bottomBar != null && bottomBar.state == 0) {
            if (bottomBar.restMode < 0) {
               bottomBar.restMode = bottomBar.mode;
            }
            if (Popup.isUpKey(gameCode)) {
               bottomBar.setMode(0);
            } else if (Popup.isDownKey(gameCode)) {
               bottomBar.setMode(2);
            } else if (gameCode == 8) {
               bottomBar.setMode(1);
            }
            postEvent(8);
         }
         if (Tutorial.keyHintPending && !Profiles.isStandalone() && !hasVisibleMenu()
               && Tutorial.isHintKey(gameCode)) {
            // Each hint is shown once; the cleared flag is persisted through Settings.save.
            Tutorial.keyHintPending = false;
            Settings.save();
            showScreen(Strings.getString(443), (Displayable) null);
         }
         if (Tutorial.digitHintPending && Tutorial.isActive() && Popup.isDigitKey(gameCode)) {
            Tutorial.digitHintPending = false;
            Settings.save();
            showScreen(Strings.getString(442), (Displayable) null);
         }
      }
      try {
         boolean finished;
         if (Tutorial.isEnabled() && !isOverlayMode() && !browser.isLoading()) {
            if (keyCode == 0) {
               StreamUtil.resetInput();
               Settings.resetIdle();
            } else if (keyCode == 2) {
               if (Tutorial.isActive()) {
                  String s1 = Strings.getString(439);
                  if (Tutorial.getStep() == 1) {
                     s1 = StreamUtil.replace(s1, Strings.getString(438), Strings.getString(437));
                  }
                  pushMenuWithTitle(null, new String[]{s1});
               }
            }
            // While the tutorial is enabled and active, every key ends here after its tutorial
            // handling.
            finished = Tutorial.isActive();
         } else {
            finished = false;
         }
         if (finished) {
            finishKey(gameCode, keyCode);
            return;
         }
         if (isPopupOpen()) {
            Popup popup = Popup.getInstance();
            // An open popup swallows all keys; only soft-key releases reach its panel.
            switch (keyCode) {
               case 2:
                  if (Popup.isSoftKey(gameCode)) {
                     popup.panel.handleKey(gameCode, 0, popup.state);
                     popup.canvas.postEvent(2359418);
                  }
                  break;
               default:
                  break;
            }
            finishKey(gameCode, keyCode);
            return;
         }
         if (routeToMenu(gameCode, keyCode)) {
            finishKey(gameCode, keyCode);
            return;
         }
         if (isKeyMappingShown() && !hasVisibleMenu() && !Popup.isSoftKey(gameCode)) {
            keyMappingScreen.keyPressed(gameCode, keyCode);
            finishKey(gameCode, keyCode);
            return;
         }
         if (Profiles.getInstance().sharedMode && (keyCode == 0
               || keyCode == 2 && lastPressedKey == gameCode)) {
            setPending(gameCode, keyCode);
            Profiles.getInstance().handleKey(gameCode, keyCode);
            if (!Profiles.getInstance().sharedMode) {
               lastPressedKey = -1; // the input closed on this press: its release is not the page's
            }
            finishKey(gameCode, keyCode);
            return;
         }
         int key2 = gameCode;
         if (!Profiles.isStandalone() && Platform.mapsFunctionKeys()) {
            switch (gameCode) {
               // With function-key mapping outside standalone mode, 112 and 113 act as key
               // -6.
               case 112:
               case 113:
                  key2 = -6;
                  break;
               default:
                  break;
            }
         }
         int gameCode2 = adjustForLayout(key2);
         if (keyCode == 0) {
            // While a key action is still pending, a new press is only recorded; endFrame
            // delivers it after the frame in progress.
            if (pendingAction != 2) {
               setPending(gameCode2, 0);
            } else {
               handleInput(gameCode2, gameCode, keyCode);
            }
         } else if (keyCode == 1) {
            int key4 = gameCode2;
            // A repeat passes only for key 8, while a menu is active, or for other keys in one
            // case: in standalone mode any key passes; outside it the key must not be in this
            // list and not be a soft key, and on platforms that limit key repeat it must be a
            // digit or a letter. Any other repeat returns here without finishKey.
            if (!(gameCode2 != 8 && !hasVisibleMenu()
                  && (Profiles.isStandalone() || key4 != -2001 && key4 != -2035 && key4 != -2005
                  && key4 != -2004 && key4 != 42 && key4 != -2003 && !Popup.isSoftKey(key4)
                  && (!Platform.limitsKeyRepeat() || Popup.isDigitKey(key4) || Popup.isLetterKey(key4))))) {
               return;
            }
            if (pendingAction != 1) {
               // The first repeat of a hold also requests a full repaint, so render and then
               // endFrame run and keep re-dispatching the held key; later repeats only
               // refresh the pending key.
               setPending(gameCode, 1);
               ((BaseScreen2) this).postEvent(2359418);
            } else {
               setPending(gameCode, 1);
            }
         } else if (keyCode == 2) {
            setPending(gameCode, 2);
            // Key -11 is also passed to the tab as action 1 before the rest of release
            // handling.
            if (gameCode == -11) {
               getCurrentTab().handleKey(gameCode, 1, new int[]{0});
            }
            if (gameCode == 8 || Popup.isSoftKey(gameCode)) {
               // Key 8 released while the message queue owns the screen pauses the queue and
               // returns before finishKey, so the repeater, commandMode and lastPressedKey
               // are left as they are.
               if (gameCode == 8 && StreamUtil.hasFlag(runFlags, 2)) {
                  MessageQueue.pause();
                  MessageQueue.paused = true;
                  return;
               }
               handleInput(gameCode, gameCode, 2);
            }
            MessageQueue.getInstance().update(null, 2);
         }
         finishKey(gameCode, keyCode);
         return;
      } catch (Exception e) {
         return;
      } catch (OutOfMemoryError oom) {
         freeMemoryIfLow(131072);
         return;
      }
   }

   /**
    * Feeds action 0, which processKey handles as a press.
    */
   public final void tapKey(int keyCode) {
      processKey(keyCode, 0);
   }

   private void finishKey(int gameCode, int keyCode) {
      // Release-only cleanup; every path still flushes the frame.
      if (keyCode == 2) {
         KeyRepeater.getInstance().stop();
         this.modeIndex = 0;
         if (Popup.isNavigationKey(gameCode) && !Settings.hideBottomBar
               && bottomBar != null && bottomBar.state == 0) {
            bottomBar.reset();
            postEvent(8);
         }
         lastPressedKey = -99999;
      }
      flushFrame();
   }

   private boolean routeToMenu(int gameCode, int keyCode) {
      // Repeats are never routed here, nor is a release of key 8 while busy.
      if (keyCode != 1 && (keyCode != 2 || gameCode != 8 || !busy)) {
         BrowserTab current;
         if ((current = getCurrentTab()) == null) {
            return false;
         }
         Page ind;
         if ((ind = current.getCurrentPage()) == null) {
            return false;
         }
         // Priority: the tab's current view, then a settled page's key handler, then the active
         // and popup menus unless the input bar is in state 2 with focus 0.
         if (current.overlay != null) {
            return current.overlay.handleKey(gameCode, keyCode);
         }
         if (ind != null && ind.isSettled()) {
            return ind.keyHandler.handleKey(gameCode, keyCode);
         }
         if (hasVisibleMenu() && (alertScreen.state != 2 || alertScreen.focus != 0)) {
            Menu m;
            if ((m = getActiveMenu()) != null && m.handleKey(gameCode, keyCode)) {
               return true;
            }
            Menu popup;
            if ((popup = overlayMenu) != null && popup.handleKey(gameCode, keyCode)) {
               return true;
            }
         }
         return false;
      }
      return false;
   }

   private void handleInput(int gameCode, int keyCode, int keyCode2) {
      int[] flags = {0};
      BrowserTab current = getCurrentTab();
      // a release whose press went to another screen (an alert, a box: closeScreen clears lastPressedKey)
      // or to the inline input is dropped
      if (keyCode2 == 2 && lastPressedKey != gameCode) {
         return;
      }
      // interceptKey gets the first look; while pages are open the tab takes every key.
      if (InputHandler.getInstance().interceptKey(current, keyCode2, gameCode)) {
         return;
      }
      if (isKeyMappingShown() && Popup.isSoftKey(gameCode)) {
         // the key mapping screen's soft keys, on release: OK saves (0), Cancel drops the changes (2)
         if (keyCode2 == 2) {
            handleEvent((byte) -116, (byte) (gameCode == -6 ? 0 : 2), null);
         }
         return;
      }
      if (alertScreen.mode == 4 || Popup.isSoftKey(gameCode) && !hasOpenPages() && !isKeyMappingShown()) {
         runSoftKey(gameCode, keyCode2);
         return;
      }
      if (hasOpenPages()) {
         current.handleKey(gameCode, keyCode2, flags);
         return;
      }
      // Bit 4 of flags[0] steers the chain: set after the global handler it stops there;
      // otherwise the bar, then the input bar or tab handle the key, and bit 4 set by them sends
      // it back through the bar and then the global handler.
      processKeyFlags(gameCode, keyCode2, flags);
      if (!StreamUtil.hasFlag(flags[0], 4)) {
         handleKey(gameCode, keyCode2, flags);
         if (!StreamUtil.hasFlag(flags[0], 4)) {
            if (alertScreen.focus == 0) {
               // Only while the tutorial is active, a raw code from 97 to 122 (ASCII 'a' to
               // 'z') replaces the layout-adjusted code.
               if (Tutorial.isActive() && keyCode >= 97 && keyCode <= 122) {
                  gameCode = keyCode;
               }
               if (alertScreen.state == 2) {
                  alertScreen.handleKey(gameCode, keyCode2, flags);
               }
               current.handlePageKey(gameCode, keyCode2, current.getCurrentPage());
            } else {
               current.handleKey(gameCode, keyCode2, flags);
            }
            if (StreamUtil.hasFlag(flags[0], 4)) {
               handleKey(gameCode, keyCode2, flags);
            }
         }
         if (StreamUtil.hasFlag(flags[0], 4)) {
            processKeyFlags(gameCode, keyCode2, flags);
         }
      }
   }

   /**
    * A soft key released on the canvas, or a key while the menu grid is open (arrows on press,
    * select and soft keys on release): the open grid takes it, else the bar's key runs.
    */
   private void runSoftKey(int key, int action) {
      if (action != (key == 8 || Popup.isSoftKey(key) ? 2 : 0)) {
         return;
      }
      if (alertScreen.mode == 4) {
         processEventInput(key);
      } else {
         SoftKey k = getSoftKey(key == -6 ? 1 : 3);
         if (k != null) {
            runBarKey(k);
         }
      }
      postEvent(2359418);
   }

   /** A soft key of the bottom bar: Menu (-89) opens the menu grid, Close closes the tab, any other id but -1 is an event. */
   private void runBarKey(SoftKey k) {
      if (alertScreen.mode == 4) {
         // a touched soft key of the open menu grid acts as its key: Select or Cancel
         processEventInput(k == getSoftKey(1) ? -6 : -7);
      } else if (k.id == -89) {
         processEventInput(0);
      } else if (k == bookmarkItem2 && startMenu != null) {
         openMenu(startMenu); // the start tab's right key: the switcher between its views (event -124)
      } else if (k == closeKey) {
         closeCurrentTab(); // Close: the right key of a tab that can't go back while other tabs are open
      } else if (Profiles.isReady() && (k == Profiles.get().leftKey || k == Profiles.get().rightKey)) {
         Profiles.get().handle(k == Profiles.get().leftKey ? -6 : -7, 0); // OK and Cancel of the open input
      } else if (k.id != -1) {
         handleEvent((byte) k.id, (byte) -128, k.data);
      }
   }

   // commands of the LCDUI screens

   /**
    * Commands arrive in two passes. A SoftKey is handled by its id in the switch and returns from
    * there. An exception in that pass closes the screen, and the same command is then still
    * matched by identity in the second pass.
    */
   public final void commandAction(Command command, Displayable current) {
      try {
         // Type 1 is Command.SCREEN. An empty-labelled screen command on an ActionForm whose
         // state is not 2 is swapped for that form's defaultCommand before any dispatch.
         if (command.getLabel().length() == 0 && command.getCommandType() == 1 && current instanceof
            ActionForm && ((ActionForm) current).state != 2) {
            command = ((ActionForm) current).defaultCommand;
         }
         if (command instanceof SoftKey) {
            final SoftKey softKey = (SoftKey) command;
            final AppContext context = this;
            switch (softKey.id) {
               case 600: {
                  final int selectedIndex;
                  // With nothing selected, the screen that opened this list is popped and
                  // shown again.
                  if ((selectedIndex = ((List) current).getSelectedIndex()) == -1) {
                     context.display.setCurrent((Displayable) context.navStack.pop());
                     return;
                  }
                  // The list index is used directly on Settings.pendingItems, so the list
                  // rows must stay in the same order as that vector.
                  final String s = (String) Settings.pendingItems.elementAt(selectedIndex);
                  final Displayable previous = (Displayable) context.navStack.pop();
                  // In loading mode the text bypasses the text editors. The flag is cleared
                  // after one use, so the next pick goes to the editor again.
                  if (context.isLoading) {
                     if (Profiles.isEnabled()) {
                        Profiles.get().appendInput(s);
                        Profiles.get().commitInput();
                     } else {
                        context.appendText(s);
                     }
                     context.display.setCurrent(previous);
                     context.isLoading = false;
                     return;
                  }
                  try {
                     if (previous instanceof TextBox) {
                        final TextBox box = (TextBox) previous;
                        // Text that does not fit is refused whole. For example, with a max
                        // size of 100, a current size of 95 and a 6-char text, 6 > 5 and
                        // the message is shown. The box is pushed back because it was
                        // already popped, which keeps the navigation stack balanced.
                        if (s.length() > box.getMaxSize() - box.size()) {
                           context.showScreen(Strings.get(122), null);
                           context.navStack.push(box);
                           return;
                        }
                        try {
                           // Inserting at the caret can throw on some implementations, so
                           // the text is then appended at the end instead.
                           box.insert(s, box.getCaretPosition());
                        } catch (Exception ex) {
                           box.setString(box.getString() + s);
                        }
                     } else if (previous instanceof Form) {
                        final Form form = (Form) previous;
                        // the text goes into the first text field of the form
                        for (int i = 0; i < form.size(); i++) {
                           final Item item = form.get(i);
                           if (item instanceof TextField) {
                              final TextField field = (TextField) item;
                              if (s.length() > field.getMaxSize() - field.size()) {
                                 context.showScreen(Strings.get(122), null);
                                 context.navStack.push(form);
                                 return;
                              }
                              try {
                                 field.insert(s, field.getCaretPosition());
                              } catch (Exception ex) {
                                 field.setString(field.getString() + s);
                              }
                              // Only the first TextField gets the text. A form without
                              // one is still shown again, unchanged.
                              break;
                           }
                        }
                     }
                  } catch (Exception ex) {
                     // Any failure while inserting shows the about screen, and the popped
                     // editor is not restored.
                     context.showAbout();
                     return;
                  }
                  context.display.setCurrent(previous);
                  return;
               }
               case 608:
                  context.closeScreen();
                  return;
               case 800: {
                  final TextBox textBox4 = (TextBox) current;
                  final String string2;
                  // An empty number never triggers a call request.
                  if ((string2 = textBox4.getString()) == null || string2.length() == 0) {
                     context.showAbout();
                     return;
                  }
                  context.closeScreen();
                  context.platformRequest("tel:" + string2);
                  return;
               }
               case 604: {
                  final int selectedIndex;
                  if ((selectedIndex = ((List) current).getSelectedIndex()) == -1) {
                     context.showScreen(Strings.get(67), null);
                     return;
                  }
                  // The list is pushed so that 605 or 606 can pop back to it from the edit
                  // box.
                  context.navStack.push(current);
                  final String s = (String) Settings.pendingItems.elementAt(selectedIndex);
                  final int maxSize = Platform.getInstance().maxTextSize(s.length() + 512);
                  final TextBox editBox;
                  (editBox = new TextBox("[" + selectedIndex + "]", s, maxSize, 0)).addCommand(new SoftKey(Strings.get(69), (short) 605));
                  editBox.addCommand(new SoftKey(Strings.get(72),
                                                           (short) 606, 3, 3));
                  editBox.setCommandListener(context);
                  context.display.setCurrent(editBox);
                  return;
               }
               case 605: {
                  final String title = (current = (TextBox) current).getTitle();
                  final String string3 = ((TextBox) current).getString();
                  // For example, the title "[3]" gives substring(1, 2) = "3". Changing the
                  // title format breaks this parse.
                  final int index = Integer.parseInt(title.substring(1, title.length() - 1));
                  final List list = (List) context.navStack.pop();
                  // A blank edit deletes the entry from both the vector and the list, so the
                  // indices stay aligned.
                  if (StreamUtil.isBlank(string3)) {
                     Settings.pendingItems.removeElementAt(index);
                     list.delete(index);
                  } else {
                     Settings.pendingItems.setElementAt(string3, index);
                     // The list row shows at most 100 chars. A 150-char entry is stored in
                     // full but shows only its first 100.
                     if (string3.length() > 100) {
                        list.set(index, string3.substring(0, 100),
                                           null);
                     } else {
                        list.set(index, string3, null);
                     }
                  }
                  context.display.setCurrent(list);
                  return;
               }
               case 606: {
                  context.display.setCurrent((List) context.navStack.pop());
                  return;
               }
               case 601: {
                  final int index = ((List) current).getSelectedIndex();
                  if (index != -1) {
                     // The vector and the list are changed together so that later indices
                     // still match.
                     Settings.pendingItems.removeElementAt(index);
                     ((List) current).delete(index);
                  }
                  return;
               }
               case 602: {
                  if (!Settings.pendingItems.isEmpty()) {
                     // The list is pushed before the confirm dialog. clearAllCommand later
                     // pops it and discards it.
                     context.navStack.push((List) current);
                     StreamUtil.showConfirm(context.display,
                                               Strings.get(134), current,
                                               0, 0,
                        context.clearAllCommand);
                  }
                  return;
               }
               case 603: {
                  context.display.setCurrent((Displayable) context.navStack.pop());
                  return;
               }
               case 700: {
                  final int index = ((List) current).getSelectedIndex();
                  if (index != -1) {
                     // The history list index maps onto Settings.historyContent in the same
                     // order.
                     final String txt = (String)
                        Settings.historyContent.elementAt(index);
                     // This pops the TextBox that was pushed by addCommand before the list
                     // opened, and fills it with the chosen text.
                     final TextBox textBox7 = (TextBox)
                        context.navStack.pop();
                     textBox7.setString(txt);
                     context.display.setCurrent(
                                                       textBox7);
                     return;
                  }
                  return;
               }
               case 900: {
                  final int index = ((List) current).getSelectedIndex();
                  if (index != -1) {
                     final String txt2 = (String)
                        Settings.bookmarkContent.elementAt(index);
                     // This is the same pop as for history, but it takes the text from
                     // Settings.bookmarkContent.
                     final TextBox textBox6 = (TextBox)
                        context.navStack.pop();
                     textBox6.setString(txt2);
                     context.display.setCurrent(
                                                       textBox6);
                     return;
                  }
                  return;
               }
               case 607:
                  context.addMessage(
                                    ((TextBox) (current)).getString(),
                                    context);
                  return;

               // Unknown SoftKey ids are ignored and never reach the identity checks below.
               default:
                  if (current == this) {
                     runBarKey(softKey);
                  }
                  return;
            }
         }
      } catch (Exception ex3) {
         closeScreen();
      }
      try {
         popScreen: {
            if (current instanceof TextBox) {
               final TextBox box = (TextBox) current;
               final String string4 = box.getString();
               if (command == this.downloadOkCommand) {
                  // A blank text closes only the screen. A non-blank one also starts the
                  // download and closes the current tab.
                  if (string4 != null && string4.trim().length() > 0) {
                     startDownload(string4);
                     closeCurrentTab();
                  }
                  closeScreen();
                  return;
               } else if (command == this.enterTextCommand) {
                  getCurrentTab().getPage().enterText(string4.toCharArray());
                  closeScreen();
               } else if (command == this.submitInputCommand) {
                  // When the browser state is enabled, mode 3 clears the pending input
                  // before submitting. Otherwise the mode picks the target: 2 sends, 3
                  // queries, 0 appends, and 1 goes to the callback target only if one is
                  // set.
                  if (Profiles.isEnabled()) {
                     if (Profiles.get().kind == 3) {
                        Profiles.get().inputText = "";
                     }
                     Profiles.get().submit(string4);
                  } else if (Profiles.get().kind == 2) {
                     if (Profiles.useAlternate) {
                        UrlBarPanel.getInstance().show(true,
                           (byte) 0, string4);
                     } else {
                        UrlBarPanel.getInstance().go(string4, 0);
                     }
                  } else if (Profiles.get().kind == 3) {
                     UrlBarPanel.getInstance().show(true,
                        (byte) 1, string4);
                  } else if (Profiles.get().kind == 0) {
                     appendText(string4);
                  } else if (Profiles.get().kind == 1 && callbackTarget != null) {
                     callbackTarget.onResult(true, string4);
                  }
                  closeScreen();
               } else if (command == this.goCommand) {
                  // A blank text keeps the box open behind the message and sends nothing.
                  if (StreamUtil.isBlank(string4)) {
                     showScreen(Strings.get(554),
                                       null);
                     return;
                  }
                  if (Profiles.get().kind == 2) {
                     if (Profiles.isEnabled()) {
                        UrlBarPanel.getInstance().close();
                     }
                     UrlBarPanel.getInstance().go(string4, 0);
                  }
                  closeScreen();
               } else if (command == this.confirmCommand) {
                  // Blank input is refused the same way. Only non-blank text is recorded.
                  if (StreamUtil.isBlank(string4)) {
                     showScreen(Strings.get(556), null);
                     return;
                  }
                  if (Profiles.isEnabled() && Profiles.get().kind == 3) {
                     UrlBarPanel.getInstance().close();
                  }
                  searchFor(string4);
                  closeScreen();
               } else if (command == this.closeScreenCommand || command == closeCommand) {
                  closeScreen();
               } else if (command == this.clearCommand) {
                  box.setString("");
               } else if (command == this.clipboardCommand || command == this.cancelCommand) {
                  // The box is pushed so that returnCommand or okReturnCommand can bring
                  // it back through the pop at the end.
                  navStack.push(current);
                  showPageList();
               } else if (command == this.addCommand) {
                  navStack.push(display.getCurrent());
                  // Only modes 2 and 3 open a list. In other modes the box stays pushed
                  // without a new screen.
                  if (Profiles.get().kind == 2) {
                     showBookmarks();
                  } else if (Profiles.get().kind == 3) {
                     showHistory();
                  }
               } else if (command == this.copyCommand) {
                  String s = null;
                  // password boxes (TextField.PASSWORD) are not copied
                  if ((box.getConstraints() & 0x10000) == 0) {
                     s = box.getString();
                  } else {
                     s = "";
                  }
                  addMessage(s, null);
               } else if (command == this.stopCommand) {
                  Profiles.get().clear();
                  closeScreen();
                  getCurrentTab().getPage().view.update();
               }
               // Every TextBox command that does not return early ends with this same redraw.
               postEvent(2359418);
               return;
            }
            if (current instanceof List) {
               if (command != this.closeScreenCommand && command != closeCommand) {
                  if (command == this.homeCommand) {
                     ((List) current).getSelectedFlags(Settings.menuItems);
                     applyReset(Settings.menuItems);
                  } else if (command == this.backCommand6) {
                     handleListChoice(((List) current).getSelectedIndex());
                  } else if (command == this.backCommand7) {
                     handleMenuChoice(((List) current).getSelectedIndex());
                  }
               } else {
                  // Closing a list empties the whole navigation stack, so no stale screens
                  // remain to return to.
                  if (navStack != null) {
                     navStack.removeAllElements();
                  }
                  closeScreen();
               }
               postEvent(2359418);
               return;
            }
            if (command == this.closeScreenCommand || command == closeCommand) {
               closeScreen();
               return;
            }
            if (command == this.clearAllCommand) {
               Settings.pendingItems.removeAllElements();
               // This shows the main canvas first, then drops the list pushed by 602.
               display.setCurrent(this);
               navStack.pop();
               return;
            }
            // On screens that are neither boxes nor lists, only the two return commands pop
            // back. Other commands are ignored.
            if (command == okReturnCommand || command == returnCommand) break popScreen;
            return;
         }
         // An empty stack makes pop throw EmptyStackException. The catch below then closes the
         // screen instead.
         display.setCurrent((Displayable) navStack.pop());
         return;
      } catch (Exception ex4) {
         closeScreen();
      }
   }

   /**
    * Returns to the main canvas. It resets lastPressedKey to -1, refreshes the layout and the current
    * tab, counts one more access on the current page, then redraws.
    */
   public final void closeScreen()
   {
      lastPressedKey = -1;
      display.setCurrent(this);
      refreshLayout();
      BrowserTab currentView = getCurrentTab();
      // There may be no current tab or page, so both are checked before use.
      if(currentView != null)
      {
        currentView.refresh();
        Page currentPage = currentView.getPage();
        if(currentPage != null)
        {
           currentPage.accessCount++;
        }
      }
      postEvent(2359418);
   }

   /**
    * This forwards a single event to handleEvent with -128 and null for the other two arguments.
    */
   public final void notifyEvent(byte newEvent) {
      handleEvent(newEvent, (byte)-128, (Object) null);
   }

   // the central event dispatcher and settings

   // Runs the action bound to the given command code.
   public final void handleEvent(byte cmd, byte arg, Object data) {
      // Negative and positive command codes share this one switch. Unknown codes, and -102, -101
      // and 97, return without doing anything.
      switch(cmd) {
      case -127:
         // When showQuitDialog returns true, nothing else runs on this call. The flags, pending
         // page and quit only happen on a call where it returns false.
         if(this.showQuitDialog()) {
            return;
         }

         this.applyBrowsingFlags();
         this.closeDialog();
         this.quitApp();
         return;
      case -126:
         Profiles.getInstance().setSavedByte(arg);
         return;
      case -124:
         // the switcher's items carry initItems' order (navigation, downloads, favorites); sortItems put favorites second
         arg = (byte) (arg == 0 ? 0 : 3 - arg);
         this.getCurrentTab().applyToItem(this.getCurrentTab().currentItem(), arg);
         return;
      case -122: {
         byte index = getSavedByte();
         TransferScreen.instance.performAction(index);
         return;
      }
      case -121: {
         BrowserTab tab;
         // A tab of kind 1 forwards the selection to its parent tab. In that case the index comes
         // from the saved int and the incoming arg is ignored.
         if((tab = this.getCurrentTab()).kind == 1) {
            tab = tab.parent;
            arg = getSavedByte();
         }

         tab.overlay.handleAction(arg);
         return;
      }
      case -120: {
         // The saved object must be an Object[] holding a Byte command code at [0] and its payload
         // at [1].
         Object[] saved = (Object[])getSavedObject();
         this.sendMessage(((Byte)saved[0]).byteValue(), saved[1]);
         return;
      }
      case -116:
         if(this.keyMappingScreen != null) {
            this.keyMappingScreen.handleKey(arg);
            return;
         }

         return;
      case -109:
         this.buildAdvancedMenu();
         return;
      case -108:
         this.buildHelpMenu();
         return;
      case -104:
         this.restoreView();
         return;
      case -103:
         this.showKeyMappingScreen();
         return;
      case -102:
         return;
      case -101:
         return;
      case -100:
         if(!this.getCurrentTab().isBusy()) {
            this.buildOptionsMenu();
            return;
         }

         return;
      case -99:
         TransferScreen.instance.submitRename();
         this.closeDialog();
         return;
      case -98: {
         String[] names;
         // A null name list skips the download handling, but the current tab is still closed.
         if((names = (String[])data) != null) {
            this.handleDownloadCommand(this.getCurrentTab(), names, (byte)1);
         }

         this.closeCurrentTab();
         return;
      }
      case -94:
         this.dispatchEvent(arg, data);
         return;
      case -93:
         this.getCurrentTab().navigate(-2020, 0, (Page)null);
         return;
      case -77:
         this.quitConfirmed();
         return;
      case -56:
         // The current tab is closed only while it is busy. The loading screen in mode 3 is shown
         // either way.
         if(this.getCurrentTab().isBusy()) {
            this.closeCurrentTab();
         }

         this.webClient.activeScreen = new LoadingScreen(this.webClient, 3);
         this.display.setCurrent(this.webClient.activeScreen);
         return;
      case -55:
         this.browser.applyState(true);
         return;
      case -54:
         this.closeCurrentTab();
         this.updateScreen();
         return;
      case -53:
      case -52: {
         BrowserTab tab;
         Page factory = (tab = this.getCurrentTab()).currentPage().content;
         // -52 takes the page's primary action and -53 its secondary one.
         String url = (String)(cmd == -52?factory.primaryAction:factory.secondaryAction).value;
         // The tab is removed for every URL except "ext:close_window". The URL is still passed to
         // openUrl in both cases.
         if(!"ext:close_window".equals(url)) {
            this.removeTab(tab);
         }

         this.openUrl(url);
         this.updateScreen();
         return;
      }
      case -35:
         DeviceInfo.getInstance().reset();
         return;
      case -25:
         this.closeCurrentTab();
         this.openUrl(new StringBuffer().append("ext:CC02:ext:wo:").append(Settings.sessionUrl).toString());
         return;
      case -24:
         this.closeCurrentTab();
         return;
      case -23:
         this.closeCurrentTab();
         this.openUrl((String)data);
         return;
      case -22:
      case -21: {
         Object[] args;
         // data must be an Object[] holding a Page at [0] and a TransferScreen at [1]. Each entry
         // is an Object[] whose [2] is an int[] flag.
         Page page = (Page)(args = (Object[])data)[0];
         TransferScreen screen = (TransferScreen)args[1];
         Vector entries = page.entries;
         boolean checked = false;

         // checked ends as the flag of the last entry, or false when the page has no entries.
         for(int position = 0; position < entries.size(); ++position) {
            checked = ((int[])((Object[])entries.elementAt(position))[2])[0] != 0;
         }

         // -22 deletes the selection and -21 clears all.
         if(cmd == -22) {
            screen.deleteSelected(checked);
         } else {
            screen.clearTab(checked);
         }

         this.closeCurrentTab();
         return;
      }
      case -20:
         Settings.enter(true);
         this.closeCurrentTab();
         return;
      case -13:
         Settings.selectMode(1);
         return;
      case -12:
         Settings.selectMode(0);
         return;
      case 1:
         this.goStartPage();
         return;
      case 2:
         if(!this.getCurrentTab().isBusy()) {
            this.showAddressBar();
            return;
         }

         return;
      case 4:
         this.openFavorites();
         return;
      case 5:
         if(!this.getCurrentTab().isBusy()) {
            this.showSearchBar();
            return;
         }

         return;
      case 6:
         this.showMenu();
         return;
      case 7:
         this.openHelp();
         return;
      case 8:
         this.openHistory();
         return;
      case 11:
         if(this.getCurrentTab().hasPendingAction()) {
            this.getCurrentTab().runPendingAction();
            return;
         }

         this.stopLoadingPage();
         return;
      case 12:
         this.getCurrentTab().refreshContent();
         return;
      case 13:
         this.bookmarkCurrentPage();
         return;
      case 14:
         this.reloadCurrent();
         return;
      case 15:
         this.useTheme(data);
         return;
      case 16:
         if(this.confirmDeleteTheme()) {
            setSavedObject(data);
            return;
         }

         this.applyDecodedMessage(getSavedObject());
         this.closeDialog();
         return;
      case 17:
         this.openUrl(Strings.get(529));
         return;
      case 18:
         this.showHelpPage();
         return;
      case 21:
         // Tab stepping needs more than one pending item. With one or none, the code does nothing.
         if(this.openTabs.size() > 1) {
            this.navigateBack();
            return;
         }

         return;
      case 22:
         if(this.openTabs.size() > 1) {
            this.navigateForward();
            return;
         }

         return;
      case 23:
         if(!this.getCurrentTab().isBusy()) {
            this.showStartScreen();
            return;
         }

         return;
      case 24:
         this.closeCurrentView();
         return;
      case 25:
         if(!this.getCurrentTab().isBusy()) {
            this.reloadDisplay();
            return;
         }

         return;
      case 26: {
         // OK of the clear-data list (buildSettings): its boxes, named by their row, become the
         // choices of applyReset.
         String[][] ticks = this.getCurrentTab().getPage().getFormValues();
         for (int i = 0; i < Settings.selectionFlags.length; i++) {
            Settings.selectionFlags[i] = PageFactory.lookup(ticks[0], ticks[1], String.valueOf(i)).length() > 0;
         }
         this.closeCurrentView();
         this.applyReset(Settings.selectionFlags);
         return;
      }
      case 28:
         this.openSecondaryEntry();
         return;
      case 29:
         this.openDefaultEntry();
         return;
      case 33:
         if(!this.getCurrentTab().isBusy()) {
            this.showAttributes();
            return;
         }

         return;
      case 34:
         buildSettings();
         return;
      case 35: {
         this.callbackTarget = new CommandTarget(this.getCurrentTab().currentPage());
         boolean supported = Platform.isSupported();
         // In debug builds the profile must also be ready before start is called with supported
         // set.
         if(Platform.isDebug()) {
            supported = supported && Profiles.isReady();
         }

         this.callbackTarget.start(supported, null);
         return;
      }
      case 36:
         this.showZoomMenu();
         return;
      case 37:
         this.buildMainMenu();
         return;
      case 38:
         this.showPageListAt(1);
         return;
      case 41:
         this.openSmsForm(data);
         return;
      case 42:
         this.toggleSyncMode();
         return;
      case 43:
         this.handleSendRequest((Object[])data);
         return;
      case 44:
         this.openDownloadList();
         return;
      case 45:
         if(!this.getCurrentTab().isBusy()) {
            this.openDownloadManager();
            return;
         }

         return;
      case 46:
         if(this.confirmReloadSettings()) {
            return;
         }

         this.reloadState(false);
         this.closeDialog();
         return;
      case 47:
         this.downloadCurrentLink();
         return;
      case 48:
         this.sendSaveToRequest();
         return;
      case 50:
         this.handleDownloadCommand(this.getCurrentTab(), (String[])data, (byte)0);
         return;
      case 51: {
         String label = (String)((Object[])data)[1];
         this.getSettings().label = label;
         this.searchFor(this.getDefaultSearchText());
         return;
      }
      case 52:
         if(this.confirmRestoreDefaults()) {
            return;
         }

         this.closeDialog();
         this.reloadState(true);
         return;
      case 53:
         this.nextTheme();
         return;
      case 54:
         this.checkForUpdates(0);
         return;
      case 55:
         this.display.setCurrent(null);
         return;
      case 56:
         this.setDisplayMode(2);
         return;
      case 57:
         this.setDisplayMode(1);
         return;
      case 58:
         this.setDisplayMode(0);
         return;
      case 61:
         // Menu offers 61 on a focused link: the link is downloaded, as item 47 does, not the page
         if (this.getCurrentTab().currentPage().getLinkUrl() != null) {
            this.downloadCurrentLink();
            return;
         }
         this.downloadCurrentPage();
         return;
      case 62:
         this.stopLoadingPage();
         return;
      case 63:
         this.sharePageBySms();
         return;
      case 64:
         this.savePage();
         return;
      case 66:
         if(StreamUtil.isSet(Settings.sessionUrl)) {
            this.openUrl(Settings.sessionUrl);
            return;
         }

         return;
      case 67:
         this.applyDefaultTheme(0);
         return;
      case 68:
         this.applyDefaultTheme(1);
         return;
      case 71:
         this.pushListScreen(0, 1);
         return;
      case 74:
         if(this.showUrlDialog()) {
            return;
         }

         TransferScreen.instance.addTask((TransferTask)data);
         this.closeDialog();
         return;
      case 81:
         this.showUrlInput2();
         return;
      case 82:
         this.openEntry((byte)1);
         return;
      case 83:
         this.moveSelectedBookmarkDown();
         return;
      case 84:
         this.deleteSelectedBookmark();
         return;
      case 85:
         this.disableSelectedBookmark();
         return;
      case 86:
         this.removeSelectedBookmark();
         return;
      case 87:
         this.enableSelectedBookmark();
         return;
      case 88:
         this.showTabMenu(true);
         return;
      case 89:
         this.toggleNotifications();
         return;
      case 91:
         this.handleAction(1);
         return;
      case 94:
         this.handleAction(4);
         return;
      case 95:
         this.closeCurrentTab();
         if(StreamUtil.isSet(Settings.startUrl)) {
            this.openUrl(Settings.startUrl);
            return;
         }

         return;
      case 96:
         DialogManager.getInstance().show();
         return;
      case 97:
         return;
      case 98:
         this.selectTab(arg);
         return;
      case 99:
         this.resetAll();
         return;
      case 100:
         this.applySettings(data);
         return;
      case 101:
         Settings.clearCache();
         return;
      case 102:
         this.refreshMenu();
         this.updateScreen();
         return;
      case 103:
         startDownloadSave();
         return;
      case 105:
         this.saveFileToDisk();
         return;
      case 106:
         this.showUrlInput();
         return;
      case 107: {
         // The page is read before closeCurrentTab, so the flag 3 check applies to the page being
         // closed.
         Page page = this.getCurrentTab().currentPage();
         this.closeCurrentTab();
         if(!page.hasFlag(3)) {
            Page current;
            (current = this.getCurrentTab().currentPage()).selectedEntry = FileBrowser.entryIndex;
            // The page under it reopens its content at FileBrowser.entryIndex in mode 2.
            current.content.open(current.location, current.selectedEntry, 2);
            return;
         }

         return;
      }
      case 108:
         this.startPageSave();
         return;
      case 109:
         FileBrowser.nextEntry();
         return;
      case 110:
         this.closeCurrentTab();
         // The full path is the current directory followed by the selected entry name. The two
         // strings are joined with no separator added.
         FileBrowser.chooseUploadFile(new StringBuffer().append(FileBrowser.currentPath).append(FileBrowser.entryNames[FileBrowser.entryIndex]).toString());
         return;
      case 111:
         // Codes 111 to 115 match the showZoomMenu items: 115 sets zoom 0 (100%), 111 sets 1
         // (300%), 112 sets 2 (500%), and 113 and 114 set 3 and 4.
         this.setZoom(1);
         return;
      case 112:
         this.setZoom(2);
         return;
      case 113:
         this.setZoom(3);
         return;
      case 114:
         this.setZoom(4);
         return;
      case 115:
         this.setZoom(0);
         return;
      case 116:
         this.buildSettingsMenu();
         return;
      case 117:
         this.buildSpeedMenu();
         return;
      case 118:
         this.buildLanguageMenu();
         return;
      case 119:
         this.buildDisplayMenu();
         return;
      case 120:
         this.showShortcutMenu(this.getCurrentTab());
         return;
      case 121:
         this.applyPageResult(data);
         this.closeCurrentTab();
         return;
      case 122:
         this.getCurrentTab().currentPage().resetState();
         this.updateScreen();
         return;
      case 123:
         if(this.getCurrentTab().hasContent()) {
            this.toggleViewMode();
            return;
         }

         return;
      case 124:
         if(this.getCurrentTab().hasContent()) {
            this.toggleMode();
            return;
         }

         return;
      case 125:
         FileBrowser.previousEntry();
         return;
      case 127:
         this.replaceWithNewTab();
         return;
      default:
         return;
      }
   }

   private void toggleSyncMode() {
      // Only 0 counts as off. Any other value, including one that differs from syncOnValue, takes
      // the else branch and is reset to 0.
      if(Settings.syncMode == 0) {
         Settings.syncMode = Settings.syncOnValue;
         Settings.save();
         SettingsStore.getInstance().save();
         this.showScreen(Strings.get(559), (Displayable)null);
      } else {
         Settings.syncMode = 0;
         Settings.save();
         SettingsStore.getInstance().reset();
         this.pushMenuWithCode(new String[]{Strings.get(560)}, (byte)127);
      }
   }

   public static boolean isSyncEnabled() {
      return Settings.syncMode == Settings.syncOnValue;
   }

   private void toggleNotifications() {
      // The message is chosen from the state before the toggle: 141 while enabled, 142 while
      // disabled.
      this.showScreen(Strings.get(DialogManager.getInstance().enabled?141:142), (Displayable)null);
      DialogManager.getInstance().toggle();
   }

   private void enableSelectedBookmark() {
      int bookmarkIndex;
      // findIndex returns -1 when the current page is not a bookmark entry. The same guard in the
      // next four methods makes each a no-op then.
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().setEnabled(bookmarkIndex, 1);
      }

   }

   private void removeSelectedBookmark() {
      int bookmarkIndex;
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().removeAt(bookmarkIndex);
      }

   }

   private void disableSelectedBookmark() {
      int bookmarkIndex;
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().setEnabled(bookmarkIndex, 0);
      }

   }

   private void deleteSelectedBookmark() {
      int bookmarkIndex;
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().deleteAt(bookmarkIndex);
      }

   }

   private void moveSelectedBookmarkDown() {
      int bookmarkIndex;
      if((bookmarkIndex = DeviceInfo.findIndex(this.getCurrentTab().currentPage())) != -1) {
         DeviceInfo.getInstance().moveDown(bookmarkIndex);
      }

   }

   private void applyPageResult(Object data) {
      Object[] result;
      // Null data does nothing. Layout: [0] is the request array, [1] holds the task arguments,
      // [2] is an optional string and [3] is stored into request[0].
      if((result = (Object[])data) != null) {
         Object[] request;
         (request = (Object[])result[0])[0] = result[3];
         if(result.length > 2 && result[2] != null) {
            // The extra string is appended to the list at request[13], and that slot is then
            // cleared.
            PageFactory.appendEntry((Object[])request[13], (String)result[2]);
            request[13] = null;
         }

         // The task starts only when the value copied from result[3] is set.
         if(StreamUtil.isSet((String)request[0])) {
            this.startTask(request, (Object[])result[1]);
         }
      }

   }

   private void applyDecodedMessage(Object data) {
      // data must be a String. The locale string is set before Settings.reloadAll so that the
      // reload sees it.
      Strings.setLocaleString(StreamUtil.toKey((String)data));
      Settings.reloadAll();
      ((BaseScreen2)this).postEvent(2359418);
   }

   private void openSecondaryEntry() {
      this.openEntry((byte)1);
      ((BaseScreen2)this).postEvent(2359418);
   }

   private void applySettings(Object data) {
      BrowserTab tab = this.getCurrentTab();
      // Null data means the settings come from the current tab's page.
      Page page = data == null?tab.currentPage():(Page)data;
      boolean reloadPage = false;
      if(page != null) {
         // values[0] holds the keys and values[1] the matching values at the same index. Checkbox
         // keys read an empty string as off.
         String[][] values = page.content.getValues();
         boolean tabsChanged = false;

         for(int index = 0; index < values[0].length; ++index) {
            if("1".equals(values[0][index])) {
               byte parsed;
               // Only a real change to key 1 sets needsReload and triggers reloadCurrent at the
               // end. Rewriting the same value does neither.
               if((parsed = Byte.parseByte(values[1][index])) != Settings.pref1) {
                  Settings.needsReload = true;
                  reloadPage = true;
                  Settings.pref1 = parsed;
               }
            } else if("3".equals(values[0][index])) {
               // lastNonZeroPref3 keeps the last non-zero choice, so setting 0 does not overwrite
               // it.
               if(Byte.parseByte(values[1][index]) != 0 && Settings.lastNonZeroPref3 != Byte.parseByte(values[1][index])) {
                  Settings.lastNonZeroPref3 = Byte.parseByte(values[1][index]);
               }

               Settings.pref3 = Byte.parseByte(values[1][index]);
            } else if("12".equals(values[0][index])) {
               Settings.pref12 = Byte.parseByte(values[1][index]);
            } else if("13".equals(values[0][index])) {
               Settings.pref13 = Byte.parseByte(values[1][index]);
            } else if("2".equals(values[0][index])) {
               Settings.pref2 = Byte.parseByte(values[1][index]);
            } else if("21".equals(values[0][index])) {
               if("".equals(values[1][index])) {
                  Settings.setOptionAlt(0);
               } else {
                  Settings.setOption(0);
               }
            } else if("22".equals(values[0][index])) {
               if("".equals(values[1][index])) {
                  Settings.setOptionAlt(1);
               } else {
                  Settings.setOption(1);
               }
            } else if("23".equals(values[0][index])) {
               Settings.pref23 = (byte)(values[1][index].equals("")?0:1);
            } else if("39".equals(values[0][index])) {
               Settings.pref39 = (byte)(values[1][index].equals("")?0:1);
            } else if("24".equals(values[0][index])) {
               Settings.pref24 = !values[1][index].equals("");
            } else if("6".equals(values[0][index])) {
               Settings.pref6 = !values[1][index].equals("");
            } else if("7".equals(values[0][index])) {
               Settings.pref7 = (byte)(values[1][index].equals("")?0:1);
            } else if("ext:bh_bt".equals(values[0][index])) {
               Settings.prefBhBt = Byte.parseByte(values[1][index]);
            } else if("14".equals(values[0][index])) {
               // The stored value is one more than the submitted index, for example "0" becomes 1.
               Settings.pref14 = (byte)(Byte.parseByte(values[1][index]) + 1);
            } else if("12".equals(values[0][index])) {
               Settings.pref12 = Byte.parseByte(values[1][index]);
            } else if("20".equals(values[0][index])) {
               Settings.pref20 = (byte)(values[1][index].equals("")?0:1);
            } else if("25".equals(values[0][index])) {
               // This flag is inverted: an empty value makes pref25 true.
               Settings.pref25 = values[1][index].equals("");
            } else if("ext:bh_uz".equals(values[0][index])) {
               Settings.prefBhUz = !values[1][index].equals("");
            } else if("15".equals(values[0][index])) {
               Settings.pref15 = values[1][index].equals("")?(byte)0:(byte)1;
            } else if("16".equals(values[0][index])) {
               // Submitting the default label stored under string 247 saves an empty string
               // instead. Key 17 does the same with string 251.
               Settings.pref16 = Strings.get(247).equals(values[1][index])?"":values[1][index];
            } else if("17".equals(values[0][index])) {
               Settings.pref17 = Strings.get(251).equals(values[1][index])?"":values[1][index];
            } else if("18".equals(values[0][index])) {
               byte previous = Settings.pref18;
               Settings.pref18 = Byte.parseByte(values[1][index]);
               // pref18Changed is only ever set here, never cleared.
               if(previous != Settings.pref18) {
                  Settings.pref18Changed = true;
               }
            } else if("26".equals(values[0][index])) {
               Settings.pref26 = !values[1][index].equals("");
            } else if("29".equals(values[0][index])) {
               Settings.pref29 = Byte.parseByte(values[1][index]);
            } else if("30".equals(values[0][index])) {
               Settings.pref30 = !values[1][index].equals("");
            } else if("10".equals(values[0][index])) {
               byte parsed;
               // Stored as index plus one. A change refreshes DeviceInfo and makes the start page
               // reload after saving.
               if((parsed = (byte)(Byte.parseByte(values[1][index]) + 1)) != Settings.pref10) {
                  tabsChanged = true;
                  Settings.pref10 = parsed;
                  DeviceInfo.getInstance().refresh(true);
               }
            } else if("33".equals(values[0][index])) {
               Settings.pref33 = values[1][index].equals("")?(byte)0:(byte)1;
            } else if("28".equals(values[0][index])) {
               Settings.pref28 = Byte.parseByte(values[1][index]);
            } else if("34".equals(values[0][index])) {
               byte parsed = Byte.parseByte(values[1][index]);
               // The key table is rebuilt only when the mode actually changes.
               if(KeyMappingScreen.getMode() != parsed) {
                  KeyMappingScreen.setMode(parsed);
                  KeyMappingScreen.ensureKeyTable();
               }
            } else if("37".equals(values[0][index])) {
               // Empty maps to 2 and anything else to 0. Key 38 maps empty to 2 and anything else
               // to 1.
               Settings.pref37 = (byte)(values[1][index].equals("")?2:0);
            } else if("35".equals(values[0][index])) {
               String languageIndex;
               if(StreamUtil.isSet(languageIndex = values[1][index])) {
                  int position = Integer.parseInt(languageIndex);
                  String[] languages;
                  // The pages list holds triples with the name first. With 9 strings, valid
                  // positions are 0 to 2 and the name is at position*3.
                  if((languages = Strings.getPages()) != null && position >= 0 && position < languages.length / 3) {
                     String language;
                     // strip a leading byte order mark
                     if((language = languages[position * 3].trim()).charAt(0) == '\ufeff') {
                        char[] chars = language.toCharArray();
                        language = new String(chars, 1, chars.length - 1);
                     }

                     // Choosing the current locale clears languageName. Any other language is
                     // queued and forces a reload.
                     if(StreamUtil.matches(language, locale)) {
                        Settings.languageName = null;
                     } else {
                        Settings.languageChanged = true;
                        Strings.setPendingPage(language);
                        Settings.languageName = language;
                        Settings.needsReload = true;
                     }
                  }
               }
            } else if("36".equals(values[0][index])) {
               Settings.pref36 = Byte.parseByte(values[1][index]);
            } else if("11".equals(values[0][index])) {
               Settings.applyMode(Byte.parseByte(values[1][index]));
            } else if("38".equals(values[0][index])) {
               Settings.pref38 = values[1][index].equals("")?(byte)2:(byte)1;
            } else if("40".equals(values[0][index])) {
               // Keys 40 and 42 store syncOnValue when checked, so isSyncEnabled reports true for
               // key 40.
               Settings.syncMode = values[1][index].equals("")?(byte)0:Settings.syncOnValue;
            } else if("42".equals(values[0][index])) {
               Settings.pref42 = values[1][index].equals("")?(byte)0:Settings.syncOnValue;
            }
         }

         // Settings are saved once after the whole loop. The start page is only opened after that
         // save.
         Settings.save();
         this.clearIconCache();
         this.rebuildLayout();
         if(tabsChanged) {
            this.goStartPage();
         }

         StreamUtil.saveAll();
         DeviceProfile.getInstance().apply();
      }

      // The confirmation, tab close and screen event run even when there was no page to read.
      this.showScreen(Strings.get(217), (Displayable)null);
      this.closeCurrentTab();
      if(reloadPage) {
         this.reloadCurrent();
      }

      ((BaseScreen2)this).postEvent(2359418);
   }

   private void showZoomMenu() {
      Page source = this.getCurrentTab().currentPage();

      Page imagePage;
      try {
         byte[] bytes;
         // A page without bytes returns before any menu is pushed.
         if((bytes = source.getBytes()) == null) {
            return;
         }

         (imagePage = FileBrowser.buildImageScreen(source.getUrl(), bytes)).cacheFlag = source.cacheFlag;
         imagePage.title = source.title;
      } catch (OutOfMemoryError error) {
         imagePage = FileBrowser.buildLoadingScreen();
      }

      Menu menu = new Menu(5);
      menu.addTextItem("100%", 115);
      menu.addTextItem("300%", 111);
      menu.addTextItem("500%", 112);
      menu.addTextItem(Strings.get(102), 113);
      menu.addTextItem(Strings.get(101), 114);
      // The item with code 61 runs handleDownload. It is offered only when the platform is
      // enabled.
      if(Platform.isEnabled()) {
         menu.addPlainItem(Strings.get(303), 61);
      }

      // The soft key sends code 107, which closes this view and reopens the file entry underneath.
      SoftKey zoomKey = new SoftKey(Strings.get(72), (short)107);
      this.pushPageFull(imagePage, this.menuKey, zoomKey, menu, null);
      // The caption is set after the push, on the page that was just shown.
      imagePage.setCaption(Strings.get(39));
   }

   private void openDefaultEntry() {
      this.openEntry((byte)0);
      ((BaseScreen2)this).postEvent(2359418);
   }

   private void reloadDisplay() {
      // Each navigation helper runs its tab action first and then posts the same screen event.
      this.closeOtherTabs();
      ((BaseScreen2)this).postEvent(2359418);
   }

   private void closeCurrentView() {
      this.closeCurrentTab();
      ((BaseScreen2)this).postEvent(2359418);
   }

   private void showStartScreen() {
      this.createTab((byte)1, null, (byte)0);
      ((BaseScreen2)this).postEvent(2359418);
   }

   private void navigateForward() {
      this.selectNextTab();
      ((BaseScreen2)this).postEvent(2359418);
   }

   private void navigateBack() {
      this.selectPreviousTab();
      ((BaseScreen2)this).postEvent(2359418);
   }

   // browser controller: tabs, pages, lists and their commands

   private void useTheme(final Object arg) {
      applyTheme(StreamUtil.parseCode((String)arg), 0x1f);
   }

   private void showMenu() {
      pushMenu(Settings.getMenuItems(), new SoftKey(Strings.get(48), (short)-25), new SoftKey(Strings.get(432), (short)-24));
   }

   public final void showSetup() {
      this.pushMenu(Settings.getDefaultMenu(), this.okKey, new SoftKey(Strings.get(432), (short)(-24)));
   }

   private void savePage() {
      try {
         final BrowserTab currentTab = this.getCurrentTab();
         final Page currentPage = currentTab.currentPage();
         if (currentPage == null) {
            return;
         }
         final byte[] bytes = StreamUtil.toBytes(Strings.get(631));
         String name2;
         // The name falls back from the page name, to the current URL, to a fixed string when
         // normalizing leaves nothing.
         if (StreamUtil.isEmpty(name2 = currentPage.getName())) {
            name2 = this.currentUrl;
         }
         if (StreamUtil.isEmpty(name2 = StreamUtil.normalize(name2))) {
            name2 = Strings.get(610);
         }
         final byte[] nameBytes = StreamUtil.toBytes(name2);
         // The page is kept on the tab so the later save step can read it back through
         // savePage.
         currentTab.savePage = currentPage;
         this.buildDownloadForm(bytes, nameBytes, TransferScreen.downloadPath, "ext:pagesave", new SoftKey(Strings.get(325), (short)108), new SoftKey(Strings.get(324), (short)24), false, null);
      }
      catch (Exception ex) {}
   }

   private void startPageSave() {
      final String[][] values = this.getCurrentTab().currentPage().currentView.getValues();
      // An empty file name shows a message and starts no worker.
      if (PageFactory.lookup(values[0], values[1], "dwfn").length() <= 0) {
         this.showScreen(Strings.get(610), (Displayable)null);
         return;
      }
      new Worker(12, this).start();
   }

   public final void savePageAsHtml() {
      final String[][] values = this.getCurrentTab().currentPage().currentView.getValues();
      final String lookup = PageFactory.lookup(values[0], values[1], "dwfn");
      if (StreamUtil.isEmpty(lookup)) {
         this.showScreen(Strings.get(610), (Displayable)null);
         return;
      }
      // Reads savePage from the focused tab, as filled by savePage(), and appends ".uhtml" to
      // the chosen name.
      new TransferScreen(this).savePageToFolder(TransferScreen.downloadPath, StreamUtil.appendSuffix(lookup, ".uhtml"), (Page)this.getTab(this.focusIndex).savePage);
   }

   public final void pushPage(final String s) {
      final String join = StreamUtil.join("t:ppff", "|", s);
      // The flush runs before the joined "t:ppff" address is opened in mode 7.
      StreamUtil.flush();
      this.openUrlAt(join, 7);
   }

   public final void readPage(final String name, final Page page, final BrowserTab tab) {
      FileHandle file = null;
      InputStream stream = null;
      DataInputStream dataInputStream = null;
      try {
         if ((file = FileHandle.open(name, 3)).exists() && file.canRead()) {
            stream = file.openInput();
         }
         final BufferedSource bufferedSource = new BufferedSource(stream);
         dataInputStream = new DataInputStream(bufferedSource);
         // The page is attached before reading, and the tab is notified only after reading and
         // both finish steps succeed; any exception ends the read with the failure message.
         tab.attach(page);
         page.readFrom(dataInputStream);
         page.finishRead();
         page.finishLoad();
         this.sendMessage(tab.getId(), this.backButton);
      }
      catch (Exception ex) {
         this.showError();
      }
      finally {
         try {
            if (dataInputStream != null) {
               dataInputStream.close();
            }
         }
         catch (IOException ex) {}
         try {
            if (stream != null) {
               stream.close();
            }
         }
         catch (IOException ex) {}
         // Each close sits in its own try so one failing close does not skip the next;
         // freeMemoryIfLow shares the last try, so it is skipped when file.close throws.
         try {
            if (file != null) {
               file.closeConnection();
            }
            this.freeMemoryIfLow(131072);
         }
         catch (IOException ex) {}
      }
   }

   private void stopLoadingPage() {
      final BrowserTab currentTab = this.getCurrentTab();
      // No tab means nothing to stop.
      if (currentTab == null) {
         return;
      }
      currentTab.currentPage().stop();
      // the page only marks itself stopped: the tab's load is ended here
      if (currentTab.isBusy()) {
         currentTab.stopLoading();
      }
   }

   private final void sendMessage(final int n, final Object o) {
      BrowserTab currentTab = this.getCurrentTab();
      // A tab of kind 1 forwards the message to its parent tab.
      if (currentTab != null && currentTab.kind == 1) {
         currentTab = currentTab.parent;
      }
      // Narrowing to byte wraps values above 127, e.g. 200 becomes -56.
      final byte message = (byte)n;
      BaseScreen currentView;
      if (currentTab.isBlank()) {
         currentView = currentTab.overlay;
      }
      else {
         final Page currentPage = currentTab.currentPage();
         // A page that is not open gets no message.
         if (!currentPage.isOpen()) {
            return;
         }
         currentView = currentPage.screen;
      }
      currentView.dispatch(message, o);
   }

   private void saveState() {
      final BrowserTab currentTab = this.getCurrentTab();
      if (currentTab.isBlank()) {
         return;
      }
      currentTab.store(this.getStartPage());
      this.postEvent(2359418);
   }

   /**
    * Always returns true, whether or not the navigation page was found or rebuilt.
    */
   public final boolean showNavi() {
      int i = 0;
      while (i < this.startEntries.size()) {
         // Each startEntries entry is an Object[] holding the page at index 2; the scan stops at the
         // first navigation page found.
         final String url = ((Page)((Object[])this.startEntries.elementAt(i))[2]).url;
         if (!"ext:lp:lp_navi".equals(url)) {
            ++i;
         }
         else {
            final Page buildPage = this.buildPage(url);
            if (buildPage != null) {
               this.bindPage("ext:lp:lp_navi", buildPage);
            }
            break;
         }
      }
      return true;
   }

   private final void showAttributes() {
      Platform.resetTimers();
      final Page page = createBrowsePage();
      page.kind = AppContext.currentFont;
      final Page currentPage = this.getCurrentTab().currentPage();
      page.setId("ext:pg_attribute");
      page.setTitle(Strings.get(73));
      final int n = Settings.sizes[150];
      final StyleBuilder styleBuilder = new StyleBuilder();
      styleBuilder.set(4, n, (byte)17);
      page.addItems(styleBuilder);
      page.append(Strings.get(83));
      final String name = currentPage.getName();
      // A null name is shown as a single space so the row still has a value.
      page.append((name == null) ? " " : name);
      page.endSection();
      String s;
      // Placeholder addresses and descriptions are dropped so their rows are not written; the
      // title row has no such check.
      if ((s = currentPage.url) != null && StreamUtil.isPlaceholder(s)) {
         s = null;
      }
      if (StreamUtil.hasText(s)) {
         this.writeCopyLink(page, Strings.get(80), s, n);
      }
      String s2;
      if (StreamUtil.hasText(s2 = currentPage.getTitle())) {
         this.writeCopyLink(page, Strings.get(81), s2, n);
      }
      String s3;
      if ((s3 = currentPage.getDescription()) != null && StreamUtil.isPlaceholder(s3)) {
         s3 = null;
      }
      if (StreamUtil.hasText(s3)) {
         this.writeCopyLink(page, Strings.get(82), s3, n);
      }
      this.writeRow(page, Strings.get(84), String.valueOf(currentPage.getLength()), n);
      this.writeRow(page, Strings.get(86), StreamUtil.formatBytes(Platform.totalMemory()), n);
      this.writeRow(page, Strings.get(87), StreamUtil.formatBytes(Platform.freeMemory()), n);
      this.writeRow(page, Strings.get(74), String.valueOf(Settings.convertSize((long)currentPage.getSize())), n);
      finishPage(page);
      this.pushPageWithoutButtons(page);
   }

   public final void addNewPage(final BrowserTab tab, final byte[] array, final String title) {
      try {
         Page page;
         // A null array builds a loading screen instead of an image; a null page attaches
         // nothing.
         if (array == null) {
            page = FileBrowser.buildLoadingScreen();
         }
         else {
            page = FileBrowser.buildImageScreen(title, array);
         }
         if (page == null) {
            return;
         }
         page.setTitle(title);
         tab.attach(page);
         this.postEvent(2359418);
      }
      catch (Exception ex) {}
   }

   private static void buildSettings() {
      final Vector vector = new Vector();
      vector.addElement(new Object[] { Strings.get(90), "", new int[] { Settings.selectionFlags[0] ? 1 : 0 } });
      vector.addElement(new Object[] { Strings.get(91), "", new int[] { Settings.selectionFlags[1] ? 1 : 0 } });
      vector.addElement(new Object[] { Strings.get(92), "", new int[] { Settings.selectionFlags[2] ? 1 : 0 } });
      vector.addElement(new Object[] { Strings.get(93), "", new int[] { Settings.selectionFlags[3] ? 1 : 0 } });
      vector.addElement(new Object[] { Strings.get(94), "", new int[] { Settings.selectionFlags[4] ? 1 : 0 } });
      vector.addElement(new Object[] { Strings.get(229), "", new int[] { Settings.selectionFlags[5] ? 1 : 0 } });
      vector.addElement(new Object[] { Strings.get(485), "", new int[] { Settings.selectionFlags[6] ? 1 : 0 } });
      vector.addElement(new Object[] { Strings.get(486), "", new int[] { Settings.selectionFlags[7] ? 1 : 0 } });
      vector.addElement(new Object[] { Strings.get(484), "", new int[] { Settings.selectionFlags[8] ? 1 : 0 } });
      BrowserTab.showOptions(Strings.get(283), vector, 5, 26);
   }

   private final void showUrlInput2() {
      this.showTextBox("");
   }

   private final void showTextBox(final String s) {
      final String safeText = StreamUtil.safeText(s);
      final int maxChars = Platform.get().getMaxChars(25);
      TextBox setCommandListener = new TextBox(Strings.get(402), (safeText == null) ? "" : safeText, maxChars, 3);
      setCommandListener.addCommand(new SoftKey(Strings.get(305), (short)800));
      setCommandListener.addCommand(this.closeScreenCommand);
      setCommandListener.setCommandListener(this);
      this.display.setCurrent(setCommandListener);
   }

   private final void openSmsForm(final Object o) {
      // Anything but a String[] becomes three nulls; a String[] with fewer than three entries
      // throws.
      final String[] sms = (o != null && o instanceof String[]) ? ((String[])o) : new String[3];
      this.showSmsForm(sms[0], sms[1], sms[2]);
   }

   private final void showBookmarks() {
      if (Settings.bookmarks.size() == 0) {
         WebClient.notifier.showScreen(Strings.get(79), (Displayable)null);
         return;
      }
      final ActionForm createBookmarkList = Settings.createBookmarkList();
      createBookmarkList.setSelectedIndex(0, true);
      createBookmarkList.addCommand(new SoftKey(Strings.get(69), (short)700, 4, 1));
      createBookmarkList.addCommand(new SoftKey(Strings.get(72), (short)603, 3, 4));
      createBookmarkList.setCommandListener(this);
      this.display.setCurrent(createBookmarkList);
   }

   private final void showHistory() {
      if (Settings.historyList.size() == 0) {
         this.showScreen(Strings.get(79), (Displayable)null);
         return;
      }
      final ActionForm list = new ActionForm(Strings.get(341));
      for (int i = 0; i < Settings.historyList.size(); ++i) {
         String s;
         // Entries over 100 chars are cut to their first 100; an empty list shows a message
         // instead.
         if ((s = (String)Settings.historyList.elementAt(i)).length() > 100) {
            s = s.substring(0, 100);
         }
         list.append(s, null);
      }
      list.setSelectedIndex(0, true);
      list.addCommand(new SoftKey(Strings.get(69), (short)900, 4, 1));
      list.addCommand(new SoftKey(Strings.get(72), (short)603, 3, 4));
      list.setCommandListener(this);
      this.display.setCurrent(list);
   }

   public final void showPageList() {
      this.showPageListAt(0);
   }

   private void showPageListAt(final int n) {
      if (Settings.favorites.size() == 0) {
         this.showScreen(Strings.get(67), (Displayable)null);
         return;
      }
      final ActionForm list = new ActionForm(Strings.get(68));
      for (int i = 0; i < Settings.favorites.size(); ++i) {
         String entryText;
         if ((entryText = StreamUtil.formatEntry((String)Settings.favorites.elementAt(i))).length() > 100) {
            entryText = entryText.substring(0, 100);
         }
         list.append(entryText, null);
      }
      list.setSelectedIndex(0, true);
      // Only mode 0 gets the open command and command 603 as its back key; other modes use
      // closeScreenCommand.
      if (n == 0) {
         list.addCommand(new SoftKey(Strings.get(69), (short)600, 4, 1));
      }
      list.addCommand(new SoftKey(Strings.get(96), (short)604, 4, 1));
      list.addCommand(new SoftKey(Strings.get(70), (short)601, 4, 1));
      list.addCommand(new SoftKey(Strings.get(71), (short)602, 4, 1));
      ActionForm list2;
      Command addCommand;
      if (n == 0) {
         list2 = list;
         addCommand = new SoftKey(Strings.get(72), (short)603, 3, 1);
      }
      else {
         list2 = list;
         addCommand = this.closeScreenCommand;
      }
      list2.addCommand(addCommand);
      list.setCommandListener(this);
      this.display.setCurrent(list);
   }

   private final void bookmarkCurrentPage() {
      final Page currentPage = this.getCurrentTab().currentPage();
      int n;
      // Pages with flag value 1 are stored with entry type 4, all others with 0.
      if (currentPage.getFlags() == 1) {
         n = 4;
      }
      else {
         n = 0;
      }
      final String name = currentPage.getName();
      final String url = currentPage.url;
      // Placeholder addresses return before any menu is pushed.
      if (StreamUtil.isPlaceholder(url)) {
         return;
      }
      this.pushPage(Page.empty(), (SoftKey)null, (SoftKey)null);
      // Stack.peek throws EmptyStackException when the stack is empty.
      final BrowserTab currentView = (BrowserTab)this.pageStack.peek();
      final FavoriteStore currentView2 = new FavoriteStore(this, currentView);
      if (!FavoriteStore.initialized) {
         currentView2.load();
         FavoriteStore.initialized = true;
      }
      currentView.overlay = currentView2;
      currentView2.addEntry(n, name, url);
   }

   public final void reloadPage(final Page page) {
      final BrowserTab currentTab = this.getCurrentTab();
      if (!currentTab.isBlank()) {
         // Blank tabs and null or invalid pages are ignored.
         if (page == null || !page.isValid()) {
            return;
         }
         if (page.url == null) {
            return; // a menu or form of the browser's own (the settings menus) has no address to fetch
         }
         if (page.url.startsWith("ext:lp:")) {
            // a local page is not fetched: it is built again where it is shown (the start page's views by showNavi)
            int at = currentTab.pages.indexOf(page);
            Page built = at < 0 ? null : this.buildPage(page.url);
            if (built == null) {
               showNavi();
               currentTab.relayout();
               this.postEvent(2359418);
            } else {
               for (; at >= 0; at = currentTab.pages.indexOf(page)) {
                  currentTab.pages.setElementAt(built, at); // at each of its visits
               }
               currentTab.attach(built);
            }
            return;
         }
         BrowserTab.prepare(page);
         // Option 2 and flags 9 and 23 are set before the flags are read into the worker below.
         page.options = StreamUtil.withOption(page.options, 2);
         page.setFlag(9);
         page.setFlag(23);
         final TransferWorker worker = new TransferWorker(this, currentTab, page, page.url, 0, null, null, null, null, null, page.getFlags(), null, 0);
         page.clearFlag(23); // in the page, flag 23 is the layout's shift of offsetY (updateScrollIndicator): left set, it cut off the top
         // The worker is registered with the tab before it starts.
         currentTab.setWorker(worker);
         worker.start();
      }
   }

   private void reloadCurrent() {
      this.reloadPage(this.getCurrentTab().currentPage());
   }

   private final void setZoom(int n) {
      final BrowserTab currentTab = this.getCurrentTab();
      final Page currentPage = currentTab.currentPage();
      SoftKey savedKey = null;
      switch (n) {
         case 0: {
            savedKey = new SoftKey("100%", (short)(-1));
            break;
         }
         case 1: {
            savedKey = new SoftKey("300%", (short)(-1));
            break;
         }
         case 2: {
            savedKey = new SoftKey("500%", (short)(-1));
            break;
         }
         case 3: {
            savedKey = new SoftKey(Strings.get(102), (short)(-1));
            break;
         }
         case 4: {
            savedKey = new SoftKey(Strings.get(101), (short)(-1));
            break;
         }
         default: {
            break;
         }
      }
      // The label is stored on the tab before the address check, so it stays even when the call
      // returns early; an unknown choice stores null.
      currentTab.savedKey = savedKey;
      String resolve;
      // The first data element is decoded as the image address; an empty result ends the call
      // before any task is started.
      if (StreamUtil.hasText(resolve = StreamUtil.decodeString((byte[])currentPage.data.elementAt(0))) && !StreamUtil.isAbsolute(resolve)) {
         resolve = StreamUtil.resolve(currentPage.baseUrl, resolve);
      }
      if (StreamUtil.isEmpty(resolve)) {
         return;
      }
      // Choice 3 is sent as 999 and any choice of 4 or more as 99, so both skip the doubling
      // below; for example choice 2 gives zoom 5 and choice 3 gives 999.
      if (n == 3) {
         n = 999;
      }
      else if (n >= 4) {
         n = 99;
      }
      // levels 0..2 become factors 1, 3, 5; 99 and 999 pass through
      final int zoom = (n != 99 && n != 999) ? 1 + (n << 1) : n;
      final Object[] create = PageFactory.buildParams(new String[] { "command", "url", "zoom" }, new String[] { "fullimg", resolve, String.valueOf(zoom) }, null);
      final Page page = PageFactory.createPage(0);
      page.setType(3);
      page.setTitle(Strings.get(39));
      this.startTask(create, PageFactory.make(this.getCurrentTab(), 3, page));
      this.refreshLayout();
   }

   public final void applyReset(final boolean[] array) {
      try {
         // The array needs at least nine entries; a shorter one throws here, before
         // Strings.reset, and the catch below swallows it, so nothing is reset.
         final boolean b = array[0];
         final boolean b2 = array[1];
         final boolean b3 = array[2];
         final boolean b4 = array[3];
         final boolean b5 = array[4];
         final boolean b6 = array[5];
         final boolean b7 = array[6];
         // b8 reads slot 8 and b9 reads slot 7, and the checks below run in variable order, so
         // the slot 8 settings reset comes before the slot 6 stored-data clear and the slot 7
         // device clear.
         final boolean b8 = array[8];
         final boolean b9 = array[7];
         // b10 ends false only when all nine choices are false; only then are the confirmation
         // screen and the pending-count reset skipped.
         boolean b10 = true;
         if (!b && !b2 && !b3 && !b4 && !b5 && !b6 && !b8 && !b7 && !b9) {
            b10 = false;
         }
         Strings.reset();
         if (b) {
            for (int size = this.openTabs.size(), i = 0; i < size; ++i) {
               final BrowserTab browserTab = (BrowserTab)this.openTabs.elementAt(i);
               // These flag checks do not depend on the tab, so every pending tab gets the
               // same clears.
               if (StreamUtil.hasFlag(1, 1)) {
                  browserTab.clearSessionData();
               }
               if (StreamUtil.hasFlag(1, 2)) {
                  browserTab.clearBuffers();
               }
               if (StreamUtil.hasFlag(1, 4)) {
                  browserTab.clearInputs();
               }
            }
         }
         if (b2) {
            Settings.clearHistory();
         }
         if (b3) {
            clearCache();
         }
         if (b4) {
            Settings.timestamps[0] = 0L;
         }
         if (b5) {
            Cache.get().clear();
            this.openUrlIn("u:cc", 0, 0, this.createTab((byte)1, null, (byte)0));
         }
         if (b6) {
            PageFactory.clearAll();
            PageFactory.reset();
         }
         if (b8) {
            TransferWorker.enqueue(TransferWorker.current, 1L, true);
            Settings.clearRecords();
            Settings.restoreDefaults();
            this.clearIconCache();
            this.rebuildLayout();
            Settings.save();
         }
         if (b7) {
            Settings.clearStoredData();
         }
         if (b9) {
            DeviceInfo.get().clear();
         }
         if (b10) {
            this.showScreen(Strings.get(95), this);
            TransferWorker.pendingCount = 0;
         }
      }
      catch (Throwable t) {}
   }

   private void resetAll() {
      clearCache();
      this.showScreen(Strings.get(95), this);
   }

   private static void clearCache() {
      AppContext.lastUrl = "";
      Settings.recentFiles.removeAllElements();
      // trimToSize also releases the emptied list's capacity.
      Settings.recentFiles.trimToSize();
   }

   private final void showAddressBar() {
      boolean b = Platform.hasFeature() && !WebClient.notifier.getCurrentTab().isOffline() && (Platform.isNetworked() || !KeyMappingScreen.isMode1());
      // On high-density devices Profiles must also allow it.
      if (Platform.isHighDensity()) {
         b = (b && Profiles.isAllowed());
      }
      // The state is marked dirty and the background updated even when saving is not allowed;
      // only the save itself depends on b and a non-empty cleaned URL.
      Profiles.dirty = true;
      final String cleanUrl = StreamUtil.cleanUrl(this.getCurrentTab().currentPage().url);
      UrlBarPanel.getInstance().show(b, (byte)0, null);
      if (b && !StreamUtil.isEmpty(cleanUrl)) {
         Profiles.get().save(cleanUrl);
      }
   }

   private final void showSearchBar() {
      // Unlike showAddressBar, this requires an active network, with no fallback on the key mapping
      // mode.
      boolean b = Platform.hasFeature() && !this.getCurrentTab().isOffline() && Platform.isNetworked();
      if (Platform.isHighDensity()) {
         b = (b && Profiles.isAllowed());
      }
      final String searchText = this.getDefaultSearchText();
      UrlBarPanel.getInstance().show(b, (byte)1, searchText);
   }

   private String getDefaultSearchText() {
      String s;
      // Dialog text wins; the page's display title is the fallback, and null becomes "".
      if (StreamUtil.isEmpty(s = DialogManager.get().getText())) {
         s = this.getCurrentTab().currentPage().getDisplayTitle();
      }
      if (StreamUtil.isEmpty(s)) {
         s = "";
      }
      // Text longer than 1024 chars is cut to 1023, e.g. 1025 becomes 1023, while exactly 1024
      // is kept.
      if (s.length() > 1024) {
         s = s.substring(0, 1023);
      }
      return s;
   }

   public final void searchFor(final String s) {
      // With sync enabled the term is not added to local history.
      if (!isSyncEnabled()) {
         this.addToHistory(s, Settings.historyList);
      }
      this.getSettings().setSelection(this.getSettings().defaultSelection());
      final String template;
      // No search template means nothing is opened; otherwise the URL-encoded term replaces %s.
      if ((template = this.getSettings().getSearchTemplate()) != null) {
         this.openUrlIn(StreamUtil.format(template, "%s", StreamUtil.encodeUrl(s)), 0, 9, this.createTab((byte)0, null, (byte)4));
      }
   }

   private void toggleMode() {
      Settings.backgroundColor = !Settings.backgroundColor;
      // Only a type-4 alert screen gets the new value, 102 or 97 depending on the new state.
      if (this.alertScreen != null && this.alertScreen.type == 4) {
         final int n = Settings.backgroundColor ? 102 : 97;
         this.alertScreen.setValue(new Integer(n));
      }
      // Settings are saved before the session is closed and icons cleared.
      Settings.save();
      this.rebuildLayout();
      this.clearIconCache();
      this.refreshLayout();
      this.postEvent(2359418);
   }

   public final void openUrl(final String s) {
      this.openUrlAt(s, 0);
   }

   public final void openUrlAt(final String s, final int n) {
      this.openUrlIn(s, n, 0, this.getCurrentTab());
   }

   public final void openUrlIn(final String s, final int n, final int n2, final BrowserTab browserTab) {
      this.startTask(PageFactory.create(s, n), PageFactory.make(browserTab, n2, PageFactory.createPage(n)));
   }

   /**
    * 开始网络上的工作辅助函数
    *
    * @param task
    *            Object[]任务的总体控制数组
    * @param taskDetail
    *            Object[]任务的详细控制数组
    */
   public final void startTask(Object[] task, Object[] taskDetail) {
      this.freeMemoryIfLow(131072);
      if (this.dispatchCommand(task, taskDetail)) {
         // a command run for a new tab (a note, a layer, a screen) leaves nothing in it: it is closed
         closeWaitingTab((BrowserTab) taskDetail[0]);
         return;
      }

      String url = (String) task[0];
      int counter = ((int[]) task[9])[0];
      String requestUrl = (String) task[3];
      int type1 = ((int[]) task[9])[1];

      int type2 = ((int[]) task[9])[2];
      int h = ((int[]) task[9])[3];
      TransferScreen screen = (TransferScreen) task[11];
      BrowserTab wc = (BrowserTab) taskDetail[0];
      int tabIndex = ((int[]) taskDetail[2])[0];
      Page sp = (Page) taskDetail[1];

      Page p = (Page) taskDetail[3];
      counter = ((int[]) task[9])[0] = PageFactory.buildId(
            ((int[]) task[9])[0], url, (sp != null) ? sp
                        .isWindowOpen()
                  : false, (byte) type2);
      p.savedArgs = task;

      if ((wc.loadState == 3) ) {
         wc.loadState = 0;
      } else if ((wc.loadState == 2
            || wc.loadState == 1)
            && wc == this.getCurrentTab()
            && sp != null
            && sp.hasFlag(25)) {

         while (this.pageStack != null && this.pageStack.size() > 0) {
            wc = (BrowserTab) this.pageStack.peek();
            this.detachTab(wc, true);
         }
         taskDetail[0] = wc = this.getCurrentTab();
      }

      String[] ctxArray = new String[3];
      ctxArray[0] = (String) task[10];
      ctxArray[1] = (h == -1) ? "" : ((h == 0) ? "application/x-www-form-urlencoded" : "multipart/form-data");
      ctxArray[2] = (String) task[2];

      TransferWorker tw = new TransferWorker(this, wc, p, url, type2,
            (String[]) task[5], (String[]) task[6], (String[]) task[7],
            (String[]) task[8], ctxArray, counter, sp, type1);

      tw.refererUrl = requestUrl;
      tw.priority = (byte) tabIndex;

      if (screen != null && screen.isUploading()) {
         tw.transferScreen = screen;
      }

      if (tw.canRunNow()) {
         wc.setPendingState(0);
         wc.addWorker(tw);
      } else {
         wc.pendingWorker = tw;
      }

      boolean isMatched =
            Mode.matches(Mode.pattern, url);

      if (sp != null && sp.hasFlag(12) && !isMatched) {
         sp.menu.hide();
      }

      tw.start();
   }

   /**
    * 开始网络工作的辅助函数1
    *
    * @param task
    *            Object[] task
    * @param taskDetail
    *            Object[] taskDetail
    * @return boolean
    */
   public final boolean dispatchCommand(Object[] task, Object[] taskDetail) {
      String theURL = (String) task[0];
      String referer = (String) task[3];
      String[] arrStr0 = (String[]) task[5];
      int counter = ((int[]) task[9])[0];
      int type1 = ((int[]) task[9])[1];
      BrowserTab wc= (BrowserTab) taskDetail[0];
      int tabIndex = ((int[]) taskDetail[2])[0];
      Page sp = (Page) taskDetail[1];

      if (!StreamUtil.isNonEmpty(theURL) && arrStr0 == null)
         return true;
      if (this.handleTelUrl(theURL))
         return true;
      if (this.handleRtspUrl(theURL))
         return true;
      if (this.handleSmsUrl(theURL))
         return true;
      if ((type1 != 2)
            && this.openPage(counter, theURL, wc)) {
         return true;
      }
      if ((theURL != null) && theURL.startsWith("u:")) {
         String[] headerNames = null;
         String[] headerValues = null;
         if (theURL.equals("u:bsc")) {
            headerNames = new String[] { "command" };
            headerValues = new String[] { "favo_fn" };
         } else if (theURL.equals("u:bsd")) {
            headerNames = new String[] { "command" };
            headerValues = new String[] { "downloadfavo_fn" };
         } else if (theURL.equals("u:bsu")) {
            String[] favs = FavoriteStore.getFavorites();
            headerNames = new String[favs.length + 2];
            headerValues = new String[favs.length + 2];
            headerNames[0] = "command";
            headerValues[0] = "uploadfavo_fn";
            headerNames[1] = "protocol";
            headerValues[1] = "20091212";
            headerNames[2] = "favoData";
            headerValues[2] = favs[0];

            for (int i = 3; i <= favs.length + 1; i++) {
               headerNames[i] = "favoData" + (i - 1);
               headerValues[i] = favs[i - 2];
            }
         } else if (theURL.equals("u:cc")) {
            headerNames = new String[] { "command" };
            headerValues = new String[] { "delck" };
         }

         if ((headerNames != null) && (headerValues != null)) {
            task[5] = headerNames;
            task[6] = headerValues;
            task[0] = "";
            ((int[]) task[9])[0] = 0;
            this.startTask(task, taskDetail);
         }

         return true;
      } else if ((theURL != null)
            && theURL.startsWith("ext:")
            && (tabIndex != -2)) {
         if ("ext:bmk".equals(theURL)) {
            this.notifyEvent((byte) 4);
         } else if ("ext:shortcut_key".equals(theURL)) {
            task[0] = "ext:lp:lp_help#key";
            this.startTask(task, taskDetail);

         } else if ("ext:sms".equals(theURL)) {
            this.handleEvent((byte) 43, (byte) -1, task);
            return true;

         } else if ("ext:startpage".equals(theURL)) {

            this.saveState();
            return true;

         } else if ("ext:back".equals(theURL)) {
            this.notifyEvent((byte) 12);

            return true;

         } else if ("ext:upload_favo".equals(theURL)) {
            task[0] = "u:bsu";
            this.startTask(task, taskDetail);

         } else if ("ext:dwsave".equals(theURL)) {
            this.handleEvent((byte) 103,
                  (byte) -1, taskDetail[1]);

            return true;

         } else if ("ext:ds".equals(theURL)) {

            this.handleEvent((byte) 105, (byte) -1, taskDetail[1]);

            return true;

         } else if ("ext:pagesave".equals(theURL)) {

            this.handleEvent((byte) 108,
                  (byte) -1, taskDetail[1]); // 保存页面

            return true;

         } else if (theURL.startsWith("ext:dwbywap:")) {

            SoftKey confirmKey = new SoftKey(Strings.get(69),
                  (short) -98,
                  new String[] {StreamUtil.splitFields(theURL
                        .substring(theURL
                              .indexOf("||")
                              + "||".length()),
                        "||")[0] });

            this.pushMenu(
                  new String[] { Strings.get(400) },
                  confirmKey, new SoftKey(Strings.get(107), (short) 24));

            return true;

         } else if (theURL.startsWith("ext:add_dl/")) {
            this.handleDownloadCommand(wc,
                  AppContext.parseAddDlParams(theURL),
                  (byte) 0);
            return true;

         } else if (theURL.startsWith("ext:uc_dw:")) {

            this.handleUcDwUrl(getCurrentTab(), theURL);

            return true;

         } else if (theURL.startsWith("ext:uc_dw_batch:")) {

            this.handleBatchDownload(getCurrentTab(),
                  theURL);

            return true;

         } else if (theURL.equals("ext:refresh")) {
            this.reloadCurrent();

            return true;

         } else if (theURL.equals("ext:close_window")) {

            this.closeCurrentTab();
            this.updateScreen();

            return true;

         } else if ((theURL != null)
               && theURL.startsWith("ext:web_share")) {
            theURL = theURL
                  .substring("ext:web_share".length());

            if (theURL.startsWith(":")) {
               theURL = theURL.substring(1);
            }

            this.handleEvent((byte) 31,
                  (byte) -128, theURL);

            return true;

         } else if (theURL.equals("ext:manager_theme")) {
            this.closeCurrentTab();
            this.notifyEvent((byte) 6);

            return true;

         } else if (theURL.equals("ext:clear_history")) {

            this.detachTab(wc, true);
            this.notifyEvent((byte) 34);
            return true;

         } else if (theURL.equals("ext:clear_data")) {
            this.notifyEvent((byte) 34);

            return true;

         } else if (theURL.equals("ext:reset_default")) {

            this.notifyEvent((byte) 46);
            return true;

         } else if (theURL.equals("ext:feed_back")) {

            this.detachTab(wc, true);
            this.postEvent(2359418);
            this.notifyEvent((byte) 95);

            return true;

         } else if (theURL.equals("ext:help_page")) {

            this.detachTab(wc, true);
            this.notifyEvent((byte) 7);

            return true;

         } else {
            if (theURL == null) {
               return true;
            }

            if (theURL.startsWith("ext:a:")) {
               task[0] = theURL
                     .substring("ext:a:".length());
               ((int[]) task[9])[0] = 1;

            } else if (theURL.startsWith("ext:play:")) {
               this.handleCommand(theURL
                     .substring("ext:play:".length()));
               return true;

            } else if (theURL.startsWith("ext:e:")) {
               {
                  int size = "ext:e:".length();
                  task[0] = theURL.substring(size);

                  if (theURL.substring(size)
                        .startsWith("ext:play:")) {
                     this.handleCommand(theURL
                           .substring(size)
                           .substring("ext:play:"
                                 .length()));

                     return true;
                  } else {
                     ((int[]) task[9])[0] = 0;
                  }
               }

            } else if (theURL.startsWith("ext:as:")
                  || theURL.startsWith("ext:es:")) {
               {
                  boolean isA = theURL.startsWith("ext:as:");
                  String prefix = (isA) ? "ext:as:"
                        : "ext:es:";
                  int prefixLen = prefix.length();
                  int colonIdx = theURL.indexOf(':', prefixLen);
                  String cmd = theURL.substring(prefixLen, colonIdx);
                  String arg = theURL.substring(colonIdx + 1, theURL
                        .length());

                  TransferWorker.setTask(cmd, 1);
                  task[0] = arg;
                  ((int[]) task[9])[0] = (isA) ? 1
                        : 0;
               }

            } else if (theURL.startsWith("ext:asb:")) {
               {
                  int index = "ext:asb:".length();
                  ((int[]) task[9])[0] = 0;
                  task[0] = "t:asb:"
                        + theURL.substring(index);
               }

            } else if (theURL.startsWith("ext:lp:")) {
               {
                  String pageName = theURL.substring(
                        "ext:lp:".length(), theURL.length());
                  int idx = pageName.indexOf('#');

                  if (idx != -1) {
                     pageName = pageName.substring(
                           0, idx);
                  }
                  if ("lp_dw_manager".equals(pageName)) {
                     // the download manager is its own layer, as the menu's Downloads (45) opens it
                     this.openDownloadManager();
                     return true;
                  }

                  Page p1 = null;
                  BrowserTab currTab;

                  currTab = (wc != null) ? wc
                        : this.getCurrentTab();
                  taskDetail[0] = wc = currTab;

                  if (pageName == null
                        || !(("ext:lp:" + pageName)
                              .equals(currTab.currentPage().url))
                        || idx <= 0) {

                     p1 = this.findLinkPage(pageName);

                     if (p1 == null) {
                        p1 = this.buildPage(pageName);
                     }
                  }

                  if (p1 != null) {
                     currTab.setPage(p1);
                  }

                  if (idx > 0) {
                     ((int[]) task[9])[0] = 0;
                     ((int[]) taskDetail[2])[0] = -2;
                     this.startTask(task, taskDetail);
                  }

                  wc.assignPage(p1);

                  this.updateScreen();

                  return true;
               }
            } else if (theURL.startsWith("ext:cp:")) {
               {
                  int prefixLen = "ext:cp:".length();
                  String msg = theURL.substring(prefixLen, theURL
                        .length());
                  Displayable ca = this;

                  addMessage(msg, ca);

                  return true;
               }
            } else if (theURL.startsWith("ext:sms")) {

               String msg = theURL.substring(8);

               String[] cf = new String[3];

               String[] arrStr = StreamUtil.splitFields(
                     msg, "|");

               if ((arrStr.length > 0) && (arrStr[0] != null)) {
                  cf[1] = arrStr[0];
               } else {
                  cf[1] = "";
               }

               if ((arrStr.length > 1) && (arrStr[1] != null)) {
                  cf[0] = arrStr[1];
               } else {
                  cf[0] = "";
               }

               if ((arrStr.length > 2) && (arrStr[2] != null)) {
                  cf[2] = arrStr[2];
               } else {
                  cf[2] = "";
               }

               this.handleEvent((byte) 41,
                     (byte) -128, cf);

               return true;

            } else if (theURL.startsWith("ext:wo:")) {

               if (hasOpenPages()) {
                  this.closeCurrentTab();
               }

               this.createLabeledTab(theURL
                     .substring("ext:wo:".length()));

               this.updateScreen();

               return true;

            } else if (theURL.equals("ext:nw")) {

               KeyUtil.getInstance().checkNow();

               return true;

            } else if (theURL.startsWith("ext:check_network")) {
               this.notifyEvent((byte) 39);

               return true;

            } else if (theURL.startsWith("ext:help_checkupdate")) {
               this.notifyEvent((byte) 54);

               return true;

            } else if (theURL.startsWith("ext:settings")) {

               if (Mode.isKnown(wc.currentPage().url)) {
                  int idx = theURL.indexOf("/scan_before_dl");

                  if (idx == -1) {
                     idx = theURL.indexOf("/pre_read_www");

                     if (idx != -1) {

                        if (theURL.indexOf("|false|", idx) != -1) {

                           Settings.disablePreRead(1);
                           showUrl(Strings.get(246));

                        } else if (theURL.indexOf(
                                    "|true|", idx) != -1) {


                           Settings.enablePreRead(1);
                           showUrl(Strings.get(245));

                        }
                     }
                  } else if (theURL.indexOf("|false|",
                              idx) != -1) {


                     Settings.scanBeforeDownload = false;
                     showUrl(Strings.get(240));
                  }


                  Settings.save();
               }

               return true;

            } else if (theURL.startsWith("ext:use_theme:")) {

               this.handleEvent((byte) 15,
                     (byte) -128, theURL
                           .substring("ext:use_theme:".length()));

               return true;

            } else if (theURL.startsWith("ext:delete_theme:")) {

               this.handleEvent((byte) 16,
                     (byte) -128, theURL
                           .substring("ext:delete_theme:".length()));

               return true;

            } else if (theURL.startsWith("ext:cf:")) {
               {
                  String str = theURL.substring("ext:cf:"
                        .length());
                  String[] arrStr = StreamUtil.splitFields(
                        str, "ext:cf:");
                  SoftKey button1 = null;
                  SoftKey button2 = null;
                  SoftKey button3 = null;
                  String label1 = null;
                  String label2 = null;
                  String label3 = null;
                  String cmd1 = null;
                  String cmd2 = null;
                  String cmd3 = null;
                  String[] cmds = null;
                  String param = null;
                  String task1 = null;
                  String task2 = null;
                  String task3 = null;

                  if ((arrStr != null) && (arrStr.length > 0)) {

                     if (arrStr.length > 1) {
                        param = arrStr[1];
                     }

                     // 解析ext:cf的第0部分，提取命令列表
                     String[] arrStr3 = StreamUtil.splitFields(arrStr[0], "`");

                     if ((arrStr3 != null)
                           && (arrStr3.length > 0)) {
                        cmds = StreamUtil.splitFields(
                              arrStr3[0], "\\n");

                        if ((arrStr3.length > 1)
                              && (arrStr3[1] != null)) {
                           int len = arrStr3[1].indexOf(':');

                           if (len != -1) {
                              label1 = arrStr3[1]
                                    .substring(0, len);
                              cmd1 = arrStr3[1]
                                    .substring(len + 1);
                           }
                        }

                        if ((arrStr3.length > 2)
                              && (arrStr3[2] != null)) {
                           int len = arrStr3[2].indexOf(':');

                           if (len != -1) {
                              label2 = arrStr3[2]
                                    .substring(0, len);
                              cmd2 = arrStr3[2]
                                    .substring(len + 1);
                           }
                        }

                        if ((arrStr3.length > 3)
                              && (arrStr3[3] != null)) {
                           int len = arrStr3[3].indexOf(':');

                           if (len != -1) {
                              label3 = arrStr3[3]
                                    .substring(0, len);
                              cmd3 = arrStr3[3]
                                    .substring(len + 1);
                           }
                        }
                     }
                  }

                  if (StreamUtil.isNotBlank(label1)) {
                     {
                        String value1 = param;
                        if (StreamUtil.isNotBlank(cmd1)) {
                           if (!cmd1
                                 .startsWith("ext:param:")) {
                              value1 = StreamUtil
                                    .lookup(
                                          sp.params,
                                          cmd1);
                           } else {
                              task1 = cmd1
                                    .substring("ext:param:".length());
                           }
                        }

                        button1 = new SoftKey(
                              label1,
                              (short) 121,
                              new Object[] {
                                    task, taskDetail,
                                    task1, value1 });
                     }
                  }

                  if (StreamUtil.isNotBlank(label2)) {
                     {
                        String value2 = param;
                        if (StreamUtil.isNotBlank(cmd2)) {
                           if (!cmd2
                                 .startsWith("ext:param:")) {
                              value2 = StreamUtil
                                    .lookup(
                                          sp.params,
                                          cmd2);
                           } else {
                              task2 = cmd2
                                    .substring("ext:param:".length());
                           }
                        }

                        button2 = new SoftKey(
                              label2,
                              (short) 121,
                              new Object[] {
                                    task, taskDetail,
                                    task2, value2 });
                     }
                  }

                  if (StreamUtil.isNotBlank(label3)) {
                     {
                        String value3 = param;
                        if (StreamUtil.isNotBlank(cmd3)) {
                           if (!cmd3
                                 .startsWith("ext:param:")) {
                              value3 = StreamUtil
                                    .lookup(
                                          sp.params,
                                          cmd3);
                           } else {
                              task3 = cmd3
                                    .substring("ext:param:".length());
                           }
                        }

                        button3 = new SoftKey(
                              label3,
                              (short) 121,
                              new Object[] {
                                    task, taskDetail,
                                    task3, value3 });
                     }
                  }

                  this.pushMenuWithButtons(cmds, button1, button2, button3);

                  return true;
               }
            } else if (theURL.startsWith("ext:fresh_us_data")) {
               {
                  if (Mode.isKnown(wc.currentPage().url)) {
                     this.pushMenuWithCode(
                           new String[] { Strings.get(175) },
                           (byte) -56);
                  }

                  return true;
               }
            } else if (theURL.startsWith("ext:add_favorite")) {

               this.bookmarkCurrentPage();
               return true;
            } else if (theURL.startsWith("ext:dwo_new:")) {
               { // 离线下载

                  this.openDownloadManager();

                  TransferScreen ts = TransferScreen.instance;
                  ts.addCloudTask(theURL);
                  ts.showCloudTab();

                  return true;
               }
            } else if (theURL.startsWith("ext:dwlist_offline")) {
               { // 离线下载列表
                  this.detachTab(wc, true); // the tab it runs for (a new tab opened for it is not the current one)
                  this.openDownloadManager();

                  TransferScreen.instance.showCloudTab();

                  return true;
               }

            } else if (theURL.startsWith("ext:dl_by_netdisk:")) {
               { // 网盘下载

                  this.handleNetdiskDownload(theURL, wc);
                  return true;
               }
            } else if (theURL.startsWith("ext:CC00:")
                  || theURL.startsWith("ext:CC01:")) {
               {
                  boolean useAltMode;

                  if (theURL.startsWith("ext:CC00:")) {
                     useAltMode = false;
                     task[0] = theURL
                           .substring("ext:CC00:".length());
                  } else {
                     useAltMode = true;
                     task[0] = theURL
                           .substring("ext:CC01:".length());
                  }

                  Settings.useAltMode = useAltMode;
               }
            } else if (theURL.startsWith("ext:CC02:")) {
               task[0] = theURL.substring("ext:CC02:".length());
            } else {
               return true;
            }

            this.startTask(task, taskDetail);

            return true;
         }

         return true;
      } else {
         boolean hasReferer = (theURL != null) && StreamUtil.isNotBlank(referer);
         if ((arrStr0 != null)
               || hasReferer
               || (tabIndex == -1)
               || wc.currentPage()
               .isLoading()) {

            return false;
         } else if (this.navigateToFragment(theURL, wc)) {
            return true;

         } else {
            return false;
         }
      }
   }

   /**
    * 处理Tel的Url
    * @param theUrl
    * @return 是否已处理
    */
   public final boolean handleTelUrl(String theUrl) {
      boolean b = false;

      int availableLen = -1;

      if (theUrl != null) {
         if (theUrl.startsWith("tel:")) {
            availableLen = 4;
         } else if (theUrl.startsWith("ext:tel/")) {
            availableLen = 8;
         } else if (theUrl.startsWith("wtai://wp/mc;")) {
            availableLen = 13;
         }

         if (availableLen != -1) {
            String phone = theUrl.substring(availableLen);
            Mode.counter++;

            this.showTextBox(phone);
            b = true;
         }
      }

      return b;
   }

   /**
    * 处理rtsp的请求地址
    * @param rtspUrl
    * @return 是否已处理
    */
   private boolean handleRtspUrl(String rtspUrl) {
      boolean b = false;

      if (!StreamUtil.isEmpty(rtspUrl)
            && rtspUrl.startsWith("rtsp:")) {
         b = true;
         this.handleCommand(rtspUrl);
      }

      return b;
   }

   // sms, cached pages, local pages, help, themes and downloads

   private boolean handleSmsUrl(String url) {
      if (StreamUtil.isEmpty(url))
         return false;

      if (!url.startsWith("sms:") && !url.startsWith("smsto:"))
         return false;

      boolean done = false;
      if (StreamUtil.isNotEmpty(url)) {
         String toAddr = "";
         String content = "";

         // The address ends at ',' or '?' (ASCII or full-width); the body follows "body="
         int s = url.indexOf(':');
         int pos1 = url.indexOf(',');
         if (pos1 == -1) {
            pos1 = url.indexOf('，');
         }
         int pos2 = url.indexOf('?');
         if (pos2 == -1) {
            pos2 = url.indexOf('？');
         }

         if (s != -1) {
            if (pos1 != -1) {
               // Needs at least one character between ':' and ','; "sms:,x" leaves the
               // address empty.
               if (pos1 - 1 > s) {
                  toAddr = url.substring(s + 1, pos1);
               }
            } else if (pos2 != -1 && s < pos2) {
               toAddr = url.substring(s + 1, pos2);
            } else if (url.indexOf("body=") == -1) {
               toAddr = url.substring(s + 1);
            }
         }

         int pos3 = url.indexOf("body=");
         if (pos3 != -1) {
            content = url.substring(pos3 + "body=".length());
         }
         if (StreamUtil.isNotEmpty(content)) {
            try {
               content = StreamUtil.decode(content, "UTF-8");
            } catch (Exception ignored) {
            }
         }

         // Returns true for any sms: or smsto: URL, even when address and body are both empty.
         Mode.smsCount++;
         showSmsForm(StreamUtil.normalize(toAddr), content, null);
         done = true;
      }

      return done;
   }

   private boolean openPage(int requesterOrOpt, String url, BrowserTab targetPage) {
      boolean result;
      // The load is tracked only when the page was found in the tab.
      if (result = loadPage(requesterOrOpt, url, targetPage)) {
         TransferWorker.track(new StreamUtil(url).position, 0);
      }
      return result;
   }

   /**
    * Returns true as soon as the page is found in the tab, even if a later step throws; the
    * exception is swallowed.
    */
   private boolean loadPage(int requester, String key, BrowserTab pageCanvas) {
      boolean loaded = false;

      try {
         Page page;
         if ((page = pageCanvas.findPage(key)) != null) {
            loaded = true;
            page.clearFlag(0);
            pageCanvas.attach(page);
            navigateToFragment(key, pageCanvas);
            TransferWorker transfer;
            // Only the worker whose page is this page is stopped; a worker loading another
            // page keeps running.
            if (!page.hasFlag(0) && (transfer = pageCanvas.loader) != null
                  && page.equals(transfer.page)) {
               try {
                  transfer.stop(1);
                  transfer.stop(2);
               } catch (Exception ignored) {
               }
            }

            pageCanvas.reset();
            if (!isSyncEnabled()) {
               recordHistory(page, (String) null);
            }

            // The navigation parameters are reported once and then cleared, so revisiting the
            // page does not report them again.
            if (page.navParams != null) {
               TransferWorker.pendingReports.addElement(StreamUtil.concat(page.navParams[1], "\n", page.url, "\n",
                     page.navParams[0]));
            }
            page.navParams = null;

            // Requester 0 and 1 each consult their own setting; any other requester loads a
            // sub page only for an unloaded page with source and target.
            if ((!page.isLoaded() && page.source != null && page.target != null)
                  || (requester == 0 && Settings.autoLoadOnNew())
                  || (requester == 1 && Settings.autoLoadOnReturn())) {
               openSubPage(pageCanvas, page);
            }
         }
      } catch (Exception ignored) {
      }

      return loaded;
   }

   public final boolean openSubPage(BrowserTab pageCanvas, Page parentEntry) {
      if (parentEntry == null || parentEntry.target == null
            || parentEntry.source == null) {
         return false;
      }

      if (parentEntry.hasState(0)) {
         return false;
      }

      Object[] subTask = parentEntry.document.findTask(parentEntry.source, 2);
      String subUrl = (String) subTask[0];

      // A link to an anchor of the same page needs no sub page
      int idx = subUrl.indexOf('#');
      if (idx != -1 && parentEntry.url.equals(subUrl.substring(0, idx))) {
         return false;
      }

      int subType = ((int[]) subTask[9])[0];
      Page subPage = PageFactory.create(subType);
      // The sub page inherits the parent's navigation parameters and is flagged before it is
      // added, so the flag is set while the task runs.
      subPage.navParams = parentEntry.navParams;
      subPage.setFlag(0);
      pageCanvas.addPage(subPage, (String) subTask[0]);

      startTask(subTask, PageFactory.link(pageCanvas, parentEntry, 0, subPage));

      return true;
   }

   /**
    * Splits at the last '#': "p.html#sec" gives path "p.html" and fragment "sec". Without a '#'
    * the result is always false. An empty path means the current page, and the page's own
    * fragment is stripped before comparing.
    */
   public final boolean navigateToFragment(String url, BrowserTab pageCanvas) {
      boolean result = false;

      if (url != null && pageCanvas != null) {
         int idx = url.lastIndexOf('#');
         if (idx != -1) {
            String fragment = url.substring(idx + 1, url.length());
            String path = url.substring(0, idx);
            Page page = pageCanvas.currentPage();
            idx = -1;
            String pageAddr;
            String pageUrl = pageAddr = page.url;
            if (pageAddr != null) {
               idx = page.url.lastIndexOf('#');
            }

            if (idx != -1) {
               pageUrl = page.url.substring(0, idx);
            }

            if (StreamUtil.isEmpty(pageUrl)) {
               return false;
            }
            String pagePath = new StreamUtil(pageUrl, false).normalizedUrl();
            if (fragment != null && fragment.length() != 0) {
               if (path.length() == 0 || path.equals(pagePath)) {
                  boolean found = false;
                  Resource[] startAttr = new Resource[1];
                  startAttr[0] = page.root;
                  int[] orderAttr = new int[1];
                  orderAttr[0] = -1;
                  byte[] orderValue;
                  // Walk the page's anchors until one is named like the fragment
                  while ((orderValue = page.document.findAttribute(page.root, 134217728L, null,
                        startAttr, orderAttr, 1)) != null) {
                     if (fragment.equals(Resource.decode(orderValue, Page.charset, 0))) {
                        byte[] styleResult = orderValue;
                        if (!page.isLaidOut()) {
                           styleResult = page.document.findAttribute(
                                 page.root, -2310491728513387781L, null, startAttr, orderAttr, 1);
                        }
                        if (styleResult != null) {
                           if (styleResult != null) {
                              int pagePos[] = page.positionOf(startAttr[0],
                                    orderAttr[0]);
                              // Scrolls so the anchor sits 2 units below the top edge
                              // rather than flush with it.
                              page.scrollTo(pagePos[0],
                                    pagePos[1] - 2);
                           }
                           found = true;
                           postEvent(2359418);
                        }
                        break;
                     }
                  }

                  // A fragment that is not found still counts as handled when the path is
                  // empty; with a non-empty path it returns false so the caller loads the
                  // page.
                  if (!found && path.length() != 0) {
                     result = false;
                  } else {
                     result = true;
                  }
               }
               // Internal "ext:lp:" paths always report as handled, whether or not the anchor
               // was found.
               if (path.startsWith("ext:lp:")) {
                  result = true;
               }
            } else {
               if (path.equals(pagePath)) {
                  result = true;
               } else {
                  result = false;
               }
            }
         }
      }

      return result;
   }

   public final Page findLinkPage(String url) {
      Page link = null;

      if (StreamUtil.isEmpty(url)) {
         return null;
      }
      int s;
      int pos1;
      String value = "ext:lp:";

      s = startEntries == null ? 0 : startEntries.size();
      for (int i = 0; i < s; i++) {
         Object[] entry = (Object[]) startEntries.elementAt(i);
         if (((String) entry[0]).startsWith(value)) {
            pos1 = value.length();
            if (url.equals(((String) entry[0]).substring(pos1, ((String) entry[0]).length()))) {
               // The stored page is activated, but the start page is what goes into that slot
               // and what is returned.
               link = (Page) entry[2];
               FavoriteStore.activate(link);
               link = getStartPage();
               // The history index is used as the tab's page index, so both lists must stay
               // in the same order.
               getCurrentTab().setPageAt(link, i);
               break;
            }
         }
      }

      return link;
   }

   public final void showNotice() {
      showScreen(Strings.get(429), (Displayable) null);
   }

   private void openHistory() {
      openUrlAt("ext:lp:lp_history", 0);
   }

   private void openHelp() {
      openUrlAt("ext:lp:lp_help", 0);
   }

   public final Page buildPage(String url) {
      String url2;
      HistoryEntry sr = null;
      Page entry = null;
      try {
         // 7 is the length of "ext:lp:", so both prefixed and bare names are accepted.
         url = url.startsWith("ext:lp:") ? url.substring(7) : url;
         sr = this.browser.newEntry();
         Vector searchResults = Searcher.search(getSettings().store,
               url, sr, this);
         // The entry passed to the search is dropped here; the finally block releases the found
         // result, or null when nothing matched.
         sr = null;
         if (searchResults != null && searchResults.size() > 0) {
            sr = (HistoryEntry) searchResults.elementAt(0);
         }
         if (sr != null) {
            Page created;
            (created = Page.newPage(2, 4)).setUrl(new StringBuffer("ext:lp:")
                  .append(url).toString());
            created.options |= 4;
            created.setFlag(9);
            created.setFlag(14);
            created.setFlag(21);
            this.browser.render(created, sr);
            entry = created;
         }
      } catch (Exception ignored) {
      } finally {
         StreamUtil.release(sr);
      }

      // Only the help and history names have a fallback; any other name returns a blank page
      // without a URL.
      if (entry == null) {
         entry = Page.newBlank();
         url2 = new StringBuffer("ext:lp:").append(url).toString();
         if ("ext:lp:lp_help".equals(url2)) {
            entry.setUrl("ext:lp:lp_help");
            fillHelpPage(entry);
         } else if ("ext:lp:lp_history".equals(url2)) {
            entry.setUrl("ext:lp:lp_history");
            Page pg = entry;
            AppContext product = this;
            try {
               pg.clear();
               pg.setType(2);
               pg.setTitle(Strings.get(43));
               pg.font = currentFont;
               pg.setFlag(13);
               product.getSettings().fillHistory(pg);
            } catch (Exception ignored) {
            }
         }
      }

      return entry;
   }

   private void fillHelpPage(Page entry) {
      entry.setTitle(Strings.get(465));

      entry.beginBody();
      StyleBuilder property6;
      (property6 = new StyleBuilder()).set(0,
            9807543, (byte) 17);
      property6.set(38, 2000, (byte) 9);
      property6.set(40, 2000, (byte) 9);
      property6.set(41, 4000, (byte) 9);
      entry.setStyle(property6);
      entry.beginBlock();
      StyleBuilder property;
      (property = new StyleBuilder()).set(4,
            0xffffff, (byte) 17);
      entry.setStyle(property);
      entry.addText(Strings.get(450));
      entry.endBlock();

      String help = Strings.get(453);
      Page obj = entry;
      if (StreamUtil.isNotEmpty(help)) {
         // The separator is the two characters backslash and n, not a newline character.
         String texts[] = StreamUtil.split(help, "\\n");
         for (int i = 0; i < texts.length; i++) {
            obj.addText(texts[i]);
            obj.newLine();
         }
      }
      String find = Strings.get(455);
      entry.beginLink(find, null);
      entry.addText(Strings.get(454));
      entry.endLink();
      entry.setStyle(property6);
      entry.beginBlock();

      entry.setStyle(property);
      entry.addText(Strings.get(452));
      entry.endBlock();
      entry.addText(Strings.get(456));
      find = Strings.get(457);
      entry.beginLink(find, null);
      entry.addText(Strings.get(465)); // the link's text as in the templates (lp.txt)
      entry.endLink();
      entry.newLine();
      entry.addText(Strings.get(458));
      find = Strings.get(459);
      entry.beginLink(find, null);
      entry.addText(Strings.get(271));
      entry.endLink();
      entry.newLine();
      entry.addText(Strings.get(460));
      find = Strings.get(462);
      entry.beginLink(find, null);
      entry.addText(Strings.get(461));
      entry.endLink();
      entry.newLine();
      entry.addText(Strings.get(463));
      entry.newLine();
      entry.addText(Strings.get(464));
      this.browser.appendSection(entry, "ver_info");

      entry.finish();
   }

   private final void handleSendRequest(Object[] task) {
      String[] headers = (String[]) task[5];
      String[] headerValues = (String[]) task[6];
      try {
         String num = PageFactory.findValue(headers, headerValues,
               "ext:num");
         String txt = PageFactory.findValue(headers, headerValues,
               "txt");
         String url = PageFactory.findValue(headers, headerValues,
               "url");
         // These static fields must be set before the worker is started so they are in place
         // when it runs.
         StreamUtil.smsNumber = num;
         StreamUtil.smsText = txt;
         new Worker(10, this).start();
         // With a URL the page is opened; otherwise event 12 is raised instead.
         if (StreamUtil.isNotEmpty(url)) {
            openUrlAt(url, 0);
         } else {
            notifyEvent((byte) 12);
         }
      } catch (Exception ignored) {
      }
   }

   private final void nextTheme() {
      // Wraps around: with 4 themes, theme 3 moves to theme 0. Flags 31 sets all five option
      // bits.
      applyTheme((Settings.theme + 1)
            % Strings.themeCount(), 31);
   }

   public final boolean checkForUpdates(int mode) {
      boolean result = false;

      switch (mode) {
         case 0:
            openUrlIn("t:cp:", 0, 12, getCurrentTab());
            result = true;
            break;
         default:
            // Outside mode 0 the prompt appears at most once per run, because nothing in this
            // class clears dialogShown.
            if (!dialogShown) {
               long elapsed = System.currentTimeMillis() - Settings.lastPromptTime;
               // An interval of 0 turns off the normal prompt; the urgent prompt uses its own
               // interval.
               if (!Settings.promptUrgent && elapsed > Settings.promptInterval && Settings.promptInterval != 0L
                     || Settings.promptUrgent && elapsed > Settings.urgentPromptInterval) {
                  // The timestamp is updated before opening, so a failure while opening
                  // still waits a full interval.
                  Settings.lastPromptTime = System.currentTimeMillis();
                  dialogShown = true;
                  result = true;
                  openUrlIn("t:acp:", 0, 12, getCurrentTab());
               }
            }
            break;
      }

      return result;
   }

   private void clearIconCache() {
      // Clears the cached tiles, including slot 20, and also resets the scroll and cursor
      // positions.
      for (int i = 0; i < icons.length; i++) {
         icons[i] = null;
      }
      this.scrollY = 0;
      this.scrollOffset = 0;
      this.cursor[0] = 0;
      this.cursor[1] = 0;
   }

   private final void reloadState(boolean r) {
      // The theme is captured before the reset or reload so the cache is purged only when it
      // changed.
      byte oldTheme = Settings.theme;
      // true resets sections 0, 3 and 5 and clears the store before applying defaults; false
      // reloads the saved settings.
      if (r) {
         Settings.resetSection((byte) 0);
         Settings.resetSection((byte) 3);
         Settings.resetSection((byte) 5);
         Settings.getStore().clear();
         Settings.resetDefaults();
         Settings.applyDefaults();
         clearIconCache();
      } else {
         clearIconCache();
         Settings.load();
      }
      if (oldTheme != Settings.theme) {
         applyTheme(Settings.theme, 4);
      }
      rebuildLayout();
      showHelp();
      KeyMappingScreen.reset();
      StreamUtil.reset();
      // Saved last so the reset or reloaded values are persisted.
      Settings.save();
   }

   private final void openFavorites() {
      Page obj = findLinkPage("lp_favor");
      if (obj != null) {
         getCurrentTab().attach(obj);
         postEvent(2359418);
      }
   }

   private final void setDisplayMode(int mode) {
      Settings.displayMode = (byte) mode;
      Settings.save();
      rebuildLayout();
      postEvent(2359418);
   }

   private static void startDownloadSave() {
      new Worker(30, null).start();
   }

   public static void tileBackground(GfxContext gc, int x, int y, int w, int h) {
      if (Settings.dimLevel <= 0 || !Platform.hasAlpha() || !Platform.isBlendEnabled()) {
         return;
      }

      // dimLevel is an index into alphaSteps, so it must be 1 to 4 here; 0 or less returns
      // early, and above 4 throws.
      tileBackgroundWithIcon(gc, x, y, w, h, alphaSteps[Settings.dimLevel]);
   }

   public static void tileBackgroundWithIcon(GfxContext gc, int x, int y,
         int w, int h, int alpha) {
      if (!Platform.hasAlpha() || !Platform.isBlendEnabled()) {
         return;
      }

      // The tile is built once, with the alpha of the first call; later alpha values are ignored
      // until clearIconCache empties slot 20.
      int x3;
      // Slot 20 caches a translucent 16x16 black tile
      if (icons[20] == null) {
         try {
            Image img = Image.createImage(16, 16);
            Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 16, 16);
            icons[20] = StreamUtil.applyAlpha(alpha, img);
         } catch (Exception ignored) {
         }
      }

      gc.save();
      gc.clip(x, y, w, h);
      int iw = icons[20].getWidth();
      int ih = icons[20].getHeight();

      for (x3 = x; x3 < (x + w); x3 += iw) {
         for (int y3 = y; y3 < (y + h); y3 += ih) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. Tiles past the edge are trimmed by
            // the clip set above.
            gc.drawImage(icons[20], x3, y3, 20);
         }
      }

      gc.restore();
   }

   public final int applyTheme(int themeId, int flags) {
      int result = themeId;

      // A negative index from themeIndex means nothing is applied, and the negative value is
      // returned.
      if ((result = Strings.themeIndex(result)) >= 0) {
         // Bit 1 saves the new theme and keeps the previous one in selectedIndex, only when the
         // theme actually changes.
         if ((flags & 1) == 1
               && Settings.theme != result) {
            selectedIndex = Settings.theme;
            Settings.theme = (byte) result;
            Settings.save();
         }
         Settings.applyScheme(Settings.colorScheme);
         StringBuffer tmp = new StringBuffer();
         tmp.append("color:#").append(
               Integer.toHexString(Settings.colors[142]))
               .append(";");

         if (StreamUtil.hasFlag(flags, 2)) {
            clearIconCache();
         }
         if (StreamUtil.hasFlag(flags, 4)) {
            ResourceCache.purge(2, null);
         }
         if (StreamUtil.hasFlag(flags, 8)) {
            postEvent(2359418);
         }
         if (StreamUtil.hasFlag(flags, 16)) {
            Settings.reloadSkin();
         }
         DeviceProfile.getInstance().refresh();

         int baseColor = Settings.colors[422];
         // The second arguments are 0x28000000, 0x01000000 and 0x64000000; only their top byte
         // is nonzero.
         int normalColor = StreamUtil.withAlpha(baseColor, 671088640);
         int pressedColor = StreamUtil.withAlpha(baseColor, 16777216);
         int pressedColorR = StreamUtil.withAlpha(
               Settings.colors[418], 1677721600);
         if (this.errorHandler != null) {
            this.errorHandler.fillColor = normalColor;
            this.errorHandler.lineColor = pressedColorR;
         }
         if (this.closeButton != null) {
            this.closeButton.fillColor = normalColor;
            this.closeButton.lineColor = pressedColorR;
         }
         if (this.reloadButton != null) {
            this.reloadButton.fillColor = normalColor;
            this.reloadButton.lineColor = pressedColorR;
         }
         if (this.floatButton != null) {
            this.floatButton.fillColor = normalColor;
            this.floatButton.lineColor = pressedColorR;
         }
         if (this.scrollUpButton != null) {
            this.scrollUpButton.fillColor = pressedColor;
            this.scrollUpButton.lineColor = pressedColorR;
         }
         if (this.scrollDownButton != null) {
            this.scrollDownButton.fillColor = pressedColor;
            this.scrollDownButton.lineColor = pressedColorR;
         }
      }

      return result;
   }

   public final int applyDefaultTheme(int themeId) {
      return applyTheme(themeId, 31);
   }

   private final void showShortcutMenu(BrowserTab pageCanvas) {
      // Shown only when key mapping is enabled and the tab is not busy.
      if (KeyMappingScreen.isEnabled() && !pageCanvas.isBusy()) {
         Menu panel;
         KeyMappingScreen.attach(panel = new Menu(-125));
         // Centers the width of a fixed sample string within canvasWidth, 5 units above the
         // bottom bar.
         int x = (canvasWidth - StreamUtil.stringWidth(currentFont,
               "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2;
         int y = this.bottomBar.getY() - 5;
         showMenuAt(panel, x, y);
         postEvent(2359418);
      }
   }

   public static boolean isJarOrJad(String url) {
      String suffix[] = { ".jar", ".jad" };
      boolean ret = false;
      for (int i = 0; !StreamUtil.isEmpty(url)
            && i < suffix.length; i++) {
         // Matches anywhere and ignores case, so "a.JAR" and "x.jadfile" both count.
         if (url.toLowerCase().indexOf(suffix[i]) != -1) {
            ret = true;
            break;
         }
      }

      return ret;
   }

   private static boolean isDescriptorType(String type) {
      boolean ret = false;
      String application_jad = "text/vnd.sun.j2me.app-descriptor";
      String application_jar = "application/java-archive";

      String ss = type;
      if (StreamUtil.isNotEmpty(type)) {
         // Needs an exact, case-insensitive MIME type; a type with parameters after ';' does
         // not match.
         if (ss.toLowerCase().equals(application_jad)
               || ss.toLowerCase().equals(application_jar)) {
            ret = true;
         }
      }

      return ret;
   }

   public static String sanitizeName(String name) {
      String newName = name;
      if (Platform.needsSafeNames() && AppContext.isJarOrJad(newName)) {
         try {
             // Example: "game.jar" becomes "game_jar", and only on platforms that ask for safe
             // names.
             newName = newName.replace('.', '_');
         } catch (Exception ignored) {
         }
      }

      return newName;
   }

   public final void showMain() {
      pushListScreen(2, 0);
   }

   private void buildDownloadForm(byte[] size, byte[] img, String url,
         String drmId,
         SoftKey key, SoftKey image4, boolean drm, Object m) {
      Page p;
      (p = Page.newBlank()).temporary = true;
      p.setType(7);
      try {
         BrowserTab tab = getCurrentTab();
         pushPageFull(p, key, image4, null, m).parent = tab;
      } catch (Exception ignored) {
      }

      Page page = p;
      String x = drmId;
      String url2 = url;
      byte[] attachment = img;
      byte[] nodrmImage = size;
      AppContext self = this;
      try {
         page.url = x;
         page.font = currentFont;
         page.beginBody();
         page.beginBlock();
         // The first argument, named size, is the image shown at the top of the form.
         page.addImage(nodrmImage);
         StyleBuilder MATCH_PARENT = new StyleBuilder();
         MATCH_PARENT.set(25, 8000, (byte) 9);
         MATCH_PARENT.set(23, 8000, (byte) 9);
         MATCH_PARENT.set(22, 5000, (byte) 9);
         MATCH_PARENT.set(24, 9000, (byte) 9);
         page.setStyle(MATCH_PARENT);
         page.beginBlock();
         String str = Strings.get(609);
         page.addText(str);
         byte[] attr = StreamUtil.toBytes("dwfn");
         int rowHeight = StreamUtil.fontHeight(currentFont) + 4;
         page.addControl(0, attr, null, attachment, self.canvasWidth, rowHeight, 1024,
               1, 0, false, false, false, false);
         page.endBlock();
         page.setStyle(MATCH_PARENT);
         page.beginBlock();
         str = Strings.get(611);
         page.addText(str);
         int form;
         form = page.addLabel(StreamUtil.toBytes(x),
               1, 0, null, null);

         byte[] image = StreamUtil.toBytes("dwurl");
         byte[] urlBytes = StreamUtil.toBytes("/".equals(url2)
               ? Strings.get(612)
               : url2);
         page.addTextField(form, image, image, urlBytes, urlBytes, null, -1,
               self.canvasWidth, rowHeight, 2, 0);
         page.endBlock();
         StyleBuilder REEOR_ALL = new StyleBuilder();
         REEOR_ALL.set(4,
               8427443, (byte) 17);
         REEOR_ALL.set(25, 8000, (byte) 9);
         REEOR_ALL.set(23, 8000, (byte) 9);
         page.setStyle(REEOR_ALL);
         page.newLine();

         String tag;
         tag = Strings.get(632);
         page.addText(tag);
         page.newLine();
         // The DRM lines appear only when drm is true; the other notices are always shown.
         if (drm) {
            page.setStyle(REEOR_ALL);
            tag = StreamUtil.combine(Strings.get(619),
                  Strings.get(620));
            page.addText(tag);
            page.newLine();
         }
         page.setStyle(REEOR_ALL);
         tag = Strings.get(636);
         page.addText(tag);
         page.newLine();
         page.setStyle(REEOR_ALL);
         tag = Strings.get(633);
         page.addText(tag);
         page.newLine();
         page.setStyle(REEOR_ALL);
         tag = Strings.get(634);
         page.addText(tag);
         page.newLine();
         page.setStyle(REEOR_ALL);
         tag = Strings.get(635);
         page.addText(tag);
         page.newLine();
         page.endForm();
         page.finish();
      } catch (Exception ignored) {
      }
   }

   public final void openListForPage(Page pageCanvas) {
      // pageCanvas.url must not be null; "ext:pagesave" selects the second list variant.
      if (pageCanvas.url.equals("ext:pagesave")) {
         pushListScreen(1, 1);
      } else {
         pushListScreen(1, 0);
      }
   }

   // downloads, the transfer view, file lists and quitting

   public final void queueFormDownloads() {
      Page page = getCurrentTab().currentPage();
      try {
         if (this.saveFiles(getCurrentTab().pendingDownload, page)) {
            this.resetDownloadState();
            this.showDownloadManager(2);
            TransferScreen.instance.resumeTasks();
         }
      } catch (Exception e) {
         // A plain Exception whose message is "exist" gets its own message. Every other failure
         // falls through to the generic error page.
         if (e.toString().trim().equals("java.lang.Exception: exist")) {
            this.showScreen(Strings.get(616), null);
         } else {
            this.showErrorPage();
         }

      }
   }

   public final void showErrorPage() {
      this.pushMenuWithTitle(Strings.get(617),
            new String[] { Strings.get(614), Strings.get(615) });
      ((BaseScreen2) this).postEvent(2359418);
   }

   private boolean saveFiles(Object data, Page page) {
      this.showDownloadManager(1);
      if (TransferScreen.instance != null) {
         if (data instanceof String[]) {
            if (page != null) {
               String[][] pageField = page.form.getFields();
               data = applySavePath(PageFactory.findValue(pageField[0],
                     pageField[1], "dwfn"), data);
            }
            TransferScreen.enqueue((String[]) data, TransferScreen.savePath,
                  (byte) 0);
            return true;
         } else if ((data instanceof String[][]) && page != null) {
            String[][] pageField = page.form.getFields();
            boolean newFile = false;
            Exception error = null;

            // The index must match the "file" + i checkbox names built in showBatchPage. A
            // non-empty value marks the file as selected.
            for (int idx = 0; idx < ((String[][]) data).length; ++idx) {
               try {
                  if (!PageFactory.findValue(pageField[0], pageField[1],
                        StreamUtil.concat("file", "" + idx)).equals("")) {
                     TransferScreen.enqueue(((String[][]) data)[idx],
                           TransferScreen.savePath, (byte) 0);
                     newFile = true;
                  }
               } catch (Exception e) {
                  // Only the first failure is kept, and the remaining files are still tried.
                  // The method returns true if any file was queued, even when an error was
                  // also shown.
                  if (error == null) {
                     error = e;
                  }
               }

            }

            if (error != null) {
               if (error.toString().trim().equals("java.lang.Exception: exist")) {
                  this.showScreen(Strings.get(381),  (Displayable) null);
               } else {
                  this.showErrorPage();
               }
            } else if (!newFile) {
               this.showScreen(Strings.get(382), (Displayable) null);
            }

            return newFile;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Puts sp into slot 3 of the passed array in place and returns that same array. Arrays of
    * exactly three elements reach the empty catch and come back unchanged.
    */
   private static Object applySavePath(String sp, Object data) {
      Object result = data;
      if (sp != null && sp.length() > 0) {
         String[] p;
         if ((p = (String[]) data).length < 3) {
            return result;
         }

         try {
            if (p[3] != sp) {
               p[3] = sp;
            }
         } catch (Exception e) {
         }

         return data;
      } else {
         return result;
      }
   }

   /**
    * The tab is closed first, so the fields cleared below belong to whichever tab becomes current
    * afterwards.
    */
   public final void resetDownloadState() {
      this.closeCurrentTab();
      ((BaseScreen2) this).postEvent(2359418);
      if (this.getCurrentTab() != null) {
         this.getCurrentTab().pendingDownload = null;
         this.getCurrentTab().formData = null;
      }

      Platform.refresh();
   }

   private final void saveFileToDisk() {
      String[][] a = this.getCurrentTab().currentPage().form.getFields();
      String url = PageFactory.findValue(a[0], a[1], "dwfn");
      TransferScreen t = new TransferScreen(this);
      byte[] d = this.getCurrentTab().download.data;
      int l = d.length;
      t.saveFileToFolder(TransferScreen.savePath, url, d);
      TransferScreen.instance.addLocalTaskInFolder(TransferScreen.savePath, url, l, (byte) 0);
   }

   private final void showUrlInput() {
      int length = Platform.getInstance().clampSize(512);
      TextBox sc = new TextBox(Strings.get(656), "", length, 4);
      sc.addCommand(this.downloadOkCommand);
      sc.addCommand(this.closeScreenCommand);
      sc.addCommand(this.clearCommand);
      sc.addCommand(this.clipboardCommand);
      sc.addCommand(this.copyCommand);
      sc.setCommandListener(this);
      this.display.setCurrent(sc);
   }

   private final boolean startDownload(String url) {
      // as in the address bar, a typed address without its scheme is an http:// one
      url = UrlBarPanel.withScheme(url);
      Page p = Page.create();
      String[] info = new String[] { url, null, null, null, null, null, null };
      info = StreamUtil.normalizeInfo(info[0], info[1], info[2], info[3], info[4], info[5],
            info[6]);
      this.buildDownloadPage(p, info, (byte) 1);
      this.createTab((byte) 2, p, (byte) 0);
      return true;
   }

   public final void downloadWithInfo(BrowserTab tab, String[] info) {
      this.handleDownloadInfo(tab, info);
   }

   private void handleDownloadInfo(BrowserTab tab, String[] info) {
      try {
         if (tab == null) {
            tab = this.getCurrentTab();
         }

         // Copying into seven slots means normalizeInfo always gets seven arguments, with the
         // absent tail left null. An info array longer than seven throws, and the outer catch
         // shows the failure message.
         String[] infoArr = new String[7];
         System.arraycopy(info, 0, infoArr, 0, info.length);
         String[] di;
         // Names ending in ".uct" are queued directly as kind 3 and only produce a message.
         // Everything else gets a download page in the tab.
         if ((di = StreamUtil.normalizeInfo(infoArr[0], infoArr[1], infoArr[2], infoArr[3],
               infoArr[4], infoArr[5], infoArr[6]))[3] != null
               && di[3].endsWith(".uct")) {
            String[] dInfo = di;
            String msg;
            if (Settings.getLevel() >= 5) {
               msg = StreamUtil.concat3(Strings.get(112), ",", Strings.get(49));
            } else if (this.uctImportPending) {
               msg = Strings.get(50);
            } else {
               this.uctImportPending = true;
               TransferScreen.enqueue(dInfo,  null, (byte) 3);
               msg = Strings.get(53);
               TransferScreen.instance.resumeTasks();
            }

            WebClient.appContext.showScreen(msg, (Displayable) null);
         } else {
            Page page = Page.create();
            this.buildDownloadPage(page, di, (byte) 0);
            tab.loadPage(page);
         }

         ((BaseScreen2) this).postEvent(2359418);
      } catch (Exception e) {
         this.showError();
      }

   }

   private void buildDownloadPage(Page page, String[] info, byte act) {
      try {
         String targetUrl = info[3];
         page.reset();
         page.beginContent();
         page.setTitle(Strings.get(89));
         page.addText(" ");
         StyleBuilder st = new StyleBuilder();
         st.set(10, 38, (byte) 16);
         page.setStyle(st);
         String label = Strings.get(103);
         page.addText(StreamUtil.concat(label, ": "));
         page.addText(targetUrl);
         page.newLine();
         String downLinkBy;
         short type;
         // Base type is 3 for jar/jad or descriptor types and 5 otherwise. The add-to-list link
         // later ORs in 32 for installable items or 8 for the rest, and Settings.apply
         // receives the result.
         if (!isJarOrJad(info[0]) && !isDescriptorType(info[5])) {
            downLinkBy = Strings.get(105);
            type = 5;
         } else {
            downLinkBy = Strings.get(104);
            type = 3;
         }

         page.addText("  ");
         if ((isJarOrJad(info[0]) || isDescriptorType(info[5]))
               && Platform.supportsInstall()) {
            page.beginLink(StreamUtil.concat3("ext:dwbywap:", "||", info[0]), null);
            page.addText(StreamUtil.concat(downLinkBy, Strings.get(115)));
         } else {
            page.beginLink(StreamUtil.concat3("ext:dwbywap:", "||", info[0]), null);
            page.addText(downLinkBy);
         }

         page.endLink();
         page.newLine();
         if (Platform.supportsDownloadList()) {
            String addDownload = Strings.get(106);
            page.addText("  ");
            if (Platform.supportsInstall()
                  && (isJarOrJad(info[0]) || isDescriptorType(info[5]))) {
               type = (short) (type | 32);
               page.beginLink(joinFields("ext:add_dl/", info), null);
               page.addText(StreamUtil.concat(addDownload, Strings.get(116)));
               page.endLink();
            } else {
               page.beginLink(joinFields("ext:add_dl/", info), null);
               page.addText(addDownload);
               page.endLink();
               type = (short) (type | 8);
            }

            page.newLine();
         }

         // Only act 0 adds a back link; startDownload passes 1.
         if (act == 0) {
            String back = Strings.get(107);
            page.addText("  ");
            page.beginLink("ext:back", null);
            page.addText(back);
            page.endLink();
         }

         this.getSettings();
         Settings.apply(page, type);
         page.finishLayout();
         page.commit();
      } catch (Exception e) {
      }

   }

   /**
    * Returns null for null parts. Each part is encoded and joined with "||" with no trailing
    * separator, so parts {a, b} give prefix + "a||b" when encoding leaves them as is.
    * parseAddDlParams splits on the same separator.
    */
   public static String joinFields(String prefix, String[] parts) {
      if (parts == null) {
         return null;
      } else {
         StringBuffer sb = new StringBuffer((parts.length << 1) + 1);
         sb.append(prefix);

         for (int idx = 0; idx < parts.length; ++idx) {
            sb.append(StreamUtil.nullToEmpty(parts[idx])).append(
                  idx == parts.length - 1 ? "" : "||");
         }

         return sb.toString();
      }
   }

   private static String[] parseAddDlParams(String url) {
      final String splitCmd = "ext:add_dl/";
      String params = url.substring(splitCmd.length());
      return StreamUtil.split(params, "||");
   }

   private void handleUcDwUrl(BrowserTab tab, String url) {
      if (StreamUtil.isEmpty(url)) {
         return;
      }

      String dwStr = null;

      try {
         final String cmd = "ext:uc_dw:";
         // A url shorter than the prefix throws here. The empty catch leaves dwStr null, and
         // the next check then returns.
         dwStr = url.substring(cmd.length());
      } catch (Exception e) {
      }

      if (StreamUtil.isEmpty(dwStr)) {
         return;
      }

      String[] infoArr;
      if ((infoArr = parseDwParams(dwStr)) == null) {
         return;
      }

      this.handleDownloadInfo(tab, infoArr);
   }

   /**
    * Splits on "|" and returns null when the first field is empty. Only the first four fields are
    * copied, then slots 1 and 3 are swapped, so "u|a|b|c|d" gives {u, c, b, a, null, null}; slots
    * 4 and 5 are always null.
    */
   private static String[] parseDwParams(String params) {
      String[] result = new String[6];
      String[] arr;
      if (StreamUtil.isEmpty((arr = StreamUtil.splitTokens(params, "|", true))[0])) {
         return null;
      } else {
         int numParams = arr.length;

         // copy at most the first four fields
         for (int i = 0; 4 >= numParams && i < numParams
               || 4 < numParams && i < 4; ++i) {
            result[i] = arr[i];
         }

         // swap fields 1 and 3
         String tmp = result[3];
         result[3] = result[1];
         result[1] = tmp;
         return result;
      }
   }

   private void handleBatchDownload(BrowserTab tab, String url) {
      if (StreamUtil.isEmpty(url)) {
         return;
      }

      String paramStr = null;

      try {
         final String cmd = "ext:uc_dw_batch:";
         paramStr = url.substring(cmd.length());
      } catch (Exception e) {
      }

      if (StreamUtil.isEmpty(paramStr)) {
         return;
      }

      String[] infoArr;
      // "^" separates the entries. Entries whose first field is empty are dropped by
      // parseDwParams.
      if ((infoArr = StreamUtil.splitTokens(paramStr, "^", true)) == null) {
         return;
      }

      final Vector allParams = new Vector();

      for (int i = 0; i < infoArr.length; ++i) {
         String[] singleParam;
         if ((singleParam = parseDwParams(infoArr[i])) != null) {
            allParams.addElement(singleParam);
         }
      }

      String[][] batchParams = new String[allParams.size()][];
      boolean changeName = false;

      for (int i = 0; i < allParams.size(); ++i) {
         batchParams[i] = (String[]) allParams.elementAt(i);
         // When both slot 2 and slot 3 are empty, the entry is rebuilt from its url and slot 1.
         if (batchParams[i][2] == null && batchParams[i][3] == null) {
            batchParams[i] = StreamUtil.buildInfo(batchParams[i][0],
                  batchParams[i][1]);
         }

         if (batchParams[i].length > 3 && StreamUtil.needsSanitizing(batchParams[i][3])) {
            String safeName = sanitizeName(batchParams[i][3]);
            if (!safeName.equals(batchParams[i][3])) {
               batchParams[i][3] = safeName;
               // Set when any name changed, so the page can show the renamed-files notice.
               changeName = true;
            }
         }
      }

      showBatchPage(tab, Strings.get(608), "ext:dwsave", changeName, batchParams);
   }

   private void showBatchPage(BrowserTab tab, String topBarTitle,
         String cmdUrl, boolean changeName, Object extraDataObj) {
      try {
         Page page;
         (page = Page.create()).isForm = true;
         page.setType(7);
         page.setTitle(topBarTitle);
         page.setAction(cmdUrl);
         String saveLabel;
         int maxIndex;
         // Only a String[][] builds content. Any other value still pushes an empty form page.
         if (extraDataObj instanceof String[][]) {
            String[][] extraData = (String[][]) extraDataObj;
            // saveFiles later reads this array back from the tab, so its order must match the
            // checkbox indices below.
            tab.pendingDownload = extraData;
            page.reset();
            page.beginContent();
            maxIndex = StreamUtil.lengthFor(currentFont) + 4;
            int nameItemId = page.addForm(StreamUtil.toBytes(cmdUrl), 1, 0, null, null);
            page.addText(Strings.get(611));
            byte[] dwUrlName = StreamUtil.toBytes("dwurl");
            byte[] saveToUrl = StreamUtil.toBytes("/".equals(saveLabel = TransferScreen.savePath) ? Strings.get(612) : saveLabel);
            page.addInput(nameItemId, dwUrlName, dwUrlName, saveToUrl,
                  saveToUrl, null, -1, this.canvasWidth, maxIndex, 2, 0);
            page.newLine();
            saveLabel = Strings.get(40);
            page.addText(StreamUtil.concat(saveLabel, ":"));
            page.newLine();

            for (int i = 0; i < extraData.length; ++i) {
               String fieldName = StreamUtil.concat("file", "" + i);
               page.addCheckbox(nameItemId, fieldName, fieldName, fieldName);
               page.addText(extraData[i][3]);
               page.newLine();
            }

            page.addSubmit(nameItemId, "down", topBarTitle, currentFont);
            StyleBuilder st = new StyleBuilder();
            st.set(4, 16711680, (byte) 17);
            page.setStyle(st);
            page.newLine();
            page.newLine();
            page.newLine();
            saveLabel = Strings.get(632);
            page.addText(StreamUtil.concat("  ", saveLabel));
            page.newLine();
            if (changeName) {
               page.setStyle(st);
               page.addText(StreamUtil.concat(Strings.get(619), Strings.get(620)));
               page.newLine();
            }

            page.setStyle(st);
            page.addText(Strings.get(636));
            page.newLine();
            page.finishLayout();
            page.commit();
         }

         this.pushPage(
               page,
               new SoftKey(topBarTitle, (short) 103),
               new SoftKey(Strings.get(324),
                     (short) 24));
      } catch (Exception e) {
      }

   }

   public final void handleDownloadCommand(BrowserTab tab, String[] info,
         byte act) {
      switch (act) {
      case 0: {
         String[] fileInfo = info;
         try {
            // Same rebuild as in the batch path when no name fields are present.
            if (fileInfo[2] == null && fileInfo[3] == null) {
               fileInfo = StreamUtil.buildInfo(fileInfo[0], fileInfo[1]);
            }
         } catch (Exception e) {
         }
         tab.pendingDownload = fileInfo;
         byte[] title = StreamUtil.toBytes(Strings.get(608));
         boolean changeName = false;
         String fileName;
         if (tab.pendingDownload != null && tab.pendingDownload instanceof String[]) {
            String[] pending;
            if ((pending = (String[]) tab.pendingDownload).length > 3 && pending[3] != null
                  && pending[3].length() > 0) {
               // changeName drives the notice on the form that the sanitized name differs
               // from the one offered.
               if (!(fileName = sanitizeName(pending[3])).equals(pending[3])) {
                  changeName = true;
               }
            } else {
               fileName = Strings.get(610);
            }
         } else {
            fileName = Strings.get(610);
         }
         this.buildDownloadForm(title, StreamUtil.toBytes(fileName),
               TransferScreen.savePath, "ext:dwsave", new SoftKey(
                     Strings.get(325), (short) 103), new SoftKey(
                     Strings.get(324), (short) 24), changeName,
               tab.pendingDownload);
         return;
      }
      case 1:
         this.openExternal(info[0]);
         break;
      default:
         break;
      }
   }

   private final void sendSaveToRequest() {
      BrowserTab tab;
      if ((tab = this.getCurrentTab()) == null) {
         return;
      }

      Page p;
      if ((p = tab.currentPage()) == null) {
         return;
      }

      int image;
      // Needs a focused element on a page with a usable url. Only image elements or kind 14 go
      // on.
      if ((image = p.focusIndex) == -1 || p.url == null
            || StreamUtil.isInvalidUrl(p.url)) {
         return;
      }

      byte[] iii = Page.getElementInfo(p.elements, image);
      if (!Page.isImageType(iii[0]) && iii[0] != 14) {
         return;
      }

      // keys and values are parallel lists and must grow together before being copied into the
      // request arrays.
      Vector keys = new Vector();
      Vector values = new Vector();
      keys.addElement("command");
      values.addElement("saveto");
      keys.addElement("page_url");
      values.addElement(p.url);
      String link = p.getLinkUrl();
      byte[] image_type;
      if (Page.isImageType((image_type = (byte[]) ((Object[]) p.getElements(
            p.elements, p.focusIndex).elementAt(0))[0])[0])) {
         // For images, the image url is used unless it is null or at most four characters, in
         // which case the link url is used.
         if ((link = p.getImageUrl()) == null || link.length() <= 4) {
            link = p.getLinkUrl();
         }

         if (link != null) {
            keys.addElement("img_url");
            values.addElement(link);
         }
      } else if (link != null) {
         if (StreamUtil.isInvalidUrl(link)) {
            keys.removeAllElements();
            values.removeAllElements();
            return;
         }

         keys.addElement("link_url");
         values.addElement(link);
      }

      // For direct pages the cookies go along; the link cookie is labelled as an image or a link
      // cookie by the element kind.
      if (p.isWapDirect()) {
         keys.addElement("wap_direct");
         values.addElement("");
         CookieManager.getInstance();
         String a1 = CookieManager.getCookie(link);
         keys.addElement(Page.isImageType(image_type[0]) ? "img_cookie"
               : "link_cookie");
         values.addElement(a1);
         CookieManager.getInstance();
         String a2 = CookieManager.getCookie(p.url);
         keys.addElement("page_cookie");
         values.addElement(a2);
      }

      String[] key = new String[keys.size()];
      String[] value = new String[values.size()];
      keys.copyInto(key);
      values.copyInto(value);
      this.startTask(PageFactory.buildRequest(key,
            value, null), PageFactory.buildTarget(tab,
            0, PageFactory.createPage(0)));
   }

   private final void handleNetdiskDownload(String url, BrowserTab tab) {
      String cmdStr = "ext:dl_by_netdisk:";

      // Everything after the command prefix is split on "|". Field 0 is the link and field 3
      // serves as both reference and page url, so at least four fields are required.
      url = url.substring(url.indexOf(cmdStr) + cmdStr.length());
      String[] arr = StreamUtil.split(url, "|");
      CookieManager.getInstance();
      String cookie = CookieManager.getCookie(arr[0]);
      String[] entry = new String[] { "wap_direct", "command", "link_url",
            "link_ref", "page_url", "link_cookie" };
      String[] value = new String[] { "", "uclx", arr[0], arr[3], arr[3],
            cookie };
      this.startTask(PageFactory.buildRequest(entry, value, arr[3]), PageFactory.buildTarget(tab,
            0, PageFactory.createPage(0)));
   }

   private final void downloadCurrentLink() {
      BrowserTab tab;
      if ((tab = this.getCurrentTab()) == null) {
         return;
      }

      Page page;
      if ((page = tab.currentPage()) == null) {
         return;
      }

      byte[] iii;
      if (!Page.isImageType((iii = Page.getElementInfo(page.elements,
            page.focusIndex))[0])
            && iii[0] != 14) {
         return;
      }

      byte[] image_type = (byte[]) ((Object[]) page.getElements(
            page.elements, page.focusIndex).elementAt(0))[0];
      String link;
      if (Page.isImageType(image_type[0])) {
         if ((link = page.getImageUrl()) == null || link.length() <= 4) {
            link = page.getLinkUrl();
         }
      } else {
         link = page.getLinkUrl();
      }

      if (StreamUtil.isInvalidUrl(link)) {
         return;
      }

      // Direct pages build the download page locally; other pages ask the server with a
      // "download" command.
      if (page.isWapDirect()) {
         this.handleDownloadInfo(tab, new String[] { link,
               page.url, null, null, null, null });
      } else {
         String ref = page.url;
         if (link != null) {
            Object[] entry = PageFactory.buildRequest(new String[] { "command",
                  "url", "ref" }, new String[] { "download", link,
                  ref == null ? "" : ref }, null);
            Page target = PageFactory.createPage(0);
            this.startTask(entry, PageFactory.buildTarget(this.getCurrentTab(),
                  0, target));
         }
      }

      this.postEvent(2359418);
   }

   private final void openDownloadManager() {
      this.showDownloadManager(0);
   }

   /**
    * The transfer view is created once and reused. Target 0 pushes it, and target 2 only shows a
    * message and returns before mode is touched and before the event fires.
    */
   private void showDownloadManager(int target) {
      if (this.transferTab == null) {
         this.transferTab = new BrowserTab(this);
         Page page = Page.create();
         TransferScreen screen;
         ((BaseScreen) (screen = new TransferScreen(this,
               (byte) 0))).attach(page);
         page.setHandler(screen);
         this.transferTab.loadPage(page);
         this.transferTab.overlay = screen;
      }

      if (target == 0) {
         this.pushLayer(this.transferTab, (Menu) null, (Object) null);
         this.refreshLayout();
      } else if (target == 2) {
         this.showScreen(Strings.get(621), this);
         return;
      }

      // Once mode is 0 it is never changed here again.
      if (this.transferViewState != 0) {
         this.transferViewState = (byte) target;
      }

      ((BaseScreen2) this).postEvent(2359418);
   }

   private final void openDownloadList() {
      this.pushListScreen(0, 0);
   }

   private void pushListScreen(int kind, int index) {
      Page page = Page.create();
      // The page must be pushed first; the peek that follows relies on it to find the tab that
      // owns it.
      this.pushPage(page, (SoftKey) null, (SoftKey) null);
      BaseScreen browser = new FileBrowser(this,
            (BrowserTab) this.pageStack.peek(), kind, index);
      ((BrowserTab) this.pageStack.peek()).overlay = browser;
      browser.attach(page);
      page.setHandler(browser);
   }

   private void toggleViewMode() {
      // Toggles between 0 and savedMode. The result indexes a five-entry table, so savedMode
      // must be in 0..4.
      Settings.mode = Settings.mode == 0 ? Settings.savedMode : (byte) 0;
      Settings.save();
      byte index = Settings.mode == 0 ? (byte) 0 : Settings.savedMode;
      this.showScreen(Strings.get(new int[] { 148, 149, 150, 151, 152 }[index]),
            (Displayable) null);
   }

   private void rebuildLayout() {
      StreamUtil.reset();
      this.readLayoutSettings();
      this.layoutComponents(true);
      this.dirty = true;
   }

   public final void quitApp() {
      // Set before shutdown so a pauseApp arriving afterwards does not save a second time.
      // notifyDestroyed runs in finally even if shutdown throws.
      this.destroyed = true;
      try {
         shutdown(true);
      } catch (Exception e) {
      } finally {
         this.webClient.notifyDestroyed();
      }
   }

   public final void pauseApp() {
      if (!this.destroyed) {
         shutdown(false);
      }

   }

   /**
    * Pending transfers are saved first, and Storage.close comes last after every other save. quit
    * decides whether saved tasks are marked paused.
    */
   private static void shutdown(boolean quit) {
      if (TransferScreen.instance != null && TransferScreen.tasksLoaded()) {
         persistState(quit);
      }

      Settings.exiting = true;
      Settings.saveState();
      Settings.saveConfig();
      DeviceInfo.getInstance().save();
      if (isSyncEnabled()) {
         CookieManager.getInstance().save();
      }

      Storage.close();
   }

   public static void persistState(boolean shouldPause) {
      if (TransferScreen.instance != null) {
         TransferScreen.saveTasks(TransferScreen.tasks, shouldPause);
      }

   }

   // settings menus, history, phone requests, alerts and memory

   /**
    * Any exception while building is swallowed, so the page may be left half written with no
    * error reported.
    */
   public static void writeNaviPage(Page page) {
      try {
         page.setUrl("ext:lp:lp_navi");
         page.setLayout(14);
         page.displayMode = 2;
         page.beginBody();
         page.beginLink("ext:lp:lp_history", null);
         page.appendText(Strings.get(310));
         page.endLink();
         page.newLine();
         page.beginLink("ext:lp:lp_help", null);
         page.appendText(Strings.get(2));
         page.endLink();
         page.endBody();
      } catch (Exception e) {
      }
   }

   /**
    * Writes label, value, then a tappable action whose link is "ext:cp:" followed by the value;
    * for value "123" the link is "ext:cp:123".
    */
   private static void writeCopyLink(Page page, String label, String value, int color) {
      String blank = " ";
      StyleBuilder styleBuilder = new StyleBuilder();
      styleBuilder.set(4, color, (byte) 17);
      page.setStyle(styleBuilder);
      // A null label becomes a single space, so the value still starts after a text run.
      if (label == null) {
         label = blank;
      }
      page.appendText(label);
      page.setStyle(styleBuilder);
      page.appendText(value);
      page.appendText(" ");
      page.beginLink(new StringBuffer().append("ext:cp:").append(value).toString(), null);
      // The action text uses the theme color Settings.colors[142] rather than the caller's
      // color, so it stands apart from the value.
      styleBuilder.set(4, Settings.colors[142], (byte) 17);
      page.setStyle(styleBuilder);
      page.appendText(Strings.get(295));
      page.endLink();
      page.newLine();
   }

   private static void writeRow(Page page, String label, String value, int color) {
      String text;
      String blank = " ";
      StyleBuilder styleBuilder = new StyleBuilder();
      styleBuilder.set(4, color, (byte) 17);
      page.setStyle(styleBuilder);
      if (label == null) {
         label = blank;
      }
      page.appendText(label);
      page.setStyle(styleBuilder);
      // Unlike writeCopyLink, a null value is replaced by a space here too.
      if (value == null) {
         text = blank;
      } else {
         text = value;
      }
      page.appendText(text);
      page.newLine();
   }

   /**
    * Builds the message form and shows it in the current tab. Any exception skips the rest
    * silently, so the form and the soft keys may not appear.
    */
   private final void showSmsForm(String number, String text, String url) {
      try {
         BrowserTab currentTab = getCurrentTab();
         Page page = Page.create();
         page.setUrl("ext:sms");
         page.beginBody();
         page.kind = currentFont;
         page.startContent();
         page.setTitle(Strings.get(63));
         int formId = page.addForm(StreamUtil.toBytes("ext:sms"), 0, 0, null, null);
         page.appendText(Strings.get(59));
         page.newLine();
         // The number field is capped at 25 characters and the message field at 1024.
         page.addInput(formId, "ext:num", null, number, null, currentFont, 1, 25, -1, 1, 4, false);
         page.appendText(Strings.get(60));
         page.newLine();
         page.addInput(formId, "txt", null, text, null, currentFont, 4, 1024, -1, 2, 1, false);
         // The hidden url field is only added when a non-empty url is given.
         if (StreamUtil.isNotEmpty(url)) {
            page.addHiddenField(StreamUtil.toBytes("url"), null, StreamUtil.toBytes(url), formId);
         }
         page.addSubmitButton(formId, "send", Strings.get(61), currentFont);
         page.newLine();
         page.appendText(Strings.get(64));
         page.newLine();
         page.appendText(Strings.get(125));
         page.appendFooter();
         page.endBody();
         currentTab.showPage(page);
         // Soft keys are set only after the page has been shown in the tab.
         setSoftKeys(menuKey, backButton);
         postEvent(2359418);
      } catch (Exception e) {
      }
   }

   /**
    * The dialog manager is created on first use. It gets the full height when layoutMode is 2;
    * otherwise the bottom bar's height is subtracted, so bottomBar must be set by then.
    */
   private void showKeyMappingScreen() {
      if (this.keyMappingScreen == null) {
         this.keyMappingScreen = new KeyMappingScreen(this);
      }
      this.keyMappingScreen.setSize(getWidth(), getHeight() - (layoutMode == 2 ? 0 : this.bottomBar.getHeight()));
      updateSoftKeys();
   }

   private void buildMainMenu() {
      Page page = Page.create();
      beginMenu(page, Strings.get(216));
      StyleBuilder styleBuilder = new StyleBuilder();
      styleBuilder.set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
      Image icon = Strings.getImage(36);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(284), icon, (byte) 116, (byte) 0);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(285), icon, (byte) 117, (byte) 0);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(286), icon, (byte) 118, (byte) 0);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(287), icon, (byte) 119, (byte) 0);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(451), Strings.getImage(36), (byte) -103, (byte) 0);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(2), icon, (byte) -108, (byte) 0);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(575), icon, (byte) 54, (byte) 1);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(282), icon, (byte) 46, (byte) 1);
      // restore the defaults (event 52), which no other item offers
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(706), icon, (byte) 52, (byte) 1);
      endMenu(page);
      pushPageFull(page, null, new SoftKey(Strings.get(432), (short) 24), null, null);
   }

   private void showHelpPage() {
      Page page = Page.create();
      page.kind = currentFont;
      page.setLayout(25);
      fillHelpPage(page);
      pushPageFull(page, null, new SoftKey(Strings.get(432), (short) 24), null, null);
   }

   /**
    * Must be paired with endMenu, which closes the block and body opened here.
    */
   private static void beginMenu(Page page, String title) {
      page.kind = currentFont;
      page.setAlignment(2);
      page.clearContent();
      page.setLayout(25);
      page.setTitle(title);
      StyleBuilder styleBuilder = new StyleBuilder();
      styleBuilder.set(22, 5000, (byte) 9).set(23, 10000, (byte) 9).set(24, 5000, (byte) 9).set(25, 10000, (byte) 9);
      page.beginBody();
      page.setStyle(styleBuilder);
      page.beginBlock();
   }

   private static void endMenu(Page page) {
      page.endBlock();
      page.endBody();
   }

   private void buildSettingsMenu() {
      Page page = Page.create();
      beginMenu(page, Strings.get(284));
      BrowserTab.addCheckbox(page, Strings.get(215), "6", Settings.flag6);
      if (!Platform.isSpecialModel()) {
         BrowserTab.addCheckbox(page, Strings.get(313), "33", Settings.flag33 == 1);
      }
      BrowserTab.addCheckbox(page, Strings.get(226), "7", Settings.flag7 == 1);
      Image icon = Strings.getImage(36);
      String[] options = new String[]{Strings.get(198), Strings.get(199), Strings.get(200)};
      BrowserTab.addChoice(page, Strings.get(197), "1", null, icon, options, Settings.choice1);
      String[] options2 = new String[]{Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398)};
      BrowserTab.addChoice(page, Strings.get(393), "36", null, icon, options2, Settings.choice36);
      if (!Settings.isChoice11Hidden()) {
         String[] options3 = new String[]{Strings.get(543), Strings.get(544), Strings.get(545), Strings.get(546), Strings.get(547), Strings.get(548), Strings.get(549), Strings.get(550), Strings.get(551)};
         BrowserTab.addChoice(page, Strings.get(542), "11", null, icon, options3, Settings.choice11, 1);
      }
      String[] options4 = new String[]{Strings.get(219), "8K", "15K", "25K", "50K", "100K", "200K"};
      BrowserTab.addChoice(page, Strings.get(210), "2", null, icon, options4, Settings.choice2);
      String[] options5 = new String[]{Strings.get(202), Strings.get(203), Strings.get(204), Strings.get(205), Strings.get(206)};
      BrowserTab.addChoice(page, Strings.get(201), "3", null, icon, options5, Settings.choice3);
      if (DeviceInfo.getInstance().isSupported()) {
         String[] options6 = new String[]{Strings.get(243), Strings.get(244)};
         // The stored choice10 is one-based and the choice list is zero-based, so 1 is shown as
         // the first option.
         BrowserTab.addChoice(page, Strings.get(242), "10", null, icon, options6, Settings.choice10 - 1);
      }
      endMenu(page);
      pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
   }

   private void buildSpeedMenu() {
      Page page = Page.create();
      beginMenu(page, Strings.get(285));
      StyleBuilder styleBuilder = new StyleBuilder();
      styleBuilder.set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
      BrowserTab.addCheckbox(page, Strings.get(493), "25", !Settings.flag25);
      BrowserTab.addCheckbox(page, Strings.get(220), "20", Settings.flag20 == 1);
      Object o = null;
      Image icon = Strings.getImage(36);
      if (Platform.supportsSizeLimit()) {
         String[] sizes = new String[]{"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M"};
         // fall back to the second entry when the stored index is out of range
         byte selected = Settings.choice18 % sizes.length == Settings.choice18 ? Settings.choice18 : (byte) 1;
         BrowserTab.addChoice(page, Strings.get(211), "18", null, icon, sizes, selected);
      }
      // choice14 is also stored one-based and shifted to a zero-based index.
      BrowserTab.addChoice(page, Strings.get(218), "14", null, icon, new String[]{Strings.get(473), Strings.get(474)}, Settings.choice14 - 1);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(221), icon, (byte) -109, (byte) 0);
      endMenu(page);
      pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
   }

   private void buildLanguageMenu() {
      String[] names;
      Page page = Page.create();
      beginMenu(page, Strings.get(286));
      Image icon = Strings.getImage(36);
      // languages come in triples: code, display name, third value
      String[] languages = Strings.getLanguages();
      int selected = 0;
      if (languages != null) {
         // Integer division drops any trailing incomplete triple; nine entries give three
         // names.
         int count = languages.length / 3;
         names = new String[count];
         for (int i = 0; i < count; i++) {
            String code = languages[i * 3];
            names[i] = languages[(i * 3) + 1];
            // The match is case-insensitive. If no code matches the locale, the first language
            // stays selected; if several match, the last one wins.
            if (StreamUtil.equalsIgnoreCase(code, locale)) {
               selected = i;
            }
         }
      } else {
         // Without a language table only one name is offered, with index 0 selected.
         names = new String[]{"English"};
      }
      BrowserTab.addChoice(page, Strings.get(233), "35", Strings.get(234), icon, names, selected);
      String[] modes = new String[]{Strings.get(438), Strings.get(437)};
      BrowserTab.addChoice(page, Strings.get(436), "34", null, icon, modes, KeyMappingScreen.getMode(), 2);
      if (Platform.isSpecialModel()) {
         BrowserTab.addCheckbox(page, Strings.get(478), "37", Settings.mode37 < 2);
      }
      BrowserTab.addCheckbox(page, Strings.get(213), "22", Settings.isFlag22());
      page.newLine();
      BrowserTab.addCheckbox(page, Strings.get(214), "24", Settings.flag24);
      if (Platform.supportsFlag26()) {
         BrowserTab.addCheckbox(page, Strings.get(225), "26", Settings.flag26);
      }
      BrowserTab.addCheckbox(page, Strings.get(222), "23", Settings.flag23 == 1);
      if (Platform.isSpecialModel()) {
         BrowserTab.addCheckbox(page, Strings.get(536), "39", Settings.mode39 % 2 == 1);
      }
      BrowserTab.addCheckbox(page, Strings.get(570), "42", Settings.mode42 % 2 == 1);
      endMenu(page);
      pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
   }

   private void buildDisplayMenu() {
      Page page = Page.create();
      beginMenu(page, Strings.get(287));
      BrowserTab.addCheckbox(page, Strings.get(533), "38", Settings.flag38 == 1);
      BrowserTab.addCheckbox(page, Strings.get(561), "40", Settings.flag40 == 1);
      page.newLine();
      BrowserTab.addChoice(page, Strings.get(229), "28", null, Strings.getImage(36), new String[]{Strings.get(230), Strings.get(231), Strings.get(232)}, Settings.choice28);
      StyleBuilder styleBuilder = new StyleBuilder();
      styleBuilder.set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(528), Strings.getImage(36), (byte) 17, (byte) 1);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(283), Strings.getImage(36), (byte) 34, (byte) 0);
      page.endBlock();
      endMenu(page);
      pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
   }

   private void buildHelpMenu() {
      Page page = Page.create();
      beginMenu(page, Strings.get(2));
      StyleBuilder styleBuilder = new StyleBuilder();
      styleBuilder.set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
      Image icon = Strings.getImage(36);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(322), icon, (byte) 95, (byte) 1);
      page.setStyle(styleBuilder);
      BrowserTab.addMenuItem(page, Strings.get(569), icon, (byte) 18, (byte) 0);
      endMenu(page);
      pushPageFull(page, null, new SoftKey(Strings.get(324), (short) 24), null, null);
   }

   private void buildAdvancedMenu() {
      Page page = Page.create();
      beginMenu(page, Strings.get(221));
      new StyleBuilder().set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
      StyleBuilder fieldStyle = new StyleBuilder().set(41, 10000, (byte) 9).set(39, 1000, (byte) 9).set(40, 1000, (byte) 9).set(38, 1000, (byte) 9);
      // Each single-line field is the font height plus 4 pixels tall and 6 pixels narrower than
      // the page. The second field is three such lines tall.
      int fieldHeight = StreamUtil.getFontHeight(currentFont) + 4;
      int fieldWidth = page.width - 6;
      BrowserTab.addCheckbox(page, Strings.get(221), "15", Settings.flag15 != 0);
      page.setStyle(fieldStyle);
      page.beginBlock();
      byte[] name16 = StreamUtil.toBytes("16");
      page.setStyle(fieldStyle);
      // When no text is stored, a default localized string is placed in the field.
      page.addTextField(0, name16, name16, StreamUtil.toBytes(StreamUtil.isEmpty(Settings.text16) ? Strings.get(247) : Settings.text16), null, fieldWidth, fieldHeight, 64, 1, 1, 0);
      page.appendText(Strings.get(248));
      page.newLine();
      StyleBuilder noteStyle = new StyleBuilder();
      noteStyle.set(4, 16711680, (byte) 17);
      page.setStyle(noteStyle);
      page.appendText(Strings.get(249));
      page.newLine();
      page.appendText(Strings.get(250));
      page.newLine();
      byte[] name17 = StreamUtil.toBytes("17");
      page.addTextField(0, name17, name17, StreamUtil.toBytes(StreamUtil.isEmpty(Settings.text17) ? Strings.get(251) : Settings.text17), null, fieldWidth, fieldHeight * 3, 1024, 2, 1, 0);
      page.appendText(Strings.get(252));
      page.newLine();
      page.setStyle(noteStyle);
      page.appendText(Strings.get(253));
      page.newLine();
      page.endBlock();
      endMenu(page);
      pushPageFull(page, new SoftKey(Strings.get(325), (short) 100), new SoftKey(Strings.get(324), (short) 24), null, null);
   }

   /**
    * Keeps a most-recent-first list of at most 10 strings and ignores empty items. An item
    * already at the front leaves the list unchanged; one found further down is moved to the
    * front. Adding "c" to [a, b, c] gives [c, a, b].
    */
   public static void addToHistory(String item, Vector list) {
      if (StreamUtil.isEmpty(item)) {
         return;
      }
      int size = list.size();
      int i = 0;
      // Elements are cast to String, so the list must hold only strings.
      while (i < size) {
         if (!item.equals((String) list.elementAt(i))) {
            i++;
            continue;
         }
         if (i == 0) {
            return;
         }
         list.removeElementAt(i);
         break;
      }
      list.insertElementAt(item, 0);
      // Only one element is dropped, which is enough because at most one is added per call.
      if (list.size() > 10) {
         list.removeElementAt(list.size() - 1);
      }
   }

   /**
    * Appends to Settings.historyEntries with the oldest entry at index 0, the reverse of
    * addToHistory. The URL comes from the page, or from fallbackUrl when the page or its URL is
    * null.
    */
   public static void recordHistory(Page page, String fallbackUrl) {
      HistoryEntry historyEntry;
      Vector entries = Settings.historyEntries;
      String url = (page == null || page.url == null) ? fallbackUrl : page.url;
      // Empty, "t:" prefixed, local and command URLs are never recorded.
      if (StreamUtil.isEmpty(url) || url.startsWith("t:") || StreamUtil.isLocalUrl(url) || url.startsWith("http://command/command=")) {
         return;
      }
      String title = null;
      try {
         title = page.getTitle();
      } catch (Exception e) {
      }
      historyEntry = new HistoryEntry();
      // An entry with no title uses its URL as the title.
      if (StreamUtil.isEmpty(title)) {
         title = url;
      }
      historyEntry.title = title;
      historyEntry.url = url;
      if (page != null)
         historyEntry.kind = (byte) ((int[]) page.attributes[9])[0];
      // The scan runs backwards so removing an entry does not skip the one after it. Every
      // earlier entry with the same URL is removed, so a revisit moves to the end.
      for (int i = entries.size() - 1; i >= 0; i--) {
         HistoryEntry existing = (HistoryEntry) entries.elementAt(i);
         if (!(existing == null || existing.url == null || !existing.url.equals(historyEntry.url))) {
            entries.removeElementAt(i);
         }
      }
      // The cap is maxHistory (20). Because duplicates were removed first, the oldest entry is
      // dropped only when the list is still full.
      if (entries.size() >= maxHistory) {
         entries.removeElementAt(0);
      }
      entries.addElement(historyEntry);
   }

   public final void openExternal(String url) {
      // The app quits only when the request asks for exit and the platform quits on platform
      // requests; a failed request is ignored here.
      if (platformRequest(url) == 1 && Platform.quitsOnPlatformRequest()) {
         quitApp();
      }
   }

   public final void handleCommand(String url) {
      int result = platformRequest(url);
      // A failed request shows an alert. The exit path is taken only when the platform closes on
      // requests.
      if (result == 2) {
         showScreen(Strings.get(124), null);
      } else if (result == 1 && Platform.closesOnPlatformRequest()) {
         handleExit();
      }
   }

   private void handleExit() {
      // The app quits immediately only when pushMenuWithCode returns false, and browsing flags
      // are applied before quitting.
      if (!pushMenuWithCode(new String[]{Strings.get(530)}, (byte) -77)) {
         applyBrowsingFlags();
         quitApp();
      }
   }

   public static void releaseCaches() {
      // Pending data is flushed before the references are cleared, so nothing queued is dropped.
      StreamUtil.flush(StreamUtil.pendingKeys, StreamUtil.pendingValues);
      StreamUtil.pendingKeys = null;
      StreamUtil.pendingValues = null;
   }

   // 1: request accepted and the application should exit, 0: accepted, 2: failed
   private final int platformRequest(String url) {
      try {
         return this.webClient.platformRequest(url) ? 1 : 0;
      } catch (Throwable th) {
         return 2;
      }
   }

   public final void showScreen(String message, Displayable displayable) {
      // With no displayable given, the alert returns to whatever is on screen now.
      StreamUtil.showAlert(this.display, message, displayable != null ? displayable : this.display.getCurrent());
   }

   public final void showUrl(String message) {
      showScreen(message, null);
   }

   public final void showIfIdle(String message) {
      // Messages are dropped rather than queued while toastState is not 0.
      if (toastState == 0) {
         showScreen(message, null);
      }
   }

   public final void showHelp() {
      showScreen(Strings.get(75), null);
   }

   public final void showAbout() {
      showScreen(Strings.get(77), null);
   }

   private void sharePageBySms() {
      // A message from DialogManager takes precedence over sharing the current page address.
      if (DialogManager.getInstance().hasMessage()) {
         showSmsForm(null, DialogManager.getInstance().getMessage(), null);
         return;
      }
      String url = getCurrentTab().getPage().url;
      AppContext appContext = this;
      StringBuffer buffer = new StringBuffer();
      // An empty page URL is replaced by a fixed address; the text sent is the address, a space,
      // and "(Web Browser)".
      buffer.append(StreamUtil.isEmpty(url) ? "http://wap.example" : url).append(" ").append("(Web Browser)");
      appContext.showSmsForm(null, buffer.toString(), null);
   }

   public final void goStartPage() {
      BrowserTab currentTab = getCurrentTab();
      if (currentTab != null && currentTab.isLoading()) {
         currentTab.stopLoading();
      }
      String url = currentTab == null ? null : currentTab.getPage().url;
      // When flags is 1, the navigation page is shown and flags reset, and the start page is
      // still opened. Otherwise, being on the navigation page already ends the call without
      // opening it.
      if (flags == 1) {
         showNavi();
         flags = 0;
      } else if ("ext:lp:lp_navi".equals(url)) {
         return;
      }
      openUrlAt("ext:startpage", 0);
   }

   /**
    * Returns true at once when memory is not low; only then is the staged release skipped.
    */
   public final boolean freeMemoryIfLow(int required) {
      TransferWorker.increment(TransferWorker.lowMemoryCounter, 1L, true);
      boolean ok = true;
      if (Platform.getInstance().isMemoryLow(required)) {
         ok = releaseMemory(required);
      }
      return ok;
   }

   // Frees memory in stages until enough is available; after a failure, retries are blocked for 8 seconds.
   private boolean releaseMemory(int required) {
      boolean freed = false;
      long currentTimeMillis = System.currentTimeMillis();
      // While the previous attempt failed less than 8000 ms ago, this returns false without
      // freeing anything.
      if (memoryReleaseFailed && currentTimeMillis - memoryReleaseFailTime < 8000L) {
         return false;
      }
      memoryReleaseFailed = false;
      int stage = 0;
      while (true) {
         switch (stage) {
            case 0: {
               Page page = null;
               try {
                  page = getCurrentTab().getPage();
               } catch (Exception e) {
               }
               // Cache 1 is purged with the current page passed in, which may be null if the
               // tab lookup threw.
               ResourceCache.purge(1, page);
               ResourceCache.purge(2, null);
               Strings.clearCache();
               Platform.collectGarbage();
               break;
            }
            case 1: {
               // ask the tabs, smallest first, to release memory
               boolean tabFreed = false;
               int size = openTabs.size();
               int[][] sizes = new int[2][size];
               for (int i = 0; i < size; i++) {
                  BrowserTab browserTab = (BrowserTab) openTabs.elementAt(i);
                  sizes[0][i] = i;
                  sizes[1][i] = browserTab.pages.size();
               }
               int[] order = StreamUtil.sortPairs(sizes)[0];
               for (int i = 0; i < order.length; i++) {
                  BrowserTab candidate = (BrowserTab) openTabs.elementAt(order[i]);
                  // The first tab that reports success stops the loop; the rest are left
                  // alone.
                  if (candidate != null && (tabFreed = candidate.freeMemory(required))) {
                     break;
                  }
               }
               freed = tabFreed;
               break;
            }
            case 2:
               clearIconCache();
               Page.imageCache.clear();
               Platform.collectGarbage();
               break;
            default:
               break;
         }
         // The assignment inside the condition makes the method return true as soon as memory
         // is no longer low after any stage.
         if (freed || (freed = !Platform.getInstance().isMemoryLow(required))) {
            return freed;
         }
         // Stage 3 frees nothing and is only one last memory check before giving up.
         if (stage == 3) {
            break;
         }
         stage++;
      }
      // Only reached when every stage failed; this arms the 8-second block.
      memoryReleaseFailed = true;
      memoryReleaseFailTime = System.currentTimeMillis();
      return freed;
   }

   public final boolean handleBack() {
      // Uses the same staged memory release as freeMemoryIfLow, with 131072 as the required amount.
      return freeMemoryIfLow(131072);
   }

   private int adjustForLayout(int keyCode) {
      boolean remap = false;
      // Codes pass through unchanged while input is locked. When mapping is enabled, only
      // reserved keys are remapped, and only while no menu is shown and alertScreen.state is not
      // 0. When mapping is disabled, every unlocked key is remapped.
      if (!(Profiles.isReady() || (KeyMappingScreen.isEnabled() && (!AccessRules.isReserved(keyCode) || hasVisibleMenu() || this.alertScreen.state == 0)))) {
         remap = true;
      }
      return remap ? KeyMappingScreen.mapKeyCode(keyCode) : keyCode;
   }

   // scroll state, touch buttons, menu-bar keys and soft keys

   public final void stepScrolling() {
      switch (modeIndex) {
      case 1:
         // The target is a quarter of scrollOffset; each call adds 20 until it is reached, then
         // clamps. With scrollOffset 100 the target is 25: calls give 20, 40, then clamp to 25
         // and mode 2.
         if (cachedScale >= viewportHeight >>> 2) {
            modeIndex = 2;
            cachedScale = viewportHeight >>> 2;
         } else {
            cachedScale = cachedScale + 20;
         }
         break;
      default:
         break;
      }
   }

   public final boolean isSettled() {
      if (modeIndex == 2) {
         return true;
      }
      return false;
   }

   public final boolean isScrolling() {
      if (modeIndex == 1) {
         return true;
      }
      return false;
   }

   public final boolean isIdle() {
      if (modeIndex == 0) {
         return true;
      }
      return false;
   }

   private void paintBars(GfxContext g) {
      // keyHandler sees the event before alertScreen.
      keyHandler.handleEvent(g);
      alertScreen.handleEvent(g);
   }

   public final void restartSession() {
      Platform.getInstance().dispatch(18);

      // browsingMode must be set before layout and save so both see the new mode.
      Settings.browsingMode = 1;
      readLayoutSettings();
      // Key mapping is initialised only when no mode is set yet, keeping a user choice.
      if (KeyMappingScreen.isModeUnset()) {
         KeyMappingScreen.setMode(0);
         KeyMappingScreen.ensureKeyTable();
      }
      Settings.save();
      layoutComponents(true);

      refreshLayout();
      postEvent(2359418);
   }

   public static boolean hitTest(Bar bar, int x, int y) {
      // A null bar never hits.
      if (bar != null && bar.contains(x, y)) {
         return true;
      }
      return false;
   }

   public final void processEventInput(int keyCode) {
      // In mode 4 a handled nonzero key closes the menu, and key 0 reopens it with command 13
      // enabled only for a non-start page with a nonblank name. Command 14 is refreshed whether
      // or not the key was handled.
      if (alertScreen.mode == 4) {
         if (alertScreen.handleKey(keyCode)) {

            if (keyCode != 0) {
               postEvent(112);
               alertScreen.close();
               toggleMenu(false);

            } else {

               final BrowserTab currentTab = getCurrentTab();

               final int buttonIndex = alertScreen.indexOfCommand((byte) 13);
               if (buttonIndex != -1) {

                  final Page browserPage = currentTab.getPage();
                  final boolean bEdit = browserPage.name != null
                        && !StreamUtil.isBlank(browserPage.name)
                        && currentTab.isStartPage() == false;

                  alertScreen.setEnabled(buttonIndex, bEdit);

               }
               toggleMenu(true);
            }

            dirty = true;
         }

         // Address bar jump button is enabled everywhere except on the start page
         final int jumpButtonIndex = alertScreen.indexOfCommand((byte) 14);
         if (jumpButtonIndex != -1) {

            final BrowserTab currentTab = getCurrentTab();
            alertScreen.setEnabled(jumpButtonIndex,
                  currentTab.isStartPage() == false);
         }

      } else if (alertScreen.mode == 2) {
         // In mode 2 key 0 sets back, forward and jump states before switching to mode 4, so
         // the menu opens with current enablement.
         if (alertScreen.handleKey(keyCode)) {
            if (keyCode == 0) {

               final BrowserTab currentTab = getCurrentTab();
               final int backIndex = alertScreen.indexOfCommand((byte) 12);
               final int forwardIndex = alertScreen.indexOfCommand((byte) 11);
               final int jumpIndex = alertScreen.indexOfCommand((byte) 14);

               if (backIndex != -1) {
                  alertScreen.setEnabled(backIndex, currentTab.canGoBack());
               }
               if (forwardIndex != -1) {
                  alertScreen.setEnabled(forwardIndex, currentTab.canGoForward());
               }
               if (jumpIndex != -1) {
                  alertScreen.setEnabled(jumpIndex, currentTab.isStartPage() == false);
               }
               alertScreen.setMode(4);

               setSoftKey(selectKey, 1);
               setSoftKey(cancelKey, 3);
               bottomBar.refresh();
               postEvent(8);
               toggleMenu(true);
            } else {
               toggleMenu(false);
               alertScreen.close();
               postEvent(112);
            }
            dirty = true;
         }
      }
      // Key 0 hides the cursor; updateButtonStates shows buttons only while cursorHidden is 0.
      cursorHidden = keyCode == 0 ? (byte) 1 : (byte) 0;
   }

   private void downloadCurrentPage() {
      final Page page = WebClient.instance.getCurrentTab().getPage();
      String url = page.getUrl();

      if (url.length() >= 9 && !page.hasFlag(3)
            && (!StreamUtil.isUrl(url) || !StreamUtil.startsWith(url, "https://"))) {
         final Page currentPage = WebClient.instance.getCurrentTab().getPage();
         final String url3 = currentPage.getUrl();
         if (!StreamUtil.isInternalUrl(url3)) {
            final String fileName3 = extractFileName(url3);

            WebClient.instance.openUrlAt(joinFields("ext:add_dl/", new String[] {
                  url3, currentPage.name, null, fileName3, null, null }), 0);
         }
         return;
      }

      // Otherwise the already loaded bytes are saved under a name with a matching extension
      try {
         byte[] data;
         {
            final Page browserPage = this.getCurrentTab().getPage();
            // Flag 3 pages save their first entry, with its URL decoded from entries.
            if (browserPage.hasFlag(3)) {
               final short idx = 0;
               data = browserPage.content.getData(idx);
               url = browserPage.decodeUrl((byte[]) browserPage.entries
                     .elementAt(idx));
            } else {
               data = browserPage.getData();
               url = browserPage.getUrl();
            }
         }
         // Nothing is offered when there is no data; any exception also ends the method without
         // a form.
         if (data == null || data.length == 0) {
            return;
         }

         String fileName = extractFileName(url);

         if (fileName != null && fileName.length() > 0) {

            // Names already ending in .png, .jpg or .gif are kept. Otherwise the type is
            // sniffed from the bytes and appended, so "a.php" holding JPEG bytes becomes
            // "a.php.jpg". Unknown bytes lose their last extension (when the dot is not the
            // first character) and get ".png", so "a.php" becomes "a.png".
            if (!(fileName.endsWith(".png") || fileName
                  .endsWith(".jpg") || fileName.endsWith(".gif"))) {
               String extension;
               if (StreamUtil.isPng(data)) {
                  extension = ".png";
               } else if (StreamUtil.isJpeg(data)) {
                  extension = ".jpg";
               } else if (StreamUtil.isGif(data)) {
                  extension = ".gif";
               } else {
                  final int lastDot = fileName.lastIndexOf('.');
                  if (lastDot > 0) {
                     fileName = fileName.substring(0, lastDot);
                  }
                  extension = ".png";
               }

               fileName = StreamUtil.concat(fileName, extension);
            }
         }

         final String fileName2 = fileName;

         final byte[] suggestedFilename = StreamUtil.getBytes(fileName2);

         // The bytes are parked on the tab before the form is built.
         getCurrentTab().downloadData = data;
         buildDownloadForm(StreamUtil.getBytes(Strings.get(613)),
               suggestedFilename, TransferScreen.savePath,
               "ext:ds", new SoftKey(Strings.get(613), (short) 105),
               new SoftKey(Strings.get(324), (short) 24),
               false, null);

      } catch (Exception e) {
      }
   }

   private int indexOfWindow(int windowId) {
      return StreamUtil.indexOf(openTabs, focusIndex,
            windowId, true);
   }

   public final void updateSoftKeys() {

      final BrowserTab currentTab = getCurrentTab();
      if (currentTab == null) {
         return;
      }

      if (currentTab.isBrowsing()) {

         // The bar is rebuilt only when its mode does not match browsing, and the old selection
         // is put back afterwards.
         if (bottomBar.mode == 0) {
            final byte oldSelection = bottomBar.selectedIndex;
            buildTabBar();
            layoutBottomBar();
            setBottomBarMode(oldSelection);
            dirty = true;
         }

         final BrowserTab currentTab2 = getCurrentTab();
         if (currentTab2 != null) {

            bottomBar.setEnabled(0, true);
            final Object[] backItem = (Object[]) bottomBar.getItem(0);
            final Page page;
            // A ready page with content keeps slot 0 enabled with the alternative values in
            // elements 2 and 3; otherwise slot 0 is back and is enabled only when going back
            // is possible off the start page.
            if ((page = currentTab2.getPage()) != null
                  && page.hasContent()
                  && page.isReady()) {

               backItem[2] = new Integer(89);
               backItem[3] = new Byte((byte) (-84));
            } else {
               backItem[2] = new Integer(78);
               backItem[3] = new Byte((byte) 12);
               bottomBar.setEnabled(0,
                     currentTab2.canGoBack() && !currentTab2.isStartPage());
            }

            bottomBar.setEnabled(1, true);
            final Object[] forwardItem = (Object[]) bottomBar.getItem(1);

            // On the start page slot 1 gets the alternative values, sets element 4 to true and
            // stays enabled.
            if (currentTab2.isStartPage() == false) {
               forwardItem[2] = new Integer(79);
               forwardItem[3] = new Byte((byte) 11);
               bottomBar.setEnabled(1,
                     currentTab2.canGoForward()
                           && currentTab2.isStartPage() == false);
            } else {
               forwardItem[2] = new Integer(82);
               forwardItem[3] = new Byte((byte) -83);
               forwardItem[4] = new Boolean(true);
            }
         }

      } else {
         if (bottomBar.mode == 3) {

            final byte oldSelection = bottomBar.selectedIndex;
            buildCommandBar();
            layoutBottomBar();
            setBottomBarMode(oldSelection);
            dirty = true;
         }

         // The menu, Profiles, popup and dialog branches return before postEvent(8).
         if (hasVisibleMenu()) {
            return;
         }

         if (Profiles.isReady()) {
            final SoftKey leftSk = Profiles.get().leftKey;
            final SoftKey cancelSk = Profiles.get().rightKey;

            setThreeSoftKeys(leftSk, Profiles.get().middleKey, cancelSk);

            return;
         } else if (isPopupVisible()) {
            setThreeSoftKeys(keyMappingScreen.leftSoftKey, null,
                  keyMappingScreen.rightSoftKey);
            return;
         } else if (DialogManager.getInstance().isShowing()) {

            setSoftKeys(DialogManager.getInstance().leftKey,
                  DialogManager.getInstance().rightKey);
            return;
         } else {

            SoftKey leftSk = currentTab.leftSoftKey;
            SoftKey rightSk = currentTab.rightSoftKey;
            SoftKey middleSk = currentTab.middleSoftKey;

            // On the home tab both keys are replaced unless the page is "lp_navi_useterms",
            // which keeps the tab's own keys.
            if (currentTab != WebClient.instance.browser.homeTab) {
               if (!currentTab.isStartPage()) {

                  if (currentTab.overlay == null) {

                     final Page page;
                     if ((page = currentTab.getPage()) != null) {

                        if (page.screen != null) {
                           leftSk = ((BaseScreen) page.screen).leftCommand;
                           rightSk = page.screen.rightCommand;
                        }

                        if (page.hasContent() && page.isReady()) {
                           rightSk = doneKey;
                        }

                        if (page.content != null
                              && page.content.rightSoftKey != null) {

                           leftSk = page.content.leftSoftKey;
                           rightSk = page.content.rightSoftKey;
                        }

                        // Right key fallback: a returnable previous page wins; with no
                        // dialog shown, back if possible, else exit unless exactly one
                        // pending item remains.
                        if (rightSk == null) {
                           final Page page2;
                           if ((page2 = currentTab.getPreviousPage()) != null
                                 && page2.isReturnable()) {
                              rightSk = returnKey;
                           } else if (!isDialogShown()) {
                              if (currentTab.canGoBack()) {
                                 rightSk = backButton;
                              } else if (WebClient.instance.openTabs.size() != 1) {
                                 rightSk = closeKey;
                              }
                           }
                        }
                     }
                  } else {
                     leftSk = ((BaseScreen) currentTab.overlay).leftCommand;
                     rightSk = currentTab.overlay.rightCommand;
                  }

               } else {
                  leftSk = menuKey;
                  rightSk = bookmarkItem2;
               }

            } else if (!"lp_navi_useterms"
                  .equals(currentTab.getPage().name)) {
               leftSk = null;
               rightSk = backButton;
            }
            setThreeSoftKeys(leftSk, middleSk, rightSk);
            // The overlay updates its keys after the three soft keys are set.
            if (currentTab.overlay != null) {
               currentTab.overlay.updateKeys();
            }
         }
      }
      postEvent(8);
   }

   public final void refreshLayout() {

      updateSoftKeys();
      updateButtonStates();
      updateScrollIndicator();

   }

   private Button createButton(int top, int bottom, int left,
         int right, int id, int y, Image bmn, boolean isMenuSetup) {
      final Button btn = new Button();
      btn.setBounds(top, bottom, left, right);
      btn.setMargins(0, 0, 0, 0);
      btn.fillColor = id;
      btn.lineColor = y;
      btn.image = bmn;
      btn.selected = isMenuSetup;
      btn.listener = this;
      return btn;
   }

   public final void createFloatButton() {

      if (browser.hasFloatButton() == false) {
         return;
      }

      if (this.buttonGroup == null) {
         this.buttonGroup = new Request();

         this.buttonGroup.setBounds(0, 0, WebClient.instance.getWidth(), WebClient.instance
               .getHeight());
         this.buttonGroup.init();
      }

      // The old button is removed first so repeated calls never stack float buttons.
      if (this.floatButton != null) {
         this.buttonGroup.remove(this.floatButton);
         this.floatButton = null;
      }
      this.floatButton = new Button();

      // The button is square, a sixth of the width: at 240 by 320 it is 40 by 40, placed on
      // touch devices at x 198 and y 320 - 1 - 34 - 40 - 1 = 244.
      int img_width = WebClient.instance.getWidth() / 6;
      int img_height = WebClient.instance.getWidth() / 6;

      Image img = Strings.loadImage(54);

      this.floatButton.setMargins(0, 0, 0, 0);
      this.floatButton.image = img;
      this.floatButton.listener = this;

      int x;
      int top;
      int pading_y;

      if (Platform.isTouchDevice()) {
         int fillColor = StreamUtil.setBits(Settings.values[422], 671088640);
         int borderColor = StreamUtil.setBits(fillColor, 335544320);

         this.floatButton.fillColor = fillColor;
         this.floatButton.lineColor = borderColor;
         x = WebClient.instance.getWidth() - 2 - img_width;
         top = WebClient.instance.getHeight() - 1
               - WebClient.instance.getWidth() / 7 - img_height;
         pading_y = 1;
      } else {
         this.floatButton.fillColor = 16777216;
         // Without touch the image is centred by its own size, but the bounds still use the
         // sixth-width size.
         x = (WebClient.instance.getWidth() - img.getWidth()) / 2;
         top = WebClient.instance.getHeight() - img.getHeight();
         pading_y = 3;
      }

      this.floatButton.setBounds(x, top - pading_y, img_width,
            img_height);

      this.buttonGroup.add(this.floatButton);
   }

   public final void updateButtonStates() {
      final BrowserTab currentTab = getCurrentTab();
      if (currentTab == null) {
         return;
      }

      final boolean isVisble = cursorHidden == 0;
      if (layoutMode == 1) {

         final boolean havePage = isVisble && currentTab.isBrowsing()
               && !isLoadingPage()
               && !DialogManager.getInstance().isShowing();
         // Selection 2 needs a usable page and no open pages; running effects always force 2.
         int newSelection = havePage && !hasOpenPages() ? 2 : 0;
         if (DeviceProfile.isShown()) {
            newSelection = 2;
         }

         Request.setVisible(reloadButton, havePage);
         Request.setVisible(errorHandler, havePage
               && currentTab.canGoBack());
         Request.setVisible(closeButton, havePage);
         setBottomBarMode(newSelection);

      } else if (layoutMode == 2) {
         int newSelection = isVisble && !hasOpenPages() ? 2 : 0;
         setBottomBarMode(newSelection);
      }

      if (Settings.browsingMode == 1) {
         final boolean isStand = cursorHidden == 0
               && currentTab.isBrowsing()
               && !isLoadingPage()
               && !DialogManager.getInstance().isShowing();

         Request.setVisible(scrollUpButton, isStand);
         Request.setVisible(scrollDownButton, isStand);
      }

      if (browser.hasFloatButton()) {
         boolean isVisible = !isLoadingPage()
               && 0 != alertScreen.selectedIndex && cursorHidden == 0
               && !currentTab.isEditing();

         Request.setVisible(floatButton, isVisible);
      }

      // The start page shows reloadButton in the slot of errorHandler; other pages show
      // errorHandler.
      swapButtons(currentTab.isStartPage() ? (byte) 0 : (byte) 1);
   }

   public final void updateScrollIndicator() {

      final BrowserTab currentTab = getCurrentTab();
      if (currentTab == null) {
         return;
      }

      final Page activePage;
      if ((activePage = currentTab.getPage()) == null) {
         return;
      }

      final boolean hasInputBox = currentTab.isStartPage();

      if (!hasInputBox) {
         // Flag 23 records that the offset was shifted by getWidth() / 7 + 2, e.g. 36 at width
         // 240. It is added once on entering layoutMode 1 and taken back on leaving, so
         // repeated calls never accumulate; the return keeps the undo branch from running in
         // the same call.
         if (layoutMode == 1 && !activePage.hasFlag(23)) {
            final int d = getWidth() / 7 + 2;
            activePage.setOffset(0, activePage.offsetY + d);
            activePage.setFlag(23);
            return;
         }
         if (layoutMode != 1 && activePage.hasFlag(23)) {
            final int d = getWidth() / 7 + 2;
            activePage.setOffset(0, activePage.offsetY - d);
            activePage.clearFlag(23);
         }
      }
   }

   /**
    * Requires buttonGroup, which only createFloatButton creates.
    */
   public final void hideFloatButton() {

      this.buttonGroup.remove(this.floatButton);
   }

   // Puts one of the two toolbar buttons in the place of the other
   private void swapButtons(byte kind) {
      if (layoutMode != 1) {
         return;
      }
      Button current;
      Button replacement;
      switch (kind) {
      case 0:
         current = this.errorHandler;
         replacement = this.reloadButton;
         break;
      case 1:
         current = this.reloadButton;
         replacement = this.errorHandler;
         break;
      default:
         return;
      }
      int indexOf;
      if ((indexOf = buttonGroup.children.indexOf(current)) >= 0) {
         buttonGroup.children.setElementAt(replacement, indexOf);
      }
   }

   public final boolean onButtonEvent(Request button, int event) {
      switch (event) {
      case 0: {
         if (button != scrollUpButton && button != scrollDownButton) {
            break;
         }
         // Pressing a scroll button schedules a task after 1200 ms; releasing it scrolls one
         // step and cancels the timer.
         Object[] task = WorkerThread.newTask((byte) 2, new Object[] { button });
         WorkerThread.getInstance().post(task, 1200L);
         break;
      }
      case 2: {
         if (button == errorHandler) {
            freeMemoryIfLow((byte) 12);
            break;
         }
         if (button == closeButton) {
            closeButton.selected = false;
            processEventInput(0);
            break;
         }
         if (button == reloadButton) {
            swapButtons((byte) 1);
            getCurrentTab().reload();
            break;
         }
         if (button == floatButton) {
            browser.showFloatMenu();
            break;
         }
         if (handleScrollButton(button)) {
            WorkerThread.getInstance().clearRepeatTasks();
            break;
         }
         byte actionId;
         if (button instanceof Button && (actionId = ((Button) button).actionId) != -1) {
            handleEvent(actionId, (byte) -1, ((Button) button).actionArg);
         }
         break;
      }
      default:
         break;
      }
      // Every event counts as consumed.
      return true;
   }

   public final void onTimer(int id) {
      switch (id) {
      case 0:
         WorkerThread.getInstance().clearRepeatTasks();
         break;
      default:
         break;
      }
   }

   public final boolean handleScrollButton(Request button) {
      if (button == scrollUpButton) {
         if (getCurrentTab().getPage().scroll(0, -1)) {
            postEvent(2359418);
         }
         // Returns true for a scroll button even if the page did not move; the repaint is
         // posted only when it moved.
         return true;
      }
      if (button == scrollDownButton) {
         if (getCurrentTab().getPage().scroll(0, 1)) {
            postEvent(2359418);
         }
         return true;
      }
      return false;
   }

   private void setLayoutState(int state) {

      // barLayout never becomes 3, so state 3 always posts 114.
      if (barLayout != state) {
         postEvent(114);
      }

      // state 3 restores the previous layout
      if (state == 3) {
         barLayout = savedBarLayout;
      } else {
         savedBarLayout = barLayout;
         barLayout = (byte) state;
      }

      switch (barLayout) {
      case 0:
         contentHeight = (short) (tabBarRowHeight);
         break;
      case 1:
         contentHeight = 0;
         break;
      default:
         break;
      }
      dirty = true;
   }

   public final int hideKeyBar() {
      if (getCurrentTab().getPage().hasFlag(14)) {
         return 0;
      }
      final BrowserTab currentTab = getCurrentTab();
      int offset = 0;
      // Switching to view state 1 moves the tab up by the bar height and grows it by the same
      // amount, keeping its bottom edge. Top 40, bar 30, limit 10: top 10, height plus 30. The
      // move is skipped if top would drop below the limit, but the offset is still returned.
      if (keyHandler.selectedIndex == 0) {
         setViewState(1);
         offset = 0 - keyHandler.getHeight();
      }
      short contentWidth = tabBarRowHeight;
      // In layoutMode 4 the limit is 0 instead of tabBarRowHeight.
      if (layoutMode == 4) {
         contentWidth = 0;
      }
      if (currentTab.top + offset >= contentWidth) {
         currentTab.setTop(currentTab.top + offset);
         currentTab.setHeight(currentTab.height - offset);
      }
      dirty = true;
      return offset;
   }

   public final int showKeyBar() {
      final BrowserTab currentTab;
      if ((currentTab = getCurrentTab()).isStartPage()) {
         return 0;
      }
      int offset = 0;
      if (keyHandler.selectedIndex == 1) {
         setViewState(0);
         offset = 0 + keyHandler.getHeight();
      }
      short contentWidth = tabBarRowHeight;
      if (layoutMode == 4) {
         contentWidth = 0;
      }
      // The reverse move applies only when the tab sits exactly at the limit.
      if (currentTab.top == contentWidth) {
         currentTab.setTop(currentTab.top + offset);
         currentTab.setHeight(currentTab.height - offset);
      }
      dirty = true;
      return offset;
   }

   /**
    * Acts only with at least two pending items, no menu, no active Profiles and
    * alertScreen.selectedIndex not 0; otherwise it returns without refreshing. Keys 1 or 50 enter
    * the hasTitle mode only if bit 2 of keyFlags[0] is set, clearing it; otherwise they set bit 1
    * unless barLayout is 2.
    */
   private void processKeyFlags(int keyCode, int keyState, int[] keyFlags) {
      if (openTabs.size() >= 2 && !hasVisibleMenu()
            && alertScreen.selectedIndex != 0 && !Profiles.isReady()) {

         if (hasTitle) {
            switch (keyCode) {

            case -2003:
            case 8:
            case 49:
            case 53:
               // Key 8 acts here only when keyState is 2; any other state leaves hasTitle
               // set.
               if (keyCode == 8 && keyState != 2) {
                  break;
               }
               showTabMenu(true);
               keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
               postEvent(2359418);
               break;

            case -8:
               break;

            case 1:
            case 50:
               keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
               if (pendingFlags != 0) {
                  postEvent(2);
               }
               break;

            case 2:
            case 52:
               selectPreviousTab();
               keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
               postEvent(2359418);
               break;

            case 5:
            case 51:
            case 54:
               selectNextTab();
               keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
               // 0x24007a equals 2359418, the value the other branches pass to postEvent.
               pendingFlags |= 0x24007a;
               break;

            case 6:
            case 56:
               keyFlags[0] = StreamUtil.setBits(keyFlags[0], 2);
               hasTitle = false;
               postEvent(2);
               break;

            // Any key not listed ends the hasTitle mode; -8 is ignored and keeps it.
            default:
               hasTitle = false;
               break;
            }

         } else if (keyCode == 1 || keyCode == 50) {
            if (StreamUtil.hasBits(keyFlags[0], 2)) {
               keyFlags[0] = StreamUtil.setBits(keyFlags[0], 4);
               keyFlags[0] = StreamUtil.clearBits(keyFlags[0], 2);
               hasTitle = true;
               postEvent(2);
            } else if (barLayout != 2) {
               keyFlags[0] = StreamUtil.setBits(keyFlags[0], 1);
            }
         }
         refresh();
         return;
      }
   }

   private void paintItems(GfxContext g)
   {
      if ((barLayout == 0) || (barLayout == 1)) {
         short s3;

         int itemCount = openTabs.size();
         s3 = contentHeight;
         short barWidth = availableWidth;
         int tileWidth;
         int colWidth; 

         if (itemCount == 2)
         {
            tileWidth = barWidth - 4;
            colWidth  = 2;
         }
         else
         {
            tileWidth = 3 * (barWidth - 4);
            colWidth  = itemCount * 3 + 3;
         }

         // The focused tab gets the leftover width and the others share the rest. For three tabs on a
         // 240-wide bar, 3*236/12 = 59 each for the unfocused tabs and 236 - 59*2 = 118 for the
         // focused one, so the widths add up to 236. With two tabs both get 118. The divisor 3n+3 is
         // never zero, so an empty list only skips the loop.
         tileWidth /= colWidth;
         colWidth = barWidth - 4 - tileWidth * (itemCount - 1);
         focusedTabWidth = colWidth;
         //起始位置
         int startX = 2;
         String tileIndex = null;

         g.begin();
         g.reset();
         g.fillRect(0, 0, barWidth, s3);
         g.setOrigin(0, 0);
         g.setStyle(11);
         g.drawRect(0, 0, barWidth, s3);
         String label = null;
         for(int i=0;i<itemCount;i++)
         {
            int isFocused = (i == focusIndex) ? 1 : 0;
            int tileWidth2 = isFocused != 0 ? colWidth : tileWidth;
            BrowserTab tab = (BrowserTab)openTabs.elementAt(i);
            if (barLayout == 0) {
               label = tab.getLabel();
               // When the tile cannot fit the font size, the ellipsis and 4 pixels, the 1-based tab
               // number is shown instead of the label. In layout 1 no text is chosen, so tileIndex
               // stays null.
               if (tileWidth2 <= StreamUtil.fontSize(currentFont) + StreamUtil.textWidth(currentFont, "...") + 4)
                  tileIndex = String.valueOf(i + 1);
               else if (StreamUtil.needsIcon(label))
                  tileIndex = Strings.get(153);
               else {
                  tileIndex = label;
               }
            }
            int isBusy = (((BrowserTab)openTabs.elementAt(i)).isBusy()) ? 1 : 0;

            if (itemCount > 1)
            {
               if (isFocused != 0)
               {
                  // Records the x of the focused tab. The tab bar is painted left to right, so this
                  // holds once the loop reaches that tab.
                  focusedTabX = startX;
                  if (!hasTitle)
                     paintItem(g, startX, tileIndex, colWidth, s3, 93);
                  else
                     paintItem(g, startX, tileIndex, colWidth, s3, 79);
               }
               else if (isBusy != 0) {
                  // The last argument is an index into Settings.icons. paintItem also draws the entries
                  // 10 and 11 above it, so each of these codes needs two icons after it.
                  paintItem(g, startX, tileIndex, tileWidth, s3, 119);
               } else {
                  paintItem(g, startX, tileIndex, tileWidth, s3, 107);
               }

            }
            else
            {
               BrowserTab.drawLabel(g, barWidth, s3, tileIndex);
            }
            // Advances by the width this tab was drawn with, so tabs after the focused one shift right
            // by its wider tile.
            startX += tileWidth2;//按钮宽度
         }

         g.drawIcon(Settings.icons[0]);

         g.drawLine(0, s3, barWidth, s3);
         g.setOrigin(0, 0);
         g.flush();
         g.end();

         tileBackground(g, 0, 0, barWidth, s3);
      }
   }

   private static void paintItem(GfxContext g, int paramInt1, String paramString, int paramInt2, int paramInt3, int paramInt4)
   {
      g.begin();
      g.reset();
      g.fillRect(paramInt1, 2, paramInt2, paramInt3);
      g.drawIcon(Settings.icons[(paramInt4 + 10)]);
      g.fillRoundRect(paramInt1, 2, paramInt2 - 1, paramInt3 - 1, 0);
      g.tileImage(Settings.icons, paramInt1 + 1, 3, paramInt2 - 3, paramInt3 - 3, paramInt4, 8);
      g.drawIcon(Settings.icons[(paramInt4 + 11)]);
      g.setFont(StreamUtil.getFont(currentFont));
      g.drawText(paramString, paramInt1 + 1, 2, paramInt2 - 2, paramInt3, 2, 2, "...", false, 1);
      g.flush();
      g.end();
   }

   private void handleKey(int paramInt1, int paramInt2, int[] paramArrayOfInt)
   {
      if (keyHandler.mode == 0)
      {
         // Key -2003 with no sub-state in mode 0 builds the default menu instead of the page menu.
         // Flag 4 is cleared so the key goes no further.
         if ((paramInt1 == -2003) && (keyHandler.subState == 0)) {
            pendingMenuBuild = true;
            showCurrentMenu(50, keyHandler.getY() + keyHandler.getHeight(), true);
            postEvent(128);
            paramArrayOfInt[0] = StreamUtil.clearFlag(paramArrayOfInt[0], 4);
            return;
         }if (keyHandler.handleKey(paramInt1, paramInt2, paramArrayOfInt)) {
            postEvent(4);
         }
         // Scrolls left only while the cursor is shown, the current tab is idle and flag 2 is set.
         if (paramInt1 == 6)
            if ((cursorHidden == 0) && (!getCurrentTab().isBusy()) && (StreamUtil.hasFlag(paramArrayOfInt[0], 2)))
               hideKeyBar();
      }
      else {
         if (StreamUtil.hasFlag(paramArrayOfInt[0], 4))
         {
            if (paramInt1 == 1)
               showKeyBar();
         }
         else if (keyHandler.mode != 2) {
            paramArrayOfInt[0] = StreamUtil.clearFlag(paramArrayOfInt[0], 1);
            return;
         }return;
      }
   }

   public final void setViewState(int paramInt)
   {
      // The value 3 means "restore the saved mode". Any other value first saves the current mode, so
      // two calls with 3 in a row restore the same value.
      if (paramInt == 3)
         paramInt = savedViewState;
      else {
         savedViewState = (byte)keyHandler.mode;
      }
      // Repaints only when setMode reports a change.
      if (keyHandler.setMode(paramInt)) {
         postEvent(112);
         dirty = true;
      }
   }

   public final int getContentHeight()
   {
      int i = 0;
      if ((barLayout == 0) || (barLayout == 1)) {
         i += contentHeight;
      }
      // The key bar adds height only in mode 0. The tab bar adds height only in layouts 0 and 1.
      if (keyHandler.mode == 0) {
         i += keyHandler.getHeight();
      }
      return i;
   }

   private void layoutBottomBar()
   {
      AppContext localAppContext = this;

      if ((layoutMode == 0) || (layoutMode == 4) || ((layoutMode == 1) && (Profiles.isReady())))
      {
         localAppContext.bottomBar.setMode(0);
      }
      else localAppContext.bottomBar.setMode(2);

      localAppContext = this;
      // Bar height is the font height plus 6, plus 11 more on compact devices. For example, a
      // 14-pixel font gives 20, or 31 on a compact device.
      int i = StreamUtil.getFontHeight(currentFont) + 6;
      if (Platform.isCompact()) i += 11;
      localAppContext.bottomBar.setHeight(i);
      localAppContext.bottomBar.setWidth(WebClient.canvas.getWidth());
   }

   private void buildCommandBar()
   {
      bottomBar = new Bar(this, 0, 3);

      bottomBar.addCommand(menuKey);

      bottomBar.addEntry(1, null, -1);

      bottomBar.addCommand(returnKey);
   }

   private void buildTabBar()
   {
      bottomBar = new Bar(this, 3, 5);

      bottomBar.addEntry(78, null, 12);
      bottomBar.addEntry(79, null, 11);
      bottomBar.addEntry(87, null, 104);
      bottomBar.addEntry(81, null, -86);
      bottomBar.addEntry(88, null, 1);
   }

   private void setBottomBarMode(int paramInt)
   {
      if (paramInt == 3)
         paramInt = savedBottomBarMode;
      else {
         // Same save/restore rule as setViewState, but for the bottom bar. setInteractive(true) saves
         // the mode and setInteractive(false) restores it, so the two calls must stay paired.
         savedBottomBarMode = (short)bottomBar.mode;
      }
      if (bottomBar.setMode(paramInt)) {
         postEvent(8);
         dirty = true;
      }
   }

   private static int mapSoftKey(int paramInt)
   {
      // Soft-key positions 1..3 map to bar slots 0..2. Any other value falls back to slot 0.
      switch (paramInt)
      {
         case 1:
            return 0;
         case 2:
            return 1;
         case 3:
            return 2;
      }
      return 0;
   }

   private void setSoftKey(SoftKey paramSoftKey, int paramInt) {
      // Only a type-0 bar holds soft keys. On other bars this does nothing and getSoftKey returns
      // null.
      if (bottomBar.type == 0) {
         // A null middle key empties its slot. For the other slots a null is passed on to setItem.
         if ((paramInt == 2) && (paramSoftKey == null)) {
            bottomBar.clearItem(mapSoftKey(paramInt));
            return;
         }if (getSoftKey(paramInt) != paramSoftKey)
            bottomBar.setItem(mapSoftKey(paramInt), paramSoftKey);
      }
   }

   public final SoftKey getSoftKey(int paramInt)
   {
      if (bottomBar.type == 0) {
         Object localObject = bottomBar.getItem(mapSoftKey(paramInt));
         if ((localObject instanceof SoftKey)) return (SoftKey)localObject;
      }
      return null;
   }

   public final void setSoftKeys(SoftKey paramSoftKey1, SoftKey paramSoftKey2)
   {
      setSoftKey(paramSoftKey1, 1);
      // The two-key form always clears the middle slot.
      setSoftKey((SoftKey)null, 2);
      setSoftKey(paramSoftKey2, 3);
      bottomBar.commit();
      postEvent(8);
   }

   public final void setThreeSoftKeys(SoftKey paramSoftKey1, SoftKey paramSoftKey2, SoftKey paramSoftKey3)
   {
      setSoftKey(paramSoftKey1, 1);
      setSoftKey(paramSoftKey2, 2);
      setSoftKey(paramSoftKey3, 3);
      bottomBar.commit();
      postEvent(8);
   }

   private void paintCommandBar(GfxContext g)
   {
      bottomBar.paint(g);
   }

   public final boolean isPopupVisible()
   {
      if ((keyMappingScreen != null) && (KeyMappingScreen.visible)) {
         return true;
      }return false;
   }

   public final void setActiveMenu(Menu paramMenu)
   {
      Page page = getCurrentTab().getPage();
      Menu localMenu = paramMenu;
      AppContext localAppContext = this;

      // This test must stay the same as the one in getActiveMenu. Otherwise a menu stored in one
      // place would be looked up in the other.
      if ((page == null) || (!page.isSettled()) || (Profiles.isReady()) || (localAppContext.isPopupVisible()))
         currentMenu = localMenu;
      else
         page.menu.parent = localMenu;
   }

   public final Menu getActiveMenu() {
      Page page;
      // With no page this returns null, even if currentMenu is set.
      if ((page = getCurrentTab().getPage()) == null) return null;
      boolean bool1 = page.isSettled();
      boolean bool2 = Profiles.isReady();
      boolean bool3 = isPopupVisible();
      if ((page == null) || (!bool1) || (bool2) || (bool3)) {
         return currentMenu;
      }
      return page.menu.parent;
   }

   public final boolean hasVisibleMenu()
   {
      Menu menu;
      if (((menu = getActiveMenu()) != null && (menu.visible)) || ((overlayMenu != null) && (overlayMenu.visible)))  {
         return true;
      }
      return false;
   }

   public final void layoutMenu(Menu paramMenu)
   {
      if (paramMenu != null) {
         // The side menu is limited to the screen height above the bottom bar.
         paramMenu.showAtSide(WebClient.canvas.getHeight() - bottomBar.getHeight());
         relayout(); 
      }
   }

   public final void showMenuAt(Menu paramMenu, int paramInt1, int paramInt2)
   {
      overlayMenu = paramMenu;
      overlayMenu.showAt(paramInt1, paramInt2);
   }

   private static Menu buildDefaultMenu()
   {
      Menu localMenu = new Menu(-126);
      if (pendingMenuBuild) {
         localMenu.addPlainItem(Strings.get(182), 4);
      }
      else {
         localMenu.addPlainItem(Strings.get(526), 11);
         localMenu.addPlainItem(Strings.get(295), 9);
         localMenu.addPlainItem(Strings.get(340), 10);
         localMenu.addPlainItem(Strings.get(182), 4);
         localMenu.addPlainItem(Strings.get(68), 2);
      }
      return localMenu;
   }

   private void refreshMenu()
   {
      showCurrentMenu(-1, -1, true);
   }

   public final void showCurrentMenu(int paramInt1, int paramInt2, boolean paramBoolean)
   {
      int[] arrayOfInt = { 0 };
      // The tab sees the menu key first. A result of 4 means it handled the key, so no menu opens.
      getCurrentTab().dispatchKey(-2003, 0, arrayOfInt);

      if (arrayOfInt[0] == 4) return;

      Page page;
      BrowserTab tab = getCurrentTab();
         page = tab.getPage();
      // Tabs of kind 2 never get a menu from here.
      if (tab.kind != 2) 
      {
         if ((page == null) || (page.isLoading())) {
            return;
         }

         Object localObject = null;
         boolean bool = paramBoolean;

         if (pendingMenuBuild)
         {
            localObject = buildDefaultMenu();
            // The flag is reset so only this one request gets the default menu. The menu is not
            // anchored to the focused entry.
            pendingMenuBuild = false;
            Profiles.get().configure((byte)2, (byte)0, null, 1024, 4);
            bool = false;
         }
         else {
            bool = paramBoolean;
            // A second press while a popup or page menu is open closes it instead of opening a new
            // one.
            if (tab.popup != null && tab.popup.isOpen()) {
               tab.popup.close();
               return;
            }
            if (page.menu != null && page.menu.isOpen()) {
               //关闭当前菜单
               page.menu.close();
               return;
            }
         }

         openMenu((Menu)localObject, page, paramInt1, paramInt2, bool);
      }
   }

   public final void showMenu(Menu paramMenu, Page paramPage)
   {
      openMenu(paramMenu, paramPage, -1, -1, true);
   }

   private void openMenu(Menu paramMenu, Page paramPage, int paramInt1, int paramInt2, boolean paramBoolean)
   {
      BrowserTab tab = getCurrentTab();
      boolean bool1 = paramPage == null ? false : paramPage.hasEntryAt(paramPage.row, paramPage.col);
      byte[] arrayOfByte = null;
      Menu localMenu = null;
      int paramY = paramInt2;
      if (bool1)
      {
         arrayOfByte = Page.getRowData(paramPage.row, paramPage.col);

         if (paramBoolean)
         {
            int[] arrayOfInt = (int[])((Object[])paramPage.getEntries(paramPage.row, paramPage.col).elementAt(0))[1];

            // The anchor is the horizontal centre of the focused entry, or -1 when the entry spans the
            // full canvas width. y is the entry's bottom edge in screen terms. For a rect {10, 300,
            // 60, 20}, scrollY 200 and topOffset 30, this gives x 40 and y 150.
            if (arrayOfInt[2] == WebClient.canvas.getWidth()) paramInt1 = -1; else
               paramInt1 = arrayOfInt[0] + (arrayOfInt[2] > 0 ? arrayOfInt[2] >> 1 : 0);
            paramY = arrayOfInt[1] - paramPage.scrollY + tab.topOffset + arrayOfInt[3];
         }
      }
      else if ((paramInt1 == -1) && (paramY == -1)) {
         // With no focused entry and no position given, the menu is centred on the canvas.
         paramInt1 = (WebClient.canvas.getWidth() - AppContext.menuWidth >> 1);
         paramY = WebClient.canvas.getHeight() >> 1;
      }
      int pageX = paramInt1;

      if (paramMenu != null) {
         localMenu = paramMenu;
      } else if (bool1) {
         // The menu depends on the type byte of the focused entry. A link entry of type 14 gets the
         // same layout as type 17.
         if ((arrayOfByte[0] == 17)||(arrayOfByte[0] == 14 && paramPage.isLinkAt(paramPage.row, paramPage.col))) {
            localMenu = new Menu(1);
            addMenuItems(localMenu, getMenuLayout(0));
         }
         else if (arrayOfByte[0] == 14) {
            localMenu = new Menu(1);
            addMenuItems(localMenu, getMenuLayout(1));
         }
         else if (arrayOfByte[0] == 60) {
            localMenu = new Menu(1);
            addMenuItems(localMenu, new int[] { 28, 24 });
         }
         else if (arrayOfByte[0] == 54) {
            int i = Resource.readIndex(arrayOfByte, BrowserTab.offsets, 0);
            int index = ((Integer)paramPage.ids.elementAt(i)).intValue();
            // Codes other than 0..2 leave the menu null, so the generic layout below is used.
            switch (DeviceInfo.getInstance().getCode(index))
            {
               case 0:
                  localMenu = new Menu(1);
                  addMenuItems(localMenu, new int[] { 82, 84, 87, 86 });
                  break;
               case 1:
                  localMenu = new Menu(1);
                  addMenuItems(localMenu, new int[] { 82, 83, 87 });
                  break;
               case 2:
                  localMenu = new Menu(1);
                  addMenuItems(localMenu, new int[] { 85 });
            }

         }
         else if (arrayOfByte[0] == 7){
            paramPage = getCurrentTab().getPage();
            paramPage.codec.decode(arrayOfByte);
            //返回到默认菜单
            localMenu = buildDefaultMenu();
         }
      }

      // This covers every case that chose no menu above, including an unfocused page.
      if (localMenu == null) {
         localMenu = new Menu(1);
         addMenuItems(localMenu, getMenuLayout(2));
      }

      //显示
      showMenuAt(localMenu, pageX, paramY);
   }

   /**
    * Only 0..2 are handled; any other value returns null. Compact devices get the shortest lists.
    * Layout 2 is the same for both non-compact kinds.
    */
   private static int[] getMenuLayout(int paramInt) {
      int[] r = null;
      if (Platform.isCompact())
      {

         switch (paramInt)
         {
            case 0:
               r = new int[] { 28, 60, 36, 30, 63 };
               break;
            case 1:
               r = new int[] { 28, 47, 5, 30, 63 };
               break;
            case 2:
               r = new int[] { 30, 33, 63, 64 };
         }

      }

      else if (Settings.layoutKind == 1){
         switch (paramInt)
         {
            case 0:
               r = new int[] { 28, 24, 60, 36, 30, 63 };
               break;
            case 1:
               r = new int[] { 28, 24, 47, 5, 30, 63 };
               break;
            case 2:
               r = new int[] { 23, 24, 30, 13, 33, 63, 64 };
         }

      }
      else {
         switch (paramInt)
         {
            case 0:
               r = new int[] { 28, 24, 60, 36, 30, 13, 33, 63, 64 };
               break;
            case 1:
               r = new int[] { 28, 24, 47, 5, 30, 13, 33, 63, 64 };
               break;
            case 2:
               r = new int[] { 23, 24, 30, 13, 33, 63, 64 };
         }

      }

      return r;
   }

   public final void onMenuShown(Menu paramMenu)
   {
      Menu localMenu = paramMenu;
      AppContext localAppContext = this;

      localMenu.font = currentFont;
      // Menus are sized to the screen minus the bottom bar.
      Menu.setScreenSize(WebClient.canvas.getWidth(), WebClient.canvas.getHeight() - localAppContext.bottomBar.getHeight());
      Menu.compactMode = Platform.isCompact();
      Menu.updateEnabledStates(localMenu);
      if ((localMenu.type == 1) || (localMenu.type == 4)) {
         Menu.setShortcutLabels(localMenu);
      }
      cursorHidden = 1;
      // While the tab is not ready, the soft keys are replaced for the time the menu is open.
      if (!getCurrentTab().isReady()) {
         setSoftKeys(selectKey, cancelKey);
      }
      setInteractive(true);
      WebClient.canvas.postEvent(128);
   }

   public final void onMenuHidden(Menu paramMenu)
   {
      if ((layoutMode == 2) && (paramMenu.type == 4)) {
         setLayoutState(2);
      }
      setInteractive(false);
      // the keys the menu replaced (Select, Cancel) give way to the tab's again
      updateSoftKeys();
      WebClient.canvas.postEvent(112);
   }

   public final void onMenuItemSelected(Menu menu, Object o)
   {
      int selected = menu.selectedIndex;
      menu.dismiss();
      byte paramByte = (byte)Menu.getId(o);
      Menu localMenu = menu;
      AppContext localAppContext;
      switch (localMenu.type)
      {
      case -126:
      case -124:
      case -121:
      case -116:
         handleEvent(((byte)localMenu.type), paramByte, o);
         break;
      case -122:
      case -115:
         TransferScreen.instance.performAction(paramByte);
         break;
      case -120:
         sendMessage(paramByte, null);
         break;
      case 4:
      {
         Menu.none();
         // For type-4 menus a negative selection is passed on as the event argument. Every other case
         // passes -128.
         if (selected < 0) {
            handleEvent(paramByte, (byte)selected, o);
         }
         else {
            localAppContext = this;
            localAppContext.handleEvent(paramByte, (byte)-128, o);
         }
         break;
      }
      default:
         localAppContext = this;
         localAppContext.handleEvent(paramByte, (byte)-128, o);
      }

      // Usage hints are shown only for type-0 menus.
      if (localMenu.type == 0)
         KeyMappingScreen.showHintOnce(paramByte);
   }

   public final void onMenuKey(Menu paramMenu, int paramInt)
   {
      Menu menu = paramMenu;

      if (menu.type == 4) {
         // Type-4 menus turn Left (key 0) into event 21, the previous tab, and Right (1) into 22, the next.
         WebClient.canvas.notifyEvent((byte)(paramInt == 0 ? 21 : 22));
         showTabMenu(false);
         return;
      }
      if (paramInt == 0) {
         // In a submenu, key 0 closes only that level and gives focus back to its parent.
         if (menu.hasParent()) {
            menu.hide();
            menu.parent.setFocus(true);
            WebClient.canvas.postEvent(112);
            return;
         }
         menu.dismiss();
      }

      if ((paramInt == 1) && (Menu.hasSubmenu(menu.getSelectedItem())))
         menu.positionSubmenu();
   }

   private void setInteractive(boolean paramBoolean)
   {
      if (paramBoolean) {
         cursorHidden = 1;
         setBottomBarMode(0);
         keyHandler.reset();
         updateButtonStates();
      }
      else {
         cursorHidden = 0;
         setBottomBarMode(3);
         refreshLayout();
         WebClient.canvas.postEvent(2359418);
      }
   }

   private void toggleMenu(boolean paramBoolean)
   {
      // The layout state changes only in layout modes 0 and 2. The view state and interactivity
      // change in every mode.
      if ((layoutMode == 2) || (layoutMode == 0))
      {
         setLayoutState(paramBoolean ? 0 : 3);
      }
      setViewState(paramBoolean ? 0 : 3);
      setInteractive(paramBoolean);
   }

   public final boolean isAnyTabBusy() {
      Object localObject = null;
      boolean bool = false;
      int i = openTabs.size();
      for (int j = 0; j < i; j++) {
         // Returns true as soon as one tab reports busy. An empty list gives false.
         if (((localObject = (BrowserTab)openTabs.elementAt(j)) != null) && (((BrowserTab)localObject).isBusy()))
         {
            bool = true; break;
         }
      }
      return bool;
   }

   // dialogs, layers, input-profile events and the popup message

   /**
    * Routes an input event by code, and most cases branch again on Profiles.get().kind. Codes 5,
    * 6 and any code above 7 are ignored. Case 0 carries a String, case 3 an Integer and case 4 a
    * Boolean; any other payload type throws ClassCastException.
    */
   private void dispatchEvent(int param2, Object param3) {
      switch (param2) {
         case 0: {
            String var4 = (String)param3;
            if(Profiles.get().kind == 2) {
               UrlBarPanel.getInstance().setText(var4);
            } else if(Profiles.get().kind == 3) {
               UrlBarPanel.getInstance().filter(var4);
            } else if(Profiles.get().kind == 1) {
               if(this.callbackTarget != null) {
                  this.callbackTarget.onText(var4);
               }
            } else {
               this.postEvent(2359418);
            }
            break;
         }
         case 1: {
            if(Profiles.get().kind == 2) {
               UrlBarPanel var2 = UrlBarPanel.getInstance();
               if(var2.selected == 0) {
                  String var22 = var2.prefix;
                  if(StreamUtil.isNotEmpty(var22)) {
                     this.appendText(var22);
                  }
               } else {
                  var2.go(var2.text, 0);
               }

               var2.close();
            } else if(Profiles.get().kind == 1) {
               if(this.callbackTarget != null) {
                  if(DeviceProfile.isSupported()) {
                     DeviceProfile.get().close();
                  } else {
                     this.callbackTarget.onResult((byte) 1);
                  }
               }
            } else if(Profiles.get().kind == 0) {
               String var5 = Profiles.get().getValue();
               Profiles.get().clear();
               this.setText(var5);

            } else if(Profiles.get().kind == 3) {
               String var2 = Profiles.get().getValue();
               String var3 = Profiles.get().suffix;
               if(var2 != null && !var2.equalsIgnoreCase("") || var3 != null && !var3.equalsIgnoreCase("")) {
                  UrlBarPanel.getInstance().close();
                  String var4 = var3 == null ? "" : var3;
                  this.appendText(var2 + var4);
               }
            }

            this.postEvent(2359418);
            break;
         }
         case 2: {
            if(Profiles.get().kind != 2 && Profiles.get().kind != 3) {
               if(Profiles.get().kind == 1) {
                  if(this.callbackTarget != null) {
                     this.callbackTarget.close();
                     this.callbackTarget = null;
                  }
               } else if(Profiles.get().kind == 0) {
                  Profiles.get().clear();
               }
            } else {
               UrlBarPanel.getInstance().close();
            }

            this.getCurrentTab().getPage().stepCount++;

            this.postEvent(2359418);
            break;
         }
         case 3: {
            int var7 = ((Integer)param3).intValue();
            if(Profiles.get().kind != 2 && Profiles.get().kind != 3) {
               if(Profiles.get().kind == 1) {
                  if(this.callbackTarget != null) {
                     this.callbackTarget.onSelect(var7);
                  }
               } else {
                  if(Profiles.get().kind == 0) {
                     this.setText(Profiles.get().getValue());
                     Profiles.get().clear();
                     this.postEvent(2359418);
                  }
               }
            } else {
               UrlBarPanel.getInstance().handleKey(var7);
            }
            break;
         }
         case 4: {
            // Only kind 0 adjusts the page around the input area. The Boolean payload means
            // opening when true and closing when false.
            if(Profiles.get().kind != 0) {
               return;
            }

            boolean var6 = ((Boolean)param3).booleanValue();
            Page var10 = this.getCurrentTab().getPage();
            if(var6) {
               int[] var14 = this.locatePage(var10);
               int var15 = Profiles.get().getSize();
               // Free space below the caret: screen height minus toolbar, caret screen Y,
               // input area and a 20 px gap. For example, 320 - 40 - 250 - 60 - 20 = -50, so
               // the page must move 50 px. Zero or more means nothing is covered.
               this.inputShift = this.getHeight() - DeviceProfile.get().height - var14[1] - var15 - 20;
               if(this.inputShift >= 0) {
                  return;
               }

               // The page can scroll far enough only if the content still fills the view
               // after the shift. Otherwise the tab is shrunk and the previous height is kept
               // in savedTabHeight so the false branch can restore it.
               this.canShiftPage = var10.contentLength + var10.pageHeight - this.inputShift <= var10.viewHeight;
               if(!this.canShiftPage) {
                  this.savedTabHeight = this.viewportHeight;
                  this.getCurrentTab().setHeight(this.getHeight() - 184);
                  this.layoutAll(true);
                  // The extra 20 px matches the 20 subtracted again when the tab is restored
                  // below.
                  var14 = new int[]{0, -this.inputShift - 20};
               } else {
                  var14 = new int[]{0, -this.inputShift};
               }

               var10.scroll(var14[0], var14[1], false);
               this.postEvent(2359418);
            } else {
               // Undoes the shift made when the input opened, in the same mode (scroll only,
               // or restore the height first). inputShift is then reset so a second close
               // does nothing.
               if(this.inputShift < 0) {
                  if(this.canShiftPage) {
                     var10.scroll(0, this.inputShift, false);
                  } else {
                     this.getCurrentTab().setHeight(this.savedTabHeight);
                     this.layoutAll(true);
                     var10.scroll(0, this.inputShift + 20, false);
                  }

                  this.canShiftPage = true;
                  this.postEvent(2359418);
                  this.inputShift = 0;
                  return;
               }
            }
            break;
         }
         case 7: {
            if(Profiles.get().kind == 2) {
               UrlBarPanel.getInstance().go(Profiles.get().getValue(), 1);
               UrlBarPanel.getInstance().close();
            } else if(Profiles.get().kind == 1 && this.callbackTarget != null) {
               this.callbackTarget.onResult((byte)-1);
            }
         }
      }
   }

   public final void handleKey(int param1, int param2) {
      switch (param2) {
         case 0: {
            this.setPending(param1, param2);
            Profiles.get().handle(param1, param2);
            break;
         }
         case 1: {
            // Posts an event only when not already in input mode 1. The profile is then told
            // about focusIndex2 rather than about param1.
            if(this.pendingAction != 1) {
               this.setPending(param1, 1);
               this.postEvent(2359418);
            } else {
               this.setPending(param1, 1);
            }

            Profiles.get().handle(this.pendingKey, 1);
            break;
         }
         case 2: {
            this.setPending(param1, param2);
            Profiles.get().handle(param1, param2);
         }
      }
   }

   public final void setText(String s) {
      Page var3;
      (var3 = this.getCurrentTab().getPage()).append(s.toCharArray());
      var3.stepCount++;
   }

   /**
    * Converts page coordinates to screen coordinates. Scroll is subtracted, then the page insets
    * and the tab's offsets and margin are added. For example, x 100 with scrollX 30, left inset 2
    * and offsetX 4 gives 76.
    */
   public final int[] mapToScreen(Page param1, int param2, int param3) {
      int var4 = param2 - param1.scrollX;
      int var5 = param3 - param1.scrollY;
      var4 += Page.getLeftInset();
      var5 += Page.getTopInset();
      BrowserTab var6 = this.getCurrentTab();
      var5 += var6.offsetY;
      var4 += var6.offsetX;
      var5 += var6.marginY;
      return new int[]{var4, var5};
   }

   public final int[] locatePage(Page param1) {
      int[] var2 = param1.position(param1.anchorX, param1.anchorY);
      return this.mapToScreen(param1, var2[0], var2[1]);
   }

   public final void ensureVisible(byte[] param1) {
      Page var6 = this.getCurrentTab().getPage();
      int[] var3 = var6.position(var6.anchorX, var6.caretY);
      short var4 = (short)Platform.left(var6, var6.anchorX, var6.caretY);
      short var5 = (short)Platform.top(var6, var6.anchorX, var6.caretY);
      int var2 = StreamUtil.lineHeight(Platform.measure(var6, Platform.decode(param1)));
      // Six pixels of padding are added to the measured line height, and each scroll adds 4
      // more, so the caret line is not flush with the edge.
      var2 += 6;
      if(var3[1] < var6.scrollY + var2) {
         var6.scrollBy(0, -(var6.scrollY - var3[1] + var2 + 4));
         var6.scrollY = var6.contentLength;
      } else if(var3[1] + var2 > var6.scrollY + var6.pageHeight) {
         var6.scrollBy(0, var3[1] - (var6.scrollY + var6.pageHeight) + var2 + 4);
         var6.scrollY = var6.contentLength;
      }

      // The caret position is read again because the scroll above moved it. The profile must be
      // placed at the final screen location.
      var3 = var6.position(var6.anchorX, var6.caretY);
      int[] var7 = this.mapToScreen(this.getCurrentTab().getPage(), var3[0], var3[1]);
      Profiles.get().show((short)var7[0], (short)var7[1], var4, var5);
   }

   public final void showMessage(String s, boolean warning) {
      StreamUtil.show(display, s, this, warning ? 2 : 1);
   }

   public final void showPopup(String param1) {
      if(param1 == null) {
         return;
      }

      if(toastLines != null) {
         toastLines = null;
      }

      // toastBounds describes the popup box as x, y, width and height, in that order. It is
      // static, so all instances share one popup.
      toastBounds[1] = 0;
      // Width is text width plus 5, capped at canvas width minus 30. x is right-aligned with a
      // 15 px margin but never below 15. On a 240 px canvas, text 100 wide gives width 105 and x
      // 120.
      toastBounds[2] = StreamUtil.width(this.smallFont, param1) + 5;
      int var2;
      if(toastBounds[2] > (var2 = WebClient.canvas.getWidth() - 30)) {
         toastBounds[2] = var2;
      }

      // Text is wrapped to the box width minus 4. The line count sets the height: line height
      // times lines plus 4.
      toastLines = StreamUtil.wrap(param1, toastBounds[2] - 4, null, this.smallFont);
      toastBounds[0] = WebClient.canvas.getWidth() - toastBounds[2] - 15;
      if(toastBounds[0] < 15) {
         toastBounds[0] = 15;
      }

      toastBounds[3] = StreamUtil.lineHeight(this.smallFont) * toastLines.length + 4;
      // The animation starts offset by minus half the box height.
      this.toastOffset = -(toastBounds[3] / 2);
      this.stopPopupTimer();
      // A popup that is already animating is reset and repainted first, so the new text starts
      // from a clean state.
      if(toastState != 0) {
         toastState = 0;
         this.postEvent(2359418);
      }

      toastState = toastOpening;
      if(refreshTimer == null) {
         refreshTimer = new Timer();
      }

      this.postEvent(2359418);
   }

   public final void hidePopup() {
      // Does nothing unless a popup timer exists. resetPopup below starts the closing state
      // unconditionally.
      if(refreshTimer != null) {
         refreshTimer.cancel();
         refreshTimer = null;
         toastState = toastClosing;
         this.toastOffset = -(toastBounds[3] / 2);
         this.postEvent(2359418);
      }
   }

   public final void resetPopup() {
      toastState = toastClosing;
      this.toastOffset = -(toastBounds[3] / 2);
      this.postEvent(2359418);
   }

   private void stopPopupTimer() {
      if(refreshTimer != null) {
         refreshTimer.cancel();
         refreshTimer = null;
         this.postEvent(2359418);
      }
   }

   public final Mode getSettings() {
      if(this.browser == null) {
         this.browser = new Mode(this);
      }

      return this.browser;
   }

   public final Hashtable getCacheTable() {
      return this.getSettings().cache;
   }

   public static final AppContext getInstance() {
      return WebClient.canvas;
   }

   private void applyBrowsingFlags() {
      Page var9;
      if((var9 = this.getCurrentTab().getPage()) == null) {
         return;
      }

      // Form values come back as [names][values]. A checkbox counts as checked when its value is
      // non-empty. The names must match those written by showQuitDialog.
      boolean var1 = isSyncEnabled();
      String[][] var3 = var9.form.getValues();

      boolean var2 = false;
      int var4 = 0;

      for(int var5 = 0; var5 < var3[0].length; ++var5) {
         if("ext:sbh_clear_browsed".equals(var3[0][var5]) && !var3[1][var5].equals("")) {
            // Browsed data is cleared immediately when the box is checked, independent of the
            // saved setting below.
            clearBrowsed();
            Settings.flush();
            var2 = true;
         }

         if("ext:sbh_private_browsing".equals(var3[0][var5]) && !var3[1][var5].equals("")) {
            Settings.historyMode = 0;
            var4 = 1;
         }
      }

      if(var1) {
         // With sync, privateBrowsing is saved whenever it changed and also every time it is 1.
         // Without sync, clearOnExit is saved only when it changed.
         if(var4 != Settings.privateBrowsing || var4 == 1) {
            Settings.privateBrowsing = (byte) var4;
            Settings.save();
         }
      } else if(var2 != Settings.clearOnExit) {
         Settings.clearOnExit = var2;
         Settings.save();
      }
   }

   public static Image getLockIcon() {
      // Returns null unless overlays are enabled and alpha is supported. The scaled 16x16 black
      // image is built once and cached in icons[19].
      if(Settings.isOverlayEnabled() && DeviceInfo.supportsAlpha()) {
         if(icons[19] == null) {
            Image var0;
            Graphics var1 = (var0 = Image.createImage(16, 16)).getGraphics();
            var1.setColor(0);
            var1.fillRect(0, 0, 16, 16);
            icons[19] = StreamUtil.scaleImage(140, var0);
         }
         return icons[19];
      }

      return null;
   }

   public final BrowserTab pushPage(Page param1, SoftKey param2, SoftKey param3) {
      return this.pushPageFull(param1, param2, param3, null, null);
   }

   public final BrowserTab pushPageFull(Page page, SoftKey left, SoftKey right, Menu menu, Object arg) {
      BrowserTab target = new BrowserTab(this, (byte) 2, left, right);
      page.setMode(2);
      target.attach(page);
      this.pushLayer(target, menu, arg);
      return target;
   }

   /**
    * Full-size layer: the width comes from canvasWidth and the height is the screen minus the
    * bottom bar. The layer is on the stack before layout and show run.
    */
   public final void pushLayer(BrowserTab target, Menu menu, Object arg) {
      target.pendingDownload = arg;
      target.kind = 2;
      pageStack.push(target);
      target.layout(0);
      target.setWidth(this.canvasWidth);
      target.setHeight(this.getHeight() - this.bottomBar.height());
      if(menu != null) {
         this.setActiveMenu(menu);
      }
      target.show();
      dirty = true;

      this.refreshLayout();
   }

   private boolean showQuitDialog() {
      if(isDialogShown()) {
         return false;
      }

      StorageInfo var11 = Settings.getStorage();
      // When there is no storage info, -1 is compared, so the second message line is shown as
      // for low space.
      boolean var13 = (var11 != null ? var11.size() : -1) < 5120;

      String[] var1 = new String[var13 ? 2 : 1];
      if(TransferScreen.instance != null && TransferScreen.hasActiveDownloads()) {
         var1[0] = Strings.get(624);
      } else {
         var1[0] = Strings.get(65);
      }

      if(var13) {
         var1[1] = Strings.get(45);
      }

      Page var2 = createBrowsePage();
      var2.priority = currentFont;
      var2.setTitle(Strings.get(64));

      StyleBuilder var14;
      (var14 = new StyleBuilder()).set(4, Settings.colors[150], (byte)17);
      addItems(var2, var14, var1);

      Page var5 = var2;
      // Any failure while adding the checkbox row is swallowed, so the dialog still opens with
      // just its message lines.
      try {
         var5.priority = currentFont;
         (var14 = new StyleBuilder()).set(4, Settings.colors[150], (byte)17);
         var14.set(42, 100000, (byte)1);
         var14.set(38, 8000, (byte)9);
         var14.set(40, 8000, (byte)9);
         var5.add(var14);

         var5.beginRow();
         byte[] var10;
         if(!isSyncEnabled()) {
            var10 = StreamUtil.toBytes("ext:sbh_clear_browsed");
            var5.addCheckbox(0, var10, var10, var10, 18, 18, Settings.clearOnExit, false, false, false);
            var5.form.setHighlight(var5.formRow, var5.formRow.size - 1, 0);
            var5.write(" " + Strings.get(383));
            var5.endRow();
         } else {
            var10 = StreamUtil.toBytes("ext:sbh_private_browsing");
            var5.addCheckbox(0, var10, var10, var10, 18, 18, Settings.privateBrowsing == 1, false, false, false);
            var5.form.setHighlight(var5.formRow, var5.formRow.size - 1, 0);
            var5.write(" " + Strings.get(562));
         }

         var5.flush();
      } catch(Exception var9) {
      }

      finishPage(var2);
      this.pushPageWithButtons(var2, new SoftKey(Strings.get(328), (short)-127), new SoftKey(Strings.get(324), (short)24), (SoftKey)null);
      return true;
   }

   private boolean confirmDeleteTheme() {
      String[] var1 = new String[]{Strings.get(58)};
      return this.pushMenuWithCode(var1, (byte) 16);
   }

   private boolean showUrlDialog() {
      String var1;
      // Names longer than 10 characters are cut to the first 10 before StreamUtil.replace is
      // applied with "...".
      if(StreamUtil.isNotEmpty(var1 = TransferScreen.getFileName((TransferTask) savedState)) && var1.length() > 10) {
         var1 = StreamUtil.replace(var1.substring(0, 10), "...");
      }

      String[] var2 = new String[]{StreamUtil.concat("\"", var1, "\"", Strings.get(DeviceInfo.isTouch() ? 665 : 663))};
      return this.pushMenuWithCode(var2, (byte) 74);
   }

   private boolean confirmReloadSettings() {
      String[] var1 = new String[]{Strings.get(117)};
      return this.pushMenuWithCode(var1, (byte) 46);
   }

   private boolean confirmRestoreDefaults() {
      String[] var1 = new String[]{Strings.get(118)};
      return this.pushMenuWithCode(var1, (byte) 52);
   }

   public final BrowserTab pushPageWithButtons(Page page, SoftKey left, SoftKey right, SoftKey third) {
      // Only one dialog at a time: returns null while layoutMode is 2, and sets it to 2 itself.
      if(isDialogShown()) {
         return null;
      }

      popupKind = 2;
      Menu menu = this.getActiveMenu();
      if(menu != null && menu.visible) {
         menu.hide();
      }

      if(this.overlayMenu != null && this.overlayMenu.visible) {
         this.overlayMenu.hide();
      }

      BrowserTab var6 = new BrowserTab(this, (byte) 1, left, right, third);
      // The parent is read before the new layer is pushed.
      var6.parent = this.getCurrentTab();
      this.pageStack.push(var6);
      int var7 = this.getWidth() - 8;
      int var8 = page.viewHeight + var6.size;
      var6.setWidth(var7);
      var6.show();
      page.setType(15);
      page.setType(25);
      page.setWidth(var7);
      page.width = (short)var7;
      page.list.set((Object) null);
      page.setIndex(0);
      page.setOffset(0);
      var6.attach(page);
      // Height is clamped to [minPopupHeight, maxPopupHeight], and the upper bound wins if they
      // cross. With 80 and 200, a need of 250 gives 200 and a need of 50 gives 80.
      var6.setHeight(Math.min(Math.max(minPopupHeight, var8), maxPopupHeight));
      var6.finish();
      this.dirty = true;

      this.postEvent(2359418);

      return var6;
   }

   private boolean pushMenuWithButtons(String[] param1, SoftKey param2, SoftKey param3, SoftKey param4) {
      if(isDialogShown()) {
         return false;
      } else {
         Page var5 = buildPage(param1, (String)null);
         this.pushPageWithButtons(var5, param2, param3, param4);
         return true;
      }
   }

   public final boolean pushMenu(String[] param1, SoftKey param2, SoftKey param3) {
      return this.pushMenuWithButtons(param1, param2, param3, null);
   }

   public final boolean pushMenuDefault(String[] param1) {
      return this.pushMenuWithCode(param1, (byte) -120);
   }

   /**
    * param2 becomes the code of the left command; the right command always carries 24.
    */
   public final boolean pushMenuWithCode(String[] param1, byte param2) {
      if(isDialogShown()) {
         return false;
      } else {
         Page var4 = buildPage(param1, (String)null);
         this.pushPageWithButtons(var4, new SoftKey(Strings.get(328), (short) param2),
               new SoftKey(Strings.get(324), (short) 24),
               (SoftKey)null);

         return true;
      }
   }

   public final boolean pushMenuWithTitle(String param1, String[] param2) {
      if(isDialogShown()) {
         return false;
      } else {
         Page var5 = buildPage(param2, param1);
         this.pushPageWithButtons(var5, null,
               new SoftKey(Strings.get(328), (short)24),
               (SoftKey)null);

         return true;
      }
   }

   public final boolean pushPageWithoutButtons(Page param1) {
      if(isDialogShown()) {
         return false;
      } else {
         this.pushPageWithButtons(param1, null, new SoftKey(Strings.get(328), (short)24), (SoftKey)null);
         return true;
      }
   }

   public final void closeDialog() {
      // Closes the current layer only while a dialog is shown.
      if(!isDialogShown()) {
         return;
      }

      this.detachTab(this.getCurrentTab(), true);
   }

   private static Page createBrowsePage() {
      Page var0 = Page.create();
      var0.flags |= 1;
      var0.flags |= 2;
      var0.flags |= 4;
      var0.setType(7);
      var0.setId("ext:msg");
      var0.leftLabel = Settings.colors[149];
      var0.setSubmit();
      var0.hideRow();
      var0.done();

      StyleBuilder var1;
      (var1 = new StyleBuilder()).set(42, 100000, (byte)1);
      var1.set(38, 5000, (byte)9);
      var1.set(40, 5000, (byte)9);
      var1.set(41, 8000, (byte)9);
      var1.set(39, 8000, (byte)9);
      var0.add(var1);
      var0.open();
      return var0;
   }

   private static void finishPage(Page page) {
      page.flush();
      // Spacer height is minPopupHeight minus the current tab's size, less 5. If frame exceeds 256 it
      // is treated as a scale in 1/256 units. A gap of 100 with frame 512 gives 25600 / 512 - 5
      // = 45. This needs WebClient.canvas to be set.
      int var1 = minPopupHeight - AppContext.getInstance().getCurrentTab().size;
      int var2;
      if(page.frame > 256) {
         var2 = (var1 << 8) / page.frame - 5;
      } else {
         var2 = var1 - 5;
      }

      StyleBuilder var3;
      (var3 = new StyleBuilder()).set(43, var2 * 1000, (byte)9);
      page.add(var3);
      page.open();
      page.flush();
      page.flush();
      page.flush();
      page.close();
   }

   private static void addItems(Page page, StyleBuilder style, String[] items) {
      if(items != null) {
         for(int var4 = 0; var4 < items.length; ++var4) {
            page.add(style);
            page.write(items[var4]);
            page.endRow();
         }
      }
   }

   private static Page buildPage(String[] items, String title) {
      Page var10;
      (var10 = createBrowsePage()).priority = currentFont;
      // A null title falls back to Strings.get(64).
      var10.setTitle(title == null ? Strings.get(64): title);
      StyleBuilder var2;
      (var2 = new StyleBuilder()).set(4, Settings.colors[150], (byte)17);
      addItems(var10, var2, items);
      finishPage(var10);
      return var10;
   }

   public static boolean isBrowserReady() {
      return Profiles.isReady();
   }

   public static boolean isIdleAndReady() {
      return Profiles.isReady() && Profiles.get().isIdle();
   }

   public static boolean isLoadingPage() {
      // layoutMode: 1 means switching pages, 2 means a dialog is shown, 3 means loading.
      return popupKind == 3;
   }

   public static boolean isPageSwitching() {
      return popupKind == 1;
   }

   public static boolean isDialogShown() {
      return popupKind == 2;
   }

   public static boolean hasOpenPages() {
      Stack var0;
      // Dereferences WebClient.canvas, so it must be set before this is called.
      return (var0 = WebClient.canvas.pageStack) != null && var0.size() > 0;
   }

   /**
    * Returns the text after the last '/' with any query dropped: "a/b/c.jar?x=1" gives "c.jar".
    * Without a slash the whole string is used. A null input returns null.
    */
   private static String extractFileName(String param0) {
      String var1 = null;
      if(param0 != null) {
         int var2;
         var1 = param0.substring(param0.lastIndexOf('/') + 1);
         if((var2 = var1.indexOf('?')) != -1) {
            var1 = var1.substring(0, var2);
         }
      }

      return var1;
   }

   public final void addHitRegion(int[] param1) {
      this.hitRegions.addElement(param1);
   }

   /**
    * Returns a new Vector of every stored region intersecting the given rectangle. It is empty
    * when hitRegions is null.
    */
   private Vector findHitRegions(int param1, int param2, int param3, int param4) {
      Vector var5 = new Vector();
      if(this.hitRegions == null) {
         return var5;
      }

      for(int var6 = 0; var6 < this.hitRegions.size(); ++var6) {
         int[] var7;
         if(StreamUtil.intersects((var7 = (int[])this.hitRegions.elementAt(var6))[0], var7[1], var7[2], var7[3], param1, param2, param3, param4)) {
            var5.addElement(var7);
         }
      }

      return var5;
   }

   public final boolean hitTest(int param1, int param2, int param3, int param4) {
      return this.findHitRegions(param1, param2, param3, param4).size() > 0;
   }

   public final int getScaledScroll() {
      // In mode 0 this recomputes viewportHeight / 16 (320 gives 20) and caches it. Any other
      // mode returns the last cached value, which is 0 if never computed. A negative
      // viewportHeight yields a large positive value because of the unsigned shift.
      return this.modeIndex == 0 ? (this.cachedScale = this.viewportHeight >>> 4): this.cachedScale;
   }

   /**
    * Reports startup progress to the loading screen, which switches to this canvas at 99.
    */
   public final void setStartupStage(int stage) {
      if (this.webClient != null && this.webClient.loadingScreen != null) {
         this.webClient.loadingScreen.setStatus(stage);
      }
   }

   /**
    * Part of the rebuild in layoutComponents: the float button is made again with the other
    * touch controls.
    */
   private void recreateFloatButton() {
      this.createFloatButton();
   }

   /**
    * Lays out the bars and tabs now rather than on the next frame.
    */
   public final void relayout() {
      this.layoutAll(true);
   }

   /**
    * Brings the soft keys and buttons up to date with the current tab and repaints.
    */
   public final void updateScreen() {
      this.refreshLayout();
      this.postEvent(2359418);
   }

   /**
    * Full repaint request.
    */
   public final void refresh() {
      this.postEvent(2359418);
   }

   /**
    * Menu-bar item -104: back to the main canvas with the current tab shown again.
    */
   private void restoreView() {
      this.closeScreen();
   }

   /**
    * Event -77, the confirmation that handleExit asks for: leave as handleExit does when no
    * dialog can be shown.
    */
   private void quitConfirmed() {
      this.applyBrowsingFlags();
      this.quitApp();
   }

   /**
    * The "clear browsed" box of the exit dialog: history and recent addresses.
    */
   private void clearBrowsed() {
      Settings.clearHistory();
      clearCache();
   }

   /**
    * Choices of the LCDUI lists that carry backCommand6 and backCommand7 (no list of this version
    * adds them): the list is left for the main canvas.
    */
   private void handleListChoice(int index) {
      this.closeScreen();
   }

   private void handleMenuChoice(int index) {
      this.closeScreen();
   }

   /**
    * Text from a picker or text box goes into the focused field of the current page; text
    * committed in the URL bar's search row or search mode (input kinds 2 and 3) is searched for,
    * as a touch on the search row does (UrlBarPanel: searchFor).
    */
   public final void appendText(String text) {
      if (Profiles.get().kind == 2 || Profiles.get().kind == 3) {
         this.searchFor(text);
      } else {
         this.setText(text);
      }
   }

   /**
    * A dialog layer (pushPageWithButtons) is over the page.
    */
   private boolean isOverlayMode() {
      return isDialogShown();
   }

   private boolean isPopupOpen() {
      return DialogManager.getInstance().isShowing();
   }

   /**
    * The key mapping screen is up and takes the keys.
    */
   private boolean isKeyMappingShown() {
      return this.isPopupVisible();
   }

   /**
    * Tab bar.
    */
   private void paintHeader(GfxContext g) {
      this.paintItems(g);
   }

   /**
    * Key bar and menu bar.
    */
   private void paintBody(GfxContext g) {
      this.paintBars(g);
      // the progress strip across the top while the tab loads (TransferWorker sets its progress)
      if (this.headerBar != null && this.getCurrentTab().isBusy()) {
         this.headerBar.draw(g);
      }
   }

   /**
    * Bottom bar with the soft keys.
    */
   private void paintFooter(GfxContext g) {
      this.paintCommandBar(g);
   }

   /**
    * One-pixel shadow along the right and bottom edges of a box.
    */
   public static void drawShadow(GfxContext g, int x, int y, int w, int h) {
      g.setColor(0x808080);
      g.drawLine(x + w, y + 1, x + w, y + h);
      g.drawLine(x + 1, y + h, x + w, y + h);
   }

   /**
    * Message alert, as showMessage(text, false).
    */
   public final void showMessage(String text) {
      this.showMessage(text, false);
   }

   /**
    * Marks the layout so that the next frame lays the bars and tabs out again.
    */
   public static void markDirty(boolean dirty) {
      getInstance().dirty = dirty;
   }

   /**
    * Background of the key mapping screen: its key boxes (0xEEEEEE), grey labels and light
    * separators (0xEDEDED) are drawn on it, and the focused row is framed in colors[25].
    */
   public static int highlightColor = 0xFFFFFF;
   /** State of the URL bar's overlay; 0 when it is closed. */
   public static byte overlayState = 0;
   /** The URL bar's icons are the canvas icons. */
   public static Image[] imageCache = icons;
   /** Top-to-bottom colours of the gloss over a highlighted bar. */
   public static int[] glossColors = {0xFFFFFF, 0xE6F0FA, 0xCCE0F5, 0x99C2EB};
   /** An element larger than this many bytes can be copied. */
   public int sizeLimit = 0;

   /** A light band over the upper half of a highlighted area. */
   public static void drawGloss(GfxContext g, int x, int y, int w, int h, int color) {
      g.setColor(color);
      g.fillRect(x, y, w, h >> 1);
   }

   /** The URL bar draws its icons untinted. */
   public static int getIconMode() {
      return 0;
   }

   /** Private browsing records no history. */
   public static boolean isHistoryDisabled() {
      return Settings.privateBrowsing == 1;
   }

   /** A download folder is usable when it is set. */
   public static boolean isSupported(String path) {
      return StreamUtil.isNotEmpty(path);
   }

   public final int getLimit() {
      return remainingChars();
   }

   /** The key mapping screen's hints show as the canvas popup. */
   public static AppContext getHintDisplay() {
      return getInstance();
   }

   public final void showHint(String text) {
      this.showPopup(text);
   }

   /**
    * The hint display over a screen's area (KeyMappingScreen's last step): its hint is the toast,
    * which render draws after the screens, so nothing more is drawn here (a fill would hide them).
    */
   public static void paintOverlay(GfxContext g, int x, int y, int w, int h) {
   }

   public final void resetInput() {
      StreamUtil.resetInput();
   }

   /** The tab on screen, which the download manager's rows and keys act on. */
   public final BrowserTab getBrowserView() {
      return getCurrentTab();
   }

   /** The object images are drawn for: the canvas. */
   public static AppContext getImageContext() {
      return getInstance();
   }

   public final void closeCurrent() {
      closeCurrentTab();
   }

   /** Back from a pushed screen to the view under it, as the Back soft key (24) does. */
   public final void back() {
      closeCurrentView();
   }

   /** Runs the event of a screen's menu item, e.g. 44 (pick a folder), 106 (enter an address). */
   public final void openScreen(byte event) {
      notifyEvent(event);
   }

   public final void showAlert(String text, boolean warning) {
      showMessage(text, warning);
   }

   public final void showDetailPage(Page page) {
      pushPageWithoutButtons(page);
   }

   /** A screen's options menu. */
   public final void showMenu(Menu menu) {
      showMenu(menu, null);
   }

   public final void openMenu(Menu menu) {
      showMenu(menu, null);
   }

   /** The page or pop-up menu that takes the keys before the screen (the options menu is overlayMenu). */
   public final Menu getDialog() {
      return getActiveMenu();
   }

   /** Closes a page menu still open after a screen acted on a choice, and repaints. */
   public final void hideMenu() {
      Menu menu = getActiveMenu();
      if (menu != null && menu.visible) {
         menu.dismiss();
      }
      postEvent(2359418);
   }

   public final void openLink(String url) {
      openUrl(url);
   }

   /** Hands a media address to the phone's player, as an rtsp: link is. */
   public final void playMedia(String url) {
      handleCommand(url);
   }

   /** Opens a page saved as .uhtml (TransferScreen.savePage) on a layer that Close takes away again. */
   public final void openLocalPage(String path) {
      BrowserTab tab = new BrowserTab(this);
      tab.rightSoftKey = new SoftKey(Strings.get(432), (short) 24);
      pushLayer(tab, (Menu) null, (Object) null);
      readPage(path, Page.create(), tab);
   }

   /** Shows the image file data (a "loading" page when it is null) in tab. */
   public final void loadImage(BrowserTab tab, byte[] data, String title) {
      addNewPage(tab, data, title);
   }

   /** An imported theme (.uct) becomes the current one. */
   public final void selectImported(int theme) {
      applyDefaultTheme(theme);
   }

   /** True while a tab loads a page: a download on GPRS then reads in small steps and leaves the link to the page. */
   public final boolean isLowBandwidth() {
      for (int i = 0; i < openTabs.size(); i++) {
         if (((BrowserTab) openTabs.elementAt(i)).isBusy()) {
            return true;
         }
      }
      return false;
   }

   /** An open file browser lists its folder again, so a file just written shows. */
   public final void refreshFileList() {
      for (int i = 0; i < pageStack.size(); i++) {
         BaseScreen screen = ((BrowserTab) pageStack.elementAt(i)).overlay;
         if (screen instanceof FileBrowser) {
            screen.reload((Page) null);
         }
      }
   }

   /** Writing a file failed: the download error page with Retry and Cancel. */
   public final void showFileError() {
      showErrorPage();
   }

   public final void showSuccess() {
      showMessage(Strings.get(95), false);
   }

   /** A file operation of the file browser failed. */
   public final void showError() {
      showMessage(Strings.get(646), true);
   }

   /** Making a folder failed. */
   public final void showFailure() {
      showError();
   }

   public final void showRenameFailed() {
      showMessage(StreamUtil.concat3(Strings.get(591), ": ", Strings.get(646)), true);
   }

   public static String buildUrl(String prefix, String[] parts) {
      return joinFields(prefix, parts);
   }

   /** Back to the canvas from a text box. */
   public final void restoreDisplay() {
      closeScreen();
   }
}
