/*
 * Shows a paged, searchable list of save folders that contain level.dat. They come from the game's
 * saves directory and from a static set of folders opened earlier, and a path can also be typed
 * in. Choosing a folder checks for level.dat, resolves its real path, records it as recent, passes
 * it to the callback and returns to the parent screen. Otherwise the error message is shown in
 * red. Search text, page and typed path live in fields because rebuildWidgets discards every
 * widget and calls init again.
 */
package mireza.chunks.ui;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Picks a save folder from the local saves, recently opened worlds, or a typed path. */
public final class WorldPickerScreen extends Screen {
    /**
     * Shared by all instances for the life of the process; insertion-ordered, and duplicates are
     * ignored.
     */
    private static final Set<Path> RECENT = new LinkedHashSet<>();
    private final Screen parent;
    private final Consumer<Path> selected;
    private final List<Path> worlds = new ArrayList<>();
    /**
     * Zero-based page index; rows is the number of entries per page, computed in init.
     */
    private int page;
    private int rows = 1;
    /**
     * List bounds kept for the scroll-wheel hit test.
     */
    private int listX;
    private int listW;
    private EditBox path;
    /**
     * Last error message, drawn near the bottom of the screen; empty means none.
     */
    private String problem = "";
    private String filter = "";
    private String customPath = "";

    public WorldPickerScreen(Screen parent, String label, Consumer<Path> selected) {
        super(Component.literal(label));
        this.parent = parent;
        this.selected = selected;
    }

    /**
     * Stores the normalized absolute form so the same folder written different ways is kept once.
     */
    public static void remember(Path world) {
        RECENT.add(world.toAbsolutePath().normalize());
    }

    /** Local singleplayer worlds plus recently opened custom folders. */
    public static List<Path> knownWorlds() {
        // A missing or unreadable saves folder is ignored so recent folders still appear. The
        // final filter drops recent entries whose level.dat has disappeared, and the result is
        // sorted by folder name.
        Path saves = Minecraft.getInstance().gameDirectory.toPath().resolve("saves");
        LinkedHashSet<Path> all = new LinkedHashSet<>();
        try (Stream<Path> files = Files.list(saves)) {
            all.addAll(files.filter(p -> Files.isDirectory(p) && Files.isRegularFile(p.resolve("level.dat"))).map(
                    p -> p.toAbsolutePath().normalize()).toList());
        } catch (Exception ignored) {
        }
        all.addAll(RECENT);
        return all.stream().filter(p -> Files.isRegularFile(p.resolve("level.dat")))
                .sorted(Comparator.comparing(p -> p.getFileName().toString())).toList();
    }

