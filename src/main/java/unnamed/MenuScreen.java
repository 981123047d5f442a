/*
 * Builds, runs and draws the game's numbered menu screens. activate(screen, arg) sizes the view
 * for one screen, fills it with text items, spacers and two soft keys, then lays it out. update
 * polls keys each frame and turns them into numbered actions, which performAction dispatches:
 * opening another screen, changing options, starting the board, or sending a score or name by SMS.
 * A small state machine ties these together: state 0 is normal input and drawing, state 1 runs a
 * queued transition action, and state 2 waits until active is true again, which dialogOk and
 * dialogNo set after acting on pendingAction. The static images are loaded once by loadImages and
 * shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The item list, bounds, per-screen selection and scroll arrays, mode, state and soft-key slots
 * used below are inherited from ListMenu.
 */
public final class MenuScreen extends ListMenu
{
	/**
	 * Counter for waiting state 2: set to 0 when that state is entered and advanced by 50 per
	 * update, wrapping back to 0 at 500.
	 */
	private int transitionTime;
	private GameBoard game;
	/**
	 * Index of the shop entry being shown, kept in 0..15 by the wrap-around in update and passed
	 * as the argument whenever the screen is rebuilt.
	 */
	private int shopIndex;
	private GameCanvas canvas;
	/**
	 * Height given to every Spacer placed between menu entries.
	 */
	public static int itemSpacing = 24;
	/**
	 * Left edge of the end-level text when levelImage is present; the constructor sets it to 104,
	 * and since it is static the value is shared by all instances.
	 */
	public static int menuLeft = 0;
	
	/**
	 * Records what should follow an SMS send (5, 11 or 39 as set here); dialogOk and dialogNo read
	 * it to pick the next screen or action.
	 */
	private int pendingAction;
	
	/**
	 * Stays null when loading failed; paint checks it before drawing.
	 */
	public static Image background;
	public static Image levelImage;
	public static MenuFrame frame;
	
	
	/**
	 * Each image is loaded only while its field is still null, so repeated calls reuse what is
	 * already loaded. Each failure is logged and leaves that field null without stopping the
	 * others. The frame is first tried as one full image plus selector; if that throws, it is
	 * built from five slices plus the selector instead.
	 */
	public static final void loadImages()
	{
		try
		{
			if (background == null)
				background = GameBoard.loadImage("/img/background.png");
		}
		catch (Exception x)
		{
			Log.log("Error loading menu background = " + x);
		}

		try
		{
			if (frame == null)
				frame = new MenuFrame(Image.createImage("/img/framemenu.png"), Image.createImage("/img/selector.png"));
			
			// Logged whenever this block completes, including when frame had already been loaded
			// by an earlier call.
			Log.log("Full frame loaded");
		}
		catch (Exception x)
		{
			Log.log("Loading sliced frame");
			// The sliced fallback runs only when the full-frame attempt left frame unset.
			if (frame == null)
			{
				try
				{
					frame = new MenuFrame(Image.createImage("/img/frameleft.png"), Image.createImage("/img/frameright.png"), Image.createImage("/img/framecenter.png"), Image.createImage("/img/fill0.png"), Image.createImage("/img/fill1.png"), Image.createImage("/img/selector.png"));
				}
				catch (Exception e)
				{
					Log.log("Error loading menu frame = " + e);
				}
			}
		}
		
		try
		{
			if (levelImage == null)
				levelImage = Image.createImage("/img/level.png");
		}
		catch (Exception e)
		{
			Log.log("Error loading end level image = " + e);
		}
	}
	
	/**
	 * Keeps the canvas and board that the screens and actions read and change, and resets the
	 * shared menuLeft to 104.
	 */
	public MenuScreen(GameCanvas canvas, InputState input, GameBoard game)
	{
		super(input, 40);
		this.canvas = canvas;
		this.game = game;
		transitionTime = 0;
		menuLeft = 104;
	}
	
