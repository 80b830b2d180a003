import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * The game's canvas and its loop: it loads the game, shows the track view and the link menu, and
 * turns the phone's keys into the game's own key codes.
 */
final class Game
  extends Canvas
  implements Runnable
{
    static final int STATE_LOADING = 0;
    static final int STATE_TRACK = 1;
    static final int STATE_MENU = 2;
    static final int LOADING_STEPS = 8;
    static final int FRAME_MS = 50;
    /**
     * Negative codes, so they are checked before the game actions.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /** The track view's label under the left soft key, which opens the link menu. */
    static final int TEXT_LINKS = 324;
    /** How far one press of left or right turns the view, 4096 a turn. */
    static final int TURN_STEP = 256;
    static final int EYE_HEIGHT = 150;
    /** The camera's vertical field of view, 4096 a turn (60 degrees). */
    static final int FIELD_OF_VIEW = 683;

    static int state = STATE_LOADING;
    static boolean wasPaused;
    static int pressedKey;
    static long frameCounter;

    static int screenWidth;
    static int screenHeight;
    static Image bufferImage;
    static Graphics bufferGraphics;
    /** The screen's Graphics during paint, which drawLoadingBar and drawSoftKeys draw on. */
    static Graphics screen;

    static String[] texts;
    /** One buffer for resources and the scratch of whole images: the biggest picture, 256 x 64 RGBA. */
    static byte[] resourceBuffer = new byte[256 * 64 * 4];
    static Background mainFont;
    static int fontMode = 0;
    static int platformId = 0;
    static int deviceId = 0;
    static int interfaceMargin = 2;

    static int loadingProgress;
    static int selectKeyLabel = -1;
    static int backKeyLabel = -1;

    static int levelId = 0;
    static int raceMode = 0;
    static boolean hideBackground = false;
    static Car playerCar;
    static int heading;
    static int sunSkyX;
    static int sunOffsetY;
    static int sunScreenX;
    static int sunScreenY;

    static Camera camera = new Camera();
    static Transform cameraTransform = new Transform();
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraRightX;
    static int cameraRightY;
    static int cameraRightZ;
    static int cameraUpX;
    static int cameraUpY;
    static int cameraUpZ;
    static int cameraForwardX;
    static int cameraForwardY;
    static int cameraForwardZ;
    /** The background sprites lie cameraScale * 100 ahead of the camera. */
    static int cameraScale = 50;
    static int cameraCenterX;
    static int cameraCenterY;
    /** The clip distances, in tenths of the 3D units. */
    static int cameraNear = 1;
    static int cameraFar = 200;
    static int viewportY;
    static int viewportHeight;

    public void run()
    {
        // Full screen first, so the sizes read next cover the whole screen.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        showLoading(1);
        // The tables go first, because the tangent below uses FixedMath.
        FixedMath.loadTables();
        showLoading(2);
        loadTexts();
        loadMainFont();
        showLoading(3);
        UrlMenu.init();
        viewportY = 0;
        viewportHeight = screenHeight;
        TrackRenderer.horizonBaseY = viewportY + viewportHeight / 2;
        // 683 units make 60.03 degrees; the clip planes are 0.1 and 20.
        camera.setPerspective(FIELD_OF_VIEW * 360f / 4096, (float) screenWidth / viewportHeight, cameraNear / 10f, cameraFar / 10f);
        // tangent of half the field of view, 4096 = 1.0
        int tangent = (FixedMath.sin(FIELD_OF_VIEW / 2) << 12) / FixedMath.cos(FIELD_OF_VIEW / 2);
        // A point py pixels above the screen's middle, cameraScale * 100 ahead, lies
        // py * depth * tangent / (viewportHeight / 2) above the view's axis.
        cameraCenterX = cameraScale * cameraNear * tangent / (16 * viewportHeight);
        // With viewportHeight 320, integer division gives cameraCenterX 23 and cameraCenterY about
        // 4610.
        cameraCenterY = cameraScale * cameraFar * tangent / (16 * viewportHeight);
        loadLevel();
        // The loop ends when GloftA33D points gameCanvas at another canvas.
        while (GloftA33D.gameCanvas == this) {
            // While paused the loop only sleeps: no update and no repaint.
            if (!wasPaused) {
                update();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
            }
        }
    }

    static void pauseGame()
    {
        wasPaused = true;
    }

    static void resumeGame()
    {
        wasPaused = false;
        GloftA33D.gameCanvas.repaint();
    }

    /**
     * The digits 2, 4, 5, 6 and 8 give digit + 1; the joystick's up, left, fire, right and down give
     * 21, 23, 25, 24 and 32; the soft key under a label gives 25 on the left and 26 on the right.
     */
    protected void keyPressed(int keyCode)
    {
        int key = 0;
        if (keyCode == KEY_NUM2 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM8) {
            // KEY_NUM codes are the digit characters, so 2, 4, 5, 6 and 8 give 3, 5, 6, 7 and 9,
            // the cases update reads.
            key = keyCode - KEY_NUM0 + 1;
        } else if (keyCode == SOFT_LEFT) {
            // A soft key with no label shown gives nothing.
            key = selectKeyLabel >= 0 ? 25 : 0;
        } else if (keyCode == SOFT_RIGHT) {
            key = backKeyLabel >= 0 ? 26 : 0;
        } else if (keyCode < 0) {
            // Only negative codes are asked for game actions; other digits and keys give 0 and are
            // ignored.
            switch (getGameAction(keyCode)) {
            case UP:
                key = 21;
                break;
            case LEFT:
                key = 23;
                break;
            case FIRE:
                key = 25;
                break;
            case RIGHT:
                key = 24;
                break;
            case DOWN:
                key = 32;
                break;
            }
        }
        if (key != 0) {
            // Only the last press before a frame counts; an unmapped key does not clear it.
            pressedKey = key;
        }
    }

    /**
     * One frame: the key pressed since the last frame, or none, goes to the link menu or moves the
     * player on the track.
     */
    void update()
    {
        int key = pressedKey;
        // Cleared on reading, so each press acts once.
        pressedKey = 0;
        frameCounter++;
        if (state == STATE_MENU) {
            if (UrlMenu.handleKey(key)) {
                loadLevel();
            }
            return;
        }
        switch (key) {
        case 3:
        case 21:
            playerCar.advance(1);
            break;
        case 9:
        case 32:
            playerCar.advance(-1);
            break;
        case 5:
        case 23:
            // Left adds to the heading; right takes from it.
            heading += TURN_STEP;
            break;
        case 7:
        case 24:
            heading -= TURN_STEP;
            break;
        case 6:
        case 25:
            if (UrlMenu.hasUrls) {
                // The track's resources go before the menu takes the screen; loadLevel brings them
                // back when handleKey returns true.
                TrackRenderer.releaseResources();
                UrlMenu.enterMenu(null, 0);
                selectKeyLabel = -1;
                state = STATE_MENU;
                return;
            }
        }
        // Runs every frame, with or without a key, and also when 6 or 25 finds no links.
        placeView();
    }

    protected void paint(Graphics g)
    {
        screen = g;
        if (state == STATE_MENU) {
            UrlMenu.paint(g);
        } else if (state == STATE_TRACK) {
            Graphics3D g3d = Graphics3D.getInstance();
            // The background is drawn in 2D before the 3D target is bound, or as sprites after the
            // camera is set.
            if (!Options.spriteBackgrounds) {
                TrackRenderer.renderBackground(g, g3d, heading, 0, false);
            }
            g3d.bindTarget(g);
            g3d.setViewport(0, viewportY, screenWidth, viewportHeight);
            g3d.setCamera(camera, cameraTransform);
            if (Options.spriteBackgrounds) {
                TrackRenderer.renderBackground(g, g3d, heading, 0, true);
            }
            TrackRenderer.renderScene(g3d, 0);
            TrackRenderer.renderScene(g3d, 1);
            // The target is released before the soft keys are drawn in 2D on g.
            g3d.releaseTarget();
            drawSoftKeys();
        } else {
            drawLoadingBar(LOADING_STEPS, true, true);
        }
    }

    void showLoading(int step)
    {
        // serviceRepaints waits for the paint, so the bar shows while this thread goes on loading.
        loadingProgress = step;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws loadingProgress of max as a bar near the bottom of the screen, on a cleared screen
     * with clear, and in a frame with outline.
     */
    static void drawLoadingBar(int max, boolean clear, boolean outline)
    {
        int width = screenWidth - 40;
        int y = screenHeight - 30;
        if (clear) {
            screen.setColor(0);
            screen.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (outline) {
            screen.setColor(0xFFFFFF);
            // The frame sits 2 pixels outside the 6-pixel bar, leaving a 1-pixel gap.
            screen.drawRect(18, y - 2, width + 3, 9);
        }
        screen.setColor(0x404040);
        screen.fillRect(20, y, width, 6);
        screen.setColor(0xFFCC00);
        // Progress 4 of 8 fills half the bar.
        screen.fillRect(20, y, width * loadingProgress / max, 6);
    }

    /**
     * Draws the labels of the soft keys, select on the left and back on the right, in mainFont.
     */
    static void drawSoftKeys()
    {
        if (selectKeyLabel >= 0) {
            mainFont.drawString(screen, selectKeyLabel, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (backKeyLabel >= 0) {
            mainFont.drawString(screen, backKeyLabel, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * The texts, in id order, each ended by a 0 byte, in entry 0 of /text.
     */
    static void loadTexts()
    {
        ResourceArchive.open("/text", true);
        byte[] data = ResourceArchive.readEntry(0, false);
        ResourceArchive.close();
        // One text per 0 byte; bytes after the last 0 are dropped. A text's id is its place in the
        // entry.
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                count++;
            }
        }
        texts = new String[count];
        for (int i = 0, start = 0, id = 0; i < data.length; i++) {
            if (data[i] == 0) {
                // Decoded in the platform's default encoding.
                texts[id++] = new String(data, start, i - start);
                start = i + 1;
            }
        }
    }

    static void loadMainFont()
    {
        ResourceArchive.open("/font", true);
        // The map must be in place before prepareFont takes it.
        Background.fontMap = ResourceArchive.readEntry(6, false);
        mainFont = new Background();
        mainFont.load(ResourceArchive.readEntry(0, false), 0);
        // Every frame is cached in palette 0 on a transparent back before releaseData, since
        // paintFrame then has only the images.
        mainFont.cacheImages(0, 0, -1, -1);
        mainFont.releaseData();
        mainFont.prepareFont();
        ResourceArchive.close();
    }

    /**
     * Loads the level from /levels: its 6-byte header (sky and horizon backgrounds, road texture,
     * the sun's height on the sky and, in 16 bits, its place along the sky), then the backgrounds,
     * the track and its objects, on one blob.
     */
    void loadLevel()
    {
        state = STATE_LOADING;
        selectKeyLabel = -1;
        backKeyLabel = -1;
        showLoading(4);
        ResourceArchive.open("/levels", true);
        byte[] level = ResourceArchive.readEntry(levelId, false);
        ResourceArchive.close();
        TrackRenderer.readPos = 0;
        TrackRenderer.loadBackgrounds(level, level[0], level[1]);
        // Signed, so values 128 to 255 come out negative.
        sunOffsetY = level[3];
        // Little-endian: bytes 100 and 0 give 100.
        sunSkyX = (level[4] & 0xFF) + ((level[5] & 0xFF) << 8);
        showLoading(5);
        TrackRenderer.loadTrack(level);
        showLoading(6);
        TrackRenderer.loadObjects(level);
        showLoading(7);
        TrackRenderer.initAppearance(level[2]);
        // The car, and with it the track point and lap, outlives a reload from the menu; the
        // heading comes from the track only the first time.
        if (playerCar == null) {
            playerCar = new Car();
            heading = TrackRenderer.headings[0];
        }
        placeView();
        // The label shows only when update would open the menu.
        selectKeyLabel = UrlMenu.hasUrls ? TEXT_LINKS : -1;
        showLoading(LOADING_STEPS);
        // Set last, so paint draws the track only once everything is loaded.
        state = STATE_TRACK;
    }

    /**
     * Places the view at the player's track point and sets the camera there, at the road's middle,
     * looking along the heading.
     */
    static void placeView()
    {
        heading = FixedMath.normalizeSigned(heading);
        TrackRenderer.setPosition(playerCar.trackPoint);
        playerCar.section = TrackRenderer.currentSection;
        TrackRenderer.setHeading(heading);
        TrackRenderer.updateSection();
        int p = playerCar.trackPoint;
        cameraX = TrackRenderer.interpolateX(4, p);
        cameraY = TrackRenderer.interpolateY(4, p);
        cameraZ = TrackRenderer.interpolateZ(4, p) + EYE_HEIGHT;
        int c = FixedMath.cos(heading);
        int s = FixedMath.sin(heading);
        // the view direction, the up axis and the sideways axis to the screen's right
        cameraRightX = c;
        cameraRightY = s;
        cameraRightZ = 0;
        cameraUpX = 0;
        cameraUpY = 0;
        cameraUpZ = 4096;
        cameraForwardX = s;
        cameraForwardY = -c;
        cameraForwardZ = 0;
        // The camera's own axes: x to the right (a quarter turn right of the heading), y up (its
        // z turned up a quarter turn about x) and z backwards.
        AffineMatrix m = FixedMath.matrixState;
        m.setTranslation(0, 0, 0);
        m.rotateZ(heading - 1024);
        m.rotateX(1024);
        FixedMath.toTransform(cameraTransform, cameraX, cameraY, cameraZ);
    }

    static boolean openPack(String name, boolean loadData) { return ResourceArchive.open(name, loadData); }
    static byte[] readPackData(int index, boolean unused) { return ResourceArchive.readEntry(index, unused); }
    static void closePack() { ResourceArchive.close(); }
    static boolean openArchive(String name, boolean loadData) { return ResourceArchive.open(name, loadData); }
    static byte[] readArchiveEntry(int index, boolean unused) { return ResourceArchive.readEntry(index, unused); }
    static void flushArchive() { ResourceArchive.endRead(); }
    static void closeArchive() { ResourceArchive.close(); }

    /**
     * Reads the whole resource into resourceBuffer.
     */
    static void loadResource(String name)
    {
        // Any failure is swallowed; the buffer keeps what was read before it.
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            // Reading stops at the stream's end or when the buffer is full, since read is then
            // asked for 0 bytes and returns 0; a longer resource is cut off there.
            for (int n = 0, read; (read = in.read(resourceBuffer, n, resourceBuffer.length - n)) > 0; n += read) {
            }
            in.close();
        } catch (Exception e) {
        }
    }
}
