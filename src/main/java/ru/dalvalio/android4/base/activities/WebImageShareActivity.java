package ru.dalvalio.android4.base.activities;

import android.text.Html;

/** Shares a text that comes from a web page (with HTML marks) as a picture. */
public class WebImageShareActivity extends ImageShareActivity {
    @Override
    protected CharSequence textToDraw(String text) {
        return Html.fromHtml(text);
    }
}