	/**
	 * Rebuilds the menu for screen number `screen`: bounds first, then reset(), then that screen's
	 * items and soft keys, then layout(). arg selects variant text on some screens. For example,
	 * screen 18 shows Strings.text[81 + arg] and screen 32 shows Strings.text[99 + arg].
	 */
	public final void activate(int screen, int arg)
	{
		currentScreen = screen;
		
		//Default desired bounds
		if (currentScreen == 27 || currentScreen == 28)
		{
			if (GameBoard.frameEdge != null && GameBoard.frame != null)
			{
				// Worked example: a frame 20 wide and scrollbarWidth 4 give originX = 10 + 4 = 14
				// and width = 240 - 20 - 12 = 208; the 240 by 320 screen size is fixed throughout
				// this class.
				originX = (GameBoard.frame.getWidth() >> 1) + scrollbarWidth;
				width = 240 - GameBoard.frame.getWidth() - scrollbarWidth * 3;
				originY = GameBoard.frameEdge.getHeight() >> 1;
				// The height leaves one text line at the bottom for the soft-key labels that paint
				// draws there, plus the frame edge's top and bottom halves.
				viewHeight = 320 - GameCanvas.getTextHeight(GameCanvas.font) - (GameBoard.frameEdge.getHeight());
			}
			else
			{
				// Without frame images the text spans the screen less the scrollbar space, with no
				// top inset.
				originX = scrollbarWidth;
				width = 240 - scrollbarWidth * 3;
				originY = 0;
				viewHeight = 320 - GameCanvas.getTextHeight(GameCanvas.font);
			}
			topEdge = originY;
			height = viewHeight;
		}
		else
		{
			// The main, game, options and help screens, and any screen when the frame image is
			// missing, use the full width starting 8 pixels down.
			if (currentScreen == 0 || currentScreen == 29 || currentScreen == 6 || currentScreen == 1 || currentScreen == 2 || GameBoard.frame == null)
					setBounds(0, 8, 240, 320 - GameCanvas.getTextHeight(GameCanvas.font) - 8);
			else
			{
				// When the frame edge image exists, the second setBounds overrides this one,
				// moving the top down by half the edge's height and taking its full height off the
				// view.
				setBounds(GameBoard.frame.getWidth() >> 1, 0, 240 - GameBoard.frame.getWidth() - scrollbarWidth, 320 - GameCanvas.getTextHeight(GameCanvas.font));
				if (GameBoard.frameEdge != null && GameBoard.frame != null)
					setBounds(GameBoard.frame.getWidth() >> 1, GameBoard.frameEdge.getHeight() >> 1, 240 - GameBoard.frame.getWidth() - scrollbarWidth, 320 - GameCanvas.getTextHeight(GameCanvas.font) - (GameBoard.frameEdge.getHeight()));
				// With the level image, the end-level text sits in a column right of menuLeft;
				// with menuLeft 104 the bounds are (104, 5, 132, 310).
				if (currentScreen == 22)
				{
					if (levelImage != null)
						setBounds(menuLeft, 5, 240 - menuLeft - 4, 310);
					else
						setBounds(GameBoard.frame.getWidth() >> 1, 0, 240 - GameBoard.frame.getWidth() - scrollbarWidth, 320 - GameCanvas.getTextHeight(GameCanvas.font));
				}
			}
		}
		reset();
		
		//Setup items
		switch (currentScreen)
		{
			case 0:
			{
				// mode 0 draws a framed, selectable list, with the frame and highlight painted
				// only in this mode; mode 1 draws plain text, inside the bordered panel when the
				// frame images exist.
				mode = 0;
				// The two numbers after each entry have the (action, arg) form that performAction
				// case 1 reads for the selected entry. Once a level is started or shown, the first
				// entry pairs 0 with 6 (open screen 6); otherwise it pairs 16 with 0
				// (applyOption(0, 0)).
				if (game.levelStarted || game.levelShown > 0)
				{
					addItemWithIds(new MenuOption(Strings.text[33], GameCanvas.font, 0xEAB439), 0, 6);
				}
				else
				{
					addItemWithIds(new MenuOption(Strings.text[33], GameCanvas.font, 0xEAB439), 16, 0);
				}
				addItem(new Spacer(10, itemSpacing));
				
				addItemWithIds(new MenuOption(Strings.text[2], GameCanvas.font, 0xEAB439), 0, 1); //Options
				addItem(new Spacer(10, itemSpacing));
				
				addItemWithIds(new MenuOption(Strings.text[3], GameCanvas.font, 0xEAB439), 0, 2); //Help
				addItem(new Spacer(10, itemSpacing));
				
				addItemWithIds(new MenuOption(Strings.text[22], GameCanvas.font, 0xEAB439), 0, 5); //High scores
				addItem(new Spacer(10, itemSpacing));
				
				addItemWithIds(new MenuOption(Strings.text[5], GameCanvas.font, 0xEAB439), 0, 4);
				//Exit
			
				setSoftKey(0, " ", 1, -1);
			} break;
			
			case 1: //Sound options
			{
				mode = 0;
				
				// The label is built from canvas.soundOn when the screen is activated, which is
				// why action 7 reopens screen 1 after toggling.
				String text = Strings.text[18] + ": " + (canvas.soundOn ? Strings.text[19] : Strings.text[20]);
				addItemWithId(new TextItem(TextWrapper.wrap(text, GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 7);
				
				setSoftKey(0, Strings.text[16], 1, -1);
				
				setSoftKey(1, Strings.text[15], 0, 0);
			} break;
			
			case 2: //Segítség menü
			{
				mode = 0;
				
				addItemWithIds(new TextItem(TextWrapper.wrap(Strings.text[57], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 0, 27);
				addItem(new Spacer(10, itemSpacing));
				addItemWithIds(new TextItem(TextWrapper.wrap(Strings.text[58], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 0, 28);
				addItem(new Spacer(10, itemSpacing));
				
				addItemWithIds(new TextItem(TextWrapper.wrap(Strings.text[4], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 0, 3); //About
				
				// This entry appears only when a URL is set and platform requests are supported;
				// choosing it runs action 27.
				if (canvas.url != null && PlatformUtil.isSupported())
				{
					addItem(new Spacer(10, itemSpacing));
					addItemWithIds(new TextItem(TextWrapper.wrap(Strings.text[12], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 27, -1); //More games
				}
				
				// The name entry is offered only while no player name is known and an SMS number
				// exists.
				if (GameCanvas.playerName == null && GameCanvas.smsNumber != null)
				{
					addItem(new Spacer(10, itemSpacing));
					addItemWithIds(new TextItem(TextWrapper.wrap(Strings.text[47], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 0, 11); //Name input
				}

				setSoftKey(0, Strings.text[7], 1, -1);
				
				setSoftKey(1, Strings.text[15], 0, 0);
			} break;
			
			case 3: //About
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[11], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				setSoftKey(1, Strings.text[15], 0, 2);
			} break;
			
			case 4: //Exit menu
			{
				mode = 1;

				addItem(new TextItem(TextWrapper.wrap(Strings.text[6], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));

				setSoftKey(0, Strings.text[8], 2, -1);
				
				setSoftKey(1, Strings.text[9], 0, 0);
			} break;
			
			case 5: //High scores
			{
				mode = 1;
				
				// A zero first slot counts as an empty table and shows the no-scores text instead.
				if (canvas.highScores[0] > 0)
				{
					// A non-negative highlightIndex gets its own heading, and that row is wrapped
					// in "> " and " <".
					if (canvas.highlightIndex >= 0)
					{
						addItem(new TextItem(TextWrapper.wrap(Strings.text[23], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
					}
					else
					{
						addItem(new TextItem(TextWrapper.wrap(Strings.text[22] + ":", GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
					}

					for (int i = 0; i < 10; ++i)
					{
						if (canvas.highScores[i] > 0)
						{
							if (i == canvas.highlightIndex)
							{
								addItem(new TextItem(TextWrapper.wrap("> " + (i + 1) + ". " + canvas.highScores[i] + " <", GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
							}
							else
							{
								addItem(new TextItem(TextWrapper.wrap((i + 1) + ". " + canvas.highScores[i], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
							}
							// topScore keeps the largest listed score; performAction 29 sends it
							// when given a negative arg.
							topScore = Math.max(topScore, canvas.highScores[i]);
						}
						else
							i = 11; //Stop at the first empty slot
					}


					
				}
				else
				{
					addItem(new TextItem(TextWrapper.wrap(Strings.text[55], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				}
				
				setSoftKey(1, Strings.text[15], 0, 0);
			} break;
			
			case 6: //Játék menü
			{
				// Selection and scroll for this screen restart at the top on every visit.
				selectedItems[6] = 0;
				scrollOffsets[6] = 0;
				mode = 0;
				// The main-menu entry runs continueGame with true when a level has started, else
				// with false.
				addItemWithIds(new TextItem(TextWrapper.wrap(Strings.text[1], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 4, game.levelStarted ? 1 : 0); //Main menu
				addItem(new Spacer(10, itemSpacing));
				
				addItemWithIds(new TextItem(TextWrapper.wrap(Strings.text[0], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 16, 0); //új játék

				setSoftKey(0, Strings.text[7], 1, -1);
				
				setSoftKey(1, Strings.text[15], 0, 0);
			} break;
			
			case 9: //Sending SMS
			{
				mode = 1;

				setSoftKey(1, Strings.text[43], 0, 0);
			} break;
			
			case 10: //Cannot send SMS
			{
				mode = 1;
				// These SMS and name screens wrap to width rather than contentWidth.
				addItem(new TextItem(TextWrapper.wrap(Strings.text[44], GameCanvas.font, width), GameCanvas.font, 0xEAB439));

				setSoftKey(1, Strings.text[43], 0, 0);
			} break;
			
			case 11: //Name input
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[48], GameCanvas.font, width), GameCanvas.font, 0xEAB439));
				setSoftKey(0, Strings.text[45], 10, -1);
				setSoftKey(1, Strings.text[15], 0, 2);
			} break;
			
			case 12:
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[54] + "\n" + Strings.text[50], GameCanvas.font, width), GameCanvas.font, 0xEAB439));
				
				setSoftKey(1, Strings.text[15], 0, 0);
			} break;
			
			case 13:
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[51], GameCanvas.font, width), GameCanvas.font, 0xEAB439));
				
				setSoftKey(1, Strings.text[15], 0, 0);
			} break;
			
			case 14:
			{
				mode = 0;
				// The left key is offered only when savedLevel is non-negative.
				if (canvas.savedLevel >= 0)
					setSoftKey(0, Strings.text[7], 1, -1);
				setSoftKey(1, Strings.text[15], 0, 0);
			} break;
			
			
			case 16:
			{
				mode = 1;
			} break;
			
			case 17: //Message on game start
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(game.message, GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				int next;
				// The value handed to showBoard through action 25 is 11 after level 0 and 0 on
				// level 0.
				if (game.level > 0)
					next = 11;
				else
					next = 0;
				setSoftKey(0, Strings.text[45], 25, next);
			} break;
			
			case 18: //Message + bonus
			{
				mode = 1;
				String text;
				text = Strings.text[81 + arg];
				
				//Replace the first placeholder tag found with its value
				for (int i = 0; i < scoreTags.length; ++i)
				{
					String tag = scoreTags[i];
					// Tags are tried in scoreTags order, and only the first that occurs is
					// replaced. Example: with text "Bonus #ADD_TIME#" and computeTimeBonus()
					// returning 25000, n is 6 and the text becomes "Bonus 25".
					int n = text.indexOf(tag);
					if (n < 0)
						continue;
					int value = 0;
					switch (i)
					{
						case 0:
							value = game.computeTimeBonus() / 1000;
							break;
						case 1:
							value = game.computeScoreMultiplier();
							break;
						case 2:
							// Integer division truncates, so 150000 becomes 2.
							value = game.computeLevelTime() / 60000;
							break;
					}
					text = text.substring(0, n) + value + text.substring(n + tag.length());
					break;
				}
				
				addItem(new TextItem(TextWrapper.wrap(text, GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				setSoftKey(1, Strings.text[15], 25, -1);
			} break;
			
			case 21:
			{
				mode = 1;
				if (canvas.highlightIndex >= 0)
				{
					setSoftKey(1, Strings.text[15], 0, 0);
				}
				else
				{
					setSoftKey(1, Strings.text[15], 0, 5);
				}
			} break;
			
			case 22: //End level
			{
				mode = 1;
				
				addItem(new TextItem(TextWrapper.wrap(game.message, GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				addItem(new Spacer(10, itemSpacing));
				
				addItem(new TextItem(TextWrapper.wrap(Strings.text[70], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				// Math.abs keeps the shown value non-negative whichever of the two is larger; a
				// score of 1200 and a bestScore of 900 show 300.
				int levelScore = Math.abs(game.score - game.bestScore);
				addItem(new TextItem(TextWrapper.wrap(String.valueOf(levelScore), GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				addItem(new TextItem(TextWrapper.wrap(Strings.text[71], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				addItem(new TextItem(TextWrapper.wrap(game.formatTime(game.elapsedTime / 1000), GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				Log.log("LEVEL " + game.level + " COMPLETED");
				// Levels 4, 9, 14 and so on, and level 41, pass 9 to showBoard instead of 11; for
				// level 9, 9 % 5 = 4.
				if (game.level % 5 == 4 || game.level == 41)
				{
					setSoftKey(0, Strings.text[45], 25, 9);
				}
				else
				{
					setSoftKey(0, Strings.text[45], 25, 11);
				}
				Log.log("end of set menu");
			} break;
			
			
			case 23:
			{
				mode = 1;
				
				addItem(new TextItem(TextWrapper.wrap(Strings.text[72], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				// Both keys go to the board through action 25: the left key passes 0 and the right
				// key passes 11.
				setSoftKey(0, Strings.text[8], 25, 0);

				setSoftKey(1, Strings.text[9], 25, 11);
			} break;
			
			case 24:
			{
				mode = 1;
				// With arg 7 the key runs action 16 with -1; otherwise it runs continueGame(true)
				// through action 4.
				if (arg == 7)
				{
					setSoftKey(0, Strings.text[45], 16, -1);
				}
				else
				{
					setSoftKey(0, Strings.text[45], 4, 1);
				}
				
			} break;
			
			case 25:
			{
				mode = 1;

				setSoftKey(0, Strings.text[45], 4, 1);
			} break;
			
			case 26:
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[23], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));

				setSoftKey(0, Strings.text[45], 0, 5);
			} break;
			
			case 27:
			{
				mode = 1;
				
				addItem(new TextItem(TextWrapper.wrap(Strings.text[59], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				addItem(new TextItem(TextWrapper.wrap(Strings.text[60], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				addItem(new TextItem(TextWrapper.wrap(Strings.text[61], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				addItem(new TextItem(TextWrapper.wrap(Strings.text[62], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				addItem(new TextItem(TextWrapper.wrap(Strings.text[63], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				setSoftKey(1, Strings.text[15], 0, 2);
			} break;
			
			case 28:
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[64], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				setSoftKey(1, Strings.text[15], 0, 2);
			} break;
			
			case 29:
			{
				mode = 0;
				selectedItems[29] = 0;
				scrollOffsets[29] = 0;
				
				addItemWithIds(new TextItem(TextWrapper.wrap(Strings.text[1], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 4, 1); //Main menu
				addItem(new Spacer(10, itemSpacing));
				
				addItemWithId(new TextItem(TextWrapper.wrap(Strings.text[66], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 18);

				setSoftKey(0, Strings.text[7], 1, -1);
			} break;
			
			case 30: //Shop
			{
				mode = 1;
				// The single entry carries action 23 with the current shopIndex.
				addItemWithIds(new TextItem(TextWrapper.wrap(Strings.text[67], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439), 23, shopIndex);
				setSoftKey(0, Strings.text[8], 19, 1);
				setSoftKey(1, Strings.text[9], 19, 0);
			} break;	
			
			case 32: // Story
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[99 + arg], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				// From level 41 on, the key ends the game through finishGame. On any other
				// non-zero level it shows the board with 11, and on level 0 with 12.
				if (game.level >= 41)
				{
					setSoftKey(0, Strings.text[45], 26, -1);
				}
				else if (game.level != 0)
				{
					setSoftKey(0, Strings.text[45], 25, 11);
				}
				else
				{
					setSoftKey(0, Strings.text[45], 25, 12);
				}
			} break;
			
			case 33:
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[13] + " " + canvas.url, GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				setSoftKey(1, Strings.text[15], 0, 2);
			} break;
			
			case 34:
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[14], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				setSoftKey(0, Strings.text[45], 0, 2);
			} break;
			
			case 38:
			{
				mode = 1;
				addItem(new TextItem(TextWrapper.wrap(Strings.text[60 + arg], GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));
				
				setSoftKey(0, Strings.text[45], 25, 1);
			} break;
			
			case 39:
			{
				mode = 1;
				
				String s = Strings.text[26] + " " + Strings.text[27];
				
				addItem(new TextItem(TextWrapper.wrap(s, GameCanvas.font, contentWidth), GameCanvas.font, 0xEAB439));

				// The left key sends game.score through action 29; a non-negative score sets
				// pendingAction 39, so dialogOk then exits.
				setSoftKey(0, Strings.text[32], 29, game.score);
				
				setSoftKey(1, Strings.text[9], 2, -1);
			} break;
		}
		
		// layout runs after every case, including cases that add no items.
		layout();
	}
	
	
	/**
	 * In state 0 the ListMenu update runs and keys fire the soft-key slots. State 1 runs the
	 * queued transitionAction and then returns to state 0, or moves to state 2 if the action left
	 * active false. State 2 waits for active.
	 */
	public final void update(long dt)
	{
		switch (state)
		{
			case 0:
			{
				super.update(dt);
				
				if (currentScreen == 15)
				{
					// Keys 64 and 32 step shopIndex through 16 entries with wrap-around: 15 + 1
					// gives 0 and 0 - 1 gives 15. The screen is rebuilt after each step.
					if (input.isPressed(64))
					{
						if (++shopIndex >= 16)
							shopIndex = 0;
						Log.log("shopIndex = " + shopIndex);
						activate(currentScreen, shopIndex);
					}

					if (input.isPressed(32))
					{
						if (--shopIndex < 0)
							shopIndex = 15;
						Log.log("shopIndex = " + shopIndex);
						activate(currentScreen, shopIndex);
					}
				}
				
				// Keys 1 and 4 fire slot 0 on any screen; key 4096 does so on every screen except
				// 17, since && binds tighter than ||.
				if (input.isPressed(1) || input.isPressed(4) || input.isPressed(4096) && currentScreen != 17)
					fireAction(0);
				if (input.isPressed(2) || input.isPressed(4194304))
					fireAction(1);
			} break;
			
			case 1:
			{
				performAction(transitionAction, transitionArg);
				if (active)
				{
					state = 0;
					if (canvas.gameState == 3)
						return;
				}
				else
				{
					// The counter restarts so the waiting display begins from 0.
					transitionTime = 0;
					state = 2;
					return;
				}
			} break;
			
			case 2: //Sending SMS
			{
				// This state only advances the counter; leaving it depends on active becoming true
				// again.
				transitionTime += 50;
				if (transitionTime >= 500)
					transitionTime = 0;
				
				if (active)
				{
					state = 0;
					return;
				}
			} break;
		}
	}
	
	/**
	 * State 0 draws the background, optional border, visible items, scrollbar and soft-key labels.
	 * State 1 draws only the Strings.text[10] message centred in the view, and any other state
	 * draws nothing.
	 */
	public final void paint(Graphics g)
	{
		switch (state)
		{
			case 0:
			{
				// The solid fill covers the screen even when the background image failed to load.
				g.setColor(25 << 16 | 50 << 8 | 44);
				g.fillRect(0, 0, 240, 320);
				if (background != null)
					g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
				else
					g.fillRect(0, 0, 240, 320);
				// The bordered panel is drawn only on mode 1 screens other than 22, and only when
				// all three frame images are loaded.
				if (mode == 1 && currentScreen != 22 && GameBoard.frameEdge != null && GameBoard.frameCorners != null && GameBoard.frame != null)
				{
					g.setClip(0, 0, 240, 320 - GameBoard.fontHeight);
					// The edge image's top half tiles along the top and its bottom half along the
					// bottom, just above the text line. The frame image's left and right halves
					// tile down the two sides, and the four quarters of the corners image fill the
					// corners.
					for (int i = 0; i < 240; i += GameBoard.frameEdge.getWidth())
					{
						Painter.drawRegion(g, GameBoard.frameEdge, 0, 0, GameBoard.frameEdge.getWidth(), GameBoard.frameEdge.getHeight() >> 1, i, 0);
						Painter.drawRegion(g, GameBoard.frameEdge, 0, GameBoard.frameEdge.getHeight() >> 1, GameBoard.frameEdge.getWidth(), GameBoard.frameEdge.getHeight() >> 1, i, 320 - (GameBoard.frameEdge.getHeight() >> 1) - GameBoard.fontHeight);
					}
					for (int i = 0; i < 320; i += GameBoard.frame.getHeight())
					{
						Painter.drawRegion(g, GameBoard.frame, 0, 0, GameBoard.frame.getWidth() >> 1, GameBoard.frame.getHeight(), 0, i);
						Painter.drawRegion(g, GameBoard.frame, GameBoard.frame.getWidth() >> 1, 0, GameBoard.frame.getWidth() >> 1, GameBoard.frame.getHeight(), 240 - (GameBoard.frame.getWidth() >> 1), i);
					}
					Painter.drawRegion(g, GameBoard.frameCorners, 0, 0, GameBoard.frameCorners.getWidth() >> 1, GameBoard.frameCorners.getHeight() >> 1, 0, 0);
					Painter.drawRegion(g, GameBoard.frameCorners, GameBoard.frameCorners.getWidth() >> 1, 0, GameBoard.frameCorners.getWidth() >> 1, GameBoard.frameCorners.getHeight() >> 1, 240 - (GameBoard.frameCorners.getWidth() >> 1), 0);
					Painter.drawRegion(g, GameBoard.frameCorners, 0, GameBoard.frameCorners.getHeight() >> 1, GameBoard.frameCorners.getWidth() >> 1, GameBoard.frameCorners.getHeight() >> 1, 0, 320 - (GameBoard.frameEdge.getHeight() >> 1) - GameBoard.fontHeight);
					Painter.drawRegion(g, GameBoard.frameCorners, GameBoard.frameCorners.getWidth() >> 1, GameBoard.frameCorners.getHeight() >> 1, GameBoard.frameCorners.getWidth() >> 1, GameBoard.frameCorners.getHeight() >> 1, 240 - (GameBoard.frameCorners.getWidth() >> 1), 320 - (GameBoard.frameEdge.getHeight() >> 1) - GameBoard.fontHeight);
				}
				if (currentScreen == 22 && levelImage != null)
					g.drawImage(levelImage, 0, 0, Graphics.LEFT | Graphics.TOP);
					
				// Screens 0 and 2 draw unclipped; every other screen clips to the view, so
				// scrolled items stay inside it.
				if (currentScreen == 0 || currentScreen == 2)
					g.setClip(0, 0, 240, 320);
				else
					g.setClip(originX, originY, width, viewHeight);
				
				int y = 0;
				int offsetY = 0;
				// Short lists are centred vertically: viewHeight 300 and totalHeight 200 give
				// offsetY 50.
				if (totalHeight < viewHeight)
					offsetY = (viewHeight - totalHeight) / 2;
				for (int i = 0; i < items.size(); ++i)
				{
					MenuItemBase item = (MenuItemBase) items.elementAt(i);
					// highlight is cleared for each item, so only the selected index in mode 0
					// gets 1.
					highlight = 0;
					// An item's y is its running offset minus this screen's scroll offset, shifted
					// by originY and offsetY. Hidden items are skipped, but their height still
					// advances y.
					if (item.isVisible(originY + offsetY + (y - scrollOffsets[currentScreen]), originY, viewHeight))
					{
						if (mode == 0 && selectedItems[currentScreen] == i)
							++highlight;

						if ((!(item instanceof Spacer)) && mode == 0)
						{
							// The frame is drawn 8 pixels above the item, centred on anchorX when
							// the anchor includes HCENTER and otherwise starting at anchorX.
							if ((anchor & Graphics.HCENTER) > 0)
								frame.paint(g, anchorX - (frame.getPreferredWidth() >> 1), originY + offsetY + (y - scrollOffsets[currentScreen]) - 8, highlight == 1);
							else
								frame.paint(g, anchorX, originY + offsetY + (y - scrollOffsets[currentScreen]) - 8, highlight == 1);
						}
						
						item.paint(g, anchorX, originY + offsetY + (y - scrollOffsets[currentScreen]), anchor);
					}
					y += item.itemHeight;
				}
				g.setClip(0, 0, 240, 320);
				
				// The scrollbar appears only when the content is taller than the view, with the
				// outline in colorSelected and the thumb in colorNormal at thumbOffset.
				if (totalHeight > viewHeight)
				{
					g.setColor(colorSelected);
					g.drawRect(rightEdge, topEdge, scrollbarWidth, height - 1);
					g.setColor(colorNormal);
					g.fillRect(rightEdge + 1, topEdge + 1 + thumbOffset, scrollbarWidth - 1, thumbLength + 3);
				}


				
				g.setFont(GameCanvas.font);
				g.setColor(0x00ff00);
				// Slot 0's label goes at the bottom left and slot 1's at the bottom right.
				if (labels[0] != "")
					GameCanvas.drawText(g, GameCanvas.font, labels[0], 2, 320, Graphics.BOTTOM | Graphics.LEFT);
				if (labels[1] != "")
					GameCanvas.drawText(g, GameCanvas.font, labels[1], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
			} break;
			
			case 1:
			{
				GameCanvas.drawText(g, GameCanvas.font, Strings.text[10], originX + (width >> 1), originY + ((viewHeight - g.getFont().getHeight()) >> 1), Graphics.HCENTER | Graphics.TOP);
			} break;
		}
	}
	
	
	/**
	 * Runs the action at once instead of queuing it for state 1.
	 */
	public final void startTransition(int action, int arg)
	{
		performAction(action, arg);
	}
	
	/**
	 * Dispatches a numbered action; the numbers match those given to setSoftKey and to list
	 * entries. Action 1 reads the selected entry's pair from itemExtras and dispatches it
	 * recursively, so an entry pairing 0 with 6 opens screen 6. Several numbers do nothing here.
	 */
	public final void performAction(int action, int arg)
	{
		switch (action)
		{
		case 0:
			open(arg);
			break;
		case 1:
			int[] ids = (int[]) itemExtras.elementAt(selectedItems[currentScreen]);
			performAction(ids[0], ids[1]);
			break;
		case 2:
			canvas.exitGame();
			break;
		case 3:
			canvas.applyOption(arg, 0);
			break;
		case 4:
			canvas.continueGame(arg == 1);
			break;
		case 5:
			canvas.exitGame();
			break;
		case 7:
			// Turning sound on loads player 0 and starts it; turning it off stops and closes every
			// player. Screen 1 is then reopened so its label shows the new setting.
			canvas.soundOn = !canvas.soundOn;
			if (canvas.soundOn)
			{
				canvas.sound.loadPlayer(0);
				canvas.sound.play(0, -1);
			}
			else
			{
				canvas.sound.stopAll();
				canvas.sound.closeAll();
			}
			open(1);
			break;
		case 8:
			break;
		case 9:
		{
			// Screen 13 opens only when playerName passes both checks; otherwise this action does
			// nothing.
			if (GameCanvas.playerName != "")
			{
				if (GameCanvas.playerName != null)
					open(13);
			}
		} break;
		case 10: //Name entry form
		{
			// Shows the name form in place of the canvas; submitName and returnToMenu both make
			// the canvas host current again.
			TextBoxForm form = new TextBoxForm(this, Strings.text[47], Strings.text[49], "", 128, 3, Strings.text[45], Strings.text[46], true);
			Display.getDisplay(canvas.getHost().midlet).setCurrent(form);
		} break;
		case 11:
			break;
		case 12:
			break;
		case 13:
			break;
		case 14:
		{
			canvas.applyOption(1, arg);
		} break;
		case 15:
			break;
		case 16:
		{
			canvas.applyOption(arg, arg);
		} break;
		case 17:
		{
			canvas.vibrateOn = !canvas.vibrateOn;
			open(1);
		} break;
		case 18:
		{
			canvas.saveGame();
		} break;
		case 19:
		{
			canvas.soundOn = arg == 1;
			canvas.refreshOptions();
			open(0);
		} break;
		case 20:
		{
			canvas.applyOption(2, arg);
		} break;
		case 21:
		{
			activate(22, arg);
		} break;
		case 22:
			break;
		case 23:
		{
			// Changes the totem at shopIndex, then rebuilds the current screen so it shows the
			// result.
			game.upgradeTotem(shopIndex);
			activate(currentScreen, shopIndex);
		} break;
		case 24:
		{
			game.downgradeTotem(shopIndex);
			activate(currentScreen, shopIndex);
		} break;
		case 25:
		{
			canvas.showBoard(arg);
		} break;
		case 26:
		{
			canvas.finishGame();
		} break;
		case 27:
		{
			// A result of 0 returns to the main menu, 1 opens screen 34, and any other value opens
			// screen 33, which shows the URL.
			switch (PlatformUtil.platformRequest(canvas.getHost().midlet, canvas.url))
			{
				case 0:
				{
					open(0);
				} break;
				
				case 1:
				{
					open(34);
				} break;
				
				default:
				{
					open(33);
				} break;
			}
		} break;
		case 28:
			break;
		case 29: //Send score
		{
			// With active false and state 2, update keeps waiting until dialogOk or dialogNo set
			// active again.
			active = false;
			// A non-negative arg is sent as is, with pendingAction 39. A negative arg sends
			// topScore from the high-score list instead, with pendingAction 5 so the outcome leads
			// back to screen 5.
			if (arg >= 0)
				pendingAction = 39;
			else
			{
				pendingAction = 5;
				arg = topScore;
			}
			String data = "hs*weimongaib NEMZ " + arg + "++";
			// The message is the prefix, the score and "++", followed by canvas.signMessage over
			// that text; a score of 500 puts "500++" just before the appended signature.
			data = data + canvas.signMessage(data);
			state = 2;
			Log.log("Sending: \"" + data + "\"");
			SmsSender.send(this, data, "5550");
		} break;
		}
	}
	
	/**
	 * Placeholder tags for screen 18; their index is the value switched on there: time bonus,
	 * score multiplier, then level time.
	 */
	private static final String[] scoreTags = {"#ADD_TIME#", "#ADD_SCORE#", "#LEVEL_TIME#"};
	
	/**
	 * Puts the canvas back on the display, marks the menu inactive and sends the entered name by
	 * SMS to GameCanvas.smsNumber; pendingAction 11 decides what dialogOk or dialogNo open next.
	 */
	public final void submitName(String name)
	{
		Display.getDisplay(canvas.getHost().midlet).setCurrent(canvas.getHost());
		active = false;
		pendingAction = 11;
		SmsSender.send(this, name, GameCanvas.smsNumber);
	}
	
	/**
	 * Puts the canvas back on the display and opens the main menu.
	 */
	public final void returnToMenu()
	{
		Display.getDisplay(canvas.getHost().midlet).setCurrent(canvas.getHost());
		open(0);
	}
	
	/**
	 * pendingAction 11 opens screen 10, 39 exits through action 2, and 5 opens the high scores.
	 * Setting active last lets update leave the waiting state.
	 */
	public final void dialogOk()
	{
		if (pendingAction == 8)
		{
			open(35);
		}
		else if (pendingAction == 11)
		{
			open(10);
		}
		else if (pendingAction == 39)
		{
			performAction(2, -1);
		}
		else if (pendingAction == 5)
			open(5);
		active = true;
	}
	
	/**
	 * pendingAction 11 opens screen 9, and any value without a branch opens nothing. Either way
	 * active becomes true, so update leaves the waiting state.
	 */
	public final void dialogNo()
	{
		if (pendingAction == 8)
		{
			open(36);
		}
		else if (pendingAction == 11)
			open(9);
		active = true;
	}
}
