package Water;

import java.util.Random;

/**
 * Worker thread that runs one game frame per loop pass. It reads input flags from the canvas,
 * advances the state machines kept in BattleCanvas, then repaints. Nearly all game state lives in
 * `game`, and this class changes it directly.
 */
public class GameLoop extends Thread
{
	BattleCanvas game;
	Water_2 midlet;
	Random random;
	/**
	 * Target frame length in milliseconds used by sleepFrame.
	 */
	int speed = 100;
	long lastTick = 0;
	MusicPlayer sound = new MusicPlayer();
	
	public GameLoop(BattleCanvas game_, Water_2 midlet_)
	{
		game = game_;
		midlet = midlet_;
		random = new Random();
		lastTick = System.currentTimeMillis();
	}

	/**
	 * Sleeps for whatever is left of the current frame. With speed 100 and 30 ms already spent
	 * since lastTick, it sleeps 70 ms. If more than 100 ms has passed, it sleeps only 1 ms so a
	 * slow frame is not made slower.
	 */
	protected void sleepFrame ()
	{
		long time = System.currentTimeMillis ();
		int delay = speed;
		
		if ((time - lastTick) > speed)
			delay = 1;
		else
			delay = speed - (int)(time - lastTick);
		
		try
		{
			Thread.sleep(delay);
		}
		catch (Exception e)
		{
		}
		
		// lastTick takes the time after the sleep, so the next frame counts only its own work
		// toward its elapsed time.
		lastTick = System.currentTimeMillis();
	}
	
	/**
	 * Fixed sleep that ignores frame pacing. Resetting lastTick afterwards stops the next
	 * sleepFrame from treating this pause as an overrun frame.
	 */
	protected void sleep (int timeout)
	{
		try
		{
			Thread.sleep(timeout);
		}
		catch (Exception e)
		{
		}
		
		lastTick = System.currentTimeMillis();
	}

	// game procedure at transition to another part of the game
	public void stepState ()
	{
		// Screen change runs 3 -> 2 -> 1 -> 0. State 3 holds for 6 frames (fadeStep 0..5
		// before it exceeds 5), state 2 switches screens in a single frame, and state 1 holds
		// another 6 frames.
		if (game.fadeMode == 3)
		{
			game.fadeStep++;
			if (game.fadeStep > 5)
			{
				// Entering screen 88 skips states 2 and 1. The intro starts at once and the
				// transition ends there.
				if (game.nextScreen == 88)
				{
					game.screen = 88;
					game.fadeMode = 0;
					game.prepareResources ();
				}
				else
					game.fadeMode--;
				// Reset so the next timed state starts counting from 0 again.
				game.fadeStep = 0;
			}
		}
		else if (game.fadeMode == 2)
		{
			sleepFrame();
			game.fadeMode--;
			game.resetKeys();
			
			if (game.nextScreen == 0)
			{
				game.rotateMap();
			}
			else
			{
				// subMenuOpen is 0 only on a fresh entry to the battlefield. Checking it keeps
				// loadStage and the menu setup from running again when the transition returns to
				// screen 4 from a submenu.
				if (game.nextScreen == 4 && game.subMenuOpen == 0)
				{
					game.loadStage();
					game.startPlayerTurn();
					game.advanceDialogue(0);
					game.subMenuOpen = 1;
				}
				
				game.screen = game.nextScreen;
			}
		}
		else if (game.fadeMode == 1)
		{
			game.fadeStep++;
			if (game.fadeStep > 5)
			{
				game.fadeStep = 0;
				game.fadeMode--;
			}
		}

		// Any key pressed during a transition is dropped, so it cannot act on the screen that
		// appears next.
		game.resetKeys();
	}

