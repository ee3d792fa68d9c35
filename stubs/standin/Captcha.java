/*
 * Part of the stand-in game server (see GameServer): draws a captcha challenge (its digits, a little noise) as a
 * PNG, sent Base64-encoded by /login/cp_image.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Draws the answer in dark bold monospace on a 160×60 white image crossed by eight random grey
 * lines; returns it as Base64 PNG.
 */
class Captcha {
    static String png(String answer) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random random = new Random();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 60);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 8; i++) {
            g.drawLine(random.nextInt(160), random.nextInt(60), random.nextInt(160), random.nextInt(60));
        }
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 36));
        g.drawString(answer, 30, 45);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
