/*
 * Runs the game's whole front end as one MIDP Canvas state machine. The static state byte chooses
 * what paint draws each frame and how keyPressed reacts, and changeScene performs most
 * transitions. Most drawing is queued through Painter with a depth, then drawn in one pass by
 * flushDrawQueue at the end of paint; a few screens draw straight onto the Graphics. The static
 * frameCounter is reset on each scene change and reused per state as a timer, a page number or a
 * cursor, while tickCount only grows and drives animation. Bag, equipment and stat rules live in
 * bagItems, equipSlots and recalcStats, and saveGame and loadGame copy them, with story progress,
 * to and from a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the new screen in the static instance field and creates its GameData. The
 * current state, the frame counters and the menu cursors are static, so every method shares a
 * single set of them.
 */
public final class GameScreen extends Canvas {

    public static byte currentSceneId = 0;
    /**
     * Layout code elsewhere uses 176, 220 and the centre point 88, 110 as literals, so these two
     * constants do not drive the layout on their own.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 220;
    protected static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * keyPressed receives these negative codes for the arrows, fire and the soft keys and matches
     * them as literals. -6 is the left soft key and -7 the right one.
     */
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7, KEY_FIRE = -5;
    /**
     * Number keys arrive as their character codes, '0' being 48. keyPressed treats keys 2, 8, 4, 6
     * and 5 (50, 56, 52, 54, 53) like up, down, left, right and fire.
     */
    public static final byte KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51,
            KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55,
            KEY_8 = 56, KEY_9 = 57, KEY_STAR = 42, KEY_POUND = 35;
    /**
     * Values taken by state. paint and keyPressed switch on them as plain numbers, and a value
     * only has an effect where one of those switches has a case for it. -3 to 0 are the four
     * splash images.
     */
    protected static final byte STATE_SPLASH_1 = -3, STATE_SPLASH_2 = -2, STATE_SPLASH_3 = -1, STATE_SPLASH_4 = 0, STATE_LOADING = 1, STATE_MENU_INIT = 2, STATE_MENU_BG = 3, STATE_HELP_INIT = 4,
            STATE_HELP_BODY = 5, STATE_ABOUT_INIT = 6, STATE_ABOUT_BODY = 7, STATE_STAGE_INIT = 8, STATE_STAGE_PICK = 9, STATE_STAGE_LIST = 10,
            STATE_STAGE_SHOW = 11, STATE_STAGE_DONE = 13, STATE_STAGE_CONFIRM = 14, STATE_STAGE_ANIM = 15,
            STATE_STORY_START = 16, STATE_STORY_END = 17, STATE_DIALOG_RUN = 18, STATE_ITEM_INIT = 19,
            STATE_CREDITS_START = 20, STATE_THANKS = 21, STATE_STORY_PAGE = 22, STATE_INVENTORY = 23, STATE_ATTRIBUTES = 24,
            STATE_ITEM_DETAIL = 25, STATE_ITEM_USE = 26, STATE_ITEM_MENU = 27, STATE_ITEM_TOP = 28, STATE_USE_MENU = 29, STATE_SAVE_MENU = 30,
            STATE_SAVE_SLOT = 31, STATE_STAGE_SELECT = 32, STATE_SOUND_PROMPT = 33, STATE_LOAD_SCREEN = 34, STATE_INTRO_TOP = 35, STATE_INTRO_BODY = 36, STATE_UNUSED_37 = 37;
    String[] attrTabNames = new String[]{"属性", "装备", "物品", "任务", "存档"};
    String[] itemTabNames = new String[]{"查看", "使用", "分解", "丢弃", "取消"};
    String[] closeTabNames = new String[]{"查看", "丢弃", "取消"};
    /**
     * Created on the second frame of the start-up loading screen (state 34). showNotify and
     * hideNotify test it for null because the Canvas can be shown or hidden before then.
     */
    static AudioPlayer audioPlayer;
    /**
     * Current screen, starting at the first splash image. Most changes go through changeScene;
     * paint also sets 9 directly when endingReady is true.
     */
    static byte state = -3;
    /**
     * Screen that settings, help, about, item detail, task and save screens return to on the right
     * soft key. changeScene records it, and paint also pins it while the main menu, the pause menu
     * or gameplay is showing.
     */
    static byte prevState = -3;
    /**
     * changeScene zeroes frameCounter, which each state reuses: a frame timer for splashes,
     * loading and transitions, the page in help, the yes/no cursor after death, and the scroll
     * step in dialogs. menuIndex is the cursor of both the main menu and the pause menu, and it
     * returns to 0 after any choice.
     */
    static int frameCounter = 0, menuIndex = 0;
    static boolean musicOn = true;
    /**
     * Incremented once per paint and never reset; animations choose their frame with tickCount %
     * n.
     */
    public static int tickCount = 0;
    public static boolean flagOne = false, flagTwo = false;
    GameData gameData;
    static GameScreen instance;
    /**
     * keyPressed wraps menuIndex with these arrays' lengths, six each. The visible labels are rows
     * of image 63, chosen in drawArrowButton.
     */
    String[] mainMenuItems = {"新游戏", "读取存档", "帮助", "关于", "设置", "退出"}, pauseMenuItems = {"返回游戏", "返回菜单", "帮助", "关于", "设置", "退出"};
    String[] pendingDialog = null;
    int dialogStep = 0;
    boolean storyMode;
    String[] characterNames = {"", "孙悟空", "唐僧", "猪八戒", "沙僧",
        "孔雀公主", "土地", "小钻风", "二大王", "头盔男", "芙蓉姐姐", "天线妹妹", "吴梦达", "黄贱祥",
        "", "", ""};
    /**
     * Per dialog group and part, the icon number handed to drawItemIcon, where 0 draws no icon. It
     * is read from dialog.dat together with dialogTexts.
     */
    byte[][] dialogFlags;
    /**
     * Per dialog group and part, the text, wrapped to 7 characters per line when shown. Both
     * tables stay null until loadDialogData runs on the start-up loading screen.
     */
    String[][] dialogTexts;
    /**
     * At rest two wrapped dialog lines are visible. While scrolling, drawDialogBox draws MAX_LINES
     * + 1 lines so the incoming line slides into view.
     */
    static final int MAX_MENU = 7, MAX_LINES = 2;
    /**
     * dialogLine is the first visible wrapped line of part dialogPart in group dialogGroup.
     * drawDialogBox advances all three, and finishDialog acts on the group.
     */
    static int dialogLine;
    static byte dialogGroup, dialogPart;
    /**
     * True while a one-line scroll runs. keyPressed in state 10 only starts a scroll when this is
     * false, so presses during the animation are ignored.
     */
    boolean dialogScrolling;
    static final byte SPEED_UNUSED = 1;
    static boolean battleReady, debugMode;
    byte rowCount;
    /**
     * Fields for the state 15 tile transition, where cellSize is the number of tile columns.
     * cellWidth is 176 / 8 = 22 px, cellRows is 220 / 22 + 1 = 11, and queueLimit is 11 * 1 + 22 /
     * 2 + 2 = 24 frames. ringCounts holds one growth counter per tile row.
     */
    byte cellSize = 8;
    byte spreadStep = 1;
    byte maxRings = 3;
    int cellWidth = SCREEN_WIDTH / cellSize;
    int cellRows = SCREEN_HEIGHT / cellWidth + 1;
    int[] ringCounts = new int[cellRows];
    int queueLimit = cellRows * spreadStep + cellWidth / 2 + 2;
    private static final String[] aboutLines = {
        "蓝海无线代理发行", "客服电话及邮箱：", "010-00000000",
        "service@publisher.example", "开发:星辰游戏"
    };
    /**
     * Help text: 23 lines shown 7 per page, which drawHelpScreen turns into 4 pages.
     */
    static final String[] storyText = {
        "游戏背景", "话说好色的唐僧、", "性格暴烈的孙悟空、", "懒惰至极的猪八戒", "和性情冷漠的沙僧",
        "四人从东土大唐出", "发，一日，师徒一行", "人来到一座大山的", "山脚下，放眼看去连", "绵数百里，没有尽", "头，并且大家都十",
        "分疲惫，于是决定", "休息片刻.就在这段", "时间,发生了一段不", "为人知的故事", "按键说明", "方向键左右:移动",
        "方向键上:跳", "数字键5:攻击/对话", "数字键7:切换必杀", "数字键9:必杀", "杀死敌人会增加", "自己的血和魔法值"
    };
    /**
     * Computed by drawHelpScreen each frame and read by keyPressed so paging stops at the last
     * page.
     */
    private int storyPages;
    int marker = 0;
    boolean keyHeld;
    boolean stageLoaded;
    boolean soundOn;
    /**
     * When set, the next gameplay frame (state 7) switches straight to state 9. The attribute
     * panel clears it.
     */
    boolean endingReady = false;
    public static final byte SCENE_BATTLE_END = 15, SCENE_SPLASH = 0, SCENE_LOADING = 1,
            SCENE_MAIN_MENU = 2, SCENE_MAP = 3, SCENE_SETTINGS = 4, SCENE_HELP = 5,
            SCENE_ABOUT = 6, SCENE_STAGE_SELECT = 7, SCENE_SAVE = 8, SCENE_STORY = 9, SCENE_RECORD = 10,
            SCENE_BATTLE = 11, SCENE_DIALOG = 12, SCENE_INVENTORY = 13, SCENE_CREDITS = 14,
            OPTION_NEW = 0, OPTION_LOAD = 1, OPTION_HELP = 2, OPTION_ABOUT = 3, OPTION_SETTINGS = 4,
            KEY_CODE_3 = 51, KEY_CODE_2 = 50, KEY_CODE_4 = 52, KEY_CODE_5 = 53, KEY_CODE_6 = 54,
            KEY_CODE_7 = 55, TRACK_SPLASH = 0, TRACK_MAIN = 1, TRACK_BATTLE = 2;
    /**
     * Five equipment slots, one per item category. In each row, [0] is the count (0 means empty),
     * [1] the item id and [2] the grade, while [3] is only saved and loaded. Slot k holds ids 10k
     * to 10k + 9, as consumeItem computes with id / 10. resetGame replaces this array with a new
     * one.
     */
    static byte[][] equipSlots = {
        {0, 0, 0, 0}, {0, 10, 0, 0}, {1, 20, 0, 0},
        {0, 30, 0, 0}, {0, 40, 0, 0}
    };
    /**
     * Per item id, [0] is the name and [1] to [3] are description lines. drawDetailPanel shows
     * one, two or three of those lines depending on grade.
     */
    String[][] itemNames = new String[60][4];
    /**
     * Per item id, columns 4 to 14 come from item.dat and recalcStats sums them. The loader never
     * fills columns 0 to 3.
     */
    short[][] itemStats = new short[60][15];
    /**
     * One cursor per menu: [0] tab menu (23), [2] equip slot (25), [3] bag cell (26), [4] equip
     * actions (27), [5] use menu (29), [6] save slot (30 and 31), [7] drop menu (36). changeScene
     * zeroes all of them on entering 23 or 2.
     */
    static int[] menuCursors = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final byte TAB_ATTR = 0, TAB_EQUIP = 1, TAB_ITEM = 2, TAB_TASK = 3, TAB_FILE = 4,
            TAB_EXTRA_A = 5,
            TAB_EXTRA_B = 6,
            TAB_EXTRA_C = 7;
    /**
     * Text colour by item grade; grade 0 is white.
     */
    int[] itemColors = {16777215, 65292, 16711926, 16711926};
    /**
     * Item id and grade shown by the detail panel (state 28), set just before changing to it.
     */
    int introId, introLevel;
    /**
     * Twenty bag rows of {count, id, grade}. Filled rows are kept packed at the front. countItems,
     * hasItem and the bag cursor all stop at the first row whose count is below 1, so ids left in
     * empty rows are ignored.
     */
    byte[][] bagItems = new byte[20][3];
    /**
     * recalcStats rebuilds most of these totals from equipment. killCount and escapeCount instead
     * count the used items with ids 50 and 51. They are added to attack and defence and are saved.
     */
    int statHp, statAtk, statMagic, statMagicDef, statDodge,
            statAtkBonus, statDefBonus, statSpeed, statSpeedBonus,
            statLuck, extraStat, killCount, escapeCount;
    /**
     * openRecordStore opens this at the start of each save or load, and it is closed again before
     * that method returns.
     */
    RecordStore recordStore;
    /**
     * Per save slot: year % 100, month 1 to 12, day, hour, minute, second and player level. A 0 in
     * the year byte marks the slot as empty both for the save panel and for loading.
     */
    static byte[][] saveDates = new byte[4][7];
    Calendar calendar;
    /**
     * Name of each map node, shown in the map prompt for selectedStage.
     */
    final String[] mapNames = {
        "狮驼岭下", "鸣人村庄", "家猪林", "狮驼岭", "白象洞穴", "青狮洞穴", "照本山", "孔雀洞府", "北海龙宫",
        "狮驼城", "灵山"
    };
    /**
     * Per map node, 1 if it can be entered. Nodes 0 and 1 start open and resetGame only clears
     * nodes from 2 on; finishDialog opens the others as dialogs end.
     */
    byte[] stageDone = {
        1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * GameData.stage value loaded when a map node is entered; for example, node 4 loads stage 5.
     */
    final byte[] stageEngineIds = {
        0, 1, 2, 3, 5, 7, 14, 16, 10, 9, 12
    };
    /**
     * Screen position of each map node. The player walks to x + 5, y - 15, so node 5 at (74, 86)
     * puts the player at (79, 71).
     */
    final short[][] stagePositions = {
        {24, 186}, {74, 136}, {124, 86}, {124, 136}, {124, 186}, {74, 86},
        {74, 36}, {124, 36}, {24, 136}, {24, 86}, {24, 36}
    };
    /**
     * Neighbour node of each map node in the order up, down, left, right, with -1 meaning no move.
     * From node 1, {5, 0, 8, 2}, up goes to node 5 and right to node 2.
     */
    final byte[][] menuLinks = {
        {-1, -1, -1, 1}, {5, 0, 8, 2}, {0, 3, 1, -1}, {2, 4, -1, -1},
        {3, -1, -1, -1}, {6, 1, -1, -1}, {-1, 5, -1, 7}, {-1, -1, 6, -1},
        {9, -1, -1, 1}, {10, 8, -1, -1}, {-1, 9, -1, -1}
    };
    /**
     * Current map node. It is set to -1 when the player dies and is saved as an int.
     */
    int selectedStage;
    int splashStep;
    int creditsStep;
    /**
     * Phase of updateIntro; only phase 0 has script steps.
     */
    int loadPhase;

    public GameScreen() {
        // Full-screen mode gives the Canvas the area normally taken by the title and commands.
        setFullScreenMode(true);
        GameScreen.instance = this;
        this.gameData = new GameData();
    }

    /**
     * Entry point for most screen changes. It zeroes frameCounter so each state's timers and
     * frameCounter cursors start fresh, and it stores the outgoing state in prevState for the
     * screens that return with the back key.
     */
    public static void changeScene(byte sceneId) {
        GameScreen.frameCounter = 0;
        // Leaving 27 (equip actions) or 29 (use menu) keeps the older prevState. The item detail
        // screen opened from them therefore returns to the equipment list (25) or the bag (26),
        // not to the small menu.
        if (GameScreen.state != STATE_ITEM_MENU && GameScreen.state != STATE_USE_MENU) {
            GameScreen.prevState = GameScreen.state;
        }
        GameScreen.state = sceneId;
        // Entering the tab menu (23) or the main menu (2) clears every menu cursor, so those menus
        // and the panels under them start on their first entry.
        if (sceneId == STATE_INVENTORY || sceneId == STATE_MENU_INIT) {
            for (int i = 0; i < GameScreen.menuCursors.length; i++) {
                GameScreen.menuCursors[i] = 0;
            }
        }
    }

    /**
     * Queues image 60 with its top-left at the camera origin, at depth 0, behind the main menu
     * button.
     */
    private void drawLoadingFrame() {
        Painter.addImage(60, TileMapView.cameraX, TileMapView.cameraY, 20, (byte) 0, 0);
    }

    /**
     * Clearing storyMode here makes the next story page (state 22) show the opening text. The
     * label row equals menuIndex, because labels maps each index to itself.
     */
    public void drawMenuBackground(final Graphics graphics) {
        this.storyMode = false;
        this.clearScreen(graphics, 0);
        final byte[] labels = {0, 1, 2, 3, 4, 5};
        this.drawLoadingFrame();
        this.drawArrowButton(88, 205, labels[GameScreen.menuIndex], 10);
    }

    /**
     * Menu label: row label of image 63 (13-px rows, 49 px wide) over a base image. An animated
     * arrow sits 38 px to each side, cycling 4 frames by tickCount; the right arrow runs the frames
     * in the order 0, 3, 2, 1.
     */
    public void drawArrowButton(final int x, final int y, final int label, final int depth) {
        // Anchor 33 is BOTTOM | HCENTER, so (x, y) is the bottom centre of the base image and the
        // label row sits 10 px above it.
        Painter.addImage(61, x, y, 33, (byte) 0, depth);
        Painter.addImageRegion(63, x, y - 10, 0, label * 13, 49, 13, 33, (byte) 0, depth);
        // Arrow frames 0 and 2 are thin 4 x 19 and 19 x 4 strips, and frames 1 and 3 reuse the
        // same 15 x 15 square. Frame 3 is the one drawn with transform 1.
        final byte[][] rects = {{0, 0, 4, 19}, {4, 4, 15, 15}, {0, 19, 19, 4}, {4, 4, 15, 15}};
        final byte[] leftFrames = {0, 1, 2, 3};
        Painter.addImageRect(64, x - 28 - 10, y - 17, rects[leftFrames[GameScreen.tickCount % 4]], 3, (leftFrames[GameScreen.tickCount % 4] == 3) ? ((byte) 1) : ((byte) 0), depth);
        final byte[] rightFrames = {0, 3, 2, 1};
        Painter.addImageRect(64, x + 28 + 10, y - 17, rects[rightFrames[GameScreen.tickCount % 4]], 3, (rightFrames[GameScreen.tickCount % 4] == 3) ? ((byte) 1) : ((byte) 0), depth);
    }

    /**
     * Pause menu button. x and y are the camera offsets, so the button lands at screen (88, 95).
     * Options 0 and 1 use labels 7 and 6, and options 2 to 5 use the main menu's labels.
     */
    private void drawDialogFrame(final Graphics graphics, final int x, final int y) {
        this.drawArrowButton(88 + x, -15 + (y + 110), (new byte[]{7, 6, 2, 3, 4, 5})[GameScreen.menuIndex], 1000);
    }

    /**
     * Fills 176 x 220 at the camera origin. After paint's translate(-cameraX, -cameraY) this is
     * exactly the visible screen.
     */
    public void clearScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(TileMapView.cameraX, TileMapView.cameraY, 176, 220);
    }

