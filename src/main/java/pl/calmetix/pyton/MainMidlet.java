/*
 * Runs a snake game as a MIDP MIDlet. startApp sets up the display and a loading screen, then a
 * background run loads images, default score tables, saved settings and the message dispatcher,
 * and moves the app on through its screen states. Two integers drive everything: screenState picks
 * the loading, transition, menu (2) or game (3) screen, and dialogState names the dialog now open.
 * handleKey, handleTextInput, handleDialogResult and handleCalibrateState each read dialogState,
 * act, and set the next value. Slow work such as SMS, HTTP requests and screen switches is queued
 * as Dialog jobs on the navigator, and the outcome comes back through handleDialogResult.
 * Settings, scores and service schedules persist as one little-endian record, and a running game
 * is saved XOR-masked in a store per mode.
 */
package pl.calmetix.pyton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BitmapFont;
import unnamed.Dialog;
import unnamed.FoodLegend;
import unnamed.LoadingScreen;
import unnamed.GameView;
import unnamed.MenuScreen;
import unnamed.MessageDispatcher;
import unnamed.SnakeGame;
import unnamed.SoundManager;
import unnamed.TiltSensor;

/**
 * startApp registers this object as the single live instance. Its run method is started on two
 * threads: one performs start-up loading and a later one shows the first welcome dialog.
 */
public class MainMidlet extends MIDlet implements Runnable {
   /**
    * startApp reads this value: the text between its first '%' and its first '_' becomes the
    * suffix appended to SMS texts and service names.
    */
   private static String appName = "";
   private static String packagePrefix;
   private static String nameSuffix;
   /**
    * Holds the UTF-8 bytes of the Pyton-Serwer application property, set in startApp. Request URLs
    * are built by decoding these bytes and appending a path.
    */
   private static byte[] serverUrl = {};
   public static Random random = new Random();
   public static MainMidlet instance;
   private static Display display;
   /**
    * The running game. switchState resets and clears it when leaving screen state 3, and
    * destroyApp saves it while it is still set.
    */
   public static SnakeGame gameState;
   public static GameView gameCanvas;
   public static LoadingScreen loadingScreen;
   /**
    * Queue that runs Dialog jobs. Their results come back through handleDialogResult, with
    * dialogState telling which request is being answered.
    */
   public static MessageDispatcher navigator;
   public static SoundManager soundManager;
   public static TiltSensor tiltSensor;
   private MenuScreen menuScreen;
   public static Image arrowImage;
   public boolean classicUnlocked;
   private String phoneNumber;
   private int requestType;
   private long lastScore;
   private String pendingName;
   public static int[] emptyInts = {};
   public static int spareCounter;
   public static int scale = 1;
   /**
    * Local high scores for mode 1, stored as Object[]{String name, Long score}. The list is kept
    * in descending order and trimmed to five entries, and submitScore reads index 4 as the entry
    * to beat.
    */
   private Vector topScores;
   /**
    * Same layout and five-entry rule as topScores, used for mode 2.
    */
   private Vector otherScores;
   /**
    * An index 0..14 into the service arrays. pickDueSlot and scheduleNextSlot move it to a service
    * whose time has passed.
    */
   private int currentSlot;
   /**
    * Holds, for each service, the time in milliseconds after which it may be offered again. A
    * value of 0 means it is due now. The array is created lazily as 15 zeros.
    */
   private long[] slotTimes;
   private String[] newsTexts;
   private String[] newsFooters;
   private int[] slotX;
   private String[] slotNames;
   /**
    * The earliest frame time at which entering the menu shows a service offer. scheduleNextSlot
    * pushes it one day or seven days ahead.
    */
   private long nextReminderTime;
   /**
    * Set when no service is due. It removes the Serwisy option in showRulesMenu and changes how
    * state 3 of the menu screen reads keys.
    */
   private boolean allSlotsBusy;
   public boolean skipReminder;
   public static int pendingType;
   public static String pendingText;
   public static byte[] pendingData;
   public static byte pendingFlag;
   private int selectedItem;
   /**
    * Fourteen days in milliseconds. The value 1,209,600,000 still fits in an int.
    */
   private static int refreshPeriod = 14 * 24 * 60 * 60 * 1000;
   /**
    * Set once the user answers the 45/46 update prompt. After that, isRefreshDue returns false for
    * the rest of this run.
    */
   private boolean refreshBlocked;
   /**
    * The values are 0 loading, 1 transition to the canvas, 2 menu and 3 game. Integer.MAX_VALUE
    * used as a target ends the app.
    */
   private static int screenState;
   /**
    * Number of the dialog now open. 0 means none, and 500 is a message whose key press just closes
    * it.
    */
   public static int dialogState;
   /**
    * True while a requestRemote switch is queued. A kind 0 result clears it, so any second request
    * made in between is ignored.
    */
   private boolean dispatching;
   public static int buildStamp = 11042014;
   public static int buildNumber = 2286;
   public static String labelText = null;
   /**
    * Stays true until a settings record is found. While it is true, the welcome dialog asks the
    * user to accept the terms.
    */
   private boolean termsPending = true;
   private boolean firstRun;
   public boolean introShown;
   public boolean tiltCalibrated;
   public boolean tiltSupported;
   public boolean tiltHintShown;
   public boolean dirty;
   /**
    * Twelve flags persisted in the settings record. loadRecordStore keeps at most the first twelve
    * stored values.
    */
   public boolean[] promptShown;
   public boolean rulesShown;
   public boolean resultPending;
   private static final String helpText = "Zjadaj pokarm, a wąż urośnie i zdobędziesz punkty. Kieruj wężem strzałkami albo pacnij w strzałkę na dole planszy. Nie uderzaj w przeszkody ani we własny ogon. Lewy klawisz funkcyjny otwiera menu gry, prawy pokazuje tę pomoc.";
   public static int[] arrowOffsets = {0, 1, 2, 3, 4, 5, 6, 7, 8};
   public static int arrowIndex;
   public static int arrowStep = 1;
   private long lastRequestTime;
   private String[] parsedUpdate;
   /**
    * Scratch buffers reused by readInt and readLong. bytesToLong decodes the whole buffer, so the
    * buffer sizes fix the width of the value read.
    */
   private static byte[] intBuffer = new byte[4];
   private static byte[] longBuffer = new byte[8];
   /**
    * The low four bytes of the constant, lowest byte first. Score requests and format 1 replies
    * are XORed with it, byte i with key[i % 4].
    */
   private static byte[] xorKey = longToBytes(-94912290L, 4);
   private static Image edgeLeft;
   private static Image cornerTopLeft;
   private static Image cornerBottomLeft;
   private static Image edgeRight;
   private static Image cornerTopRight;
   private static Image cornerBottomRight;
   private static Image edgeTop;
   private static Image edgeBottom;
   private static Image fillTile;
   /**
    * Each of the three sprite arrays holds [0] the ARGB pixels and [1] {width, height}. buildLabel
    * stitches them together into a label background.
    */
   private static int[][] startCap;
   private static int[][] middleTile;
   private static int[][] endCap;

   public MainMidlet() {
      // Refuse to start on known emulators.
      try {
         String model;
         // An Error thrown here is not caught by the Exception handler below, so it ends
         // construction. This happens when device.model equals wtk-emulator, ignoring case, or
         // when the platform string contains either listed text.
         if((model = System.getProperty("device.model")) != null && model.toLowerCase().equals("wtk-emulator")) {
            throw new Error();
         } else {
            String[] blocked = new String[]{"JAVASDK", "SDK"};

            for(int i = 0; i < blocked.length; ++i) {
               if(System.getProperty("microedition.platform").indexOf(blocked[i]) != -1) {
                  throw new Error();
               }
            }

         }
      } catch (Exception e) {
         // A null platform property makes indexOf throw a NullPointerException. That exception is
         // swallowed here and construction goes on.
         ;
      }
   }

   /**
    * Replaces the mode 1 table with five built-in entries in descending order. It runs on first
    * start and again when the user confirms a reset in state 31.
    */
   private void fillDefaultScores() {
      this.topScores.removeAllElements();
      this.topScores.addElement(new Object[]{"Jarosław", new Long(2011L)});
      this.topScores.addElement(new Object[]{"Edgar", new Long(1500L)});
      this.topScores.addElement(new Object[]{"Halina", new Long(1000L)});
      this.topScores.addElement(new Object[]{"Joachim", new Long(700L)});
      this.topScores.addElement(new Object[]{"Ernesta", new Long(300L)});
   }

   /**
    * Replaces the mode 2 table with five built-in entries in descending order. It runs on first
    * start and after a reset is confirmed in state 36.
    */
   private void fillOtherScores() {
      this.otherScores.removeAllElements();
      this.otherScores.addElement(new Object[]{"Jolanta", new Long(4500L)});
      this.otherScores.addElement(new Object[]{"Kazimierz", new Long(2650L)});
      this.otherScores.addElement(new Object[]{"Zenona", new Long(1400L)});
      this.otherScores.addElement(new Object[]{"Alojzy", new Long(900L)});
      this.otherScores.addElement(new Object[]{"Mieczysława", new Long(300L)});
   }

   /**
    * Sends the subscription SMS for currentSlot. The number is decoded from slotX, and the text is
    * START plus the service name and nameSuffix. Both arrays are built on first use. Input stays
    * locked until handleDialogResult receives the result under state 850 or 853.
    */
   private void startSaveDialog() {
      if(this.slotX == null) {
         // (numer SMS << 4) + 322
         this.slotX = new int[]{119170, 119170, 119170, 119170, 119170, 119170, 119170, 119170, 119170, 119170, 119170, 119170, 119170, 119170, 119170};
      }

      if(this.slotNames == null) {
         // Names 8 and 12 are empty, so those slots send START followed only by the suffix.
         this.slotNames = new String[]{"INFO", "NAGRODA", "MODA", "KASA", "MOTO", "CZAT", "MILOSC", "DOWCIP", "", "UBAW", "TAPETA", "MUZA", "", "CIACHO", "IMIENINY"};
      }

      gameCanvas.hideMenu();
      GameView.inputLocked = true;
      // Reverses the stored encoding: a stored value v gives (v - 322) >> 4. For the number 10,
      // stored as 482, that is 160 >> 4 = 10. Subtraction binds tighter than >>, so no brackets
      // are needed.
      navigator.enqueue(new Dialog("Zapisuję...", this.slotX[this.currentSlot] - 322 >> 4, (new StringBuffer("START ")).append(this.slotNames[this.currentSlot]).append(nameSuffix).toString()));
   }

   /**
    * Searches for a service whose time has passed. The search starts at currentSlot, wraps to 0,
    * and moves currentSlot to the first match. Example: with currentSlot 13, slots 13 and 14 in
    * the future and slot 2 past, it sets currentSlot to 2 and returns true. With none due it sets
    * allSlotsBusy and returns false; it never clears that flag on success.
    */
   private boolean pickDueSlot() {
      if(this.slotTimes == null) {
         this.slotTimes = new long[15];
      }

      long now = System.currentTimeMillis();
      // A stored index of 15 or more, which a settings record can hold, restarts the search at 0
      // instead of indexing past the array.
      if(this.currentSlot >= 15) {
         this.currentSlot = 0;
      }

      int slot = this.currentSlot;

      while(slot < 15) {
         if(this.slotTimes[slot] < now) {
            this.currentSlot = slot;
            return true;
         }

         ++slot;
      }

      for(slot = 0; slot < this.currentSlot; ++slot) {
         if(this.slotTimes[slot] < now) {
            this.currentSlot = slot;
            return true;
         }
      }

      this.allSlotsBusy = true;
      return false;
   }

   /**
    * Records the user's answer for currentSlot and moves on to the next due service. The search
    * starts one past currentSlot and wraps, so the current slot is never picked. A paid answer
    * blocks this slot for 30 days and sets the reminder a week out. A refusal marks the slot due
    * again (time 0) and sets the reminder one day out. The finally block saves the settings on
    * every path.
    */
   private void scheduleNextSlot(boolean paid) {
      try {
         long now = System.currentTimeMillis();
         int nextSlot = -1;
         if (slotTimes == null) {
            slotTimes = new long[15];
         }
         for (int i = currentSlot + 1; i < 15; i++) {
            if (slotTimes[i] < now) {
               nextSlot = i;
               break;
            }
         }
         if (nextSlot < 0) {
            for (int i = 0; i < currentSlot; i++) {
               if (slotTimes[i] < now) {
                  nextSlot = i;
                  break;
               }
            }
         }
         allSlotsBusy = false;
         if (paid) {
            // The 30L makes this product a long. Thirty days in milliseconds is 2,592,000,000,
            // which would overflow an int.
            slotTimes[currentSlot] = now + 30L * 24 * 60 * 60 * 1000;
            // Seven days is 604,800,000 ms, which still fits in an int before it is widened.
            nextReminderTime = now + 7 * 24 * 60 * 60 * 1000;
         } else {
            slotTimes[currentSlot] = 0;
            nextReminderTime = now + 1 * 24 * 60 * 60 * 1000;
         }
         // When no other service is due, currentSlot stays where it is. After a paid answer the
         // flag also hides Serwisy until some slot becomes due again.
         if (nextSlot < 0) {
            if (paid) {
               allSlotsBusy = true;
            }
            return;
         }
         currentSlot = nextSlot;
         return;
      } finally {
         saveRecordStore();
      }
   }

