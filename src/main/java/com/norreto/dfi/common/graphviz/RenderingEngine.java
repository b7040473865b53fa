/*
 * Holds the command-line settings for a Graphviz executable and turns each render request into a
 * background task. Every render method validates its arguments, builds the standard options from
 * the current layout, format, flags and attribute maps, adds input and output arguments for its
 * variant, and submits a RenderingTask or ImageRenderingTask to the executor. Settings are read
 * when a render call builds its parameters, so changes made later do not alter parameters already
 * built. Output files can be generated with random names next to the input or in the temp
 * directory.
 */
package com.norreto.dfi.common.graphviz;

import com.norreto.dfi.common.graphviz.internal.ImageRenderingTask;
import com.norreto.dfi.common.graphviz.internal.ParameterBuilder;
import com.norreto.dfi.common.graphviz.internal.RenderingTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class RenderingEngine {

	/**
	 * Supplied by the caller and used here only to submit rendering tasks.
	 */
	protected final ExecutorService executor;

	protected DOT executable;


	/**
	 * Null means no -K option is passed, leaving the layout choice to the executable.
	 */
	private Layout layout = null;

	/**
	 * Its subtype becomes the -T value and the extension of generated file names; the constructor
	 * and setter reject null.
	 */
	private MediaType format;

	private boolean reduced = false;

	private boolean verbose = false;


	/**
	 * Each entry becomes one -G option per render; being a HashMap, the order of these options is
	 * not fixed. The node and edge maps below work the same way with -N and -E.
	 */
	private final Map<String, String> graphAttributes = new HashMap<>();

	private final Map<String, String> nodeAttributes = new HashMap<>();

	private final Map<String, String> edgeAttributes = new HashMap<>();


	public RenderingEngine(final ExecutorService executor, final DOT executable, final MediaType format) {
		if (executor == null) {
			throw new IllegalArgumentException("Missing an executor service.");
		}
		if (format == null) {
			throw new IllegalArgumentException("Missing a format.");
		}

		this.executor = executor;
		// A null executable falls back to a DOT for the plain command "dot".
		this.executable = (executable != null) ? executable : new DOT();
		this.format = format;
	}

	public RenderingEngine(final ExecutorService executor, final MediaType format) {
		this(executor, null, format);
	}


	public ExecutorService getExecutor() {
		return executor;
	}

	public DOT getExecutable() {
		return executable;
	}

	public void setExecutable(final DOT executable) {
		if (executable == null) {
			throw new IllegalArgumentException("Missing an executable.");
		}
		this.executable = executable;
	}

	public Layout getLayout() {
		return layout;
	}

	public void setLayout(final Layout layout) {
		this.layout = layout;
	}

	public MediaType getFormat() {
		return format;
	}

	public void setFormat(final MediaType format) {
		if (format == null) {
			throw new IllegalArgumentException("Missing a format.");
		}
		this.format = format;
	}

	public boolean isReduced() {
		return reduced;
	}

	public void setReduced(final boolean reduced) {
		this.reduced = reduced;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(final boolean verbose) {
		this.verbose = verbose;
	}


	/**
	 * Read-only but live views: later add, set and remove calls show through them.
	 */
	public Map<String, String> getGraphAttributes() {
		return Collections.unmodifiableMap(graphAttributes);
	}

	public Map<String, String> getNodeAttributes() {
		return Collections.unmodifiableMap(nodeAttributes);
	}

	public Map<String, String> getEdgeAttributes() {
		return Collections.unmodifiableMap(edgeAttributes);
	}

	/**
	 * Inserts only when the name is absent and returns false otherwise, keeping the old value;
	 * setGraphAttribute overwrites instead. A null value is accepted because HashMap allows null
	 * values.
	 */
	public boolean addGraphAttribute(final String name, final String value) {
		if (name == null) {
			throw new IllegalArgumentException("Missing a name.");
		}
		final boolean contains = graphAttributes.containsKey(name);
		if (!contains) {
			graphAttributes.put(name, value);
		}
		return !contains;
	}

	public boolean addNodeAttribute(final String name, final String value) {
		if (name == null) {
			throw new IllegalArgumentException("Missing a name.");
		}
		final boolean contains = nodeAttributes.containsKey(name);
		if (!contains) {
			nodeAttributes.put(name, value);
		}
		return !contains;
	}

	public boolean addEdgeAttribute(final String name, final String value) {
		if (name == null) {
			throw new IllegalArgumentException("Missing a name.");
		}
		final boolean contains = edgeAttributes.containsKey(name);
		if (!contains) {
			edgeAttributes.put(name, value);
		}
		return !contains;
	}

	public String getGraphAttribute(final String name) {
		return graphAttributes.get(name);
	}

	public String getNodeAttribute(final String name) {
		return nodeAttributes.get(name);
	}

	public String getEdgeAttribute(final String name) {
		return edgeAttributes.get(name);
	}


	public void setGraphAttribute(final String name, final String value) {
		if (name == null) {
			throw new IllegalArgumentException("Missing a name.");
		}
		graphAttributes.put(name, value);
	}

	public void setNodeAttribute(final String name, final String value) {
		if (name == null) {
			throw new IllegalArgumentException("Missing a name.");
		}
		nodeAttributes.put(name, value);
	}

	public void setEdgeAttribute(final String name, final String value) {
		if (name == null) {
			throw new IllegalArgumentException("Missing a name.");
		}
		edgeAttributes.put(name, value);
	}


	public void removeGraphAttribute(final String name) {
		graphAttributes.remove(name);
	}

	public void removeNodeAttribute(final String name) {
		nodeAttributes.remove(name);
	}

	public void removeEdgeAttribute(final String name) {
		edgeAttributes.remove(name);
	}


	/**
	 * Neither an input path nor -o is added, so the executable is given both streams and no output
	 * file.
	 */
	public Future<Void> render(final InputStream in, final OutputStream out) {
		if (in == null) {
			throw new IllegalArgumentException("Missing an input stream.");
		}
		if (out == null) {
			throw new IllegalArgumentException("Missing an output stream.");
		}

		final ParameterBuilder parameterBuilder = createStandardParameters();
		final String[] parameters = parameterBuilder.toArray();

		final RenderingTask<Void> task = new RenderingTask<>(executable, null, parameters, in, out, null);
		return executor.submit(task);
	}

	/**
	 * With no input file, generateOutputFile picks a random name in the temp directory.
	 */
	public Future<File> render(final InputStream in) {
		return render(in, generateOutputFile());
	}

	public Future<File> render(final InputStream in, File out) {
		if (in == null) {
			throw new IllegalArgumentException("Missing an input stream.");
		}
		if (out == null) {
			throw new IllegalArgumentException("Missing an output file.");
		}

		// Ensure that the path to the output file is absolute and normalize it.
		if (!out.isAbsolute()) {
			// A relative output file is resolved against this process's working directory.
			out = out.getAbsoluteFile();
		}
		final String outPath = normalizePath(out.getPath());

		final ParameterBuilder parameterBuilder = createStandardParameters();
		parameterBuilder.appendOption('o', outPath);

		final String[] parameters = parameterBuilder.toArray();

		final RenderingTask<File> task = new RenderingTask<>(executable, null, parameters, in, null, out);
		return executor.submit(task);
	}

	public Future<File> render(final File in) {
		if (in == null) {
			throw new IllegalArgumentException("Missing an input file.");
		}

		// The output goes beside the input file in its parent directory, or into the temp
		// directory when the input does not exist.
		return render(in, generateOutputFile(in).getAbsoluteFile());
	}

	public Future<File> render(final File in, File out) {
		if (in == null) {
			throw new IllegalArgumentException("Missing an input file.");
		}
		if (out == null) {
			throw new IllegalArgumentException("Missing an output file.");
		}

		// NOTE: The working directory has to be the directory that contains the
		//  input file. Otherwise relative references inside the input file get
		//  broken.
		final File workdir = in.getParentFile();

		// Ensure that the path to the output file is absolute and normalize it.
		if (!out.isAbsolute()) {
			// Unlike the stream variant, a relative output is resolved against the input's
			// directory: in "/x/g.dot" with out "a.png" gives "/x/a.png".
			out = new File(workdir, out.getPath()).getAbsoluteFile();
		}
		// Only the bare name is passed because the process runs inside the input's directory. An
		// input with no parent gives a null workdir, so the process runs in the current directory,
		// where that bare name still resolves.
		final String inPath = normalizePath(in.getName());
		final String outPath = normalizePath(out.getPath());

		final ParameterBuilder parameterBuilder = createStandardParameters();
		parameterBuilder.appendOption('o', outPath);
		parameterBuilder.appendParameter(inPath);

		final String[] parameters = parameterBuilder.toArray();

		final RenderingTask<File> task = new RenderingTask<>(executable, workdir, parameters, null, null, out);
		return executor.submit(task);
	}

	public Future<Void> render(final File in, final OutputStream out) {
		if (in == null) {
			throw new IllegalArgumentException("Missing an input file.");
		}
		if (out == null) {
			throw new IllegalArgumentException("Missing an output stream.");
		}

		// Here the full path is passed and no working directory is set, so a relative input path
		// resolves against this process's working directory.
		final String inPath = normalizePath(in.getPath());

		final ParameterBuilder parameterBuilder = createStandardParameters();
		parameterBuilder.appendParameter(inPath);

		final String[] parameters = parameterBuilder.toArray();

		final RenderingTask<Void> task = new RenderingTask<>(executable, null, parameters, null, out, null);
		return executor.submit(task);
	}

	public Future<Image> renderImage(final InputStream in) {
		if (in == null) {
			throw new IllegalArgumentException("Missing an input stream.");
		}


		final ParameterBuilder parameterBuilder = createStandardParameters();
		final String[] parameters = parameterBuilder.toArray();

		// The current format travels with the task alongside the input stream.
		final ImageRenderingTask task = new ImageRenderingTask(executable, null, parameters, in, format);
		return executor.submit(task);
	}

	public Future<Image> renderImage(final File in) {
		if (in == null) {
			throw new IllegalArgumentException("Missing an input file.");
		}

		final String inPath = normalizePath(in.getPath());

		final ParameterBuilder parameterBuilder = createStandardParameters();
		parameterBuilder.appendParameter(inPath);

		final String[] parameters = parameterBuilder.toArray();

		// Input comes only from the path argument, so no stream is given to the task.
		final ImageRenderingTask task = new ImageRenderingTask(executable, null, parameters, null, format);
		return executor.submit(task);
	}


	protected ParameterBuilder createStandardParameters() {
		return buildStandardParameters(new ParameterBuilder());
	}

	/**
	 * Appends options in a fixed order: K (if a layout is set), T, x, v, then every G, N and E
	 * entry. For example, no layout, subtype png, verbose on and empty maps give only T png
	 * followed by v. Subclasses can extend the builder by overriding this method.
	 */
	protected ParameterBuilder buildStandardParameters(final ParameterBuilder parameterBuilder) {
		if (layout != null) {
			parameterBuilder.appendOption('K', layout.getName());
		}

		parameterBuilder.appendOption('T', format.getSubtype());

		if (reduced) {
			parameterBuilder.appendOption('x');
		}

		if (verbose) {
			parameterBuilder.appendOption('v');
		}


		for (final Entry<String, String> attribute : graphAttributes.entrySet()) {
			parameterBuilder.appendOption('G', attribute.getKey(), attribute.getValue());
		}
		for (final Entry<String, String> attribute : nodeAttributes.entrySet()) {
			parameterBuilder.appendOption('N', attribute.getKey(), attribute.getValue());
		}
		for (final Entry<String, String> attribute : edgeAttributes.entrySet()) {
			parameterBuilder.appendOption('E', attribute.getKey(), attribute.getValue());
		}

		return parameterBuilder;
	}

	protected String normalizePath(String path) {
		path = path.trim();
		// If the path contains at least one blank then the whole path is
		// surrounded by double quotes.
		if (path.indexOf(' ') >= 0) {
			// A path such as "/tmp/my graph.dot" becomes "\"/tmp/my graph.dot\""; paths without
			// blanks are only trimmed.
			path = "\"" + path + "\"";
		}
		return path;
	}


	protected File generateOutputFile() {
		return generateOutputFile(null);
	}

	protected File generateOutputFile(final File in) {
		final File dir;
		// An existing file puts the output in its parent directory, and an existing directory is
		// used as is. A null or nonexistent input falls back to the temp directory.
		if (in != null && in.exists()) {
			if (in.isFile()) {
				dir = in.getParentFile();
			} else {
				dir = in;
			}
		} else {
			dir = getTempDirectory();
		}

		final Random random = new Random();
		File out;
		// Draws new random names until one does not exist yet in the chosen directory.
		do {
			out = new File(dir, generateOutputFilename(random));
		} while (out.exists());
		return out;
	}

	protected String generateOutputFilename(final Random random) {
		final StringBuilder sb = new StringBuilder();
		sb.append("noname");
		// nextInt(90000) returns 0 to 89999, so adding 10000 always gives a five-digit number from
		// 10000 to 99999.
		sb.append('-').append(random.nextInt(90000) + 10000);
		// The extension follows the format, so subtype png with draw 0 gives "noname-10000.png".
		sb.append('.').append(format.getSubtype());

		return sb.toString();
	}


	private File getTempDirectory() {
		final String tempPath = System.getProperty("java.io.tmpdir");
		final File tempDir;
		if (tempPath != null) {
			tempDir = new File(tempPath);
		} else {
			// Without the java.io.tmpdir property, the parent of a relative name made absolute is
			// used, which is the current working directory.
			tempDir = new File("foobar").getAbsoluteFile().getParentFile();
		}
		return tempDir;
	}

}
