import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ================================================================================
// Game Canvas
// ================================================================================
final class GameCanvas extends Canvas
        implements Runnable, Constants {
    // Handle to the main midlet instance, used to coordinate state.
    private Main app;
    //splash screen and logo images shown while loading
    Image splashImage, firstLogoImage, secondLogoImage;
    //indicates if the first and/or second logo is to be shown
    boolean showFirstLogo, showSecondLogo;
    //screen width and height, and screen centre
    static int screenWidth, screenHeight, centerX, centerY;
    //repaint is only requested by the loops while this is -1
    int selectedIndex;
    //used to cache actual graphics object of canvas while running
    static Graphics graphics;
    // Array of images that were successfully loaded from the packed resource file.
    private Image images[];

    // Maps logical resource indices to loaded image array entries.
    private int[] imageIndexMap;

    // Base frame identifiers for ball glow animation.
    public static final int ballFrameBase[] = { 20, 29 };

    // Frame count of each ball glow animation.
    final int blinkFrameCounts[] = { 9, 9 };

    //menu state (-1 while the level itself is shown)
    byte state;
    //index of selected character image in character selection
    int menuCursor; //menu cursor
    //indicate whether to run 1 or 2 player mode
    boolean vsMode;
    //computer's aim in one player mode (0 easy, 1 medium, 2 hard)
    int difficulty;
    //main canvas progress
    int progressCount; //progress count when app is in mode of processing something without continuous rendering
    //state of the game
    byte phase;
    int levelIndex; //index of level on reaching completion
    Player2 sides[]; //player area details
    Ball balls[]; //ball details
    /**
     * Cleared before each of the 10 physics substeps of a frame, so it only ever holds what the
     * current substep has found.
     */
    boolean occupied[][]; //blocking information between balls
    AnimatedSprite markers[]; //marker positions
    int activeSide; //current player
    /**
     * False while a shot is in play; set again once every ball has stopped.
     */
    boolean turnReady; //indicates whether awaiting turn or not
    /**
     * Balls left for each side. decrementCount lowers it, and the game ends when either count
     * reaches 0 after all balls have stopped.
     */
    byte sideCounts[]; //user ball count
    //colours of each player
    int pickedA, pickedB;
    // winner of the finished game (-1 for a draw)
    byte winner;
    // Stage of the sequential instruction flow (-1 when not running).
    int stage;
    //indicates whether the instructions are run when the level starts
    boolean runTutorial;
    // Cached list of text lines split for wrapping.
    byte stageLines[][];
    // Start time used to advance an instruction stage after a timeout.
    long timerStart;
    //indicates whether the turn is announced when the game loop starts
    boolean announceAtStart;
    //ball glow effect position
    int blinkX, blinkY;
    //ball glow frame count and index of the glow sequence
    int blinkTimer, blinkIndex;
    //control keys
    public boolean keyLeft, keyRight, keyUp, keyDown, keyFire, keyStar, keyHash;
    //toggle icons
    public Image toggleOn, toggleOff;
    //soft key icons
    public Image leftSoftIcon, rightSoftIcon;
    //menu key icons
    public Image rightMenuIcon, leftMenuIcon;
    //menu display detail
    public static int menuCenterX, menuOffsetA, menuOffsetB;

    //sine table in thousandths for 0 -> 90 degrees
    static final short[] SINE_TABLE = { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276,
            292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602,
            616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848,
            857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982,
            985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000 };

    //angle in degrees of a vector, indexed by absolute x and y component (0 -> 20)
    static final byte[][] ANGLE_TABLE = {
            { 0, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90 },
            { 0, 45, 63, 72, 76, 79, 81, 82, 83, 84, 84, 85, 85, 86, 86, 86, 86, 87, 87, 87, 87 },
            { 0, 27, 45, 56, 63, 68, 72, 74, 76, 77, 79, 80, 81, 81, 82, 82, 83, 83, 84, 84, 84 },
            { 0, 18, 34, 45, 53, 59, 63, 67, 69, 72, 73, 75, 76, 77, 78, 79, 79, 80, 81, 81, 81 },
            { 0, 14, 27, 37, 45, 51, 56, 60, 63, 66, 68, 70, 72, 73, 74, 75, 76, 77, 77, 78, 79 },
            { 0, 11, 22, 31, 39, 45, 50, 54, 58, 61, 63, 66, 67, 69, 70, 72, 73, 74, 74, 75, 76 },
            { 0, 9, 18, 27, 34, 40, 45, 49, 53, 56, 59, 61, 63, 65, 67, 68, 69, 71, 72, 72, 73 },
            { 0, 8, 16, 23, 30, 36, 41, 45, 49, 52, 55, 58, 60, 62, 63, 65, 66, 68, 69, 70, 71 },
            { 0, 7, 14, 21, 27, 32, 37, 41, 45, 48, 51, 54, 56, 58, 60, 62, 63, 65, 66, 67, 68 },
            { 0, 6, 13, 18, 24, 29, 34, 38, 42, 45, 48, 51, 53, 55, 57, 59, 61, 62, 63, 65, 66 },
            { 0, 6, 11, 17, 22, 27, 31, 35, 39, 42, 45, 48, 50, 52, 54, 56, 58, 60, 61, 62, 63 },
            { 0, 5, 10, 15, 20, 24, 29, 32, 36, 39, 42, 45, 47, 50, 52, 54, 55, 57, 59, 60, 61 },
            { 0, 5, 9, 14, 18, 23, 27, 30, 34, 37, 40, 43, 45, 47, 49, 51, 53, 55, 56, 58, 59 },
            { 0, 4, 9, 13, 17, 21, 25, 28, 32, 35, 38, 40, 43, 45, 47, 49, 51, 53, 54, 56, 57 },
            { 0, 4, 8, 12, 16, 20, 23, 27, 30, 33, 36, 38, 41, 43, 45, 47, 49, 51, 52, 54, 55 },
            { 0, 4, 8, 11, 15, 18, 22, 25, 28, 31, 34, 36, 39, 41, 43, 45, 47, 49, 50, 52, 53 },
            { 0, 4, 7, 11, 14, 17, 21, 24, 27, 29, 32, 35, 37, 39, 41, 43, 45, 47, 48, 50, 51 },
            { 0, 3, 7, 10, 13, 16, 19, 22, 25, 28, 30, 33, 35, 37, 39, 41, 43, 45, 47, 48, 50 },
            { 0, 3, 6, 9, 13, 16, 18, 21, 24, 27, 29, 31, 34, 36, 38, 40, 42, 43, 45, 47, 48 },
            { 0, 3, 6, 9, 12, 15, 18, 20, 23, 25, 28, 30, 32, 34, 36, 38, 40, 42, 43, 45, 46 },
            { 0, 3, 6, 9, 11, 14, 17, 19, 22, 24, 27, 29, 31, 33, 35, 37, 39, 40, 42, 44, 45 } };

    //--------------------------------------------------------------------------------
    // start a level
    //--------------------------------------------------------------------------------
    public final int loadLevel(int level) {
        //save level index and display progress
        levelIndex = level;
        // Screen state 2 with loading set makes paint draw the loading background until the level
        // is built. The 1 ms sleep gives that paint a chance to run first.
        app.screenState = 2;
        app.loading = true;
        repaint();

        //Give up timeslot time
        try {
            Thread.sleep(1);
        } catch (InterruptedException ex) {
        }

        //initialise level
        phase = 0;
        app.busy = false;
        app.paused = false;

        //initialise game
        try {
            // Each side starts with 5 balls. balls and occupied are sized from these counts (10
            // balls, a 10×10 matrix), so the counts must be set first.
            sideCounts = new byte[] { 5, 5 };

            //initialise balls and ball blocking info
            int totalBalls = 0;
            for (int i = 0; i < sideCounts.length; i++) {
                totalBalls += sideCounts[i];
            }
            balls = new Ball[totalBalls];
            occupied = new boolean[totalBalls][totalBalls];

            //initialise players
            sides = new Player2[sideCounts.length];
            // Side 0 gets offset 0 and side 1 gets sideCounts[0]. The last argument is true for
            // side 1 only in one-player mode.
            sides[0] = new Player2(this, sideCounts[0], 0, 0, pickedA, false);
            if (sides.length > 1)
                sides[1] = new Player2(this,
                        sideCounts[1],
                        sideCounts[0],
                        1,
                        pickedB,
                        !vsMode);

            //pick the starting player, and if the computer plays this side, prepare aim
            activeSide = (Main.random() % sides.length);
            if (sides[activeSide].computer)
                sides[activeSide].aim();
            turnReady = true;

            //initialise markers
            markers = new AnimatedSprite[6];
            for (int i = 0; i < 6; i++)
                markers[i] = new AnimatedSprite(this,
                        Constants.markerPositions[i][0],
                        Constants.markerPositions[i][1],
                        (byte) i);

            //initialise ball glow effect
            blinkTimer = -1;
            // With runTutorial set, the level starts in the instruction flow at stage 0. Side 0
            // always starts, and busy holds game logic back while the text is shown.
            if (runTutorial) {
                stage = 0;
                loadStageText();
                activeSide = 0;
                app.busy = true;
            } else
                stage = -1;

            //reset input flags
            clearInputFlags();
            // drawLevel stores the Graphics of the next paint here.
            graphics = null;
        } catch (Exception e) {
            // On any failure the method returns −1 with app.loading still true.
            return -1;
        }

        //announce the turn at loop start only when no instructions are running
        if (stage == -1)
            announceAtStart = true;
        else
            announceAtStart = false;

        //update display and exit
        app.loading = false;
        return 0;
    }

    //---------------------------------------------------------------------------------------
    //reset state before running the menu
    //------------------------------------------------------------------------------------
    private int initMenu() {
        phase = 0;
        app.busy = false;
        app.paused = false;
        graphics = null;

        //update display and exit
        app.loading = false;
        return 0;
    }

    //---------------------------------------------------------------------------------------
    //get cached image
    //---------------------------------------------------------------------------------------
    public final Image imageAt(int id) {
        //return null if image marked as not loaded
        if (imageIndexMap[id] == -1)
            return null;

        //otherwise return image handle
        return images[imageIndexMap[id]];
    }

    //---------------------------------------------------------------------------------------
    //create an image holding the given text on a light background
    //---------------------------------------------------------------------------------------
    private Image createTileImage(int text, boolean wide) {
        // With wide set, the image is fontHeight − 2 high and the text is drawn at y −2. Otherwise
        // it is fontHeight + 1 high with the text at y 1. The width always equals the text width.
        Image image = Image.createImage(
                app.menu.stringWidth(1, text),
                app.menu.fontHeight(1) + (wide ? -2 : 1));
        Graphics g = image.getGraphics();
        g.setColor(0xE7, 0xEF, 0xFF);
        g.fillRect(0, 0,
                image.getWidth(),
                image.getHeight());
        app.menu.drawText(g,
                text,
                1,
                0,
                wide ? -2 : 1,
                false,
                false,
                false);
        return image;
    }

    /**
     * Needs app.menu ready, since each image is sized from its text.
     */
    public final void loadCachedImages() {
        //create cached images
        toggleOn = createTileImage(16, false);
        toggleOff = createTileImage(17, false);
        leftSoftIcon = createTileImage(29, false);
        rightSoftIcon = createTileImage(30, false);
        leftMenuIcon = createTileImage(60, false);
        rightMenuIcon = createTileImage(54, false);
    }

    //---------------------------------------------------------------------------------------
    //main game loop
    //------------------------------------------------------------------------------------
    private void runGameLoop() {
        //announce the first turn if no instructions are running
        if (announceAtStart)
            app.announceTurn();

        //give up timeslot to give GUI time to paint
        try {
            Thread.sleep(50);
        } catch (Exception ex) {
        }

        //level runtime
        do {
            long runtimeBegin = 0;
            // Runs another update pass straight away, without the frame sleep, when the last pass
            // took at least a whole frame budget. The budget is 50 ms, or 100 ms while busy with
            // the popup settled. This lets play catch up after slow frames. The repeat stops as
            // soon as the game turns busy or phase leaves 0.
            do {
                try {
                    app.processEvents();

                    //resume if paused
                    if (app.paused) {
                        // Waits for the other thread to set resumeReady, then restarts the player.
                        // Unless a menu or popup already holds the game, the pause screen is
                        // opened so play does not carry on by itself.
                        while (!app.resumeReady) {
                            //delay for 1ms (wait for other thread to release)
                            try {
                                Thread.sleep(1);
                            } catch (Exception ex) {
                            }
                        }
                        app.paused = false;
                        restartPlayer();
                        if (!app.busy) {
                            app.busy = true;
                            app.openMenu(1, true);
                        }
                    }

                    //check if timer of the current instruction stage has expired
                    long runtime = System.currentTimeMillis();
                    // An instruction stage's timer runs only after a qualifying key release has
                    // set timerStart. Once 3000 ms have passed the next stage's text is shown, but
                    // only while no popup, text page or menu covers the level.
                    if (stage != -1 && !app.refresh &&
                            !app.textPaging && state == -1 &&
                            timerStart != 0 && runtime - timerStart >= 3000) {
                        {
                            // Cleared before advancing so the stage steps only once per timer; key
                            // releases re-arm it only while it is 0.
                            timerStart = 0;
                            advanceStage();
                        }
                    }

                    //perform game operation
                    if (!app.busy) {
                        //increment ball blink
                        if (blinkTimer > -1) {
                            blinkTimer++;
                            // blinkTimer counts glow frames and doubles as the frame offset drawn
                            // in drawLevel. It returns to −1 (no glow) after
                            // blinkFrameCounts[blinkIndex] frames.
                            if (blinkTimer >= blinkFrameCounts[blinkIndex]) {
                                blinkTimer = -1;
                            }
                        }

                        //perform player actions
                        if (turnReady) sides[activeSide].update();

                        //once all balls have stopped, either pass the turn or end the game
                        if (!turnReady) {
                            // The turn is resolved only when every ball is in state 4 or state 2.
                            boolean stopped = true;
                            for (int i = 0; i < balls.length; i++) {
                                if (balls[i].state != 4 &&
                                        balls[i].state != 2) stopped = false;
                            }
                            if (stopped) {
                                // The game ends once either side has no balls left. Both sides
                                // empty is a draw (winner −1); otherwise the winner is the side
                                // that still holds balls.
                                if (sideCounts[0] == 0 || sideCounts[1] == 0) {
                                    Main.deleteRecord("save");

                                    //game end
                                    phase = 2;
                                    if (sideCounts[0] == 0 && sideCounts[1] == 0)
                                        winner = -1;
                                    else
                                        winner = (sideCounts[0] == 0 ? 1 : (byte) 0);
                                } else {
                                    clearInputFlags();
                                    turnReady = true;
                                    // During the instruction flow the turn never passes to the
                                    // other side. Only stage 6 moves on, to the text of stage 7,
                                    // once the shot has come to rest.
                                    if (stage == -1) {
                                        //move to next player
                                        activeSide = ((activeSide + 1) % sides.length);

                                        //announce next turn
                                        app.announceTurn();

                                        //if the computer plays this side, prepare aim
                                        if (sides[activeSide].computer) sides[activeSide].aim();
                                    } else if (stage == 6) {
                                        stage = 7;
                                        loadStageText();
                                        app.busy = true;
                                    }
                                }
                            }
                        }

                        //maintain ball markers
                        for (int i = 0; i < 6; i++)
                            markers[i].update();

                        //update balls multiple times to reduce numerical error causing balls to link up side by side
                        for (int step = 0; step < 10; step++) {
                            //clear blocking information
                            for (int i = 0; i < occupied.length; i++)
                                for (int j = 0; j < occupied[i].length; j++)
                                    occupied[i][j] = false;

                            //update balls
                            for (int i = 0; i < balls.length; i++)
                                balls[i].update(i, step);
                        }
                    } else {
                        //let the popup drop and bounce into place
                        if (app.refresh) {
                            // offsetY acts as a falling speed that grows by 2 each frame while
                            // popupY counts down to 0. On passing 0 the popup is clamped and
                            // bounces back at half speed, with Java division truncating toward
                            // zero. Example: reaching 0 at speed 10 bounces at −5, then −3, −1, 1
                            // and so on. Once it has come to rest, every frame still clamps it
                            // back to 0, so popupY == 0 is what the frame budget uses to tell that
                            // it has settled.
                            app.offsetY += 2;
                            app.popupY -= app.offsetY;
                            if (app.popupY < 0) {
                                app.popupY = 0;
                                app.offsetY *= -1;
                                app.offsetY /= 2;
                            }
                        }
                    }
                    if (phase == 0) {
                        if (selectedIndex == -1 && !app.textPaging)
                            repaint();

                        //delay for 1ms
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                        }
                        // Times this pass from runtime, which was taken before the stage timer
                        // check, and includes the 1 ms sleep above.
                        runtimeBegin = System.currentTimeMillis() - runtime;
                    }
                } catch (Exception e) {
                }
            } while (runtimeBegin >= (app.busy && app.popupY == 0 ? 100 : 50) &&
                    !app.busy && phase == 0);

            //desire specified delay between frames, which has been reduced by the elapsed running time
            long delay = (app.busy && app.popupY == 0 ? 100 : 50) - runtimeBegin;
            // The sleep fills the rest of the budget: a 30 ms pass against a 50 ms budget sleeps
            // 20 ms. It is at least 1 ms so other threads always get a slice.
            delay = Math.max(delay, 1);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
        } while (phase == 0);

        //perform specified ending sequence
        handleExit();
    }

    public final void clearInputFlags() {
        keyUp = keyDown = keyLeft = keyRight = keyFire = keyStar = keyHash = false;
    }

    //---------------------------------------------------------------------------------------
    //end game
    //------------------------------------------------------------------------------------
    private void handleExit() {
        // Phase 2 ends the game with the result screen, 1 returns to the main menu, and 4 restarts
        // the same level. Each of these clears the level first; any other phase just ends the
        // loop.
        switch (phase) {
            case 2:
                //game over
                clearLevel();
                app.screenState = 4;
                repaint();
                break;

            case 1:
                //exit paused text dialog
                app.textPaging = false;
                app.textLines = null;

                //back to main menu
                clearLevel();
                app.restartCanvas();
                app.player.startPlayer(0, 0);
                return;

            case 4:
                //restart
                clearLevel();
                app.startLevel(levelIndex);
                app.player.startPlayer(0, 0);
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    //update ball count
    //------------------------------------------------------------------------------------
    public final void decrementCount(byte side) {
        //update ball count and move to next available ball
        sideCounts[side]--;
        // After a side loses a ball, every side that still has balls gets skipBlockedBall; sides
        // with none left are not called.
        for (int i = 0; i < sides.length; i++)
            if (sideCounts[i] > 0)
                sides[i].skipBlockedBall();
    }

    //---------------------------------------------------------------------------------------
    //main menu loop
    //------------------------------------------------------------------------------------
    private void runMenuLoop() {
        //initialise menu
        initMenu();

        //give up timeslot to give GUI time to paint
        try {
            Thread.sleep(50);
        } catch (Exception ex) {
        }

        //menu runtime
        do {
            long runtimeBegin = 0;
            // Same catch-up pattern as the game loop, with a 100 ms budget. When the loop ends,
            // phase is set to 3.
            do {
                app.processEvents();

                //resume if paused
                if (app.paused) {
                    // Waits for resumeReady, then restarts the player only if a game is running.
                    while (!app.resumeReady) {
                        //delay for 1ms (wait for other thread to release)
                        Thread.yield();
                        try {
                            Thread.sleep(1);
                        } catch (Exception ex) {
                        }
                    }
                    app.paused = false;
                    if (Main.gameRunning) restartPlayer();
                    if (Main.gameRunning) app.player.startPlayer(0, 0);
                }

                //redraw menu
                long runtime = System.currentTimeMillis();
                // Redraws and sleeps 10 ms only while the menu is idle and phase is 0.
                if (!app.busy && phase == 0) {
                    if (selectedIndex == -1)
                        repaint();

                    //delay for 10ms
                    Thread.yield();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                    runtimeBegin = System.currentTimeMillis() - runtime;
                }
            } while (runtimeBegin >= 100 && !app.busy && phase == 0);

            //desire specified delay between frames, which has been reduced by the elapsed running time
            long delay = 100 - runtimeBegin;
            delay = Math.max(delay, 1);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
        } while (phase == 0);

        //perform specified ending sequence
        phase = 3;
    }


    private void restartPlayer() {
        app.player.release();
        app.player.play();
    }

    //---------------------------------------------------------------------------------------
    //thread entry
    //------------------------------------------------------------------------------------
    public final void run() {
        //ignore any uncaught exception
        try {
            //run menu or level
            switch (app.screenState) {
                // Only screen states 1 and 2 have a loop; any other state returns at once.
                // Exceptions end the thread silently.
                case 1:
                    runMenuLoop();
                    return;

                case 2:
                    runGameLoop();
                    return;
            }
        } catch (Exception ex) {
        }
    }

    //---------------------------------------------------------------------------------------
    //clear level and its elements
    //------------------------------------------------------------------------------------
    public final void clearLevel() {
        // drawLevel and the game loop dereference these, so the level must not be drawn or updated
        // again until startLevel rebuilds them.
        balls = null;
        sides = null;
        markers = null;
        occupied = null;

        //free memory
        System.gc();
    }

    //---------------------------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------------------------
    GameCanvas(Main app) {
        setFullScreenMode(true);
        this.app = app;
        // −1 is the only value for which both loops request repaints.
        selectedIndex = -1;
        showFirstLogo = true;
        showSecondLogo = false;
    }

    //---------------------------------------------------------------------------------------
    //paint the level
    //---------------------------------------------------------------------------------------
    private void drawLevel(Graphics g) {
        //fill background
        g.setClip(0, 0, screenWidth, screenHeight);
        graphics = g;
        g.setColor(5, 109, 177);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(imageAt(38), 0, 0, 0);

        //draw ball count for each player in the player's colour, and draw balls
        g.setColor(Constants.colours[sides[0].colour][0],
                Constants.colours[sides[0].colour][1],
                Constants.colours[sides[0].colour][2]);
        g.fillRect(Constants.scoreBoxes[0][0],
                Constants.scoreBoxes[0][1],
                Constants.scoreBoxes[0][2],
                Constants.scoreBoxes[0][3]);

        // The count is centred on its box at x + width / 2.
        app.menu.drawText(g,
                ("" + sideCounts[0]),
                2,
                0 + (Constants.scoreBoxes[0][0] +
                        Constants.scoreBoxes[0][2] / 2),
                Constants.scoreBoxes[0][1] + 1,
                true,
                false,
                false);
        if (sideCounts.length > 1) {
            g.setColor(Constants.colours[sides[1].colour][0],
                    Constants.colours[sides[1].colour][1],
                    Constants.colours[sides[1].colour][2]);
            g.fillRect(Constants.scoreBoxes[1][0],
                    Constants.scoreBoxes[1][1],
                    Constants.scoreBoxes[1][2],
                    Constants.scoreBoxes[1][3]);
            app.menu.drawText(g,
                    ("" + sideCounts[1]),
                    2,
                    0 + (Constants.scoreBoxes[1][0] +
                            Constants.scoreBoxes[1][2] / 2),
                    Constants.scoreBoxes[1][1] + 1,
                    true,
                    false,
                    false);
        }

        // Every ball is drawn before any icon, so no ball covers another ball's icon.
        for (int i = 0; i < balls.length; i++)
            balls[i].drawBall();
        for (int i = 0; i < balls.length; i++)
            balls[i].drawIcon();
        for (int i = 0; i < 6; i++)
            markers[i].draw();

        // The glow frame is ballFrameBase[blinkIndex] + blinkTimer; blinkIndex 1 at frame 3 draws
        // image 32.
        if (blinkTimer > -1)
            g.drawImage(imageAt(ballFrameBase[blinkIndex] + blinkTimer),
                    blinkX, blinkY, Graphics.HCENTER | Graphics.VCENTER);

        sides[activeSide].draw();

        //draw instruction text on text stages, or pause icon otherwise
        if (stage == 0 ||
                stage == 1 ||
                stage == 3 ||
                stage == 5 ||
                stage == 7 ||
                stage == 9) {
            //draw text backdrop
            Image icon = imageAt(3);
            if (icon != null)
                g.drawImage(imageAt(3),
                        centerX,
                        centerY,
                        Graphics.HCENTER | Graphics.VCENTER);
            else {
                g.setColor(0xE7, 0xEF, 0xFF);
                g.fillRect(0, screenHeight / 5 - 5,
                        screenWidth, screenHeight * 3 / 5);
            }

            // Centres the text block vertically: 4 lines of 15 px start 30 px above centerY.
            int yPos = centerY - stageLines.length * app.menu.fontHeight(1) / 2;
            for (int i = 0; i < stageLines.length; i++)
                app.menu.drawText(g,
                        stageLines[i],
                        1,
                        centerX,
                        yPos + i * app.menu.fontHeight(1),
                        true,
                        false,
                        false);

            //draw left menu icon
            drawLeftMenuIcon(g);
        } else if (phase == 0 && !app.busy)
            drawPauseIcon(g);
    }

    //---------------------------------------------------------------------------------------
    //draw menu
    //---------------------------------------------------------------------------------------
    private void drawMenu(Graphics g) {
        //body cached for use by methods
        graphics = g;

        //fill light blue background
        g.setColor(0xE7, 0xEF, 0xFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        //display menu background image
        Image menuImage = imageAt(2);
        if (menuImage != null)
            g.drawImage(menuImage,
                    0,
                    0,
                    0);

        //nothing more to draw while a text page is shown
        if (app.textPaging)
            return;

        if (state == 0) {
            // Items are centred on centerY, then shifted 40 px down.
            int yPos = centerY - app.menuItems.length * app.menu.fontHeight(0) / 2;
            yPos += 40;
            for (int i = 0; i < app.menuItems.length; i++)
                app.menu.drawText(g,
                        app.menuItems[i],
                        0,
                        centerX,
                        yPos + i * app.menu.fontHeight(0),
                        true,
                        false,
                        i == app.selected);

            //draw soft key icons
            drawLeftSoftIcon(g);
        } else if (state == 1) {
            g.drawImage(imageAt(6 + menuCursor),
                    centerX,
                    centerY + 40 + 5,
                    Graphics.HCENTER | Graphics.VCENTER);
            drawLeftSelector(g, centerY + 40);
            drawRightSelector(g, centerY + 40);

            //draw labels for character selection
            int iconHeight = 2 + leftSoftIcon.getHeight();
            if (Constants.langCodes[Main.language].equals("ge")) {
                app.menu.drawText(g,
                        0,
                        0,
                        centerX,
                        80,
                        true,
                        false,
                        false);
                app.menu.drawText(g,
                        1,
                        0,
                        centerX,
                        80 + app.menu.fontHeight(0),
                        true,
                        false,
                        false);
            } else {
                app.menu.drawText(g,
                        0,
                        0,
                        centerX - 10,
                        80,
                        true,
                        false,
                        false);
                app.menu.drawText(g,
                        1,
                        0,
                        centerX,
                        80 + app.menu.fontHeight(0),
                        true,
                        false,
                        false);
            }
            app.menu.drawText(g,
                    vsMode &&
                            pickedA != -1 ?
                            19 :
                            18,
                    0,
                    centerX,
                    screenHeight - (app.menu.fontHeight(0) + iconHeight),
                    true,
                    false,
                    false);

            //draw soft key icons
            drawLeftSoftIcon(g);
            drawRightSoftIcon(g);
        } else if (state == 2) {
            app.menu.drawText(g,
                    3,
                    0,
                    centerX,
                    81,
                    true,
                    false,
                    false);

            //display language option
            int yStep = app.menu.fontHeight(1) + 5;
            int width = app.menu.stringWidth(1, 57) / 2;
            app.menu.drawText(g,
                    57,
                    1,
                    centerX - width,
                    centerY + 40 - yStep * 2,
                    false,
                    false,
                    app.selected == 0);

            //display music option
            width = app.menu.stringWidth(1, 14) +
                    app.menu.stringWidth(1, 52);
            // Half of the label and value width combined. The label starts this far left of
            // centre, and the value starts where a text-52-wide value would end this far right.
            width /= 2;
            app.menu.drawText(g,
                    14,
                    1,
                    centerX - width,
                    centerY + 40 - yStep,
                    false,
                    false,
                    app.selected == 1);
            app.menu.drawText(g,
                    Main.musicOn ? 52 : 53,
                    1,
                    centerX + width - app.menu.stringWidth(1, 52),
                    centerY + 40 - yStep,
                    false,
                    false,
                    app.selected == 1);

            width = app.menu.stringWidth(1, 59) +
                    app.menu.stringWidth(1, 17);
            width /= 2;
            app.menu.drawText(g,
                    59,
                    1,
                    centerX - width,
                    centerY + 40,
                    false,
                    false,
                    app.selected == 2);
            app.menu.drawText(g, app.firstRun ?
                            16 :
                            17,
                    1,
                    centerX + width - app.menu.stringWidth(1, 17),
                    centerY + 40,
                    false,
                    false,
                    app.selected == 2);

            //display vibration option
            width = app.menu.stringWidth(1, 51) +
                    app.menu.stringWidth(1, 52);
            width /= 2;
            app.menu.drawText(g,
                    51,
                    1,
                    centerX - width,
                    centerY + 40 + yStep,
                    false,
                    false,
                    app.selected == 3);
            app.menu.drawText(g,
                    Main.vibrationOn ? 52 : 53,
                    1,
                    centerX + width - app.menu.stringWidth(1, 52),
                    centerY + 40 + yStep,
                    false,
                    false,
                    app.selected == 3);

            //draw soft key icons
            if (app.selected == 0)
                drawLeftSoftIcon(g);
            drawRightSoftIcon(g);

            //draw selected element indicators
            if (app.selected != 0) {
                // Centres the selectors on the chosen option row. Row s is drawn at centerY + 40 +
                // (s − 2)·yStep, and the selector sits yStep/2 − 2 below that.
                drawLeftSelector(g,
                        centerY + 40 + yStep * (app.selected - 1) -
                                yStep / 2 - 2);
                drawRightSelector(g,
                        centerY + 40 + yStep * (app.selected - 1) -
                                yStep / 2 - 2);
            }
        } else if (state == 9) {
            app.menu.drawText(g,
                    57,
                    0,
                    centerX,
                    81,
                    true,
                    false,
                    false);

            //display language list
            int yPos = centerY + 40 + app.menu.fontHeight(0) / 2 -
                    Constants.langNames.length *
                            (app.menu.fontHeight(1) + 5) / 2;
            menuCenterX = centerX;
            try {
                for (int i = 0; i < Constants.langNames.length; i++)
                    app.menu.drawText(g,
                            Constants.langNames[i],
                            1,
                            centerX,
                            yPos + i * (app.menu.fontHeight(1) + 5),
                            true,
                            false,
                            i == app.selected);
            } catch (Exception ex) {
            }

            //draw soft key icons
            drawLeftSoftIcon(g);
            if (Main.gameRunning)
                drawRightSoftIcon(g);
        } else if (state == 4 ||
                state == 5 ||
                state == 6) {
            //draw title
            if (state == 6)
                app.menu.drawText(g,
                        22,
                        0,
                        centerX,
                        80,
                        true,
                        false,
                        false);

            //draw popup
            app.drawPopup(g);
        }
    }

    //---------------------------------------------------------------------------------------
    //draw toggle icons in both bottom corners, optionally swapped
    //---------------------------------------------------------------------------------------
    public final void drawToggleIcons(Graphics g,
            boolean swapped) {
        // swapped exchanges which corner gets the on icon and which the off icon.
        g.drawImage(swapped ? toggleOff : toggleOn,
                0,
                screenHeight,
                Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(swapped ? toggleOn : toggleOff,
                screenWidth,
                screenHeight,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    //---------------------------------------------------------------------------------------
    //draw left soft key icons
    //---------------------------------------------------------------------------------------
    public final void drawLeftSoftIcon(Graphics g) {
        g.drawImage(leftSoftIcon,
                0,
                screenHeight,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    //---------------------------------------------------------------------------------------
    //draw right soft key icons
    //---------------------------------------------------------------------------------------
    public final void drawRightSoftIcon(Graphics g) {
        g.drawImage(rightSoftIcon,
                screenWidth,
                screenHeight,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    //---------------------------------------------------------------------------------------
    //draw right menu icon
    //---------------------------------------------------------------------------------------
    private void drawRightMenuIcon(Graphics g) {
        g.drawImage(rightMenuIcon,
                screenWidth,
                screenHeight,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    //---------------------------------------------------------------------------------------
    //draw pause icon
    //---------------------------------------------------------------------------------------
    private void drawPauseIcon(Graphics g) {
        //draw bottom right corner icon
        g.drawImage(imageAt(5),
                screenWidth - 1,
                screenHeight - 1,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    //---------------------------------------------------------------------------------------
    //draw left menu icon
    //---------------------------------------------------------------------------------------
    private void drawLeftMenuIcon(Graphics g) {
        //draw bottom left corner icon
        g.drawImage(leftMenuIcon,
                0,
                screenHeight,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    //---------------------------------------------------------------------------------------
    //update screen layout values
    //---------------------------------------------------------------------------------------
    private void updateLayout() {
        //read screen size
        screenWidth = getWidth();
        screenHeight = getHeight();

        //determine screen centre
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        //determine rows that can fit in text box, and hence the item spacing of the menu.
        if (app.menu != null) {
            // Counts the lines of font 1 that fit below an 80 px top area, a font-0 title and two
            // 10 px margins, and above the two bottom icons (images 4 and 5) plus 3 px. Example:
            // height 320, font heights 20 and 15, icons 20 px each: (320 − 80 − 10 − 20 − 10 − 43)
            // / 15 = 10. These images and leftSoftIcon must exist once app.menu is set. A null
            // here throws inside paint, and the catch there skips the whole frame.
            Main.visibleLines =
                    (screenHeight - 80 - 10 - app.menu.fontHeight(0) - 10 -
                            (imageAt(4).getHeight() +
                                    imageAt(5).getHeight() + 3)) /
                            app.menu.fontHeight(1);
            // With the same numbers and a 20 px soft icon: (320 − 80 − 40 − 20) / 20 = 9 menu
            // items.
            Main.visibleItems =
                    (screenHeight - 80 - app.menu.fontHeight(0) * 2 -
                            leftSoftIcon.getHeight()) /
                            app.menu.fontHeight(0);
        }
    }

    //---------------------------------------------------------------------------------------
    //draw centred icon at the bottom of the screen
    //---------------------------------------------------------------------------------------
    public final void drawDownArrow(Graphics g) {
        g.drawImage(imageAt(5),
                centerX,
                screenHeight - 1,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    //---------------------------------------------------------------------------------------
    //draw icon above the centred bottom icon
    //---------------------------------------------------------------------------------------
    public final void drawUpArrow(Graphics g) {
        g.drawImage(imageAt(4),
                centerX,
                screenHeight -
                        imageAt(5).getHeight() - 2,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    //---------------------------------------------------------------------------------------
    //draw left select menu indicator
    //---------------------------------------------------------------------------------------
    private void drawLeftSelector(Graphics g, int y) {
        g.drawImage(imageAt(105),
                0,
                y,
                Graphics.LEFT | Graphics.VCENTER);
    }

    //---------------------------------------------------------------------------------------
    //draw right select menu indicator
    //---------------------------------------------------------------------------------------
    private void drawRightSelector(Graphics g, int y) {
        g.drawImage(imageAt(106),
                screenWidth,
                y,
                Graphics.RIGHT | Graphics.VCENTER);
    }

    //---------------------------------------------------------------------------------------
    //"paint" method called according to type of sequence currently available
    //---------------------------------------------------------------------------------------
    protected final void paint(Graphics g) {
        //ignore any uncaught exception
        try {
            setFullScreenMode(true);

            //update layout
            updateLayout();

            //draw current screen
            switch (app.screenState) {
                //----------------------------------
                // LOADING
                //----------------------------------
                case 0:
                    //draw logos or splash screen
                    if (showFirstLogo) {
                        g.setColor(0xFF, 0xFF, 0xFF);
                        g.fillRect(0,
                                0,
                                screenWidth,
                                screenHeight);
                        g.drawImage(firstLogoImage,
                                centerX,
                                centerY,
                                Graphics.HCENTER | Graphics.VCENTER);
                    } else if (showSecondLogo) {
                        g.setColor(0xFF, 0xFF, 0xFF);
                        g.fillRect(0,
                                0,
                                screenWidth,
                                screenHeight);
                        g.drawImage(secondLogoImage,
                                centerX,
                                centerY,
                                Graphics.HCENTER | Graphics.VCENTER);
                    } else if (splashImage != null) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0,
                                0,
                                screenWidth,
                                screenHeight);
                        g.drawImage(splashImage,
                                centerX,
                                0,
                                Graphics.HCENTER | Graphics.TOP);
                    }

                    //draw progress bar
                    if (app.loading) {
                        g.setColor(0xFF, 0xFF, 0xFF);
                        g.fillRect(centerX - 35 - 2,
                                screenHeight - 4 - 5,
                                70 + 4, 6);
                        g.setColor(0, 0, 0);
                        g.drawRect(centerX - 35 - 2,
                                screenHeight - 4 - 5,
                                70 + 4, 6);
                        // The black bar covers the part not yet loaded, from progress up to 70. At
                        // 70 or more, progress becomes 71, so the width is −1 and fillRect draws
                        // nothing. Example: progress 20 leaves a 50 px black bar starting 15 px
                        // left of centre.
                        if (app.progress >= 70)
                            app.progress = 71;
                        g.fillRect(centerX - 35 + app.progress,
                                screenHeight - 4 - 5 + 2,
                                70 - app.progress, 3);
                    }
                    break;

                //----------------------------------
                // MENU
                //----------------------------------
                case 1:
                    drawMenu(g);
                    break;

                //----------------------------------
                // GAME ENGINE
                //----------------------------------
                case 2:
                    if (app.loading) {
                        //paint background
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);

                        //set progress font and colour
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                Font.STYLE_PLAIN,
                                Font.SIZE_LARGE));
                        g.setColor(255, 255, 0);
                    } else if (!app.textPaging && state == -1) {
                        drawLevel(g);
                    } else {
                        drawMenu(g);
                    }
                    break;

                //----------------------------------
                // GAME OVER
                //----------------------------------
                case 4:
                    //draw background
                    g.drawImage(imageAt(2),
                            0,
                            0,
                            0);

                    //display result
                    if (winner >= 0) {
                        //draw winner's character
                        Image avatar =
                                vsMode ? imageAt(6 +
                                        (winner == 0 ? pickedA : pickedB)) :
                                        (winner == 0 ?
                                                imageAt(6 + pickedA) :
                                                imageAt(11 + pickedA));
                        // Places the avatar about two thirds of the way down, with the text line
                        // above it; clamped to 1 when the screen is too short. Example: height
                        // 320, avatar 80 px and font 20 px give position 153, avatar top 184, and
                        // the two vs-mode lines at 133 and 153.
                        int position = screenHeight * 2 / 3 -
                                (avatar.getHeight() >> 1) -
                                app.menu.fontHeight(0);
                        if (position <= 0) position = 1;
                        g.drawImage(avatar,
                                centerX,
                                position + app.menu.fontHeight(0) + 1 + 10,
                                Graphics.HCENTER | Graphics.TOP);
                        if (vsMode) {
                            //VS
                            app.menu.drawText(g,
                                    winner == 0 ? 18 : 19,
                                    0,
                                    centerX,
                                    position - app.menu.fontHeight(0),
                                    true,
                                    false,
                                    false);

                            app.menu.drawText(g,
                                    20,
                                    0,
                                    centerX,
                                    position,
                                    true,
                                    false,
                                    false);
                        } else {
                            //win/lose text
                            app.menu.drawText(g,
                                    winner == 0 ? 21 : 15,
                                    0,
                                    centerX,
                                    position,
                                    true,
                                    false,
                                    false);
                        }
                    } else {
                        //DRAW
                        app.menu.drawText(g,
                                64,
                                0,
                                centerX,
                                centerY,
                                true,
                                true,
                                false);
                    }

                    //draw continue icon
                    g.drawImage(createTileImage(62, true),
                            0, screenHeight,
                            Graphics.LEFT | Graphics.BOTTOM);

                    //draw right menu icon
                    drawRightMenuIcon(g);
                    break;
            }

            //draw popup over everything but the menu screen
            if (app.refresh && app.screenState != 1)
                app.drawPopup(g);

            //draw paged dialog
            if (app.textPaging)
                app.drawTextPage(g);
        } catch (Exception ex) {
        }
    }

    //---------------------------------------------------------------------------------------
    // Key events - main menu system
    //---------------------------------------------------------------------------------------
    private void menuKeyPressed(int key) {
        if (state == 1) {
            if (isLeftSoftOrFireKey(key)) {
                //save player selection
                if (vsMode) {
                    // In two-player mode the first confirm stores player 1's pick and steps the
                    // cursor on; the second confirm stores player 2's pick. pickedA == −1 marks
                    // that player 1 has not chosen yet.
                    if (pickedA == -1) {
                        pickedA = menuCursor;

                        //choose next item
                        menuCursor++;
                        menuCursor %= 5;
                    } else {
                        pickedB = menuCursor;

                        //initialise new game
                        app.openMenu(5, true);
                        state = 6;
                    }
                    return;
                }

                //in one player mode, save the user's colour, and pick a different one for the opponent
                pickedA = menuCursor;
                // In one-player mode, random picks are drawn until one differs from the player's,
                // so the two sides never share a colour. This relies on there being more than one
                // of the 5 choices.
                do {
                    pickedB = (Main.random() % 5);
                } while (pickedB == pickedA);
                app.openMenu(5, true);
                state = 6;
                return;
            } else if (isRightSoftKey(key)) {
                //determine player count
                if (!vsMode) {
                    state = 5;
                    app.openMenu(3, true);
                    return;
                }

                //if in two player mode, and player 1 has not already selected colour, leave character selection
                if (pickedA == -1) {
                    state = 4;
                    app.openMenu(2, true);
                    return;
                }

                //if in two player mode, and in second player selection, rewind back to first player
                menuCursor = pickedA;
                pickedA = -1;
                return;
            } else {
                switch (getGameAction(key)) {
                        //--------
                        // LEFT
                        //--------
                    case LEFT:
                        // In two-player mode the cursor skips the character player 1 has already
                        // taken, wrapping within 0 -> 4.
                        do {
                            menuCursor--;
                            if (menuCursor < 0) menuCursor = 4;
                        } while (vsMode && pickedA == menuCursor);
                        break;

                        //--------
                        // RIGHT
                        //--------
                    case RIGHT:
                        do {
                            menuCursor++;
                            menuCursor %= 5;
                        } while (vsMode && pickedA == menuCursor);
                        break;
                }
            }
        } else if (state == 2) {
            // The right soft key leaves settings to the level when a game screen is showing
            // (state −1), or to the main menu otherwise.
            if (isRightSoftKey(key)) {
                //leave settings, back to game or main menu
                if (app.screenState == 2) {
                    state = -1;
                } else {
                    state = 0;
                    app.selected = 0;
                }
                app.refresh = true;
                return;
            } else if (app.selected == 0 && isLeftSoftOrFireKey(key)) {
                //show language list
                Main.previousLanguage = Main.language;
                app.selected = Main.language;
                state = 9;
                return;
            }

            switch (getGameAction(key)) {
                    //----------------
                    // UP
                    //----------------
                case UP:
                    // Four rows, 0 -> 3, wrapping at both ends. The left soft or fire key opens
                    // the language list only from row 0.
                    app.selected--;
                    if (app.selected < 0) app.selected = 3;
                    return;

                    //----------------
                    // DOWN
                    //----------------
                case DOWN:
                    //move down to next option
                    app.selected++;
                    if (app.selected > 3) app.selected = 0;
                    return;
            }

            //toggle the selected option
            switch (app.selected) {
                //toggle music
                case 1:
                    switch (getGameAction(key)) {
                        case LEFT:
                        case RIGHT:
                        case FIRE:
                            // Switching this flag off releases the player; switching it on starts
                            // the player at a volume of 10 × Main.volume.
                            Main.musicOn = !Main.musicOn;
                            if (!Main.musicOn) {
                                app.player.release();
                            } else {
                                Main.musicOn = true;
                                app.player.play();
                                app.player.setVolume(0,
                                        10 * Main.volume);
                                app.player.startPlayer(0, 0);
                            }
                            break;
                    }
                    break;

                case 2:
                    switch (getGameAction(key)) {
                        case LEFT:
                        case RIGHT:
                        case FIRE:
                            app.firstRun = !app.firstRun;
                            break;
                    }
                    break;

                //toggle vibration
                case 3:
                    switch (getGameAction(key)) {
                        case LEFT:
                        case RIGHT:
                        case FIRE:
                            // vibrate checks Main.vibrationOn, so the 500 ms pulse fires only when
                            // the flag has just been switched on.
                            Main.vibrationOn = !Main.vibrationOn;
                            vibrate(500);
                            break;
                    }
                    break;
            }

            //save settings
            app.saveSettings();
        } else if (state == 9) {
            // Only while a game is running does the right soft key leave the list, and it
            // discards the previewed language.
            if (Main.gameRunning && isRightSoftKey(key)) {
                //return to settings
                state = 2;

                //re-establish menu if language has changed
                if (Main.language != Main.previousLanguage) {
                    // Restores the language that was in effect when the list opened, undoing the
                    // preview made with up and down.
                    Main.language = Main.previousLanguage;
                    app.menu.reloadStrings();
                }

                //go back to menu items
                app.selected = menuCenterX + menuOffsetA + menuOffsetB;
                app.selected = 0;
                return;
            } else if (isLeftSoftOrFireKey(key)) {
                //return to settings if game active
                if (Main.gameRunning) {
                    // The left soft or fire key keeps the previewed language and saves it.
                    app.saveSettings();
                    state = 2;
                    app.selected = 0;
                    return;
                }

                //show text page
                app.selected = 0;
                // Outside a game, the same key instead moves to state 10 and shows text 58 as a
                // text page.
                state = 10;
                app.openText(app.menu.encodeText(1, 58),
                        true,
                        -1);
                return;
            }

            switch (getGameAction(key)) {
                    //----------------
                    // UP
                    //----------------
                case UP:
                    app.selected--;
                    if (app.selected < 0) app.selected = Constants.langCodes.length - 1;
                    Main.language = app.selected;
                    app.menu.reloadStrings();
                    return;

                    //----------------
                    // DOWN
                    //----------------
                case DOWN:
                    //move down to next option
                    app.selected++;
                    if (app.selected > Constants.langCodes.length - 1) app.selected = 0;
                    Main.language = app.selected;
                    app.menu.reloadStrings();
                    break;
            }
        }
    }

    //---------------------------------------------------------------------------------------
    //load the text of the current instruction stage
    //---------------------------------------------------------------------------------------
    private void loadStageText() {
        //retrieve current stage text, which by nature will be localised
        byte[] stageText = app.menu.encodeText(1,
                Constants.stageTextIds[stage]);

        //split text into lines
        stageLines = app.splitText(stageText);
    }

    //---------------------------------------------------------------------------------------
    // Key events - handle game specific keys
    //---------------------------------------------------------------------------------------
    private void gameKeyPressed(int key) {
        //open pause menu
        if (isRightSoftKey(key) &&
                (stage == -1 || !app.busy)) {
            // The right soft key opens the pause menu and stops the player, except while an
            // instruction stage has the game busy.
            app.busy = true;
            app.openMenu(1, true);
            app.player.stopPlayer(0);
            return;
        }

        //on instruction text stages, only the confirm key advances
        if (stage == 0 ||
                stage == 1 ||
                stage == 3 ||
                stage == 5 ||
                stage == 7 ||
                stage == 9) {
            // Text stages (0, 1, 3, 5, 7, 9) ignore all keys but left soft or fire, which moves on.
            // Going from 0 to 1 loads the next text, since both are text stages. Every other step
            // lands on an interactive stage, so busy is cleared to let play run. Reaching 10 ends
            // the flow and announces the first turn.
            if (isLeftSoftOrFireKey(key)) {
                //advance to next instruction stage
                stage++;
                if (stage == 1)
                    loadStageText();
                else
                    app.busy = false;
                timerStart = 0;

                //instructions finished
                if (stage == 10) {
                    stage = -1;
                    runTutorial = false;
                    app.announceTurn();
                }
            }
            return;
        }

        //game control keys
        switch (key) {
            //fire
            case -5:
            case '5':
                // Interactive instruction stages ignore keys outside their lesson. Stage 2 allows
                // only left and right, stage 4 also allows up and down, stage 6 blocks star and
                // hash, and stage 8 blocks fire.
                if (stage != 2 && stage != 4 && stage != 8)
                    keyFire = true;
                break;

                //right
            case -4:
            case '6':
                keyRight = true;
                break;

                //left
            case -3:
            case '4':
                keyLeft = true;
                break;

                //down
            case -2:
            case '8':
                if (stage != 2) {
                    keyDown = true;
                }
                break;

                //up
            case -1:
            case '2':
                if (stage != 2) {
                    keyUp = true;
                }
                break;

                //star
            case '*':
                if (stage != 2 && stage != 4 && stage != 6) {
                    keyStar = true;
                }
                break;

                //hash
            case '#':
                if (stage != 2 && stage != 4 && stage != 6) {
                    keyHash = true;
                }
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    //key release
    //------------------------------------------------------------------------------------
    private void gameKeyReleased(int key) {
        //game control keys; releasing a key on a matching instruction stage starts its timer
        switch (key) {
            //fire
            case -5:
            case '5':
                keyFire = false;
                break;

                //right
            case -4:
            case '6':
                keyRight = false;
                // Releasing left or right on stage 2 starts that stage's 3 s timer, once only. Up
                // or down arm it on stage 4, and star or hash on stage 8.
                if (stage == 2 && timerStart == 0) {
                    timerStart = System.currentTimeMillis();
                    return;
                }
                break;

                //left
            case -3:
            case '4':
                keyLeft = false;
                if (stage == 2 && timerStart == 0) {
                    timerStart = System.currentTimeMillis();
                    return;
                }
                break;

                //down
            case -2:
            case '8':
                keyDown = false;
                if (stage == 4 && timerStart == 0) {
                    timerStart = System.currentTimeMillis();
                    return;
                }
                break;

                //up
            case -1:
            case '2':
                keyUp = false;
                if (stage == 4 && timerStart == 0) {
                    timerStart = System.currentTimeMillis();
                    return;
                }
                break;

                //star
            case '*':
                keyStar = false;
                if (stage == 8 && timerStart == 0) {
                    timerStart = System.currentTimeMillis();
                    return;
                }
                break;

                //hash
            case '#':
                keyHash = false;
                if (stage == 8 && timerStart == 0) {
                    timerStart = System.currentTimeMillis();
                    return;
                }
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    //check for right soft key
    //------------------------------------------------------------------------------------
    public static boolean isRightSoftKey(int key) {
        return key == -7 || (key > 20 && key == 7);
    }

    //---------------------------------------------------------------------------------------
    //check for left soft key or fire key
    //------------------------------------------------------------------------------------
    public static boolean isLeftSoftOrFireKey(int key) {
        return key == -6 || key == -5 ||
                (key > 20 && key == 6);
    }

    //---------------------------------------------------------------------------------------
    // advance to next instruction stage after the timeout
    //---------------------------------------------------------------------------------------
    private void advanceStage() {
        stage++;
        loadStageText();
        app.busy = true;
    }

    //---------------------------------------------------------------------------------------
    // Key events
    //---------------------------------------------------------------------------------------

    public final void keyPressed(int key) {
        //ignore any uncaught exception
        try {
            //if currently loading, key press has no effect
            if (app.loading)
                return;

            //ignore the '0' key on loading and menu screens
            if ((app.screenState == 0 || app.screenState == 1) &&
                    key == 48)
                return;

            //do key process according to display type currently enabled
            if (app.textPaging)
                app.textPageKeyPressed(key);
            else if (app.refresh)
                app.popupKeyPressed(key);
            else
                switch (app.screenState) {
                    //----------------------------------
                    // LOADING
                    //----------------------------------
                    case 0:
                        //skip current logo
                        if (showFirstLogo)
                            showFirstLogo = false;
                        else if (showSecondLogo)
                            showSecondLogo = false;
                        break;

                    //----------------------------------
                    // MENU
                    //----------------------------------
                    case 1:
                        menuKeyPressed(key);
                        break;

                    //----------------------------------
                    // GAME ENGINE
                    //----------------------------------
                    case 2:
                        //if not showing popup, process key within level
                        if (!app.textPaging && state == -1)
                            gameKeyPressed(key);
                        else
                            menuKeyPressed(key);
                        break;

                    //----------------------------------
                    // GAME OVER
                    //----------------------------------
                    case 4:
                        //restart level or return to main menu
                        if (isLeftSoftOrFireKey(key))
                            app.startLevel(levelIndex);
                        else if (isRightSoftKey(key))
                            app.restartCanvas();
                        break;
                }
        } catch (Exception ex) {
        }
    }

    protected final void keyReleased(int key) {
        //turn off text page scrolling
        if (app.textPaging) {
            // Any key release stops text-page scrolling.
            app.scrollUp = app.scrollDown = false;
        }

        //if waiting for other elements to finish up, ignore key release
        if (app.loading || app.refresh || app.textPaging)
            return;

        //do key process according to display type currently enabled
        switch (app.screenState) {
                //----------------------------------
                // GAME ENGINE
                //----------------------------------
            case 2:
                //if not showing popup, process key within level
                if (!app.textPaging && state == -1)
                    gameKeyReleased(key);
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    //load logos (part 0) or all packed images
    //---------------------------------------------------------------------------------------
    public final void setLoadStage(int part) {
        if (part == 0) {
            //load logos and splash screen
            try {
                // If one of these loads throws, the images after it stay null. paint checks only
                // splashImage for null.
                firstLogoImage = Image.createImage("/logo_rb.png");
                secondLogoImage = Image.createImage("/logo_icq.png");
                splashImage = Image.createImage("/splash.png");
            } catch (IOException ex) {
            }
            return;
        }

        //flush out all previous objects
        System.gc();

        //initialise and prepare progress metre
        app.progressTotal = 61;
        app.advanceProgress(0);

        //assume that no images have yet to load
        imageIndexMap = new int[255];
        int totalImages = 0;
        // −1 marks an id with no loaded image; imageAt returns null for it.
        for (int i = 0; i < 255; i++)
            imageIndexMap[i] = -1;

        //open image map file, load in map and close images.map
        try {
            //length of image map
            InputStream mapStr = getClass().getResourceAsStream("/images.map");
            // images.map holds a count byte followed by that many image ids, and the i-th id maps
            // to the i-th image in images.img. Ids must be below 255, the size of imageIndexMap. A
            // read past the end returns −1, which masks to 255 and throws; the catch then leaves
            // the remaining ids unmapped.
            totalImages = mapStr.read() & 0xFF;
            for (int i = 0; i < totalImages; i++) {
                int id = mapStr.read() & 0xFF;
                imageIndexMap[id] = i;
            }

            //close image map
            mapStr.close();
        } catch (Exception e) {
        }

        //read images from the packed file
        app.imageCache.open("/images.img");
        // A failed read leaves that slot null, so imageAt returns null for its id; progress
        // advances either way.
        images = new Image[totalImages];
        for (int i = 0; i < totalImages; i++) {
            try {
                images[i] = app.imageCache.readImage();
            } catch (Exception e) {
            }
            app.advanceProgress(1);
        }
        app.imageCache.close();

        //free memory
        System.gc();
    }

    //---------------------------------------------------------------------------------------
    //vibrate if vibration is enabled
    //---------------------------------------------------------------------------------------
    public final void vibrate(int time) {
        if (Main.vibrationOn) app.display.vibrate(time);
    }

    //---------------------------------------------------------------------------------------
    //canvas hidden
    //------------------------------------------------------------------------------------
    protected final void hideNotify() {
        app.pauseGame();
    }

    //---------------------------------------------------------------------------------------
    //canvas shown
    //---------------------------------------------------------------------------------------
    protected final void showNotify() {
        app.resumeGame();
    }

    //---------------------------------------------------------------------------------------
    // Utilities
    //---------------------------------------------------------------------------------------

    //angle of the vector (x, y) in degrees, turned by 180 and normalised to 0 -> 359
    public static short angleOf(int x, int y) {
        try {
            // ANGLE_TABLE only covers components up to 20, so a larger vector is shrunk, keeping
            // its ratio, until its larger component is 20. Example (40, 10): factor = max(200, 50)
            // = 200, giving (20, 5) and a table angle of 14. Math.max(1, …) keeps the divisor
            // non-zero.
            if (Math.abs(x) > 20 || Math.abs(y) > 20) {
                int factor = Math.max(1,
                        Math.max(roundDiv(Math.abs(x) * 100, 20),
                                roundDiv(Math.abs(y) * 100, 20)));
                x = roundDiv(x * 100, factor);
                y = roundDiv(y * 100, factor);
            }
            // The table gives the first-quadrant angle, with |x| as row and |y| as column. The
            // branches below move it into the quadrant given by the signs, measuring 0 -> 359 from
            // +x toward +y.
            int angle = ANGLE_TABLE[Math.abs(x)][Math.abs(y)];
            if (x < 0 && y >= 0)
                angle = 180 - angle;
            else if (x < 0 && y < 0)
                angle = 180 + angle;
            else if (x >= 0 && y < 0)
                angle = 360 - angle;
            // Turning by 180 gives the opposite direction: (40, 10) yields 14, then 14 − 180 =
            // −166, normalised to 194. The zero vector yields 180. Any exception in the lookup
            // makes the method return 0.
            return (short) (angle = normalizeAngle(angle - 180));
        } catch (Exception e) {
        }
        return 0;
    }

    //returns the point on the circle of the given scale for the given angle in degrees using the sine table
    public static int[] toVector(int degrees, int scale, boolean doubled) {
        //get the angle within range 0 -> 359
        int[] endpoint = new int[2];
        // Steps by 360 in a loop, so each full turn outside 0 -> 359 costs one pass.
        while (degrees < 0)
            degrees += 360;
        while (degrees >= 360)
            degrees -= 360;

        //determine which quadrant should be returned by the computed sine/ cosine values
        boolean lowerQuadrant = false, leftQuadrant = false;
        // Folds the angle into 0 -> 90 so the 91-entry SINE_TABLE (indices 0 to 90) covers it,
        // remembering which components to negate. Example 210: the lower half gives 150 and the
        // left half gives 30, so x = −SINE_TABLE[60] = −866 and y = −SINE_TABLE[30] = −500.
        if (degrees > 180) {
            lowerQuadrant = true;
            degrees = 360 - degrees;
        }
        if (degrees > 90) {
            leftQuadrant = true;
            degrees = 180 - degrees;
        }

        //obtain values from the sine table (recalling that cosine(degrees) = sine(90-degrees)).
        endpoint[0] = SINE_TABLE[90 - degrees];
        endpoint[1] = SINE_TABLE[degrees];

        //invert the components as appropriate for the quadrant
        if (leftQuadrant)
            endpoint[0] *= -1;
        if (lowerQuadrant)
            endpoint[1] *= -1;

        //scale the result, optionally as 1024 fixed point
        if (doubled) {
            // With doubled set the result is also scaled by 1024, e.g. 866 at scale 10 gives 8868.
            // The product endpoint·scale·1024 is an int, so scale must stay below about 2097 here.
            endpoint[0] = roundDiv(endpoint[0] * scale * 1024, 1000);
            endpoint[1] = roundDiv(endpoint[1] * scale * 1024, 1000);
        } else {
            // Example: (−866, −500) at scale 10 rounds to (−9, −5).
            endpoint[0] = roundDiv(endpoint[0] * scale, 1000);
            endpoint[1] = roundDiv(endpoint[1] * scale, 1000);
        }

        return endpoint;
    }

    //normalise angle to range 0 -> 359
    public static short normalizeAngle(int degrees) {
        //get the angle within range 0 -> 359
        while (degrees < 0)
            degrees += 360;
        while (degrees >= 360)
            degrees -= 360;
        return (short) degrees;
    }

    //divides two integers using nearest whole number
    private static int roundDiv(int x, int y) {
        // Rounds to the nearest integer with halves away from zero: 1500/1000 gives 2 and
        // −1500/1000 gives −2. halfdivisor is y/2 truncated, and the sign tests assume y > 0,
        // which holds for every caller here. A y of 0 throws.
        int dividend = x / y, remainder = x % y, halfdivisor = y / 2;
        if (remainder >= halfdivisor)
            dividend++;
        else if (remainder <= -halfdivisor)
            dividend--;
        return dividend;
    }

    //checks whether a circle at (px, py) with the given radius touches the segment (x1, y1) - (x2, y2)
    public static boolean circleHitsSegment(int px, int py, int radius, int x1, int y1, int x2, int y2) {
        // Writes the segment's line as slope·x + invertedSlope·y + unequal = 0. Here slope = y2 −
        // y1, invertedSlope = −(x2 − x1), and unequal is chosen so that (x1, y1) lies on the line.
        // The end points must differ, otherwise the divide below is by zero and throws
        // ArithmeticException.
        int slope = y2 - y1, invertedSlope = -(x2 - x1),
                unequal = -slope * x1 - invertedSlope * y1;

        //calculate square of distance of the point from the line
        int d = slope * slope * px * px + 2 *
                slope * invertedSlope * px * py +
                2 * slope * unequal * px +
                2 * invertedSlope * unequal * py +
                invertedSlope * invertedSlope * py * py +
                unequal * unequal;
        // d is the square of the centre's distance from the infinite line, (slope·px +
        // invertedSlope·py + unequal)² / (slope² + invertedSlope²), expanded so no square root is
        // needed. The integer divide truncates, so a distance just over the radius can still pass.
        // Example: segment (0,0)-(10,0) and centre (5,3) give slope 0 and invertedSlope −10, so d
        // = 100·9 / 100 = 9, which passes for radius 4. Every term is an int, so products such as
        // slope²·px² must fit in 32 bits; 200⁴ = 1.6e9 is already near that limit.
        d /= slope * slope + invertedSlope * invertedSlope;
        if (d > radius * radius)
            return false;

        //check that the point lies between the perpendiculars through both end points
        int normal = invertedSlope * x1 - slope * y1,
                normal2 = invertedSlope * x2 - slope * y2;
        // Each pair of factors gives the side of the perpendicular through one end point on which
        // the other end point and the centre lie. Both products must be non-negative, meaning the
        // centre's projection falls on the segment, end points included. A circle that reaches the
        // segment only beyond an end point returns false. Continuing the example: normal is 0 and
        // normal2 is −100, the products are 100·50 and (−100)·(−50), both positive, so the result
        // is true.
        if ((-invertedSlope * x2 + slope * y2 + normal) *
                (-invertedSlope * px + slope * py +
                        normal) >= 0 &&
                (-invertedSlope * x1 + slope * y1 +
                        normal2) *
                        (-invertedSlope * px +
                                slope * py + normal2) >= 0)
            return true;
        return false;
    }
}
