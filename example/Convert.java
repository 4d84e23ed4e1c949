import garrano.metamorph.Conversion;
import garrano.metamorph.ConversionManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Converts each SOURCE DEST pair given on the command line through the queue, one at a time.
 * Run from the project root after mvn compile:
 * java -cp target/classes example/Convert.java SOURCE DEST [SOURCE DEST ...]
 */
public class Convert {

    public static void main(String[] args) throws FileNotFoundException {
        final ConversionManager manager = new ConversionManager();
        manager.start();

        // add drops a source that does not exist without calling back, so the last pair whose
        // source exists is the one that disposes the manager.
        int last = -1;
        for(int i = 0; i + 1 < args.length; i += 2) {
            if(new File(args[i]).exists()) {
                last = i;
            }
        }
        if(last < 0) {
            manager.dispose();
        }

        for(int i = 0; i + 1 < args.length; i += 2) {
            final boolean isLast = i == last;
            manager.add(args[i], args[i + 1], new ConversionManager.IConversionCompletedHandler() {
                public void onConversionCompleted(Conversion convertedFile) {
                    System.out.println((convertedFile.isFailed() ? "Failed " : "Converted ") + convertedFile.getDestination() + " in " + convertedFile.getElapsedMs() + " ms.");
                    if(isLast) {
                        manager.dispose();
                    }
                }
            });
        }
    }
}