    /**
     * Closing credits, entered after the ending story. The text block starts at y 220 and rises 5
     * px per frame until it reaches -20 at frame 48, where it stops; at frame 101 the main menu
     * takes over.
     */
    private void drawEndingCredits() {
        ++GameScreen.frameCounter;
        int n = 220 - GameScreen.frameCounter * 5;
        if (n < -20) {
            n = -20;
        }
        if (GameScreen.frameCounter <= 100) {
            final String[] array = {"恭喜通关", "", "", "制作", "程序:张三", "美工:李四", "策划:赵六", "开发公司:", "星辰游戏"};
            for (int i = 0; i < array.length; ++i) {
                Painter.addText((byte) 4, array[i], 88, n + i * 20, Graphics.HCENTER | Graphics.BOTTOM, 16777215, 0);
            }
        }
        else {
            changeScene((byte) 2);
        }
    }

    /**
     * Shows the splash image for the given state, centred on white. frameCounter is incremented
     * before the test, so the image stays for 19 frames. On the 20th frame keyPressed(48) advances
     * exactly as a key would, so any real key also skips a splash early.
     */
    private void drawFadeImage(final Graphics graphics, final int splash) {
        Image image = null;
        switch (splash) {
            case -3: {
                image = Painter.getImage(65);
                break;
            }
            case -2: {
                image = Painter.getImage(80);
                break;
            }
            case -1: {
                image = Painter.getImage(22);
                break;
            }
            case 0: {
                image = Painter.getImage(60);
                break;
            }
        }
        if (++GameScreen.frameCounter < 20) {
            this.clearScreen(graphics, 16777215);
            graphics.drawImage(image, 88, 110, 1 | 2);
        }
        else {
            this.keyPressed(48);
        }
    }

