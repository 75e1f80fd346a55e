/*
 * Implements a skinned full-screen audio player screen. A background thread scans the configured
 * folders for files whose names end with the configured extensions and builds them into a catalog.
 * The canvas then draws that catalog, a scrolling ticker, a four-cell digit display, a volume bar
 * and a seek marker over the skin images. Keys and player events move currentFile through the
 * shared fileList and pass the chosen path to the static SoftPlayer. Option screens are LCDUI
 * Lists whose commands all arrive at commandAction, and text input returns through
 * MessageBoxCallbackProc.
 */
package lp;

import com.motorola.io.FileConnection;
import com.zalvafen.ControlCanvas;
import com.zalvafen.FileSystemAccessor;
import com.zalvafen.IniFile;
import com.zalvafen.MessageBox;
import com.zalvafen.MessageBoxCallback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class CanvasPlayer extends ControlCanvas implements Runnable,
    PlayerListener, CommandListener, MessageBoxCallback {
  /**
   * Raw key codes compared directly with keyCode in the key handlers; the menu code is accepted
   * with either sign.
   */
  public static final int E398_MENU_SOFT_KEY = -23;
  public static final int E398_LEFT_SOFT_KEY = -21;
  public static final int E398_RIGHT_SOFT_KEY = -22;
  public static final int E398_UP_KEY = -1;
  public static final int E398_DOWN_KEY = -6;
  public static final int E398_LEFT_KEY = -2;
  public static final int E398_RIGHT_KEY = -5;
  public static final int E398_FIRE_KEY = -20;
  public static final int E398_STAR_KEY = 42;
  public static final int E398_HASH_KEY = 35;
  /**
   * Custom skins are listed and read from this folder, and it is also the first default music
   * folder.
   */
  private static final String SKIN_PATH = "/a/mobile/audio/";
  private LightPlayer lightplayer;
  private Thread thread;
  /**
   * flashed records whether the backlight was last set to its long-on state; flashTime is the time
   * of the last key press or dimming, against which onTimer measures FLASH_TIME_OUT.
   */
  private boolean flashed = true;
  private long flashTime = System.currentTimeMillis();
  private static final long FLASH_TIME_OUT = 30000;
  private Image imageDigits;
  private Image imageVolume;
  private Image imageBackground;
  private Image imageSeek;
  private Image imageLine;
  private Image imageHint;
  private String skinName = "";
  private int skinNum = 0;
  /**
   * Skin layout values, all set by decodeSkinParam; widths and heights are inclusive spans between
   * the corner coordinates.
   */
  private int offsetTimeX, offsetTimeY;
  private int offsetVolumeX, offsetVolumeY;
  private int offsetTickerX, offsetTickerY, widthTicker, heightTicker;
  private int offsetPlaylistX, offsetPlaylistY, widthPlaylist, heightPlaylist;
  private int offsetLineX, offsetLineY;
  private int offsetSeekX, offsetSeekY, widthSeek, heightSeek;
  private int playlisttextcolor;
  private int tickertextcolor;
  private int hintcolor;
  private Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
      Font.SIZE_LARGE);
  /**
   * heightW is the row height of the playlist and ticker, and widthW is the ticker's scroll step
   * per repaint.
   */
  private int heightW = defaultFont.getHeight();
  private int widthW = defaultFont.stringWidth("W");
  private String tickerText = "Создание каталога...";
  private String tickerTextSave = "";
  /**
   * tickerCounter is how far, in pixels, the ticker text is scrolled left; tickerTextSave is the
   * text seen at the previous repaint and is used to restart scrolling when the text changes.
   */
  private int tickerCounter = 0;
  private final int STATE_CATALOG_CREATING = 1;
  private final int STATE_CATALOG_READY = 2;
  /**
   * Starts in the creating state so that paint blinks the displays until createList finishes on
   * the background thread.
   */
  private int state = STATE_CATALOG_CREATING;
  /**
   * Holds the catalog as path strings; filled by createList or a loaded playlist, and reordered or
   * trimmed from the options list.
   */
  private Vector fileList = new Vector();
  /**
   * currentFile indexes fileList; firstVisible is the first playlist row on screen, and
   * numVisible, set by decodeSkinParam, is how many rows fit.
   */
  private int currentFile;
  private int firstVisible;
  private int numVisible;
  /**
   * showMenu overlays the hint image and replaces the time display with the clock.
   */
  private boolean showMenu = false;
  private boolean shuffle = false;
  /**
   * When selectFile is true, the next mark action stores currentFile in selectIndex; when false,
   * the next one moves the marked entry to currentFile.
   */
  private boolean selectFile = true;
  private int selectIndex = -1;
  private List propList;
  private List folderList;
  private List playList;
  private List skinList;
  private List maskList;
  private Command commandExit, commandOK, commandExitListFolder,
      commandAddFolder, commandDelFolder,
      commandExitPlayList, commandLoadPlayList, commandSavePlayList, commandDelPlayList,
      commandExitSkinList, commandSelectSkin,
      commandExitMask, commandAddMask, commandDelMask;

  public CanvasPlayer(LightPlayer lightplayer) {
    // init must run before the thread starts, because createList, run by that thread, reads
    // folderList and maskList, which init creates.
    super();
    commandExit = new Command("Закрыть", Command.CANCEL, 0);
    commandOK = new Command("Выбрать", Command.OK, 0);
    commandExitListFolder = new Command("Закрыть", Command.CANCEL, 0);
    commandAddFolder = new Command("Добавить", Command.ITEM, 1);
    commandDelFolder = new Command("Удалить", Command.ITEM, 1);
    commandExitPlayList = new Command("Закрыть", Command.CANCEL, 0);
    commandLoadPlayList = new Command("Загрузить", Command.ITEM, 1);
    commandSavePlayList = new Command("Сохранить", Command.ITEM, 1);
    commandDelPlayList = new Command("Удалить", Command.ITEM, 1);
    commandExitSkinList = new Command("Закрыть", Command.CANCEL, 0);
    commandSelectSkin = new Command("Выбрать", Command.OK, 0);
    commandExitMask = new Command("Закрыть", Command.CANCEL, 0);
    commandAddMask = new Command("Добавить", Command.ITEM, 1);
    commandDelMask = new Command("Удалить", Command.ITEM, 1);
    this.lightplayer = lightplayer;
    setFullScreenMode(true);
    init();
    thread = new Thread(this);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  //если их там больше одного
  private void getRandomNum() {
    // Picks a new random currentFile that differs from the old one; with one file or none,
    // currentFile is left unchanged.
    int prevNum;
    if (fileList.size() > 1) { //если файлов больше одного
      prevNum = currentFile;
      for (;;) {
        // Each pass reseeds from the clock, so passes within the same millisecond draw the same
        // number until the clock moves on.
        Random rnd = new Random(System.currentTimeMillis());
        int intRand = Math.abs(rnd.nextInt());
        int size = fileList.size();
        // intRand / 1000 ranges from 0 to 2147483, so the result ranges from 0 to size. For
        // example, size 10 and intRand 1073741823 give 1073741 * 10 / 2147483 = 4. The top value
        // equals size, and nextSong clamps it.
        intRand = intRand / 1000 * size / 2147483;
        rnd = null;
        currentFile = intRand;
        //хотим чтобы номер был новым
        if (currentFile != prevNum) {
          break;
        }
      }
    }
  }

  /**
   * Draws one cell from the digit strip, which is cut into 11 equal-width frames: frame index
   * equals the digit, and frame 10 fills cells with no digit. With drawZero false a 0 is skipped;
   * the return value tells whether anything was drawn. A reference pixel at the frame's top-left
   * corner makes X and Y that corner.
   */
  private boolean drawDigit(Graphics g, int digit, int X, int Y, boolean drawZero) {
    Sprite sprite;

    boolean result = false;
    if (digit != 0 || drawZero == true) {
      sprite = new Sprite(imageDigits, imageDigits.getWidth() / 11, imageDigits.getHeight());
      sprite.setFrame(digit);
      sprite.defineReferencePixel(0, 0);
      sprite.setRefPixelPosition(X, Y);
      sprite.paint(g);
      sprite = null;
      result = true;
    }
    return result;
  }

  /**
   * Fills four cells at x offsets 0, 10, 24 and 34 from offsetTimeX, which leaves a wider gap
   * between the second and third. A time of -1 puts frame 10 in every cell, and Integer.MAX_VALUE
   * draws nothing, which paint uses to blink.
   */
  private void drawTime(Graphics g, int time) {
    String s;
    boolean sign = false;

    if (time == -1) {
      drawDigit(g, 10, offsetTimeX, offsetTimeY, true);
      drawDigit(g, 10, offsetTimeX + 10, offsetTimeY, true);
      drawDigit(g, 10, offsetTimeX + 24, offsetTimeY, true);
      drawDigit(g, 10, offsetTimeX + 34, offsetTimeY, true);
    }
    else if (time != Integer.MAX_VALUE) {
      if (time < 0) {
        sign = true;
      }
      time = Math.abs(time);
      // Values are zero-padded, so 75 shows as 0075 and clock value 1405 shows as 14 05. A
      // negative value puts frame 10 first and then the last three digits of its magnitude, so -5
      // shows frame 10, 0, 0, 5. Only the first four characters are drawn, so 12345 shows 1234.
      s = "" + time;
      while (s.length() < 4) {
        s = "0" + s;
      }
      if (sign == true) {
        drawDigit(g, 10, offsetTimeX, offsetTimeY, true);
      }
      else {
        drawDigit(g, Integer.parseInt(s.substring(0, 1)), offsetTimeX, offsetTimeY, true);
      }
      drawDigit(g, Integer.parseInt(s.substring(1, 2)), offsetTimeX + 10, offsetTimeY, true);
      drawDigit(g, Integer.parseInt(s.substring(2, 3)), offsetTimeX + 24, offsetTimeY, true);
      drawDigit(g, Integer.parseInt(s.substring(3, 4)), offsetTimeX + 34, offsetTimeY, true);
    }
  }

  /**
   * Shows a left part of the volume image in proportion to the clamped 0 to 100 volume by
   * narrowing the clip: with a 50-pixel image, volume 60 shows 30 pixels.
   */
  private void drawVolume(Graphics g, int volume) {
    int width;

    if (volume > 100) {
      volume = 100;
    }
    if (volume < 0) {
      volume = 0;
    }
    width = volume * imageVolume.getWidth() / 100;
    g.setClip(offsetVolumeX, 0, width, getHeight());
    g.drawImage(imageVolume, offsetVolumeX, offsetVolumeY, 0);
    // The clip is reset to the whole canvas because the drawing that follows assumes no clip.
    g.setClip(0, 0, getWidth(), getHeight());
  }

  /**
   * Saves shuffle, skin number, skin name and player mode to the properties record that init reads
   * back, then stops playback. It then waits for the catalog thread before closing the
   * application, so quitting during a scan blocks until the scan ends.
   */
  private void quitPlayer() {
    IniFile iniFile;
    Hashtable table;

    iniFile = new IniFile("properties");
    table = new Hashtable();
    if (shuffle) {
      table.put("shuffle", "true");
    }
    else {
      table.put("shuffle", "false");
    }
    table.put("skin", "" + skinNum);
    table.put("skinname", "" + skinName);
    if (lightplayer.useStream) {
      table.put("mode", "stream");
    }
    else {
      table.put("mode", "file");
    }
    iniFile.writeTable(table);
    iniFile = null;
    table = null;
    SoftPlayer.stop();
    try {
      thread.join();
    }
    catch (InterruptedException e) {

    }
    lightplayer.quitApp();
  }

  /**
   * Restarts the idle timer on every key press. The 3000000 ms backlight request is made only on
   * the change from dimmed to lit; lightOff later replaces it with a 1000 ms one.
   */
  private void lightOn() {
    flashTime = System.currentTimeMillis();
    if (flashed == false) {
      lightplayer.display.flashBacklight(3000000);
    }
    flashed = true;
  }

  /**
   * Acts only while this canvas is on screen, so nothing is dimmed while an option list is
   * showing. It also restarts flashTime, so onTimer calls it at most once per 30 seconds.
   */
  private void lightOff() {
    if (isShown()) {
      flashTime = System.currentTimeMillis();
      if (flashed) {
        lightplayer.display.flashBacklight(1000);
      }
      flashed = false;
    }
  }

  /**
   * createList is called from nowhere else in this class, so folder and mask edits are scanned
   * only at the next start.
   */
  public void run() {
    createList();
  }

  /**
   * Builds the folder and mask lists from their IniFile records, using defaults when a record is
   * empty, and restores the settings before the skin is built.
   */
  private void init() {
    IniFile iniFile;
    String strings[];
    Hashtable properties;

    SoftPlayer.owner = this;
    folderList = new List("Папки", List.IMPLICIT);
    folderList.addCommand(commandExitListFolder);
    folderList.addCommand(commandAddFolder);
    folderList.addCommand(commandDelFolder);
    folderList.setCommandListener(this);
    iniFile = new IniFile("folders");
    strings = iniFile.readStrings();
    iniFile = null;
    if (strings != null && strings.length > 0) {
      for (int i = 0; i < strings.length; i++) {
        folderList.append(strings[i], null);
      }
    }
    else {
      folderList.append(SKIN_PATH, null);
      folderList.append("/b/mobile/audio/", null);
    }

    // Screens narrower than 176 pixels default to the 128 layout; a stored skin number overrides
    // this choice.
    if (getWidth() < 176) {
      skinNum = 1;
    }
    else {
      skinNum = 0;
    }
    iniFile = new IniFile("properties");
    properties = iniFile.readTable();
    if ( ("" + properties.get("shuffle")).equals("true")) {
      shuffle = true;
    }
    // If the stored skin is missing or not a number, parseInt throws before skinName is read, and
    // both keep their defaults. A valid number with no stored name leaves skinName as "null".
    try {
      skinNum = Integer.parseInt("" + properties.get("skin"));
      skinName = "" + properties.get("skinname");
    }
    catch (Exception nfe) {
    }
    // A mode other than stream or file leaves lightplayer.useStream as it was.
    if ( ("" + properties.get("mode")).equals("stream")) {
      lightplayer.useStream = true;
    }
    else if ( ("" + properties.get("mode")).equals("file")) {
      lightplayer.useStream = false;
    }
    iniFile = null;
    properties = null;
    // createSkin depends on skinNum and skinName being set above.
    createSkin();

    maskList = new List("Типы", List.IMPLICIT);
    maskList.addCommand(commandExitMask);
    maskList.addCommand(commandAddMask);
    maskList.addCommand(commandDelMask);
    maskList.setCommandListener(this);
    iniFile = new IniFile("masks");
    strings = iniFile.readStrings();
    iniFile = null;
    if (strings != null && strings.length > 0) {
      for (int i = 0; i < strings.length; i++) {
        maskList.append(strings[i], null);
      }
    }
    else {
      maskList.append("mp3", null);
    }
  }

  /**
   * Skins 0 and 1 load the built-in images and layout from the JAR; skin 1 uses the 128-suffixed
   * background, line and layout files. Skin 2 or higher loads a custom skin from storage. An
   * IOException keeps the previous images and layout.
   */
  private void createSkin() {
    InputStream inputStream;
    String param;
    String suffix;

    if (skinNum >= 2) {
      readSkin();
      return;
    }
    if (skinNum == 1) {
      suffix = "128";
    }
    else {
      suffix = "";
    }
    try {
      imageDigits = Image.createImage("/skin/digits.png");
      imageVolume = Image.createImage("/skin/volume.png");
      imageSeek = Image.createImage("/skin/seek.png");
      imageHint = Image.createImage("/skin/hint.png");
      imageBackground = Image.createImage("/skin/bg" + suffix + ".png");
      imageLine = Image.createImage("/skin/line" + suffix + ".png");

      inputStream = this.getClass().getResourceAsStream("/skin/define" + suffix + ".txt");

      DataInputStream inputStr = new DataInputStream(inputStream);
      byte buffer[] = new byte[512];
      // Only this single read, of at most 512 bytes, is parsed as layout text, decoded with the
      // platform default encoding.
      int n = inputStr.read(buffer);
      param = new String(buffer, 0, n);
      buffer = null;
      inputStr = null;
      inputStream.close();
      inputStream = null;
      decodeSkinParam(param);
    }
    catch (IOException ef) {
    }
  }

  /**
   * The layout text is read first but decoded last, after all six images load, because
   * decodeSkinParam needs imageSeek's width and the layout must apply only to a complete image
   * set.
   */
  private void readSkin() {

    InputStream inputStream = null;
    FileConnection fileConnection = null;
    String param;
    byte buffer[];
    int n;
    FileSystemAccessor fsa;

    try {
      // A custom skin needs a .lps layout file plus six images whose names are skinName with bg,
      // ln, dgts, vlm, sk and hnt added. If any of them cannot be read or decoded, the built-in
      // skin 0 takes its place.
      fileConnection = (FileConnection)Connector.open("file://" + SKIN_PATH + skinName +
                                                      ".lps");
      inputStream = fileConnection.openInputStream();
      buffer = new byte[512];
      n = inputStream.read(buffer);
      param = new String(buffer, 0, n);
      buffer = null;
      inputStream.close();
      inputStream = null;
      fileConnection.close();
      fileConnection = null;

      fsa = new FileSystemAccessor(SKIN_PATH + skinName + "bg.png");
      buffer = fsa.read();
      fsa = null;
      // Each field is nulled before its replacement is decoded; if a step fails, the fallback in
      // the catch block reloads all the built-in images.
      imageBackground = null;
      imageBackground = Image.createImage(buffer, 0, buffer.length);
      buffer = null;

      fsa = new FileSystemAccessor(SKIN_PATH + skinName + "ln.png");
      buffer = fsa.read();
      fsa = null;
      imageLine = null;
      imageLine = Image.createImage(buffer, 0, buffer.length);
      buffer = null;

      fsa = new FileSystemAccessor(SKIN_PATH + skinName + "dgts.png");
      buffer = fsa.read();
      fsa = null;
      imageDigits = null;
      imageDigits = Image.createImage(buffer, 0, buffer.length);
      buffer = null;

      fsa = new FileSystemAccessor(SKIN_PATH + skinName + "vlm.png");
      buffer = fsa.read();
      fsa = null;
      imageVolume = null;
      imageVolume = Image.createImage(buffer, 0, buffer.length);
      buffer = null;

      fsa = new FileSystemAccessor(SKIN_PATH + skinName + "sk.png");
      buffer = fsa.read();
      fsa = null;
      imageSeek = null;
      imageSeek = Image.createImage(buffer, 0, buffer.length);
      buffer = null;

      fsa = new FileSystemAccessor(SKIN_PATH + skinName + "hnt.png");
      buffer = fsa.read();
      fsa = null;
      imageHint = null;
      imageHint = Image.createImage(buffer, 0, buffer.length);
      buffer = null;
      decodeSkinParam(param);
    }
    catch (Exception ef) {
      try {
        if (inputStream != null) inputStream.close();
        if (fileConnection != null) fileConnection.close();
      }
      catch (IOException e) {
      }
      // skinName is left unchanged, so quitPlayer still saves it, but the skin number becomes 0.
      skinNum = 0;
      createSkin();
    }
  }

  /**
   * Splits the text on newlines, trims each line and keeps key:value pairs split at the first
   * colon; lines without a colon are ignored. A later duplicate key replaces an earlier one.
   */
  private void decodeSkinParam(String param) {
    Hashtable table;
    String line;
    int p;

    table = new Hashtable();
    table.clear();
    while (!param.equals("")) {
      p = param.indexOf('\n');
      if (p != -1) {
        line = param.substring(0, p).trim();
        param = param.substring(p + 1);
      }
      else {
        line = param.trim();
        param = "";
      }
      p = line.indexOf(':');
      if (p != -1) {
        // The value is everything after the colon and is not trimmed, so "timex:10" parses but
        // "timex: 10" makes parseInt throw.
        table.put(line.substring(0, p), line.substring(p + 1));
      }
    }

    // Every key must be present and numeric. A missing key turns into "null", and the parse throws
    // NumberFormatException.
    offsetTimeX = Integer.parseInt("" + table.get("timex"));
    offsetTimeY = Integer.parseInt("" + table.get("timey"));
    offsetVolumeX = Integer.parseInt("" + table.get("volumex"));
    offsetVolumeY = Integer.parseInt("" + table.get("volumey"));
    offsetTickerX = Integer.parseInt("" + table.get("tickerx1"));
    offsetTickerY = Integer.parseInt("" + table.get("tickery1"));
    // Both corner pixels count: tickerx1 10 and tickerx2 165 give a width of 156.
    widthTicker = Integer.parseInt("" + table.get("tickerx2")) - offsetTickerX +
        1;
    heightTicker = Integer.parseInt("" + table.get("tickery2")) - offsetTickerY +
        1;
    offsetPlaylistX = Integer.parseInt("" + table.get("playlistx1"));
    offsetPlaylistY = Integer.parseInt("" + table.get("playlisty1"));
    widthPlaylist = Integer.parseInt("" + table.get("playlistx2")) -
        offsetPlaylistX + 1;
    heightPlaylist = Integer.parseInt("" + table.get("playlisty2")) -
        offsetPlaylistY + 1;
    // The offsets are negated here and subtracted in paintPlaylist. So offsetlinex -3 draws the
    // highlight 3 pixels left of the playlist and widens its clip by 6, while a positive value
    // insets it.
    offsetLineX = -Integer.parseInt("" + table.get("offsetlinex"));
    offsetLineY = -Integer.parseInt("" + table.get("offsetliney"));
    offsetSeekX = Integer.parseInt("" + table.get("seekx1"));
    offsetSeekY = Integer.parseInt("" + table.get("seeky1"));
    // The marker's own width is removed from the track so the marker stays inside it. With seekx1
    // 10, seekx2 109 and an 8-pixel image, widthSeek is 92, and at 100 percent the marker's left
    // edge is at 102.
    widthSeek = Integer.parseInt("" + table.get("seekx2")) - offsetSeekX + 1 -
        imageSeek.getWidth();
    heightSeek = Integer.parseInt("" + table.get("seeky2")) - offsetSeekY + 1;
    // Colors are parsed as decimal integers and used as 0xRRGGBB values by Graphics.setColor.
    playlisttextcolor = Integer.parseInt("" + table.get("playtextcolor"));
    tickertextcolor = Integer.parseInt("" + table.get("tickertextcolor"));
    hintcolor = Integer.parseInt("" + table.get("hintcolor"));
    // Uses integer division: a 100-pixel playlist with 18-pixel rows fits 5 rows.
    numVisible = heightPlaylist / heightW;
    table = null;
  }

  public void onTimer() {
    // Dims the backlight after 30 seconds without a key. Every call repaints, which also drives
    // the ticker scroll and the blinking in paint.
    if (System.currentTimeMillis() - flashTime > FLASH_TIME_OUT) {
      lightOff();
    }
    repaint();
  }

  public void onKeyPress(int keyCode) {
    // Every key relights the screen first. Key 0 stops playback and clears the ticker, and the
    // menu key with either sign or key 7 opens the options list.
    lightOn();
    if (keyCode == Canvas.KEY_NUM0) {
      tickerText = "";
      SoftPlayer.stop();
    }
    else if (getGameAction(keyCode) == FIRE) {
      play();
    }
    else if (keyCode == Canvas.KEY_NUM1) {
      SoftPlayer.pause();
    }
    else if (keyCode == Canvas.KEY_NUM3) {
      playfrompause();
    }
    else if (getGameAction(keyCode) == LEFT) {
      SoftPlayer.moveBack();
    }
    else if (getGameAction(keyCode) == RIGHT) {
      SoftPlayer.moveForward();
    }
    else if (getGameAction(keyCode) == DOWN) {
      nextSong(true);
    }
    else if (getGameAction(keyCode) == UP) {
      priorSong();
    }
    else if (keyCode == Canvas.KEY_NUM9) {
      SoftPlayer.turnMute();

    }
    else if (keyCode == E398_MENU_SOFT_KEY) {
      openProp();
    }
    else if ( -keyCode == E398_MENU_SOFT_KEY) {
      openProp();
    }
    else if (keyCode == Canvas.KEY_NUM7) {
      openProp();
    }
    else if (keyCode == E398_STAR_KEY) {
      SoftPlayer.volumeDown();

    }
    else if (keyCode == E398_HASH_KEY) {
      SoftPlayer.volumeUp();
    }

  }

  public void onKeyRepeated(int keyCode) {
    // Held keys repeat only volume and seek steps, so holding UP or DOWN does not skip several
    // tracks.
    lightOn();
    if (keyCode == E398_STAR_KEY) {
      SoftPlayer.volumeDown();

    }
    else if (keyCode == E398_HASH_KEY) {
      SoftPlayer.volumeUp();

    }
    else if (getGameAction(keyCode) == RIGHT) {
      SoftPlayer.moveForward();

    }
    else if (getGameAction(keyCode) == LEFT) {
      SoftPlayer.moveBack();

    }

  }

  public void onKeyLongPress(int keyCode) {
    // A long press on 0 saves settings and exits; a long press on the menu key or 7 toggles the
    // hint overlay and clock instead of opening the options.
    lightOn();
    if (keyCode == Canvas.KEY_NUM0) {
      quitPlayer();
    }
    else if (keyCode == E398_MENU_SOFT_KEY) {
      showMenu = !showMenu;
    }
    else if ( -keyCode == E398_MENU_SOFT_KEY) {
      showMenu = !showMenu;
    }
    else if (keyCode == Canvas.KEY_NUM7) {
      showMenu = !showMenu;

    }

  }

  public void playerUpdate(Player player, String event, Object eventData) {
    // At the end of a track or on a player error, advances with forse false so that shuffle
    // applies, then starts the new current file.
    if (event.equals(PlayerListener.END_OF_MEDIA) ||
        event.equals(PlayerListener.ERROR)) {
      nextSong(false);
      play();
    }
  }

  public void paint(Graphics g) {
    int time = -1;
    int volume = 100;
    Calendar calendar;

    // The background is drawn over black, followed by the ticker and playlist, then the digit and
    // volume displays whose values are chosen from state below.
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.drawImage(imageBackground, 0, 0, 0);
    paintTicker(g);
    paintPlaylist(g);
    switch (state) {
      case STATE_CATALOG_CREATING:
        // Odd counter values blank the digits and empty the volume bar, which makes them blink
        // while the catalog is built.
        if (getCounter() % 2 == 0) {
          time = -1;
          volume = 100;
        }
        else {
          time = Integer.MAX_VALUE;
          volume = 0;
        }
        break;
      case STATE_CATALOG_READY:
        if (SoftPlayer.getState() == Player.CLOSED) { //stopped
          // A closed player shows the catalog size, so 37 files shows as 0037.
          time = fileList.size();
          volume = 100;
        }
        else if (SoftPlayer.getState() == Player.STARTED) { //started
          time = SoftPlayer.getMediaTime();
          volume = SoftPlayer.getVolume();
          paintSeek(g);
        }
        else {
          // States other than closed and started blink the media time and volume on alternate
          // counter values.
          if (getCounter() % 2 == 0) {
            time = SoftPlayer.getMediaTime();
            volume = SoftPlayer.getVolume();
            paintSeek(g);
          }
          else {
            time = -1;
            volume = 0;
          }
        }
        break;
    }
    if (showMenu) {
      // The clock replaces any time chosen above, in HHMM form: 9:05 gives 905, which is drawn as
      // 0905.
      calendar = Calendar.getInstance();
      time = calendar.get(Calendar.HOUR_OF_DAY) * 100 +
          calendar.get(Calendar.MINUTE);
    }
    drawTime(g, time);
    drawVolume(g, volume);

    if (showMenu) {
      // A hintcolor rectangle offset 4 pixels right and down is drawn first, with the centered
      // hint image over it.
      g.setColor(hintcolor);
      g.fillRect( (getWidth() - imageHint.getWidth()) / 2 + 4,
                 (getHeight() - imageHint.getHeight()) / 2 + 4,
                 imageHint.getWidth(), imageHint.getHeight());
      g.drawImage(imageHint, (getWidth() - imageHint.getWidth()) / 2,
                  (getHeight() - imageHint.getHeight()) / 2,
                  0);
    }

  }

  /**
   * Text that fits, counting five trailing spaces, is drawn still at the left edge. Longer text is
   * drawn twice with five spaces between the copies and shifted left by tickerCounter. The counter
   * grows by widthW each repaint and returns to 0 once within one step of a full copy plus gap, so
   * the second copy takes the first one's place.
   */
  private void paintTicker(Graphics g) {
    int strw;

    g.setClip(offsetTickerX, offsetTickerY, widthTicker, heightTicker);
    g.setColor(tickertextcolor);
    g.setFont(defaultFont);
    strw = defaultFont.stringWidth(tickerText + "     ");
    if (!tickerText.equals(tickerTextSave) ||
        tickerCounter + widthW >= strw) {
      tickerCounter = 0;
    }
    if (strw <= widthTicker) {
      g.drawString(tickerText, offsetTickerX,
                   offsetTickerY + (heightTicker - heightW) / 2,
                   0);
    }
    else {
      g.drawString(tickerText + "     " + tickerText,
                   offsetTickerX - tickerCounter,
                   offsetTickerY + (heightTicker - heightW) / 2,
                   0);
    }
    g.setClip(0, 0, getWidth(), getHeight());
    tickerTextSave = tickerText;
    tickerCounter += widthW;
  }

  /**
   * Draws numVisible rows starting at firstVisible, heightW pixels apart, and only once the
   * catalog is ready. The current row first gets the line image, clipped to the playlist area
   * adjusted by the line offsets. Each row's text is clipped to the playlist width and the line
   * image's height.
   */
  private void paintPlaylist(Graphics g) {
    if (state != STATE_CATALOG_READY || fileList.size() <= 0) {
      return;
    }
    String s;
    int pos, yy;

    g.setColor(playlisttextcolor);
    yy = offsetPlaylistY;
    int min = Math.min(fileList.size(), firstVisible + numVisible);
    for (int i = firstVisible; i < min; i++) {
      if (i == currentFile) { //current
        g.setClip(offsetPlaylistX - offsetLineX, yy - offsetLineY,
                  widthPlaylist + offsetLineX * 2,
                  heightPlaylist + offsetLineY * 2); //under line
        g.drawImage(imageLine, offsetPlaylistX - offsetLineX, yy - offsetLineY,
                    0);
      }
      g.setClip(offsetPlaylistX, yy, widthPlaylist, imageLine.getHeight()); //on playlist
      // Names lose their folder and last extension, so "/a/mobile/audio/song.mp3" shows as "song".
      s = "" + fileList.elementAt(i);
      pos = s.lastIndexOf('/');
      s = s.substring(pos + 1);
      pos = s.lastIndexOf('.');
      if (pos != -1) {
        s = s.substring(0, pos);
      }
      g.drawString(s, offsetPlaylistX, yy, 0);
      yy = yy + heightW;
    }
    g.setClip(0, 0, getWidth(), getHeight());
  }

  private void paintSeek(Graphics g) {
    int offset;

    // A SoftPlayer.getPercent() value of 50 with widthSeek 92 places the marker 46 pixels right of
    // seekx1.
    offset = widthSeek * SoftPlayer.getPercent() / 100;
    g.drawImage(imageSeek,
                offsetSeekX + offset,
                offsetSeekY,
                0);
  }

  /**
   * Runs on the background thread. An exception in any folder stops the scan of the folders after
   * it but keeps the files already found. The state becomes ready only after fileList is filled,
   * and paintPlaylist reads the list only in that state.
   */
  private void createList() {
    String path;

    state = STATE_CATALOG_CREATING;
    firstVisible = 0;
    currentFile = 0;
    fileList.removeAllElements();
    try {
      for (int i = 0; i < folderList.size(); i++) {
        path = "" + folderList.getString(i);
        enumPath(path);
      }
    }
    catch (Exception ef) {
    }
    if (fileList.size() == 0) {
      tickerText = "Каталог пуст";
    }
    else {
      tickerText = "";
    }
    state = STATE_CATALOG_READY;
    lightOn();
  }

  /**
   * Lists one folder without descending into subfolders. It keeps each listed string as returned
   * when it ends, in any letter case, with a dot and one of the masks, so mask mp3 accepts A.MP3.
   * A name that matches two masks is added twice.
   */
  private void enumPath(String path) {
    FileSystemAccessor fsa;
    String[] strings;

    fsa = new FileSystemAccessor(path);
    strings = fsa.list();
    fsa = null;
    if (strings != null) {
      String subpath;
      for (int i = 0; i < strings.length; i++) {
        subpath = strings[i];
        fsa = new FileSystemAccessor(subpath);
        fsa.isDirectory();
        String ext = "";
        for (int k = 0; k < maskList.size(); k++) {
          ext = "." + maskList.getString(k);
          if (subpath.toUpperCase().endsWith(ext.toUpperCase())) {
            fileList.addElement(subpath);
          }
        }
        fsa = null;
      }
    }
  }

  private void play() {
    // Does nothing when the catalog is empty. The mode flag chooses between the file and stream
    // players for the current path, and the ticker shows the name SoftPlayer reports.
    if (fileList.size() <= 0) {
      return;
    }
    if (!lightplayer.useStream) {
      SoftPlayer.createPlayer("" + fileList.elementAt(currentFile));
    }
    else {
      SoftPlayer.createStreamPlayer("" + fileList.elementAt(currentFile));
    }
    tickerText = SoftPlayer.getName();
  }

  private void playfrompause() {
    // A closed player, either after key 0 or before any start, is replaced by a new one for the
    // current file; any other state resumes.
    if (SoftPlayer.getState() == Player.CLOSED) {
      play();
    }
    else {
      SoftPlayer.play();
    }
  }

  private void nextSong(boolean forse) {
    // forse true, passed by the DOWN key, always steps in order even with shuffle on. A shuffled
    // pick is clamped to the last index and placed in the top row.
    if (fileList.size() <= 0) {
      return;
    }
    if (shuffle && !forse) {
      getRandomNum();
      if (currentFile >= fileList.size()) {
        currentFile = fileList.size() - 1;
      }
      firstVisible = currentFile;
    }
    else {
      // Stepping in order wraps from the last entry to 0. Otherwise the window scrolls one row
      // once currentFile passes its bottom: with firstVisible 0 and numVisible 5, moving to 5 sets
      // firstVisible to 1.
      currentFile++;
      if (currentFile > fileList.size() - 1) {
        currentFile = 0;
        firstVisible = currentFile;
      }
      else if (currentFile > firstVisible + numVisible - 1) {
        firstVisible++;
      }
    }
  }

  private void priorSong() {
    // Stepping back from 0 wraps to the last entry and makes it the top row; otherwise the window
    // scrolls up one row when currentFile moves above it.
    if (fileList.size() <= 0) {
      return;
    }
    currentFile--;
    if (currentFile < 0) {
      currentFile = fileList.size() - 1;
      firstVisible = currentFile;
    }
    else if (currentFile < firstVisible) {
      firstVisible--;
    }
  }

  private void openProp() {
    // The entry order sets the indices that commandAction switches on: 0 remove, 1 mark or move, 2
    // playlists, 3 folders, 4 skins, 5 shuffle, 6 types, 7 player mode, 8 about. Adding or
    // reordering an entry needs the same change there.
    propList = new List("Свойства", List.IMPLICIT);
    propList.append("Удалить", null);
    if (selectFile) {
      propList.append("Выделить", null);
    }
    else {
      propList.append("Вставить", null);
    }
    propList.append("Список", null);
    propList.append("Папки", null);
    propList.append("Оболочка", null);
    if (!shuffle) {
      propList.append("Shuffle: выкл.", null);
    }
    else {
      propList.append("Shuffle: вкл.", null);
    }
    propList.append("Типы", null);
    if (!lightplayer.useStream) {
      propList.append("Player mode: file", null);
    }
    else {
      propList.append("Player mode: stream", null);
    }
    propList.append("О программе...", null);
    propList.addCommand(commandExit);
    propList.addCommand(commandOK);
    propList.setCommandListener(this);
    propList.setSelectCommand(commandOK);
    lightplayer.display.setCurrent(propList);
  }

  private void closeProp() {
    // Drops the temporary lists but keeps folderList and maskList, which hold their edits until
    // their close commands save them.
    skinList = null;
    playList = null;
    propList = null;
    lightplayer.display.setCurrent(this);
  }

  public void commandAction(Command command, Displayable displayable) {
    String[] strings;
    String name, filename;
    int pos;

    // Each list has its own command objects, so the command's identity alone tells which screen
    // the action came from.
    if (command == commandExit) {
      closeProp();

    }
    else if (command == commandOK) {
      switch (propList.getSelectedIndex()) {
        case 0:
          if (fileList.size() > 0) {
            // Removing the only entry leaves currentFile at -1; play, nextSong and priorSong check
            // the size before using it.
            fileList.removeElementAt(currentFile);
            if (currentFile >= fileList.size()) {
              currentFile = fileList.size() - 1;
              firstVisible = currentFile;
            }
          }
          closeProp();
          break;
        case 7: //Player mode
          lightplayer.useStream = !lightplayer.useStream;
          closeProp();
          break;
        case 1:
          if (fileList.size() > 0) {
            // Moving takes two visits: mark A at index 0 in A, B, C, D, then choose index 2, and
            // the removal and insert give B, C, A, D.
            if (selectFile) {
              selectIndex = currentFile;
            }
            else {
              filename = "" + fileList.elementAt(selectIndex);
              fileList.removeElementAt(selectIndex);
              fileList.insertElementAt(filename, currentFile);
            }
            selectFile = !selectFile;
          }
          closeProp();
          break;
        case 2:
          playList = new List("Список", List.IMPLICIT);
          // Lists every IniFile record except the three settings records and offers only those
          // holding more than one string, so a playlist saved with a single file is not shown.
          strings = IniFile.list();
          if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
              name = strings[i];
              if (!name.equals("folders") && !name.equals("properties") &&
                  !name.equals("masks")) {
                IniFile iniFile = new IniFile(name);
                String storedFiles[] = iniFile.readStrings();
                iniFile = null;
                if (storedFiles != null && storedFiles.length > 1) {
                  playList.append(name, null);
                }
                iniFile = null;
                storedFiles = null;
              }
            }
          }
          playList.addCommand(commandExitPlayList);
          playList.addCommand(commandLoadPlayList);
          playList.addCommand(commandSavePlayList);
          playList.addCommand(commandDelPlayList);
          playList.setCommandListener(this);
          playList.setSelectCommand(commandLoadPlayList);
          lightplayer.display.setCurrent(playList);
          break;
        case 3:
          lightplayer.display.setCurrent(folderList);
          break;
        case 4: //Оболочка
          skinList = new List("Оболочка", List.IMPLICIT);
          skinList.addCommand(commandExitSkinList);
          skinList.addCommand(commandSelectSkin);
          skinList.setCommandListener(this);
          skinList.setSelectCommand(commandSelectSkin);
          // The two built-in entries take indices 0 and 1, so a custom skin's index is 2 or
          // higher, which matches the branch in createSkin.
          skinList.append("Standard", null); //176
          skinList.append("Standard", null); //128
          FileSystemAccessor fsa = new FileSystemAccessor(SKIN_PATH);
          strings = fsa.list();
          fsa = null;
          for (int i = 0; strings != null && i < strings.length; i++) {
            if (strings[i].toUpperCase().endsWith(".LPS")) {
              // A custom skin's name is its .lps file name without folder or extension.
              filename = strings[i].substring(strings[i].lastIndexOf('/') + 1);
              pos = filename.lastIndexOf('.');
              filename = filename.substring(0, pos);
              skinList.append(filename, null);
            }
          }
          lightplayer.display.setCurrent(skinList);
          break;
        case 5:
          shuffle = !shuffle;
          closeProp();
          break;
        case 6:
          lightplayer.display.setCurrent(maskList);
          break;
        case 8:
          LightPlayer.showAbout(lightplayer.display, propList, true);
          break;
      }
    }
    else if (command == commandExitListFolder) {
      // Folders are written back in list order; the catalog is not rebuilt here.
      IniFile iniFile = new IniFile("folders");
      strings = new String[folderList.size()];
      for (int i = 0; i < folderList.size(); i++) {
        strings[i] = "" + folderList.getString(i);
      }
      iniFile.writeStrings(strings);
      iniFile = null;
      lightplayer.display.setCurrent(propList);
    }
    else if (command == commandDelFolder) {
      int p = folderList.getSelectedIndex();
      if (p != -1) {
        folderList.delete(p);
      }
    }
    else if (command == commandAddFolder) {
      // The ids 1, 2 and 3 given to MessageBox select the branch in MessageBoxCallbackProc.
      new MessageBox(1,
                     lightplayer.display, this,
                     "Новая папка", "/x/mobile/audio/",
          MessageBox.MB_OKCANCEL, true);
    }
    else if (command == commandExitPlayList) {
      closeProp();

    }
    else if (command == commandSavePlayList) {
      new MessageBox(2,
                     lightplayer.display,
                     this, "Имя списка", "",
          MessageBox.MB_OKCANCEL, true);
    }
    else if (command == commandLoadPlayList) {
      int p = playList.getSelectedIndex();
      if (p != -1) {
        // Replaces the catalog with the stored paths in their stored order and restarts at the
        // first entry.
        firstVisible = 0;
        currentFile = 0;
        fileList.removeAllElements();
        name = playList.getString(p);
        IniFile iniFile = new IniFile(name);
        strings = iniFile.readStrings();
        iniFile = null;
        for (int i = 0; i < strings.length; i++) {
          fileList.addElement(strings[i]);
        }
      }
      closeProp();

    }
    else if (command == commandDelPlayList) {
      int p = playList.getSelectedIndex();
      if (p != -1) {
        name = playList.getString(p);
        IniFile.delete(name);
        playList.delete(p);
      }
    }
    else if (command == commandExitSkinList) {
      closeProp();

    }
    else if (command == commandSelectSkin) {
      int p = skinList.getSelectedIndex();
      if (p != -1) {
        // The current row moves to the top, because the new layout can fit a different number of
        // rows.
        firstVisible = currentFile;
        // The list index becomes skinNum, and for custom skins the entry text names the files
        // readSkin opens.
        skinNum = p;
        skinName = "" + skinList.getString(p);
        createSkin();
        closeProp();
      }
    }
    else if (command == commandExitMask) {
      // Masks are saved in list order; like folders, they affect only the next scan.
      IniFile iniFile = new IniFile("masks");
      strings = new String[maskList.size()];
      for (int i = 0; i < maskList.size(); i++) {
        strings[i] = "" + maskList.getString(i);
      }
      iniFile.writeStrings(strings);
      iniFile = null;
      lightplayer.display.setCurrent(propList);
    }
    else if (command == commandAddMask) {
      new MessageBox(3,
                     lightplayer.display,
                     this, "Новый тип", "",
                     MessageBox.MB_OKCANCEL, true);
    }
    else if (command == commandDelMask) {
      int p = maskList.getSelectedIndex();
      if (p != -1) {
        maskList.delete(p);
      }
    }
  }

  /**
   * The messageType values match the ids given to MessageBox in commandAction. MessageBox.IDOK
   * confirms the input, and any other value discards it.
   */
  public void MessageBoxCallbackProc(int messageType, int command, String input) {
    switch (messageType) {
      case 1: //new folder
        if (command == MessageBox.IDOK) {
          // The typed folder is appended as entered and saved when the folder list closes.
          folderList.append(input, null);
        }
        break;
      case 2: //playlist name
        if (command == MessageBox.IDOK) {
          // Saves the catalog in its current order under the typed name, one string per path,
          // which commandLoadPlayList later reads back.
          IniFile iniFile = new IniFile(input);
          String strings[] = new String[fileList.size()];
          for (int i = 0; i < fileList.size(); i++) {
            strings[i] = "" + fileList.elementAt(i);
          }
          iniFile.writeStrings(strings);
          iniFile = null;
        }
        break;
      case 3: //new file type
        if (command == MessageBox.IDOK) {
          // The typed extension is added without a leading dot, because enumPath adds the dot
          // itself.
          maskList.append(input, null);
        }
        break;
    }
  }
}
