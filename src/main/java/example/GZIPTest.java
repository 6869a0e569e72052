package example;

import com.tinyline.util.GZIPInputStream;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

/**
 * This Midlet demonstrates how to use the GZIPInputStream with a J2ME application.
 */
public class GZIPTest extends MIDlet implements Runnable {

    String url = "http://www.demo.example/demo/svg/roadmap.svg";
    String url2 = "http://www.demo.example/demo/svg/roadmap.svgz";
	Gauge gauge = new Gauge("Progress", false, 10, 0);
	Form form = new Form("Progress");

	/**
	 * Show a Form with a progress bar while the SVG files
	 * are loaded
	 */
	public GZIPTest() {
		form.append(gauge);
		Display.getDisplay(this).setCurrent(form);
	}

	public void destroyApp(boolean unconditional) {}

	/**
	 * loads data from the given URL and prints the elapsed time to load the data.
	 */
	void getViaContentConnection(String url) throws IOException {
		ContentConnection c = null;
		int step = 512;
		byte[] data = new byte[step];
		InputStream is = null;

		try {
			c = (ContentConnection) Connector.open(url);
			is = c.openInputStream();
			// Only URLs ending in "svgz" are decompressed; others are read as raw bytes.
			if (url.endsWith("svgz")) {
				is = new GZIPInputStream(is);
			}

			// The timer starts after the connection is opened and the stream wrapped, so only
			// reading and decompression are timed, not connecting.
			long t1 = System.currentTimeMillis();

			while ((is.read(data)) >= 0);

			long t2 = System.currentTimeMillis();

			System.out.println(url + " elapsed time: " + (t2 - t1));
		} finally {
			// Runs even when reading throws; the stream is closed before its connection.
			if (is != null) {
				is.close();
			}

			if (c != null) {
				c.close();
			}
		}
	}

	public void pauseApp() {}

	public void run() {
		try {
			gauge.setLabel("Get using ContentConnection");
			gauge.setValue(2);
			getViaContentConnection(url);
			getViaContentConnection(url2);

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		// Reaches the gauge maximum of 10 even if a load failed.
		gauge.setValue(10);

		notifyDestroyed();
	}

	public void startApp() {
		// Network loading runs off the lifecycle thread so startApp returns promptly.
		new Thread(this).start();
	}
}
