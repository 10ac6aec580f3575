package com.calrator.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BitmapFont;
import unnamed.FreeCellScreen;
import unnamed.KlondikeScreen;
import unnamed.PopupList;
import unnamed.ProgressCanvas;
import unnamed.ScrollTextBox;
import unnamed.SoundManager;
import unnamed.Solitaire;
import unnamed.SpriteSheet;
import unnamed.Sprite;
import unnamed.Stopwatch;
import unnamed.Tableau;

/**
 * Main class for the solitaire game.
 */
public class GameMidlet extends MIDlet implements CommandListener, Runnable {
    /** Game thread for updating state. */
    private Thread gameThread;
    
    /** Display for this MIDlet. */
    private Display display;
    
    /** The actual canvas we draw onto. */
    public FullCanvas canvas;
    
    /** The canvas screen width. */
    public static int screenWidth;
    
    /** The canvas screen height. */
    public static int screenHeight;
    
    /** If true game is paused. */
    public boolean paused;
    
    /** The running instance. */
    public static GameMidlet instance;
    
    /** Vector of cheat names. */
    public Vector cheatNames = new Vector();
    
    /** Vector of cheat values. */
    public Vector cheatValues = new Vector();
    
    /** Max length of a cheat name. */
    public int maxCheatLength = 0;
    
    /** Temporary buffer used for typing cheats. */
    public StringBuffer keyBuffer = new StringBuffer(8);
    
    /** The loading screen. */
    public ProgressCanvas loader;
    
    /** If true, asset stages are no longer changed. */
    private boolean assetsLoaded = false;
    
    /**
     * Delay timer for the splash and press-any screens; changeState starts it and updateState
     * polls it.
     */
    public Stopwatch delayTimer = new Stopwatch();
    
    /** Font to use for menus. */
    public BitmapFont menuFont;
    
    /** Font to use for titles. */
    public BitmapFont titleFont;
    
    /** Current menu we're showing. */
    public PopupList currentMenu;
    
    /** Sound played when the main menu first appears. */
    public byte introTrack;
    
    public byte loseTrack;
    
    public byte winTrack;
    
    /** Track that is never replayed by setMusicTrack. */
    public byte currentSoundTrack;
    
    /** Sound played when sound is switched on. */
    public byte menuSoundTrack;
    
    public byte refuseTrack;
    
    // resources
    public PopupList mainMenu = new PopupList();
    public PopupList gameSelectMenu = new PopupList();
    public PopupList optionsMenu = new PopupList();
    public PopupList exitConfirmMenu = new PopupList();
    public PopupList resetConfirmMenu = new PopupList();
    public KlondikeScreen klondikeGame = new KlondikeScreen();
    public FreeCellScreen freecellGame = new FreeCellScreen();
    public ScrollTextBox helpView;
    
    // game settings
    public int screenState;
    
    /** Currently loaded asset stage. */
    public int assetStage;
    public Solitaire activeGame;
    public boolean returnToMenuFromHelp;
    public boolean soundStarted;
    public boolean splashDrawn;
    public boolean gameDataReady;
    public boolean smallScreen;
    public int gameSelectMode;
    
    public static Random random = new Random();
    
    /**
     * Whether to use the wide-screen layout.
     */
    public boolean isWideScreen() {
        // Fixed at false, so every layout choice in this class takes the narrow branch.
        return false;
    }

    /** Object used for locking resources. */
    private static final Object lock = new Object();
    
    /**
     * Sound resources handed to SoundManager.init during loading.
     */
    public static final String[] resourcePaths = {
        "/nok.bin"
    };

    /**
     * Initializes peripherals.
     */
    public GameMidlet() {
        instance = this;
        
        display = Display.getDisplay(this);
        canvas = new _FullCanvas();
        // On _FullCanvas this only stores the listener.
        canvas.setCommandListener(this);
        
        // setup display
        display.setCurrent(canvas);

        // no state yet; the game loop starts the splash
        screenState = STATE_NONE;

        // reset user records
        resetGameStats();
        
        // create the loading screen
        loader = new ProgressCanvas();
        loader.start("Select", "Back");
    }

    /**
     * Internal class to handle input.
     */
    private class _FullCanvas extends FullCanvas {
        public _FullCanvas() {
            // Screen size is captured once, when the canvas is created, into the static fields
            // that layout code reads.
            screenWidth = getWidth();
            screenHeight = getHeight();
        }
        
        // stored instead of handed to FullCanvas
        public CommandListener commandListener;
        public Command command;
        
        public void showNotify() {
            // Both games are marked for repaint because the canvas has just become visible again.
            paused = false;
            
            if (klondikeGame != null) {
                klondikeGame.needsRepaint = true;
                freecellGame.needsRepaint = true;
            }
        }
        
        public void hideNotify() {
            paused = true;
            
            if (klondikeGame != null) {
                klondikeGame.needsRepaint = true;
                freecellGame.needsRepaint = true;
            }
        }
        
        public void addCommand(Command command) {
            this.command = command;
        }
        
        public void setCommandListener(CommandListener commandListener) {
            this.commandListener = commandListener;
        }
        
        public void paint(Graphics graphics) {
            // Paint takes the shared lock so the game loop cannot change state mid-frame.
            // Exceptions are swallowed so one failed frame does not stop later painting.
            synchronized (GameMidlet.getLock()) {
                try {
                    paintScreen(graphics);
                } catch (Exception exception) {
                    // IGNORE:
                }
            }
        }

        public void keyRepeated(int keyCode) {
            // A held key repeats the same action as a fresh press.
            keyPressed(keyCode);
        }
    
        public void keyPressed(int keyCode) {
            handleAction(getGameAction(keyCode));
        }
    
        public void keyReleased(int keyCode) {
            handleRelease(getGameAction(keyCode));
        }
        
        /**
         * Passes soft keys, digits, star and pound through unchanged;
         * other keys become game actions.
         * @param keyCode key code from canvas events
         * @return key code or game action
         */
        public int getGameAction(int keyCode) {
            // Soft keys, key code 8 and keypad characters keep their raw codes because
            // handleAction and matchTypedCode compare against those values. Mapping them to game
            // actions would lose them.
            switch (keyCode) {
                case -7:
                case -6:
                case 8:
                case '#':
                case '*':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    return keyCode;
        
                default:
                    return super.getGameAction(keyCode);
            }
        }
        
