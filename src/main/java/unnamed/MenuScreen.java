/*
 * Drives a five-state menu screen: state 0 is the main list, states 1 and 2 are two game menus,
 * state 3 shows score tables and state 4 waits to offer sending the last score. setState releases
 * the previous state's resources and loads the images of the new one. keyPressed and pointerAction
 * change the selection or the state, layout advances the per-tick slide or arrow bounce, and paint
 * draws the current state. The static fields mode, lastScore and startState carry data into a new
 * instance, so setResult must run before construction for the screen to open in state 4.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.pyton.MainMidlet;

/*==============================================================================
        M E N U S C R E E N
==============================================================================*/

public final class MenuScreen extends Component {

    /**
     * Current screen state, 0 to 4; only setState writes it, so the loaded resources always match
     * it.
     */
    private int state;
    /**
     * Index of the highlighted item in states 0 to 2, or of the shown table in state 3; setState
     * resets it to 0 and the list states then set it to 1.
     */
    private int selection;

    /**
     * Loaded once in the constructor together with listHeaderImage and itemBackground;
     * releaseImages keeps these three and only reset clears them.
     */
    private Image backgroundImage;
    private Image listHeaderImage;
    private Image[] menuItemImages;
                                // title images
    private Image[] titleImages;
    /**
     * Picture shown above the list or the table; which one depends on the state and, in state 3,
     * on mode.
     */
    private Image titleImage;
    /**
     * Label for the back action in state 3; its size is also the touch target that pointerAction
     * checks in the bottom-left corner.
     */
    private Image backButtonImage;
    /**
     * Slot background drawn behind each list item; its height sets itemHeight and with it every
     * list geometry value.
     */
    private Image itemBackground;

    /**
     * Vertical distance from one list slot to the next: the slot background plus a 15-pixel gap.
     */
    private final int itemHeight;
    /**
     * Visible list height of three slots minus one trailing gap, so that the previous, selected
     * and next items show.
     */
    private final int listClipHeight;
    /**
     * Y of the selected slot, one slot below the clip top at 260, where the header image marks the
     * selection.
     */
    private final int titleY;
    /**
     * Pixels consumed per layout tick while a slide runs; the +1 keeps it above zero when
     * itemHeight is under 6.
     */
    private final int scrollSpeed;

    /**
     * Game mode that picks which game menu and title to show; 1 selects state 1, any other value
     * state 2.
     */
    public static int mode;
    /**
     * Score of the last finished game; state 4 offers to send it only when it is above zero.
     */
    public static long lastScore;

    /**
     * One table per score list in state 3, built by loadScores after setState has cleared the old
     * ones.
     */
    private FoodLegend[] rows;
    /**
     * Per-table footer text with the player's position, or null when loadScores got no positions.
     */
    private String[] rowMessages;
    /**
     * Visible height of the table area in state 3; it is also the clip height and the scrollbar
     * length.
     */
    private int scrollLimit;
    /**
     * Vertical shift of the shown table, from 0 down to scrollLimit minus the table height; it is
     * never positive.
     */
    private int scrollOffset;

    /**
     * State the next constructed instance opens in; setResult sets it to 4.
     */
    public static int startState;

    /**
     * Both sound toggle pictures, so keyPressed can swap entry 3 of menuItemImages without
     * reloading; releaseImages leaves them alone.
     */
    private Image[] soundImages;
    
    /**
     * Offset added to every slot position; at rest it equals minus selection times itemHeight, so
     * the selected item sits at titleY.
     */
    private int scrollY;
    /**
     * Slide direction: 0 at rest, 1 while moving to the next item, -1 to the previous one;
     * keyPressed ignores input while it is non-zero.
     */
    private int scrollDirection;
    /**
     * Pixels of the current slide still to cover, counted down by layout.
     */
    private int scrollStep;

    /**
     * Guards state 4 so that layout opens the score dialog, or leaves the state, only once per
     * entry.
     */
    private boolean rankingPrompted;

