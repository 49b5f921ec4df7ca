// Stand-in for the browser's JavaScript bridge (netscape.javascript.JSObject), which the
// browser's Java plug-in supplied and which today's JDK and applet host do not have.
// Only what nwscreen calls: eval prints the script, and a script of the form
// "window.location = '<path>';" has the applet's AppletContext show that document and,
// as the browser left the page for it, stops the applet.
package netscape.javascript;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

public class JSObject {
    Applet applet;

    JSObject(Applet applet) {
        this.applet = applet;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject(applet);
    }

    public Object getMember(String name) {
        return new JSObject(applet);
    }

    public Object eval(String s) {
        String location = "window.location = '";

        System.out.println("JavaScript: " + s);
        if (s.startsWith(location) && s.endsWith("';")) {
            String path = s.substring(location.length(), s.length() - 2);
            try {
                applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), path));
                applet.stop();
            } catch (MalformedURLException e) {
                System.out.println("Bad URL:" + path);
            }
        }
        // Always null in this stub, unlike the real eval, which returns the script's result.
        return null;
    }
}