    @Override
    protected void init() {
        worlds.clear();
        // Case-insensitive substring match on the folder name; an empty filter keeps every world.
        worlds.addAll(knownWorlds().stream().filter(p -> p.getFileName().toString().toLowerCase(
                Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))).toList());
        // Center a list at most 640 px wide and fit as many rows as the height allows.
        int x = Math.max(20, (width - 640) / 2);
        int w = Math.min(640, width - 40);
        // Example: a height of 480 gives (480 - 200) / 28 = 10 rows; heights under 228 still get 1
        // row.
        rows = Math.max(1, (height - 200) / 28);
        listX = x;
        listW = w;
        // Pulls the page back when the list shrank. Example: 25 worlds at 10 rows allow pages 0 to
        // 2.
        page = Math.min(page, Math.max(0, (worlds.size() - 1) / rows));
        EditBox search = new EditBox(font, x, 56, w, 22, Component.literal("搜索存档"));
        search.setMaxLength(256);
        search.setHint(Component.literal("按名称搜索存档"));
        search.setValue(filter);
        // A new search starts again at the first page.
        search.setResponder(value -> {
            filter = value;
            page = 0;
            rebuildWidgets();
            // Rebuilding replaces the widgets, so give focus back to the new search box.
            for (GuiEventListener child : children())
                if (child instanceof EditBox box && box != path) {
                    setFocused(box);
                    box.moveCursorToEnd(false);
                    break;
                }
        });
        addRenderableWidget(search);
        // Shows at most rows buttons, starting at this page's first index.
        for (int i = 0; i < rows && page * rows + i < worlds.size(); i++) {
            Path world = worlds.get(page * rows + i);
            Button button = Button.builder(Component.literal(font.plainSubstrByWidth(
                    world.getFileName().toString(), w - 20)), b -> choose(world)).bounds(
                    x, 84 + i * 28, w, 22).build();
            button.setTooltip(Tooltip.create(Component.literal(world.toString())));
            addRenderableWidget(button);
        }
        // Manual path entry for saves outside the saves folder.
        path = new EditBox(font, x, height - 96, w - 98, 22, Component.literal("存档目录"));
        path.setMaxLength(2048);
        path.setHint(Component.literal("其它存档：输入包含 level.dat 的文件夹路径"));
        path.setValue(customPath);
        // Typed text is mirrored into customPath so it survives widget rebuilds.
        path.setResponder(value -> customPath = value);
        addRenderableWidget(path);
        addRenderableWidget(Button.builder(Component.literal("打开路径"), b -> choosePath(path.getValue())).bounds(
                x + w - 90, height - 96, 90, 22).build());
        int navWidth = Math.min(92, (w - 16) / 3);
        Button previous = Button.builder(Component.literal("上一页"), b -> changePage(-1)).bounds(
                x, height - 62, navWidth, 22).build();
        previous.active = page > 0;
        addRenderableWidget(previous);
        Button next = Button.builder(Component.literal("下一页"), b -> changePage(1)).bounds(
                x + navWidth + 8, height - 62, navWidth, 22).build();
        next.active = (page + 1) * rows < worlds.size();
        addRenderableWidget(next);
        addRenderableWidget(Button.builder(Component.literal("返回"), b -> onClose()).bounds(
                x + w - navWidth, height - 62, navWidth, 22).build());
    }

    /**
     * Rejects folders without level.dat by throwing into its own catch, which shows the message.
     * toRealPath resolves links, so the recent set and the callback receive the canonical folder.
     */
    public void choose(Path world) {
        try {
            if (!Files.isRegularFile(world.resolve("level.dat")))
                throw new IllegalArgumentException("目录中没有 level.dat，请选择存档文件夹");
            Path real = world.toRealPath();
            RECENT.add(real);
            selected.accept(real);
            Minecraft.getInstance().gui.setScreen(parent);
        } catch (Exception e) {
            problem = e.getMessage();
        }
    }

    /**
     * Path.of may throw InvalidPathException before choose runs, so it is caught here; surrounding
     * whitespace is removed first.
     */
    public void choosePath(String value) {
        try {
            choose(Path.of(value.strip()));
        } catch (InvalidPathException e) {
            problem = "存档目录格式无效，请检查路径";
        }
    }

    private void changePage(int step) {
        // Clamps to the valid pages and rebuilds only when the page actually changes.
        int next = Math.clamp(page + step, 0, Math.max(0, (worlds.size() - 1) / rows));
        if (next != page) {
            page = next;
            rebuildWidgets();
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Only scrolling over the list area pages; scrolling down (negative sy) moves to the next
        // page.
        if (sy != 0 && x >= listX && x < listX + listW && y >= 84 && y < height - 104) {
            changePage(sy < 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(x, y, sx, sy);
    }

    public String pageSummary() {
        // Ceiling division. Example: 25 worlds at 10 rows on page 2 report 3/3 showing 21–25; an
        // empty list reports 1 page showing 0–0.
        int pages = Math.max(1, (worlds.size() + rows - 1) / rows);
        int first = worlds.isEmpty() ? 0 : page * rows + 1;
        int last = Math.min(worlds.size(), (page + 1) * rows);
        return "本机存档 " + worlds.size() + " 个 · 第 " + (page + 1) + "/" + pages
                + " 页 · 显示 " + first + "–" + last + " · 滚轮翻页";
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // The background fill comes first so the widgets drawn by super appear on top of it.
        g.fill(0, 0, width, height, EditorScreen.BG);
        super.extractRenderState(g, mx, my, dt);
        g.centeredText(font, title, width / 2, 24, EditorScreen.TEXT);
        g.centeredText(font, font.plainSubstrByWidth(pageSummary(), width - 24), width / 2, 43, EditorScreen.MUTED);
        if (worlds.isEmpty())
            g.centeredText(font, "没有匹配存档，可搜索其它名称或打开目录。", width / 2, 110, EditorScreen.MUTED);
        if (!problem.isEmpty())
            g.centeredText(font, font.plainSubstrByWidth(problem, width - 40), width / 2, height - 30, EditorScreen.DANGER);
    }

    @Override
    public void onClose() {
        // Leaves without calling the selection callback.
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
