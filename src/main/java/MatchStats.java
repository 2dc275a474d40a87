/*
 * Runs the game's menu scene as a state machine keyed by an int state. setState builds the screen
 * for a state. update polls the active components each frame and chooses the next state.
 * switchState first releases what the current state built, records it as returnState, drops
 * pending keys, then calls setState. The league flow runs from state 8 to the team list (5), back
 * to 8, then through match setup (12), the intro (13), the match scene, the result (14), season
 * end (18) and the save dialog (19). Settings are read from a record at construction, and
 * resume/suspend load and free fonts, assets and the title bar around all of this.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Menu scene of the game: main menu, options and the league season screens.
 */
public final class MatchStats extends GameScreen {
	/**
	 * Set by the first resume, so later resumes skip creating the small font and league data and
	 * preparing sprites, tile maps and scene 1.
	 */
	private boolean fontsLoaded = false;

	/**
	 * Current league session data.
	 */
	private League league;

	/**
	 * Title bar at the top of the screen.
	 */
	private Dialog titleBar;

	/**
	 * Vertical position of the kit preview.
	 */
	private int offsetY;

	/**
	 * UI components of the current state, polled and released together.
	 */
	private Vector pendingPanels = new Vector();

	/**
	 * Back soft key.
	 */
	private ToggleIcon backKey;

	/**
	 * Confirm soft key.
	 */
	private ToggleIcon confirmKey;

	/**
	 * Second item of the title bar, captured when a match is picked on the league menu and used by
	 * state 12 as the banner title.
	 */
	private byte[] pageData;

	/**
	 * Settings stored in the config record.
	 */
	private int savedMode;

	/**
	 * Volume step 0..10 shown by the options menu; the engine gets ten times this value.
	 */
	private int savedLevel;

	/**
	 * Index into SPEED_LEVELS, matching the five entries of the match setup menu.
	 */
	private int savedSpeed;

	/**
	 * Last argument of startMatch; for example the default savedSpeed 2 passes 7.
	 */
	private static int[] SPEED_LEVELS = { 3, 5, 7, 10, 15 };

	/**
	 * State entered after a dialog is confirmed.
	 */
	private int returnTo;

	/**
	 * State entered when the match scene is left.
	 */
	private int matchExitState;

	/**
	 * Match report read in state 14; homeGoals and awayGoals are the scores shown.
	 */
	public int result, homeGoals, awayGoals;

	/**
	 * Selection kept for the season end menu.
	 */
	private int menuIndex;

	/**
	 * 0 shows the season summary and 1 the season end menu; update advances it on confirm.
	 */
	private int seasonEndStep;

	/**
	 * Last selected main menu item.
	 */
	private int lastSelection = 0;

	/**
	 * Step of the league screen (state 8).
	 */
	private int phase;

	/**
	 * Team picked in the team list, -1 when cancelled.
	 */
	private int chosenIndex;

	/**
	 * Selected item of the league menu.
	 */
	private int subIndex;

	/**
	 * Set once the match result has been recorded.
	 */
	private boolean resultRecorded;

	/**
	 * Option set shown by the save dialog (state 19).
	 */
	private int resultMode;

	/**
	 * Relays created dimensions to the construction code of a dialog
	 */
	private int dialogWidth, dialogHeight;
	/**
	 * Inner margins of the message box; with showDialog's 96 pixel width and 7 pixel padding, text
	 * wraps to 82 pixels.
	 */
	private int dialogPadX, dialogPadY;

	/**
	 * Font and wrapped lines handed to the Dialog of state 26, dropped when that state is left and
	 * on suspend.
	 */
	private Object[] dialogArgs;
	/**
	 * Team index of this round's opponent, set by selectTeam and used for its badge frame and by
	 * startMatch.
	 */
	private int opponentSlot;

