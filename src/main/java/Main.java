/*
 * Runs the MIDlet's start-up, menus, text pages, settings, mid-match saves and pause handling
 * around a shared GameCanvas. startApp builds the display, canvas and music player, then starts a
 * thread on run, which waits out two logo screens, loads settings and the bitmap font, and hands
 * control to the canvas loop through restartCanvas. GameCanvas calls back into the draw and key
 * methods, which read and change the menu and text-page fields here and dispatch on menuId and
 * canvas.state. Settings and match state go to RMS stores prefixed "zp_", each written as a single
 * record by openRecordWrite followed by finishRecord(true) and read back by openRecordRead
 * followed by finishRecord(false). The paused and resumeReady flags let the loops in run and
 * advanceProgress wait while the application is paused.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Main MIDlet class — manages the game loop, menus, saving, and lifecycle
public class Main extends MIDlet implements Constants, Runnable {

    Display display;
    GameCanvas canvas;
    /**
     * Language index kept in settings as one byte; startApp resets it to 0 before loadSettings
     * replaces it with the stored value.
     */
    public static int language;
    BitmapFont menu;
    public MusicPlayer player;

    com.libgfx.a imageCache;

    // Screen states
    byte screenState;
    /**
     * Shared generator behind random(), which every random menu cursor, level and colour pick goes
     * through.
     */
    private static Random random;
    public static int previousLanguage;

    // Persistent settings
    static boolean musicOn;
    /**
     * Vibration and volume are stored with the settings; volume starts at 10, and the right soft
     * key on state 10 sets it to 0.
     */
    static boolean vibrationOn;
    static int volume;

    // Loading progress
    int progress;
    /**
     * advanceProgress divides by progressTotal, so it must be positive before any nonzero step is
     * reported.
     */
    int progressTotal;
    int progressDone;

    /**
     * Set while a text page or the in-game popup is open, and cleared when play or a menu takes
     * over again.
     */
    boolean busy;
    /**
     * pauseGame sets paused and resumeGame sets resumeReady; the wait loops in run and
     * advanceProgress spin until resumeReady is set and then clear paused.
     */
    boolean paused;
    boolean resumeReady;
    /**
     * True only while run is loading settings and initialising the font.
     */
    boolean loading;

    // --- RMS save file helpers ---
    RecordStore recordStore;
    /**
     * Stream pairs rebuilt on every open, so only one record can be read or written at a time.
     */
    ByteArrayOutputStream recordOutBuffer;
    DataOutputStream recordOut;
    ByteArrayInputStream recordInBuffer;
    DataInputStream recordIn;

    // Text pagination when the message doesn't fit on one screen
    static int visibleLines;
    static int visibleItems;
    /**
     * Set by openMenu and cleared when a choice hands the screen to a canvas state or play.
     */
    boolean refresh;
    /**
     * True while a text page is shown; processEvents scrolls only in this mode.
     */
    boolean textPaging;
    /**
     * Decides whether the right soft key acts as back in popupKeyPressed; the main menu opens with
     * it false.
     */
    boolean cancelable;
    /**
     * Wide pages are centred and take both soft keys as a yes/no pair; narrow pages are
     * left-aligned and close only with the right soft key.
     */
    boolean wide;
    boolean scrollDown;
    boolean scrollUp;
    /**
     * Raised for the whole line loop in drawTextPage so processEvents does not move textScroll
     * halfway through a draw.
     */
    boolean drawing;
    /**
     * selected indexes menuItems; firstVisible is the first row drawn, and the window is
     * visibleItems rows long except in the popup menu.
     */
    int selected;
    int menuId;
    int firstVisible;
    int maxWidth;
    int textScroll;
    int titleId;
    /**
     * Time of the last scroll step; setting it to 0 makes the next processEvents call step at
     * once.
     */
    long lastKeyTime;
    int[] menuItems;
    byte[][] textLines;

    // Vertical offset of the popup menu backdrop
    int popupY;
    int offsetY;

    // Whether the first-game prompt is still shown before a new game (persisted in settings)
    public boolean firstRun = true;

    /**
     * True when the main menu carries the extra continue item, which shifts every other main-menu
     * index down by one.
     */
    boolean hasSave;
    /**
     * Static, so a second startApp call is treated as a resume rather than a fresh start.
     */
    static boolean started;
    /**
     * Set once play or the music choice has started; pauseGame releases the player only after
     * that.
     */
    static boolean gameRunning;

    static {
        Main.language = 0;
        Main.random = new Random();
        Main.previousLanguage = 0;
        Main.musicOn = false;
        Main.vibrationOn = true;
        Main.volume = 10;
        Main.started = false;
        Main.gameRunning = false;
    }

    public Main() {
        super();
        this.firstRun = true;
        this.paused = false;
        this.recordStore = null;
    }

    /**
     * The first call builds everything and starts the loader thread; later calls only resume. If
     * pauseApp has already set paused before the first start, started is set but nothing else is
     * built.
     */
    protected final void startApp() {
        if (Main.started) {
            this.resumeGame();
        } else {
            Main.started = true;
            if (this.paused) {
                return;
            }
            Main.language = 0;
            this.imageCache = new com.libgfx.a();
            this.display = Display.getDisplay(this);
            this.canvas = new GameCanvas(this);
            this.canvas.setLoadStage(0);
            (this.player = new MusicPlayer()).restart();
            GameCanvas.screenWidth = -1;
            this.display.setCurrent(this.canvas);
            // The loader runs on its own thread so startApp returns at once and the canvas can
            // paint the logos.
            new Thread(this).start();
        }
    }

    /**
     * Loads the application in order: first logo, second logo, settings, font, then the menu loop.
     * Each logo stays up until the canvas clears its flag or 40 checks of 50 ms pass (about two
     * seconds), counted only while the canvas is shown.
     */
    public final void run() {
        int waitCount = 0;
        // Only waitCount bounds the logo flag; the isShown check has no limit, so the loop keeps
        // waiting while the canvas is hidden.
        while (!this.canvas.isShown() || (this.canvas.showFirstLogo && waitCount < 40)) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
            }
            ++waitCount;
        }
        // Dropping the logo image reference before System.gc lets its memory be reclaimed before
        // the next stage loads.
        this.canvas.showFirstLogo = false;
        this.canvas.firstLogoImage = null;
        System.gc();
        waitCount = 0;
        this.canvas.showSecondLogo = true;
        this.canvas.repaint();
        while (!this.canvas.isShown() || (this.canvas.showSecondLogo && waitCount < 40)) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex2) {
            }
            ++waitCount;
        }
        this.canvas.showSecondLogo = false;
        this.canvas.secondLogoImage = null;
        System.gc();
        this.loading = true;
        this.loadSettings();
        this.canvas.setLoadStage(2);
        (this.menu = new BitmapFont(this)).init();
        this.loading = false;
        // With no settings record the canvas loop starts in state 9 with refresh off. Otherwise
        // the loader waits out any pause, marks the game running and starts music.
        if (!hasRecord("nastaveni")) {
            this.canvas.splashImage = null;
            System.gc();
            this.restartCanvas();
            this.refresh = false;
            this.canvas.state = 9;
        } else {
            if (this.paused) {
                // startApp on resume sets resumeReady through resumeGame; until then the loader
                // sleeps in 1 ms steps.
                while (!this.resumeReady) {
                    Thread.yield();
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ex3) {
                    }
                }
                this.paused = false;
            }
            Main.gameRunning = true;
            this.canvas.splashImage = null;
            System.gc();
            this.restartCanvas();
            this.player.startPlayer(0, 0);
        }
    }

    // --- Canvas / state lifecycle ---

    public final void restartCanvas() {
        this.screenState = 1;
        this.canvas.selectedIndex = -1;
        this.canvas.state = 0;
        this.openMenu(0, false);
        final Thread thread;
        (thread = new Thread(this.canvas)).setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Asks the canvas loop to stop by setting phase 1 and polls every 10 ms until it reports phase
     * 3, giving up after 30 polls (about 300 ms). Menu and text state is then dropped and the
     * canvas is parked in state -1.
     */
    public final void stopCanvas() {
        this.canvas.phase = 1;
        int timeout = 0;
        while (this.canvas.phase != 3 && ++timeout <= 30) {
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }
        }
        this.refresh = false;
        this.menuItems = null;
        this.textPaging = false;
        this.textLines = null;
        this.canvas.state = -1;
        System.gc();
        System.gc();
        System.gc();
    }

    // Load a level and start the game loop thread
    public final void startLevel(int levelIndex) {
        // A result of -1 from loadLevel means the level could not be set up, so the level is
        // cleared and the main menu restarts in its place.
        if (this.canvas.loadLevel(levelIndex) == -1) {
            this.canvas.clearLevel();
            this.restartCanvas();
        } else {
            final Thread t = new Thread(this.canvas);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    // --- Menu system ---

    // Open a menu and populate its item list; checks save existence for main menu
    public final void openMenu(final int n, final boolean cancelable) {
        this.refresh = true;
        this.selected = 0;
        this.menuId = n;
        this.firstVisible = 0;
        this.cancelable = cancelable;
        if (this.menuId == 1) {
            this.popupY = GameCanvas.centerY + this.canvas.imageAt(3).getHeight() / 2;
        } else {
            this.popupY = 0;
        }
        this.offsetY = 0;
        switch (this.menuId) {
            case 0: {
                // A save counts only if its first two bytes read as level 0..5 and difficulty
                // 0..2; an empty, short or out-of-range record falls back to the menu without
                // "continue".
                boolean hasSave = false;
                try {
                    this.openRecordRead("save");
                    final byte byte1 = this.recordIn.readByte();
                    final byte byte2 = this.recordIn.readByte();
                    if (byte1 >= 0 && byte1 <= 5 && byte2 >= 0 && byte2 <= 2) {
                        hasSave = true;
                    }
                } catch (Exception ex) {
                }
                try {
                    this.finishRecord(false);
                } catch (Exception ex2) {
                }
                if (hasSave) {
                    this.hasSave = true;
                    this.menuItems = continueMenuIds;
                    break;
                }
                this.hasSave = false;
                this.menuItems = Constants.menuIds;
                break;
            }
            case 1: {
                this.menuItems = gameMenuIds;
                break;
            }
            case 2: {
                this.menuItems = playerMenuIds;
                break;
            }
            case 3: {
                this.menuItems = difficultyMenuIds;
                break;
            }
            case 5: {
                this.menuItems = tableMenuIds;
                break;
            }
        }
    }

    // Split text and show it in the text display panel
    public final void openText(final byte[] array, final boolean wide, final int titleId) {
        // A null text leaves the current screen unchanged.
        if (array == null) {
            return;
        }
        this.busy = true;
        this.textPaging = true;
        this.titleId = titleId;
        this.wide = wide;
        this.scrollUp = false;
        this.scrollDown = false;
        // The text is split against the current screen width here, so textLines matches the screen
        // at the moment the page opens.
        this.textLines = this.splitText(array);
        this.textScroll = 0;
        this.maxWidth = 0;
        for (int i = 0; i < this.textLines.length; ++i) {
            if (this.menu.measure(1, this.textLines[i]) > this.maxWidth) {
                this.maxWidth = this.menu.measure(1, this.textLines[i]);
            }
        }
        // maxWidth ends as the widest line's measured width less 6.
        this.maxWidth -= 6;
        // repaint and serviceRepaints draw the page at once, and the 1 ms sleep lets other threads
        // run before garbage collection.
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        try {
            Thread.sleep(1L);
        } catch (InterruptedException ex) {
        }
        System.gc();
    }

    // --- Rendering ---

    // Draw the active menu list (or popup overlay)
    public final void drawPopup(final Graphics graphics) {
        int n = Main.visibleItems;
        if (this.menuId == 1 || Main.visibleItems > this.menuItems.length) {
            n = this.menuItems.length;
        }
        int startY = GameCanvas.centerY - n * this.menu.fontHeight(0) / 2;
        // In screen states 2 and 4, image 3 is drawn behind the list at centerY - popupY and the
        // list is centred on it, one pixel higher.
        if (this.screenState == 2 || this.screenState == 4) {
            graphics.drawImage(this.canvas.imageAt(3), GameCanvas.centerX, GameCanvas.centerY - this.popupY, 3);
            startY = GameCanvas.centerY - this.popupY - n * this.menu.fontHeight(0) / 2;
            --startY;
        }
        if (this.canvas.state == 6) {
            startY += 3;
        }
        // Screen state 1 pushes the list 40 pixels down from centre.
        if (this.screenState == 1) {
            startY += 40;
        }
        // Rows are drawn from firstVisible, and the row equal to selected gets the highlight flag.
        for (int i = this.firstVisible; i < this.firstVisible + n; ++i) {
            this.menu.drawText(graphics, this.menuItems[i], 0, GameCanvas.centerX, startY + (i - this.firstVisible) * this.menu.fontHeight(0), true, false, i == this.selected);
        }
        this.canvas.drawLeftSoftIcon(graphics);
        this.canvas.drawRightSoftIcon(graphics);
        // Both arrows are drawn whenever a scrollable menu holds more items than fit, whatever the
        // scroll position.
        if (this.menuId != 1 && this.menuItems.length > Main.visibleItems) {
            this.canvas.drawDownArrow(graphics);
            this.canvas.drawUpArrow(graphics);
        }
    }

    // Draw paginated text content
    public final void drawTextPage(final Graphics graphics) {
        int startY;
        if (this.textLines.length > Main.visibleLines) {
            startY = 90 + this.menu.fontHeight(0) + 10;
        } else {
            startY = 45 + GameCanvas.centerY - this.textLines.length * this.menu.fontHeight(1) / 2;
        }
        if (this.titleId != -1) {
            this.menu.drawText(graphics, this.titleId, 0, GameCanvas.centerX, 81, true, false, false);
        }
        this.drawing = true;
        int visible = Main.visibleLines;
        if (Main.visibleLines > this.textLines.length) {
            visible = this.textLines.length;
        }
        for (int i = this.textScroll; i < this.textScroll + visible; ++i) {
            this.menu.drawText(graphics, this.textLines[i], 1, this.wide ? GameCanvas.centerX : 3, startY + (i - this.textScroll) * this.menu.fontHeight(1), this.wide, false, false);
            // The page with title 5 gets image 16 drawn right after its first line, 4 pixels past
            // that line's measured width.
            if (this.titleId == 5 && i == 0) {
                graphics.drawImage(this.canvas.imageAt(16), 4 + this.menu.measure(1, this.textLines[i]), startY, 0);
            }
        }
        this.drawing = false;
        // Wide pages show the two toggle icons, with the flag true only in canvas state 8; narrow
        // pages show only the right soft icon.
        if (this.wide) {
            this.canvas.drawToggleIcons(graphics, this.canvas.state == 8);
        } else {
            this.canvas.drawRightSoftIcon(graphics);
        }
        // The down arrow appears while lines remain below the window, and the up arrow while
        // textScroll is above 0.
        if (this.textLines.length > Main.visibleLines + this.textScroll) {
            this.canvas.drawDownArrow(graphics);
        }
        if (this.textScroll > 0) {
            this.canvas.drawUpArrow(graphics);
        }
    }

    // --- Input handlers (called from GameCanvas) ---

    public final void textPageKeyPressed(final int keyCode) {
        if (GameCanvas.isRightSoftKey(keyCode)) {
            this.textPaging = false;
            this.textLines = null;
            this.refresh = true;
            System.gc();
            this.textPageRightSoft(this.canvas.state);
            return;
        }
        if (this.wide && GameCanvas.isLeftSoftOrFireKey(keyCode)) {
            if (this.canvas.state != 12) {
                this.textPaging = false;
                this.textLines = null;
                this.refresh = true;
            }
            System.gc();
            this.textPageLeftSoft(this.canvas.state);
            return;
        }
        // Up and down only raise flags; processEvents does the scrolling so the steps are paced.
        switch (this.canvas.getGameAction(keyCode)) {
            case Canvas.UP: {
                this.scrollUp = true;
                this.lastKeyTime = 0L;
                break;
            }
            case Canvas.DOWN: {
                this.scrollDown = true;
                this.lastKeyTime = 0L;
                break;
            }
        }
    }

    // Scroll the currently displayed text panel
    public final void processEvents() {
        if (this.textPaging && System.currentTimeMillis() - this.lastKeyTime > 100L) {
            // Waits until drawTextPage has finished its line loop so the slice it draws does not
            // change mid-loop.
            while (this.drawing) {
                Thread.yield();
            }
            if (this.scrollUp) {
                if (this.textScroll > 0) {
                    --this.textScroll;
                }
                this.lastKeyTime = System.currentTimeMillis();
                this.canvas.repaint();
            } else if (this.scrollDown) {
                if (this.textScroll < this.textLines.length - Main.visibleLines) {
                    ++this.textScroll;
                }
                this.lastKeyTime = System.currentTimeMillis();
                this.canvas.repaint();
            }
        }
    }

    /**
     * Up and down move the highlight with wrap-around and keep it inside the visible window, while
     * the popup menu (id 1) never scrolls. With 7 items and 5 visible, up from item 0 selects 6
     * and sets firstVisible to 2; down to item 5 from firstVisible 0 sets firstVisible to 1.
     */
    public final void popupKeyPressed(final int keyCode) {
        // The right soft key goes back, and the left soft or fire key selects.
        if (GameCanvas.isRightSoftKey(keyCode) && this.cancelable) {
            this.popupBack(this.menuId);
        } else if (GameCanvas.isLeftSoftOrFireKey(keyCode)) {
            this.handleMenuSelect(this.menuId, this.selected);
        } else {
            switch (this.canvas.getGameAction(keyCode)) {
                case Canvas.UP: {
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = this.menuItems.length - 1;
                        if (this.menuId != 1) {
                            this.firstVisible = this.menuItems.length - Main.visibleItems;
                            if (this.firstVisible < 0) {
                                this.firstVisible = 0;
                            }
                        }
                    }
                    if (this.selected - this.firstVisible < 0) {
                        this.firstVisible = this.selected;
                        if (this.screenState != 1) {
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case Canvas.DOWN: {
                    ++this.selected;
                    if (this.selected > this.menuItems.length - 1) {
                        this.selected = 0;
                        this.firstVisible = 0;
                    }
                    if (this.menuId != 1 && this.selected - this.firstVisible >= Main.visibleItems) {
                        this.firstVisible = this.selected - Main.visibleItems + 1;
                    }
                    break;
                }
            }
        }
    }

    // Dispatch confirm input for the current menu/state combination
    private void handleMenuSelect(final int n, final int n2) {
        switch (n) {
            // Main menu
            case 0:
                int selected = n2;
                // With a save present, row 0 is the extra continue item, so every row is shifted
                // by one and continue becomes -1.
                if (this.hasSave) {
                    --selected;
                }
                switch (selected) {
                    case -1: {
                        this.canvas.runTutorial = false;
                        // The running canvas loop is stopped before loadGame starts a new canvas
                        // thread for the restored match.
                        this.stopCanvas();
                        this.loadGame();
                        break;
                    }
                    case 0: {
                        // Starting anew over an existing save first asks for confirmation in state
                        // 11. On the first run state 7 offers the tutorial, and otherwise the
                        // player-count menu opens in state 4.
                        if (hasRecord("save")) {
                            this.canvas.state = 11;
                            this.openText(this.menu.encodeText(1, 61), true, 2);
                            break;
                        }
                        if (this.firstRun) {
                            this.openText(this.menu.encodeText(1, 31), true, 66);
                            this.canvas.state = 7;
                            break;
                        }
                        this.canvas.runTutorial = false;
                        this.canvas.state = 4;
                        this.openMenu(2, true);
                        break;
                    }
                    case 1: {
                        this.canvas.state = 2;
                        this.selected = 0;
                        this.refresh = false;
                        break;
                    }
                    case 2: {
                        this.openText(this.menu.encodeText(1, 39), false, 4);
                        break;
                    }
                    case 3: {
                        this.openText(this.menu.encodeText(1, 32), false, 5);
                        break;
                    }
                    case 4: {
                        this.canvas.state = 8;
                        this.openText(this.menu.encodeText(1, 55), true, 6);
                        break;
                    }
                }
                break;
            // In-game popup menu
            case 1:
                this.offsetY = 0;
                this.popupY = 0;
                // Popup row 0 resumes play: busy and refresh clear, pending input is dropped and
                // music restarts.
                switch (n2) {
                    case 0: {
                        this.busy = false;
                        this.refresh = false;
                        this.canvas.clearInputFlags();
                        this.player.startPlayer(0, 0);
                        break;
                    }
                    case 1: {
                        this.refresh = false;
                        this.canvas.state = 13;
                        this.openText(this.menu.encodeText(1, 65), true, 8);
                        break;
                    }
                    case 2: {
                        this.canvas.state = 2;
                        this.selected = 0;
                        this.refresh = false;
                        break;
                    }
                    case 3: {
                        this.refresh = false;
                        this.openText(this.menu.encodeText(1, 39), false, 4);
                        break;
                    }
                    case 4: {
                        this.refresh = false;
                        this.canvas.state = 12;
                        // The message shown depends on whether canvas.stage is -1, and both
                        // choices lead to the state-12 page handled by textPageLeftSoft.
                        this.openText(this.menu.encodeText(1, (this.canvas.stage != -1) ? 67 : 63), true, 56);
                        break;
                    }
                }
                break;
            // Player count selection
            case 2:
                switch (n2) {
                    case 0: {
                        // Row 0 sets up a single-player game and goes on to the difficulty menu;
                        // row 1 sets vsMode and goes straight to state 1 with a random cursor.
                        this.canvas.vsMode = false;
                        this.canvas.pickedA = -1;
                        this.canvas.state = 5;
                        this.openMenu(3, true);
                        break;
                    }
                    case 1: {
                        this.canvas.vsMode = true;
                        this.canvas.pickedA = -1;
                        this.canvas.state = 1;
                        // random never returns a negative value here, so % 5 yields 0..4.
                        this.canvas.menuCursor = random() % 5;
                        this.refresh = false;
                        break;
                    }
                }
                break;
            // Side selection
            case 3:
                // The row index is stored directly as the difficulty.
                this.canvas.difficulty = n2;
                this.canvas.state = 1;
                this.canvas.menuCursor = random() % 5;
                this.refresh = false;
                break;
            // Level selection
            case 5:
                // The canvas loop is stopped before a level thread is started. Row 0 picks a
                // random level from 0 to 3, and any other row n plays level n - 1, so row 3 plays
                // level 2.
                this.stopCanvas();
                switch (n2) {
                    case 0: {
                        this.startLevel(random() % 4);
                        break;
                    }
                    default: {
                        this.startLevel(n2 - 1);
                        break;
                    }
                }
                break;
        }
    }

    // Right soft key on a text page: no or back, except at the exit prompt, where it is yes
    private void textPageRightSoft(final int n) {
        if (this.screenState == 2) {
            this.refresh = true;
            this.canvas.state = -1;
            return;
        }
        this.busy = false;
        if (n == 7) {
            this.firstRun = false;
            this.canvas.runTutorial = false;
            this.saveSettings();
            this.canvas.state = 4;
            this.openMenu(2, true);
            return;
        }
        if (n == 11) {
            this.canvas.state = 0;
            return;
        }
        if (n == 8) {
            this.destroyApp(false);
            return;
        }
        if (n == 10) {
            Main.gameRunning = true;
            Main.musicOn = false;
            Main.volume = 0;
            this.saveSettings();
            this.canvas.state = 0;
            this.refresh = true;
        }
    }

    // Left soft or fire key on a two-key text page: yes, except at the exit prompt, where it is no
    private void textPageLeftSoft(final int n) {
        if (n == 7) {
            this.firstRun = false;
            this.canvas.runTutorial = true;
            this.saveSettings();
            this.canvas.vsMode = false;
            this.canvas.difficulty = 0;
            this.canvas.pickedA = random() % 5;
            // Redraws pickedB until it differs from pickedA, so the two sides always get different
            // values from 0 to 4.
            do {
                this.canvas.pickedB = random() % 5;
            } while (this.canvas.pickedB == this.canvas.pickedA);
            this.stopCanvas();
            this.startLevel(0);
            return;
        }
        if (n == 11) {
            deleteRecord("save");
            this.busy = false;
            if (this.firstRun) {
                this.openText(this.menu.encodeText(1, 31), true, 66);
                this.canvas.state = 7;
            } else {
                this.canvas.state = 4;
                this.openMenu(2, true);
            }
            return;
        }
        if (n == 8) {
            this.busy = false;
            this.canvas.state = 0;
            return;
        }
        if (n == 10) {
            Main.gameRunning = true;
            this.busy = false;
            Main.musicOn = true;
            this.saveSettings();
            this.player.startPlayer(0, 0);
            this.canvas.state = 0;
            this.refresh = true;
            return;
        }
        if (n == 12) {
            // Phase 1 is the same stop request stopCanvas makes, but nothing here waits for the
            // loop to finish. When canvas.stage is not -1, firstRun is stored as true again.
            this.canvas.phase = 1;
            if (this.canvas.stage != -1) {
                this.firstRun = true;
                this.saveSettings();
            }
        } else if (n == 13) {
            // State 13 parks the canvas in state -1, sets phase 4 and restarts music.
            this.canvas.state = -1;
            this.busy = false;
            this.refresh = false;
            this.canvas.phase = 4;
            this.player.startPlayer(0, 0);
        }
    }

    // Right soft key (back) in various menus
    private void popupBack(final int n) {
        switch (n) {
            case 1: {
                this.handleMenuSelect(this.menuId, 0);
                break;
            }
            case 2: {
                this.openMenu(0, false);
                this.canvas.state = 0;
                break;
            }
            case 3: {
                this.openMenu(2, true);
                this.canvas.state = 4;
                break;
            }
            case 5: {
                this.canvas.state = 1;
                this.canvas.menuCursor = (this.canvas.vsMode ? this.canvas.pickedB : this.canvas.pickedA);
                this.refresh = false;
                break;
            }
        }
    }

    // Increment load progress
    public final void advanceProgress(int n) {
        if (this.paused) {
            // Loading blocks here while paused, until resumeGame sets resumeReady.
            while (!this.resumeReady) {
                Thread.yield();
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
            }
            this.paused = false;
        }
        if (n == 0) {
            this.progressDone = (this.progress = 0);
        } else {
            this.progressDone += n;
            this.progress = 70 * this.progressDone / this.progressTotal;
        }
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        try {
            Thread.sleep(1L);
        } catch (InterruptedException ex2) {
        }
    }

    // --- Settings persistence ---

    public final void saveSettings() {
        // Settings layout: musicOn, volume, firstRun, vibrationOn, language. loadSettings reads the
        // same order, so both must change together.
        try {
            // openRecordWrite deletes the store first, so each save leaves exactly one record.
            this.openRecordWrite("nastaveni");
            this.recordOut.writeBoolean(Main.musicOn);
            // volume and language are written as single bytes, so values outside -128..127 wrap.
            this.recordOut.writeByte(Main.volume);
            this.recordOut.writeBoolean(this.firstRun);
            this.recordOut.writeBoolean(Main.vibrationOn);
            this.recordOut.writeByte(Main.language);
            this.finishRecord(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing settings store is not an error, and the static defaults stay in place. Bytes are
     * read back signed, matching the single-byte writes.
     */
    public final void loadSettings() {
        try {
            this.openRecordRead("nastaveni");
            Main.musicOn = this.recordIn.readBoolean();
            Main.volume = this.recordIn.readByte();
            this.firstRun = this.recordIn.readBoolean();
            Main.vibrationOn = this.recordIn.readBoolean();
            Main.language = this.recordIn.readByte();
            this.finishRecord(false);
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    // --- Game save (mid-match state) ---

    // Persist current match state (level, players, ball positions) to the "save" record
    public final void announceTurn() {
        // Record layout: level, difficulty, side to move, vsMode, both player colours, then
        // per player a ball count byte followed by an int pair for each ball still in play.
        // loadGame must read in exactly this order.
        try {
            this.openRecordWrite("save");
            this.recordOut.writeByte(this.canvas.levelIndex);
            this.recordOut.writeByte(this.canvas.difficulty);
            this.recordOut.writeByte(this.canvas.activeSide);
            this.recordOut.writeBoolean(this.canvas.vsMode);
            this.recordOut.writeByte(this.canvas.sides[0].colour);
            this.recordOut.writeByte(this.canvas.sides[1].colour);
            for (int i = 0; i < 2; ++i) {
                this.recordOut.writeByte(this.canvas.sideCounts[i]);
                for (int j = 0; j < this.canvas.sides[i].balls.length; ++j) {
                    if (!this.canvas.sides[i].balls[j].isOut()) {
                        this.recordOut.writeInt(this.canvas.sides[i].balls[j].fixX);
                        this.recordOut.writeInt(this.canvas.sides[i].balls[j].fixY);
                    }
                }
            }
            this.finishRecord(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Restore a mid-match save and resume play
    public final void loadGame() {
        try {
            this.openRecordRead("save");
            this.canvas.levelIndex = this.recordIn.readByte();
            this.canvas.difficulty = this.recordIn.readByte();
            final byte byte1 = this.recordIn.readByte();
            this.canvas.vsMode = this.recordIn.readBoolean();
            this.canvas.pickedA = this.recordIn.readByte();
            this.canvas.pickedB = this.recordIn.readByte();
            this.canvas.loadLevel(this.canvas.levelIndex);
            this.canvas.activeSide = byte1;
            for (int i = 0; i < 2; ++i) {
                this.canvas.sideCounts[i] = this.recordIn.readByte();
                // Stored positions fill balls from index 0 up, and every ball past the count is
                // set to state 2.
                for (int j = 0; j < this.canvas.sideCounts[i]; ++j) {
                    this.canvas.sides[i].balls[j].fixX = this.recordIn.readInt();
                    this.canvas.sides[i].balls[j].fixY = this.recordIn.readInt();
                    // fixX and fixY are set first and syncPos is called after them, once per ball.
                    this.canvas.sides[i].balls[j].syncPos();
                }
                for (int j = this.canvas.sideCounts[i]; j < this.canvas.sides[i].balls.length; ++j) {
                    this.canvas.sides[i].balls[j].state = 2;
                }
            }
            // Aiming is set up only when the computer plays the side to move.
            if (this.canvas.sides[this.canvas.activeSide].computer) {
                this.canvas.sides[this.canvas.activeSide].aim();
            }
            this.finishRecord(false);
            final Thread activeThread;
            (activeThread = new Thread(this.canvas)).setPriority(Thread.MAX_PRIORITY);
            activeThread.start();
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    // --- RMS record helpers ---

    private void openRecordRead(final String s) throws Exception {
        final String string = "zp_" + s;
        try {
            this.recordStore.closeRecordStore();
            this.recordStore.closeRecordStore();
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        this.recordStore = RecordStore.openRecordStore(string, false);
        this.recordInBuffer = new ByteArrayInputStream(this.recordStore.getRecord(1));
        this.recordIn = new DataInputStream(this.recordInBuffer);
    }

    /**
     * Deleting and recreating the store keeps the record finishRecord adds as the store's only
     * record.
     */
    private void openRecordWrite(final String s) throws RecordStoreException {
        final String string = "zp_" + s;
        try {
            this.recordStore.closeRecordStore();
            this.recordStore.closeRecordStore();
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        try {
            RecordStore.deleteRecordStore(string);
        } catch (RecordStoreNotFoundException ex2) {
        }
        try {
            this.recordStore = RecordStore.openRecordStore(string, true);
            this.recordOutBuffer = new ByteArrayOutputStream();
            this.recordOut = new DataOutputStream(this.recordOutBuffer);
        } catch (RecordStoreNotFoundException ex3) {
        }
    }

    /**
     * A missing store or any other record store failure is ignored.
     */
    public static void deleteRecord(final String s) {
        final String string = "zp_" + s;
        try {
            RecordStore.deleteRecordStore(string);
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex2) {
        }
    }

    /**
     * With b true, the written bytes are flushed and added as a new record; otherwise the read
     * streams are closed. The store is then closed up to three times, stopping once RMS reports it
     * is not open.
     */
    private void finishRecord(final boolean b) throws Exception {
        if (b) {
            this.recordOut.flush();
            final byte[] byteArray = this.recordOutBuffer.toByteArray();
            this.recordStore.addRecord(byteArray, 0, byteArray.length);
            this.recordOut.close();
            this.recordOutBuffer.close();
        } else {
            this.recordIn.close();
            this.recordInBuffer.close();
        }
        try {
            this.recordStore.closeRecordStore();
            this.recordStore.closeRecordStore();
            this.recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
        }
    }

    /**
     * True only when the store exists and holds at least one record; any record store failure
     * reads as false.
     */
    public static boolean hasRecord(final String s) {
        final String string = "zp_" + s;
        try {
            final RecordStore open;
            final int numRecords = (open = RecordStore.openRecordStore(string, false)).getNumRecords();
            open.closeRecordStore();
            if (numRecords > 0) {
                return true;
            }
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex2) {
        }
        return false;
    }

    // Return the absolute value of a random integer, used for game randomness
    public static int random() {
        // Math.abs keeps results like -7 as 7, so random() % 5 gives 2 in that case.
        return Math.abs(Main.random.nextInt());
    }

    // Text paging

    // Helper: add a completed line to the output vector, trimming a trailing word separator
    private static void addLine(final Vector vector, final byte[] array, int n) {
        if (n > 1 && array[n - 1] == -1) {
            --n;
        }
        final byte[] array2 = new byte[n];
        System.arraycopy(array, 0, array2, 0, n);
        vector.addElement(array2);
    }

    // Split text into lines that fit GameCanvas.screenWidth; -1 separates words and -2 forces a line break
    public final byte[][] splitText(final byte[] array) {
        final Vector vector = new Vector();
        final byte[] array2 = new byte[200];
        final byte[] array3 = new byte[200];
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == -1 || array[i] == -2) {
                if (this.menu.measure(1, array2, n) + this.menu.measure(1, array3, n2) <= GameCanvas.screenWidth - 10) {
                    array3[n2++] = -1;
                    for (int j = 0; j < n2; ++j) {
                        array2[n++] = array3[j];
                    }
                    n2 = 0;
                } else {
                    addLine(vector, array2, n);
                    n = 0;
                    array3[n2++] = -1;
                    for (int j = 0; j < n2; ++j) {
                        array2[n++] = array3[j];
                    }
                    n2 = 0;
                }
                // A -2 stores the line built so far, including the word just added, and starts an
                // empty one.
                if (array[i] == -2) {
                    addLine(vector, array2, n);
                    n = 0;
                }
            } else if (this.menu.measure(1, array3, n2) > GameCanvas.screenWidth - 10) {
                if (n > 0) {
                    addLine(vector, array2, n);
                }
                addLine(vector, array3, n2);
                n = 0;
                n2 = 1;
                array3[0] = array[i];
            } else {
                array3[n2++] = array[i];
            }
        }
        // The last word joins the last line only when the total is strictly under the limit;
        // otherwise both are stored as separate lines.
        if (this.menu.measure(1, array2, n) + this.menu.measure(1, array3, n2) < GameCanvas.screenWidth - 10) {
            for (int j = 0; j < n2; ++j) {
                array2[n++] = array3[j];
            }
            addLine(vector, array2, n);
        } else {
            addLine(vector, array2, n);
            addLine(vector, array3, n2);
        }
        final byte[][] array4 = new byte[vector.size()][];
        vector.copyInto(array4);
        return array4;
    }

    // --- App lifecycle ---

    public final void pauseGame() {
        if (this.canvas.showFirstLogo || this.canvas.showSecondLogo || this.paused) {
            return;
        }
        this.scrollUp = false;
        this.scrollDown = false;
        this.resumeReady = false;
        this.paused = true;
        if (Main.gameRunning) {
            this.player.release();
        }
    }

    /**
     * Only sets resumeReady; the wait loops in run and advanceProgress then clear paused.
     */
    public final void resumeGame() {
        if (!this.canvas.showFirstLogo && !this.canvas.showSecondLogo && this.paused) {
            this.resumeReady = true;
        }
    }

    protected final void pauseApp() {
        this.pauseGame();
    }

    /**
     * Also reached from the exit prompt on a text page; the display is cleared before the
     * application reports itself destroyed.
     */
    protected final void destroyApp(final boolean b) {
        this.display.setCurrent(null);
        this.notifyDestroyed();
    }
}
