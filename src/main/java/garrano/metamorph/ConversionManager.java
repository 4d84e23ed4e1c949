/*
 * Runs queued conversions one at a time on a single background thread. Callers add jobs to a
 * shared queue and start launches the worker. Its run loop polls the queue, hands each job to the
 * converter, times it and calls its completion handler, then optionally deletes the source;
 * dispose ends the loop. The processQueue flag is volatile so that a dispose from another thread
 * is seen by the worker.
 */
package garrano.metamorph;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ConversionManager implements Runnable {

    public interface IConversionCompletedHandler {
        public void onConversionCompleted(Conversion convertedFile);
    }

    public interface IConversionOutputHandler {
        public void onConversionOutput(Conversion conversion, String line);
    }


    private IConverter converter;
    private Queue<Conversion> queue;
    private volatile boolean processQueue;


    /**
     * Picks an executable name by operating system and looks for it relative to the working
     * directory, failing early with an explanatory message if it is absent; createConverter then
     * checks the same path again.
     */
    public ConversionManager() throws FileNotFoundException {
        String converterPath = null;
        switch(GlobalClient.getClientOS()) {
            case Windows:
                converterPath = "ffmpeg.exe";
                break;
            case Linux:
                converterPath = "ffmpeg.lame";
                break;
            case Mac:
                converterPath = "ffmpeg.dat";
                break;
        }

        File file = new File(converterPath);
        if(!file.exists()) {
            throw new FileNotFoundException("File " + converterPath + " was not found in the root folder of this library, please acquire this file.");
        }

        converter = createConverter(converterPath);
        queue = new LinkedBlockingQueue<Conversion>();
    }

    /**
     * Skips the operating-system lookup and the explanatory message; the converter's constructor
     * alone decides whether the path exists.
     */
    public ConversionManager(String converterPath) throws FileNotFoundException {
        converter = createConverter(converterPath);
        queue = new LinkedBlockingQueue<Conversion>();
    }

    /**
     * Protected so a subclass can return another IConverter; both constructors use whatever it
     * returns.
     */
    protected IConverter createConverter(String path) throws FileNotFoundException {
        return new FFMpegWrapper(path);
    }

    public void add(String source, String destination, IConversionCompletedHandler callback) {
        add(source, destination, callback, false);
    }

    /**
     * A source path that does not exist is dropped with no error and no callback, so a caller
     * waiting on its handler is never notified.
     */
    public void add(String source, String destination, IConversionCompletedHandler callback, boolean deleteSourceAfterConvert) {
        File file = new File(source);
        if(file.exists()) {
            synchronized (queue) {
                Conversion conversion = new Conversion(source, destination, callback);
                conversion.setDeleteSourceAfterCompletion(deleteSourceAfterConvert);
                queue.add(conversion);
            }
        }
    }

    public void start() {
        Thread thread = new Thread(this);
        // The flag is set before the thread starts, so the loop condition is already true on its
        // first check.
        processQueue = true;
        thread.start();
    }

    public void run() {
        while(processQueue) {
            Conversion conversion = null;

            synchronized (queue) {
                conversion = queue.poll();
            }

            if(conversion != null) {
               // A job polled after dispose is not converted, and since it has already left the
               // queue it is not processed later either.
               if(processQueue && converter != null) {
                   System.out.println("Conversion: " + conversion.getSource() + " to " + conversion.getDestination() + " started ...");
                   conversion.setStarted(Calendar.getInstance().getTime());
                   converter.convert(conversion);
                   conversion.setFinished(Calendar.getInstance().getTime());
                   System.out.println("Conversion: " + conversion.getSource() + " to " + conversion.getDestination() + " finished in " + conversion.getElapsedMs() + " ms.");
                   if(conversion.getCallback() != null) {
                       conversion.getCallback().onConversionCompleted(conversion);
                   }

                   // Deletion comes after the callback, so the callback can still read the source
                   // file. A failed conversion keeps its source.
                   if(conversion.isDeleteSourceAfterCompletion() && !conversion.isFailed()) {
                       File source = new File(conversion.getSource());
                       source.delete();
                   }
                }
            } else {
                // With an empty queue the loop sleeps 100 ms before polling again rather than
                // spinning.
                try {
                    Thread.sleep(100);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void dispose() {
        processQueue = false;
    }
}