   /**
    * Shows the offer text for currentSlot with Zamów (key 666) and Anuluj (key 667). The caller
    * sets dialogState to 850 or 853 first. handleKey then either sends the SMS or declines through
    * scheduleNextSlot(false).
    */
   private void showDescription() {
      if(this.newsTexts == null) {
         this.newsTexts = new String[]{"cotygodniowy MMSowy newsletter, a wraz z nim darmowy gadżet na Twój telefon - tapetę, dzwonek lub grę Java - kompletnie gratis.", "Co tydzień konkurs z nagrodami prosto na Twój telefon - odpowiadaj na pytania i wygrywaj!", "cotygodniowy ekskluzywny MMS z sekretami świata mody! Dowiedz się gdzie otwierają nowy sklep, gdzie trwa wyprzedaż markowych ciuchów, i wiele wiele więcej!", "Co tydzień sprawdzone sposoby na oszczędzanie i dodatkowy grosz prosto na Twój telefon.", "cotygodniowy MMS ze świata motoryzacji: nowe auta, motocykle i nowinki z tras.", "cotygodniowe zaproszenie na czat, gdzie poznasz nowych znajomych prosto z telefonu.", "pewny (podkreślamy: PEWNY!) sposób na miłość! Rozkochaj w sobie kogo chcesz dzięki najlepszym tekstom miłosnym w tej galaktyce. Codziennie teksty, za sprawą których wybrana osoba oszaleje na Twoim punkcie! Skuteczność gwarantowana przez Don Żuana!", "być może obleśny, być może niepoprawny politycznie, ale na pewno ŚMIESZNY! Dowcip dnia codziennie prosto do Twojej komórki. Po prostu: na dobry poranny humor.", "", "śmieszne filmy! Już nie musisz wchodzić na \"jutuba\". Dostarczymy Ci codziennie najzabawniejszy filmik z Internetu prosto na telefon. Oglądaj wpadki, wypadki, przypadki i po prostu śmieszne sytuacje. Zobacz z czego śmieje się świat!", "tapetki do Twojej komóreczki! Nie musisz dłużej szukać, wybierać, zastanawiać się. Po prostu raz na tydzień dostaniesz od nas najlepszą tapetę jaka jest aktualnie w serwisie MobiPortalu. To takie proste, spróbuj, co Cię to kosztuje?", "cotygodniowy dzwonek z najnowszym przebojem prosto na Twój telefon.", "(Uwaga: tylko dla osób pełnoletnich. Jeśli nie masz 18 lat - zakończ przeglądanie tego tekstu!) ...Seks! Najgorętsze dziewczyny świata odsłaniają przed Tobą swoje wdzięki. Co tydzień nowa laska wyląduje na tapecie Twojego telefonu, wystarczy jeden klik i gotowe! Takiej dawki emocji i energii nie dostarczy Ci nawet Wielki Zderzacz Hadronów!", "(Uwaga: tylko dla osób pełnoletnich. Jeśli nie masz 18 lat - zakończ przeglądanie tego tekstu!) ...Seks! Zdjęcia facetów, którym nie trzeba mówić jak powinni wyglądać. Współczesny Apollo w cotygodniowej odsłonie, specjalnie dla Twojej przyjemności. Dla kobiet, które wiedzą czego chcą... Spróbuj!", "cotygodniowa lista imienin Twoich bliskich i gotowe życzenia, które wyślesz jednym klikiem."};
      }

      if(this.newsFooters == null) {
         // Holds fifteen entries, one per slot, each appended after that slot's text. All of them
         // are empty here.
         this.newsFooters = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      }

      StringBuffer text = new StringBuffer(900);
      // Slots 1 and 3 skip the 'Ten serwis to ' prefix and show their texts as they are; every
      // other slot gets the prefix.
      switch(this.currentSlot) {
      case 1:
      case 3:
         text.append(this.newsTexts[this.currentSlot]).append(this.newsFooters[this.currentSlot]);
         break;
      default:
         text.append("Ten serwis to ").append(this.newsTexts[this.currentSlot]).append("").append(this.newsFooters[this.currentSlot]);
      }

      gameCanvas.showMenuPlain(text.toString(), new String[]{"Zamów", "Anuluj"});
   }

   /**
    * Decides whether best enters the five-entry table for the given mode by comparing it with the
    * fifth, lowest entry. Beating it requires a strictly greater value, so a tie does not qualify.
    * For a mode other than 1 or 2, the bar stays at Integer.MAX_VALUE and nextState at 0. On
    * success the score is kept in lastScore and name dialog 240 or 245 opens. handleKey then shows
    * a text box, and handleTextInput inserts the entry.
    */
   public final boolean submitScore(int mode, long best) {
      long minValue = Integer.MAX_VALUE;
      int nextState = 0;
      switch(mode) {
      case 1:
         minValue = ((Long)((Object[])this.topScores.elementAt(4))[1]).longValue();
         nextState = 240;
         break;
      case 2:
         minValue = ((Long)((Object[])this.otherScores.elementAt(4))[1]).longValue();
         nextState = 245;
      }

      // Clears the name from an earlier entry, whether or not this score qualifies.
      pendingName = null;
      if(best > minValue) {
         this.lastScore = best;
         dialogState = nextState;
         gameCanvas.showMenuTitle("Gratulacje! Twój wynik jest w pierwszej piątce. Podaj swoje imię.");
         return true;
      } else {
         return false;
      }
   }

   /**
    * Saves the settings, and the game too when one is loaded, before exiting. saveGame itself
    * skips a game with no lives left.
    */
   protected void destroyApp(boolean unconditional) {
      this.saveRecordStore();
      if(gameState != null) {
         saveGame(gameState);
      }

      this.notifyDestroyed();
   }

   /**
    * Tells the canvas to react as though it had been hidden.
    */
   protected void pauseApp() {
      gameCanvas.hideNotify();
   }

   /**
    * On first start it parses the suffix from appName, reads the server address property, shows
    * the loading screen and starts run on a new thread with screenState 0. Later calls, such as a
    * resume after pauseApp, only show the current displayable again.
    */
   protected void startApp() {
      if(instance == null) {
         instance = this;
         packagePrefix = ".";
         nameSuffix = "";

         // 37 and 95 are the char codes of '%' and '_'. Example: for x%AB_y, start is 2 and end is
         // 4, giving nameSuffix ' AB' and packagePrefix '.AB'. With no '%', start becomes 0. If
         // '_' comes before start, end - start is not positive and the defaults stay.
         int start = appName.indexOf(37) + 1;
         int end;
         if((end = appName.indexOf(95)) == -1) {
            end = appName.length();
         }

         if(end - start > 0) {
            try {
               String suffix = appName.substring(start, end);
               nameSuffix = (new StringBuffer(" ")).append(suffix).toString();
               packagePrefix = (new StringBuffer(".")).append(suffix).toString();
            } catch (IndexOutOfBoundsException e) {
               ;
            }
         }

         // A missing property gives an empty array, because stringToBytes turns null into an empty
         // string.
         serverUrl = stringToBytes(this.getAppProperty("Pyton-Serwer"));
         display = Display.getDisplay(this);
         loadingScreen = new LoadingScreen();
         display.setCurrent(loadingScreen);
         screenState = 0;
         (new Thread(this)).start();
      } else {
         display.setCurrent(display.getCurrent());
      }

   }