	/**
	 * Sets up the scene by loading menu settings and audio configuration
	 *
	 * @throws IOException
	 */
	public MatchStats() throws IOException {
		// Defaults kept when there is no record; if a read fails midway, the fields read so far
		// keep their stored values and the rest keep these.
		savedMode = 0;
		savedLevel = 6;
		savedSpeed = 2;
		DataInputStream fileInputStream = null;
		try {
			// A null stream means no stored record. The three ints must be read in the order
			// saveSettings writes them.
			if ((fileInputStream = (openRecord("sp_RMF2009CFG"))) != null) {
				savedMode = fileInputStream.readInt();
				savedLevel = fileInputStream.readInt();
				savedSpeed = fileInputStream.readInt();
			}
		} catch (Exception e) {
		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
		// A stored mode of 1 toggles the sound when the engine starts with it enabled, so the
		// saved choice takes effect at launch.
		if (savedMode == 1 && Engine.instance.enabled) {
			Engine.instance.toggleSound();
		}
		// Level 0..10 becomes volume 0..100.
		Engine.instance.setVolume(savedLevel * 10);
	}

	/**
	 * Writes the same three ints in the order the constructor reads them; changing either order
	 * breaks the other.
	 */
	public final void saveSettings(DataOutputStream dos) throws IOException {
		dos.writeInt(savedMode);
		dos.writeInt(savedLevel);
		dos.writeInt(savedSpeed);
	}

	/**
	 * Enters the given state and builds its screen.
	 */
	private void setState(int newState) {
		System.gc();
		currentState = newState;
		switch (newState) {
		/**
		 * Main menu
		 */
		case 0:
			// Releasing badges and resetting the data source drops any league session, so both new
			// and continued seasons start from clean data.
			releaseBadges();
			dataSource.reset();
			opponentTeam = null;
			league = null;
			redrawBackground(true);
			menu = new Stadium(this, new byte[][] { loadText(15),
					loadText(16), loadText(0), loadText(1), loadText(17),
					loadText(12) }, loadImage(5), 89);
			menu.style = 1;
			menu.selectedIndex = lastSelection;
			menu.setPosition(64, 63 + 4, 3);
			menu.activate();
			titleBar.setTitle(loadText(13));
			break;
		/**
		 * Options
		 */
		case 2:
			// drawPanel sets posX/posY/sizeW/sizeH, which the menu position below reads, so it
			// must come first.
			drawPanel(7, 35, 112, 60, loadText(0));
			menu = new Stadium(this, new byte[][] { loadText(39), loadText(42) },
					 new byte[][][] {
					 {loadText(40), loadText(41) },
					 {toBytes("0"), toBytes("1"), toBytes("2"), toBytes("3"), toBytes("4"), toBytes("5"), toBytes("6"),
					 toBytes("7"), toBytes("8"), toBytes("9"), toBytes("10") }
					 }, loadImage(5), 44);
			// Values come from the saved fields and are written back by switchState when state 2
			// is left.
			menu.setValue(0, savedMode);
			menu.setValue(1, savedLevel);
			menu.setPosition(64, posY + 23, 17);
			menu.activate();
			addPanel(menu);
			createConfirmKey();
			break;
		/**
		 * Text page
		 */
		case 3:
			// Shows whatever update appended to Dialog just before entering this state, titled
			// with the title bar's second item.
			showMessageArgs(Dialog.collect());
			createConfirmKey();
			break;
		/**
		 * Team list with the description of the selected team
		 */
		case 5: {
			// The team names form a single value list. 1 % teamCount preselects the second team,
			// or the first when there is only one.
			int teamCount = dataSource.teamCount;
			byte[][][] names = new byte[1][teamCount][];
			for (int i = 0; i < teamCount; i++) {
				names[0][i] = dataSource.teams[i].name;
			}
			menu = new Stadium(this, -1, 0, new byte[][] { null }, names, loadImage(5));
			menu.setPosition(64, 28, 17);
			menu.seats[0].enabled[0] = false;
			menu.setValue(0, 1 % teamCount);
			menu.activate();
			createConfirmKey();
			// The info dialog sits 8 pixels inside the panel. It is the only entry in
			// pendingPanels here, which handleEvent relies on when it reads element 0.
			drawPanel(11, 51, 104, 64, null);
			Dialog info;
			(info = new Dialog(this, posX + 8, posY + 8, sizeW - 8 - 8,
					sizeH - 8 - 8, 17, 0, new Object[] { smallFont,
							wrapText(dataSource.teams[menu.getValue(0)].description,
									smallFont, sizeW - 8 - 8) })).layout();
			addPanel(info);
			createBackKey();
			break;
		}
		/**
		 * Team kit
		 */
		case 7:
			titleBar.setTitle(loadText(3));
			// handleEvent redraws the kit at the same offsetY when the choice changes.
			offsetY = 73;
			// Released again by switchState when state 7 is left.
			loadAssets(7, 8);
			layoutKitScreen(offsetY);
			drawTeamKit(84, offsetY, bufferGraphics);
			break;
		/**
		 * League screen
		 */
		case 8:
			try {
				// When the round counter has reached roundCount, the season is over: play a sound,
				// reset the season end step and cursor, and go to state 18 instead of the league
				// screen.
				if (league != null && league.currentRound == league.roundCount) {
					Engine.instance.play(2, 1);
					seasonEndStep = 0;
					menuIndex = 0;
					switchState(18);
					return;
				}
				switch (phase) {
				case 0:
					// Phase 0 loads the club and competition before the team list is shown, so the
					// list reads the loaded teams.
					game.needsRepaint = false;
					loadClub("1d");
					dataSource.loadCompetition("1d_league.bin", "sp_RMF2009_1D_LEAGUE");
					league = dataSource.competition;
					// The team list comes back to state 8, whose next phase builds its screen;
					// switchState also releases what this phase left.
					phase++;
					subIndex = 0;
					nextState = 8;
					switchState(5);
					return;
				// Phase 1 runs when the team list returns. -1 means it was backed out, so go to
				// the main menu; otherwise apply the team and show the intro. Phase stays 1 until
				// update sees confirm.
				case 1:
					if (chosenIndex == -1) {
						switchState(0);
						return;
					}
					applyChoice(chosenIndex);
					titleBar.setTitle(loadText(15));
					// Each append adds to Dialog's pending content, and collect hands it all to
					// showMessage's text area, which is 92 pixels wide.
					Dialog.append(wrapText(insertText(formatText(23, league.name),
							dataSource.myTeam.name), smallFont, 92));
					Dialog.newLine();
					Dialog.append(wrapText(league.description, smallFont, 92));
					Dialog.newLine();
					Dialog.append(wrapText(formatText(24, formatStatus()),
							smallFont, 92));
					Dialog.append(mediumFont);
					Dialog.newLine();
					Dialog.append(loadText(28));
					showMessage(loadText(22), Dialog.collect());
					createConfirmKey();
					break;
				case 2:
					// Phase 2 is the league menu. selectTeam fixes this round's opponent, venue
					// and title, and subIndex restores the last cursor.
					menu = new Stadium(this, 0,
							 new byte[][] { loadText(19),
							 loadText(3), loadText(18),
							 loadText(0), loadText(1) }, loadImage(5));
					menu.style = 1;
					selectTeam(league.currentRound);
					menu.selectedIndex = (subIndex);
					menu.setPosition(64, 63 + 4, 3);
					menu.activate();
					createBackKey();
					break;
				case 4:
					// Phase 4 follows continuing a saved season. The round is shown one-based, so
					// round 0 reads as 1.
					subIndex = 0;
					titleBar.setTitle(league.name);
					Dialog.append(wrapText(insertText(
							insertText(formatText(30, league.name),
									toBytes("" + (league.currentRound + 1))),
							dataSource.myTeam.name), smallFont, 92));
					Dialog.newLine();
					Dialog.append(wrapText(league.description, smallFont, 92));
					Dialog.newLine();
					Dialog.append(wrapText(formatText(24, formatStatus()),
							smallFont, 92));
					Dialog.append(mediumFont);
					Dialog.newLine();
					Dialog.append(loadText(28));
					showMessage(loadText(29), Dialog.collect());
					createConfirmKey();
					break;
				}
			} catch (Exception e) {
			}
			break;
		/**
		 * League table
		 */
		case 10:
			titleBar.setTitle(loadText(19));
			// The cursor starts on the user's team, using its table position.
			menu = new Stadium(this, league.buildTable(), loadImage(5), 89);
			menu.style = 1;
			menu.selectedIndex = (league.standings[dataSource.myTeamIndex].position);
			menu.scrollToSelection();
			menu.setPosition(64, 67 + 3, 3);
			menu.activate();
			createBackKey();
			break;
		/**
		 * Match setup
		 */
		case 12:
			// -1 for both scores tells drawBanner to draw only the versus sign.
			drawBanner(pageData, -1, -1, 35);
			drawPanel(12, 69, 102, 46, null);
			menu = new Stadium(this, new byte[][] { loadText(43) },
					new byte[][][] { { loadText(44), loadText(45),
							loadText(46), loadText(47), loadText(48) } },
					loadImage(5), 25);
			// Centers on the bounds that drawPanel just set.
			centerMenu();
			menu.setValue(0, savedSpeed);
			menu.activate();
			addPanel(menu);
			createBackKey();
			createConfirmKey();
			break;
		/**
		 * Match intro text
		 */
		case 13:
			// Zero makes the first confirm show a second intro page instead of starting the match.
			introCount = 0;
			Dialog.append(mediumFont);
			Dialog.appendPage(loadPage(2), 92);
			showMessage(loadText(49), Dialog.collect());
			createConfirmKey();
			break;
		/**
		 * Back from a match
		 */
		case 14:
			switch (result) {
			case 0:
				// The flag stops a rebuild of state 14, such as resume calling
				// setState(currentState), from recording the result and advancing the round twice.
				if (!resultRecorded) {
					league.recordResult(this, homeGoals, awayGoals);
					league.currentRound++;
					resultRecorded = true;
				}
				drawBanner(loadText(20), homeGoals, awayGoals, 56);
				createConfirmKey();
				break;
			case 1:
				// Result 1 goes to the save dialog with only its two-option set.
				resultMode = 1;
				switchState(19);
				return;
			}
			break;
		/**
		 * Season end
		 */
		case 18:
			titleBar.setTitle(loadText(31));
			switch (seasonEndStep) {
			case 0:
				// Positions are zero-based and shown plus one. Finishing at or above the objective
				// (nr <= objective) picks text 33, otherwise 34. For example, objective 3 and nr 2
				// gives 33.
				int nr = league.standings[dataSource.myTeamIndex].position;
				Dialog.append(wrapText(
						insertText(formatText(32, formatStatus()),
						toBytes("" + (nr + 1))),
						smallFont, 92));
				Dialog.newLine();
				Dialog.append(wrapText(loadText(33), smallFont, 92));
				Dialog.newLine();
				Dialog.append(mediumFont);
				Dialog.append(wrapText(loadText(35), mediumFont,
						92));
				if (nr <= dataSource.myTeam.objective) {
					showMessage(loadText(33),
							Dialog.collect());
				} else {
					showMessage(loadText(34), Dialog.collect());
				}
				break;
			case 1:
				// Step 1 shows a single-item menu that leads to the league table.
				drawPanel(19, 38, 89, 57, loadText(0));
				menu = new Stadium(this, new byte[][] { loadText(19) },
						loadImage(5), 32);
				menu.setPosition(64, posY + 23, 17);
				menu.selectedIndex = menuIndex;
				menu.activate();
				addPanel(menu);
				break;
			}
			// Both steps get a confirm key: step 0 uses it to advance, step 1 to leave for the
			// main menu.
			createConfirmKey();
			break;
		/**
		 * Save dialog
		 */
		case 19: {
			// Row 0 has three options: save, leave without saving, or go back to the league
			// (update's cases 0, 1, 2). Row 1, used after a match result of 1, offers no way back.
			byte[][][] status = { //
					{ loadText(9), loadText(10), loadText(11) },
					{ loadText(9), loadText(10) } };
			byte[][] message = layoutText(8, smallFont, 92 - 4);
			// The height is the message height, plus one image-5 height per option, plus 20 pixels
			// of margins. The panel is centered on y 68; for example, a height of 60 puts its top
			// at 38.
			int textHeight = smallFont.measureHeight(message) + status[resultMode].length
					* loadImage(5).getHeight() + 6 + 7 + 7;
			drawPanel(12, 68 - (textHeight >> 1), 102, textHeight, null);
			addPanel(new Dialog(this, posX + 7,
							posY + 7, sizeW - 7 - 7,
							sizeH - 7 - 7, 17, 0, new Object[] { smallFont,
									message }));
			menu = new Stadium(this, 0, status[resultMode], loadImage(5));
			menu.setPosition(64, posY + sizeH - menu.height
					- 7, 17);
			menu.activate();
			addPanel(menu);
			break;
		}
		/**
		 * Message dialog
		 */
		case 26:
			// Subtraction binds tighter than the shift, so this centers the box; a 128 wide screen
			// and the 96 width give x 16.
			int px = screenWidth - dialogWidth >> 1, py = screenHeight - dialogHeight >> 1;
			drawPanel(px, py, dialogWidth, dialogHeight, null);
			Dialog dialog = new Dialog(this, posX + dialogPadX, posY
					+ dialogPadY, sizeW - dialogPadX - dialogPadX, sizeH
					- dialogPadY - dialogPadY, 17, 0, dialogArgs);
			dialog.layout();
			addPanel(dialog);
			createConfirmKey();
			break;
		}
		// Every built screen requests a repaint, including states that built nothing.
		game.needsRepaint = true;
		System.gc();
	}

	public final void update() {
		switch (currentState) {
		case 0:
			// poll is negative while nothing is chosen; only a real choice updates the remembered
			// cursor.
			int selected = menu.poll();
			if (selected >= 0) {
				lastSelection = menu.selectedIndex;
			}
			switch (selected) {
			case 0:
				/**
				 * New season
				 */
				this.phase = 0;
				switchState(8);
				return;
			case 1:
				/**
				 * Continue the saved season
				 */
				try {
					DataInputStream fileInputStream;
					// A missing record or any failure while loading ends at message 57, which
					// returns to the main menu. Success goes to the league screen's resume message
					// (phase 4).
					if ((fileInputStream = openRecord("sp_RMF2009GAM")) != null) {
						loadClub("1d");
						dataSource.load(fileInputStream);
						league = dataSource.competition;
						fileInputStream.close();
						drawBadge();
						phase = 4;
						switchState(8);
						return;
					}
				} catch (Exception e) {
				}
				showDialog(57, currentState);
				return;
			case 2:
				/**
				 * Setup menu
				 */
				switchState(2);
				return;
			case 3:
				/**
				 * About menu
				 */
				Dialog.appendPage(loadPage(0), 92);
				switchState(3);
				return;
			case 4:
				/** Web link, then exit */
				try {
					game.midlet
							.platformRequest("http://club.example");
				} catch (Exception e) {
				}
			case 5:
				/**
				 * Exit
				 */
				break;
			default:
				return;
			}
			// Only cases 4 and 5 reach this; case 4 has no break, so it exits after the link
			// request.
			game.midlet.destroyApp(false);
			break;
		case 2:
			// Options and text pages go back to returnState, which is whichever state opened them
			// (the main menu or the league screen).
			updatePanels();
			if (confirmKey.poll() >= 0) {
				switchState(returnState);
				break;
			}
			break;
		case 3:
			updatePanels();
			if (confirmKey.poll() >= 0) {
				switchState(returnState);
				break;
			}
			break;
		case 5:

			updatePanels();
			// The team menu is polled apart from the panels because it was never added to
			// pendingPanels.
			menu.poll();
			if (confirmKey.poll() >= 0) {
				// nextState is 8 here, so league phase 1 receives the chosen index. Backing out
				// sets -1, and returnState is also 8.
				chosenIndex = menu.getValue(0);
				switchState(nextState);
				return;
			}
			if (backKey.poll() >= 0) {
				chosenIndex = -1;
				switchState(returnState);
				return;
			}
			break;
		case 7:
			/**
			 * Return once the kit is chosen
			 */
			if (menu.poll() >= 0) {
				switchState(returnState);
			}
			break;
		case 8:
			if (menu != null) {
				selected = menu.poll();
				if (selected >= 0) {
					subIndex = selected;
				}
				switch (selected) {
				case 0:
					switchState(10);
					return;
				case 1:
					switchState(7);
					return;
				case 2:
					// Phase 2 makes the return to state 8 rebuild the league menu. The match exits
					// to state 14, setup confirms into the intro (13), and clearing the flag lets
					// this match's result be recorded once.
					phase = 2;
					pageData = (byte[]) titleBar.items[1];
					matchExitState = 14;
					nextState = 13;
					resultRecorded = false;
					switchState(12);
					return;
				case 3:
					switchState(2);
					return;
				case 4:
					Dialog.appendPage(loadPage(1), 92);
					switchState(3);
					return;
				}
			}
			// The phase 1 and 4 messages end on confirm. Re-entering state 8 through switchState
			// releases the message before phase 2 builds the menu.
			if (phase == 1 || phase == 4) {
				updatePanels();
				if (confirmKey.poll() >= 0) {
					phase = 2;
					switchState(currentState);
					return;
				}
			}
			// The back key exists only on the league menu (phase 2); it opens the three-option
			// save dialog and keeps the cursor for later.
			if (backKey != null && backKey.poll() >= 0) {
				subIndex = menu.selectedIndex;
				closeDialog();
				phase = 2;
				destroyBackKey();
				resultMode = 0;
				switchState(19);
				return;
			}
			break;
		case 10:
			menu.poll();
			if (backKey.poll() >= 0) {
				switchState(returnState);
			}
			break;
		case 12:
			updatePanels();
			// Back and confirm both leave through switchState, which stores the chosen speed
			// either way.
			if (backKey.poll() >= 0) {
				switchState(returnState);
				return;
			}
			if (confirmKey.poll() >= 0) {
				switchState(nextState);
				break;
			}
			break;
		case 14:
			if (confirmKey.poll() >= 0) {
				/**
				 * Back to the league screen
				 */
				switchState(8);
				break;
			}
			break;
		case 13:
			updatePanels();
			if (confirmKey.poll() >= 0) {
				// The first confirm replaces the page with page 4 and stays in state 13; the
				// second starts the match.
				if (introCount == 0) {
					introCount++;
					clearPanels(true);
					Dialog.appendPage(loadPage(4), 92);
					showMessage(loadText(49), Dialog.collect());
					return;
				}
				/**
				 * Start the match, home team first
				 */
				FootballMatch match = (FootballMatch) game.scenes[2];
				// Venue 0 means the user plays at home, so the user's index goes first with flags
				// 0 and 1; otherwise the order and flags swap.
				if (dataSource.venue == 0) {
					match.startMatch(dataSource.myTeamIndex,
							 opponentSlot,
							 0,
							 1,
							 SPEED_LEVELS[savedSpeed]);
				} else {
					match.startMatch(opponentSlot,
							dataSource.myTeamIndex, 1, 0, SPEED_LEVELS[savedSpeed]);
				}
				// matchExitState is 14, so the match returns to the result screen.
				startScene(matchExitState);
				return;
			}
			break;
		case 18:
			switch (seasonEndStep) {
			case 0:
				updatePanels();
				if (confirmKey.poll() >= 0) {
					seasonEndStep++;
					switchState(currentState);
					return;
				}
				break;
			case 1:
				// Choosing the table leaves seasonEndStep at 1, so backing out of the table
				// (returnState 18) rebuilds this menu with menuIndex restoring the cursor.
				selected = menu.poll();
				if (selected >= 0) {
					menuIndex = menu.selectedIndex;
					switch (selected) {
					case 0:
						switchState(10);
						return;
					}
				}
				if (confirmKey.poll() >= 0) {
					switchState(0);
					return;
				}
				break;
			}
			break;
		/**
		 * Save dialog
		 */
		case 19:
			// Option 0 serializes the league data into a byte array and writes it to the game
			// record; a failed write shows message 58 and then the main menu. Option 1 goes to the
			// main menu without saving, and option 2 goes back to the league screen.
			switch (menu.poll()) {
			case 0:
				boolean save = false;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(out);
				try {
					dataSource.save(data);
					save = writeRecord("sp_RMF2009GAM",
							out.toByteArray());
				} catch (Exception e) {
				} finally {
					try {
						out.close();
					} catch (Exception e) {
					}
					try {
						data.close();
					} catch (Exception e) {
					}
				}
				if (!save) {
					showDialog(58, 0);
					return;
				}
				break;
			case 1:
				break;
			case 2:
				switchState(8);
				return;
			default:
				return;
			}
			switchState(0);
			break;
		case 26:
			if (confirmKey.poll() >= 0) {
				// Goes to returnTo, because entering state 26 overwrote returnState with the state
				// that opened the dialog.
				switchState(returnTo);
				return;
			}
			break;
		}
	}

	/**
	 * Releases what the current state built, remembers it as the state to
	 * return to and enters the new one.
	 */
	private void switchState(int newState) {
		System.gc();
		switch (currentState) {
		// State 8 falls through into state 0's closeDialog.
		case 8:
			clearPanels(true);
			destroyConfirmKey();
			destroyBackKey();
		case 0:
			closeDialog();
			break;
		case 2:
			// Options are read from the menu before storing, and the case then falls through into
			// state 3's cleanup.
			savedMode = menu.getValue(0);
			savedLevel = menu.getValue(1);
			GameMIDlet.storeSettings();
			closeDialog();
		case 3:
			clearPanels(true);
			destroyConfirmKey();
			break;
		case 5:
			closeDialog();
			destroyConfirmKey();
			clearPanels(true);
			destroyBackKey();
			break;
		case 7:
			releaseAssets(7, 8);
			closeDialog();
			redrawBackground(true);
			drawBadge();
			break;
		case 10:
			closeDialog();
			clearPanels(true);
			destroyBackKey();
			break;
		case 12:
			// The speed is taken from the menu however setup is left.
			savedSpeed = menu.getValue(0);
			clearPanels(true);
			destroyBackKey();
			destroyConfirmKey();
			break;
		case 13:
			clearPanels(true);
			destroyConfirmKey();
			break;
		case 14:
			redrawBackground(true);
			drawBadge();
			destroyConfirmKey();
			break;
		// State 18 falls through into state 19's cleanup.
		case 18:
			destroyConfirmKey();
		case 19:
			closeDialog();
			clearPanels(true);
			break;
		case 26:
			clearPanels(true);
			destroyConfirmKey();
			dialogArgs = null;
			break;
		}
		System.gc();
		// Recorded after the cleanup and before the new state is built, so the new state can
		// return here.
		returnState = currentState;
		// A key pressed on the state being left does not act on the new one.
		dropKeys();
		setState(newState);
	}

	private int introCount;

	public final void handleEvent(PointerEvent menu, int menuId) {
		int val;
		switch (currentState) {
		/**
		 * Sound options
		 */
		case 2:
			// The value of the row under the cursor. Row 0 is the two-value sound mode and row 1
			// the volume step.
			val = this.menu.getValue(this.menu.selectedIndex);
			switch (this.menu.selectedIndex) {
			case 0:
				// Code 1 is a changed value. The mode has two, so each change flips the sound.
				if (menuId == 1) {
					Engine.instance.toggleSound();
					break;
				}
				break;
			case 1:
				// Volume changes are applied at once, 0..100, without waiting for the menu to
				// close.
				Engine.instance.setVolume(val * 10);
				break;
			}
			break;
		/**
		 * Show the description of the selected team
		 */
		case 5:
			// Element 0 is the info dialog, the only panel state 5 adds.
			Dialog info;
			(info = (Dialog) pendingPanels.elementAt(0)).setLines(wrapText(
					dataSource.teams[this.menu.getValue(0)].description, smallFont,
					info.textWidth));
			info.refresh();
			game.needsRepaint = true;
			break;
		/**
		 * Kit choice
		 */
		case 7:

			// The kit index is the menu's selected index, and the kit is redrawn at once.
			dataSource.myTeam.kit = (byte) (((Stadium) menu).selectedIndex);
			drawTeamKit(84, offsetY, bufferGraphics);
			break;
		}

	}

	/**
	 * Picks the user's team and redraws its badge.
	 *
	 * @param myteam
	 */
	private static void applyChoice(int myteam) {
		dataSource.chooseTeam(myteam);
		drawBadge();
	}

	/**
	 * Draws the badge of the user's team.
	 */
	private static void drawBadge() {
		// Skipped before league data exists or while no team is chosen. 5120 is 5 << 10, the same
		// 10-bit fixed-point coordinates drawBanner uses, and the frame index is the team index.
		if (dataSource != null && dataSource.myTeamIndex >= 0) {
			SpriteSheet frames = (SpriteSheet) StreamedAsset.cache[4];
			if (frames != null) {
				frames.drawFrame(5120, 0, dataSource.myTeamIndex, 0,
						bufferGraphics);
				game.needsRepaint = true;
			}
		}
	}

	private static byte[] formatStatus() {
		byte[] status;
		// Objective 0 picks text 25. An objective below three quarters of the team count (integer
		// division first, so 20 teams gives 15) shows the objective plus one in text 26. Anything
		// else picks text 27.
		byte objective = dataSource.myTeam.objective;
		if (objective == 0) {
			status = loadText(25);
		} else if (objective < dataSource.teamCount /
				4 * 3) {
			status = formatText(26,
					toBytes("" + (objective + 1)));
		} else {
			status = loadText(27);
		}
		return status;
	}

	/**
	 * Draws the match banner: both team badges and names, with the score when
	 * one is given.
	 */
	private void drawBanner(byte[] title, int x1, int x2, int linePos) {
		if (title != null) {
			titleBar.setTitle(title);
		}
		clearBannerArea();
		SpriteSheet spriteSheet = ((SpriteSheet) StreamedAsset.cache[4]);
		int wi2 = spriteSheet.frameWidth >> 1, hi2 = spriteSheet.frameHeight >> 1;
		// Without a score, the badges sit at x 32 and 96; with one, at 30 and 97, and the two
		// numbers sit at 56 and 71 around the versus sign at 62.
		int x = x1 == -1 ? 32 : 30, x3;
		if (x1 == -1) {
			x3 = 96;
			drawVersusSign(bufferGraphics, 51, linePos, 25);
		} else {
			x3 = 97;
			drawVersusSign(bufferGraphics, 62, linePos, 3);
			titleFont.drawText(toBytes("" + x1), 62 - 6, linePos, 3, false,
					bufferGraphics, 1);
			titleFont.drawText(toBytes(
					"" + x2), 62 + 9, linePos, 3, false, bufferGraphics);
		}
		/**
		 * Home team on the left
		 */
		if (dataSource.venue != 0) {
			int aux = x;
			x = x3;
			x3 = aux;
		}
		clear(bufferGraphics);
		// Badges are centered on x, drawn from hi2 + 2 above linePos, with names 2*hi2 + 5 below
		// that top; for example, linePos 56 and frame height 20 give top 44 and names at y 69.
		spriteSheet.drawFrame((x - wi2) << 10, (linePos - (hi2 + 2)) << 10,
				dataSource.myTeamIndex, 0, bufferGraphics);
		spriteSheet.drawFrame((x3 - wi2) << 10, (linePos - (hi2 + 2)) << 10,
				opponentSlot, 0, bufferGraphics);
		titleFont.drawText(dataSource.myTeam.name, x, linePos - (hi2 + 2)
				+ (hi2 * 2 + 5), 17, false, bufferGraphics, 1);
		titleFont.drawText(opponentTeam.name, x3, linePos - (hi2 + 2)
				+ (hi2 * 2 + 5), 17, false, bufferGraphics);
	}

	private TeamProfile opponentTeam;

	/**
	 * Sets the round and finds the user's opponent and venue in it.
	 *
	 * @param round
	 */
	private void selectTeam(int round) {
		league.currentRound = round;
		// Finds the user's fixture by team id in either column. If none matches, matchIndex and
		// opponent keep their previous values.
		for (int i = 0; i < league.matchesPerRound; i++) {
			if (league.leagueData.teams[league.fixtures[round][i][0]]
					.id == league.leagueData.myTeam.id) {
				league.matchIndex = i;
				league.opponent = league.fixtures[round][i][1];
				break;
			}
			if (league.leagueData.teams[league.fixtures[round][i][1]]
					.id == league.leagueData.myTeam.id) {
				league.matchIndex = i;
				league.opponent = league.fixtures[round][i][0];
				break;
			}
		}
		opponentSlot = league.opponent;
		opponentTeam = dataSource.teams[opponentSlot];
		byte myIndex = (byte) dataSource.myTeamIndex;
		byte[][] matches = league.fixtures[league.currentRound];
		int match;
		// A second scan by team index; the venue is home (0) when the user is in the first column.
		for (match = 0; match < league.matchesPerRound && matches[match][0] != myIndex
				&& matches[match][1] != myIndex; match++) {
		}
		dataSource.venue = league.fixtures[league.currentRound][match][0] == myIndex ? 0
				: 1;
		titleBar.setTitle(formatText(5, toBytes(""
				+ (league.currentRound + 1))));
	}

	private void showDialog(int messageID, int exitState) {
		byte[] dialogMessage = loadText(messageID);
		// A fixed 96 by 49 box; returnTo stores where confirm should go, since switchState will
		// overwrite returnState.
		dialogWidth = 96;
		dialogHeight = 49;
		dialogPadX = 7;
		dialogPadY = 6;
		dialogArgs = new Object[] {
				mediumFont,
				wrapText(dialogMessage, mediumFont, dialogWidth
						- dialogPadX - dialogPadX) };
		returnTo = exitState;
		switchState(26);
	}

	private void centerMenu() {
		menu.setPosition(posX + (sizeW >> 1), posY
				+ (sizeH >> 1), 3);
	}

	private void drawPanel(int x, int y, int width, int height, byte[] title) {
		// setBounds runs first, so posX/posY/sizeW/sizeH describe this panel for whatever is
		// placed next; 80 percent of the width is passed on, for example 88 of 110.
		super.setBounds(x, y, width, height);
		PanelRenderer.draw(x, y, width, height, title, (width * 80) / 100,
				0xff4b5562, 0xff92a0ac, bufferGraphics);
	}

	/**
	 * Message dialog display helper:
	 *
	 * @param text
	 */
	private void showMessage(byte[] text, Object[] textComponent) {
		// The text area is inset 9 pixels at the sides, 27 at the top and 10 at the bottom: 92 by
		// 59 inside the 110 by 96 panel.
		drawPanel(9, 19, 110, 96, text);
		addPanel(new Dialog(this, posX + 9, posY + 17
				+ 10, sizeW - 9 - 9, sizeH
				- 17 - 10 - 10, 17, 0, textComponent));
	}

	private void showMessageArgs(Object[] textComponent) {
		showMessage((byte[]) titleBar.items[1], textComponent);
	}

	private void addPanel(PointerEvent panel) {
		pendingPanels.addElement(panel);
	}

	private void clearPanels(boolean renewCanvas) {
		// Each panel is released before the list is cleared. A true renewCanvas also redraws the
		// background and badge; suspend passes false.
		int wsize = pendingPanels.size();
		for (int i = 0; i < wsize; i++) {
			((PointerEvent) pendingPanels.elementAt(i)).release();
		}
		pendingPanels.removeAllElements();
		if (renewCanvas) {
			redrawBackground(true);
			drawBadge();
		}
	}

	private void updatePanels() {
		int wsize = pendingPanels.size();
		for (int i = 0; i < wsize; i++) {
			((PointerEvent) pendingPanels.elementAt(i)).poll();
		}
	}

	private void createBackKey() {
		backKey = new ToggleIcon(this, 0, loadImage(3));
	}

	private void destroyBackKey() {
		// The null check makes repeated calls harmless, since several cleanup paths destroy the
		// same key.
		if (backKey != null) {
			backKey.release();
			backKey = null;
		}
	}

	private void createConfirmKey() {
		confirmKey = new ToggleIcon(this, 1, loadImage(4));
	}

	private void destroyConfirmKey() {
		if (confirmKey != null) {
			confirmKey.release();
			confirmKey = null;
		}
	}

	public final void resume() throws IOException {
		super.resume();
		game.needsRepaint = false;
		// Fonts are loaded before any text or dialog that draws with them.
		DataInputStream in = new DataInputStream(openStream("cfonts.bin"));
		loadFonts(in);
		in.close();
		mediumFont = new BitmapFont(
				new Image[] { loadFontImage(1, 1), loadFontImage(1, 0) }, '!',
				loadFont("mfont.bin"), 10);
		if (!fontsLoaded) {
			smallFont = new BitmapFont(new Image[] { loadFontImage(0, 1),
					loadFontImage(0, 0) }, '!', loadFont("sfont.bin"), 7);
			dataSource = new LeagueData();
			Athlete.loadSprites();
			TileMapLoader.init();
			game.scenes[1].prepare(0);
			fontsLoaded = true;
		}
		loadBackground("bg");
		redrawBackground(false);
		switch (currentState) {
		// States 8 and 14 show team badges, so their images are reloaded before drawBadge.
		case 14:
		case 8:
			reloadBadges();
			break;
		}
		drawBadge();
		titleFont = new BitmapFont(
				new Image[] { loadFontImage(2, 1), loadFontImage(2, 2) }, '!',
				loadFont("lfont.bin"), 12);
		newSceneGraph();
		loadAssets(3, 6);
		loadTexts(1);
		// The title bar must exist before setState, since most states set its title.
		titleBar = new Dialog(this, 33, 3, 89,
				titleFont.getHeight(), 20, 1, new Object[] {
						titleFont, loadText(13) });
		Athlete.loadSprites();
		// Rebuilds the screen of the state that was active when suspend freed everything.
		setState(currentState);
		Engine.instance.stop();
		Engine.instance.play(1, 0);
	}

	public final void suspend() {
		Engine.instance.stop();
		super.suspend();
		// Frees every component, key, font and asset resume created, so the next resume rebuilds
		// them from scratch.
		components.removeAllElements();
		if (titleBar != null) {
			titleBar.release();
			titleBar = null;
		}
		closeDialog();
		clearPanels(false);
		destroyBackKey();
		destroyConfirmKey();
		dialogArgs = null;
		mediumFont = null;
		titleFont = null;
		tinyFont = null;
		clearImages();
		releaseAssets(3, 6);
		System.gc();
	}

}
