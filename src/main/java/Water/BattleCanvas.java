/*
 * Runs the whole game on one full-screen canvas. It loads images and packed resources in numbered
 * steps, keeps heroes, enemies, equipment, stones and map tiles in shared fields, and paints
 * whichever screen the screen field names. Key handlers set one-shot and held flags, and resetKeys
 * clears the one-shot ones. Battle rules live here too: a flood fill of movement costs, path
 * tracing back through that grid, damage with a five-element cycle, rewards, and stage setup from
 * packed map bytes. Progress moves between the live objects, a 61-value session snapshot and a
 * two-slot array kept in a record store.
 */
package Water;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Many drawing calls hard-code a 176 by 208 screen: clips, centring at x 88, and full-screen fills
 * all use those numbers rather than screenWidth and screenHeight.
 */
class BattleCanvas extends FullCanvas {
    Water_2 midlet;
    GameLoop gameLoop;
    Display display;
    /**
     * Scratch grid for rotateMap. Its 30 by 30 size matches mapImage, which is 600 by 310 and so
     * holds mapSize * 20 by mapSize * 10 + 10 for maps of up to 30 cells a side.
     */
    byte[][] rotateBuffer;
    /**
     * Message-box lines for the win and lose conditions. paint rewrites every entry before each
     * draw, and the fifth entry is drawn only on stage 4, where five lines are shown.
     */
    String[] conditionLines = {"\u80dc\u5229\u6761\u4ef6", "\u654c\u4eba\u5168\u706d", "\u5931\u8d25\u6761\u4ef6",
            "\u6b66\u677e\u9635\u4ea1", "#"};
    int activeSkill = -1;
    int castingHero = -1;
    Graphics mapGraphics;
    /**
     * Two save slots of 61 ints each: slot 0 uses indices 0-60 and slot 1 uses 61-121. The stage
     * number sits at 60 and 121, and a value above zero there marks the slot as used.
     */
    int[] saveData = new int[122];
    /**
     * One slot in the same 61-value layout. backupSession fills it when a stage loads, and
     * restoreSession reads it back when the player retries or leaves a battle.
     */
    int[] sessionData = new int[61];
    int hiddenLayer = 0;
    int leveledHero = 0;
    int savingInProgress = 0;
    int savedRow = 0;
    int savedColumn = 0;
    int savedDirection = 0;
    int chestRow = 0;
    int chestColumn = 0;
    String rewardText;
    String rewardCountText;
    int rewardStone;
    int menuUpFlash = 0;
    int menuDownFlash = 0;
    boolean running = true;
    int loadProgress = 0;
    int reservedLevel = 1;
    int speakerIndex = 0;
    int[] chapterFlags = new int[6];
    int partySize;
    int reservedWidth;
    String[] aboutLines;
    String[] helpLines;
    String[] dialogueLines;
    int[] battleRewards;
    int rewardItemCount;
    String[] currentDialogue;
    int dialogueIndex;
    int dialogueActive = 0;
    String wrapSource = "";
    int scrollOffset = 0;
    int wrapPosition = 0;
    int wrapLine = 0;
    int screenCenterX = 88;
    int reservedFlag = 0;
    int textOverflow = 0;
    int reservedLong = 0;
    int reservedMode = 0;
    int reservedStep = 0;
    int textX = 0;
    int textY = 0;
    int textWidth = 0;
    int textHeight = 0;
    int reservedIndex = 0;
    int stageCleared = 0;
    int gameOver = 0;
    int menuOverlay = 0;
    int menuPage = 0;
    int aboutLineCount = 0;
    int helpLineCount = 0;
    int curtainStep = 0;
    /**
     * Six row and column pairs that the camera can pan to. Pairs 0-4 hold hero positions and pair
     * 5 (indices 10 and 11) holds the enemy focus that loadStage picks. speakerIndex selects the
     * pair.
     */
    int[] focusPositions = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 35 names indexed by category * 5 + index. Weapon categories 0-4 use entries 0-24, armour
     * (category 5) uses 25-29 and consumables use 30-34. equipmentBonus uses the same indexing.
     */
    static String[] itemNames = {"\u6734\u5200", "\u767e\u70bc\u5200", "\u7709\u5c16\u5200", "\u6708\u5f71\u5200",
            "\u5c60\u9f99\u5200", "\u5fcd\u8005\u5200", "\u9501\u9570", "\u82e6\u65e0", "\u8896\u91cc\u5251",
            "\u8840\u53cc\u5200", "\u91cd\u5251", "\u7834\u788e\u5251", "\u6148\u60b2\u5251", "\u9f99\u8840\u5251",
            "\u738b\u8005\u5251", "\u77ed\u6728\u5f13", "\u5b9d\u77f3\u5f13", "\u6708\u5f71\u5f13",
            "\u6697\u6740\u5f13", "\u5929\u7ffc\u5f13", "\u6218\u65a7", "\u53cc\u5203\u65a7", "\u964d\u9b54\u65a7",
            "\u795e\u5320\u65a7", "\u5de8\u9f99\u65a7", "\u786c\u76ae\u88c5", "\u751f\u94c1\u88c5",
            "\u795e\u8d50\u88c5", "\u5de8\u7075\u88c5", "\u5e7b\u9b54\u88c5", "\u5c0f\u8865\u4e38",
            "\u5927\u8865\u4e38", "\u5c0f\u7075\u4e38", "\u5927\u7075\u4e38", "\u5723\u836f"};
    /**
     * Stat bonus per item, with the same index as itemNames. drawStat adds a weapon's entry to
     * base attack, or an armour entry to base defence, to preview the stat after equipping.
     */
    static int[] equipmentBonus = {5, 10, 20, 30, 50, 5, 10, 20, 30, 50, 5, 10, 20, 30, 50, 5, 10, 20, 30, 50, 5, 10, 20, 30, 50, 10,
            20, 30, 50, 80, 5, 20, 30, 50, 80};
    static int[] statBase = {20, 16, 12, 12, 22};
    static int[] statBaseLarge = {30, 24, 18, 18, 33};
    String[][] skillNames = {{"\u771f\u5143\u76ca\u4f53", "\u96f7\u9706\u4e07\u94a7"},
            {"\u771f\u5143\u76ca\u4f53", "\u5929\u5730\u65e0\u6781"},
            {"\u771f\u5143\u76ca\u4f53", "\u4e09\u82b1\u805a\u9876"},
            {"\u771f\u5143\u76ca\u4f53", "\u5149\u8292\u4e07\u4e08"},
            {"\u771f\u5143\u76ca\u4f53", "\u66b4\u96f7\u7edd\u51fb"}};
    /**
     * MP cost per hero and skill, compared with the hero's mp in drawSkillInfo.
     */
    int[][] skillCosts = {{50, 100}, {50, 100}, {50, 100}, {50, 100}, {50, 100}};
    String[][] skillDescriptions = {{"\u8865\u81ea\u8eab\u4f53\u529b", "\u5168\u529b\u653b\u51fb\u4e00\u4eba"},
            {"\u8865\u81ea\u8eab\u4f53\u529b", "\u672c\u56de\u5408\u653b\u51fb\u8303\u56f4\u589e\u52a02\u683c"},
            {"\u8865\u81ea\u8eab\u4f53\u529b", "\u8865\u6211\u65b9\u4e00\u4eba\u4f53\u529b"},
            {"\u8865\u81ea\u8eab\u4f53\u529b", "\u672c\u56de\u5408\u653b\u51fb\u8303\u56f4\u589e\u52a02\u683c"},
            {"\u8865\u81ea\u8eab\u4f53\u529b", "\u5168\u529b\u653b\u51fb\u4e00\u4eba"}};
    int debugLog = 0;
    int turnBannerTimer = 0;
    int playerTurnBanner = 0;
    int pathCost = 0;
    int attackingHero = -1;
    int menuType = 0;
    int subMenuOpen = 0;
    int mapSize = 0;
    /**
     * Each byte packs two values: value % 32 is the tile type and value / 32 is the height level.
     * For example, 67 is height 2 and type 3.
     */
    byte[][] mapTiles;
    int[][] unitMap;
    int[] menuFlags;
    /**
     * Cost grid centred on the range origin: cell (rangeRadius, rangeRadius) is the origin itself.
     * At 21 by 21 it allows a rangeRadius of at most 10. 99 marks cells that cannot be reached.
     */
    int[][] rangeGrid;
    int[] stones;
    int[] reservedTriple;
    /**
     * Holds at most ten direction codes, so buildPath and tracePath only fit paths of ten steps or
     * fewer.
     */
    int[] pathSteps;
    int pathLength = 0;
    /**
     * Chooses which units isPassable treats as obstacles: 0 blocks both sides, 1 only heroes, 2
     * only enemies, and any other value neither.
     */
    int blockMode = 0;
    /**
     * 70 slots addressed as category * 10 + index, with only indices 0-4 used in each category.
     * Slots 60-64 are consumables, where level holds the count carried.
     */
    ActionState[] equipment = new ActionState[70];
    int flashUnit = 0;
    int flashTimer = 0;
    int messageBoxActive = 0;
    int messageBoxSize = 0;
    int rewardBoxActive = 0;
    int treasureFound = 0;
    /**
     * Unit number in the applyDamage scheme: below 10 is a hero index, 10 and above is an enemy
     * index plus 10.
     */
    int damagedUnit = -1;
    int damageValue = 0;
    int damageTimer = 0;
    int deathTimer = 0;
    int dyingUnit = -1;
    int confirmDialog = 0;
    int reservedDialog = 0;
    int reservedChoice = 0;
    int confirmChoice = 0;
    int saveSlot = 0;
    int confirmType = 0;
    int menuCursor = 0;
    int battlePhase = 0;
    int attackMode = 0;
    int infoAtTop = 0;
    /**
     * Colour used by drawDigit. drawStat and paint switch it for a single number and then set it
     * back to white (0xFFFFFF).
     */
    int digitColor = 16777215;
    /**
     * Body colour for soldiers, indexed by enemy index % 5 in drawSoldier.
     */
    static int[] enemyColors = {11869440, 10354869, 9465, 14877, 11869440};
    int screenWidth = 0;
    int screenHeight = 0;
    int cameraX = 0;
    int cameraY = 0;
    int cursorRow = 0;
    int cursorColumn = 0;
    int cursorScreenX = 60;
    int cursorScreenY = 80;
    int selectedHero = -1;
    int selectedEnemy = -1;
    int menuSelection = 0;
    int stoneSelection = 0;
    int menuTab = 0;
    int commandMenuOpen = 0;
    int popupOpen = 0;
    int cameraMoving = 0;
    int cameraTargetRow = 0;
    int cameraTargetColumn = 0;
    /**
     * Single-element arrays so that drawScanLineDown and drawScanLineUp can keep each line's
     * position between frames through their index argument.
     */
    int[] scanLineTop = {0};
    int[] scanLineBottom = {208};
    int rangeRadius = 0;
    int showRange = 0;
    int rangeOriginRow = 0;
    int rangeOriginColumn = 0;
    /**
     * The five heroes are fixed by index. Enemies use 20 slots, of which the first enemyCount are
     * filled by loadStage.
     */
    UnitState[] heroes = new UnitState[5];
    UnitState[] enemies = new UnitState[20];
    int heroCount = 0;
    int enemyCount = 0;
    int animationStep = 0;
    int reservedValue = 0;
    int equipSelecting = 0;
    int itemCursor = 0;
    int listScroll = 0;
    int randomValue;
    /**
     * Row 0 holds x,y offset pairs and row 1 holds width,height pairs for the coloured body
     * rectangle that drawSoldier paints under each soldier frame.
     */
    static int[][] enemyOffsets = {{5, 3, 5, 2, 5, 3, 5, 2, 3, 3, 4, 2, 3, 3, 3, 2, 11, 3, 9, 4, 3, 4, 5, 3, 11, 3, 11, 3, 6, 3, 5,
            3},
            {6, 12, 6, 13, 6, 12, 6, 12, 6, 12, 6, 12, 6, 12, 6, 13, 6, 12, 6, 10, 6, 10, 6, 12, 6, 11, 6, 11, 6, 11, 6,
            11}};
    String[] mainMenuItems = {"\u805a\u4e49\u91cd\u5934", "\u68a6\u56de\u6881\u5c71", "\u6e38\u620f\u5e2e\u52a9",
            "\u5bfb\u5b9d\u884c\u52a8", "\u6e38\u620f\u8bbe\u7f6e", "\u91d1\u76c6\u6d17\u624b"};
    int stage = 1;
    /**
     * Screen codes as paint draws them: -1 splash, 0 intro picture, 88 loading bar, 1 logo, 3 main
     * menu, 102 and 202 save slots, 4 battle map, and 101 the menu tabs drawn over the map.
     */
    int screen = -1;
    int reservedScreen = 0;
    /**
     * drawFade reads this: 1 shrinks the black blocks, 2 shows a black loading screen and 3 grows
     * the blocks. paint skips the main screen drawing while it is 2 or 3.
     */
    int fadeMode = 0;
    int nextScreen = 0;
    int fadeStep = 0;
    int mainMenuIndex = 0;
    int menuChoice = 0;
    int frameCount = 0;
    /**
     * Each direction has two fields. The pressed field is set to 1 by keyPressed and cleared by
     * resetKeys. The held field is set to 8 on press and to 0 on release.
     */
    int upPressed = 0;
    int downPressed = 0;
    int rightPressed;
    int leftPressed;
    int upHeld = 0;
    int downHeld = 0;
    int rightHeld;
    int leftHeld;
    int leftSoftPressed = 0;
    int extraKeyPressed = 0;
    int rightSoftPressed = 0;
    int rightSoftHeld = 0;
    int anyKeyPressed = 0;
    int numberKeyPressed = 0;
    int reservedKey = 0;
    int firePressed = 0;
    int fireHeld = 0;
    int starPressed = 0;
    int reservedKeyHeld = 0;
    int poundPressed = 0;
    int reservedKeyState = 0;
    int key7Pressed = 0;
    int key0Pressed = 0;
    int otherKeyPressed = 0;
    int key7Held = 0;
    int key9Pressed = 0;
    int key9Held = 0;
    int key0Held = 0;
    int reservedKeyCode = 0;
    /**
     * wrapText measures with this same font, so its line breaks match the width of the text paint
     * draws.
     */
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Image logoImage;
    Image logoEyesImage;
    Image logoTextImage;
    Image splashImage;
    Image introImage;
    Image menuFooterImage;
    Image mapImage;
    Image spareImage;
    Image shadeImage;
    Image extraImage;
    Image titleImage;
    Image backgroundTile;
    Image statIcons;
    Image elementIcons;
    Image digitsImage;
    Image arrowImage;
    Image stoneIcons;
    Image arrowLeftImage;
    Image arrowUpImage;
    Image deathImage;
    Image cursorImageOn;
    Image cursorImageOff;
    Image menuArrowImage;
    Image menuBannerImage;
    Image exitMarkerImage;
    Image[] heroSprites;
    Image[] soldierSprites;
    Image[] bossSprites;
    Image[] generalSprites;
    Image[] tileImages;
    Image[] frameCorners;