   /**
    * Runs on its own thread, and screenState decides the job. State 0 performs start-up loading,
    * state 2 shows the welcome dialog after a short pause, and any other state returns at once.
    * Every exception is swallowed, so a failed load leaves the loading screen on display.
    */
   public void run() {
      try {
         switch(screenState) {
         case 0:
            // The canvas and the dispatcher share the display and the view through static fields.
            // These must be set before anything draws or dispatches.
            GameView.display = display;
            MessageDispatcher.view = gameCanvas = GameView.getInstance();
            loadingScreen.setProgress(20);
            arrowImage = loadPngImage("");
            edgeLeft = loadPngImage("");
            cornerTopLeft = loadPngImage("");
            cornerBottomLeft = loadPngImage("");
            edgeRight = loadPngImage("");
            cornerTopRight = loadPngImage("");
            cornerBottomRight = loadPngImage("");
            edgeTop = loadPngImage("");
            edgeBottom = loadPngImage("");
            fillTile = loadPngImage("");
            Image sprite = loadPngImage("");
            // Each sprite is kept as ARGB pixels plus its size, so buildLabel can copy rows
            // without going back to the Image.
            startCap = new int[][]{null, {sprite.getWidth(), sprite.getHeight()}};
            startCap[0] = new int[sprite.getWidth() * sprite.getHeight()];
            sprite.getRGB(startCap[0], 0, sprite.getWidth(), 0, 0, sprite.getWidth(), sprite.getHeight());
            sprite = loadPngImage("");
            middleTile = new int[][]{null, {sprite.getWidth(), sprite.getHeight()}};
            middleTile[0] = new int[sprite.getWidth() * sprite.getHeight()];
            sprite.getRGB(middleTile[0], 0, sprite.getWidth(), 0, 0, sprite.getWidth(), sprite.getHeight());
            sprite = loadPngImage("");
            endCap = new int[][]{null, {sprite.getWidth(), sprite.getHeight()}};
            endCap[0] = new int[sprite.getWidth() * sprite.getHeight()];
            sprite.getRGB(endCap[0], 0, sprite.getWidth(), 0, 0, sprite.getWidth(), sprite.getHeight());
            // The score vectors, the prompt flags and the sound manager must exist before
            // loadRecordStore runs, because it writes into all of them.
            this.topScores = new Vector();
            this.otherScores = new Vector();
            this.fillDefaultScores();
            this.fillOtherScores();
            this.promptShown = new boolean[12];
            soundManager = new SoundManager();

            // TiltSensor needs optional platform classes. When those cannot be linked, the
            // NoClassDefFoundError leaves tiltSensor null and tiltSupported false.
            try {
               tiltSensor = new TiltSensor();
               this.tiltSupported = true;
            } catch (NoClassDefFoundError e) {
               ;
            }

            loadingScreen.setProgress(40);
            this.loadRecordStore();
            loadingScreen.setProgress(60);
            navigator = MessageDispatcher.getInstance();
            navigator.start();
            loadingScreen.setProgress(80);
            loadingScreen.loadImages();
            // firstRun makes switchState start another run thread when the menu first appears.
            // That thread lands in case 2 and shows the welcome dialog.
            this.firstRun = true;
            loadingScreen.setProgress(100);
            // mapState turns state 0 into state 1, and switchState then sets up the full-screen
            // canvas.
            instance.resumeState();
            return;
         case 1:
         default:
            return;
         case 2:
            // Waits 200 ms after the menu scene is set, then shows the welcome dialog over it.
            try {
               Thread.sleep(200L);
            } catch (InterruptedException e) {
               ;
            }

            this.showRules();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Offers the tilt options. With tilt on, state 403 maps keys 666, 667 and 668 to help,
    * recalibrate and switch off. With tilt off, state 404 maps 666 to switch on and 667 to help.
    * Any other key cancels.
    */
   public static void showCalibrateHint(boolean tiltOn) {
      if(tiltOn) {
         dialogState = 403;
         gameCanvas.showMenuPlain("Sterujesz wężem, przechylając telefon. Co chcesz zrobić?", new String[]{"Jak sterować", "Skalibruj", "Wyłącz", "Anuluj"});
      } else {
         dialogState = 404;
         gameCanvas.showMenuPlain("Możesz kierować wężem, przechylając telefon. Chcesz włączyć sterowanie ruchem?", new String[]{"Włącz", "Jak sterować", "Anuluj"});
      }

   }

   /**
    * Shows the game help text; the key that closes it is handled under the state passed in.
    */
   public static void showHelp(int next) {
      dialogState = next;
      gameCanvas.showMenuTitle(helpText);
   }

   /**
    * Shared yes/no prompt. Tak arrives as key 666 and Nie as key 667, both under the state given.
    */
   private static void showOffer(String text, int next) {
      dialogState = next;
      gameCanvas.showMenuPlain(text, new String[]{"Tak", "Nie"});
   }

   /**
    * Opens the prompt at next + 1. Choosing Tak sends the SMS under state next, and its success
    * removes the obstacles. Example: next 280 gives prompt 281, then the request runs as 280.
    */
   public static void offerClearBoard(int next) {
      showOffer("Czy chcesz ułatwić sobie grę i usunąć wszystkie przeszkody z planszy?", next + 1);
   }

   /**
    * With next 283, the prompt is 284. A confirmed SMS under state 283 adds 40 to the step delay.
    */
   public static void offerSlowDown(int next) {
      showOffer("Wąż za szybko śmiga? Może chcesz go spowolnić?", next + 1);
   }

   /**
    * With next 286, the prompt is 287. Success under state 286 adds one life.
    */
   public static void offerExtraLife(int next) {
      showOffer("Może warto dodać jedno życie? Na pewno się przyda!", next + 1);
   }

   /**
    * Uses fixed states: the prompt is 289 and the request is 288, whose success stops the timer.
    */
   public static void offerStopTimer() {
      showOffer("Czy chcesz zatrzymać czas do końca gry?", 289);
   }

   /**
    * Explains the tilt indicator. Closing it leads to state next, which shows the tilt options
    * again.
    */
   private static void showTiltHelp(int next) {
      dialogState = next;
      gameCanvas.showMenuTitle("Błękitne kółko oznacza aktualne wychylenie. Jeżeli kółko jest nad czarną kropką, to telefon jest w pozycji neutralnej, czyli nie wskazuje żadnego kierunku.");
   }

   /**
    * Receives the outcome of a queued Dialog job, where ok means success, and first unlocks input.
    * The job's kind picks the branch. Kind 0 clears the dispatching flag set by requestRemote.
    * Kind 1 is handled under the states that queued an SMS. Kind 2 carries the downloaded terms,
    * kind 3 an HTTP reply, and kind 5 starts a switch to the game screen. Inside a branch,
    * dialogState still holds the value set when the job was queued and names the request being
    * answered. Failures mostly open a retry menu whose Ponów and Anuluj arrive as keys 666 and
    * 667.
    */
   public final void handleDialogResult(boolean ok, Dialog d) {
      GameView.inputLocked = false;
      switch(d.kind) {
      case 0:
         this.dispatching = false;
         break;
      case 1:
         // Kind 1 results are handled only on the menu screen (2) and the game screen (3); in any
         // other screen state they are dropped.
         switch(screenState) {
         case 2:
            switch(dialogState) {
            case 6:
               if(ok) {
                  dialogState = 500;
                  gameCanvas.showMenuTitle("Niedługo otrzymasz zakładkę z zamówioną grą.");
               } else {
                  dialogState = 7;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 22:
               if(ok) {
                  // A successful send to another phone also forgets the typed number.
                  dialogState = 500;
                  gameCanvas.showMenuTitle("Niedługo gra zostanie przesłana do wybranej przez Ciebie osoby.");
                  this.phoneNumber = null;
               } else {
                  dialogState = 23;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 41:
               if(ok) {
                  dialogState = 500;
                  gameCanvas.showMenuTitle("Najnowsza wersja gry została zamówiona, niedługo otrzymasz wiadomość z linkiem");
               } else {
                  // This failure keeps dialogState at 41, so the update-offer handler reads the
                  // retry menu. Key 666 resends, and key 667 moves on to the WAP offer.
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 52:
               if(ok) {
                  // The unlock is saved at once. State 51 then leads to the difficulty choice.
                  this.classicUnlocked = true;
                  this.saveRecordStore();
                  dialogState = 51;
                  gameCanvas.showMenuTitle("Tryb klasyczny odblokowany");
               } else {
                  dialogState = 53;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 850:
               if(ok) {
                  // Marks the service as taken for 30 days and moves on to the next one. State 850
                  // came from the Serwisy menu and returns there through 852. State 853 came from
                  // an automatic offer and just closes.
                  this.scheduleNextSlot(true);
                  dialogState = 852;
                  gameCanvas.showMenuTitle("Serwis został zamówiony. Niedługo dostaniesz pierwszą wiadomość.");
               } else {
                  dialogState = 851;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 853:
               if(ok) {
                  this.scheduleNextSlot(true);
                  dialogState = 500;
                  gameCanvas.showMenuTitle("Serwis został zamówiony. Niedługo dostaniesz pierwszą wiadomość.");
               } else {
                  dialogState = 854;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
            }
            break;
         case 3:
            switch(dialogState) {
            case 204:
               if(ok) {
                  StringBuffer message = new StringBuffer(300);
                  // extraLives counts purchases. The first purchase sets lives to 2, and any later
                  // one sets lives to 4. Because of the post-increment, the test sees the count
                  // from before this purchase.
                  if(gameState.extraLives++ == 0) {
                     gameState.lives = 2;
                     message.append("Dostajesz dwa dodatkowe życia! Nie martw się jeśli je stracisz. Dostaniesz możliwość zdobycia aż CZTERECH nowych żyć!");
                  } else {
                     gameState.lives = 4;
                     message.append("Dostajesz aż cztery dodatkowe życia!");
                  }

                  gameState.scoreDirty = true;
                  message.append(" Naciśnij \'OK\' żeby kontynuować grę.");
                  gameCanvas.showMenuTitle(message.toString());
                  dialogState = 202;
                  gameState.resetTimer();
               } else {
                  dialogState = 205;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 223:
               if(ok) {
                  dialogState = 222;
                  gameCanvas.showMenuTitle("Czas odnowiony. Ok aby kontynuować.");
                  gameState.drainTimer();
               } else {
                  dialogState = 224;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 236:
               if(ok) {
                  dialogState = 237;
                  gameCanvas.showMenuTitle("Masz dodatkowe życie!");
                  ++gameState.lives;
                  gameState.scoreDirty = true;
               } else {
                  dialogState = 238;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            // States 280 and 300 share the action but differ in the follow-up. After 280 the
            // message just closes (500). After 300 it goes to 302, whose key press restarts the
            // game. Failures retry under 281 or 301.
            case 280:
            case 300:
               if(ok) {
                  if(dialogState == 280) {
                     dialogState = 500;
                  } else {
                     dialogState = 302;
                  }

                  gameState.removeObstacles();
                  gameCanvas.showMenuTitle("Przeszkody zostały usunięte.");
               } else {
                  if(dialogState == 280) {
                     dialogState = 281;
                  } else {
                     dialogState = 301;
                  }

                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 283:
            case 303:
               if(ok) {
                  if(dialogState == 283) {
                     dialogState = 500;
                  } else {
                     dialogState = 305;
                  }

                  // Adds 40 to the step delay and caps it at 138. Example: 110 becomes 138, and 60
                  // becomes 100.
                  if((gameState.stepDelay += 40) > 138) {
                     gameState.stepDelay = 138;
                  }

                  gameCanvas.showMenuTitle("Prędkość ruchu węża została zmniejszona.");
               } else {
                  if(dialogState == 283) {
                     dialogState = 284;
                  } else {
                     dialogState = 304;
                  }

                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 286:
            case 306:
               if(ok) {
                  ++gameState.lives;
                  gameState.scoreDirty = true;
                  if(dialogState == 286) {
                     dialogState = 500;
                  } else {
                     dialogState = 308;
                  }

                  gameCanvas.showMenuTitle("Masz dodatkowe życie.");
               } else {
                  if(dialogState == 286) {
                     dialogState = 287;
                  } else {
                     dialogState = 307;
                  }

                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 288:
               if(ok) {
                  gameState.stopTimer();
                  dialogState = 500;
                  gameCanvas.showMenuTitle("Czas został zatrzymany.");
               } else {
                  dialogState = 289;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 309:
               if(ok) {
                  gameState.removeBadFood();
                  dialogState = 311;
                  gameCanvas.showMenuTitle("Złe pokarmy zostały usunięte. Do końca gry nie pojawi się już żaden zły pokarm!");
               } else {
                  dialogState = 310;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
               break;
            case 312:
               if(ok) {
                  gameState.shortenSnake();
                  dialogState = 314;
                  gameCanvas.showMenuTitle("Wąż został skrócony.");
               } else {
                  dialogState = 313;
                  gameCanvas.showMenuPlain("Nie udało się wysłać SMSa.", new String[]{"Ponów", "Anuluj"});
               }
            }
         }
         break;
      // Terms download. Where the key press leads depends on the origin. State 1, the welcome
      // dialog, goes to 15, which reopens the welcome. Any other state goes to 16, which reopens
      // the info menu. On failure a fixed error text replaces the terms.
      case 2:
         if(dialogState == 1) {
            dialogState = 15;
         } else {
            dialogState = 16;
         }

         if(gameCanvas.isMenuShown()) {
            gameCanvas.hideMenu();
         }

         if(!ok) {
            gameCanvas.showMenuTitle("Nie udało się pobrać regulaminu ze strony www.snakegame.example. Proszę spróbować ponownie.");
         } else {
            gameCanvas.showMenuTitle(d.text);
         }
         break;
      // HTTP reply. Any parse problem throws into the catch below, which shows the retry menu
      // under state 1010. handleServerState then resends the request from the pending fields.
      case 3:
         gameCanvas.hideMenu();
         ByteArrayInputStream inputStream = null;

         try {
            if(!ok) {
               dialogState = 1010;
               gameCanvas.showMenuPlain("Błąd przy połączeniu z serwerem. Spróbuj ponownie za 30 sekund.", new String[]{"Ponów", "Anuluj"});
               return;
            }

            byte[] data = d.data;
            // Format 1 replies are masked with xorKey and start with a status byte. Format 2
            // replies are plain text.
            switch(d.format) {
            case 1:
               xorBytes(xorKey, data);
               inputStream = new ByteArrayInputStream(data);
               int status = inputStream.read();
               switch(screenState) {
               case 2:
                  switch(dialogState) {
                  case 60:
                  case 65:
                     // A nonzero status is treated as an error and leads to the retry menu.
                     if(status != 0) {
                        throw new Exception();
                     }

                     // Layout after the status byte: three tables, each an int count followed by
                     // that many pairs of string name and long score. Then comes a byte; when it
                     // is exactly 3, three int ranks follow, and any other value leaves ranks
                     // null. A missing name reads as null and becomes an empty string.
                     Vector[] tables = new Vector[3];
                     int[] ranks = null;

                     for(int i = 0; i < 3; ++i) {
                        int count = readInt(inputStream);
                        tables[i] = new Vector(count);

                        for(int j = 0; j < count; ++j) {
                           String name;
                           if((name = readString(inputStream)) == null) {
                              name = "";
                           }

                           tables[i].addElement(new Object[]{name, new Long(readLong(inputStream))});
                        }
                     }

                     int rankCount;
                     if((rankCount = inputStream.read()) == 3) {
                        ranks = new int[rankCount];

                        for(int i = 0; i < rankCount; ++i) {
                           ranks[i] = readInt(inputStream);
                        }
                     }

                     // requestType 0, the mode 1 request, loads table set 1. Any other request
                     // type loads table set 2.
                     this.menuScreen.loadScores(this.requestType == 0?1:2, tables, ranks);
                     dialogState = 0;
                  }
               }
               break;
            case 2:
               switch(dialogState) {
               // The check counts as done once any reply arrives. lastRequestTime restarts the
               // refresh period before the reply is even parsed.
               case 40:
                  this.lastRequestTime = System.currentTimeMillis();
                  this.saveRecordStore();
                  String text = new String(data);
                  if(data != null && text.length() > 0) {
                     int separator;
                     // 35 is '#'. A reply without it means there is no update. Otherwise the reply
                     // has three '#'-separated parts: [0] a page address for openUrl, [1] the SMS
                     // text and [2] the SMS number. For a#b#c the parts are a, b and c. With only
                     // one '#', indexOf returns -1, substring throws, and the error path runs.
                     if((separator = text.indexOf(35)) < 0) {
                        dialogState = 500;
                        gameCanvas.showMenuTitle("Masz najnowszą wersję gry.");
                        break;
                     }

                     this.parsedUpdate = new String[3];
                     this.parsedUpdate[0] = text.substring(0, separator);
                     String rest;
                     int separator2 = (rest = text.substring(separator + 1)).indexOf(35);
                     this.parsedUpdate[1] = rest.substring(0, separator2);
                     this.parsedUpdate[2] = rest.substring(separator2 + 1, rest.length());
                     dialogState = 41;
                     gameCanvas.showMenuPlain((new StringBuffer("Nowa wersja jest już dostępna!")).append(" Naciśnij OK by wysłać darmowego SMSa i otrzymać nową wersję (SMS na numer ").append(this.parsedUpdate[2]).append(" o treści ").append(this.parsedUpdate[1]).append(" koszt 0,00 zł). UWAGA: pamiętaj by przy instalacji wybrać by zachowano dane! Inaczej przepadnie Twoja zapisana gra...").toString(), new String[]{"OK", "Nie"});
                  } else {
                     dialogState = 500;
                     gameCanvas.showMenuTitle("Masz najnowszą wersję gry.");
                  }
               }
            }
         } catch (Exception e) {
            gameCanvas.showMenuPlain("Błąd przy połączeniu z serwerem. Spróbuj ponownie za 30 sekund.", new String[]{"Ponów", "Anuluj"});
            dialogState = 1010;
         } catch (OutOfMemoryError e) {
            gameCanvas.showMenuPlain("Błąd przy połączeniu z serwerem. Spróbuj ponownie za 30 sekund. (brak pamięci Java)", new String[]{"Ponów", "Anuluj"});
            dialogState = 1010;
         } finally {
            if(inputStream != null) {
               try {
                  inputStream.close();
               } catch (Exception e) {
                  ;
               }
            }

         }
         break;
      // Kind 5 switches to screen state 3 through the same queued path used for other screen
      // changes.
      case 5:
         gameCanvas.hideMenu();
         this.requestRemote(3);
      }

   }

   /**
    * Returns true when every char from pos to the end is an ASCII digit (codes 48 to 57). An empty
    * tail also returns true.
    */
   private static final boolean isDigits(String n, int pos) {
      int nlen = n.length();

      for(; pos < nlen; ++pos) {
         char c = n.charAt(pos);
         if(c < 48 || c > 57) {
            return false;
         }
      }

      return true;
   }

   /**
    * Queues two jobs: a connecting message under state 65 (with a name) or 60 (without), then the
    * masked request. The request starts with bytes 1, 0 and req. With a name it then has the
    * string and two longs, the frame time and the score. Without a name it has an int 0 and three
    * placeholder bytes. appendChecksum writes at checksumOffset, so with a name its bytes replace
    * the lowest three bytes of the frame time.
    */
   public final void sendScoreRequest(byte req, String player, long scr) {
      this.requestType = req;
      boolean hasName = player != null && player.length() > 0;
      navigator.enqueue(new Dialog("Łączę z serwerem...", null, dialogState = hasName?65:60));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] payload = null;

      try {
         out.write(1);
         out.write(0);
         out.write(req);
         int checksumOffset;
         if(hasName) {
            writeString(out, player);
            checksumOffset = out.size();
            writeLong(out, GameView.lastFrameTime);
            writeLong(out, scr);
         } else {
            writeInt(out, 0);
            checksumOffset = out.size();
            out.write(0);
            out.write(0);
            out.write(0);
         }

         // The checksum is computed before masking and covers the whole message, including the
         // bytes after the offset.
         xorBytes(xorKey, payload = appendChecksum(out.toByteArray(), checksumOffset));
         out.close();
      } catch (Exception e) {
         ;
      }

      navigator.enqueue(new Dialog((new StringBuffer()).append(decodeUtf8(serverUrl)).append("SnakeTop20.ashx").toString(), payload, (byte)1));
   }

   // Writes a three-byte Fletcher-style checksum (modulus, sum, sum of sums) at the given offset.
   private static byte[] appendChecksum(byte[] data, int offset) {
      // Zeroing these bytes first makes the sums independent of whatever was written at the
      // offset.
      for(int i = 0; i < 3; ++i) {
         data[offset + i] = 0;
      }

      int sum = 0;
      int sumOfSums = 0;
      // The modulus ranges from 224 to 255, taken from the low five bits of the frame time, and is
      // sent as the first checksum byte. Example with modulus 255, data {1,0,1,0,0,0} and offset
      // 3: the sums run 1,1,2,2,2,2 and the sums of sums run 1,2,4,6,8,10. Bytes 3 to 5 therefore
      // become 255, 2 and 10.
      int modulus = 255 - (int)(GameView.lastFrameTime & 31L);

      for(int i = 0; i < data.length; ++i) {
         sum = (sum + (data[i] & 255)) % modulus;
         sumOfSums = (sumOfSums + sum) % modulus;
      }

      data[offset++] = (byte)modulus;
      data[offset++] = (byte)sum;
      data[offset] = (byte)sumOfSums;
      return data;
   }

   /**
    * Queues a format 2 request with no body. Its reply is handled under state 40.
    */
   public static void checkForUpdate() {
      dialogState = 40;
      navigator.enqueue(new Dialog((new StringBuffer()).append(decodeUtf8(serverUrl)).append(2888).toString(), (byte[])null, (byte)2));
   }

   /**
    * The options arrive as keys 666 to 670. State 55 or 57 turns the chosen one into a difficulty
    * number.
    */
   public static void showDifficulty(int nextCommand) {
      gameCanvas.showMenuPlain("Wybierz poziom trudności", new String[]{"Norma", "Niełatwo", "Koszmar", "Banalny", "Łatwizna"});
      dialogState = nextCommand;
   }

   public static void showNextMenu(int nextCommand) {
      dialogState = nextCommand;
      gameCanvas.showMenuPlain(helpText, new String[]{"Dalej"});
   }

   /**
    * Shows the food legend with OK labels. Closing it leads to state nextCommand.
    */
   public static void showList(Vector elements, int nextCommand) {
      FoodLegend legend = new FoodLegend(elements);
      dialogState = nextCommand;
      gameCanvas.showMenuItems(legend, GameView.okLabels);
   }

   /**
    * platformRequest returns true when the platform needs the MIDlet to exit before handling the
    * request, so the app destroys itself in that case. The method returns false only when the
    * platform cannot handle the URL, which lets the caller fall back to SMS instructions.
    */
   private boolean openUrl(String url) {
      try {
         if(platformRequest(url)) {
            this.destroyApp(true);
         }

         return true;
      } catch (ConnectionNotFoundException e) {
         return false;
      }
   }

   /**
    * A refresh is due when more than refreshPeriod has passed since lastRequestTime, or when the
    * elapsed time is negative. refreshBlocked overrides both cases.
    */
   public final boolean isRefreshDue() {
      if(this.refreshBlocked) {
         return false;
      } else {
         long elapsed;
         return (elapsed = GameView.lastFrameTime - this.lastRequestTime) > refreshPeriod || elapsed < 0L;
      }
   }

   /**
    * Shows the hold-still message, lets the game recompute its layout, then starts the sensor.
    * handleCalibrateState receives the outcome.
    */
   private static void calibrateSensor() {
      gameCanvas.showMenuWithImage("Czujnik ruchu jest teraz kalibrowany. Staraj się nie poruszać telefonem.", null, gameState.cursor);
      gameState.updateLayout();
      tiltSensor.start();
   }

   /**
    * Reacts to the end of a calibration, with dialogState telling how it went. 401, the first
    * calibration during a game, leads to 405, whose key press resumes play. 402, a recalibration,
    * leads to 500. 408 and 409 mean there is no usable sensor and turn tilt off; 408 then closes,
    * while 409 resumes the game. 410 and 411 mean calibration failed and offer a retry.
    */
   public final void handleCalibrateState() {
      gameCanvas.hideMenu();
      switch(dialogState) {
      case 401:
         dialogState = 405;
         gameCanvas.showMenuWithImage("Czujnik ruchu został skalibrowany. Przechylaj telefon, aby kierować wężem.", GameView.okLabels, gameState.cursor);
         break;
      case 402:
         dialogState = 500;
         gameCanvas.showMenuWithImage("Czujnik ruchu został skalibrowany. Błękitne kółko oznacza aktualne wychylenie. Jeżeli kółko jest nad czarną kropką, to telefon jest w pozycji neutralnej, czyli nie wskazuje żadnego kierunku.", GameView.okLabels, gameState.cursor);
         break;
      case 408:
      case 409:
         this.tiltSupported = false;
         this.tiltCalibrated = false;
         if(gameCanvas.isMenuShown()) {
            gameCanvas.hideMenu();
         }

         gameCanvas.showMenuTitle("Brak czujnika ruchu w tym urządzeniu lub nie jest obsługiwany. Steruj wężem strzałkami.");
         if(dialogState == 408) {
            dialogState = 500;
         }
         break;
      case 410:
      case 411:
         if(gameCanvas.isMenuShown()) {
            gameCanvas.hideMenu();
         }

         gameCanvas.showMenuPlain("Nie udało się skalibrować czujnika ruchu.", new String[]{"Ponów", "Anuluj"});
      }

   }

   /**
    * Central key dispatcher; it holds the instance lock while it runs. The raw code goes through
    * mapKey, then screenState and dialogState choose the handler. Menu choices arrive as 666 plus
    * the option index, so in a two-option menu 666 is the first option and 667 the second. States
    * not listed here ignore the key.
    */
   public final synchronized void handleKey(int code) {
      int key = mapKey(code);
      switch(screenState) {
      case 2:
         switch(dialogState) {
         case 1:
            switch(key) {
            case 666:
               gameCanvas.hideMenu();
               dialogState = 0;
               // showNews starts from termsPending, so accepting the terms for the first time
               // offers a service straight away. Later visits depend on the reminder time.
               boolean showNews = this.termsPending;
               if(!this.termsPending) {
                  // A reminder more than 612,000,000 ms (170 hours) ahead is pulled back to now. A
                  // stored time far in the future therefore becomes due at once instead of holding
                  // offers back.
                  if(this.nextReminderTime - GameView.lastFrameTime >= 612000000L) {
                     this.nextReminderTime = GameView.lastFrameTime;
                  }

                  // skipReminder suppresses exactly one automatic offer and is then cleared.
                  if(this.skipReminder) {
                     this.skipReminder = false;
                     showNews = false;
                  } else if(GameView.lastFrameTime >= this.nextReminderTime) {
                     showNews = true;
                  }
               }

               if(showNews && this.pickDueSlot()) {
                  dialogState = 853;
                  this.showDescription();
               }

               // Acceptance is recorded only in memory here. It becomes permanent when
               // saveRecordStore next writes a settings record, because loadRecordStore reads the
               // existence of that record as acceptance.
               this.termsPending = false;
               return;
            case 667:
               showRulesLoading();
               return;
            // Nie akceptuję exits the app. Falling through into default only returns.
            case 668:
               this.destroyApp(true);
            default:
               return;
            }
         case 3:
            // The info menu has two options when no service is due and three otherwise, so the
            // same key means different things. Regulamin is 667 in the short menu but 668 in the
            // long one.
            if(this.allSlotsBusy) {
               switch(key) {
               case 667:
                  showRulesLoading();
                  return;
               default:
                  gameCanvas.hideMenu();
                  dialogState = 0;
                  return;
               }
            }

            switch(key) {
            case 666:
               dialogState = 850;
               this.showDescription();
               return;
            case 668:
               showRulesLoading();
               return;
            default:
               gameCanvas.hideMenu();
               dialogState = 0;
               return;
            }
         case 4:
            gameCanvas.hideMenu();
            this.showMenuGames();
            break;
         case 5:
            // Valid keys run from 666 to 666 + count. The last one is the Powrót entry added by
            // showMenuGames.
            int count = this.menuScreen.gameCatalog.length;
            if(key < 666 || key > count + 666) {
               return;
            }

            gameCanvas.hideMenu();
            if(key == count + 666) {
               dialogState = 0;
               return;
            }

            // The chosen index is kept so that a failed order can be retried from state 7.
            this.orderGame(this.selectedItem = key - 666);
            break;
         case 7:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               this.orderGame(this.selectedItem);
               break;
            default:
               dialogState = 0;
            }
            break;
         case 15:
            gameCanvas.hideMenu();
            this.showRules();
            break;
         case 16:
            gameCanvas.hideMenu();
            this.showRulesMenu();
            break;
         case 20:
         // State 20, and state 24 (the invalid-number message), both open the phone box.
         // handleTextInput reads the result under state 21.
         case 24:
            dialogState = 21;
            gameCanvas.hideMenu();
            // The box takes at most 12 characters, with the phone-number input constraint.
            gameCanvas.showTextBox("Podaj numer", null, 12, TextField.PHONENUMBER);
            break;
         case 23:
            switch(key) {
            case 666:
               this.sendPhone();
               break;
            case 667:
               dialogState = 0;
               gameCanvas.hideMenu();
            }
            break;
         case 30:
            gameCanvas.hideMenu();
            switch(key) {
            case 667:
               dialogState = 31;
               // The confirmation lists Nie first, so key 667 means Tak here and again in state
               // 31.
               gameCanvas.showMenuPlain("Na pewno chcesz zresetować zapisane wyniki?", new String[]{"Nie", "Tak"});
               return;
            default:
               dialogState = 0;
            }
            break;
         case 31:
            gameCanvas.hideMenu();
            switch(key) {
            case 667:
               this.fillDefaultScores();
               this.saveRecordStore();
            }

            // The table opens again in state 30 whether or not it was reset.
            showTable(0, 30, true);
            break;
         case 35:
            gameCanvas.hideMenu();
            switch(key) {
            case 667:
               dialogState = 36;
               gameCanvas.showMenuPlain("Na pewno chcesz zresetować zapisane wyniki?", new String[]{"Nie", "Tak"});
               return;
            default:
               dialogState = 0;
            }
            break;
         case 36:
            gameCanvas.hideMenu();
            switch(key) {
            case 667:
               this.fillOtherScores();
               this.saveRecordStore();
            }

            showTable(1, 35, true);
            break;
         case 41:
            gameCanvas.hideMenu();
            switch(key) {
            case 667:
               dialogState = 42;
               gameCanvas.showMenuPlain("A może połączyć się z stroną WAP, na której będziesz mógł pobrać za darmo nową wersję?", new String[]{"Tak", "Nie"});
               break;
            default:
               // Sends the update SMS using the text and number taken from the server reply.
               navigator.enqueue(new Dialog("Wysyłam SMS...", this.parsedUpdate[2], this.parsedUpdate[1]));
            }
            break;
         case 42:
            gameCanvas.hideMenu();
            switch(key) {
            case 667:
               dialogState = 0;
               break;
            default:
               // If the platform cannot open the address, the user is told which SMS to send
               // instead.
               if(!this.openUrl(this.parsedUpdate[0])) {
                  gameCanvas.showMenuTitle((new StringBuffer("Wyślij SMS o treści ")).append(this.parsedUpdate[1]).append(" na numer ").append(this.parsedUpdate[2]).toString());
                  dialogState = 500;
               }
            }
            break;
         case 45:
         case 46:
            gameCanvas.hideMenu();
            // Either answer blocks further automatic update prompts for the rest of this run.
            this.refreshBlocked = true;
            switch(key) {
            case 667:
               // Anuluj returns the menu to state 2 or state 1, depending on whether prompt 46 or
               // 45 was showing.
               this.menuScreen.setState(dialogState == 46?2:1);
               dialogState = 0;
               break;
            default:
               checkForUpdate();
            }
            break;
         case 50:
         case 53:
            gameCanvas.hideMenu();
            switch(key) {
            case 667:
               dialogState = 0;
               break;
            default:
               GameView.inputLocked = true;
               dialogState = 52;
               // Sends the request to unlock the classic mode. The result arrives under state 52.
               navigator.enqueue(new Dialog("Wysyłam SMS...", 7928, (new StringBuffer("")).append(packagePrefix).toString()));
            }
            break;
         case 51:
            gameCanvas.hideMenu();
            showDifficulty(55);
            break;
         case 55:
         case 57:
            gameCanvas.hideMenu();
            int difficulty;
            // Maps the option position to a difficulty number. Norma (index 0) gives 2, Niełatwo
            // (1) gives 3, Koszmar (2) gives 4, Banalny (3) gives 0 and Łatwizna (4) gives 1.
            switch(key - 666) {
            case 1:
               difficulty = 3;
               break;
            case 2:
               difficulty = 4;
               break;
            case 3:
               difficulty = 0;
               break;
            case 4:
               difficulty = 1;
               break;
            default:
               difficulty = 2;
            }

            gameCanvas.showMenuPlain("Przygotowuję grę...", null);
            GameView.inputLocked = true;
            // State 55 asks for mode 1 and state 57 for mode 2. The false argument asks for a new
            // game rather than a saved one.
            navigator.enqueue(new Dialog(dialogState == 55?1:2, difficulty, false));
            dialogState = 1002;
            break;
         case 56:
         case 58:
            gameCanvas.hideMenu();
            switch(key) {
            // Key 666 resumes the saved game for this mode. Any other key deletes that save and
            // asks for a difficulty.
            case 666:
               gameCanvas.showMenuPlain("Wczytuję grę...", null);
               GameView.inputLocked = true;
               navigator.enqueue(new Dialog(dialogState == 56?1:2, 0, true));
               dialogState = 1002;
               break;
            default:
               int mode = dialogState == 56?1:2;

               try {
                  String recordName;
                  switch(mode) {
                  case 2:
                     recordName = "pytonGraNaCzas";
                     break;
                  default:
                     recordName = "pytonGraKlasyczna";
                  }

                  // A missing store throws RecordStoreException, which is ignored here.
                  RecordStore.deleteRecordStore(recordName);
               } catch (RecordStoreException e) {
                  ;
               }

               showDifficulty(dialogState == 56?55:57);
            }
            break;
         case 66:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               // The box is prefilled with pendingName, the name typed most recently in this run.
               gameCanvas.showTextBox("Podaj imię", this.pendingName, 16, TextField.ANY);
               break;
            case 667:
               dialogState = 0;
               this.menuScreen.reloadMenu();
            }
            break;
         case 67:
            gameCanvas.hideMenu();
            dialogState = 66;
            gameCanvas.showTextBox("Podaj imię", this.pendingName, 16, TextField.ANY);
            break;
         case 70:
         case 71:
            gameCanvas.hideMenu();
            switch(key) {
            // Key 666 opens the food legend, whose key press then simply closes it through state
            // 500.
            case 666:
               showList(null, 500);
               break;
            default:
               dialogState = 0;
            }
            break;
         // State 500 is the plain message state: any key closes it.
         case 500:
            gameCanvas.hideMenu();
            dialogState = 0;
            break;
         case 502:
            gameCanvas.hideMenu();
            // States 502 and 1001 switch to the menu screen or to the exit target.
            this.requestRemote(2);
            break;
         case 850:
         case 851:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               dialogState = 850;
               this.startSaveDialog();
               return;
            default:
               // Declining still makes this service due again and advances to the next one, then
               // returns to the info menu.
               this.scheduleNextSlot(false);
               this.showRulesMenu();
            }
            break;
         case 852:
            gameCanvas.hideMenu();
            this.showRulesMenu();
            break;
         case 853:
         case 854:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               dialogState = 853;
               this.startSaveDialog();
               return;
            default:
               this.scheduleNextSlot(false);
               dialogState = 0;
            }
            break;
         case 1001:
            gameCanvas.hideMenu();
            this.requestRemote(Integer.MAX_VALUE);
            break;
         case 1010:
            this.handleServerState(key);
         }
         break;
      case 3:
         switch(dialogState) {
         // Game-over offer. Key 667 ends the game, and any other key sends the extra-lives SMS,
         // handled under state 204.
         case 200:
         case 205:
            gameCanvas.hideMenu();
            switch(key) {
            case 667:
               gameCanvas.showMenuTitle("Koniec gry.");
               dialogState = 201;
               return;
            default:
               GameView.inputLocked = true;
               dialogState = 204;
               navigator.enqueue(new Dialog("Wysyłam SMS...", 7428, (new StringBuffer("")).append(packagePrefix).toString()));
               return;
            }
         case 201:
            gameCanvas.hideMenu();
            dialogState = 0;
            // endGame(true) is called after the final message has been closed.
            gameState.endGame(true);
            break;
         case 202:
            gameCanvas.hideMenu();
            // The round restarts after a purchase, and 203 is passed on to the game.
            gameState.beginRound(203);
            break;
         case 206:
            gameCanvas.hideMenu();
            gameState.resetTimer();
            gameState.beginRound(207);
            break;
         case 220:
         case 224:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               GameView.inputLocked = true;
               dialogState = 223;
               navigator.enqueue(new Dialog("Wysyłam SMS...", 7428, (new StringBuffer("")).append(packagePrefix).toString()));
               return;
            default:
               dialogState = 201;
               gameCanvas.showMenuTitle("Koniec gry.");
               return;
            }
         case 222:
            gameCanvas.hideMenu();
            dialogState = 0;
            gameState.startGame();
            break;
         case 230:
            gameCanvas.hideMenu();
            // Hands the local result to the menu screen and switches to it.
            MenuScreen.setResult(1, this.lastScore);
            this.requestRemote(2);
            break;
         case 231:
            gameCanvas.hideMenu();
            MenuScreen.setResult(2, this.lastScore);
            this.requestRemote(2);
            break;
         case 235:
         case 238:
            gameCanvas.hideMenu();
            switch(key) {
            case 667:
               dialogState = 0;
               gameState.startGame();
               return;
            default:
               GameView.inputLocked = true;
               dialogState = 236;
               navigator.enqueue(new Dialog("Wysyłam SMS...", 7228, (new StringBuffer("")).append(packagePrefix).toString()));
               return;
            }
         case 237:
         case 260:
         case 302:
         case 305:
         case 308:
         case 311:
         case 314:
            gameCanvas.hideMenu();
            dialogState = 0;
            gameState.startGame();
            break;
         // States 240 and 241 (the empty-name message) both reopen the name box for the mode 1
         // table.
         case 240:
         case 241:
            gameCanvas.hideMenu();
            dialogState = 240;
            gameCanvas.showTextBox("Podaj imię", null, 16, TextField.ANY);
            break;
         case 245:
         case 246:
            gameCanvas.hideMenu();
            dialogState = 245;
            gameCanvas.showTextBox("Podaj imię", null, 16, TextField.ANY);
            break;
         case 261:
         case 263:
            gameCanvas.hideMenu();
            // States 261 and 263 open the food legend and return to 262 or 264, both of which
            // resume the game.
            showList(null, dialogState == 261?262:264);
            break;
         case 262:
         case 264:
         case 266:
            gameCanvas.hideMenu();
            dialogState = 0;
            gameState.resume();
            break;
         case 265:
            gameCanvas.hideMenu();
            showList(null, 266);
            break;
         case 270:
            gameCanvas.hideMenu();
            gameState.beginRound(271);
            break;
         case 281:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               requestSms(280);
               break;
            default:
               dialogState = 0;
            }
            break;
         case 284:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               requestSmsPlus(283);
               break;
            default:
               dialogState = 0;
            }
            break;
         case 287:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               requestSmsExtra(286);
               break;
            default:
               dialogState = 0;
            }
            break;
         case 289:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               requestStopTimer();
               break;
            default:
               dialogState = 0;
            }
            break;
         case 290:
            gameCanvas.hideMenu();
            switch(key) {
            // Quitting saves the game first and ends it without the final message. It then tells
            // the menu which mode to open and switches to the menu screen.
            case 667:
               saveGame(gameState);
               gameState.endGame(false);
               MenuScreen.startState = gameState.mode == 1?1:2;
               this.requestRemote(2);
               return;
            default:
               dialogState = 0;
            }
            break;
         case 300:
         case 301:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               requestSms(300);
               break;
            default:
               dialogState = 0;
               gameState.startGame();
            }
            break;
         case 303:
         case 304:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               requestSmsPlus(303);
               break;
            default:
               dialogState = 0;
               gameState.startGame();
            }
            break;
         case 306:
         case 307:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               requestSmsExtra(306);
               break;
            default:
               dialogState = 0;
               gameState.startGame();
            }
            break;
         case 309:
         case 310:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               dialogState = 309;
               GameView.inputLocked = true;
               navigator.enqueue(new Dialog("Wysyłam SMS...", 7428, (new StringBuffer("")).append(packagePrefix).toString()));
               break;
            default:
               dialogState = 0;
               gameState.startGame();
            }
            break;
         case 312:
         case 313:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               dialogState = 312;
               GameView.inputLocked = true;
               navigator.enqueue(new Dialog("Wysyłam SMS...", 7428, (new StringBuffer("")).append(packagePrefix).toString()));
               break;
            default:
               dialogState = 0;
               gameState.startGame();
            }
            break;
         // First tilt question. Key 666 enables tilt and asks the user to hold the phone still for
         // calibration (401). Any other key disables tilt and resumes the game. The choice is
         // saved either way.
         case 400:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               this.tiltCalibrated = true;
               dialogState = 401;
               gameCanvas.showMenuWithImage("Czujnik ruchu nie jest skalibrowany. Ustaw telefon w pozycji, w której będzie toczyć się gra i naciśnij \'OK\'.", GameView.okLabels, gameState.cursor);
               break;
            default:
               this.tiltCalibrated = false;
               gameState.resumeGame();
            }

            this.saveRecordStore();
            return;
         case 401:
         case 402:
            gameCanvas.hideMenu();
            calibrateSensor();
            break;
         case 403:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               showTiltHelp(406);
               return;
            case 667:
               // Recalibration stops the sensor and waits in state 402 for a key press, which
               // starts calibration again.
               tiltSensor.stop();
               dialogState = 402;
               gameCanvas.showMenuWithImage("Ustaw telefon w pozycji, w której będzie toczyć się gra i naciśnij \'OK\'.", GameView.okLabels, gameState.cursor);
               return;
            case 668:
               this.tiltCalibrated = false;
               this.saveRecordStore();
               tiltSensor.stop();
               dialogState = 500;
               gameCanvas.showMenuTitle("Sterowanie ruchem telefonu zostało wyłączone.");
               return;
            default:
               dialogState = 0;
            }
            break;
         case 404:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               this.tiltCalibrated = true;
               this.saveRecordStore();

               // The sensor may not have been created at start-up. If its classes fail to load
               // now, the no-sensor message follows through state 408.
               try {
                  if(tiltSensor == null) {
                     tiltSensor = new TiltSensor();
                  }
               } catch (NoClassDefFoundError e) {
                  this.tiltSupported = false;
                  this.tiltCalibrated = false;
                  dialogState = 408;
                  this.handleCalibrateState();
                  return;
               }

               dialogState = 402;
               gameCanvas.showMenuWithImage("Ustaw telefon w pozycji, w której będzie toczyć się gra i naciśnij \'OK\'.", GameView.okLabels, gameState.cursor);
               break;
            case 667:
               showTiltHelp(407);
               return;
            default:
               dialogState = 0;
            }
            break;
         case 405:
            gameCanvas.hideMenu();
            dialogState = 0;
            gameState.resumeGame();
            break;
         case 406:
         case 407:
            gameCanvas.hideMenu();
            showCalibrateHint(dialogState == 406);
            break;
         case 409:
            gameCanvas.hideMenu();
            dialogState = 0;
            gameState.resumeGame();
            break;
         case 410:
         case 411:
            gameCanvas.hideMenu();
            switch(key) {
            case 666:
               // A retry returns to the state that started the failed calibration: 410 goes back
               // to 402 and 411 to 401.
               dialogState = dialogState == 410?402:401;
               calibrateSensor();
               return;
            default:
               this.tiltCalibrated = false;
               dialogState = 0;
               gameState.resumeGame();
            }
            break;
         case 500:
            gameCanvas.hideMenu();
            dialogState = 0;
            break;
         case 502:
            gameCanvas.hideMenu();
            this.requestRemote(2);
            break;
         case 1001:
            gameCanvas.hideMenu();
            this.requestRemote(Integer.MAX_VALUE);
            break;
         case 1010:
            this.handleServerState(key);
         }
      }

   }

   /**
    * Handles the retry menu shown under state 1010. Anuluj (667) closes it, and also reloads the
    * menu when the failed request was a named score submission (65). Any other key queues the
    * connecting message and the request again from the pending fields.
    */
   private void handleServerState(int key) {
      gameCanvas.hideMenu();
      switch(key) {
      case 667:
         switch(pendingType) {
         case 65:
            dialogState = 0;
            this.menuScreen.reloadMenu();
            break;
         default:
            dialogState = 0;
         }
         break;
      default:
         navigator.enqueue(new Dialog("Łączę z serwerem...", null, dialogState = pendingType));
         navigator.enqueue(new Dialog(pendingText, pendingData, pendingFlag));
      }

   }

   /**
    * Info menu, state 3. It calls pickDueSlot first so that allSlotsBusy is current, and offers
    * Serwisy only when some service is due.
    */
   public final void showRulesMenu() {
      String text = (new StringBuffer(200)).append("Pyton - gra w węża na Twój telefon.\nRegulamin znajdziesz pod opcją \"Regulamin\" oraz na stronie www.snakegame.example").toString();
      dialogState = 3;
      this.pickDueSlot();
      String[] options = this.allSlotsBusy?new String[]{"Powrót", "Regulamin"}:new String[]{"Serwisy", "Powrót", "Regulamin"};
      gameCanvas.showMenuPlain(text, options);
   }

   /**
    * Welcome dialog. Opening it restarts the update refresh clock. Before the terms are accepted
    * it opens state 1 with Akceptuję, Regulamin and Nie akceptuję. After acceptance it shows state
    * 500 with a single OK.
    */
   private void showRules() {
      this.lastRequestTime = GameView.lastFrameTime;
      StringBuffer text;
      (text = new StringBuffer(500)).append("Witaj w grze Pyton!");
      String[] options;
      if(this.termsPending) {
         dialogState = 1;
         text.append("\nWybór opcji \"Akceptuję\" oznacza zaakceptowanie regulaminu. Aby przeczytać regulamin wybierz opcję \"Regulamin\" (opcje zmienia się strzałkami w lewo i w prawo). Regulamin jest też dostępny na stronie internetowej www.snakegame.example");
         options = new String[]{"Akceptuję", "Regulamin", "Nie akceptuję"};
      } else {
         dialogState = 500;
         options = new String[]{"OK"};
         text.append("\nNaciśnięcie przycisku \'OK\' spowoduje uruchomienie aplikacji. W celu cofnięcia uprzednio wyrażonej zgody na warunki zawarte w regulaminie, należy odinstalować aplikację. Treść regulaminu jest dostępna w głównym menu, pod pozycją \'info\'.");
      }

      gameCanvas.showMenuPlain(text.toString(), options);
   }

   /**
    * Inserts before the first entry with a lower score, so equal scores stay ahead of the new one,
    * then trims to five entries and saves. Example: scores 2011, 1500, 1000, 700, 300 and a new
    * 800 give 2011, 1500, 1000, 800, 700. A score not above any entry is not inserted.
    */
   private void insertScore(Vector scores, String name, long score) {
      for(int i = 0; i < scores.size(); ++i) {
         if(((Long)((Object[])scores.elementAt(i))[1]).longValue() < score) {
            scores.insertElementAt(new Object[]{name, new Long(score)}, i);
            break;
         }
      }

      scores.setSize(5);
      this.saveRecordStore();
   }

   /**
    * Shows one of the two tables with OK only, or with OK and Reset, and sets the state that reads
    * the answer.
    */
   public final void showTable(int index, int next, boolean showReset) {
      String[] labels = showReset?new String[]{"OK", "Reset"}:GameView.okLabels;
      switch(index) {
      case 0:
         gameCanvas.showMenuItems(new FoodLegend("", this.topScores), labels);
         break;
      case 1:
         gameCanvas.showMenuItems(new FoodLegend("", this.otherScores), labels);
      }

      dialogState = next;
   }

   /**
    * Receives the text box result; hasText false means the box was cancelled. The text is trimmed
    * before any check.
    */
   public final void handleTextInput(boolean hasText, String data) {
      data = data.trim();
      switch(screenState) {
      case 2:
         switch(dialogState) {
         case 21:
            this.phoneNumber = data;
            if(hasText) {
               int length;
               // 43 is '+'. The input passes if it is 12 chars, a '+' followed by 11 digits, or
               // exactly 9 digits. Example: 123456789 passes, while 12345678 leads to state 24.
               if(data != null && ((length = data.length()) == 12 && data.charAt(0) == 43 ? isDigits(data, 1) : (length == 9?isDigits(data, 0):false))) {
                  this.sendPhone();
                  break;
               }

               dialogState = 24;
               gameCanvas.showMenuTitle("Podaj poprawny, 9-cio cyfrowy, numer telefonu (ewentualnie poprzedzony +48)");
               break;
            }

            dialogState = 0;
            break;
         case 66:
            if(!hasText) {
               dialogState = 0;
               this.menuScreen.reloadMenu();
               break;
            } else {
               if(data.length() == 0) {
                  dialogState = 67;
                  gameCanvas.showMenuTitle("Imię nie może być puste.");
                  break;
               }

               // Submits the name online with the request type for the mode (0 for mode 1, 1
               // otherwise) and the last score held by the menu.
               this.sendScoreRequest((byte)(MenuScreen.mode == 1?0:1), data, MenuScreen.lastScore);
            }
         }
         break;
      case 3:
         switch(dialogState) {
         case 240:
            if(!hasText) {
               MenuScreen.setResult(1, this.lastScore);
               this.requestRemote(2);
               break;
            } else {
               if(data.length() == 0) {
                  dialogState = 241;
                  gameCanvas.showMenuTitle("Imię nie może być puste.");
                  break;
               }

               this.pendingName = data;
               this.insertScore(this.topScores, data, this.lastScore);
               this.showTable(0, 230, false);
               break;
            }
         case 245:
            if(!hasText) {
               MenuScreen.setResult(2, this.lastScore);
               this.requestRemote(2);
               return;
            }

            if(data.length() == 0) {
               dialogState = 246;
               gameCanvas.showMenuTitle("Imię nie może być puste.");
               return;
            }

            this.pendingName = data;
            this.insertScore(this.otherScores, data, this.lastScore);
            this.showTable(1, 231, false);
         }
      }

   }

   /**
    * Queues a switch to targetState and shows the wait screen. The dispatching flag blocks a
    * second request until the dispatcher reports kind 0. Input stays locked until waitAndSwitch
    * unlocks it after the switch.
    */
   public final void requestRemote(int targetState) {
      if(!this.dispatching) {
         GameView.inputLocked = true;
         if(gameCanvas.isMenuShown()) {
            gameCanvas.hideMenu();
         }

         navigator.enqueue(new Dialog(targetState));
         this.dispatching = true;
         Thread.yield();
         gameCanvas.showWaitScreen();
      }
   }

   /**
    * Asks for the screen that follows the current one. From state 1 that is the menu. For later
    * states mapState returns Integer.MIN_VALUE.
    */
   public final void requestForState() {
      this.requestRemote(mapState(screenState));
   }

   private final void resumeState() {
      this.switchState(mapState(screenState));
   }

   /**
    * Tears down the current screen, then enters newState with dialogState 0. Leaving state 1 drops
    * the loading screen. Leaving state 2 or 3 resets and releases the menu or the game. Entering
    * state 3 needs gameState to be set already. The method returns true whenever it completes.
    */
   private boolean switchState(int newState) {
      switch(screenState) {
      case 1:
         loadingScreen = null;
         MenuScreen.startState = 0;
         System.gc();
         break;
      case 2:
         if(this.menuScreen != null) {
            this.menuScreen.reset();
            this.menuScreen = null;
         }
         break;
      case 3:
         if(gameState != null) {
            gameState.reset();
            gameState = null;
         }
      }

      screenState = newState;
      dialogState = 0;
      switch(screenState) {
      case 1:
         gameCanvas.showTransition();
         // Shows a text box between two showings of the canvas, waiting with Thread.yield until
         // the platform reports each one shown. Only then, with full-screen mode on, does it read
         // the canvas size.
         TextBox box = new TextBox("", "", 50, TextField.ANY);

         while(!gameCanvas.isShown()) {
            Thread.yield();
         }

         display.setCurrent(box);

         while(!box.isShown()) {
            Thread.yield();
         }

         gameCanvas.setFullScreenMode(true);
         display.setCurrent(gameCanvas);

         while(!gameCanvas.isShown()) {
            Thread.yield();
         }

         GameView.screenWidth = gameCanvas.getWidth();
         GameView.screenHeight = gameCanvas.getHeight();
         break;
      case 2:
         if(this.menuScreen == null) {
            this.menuScreen = new MenuScreen();
         }

         gameCanvas.setScene(this.menuScreen);
         // The first time the menu is entered, run starts again and shows the welcome dialog in
         // screen state 2. On later entries an automatic service offer may appear instead.
         if(this.firstRun) {
            this.firstRun = false;
            (new Thread(this)).start();
         } else {
            if(this.nextReminderTime - GameView.lastFrameTime >= 612000000L) {
               this.nextReminderTime = GameView.lastFrameTime;
            }

            if(this.skipReminder) {
               this.skipReminder = false;
            } else if(GameView.lastFrameTime >= this.nextReminderTime && this.pickDueSlot()) {
               dialogState = 853;
               this.showDescription();
            }
         }
         break;
      case 3:
         gameCanvas.setScene(gameState);
         gameState.startCountdown();
         break;
      // Integer.MAX_VALUE is the exit target, reached through requestRemote(Integer.MAX_VALUE).
      case Integer.MAX_VALUE:
         this.destroyApp(true);
      }

      return true;
   }

   /**
    * Maps 0 to 1 and 1 to 2. Every other value maps to Integer.MIN_VALUE.
    */
   private static int mapState(int source) {
      switch(source) {
      case 0:
         return 1;
      case 1:
         return 2;
      default:
         return Integer.MIN_VALUE;
      }
   }

   /**
    * Polls every 100 ms until the wait screen is showing, so the switch happens behind it.
    * Integer.MIN_VALUE means advance through mapState; any other value is switched to directly. If
    * the switch throws, it returns false and input stays locked.
    */
   public final boolean waitAndSwitch(int targetState) {
      try {
         while(!gameCanvas.isWaitScreenShown()) {
            Thread.yield();

            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               ;
            }
         }

         if(targetState == Integer.MIN_VALUE) {
            this.resumeState();
         } else {
            this.switchState(targetState);
         }

         GameView.inputLocked = false;
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Maps number keys 2, 4, 5, 6 and 8 to -1, -3, -5, -4 and -2. Every other code is returned
    * unchanged.
    */
   public static int mapKey(int code) {
      switch(code) {
      case Canvas.KEY_NUM4:
         return -3;
      case Canvas.KEY_NUM5:
         return -5;
      case Canvas.KEY_NUM6:
         return -4;
      case Canvas.KEY_NUM2:
         return -1;
      case Canvas.KEY_NUM8:
         return -2;
      default:
         return code;
      }
   }

   /**
    * Reads the settings record in the layout saveRecordStore writes: a version byte (skipped), the
    * busy flag, int slot, long reminder, a count byte with that many slot longs, the unlock flag,
    * long last request time, a flags byte (1 sound off, 2 intro shown, 4 tilt calibrated), the
    * tilt hint flag, a count byte with prompt flags, then two score tables of count byte plus
    * name/score pairs. Errors are swallowed: fields read before a failure keep their new values,
    * and the rest keep their defaults.
    */
   private void loadRecordStore() {
      RecordStore store = null;
      this.termsPending = true;
      ByteArrayInputStream inputStream = null;

      try {
         // openRecordStore with false throws when the store does not exist. The load then ends
         // with termsPending still true.
         if((store = RecordStore.openRecordStore("pytonUstawienia", false)).getNumRecords() <= 0) {
            throw new Exception();
         }

         byte[] record = null;
         if((record = store.getRecord(1)) != null) {
            // The mere presence of a record marks the terms as accepted.
            this.termsPending = false;
            inputStream = new ByteArrayInputStream(record);
            inputStream.read();
            this.allSlotsBusy = inputStream.read() != 0;
            this.currentSlot = readInt(inputStream);
            this.nextReminderTime = readLong(inputStream);
            this.slotTimes = new long[15];

            // Values beyond the fifteenth are read and dropped, which keeps the stream aligned
            // with the next field.
            int count = inputStream.read();
            for(int i = 0; i < count; ++i) {
               long time = readLong(inputStream);
               if(i < 15) {
                  this.slotTimes[i] = time;
               }
            }

            this.classicUnlocked = readBoolean(inputStream);
            this.lastRequestTime = readLong(inputStream);
            int flags = inputStream.read();
            soundManager.disabled = (flags & 1) != 0;
            this.introShown = (flags & 2) != 0;
            this.tiltCalibrated = (flags & 4) != 0;
            this.tiltHintShown = readBoolean(inputStream);

            count = inputStream.read();
            for(int i = 0; i < count; ++i) {
               boolean unlockedState = readBoolean(inputStream);
               if(i < 12) {
                  this.promptShown[i] = unlockedState;
               }
            }

            count = inputStream.read();
            this.topScores.removeAllElements();
            for(int i = 0; i < count; ++i) {
               // readString returns null for an empty name, so a blank stored entry comes back
               // with a null name. writeString later writes it as length 0 again.
               this.topScores.addElement(new Object[]{readString(inputStream), new Long(readLong(inputStream))});
            }

            // Short tables are padded with empty zero-score entries and long ones trimmed, keeping
            // exactly five so that submitScore can read index 4.
            if(count < 5) {
               for(int i = 0; i < 5 - count; ++i) {
                  this.topScores.addElement(new Object[]{"", new Long(0L)});
               }
            } else {
               this.topScores.setSize(5);
            }

            count = inputStream.read();
            this.otherScores.removeAllElements();
            for(int i = 0; i < count; ++i) {
               this.otherScores.addElement(new Object[]{readString(inputStream), new Long(readLong(inputStream))});
            }

            if(count < 5) {
               for(int i = 0; i < 5 - count; ++i) {
                  this.otherScores.addElement(new Object[]{"", new Long(0L)});
               }
            } else {
               this.otherScores.setSize(5);
            }
         }
      } catch (Throwable e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

         if(inputStream != null) {
            try {
               inputStream.close();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   /**
    * Opens the saved game for a mode, taken from state or, when state is null, from players. With
    * exists true it only reports whether a save is there. Otherwise it unmasks the record using
    * the seven key bytes at offsets 1 to 7, skips the eight header bytes, loads the game and then
    * deletes the store, so a save can be resumed only once. It returns false if the store or
    * record is missing or loading throws.
    */
   public static boolean loadSave(SnakeGame state, boolean exists, int players) {
      String recordName = null;
      switch(state == null?players:state.mode) {
      case 1:
         recordName = "pytonGraKlasyczna";
         break;
      case 2:
         recordName = "pytonGraNaCzas";
      }

      RecordStore store = null;
      ByteArrayInputStream inputStream = null;

      try {
         byte[] record;
         if((store = RecordStore.openRecordStore(recordName, false)).getNumRecords() <= 0 || (record = store.getRecord(1)) == null) {
            return false;
         }

         if(exists) {
            return true;
         }

         byte[] key = new byte[7];

         for(int i = 0; i < 7; ++i) {
            key[i] = record[i + 1];
         }

         // XOR with the same key at the same offsets undoes the mask applied by saveGame. The
         // header bytes get garbled by this, but they are skipped.
         xorBytes(key, record);
         inputStream = new ByteArrayInputStream(record);
         inputStream.skip(8L);
         state.load(inputStream);
      } catch (Throwable e) {
         return false;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

         if(inputStream != null) {
            try {
               inputStream.close();
            } catch (Exception e) {
               ;
            }
         }

      }

      try {
         RecordStore.deleteRecordStore(recordName);
      } catch (RecordStoreException e) {
         ;
      }

      return true;
   }

   /**
    * Writes all settings as one record into a freshly recreated store, so the record gets id 1,
    * the id loadRecordStore reads. Failures are ignored.
    */
   public final void saveRecordStore() {
      RecordStore store = null;
      ByteArrayOutputStream outputStream = null;

      try {
         RecordStore.deleteRecordStore("pytonUstawienia");
      } catch (RecordStoreException e) {
         ;
      }

      try {
         store = RecordStore.openRecordStore("pytonUstawienia", true);
         outputStream = new ByteArrayOutputStream();
         outputStream.write(0);
         outputStream.write(this.allSlotsBusy?1:0);
         writeInt(outputStream, this.currentSlot);
         writeLong(outputStream, this.nextReminderTime);
         if(this.slotTimes == null) {
            this.slotTimes = new long[15];
         }

         // Writes 15 slot times. The count byte lets loadRecordStore stay aligned if a stored
         // count differs.
         outputStream.write(15);

         for(int i = 0; i < 15; ++i) {
            writeLong(outputStream, this.slotTimes[i]);
         }

         writeBoolean(outputStream, this.classicUnlocked);
         writeLong(outputStream, this.lastRequestTime);
         outputStream.write((soundManager.disabled?1:0) | (this.introShown?2:0) | (this.tiltCalibrated?4:0));
         writeBoolean(outputStream, this.tiltHintShown);
         outputStream.write(this.promptShown.length);

         for(int i = 0; i < this.promptShown.length; ++i) {
            writeBoolean(outputStream, this.promptShown[i]);
         }

         int topSize;
         // Counts are written with write(int), which keeps only the low byte, so each table must
         // stay under 256 entries. insertScore keeps them at five.
         outputStream.write(topSize = this.topScores.size());

         for(int i = 0; i < topSize; ++i) {
            Object[] entry = (Object[])this.topScores.elementAt(i);
            writeString(outputStream, (String)entry[0]);
            writeLong(outputStream, ((Long)entry[1]).longValue());
         }

         int otherSize;
         outputStream.write(otherSize = this.otherScores.size());

         for(int i = 0; i < otherSize; ++i) {
            Object[] entry = (Object[])this.otherScores.elementAt(i);
            writeString(outputStream, (String)entry[0]);
            writeLong(outputStream, ((Long)entry[1]).longValue());
         }

         byte[] record = outputStream.toByteArray();
         store.addRecord(record, 0, record.length);
      } catch (Exception e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

         if(outputStream != null) {
            try {
               outputStream.close();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   /**
    * Saves a game that still has lives into the store for its mode, replacing any earlier save.
    * The layout is a zero byte, seven key bytes, then the game's own data, with everything after
    * the header XORed with the key. A new nonzero random seed supplies the seven key bytes, lowest
    * byte first.
    */
   private static void saveGame(SnakeGame game) {
      if(game.lives <= 0) {
         return;
      }

      String recordName = null;
      switch(game.mode) {
      case 1:
         recordName = "pytonGraKlasyczna";
         break;
      case 2:
         recordName = "pytonGraNaCzas";
      }

      RecordStore store = null;
      ByteArrayOutputStream outputStream = null;

      try {
         RecordStore.deleteRecordStore(recordName);
      } catch (RecordStoreException e) {
         ;
      }

      try {
         store = RecordStore.openRecordStore(recordName, true);
         outputStream = new ByteArrayOutputStream();

         long seed;
         while((seed = random.nextLong()) == 0L) {
            ;
         }

         outputStream.write(0);
         byte[] key = new byte[7];

         for(int i = 0; i < 7; ++i) {
            key[i] = (byte)(seed & 255L);
            seed >>= 8;
            outputStream.write(0);
         }

         // The header was written as zeros so that the game data starts at offset 8, matching the
         // skip in loadSave.
         game.save(outputStream);
         byte[] record = outputStream.toByteArray();
         xorBytes(key, record);
         // After masking, the header is overwritten in clear so that loadSave can read the key
         // back.
         record[0] = 0;

         for(int i = 1; i <= 7; ++i) {
            record[i] = key[i - 1];
         }

         store.addRecord(record, 0, record.length);
      } catch (Exception e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

         if(outputStream != null) {
            try {
               outputStream.close();
            } catch (Exception e) {
               ;
            }
         }

      }
   }

   /**
    * Shows a wait message and queues a download of the terms from the server address. The text
    * arrives as a kind 2 result.
    */
   private static void showRulesLoading() {
      GameView.inputLocked = true;
      gameCanvas.hideMenu();
      gameCanvas.showMenuPlain("Proszę czekać.\nRegulamin jest pobierany ze strony internetowej\nwww.snakegame.example", null);
      navigator.enqueue(new Dialog(decodeUtf8(serverUrl)));
   }

   /**
    * Sends the game to another phone by SMS under state 22. A number without a leading '+' (43)
    * gets +48 in front, so 123456789 becomes +48123456789. The SMS text is that number followed by
    * packagePrefix.
    */
   private void sendPhone() {
      dialogState = 22;
      GameView.inputLocked = true;
      String number;
      navigator.enqueue(new Dialog("Wysyłam SMS...", 2800, (new StringBuffer()).append((number = this.phoneNumber).charAt(0) != 43?(new StringBuffer("+48")).append(number).toString():number).append("").append(packagePrefix).toString()));
   }

   /**
    * Sets the state the result will be read under, locks input and queues the SMS. requestSmsPlus,
    * requestStopTimer and requestSmsExtra do the same; only the states differ.
    */
   public static void requestSms(int nextActionState) {
      dialogState = nextActionState;
      GameView.inputLocked = true;
      navigator.enqueue(new Dialog("Wysyłam SMS...", 7428, (new StringBuffer("")).append(packagePrefix).toString()));
   }

   public static void requestSmsPlus(int nextActionState) {
      dialogState = nextActionState;
      GameView.inputLocked = true;
      navigator.enqueue(new Dialog("Wysyłam SMS...", 7428, (new StringBuffer("")).append(packagePrefix).toString()));
   }

   public static void requestStopTimer() {
      dialogState = 288;
      GameView.inputLocked = true;
      navigator.enqueue(new Dialog("Wysyłam SMS...", 7428, (new StringBuffer("")).append(packagePrefix).toString()));
   }

   public static void requestSmsExtra(int nextActionState) {
      dialogState = nextActionState;
      GameView.inputLocked = true;
      navigator.enqueue(new Dialog("Wysyłam SMS...", 7428, (new StringBuffer("")).append(packagePrefix).toString()));
   }

   /**
    * Orders a catalog game by SMS under state 6. The entry's third string holds the number as two
    * char codes, combined as 100 * first + second; codes 12 and 34 give 1234. The text is the
    * entry's code followed by #PYTON and packagePrefix.
    */
   private void orderGame(int gameIndex) {
      String[] entry = this.menuScreen.gameCatalog[gameIndex];
      dialogState = 6;
      GameView.inputLocked = true;
      navigator.enqueue(new Dialog((new StringBuffer("Zamawiam grę ")).append(entry[0]).toString(), 100 * entry[2].charAt(0) + entry[2].charAt(1), (new StringBuffer("")).append(entry[1]).append("#PYTON").append(packagePrefix).toString()));
   }

   /**
    * Builds the game order menu in state 5. Each catalog game gets a description, title and
    * picture, and a final Powrót entry is added with no picture. Entry fields used are [0] title,
    * [1] SMS code, [2] the number as two char codes, [3] description and [4] picture name.
    */
   public final void showMenuGames() {
      int length = this.menuScreen.gameCatalog.length;
      String[] descriptions = new String[length + 1];
      Image[] images = new Image[length + 1];
      String[] titles = new String[length + 1];

      for(int i = 0; i < length; ++i) {
         // The number is shown by joining the two codes in decimal, so codes 12 and 34 give
         // "1234". This matches orderGame's 100 * 12 + 34 only while the second code has two
         // digits.
         String price = (new StringBuffer()).append((int)this.menuScreen.gameCatalog[i][2].charAt(0)).append((int)this.menuScreen.gameCatalog[i][2].charAt(1)).toString();
         if(price.compareTo(Integer.toString(8064)) == 0) {
            price = (new StringBuffer()).append(price).append(" (koszt 0,00 zł)").toString();
         } else if(price.compareTo(Integer.toString(2800)) == 0) {
            price = (new StringBuffer()).append(price).append(" (koszt SMSa według stawki operatora sieci komórkowej)").toString();
         }

         descriptions[i] = (new StringBuffer()).append(this.menuScreen.gameCatalog[i][3]).append(" SMS na numer ").append(price).toString();
         titles[i] = (new StringBuffer("Zamów ")).append(this.menuScreen.gameCatalog[i][0]).toString();

         // Use the game's picture, or draw its title on a rounded plate when there is none.
         Image image;
         if(i >= 0 && i < this.menuScreen.gameCatalog.length) {
            Image loaded;
            Image picture;
            // loadImage gives a 1x1 image when the file is missing, so a size above 1 in both
            // directions means a real picture was loaded.
            if((picture = (loaded = loadImage(this.menuScreen.gameCatalog[i][4], ".jpg")) != null && loaded.getWidth() > 1 && loaded.getHeight() > 1 ? loaded : Image.createImage(1, 1)).getWidth() > 1 && picture.getHeight() > 1) {
               image = picture;
            } else {
               String title = this.menuScreen.gameCatalog[i][0];
               BitmapFont font = BitmapFont.defaultFont;
               int plateWidth = font.stringWidth(title) + 10 + 6;
               int plateHeight = font.glyphHeight + 4 + 6;
               Image plate;
               Graphics graphics;
               (graphics = (plate = Image.createImage(plateWidth, plateHeight)).getGraphics()).setColor(0);
               graphics.fillRect(0, 0, plateWidth, plateHeight);
               graphics.setColor(1341952);
               graphics.fillRoundRect(0, 0, plateWidth, plateHeight, 16, 16);
               graphics.setColor(1341952);
               graphics.fillRoundRect(2, 2, plateWidth - 4, plateHeight - 4, 16, 16);
               font.drawAligned(graphics, title, plateWidth >> 1, 5, 2);
               int[] pixels = new int[plateWidth * plateHeight];
               plate.getRGB(pixels, 0, plateWidth, 0, 0, plateWidth, plateHeight);
               // The black fill outside the rounded plate turns transparent, leaving only the
               // plate and its title.
               clearBlack(pixels);
               image = Image.createRGBImage(pixels, plateWidth, plateHeight, true);
            }
         } else {
            image = null;
         }

         images[i] = image;
      }

      descriptions[length] = "Wróć do głównego menu.";
      titles[length] = "Powrót";
      gameCanvas.showMenu(descriptions, titles, images);
      dialogState = 5;
   }

   /**
    * Writes a 4-byte little-endian length, then the UTF-8 bytes. Null and empty strings both
    * become length 0, which readString returns as null.
    */
   private static void writeString(ByteArrayOutputStream out, String data) throws IOException {
      if(data == null || data.length() == 0) {
         out.write(longToBytes(0L, 4));
      } else {
         byte[] bytes = stringToBytes(data);
         out.write(longToBytes(bytes.length, 4));
         out.write(bytes);
      }
   }

   private static void writeBoolean(ByteArrayOutputStream out, boolean value) {
      out.write(value?1:0);
   }

   /**
    * sneakyThrow rethrows any IOException without needing a throws clause.
    */
   public static void writeInt(ByteArrayOutputStream out, int value) {
      try {
         out.write(longToBytes(value, 4));
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }

   }

   public static void writeLong(ByteArrayOutputStream out, long value) {
      try {
         out.write(longToBytes(value, 8));
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }

   }

   /**
    * XORs data in place, byte i with key[i % key.length], and returns the same array. Applying it
    * twice with the same key restores the data.
    */
   private static byte[] xorBytes(byte[] key, byte[] data) {
      for(int i = 0; i < data.length; ++i) {
         data[i] = (byte)(data[i] ^ key[i % key.length]);
      }

      return data;
   }

   /**
    * Fills the shared 4-byte buffer, looping because read may return fewer bytes than asked, and
    * stops at end of stream. The long is cast to int, so bytes FF FF FF FF read as -1.
    */
   public static int readInt(InputStream in) {
      try {
         int total = 0;
         int read;

         do {
            if((read = in.read(intBuffer, total, 4 - total)) > 0) {
               total += read;
            }
         } while(total < 4 && read != -1);

         return (int)bytesToLong(intBuffer);
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Any nonzero byte reads as true. End of stream returns -1, which also counts as true.
    */
   private static boolean readBoolean(ByteArrayInputStream in) {
      int value = in.read();
      return value != 0;
   }

   /**
    * Fills the shared 8-byte buffer with the same partial-read loop as readInt and decodes it
    * little-endian.
    */
   public static long readLong(ByteArrayInputStream in) {
      int total = 0;

      int read;
      do {
         if((read = in.read(longBuffer, total, 8 - total)) > 0) {
            total += read;
         }
      } while(total < 8 && read != -1);

      return bytesToLong(longBuffer);
   }

   /**
    * Reads a length-prefixed UTF-8 string. A length of zero or less returns null and reads nothing
    * further.
    */
   private static String readString(InputStream in) throws IOException {
      int length;
      if((length = readInt(in)) <= 0) {
         return null;
      } else {
         byte[] bytes = new byte[length];
         int total = 0;

         int read;
         do {
            if((read = in.read(bytes, total, length - total)) > 0) {
               total += read;
            }
         } while(total < length && read != -1);

         return decodeUtf8(bytes);
      }
   }

   public static String decodeUtf8(byte[] bytes) {
      try {
         return new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         return new String(bytes);
      }
   }

   /**
    * Little-endian: byte i supplies bits 8i to 8i+7, so {2,1,0,0} gives 258.
    */
   private static long bytesToLong(byte[] bytes) {
      long value = 0L;

      for(int i = 0; i < bytes.length; ++i) {
         value += (long)(bytes[i] & 255) << (i << 3);
      }

      return value;
   }

   /**
    * The inverse of bytesToLong, lowest byte first, so longToBytes(258, 4) gives {2,1,0,0}. Bytes
    * above length are dropped.
    */
   public static byte[] longToBytes(long lng, int length) {
      byte[] bytes = new byte[length];

      for(int i = 0; i < length; ++i) {
         bytes[i] = (byte)(lng & 255L);
         lng >>= 8;
      }

      return bytes;
   }

   /**
    * Treats null as an empty string and falls back to the platform encoding if UTF-8 is
    * unsupported.
    */
   private static byte[] stringToBytes(String text) {
      if(text == null) {
         text = "";
      }

      try {
         return text.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         return text.getBytes();
      }
   }

   /**
    * Loads /name plus extension from the JAR. On IOException it returns a 1x1 image instead of
    * throwing, and callers detect that by its size.
    */
   private static Image loadImage(String name, String extension) {
      try {
         return Image.createImage((new StringBuffer("/")).append(name).append(extension).toString());
      } catch (IOException e) {
         return Image.createImage(1, 1);
      }
   }

   public static Image loadPngImage(String prefix) {
      return loadImage(prefix, ".png");
   }

   /**
    * Draws a framed panel at (x, y) from the nine images loaded in run. The four corners come
    * first, then the top, bottom, left and right edges tiled between them, then the fill tiled
    * inside. Each tiling pass is clipped to its band so partial tiles never cover a corner. At the
    * end it restores the translation and the caller's clip.
    */
   public static void drawPanel(Graphics g, int x, int y, int width, int height) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int leftWidth = cornerTopLeft.getWidth();
      int topHeight = cornerTopLeft.getHeight();
      int rightWidth = cornerBottomRight.getWidth();
      int bottomHeight = cornerBottomRight.getHeight();
      int tileWidth = edgeTop.getWidth();
      int tileHeight = edgeLeft.getHeight();
      g.translate(x, y);
      g.drawImage(cornerTopLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cornerTopRight, width - rightWidth, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cornerBottomLeft, 0, height - bottomHeight, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cornerBottomRight, width - leftWidth, height - bottomHeight, Graphics.TOP | Graphics.LEFT);
      g.setClip(leftWidth, 0, width - leftWidth - rightWidth, height);

      int pos;
      for(pos = leftWidth; pos < width - rightWidth; pos += tileWidth) {
         g.drawImage(edgeTop, pos, 0, Graphics.TOP | Graphics.LEFT);
         g.drawImage(edgeBottom, pos, height - bottomHeight, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, topHeight, width, height - topHeight - bottomHeight);

      for(pos = topHeight; pos < height - bottomHeight; pos += tileHeight) {
         g.drawImage(edgeLeft, 0, pos, Graphics.TOP | Graphics.LEFT);
         g.drawImage(edgeRight, width - rightWidth, pos, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(leftWidth, topHeight, width - leftWidth - rightWidth, height - topHeight - bottomHeight);

      for(pos = leftWidth; pos < width - rightWidth; pos += tileWidth) {
         for(int posY = topHeight; posY < height - bottomHeight; posY += tileHeight) {
            g.drawImage(fillTile, pos, posY, Graphics.TOP | Graphics.LEFT);
         }
      }

      g.translate(-x, -y);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Builds a label image. Its width is at least the text width plus twice leftPadding, with
    * padding at least 3, and its height is the middle tile's height. Example: text width 40 and
    * padding 2 give padding 3 and a width of at least 46. The start cap sits at the left, the end
    * cap flush right, and middle tiles fill the gap between them.
    */
   public static Image buildLabel(String label, BitmapFont font, int minWidth, int leftPadding) {
      int textWidth = font.stringWidth(label);
      if(leftPadding < 3) {
         leftPadding = 3;
      }

      if(minWidth < textWidth + (leftPadding << 1)) {
         minWidth = textWidth + (leftPadding << 1);
      }

      int[] pixels = new int[minWidth * middleTile[1][1]];

      for(int i = 0; i < pixels.length; ++i) {
         // -16777216 is alpha 255 with zero colour in the ARGB ints that createRGBImage reads, so
         // uncovered pixels start opaque.
         pixels[i] = -16777216;
      }

      int src = 0;
      int row = 0;

      for(int y = 0; y < startCap[1][1]; ++y) {
         int x = 0;
         while(x < startCap[1][0]) {
            pixels[row + x] = startCap[0][src];
            ++x;
            ++src;
         }

         row += minWidth;
      }

      src = 0;
      row = minWidth - endCap[1][0];

      for(int y = 0; y < endCap[1][1]; ++y) {
         int x = 0;
         while(x < endCap[1][0]) {
            pixels[row + x] = endCap[0][src];
            ++x;
            ++src;
         }

         row += minWidth;
      }

      // Repeat the middle tile between the caps until it reaches the end cap.
      boolean reachedEnd = false;
      int offsetX = startCap[1][0];

      while(true) {
         int tileSrc = 0;
         int tileRow = offsetX;

         for(int y = 0; y < middleTile[1][1]; ++y) {
            int x = 0;
            while(x < middleTile[1][0]) {
               // Columns that would reach the end cap are skipped and mark the last tile, so the
               // loop stops after the tile that crosses the boundary. If the two caps already
               // meet, the first pass writes nothing and stops.
               if(offsetX + x < minWidth - endCap[1][0]) {
                  pixels[tileRow + x] = middleTile[0][tileSrc];
               } else {
                  reachedEnd = true;
               }

               ++x;
               ++tileSrc;
            }

            tileRow += minWidth;
         }

         if(reachedEnd) {
            break;
         }

         offsetX += middleTile[1][0];
      }

      Image image;
      Graphics graphics;
      (graphics = (image = Image.createImage(minWidth, middleTile[1][1])).getGraphics()).setColor(5057407);
      graphics.fillRect(0, 0, minWidth, middleTile[1][1]);
      font.drawAligned(graphics, label, minWidth >> 1, middleTile[1][1] - font.glyphHeight >> 1, 2);
      int[] rendered = new int[pixels.length];
      image.getRGB(rendered, 0, minWidth, 0, 0, minWidth, middleTile[1][1]);

      for(int i = 0; i < rendered.length; ++i) {
         if((rendered[i] & 16777215) != 5057407) {
            // -1 - rgb gives alpha 255 with every colour channel inverted. White text (16777215)
            // therefore becomes -16777216, which is opaque black.
            pixels[i] = -1 - (rendered[i] & 16777215);
         }
      }

      return Image.createRGBImage(pixels, minWidth, middleTile[1][1], true);
   }

   // Makes black pixels fully transparent.
   private static void clearBlack(int[] pixels) {
      for(int i = 0; i < pixels.length; ++i) {
         int rgb;
         if((rgb = pixels[i] & 16777215) == 0) {
            pixels[i] = rgb;
         }
      }

   }

   /**
    * The thumb height is track² / content and its top is track * |offset| / content, both in
    * integer maths. Example: track 100, content 300 and offset -200 give height 33 and top 66.
    * That offset is the end of the range (track - content), so the top snaps to 67 and the thumb
    * touches the bottom. A content height of 0 fills the whole track.
    */
   public static final void drawScrollbar(Graphics g, int x, int y, int trackHeight, int contentHeight, int offset, int barWidth) {
      int thumbY;
      int thumbHeight;
      if(contentHeight == 0) {
         thumbHeight = trackHeight;
         thumbY = 0;
      } else {
         thumbHeight = trackHeight * trackHeight / contentHeight;
         thumbY = trackHeight * Math.abs(offset) / contentHeight;
      }

      if(thumbHeight > trackHeight) {
         thumbHeight = trackHeight;
      }

      if(offset == -contentHeight + trackHeight) {
         thumbY = trackHeight - thumbHeight;
      }

      g.setColor(3755035);
      g.fillRect(x, y, barWidth, trackHeight);
      g.setColor(14086307);
      g.fillRect(x, y + thumbY, barWidth, thumbHeight);
   }

   /**
    * Delegates to the shared Random, so bound must be positive.
    */
   public static int randomInt(int bound) {
      return random.nextInt(bound);
   }

   /**
    * Rethrows any Throwable as unchecked: the cast to the type variable is erased, so a checked
    * exception passes without a throws clause. The RuntimeException return type lets callers write
    * throw sneakyThrow(e), so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
      throw (T)exception;
   }
}