    /**
     * Each frame steps tickCount, draws or queues the current state's content, then flushes the
     * queue in depth order. States tied to the world first translate by the negative camera
     * position, so world coordinates land on screen and fixed panels are placed at camera +
     * offset.
     */
    protected void paint(final Graphics graphics) {
        ++GameScreen.tickCount;
        graphics.setFont(GameScreen.font);
        switch (GameScreen.state) {
            case -3: {
                this.drawFadeImage(graphics, -3);
                break;
            }
            case -2: {
                this.drawFadeImage(graphics, -2);
                break;
            }
            case -1: {
                this.drawFadeImage(graphics, -1);
                break;
            }
            case 0: {
                this.drawFadeImage(graphics, 0);
                break;
            }
            case 1: {
                // From here on, drawing at (cameraX + x, cameraY + y) lands at screen (x, y).
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.drawLoadingProgress(graphics);
                break;
            }
            case 2: {
                // Main menu. The camera is reset so image and text positions are screen positions,
                // and stage and dialogStep return to 0 on every frame the menu shows.
                TileMapView.setCamera(0, 0);
                GameScreen.prevState = 2;
                this.clearScreen(graphics, 0);
                this.drawMenuBackground(graphics);
                GameData.stage = 0;
                GameScreen.musicOn = true;
                this.dialogStep = 0;
                break;
            }
            case 3: {
                // The pause menu draws the frozen scene behind its button. prevState is pinned to
                // 3 so settings, help and about return here.
                GameScreen.prevState = 3;
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                GameData.scene.render(graphics);
                this.drawDialogFrame(graphics, TileMapView.cameraX, TileMapView.cameraY);
                break;
            }
            case 4: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.clearScreen(graphics, 0);
                this.drawSettings(graphics);
                break;
            }
            case 5: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.clearScreen(graphics, 0);
                this.drawHelpScreen(graphics);
                break;
            }
            case 6: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.clearScreen(graphics, 0);
                this.drawAboutScreen(graphics, TileMapView.cameraX, TileMapView.cameraY);
                break;
            }
            case 7: {
                // Gameplay: update, then render. Writing state directly instead of calling
                // changeScene leaves frameCounter and prevState untouched.
                GameScreen.prevState = 7;
                this.gameData.update();
                this.gameData.render(graphics, true);
                if (this.endingReady) {
                    GameScreen.state = 9;
                    break;
                }
                break;
            }
            case 10: {
                // In a dialog only the player keeps updating. The dialog box itself is drawn after
                // the queue flush at the end of paint.
                GameData.player.update();
                this.gameData.render(graphics, true);
                break;
            }
            case 11: {
                this.gameData.render(graphics, false);
                break;
            }
            case 14: {
                // After loading, one more render runs under the closing fade, which starts
                // gameplay after 10 frames.
                GameData.player.update();
                this.gameData.render(graphics, false);
                this.drawSplashFade(graphics);
                break;
            }
            case 15: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                // Transition tiles; updateBattle picks the next state once they cover the screen.
                this.updateBattle(graphics);
                break;
            }
            case 16: {
                this.switchToMenu(graphics);
                break;
            }
            case 18: {
                // Credits use screen coordinates, so the camera is reset before the translate.
                TileMapView.setCamera(0, 0);
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.clearScreen(graphics, 0);
                this.drawEndingCredits();
                break;
            }
            case 19: {
                // Keeps the world running for 20 frames before the tile transition in state 15.
                this.gameData.update();
                this.gameData.render(graphics, true);
                this.updateLoading();
                break;
            }
            case 20: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.clearScreen(graphics, 0);
                this.drawContinueQuestion(graphics);
                break;
            }
            case 21: {
                this.clearScreen(graphics, 0);
                this.drawThanks(graphics);
                break;
            }
            case 22: {
                // The story page draws straight onto the Graphics without a translate.
                this.drawStory(graphics);
                break;
            }
            case 23: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                // Tab menu over the scene background and the scene.
                GameData.scene.drawBackground(graphics);
                GameData.scene.render(graphics);
                this.drawTabs(50 + TileMapView.cameraX, 40 + TileMapView.cameraY, 100);
                break;
            }
            case 24: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.drawAttributePanel(8 + TileMapView.cameraX, 4 + TileMapView.cameraY, 100);
                this.endingReady = false;
                break;
            }
            case 25: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.drawEquipPanel(23 + TileMapView.cameraX, 25 + TileMapView.cameraY, 100);
                break;
            }
            case 26: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                GameData.scene.drawBackground(graphics);
                GameData.scene.render(graphics);
                this.drawBagPanel(23 + TileMapView.cameraX, 25 + TileMapView.cameraY, 100);
                this.gameData.paintEffects(graphics);
                break;
            }
            case 27: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.drawItemMenu(58 + TileMapView.cameraX, 60 + TileMapView.cameraY, 100);
                break;
            }
            case 28: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                // Detail panel, 15 px further left than the other panels, showing introId at grade
                // introLevel.
                this.drawDetailPanel(48 + TileMapView.cameraX - 15, 50 + TileMapView.cameraY, 100, this.introId, this.introLevel);
                break;
            }
            case 29: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.drawUseMenu(50 + TileMapView.cameraX, 40 + TileMapView.cameraY, 100);
                break;
            }
            case 30:
            // Save (30) and load (31) share one panel; only keyPressed tells them apart.
            case 31: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.drawSaveSlot(18 + TileMapView.cameraX, 35 + TileMapView.cameraY, 100);
                break;
            }
            case 32: {
                // drawMap resets the camera itself and only queues drawing, so no translate is
                // needed here.
                this.drawMap(0, 0);
                break;
            }
            case 33: {
                this.drawMusicPrompt(graphics);
                break;
            }
            case 34: {
                this.drawLoadingScreen(graphics);
                break;
            }
            case 35: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                // currentTask is recomputed every frame as the first task whose state is not 1,
                // the first unfinished one. If all tasks are done the previous value stays.
                for (int i = 0; i < this.gameData.taskStates.length; ++i) {
                    if (this.gameData.taskStates[i] != 1) {
                        this.gameData.currentTask = i;
                        break;
                    }
                }
                this.drawTaskPanel(18 + TileMapView.cameraX, 35 + TileMapView.cameraY, 100, this.gameData.currentTask);
                break;
            }
            case 36: {
                graphics.translate(-TileMapView.cameraX, -TileMapView.cameraY);
                this.drawHelpMenu(50 + TileMapView.cameraX, 40 + TileMapView.cameraY, 100);
                break;
            }
            case 37: {
                this.updateIntro(graphics);
                break;
            }
        }
        // Everything queued above is drawn now and the queue is emptied.
        this.flushDrawQueue(graphics);
        // The dialog box draws straight onto the Graphics after the flush, so it covers every
        // queued layer whatever that layer's depth.
        if (GameScreen.state == 10) {
            this.drawDialogBox(graphics, TileMapView.cameraX, TileMapView.cameraY);
        }
    }

    /**
     * Yes/no question after death. frameCounter is the cursor, 0 for yes and 1 for no, so the
     * marker sits at y 80 or 100 beside the answers; its two frames alternate each tick.
     */
    public void drawContinueQuestion(final Graphics graphics) {
        Painter.drawText(graphics, "是否继续游戏", 88 + TileMapView.cameraX, 50 + TileMapView.cameraY, Graphics.HCENTER | Graphics.TOP, 16777215);
        Painter.drawText(graphics, "是", 88 + TileMapView.cameraX, 80 + TileMapView.cameraY, Graphics.HCENTER | Graphics.TOP, 16777215);
        Painter.drawText(graphics, "否", 88 + TileMapView.cameraX, 100 + TileMapView.cameraY, Graphics.HCENTER | Graphics.TOP, 16777215);
        final byte[][] rects = {{0, 0, 10, 12}, {10, 0, 10, 12}};
        Painter.addImageRect(71, 50 + TileMapView.cameraX, 80 + 20 * GameScreen.frameCounter + TileMapView.cameraY, rects[GameScreen.tickCount % 2], 20, (byte) 1, 10);
    }

    /**
     * Pre-transition wait (state 19). A player in state 9 or 21 is turned left and held in state
     * 21, and after 20 frames the tile transition starts.
     */
    public void updateLoading() {
        if (GameData.player.state == 21 || GameData.player.state == 9) {
            GameData.player.facingRight = false;
            GameData.player.setState((byte) 21);
        }
        if (++GameScreen.frameCounter == 20) {
            changeScene((byte) 15);
        }
    }

    /**
     * Moves straight on to gameplay (state 7).
     */
    private void switchToMenu(final Graphics graphics) {
        changeScene((byte) 7);
    }

    /**
     * Scrolling story page. storyMode selects the ending text, set by updateBattle at stage 17, or
     * the opening text, reset by drawMenuBackground.
     */
    public void drawStory(final Graphics graphics) {
        this.clearScreen(graphics, 0);
        graphics.setColor(16777215);
        String s;
        if (this.storyMode) {
            s = "到此，这段鲜为人知的故事就告一段落了。但这只是他们师徒四人西天取经的一段小小的插曲，取经之路危险重重，之后的路程他们将遇见不同的事、不同的妖怪，发生的故事也将更加有趣、精彩……";
        }
        else {
            s = "此段故事讲述的是唐僧在去西天取经过程中的一段妇孺皆知的故事，但今天要爆料的是这其中一些鲜为人知的内幕：话说好色的唐僧、性格暴烈的孙悟空、懒惰至极的猪八戒和性情冷漠的沙僧四人从东土大唐出发，一路困难重重且内部矛盾不断。这一日，师徒一行人来到一座大山的山脚下，放眼看去连绵数百里，没有尽头，并且大家都十分疲惫，于是决定休息片刻。";
        }
        // Wrapped at 9 characters. Each line sits 20 px below the last, starting at y 210 -
        // frameCounter.
        final Vector lines = this.wrapText(s, 9);
        // The page scrolls while any line is still above the bottom edge. For 20 lines the test is
        // 200 - f + 400 > 0, and f grows by 2 per frame, so the page lasts 300 frames.
        if (200 - GameScreen.frameCounter + lines.size() * 20 > 0) {
            for (int i = 0; i < lines.size(); ++i) {
                graphics.drawString((String) lines.elementAt(i), 88, 210 - GameScreen.frameCounter + i * 20, Graphics.HCENTER | Graphics.TOP);
            }
            GameScreen.frameCounter += 2;
        }
        else {
            // Ends the page as the left soft key would: state 18 for the ending, state 1 for the
            // opening.
            this.keyPressed(-6);
        }
        graphics.setColor(0);
        // Black bars over the top and bottom 30 px hide lines as they enter and leave.
        graphics.fillRect(0, 0, 176, 30);
        graphics.fillRect(0, 190, 176, 30);
    }

    /**
     * Stage loading. gameData.onCommand receives steps 0 to 10, one per frame, while the bar grows
     * by 176 / 10 px per step. After step 10 the closing fade (state 14) starts and the stage
     * music plays.
     */
    private void drawLoadingProgress(final Graphics graphics) {
        this.clearScreen(graphics, 0);
        Painter.addText((byte) 4, "加载中" + GameScreen.frameCounter, 88 + TileMapView.cameraX, 110 + TileMapView.cameraY - 10, Graphics.HCENTER | Graphics.TOP, 16777215, 10);
        Painter.addRect((byte) 1, 0 + TileMapView.cameraX, 110 + TileMapView.cameraY + 10, GameScreen.frameCounter * 176 / 10, 2, true, 20, 16711680, 10);
        this.gameData.onCommand(GameScreen.frameCounter);
        if (++GameScreen.frameCounter >= 11) {
            changeScene((byte) 14);
            this.playBgm();
        }
    }

    public void drawTitle(final Graphics graphics, final int n, final int n2) {
        Painter.addImage(16, n, n2, 36, (byte) 0, 50);
    }

    public void drawEmpty(final int n, final int n2, final int n3, final int n4) {
    }

    /**
     * Reads dialog.dat. The file holds a short group count, then per group an entry count byte,
     * and per entry a flag byte, a short length and that many UTF-8 bytes. The name has no leading
     * slash, so it is resolved relative to this class's package. On a read error the stack trace
     * is printed and the tables keep whatever was filled.
     */
    public void loadDialogData() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("dialog.dat");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        this.dialogFlags = null;
        this.dialogTexts = null;
        try {
            final short groupCount = dataInputStream.readShort();
            this.dialogFlags = new byte[groupCount][];
            this.dialogTexts = new String[groupCount][];
            for (int i = 0; i < groupCount; ++i) {
                final int count = Painter.toUnsigned(dataInputStream.readByte());
                this.dialogFlags[i] = new byte[count];
                this.dialogTexts[i] = new String[count];
                for (int j = 0; j < count; ++j) {
                    this.dialogFlags[i][j] = dataInputStream.readByte();
                    final byte[] array = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(array);
                    this.dialogTexts[i][j] = new String(array, "UTF-8");
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits by character count, not pixel width. For example, "abcdefg" with width 3 gives "abc",
     * "def", "g". An empty string gives an empty Vector; a null string throws.
     */
    public Vector wrapText(String text, final int width) {
        final Vector vector = new Vector();
        while (!text.equals("")) {
            if (text.length() > width) {
                vector.addElement(text.substring(0, width));
                text = text.substring(width);
            }
            else {
                vector.addElement(text);
                text = "";
            }
        }
        return vector;
    }

    /**
     * icon is 1-based and 0 draws nothing. Icons sit in a sheet 4 columns wide with 40-px cells,
     * so icon 6 becomes index 5, column 1, row 1, source (40, 40).
     */
    public void drawItemIcon(final Graphics graphics, final int x, final int y, int icon) {
        if (icon == 0) {
            return;
        }
        --icon;
        Painter.drawImageRegion(graphics, 82, x, y, icon % 4 * 40, icon / 4 * 40, 40, 40, 36, 0);
    }

    /**
     * Shows a middle strip of image 16 that is 176 * eighths / 8 px wide, centred at x + 88, with
     * 6-px end caps outside it. For eighths 4 that is 88 px, with caps 44 px either side of centre.
     */
    public void drawTabStrip(final Graphics graphics, final int eighths, final int x, final int y) {
        Painter.drawImageRegion(graphics, 16, x + 88, y, 6, 0, 176 * eighths / 8, 54, Graphics.HCENTER | Graphics.BOTTOM, 0);
        Painter.drawImageRegion(graphics, 16, x + 88 - 176 * eighths / 16, y, 0, 0, 6, 54, Graphics.RIGHT | Graphics.BOTTOM, 0);
        Painter.drawImageRegion(graphics, 16, x + 88 + 176 * eighths / 16, y, 170, 0, 6, 54, Graphics.LEFT | Graphics.BOTTOM, 0);
    }

    /**
     * Draws the box for the current group and part straight onto the Graphics at the bottom of the
     * screen; n and n2 are the camera offsets. It also drives the scroll. While dialogScrolling is
     * set, text moves up 5 px per frame, and after 4 frames (20 px, one line) it advances
     * dialogLine, moves to the next part or ends the dialog.
     */
    public void drawDialogBox(final Graphics graphics, final int n, final int n2) {
        graphics.drawImage(Painter.getImage(16), n, n2 + 220, Graphics.BOTTOM | Graphics.LEFT);
        // The entry's flag byte is the icon, so a flag of 0 shows no icon.
        this.drawItemIcon(graphics, n + 6, n2 + 220 - 7, this.dialogFlags[GameScreen.dialogGroup][GameScreen.dialogPart]);
        // The indicator at the bottom-right alternates between two 14 x 12 frames every 2 ticks.
        Painter.drawImageRegion(graphics, 17, n + 176 - 5, n2 + 220, GameScreen.tickCount / 2 % 2 == 0 ? 14 : 0, 0, 14, 12, Graphics.RIGHT | Graphics.BOTTOM, 0);
        graphics.setColor(16777215);
        graphics.setFont(GameScreen.font);
        final Vector wrapText = this.wrapText(this.dialogTexts[GameScreen.dialogGroup][GameScreen.dialogPart], 7);
        final int size = wrapText.size();
        // Scroll frame. The clip confines text to a 40 px band, and three lines are drawn lifted
        // by frameCounter * 5. For a 3-line part at dialogLine 0, offsets 0, 5, 10 and 15 are
        // shown, then dialogLine becomes 1.
        if (this.dialogScrolling) {
            graphics.setClip(n, n2 + 220 - 47, 176, 40);
            for (int i = GameScreen.dialogLine; i < GameScreen.dialogLine + (MAX_LINES + 1); ++i) {
                if (i <= size - 1) {
                    graphics.drawString((String) wrapText.elementAt(i), 50 + n, n2 + 220 - 46 + (i - GameScreen.dialogLine) * 20 - GameScreen.frameCounter * 5, Graphics.TOP | Graphics.LEFT);
                }
            }
            // If the last line of the last part is already on top, the press ends the dialog at
            // once, without scrolling.
            if (GameScreen.dialogPart >= this.dialogTexts[GameScreen.dialogGroup].length - 1) {
                if (GameScreen.dialogLine + 1 > size - 1) {
                    this.finishDialog();
                    this.dialogScrolling = false;
                    return;
                }
            }
            else if (GameScreen.dialogLine + 1 >= size) {
                ++GameScreen.dialogPart;
                GameScreen.dialogLine = 0;
                GameScreen.frameCounter = 0;
                this.dialogScrolling = false;
                return;
            }
            // After the fourth scroll frame the lines have moved 20 px, exactly one row, so the
            // top line index advances.
            if (++GameScreen.frameCounter >= 4) {
                this.dialogScrolling = false;
                if (GameScreen.dialogPart >= this.dialogTexts[GameScreen.dialogGroup].length - 1) {
                    if (GameScreen.dialogLine + 1 > size - 1) {
                        this.finishDialog();
                        this.dialogScrolling = false;
                        GameScreen.frameCounter = 0;
                        return;
                    }
                    ++GameScreen.dialogLine;
                }
                else {
                    if (GameScreen.dialogLine + 1 >= size) {
                        ++GameScreen.dialogPart;
                        GameScreen.dialogLine = 0;
                        GameScreen.frameCounter = 0;
                        this.dialogScrolling = false;
                        return;
                    }
                    ++GameScreen.dialogLine;
                }
                this.dialogScrolling = false;
            }
        }
        else {
            // At rest, lines dialogLine and dialogLine + 1 are shown.
            for (int j = GameScreen.dialogLine; j < GameScreen.dialogLine + MAX_LINES; ++j) {
                if (j <= size - 1) {
                    graphics.drawString((String) wrapText.elementAt(j), 50 + n, n2 + 220 - 46 + (j - GameScreen.dialogLine) * 20, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Called when the last line of a dialog is dismissed. The listed groups mark tasks done (1)
     * and the next task active (0), or open map nodes through stageDone. Groups 22 and 28 start
     * the tile transition (state 15) and return early, and every other group goes back to gameplay
     * (state 7). currentTask then becomes the first task not yet done.
     */
    public void finishDialog() {
        switch (GameScreen.dialogGroup) {
            case 4: {
                this.stageDone[2] = 1;
                break;
            }
            case 7: {
                this.gameData.taskStates[1] = 1;
                this.gameData.taskStates[2] = 0;
                this.stageDone[4] = 1;
                break;
            }
            case 9: {
                this.gameData.taskStates[2] = 1;
                this.gameData.taskStates[3] = 0;
                break;
            }
            case 18: {
                this.gameData.taskStates[4] = 1;
                this.gameData.taskStates[5] = 0;
                break;
            }
            case 20: {
                this.gameData.taskStates[5] = 1;
                this.gameData.taskStates[6] = 0;
                break;
            }
            case 21: {
                // Group 21 only asks actor 0 for state 35, then returns to gameplay like the
                // others.
                this.gameData.actors[0].requestState((byte) 35);
                break;
            }
            // savedTarget 9 makes updateBattle load stage 9 after the transition; savedStage keeps
            // the stage being left.
            case 22: {
                this.gameData.taskStates[9] = 1;
                this.gameData.taskStates[10] = 0;
                this.gameData.savedStage = GameData.stage;
                changeScene((byte) 15);
                this.gameData.savedTarget = 9;
                GameScreen.battleReady = false;
                for (int i = 0; i < this.gameData.taskStates.length; ++i) {
                    if (this.gameData.taskStates[i] != 1) {
                        this.gameData.currentTask = i;
                        break;
                    }
                }
                return;
            }
            case 23: {
                this.stageDone[6] = 1;
                break;
            }
            case 25: {
                this.gameData.taskStates[8] = 1;
                this.gameData.taskStates[9] = 0;
                this.stageDone[8] = 1;
                break;
            }
            case 27: {
                this.gameData.taskStates[7] = 1;
                this.gameData.taskStates[8] = 0;
                this.stageDone[9] = 1;
                break;
            }
            // savedTarget -1 makes updateBattle go back to the map (state 32) after the transition
            // instead of loading a stage.
            case 28: {
                // The flag at eventIndex becomes 1. loadGame and resetGame take the first flag
                // still at 0 as eventIndex.
                this.gameData.slotFlags[this.gameData.eventIndex] = 1;
                this.gameData.scriptActive = false;
                this.stageDone[10] = 1;
                this.gameData.taskStates[10] = 1;
                this.gameData.taskStates[11] = 0;
                this.gameData.savedStage = GameData.stage;
                changeScene((byte) 15);
                this.gameData.savedTarget = -1;
                GameScreen.battleReady = false;
                for (int i = 0; i < this.gameData.taskStates.length; ++i) {
                    if (this.gameData.taskStates[i] != 1) {
                        this.gameData.currentTask = i;
                        break;
                    }
                }
                return;
            }
            case 29: {
                this.gameData.scriptActive = false;
                this.gameData.slotFlags[this.gameData.eventIndex] = 1;
                break;
            }
            case 30: {
                this.gameData.taskStates[11] = 1;
                this.gameData.taskStates[12] = 0;
                break;
            }
            case 34: {
                this.gameData.taskStates[13] = 1;
                this.gameData.taskStates[14] = 0;
                this.stageDone[7] = 1;
                break;
            }
        }
        // battleReady is cleared on every path through this method, including both early returns.
        GameScreen.battleReady = false;
        changeScene((byte) 7);
        for (int i = 0; i < this.gameData.taskStates.length; ++i) {
            if (this.gameData.taskStates[i] != 1) {
                this.gameData.currentTask = i;
                break;
            }
        }
    }

    /**
     * Each of the 11 tile rows has a counter. Row 0 grows every frame and each later row starts
     * one frame after the row above. A tile is a black square centred in its 22 px cell, 2 *
     * counter px wide and capped at 22, so row 0 is full at frame 11 and row 10 at frame 21. When
     * row 0's counter reaches queueLimit, 24, the next screen is chosen.
     */
    private void updateBattle(final Graphics graphics) {
        // Tiles grow row by row until the screen is covered, then the next scene is chosen.
        if (this.ringCounts[0] < this.queueLimit) {
            for (int i = 0; i < this.cellRows; ++i) {
                for (int j = 0; j < this.cellSize; ++j) {
                    // Left and top edges move out from the cell centre by the counter, capped at
                    // half a cell (11 px), so each square stays centred while it grows.
                    Painter.addRect((byte) 1, TileMapView.cameraX + this.cellWidth / 2 + j * this.cellWidth - ((this.ringCounts[i] > this.cellWidth / 2) ? (this.cellWidth / 2) : this.ringCounts[i]), TileMapView.cameraY + this.cellWidth / 2 + i * this.cellWidth - ((this.ringCounts[i] > this.cellWidth / 2) ? (this.cellWidth / 2) : this.ringCounts[i]), (this.ringCounts[i] * 2 > this.cellWidth) ? this.cellWidth : (this.ringCounts[i] * 2), (this.ringCounts[i] * 2 > this.cellWidth) ? this.cellWidth : (this.ringCounts[i] * 2), true, 20, 0, 500);
                }
            }
        }
        else {
            // Counters are cleared for the next transition and the camera goes back to the origin.
            for (int i = 0; i < this.cellRows; ++i) {
                this.ringCounts[i] = 0;
            }
            TileMapView.setCamera(0, 0);
            // A dead player gets the continue question (state 20), with no map node selected.
            if (GameData.player.health <= 0) {
                Painter.releaseImages();
                changeScene((byte) 20);
                this.selectedStage = -1;
            }
            else {
                // Stage 17 leads to the ending story, which then goes on to the credits.
                if (GameData.stage == 17) {
                    changeScene((byte) 22);
                    this.storyMode = true;
                }
                else if (this.gameData.savedTarget == -1) {
                    Painter.releaseImages();
                    changeScene((byte) 32);
                    GameData.player.posX = this.stagePositions[this.selectedStage][0] + 5;
                    GameData.player.posY = this.stagePositions[this.selectedStage][1] - 15;
                    GameData.player.frame = 0;
                    GameData.player.x = 0;
                    GameData.player.state = 9;
                }
                else {
                    changeScene((byte) 1);
                    GameData.stage = this.gameData.savedTarget;
                }
            }
        }
        ++GameScreen.frameCounter;
        ++this.ringCounts[0];
        // Cascade: once row 0 has grown, each row whose counter now exceeds spreadStep, 1, pushes
        // the next row in the same pass. Frame 2 gives counters 2, 1 and frame 3 gives 3, 2, 1, so
        // each row starts one frame after the one above.
        for (int j = 0; j < this.ringCounts.length - 1; ++j) {
            if (this.ringCounts[j] > this.spreadStep) {
                ++this.ringCounts[j + 1];
            }
        }
    }

    /**
     * Closing fade after loading (state 14). For 10 frames four shapes at angles 0, 90, 180 and
     * 270 are queued at depth 3000 over a 300 px square centred on the screen, their second angle
     * shrinking by 9 per frame from 90 to 9. Then gameplay starts.
     */
    private void drawSplashFade(final Graphics graphics) {
        if (GameScreen.frameCounter < 10) {
            for (int i = 0; i < 4; ++i) {
                Painter.addShape((byte) 2, TileMapView.cameraX - 150 + 88, TileMapView.cameraY - 150 + 110, 300, 300, 90 * i, (10 - GameScreen.frameCounter) * 9, true, 20, 0, 3000);
            }
        }
        else {
            changeScene((byte) 7);
            GameScreen.musicOn = false;
        }
        ++GameScreen.frameCounter;
    }

    private void drawAboutScreen(final Graphics graphics, final int x, final int y) {
        this.clearScreen(graphics, 0);
        graphics.setFont(GameScreen.font);
        this.drawWindowFrame(TileMapView.cameraX, TileMapView.cameraY, 176, 220, 1, 10057590);
        Painter.addText((byte) 4, "关      于", 88 + x, y + 4, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
        graphics.setFont(GameScreen.font);
        for (int i = 0; i < GameScreen.aboutLines.length; ++i) {
            Painter.addText((byte) 4, GameScreen.aboutLines[i], 88 + x, y + 25 + i * 20, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
        }
        Painter.addText((byte) 4, "返回", 175 + TileMapView.cameraX, 219 + TileMapView.cameraY, 40, 15790335, 111);
    }

    /**
     * Help pages, with frameCounter as the page. With 4 pages, out-of-range values wrap, so -1
     * becomes 3 and 4 becomes 0. Each arrow appears only where keyPressed allows another page.
     */
    private void drawHelpScreen(final Graphics graphics) {
        this.clearScreen(graphics, 0);
        this.drawWindowFrame(TileMapView.cameraX, TileMapView.cameraY, 176, 220, 1, 10057590);
        final int linesPerPage = 7;
        this.storyPages = (GameScreen.storyText.length - 1) / linesPerPage + 1;
        if (GameScreen.frameCounter >= this.storyPages || GameScreen.frameCounter < 0) {
            GameScreen.frameCounter = (GameScreen.frameCounter + this.storyPages) % this.storyPages;
        }
        final int first = GameScreen.frameCounter * linesPerPage;
        graphics.setFont(GameScreen.font);
        // The last page holds 23 - 21 = 2 lines, so the loop also stops at the end of storyText.
        for (int line = 0; line < linesPerPage && first + line < GameScreen.storyText.length; ++line) {
            Painter.addText((byte) 4, GameScreen.storyText[first + line], TileMapView.cameraX + 88, 25 + line * 20 + TileMapView.cameraY, Graphics.HCENTER | Graphics.TOP, 15790335, 111);
        }
        if (GameScreen.frameCounter != 0) {
            Painter.addText((byte) 4, "<<", 87 + TileMapView.cameraX, 174 + TileMapView.cameraY, Graphics.RIGHT | Graphics.TOP, 15790335, 111);
        }
        if (GameScreen.frameCounter != this.storyPages - 1) {
            Painter.addText((byte) 4, ">>", 89 + TileMapView.cameraX, 174 + TileMapView.cameraY, Graphics.LEFT | Graphics.TOP, 15790335, 111);
        }
        Painter.addText((byte) 4, "返回", 175 + TileMapView.cameraX, 219 + TileMapView.cameraY, 40, 15790335, 111);
    }

    /**
     * Exit screen: two lines for 30 frames, then GameMIDlet.exitGame.
     */
    private void drawThanks(final Graphics graphics) {
        TileMapView.setCamera(0, 0);
        final String[] lines = {"感谢使用蓝海产品", "开发:星辰游戏"};
        graphics.setFont(GameScreen.font);
        for (int i = 0; i < lines.length; ++i) {
            Painter.addText((byte) 4, lines[i], 88, 40 + i * 20, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
        }
        if (++GameScreen.frameCounter > 30) {
            GameMIDlet.exitGame();
        }
    }

    /**
     * Settings shows only the sound switch; keyPressed toggles soundOn.
     */
    private void drawSettings(final Graphics graphics) {
        this.clearScreen(graphics, 0);
        Painter.addText((byte) 4, "游戏设置", 89 + TileMapView.cameraX, 30 + TileMapView.cameraY, Graphics.HCENTER | Graphics.TOP, 15790335, 1);
        Painter.addText((byte) 4, "声音", 70 + TileMapView.cameraX, 90 + TileMapView.cameraY, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
        Painter.addText((byte) 4, this.soundOn ? "开" : "关", 110 + TileMapView.cameraX, 90 + TileMapView.cameraY, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
        Painter.addText((byte) 4, "返回", 175 + TileMapView.cameraX, 219 + TileMapView.cameraY, 40, 15790335, 111);
    }

    /**
     * Wraps one step past either end: -1 gives count - 1 and count gives 0, so wrapIndex(5, 5) is
     * 0. Because of the byte cast, in-range values come back unchanged only up to 127.
     */
    public int wrapIndex(int value, final int count) {
        int result = (byte) value;
        if (value < 0) {
            result = count - 1;
        }
        if (value > count - 1) {
            result = 0;
        }
        return result;
    }

    /**
     * Chooses a track by GameData.stage, only when sound is on. Stages 0, 4, 9, 12 and 13 use
     * track 1, stage 1 uses track 2, stages 2, 3, 10 and 11 use track 3, and any other stage uses
     * track 4. Track 0 is the menu track and is started elsewhere.
     */
    public void playBgm() {
        if (!this.soundOn) {
            return;
        }
        switch (GameData.stage) {
            case 0:
            case 4:
            case 9:
            case 12:
            case 13: {
                GameScreen.audioPlayer.playTrack(1);
                break;
            }
            case 1: {
                GameScreen.audioPlayer.playTrack(2);
                break;
            }
            case 2:
            case 3:
            case 10:
            case 11: {
                GameScreen.audioPlayer.playTrack(3);
                break;
            }
            default: {
                GameScreen.audioPlayer.playTrack(4);
                break;
            }
        }
    }

    /**
     * Input for every state. Arrow codes and their number-key twins share cases. The left soft
     * key, fire and 5 usually confirm and the right soft key goes back. Cursors live in
     * frameCounter or menuCursors, and most of them wrap at the ends.
     */
    public void keyPressed(int keyCode) {
        switch (GameScreen.state) {
            // Splash states ignore the key code. Any key, or drawFadeImage's own call, moves to
            // the next screen, and the later splashes release their image first.
            case -3: {
                changeScene((byte) -2);
                break;
            }
            case -2: {
                Painter.releaseImage(80);
                changeScene((byte) -1);
                break;
            }
            // The last splash in the chain goes to the music prompt (33), not to state 0.
            case -1: {
                Painter.releaseImage(22);
                changeScene((byte) 33);
                break;
            }
            case 0: {
                Painter.releaseImage(60);
                changeScene((byte) 2);
                break;
            }
            // Main menu: left and right wrap over the six options.
            case 2: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        switch (GameScreen.menuIndex) {
                            case OPTION_NEW: {
                                changeScene((byte) 22);
                                this.resetGame();
                                break;
                            }
                            // Reads every slot header so the load panel can show dates. On a fresh
                            // record store the first call only creates the records.
                            case OPTION_LOAD: {
                                this.loadGame(1, false);
                                this.loadGame(2, false);
                                this.loadGame(3, false);
                                this.loadGame(0, false);
                                changeScene((byte) 31);
                                break;
                            }
                            case OPTION_HELP: {
                                changeScene((byte) 5);
                                break;
                            }
                            case OPTION_ABOUT: {
                                changeScene((byte) 6);
                                break;
                            }
                            case OPTION_SETTINGS: {
                                changeScene((byte) 4);
                                break;
                            }
                            case 5: {
                                changeScene((byte) 21);
                                break;
                            }
                        }
                        // menuIndex returns to 0 after any choice, so both menus reopen on the
                        // first option.
                        GameScreen.menuIndex = 0;
                        break;
                    }
                    case -3:
                    case 52: {
                        if (GameScreen.menuIndex > 0) {
                            --GameScreen.menuIndex;
                            break;
                        }
                        GameScreen.menuIndex = this.mainMenuItems.length - 1;
                        break;
                    }
                    case -4:
                    case 54: {
                        if (GameScreen.menuIndex < this.mainMenuItems.length - 1) {
                            ++GameScreen.menuIndex;
                            break;
                        }
                        GameScreen.menuIndex = 0;
                        break;
                    }
                }
                break;
            }
            // Pause menu. Option 0 resumes gameplay. Option 1 returns to the main menu, sets
            // GameMIDlet.frameDelay to 100 and plays track 0 when sound is on.
            case 3: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        switch (GameScreen.menuIndex) {
                            case OPTION_NEW: {
                                changeScene((byte) 7);
                                break;
                            }
                            case OPTION_LOAD: {
                                changeScene((byte) 2);
                                GameMIDlet.frameDelay = 100;
                                if (this.soundOn) {
                                    GameScreen.audioPlayer.playTrack(0);
                                }
                                break;
                            }
                            case OPTION_HELP: {
                                changeScene((byte) 5);
                                break;
                            }
                            case OPTION_ABOUT: {
                                changeScene((byte) 6);
                                break;
                            }
                            case OPTION_SETTINGS: {
                                changeScene((byte) 4);
                                break;
                            }
                            case 5: {
                                changeScene((byte) 21);
                                break;
                            }
                        }
                        GameScreen.menuIndex = 0;
                        break;
                    }
                    case -3:
                    case 52: {
                        if (GameScreen.menuIndex > 0) {
                            --GameScreen.menuIndex;
                            break;
                        }
                        GameScreen.menuIndex = this.pauseMenuItems.length - 1;
                        break;
                    }
                    case -4:
                    case 54: {
                        if (GameScreen.menuIndex < this.pauseMenuItems.length - 1) {
                            ++GameScreen.menuIndex;
                            break;
                        }
                        GameScreen.menuIndex = 0;
                        break;
                    }
                }
                break;
            }
            // Settings: a confirm key toggles sound. Turning it on plays track 0 when settings
            // were opened from the main menu and the stage track otherwise; turning it off stops
            // playback.
            case 4: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        this.soundOn = !this.soundOn;
                        if (this.soundOn && GameScreen.prevState == 2) {
                            GameScreen.audioPlayer.playTrack(0);
                            break;
                        }
                        if (this.soundOn) {
                            this.playBgm();
                            break;
                        }
                        GameScreen.audioPlayer.stopTrack();
                        break;
                    }
                    case -7: {
                        changeScene(GameScreen.prevState);
                        break;
                    }
                }
                break;
            }
            // Help: left and right step frameCounter, the page, clamped to 0 .. storyPages - 1.
            case 5: {
                switch (keyCode) {
                    case -3:
                    case 52: {
                        if (GameScreen.frameCounter > 0) {
                            --GameScreen.frameCounter;
                            break;
                        }
                        break;
                    }
                    case -4:
                    case 54: {
                        if (GameScreen.frameCounter < this.storyPages - 1) {
                            ++GameScreen.frameCounter;
                            break;
                        }
                        break;
                    }
                    case -7:
                    case -6: {
                        GameScreen.frameCounter = 0;
                        changeScene(GameScreen.prevState);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (keyCode) {
                    case -7:
                    case -6: {
                        changeScene(GameScreen.prevState);
                        break;
                    }
                }
                break;
            }
            // Gameplay input goes to the player; keyReleased does the same for releases.
            case 7: {
                GameData.player.onKey(keyCode);
                break;
            }
            // frameCounter cycles over three choices: 0 loads (state 1), 1 goes to the main menu
            // and 2 to the exit screen.
            case 8: {
                switch (keyCode) {
                    case -1: {
                        GameScreen.frameCounter = ((GameScreen.frameCounter - 1 <= -1) ? 2 : (GameScreen.frameCounter - 1));
                        break;
                    }
                    case -2: {
                        GameScreen.frameCounter = ((GameScreen.frameCounter + 1 >= 3) ? 0 : (GameScreen.frameCounter + 1));
                        break;
                    }
                    case -5:
                    case -6: {
                        switch (GameScreen.frameCounter) {
                            case 0: {
                                changeScene((byte) 1);
                                break;
                            }
                            case 1: {
                                changeScene((byte) 2);
                                break;
                            }
                            case 2: {
                                changeScene((byte) 21);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (keyCode) {
                    case -6: {
                        changeScene((byte) 7);
                        break;
                    }
                }
                break;
            }
            // Dialog: fire or 5 starts a one-line scroll. drawDialogBox completes it and may
            // advance the part or end the dialog.
            case 10: {
                switch (keyCode) {
                    case -5:
                    case 53: {
                        if (!this.dialogScrolling) {
                            this.dialogScrolling = true;
                            GameScreen.frameCounter = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Story page: a confirm key skips it. The ending story goes to the credits (18), the
            // opening story to loading (1).
            case 22: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        if (this.storyMode) {
                            changeScene((byte) 18);
                            this.pendingDialog = null;
                            break;
                        }
                        this.pendingDialog = null;
                        changeScene((byte) 1);
                        break;
                    }
                }
                break;
            }
            // Continue question, frameCounter being the cursor: up and down flip it between 0 and
            // 1.
            case 20: {
                switch (keyCode) {
                    case -1:
                    case 50: {
                        if (GameScreen.frameCounter > 0) {
                            --GameScreen.frameCounter;
                            break;
                        }
                        GameScreen.frameCounter = 1;
                        break;
                    }
                    case -2:
                    case 56: {
                        if (GameScreen.frameCounter < 1) {
                            ++GameScreen.frameCounter;
                            break;
                        }
                        GameScreen.frameCounter = 0;
                        break;
                    }
                    case -5:
                    case -6:
                    case 53: {
                        Painter.releaseImages();
                        switch (GameScreen.frameCounter) {
                            case 0: {
                                // Continuing restarts at stage 0 if the player died there and at
                                // stage 1 otherwise, with progress reset.
                                if (GameData.stage < 1) {
                                    GameData.stage = 0;
                                    this.selectedStage = 0;
                                }
                                else {
                                    GameData.stage = 1;
                                    this.selectedStage = 1;
                                }
                                GameData.player.progress = 0;
                                changeScene((byte) 1);
                                break;
                            }
                            case 1: {
                                changeScene((byte) 2);
                                if (this.soundOn) {
                                    GameScreen.audioPlayer.playTrack(0);
                                    break;
                                }
                                break;
                            }
                        }
                        GameScreen.frameCounter = 0;
                        break;
                    }
                }
                break;
            }
            // Tab menu: menuCursors[0] cycles 0 to 4 over the five tabs.
            case 23: {
                switch (keyCode) {
                    case -2:
                    case 56: {
                        GameScreen.menuCursors[0] = ((GameScreen.menuCursors[0] + 1 > 4) ? 0 : (GameScreen.menuCursors[0] + 1));
                        break;
                    }
                    case -1:
                    case 50: {
                        GameScreen.menuCursors[0] = ((GameScreen.menuCursors[0] - 1 < 0) ? 4 : (GameScreen.menuCursors[0] - 1));
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        switch (GameScreen.menuCursors[0]) {
                            case TAB_ATTR: {
                                changeScene((byte) 24);
                                break;
                            }
                            case TAB_EQUIP: {
                                changeScene((byte) 25);
                                break;
                            }
                            case TAB_ITEM: {
                                changeScene((byte) 26);
                                break;
                            }
                            case TAB_TASK: {
                                changeScene((byte) 35);
                                break;
                            }
                            case TAB_FILE: {
                                // Slot headers are read so the save panel can show dates before a
                                // save.
                                this.loadGame(0, false);
                                this.loadGame(1, false);
                                this.loadGame(2, false);
                                this.loadGame(3, false);
                                changeScene((byte) 30);
                                break;
                            }
                        }
                        break;
                    }
                    case -7: {
                        // Leaving the menus recomputes stats from equipment and clears pending
                        // effects before gameplay resumes.
                        recalcStats();
                        GameData.effects.removeAllElements();
                        changeScene((byte) 7);
                        break;
                    }
                }
                break;
            }
            case 24: {
                switch (keyCode) {
                    case -7: {
                        changeScene((byte) 23);
                        break;
                    }
                }
                break;
            }
            // Equipment list: menuCursors[2] cycles over the 5 slots, and only a filled slot opens
            // the action menu.
            case 25: {
                switch (keyCode) {
                    case -1:
                    case 50: {
                        GameScreen.menuCursors[2] = ((GameScreen.menuCursors[2] - 1 < 0) ? 4 : (GameScreen.menuCursors[2] - 1));
                        break;
                    }
                    case -2:
                    case 56: {
                        GameScreen.menuCursors[2] = ((GameScreen.menuCursors[2] + 1 > 4) ? 0 : (GameScreen.menuCursors[2] + 1));
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        if (GameScreen.equipSlots[GameScreen.menuCursors[2]][0] > 0) {
                            changeScene((byte) 27);
                            break;
                        }
                        break;
                    }
                    case -7: {
                        changeScene((byte) 23);
                        break;
                    }
                }
                break;
            }
            // Bag grid, 5 cells per row. itemCount counts the packed filled rows, and the cursor
            // moves by 1 for left and right and by 5 for up and down, staying within them.
            case 26: {
                int itemCount = 0;
                for (int i = 0; i < this.bagItems.length && this.bagItems[i][0] != 0; ++i) {
                    ++itemCount;
                }
                switch (keyCode) {
                    case -3:
                    case 52: {
                        if (GameScreen.menuCursors[3] != 0) {
                            --GameScreen.menuCursors[3];
                            break;
                        }
                        break;
                    }
                    case -4:
                    case 54: {
                        if (GameScreen.menuCursors[3] < itemCount - 1) {
                            ++GameScreen.menuCursors[3];
                            break;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (GameScreen.menuCursors[3] > 4) {
                            GameScreen.menuCursors[3] -= 5;
                            break;
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        // Down needs a filled cell below. With 12 items, cell 6 moves to 11, but
                        // cell 7 stays because 7 < 12 - 5 is false.
                        if (GameScreen.menuCursors[3] < itemCount - 5) {
                            GameScreen.menuCursors[3] += 5;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // An empty bag has nothing to act on.
                        if (countItems(this.bagItems) < 1) {
                            break;
                        }
                        // Ids below 52 get the full use menu (29); ids 52 and up only get view,
                        // drop and cancel (36).
                        if (this.bagItems[GameScreen.menuCursors[3]][1] < 52) {
                            changeScene((byte) 29);
                            break;
                        }
                        changeScene((byte) 36);
                        break;
                    }
                    case -7: {
                        changeScene((byte) 23);
                        break;
                    }
                }
                break;
            }
            // Equip actions: 0 view, 1 unequip into the bag, 2 cancel.
            case 27: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        switch (GameScreen.menuCursors[4]) {
                            case 0: {
                                if (GameScreen.equipSlots[GameScreen.menuCursors[2]][0] > 0) {
                                    this.introLevel = GameScreen.equipSlots[GameScreen.menuCursors[2]][2];
                                    this.introId = GameScreen.equipSlots[GameScreen.menuCursors[2]][1];
                                    changeScene((byte) 28);
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                this.equipFromBag();
                                changeScene((byte) 25);
                                break;
                            }
                            case 2: {
                                changeScene((byte) 25);
                                break;
                            }
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        GameScreen.menuCursors[4] = ((GameScreen.menuCursors[4] - 1 < 0) ? 2 : (GameScreen.menuCursors[4] - 1));
                        break;
                    }
                    case -2:
                    case 56: {
                        GameScreen.menuCursors[4] = ((GameScreen.menuCursors[4] + 1 > 2) ? 0 : (GameScreen.menuCursors[4] + 1));
                        break;
                    }
                    case -7: {
                        changeScene((byte) 25);
                        break;
                    }
                }
                break;
            }
            // Detail: back returns to prevState, which changeScene left at 25 or 26 when the
            // detail was opened from 27 or 29.
            case 28: {
                switch (keyCode) {
                    case -7: {
                        changeScene(GameScreen.prevState);
                        break;
                    }
                }
                break;
            }
            // Use menu for bag cell menuCursors[3]: 0 view, 1 use, 2 decompose, 3 drop, 4 cancel.
            // Actions that change the bag reset the cursor to 0 because rows can shift.
            case 29: {
                switch (keyCode) {
                    case -2:
                    case 56: {
                        if (GameScreen.menuCursors[5] < 4) {
                            ++GameScreen.menuCursors[5];
                            break;
                        }
                        GameScreen.menuCursors[5] = 0;
                        break;
                    }
                    case -1:
                    case 50: {
                        if (GameScreen.menuCursors[5] > 0) {
                            --GameScreen.menuCursors[5];
                            break;
                        }
                        GameScreen.menuCursors[5] = 4;
                        break;
                    }
                    case -5:
                    case 53: {
                        switch (GameScreen.menuCursors[5]) {
                            case 0: {
                                this.introId = this.bagItems[GameScreen.menuCursors[3]][1];
                                this.introLevel = this.bagItems[GameScreen.menuCursors[3]][2];
                                changeScene((byte) 28);
                                break;
                            }
                            case 1: {
                                // The effect's arguments are read before consumeItem changes the
                                // row, so they still describe the item being used.
                                GameData.addEffect(0, 0, (byte) 13, 0, this.bagItems[GameScreen.menuCursors[3]][1], 0);
                                consumeItem(GameScreen.menuCursors[3]);
                                changeScene((byte) 26);
                                GameScreen.menuCursors[3] = 0;
                                break;
                            }
                            case 2: {
                                this.useItem(GameScreen.menuCursors[3]);
                                changeScene((byte) 26);
                                GameScreen.menuCursors[3] = 0;
                                break;
                            }
                            case 3: {
                                // The dropped item is placed 15 px right of and 10 px below the
                                // player with its grade kept, and then one is taken off the row.
                                GameData.addEffect(0, 0, (byte) 13, 0, this.bagItems[GameScreen.menuCursors[3]][1], 1);
                                GameData.addPickup(GameData.player.posX + 15, GameData.player.posY + 10, this.bagItems[GameScreen.menuCursors[3]][1], this.bagItems[GameScreen.menuCursors[3]][2]);
                                removeItem(GameScreen.menuCursors[3], this.bagItems);
                                changeScene((byte) 26);
                                GameScreen.menuCursors[3] = 0;
                                break;
                            }
                            case 4: {
                                changeScene((byte) 26);
                                break;
                            }
                        }
                        break;
                    }
                    case -7: {
                        changeScene((byte) 26);
                        break;
                    }
                }
                break;
            }
            // Save (30) and load (31) slots: menuCursors[6] cycles 0 to 3.
            case 30:
            case 31: {
                switch (keyCode) {
                    case -2:
                    case 56: {
                        if (GameScreen.menuCursors[6] < 3) {
                            ++GameScreen.menuCursors[6];
                            break;
                        }
                        GameScreen.menuCursors[6] = 0;
                        break;
                    }
                    case -1:
                    case 50: {
                        if (GameScreen.menuCursors[6] > 0) {
                            --GameScreen.menuCursors[6];
                            break;
                        }
                        GameScreen.menuCursors[6] = 3;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // In load mode, a slot whose year byte is 0 starts a new game instead;
                        // either way the loading screen follows.
                        if (GameScreen.state == 31) {
                            this.loadGame(GameScreen.menuCursors[6], true);
                            if (GameScreen.saveDates[GameScreen.menuCursors[6]][0] == 0) {
                                this.resetGame();
                            }
                            changeScene((byte) 1);
                            break;
                        }
                        // Save mode writes the slot and stays on the panel, so the new date shows
                        // at once.
                        this.saveGame(GameScreen.menuCursors[6]);
                        break;
                    }
                    case -7: {
                        changeScene(GameScreen.prevState);
                        break;
                    }
                }
                break;
            }
            // Map: arrows pick a neighbour from menuLinks, and fire or 5 enters the selected node
            // if stageDone marks it open.
            case 32: {
                byte b = -1;
                switch (keyCode) {
                    case -5:
                    case 53: {
                        if (this.stageDone[this.selectedStage] == 1) {
                            changeScene((byte) 1);
                            this.stageLoaded = true;
                            GameData.stage = this.stageEngineIds[this.selectedStage];
                            System.out.println(" engine.gameRank=" + GameData.stage);
                            break;
                        }
                        break;
                    }
                    case -4:
                    case 54: {
                        // menuLinks columns are up, down, left, right, so right reads column 3.
                        b = this.menuLinks[this.selectedStage][3];
                        if (GameData.player.state == 9) {
                            GameData.player.facingRight = false;
                            break;
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        b = this.menuLinks[this.selectedStage][2];
                        if (GameData.player.state == 9) {
                            GameData.player.facingRight = true;
                            break;
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        b = this.menuLinks[this.selectedStage][1];
                        break;
                    }
                    case -1:
                    case 50: {
                        b = this.menuLinks[this.selectedStage][0];
                        break;
                    }
                }
                // The move only happens while the player is idle (state 9). The node changes and
                // the player starts walking (state 21) to the node's position; keys pressed during
                // the walk are dropped.
                if (b != -1) {
                    if (GameData.player.state == 9) {
                        this.selectedStage = b;
                        GameData.player.state = 21;
                        GameData.player.frame = 0;
                        GameData.player.targetX = this.stagePositions[this.selectedStage][0] + 5;
                        GameData.player.targetY = this.stagePositions[this.selectedStage][1] - 15;
                    }
                    break;
                }
                break;
            }
            // Music prompt: the left soft key, fire or 5 turns sound on, and the right soft key
            // turns it off. Both go to the start-up loading screen.
            case 33: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        this.soundOn = true;
                        changeScene((byte) 34);
                        break;
                    }
                    case -7: {
                        changeScene((byte) 34);
                        this.soundOn = false;
                        break;
                    }
                }
                break;
            }
            case 35: {
                switch (keyCode) {
                    case -7: {
                        changeScene(GameScreen.prevState);
                        break;
                    }
                }
                break;
            }
            // Drop menu for ids 52 and above: 0 view, 1 drop, 2 cancel, with menuCursors[7]
            // wrapping over 0 to 2.
            case 36: {
                switch (keyCode) {
                    case -5:
                    case 53: {
                        switch (GameScreen.menuCursors[7]) {
                            case 0: {
                                this.introId = this.bagItems[GameScreen.menuCursors[3]][1];
                                this.introLevel = this.bagItems[GameScreen.menuCursors[3]][2];
                                System.out.println("introId2=" + this.introId);
                                changeScene((byte) 28);
                                break;
                            }
                            case 1: {
                                GameData.addEffect(0, 0, (byte) 13, 0, this.bagItems[GameScreen.menuCursors[3]][1], 1);
                                GameData.addPickup(GameData.player.posX + 15, GameData.player.posY + 10, this.bagItems[GameScreen.menuCursors[3]][1], this.bagItems[GameScreen.menuCursors[3]][2]);
                                removeItem(GameScreen.menuCursors[3], this.bagItems);
                                changeScene((byte) 26);
                                GameScreen.menuCursors[3] = 0;
                                break;
                            }
                            case 2: {
                                changeScene((byte) 26);
                                break;
                            }
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (GameScreen.menuCursors[7] > 0) {
                            --GameScreen.menuCursors[7];
                            break;
                        }
                        GameScreen.menuCursors[7] = 2;
                        break;
                    }
                    case -2:
                    case 56: {
                        if (GameScreen.menuCursors[7] < 2) {
                            ++GameScreen.menuCursors[7];
                            break;
                        }
                        GameScreen.menuCursors[7] = 0;
                        break;
                    }
                    case -7: {
                        changeScene((byte) 26);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Any release clears keyHeld; only gameplay forwards releases to the player.
     */
    public void keyReleased(final int keyCode) {
        this.keyHeld = false;
        if (GameScreen.state == 7) {
            GameData.player.onKeyReleased(keyCode);
        }
    }

    public void drawTitleBanner(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        Painter.addImageRegion(16, n, n2, 0, 0, 177, 47, 20, (byte) 0, 100);
    }

    /**
     * Draws the whole queue in depth order, then sets queueSize to 0 so the next frame starts
     * empty.
     */
    private void flushDrawQueue(final Graphics graphics) {
        this.sortDrawQueue();
        for (int i = 0; i < Painter.queueSize; ++i) {
            Painter.drawQueued(graphics, Painter.queue[i]);
        }
        Painter.queueSize = 0;
    }

    // Insertion sort of the queued draw calls by depth.
    private void sortDrawQueue() {
        for (int i = 1; i < Painter.queueSize; ++i) {
            // Only strictly smaller depths move back, so entries with equal depth keep the order
            // they were added in and the later one draws on top. The do-while always shifts at
            // least once, because this test has already found the item smaller than its left
            // neighbour.
            if (Painter.depths[Painter.queue[i]] < Painter.depths[Painter.queue[i - 1]]) {
                final int item = Painter.queue[i];
                int j = i - 1;
                do {
                    Painter.queue[j + 1] = Painter.queue[j];
                } while (--j >= 0 && Painter.depths[item] < Painter.depths[Painter.queue[j]]);
                Painter.queue[j + 1] = item;
            }
        }
    }

    /**
     * When the Canvas is shown again, the stage music resumes if sound is on and the player has
     * been created.
     */
    public void showNotify() {
        if (this.soundOn && GameScreen.audioPlayer != null) {
            this.playBgm();
        }
    }

    /**
     * When the Canvas is hidden, gameplay is switched to the pause menu (state 3) and any track is
     * stopped.
     */
    public void hideNotify() {
        if (GameScreen.state == 7) {
            changeScene((byte) 3);
        }
        if (GameScreen.audioPlayer != null) {
            GameScreen.audioPlayer.stopTrack();
        }
    }

    /**
     * Reads /item.dat from the jar root. The file holds a short item count, then per item one
     * skipped byte, four UTF-8 strings each preceded by a short length, and eleven shorts. On
     * failure it prints a message and keeps what was read so far.
     */
    public void loadItemData() {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/item.dat"));
            final short itemCount = dataInputStream.readShort();
            for (int i = 0; i < itemCount; ++i) {
                dataInputStream.readByte();
                for (int j = 0; j < 4; ++j) {
                    final byte[] array = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(array);
                    final String s = new String(array, "UTF-8");
                    this.itemNames[i][j] = s;
                }
                this.itemStats[i][4] = dataInputStream.readShort();
                this.itemStats[i][5] = dataInputStream.readShort();
                this.itemStats[i][6] = dataInputStream.readShort();
                this.itemStats[i][7] = dataInputStream.readShort();
                this.itemStats[i][8] = dataInputStream.readShort();
                this.itemStats[i][9] = dataInputStream.readShort();
                this.itemStats[i][10] = dataInputStream.readShort();
                // Column 12 is read before column 11, so the file's order must match this for
                // recalcStats to pick the right values.
                this.itemStats[i][12] = dataInputStream.readShort();
                this.itemStats[i][11] = dataInputStream.readShort();
                this.itemStats[i][13] = dataInputStream.readShort();
                this.itemStats[i][14] = dataInputStream.readShort();
            }
            dataInputStream.close();
        } catch (Exception ex) {
            System.out.println("read item error");
        }
    }

    /**
     * Window frame at (n, n2), n3 x n4 in size, at depth n5 with fill colour n6. The fill is inset
     * 4 px at depth n5 - 1 so the border draws over it. Corner image 72 is drawn four times with
     * transforms 0 to 3 and anchors TOP|LEFT (20), TOP|RIGHT (24), BOTTOM|LEFT (36) and
     * BOTTOM|RIGHT (40). Each side is four 1 px lines (black, two colours, black) running between
     * points 13 px in from the corners.
     */
    public void drawWindowFrame(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        Painter.addRect((byte) 1, n + 4, n2 + 4, n3 - 8, n4 - 8, true, 20, n6, n5 - 1);
        Painter.addImage(72, n, n2, 20, (byte) 0, n5);
        Painter.addImage(72, n + n3, n2, 24, (byte) 1, n5);
        Painter.addImage(72, n, n2 + n4, 36, (byte) 2, n5);
        Painter.addImage(72, n + n3, n2 + n4, 40, (byte) 3, n5);
        Painter.addLine((byte) 3, n + 13, n2, n + n3 - 13, n2, 20, 0, n5);
        Painter.addLine((byte) 3, n + 13, n2 + 1, n + n3 - 13, n2 + 1, 20, 16768256, n5);
        Painter.addLine((byte) 3, n + 13, n2 + 2, n + n3 - 13, n2 + 2, 20, 12807680, n5);
        Painter.addLine((byte) 3, n + 13, n2 + 3, n + n3 - 13, n2 + 3, 20, 0, n5);
        Painter.addLine((byte) 3, n + n3 - 4, n2 + 13, n + n3 - 4, n2 + n4 - 13, 20, 0, n5);
        Painter.addLine((byte) 3, n + 1 + n3 - 4, n2 + 13, n + 1 + n3 - 4, n2 + n4 - 13, 20, 16768256, n5);
        Painter.addLine((byte) 3, n + 2 + n3 - 4, n2 + 13, n + 2 + n3 - 4, n2 + n4 - 13, 20, 12807680, n5);
        Painter.addLine((byte) 3, n + 3 + n3 - 4, n2 + 13, n + 3 + n3 - 4, n2 + n4 - 13, 20, 0, n5);
        Painter.addLine((byte) 3, n, n2 + 13, n, n2 + n4 - 13, 20, 0, n5);
        Painter.addLine((byte) 3, n + 1, n2 + 13, n + 1, n2 + n4 - 13, 20, 16768256, n5);
        Painter.addLine((byte) 3, n + 2, n2 + 13, n + 2, n2 + n4 - 13, 20, 12807680, n5);
        Painter.addLine((byte) 3, n + 3, n2 + 13, n + 3, n2 + n4 - 13, 20, 0, n5);
        Painter.addLine((byte) 3, n + 13, n2 + n4 - 4, n + n3 - 13, n2 + n4 - 4, 20, 0, n5);
        Painter.addLine((byte) 3, n + 13, n2 + n4 - 3, n + n3 - 13, n2 + n4 - 3, 20, 12807680, n5);
        Painter.addLine((byte) 3, n + 13, n2 + n4 - 2, n + n3 - 13, n2 + n4 - 2, 20, 16768256, n5);
        Painter.addLine((byte) 3, n + 13, n2 + n4 - 1, n + n3 - 13, n2 + n4 - 1, 20, 0, n5);
    }

    /**
     * Box with a centred label in the raised or flat style. The label is drawn twice, a black copy
     * 1 px right and down under the coloured one, and both move down 1 px when raised.
     */
    public void drawLabeledBox(final int x, final int y, final int width, final int height, final int depth, final boolean raised, final String label, final int color) {
        if (raised) {
            Painter.addShape((byte) 0, x, y, width, height, 4, 4, false, 20, 6571331, depth);
            Painter.addRect((byte) 1, x + 2, y + 2, width - 4, height - 4, true, 20, 10057590, depth - 1);
            Painter.addLine((byte) 3, x + 2, y + height - 2, x + width - 2, y + height - 2, 20, 8220026, depth);
            Painter.addLine((byte) 3, x + width - 2, y + 2, x + width - 2, y + height - 2, 20, 8220026, depth);
        }
        else {
            Painter.addShape((byte) 0, x, y, width, height, 4, 4, true, 20, 12032632, depth);
        }
        Painter.addText((byte) 4, label, x + width / 2 + 1, raised ? (y + 2) : (y + 1), Graphics.TOP | Graphics.HCENTER, 0, depth);
        Painter.addText((byte) 4, label, x + width / 2, raised ? (y + 1) : y, Graphics.TOP | Graphics.HCENTER, color, depth);
    }

    /**
     * Attribute panel: eight label boxes and eight value boxes, 20 px apart. recalcStats runs
     * every frame, so the values always include current equipment.
     */
    public void drawAttributePanel(final int n, final int n2, final int n3) {
        final String[] array = {"等级", "生命", "魔法", "攻击", "防御", "魔攻", "魔防", "经验"};
        this.drawWindowFrame(n, n2, 160, 200, n3, 14531190);
        this.drawLabeledBox(n + 40, n2 + 8, 80, 20, n3 + 1, true, "属    性", 16777215);
        for (int i = 0; i < array.length; ++i) {
            this.drawLabeledBox(n + 11, n2 + 35 + i * 20, 40, 18, n3 + 1, false, array[i], 16777215);
        }
        final String[] array2 = {"100", "100", "100", "100", "100", "500", "120", "99999/99999"};
        this.recalcStats();
        array2[0] = intToString(GameData.player.level);
        array2[1] = intToString(GameData.player.health) + "/" + intToString(GameData.player.healthCap);
        array2[2] = intToString(GameData.player.energy) + "/" + intToString(GameData.player.energyMax);
        // Attack shows as minAttack-maxAttack, for example "16-20".
        array2[3] = intToString(GameData.player.minAttack) + "-" + intToString(GameData.player.maxAttack);
        array2[4] = intToString(GameData.player.defense);
        array2[5] = intToString(GameData.player.range);
        array2[6] = intToString(GameData.player.reach);
        array2[7] = intToString(GameData.player.progress) + "/" + intToString(GameData.player.progressGoal);
        for (int j = 0; j < array2.length; ++j) {
            this.drawLabeledBox(n + 7 + 50, n2 + 35 + j * 20, 90, 18, n3 + 1, false, array2[j], 16777215);
        }
    }

    /**
     * Tab menu: five tab boxes 22 px apart, with the one at menuCursors[0] raised.
     */
    public void drawTabs(final int n, final int n2, final int n3) {
        this.drawWindowFrame(n, n2, 60, 135, n3, 14531190);
        final String[] array = {"属性", "装备", "物品", "任务", "存档"};
        for (int i = 0; i < array.length; ++i) {
            this.drawLabeledBox(n + 10, n2 + 15 + i * 22, 40, 18, n3 + 1, GameScreen.menuCursors[TAB_ATTR] == i, array[i], 16777215);
        }
    }

    public static final String intToString(final int value) {
        return new Integer(value).toString();
    }

    /**
     * Box in the same raised or flat style as drawLabeledBox. When b2 is true an item icon is
     * centred in it, one depth above the box.
     */
    public void drawCountBox(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final int n6, final boolean b2) {
        if (b) {
            Painter.addShape((byte) 0, n, n2, n3, n4, 4, 4, false, 20, 6571331, n5);
            Painter.addRect((byte) 1, n + 2, n2 + 2, n3 - 4, n4 - 4, true, 20, 10057590, n5 - 1);
            Painter.addLine((byte) 3, n + 2, n2 + n4 - 2, n + n3 - 2, n2 + n4 - 2, 20, 8220026, n5);
            Painter.addLine((byte) 3, n + n3 - 2, n2 + 2, n + n3 - 2, n2 + n4 - 2, 20, 8220026, n5);
        }
        else {
            Painter.addShape((byte) 0, n, n2, n3, n4, 4, 4, true, 20, 12032632, n5);
        }
        if (b2) {
            drawNumberIcon(n6, n + n3 / 2, n2 + n4 / 2, n5 + 1);
        }
    }

    /**
     * Icon sheets have 10 columns of 20 px cells. Ids below 50 come from image 56 and the rest
     * from image 57 at id - 50. For example, id 23 is cell (60, 40) of image 56 and id 52 is cell
     * (40, 0) of image 57.
     */
    public static void drawNumberIcon(final int id, final int x, final int y, final int depth) {
        if (id < 50) {
            Painter.addImageRegion(56, x, y, id % 10 * 20, id / 10 * 20, 20, 20, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, depth);
        }
        else {
            Painter.addImageRegion(57, x, y, (id - 50) % 10 * 20, (id - 50) / 10 * 20, 20, 20, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, depth);
        }
    }

    /**
     * Equipment panel: per slot, an icon box and a name box, rows 23 px apart, both raised for the
     * slot at menuCursors[2]. An empty slot shows no icon and an empty name, though its colour
     * still comes from the grade kept in the row.
     */
    public void drawEquipPanel(final int n, final int n2, final int n3) {
        this.drawWindowFrame(n, n2, 130, 160, n3, 14531190);
        this.drawLabeledBox(n + 25, n2 + 8, 80, 20, n3 + 1, true, "装    备", 16777215);
        for (int i = 0; i < GameScreen.equipSlots.length; ++i) {
            this.drawCountBox(n + 10, n2 + 35 + 23 * i, 20, 20, n3 + 1, GameScreen.menuCursors[2] == i, GameScreen.equipSlots[i][1], GameScreen.equipSlots[i][0] != 0);
            this.drawLabeledBox(n + 35, n2 + 35 + 23 * i, 80, 20, n3 + 1, GameScreen.menuCursors[2] == i, (GameScreen.equipSlots[i][0] == 0) ? "" : this.itemNames[GameScreen.equipSlots[i][1]][0], this.itemColors[GameScreen.equipSlots[i][2]]);
        }
    }

    /**
     * Task text for task n4: state 0 shows its message wrapped at 6 characters, and states -1 and
     * 1 show the no-task line.
     */
    public void drawTaskPanel(final int n, final int n2, final int n3, final int n4) {
        this.drawWindowFrame(n, n2, 130, 160, n3, 10057590);
        String s = null;
        if (this.gameData.taskStates[n4] == -1) {
            s = "现在没有任务";
        }
        else if (this.gameData.taskStates[n4] == 0) {
            s = this.gameData.messages[n4];
        }
        else if (this.gameData.taskStates[n4] == 1) {
            s = "现在没有任务";
        }
        final Vector wrapText = this.wrapText(s, 6);
        for (int i = 0; i < wrapText.size(); ++i) {
            this.drawSmallText(n3, false, n + 6, n2 + 10 + i * 20, (String) wrapText.elementAt(i), 16777215);
        }
    }

    /**
     * Equip action menu: three options, with the one at menuCursors[4] raised.
     */
    public void drawItemMenu(final int n, final int n2, final int n3) {
        this.drawWindowFrame(n, n2, 60, 80, n3, 14531190);
        final String[] array = {"查看", "卸下", "取消"};
        for (int i = 0; i < array.length; ++i) {
            this.drawLabeledBox(n + 10, n2 + 10 + i * 22, 40, 18, n3 + 1, GameScreen.menuCursors[4] == i, array[i], 16777215);
        }
    }

    /**
     * Like drawLabeledBox, except the text is left-aligned at (n6, n7) instead of centred, one
     * depth above the box.
     */
    public void drawSlotBox(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final int n6, final int n7, final String s, final int n8) {
        if (b) {
            Painter.addShape((byte) 0, n, n2, n3, n4, 4, 4, false, 20, 6571331, n5);
            Painter.addRect((byte) 1, n + 2, n2 + 2, n3 - 4, n4 - 4, true, 20, 10057590, n5 - 1);
            Painter.addLine((byte) 3, n + 2, n2 + n4 - 2, n + n3 - 2, n2 + n4 - 2, 20, 8220026, n5);
            Painter.addLine((byte) 3, n + n3 - 2, n2 + 2, n + n3 - 2, n2 + n4 - 2, 20, 8220026, n5);
        }
        else {
            Painter.addShape((byte) 0, n, n2, n3, n4, 4, 4, true, 20, 12032632, n5);
        }
        Painter.addText((byte) 4, s, n6, b ? (n7 + 2) : (n7 + 1), Graphics.TOP | Graphics.LEFT, 0, n5 + 1);
        Painter.addText((byte) 4, s, n6, b ? (n7 + 1) : n7, Graphics.TOP | Graphics.LEFT, n8, n5 + 1);
    }

    /**
     * Shadowed left-aligned text one depth above the given depth: a black copy 1 px below, then
     * the coloured copy. raised moves both down 1 px.
     */
    public void drawSmallText(final int depth, final boolean raised, final int x, final int y, final String text, final int color) {
        Painter.addText((byte) 4, text, x, raised ? (y + 2) : (y + 1), Graphics.TOP | Graphics.LEFT, 0, depth + 1);
        Painter.addText((byte) 4, text, x, raised ? (y + 1) : y, Graphics.TOP | Graphics.LEFT, color, depth + 1);
    }

    /**
     * Same as drawSmallText but centred on x.
     */
    public void drawTextRow(final int depth, final boolean raised, final int x, final int y, final String text, final int color) {
        Painter.addText((byte) 4, text, x, raised ? (y + 2) : (y + 1), Graphics.TOP | Graphics.HCENTER, 0, depth + 1);
        Painter.addText((byte) 4, text, x, raised ? (y + 1) : y, Graphics.TOP | Graphics.HCENTER, color, depth + 1);
    }

    public void drawDetailPanel(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.drawWindowFrame(n, n2, 100, 100, n3, 10057590);
        this.drawTextRow(n3, false, n + 50, n2 + 5, this.itemNames[n4][0], this.itemColors[n5]);
        this.drawSmallText(n3, false, n + 6, n2 + 30, this.itemNames[n4][1], 16777215);
        if (n5 == 1) {
            this.drawSmallText(n3, false, n + 6, n2 + 30 + 20, this.itemNames[n4][2], 16777215);
        }
        if (n5 == 2) {
            this.drawSmallText(n3, false, n + 6, n2 + 30 + 20, this.itemNames[n4][2], 16777215);
            this.drawSmallText(n3, false, n + 6, n2 + 30 + 40, this.itemNames[n4][3], 16777215);
        }
    }

    /**
     * Bag panel: 20 cells in 5 columns at a 22 px pitch, so cell 7 sits in column 2 of grid row 1,
     * at (n + 55, n2 + 60). A filled cell shows its icon and its count in 6 px digits from image
     * 68.
     */
    public void drawBagPanel(final int n, final int n2, final int n3) {
        this.drawWindowFrame(n, n2, 130, 170, n3, 14531190);
        this.drawLabeledBox(n + 25, n2 + 8, 80, 20, n3 + 1, true, "背    包", 16777215);
        for (int i = 0; i < this.bagItems.length; ++i) {
            this.drawCountBox(n + 11 + i % 5 * 22, n2 + 38 + i / 5 * 22, 20, 20, n3, GameScreen.menuCursors[3] == i, this.bagItems[i][1], this.bagItems[i][0] > 0);
            if (this.bagItems[i][0] > 0) {
                drawNumber((byte) 68, this.bagItems[i][0], n + 11 + i % 5 * 22 + 1, n2 + 38 + i / 5 * 22 + 1, 6, 20, n3 + 1);
            }
        }
        // An empty row 0 means the packed bag is empty, so there is no selected name to show.
        if (this.bagItems[0][0] < 1) {
            return;
        }
        final int n4 = GameScreen.menuCursors[3];
        this.drawLabeledBox(n + 4, n2 + 150 - 4, 122, 20, n3, true, this.itemNames[this.bagItems[n4][1]][0], this.itemColors[this.bagItems[n4][2]]);
    }

    /**
     * Use menu: five options, with the one at menuCursors[5] raised.
     */
    public void drawUseMenu(final int n, final int n2, final int n3) {
        this.drawWindowFrame(n, n2, 60, 125, n3, 14531190);
        final String[] array = {"查看", "使用", "分解", "丢弃", "取消"};
        for (int i = 0; i < array.length; ++i) {
            this.drawLabeledBox(n + 10, n2 + 10 + i * 22, 40, 18, n3 + 1, GameScreen.menuCursors[5] == i, array[i], 16777215);
        }
    }

    /**
     * Drop menu: three options, with the one at menuCursors[7] raised.
     */
    public void drawHelpMenu(final int n, final int n2, final int n3) {
        this.drawWindowFrame(n, n2, 60, 90, n3, 14531190);
        final String[] array = {"查看", "丢弃", "取消"};
        for (int i = 0; i < array.length; ++i) {
            this.drawLabeledBox(n + 10, n2 + 10 + i * 22, 40, 18, n3 + 1, GameScreen.menuCursors[7] == i, array[i], 16777215);
        }
    }

    /**
     * Unequip clears the slot's count but keeps its id and grade. The item then stacks onto a bag
     * row with the same id and grade, or goes to the first free row. With a full bag and no
     * matching stack it stays in its slot.
     */
    public void equipFromBag() {
        // Only the packed filled rows are searched for a matching stack.
        final byte count = countItems(this.bagItems);
        for (int i = 0; i < count; ++i) {
            if (this.bagItems[i][0] > 0 && this.bagItems[i][1] == GameScreen.equipSlots[GameScreen.menuCursors[2]][1] && this.bagItems[i][2] == GameScreen.equipSlots[GameScreen.menuCursors[2]][2]) {
                ++this.bagItems[i][0];
                GameScreen.equipSlots[GameScreen.menuCursors[2]][0] = 0;
                return;
            }
        }
        if (count != this.bagItems.length) {
            GameScreen.equipSlots[GameScreen.menuCursors[2]][0] = 0;
            this.bagItems[count][1] = GameScreen.equipSlots[GameScreen.menuCursors[2]][1];
            this.bagItems[count][2] = GameScreen.equipSlots[GameScreen.menuCursors[2]][2];
            this.bagItems[count][0] = 1;
        }
    }

    /**
     * Decompose works only on ids below 50. Category 2 (ids 20..29) yields item 50 and every other
     * category 51. The effect reads menuCursors[3], which callers pass as row.
     */
    public void useItem(final int row) {
        if (this.bagItems[row][1] < 50) {
            GameData.addEffect(0, 0, (byte) 13, 0, this.bagItems[GameScreen.menuCursors[3]][1], 2);
            final int category = this.bagItems[row][1] / 10;
            removeItem(row, this.bagItems);
            final byte count = countItems(this.bagItems);
            // In a full bag the item came off a stack; a product that finds no row is dropped
            // where discarded items lie.
            if (category == 2) {
                if (!addItem(count, this.bagItems, (byte) 50, (byte) 0)) {
                    GameData.addPickup(GameData.player.posX + 15, GameData.player.posY + 10, 50, 0);
                }
            }
            else {
                if (!addItem(count, this.bagItems, (byte) 51, (byte) 0)) {
                    GameData.addPickup(GameData.player.posX + 15, GameData.player.posY + 10, 51, 0);
                }
            }
        }
    }

    /**
     * Uses the item in bag row row. For ids 50 and above, id 50 raises killCount and any other id
     * raises escapeCount; recalcStats adds these to attack and defence, and one item is removed.
     * Ids below 50 are equipped into slot id / 10.
     */
    public void consumeItem(final int row) {
        if (this.bagItems[row][1] > 49) {
            if (this.bagItems[row][1] == 50) {
                ++this.killCount;
            }
            else {
                ++this.escapeCount;
            }
            removeItem(row, this.bagItems);
            return;
        }
        // Slot for ids 0 to 49; id 23, for example, goes to slot 2.
        final int slot = this.bagItems[row][1] / 10;
        if (GameScreen.equipSlots[slot][0] == 0) {
            // The empty slot's count goes from 0 to 1 while its id and grade are overwritten.
            addItemCount(slot, GameScreen.equipSlots, this.bagItems[row][1], this.bagItems[row][2]);
            removeItem(row, this.bagItems);
        }
        else {
            // Occupied slot: the old id and grade are kept, the new item is equipped and removed
            // from the bag, and only then is the old one returned. This way a free row exists even
            // if the bag was full, unless the new item came off a stack; then the old one is dropped
            // where discarded items lie.
            final byte oldId = GameScreen.equipSlots[slot][1];
            final byte oldGrade = GameScreen.equipSlots[slot][2];
            addItemCount(slot, GameScreen.equipSlots, this.bagItems[row][1], this.bagItems[row][2]);
            removeItem(row, this.bagItems);
            if (!addItem(countItems(this.bagItems), this.bagItems, oldId, oldGrade)) {
                GameData.addPickup(GameData.player.posX + 15, GameData.player.posY + 10, oldId, oldGrade);
            }
        }
    }

    /**
     * True if a filled row holds id. The scan stops at the first empty row, matching the packed
     * layout.
     */
    public boolean hasItem(final int id) {
        for (int i = 0; i < this.bagItems.length; ++i) {
            if (this.bagItems[i][0] < 1) {
                return false;
            }
            if (this.bagItems[i][1] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index of the first filled row holding id, or -1. The scan stops at the first empty row, like
     * hasItem.
     */
    public int indexOfItem(final int id) {
        for (int i = 0; i < this.bagItems.length; ++i) {
            if (this.bagItems[i][0] < 1) {
                return -1;
            }
            if (this.bagItems[i][1] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Increments the row's count and overwrites its id and grade, whatever the row held before.
     */
    public static void addItemCount(final int row, final byte[][] items, final byte id, final byte grade) {
        ++items[row][0];
        items[row][1] = id;
        items[row][2] = grade;
    }

    /**
     * count is the current item count. The item stacks onto a filled row with the same id and
     * grade; otherwise it fills row count. With count at the array length (a full bag) it is
     * stored nowhere and false is returned.
     */
    public boolean addItem(final int count, final byte[][] items, final byte id, final byte grade) {
        int i;
        for (i = 0; i < count; ++i) {
            if (items[i][1] == id && items[i][2] == grade && items[i][0] > 0) {
                ++items[i][0];
                return true;
            }
        }
        // After the loop i equals count, so this only fails when count is the array length. With
        // count 3 and no match, row 3's count goes from 0 to 1 and it takes the new id and grade.
        if (i == items.length) {
            return false;
        }
        ++items[i][0];
        items[i][1] = id;
        items[i][2] = grade;
        return true;
    }

    /**
     * Takes one item off a row while keeping filled rows packed. A stack just loses one; a row
     * holding its last item is closed up by moving every later row up by one.
     */
    public static void removeItem(final int row, final byte[][] items) {
        final byte count = countItems(items);
        if (count < 1) {
            return;
        }
        // A single filled row at index 0 is only decremented. At count 0 it then counts as empty
        // while its id stays.
        if (row == 0 && count == 1) {
            --items[row][0];
            return;
        }
        if (items[row][0] > 1) {
            --items[row][0];
            return;
        }
        // In a full bag no empty row follows the last one to copy from, so the rows shift up and
        // row 19's count is zeroed directly.
        if (count == items.length) {
            int i = row;
            while (i < count - 1) {
                items[i][0] = items[i + 1][0];
                items[i][1] = items[i + 1][1];
                items[i][2] = items[i + 1][2];
                ++i;
            }
            items[19][0] = 0;
        }
        else {
            // Otherwise rows shift up through row count, whose count is 0, so the former last row
            // is emptied by the copy. Removing row 0 from A, B, C gives B, C, then an empty row.
            for (int i = row; i < count; ++i) {
                items[i][0] = items[i + 1][0];
                items[i][1] = items[i + 1][1];
                items[i][2] = items[i + 1][2];
            }
        }
    }

    /**
     * Counts rows up to the first one whose count is below 1, and stops there even if later rows
     * have counts.
     */
    public static byte countItems(final byte[][] items) {
        byte count = 0;
        for (int i = 0; i < items.length && items[i][0] >= 1; ++i) {
            ++count;
        }
        return count;
    }

    /**
     * Draws value with digit glyphs from image, most significant first, each digitWidth px wide
     * and 19 px tall. For example, 305 is collected as 5, 0, 3 and drawn as 3, 0, 5. Ten slots fit
     * any non-negative int; a negative value gives negative glyph offsets.
     */
    public static void drawNumber(final byte image, int value, final int x, final int y, final int digitWidth, final int anchor, final int depth) {
        final int digitHeight = 19;
        int i = 0;
        final int[] digits = new int[10];
        do {
            digits[i] = value % 10;
            value /= 10;
            ++i;
        } while (value > 0);
        for (int j = 0; j < i; ++j) {
            Painter.addImageRegion(image, x + j * digitWidth, y, digits[i - 1 - j] * digitWidth, 0, digitWidth, digitHeight, anchor, (byte) 0, depth);
        }
    }

    /**
     * Rebuilds equipment bonuses from zero, then applies them to the player. Each filled slot is
     * handled by its category, id / 10, and higher grades add more itemStats columns. Categories
     * 0, 3 and 4 add column 9, plus 10 at grade 1, plus 10 and either 8 (category 0) or 13 at
     * grade 2. Category 1 adds 11, then 12, then 12 and 14. Category 2 adds 4 and 5, then 6, then
     * 6 and 7.
     */
    public void recalcStats() {
        this.statHp = 0;
        this.statAtk = 0;
        this.statMagic = 0;
        this.statMagicDef = 0;
        this.statDodge = 0;
        this.statAtkBonus = 0;
        this.statDefBonus = 0;
        this.statSpeed = 0;
        this.statSpeedBonus = 0;
        this.statLuck = 0;
        this.extraStat = 0;
        for (int i = 0; i < GameScreen.equipSlots.length; ++i) {
            if (GameScreen.equipSlots[i][0] >= 1) {
                final byte b = GameScreen.equipSlots[i][1];
                final int n = b / 10;
                final byte b2 = GameScreen.equipSlots[i][2];
                // Each continue goes straight to the next slot from the inner switch. A grade
                // other than 1 or 2 adds only the base columns.
                switch (n) {
                    case 0: {
                        this.statAtkBonus += this.itemStats[b][9];
                        switch (b2) {
                            case 1: {
                                this.statDefBonus += this.itemStats[b][10];
                                continue;
                            }
                            case 2: {
                                this.statDefBonus += this.itemStats[b][10];
                                this.statDodge += this.itemStats[b][8];
                                continue;
                            }
                        }
                        continue;
                    }
                    case 1: {
                        this.statSpeed += this.itemStats[b][11];
                        switch (b2) {
                            case 1: {
                                this.statSpeedBonus += this.itemStats[b][12];
                                continue;
                            }
                            case 2: {
                                this.statSpeedBonus += this.itemStats[b][12];
                                this.extraStat += this.itemStats[b][14];
                                continue;
                            }
                        }
                        continue;
                    }
                    case 2: {
                        this.statHp += this.itemStats[b][4];
                        this.statAtk += this.itemStats[b][5];
                        switch (b2) {
                            case 1: {
                                this.statMagic += this.itemStats[b][6];
                                continue;
                            }
                            case 2: {
                                this.statMagic += this.itemStats[b][6];
                                this.statMagicDef += this.itemStats[b][7];
                                continue;
                            }
                        }
                        continue;
                    }
                    case 3: {
                        this.statAtkBonus += this.itemStats[b][9];
                        switch (b2) {
                            case 1: {
                                this.statDefBonus += this.itemStats[b][10];
                                continue;
                            }
                            case 2: {
                                this.statDefBonus += this.itemStats[b][10];
                                this.statLuck += this.itemStats[b][13];
                                continue;
                            }
                        }
                        continue;
                    }
                    case 4: {
                        this.statAtkBonus += this.itemStats[b][9];
                        switch (b2) {
                            case 1: {
                                this.statDefBonus += this.itemStats[b][10];
                                continue;
                            }
                            case 2: {
                                this.statDefBonus += this.itemStats[b][10];
                                this.statLuck += this.itemStats[b][13];
                                continue;
                            }
                        }
                        continue;
                    }
                }
            }
        }
        GameData.player.dropChance = this.statMagic;
        // applyLevel runs first. The bonuses are then added to healthCap, energyMax, defense,
        // range and reach, while minAttack and maxAttack are assigned outright.
        GameData.player.applyLevel(GameData.player.level);
        GameData.player.healthCap += this.statLuck;
        GameData.player.energyMax += this.extraStat;
        // Example: attack 10, a grade-1 category-2 item whose columns 4, 5 and 6 are 3, 7 and 2,
        // and killCount 1 give minAttack 10 + 3 + 2 + 1 = 16 and maxAttack 10 + 7 + 2 + 1 = 20.
        GameData.player.minAttack = GameData.player.attack + this.statHp + this.statMagic + this.killCount;
        GameData.player.maxAttack = GameData.player.attack + this.statAtk + this.statMagic + this.killCount;
        GameData.player.defense += this.statAtkBonus + this.statDefBonus + this.escapeCount;
        GameData.player.range += this.statDodge;
        GameData.player.reach += this.statSpeed + this.statSpeedBonus;
        // Health is clamped in case the cap has dropped below it.
        if (GameData.player.health > GameData.player.healthCap) {
            GameData.player.health = GameData.player.healthCap;
        }
    }

    /**
     * Opens the record store, creating it if it is missing; each save and each load opens it and
     * closes it again.
     */
    private void openRecordStore() {
        try {
            this.recordStore = RecordStore.openRecordStore("kbz", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Save record layout, which loadGame reads back in the same order: 7-byte header, slotFlags,
     * taskStates, stageDone, then ints level, killCount and escapeCount. These are followed by 20
     * bag rows of 3 bytes, each equip row, a byte gameRank and an int selectedStage. Slot n lives
     * in record id n + 1, because record ids start at 1.
     */
    public void saveGame(final int n) {
        this.openRecordStore();
        this.calendar = Calendar.getInstance();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Calendar fields 1, 2, 5, 11, 12 and 13 are year, month, day, hour of day, minute and
            // second. Month is 0-based, hence the + 1, and only the last two digits of the year
            // are kept.
            GameScreen.saveDates[n][0] = (byte) (this.calendar.get(1) % 100);
            GameScreen.saveDates[n][1] = (byte) (this.calendar.get(2) + 1);
            GameScreen.saveDates[n][2] = (byte) this.calendar.get(5);
            GameScreen.saveDates[n][3] = (byte) this.calendar.get(11);
            GameScreen.saveDates[n][4] = (byte) this.calendar.get(12);
            GameScreen.saveDates[n][5] = (byte) this.calendar.get(13);
            final byte[] array = GameScreen.saveDates[n];
            // The level also goes into the header so the save panel can show it without loading
            // the whole slot.
            array[6] = (byte) GameData.player.level;
            dataOutputStream.write(GameScreen.saveDates[n]);
            dataOutputStream.write(this.gameData.slotFlags);
            dataOutputStream.write(this.gameData.taskStates);
            dataOutputStream.write(this.stageDone);
            dataOutputStream.writeInt(GameData.player.level);
            dataOutputStream.writeInt(this.killCount);
            dataOutputStream.writeInt(this.escapeCount);
            dataOutputStream.write(this.bagItems[0]);
            dataOutputStream.write(this.bagItems[1]);
            dataOutputStream.write(this.bagItems[2]);
            dataOutputStream.write(this.bagItems[3]);
            dataOutputStream.write(this.bagItems[4]);
            dataOutputStream.write(this.bagItems[5]);
            dataOutputStream.write(this.bagItems[6]);
            dataOutputStream.write(this.bagItems[7]);
            dataOutputStream.write(this.bagItems[8]);
            dataOutputStream.write(this.bagItems[9]);
            dataOutputStream.write(this.bagItems[10]);
            dataOutputStream.write(this.bagItems[11]);
            dataOutputStream.write(this.bagItems[12]);
            dataOutputStream.write(this.bagItems[13]);
            dataOutputStream.write(this.bagItems[14]);
            dataOutputStream.write(this.bagItems[15]);
            dataOutputStream.write(this.bagItems[16]);
            dataOutputStream.write(this.bagItems[17]);
            dataOutputStream.write(this.bagItems[18]);
            dataOutputStream.write(this.bagItems[19]);
            for (int i = 0; i < GameScreen.equipSlots.length; ++i) {
                dataOutputStream.write(GameScreen.equipSlots[i]);
            }
            dataOutputStream.writeByte(GameData.stage);
            dataOutputStream.writeInt(this.selectedStage);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            try {
                // Slot n is record n + 1. If setRecord throws, four copies of this save are added
                // as new records instead.
                this.recordStore.setRecord(n + 1, byteArray, 0, byteArray.length);
            } catch (Exception ex) {
                this.recordStore.addRecord(byteArray, 0, byteArray.length);
                this.recordStore.addRecord(byteArray, 0, byteArray.length);
                this.recordStore.addRecord(byteArray, 0, byteArray.length);
                this.recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Reads slot n from record n + 1. With b false only the 7-byte header is read into saveDates,
     * for the save panel; with b true the whole state is restored in saveGame's order. A store
     * with no records first gets four 5-byte records starting with 0, which read as empty slots,
     * and a new game is set up. Returns false only when an exception is caught.
     */
    public boolean loadGame(final int n, final boolean b) {
        this.openRecordStore();
        try {
            if (this.recordStore.getNumRecords() < 1) {
                final byte[] array = {0, 1, 2, 3, 4};
                this.recordStore.addRecord(array, 0, array.length);
                this.recordStore.addRecord(array, 0, array.length);
                this.recordStore.addRecord(array, 0, array.length);
                this.recordStore.addRecord(array, 0, array.length);
                System.out.println("getNumRecords()=" + this.recordStore.getNumRecords());
                this.resetGame();
                this.recordStore.closeRecordStore();
                return true;
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.recordStore.getRecord(n + 1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // read fills as many header bytes as the record holds, so the 5-byte placeholder
            // records leave the last two bytes as they were.
            dataInputStream.read(GameScreen.saveDates[n]);
            if (b) {
                if (GameScreen.saveDates[n][0] == 0) {
                    this.resetGame();
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    this.recordStore.closeRecordStore();
                    return true;
                }
                dataInputStream.read(this.gameData.slotFlags);
                dataInputStream.read(this.gameData.taskStates);
                dataInputStream.read(this.stageDone);
                // Experience progress is not saved and starts at 0 after each load.
                GameData.player.level = dataInputStream.readInt();
                GameData.player.progress = 0;
                this.killCount = dataInputStream.readInt();
                this.escapeCount = dataInputStream.readInt();
                dataInputStream.read(this.bagItems[0]);
                dataInputStream.read(this.bagItems[1]);
                dataInputStream.read(this.bagItems[2]);
                dataInputStream.read(this.bagItems[3]);
                dataInputStream.read(this.bagItems[4]);
                dataInputStream.read(this.bagItems[5]);
                dataInputStream.read(this.bagItems[6]);
                dataInputStream.read(this.bagItems[7]);
                dataInputStream.read(this.bagItems[8]);
                dataInputStream.read(this.bagItems[9]);
                dataInputStream.read(this.bagItems[10]);
                dataInputStream.read(this.bagItems[11]);
                dataInputStream.read(this.bagItems[12]);
                dataInputStream.read(this.bagItems[13]);
                dataInputStream.read(this.bagItems[14]);
                dataInputStream.read(this.bagItems[15]);
                dataInputStream.read(this.bagItems[16]);
                dataInputStream.read(this.bagItems[17]);
                dataInputStream.read(this.bagItems[18]);
                dataInputStream.read(this.bagItems[19]);
                for (int i = 0; i < GameScreen.equipSlots.length; ++i) {
                    dataInputStream.read(GameScreen.equipSlots[i]);
                }
                GameData.stage = dataInputStream.readByte();
                this.selectedStage = dataInputStream.readInt();
                // currentTask and eventIndex are derived again: the first task not done and the
                // first slot flag still 0.
                for (int j = 0; j < this.gameData.taskStates.length; ++j) {
                    if (this.gameData.taskStates[j] != 1) {
                        this.gameData.currentTask = j;
                        break;
                    }
                }
                for (int j = 0; j < this.gameData.slotFlags.length; ++j) {
                    if (this.gameData.slotFlags[j] == 0) {
                        this.gameData.eventIndex = j;
                        break;
                    }
                }
            }
            byteArrayInputStream.close();
            dataInputStream.close();
            this.recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Save and load panel: four slot boxes 22 px apart with the one at menuCursors[6] raised, plus
     * an info box for that slot.
     */
    public void drawSaveSlot(final int n, final int n2, final int n3) {
        this.drawWindowFrame(n, n2, 140, 160, n3, 14531190);
        this.drawLabeledBox(n + 25 + 5, n2 + 8, 80, 20, n3 + 1, true, "游戏存档", 16777215);
        final String[] array = {"存档1", "存档2", "存档3", "存档4"};
        for (int i = 0; i < array.length; ++i) {
            this.drawLabeledBox(n + 10, n2 + 40 + i * 22, 40, 18, n3 + 1, GameScreen.menuCursors[6] == i, array[i], 16777215);
        }
        this.drawLabeledBox(n + 55, n2 + 40, 72, 106, n3 + 1, true, "", 16777215);
        // Only the year is zero-padded: a year byte of 7 shows as 07, while a minute of 5 shows as
        // 5.
        final String[] array2 = {
            "存档于", (((GameScreen.saveDates[GameScreen.menuCursors[6]][0] < 10) ? "0" : "") + GameScreen.saveDates[GameScreen.menuCursors[6]][0] + "年" + GameScreen.saveDates[GameScreen.menuCursors[6]][1] + "月"), (GameScreen.saveDates[GameScreen.menuCursors[6]][2] + "日" + GameScreen.saveDates[GameScreen.menuCursors[6]][3] + "时"), (GameScreen.saveDates[GameScreen.menuCursors[6]][4] + "分" + GameScreen.saveDates[GameScreen.menuCursors[6]][5] + "秒"), ("等级" + GameScreen.saveDates[GameScreen.menuCursors[6]][6])
        };
        // A slot whose year byte is 0 shows the empty label instead of its fields.
        if (GameScreen.saveDates[GameScreen.menuCursors[6]][0] != 0) {
            for (int j = 0; j < array2.length; ++j) {
                this.drawOutlinedText(n + 60, n2 + 43 + 20 * j, array2[j], n3 + 2);
            }
        }
        else {
            this.drawOutlinedText(n + 60, n2 + 43 + 20, "空", n3 + 2);
        }
    }

    /**
     * A black copy goes at (x, y + 1), then a white copy 1 px to the right at the same depth; the
     * stable depth sort keeps the white one on top.
     */
    public void drawOutlinedText(final int x, final int y, final String text, final int depth) {
        Painter.addText((byte) 4, text, x, y + 1, Graphics.TOP | Graphics.LEFT, 0, depth + 1);
        Painter.addText((byte) 4, text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT, 16777215, depth + 1);
    }

    /**
     * World map: background image 62, then image 66 over every node not yet open, then the prompt
     * naming the selected node, with the player animated and drawn on top.
     */
    public void drawMap(final int n, final int n2) {
        GameData.player.inWater = false;
        TileMapView.setCamera(0, 0);
        Painter.addImage(62, n, n2, 20, (byte) 0, 10);
        for (int i = 0; i < this.stageDone.length; ++i) {
            if (this.stageDone[i] == 0) {
                Painter.addImage(66, n + this.stagePositions[i][0] + 2, n2 + n + this.stagePositions[i][1] - 2, 36, (byte) 0, 10);
            }
        }
        Painter.addText((byte) 4, "按5号键进入" + this.mapNames[this.selectedStage], n + 88, n2 + 220 - 2, Graphics.HCENTER | Graphics.BOTTOM, 0, 1000);
        GameData.player.animate();
        GameData.player.draw();
    }

    /**
     * Music question with the answers at the bottom-left and bottom-right. keyPressed takes yes
     * from the left soft key, fire or 5, and no from the right soft key.
     */
    public void drawMusicPrompt(final Graphics graphics) {
        this.clearScreen(graphics, 0);
        Painter.addText((byte) 4, "是否开启音乐", 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215, 50);
        Painter.addText((byte) 4, "是", 10, 205, Graphics.HCENTER | Graphics.BOTTOM, 16777215, 50);
        Painter.addText((byte) 4, "否", 166, 205, Graphics.HCENTER | Graphics.BOTTOM, 16777215, 50);
    }

    /**
     * Start-up loading, one task every second frame. The bar is drawn from the count before the
     * increment. Frame 2 creates the AudioPlayer, 4 reads dialog.dat, 6 fetches image 63, 8 reads
     * all four save headers, and 10 opens the main menu, with track 0 if sound is on.
     */
    public void drawLoadingScreen(final Graphics graphics) {
        this.clearScreen(graphics, 0);
        Painter.addText((byte) 4, "加载中", 88, 100, Graphics.HCENTER | Graphics.TOP, 16777215, 10);
        Painter.addRect((byte) 1, 0, 120, GameScreen.frameCounter * 176 / 10, 2, true, 20, 16711680, 10);
        switch (++GameScreen.frameCounter) {
            case 2: {
                GameScreen.audioPlayer = new AudioPlayer();
                break;
            }
            case 4: {
                this.loadDialogData();
                break;
            }
            case 6: {
                Painter.getImage(63);
                break;
            }
            case 8: {
                this.loadGame(1, false);
                this.loadGame(2, false);
                this.loadGame(3, false);
                this.loadGame(0, false);
                break;
            }
            case 10: {
                changeScene((byte) 2);
                if (this.soundOn) {
                    GameScreen.audioPlayer.playTrack(0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * New game: progress, tasks, map nodes from 2 on, level, equipment and bag all return to their
     * starting values. equipSlots and bagItems are replaced by new arrays, so any other reference
     * to the old arrays no longer sees changes.
     */
    public void resetGame() {
        this.selectedStage = 0;
        this.killCount = 0;
        this.escapeCount = 0;
        GameData.player.progress = 0;
        for (int i = 2; i < this.stageDone.length; ++i) {
            this.stageDone[i] = 0;
        }
        for (int i = 0; i < this.gameData.slotFlags.length; ++i) {
            this.gameData.slotFlags[i] = 0;
        }
        for (int i = 0; i < this.gameData.taskStates.length; ++i) {
            this.gameData.taskStates[i] = -1;
        }
        GameData.stage = 0;
        this.gameData.savedTarget = 0;
        GameData.player.level = 1;
        // Starting kit: only slot 2 is filled, holding item 20 at grade 2. The other rows are
        // empty but keep their ids and grades.
        GameScreen.equipSlots = new byte[][]{
            {0, 0, 0, 0}, {0, 10, 1, 0}, {1, 20, 2, 0},
            {0, 30, 3, 0}, {0, 40, 0, 0}
        };
        // The bag starts with one item, id 0. Rows 1 to 6 carry ids 50 to 55 with count 0, so they
        // count as empty.
        this.bagItems = new byte[][]{
            {1, 0, 0}, {0, 50, 0}, {0, 51, 0},
            {0, 52, 0}, {0, 53, 0}, {0, 54, 0},
            {0, 55, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}
        };
        GameData.player.applyLevel(GameData.player.level);
        // With every flag cleared, this picks index 0.
        for (int i = 0; i < this.gameData.slotFlags.length; ++i) {
            if (this.gameData.slotFlags[i] == 0) {
                this.gameData.eventIndex = i;
                break;
            }
        }
    }

    /**
     * Scripted intro driven by frameCounter. Frame 0 places NPCs 4, 3 and 2 at y 297 and the
     * player at (90, 287), frame 5 enters stage 0, and frame 25 sets NPC 2's third value to 5. The
     * world updates and renders on every frame after the script step.
     */
    public void updateIntro(final Graphics graphics) {
        final Actor actor = GameData.player;
        switch (this.loadPhase) {
            case 0: {
                switch (GameScreen.frameCounter) {
                    case 0: {
                        this.gameData.npcPositions[4][0] = 10;
                        this.gameData.npcPositions[4][1] = 297;
                        this.gameData.npcPositions[3][0] = 50;
                        this.gameData.npcPositions[3][1] = 297;
                        actor.posX = 90;
                        actor.posY = 287;
                        actor.setState((byte) 9);
                        this.gameData.npcPositions[2][0] = 120;
                        this.gameData.npcPositions[2][1] = 297;
                        break;
                    }
                    case 5: {
                        this.gameData.enterStage(0);
                        break;
                    }
                    case 25: {
                        this.gameData.npcPositions[2][2] = 5;
                        break;
                    }
                }
                ++GameScreen.frameCounter;
                break;
            }
            default: {
                break;
            }
        }
        this.gameData.update();
        this.gameData.render(graphics, true);
    }

    /**
     * Message for item n3. Kind 0 is equip, with a fixed text for ids 50 and 51; kind 1 is discard
     * and kind 2 is decompose. These kinds match the last argument of GameData.addEffect with type
     * 13 in the use, drop and decompose paths. The message is a raised 176 px bar across the
     * middle of the screen at depth 200.
     */
    public void drawEquipMessage(final int n, final int n2, final int n3, final int n4) {
        String s = null;
        switch (n4) {
            case 0: {
                if (n3 == 50) {
                    s = "攻击永久加1";
                    break;
                }
                if (n3 == 51) {
                    s = "防御永久加1";
                    break;
                }
                s = "已装备" + this.itemNames[n3][0];
                break;
            }
            case 1: {
                s = "已舍弃" + this.itemNames[n3][0];
                break;
            }
            case 2: {
                s = "已分解" + this.itemNames[n3][0];
                break;
            }
        }
                this.drawLabeledBox(TileMapView.cameraX, TileMapView.cameraY + 110 - 20, 176, 20, 200, true, s, 16777215);
    }
}
