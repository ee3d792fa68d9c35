/*
 * Renders the string extra "text" into a PNG and offers it through the system share chooser.
 * onCreate reads the extra, passes it through the overridable textToDraw and then render, keeps
 * the bitmap in the image field and shows it. The share button calls share, which writes that same
 * bitmap to the app cache and sends a FileProvider content URI. Every colour is read from the
 * current theme when render runs.
 */
package ru.dalvalio.android4.base.activities;

import app.achievements.R;
import app.achievements.ThemedActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * Shares a text (extra "text": a diary line, a boss description...) as a picture: the text is drawn in the
 * theme's colours with the game's name under it and handed to the system's share sheet as a PNG.
 */
public class ImageShareActivity extends ThemedActivity {
    /**
     * Bitmap width and the margin around and between the two text blocks, in pixels; text wraps at
     * WIDTH - 2 * PADDING = 640 px.
     */
    private static final int WIDTH = 720, PADDING = 40;
    /**
     * Set once in onCreate and read by share, so the file shared is exactly the picture on screen.
     */
    private Bitmap image;

    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views take its
        // attributes.
        setTheme(ThemeManager.color_by_name("current_theme_no_ab"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_share);
        applyInsetsPadding(findViewById(R.id.main_layout), true, true, true, true, true);
        setupToolbar(getString(R.string.share_image_title));

        String text = getIntent().getStringExtra("text");
        // A missing extra becomes an empty string, which still renders a picture holding only the
        // margins and the footer.
        image = render(textToDraw(text == null ? "" : text));
        ((ImageView) findViewById(R.id.share_image)).setImageBitmap(image);
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    protected CharSequence textToDraw(String text) {
        return text;
    }

    private Bitmap render(CharSequence text) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        paint.setColor(ThemeManager.color_by_name("text_color"));
        // The body wraps at 640 px with 1.1 line spacing; its laid-out height decides most of the
        // bitmap height.
        StaticLayout body = new StaticLayout(text, paint, WIDTH - 2 * PADDING, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0f, false);
        TextPaint footerPaint = new TextPaint(paint);
        footerPaint.setTextSize(24);
        footerPaint.setColor(ThemeManager.color_by_name("shout_color"));
        // The footer paint is a copy of the body paint, so it keeps anti-aliasing and changes only
        // size and colour; ALIGN_OPPOSITE puts the app name at the right edge in left-to-right
        // text.
        StaticLayout footer = new StaticLayout(getString(R.string.app_name), footerPaint, WIDTH - 2 * PADDING, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false);

        // Three paddings: above the body, between body and footer, and below the footer; a 400 px
        // body and a 30 px footer give 400 + 30 + 120 = 550 px.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, body.getHeight() + footer.getHeight() + 3 * PADDING, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ThemeManager.color_by_name("bottom_sheet_bg_color"));
        // Each translate moves the origin: first into the top-left margin, then past the body plus
        // one padding, so the footer draws below the body.
        canvas.translate(PADDING, PADDING);
        body.draw(canvas);
        canvas.translate(0, body.getHeight() + PADDING);
        footer.draw(canvas);
        return bitmap;
    }

    private void share() {
        File dir = new File(getCacheDir(), "shared");
        File file = new File(dir, "share.png");
        try {
            // The mkdirs result is not checked; an existing folder is left as it is. The file name
            // never changes, so each share overwrites the last image.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 does not change the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            // When the write throws, nothing is shared and no message is shown.
            return;
        }
        // FileProvider resolves this authority and throws IllegalArgumentException when no
        // provider under it covers the file.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the app picked in the chooser open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }
}
