/*
 * Runs a top-down racing game on a full-screen canvas. A game thread ticks at most once every 56
 * ms, snapshots the key state and forces a repaint, so all game logic runs inside paint. paint
 * dispatches on screenState to the splash, the menus, the race, or a short chain of loading states
 * that frees one image set and loads another across several frames. Each menu screen, picked by
 * menuState, draws and handles input in the same pass and shares a scrolling button row whose
 * settled state gates confirms. During a race updateCar moves the car in 1/256-pixel fixed point,
 * applies contacts reported by TileMap, spawns particles and detects the finish or a wreck. Career
 * state, options and high scores live in three record stores, images and text come from resource
 * blocks that each start with a five-digit length, and starting or continuing a career first needs
 * an activation count kept by SmsFeeCanvas.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One instance, held in the static field instance, serves as the display's canvas. All game state
 * lives in public fields that the paint methods read and change in place between frames.
 */
public final class RacingCanvas extends FullCanvas implements Runnable {
    /**
     * Stops the sounds, pauses any race and drops held keys, so no key stays logically pressed
     * when the canvas comes back. In the splash and menu-loading states (0, 20, 21, 22) it also
     * sets soundMuted, so the next playSound call is skipped once.
     */
    public final void hideNotify() {
        if (screenState == 0 || screenState == 20 || screenState == 21 || screenState == 22) {
            soundMuted = true;
        }
        stopSounds();
        paused = true;
        clearKeys();
    }

    /**
     * Fixed layout size in pixels; the camera, menu strip and HUD positions are all derived from
     * these two values or from constants that assume them.
     */
    public int screenWidth = 240;
    public int screenHeight = 320;
    public boolean soundEnabled = true;// 系统默认声音开关状态
    public int nameCursor = 0;
    /**
     * Sum of raceTicks over the rounds won with the current tier's car in this career. It is saved
     * with the game, and commitScore compares it against the high-score tables.
     */
    public long totalTime = 0L;
    public boolean paused = false;
    public TileMap track = null;
    /**
     * Block indexes in FE.dat of the splash images, shown in this order; introFrame walks through
     * them.
     */
    public byte[] imageIndexes = { 0, 7 };
    public Image[] introImages;
    public byte introFrame = 0;
    /**
     * Per-split race ticks, -1 until that split is reached; the HUD only colours splits that are
     * set.
     */
    public long[] lapTimes = null;
    /**
     * Target ticks per split from TXT.dat, lowered by 36 for each tier above 1. A split counts as
     * ahead when its time is strictly below its limit.
     */
    public long[] lapLimits = null;
    public String[] rankNames = null;
    public long[] rankTimes = null;
    /**
     * -1 means focus is on the bottom button row; any other value is the focused row in the upper
     * part of the current screen, whose meaning depends on that screen.
     */
    public int selectedItem = -1;
    public int tier = 1; // 比赛次序，默认为第一次比赛
    /**
     * 1-based number of the next round to race with the tier's car. Stage select opens on
     * menuCursor unlockedRound - 1, and 6 means all five rounds are done.
     */
    public int unlockedRound = 1; // 第1轮赛事
    public Random random = new Random();
    public boolean showHud = true;
    /**
     * Index 0 holds tick.wav, played on cursor moves, and index 1 holds check.wav, played on
     * confirms and screen changes.
     */
    public Sound[] sounds = null;

    /**
     * Created when the class loads, so the constructor's config read, intro images, sounds and
     * options all load at that moment.
     */
    public static RacingCanvas instance = new RacingCanvas();

    /**
     * Each call starts a new thread running run, which loops while gameThread is non-null. Setting
     * the field to null ends the loop, and showCanvas and onDialogResult call this again to
     * resume.
     */
    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public volatile Thread gameThread = null;
    /**
     * Indexed [stat][car], with stat 0 steering, 1 gearbox and 2 top speed as updateCar reads
     * them. Each level is 0 to 10, and paintUpgrades keeps the three stats of one car at a total
     * of 10 or less.
     */
    public int[][] upgradeLevels = new int[3][3];
    /**
     * Fixed pool; an entry with life 0 is free.
     */
    public IntBlock[] particles = new IntBlock[24];
    /**
     * Position fields are in 1/256 pixel; direction runs 0 to 255 for a full turn.
     */
    public CarState car;
    /**
     * Set to 1 in a frame where the track slowed the car, which suppresses particle spawning for
     * that frame.
     */
    public int bounced = 0;
    /**
     * Gear limits in whole speed units. updateCar picks the first gear whose limit speed >> 8 is
     * below; for example speed 60 << 8 is not below 30 or 50 but is below 65, so the gear is 3.
     */
    public int[] gearSpeeds = { 30, 50, 65, 80, 100, 130 };// 定义各档位速度的上限
    /**
     * Percent factor per gear used by paintHud to turn speed into rpm. In gear 3 at speed 60 the
     * rpm is 4 * 60 * 40 / 100 + 20 = 116.
     */
    public byte[] gearScales = { 100, 60, 40, 35, 30, 25 };
    /**
     * Code of the most recent key press; any press sets it non-zero, which ends the splash.
     */
    public int lastKey = 0;
    /**
     * Counts game ticks. It is reset by the splash on each image change and by initRaceState, and
     * its low bits pace turning, particle spawning and the tick counter.
     */
    public int frameCount = 0;
    public int tickCount = 0;
    public int raceState = 0; // 比赛总体状态 0为正常状态，1为比赛结束状态，2为无法继续比赛状态
    /**
     * Race time in ticks, advanced once per updateCar while raceState is 0. The displays divide by
     * 18 to get seconds.
     */
    public int raceTicks = 0;
    public long fps = 0L;
    /**
     * Top-left of the visible track area in pixels, clamped by updateCamera to the map.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    public String playerName = "PLAYER";

    public Image[] menuImages;
    public Image fontImage;
    public Image carImage;
    public Image[] effectImages;
    public Image[] hudImages;
    public Image warningImage;
    public Image splitsImage;
    /**
     * Top-level screen: 0 splash, 1 menus, 2 race. 20 to 22 load the menu images, 12 to 15 load a
     * race and 25 to 27 return from a race to the menus. The stepped states let one paint show the
     * loading text before a later paint does the slow loading.
     */
    public int screenState = 0;
    public int menuCursor = 0;
    /**
     * Number of buttons in the current bottom row. Each screen sets it before paintMenuRow, and
     * updateMenuNavigation wraps menuCursor with it.
     */
    public int menuItemCount = 4;
    /**
     * Which menu screen paintByMenuState draws. During a race, -1 marks that the end-of-race
     * banner has already been shown for one frame.
     */
    public int menuState = 0;
    public int idleTicks = 0;
    /**
     * Current horizontal scroll of the button row in pixels, eased each frame toward the offset of
     * the selected button.
     */
    public int swayOffset = 0;
    /**
     * Each id indexes both buttonLabels and buttonWidths. Here cursor 0 is id 2 (new game), cursor
     * 1 is id 0 (continue) and cursor 6 is id 4 (exit), matching the branches in paintMainMenu.
     */
    public final byte mainMenuIds[] = { 2, 0, 22, 11, 3, 21, 4 };
    public final byte carMenuIds[] = { 6, 5, 4 };
    public final byte stageMenuIds[] = { 7, 8, 9, 10, 17, 18 };

    public final byte upgradeMenuIds[] = { 6, 12, 4 };
    public final byte pauseMenuIds[] = { 0, 4, 13 };
    public final byte promptIds[] = { 20, 19 };
    /**
     * Repair, next stage, race again and exit; paintResults handles cursor positions 0 to 3 in
     * that order.
     */
    public final byte resultMenuIds[] = { 15, 6, 14, 4 }; // 比赛结束后的菜单
    /**
     * Race again and exit, offered after a loss with the tier's car.
     */
    public final byte resultAltIds[] = { 14, 4 };
    public final byte resultOnlyIds[] = { 18 };
    public final byte backIds[] = { 18 };
    public final byte nameEntryIds[] = { 16 };
    public final byte optionIds[] = { 18 };
    public final byte repairMenuIds[] = { 18, 4 };
    public int selectedCar = 0;
    public int loadedTrack = 0;
    /**
     * Per-track indexes into weatherLabels: trackWeather picks 0 to 2 and trackSurfaces picks 3 or
     * 4. Both are indexed by the track's menuCursor on stage select.
     */
    public final byte trackWeather[] = { 1, 1, 0, 0, 2 };
    public final byte trackSurfaces[] = { 3, 4, 3, 4, 3 };
    /**
     * Width of one full copy of the button row: 25 plus the widths of its buttons, recomputed by
     * every paintMenuRow call.
     */
    public int menuSpacing = 25;
    /**
     * Which of the four drawn copies of the row carries the highlight, 1 + swayDirection. It is
     * set to -1 or 1 when the cursor wraps, so the highlight follows the copy being scrolled in,
     * and goes back to 0 once the row settles.
     */
    public int swayDirection = 0;
    /**
     * Button drawn in the highlight colour, or -1 while focus is in the upper rows.
     */
    public int highlightedItem = 0;
    // 菜单行是否已停稳，为 1 时才接受确认和左右切换
    public int lastMenuResult = 0;
    /**
     * keyPressed and keyReleased write only this object; the game thread copies it once per tick
     * so a frame sees one stable key state.
     */
    public KeyState rawKeys = new KeyState();// 从底层得到的按键状态值，只要放开手指就会被取消
    /**
     * Held keys for this tick, which updateCar reads for continuous steering and throttle.
     */
    public KeyState steerKeys = new KeyState();
    /**
     * steerKeys from the previous tick, kept so edges can be found.
     */
    public KeyState prevKeys = new KeyState();
    /**
     * Rebuilt each tick by edgesFrom from steerKeys and prevKeys. Menus read it, and a few screens
     * clear its flags after use.
     */
    public KeyState inputKeys = new KeyState();
    public SmsFeeCanvas activationForm;
    /**
     * When true, the next playSound call plays nothing; playSound clears the flag on every call.
     */
    public boolean soundMuted = false;

    public RacingCanvas() {

        // Sets key and value, which the activation form setup and the main menu read.
        loadIndexConfig();// 这一方法一定要放在激活短息界面之前
        activationForm = SmsFeeCanvas.create(screenWidth, screenHeight, -6,
                -7, false, Midlet.display);
        activationForm.listener = this;
        // key comes from loadIndexConfig and stays null if that read failed.
        activationForm.smsAddress = key;
        loadIntroImages();
    }

