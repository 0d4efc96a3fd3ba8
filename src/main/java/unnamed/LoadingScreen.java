/*
 * Shows a waiting screen while a page, download or startup step runs, and lets the user cancel it
 * or, once a page-type-3 job has finished, choose between two follow-up actions. The constructor
 * starts a thread that wakes every 300 ms (1000 ms for page type 2) and posts an event. Once
 * status is 99, that thread either adds the follow-up commands or hands the display to the browser
 * screen, then drops its images and clears the client's reference to this screen. Other threads
 * report progress through setStatus and addProgress. render builds its text from status,
 * loadState, pageType and connected. Keys, pointer taps and commands all lead to the same three
 * actions: cancel, show the app context, or show it and open its start page.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseScreen2 implements Runnable, CommandListener {
   private WebClient client = null;
   private Display display = null;
   private int width = 0;
   private int height = 0;
   private boolean needsRedraw = true;
   /**
    * Progress code reported through setStatus; 99 is final, and setStatus ignores any later change
    * once status is 99 or above.
    */
   private int status = 0;
   /**
    * Soft-key hit areas recorded by drawSoftKey and read by pointerPressed; they stay 0 until a
    * key has been drawn.
    */
   private short leftKeyStartX = 0;
   private short leftKeyEndX = 0;
   private short rightKeyStartX = 0;
   private int softKeyY = 0;
   private int frameIndex = 0;
   /**
    * Set to -1 by cancelLoad, which makes render show the cancelled message whatever the status.
    */
   public byte loadState = 0;
   public byte subMode = -1;
   private Command playCommand;
   private Command homeCommand;
   private Command cancelCommand;
   public boolean connected = false;
   public byte pageType = 0;
   private Font font = Font.getFont(0, 0, 8);
   private int lineHeight = 0;
   private Image topImage = null;
   private Image bottomImage = null;
   private Image[] frameImages = null;
   private int textTop = 0;
   private int bottomY = 0;
   private int textHeight = 0;
   /**
    * Progress bar value for page type 2, 0 to 100.
    */
   private int percent = 0;
   private boolean firstRun = true;
   /**
    * Index of the tip shown while not connected; -1 until render picks one.
    */
   private byte tipIndex = -1;
   /**
    * Task that cancelLoad stops when the browser has no current tab.
    */
   public TransferWorker pendingTask;

   public LoadingScreen(WebClient client, int mode) {
      this.client = client;
      this.display = client.display;
      this.pageType = (byte)mode;
      // Command type 3 is Command.CANCEL in MIDP.
      this.cancelCommand = new Command(Strings.get(324), 3, 0);

      try {
         // setFullScreenMode may be missing or fail on some devices; any Throwable is swallowed
         // and the screen keeps its normal mode.
         if (!Platform.usesCommands()) {
            this.setFullScreenMode(true);
         }
      } catch (Throwable ignored) {
      }

      this.lineHeight = this.font.getHeight() + 2;
      // very small fonts get the line height of a large font instead
      if (this.font.getHeight() <= 9) {
         this.lineHeight = Font.getFont(0, 0, 16).getHeight() + 1;
      }

      StreamUtil.prepare();
      // On devices that use soft-key commands, Cancel becomes a real Command; otherwise render
      // draws it as a soft-key label.
      if (Platform.usesCommands() && this.canCancel()) {
         this.addCommand(this.cancelCommand);
         this.setCommandListener(this);
      }

      (new Thread(this)).start();
   }

   public final void showNotify() {
      if (this.pageType == 3) {
         // A new worker is started each time the screen is shown on page type 3.
         Worker worker = new Worker(26, null);
         worker.start();
      }

      this.needsRedraw = true;
   }

   /**
    * Only forces a full redraw; render reads the new size itself.
    */
   public final void sizeChanged(int newWidth, int newHeight) {
      this.needsRedraw = true;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (this.cancelCommand == command) {
         this.cancelLoad();
      } else if (this.playCommand == command) {
         this.openPlayer();
      } else if (this.homeCommand == command) {
         this.goHome();
      }

   }

   public final void handleKey(int keyCode) {
      // Right soft key is tested on the mapped game key, left soft key on the raw key code. In the
      // finished state the right key returns home instead of cancelling.
      int gameKey = AccessRules.toGameKey(keyCode);
      if (AccessRules.isRightSoftKey(gameKey)) {
         if (this.isFinished()) {
            this.goHome();
         } else if (this.canCancel()) {
            this.cancelLoad();
         }
      } else if (AccessRules.isLeftSoftKey(keyCode) && this.isFinished()) {
         this.openPlayer();
      }

   }

   public final void pointerPressed(int x, int y) {
      // Hit test against the soft-key areas recorded by the last drawSoftKey calls: anything right
      // of the right label and below the key bar's top.
      if (x > this.rightKeyStartX && y > this.softKeyY) {
         if (this.isFinished()) {
            this.goHome();
         } else if (this.canCancel()) {
            this.cancelLoad();
         }
      }

      if (this.leftKeyStartX < x && x < this.leftKeyEndX && y > this.softKeyY && this.isFinished()) {
         this.openPlayer();
      }

   }

   private void goHome() {
      this.display.setCurrent(AppContext.getInstance());
   }

   private void openPlayer() {
      AppContext context = AppContext.getInstance();
      this.display.setCurrent(context);
      context.flags = 1;
      context.goStartPage();
   }

   private void cancelLoad() {
      // Read before stopping the task so the later time check uses the moment the user cancelled.
      long now = System.currentTimeMillis();
      this.loadState = -1;
      this.serviceRepaints();
      // Chooses the task to stop: the tab's download first, otherwise its page loader, otherwise
      // pendingTask. Stopping a download also marks the status final (99), which rules out the
      // restart below.
      BrowserTab tab = WebClient.browserScreen != null ? WebClient.browserScreen.getCurrentTab() : null;
      TransferWorker task;
      if (tab != null) {
         task = tab.download;
         if (task != null) {
            this.setStatus(99);
         } else {
            task = tab.loader;
         }
      } else {
         task = this.pendingTask;
      }

      if (task != null && task.isActive()) {
         task.stop(true);
         // The message is shown only if the task really stopped.
         if (this.pageType == 1 && now > 8000L && !task.isActive()) {
            AppContext.getInstance().showMessage(Strings.get(399), true);
         }

         if (tab != null) {
            tab.setState(0);
         }

         // Restart only for page types 0 and 5 while status is 0 to 50. For example, status 3 on
         // page type 0 restarts, while status 51 or 99 does not.
         boolean canRestart = this.status < 51 && this.status >= 0 && (this.pageType == 0 || this.pageType == 5);
         if (canRestart) {
            try {
               task.restart(false);
            } catch (Throwable error) {
               this.setStatus(99);
            }
         }
      }

   }

   private void drawSoftKey(GfxContext gfx, String label, int background, byte side) {
      short x;
      // Side 1 right-aligns the label 2 px from the edge. For example, width 240 and label width
      // 30 give x = 208.
      if (side == 1) {
         x = (short)(this.width - this.font.stringWidth(label) - 2);
         this.rightKeyStartX = x;
      } else {
         x = 2;
         this.leftKeyStartX = 2;
      }

      short labelX = x;
      if (side == 0) {
         this.leftKeyEndX = (short)(this.leftKeyStartX + this.font.stringWidth(label));
      }

      int barHeight = this.lineHeight + 2;
      // The key bar always sits at the bottom, one line plus 2 px high.
      this.softKeyY = this.height - barHeight;
      // -1 means no background bar
      if (background != -1) {
         gfx.setColor(background);
         gfx.fillRect(0, this.softKeyY, this.width, barHeight);
      }

      gfx.setFont(this.font);
      gfx.setColor(3376593);
      gfx.drawString(label, labelX, this.softKeyY);
   }

   public final void render(GfxContext gfx) {
      this.width = this.getWidth();
      this.height = this.getHeight();

      try {
         if (this.pageType == 2) {
            // The background and image are redrawn when size changed, a redraw was requested, or
            // memory is not low; on low memory later frames only repaint the text and bar.
            if (this.width != this.getWidth() || this.height != this.getHeight() || this.needsRedraw || !Platform.isLowMemory()) {
               if (this.topImage == null) {
                  // Image "30" is used on screens at least 200 px high, otherwise "29".
                  this.topImage = StreamUtil.loadImage(this.height >= 200 ? "30" : "29");
               }

               gfx.setColor(16252159);
               gfx.fillRect(0, 0, this.width, this.height);
               this.bottomY = this.height - (this.topImage.getHeight() + (this.lineHeight << 2)) >> 1;
               gfx.drawImage(this.topImage, this.width - this.topImage.getWidth() >> 1, this.bottomY, 20);
               this.bottomY += this.topImage.getHeight();
               if (Platform.isLowMemory()) {
                  // Dropped after drawing on low memory and reloaded on the next full redraw.
                  this.topImage = null;
               }
            }

            int barWidth = this.width - 40;
            char[][] lines = StreamUtil.wrapText(Strings.get(168), barWidth, this.font, -1);
            // Centres the text, three spare lines and bar in the space below the image, then lifts
            // it 10 px. Each line is drawn after textY is advanced, so the first line sits one
            // line below textY.
            int textY = this.bottomY + (this.height - this.bottomY - this.lineHeight * (lines.length + 3) >> 1) - 10;
            gfx.setFont(this.font);
            gfx.setColor(3376593);

            for(int row = 0; row < lines.length; ++row) {
               gfx.drawChars(lines[row], 0, lines[row].length, this.width - this.font.charsWidth(lines[row], 0, lines[row].length) >> 1, textY += this.lineHeight);
            }

            gfx.setColor(8882055);
            int belowText;
            // The bar goes half a line below the text, but is clamped to stay above the bottom
            // edge.
            int barY = (belowText = textY + this.lineHeight + (this.lineHeight >> 1)) < this.height - this.lineHeight ? belowText : this.height - this.lineHeight - 2;
            gfx.drawRect(20, barY, barWidth, this.lineHeight - 2);
            // from 60% on the bar creeps forward by itself, stopping at 99
            this.percent = this.percent != 100 && this.percent >= 60 ? Math.min(++this.percent, 99) : this.percent;
            gfx.setColor(14775819);
            // For example, barWidth 200 and percent 50 fill 97 px.
            gfx.fillRect(22, barY + 2, barWidth * this.percent / 100 - 3, this.lineHeight - 5);
            gfx.setColor(8882055);
            String label;
            int labelWidth = this.font.stringWidth(label = (new StringBuffer()).append(this.percent).append("%").toString());
            gfx.drawString(label, this.width - labelWidth - 23, barY, labelWidth, this.lineHeight, 2, 2);
         } else {
            // One-time startup work on the first frame of page type 0, when the platform asks for
            // it.
            if (this.pageType == 0 && this.firstRun && Platform.needsStartup()) {
               StreamUtil.warmUp();
               StreamUtil.preload();
               Startup.init();
               this.firstRun = false;
               AppContext.getInstance().requestRedraw();
            }

            String message;
            if (this.pageType == 0 && !this.connected) {
               // one of four tips, picked once
               if (this.tipIndex == -1) {
                  // Math.abs keeps the remainder at 0 to 3, even for Integer.MIN_VALUE, whose
                  // remainder by 4 is 0.
                  this.tipIndex = (byte)(Math.abs((new Random()).nextInt()) % 4);
               }

               message = (new String[]{Strings.get(176), Strings.get(177), Strings.get(178), Strings.get(179)})[this.tipIndex];
            } else {
               // Copied once so every test below sees the same value, even if setStatus runs on
               // another thread meanwhile.
               int currentStatus = this.status;
               byte currentState = this.loadState;
               if (this.pageType == 3) {
                  // Page type 3 shows the done text only when status is 99 and sub-mode is not 0.
                  message = currentStatus == 99 && this.subMode != 0 ? Strings.get(172) : Strings.get(171);
               } else {
                  String prefix = this.pageType == 0 ? (this.connected ? Strings.get(157) : Strings.get(166)) : "";
                  if (currentState == -1) {
                     message = Strings.get(164);
                  } else {
                     switch (currentStatus) {
                        case 1:
                           message = (new StringBuffer()).append(prefix).append(Strings.get(158)).toString();
                           break;
                        case 2:
                           message = (new StringBuffer()).append(prefix).append(Strings.get(159)).toString();
                           break;
                        case 3:
                           message = (new StringBuffer()).append(prefix).append(Strings.get(160)).toString();
                           break;
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                           // Statuses 20 to 23 show a counter 1 to 4; for example, status 22 shows
                           // 3.
                           message = (new StringBuffer()).append(prefix).append(Strings.get(165)).append("[").append(Strings.get(169)).append(currentStatus - 19).append(Strings.get(170)).append("]").toString();
                           break;
                        case 50:
                           message = (new StringBuffer()).append(prefix).append(Strings.get(161)).toString();
                           break;
                        case 51:
                           message = (new StringBuffer()).append(prefix).append(Strings.get(162)).toString();
                           break;
                        case 99:
                           message = (new StringBuffer()).append(prefix).append(Strings.get(this.pageType == 1 ? 167 : 163)).toString();
                           break;
                        default:
                           // Unknown statuses show only the prefix, which is empty on every page
                           // type but 0.
                           message = prefix;
                           break;
                     }
                  }
               }
            }

            char[][] lines;
            if ((lines = StreamUtil.wrapText(message, this.width, this.font, -1)) == null) {
               // A null wrap result becomes no lines, so the loops below draw nothing.
               lines = new char[0][0];
            }

            if (this.width != this.getWidth() || this.height != this.getHeight() || this.needsRedraw || !Platform.isLowMemory()) {
               gfx.setColor(16252159);
               gfx.fillRect(0, 0, this.width, this.height);
               // Screens at least 220 px high also get the top image; smaller ones leave room for
               // it as zero.
               int largeScreen = this.height >= 220 ? 1 : 0;
               if (this.topImage == null) {
                  this.topImage = StreamUtil.loadImage("30");
               }

               if (this.bottomImage == null) {
                  this.bottomImage = StreamUtil.loadImage("29");
               }

               int topHeight = largeScreen != 0 ? this.topImage.getHeight() : 0;
               int bottomHeight = this.bottomImage.getHeight();
               int contentHeight = topHeight + bottomHeight + this.lineHeight * Math.max(1, lines.length) + 10;
               int gap = (this.height - contentHeight - this.lineHeight) / 6;
               int y = gap * 3 / 2 + (gap > 10 ? gap : 2);
               if (largeScreen != 0) {
                  gfx.drawImage(this.topImage, this.width - this.topImage.getWidth() >> 1, y, 20);
               }

               y += topHeight + (gap >> 1);
               gfx.drawImage(this.bottomImage, this.width - this.bottomImage.getWidth() >> 1, y, 20);
               this.textTop = y += bottomHeight + gap;
               // textTop, textHeight and bottomY are kept for frames that skip the full redraw;
               // the extra 10 px below also clears the area under the text.
               this.textHeight = this.lineHeight * Math.max(1, lines.length) + gap;
               this.bottomY = this.textTop + this.textHeight;
               this.textHeight += 10;
               if (this.canCancel()) {
                  this.drawSoftKey(gfx, Strings.get(324), -1, (byte)1);
               }

               if (Platform.isLowMemory()) {
                  this.topImage = null;
                  this.bottomImage = null;
               }

               this.needsRedraw = false;
            }

            if (this.isFinished()) {
               // In the finished state the left key gets a filled bar and the right label is drawn
               // over it.
               this.drawSoftKey(gfx, Strings.get(173), 16252159, (byte)0);
               this.drawSoftKey(gfx, Strings.get(174), -1, (byte)1);
            }

            gfx.setColor(16252159);
            // The text area is cleared every frame so a shorter new message leaves no old text
            // behind.
            gfx.fillRect(0, this.textTop, this.width, this.textHeight);
            gfx.setFont(this.font);
            gfx.setColor(3376593);
            int lineY = this.textTop;

            for(int row = 0; row < lines.length; ++row) {
               gfx.drawChars(lines[row], 0, lines[row].length, this.width - this.font.charsWidth(lines[row], 0, lines[row].length) >> 1, lineY);
               lineY += this.lineHeight;
            }

            if (this.frameImages == null) {
               this.frameImages = new Image[2];
               this.frameImages[0] = StreamUtil.loadImage("31");
               this.frameImages[1] = StreamUtil.loadImage("32");
            }

            // five dots, the current frame's dot highlighted
            int dotsX = this.width - 70 >> 1;

            for(int dot = 0; dot < 5; ++dot) {
               gfx.drawImage(dot == this.frameIndex ? this.frameImages[1] : this.frameImages[0], dotsX + dot * 15, this.bottomY, 20);
            }

            // Moves the highlight one dot per render and wraps from 4 back to 0.
            this.frameIndex = ++this.frameIndex % 5;
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Synchronized because progress reports come from other threads; the event lets the screen
    * update.
    */
   public final synchronized void setStatus(int newStatus) {
      if (this.status >= 99) {
         return;
      }

      this.status = newStatus;
      this.postEvent(2359418);
   }

   public final void run() {
      // Page type 2 ticks once per second, the others about three times per second.
      long delay = this.pageType == 2 ? 1000L : 300L;

      try {
         while(true) {
            Thread.sleep(delay);
            if (this.status == 99) {
               if (this.pageType == 3) {
                  // Sub-mode 0 goes straight back to the browser; any other sub-mode stays here
                  // and offers the two follow-up actions.
                  if (this.subMode == 0) {
                     this.display.setCurrent(WebClient.browserScreen);
                     AppContext.getInstance().showNotice();
                     return;
                  }

                  if (Platform.usesCommands()) {
                     this.playCommand = new Command(Strings.get(173), 4, 0);
                     this.addCommand(this.playCommand);
                     this.homeCommand = new Command(Strings.get(174), 3, 0);
                     this.addCommand(this.homeCommand);
                  }

                  this.serviceRepaints();
                  // Returning still runs the finally block, so this screen's resources are
                  // released even though it stays visible.
                  return;
               }

               this.postEvent(2359418);
               // One more tick lets the final message be shown before the browser screen replaces
               // this one.
               Thread.sleep(delay);
               if (this.display.getCurrent() != WebClient.browserScreen) {
                  this.display.setCurrent(WebClient.browserScreen);
               }
               break;
            }

            this.postEvent(2359418);
         }
      } catch (Throwable error) {
         try {
            if (WebClient.browserScreen != null) {
               this.display.setCurrent(WebClient.browserScreen);
            } else {
               // With no browser screen yet, waits ten seconds before trying to show it.
               Thread.sleep(10000L);
               this.display.setCurrent(WebClient.browserScreen);
            }
         } catch (Exception ignored) {
         }
      } finally {
         // Runs on every exit path: marks startup done, drops images and commands, and clears the
         // client's reference to this screen.
         this.client.startupDone = true;
         this.releaseResources();
         this.client.loadingScreen = null;
      }

   }

   public final void addProgress(int amount) {
      // Below 60 the amounts add up. At or above 60 the bar jumps to the amount only if it exceeds
      // the current value. For example, 10 + 70 sets 70, while 50 + 20 leaves 50. Reaching 100
      // stops render's creep.
      if (this.percent + amount < 60) {
         this.percent += amount;
      } else if (this.percent <= amount) {
         this.percent = amount;
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * The Cancel key is offered when connected, for page types 1 and 5, and for page type 3 unless
    * sub-mode is 1.
    */
   private boolean canCancel() {
      return this.connected || this.pageType == 1 || this.pageType == 3 && this.subMode != 1 || this.pageType == 5;
   }

   private boolean isFinished() {
      // Only a page-type-3 job with sub-mode 1 can reach this state, in which the play and home
      // keys work.
      return this.pageType == 3 && this.status == 99 && this.subMode == 1;
   }

   private void releaseResources() {
      this.font = null;
      this.cancelCommand = null;
      this.frameImages = null;
      this.topImage = null;
      this.bottomImage = null;
   }
}
