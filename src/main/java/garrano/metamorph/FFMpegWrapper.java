/*
 * Runs an external converter executable as a child process for one Conversion, passing the source
 * after -i and the destination as the last argument. Output lines are echoed to the console and
 * forwarded to the job's output handler. A non-zero exit code sets the failed flag, and any I/O or
 * interrupt error also marks the job failed.
 */
package garrano.metamorph;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

public class FFMpegWrapper implements IConverter {
    private String executablePath;

    /**
     * The path is checked once here and stored; convert does not check it again.
     */
    public FFMpegWrapper(String executablePath) throws FileNotFoundException {
        File file = new File(executablePath);
        if(!file.exists()) {
            throw new FileNotFoundException(executablePath);
        }

        this.executablePath = executablePath;
    }

    public void convert(Conversion conversion) {
        Runtime runtime = Runtime.getRuntime();

        try {
            String execCommand = null;
            Process process = null;

            switch (GlobalClient.os) {
                case Windows:
                        // On Windows the whole command is one string, so each path is wrapped in
                        // double quotes to keep a name with spaces, such as tone sample.mp3, a
                        // single argument.
                        execCommand = "\"" + executablePath + "\" -i \"" + conversion.getSource() + "\" \"" + conversion.getDestination() + "\"";
                        process = runtime.exec(execCommand);
                    break;
                case Linux: case Mac:
                        File source = new File(conversion.getSource());
                        File dest = new File(conversion.getDestination());
                        // An argument array needs no quoting. The executable and both paths are made
                        // absolute first, so that a bare name is found in the working directory, not on the PATH.
                        String[] execCommands = { new File(executablePath).getAbsolutePath(), "-i", source.getAbsolutePath(), dest.getAbsolutePath() };
                        process = runtime.exec(execCommands);
                    break;
            }

            // ffmpeg reports its progress on the error stream
            Scanner scanner = new Scanner(process.getErrorStream());
            while(scanner.hasNext()) {
                String next = scanner.nextLine();
                System.out.println(next);
                if(conversion.getOutputCallback() != null) {
                    conversion.getOutputCallback().onConversionOutput(conversion, next);
                }
            }

            // Reached only after the error stream has ended; any exit code other than 0 marks the
            // job failed.
            conversion.setFailed(process.waitFor() != 0);

            // Only on Linux is standard output also drained and forwarded, and only after the
            // process has exited.
            if(GlobalClient.os == GlobalClient.ClientOS.Linux) {
                scanner = new Scanner(process.getInputStream());

                while (scanner.hasNext()) {
                    String next = scanner.nextLine();
                    System.out.println(next);
                    if(conversion.getOutputCallback() != null) {
                        conversion.getOutputCallback().onConversionOutput(conversion, next);
                    }
                }

                process.exitValue();
            }

            // The process has ended, so its three streams are closed to release their descriptors.
            process.getErrorStream().close();
            process.getInputStream().close();
            process.getOutputStream().close();

        } catch (IOException e) {
            // Either exception leaves failed set to true, so the manager keeps the source file.
            conversion.setFailed(true);
            e.printStackTrace();
        } catch (InterruptedException e) {
            conversion.setFailed(true);
            e.printStackTrace();
        }
    }


}