    // 资源文件中每个数据块前有 5 位数字表示块长度
    private void readResourceBlock(String resourcePath, byte[] buffer, int blockIndex) {
        byte[] byteBuffer = new byte[5];
        try {
            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
            for (int i = 0; i < blockIndex; i++) {
                inputStream.read(byteBuffer);
                inputStream.skip(Integer.parseInt(new String(byteBuffer)));
            }
            inputStream.read(byteBuffer);
            Integer.parseInt(new String(byteBuffer));
            inputStream.read(buffer, 0, buffer.length);
            inputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Walks the same length-prefixed layout as readResourceBlock, but reads exactly the target
     * block's length before decoding it as an image. On any failure the passed-in image is
     * returned, so the field keeps its previous value.
     */
    private Image loadResourceImage(String resourcePath, Image existingImage, int imageIndex) {
        byte[] byteBuffer = new byte[5];
        try {
            // DataInputStream.readFully blocks until the whole array is filled, so the five header
            // digits and the image bytes are never read short.
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            // 此处用于跳过指定长度的字节数据，
            // i为数据的所在位置
            for (int i = 0; i < imageIndex; i++) {
                inputStream.readFully(byteBuffer);
                inputStream.skip(Integer.parseInt(new String(byteBuffer)));
            }
            inputStream.readFully(byteBuffer);
            int imageLength = Integer.parseInt(new String(byteBuffer));
            byte[] imageBuffer = new byte[imageLength];
            inputStream.readFully(imageBuffer);
            existingImage = Image.createImage(imageBuffer, 0, imageLength);
            inputStream.close();
            return existingImage;
        } catch (Exception ex) {
        }
        return existingImage;
    }

    /**
     * Loads what the splash needs and sets up state used across the whole run: the bitmap font,
     * the intro images, default car values, the particle pool, the sounds and the saved options.
     */
    private void loadIntroImages() {
        fontImage = loadResourceImage("/FE.dat", fontImage, 8);
        introImages = new Image[imageIndexes.length];
        for (int i = 0; i < imageIndexes.length; i++) {
            introImages[i] = loadResourceImage("/FE.dat", introImages[i],
                    imageIndexes[i]);
        }
        // Positions are in 1/256 pixel, so 30720 is pixel 120 and 514560 is pixel 2010.
        // initRaceState replaces them with the track's start box before any race.
        car = new CarState();
        car.posX = 30720;// 起始点X的坐标位置
        car.posY = 514560;// 起始点Y的坐标位置
        car.direction = 0; // 汽车朝向
        car.speed = 0; // 当前汽车速度
        car.velX = 0; // X轴速度
        car.velY = 0;
        car.gear = 1; // 齿轮档位
        car.rpm = 0;
        // Creates the fixed pool once; later code only resets life, and life 0 marks a slot as
        // free.
        for (int i = 0; i < 24; i++) {
            particles[i] = new IntBlock();
            particles[i].life = 0;
        }
        loadSounds();
        // Reads soundEnabled from the Options store; without a stored record the default true
        // stays.
        loadOptions();
        nameCursor = 0;
        playerName = "PLAYER";
    }

    /**
     * 从 readPos 处读取一行文本，并去掉行尾的最后一个字符
     * 
     * @param text 要解析的文本
     * @return 读取到的一行，出错时返回空串
     */
    public static String readLine(String text) {
        String lineBuffer = "";
        try {
            int offset = readPos;
            while (true) {
                char nextChar = text.charAt(offset);
                if (nextChar == '\n') {
                    readPos = offset + 1;
                    return lineBuffer.substring(0, lineBuffer.length() - 1);
                }
                lineBuffer += nextChar;
                offset++;
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * A new career zeroes damage, tier, round, upgrades, car choice and total time. Otherwise
     * loadGame fills them from the save. car.damage is reallocated either way, so a failed load
     * leaves every part at 0.
     */
    private void resetGameState(boolean newCareer) {
        if (newCareer) {
            car.damage = new int[6];
            for (int i = 0; i < 6; i++)
                car.damage[i] = 0;
            tier = 1;
            unlockedRound = 1;
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++)
                    upgradeLevels[i][j] = 0;
            selectedCar = 0;
            nameCursor = 0;
            totalTime = 0L;
        } else {
            car.damage = new int[6];
            loadGame();
        }
    }

    /**
     * Drops the splash images before the menu images load, to free their memory.
     */
    private void releaseIntroImages() {
        for (int i = 0; i < imageIndexes.length; i++)
            introImages[i] = null;
        introImages = null;
    }

    /**
     * Fills the slots that the menu screens index: 0 header art, 1 to 6 track pictures and back, 7
     * road tile, 8 to 10 cars, 11 to 15 track details, 16 to 19 bar marks, 20 to 23 arrow pairs,
     * 24 bar frame and 25 main-menu art. It then opens name entry when no save exists, otherwise
     * the main menu.
     */
    private void loadMenuImages() {
        menuImages = new Image[26];
        menuImages[0] = loadResourceImage("/FE.dat", menuImages[0], 22);
        menuImages[7] = loadResourceImage("/FE.dat", menuImages[7], 6);
        menuImages[9] = loadResourceImage("/FE.dat", menuImages[9], 28);
        menuImages[10] = loadResourceImage("/FE.dat", menuImages[10], 2);
        menuImages[8] = loadResourceImage("/FE.dat", menuImages[8], 13);
        menuImages[16] = loadResourceImage("/FE.dat", menuImages[16], 11);
        menuImages[19] = loadResourceImage("/FE.dat", menuImages[19], 12);
        menuImages[17] = loadResourceImage("/FE.dat", menuImages[17], 5);
        menuImages[18] = loadResourceImage("/FE.dat", menuImages[18], 15);

        menuImages[20] = loadResourceImage("/FE.dat", menuImages[20], 3);
        menuImages[21] = loadResourceImage("/FE.dat", menuImages[21], 4);
        menuImages[22] = loadResourceImage("/FE.dat", menuImages[22], 9);
        menuImages[23] = loadResourceImage("/FE.dat", menuImages[23], 10);
        menuImages[24] = loadResourceImage("/FE.dat", menuImages[24], 1);
        menuImages[25] = loadResourceImage("/FE.dat", menuImages[25], 29);
        for (int i = 0; i < 5; i++) {
            menuImages[1 + i] = loadResourceImage("/FE.dat", menuImages[1 + i], i + 16);
            menuImages[11 + i] = loadResourceImage("/FE.dat", menuImages[11 + i], i + 23);
        }
        menuImages[6] = loadResourceImage("/FE.dat", menuImages[6], 14);
        if (!hasSaveGame()) {
            setMenuState(9);
        } else {
            setMenuState(0);
        }
        // Puts focus back on the button row.
        selectedItem = -1;
    }

    private void releaseMenuImages() {
        for (int i = 0; i < 26; i++) {
            menuImages[i] = null;
        }
        menuImages = null;
    }

    /**
     * selectedCar picks the car and menuCursor the track. loadedTrack keeps the track, because
     * the pause menu reuses menuCursor and the results screen checks which track was raced.
     */
    private void loadRaceImages() {
        if (selectedCar == 0)
            carImage = loadResourceImage("/Game.dat", carImage, 2);
        else if (selectedCar == 1)
            carImage = loadResourceImage("/Game.dat", carImage, 9);
        else if (selectedCar == 2)
            carImage = loadResourceImage("/Game.dat", carImage, 0);
        effectImages = new Image[4];
        effectImages[0] = loadResourceImage("/Game.dat", effectImages[0], 1);
        effectImages[1] = loadResourceImage("/Game.dat", effectImages[1], 8);
        effectImages[2] = loadResourceImage("/Game.dat", effectImages[2], 6);
        effectImages[3] = loadResourceImage("/Game.dat", effectImages[3], 4);
        hudImages = new Image[8];
        hudImages[0] = loadResourceImage("/HUD.dat", hudImages[0], 8);
        hudImages[1] = loadResourceImage("/HUD.dat", hudImages[1], 7);
        hudImages[2] = loadResourceImage("/HUD.dat", hudImages[2], 0);
        hudImages[3] = loadResourceImage("/HUD.dat", hudImages[3], 1);
        hudImages[4] = loadResourceImage("/HUD.dat", hudImages[4], 2);
        hudImages[5] = loadResourceImage("/HUD.dat", hudImages[5], 3);
        hudImages[6] = loadResourceImage("/HUD.dat", hudImages[6], 4);
        hudImages[7] = loadResourceImage("/HUD.dat", hudImages[7], 5);
        warningImage = loadResourceImage("/HUD.dat", warningImage, 6);
        splitsImage = loadResourceImage("/HUD.dat", splitsImage, 9);
        // menuCursor still holds the track picked on stage select when this runs.
        track = new TileMap(screenWidth, screenHeight, menuCursor);
        loadedTrack = menuCursor;
        // initRaceState needs track for the start box and loadedTrack for the record block, so it
        // must follow both lines above. backupDamage records the damage the car starts with for
        // restarts and rematches, and saveGame then writes the career state.
        initRaceState();
        backupDamage();
        saveGame();
    }

    /**
     * Restarts from the pause menu: race state and records are reset, the car gets back the damage
     * it started with, and the track drops its cached state.
     */
    private void restartRace() {
        initRaceState();
        restoreDamage();
        track.clearCache();
    }

    /**
     * Resets the car to the centre of the track's start box and clears camera, particles, repair
     * choices and the record marker. It sets a repair budget of 30 points, then reads this track's
     * five record times and three split limits from TXT.dat, adjusted for the tier.
     */
    private void initRaceState() {

        frameCount = 0;
        raceState = 0; // 此状态一共有三种情况 0为正常状态，1为比赛结束状态，2为无法继续比赛状态
        raceTicks = 0;
        // The start point is the centre of the box startLeft..startBottom, converted to
        // 1/256-pixel units.
        car.posX = ((track.startRight + track.startLeft) / 2) << 8; // 获得初始比赛的起始位置
        car.posY = ((track.startBottom + track.startTop) / 2) << 8; // 获得初始比赛的起始位置
        car.direction = 0;
        car.speed = 0;
        car.velX = 0;
        car.velY = 0;
        car.gear = 1;
        car.rpm = 0;
        car.spinTicks = 0;
        car.spinStep = 0;
        paused = false;
        // The camera starts on the car's pixel position; updateCamera applies the offset and map
        // clamping on the first race tick.
        cameraX = car.posX >> 8;
        cameraY = car.posY >> 8;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        // -1 means no new record in this race yet.
        highlightedRank = -1;
        // Repair budget for the visit to the repair screen after this race.
        points = 30;
        repairFlags = new int[6];
        for (int t = 0; t < 6; t++) {
            repairFlags[t] = 0;
        }
        for (int t = 0; t < 24; t++) {
            particles[t].life = 0;
        }
        String recordText = "";
        readPos = 0;
        try {
            // Block loadedTrack of TXT.dat holds this track's five name/time line pairs and three
            // lap limits. The 91 bytes read can run past the block, so '^' marks where the text
            // ends.
            textBuffer = new byte[91];
            readResourceBlock("/TXT.dat", textBuffer, loadedTrack);
            int i = 0;
            while (i < textBuffer.length) {
                // 94 is '^', the end marker of the text in the block.
                if (textBuffer[i] == 94)
                    break;
                recordText += (char) textBuffer[i];
                i++;
            }
            textBuffer = null;
        } catch (Exception ex) {
        }

        rankNames = new String[5];
        rankTimes = new long[5];
        for (int i = 0; i < 5; i++) {
            rankNames[i] = readLine(recordText);
            // Records get harder by 72 ticks per tier above 1: a stored 1500 becomes 1428 in tier
            // 2 and 1356 in tier 3.
            rankTimes[i] = Long.parseLong(readLine(recordText)) - 72 * (tier - 1);
        }

        lapLimits = new long[3];
        lapTimes = new long[3];
        for (int i = 0; i < 3; i++) {
            lapTimes[i] = -1;
            // Split limits shrink by 36 ticks per tier above 1, half the record adjustment.
            lapLimits[i] = Long.parseLong(readLine(recordText)) - 36 * (tier - 1);
        }
    }

    /**
     * Frees the race images and the track data before the menu images are loaded again.
     */
    private void releaseRaceImages() {
        track.release();
        carImage = null;
        for (int i = 0; i < 3; i++) {
            effectImages[i] = null;
        }
        for (int i = 0; i < 8; i++) {
            hudImages[i] = null;
        }
        splitsImage = null;
        hudImages = null;
        warningImage = null;
        effectImages = null;
    }

    private void paintTrack(Graphics g, int offsetX, int offsetY) {
        track.draw(g, offsetX, offsetY);
    }

    /**
     * A frame runs only after more than 55 ms, so at most about 18 frames a second. Between frames
     * the thread yields instead of sleeping.
     */
    public final void run() {
        long lastTimestamp = 0L;
        while (gameThread != null) {
            long currentTimestamp = System.currentTimeMillis();
            if (currentTimestamp - lastTimestamp > 55L) {
                if (currentTimestamp - lastTimestamp != 0L) {
                    fps = 1000L / (currentTimestamp - lastTimestamp);
                }
                // Order matters: prevKeys must take the old snapshot before steerKeys is
                // overwritten, or no edges would be found.
                steerKeys.copyTo(prevKeys);
                rawKeys.copyTo(steerKeys);
                inputKeys.edgesFrom(steerKeys, prevKeys);
                lastTimestamp = currentTimestamp;
                repaint();
                // serviceRepaints returns only after the pending paint has run, so game logic in
                // paint never overlaps the next key snapshot.
                serviceRepaints();
                frameCount++;
            } else {
                Thread.yield();
            }
        }
    }

    /**
     * Each call handles one state. The loading chains advance one state per frame so a plain
     * loading screen is on display before the slow image loading in a later frame.
     */
    public final void paint(Graphics g) {
        if (screenState == 0) {
            paintSplash(g);
            return;
        } else if (screenState == 1) {
            paintByMenuState(g);
            return;
        } else if (screenState == 2) {
            paintRace(g);
            return;
        } else if (screenState == 12) {
            // Stops sounds and frees the menu images; the next frame draws the loading text.
            stopSounds();
            screenState = 13;
            releaseMenuImages();
            return;
        } else if (screenState == 13) {
            paintLoading(g);
            screenState = 14;
            return;
        } else if (screenState == 14) {
            screenState = 15;
            return;
        } else if (screenState == 15) {
            // Loads the race images and TileMap for the chosen track, then the next frame draws
            // the race.
            loadRaceImages();
            screenState = 2;
            return;
        } else if (screenState == 20) {
            paintLoading(g);
            screenState = 21;
            return;
        } else if (screenState == 21) {
            screenState = 22;
            return;
        } else if (screenState == 22) {
            // Replaces the splash images with the menu images and enters the menus.
            releaseIntroImages();
            loadMenuImages();
            screenState = 1;
            return;
        } else if (screenState == 25) {
            paintLoading(g);
            screenState = 26;
            return;
        } else if (screenState == 26) {
            screenState = 27;
            return;
        } else if (screenState == 27) {
            // Leaves a race from the pause menu: the race images are freed and the menu screen
            // chosen by loadMenuImages opens.
            releaseRaceImages();
            loadMenuImages();
            screenState = 1;
        }
    }

    /**
     * Maps device key codes to flags in rawKeys: -1 to -4 are the directions, -5 fire, -6 and -7
     * the soft keys, -10 send, and the character codes the keypad digits, '*' and '#'. Unknown
     * codes change nothing but still set lastKey.
     */
    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        switch (keyCode) {
        case -1:
            rawKeys.up = true;
            return;
        case -2:
            rawKeys.down = true;
            return;
        case -3:
            rawKeys.left = true;
            return;
        case -4:
            rawKeys.right = true;
            return;
        case 42: // '*'
            rawKeys.star = true;
            return;
        case 35: // '#'
            rawKeys.pound = true;
            return;
        case 49: // '1'
            rawKeys.num1 = true;
            return;
        case 50: // '2'
            rawKeys.num2 = true;
            return;
        case 51: // '3'
            rawKeys.num3 = true;
            return;
        case 52: // '4'
            rawKeys.num4 = true;
            return;
        case 53: // '5'
            rawKeys.num5 = true;
            return;
        case -5:
            rawKeys.fire = true;
            return;
        case -10:
            rawKeys.send = true;
            return;
        case -6:
            rawKeys.softLeft = true;
            return;
        case -7:
            rawKeys.softRight = true;
            return;
        case 54: // '6'
            rawKeys.num6 = true;
            return;
        case 55: // '7'
            rawKeys.num7 = true;
            return;
        case 56: // '8'
            rawKeys.num8 = true;
            return;
        case 57: // '9'
            rawKeys.num9 = true;
            return;
        case 48: // '0'
            rawKeys.num0 = true;
            return;
        default:
            return;
        }
    }

    /**
     * Mirrors keyPressed, clearing the same flags; it does not touch lastKey.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
        case -1:
            rawKeys.up = false;
            return;
        case -2:
            rawKeys.down = false;
            return;
        case -3:
            rawKeys.left = false;
            return;
        case -4:
            rawKeys.right = false;
            return;
        case 42: // '*'
            rawKeys.star = false;
            return;
        case 35: // '#'
            rawKeys.pound = false;
            return;
        case 49: // '1'
            rawKeys.num1 = false;
            return;
        case 50: // '2'
            rawKeys.num2 = false;
            return;
        case 51: // '3'
            rawKeys.num3 = false;
            return;
        case 52: // '4'
            rawKeys.num4 = false;
            return;
        case 53: // '5'
            rawKeys.num5 = false;
            return;
        case -5:
            rawKeys.fire = false;
            return;
        case -10:
            rawKeys.send = false;
            return;
        case -6:
            rawKeys.softLeft = false;
            return;
        case -7:
            rawKeys.softRight = false;
            return;
        case 54: // '6'
            rawKeys.num6 = false;
            return;
        case 55: // '7'
            rawKeys.num7 = false;
            return;
        case 56: // '8'
            rawKeys.num8 = false;
            return;
        case 57: // '9'
            rawKeys.num9 = false;
            return;
        case 48: // '0'
            rawKeys.num0 = false;
            return;
        default:
            return;
        }
    }

    /**
     * Clears every raw flag, so the next snapshot sees all keys up.
     */
    private void clearKeys() {
        rawKeys.up = rawKeys.down = rawKeys.left = rawKeys.right = false;
        rawKeys.fire = rawKeys.send = rawKeys.softLeft = rawKeys.softRight = false;
        rawKeys.num1 = rawKeys.num2 = rawKeys.num3 = rawKeys.num4 = rawKeys.num5 = false;
        rawKeys.num6 = rawKeys.num7 = rawKeys.num8 = rawKeys.num9 = rawKeys.num0 = rawKeys.star = rawKeys.pound = false;
    }

    /**
     * Draws text from an 8x8 bitmap font laid out in one row: digits are glyphs 0 to 9, 'A' to 'Z'
     * are 10 to 35, and ", . / : ; ( ) - + @" are 36 to 45. For example 'C' is 67, giving glyph 67
     * - 65 + 10 = 12 at source x 96.
     */
    private void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int charIndex = text.charAt(i);
            if (charIndex > 64 && charIndex <= 90) {
                charIndex = charIndex - 65 + 10;
            } else {
                if (charIndex == 32)
                    ;
                else if (charIndex >= 48 && charIndex < 58) {
                    charIndex -= 48;
                } else if ((char) charIndex == ',') {
                    charIndex = 36;
                } else if ((char) charIndex == '.') {
                    charIndex = 37;
                } else if ((char) charIndex == '/') {
                    charIndex = 38;
                } else if ((char) charIndex == ':') {
                    charIndex = 39;
                } else if ((char) charIndex == ';') {
                    charIndex = 40;
                } else if ((char) charIndex == '(') {
                    charIndex = 41;
                } else if ((char) charIndex == ')') {
                    charIndex = 42;
                } else if ((char) charIndex == '-') {
                    charIndex = 43;
                } else if ((char) charIndex == '+') {
                    charIndex = 44;
                } else if ((char) charIndex == '@') {
                    charIndex = 45;
                }
            }
            // Spaces are skipped but still advance the pen 8 pixels.
            if (text.charAt(i) != ' ') {
                drawSprite(g, fontImage, x, y, 8, 8, charIndex << 3, 0, 0);
            }
            x += 8;
        }
    }

    /**
     * Draws one width x height cell of a sprite sheet by clipping to the destination and drawing
     * the whole image shifted so the cell lands there. Bit 1 of transformFlags flips horizontally
     * and bit 2 vertically. The clip is left set to the cell, so callers reset it.
     */
    private static void drawSprite(Graphics g, Image image, int destX, int destY,
            int width, int height, int srcX, int srcY, int transformFlags) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int transformMask = 0;
        int adjustedSrcX = srcX;
        int adjustedSrcY = srcY;
        if ((transformFlags & 1) == 1) {
            transformMask = DirectGraphics.FLIP_HORIZONTAL;
            // After a flip the cell sits mirrored in the image: in a 96-wide sheet, a 24-wide cell
            // at x 24 is found at 96 - 24 - 24 = 48.
            adjustedSrcX = image.getWidth() - srcX - width;
        }
        if ((transformFlags & 2) == 2) {
            transformMask |= DirectGraphics.FLIP_VERTICAL;
            adjustedSrcY = image.getHeight() - srcY - height;
        }
        g.setClip(destX, destY, width, height);
        if (transformMask != 0) {
            directGraphics.drawImage(image, destX - adjustedSrcX, destY
                    - adjustedSrcY, 20, transformMask);
        } else {
            g.drawImage(image, destX - adjustedSrcX, destY - adjustedSrcY, 20);
        }
    }

