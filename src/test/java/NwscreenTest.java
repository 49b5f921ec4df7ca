/*
 * Checks the console screen applet against the local server: each test opens a screen through the
 * screen param, drives the applet by calling its action and key handlers directly, and checks its
 * screen buffer or the pixels it paints into an 800x600 image. ScreenInput and ScreenUpdate are
 * called by hand, so each step happens in test order. The buffer has four slots per cell of an
 * 80-column grid, and row reads the character from slot 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NwscreenTest {
    TestHost host;

    @Before
    public void startServer() throws Exception {
        host = new TestHost(new File("health.txt"));
        host.params.put("fontSize", "12");
    }

    @After
    public void stopServer() {
        host.server.stop(0);
    }

    nwscreen open(String screenNumber) {
        host.params.put("screen", screenNumber);
        return host.start(new nwscreen());
    }

    nwscreen press(nwscreen screen, String button) {
        screen.actionPerformed(new ActionEvent(screen, ActionEvent.ACTION_PERFORMED, button));
        screen.ScreenInput();
        return screen;
    }

    BufferedImage show(nwscreen screen) {
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setFont(screen.getFont());
        screen.ScreenUpdate();
        screen.paint(g);
        return image;
    }

    String row(nwscreen screen, int row) {
        StringBuffer text = new StringBuffer();
        for (int column = 0; column < 80; column++)
            text.append(screen.screenBuffer[(row * 80 + column) * 4 + 2]);
        return text.toString().trim();
    }

    void type(nwscreen screen, int modifiers, char... keys) {
        // KEY_TYPED events must carry VK_UNDEFINED and a real character, or the KeyEvent
        // constructor throws; the pressed events below carry only a key code.
        for (char key : keys)
            screen.keyTyped(new KeyEvent(screen, KeyEvent.KEY_TYPED, 0, modifiers, KeyEvent.VK_UNDEFINED, key));
    }

    void press(nwscreen screen, int modifiers, int... keyCodes) {
        for (int keyCode : keyCodes)
            screen.keyPressed(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    public void screenIsDrawnInItsColoursWithItsBoxLines() {
        nwscreen screen = open("1");
        BufferedImage image = show(screen);
        int w = screen.fontWidth;
        int h = screen.fontHeight;

        assertEquals(1, screen.screenHandle);
        assertEquals("NWSERVER:", row(screen, 7));
        // Row 2 of the System Console: white "NetWare ..." on blue inside a single-line box.
        assertEquals(Color.blue.getRGB(), image.getRGB(1 + 3 * w + 1, 2 * h + 1));
        // The pixel checks take cell (r, c) to start at x = 1 + c*w and y = r*h; white pixels in
        // columns 4 to 10 of row 2 are counted, as glyph shapes vary with the font.
        int white = 0;
        for (int x = 1 + 4 * w; x < 1 + 11 * w; x++)
            for (int y = 2 * h; y < 3 * h; y++)
                if (image.getRGB(x, y) == Color.white.getRGB())
                    white++;
        assertTrue(white > 20);
        assertEquals((char) 0xC4, screen.screenBuffer[(80 + 10) * 4 + 2]);
        // Sampled a few pixels above the middle of row 1, at h + h/2 - 3, where the box line
        // through cell (1, 10) should be drawn in white.
        assertEquals(Color.white.getRGB(), image.getRGB(1 + 10 * w + 2, h - 3 + h / 2));
    }

    @Test(timeout = 10000)
    public void paintWaitsForAScreenThatIsStillArriving() throws Exception {
        final nwscreen screen = open("1");
        show(screen);
        // Opening screenInputURL directly after moving to screen 2 captures one whole response to
        // replay.
        InputStream logger = press(screen, ">>").screenInputURL.openStream();
        final byte[] data = new byte[16384];
        int length = 0;
        for (int n; (n = logger.read(data, length, data.length - length)) > 0; length += n);
        final CountDownLatch rest = new CountDownLatch(1);
        // Replays the capture but hands out only the first 100 bytes, then reports nothing
        // available and blocks at position 100 until the latch opens, like a response still
        // arriving.
        final InputStream arriving = new ByteArrayInputStream(data, 0, length) {
            public synchronized int read(byte[] b, int off, int len) {
                try { if (pos == 100) rest.await(); } catch (InterruptedException e) {}
                return super.read(b, off, pos < 100 ? Math.min(len, 100 - pos) : len);
            }
            public synchronized int available() {
                return pos == 100 ? 0 : super.available();
            }
        };
        screen.screenInputURL = new URL(null, "test:", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    public void connect() {}
                    public Object getContent() { return arriving; }
                };
            }
        });
        Thread poll = new Thread() { public void run() { screen.ScreenUpdate(); } };
        poll.start();
        while (screen.readCharsBuffer[0] != '2') Thread.sleep(10);
        final Graphics g = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics();
        Thread paint = new Thread() { public void run() { screen.paint(g); } };
        paint.start();
        paint.join(500);
        // Still running after 500 ms means paint waited for the update instead of drawing a
        // half-read screen.
        boolean waited = paint.isAlive();
        rest.countDown();
        paint.join();
        poll.join();

        assertTrue(waited);
        assertEquals(2, screen.screenHandle);
        assertEquals("Loading module CONLOG.NLM", row(screen, 0));
    }

    @Test
    public void typedKeysReachTheConsole() {
        nwscreen screen = open("1");
        type(screen, 0, 'a', '/', '\n');
        screen.ScreenInput();
        show(screen);

        assertEquals("NWSERVER:a/", row(screen, 7));
        // Enter adds nothing to row 7; the fetched data is expected to start with 1, a number,
        // then 8 and 0 after the Enter.
        assertTrue(new String(screen.readCharsBuffer, 0, 30).matches("1/\\d+/8/0/.*"));
    }

    @Test
    public void buttonsChangeTheScreen() {
        nwscreen screen = open("1");
        show(press(screen, ">>"));
        assertEquals(2, screen.screenHandle);
        assertEquals("Loading module CONLOG.NLM", row(screen, 0));
        show(press(screen, "<<"));
        assertEquals(1, screen.screenHandle);
        show(press(screen, "Screen List"));
        // 98 is the screen list; one box character is checked at cell (5, 20) and the console's
        // entry on row 7.
        assertEquals(98, screen.screenHandle);
        assertEquals((char) 0xC9, screen.screenBuffer[(5 * 80 + 20) * 4 + 2]);
        assertTrue(row(screen, 7).contains("1  System Console"));
        show(press(screen, "Emergency Console"));
        assertEquals(99, screen.screenHandle);
        show(press(screen, "Title Bar"));
        assertEquals("NWSERVER   Emergency Console", row(screen, 0));
    }

    @Test
    public void fontButtonsSendTheBrowserToTheNextFontSize() {
        nwscreen screen = open("1");
        press(screen, "Font +");
        press(screen, "Font -");

        assertEquals("[" + host.root + "ServerScreens/NWSCRAPP/0/FONT/13, "
            + host.root + "ServerScreens/NWSCRAPP/0/FONT/11]", host.shown.toString());
    }

    @Test
    public void goneScreenServerSendsTheBrowserToTheStartPage() {
        // Screen 9 doesn't exist, so the first update and paint are expected to send the browser
        // to the start page.
        show(open("9"));
        assertEquals("[" + host.root + "GUIMirror/Start]", host.shown.toString());
    }

    @Test
    public void keysAreEncodedWithTheirModifiers() {
        nwscreen screen = open("1");
        press(screen, InputEvent.SHIFT_MASK, KeyEvent.VK_F1);
        press(screen, InputEvent.CTRL_MASK, KeyEvent.VK_F2);
        press(screen, InputEvent.ALT_MASK, KeyEvent.VK_F12);
        press(screen, 0, KeyEvent.VK_UP, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_DELETE, KeyEvent.VK_ENTER);
        type(screen, 0, '\b', (char) 0x1B, '\r', '\t', (char) 0x7F, 'x');
        type(screen, InputEvent.SHIFT_MASK, ' ', 'X');
        type(screen, InputEvent.CTRL_MASK, (char) 0x03);

        // A function key is %02, its number plus 10 for Shift, 20 for Ctrl or 30 for Alt, then
        // modifiers 01, 04 or 08: F1 gives 0b, F2 16, F12 2a. Special keys are %01, a code and 00;
        // the Enter press, typed Tab and 0x7F add nothing, while Backspace, Esc and CR give 04, 03
        // and 02. A character is its code then its modifiers, as 'X' gives %58%01.
        assertEquals("%02%0b%01" + "%02%16%04" + "%02%2a%08" + "%01%07%00%01%0E%00%01%05%00"
            + "%01%04%00%01%03%00%01%02%00%78%00" + "%20%01%58%01" + "%03%04",
            screen.screenInputBuffer.toString());
    }
}