        public void handleAction(int originalAction) {
            synchronized (GameMidlet.getLock()) {
                try {
                    int action = originalAction;
        
                    // key code 8 acts as the left soft key
                    switch (action) {
                        case 8:
                            action = -6;
                            break;
                    }
        
                    // global action
                    if (action == -7 /*BACK*/) {
                        // Back is handled before cheat matching and screen dispatch, so it never
                        // enters keyBuffer, and each screen's back behaviour lives in handleBack.
                        handleBack();
                        return;
                    }
                    
                    // check if typed a cheat
                    int cheat = matchTypedCode(originalAction);
                    if (cheat != -1) {
                        switch (cheat) {
                            case 1: // instant win
                                // The cheat acts only during play; on other screens the completing
                                // key falls through to normal dispatch.
                                if (screenState == STATE_GAME_DRAW) {
                                    Tableau solitaire = (Tableau) activeGame;
                                    // Empties all eight columns, then leaves one face-up card
                                    // (rank 12, suit 0) in column 3, with foundation 0 one below
                                    // the other three, before discard() runs.
                                    for (int i = 0; i < 8; i++) {
                                        solitaire.columnSizes[i] = 0;
                                    }
                                    solitaire.columnSizes[3] = 1;
                                    solitaire.getCard(3, 0).setRankSuit((byte) 12, (byte) 0);
                                    solitaire.getCard(3, 0).setFaceUp(true);
                                    solitaire.foundationValues[0] = 11;
                                    solitaire.foundationValues[1] = 12;
                                    solitaire.foundationValues[2] = 12;
                                    solitaire.foundationValues[3] = 12;
                                    solitaire.discard();
        
                                    // Only FreeCell gets an explicit checkGameState call after the
                                    // cheat.
                                    if (activeGame == freecellGame) {
                                        freecellGame.checkGameState();
                                    }
                                    
                                    solitaire.needsRepaint = true;

                                    // don't pass to game handler
                                    return;
                                }
                                break;
                        }
                    }
        
                    // dispatch to active screen
                    switch (screenState) {
                        case STATE_PRESS_ANY:
                            showMenu(mainMenu);
                            break;
        
                        case STATE_MENU:
                            // The menu also sees the select key; handleMenuAction then reads its
                            // current selection.
                            currentMenu.handleKey(action);
        
                            if (action == -6) {
                                handleMenuAction();
                            }
                            break;
        
                        case STATE_HELP:
                            helpView.handleKey(action);
        
                            if (action == -6 /*SOFT*/) {
                                // returnToMenuFromHelp decides where the soft key leads: the main
                                // menu, or straight back into the game.
                                if (returnToMenuFromHelp) {
                                    showMenu(mainMenu);
                                } else {
                                    // unpause on return
                                    changeState(STATE_GAME_DRAW);
                                }
                            }
                            break;
        
                        case STATE_GAME_DRAW:
                            activeGame.handleKey(action);
                            break;
                    }
                } catch (Exception exception) {
                    // IGNORE:
                }
            }
        }
        
        public void handleRelease(int action) {
        }
    }
    
    /**
     * Add a cheat option.
     * @param value respond with this value
     * @param name  cheat code typed via keypad
     */
    public void addCheat(int value, String name) {
        cheatNames.addElement(name);
        cheatValues.addElement(new Integer(value));
        // maxCheatLength tracks the longest code, and matchTypedCode uses it to trim keyBuffer.
        int len = name.length();
        if (len > maxCheatLength) {
            maxCheatLength = len;
        }
    }
    
    public int getCheatValue(int index) {
        return ((Integer) cheatValues.elementAt(index)).intValue();
    }
    
    public String getCheatName(int index) {
        return (String) cheatNames.elementAt(index);
    }
    /**
     * Check if code is a cheat code for us.
     * @param code        key event code
     * @return            cheat key; -1 otherwise
     */
    public int matchTypedCode(int code) {
        int key = '-'; // NOTE: characters with no equivalent keys will never match

        switch (code) {
            // digits, star and pound are typed as themselves
            case '#':
            case '*':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                key = code;
                break;

            default:
                // Any other key still appends a '-', so a code only matches when typed with no
                // other keys in between.
                key = '-';
                break;
        }

        // hack this to behave like a buffer
        keyBuffer.append((char) key);
        if (keyBuffer.length() > 8) {
            // Trims the buffer while keeping enough keys for the longest code. With one
            // 5-character code, a 9th key makes the buffer 9 long, and delete(0, 3) leaves the
            // last 6 keys, which is enough for a full match.
            keyBuffer.delete(0, 8 - maxCheatLength);
        }

        // match any key
        for (int i = 0; i < cheatNames.size(); i++) {
            String name = getCheatName(i);
            // Codes are checked in the order they were added, and the first one that ends the
            // buffer wins. The buffer is not cleared, but the next key changes its ending, so a
            // code matches only on the key that completes it.
            if (keyBuffer.toString().endsWith(name)) {
                // return the value for this cheat
                return getCheatValue(i);
            }
        }

        return -1;
    }

