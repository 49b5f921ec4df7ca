/*
 * Mirrors a 25 by 80 text screen served over HTTP, and sends keystrokes and button commands back
 * to the same host. The applet is its own Runnable, and start() runs it on two threads. The screen
 * thread polls ScreenUpdate about every 50 ms to refill readCharsBuffer and calls repaint when
 * cell data changed, or after six quiet polls. update() then draws paint's output into an
 * off-screen image. The key and button listeners only append to screenInputBuffer or raise flags
 * on the AWT thread, and the input thread drains them through ScreenInput. init() must run before
 * start(), and stop() ends both loops by clearing the thread fields.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URLConnection;

import netscape.javascript.JSObject;

public class nwscreen extends java.applet.Applet 
                      implements KeyListener, ActionListener, Runnable {
    /**
     * Cursor states; UpdateCursor moves cursorState between CURSOR_OFF and CURSOR_ON, and each
     * toggle draws or erases the underscore.
     */
    final int CURSOR_OFF = 0;
    final int CURSOR_DRAWN = 1;
    final int CURSOR_ON = 2;
    final int CURSOR_REMOVED = 3;

    int cursorState = CURSOR_OFF;
    /**
     * Pixel position where the underscore was last drawn, kept so the next toggle can overdraw it
     * in black at the same spot.
     */
    int lastCursorY;
    int lastCursorX;

    /**
     * Read index into readCharsBuffer, reset to 0 by paint and advanced by ReadScreenDataItem and
     * by the cell loop.
     */
    int screenDataOffset;
    /**
     * Index in readCharsBuffer where cell data began on the last paint; ScreenUpdate ignores
     * changes before it. It is 0 until the first paint, so before then any differing character
     * counts.
     */
    int screenCharsOffset;

    /**
     * Height of the button row, measured on the first paint; every cell and the cursor are shifted
     * down by it.
     */
    int buttonRowHeight;

    int scrRows = 25;
    int scrCols = 80;

    /**
     * Font metrics seen by update(), compared with fontWidth to decide when the off-screen image
     * must be rebuilt.
     */
    int offScreenFontWidth = 0;
    int offScreenFontHeight = 0;
    /**
     * Cell size in pixels, measured from the drawing font on the first paint; 0 means not yet
     * measured.
     */
    int fontWidth = 0;
    int fontHeight = 0;
    /**
     * Neighbouring font sizes offered by the Font +/- buttons; 0 means none, and the matching
     * button is not created.
     */
    int fontSmaller;
    int fontSize = 12;
    int fontLarger;
 

    /**
     * Second number in each reply header; paint treats 0 as the server having gone away.
     */
    int timeSignature;

    /**
     * Handle of the screen now drawn; 0 until the first paint, and a change forces a full redraw.
     */
    int screenHandle = 0;

    int buttonRowWidth = 0;

    /**
     * Both threads run this object's run(); each loop continues only while its field still names
     * the running thread.
     */
    java.lang.Thread screenThread;
    java.lang.Thread inputThread;

    String screenHandleString;
    String serverNameString;

    /**
     * screenInputURL is polled for screen data; screenOutputURL is rebuilt for each command that
     * ScreenInput sends.
     */
    java.net.URL screenInputURL;
    java.net.URL screenOutputURL;
    java.io.InputStream screenOutputStream;
    
    /**
     * Request paths built in init from the screen parameter, one per command plus the input
     * prefix.
     */
    String screenHandlerInputMethod;
    String screenHandlerOutputMethod;
    String scrListHandlerMethod;
    String prevScreenHandlerMethod;
    String nextScreenHandlerMethod;
    String titleBarHandlerMethod;
    String emergencyHandlerMethod;
    String fontPlusHandlerMethod;
    String fontMinusHandlerMethod;

    java.awt.Button prevButton;
    java.awt.Button nextButton;
    java.awt.Button scrListButton;
    java.awt.Button titleButton;
    java.awt.Button emergencyButton;
    java.awt.Button fontPlusButton;
    java.awt.Button fontMinusButton;

    /**
     * Last painted state, four slots per cell (cell i at i*4): data type, attribute and character
     * in the first three. paint compares new cells against it to redraw only what changed.
     */
    char screenBuffer[];
    /**
     * Raw text of the latest poll reply. Each reply overwrites it from index 0, and it is not
     * cleared between polls.
     */
    char readCharsBuffer[];
    /**
     * Holds the underscore glyph drawn as the cursor.
     */
    char cursorBuffer[];
    /**
     * One-character scratch array for drawChars, reused by every NWCharDraw call.
     */
    char uChar[];

    /**
     * Percent-encoded keystrokes waiting to be sent; the key listeners append, and ScreenInput
     * empties it once the request URL is built.
     */
    StringBuffer screenInputBuffer;

    Font screenFont;
    java.awt.FlowLayout screenLayout;

    /**
     * Set after the first full reply is read; paint draws nothing until then.
     */
    boolean screenInputReceived = false;
    /**
     * Asks the next paint to call requestFocus; set by Tab and when the screen thread starts.
     */
    boolean getFocusFlag = false;
    /**
     * True only for repaints asked for by run(). paint clears it, so any other paint redraws every
     * cell.
     */
    boolean updatePaintEvent = false;

    /**
     * Command requests raised by the buttons on the AWT thread and cleared by ScreenInput, one per
     * pass.
     */
    boolean scrListFlag = false;
    boolean prevScreenFlag = false;
    boolean nextScreenFlag = false;
    boolean titleBarFlag = false;
    boolean emergencyFlag = false;
    boolean fontPlusFlag = false;
    boolean fontMinusFlag = false;

    /**
     * Pre-rendered pattern images keyed by ImageCacheCreateKey strings.
     */
    java.util.Hashtable imageCacheImages;

    /**
     * Used only as an image factory for drawTilePattern; it is added to the applet so createImage
     * can work.
     */
    java.awt.Canvas imageCanvas;

    /**
     * Page window object used to run script: resizing the window and changing its location.
     */
    JSObject window;
    JSObject document;

    java.util.Locale appletLocale;

    /**
     * Off-screen image and its Graphics; update() paints here and then copies the result to the
     * screen.
     */
    Image offScreenImage;
    java.awt.Graphics offScreenGraphics;

    /**
     * Image kinds that form the last part of a cache key.
     */
    final static int TILE_IMAGE = 1;
    final static int BLOCK_IMAGE = 2;
    final static int UP_ARROW_IMAGE = 3;
    final static int DWN_ARROW_IMAGE = 4;
    final static int LEFT_ARROW_IMAGE = 5;
    final static int RIGHT_ARROW_IMAGE = 6;
    final static int BRICK_TILE_IMAGE = 7;       

    /**
     * Joins the five values with spaces, colours by their hashCode. For example width 7, height 15
     * and TILE_IMAGE give "7 15 <bg> <fg> 1". Colours with equal hash codes share an entry.
     */
    String ImageCacheCreateKey(  int fontWidth,
                                 int fontHeight,
                                 Color backgroundColor,
                                 Color foregroundColor,
                                 int imageType) {

                return new String (
                                String.valueOf(fontWidth) + " " + 
                                String.valueOf(fontHeight) + " " + 
                                String.valueOf(backgroundColor.hashCode()) + " " +
                                String.valueOf(foregroundColor.hashCode()) + " " +
                                String.valueOf(imageType) );
    }

    public Image ImageCacheGetImage( int fontWidth,
                                    int fontHeight,
                                    Color backgroundColor,
                                    Color foregroundColor,
                                    int imageType) {

        String key = ImageCacheCreateKey(fontWidth,
                                        fontHeight,
                                        backgroundColor,
                                        foregroundColor,
                                        imageType);
        // Yields null when no image has been stored under this key.
        Image i = (Image)imageCacheImages.get(key);
        key = null;

        return i;
    }

    public void ImageCachePutImage(  Image i,
                                    int fontWidth,
                                    int fontHeight,
                                    Color backgroundColor,
                                    Color foregroundColor,
                                    int imageType) {

        String key = ImageCacheCreateKey(fontWidth,
                                        fontHeight,
                                        backgroundColor,
                                        foregroundColor,
                                        imageType);
        // A later put with the same key replaces the earlier image.
        imageCacheImages.put(key,i);
        i = null;

    }
       

    /**
     * Background colour from the high nibble of the attribute. For example 0x1F gives (0x1F &
     * 0xF0) >> 4 = 1, which is blue. Values 6 and 8 to 15 fall to light gray.
     */
    private Color NWBackColorMap(char attributeByte){

        switch( ( attributeByte & 0xF0) >> 4) {
            case 0: 
                    return Color.black;
            case 1: 
                    return Color.blue;
            case 2: 
                    return Color.green;
            case 3: 
                    return Color.cyan;
            case 4: 
                    return Color.red;
            case 5: 
                    return Color.magenta;
            case 7: 
                    return Color.lightGray;
            default: 
                    return Color.lightGray;
        }

    }

    /**
     * Draws one cell with its top at y + 3. paint passes the row top minus 3, so the text baseline
     * at y + fontHeight sits near the cell bottom. Only data type 0x10 gets graphic glyphs; every
     * other type draws ch as a plain character in the current colour.
     */
    public void NWCharDraw(Graphics g,char dataType,char attribute,char ch,int x,int y) {
        uChar[0] = ch;

        if (dataType != 0x10) {
            g.drawChars(uChar,0,1,x,y + fontHeight);
            return;
        }

        // Mapped codes are drawn as line art scaled to fontWidth and fontHeight. Corner helpers
        // take the cell centre, while T-bar, wedge and transition helpers take the cell's
        // top-left.
        switch (ch) {
            // Code 0 is shown as a space and falls through to drawChars below.
            case 0x00:
                uChar[0] = ' ';
                break;            
            case 0x10:            
                drawRightWedge(g,x,y);
                return;
            case 0x11:
                drawLeftWedge(g,x,y);
                return;
            case 0x1E:
                drawUpWedge(g,x,y);
                return;
            case 0x1F:
                drawDownWedge(g,x,y);
                return;
            case 0xB0:
                // Both tile codes draw from y + 2 and take the cell's background colour from the
                // attribute, using the colour already set on g as foreground.
                drawTilePattern(g,x,y + 2,NWBackColorMap(attribute),g.getColor());
                return;
            case 0xB2:
                drawFullTile(g,x,y + 2,NWBackColorMap(attribute),g.getColor());
                return;
            case 0xB3:
                // A straight line through the cell's horizontal centre, covering the full cell
                // height.
                drawVertLine(g,x + fontWidth/2,y,fontHeight);
                return;
            case 0xB4:
                drawRightTBar(g,x,y);
                return;
            case 0xB7:
                drawDoubleToSingleUpperRightCorner(g,x,y);
                return;
            case 0xB9:
                drawDBLRightTBar(g,x,y);
                return;          
            case 0xBA:
                drawDBLVertLine(g,x + fontWidth/2,y,fontHeight);
                return; 
            case 0xBB:
                drawDBLUpperRightCorner(g,x + fontWidth/2,y + fontHeight/2);
                return;
            case 0xBC:
                drawDBLLowerRightCorner(g,x + fontWidth/2,y + fontHeight/2);
                return;
            case 0xBF:
                drawUpperRightCorner(g,x + fontWidth/2,y + fontHeight/2);
                return;
            case 0xC0:
                drawLowerLeftCorner(g,x + fontWidth/2,y + fontHeight/2);
                return;
            case 0xC3:
                drawLeftTBar(g,x,y);
                return;
            case 0xC4:
                drawHorzLine(g,x,y + fontHeight/2,fontWidth);
                return;
            case 0xC7:
                drawDoubleToSingleLeftTBar(g,x,y);
                return;
            case 0xC8:
                drawDBLLowerLeftCorner(g,x + fontWidth/2,y + fontHeight/2);
                return;
            case 0xC9:
                drawDBLUpperLeftCorner(g,x + fontWidth/2,y + fontHeight/2);
                return;
            case 0xCA:
                drawDBLUpTBar(g,x,y);
                return;
            case 0xCC:
                drawDBLLeftTBar(g,x,y);
                return;
            case 0xCD:
                drawDBLHorzLine(g,x,y + fontHeight/2,fontWidth);
                return;
            case 0xD2:
                drawSingleToDoubleDownTBar(g,x,y);
                return;
            case 0xD6:                
                drawDoubleToSingleUpperLeftCorner(g,x,y);
                return;
            case 0xD9:
                drawLowerRightCorner(g,x + fontWidth/2,y + fontHeight/2);
                return;
            case 0xDA:
                drawUpperLeftCorner(g,x + fontWidth/2,y + fontHeight/2);
                return;
            case 0xDB:                                                
                // Fills the whole cell in the current colour, from the same y + 2 top as the
                // tiles.
                drawBlock(g,x,y + 2);
                return;
        }
        
        // Reached by code 0 and by any 0x10 code that is not listed above.
        g.drawChars(uChar,0,1,x,y + fontHeight);
    }

    /**
     * Foreground colour from the low nibble of the attribute. For example 0x1F gives 15, which is
     * white. Value 6 falls to the default light gray.
     */
    private Color NWForeColorMap(char ch) {
        switch ( ch & 0x0F) {
            case 0: 
                return Color.black;
            case 1: 
                return Color.blue;
            case 2: 
                return Color.green;
            case 3: 
                return Color.cyan;
            case 4: 
                return Color.red;
            case 5: 
                return Color.magenta;
            case 7: 
                return Color.lightGray;
            case 8: 
                return Color.gray;
            case 9: 
                return Color.blue.brighter();
            case 10: 
                return Color.green.brighter();
            case 11: 
                return Color.cyan.brighter();
            case 12: 
                return Color.red.brighter();
            case 13: 
                return Color.magenta.brighter();
            case 14: 
                return Color.yellow;
            case 15: 
                return Color.white;
            default: 
                return Color.lightGray;
        }
    } 
    
    public int ReadScreenDataItem() {
        String s;
        int i;
        // Parses one slash-terminated decimal number starting at screenDataOffset and leaves the
        // offset just past the slash. For "12/345/" at offset 0, the scan stops at index 2 and the
        // offset becomes 3, so the count is 3 - 0 - 1 = 2 and "12" gives 12. Text that is not a
        // number makes Integer.parseInt throw NumberFormatException up to paint.
        int begin_offset = screenDataOffset;
        int end_offset;
        
        /************************        
        String(char[] data, int offset, int count)
        Allocates a new String that contains characters from a subarray
        of the character array argument. The offset argument is the 
        index of the first character of the subarray and the count 
        argument specifies the length of the subarray.
        *******************************/

        while ( readCharsBuffer[screenDataOffset] != '/') { 
            screenDataOffset++;
        }
        screenDataOffset++;
        end_offset = screenDataOffset;
        
        s = new String(readCharsBuffer,begin_offset,(end_offset-begin_offset-1));                
        i = Integer.parseInt(s);        
        s = null;

        return (i);
    }

    /**
     * Called by the input thread about every 50 ms, and sends at most one command per call.
     * Priority runs screen list, next, previous, title bar, emergency, Font +, Font -, then typed
     * keys. A button press is therefore sent before pending keys, which wait for a later pass.
     */
    public void ScreenInput( ) {

        if (screenInputBuffer.length() > 0 ||
            nextScreenFlag ||
            prevScreenFlag ||
            scrListFlag ||
            titleBarFlag ||
            emergencyFlag ||
            fontPlusFlag ||
            fontMinusFlag ) {
            if (scrListFlag) {
                try {
                    screenOutputURL = new java.net.URL(  getCodeBase().getProtocol(),
                                                        getCodeBase().getHost(),
                                                        getCodeBase().getPort(),
                                                        scrListHandlerMethod);
                }
                catch (java.net.MalformedURLException e) {
                    System.out.println("Bad URL:" + screenOutputURL.toString());
                }
                scrListFlag = false;
            }
            else if (nextScreenFlag) {
                try {
                    screenOutputURL = new java.net.URL(  getCodeBase().getProtocol(),
                                                    getCodeBase().getHost(),
                                                    getCodeBase().getPort(),
                                                    nextScreenHandlerMethod);
                }
                catch (java.net.MalformedURLException e) {                                  
                     System.out.println("Bad URL:" + screenOutputURL.toString());
                }
                nextScreenFlag = false;
            }
            else if (prevScreenFlag) {
                try {
                    screenOutputURL = new java.net.URL(  getCodeBase().getProtocol(),
                                                        getCodeBase().getHost(),
                                                        getCodeBase().getPort(),
                                                        prevScreenHandlerMethod);
                }
                catch (java.net.MalformedURLException e) {
                    System.out.println("Bad URL:" + screenOutputURL.toString());
                }
                prevScreenFlag = false;
            }
            else if (titleBarFlag) {
                try {
                    screenOutputURL = new java.net.URL(  getCodeBase().getProtocol(),
                                                        getCodeBase().getHost(),
                                                        getCodeBase().getPort(),
                                                        titleBarHandlerMethod);
                }
                catch (java.net.MalformedURLException e) {
                    System.out.println("Bad URL:" + screenOutputURL.toString());
                }
                titleBarFlag = false;
            }
            else if (emergencyFlag) {
                try {
                    screenOutputURL = new java.net.URL(  getCodeBase().getProtocol(),
                                                        getCodeBase().getHost(),
                                                        getCodeBase().getPort(),
                                                        emergencyHandlerMethod);
                }
                catch (java.net.MalformedURLException e) {
                    System.out.println("Bad URL:" + screenOutputURL.toString());
                }       
                emergencyFlag = false;
            }
            else if (fontPlusFlag ) {
                // Font changes go through the browser: the page is sent to a path ending in the
                // new size, and no request is made here.
                String s = new String("window.location = '/ServerScreens/NWSCRAPP/0/FONT/" + fontLarger + "';");
                window.eval(s);
                s = null;
                fontPlusFlag = false;
                
                // Reset all the input stuff
                screenOutputStream = null;
                screenOutputURL = null;
                // Returns before the shared request code below, which would otherwise try to open
                // the null screenOutputURL.
                return;
            }
            else if (fontMinusFlag) {
                String s = new String("window.location = '/ServerScreens/NWSCRAPP/0/FONT/" + fontSmaller + "';");
                window.eval(s);
                s = null;
                fontMinusFlag = false;
                
                // Reset all the input stuff
                screenOutputStream = null;
                screenOutputURL = null;
                return;
            }
            else {
                // Typed keys travel in the path itself: the input prefix followed by the
                // percent-escapes gathered in screenInputBuffer.
                try {
                    screenOutputURL = new java.net.URL(  getCodeBase().getProtocol(),
                                            getCodeBase().getHost(),
                                            getCodeBase().getPort(),
                                            screenHandlerOutputMethod + screenInputBuffer.toString());
                    // The buffer is emptied only after the URL is built, and the keys are not kept
                    // for a retry if the request fails.
                    screenInputBuffer.setLength(0);
                }
                catch (java.net.MalformedURLException e) { 
                    System.out.println("Bad URL:" + screenOutputURL.toString());
                }
            }

            try {
                // Opening the stream sends the request, which is all the server needs. The reply
                // body is never read.
                screenOutputStream = screenOutputURL.openStream();
            }
            catch (java.io.IOException e) {
                // On a failed request the command is dropped; its flag or buffer was already
                // cleared above.
                return;
            }

            if (screenOutputStream != null) {

                try { 
                    screenOutputStream.close(); 
                }
                catch (java.io.IOException e) {
                    System.out.println("Error closing screen output stream.");
                }                                
                screenOutputStream = null;
            }
            screenOutputURL = null;
        }
    }

    /**
     * Synchronized with paint so a poll cannot rewrite readCharsBuffer during a paint. It opens a
     * new connection each time and reads the whole reply character by character from index 0. It
     * returns true if any character at or after screenCharsOffset differs from the previous reply,
     * so header-only changes do not count.
     */
    public synchronized boolean ScreenUpdate() {
        int c;
        int i;
        java.io.InputStream in = null;
        boolean displayPendingFlag = false;
         
        if (screenInputURL != null) {
            URLConnection urlC;            
            try {
                 urlC = screenInputURL.openConnection();
            }
            catch (java.io.IOException e) {
                System.out.println("Error opening URL connection. " + screenInputURL.toString());
                return displayPendingFlag;
            }
            
            if (urlC != null) {
                // Turning caches off makes each poll fetch a fresh reply instead of a stored copy.
                urlC.setUseCaches(false);
                try {                    
                    in = (java.io.InputStream)urlC.getContent();
                    java.io.BufferedInputStream bufIn = new java.io.BufferedInputStream(in);
                    java.io.Reader reader = new java.io.InputStreamReader(bufIn);

                    // Write index; each reply starts again at 0, and bytes are decoded with the
                    // platform default charset.
                    i = 0;

                    while ( (c = reader.read()) != -1 ) {                        
                        // The comparison happens before the overwrite, so it sees the character
                        // from the earlier reply at the same index.
                        if ( c != readCharsBuffer[i] && i >= screenCharsOffset) {
                            displayPendingFlag = true;
                        }
                        readCharsBuffer[i++] = (char)c;
                    }
                    // Set only when the read loop finishes; an IOException below skips it and is
                    // ignored, and the method returns whatever change flag has built up.
                    screenInputReceived = true;
                    bufIn = null;
                    in = null;
                    reader.close();
                    reader = null;
                }
                catch ( java.io.IOException e) {
                }                
            }
        }
        in = null;
        return displayPendingFlag;
    }

    /**
     * Erases or toggles the underscore. y is a 1-based row, so y * fontHeight is the row's bottom
     * edge. For x = 10, y = 5, fontWidth 7, fontHeight 15 and buttonRowHeight 23, the position is
     * (71, 96) and the glyph is drawn at baseline 95.
     */
    public void UpdateCursor(Graphics g,boolean draw,int y,int x){
        // The erase path handles only a cursor that is on. With draw false and the cursor off,
        // control falls to the toggle below, which draws the cursor at (y, x) and leaves it on.
        if (draw == false && cursorState == CURSOR_ON) {
            g.setColor(Color.black);
            g.drawChars(cursorBuffer,0,1,lastCursorX,lastCursorY);
            cursorState = CURSOR_OFF;
            return;
        }
        
        // No cursor is drawn or toggled in column 0.
        if (x == 0) return;
        switch (cursorState) {
            case CURSOR_OFF:
                lastCursorX = 1 + x * fontWidth;
                lastCursorY = (y * fontHeight) - 2 + buttonRowHeight;
                g.setColor(Color.white);
                g.drawChars(cursorBuffer,0,1,lastCursorX,lastCursorY - 1);                                
                cursorState = CURSOR_ON;
                break;
            // Each paint ends in one toggle, so repeated paints make the cursor blink at the
            // repaint rate.
            case CURSOR_ON:
                g.setColor(Color.black);
                g.drawChars(cursorBuffer,0,1,lastCursorX,lastCursorY - 1);                
                cursorState = CURSOR_OFF;
                break;                
        }       
    }   
    /**
     * Maps button labels to request flags; the request itself is sent later by ScreenInput on the
     * input thread.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Screen List")) {
            scrListFlag = true;
        }
        else if (e.getActionCommand().equals("<<")) {
            prevScreenFlag = true;
        }
        else if (e.getActionCommand().equals(">>")) {
            nextScreenFlag = true;
        }
        else if (e.getActionCommand().equals("Title Bar")) {
            titleBarFlag = true;
        }
        else if (e.getActionCommand().equals("Emergency Console")) {
            emergencyFlag = true;
        }
        else if (e.getActionCommand().equals("Font +")) {
        fontPlusFlag = true;            
        }
        else if (e.getActionCommand().equals("Font -")) {
        fontMinusFlag = true;            
        }
        e = null;

        // Takes keyboard focus back from the clicked button so later keys still reach this
        // listener.
        requestFocus();
    }
    
    /**
     * Fills one cell-sized rectangle, with (x, y) as its top-left, in the current colour.
     */
    public void drawBlock(Graphics g,int x,int y) {
     g.fillRect(x,y,fontWidth,fontHeight);
     return;
    }
    
    /**
     * Two parallel horizontal lines, one pixel above and one below y.
     */
    public void drawDBLHorzLine(Graphics g,int x,int y,int dx) {
     drawHorzLine(g,x,y - 1,dx);
     drawHorzLine(g,x,y + 1,dx);     
     return;
    }
    
    /**
     * Double vertical with a double branch to the right. The left stroke runs the full height, and
     * the right stroke is split around the centre so the two horizontals can pass into it.
     */
    public void drawDBLLeftTBar(Graphics g,int x,int y) {
     drawHorzLine(g,x + fontWidth/2 + 1,y + fontHeight/2 - 1,fontWidth/2 - 1);
     drawHorzLine(g,x + fontWidth/2 + 1,y + fontHeight/2 + 1,fontWidth/2 - 1);     
     drawVertLine(g,x + fontWidth/2 - 1,y,fontHeight);
     drawVertLine(g,x + fontWidth/2 + 1,y,fontHeight/2 - 1);
     drawVertLine(g,x + fontWidth/2 + 1,y + fontHeight/2 + 1,fontHeight/2 - 1);     
     return;
    }
    
    /**
     * Takes the cell centre. The outer stroke comes down at x - 1 and turns right at y + 1, while
     * the inner one comes down at x + 1 and turns at y - 1, so the two nest without crossing.
     */
    public void drawDBLLowerLeftCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x + 1,y - 1,fontWidth/2 - 1);
     drawHorzLine(g,x - 1,y + 1,fontWidth/2 + 1);
     
     drawVertLine(g,x - 1,y - fontHeight/2,fontHeight/2);
     drawVertLine(g,x + 1,y - fontHeight/2,fontHeight/2 - 1);
     return;
    }
    
    /**
     * Takes the cell centre. The horizontals run in from the left edge, and the longer one at y +
     * 1 meets the outer vertical at x + 1.
     */
    public void drawDBLLowerRightCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x - fontWidth/2,y - 1,fontWidth/2 - 1);
     drawHorzLine(g,x - fontWidth/2,y + 1,fontWidth/2 + 1);
     drawVertLine(g,x - 1,y - fontHeight/2,fontHeight/2 - 1);
     drawVertLine(g,x + 1,y - fontHeight/2,fontHeight/2 + 1);     
     return;
    }
    
    /**
     * Takes the cell centre. One full-width line at y + 1, plus an upper line split at the centre
     * where the two verticals rise to the top.
     */
    public void drawDBLLowerTBar(Graphics g,int x,int y) {
     drawHorzLine(g,x - fontWidth/2,y + 1,fontWidth);
     drawHorzLine(g,x - fontWidth/2,y - 1,fontWidth/2 - 1);
     drawHorzLine(g,x + 1,y - 1,fontWidth/2 - 1);
     drawVertLine(g,x - 1,y - fontHeight/2,fontHeight/2 - 1);
     drawVertLine(g,x + 1,y - fontHeight/2,fontHeight/2 - 1);
     return;
    }
    
    /**
     * Takes the top-left. The right vertical runs the full height at centre + 1, and the left
     * vertical is split at the centre rows where the double horizontal enters from the left.
     */
    public void drawDBLRightTBar(Graphics g,int x,int y) {
     drawHorzLine(g,x,y + fontHeight/2 - 1,fontWidth/2 - 1);
     drawHorzLine(g,x,y + fontHeight/2 + 1,fontWidth/2 - 1);
     drawVertLine(g,x + fontWidth/2 - 1,y,fontHeight/2 - 1);
     drawVertLine(g,x + fontWidth/2 - 1,y + fontHeight/2 + 1,fontHeight/2 - 1);
     drawVertLine(g,x + fontWidth/2 + 1,y,fontHeight);
     return;
    }
    
    /**
     * Takes the top-left. The lower horizontal spans the cell, and the upper one is split around
     * the centre where the double vertical rises to the top.
     */
    public void drawDBLUpTBar(Graphics g,int x,int y) {
     drawHorzLine(g,x,y + fontHeight/2 + 1,fontWidth);
     drawHorzLine(g,x,y + fontHeight/2 - 1,fontWidth/2 - 1);
     drawHorzLine(g,x + fontWidth/2 + 1,y + fontHeight/2 - 1,fontWidth/2 - 1);
     drawVertLine(g,x + fontWidth/2 - 1,y,fontHeight/2 - 1);
     drawVertLine(g,x + fontWidth/2 + 1,y,fontHeight/2 - 1);
     return;
    }
    
    /**
     * Takes the cell centre. The outer stroke turns at (x - 1, y - 1) and the inner at (x + 1, y +
     * 1), both heading right and down.
     */
    public void drawDBLUpperLeftCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x - 1,y - 1,fontWidth/2 + 1);
     drawHorzLine(g,x + 1,y + 1,fontWidth/2 - 1);
     
     drawVertLine(g,x - 1,y,fontHeight/2);
     drawVertLine(g,x + 1,y + 1,fontHeight/2 - 1);
     return;
    }
    
    /**
     * Takes the cell centre. The outer stroke turns at x + 1 and runs down from y - 1, while the
     * inner one turns at x - 1 and runs down from y + 1.
     */
    public void drawDBLUpperRightCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x - fontWidth/2,y - 1,fontWidth/2 + 1);
     drawHorzLine(g,x - fontWidth/2,y + 1,fontWidth/2 - 1);
     
     drawVertLine(g,x - 1,y + 1,fontHeight/2 - 1);
     drawVertLine(g,x + 1,y - 1,fontHeight/2 + 1);
     return;
    }

    /**
     * Takes the cell centre. A full-height double vertical with a single horizontal from x + 1 to
     * the right edge.
     */
    public void drawDBLVSHLeftTBar(Graphics g,int x, int y) {
     drawHorzLine(g,x + 1,y,fontWidth/2 - 1);     
     drawVertLine(g,x - 1,y - fontHeight/2,fontHeight);
     drawVertLine(g,x + 1,y - fontHeight/2,fontHeight);
    }    
    
    /**
     * Takes the cell centre. One horizontal from x - 1 to the right edge, with a double vertical
     * from y down.
     */
    public void drawDBLVSHUpperLeftCorner(Graphics g,int x, int y) {
     drawHorzLine(g,x - 1,y,fontWidth/2 + 1);     
          
     drawVertLine(g,x - 1,y,fontHeight/2);
     drawVertLine(g,x + 1,y,fontHeight/2);
    }

    /**
     * Takes the cell centre. One horizontal from the left edge to x + 1, with a double vertical
     * from y down.
     */
    public void drawDBLVSHUpperRightCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x - fontWidth/2,y,fontWidth/2 + 1);
          
     drawVertLine(g,x - 1,y,fontHeight/2);
     drawVertLine(g,x + 1,y,fontHeight/2);
    }    
    
    /**
     * Takes the cell centre. One full-width horizontal at y, with a double vertical from y down to
     * the bottom.
     */
    public void drawDBLVSHUpperTBar(Graphics g,int x,int y) {
     drawHorzLine(g,x - fontWidth/2,y,fontWidth);     
     drawVertLine(g,x - 1,y,fontHeight/2);
     drawVertLine(g,x + 1,y,fontHeight/2);
    }
    
    /**
     * Two vertical lines at x - 1 and x + 1, each dy + 1 pixels long.
     */
    public void drawDBLVertLine(Graphics g,int x,int y,int dy) {
     g.drawLine(x - 1,y,x - 1,y + dy);
     g.drawLine(x + 1,y,x + 1,y + dy);        
    }
      
    /**
     * A full-height double vertical through the centre, with a single line from just right of it
     * to the right edge.
     */
    public void drawDoubleToSingleLeftTBar(Graphics g,int x,int y) {
     drawDBLVertLine(g,x + fontWidth/2,y,fontHeight);
     drawHorzLine(g,x + 1 + (fontWidth/2),y + (fontHeight/2),(fontWidth/2) - 1);
     return;
    }
    
    /**
     * Takes the top-left. A single horizontal from centre - 1 to the right edge, with a double
     * vertical from the centre down.
     */
    public void drawDoubleToSingleUpperLeftCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x + (fontWidth/2) - 1,y + (fontHeight/2),(fontWidth/2) + 1);
     drawVertLine(g,x + (fontWidth/2) - 1,y + (fontHeight/2),fontHeight/2);
     drawVertLine(g,x + (fontWidth/2) + 1,y + (fontHeight/2),fontHeight/2);
     return;
    }
    
    /**
     * Takes the top-left. A single horizontal from the left edge to centre + 1, with a double
     * vertical from the centre down.
     */
    public void drawDoubleToSingleUpperRightCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x,y + (fontHeight/2),(fontWidth/2) + 1);
     drawVertLine(g,x + (fontWidth/2) - 1,y + (fontHeight/2),fontHeight/2);
     drawVertLine(g,x + (fontWidth/2) + 1,y + (fontHeight/2),fontHeight/2);
     return;
    }  
    
    /**
     * Fills a down-pointing triangle by fanning lines from an apex near the bottom centre to each
     * x along y + 2. With fontWidth 7 the apex is at x + 3 and the base runs from x + 1 to x + 5.
     */
    public void drawDownWedge(Graphics g,int x,int y) {    
     int x1,y1,x2,y2;
     
     // An even width has no centre pixel, so the apex moves one pixel left. With fontWidth 8 it
     // sits at x + 3.
     if ((fontWidth & 0x01) == 0) {
            x1 = x + (fontWidth/2) - 1;
     }
     else {
            x1 = x + (fontWidth/2);                        
     }
     
     y1 = y + fontHeight - 2;
     x2 = x + 1;
     y2 = y + 2;
     
     int W = fontWidth - 2;
     
     for (int i=0; i<W; i++) {
            g.drawLine(x1,y1,x2+i,y2);
     }
     return;
    }

    /**
     * Draws staggered short dashes over the cell in the current colour, two rows at a time.
     * Offsets are fixed pixel positions up to x + 15, so the clip trims the dashes to the cell
     * whatever the font width.
     */
    public void drawFullTile(Graphics g,int x,int y,Color backgroundColor,Color foregroundColor) {
     int i = 0;
     // The caller's clip is saved here and restored at the end, so later cells are not clipped to
     // this one.
     Shape clipSave = g.getClip();
     g.setClip(x,y,fontWidth,fontHeight);
              
     // The odd row at i + 1 can fall below the cell on its last pass, and the clip hides it.
     for (i = y; i<y + fontHeight; i = i + 2) {
        drawHorzLine(g,x,i,1);
        drawHorzLine(g,x+3,i,2);
        drawHorzLine(g,x+7,i,2);
        drawHorzLine(g,x+11,i,2);
               
        drawHorzLine(g,x+1,i+1,2);          
        drawHorzLine(g,x+5,i+1,2);
        drawHorzLine(g,x+9,i+1,2);
        drawHorzLine(g,x+13,i+1,2);
     }
    
    g.setClip(clipSave);
    }

    /**
     * drawLine includes both ends, so the line covers dx + 1 pixels.
     */
    public void drawHorzLine(Graphics g,int x,int y,int dx) {
     g.drawLine(x,y,x+dx,y);     
     return;
    }

    /**
     * A vertical through the centre over the full height, with a branch from the centre to the
     * right edge.
     */
    public void drawLeftTBar(Graphics g,int x,int y) {
     drawHorzLine(g,x + fontWidth/2,y + (fontHeight/2),fontWidth/2);
     drawVertLine(g,x + fontWidth/2,y,fontHeight);
    }

    /**
     * Fills a left-pointing triangle from fontWidth - 4 vertical strokes. Each step moves one
     * pixel right and one up and grows by two, keeping it centred on the middle row. With
     * fontWidth 7 the strokes cover 2, 4 and 6 pixels at x + 2, x + 3 and x + 4.
     */
    public void drawLeftWedge(Graphics g,int x,int y) {
     int x0,y0;
     int dy = 1;

     x0 = x + 2;
     y0 = y + (fontHeight/2);

     for (int i=0; i<(fontWidth-4); i++) {
            drawVertLine(g,x0,y0,dy);
            x0++;
            y0--;
            dy += 2;
     }
    }

    /**
     * Takes the cell centre; a vertical from the top down to the centre, then a horizontal to the
     * right edge.
     */
    public void drawLowerLeftCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x,y,fontWidth/2);
     drawVertLine(g,x,y - (fontHeight/2),fontHeight/2);
     return;
    }

    /**
     * Takes the cell centre; a vertical from the top down to the centre, then a horizontal from
     * the left edge to it.
     */
    public void drawLowerRightCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x - fontWidth/2,y,fontWidth/2);
     drawVertLine(g,x,y - (fontHeight/2),fontHeight/2);
     return;
    }

    /**
     * Takes the top-left; a full-height centre vertical with a branch from the left edge to the
     * centre.
     */
    public void drawRightTBar(Graphics g,int x,int y) {
     drawHorzLine(g,x,y + fontHeight/2,fontWidth/2);
     drawVertLine(g,x + fontWidth/2,y,fontHeight);
    }

    /**
     * The mirror of drawLeftWedge: it starts near the right edge at x + fontWidth - 2 and grows
     * leftward, so the triangle points right.
     */
    public void drawRightWedge(Graphics g,int x,int y) {
     int x0,y0;
     int dy = 1;

     x0 = x + fontWidth - 2;
     y0 = y + fontHeight/2;

     for (int i=0; i<(fontWidth-4); i++) {
            drawVertLine(g,x0,y0,dy);
            x0--;
            y0--;
            dy += 2;
     }
     return;
    }

    /**
     * Takes the top-left; a full-width single horizontal through the centre, with a double
     * vertical from the centre down.
     */
    public void drawSingleToDoubleDownTBar(Graphics g,int x,int y) {
     drawHorzLine(g,x,y + (fontHeight/2),fontWidth);     
     drawVertLine(g,x + (fontWidth/2) - 1,y + (fontHeight/2),fontHeight/2);
     drawVertLine(g,x + (fontWidth/2) + 1,y + (fontHeight/2),fontHeight/2);
     return;
    }    
    
    /**
     * Hatch pattern for one cell, cached per cell size and colour pair, so it is rendered once and
     * then only copied.
     */
    public void drawTilePattern(Graphics g,int x,int y,Color backgroundColor,Color foregroundColor) {
     int i = 0;
     Image pImage = ImageCacheGetImage(fontWidth,fontHeight,backgroundColor,foregroundColor,TILE_IMAGE);
     
     if (pImage == null) {
            // Make a pattern
            pImage = imageCanvas.createImage(fontWidth,fontHeight);            
            // createImage yields null while the canvas cannot create images, and then this cell is
            // left undrawn for this paint.
            if (pImage == null) return;

            Graphics pg = pImage.getGraphics();
            int x0;
            int y0;
            int x1;
            int y1;            
                        
            // Clear Image
            pg.setColor(backgroundColor);
            pg.setClip(0,0,fontWidth,fontHeight);
            pg.fillRect(0,0,fontWidth,fontHeight);
              
            // Draw line patterns
            pg.setColor(foregroundColor);
            // The clip stops one pixel short of the right edge. Each line i runs from (1 + 2i, 0)
            // to (0, 1 + 2i), giving diagonals two pixels apart. Fourteen lines reach offset 27,
            // enough to cover a typical cell.
            pg.setClip(0,0,fontWidth - 1,fontHeight);
            
            x0 = 1;
            x1 = 0;
            y0 = 0;
            y1 = 1;                
                        
            for (i = 0; i<14; i++) {
                    pg.drawLine(x0,y0,x1,y1);
                    x0 = x0 + 2;
                    y1 = y1 + 2;
            }

            // Two extra pixels are set only when the cell is 11 pixels tall.
            if (fontHeight == 11) {
                pg.drawLine(fontWidth - 1,0,fontWidth,0);
                pg.drawLine(0,fontHeight - 1,0,fontHeight - 1);
            } 
            pg = null;  
            // Stored under the same key the lookup used, so the next cell with this size and these
            // colours takes the cached image.
            ImageCachePutImage(pImage,fontWidth,fontHeight,backgroundColor,foregroundColor,TILE_IMAGE);
     }
    
     // Gaps in the image are filled with the background colour when it is copied.
     g.drawImage(pImage,x,y,backgroundColor,null);
     pImage = null;
    }

    /**
     * The mirror of drawDownWedge: the apex is near the top at y + 2 and the base near the bottom.
     */
    public void drawUpWedge(Graphics g,int x,int y) {
     int x1,y1,x2,y2;
     
     if ((fontWidth & 0x01) == 0) {
            x1 = x + (fontWidth/2) - 1;
     }
     else {
            x1 = x + (fontWidth/2);                        
     }
     x2 = x + 1;
     y1 = y + 2;
     y2 = y + fontHeight - 2;
     
     int W = fontWidth - 2;
     
     for (int i=0; i<W; i++) {
            g.drawLine(x1,y1,x2+i,y2);
     }
     return;
    }

    /**
     * Takes the cell centre; a horizontal to the right edge and a vertical down to the bottom.
     */
    public void drawUpperLeftCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x,y,fontWidth/2);
     drawVertLine(g,x,y,fontHeight/2);
     return;
    }

    /**
     * Takes the cell centre; a horizontal from the left edge and a vertical down to the bottom.
     */
    public void drawUpperRightCorner(Graphics g,int x,int y) {
     drawHorzLine(g,x - (fontWidth/2),y,fontWidth/2);
     drawVertLine(g,x,y,fontHeight/2);
     return;
    }

    /**
     * Like drawHorzLine, it covers dy + 1 pixels.
     */
    public void drawVertLine(Graphics g,int x,int y,int dy) {
         g.drawLine(x,y,x,y+dy);
    }

   /**
    * Sets up buffers, the font, buttons and request paths from the applet parameters. It must
    * finish before start(), since the threads use screenInputURL, screenInputBuffer and the
    * handler paths.
    */
   public void init() {
     String s;
     
     // 16384 characters per buffer; a full screen of 2000 cells at four slots each needs 8000 of
     // screenBuffer.
     readCharsBuffer = new char[16384];
     cursorBuffer = new char[16];
     cursorBuffer[0] = '_';     
     uChar = new char[16];
     uChar[1] = 0;
     screenInputBuffer = new StringBuffer(256); 

     // Gets the page's script window for the resize below and for later location changes.
     window = JSObject.getWindow(this);
     document = (JSObject)window.getMember("document"); 
     
     // A left-aligned FlowLayout with no gaps packs the canvas and buttons into one row at the
     // top.
     screenLayout = new java.awt.FlowLayout(java.awt.FlowLayout.LEFT,0,0);
     setLayout(screenLayout);
     
     imageCanvas = new java.awt.Canvas();
     add(imageCanvas);
     
     // Integer.parseInt throws NumberFormatException if the fontSize parameter is missing or not a
     // number.
     fontSize = Integer.parseInt(getParameter("fontSize"));
     screenFont = new Font("Monospaced",Font.PLAIN,fontSize);
     
     setFont(screenFont);
     
      // Tries the next smaller size. A constructor never yields null, so the first candidate is
      // kept: fontSize 12 gives fontSmaller 11. Only fontSize 1 leaves 0, and then no Font -
      // button is added.
      fontSmaller = fontSize-1;
      while ( fontSmaller != 0) {
        if (new Font("Monospaced",Font.PLAIN,fontSmaller) != null) {
            break;
        }
        fontSmaller--;        
      }

      // In the same way fontLarger becomes fontSize + 1, so the check below it never resets it to
      // 0.
      fontLarger = fontSize + 1;
      while ( fontLarger < (fontSize+10)) {
        if (new Font("Monospaced",Font.PLAIN,fontLarger) != null) {
            break;
        }
        fontLarger++;
      }
      if (fontLarger == (fontSize+10)) fontLarger = 0;
     
     
     // Asks the browser to resize the window to fit the grid. For fontSize 12 that is ((12 - 5) *
     // 80) + 100 = 660 wide and ((12 + 5) * 25) + 100 = 525 high.
     s = new String("window.resizeTo(((" + fontSize + " - 5) * " + scrCols + ") + 100, ((" + fontSize + "+5) * " + scrRows + ") + 100)");   
     window.eval(s);
     s = null;

     addKeyListener(this);
     
     imageCacheImages = new java.util.Hashtable();
     imageCacheImages.clear();

     // Buttons are added after the canvas in this order, and paint relies on all five fixed
     // buttons existing to size the font buttons.
     prevButton = new Button("<<");
     prevButton.addActionListener(this);
     add(prevButton);

     nextButton = new Button(">>");
     nextButton.addActionListener(this);
     add(nextButton);

     scrListButton = new Button("Screen List");
     scrListButton.addActionListener(this);
     add(scrListButton);
     
     titleButton = new Button("Title Bar");
     titleButton.addActionListener(this);
     add(titleButton);
     
     emergencyButton = new Button("Emergency Console");
     emergencyButton.addActionListener(this);
     add(emergencyButton);
     
     if (fontLarger != 0) {
     fontPlusButton = new Button("Font +");
     fontPlusButton.addActionListener(this);
     add(fontPlusButton);     
     }
     
     if (fontSmaller != 0) {
     fontMinusButton = new Button("Font -");
     fontMinusButton.addActionListener(this);
     add(fontMinusButton);     
     }

     
     serverNameString = getParameter("serverName");
     screenHandleString = getParameter("screen");

     // These paths embed the screen parameter once. Later changes to screenHandleString in paint
     // do not rebuild them.
     screenHandlerInputMethod =
        new String("/ServerScreens/NWSCRAPP/" + screenHandleString + "/TEXTSCR");

     screenHandlerOutputMethod =
        new String("/ServerScreens/NWSCRAPP/" + screenHandleString + "/INPUT/");

     scrListHandlerMethod =
        new String("/ServerScreens/NWSCRAPP/" + screenHandleString + "/CTRLESC/");

     prevScreenHandlerMethod =
        new String("/ServerScreens/NWSCRAPP/" + screenHandleString + "/PREV/");

     nextScreenHandlerMethod =
        new String("/ServerScreens/NWSCRAPP/" + screenHandleString + "/NEXT/");
        
      titleBarHandlerMethod =
        new String("/ServerScreens/NWSCRAPP/" + screenHandleString + "/TITLE/");
               
      emergencyHandlerMethod =
        new String("/ServerScreens/NWSCRAPP/" + screenHandleString + "/CTRLALTESC/");
     
     
     // The poll URL uses the code base's protocol, host and port, so polling goes back to the
     // server that served the applet.
     try {
        screenInputURL =
            new java.net.URL(
                getCodeBase().getProtocol(),
                getCodeBase().getHost(),
                getCodeBase().getPort(),
                screenHandlerInputMethod);
     }
     catch (java.net.MalformedURLException e) {
        System.out.println("Bad URL:" + screenInputURL.toString());
     }

     setBackground(Color.white);
     requestFocus();
     
   }
    /**
     * Handles keys that produce no usable character. A command prefix and key byte are sent as %XX
     * escapes, followed by "%0" and the modifier bits in hex, with Ctrl re-sent as the Meta bit.
     * For example, Up alone gives "%01%07%00", and Ctrl+Up gives 2 - 2 + 4 = 4, so "%01%07%04".
     */
    public void keyPressed(KeyEvent e) {
        final int SHIFT_MSK = KeyEvent.SHIFT_MASK;
        final int CTRL_MSK = KeyEvent.CTRL_MASK;
        final int ALT_MSK = KeyEvent.ALT_MASK;
        final int META_MSK = KeyEvent.META_MASK;

        int c = e.getKeyCode();
        // Standard KeyEvent masks are Shift 1, Ctrl 2, Meta 4 and Alt 8. Shift+Alt+Ctrl becomes 1
        // + 8 + 4 = 13, sent as "%0d".
        int ctrlAlt = e.getModifiers();
        int ca = ctrlAlt;
        
        // Ctrl is sent to the server as the Meta bit
        if ((ctrlAlt & CTRL_MSK) != 0) {
            ca = ca - CTRL_MSK;
            ca += META_MSK;
        }
        
        if (c != KeyEvent.VK_UNDEFINED) {
            switch (c) {
                case KeyEvent.VK_TAB:
                    {
                        // Tab is sent from here (keyTyped skips it), and the flag makes the next
                        // paint take focus back.
                        screenInputBuffer.append("%09%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        getFocusFlag = true;
                        break;
                    }

                case KeyEvent.VK_UP:
                    {
                        // Cursor and editing keys share prefix %01 followed by a key byte: Up 07,
                        // Down 08, Right 09, Left 0A, Home 0B, End 0C, PgUp 0D, PgDn 0E, Delete
                        // 05, Insert 06.
                        screenInputBuffer.append("%01%07%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }

                case KeyEvent.VK_DOWN:
                    {
                        screenInputBuffer.append("%01%08%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }
                    
                case KeyEvent.VK_LEFT:
                    {
                        screenInputBuffer.append("%01%0A%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }
                    
                case KeyEvent.VK_RIGHT:
                    {
                        screenInputBuffer.append("%01%09%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }
                    
                case KeyEvent.VK_HOME:
                    {
                        screenInputBuffer.append("%01%0B%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }
                    
                case KeyEvent.VK_END:
                    {
                        screenInputBuffer.append("%01%0C%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }

                case KeyEvent.VK_PAGE_UP:   
                    {
                        screenInputBuffer.append("%01%0D%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }

                case KeyEvent.VK_PAGE_DOWN:   
                    {
                        screenInputBuffer.append("%01%0E%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }
                    
                case KeyEvent.VK_DELETE:
                    {
                        screenInputBuffer.append("%01%05%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }
                    
                case KeyEvent.VK_INSERT:
                    {
                        screenInputBuffer.append("%01%06%0");
                        screenInputBuffer.append(Integer.toHexString(ca));
                        break;
                    }
                    
                // The F1 to F12 key codes are consecutive, so subtracting VK_F1 and adding 1
                // numbers the keys 1 to 12.
                case KeyEvent.VK_F1:
                case KeyEvent.VK_F2:
                case KeyEvent.VK_F3:
                case KeyEvent.VK_F4:
                case KeyEvent.VK_F5:
                case KeyEvent.VK_F6:
                case KeyEvent.VK_F7:
                case KeyEvent.VK_F8:
                case KeyEvent.VK_F9:
                case KeyEvent.VK_F10:
                case KeyEvent.VK_F11: 
                case KeyEvent.VK_F12:
                    {
                    
                        c -= KeyEvent.VK_F1;
                        c++;
                        
                        screenInputBuffer.append("%02");
                        
                        // Each modifier adds its own offset: Shift 10, Ctrl 20, Alt 30. Shift+F3
                        // gives 13, sent as "%02%0d%01". Ctrl+F5 gives 25, which is 0x19, so
                        // "%02%19%04".
                        if ((ctrlAlt & SHIFT_MSK) != 0) {
                            c += 10;
                        }
                        
                        if ((ctrlAlt & CTRL_MSK) != 0) {
                            c += 20;                            
                        }
                        
                        if ((ctrlAlt & ALT_MSK) != 0) {
                            c+= 30;
                        }
                        
                        // Numbers below 16 have one hex digit, so a 0 is put in front to make two.
                        if ( c< 16)
                            screenInputBuffer.append("%0" + Integer.toHexString(c));
                        else
                            screenInputBuffer.append("%" + Integer.toHexString(c));

                        screenInputBuffer.append("%0" + Integer.toHexString(ca));
                        break;
                    }
            }
        }
     }   

    public void keyReleased(KeyEvent e) {
    }

    /**
     * Handles keys that produce a character. A few control characters map to %01 command bytes,
     * and other characters are sent as their own hex code plus a modifier byte, with Ctrl re-sent
     * as Meta as in keyPressed.
     */
    public void keyTyped(KeyEvent e) {
        final int CTRL_MSK = KeyEvent.CTRL_MASK;
        final int META_MSK = KeyEvent.META_MASK;
        
        int ctrlAlt = e.getModifiers();
        
        int ca = ctrlAlt;
        
        // Ctrl is sent to the server as the Meta bit
        if ((ctrlAlt & CTRL_MSK) != 0) {
            ca = ca - CTRL_MSK;
            ca += META_MSK;
        }
        
        char ch = e.getKeyChar();
        
        switch(ch) {
            case 0x09:
            // These two are skipped here so they are not sent twice, once per listener.
            case 0x7F: // Tab and Delete are sent by keyPressed
                break;

            // Backspace, Enter (LF or CR) and Escape become %01 commands with key bytes 04, 02 and
            // 03.
            case 0x08:
                screenInputBuffer.append("%01%04%0"); 
                screenInputBuffer.append(Integer.toHexString(ca));
                break;
            case 0x0A:
            case 0x0D:               
                screenInputBuffer.append("%01%02%0"); 
                screenInputBuffer.append(Integer.toHexString(ca));                             
                break;
                
            case 0x1B:
                screenInputBuffer.append("%01%03%0");
                screenInputBuffer.append(Integer.toHexString(ca));
                break;

            // Space is sent as its own code, 20, followed by the modifier byte.
            case 0x20:
                screenInputBuffer.append("%20%0"); 
                screenInputBuffer.append(Integer.toHexString(ca)); 
                break;

            // A typed '/' is sent as byte 04 rather than as its own code.
            case 0x2F:                         
                screenInputBuffer.append("%04%0");
                screenInputBuffer.append(Integer.toHexString(ca));
                break;

            default:
                // With modifiers, a character below 16 gets a leading 0. Ctrl+A types 0x01 and is
                // sent as "%01%04".
                if (ctrlAlt != 0) {
                    if (ch < 16) {
                     screenInputBuffer.append("%0" + Integer.toHexString(ch) + "%0" + Integer.toHexString(ca));
                    }
                    else {
                     screenInputBuffer.append("%" + Integer.toHexString(ch) + "%0" + Integer.toHexString(ca));
                    }
                }
                else {
                    // Without modifiers the modifier byte is fixed at 00; 'a' (0x61) becomes
                    // "%61%00".
                    screenInputBuffer.append("%" + Integer.toHexString(ch) + "%00");
                }
        }
    }

    /**
     * Parses the latest reply and draws changed cells. The header is handle/time/row/column/, each
     * slash-terminated, followed by 2000 cells of type, attribute and character. Synchronized with
     * ScreenUpdate, so readCharsBuffer stays fixed while it is read here.
     */
    public synchronized void paint(Graphics g) {
        char dataType = 0x00;
        char attribute = 0x00;
        char ch = 0x00;
        int cellOffset;
        int cursorRowStart;
        int i;
        String s;
        boolean drawBackgroundFlag = false;
        boolean drawForegroundFlag = false;
        boolean forceRedrawFlag = false;
                
        int nextScreenHandle;
                
        
        cellOffset = 0;
        
        // Nothing is drawn until ScreenUpdate has read a complete reply.
        if (screenInputReceived == false) return;
        
        // Measured once, from the font of the Graphics being drawn on; cell width is the width of
        // 'A'.
        if (fontWidth == 0) {
            fontWidth = g.getFontMetrics().charWidth('A');

            fontHeight = g.getFontMetrics().getHeight();
            buttonRowHeight = scrListButton.getSize().height;           
            
            // Splits the grid width left after the five fixed buttons between Font + and Font -.
            // With fontWidth 7 the grid is 560 pixels wide; Font - sits right after Font + and
            // gets two extra pixels.
            if (buttonRowWidth == 0) {
                buttonRowWidth = (scrCols * fontWidth) - prevButton.getSize().width -
                                 nextButton.getSize().width - scrListButton.getSize().width -
                                 titleButton.getSize().width - emergencyButton.getSize().width;
                                 
                
                fontPlusButton.setSize(buttonRowWidth / 2, buttonRowHeight);
                
                fontMinusButton.setLocation(fontPlusButton.getLocation().x + buttonRowWidth / 2,
                                           fontMinusButton.getLocation().y);
                
                fontMinusButton.setSize((buttonRowWidth / 2) + 2, buttonRowHeight);
                                            
            }
        }

        // Parsing restarts at the front of the reply on every paint.
        screenDataOffset = 0;

        // The handle and time signature come first; the time check follows before any cell is
        // touched.
        nextScreenHandle = ReadScreenDataItem();
        timeSignature = ReadScreenDataItem();          
       
        if (timeSignature == 0) { // Screen server is gone; go back to the start page
            s = new String("window.location = '/GUIMirror/Start';");
            window.eval(s);
            s = null;
            return;
        }
        
        // The reply's row is stored as 1-based here, which is the form UpdateCursor and
        // cursorRowStart expect.
        int cursorY = ReadScreenDataItem()+1;
        int cursorX = ReadScreenDataItem();

        if (screenHandle == 0 || screenHandle != nextScreenHandle) {
            // A different screen: redraw everything and erase the cursor
            // left over from the last one.
            
            forceRedrawFlag = true;
            screenBuffer = null;
            screenBuffer = new char[16384];
            screenHandle = nextScreenHandle;
            screenHandleString = null;
            screenHandleString = java.lang.Integer.toString(screenHandle);
            UpdateCursor(g,false,cursorY,cursorX);              
        }
        
        // Focus is requested from paint, which runs on the AWT thread, whenever Tab or the thread
        // start asked for it.
        if (getFocusFlag) {
            requestFocus();
            getFocusFlag = false;
        }
        
        // Marks the start of cell data for ScreenUpdate's change test on the next poll.
        screenCharsOffset = screenDataOffset;
        
        // Index of the first cell in the cursor's row; underscore characters after it are redrawn
        // on every paint.
        cursorRowStart = (cursorY-1) * scrCols;
        
        // Each cell takes 3 characters, or 4 for type 0x02, so the read offset moves at a varying
        // pace while cellOffset keeps a fixed 4-slot stride.
        for (i = 0; i < (scrRows * scrCols);i++) {
            drawBackgroundFlag = false;
            drawForegroundFlag = false;            
            
            cellOffset = i * 4;
                        
            dataType = readCharsBuffer[screenDataOffset];
            attribute = readCharsBuffer[screenDataOffset+1];
            ch = readCharsBuffer[screenDataOffset+2];
            screenDataOffset = screenDataOffset + 3;
            
            // Type 0x02 carries a high byte after the character: low 0x41 and high 0x01 give
            // 0x0141.
            if (dataType == 0x02) {
                ch = (char)(readCharsBuffer[screenDataOffset] * 256 + ch);
                screenDataOffset++;
            }
            
            if (i > cursorRowStart && ch == '_') drawForegroundFlag = true;

            // Without a run()-driven repaint every cell is drawn. Otherwise the first field found
            // different decides, so a cell whose type changed does not also get its attribute
            // checked on this pass.
            if (updatePaintEvent == false) {
                drawBackgroundFlag = true;
                drawForegroundFlag = true;
            }
            else if (dataType != screenBuffer[cellOffset]) {
                drawForegroundFlag = true;
            }
            else if (attribute != screenBuffer[cellOffset+1]) {
                drawBackgroundFlag = true; 
            }
            else if (screenBuffer[cellOffset+2] != ch) {
                drawForegroundFlag = true;
            }
            
            // Fills the cell at x = 1 + column * fontWidth and y = row * fontHeight +
            // buttonRowHeight. Cell 83 with fontWidth 7, fontHeight 15 and buttonRowHeight 23 is
            // column 3, row 1, at (22, 38). forceRedrawFlag fills every cell on a new screen.
            if (drawBackgroundFlag == true || forceRedrawFlag == true) {
                g.setColor(NWBackColorMap(attribute));
                g.fillRect(1 + (i % scrCols) * fontWidth,(i/scrCols) * fontHeight + buttonRowHeight,fontWidth,fontHeight);
                screenBuffer[cellOffset+1] = attribute;                
            }

            // A zeroed screenBuffer after a screen change makes every non-empty cell compare as
            // changed, so its foreground is drawn too.
            if (drawForegroundFlag | drawBackgroundFlag) {
                // When the background was not refilled, the old glyph is drawn again in the
                // background colour from the saved type, attribute and character to erase it. The
                // new glyph is then drawn over it.
                if (drawBackgroundFlag == false){
                    g.setColor(NWBackColorMap(attribute));
                    NWCharDraw(g,screenBuffer[cellOffset],screenBuffer[1+cellOffset],screenBuffer[cellOffset+2],1 + (i%scrCols) * fontWidth ,(i/scrCols) * fontHeight - 3 + buttonRowHeight);
                }
                g.setColor(NWForeColorMap(attribute));                                
                NWCharDraw(g,dataType,attribute,ch,1 + (i%scrCols) * fontWidth,(i/scrCols) * fontHeight - 3 + buttonRowHeight);
                screenBuffer[cellOffset] = dataType;
                screenBuffer[cellOffset+2] = ch;
            }
         
        }
        // Cleared so a paint not requested by run(), such as an expose, redraws every cell.
        updatePaintEvent = false;
        // Ends each paint with one cursor toggle, which is what makes it blink.
        UpdateCursor(g,true,cursorY,cursorX);        

    }

    /**
     * Shared by both threads, which are told apart by comparing the current thread with the two
     * fields. Setting a field to null in stop() makes its loop exit at the next check.
     */
    public void run() {
    
        boolean displayPendingFlag = false;
        
        // Polls once, forces focus and a paint, then polls every 50 ms.
        if (Thread.currentThread() == screenThread) {
            int timeout = 0;
            ScreenUpdate();

            getFocusFlag = true;
            updatePaintEvent = true;
            repaint();
            
            while ( Thread.currentThread() == screenThread) {
                try {Thread.sleep(50);} catch (InterruptedException e) {}
                displayPendingFlag = ScreenUpdate();
                // A quiet poll repaints only once timeout passes 4. Polls one to five leave it at
                // 1 to 5, and the sixth finds 5 > 4, so an unchanged screen still repaints about
                // every sixth poll and the cursor keeps blinking.
                if (displayPendingFlag == false && timeout++ <= 4) continue;
                
                updatePaintEvent = true;
                repaint();
                timeout = 0;
            }
            return;
        }
        
        // Sends pending input about every 50 ms until stop() clears inputThread.
        if (Thread.currentThread() == inputThread){
            while ( Thread.currentThread() == inputThread) {
                ScreenInput();
                try {Thread.sleep(50);} catch (InterruptedException e) {}
            }
            return;
        }
    }

    /**
     * Creates a thread only when its field is empty; after stop(), a new start() builds fresh
     * threads while the old ones exit at their next loop check.
     */
    public void start() {
     if (screenThread == null) {
        screenThread = new Thread(this);
        screenThread.start();
     }

     if (inputThread == null) {
        inputThread = new Thread(this);
        inputThread.start();
     }
    }

    /**
     * Only clears the fields; the threads end on their own after their current sleep or request.
     */
    public void stop() {
     if (screenThread != null) {
        screenThread = null;        
     }

     if (inputThread != null) {
        inputThread = null;
     }
    }
    
    /**
     * Replaces the default clear-then-paint: paint draws into the off-screen image, which is then
     * copied in one drawImage call.
     */
    public void update(Graphics g) {
     
     // The image is rebuilt on the first call and whenever paint's measured fontWidth differs from
     // the width seen here.
     if ((offScreenFontWidth == 0) || (offScreenFontWidth != fontWidth) ) {
         offScreenFontWidth = g.getFontMetrics().charWidth('A');
         offScreenFontHeight = g.getFontMetrics().getHeight();
         // Sized one pixel wider per column and two taller per row, plus an extra row. With 7 by
         // 15 metrics that is 8 * 80 = 640 by 17 * 26 = 442 pixels.
         offScreenImage = createImage((offScreenFontWidth + 1)* scrCols,(offScreenFontHeight + 2) * (scrRows + 1));
         offScreenGraphics = offScreenImage.getGraphics();
         offScreenGraphics.setColor(Color.black); /* This is where you set the screen color */
         // Fills a black band one text row high just below the 26th row's position, offset by
         // buttonRowHeight as it stands when the image is built.
         offScreenGraphics.fillRect(1,(scrRows + 1) * (offScreenFontHeight ) + buttonRowHeight,offScreenFontWidth*scrCols,offScreenFontHeight);
     }
       
     // Draws onto the off-screen Graphics, so both paint and the cursor toggle work on the
     // buffered copy.
     paint(offScreenGraphics);
     g.drawImage(offScreenImage,0,0,this);
    }
}
