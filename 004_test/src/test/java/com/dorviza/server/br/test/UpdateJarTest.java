/*
 * Tests UpdateJar by running it in a separate JVM and reading the jar it writes. MakeJar builds a
 * small jar in a per-test temporary folder, with every entry stamped with the time OLD. Each test
 * first checks a successful run and the entries, contents and timestamps in the output jar. It
 * then checks that an output folder that is missing or is the jar's own folder ends with exit code
 * 3 and leaves the source jar unchanged.
 */
package com.dorviza.server.br.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs UpdateJar as a user does, in its own JVM, and reads the jar it writes. */
class UpdateJarTest
{
	private static final long OLD = 946684800000L; // 2000-01-01

	/**
	 * JUnit gives each test a new temporary folder here.
	 */
	@TempDir
	Path iDir;

	/**
	 * Uses the running JVM's java binary and class path. Only the exit code is checked, so the
	 * output is discarded and cannot fill a pipe and block the child.
	 */
	private static int Run(String... aArgs) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), UpdateJar.class.getName()));
		cmd.addAll(Arrays.asList(aArgs));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return p.waitFor();
	}

	private File MakeJar() throws Exception
	{
		// Writes folder entries a/, com/ and com/a/, then com/a/A.class holding "old A" and
		// root.txt holding "root".
		File jar = iDir.resolve("app.jar").toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar)))
		{
			// the root folder "a/" comes first: a new file of com/a/ belongs in com/a/ all the same
			for (String d : new String[] { "a/", "com/", "com/a/" })
			{
				ZipEntry e = new ZipEntry(d);
				e.setTime(OLD);
				z.putNextEntry(e);
			}
			for (String[] f : new String[][] { { "com/a/A.class", "old A" }, { "root.txt", "root" } })
			{
				ZipEntry e = new ZipEntry(f[0]);
				e.setTime(OLD);
				z.putNextEntry(e);
				z.write(f[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return jar;
	}

	private static String Text(ZipFile aZip, String aName) throws Exception
	{
		// Reads a whole entry as UTF-8 text.
		return new String(aZip.getInputStream(aZip.getEntry(aName)).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void updatejarReplacesAndAddsEntries() throws Exception
	{
		File jar = MakeJar();
		Path in = Files.createDirectories(iDir.resolve("in/com/a"));
		Files.writeString(in.resolve("A.class"), "new A");
		Files.writeString(in.resolve("B.class"), "added B");
		File out = Files.createDirectories(iDir.resolve("out")).toFile();

		// The input folder holds com/a/A.class, which replaces the jar's entry, and com/a/B.class,
		// which is new.
		assertEquals(0, Run("-cmd", "updatejar", "-jar", jar.toString(), "-output", out.toString(), "-folder", iDir.resolve("in").toString()));
		try (ZipFile z = new ZipFile(new File(out, "app.jar")))
		{
			assertEquals("new A", Text(z, "com/a/A.class"));
			assertEquals("added B", Text(z, "com/a/B.class"));
			assertEquals("root", Text(z, "root.txt"));
			// root.txt was not in the input, so both its content and its OLD time stay.
			assertEquals(OLD, z.getEntry("root.txt").getTime());
			assertTrue(z.getEntry("com/a/A.class").getTime() > OLD);
		}
		// a missing output folder is refused with exit code 3
		assertEquals(3, Run("-jar", jar.toString(), "-output", iDir.resolve("none").toString(), "-folder", iDir.resolve("in").toString()));
		// so is the jar's own folder, and the jar stays whole
		assertEquals(3, Run("-jar", jar.toString(), "-output", iDir.toString(), "-folder", iDir.resolve("in").toString()));
		try (ZipFile z = new ZipFile(jar))
		{
			// The refused run left the source jar with its old content.
			assertEquals("old A", Text(z, "com/a/A.class"));
		}
	}

	@Test
	void touchRestampsListedEntries() throws Exception
	{
		File jar = MakeJar();
		File list = iDir.resolve("list.txt").toFile();
		// The list names a/A.class, and the assertion below requires the entry com/a/A.class to
		// get a new time.
		Files.writeString(list.toPath(), "a/A.class\n");
		File out = Files.createDirectories(iDir.resolve("out")).toFile();

		assertEquals(0, Run("-cmd", "touch", "-jar", jar.toString(), "-output", out.toString(), "-list", list.toString()));
		try (ZipFile z = new ZipFile(new File(out, "app.jar")))
		{
			assertTrue(z.getEntry("com/a/A.class").getTime() > OLD);
			// Only the time changes; the content is still the old one.
			assertEquals("old A", Text(z, "com/a/A.class"));
			assertEquals(OLD, z.getEntry("root.txt").getTime());
			// The folder entry stays and nothing is added, so touch only restamps.
			assertNotNull(z.getEntry("com/a/"));
			assertNull(z.getEntry("com/a/B.class"));
		}
		assertEquals(3, Run("-cmd", "touch", "-jar", jar.toString(), "-output", iDir.toString(), "-list", list.toString()));
		try (ZipFile z = new ZipFile(jar))
		{
			// The refused touch left the source jar's time at OLD.
			assertEquals(OLD, z.getEntry("com/a/A.class").getTime());
		}
	}
}
