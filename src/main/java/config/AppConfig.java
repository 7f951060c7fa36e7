package config;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Configuration helpers: HTML text for text views, and the look-up of a config resource by its
 * name.
 */
public class AppConfig {

	public static Spanned fromHtml(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(html);
	}

	/**
	 * Null when no string resource has that name.
	 */
	public static String getString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : null;
	}

	/**
	 * Null when no integer resource has that name.
	 */
	public static Integer getInteger(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "integer", context.getPackageName());
		return id != 0 ? Integer.valueOf(context.getResources().getInteger(id)) : null;
	}
}
