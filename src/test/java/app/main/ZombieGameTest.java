/*
 * Plays the game end to end inside a headless MicroEmulator, working only through the canvas the
 * MIDlet shows. startGame launches the MIDlet once, waits for the canvas to finish loading and
 * keeps a deep copy of its screen rules. newGame puts that one shared canvas back to a fresh state
 * before each test. Tests press keys on the canvas and use reflection (get, set, field) to read or
 * plant its private fields by name. waitFor polls for anything the game loop does asynchronously,
 * and awaitTicks counts loop ticks; because state is shared and the exit test ends the MIDlet, the
 * fixed name order matters.
 */
package app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as MicroEmulator runs it: the host starts MainMidlet once, and the tests press
 * keys on the canvas it shows. Named by the job in JOBS.md they check; exit ends the MIDlet, so
 * it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZombieGameTest {

    /**
     * MENU and INVENTORY are the raw soft-key codes -6 and -7 that the full-screen canvas
     * receives, not Canvas constants.
     */
    private static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
        DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5, MENU = -6, INVENTORY = -7;
    /**
     * Set once in startGame and shared by every test, so each test relies on newGame to undo what
     * earlier tests changed.
     */
    private static ZombieCanvas game;
    /**
     * Snapshot of screenRules taken right after loading, so newGame can restore the rule flags
     * that tests change in place.
     */
    private static int[][][] initialRules;

    @BeforeClass
    public static void startGame() throws Exception {
        // Runs a 176 by 208 device with an in-memory record store, loading MainMidlet through the
        // system class loader so the MainMidlet statics read below are the ones the host sets.
        Headless.main(new String[] {"--resizableDevice", "176", "208", "--rms", "memory",
            "--appclassloader", "system", "app.main.MainMidlet"});
        // Headless.main can return before the canvas exists, so this polls until MainMidlet
        // publishes it.
        waitFor("the canvas", () -> MainMidlet.mainScreen != null);
        game = MainMidlet.mainScreen;
        waitFor("the images and screen 1", () -> (Integer) get("loadStage") == 2);
        int[][][] rules = (int[][][]) get("screenRules");
        // Each innermost int[] is cloned because a shallow copy would share the rows the game
        // mutates, leaving nothing to restore.
        initialRules = new int[rules.length][][];
        for (int j = 0; j < rules.length; j++) {
            initialRules[j] = new int[rules[j].length][];
            for (int k = 0; k < rules[j].length; k++) {
                initialRules[j][k] = rules[j][k].clone();
            }
        }
    }

    /** A fresh game: screen 1, no items, no overlay, rules as at start and no saves. */
    @Before
    public void newGame() throws Exception {
        // Releases every arrow key so one left held by a failed test cannot keep moving the
        // cursor.
        for (int key : new int[] {UP, LEFT, RIGHT, DOWN}) {
            game.keyReleased(key);
        }
        for (String overlay : new String[] {"menuOpen", "inventoryOpen", "saveMenuOpen", "loadMenuOpen"}) {
            set(overlay, false);
        }
        // Copies the snapshot back into the canvas's own arrays rather than replacing them, so the
        // canvas keeps the references it holds.
        int[][][] rules = (int[][][]) get("screenRules");
        for (int j = 0; j < rules.length; j++) {
            for (int k = 0; k < rules[j].length; k++) {
                System.arraycopy(initialRules[j][k], 0, rules[j][k], 0, rules[j][k].length);
            }
        }
        // listRecordStores can return null when no store exists, hence the null check in the loop.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // Called last, after the rules and overlays are restored.
        game.resetGame();
    }

    @Test
    public void job01StartLoadsEveryImageAndShowsScreen1() {
        for (String image : new String[] {"background", "messageImage", "menuImage", "inventoryImage",
            "loadGameImage", "saveGameImage"}) {
            assertNotNull(image, get(image));
        }
        for (String images : new String[] {"itemImages", "cursorImages"}) {
            for (Image image : (Image[]) get(images)) {
                assertNotNull(images, image);
            }
        }
        assertEquals(1, get("currentScreen"));
        assertEquals(85, get("cursorX"));
        assertEquals(100, get("cursorY"));
    }

    @Test
    public void job02HeldArrowMovesCursorUntilReleasedAndKeepsItOnScreen() {
        // Holds RIGHT until the cursor is at least two 7-pixel steps past its start of 85.
        game.keyPressed(RIGHT);
        waitFor("the cursor to move right", () -> (Integer) get("cursorX") >= 85 + 14);
        game.keyReleased(RIGHT);
        // Two ticks let any step already under way finish; three more without change show the
        // release stopped movement.
        awaitTicks(2);
        int stopped = (Integer) get("cursorX");
        awaitTicks(3);
        assertEquals(stopped, get("cursorX"));
        // Movement comes only in 7-pixel steps from 85, for example 85, 92, 99.
        assertEquals(0, (stopped - 85) % 7);

        game.keyPressed(LEFT);
        // Holds past the edge: 85 minus eleven steps of 7 is 8, and the extra ticks show the
        // cursor does not step on to 1.
        waitFor("the cursor at the left edge", () -> (Integer) get("cursorX") < 12);
        awaitTicks(3);
        game.keyReleased(LEFT);
        assertEquals(8, get("cursorX"));

        // The bottom-left corner of screen 1 is a hotspot, shown by cursor frame 1.
        put(20, 190);
        waitFor("the hotspot's cursor frame", () -> (Integer) get("cursorFrame") == 1);
    }

    @Test
    public void job03FireOnBottomLeftCornerOfScreen1WalksToScreen2() {
        put(20, 190);
        press(FIRE);
        assertEquals(2, get("currentScreen"));
        assertEquals(85, get("cursorX"));
    }

    @Test
    public void job04MessageShowsUntilNextFire() {
        game.showScreen(6);
        put(35, 90);
        // One FIRE acts on the hotspot and shows message 1; the next FIRE only dismisses it.
        press(FIRE);
        assertEquals(1, get("messageIndex"));
        press(FIRE);
        assertEquals(-1, get("messageIndex"));
        assertEquals(6, get("currentScreen"));
    }

    @Test
    public void job05ItemIsPickedUpOnlyOnce() {
        game.showScreen(15);
        put(150, 95);
        press(FIRE);
        assertEquals(5, get("messageIndex"));
        assertTrue(owned()[15]);
        // Dismiss, then fire on the same spot again: the repeat shows message 6 and not the pickup
        // message 5.
        press(FIRE);
        press(FIRE);
        assertEquals(6, get("messageIndex"));
        press(FIRE);

        game.showScreen(27);
        put(150, 190);
        press(FIRE);
        assertEquals("a pickup of item -1 only shows its message", 16, get("messageIndex"));
        press(FIRE);
        press(FIRE);
        assertEquals(6, get("messageIndex"));
    }

    @Test
    public void job06InventoryStepsThroughOwnedItemsAndFireTakesOne() {
        press(INVENTORY);
        assertTrue((Boolean) get("inventoryOpen"));
        assertEquals(-1, get("hoveredItem"));
        press(FIRE);
        assertEquals(-1, get("heldItem"));

        // Items are granted by writing straight into the canvas's inventory array; opening the
        // inventory hovers the lowest owned item, 1.
        owned()[1] = true;
        owned()[12] = true;
        press(INVENTORY);
        assertEquals(1, get("hoveredItem"));
        game.keyPressed(DOWN);
        waitFor("the next owned item", () -> (Integer) get("hoveredItem") == 12);
        game.keyReleased(DOWN);
        // The held key may step again before it is released, so the hovered item can be either
        // owned item.
        int hovered = (Integer) get("hoveredItem");
        assertTrue(hovered == 1 || hovered == 12);
        press(FIRE);
        assertFalse((Boolean) get("inventoryOpen"));
        assertEquals(hovered, get("heldItem"));
    }

    @Test
    public void job07HeldItemsCombineGiveAndRemoveThenGoBack() {
        game.showScreen(11);
        put(140, 150);
        set("heldItem", 7);
        press(FIRE);
        assertEquals(9, get("messageIndex"));
        assertTrue(owned()[6]);
        assertEquals(-1, get("heldItem"));
        // After the combine, heldItem is -1, so this fire is refused with message 8.
        press(FIRE);
        press(FIRE);
        assertEquals("a combine without the needed item is refused", 8, get("messageIndex"));
        press(FIRE);

        game.showScreen(34);
        put(85, 100);
        // This hotspot both gives item 10 and walks to screen 22, with no item held.
        press(FIRE);
        assertTrue(owned()[10]);
        assertEquals(22, get("currentScreen"));

        game.showScreen(36);
        put(95, 150);
        press(FIRE);
        assertEquals(22, get("messageIndex"));
        assertTrue(owned()[14]);
        // The give also switches screen 36's background name to 36_2.
        assertEquals("36_2", ((String[]) get("screenNames"))[36]);
        press(FIRE);
        press(FIRE);
        assertEquals(6, get("messageIndex"));
    }

    @Test
    public void job07PushItemRefusesWithoutItsItemAndRemembersOnceOpened() {
        game.showScreen(33);
        put(150, 190);
        press(FIRE);
        assertEquals(7, get("messageIndex"));
        press(FIRE);
        set("heldItem", 0);
        press(FIRE);
        assertEquals(33, get("currentScreen"));
        press(FIRE);
        set("heldItem", 15);
        press(FIRE);
        assertEquals(25, get("currentScreen"));
        // On a return visit, firing with nothing held still leads to screen 25.
        game.showScreen(33);
        put(150, 190);
        press(FIRE);
        assertEquals(25, get("currentScreen"));
    }

    @Test
    public void job07BoatNeedsTheKeyAndTheMendedHose() {
        game.showScreen(16);
        put(85, 100);
        press(FIRE);
        assertEquals(23, get("messageIndex"));
        press(FIRE);
        set("heldItem", 1);
        press(FIRE);
        assertEquals("the hose is not mended yet", 10, get("messageIndex"));
        press(FIRE);

        // The corner hotspot is the mending spot, which needs item 12 held.
        put(150, 190);
        press(FIRE);
        assertEquals("mending needs the scotch", 10, get("messageIndex"));
        press(FIRE);
        set("heldItem", 12);
        press(FIRE);
        assertEquals(11, get("messageIndex"));
        assertEquals("16_2", ((String[]) get("screenNames"))[16]);
        press(FIRE);
        set("heldItem", 12);
        press(FIRE);
        assertEquals("a done SWITCH_MODE rule acts no more", -1, get("messageIndex"));
        assertEquals("16_2", ((String[]) get("screenNames"))[16]);

        // Once the hose is mended, item 1 held on the centre spot leads to screen 39.
        put(85, 100);
        set("heldItem", 1);
        press(FIRE);
        assertEquals(39, get("currentScreen"));
    }

    @Test
    public void job08MenuOpensAtTopEdgeOffersAboutAndInventoryAndClosesBelow() {
        // Holding UP until the cursor reaches the top edge opens the menu.
        game.keyPressed(UP);
        waitFor("the menu at the top edge", () -> (Boolean) get("menuOpen"));
        game.keyReleased(UP);
        // Menu row at y 5: x 160 shows message 27, x 120 opens the inventory.
        put(160, 5);
        press(FIRE);
        assertEquals(27, get("messageIndex"));
        game.keyPressed(DOWN);
        waitFor("the menu to close below it", () -> !(Boolean) get("menuOpen"));
        game.keyReleased(DOWN);
        press(FIRE);
        assertEquals(-1, get("messageIndex"));

        press(MENU);
        assertTrue((Boolean) get("menuOpen"));
        put(120, 5);
        press(FIRE);
        assertFalse((Boolean) get("menuOpen"));
        assertTrue((Boolean) get("inventoryOpen"));
    }

    @Test
    public void job09SaveWritesScreenAndItemsIntoANewSlot() throws Exception {
        owned()[12] = true;
        game.showScreen(15);
        openSaveList(true);
        assertArrayEquals(new String[] {"New save"}, (String[]) get("saveSlotLabels"));
        pickRow(0);
        assertEquals(25, get("messageIndex"));
        // Slot 0 is the store zombiedb0, with the save in record 1: byte 0 holds the screen and
        // byte 1 + i holds item i as 1 or 0.
        RecordStore store = RecordStore.openRecordStore("zombiedb0", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(15, saved[0]);
        assertEquals(1, saved[1 + 12]);
        assertEquals(0, saved[1 + 1]);
    }

    @Test
    public void job09SaveListOffersNewSaveOnlyBelowEightSlotsAndLoadListOnlyUsedOnes() throws Exception {
        for (int slot = 0; slot < 8; slot++) {
            openSaveList(true);
            assertEquals(slot + 1, ((String[]) get("saveSlotLabels")).length);
            assertEquals("New save", ((String[]) get("saveSlotLabels"))[slot]);
            pickRow(slot);
            // Dismisses the save message before the next save list opens.
            press(FIRE);
        }
        openSaveList(true);
        String[] labels = (String[]) get("saveSlotLabels");
        assertEquals(8, labels.length);
        assertEquals("Save 8", labels[7]);
        press(FIRE);
        openSaveList(false);
        assertEquals(8, ((String[]) get("saveSlotLabels")).length);
        RecordStore.deleteRecordStore("zombiedb8"); // the lists leave the first empty store closed
    }

    @Test
    public void job10LoadRestoresScreenItemsRuleFlagsAndChangedBackground() {
        // Builds a save holding the mended state of screen 16, which sets rules[16][2][7] and the
        // 16_2 background, plus item 1.
        game.showScreen(16);
        put(150, 190);
        set("heldItem", 12);
        press(FIRE);
        press(FIRE);
        owned()[1] = true;
        openSaveList(true);
        pickRow(0);
        press(FIRE);

        game.resetGame();
        int[][][] rules = (int[][][]) get("screenRules");
        // Zeroing the flag after the reset means the check below passes only if loading restores
        // it.
        rules[16][2][7] = 0;
        openSaveList(false);
        assertArrayEquals(new String[] {"Save 1"}, (String[]) get("saveSlotLabels"));
        pickRow(0);
        assertEquals(26, get("messageIndex"));
        assertEquals(16, get("currentScreen"));
        assertTrue(owned()[1]);
        assertEquals(1, rules[16][2][7]);
        assertEquals("16_2", ((String[]) get("screenNames"))[16]);
    }

    @Test
    public void job11ExitEndsTheMidlet() {
        // Kept before exiting so the wait can see the host swap this MIDlet out.
        MainMidlet midlet = MainMidlet.instance;
        press(MENU);
        put(10, 5);
        press(FIRE);
        waitFor("the host to end the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    private static void openSaveList(boolean save) {
        // On the menu row at y 5, x 50 is Save and x 85 is Load.
        press(MENU);
        put(save ? 50 : 85, 5);
        press(FIRE);
        assertTrue((Boolean) get(save ? "saveMenuOpen" : "loadMenuOpen"));
    }

    private static void pickRow(int row) {
        // List rows are 15 pixels apart from y 50, so row 3 is at y 95.
        put(50, 50 + row * 15);
        press(FIRE);
    }

    private static void press(int key) {
        // Releasing at once leaves no key held, so no cursor movement carries into later steps.
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /**
     * Places the cursor directly instead of walking it there with arrow keys.
     */
    private static void put(int x, int y) {
        set("cursorX", x);
        set("cursorY", y);
    }

    private static boolean[] owned() {
        // The canvas's own array, indexed by item number, so writes through it grant or remove
        // items.
        return (boolean[]) get("inventory");
    }

    /** Waits for count ticks of the game's loop, each seen as a fresh hotspot frame. */
    private static void awaitTicks(int count) {
        for (int i = 0; i < count; i++) {
            set("cursorFrame", 7);
            waitFor("a tick of the game loop", () -> (Integer) get("cursorFrame") != 7);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Each wait fails the test after 20 seconds, checking every 5 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion failure, so the test stops instead of waiting
                // on.
                throw new AssertionError(e);
            }
        }
    }

    private static Object get(String name) {
        try {
            // Reads the private field from the one shared canvas, boxing primitives, which is why
            // callers cast to Integer or Boolean.
            return field(name).get(game);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            // getDeclaredField finds only fields declared on ZombieCanvas itself, not inherited
            // ones, and the lookup repeats on every call.
            Field field = ZombieCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
