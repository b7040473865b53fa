package com.norreto.dfi.common.graphviz.internal;

import com.norreto.dfi.common.graphviz.DOT;
import com.norreto.dfi.common.graphviz.ProcessException;
import com.norreto.dfi.common.graphviz.RenderingException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs DOT as a child process, feeds it the source, copies its output and returns the preset
 * result.
 */
public class RenderingTask<V> implements Callable<V> {
    //================================================================================
    // Properties
    //================================================================================

    /** The executable of DOT. */
    protected final DOT executable;
    /** The working directory. */
    protected final File workdir;
    /** The optional parameters. */
    protected final String[] parameters;
    /** The DOT source stream. */
    protected final InputStream in;
    /** The rendered data. */
    protected final OutputStream out;
    /** The result to return. */
    protected final V result;

    //================================================================================
    // Constructor
    //================================================================================

    public RenderingTask(DOT executable, File workdir, String[] parameters, InputStream in, OutputStream out, V result) {
        // Only the executable is required. A null in sends no input, a null out leaves stdout
        // unread, and result is returned unchanged, possibly null.
        if (executable == null) throw new IllegalArgumentException("Missing an executable.");
        this.executable = executable;
        this.workdir = workdir;
        this.parameters = parameters;
        this.in = in;
        this.out = out;
        this.result = result;
    }

    //================================================================================
    // Methods
    //================================================================================

    @Override
    public V call() throws RenderingException, InterruptedException {
        // Execute DOT, get the process.
        Process process = createProcess();
        // Stderr is drained alongside, since a process blocked on a full error pipe would never
        // exit.
        FutureTask<String> errors = new FutureTask<>(() -> readErrorMessage(process));
        new Thread(errors).start();
        // Write the graph to the process.
        if (in != null) {
            try {
                // Closing the process's stdin signals end of input, which DOT needs before it
                // finishes rendering. The source stream is closed even if writing fails.
                try (OutputStream stdin = process.getOutputStream()) {
                    pipe(in, stdin);
                } finally {
                    in.close();
                }
            } catch (IOException error) {
                process.destroy();
                throw new RenderingException("An I/O error occured while writing graph data.", error);
            }
        }
        // Read the rendered data from the process.
        int exitValue;
        if (out != null) {
            try {
                // Stdout is drained before waitFor, since a process blocked on a full output pipe
                // would never exit.
                try (InputStream stdout = process.getInputStream()) {
                    pipe(stdout, out);
                }
                exitValue = process.waitFor();
            } catch (IOException error) {
                process.destroy();
                throw new RenderingException("An I/O error occured while reading the rendered data.", error);
            } catch (IllegalThreadStateException error) {
                throw new RenderingException("Rendering has not yet terminated.", error);
            }
        } else {
            exitValue = process.waitFor();
        }
        // Check the exit code.
        if (exitValue != 0) {
            // Stderr becomes the exception message. If it cannot be read, the message falls back
            // to the exit code.
            try {
                String errorMessage = errors.get();
                throw new RenderingException(errorMessage);
            } catch (ExecutionException error) {
                throw new RenderingException(String.format("Rendering failed with exit code %d.", exitValue));
            }
        }
        // Return the result.
        return result;
    }

    protected Process createProcess() throws RenderingException {
        try {
            return executable.exec(workdir, parameters);
        } catch (ProcessException error) {
            // The executable's string form is used in the message, and the original
            // ProcessException is kept as the cause.
            throw new RenderingException(String.format("Could not execute %s.", executable), error);
        }
    }

    /**
     * Copies until end of stream without closing either side. Closing is left to the caller.
     */
    protected void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int size;
        while ((size = in.read(buffer)) >= 0) {
            out.write(buffer, 0, size);
        }
    }

    protected String readErrorMessage(Process process) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Stderr is decoded with the platform default charset and read until the process closes
        // it.
        try (Reader reader = new InputStreamReader(new BufferedInputStream(process.getErrorStream()))) {
            char[] buffer = new char[1024];
            int size;
            while ((size = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, size);
            }
            return sb.toString();
        }
    }
}
