/*
 * Exercises the conversion queue and its parts: ConversionManager fed source and destination
 * pairs, FFMpegWrapper converting one Conversion while streaming output lines, a subclass
 * supplying its own IConverter, operating-system detection in GlobalClient, and the elapsed time
 * on Conversion. Callbacks run on the manager's worker thread, so results go into synchronized
 * lists that waitForSize polls before any assertion. Tests that run a real converter expect an
 * executable named ffmpeg.lame and the sample mp3 under the working directory.
 */
package garrano.metamorph.tests;

import garrano.metamorph.Conversion;
import garrano.metamorph.ConversionManager;
import garrano.metamorph.FFMpegWrapper;
import garrano.metamorph.GlobalClient;
import garrano.metamorph.IConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobsTests {

    /**
     * Relative to the working directory, so the tests must run from the project root; the space in
     * the name means every conversion here also passes a path containing a space.
     */
    private static final String SAMPLE = "src/test/resources/tone sample.mp3";

    /**
     * Each test gets a fresh directory, removed afterwards, for copies and outputs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Filled on the manager's worker thread: each finished conversion, and whether its source was
    // still there when its callback ran.
    private final List<Conversion> completed = Collections.synchronizedList(new ArrayList<Conversion>());
    private final List<Boolean> sourceAtCallback = Collections.synchronizedList(new ArrayList<Boolean>());

    /**
     * Source existence is recorded before the conversion is added, so once completed reaches a
     * size the matching sourceAtCallback entry is already there.
     */
    private ConversionManager.IConversionCompletedHandler callback = new ConversionManager.IConversionCompletedHandler() {
        public void onConversionCompleted(Conversion convertedFile) {
            sourceAtCallback.add(new File(convertedFile.getSource()).exists());
            completed.add(convertedFile);
        }
    };

    // Waits at most 30 seconds for the list to reach the size, checking every 100 ms.
    private void waitForSize(List<?> list, int size) throws InterruptedException {
        // On timeout this just returns; the size assertions that follow report the shortfall.
        long start = System.currentTimeMillis();
        while(list.size() < size && System.currentTimeMillis() - start < 30000) {
            Thread.sleep(100);
        }
    }

    @Test
    public void pathConstructorConvertsDropsMissingSourcesAndDeletesOnRequest() throws Exception {
        File copy = new File(folder.getRoot(), "copy of sample.mp3");
        Files.copy(new File(SAMPLE).toPath(), copy.toPath());
        File first = new File(folder.getRoot(), "first.wav");
        File second = new File(folder.getRoot(), "second.wav");
        File empty = folder.newFile("empty.mp3");

        ConversionManager manager = new ConversionManager(new File("ffmpeg.lame").getAbsolutePath());
        manager.start();
        // A missing source is dropped without a callback, so four adds give only three
        // completions.
        manager.add(new File(folder.getRoot(), "missing.mp3").getPath(), "missing.wav", callback);
        // The trailing true asks for the source to be deleted afterwards, which is why a copy is
        // used rather than the shared sample.
        manager.add(copy.getPath(), first.getPath(), callback, true);
        manager.add(SAMPLE, second.getPath(), callback);
        manager.add(empty.getPath(), new File(folder.getRoot(), "third.wav").getPath(), callback, true);
        waitForSize(completed, 3);
        manager.dispose();

        // The dropped source never reaches the list, so index 0 is the copy, index 1 the sample
        // and index 2 the empty file, in queue order.
        Assert.assertEquals(3, completed.size());
        Assert.assertEquals(first.getPath(), completed.get(0).getDestination());
        Assert.assertTrue(first.length() > 0 && second.length() > 0);
        // True here while the copy is gone by the end, so deletion happens only after the callback
        // has returned.
        Assert.assertEquals(true, sourceAtCallback.get(0));
        Assert.assertFalse(copy.exists());
        Assert.assertTrue(new File(SAMPLE).exists());
        // ffmpeg fails on an empty file: the callback is told, and the source is kept.
        Assert.assertFalse(completed.get(0).isFailed() || completed.get(1).isFailed());
        Assert.assertTrue(completed.get(2).isFailed());
        Assert.assertTrue(empty.exists());
    }

    @Test
    public void wrapperHandsEachOutputLineToTheHandler() throws Exception {
        final List<String> lines = new ArrayList<String>();
        File destination = new File(folder.getRoot(), "out put.wav");
        Conversion conversion = new Conversion(SAMPLE, destination.getPath(), null);
        conversion.setOutputCallback(new ConversionManager.IConversionOutputHandler() {
            public void onConversionOutput(Conversion conversion, String line) {
                lines.add(line);
            }
        });

        // convert returns only when the conversion has finished, so the file and the collected
        // lines can be checked straight away.
        new FFMpegWrapper("ffmpeg.lame").convert(conversion);

        Assert.assertTrue(destination.length() > 0);
        Assert.assertTrue(lines.toString().contains("Output #0, wav"));

        // A file that is there but cannot be run fails to start.
        Conversion unstarted = new Conversion(SAMPLE, new File(folder.getRoot(), "unstarted.wav").getPath(), null);
        // newFile creates an empty file under the converter's name; convert marks the conversion
        // failed instead of throwing.
        new FFMpegWrapper(folder.newFile("ffmpeg.lame").getPath()).convert(unstarted);
        Assert.assertTrue(unstarted.isFailed());
    }

    @Test
    public void subclassConverterRunsInQueueOrderUntilDisposed() throws Exception {
        final List<String> converted = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch release = new CountDownLatch(1);
        // This path does not exist, yet construction succeeds because createConverter is
        // overridden, unlike the refused path in the OS test.
        ConversionManager manager = new ConversionManager("no converter here") {
            protected IConverter createConverter(String path) {
                return new IConverter() {
                    public void convert(Conversion conversion) {
                        converted.add(conversion.getDestination());
                        // The third conversion holds the worker until the test releases it.
                        if(converted.size() == 3) {
                            try {
                                release.await(30, TimeUnit.SECONDS);
                            } catch(InterruptedException ex) {
                            }
                        }
                    }
                };
            }
        };
        // Both are queued before start and are converted in that order once the worker begins.
        manager.add(SAMPLE, "a", callback);
        manager.add(SAMPLE, "b", callback);
        manager.start();
        waitForSize(completed, 2);
        Assert.assertEquals("[a, b]", converted.toString());
        // Even a converter that does nothing leaves both start and finish times set, so neither
        // elapsed value is the -1 of an unset time.
        Assert.assertTrue(completed.get(0).getElapsedMs() >= 0 && completed.get(1).getElapsedMs() >= 0);

        manager.add(SAMPLE, "c", callback);
        manager.add(SAMPLE, "d", callback);
        waitForSize(converted, 3);
        // The worker is blocked inside c; d is still queued when dispose is called.
        manager.dispose();
        release.countDown();
        // Gives the released worker time to take d; the assertion then shows dispose kept d from
        // being converted.
        Thread.sleep(500);
        Assert.assertEquals("[a, b, c]", converted.toString());
    }

    @Test
    public void converterIsPickedByOsNameAndRefusedWhenMissing() throws Exception {
        // os.name is shared by the whole JVM, so it is restored in finally whatever fails.
        String osName = System.getProperty("os.name");
        try {
            // Linux first: should GlobalClient load here, its cached os is then this machine's.
            System.setProperty("os.name", "Linux");
            Assert.assertEquals(GlobalClient.ClientOS.Linux, GlobalClient.getClientOS());
            System.setProperty("os.name", "Mac OS X");
            Assert.assertEquals(GlobalClient.ClientOS.Mac, GlobalClient.getClientOS());
            System.setProperty("os.name", "Windows 10");
            Assert.assertEquals(GlobalClient.ClientOS.Windows, GlobalClient.getClientOS());
            try {
                // With os.name reporting Windows, the default constructor looks for ffmpeg.exe,
                // which is not present, and refuses.
                new ConversionManager();
                Assert.fail();
            } catch(FileNotFoundException ex) {
                Assert.assertTrue(ex.getMessage().contains("ffmpeg.exe"));
            }
        } finally {
            System.setProperty("os.name", osName);
        }

        try {
            // The temporary folder holds no ffmpeg.lame, so the explicit path is refused as well.
            new ConversionManager(new File(folder.getRoot(), "ffmpeg.lame").getPath());
            Assert.fail();
        } catch(FileNotFoundException ex) {
        }
    }

    @Test
    public void elapsedIsFinishMinusStartAndMinusOneWhileUnset() {
        Conversion conversion = new Conversion(SAMPLE, "out.wav", null);
        // Started at 1000 ms with no finish gives -1; a finish of 2500 ms then gives 2500 - 1000 =
        // 1500.
        conversion.setStarted(new Date(1000));
        Assert.assertEquals(-1, conversion.getElapsedMs());
        conversion.setFinished(new Date(2500));
        Assert.assertEquals(1500, conversion.getElapsedMs());
    }
}