    public BattleCanvas(Display display, Water_2 midlet) {
        this.midlet = midlet;
        this.display = display;
        // The loop thread starts here, before the map buffer, the unit objects and the equipment
        // below are created.
        gameLoop = new GameLoop(this, this.midlet);
        gameLoop.start();
        mapImage = Image.createImage(600, 310);
        mapGraphics = mapImage.getGraphics();
        rotateBuffer = new byte[30][30];
        // A loader failure is only printed, so any image that fails stays null.
        try {
            logoImage = loadPackedImage("2", "/l");
            logoTextImage = loadPackedImage("3", "/l");
            logoEyesImage = loadPackedImage("4", "/l");
            splashImage = loadPackedImage("5", "/l");
            introImage = loadPackedImage("6", "/l");
            backgroundTile = Image.createImage("/bk.png");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        rangeGrid = new int[21][21];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new UnitState(this, i);
        }
        // All enemy slots are built with the same value 7. loadStage later sets each enemy's kind,
        // type and level.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new UnitState(this, 7);
        }
        menuFlags = new int[5];
        stones = new int[5];
        pathSteps = new int[10];
        reservedTriple = new int[3];
        // The 70 equipment objects must exist before initEquipment runs, because it calls reset on
        // every one of them.
        for (int i = 0; i < 70; i++) {
            equipment[i] = new ActionState();
        }
        for (int i = 0; i < 5; i++) {
            menuFlags[i] = 1;
        }
        initEquipment();
    }

    /**
     * Drops the startup images so they can be collected, and allocates the arrays that
     * loadResources fills. It must run before loadResources steps 1, 8, 16, 18, 20 and 28, which
     * write into these arrays.
     */
    public void prepareResources() {
        logoImage = null;
        logoEyesImage = null;
        logoTextImage = null;
        splashImage = null;
        introImage = null;
        // Five heroes with twelve frames each, stored at hero * 12 + frame.
        heroSprites = new Image[60];
        soldierSprites = new Image[16];
        bossSprites = new Image[12];
        generalSprites = new Image[12];
        tileImages = new Image[27];
        frameCorners = new Image[4];
    }

    /**
     * Each step number loads one group of resources. Step numbers not listed here do nothing. Any
     * exception ends the step silently and leaves the rest of that group null, so the caller must
     * drive the numbered steps in order.
     */
    public void loadResources(int step) {
        try {
            if (step == 1) {
                for (int i = 0; i < 27; i++) {
                    tileImages[i] = loadPackedImage("" + (i + 1), "/b");
                }
                return;
            }
            if (step == 8) {
                for (int hero = 0; hero < 5; hero++) {
                    for (int frame = 0; frame < 12; frame++) {
                        // Pack "/m1" to "/m5" holds one hero each, with entries named "1" to "12"
                        // for its frames.
                        heroSprites[hero * 12 + frame] = loadPackedImage("" + (frame + 1), "/m" + (hero + 1));
                    }
                }
                return;
            }
            if (step == 16) {
                for (int i = 0; i < 16; i++) {
                    soldierSprites[i] = loadPackedImage("" + (i + 1), "/b1");
                }
                return;
            }
            if (step == 18) {
                for (int i = 0; i < 12; i++) {
                    bossSprites[i] = loadPackedImage("" + (i + 1), "/b3");
                }
                return;
            }
            if (step == 20) {
                for (int i = 0; i < 12; i++) {
                    generalSprites[i] = loadPackedImage("" + (i + 1), "/b4");
                }
                return;
            }
            if (step == 22) {
                deathImage = Image.createImage("/die.png");
                arrowUpImage = Image.createImage("/arrup.png");
                cursorImageOn = Image.createImage("/k1.png");
                cursorImageOff = Image.createImage("/k2.png");
                menuArrowImage = Image.createImage("/marr.png");
                menuBannerImage = Image.createImage("/mban.png");
                exitMarkerImage = Image.createImage("/red.png");
                // Reading the saves at this step lets the slot screens show saved parties without
                // any further loading.
                loadSaves();
            } else if (step == 23) {
                titleImage = loadPackedImage("1", "/l");
            } else if (step == 24) {
                menuFooterImage = loadPackedImage("7", "/l");
            } else if (step == 25) {
                arrowImage = Image.createImage("/arrow.png");
                stoneIcons = Image.createImage("/five.png");
            } else if (step == 26) {
                statIcons = Image.createImage("/licon1.png");
                elementIcons = Image.createImage("/licon2.png");
            } else {
                if (step == 28) {
                    for (int i = 0; i < 4; i++) {
                        frameCorners[i] = loadPackedImage("kuang" + i, "/k");
                    }
                    return;
                }
                if (step == 29) {
                    digitsImage = Image.createImage("/number.png");
                    shadeImage = Image.createImage("/touming2.png");
                    arrowLeftImage = Image.createImage("/arrleft.png");
                } else if (step == 30) {
                    // The two text arrays cap the about and help pages at 100 wrapped lines. Five
                    // dialogue lines fit the dialogue box.
                    aboutLines = new String[100];
                    helpLines = new String[100];
                    dialogueLines = new String[5];
                    battleRewards = new int[20];
                    // setText resets the wrap state, so wrapText has to follow it to split the
                    // text into lines.
                    setText("\u6beb\u4e0d\u8fdf\u7591\uff0c\u52a0\u5165\u201c\u70ed\u529b\u90e8\u843d\u201d\uff0c\u5373\u523b\u83b7\u8d60\u65b0\u70ed\u529b\u6700\u706b\u6e38\u620f\uff01\u6bcf\u6708\u9001\u51fa\u4e00\u90e8\u6e38\u620f\u624b\u673a\uff0c\u66f4\u53ef\u80fd\u5168\u5e74\u73a9\u514d\u8d39\u6e38\u620f\u54e6\uff01\u8be6\u89c1\uff1a\n\u624b\u673a\u7f51\u5740\uff1a\nplay.studio.example\n\u4e92\u8054\u7f51\u7ad9\uff1a\nplay.studio.example\n\n\u6700\u52b2\u7cbe\u54c1\u63a8\u4ecb\n*\u738b\u724c\u5c0f\u5175\u7cfb\u5217*\uff1a\n\u6b63\u4e49\u4e4b\u77db\n3D\u5766\u514b\u5927\u6218\n3D\u673a\u7532\u7279\u52e4\n3D\u7279\u79cd\u7cbe\u82f1\n\u706b\u661f\u4efb\u52a1\n\u654c\u540e\u6b66\u5de5\u961f\n\u738b\u724c\u5c0f\u5175\n*\u574f\u4f01\u9e45\u7cfb\u5217*\uff1a\n3D\u5149\u5b50\u96a7\u9053\n\u6cf0\u5766\u5c3c\u514b\n\u6781\u5730\u8fd0\u52a8\u5bb6\n\u592a\u7a7a\u9a87\u5ba2\n\u70bc\u72f1\u9b54\u9f99\n\u51b0\u5c9b\u60ca\u9b42\n\u574f\u4f01\u9e45\n\u574f\u4f01\u9e45II\n*\u897f\u6e38\u4e09\u90e8\u66f2*\uff1a\n\u609f\u7a7a\u4f20\n*\u53cc\u4eba\u5bf9\u6218*\uff1a\n\u695a\u6c49\u4e89\u9738\n*\u5341\u4e09\u59e8\u63a2\u6848\u7cfb\u5217*\uff1a\n\u5b64\u5c9b\u8ff7\u6848\n*\u89d2\u8272\u626e\u6f14*\uff1a\n\u9b54\u9f99\u4f20\u5947\n*\u6076\u641e\u6e38\u620f*\uff1a\n\u9b54\u5154\u4e4b\u6708\n*\u76ca\u667a\u6e38\u620f*\uff1a\n\u5343\u91cc\u8d70\u5355\u9a91\n\n\u5c3d\u5728\u68a6\u7f51\u767e\u5b9d\u7bb1\uff1a\nWap\u5730\u5740\uff1a\nmbox.monternet.com\nWeb\u5730\u5740\uff1a\nwww.monternet.com\n\n*\u656c\u8bf7\u671f\u5f85*\uff1a\n\u4e03\u5f69\u7011\u4f20\u8bf4\n\u6d77\u6d0b\u4e4b\u5149\n\u52a8\u7269\u5217\u8f66\n\u53a6\u95e8\u9ebb\u5c06\n\u9b54\u9b3c\u6559\u5b98\n\u4fcf\u98df\u795e\n\u706b\u773c\u91d1\u775b");
                    wrapText(10, 10, 156, 105, aboutLines);
                    // wrapLine is the index of the last line filled, so the line count is one
                    // more.
                    aboutLineCount = wrapLine + 1;
                    setText("      \u6a2a\u770b\u4e09\u5341\u516d\u5929\u7f61\uff0c\u7eb5\u770b\u4e03\u5341\u4e8c\u5730\u715e\u3002\u8bdd\u8bf4\u90a3\u6c34\u6cca\u6881\u5c71\u4e0a\uff0c\u864e\u8e1e\u9f99\u87e0\u7740\u4e00\u767e\u5355\u516b\u6761\u597d\u6c49\uff0c\u7aef\u7684\u662f\u82f1\u96c4\u4e86\u5f97\u3002\u83bd\u9c81\u8fbe\u6012\u6376\u9547\u5173\u897f\u3001\u51a4\u6797\u51b2\u68d2\u6311\u6d2a\u6559\u5934\u3001\u731b\u6b66\u677e\u9189\u6253\u848b\u95e8\u795e\u3001\u771f\u674e\u9035\u55d4\u6740\u5047\u674e\u9b3c\u2026\u2026\u6b63\u662f\uff1a\u4e00\u65f6\u8c6a\u4fa0\u7eb5\u610f\u6c14\uff0c\u591a\u5c11\u513f\u90ce\u8f7b\u6b7b\u751f\uff01\u6405\u4e71\u661f\u6cb3\u843d\u56db\u6d77\uff0c\u6fef\u6211\u94c1\u5251\u78a7\u8840\u75d5\uff01\u5217\u4f4d\u770b\u5b98\uff0c\u8981\u77e5\u8fd9\u5e72\u5929\u7f61\u5730\u715e\uff0c\u5982\u4f55\u4ed7\u5251\u6a2a\u884c\u751f\u6b7b\u76f8\u4e0e\uff0c\u4e14\u770b\u8fd9\u6c34\u6d52\u6218\u7eaa\uff0c\u4ece\u5934\u8868\u6765\u2026\u2026\n\n\u64cd\u4f5c\u6307\u5357:\n      \u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807\u79fb\u52a8\u5230\u6211\u65b9\u4eba\u7269\u4f4d\u7f6e\u540e\u6309\u786e\u5b9a\u952e\u9009\u62e9\u884c\u52a8,\u63090\u952e\u8df3\u5230\u4e0b\u4e00\u4e2a\u53ef\u884c\u52a8\u76ee\u6807,\u6309\u53f3\u529f\u80fd\u952e\u53ef\u65cb\u8f6c\u89c6\u89d2\u3002\n\n\u670d\u52a1\u7535\u8bdd\uff1a\n0100-5550100\n013900000000\n\u670d\u52a1\u90ae\u7bb1\uff1a\nservice@studio.example");
                    wrapText(10, 10, 156, 105, helpLines);
                    helpLineCount = wrapLine + 1;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Draws the whole image shifted so that the region's top-left corner lands at 0,0. It sets no
     * clip, so the caller must limit drawing to the region's width and height.
     */
    public static void drawRegion(Graphics g, Image image, Quad region) {
        g.drawImage(image, -region.first, -region.second, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The region covers the whole image. DirectUtils.createImage with ARGB 0 gives a fully
     * transparent canvas, and the picture is then drawn into it flipped horizontally.
     */
    public Image mirrorImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Quad region = new Quad(0, 0, width, height);
        Image mirrored = DirectUtils.createImage(width, height, 0);
        drawFlipped(mirrored.getGraphics(), image, 0, 0, region, true);
        return mirrored;
    }

    /**
     * The clip limits the draw to the region. With the top-right anchor, the horizontal case
     * shifts x by the region width so the flipped region lands at x, y; with the bottom-left
     * anchor, the vertical case shifts y by the region height.
     */
    public static void drawFlipped(Graphics g, Image image, int x, int y, Quad region, boolean horizontal) {
        // The DirectGraphics wrapper is fetched before the null check, so a null image still costs
        // that call before returning.
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        if (image == null) {
            return;
        }
        try {
            g.setClip(x, y, region.third, region.fourth);
            g.clipRect(x, y, region.third, region.fourth);
            if (horizontal) {
                directGraphics.drawImage(image, x - region.first + region.third, y - region.second, Graphics.TOP | Graphics.RIGHT,
                        DirectGraphics.FLIP_HORIZONTAL);
            } else {
                directGraphics.drawImage(image, x - region.first, y - region.second + region.fourth, Graphics.BOTTOM | Graphics.LEFT,
                        DirectGraphics.FLIP_VERTICAL);
            }
        } catch (Exception e) {}
    }

    /**
     * Reads the stream in chunks. After each read it copies the buffer and grows it by 1024 bytes,
     * so there is always room for the next 1024-byte read at offset total. The result is trimmed
     * to total. For example, a 1500-byte resource read as 1024 then 476 bytes ends with total
     * 1500, a 3072-byte buffer, and a 1500-byte result.
     */
    public static byte[] readResource(String path) {
        // A 1x1 Image supplies a class whose getResourceAsStream resolves absolute paths like
        // "/bk.png" from the root of the application's resources.
        InputStream in = Image.createImage(1, 1).getClass().getResourceAsStream(path);
        byte[] data = null;
        byte[] buffer = new byte[1024];
        int total = 0;
        int chunks = 0;
        try {
            int read;
            while ((read = in.read(buffer, total, 1024)) != -1) {
                data = new byte[buffer.length];
                total += read;
                System.arraycopy(buffer, 0, data, 0, data.length);
                chunks++;
                buffer = new byte[1024 * (chunks + 1)];
                System.arraycopy(data, 0, buffer, 0, data.length);
            }
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] result = new byte[total];
        System.arraycopy(data, 0, result, 0, total);
        return result;
    }

    /**
     * Finds a named entry inside a packed resource and decodes its bytes as an image.
     */
    static Image loadPackedImage(String name, String path) {
        byte[] data = readPackedEntry(name, path);
        return Image.createImage(data, 0, data.length);
    }

    // Pack layout: entry count, 16-bit data start, then per entry a length-prefixed name and a 16-bit offset.
    static byte[] readPackedEntry(String name, String path) {
        byte[] entry = null;
        byte[] pack = readResource(path);
        byte count = pack[0];
        int pos = 3;
        // The 16-bit data start is big-endian in bytes 1 and 2. Masking with 0xff stops bytes
        // above 127 from turning negative.
        int dataStart = (pack[1] & 0xff) * 256 + (pack[2] & 0xff);
        int found = 0;
        for (int i = 0; i < count; i++) {
            byte nameLength = pack[pos];
            pos++;
            byte[] nameBytes = new byte[nameLength];
            System.arraycopy(pack, pos, nameBytes, 0, nameLength);
            // Entry names are compared after decoding the bytes with the platform's default
            // charset.
            if (new String(nameBytes).equals(name)) {
                pos += nameLength;
                found = 1;
                break;
            }
            // Skips a name that does not match, together with its 2-byte offset, to reach the next
            // entry's length byte.
            pos += nameLength + 2;
        }
        if (found != 0) {
            int offset = (pack[pos] & 0xff) * 256 + (pack[pos + 1] & 0xff);
            // The length is the next entry's offset minus this one. pos + 2 is the next entry's
            // name-length byte, and its offset follows that name. So the requested entry must be
            // followed by another table entry. For example, offsets 256 then 832 give 576 bytes
            // copied from dataStart + 256. A missing name returns null.
            int length = (pack[pos + pack[pos + 2] + 3] & 0xff) * 256 + (pack[pos + pack[pos + 2] + 4] & 0xff) - offset;
            entry = new byte[length];
            System.arraycopy(pack, offset + dataStart, entry, 0, length);
        }
        System.gc();
        return entry;
    }

    /**
     * Builds a fresh Random seeded with frameCount * 33365 + the previous result, so calls within
     * one frame chain through each other. Math.abs and % bound keep ordinary results in 0 to bound
     * - 1, for example 0-9 for random(10). bound must be above zero, since % 0 throws.
     */
    public int random(int bound) {
        Random random = new Random();
        random.setSeed(frameCount * 33365 + randomValue);
        randomValue = Math.abs(random.nextInt()) % bound;
        return randomValue;
    }

    /**
     * Text lines are 15 pixels apart and the offset is zero or negative. This moves back one line
     * and snaps to a whole line: -37 becomes -22, then -15, because Java division truncates toward
     * zero.
     */
    void scrollUp() {
        if (scrollOffset < 0) {
            scrollOffset += 15;
        } else {
            scrollOffset = 0;
        }
        scrollOffset = scrollOffset / 15 * 15;
    }

    /**
     * About 13 lines fit in the paged text, so scrolling stops at -(lineCount - 13) * 15. With 20
     * lines that is -105. textHeight comes from the last wrapText call, and the else branch snaps
     * the offset to textHeight - lineCount * 15.
     */
    void scrollDown() {
        int lineCount = menuPage == 1 ? aboutLineCount : helpLineCount;
        if (scrollOffset > -(lineCount - 13) * 15) {
            if (scrollOffset + lineCount * 15 > textHeight) {
                scrollOffset -= 15;
            } else {
                scrollOffset = textHeight - lineCount * 15;
            }
            scrollOffset = scrollOffset / 15 * 15;
        }
    }

    /**
     * Step 0 starts the stage's script: the intro while the stage is not cleared, the outro once
     * it is. Any other step shows the next line, and stepping past the last line ends the dialogue
     * and opens the message box. A stage outside 1-6 leaves currentDialogue null.
     */
    public void advanceDialogue(int step) {
        speakerIndex = 0;
        currentDialogue = null;
        if (stage == 1) {
            currentDialogue = stageCleared == 0 ? DialogueTable.stage1Intro : DialogueTable.stage1Outro;
        } else if (stage == 2) {
            currentDialogue = stageCleared == 0 ? DialogueTable.stage2Intro : DialogueTable.stage2Outro;
        } else if (stage == 3) {
            currentDialogue = stageCleared == 0 ? DialogueTable.stage3Intro : DialogueTable.stage3Outro;
        } else if (stage == 4) {
            currentDialogue = stageCleared == 0 ? DialogueTable.stage4Intro : DialogueTable.stage4Outro;
        } else if (stage == 5) {
            currentDialogue = stageCleared == 0 ? DialogueTable.stage5Intro : DialogueTable.stage5Outro;
        } else if (stage == 6) {
            currentDialogue = stageCleared == 0 ? DialogueTable.stage6Intro : DialogueTable.stage6Outro;
        }
        if (step == 0) {
            setText(currentDialogue[0]);
            dialogueIndex = 0;
            // Copies the current hero positions into the first five focus pairs so the camera can
            // pan to whichever hero speaks. Pair 5, the enemy focus, is left as loadStage set it.
            for (int i = 0; i < 5; i++) {
                focusPositions[i * 2] = heroes[i].row;
                focusPositions[i * 2 + 1] = heroes[i].column;
            }
        } else if (dialogueIndex < currentDialogue.length - 1) {
            dialogueIndex++;
            setText(currentDialogue[dialogueIndex]);
        } else {
            dialogueActive = 0;
            messageBoxActive = 1;
        }
        // After the outro's last line nothing is rewrapped. Otherwise the current text is wrapped
        // for the 118-pixel dialogue box and the camera pans to the speaker. After the intro's
        // last line, wrapPosition is already at the end, so the lines come out empty and the
        // camera returns to pair 0, since speakerIndex was reset at the top.
        if (dialogueActive != 0 || stageCleared != 1) {
            wrapText(5, 10, 118, 30, dialogueLines);
            cameraTargetRow = focusPositions[speakerIndex * 2];
            cameraTargetColumn = focusPositions[speakerIndex * 2 + 1];
            cameraMoving = 1;
        }
    }

    // A leading "<digit>#" selects the speaking unit.
    public void setText(String text) {
        // The text needs at least two characters, because charAt(1) is read. The speaker digit is
        // its character code minus 48, the code of '0', so "2#..." selects pair 2.
        if (text.charAt(1) == '#') {
            this.wrapSource = text.substring(2);
            speakerIndex = text.charAt(0) - 48;
        } else {
            this.wrapSource = text;
        }
        // Clearing the scroll and wrap position makes the next wrapText start again from the first
        // character and the first line.
        scrollOffset = 0;
        wrapPosition = 0;
        wrapLine = 0;
        textOverflow = 0;
        System.gc();
    }

    /**
     * Line i is drawn at y + i * 15 + scrollOffset, and only when that top lies between -10 and
     * height. The clip is set to the box only when menuOverlay is 0, so the curtain's clip is kept
     * during the menu animation.
     */
    void drawTextLines(Graphics g, int x, int y, int width, int height, String[] lines) {
        if (menuOverlay == 0) {
            g.setClip(x, y, width + 10, height);
        }
        g.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i * 15 + scrollOffset > -10 && i * 15 + scrollOffset < height) {
                if (menuOverlay == 0) {
                    g.setClip(x, y, width + 10, height);
                }
                g.drawString(line, x, y + i * 15 + scrollOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints the static layer into mapImage, which paint copies onto the screen each frame before
     * drawing the rest. The layer is a flat fill, the ground tile under every cell except types
     * 4-6, and the images for types 5, 6 and 23. It is rebuilt after loadStage and rotateMap.
     */
    void renderMapBackground() {
        int offsetX = 0;
        int offsetY = 0;
        mapGraphics.setClip(0, 0, mapSize * 20, mapSize * 10 + 10);
        mapGraphics.setColor(3618615);
        mapGraphics.fillRect(0, 0, mapSize * 20, mapSize * 10 + 10);
        for (int row = 0; row < mapSize; row++) {
            for (int column = 0; column < mapSize; column++) {
                int lift = 0;
                // Isometric projection. For mapSize 10, cell (0,0) lands at x 90, y 0; (9,0) at x
                // 180, y 45; and (0,9) at x 0, y 45.
                int x = (mapSize + row - 1) * 10 - column * 10 - offsetX;
                int y = column * 5 + row * 5 - offsetY;
                int tile = mapTiles[row][column];
                // Height is dropped here, so this layer is drawn at ground level. Raw types 24 and
                // 4 are drawn with the type-5 image.
                if (tile > 31) {
                    tile %= 32;
                } else if (tile == 24 || tile == 4) {
                    tile = 5;
                }
                if (tile != 6 && tile != 4 && tile != 5) {
                    mapGraphics.drawImage(tileImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                }
                int base = 0;
                if (tile < 7) {
                    base = 4;
                }
                int bottom = 16;
                if (tile > 24) {
                    bottom = 8;
                }
                if (tile == 6) {
                    bottom = 14;
                }
                if (tile == 5) {
                    bottom = 12;
                }
                if (tile == 24) {
                    bottom = 20;
                }
                // Each image is placed so its bottom edge sits at y + bottom + base. For type 5
                // that is 12 + 4, which puts the bottom at y + 16.
                if (tile < 25 && (tile == 5 || tile == 6 || tile == 23)) {
                    mapGraphics.drawImage(tileImages[tile], x, y + bottom - lift + base - tileImages[tile].getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Adds one character at a time to the current line and starts a new line when its width passes
     * width - 10, or at a newline. It resumes from wrapPosition and wrapLine as setText left them,
     * and lines must have room for every line produced.
     */
    void wrapText(int x, int y, int width, int height, String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "";
        }
        while (wrapPosition < wrapSource.length()) {
            if (wrapSource.charAt(wrapPosition) == '\n') {
                wrapLine++;
            } else {
                lines[wrapLine] = lines[wrapLine] + wrapSource.charAt(wrapPosition);
                if (font.stringWidth(lines[wrapLine]) > width - 10) {
                    wrapLine++;
                    // A break that falls just before a newline also consumes that newline, so no
                    // blank line appears. A break on the very last character is undone, so the
                    // count is not one too high.
                    if (wrapPosition + 1 < wrapSource.length()) {
                        if (wrapSource.charAt(wrapPosition + 1) == '\n') {
                            wrapPosition++;
                        }
                    } else {
                        wrapLine--;
                    }
                }
            }
            wrapPosition++;
            // textOverflow is raised once the lines, shifted by scrollOffset, need more than the
            // box height.
            if ((wrapLine + 1) * 15 + scrollOffset > height) {
                textOverflow = 1;
            }
            // Stores the box geometry that scrollDown later reads. This happens only inside the
            // loop, so text that is already fully wrapped leaves the previous values in place.
            this.textX = x;
            this.textY = y;
            this.textWidth = width;
            this.textHeight = height;
        }
    }

    /**
     * Index 0 and any index not matched below get the default name.
     */
    String heroName(int hero) {
        String name = "\u6b66\u677e";
        if (hero == 1) {
            name = "\u6248\u4e09\u5a18";
        } else if (hero == 2) {
            name = "\u6768\u4e5d\u516c";
        } else if (hero == 3) {
            name = "\u82b1\u8363";
        } else if (hero == 4) {
            name = "\u9c81\u8fbe";
        }
        return name;
    }

    String enemyName(int kind) {
        String name = "\u9547\u5173\u897f";
        if (kind == 1) {
            name = "\u897f\u95e8\u5e86";
        } else if (kind == 2) {
            name = "\u58eb\u5175";
        } else if (kind == 3) {
            name = "\u5f13\u7bad\u624b";
        }
        return name;
    }

    /**
     * Element numbers 0-4 are the same ones elementBeats cycles through. Other values get the name
     * of 0.
     */
    String elementName(int element) {
        String name = "\u91d1";
        if (element == 1) {
            name = "\u6728";
        } else if (element == 2) {
            name = "\u6c34";
        } else if (element == 3) {
            name = "\u706b";
        } else if (element == 4) {
            name = "\u571f";
        }
        return name;
    }

    /**
     * Checks the four orthogonal neighbours for the chest tile type 8. The first one found is
     * stored in chestRow and chestColumn.
     */
    boolean isNextToChest(int hero) {
        int row = heroes[hero].row;
        int column = heroes[hero].column;
        // Checks run up, down, left, right. isOnMap keeps edge cells from indexing outside
        // mapTiles.
        if (isOnMap(row - 1, column) && mapTiles[row - 1][column] % 32 == 8) {
            chestRow = row - 1;
            chestColumn = column;
            return true;
        }
        if (isOnMap(row + 1, column) && mapTiles[row + 1][column] % 32 == 8) {
            chestRow = row + 1;
            chestColumn = column;
            return true;
        }
        if (isOnMap(row, column - 1) && mapTiles[row][column - 1] % 32 == 8) {
            chestRow = row;
            chestColumn = column - 1;
            return true;
        }
        if (isOnMap(row, column + 1) && mapTiles[row][column + 1] % 32 == 8) {
            chestRow = row;
            chestColumn = column + 1;
            return true;
        }
        return false;
    }

    /**
     * Returns false while any living hero still has its ready flag set, and true once all living
     * heroes have acted.
     */
    boolean allHeroesDone(int unused) {
        for (int i = 0; i < 5; i++) {
            if (heroes[i].ready == 1 && heroes[i].status == 1) {
                return false;
            }
        }
        return true;
    }

    // Units below 10 are heroes, from 10 on enemies; returns true when the unit falls.
    boolean applyDamage(int unit, int damage) {
        if (unit < 10) {
            heroes[unit].hp -= damage;
            // HP is clamped at 0. A unit already at 0 reports a fall again if it is damaged again.
            if (heroes[unit].hp <= 0) {
                heroes[unit].hp = 0;
                return true;
            }
            return false;
        }
        enemies[unit - 10].hp -= damage;
        if (enemies[unit - 10].hp <= 0) {
            enemies[unit - 10].hp = 0;
            return true;
        }
        return false;
    }

    /**
     * base is attack minus defence plus 10 minus random 0-9, never below 10. bonus adds percentage
     * points: 10-19 when the hero's element beats the enemy's, and more when the weapon's element
     * also beats it.
     */
    int heroDamage(int hero, int enemy) {
        int base = Math.max(10, heroes[hero].attack - enemies[enemy].defense + 10 - random(10));
        int bonus = 0;
        if (elementBeats(heroes[hero].element, enemies[enemy].element)) {
            bonus += 10 + random(10);
        }
        // The weapon counts only with a level above zero, which also keeps the bound passed to
        // random positive. A level-2 weapon adds 20 plus 0-19 points.
        if (heroes[hero].weaponSlot != -1 && equipment[heroes[hero].weaponSlot].level > 0
                && elementBeats(equipment[heroes[hero].weaponSlot].element, enemies[enemy].element)) {
            bonus += 10 * equipment[heroes[hero].weaponSlot].level + random(10 * equipment[heroes[hero].weaponSlot].level);
        }
        // For example, base 17 with bonus 15 gives 17 * 115 / 100 = 19, after truncation.
        return base * (100 + bonus) / 100;
    }

    /**
     * Mirrors heroDamage from the enemy's side. Armour can add points when the enemy's element
     * beats it, and remove points when it beats the enemy's element.
     */
    int enemyDamage(int enemy, int hero) {
        int base = Math.max(10, enemies[enemy].attack - heroes[hero].defense + 10 - random(10));
        int bonus = 0;
        if (elementBeats(enemies[enemy].element, heroes[hero].element)) {
            bonus += 10 + random(10);
        }
        if (heroes[hero].armorSlot != -1) {
            if (elementBeats(enemies[enemy].element, equipment[heroes[hero].armorSlot].element)) {
                bonus += 10 + random(10);
            }
            if (elementBeats(equipment[heroes[hero].armorSlot].element, enemies[enemy].element)) {
                // The + 1 keeps random's bound positive for level-0 armour, which then removes
                // nothing. bonus can go negative: base 20 with bonus -30 gives 20 * 70 / 100 = 14.
                bonus -= 10 * equipment[heroes[hero].armorSlot].level + random(10 * equipment[heroes[hero].armorSlot].level + 1);
            }
        }
        return base * (100 + bonus) / 100;
    }

    // Each element beats the next one in the cycle; the last beats the first.
    boolean elementBeats(int attacker, int defender) {
        if (attacker == 4 && defender == 0) {
            return true;
        }
        // For example, 2 against 3 is true, 3 against 2 is false, and the same element never beats
        // itself.
        if (defender - attacker == 1) {
            return true;
        }
        return false;
    }

    /**
     * Looks only when the cursor is on a cell in range or on the range origin. Side 0 searches the
     * five heroes, and any other side searches the first enemyCount enemies. It returns the living
     * unit's index there, or -1.
     */
    int unitAtCursor(int side) {
        if (inRange(cursorRow, cursorColumn) || cursorRow == rangeOriginRow && cursorColumn == rangeOriginColumn) {
            if (side == 0) {
                for (int i = 0; i < 5; i++) {
                    if (heroes[i].status == 1 && heroes[i].row == cursorRow && heroes[i].column == cursorColumn) {
                        return i;
                    }
                }
                return -1;
            }
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].status == 1 && enemies[i].row == cursorRow && enemies[i].column == cursorColumn) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    boolean inRange(int row, int column) {
        // Shifts map coordinates into the grid, whose centre is the origin. With radius 3 and
        // origin (5,5), cell (6,4) becomes grid (4,2).
        int gridRow = row - rangeOriginRow + rangeRadius;
        int gridColumn = column - rangeOriginColumn + rangeRadius;
        if (row == rangeOriginRow && column == rangeOriginColumn) {
            return false;
        }
        // The bounds check keeps cells outside the (2 * radius + 1) square from indexing the grid.
        if (gridRow <= rangeRadius * 2 && gridRow >= 0 && gridColumn <= rangeRadius * 2 && gridColumn >= 0) {
            if (rangeGrid[gridRow][gridColumn] > rangeRadius) {
                return false;
            }
            // Leaves the accepted cell's cost in pathCost as a side effect for the caller.
            pathCost = rangeGrid[gridRow][gridColumn];
            return true;
        }
        return false;
    }

    /**
     * Walks from the target back to the origin, each time moving to the cheapest neighbour, and
     * records the forward direction of each step. Steps are stored target-first, so
     * pathSteps[pathLength - 1] is the first move out of the origin. A limit of 99 means
     * rangeRadius, and a step whose neighbour costs more than the limit is not recorded.
     */
    boolean buildPath(int row, int column, int limit) {
        if (limit == 99) {
            limit = rangeRadius;
        }
        int gridRow = row - rangeOriginRow + rangeRadius;
        int gridColumn = column - rangeOriginColumn + rangeRadius;
        if (!inRange(row, column)) {
            return false;
        }
        // Direction codes: 0 is row - 1, 1 is column - 1, 2 is row + 1 and 3 is column + 1. The
        // walk subtracts the step, so code i is the move from the cheaper neighbour toward the
        // target.
        int[] stepRow = new int[4];
        int[] stepColumn = new int[4];
        int direction = 0;
        int bestCost = 0;
        stepRow[3] = 0;
        stepColumn[3] = 1;
        stepRow[2] = 1;
        stepColumn[2] = 0;
        stepRow[0] = -1;
        stepColumn[0] = 0;
        stepRow[1] = 0;
        stepColumn[1] = -1;
        pathLength = 0;
        // For example, with origin grid (3,3) and costs 1 at (3,4) and 2 at (3,5), tracing from
        // (3,5) records 3 and then 3, giving pathLength 2. Attack grids hold 0 in every valid
        // cell, so the loop never runs for them.
        for (; rangeGrid[gridRow][gridColumn] != 0; gridRow -= stepRow[direction], gridColumn -= stepColumn[direction]) {
            int lowest = rangeGrid[gridRow][gridColumn];
            for (int i = 0; i < 4; i++) {
                if (isInGrid(gridRow - stepRow[i], gridColumn - stepColumn[i])
                        && rangeGrid[gridRow - stepRow[i]][gridColumn - stepColumn[i]] < lowest) {
                    lowest = rangeGrid[gridRow - stepRow[i]][gridColumn - stepColumn[i]];
                    direction = i;
                    bestCost = rangeGrid[gridRow - stepRow[i]][gridColumn - stepColumn[i]];
                }
            }
            // bestCost is the cost of the neighbour just chosen, so a step is dropped when the
            // cell it leaves from costs more than the limit.
            if (bestCost <= limit) {
                pathSteps[pathLength] = direction;
                pathLength++;
            }
        }
        return true;
    }

    /**
     * Same backward walk as buildPath, but with no cost limit: every step to the origin is
     * recorded.
     */
    boolean tracePath(int row, int column) {
        int gridRow = row - rangeOriginRow + rangeRadius;
        int gridColumn = column - rangeOriginColumn + rangeRadius;
        if (!inRange(row, column)) {
            return false;
        }
        int[] stepRow = new int[4];
        int[] stepColumn = new int[4];
        int direction = 0;
        stepRow[3] = 0;
        stepColumn[3] = 1;
        stepRow[2] = 1;
        stepColumn[2] = 0;
        stepRow[0] = -1;
        stepColumn[0] = 0;
        stepRow[1] = 0;
        stepColumn[1] = -1;
        pathLength = 0;
        for (; rangeGrid[gridRow][gridColumn] != 0; gridRow -= stepRow[direction], gridColumn -= stepColumn[direction]) {
            int lowest = rangeGrid[gridRow][gridColumn];
            for (int i = 0; i < 4; i++) {
                if (isInGrid(gridRow - stepRow[i], gridColumn - stepColumn[i])
                        && rangeGrid[gridRow - stepRow[i]][gridColumn - stepColumn[i]] < lowest) {
                    lowest = rangeGrid[gridRow - stepRow[i]][gridColumn - stepColumn[i]];
                    direction = i;
                }
            }
            pathSteps[pathLength] = direction;
            pathLength++;
        }
        return true;
    }

    /**
     * Resets the active square to 99, sets the origin to 0 and floods outward. Cells left above
     * rangeRadius are out of reach.
     */
    void computeMoveRange() {
        for (int i = 0; i <= rangeRadius * 2; i++) {
            for (int j = 0; j <= rangeRadius * 2; j++) {
                rangeGrid[i][j] = 99;
            }
        }
        rangeGrid[rangeRadius][rangeRadius] = 0;
        spreadRange(rangeRadius, rangeRadius);
    }

    /**
     * Builds a target pattern in which 0 marks cells that can be chosen and 99 cells that cannot.
     * isPassable filters the cells by terrain and by the units blockMode counts. Kind 0 only
     * zeroes grid cell (0,0) and keeps the old radius, and unknown kinds change nothing but
     * activeSkill.
     */
    void setupAttackRange(int kind) {
        activeSkill = -1;
        if (kind == 1) {
            rangeRadius = 1;
            rangeGrid[rangeRadius][rangeRadius] = 0;
            for (int i = 0; i <= rangeRadius * 2; i++) {
                for (int j = 0; j <= rangeRadius * 2; j++) {
                    // With di = i - radius and dj = j - radius, |di + dj| == 1 together with di *
                    // dj == 0 picks only the four orthogonal neighbours. The centre ends at 99,
                    // since this loop overwrites it, but inRange excludes the origin anyway.
                    if (Math.abs(i - rangeRadius + j - rangeRadius) == 1 && (i - rangeRadius) * (j - rangeRadius) == 0
                            && isPassable(i - rangeRadius, j - rangeRadius)) {
                        rangeGrid[i][j] = 0;
                    } else {
                        rangeGrid[i][j] = 99;
                    }
                }
            }
            return;
        }
        if (kind == 2) {
            rangeRadius = 1;
            for (int i = 0; i <= rangeRadius * 2; i++) {
                for (int j = 0; j <= rangeRadius * 2; j++) {
                    // Kind 2 takes the full 3x3 square, diagonals included.
                    if (Math.abs(i - rangeRadius) <= 1 && Math.abs(j - rangeRadius) <= 1 && isPassable(i - rangeRadius, j - rangeRadius)) {
                        rangeGrid[i][j] = 0;
                    } else {
                        rangeGrid[i][j] = 99;
                    }
                }
            }
            rangeGrid[rangeRadius][rangeRadius] = 0;
            return;
        }
        if (kind == 3 || kind == 9) {
            rangeRadius = 3;
            if (kind == 9) {
                rangeRadius = 5;
            }
            for (int i = 0; i <= rangeRadius * 2; i++) {
                for (int j = 0; j <= rangeRadius * 2; j++) {
                    // Diamond of Manhattan distance 3, or 5 for kind 9, without the four adjacent
                    // cells. At radius 3 that is 25 cells minus 4, before the passability filter.
                    if (Math.abs(i - rangeRadius) + Math.abs(j - rangeRadius) <= rangeRadius && isPassable(i - rangeRadius, j - rangeRadius)) {
                        if (Math.abs(i - rangeRadius + j - rangeRadius) == 1 && (i - rangeRadius) * (j - rangeRadius) == 0) {
                            rangeGrid[i][j] = 99;
                        } else {
                            rangeGrid[i][j] = 0;
                        }
                    } else {
                        rangeGrid[i][j] = 99;
                    }
                }
            }
            rangeGrid[rangeRadius][rangeRadius] = 0;
            return;
        }
        if (kind == 0) {
            rangeGrid[0][0] = 0;
        } else if (kind == 8) {
            rangeRadius = 2;
            for (int i = 0; i <= rangeRadius * 2; i++) {
                for (int j = 0; j <= rangeRadius * 2; j++) {
                    // The radius is 2, but only the inner 3x3 is marked. So the overlay and bounds
                    // use a 5x5 square while targets stay adjacent.
                    if (Math.abs(i - rangeRadius) <= 1 && Math.abs(j - rangeRadius) <= 1 && isPassable(i - rangeRadius, j - rangeRadius)) {
                        rangeGrid[i][j] = 0;
                    } else {
                        rangeGrid[i][j] = 99;
                    }
                }
            }
            rangeGrid[rangeRadius][rangeRadius] = 0;
            return;
        }
    }

    // Flood fill of movement costs; climbing costs more than descending.
    void spreadRange(int gridRow, int gridColumn) {
        if (gridRow >= 0 && gridRow <= rangeRadius * 2 && gridColumn >= 0 && gridColumn <= rangeRadius * 2) {
            int[] stepRow = new int[4];
            int[] stepColumn = new int[4];
            stepRow[3] = 0;
            stepColumn[3] = 1;
            stepRow[2] = 1;
            stepColumn[2] = 0;
            stepRow[0] = -1;
            stepColumn[0] = 0;
            stepRow[1] = 0;
            stepColumn[1] = -1;
            for (int i = 0; i < 4; i++) {
                // A neighbour is relaxed only if it is passable and inside the grid, and only from
                // a cell whose cost is still within twice the radius.
                if (isPassable(gridRow + stepRow[i] - rangeRadius, gridColumn + stepColumn[i] - rangeRadius) && gridRow + stepRow[i] >= 0
                        && gridRow + stepRow[i] <= rangeRadius * 2
                        && gridColumn + stepColumn[i] >= 0 && gridColumn + stepColumn[i] <= rangeRadius * 2
                        && rangeGrid[gridRow][gridColumn] <= rangeRadius * 2) {
                    int nextTile = mapTiles[gridRow + stepRow[i] - rangeRadius + rangeOriginRow][gridColumn + stepColumn[i] - rangeRadius + rangeOriginColumn];
                    int currentTile = mapTiles[gridRow - rangeRadius + rangeOriginRow][gridColumn - rangeRadius + rangeOriginColumn];
                    // Type 5 costs the same as type 0 at the same height.
                    if (nextTile % 32 == 5) {
                        nextTile -= 5;
                    }
                    if (currentTile % 32 == 5) {
                        currentTile -= 5;
                    }
                    // Climbing costs 2 per height level plus the type difference; going down
                    // always costs 1, and no step costs less than 1. From value 32 (height 1) to
                    // 64 (height 2) costs 2. From 64 to 32 costs 1.
                    int cost = 2 * Math.abs(nextTile / 32 - currentTile / 32) + Math.abs(nextTile % 32 - currentTile % 32);
                    if (nextTile / 32 < currentTile / 32) {
                        cost = 1;
                    }
                    if (cost <= 0) {
                        cost = 1;
                    }
                    // Depth-first relaxation. A cell is visited again whenever a cheaper route
                    // reaches it, so the final grid holds the lowest cost for each cell.
                    if (rangeGrid[gridRow][gridColumn] + cost < rangeGrid[gridRow + stepRow[i]][gridColumn + stepColumn[i]]) {
                        rangeGrid[gridRow + stepRow[i]][gridColumn + stepColumn[i]] = rangeGrid[gridRow][gridColumn] + cost;
                        spreadRange(gridRow + stepRow[i], gridColumn + stepColumn[i]);
                    }
                }
            }
            return;
        }
    }

    public boolean isOnMap(int row, int column) {
        if (row >= 0 && row < mapSize && column >= 0 && column < mapSize) {
            return true;
        }
        return false;
    }

    public boolean isInGrid(int gridRow, int gridColumn) {
        if (gridRow >= 0 && gridRow <= rangeRadius * 2 && gridColumn >= 0 && gridColumn <= rangeRadius * 2) {
            return true;
        }
        return false;
    }

    /**
     * Offsets are relative to the range origin. A cell counts as passable only on the map, only
     * with terrain type 0-5, and only without a living unit of a side that blockMode treats as
     * blocking.
     */
    public boolean isPassable(int rowOffset, int columnOffset) {
        if (isOnMap(rangeOriginRow + rowOffset, rangeOriginColumn + columnOffset)) {
            if (blockMode == 0 || blockMode == 2) {
                for (int i = 0; i < enemyCount; i++) {
                    if (enemies[i].status == 1 && rangeOriginRow + rowOffset == enemies[i].row && rangeOriginColumn + columnOffset == enemies[i].column) {
                        return false;
                    }
                }
            }
            if (blockMode == 0 || blockMode == 1) {
                for (int i = 0; i < 5; i++) {
                    if (heroes[i].status == 1 && rangeOriginRow + rowOffset == heroes[i].row && rangeOriginColumn + columnOffset == heroes[i].column) {
                        return false;
                    }
                }
            }
            if (mapTiles[rangeOriginRow + rowOffset][rangeOriginColumn + columnOffset] % 32 >= 0
                    && mapTiles[rangeOriginRow + rowOffset][rangeOriginColumn + columnOffset] % 32 <= 5) {
                return true;
            }
        }
        return false;
    }

    void releaseSplash() {
        splashImage = null;
        introImage = null;
        System.gc();
    }

    /**
     * Centres the view on the cursor cell, or on the selected hero in phase 2, then clamps to the
     * map image. For mapSize 20 and cell (10,10) on a 176 by 208 screen, x = 290 - 100 + 10 - 88 =
     * 112 and y = 100 + 5 - 104 + 6 = 7.
     */
    void updateCamera() {
        int row = this.cursorRow;
        int column = this.cursorColumn;
        infoAtTop = 0;
        if (battlePhase == 2) {
            row = heroes[selectedHero].row;
            column = heroes[selectedHero].column;
        }
        cameraX = (mapSize + row - 1) * 10 - column * 10 + 10 - screenWidth / 2;
        cameraY = column * 5 + row * 5 + 5 - screenHeight / 2 + 6;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > mapSize * 20 - screenWidth) {
            cameraX = mapSize * 20 - screenWidth;
        }
        if (cameraY > mapSize * 10 - screenHeight + 6) {
            cameraY = mapSize * 10 - screenHeight + 6;
            // Clamping at the bottom means the focus sits low on screen, so infoAtTop tells the
            // info panels to draw at the top instead.
            infoAtTop = 1;
        }
    }

    void loadStage() {
        focusPositions[10] = 0;
        focusPositions[11] = 0;
        for (int i = 0; i < 5; i++) {
            heroes[i].status = -1;
        }
        heroes[0].status = 1;
        // Party by stage: stage 1 brings hero 0, stage 2 heroes 0-1, stage 3 heroes 0-3, and stage
        // 4 and later all five.
        partySize = 1;
        if (stage >= 2) {
            heroes[1].status = 1;
            partySize = 2;
        }
        if (stage >= 3) {
            heroes[2].status = 1;
            heroes[3].status = 1;
            partySize = 4;
        }
        if (stage >= 4) {
            heroes[4].status = 1;
            partySize = 5;
        }
        try {
            // Map entry named by the stage number in pack "/m". Byte 0 is the side length and
            // tiles follow row by row from byte 8. A read failure is swallowed and leaves the
            // previous map arrays.
            byte[] data = readPackedEntry("" + stage, "/m");
            mapSize = data[0];
            mapTiles = new byte[mapSize][mapSize];
            unitMap = new int[mapSize][mapSize];
            for (int i = 0; i < mapSize; i++) {
                for (int j = 0; j < mapSize; j++) {
                    mapTiles[i][j] = data[8 + i * mapSize + j];
                }
            }
        } catch (Exception e) {}
        for (int i = 0; i < mapSize; i++) {
            for (int j = 0; j < mapSize; j++) {
                unitMap[i][j] = 0;
            }
        }
        heroCount = 0;
        enemyCount = 0;
        cursorRow = 0;
        cursorColumn = 0;
        int placedCount = 0;
        for (int i = 0; i < 5; i++) {
            heroes[i].placed = 0;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].status = 0;
            enemies[i].ready = 1;
        }
        for (int row = 0; row < mapSize; row++) {
            for (int column = 0; column < mapSize; column++) {
                // Types 25-27 are hero spawn points, filled by the next unplaced active hero in
                // index order; extra spawns get no hero. The tile becomes tile / 32, so spawn 57
                // (height 1, type 25) becomes raw value 1.
                if (mapTiles[row][column] % 32 > 24 && mapTiles[row][column] % 32 < 28) {
                    byte tile = mapTiles[row][column];
                    int hero = -1;
                    for (int i = 0; i < 5; i++) {
                        if (heroes[i].status == 1 && heroes[i].placed == 0) {
                            hero = i;
                            heroes[i].placed = 1;
                            break;
                        }
                    }
                    if (hero > -1) {
                        heroes[hero].row = row;
                        heroes[hero].column = column;
                        heroes[hero].direction = 2;
                        // The first hero placed also puts the cursor on its cell.
                        if (cursorColumn == 0 && cursorRow == 0) {
                            cursorColumn = column;
                            cursorRow = row;
                            cursorScreenX = (mapSize + cursorRow - 1) * 10 - cursorColumn * 10 - cameraX;
                            cursorScreenY = cursorColumn * 5 + cursorRow * 5 - cameraY;
                            unitMap[row][column] = hero + 1;
                        }
                        focusPositions[placedCount * 2] = row;
                        focusPositions[placedCount * 2 + 1] = column;
                        placedCount++;
                        // Uses heroCount, not the placed hero's index, to choose whose stats are
                        // refreshed.
                        heroes[heroCount].updateStats(1);
                        heroCount++;
                    }
                    mapTiles[row][column] = (byte) (tile / 32);
                } else if (mapTiles[row][column] % 32 == 21) {
                    mapTiles[row][column] = (byte) (mapTiles[row][column] + 3);
                    mapTiles[row - 1][column] = mapTiles[row][column];
                    mapTiles[row][column - 1] = mapTiles[row][column];
                    mapTiles[row - 1][column - 1] = mapTiles[row][column];
                } else if (mapTiles[row][column] % 32 == 8) {
                    chestRow = row;
                    chestColumn = column;
                } else if (mapTiles[row][column] % 32 > 27) {
                    byte tile = mapTiles[row][column];
                    enemies[enemyCount].row = row;
                    enemies[enemyCount].column = column;
                    enemies[enemyCount].status = 1;
                    enemies[enemyCount].ready = 1;
                    enemies[enemyCount].kind = mapTiles[row][column] % 32 - 27;
                    enemies[enemyCount].level = stage;
                    enemies[enemyCount].type = 4 + enemies[enemyCount].kind;
                    enemies[enemyCount].element = random(5);
                    enemies[enemyCount].updateStats(1);
                    enemyCount++;
                    mapTiles[row][column] = (byte) (tile / 32 * 32);
                    // enemyCount has already grown, so enemy i is marked 11 + i.
                    unitMap[row][column] = 10 + enemyCount;
                }
            }
        }
        if (stage == 4) {
            // Type 4 is drawn as the bouncing exit marker.
            mapTiles[mapSize - 1][2] = 4;
        }
        int nearest = 99;
        // Picks the enemy focus: the first living enemy of kind 1 or 2 wins outright. Until one is
        // found, the nearest by Manhattan distance to the first hero's spawn is kept.
        if (focusPositions[10] == 0 && focusPositions[11] == 0) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].status == 1) {
                    if (enemies[i].kind <= 2) {
                        focusPositions[10] = enemies[i].row;
                        focusPositions[11] = enemies[i].column;
                        break;
                    }
                    int distance = Math.abs(enemies[i].row - focusPositions[0]) + Math.abs(enemies[i].column - focusPositions[1]);
                    if (distance < nearest) {
                        nearest = distance;
                        focusPositions[10] = enemies[i].row;
                        focusPositions[11] = enemies[i].column;
                    }
                }
            }
        }
        // The background is rebuilt for the new map, and the session snapshot is taken so that a
        // retry or a quit can restore the state as it was when the stage started.
        renderMapBackground();
        backupSession();
    }

    /**
     * When none of the first enemyCount enemies is alive, the stage is marked cleared, the outro
     * starts and the stage reward is granted.
     */
    void checkVictory() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].status == 1) {
                return;
            }
        }
        stageCleared = 1;
        dialogueActive = 1;
        advanceDialogue(0);
        grantStageReward();
    }

    /**
     * Heroes that must survive: stage 1 hero 0; stage 2 heroes 0 and 1; stage 3 heroes 0 and 2;
     * stage 4 heroes 0 and 4; stage 5 hero 0; stage 6 all five. Any other case opens the retry
     * dialog, confirm type 14.
     */
    void checkDefeat() {
        if (stage == 1 && heroes[0].status == 1) {
            return;
        }
        if (stage == 2 && heroes[0].status == 1 && heroes[1].status == 1) {
            return;
        }
        if (stage == 3 && heroes[0].status == 1 && heroes[2].status == 1) {
            return;
        }
        if (stage == 4 && heroes[0].status == 1 && heroes[4].status == 1) {
            return;
        }
        if (stage == 5 && heroes[0].status == 1) {
            return;
        }
        if (stage == 6 && heroes[0].status == 1 && heroes[1].status == 1 && heroes[2].status == 1 && heroes[3].status == 1 && heroes[4].status == 1) {
            return;
        }
        gameOver = 1;
        confirmType = 14;
        confirmDialog = 2;
        confirmChoice = 0;
        subMenuOpen = 0;
    }

    /**
     * Only moves the camera target; selection happens when the cursor lands. From selectedHero 3
     * it checks 3 (skipped), 4, 0, 1, 2. With no selection it starts at 0 and skips nothing.
     */
    void selectNextHero() {
        int start = this.selectedHero;
        if (start < 0) {
            start = 0;
        }
        for (int i = start; i < start + 5; i++) {
            if (heroes[i % 5].status == 1 && heroes[i % 5].ready == 1 && i != this.selectedHero) {
                cameraTargetRow = heroes[i % 5].row;
                cameraTargetColumn = heroes[i % 5].column;
                cameraMoving = 1;
                break;
            }
        }
    }

    /**
     * The search starts at the current index itself, so a living current enemy is picked again.
     * When no living enemy is found from there on, the selection resets to -1, so the next call
     * starts from 0.
     */
    void selectNextEnemy() {
        int start = this.selectedEnemy;
        if (start < 0) {
            start = 0;
        }
        for (int i = start; i < enemyCount; i++) {
            if (enemies[i].status == 1) {
                cameraTargetRow = enemies[i].row;
                cameraTargetColumn = enemies[i].column;
                cameraMoving = 1;
                this.selectedEnemy = i;
                return;
            }
        }
        if (start == this.selectedEnemy) {
            this.selectedEnemy = -1;
        }
    }

    /**
     * Gives each hero the first item of its own weapon category, slot hero * 10, and gives hero 0
     * the first armour, slot 50. Levels start at 1, experience at 0, and stones at zero.
     */
    void initEquipment() {
        for (int i = 0; i < 6; i++) {
            chapterFlags[i] = 1;
        }
        for (int i = 0; i < 70; i++) {
            equipment[i].reset();
        }
        for (int i = 0; i < 5; i++) {
            equipment[i * 10].category = i;
            equipment[i * 10].index = 0;
            equipment[i * 10].owner = i;
            heroes[i].weaponSlot = i * 10;
            heroes[i].level = 1;
            heroes[1].status = 0;
            heroes[i].experience = 0;
        }
        heroes[0].armorSlot = 50;
        equipment[50].category = 5;
        equipment[50].index = 0;
        equipment[50].owner = 0;
        for (int i = 0; i < 5; i++) {
            stones[i] = 0;
        }
    }

    /**
     * Clears the battle overlays, makes every living hero ready and unmoved, and makes every enemy
     * not ready.
     */
    void startPlayerTurn() {
        stageCleared = 0;
        gameOver = 0;
        messageBoxActive = 0;
        messageBoxSize = 0;
        dialogueActive = 1;
        battlePhase = 0;
        attackMode = 0;
        commandMenuOpen = 0;
        menuType = 0;
        playerTurnBanner = 0;
        turnBannerTimer = 0;
        for (int i = 0; i < 5; i++) {
            if (heroes[i].status == 1) {
                heroes[i].ready = 1;
                heroes[i].moved = 0;
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].ready = 0;
        }
        System.gc();
    }

    /**
     * Each record must hold the 122 ints of both slots. Records are read in enumeration order,
     * each one overwriting the array, so the last record visited wins. A short or missing record
     * leaves values partly or wholly zero.
     */
    void loadSaves() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        try {
            // Passing true creates the store when it is absent, so a first launch leaves every
            // value at zero.
            RecordStore store = RecordStore.openRecordStore("wmsaver", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(recordId));
                DataInputStream input = new DataInputStream(stream);
                for (int i = 0; i < saveData.length; i++) {
                    saveData[i] = input.readInt();
                }
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Writes all 122 ints (488 bytes) as one record, overwriting the first record found or adding
     * one when the store is empty.
     */
    void writeSaves() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < saveData.length; i++) {
                output.writeInt(saveData[i]);
            }
            byte[] bytes = stream.toByteArray();
            store = RecordStore.openRecordStore("wmsaver", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            enumeration.reset();
            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            enumeration.destroy();
        } catch (Exception e) {}
        // Closing sits in its own try so it is still attempted after a failed write. If opening
        // failed, store is null and the exception is caught here.
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    // Each slot holds 61 values: equipment, stones, hero records and the stage.
    void loadSlot(int slot) {
        // A value of 99 marks an empty item. Categories 0-5 hold element * 10 + level, so 32 is
        // element 3 at level 2. Category 6 holds the count itself. Hero records start at base +
        // 40, four ints each: level, experience, weapon slot and armour slot.
        int base = slot * 61;
        for (int i = 0; i < 70; i++) {
            equipment[i].reset();
        }
        for (int i = 0; i < 5; i++) {
            heroes[i].weaponSlot = -1;
            heroes[i].armorSlot = -1;
        }
        for (int category = 0; category < 7; category++) {
            for (int index = 0; index < 5; index++) {
                int value = saveData[base + category * 5 + index];
                if (value != 99) {
                    equipment[category * 10 + index].category = category;
                    if (category < 6) {
                        equipment[category * 10 + index].element = value / 10;
                        equipment[category * 10 + index].level = value % 10;
                    } else {
                        equipment[category * 10 + index].level = value;
                    }
                    equipment[category * 10 + index].index = index;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            stones[i] = saveData[base + 35 + i];
        }
        for (int i = 0; i < 5; i++) {
            heroes[i].level = saveData[base + 40 + i * 4];
            heroes[i].experience = saveData[base + 40 + i * 4 + 1];
            if (saveData[base + 40 + i * 4 + 2] != 99) {
                heroes[i].weaponSlot = saveData[base + 40 + i * 4 + 2];
            }
            if (saveData[base + 40 + i * 4 + 3] != 99) {
                heroes[i].armorSlot = saveData[base + 40 + i * 4 + 3];
            }
        }
        stage = saveData[base + 60];
        // Ownership is rebuilt from the heroes' slot numbers, and stats are recomputed from the
        // restored levels.
        for (int i = 0; i < 5; i++) {
            if (heroes[i].weaponSlot != -1) {
                equipment[heroes[i].weaponSlot].owner = i;
            }
            if (heroes[i].armorSlot != -1) {
                equipment[heroes[i].armorSlot].owner = i;
            }
        }
        for (int i = 0; i < 5; i++) {
            heroes[i].updateStats(1);
        }
    }

    /**
     * Inverse of loadSlot. Consumable counts go to base + 30 to 34 whatever their category. For
     * example, hero 2's armour slot is written at base + 51, and 99 stands for no item.
     */
    void storeSlot(int slot) {
        int base = slot * 61;
        for (int category = 0; category < 6; category++) {
            for (int index = 0; index < 5; index++) {
                saveData[base + category * 5 + index] = equipment[category * 10 + index].category == -1 ? 99
                        : equipment[category * 10 + index].element * 10 + equipment[category * 10 + index].level;
            }
        }
        for (int i = 0; i < 5; i++) {
            saveData[base + 30 + i] = equipment[60 + i].level;
            saveData[base + 35 + i] = stones[i];
        }
        for (int i = 0; i < 5; i++) {
            saveData[base + 40 + i * 4] = heroes[i].level;
            saveData[base + 40 + i * 4 + 1] = heroes[i].experience;
            saveData[base + 40 + i * 4 + 2] = heroes[i].weaponSlot == -1 ? 99 : heroes[i].weaponSlot;
            saveData[base + 40 + i * 4 + 3] = heroes[i].armorSlot == -1 ? 99 : heroes[i].armorSlot;
        }
        saveData[base + 60] = stage;
    }

    /**
     * Same decoding as loadSlot, read from sessionData, but hero stats are not recomputed here.
     */
    void restoreSession() {
        int base = 0;
        for (int i = 0; i < 70; i++) {
            equipment[i].reset();
        }
        for (int i = 0; i < 5; i++) {
            heroes[i].weaponSlot = -1;
            heroes[i].armorSlot = -1;
        }
        for (int category = 0; category < 7; category++) {
            for (int index = 0; index < 5; index++) {
                int value = this.sessionData[base + category * 5 + index];
                if (value != 99) {
                    equipment[category * 10 + index].category = category;
                    if (category < 6) {
                        equipment[category * 10 + index].element = value / 10;
                        equipment[category * 10 + index].level = value % 10;
                    } else {
                        equipment[category * 10 + index].level = value;
                    }
                    equipment[category * 10 + index].index = index;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            stones[i] = this.sessionData[base + 35 + i];
        }
        for (int i = 0; i < 5; i++) {
            heroes[i].level = this.sessionData[base + 40 + i * 4];
            heroes[i].experience = this.sessionData[base + 40 + i * 4 + 1];
            if (this.sessionData[base + 40 + i * 4 + 2] != 99) {
                heroes[i].weaponSlot = this.sessionData[base + 40 + i * 4 + 2];
            }
            if (this.sessionData[base + 40 + i * 4 + 3] != 99) {
                heroes[i].armorSlot = this.sessionData[base + 40 + i * 4 + 3];
            }
        }
        stage = this.sessionData[base + 60];
        for (int i = 0; i < 5; i++) {
            if (heroes[i].weaponSlot != -1) {
                equipment[heroes[i].weaponSlot].owner = i;
                System.out.println("ttttii" + i + "tttmanswid" + heroes[i].weaponSlot);
            }
            if (heroes[i].armorSlot != -1) {
                equipment[heroes[i].armorSlot].owner = i;
            }
        }
    }

    /**
     * Writes the sessionData snapshot in the storeSlot layout.
     */
    void backupSession() {
        int base = 0;
        for (int category = 0; category < 6; category++) {
            for (int index = 0; index < 5; index++) {
                this.sessionData[base + category * 5 + index] = equipment[category * 10 + index].category == -1 ? 99
                        : equipment[category * 10 + index].element * 10 + equipment[category * 10 + index].level;
            }
        }
        for (int i = 0; i < 5; i++) {
            this.sessionData[base + 30 + i] = equipment[60 + i].level;
            this.sessionData[base + 35 + i] = stones[i];
        }
        for (int i = 0; i < 5; i++) {
            this.sessionData[base + 40 + i * 4] = heroes[i].level;
            this.sessionData[base + 40 + i * 4 + 1] = heroes[i].experience;
            this.sessionData[base + 40 + i * 4 + 2] = heroes[i].weaponSlot == -1 ? 99 : heroes[i].weaponSlot;
            this.sessionData[base + 40 + i * 4 + 3] = heroes[i].armorSlot == -1 ? 99 : heroes[i].armorSlot;
        }
        this.sessionData[base + 60] = stage;
    }

    void updateIdle() {}

    void resetIdle() {}

    void drawScanLineDown(Graphics g, int index) {
        // The thickness is also the step, so the line moves fast near the top and slows as it
        // nears 110. It steps by 6 below 30, then 3, 2 and 1, and restarts at 0 on reaching 110.
        int thickness = 6 - scanLineTop[index] / 12;
        if (scanLineTop[index] < 30) {
            thickness = 6;
        } else if (scanLineTop[index] < 60) {
            thickness = 3;
        } else if (scanLineTop[index] < 90) {
            thickness = 2;
        } else if (scanLineTop[index] < 110) {
            thickness = 1;
        }
        g.setColor(16777215);
        g.fillRect(0, scanLineTop[index] - thickness / 2, 176, thickness);
        scanLineTop[index] += thickness;
        if (scanLineTop[index] >= 110) {
            scanLineTop[index] = 0;
        }
    }

    void drawScanLineUp(Graphics g, int index) {
        int thickness = 0;
        // Moves up from 208 in steps of 4, then 2 from 188 down, then 1 from 122 down, and
        // restarts at 208 on reaching 110. This mirrors the downward line toward the same band.
        if (scanLineBottom[index] <= 122) {
            thickness = 1;
        } else if (scanLineBottom[index] <= 188) {
            thickness = 2;
        } else if (scanLineBottom[index] <= 208) {
            thickness = 4;
        }
        g.setColor(16777215);
        g.fillRect(0, scanLineBottom[index] - thickness / 2, 176, thickness);
        scanLineBottom[index] -= thickness;
        if (scanLineBottom[index] <= 110) {
            scanLineBottom[index] = 208;
        }
    }

    /**
     * A black border, a fill whose colour depends on style, an inner outline for any style but 0,
     * and 8x8 corner images.
     */
    void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(8072200);
        if (style == 0) {
            g.setColor(11354384);
        } else if (style == 2) {
            g.setColor(16753242);
        }
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        if (style != 0) {
            g.setColor(14063211);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        g.drawImage(frameCorners[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameCorners[1], x + width - 8, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameCorners[2], x, y + height - 8, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameCorners[3], x + width - 8, y + height - 8, Graphics.TOP | Graphics.LEFT);
    }

    // An x of 999 centres the button on screen.
    void drawButton(Graphics g, int x, int y, String label, int style) {
        int width = font.stringWidth(label) + 20;
        int height = 20;
        if (style == 9) {
            width = 128;
            height = 45;
        }
        if (x == 999) {
            x = (176 - width) / 2;
        }
        // The frame style is style + 1, so button style 0 draws frame style 1 and button style 1,
        // the highlight, draws frame style 2.
        drawFrame(g, x, y, width, height, style + 1);
        drawOutlinedText(g, label, x + 10, y + 4, 1);
    }

    /**
     * Drawn at the bottom, or at y 3 when infoAtTop is set. A slot that is empty or at level 0
     * shows X instead of an element.
     */
    void drawHeroInfo(Graphics g, int hero) {
        int top = 178;
        if (infoAtTop == 1) {
            top = 3;
        }
        drawFrame(g, 0, -3 + top, 150, 33, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.drawString(heroName(hero), 5, top, Graphics.TOP | Graphics.LEFT);
        g.drawString("HP:" + heroes[hero].hp + "/" + heroes[hero].maxHp, 5, 15 + top, Graphics.TOP | Graphics.LEFT);
        g.drawString("MP:" + heroes[hero].mp + "/" + heroes[hero].maxMp, 70, 15 + top, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawString("\u5c5e", 55, top, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u6b66", 85, top, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u9632", 115, top, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(elementName(heroes[hero].element), 70, top, Graphics.TOP | Graphics.LEFT);
        String weapon = "X";
        if (heroes[hero].weaponSlot != -1 && equipment[heroes[hero].weaponSlot].level > 0) {
            weapon = elementName(equipment[heroes[hero].weaponSlot].element);
        }
        g.drawString(weapon, 100, top, Graphics.TOP | Graphics.LEFT);
        String armor = "X";
        if (heroes[hero].armorSlot != -1 && equipment[heroes[hero].armorSlot].level > 0) {
            armor = elementName(equipment[heroes[hero].armorSlot].element);
        }
        g.drawString(armor, 130, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The name comes from kind. Kind 4 uses its special name only on stage 5 and otherwise keeps
     * the default.
     */
    void drawEnemyInfo(Graphics g, int enemy) {
        int top = 178;
        if (infoAtTop == 1) {
            top = 3;
        }
        drawFrame(g, 0, -3 + top, 150, 18, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        String name = "\u5b8b\u5175";
        if (enemies[enemy].kind == 1) {
            name = "\u9ad8\u8859\u5185";
        } else if (enemies[enemy].kind == 2) {
            name = "\u8036\u5f8b\u5929\u96c4";
        } else if (enemies[enemy].kind == 4 && stage == 5) {
            name = "\u5951\u4e39\u58eb\u5175";
        } else if (enemies[enemy].kind == 3) {
            name = "\u5f13\u7bad\u624b";
        }
        g.drawString(name, 5, top, Graphics.TOP | Graphics.LEFT);
        g.drawString(name + " HP:" + enemies[enemy].hp + "/" + enemies[enemy].maxHp, 5, top, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawString("\u5c5e", 115, top, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(elementName(enemies[enemy].element), 130, top, Graphics.TOP | Graphics.LEFT);
    }

    void drawSkillInfo(Graphics g, int hero, int skill) {
        drawButton(g, 999, 172, skillDescriptions[hero][skill], 0);
        // The cost is looked up with selectedHero and menuCursor rather than the hero and skill
        // arguments, so callers pass those same values.
        String cost = "\u6d88\u8017MP:" + skillCosts[selectedHero][menuCursor];
        if (heroes[selectedHero].mp < skillCosts[selectedHero][menuCursor]) {
            cost = cost + "(MP\u4e0d\u8db3)";
        }
        drawButton(g, 999, 190, cost, 0);
    }

    void drawCommandMenu(Graphics g, int x, int y, int[] flags, int count, int cursor) {
        // Buttons are stacked 21 pixels apart, and the entry at cursor gets the highlighted style.
        String[] labels = {"\u79fb\u52a8", "\u653b\u51fb", "\u6280\u80fd", "\u9053\u5177", "\u5f85\u673a"};
        for (int i = 0; i < labels.length; i++) {
            int style = 0;
            if (cursor == i) {
                style = 1;
            }
            drawButton(g, x, y + 21 * i, labels[i], style);
        }
    }

    void drawAttackMenu(Graphics g, int x, int y, int[] flags, int count, int cursor) {
        String[] labels = {"\u653b\u51fb", "\u6280\u80fd", "\u9053\u5177", "\u5f85\u673a"};
        for (int i = 0; i < labels.length; i++) {
            int style = 0;
            if (cursor == i) {
                style = 1;
            }
            drawButton(g, x, y + 21 * i, labels[i], style);
        }
    }

    void drawSkillMenu(Graphics g, int x, int y, int[] flags, int count, int cursor) {
        for (int i = 0; i < heroes[selectedHero].skillCount; i++) {
            int style = 0;
            if (cursor == i) {
                style = 1;
            }
            drawButton(g, x, y + 21 * i, skillNames[selectedHero][i], style);
        }
        drawSkillInfo(g, selectedHero, cursor);
    }

    void drawSystemMenu(Graphics g, int x, int y, int[] flags, int count, int cursor) {
        String[] labels = {"\u6211\u65b9\u8d44\u6599", "\u80dc\u5229\u6761\u4ef6", "\u884c\u52a8\u7ed3\u675f",
                "\u8fd4\u56de\u83dc\u5355"};
        for (int i = 0; i < labels.length; i++) {
            int style = 0;
            if (cursor == i) {
                style = 1;
            }
            drawButton(g, x, y + 21 * i, labels[i], style);
        }
    }

    public void confirmAction() {
        // Stone socketing: menuSelection 1-5 picks the stone element, and the item is itemCursor
        // in category stoneSelection. A matching element raises the level up to 3, and any other
        // element replaces it at level 1. Nothing happens without a stone.
        if (confirmType == 0) {
            if (stones[menuSelection - 1] > 0) {
                stones[menuSelection - 1]--;
                int slot = itemCursor + stoneSelection * 10;
                if (equipment[slot].element == menuSelection - 1) {
                    equipment[slot].level++;
                    if (equipment[slot].level > 3) {
                        equipment[slot].level = 3;
                    }
                } else {
                    equipment[slot].level = 1;
                    equipment[slot].element = menuSelection - 1;
                }
            }
        } else if (confirmType == 1) {
            // Equipping a new item first clears the owner of the hero's old item, so no item keeps
            // a stale owner.
            if (menuTab == 1) {
                int slot = itemCursor + menuSelection * 10;
                if (heroes[menuSelection].weaponSlot != -1) {
                    equipment[heroes[menuSelection].weaponSlot].owner = -1;
                }
                equipment[slot].owner = menuSelection;
                heroes[menuSelection].weaponSlot = slot;
                heroes[menuSelection].updateStats(0);
            } else {
                int slot = itemCursor + 50;
                if (heroes[menuSelection].armorSlot != -1) {
                    equipment[heroes[menuSelection].armorSlot].owner = -1;
                }
                equipment[slot].owner = menuSelection;
                heroes[menuSelection].armorSlot = slot;
                heroes[menuSelection].updateStats(0);
            }
        } else if (confirmType == 2) {
            if (menuTab == 1) {
                int slot = itemCursor + menuSelection * 10;
                equipment[slot].owner = -1;
                heroes[menuSelection].weaponSlot = -1;
                heroes[menuSelection].updateStats(0);
            } else {
                int slot = itemCursor + 50;
                equipment[slot].owner = -1;
                heroes[menuSelection].armorSlot = -1;
                heroes[menuSelection].updateStats(0);
            }
        } else if (confirmType == 3) {
            startPlayerTurn();
            screen = 101;
        } else if (confirmType == 9) {
            startPlayerTurn();
            fadeMode = 3;
            nextScreen = 4;
        } else if (confirmType == 10) {
            subMenuOpen = 0;
            fadeMode = 3;
            nextScreen = 3;
            restoreSession();
        } else {
            if (confirmType == 11) {
                // Ends the player's turn by clearing every hero's ready flag and starting the turn
                // banner at 8.
                for (int i = 0; i < 5; i++) {
                    heroes[i].ready = 0;
                }
                turnBannerTimer = 8;
                playerTurnBanner = 0;
                return;
            }
            if (confirmType == 12) {
                fadeMode = 3;
                nextScreen = 202;
            } else if (confirmType == 13) {
                // One synchronous repaint draws the saving overlay before the blocking store
                // write. The flag is dropped right after, so later frames show the slot screen
                // again.
                savingInProgress = 1;
                repaint();
                serviceRepaints();
                savingInProgress = 0;
                storeSlot(saveSlot);
                writeSaves();
            } else if (confirmType == 14) {
                subMenuOpen = 0;
                fadeMode = 3;
                nextScreen = 4;
                restoreSession();
            } else if (confirmType == 15) {
                treasureFound = 1;
                messageBoxActive = 1;
                grantStageReward();
            }
        }
    }

    /**
     * Style 0 centres the text on x, and style 88 swaps the outline and fill colours. The four
     * offset copies form a one-pixel outline.
     */
    public void drawOutlinedText(Graphics g, String text, int x, int y, int style) {
        g.setClip(0, 0, 176, 208);
        if (style == 0) {
            x -= font.stringWidth(text) / 2;
        }
        g.setColor(0);
        if (style == 88) {
            g.setColor(16777215);
        }
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(15198183);
        if (style == 88) {
            g.setColor(3327);
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Digits 0-9 come from the digit strip; 10, 11 and 12 are the slash, plus and minus glyphs.
    public void drawDigit(Graphics g, int digit, int x, int y) {
        g.setClip(x, y, 5, 7);
        g.setColor(digitColor);
        // The fill under each glyph follows the digit's shape, so digitColor shows through the
        // strip's transparent parts. Glyphs sit 5 pixels apart, so digit n is drawn from x - n *
        // 5.
        if (digit == 1) {
            g.fillRect(x + 1, y, 3, 7);
            g.setColor(0);
            g.drawRect(x + 1, y, 2, 6);
        } else if (digit == 10) {
            g.drawImage(digitsImage, x - 50, y, Graphics.TOP | Graphics.LEFT);
        } else if (digit == 11) {
            g.fillRect(x + 1, y, 3, 7);
            g.drawImage(digitsImage, x - 5, y, Graphics.TOP | Graphics.LEFT);
        } else if (digit == 12) {
            g.fillRect(x, y + 2, 5, 3);
            g.setColor(0);
            g.drawRect(x, y + 2, 4, 2);
        } else {
            if (digit == 4) {
                g.fillRect(x + 1, y + 1, 3, 3);
                g.fillRect(x + 3, y + 4, 1, 2);
            } else if (digit == 7) {
                g.fillRect(x + 1, y + 1, 3, 1);
                g.fillRect(x + 3, y + 2, 1, 4);
            } else {
                g.fillRect(x, y, 5, 7);
            }
            g.drawImage(digitsImage, x - digit * 5, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws 0-999 with 4-pixel spacing. The start shifts left by 4 for three digits and by 2 for
     * two. 105 draws 1, 0 and 5, because a zero tens digit is kept once hundreds exist.
     */
    public void drawNumber(Graphics g, int value, int x, int y) {
        int hundreds = value / 100;
        int tens = value / 10 % 10;
        int ones = value % 10;
        int digitX = x;
        if (hundreds > 0) {
            digitX = x - 4;
        } else if (tens > 0) {
            digitX = x - 2;
        }
        if (hundreds > 0) {
            drawDigit(g, hundreds, digitX, y);
            digitX += 4;
        }
        if (tens > 0 || hundreds > 0) {
            drawDigit(g, tens, digitX, y);
            digitX += 4;
        }
        drawDigit(g, ones, digitX, y);
    }

    public void drawStat(Graphics g, int x, int y, int hero, int stat) {
        g.setClip(x, y, 7, 7);
        // The icon strip holds 7-pixel icons, selected by stat.
        g.drawImage(statIcons, x - stat * 7, y, Graphics.TOP | Graphics.LEFT);
        if (stat == 0) {
            drawNumber(g, heroes[hero].level, x + 12, y);
        } else if (stat == 1) {
            int attack = heroes[hero].attack;
            // While a weapon is being chosen, the attack shown is base plus that item's bonus,
            // drawn in one colour when higher and another when lower than now. digitColor returns
            // to white after the number.
            if (menuTab == 1 && equipSelecting == 1) {
                int base = UnitTable.unitStats[hero][3] + heroes[hero].level * UnitTable.unitGrowth[hero][3];
                int slot = itemCursor + menuSelection * 10;
                if (equipment[slot].category != -1) {
                    attack = base + equipmentBonus[menuSelection * 5 + itemCursor];
                    if (attack > heroes[hero].attack) {
                        digitColor = 65316;
                    } else if (attack < heroes[hero].attack) {
                        digitColor = 16711680;
                    } else {
                        digitColor = 16777215;
                    }
                } else {
                    attack = heroes[hero].attack;
                }
            }
            drawNumber(g, attack, x + 14, y);
            digitColor = 16777215;
        } else if (stat == 2) {
            int defense = heroes[hero].defense;
            if (menuTab == 2 && equipSelecting == 1) {
                int base = UnitTable.unitStats[hero][4] + heroes[hero].level * UnitTable.unitGrowth[hero][4];
                int slot = itemCursor + 50;
                if (equipment[slot].category != -1) {
                    defense = base + equipmentBonus[25 + itemCursor];
                    if (defense > heroes[hero].defense) {
                        digitColor = 65316;
                    } else if (defense < heroes[hero].defense) {
                        digitColor = 16711680;
                    } else {
                        digitColor = 16777215;
                    }
                } else {
                    defense = heroes[hero].defense;
                }
            }
            drawNumber(g, defense, x + 14, y);
            digitColor = 16777215;
        } else if (stat == 3) {
            drawNumber(g, heroes[hero].moveRange, x + 14, y);
        } else if (stat == 4) {
            drawNumber(g, heroes[hero].skillCount, x + 12, y);
        } else if (stat == 5) {
            drawNumber(g, heroes[hero].hp, x + 14, y);
            drawDigit(g, 10, x + 24, y);
            drawNumber(g, heroes[hero].maxHp, x + 35, y);
        } else if (stat == 6) {
            drawNumber(g, heroes[hero].mp, x + 14, y);
            drawDigit(g, 10, x + 24, y);
            drawNumber(g, heroes[hero].maxMp, x + 35, y);
        } else if (stat == 7) {
            drawNumber(g, heroes[hero].experience, x + 14, y);
            drawDigit(g, 10, x + 24, y);
            drawNumber(g, 100, x + 35, y);
        }
    }

    public void drawLevelBadge(Graphics g, int x, int y, int hero, int level) {
        int icon = 1;
        if (hero > 0) {
            icon = 4 + hero;
        }
        g.setClip(x, y, 10, 10);
        // The element icon strip holds 10-pixel cells. Hero 0 uses cell 1 and hero n uses cell n +
        // 4.
        g.drawImage(elementIcons, x - icon * 10, y, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, level, x + 12, y + 2);
    }

    public void drawFade(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // A 7x7 grid of blocks at 32-pixel spacing, each sized by fadeStep minus its column, so
        // the wipe runs left to right. At fadeStep 2, column 0 is 24 pixels wide, column 1 is 16,
        // column 2 is 8, and later columns are not drawn.
        if (fadeMode == 3) {
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 7; j++) {
                    drawFadeBlock(g, 16 + i * 32, 16 + j * 32, -i + fadeStep);
                }
            }
            return;
        }
        if (fadeMode == 2) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("\u8f7d\u5165\u4e2d...", 88 - font.stringWidth("\u8f7d\u5165\u4e2d...") / 2, 74,
                    Graphics.TOP | Graphics.LEFT);
        } else if (fadeMode == 1) {
            // Opening runs the other way: size 3 + column - fadeStep shrinks each block as
            // fadeStep grows.
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 7; j++) {
                    drawFadeBlock(g, 16 + i * 32, 16 + j * 32, 3 + i - fadeStep);
                }
            }
            return;
        }
    }

    boolean enemyCanReach(int enemy, int hero) {
        int enemyRow = enemies[enemy].row;
        int enemyColumn = enemies[enemy].column;
        int heroRow = heroes[hero].row;
        int heroColumn = heroes[hero].column;
        // Kinds 1, 2 and 4 reach only orthogonally adjacent heroes. Kind 3 reaches any hero within
        // Manhattan distance 3. Other kinds never reach.
        if (enemies[enemy].kind != 4 && enemies[enemy].kind != 2 && enemies[enemy].kind != 1) {
            if (enemies[enemy].kind == 3 && Math.abs(enemyColumn - heroColumn) + Math.abs(enemyRow - heroRow) <= 3) {
                return true;
            }
        } else if (enemyRow == heroRow && Math.abs(enemyColumn - heroColumn) == 1 || enemyColumn == heroColumn && Math.abs(enemyRow - heroRow) == 1) {
            return true;
        }
        return false;
    }

    void drawExitMarker(Graphics g, int x, int y) {
        // frameCount % 6 gives 0, 1, 2, 3, 2, 1, a triangle wave for the bounce height.
        int bounce = 6 - frameCount % 6;
        if (frameCount % 6 < 4) {
            bounce = frameCount % 6;
        }
        g.drawImage(exitMarkerImage, x + 4, y - bounce, Graphics.TOP | Graphics.LEFT);
    }

    void drawCursor(Graphics g, int x, int y) {
        y--;
        x++;
        if (frameCount % 2 == 0) {
            g.drawImage(cursorImageOn, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(cursorImageOff, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Frame 4 is the idle pose, 41 the animated portrait.
    void drawHero(Graphics g, int hero, int x, int y, int frame) {
        y -= 4;
        if (screen != 4) {
            g.setClip(x, y, 12, 20);
        }
        // The walk step alternates every two frames, 0, 0, 1, 1. On the battle map a hero that has
        // acted stands still.
        int step = frameCount % 4 / 2;
        if (screen == 4 && heroes[hero].ready == 0) {
            step = 0;
        }
        // Attack frames 8 to 11 are used while the hero's blow is landing on an enemy, or during
        // the skill spin. They are drawn 4 pixels left.
        if (damagedUnit > 9 && attackingHero == hero && damageTimer > 0 || battlePhase == 10 && castingHero == hero && flashTimer % 5 != 0) {
            g.drawImage(heroSprites[hero * 12 + 8 + frame], x - 4, y, Graphics.TOP | Graphics.LEFT);
        } else if (frame == 4) {
            g.drawImage(heroSprites[hero * 12], x, y, Graphics.TOP | Graphics.LEFT);
        } else if (frame == 41) {
            g.drawImage(heroSprites[hero * 12 + step], x, y, Graphics.TOP | Graphics.LEFT);
        } else if (screen == 4 || screen == 101) {
            // Walk frames sit at direction * 2 + step, and only the battle and menu screens use
            // them.
            g.drawImage(heroSprites[hero * 12 + frame * 2 + step], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A white column above the hero whose width is (5 - flashTimer) * 4: 0 at timer 5 and 16 at
     * timer 1.
     */
    void drawFlash(Graphics g) {
        int row = heroes[flashUnit].row;
        int column = heroes[flashUnit].column;
        int x = (mapSize + row - 1) * 10 - column * 10 - cameraX;
        int y = column * 5 + row * 5 - cameraY;
        g.setClip(x, 0, 20, y + 10);
        g.setColor(16777215);
        g.fillRect(x + 10 - (5 - flashTimer) * 2, 0, (5 - flashTimer) * 4, y + 10);
    }

    void drawDamage(Graphics g, int lift, int row, int column, int sign) {
        int x = (mapSize + row - 1) * 10 - column * 10 - cameraX + 2;
        // The number rises 2 pixels per tick as damageTimer counts down from 11. A sign glyph is
        // drawn before it.
        int y = column * 5 + row * 5 - cameraY - 17 - (11 - damageTimer) * 2 - lift;
        drawDigit(g, sign, x, y);
        drawNumber(g, damageValue, x + 7, y);
        g.setClip(0, 0, 176, 208);
    }

    void drawDeath(Graphics g, int x, int y) {
        g.setClip(x, y - (6 - deathTimer), 14, 22);
        // Two death frames 13 pixels apart alternate each tick while the sprite rises as
        // deathTimer falls.
        g.drawImage(deathImage, x - deathTimer % 2 * 13, y - (6 - deathTimer), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    void drawSoldier(Graphics g, int enemy, int x, int y, int direction) {
        y -= 4;
        // While this enemy is being hit, the attack frames 8 + direction are used, and archers
        // (kind 3) use 4 further on. Their body rectangle comes from offset pair 16 + direction *
        // 2, plus 8 for archers.
        if (damagedUnit < 10 && damageTimer > 0 && selectedEnemy == enemy) {
            int offset = 16 + direction * 2;
            if (enemies[enemy].kind == 3) {
                direction += 4;
                offset += 8;
            }
            g.setColor(enemyColors[enemy % 5]);
            g.fillRect(x + enemyOffsets[0][offset] - 1, y + enemyOffsets[0][offset + 1] - 1, enemyOffsets[1][offset], enemyOffsets[1][offset + 1]);
            g.drawImage(soldierSprites[8 + direction], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int step = frameCount % 4 / 2;
            // Walk frames use offset pair step * 2 + direction * 4 for the coloured body rectangle
            // under the sprite.
            int offset = step * 2 + direction * 4;
            g.setColor(enemyColors[enemy % 5]);
            g.fillRect(x + enemyOffsets[0][offset] - 1, y + enemyOffsets[0][offset + 1] - 1, enemyOffsets[1][offset], enemyOffsets[1][offset + 1]);
            g.drawImage(soldierSprites[direction * 2 + step], x, y, Graphics.TOP | Graphics.LEFT);
        }
        int icon = 1;
        if (enemies[enemy].kind == 3) {
            icon = 7;
        }
        // A 10-pixel icon above the head: cell 1 normally, cell 7 for archers.
        g.setClip(x, y - 12, 10, 10);
        g.drawImage(elementIcons, x - icon * 10, y - 12, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Boss frames: 0-7 walk as direction * 2 + step, and 8 + direction while hit.
     */
    void drawBoss(Graphics g, int enemy, int x, int y, int direction) {
        y -= 12;
        x -= 4;
        if (damagedUnit < 10 && damageTimer > 0 && selectedEnemy == enemy) {
            g.drawImage(bossSprites[8 + direction], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int step = frameCount % 4 / 2;
            g.drawImage(bossSprites[direction * 2 + step], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawGeneral(Graphics g, int enemy, int x, int y, int direction) {
        y -= 4;
        int step = frameCount % 4 / 2;
        if (damagedUnit < 10 && damageTimer > 0 && selectedEnemy == enemy) {
            // Sprites wider than 12 pixels are centred on the cell, and taller than 20 are
            // bottom-aligned. The idle frame also bobs with the triangle wave.
            g.drawImage(generalSprites[4 + 2 * direction + step], x - (generalSprites[4 + 2 * direction].getWidth() - 12) / 2,
                    y - (generalSprites[4 + 2 * direction].getHeight() - 20), Graphics.TOP | Graphics.LEFT);
        } else {
            int bounce = 6 - frameCount % 6;
            if (frameCount % 6 < 4) {
                bounce = frameCount % 6;
            }
            g.drawImage(generalSprites[direction], x - (generalSprites[direction].getWidth() - 12) / 2,
                    y - (generalSprites[direction].getHeight() - 20) - bounce, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawFadeBlock(Graphics g, int x, int y, int size) {
        if (size >= 0) {
            if (size > 3) {
                size = 3;
            }
            // The size is capped at 3, so a block is at most 32 pixels square and fills its grid
            // cell. A negative size draws nothing.
            int half = (size + 1) * 4;
            g.fillRect(x - half, y - half, half * 2, half * 2);
        }
    }

    /**
     * Five stacked rectangles, 18 pixels at the widest row, form a small diamond base.
     */
    void drawDiamond(Graphics g, int x, int y, int color) {
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        g.fillRect(x + 8, y, 2, 9);
        g.fillRect(x + 6, y + 1, 6, 7);
        g.fillRect(x + 4, y + 2, 10, 5);
        g.fillRect(x + 2, y + 3, 14, 3);
        g.fillRect(x + 0, y + 4, 18, 1);
    }

    void drawElementIcon(Graphics g, int x, int y, int type) {
        // Icon cells: type 0 uses cell 1, type 5 (armour) uses cell 2, and types 1-4 use type + 4.
        int icon = 1;
        if (type == 5) {
            icon = 2;
        } else if (type > 0) {
            icon = type + 4;
        }
        g.setClip(x, y, 10, 10);
        g.drawImage(elementIcons, x - icon * 10, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawStoneButton(Graphics g, int x, int y, int stone, String label, int color) {
        g.setClip(0, 0, 176, 208);
        g.setColor(16766909);
        g.fillRect(x, y, 29, 17);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, 27, 15);
        drawOutlinedText(g, label, x + 10, y + 2, 0);
        drawStone(g, x + 19, y + 5, stone);
    }

    void drawStone(Graphics g, int x, int y, int stone) {
        g.setClip(x, y, 8, 8);
        g.drawImage(stoneIcons, x - stone * 8, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawDash(Graphics g, int x, int y) {
        g.setColor(0);
        g.fillRect(x, y, 9, 3);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, 3, 1);
        g.fillRect(x + 5, y + 1, 3, 1);
    }

    /**
     * Panel with class icon, level, skill count, attack, defence, move range, HP, MP and
     * experience, plus the animated portrait on a diamond.
     */
    void drawHeroCard(Graphics g, int x, int y, int hero) {
        g.setClip(0, 0, 176, 208);
        g.setColor(14054713);
        g.fillRect(x, y, 122, 37);
        g.setColor(16762780);
        g.fillRect(x + 1, y + 1, 22, 35);
        g.fillRect(x + 24, y + 1, 20, 35);
        g.fillRect(x + 45, y + 1, 26, 12);
        g.fillRect(x + 45, y + 14, 26, 9);
        g.fillRect(x + 45, y + 24, 26, 12);
        g.fillRect(x + 72, y + 1, 49, 12);
        g.fillRect(x + 72, y + 14, 49, 9);
        g.fillRect(x + 72, y + 24, 49, 12);
        drawElementIcon(g, x + 5, y + 3, heroes[hero].classId);
        drawStat(g, x + 3, y + 17, hero, 0);
        drawStat(g, x + 3, y + 27, hero, 4);
        drawStat(g, x + 47, y + 5, hero, 1);
        drawStat(g, x + 47, y + 15, hero, 2);
        drawStat(g, x + 47, y + 26, hero, 3);
        drawStat(g, x + 74, y + 5, hero, 5);
        drawStat(g, x + 74, y + 15, hero, 6);
        drawStat(g, x + 74, y + 26, hero, 7);
        drawDiamond(g, x + 25, y + 21, 14054713);
        drawHero(g, hero, x + 27, y + 8, 41);
    }

    public void drawTabs(Graphics g) {
        // Five tabs 17 pixels apart. The one matching menuTab is taller and lighter, and tab i
        // shows icon cell i.
        for (int i = 0; i < 5; i++) {
            g.setClip(0, 0, 176, 208);
            g.setColor(11887929);
            g.fillRect(1 + 17 * i, 3, 16, 14);
            if (i == menuTab) {
                g.setColor(16762780);
                g.fillRect(1 + 17 * i, 2, 16, 19);
            }
            g.setClip(0, 0, 176, 208);
            g.setClip(1 + 17 * i + 3, 6, 10, 10);
            g.drawImage(elementIcons, 1 + 17 * i + 3 - i * 10, 6, Graphics.TOP | Graphics.LEFT);
        }
    }

    void grantBattleRewards() {
        for (int i = 0; i < battleRewards.length; i++) {
            battleRewards[i] = 0;
        }
        // Experience is 50-69, minus 20 per level above the stage with at most 50 taken off, and
        // doubled for kinds 1 and 2. A level-4 hero on stage 2 rolling 60 gets 20, or 40 against
        // kind 1.
        int exp = 50 + random(20);
        if (heroes[attackingHero].level > stage) {
            exp -= Math.min(50, (heroes[attackingHero].level - stage) * 20);
        }
        if (enemies[damagedUnit - 10].kind == 1 || enemies[damagedUnit - 10].kind == 2) {
            exp *= 2;
        }
        battleRewards[0] = exp;
        battleRewards[1] = 0;
        heroes[attackingHero].experience += exp;
        if (heroes[attackingHero].experience >= 100) {
            // Reaching 100 resets experience to 0 rather than carrying over, and raises the level
            // by one.
            heroes[attackingHero].experience = 0;
            heroes[attackingHero].level++;
            leveledHero = attackingHero;
            heroes[attackingHero].updateStats(1);
            battleRewards[1] = heroes[attackingHero].level;
        }
        int slot = 2;
        int[] dropChances = {5, 12, 10, 20, 50};
        rewardItemCount = 0;
        for (int i = 0; i < 5; i++) {
            int amount = 1;
            // Consumable i drops with chance 1 in dropChances[i], and a second hit doubles it.
            // Each drop takes two entries from index 2: slot 60 + i, then the amount.
            if (random(dropChances[i]) == 0) {
                battleRewards[slot] = i + 60;
                if (random(dropChances[i]) == 0) {
                    amount = 2;
                }
                battleRewards[slot + 1] = amount;
                equipment[60 + i].level += amount;
                slot += 2;
                rewardItemCount++;
            }
        }
    }

    void grantStageReward() {
        rewardItemCount = 0;
        rewardText = "";
        // Scans item index first, then category, for the first slot never granted. Only categories
        // of active heroes are eligible, while armour (category 5) always is. Setting index to 5
        // ends both loops after one grant. With nothing left, rewardText stays empty.
        for (int index = 0; index < 5; index++) {
            int category = 0;
            while (category < 6) {
                System.out.println("i=" + index + "j=" + category);
                int available = 1;
                if (category < 5 && this.heroes[category].status != 1) {
                    available = 0;
                }
                if (available != 1 || equipment[category * 10 + index].category != -1) {
                    category++;
                    continue;
                }
                equipment[category * 10 + index].category = category;
                equipment[category * 10 + index].element = 0;
                equipment[category * 10 + index].level = 0;
                equipment[category * 10 + index].index = index;
                rewardText = itemNames[category * 5 + index] + ",";
                index = 5;
                break;
            }
        }
        int stone = random(5);
        // One stone of a random element, or two with chance 1 in 5.
        int amount = 1 + (random(5) == 0 ? 1 : 0);
        stones[stone] += amount;
        rewardCountText = " X" + amount;
        rewardStone = stone;
    }

    // Turns the whole map a quarter turn, including units, cursor and range origin.
    public void rotateMap() {
        for (int i = 0; i < mapSize; i++) {
            for (int j = 0; j < mapSize; j++) {
                rotateBuffer[i][j] = 0;
            }
        }
        for (int i = 0; i < mapSize; i++) {
            for (int j = 0; j < mapSize; j++) {
                if (mapTiles[i][j] != 0) {
                    // A cell (i, j) moves to (j, N - 1 - i); with N = 10, (2,3) goes to (3,7).
                    rotateBuffer[j][mapSize - 1 - i] = mapTiles[i][j];
                }
            }
        }
        for (int i = 0; i < mapSize; i++) {
            for (int j = 0; j < mapSize; j++) {
                // Raw values 14-17 step down cyclically, 14 wrapping to 17, and 12 and 13 swap.
                // These tiles have a facing that must turn with the map. Only height-0 values
                // match.
                if (rotateBuffer[i][j] == 14 || rotateBuffer[i][j] == 15 || rotateBuffer[i][j] == 16 || rotateBuffer[i][j] == 17) {
                    rotateBuffer[i][j]--;
                    if (rotateBuffer[i][j] < 14) {
                        rotateBuffer[i][j] = 17;
                    }
                }
                if (rotateBuffer[i][j] == 13) {
                    rotateBuffer[i][j] = 12;
                } else if (rotateBuffer[i][j] == 12) {
                    rotateBuffer[i][j] = 13;
                }
            }
        }
        for (int i = 0; i < mapSize; i++) {
            for (int j = 0; j < mapSize; j++) {
                mapTiles[i][j] = rotateBuffer[i][j];
            }
        }
        // Living units turn with the map and face direction 0.
        for (int i = 0; i < heroCount; i++) {
            if (heroes[i].status == 1) {
                int oldRow = heroes[i].row;
                heroes[i].row = heroes[i].column;
                heroes[i].column = mapSize - 1 - oldRow;
                heroes[i].direction = 0;
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].status == 1) {
                int oldRow = enemies[i].row;
                enemies[i].row = enemies[i].column;
                enemies[i].column = mapSize - 1 - oldRow;
                enemies[i].direction = 0;
            }
        }
        int oldCursorRow = this.cursorRow;
        this.cursorRow = cursorColumn;
        cursorColumn = mapSize - 1 - oldCursorRow;
        // A shown range is rebuilt around the moved origin, since the grid is relative to it.
        if (showRange == 1) {
            int oldOriginRow = this.rangeOriginRow;
            this.rangeOriginRow = rangeOriginColumn;
            rangeOriginColumn = mapSize - 1 - oldOriginRow;
            computeMoveRange();
        }
        System.gc();
        renderMapBackground();
    }

    protected void paint(Graphics g) {
        if (debugLog == 1) {
            System.out.println("paintbbb" + screen + "gprocess" + battlePhase + "Scr_Fit=" + fadeMode);
        }
        g.setFont(font);
        // The screen is cleared to white except while blocks close in (mode 3) and on screen 101,
        // which paints its own background.
        if (fadeMode != 3 && screen != 101) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        g.setColor(0);
        if (fadeMode != 2 && fadeMode != 3) {
            if (screen == -1) {
                // The top 55-pixel band appears once animationStep passes 10. The band below is
                // revealed 10 pixels wider per step, so step 5 shows 50 pixels.
                g.setClip(0, (208 - splashImage.getHeight()) / 2, 176, 55);
                if (animationStep > 10) {
                    g.drawImage(splashImage, (176 - splashImage.getWidth()) / 2, (208 - splashImage.getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                g.setClip((176 - splashImage.getWidth()) / 2, (208 - splashImage.getHeight()) / 2 + 55, animationStep * 10, 40);
                g.drawImage(splashImage, (176 - splashImage.getWidth()) / 2, (208 - splashImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            } else if (screen == 0) {
                g.drawImage(introImage, (screenWidth - introImage.getWidth()) / 2, (screenHeight - introImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            } else if (screen == 88) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawOutlinedText(g, "\u8f7d\u5165\u4e2d...", 64, 80, 88);
                // The Quad holds x, y, width and height. Its 48-pixel inner track fills to
                // loadProgress pixels, with a second colour 3 pixels shorter.
                Quad bar = new Quad(62, 100, 52, 7);
                g.setColor(0);
                g.fillRoundRect(bar.first, bar.second, bar.third, bar.fourth, 3, 3);
                g.setColor(15327986);
                g.fillRoundRect(bar.first + 1, bar.second + 1, bar.third - 2, bar.fourth - 2, 2, 2);
                g.setColor(8981214);
                g.fillRoundRect(bar.first + 2, bar.second + 2, loadProgress, 3, 2, 2);
                g.setColor(3770335);
                g.fillRoundRect(bar.first + 2, bar.second + 2, Math.max(loadProgress - 3, 0), 3, 2, 2);
            } else if (screen == 1) {
                g.setClip(0, 0, 176, 208);
                g.setColor(14474460);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0);
                g.drawRect(0, 0, 175, 207);
                g.drawImage(logoTextImage, (176 - logoTextImage.getWidth()) / 2, 191, Graphics.TOP | Graphics.LEFT);
                int logoY;
                // The logo drops in: y is -22, -8, 6, 20 and 34 for steps 0-4, then settles at 31.
                if (animationStep < 5) {
                    logoY = 34 - (4 - animationStep) * 14;
                } else {
                    logoY = 31;
                }
                g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, logoY, Graphics.TOP | Graphics.LEFT);
                int eyesX = (176 - logoImage.getWidth()) / 2 + 54;
                int eyesY = 34;
                // The eyes sheet is a grid of 8 by 9 cells. Steps 6-11 pick one cell each, and
                // later steps hold the last.
                if (animationStep == 6) {
                    g.setClip(eyesX, eyesY, 8, 9);
                    g.drawImage(logoEyesImage, eyesX, eyesY, Graphics.TOP | Graphics.LEFT);
                } else if (animationStep == 7) {
                    g.setClip(eyesX, eyesY, 8, 9);
                    g.drawImage(logoEyesImage, eyesX - 8, eyesY, Graphics.TOP | Graphics.LEFT);
                } else if (animationStep == 8) {
                    g.setClip(eyesX, eyesY, 8, 9);
                    g.drawImage(logoEyesImage, eyesX, eyesY - 9, Graphics.TOP | Graphics.LEFT);
                } else if (animationStep == 9) {
                    g.setClip(eyesX, eyesY - 1, 8, 11);
                    g.drawImage(logoEyesImage, eyesX, eyesY - 1 - 18, Graphics.TOP | Graphics.LEFT);
                } else if (animationStep == 10) {
                    g.setClip(eyesX, eyesY, 8, 9);
                    g.drawImage(logoEyesImage, eyesX - 8, eyesY - 9, Graphics.TOP | Graphics.LEFT);
                } else if (animationStep == 11) {
                    g.setClip(eyesX, eyesY, 8, 9);
                    g.drawImage(logoEyesImage, eyesX - 8, eyesY - 18, Graphics.TOP | Graphics.LEFT);
                } else if (animationStep > 11) {
                    g.setClip(eyesX, eyesY, 8, 9);
                    g.drawImage(logoEyesImage, eyesX - 8, eyesY - 27, Graphics.TOP | Graphics.LEFT);
                }
            } else if (screen == 3) {
                g.setClip(0, 0, 176, 208);
                // Thirteen 16-pixel tiles span 208 pixels, covering the width.
                for (int i = 0; i < 13; i++) {
                    g.drawImage(backgroundTile, i * 16, 0, Graphics.TOP | Graphics.LEFT);
                }
                drawScanLineDown(g, 0);
                drawScanLineUp(g, 0);
                g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, 42, Graphics.TOP | Graphics.LEFT);
                g.drawImage(menuFooterImage, (screenWidth - menuFooterImage.getWidth()) / 2, 188, Graphics.TOP | Graphics.LEFT);
                g.setClip(55, 163, 65, 18);
                g.setColor(0);
                g.drawImage(menuBannerImage, 55, 163, Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 157, 16, 6);
                // The flash flag lasts one frame: drawing the image from x 64 through the clip at
                // 80 shows its second 16-pixel cell.
                if (menuUpFlash > 0) {
                    menuUpFlash = 0;
                    g.drawImage(menuArrowImage, 64, 157, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(menuArrowImage, 80, 157, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(80, 181, 16, 6);
                if (menuDownFlash > 0) {
                    menuDownFlash = 0;
                    g.drawImage(menuArrowImage, 64, 175, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(menuArrowImage, 80, 175, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(64, 166, 48, 11);
                drawOutlinedText(g, mainMenuItems[mainMenuIndex], 64, 166, 1);
                // menuOverlay 1 and 3 run the curtain animation, and 2 shows the open text page,
                // or the sound settings when menuPage is 3.
                if (menuOverlay != 1 && menuOverlay != 3) {
                    if (menuOverlay == 2) {
                        g.setClip(0, 0, 176, 208);
                        for (int i = 0; i < 7; i++) {
                            for (int j = 0; j < 7; j++) {
                                g.drawImage(shadeImage, i * 32, j * 32, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (menuPage != 3) {
                            drawTextLines(g, 10, 10, 156, 185, menuPage == 1 ? aboutLines : helpLines);
                            if (scrollOffset < 0) {
                                g.setClip(85, 0, 7, 6);
                                g.drawImage(arrowImage, 85, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            int lineCount = menuPage == 1 ? aboutLineCount : helpLineCount;
                            // Uses the same bound as scrollDown, so the down arrow shows while
                            // more lines lie below.
                            if (scrollOffset > -(lineCount - 13) * 15) {
                                g.setClip(85, 200, 7, 6);
                                g.drawImage(arrowImage, 85, 195, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            drawButton(g, 999, 80, "\u58f0\u97f3\u9009\u9879", 0);
                            int bounce;
                            if (frameCount % 6 < 4) {
                                bounce = frameCount % 6;
                            } else {
                                bounce = 6 - frameCount % 6;
                            }
                            int arrowX = 4 + bounce + 24;
                            // Choice 1 moves the arrow 52 pixels, the gap between the buttons at x
                            // 46 and 98.
                            if (confirmChoice == 1) {
                                arrowX += 52;
                            }
                            g.drawImage(arrowLeftImage, arrowX, 114, Graphics.TOP | Graphics.LEFT);
                            int[] styles = new int[2];
                            styles[confirmChoice] = 1;
                            drawButton(g, 46, 110, "\u5f00", styles[0]);
                            drawButton(g, 98, 110, "\u5173", styles[1]);
                            drawOutlinedText(g, "\u786e\u5b9a", 13, 194, 0);
                            drawOutlinedText(g, "\u8fd4\u56de", 162, 194, 0);
                        }
                    }
                } else {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    // Two lines close in 16 pixels per step. After step 4 a shaded band widens 32
                    // pixels per step from the centre.
                    g.drawLine(curtainStep * 16, 0, curtainStep * 16, 208);
                    g.drawLine(176 - curtainStep * 16, 0, 176 - curtainStep * 16, 208);
                    if (curtainStep > 4 && menuPage != 3) {
                        g.setClip(88 - (curtainStep - 4) * 16, 0, (curtainStep - 4) * 32, 208);
                        for (int i = 0; i < 7; i++) {
                            for (int j = 0; j < 7; j++) {
                                g.drawImage(shadeImage, i * 32, j * 32, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (menuOverlay == 3) {
                            drawTextLines(g, 10, 10, 156, 185, menuPage == 1 ? aboutLines : helpLines);
                        }
                    }
                }
            } else if (screen == 102 || screen == 202) {
                g.setClip(0, 0, 176, 208);
                g.setColor(6498320);
                g.fillRect(0, 0, 176, 208);
                drawFrame(g, 57, 42, 58, 23, 0);
                drawFrame(g, 57, 105, 58, 23, 0);
                drawFrame(g, 24, 58, 128, 45, 0);
                drawFrame(g, 24, 121, 128, 45, 0);
                g.setClip(0, 0, 176, 208);
                g.fillRect(58, 57, 56, 3);
                g.fillRect(58, 120, 56, 3);
                drawOutlinedText(g, "\u8fdb\u5ea6\u4e00", 86, 45, 0);
                drawOutlinedText(g, "\u8fdb\u5ea6\u4e8c", 86, 108, 0);
                g.setClip(0, 0, 176, 208);
                int bounce = 6 - frameCount % 6;
                if (frameCount % 6 < 4) {
                    bounce = frameCount % 6;
                }
                g.drawImage(arrowLeftImage, 17 + bounce + 24, 5 + 63 * saveSlot + 40, Graphics.TOP | Graphics.LEFT);
                g.setColor(16762780);
                for (int slot = 0; slot < 2; slot++) {
                    for (int i = 0; i < 5; i++) {
                        g.fillRect(5 + 24 * i + 24, 22 + 63 * slot + 40, 22, 36);
                    }
                }
                // A slot's party size follows its saved stage, as in loadStage, and only heroes
                // with a saved level above zero are drawn.
                if (saveData[60] > 0) {
                    int savedStage = saveData[60];
                    if (savedStage == 1) {
                        partySize = 1;
                    } else if (savedStage == 2) {
                        partySize = 2;
                    } else if (savedStage == 3) {
                        partySize = 4;
                    } else if (savedStage >= 4) {
                        partySize = 5;
                    }
                    for (int hero = 0; hero < partySize; hero++) {
                        if (saveData[40 + hero * 4] > 0) {
                            drawHero(g, hero, 10 + 24 * hero + 24, 69, 41);
                            drawLevelBadge(g, 7 + 24 * hero + 24, 87, hero, saveData[40 + hero * 4]);
                        }
                    }
                }
                if (saveData[121] > 0) {
                    int savedStage = saveData[121];
                    if (savedStage == 1) {
                        partySize = 1;
                    } else if (savedStage == 2) {
                        partySize = 2;
                    } else if (savedStage == 3) {
                        partySize = 4;
                    } else if (savedStage >= 4) {
                        partySize = 5;
                    }
                    for (int hero = 0; hero < partySize; hero++) {
                        if (saveData[101 + hero * 4] > 0) {
                            drawHero(g, hero, 10 + 24 * hero + 24, 132, 41);
                            drawLevelBadge(g, 7 + 24 * hero + 24, 150, hero, saveData[101 + hero * 4]);
                        }
                    }
                }
                String action = "\u5b58\u50a8";
                if (screen == 102) {
                    action = "\u8bfb\u53d6";
                }
                // The load label is hidden while the chosen slot is empty.
                if (screen != 102 || saveData[saveSlot * 61 + 60] >= 1) {
                    drawOutlinedText(g, action, 13 - frameCount % 2, 114 + frameCount % 2 + 80, 0);
                }
                drawOutlinedText(g, "\u8fd4\u56de", 116 + frameCount % 2 + 48 - 2, 114 + frameCount % 2 + 80, 0);
                if (savingInProgress == 1) {
                    g.setClip(0, 0, 176, 208);
                    for (int i = 0; i < 7; i++) {
                        for (int j = 0; j < 7; j++) {
                            g.drawImage(shadeImage, i * 32, j * 32, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    drawButton(g, 999, 100, "\u6570\u636e\u5b58\u50a8\u4e2d,\u8bf7\u7b49\u5f85...", 0);
                }
            } else if (screen == 4 || screen == 101) {
                g.setClip(0, 0, 176, 208);
                g.setColor(3618615);
                g.fillRect(0, 0, 176, 208);
                updateCamera();
                g.drawImage(mapImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
                // Cells are drawn in increasing row, then column, and y grows with row + column.
                // So nearer cells come later and overlap farther ones, and units are drawn inside
                // the same loop to stay in depth order.
                for (int row = 0; row < mapSize; row++) {
                    for (int column = 0; column < mapSize; column++) {
                        int lift = 0;
                        int x = (mapSize + row - 1) * 10 - column * 10 - cameraX;
                        int y = column * 5 + row * 5 - cameraY;
                        int tile = mapTiles[row][column];
                        int height = 0;
                        // A raised cell draws its height image, tileImages[height], 4 pixels up
                        // per level.
                        if (tile > 31) {
                            height = tile / 32;
                            tile %= 32;
                        } else if (tile == 24 && (row - 1 < 0 || column - 1 < 0 || mapTiles[row - 1][column - 1] % 32 != 24)) {
                            continue;
                        }
                        // Cells outside the screen, with a margin for tall images, are skipped.
                        if (x >= -20 && x <= 176 && y >= -14 && y <= 208) {
                            if (height > 0) {
                                lift = height * 4;
                                if (hiddenLayer != 2) {
                                    g.drawImage(tileImages[height], x, y - lift, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            int base = 0;
                            if (tile < 7) {
                                base = 4;
                            }
                            int bottom = 16;
                            if (tile > 24) {
                                bottom = 8;
                            }
                            if (tile == 24) {
                                bottom = 20;
                            }
                            // Cells within the range cost get an overlay: image 26 in phase 5 and
                            // 25 otherwise.
                            if (showRange == 1 && Math.abs(rangeOriginRow - row) <= rangeRadius && Math.abs(rangeOriginColumn - column) <= rangeRadius) {
                                if (rangeGrid[rangeRadius - rangeOriginRow + row][rangeRadius - rangeOriginColumn + column] <= rangeRadius) {
                                    int overlay = 0;
                                    if (battlePhase == 5) {
                                        overlay = 1;
                                    }
                                    g.drawImage(tileImages[25 + overlay], x, y - lift, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (row == cursorRow && column == cursorColumn) {
                                if (battlePhase != 2 && battlePhase != 9 && turnBannerTimer == 0 && deathTimer == 0) {
                                    drawCursor(g, x, y - lift);
                                }
                                if (battlePhase == 9) {
                                    drawCursor(g, x, y - lift);
                                }
                            }
                            if (tile < 25) {
                                if (tile == 24) {
                                    tile = 21;
                                    x = (mapSize + row - 1 - 1) * 10 - column * 10 - cameraX;
                                    y = column * 5 + (row - 1) * 5 - cameraY;
                                }
                                if (tile != 0 && tile != 4 && tile != 5 && tile != 6 && tile != 23) {
                                    // An object under the cursor disappears on 2 of every 4
                                    // frames, so the cursor shows through it.
                                    if (hiddenLayer != 3 && (row != cursorRow || column != cursorColumn || frameCount % 4 >= 2)) {
                                        g.drawImage(tileImages[tile], x, y + bottom - lift + base - tileImages[tile].getHeight(),
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            if (tile == 4) {
                                drawExitMarker(g, x, y - 10);
                            }
                            for (int n = 0; n < enemies.length; n++) {
                                if (enemies[n].row == row && enemies[n].column == column) {
                                    if (enemies[n].status == 1) {
                                        // Damage on an enemy appears in red with the minus glyph,
                                        // except in attackMode 9.
                                        if (damageTimer > 0 && damagedUnit > 9 && damagedUnit - 10 == n && attackMode != 9) {
                                            digitColor = 16711680;
                                            drawDamage(g, lift, enemies[damagedUnit - 10].row, enemies[damagedUnit - 10].column, 12);
                                            digitColor = 16777215;
                                        }
                                        if (enemies[n].kind > 2) {
                                            drawSoldier(g, n, x + 4, y - 9 - lift, enemies[n].direction);
                                        } else if (enemies[n].kind == 1) {
                                            drawBoss(g, n, x + 4, y - 9 - lift, enemies[n].direction);
                                        } else if (enemies[n].kind == 2) {
                                            drawGeneral(g, n, x + 4, y - 9 - lift, enemies[n].direction);
                                        }
                                    } else if (deathTimer > 0 && n == dyingUnit - 10) {
                                        drawDeath(g, x + 4 - 1, y - 9 - lift - 2);
                                    }
                                }
                            }
                            for (int n = 0; n < 5; n++) {
                                if (heroes[n].status == 1) {
                                    if (heroes[n].row == row && heroes[n].column == column) {
                                        if (damageTimer > 0 && damagedUnit < 10 && damagedUnit == n) {
                                            // Numbers on a hero use sign 11 and another colour,
                                            // except in phase 9, which uses the red minus.
                                            int sign = 11;
                                            if (battlePhase == 9) {
                                                sign = 12;
                                                digitColor = 16711680;
                                            } else {
                                                digitColor = 3333119;
                                            }
                                            drawDamage(g, lift, heroes[damagedUnit].row, heroes[damagedUnit].column, sign);
                                            digitColor = 16777215;
                                        }
                                        drawHero(g, n, x + 4, y - 9 - lift, heroes[n].direction);
                                    }
                                } else if (deathTimer > 0 && n == dyingUnit && heroes[n].row == row && heroes[n].column == column) {
                                    drawDeath(g, x + 4 - 1, y - 9 - lift - 2);
                                }
                            }
                            // The bouncing arrow over the cursor is raised 10 pixels while any
                            // living enemy of kind above 1 remains, and pauses during damage or
                            // the banner.
                            if (row == cursorRow && column == cursorColumn && (battlePhase == 0 || battlePhase == 1 || battlePhase == 4 || battlePhase == 5 || battlePhase == 6)) {
                                int raise = Math.max(0, tileImages[tile].getHeight() - 25);
                                for (int n = 0; n < enemyCount; n++) {
                                    if (enemies[n].status == 1 && enemies[n].kind > 1) {
                                        raise = 10;
                                        break;
                                    }
                                }
                                if (damageTimer == 0 && turnBannerTimer == 0) {
                                    int bounce = 6 - frameCount % 6;
                                    if (frameCount % 6 < 4) {
                                        bounce = frameCount % 6;
                                    }
                                    g.drawImage(arrowUpImage, x + 4, y - 22 - lift - bounce - raise,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
                if (commandMenuOpen > 0) {
                    if (menuType == 0) {
                        drawCommandMenu(g, 132, 1, menuFlags, commandMenuOpen, menuCursor);
                    } else if (menuType == 1) {
                        drawSystemMenu(g, 107, 1, menuFlags, commandMenuOpen, menuCursor);
                    } else if (menuType == 3) {
                        drawSkillMenu(g, 0, 1, menuFlags, commandMenuOpen, menuCursor);
                    } else {
                        drawAttackMenu(g, 132, 1, menuFlags, commandMenuOpen, menuCursor);
                    }
                    drawOutlinedText(g, "\u8fd4\u56de", 164 + frameCount % 2 - 2, 114 + frameCount % 2 + 80, 0);
                }
                if (turnBannerTimer > 0) {
                    int bannerX = (176 - font.stringWidth("\u6211\u65b9\u884c\u52a8") - 20) / 2 + 120;
                    // The banner slides in from the right, rests, then leaves left. Timer 17 gives
                    // slide 1, timers 14 to 5 hold slide 4, which centres it, and timer 4 gives 5.
                    int slide = 18 - turnBannerTimer;
                    if (turnBannerTimer < 14) {
                        slide = 4;
                    }
                    if (turnBannerTimer < 5) {
                        slide = 9 - turnBannerTimer;
                    }
                    String side = "\u654c";
                    if (playerTurnBanner == 1) {
                        side = "\u6211";
                    }
                    drawButton(g, bannerX - slide * 30, 85, side + "\u65b9\u884c\u52a8", 0);
                }
                if (battlePhase == 0) {
                    if (damageValue == 0 && messageBoxActive == 0 && deathTimer == 0) {
                        selectedHero = -1;
                    }
                    // selectedHero is reset on each pass, so it ends as the hero under the cursor
                    // or -1.
                    for (int i = 0; i < 5; i++) {
                        selectedHero = -1;
                        if (heroes[i].status == 1 && heroes[i].column == cursorColumn && heroes[i].row == cursorRow) {
                            if (commandMenuOpen == 0 && popupOpen == 0 && turnBannerTimer == 0 && messageBoxActive == 0 && stageCleared == 0 && dialogueActive == 0 && screen == 4) {
                                drawHeroInfo(g, i);
                            }
                            selectedHero = i;
                            break;
                        }
                    }
                }
                if (battlePhase == 0 || battlePhase == 5) {
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemies[i].status == 1 && enemies[i].column == cursorColumn && enemies[i].row == cursorRow) {
                            if (commandMenuOpen == 0 && popupOpen == 0 && turnBannerTimer == 0 && messageBoxActive == 0 && dialogueActive == 0 && screen == 4 && cameraMoving == 0) {
                                drawEnemyInfo(g, i);
                            }
                            break;
                        }
                    }
                }
                // During the skill spin the map is blanked, and the caster circles the target. Its
                // direction advances every 5 ticks and maps to a diagonal offset of 10 pixels. The
                // last ticks flash white on even frames.
                if (battlePhase == 10) {
                    g.setColor(3618615);
                    g.setClip(0, 0, 176, 208);
                    g.fillRect(0, 0, 176, 208);
                    int x = (mapSize + enemies[flashUnit].row - 1) * 10 - enemies[flashUnit].column * 10 - cameraX;
                    int y = enemies[flashUnit].column * 5 + enemies[flashUnit].row * 5 - cameraY;
                    if (enemies[flashUnit].kind > 2) {
                        drawSoldier(g, flashUnit, x + 4, y - 9, enemies[flashUnit].direction);
                    } else if (enemies[flashUnit].kind == 1) {
                        drawBoss(g, flashUnit, x + 4, y - 9, enemies[flashUnit].direction);
                    } else if (enemies[flashUnit].kind == 2) {
                        drawGeneral(g, flashUnit, x + 4, y - 9, enemies[flashUnit].direction);
                    }
                    if (flashTimer > 0 && flashTimer % 5 == 0) {
                        heroes[castingHero].direction++;
                        if (heroes[castingHero].direction > 3) {
                            heroes[castingHero].direction = 0;
                        }
                    }
                    int offsetX = 0;
                    int offsetY = 0;
                    if (heroes[castingHero].direction == 0) {
                        offsetX = 10;
                        offsetY = -10;
                    } else if (heroes[castingHero].direction == 1) {
                        offsetX = 10;
                        offsetY = 10;
                    } else if (heroes[castingHero].direction == 2) {
                        offsetX = -10;
                        offsetY = 10;
                    } else if (heroes[castingHero].direction == 3) {
                        offsetX = -10;
                        offsetY = -10;
                    }
                    drawHero(g, castingHero, x + 4 + offsetX, y - 9 + offsetY, heroes[castingHero].direction);
                    if (frameCount % 2 == 0 && flashTimer < 5) {
                        g.setColor(16777215);
                        g.setClip(0, 0, 176, 208);
                        g.fillRect(0, 0, 176, 208);
                    }
                } else if (flashTimer > 0) {
                    drawFlash(g);
                }
                if (dialogueActive > 0) {
                    if (cameraMoving == 0) {
                        // The box sits 50 pixels above the speaker's focus cell, never above the
                        // screen top, and waits for the camera to stop.
                        int boxY = focusPositions[speakerIndex * 2] * 5 + focusPositions[speakerIndex * 2 + 1] * 5 - cameraY - 50;
                        if (boxY < 0) {
                            boxY = 0;
                        }
                        drawFrame(g, 24, boxY, 128, 33, 0);
                        drawTextLines(g, 29, boxY + 3, 118, 30, dialogueLines);
                    }
                } else if (messageBoxActive > 0) {
                    int boxWidth = 110;
                    if (stageCleared == 0 && gameOver == 0 && stage == 4) {
                        boxWidth = 148;
                    }
                    // The box is 14 pixels tall per messageBoxSize, centred at y 104. Stage 4's
                    // five condition lines use a wider box.
                    g.setClip((176 - boxWidth) / 2, 64 - messageBoxSize * 7 + 40, boxWidth, messageBoxSize * 14);
                    g.setColor(15580548);
                    g.fillRect((176 - boxWidth) / 2, 64 - messageBoxSize * 7 + 40, boxWidth, messageBoxSize * 14);
                    g.setColor(0);
                    g.drawRect((176 - boxWidth) / 2, 64 - messageBoxSize * 7 + 40, boxWidth - 1, messageBoxSize * 14 - 1);
                    g.setClip((176 - boxWidth) / 2 + 2, 64 - messageBoxSize * 7 + 2 + 40, boxWidth - 4, messageBoxSize * 14 - 4);
                    g.setColor(8257791);
                    if (treasureFound > 0) {
                        g.drawString("\u83b7\u5f97\u7269\u54c1",
                                88 - font.stringWidth("\u83b7\u5f97\u7269\u54c1") / 2, 81, Graphics.TOP | Graphics.LEFT);
                        g.setColor(16711680);
                        g.drawString(rewardText, 88 - font.stringWidth(rewardText) / 2, 96, Graphics.TOP | Graphics.LEFT);
                        g.drawString(rewardCountText, 85, 111, Graphics.TOP | Graphics.LEFT);
                        int stoneX = 73;
                        int stoneY = 114;
                        // The stone icon appears only once the box is tall enough: messageBoxSize
                        // 4 or more.
                        if (messageBoxSize * 6 > 23) {
                            drawStone(g, stoneX, stoneY, rewardStone);
                        }
                    } else if (stageCleared == 0 && gameOver == 0) {
                        conditionLines[0] = "\u80dc\u5229\u6761\u4ef6";
                        conditionLines[1] = "\u654c\u4eba\u5168\u706d";
                        conditionLines[2] = "\u5931\u8d25\u6761\u4ef6";
                        conditionLines[3] = "\u6b66\u677e\u9635\u4ea1";
                        conditionLines[4] = "#";
                        int lineCount = 4;
                        if (stage == 2) {
                            conditionLines[3] = "\u6b66\u677e\u6216\u6248\u4e09\u5a18\u9635\u4ea1";
                        } else if (stage == 3) {
                            conditionLines[3] = "\u6b66\u677e\u6216\u6768\u4e5d\u516c\u9635\u4ea1";
                        } else if (stage == 6) {
                            conditionLines[3] = "\u961f\u4f0d\u4e2d\u6709\u4eba\u9635\u4ea1";
                        } else if (stage == 4) {
                            conditionLines[1] = "\u6b66\u677e\u5230\u8fbe\u9003\u8131\u70b9";
                            conditionLines[2] = "\u6216\u654c\u4eba\u5168\u706d";
                            conditionLines[3] = "\u5931\u8d25\u6761\u4ef6";
                            conditionLines[4] = "\u6b66\u677e\u6216\u9c81\u8fbe\u9635\u4ea1";
                            lineCount = 5;
                        }
                        // Lines are centred on y 104: four lines start at 74.
                        int lineY = 104 - lineCount * 15 / 2;
                        for (int i = 0; i < lineCount; i++) {
                            // Reference comparison works because the entries were just set from
                            // these same literals, and Java interns string constants.
                            if (conditionLines[i] != "\u80dc\u5229\u6761\u4ef6" && conditionLines[i] != "\u5931\u8d25\u6761\u4ef6") {
                                g.setColor(0);
                            } else {
                                g.setColor(8257791);
                            }
                            g.drawString(conditionLines[i], 88 - font.stringWidth(conditionLines[i]) / 2, lineY,
                                    Graphics.TOP | Graphics.LEFT);
                            lineY += 15;
                        }
                    } else if (stageCleared == 1) {
                        if (stage < 6) {
                            g.drawString("\u8fc7\u5173!", 88 - font.stringWidth("\u8fc7\u5173!") / 2, 74,
                                    Graphics.TOP | Graphics.LEFT);
                            g.drawString("\u5956\u52b1\u7269\u54c1",
                                    88 - font.stringWidth("\u83b7\u5f97\u7269\u54c1") / 2, 89, Graphics.TOP | Graphics.LEFT);
                            g.setColor(16711680);
                            g.drawString(rewardText, 88 - font.stringWidth(rewardText) / 2, 104, Graphics.TOP | Graphics.LEFT);
                            g.drawString(rewardCountText, 85, 119, Graphics.TOP | Graphics.LEFT);
                            int stoneX = 73;
                            int stoneY = 122;
                            if (messageBoxSize * 6 > 23) {
                                drawStone(g, stoneX, stoneY, rewardStone);
                            }
                        } else {
                            g.drawString("\u901a\u5173!", 88 - font.stringWidth("\u8fc7\u5173!") / 2, 85,
                                    Graphics.TOP | Graphics.LEFT);
                            g.drawString("\u656c\u8bf7\u671f\u5f85--",
                                    88 - font.stringWidth("\u656c\u8bf7\u671f\u5f85--") / 2, 110, Graphics.TOP | Graphics.LEFT);
                            g.drawString("\u6c34\u6d52\u6218\u7eaaII",
                                    88 - font.stringWidth("\u6c34\u6d52\u6218\u7eaaII") / 2, 125, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (rewardBoxActive > 0) {
                    int halfHeight = 30;
                    if (rewardItemCount > 1) {
                        // The box gains 7 pixels of half-height per extra item, from (count - 1) *
                        // 15 / 2.
                        halfHeight += (rewardItemCount - 1) * 15 / 2;
                    }
                    int textTop = 104 - halfHeight - 8;
                    g.setClip(88 - messageBoxSize * 8, 104 - halfHeight - 5 - 8, messageBoxSize * 16, halfHeight * 2 + 10 + 15);
                    g.setColor(15580548);
                    g.fillRect(88 - messageBoxSize * 8, 104 - halfHeight - 5 - 8, messageBoxSize * 16, halfHeight * 2 + 10 + 15);
                    g.setColor(0);
                    g.drawRect(88 - messageBoxSize * 8, 104 - halfHeight - 5 - 8, messageBoxSize * 16 - 1, halfHeight * 2 + 10 - 1 + 15);
                    g.setClip(88 - messageBoxSize * 8 + 2, 104 - halfHeight - 5 + 2 - 8, messageBoxSize * 16 - 4, halfHeight * 2 + 10 - 4 + 15);
                    g.setColor(8257791);
                    String expLine = "\u5f97\u5230\u7ecf\u9a8c " + battleRewards[0];
                    g.drawString(expLine, 88 - font.stringWidth(expLine) / 2, textTop, Graphics.TOP | Graphics.LEFT);
                    g.drawString("\u83b7\u5f97\u7269\u54c1", 88 - font.stringWidth("\u83b7\u5f97\u7269\u54c1") / 2,
                            textTop + 45, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    if (battleRewards[1] > 0) {
                        String levelLine = heroName(leveledHero) + "\u5347\u4e3a" + battleRewards[1] + "\u7ea7!";
                        g.drawString(levelLine, 88 - font.stringWidth(levelLine) / 2, textTop + 15, Graphics.TOP | Graphics.LEFT);
                        if (heroes[leveledHero].level == 3) {
                            String skillLine = "\u5b66\u5f97\u65b0\u6280\u80fd!";
                            g.drawString(skillLine, 88 - font.stringWidth(skillLine) / 2, textTop + 30,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (rewardItemCount > 0) {
                        for (int i = 0; i < rewardItemCount; i++) {
                            // Item codes 60 and up map to consumable names at 30 + (code - 60).
                            if (battleRewards[2 + i * 2] >= 60) {
                                g.drawString(itemNames[30 + battleRewards[2 + i * 2] - 60], 55, textTop + 60 + i * 15,
                                        Graphics.TOP | Graphics.LEFT);
                                g.drawString("X" + battleRewards[2 + i * 2 + 1], 100, textTop + 60 + i * 15 + 2,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        g.drawString("\u65e0", 88 - font.stringWidth("\u65e0") / 2, textTop + 60, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // The menu tabs are drawn after the map branch, and during fades too.
        if (screen == 101) {
            g.setClip(0, 0, 128, 128);
            g.setColor(6498320);
            g.fillRect(0, 0, 176, 208);
            if (menuTab == 0) {
                g.setColor(16762780);
                g.fillRect(1, 20, 126, 107);
                g.setColor(14054713);
                g.fillRect(3, 21, 41, 13);
                g.fillRect(3, 34, 122, 48);
                g.setColor(9191713);
                g.fillRect(45, 20, 82, 13);
                g.fillRect(1, 19, 126, 1);
                drawHeroCard(g, 3, 39, menuSelection);
                g.setColor(9191713);
                g.fillRect(45, 20, 80, 13);
                g.setColor(11887929);
                // Hero tabs are limited to partySize.
                for (int i = 0; i < Math.min(5, partySize); i++) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(11887929);
                    g.fillRect(45 + 15 * i, 21, 14, 12);
                    if (i == menuSelection) {
                        g.setColor(16762780);
                        g.fillRect(45 + 15 * i, 20, 14, 13);
                    }
                    g.setClip(45 + 15 * i + 1, 23, 12, 9);
                    g.drawImage(heroSprites[i * 12], 45 + 15 * i + 1, 23, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, 176, 208);
                drawOutlinedText(g, heroName(menuSelection), 23, 24, 0);
                for (int i = 0; i < 3; i++) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(546155);
                    g.drawRect(3 + 41 * i, 84, 39, 40);
                    g.setColor(6546398);
                    g.fillRect(4 + 41 * i, 85, 38, 39);
                    g.setColor(3784381);
                    g.fillRect(4 + 41 * i, 85, 24, 12);
                    drawDiamond(g, 14 + 41 * i, 113, 2208429);
                }
                // The first three living heroes fill the three boxes. shown stays -1 when none is
                // alive, which changes the soft-key label.
                int shown = -1;
                for (int hero = 0; hero < 5; hero++) {
                    if (heroes[hero].status == 1) {
                        shown++;
                        drawStat(g, 7 + 41 * shown, 87, hero, 0);
                        drawElementIcon(g, 30 + 41 * shown, 87, heroes[hero].classId);
                        drawHero(g, hero, 16 + 41 * shown, 98, 41);
                        if (shown >= 2) {
                            break;
                        }
                    }
                }
                drawTabs(g);
                if (subMenuOpen == 0) {
                    if (shown != -1) {
                        drawOutlinedText(g, "\u5f00\u59cb", 116 + frameCount % 2, 114 + frameCount % 2, 0);
                    } else {
                        drawOutlinedText(g, "\u9009\u62e9", 13 - frameCount % 2, 114 + frameCount % 2, 0);
                    }
                }
                g.setClip(0, 0, 176, 208);
                if (partySize > 1) {
                    drawButton(g, 999, 175, "\u6309\u201c7\u201d\u3001\u201c9\u201d\u952e\u5207\u6362\u89d2\u8272", 0);
                }
            } else if (menuTab == 1 || menuTab == 2) {
                g.setColor(14054713);
                g.fillRect(1, 18, 126, 109);
                g.setColor(6498320);
                g.fillRect(1, 87, 126, 1);
                g.setColor(16762780);
                g.fillRect(18, 19, 108, 68);
                drawTabs(g);
                for (int i = 0; i < Math.min(5, partySize); i++) {
                    g.setClip(0, 0, 176, 208);
                    if (i == menuSelection) {
                        g.setColor(16762780);
                        g.fillRect(2, 21 + 13 * i - 2, 16, 13);
                    }
                    g.setClip(6, 21 + 13 * i, 12, 9);
                    // The selected hero's tab blinks unless an item is being chosen.
                    if (i != menuSelection || frameCount % 2 != 0 || equipSelecting != 0) {
                        g.drawImage(heroSprites[i * 12], 6, 21 + 13 * i, Graphics.TOP | Graphics.LEFT);
                    }
                }
                drawHeroCard(g, 3, 89, menuSelection);
                for (int i = 0; i < 4; i++) {
                    // Four rows are visible from listScroll. Weapons come from the selected hero's
                    // category, and armour from slots 50-54.
                    int slot = listScroll + menuSelection * 10 + i;
                    if (menuTab == 2) {
                        slot = listScroll + 50 + i;
                    }
                    g.setClip(0, 0, 176, 208);
                    if (equipSelecting == 1 && itemCursor - listScroll == i) {
                        g.setColor(0);
                        g.drawRect(20, 21 + i * 16 - 1, 92, 16);
                        g.setColor(16766909);
                    } else {
                        g.setColor(14050593);
                    }
                    g.fillRect(21, 21 + i * 16, 17, 15);
                    g.fillRect(39, 21 + i * 16, 42, 15);
                    g.fillRect(82, 21 + i * 16, 30, 15);
                    if (equipment[slot].owner == menuSelection) {
                        if (menuTab == 1) {
                            drawElementIcon(g, 24, 21 + i * 16 + 2, menuSelection);
                        } else {
                            drawElementIcon(g, 24, 21 + i * 16 + 2, 5);
                        }
                    } else {
                        drawDash(g, 24, 21 + i * 16 + 6);
                    }
                    if (equipment[slot].category != -1) {
                        if (menuTab == 1) {
                            drawOutlinedText(g, itemNames[equipment[slot].category * 5 + equipment[slot].index], 60, 23 + i * 16, 0);
                        } else {
                            drawOutlinedText(g, itemNames[25 + equipment[slot].index], 60, 23 + i * 16, 0);
                        }
                        g.setColor(14591611);
                        for (int j = 0; j < 3; j++) {
                            g.fillRect(84 + 9 * j, 25 + i * 16, 8, 8);
                        }
                        for (int j = 0; j < equipment[slot].level; j++) {
                            drawStone(g, 84 + 9 * j, 25 + i * 16, equipment[slot].element);
                        }
                    } else {
                        drawDash(g, 49, 21 + i * 16 + 6);
                        drawDash(g, 63, 21 + i * 16 + 6);
                    }
                    // Armour held by another hero is shaded.
                    if (menuTab == 2 && equipment[slot].owner != menuSelection && equipment[slot].owner != -1) {
                        g.setClip(21, 21 + i * 16, 92, 16);
                        for (int j = 0; j < 3; j++) {
                            g.drawImage(shadeImage, 21 + j * 32, 21 + i * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                g.setClip(0, 0, 176, 208);
                g.setColor(14050593);
                g.fillRect(117, 29, 5, 48);
                int thumbX = 117;
                int thumbY = 29;
                // The scroll thumb moves 4 pixels per row scrolled.
                if (listScroll > 0) {
                    thumbY += listScroll * 4;
                }
                g.setColor(15198183);
                g.fillRect(thumbX, thumbY, 5, 24);
                g.setColor(0);
                g.drawRect(thumbX - 1, thumbY - 1, 6, 25);
                g.setClip(116, 21, 7, 6);
                g.drawImage(arrowImage, 116, 21, Graphics.TOP | Graphics.LEFT);
                g.setClip(116, 79, 7, 6);
                g.drawImage(arrowImage, 116, 74, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 208);
                if (equipSelecting == 0 && partySize > 1) {
                    drawButton(g, 999, 175, "\u6309\u4e0a\u4e0b\u952e\u5207\u6362\u89d2\u8272", 0);
                }
            } else if (menuTab == 4) {
                g.setColor(14054713);
                g.fillRect(1, 18, 126, 109);
                g.setColor(16762780);
                g.fillRect(2, 19, 123, 25);
                int[] stoneColors = new int[5];
                stoneColors[0] = 16749122;
                stoneColors[1] = 5422616;
                stoneColors[2] = 3253949;
                stoneColors[3] = 16722960;
                stoneColors[4] = 15681957;
                for (int i = 0; i < 6; i++) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(15198183);
                    g.fillRect(11 + i * 18, 21, 15, 21);
                    if (i > 0) {
                        g.setColor(stoneColors[i - 1]);
                        g.fillRect(11 + i * 18, 33, 15, 9);
                        drawStone(g, 15 + i * 18, 23, i - 1);
                        drawNumber(g, stones[i - 1], 16 + i * 18, 34);
                    } else {
                        drawOutlinedText(g, "\u514b", 19, 25, 0);
                    }
                    // Unselected columns are shaded. Column 0 is the overview and columns 1-5 are
                    // the stone elements 0-4.
                    if (menuSelection != i) {
                        g.setClip(11 + i * 18, 21, 15, 21);
                        g.drawImage(shadeImage, 11 + i * 18, 21, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (menuSelection != 0) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(16766909);
                    g.fillRect(18, 46, 107, 81);
                    for (int i = 0; i < 5; i++) {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(14050593);
                        if (equipSelecting == 1 && itemCursor - listScroll == i) {
                            g.setColor(0);
                            g.drawRect(19, 46 + i * 16, 92, 16);
                            g.setColor(16766909);
                        }
                        g.fillRect(20, 47 + i * 16, 42, 15);
                        g.fillRect(65, 47 + i * 16, 14, 15);
                        g.fillRect(81, 47 + i * 16, 14, 15);
                        g.fillRect(97, 47 + i * 16, 14, 15);
                        // Lists the items of category stoneSelection, 0-5, to socket with the
                        // chosen stone.
                        int slot = listScroll + stoneSelection * 10 + i;
                        if (equipment[slot].category != -1) {
                            drawOutlinedText(g, itemNames[equipment[slot].category * 5 + equipment[slot].index], 41, 49 + i * 16, 0);
                            g.setColor(14591611);
                            for (int j = 0; j < equipment[slot].level; j++) {
                                drawStone(g, 68 + 16 * j, 51 + i * 16, equipment[slot].element);
                            }
                        } else {
                            drawDash(g, 30, 47 + i * 16 + 6);
                            drawDash(g, 44, 47 + i * 16 + 6);
                        }
                    }
                    g.setClip(0, 0, 176, 208);
                    g.setColor(14050593);
                    g.fillRect(117, 55, 5, 63);
                    int thumbX = 117;
                    int thumbY = 55;
                    if (listScroll > 0) {
                        thumbY += listScroll * 6;
                    }
                    g.setColor(15198183);
                    g.fillRect(thumbX, thumbY, 5, 33);
                    g.setColor(0);
                    g.drawRect(thumbX - 1, thumbY - 1, 6, 34);
                    g.setClip(116, 47, 7, 6);
                    g.drawImage(arrowImage, 116, 47, Graphics.TOP | Graphics.LEFT);
                    g.setClip(116, 120, 7, 6);
                    g.drawImage(arrowImage, 116, 115, Graphics.TOP | Graphics.LEFT);
                    for (int i = 0; i < 6; i++) {
                        if (stoneSelection == i) {
                            g.setClip(0, 0, 176, 208);
                            g.setColor(16766909);
                            g.fillRect(2, 48 + i * 13 - 2, 16, 14);
                        }
                        // Same icon cells as drawElementIcon: category 0 uses cell 1, category 5
                        // cell 2, and the others i + 4.
                        int icon = i + 4;
                        if (i == 0) {
                            icon = 1;
                        } else if (i == 5) {
                            icon = 2;
                        }
                        g.setClip(5, 48 + i * 13, 10, 10);
                        if (i != stoneSelection || frameCount % 2 != 0 || equipSelecting != 0) {
                            g.drawImage(elementIcons, 5 - icon * 10, 48 + i * 13, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    // The overview draws the five stone buttons with the lines and arrowheads that
                    // join them.
                    drawStoneButton(g, 49, 51, 0, "\u91d1", stoneColors[0]);
                    drawStoneButton(g, 16, 74, 1, "\u6728", stoneColors[1]);
                    drawStoneButton(g, 22, 104, 2, "\u6c34", stoneColors[2]);
                    drawStoneButton(g, 76, 104, 3, "\u706b", stoneColors[3]);
                    drawStoneButton(g, 82, 74, 4, "\u571f", stoneColors[4]);
                    g.setClip(0, 0, 176, 208);
                    g.setColor(16766909);
                    g.drawLine(63, 68, 45, 80);
                    g.drawLine(63, 68, 81, 80);
                    g.drawLine(63, 68, 63, 88);
                    g.drawLine(45, 80, 63, 88);
                    g.drawLine(81, 80, 63, 88);
                    g.drawLine(50, 104, 63, 88);
                    g.drawLine(76, 104, 63, 88);
                    g.drawLine(45, 80, 50, 104);
                    g.drawLine(76, 104, 50, 104);
                    g.drawLine(76, 104, 81, 80);
                    g.fillRect(29, 59, 20, 2);
                    g.fillRect(29, 59, 2, 14);
                    g.fillRect(29, 91, 2, 12);
                    g.fillRect(51, 112, 24, 2);
                    g.fillRect(95, 92, 2, 12);
                    g.fillRect(95, 59, 2, 15);
                    g.fillRect(79, 59, 18, 2);
                    g.fillRect(26, 69, 8, 1);
                    g.fillRect(27, 70, 6, 1);
                    g.fillRect(28, 71, 4, 1);
                    g.fillRect(26, 99, 8, 1);
                    g.fillRect(27, 100, 6, 1);
                    g.fillRect(28, 101, 4, 1);
                    g.fillRect(71, 109, 1, 8);
                    g.fillRect(72, 110, 1, 6);
                    g.fillRect(73, 111, 1, 4);
                    g.fillRect(92, 95, 8, 1);
                    g.fillRect(93, 94, 6, 1);
                    g.fillRect(94, 93, 4, 1);
                    g.fillRect(82, 56, 1, 8);
                    g.fillRect(81, 57, 1, 6);
                    g.fillRect(80, 58, 1, 4);
                }
                drawTabs(g);
                g.setClip(0, 0, 176, 208);
                drawButton(g, 999, 175, "\u6309\u201c7\u201d\u3001\u201c9\u201d\u952e\u5207\u6362\u4e94\u8272\u77f3", 0);
            } else if (menuTab == 3) {
                g.setColor(16762780);
                g.fillRect(1, 18, 126, 109);
                drawOutlinedText(g, "\u7269\u54c1", 23, 21, 0);
                drawOutlinedText(g, "\u6570\u91cf", 65, 21, 0);
                drawOutlinedText(g, "\u5c5e\u6027", 104, 21, 0);
                int listTop = 37;
                if (subMenuOpen == 0) {
                    listTop = 42;
                }
                for (int i = 0; i < 5; i++) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(14050593);
                    if (subMenuOpen == 1 && itemCursor == i) {
                        g.setColor(0);
                        g.drawRect(4, listTop + i * 16 - 1, 119, 16);
                        g.setColor(16766909);
                    }
                    g.fillRect(5, listTop + i * 16, 43, 15);
                    g.fillRect(50, listTop + i * 16, 31, 15);
                    g.fillRect(83, listTop + i * 16, 40, 15);
                    // Consumable names 30-34, with counts from slots 60-64.
                    drawOutlinedText(g, itemNames[30 + i], 26, listTop + i * 16 + 2, 0);
                    drawNumber(g, equipment[60 + i].level, 61, listTop + 5 + i * 16);
                    int iconY = listTop + 5 + i * 16;
                    int iconOffset = 35;
                    if (i == 4) {
                        iconY -= 5;
                    }
                    if (i == 2 || i == 3) {
                        iconOffset = 42;
                    }
                    g.setClip(92, iconY, 7, 7);
                    g.drawImage(statIcons, 92 - iconOffset, iconY, Graphics.TOP | Graphics.LEFT);
                    // The effect amount is 100 for items 0 and 2, 200 for items 1 and 3, and 300
                    // for item 4, which shows a second row.
                    int amount = 200;
                    if (i != 0 && i != 2) {
                        if (i == 4) {
                            amount = 300;
                        }
                    } else {
                        amount = 100;
                    }
                    drawDigit(g, 11, 100, iconY);
                    drawNumber(g, amount, 110, iconY);
                    if (i == 4) {
                        iconY += 8;
                        drawDigit(g, 11, 100, iconY);
                        drawNumber(g, amount, 110, iconY);
                        g.setClip(92, iconY, 7, 7);
                        g.drawImage(statIcons, 50, iconY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(92, 47, 7, 7);
                g.drawImage(statIcons, 57, listTop + 5, Graphics.TOP | Graphics.LEFT);
                g.setClip(92, 63, 7, 7);
                g.drawImage(statIcons, 57, listTop + 21, Graphics.TOP | Graphics.LEFT);
                g.setClip(92, 63, 7, 7);
                g.drawImage(statIcons, 57, listTop + 41, Graphics.TOP | Graphics.LEFT);
                drawTabs(g);
            }
            if (subMenuOpen == 1) {
                if (menuTab == 3 && selectedHero != -1) {
                    drawOutlinedText(g, "\u4f7f\u7528", 13 - frameCount % 2, 114 + frameCount % 2 + 80, 0);
                }
                drawOutlinedText(g, "\u8fd4\u56de", 116 + frameCount % 2 + 48 - 2, 114 + frameCount % 2 + 80, 0);
            }
        }
        if (fadeMode != 0) {
            drawFade(g);
        }
        // The question is chosen by confirmType, and entries 4 to 7 are empty. The arrow and
        // button styles follow confirmChoice, as in the sound settings.
        if (confirmDialog > 0) {
            String[] questions = {"\u662f\u5426\u5f3a\u5316", "\u662f\u5426\u88c5\u5907", "\u89e3\u9664\u88c5\u5907",
                    "\u662f\u5426\u8bfb\u53d6", "", "", "", "", "\u662f\u5426\u4f7f\u7528", "\u8fdb\u5165\u6218\u573a",
                    "\u9000\u51fa\u6218\u573a\u56de\u5230\u83dc\u5355", "\u56de\u5408\u7ed3\u675f",
                    "\u662f\u5426\u5b58\u76d8", "\u662f\u5426\u8986\u76d6",
                    "\u6e38\u620f\u5931\u8d25!\u91cd\u65b0\u6311\u6218\u672c\u5173",
                    "\u53d1\u73b0\u5b9d\u7bb1\uff0c\u6253\u5f00"};
            g.setClip(0, 0, 176, 208);
            drawButton(g, 999, 80, questions[confirmType] + "?", 0);
            int bounce;
            if (frameCount % 6 < 4) {
                bounce = frameCount % 6;
            } else {
                bounce = 6 - frameCount % 6;
            }
            int arrowX = 4 + bounce + 24;
            if (confirmChoice == 1) {
                arrowX += 52;
            }
            g.drawImage(arrowLeftImage, arrowX, 114, Graphics.TOP | Graphics.LEFT);
            int[] styles = new int[2];
            styles[confirmChoice] = 1;
            drawButton(g, 46, 110, "\u662f", styles[0]);
            drawButton(g, 98, 110, "\u5426", styles[1]);
        }
        if (debugLog == 1) {
            System.out.println("paintend");
        }
    }

    protected void show() {
        display.setCurrent(this);
        repaint();
    }

    /**
     * Raw key codes are checked before the game-action mapping, so one press can set both sets of
     * flags. The -5 code sets fireHeld to 1, and a FIRE game action then sets it to 8.
     */
    public void keyPressed(int keyCode) {
        anyKeyPressed = 1;
        if (keyCode == -6) {
            leftSoftPressed = 1;
        } else if (keyCode == -5) {
            firePressed = 1;
            fireHeld = 1;
        } else if (keyCode == -7) {
            rightSoftPressed = 1;
            rightSoftHeld = 1;
            activeSkill = -1;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                upPressed = 1;
                upHeld = 8;
                break;
            case LEFT:
                leftPressed = 1;
                leftHeld = 8;
                break;
            case RIGHT:
                rightPressed = 1;
                rightHeld = 8;
                break;
            case DOWN:
                downPressed = 1;
                downHeld = 8;
                break;
            case FIRE:
                firePressed = 1;
                fireHeld = 8;
                break;
            default:
                break;
        }
        // Only positive codes are matched against the number keys.
        if (keyCode > 0) {
            switch (keyCode) {
                case KEY_NUM0:
                    key0Pressed = 1;
                    key0Held = 1;
                    break;
                case KEY_NUM7:
                    key7Pressed = 1;
                    key7Held = 1;
                    break;
                case KEY_NUM9:
                    key9Pressed = 1;
                    key9Held = 1;
                    break;
                default:
                    break;
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Release clears only the held fields. The pressed fields wait for resetKeys.
        if (keyCode == -7) {
            rightSoftHeld = 0;
        } else if (keyCode == -5) {
            fireHeld = 0;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                upHeld = 0;
                break;
            case LEFT:
                leftHeld = 0;
                break;
            case RIGHT:
                rightHeld = 0;
                break;
            case DOWN:
                downHeld = 0;
                break;
            case FIRE:
                fireHeld = 0;
                break;
            default:
                break;
        }
        if (keyCode > 0) {
            switch (keyCode) {
                case KEY_NUM0:
                    key0Held = 0;
                    break;
                case KEY_NUM7:
                    key7Held = 0;
                    break;
                case KEY_NUM9:
                    key9Held = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears every one-shot pressed flag while leaving the held ones, so a key still down keeps
     * its held state.
     */
    public void resetKeys() {
        leftSoftPressed = 0;
        extraKeyPressed = 0;
        rightSoftPressed = 0;
        anyKeyPressed = 0;
        upPressed = 0;
        downPressed = 0;
        rightPressed = 0;
        leftPressed = 0;
        firePressed = 0;
        starPressed = 0;
        poundPressed = 0;
        key7Pressed = 0;
        key9Pressed = 0;
        key0Pressed = 0;
        otherKeyPressed = 0;
        numberKeyPressed = 0;
    }

    public void showNotify() {
        // Clears one-shot flags when the canvas is shown again, so presses made while it was
        // hidden do not act.
        resetKeys();
    }

    public void hideNotify() {
        // When music is playing, it is stopped and the flag turned off, so it stays off after the
        // canvas returns.
        if (MusicPlayer.enabled) {
            MusicPlayer.enabled = false;
            gameLoop.sound.stopAll();
        }
    }
}
