/*
 * A vertical slider that selects a height between a fixed minimum and maximum. Clicks and drags
 * map the mouse's Y position onto that range. The arrow keys step by 1, PageUp and PageDown by 16,
 * and Home and End jump to the ends. Only changes made by the user reach the callback.
 * setHeightValue updates the value silently.
 */
package mireza.chunks.ui;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLScancode;

public final class HeightSlider extends AbstractWidget {
	private final int minimum;
	private final int maximum;
	private final IntConsumer changed;
	private int selected;
	public boolean dragging;

	public HeightSlider(int x, int y, int height, int minimum, int maximum, int selected, IntConsumer changed) {
		super(x, y, 26, height, Component.literal("地图查看高度 Y"));
		this.minimum = minimum;
		// A maximum below the minimum collapses the range to the single minimum value.
		this.maximum = Math.max(minimum, maximum);
		this.selected = selected;
		this.changed = changed;
		updateTooltip();
	}

	private void updateTooltip() {
		setTooltip(Tooltip.create(Component.literal("查看高度 Y = " + selected
				+ "\n拖动调节；方向键微调，PageUp/PageDown 每次16格。")));
	}

	public void setHeightValue(int y) {
		selected = Math.clamp(y, minimum, maximum);
		updateTooltip();
	}

	public int heightValue() {
		return selected;
	}

	/**
	 * The callback fires only when the clamped value actually differs, so dragging within one step
	 * sends nothing.
	 */
	private void select(int y) {
		int next = Math.clamp(y, minimum, maximum);
		if (next != selected) {
			setHeightValue(next);
			changed.accept(next);
		}
	}

	private void at(double y) {
		// The track is inset 6 pixels at each end. With a bottom of 200 and a height of 100, y =
		// 194 gives fraction 0 (the minimum), and y = 106 gives (200 - 6 - 106) / 88 = 1 (the
		// maximum). The long cast keeps maximum - minimum from overflowing.
		double fraction = Math.clamp((getBottom() - 6 - y) / Math.max(1, height - 12), 0.0, 1.0);
		select(minimum + (int) Math.round(fraction * ((long) maximum - minimum)));
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubled) {
		dragging = true;
		at(event.y());
	}

	@Override
	public void onRelease(MouseButtonEvent event) {
		dragging = false;
	}

	@Override
	protected void onDrag(MouseButtonEvent event, double dx, double dy) {
		at(event.y());
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		if (key == SDLScancode.SDL_SCANCODE_UP) {
			select(selected + 1);
			return true;
		}
		if (key == SDLScancode.SDL_SCANCODE_DOWN) {
			select(selected - 1);
			return true;
		}
		if (key == SDLScancode.SDL_SCANCODE_PAGEUP) {
			// The step is added in long so it cannot overflow near Integer.MAX_VALUE before
			// clamping.
			select((int) Math.min(maximum, selected + 16L));
			return true;
		}
		if (key == SDLScancode.SDL_SCANCODE_PAGEDOWN) {
			select((int) Math.max(minimum, selected - 16L));
			return true;
		}
		if (key == SDLScancode.SDL_SCANCODE_HOME) {
			select(maximum);
			return true;
		}
		if (key == SDLScancode.SDL_SCANCODE_END) {
			select(minimum);
			return true;
		}
		return false;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		int x = getX() + width / 2;
		int y = getY() + 6;
		g.fill(x - 3, y, x + 3, getBottom() - 6, 0xFF30414D);
		// An empty range draws the knob at the top of the track.
		double fraction = maximum == minimum ? 1 : ((double) selected - minimum) / ((long) maximum - minimum);
		int cy = getBottom() - 6 - (int) Math.round(fraction * (height - 12));
		g.fill(x - 9, cy - 5, x + 9, cy + 5, active ? (isHoveredOrFocused() ? 0xFFFFFFFF : EditorScreen.ACCENT) : 0xFF64727C);
		g.fill(x - 6, cy - 1, x + 6, cy + 1, EditorScreen.BG);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		defaultButtonNarrationText(output);
	}
}