    /**
     * Shows each intro image centred at (88, 104) for about 26 frames. It leaves for the
     * menu-loading chain on any key press or after the last image.
     */
    private void paintSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(introImages[introFrame],
                88 - introImages[introFrame].getWidth() / 2,
                104 - introImages[introFrame].getHeight() / 2, 20);
        // introPhase is 1 only until the first image changes. Meanwhile a white bar is filled from
        // progressBarX to the right edge, its left edge moving 6 pixels a frame.
        if (introPhase == 1) {
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            g.fillRect(progressBarX, screenHeight - 35, screenWidth
                    - progressBarX, 15);
            progressBarX += 6;
        }
        if (frameCount > 25) {
            frameCount = 0;
            introFrame++;
            introPhase = 0;
        }

        // The check runs after the increment in the same call, so the splash is never drawn with
        // introFrame past the last image.
        if (lastKey != 0 || introFrame > imageIndexes.length - 1) { // 按任意键跳
            screenState = 20;
        }

    }

    /**
     * Draws the bottom menu strip and returns 1 once it has settled on menuCursor. buttonWidths,
     * indexed by button id, gives each label's width in pixels. The strip is drawn four times, one
     * menuSpacing apart, so it keeps filling the row as it wraps.
     */
    private int paintMenuRow(Graphics g, byte[] menuOptions) {
        int offset = 0;
        boolean isSelected = false;
        menuSpacing = 25;
        for (int i = 0; i < menuItemCount; i++) {
            // Main menu example: the seven widths add up to 378, so menuSpacing is 403.
            menuSpacing += buttonWidths[menuOptions[i]];
        }
        // Target scroll is the width of all buttons before the cursor; main-menu cursor 2 gives 63
        // + 51 = 114.
        for (int i = 0; i < menuCursor; i++) {
            offset += buttonWidths[menuOptions[i]];
        }
        int oldOffset = swayOffset;
        // Moves a quarter of the way to the target each frame. When the quarter rounds to nothing
        // it steps one pixel, so the row always arrives: from 112 toward 114, (336 + 114) >> 2 is
        // still 112, so it becomes 113.
        swayOffset = (swayOffset * 3 + offset) >> 2;
        if (oldOffset == swayOffset) {
            if (swayOffset > offset)
                swayOffset--;
            if (swayOffset < offset)
                swayOffset++;
        }
        if (swayOffset == offset) {
            // The highlight only shows while focus is on the row.
            if (selectedItem == -1) {
                highlightedItem = menuCursor;
            } else {
                highlightedItem = -1;
            }
            isSelected = true;
            swayDirection = 0;
        }
        // Starts one row-width left of the screen so the copies cover the screen at any scroll
        // value.
        int templateX = -menuSpacing;
        for (int i = 0; i < 4; i++) {
            int adjustedX = 5;
            for (int j = 0; j < menuItemCount; j++) {
                // Only the copy chosen by swayDirection shows the highlight, which keeps it on the
                // copy that is scrolling into view after a wrap.
                if (j == highlightedItem && i == (1 + swayDirection)) {
                    drawHighlightedText(g, buttonLabels[menuOptions[j]], templateX
                            + adjustedX - swayOffset - 2, screenHeight - 16 - 10, true);
                } else {
                    drawHighlightedText(g, buttonLabels[menuOptions[j]], templateX
                            + adjustedX - swayOffset - 2, screenHeight - 16 - 10, false);
                }
                adjustedX += buttonWidths[menuOptions[j]];
            }
            templateX += menuSpacing;
        }
        return isSelected ? 1 : 0;
    }

    /**
     * Cursor 0 to 4 shows a track with its surface, weather and detail art, and cursor 5 is the
     * back button. A race starts only on the round being played with the tier's car, or on any
     * round with an older car or in tier 3.
     */
    private void paintStageSelect(Graphics g) {
        int columnX = 110;
        final int labelY = 40;
        if (menuCursor < 5) {
            drawHighlightedText(g, stageLabels[menuCursor], 10, 10, true);
            g.drawImage(menuImages[1 + menuCursor], 0, 30, 20);
            drawHighlightedText(g, carSpecLabels[menuCursor + 15], 10, 40 + menuImages[1].getHeight(), true);
            drawHighlightedText(g, weatherLabels[trackSurfaces[menuCursor]], columnX, labelY + menuImages[1].getHeight(), true);
            drawHighlightedText(g, weatherLabels[trackWeather[menuCursor]], columnX, 65 + menuImages[1].getHeight(), true);
            g.drawImage(menuImages[11 + menuCursor], 10, 50 + menuImages[1].getHeight() + 15, 20);
            // Finished rounds and older cars show the done label; rounds beyond the current one
            // show locked, except in tier 3.
            if (menuCursor < unlockedRound - 1 || selectedCar < tier - 1) {
                drawHighlightedText(g, menuLabels[6], screenWidth - 50, screenHeight - 125, false);
            } else {
                if (menuCursor > unlockedRound - 1 && tier != 3) {
                    drawHighlightedText(g, menuLabels[5], screenWidth - 50, screenHeight - 125, false);
                }
            }
        } else {
            g.drawImage(menuImages[1 + menuCursor], 0, 30, 20);
        }
        paintRoadStrip(g, menuImages[0].getHeight());
        menuItemCount = 6;
        lastMenuResult = paintMenuRow(g, stageMenuIds);
        // Confirms count only once the row has settled on the cursor.
        if (lastMenuResult == 1)
        {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft || idleTicks > 450) {
                // Back saves and returns to car setup.
                if (menuCursor == 5) {
                    saveGame();
                    setMenuState(1);
                } else if (menuCursor == unlockedRound - 1 || selectedCar < tier - 1 || tier == 3) {
                    playSound(1);
                    // Starts the race-loading chain; menuCursor keeps the track for
                    // loadRaceImages.
                    screenState = 12;
                }
            }
        }
    }

    /**
     * Shows the chosen car's picture, name and four spec lines (carSpecLabels at stride 3 from
     * index 3), with up and down choosing among the three cars. Car n is locked while tier is n or
     * lower, and locked cars cannot go on to stage select or upgrades.
     */
    private void paintCarSetup(Graphics g) {
        int yIndex = 35;
        int columnX = 10;
        yIndex += menuImages[0].getHeight();
        int paintY = yIndex - 100;
        g.drawImage(menuImages[8 + selectedCar], screenWidth - 20, 120, 40);
        paintRoadStrip(g, yIndex);
        drawHighlightedText(g, carSpecLabels[selectedCar], columnX, 10, true);
        if (selectedCar + 1 > tier)
            drawHighlightedText(g, menuLabels[5], columnX, 50, false);
        drawHighlightedText(g, carSpecLabels[selectedCar + 3], screenWidth / 2, paintY - 80, false);
        drawHighlightedText(g, carSpecLabels[selectedCar + 6], screenWidth / 2, paintY - 60, false);
        drawHighlightedText(g, carSpecLabels[selectedCar + 9], screenWidth / 2, paintY - 40, false);
        drawHighlightedText(g, carSpecLabels[selectedCar + 12], screenWidth / 2, paintY - 20, false);
        if (selectedCar > 0) {
            g.drawImage(menuImages[21], 50, paintY - 100, 20);
        } else {
            g.drawImage(menuImages[23], 50, paintY - 100, 20);
        }
        drawHighlightedText(g, carSpecLabels[0], columnX, paintY - 80, selectedCar == 0);
        drawHighlightedText(g, carSpecLabels[1], columnX, paintY - 60, selectedCar == 1);
        drawHighlightedText(g, carSpecLabels[2], columnX, paintY - 40, selectedCar == 2);
        if (selectedCar < 2) {
            g.drawImage(menuImages[20], 50, yIndex - 105, 36);
        } else {
            g.drawImage(menuImages[22], 50, yIndex - 105, 36);
        }
        menuItemCount = 3;
        lastMenuResult = paintMenuRow(g, carMenuIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft || idleTicks > 450) {
                // Cursor 0 is next stage, 1 the upgrade screen and 2 exit, following carMenuIds.
                if (menuCursor == 0 && selectedCar < tier) {
                    setMenuState(2);
                } else if (menuCursor == 2) {
                    saveGame();
                    setMenuState(0);
                } else if (menuCursor == 1 && selectedCar < tier) {
                    setMenuState(3);
                }
            }
            // Up and down change the car only while the row is settled and focused, since
            // lastMenuResult gates the whole block.
            if ((inputKeys.up || inputKeys.num2) && selectedCar > 0) {
                selectedCar--;
            }
            if ((inputKeys.down || inputKeys.num8) && selectedCar < 2) {
                selectedCar++;
            }
        }
    }

    /**
     * Handles continue, new game, options, high scores, about, help and exit. Continue and new
     * game both first check the activation count, and until it is non-zero they show the
     * activation form and go no further.
     */
    private void paintMainMenu(Graphics g) {
        g.drawImage(menuImages[0], 0, 0, 20);
        g.drawImage(menuImages[25], 88, 20 + menuImages[0].getHeight() + 5, 17);
        menuItemCount = 7;
        lastMenuResult = paintMenuRow(g, mainMenuIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                // 未激活正版时先弹出短信激活界面
                if (menuCursor == 1) {
                    // A zero count shows the form with dialog id 1 and stops the game thread;
                    // onDialogResult restarts it.
                    if (SmsFeeCanvas.loadCount("zhengban") == 0) {

                        activationForm.promptText = "激活正版游戏，只需发送一条短信(只需支付一次，5元/条，不含通讯费)，感谢您的支持！";
                        activationForm.maxSendCount = 1;

                        activationForm.smsPayload = value;
                        activationForm.show(new Integer(1));

                        gameThread = null;

                        return;
                    }
                    // Continue does nothing without a save.
                    if (hasSaveGame()) {
                        resetGameState(false);
                        setMenuState(1);
                    }
                } else if (menuCursor == 0) {
                    if (SmsFeeCanvas.loadCount("zhengban") == 0) {

                        activationForm.promptText = "激活正版游戏，只需发送一条短信(只需支付一次，5元/条，不含通讯费)，感谢您的支持！";
                        activationForm.maxSendCount = 1;

                        activationForm.smsPayload = value;
                        activationForm.show(new Integer(1));

                        gameThread = null;

                        return;
                    }
                    // With an existing save, new game asks first whether to delete it.
                    if (hasSaveGame()) {
                        setMenuState(7);
                    } else {
                        resetGameState(true);
                        setMenuState(1);
                    }
                } else if (menuCursor == 6) {
                    gameThread = null;
                    Midlet.exitApp();
                } else if (menuCursor == 4) {
                    setMenuState(8);
                } else if (menuCursor == 3) {
                    // Loads the score tables that paintRankings shows and later clears.
                    loadRankings();
                    setMenuState(11);
                } else if (menuCursor == 2) {
                    setMenuState(10);
                } else if (menuCursor == 5) {
                    // Starts the text 150 pixels lower so it scrolls up into place.
                    creditsScroll = 150;
                    setMenuState(12);
                }
            }
        }
    }

    /**
     * Shows this track's five record names and times and offers a menu that depends on the result.
     * A win (highlightedRank 0) or an older car allows repair, next stage, race again and exit.
     * Winning the last track leads on to the tier screen, and a loss with the tier's car allows
     * only race again or exit.
     */
    private void paintResults(Graphics g) {
        drawHighlightedText(g, menuLabels[3], 10, 10, true);
        paintRoadStrip(g, 35 + menuImages[0].getHeight());
        for (int i = 0; i < 5; i++) {
            // The new record row is drawn in black and the other rows in the highlight colour.
            drawHighlightedText(g, rankNames[i], 15, 60 + i * 15, !(i == highlightedRank));
            // Formats ticks as mm:ss using 18 ticks per second: 1530 ticks are 85 seconds, shown
            // as "01:25".
            drawHighlightedText(g, "" + rankTimes[i] / 18L / 60L / 10L % 10L
                    + rankTimes[i] / 18L / 60L % 10L + ":"
                    + rankTimes[i] / 18L % 60L / 10L % 10L + rankTimes[i]
                    / 18L % 60L % 10L, 90, 60 + i * 15, !(i == highlightedRank));
        }
        if (highlightedRank == 0) {
            if (loadedTrack == 4) {
                menuItemCount = 1;
                lastMenuResult = paintMenuRow(g, resultOnlyIds);
            } else {
                menuItemCount = 4;
                lastMenuResult = paintMenuRow(g, resultMenuIds);
            }
        } else if (selectedCar < tier - 1) {
            menuItemCount = 4;
            lastMenuResult = paintMenuRow(g, resultMenuIds);
        } else {
            menuItemCount = 2;
            lastMenuResult = paintMenuRow(g, resultAltIds);
        }
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                // With the tier's car this branch is reached only after a win, so the rollback
                // below undoes exactly what paintRace added for that win.
                if (highlightedRank == 0 || selectedCar < tier - 1) {
                    // loadedTrack 4 is the fifth track. After winning it, the only item leads on
                    // to the tier screen. The total is entered in the high scores only for the
                    // current tier's car.
                    if (highlightedRank == 0 && loadedTrack == 4) {
                        if (menuCursor == 0) {
                            if (selectedCar == tier - 1) {
                                commitScore();
                            }
                            setMenuState(6);
                        }
                    } else if (menuCursor == 3) {
                        saveGame();
                        setMenuState(0);
                    } else if (menuCursor == 2) {
                        if (selectedCar == tier - 1) {
                            // Racing the round again takes back the time and round credited for
                            // the win.
                            totalTime -= raceTicks;
                            unlockedRound--;
                        }
                        // The rematch starts with the damage the car had before this race.
                        restoreDamage();
                        saveGame();
                        setMenuState(2);
                    } else if (menuCursor == 0) {
                        setMenuState(5);
                    } else if (menuCursor == 1) {
                        saveGame();
                        // Repairs bought on the repair screen (repairFlags 1) take effect here by
                        // clearing those parts.
                        for (int i = 0; i < 6; i++) {
                            if (repairFlags[i] == 1) {
                                car.damage[i] = 0;
                            }
                        }
                        setMenuState(2);
                    }
                } else {
                    // After a loss the save is written first; race again also restores the
                    // pre-race damage.
                    saveGame();
                    if (menuCursor == 0) {
                        restoreDamage();
                        setMenuState(2);
                    } else if (menuCursor == 1) {
                        setMenuState(0);
                    }
                }
            }
        }
    }

    /**
     * Shows remaining points and the three stat bars for the chosen car. Up and down move between
     * the stat rows and the button row, and right and left add or remove a level while points
     * remain and the stat stays within 0 to 10.
     */
    private void paintUpgrades(Graphics g) {
        int yIndex = 35;
        yIndex += menuImages[0].getHeight();
        int paintY = yIndex - 100;
        g.drawImage(menuImages[8 + selectedCar], screenWidth - 10, 20, 24);// 车型图案
        drawHighlightedText(g, menuLabels[0], 10, 10, true);
        paintRoadStrip(g, yIndex);
        // Computed before the keys are read, so a right press in this frame uses the count from
        // before any change in the same frame.
        int availablePoints = availablePoints();
        if (selectedItem > 1) {
            g.drawImage(menuImages[21], 30, paintY - 140, 20);
        } else {
            g.drawImage(menuImages[23], 30, paintY - 140, 20);
        }
        if (selectedItem != -1) {
            g.drawImage(menuImages[20], 30, yIndex - 110, 36);
        } else {
            g.drawImage(menuImages[22], 30, yIndex - 110, 36);
        }
        int rowOffset = 0;
        for (int i = 0; i < 4; i++) {
            int offset;
            if (i == 0) {
                // Row 0 shows one mark for each remaining point.
                drawHighlightedText(g, statLabels[i], 10, 220 - 90 + rowOffset, selectedItem == i);
                g.drawImage(menuImages[24], 219 - 110, 220 - 90 + rowOffset + 2, 20);
                offset = 0;
                for (int j = 0; j < 10; j++) {
                    if (j < availablePoints)
                        g.drawImage(menuImages[18], 226 - 110 + offset, 220 - 90 + rowOffset + 2, 24);
                    offset += 8;
                }
            } else {
                g.drawImage(menuImages[24], 219 - 110, 225 - 90 + rowOffset + 4, 20);
                offset = 0;
                for (int j = 0; j < 10; j++) {
                    // Rows 1 to 3 show the stat at upgradeLevels[row - 1] for the chosen car, one
                    // mark per level.
                    drawHighlightedText(g, statLabels[i], 10, 225 - 90 + rowOffset, selectedItem == i);
                    if (j < upgradeLevels[i - 1][selectedCar]) {
                        g.drawImage(menuImages[17], 226 - 110 + offset, 227 - 90 + rowOffset + 2, 24);
                    }
                    offset += 8;
                }
            }
            rowOffset += 25;
        }
        menuItemCount = 3;
        lastMenuResult = paintMenuRow(g, upgradeMenuIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                if (selectedItem == -1) {
                    // Exit saves and goes to the main menu, next stage opens stage select and
                    // cursor 1 returns to car setup.
                    if (menuCursor == 2) {
                        saveGame();
                        setMenuState(0);
                    } else if (menuCursor == 0) {
                        setMenuState(2);
                    } else if (menuCursor == 1) {
                        setMenuState(1);
                    }
                }
            }
            if (inputKeys.up || inputKeys.num2) {
                // Up from the row enters at the last stat. Row 0 is never focused, because
                // selectedItem only decreases while above 1.
                if (selectedItem == -1)
                    selectedItem = 3;
                else if (selectedItem > 1) {
                    selectedItem--;
                }
            }
            if (inputKeys.down || inputKeys.num8) {
                if (selectedItem != -1) {
                    selectedItem++;
                }
            }
            // Moving down past the last stat hands focus back to the row.
            if (selectedItem > 3) {
                selectedItem = -1;
            }
            if (inputKeys.right || inputKeys.num6) {
                // A level is added only while points remain and the stat is below 10.
                if (selectedItem != -1 && availablePoints > 0) {
                    if (upgradeLevels[selectedItem - 1][selectedCar] < 10) {
                        upgradeLevels[selectedItem - 1][selectedCar]++;
                    }
                }
            }
            if (inputKeys.left || inputKeys.num4) {
                if (selectedItem != -1) {
                    if (upgradeLevels[selectedItem - 1][selectedCar] > 0) {
                        upgradeLevels[selectedItem - 1][selectedCar]--;
                    }
                }
            }
        }
    }

    /**
     * Points left out of 10 for the chosen car; with levels 3, 2 and 4 that is 1.
     */
    private int availablePoints() {
        return 10 - (upgradeLevels[0][selectedCar]
                + upgradeLevels[1][selectedCar] + upgradeLevels[2][selectedCar]);
    }

    /**
     * Lists the six damage parts in three pairs under the stat labels and lets the player mark
     * parts for repair out of this race's points. A marked part costs its current damage. Marks
     * stay in repairFlags and only become repairs when next stage is chosen on the results screen.
     */
    private void paintRepair(Graphics g) {
        int offsetY = 35;
        offsetY += menuImages[0].getHeight();
        drawHighlightedText(g, menuLabels[1], 10, 10, true);
        paintRoadStrip(g, offsetY);
        drawHighlightedText(g, points + " " + menuLabels[4], 100, 10, true);
        for (int i = 0; i < 3; i++) {
            // A group label is highlighted when either of its two parts is focused.
            drawHighlightedText(g, statLabels[i + 1], 10, 30 + i * 45, selectedItem == 2 * i || selectedItem == 2 * i + 1);
            for (int j = 0; j < 2; j++) {
                drawHighlightedText(g, partLabels[j + 2 * i], 30, 30 + i * 45 + 15 * j + 15, selectedItem == j + 2 * i);
                drawHighlightedText(g, " " + car.damage[j + 2 * i],
                        30 + 60, 30 + i * 45 + 15 * j + 15, selectedItem == j
                                + 2 * i);
                for (int k = 0; k < 10; k++) {
                    // Each bar shows 10 - damage intact marks, then the damaged marks in the
                    // pending-repair style when marked. With damage 3 that is 7 intact marks and 3
                    // damaged.
                    if (k < 10 - car.damage[j + 2 * i]) {
                        g.drawImage(menuImages[17], 25 + 90 + k * 6,
                                30 + i * 45 + 15 * j + 15 + 2, 24);
                    } else if (repairFlags[j + 2 * i] == 1) {
                        g.drawImage(menuImages[16], 25 + 90 + k * 6,
                                30 + i * 45 + 15 * j + 15 + 2, 24);
                    } else {
                        g.drawImage(menuImages[19], 25 + 90 + k * 6,
                                30 + i * 45 + 15 * j + 15 + 2, 24);
                    }
                }
            }
        }
        menuItemCount = 2;
        lastMenuResult = paintMenuRow(g, repairMenuIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                if (selectedItem == -1) {
                    if (menuCursor == 1) {
                        // Exiting saves the damage without the marked repairs, since only the
                        // results screen applies them.
                        saveGame();
                        setMenuState(0);
                    } else if (menuCursor == 0) {
                        setMenuState(4);
                        // Returns to the results with the next-stage button preselected.
                        menuCursor = 1;
                    }
                }
            }
            if (inputKeys.up || inputKeys.num2) {
                // Up from the row enters at the last part; moving down past part 5 returns to the
                // row.
                if (selectedItem == -1)
                    selectedItem = 5;
                else if (selectedItem > 0) {
                    selectedItem--;
                }
            }
            if (inputKeys.down || inputKeys.num8)
                if (selectedItem != -1)
                    selectedItem++;
            if (selectedItem > 5) {
                selectedItem = -1;
            }
            if (inputKeys.right || inputKeys.num6) {
                if (selectedItem != -1) {
                    if (repairFlags[selectedItem] == 0) {
                        // A part can be marked only if its whole damage is affordable: 30 points
                        // and damage 7 leave 23.
                        if (points >= car.damage[selectedItem]) {
                            repairFlags[selectedItem] = 1;
                            points -= car.damage[selectedItem];
                        }
                    }
                }
            }
            if (inputKeys.left || inputKeys.num4) {
                if (selectedItem != -1)
                    if (repairFlags[selectedItem] == 1) {
                        repairFlags[selectedItem] = 0;
                        // Unmarking refunds the same damage value that was charged.
                        points += car.damage[selectedItem];
                    }
            }
        }
    }

    /**
     * Shown after winning the fifth track with the tier's car. Confirming raises tier up to 3,
     * restarts the rounds at 1, saves and returns to the main menu. Tier 3 shows the overall
     * champion message instead of the stage message.
     */
    private void paintTierComplete(Graphics g) {
        if (tier > 2) {
            drawCenteredText(g, messageLabels[5], 60, true);
            drawCenteredText(g, messageLabels[6], 80, true);
        } else {
            drawCenteredText(g, messageLabels[3], 60, true);
            drawCenteredText(g, messageLabels[4], 80, true);
        }
        menuItemCount = 1;
        lastMenuResult = paintMenuRow(g, backIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                if (tier < 3) {
                    tier++;
                    unlockedRound = 1;
                }
                saveGame();
                setMenuState(0);
            }
        }
    }

    /**
     * Asks before replacing an existing save: yes (cursor 1) deletes the save, starts a fresh
     * career and opens name entry, and no returns to the main menu.
     */
    private void paintPrompt(Graphics g) {
        paintRoadStrip(g, 35 + menuImages[0].getHeight());
        drawCenteredText(g, messageLabels[0], 80, true);
        menuItemCount = 2;
        lastMenuResult = paintMenuRow(g, promptIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                if (menuCursor == 1) {
                    deleteGame();
                    resetGameState(true);
                    setMenuState(9);
                } else if (menuCursor == 0) {
                    setMenuState(0);
                }
            }
        }
    }

    /**
     * Toggles the menu sound setting, which has one row. Confirming on the button row writes the
     * setting to the Options store.
     */
    private void paintOptions(Graphics g) {
        paintRoadStrip(g, 35 + menuImages[0].getHeight());
        drawHighlightedText(g, menuLabels[8], 10, 10, true);
        if (selectedItem > 0) {
            g.drawImage(menuImages[21], 40, 60, 20);
        } else {
            g.drawImage(menuImages[23], 40, 60, 20);
        }
        if (selectedItem != -1) {
            g.drawImage(menuImages[20], 40, 60 + 60 + 10, 20);
        } else {
            g.drawImage(menuImages[22], 40, 60 + 60 + 10, 20);
        }
        if (soundEnabled) {
            drawHighlightedText(g, messageLabels[1], 10, 60 + 30, selectedItem == 0);
        } else {
            drawHighlightedText(g, messageLabels[2], 10, 60 + 30, selectedItem == 0);
        }
        menuItemCount = 1;
        lastMenuResult = paintMenuRow(g, optionIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                if (selectedItem == -1) {
                    saveOptions();
                    if (menuCursor == 0) {
                        setMenuState(0);
                    }
                }
            }
            if (inputKeys.up || inputKeys.num2) {
                if (selectedItem == -1) {
                    selectedItem = 0;
                } else if (selectedItem > 0) {
                    selectedItem--;
                }
            }
            if (inputKeys.down || inputKeys.num8) {
                if (selectedItem != -1)
                    selectedItem++;
            }
            // Only row 0 exists, so moving down past it puts focus back on the row.
            if (selectedItem > 0)
                selectedItem = -1;
            if (inputKeys.right || inputKeys.num6) {
                if ((selectedItem != -1) && (selectedItem == 0))
                    soundEnabled = (!soundEnabled);
            }
            if (inputKeys.left || inputKeys.num4) {
                if ((selectedItem != -1) && (selectedItem == 0))
                    soundEnabled = (!soundEnabled);
            }
        }
    }

    /**
     * Edits the six-character name in place, so its length never changes and saveGame can write
     * exactly six characters. Up and down step the focused character through printable ASCII from
     * ' ' to '~', and left and right move the cursor.
     */
    private void paintNameEntry(Graphics g) {
        paintRoadStrip(g, 35 + menuImages[0].getHeight());
        drawHighlightedText(g, menuLabels[9], 10, 10, true);
        int cursorX = nameCursor * 25 + 20;
        for (int i = 0; i < playerName.length(); i++) {
            drawHighlightedText(g, playerName.charAt(i) + "", 50 + 25 * i, 120, i == nameCursor);
        }
        if (selectedItem == 0) {
            g.drawImage(menuImages[21], cursorX + 25, 105, 20);
            g.drawImage(menuImages[20], cursorX + 25, 140, 20);
        } else {
            g.drawImage(menuImages[23], cursorX + 25, 105, 20);
            g.drawImage(menuImages[22], cursorX + 25, 140, 20);
        }
        menuItemCount = 1;
        lastMenuResult = paintMenuRow(g, nameEntryIds);
        if (lastMenuResult == 1) {
            String before;
            String after;
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                inputKeys.softLeft = false;
                if (selectedItem == -1) {
                    // '^' ends a name in the Hiscore record, so it must not appear in a name; '_'
                    // is the blank used while editing.
                    playerName = playerName.replace('_', ' ');
                    playerName = playerName.replace('^', ' ');
                    setMenuState(0);
                } else
                    selectedItem = -1;
            }
            if (inputKeys.down || inputKeys.num8) {
                if ((selectedItem != -1)
                        && (playerName.charAt(nameCursor) < '~')) {
                    before = playerName.substring(0, nameCursor);
                    after = playerName.substring(nameCursor + 1,
                            playerName.length());
                    playerName = before + (char) (playerName.charAt(nameCursor) + 1) + after;
                }
            }
            if (inputKeys.up || inputKeys.num2) {
                if (selectedItem == -1) {
                    // The default name becomes blanks on first edit; a name read from a save is
                    // kept.
                    if (playerName.equals("PLAYER")) {
                        playerName = "______";
                    }
                    selectedItem = 0;
                } else {
                    if (playerName.charAt(nameCursor) > ' ') {
                        before = playerName.substring(0, nameCursor);
                        after = playerName.substring(nameCursor + 1, playerName.length());
                        playerName = before + (char) (playerName.charAt(nameCursor) - 1) + after;
                    }
                }
            }
            if (inputKeys.right || inputKeys.num6) {
                if ((selectedItem != -1)
                        && (nameCursor < playerName.length() - 1))
                    nameCursor += 1;
            }
            if (inputKeys.left || inputKeys.num4) {
                if ((selectedItem != -1) && (nameCursor > 0))
                    nameCursor -= 1;
            }
        }
    }

    /**
     * Shows the five stored total times for one car, with up and down changing selectedCar. The
     * tables must be loaded by loadRankings before this screen opens, and leaving releases them.
     */
    private void paintRankings(Graphics g) {
        paintRoadStrip(g, 35 + menuImages[0].getHeight());
        drawHighlightedText(g, carSpecLabels[selectedCar], 10, 10, true);
        if (selectedCar == 0)
            g.drawImage(menuImages[23], screenWidth - 70, 5, 20);
        else {
            g.drawImage(menuImages[21], screenWidth - 70, 5, 20);
        }
        if (selectedCar < 2)
            g.drawImage(menuImages[20], screenWidth - 70, 20, 20);
        else {
            g.drawImage(menuImages[22], screenWidth - 70, 20, 20);
        }
        for (int i = 0; i < 5; i++) {
            drawHighlightedText(g, rankNameTable[i][selectedCar], 15, 60 + i * 20, false);
            drawHighlightedText(g, "" + rankTimeTable[i][selectedCar] / 18L / 60L / 10L % 10L
                    + rankTimeTable[i][selectedCar] / 18L / 60L % 10L + ":"
                    + rankTimeTable[i][selectedCar] / 18L % 60L / 10L % 10L + rankTimeTable[i][selectedCar] /
                    18L % 60L % 10L, 90, 60 + i * 20,
                    false);
        }
        menuItemCount = 1;
        lastMenuResult = paintMenuRow(g, backIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                clearRankTables();
                setMenuState(0);
            }

            // Browsing the score tables changes selectedCar itself.
            if ((inputKeys.down || inputKeys.num8) && (selectedCar < 2))
                selectedCar += 1;
            if ((inputKeys.up || inputKeys.num2) && (selectedCar > 0))
                selectedCar -= 1;
        }
    }

    /**
     * Scrolls the help lines up one pixel per frame until creditsScroll reaches -300; key 0
     * toggles the scrolling. drawCenteredText only draws lines inside its vertical band, so lines
     * appear and vanish at its edges.
     */
    private void paintHelp(Graphics g) {
        paintRoadStrip(g, 70 + menuImages[0].getHeight());
        drawHighlightedText(g, menuLabels[12], 10, 10, true);
        drawCenteredText(g, "[0]键暂停或继续滚动", 40 + creditsScroll, false);
        drawCenteredText(g, "<菜单>", 60 + creditsScroll, false);
        drawCenteredText(g, "[4][6]更改选项配置", 80 + creditsScroll, false);
        drawCenteredText(g, "[5]中间键确认", 100 + creditsScroll, false);
        drawCenteredText(g, "<操作方法>", 130 + creditsScroll, false);
        drawCenteredText(g, "[2][5]---------加速", 150 + creditsScroll, false);
        drawCenteredText(g, "[8]-------减速/倒车", 170 + creditsScroll, false);
        drawCenteredText(g, "[1][4]---------左转", 190 + creditsScroll, false);
        drawCenteredText(g, "[3][6]---------右转", 210 + creditsScroll, false);
        drawCenteredText(g, "方向键实现上述功能", 230 + creditsScroll, false);
        drawCenteredText(g, "左软键----呼出菜单", 250 + creditsScroll, false);
        drawCenteredText(g, "#----显示速度和时间", 270 + creditsScroll, false);
        drawCenteredText(g, "<游戏说明>", 290 + creditsScroll, false);
        drawCenteredText(g, "玩家必须跑完一个赛程才能开", 310 + creditsScroll, false);
        drawCenteredText(g, "启下一个赛程，完成整个赛事", 330 + creditsScroll, false);
        drawCenteredText(g, "才能启用一辆新车。", 350 + creditsScroll, false);
        drawCenteredText(g, "假如玩家在某个路段中落后，", 370 + creditsScroll, false);
        drawCenteredText(g, "将会显示红色方块，领先则会", 390 + creditsScroll, false);
        drawCenteredText(g, "显示绿色方块。", 410 + creditsScroll, false);
        drawCenteredText(g, "当赛车碰撞太多的时候，系统", 430 + creditsScroll, false);
        drawCenteredText(g, "会出现提示，玩家这个时候需", 450 + creditsScroll, false);
        drawCenteredText(g, "要对赛车进行维修，否则将会", 470 + creditsScroll, false);
        drawCenteredText(g, "影响你的竞争力。", 490 + creditsScroll, false);
        if (creditsPaused == 0) {
            creditsScroll--;
        }
        if (creditsScroll < -300) {
            creditsScroll = -300;
        }
        menuItemCount = 1;
        lastMenuResult = paintMenuRow(g, backIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                setMenuState(0);
                creditsScroll = 150;
                creditsPaused = 0;
            }
            if (inputKeys.num0) {
                creditsPaused ^= 1;
            }
        }
    }

    /**
     * Scrolls the contact lines up one pixel per frame and stops once creditsScroll reaches 0, so
     * the lines settle at their base positions.
     */
    private void paintAbout(Graphics g) {
        paintRoadStrip(g, 70 + menuImages[0].getHeight());
        drawHighlightedText(g, menuLabels[11], 10, 10, true);
        drawCenteredText(g, "提供商：", 40 + creditsScroll, false);
        drawCenteredText(g, "示例游戏工作室", 60 + creditsScroll, false);
        drawCenteredText(g, "客服电话：", 80 + creditsScroll, false);
        drawCenteredText(g, "010-55550100", 100 + creditsScroll, false);
        drawCenteredText(g, "电子邮件：", 120 + creditsScroll, false);
        drawCenteredText(g, "support@provider.example", 140 + creditsScroll, false);
        drawCenteredText(g, "< mailto:support@provider.example >", 160 + creditsScroll, false);
        drawCenteredText(g, "网站：", 180 + creditsScroll, false);
        drawCenteredText(g, "www.provider.example", 200 + creditsScroll, false);
        creditsScroll--;
        if (creditsScroll < 0) {
            creditsScroll = 0;
        }
        menuItemCount = 1;
        lastMenuResult = paintMenuRow(g, backIds);
        if (lastMenuResult == 1) {
            if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                setMenuState(0);
                creditsScroll = 150;
            }
        }
    }

    /**
     * Tiles the road image 18 times from x 0, with its top at yIndex - 100.
     */
    private void paintRoadStrip(Graphics g, int yIndex) {
        for (int i = 0; i < 18; i++) {
            g.drawImage(menuImages[7], i * menuImages[7].getWidth(), yIndex - 100, 20);
        }
    }

    /**
     * Clears to white and draws the current menu screen, then applies row navigation. Left and
     * right therefore take effect after the screen has read this frame's keys.
     */
    private void paintByMenuState(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (menuState == 0) {
            paintMainMenu(g);
        } else if (menuState == 1) {
            paintCarSetup(g);
        } else if (menuState == 2) {
            paintStageSelect(g);
        } else if (menuState == 3) {
            paintUpgrades(g);
        } else if (menuState == 4) {
            paintResults(g);
        } else if (menuState == 5) {
            paintRepair(g);
        } else if (menuState == 6) {
            paintTierComplete(g);
        } else if (menuState == 7) {
            paintPrompt(g);
        } else if (menuState == 8) {
            paintOptions(g);
        } else if (menuState == 10) {
            paintHelp(g);
        } else if (menuState == 9) {
            paintNameEntry(g);
        } else if (menuState == 11) {
            paintRankings(g);
        } else if (menuState == 12) {
            paintAbout(g);
        }
        updateMenuNavigation();
    }

    /**
     * Moves the cursor only while focus is on the row and the row has settled. On a wrap,
     * swayOffset shifts by one row width so the row keeps scrolling in the same direction:
     * wrapping right from the last main-menu button subtracts 403, and the row eases from below
     * zero up to 0.
     */
    private void updateMenuNavigation() {
        if (selectedItem != -1)
            return;
        if (lastMenuResult == 1) // 这个属性只在光标处于激活状态时才能进行移动菜单
        {
            if ((inputKeys.left || inputKeys.num4)) {
                stopSounds();
                playSound(0);
                menuCursor -= 1;
            }
            if ((inputKeys.right || inputKeys.num6)) {
                stopSounds();
                playSound(0);
                menuCursor += 1;
            }
        }
        if (menuCursor >= menuItemCount) {
            menuCursor = 0; // 到尽头后返回到起点
            swayOffset -= menuSpacing;
            swayDirection = -1;
        }
        if (menuCursor < 0) {
            menuCursor = menuItemCount - 1; // 到尽头后返回到终点
            swayOffset += menuSpacing;
            swayDirection = 1;
        }
    }

    private void setMenuState(int newState) {
        // Placeholder count until the next screen's paint sets its own.
        menuItemCount = 10;
        try {
            playSound(1);
        } catch (Exception ex) {
        }
        menuState = newState;
        menuCursor = 0;
        if (menuState == 0) {
            if (hasSaveGame()) // 有存档时默认选中“继续”
            {
                menuCursor = 1;
            }
        } else
        // 这是起始菜单选择，选择赛事
        if (menuState == 2) {
            menuItemCount = 6;
            // Stage select opens on the round being played: unlockedRound 3 selects cursor 2.
            menuCursor = unlockedRound - 1;
        }
    }

    /**
     * Runs one race frame. The car, camera and particles update unless the race is paused or over,
     * then the scene is drawn, and one frame after the race ends control goes straight back to the
     * menus on the results screen.
     */
    private void paintRace(Graphics g) {
        if (inputKeys.pound) {
            showHud = !showHud;
        }

        update: {
            // A paused frame still draws the scene and the pause menu.
            if (paused) {
                break update;
            }
            if (raceState == 0) {
                if ((frameCount & 1) == 1) {
                    tickCount += 1;
                }
                // The camera follows the position from before this frame's move, so the view
                // trails the car by one frame.
                updateCamera(car.posX >> 8, car.posY >> 8);
                updateCar();
                updateParticles();
            }
        }
        paintRaceScene(g);
        if (raceState != 0) {
            // menuState is free during a race and serves here as a one-frame flag, so the finish
            // or wreck banner is drawn at least once before leaving.
            if (menuState == -1)
            {
                releaseRaceImages();
                loadMenuImages();
                screenState = 1;
                menuState = 4;
                menuCursor = 0;
                // Only a first place with the tier's car counts toward the career; paintResults
                // takes it back if the round is raced again.
                if (highlightedRank == 0 && selectedCar == tier - 1) {
                    totalTime += raceTicks;
                    unlockedRound += 1;

                    // 6 means all five rounds are won, and the car enters the tier screen without
                    // damage.
                    if (unlockedRound == 6) {
                        for (int i = 0; i < 6; i++) {
                            car.damage[i] = 0;
                        }
                    }
                }
                // A wreck gives back the damage the car had at the start.
                if (raceState == 2) {
                    restoreDamage();
                }
            } else
                menuState = -1;
        } else {
            if (inputKeys.softLeft) {
                paused = true;
                menuCursor = 0;
            }
        }
        // After checkTarget reports a target, targetIndex - 1 is the split just passed. With
        // targets at 400 and 900 ticks the splits are 400 and 500, and a finish at 1300 makes the
        // third 400.
        if (track.checkTarget(car.posX >> 8, car.posY >> 8)) {
            if (track.targetIndex - 1 == 0) {
                lapTimes[0] = raceTicks;
            } else if (track.targetIndex - 1 == 1) {
                lapTimes[1] = raceTicks - lapTimes[0];
            }
        }
    }

    /**
     * Scales input linearly from lowerBound..upperBound to minValue..maxValue, multiplying before
     * the integer division. interpolate(100, 30, 150, 130, 160) gives 70 * 30 / 120 = 17, so 147.
     * An input of 150 gives 160 and 270 gives 190.
     */
    private static int interpolate(int input, int lowerBound,
        int upperBound, int minValue, int maxValue) {
        return (input - lowerBound) * (maxValue - minValue)
                / (upperBound - lowerBound) + minValue;
    }

    /**
     * Works out this frame's top speed, grip and gearbox values from car base values, upgrades and
     * damage. It applies steering and throttle, blends the velocity toward the heading, moves the
     * car, resolves track contacts, clamps to the map and spawns particles, then checks the finish
     * and wreck conditions.
     */
    private void updateCar() {
        boolean reversing = false;
        // The car's topSpeedBase, plus 5 per top-speed level, minus two thirds of the summed
        // damage on parts 2, 4 and 5 (the sum is divided by 3 before doubling). An undamaged car 0
        // gives 50, which maps to a speed cap of 135 << 8 below; each top-speed level adds 5, about
        // 1.25 to the cap, and 150 gives 160.
        int speedCoefficient = topSpeedBase[selectedCar] +
                upgradeLevels[2][selectedCar] * 5
                - (car.damage[2] + car.damage[5] + car.damage[4]) / 3 * 2;// 极限速度系数
        int topSpeed = interpolate(speedCoefficient, 30, 150, 130, 160);
        // Through interpolate and / 10 this comes out 1 below 110 and 2 from 110. The reachable
        // inputs here run from 40 (60 minus 20 for full tyre damage) to 150.
        int driftCoefficient = steeringBase[selectedCar] +
                upgradeLevels[0][selectedCar] * 5 - car.damage[1] * 2;// 转向灵敏度
        driftCoefficient = interpolate(driftCoefficient, 30, 150, 10, 25) / 10;
        // Precedence makes this (damage[4] + damage[3]) >> 1, halved before doubling. After
        // interpolate and / 10 this is 2 below 90 and 3 from 90.
        int gearboxCoefficient = gearboxBase[selectedCar] +
                upgradeLevels[1][selectedCar] * 5
                - (car.damage[4] + car.damage[3] >> 1) * 2;// 变速箱
        gearboxCoefficient = interpolate(gearboxCoefficient, 30, 150, 20, 40) / 10;
        int turningSpeed = 0;
        // Steering acts only on even frames, at a rate equal to the speed in whole units but never
        // more than 8 direction steps.
        if ((frameCount & 1) == 0) {
            turningSpeed = Math.abs(car.speed >> 8);
        }
        if (turningSpeed > 8) {
            turningSpeed = 8;
        }
        // While the car spins at zero speed it takes no input, so the spin runs out on its own.
        if (car.spinTicks == 0 || (car.spinTicks != 0 && car.speed != 0)) {
            if (steerKeys.num8 || steerKeys.down) {
                reversing = true;
            }
            if (steerKeys.left || steerKeys.num4 || steerKeys.num1) {
                car.direction -= turningSpeed;
                // Each steer key held costs 16 * gear of speed, so 48 per frame in gear 3.
                car.speed = car.speed - 16 * car.gear;

            }
            if (steerKeys.right || steerKeys.num6 || steerKeys.num3) {
                car.direction += turningSpeed;
                car.speed = car.speed - 16 * car.gear;
            }
            if (reversing) // 这个就是倒车
            {
                // Reverse adds 1024 of backward speed a frame down to -5120, which is -20 whole
                // units.
                car.speed = car.speed - 1024;
                if (car.speed < -5120) {
                    car.speed = -5120;
                }

            } else if (!steerKeys.num1 && !steerKeys.num3 && !steerKeys.num2
                    && !steerKeys.num5 && !steerKeys.fire && !steerKeys.send
                    && !steerKeys.up) {
                // With no throttle key, speed keeps 30/32 each frame: 10240 becomes 9600.
                car.speed = car.speed * 30 >> 5;// 此处是自然减速

            } else {
                // Throttle force is gearboxCoefficient plus more at low rpm, divided by gear + 2 so
                // that low gears pull harder. Example: gearboxCoefficient 2, rpm 20,
                // driftCoefficient 1, gear 1 gives (2 + 3 + 1) << 8 = 1536, then / 3 = 512, then
                // * 18 / 12 = 768 added to speed.
                int accelerationForce = (gearboxCoefficient + (150 - car.rpm) / 40 + 1) << 8;
                int speedGain = accelerationForce * driftCoefficient
                        / (car.gear + 2);
                car.speed = car.speed + speedGain * 18 / 12;
            }
        }
        // After a bounce, spinTicks counts down from 15 while spinStep turns the car each frame.
        if (car.spinTicks != 0) {
            car.spinTicks = car.spinTicks - 1;
            car.direction = car.direction + car.spinStep;
            if (car.spinTicks < 1) {
                car.spinTicks = 0;
                car.spinStep = 0;
            }
        }
        // Keeps direction within 0 to 255: -3 becomes 253.
        car.direction = car.direction & 255;
        // Caps forward speed at topSpeed whole units; reverse is capped separately above.
        if (car.speed > topSpeed << 8) {
            car.speed = topSpeed << 8;
        }
        if (car.speed < gearSpeeds[0] << 8) {
            car.gear = 1;
        } else if (car.speed < gearSpeeds[1] << 8) {
            car.gear = 2;
        } else if (car.speed < gearSpeeds[2] << 8) {
            car.gear = 3;
        } else if (car.speed < gearSpeeds[3] << 8) {
            car.gear = 4;
        } else if (car.speed < gearSpeeds[4] << 8) {
            car.gear = 5;
        } else {
            car.gear = 6;
        }
        // A weighted blend, (old * (16 - d) - heading * d) >> 4, where d is driftCoefficient. With
        // d 1 the velocity turns 1/16 of the way toward the heading per frame and with d 2 1/8, so
        // lower values slide more.
        car.velX = car.velX * (16 - driftCoefficient)
                - ((-(car.speed >> 8) * TrigTable.table[car.direction & 255]) >> 10) * driftCoefficient >> 4;// X轴的速度
        car.velY = car.velY * (16 - driftCoefficient)
                - (((car.speed >> 8) * TrigTable.table[(car.direction + 64) & 255]) >> 10) * driftCoefficient >> 4;// Y轴的速度
        // Position advances by half the velocity each frame.
        car.posX = car.posX + (car.velX >> 1);
        car.posY = car.posY + (car.velY >> 1);
        bounced = 0;
        // 0 means no contact, 1 and 2 are slowing contacts, and 3 to 10 are walls handled by
        // bounceCar.
        int touchFlag = track.chooseDirection(car.posX >> 8, car.posY >> 8, car.velX, car.velY);
        if (touchFlag == 1) {
            // Touch type 1 keeps 122/128 of the speed and type 2 keeps 62/64.
            car.speed = car.speed * 122 >> 7;
            bounced = 1;
        } else if (touchFlag == 2) {
            car.speed = car.speed * 62 >> 6;
            bounced = 1;
        } else if (touchFlag > 2) {
            // Each wall type passes its normal in 1/256 units: length 256 along an axis and (±128,
            // ±128) on diagonals.
            switch (touchFlag) {
            case 3: {
                bounceCar(128, 128);
                break;
            }
            case 4: {
                bounceCar(0, 256);
                break;
            }
            case 5:// 135°线
            {
                bounceCar(-128, 128);
                break;
            }
            case 6:// 180°线
            {
                bounceCar(-256, 0);
                break;
            }
            case 7:// 225°线
            {
                bounceCar(-128, -128);
                break;
            }
            case 8:// 270°线
            {
                bounceCar(0, -256);
                break;
            }
            case 9:// 315°线
            {
                bounceCar(128, -128);
                break;
            }
            case 10:// 0°线
            {
                bounceCar(256, 0);
                break;
            }

            }
        }
        // The position is saved only when the car is not in a wall, so bounceCar can put it back
        // on the last clear spot.
        if (touchFlag < 3) {
            savedX = car.posX;
            savedY = car.posY;
        }
        // 6144 is 24 pixels, so the car stays at least 24 pixels inside each map edge; - binds
        // before <<, giving (pixelWidth - 24) << 8.
        if (car.posX < 6144) // 边界判断
        {
            car.posX = 6144;
        }
        if (car.posX > track.pixelWidth - 24 << 8) {
            car.posX = track.pixelWidth - 24 << 8;
        }
        if (car.posY < 6144) {
            car.posY = 6144;
        }
        if (car.posY > track.pixelHeight - 24 << 8) {
            car.posY = track.pixelHeight - 24 << 8;
        }
        // Particles appear only while there is no slowing contact this frame and speed is above
        // 20. particleEffect - 1 selects the effect image.
        if ((bounced == 0) && (track.particleEffect != 0)) {
            if (car.speed >> 8 > 20) {
                // Particles drift at half the car's velocity, or three quarters for effects 1 and
                // 2.
                int particleVelX = car.velX >> 1;
                int particleVelY = car.velY >> 1;
                if ((track.particleEffect == 1) || (track.particleEffect == 2)) {
                    particleVelX = car.velX * 3 >> 2;
                    particleVelY = car.velY * 3 >> 2;
                }
                // Two puffs per 8 frames, at phases 4 and 0, from two points rotated with the
                // car's heading.
                if ((frameCount & 7) == 4) {
                    int offsetX = (-4 * TrigTable.table[(car.direction + 64) & 255] >> 15)
                            - (12 * TrigTable.table[car.direction & 255] >> 15);
                    int offsetY = (12 * TrigTable.table[(car.direction + 64) & 255] >> 15)
                            + (-4 * TrigTable.table[car.direction & 255] >> 15);

                    spawnParticle(
                            car.posX + (offsetX << 8),
                            car.posY + (offsetY << 8),
                            particleVelX, particleVelY, track.particleEffect - 1);
                }
                if ((frameCount & 7) == 0) {
                    int offsetX = (6 * TrigTable.table[(car.direction + 64) & 255] >> 15)
                            - (12 * TrigTable.table[car.direction & 255] >> 15);
                    int offsetY = (12 * TrigTable.table[(car.direction + 64) & 255] >> 15)
                            + (6 * TrigTable.table[car.direction & 255] >> 15);
                    spawnParticle(car.posX + (offsetX << 8),
                            car.posY + (offsetY << 8), particleVelX, particleVelY,
                            track.particleEffect - 1);
                }
            }
        }
        // Strictly inside the finish box ends the race: the last split is the remainder of the
        // time, and insertRank places it in the records.
        if ((car.posX >> 8 > track.finishLeft) &&
                (car.posX >> 8 < track.finishRight) &&
                (car.posY >> 8 > track.finishTop) &&
                (car.posY >> 8 < track.finishBottom)) {
            lapTimes[2] = raceTicks - lapTimes[0] - lapTimes[1];
            insertRank();
            raceState = 1;
        }
        // Each of the six parts is capped at 10 by bounceCar, so the total is at most 60; above 54
        // the car is out and nothing counts as a record.
        if (sumDamage() > 54) // 伤害上限
        {
            raceState = 2;
            highlightedRank = -1;
        }
        // The clock stops in the frame the race ends.
        if (raceState == 0) {
            raceTicks += 1;
        }
    }

    /**
     * Reflects the velocity off a wall, damps it, may start a spin and, on hard hits, damages one
     * part of each pair. It then reverses and halves the speed and restores the last clear
     * position.
     */
    private void bounceCar(int wallDx, int wallDy) {
        int wallDist = (wallDx * car.velX + wallDy * car.velY) >> 8;
        // Scaling the dot product by -512 >> 8 gives -2(v·n), so adding it along n mirrors v. For
        // n = (256, 0) and v = (1000, 0): the dot product is 1000 and the scaled value -2000, velX
        // becomes (1000 - 2000) << 4 = -16000, and / 18 gives -888.
        wallDist = (-512 * wallDist) >> 8;
        car.velX = (car.velX + ((wallDist * wallDx) >> 8)) << 4;
        car.velX /= 18;
        car.velY = (car.velY + ((wallDist * wallDy) >> 8)) << 4;
        car.velY /= 18;
        car.gear = 1;
        // A bounce while already spinning cancels the spin. Otherwise hits above 60 units draw a
        // step from -5 to 5 and above 80 from -14 to 14, since % keeps the sign of nextInt.
        if (car.spinStep == 0) {
            if (car.speed > 15360) {
                car.spinStep = random.nextInt() % 6;
            }
            if (car.speed > 20480) {
                car.spinStep = random.nextInt() % 15;
            }
        } else {
            car.spinStep = 0;
        }
        car.spinTicks = 15;
        // Impacts above 50, 70 and 90 units deal 1, 2 or 3 to a random part in each pair, give or
        // take 1 since nextInt() % 2 is -1, 0 or 1.
        if (car.speed > 12800) {
            int damage = 1;
            if (car.speed > 17920) {
                damage = 2;
            }
            if (car.speed > 23040) {
                damage = 3;
            }
            car.damage[0 + Math.abs(random.nextInt() % 2)] += damage
                    + (random.nextInt() % 2);
            car.damage[2 + Math.abs(random.nextInt() % 2)] += damage
                    + (random.nextInt() % 2);
            car.damage[4 + Math.abs(random.nextInt() % 2)] += damage
                    + (random.nextInt() % 2);
            for (int t = 0; t < 6; t++) {
                if (car.damage[t] > 10) {
                    car.damage[t] = 10;
                }
            }
        }
        // Speed 20000 becomes -10000, pushing the car back from the wall.
        car.speed = -(car.speed >> 1);
        car.posX = savedX;
        car.posY = savedY;
    }

    /**
     * The particle takes the first free slot (life 0). With all 24 slots in use, it is dropped.
     */
    private void spawnParticle(int x, int y, int vx, int vy, int type) {
        for (int t = 0; t < 24; t++) {
            if (particles[t].life == 0)
            {
                particles[t].effect = type;
                particles[t].life = 28;
                particles[t].posX = x;
                particles[t].posY = y;
                particles[t].velX = vx;
                particles[t].velY = vy;
                break;
            }
        }
    }

    /**
     * Moves each live particle by half its velocity and lifts it 64/256 of a pixel, then counts
     * its life down; at 0 the slot is free.
     */
    private void updateParticles() {
        for (int t = 0; t < 24; t++) {
            if (particles[t].life != 0)
            {
                particles[t].posX += particles[t].velX >> 1;
                particles[t].posY += particles[t].velY >> 1;
                particles[t].posY -= 64;
                particles[t].life -= 1;
            }
        }
    }

    /**
     * The car sheet is a column of 24x24 frames, one per 8 direction steps: direction 100 selects
     * frame 12 at source y 288. The sprite is centred on the car's pixel position.
     */
    private void paintCar(Graphics g) {
        drawSprite(g, carImage, (car.posX >> 8) - cameraX - 12,
                (car.posY >> 8) - cameraY - 12, 24, 24, 0, (car.direction >> 3) * 24, 0);
    }

    /**
     * Draws the gear dial, rev needle, damage warning, split marks and race clock.
     */
    private void paintHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int speedRaw = 0;
        if (car.speed > 0) {
            speedRaw = car.speed;
        }
        // rpm is computed only here and read by updateCar's throttle formula in the next frame.
        // Reverse counts as speed 0, giving rpm 20.
        car.rpm = (4 * (speedRaw >> 8) * gearScales[car.gear - 1] / 100) + 20;
        // The needle uses rpm as an angle index into TrigTable, 20 pixels long from the dial
        // centre.
        int needleX = -(20 * TrigTable.table[car.rpm & 255] >> 15);
        int needleY = (20 * TrigTable.table[(car.rpm + 64) & 255]) >> 15;
        // Dial image 0 is for reverse, 1 for standstill and gear + 1 for gears 1 to 6.
        if (car.speed < 0) {
            g.drawImage(hudImages[0], screenWidth - 53, screenHeight - 53, 20);
        } else if (car.speed == 0) {
            g.drawImage(hudImages[1], screenWidth - 53, screenHeight - 53, 20);
        } else {
            g.drawImage(hudImages[car.gear + 1], screenWidth - 53, screenHeight - 53,
                    20);
        }
        g.setColor(16711680);
        g.drawLine(screenWidth - 26, screenHeight - 26, screenWidth - 26 + needleX,
                screenHeight - 26 + needleY);
        int y = screenHeight - 16;
        // The warning shows from total damage 43, ahead of the wreck limit above 54.
        if (sumDamage() > 42) {
            g.drawImage(warningImage, 10, y - 17, 20);
        }
        g.drawImage(splitsImage, 10, y, 20);
        for (int i = 0; i < 3; i++) {
            if (lapTimes[i] != -1) {
                if (lapTimes[i] < lapLimits[i]) {
                    // Green when the split beat its limit, red otherwise; unreached splits are not
                    // drawn.
                    g.setColor(1179409);
                } else {
                    g.setColor(16711680);
                }
                g.fillRect(12 + i * 13, y + 8, 12, 3);
            }
        }
        drawText(g, "" + raceTicks / 18 / 60 / 10 % 10 + raceTicks
                / 18 / 60 % 10
                + ":"
                + raceTicks / 18 % 60 / 10 % 10 + raceTicks / 18 % 60
                % 10, 12, screenHeight - 20 + 4);
    }

    /**
     * Draws track, car, particles and HUD in that order, then whichever overlay applies: the pause
     * menu, the finish time or the wreck message.
     */
    private void paintRaceScene(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        paintTrack(g, cameraX, cameraY);
        paintCar(g);
        // life is a particle's remaining frames (28 at first) and effect its effect image. From 28
        // down to 16 it uses 16x32 frames at x 0-48; below 16 it uses 32x32 frames from x 48 to
        // 144.
        for (int i = 0; i < 24; i++) {
            if (particles[i].life != 0) {
                if (particles[i].life >= 16) {
                    drawSprite(g, effectImages[particles[i].effect],
                            (particles[i].posX >> 8) - cameraX - 8,
                            (particles[i].posY >> 8) - cameraY - 8, 16, 32,
                            (((28 - particles[i].life) >> 2) << 4), 0, 0);
                } else {
                    drawSprite(g, effectImages[particles[i].effect],
                            (particles[i].posX >> 8) - cameraX - 16,
                            (particles[i].posY >> 8) - cameraY - 16, 32, 32,
                            48 + (((16 - particles[i].life) >> 2) << 5), 0, 0);
                }
            }
        }
        if (showHud) {
            paintHud(g);
        }
        if (paused) {
            g.setColor(16777215);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, (screenHeight - 50), screenWidth, 50);
            drawHighlightedText(g, menuLabels[2], 10, screenHeight - 45, true);
            menuItemCount = 3;
            lastMenuResult = paintMenuRow(g, pauseMenuIds);
            if (lastMenuResult == 1) {
                // Cursor 0 resumes, 1 leaves through the return-to-menu loading chain and 2
                // restarts the race.
                if (inputKeys.num5 || inputKeys.fire || inputKeys.send || inputKeys.softLeft) {
                    if (menuCursor == 1) {
                        screenState = 25;
                    } else if (menuCursor == 0) {
                        // Clears soft-left so the press that resumes the race does not pause it
                        // again in the next frame.
                        inputKeys.softLeft = false;
                        paused = false;
                    } else if (menuCursor == 2) {
                        paused = false;
                        restartRace();
                    }
                }
            }
            updateMenuNavigation();
        } else if (raceState == 1) {
            g.setColor(16777215);
            g.setClip(0, 0, screenWidth, screenHeight);
            int w = g.getFont().stringWidth(menuLabels[7]) + 20;
            // The panel is centred on x 120, half the screen width.
            g.fillRect(120 - (w >> 1), 40, w, 70);
            drawCenteredText(g,
                    "" + raceTicks / 18 / 60 / 10 % 10 + raceTicks / 18
                            / 60 % 10 + ":" + raceTicks / 18 % 60 / 10 % 10
                            + raceTicks / 18 % 60 % 10, 60, true);
            drawCenteredText(g, menuLabels[7], 90, false);
        } else if (raceState == 2) {
            g.setColor(16777215);
            g.setClip(0, 0, screenWidth, screenHeight);
            int w = g.getFont().stringWidth(menuLabels[10]) + 50;
            g.fillRect(120 - (w >> 1), 40, w, 70);
            drawCenteredText(g, menuLabels[10], 60, true);
            drawCenteredText(g, menuLabels[7], 90, false);
        }
    }

    /**
     * Total damage over the six parts, 0 to 60.
     */
    private int sumDamage() {
        int totalDamage = 0;
        for (int j = 0; j < 6; j++) {
            totalDamage += car.damage[j];
        }
        return totalDamage;
    }

    private void updateCamera(int carX, int carY) {
        // The target offset follows the heading and the actual offset moves toward it by 2 pixels
        // per frame, so turning shifts the view gradually.
        int tx = -TrigTable.table[car.direction & 255];
        tx >>= 9;
        int ty = TrigTable.table[((car.direction + 64) & 255)];
        ty >>= 9;
        if (cameraOffsetX < tx) {
            cameraOffsetX += 2;
        }
        if (cameraOffsetX > tx) {
            cameraOffsetX -= 2;
        }
        cameraX = carX - (screenWidth >> 1) - cameraOffsetX;
        // The upper clamp comes first, so on a map narrower than the screen the camera ends at 0.
        if (cameraX > track.pixelWidth - screenWidth) {
            cameraX = track.pixelWidth - screenWidth;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraOffsetY < ty) {
            cameraOffsetY += 2;
        }
        if (cameraOffsetY > ty) {
            cameraOffsetY -= 2;
        }
        cameraY = carY - (screenHeight >> 1) - cameraOffsetY;
        if (cameraY > track.pixelHeight - screenHeight) {
            cameraY = track.pixelHeight - screenHeight;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Draws text in the highlight blue or black with the medium font. It then resets the clip to
     * the full screen, which also undoes any clip left by drawSprite.
     */
    private void drawHighlightedText(Graphics g, String text, int x, int y,
            boolean isHighlighted) {
        if (isHighlighted)
            g.setColor(46, 164, 255);
        else
            g.setColor(0);
        // The clip width is measured with the font set before this call, since setFont comes
        // after.
        g.setClip(x, y, g.getFont().stringWidth(text), 25);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString(text, x, y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws text centred on the screen in black or grey, anchor 17 being top and horizontal
     * centre. Lines whose y is outside 31 to 219 are skipped, which bounds the scrolling help and
     * about text.
     */
    private void drawCenteredText(Graphics g, String text, int y,
            boolean isHighlighted) {
        if (isHighlighted)
            g.setColor(0, 0, 0);
        else
            g.setColor(125, 125, 125);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (y > 30 && y < 220) {
            g.drawString(text, screenWidth >> 1, y, 17);
        }
    }

    /**
     * Copies the table first because shifting rows down overwrites the entries being moved. A time
     * goes in before the first strictly slower record, so a tie stays below the existing entry.
     * Records [100, 200, 300, 400, 500] and a race of 250 give [100, 200, 250, 300, 400] and
     * highlightedRank 2.
     */
    private void insertRank() {
        long tempTimes[] = new long[5];
        String tempNames[] = new String[5];
        for (int i = 0; i < 5; i++) {
            tempTimes[i] = rankTimes[i];
            tempNames[i] = rankNames[i];
        }
        for (int i = 0; i < 5; i++) {
            if (tempTimes[i] > raceTicks) {
                rankTimes[i] = raceTicks;
                rankNames[i] = playerName;
                for (int j = i + 1; j < 5; j++) {
                    rankTimes[j] = tempTimes[j - 1];
                    rankNames[j] = tempNames[j - 1];
                }
                highlightedRank = i;
                return;
            }
        }
        // -1 means the time did not make the table.
        highlightedRank = -1;
    }

    /**
     * White screen with the loading label in the lower right.
     */
    private void paintLoading(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int textWidth = g.getFont().stringWidth(menuLabels[7]);
        drawHighlightedText(g, menuLabels[7], screenWidth - textWidth - 10,
                screenHeight - 30, false);
    }

    /**
     * Copies the current damage so restarts and rematches can return to it; the array is allocated
     * once and reused.
     */
    private void backupDamage() {
        if (damageBackup == null) {
            damageBackup = new int[6];
        }
        for (int i = 0; i < 6; i++)
            damageBackup[i] = car.damage[i];
    }

    /**
     * Needs a prior backupDamage, which loadRaceImages performs before every race.
     */
    private void restoreDamage() {
        for (int i = 0; i < 6; i++)
            car.damage[i] = damageBackup[i];
    }

    /**
     * Reads the newest SaveGame record: big-endian ints in 4-byte slots, with 0 tier, 1 round, 2
     * to 7 damage, 8 to 16 upgrades in [stat][car] order and 17 to 22 the name's characters, then
     * the total time as a long at slot 23. An error partway leaves earlier fields loaded.
     */
    private void loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SaveGame", false);
            // getNextRecordID() - 1 is the id of the last record added, the one saveGame writes.
            byte[] recordData = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            try {
                if (recordData != null) {
                    tier = readInt(0, recordData);
                    unlockedRound = readInt(1, recordData);
                    for (int i = 0; i < 6; i++) {
                        car.damage[i] = readInt(i + 2, recordData);
                    }
                    int index = 0;
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            upgradeLevels[i][j] = readInt(index + 8, recordData);
                            index++;
                        }
                    }
                    playerName = "";
                    for (int i = 0; i < 6; i++)
                    {
                        playerName = playerName + (char) readInt(i + 17, recordData);
                    }

                    // The long at slot 23 fills bytes 92 to 99, the end of the 100-byte record.
                    totalTime = readLong(23, recordData);
                }
            } catch (Exception ex2) {
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Keeps a single record by deleting the newest before adding the new one. The layout is the
     * one loadGame reads.
     */
    private void saveGame() {

        try {
            RecordStore recordStore = RecordStore.openRecordStore("SaveGame", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }
            byte[] recordData = new byte[100];
            try {
                writeInt(0, recordData, tier);
                writeInt(1, recordData, unlockedRound);
                for (int i = 0; i < 6; i++) {
                    writeInt(i + 2, recordData, car.damage[i]);
                }
                int index = 0;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        writeInt(index + 8, recordData, upgradeLevels[i][j]);
                        index++;
                    }
                }

                for (int i = 0; i < 6; i++) {
                    // Writes exactly six characters, which paintNameEntry keeps as the name's
                    // length.
                    writeInt(i + 17, recordData, playerName.charAt(i));
                }

                writeLong(23, recordData, totalTime);
            } catch (Exception ex2) {
            }

            recordStore.addRecord(recordData, 0, recordData.length);

            recordStore.closeRecordStore();

        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Deleting the whole store makes hasSaveGame report false.
     */
    private static void deleteGame() {
        try {
            RecordStore.deleteRecordStore("SaveGame");
            return;
        } catch (RecordStoreException ex) {
            return;
        }
    }

    /**
     * Stores the sound setting as one int, 1 for on and 0 for off, replacing the previous record.
     */
    private void saveOptions() {

        try {
            RecordStore recordStore = RecordStore.openRecordStore("Options", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }
            byte[] recordData = new byte[4];
            try {
                if (soundEnabled) {
                    writeInt(0, recordData, 1);
                } else {
                    writeInt(0, recordData, 0);
                }
            } catch (Exception ex2) {
            }
            recordStore.addRecord(recordData, 0, recordData.length);
            recordStore.closeRecordStore();
            return;
        } catch (RecordStoreException ex) {
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void loadOptions() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("Options", false);
            byte[] recordData = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            try {
                // Any value other than 1 turns sound off.
                soundEnabled = readInt(0, recordData) == 1;
            } catch (Exception ex2) {
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * An existing SaveGame store counts as a save; a missing store or any other store error gives
     * false.
     */
    private static boolean hasSaveGame() {
        boolean flag = false;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SaveGame", false);
            recordStore.closeRecordStore();
            flag = true;
        } catch (RecordStoreNotFoundException ex1) {
            flag = false;
        } catch (RecordStoreException ex) {
        }
        return flag;
    }

    /**
     * 读取分数数据，当不能从 RMS 读取时，就从资源文件读取默认分数
     */
    private void loadRankings() {
        rankTimeTable = new long[5][3];
        rankNameTable = new String[5][3];
        try {

            RecordStore recordStore = RecordStore.openRecordStore("Hiscore", false);
            byte[] recordData = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            try {
                // r counts 2-byte units: each name is UTF-16 characters up to '^', followed by an
                // 8-byte time.
                int r = 0;
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 3; j++) {
                        rankNameTable[i][j] = "";

                        while (true) {
                            char c = readChar(r, recordData);
                            r++;
                            if (c == '^') {
                                rankTimeTable[i][j] = readShortLong(r,
                                        recordData);
                                // 8 bytes of time are 4 units.
                                r += 4;
                                break;
                            }
                            rankNameTable[i][j] = rankNameTable[i][j] + c;
                        }

                    }
                }
            } catch (Exception ex2) {
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            String textData = "";
            readPos = 0;
            try {
                // Default text is five name and time line pairs per car, all five ranks of car 0
                // first, read up to the '^' marker.
                textBuffer = new byte[226];
                readResourceBlock("/TXT.dat", textBuffer, 5);
                int i = 0;
                while (i < textBuffer.length) {
                    if (textBuffer[i] == 94) {
                        break;
                    }
                    textData = textData + (char) textBuffer[i];
                    i++;
                }
                textBuffer = null;
            } catch (Exception ex1) {
            }

            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 5; i++) {
                    rankNameTable[i][j] = readLine(textData);
                    rankTimeTable[i][j] = Long.parseLong(readLine(textData));
                }
            }
        }
    }

    /**
     * 存储分数，添加之前，先删除旧的记录
     */
    private void saveRankings() {
        try {

            RecordStore recordStore = RecordStore.openRecordStore("Hiscore", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }
            // 330 bytes fit 15 entries of 11 units each, that is six name characters, the marker
            // and the time, which matches six-character names.
            byte[] scoreData = new byte[330];
            try {
                int p = 0;
                for (int x = 0; x < 5; x++) {
                    for (int y = 0; y < 3; y++) {
                        for (int i = 0; i < rankNameTable[x][y].length(); i++) {
                            writeShort(p, scoreData, rankNameTable[x][y].charAt(i));
                            p++;
                        }
                        writeShort(p, scoreData, '^');

                        p++;
                        writeShortLong(p, scoreData, rankTimeTable[x][y]);
                        p += 4;
                    }
                }
            } catch (Exception ex2) {
            }
            recordStore.addRecord(scoreData, 0, scoreData.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            return;
        }
    }

    private void clearRankTables() {
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 5; x++) {
                rankNameTable[x][y] = null;
            }
        }
        rankNameTable = null;
        rankTimeTable = null;
    }

    /**
     * offset counts 4-byte slots, big-endian: offset 1 reads bytes 4 to 7.
     */
    private static int readInt(int offset, byte[] b) {
        return ((b[0 + 4 * offset] & 0xFF) << 24)
                | ((b[1 + 4 * offset] & 0xFF) << 16)
                | ((b[2 + 4 * offset] & 0xFF) << 8)
                | (b[3 + 4 * offset] & 0xFF);
    }

    private static void writeInt(int offset, byte[] b, int value) {
        b[0 + 4 * offset] = (byte) ((value >> 24) & 0xFF);
        b[1 + 4 * offset] = (byte) ((value >> 16) & 0xFF);
        b[2 + 4 * offset] = (byte) ((value >> 8) & 0xFF);
        b[3 + 4 * offset] = (byte) ((value >> 0) & 0xFF);
    }

    /**
     * Same 4-byte slot addressing but 8 bytes long, so a long at slot 23 covers slots 23 and 24.
     */
    private static long readLong(int offset, byte[] b) {
        return ((long) (b[0 + 4 * offset] & 0xFF) << 56)
                | ((long) (b[1 + 4 * offset] & 0xFF) << 48)
                | ((long) (b[2 + 4 * offset] & 0xFF) << 40)
                | ((long) (b[3 + 4 * offset] & 0xFF) << 32)
                | ((long) (b[4 + 4 * offset] & 0xFF) << 24)
                | ((long) (b[5 + 4 * offset] & 0xFF) << 16)
                | ((long) (b[6 + 4 * offset] & 0xFF) << 8)
                | ((long) (b[7 + 4 * offset] & 0xFF));

    }

    private static void writeLong(int offset, byte[] b, long value) {
        b[0 + 4 * offset] = (byte) (((0xff) & (value >> 56)) & 0xFF);
        b[1 + 4 * offset] = (byte) (((0xff) & (value >> 48)) & 0xFF);
        b[2 + 4 * offset] = (byte) (((0xff) & (value >> 40)) & 0xFF);
        b[3 + 4 * offset] = (byte) (((0xff) & (value >> 32)) & 0xFF);
        b[4 + 4 * offset] = (byte) (((0xff) & (value >> 24)) & 0xFF);
        b[5 + 4 * offset] = (byte) (((0xff) & (value >> 16)) & 0xFF);
        b[6 + 4 * offset] = (byte) (((0xff) & (value >> 8)) & 0xFF);
        b[7 + 4 * offset] = (byte) (((0xff) & value) & 0xFF);
    }

    /**
     * Like readLong but offset counts 2-byte units, matching the Hiscore layout.
     */
    private static long readShortLong(int offset, byte[] b) {
        return ((long) (b[0 + 2 * offset] & 0xFF) << 56)
                | ((long) (b[1 + 2 * offset] & 0xFF) << 48)
                | ((long) (b[2 + 2 * offset] & 0xFF) << 40)
                | ((long) (b[3 + 2 * offset] & 0xFF) << 32)
                | ((long) (b[4 + 2 * offset] & 0xFF) << 24)
                | ((long) (b[5 + 2 * offset] & 0xFF) << 16)
                | ((long) (b[6 + 2 * offset] & 0xFF) << 8)
                | ((long) (b[7 + 2 * offset] & 0xFF));
    }

    private static void writeShortLong(int offset, byte[] b, long value) {
        b[0 + 2 * offset] = (byte) (((0xff) & (value >> 56)) & 0xFF);
        b[1 + 2 * offset] = (byte) (((0xff) & (value >> 48)) & 0xFF);
        b[2 + 2 * offset] = (byte) (((0xff) & (value >> 40)) & 0xFF);
        b[3 + 2 * offset] = (byte) (((0xff) & (value >> 32)) & 0xFF);
        b[4 + 2 * offset] = (byte) (((0xff) & (value >> 24)) & 0xFF);
        b[5 + 2 * offset] = (byte) (((0xff) & (value >> 16)) & 0xFF);
        b[6 + 2 * offset] = (byte) (((0xff) & (value >> 8)) & 0xFF);
        b[7 + 2 * offset] = (byte) (((0xff) & value) & 0xFF);
    }

    private static char readChar(int offset, byte[] b) {
        // The cast to char keeps the low 16 bits, so the sign extension of the high byte drops
        // out.
        return (char) (b[0 + 2 * offset] << 8 | b[1 + 2 * offset] & 0xFF);
    }

    /**
     * Writes the low 16 bits big-endian at unit offset.
     */
    private static void writeShort(int offset, byte[] b, int value) {
        b[0 + 2 * offset] = (byte) ((0xff) & (value >> 8));
        b[1 + 2 * offset] = (byte) ((0xff) & value);
    }

    /**
     * 提交赛事成绩，先读所有分数，然后修改相应数据，接着存储，最后清除数据
     */
    private void commitScore() {
        loadRankings();
        long tempTimes[] = new long[5];
        String tempNames[] = new String[5];
        for (int i = 0; i < 5; i++) {
            tempTimes[i] = rankTimeTable[i][selectedCar];
            tempNames[i] = rankNameTable[i][selectedCar];
        }
        for (int i = 0; i < 5; i++) {
            if (tempTimes[i] > totalTime) {
                rankTimeTable[i][selectedCar] = totalTime;
                rankNameTable[i][selectedCar] = playerName;
                for (int j = i + 1; j < 5; j++) {
                    rankTimeTable[j][selectedCar] = tempTimes[j - 1];
                    rankNameTable[j][selectedCar] = tempNames[j - 1];
                }
                break;
            }
        }
        saveRankings();
        clearRankTables();
    }

    /**
     * Plays the sound once when enabled and not muted. The mute flag is cleared on every call, so
     * a mute from hideNotify suppresses exactly one sound.
     */
    private void playSound(int soundIndex) {
        if (soundEnabled && !soundMuted) {
            sounds[soundIndex].play(1);
        }
        soundMuted = false;
    }

    /**
     * Reads check.wav into index 1 and tick.wav into index 0, passing the same 100000-byte buffer
     * to each Sound. Any failure is swallowed.
     */
    private void loadSounds() {
        sounds = new Sound[2];
        try {
            InputStream inputStream = getClass().getResourceAsStream("/check.wav");
            byte[] audioData = new byte[100000];
            inputStream.read(audioData, 0, audioData.length);
            sounds[1] = new Sound(audioData, 5);
            sounds[1].init(audioData, 5);
            inputStream.close();
            inputStream = getClass().getResourceAsStream("/tick.wav");
            inputStream.read(audioData, 0, audioData.length);
            sounds[0] = new Sound(audioData, 5);
            sounds[0].init(audioData, 5);
            inputStream.close();
        } catch (Exception ex) {
        }
    }

    private void stopSounds() {
        for (int i = 0; i < 2; i++)
            sounds[i].stop();
    }

    /**
     * Restarts the game loop and clears the four keys that menus treat as confirm, then brings
     * this canvas back to the display.
     */
    public final void showCanvas() {
        startThread();
        inputKeys.num5 = false;
        inputKeys.fire = false;
        inputKeys.send = false;
        inputKeys.softLeft = false;
        Midlet.display.setCurrent(instance);
    }

    /**
     * 短信点费对话框回调方法
     */
    public final void onDialogResult(Object dialogId) {
        startThread();
        inputKeys.num5 = false;
        inputKeys.fire = false;
        inputKeys.send = false;
        inputKeys.softLeft = false;
        if (((Integer) dialogId).intValue() == 1) {
            SmsFeeCanvas.saveCount("zhengban", 1);

            // Continues straight into the saved career when sentCount is 2 and a save exists;
            // otherwise the main menu stays.
            if (activationForm.sentCount == 2 && hasSaveGame()) {
                resetGameState(false);
                setMenuState(1);
            }
            Midlet.display.setCurrent(instance);
            return;
        }
        if (((Integer) dialogId).intValue() == 2) {
            SmsFeeCanvas.saveCount("guan4", 1);
            playSound(1);
            screenState = 12;
            Midlet.display.setCurrent(instance);
            return;
        }
        if (((Integer) dialogId).intValue() == 3) {
            SmsFeeCanvas.saveCount("guan5", 1);
            playSound(1);
            screenState = 12;
            Midlet.display.setCurrent(instance);
            return;
        }
        if (((Integer) dialogId).intValue() == 4) {
            SmsFeeCanvas.saveCount("car", selectedCar);
            if (tier < 3) {
                tier++;
                unlockedRound = 1;
            }
            saveGame();
            setMenuState(0);
            Midlet.display.setCurrent(instance);
        }

    }

    /**
     * Look-ahead offsets of the camera, eased by 2 pixels per frame in updateCamera and reset at
     * each race start.
     */
    public int cameraOffsetX;
    public int cameraOffsetY;
    /**
     * Per part, 1 when a repair was bought on the repair screen after this race.
     */
    public int[] repairFlags;
    /**
     * Repair points left, 30 at race start.
     */
    public int points;
    /**
     * Row of the new record in rankNames, or -1 when none; 0 means the race was won.
     */
    public int highlightedRank;
    public long[][] rankTimeTable;
    public String[][] rankNameTable;
    public static final String statLabels[] = { "剩余点数", "转向力", "加速度", "极限速度" };

    /**
     * Pixel width of each button, indexed like buttonLabels; both hold 23 entries.
     */
    public static final byte buttonWidths[] = { 51, 29, 63, 51, 51, 75, 63, 63, 63, 63, 63, 63, 75, 75, 75,
            75, 63, 63, 51, 39, 39, 51, 51 };

    public static final String menuLabels[] = { "配置赛车", "修理赛车", "菜单", "本站结束", "分钟", "锁定", "完成", "载入中", "选项",
            "玩家名字", "无法继续比赛", "关于", "帮助" };

    public static final String buttonLabels[] = { "继续", ".", "新游戏", "选项", "退出",
            "赛车设置", "下一站", "第一站", "第二站", "第三站", "第四站", "高分榜", "选择赛车",
            "重新开始", "重新比赛", "赛车维修", "下一步", "第五站", "返回", "是", "否",
            "关于", "帮助" };

    /**
     * Names of the six car.damage entries; the repair screen groups them in pairs under statLabels
     * 1 to 3.
     */
    public static final String partLabels[] = { "震动", "轮胎", "引擎", "车身", "变速箱", "排气装置" };

    /**
     * 0 is the delete prompt, 1 and 2 the sound on and off labels, 3 and 4 the stage-win lines and
     * 5 and 6 the champion lines.
     */
    public static final String messageLabels[] = { "要删除上一次游戏记录吗？",
            "菜单声音 开", "菜单声音 关", "祝贺你获得赛段冠军！", "", "祝贺你获得比赛", "总冠军!" };

    /**
     * 0 to 2 are weather and 3 and 4 surface types, indexed by trackWeather and trackSurfaces.
     */
    public static final String weatherLabels[] = { "雨天", "晴天", "雪天", "柏油路", "泥地" };

    public static final String stageLabels[] = { "第一站", "第二站", "第三站", "第四站",
            "第五站" };

    /**
     * 0 to 2 are car names, 3 to 14 four spec rows at stride 3 per car, and 15 to 19 one line per
     * track.
     */
    public static final String carSpecLabels[] = { "罗孚 世亚", "雪铁龙 塞纳", "奥迪 卡特罗",
            "1588毫升", "1977毫升", "2110毫升", "2驱", "4驱", "4驱", "212 马力",
            "314 马力", "550 马力", "952 千克", "1198 千克", "1090 千克",
            "112.5 英里", "130 英里", "112.5 英里", "130 英里", "130 英里" };

    /**
     * Vertical offset of the help and about lines, reset to 150 when those screens close.
     */
    public int creditsScroll = 150;
    public int creditsPaused = 0;

    /**
     * Last car position outside any wall, used by bounceCar.
     */
    public int savedX;
    public int savedY;

    /**
     * Per-car base values for the three coefficients computed in updateCar, each mapped from 30 to
     * 150 through interpolate.
     */
    public int[] topSpeedBase = { 50, 70, 100 };// 极限速度
    public int[] gearboxBase = { 50, 70, 80 };// 变速箱
    public int[] steeringBase = { 100, 80, 60 };// 灵敏度

    /**
     * Damage at the start of the current race, filled by backupDamage.
     */
    public int[] damageBackup = null;

    /**
     * Scratch buffer for text blocks, released after each read.
     */
    public byte[] textBuffer;

    /**
     * Shared cursor for readLine; each caller resets it before reading.
     */
    public static int readPos;
    public static String value; // 短信内容
    public static String key; // 短信发送地址
    public String mark;

    /**
     * Splash progress state, static so it persists across paints; introPhase drops to 0 at the
     * first image change.
     */
    public static int introPhase = 1;
    public static int progressBarX = 0;

    /**
     * 负责读取 index 配置文件
     */
    private void loadIndexConfig() {
        InputStream inputStream = null;
        try

        {
            inputStream = getClass().getResourceAsStream("/index.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(
                    inputStream);
            StringBuffer stringBuffer = new StringBuffer();
            int theChar = 0;

            while ((theChar = inputStreamReader.read()) >= 0) {
                stringBuffer.append((char) theChar);
            }
            String str = stringBuffer.toString();
            // The first field runs from the first '#' to just before the first newline.
            int start = str.indexOf("#") + 1;
            int end = str.indexOf("\n") - 1;
            key = str.substring(start, end);
            // The second field starts after the next '#' following the first field.
            start = str.indexOf("#", end) + 1;
            end = str.indexOf("\n", start) - 1;
            value = str.substring(start, end);
            // The third field runs to the end of the text.
            mark = str.substring(str.indexOf("#", end) + 1, str.length());
            key = new String(TextDecoder.decode(key));
            value = value + mark;

            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
