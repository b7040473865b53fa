/*
 * Wraps one Graphviz command-line executable and runs it as an external process. Both exec methods
 * build a command array with the executable first. The three query methods each call exec with a
 * single option, read the process's error stream to the end, destroy the process and parse the
 * text. Layouts and formats come from the last line of that output, split after its "Use one of:"
 * marker. The version is the first x.y.z number in the first line. Query failures reach callers as
 * IllegalStateException.
 */
package com.norreto.dfi.common.graphviz;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DOT {

	/**
	 * Captures the first three dot-separated digit groups, so a line containing "version 1.2.3
	 * (0)" yields "1.2.3".
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

	
	/**
	 * First element of every command array; equality, hashing and toString all rest on this value
	 * alone.
	 */
	private final String executable;


	public DOT(final String executable) {
		if ((executable == null) || executable.isEmpty()) {
			throw new IllegalArgumentException("Missing an executable.");
		}
		this.executable = executable;
	}


	public DOT() {
		this("dot");
	}
	public Process exec(final String... parameters) throws ProcessException {
		return exec(null, parameters);
	}

	/**
	 * Puts the executable first and copies the parameters after it, so exec("-T?") runs
	 * {executable, "-T?"}, while null or empty parameters run the executable alone. A null
	 * environment inherits this process's environment, and a null directory inherits its working
	 * directory.
	 */
	public Process exec(final File directory, final String... parameters) throws ProcessException {
		String[] cmdarray;
		if ((parameters != null) && (parameters.length > 0)) {
			cmdarray = new String[parameters.length + 1];
			cmdarray[0] = executable;
			System.arraycopy(parameters, 0, cmdarray, 1, parameters.length);
		} else {
			cmdarray = new String[]{executable};
		}

		try {
			return Runtime.getRuntime().exec(cmdarray, null, directory);
		} catch (final IOException ex) {
			throw new ProcessException("Could not create external process.", ex);
		}
	}


	public Layout[] getAvailableLayouts() {
		try {
			final Process process = exec("-K?");
			// The listing is read from the error stream, not standard output, and is read to the
			// end before the process is destroyed.
			final String[] lines = readLines(process.getErrorStream());
			process.destroy();
			if (lines.length == 0) {
				throw new IllegalStateException("Graphviz doesn't list the available formats.");
			}

			// Only the last line carries the names; earlier lines are ignored.
			final String usage = lines[lines.length - 1];
			final String[] names = parseUsageList(usage);
			final Layout[] layouts = new Layout[names.length];
			for (int i = 0; i < names.length; i++) {
				layouts[i] = new Layout(names[i]);
			}
			return layouts;
		} catch (final ProcessException ex) {
			// Checked failures are rethrown unchecked, so callers of the query methods need no
			// throws clause.
			throw new IllegalStateException(ex);
		} catch (final IOException ex) {
			throw new IllegalStateException("Could not get available layouts from external process.", ex);
		}
	}

	public MediaType[] getAvailableFormats() {
		try {
			final Process process = exec("-T?");
			final String[] lines = readLines(process.getErrorStream());
			process.destroy();
			if (lines.length == 0) {
				throw new IllegalStateException("Graphviz doesn't list the available formats.");
			}

			final String usage = lines[lines.length - 1];
			final String[] names = parseUsageList(usage);
			final MediaType[] formats = new MediaType[names.length];
			for (int i = 0; i < formats.length; i++) {
				// Each format name becomes the subtype of an image media type, so png gives
				// image/png.
				formats[i] = new MediaType("image", names[i]);
			}
			return formats;
		} catch (final ProcessException ex) {
			throw new IllegalStateException(ex);
		} catch (final IOException ex) {
			throw new IllegalStateException("Could not get available formats from external process.", ex);
		}
	}

	public String getVersion() {
		try {
			final Process process = exec("-V");
			final String output = readLines(process.getErrorStream())[0];
			process.destroy();

			final Matcher matcher = VERSION_PATTERN.matcher(output);
			if (!matcher.find()) {
				throw new IllegalStateException(String.format("No version found in output '%s'.", output));
			}

			return matcher.group(1);
		} catch (final ProcessException ex) {
			throw new IllegalStateException(ex);
		} catch (final IOException ex) {
			throw new IllegalStateException("Could not get version from external process.", ex);
		}
	}

	/**
	 * Collects lines until the end of the stream; closing the reader also closes the given stream.
	 * Bytes are decoded with the platform default charset.
	 */
	private String[] readLines(final InputStream in) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			final List<String> lines = new LinkedList<>();
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			return lines.toArray(new String[lines.size()]);
		}
	}

	private String[] parseUsageList(final String value) {
		int index = value.indexOf("Use one of:");

		final List<String> tokens = new LinkedList<>();
		// The offset of 12 skips the 11-character marker plus one space, so for "Use one of: png
		// svg" tokenizing starts at "png" and yields png and svg.
		final StringTokenizer tokenizer = new StringTokenizer(value.substring(index + 12), " ");
		while (tokenizer.hasMoreTokens()) {
			tokens.add(tokenizer.nextToken());
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	@Override
	public int hashCode() {
		return executable.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		// Delegates to the typed overload; because hashCode uses the same field, equal instances
		// hash alike.
		return (obj instanceof DOT) && equals((DOT) obj);
	}

	public boolean equals(final DOT other) {
		return (other != null)
				&& executable.equals(other.executable);
	}

	@Override
	public String toString() {
		return executable;
	}

}
