/*
 * Checks the health lantern applet against a local HTTP server, with the health status held in a
 * temporary file that tests write or delete between polls. A poll makes the applet's health stream
 * fetch once, then paints the applet into a 32x32 image, so the centre pixel's colour stands for
 * the status it saw. Mails are caught by sending System.out to a buffer during polls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NWSHealthTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File statusFile;
    TestHost host;

    @Before
    public void startServer() throws Exception {
        statusFile = new File(folder.getRoot(), "health.txt");
        host = new TestHost(statusFile);
        host.params.put("HealthURL", "/NWHealth/status");
    }

    @After
    public void stopServer() {
        host.server.stop(0);
    }

    void setStatus(String status) throws Exception {
        // Files.write creates or truncates the file, so each call replaces the whole status.
        Files.write(statusFile.toPath(), status.getBytes());
    }

    int poll(NWSHealth lantern) {
        lantern.healthStream.GetData();
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        lantern.paint(image.getGraphics());
        // The mask drops the alpha byte that getRGB adds, e.g. 0xFFFFFF00 becomes 0xFFFF00, so
        // results compare with plain colour values.
        return image.getRGB(16, 16) & 0xFFFFFF;
    }

    String mailsDuring(NWSHealth lantern, int polls) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            for (int i = 0; i < polls; i++)
                poll(lantern);
        } finally {
            // Restored in finally so that a failing poll does not leave later output going into
            // the buffer.
            System.setOut(out);
        }
        StringBuffer mails = new StringBuffer();
        // Keeps the text between the first '(' and ')' of each line starting with "mail: "; pieces
        // are joined with no separator, so two mails at status 2 would give "22" and the count
        // shows.
        for (String line : printed.toString().split("\n"))
            if (line.startsWith("mail: "))
                mails.append(line.substring(line.indexOf('(') + 1, line.indexOf(')')));
        return mails.toString();
    }

    @Test
    public void lanternShowsTheServerHealth() throws Exception {
        setStatus("2");
        NWSHealth lantern = host.start(new NWSHealth());

        assertEquals(0xFFFF00, poll(lantern));
        assertEquals(2, lantern.healthStream.status);
        setStatus("3");
        assertEquals(0xFF0000, poll(lantern));
        assertEquals(3, lantern.healthStream.status);
        statusFile.delete();
        assertEquals(0xBEBEBE, poll(lantern));
        assertEquals(0, lantern.healthStream.status);
    }

    @Test
    public void clickOpensTheHealthPageOnlyWhenThereIsOne() throws Exception {
        NWSHealth noLink = host.start(new NWSHealth());
        assertFalse(noLink.mouseDown(null, 0, 0));
        assertEquals(0, host.shown.size());

        host.params.put("HealthHTML", "/NWHealth/info");
        host.params.put("HealthHTML_TARGET", "health");
        NWSHealth lantern = host.start(new NWSHealth());
        assertTrue(lantern.mouseDown(null, 0, 0));
        assertEquals("[" + host.root + "NWHealth/info in health]", host.shown.toString());
    }

    @Test
    public void lastingYellowStatusSendsOneMail() throws Exception {
        setStatus("2");
        host.params.put("SmallGIFs", "1");
        host.params.put("NotifyYellow", "1");
        host.params.put("NotifyYellowFirstTime", "0");
        host.params.put("NotifyYellowOtherTime", "0");
        host.params.put("MailURL", "/NWHealth/mail");

        // Two polls at yellow with both delays at 0 must give exactly one mail, carrying 2.
        assertEquals("2", mailsDuring(host.start(new NWSHealth()), 2));
    }

    @Test
    public void mailWaitsForTheFirstTimeAndForItsOwnColour() throws Exception {
        setStatus("3");
        host.params.put("GIFsType", "1");
        host.params.put("NotifyYellow", "1");
        host.params.put("NotifyYellowFirstTime", "0");
        host.params.put("NotifyRed", "1");
        host.params.put("NotifyRedFirstTime", "1");
        host.params.put("MailURL", "/NWHealth/mail");
        NWSHealth lantern = host.start(new NWSHealth());

        // Red has only just been seen, so no mail yet, and the yellow settings with delay 0 must
        // not fire for a red status.
        assertEquals("", mailsDuring(lantern, 2));
        // Moving the change time back 61 seconds is enough for the red delay of 1, so the next
        // poll mails "3".
        lantern.healthStream.statusChangeTime.setTime(System.currentTimeMillis() - 61 * 1000);
        assertEquals("3", mailsDuring(lantern, 1));
    }
}
