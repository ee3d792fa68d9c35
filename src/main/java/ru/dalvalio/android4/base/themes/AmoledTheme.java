/*
 * Night palette with its own background drawable; every other accessor called through AmoledTheme
 * resolves to NightTheme's, then DayTheme's.
 */
package ru.dalvalio.android4.base.themes;

import app.achievements.DrawableIds;
import app.achievements.R;

public class AmoledTheme extends NightTheme {

	public static int bg_image(){
		return R.drawable.bg_amoled;
	}
}
