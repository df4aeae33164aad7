/*
 * Wraps whole-file java.nio reads and writes in UTF-8, turning each checked IOException into an
 * UncheckedIOException so callers need no throws clause.
 */
package com.cylatec.beliefbase.chisquare;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads and writes whole text files in UTF-8.
 */
public class FIleHelper {

	public static void WriteStrng2File(String content, String path) {
		try {
			// Files.write with no options creates the file or truncates an existing one.
			Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String ReadStringFromPath(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
