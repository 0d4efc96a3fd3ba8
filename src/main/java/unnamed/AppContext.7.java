package unnamed;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The Application Context.
 */
public final class AppContext extends BaseScreen2 implements CommandListener,
        Callback {

    private static boolean busy3 = false;

    public static int unsetValue = -99999;

    private Page currentEntry = null;

    public int currentIndex = -1;

    public byte mode = 0;

    private int cachedScale = 0;

    public Display display = null;

    public LinkTarget currentView = null;

    public byte currentAction = -1;

    public static byte lastAction = -1;

    private int retryCount = 0;

    public static byte layoutMode = 0;

    /** 颜色表 */
    public static int[] colorTable = null;

    /** 背景颜色 */
    public static int backgroundColor = 16777215;

    private String currentUrl;

    private Menu activeCanvas = null;

    public Vector history = null;

    public byte[] pageBytes = null;

    public static Page cachedPage = null;

    public static String lastUrl = "";

    public Stack navStack = new Stack();

    public int scrollOffset = 0;

    public int scrollY = 0;

    public static boolean autoLoad = true;

    public static boolean enabled = true;

    public static long elapsedTime;

    public SoftKey homeItem;

    public SoftKey exitItem;

    public SoftKey backButton;

    public SoftKey downButton;

    public SoftKey backCommand8;

    public SoftKey helpCommand;

    public Stack pageStack = new Stack();

    public static String buildType = "release";

    /**
     * 开始网络上的工作辅助函数
     *
     * @param task
     *            Object[]任务的总体控制数组
     * @param taskDetail
     *            Object[]任务的详细控制数组
     */
    public final void startTask(Object[] task, Object[] taskDetail) {
        this.runAction(131072);
        if (this.dispatchCommand(task, taskDetail))
            return;

        String url = (String) task[0];
        int counter = ((int[]) task[9])[0];
        String requestUrl = (String) task[3];
        int type1 = ((int[]) task[9])[1];

        int type2 = ((int[]) task[9])[2];
        int h = ((int[]) task[9])[3];
        TransferScreen screen = (TransferScreen) task[11];
        LinkTarget wc = (LinkTarget) taskDetail[0];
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
                && sp.hasFlag(25)) {

            while (this.pageStack != null && this.pageStack.size() > 0) {
                wc = (LinkTarget) this.pageStack.peek();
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

        if (screen != null && screen.isActive()) {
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
        LinkTarget wc= (LinkTarget) taskDetail[0];
        int tabIndex = ((int[]) taskDetail[2])[0];
        Page sp = (Page) taskDetail[1];

        if (!StreamUtil.isNonEmpty(theURL))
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
                this.finishScreen();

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

                this.closeCurrentTab();
                this.notifyEvent((byte) 34);
                return true;

            } else if (theURL.equals("ext:clear_data")) {
                this.notifyEvent((byte) 34);

                return true;

            } else if (theURL.equals("ext:reset_default")) {

                this.notifyEvent((byte) 46);
                return true;

            } else if (theURL.equals("ext:feed_back")) {

                this.closeCurrentTab();
                this.showInfo(2359418);
                this.notifyEvent((byte) 95);

                return true;

            } else if (theURL.equals("ext:help_page")) {

                this.closeCurrentTab();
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

                        Page p1 = null;
                        LinkTarget currTab;

                        currTab = (wc != null) ? wc
                                : this.getCurrentTab();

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

                        this.finishScreen();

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

                    this.finishScreen();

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

                    this.startSearch();
                    return true;
                } else if (theURL.startsWith("ext:dwo_new:")) {
                    { // 离线下载

                        this.openMainPage();

                        TransferScreen ts = TransferScreen.instance;
                        ts.setUrl(theURL);
                        ts.refreshScreen();

                        return true;
                    }
                } else if (theURL.startsWith("ext:dwlist_offline")) {
                    { // 离线下载列表
                        this.closeCurrentTab();
                        this.openMainPage();

                        TransferScreen.instance.refreshScreen();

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
}
