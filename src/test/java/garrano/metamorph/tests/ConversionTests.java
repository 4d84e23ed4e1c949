/*
 * Converts a sample MP3 to WAV through a real ConversionManager and checks the result from the
 * completion handler. Each test gets a fresh manager whose worker thread is started in init and
 * stopped in destroy.
 */
package garrano.metamorph.tests;

import garrano.metamorph.Conversion;
import garrano.metamorph.ConversionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConversionTests {

    ConversionManager manager;

    @Before
    public void init() {
        try {
            // If the executable is missing, the exception is only printed and manager stays null,
            // so test1 then fails with a NullPointerException.
            manager = new ConversionManager();
            manager.start();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /*** Test 1 Test conversion on the manager's worker thread ***/
    private volatile boolean test1_converted = false;

    @Test
    public void test1() {
        test1_converted = false;

        String source = "src/test/resources/tone sample.mp3";
        String destination = "target/tone sample.wav";

        File dest = new File(destination);
        if(dest.exists()) {
            dest.delete();
        }

        manager.add(source, destination, callback);
        long start = Calendar.getInstance().getTimeInMillis();
        // Waits up to 30 * 6000 = 180000 ms, three minutes, polling every 100 ms for the flag that
        // the handler sets.
        while(Calendar.getInstance().getTimeInMillis() - start < 30 * 6000 && !test1_converted) {
            try {
                Thread.sleep(100);
            } catch(Exception ex) {

            }
        }

        Assert.assertTrue(test1_converted);
    }

    private ConversionManager.IConversionCompletedHandler callback = new ConversionManager.IConversionCompletedHandler() {
        public void onConversionCompleted(Conversion convertedFile) {
            File dest = new File(convertedFile.getDestination());
            // Runs on the manager's thread; the volatile field makes the value visible to the
            // waiting test thread.
            test1_converted = dest.exists();
        }
    };

    @After
    public void destroy() {
        if(manager != null) {
            manager.dispose();
        }
    }

}
