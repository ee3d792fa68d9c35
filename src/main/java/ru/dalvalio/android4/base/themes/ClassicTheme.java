/*
 * Day palette without a background image: bg_image returns 0, which is never an Android resource
 * id, so it names no drawable.
 */
package ru.dalvalio.android4.base.themes;

public class ClassicTheme extends DayTheme {

	public static int bg_image(){
		return 0;
	}
}