    /**
     * Respond to user selection of a menu item.
     */
    public void handleMenuAction() {
        switch (currentMenu.getCursorId()) {
            //! MAIN MENU
            case MENU_CONTINUE:
                // The game-select menu is reused for several paths. gameSelectMode records whether
                // picking a game resumes it (MODE_RESUME), starts a new one (MODE_NEW), shows
                // scores (MODE_SCORES) or opens help (MODE_HELP).
                gameSelectMode = MODE_RESUME;
                showMenu(gameSelectMenu);
                break;

            case MENU_NEW:
                gameSelectMode = MODE_NEW;
                showMenu(gameSelectMenu);
                break;

            case MENU_SCORES:
                gameSelectMode = MODE_SCORES;
                showMenu(gameSelectMenu);
                break;
                
            case MENU_OPTIONS:
                // Preselects "Sound is on"; showMenu then enables only the item that matches the
                // current setting.
                optionsMenu.select(MENU_SOUND_ON);
                showMenu(optionsMenu);
                break;

            case MENU_HELP:
                returnToMenuFromHelp = true;
                gameSelectMode = MODE_HELP;
                showMenu(gameSelectMenu);
                break;

            case MENU_ABOUT:
                returnToMenuFromHelp = true;
                showHelpScreen(HELPID_ABOUT);
                break;

            case MENU_EXIT:
                showMenu(exitConfirmMenu);
                break;

            //! OPTIONS MENU
            case MENU_SOUND_ON:
                // Selecting "Sound is on" turns sound off. showMenu is called again so the enabled
                // item swaps, and the highlight moves to the other item.
                SoundManager.setEnabled(false);
                showMenu(currentMenu);
                // put on other option
                currentMenu.select(MENU_SOUND_OFF);
                break;

            case MENU_SOUND_OFF:
                SoundManager.setEnabled(true);
                // Turning sound on plays menuSoundTrack as audible feedback.
                SoundManager.playOnce(menuSoundTrack);
                showMenu(currentMenu);
                currentMenu.select(MENU_SOUND_ON);
                break;

            case MENU_OPTIONS_RESET:
                showMenu(resetConfirmMenu);
                break;

            //! RESET CONFIRM MENU / EXIT CONFIRM MENU
            case MENU_OPT_YES:
                // "Yes" is shared by both confirm menus, so currentMenu decides between resetting
                // and quitting.
                if (currentMenu == resetConfirmMenu) {
                    resetGameStats();
                    
                    // show the options menu again
                    showMenu(optionsMenu);
                } else if (currentMenu == exitConfirmMenu) {
                    quitGame();
                }
                break;

            //! GAME SELECTION SCREENS
            case MENU_KLONDIKE:
                // activeGame is set first because showHelpScreen and the game calls below all act
                // on it.
                activeGame = klondikeGame;

                if (gameSelectMode == MODE_SCORES) {
                    activeGame.showScores(true); 
                    // perform state change after sub state is set
                    changeState(STATE_GAME_DRAW);
                } else if (gameSelectMode == MODE_HELP) {
                    showHelpScreen(HELPID_OVERVIEW);
                } else {
                    // A new game deals Klondike again, then follows the same path as resume.
                    if (gameSelectMode == MODE_NEW) {
                        activeGame.newDeal(true);
                    }

                    activeGame.openHelp();
                    activeGame.hideScores();
                    // perform state change after sub state is set
                    changeState(STATE_GAME_DRAW);
                }
                break;

            case MENU_FREECELL:
                activeGame = freecellGame;

                if (gameSelectMode == MODE_SCORES) {
                    activeGame.showScores(true); 
                    // perform state change after sub state is set
                    changeState(STATE_GAME_DRAW);
                } else if (gameSelectMode == MODE_HELP) {
                    showHelpScreen(HELPID_OVERVIEW);
                } else {
                    if (gameSelectMode == MODE_NEW) {
                        // For FreeCell, a new game calls requestQuit in place of openHelp.
                        freecellGame.requestQuit();
                    } else {
                        activeGame.openHelp();
                    }

                    activeGame.hideScores();
                    // perform state change after sub state is set
                    changeState(STATE_GAME_DRAW);
                }
                break;

            case MENU_RETURN:
                handleBack();
                break;
        }
    }

    /**
     * Respond to global back action from user.
     */
    public void handleBack() {
        switch (screenState) {
            case STATE_SPLASH:
            case STATE_SPLASH2:
                // NOTE: does not require confirmation
                quitGame();
                break;

            case STATE_MENU:
                // Back from the main menu asks to exit, and from reset confirm it returns to
                // options. From any other menu it goes to the main menu.
                if (currentMenu == mainMenu) {
                    showMenu(exitConfirmMenu);
                } else if (currentMenu == resetConfirmMenu) {
                    // return to main options menu
                    showMenu(optionsMenu);
                } else {
                    // return to main menu
                    showMenu(mainMenu);
                }
                break;

            // Back during play is forwarded to the game as -7, the same code the key handler would
            // send.
            case STATE_GAME_DRAW:
                // simulate a user back action
                activeGame.handleKey(-7 /*BACK*/);
            break;

            // Help and the press-any screen return to the main menu, whatever returnToMenuFromHelp
            // holds.
            default:
                // other screens return to main menu
                showMenu(mainMenu);
                break;
        }
    }

    /**
     * Stats reset; set initial values.
     */
    public void resetGameStats() {
        // reset the high scores
        for (int i = 0; i < 10; i++) {
            // Default tables hold normal scores 100, 90, ... 10 and vegas scores 200, 180, ... 20,
            // highest at index 0. loadOptions replaces them when a saved record is read.
            klondikeGame.normalScores[i] = (10 - i) * 10;
            klondikeGame.vegasScores[i] = (10 - i) * 20;
        }

        // reset the freecell statistics
        freecellGame.totalWins = 0;
        freecellGame.totalGames = 0;
        freecellGame.bestWinStreak = 0;
        freecellGame.bestLossStreak = 0;
        freecellGame.currentStreak = 0;
        freecellGame.lastWasWin = false;
    }


    /**
     * Paints the current screen.
     * @param graphics graphics object to draw onto
     */
    public void paintScreen(Graphics graphics) {
        try {
            // reset clipping for new frame
            graphics.setClip(0, 0, screenWidth, screenHeight);

            switch (screenState) {
                //! PAINT PER STATE
                case STATE_SPLASH:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // A null logo returns before splashDrawn is set, so loading in updateState
                    // waits for the end of the logo's delay instead.
                    if (logoImage == null) return;
                    logoImage.draw(graphics, (screenWidth - logoImage.getWidth()) / 2,
                        (screenHeight - logoImage.getHeight()) / 2);
                    splashDrawn = true;
                    break;
                    
                case STATE_SPLASH2:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    csLogoImage.draw(graphics, (screenWidth - csLogoImage.getWidth()) / 2,
                        (screenHeight - csLogoImage.getHeight()) / 2);
                    break;
                    
                case STATE_PRESS_ANY:
                    paintBackground(graphics);
                    break;

                case STATE_MENU:
                    paintBackground(graphics);
                    currentMenu.paint(graphics);
                    break;

                case STATE_GAME_DRAW:
                    activeGame.paint(graphics);
                    break;

                case STATE_HELP:
                    helpView.render(graphics);
                    break;
            }

        } catch (Exception exception) {
            // IGNORE:
        }
    }

