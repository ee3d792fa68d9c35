package ru.dalvalio.android4.base.themes;

import app.achievements.DrawableIds;

public class AmoledTheme extends NightTheme {

	public static int bg_image(){
		return DrawableIds.bg_amoled;
	}
}
