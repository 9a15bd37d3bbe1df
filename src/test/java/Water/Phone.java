package Water;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, as the phone does, and presses its keys
 * between frames of the game loop.
 */
class Phone {
    /**
     * Raw key codes for the soft keys and select. Arrow keys go through getKeyCode instead.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    /**
     * Only one MIDlet runs at a time. Before a new one starts, the previous loop is stopped,
     * waiting at most 5 s.
     */
    static Phone last;

    Water_2 midlet;
    BattleCanvas game;

    Phone() throws Exception {
        if (last != null) {
            last.game.running = false;
            last.game.gameLoop.join(5000);
        }
        // A new JVM starts with the sound on; the flag is static.
        MusicPlayer.enabled = true;
        // The system class loader makes the emulator load the same Water classes the test sees, so
        // the cast and field reads work.
        Headless.main(new String[] {"--usesystemclassloader", "Water.Water_2"});
        midlet = (Water_2) MIDletBridge.getCurrentMIDlet();
        // The canvas is set on the display after startup, so poll until it appears.
        while (Display.getDisplay(midlet).getCurrent() == null) {
            Thread.sleep(5);
        }
        game = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
        last = this;
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Gives up after 30 s and reports the screen, phase, camera, boxes, prompt and stage to show
     * where play stalled.
     */
    void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on screen " + game.screen + ", phase "
                        + game.battlePhase + ", camera " + game.cameraMoving + ", boxes " + game.dialogueActive + game.messageBoxActive
                        + game.rewardBoxActive + ", prompt " + game.confirmDialog + ", stage " + game.stage);
            }
            Thread.sleep(5);
        }
    }

    void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Each count waits for frameCount to change once.
            final int frame = game.frameCount;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return game.frameCount != frame;
                }
            });
        }
    }

    /**
     * Presses and releases a key while the loop sleeps at the start of a frame, so that frame's
     * logic reads it, then lets two frames act on it.
     */
    void press(int keyCode) throws InterruptedException {
        // Waiting a frame first lets an earlier press finish. Then the key goes in while the loop
        // sleeps.
        frames(1);
        waitFor("the loop to sleep", new Condition() {
            public boolean holds() {
                return game.gameLoop.getState() == Thread.State.TIMED_WAITING;
            }
        });
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frames(2);
    }

    void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    int key(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    void up(int times) throws InterruptedException {
        press(key(Canvas.UP), times);
    }

    void down(int times) throws InterruptedException {
        press(key(Canvas.DOWN), times);
    }

    void left(int times) throws InterruptedException {
        press(key(Canvas.LEFT), times);
    }

    void right(int times) throws InterruptedException {
        press(key(Canvas.RIGHT), times);
    }

    void toMenu() throws InterruptedException {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return game.screen == 3 && game.fadeMode == 0;
            }
        });
    }

    /** Picks a main menu item, walking down from where the menu stands. */
    void menuItem(int item) throws InterruptedException {
        toMenu();
        // For example, at item 4 wanting item 1, (1 - 4 + 6) % 6 = 3 downs, wrapping past item 5.
        down((item - game.mainMenuIndex + 6) % 6);
        press(LEFT_SOFT);
    }

    void newGame() throws InterruptedException {
        menuItem(0);
        battle();
    }

    /** Saves a fresh campaign at a stage into slot 0 with the game's own code, as a player would have. */
    void saveAt(int stage) throws InterruptedException {
        toMenu();
        game.stage = stage;
        // storeSlot fills the in-memory slot and writeSaves puts both slots into the record store.
        game.storeSlot(0);
        game.writeSaves();
    }

    void continueFromSlot() throws InterruptedException {
        menuItem(1);
        // The second left soft key loads the highlighted slot, which starts as slot 0.
        press(LEFT_SOFT);
        battle();
    }

    /** Stage 1 with one enemy left on 2,7 at 1 HP: the hero walks up and strikes it down. */
    void winStageOne() throws InterruptedException {
        newGame();
        // Enemy 1 is taken out, so killing enemy 0 is the last kill and wins the stage.
        game.enemies[1].status = 0;
        game.enemies[0].hp = 1;
        walk(2, 6);
        command(0);
        cursorTo(2, 7);
        press(LEFT_SOFT);
        talk();
    }

    /** Waits for the battle screen, then reads every line and box until the player can act. */
    void battle() throws InterruptedException {
        waitFor("the battle", new Condition() {
            public boolean holds() {
                return game.screen == 4 && game.fadeMode == 0;
            }
        });
        talk();
    }

    void talk() throws InterruptedException {
        while (true) {
            waitFor("a line or box to read", new Condition() {
                public boolean holds() {
                    // Message and reward boxes are read only when their value is even. Odd values
                    // wait.
                    return game.cameraMoving == 0 && game.deathTimer == 0 && game.damageTimer == 0 && (game.dialogueActive > 0
                            || game.messageBoxActive % 2 == 0 && game.rewardBoxActive % 2 == 0);
                }
            });
            // With no line or box open, the player can act.
            if (game.dialogueActive == 0 && game.messageBoxActive == 0 && game.rewardBoxActive == 0) {
                return;
            }
            press(SELECT);
        }
    }

    /** Moves the battle cursor a step at a time: left and right step the row, up and down the column. */
    void cursorTo(int row, int column) throws InterruptedException {
        for (int step = 0; game.cursorRow != row || game.cursorColumn != column; step++) {
            // Forty steps is far more than any map crossing needs, so more means the cursor is
            // stuck.
            if (step > 40) {
                throw new AssertionError("the cursor stuck at " + game.cursorRow + "," + game.cursorColumn + " in phase " + game.battlePhase);
            }
            waitFor("the camera to stop", new Condition() {
                public boolean holds() {
                    return game.cameraMoving == 0 && game.damageTimer == 0 && game.flashTimer == 0;
                }
            });
            if (game.cursorRow != row) {
                press(key(game.cursorRow < row ? Canvas.RIGHT : Canvas.LEFT));
            } else {
                press(key(game.cursorColumn < column ? Canvas.DOWN : Canvas.UP));
            }
        }
    }

    void menuOpen() throws InterruptedException {
        waitFor("the command menu", new Condition() {
            public boolean holds() {
                return game.commandMenuOpen == 2 && game.popupOpen == 0;
            }
        });
    }

    /** Opens the menu under the cursor and runs one of its commands. */
    void command(int item) throws InterruptedException {
        // After a walk the menu is already open. Pressing again here would act on it instead of
        // opening it.
        if (game.commandMenuOpen == 0) {
            press(LEFT_SOFT);
        }
        menuOpen();
        down(item);
        press(LEFT_SOFT);
        waitFor("the menu to close", new Condition() {
            public boolean holds() {
                // popupOpen stays negative while the menu is closing.
                return game.popupOpen >= 0;
            }
        });
        // The frame that closed the menu runs the command after that; let it finish.
        frames(1);
    }

    /** Opens the hero's skill list and picks one of its skills. */
    void skill(int index) throws InterruptedException {
        // Command 2 opens the skill list as a second menu.
        command(2);
        menuOpen();
        down(index);
        press(LEFT_SOFT);
    }

    /** Walks the hero under the cursor to a cell; the after-move menu then opens. */
    void walk(int row, int column) throws InterruptedException {
        command(0);
        cursorTo(row, column);
        press(LEFT_SOFT);
        menuOpen();
    }

    /** Answers an open prompt: yes with the left soft key, no with the right one. */
    void answer(boolean yes) throws InterruptedException {
        waitFor("a prompt", new Condition() {
            public boolean holds() {
                return game.confirmDialog > 0;
            }
        });
        press(yes ? LEFT_SOFT : RIGHT_SOFT);
    }
}
