/*
 * Draws a 79-pixel-tall progress panel centred horizontally just below mapY. It shows the stage
 * and percentage, a filled bar, the remaining time with a wall-clock finish time, and the chunk
 * count with the detail text. Each line is cut to fit the panel.
 */
package mireza.chunks.ui;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class ReadProgressOverlay {
    private ReadProgressOverlay() {}

    static void draw(GuiGraphicsExtractor g, Font font, int width, int mapY, ReadProgress.Snapshot progress) {
        // The panel is 40 pixels narrower than the screen but kept between 120 and 480; a
        // 300-pixel screen gives 260.
        int w = Math.min(480, Math.max(120, width - 40));
        int x = (width - w) / 2, y = mapY + 12;
        g.fill(x, y, x + w, y + 79, 0xFA1A2530);
        g.outline(x, y, w, 79, 0xFF43586B);
        String label = progress.stage() + " · " + (int) (progress.fraction() * 100) + "%";
        g.text(font, font.plainSubstrByWidth(label, w - 24), x + 12, y + 10, EditorScreen.TEXT);
        g.fill(x + 12, y + 29, x + w - 12, y + 37, 0xFF30414D);
        // ReadProgress clamps the fraction to [0, 1], so the fill never goes past the track.
        g.fill(x + 12, y + 29, x + 12 + (int) ((w - 24) * progress.fraction()), y + 37, EditorScreen.ACCENT);
        // A negative value means still estimating; otherwise the remaining time is added to the
        // local clock.
        String eta = progress.remainingMillis() < 0 ? "预计剩余：估算中" : "预计剩余 "
                + ReadProgress.duration(progress.remainingMillis()) + " · 约 "
                + LocalTime.now().plusNanos(progress.remainingMillis() * 1_000_000L)
                .format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " 完成";
        g.text(font, font.plainSubstrByWidth(eta, w - 24), x + 12, y + 44, EditorScreen.TEXT);
        String detail = "已解析 " + progress.chunks() + " 个区块 · " + progress.detail();
        g.text(font, font.plainSubstrByWidth(detail, w - 24), x + 12, y + 61, EditorScreen.MUTED);
    }
}