    /**
     * Draws the menu background and, where needed, the splash image.
     * @param graphics graphics for background gradient
     */
    public void paintBackground(Graphics graphics) {
        if (isWideScreen()) {
            // eight horizontal bands
            final int band = (screenHeight / 8) + 1;
            // Band height is one pixel more than a plain eighth so eight bands cover the screen: a
            // height of 208 gives 27-pixel bands, 216 pixels in all.
            int y = 0;

            graphics.setColor(0x5901);
            graphics.fillRect(0, y, screenWidth, band);
            y += band;

            graphics.setColor(0x6701);
            graphics.fillRect(0, y, screenWidth, band);
            y += band;

            graphics.setColor(0x7702);
            graphics.fillRect(0, y, screenWidth, band);
            y += band;

            graphics.setColor(0x8702);
            graphics.fillRect(0, y, screenWidth, band);
            y += band;

            graphics.setColor(0x9702);
            graphics.fillRect(0, y, screenWidth, band);
            y += band;

            graphics.setColor(0xa803);
            graphics.fillRect(0, y, screenWidth, band);
            y += band;

            graphics.setColor(0xB603);
            graphics.fillRect(0, y, screenWidth, band);
            y += band;
            
            graphics.setColor(0xc003);
            graphics.fillRect(0, y, screenWidth, band);

        } else {
            // upper half
            graphics.setColor(0x5801);
            graphics.fillRect(0, 0, screenWidth, screenHeight / 2);
    
            // lower half
            graphics.setColor(0xc003);
            graphics.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
        }
        
        // splash image
        if (!isWideScreen() || screenState == STATE_PRESS_ANY) {
            // The splash image is centred. The wide layout draws it only on the press-any screen;
            // the narrow layout draws it behind every menu as well.
            int x = (screenWidth - splashImage.getWidth()) / 2;
            int y = (screenHeight - splashImage.getHeight()) / 2;
            splashImage.draw(graphics, x, y);
        }
        
    }

    public Sprite logoImage;
    public Sprite csLogoImage;
    public Sprite splashImage;
    public Sprite capsuleImage;
    public SpriteSheet keyTips;
    public SpriteSheet arrowsSprite;

    /**
     * Set a new state.
     * @param state the new state for the game
     */
    public void changeState(int state) {
        // leaving the main menu stops the sound
        if (screenState == STATE_MENU && currentMenu == mainMenu) {
            // This is tested before screenState changes, so it sees the outgoing screen. showMenu
            // relies on this by replacing currentMenu only after calling changeState.
            SoundManager.stopSound();
        }

        // set the active screen
        screenState = state;

        switch (screenState) {
            case STATE_SPLASH:
                splashDrawn = false;
                //fall-through
            case STATE_SPLASH2:
                // Both logo screens restart the delay timer, and updateState moves on when it
                // elapses.
                splashDrawn = false;
                delayTimer.start(2000);
                break;

            case STATE_PRESS_ANY:
                // remove to save execution memory
                logoImage = null;
                csLogoImage = null;

                // just prepare the splash sprite
                setAssetStage(ASSET_SPLASH);

                delayTimer.start(2000);
                break;

            case STATE_MENU:
                setAssetStage(ASSET_SPLASH);
                break;

            case STATE_GAME_DRAW:
                // The game updates before its asset stage is set. After loading completes,
                // setAssetStage returns at once.
                activeGame.update();

                setAssetStage(ASSET_GAME);

                // mark for immediate repaint
                activeGame.needsRepaint = true;
                break;
        }
    }

    /**
     * Set the stage for assets.
     * @param newStage asset version needed:
     * ASSET_SPLASH, ASSET_GAME, ASSET_HELP
     */
    public void setAssetStage(int newStage) {
        // once assets loaded, don't need to reload-check
        if (assetsLoaded) return;

        // nothing to do if the stage is unchanged
        if (newStage == assetStage) return;
        
        // release any objects as needed from the previous stage
        releaseHelpView(assetStage);

        // set stage
        assetStage = newStage;

        // assetStage starts at 0, which matches no stage, so the first request always loads. After
        // loadAssets completes, assetsLoaded makes every call return before reaching here.
        switch (assetStage) {
            case ASSET_SPLASH:
                if (isWideScreen()) {
                    capsuleImage = Sprite.load("/capsule_small.png");
                    splashImage = Sprite.load("/splash.png");
                } else {
                    capsuleImage = Sprite.load("/capsule.png");
                    splashImage = Sprite.load("/splash.png");
                }
    
                // update menu
                mainMenu.setFontAndIcon(titleFont, capsuleImage);
                break;

            case ASSET_GAME:
                // Loads assets for whatever activeGame refers to, so callers set activeGame first.
                activeGame.loadAssets();
                break;
        }
    }
    
    /**
     * Reads the field, which setAssetStage has not yet updated, so helpView is dropped only when
     * leaving the help stage.
     */
    public void releaseHelpView(int previousStage) {
        // exiting help
        if (assetStage == ASSET_HELP) {
            helpView = null;
        }
    }

