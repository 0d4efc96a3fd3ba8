package unnamed;

import cn.uc.application.app.WebClient;

// One background thread for one job: the op code names the job, the target is what it runs on (FileBrowser, TransferScreen, AppContext or the job's data).
public final class Worker extends Thread {

    private final int task;
    private final Object target;

    public Worker(int task, Object target) {
        this.task = task;
        this.target = target;
    }

    public final void run() {
        // Any Throwable from a job is caught and dropped below, so a failing job just ends this
        // thread and nothing reaches the caller.
        try {
            switch (task) {
                case 3: // the download manager refreshes after a task ends
                    ((TransferScreen) target).yieldAndRefresh();
                    break;
                case 4: // rename of a finished download
                    ((TransferScreen) target).applyRename();
                    break;
                case 23: // the cloud (offline download) client loop
                    ((TransferScreen) target).runCloudLoop();
                    break;
                case 5: // paste the file manager's clipboard
                    ((FileBrowser) target).pasteClipboard();
                    break;
                case 6: // rename the selected file
                    ((FileBrowser) target).renameSelected();
                    break;
                case 7:
                    // A target that is not a FileBrowser, null included, takes the start-up
                    // branch.
                    if (target instanceof FileBrowser) {
                        // delete the selected file
                        ((FileBrowser) target).deleteSelected();
                    } else {
                        // background initialisation at start
                        StreamUtil.warmUp();
                        StreamUtil.preload();
                    }
                    break;
                case 20: { // list a folder into a page: {FileBrowser, Page, path}
                    // The target must be a three-element array in exactly this order; any other
                    // shape throws and is dropped.
                    Object[] data = (Object[]) target;
                    ((FileBrowser) data[0]).openDirectory((Page) data[1], (String) data[2]);
                    break;
                }
                case 29: // new folder
                    ((FileBrowser) target).createFolder();
                    break;
                case 10: // send the SMS of the SMS form
                    sendSms(StreamUtil.smsNumber, StreamUtil.smsText);
                    break;
                case 12: // save the current page as .uhtml
                    ((AppContext) target).savePageAsHtml();
                    break;
                case 30: // the download form's save: queue the download
                    AppContext.getInstance().queueFormDownloads();
                    break;
                case 26: // refresh the user data from the service, then leave the loading screen
                    refreshUserData();
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
        }
    }

    /** Hands the message to the phone: "sms:number?body=text". */
    static boolean sendSms(String number, String text) throws Exception {
        // A null number gives just "sms:"; the body goes in only for non-empty text. Number
        // "5550000" with text "hi" gives "sms:5550000?body=hi".
        StringBuffer url = new StringBuffer("sms:").append(number == null ? "" : number);
        if (text != null && text.length() > 0) {
            url.append("?body=").append(StreamUtil.encodeUrl(text));
        }
        // True from platformRequest means the MIDlet has to quit before the phone can act on the
        // request.
        return WebClient.midlet.platformRequest(url.toString());
    }

    private static void refreshUserData() {
        try {
            Mode mode = AppContext.getInstance().getSettings();
            mode.prepare();
            mode.update(false, false);
            // No time limit: this thread waits in 200 ms steps for as long as the settings keep
            // loading.
            while (mode.isLoading()) {
                StreamUtil.sleep(200L);
            }
        } finally {
            // In finally, so a loading screen still shown gets status 99 even when the refresh
            // throws.
            if (WebClient.midlet.activeScreen instanceof LoadingScreen) {
                ((LoadingScreen) WebClient.midlet.activeScreen).setStatus(99);
            }
        }
    }
}
