package pt.bratevex.dif.utils.templates;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills text templates and reads them from the class path.
 */
public class TemplateUtils {

	/**
	 * A placeholder, "{name}" or "${name}".
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$?\\{(\\w+)\\}");

	/**
	 * Replaces each placeholder whose name is a key of the map with its value, a null value with nothing,
	 * e.g. "set_user('${userid}')" with userid=ana gives "set_user('ana')". Other placeholders stay.
	 */
	public static String parseTemplateLine(String line, Map<String, String> values) {
		// Names are word characters only, so "{a-b}" is left as plain text.
		Matcher matcher = PLACEHOLDER.matcher(line);
		StringBuffer result = new StringBuffer();

		while (matcher.find()) {
			// An unmatched name gets no replacement; the next appendReplacement or appendTail
			// copies it unchanged.
			if (values.containsKey(matcher.group(1))) {
				String value = values.get(matcher.group(1));
				// quoteReplacement keeps $ and \ in the value literal instead of reading them as
				// group references.
				matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
			}
		}
		matcher.appendTail(result);

		return result.toString();
	}

	/**
	 * The class path resource at the path as UTF-8 text, or null when there is no such resource.
	 */
	public static String readResourceFromPathAsString(String path) throws IOException {
		// Context class loader, so the running application's resources are found; paths start at
		// the class path root, with no leading slash.
		InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);

		if (input == null) {
			return null;
		}

		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;

			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}

			// Decoded only once all bytes are read, so a multi-byte character split across two
			// reads stays whole.
			return output.toString("UTF-8");
		} finally {
			input.close();
		}
	}
}
