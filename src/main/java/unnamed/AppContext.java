package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Main canvas of the application. It holds the soft keys, commands and layout state, and runs the
 * startup sequence.
 */
public final class AppContext extends BaseScreen2 implements CommandListener, Callback {
   private Page currentEntry = null;
   private static Object savedState = null;
   private static boolean busy3 = false;
   public static int unsetValue = -99999;
   public int selectedIndex = -1;
   public Vector menuItems = new Vector(3);
   public byte mode = 0;
   private int pendingState = 0;
   public WebClient webClient = null;
   public Display display = null;
   public LinkTarget currentView = null;
   private byte pageState = -1;
   public byte focusIndex = -1;
   public Vector pendingItems = new Vector(4);
   public static byte activeKind = -1;
   private int retryCount = 0;
   public byte flags;
   public static byte layoutMode = 0;
   public static int[] colorTable = null;
   public static int[] colorTable2 = null;
   public static byte orientation = 0;
   public static byte featureFlags = 0;
   public static byte viewMode = 0;
   public static int backgroundColor = 16777215;
   private String currentUrl;
   public Menu activeMenu = null;
   private Menu activeCanvas = null;
   public Vector history = null;
   public byte[] pageBytes = null;
   private static boolean dialogShown = false;
   public static Page cachedPage = null;
   public static String lastUrl = "";
   public Stack navStack = new Stack();
   private static long lastTickTime = 0L;
   private static boolean actionPending = false;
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
   public SoftKey homeItem;
   public SoftKey leftButton;
   public SoftKey bottomButton;
   public SoftKey bookmarkLabel;
   public SoftKey bookmarkItem;
   public SoftKey backLabel;
   public SoftKey bookmarkItem2;
   public SoftKey exitItem;
   public SoftKey stopLabel;
   public SoftKey backKey;
   public SoftKey backButton;
   public SoftKey exitLabel;
   public SoftKey helpLabel;
   private Command backCommand4;
   public SoftKey downButton;
   public SoftKey closeItem;
   public SoftKey historyPanel;
   public SoftKey aboutPanel;
   public SoftKey pasteItem;
   public SoftKey backCommand8;
   private Command backCommand5;
   public Command backCommand;
   private Command backCommand6;
   private Command backCommand7;
   private Command homeCommand;
   public Command addCommand;
   public Command bookmarkCommand;
   public Command confirmCommand;
   public Command exitCommand;
   public Command openCommand;
   public Command clearCommand;
   public Command backCommand2;
   private Command cancelCommand;
   public Command backCommand3;
   private Command closeCommand;
   private Command clearAllCommand;
   public Command returnCommand;
   public Command cancelReturnCommand;
   public SoftKey helpCommand;
   public SoftKey aboutItem;
   /**
    * Five evenly spaced levels, 51 apart. The last entry is 204, so no step reaches 255.
    */
   public static final int[] alphaSteps = new int[]{0, 51, 102, 153, 204};
   public Request scrollOverlay;
   private boolean dirty;
   private int focusIndex2 = 0;
   public byte inputMode = 2;
   public int pageCount = 0;
   public boolean isLoading = false;
   public boolean busy2 = false;
   private int dragStartX = 0;
   private int dragStartY = 0;
   private boolean autoScroll = true;
   /**
    * Route values are distinct single bits, so they can be combined in one mask. routeUnknown is
    * zero and matches none of them.
    */
   private static byte ROUTE_NORMAL = 2;
   private static byte ROUTE_CHANGED = 4;
   private static byte ROUTE_CLOSE = 8;
   private static byte routeUnknown = 0;
   private static Timer refreshTimer = null;
   private static int[] keyStates = new int[4];
   private static char[][] glyphTable = null;
   private int scrollBase = 0;
   public AppConfig browser = null;
   public static byte dataMode = 0;
   public static short cursorIndex = -1;
   public static short focusedItem = -1;
   public Stack pageStack = new Stack();
   public static int contentHeight3 = 0;
   private static int minHeight = 0;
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
   private static String labelText;
   public CommandTarget callbackTarget;
   public Bar alertScreen;
   public ProgressBar headerBar;
   private Button errorHandler;
   private Button closeButton;
   private Button menuStyle;
   private Button floatButton;
   public Request buttonGroup;
   private Button scrollUpButton;
   private Button scrollDownButton;
   public byte barLayout = 2;
   private byte menuStyle2 = 2;
   private boolean hasTitle = false;
   private static short cachedWidth;
   private short availableWidth;
   public short contentHeight;
   private int activeRow = 0;
   private int lastRowHeight = 0;
   public Bar keyHandler;
   public static boolean initialized;
   private byte savedViewState = 2;
   public short downloadFlags;
   public short contentHeight2;
   public Bar bottomBar;
   private short bottomInset;
   public KeyMappingScreen dialogManager = null;
   private Menu currentMenu = null;
   public Menu overlayMenu = null;
   private static int menuWidth;

