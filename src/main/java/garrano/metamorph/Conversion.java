/*
 * Holds one queued conversion job: the source and destination paths, the completion and per-line
 * output handlers, and flags filled in while it runs. The manager creates it in add and stamps the
 * start and finish times around the convert call. The converter sets the failed flag, and the
 * completion handler later reads these values back.
 */
package garrano.metamorph;

import java.util.Date;

public class Conversion {
    private String source;
    private String destination;
    private Date started;
    private Date finished;
    private ConversionManager.IConversionCompletedHandler callback;
    private ConversionManager.IConversionOutputHandler outputCallback;
    private boolean deleteSourceAfterCompletion;
    private boolean failed;


    /**
     * Only the paths and the completion handler are set here; the output handler stays null and
     * the delete flag stays false until their setters are called.
     */
    public Conversion(String source, String destination, ConversionManager.IConversionCompletedHandler callback) {
        this.source = source;
        this.destination = destination;
        this.callback = callback;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public ConversionManager.IConversionCompletedHandler getCallback() {
        return callback;
    }

    public void setOutputCallback(ConversionManager.IConversionOutputHandler outputCallback) {
        this.outputCallback = outputCallback;
    }

    public ConversionManager.IConversionOutputHandler getOutputCallback() {
        return outputCallback;
    }

    public void setDeleteSourceAfterCompletion(boolean deleteSourceAfterCompletion) {
        this.deleteSourceAfterCompletion = deleteSourceAfterCompletion;
    }

    public boolean isDeleteSourceAfterCompletion() {
        return deleteSourceAfterCompletion;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * True when the converter could not start or ended with an error. The manager then keeps the
     * source file.
     */
    public boolean isFailed() {
        return failed;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getStarted() {
        return started;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public Date getFinished() {
        return finished;
    }

    /**
     * Returns -1 until both stamps are set; a start at 1000 ms and a finish at 3500 ms give 2500.
     */
    public long getElapsedMs() {
        if(started != null && finished != null) {
            return finished.getTime() - started.getTime();
        }

        return -1;
    }
}
