/*
 * An applet that shows one of four images for a polled status and opens a configured page when
 * clicked. init reads the applet parameters, builds the status URL and the page URL, and picks an
 * image set and background from GIFsType. start launches a thread whose run loop calls GetData,
 * repaints and sleeps. paint draws the image for the status, and for statuses 2 and 3 it calls
 * CheckMailNotification, which sends an NWMailStream request once the configured minutes have
 * passed since the status changed. stop clears updateThread, which ends the loop at its next
 * check.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class NWSHealth extends Applet implements Runnable {
    URL streamURL, healthURL;
    Cursor handCursor;
    Thread updateThread;
    String paramString, healthString;
	String mailURLString, serverNameString;
    String mouseOverMessage;
    NWHealthStream healthStream;
    Image greenLantern, yellowLantern, badLantern, redLantern;
    boolean finalExitFlag = false;
    int GIFsType = 0, refreshRate = 4;
    boolean notifyYellowFlag = false;
    /**
     * The ThisTime values hold the current wait in minutes; they start at FirstTime and move to
     * OtherTime after the first send.
     */
    int notifyYellowFirstTime, notifyYellowOtherTime, notifyYellowThisTime;
    boolean notifyRedFlag = false;
    int notifyRedFirstTime, notifyRedOtherTime, notifyRedThisTime;
    String HealthHTML_TARGET;
	Color backgroundColor;
	/**
	 * host and port are also the target of the mail requests.
	 */
	int port = 0;
	String host;

    public void init() {
		String protocol = new String("http");
		handCursor = new Cursor(Cursor.HAND_CURSOR);
		host = getParameter("Host");
		paramString = getParameter("Port");
    	if (paramString != null) {
			port = Integer.parseInt(paramString);
		}
		
		paramString = getParameter("GIFsType");
        if (paramString != null) {
			GIFsType = Integer.parseInt(paramString);
		}
		
		// The mere presence of SmallGIFs forces image set 1, overriding GIFsType.
		paramString = getParameter("SmallGIFs");
        if (paramString != null) {
			GIFsType = 1;
		}
		
        paramString = getParameter("Delay");
        if (paramString != null) {
	            // Seconds between polls.
	            refreshRate = Integer.parseInt(paramString);
		}
			
        paramString = getParameter("HealthURL");
        if (paramString != null) {
			try {
				// With a Host parameter the status URL is absolute over http; without one it
				// resolves against the page's document base.
				if (host != null) {
					streamURL = new URL(protocol, host, port, paramString);
				} else
					streamURL = new URL(getDocumentBase(), paramString);
			} catch (MalformedURLException e) {
				System.out.println("Bad URL:"+getDocumentBase( ).toString() + paramString);
			}
			
			healthStream = new NWHealthStream(streamURL);
		}

        healthString = getParameter("HealthHTML");
			
		try {
			if (healthString == null)
				healthString = "/"; // Default to the server root if none specified
				
 	    	// Without a Host parameter, host and port are taken from the document base, so the
 	    	// mail requests go to that server too.
 	    	if (host == null) {
				protocol = getDocumentBase().getProtocol();
				host = getDocumentBase().getHost();
				port = getDocumentBase().getPort();
			}
			
			healthURL = new URL(protocol, host, port, healthString);
		} catch (MalformedURLException e) {
			System.out.println("Bad URL:"+getCodeBase().toString() + healthString);
		}
			
			
		HealthHTML_TARGET = getParameter("HealthHTML_TARGET");
		
		paramString = getParameter("NotifyYellow");	
		// Only the presence of these flags matters, not their value.
		if (paramString != null) notifyYellowFlag = true;

		paramString = getParameter("NotifyYellowFirstTime");
		if (paramString != null) {
			notifyYellowFirstTime = Integer.parseInt(paramString);
			notifyYellowThisTime = notifyYellowFirstTime;
		}
		
		paramString = getParameter("NotifyYellowOtherTime");
		if (paramString != null) notifyYellowOtherTime = Integer.parseInt(paramString);

		paramString = getParameter("NotifyRed");
		if (paramString != null) notifyRedFlag = true;

		paramString = getParameter("NotifyRedFirstTime");
		if (paramString != null) {
			notifyRedFirstTime = Integer.parseInt(paramString);
			notifyRedThisTime = notifyRedFirstTime;
		}
		
		paramString = getParameter("NotifyRedOtherTime");
		if (paramString != null) notifyRedOtherTime = Integer.parseInt(paramString);
		
		serverNameString = getParameter("ServerName");
		
		mailURLString = getParameter("MailURL");

		mouseOverMessage = getParameter("MouseOverMsg");	
		if (mouseOverMessage == null) mouseOverMessage = new String("View the NetWare Server Health Information");
		
	    // Set 1 and the default share images but differ in background; sets 2 to 4 share a gray
	    // background.
	    if (GIFsType == 1) {
	        greenLantern = getImage(getCodeBase(), "NRMsgood.GIF");
	        yellowLantern = getImage(getCodeBase(), "NRMssusp.GIF");
	        redLantern = getImage(getCodeBase(), "NRMsbad.GIF");
			badLantern = getImage(getCodeBase(), "NRMslost.GIF");
			backgroundColor = new Color(255,255,255);
	    }
        else if (GIFsType == 2) {
	        greenLantern = getImage(getCodeBase(), "GREENLITE.GIF");
	        yellowLantern = getImage(getCodeBase(), "YELLOWLITE.GIF");
    	    redLantern = getImage(getCodeBase(), "REDLITE.GIF");
			badLantern = getImage(getCodeBase(), "NOLITE.GIF");
			backgroundColor = new Color(142,158,166);
	    }
        else if (GIFsType == 3) {
	        greenLantern = getImage(getCodeBase(), "G3.GIF");
	        yellowLantern = getImage(getCodeBase(), "Y3.GIF");
			redLantern = getImage(getCodeBase(), "R3.GIF");
			badLantern = getImage(getCodeBase(), "N3.GIF");
			backgroundColor = new Color(142,158,166);
	    }
        else if (GIFsType == 4) {
	        greenLantern = getImage(getCodeBase(), "3GRN.GIF");
	        yellowLantern = getImage(getCodeBase(), "3YEL.GIF");
			redLantern = getImage(getCodeBase(), "3RED.GIF");
			badLantern = getImage(getCodeBase(), "3BLK.GIF");
			backgroundColor = new Color(142,158,166);
	    }
	    else {
    	    greenLantern = getImage(getCodeBase(), "NRMsgood.GIF");
        	yellowLantern = getImage(getCodeBase(), "NRMssusp.GIF");
    	    redLantern = getImage(getCodeBase(), "NRMsbad.GIF");
	        badLantern = getImage(getCodeBase(), "NRMslost.GIF");
			backgroundColor = new Color(147,146,121);
	    }
    }

    public void start() {
        if (updateThread == null) {
            updateThread = new Thread(this);
            updateThread.start();
        }
    }

    public void stop() {
        if (updateThread != null) {
            updateThread = null;
        }
    }
	
    public void run() {
	    // The loop runs only while this thread is still updateThread; stop nulls it, so the loop
	    // exits after the current sleep.
	    while (Thread.currentThread() == updateThread) {
    		healthStream.GetData();
			repaint();

			try {
		    	// For example, Delay 4 gives a 4000 ms sleep.
		    	Thread.sleep(refreshRate * 1000);   
			} catch (InterruptedException e) {
			}		    
    	}
    }
    
    public void CheckMailNotification() {
    
    	// Notifications are checked only for image set 1.
    	if (GIFsType == 1) {
    	
			long mSecondsToWait = 0;
			// Converts minutes to milliseconds; for example, 5 gives 300000. Other statuses keep a
			// wait of 0.
			if (healthStream.status == 2)
				mSecondsToWait = notifyYellowThisTime * 60 * 1000;
	
			if (healthStream.status == 3)
				mSecondsToWait = notifyRedThisTime * 60 * 1000;
			
			Date now = new Date();
			// Due time is the change time plus the wait; the change time is reset below after each
			// repeat send.
			Date notifyDueTime = new Date(healthStream.statusChangeTime.getTime() + mSecondsToWait);
			
			if (
				notifyYellowFlag &&
				!healthStream.mailNotificationDone &&
				(healthStream.status == 2) &&
				now.getTime() >= notifyDueTime.getTime()
				)
			{
				// The status goes in the query string; for example, MailURL "/notify" with status
				// 2 requests "/notify?2".
				new NWMailStream(host, port, mailURLString + "?" +
					healthStream.status);
				// An OtherTime of 0 means one send per change. Otherwise the next send comes
				// OtherTime minutes after this one, because the change time is restarted at now.
				if (notifyYellowOtherTime == 0)
					healthStream.mailNotificationDone = true;
				else {
					notifyYellowThisTime = notifyYellowOtherTime;
					healthStream.statusChangeTime.setTime(now.getTime());
				}
			}
				
			if (
				notifyRedFlag &&
				!healthStream.mailNotificationDone &&
				(healthStream.status == 3) &&
				now.getTime() >= notifyDueTime.getTime()
				)
			{
				new NWMailStream(host, port, mailURLString + "?" +
					healthStream.status);
				if (notifyRedOtherTime == 0)
					healthStream.mailNotificationDone = true;
				else {
					notifyRedThisTime = notifyRedOtherTime;
					healthStream.statusChangeTime.setTime(now.getTime());
				}
		    }
    	}
    }

    /**
     * Calls paint directly instead of the default update, which clears the area first.
     */
    public void update(Graphics g) {
		paint(g);
    }

    public void paint(Graphics g) {
    	setBackground(backgroundColor);
    	
        // Status 0, which follows a failed poll, and any unexpected value fall to the default
        // image.
        switch ((int)healthStream.status) {
					case 1:
	        			g.drawImage(greenLantern, 0, 0, this);
	        			break;
		            case 2:
						g.drawImage(yellowLantern, 0, 0, this);
						// The notification check rides on repainting, so it runs on each poll
						// while the status is yellow or red.
						CheckMailNotification();
	        			break;
		            case 3:
						g.drawImage(redLantern, 0, 0, this);
						CheckMailNotification();
	        			break;
					default:
						g.drawImage(badLantern, 0, 0, this);
	        }
    }

    public boolean mouseDown(Event e, int x, int y) {
		// A length above 1 excludes the default "/", so clicks act only when HealthHTML names a
		// longer path.
		if (healthString.length() > 1) {
			if (HealthHTML_TARGET != null)
	            getAppletContext().showDocument(healthURL, HealthHTML_TARGET);
	    	else
		       	getAppletContext().showDocument(healthURL);
			finalExitFlag = true;
			// Returning true marks the event as handled.
			return true;
		}
		else
			return false;
    }

    public boolean mouseEnter (Event e, int x, int y) {
		if (healthString.length() > 1) {
		 	setCursor(handCursor);
	 		getAppletContext().showStatus(mouseOverMessage);
	 		return true;
        }
		else
			return false;
    }

    public boolean mouseExit (Event e, int x, int y) {
		// Returns false, leaving the exit event unhandled.
		return false;
    }
}
