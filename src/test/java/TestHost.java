/*
 * Plays the browser for the tests: start makes this object the applet's stub, which also returns
 * itself as the context, then calls only init, never Applet.start. Images come from the server
 * through ImageIO; audio, other applets and streams are not offered.
 */
import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.imageio.ImageIO;

// The applet host of the tests: the page's parameters, its document and code base (the root of
// the NetWare server stand-in, started on a free port), and the documents that the applet asked to show.
class TestHost implements AppletStub, AppletContext {
    HttpServer server;
    String root;
    URL base;
    Hashtable<String, String> params = new Hashtable<String, String>();
    Vector<String> shown = new Vector<String>();

    TestHost(File statusFile) throws Exception {
        server = NWRemoteManager.start(0, statusFile);
        // Port 0 asks for any free port, so the root uses the one actually bound, e.g. port 51234
        // gives a root ending in :51234/.
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        base = new URL(root);
    }

    <A extends Applet> A start(A applet) {
        // The stub must be set before init, since Applet.getParameter and getDocumentBase go
        // through it.
        applet.setStub(this);
        applet.init();
        return applet;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) {
        try {
            return ImageIO.read(url);
        } catch (Exception e) {
            // An unreadable or missing image gives null rather than an exception.
            return null;
        }
    }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
    public void showDocument(URL url) { shown.add(url.toString()); }
    /**
     * Recorded as "url in target", the form the tests compare against.
     */
    public void showDocument(URL url, String target) { shown.add(url + " in " + target); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
