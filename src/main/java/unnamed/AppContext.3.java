package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class AppContext extends BaseScreen2
        implements CommandListener, Callback {
    private PresentationLayer page = null;
    private static Object sharedState = null;
    private static boolean backgroundPainted = false;
    /**
     * -99999 means no key is held; finishKey restores it on release.
     */
    public static int lastPressedKey = -99999;
    public int selectedIndex = -1;
    public Vector regions = new Vector<>(3);
    public byte commandMode = 0;
    private int phase = 0;
    public WebClient midlet = null;
    public Display display = null;
    public DocumentView tab = null;
    public Vector tasks = new Vector<>(4);
    public static byte overlayFont = -1;
    private int toastFont = 0;
    public static byte mode = 0;
    public static int[] savedValues = null;
    public static byte runFlags = 0;
    public static byte level = 0;
    /**
     * 0xFFFFFF, white in 24-bit RGB.
     */
    public static int backgroundColor = 16777215;
    public Menu menu = null;
    public Vector history = null;
    public byte[] buffer = null;
    private static boolean started = false;
    public static String lastInput = "";
    private static boolean loaded = false;
    public Hashtable properties = null;
    public int retries = 0;
    public short frameTime = 0;
    public static long lastFullPaintTime = 0L;
    public static boolean enabled = true;
    public static boolean busy = false;
    public static long startTime;
    private static long frameStart;
    public Command2 exitCommand;
    public Command2 backCommand;
    public Command2 forwardCommand;
    public Command2 menuCommand;
    public Command2 okCommand;
    public Command2 cancelCommand;
    public Command2 selectCommand;
    public Command2 saveCommand;
    public Command defaultCommand;
    private Command previousCommand;
    public Command2 sendCommand;
    public Command2 closeCommand;
    private int pendingKey = 0;
    // 0 = pressed, 1 = repeated, 2 = released (nothing pending)
    public byte pendingAction = 2;
    /**
     * Increases on every setPending call and is never reset in this class.
     */
    public int pendingCount = 0;
    // toast states: opening -> shown -> closing
    private static byte toastShown = 2;
    private static byte toastOpening = 4;
    private static byte toastClosing = 8;
    private static byte toastState = 0;
    private static Timer toastTimer = null;
    private static int[] toastBounds = new int[4];
    private static char[][] toastLines = null;
    private int toastOffset = 0;
    public Navigator navigator = null;
    public static String platform = "java";
    public static String buildType = "release";
    public static String channel = null;
    private static String brandCode = "obua";
    public static boolean firstPaint = true;
    public Overlay overlay;
    public Bar inputBar;
    public Marker markers;
    public short screenWidth;
    public short screenHeight;
    public Bar bottomBar;
    public Tutorial tutorial = null;
    public Menu popupMenu = null;

    public final void handleAction(int id) {
        String data = null;
        PresentationLayer page = getCurrentTab().getCurrentPage();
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
                    showMessage(Resources.getString(66), this);
                    return;
                }
                int maxsize = Platform.getInstance().textCapacity(data.length() + 1024);
                TextBox tb = new TextBox(Resources.getString(68), data, maxsize, 0);
                tb.addCommand(new Command2(Resources.getString(69), (short) 607));
                tb.addCommand(new Command2(Resources.getString(72), (short) 608, 3, 3));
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
            showMessage(Resources.getString(66), this);
            return;
        }
        showMessage(Resources.getString(66), this);
    }

    private void addMessage(String msg, Displayable display1) {
        if (StreamUtil.isEmpty(msg)) {
            showMessage(Resources.getString(66), display1);
            return;
        }
        // Characters counted against the limits exclude InputHandler's reservedLength.
        int count = msg.length() - InputHandler.getInstance().reservedLength;
        if (Platform.isLengthLimited() && count > 2048) {
            showMessage(Resources.getString(121), display1);
            return;
        }
        // All clipboard entries share a 5000-character budget: with 4900 stored, a 150-character
        // entry is refused.
        if (countChars(AppConfig.clipboard) + count > 5000) {
            showMessage(Resources.getString(380), display1);
            return;
        }
        // The newest entry goes first.
        AppConfig.clipboard.insertElementAt(msg, 0);
        showMessage(Resources.getString(120), display1);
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
        return 5000 - countChars(AppConfig.clipboard);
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
            DocumentView view;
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
                    DocumentView current = getCurrentTab();
                    g.saveClip();
                    g.clipRect(0, 0, screenWidth, screenHeight);
                    int originX = g.originX;
                    int originY = g.originY;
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
                // State 1 forces the full mask, repaints header, body, content view and footer,
                // and clears backgroundPainted so the overlay background is drawn again below.
                if (view.state == 1) {
                    flags = 2359418;
                    paintHeader(g);
                    paintBody(g);
                    if (view.contentView != null) {
                        view.contentView.reload();
                        view.contentView.paint(g, 112);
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
                    UrlBarPanel.drawBackground(g, 0, getWidth(), height, false);
                    backgroundPainted = true;
                }
                view.paint(g, flags);
            }
            UrlBarPanel.getInstance().paint(g, needsCommandBar);
            if (overlay != null) {
                overlay.paint(g);
            }
            Profiles.getInstance().paint(g);
            if (tutorial != null) {
                tutorial.paint(g);
            }
            if (!isOverlayMode() || !Platform.isFullScreen()) {
                paintFooter(g);
            }
            DocumentView current = getCurrentTab();
            if (markers != null && current != null) {
                if (StreamUtil.hasFlag(flags, 64)) {
                    markers.paintAll(g);
                } else {
                    PresentationLayer currentPage = current.getCurrentPage();
                    for (int s = 0; s < markers.size(); s++) {
                        Marker item2 = markers.get(s);
                        // Marker bounds are page-relative: page origin plus page offset moves them
                        // to screen space for the hit search, and each hit region is shifted back
                        // in place before painting.
                        int offsetX = PresentationLayer.getOriginX() + currentPage.offsetX;
                        int offsetY = PresentationLayer.getOriginY() + currentPage.offsetY;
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
            regions.removeAllElements();
            Profiles.getInstance().paintForeground(g);
            if (DeviceProfile.isEnabled()) {
                DeviceProfile.getInstance().paint(g);
            }
            g.beginPaint();
            g.setFont(overlayFont);
            Menu activeMenu;
            if ((activeMenu = getActiveMenu()) != null && activeMenu.visible) {
                activeMenu.paint(g);
            }
            if (popupMenu != null && popupMenu.visible) {
                popupMenu.paint(g);
            }
            g.endPaint();
            if (isPopupOpen()) {
                Popup popup = Popup.getInstance();
                popup.panel.paint(g, 2359418);
                g.setColor(StreamUtil.toColor(AppConfig.palette[324]));
                g.drawRect(popup.panel.x - 1, popup.panel.y - 1, popup.panel.width + 2,
                        popup.panel.height + 2, 1);
                g.setColor(StreamUtil.toColor(AppConfig.palette[428]));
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
                    int[] pixels = AppConfig.palette;
                    // The clip reaches 5 px below the toast so the line drawn along its bottom
                    // edge stays visible.
                    g.clipRect(toastBounds[0], toastBounds[1], toastBounds[2], toastBounds[3] + 5);
                    int frameTop = top;
                    g.fillGradient(pixels, left, top, toastBounds[2], toastBounds[3], 190, 3);
                    g.setColor(pixels[194]);
                    g.drawLine(left + 1, top + toastBounds[3], left + toastBounds[2] - 2,
                            top + toastBounds[3]);
                    g.setColor(pixels[195]);
                    g.setFont(toastFont);
                    int headerHeight = StreamUtil.getFontHeight(toastFont);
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
                    AppContext screen = WebClient.screen;
                    paintBorder(g, left, frameTop, toastBounds[2], toastBounds[3] + 1);
                    g.endPaint();
                    g.restoreClip();
                } catch (Exception e) {
                    return;
                } finally {
                    // Runs even when painting throws, so the toast state still advances; states
                    // other than shown request another full frame to carry the transition on.
                    if (state2 != toastShown) {
                        invalidate(2359418);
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
                    if (state2 == toastShown && toastTimer != null) {
                        toastTimer.schedule(new RefreshTask(1, this), 4000L);
                    }
                }
            }
            return;
        } catch (OutOfMemoryError oom) {
            reclaimMemory(131072);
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
                    if (isAt()) {
                        Profiles.getInstance().handleKey(this.pendingKey, 1);
                    }
                } else if (isAt()) {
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

    private boolean isAt() {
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
    public final void pressKey(int gameCode) {
        processKey(gameCode, 2);
    }

    /**
     * Feeds action 1, which processKey handles as a repeat.
     */
    public final void releaseKey(int gameCode) {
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
            if (Popup.isNavigationKey(gameCode) && !AppConfig.hideBottomBar
                    && bottomBar != null && bottomBar.state == 0) {
                if (Popup.isUpKey(gameCode)) {
                    bottomBar.setMode(0);
                } else if (Popup.isDownKey(gameCode)) {
                    bottomBar.setMode(2);
                } else if (gameCode == 8) {
                    bottomBar.setMode(1);
                }
                invalidate(8);
            }
            if (Tutorial.keyHintPending && !Profiles.isStandalone() && !isMenuActive()
                    && Tutorial.isHintKey(gameCode)) {
                // Each hint is shown once; the cleared flag is persisted through AppConfig.save.
                Tutorial.keyHintPending = false;
                AppConfig.save();
                showMessage(Resources.getString(443), (Displayable) null);
            }
            if (Tutorial.digitHintPending && Tutorial.isActive() && Popup.isDigitKey(gameCode)) {
                Tutorial.digitHintPending = false;
                AppConfig.save();
                showMessage(Resources.getString(442), (Displayable) null);
            }
        }
        try {
            boolean finished;
            if (Tutorial.isEnabled() && !isOverlayMode() && !navigator.isLoading()) {
                if (keyCode == 0) {
                    StreamUtil.resetInput();
                    AppConfig.resetIdle();
                } else if (keyCode == 2) {
                    if (Tutorial.isActive()) {
                        String s1 = Resources.getString(439);
                        if (Tutorial.getStep() == 1) {
                            s1 = StreamUtil.replace(s1, Resources.getString(438), Resources.getString(437));
                        }
                        showNotice(null, new String[]{s1});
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
                            popup.canvas.invalidate(2359418);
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
            if (isTutorialActive() && !isMenuActive() && !Popup.isSoftKey(gameCode)) {
                tutorial.handleKey(gameCode, keyCode);
                finishKey(gameCode, keyCode);
                return;
            }
            if (Profiles.getInstance().sharedMode && (keyCode == 0
                    || keyCode == 2 && lastPressedKey == gameCode)) {
                setPending(gameCode, keyCode);
                Profiles.getInstance().handleKey(gameCode, keyCode);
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
                if (!(gameCode2 != 8 && !isMenuActive()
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
                    ((BaseScreen2) this).requestRepaint(2359418);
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
            reclaimMemory(131072);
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
            this.commandMode = 0;
            if (Popup.isNavigationKey(gameCode) && !AppConfig.hideBottomBar
                    && bottomBar != null && bottomBar.state == 0) {
                bottomBar.reset();
                invalidate(8);
            }
            lastPressedKey = -99999;
        }
        flushFrame();
    }

    private boolean routeToMenu(int gameCode, int keyCode) {
        // Repeats are never routed here, nor is a release of key 8 while busy.
        if (keyCode != 1 && (keyCode != 2 || gameCode != 8 || !busy)) {
            DocumentView current;
            if ((current = getCurrentTab()) == null) {
                return false;
            }
            PresentationLayer ind;
            if ((ind = current.getCurrentPage()) == null) {
                return false;
            }
            // Priority: the tab's current view, then a settled page's key handler, then the active
            // and popup menus unless the input bar is in state 2 with focus 0.
            if (current.currentView != null) {
                return current.currentView.handleKey(gameCode, keyCode);
            }
            if (ind != null && ind.isSettled()) {
                return ind.keyHandler.handleKey(gameCode, keyCode);
            }
            if (isMenuActive() && (inputBar.state != 2 || inputBar.focus != 0)) {
                Menu m;
                if ((m = getActiveMenu()) != null && m.handleKey(gameCode, keyCode)) {
                    return true;
                }
                Menu popup;
                if ((popup = popupMenu) != null && popup.handleKey(gameCode, keyCode)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private void handleInput(int gameCode, int keyCode, int keyCode2) {
        int[] flags = {0};
        DocumentView current = getCurrentTab();
        // interceptKey gets the first look; while pages are open the tab takes every key.
        if (InputHandler.getInstance().interceptKey(current, keyCode2, gameCode)) {
            return;
        }
        if (hasOpenPages()) {
            current.handleKey(gameCode, keyCode2, flags);
            return;
        }
        // Bit 4 of flags[0] steers the chain: set after the global handler it stops there;
        // otherwise the bar, then the input bar or tab handle the key, and bit 4 set by them sends
        // it back through the bar and then the global handler.
        handleGlobalKey(gameCode, keyCode2, flags);
        if (!StreamUtil.hasFlag(flags[0], 4)) {
            handleBarKey(gameCode, keyCode2, flags);
            if (!StreamUtil.hasFlag(flags[0], 4)) {
                if (inputBar.focus == 0) {
                    // Only while the tutorial is active, a raw code from 97 to 122 (ASCII 'a' to
                    // 'z') replaces the layout-adjusted code.
                    if (Tutorial.isActive() && keyCode >= 97 && keyCode <= 122) {
                        gameCode = keyCode;
                    }
                    if (inputBar.state == 2) {
                        inputBar.handleKey(gameCode, keyCode2, flags);
                    }
                    current.handlePageKey(gameCode, keyCode2, current.getCurrentPage());
                } else {
                    current.handleKey(gameCode, keyCode2, flags);
                }
                if (StreamUtil.hasFlag(flags[0], 4)) {
                    handleBarKey(gameCode, keyCode2, flags);
                }
            }
            if (StreamUtil.hasFlag(flags[0], 4)) {
                handleGlobalKey(gameCode, keyCode2, flags);
            }
        }
    }
}