    /**
     * Load assets for game startup.
     * @return false if loading stopped early, true once everything is loaded
     */
    public boolean loadAssets() {
        // update the loader
        loader.sprite = logoImage;
        loader.resume();
        // Each setProgress that returns true stops loading with false, and updateState then quits
        // the app. Progress runs from 0 to 100 across the steps below.
        if (loader.setProgress(0)) {
            return false;
        }
        
        // Screens under 100 pixels high count as small.
        if (screenHeight < 100) {
            smallScreen = true;
        } else {
            smallScreen = false;
        }
        
        titleFont = BitmapFont.loadFont("font_large_silver1");
        
        if (isWideScreen()) {
            titleFont.spacing = -1;
        }
        
        titleFont.spacing = -1;
        
        if (loader.setProgress(5)) {
            return false;
        }
        
        menuFont = BitmapFont.loadFont("font_menu_white");
        
        if (loader.setProgress(10)) {
            return false;
        }
        
        // arrow images
        arrowsSprite = new SpriteSheet("arrows");

        if (loader.setProgress(15)) {
            return false;
        }

        // in-game tips
        keyTips = new SpriteSheet("keytips_assets");

        if (loader.setProgress(20)) {
            return false;
        }
        
        //! MAIN MENU (menus are built with the title font)
        BitmapFont mediumFont = menuFont;
        // menuFont points at the title font while the menus are built, so each setFonts(menuFont,
        // titleFont) below gets the title font twice. It is restored after progress 35.
        menuFont = titleFont;
        styleMenu(mainMenu);
        mainMenu.addTextItem(MENU_CONTINUE,    "Resume");
        mainMenu.addTextItem(MENU_NEW,         "New Game");
        mainMenu.addTextItem(MENU_SCORES,      "Hiscores");
        mainMenu.addTextItem(MENU_OPTIONS,     "Options");
        mainMenu.addTextItem(MENU_HELP,        "Help");
        mainMenu.addTextItem(MENU_ABOUT,       "About");
        mainMenu.addTextItem(MENU_EXIT,        "exit");
        
        // default to new game
        mainMenu.select(MENU_NEW);
        
        //! CHOICE MENU
        styleMenu(gameSelectMenu);
        gameSelectMenu.addTextItem(MENU_KLONDIKE,       "Klondike");
        gameSelectMenu.addTextItem(MENU_FREECELL,       "Freecell");
        
        gameSelectMenu.select(MENU_KLONDIKE);
        gameSelectMenu.setFonts(menuFont, titleFont);
        if (isWideScreen()) {
            gameSelectMenu.title = "Game?";
        } else {
            gameSelectMenu.title = "Select Game";
        }

        // update the menu
        mainMenu.setFontAndIcon(titleFont, capsuleImage);
        // Worked placement: on a 208-pixel screen with a preferred width of 60, centerY = 208 - 30
        // - 4 = 174.
        int capsuleHeight = mainMenu.getPreferredWidth();
        mainMenu.reset();
        if (isWideScreen()) {
            mainMenu.centerY = screenHeight / 2;
        } else {
            mainMenu.centerY = screenHeight - capsuleHeight / 2 - 4;
        }
        
        //! OPTIONS MENU
        styleMenu(optionsMenu);

        optionsMenu.addTextItem(MENU_SOUND_ON,    "Sound is on");
        optionsMenu.addTextItem(MENU_SOUND_OFF,   "Sound is off");
        optionsMenu.addTextItem(MENU_OPTIONS_RESET,     "Reset Records");
        optionsMenu.addTextItem(MENU_RETURN,    "Back");
        optionsMenu.title = "Options";
        optionsMenu.select(MENU_SOUND_ON);
        optionsMenu.setFonts(menuFont, titleFont);
        
        //! EXIT CONFIRM MENU
        styleMenu(exitConfirmMenu);
        
        exitConfirmMenu.addTextItem(MENU_RETURN, "No");
        exitConfirmMenu.addTextItem(MENU_OPT_YES, "Yes");
        
        exitConfirmMenu.title = "Exit?";
        exitConfirmMenu.setFonts(menuFont, titleFont);

        //! RESET CONFIRM MENU
        styleMenu(resetConfirmMenu);
        
        resetConfirmMenu.addTextItem(MENU_RETURN, "No");
        resetConfirmMenu.addTextItem(MENU_OPT_YES, "Yes");
        
        resetConfirmMenu.title = "Reset?";
        resetConfirmMenu.setFonts(menuFont, titleFont);

        if (loader.setProgress(25)) {
            return false;
        }

        // initialize sound
        SoundManager.init(true, resourcePaths);
        SoundManager.setEnabled(true);
        
        if (loader.setProgress(30)) {
            return false;
        }

        activeGame = null;

        klondikeGame.initialize();
        freecellGame.initialize();
        
        if (loader.setProgress(35)) {
            return false;
        }

        // restore
        menuFont = mediumFont;

        // instant win cheat
        addCheat(1, "78779");

        if (loader.setProgress(40)) {
            return false;
        }
        
        // prepare menu assets
        setAssetStage(ASSET_SPLASH);

        if (loader.setProgress(60)) {
            return false;
        }

        // load first game
        activeGame = klondikeGame;
        setAssetStage(ASSET_GAME);

        if (loader.setProgress(80)) {
            return false;
        }

        // load second game
        activeGame = freecellGame;
        // A call with an unchanged stage returns early. Switching to ASSET_HELP first is what lets
        // the next ASSET_GAME call run loadAssets for FreeCell, and leaving ASSET_HELP also drops
        // helpView.
        setAssetStage(ASSET_HELP); // trim
        setAssetStage(ASSET_GAME); // build

        if (loader.setProgress(100)) {
            return false;
        }

        // current needs of all our assets are now complete
        assetsLoaded = true;
        // Saved options are read only after every stage is loaded, so the stored sound flag
        // overrides the setEnabled(true) above and stored stats replace the defaults.
        loader.hide();
        
        // load options if possible on startup
        loadOptions();
        // Set once the stored data is read. From here on, saveOptions writes records and
        // updateState stops calling loadAssets.
        gameDataReady = true;
        
        return true;
    }
    
    /** Record id for saved options. */
    private static final int RMS_ID = 1;
    
    /** Used for our user preferences. */
    private static final String RMS_NAME = "com.calrator.myGame.opts";
    
    /**
     * @return access to the width of the screen in pixels.
     */
    public static int getScreenWidth() {
        return screenWidth;
    }
    
    /**
     * @return access to the height of the screen in pixels.
     */
    public static int getScreenHeight() {
        return screenHeight;
    }
    