	/**
	 * Loops until game.running is cleared, or returns early when the main menu quits the midlet.
	 */
	public void run ()
	{
		while (game.running)
		{
			// These counters count down once per frame but never drop below 1 here. A counter set
			// to 3 reads 2, then 1, and then stays 1 until resetKeys resets it. Code below reacts
			// only when a counter equals 1.
			if (game.upHeld > 0)
				game.upHeld = Math.max (1, --game.upHeld);
			if (game.leftHeld > 0)
				game.leftHeld = Math.max (1, --game.leftHeld);
			if (game.downHeld > 0)
				game.downHeld = Math.max (1, --game.downHeld);
			if (game.rightHeld > 0)
				game.rightHeld = Math.max (1, --game.rightHeld);

			if (game.debugLog == 1)
				System.out.println ("run" + game.screen + "pro" + game.battlePhase + "fit=" + game.fadeMode);

			game.frameCount++;
			// Wraps back to 0 so the counter never grows large enough to overflow an int.
			if (game.frameCount > 9999999)
				game.frameCount = 0;
			
			// Screen 88 sleeps only 1 ms per pass, so the intro advances without frame pacing.
			if (game.screen == 88)
				sleep(1);
			else
				sleepFrame();

			if (game.fadeMode != 0)
			{
				stepState();
			}
			else
			{
				// While a prompt is open, it takes every input and nothing else on the screen
				// updates.
				if (game.confirmDialog > 0)
				{
					int action = 0;
					
					// confirmChoice toggles between the prompt's two choices, 0 and 1.
					if (game.leftPressed == 1 || game.rightPressed == 1)
					{
						if (game.confirmChoice == 0)
							game.confirmChoice = 1;
						else
							game.confirmChoice = 0;
					}
					else if (game.leftSoftPressed == 1 || game.firePressed == 1)
					{
						game.confirmDialog = 0;
						// Confirming with choice 0 calls confirmAction. Choice 1 is handled the
						// same way as the left soft key, through action = 1.
						if (game.confirmChoice != 1)
							game.confirmAction();
						else
							action = 1;
					}
					else if (game.rightSoftPressed == 1)
					{
						game.confirmDialog = 0;
						action = 1;
					}
					
					if (action == 1)
					{
						if (game.confirmType == 14)
						{
							game.subMenuOpen = 0;
							game.fadeMode = 3;
							game.nextScreen = 3;
						}
						else if (game.confirmType == 12)
						{
							game.subMenuOpen = 0;
							game.fadeMode = 3;
							game.nextScreen = 4;
						}
						else if (game.confirmType == 15)
						{
							// confirmType 15 ends the active unit's turn: ready = 0 and moved = 1
							// mark it as finished.
							game.heroes[game.selectedHero].ready = 0;
							game.heroes[game.selectedHero].moved = 1;
							if (game.allHeroesDone(0))
							{
								// Setting turnBannerTimer to 18 waits 18 frames. Because playerTurnBanner
								// is 0, the battlefield branch then starts the enemy phase
								// (battlePhase 9).
								game.turnBannerTimer = 18;
								game.playerTurnBanner = 0;
							}
							else
								game.selectNextHero();
						}
					}
				}
				else
				{
					if (game.screen == -1)
					{
						sleepFrame();
						game.animationStep++;
						if (game.animationStep > 20)
						{
							game.screen = 0;
							game.animationStep = 0;
						}
					}
					else if (game.screen == 0)
					{
						sleepFrame();
						game.animationStep++;
						if (game.animationStep > 20)
						{
							game.screen = 1;
							game.animationStep = 0;
						}
					}
					else if (game.screen == 1)
					{
						// Blocks inside this one pass for 16 frames (animationStep 0..15), repainting
						// each frame. No other state is processed until the loop ends.
						for (;;)
						{
							sleepFrame();
							game.animationStep++;
							if (game.animationStep > 15)
								break;
							game.repaint();
						}
						
						// fadeMode 3 with nextScreen 88 goes straight to the intro,
						// because stepState handles 88 as a special case.
						game.screen = 1;
						game.fadeMode = 3;
						game.nextScreen = 88;
						sound.playLoop();
						game.resetKeys();
					}
					// Main Menu
					else if (game.screen == 3)
					{
						// menuOverlay is a slide-in panel. 1 slides in until curtainStep reaches 8, 2
						// is open and takes input, and 3 slides out to 0, where menuOverlay returns
						// to 0.
						if (game.menuOverlay > 0)
						{
							if (game.menuOverlay == 1)
							{
								game.curtainStep++;
								if (game.curtainStep >= 8)
									game.menuOverlay = 2;
							}
							else if (game.menuOverlay == 3)
							{
								game.curtainStep--;
								if (game.curtainStep <= 0)
									game.menuOverlay = 0;
							}
							else if (game.menuOverlay == 2)
							{
								// menuPage 3 is the two-choice panel, with confirmChoice 1 meaning
								// sound off. Confirming choice 0 restarts the loop only if sound
								// was off, so music that is already playing does not restart.
								if (game.menuPage == 3)
								{
									if (game.leftPressed == 1 || game.rightPressed == 1)
									{
										if (game.confirmChoice == 0)
											game.confirmChoice = 1;
										else
											game.confirmChoice = 0;
									}
									else if (game.firePressed == 1 || game.leftSoftPressed == 1)
									{
										game.menuOverlay = 3;
										if (game.confirmChoice == 1)
										{
											sound.stopAll();
											MusicPlayer.enabled = false;
										}
										else if (MusicPlayer.enabled == false)
										{
											MusicPlayer.enabled = true;
											sound.playLoop();
										}
									}
									else if (game.rightSoftPressed == 1)
									{
										// Cancelling moves the cursor back to match the current
										// sound setting before the panel closes.
										if (MusicPlayer.enabled == true)
											game.confirmChoice = 0;
										else
											game.confirmChoice = 1;
										game.menuOverlay = 3;
									}
								}
								else if (game.upPressed == 1 || game.upHeld == 1)
									game.scrollUp();
								else if (game.downPressed == 1 || game.downHeld == 1)
									game.scrollDown();
								else if (game.anyKeyPressed == 1)
									game.menuOverlay = 3;
							}
						}
						else if (game.upPressed == 1 || game.leftPressed == 1)
						{
							game.mainMenuIndex--;
							game.menuUpFlash = 1;
							// mainMenuIndex wraps around over 0..5.
							if (game.mainMenuIndex < 0)
								game.mainMenuIndex = 5;
						}
						else if (game.downPressed == 1 || game.rightPressed == 1)
						{
							game.mainMenuIndex++;
							game.menuDownFlash = 1;
							if (game.mainMenuIndex > 5)
								game.mainMenuIndex = 0;
						}
						else if (game.firePressed == 1 || game.leftSoftPressed == 1)
						{
							game.menuChoice = 0;
							
							if (game.mainMenuIndex == 5)
							{
								sound.stopAll();
								// Returns to end the thread. The rest of this pass, including the
								// repaint, does not run.
								midlet.quit();
								return;
							}
							else if (game.mainMenuIndex == 4)
							{
								game.menuPage = 3;
								game.menuOverlay = 1;
								game.scrollOffset = 0;
							}
							else if (game.mainMenuIndex == 3)
							{
								game.menuPage = 1;
								game.menuOverlay = 1;
								game.scrollOffset = 0;
							}
							else if (game.mainMenuIndex == 2)
							{
								game.menuPage = 2;
								game.menuOverlay = 1;
								game.scrollOffset = 0;
							}
							else if (game.mainMenuIndex == 1)
							{
								game.screen = 102;
							}
							else if (game.mainMenuIndex == 0)
							{
								// NEW GAME
								game.stage = 1;
								// A new game starts at chapter 1. dialogueActive 1 makes the
								// battlefield open with the scrolling text and wait for a key
								// press before play begins.
								game.initEquipment();
								game.startPlayerTurn();
								game.fadeMode = 3;
								game.nextScreen = 4;
								game.dialogueActive = 1;
							}
						}
						game.resetKeys();
					}
					else if (game.screen == 101)
					{
						// Only allowed when the status screen was opened from battle (subMenuOpen
						// 1). If equipSelecting is 1, the first press only leaves selection mode.
						if (game.rightSoftPressed == 1 && game.subMenuOpen == 1)
						{
							if (game.equipSelecting == 1)
								game.equipSelecting = 0;
							else
							{
								game.screen = 4;
								// selectedHero is -1 when no unit is selected. In that case
								// only the screen changes back and the action menu is not
								// reopened.
								if (game.selectedHero != -1)
								{
									if (game.heroes[game.selectedHero].moved == 0)
									{
										game.battlePhase = 0;
										game.menuType = 0;
									}
									else
									{
										game.battlePhase = 2;
										game.menuType = 2;
										game.menuCursor = 0;
									}
									game.popupOpen = 1;
									game.showRange = 0;
									game.cursorRow = game.heroes[game.selectedHero].row;
									game.cursorColumn = game.heroes[game.selectedHero].column;
								}
							}
						}
						else if (game.leftPressed == 1)
						{
							// menuTab wraps over 0..4. Every list index resets so the new tab
							// starts at its first row.
							game.menuTab--;
							if (game.menuTab < 0)
								game.menuTab = 4;
							
							game.menuSelection = 0;
							game.stoneSelection = 0;
							game.equipSelecting = 0;
							game.listScroll = 0;
							game.itemCursor = 0;
						}
						else if (game.rightPressed == 1)
						{
							game.menuTab++;
							if (game.menuTab > 4)
								game.menuTab = 0;
							
							game.menuSelection = 0;
							game.stoneSelection = 0;
							game.equipSelecting = 0;
							game.listScroll = 0;
							game.itemCursor = 0;
						}
						else if (game.menuTab == 0)
						{
							if (game.key7Pressed == 1)
							{
								if (game.menuSelection > 0)
									game.menuSelection--;
							}
							else if (game.key9Pressed == 1)
							{
								// Indices stay within 0..partySize-1 with no wraparound.
								if (game.menuSelection < game.partySize - 1)
									game.menuSelection++;
							}
							else if (game.upPressed == 1)
							{
								if (game.stoneSelection > 0)
									game.stoneSelection--;
							}
							else if (game.downPressed == 1)
							{
								if (game.stoneSelection < game.partySize - 1)
									game.stoneSelection++;
							}
						}
						else if (game.menuTab != 1 && game.menuTab != 2)
						{
							if (game.menuTab == 3)
							{
								if (game.subMenuOpen == 1)
								{
									if (game.upPressed == 1)
									{
										if (game.itemCursor > 0)
											game.itemCursor--;
									}
									else if (game.downPressed == 1)
									{
										if (game.itemCursor < 4)
											game.itemCursor++;
									}
									
									if (game.subMenuOpen == 1)
									{
										if ((game.leftSoftPressed == 1 || game.firePressed == 1) && game.selectedHero != -1)
										{
											// Item slots are equipment 60..64, matching
											// itemCursor 0..4. Only an item with a count above 0
											// can be used.
											if (game.equipment[60 + game.itemCursor].level > 0)
											{
												game.screen = 4;
												game.battlePhase = 6;
												game.rangeOriginRow = game.heroes[game.selectedHero].row;
												game.rangeOriginColumn = game.heroes[game.selectedHero].column;
												game.rangeRadius = 0;
												// Using an item works like targeting a skill
												// (battlePhase 6), with the range centred on the
												// active unit.
												game.blockMode = 2;
												game.setupAttackRange(1);
												game.castingHero = game.selectedHero;
												game.showRange = 1;
											}
										}
										else if (game.rightSoftPressed == 1)
										{
											game.screen = 4;
											game.popupOpen = 1;
										}
									}
								}
							}
							else if (game.menuTab == 4)
							{
								if (game.key7Pressed == 1)
								{
									if (game.menuSelection > 0)
										game.menuSelection--;
								}
								else if (game.key9Pressed == 1)
								{
									if (game.menuSelection < 5)
										game.menuSelection++;
								}
								
								if (game.menuSelection != 0)
								{
									if (game.equipSelecting == 0)
									{
										if (game.upPressed == 1)
										{
											if (game.stoneSelection > 0)
												game.stoneSelection--;
										}
										else if (game.downPressed == 1)
										{
											if (game.stoneSelection < 5)
												game.stoneSelection++;
										}
										else if (game.leftSoftPressed == 1 || game.firePressed == 1)
										{
											game.equipSelecting = 1;
										}
									}
									else if (game.equipSelecting == 1)
									{
										if (game.upPressed == 1)
										{
											if (game.itemCursor > 0)
												game.itemCursor--;
											if (game.itemCursor < game.listScroll)
												game.listScroll--;
										}
										else if (game.downPressed == 1)
										{
											// Shows a window of 5 rows over itemCursor 0..9.
											// listScroll follows whenever the selection passes
											// the window's top or bottom edge.
											if (game.itemCursor < 9)
												game.itemCursor++;
											if (game.itemCursor > game.listScroll + 4)
												game.listScroll++;
										}
										else if (game.rightSoftPressed == 1)
										{
											game.equipSelecting = 0;
										}
										else if ((game.leftSoftPressed == 1 || game.firePressed == 1) && game.confirmDialog == 0)
										{
											if (game.menuSelection > 0)
											{
												// stones is indexed by menuSelection - 1, so tab 0
												// never reaches this check.
												if (game.stones[game.menuSelection - 1] > 0)
												{
													// Cells are laid out in rows of 10. stoneSelection 2 with
													// itemCursor 3 gives cell 23.
													if (game.equipment[game.itemCursor + game.stoneSelection * 10].category != -1)
													{
														if (game.equipment[game.itemCursor + game.stoneSelection * 10].element != game.menuSelection - 1 || game.equipment[game.itemCursor + game.stoneSelection * 10].level != 3)
														{
															game.confirmDialog = 2;
															game.confirmChoice = 0;
															game.confirmType = 0;
														}
													}
												}
											}
										}
									}
								}
							}
						}
						else
						{
							if (game.equipSelecting == 0)
							{
								if (game.upPressed == 1)
								{
									if (game.menuSelection > 0)
										game.menuSelection--;
								}
								else if (game.downPressed == 1)
								{
									if (game.menuSelection < game.partySize - 1)
										game.menuSelection++;
								}
								else if (game.leftSoftPressed == 1 || game.firePressed == 1)
								{
									game.equipSelecting = 1;
								}
							}
							else if (game.equipSelecting == 1)
							{
								if (game.upPressed == 1)
								{
									if (game.itemCursor > 0)
										game.itemCursor--;
									if (game.itemCursor < game.listScroll)
										game.listScroll--;
								}
								else if (game.downPressed == 1)
								{
									if (game.itemCursor < 9)
										game.itemCursor++;
									// This list shows 4 rows per window, one fewer than the tab 4
									// list.
									if (game.itemCursor > game.listScroll + 3)
										game.listScroll++;
								}
								else if (game.rightSoftPressed == 1)
								{
									game.equipSelecting = 0;
								}
								else if ((game.leftSoftPressed == 1 || game.firePressed == 1) && game.confirmDialog == 0)
								{
									if (game.menuTab == 1)
									{
										// Tab 1 uses row menuSelection of the cell table, as in
										// menuSelection*10 + itemCursor. The other tab always uses the
										// fixed row starting at cell 50.
										int cell = game.itemCursor + game.menuSelection * 10;
										if (game.equipment[cell].category != -1)
										{
											// Owner equal to menuSelection gives prompt 2 and owner -1
											// gives prompt 1. Any other owner opens no prompt.
											if (game.equipment[cell].owner == game.menuSelection)
											{
												game.confirmType = 2;
												game.confirmDialog = 2;
												game.confirmChoice = 0;
											}
											else if (game.equipment[cell].owner == -1)
											{
												game.confirmType = 1;
												game.confirmDialog = 2;
												game.confirmChoice = 0;
											}
										}
									}
									else
									{
										int cell = game.itemCursor + 50;
										if (game.equipment[cell].category != -1)
										{
											if (game.equipment[cell].owner == game.menuSelection)
											{
												game.confirmType = 2;
												game.confirmDialog = 2;
												game.confirmChoice = 0;
											}
											else if (game.equipment[cell].owner == -1)
											{
												game.confirmType = 1;
												game.confirmDialog = 2;
												game.confirmChoice = 0;
											}
										}
									}
								}
							}
						}
					}
					else if (game.screen == 102)
					{
						if (game.downPressed == 1 || game.upPressed == 1)
						{
							if (game.saveSlot == 0)
								game.saveSlot = 1;
							else
								game.saveSlot = 0;
						}
						else if (game.rightSoftPressed == 1)
						{
							// MAIN MENU
							game.screen = 3;
						}
						else if ((game.leftSoftPressed == 1 || game.firePressed == 1) && game.confirmDialog == 0)
						{
							// Save slots are 61 entries each, and entry 60 of a slot above 0 marks
							// it as used. Slot 0 checks saveData[60] and slot 1 checks
							// saveData[121].
							if (game.saveData[game.saveSlot * 61 + 60] > 0)
							{
								game.nextScreen = 4;
								game.subMenuOpen = 0;
								game.fadeMode = 3;
								game.loadSlot(game.saveSlot);
							}
						}
					}
					else if (game.screen == 202)
					{
						if (game.downPressed == 1 || game.upPressed == 1)
						{
							if (game.saveSlot == 0)
								game.saveSlot = 1;
							else
								game.saveSlot = 0;
						}
						else if ((game.leftSoftPressed == 1 || game.firePressed == 1) && game.confirmDialog == 0)
						{
							if (game.saveData[game.saveSlot * 61 + 60] > 0)
							{
								// If the slot is already used, a confirmation prompt (type 13)
								// opens instead of writing at once.
								game.confirmDialog = 13;
								game.confirmChoice = 0;
								game.confirmType = 13;
							}
							else
							{
								// savingInProgress is drawn and flushed with serviceRepaints before the
								// save runs, because the save blocks this thread and no repaint
								// can happen until it finishes.
								game.savingInProgress = 1;
								game.repaint();
								game.serviceRepaints();
								sleepFrame();
								
								game.savingInProgress = 0;
								game.storeSlot(game.saveSlot);
								game.writeSaves();
							}
						}
						else if (game.rightSoftPressed == 1)
						{
							game.nextScreen = 4;
							game.fadeMode = 3;
							game.subMenuOpen = 0;
						}
					}
					else if (game.screen == 88)
					{
						game.loadProgress++;
						game.loadResources(game.loadProgress);
						// After 48 frames the intro hands over to the main menu with
						// fadeMode 1 (fade-in only).
						if (game.loadProgress >= 48)
						{
							game.screen = 3;
							game.fadeMode = 1;
						}
					}
					// Game Battle Field
					else if (game.screen == 4)
					{
						// The states below are checked in priority order and only one runs per
						// frame. Timers and animations come before any player input.
						if (game.turnBannerTimer > 0)
						{
							game.turnBannerTimer--;
							// An 18-frame pause. When it ends with playerTurnBanner 0, the enemy phase
							// starts and selectedEnemy -1 means no enemy has been chosen yet.
							if (game.turnBannerTimer == 0 && game.playerTurnBanner == 0)
							{
								game.battlePhase = 9;
								game.attackMode = 0;
								game.selectedEnemy = -1;
							}
						}
						else if (game.cameraMoving > 0)
						{
							// Moves the view one cell per frame toward the target. abs(d)/d is the
							// sign of d: with cursorRow 5 and target 2, d is 3 and cursorRow
							// goes down by 1.
							if (game.cursorRow - game.cameraTargetRow != 0)
								game.cursorRow -= Math.abs (game.cursorRow - game.cameraTargetRow) / (game.cursorRow - game.cameraTargetRow);
							if (game.cursorColumn - game.cameraTargetColumn != 0)
								game.cursorColumn -= Math.abs (game.cursorColumn - game.cameraTargetColumn) / (game.cursorColumn - game.cameraTargetColumn);
							
							if (game.cursorRow - game.cameraTargetRow == 0 && game.cursorColumn - game.cameraTargetColumn == 0)
							{
								game.cameraMoving = 0;
								// During the enemy phase, the cursor arriving lets that enemy go
								// on to choose a target.
								if (game.battlePhase == 9)
									game.attackMode = 1;
							}
						}
						else if (game.dialogueActive > 0)
						{
							if (game.anyKeyPressed == 1)
							{
								// Each press scrolls the text by one 15-pixel line. With wrapLine
								// 4 it stops at -45, and the next press calls advanceDialogue(1).
								if (game.scrollOffset > -(game.wrapLine - 1) * 15)
									game.scrollOffset -= 15;
								else
									game.advanceDialogue (1);
							}
						}
						else if (game.messageBoxActive == 1)
						{
							// The banner slides in over 6 frames (1), waits for a key (2), then
							// slides out (3).
							game.messageBoxSize++;
							if (game.messageBoxSize == 6)
								game.messageBoxActive = 2;
						}
						else if (game.messageBoxActive == 3)
						{
							game.messageBoxSize--;
							if (game.messageBoxSize == 0)
							{
								game.messageBoxActive = 0;
								if (game.treasureFound == 1)
								{
									game.treasureFound = 0;
									// Subtracts the remainder mod 32, which clears the low five
									// bits of the tile and keeps the higher ones. A tile of 70
									// becomes 64.
									game.mapTiles[game.chestRow][game.chestColumn] -= game.mapTiles[game.chestRow][game.chestColumn] % 32;
									
									if (game.allHeroesDone(0))
									{
										game.turnBannerTimer = 18;
										game.playerTurnBanner = 0;
									}
									else
										game.selectNextHero();
								}
								else if (game.stageCleared == 1)
								{
									game.stage++;
									game.subMenuOpen = 0;
									// Chapters run from 1 to 6. Clearing chapter 6 returns to the
									// main menu and resets the chapter to 1.
									if (game.stage < 7)
									{
										// chapter cleared
										game.confirmType = 12;
										game.confirmDialog = 2;
										game.confirmChoice = 0;
									}
									else
									{
										// all chapters cleared
										game.subMenuOpen = 0;
										game.fadeMode = 3;
										game.nextScreen = 3;
										game.stage = 1;
									}
								}
							}
						}
						else if (game.messageBoxActive == 2)
						{
							if (game.anyKeyPressed == 1)
								game.messageBoxActive = 3;
						}
						else if (game.rewardBoxActive == 1)
						{
							// Same slide-in, wait, slide-out pattern as messageBoxActive, used for
							// event messages.
							game.messageBoxSize++;
							if (game.messageBoxSize == 6)
								game.rewardBoxActive = 2;
						}
						else if (game.rewardBoxActive == 3)
						{
							game.messageBoxSize--;
							if (game.messageBoxSize == 0)
							{
								game.rewardBoxActive = 0;
								game.checkVictory();
								
								if (game.stageCleared == 0)
								{
									if (game.allHeroesDone(0))
									{
										game.turnBannerTimer = 18;
										game.playerTurnBanner = 0;
									}
									else
										game.selectNextHero();
								}
								else
									game.messageBoxActive = 1;
							}
						}
						else if (game.rewardBoxActive == 2)
						{
							if (game.anyKeyPressed == 1)
								game.rewardBoxActive = 3;
						}
						else if (game.popupOpen == 1)
						{
							// Opens the command menu until commandMenuOpen reaches 2. popupOpen < 0
							// closes it again.
							game.commandMenuOpen++;
							if (game.commandMenuOpen > 2)
							{
								game.commandMenuOpen = 2;
								game.popupOpen = 0;
							}
						}
						else if (game.popupOpen < 0)
						{
							game.commandMenuOpen--;
							if(game.commandMenuOpen < 0)
							{
								// The value of popupOpen gives what happens once the menu has
								// closed: -1 runs the selected command, -3 reopens the unit's
								// action menu, and anything else just closes.
								if(game.popupOpen == -1)
								{
									game.popupOpen = 0;
									// menuType 0 is the action menu before the unit moves, 1 is
									// the menu for an empty cell, 2 is the menu after moving, and
									// 3 is the skill list.
									if(game.menuType == 0)
									{
										if(game.menuCursor == 0)
										{
											game.battlePhase = 1;
											game.showRange = 1;
											game.rangeOriginRow = game.cursorRow;
											game.rangeOriginColumn = game.cursorColumn;
											game.blockMode = 0;
											// Move mode uses the unit's own moveRange.
											// computeMoveRange must run before buildPath is called
											// in battlePhase 1.
											game.rangeRadius = game.heroes[game.selectedHero].moveRange;
											game.computeMoveRange();
										}
										else if(game.menuCursor == 1)
										{
											game.battlePhase = 5;
											game.blockMode = 1;
										}
										else if(game.menuCursor == 3)
										{
											game.screen = 101;
											game.menuTab = 3;
											game.listScroll = 0;
											game.itemCursor = 0;
										}
										else if(game.menuCursor == 2)
										{
											game.menuType = 3;
											game.showRange = 0;
											game.popupOpen = 1;
											game.menuCursor = 0;
										}
										else if(game.menuCursor == 4)
										{
											game.heroes[game.selectedHero].ready = 0;
											game.heroes[game.selectedHero].moved = 1;
											if(game.isNextToChest(game.selectedHero))
											{
												game.confirmType = 15;
												game.confirmDialog = 2;
												game.confirmChoice = 0;
											}
											else if(game.stage == 4 && game.mapTiles[game.heroes[0].row][game.heroes[0].column] == 4)
											{
												game.stageCleared = 1;
												game.grantStageReward();
												game.dialogueActive = 1;
												game.advanceDialogue(0);
												game.messageBoxActive = 1;
											}
											else if(game.allHeroesDone(0))
											{
												game.turnBannerTimer = 18;
												game.playerTurnBanner = 0;
											}
											else
											{
												game.selectNextHero();
											}
											
											// Reset after every branch, including when a prompt
											// was opened or the next player was selected.
											game.battlePhase = 0;
										}
										
										if(game.battlePhase == 5)
										{
											game.rangeOriginRow = game.heroes[game.selectedHero].row;
											game.rangeOriginColumn = game.heroes[game.selectedHero].column;
											game.setupAttackRange(game.heroes[game.selectedHero].moveShape);
											game.showRange = 1;
										}
									}
									else if(game.menuType == 1)
									{
										if(game.menuCursor == 0)
										{
											game.screen = 101;
											game.menuTab = 0;
											game.menuSelection = 0;
										}
										else if(game.menuCursor == 1)
										{
											game.messageBoxActive = 1;
										}
										else if(game.menuCursor == 2)
										{
											game.confirmType = 11;
											game.confirmDialog = 2;
											game.confirmChoice = 0;
										}
										else if(game.menuCursor == 3)
										{
											game.confirmType = 10;
											game.confirmDialog = 2;
											game.confirmChoice = 0;
										}
									}
									else if(game.menuType == 2)
									{
										if(game.menuCursor == 0)
										{
											game.battlePhase = 5;
											game.blockMode = 1;
										}
										else if(game.menuCursor == 1)
										{
											game.menuType = 3;
											game.showRange = 0;
											game.popupOpen = 1;
											game.menuCursor = 0;
										}
										else if(game.menuCursor == 2)
										{
											game.screen = 101;
											game.menuTab = 3;
											game.listScroll = 0;
											game.itemCursor = 0;
										}
										else if(game.menuCursor == 3)
										{
											game.heroes[game.selectedHero].ready = 0;
											game.heroes[game.selectedHero].moved = 1;
											if(game.isNextToChest(game.selectedHero))
											{
												game.confirmType = 15;
												game.confirmDialog = 2;
												game.confirmChoice = 0;
											}
											else if(game.stage == 4 && game.mapTiles[game.heroes[0].row][game.heroes[0].column] == 4)
											{
												game.stageCleared = 1;
												game.grantStageReward();
												game.dialogueActive = 1;
												game.advanceDialogue(0);
												game.messageBoxActive = 1;
											}
											else if(game.allHeroesDone(0))
											{
												game.turnBannerTimer = 18;
												game.playerTurnBanner = 0;
											}
											else
											{
												game.selectNextHero();
											}
											
											game.battlePhase = 0;
										}
										
										if(game.battlePhase == 5)
										{
											game.rangeOriginRow = game.heroes[game.selectedHero].row;
											game.rangeOriginColumn = game.heroes[game.selectedHero].column;
											game.setupAttackRange(game.heroes[game.selectedHero].moveShape);
											game.showRange = 1;
										}
									}
									else if(game.menuType == 3 && game.heroes[game.selectedHero].mp >= game.skillCosts[game.selectedHero][game.menuCursor])
									{
										if(game.menuCursor == 0)
										{
											game.battlePhase = 4;
											game.rangeOriginRow = game.heroes[game.selectedHero].row;
											game.rangeOriginColumn = game.heroes[game.selectedHero].column;
											game.rangeRadius = 0;
											game.setupAttackRange(0);
											game.showRange = 1;
											game.castingHero = game.selectedHero;
											game.activeSkill = 0;
										}
										else if(game.menuCursor == 1)
										{
											// Skill 1 depends on the unit index: unit 2 uses
											// targeting mode 4 with shape 8, units 0 and 4 use
											// shape 1 with the charged attack, and units 1 and 3
											// use shape 9.
											if(game.selectedHero != 1 && game.selectedHero != 3)
											{
												if(game.selectedHero == 2)
												{
													game.battlePhase = 4;
													game.blockMode = 2;
													game.rangeOriginRow = game.heroes[game.selectedHero].row;
													game.rangeOriginColumn = game.heroes[game.selectedHero].column;
													game.castingHero = 2;
													game.setupAttackRange(8);
													game.activeSkill = 1;
													game.showRange = 1;
												}
												else if(game.selectedHero == 0 || game.selectedHero == 4)
												{
													game.battlePhase = 5;
													game.blockMode = 1;
													game.rangeOriginRow = game.heroes[game.selectedHero].row;
													game.rangeOriginColumn = game.heroes[game.selectedHero].column;
													game.setupAttackRange(1);
													game.activeSkill = 1;
													game.castingHero = game.selectedHero;
													game.showRange = 1;
												}
											}
											else
											{
												game.battlePhase = 5;
												game.blockMode = 1;
												game.rangeOriginRow = game.heroes[game.selectedHero].row;
												game.rangeOriginColumn = game.heroes[game.selectedHero].column;
												game.setupAttackRange(9);
												game.activeSkill = 1;
												game.castingHero = game.selectedHero;
												game.showRange = 1;
											}
										}
									}
								}
								else if(game.popupOpen == -3)
								{
									if(game.heroes[game.selectedHero].moved == 0)
									{
										game.menuType = 0;
									}
									else
									{
										game.menuType = 2;
									}
									
									game.popupOpen = 1;
									game.menuCursor = 0;
								}
								else
								{
									game.popupOpen = 0;
								}
								
								game.commandMenuOpen = 0;
							}
						}
						else if (game.flashTimer > 0 && game.battlePhase != 10)
						{
							game.flashTimer--;
							if(game.flashTimer == 0)
							{
								// Adds random(20) to a base of 80, or to a base of 130 when a
								// skill (activeSkill > 0) is used. The result is capped at
								// maxHp.
								game.damageValue = game.random(20) + 80;
								if(game.activeSkill > 0)
								{
									game.damageValue = game.random(20) + 130;
								}
								game.damageTimer = 10;
								// damagedUnit below 10 means a player unit, which tells the
								// damageTimer branch which side to resolve.
								game.damagedUnit = game.flashUnit;
								game.heroes[game.flashUnit].hp = Math.min(game.heroes[game.flashUnit].hp + game.damageValue, game.heroes[game.flashUnit].maxHp);
							}
						}
						else if(game.deathTimer > 0)
						{
							game.deathTimer--;
							if(game.deathTimer == 0)
							{
								game.checkDefeat();
								// dyingUnit above 9 means the unit that fell was an enemy. Only
								// then are the event and victory checks run.
								if(game.stageCleared != 1 && game.gameOver != 1 && game.dyingUnit > 9)
								{
									game.rewardBoxActive = 1;
									game.grantBattleRewards();
								}
							}
						}
						else if(game.damageTimer > 0)
						{
							game.damageTimer--;
							if(game.damageTimer == 0)
							{
								// damagedUnit values of 10 and above are enemies, with enemies
								// index damagedUnit - 10.
								if(game.damagedUnit > 9)
								{
									if(game.applyDamage(game.damagedUnit, game.damageValue))
									{
										game.deathTimer = 6;
										game.dyingUnit = game.damagedUnit;
										if(game.damagedUnit < 10)
										{
											game.heroes[game.damagedUnit].status = 0;
										}
										else
										{
											game.enemies[game.damagedUnit - 10].status = 0;
										}
									}
									else if(game.allHeroesDone(0))
									{
										game.turnBannerTimer = 18;
										game.playerTurnBanner = 0;
									}
									else
										game.selectNextHero();
								}
								else
								{
									if(game.heroes[game.damagedUnit].hp <= 0)
									{
										game.deathTimer = 6;
										game.dyingUnit = game.damagedUnit;
										game.heroes[game.damagedUnit].status = 0;
									}
									
									// A player unit was hit. Outside the enemy phase play returns
									// to the player. In the enemy phase the next enemy takes its
									// turn.
									if(game.battlePhase != 9)
									{
										if(game.allHeroesDone(0))
										{
											game.turnBannerTimer = 18;
											game.playerTurnBanner = 0;
										}
										else {
											game.selectNextHero();
										}
									}
									else
									{
										game.attackMode = 0;
										game.selectedEnemy++;
									}
								}
							}
						}
						else if(game.popupOpen == 0 && game.commandMenuOpen == 2)
						{
							// Highest menuCursor for each menu. The action menu has 0..4, the
							// other menus 0..3, and the skill list 0..skillCount-1. Values outside
							// the range wrap around.
							int maxIndex = 4;
							
							if(game.menuType == 2)
								maxIndex = 3;
							
							if(game.menuType == 1)
								maxIndex = 3;
							else if(game.menuType == 3)
								maxIndex = game.heroes[game.selectedHero].skillCount - 1;
							
							if(game.downPressed == 1)
								game.menuCursor++;
							else if(game.upPressed == 1)
								game.menuCursor--;
							else if(game.leftSoftPressed == 1)
							{
								if(game.menuType != 3 || game.heroes[game.selectedHero].mp >= game.skillCosts[game.selectedHero][game.menuCursor])
									game.popupOpen = -1;
							}
							else if(game.rightSoftPressed == 1)
							{
								if(game.menuType == 3)
								{
									game.popupOpen = -3;
									game.showRange = 0;
								}
								else if(game.menuType == 1)
								{
									game.popupOpen = -2;
									game.battlePhase = 0;
								}
								else
								{
									// Cancelling the after-move menu undoes the move. The unit
									// goes back to savedRow, savedColumn and savedDirection and can act
									// again.
									game.popupOpen = -2;
									game.battlePhase = 0;
									game.unitMap[game.heroes[game.selectedHero].row][game.heroes[game.selectedHero].column] = 0;
									game.unitMap[game.savedRow][game.savedColumn] = game.selectedHero + 1;
									game.heroes[game.selectedHero].row = game.savedRow;
									game.heroes[game.selectedHero].column = game.savedColumn;
									game.heroes[game.selectedHero].direction = game.savedDirection;
									game.heroes[game.selectedHero].ready = 1;
									game.heroes[game.selectedHero].moved = 0;
									game.cursorRow = game.savedRow;
									game.cursorColumn = game.savedColumn;
								}
							}

							if(game.menuCursor > maxIndex)
							{
								game.menuCursor = 0;
							}

							if(game.menuCursor < 0)
							{
								game.menuCursor = maxIndex;
							}
						}
						else if(game.battlePhase == 10)
						{
							// The charge takes 25 frames. Its damage is 1.5 times the estimate
							// using integer division, so an estimate of 41 gives 61.
							game.flashTimer++;
							if (game.flashTimer >= 25)
							{
								game.heroes[game.castingHero].ready = 0;
								game.heroes[game.castingHero].moved = 1;
								game.cursorRow = game.heroes[game.castingHero].row;
								game.cursorColumn = game.heroes[game.castingHero].column;
								game.selectedHero = game.castingHero;
								game.damageTimer = 10;
								game.damageValue = game.heroDamage(game.selectedHero, game.flashUnit) * 15 / 10;
								game.attackingHero = game.selectedHero;
								game.damagedUnit = 10 + game.flashUnit;
								game.battlePhase = 0;
								game.flashTimer = 0;
								// skillCosts column 1 is the cost of skill 1, the skill that
								// started this charge.
								game.heroes[game.castingHero].mp -= game.skillCosts[game.castingHero][1];
								game.activeSkill = -1;
							}
						}
						else if(game.battlePhase == 0)
						{
							if (game.firePressed == 1)
							{
								game.confirmType = 10;
								game.confirmDialog = 2;
								game.confirmChoice = 0;
							}
							else if(game.downPressed == 1 || game.downHeld == 1)
							{
								if(game.cursorColumn < game.mapSize - 1)
									game.cursorColumn++;
							}
							else if(game.leftPressed == 1 || game.leftHeld == 1)
							{
								if(game.cursorRow > 0)
									game.cursorRow--;
							}
							else if(game.upPressed == 1 || game.upHeld == 1)
							{
								if(game.cursorColumn > 0)
									game.cursorColumn--;
							}
							else if(game.rightPressed == 1 || game.rightHeld == 1)
							{
								if(game.cursorRow < game.mapSize - 1)
									game.cursorRow++;
							}
							else if(game.leftSoftPressed == 1)
							{
								if(game.commandMenuOpen == 0)
								{
									if(game.selectedHero == -1)
									{
										// With no unit selected, the system menu opens only when
										// no living player unit or enemy stands on the cursor
										// cell.
										boolean free = true;
										
										for(int p = 0; p < 5; p++)
										{
											if(game.heroes[p].status == 1 && game.cursorRow == game.heroes[p].row && game.cursorColumn == game.heroes[p].column)
											{
												free = false;
												break;
											}
										}
										
										for(int p = 0; p < game.enemyCount; p++)
										{
											if(game.enemies[p].status == 1 && game.cursorRow == game.enemies[p].row && game.cursorColumn == game.enemies[p].column)
											{
												free = false;
												break;
											}
										}
										
										if(free)
										{
											game.menuType = 1;
											game.popupOpen = 1;
											game.menuCursor = 0;
										}
									}
									else if(game.heroes[game.selectedHero].ready == 1)
									{
										if(game.heroes[game.selectedHero].moved == 0)
										{
											game.menuType = 0;
											// The position is saved before moving so that
											// cancelling can restore it.
											game.savedDirection = game.heroes[game.selectedHero].direction;
											game.savedRow = game.heroes[game.selectedHero].row;
											game.savedColumn = game.heroes[game.selectedHero].column;
										}
										else
										{
											game.menuType = 2;
										}
										
										game.popupOpen = 1;
										game.menuCursor = 0;
									}
								}
							}
							else if(game.key0Pressed == 1)
							{
								game.selectNextHero();
							}
							else if(game.rightSoftPressed == 1)
							{
								// nextScreen 0 makes stepState call rotateMap instead of
								// changing screens.
								game.fadeMode = 3;
								game.nextScreen = 0;
							}
						}
						else if(game.battlePhase != 6 && game.battlePhase != 5 && game.battlePhase != 4)
						{
							if(game.battlePhase == 9)
							{
								// offsets to the four cells around a unit
								int[] dx = new int[4];
								int[] dy = new int[4];
								dx[3] = 0;
								dy[3] = 1;
								dx[2] = 1;
								dy[2] = 0;
								dx[0] = -1;
								dy[0] = 0;
								dx[1] = 0;
								dy[1] = -1;
								
								// Each enemy turn goes through the steps of attackMode: 0 picks
								// the next enemy, 1 chooses a target, 2 walks the path, and 3
								// attacks.
								if(game.attackMode == 0)
								{
									game.selectNextEnemy();
									// selectNextEnemy leaves -1 once no enemy is left to act. The
									// player phase then starts again with every unit ready.
									if(game.selectedEnemy == -1)
									{
										game.battlePhase = 0;
										game.turnBannerTimer = 18;
										game.playerTurnBanner = 1;
										game.selectedHero = -1;
										for(int p = 0; p < 5; p++)
										{
											game.heroes[p].ready = 1;
											game.heroes[p].moved = 0;
										}
										game.selectNextHero();
									}
									else
									{
										game.attackMode++;
										game.rangeOriginRow = game.enemies[game.selectedEnemy].row;
										game.rangeOriginColumn = game.enemies[game.selectedEnemy].column;
										game.blockMode = 0;
										// Searches up to 10 steps from the enemy's position.
										game.rangeRadius = 10;
										game.computeMoveRange();
									}
								}
								else if(game.attackMode == 1)
								{
									// pick the nearest reachable cell beside a living player unit
									int target = -1;
									int side = -1;
									int best = 99;
									for(int p = 0; p < 5; p++)
									{
										if(game.heroes[p].status == 1)
										{
											for(int d = 0; d < 4; d++)
											{
												// A side cell qualifies if it is reachable or if the
												// enemy already stands on it. The lowest pathCost
												// wins and 99 means nothing was found.
												if((game.inRange(game.heroes[p].row - dx[d], game.heroes[p].column - dy[d])
														|| game.enemies[game.selectedEnemy].row == game.heroes[p].row - dx[d]
														&& game.heroes[p].column - dy[d] == game.enemies[game.selectedEnemy].column)
														&& best > game.pathCost)
												{
													best = game.pathCost;
													target = p;
													side = d;
												}
											}
										}
									}
									
									if(best < 99)
									{
										game.attackingHero = target;
										// Product 0 with abs(dx + dy) equal to 1 means the enemy
										// is already next to the target, so no path is needed.
										if((game.heroes[target].row - game.enemies[game.selectedEnemy].row)
												* (game.heroes[target].column - game.enemies[game.selectedEnemy].column) == 0
												&& Math.abs(game.heroes[target].row - game.enemies[game.selectedEnemy].row + game.heroes[target].column
												- game.enemies[game.selectedEnemy].column) == 1)
										{
											game.pathLength = 0;
											game.attackMode = 2;
										}
										else if(game.buildPath(game.heroes[target].row - dx[side], game.heroes[target].column - dy[side], 4))
										{
											game.attackMode = 2;
										}
									}
									else
									{
										game.attackMode = 0;
										game.selectedEnemy++;
									}
								}
								else if(game.attackMode == 2)
								{
									// pathSteps is used from the end backwards, one step per
									// frame.
									int step = game.pathLength - 1;
									if(game.enemyCanReach(game.selectedEnemy, game.attackingHero))
									{
										game.attackMode = 3;
										int enemyRow = game.enemies[game.selectedEnemy].row;
										int heroRow = game.heroes[game.attackingHero].row;
										int enemyColumn = game.enemies[game.selectedEnemy].column;
										int heroColumn = game.heroes[game.attackingHero].column;
										// direction codes follow the move methods: 0 down, 1 left, 2
										// up, 3 right.
										if(enemyColumn == heroColumn)
										{
											if(enemyRow > heroRow)
												game.enemies[game.selectedEnemy].direction = 1;
											else
												game.enemies[game.selectedEnemy].direction = 3;
										}
										else if(enemyColumn > heroColumn)
											game.enemies[game.selectedEnemy].direction = 2;
										else
											game.enemies[game.selectedEnemy].direction = 0;
									}
									else if(step < 0)
									{
										// Path finished. The attack still goes ahead if pathCost
										// is 4 or less or if the enemy can attack from where it
										// stands.
										if(game.pathCost <= 4)
										{
											game.attackMode = 3;
										}
										else if(game.enemyCanReach(game.selectedEnemy, game.attackingHero))
										{
											game.attackMode = 3;
										}
										else
										{
											game.attackMode = 0;
											game.selectedEnemy++;
										}
									}
									else
									{
										switch(game.pathSteps[step])
										{
											case 0:
												moveEnemyLeft();
												break;
											case 1:
												moveEnemyUp();
												break;
											case 2:
												moveEnemyRight();
												break;
											case 3:
												moveEnemyDown();
												break;
											default:
												break;
										}
										game.cursorRow = game.enemies[game.selectedEnemy].row;
										game.cursorColumn = game.enemies[game.selectedEnemy].column;
										game.pathLength--;
									}
								}
								else if(game.attackMode == 3)
								{
									for(int d = 0; d < 4; d++)
									{
										if(game.heroes[game.attackingHero].row - dx[d] == game.enemies[game.selectedEnemy].row
												&& game.heroes[game.attackingHero].column - dy[d] == game.enemies[game.selectedEnemy].column)
										{
											// d + 1 turns the enemy toward the target: d = 0 means
											// the target is to the left, which gives direction 1.
											game.enemies[game.selectedEnemy].direction = (d + 1) % 4;
											break;
										}
									}
									game.damageTimer = 10;
									game.damageValue = game.enemyDamage(game.selectedEnemy, game.attackingHero);
									// Damage is subtracted at once. Whether the unit falls is
									// checked when damageTimer reaches 0.
									game.heroes[game.attackingHero].hp -= game.damageValue;
									game.damagedUnit = game.attackingHero;
								}
							}
							else if(game.battlePhase == 1)
							{
								if(game.downPressed == 1 || game.downHeld == 1)
								{
									if(game.cursorColumn < game.mapSize - 1)
										game.cursorColumn++;
								}
								else if(game.leftPressed == 1 || game.leftHeld == 1)
								{
									if(game.cursorRow > 0)
										game.cursorRow--;
								}
								else if(game.upPressed == 1 || game.upHeld == 1)
								{
									if(game.cursorColumn > 0)
										game.cursorColumn--;
								}
								else if(game.rightPressed == 1 || game.rightHeld == 1)
								{
									if(game.cursorRow < game.mapSize - 1)
										game.cursorRow++;
								}
								else if(game.leftSoftPressed == 1)
								{
									// A limit of 99 records the whole path within rangeRadius.
									// leftSoftPressed is cleared so the press cannot take effect
									// again this frame.
									if(game.buildPath(game.cursorRow, game.cursorColumn, 99))
									{
										game.battlePhase = 2;
										// unitMap is updated to the destination before the walk
										// animation starts.
										game.unitMap[game.rangeOriginRow][game.rangeOriginColumn] = 0;
										game.unitMap[game.cursorRow][game.cursorColumn] = game.selectedHero + 1;
										game.showRange = 0;
									}
									game.leftSoftPressed = 0;
								}
								else if(game.rightSoftPressed == 1)
								{
									game.showRange = 0;
									game.battlePhase = 0;
									game.cursorRow = game.rangeOriginRow;
									game.cursorColumn = game.rangeOriginColumn;
									game.popupOpen = 1;
									game.menuCursor = 0;
								}
							}
							else if(game.battlePhase == 2)
							{
								int step = game.pathLength - 1;
								if(step < 0)
								{
									game.battlePhase = 0;
									game.menuType = 2;
									game.popupOpen = 1;
									game.menuCursor = 0;
									game.heroes[game.selectedHero].moved = 1;
								}
								else
								{
									switch(game.pathSteps[step])
									{
										case 0:
											moveUnitLeft();
											break;
										case 1:
											moveUnitUp();
											break;
										case 2:
											moveUnitRight();
											break;
										case 3:
											moveUnitDown();
											break;
										default:
											break;
									}
									game.pathLength--;
								}
							}
						}
						else
						{
							if(game.downPressed == 1 || game.downHeld == 1)
							{
								if(game.cursorColumn < game.mapSize - 1)
									game.cursorColumn++;
							}
							else if(game.leftPressed == 1 || game.leftHeld == 1)
							{
								if(game.cursorRow > 0)
									game.cursorRow--;
							}
							else if(game.upPressed == 1 || game.upHeld == 1)
							{
								if(game.cursorColumn > 0)
									game.cursorColumn--;
							}
							else if(game.rightPressed == 1 || game.rightHeld == 1)
							{
								if(game.cursorRow < game.mapSize - 1)
									game.cursorRow++;
							}
							else if(game.leftSoftPressed == 1)
							{
								if(game.battlePhase == 4)
								{
									int target = game.unitAtCursor(0);
									if(target > -1)
									{
										// The skill cost is paid by the caster (castingHero). The
										// heal resolves 5 frames later.
										game.heroes[game.castingHero].mp -= game.skillCosts[game.castingHero][game.activeSkill];
										game.flashTimer = 5;
										game.flashUnit = target;
										game.showRange = 0;
										game.battlePhase = 0;
										game.heroes[game.castingHero].ready = 0;
										game.heroes[game.castingHero].moved = 1;
										game.cursorRow = game.heroes[game.castingHero].row;
										game.cursorColumn = game.heroes[game.castingHero].column;
										game.selectedHero = game.castingHero;
									}
								}
								else if(game.battlePhase == 5)
								{
									int target = game.unitAtCursor(1);
									if(target > -1)
									{
										// Skill 1 for units 0 and 4 starts the 25-frame charge
										// (battlePhase 10) instead of hitting at once.
										if(game.activeSkill == 1 && (game.castingHero == 0 || game.castingHero == 4))
										{
											game.flashTimer = 0;
											game.flashUnit = target;
											game.showRange = 0;
											game.battlePhase = 10;
										}
										else
										{
											game.damageTimer = 10;
											game.damageValue = game.heroDamage(game.selectedHero, target);
											game.attackingHero = game.selectedHero;
											game.damagedUnit = 10 + target;
											game.battlePhase = 0;
											game.showRange = 0;
											game.heroes[game.selectedHero].ready = 0;
											game.heroes[game.selectedHero].moved = 1;
											// activeSkill -1 is a plain attack, which costs no
											// mp.
											if(game.activeSkill != -1)
											{
												game.heroes[game.selectedHero].mp -= game.skillCosts[game.selectedHero][game.activeSkill];
											}
											game.activeSkill = -1;
										}
									}
								}
								else if(game.battlePhase == 6)
								{
									int target = game.unitAtCursor(0);
									if(target > -1)
									{
										game.equipment[60 + game.itemCursor].level--;
										game.damageTimer = 10;
										// Item effects by slot: 0 gives +100 hp, 1 gives +200 hp,
										// 2 gives +100 mp, 3 gives +200 mp, and 4 gives +300 of
										// each. damageValue shows the larger of the two gains.
										int hpGain = 0;
										int mpGain = 0;
										if(game.itemCursor == 0)
											hpGain = 100;
										else if(game.itemCursor == 1)
											hpGain = 200;
										else if(game.itemCursor == 2)
											mpGain = 100;
										else if(game.itemCursor == 3)
											mpGain = 200;
										else if(game.itemCursor == 4)
										{
											mpGain = 300;
											hpGain = 300;
										}
										game.damageValue = Math.max(hpGain, mpGain);
										game.heroes[target].hp = Math.min(game.heroes[target].maxHp, game.heroes[target].hp + hpGain);
										game.heroes[target].mp = Math.min(game.heroes[target].maxMp, game.heroes[target].mp + mpGain);
										game.damagedUnit = target;
										game.battlePhase = 0;
										game.showRange = 0;
										game.heroes[game.castingHero].ready = 0;
										game.heroes[game.castingHero].moved = 1;
										game.cursorRow = game.heroes[game.castingHero].row;
										game.cursorColumn = game.heroes[game.castingHero].column;
										game.selectedHero = game.castingHero;
									}
								}
							}
							else if(game.rightSoftPressed == 1)
							{
								if(game.heroes[game.selectedHero].moved == 0)
								{
									game.battlePhase = 0;
									game.menuType = 0;
								}
								else
								{
									game.battlePhase = 2;
									game.menuType = 2;
									game.menuCursor = 0;
								}
								game.popupOpen = 1;
								game.showRange = 0;
								game.cursorRow = game.heroes[game.selectedHero].row;
								game.cursorColumn = game.heroes[game.selectedHero].column;
							}
							else if(game.rightSoftPressed == 1)
							{
								if(game.heroes[game.selectedHero].moved == 0)
								{
									game.battlePhase = 0;
									game.menuType = 0;
								}
								else
								{
									game.battlePhase = 2;
									game.menuType = 2;
									game.menuCursor = 0;
								}
								game.popupOpen = 1;
								game.showRange = 0;
								game.cursorRow = game.heroes[game.selectedHero].row;
								game.cursorColumn = game.heroes[game.selectedHero].column;
							}
						}
					}
					
					// turn the active unit towards the cursor
					if (game.showRange == 1)
					{
						// Turns the unit toward the cursor. The column takes priority: any cursor
						// in a different column sets up (2) or down (0), and left (1) or right (3)
						// is used only in the same column.
						int heroColumn = game.heroes[game.selectedHero].column;
						int heroRow = game.heroes[game.selectedHero].row;
						int direction = game.heroes[game.selectedHero].direction;
						if (game.cursorColumn == heroColumn)
						{
							if (game.cursorRow < heroRow)
								direction = 1;
							else if (game.cursorRow > heroRow)
								direction = 3;
						}
						else if (game.cursorRow == heroRow)
						{
							if (game.cursorColumn < heroColumn)
								direction = 2;
							else
								direction = 0;
						}
						else if (game.cursorColumn < heroColumn)
							direction = 2;
						else
							direction = 0;
						game.heroes[game.selectedHero].direction = direction;
					}
				}
			}
			
			if (game.debugLog == 1)
				System.out.println ("runend");
			
			// Keys are cleared before drawing so that each press counts for only one frame.
			// serviceRepaints finishes the paint before the next pass.
			game.resetKeys();
			game.repaint();
			game.serviceRepaints();
		}
	}

