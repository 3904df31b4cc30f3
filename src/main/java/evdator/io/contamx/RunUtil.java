/*
 * Runs the ContamX solver on a project file and then the simread tool on its results, sending the
 * output of both processes to an optional RunSimDlg. run builds each command from a fixed
 * subfolder of the install folder and uses the input file's folder as the working directory. It
 * starts simread only when the solver exits with 0. exec is the shared process driver: one thread
 * feeds scripted lines to the child's standard input, and two more drain standard output and
 * standard error through one semaphore-guarded consumer. fixSqlite3OutputFilename is separate and
 * renames a fresh .sqlite3 result after a run.
 */
package evdator.io.contamx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;

import evdator.gui.RunSimDlg;

public class RunUtil {

    /**
     * Resolves a tool by file name inside the fixed solver subfolder of installDir, without
     * checking that the file exists.
     */
    private static File cxExe(String installDir, String name) {
        return new File(new File(installDir, "contam-x-3.4.0.3-Windows-64bit"), name);
    }

    public static int run(String installFolder, File input, PrjData data, RunSimDlg dlg) throws IOException, InterruptedException {
        if (dlg != null) {
            dlg.setTitleFromPath(input.getName());
        }
        File contamx = cxExe(installFolder, "contamx3.exe");

        // Only the file name is passed, so the command depends on the working directory set next
        // being the input file's folder.
        ProcessBuilder pbSim = new ProcessBuilder(contamx.getPath(), input.getName());
        pbSim.directory(input.getParentFile());
        // The solver gets no scripted input, and its exit code is the value run returns.
        int errcode = exec(dlg, pbSim, List.of());

        if (errcode == 0) {
            File simread = cxExe(installFolder, "simread.exe");
            ProcessBuilder pbOutputGen = new ProcessBuilder(simread.getPath(), input.getName());
            pbOutputGen.directory(input.getParentFile());
            // answers to simread's interactive prompts
            List<String> inputs = new ArrayList<>();
            // Answers are queued section by section in this order; for example nn > 0, nzone = 0
            // and npath > 0 give y, empty, empty, 2, y, empty.
            if (data.nn > 0) {
                inputs.add("y");
                inputs.add("");
                inputs.add("");
                inputs.add("2");
            }
            if (data.nzone > 0) {
                inputs.add("y");
                inputs.add("");
            }
            if (data.npath > 0) {
                inputs.add("y");
                inputs.add("");
            }
            // The simread exit code is neither checked nor returned.
            exec(dlg, pbOutputGen, inputs);
        }

        return errcode;
    }

    private static int exec(RunSimDlg dlg, ProcessBuilder pb, List<String> processInput) throws IOException, InterruptedException {
        // A line counts as a warning only when its first space-separated token equals one of these
        // exactly, so "ERROR something" matches but "ERROR: something" does not.
        List<String> errs = Arrays.asList("WARNING", "ERROR", "FATAL");
        if (dlg != null) {
            dlg.printToLog("CMD: " + Arrays.toString(pb.command().toArray()));
        }
        Process p = pb.start();
        if (dlg != null) {
            dlg.setState(1);
        }
        // ensure only one message is being written to dlg at a time
        Semaphore sem = new Semaphore(1);
        // Both reader threads share this consumer, so lines from one stream stay in order while
        // stdout and stderr lines may interleave.
        Consumer<BufferedReader> writeDlg = reader -> reader.lines().forEachOrdered(line -> {
            try {
                if (dlg != null) {
                    sem.acquire();
                    String first = Arrays.stream(line.split(" ")).findFirst().orElse("");
                    if (errs.contains(first)) {
                        dlg.printToWarn(line);
                        dlg.setWarningState(true);
                    } else {
                        dlg.printToLog(line);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                sem.release();
            }
        });
        Thread writerThread = new Thread(() -> {
            // Closing the writer after the last answer closes the child's standard input, so the
            // child sees end of input instead of waiting for more.
            try (PrintWriter writer = createWriter(p.getOutputStream())) {
                for (String line : processInput) {
                    writer.println(line);
                }
            }
        });
        writerThread.start();
        // Standard output and standard error are drained on their own threads, so a full pipe
        // cannot stall the child while waitFor blocks.
        Thread stdOutThread = new Thread(() -> {
            try (BufferedReader reader = createReader(p.getInputStream())) {
                writeDlg.accept(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        stdOutThread.start();
        Thread stdErrThread = new Thread(() -> {
            try (BufferedReader reader = createReader(p.getErrorStream())) {
                writeDlg.accept(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        stdErrThread.start();
        int result = p.waitFor();
        // Joining both readers after waitFor ensures every output line is logged before the exit
        // code line.
        stdErrThread.join();
        stdOutThread.join();
        if (dlg != null) {
            dlg.printToLog("EXIT CODE: " + result);
        }
        return result;
    }

    /**
     * The process input is encoded as UTF-8 regardless of the platform default charset.
     */
    private static PrintWriter createWriter(OutputStream os) {
        return new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }

    /**
     * Process output is decoded as UTF-8, matching the writer above.
     */
    private static BufferedReader createReader(InputStream os) {
        return new BufferedReader(new InputStreamReader(os, StandardCharsets.UTF_8));
    }

    /**
     * Finds a sqlite3 output newer than the prj file whose name starts with baseName
     * and, if its base name differs from baseName, renames it to the prj file's base name.
     */
    public static void fixSqlite3OutputFilename(File prjFile, String baseName) {
        if (!prjFile.exists()) {
            return;
        }
        File outputFolder = prjFile.getParentFile();
        File[] files = outputFolder.listFiles();
        if (files == null) {
            return;
        }
        File found = null;
        for (File f : files) {
            String fn = f.getName();
            // The file must have a strictly newer modification time than the prj file, which skips
            // outputs left from earlier runs; the first match in listFiles order wins.
            if (fn.startsWith(baseName) && fn.endsWith(".sqlite3") && f.lastModified() > prjFile.lastModified()) {
                found = f;
                break;
            }
        }
        // Example: with baseName "model", a file "model_1.sqlite3" has base name "model_1", which
        // differs, so with prj file "run.prj" it becomes "run.sqlite3"; a file named exactly
        // "model.sqlite3" is left alone.
        if (found != null && !baseName.equals(FilenameUtils.getBaseName(found.getPath()))) {
            String baseNameWithScenarioId = FilenameUtils.getBaseName(prjFile.getPath());
            boolean result = found.renameTo(new File(outputFolder, baseNameWithScenarioId + ".sqlite3"));
            // The rename result is checked only when assertions are enabled.
            assert result : "rename failed";
        }
    }


}