    /**
     * Load options from stored state.
     */
    private void loadOptions() {
        RecordStore rs = null;
        
        try {
            // Opened without creating, so on first run this throws and the catch keeps the
            // defaults.
            rs = RecordStore.openRecordStore(RMS_NAME, false /* don't create */);
            
            if (rs.getNumRecords() > 0) {
                // Record ids in a new RecordStore start at 1, so the single record added by
                // saveOptions is RMS_ID.
                byte[] buffer = rs.getRecord(RMS_ID);
                
                // first check that there was a record
                if (buffer != null) {
                    // get stored stats
                    DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(buffer));

                    //NOTE: if you add more parameters here in Load, also
                    //      add them in Save
                    
                    // main persisted stats
                    if (!klondikeGame.loadState(in)) {
                        // Fields are read in the order saveOptions writes them: Klondike, then
                        // FreeCell, then the sound flag.
                        throw new Exception("Bad Load");
                    }
                    
                    if (!freecellGame.loadState(in)) {
                        throw new Exception("Bad Load");
                    }
                    
                    // sound state
                    SoundManager.setEnabled(in.readBoolean());
                }
            }
        } catch (Exception exception) {
            //NOTE: safe to ignore the problem and accept defaults
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException exception) {
                    //NOTE: safe to ignore the problem
                }
            }
        }
    }

    /**
     * Write options to stored state.
     */
    private void saveOptions() {
        // nothing to save before game data is set up
        if (!gameDataReady) return;
        
        // Quitting from a splash screen before game data exists writes nothing, so saved stats are
        // not replaced by defaults.
        RecordStore rs = null;
        
        try {
            // get data to store as stream
            ByteArrayOutputStream out_base = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(out_base);

            //NOTE: if you add more parameters here in Save, also
            //      add them in Load

            // main persisted stats
            if (!klondikeGame.saveState(out)) {
                // The whole record is built in memory before the store is opened, so a failed
                // saveState leaves the stored record as it was.
                throw new Exception("Bad Save");
            }

            if (!freecellGame.saveState(out)) {
                throw new Exception("Bad Save");
            }
            
            // sound state
            out.writeBoolean(SoundManager.isEnabled());
            
            byte[] buffer = out_base.toByteArray();
            
            // Created on demand; the first save adds the record.
            rs = RecordStore.openRecordStore(RMS_NAME, true);
            
            // overwrite the record or create it
            if (rs.getNumRecords() > 0) {
                rs.setRecord(RMS_ID, buffer, 0, buffer.length);
            } else {
                rs.addRecord(buffer, 0, buffer.length);
            }
        } catch (Exception exception) {
            //NOTE: safe to ignore the problem and move on
            
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException exception) {
                    //NOTE: safe to ignore the problem and move on
                }
            }
        }
    }

    //////////////////////////
    ///  MIDLET interface  ///
    //////////////////////////
    
    /**
     * MIDlet interface to start this application.
     * Responsible for logic to continue after time paused.
     */
    public void startApp() {
        synchronized (lock) {
            // startApp runs again after pauseApp, so it clears the pause and requests repaints
            // before deciding whether a thread is needed.
            paused = false;
            
            if (klondikeGame != null) {
                klondikeGame.needsRepaint = true;
                freecellGame.needsRepaint = true;
            }

            // start thread once; this app startup might come more than once
            if (gameThread != null && gameThread.isAlive()) {
                // A live loop is kept; only a missing or finished thread is replaced.
                return;
            }

            // begin a new thread to do clock ticks
            gameThread = new Thread(this);
            gameThread.start();
        } //lock
    }

    /**
     * MIDlet interface to stop this application.
     * @param unconditional force our app to terminate
     * @throws javax.microedition.midlet.MIDletStateChangeException exception
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // final save
        saveOptions();
        
        // Options are saved first. This runs both from the platform and from quitGame.
        SoundManager.stopSound();

        paused = false;
    }

    /**
     * MIDlet interface to pause this application.
     */
    public void pauseApp() {
        paused = true;
        
        if (klondikeGame != null) {
            klondikeGame.needsRepaint = true;
            freecellGame.needsRepaint = true;
        }
    }

    /////////////////////////
    /// command handling  ///
    /////////////////////////
    public void commandAction(Command command, Displayable displayable) {
        onCommand(command);
    }

    /**
     * Handle menu-based interaction.
     */
    public void onCommand(Command command) {
        synchronized (lock) {
        }
    }

    /////////////////////////
    //// Begin game loop ////
    /////////////////////////
    /**
     * Main execution of the game threads.
     */
    public void run() {
        try {
            while (true) {
                synchronized (lock) {
                    // State advances under the same lock as paint and key handling, so a tick
                    // never interleaves with them.
                    updateState();
                }

                // we can do this outside the lock
                canvas.repaint();
                // serviceRepaints blocks until paint returns, and paint takes the same lock. These
                // calls therefore stay outside the synchronized block, or the loop and the event
                // thread would wait on each other.
                canvas.serviceRepaints();

                // Sleeps 10 ms per pass on top of update and paint time. The loop ends only when
                // an exception escapes, and the catch absorbs it.
                Thread.sleep(10);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Advances the current state by one tick.
     */
    private void updateState() {
        switch (screenState) {
            case STATE_NONE:
                if (isWideScreen()) {
                    logoImage = Sprite.load("/yhlogo.png");
                    csLogoImage = Sprite.load("/cslogo.png");
                } else {
                    logoImage = Sprite.load("/yhlogo.png");
                    csLogoImage = Sprite.load("/cslogo_3650.png");
                }
                introTrack = 4;
                loseTrack = 2;
                winTrack = 3;
                // A current track of -1 means setMusicTrack plays any track numbered 0 and above.
                currentSoundTrack = -1;
                refuseTrack = 0;
                menuSoundTrack = 0;
                changeState(STATE_SPLASH);
                break;

            case STATE_SPLASH:
                // load everything once the logo is on screen, or once its delay is over when no
                // frame has shown it
                if ((splashDrawn || delayTimer.isExpired()) && !gameDataReady && !loadAssets()) {
                    // Loading runs on the first tick after either and holds the lock throughout,
                    // so no frame is drawn meanwhile. A false return ends the app.
                    quitGame();
                    return;
                }
                // The delay may already be over when loading returns, in which case the second
                // logo follows at once.
                if (delayTimer.isExpired()) {
                    changeState(STATE_SPLASH2);
                }
                break;

            case STATE_SPLASH2:
                if (delayTimer.isExpired()) {
                    changeState(STATE_PRESS_ANY);
                }
                break;

            case STATE_PRESS_ANY:
                if (delayTimer.isExpired()) {
                    // The menu also opens earlier on any key other than back, through
                    // handleAction.
                    showMenu(mainMenu);
                }
                break;

            case STATE_GAME_DRAW:
                activeGame.tick();
                break;
        }
    }

    /**
     * Saves and exits the application.
     */
    public void quitGame() {
        try {
            // notifyDestroyed does not call destroyApp, so the save and sound stop are run here
            // first.
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException exception) {
        }
    }

    /***********************************************/
    /********************* STATE *******************/
    /***********************************************/
    /** Before the logos are loaded. */
    private static final int STATE_NONE = -1;

    /** First and second logo screens. */
    private static final int STATE_SPLASH =  0;
    private static final int STATE_SPLASH2 =  1;
    /** Splash image before the main menu. */
    private static final int STATE_PRESS_ANY =  2;
    /** A menu is shown. */
    private static final int STATE_MENU      =  3;
    private static final int STATE_GAME_DRAW =  4;

    /** Help or about text is shown. */
    private static final int STATE_HELP =  6;

    /**
     * Menu ids must be unique across all menus because handleMenuAction switches on the selection
     * alone. MENU_RETURN and MENU_OPT_YES are shared, and currentMenu tells them apart.
     */
    private static final int MENU_CONTINUE =  1;
    private static final int MENU_SCORES =  3;
    private static final int MENU_OPTIONS =  4;
    private static final int MENU_HELP =  5;
    private static final int MENU_ABOUT =  6;
    private static final int MENU_EXIT =  7;

    public static final int MENU_SOUND_ON =  8;
    public static final int MENU_SOUND_OFF =  9;

    private static final int MENU_OPTIONS_RESET =  10;

    // confirm menus
    private static final int MENU_OPT_YES =  11;

    // game selector
    private static final int MENU_KLONDIKE =     15;
    private static final int MENU_FREECELL =    16;

    private static final int MENU_NEW =  26;

    /**
     * MENU_RETURN runs handleBack, and it is also the "No" item in both confirm menus.
     */
    private static final int MENU_RETURN =  100;

    // what choosing a game in the game selector does
    /** Show high scores. */
    public static final int MODE_SCORES =  0;
    /** Resume the game. */
    public static final int MODE_RESUME =  1;
    /** Show the game's help. */
    private static final int MODE_HELP =  2;
    /** Start a new game. */
    private static final int MODE_NEW =  3;

    // help IDs
    private static final int HELPID_ABOUT =  0;

    private static final int HELPID_OVERVIEW =  1;

    /** Asset stages for setAssetStage. */
    public static final byte ASSET_SPLASH =  1;
    public static final byte ASSET_GAME =  2;
    public static final byte ASSET_HELP =  3;

    /**
     * Set our theme for gui menus.
     */
    public static void styleMenu(PopupList menu) {
        menu.bodyColor     = 0x336699;
        menu.lightColor    = 0xd6e0eb;
        menu.mediumColor   = 0x336699;
        menu.darkColor     = 0x0a141f;
    }

    /**
     * Shows a menu, updating its items first.
     * @param menu the menu to set as active
     */
    public void showMenu(PopupList menu) {
        // changeState runs below before currentMenu is replaced, so it can tell whether the main
        // menu is being left.
        if (menu == mainMenu) {
            // only offer to continue if a game is unfinished
            boolean atLeastOneGame = !klondikeGame.isEnded
                || !freecellGame.isEnded;
            
            // Resume is offered while either game has not ended.
            if (atLeastOneGame) {
                mainMenu.enableItem(MENU_CONTINUE);
            } else {
                mainMenu.disableItem(MENU_CONTINUE);
            }
            
            // The selection is moved only when arriving from play or the press-any screen;
            // otherwise the previous highlight stays.
            if (screenState == STATE_GAME_DRAW || screenState == STATE_PRESS_ANY) {
                if (atLeastOneGame) {
                    menu.select(MENU_CONTINUE);
                } else {
                    menu.select(MENU_NEW);
                }
            }
            
            if (!soundStarted) {
                // The opening track plays on the first main-menu showing only.
                SoundManager.playOnce(introTrack);
                soundStarted = true;
            }
        } else if (menu == optionsMenu) {
            // show only the item matching the current sound setting
            if (SoundManager.isEnabled()) {
                // Only the item matching the current sound state is enabled, so selecting it in
                // handleMenuAction toggles the setting.
                optionsMenu.disableItem(MENU_SOUND_OFF);
                optionsMenu.enableItem(MENU_SOUND_ON);
            } else {
                optionsMenu.enableItem(MENU_SOUND_OFF);
                optionsMenu.disableItem(MENU_SOUND_ON);
            }
        } else if (menu == resetConfirmMenu) {
            // don't accidentally use the reset
            resetConfirmMenu.select(MENU_RETURN);
        } else if (menu == exitConfirmMenu) {
            // Confirm menus open on "No" so that a stray select does nothing.
            exitConfirmMenu.select(MENU_RETURN);
        } else if (menu == gameSelectMenu) {
            // Resume mode disables games that have ended; the other modes allow both games.
            if (gameSelectMode == MODE_RESUME) {
                // don't allow choice of finished games
                if (klondikeGame.isEnded) {
                    gameSelectMenu.disableItem(MENU_KLONDIKE);
                } else {
                    gameSelectMenu.enableItem(MENU_KLONDIKE);
                }

                if (freecellGame.isEnded) {
                    gameSelectMenu.disableItem(MENU_FREECELL);
                } else {
                    gameSelectMenu.enableItem(MENU_FREECELL);
                }
            } else {
                // allow choice of finished games
                gameSelectMenu.enableItem(MENU_KLONDIKE);
                gameSelectMenu.enableItem(MENU_FREECELL);
            }

            gameSelectMenu.select(MENU_KLONDIKE);
        }

        // Show the menu
        changeState(STATE_MENU);

        // updated menu
        currentMenu = menu;
    }

    /**
     * Shows the about text or the active game's help.
     */
    public void showHelpScreen(int helpType) {
        // Before loading completes, this records the help stage so the next stage change drops
        // helpView. After loading, it returns at once.
        setAssetStage(ASSET_HELP);

        // create the Help window
        helpView = new ScrollTextBox();
        helpView.setFont(menuFont);
        helpView.borderColor = 0xffffff;
        helpView.fillColor = 0x000000;
        helpView.arrowColor = 0xffffff;

        String text;

        // determine the text
        if (helpType == HELPID_ABOUT) {
            String aboutText = "Acme Solitaire\nCopyright (c) 2004 Acme Games Inc. All rights reserved.\nAcme Games, Inc.\n\nVersion $VERSION$\n\nFor information on other great Acme games, visit http://games.example.\n\nAcme Credits:\n\nProducer\nDana Holt\n\nStudio Credits:\n\nDev\nSam Porter\n\nArt\nJordan Vale\nCasey Brook\n\nProject Lead\nRiley Marsh\n\nGame Design\nJordan Vale\n\nQA\nTaylor Reed\nMorgan Hale\n\nRelease\nTaylor Reed\nDrew Parker";
            
            final String magic = "$VERSION$";
            String pre, version, post;
            int pos;
            
            // insert the version from the application properties
            if ((pos = aboutText.indexOf(magic)) != -1) {
                pre = aboutText.substring(0, pos);
                // Only the first $VERSION$ is replaced, using the MIDlet-Version attribute. If
                // that attribute is absent, the method returns null, and concatenation prints it
                // as "null".
                version = getAppProperty("MIDlet-Version");
                post = aboutText.substring(pos + magic.length());
                
                text = pre + version + post;
                helpView.append(text);
            } else {
                helpView.append(aboutText);
            }
        } else {
            
            //! game overview
            if (activeGame == klondikeGame) {
                // The overview follows activeGame, so the game-select handler sets activeGame
                // before calling here.
                text = "Basics\nKlondike is a classic single player card game. The objective is simple, create stacks in descending order by moving cards from column to column (black jack on red queen, etc.). Move cards of the same suit into the top four piles, starting with the Ace and continuing to the King (A-2-3-4-5-6-7-8-9-10-J-Q-K). The game ends when the entire deck has been placed in the 4 piles.\n\nInitial layout consists of seven columns, with the first column containing one card, the second column two cards, the third column three cards, and so on. The top card of each column is face-up; the remainder of the cards are face-down. The 24 unplayed cards are left face-down to form the stock. \n\nTurn cards face-up from the stock one or three at a time onto the up card pile. The top card of the up card pile may be played onto any of the columns or ace piles at the top. Likewise, the top card of each column is available for play onto the ace pile or another column. Cards within a column may be build down in sequence and alternating color. A sequence of cards may be moved as a unit from one pile to another. When a face-down column card is exposed, it is overturned. If a space is created by a vacant column, it may only be filled with a king. The stock may be recycled from the up card pile when it becomes empty (depending on the scoring rules). The game ends when either all ace piles are filled (in which case you've won), or when no more moves are possible (or when the only possible move is to recycle the stock). In this case you've lost.\n\nKeys\ndpad - navigates up, down, left and right. change selected cards in a column.\n\nok/select - selects a card/column\n\nQuick Selection\nIf nothing is currently selected\n\n1 thru 7 keys - select/flip a column card\n8 key - flips 1 or 3 cards\n0 key - select up card\n9 key - hints\n\nQuick Placement\nIf a column is already selected\n1 thru 7 keys - deselect/move selected column to target column/flip a column card\n8 key - flip 1 or 3 cards\n9 key - hints\n# key - put selected card onto ace pile\n\n\nVariants\nIn the game options menu, you can select between flipping 1 or 3 cards per draw. You can also select normal or vegas scoring. Changes take effect when you start a new game via the options menu. In normal rules, the player can cycle through the deck an unlimited number of times. In vegas rules the player can only cycle through the deck 3 times under the 3 card draw rule or one time under the 1 card per draw rule.";
            } else {
                text = "Basics\nThe objective of freecell is to manipulate stacks of cards by moving cards from column to column (black jack on red queen, etc.) and to freecells in order to achieve four stacks of each suit (from Ace to King) in the home cells (ace piles). \n\nInitial layout consists of 8 columns, 4 of which have 7 cards while the remainder have 6 cards a piece. Cards from the bottom of a column can move to a free cell, a home cell, or the bottom of another column. Column to column moves must be in descending and alternate color order (example: red queen on black king). Cards placed in the free cells can be moved to the bottom of a column or to a home cell. Cards can be moved one at a time but you can move group of cards in the proper sequence if you have enough free (empty) Cells and/or empty columns.\n\nThe game ends when either all the home cells are filled (in which case you've won), or when no more moves are possible. In this case you've lost.\n\nKeys\ndpad - navigates up, down, left and right. change selected cards in a column.\n\nok/select - selects a card/column\n\nQuick Selection\nIf nothing is currently selected\n\n1 thru 8 keys - select/flip a column card\n* key - select a card on a free cell\n# key - select a card from a home cell\n9 key - hints\n\nQuick Placement\nIf a card/column is already selected\n1 thru 8 keys - deselect/move selected card/column to target column\n9 key - hints\n* key - put selected card onto a free cell\n# key - put selected card onto a home cell";
            }
        
            helpView.append(text);
        }

        // toggle mode
        changeState(STATE_HELP);
    }
    
    /**
     * Plays a sound track unless it is the current one.
     */
    public void setMusicTrack(byte newTrack) {
        // A request for currentSoundTrack is ignored; any other track is started with playOnce.
        if (newTrack == currentSoundTrack) return;

        SoundManager.playOnce(newTrack);
    }

    /**
     * @return the absolute value of a random int from the shared generator.
     */
    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }
    
    /**
     * @return the locking object for this class.
     */
    public static Object getLock() {
        // One shared monitor serves paint, key handling, the game loop and startApp.
        return lock;
    }
}
