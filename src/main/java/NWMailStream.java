/*
 * Sends a notification as an HTTP GET to a host, port and path, then closes the connection without
 * reading the response. All work happens in the constructor, so creating an instance is the
 * request itself. Errors are printed and then dropped.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class NWMailStream extends Object {
  NWMailStream(String HOST, int PORT, String URLString) {
    URL mailURL = null;
    String protocol = new String("http");

    try {
      mailURL = new URL(protocol, HOST, PORT, URLString);
    } catch (MalformedURLException e) {
		System.out.println("Bad URL:" + HOST + " " + PORT + " " + URLString);
	}
  
    if (mailURL != null) {
	  InputStream mailStream = null;
	  try {
            // Opening the stream is what sends the request; the body is never read.
            mailStream = mailURL.openStream();
      } catch (IOException e) {
        System.out.println("Error opening connection.");
		return;
      }

      if (mailStream != null) {
        try {
		mailStream.close();
        } catch (IOException e) {
		System.out.println("Error closing mail stream.");
        }
      }
    }
  }
}
