/*
 * A modal popup screen drawn over the editor, listing entry buttons next to the clicked point and
 * returning to the editor when closed. It consumes every mouse event, so the map beneath cannot
 * react while the menu is open.
 */
package mireza.chunks.ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLMouse;

public final class MapContextMenu extends Screen {
	public record Entry(String label, Runnable action, boolean enabled) {
	}

	private final EditorScreen editor;
	private final int anchorX;
	private final int anchorY;
	private final List<Entry> entries;
	private int left;
	private int top;
	private int menuWidth;
	private int menuHeight;

	public MapContextMenu(EditorScreen editor, int x, int y, String title, List<Entry> entries) {
		super(Component.literal(title));
		this.editor = editor;
		anchorX = x;
		anchorY = y;
		// Copies the entries once, so later changes to the caller's list do not alter the menu.
		this.entries = List.copyOf(entries);
	}

	@Override
	protected void init() {
		// Width is up to 174 and height is 30 plus 25 per entry. The position is clamped to a
		// 4-pixel margin, so an anchor at x = 500 on a 520-wide screen gives left = 520 - 174 - 4
		// = 342.
		menuWidth = Math.min(174, width - 8);
		menuHeight = 30 + entries.size() * 25;
		left = Math.max(4, Math.min(anchorX, width - menuWidth - 4));
		top = Math.max(4, Math.min(anchorY, height - menuHeight - 4));
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			Button button = addRenderableWidget(Button.builder(Component.literal(entry.label()), ignored -> {
				// The menu closes before the action runs, so an action that opens another screen
				// is not replaced by the editor afterward.
				onClose();
				entry.action().run();
			}).bounds(left + 5, top + 25 + i * 25, menuWidth - 10, 22).build());
			button.active = entry.enabled();
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Clicks outside the menu, or with the right button, close it. Every click is consumed and
		// never reaches the editor.
		if (event.x() < left || event.x() >= left + menuWidth || event.y() < top || event.y() >= top + menuHeight
				|| event.button() == SDLMouse.SDL_BUTTON_RIGHT) {
			onClose();
			return true;
		}
		super.mouseClicked(event, doubleClick);
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		// Drags and scrolls are swallowed so the map under the menu does not pan or zoom.
		return true;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double dx, double dy) {
		return true;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		// The editor is drawn with the mouse at (-1, -1) so nothing under the menu shows hover,
		// then it is dimmed.
		editor.extractRenderState(g, -1, -1, dt);
		g.fill(0, 0, width, height, 0x55101720);
		g.fill(left - 1, top - 1, left + menuWidth + 1, top + menuHeight + 1, EditorScreen.ACCENT);
		g.fill(left, top, left + menuWidth, top + menuHeight, EditorScreen.PANEL);
		g.text(font, title, left + 8, top + 9, EditorScreen.ACCENT);
		super.extractRenderState(g, mx, my, dt);
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(editor);
	}
}
