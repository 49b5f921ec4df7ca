/*
 * Polls a URL that returns a plain numeric status and keeps the latest value, noting when it
 * changed so a caller can time notifications. GetData opens the stream, reads up to 64 bytes,
 * parses them as a long and compares the result with the previous status. A new status above 1
 * stamps the current time and rearms mail notification. A new status of 1 or lower sets the change
 * time to zero. A failed open or read leaves status at 0.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

class NWHealthStream extends Object {
	URL updateURL;
	long status;
	URLConnection URLConn;
	/**
	 * Set to false only when a successful poll returns the same status as before.
	 */
	boolean statusChange = true;
	int readSize;
	int dataCount;
	/**
	 * Mutated in place rather than replaced, so holders of this Date, such as NWSHealth, see each
	 * update and can reset it.
	 */
	Date statusChangeTime;
	boolean mailNotificationDone;
	InputStream updateStream;

	NWHealthStream(URL updateURL) {
		this.updateURL = updateURL;
		this.statusChangeTime = new Date();
		this.mailNotificationDone = false;
	}

	public void GetData() {
		byte[] b = new byte[64];
		long tempStatus;
		// Save the previous status and zero the current one, so any early return below leaves
		// status at 0.
		tempStatus = status;
		status = 0;
		statusChange = true;

		try {
			updateStream = updateURL.openStream();
		} catch (IOException e) {
			System.out.println("Error opening connection.");
			status = 0;
			statusChange = true;
			return;
		}

		if (updateStream != null) {
			try {
				readSize = updateStream.read(b);
			} catch (IOException e) {
				System.out.println("Error reading.");
				status = 0;
				statusChange = true;
				return;
			}

			long lStatus;

			// Only the bytes actually read are parsed; for example, a body of "3" gives readSize 1
			// and the substring "3", so lStatus is 3.
			lStatus = Long.parseLong(new String(b).substring(0, readSize));

			if (lStatus != tempStatus) {
				statusChange = true;
				status = lStatus;
				if (status <= 1) {
					statusChangeTime.setTime(0);
				} else {
					long timeNow = new Date().getTime();
					statusChangeTime.setTime(timeNow);
					// A fresh change to a yellow or red level allows one more notification cycle.
					mailNotificationDone = false;
				}
			} else {
				statusChange = false;
				status = tempStatus;
			}

			try {
				updateStream.close();
			} catch (IOException e) {
				System.out.println("Error closing.");
			}
		}
	}
}
