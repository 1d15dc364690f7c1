/*
 * Runs a point-and-click adventure on a full-screen canvas where a background thread loads images
 * and then, every 50 ms, moves the cursor and repaints. Key presses set direction flags that
 * updateFrame reads each tick, and FIRE goes to activateHotspot. Each screen owns a list of rules
 * in screenRules, and each rule ties a rectangle in hotspots to a cursor frame and an action. The
 * actions switch screens, show messages from messages, change the inventory array or swap the
 * background through screenNames. Overlays for message, menu, inventory and the save and load
 * lists share one cursor and are checked in a fixed order. Saving writes the current screen, the
 * inventory and the whole flattened screenRules table, because rules carry done flags that change
 * at runtime.
 */
package app.main;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ZombieCanvas extends FullCanvas implements Runnable {

    /**
     * Read once in the constructor and never refreshed, so every layout computation assumes the
     * size never changes.
     */
    public int screenWidth;
    public int screenHeight;
    private Thread gameThread;

    /**
     * Rule kinds stored in element 0 of each screenRules entry; kinds 7 and 9 appear in the table
     * and in activateHotspot only as plain numbers.
     */
    private final int flagNONE = 0;
    private final int flagSWITCH_SCREEN = 1;
    private final int flagMESSAGE = 2;
    private final int flagPICKUP_ITEM = 3;
    private final int flagPUSH_ITEM = 4;
    private final int flagCOMBINE_ITEM = 5;
    private final int flagSWITCH_MODE = 6;
    private final int flagREMOVE_ITEM = 8;
    /**
     * Shared length of itemNames, inventory and itemImages, and the modulus used when cycling the
     * inventory cursor.
     */
    private final int itemCount = 16;


    /**
     * Stays 0 until resetGame sets it to 1, and run only updates and repaints while it is 1.
     */
    private int gameState = 0;
    private int loopCounter = 0;
    /**
     * Set by keyPressed and cleared by keyReleased, so a held key moves the cursor 7 pixels on
     * every 50 ms tick.
     */
    private boolean up = false;
    private boolean down = false;
    private boolean left = false;
    private boolean right = false;
    private Random random = new Random();
    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Current screen picture, loaded by showScreen and replaced when a SWITCH_MODE or REMOVE rule
     * appends a suffix to the screen name.
     */
    private Image background = null;
    private Image messageImage;
    private Image menuImage;
    private Image inventoryImage;
    private Image loadGameImage;
    private Image saveGameImage;
    private Image[] itemImages;
    private Image logoImage = null;
    /**
     * Eight cursor frames chosen by cursorFrame; frame 0's size is also used for the cursor's
     * movement bounds and for inventory cursor placement.
     */
    private Image[] cursorImages = new Image[8];
    /**
     * Indexes both screenRules and screenNames, and is saved as a single byte.
     */
    private int currentScreen = 0;
    private int cursorX;
    private int cursorY;
    private int cursorFrame = 0;
    /**
     * 0 draws nothing, 1 shows the logo, and 2 means images and game state are ready; keyPressed
     * ignores input below 2.
     */
    private int loadStage = 0;
    /**
     * Rectangles as {left, top, right, bottom}, tested inclusively on both ends; element 1 of a
     * rule picks one by index. For example, index 4 is {136, 168, 176, 208}, and a cursor at (150,
     * 190) is inside it.
     */
    private final int hotspots[][] = {
        {0, 0, 40, 40}, //левый верхний угол
        {40, 0, 136, 40}, //верхняя стена
        {136, 0, 176, 40}, //правый верхний угол
        {136, 40, 176, 168}, //правая стена
        {136, 168, 176, 208}, //правый нижний угол
        {40, 168, 136, 208}, //нижняя стена
        {0, 168, 40, 208}, //левый нижний угол
        {0, 40, 40, 168}, //левая стена
        //особые хотспоты

        {50, 50, 126, 158},
        {123, 133, 159, 174},
        {93, 40, 144, 73},
        {6, 91, 80, 120},
        {27, 83, 50, 103},
        {126, 108, 172, 130},
        {0, 130, 40, 170},
        {10, 110, 60, 130},
        {130, 90, 170, 140},
        {104, 56, 160, 155},
        {60, 140, 145, 170},
        {74, 176, 97, 208},
        {86, 90, 101, 140},
        {17, 56, 68, 160},
        {96, 110, 142, 152},
        {114, 48, 176, 83},
        {11, 96, 45, 120},
        {80, 143, 111, 168},
    };
    /**
     * Indexed the same way as inventory and itemImages, so index 1 is the item that the kind 9
     * lock checks for.
     */
    private final String[] itemNames = {"Gun", "Boat key", "Key", "Key", "Key", "Bottle", "Rope", "Hook", "Gavel", "Coin", "Newspaper", "Belt", "Scotch", "Ring", "Flask", "Fomka"};
    /**
     * Each entry is a list of lines drawn centred in the message box; messageIndex picks the
     * entry. Entries 6, 25, 26 and 27 are chosen directly by the code rather than by rules.
     */
    private final String messages[][] = {
        {"Lendvil"}, //0
        {"Road sign..."}, //1
        {"Old car.", "Should I drive it?"}, //2
        {"A lot of garbage"}, //3
        {"The boat.", "Is it the exit", "from this crazy world?"}, //4

        {"There is a fomka", "in the box!"}, //5
        {"Nothing special more..."}, //6
        {"Any ideas to break it?..."}, //7
        {"Need something", "to open it..."}, //8

        {"WOW!", "There is a map of the sea", "in the dustbin."}, //9
        {"The hose with holes.", "Need to stop up the holes."}, //10
        {"The hose now is ok."}, //11

        {"What a strange scents..."}, //12
        {"Broken lamp..."}, //13
        {"A map of the sea..."}, //14
        {"www.gamesoft.example"}, //15
        {"The matches.."}, //16
        {"Oh, finally..", "A key for the boat!"}, //17

        {"Hook...", "May I need it?"}, //18
        {"Skotch..", "What for?"}, //19
        {"How to break it ?.."}, //20
        {"Ring."}, //21
        {"Flask!", "Wanted to drink long time ago..."}, //22
        {"Nead a key...", "Really need a key now..."}, //23
        {"Gavel..."}, //24

        {"Game saved"}, //25
        {"Game loaded"}, //26
        {"Zombie 3", "Find the keys and leave", "crazy town on the boat", "(C)2003 Gamesoft"}//27

    };
    /**
     * One flag per item; paint shows only owned items in the grid, and the inventory cursor skips
     * unowned slots.
     */
    private boolean inventory[] = new boolean[itemCount];
    /**
     * -1 means no message; while a message is shown the next FIRE only clears it.
     */
    private int messageIndex = -1;
    private final int downKey = 5;
    private final int upKey = 1;
    private final int leftKey = 7;
    private final int rightKey = 3;
    //атомарные комманды
    private final int noneAction = 0;
    private final int ctrlAction = 2;
    private final int selectAction = 6;
    private final int backAction = 4;
    private final int zoomAction = 8;
//сложные комманды 

    private final int mapAction = 3;
    private final int openAction = 1;
    private final int hideAction = 4;
    private final int saveAction = 5;
    private final int loadAction = 6;
    private final int helpAction = 7;
    /**
     * Indexed by screen, with 41 entries to match screenNames. Each rule is {kind, hotspot index,
     * cursor frame, ...}. SWITCH_SCREEN and MESSAGE add [3] as the target screen or message.
     * PICKUP_ITEM adds message, item (-1 for none) and a done flag. PUSH_ITEM adds required item,
     * refusal message, target screen and a done flag. COMBINE_ITEM adds required item, refusal
     * message, item given and a success message. SWITCH_MODE adds required item, refusal message,
     * name suffix, a message and a done flag. REMOVE_ITEM adds message, item, done flag and name
     * suffix. Kind 7 adds item and target screen.
     */
    private final int screenRules[][][] = {
        {{}},
        //screen 1
        {{flagNONE, 4, 1}, {flagSWITCH_SCREEN, 6, 1, 2}, {flagNONE, 5, 1}},
        //screen 2
        {{flagSWITCH_SCREEN, 4, 1, 1}, {flagSWITCH_SCREEN, 7, 6, 5}},
        //screen 3
        {{}},
        //screen 4
        {{}},
        //screen 5
        {{flagSWITCH_SCREEN, 8, 4, 6}, {flagMESSAGE, 11, 3, 0}},
        //screen 6
        {{flagMESSAGE, 12, 3, 1}, {flagMESSAGE, 13, 3, 2}, {flagSWITCH_SCREEN, 8, 4, 11}, {flagSWITCH_SCREEN, 4, 7, 9}, {flagSWITCH_SCREEN, 5, 5, 5}, {flagSWITCH_SCREEN, 3, 7, 31}}, //screen 7
        {{}},
        //screen 8
        {{flagSWITCH_SCREEN, 5, 5, 12}, {flagSWITCH_SCREEN, 3, 7, 20}, {flagSWITCH_SCREEN, 8, 4, 22}},
        //  screen 9
        {{flagSWITCH_SCREEN, 5, 5, 6}, {flagSWITCH_SCREEN, 8, 4, 20}, {flagSWITCH_SCREEN, 7, 6, 11}, {flagSWITCH_SCREEN, 3, 7, 35}},
        // screen 10
        {{}},
        // screen 11
        {{flagCOMBINE_ITEM, 9, 3, 7, 8, 6, 9}, {flagSWITCH_SCREEN, 5, 5, 6}, {flagSWITCH_SCREEN, 4, 5, 9}, {flagSWITCH_SCREEN, 3, 7, 27}, {flagSWITCH_SCREEN, 8, 4, 12}},
        // screen 12
        {{flagSWITCH_SCREEN, 5, 5, 11}, {flagSWITCH_SCREEN, 7, 6, 17}, {flagMESSAGE, 14, 3, 3}, {flagSWITCH_SCREEN, 2, 4, 33}, {flagSWITCH_SCREEN, 3, 7, 8}, {flagSWITCH_SCREEN, 8, 4, 13}},
        // screen 13
        {{flagSWITCH_SCREEN, 5, 5, 12}, {flagSWITCH_SCREEN, 3, 7, 15}},
        // screen 14
        {{}},
        // screen 15
        {{flagSWITCH_SCREEN, 5, 5, 13}, {flagMESSAGE, 15, 3, 4}, {flagPICKUP_ITEM, 16, 3, 5, 15, 0}, {flagSWITCH_SCREEN, 8, 4, 16}},
        //screen 16
        {{flagSWITCH_SCREEN, 6, 5, 15}, {9, 8, 1}, {flagSWITCH_MODE, 4, 3, 12, 10, 2, 11, 0}},
        //screen 17
        {{flagSWITCH_SCREEN, 3, 7, 12}, {flagSWITCH_SCREEN, 5, 5, 11}, {flagSWITCH_SCREEN, 8, 4, 19}},
        //screen 18
        {{}},
        //screen 19
        {{flagSWITCH_SCREEN, 7, 6, 17}, {flagPICKUP_ITEM, 17, 3, 24, 8, 0}},
        //screen 20
        {{flagMESSAGE, 18, 3, 12}, {flagSWITCH_SCREEN, 5, 5, 9}, {flagSWITCH_SCREEN, 7, 6, 8}},
        //screen 21
        {{}},
        //screen 22
        {{flagSWITCH_SCREEN, 3, 7, 8}, {flagMESSAGE, 19, 3, 13}, {flagPICKUP_ITEM, 20, 3, 14, 6, 0}, {flagSWITCH_SCREEN, 4, 3, 34}},
        //screen 23
        {{}},
        //screen 24
        {{}},
        //screen 25
        {{flagSWITCH_SCREEN, 21, 4, 28}, {flagSWITCH_SCREEN, 7, 6, 33}},
        //screen 26
        {{}},
        //screen 27
        {{flagSWITCH_SCREEN, 3, 7, 11}, {flagSWITCH_SCREEN, 7, 6, 36}, {flagMESSAGE, 8, 3, 15}, {flagPICKUP_ITEM, 4, 3, 16, -1, 0}},
        //screen 28
        {{flagSWITCH_SCREEN, 3, 7, 25}, {flagPICKUP_ITEM, 22, 3, 17, 1, 0}},
        //screen 29
        {{}},
        //screen 30
        {{}},
        //screen 31
        {{flagSWITCH_SCREEN, 5, 5, 6}, {flagPICKUP_ITEM, 23, 3, 18, 7, 0}},
        //screen 32
        {{}},
        //screen 33
        {{flagNONE, 0, 3}, {flagSWITCH_SCREEN, 5, 5, 12}, {flagPUSH_ITEM, 4, 1, 15, 7, 25, 0}},
        //screen 34
        {{flagSWITCH_SCREEN, 5, 5, 22}, {7, 8, 1, 10, 22}},
        //screen 35
        {{flagSWITCH_SCREEN, 6, 5, 9}, {flagPICKUP_ITEM, 10, 3, 19, 12, 0}, {flagCOMBINE_ITEM, 24, 3, 8, 20, 13, 21}},
        //screen 36
        {{flagSWITCH_SCREEN, 5, 5, 27}, {flagREMOVE_ITEM, 25, 3, 22, 14, 0, 2}},
        //screen 37
        {},
        //screen 38
        {},
        //screen 39
        {},
        {{0, 0, 0}}};
    private boolean menuOpen = false;
    private boolean inventoryOpen = false;
    /**
     * Item attached to the cursor after choosing it in the inventory; activateHotspot resets it to
     * -1 after any press on the scene, so an item is offered to one hotspot only.
     */
    private int heldItem = -1;
    private int hoveredItem = -1;
    /**
     * Image name part per screen, for example "05" or "16", later extended by "_2"; filled by
     * resetGame.
     */
    private String screenNames[] = new String[41];
    /**
     * Built by refreshSaveSlots and read by paint and activateHotspot, so it must be rebuilt
     * before either list opens.
     */
    private String[] saveSlotLabels;
    private final String saveStoreName = "zombiedb";
    /**
     * Caps the list so "New save" is offered only while fewer than 8 slots are in use.
     */
    private final int maxSaveSlots = 8;
    /**
     * listMargin and listTop place the save and load rows; paint and activateHotspot must use the
     * same 15-pixel row pitch and the same 2-pixel offset.
     */
    private final int listMargin = 30;
    private final int listTop = 50;
    private final int lastItemIndex = 15;
    private int saveCount = 0;
    private boolean loadMenuOpen = false;
    private boolean saveMenuOpen = false;

    /** Creates a new instance of ZombieCanvas */
    public ZombieCanvas() {
        super();
        // Sizes are read before the thread starts, because run and paint depend on them.
        screenWidth = getWidth();
        screenHeight = getHeight();
        System.out.println("g1");
        System.out.println("g2");
        // Starting here means loading begins at once, and paint draws nothing until run advances
        // loadStage.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clears the inventory, the held item and the message, rebuilds the zero-padded screen names
     * and enters screen 1. The done flags inside screenRules are left as they are.
     */
    public void resetGame() {
        for (int i = 0; i < itemCount; i++) {
            inventory[i] = false;
        }
        for (int i = 0; i < screenNames.length; i++) {
            if (i < 10) {
                screenNames[i] = "0" + Integer.toString(i);
            } else {
                screenNames[i] = Integer.toString(i);
            }
        }
        heldItem = -1;
        messageIndex = -1;
        showScreen(1);
        gameState = 1;
    }

    /**
     * Puts the inventory cursor on the first owned item in a 4-column grid of 32x25 cells starting
     * at (20, 30). For example, item 6 sits in column 2, row 1, so its cell is at (84, 55). With
     * nothing owned, hoveredItem stays -1 and the cursor is not moved.
     */
    public void openInventory() {
        hoveredItem = -1;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == true) {
                hoveredItem = i;
                cursorY = 30 + hoveredItem / 4 * 25 + cursorImages[0].getHeight() / 2;
                cursorX = 20 + hoveredItem % 4 * 32 + cursorImages[0].getWidth() / 2;
                break;
            }
        }
        cursorFrame = 0;
        inventoryOpen = true;
    }

    /**
     * Slot n is stored in its own record store named saveStoreName plus n, holding one record. The
     * record is laid out as byte 0 for the screen, bytes 1 to 16 for the inventory and then every
     * int of screenRules in table order from byte 17. Loading walks the in-memory table to know
     * how many bytes belong to each rule, so it only works while the table shape matches the one
     * that was saved.
     */
    private void transferSave(boolean save, int slot) {
        if (save) {
            try {
                // Deleting first leaves exactly one record in the store; a missing store only
                // raises an exception, which is ignored.
                RecordStore.deleteRecordStore(saveStoreName + Integer.toString(slot));
            } catch (Exception x) {
            }
            RecordStore r = null;
            try {
                r = RecordStore.openRecordStore(saveStoreName + Integer.toString(slot), true);
                byte record[] = new byte[1000];
                record[0] = (byte) currentScreen;
                for (int i = 0; i < itemCount; i++) {
                    record[i + 1] = (byte) (inventory[i] ? 1 : 0);
                }
                int i = 17;
                for (int j = 0; j < screenRules.length; j++) {
                    for (int k = 0; k < screenRules[j].length; k++) {
                        for (int l = 0; l < screenRules[j][k].length; l++) {
                            // Each value is cast to a byte; the table holds values from -1 to 40,
                            // so they survive the round trip as signed bytes.
                            record[i++] = (byte) screenRules[j][k][l];
                        }
                    }
                }
                r.addRecord(record, 0, i);
                r.closeRecordStore();
                r = null;
                // The "Game saved" message is set only when every step above succeeded.
                messageIndex = 25;
            } catch (Exception x) {
                System.out.println(x);
                try {
                    r.closeRecordStore();
                } catch (Exception e) {
                }
            }
        } else {
            try {
                // Opening with create set to true means an unused slot yields an empty store, and
                // the state is left unchanged in that case.
                RecordStore r = RecordStore.openRecordStore(saveStoreName + Integer.toString(slot), true);
                if (r.getNumRecords() > 0) {

                    byte record[] = r.enumerateRecords(null, null, false).nextRecord();
                    currentScreen = record[0];
                    for (int i = 0; i < itemCount; i++) {
                        inventory[i] = record[i + 1] == 1;
                    }
                    int i = 17;
                    for (int j = 0; j < screenRules.length; j++) {
                        for (int k = 0; k < screenRules[j].length; k++) {
                            for (int l = 0; l < screenRules[j][k].length; l++) {
                                screenRules[j][k][l] = record[i++];
                            }
                            // A SWITCH_MODE rule whose done flag [7] is set had its background
                            // renamed, so the screen name is rebuilt with "_2". Without this the
                            // old picture would be shown after loading.
                            if (screenRules[j][k].length > 0 && screenRules[j][k][0] == flagSWITCH_MODE) {
                                if (screenRules[j][k][7] == 0) {
                                    // Uses the plain number with no leading zero; the screens
                                    // holding such rules in this table (16 and 36) are both above
                                    // 9.
                                    screenNames[j] = Integer.toString(j);
                                } else {
                                    screenNames[j] = Integer.toString(j) + "_" + "2";
                                }
                            }
                            if (screenRules[j][k].length > 0 && screenRules[j][k][0] == flagREMOVE_ITEM) {
                                if (screenRules[j][k][5] == 0) {
                                    screenNames[j] = Integer.toString(j);
                                } else {
                                    screenNames[j] = Integer.toString(j) + "_" + "2";
                                }
                            }
                        }
                    }
                    record = null;
                }
                r.closeRecordStore();
                r = null;
            } catch (Exception x) {
                System.out.println(x);
            }
            // Runs even when the slot was empty or reading failed, so the current screen is
            // reloaded and "Game loaded" is shown either way.
            showScreen(currentScreen);
            messageIndex = 26;
        }
    }

    /**
     * Counts slots from 0 upward until it reaches the first store with no records, which gives the
     * number of saves. With 2 saves the save list becomes "Save 1", "Save 2", "New save", and
     * choosing row 2 writes slot 2. The load list gets no "New save" row.
     */
    private void refreshSaveSlots(boolean save) {
        saveCount = 0;
        try {
            // The loop stops at the first empty slot, so a gap hides every later slot.
            while (true) {
                RecordStore r = RecordStore.openRecordStore(saveStoreName + Integer.toString(saveCount), true);
                if (r.getNumRecords() > 0) {
                    saveCount++;
                } else {
                    r.closeRecordStore();
                    break;
                }
                r.closeRecordStore();
                r = null;
            }
        } catch (Exception x) {
            System.out.println(x);
        }
        if (saveCount < maxSaveSlots && save) {
            saveSlotLabels = new String[saveCount + 1];
        } else {
            saveSlotLabels = new String[saveCount];
        }
        for (int i = 0; i < saveSlotLabels.length; i++) {
            if (i < saveCount) {
                saveSlotLabels[i] = "Save " + Integer.toString(i + 1);
            } else {
                saveSlotLabels[i] = "New save";
            }

        }
        if (save) {
            saveMenuOpen = true;
        } else {
            loadMenuOpen = true;
        }
    }

    /**
     * Shows the logo for 500 ms, loads every overlay, item and cursor image, resets the game and
     * then runs the tick loop forever. A failed image load is printed and loading continues, so
     * some images may stay null.
     */
    public void run() {
        try {
            logoImage = Image.createImage("/img/logo.png");
            // Setting loadStage to 1 before repaint is what makes paint draw the logo.
            loadStage = 1;
            repaint();
            Thread.sleep(500);
            logoImage = null;
        } catch (Exception e) {
        }
        try {
            messageImage = Image.createImage("/img/message.png");
            inventoryImage = Image.createImage("/img/inventory.png");
            loadGameImage = Image.createImage("/img/loadgame.png");
            saveGameImage = Image.createImage("/img/savegame.png");
            menuImage = Image.createImage("/img/menu.png");
            itemImages = new Image[itemCount];
            for (int i = 0; i < itemCount; i++) {
                itemImages[i] = Image.createImage("/img/items/i" + (i + 1) + ".png");
            }

            for (int i = 0; i < 8; i++) {
                cursorImages[i] = Image.createImage("/img/cursors/c" + (i + 1) + ".png");

            }
        } catch (Exception e) {
            System.out.println(e);
        }
        resetGame();
        // Set only after resetGame, so key presses cannot reach the game before the first screen
        // and the names exist.
        loadStage = 2;
        System.out.println("9");

        while (true) {
            try {
                if (gameState == 1) {
                    updateFrame();
                    this.repaint();
                    this.serviceRepaints();
                }

                // Sleeps 50 ms per tick, which sets the cursor speed to 7 pixels per 50 ms;
                // exceptions in a tick are printed and the loop continues.
                Thread.sleep(50);
            } catch (Exception x) {
                System.out.println(x);
            }
        }
    }

    /**
     * Returns a value below range for most inputs; a range of 0 makes % throw ArithmeticException.
     */
    public int randomInt(int range) {
        return Math.abs(random.nextInt()) % range;
    }

    public void paint(Graphics g) {
        // Parses as loadStage 0, or loadStage 1 with the logo already released, and draws nothing
        // in either case.
        if (loadStage == 0 || loadStage == 1 && logoImage == null) {
            return;
        }
        if (loadStage == 1 && logoImage != null) {
            g.drawImage(logoImage, 0, 0, 0);
            return;
        }

        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }

        // Overlays are exclusive in this order: message, menu, inventory, then the save or load
        // list. The cursor is drawn over whichever one is showing.
        if (messageIndex != -1) {
            g.drawImage(messageImage, (screenWidth - messageImage.getWidth()) / 2,
                    (screenHeight - messageImage.getHeight()) / 2, 0);
            g.setFont(textFont);
            g.setColor(0x000000);
            for (int i = 0; i < messages[messageIndex].length; i++) {
                // Centres the block of lines vertically; with 3 lines of height h the first line's
                // top is at (screenHeight - 3h) / 2.
                g.drawString(messages[messageIndex][i],
                        (screenWidth - textFont.stringWidth(messages[messageIndex][i])) / 2,
                        (screenHeight - messages[messageIndex].length * textFont.getHeight()) / 2
                        + i * textFont.getHeight(), Graphics.TOP);
            }
        } else if (menuOpen) {
            g.drawImage(menuImage, 0, 0, 0);
        } else if (inventoryOpen) {
            g.drawImage(inventoryImage, 0, 0, 0);

            for (int i = 0; i < itemCount; i++) {
                if (inventory[i] == true) {
                    g.drawImage(itemImages[i], 20 + i % 4 * 32, 30 + i / 4 * 25, 0);
                }
                // The hovered cell gets a green frame, and the item name is centred in a bar at y
                // 180.
                if (i == hoveredItem) {

                    g.setColor(0x80ff80);
                    g.drawRect(20 + i % 4 * 32, 30 + i / 4 * 25, 32, 25);
                    g.setColor(0xfffce9);
                    g.fillRect(10, 180, 156, 10);
                    g.setColor(0x000000);
                    g.drawRect(10, 180, 156, 10);
                    g.setFont(textFont);
                    g.drawString(itemNames[i], (screenWidth - textFont.stringWidth(itemNames[i])) / 2, 185 - textFont.getHeight() / 2, Graphics.TOP);

                }
            }
        } else if (loadMenuOpen || saveMenuOpen) {
            if (loadMenuOpen) {
                g.drawImage(loadGameImage, 0, 0, 0);
            }
            if (saveMenuOpen) {
                g.drawImage(saveGameImage, 0, 0, 0);
            }
            g.setFont(textFont);
            for (int i = 0; i < saveSlotLabels.length; i++) {
                // Row i covers y from listTop + 15i - 2 up to, but not including, the next row; a
                // cursor in that band and inside the side margins highlights the row.
                if (listMargin <= cursorX && cursorX <= screenWidth - listMargin && listTop + i * 15 - 2 <= cursorY && cursorY < listTop + (i + 1) * 15 - 2){
                    g.setColor(0x008000); 
                    g.fillRect(listMargin, listTop+i*15-2, screenWidth-2*listMargin, 15);
                    g.setColor(0xffffff); 
                }else{
                    g.setColor(0);
                }
                g.drawString(saveSlotLabels[i], listMargin, listTop + i * 15, Graphics.TOP);
            }
        }


        // The cursor image is centred on the cursor point, while a held item's image is drawn with
        // its top-left corner there.
        if (heldItem == -1) {
            g.drawImage(cursorImages[cursorFrame], cursorX - cursorImages[cursorFrame].getWidth() / 2,
                    cursorY - cursorImages[cursorFrame].getHeight() / 2, 0);
        } else {
            g.drawImage(itemImages[heldItem], cursorX, cursorY, 0);
        }
    }

    protected void keyPressed(int keyCode) {
        if (loadStage < 2) {
            return;
        }

        // Key code -6 opens the menu with the cursor moved to the top edge, where activateHotspot
        // reads the menu columns; code -7 opens the inventory.
        if (keyCode == -6) {//main menu
            cursorY = cursorImages[0].getHeight() / 2;
            menuOpen = true;
            return;
        } else if (keyCode == -7) {//inventory
            openInventory();
            return;
        }

        int action = -1;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // Number keys 2, 4, 6, 8 and 5 override whatever getGameAction returned, so both the
        // keypad and the direction keys steer.
        if (keyCode == KEY_NUM2) {
            action = Canvas.UP;
        }
        if (keyCode == KEY_NUM4) {
            action = Canvas.LEFT;
        }
        if (keyCode == KEY_NUM6) {
            action = Canvas.RIGHT;
        }
        if (keyCode == KEY_NUM8) {
            action = Canvas.DOWN;
        }
        if (keyCode == KEY_NUM5) {
            action = Canvas.FIRE;
        }


        // FIRE acts once on press and keeps no flag.
        switch (action) {
            case Canvas.UP:
                up = true;
                break;
            case Canvas.LEFT:
                left = true;
                break;
            case Canvas.RIGHT:
                right = true;
                break;
            case Canvas.DOWN:
                down = true;
                break;
            case Canvas.FIRE:
                activateHotspot();
                break;
            default:
                break;
        }
    }

    /**
     * Maps keys exactly as keyPressed does, so each release clears the flag its press set.
     */
    protected void keyReleased(int keyCode) {
        int action = -1;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode == KEY_NUM2) {
            action = Canvas.UP;
        }
        if (keyCode == KEY_NUM4) {
            action = Canvas.LEFT;
        }
        if (keyCode == KEY_NUM6) {
            action = Canvas.RIGHT;
        }
        if (keyCode == KEY_NUM8) {
            action = Canvas.DOWN;
        }
        if (keyCode == KEY_NUM5) {
            action = Canvas.FIRE;
        }
        switch (action) {
            case Canvas.UP:
                up = false;
                break;
            case Canvas.LEFT:
                left = false;
                break;
            case Canvas.RIGHT:
                right = false;
                break;
            case Canvas.DOWN:
                down = false;
                break;
            default:
                break;
        }

    }

    /**
     * Loads "/img/screens/d" plus the screen name, then centres the cursor rounded down to a
     * multiple of 5; a 176-pixel width gives x = 85. If the image fails to load, the screen index
     * still changes but the background and cursor stay as they were.
     */
    public void showScreen(int screen) {
        currentScreen = screen;
        try {
            background = Image.createImage("/img/screens/d" + screenNames[screen] + ".png");
            cursorX = screenWidth / 2 / 5 * 5;
            cursorY = screenHeight / 2 / 5 * 5;
        } catch (Exception x) {
            System.out.println(x);
        }
    }

    public void updateFrame() {

        // While the inventory is open, a held direction steps hoveredItem to the previous or next
        // owned item, wrapping round. For example, with items 0 and 9 owned, pressing up on 0
        // walks 15, 14 and so on down to 9. The loop ends because the starting item is owned.
        if (inventoryOpen) {
            if (hoveredItem != -1) {
                if (up || left) {
                    do {
                        hoveredItem = (hoveredItem + itemCount - 1) % itemCount;
                    } while (inventory[hoveredItem] == false);
                    cursorY = 30 + hoveredItem / 4 * 25 + cursorImages[0].getHeight() / 2;
                    cursorX = 20 + hoveredItem % 4 * 32 + cursorImages[0].getWidth() / 2;

                } else if (down || right) {
                    do {
                        hoveredItem = (hoveredItem + 1) % itemCount;
                    } while (inventory[hoveredItem] == false);
                    cursorY = 30 + hoveredItem / 4 * 25 + cursorImages[0].getHeight() / 2;
                    cursorX = 20 + hoveredItem % 4 * 32 + cursorImages[0].getWidth() / 2;
                }
            }
            return;
        }
        if (up) {
            // Stops 7 pixels short of the top; pushing further opens the menu unless another list
            // is open.
            if (cursorY - 7 >= cursorImages[0].getHeight() / 2) {
                cursorY -= 7;
            } else {//выгрузка меню, когда мышка касается верхней границы
                if (!inventoryOpen && !saveMenuOpen && !loadMenuOpen) {
                    menuOpen = true;
                }

            }
        }
        if (left) {
            if (cursorX - 7 >= cursorImages[0].getWidth() / 2) {
                cursorX -= 7;
            }
        }
        if (right) {
            // Checks the bound before adding 7, so the cursor can pass the bound by up to 6
            // pixels.
            if (cursorX < screenWidth - cursorImages[0].getWidth() / 2) {
                cursorX += 7;
            }
        }
        if (down) {
            if (cursorY < screenHeight - cursorImages[0].getHeight() / 2) {
                cursorY += 7;
            }
        }


        //проверка меню на зактытие
        if (menuOpen && cursorY > menuImage.getHeight()) {
            menuOpen = false;
        }


        // Hover frames are only chosen on the bare scene with nothing held; otherwise the last
        // frame is kept.
        if (messageIndex != -1 || menuOpen == true || inventoryOpen == true || saveMenuOpen || loadMenuOpen || heldItem != -1) {
            return;
        }
        int frame = 0;
        // The first rule whose hotspot contains the cursor picks the frame, and 0 is used when
        // none does.
        for (int i = 0; i < screenRules[currentScreen].length; i++) {
            if (hotspots[screenRules[currentScreen][i][1]][0] <= cursorX && cursorX <= hotspots[screenRules[currentScreen][i][1]][2] && hotspots[screenRules[currentScreen][i][1]][1] <= cursorY && cursorY <= hotspots[screenRules[currentScreen][i][1]][3]) {
                frame = screenRules[currentScreen][i][2];
                break;
            }
        }
        cursorFrame = frame;
    }

    /**
     * Acts on the top overlay first, then on the scene; on the scene it runs the first matching
     * rule whose condition holds.
     */
    public void activateHotspot() {
        if (menuOpen) {
            // The menu is split into five equal columns from the left: exit, save list, load list,
            // inventory and the help message. At width 176 the borders fall at 35, 70, 105 and
            // 140.
            if (cursorX >= screenWidth * 4 / 5) {
                messageIndex = 27;
            } else if (cursorX >= screenWidth * 3 / 5 && cursorX < screenWidth * 4 / 5) {
                menuOpen = false;
                openInventory();
            } else if (cursorX < screenWidth / 5) {
                MainMidlet.instance.exit();
            } else if (cursorX >= screenWidth / 5 && cursorX < screenWidth * 2 / 5) {
                menuOpen = false;
                refreshSaveSlots(true);
            } else if (cursorX >= screenWidth * 2 / 5 && cursorX < screenWidth * 3 / 5) {
                menuOpen = false;
                refreshSaveSlots(false);
            }
        } else if (inventoryOpen) {
            // Attaches the hovered item, which is -1 if nothing is owned.
            heldItem = hoveredItem;
            inventoryOpen = false;
        } else if (saveMenuOpen || loadMenuOpen) {
            int slot = -1;
            // This is the inverse of the row layout in paint: y 70 gives (70 - 48) / 15 = row 1.
            // Both lists close after one press.
            if (cursorX >= listMargin && cursorX <= screenWidth - listMargin && cursorY >= listTop - 2) {
                slot = (cursorY - listTop + 2) / 15;
            }
            if (slot != -1 && slot < saveSlotLabels.length) {
                transferSave(saveMenuOpen, slot);
            }
            saveMenuOpen = false;
            loadMenuOpen = false;

        } else {
            if (messageIndex == -1) {
                for (int i = 0; i < screenRules[currentScreen].length; i++) {
                    if (hotspots[screenRules[currentScreen][i][1]][0] <= cursorX && cursorX <= hotspots[screenRules[currentScreen][i][1]][2] && hotspots[screenRules[currentScreen][i][1]][1] <= cursorY && cursorY <= hotspots[screenRules[currentScreen][i][1]][3]) {
                        // A rule whose condition fails does not break the loop, so later rules on
                        // the same hotspot still get a chance; flagNONE rules never match any
                        // branch.
                        if (screenRules[currentScreen][i][0] == flagSWITCH_SCREEN && heldItem == -1) {
                            showScreen(screenRules[currentScreen][i][3]);
                            break;
                        } else if (screenRules[currentScreen][i][0] == flagMESSAGE && heldItem == -1) {
                            messageIndex = screenRules[currentScreen][i][3];
                            cursorFrame = 1;
                            break;
                        } else if (screenRules[currentScreen][i][0] == flagPICKUP_ITEM && heldItem == -1) {
                            // [5] is the done flag: the first press gives item [4] and shows
                            // message [3], and later presses show message 6.
                            if (screenRules[currentScreen][i][5] == 0) {//можно взять-поднять только один раз
                                messageIndex = screenRules[currentScreen][i][3];
                                cursorFrame = 1;
                                // Item -1 is none: the rule only shows its message, once.
                                if (screenRules[currentScreen][i][4] != -1) {
                                    inventory[screenRules[currentScreen][i][4]] = true;
                                }
                                screenRules[currentScreen][i][5] = 1;
                                break;
                            } else {//уже взял-поднял
                                messageIndex = 6;
                                cursorFrame = 1;
                                break;
                            }
                        } else if (screenRules[currentScreen][i][0] == flagPUSH_ITEM) {
                            // [6] records that the required item was used once, after which the
                            // passage opens with empty hands.
                            if (screenRules[currentScreen][i][6] == 1 || heldItem == screenRules[currentScreen][i][3]) {
                                screenRules[currentScreen][i][6] = 1;
                                showScreen(screenRules[currentScreen][i][5]);
                                break;
                            } else {
                                messageIndex = screenRules[currentScreen][i][4];
                                cursorFrame = 1;
                                break;
                            }
                        } else if (screenRules[currentScreen][i][0] == flagCOMBINE_ITEM) {
                            // This rule has no done flag, so holding the right item gives item [5]
                            // again on every press; the refusal leaves the cursor frame unchanged.
                            if (heldItem == screenRules[currentScreen][i][3]) {
                                inventory[screenRules[currentScreen][i][5]] = true;
                                messageIndex = screenRules[currentScreen][i][6];
                                cursorFrame = 1;
                                break;
                            } else {
                                messageIndex = screenRules[currentScreen][i][4];
                                break;
                            }

                        } else if (screenRules[currentScreen][i][0] == flagSWITCH_MODE && screenRules[currentScreen][i][7] == 0) {
                            if (heldItem == screenRules[currentScreen][i][3]) {
                                screenNames[currentScreen] += "_" + Integer.toString(screenRules[currentScreen][i][5]);
                                try {
                                    System.out.println(screenNames[currentScreen]);
                                    background = Image.createImage("/img/screens/d" + screenNames[currentScreen] + ".png");
                                } catch (Exception x) {
                                }
                                screenRules[currentScreen][i][7] = 1;
                                messageIndex = screenRules[currentScreen][i][6];
                                cursorFrame = 1;
                                break;
                            } else {
                                messageIndex = screenRules[currentScreen][i][4];
                                cursorFrame = 1;
                                break;
                            }

                        } else if (screenRules[currentScreen][i][0] == 9) {
                            // lock that needs the boat key and the third rule of this screen done
                            if (heldItem == 1) {
                                // On screen 16 rule 2 is the SWITCH_MODE rule, so the lock opens
                                // to screen 39, which has no rules, only after that change was
                                // made.
                                if (screenRules[currentScreen][2][7] == 1) {
                                    showScreen(39);
                                    break;
                                } else {
                                    messageIndex = 10;
                                    cursorFrame = 1;
                                    break;
                                }
                            } else {
                                messageIndex = 23;
                                cursorFrame = 1;
                                break;
                            }
                        } else if (screenRules[currentScreen][i][0] == 7) {
                            // gives an item and switches the screen
                            inventory[screenRules[currentScreen][i][3]] = true;
                            showScreen(screenRules[currentScreen][i][4]);
                            break;

                        } else if (screenRules[currentScreen][i][0] == flagREMOVE_ITEM) {
                            // Works only with empty hands; pressing it while holding an item lets
                            // the loop continue.
                            if (heldItem == -1) {
                                if (screenRules[currentScreen][i][5] == 0) {//можно взять-поднять только один раз
                                    // Appends suffix [6] to the screen name and reloads the
                                    // background before marking the rule done, so loading a save
                                    // rebuilds the same "_2" name.
                                    screenNames[currentScreen] += "_" + Integer.toString(screenRules[currentScreen][i][6]);
                                    try {
                                        background = Image.createImage("/img/screens/d" + screenNames[currentScreen] + ".png");
                                    } catch (Exception x) {
                                    }

                                    messageIndex = screenRules[currentScreen][i][3];
                                    cursorFrame = 1;
                                    inventory[screenRules[currentScreen][i][4]] = true;
                                    screenRules[currentScreen][i][5] = 1;
                                    break;
                                } else {//уже взял-поднял
                                    messageIndex = 6;
                                    cursorFrame = 1;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Runs after any scene press, whether or not a rule used the item.
                heldItem = -1;
            } else {
                messageIndex = -1;
            }
        }
    }
}
