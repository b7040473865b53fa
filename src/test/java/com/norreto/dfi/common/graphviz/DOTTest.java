/*
 * Runs the real dot found by DOT's constructors, checking the version string and the layouts and
 * formats it reports. It also checks which bad executable names are refused straight away and
 * which fail only when dot is first asked something.
 */
package com.norreto.dfi.common.graphviz;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Asks the installed dot what it is and what it offers.
 */
public class DOTTest {

	@Test
	public void asksTheInstallation() {
		final DOT dot = new DOT();
		// The version must be exactly three dot-separated numbers, such as 2.43.0.
		assertTrue(dot.getVersion().matches("\\d+\\.\\d+\\.\\d+"));

		final List<Layout> layouts = Arrays.asList(dot.getAvailableLayouts());
		assertTrue(layouts.toString(), layouts.containsAll(Arrays.asList(new Layout("dot"), new Layout("neato"), new Layout("circo"))));

		final List<String> formats = new ArrayList<>();
		for (final MediaType format : dot.getAvailableFormats()) {
			formats.add(format.toString());
		}
		// Formats come back as image/<format>, so they are compared through MediaType.toString.
		assertTrue(formats.toString(), formats.containsAll(Arrays.asList("image/png", "image/svg", "image/plain")));
	}

	@Test
	public void refusesAMissingExecutable() {
		// An empty or null path fails in the constructor, while a name that does not resolve fails
		// only when getVersion runs it.
		assertThrows(IllegalArgumentException.class, () -> new DOT(""));
		assertThrows(IllegalArgumentException.class, () -> new DOT(null));
		assertThrows(IllegalStateException.class, () -> new DOT("no-such-dot").getVersion());
	}

}