	// one step of the active player unit along its path
	void moveUnitLeft ()
	{
		// Each step also sets direction to match its direction, using the codes 0 down, 1 left, 2 up,
		// 3 right.
		game.heroes[game.selectedHero].row--;
		game.heroes[game.selectedHero].direction = 1;
	}

	void moveUnitUp ()
	{
		game.heroes[game.selectedHero].column--;
		game.heroes[game.selectedHero].direction = 2;
	}

	void moveUnitRight ()
	{
		game.heroes[game.selectedHero].row++;
		game.heroes[game.selectedHero].direction = 3;
	}

	void moveUnitDown ()
	{
		game.heroes[game.selectedHero].column++;
		game.heroes[game.selectedHero].direction = 0;
	}

	// one step of the focused enemy along its path
	void moveEnemyLeft ()
	{
		game.enemies[game.selectedEnemy].row--;
		game.enemies[game.selectedEnemy].direction = 1;
	}

	void moveEnemyUp ()
	{
		game.enemies[game.selectedEnemy].column--;
		game.enemies[game.selectedEnemy].direction = 2;
	}

	void moveEnemyRight ()
	{
		game.enemies[game.selectedEnemy].row++;
		game.enemies[game.selectedEnemy].direction = 3;
	}

	void moveEnemyDown ()
	{
		game.enemies[game.selectedEnemy].column++;
		game.enemies[game.selectedEnemy].direction = 0;
	}
}
