package Water;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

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
			Thread.currentThread().sleep(delay);
		}
		catch (Exception e)
		{
		}
		
		// lastTick takes the time read before the sleep, so the sleep itself counts toward the
		// next frame's elapsed time.
		lastTick = time;
	}
	
	/**
	 * Fixed sleep that ignores frame pacing. Resetting lastTick afterwards stops the next
	 * sleepFrame from treating this pause as an overrun frame.
	 */
	protected void sleep (int timeout)
	{
		try
		{
			Thread.currentThread().sleep(timeout);
		}
		catch (Exception e)
		{
		}
		
		lastTick = System.currentTimeMillis();
	}

	// game procedure at transition to another part of the game
	public void stepState ()
	{
		// Screen change runs 3 -> 2 -> 1 -> 0. State 3 holds for 6 frames (thinkCounter 0..5
		// before it exceeds 5), state 2 switches screens in a single frame, and state 1 holds
		// another 6 frames.
		if (game.transitionState == 3)
		{
			game.thinkCounter++;
			if (game.thinkCounter > 5)
			{
				// Entering screen 88 skips states 2 and 1. The intro starts at once and the
				// transition ends there.
				if (game.nextScreenState == 88)
				{
					game.screenState = 88;
					game.transitionState = 0;
					game.startIntro ();
				}
				else
					game.transitionState--;
				// Reset so the next timed state starts counting from 0 again.
				game.thinkCounter = 0;
			}
		}
		else if (game.transitionState == 2)
		{
			sleepFrame();
			game.transitionState--;
			game.clearKeys();
			
			if (game.nextScreenState == 0)
			{
				game.rotateMap();
			}
			else
			{
				// itemMenuFlag is 0 only on a fresh entry to the battlefield. Checking it keeps
				// loadLevel and the menu setup from running again when the transition returns to
				// screen 4 from a submenu.
				if (game.nextScreenState == 4 && game.itemMenuFlag == 0)
				{
					game.loadLevel();
					game.resetTurnState();
					game.showMenu(0);
					game.itemMenuFlag = 1;
				}
				
				game.screenState = game.nextScreenState;
			}
		}
		else if (game.transitionState == 1)
		{
			game.thinkCounter++;
			if (game.thinkCounter > 5)
			{
				game.thinkCounter = 0;
				game.transitionState--;
			}
		}

		// Any key pressed during a transition is dropped, so it cannot act on the screen that
		// appears next.
		game.clearKeys();
	}

	/**
	 * Loops until game.running is cleared, or returns early when the main menu quits the midlet.
	 */
	public void run ()
	{
		while (game.running)
		{
			// These counters count down once per frame but never drop below 1 here. A counter set
			// to 3 reads 2, then 1, and then stays 1 until clearKeys resets it. Code below reacts
			// only when a counter equals 1.
			if (game.keyUpHeld > 0)
				game.keyUpHeld = Math.max (1, --game.keyUpHeld);
			if (game.pendingDelta > 0)
				game.pendingDelta = Math.max (1, --game.pendingDelta);
			if (game.keyDownHeld > 0)
				game.keyDownHeld = Math.max (1, --game.keyDownHeld);
			if (game.pendingGamma > 0)
				game.pendingGamma = Math.max (1, --game.pendingGamma);

			if (game.debugFlag == 1)
				System.out.println ("run" + game.screenState + "pro" + game.actionState + "fit=" + game.transitionState);

			game.frameCounter++;
			// Wraps back to 0 so the counter never grows large enough to overflow an int.
			if (game.frameCounter > 9999999)
				game.frameCounter = 0;
			
			// Screen 88 sleeps only 1 ms per pass, so the intro advances without frame pacing.
			if (game.screenState == 88)
				sleep(1);
			else
				sleepFrame();

			if (game.transitionState != 0)
			{
				stepState();
			}
			else
			{
				// While a prompt is open, it takes every input and nothing else on the screen
				// updates.
				if (game.promptState > 0)
				{
					int action = 0;
					
					// cursorSide toggles between the prompt's two choices, 0 and 1.
					if (game.pendingBeta == 1 || game.pendingAlpha == 1)
					{
						if (game.cursorSide == 0)
							game.cursorSide = 1;
						else
							game.cursorSide = 0;
					}
					else if (game.softKeyRightHeld == 1 || game.fireFlag == 1)
					{
						game.promptState = 0;
						// Confirming with choice 0 calls applyMenuAction. Choice 1 is handled the
						// same way as the left soft key, through action = 1.
						if (game.cursorSide != 1)
							game.applyMenuAction();
						else
							action = 1;
					}
					else if (game.softKeyLeftTimer == 1)
					{
						game.promptState = 0;
						action = 1;
					}
					
					if (action == 1)
					{
						if (game.promptType == 14)
						{
							game.itemMenuFlag = 0;
							game.transitionState = 3;
							game.nextScreenState = 3;
						}
						else if (game.promptType == 12)
						{
							game.itemMenuFlag = 0;
							game.transitionState = 3;
							game.nextScreenState = 4;
						}
						else if (game.promptType == 15)
						{
							// promptType 15 ends the active unit's turn: acted = 0 and moved = 1
							// mark it as finished.
							game.playerUnits[game.activeUnitIndex].acted = 0;
							game.playerUnits[game.activeUnitIndex].moved = 1;
							if (game.noEnemyAdjacent(0))
							{
								// Setting commandCount to 18 waits 18 frames. Because commandFlag
								// is 0, the battlefield branch then starts the enemy phase
								// (actionState 9).
								game.commandCount = 18;
								game.commandFlag = 0;
							}
							else
								game.selectNextPlayer();
						}
					}
				}
				else
				{
					if (game.screenState == -1)
					{
						sleepFrame();
						game.introFrame++;
						if (game.introFrame > 20)
						{
							game.screenState = 0;
							game.introFrame = 0;
						}
					}
					else if (game.screenState == 0)
					{
						sleepFrame();
						game.introFrame++;
						if (game.introFrame > 20)
						{
							game.screenState = 1;
							game.introFrame = 0;
						}
					}
					else if (game.screenState == 1)
					{
						// Blocks inside this one pass for 16 frames (introFrame 0..15), repainting
						// each frame. No other state is processed until the loop ends.
						for (;;)
						{
							sleepFrame();
							game.introFrame++;
							if (game.introFrame > 15)
								break;
							((Canvas)game).repaint();
						}
						
						// transitionState 3 with nextScreenState 88 goes straight to the intro,
						// because stepState handles 88 as a special case.
						game.screenState = 1;
						game.transitionState = 3;
						game.nextScreenState = 88;
						sound.playLoop();
						game.clearKeys();
					}
					// Main Menu
					else if (game.screenState == 3)
					{
						// textMode is a slide-in panel. 1 slides in until slideOffset reaches 8, 2
						// is open and takes input, and 3 slides out to 0, where textMode returns
						// to 0.
						if (game.textMode > 0)
						{
							if (game.textMode == 1)
							{
								game.slideOffset++;
								if (game.slideOffset >= 8)
									game.textMode = 2;
							}
							else if (game.textMode == 3)
							{
								game.slideOffset--;
								if (game.slideOffset <= 0)
									game.textMode = 0;
							}
							else if (game.textMode == 2)
							{
								// scrollMode 3 is the two-choice panel, with cursorSide 1 meaning
								// sound off. Confirming choice 0 restarts the loop only if sound
								// was off, so music that is already playing does not restart.
								if (game.scrollMode == 3)
								{
									if (game.pendingBeta == 1 || game.pendingAlpha == 1)
									{
										if (game.cursorSide == 0)
											game.cursorSide = 1;
										else
											game.cursorSide = 0;
									}
									else if (game.fireFlag == 1 || game.softKeyRightHeld == 1)
									{
										game.textMode = 3;
										if (game.cursorSide == 1)
										{
											sound.stopAll();
											sound.enabled = false;
										}
										else if (sound.enabled == false)
										{
											sound.enabled = true;
											sound.playLoop();
										}
									}
									else if (game.softKeyLeftTimer == 1)
									{
										// Cancelling moves the cursor back to match the current
										// sound setting before the panel closes.
										if (sound.enabled == true)
											game.cursorSide = 0;
										else
											game.cursorSide = 1;
										game.textMode = 3;
									}
								}
								else if (game.keyLeftHeld == 1 || game.keyUpHeld == 1)
									game.scrollUp();
								else if (game.keyRightHeld == 1 || game.keyDownHeld == 1)
									game.trySelectNext();
								else if (game.keyPressHeld == 1)
									game.textMode = 3;
							}
						}
						else if (game.keyLeftHeld == 1 || game.pendingBeta == 1)
						{
							game.menuSection--;
							game.menuLeftFlag = 1;
							// menuSection wraps around over 0..5.
							if (game.menuSection < 0)
								game.menuSection = 5;
						}
						else if (game.keyRightHeld == 1 || game.pendingAlpha == 1)
						{
							game.menuSection++;
							game.menuRightFlag = 1;
							if (game.menuSection > 5)
								game.menuSection = 0;
						}
						else if (game.fireFlag == 1 || game.softKeyRightHeld == 1)
						{
							game.menuChoice = 0;
							
							if (game.menuSection == 5)
							{
								sound.stopAll();
								// Returns to end the thread. The rest of this pass, including the
								// repaint, does not run.
								midlet.quit();
								return;
							}
							else if (game.menuSection == 4)
							{
								game.scrollMode = 3;
								game.textMode = 1;
								game.scrollOffset = 0;
							}
							else if (game.menuSection == 3)
							{
								game.scrollMode = 1;
								game.textMode = 1;
								game.scrollOffset = 0;
							}
							else if (game.menuSection == 2)
							{
								game.scrollMode = 2;
								game.textMode = 1;
								game.scrollOffset = 0;
							}
							else if (game.menuSection == 1)
							{
								game.screenState = 102;
							}
							else if (game.menuSection == 0)
							{
								// NEW GAME
								game.chapterNumber = 1;
								// A new game starts at chapter 1. enemyTurnFlag 1 makes the
								// battlefield open with the scrolling text and wait for a key
								// press before play begins.
								game.initCampaign();
								game.resetTurnState();
								game.transitionState = 3;
								game.nextScreenState = 4;
								game.enemyTurnFlag = 1;
							}
						}
						game.clearKeys();
					}
					else if (game.screenState == 101)
					{
						// Only allowed when the status screen was opened from battle (itemMenuFlag
						// 1). If selectMode is 1, the first press only leaves selection mode.
						if (game.softKeyLeftTimer == 1 && game.itemMenuFlag == 1)
						{
							if (game.selectMode == 1)
								game.selectMode = 0;
							else
							{
								game.screenState = 4;
								// activeUnitIndex is -1 when no unit is selected. In that case
								// only the screen changes back and the action menu is not
								// reopened.
								if (game.activeUnitIndex != -1)
								{
									if (game.playerUnits[game.activeUnitIndex].moved == 0)
									{
										game.actionState = 0;
										game.subMenuKind = 0;
									}
									else
									{
										game.actionState = 2;
										game.subMenuKind = 2;
										game.tacticIndex = 0;
									}
									game.confirmState = 1;
									game.directionPending = 0;
									game.selectedCol = game.playerUnits[game.activeUnitIndex].x;
									game.selectedRow = game.playerUnits[game.activeUnitIndex].y;
								}
							}
						}
						else if (game.pendingBeta == 1)
						{
							// statusTab wraps over 0..4. Every list index resets so the new tab
							// starts at its first row.
							game.statusTab--;
							if (game.statusTab < 0)
								game.statusTab = 4;
							
							game.tabIndex = 0;
							game.rowIndex = 0;
							game.selectMode = 0;
							game.scrollIndex = 0;
							game.selectIndex = 0;
						}
						else if (game.pendingAlpha == 1)
						{
							game.statusTab++;
							if (game.statusTab > 4)
								game.statusTab = 0;
							
							game.tabIndex = 0;
							game.rowIndex = 0;
							game.selectMode = 0;
							game.scrollIndex = 0;
							game.selectIndex = 0;
						}
						else if (game.statusTab == 0)
						{
							if (game.keySevenHeld == 1)
							{
								if (game.tabIndex > 0)
									game.tabIndex--;
							}
							else if (game.keyNineHeld == 1)
							{
								// Indices stay within 0..maxTeamSize-1 with no wraparound.
								if (game.tabIndex < game.maxTeamSize - 1)
									game.tabIndex++;
							}
							else if (game.keyLeftHeld == 1)
							{
								if (game.rowIndex > 0)
									game.rowIndex--;
							}
							else if (game.keyRightHeld == 1)
							{
								if (game.rowIndex < game.maxTeamSize - 1)
									game.rowIndex++;
							}
						}
						else if (game.statusTab != 1 && game.statusTab != 2)
						{
							if (game.statusTab == 3)
							{
								if (game.itemMenuFlag == 1)
								{
									if (game.keyLeftHeld == 1)
									{
										if (game.selectIndex > 0)
											game.selectIndex--;
									}
									else if (game.keyRightHeld == 1)
									{
										if (game.selectIndex < 4)
											game.selectIndex++;
									}
									
									if (game.itemMenuFlag == 1)
									{
										if ((game.softKeyRightHeld == 1 || game.fireFlag == 1) && game.activeUnitIndex != -1)
										{
											// Item slots are cellStates 60..64, matching
											// selectIndex 0..4. Only an item with a count above 0
											// can be used.
											if (game.cellStates[60 + game.selectIndex].value > 0)
											{
												game.screenState = 4;
												game.actionState = 6;
												game.cursorCol = game.playerUnits[game.activeUnitIndex].x;
												game.cursorRow = game.playerUnits[game.activeUnitIndex].y;
												game.moveRange = 0;
												// Using an item works like targeting a skill
												// (actionState 6), with the range centred on the
												// active unit.
												game.pathMode = 2;
												game.setMoveShape(1);
												game.hoveredIndex = game.activeUnitIndex;
												game.directionPending = 1;
											}
										}
										else if (game.softKeyLeftTimer == 1)
										{
											game.screenState = 4;
											game.confirmState = 1;
										}
									}
								}
							}
							else if (game.statusTab == 4)
							{
								if (game.keySevenHeld == 1)
								{
									if (game.tabIndex > 0)
										game.tabIndex--;
								}
								else if (game.keyNineHeld == 1)
								{
									if (game.tabIndex < 5)
										game.tabIndex++;
								}
								
								if (game.tabIndex != 0)
								{
									if (game.selectMode == 0)
									{
										if (game.keyLeftHeld == 1)
										{
											if (game.rowIndex > 0)
												game.rowIndex--;
										}
										else if (game.keyRightHeld == 1)
										{
											if (game.rowIndex < 5)
												game.rowIndex++;
										}
										else if (game.softKeyRightHeld == 1 || game.fireFlag == 1)
										{
											game.selectMode = 1;
										}
									}
									else if (game.selectMode == 1)
									{
										if (game.keyLeftHeld == 1)
										{
											if (game.selectIndex > 0)
												game.selectIndex--;
											if (game.selectIndex < game.scrollIndex)
												game.scrollIndex--;
										}
										else if (game.keyRightHeld == 1)
										{
											// Shows a window of 5 rows over selectIndex 0..9.
											// scrollIndex follows whenever the selection passes
											// the window's top or bottom edge.
											if (game.selectIndex < 9)
												game.selectIndex++;
											if (game.selectIndex > game.scrollIndex + 4)
												game.scrollIndex++;
										}
										else if (game.softKeyLeftTimer == 1)
										{
											game.selectMode = 0;
										}
										else if ((game.softKeyRightHeld == 1 || game.fireFlag == 1) && game.promptState == 0)
										{
											if (game.tabIndex > 0)
											{
												// potionCounts is indexed by tabIndex - 1, so tab 0
												// never reaches this check.
												if (game.potionCounts[game.tabIndex - 1] > 0)
												{
													// Cells are laid out in rows of 10. rowIndex 2 with
													// selectIndex 3 gives cell 23.
													if (game.cellStates[game.selectIndex + game.rowIndex * 10].unitIndex != -1)
													{
														if (game.cellStates[game.selectIndex + game.rowIndex * 10].heroIndex != game.tabIndex - 1 || game.cellStates[game.selectIndex + game.rowIndex * 10].value != 3)
														{
															game.promptState = 2;
															game.cursorSide = 0;
															game.promptType = 0;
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
							if (game.selectMode == 0)
							{
								if (game.keyLeftHeld == 1)
								{
									if (game.tabIndex > 0)
										game.tabIndex--;
								}
								else if (game.keyRightHeld == 1)
								{
									if (game.tabIndex < game.maxTeamSize - 1)
										game.tabIndex++;
								}
								else if (game.softKeyRightHeld == 1 || game.fireFlag == 1)
								{
									game.selectMode = 1;
								}
							}
							else if (game.selectMode == 1)
							{
								if (game.keyLeftHeld == 1)
								{
									if (game.selectIndex > 0)
										game.selectIndex--;
									if (game.selectIndex < game.scrollIndex)
										game.scrollIndex--;
								}
								else if (game.keyRightHeld == 1)
								{
									if (game.selectIndex < 9)
										game.selectIndex++;
									// This list shows 4 rows per window, one fewer than the tab 4
									// list.
									if (game.selectIndex > game.scrollIndex + 3)
										game.scrollIndex++;
								}
								else if (game.softKeyLeftTimer == 1)
								{
									game.selectMode = 0;
								}
								else if ((game.softKeyRightHeld == 1 || game.fireFlag == 1) && game.promptState == 0)
								{
									if (game.statusTab == 1)
									{
										// Tab 1 uses row tabIndex of the cell table, as in
										// tabIndex*10 + selectIndex. The other tab always uses the
										// fixed row starting at cell 50.
										int cell = game.selectIndex + game.tabIndex * 10;
										if (game.cellStates[cell].unitIndex != -1)
										{
											// Owner equal to tabIndex gives prompt 2 and owner -1
											// gives prompt 1. Any other owner opens no prompt.
											if (game.cellStates[cell].owner == game.tabIndex)
											{
												game.promptType = 2;
												game.promptState = 2;
												game.cursorSide = 0;
											}
											else if (game.cellStates[cell].owner == -1)
											{
												game.promptType = 1;
												game.promptState = 2;
												game.cursorSide = 0;
											}
										}
									}
									else
									{
										int cell = game.selectIndex + 50;
										if (game.cellStates[cell].unitIndex != -1)
										{
											if (game.cellStates[cell].owner == game.tabIndex)
											{
												game.promptType = 2;
												game.promptState = 2;
												game.cursorSide = 0;
											}
											else if (game.cellStates[cell].owner == -1)
											{
												game.promptType = 1;
												game.promptState = 2;
												game.cursorSide = 0;
											}
										}
									}
								}
							}
						}
					}
					else if (game.screenState == 102)
					{
						if (game.keyRightHeld == 1 || game.keyLeftHeld == 1)
						{
							if (game.saveSlot == 0)
								game.saveSlot = 1;
							else
								game.saveSlot = 0;
						}
						else if (game.softKeyLeftTimer == 1)
						{
							// MAIN MENU
							game.screenState = 3;
						}
						else if ((game.softKeyRightHeld == 1 || game.fireFlag == 1) && game.promptState == 0)
						{
							// Save slots are 61 entries each, and entry 60 of a slot above 0 marks
							// it as used. Slot 0 checks saveData[60] and slot 1 checks
							// saveData[121].
							if (game.saveData[game.saveSlot * 61 + 60] > 0)
							{
								game.nextScreenState = 4;
								game.itemMenuFlag = 0;
								game.transitionState = 3;
								game.loadSaveSlot(game.saveSlot);
							}
						}
					}
					else if (game.screenState == 202)
					{
						if (game.keyRightHeld == 1 || game.keyLeftHeld == 1)
						{
							if (game.saveSlot == 0)
								game.saveSlot = 1;
							else
								game.saveSlot = 0;
						}
						else if ((game.softKeyRightHeld == 1 || game.fireFlag == 1) && game.promptState == 0)
						{
							if (game.saveData[game.saveSlot * 61 + 60] > 0)
							{
								// If the slot is already used, a confirmation prompt (type 13)
								// opens instead of writing at once.
								game.promptState = 13;
								game.cursorSide = 0;
								game.promptType = 13;
							}
							else
							{
								// busyFlag is drawn and flushed with serviceRepaints before the
								// save runs, because the save blocks this thread and no repaint
								// can happen until it finishes.
								game.busyFlag = 1;
								((Canvas)game).repaint();
								((Canvas)game).serviceRepaints();
								sleepFrame();
								
								game.busyFlag = 0;
								game.storeSaveSlot(game.saveSlot);
								game.writeSaveData();
							}
						}
						else if (game.softKeyLeftTimer == 1)
						{
							game.nextScreenState = 4;
							game.transitionState = 3;
							game.itemMenuFlag = 0;
						}
					}
					else if (game.screenState == 88)
					{
						game.introTimer++;
						game.updateIntro(game.introTimer);
						// After 48 frames the intro hands over to the main menu with
						// transitionState 1 (fade-in only).
						if (game.introTimer >= 48)
						{
							game.screenState = 3;
							game.transitionState = 1;
						}
					}
					// Game Battle Field
					else if (game.screenState == 4)
					{
						// The states below are checked in priority order and only one runs per
						// frame. Timers and animations come before any player input.
						if (game.commandCount > 0)
						{
							game.commandCount--;
							// An 18-frame pause. When it ends with commandFlag 0, the enemy phase
							// starts and focusedEnemyIndex -1 means no enemy has been chosen yet.
							if (game.commandCount == 0 && game.commandFlag == 0)
							{
								game.actionState = 9;
								game.attackAnim = 0;
								game.focusedEnemyIndex = -1;
							}
						}
						else if (game.cursorMoving > 0)
						{
							// Moves the view one cell per frame toward the target. abs(d)/d is the
							// sign of d: with selectedCol 5 and target 2, d is 3 and selectedCol
							// goes down by 1.
							if (game.selectedCol - game.cursorColTarget != 0)
								game.selectedCol -= Math.abs (game.selectedCol - game.cursorColTarget) / (game.selectedCol - game.cursorColTarget);
							if (game.selectedRow - game.cursorRowTarget != 0)
								game.selectedRow -= Math.abs (game.selectedRow - game.cursorRowTarget) / (game.selectedRow - game.cursorRowTarget);
							
							if (game.selectedCol - game.cursorColTarget == 0 && game.selectedRow - game.cursorRowTarget == 0)
							{
								game.cursorMoving = 0;
								// During the enemy phase, the cursor arriving lets that enemy go
								// on to choose a target.
								if (game.actionState == 9)
									game.attackAnim = 1;
							}
						}
						else if (game.enemyTurnFlag > 0)
						{
							if (game.keyPressHeld == 1)
							{
								// Each press scrolls the text by one 15-pixel line. With lineCount
								// 4 it stops at -45, and the next press calls showMenu(1).
								if (game.scrollOffset > -(game.lineCount - 1) * 15)
									game.scrollOffset -= 15;
								else
									game.showMenu (1);
							}
						}
						else if (game.turnEndFlag == 1)
						{
							// The banner slides in over 6 frames (1), waits for a key (2), then
							// slides out (3).
							game.animFrame++;
							if (game.animFrame == 6)
								game.turnEndFlag = 2;
						}
						else if (game.turnEndFlag == 3)
						{
							game.animFrame--;
							if (game.animFrame == 0)
							{
								game.turnEndFlag = 0;
								if (game.clearTile == 1)
								{
									game.clearTile = 0;
									// Subtracts the remainder mod 32, which clears the low five
									// bits of the tile and keeps the higher ones. A tile of 70
									// becomes 64.
									game.mapTiles[game.exitRow][game.exitCol] -= game.mapTiles[game.exitRow][game.exitCol] % 32;
									
									if (game.noEnemyAdjacent(0))
									{
										game.commandCount = 18;
										game.commandFlag = 0;
									}
									else
										game.selectNextPlayer();
								}
								else if (game.victoryFlag == 1)
								{
									game.chapterNumber++;
									game.itemMenuFlag = 0;
									// Chapters run from 1 to 6. Clearing chapter 6 returns to the
									// main menu and resets the chapter to 1.
									if (game.chapterNumber < 7)
									{
										// chapter cleared
										game.promptType = 12;
										game.promptState = 2;
										game.cursorSide = 0;
									}
									else
									{
										// all chapters cleared
										game.itemMenuFlag = 0;
										game.transitionState = 3;
										game.nextScreenState = 3;
										game.chapterNumber = 1;
									}
								}
							}
						}
						else if (game.turnEndFlag == 2)
						{
							if (game.keyPressHeld == 1)
								game.turnEndFlag = 3;
						}
						else if (game.eventTimer == 1)
						{
							// Same slide-in, wait, slide-out pattern as turnEndFlag, used for
							// event messages.
							game.animFrame++;
							if (game.animFrame == 6)
								game.eventTimer = 2;
						}
						else if (game.eventTimer == 3)
						{
							game.animFrame--;
							if (game.animFrame == 0)
							{
								game.eventTimer = 0;
								game.checkEnemyTurn();
								
								if (game.victoryFlag == 0)
								{
									if (game.noEnemyAdjacent(0))
									{
										game.commandCount = 18;
										game.commandFlag = 0;
									}
									else
										game.selectNextPlayer();
								}
								else
									game.turnEndFlag = 1;
							}
						}
						else if (game.eventTimer == 2)
						{
							if (game.keyPressHeld == 1)
								game.eventTimer = 3;
						}
						else if (game.confirmState == 1)
						{
							// Opens the command menu until menuSlide reaches 2. confirmState < 0
							// closes it again.
							game.menuSlide++;
							if (game.menuSlide > 2)
							{
								game.menuSlide = 2;
								game.confirmState = 0;
							}
						}
						else if (game.confirmState < 0)
						{
							game.menuSlide--;
							if(game.menuSlide < 0)
							{
								// The value of confirmState gives what happens once the menu has
								// closed: -1 runs the selected command, -3 reopens the unit's
								// action menu, and anything else just closes.
								if(game.confirmState == -1)
								{
									game.confirmState = 0;
									// subMenuKind 0 is the action menu before the unit moves, 1 is
									// the menu for an empty cell, 2 is the menu after moving, and
									// 3 is the skill list.
									if(game.subMenuKind == 0)
									{
										if(game.tacticIndex == 0)
										{
											game.actionState = 1;
											game.directionPending = 1;
											game.cursorCol = game.selectedCol;
											game.cursorRow = game.selectedRow;
											game.pathMode = 0;
											// Move mode uses the unit's own moveRange.
											// initDistanceMap must run before findPath is called
											// in actionState 1.
											game.moveRange = game.playerUnits[game.activeUnitIndex].moveRange;
											game.initDistanceMap();
										}
										else if(game.tacticIndex == 1)
										{
											game.actionState = 5;
											game.pathMode = 1;
										}
										else if(game.tacticIndex == 3)
										{
											game.screenState = 101;
											game.statusTab = 3;
											game.scrollIndex = 0;
											game.selectIndex = 0;
										}
										else if(game.tacticIndex == 2)
										{
											game.subMenuKind = 3;
											game.directionPending = 0;
											game.confirmState = 1;
											game.tacticIndex = 0;
										}
										else if(game.tacticIndex == 4)
										{
											game.playerUnits[game.activeUnitIndex].acted = 0;
											game.playerUnits[game.activeUnitIndex].moved = 1;
											if(game.canCounterAttack(game.activeUnitIndex))
											{
												game.promptType = 15;
												game.promptState = 2;
												game.cursorSide = 0;
											}
											else if(game.chapterNumber == 4 && game.mapTiles[game.playerUnits[0].x][game.playerUnits[0].y] == 4)
											{
												game.victoryFlag = 1;
												game.pickRandomReward();
												game.enemyTurnFlag = 1;
												game.showMenu(0);
												game.turnEndFlag = 1;
											}
											else if(game.noEnemyAdjacent(0))
											{
												game.commandCount = 18;
												game.commandFlag = 0;
											}
											else
											{
												game.selectNextPlayer();
											}
											
											// Reset after every branch, including when a prompt
											// was opened or the next player was selected.
											game.actionState = 0;
										}
										
										if(game.actionState == 5)
										{
											game.cursorCol = game.playerUnits[game.activeUnitIndex].x;
											game.cursorRow = game.playerUnits[game.activeUnitIndex].y;
											game.setMoveShape(game.playerUnits[game.activeUnitIndex].moveShape);
											game.directionPending = 1;
										}
									}
									else if(game.subMenuKind == 1)
									{
										if(game.tacticIndex == 0)
										{
											game.screenState = 101;
											game.statusTab = 0;
											game.tabIndex = 0;
										}
										else if(game.tacticIndex == 1)
										{
											game.turnEndFlag = 1;
										}
										else if(game.tacticIndex == 2)
										{
											game.promptType = 11;
											game.promptState = 2;
											game.cursorSide = 0;
										}
										else if(game.tacticIndex == 3)
										{
											game.promptType = 10;
											game.promptState = 2;
											game.cursorSide = 0;
										}
									}
									else if(game.subMenuKind == 2)
									{
										if(game.tacticIndex == 0)
										{
											game.actionState = 5;
											game.pathMode = 1;
										}
										else if(game.tacticIndex == 1)
										{
											game.subMenuKind = 3;
											game.directionPending = 0;
											game.confirmState = 1;
											game.tacticIndex = 0;
										}
										else if(game.tacticIndex == 2)
										{
											game.screenState = 101;
											game.statusTab = 3;
											game.scrollIndex = 0;
											game.selectIndex = 0;
										}
										else if(game.tacticIndex == 3)
										{
											game.playerUnits[game.activeUnitIndex].acted = 0;
											game.playerUnits[game.activeUnitIndex].moved = 1;
											if(game.canCounterAttack(game.activeUnitIndex))
											{
												game.promptType = 15;
												game.promptState = 2;
												game.cursorSide = 0;
											}
											else if(game.chapterNumber == 4 && game.mapTiles[game.playerUnits[0].x][game.playerUnits[0].y] == 4)
											{
												game.victoryFlag = 1;
												game.pickRandomReward();
												game.enemyTurnFlag = 1;
												game.showMenu(0);
												game.turnEndFlag = 1;
											}
											else if(game.noEnemyAdjacent(0))
											{
												game.commandCount = 18;
												game.commandFlag = 0;
											}
											else
											{
												game.selectNextPlayer();
											}
											
											game.actionState = 0;
										}
										
										if(game.actionState == 5)
										{
											game.cursorCol = game.playerUnits[game.activeUnitIndex].x;
											game.cursorRow = game.playerUnits[game.activeUnitIndex].y;
											game.setMoveShape(game.playerUnits[game.activeUnitIndex].moveShape);
											game.directionPending = 1;
										}
									}
									else if(game.subMenuKind == 3 && game.playerUnits[game.activeUnitIndex].mp >= game.tacticCosts[game.activeUnitIndex][game.tacticIndex])
									{
										if(game.tacticIndex == 0)
										{
											game.actionState = 4;
											game.cursorCol = game.playerUnits[game.activeUnitIndex].x;
											game.cursorRow = game.playerUnits[game.activeUnitIndex].y;
											game.moveRange = 0;
											game.setMoveShape(0);
											game.directionPending = 1;
											game.hoveredIndex = game.activeUnitIndex;
											game.selectedIndex = 0;
										}
										else if(game.tacticIndex == 1)
										{
											// Skill 1 depends on the unit index: unit 2 uses
											// targeting mode 4 with shape 8, units 0 and 4 use
											// shape 1 with the charged attack, and units 1 and 3
											// use shape 9.
											if(game.activeUnitIndex != 1 && game.activeUnitIndex != 3)
											{
												if(game.activeUnitIndex == 2)
												{
													game.actionState = 4;
													game.pathMode = 2;
													game.cursorCol = game.playerUnits[game.activeUnitIndex].x;
													game.cursorRow = game.playerUnits[game.activeUnitIndex].y;
													game.hoveredIndex = 2;
													game.setMoveShape(8);
													game.selectedIndex = 1;
													game.directionPending = 1;
												}
												else if(game.activeUnitIndex == 0 || game.activeUnitIndex == 4)
												{
													game.actionState = 5;
													game.pathMode = 1;
													game.cursorCol = game.playerUnits[game.activeUnitIndex].x;
													game.cursorRow = game.playerUnits[game.activeUnitIndex].y;
													game.setMoveShape(1);
													game.selectedIndex = 1;
													game.hoveredIndex = game.activeUnitIndex;
													game.directionPending = 1;
												}
											}
											else
											{
												game.actionState = 5;
												game.pathMode = 1;
												game.cursorCol = game.playerUnits[game.activeUnitIndex].x;
												game.cursorRow = game.playerUnits[game.activeUnitIndex].y;
												game.setMoveShape(9);
												game.selectedIndex = 1;
												game.hoveredIndex = game.activeUnitIndex;
												game.directionPending = 1;
											}
										}
									}
								}
								else if(game.confirmState == -3)
								{
									if(game.playerUnits[game.activeUnitIndex].moved == 0)
									{
										game.subMenuKind = 0;
									}
									else
									{
										game.subMenuKind = 2;
									}
									
									game.confirmState = 1;
									game.tacticIndex = 0;
								}
								else
								{
									game.confirmState = 0;
								}
								
								game.menuSlide = 0;
							}
						}
						else if (game.attackAnimCounter > 0 && game.actionState != 10)
						{
							game.attackAnimCounter--;
							if(game.attackAnimCounter == 0)
							{
								// Adds randomInt(20) to a base of 80, or to a base of 130 when a
								// skill (selectedIndex > 0) is used. The result is capped at
								// maxHp.
								game.damageTotal = game.randomInt(20) + 80;
								if(game.selectedIndex > 0)
								{
									game.damageTotal = game.randomInt(20) + 130;
								}
								game.actionCounter = 10;
								// targetIndex below 10 means a player unit, which tells the
								// actionCounter branch which side to resolve.
								game.targetIndex = game.activeIndex;
								game.playerUnits[game.activeIndex].hp = Math.min(game.playerUnits[game.activeIndex].hp + game.damageTotal, game.playerUnits[game.activeIndex].maxHp);
							}
						}
						else if(game.dropFlag > 0)
						{
							game.dropFlag--;
							if(game.dropFlag == 0)
							{
								game.spawnEffects();
								// hoverEnemy above 9 means the unit that fell was an enemy. Only
								// then are the event and victory checks run.
								if(game.victoryFlag != 1 && game.waitFlag != 1 && game.hoverEnemy > 9)
								{
									game.eventTimer = 1;
									game.checkVictory();
								}
							}
						}
						else if(game.actionCounter > 0)
						{
							game.actionCounter--;
							if(game.actionCounter == 0)
							{
								// targetIndex values of 10 and above are enemies, with enemyUnits
								// index targetIndex - 10.
								if(game.targetIndex > 9)
								{
									if(game.damageUnit(game.targetIndex, game.damageTotal))
									{
										game.dropFlag = 6;
										game.hoverEnemy = game.targetIndex;
										if(game.targetIndex < 10)
										{
											game.playerUnits[game.targetIndex].status = 0;
										}
										else
										{
											game.enemyUnits[game.targetIndex - 10].status = 0;
										}
									}
									else if(game.noEnemyAdjacent(0))
									{
										game.commandCount = 18;
										game.commandFlag = 0;
									}
									else
										game.selectNextPlayer();
								}
								else
								{
									if(game.playerUnits[game.targetIndex].hp <= 0)
									{
										game.dropFlag = 6;
										game.hoverEnemy = game.targetIndex;
										game.playerUnits[game.targetIndex].status = 0;
									}
									
									// A player unit was hit. Outside the enemy phase play returns
									// to the player. In the enemy phase the next enemy takes its
									// turn.
									if(game.actionState != 9)
									{
										if(game.noEnemyAdjacent(0))
										{
											game.commandCount = 18;
											game.commandFlag = 0;
										}
										else {
											game.selectNextPlayer();
										}
									}
									else
									{
										game.attackAnim = 0;
										game.focusedEnemyIndex++;
									}
								}
							}
						}
						else if(game.confirmState == 0 && game.menuSlide == 2)
						{
							// Highest tacticIndex for each menu. The action menu has 0..4, the
							// other menus 0..3, and the skill list 0..skillCount-1. Values outside
							// the range wrap around.
							int maxIndex = 4;
							
							if(game.subMenuKind == 2)
								maxIndex = 3;
							
							if(game.subMenuKind == 1)
								maxIndex = 3;
							else if(game.subMenuKind == 3)
								maxIndex = game.playerUnits[game.activeUnitIndex].skillCount - 1;
							
							if(game.keyRightHeld == 1)
								game.tacticIndex++;
							else if(game.keyLeftHeld == 1)
								game.tacticIndex--;
							else if(game.softKeyRightHeld == 1)
							{
								if(game.subMenuKind != 3 || game.playerUnits[game.activeUnitIndex].mp >= game.tacticCosts[game.activeUnitIndex][game.tacticIndex])
									game.confirmState = -1;
							}
							else if(game.softKeyLeftTimer == 1)
							{
								if(game.subMenuKind == 3)
								{
									game.confirmState = -3;
									game.directionPending = 0;
								}
								else if(game.subMenuKind == 1)
								{
									game.confirmState = -2;
									game.actionState = 0;
								}
								else
								{
									// Cancelling the after-move menu undoes the move. The unit
									// goes back to savedCol, savedRow and savedFacing and can act
									// again.
									game.confirmState = -2;
									game.actionState = 0;
									game.playerUnits[game.activeUnitIndex].x = game.savedCol;
									game.playerUnits[game.activeUnitIndex].y = game.savedRow;
									game.playerUnits[game.activeUnitIndex].facing = game.savedFacing;
									game.playerUnits[game.activeUnitIndex].acted = 1;
									game.playerUnits[game.activeUnitIndex].moved = 0;
									game.selectedCol = game.savedCol;
									game.selectedRow = game.savedRow;
								}
							}

							if(game.tacticIndex > maxIndex)
							{
								game.tacticIndex = 0;
							}

							if(game.tacticIndex < 0)
							{
								game.tacticIndex = maxIndex;
							}
						}
						else if(game.actionState == 10)
						{
							// The charge takes 25 frames. Its damage is 1.5 times the estimate
							// using integer division, so an estimate of 41 gives 61.
							game.attackAnimCounter++;
							if (game.attackAnimCounter >= 25)
							{
								game.playerUnits[game.hoveredIndex].acted = 0;
								game.playerUnits[game.hoveredIndex].moved = 1;
								game.selectedCol = game.playerUnits[game.hoveredIndex].x;
								game.selectedRow = game.playerUnits[game.hoveredIndex].y;
								game.activeUnitIndex = game.hoveredIndex;
								game.actionCounter = 10;
								game.damageTotal = game.estimatePlayerDamage(game.activeUnitIndex, game.activeIndex) * 15 / 10;
								game.attackerIndex = game.activeUnitIndex;
								game.targetIndex = 10 + game.activeIndex;
								game.actionState = 0;
								game.attackAnimCounter = 0;
								// tacticCosts column 1 is the cost of skill 1, the skill that
								// started this charge.
								game.playerUnits[game.hoveredIndex].mp -= game.tacticCosts[game.hoveredIndex][1];
								game.selectedIndex = -1;
							}
						}
						else if(game.actionState == 0)
						{
							if (game.fireFlag == 1)
							{
								game.promptType = 10;
								game.promptState = 2;
								game.cursorSide = 0;
							}
							else if(game.keyRightHeld == 1 || game.keyDownHeld == 1)
							{
								if(game.selectedRow < game.mapSize - 1)
									game.selectedRow++;
							}
							else if(game.pendingBeta == 1 || game.pendingDelta == 1)
							{
								if(game.selectedCol > 0)
									game.selectedCol--;
							}
							else if(game.keyLeftHeld == 1 || game.keyUpHeld == 1)
							{
								if(game.selectedRow > 0)
									game.selectedRow--;
							}
							else if(game.pendingAlpha == 1 || game.pendingGamma == 1)
							{
								if(game.selectedCol < game.mapSize - 1)
									game.selectedCol++;
							}
							else if(game.softKeyRightHeld == 1)
							{
								if(game.menuSlide == 0)
								{
									if(game.activeUnitIndex == -1)
									{
										// With no unit selected, the system menu opens only when
										// no living player unit or enemy stands on the cursor
										// cell.
										boolean free = true;
										
										for(int p = 0; p < 5; p++)
										{
											if(game.playerUnits[p].status == 1 && game.selectedCol == game.playerUnits[p].x && game.selectedRow == game.playerUnits[p].y)
											{
												free = false;
												break;
											}
										}
										
										for(int p = 0; p < game.enemyCount; p++)
										{
											if(game.enemyUnits[p].status == 1 && game.selectedCol == game.enemyUnits[p].x && game.selectedRow == game.enemyUnits[p].y)
											{
												free = false;
												break;
											}
										}
										
										if(free)
										{
											game.subMenuKind = 1;
											game.confirmState = 1;
											game.tacticIndex = 0;
										}
									}
									else if(game.playerUnits[game.activeUnitIndex].acted == 1)
									{
										if(game.playerUnits[game.activeUnitIndex].moved == 0)
										{
											game.subMenuKind = 0;
											// The position is saved before moving so that
											// cancelling can restore it.
											game.savedFacing = game.playerUnits[game.activeUnitIndex].facing;
											game.savedCol = game.playerUnits[game.activeUnitIndex].x;
											game.savedRow = game.playerUnits[game.activeUnitIndex].y;
										}
										else
										{
											game.subMenuKind = 2;
										}
										
										game.confirmState = 1;
										game.tacticIndex = 0;
									}
								}
							}
							else if(game.nextUnitKeyHeld == 1)
							{
								game.selectNextPlayer();
							}
							else if(game.softKeyLeftTimer == 1)
							{
								// nextScreenState 0 makes stepState call rotateMap instead of
								// changing screens.
								game.transitionState = 3;
								game.nextScreenState = 0;
							}
						}
						else if(game.actionState != 6 && game.actionState != 5 && game.actionState != 4)
						{
							if(game.actionState == 9)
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
								
								// Each enemy turn goes through the steps of attackAnim: 0 picks
								// the next enemy, 1 chooses a target, 2 walks the path, and 3
								// attacks.
								if(game.attackAnim == 0)
								{
									game.advanceEnemy();
									// advanceEnemy leaves -1 once no enemy is left to act. The
									// player phase then starts again with every unit ready.
									if(game.focusedEnemyIndex == -1)
									{
										game.actionState = 0;
										game.commandCount = 18;
										game.commandFlag = 1;
										game.activeUnitIndex = -1;
										for(int p = 0; p < 5; p++)
										{
											game.playerUnits[p].acted = 1;
											game.playerUnits[p].moved = 0;
										}
										game.selectNextPlayer();
									}
									else
									{
										game.attackAnim++;
										game.cursorCol = game.enemyUnits[game.focusedEnemyIndex].x;
										game.cursorRow = game.enemyUnits[game.focusedEnemyIndex].y;
										game.pathMode = 0;
										// Searches up to 10 steps from the enemy's position.
										game.moveRange = 10;
										game.initDistanceMap();
									}
								}
								else if(game.attackAnim == 1)
								{
									// pick the nearest reachable cell beside a living player unit
									int target = -1;
									int side = -1;
									int best = 99;
									for(int p = 0; p < 5; p++)
									{
										if(game.playerUnits[p].status == 1)
										{
											for(int d = 0; d < 4; d++)
											{
												// A side cell qualifies if it is reachable or if the
												// enemy already stands on it. The lowest reachCost
												// wins and 99 means nothing was found.
												if((game.canReach(game.playerUnits[p].x - dx[d], game.playerUnits[p].y - dy[d])
														|| game.enemyUnits[game.focusedEnemyIndex].x == game.playerUnits[p].x - dx[d]
														&& game.playerUnits[p].y - dy[d] == game.enemyUnits[game.focusedEnemyIndex].y)
														&& best > game.reachCost)
												{
													best = game.reachCost;
													target = p;
													side = d;
												}
											}
										}
									}
									
									if(best < 99)
									{
										game.attackerIndex = target;
										// Product 0 with abs(dx + dy) equal to 1 means the enemy
										// is already next to the target, so no path is needed.
										if((game.playerUnits[target].x - game.enemyUnits[game.focusedEnemyIndex].x)
												* (game.playerUnits[target].y - game.enemyUnits[game.focusedEnemyIndex].y) == 0
												&& Math.abs(game.playerUnits[target].x - game.enemyUnits[game.focusedEnemyIndex].x + game.playerUnits[target].y
												- game.enemyUnits[game.focusedEnemyIndex].y) == 1)
										{
											game.pathLength = 0;
											game.attackAnim = 2;
										}
										else if(game.findPath(game.playerUnits[target].x - dx[side], game.playerUnits[target].y - dy[side], 4))
										{
											game.attackAnim = 2;
										}
									}
									else
									{
										game.attackAnim = 0;
										game.focusedEnemyIndex++;
									}
								}
								else if(game.attackAnim == 2)
								{
									// pathSteps is used from the end backwards, one step per
									// frame.
									int step = game.pathLength - 1;
									if(game.enemyCanAttack(game.focusedEnemyIndex, game.attackerIndex))
									{
										game.attackAnim = 3;
										int enemyX = game.enemyUnits[game.focusedEnemyIndex].x;
										int unitX = game.playerUnits[game.attackerIndex].x;
										int enemyY = game.enemyUnits[game.focusedEnemyIndex].y;
										int unitY = game.playerUnits[game.attackerIndex].y;
										// facing codes follow the move methods: 0 down, 1 left, 2
										// up, 3 right.
										if(enemyY == unitY)
										{
											if(enemyX > unitX)
												game.enemyUnits[game.focusedEnemyIndex].facing = 1;
											else
												game.enemyUnits[game.focusedEnemyIndex].facing = 3;
										}
										else if(enemyY > unitY)
											game.enemyUnits[game.focusedEnemyIndex].facing = 2;
										else
											game.enemyUnits[game.focusedEnemyIndex].facing = 0;
									}
									else if(step < 0)
									{
										// Path finished. The attack still goes ahead if reachCost
										// is 4 or less or if the enemy can attack from where it
										// stands.
										if(game.reachCost <= 4)
										{
											game.attackAnim = 3;
										}
										else if(game.enemyCanAttack(game.focusedEnemyIndex, game.attackerIndex))
										{
											game.attackAnim = 3;
										}
										else
										{
											game.attackAnim = 0;
											game.focusedEnemyIndex++;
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
										game.selectedCol = game.enemyUnits[game.focusedEnemyIndex].x;
										game.selectedRow = game.enemyUnits[game.focusedEnemyIndex].y;
										game.pathLength--;
									}
								}
								else if(game.attackAnim == 3)
								{
									for(int d = 0; d < 4; d++)
									{
										if(game.playerUnits[game.attackerIndex].x - dx[d] == game.enemyUnits[game.focusedEnemyIndex].x
												&& game.playerUnits[game.attackerIndex].y - dy[d] == game.enemyUnits[game.focusedEnemyIndex].y)
										{
											// d + 1 turns the enemy toward the target: d = 0 means
											// the target is to the left, which gives facing 1.
											game.enemyUnits[game.focusedEnemyIndex].facing = (d + 1) % 4;
											break;
										}
									}
									game.actionCounter = 10;
									game.damageTotal = game.estimateEnemyDamage(game.focusedEnemyIndex, game.attackerIndex);
									// Damage is subtracted at once. Whether the unit falls is
									// checked when actionCounter reaches 0.
									game.playerUnits[game.attackerIndex].hp -= game.damageTotal;
									game.targetIndex = game.attackerIndex;
								}
							}
							else if(game.actionState == 1)
							{
								if(game.keyRightHeld == 1 || game.keyDownHeld == 1)
								{
									if(game.selectedRow < game.mapSize - 1)
										game.selectedRow++;
								}
								else if(game.pendingBeta == 1 || game.pendingDelta == 1)
								{
									if(game.selectedCol > 0)
										game.selectedCol--;
								}
								else if(game.keyLeftHeld == 1 || game.keyUpHeld == 1)
								{
									if(game.selectedRow > 0)
										game.selectedRow--;
								}
								else if(game.pendingAlpha == 1 || game.pendingGamma == 1)
								{
									if(game.selectedCol < game.mapSize - 1)
										game.selectedCol++;
								}
								else if(game.softKeyRightHeld == 1)
								{
									// The path is limited to 99 steps. softKeyRightHeld is cleared
									// so the press cannot take effect again this frame.
									if(game.findPath(game.selectedCol, game.selectedRow, 99))
									{
										game.actionState = 2;
										// unitMap is updated to the destination before the walk
										// animation starts.
										game.unitMap[game.cursorCol][game.cursorRow] = 0;
										game.unitMap[game.selectedCol][game.selectedRow] = game.activeUnitIndex;
										game.directionPending = 0;
									}
									game.softKeyRightHeld = 0;
								}
								else if(game.softKeyLeftTimer == 1)
								{
									game.directionPending = 0;
									game.actionState = 0;
									game.selectedCol = game.cursorCol;
									game.selectedRow = game.cursorRow;
									game.confirmState = 1;
									game.tacticIndex = 0;
								}
							}
							else if(game.actionState == 2)
							{
								int step = game.pathLength - 1;
								if(step < 0)
								{
									game.actionState = 0;
									game.subMenuKind = 2;
									game.confirmState = 1;
									game.tacticIndex = 0;
									game.playerUnits[game.activeUnitIndex].moved = 1;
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
							if(game.keyRightHeld == 1 || game.keyDownHeld == 1)
							{
								if(game.selectedRow < game.mapSize - 1)
									game.selectedRow++;
							}
							else if(game.pendingBeta == 1 || game.pendingDelta == 1)
							{
								if(game.selectedCol > 0)
									game.selectedCol--;
							}
							else if(game.keyLeftHeld == 1 || game.keyUpHeld == 1)
							{
								if(game.selectedRow > 0)
									game.selectedRow--;
							}
							else if(game.pendingAlpha == 1 || game.pendingGamma == 1)
							{
								if(game.selectedCol < game.mapSize - 1)
									game.selectedCol++;
							}
							else if(game.softKeyRightHeld == 1)
							{
								if(game.actionState == 4)
								{
									int target = game.pickTarget(0);
									if(target > -1)
									{
										// The skill cost is paid by the caster (hoveredIndex). The
										// heal resolves 5 frames later.
										game.playerUnits[game.hoveredIndex].mp -= game.tacticCosts[game.hoveredIndex][game.selectedIndex];
										game.attackAnimCounter = 5;
										game.activeIndex = target;
										game.directionPending = 0;
										game.actionState = 0;
										game.playerUnits[game.hoveredIndex].acted = 0;
										game.playerUnits[game.hoveredIndex].moved = 1;
										game.selectedCol = game.playerUnits[game.hoveredIndex].x;
										game.selectedRow = game.playerUnits[game.hoveredIndex].y;
										game.activeUnitIndex = game.hoveredIndex;
									}
								}
								else if(game.actionState == 5)
								{
									int target = game.pickTarget(1);
									if(target > -1)
									{
										// Skill 1 for units 0 and 4 starts the 25-frame charge
										// (actionState 10) instead of hitting at once.
										if(game.selectedIndex == 1 && (game.hoveredIndex == 0 || game.hoveredIndex == 4))
										{
											game.attackAnimCounter = 0;
											game.activeIndex = target;
											game.directionPending = 0;
											game.actionState = 10;
										}
										else
										{
											game.actionCounter = 10;
											game.damageTotal = game.estimatePlayerDamage(game.activeUnitIndex, target);
											game.attackerIndex = game.activeUnitIndex;
											game.targetIndex = 10 + target;
											game.actionState = 0;
											game.directionPending = 0;
											game.playerUnits[game.activeUnitIndex].acted = 0;
											game.playerUnits[game.activeUnitIndex].moved = 1;
											// selectedIndex -1 is a plain attack, which costs no
											// mp.
											if(game.selectedIndex != -1)
											{
												game.playerUnits[game.activeUnitIndex].mp -= game.tacticCosts[game.activeUnitIndex][game.selectedIndex];
											}
											game.selectedIndex = -1;
										}
									}
								}
								else if(game.actionState == 6)
								{
									int target = game.pickTarget(0);
									if(target > -1)
									{
										game.cellStates[60 + game.selectIndex].value--;
										game.actionCounter = 10;
										// Item effects by slot: 0 gives +100 hp, 1 gives +200 hp,
										// 2 gives +100 mp, 3 gives +200 mp, and 4 gives +300 of
										// each. damageTotal shows the larger of the two gains.
										int hpGain = 0;
										int mpGain = 0;
										if(game.selectIndex == 0)
											hpGain = 100;
										else if(game.selectIndex == 1)
											hpGain = 200;
										else if(game.selectIndex == 2)
											mpGain = 100;
										else if(game.selectIndex == 3)
											mpGain = 200;
										else if(game.selectIndex == 4)
										{
											mpGain = 300;
											hpGain = 300;
										}
										game.damageTotal = Math.max(hpGain, mpGain);
										game.playerUnits[target].hp = Math.min(game.playerUnits[target].maxHp, game.playerUnits[target].hp + hpGain);
										game.playerUnits[target].mp = Math.min(game.playerUnits[target].maxMp, game.playerUnits[target].mp + mpGain);
										game.targetIndex = target;
										game.actionState = 0;
										game.directionPending = 0;
										game.playerUnits[game.hoveredIndex].acted = 0;
										game.playerUnits[game.hoveredIndex].moved = 1;
										game.selectedCol = game.playerUnits[game.hoveredIndex].x;
										game.selectedRow = game.playerUnits[game.hoveredIndex].y;
										game.activeUnitIndex = game.hoveredIndex;
									}
								}
							}
							else if(game.softKeyLeftTimer == 1)
							{
								if(game.playerUnits[game.activeUnitIndex].moved == 0)
								{
									game.actionState = 0;
									game.subMenuKind = 0;
								}
								else
								{
									game.actionState = 2;
									game.subMenuKind = 2;
									game.tacticIndex = 0;
								}
								game.confirmState = 1;
								game.directionPending = 0;
								game.selectedCol = game.playerUnits[game.activeUnitIndex].x;
								game.selectedRow = game.playerUnits[game.activeUnitIndex].y;
							}
							else if(game.softKeyLeftTimer == 1)
							{
								if(game.playerUnits[game.activeUnitIndex].moved == 0)
								{
									game.actionState = 0;
									game.subMenuKind = 0;
								}
								else
								{
									game.actionState = 2;
									game.subMenuKind = 2;
									game.tacticIndex = 0;
								}
								game.confirmState = 1;
								game.directionPending = 0;
								game.selectedCol = game.playerUnits[game.activeUnitIndex].x;
								game.selectedRow = game.playerUnits[game.activeUnitIndex].y;
							}
						}
					}
					
					// turn the active unit towards the cursor
					if (game.directionPending == 1)
					{
						// Turns the unit toward the cursor. The row takes priority: any cursor on
						// a different row sets up (2) or down (0), and left or right is used only
						// on the same row.
						int unitY = game.playerUnits[game.activeUnitIndex].y;
						int unitX = game.playerUnits[game.activeUnitIndex].x;
						int facing = game.playerUnits[game.activeUnitIndex].facing;
						if (game.selectedRow == unitY)
						{
							if (game.selectedCol < unitX)
								facing = 1;
							else if (game.selectedCol > unitX)
								facing = 3;
						}
						else if (game.selectedCol == unitX)
						{
							if (game.selectedRow < unitY)
								facing = 2;
							else
								facing = 0;
						}
						else if (game.selectedRow < unitY)
							facing = 2;
						else
							facing = 0;
						game.playerUnits[game.activeUnitIndex].facing = facing;
					}
				}
			}
			
			if (game.debugFlag == 1)
				System.out.println ("runend");
			
			// Keys are cleared before drawing so that each press counts for only one frame.
			// serviceRepaints finishes the paint before the next pass.
			game.clearKeys();
			((Canvas)game).repaint();
			((Canvas)game).serviceRepaints();
		}
	}

	// one step of the active player unit along its path
	void moveUnitLeft ()
	{
		// Each step also sets facing to match its direction, using the codes 0 down, 1 left, 2 up,
		// 3 right.
		game.playerUnits[game.activeUnitIndex].x--;
		game.playerUnits[game.activeUnitIndex].facing = 1;
	}

	void moveUnitUp ()
	{
		game.playerUnits[game.activeUnitIndex].y--;
		game.playerUnits[game.activeUnitIndex].facing = 2;
	}

	void moveUnitRight ()
	{
		game.playerUnits[game.activeUnitIndex].x++;
		game.playerUnits[game.activeUnitIndex].facing = 3;
	}

	void moveUnitDown ()
	{
		game.playerUnits[game.activeUnitIndex].y++;
		game.playerUnits[game.activeUnitIndex].facing = 0;
	}

	// one step of the focused enemy along its path
	void moveEnemyLeft ()
	{
		game.enemyUnits[game.focusedEnemyIndex].x--;
		game.enemyUnits[game.focusedEnemyIndex].facing = 1;
	}

	void moveEnemyUp ()
	{
		game.enemyUnits[game.focusedEnemyIndex].y--;
		game.enemyUnits[game.focusedEnemyIndex].facing = 2;
	}

	void moveEnemyRight ()
	{
		game.enemyUnits[game.focusedEnemyIndex].x++;
		game.enemyUnits[game.focusedEnemyIndex].facing = 3;
	}

	void moveEnemyDown ()
	{
		game.enemyUnits[game.focusedEnemyIndex].y++;
		game.enemyUnits[game.focusedEnemyIndex].facing = 0;
	}
}
