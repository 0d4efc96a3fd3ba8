package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserCanvas extends BaseScreen2 implements CommandListener, Callback {
    private String currentUrl;
    private Page currentEntry = null;

    private static Object savedState = null;
    private static boolean initialized = false;
    public int selectedIndex = -1;
    public Vector menuItems = new Vector(3);
    public byte mode = 0;
    private int cachedScale = 0;

    public WebClient webClient = null;
    public Display display = null;

    public Vector pendingItems = new Vector(4);
    public static byte activeKind = -1;

    private int retryCount = 0;
    public static byte cursorHidden = 0;
    public static int[] colorTable = null;
    public static byte layoutMode = 0;
    public static byte viewMode = 0;
    private Menu activeCanvas = null;
    private static boolean dialogShown = false;
    public static Page cachedPage = null;
    public static Image[] icons = new Image[25];

    public Command2 leftButton;
    public Command2 backLabel;
    public Command2 bookmarkItem2;
    public Command2 exitItem;
    public Command2 backButton;
    public Command2 downButton;
    public Command2 closeItem;
    public Command2 backCommand8;
    private Command backCommand5;
    public Command addCommand;

    private Command clearAllCommand;
    public Command2 helpCommand;
    public Request scrollOverlay;
    private boolean dirty;
    private int focusIndex2 = 0;
    public byte inputMode = 2;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private boolean autoScroll = true;
    private static byte ROUTE_CHANGED = 4;
    private static byte ROUTE_CLOSE = 8;
    private static byte animState = 0;
    private static Timer refreshTimer = null;
    private static int[] keyStates = new int[4];
    private static char[][] glyphTable = null;
    private int popupScroll = 0;
    public Mode browser = null;
    public static short cursorIndex = -1;
    public Stack pageStack = new Stack();
    public static int contentHeight3 = 0;
    private static int minHeight = 0;

    public static String appVersion = "3.1";
    public static String locale = "en-us";
    public static String buildType = "release";
    private static String channel = "GJ";
    private static String appPropertyKey = "obua";

    public CommandTarget callbackTarget;
    public Bar alertScreen;
    public PermissionTable permissions;
    private File tempFile;

    public short downloadFlags;
    public short contentHeight2;
    public Bar bottomBar;

    public Menu overlayMenu = null;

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
                    UrlBarPanel.get().appendText(var4);
                } else if(Profiles.get().kind == 3) {
                    UrlBarPanel.get().setText(var4);
                } else if(Profiles.get().kind == 1) {
                    if(this.callbackTarget != null) {
                        this.callbackTarget.onText(var4);
                    }
                } else {
                    this.sendEvent(2359418);
                }
                break;
            }
            case 1: {
                if(Profiles.get().kind == 2) {
                    UrlBarPanel var2 = UrlBarPanel.get();
                    if(var2.pendingCount == 0) {
                        String var22 = var2.urlText;
                        if(StreamUtil.isNotEmpty(var22)) {
                            this.appendText(var22);
                        }
                    } else {
                        var2.setText(var2.pendingValue, 0);
                    }

                    var2.clearInput();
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
                        UrlBarPanel.get().clearInput();
                        String var4 = var3 == null ? "" : var3;
                        this.appendText(var2 + var4);
                    }
                }

                this.sendEvent(2359418);
                break;
            }
            case 2: {
                if(Profiles.get().kind != 2 && Profiles.get().kind != 3) {
                    if(Profiles.get().kind == 1) {
                        if(this.callbackTarget != null) {
                            this.callbackTarget.close();
                            this.callbackTarget = null;
                        }
                        this.getCurrentTab().getPage().stepCount++;
                    } else if(Profiles.get().kind == 0) {
                        Profiles.get().clear();
                    }
                } else {
                    UrlBarPanel.get().clearInput();
                }

                this.getCurrentTab().getPage().stepCount++;

                this.sendEvent(2359418);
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
                            this.sendEvent(2359418);
                        }
                    }
                } else {
                    UrlBarPanel.get().setText(var7);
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
                    this.dragStartX = this.getHeight() - DeviceProfile.get().toolbarSize - var14[1] - var15 - 20;
                    if(this.dragStartX >= 0) {
                        return;
                    }

                    // The page can scroll far enough only if the content still fills the view
                    // after the shift. Otherwise the tab is shrunk and the previous height is kept
                    // in dragStartY so the false branch can restore it.
                    this.autoScroll = var10.contentLength + var10.pageHeight - this.dragStartX <= var10.viewHeight;
                    if(!this.autoScroll) {
                        this.dragStartY = this.contentHeight2;
                        this.getCurrentTab().setHeight(this.getHeight() - 184);
                        this.layoutAll(true);
                        // The extra 20 px matches the 20 subtracted again when the tab is restored
                        // below.
                        var14 = new int[]{0, -this.dragStartX - 20};
                    } else {
                        var14 = new int[]{0, -this.dragStartX};
                    }

                    var10.scroll(var14[0], var14[1], false);
                    this.sendEvent(2359418);
                } else {
                    // Undoes the shift made when the input opened, in the same mode (scroll only,
                    // or restore the height first). dragStartX is then reset so a second close
                    // does nothing.
                    if(this.dragStartX < 0) {
                        if(this.autoScroll) {
                            var10.scroll(0, this.dragStartX, false);
                        } else {
                            this.getCurrentTab().setHeight(this.dragStartY);
                            this.layoutAll(true);
                            var10.scroll(0, this.dragStartX + 20, false);
                        }

                        this.autoScroll = true;
                        this.sendEvent(2359418);
                        this.dragStartX = 0;
                        return;
                    }
                }
                break;
            }
            case 7: {
                if(Profiles.get().kind == 2) {
                    UrlBarPanel.get().setText(Profiles.get().getValue(), 1);
                    UrlBarPanel.get().clearInput();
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
                if(this.inputMode != 1) {
                    this.setPending(param1, 1);
                    this.postEvent(2359418);
                } else {
                    this.setPending(param1, 1);
                }

                Profiles.get().handle(this.focusIndex2, 1);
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
        LinkTarget var6 = this.getCurrentTab();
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

        if(glyphTable != null) {
            glyphTable = null;
        }

        // keyStates describes the popup box as x, y, width and height, in that order. It is
        // static, so all instances share one popup.
        keyStates[1] = 0;
        // Width is text width plus 5, capped at canvas width minus 30. x is right-aligned with a
        // 15 px margin but never below 15. On a 240 px canvas, text 100 wide gives width 105 and x
        // 120.
        keyStates[2] = StreamUtil.width(this.retryCount, param1) + 5;
        int var2;
        if(keyStates[2] > (var2 = WebClient.canvas.getWidth() - 30)) {
            keyStates[2] = var2;
        }

        // Text is wrapped to the box width minus 4. The line count sets the height: line height
        // times lines plus 4.
        glyphTable = StreamUtil.wrap(param1, keyStates[2] - 4, null, this.retryCount);
        keyStates[0] = WebClient.canvas.getWidth() - keyStates[2] - 15;
        if(keyStates[0] < 15) {
            keyStates[0] = 15;
        }

        keyStates[3] = StreamUtil.lineHeight(this.retryCount) * glyphTable.length + 4;
        // The animation starts offset by minus half the box height.
        this.popupScroll = -(keyStates[3] / 2);
        this.stopPopupTimer();
        // A popup that is already animating is reset and repainted first, so the new text starts
        // from a clean state.
        if(animState != 0) {
            animState = 0;
            this.postEvent(2359418);
        }

        animState = ROUTE_CHANGED;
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
            animState = ROUTE_CLOSE;
            this.popupScroll = -(keyStates[3] / 2);
            this.postEvent(2359418);
        }
    }

    public final void resetPopup() {
        animState = ROUTE_CLOSE;
        this.popupScroll = -(keyStates[3] / 2);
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

    public static final BrowserCanvas getInstance() {
        return WebClient.canvas;
    }

    private void applyBrowsingFlags() {
        Page var9;
        if((var9 = this.getCurrentTab().getPage()) == null) {
            return;
        }

        // Form values come back as [names][values]. A checkbox counts as checked when its value is
        // non-empty. The names must match those written by showPrivacyMenu.
        boolean var1 = isSyncEnabled();
        String[][] var3 = var9.form.getValues();

        boolean var2 = false;
        int var4 = 0;

        for(int var5 = 0; var5 < var3[0].length; ++var5) {
            if("ext:sbh_clear_browsed".equals(var3[0][var5]) && !var3[1][var5].equals("")) {
                // Browsed data is cleared immediately when the box is checked, independent of the
                // saved setting below.
                clearBrowsed();
                AppConfig.flush();
                var2 = true;
            }

            if("ext:sbh_private_browsing".equals(var3[0][var5]) && !var3[1][var5].equals("")) {
                AppConfig.historyMode = 0;
                var4 = 1;
            }
        }

        if(var1) {
            // With sync, privateBrowsing is saved whenever it changed and also every time it is 1.
            // Without sync, clearOnExit is saved only when it changed.
            if(var4 != AppConfig.privateBrowsing || var4 == 1) {
                AppConfig.privateBrowsing = (byte) var4;
                AppConfig.save();
            }
        } else if(var2 != AppConfig.clearOnExit) {
            AppConfig.clearOnExit = var2;
            AppConfig.save();
        }
    }

    public static Image getLockIcon() {
        // Returns null unless overlays are enabled and alpha is supported. The scaled 16x16 black
        // image is built once and cached in icons[19].
        if(AppConfig.isOverlayEnabled() && DeviceInfo.supportsAlpha()) {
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

    public final LinkTarget pushPage(Page param1, Command2 param2, Command2 param3) {
        return this.pushPageFull(param1, param2, param3, null, null);
    }

    public final LinkTarget pushPageFull(Page page, Command2 left, Command2 right, Menu menu, Object arg) {
        LinkTarget target = new LinkTarget(this, (byte) 2, left, right);
        page.setMode(2);
        target.attach(page);
        this.pushLayer(target, menu, arg);
        return target;
    }

    /**
     * Full-size layer: the width comes from downloadFlags and the height is the screen minus the
     * bottom bar. The layer is on the stack before layout and show run.
     */
    public final void pushLayer(LinkTarget target, Menu menu, Object arg) {
        target.state = arg;
        target.kind = 2;
        pageStack.push(target);
        target.layout(0);
        target.setWidth(this.downloadFlags);
        target.setHeight(this.getHeight() - this.bottomBar.height());
        if(menu != null) {
            this.setActiveMenu(menu);
        }
        target.show();
        dirty = true;

        this.refreshLayout();
    }

    private boolean showPrivacyMenu() {
        if(isDialogShown()) {
            return false;
        }

        StorageInfo var11 = AppConfig.getStorage();
        // When there is no storage info, -1 is compared, so the second message line is shown as
        // for low space.
        boolean var13 = (var11 != null ? var11.size() : -1) < 5120;

        String[] var1 = new String[var13 ? 2 : 1];
        if(FileRoots.instance != null && FileRoots.isAvailable()) {
            var1[0] = Resources.get(624);
        } else {
            var1[0] = Resources.get(65);
        }

        if(var13) {
            var1[1] = Resources.get(45);
        }

        Page var2 = createBrowsePage();
        var2.priority = activeKind;
        var2.setTitle(Resources.get(64));

        StyleBuilder var14;
        (var14 = new StyleBuilder()).add(4, AppConfig.colors[150], (byte)17);
        addItems(var2, var14, var1);

        Page var5 = var2;
        // Any failure while adding the checkbox row is swallowed, so the dialog still opens with
        // just its message lines.
        try {
            var5.priority = activeKind;
            (var14 = new StyleBuilder()).add(4, AppConfig.colors[150], (byte)17);
            var14.add(42, 100000, (byte)1);
            var14.add(38, 8000, (byte)9);
            var14.add(40, 8000, (byte)9);
            var5.add(var14);

            var5.beginRow();
            byte[] var10;
            if(!isSyncEnabled()) {
                var10 = StreamUtil.toBytes("ext:sbh_clear_browsed");
                var5.addCheckbox(0, var10, var10, var10, 18, 18, AppConfig.clearOnExit, false, false, false);
                var5.form.setHighlight(var5.formRow, var5.formRow.size - 1, 0);
                var5.write(" " + Resources.get(383));
                var5.endRow();
            } else {
                var10 = StreamUtil.toBytes("ext:sbh_private_browsing");
                var5.addCheckbox(0, var10, var10, var10, 18, 18, AppConfig.privateBrowsing == 1, false, false, false);
                var5.form.setHighlight(var5.formRow, var5.formRow.size - 1, 0);
                var5.write(" " + Resources.get(562));
            }

            var5.flush();
        } catch(Exception var9) {
        }

        finishPage(var2);
        this.pushPageWithButtons(var2, new Command2(Resources.get(328), (short)-127), new Command2(Resources.get(324), (short)24), (Command2)null);
        return true;
    }

    private boolean showConfirmDialog() {
        String[] var1 = new String[]{Resources.get(58)};
        return this.pushMenuWithCode(var1, (byte) 16);
    }

    private boolean showUrlDialog() {
        String var1;
        // Names longer than 10 characters are cut to the first 10 before StreamUtil.replace is
        // applied with "...".
        if(StreamUtil.isNotEmpty(var1 = FileRoots.getName((FileItem) savedState)) && var1.length() > 10) {
            var1 = StreamUtil.replace(var1.substring(0, 10), "...");
        }

        String[] var2 = new String[]{StreamUtil.concat("\"", var1, "\"", Resources.get(DeviceInfo.isTouch() ? 665 : 663))};
        return this.pushMenuWithCode(var2, (byte) 74);
    }

    private boolean showDeleteDialog() {
        String[] var1 = new String[]{Resources.get(117)};
        return this.pushMenuWithCode(var1, (byte) 46);
    }

    private boolean showExitDialog() {
        String[] var1 = new String[]{Resources.get(118)};
        return this.pushMenuWithCode(var1, (byte) 52);
    }

    public final LinkTarget pushPageWithButtons(Page page, Command2 left, Command2 right, Command2 third) {
        // Only one dialog at a time: returns null while layoutMode is 2, and sets it to 2 itself.
        if(isDialogShown()) {
            return null;
        }

        layoutMode = 2;
        Menu menu = this.getActiveMenu();
        if(menu != null && menu.visible) {
            menu.hide();
        }

        if(this.overlayMenu != null && this.overlayMenu.visible) {
            this.overlayMenu.hide();
        }

        LinkTarget var6 = new LinkTarget(this, (byte) 1, left, right, third);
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
        // Height is clamped to [minHeight, contentHeight3], and the upper bound wins if they
        // cross. With 80 and 200, a need of 250 gives 200 and a need of 50 gives 80.
        var6.setHeight(Math.min(Math.max(minHeight, var8), contentHeight3));
        var6.finish();
        this.dirty = true;

        this.sendEvent(2359418);

        return var6;
    }

    private boolean pushMenuWithButtons(String[] param1, Command2 param2, Command2 param3, Command2 param4) {
        if(isDialogShown()) {
            return false;
        } else {
            Page var5 = buildPage(param1, (String)null);
            this.pushPageWithButtons(var5, param2, param3, param4);
            return true;
        }
    }

    public final boolean pushMenu(String[] param1, Command2 param2, Command2 param3) {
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
            this.pushPageWithButtons(var4, new Command2(Resources.get(328), (short) param2),
                    new Command2(Resources.get(324), (short) 24),
                    (Command2)null);

            return true;
        }
    }

    public final boolean pushMenuWithTitle(String param1, String[] param2) {
        if(isDialogShown()) {
            return false;
        } else {
            Page var5 = buildPage(param2, param1);
            this.pushPageWithButtons(var5, null,
                    new Command2(Resources.get(328), (short)24),
                    (Command2)null);

            return true;
        }
    }

    public final boolean pushPageWithoutButtons(Page param1) {
        if(isDialogShown()) {
            return false;
        } else {
            this.pushPageWithButtons(param1, null, new Command2(Resources.get(328), (short)24), (Command2)null);
            return true;
        }
    }

    public final void showPendingPage() {
        // Closes the current layer only while a dialog is shown.
        if(!isDialogShown()) {
            return;
        }

        this.closeLayer(this.getCurrentTab(), true);
    }

    private static Page createBrowsePage() {
        Page var0 = Page.create();
        var0.flags |= 1;
        var0.flags |= 2;
        var0.flags |= 4;
        var0.setType(7);
        var0.setId("ext:msg");
        var0.leftLabel = AppConfig.colors[149];
        var0.setSubmit();
        var0.hideRow();
        var0.done();

        StyleBuilder var1;
        (var1 = new StyleBuilder()).add(42, 100000, (byte)1);
        var1.add(38, 5000, (byte)9);
        var1.add(40, 5000, (byte)9);
        var1.add(41, 8000, (byte)9);
        var1.add(39, 8000, (byte)9);
        var0.add(var1);
        var0.open();
        return var0;
    }

    private static void finishPage(Page page) {
        page.flush();
        // Spacer height is minHeight minus the current tab's size, less 5. If frame exceeds 256 it
        // is treated as a scale in 1/256 units. A gap of 100 with frame 512 gives 25600 / 512 - 5
        // = 45. This needs WebClient.canvas to be set.
        int var1 = minHeight - BrowserCanvas.getInstance().getCurrentTab().size;
        int var2;
        if(page.frame > 256) {
            var2 = (var1 << 8) / page.frame - 5;
        } else {
            var2 = var1 - 5;
        }

        StyleBuilder var3;
        (var3 = new StyleBuilder()).add(43, var2 * 1000, (byte)9);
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
        (var10 = createBrowsePage()).priority = activeKind;
        // A null title falls back to Resources.get(64).
        var10.setTitle(title == null ? Resources.get(64): title);
        StyleBuilder var2;
        (var2 = new StyleBuilder()).add(4, AppConfig.colors[150], (byte)17);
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
        return layoutMode == 3;
    }

    public static boolean isPageSwitching() {
        return layoutMode == 1;
    }

    public static boolean isDialogShown() {
        return layoutMode == 2;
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
        this.menuItems.addElement(param1);
    }

    /**
     * Returns a new Vector of every stored region intersecting the given rectangle. It is empty
     * when menuItems is null.
     */
    private Vector findHitRegions(int param1, int param2, int param3, int param4) {
        Vector var5 = new Vector<>();
        if(this.menuItems == null) {
            return var5;
        }

        for(int var6 = 0; var6 < this.menuItems.size(); ++var6) {
            int[] var7;
            if(StreamUtil.intersects((var7 = (int[])this.menuItems.elementAt(var6))[0], var7[1], var7[2], var7[3], param1, param2, param3, param4)) {
                var5.addElement(var7);
            }
        }

        return var5;
    }


    public final boolean hitTest(int param1, int param2, int param3, int param4) {
        return this.findHitRegions(param1, param2, param3, param4).size() > 0;
    }

    public final int getScaledScroll() {
        // In mode 0 this recomputes contentHeight2 / 16 (320 gives 20) and caches it. Any other
        // mode returns the last cached value, which is 0 if never computed. A negative
        // contentHeight2 yields a large positive value because of the unsigned shift.
        return this.mode == 0 ? (this.cachedScale = this.contentHeight2 >>> 4): this.cachedScale;
    }
}
