/*
 * Reads a UTF-8 stream line by line and rejoins the lines with newlines; on an IO error it returns
 * whatever was read so far.
 */
package com.garveza.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TxtReader {

	/** 读出整个文本,各行以 "\n" 连接 */
	public static String getString(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The separator goes only between lines, so a trailing newline is dropped:
				// "a\nb\n" gives "a\nb".
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
