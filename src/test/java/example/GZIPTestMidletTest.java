/*
 * Runs the example.GZIPTest MIDlet in a separate JVM under MicroEmulator's headless launcher,
 * started through StubServer.main so that its HTTP requests go to the local stub, and checks that
 * its output reports fetching both the plain and the gzipped file.
 */
package example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** The MIDlet in its host, MicroEmulator, as the README starts it, against the stub demo host. */
public class GZIPTestMidletTest {
    @Test
    public void midletFetchesThePlainAndTheGzippedFile() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "stubhost.StubServer",
                "org.microemu.app.Headless", "--rms", "memory", "--appclassloader", "system", "--quit", "example.GZIPTest")
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // The output is read to its end before waiting, so the child never stalls on a full pipe.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("http://www.demo.example/demo/svg/roadmap.svg elapsed time: "));
        assertTrue(printed, printed.contains("http://www.demo.example/demo/svg/roadmap.svgz elapsed time: "));
    }
}