   // internal command URLs
   static {
      startPageUrl = "startpage";
      startSearchUrl = "startpage_search";
      labelText = "null";
      startPageUrl = new StringBuffer().append("http://command/command=").append(startPageUrl).toString();
      startSearchUrl = new StringBuffer().append("http://command/command=").append(startSearchUrl).toString();
      labelText = new StringBuffer().append("http://command/command=").append(labelText).toString();
      initialized = false;
      menuWidth = 100;
   }

   /**
    * True when featureFlags carries flag 2 as tested by Sleeper.hasFlag.
    */
   public static boolean isFeatureEnabled() {
      return Sleeper.hasFlag(featureFlags, 2);
   }

   /**
    * webClient and display are assigned before AppConfig is built, because AppConfig receives this
    * instance.
    */
   public AppContext(WebClient client) {
      this.webClient = client;
      this.display = client.display;
      this.browser = new AppConfig(this);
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
      this.homeItem = new SoftKey(Strings.get(323), (short)-89);
      this.leftButton = new SoftKey(Strings.get(323), (short)-89);
      this.bottomButton = new SoftKey(Strings.get(330), (short)-1);
      this.bookmarkLabel = new SoftKey(Strings.get(44), (short)-1);
      new SoftKey(Strings.get(324), (short)-1);
      this.backLabel = new SoftKey(Strings.get(324), (short)-88);
      this.bookmarkItem = new SoftKey(Strings.get(331), (short)-1);
      this.bookmarkItem2 = new SoftKey(Strings.get(324), (short)-1);
      this.exitItem = new SoftKey(Strings.get(325), (short)-1);
      this.stopLabel = new SoftKey(Strings.get(327), (short)-1);
      this.backKey = new SoftKey(Strings.get(324), (short)-1);
      this.backButton = new SoftKey(Strings.get(327), (short)12);
      this.exitLabel = new SoftKey(Strings.get(338), (short)-1);
      new SoftKey(Strings.get(328), (short)-1);
      new SoftKey(Strings.get(324), (short)-1);
      this.helpLabel = new SoftKey(Strings.get(333), (short)-84);
      // In MIDP, command type 4 is Command.OK, 3 is Command.CANCEL and 2 is Command.BACK. The last
      // argument is the priority, and lower values are placed more prominently.
      this.backCommand4 = new Command(Strings.get(328), 4, 1);
      this.closeItem = new SoftKey(Strings.get(328), (short)-1);
      this.downButton = new SoftKey(Strings.get(328), (short)-1);
      this.historyPanel = new SoftKey(Strings.get(328), (short)-1);
      this.aboutPanel = new SoftKey(Strings.get(328), (short)-1);
      new SoftKey(Strings.get(328), (short)-1);
      this.pasteItem = new SoftKey(Strings.get(289), (short)-1);
      this.backCommand8 = new SoftKey(Strings.get(329), (short)-1);
      this.helpCommand = new SoftKey(Strings.get(531), (short)-1);
      this.aboutItem = new SoftKey(Strings.get(532), (short)-1);
      this.backCommand5 = new Command(Strings.get(328), 4, 1);
      this.backCommand = new Command(Strings.get(328), 4, 1);
      new Command(Strings.get(274), 4, 1);
      this.backCommand6 = new Command(Strings.get(328), 4, 1);
      this.backCommand7 = new Command(Strings.get(328), 4, 1);
      this.homeCommand = new Command(Strings.get(328), 4, 1);
      this.addCommand = new Command(Strings.get(341), 4, 3);
      this.bookmarkCommand = new Command(Strings.get(477), 4, 3);
      this.confirmCommand = new Command(Strings.get(274), 4, 3);
      this.exitCommand = new Command(Strings.get(526), 4, 1);
      this.openCommand = new Command(Strings.get(295), 4, 3);
      this.clearCommand = new Command(Strings.get(339), 4, 3);
      this.backCommand2 = new Command(Strings.get(340), 4, 3);
      this.cancelCommand = new Command(Strings.get(340), 3, 1);
      // Priority 99 places this command after every other command of its type.
      this.backCommand3 = new Command(Strings.get(324), 3, 99);
      this.closeCommand = new Command(Strings.get(324), 4, 99);
      new Command(Strings.get(327), 2, 1);
      this.clearAllCommand = new Command(Strings.get(328), 4, 1);
      this.returnCommand = new Command(Strings.get(324), 3, 2);
      this.cancelReturnCommand = new Command(Strings.get(328), 4, 2);
      if(Platform.isTouchUi()) {
         Effects.getInstance().setLabel(42, Strings.get(9));
         Effects.getInstance().setLabel(-9, Strings.get(107));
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

      this.refreshLayout2();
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
      this.keyHandler.setHeight(LinkTarget.scale(24));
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

         this.updateSoftKeys2();
      }

      this.downloadFlags = (short)WebClient.canvas.getWidth();
      int height = WebClient.canvas.getHeight();
      // bottomBar is dereferenced without a null check, so it must exist unless
      // Settings.fullScreen is set.
      if(!Settings.fullScreen) {
         height -= this.bottomBar.getBarHeight();
      }

      // The content area is the canvas height minus the bottom bar. For example, a 320 px canvas
      // with a 40 px bar gives 280.
      this.contentHeight2 = (short)height;
      LinkTarget tab = this.getCurrentTab();
      // When pages are open, the current tab is restored and the tab at focusIndex receives the
      // geometry instead.
      if(hasOpenPages()) {
         tab.restore();
         tab = this.getTab(this.focusIndex);
      }

      if(tab != null) {
         tab.setTop(this.getContentHeight());
         // For example, with contentHeight2 280 and a content top of 30, the tab is 250 px high.
         tab.setHeight(this.contentHeight2 - this.getContentHeight());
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

         if(this.menuStyle != null) {
            this.menuStyle.setBounds(2, screenHeight - 1 - size, size, size);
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
         this.refreshLayout2Alt();
         if(Platform.isTouchUi()) {
            // The button group is created once and kept across rebuilds.
            if(this.buttonGroup == null) {
               this.buttonGroup = new Request();
               this.buttonGroup.setBounds(0, 0, width, screenHeight);
               this.buttonGroup.activate();
            }

            int baseColor = Settings.colors[422];
            int buttonColor = Sleeper.withAlpha(baseColor, 671088640);
            int scrollColor = Sleeper.withAlpha(baseColor, 16777216);
            int pressedColor = Sleeper.withAlpha(Settings.colors[418], 1677721600);
            int size = width / 6;
            // The corner buttons exist only in layout mode 1. menuStyle shares errorHandler's
            // position but is not added to the group. In other modes all three are removed and
            // cleared.
            if(layoutMode == 1) {
               this.errorHandler = this.createButton(2, screenHeight - 1 - size, size, size, buttonColor, pressedColor, Strings.getIcon(78), false);
               this.menuStyle = this.createButton(2, screenHeight - 1 - size, size, size, buttonColor, pressedColor, Strings.getIcon(82), false);
               this.closeButton = this.createButton(width - 2 - size, screenHeight - 1 - size, size, size, buttonColor, pressedColor, Strings.getIcon(87), false);
               this.buttonGroup.add(this.errorHandler);
               this.buttonGroup.add(this.closeButton);
            } else {
               this.buttonGroup.remove(this.errorHandler);
               this.buttonGroup.remove(this.menuStyle);
               this.buttonGroup.remove(this.closeButton);
               this.errorHandler = null;
               this.menuStyle = null;
               this.closeButton = null;
            }

            int x = width - 2 - size;
            int y = (screenHeight >> 1) - 6 - size - (size >> 1);
            // Existing scroll buttons are reused and only moved. The up button shows the down icon
            // flipped.
            if(Settings.scrollButtons == 1) {
               if(this.scrollUpButton == null) {
                  this.scrollUpButton = this.createButton(x, y, size, size, scrollColor, pressedColor, Sleeper.flipImage(Strings.getIcon(101)), true);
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
      minHeight = WebClient.canvas.getHeight() > 220?WebClient.canvas.getHeight() / 3:WebClient.canvas.getHeight() >> 1;
      contentHeight3 = this.contentHeight2;
      // Marks the layout as changed for the next paint.
      this.dirty = true;
      if(Platform.isTouchUi()) {
         Effects.getInstance().refresh();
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
         if(!AppConfig.hasBuildInfo()) {
            byte[] data = Sleeper.readResource("/data", WebClient.midlet);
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

            AppConfig.saveBuildInfo();
         }

         // optional settings passed as an encoded application property
         String property;
         // The property key is the value held in defaultProduct. Its content is decoded to bytes
         // and applied as settings.
         if(Sleeper.isNotEmpty(property = WebClient.midlet.getAppProperty(defaultProduct))) {
            try {
               byte[] decoded = Sleeper.decodeBytes(Sleeper.charsToBytes(property.toCharArray()));
               Platform.getInstance().applySettings(new String(decoded));
            } catch (Exception ignored) {
               // a malformed property is ignored
            }
         }

         this.history = new Vector();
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
         Sleeper.initScreen(this, useCanvas);
         KeyMappingScreen.load();
         // changed is set by a language override, by a system locale that differs from the stored
         // one when the language is not fixed, or by a saved version that differs from
         // buildNumber. The override takes precedence over the other two.
         int changed = 0;
         String systemLocale = Sleeper.getSystemProperty("microedition.locale");
         if(Sleeper.isNotEmpty(Settings.languageOverride)) {
            Strings.loadLanguage(Settings.languageOverride);
            changed = 1;
         } else if(!Settings.languageFixed && !Sleeper.sameText(systemLocale, Settings.language)) {
            Settings.language = systemLocale;
            Strings.loadLanguage(systemLocale);
            changed = 1;
         } else if(!AppConfig.savedVersion.equals(buildNumber)) {
            changed = 1;
         }

         // language or version changed: drop the cached resources
         ResourceEntry resource;
         if(changed != 0 && (resource = (ResourceEntry)this.getSettings().resources.get("uc_resource")) != null) {
            resource.data = null;
         }

         // If no language was resolved, en-US is used.
         if(Sleeper.isEmpty(Settings.language)) {
            Settings.language = "en-US";
         }

         // midpProfile starts non-empty, so this branch runs only after something has emptied it.
         // A touch device on a wide, tall screen gets the prefix T_L_L.
         if(Sleeper.isEmpty(midpProfile)) {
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

            midpProfile = Sleeper.concat(new StringBuffer().append(input).append("_").append(widthCode).toString(), "_", heightCode, "_",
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
            WorkerThread worker;
            (worker = new WorkerThread(null)).task = 7;
            worker.start();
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
      if(Sleeper.isNotEmpty(locale)) {
         for(int i = 0; i < codes.length; ++i) {
            if(locale.indexOf(codes[i]) != -1) {
               return true;
            }
         }

         return found;
      }

      return found;
   }
}
