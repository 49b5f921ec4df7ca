import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import org.junit.Test;

public class NwscreenTest {

    nwscreen press(nwscreen screen, String button) {
        screen.actionPerformed(new ActionEvent(screen, ActionEvent.ACTION_PERFORMED, button));
        screen.ScreenInput();
        return screen;
    }

    @Test
    public void fontButtonsSendTheBrowserToTheNextFontSize() throws Exception {
        TestHost host = new TestHost("http://127.0.0.1:8008/ServerScreens/NWSCRAPP/1/FONT/12");
        host.params.put("fontSize", "12");
        host.params.put("screen", "1");
        nwscreen screen = host.start(new nwscreen());

        press(screen, "Font +");
        press(screen, "Font -");

        assertEquals("[http://127.0.0.1:8008/ServerScreens/NWSCRAPP/0/FONT/13, "
            + "http://127.0.0.1:8008/ServerScreens/NWSCRAPP/0/FONT/11]", host.shown.toString());
    }
}