    /**
     * Drops the per-state resources before setState loads new ones: the title, item images,
     * tables, table labels and footer messages. Tables get reset() before being dropped. The
     * constructor images, soundImages and backButtonImage are kept, and the null checks let it run
     * when a state never built a resource.
     */
    private void releaseImages() {
        titleImage = null;

        if (menuItemImages != null) {
            for (int i = 0; i < menuItemImages.length; i++) {
                menuItemImages[i] = null;
            }
            menuItemImages = null;
        }

        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                rows[i].reset();
                rows[i] = null;
            }
            rows = null;
        }

        if (titleImages != null) {
            for (int i = 0; i < titleImages.length; i++) {
                titleImages[i] = null;
            }
            titleImages = null;
        }

        if (rowMessages != null) {
            for (int i = 0; i < rowMessages.length; i++) {
                rowMessages[i] = null;
            }
            rowMessages = null;
        }
    }

    // load ranking into a tableview
    public final synchronized void loadScores(int mode, Vector[] contents, int[] positions) {
        // Mode is stored before setState(3) because setState picks the title from it. setState
        // must run before the tables are built, since its releaseImages would otherwise clear rows
        // and rowMessages again.
        MenuScreen.mode = mode;
        setState(3);

        // paint indexes the three title labels and rowMessages with the same selection, so
        // contents should hold at most three lists and positions, when given, at least as many
        // entries.
        rows = new FoodLegend[contents.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new FoodLegend(null, contents[i]);
            // Tables sit 10 pixels in from each side, matching the clip set in paint; refresh runs
            // after x and width are set.
            rows[i].x = 10;
            rows[i].width = width - 20;
            rows[i].refresh();
        }

        // Without positions there is no footer message, so the table area is height minus 110: 70
        // at the top, 30 of footer and a 10-pixel gap; with height 320 that is 210.
        if (positions == null) {
            scrollLimit = height - 70 - 30 - 10; // 10 - space between list and footer, 30 - footer height, 70 - top    
        }
        else {
            rowMessages = new String[positions.length];
            for (int i = 0; i < rowMessages.length; i++) {
                // A positive position is shown as the player's place; zero or a negative value
                // shows the fixed alternative text instead.
                if (positions[i] > 0) {
                    rowMessages[i] = "Twoja pozycja: " + positions[i];
                }
                else {
                    rowMessages[i] = "Twój wynik jest za słaby!";
                }
            }
            // 35 more pixels are kept for the message line, so with height 320 the table area is
            // 175.
            scrollLimit = height - 70 - 30 - 10 - 35; // 10 - space between list and footer, 30 - footer height, 70 - top    
        }
    }

    /**
     * Runs before a MenuScreen is built: startState 4 makes the constructor enter the score
     * prompt, and mode and lastScore give that prompt its data.
     */
    public static void setResult(int mode, long score) {
        MainMidlet.instance.resultPending = true;
        startState = 4;
        MenuScreen.mode = mode;
        lastScore = score;
    }

    /**
     * Returns to the game menu of the stored mode, as state 4 does when there is no score to send.
     */
    public final void reloadMenu() {
        setState(mode == 1 ? 1 : 2);
    }

    /**
     * Every change of state goes through here: old resources are released, the selection and
     * scroll values are reset, then the new state's images are loaded.
     */
    public final synchronized void setState(int state) {
        this.state = state;

        // Releasing must come before loading, or the images loaded below would be dropped at once.
        releaseImages();

        selection = 0;
        scrollOffset = 0;
        scrollY = 0;
        scrollDirection = 0;
        scrollStep = 0;
        switch (this.state) {
            case 0: // main
                // Starting on item 1 with scrollY at minus one slot satisfies the rest invariant
                // scrollY = -selection * itemHeight.
                selection = 1; // custom selection
                scrollY = -itemHeight;

                titleImage = MainMidlet.loadPngImage("ot1");

                // Seven entries; keyPressed in state 0 handles selections 0 to 6 in this order, so
                // the entries and cases must stay aligned.
                menuItemImages = new Image[] {
                    MainMidlet.loadPngImage("oim2"),
                    MainMidlet.loadPngImage("oim1"),
                    MainMidlet.loadPngImage("oim3"),

                    MainMidlet.loadPngImage("oim4"),
                    MainMidlet.loadPngImage("oim5"),
                    MainMidlet.loadPngImage("oim6"),
                    MainMidlet.loadPngImage("oim7"),
                };
                break;

            case 1: // game menu
            case 2:
                selection = 1; // custom selection
                scrollY = -itemHeight;

                // Index 0 is shown while sound is on, index 1 while it is disabled.
                soundImages = new Image[] {
                    MainMidlet.loadPngImage("ois6y"),
                    MainMidlet.loadPngImage("ois6n"),
                };
                // Six entries; the sound picture must stay at index 3 because the toggle in
                // keyPressed overwrites that slot.
                menuItemImages = new Image[] {
                    MainMidlet.loadPngImage("ois2"),

                    MainMidlet.loadPngImage("ois1"),
                    MainMidlet.loadPngImage("ois3"),
                    soundImages[MainMidlet.soundManager.disabled ? 1 : 0],
                    MainMidlet.loadPngImage("ois4"),
                    MainMidlet.loadPngImage("ois5"),
                };

                // States 1 and 2 differ here only in the title; their actions differ in
                // keyPressed.
                if (this.state == 1) {
                    titleImage = MainMidlet.loadPngImage("ot2");
                }
                else {
                    titleImage = MainMidlet.loadPngImage("ot3");
                }
                break;

            case 3: // scores
                // State 3 builds its labels at run time from the default bitmap font instead of
                // loading pictures.
                backButtonImage = MainMidlet.buildLabel("Powrót", BitmapFont.defaultFont, 0, 5);

                // One label per table, indexed by selection in paint and pointerAction.
                titleImages = new Image[] {
                    MainMidlet.buildLabel("Top20 tygodnia", BitmapFont.defaultFont, 0, 5),
                    MainMidlet.buildLabel("Top20 miesiąca", BitmapFont.defaultFont, 0, 5),
                    MainMidlet.buildLabel("Top20 wszech czasów", BitmapFont.defaultFont, 0, 5)
                };

                // Same title choice as the game menus: mode 1 gets the state 1 title, any other
                // value the state 2 one.
                if (mode == 1) {
                    titleImage = MainMidlet.loadPngImage("ot2");
                }
                else {
                    titleImage = MainMidlet.loadPngImage("ot3");
                }
                break;

            case 4:
                // Re-arming the flag lets layout show the score dialog once each time state 4 is
                // entered.
                rankingPrompted = false;
                break;
        }
    }

    /**
     * Loads the pictures every state shares and derives the list geometry from the slot
     * background; for example, a 30-pixel background gives itemHeight 45, a clip height of 120,
     * scrollSpeed 8 and titleY 305.
     */
    public MenuScreen() {
        width = GameView.screenWidth;
        height = GameView.screenHeight;

        backgroundImage = MainMidlet.loadPngImage("ob");
        listHeaderImage = MainMidlet.loadPngImage("oia");
        itemBackground = MainMidlet.loadPngImage("oid");

        itemHeight = 15 + itemBackground.getHeight();
        listClipHeight = itemHeight * 3 - 15;
        scrollSpeed =  itemHeight / 6 + 1;
        titleY = 260 + itemHeight;

        // The geometry must be computed first because setState uses itemHeight to place the
        // initial scroll.
        setState(startState);
    }

    /**
     * Starts a one-slot slide: -1 moves to the previous item, -2 to the next. At either end the
     * selection is clamped and no slide starts. It reads menuItemImages, so it only applies in
     * states 0 to 2.
     */
    private void scroll(int direction) {
        switch (direction) {
            case -1:
                selection--;
                if (selection < 0) {
                    selection = 0;
                    return;
                }
                scrollStep = itemHeight;
                scrollDirection = -1;
                break;

            case -2:
                selection++;
                if (selection >= this.menuItemImages.length) {
                    selection = this.menuItemImages.length - 1;
                    return;
                }
                scrollStep = itemHeight;
                // Direction 1 makes layout subtract from scrollY, moving the items up so that the
                // next one reaches titleY.
                scrollDirection = 1;
                break;
        }
    }

    /**
     * Dispatches input per state after mapping the raw code through MainMidlet.mapKey: -1 and -2
     * move through lists or scroll a table, -5 selects, -3 and -4 switch tables, and -6 leaves the
     * score view.
     */
    public final synchronized void keyPressed(int keyCode) {
        // Keys are dropped during a slide, so scrollStep and scrollY are never reset half-way and
        // the rest invariant holds.
        if (scrollDirection != 0) {
            return;
        }

        int keyAction = MainMidlet.mapKey(keyCode);

        switch (state) {

            case 0: // main
                switch (keyAction) {
                    case -2:
                    case -1:
                        scroll(keyAction);
                        break;

                    case -5: // select
                        // Selection values match the order of the menuItemImages loaded for state
                        // 0.
                        switch (selection) {
                            case 0:
                                // When the midlet reports that a refresh is due, a yes/no dialog
                                // is shown first and dialogState records which item asked;
                                // otherwise the menu opens directly. Item 0 leads to state 2 and
                                // item 1 to state 1.
                                if (MainMidlet.instance.isRefreshDue()) {
                                    MainMidlet.dialogState = 46;
                                    MainMidlet.gameCanvas.showMenuPlain("Sprawdź czy jest już dostępna nowa wersja gry. Zajmie to tylko chwilkę! Wyraź teraz zgodę na połączenie. ", new String[] {"Tak", "Nie"});
                                }
                                else {
                                    setState(2);
                                }
                                break;

                            case 1:
                                if (MainMidlet.instance.isRefreshDue()) {
                                    MainMidlet.dialogState = 45;
                                    MainMidlet.gameCanvas.showMenuPlain("Sprawdź czy jest już dostępna nowa wersja gry. Zajmie to tylko chwilkę! Wyraź teraz zgodę na połączenie. ", new String[] {"Tak", "Nie"});
                                }
                                else {
                                    setState(1);
                                }
                                break;

                            case 2:
                                MainMidlet.instance.showRulesMenu();
                                break;

                            case 3: // more games
                                // The first use shows an explanation dialog and sets rulesShown;
                                // later uses go straight to the list.
                                if (MainMidlet.instance.rulesShown) {
                                    MainMidlet.instance.showMenuGames();
                                    return;
                                }
                                MainMidlet.instance.rulesShown = true;

                                MainMidlet.dialogState = 4;
                                MainMidlet.gameCanvas.showMenuTitle("Ściągaj inne odjechane gry i aplikacje! Wystarczy, że wybierzesz grę z listy. Nic prostszego!");
                                break;
                                    
                            case 4: // send as gift
                                // Only a dialog is opened here; dialogState 20 tells the midlet
                                // what the confirmation belongs to.
                                MainMidlet.dialogState = 20;
                                MainMidlet.gameCanvas.showMenuTitle("Wyślij Super węża znajomemu! Naciśnij OK i podaj numer osoby, która ma otrzymać aplikację. Usługa wymaga wysłania SMSa na numer 2800 (koszt SMSa według stawki operatora sieci komórkowej).");
                                break;


                            case 5:

                                MainMidlet.checkForUpdate();

                                break;

                            case 6:
                                MainMidlet.instance.requestRemote(Integer.MAX_VALUE);
                                break;
                        }
                        break;
                }
                break;

            case 1: // game menu
                switch (keyAction) {
                    case -2:
                    case -1:
                        scroll(keyAction);
                        break;

                    case -5:
                        switch (selection) {
                            case 0: // list
                                // Opens the table view for list 0; state 2 uses list 1 with a
                                // different second argument.
                                MainMidlet.instance.showTable(0, 30, true);
                                break;

                            case 1:
                                // Play in state 1 is gated on classicUnlocked; without it the
                                // unlock dialog appears and no save is checked.
                                if (!MainMidlet.instance.classicUnlocked) {
                                    MainMidlet.dialogState = 50;
                                    MainMidlet.gameCanvas.showMenuPlain("Tryb klasyczny jest zablokowany. Chcesz go odblokować?", new String[] {"Tak", "Nie"});
                                    break;
                                }

                                // ask for saved game
                                if (MainMidlet.loadSave(null, true, 1)) {
                                    // When loadSave returns true for mode 1, this dialog lets the
                                    // player choose between the saved state and discarding it;
                                    // otherwise showDifficulty is called directly.
                                    MainMidlet.dialogState = 56;
                                    MainMidlet.gameCanvas.showMenuPlain("Masz zapisany stan gry. Wybierz 'Tak' jeśli chcesz zacząć grę od zapisanego momentu. Wybór 'Nie' spowoduje skasowanie zapisanego stanu gry.", new String[] {"Tak", "Nie"});
                                    break;
                                }
                                else {
                                    MainMidlet.showDifficulty(55);
                                }
                                break;

                            case 2: // score
                                // The byte selects the mode's ranking: 0 here, 1 in state 2.
                                MainMidlet.instance.sendScoreRequest((byte) 0, null, 0L);
                                break;

                            case 3: // sound
                                // Toggling swaps entry 3 to the matching picture at once and
                                // stores the setting through saveRecordStore.
                                MainMidlet.soundManager.disabled = !MainMidlet.soundManager.disabled;
                                menuItemImages[3] = soundImages[MainMidlet.soundManager.disabled ? 1 : 0];

                                MainMidlet.instance.saveRecordStore();
                                break;

                            case 4:
                                MainMidlet.showNextMenu(71);
                                break;

                            case 5:
                                // The last item returns to the main menu.
                                setState(0);
                                break;
                        }
                        break;
                }
                break;


            case 2: // game menu
                switch (keyAction) {
                    case -2:
                    case -1:
                        scroll(keyAction);
                        break;

                    case -5:
                        switch (selection) {
                            case 0: // list
                                MainMidlet.instance.showTable(1, 35, true);
                                break;

                            case 1:
                                // ask for saved game
                                if (MainMidlet.loadSave(null, true, 2)) {
                                    // Same saved-game check for mode 2, with dialog 58 and
                                    // difficulty code 57.
                                    MainMidlet.dialogState = 58;
                                    MainMidlet.gameCanvas.showMenuPlain("Masz zapisany stan gry. Wybierz 'Tak' jeśli chcesz zacząć grę od zapisanego momentu. Wybór 'Nie' spowoduje skasowanie zapisanego stanu gry.", new String[] {"Tak", "Nie"});
                                    break;
                                }
                                else {
                                    MainMidlet.showDifficulty(57);
                                }
                                break;

                            case 2: // score
                                MainMidlet.instance.sendScoreRequest((byte) 1, null, 0L);
                                break;

                            case 3: // sound
                                MainMidlet.soundManager.disabled = !MainMidlet.soundManager.disabled;
                                menuItemImages[3] = soundImages[MainMidlet.soundManager.disabled ? 1 : 0];

                                MainMidlet.instance.saveRecordStore();
                                break;

                            case 4:
                                MainMidlet.showNextMenu(70);
                                break;

                            case 5:
                                setState(0);
                                break;
                        }

                        break;
                }
                break;

            case 3: // scores
                switch (keyAction) {
                    case -3:
                        // Left and right cycle through the tables with wrap-around: with three
                        // tables, 0 goes to 2 and 2 goes to 0. Each table starts scrolled to its
                        // top.
                        selection--;
                        if (selection < 0) {
                            selection = rows.length - 1;
                        }
                        scrollOffset = 0;
                        break;

                    case -4:
                        selection++;
                        if (selection >= rows.length) {
                            selection = 0;
                        }
                        scrollOffset = 0;
                        break;

                    case -2:
                        // Moving the table up by 10 is floored at scrollLimit minus the table
                        // height. For a table shorter than the area that floor is positive, and
                        // min(0, …) keeps it at 0. Example: scrollLimit 200 and height 350 give a
                        // floor of -150, so -140 steps to -150 and stays there.
                        scrollOffset -= 10;
                        if (scrollOffset < scrollLimit - rows[selection].height) {
                            scrollOffset = Math.min(0, scrollLimit - rows[selection].height);
                        }
                        break;

                    case -1:
                        // Scrolling back is capped at 0, the top of the table.
                        scrollOffset += 10;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        break;

                    case -6:
                        // Back leaves the score view for the game menu of the stored mode.
                        setState(mode == 1 ? 1 : 2);
                        break;
                }
                break;
        }
    }

    /**
     * Advances one animation tick for the current state and runs the state 4 prompt; slides
     * progress only here, so it has to be called repeatedly.
     */
    public final synchronized void layout()
    {
        switch (state) {
            case 0:
            case 1:
            case 2:

                if (scrollDirection != 0) {

                    // The slide moves by what was actually consumed from scrollStep, so the final
                    // tick covers only the remainder. With itemHeight 45 and speed 8 the steps are
                    // 8, 8, 8, 8, 8 and 5, adding up to exactly one slot.
                    int scrollOldStep = scrollStep;
                    scrollStep -= scrollSpeed;
                    if (scrollStep < 0) {
                        scrollStep = 0;
                    }
                    int offset = scrollOldStep - scrollStep;

                    scrollY -= scrollDirection * offset;
                    // Reaching zero ends the slide and unblocks keyPressed.
                    if (scrollStep == 0) {
                        scrollDirection = 0;
                    }
                }

                break;

            case 3:
                // Bounces the arrow index between 0 and the last arrowOffsets index by flipping
                // the step's sign at either end; with four offsets and step 1, from 0 it runs 1,
                // 2, 3, 2, 1, 0.
                MainMidlet.arrowIndex += MainMidlet.arrowStep;
                if (MainMidlet.arrowIndex <= 0 || MainMidlet.arrowIndex >= MainMidlet.arrowOffsets.length - 1) {
                    MainMidlet.arrowStep = -MainMidlet.arrowStep;
                }
                break;

            case 4:
                // A score above zero opens the send question with dialogState 66. Otherwise
                // dialogs are cleared and the game menu for the mode is reloaded, which leaves
                // state 4.
                if (!rankingPrompted) {
                    rankingPrompted = true;
                    if (lastScore > 0) {
                        MainMidlet.dialogState = 66;
                        MainMidlet.gameCanvas.showMenuPlain("W ostatniej grze zdobyto " + lastScore + " punktów. Czy chcesz wysłać swój wynik do rankingu online? (potrzebne połączenie z siecią)", new String[] {"Tak", "Nie"});
                    }
                    else {
                        MainMidlet.dialogState = 0;
                        reloadMenu();
                    }
                }
                break;
        }
    }

    /**
     * Draws the shared background, then the state's content; clips set for the list or the table
     * are restored to the full screen before returning.
     */
    public final synchronized void paint(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        BitmapFont f = BitmapFont.defaultFont;

        switch (state) {
            case 0: // main
            case 1: // game options
            case 2:
            {
            // title
                g.drawImage(titleImage, width >> 1, 198, Graphics.TOP | Graphics.HCENTER);

                // Clips to the three visible slots so that sliding items outside the list area are
                // hidden.
                g.setClip(0, 260, width, listClipHeight);

            // background

                for (int y = titleY + scrollY, i = 0; i < menuItemImages.length; i++, y += itemHeight) {
                    // Item i sits at titleY + scrollY + i * itemHeight; with selection 2 at rest,
                    // scrollY is -2 * itemHeight, so item 2 lands on titleY.
                    g.drawImage(itemBackground, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                }

            // header

                g.drawImage(listHeaderImage, width >> 1, titleY, Graphics.TOP | Graphics.HCENTER);

            // images

                for (int y = titleY + scrollY, i = 0; i < menuItemImages.length; i++, y += itemHeight) {
                    // Shift binds weaker than minus, so each picture is centered vertically in its
                    // slot: a 30-pixel slot and a 20-pixel picture give an offset of 5.
                    g.drawImage(menuItemImages[i], width >> 1, y + (itemBackground.getHeight() - menuItemImages[i].getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }

                g.setClip(0, 0, width, height);
                break;
            }

            case 3: // scores
                // The score view paints the canvas background over the shared one, then a panel
                // from y 70 that leaves 30 pixels for the footer.
                MainMidlet.gameCanvas.drawBackground(g);

                MainMidlet.drawPanel(g, 5, 70, width - 10, height - 70 - 30);
                
            // title
                g.drawImage(titleImage, width >> 1, 10, Graphics.TOP | Graphics.HCENTER);

            // header
                int w = titleImages[selection].getWidth();
                // (width - w) >> 1 centers the label; with width 240 and a label width of 100 it
                // starts at x 70.
                g.drawImage(titleImages[selection], width - w >> 1, 40, Graphics.LEFT | Graphics.TOP);

                // Both arrows are vertically centered on the label.
                int y = 40 + (titleImages[selection].getHeight() - MainMidlet.arrowImage.getHeight() >> 1);
                // The left arrow ends 10 pixels plus the current bounce offset left of the label.
                // The mirrored right arrow starts the same distance right of the label's end at
                // (width + w) >> 1; in the example that is 180 plus the offset.
                g.drawImage(MainMidlet.arrowImage, (width - w >> 1) - 10 - MainMidlet.arrowOffsets[MainMidlet.arrowIndex] - MainMidlet.arrowImage.getWidth(), y, Graphics.LEFT | Graphics.TOP);
                g.drawRegion(MainMidlet.arrowImage, 0, 0, MainMidlet.arrowImage.getWidth(), MainMidlet.arrowImage.getHeight(), Sprite.TRANS_MIRROR, (width + w >> 1) + 10 + MainMidlet.arrowOffsets[MainMidlet.arrowIndex], y, Graphics.LEFT | Graphics.TOP);

                
                // The table is clipped to the area below the header so scrolled rows don't cover
                // it; its y moves up as scrollOffset goes negative.
                g.setClip(10, 75, rows[selection].width, scrollLimit);

                rows[selection].y = 75 + scrollOffset;
                rows[selection].render(g);

                g.setClip(0, 0, width, height);

                // draw scroll bar
                MainMidlet.drawScrollbar(g, width - 5 - 2 - 3, 75, scrollLimit, rows[selection].height, scrollOffset, 2);

                if (rowMessages != null) {
                    // The footer text sits 5 pixels above the 30-pixel footer strip and appears
                    // only when positions were given.
                    f.drawString(g, rowMessages[selection], 10, height - 30 - 5 - f.glyphHeight);
                }

                g.drawImage(backButtonImage, 0, height - backButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Releases everything, including the constructor pictures and gameCatalog, then asks for
     * garbage collection. Nothing reloads backgroundImage, listHeaderImage or itemBackground, so
     * the instance is not meant to be painted afterwards.
     */
    public final synchronized void reset() {
        releaseImages();

        backgroundImage = null;
        listHeaderImage = null;
        itemBackground = null;
        backButtonImage = null;
    
        if (soundImages != null) {
            for (int i = 0; i < soundImages.length; i++) {
                soundImages[i] = null;
            }
            soundImages = null;
        }

        // Each catalog row is cleared before the outer array is dropped.
        for (int i = 0; i < gameCatalog.length; i++) {
            for (int j = 0; j < gameCatalog[i].length; j++) {
                gameCatalog[i][j] = null;
            }
            gameCatalog[i] = null;
        }
        gameCatalog = null;

        System.gc();
    }

    /**
     * Translates touch actions into scrolls or into keyPressed calls, whose values pass through
     * MainMidlet.mapKey like any key code. Touches are ignored while dialogState is not 0.
     */
    public final synchronized void pointerAction(int action, int x, int y) {
        if (MainMidlet.dialogState != 0) {
            return;
        }
        switch (this.state) {
            case 0: // menu
            case 1: // play menu
            case 2:
                // Checked here because scroll is called directly and would otherwise restart a
                // slide half-way.
                if (scrollDirection == 0) {
                    switch (action) {
                        case 0:
                            // Action 0 uses y bands: up to the bottom of the previous slot scrolls
                            // back, the header band selects, and from the next slot down scrolls
                            // forward; the gaps do nothing. With titleY 305, itemHeight 45 and a
                            // 30-pixel slot, y ≤ 290 goes back and y ≥ 350 goes forward.
                            if (y <= (titleY - itemHeight) + itemBackground.getHeight()) {
                                scroll(-1);
                                break;
                            }
                            if (titleY <= y && y <= titleY + listHeaderImage.getHeight()) {
                                keyPressed(-5);
                                break;
                            }
                            if (titleY + itemHeight <= y) {
                                scroll(-2);
                            }
                            break;
                        // Actions 2 and 3 move to the next and the previous item.
                        case 2:
                            scroll(-2);
                            break;
                        case 3:
                            scroll(-1);
                            break;

                    }
                }
                break;

            case 3: // scores
                switch (action) {
                    case 0:
                        // The back label occupies the bottom-left corner; a hit there leaves the
                        // view.
                        if (x <= backButtonImage.getWidth() && y >= height - backButtonImage.getHeight()) {
                            keyPressed(-6);
                        }
                        else {
                            if (y >= 40 && y <= 40 + titleImages[selection].getHeight()) {
                                // Within the header band, taps left of the label's start select
                                // the previous table and taps right of its end the next one; taps
                                // on the label itself do nothing.
                                int i = width - titleImages[selection].getWidth() >> 1;
                                if (x <= i) {
                                    keyPressed(-3);
                                }
                                else if (x >= i + titleImages[selection].getWidth()) {
                                    keyPressed(-4);
                                }
                            }
                        }
                        break;
                    // The remaining actions map to the same codes as the keys: 2 and 3 scroll the
                    // table, 4 and 5 switch tables.
                    case 2:
                        keyPressed(-2);
                        break;
                    case 3:
                        keyPressed(-1);
                        break;
                    case 4:
                        keyPressed(-3);
                        break;
                    case 5:
                        keyPressed(-4);
                        break;
                }
                break;
        }
    }

    /**
     * Rows of five strings each; this class reads none of them, and only reset touches the array,
     * to clear it.
     */
    public String[][] gameCatalog =
    {
        {"Diamenty Atlantydy", "WYSPA", "P@", "Jedna z najlepszych gier dekady powraca w niesamowitej fabularnej odsłonie! Dzięki Twojej wyjątkowej zdolności do wyłuskiwania drogich kamieni masz okazję uczestniczyć w ściśle tajnej ekspedycji. Wraz z archeologiem Archi przemierzysz cały świat w poszukiwaniu fragmentów mapy wskazującej drogę do... zaginionej Atlandyty! Wielka przygoda czeka na Ciebie, wystarczy zainstalować grę :)", "mg26"},

        {"Zwierzaki Atakują", "ATAK", "P@", "Już nie tylko zajączek jest wkurzony. Także skunks, królik, żółw i jeżyk oraz wiewióra mają ochotę przyfasolić niedźwiedziowi! Zwierzaki w lesie podnoszą głowy! Podnoszą, patrzą z tęsknotą w niebo i marzą o tym, żeby polecieć wysoko do góry, a potem spaść z impetem prosto na głowy cholernych, panoszących się wszędzie misiów. Pomóż zwierzakom osiągnąć spokój w lesie, a przy okazji zapewnij sobie bombową zabawę!", "mg21"},

        {"Owocowe Bąbelki", "OWOC", "P@", "Bąbelki od wielu lat cieszą ludzi i nigdy się nie nudzą. Czym nasza wersja różni się od innych tego typu gier? Po pierwsze - jest naprawdę KOLOROWA. Nie można oderwać wzroku! Po drugie - oferujemy Ci aż trzy tryby rozgrywki oraz wiele urozmaiceń, których nie znajdziesz u konkurencji - czaszki, supermoce, ranking... trofea! A po trzecie - nasza gra jest ZA DARMO! Tak, tak, to nie żart, to wszystko dzieje się naprawdę. Pobierz Bąbelki już teraz!", "mg20"},

        {"Operacja Rzeka", "RZEKA", "P@", "To chyba Nil... albo Amazonka! Nie wiadomo, gdzie są jej źródła, bo nikt tam jeszcze nie dotarł. Rzeka patrolowana jest przez przyjaznych Indian w swoich kanoe, które nazywają dla niepoznaki Apache, Black Hawk, Schleswig-Holstein... No i jesteś Ty, w środku swojego samolotu turystycznego PZL MUCHA przypadkiem wyposażonego w szybkostrzelne działka. Z jakiego powodu się tu znajdujesz? Też nie wiadomo. Jedno jest pewne - u celu czeka odpowiedź na te i inne pytania!", "mg23"},

        {"Diamenty 3: Cuksy", "CUKSY", "P@", "Chcemy byście mieli kolorowo! Dlatego zamieniamy Diamenty w jeszcze bardziej mieniące się przesłodkimi kolorami... Cuksy! Świstak tylko zawijał, za to Ty możesz przebierać, układać, wybuchać i znikać błyszczące pozłotkami słodkości! Sam się zdziwisz ile kolorów ma wyświetlacz Twojego telefonu :) Nie zwlekaj - Cukierkowe Diamenty chcą właśnie Ciebie!", "mg28"},

        {"Dragon Defense", "SMOKI", "P@", "Każdy dorosły i większość dzieci zna doskonale tę zasadę: jaja trzeba chronić. Szczególnie jeśli są one smocze. Niestety same smoki nie znają zasad (żadnych!) i musisz im nieco pomóc. W magicznej krainie pełnej potworów - fanów jajecznicy, znajduje się smocze gniazdo. Tylko dzięki Tobie ród smoków przetrwać może. Do roboty, medal Greenpeace za uratowanie gatunku czeka!", "mg27"},

        {"Roślinki vs Duchy", "DUCHY", "P@", "Być może nikt Ci tego nie powiedział, ale tak jest: ta walka trwa już od stuleci i nie chce się zakończyć. Roślinki każdego dnia muszą bronić się przed głupimi duchami. Główny strateg Zielonych, czyli kaktus Kakto, jest zmęczony walką i szuka następcy. Zostań nim! Może Tobie uda się zakończyć wojnę, wypędzić duchy z krainy roślinek, zaprowadzić porządek, spokój i harmonię oraz sprawić, że pomidory znów będą smakować jak dawniej!", "mg18"},

        {"Magiczny Totem", "TOTEM", "P@", "Prawie CZTERY TYSIĄCE PLN za uncję! Tak się przedstawia obecnie cena złota na rynkach. Chyba warto go trochę poszukać? W Magicznym Totemie na każdej planszy stoi złoty posążek - tytułowy Totem. Musisz go tylko zdobyć - ostrożnie, pomalutku usuwając niepotrzebne elementy z planszy. Pobierz za darmo Magiczny Totem, a jeszcze dziś wieczór będziesz OBRZYDLIWIE BOGATY...", "mg13"},

        {"Odpicuj Furę", "FURA", "P@", "Co robić by dziewczęta smukłe i godziwie obdarzone przez naturę częściej patrzyły na Ciebie przychylnym wzrokiem? Odstaw kaszlaka na śmietnik (najlepiej po zmroku) i kopsnij się na wózek marzeń. Od dzisiaj tuning to Twoje drugie imię, a pierwsze - LANS! Niech producenci aluminium liżą Ci stopy, a fabryka laminatu stanie pod Twoim domem. Stwórz taką furkę by Colin błagał Cię o kluczyki. Zostań władcą szos, pogromcą zakrętów i postrachem serpentyn! Oprócz tej gry NIC więcej do życia Ci nie potrzeba! Cały świat motoryzacji zamknęliśmy w tej jednej aplikacji!", "mg5"},

        {"Wojna Czołgów", "WOJNA", "P@", "Już teraz możemy powiedzieć to wprost - najwspanialsza gra roku 2011! Dajemy Ci coś, czego nie potrafi zapewnić rzekomo potężna ewolucja, dajemy Ci coś o czym każdy śni po nocach - zamieniamy Cię w CZOŁG! Pobierz grę, wystaw lufę, zakasaj gąsienice i rusz do wspaniałej walki pancernej o losy Europy i świata.", "mg12"},

        {"Bombki Mikołaja", "BOMBKI", "P@", "Specjalnie dla Was Święty Mikołaj przygotował niespodziankę i obiecał, że NIE BĘDZIE PREZENTÓW, dopóki mu nie pomożesz! Fajnie, co? Nie dość, że sprzątanie pokoju, że mycie okien, trzepanie dywanów, świąteczne zakupy, pomoc w kuchni, dekorowanie choinki, to jeszcze trzeba pomóc Dziadowi... Co jest do zrobienia? Porządki w bombkach! Na pewno będzie kolorowo, będzie świątecznie i... no po prostu BOMBASTYCZNIE! Pobierz grę i zacznij Święta!", "mg25"},

        {"Miss Wapster", "MISS", "P@", "Dziewczyny, to gra specjalnie dla nas! Przygarnij na komórkę swoją własną Miss, a potem towarzysz jej na każdym kroku życia - karm, chodź razem z nią na zakupy, szukaj pracy, doskonal umiejętności i wykonuj rozmaite zadania, dzięki którym Twoja Miss będzie lepsza! NOWOŚĆ! W najnowszej wersji gry możesz zagrać w sieci. Sprawdź jak wyglądają inne MISSki, wygrywaj konkursy piękności!", "mg0"},

        {"SuperDetektor", "SUPER", "P@", "Pobierz ZA DARMO detektor, który odmieni Twoją komórkę i Twoje życie. SuperDetektor to aplikacja dostępna do tej pory tylko agencjom wywiadowczym. Po raz pierwszy w historii udostępniona cywilom. Wyposażymy Cię w: Wykrywacz kłamstw, Alkomat, Miernik Smrodu, Skaner Zjawisk Paranormalnych, Analizator oddechu, Tester MIŁOŚCI, Daktyloskop oraz... SEKS-Test! Aż osiem samodzielnych aplikacji w jednej. I to za darmo! Szaleństwo! Ściągnij SuperDetektor, zdobywaj bezkarnie poufne informacje. Szybko, nim zrobią to Twoi znajomi!!!", "mg7"},

        {"Magiczna Rybka", "RMAGICZNA", "P@", "Wspaniały magiczny staw czeka na Twoje rozkazy. Tu wszystko możesz wyczarować, zaczarować, a na pewno nic nie może Cię ROZczarować! Pobierz grę i zobacz, że magia istnieje naprawdę. Tylko od Ciebie zależy jaki świat stworzysz. Ty tu czarujesz :)", "mg11"},

        {"Moja Rybka", "RYBKA", "P@", "Akwarium w Twoim telefonie! Gratulacje! Właśnie w spadku otrzymujesz niewielki staw, gdzie będziesz hodować rybki. To świetna zabawa - opiekuj się rybami, karm, urządzaj dla nich dno, a w wolnych chwilach - wędkuj :)", "mg1"},

        {"Piardofon", "PIARD", "P@", "Zabaw sie z Piardofonem! Dzięki naszej aplikacji zrobisz znajomym wspaniałe psikusy! Żarty, nie bedą może wyszukane ale za to śmieszne! A o to przecież chodzi! Piardofon wspaniale pierdzi, beka a czasem puści nawet pawia! Może to zrobić z ukrycia! Wystarczy, że ustawisz czas po jakim odtworzy wybrany dźwięk! Wystarczy teraz położyć telefon i czekać na efekty! NOWOŚĆ! Wprowadziliśmy możliwość wysyłania pierdzących MMSów! Aby wysłać komuś wybranego piarda, po prostu podaj jego numer! Będzie w szoku!", "mg2"},

        {"Kreatorka Mody", "MODA", "P@", "Wejdź w kolorowy świat mody, pełen blichtru, błysku fleszów i sławy. Od dzisiaj wszystko Twoje marzenia ciuchowe mogą się spełnić jak za dotknięciem czarodziejskiej różdżki! Możesz tworzyć dowolną ilość wyśnionych kreacji, na tysiące sposobów modyfikować każdą część ubioru, tworzyć dowolne makijaże, zmieniać opaleniznę modelek... A to dopiero początek! Wystawiaj swoje kreacje do rywalizacji z innymi kreatorkami, sprzedawaj swoje ciuchy i zarabiaj na tym kasę, rozmawiaj z graczami oraz zdobywaj TROFEA! Możliwości gry są praktycznie nieograniczone, więc już teraz rozpocznij swoją wielką przygodę z modą, a kto wie, może to właśnie Ty zostaniesz największą kreatorką mody XXI wieku?", "mg10"},

        {"Żywa Woda", "WODA", "P@", "Żywa woda ma naprawdę niesamowite możliwości, postawi na nogi Twojego skostniałego Androida. Zobacz jak może zmienić się Twój telefon - jak za dotknięciem czarodziejskiej różdzki ekran rozbłyśnie się feerią barw i zacznie przyjemnie falować z każdym dotykiem, a od czasu do czasu spadną nań krople deszczu! Tylko z naszą aplikacją Twoje tapety zyskają nie trzeci, a czwarty wymiar - staną się cudownie animowane!", "mg22"},

        {"Wojownicy z Ulicy", "WALKA", "P@", "Wojownicy z Ulicy to gra oficjalnie zatwierdzona przez Ministerstwo Reedukacji jako najlepszy wentyl bezpieczeństwa. Gdy dostajesz szału bo nauczyciel, bo mama, bo kanar, bo kelner, bo cokolwiek - daj upust swoim emocjom w grze! Stwórz postać podobną do siebie, wyjdź na ulicę i zacznij naparzać innych. Ustawki nigdy nie były tak łatwe! Twój cel to wychować wojownika niezwyciężonego, przed którym drżą pylony Mostu Siekierkowskiego i silosy Zakładów Petrochemii Płock. Więc co? Koniec tej gadki, czas zakasać rękawy i obić komuś... przekonać kogoś do swoich racji!", "mg9"},

        {"Data Śmierci", "SMIERC", "P@", "Upływa szybko życie, za dzień, za rok, za chwilę... No właśnie, kiedy dokładnie? Chyba każdy chciałby poznać tę najważniejszą (a niewątpliwie ostatnią) datę w swoim życiu. Czy trzeba iść do wróżki? A może do jasnowidza? Nic z tych rzeczy! Wypełnij ten wyjątkowy TEST ŚMIERCI. Nie ma obecnie lepszej metody by poznać odpowiedź na pytanie ile czasu Ci jeszcze zostało. Odpowiedz na kilkanaście specjalistycznych pytań i poznaj prawdę o SOBIE. Ona tu jest, musisz ją tylko odsłonić... Twoja DATA ŚMIERCI.", "mg14"},

        {"Strip Rentgen", "XRTG", "P@", "Zrób zdjęcie Strip Rentgenem i zobacz co znajomi noszą pod ubraniem ;). Już nic się nie ukryje przed Twoim wzrokiem! Pokaż znajomym, że wiesz, co ukrywają przed światłem. Będą zszokowani! Dodaliśmy 'filtry' fotograficzne wykrywające broń, implanty, bieliznę i wiele innych. Wykorzystaj je i strzelaj odjechane fotosy!", "mg4"},

        {"Test Zdrady", "ZDRADA", "P@", "Zdrada to poważna sprawa, więc lepiej nie pozostawiać jej domysłom i poszlakom. Lepiej poradzić się specjalisty. Tak się przypadkowo składa, że mieliśmy doskonałego specjalistę od zdrady. Już nie mamy, bo zaszyliśmy go w specjalnej aplikacji. Pobierz ją teraz, za darmo, a specjalista przy pomocy zestawu specjalistycznych pytań bezbłędnie sprawdzi czy Twój partner to... ZDRAJCA!", "mg15"},

        {"Rentgen", "RTG", "P@", "Rentgen w Twoim telefonie! Chcesz zabłysnąć w towarzystwie?! Już teraz zmień za DARMO swoją komórkę w Rentgen! Prześwietlaj swoich znajomych! Bedą wprost zszokowani! Dodaliśmy nowe super zdjęcia! Śruby w kolanie, pęknięte kości, czipy w głowie i wiele więcej! Sprawdź teraz, wspaniała zabawa i ubaw gwarantowane!", "mg3"},

        {"MobiŚciąga", "BRYK", "P@", "Oddajemy w Twoje ręce potężne narzędzie oznaczające definitywny koniec Twoich bolączek z językiem polskim. Dzięki MobiŚciądze będziesz mieć więcej czasu dla siebie. Aplikacja zapewnia Ci kompleksową wiedzę nie tylko z zakresu obowiązkowych książek (streszczenia!), ale również ich autorów (biografie), epok i motywów literackich. Pozostaje nam życzyć Ci samych pozytywnych ocen, oczywiście zdobytych dzięki MobiŚciądze!", "mg16"},

        {"Prezentofon", "PREZENT", "P@", "Nareszcie koniec rozterek! Koniec z nieprzespanymi nocami, koniec z nadkwasotą, już dość! Nie musisz nigdy więcej zastanawiać się jaki prezent wybrać bliskim. Prezentofon to aplikacja wyposażona niemalże w sztuczną inteligencję, która za pomocą skomplikowanych równań zaproponuje idealnie skrojony prezent dla wybranej przez Ciebie osoby. Odpowiedz na kilka pytań dotyczących tego, kogo chcesz obdarować, a po chwili otrzymasz szczegółową propozycję.", "mg19"},

        {"Wuwuzela", "WUWU", "P@", "Dżambo! (afr.: cześć!) Jestem Twoją wuwuzelą. Przyjechałam prosto z RPA do braci z Polska. Będę służyć Ci dzień i noc, będę dawać jedyne niepowtarzalne wuwuzelowe dźwięki, najgłośniejsze na świecie! Noś mnie zawsze ze sobą, dmuchaj we mnie na meczach, urodzinach, stypach, w chwilach uniesień towarzyskich, albo po prostu zawsze!", "mg8"},

        {"Roślinki vs Robale", "ROBALE", "P@", "Być może nikt Ci tego nie powiedział, ale tak jest: ta walka trwa już od stuleci i nie chce się zakończyć. Roślinki każdego dnia muszą bronić się przed głupimi robalami. Główny strateg Zielonych, czyli kaktus Kakto, jest zmęczony walką i szuka następcy. Zostań nim! Może Tobie uda się zakończyć wojnę, wypędzić robale z krainy roślinek, zaprowadzić porządek, spokój i harmonię oraz sprawić, że pomidory znów będą smakować jak dawniej!", "mg24"},

        {"Diamenty", "DIAMENT", "P@", "Diamonds are men's best friends - w wolnym tłumaczeniu oznacza to: Człowieku ratuj się! Nigdy już nie przestaniesz grać! Diamenty to rozrywka ostateczna, prosta i niegłupia zarazem. Na czym to polega? Na tym do czego tak nie mogła zagonić Cie mama - układaniu! Tylko tyle i aż tyle! Przygotowaliśmy dla Ciebie dwa typy rozgrywki - normalny i... nienormalny czyli czasowy. Jeśli chcesz poznać je lepiej - zagraj!", "mg6"},
        };

}
