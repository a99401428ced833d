/*
 * Runs a client screen that shows the saved chunks of one or two worlds as a zoomable top-down
 * map, lets the player select chunks, and sends copy, move, delete, paste, slime-rule and undo
 * requests to WorldEditor. Every disk read or write is submitted to the single IO thread with
 * CompletableFuture, and its result is applied back on the client thread through
 * Minecraft.execute. The busy flag is set before each job and cleared in its completion handler,
 * and most entry points return early while it is set, so only one job runs at a time. Scans yield
 * a ScanResult of chunk data and a MapRaster of 32-chunk tiles that MapTextureCache turns into
 * textures each frame. Height edits are debounced in tick, which then starts a view-preserving
 * rescan, and a successful edit clears the scan cache and the selection and rescans before its
 * summary is shown.
 */
package mireza.chunks.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLScancode;
import org.lwjgl.system.MemoryStack;

import mireza.chunks.EditorClient;
import mireza.chunks.storage.ChunkClipboard;
import mireza.chunks.storage.ChunkInfo;
import mireza.chunks.storage.ChunkKey;
import mireza.chunks.storage.EditRequest;
import mireza.chunks.storage.LoadTimesIO;
import mireza.chunks.storage.MapMetadata;
import mireza.chunks.storage.MapView;
import mireza.chunks.storage.Mode;
import mireza.chunks.storage.OperationResult;
import mireza.chunks.storage.ScanResult;
import mireza.chunks.storage.WorldDimension;
import mireza.chunks.storage.WorldEditor;

/**
 * Fields are written on the client thread except where worker callbacks assign status or call
 * reading.update, which is why those are volatile; busy is volatile as well. centerX, centerZ and
 * every ChunkKey are in chunk units, while mapX, mapY, mapW and mapH are in GUI pixels.
 */
public final class EditorScreen extends Screen {
    /**
     * ARGB colours with full alpha. TEXT, MUTED, ACCENT and DANGER colour labels and overlays, and
     * a status line that starts with the failure prefix is drawn in DANGER.
     */
    public static final int BG = 0xFF101720, PANEL = 0xFF1A2530, TEXT = 0xFFEDF4F3, MUTED = 0xFFA4BCC6, ACCENT = 0xFF75D5C9, DANGER = 0xFFFFAD94;
    /**
     * One daemon thread runs every scan, edit and clipboard close submitted here, so jobs touching
     * world files run one after another in submission order, and the thread does not keep the JVM
     * alive. The executor is static and so is shared by every instance of the screen.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "mireza-chunk-editor-io"); t.setDaemon(true); return t; });
    private final Screen parent;
    /**
     * sourceWorld is the world the map shows and the selection belongs to; targetWorld receives
     * toolbar copies and moves, and a scan treats a null target as the source world.
     */
    public Path sourceWorld, targetWorld;
    public WorldDimension sourceDimension, targetDimension;
    private List<WorldDimension> sourceDimensions = List.of(), targetDimensions = List.of();
    public ScanResult sourceIndex, targetIndex;
    /**
     * Saved source chunks in click order. After changing it, call selectionChanged so byte totals,
     * the unknown-time count, the minimum corner and the per-tile bitsets are refreshed;
     * cycleDimension and setSource leave that to the scan that follows.
     */
    public final Set<ChunkKey> selected = new LinkedHashSet<>();
    /**
     * Chunk age in milliseconds keyed by LoadTimesIO.key, rebuilt by updateTimeIndex from either
     * vanilla inhabited ticks or the recorded wall-clock times.
     */
    public Map<String, Long> loadedTimes = Map.of();
    public volatile boolean busy;
    public volatile String status = "点击顶部存档标签显示地图，左键选择区块。";
    /**
     * Buttons registered with operation=true; tick disables all of them while busy.
     */
    private final List<Button> actions = new ArrayList<>();
    private Button sourceButton, targetButton, sourceDimButton, targetDimButton, viewButton, overwriteButton;
    public EditBox targetX, targetZ, minutes;
    private EditBox jumpX, jumpZ;
    /**
     * destinationView switches the map, hover and clicks to the target world, and while it is on a
     * left click sets the target start instead of selecting. timeHeat mirrors layer 2 and makes
     * source terrain use the heat textures at detail 1.
     */
    private boolean destinationView, overwrite, timeHeat;
    /** false=原版存档 InhabitedTime，20刻/秒，含安装前历史；true=模组安装后记录的加载墙钟时长。 */
    private boolean installedClock;
    /** 0=实际方块，1=群系底色，2=区块驻留时间。 */
    public int mapLayer = 0;
    /**
     * The wanted slime overlay; drawMap applies it only when the shown dimension is the overworld.
     */
    public boolean slimeOverlay = true;
    public Long sourceSeed, targetSeed;
    private Map<String, Long> recordedLoadTimes = Map.of();
    /**
     * zoom is GUI pixels per chunk; the wheel keeps it between 1E-8 and 96, focusMap between 1E-8
     * and 32.
     */
    public double centerX, centerZ, zoom = 12;
    public int mapX, mapY, mapW, mapH;
    /**
     * panning is a middle-button drag, selecting is an active rectangle drag, and pendingShiftDrag
     * is a Shift click that has not yet moved 3 pixels.
     */
    private boolean panning, selecting, pendingShiftDrag;
    private double shiftStartX, shiftStartY;
    /**
     * Copy of the selection taken before a Shift click toggles a chunk; it is restored when that
     * click turns into a rectangle drag, so the click's toggle does not stay.
     */
    private Set<ChunkKey> beforeShiftClick = Set.of();
    private double panX, panY;
    /**
     * Rectangle corners in chunk coordinates; selectionModifiers holds the SDL modifier mask that
     * applyRectangle reads to decide add or subtract.
     */
    private ChunkKey dragFrom, dragTo;
    private int selectionModifiers;
    /**
     * Incremented by each scan; a completion handler whose captured value no longer matches
     * discards its result.
     */
    private long revision;
    /**
     * Nanosecond time of the previous edge-pan frame; zero means there is none, so the first frame
     * after a reset only records the time and does not move the map.
     */
    private long edgePanFrame;
    private final ControlHoverPause controlHoverPause = new ControlHoverPause();
    private final MapEdgeNavigator edgeNavigator = new MapEdgeNavigator();
    /**
     * Latched once the global pointer is found outside the window, so edge panning keeps following
     * it there; edgePan releases it.
     */
    private boolean globalPointerActive;
    public OperationResult lastResult;
    /**
     * Sums of sectorBytes and storedBytes over the selected chunks that exist in sourceIndex.
     */
    private long selectedSectorBytes, selectedStoredBytes;
    private int unknownTimes;
    private MapRaster sourceRaster, targetRaster;
    /**
     * Tile key from MapRaster.key mapped to a bitset whose set bits index into that tile's
     * chunks() array; rebuilt by selectionChanged and read by drawSelection.
     */
    private Map<Long, BitSet> selectionTiles = Map.of();
    public final MapTextureCache mapTextures = new MapTextureCache();
    /**
     * Per-frame figures filled by drawMap: quads blitted or filled, visible chunks, and
     * nanoseconds spent.
     */
    public int frameMapQuads, frameVisibleChunks;
    public long frameMapNanos;
    /**
     * Smallest X and Z among the selected keys, or Integer.MAX_VALUE for both when nothing is
     * selected.
     */
    private int selectedMinX, selectedMinZ;

    /** 剪贴板内容在切换存档后仍保留，可粘贴到其它存档。 */
    public ChunkClipboard clipboard;
    /**
     * clipboardRaster is a scan of the clipboard's own world made on the IO thread at copy time;
     * clipboardTiles marks the copied chunks per tile for the ghost that drawSelection draws.
     */
    private MapRaster clipboardRaster;
    private Map<Long, BitSet> clipboardTiles = Map.of();
    private Button pasteButton;

    /** 粘贴预览不写入存档；确认后才执行粘贴。 */
    public boolean pastePreview;
    /**
     * Anchor chunk of the paste ghost, moved every frame to the chunk under the pointer while a
     * preview is active and the pointer is in the map.
     */
    public int previewX, previewZ;
    private boolean previewReplace;
    /**
     * World and dimension captured when the preview starts, handed to pasteAt on a left click.
     * previewReplace only changes the ghost colour and the hint text.
     */
    private Path previewWorld;
    private WorldDimension previewDimension;
    /**
     * Tab buttons of the current page keyed by world path, rebuilt by buildWorldTabs.
     */
    public final Map<Path, Button> worldTabs = new LinkedHashMap<>();
    private int worldTabPage;
    /** 上次布局时每页可放的存档标签数；变化时跳到当前存档所在页。 */
    private int lastTabSlots;
    /** 累积本次打开后加载过的存档，避免标签翻页后找不到已经显示过的存档。 */
    private final Set<Path> loadedWorlds = new LinkedHashSet<>();
    private Button previousWorldPage, nextWorldPage;
    /**
     * Page count from the last buildWorldTabs, used by tick to enable the next-page arrow.
     */
    private int worldPageCount;
    private final MapScanLoader mapScans = new MapScanLoader();
    /**
     * True only while a view-preserving height rescan runs; tick keeps the slider and text box
     * usable then, and drawReadProgress delays its overlay.
     */
    private boolean heightRefresh;
    /**
     * Progress tracker of the running load or scan, or null; the IO thread reads it and reports
     * into it.
     */
    public volatile ReadProgress reading;
    /** 查看高度上限，Integer.MAX_VALUE 表示全部高度；切片模式只渲染该 Y 平面并留出空气。 */
    private int ceilingY = Integer.MAX_VALUE;
    private boolean sliceMode;
    /**
     * heightPending with heightChangedAt forms a 200 ms debounce: tick rescans only after the
     * value has been still that long and the slider is not held.
     */
    public boolean heightPending;
    private long heightChangedAt;
    private HeightSlider heightSlider;
    public EditBox heightInput;
    private Button heightModeButton, fullHeightButton, heightControlButton, slimeMapButton, slimeToolButton;
    /** 为 true 时用输入框代替侧边滑块设置查看高度。 */
    public boolean heightTextMode, heightInputPending;
    /**
     * Set while code itself writes heightInput, so the responder ignores that change.
     */
    private boolean updatingHeightText;
    /**
     * draftHeight is the last valid typed Y waiting out the 250 ms input debounce; heightValueX
     * and heightControlY place the Y label drawn while the slider is in use.
     */
    private int draftHeight, heightValueX, heightControlY;
    private long heightInputChangedAt;
    /**
     * scanningView is captured when a scan starts and copied into appliedMapView only when that
     * scan's result is applied, so appliedMapView describes the raster on screen.
     */
    private MapView appliedMapView = MapView.TOP, scanningView = MapView.TOP;

    /**
     * The fallback range -64 to 319 applies until a source scan exists.
     */
    public int minimumMapY() { return sourceIndex == null ? -64 : sourceIndex.minY(); }
    public int maximumMapY() { return sourceIndex == null ? 319 : sourceIndex.maxY(); }
    /**
     * The full-height sentinel reports the top Y; any other stored value is clamped into the
     * current range, so a ceiling of 400 reads as 319 when the range is -64 to 319.
     */
    public int mapHeight() { return ceilingY == Integer.MAX_VALUE ? maximumMapY() : Math.clamp(ceilingY, minimumMapY(), maximumMapY()); }
    public boolean isSliceMode() { return sliceMode; }
    public MapView displayedMapView() { return appliedMapView; }
    private MapView requestedMapView() { return new MapView(ceilingY, sliceMode); }
    /**
     * Runs after a new scan is applied; an explicit ceiling outside the new range is pulled in and
     * another height read is queued so the map matches the clamped value.
     */
    private void reconcileHeightBounds() {
        // 显式设置的高度在存档高度范围变化后收敛到新范围；全高哨兵值保持不变。
        if (ceilingY != Integer.MAX_VALUE) {
            int clamped = mapHeight();
            if (clamped != ceilingY) {
                ceilingY = clamped;
                queueHeightRead();
            }
        }
    }
    /**
     * Clamps first, then pushes the value to the slider and, only when the text differs, to the
     * text box with updatingHeightText set so heightTextChanged does not treat it as typing.
     */
    public void setMapHeight(int y) {
        ceilingY = Math.clamp(y, minimumMapY(), maximumMapY());
        queueHeightRead();
        if (heightSlider != null) heightSlider.setHeightValue(mapHeight());
        if (heightInput != null && !heightInput.getValue().equals(Integer.toString(mapHeight()))) {
            updatingHeightText = true;
            try { heightInput.setValue(Integer.toString(mapHeight())); } finally { updatingHeightText = false; }
        }
    }
    /**
     * A slice needs a concrete plane, so entering slice mode from full height pins the ceiling to
     * the top Y. Widgets are rebuilt so the mode button is relabelled.
     */
    public void setSliceMode(boolean slice) { sliceMode = slice; if (ceilingY == Integer.MAX_VALUE && slice) ceilingY = maximumMapY(); queueHeightRead(); rebuildWidgets(); }
    /**
     * Starts no scan itself; it stamps the time so tick starts the rescan once the debounce has
     * passed.
     */
    private void queueHeightRead() {
        heightPending = true;
        heightChangedAt = System.nanoTime();
        stopEdgePan(); cancelPastePreview();
        status = "查看高度已设为 Y=" + mapHeight() + "（" + (sliceMode ? "水平切片" : "限高俯视") + "），正在准备更新地图…";
    }
    /**
     * Restores the full-height sentinel and top-down mode, then queues a read like any other
     * height change.
     */
    private void fullHeight() { ceilingY = Integer.MAX_VALUE; sliceMode = false; queueHeightRead(); rebuildWidgets(); }
    /**
     * rebuildWidgets creates a new heightInput, so focus and cursor are given to the new box after
     * the rebuild. Any typed height still waiting is dropped.
     */
    public void toggleHeightControl() {
        heightTextMode = !heightTextMode;
        heightInputPending = false;
        rebuildWidgets();
        if (heightTextMode) { setFocused(heightInput); heightInput.setFocused(true); heightInput.setHighlightPos(0); }
    }
    /**
     * Checks each keystroke without applying it: "abc" or an empty box gives the integer message,
     * "400" in a -64 to 319 world gives the range message, and both clear heightInputPending so
     * tick applies nothing. A valid value only stores draftHeight and restarts the 250 ms wait.
     */
    private void heightTextChanged(String value) {
        if (!heightTextMode || updatingHeightText) return;
        String error = null; int parsed = 0;
        try { parsed = Integer.parseInt(value.trim()); if (parsed < minimumMapY() || parsed > maximumMapY()) error = "Y 必须在 " + minimumMapY() + " 至 " + maximumMapY() + " 之间。"; }
        catch (NumberFormatException ignored) { error = "请输入合法整数 Y（不支持空值、小数或超出整数范围的数）。"; }
        heightInputPending = error == null;
        heightInput.setTextColor(error == null ? TEXT : DANGER);
        heightInput.setTooltip(Tooltip.create(Component.literal(error == null ? "合法范围：" + minimumMapY() + " 至 " + maximumMapY() + "。停止输入后更新地图。" : error)));
        if (error != null) { status = "失败：" + error + " 当前地图保持原高度。"; return; }
        draftHeight = parsed; heightInputChangedAt = System.nanoTime();
    }
    /**
     * Lays out the height row 26 px above the map, with short labels below 488 px width; each
     * button follows the previous one's width plus a 6 px gap. The slider sits in the 36 px gutter
     * init leaves right of the map. heightTextMode shows either the slider or the text box, never
     * both, and the whole row is hidden on the compact tools page.
     */
    private void buildHeightControls() {
        int x = compact ? 8 : 16, y = mapY - 26;
        boolean small = width < 488;
        int modeW = small ? 44 : 118, toggleW = small ? 38 : 74, valueW = small ? 44 : 66, resetW = small ? 38 : 78;
        heightModeButton = button(small ? (sliceMode ? "切片" : "俯视") : sliceMode ? "模式：水平切片" : "模式：限高俯视",
            x, y, modeW, () -> setSliceMode(!sliceMode), false);
        heightModeButton.setTooltip(Tooltip.create(Component.literal("水平切片：只显示指定Y层，空气留空。\n限高俯视：显示每列不高于指定Y的最高非空气方块。\n高度只影响预览，复制/删除仍操作整个区块。")));
        heightControlButton = button(small ? (heightTextMode ? "滑块" : "输入") : (heightTextMode ? "切为滑块" : "切为输入"),
            x + modeW + 6, y, toggleW, this::toggleHeightControl, false);
        heightControlButton.setTooltip(Tooltip.create(Component.literal("在侧边滑块与精确Y输入框之间切换。")));
        heightValueX = x + modeW + toggleW + 12; heightControlY = y;
        heightInput = input(Integer.toString(mapHeight()), heightValueX, y, valueW, "地图查看高度Y");
        heightInput.setMaxLength(12);
        heightInput.setResponder(this::heightTextChanged);
        heightInput.setTooltip(Tooltip.create(Component.literal("输入查看高度Y，范围 " + minimumMapY() + " 至 " + maximumMapY() + "。")));
        fullHeightButton = button(small ? "全部" : "全部高度", heightValueX + valueW + 6, y, resetW, this::fullHeight, false);
        fullHeightButton.setTooltip(Tooltip.create(Component.literal("恢复全部高度的限高俯视地图。")));
        slimeMapButton = button(slimeMapLabel(), fullHeightButton.getRight() + 6, y, 112, this::toggleSlimeOverlay, false);
        slimeMapButton.setTooltip(Tooltip.create(Component.literal("显示或隐藏主世界的史莱姆区块标记，需要存档种子。只影响地图显示。")));
        // The slider starts 16 px below the map top and is 32 px shorter than the map, leaving
        // room for the max and min Y labels that extractRenderState draws at its ends.
        heightSlider = addRenderableWidget(new HeightSlider(mapX + mapW + 4, mapY + 16, Math.max(24, mapH - 32), minimumMapY(), maximumMapY(), mapHeight(), this::setMapHeight));
        boolean visible = !compact || !toolsPage;
        heightSlider.visible = visible && !heightTextMode; heightInput.visible = visible && heightTextMode; heightModeButton.visible = visible; heightControlButton.visible = visible; fullHeightButton.visible = visible; slimeMapButton.visible = visible;
    }

    /** 地图区史莱姆区块开关的文字。 */
    private String slimeMapLabel() { return slimeOverlay ? "史莱姆区块：开" : "史莱姆区块：关"; }

    /** 工具栏史莱姆叠层开关的文字。 */
    private String slimeToolLabel() { return slimeOverlay ? "史莱姆叠层：开启" : "史莱姆叠层：关闭"; }

    /**
     * Two buttons show the same flag, so both are relabelled, and the texture cache is invalidated
     * so tiles are redrawn with the new setting. slimeToolButton exists here because init builds
     * it before the height controls.
     */
    private void toggleSlimeOverlay() {
        slimeOverlay = !slimeOverlay; mapTextures.invalidate();
        slimeMapButton.setMessage(Component.literal(slimeMapLabel()));
        slimeToolButton.setMessage(Component.literal(slimeToolLabel()));
    }

    /**
     * Progress range for single-world loads: the scan fills 6% to 92%, leaving the rest for the
     * timing and seed reads.
     */
    private MapScanLoader.Snapshot cachedScan(Path world, WorldDimension dim) throws IOException { return cachedScan(world, dim, 0.06, 0.92); }

    /**
     * Uses the view captured in scanningView and the current progress tracker, and writes progress
     * text into status from the IO thread.
     */
    private MapScanLoader.Snapshot cachedScan(Path world, WorldDimension dim, double begin, double end) throws IOException {
        return mapScans.load(world, dim, scanningView, reading, s -> status = s, begin, end);
    }

    public EditorScreen(Screen parent) { super(Component.literal("月月存档区块编辑器")); this.parent = parent; }
    /**
     * Top of the scrollable tools area in compact layout; toolsBottom keeps the bottom 36 px for
     * the status line and the return button.
     */
    private int toolsTop() { return 108; }
    /** 紧凑布局下操作区独立滚动，避免窗口较小时按钮被裁掉。 */
    private int toolsBottom() { return height - 36; }
    /**
     * Tool y values are written for the wide layout, where the panel content starts at 120. In
     * compact layout they are shifted to start at toolsTop and moved up by the scroll: y 209 with
     * scroll 0 becomes 108 + 209 - 120 = 197.
     */
    private int toolY(int y) { return compact ? toolsTop() + y - 120 - toolsScroll : y; }
    public int toolsScroll;
    /**
     * Fixed height of the compact tools content, bounding the scroll and sizing the scrollbar
     * thumb.
     */
    private int toolsContentHeight() { return 495; }
    private final List<AbstractWidget> toolWidgets = new ArrayList<>();
    private boolean buildingTools;
    public boolean compact, toolsPage;

    /** 低刻度下编辑操作切换为独立页面，主页面只保留地图与查看视图控制。 */
    private void toolVisibility(AbstractWidget w) {
        // In compact layout a tool widget is shown only on the tools page and only when it lies
        // wholly inside the scroll viewport; in wide layout its visibility is left as it is.
        if (compact) w.visible = toolsPage && w.getY() >= toolsTop() && w.getY() + w.getHeight() <= toolsBottom();
    }
    /**
     * Switches between the map and tools pages in compact layout; rebuildWidgets reruns init so
     * visibility is recomputed.
     */
    public void showTools(boolean show) { stopEdgePan(); toolsPage = show; rebuildWidgets(); }
    /**
     * Compact layout centres the 248 px panel; wide layout puts it 264 px from the right edge.
     */
    private int panelX() { return compact ? (width - 248) / 2 : width - 264; }

    /**
     * Every click first stops edge panning and cancels a paste preview, then runs the action.
     * operation=true adds the button to the list tick disables while busy. While buildingTools is
     * set, y is remapped and the widget joins the scrolled tool set.
     */
    private Button button(String text, int x, int y, int w, Runnable action, boolean operation) {
        boolean tool = buildingTools; if (tool) y = toolY(y);
        Button b = addRenderableWidget(Button.builder(Component.literal(text), ignored -> { stopEdgePan(); cancelPastePreview(); action.run(); }).bounds(x, y, w, 22).build());
        if (operation) actions.add(b);
        if (tool) { toolWidgets.add(b); toolVisibility(b); }
        return b;
    }

    /**
     * Same tool-area handling as button; text is limited to 16 characters unless the caller
     * changes it.
     */
    private EditBox input(String value, int x, int y, int w, String label) {
        boolean tool = buildingTools; if (tool) y = toolY(y);
        EditBox box = new EditBox(font, x, y, w, 22, Component.literal(label));
        box.setMaxLength(16); box.setValue(value); addRenderableWidget(box);
        if (tool) { toolWidgets.add(box); toolVisibility(box); }
        return box;
    }

    /**
     * Runs on every rebuild, which recreates all widgets, so the typed target X, Z and threshold
     * are read from the old boxes first and given to the new ones; the defaults are 0, 0 and 1
     * minute.
     */
    @Override protected void init() {
        stopEdgePan();
        String tx = targetX == null ? "0" : targetX.getValue(), tz = targetZ == null ? "0" : targetZ.getValue(), threshold = minutes == null ? "1" : minutes.getValue();
        actions.clear();
        toolWidgets.clear();
        // Compact layout applies when the width is under 860 or the height under 540.
        compact = width < 860 || height < 540;
        // Clamps the scroll after a resize: at height 480 the viewport is 444 - 108 = 336 px, so
        // scroll is limited to 495 - 336 = 159.
        toolsScroll = Math.max(0, Math.min(toolsScroll, Math.max(0, toolsContentHeight() - (toolsBottom() - toolsTop()))));
        // mapW leaves 36 px for the height slider gutter; both sizes have a floor so very small
        // windows still get a map rectangle.
        int right = panelX(); mapX = compact ? 8 : 16; mapY = compact ? 134 : 146; mapW = Math.max(24, (compact ? width - 16 : right - mapX - 12) - 36); mapH = Math.max(20, height - mapY - (compact ? 67 : 100));
        buildWorldTabs();
        int margin = compact ? 8 : 16; sourceButton = button("当前存档：未选择", margin, 54, width - margin * 2 - 122, () -> picker(false), true);
        sourceDimButton = button("维度：主世界", width - margin - 116, 54, 116, () -> cycleDimension(false), true);
        if (compact) {
            // The compact top row is split into four equal buttons with 4 px gaps.
            int w = (width - 28) / 4; button("居中全部", 8, 80, w, this::focusMap, true);
            layerButton(12 + w, 80, w);
            button("刷新地图", 16 + w * 2, 80, w, this::scan, true); button(toolsPage ? "返回地图" : "编辑操作", 20 + w * 3, 80, w, () -> showTools(!toolsPage), false);
        } else {
            button("居中全部", 16, 86, 100, this::focusMap, true); layerButton(124, 86, 122);
            button("刷新地图", 254, 86, 100, this::scan, true);
        }
        // While buildingTools is set, button() and input() shift y through toolY() and register
        // the widget for scroll visibility.
        buildingTools = true;
        // Selects every saved chunk key of the source scan.
        button("全选区块", right + 10, 209, 110, () -> { if (sourceIndex != null) { selected.clear(); selected.addAll(sourceIndex.chunks().keySet()); selectionChanged(); } }, true);
        button("取消选择", right + 128, 209, 110, () -> { selected.clear(); selectionChanged(); }, true);
        targetX = input(tx, right + 10, 258, 110, "目标起点区块X"); targetZ = input(tz, right + 128, 258, 110, "目标起点区块Z");
        targetButton = button("移动目标…", right + 10, 288, 80, () -> picker(true), true);
        targetDimButton = button("主世界", right + 94, 288, 70, () -> cycleDimension(true), true);
        // overwrite lives in a field, so it survives rebuilds, and it is sent with each
        // EditRequest built by confirm.
        overwriteButton = button(overwrite ? "覆盖：开" : "覆盖：关", right + 168, 288, 70, () -> { overwrite = !overwrite; refreshLabels(); }, true);
        overwriteButton.setTooltip(Tooltip.create(Component.literal("默认保护已有目标区块；开启后仍需要操作确认。")));
        button("复制到剪贴板", right + 10, 319, 110, this::copySelection, true);
        pasteButton = button("粘贴剪贴板…", right + 128, 319, 110, this::pasteSelection, true);
        pasteButton.setTooltip(Tooltip.create(Component.literal(clipboard == null ? "先在源地图选区块并复制，再选择目标存档和落点。" : "来自 " + clipboard.label() + " · " + clipboard.keys().size() + " 个区块；切换存档不会丢失。")));
        button("移动选区…", right + 10, 348, 110, () -> confirm(Mode.MOVE, selected), true);
        button("删除选区…", right + 128, 348, 110, () -> confirm(Mode.DELETE, selected), true);
        // Switches the time source used by the low-time filter, the hover panel and the heat
        // layer.
        Button clockButton = button(installedClock ? "清理计时：模组加载" : "清理计时：玩家驻留", right + 10, 379, 228, () -> setInstalledClock(!installedClock), true);
        clockButton.setTooltip(Tooltip.create(Component.literal("玩家驻留：存档原版InhabitedTime，20刻/秒，含安装前历史；参考1.8海底神殿判定。"
            + "模组加载：只统计安装后的墙钟时长，未记录的区块不自动删除。")));
        minutes = input(threshold, right + 10, 402, 65, "清理时长阈值（分钟）");
        button("筛选", right + 83, 402, 60, this::selectLow, true);
        button("一键删除…", right + 151, 402, 87, this::deleteLow, true);
        button("撤销上次操作…", right + 10, 451, 110, () -> confirmUndo(false), true);
        button("清理撤销备份…", right + 128, 451, 110, () -> confirmUndo(true), true);
        if (compact) button("刷新地图", right + 10, 480, 228, this::scan, true);
        // In compact layout an extra refresh button takes 480, so the slime toggle moves down to
        // 506.
        int slimeToolY = compact ? 506 : 480;
        slimeToolButton = button(slimeToolLabel(), right + 10, slimeToolY, 228, this::toggleSlimeOverlay, true);
        // The height row and the jump row are built outside the scrolled tool set.
        buildingTools = false;
        buildHeightControls();
        // The jump fields keep their text across rebuilds like the target fields.
        jumpX = input(jumpX == null ? "0" : jumpX.getValue(), compact ? 8 : 16, height - (compact ? 59 : 64), compact ? 58 : 80, "地图中心区块X"); jumpZ = input(jumpZ == null ? "0" : jumpZ.getValue(), compact ? 70 : 104, height - (compact ? 59 : 64), compact ? 58 : 80, "地图中心区块Z");
        // Values are chunk coordinates; the map centre moves and zoom stays the same.
        Button jumpButton = button("定位区块", compact ? 132 : 192, height - (compact ? 59 : 64), compact ? 76 : 82, () -> { try { centerX = Integer.parseInt(jumpX.getValue()); centerZ = Integer.parseInt(jumpZ.getValue()); } catch (Exception e) { status = "请输入整数区块坐标。"; } }, true);
        // In compact layout the jump row is hidden while the tools page is shown.
        if (compact) jumpZ.visible = jumpX.visible = jumpButton.visible = !toolsPage;
        button("返回主菜单", width - 134, height - 36, 118, this::onClose, false);
        refreshLabels();
    }
    /** 按当前宽度分页放置已加载存档的标签。 */
    private void buildWorldTabs() {
        // Reserves 156 px for the arrows and the load button and gives each tab about 116 px. At
        // width 900 in wide layout, available = 900 - 32 - 156 = 712, giving 6 slots of (712 - 20)
        // / 6 = 115 px.
        worldTabs.clear();
        List<Path> worlds = List.copyOf(loadedWorlds);
        int margin = compact ? 8 : 16, available = width - 2 * margin - 156, slots = Math.max(1, available / 116);
        int tabWidth = Math.max(36, (available - 4 * (slots - 1)) / slots);
        // When the slot count changes, as after a resize, the page jumps to the one holding the
        // source world.
        if (lastTabSlots != slots && sourceWorld != null && worlds.contains(sourceWorld)) worldTabPage = worlds.indexOf(sourceWorld) / slots;
        lastTabSlots = slots;
        worldPageCount = Math.max(1, (worlds.size() + slots - 1) / slots);
        // Clamps the page to the last one that has tabs; with no worlds it stays 0.
        worldTabPage = Math.max(0, Math.min(worldTabPage, Math.max(0, (worlds.size() - 1) / slots)));
        previousWorldPage = button("<", margin, 28, 22, () -> { worldTabPage--; rebuildWidgets(); }, false); previousWorldPage.active = !busy && worldTabPage > 0;
        for (int i = 0; i < slots && worldTabPage * slots + i < worlds.size(); i++) {
            Path world = worlds.get(worldTabPage * slots + i);
            // Names are cut 18 px short of the tab width so the brackets marking the current world
            // still fit.
            String label = font.plainSubstrByWidth(world.getFileName().toString(), tabWidth - 18);
            if (world.equals(sourceWorld)) label = "[" + label + "]";
            Button tab = button(label, margin + 26 + i * (tabWidth + 4), 28, tabWidth, () -> showWorld(world), true);
            tab.setTooltip(Tooltip.create(Component.literal("点击显示此存档的区块地图\n" + world)));
            worldTabs.put(world, tab);
        }
        nextWorldPage = button(">", width - margin - 126, 28, 22, () -> { worldTabPage++; rebuildWidgets(); }, false); nextWorldPage.active = !busy && (worldTabPage + 1) * slots < worlds.size();
        button("加载存档…", width - margin - 100, 28, 100, () -> picker(false), true);
    }
    /** 点击已加载标签时切换显示存档，不重新选择文件。 */
    public void showWorld(Path world) {
        // Opens a world as both source and target in its overworld, or in the first dimension
        // listed. The previous map stays until the load succeeds, and a failure leaves every view
        // field as it was and shows an alert.
        if (busy) return;
        cancelPastePreview(); stopEdgePan(); heightInputPending = false; heightPending = false;
        scanningView = requestedMapView(); busy = true; reading = new ReadProgress(); status = "正在加载存档地图，完成后加入顶部标签…";
        CompletableFuture.supplyAsync(() -> {
            try {
                List<WorldDimension> dims = WorldEditor.dimensions(world);
                // orElse evaluates getFirst eagerly, which throws for a world with no dimensions;
                // that exception is wrapped and reported as a load failure.
                WorldDimension dim = dims.stream().filter(d -> d.id().equals("minecraft:overworld")).findFirst().orElse(dims.getFirst());
                var cached = cachedScan(world, dim);
                if (reading != null) reading.update(0.96, "读取计时与种子", world.getFileName().toString(), cached.scan().chunks().size());
                Map<String, Long> times = LoadTimesIO.read(world).getOrDefault(dim.id(), Map.of());
                Long seed = MapMetadata.seed(world);
                return new ScanData(dims, dims, dim, dim, cached.scan(), cached.scan(), times, cached.raster(), cached.raster(), seed, seed);
            } catch (Exception e) { throw new CompletionException(e); }
        }, IO).whenComplete((data, error) -> Minecraft.getInstance().execute(() -> {
            // busy and progress are reset before the error check so a failed load still unlocks
            // the screen; data is null on failure, giving a count of 0.
            busy = false; if (reading != null) reading.update(1.0, "读取完成", "", data == null ? 0 : data.source.chunks().size()); reading = null;
            if (error != null) { showLoadFailure(world, error); return; }
            // The world joins the tab list only after a successful load.
            WorldPickerScreen.remember(world); loadedWorlds.add(world); targetWorld = world; sourceWorld = world; destinationView = false;
            sourceDimensions = targetDimensions = data.sourceDims; sourceDimension = targetDimension = data.sourceDim;
            sourceIndex = targetIndex = data.source; sourceRaster = targetRaster = data.sourceRaster; sourceSeed = targetSeed = data.sourceSeed;
            appliedMapView = scanningView; reconcileHeightBounds();
            recordedLoadTimes = data.times; updateTimeIndex(); selected.clear(); selectionChanged(); mapTextures.invalidate(); focusMap();
            // Same slot formula as buildWorldTabs, so the page chosen here contains the new
            // world's tab.
            int slots = Math.max(1, (width - (compact ? 16 : 32) - 156) / 116);
            worldTabPage = new ArrayList<>(loadedWorlds).indexOf(world) / slots;
            rebuildWidgets(); status = "存档已加载：" + world.getFileName() + "。点击顶部已加载标签可直接切换；右键粘贴使用当前地图。";
        }));
    }
    /** 读取失败不会改变当前视图；这里必须给玩家一个明显的模态反馈。 */
    private void showLoadFailure(Path world, Throwable error) {
        status = "失败：未加载 " + world.getFileName() + "；" + message(error);
        String current = sourceWorld == null ? "当前没有已加载的地图。" : "当前仍显示「" + sourceWorld.getFileName() + "」的地图。";
        minecraft.gui.setScreen(new AlertScreen(() -> minecraft.gui.setScreen(this), Component.literal("存档加载失败"), Component.literal("未能加载「" + world.getFileName() + "」。" + current + "\n" + message(error)), Component.literal("返回编辑器"), true));
    }
    private String layerLabel() { return switch (mapLayer) { case 1 -> "图层：群系"; case 2 -> "图层：驻留时间"; default -> "图层：存档方块"; }; }
    /** 固定在主页面地图上方，窄窗口下也能直接访问。 */
    private void layerButton(int x, int y, int width) {
        Button layer = button(layerLabel(), x, y, width, this::cycleLayer, true);
        layer.setTooltip(Tooltip.create(Component.literal(switch (mapLayer) {
            case 1 -> "仅显示群系分布；查看建筑和地形改造请切换到存档方块图层。";
            case 2 -> "显示区块驻留时间；查看建筑和地形改造请切换到存档方块图层。";
            default -> "读取实际保存的方块，包括建筑和地形改造。\n可用侧边Y滑块切换水平切片或限高俯视。\n保存修改后点击刷新地图更新；未保存的变化不会显示。";
        })));
    }
    /** 切换图层后清空贴图缓存并重建按钮。 */
    public void cycleLayer() { mapLayer = (mapLayer + 1) % 3; timeHeat = mapLayer == 2; mapTextures.invalidate(); rebuildWidgets(); }

    /**
     * The picker's callback sets the target world, or loads the chosen world through showWorld.
     */
    private void picker(boolean target) { Minecraft.getInstance().gui.setScreen(new WorldPickerScreen(this, target ? "选择目标存档" : "选择源存档", w -> { if (target) setTarget(w); else showWorld(w); })); }
    /**
     * Loads a world as source; the target keeps its world and only takes the source when none is
     * set. scan(false) reuses cached scans.
     */
    public void setSource(Path world) { cancelPastePreview(); stopEdgePan(); heightInputPending = false; heightPending = false; WorldPickerScreen.remember(world); sourceWorld = world; sourceDimension = null; selected.clear(); sourceIndex = null; sourceRaster = null; destinationView = false; targetWorld = targetWorld == null ? world : targetWorld; scan(false); }
    /**
     * Clearing targetDimension lets the next scan choose the dimension whose id matches the
     * source.
     */
    public void setTarget(Path world) { cancelPastePreview(); stopEdgePan(); targetWorld = world; targetDimension = null; targetIndex = null; targetRaster = null; scan(false); rebuildWidgets(); }
    /**
     * indexOf gives -1 for a null or unknown current dimension, so (-1 + 1) % size picks the
     * first. Changing the source dimension clears the selection because its keys refer to the old
     * dimension.
     */
    private void cycleDimension(boolean target) {
        List<WorldDimension> dimensions = target ? targetDimensions : sourceDimensions;
        if (dimensions.isEmpty()) return; heightInputPending = false; heightPending = false;
        WorldDimension current = target ? targetDimension : sourceDimension; int index = dimensions.indexOf(current);
        if (target) targetDimension = dimensions.get((index + 1) % dimensions.size());
        else { sourceDimension = dimensions.get((index + 1) % dimensions.size()); selected.clear(); }
        scan(false);
    }
    /**
     * Returns before init has built the buttons. The target button ends with a fixed label and
     * shows its world in the tooltip; the target dimension button drops its prefix and is cut to
     * 58 px.
     */
    private void refreshLabels() {
        if (sourceButton == null) return;
        sourceButton.setMessage(Component.literal(shortLabel("当前：", sourceWorld, sourceButton.getWidth() - 12)));
        targetButton.setMessage(Component.literal(shortLabel("目标：", targetWorld, targetButton.getWidth() - 12)));
        sourceDimButton.setMessage(Component.literal(dimensionLabel(sourceDimension)));
        targetDimButton.setMessage(Component.literal(dimensionLabel(targetDimension)));
        targetButton.setMessage(Component.literal("移动目标…")); targetButton.setTooltip(Tooltip.create(Component.literal("工具栏复制/移动的目标：" + (targetWorld == null ? "未选择" : targetWorld))));
        targetDimButton.setMessage(Component.literal(font.plainSubstrByWidth(dimensionLabel(targetDimension).replace("维度：", ""), 58)));
        overwriteButton.setMessage(Component.literal(overwrite ? "覆盖：开" : "覆盖：关"));
        if (sourceWorld != null) sourceButton.setTooltip(Tooltip.create(Component.literal(sourceWorld.toString())));
        if (targetWorld != null) targetButton.setTooltip(Tooltip.create(Component.literal(targetWorld.toString())));
    }
    private String shortLabel(String prefix, Path path, int max) { return font.plainSubstrByWidth(prefix + (path == null ? "未选择" : path.getFileName().toString()), max); }
    private static String dimensionLabel(WorldDimension d) {
        return MapScanLoader.dimensionLabel(d);
    }

    /**
     * The public refresh drops cached scans before reading.
     */
    public void scan() { scan(true); }

    private void scan(boolean fresh) { scan(fresh, false); }

    private void scan(boolean fresh, boolean preserveView) { scan(fresh, preserveView, () -> {}); }

    /** preserveView 为 true 时只更新高度，保留当前视角。 */
    private void scan(boolean fresh, boolean preserveView, Runnable afterScan) {
        if (busy || sourceWorld == null) return;
        scanningView = requestedMapView(); heightRefresh = preserveView; busy = true; reading = new ReadProgress(); long current = ++revision; status = preserveView ? "正在更新地图高度…" : "正在扫描区块…";
        Path source = sourceWorld, target = targetWorld == null ? source : targetWorld; WorldDimension sd = sourceDimension, td = targetDimension;
        CompletableFuture.supplyAsync(() -> {
            try {
                if (fresh) mapScans.clear();
                List<WorldDimension> dims = WorldEditor.dimensions(source);
                // A null source dimension means a first load: prefer the overworld, else the first
                // listed.
                WorldDimension sourceDim = sd == null ? dims.stream().filter(d -> d.id().equals("minecraft:overworld")).findFirst().orElse(dims.getFirst()) : sd;
                List<WorldDimension> destDims = source.equals(target) ? dims : WorldEditor.dimensions(target);
                // A null target dimension follows the source dimension's id when the target has
                // it, else the target's first dimension.
                WorldDimension targetDim = td == null ? destDims.stream().filter(d -> d.id().equals(sourceDim.id())).findFirst().orElse(destDims.getFirst()) : td;
                // When both sides are the same world and dimension one scan serves both and gets
                // the whole progress range; otherwise the source fills 6–49% and the target
                // 49–92%.
                boolean same = source.equals(target) && sourceDim.equals(targetDim);
                var a = cachedScan(source, sourceDim, 0.06, same ? 0.92 : 0.49); var b = same ? a : cachedScan(target, targetDim, 0.49, 0.92);
                Map<String, Long> times = LoadTimesIO.read(source).getOrDefault(sourceDim.id(), Map.of());
                if (reading != null) reading.update(0.96, "读取计时与种子", "整理地图数据", a.scan().chunks().size());
                return new ScanData(dims, destDims, sourceDim, targetDim, a.scan(), b.scan(), times, a.raster(), b.raster(), MapMetadata.seed(source), source.equals(target) ? MapMetadata.seed(source) : MapMetadata.seed(target));
            } catch (Exception e) { throw new CompletionException(e); }
        }, IO).whenComplete((data, error) -> Minecraft.getInstance().execute(() -> { busy = false; heightRefresh = false; if (reading != null) reading.update(1.0, "读取完成", "", data == null ? 0 : data.source.chunks().size()); reading = null; if (current != revision) return; if (error != null) { status = message(error); return; }
            // A changed height range needs a widget rebuild because the slider and tooltips embed
            // the range.
            boolean boundsChanged = sourceIndex == null || sourceIndex.minY() != data.source.minY() || sourceIndex.maxY() != data.source.maxY();
            // Identity comparison: when the cache returns the same raster objects the textures are
            // kept.
            boolean mapChanged = sourceRaster != data.sourceRaster || targetRaster != data.targetRaster;
            // retainAll drops selected keys that are no longer saved. With preserveView the centre
            // and zoom stay, and widgets are rebuilt only for a full rescan or changed bounds.
            sourceDimensions = data.sourceDims; targetDimensions = data.targetDims; sourceDimension = data.sourceDim; targetDimension = data.targetDim; sourceIndex = data.source; targetIndex = data.target; recordedLoadTimes = data.times; updateTimeIndex(); sourceRaster = data.sourceRaster; targetRaster = data.targetRaster; loadedWorlds.add(sourceWorld); sourceSeed = data.sourceSeed; targetSeed = data.targetSeed; if (mapChanged) mapTextures.invalidate(); appliedMapView = scanningView; reconcileHeightBounds(); selected.retainAll(sourceIndex.chunks().keySet()); selectionChanged(); if (!preserveView) focusMap(); if (!preserveView || boundsChanged) rebuildWidgets(); status = "地图已更新：" + sourceIndex.chunks().size() + " 个区块；" + (scanningView.slice() ? "水平切片 Y=" : "限高俯视 Y≤") + (scanningView.ceilingY() == Integer.MAX_VALUE ? maximumMapY() : scanningView.ceilingY()) + "。左键单选，Shift多选。"; afterScan.run(); }));
    }
    /**
     * Carries every result of one load from the IO thread to the client thread as one value.
     */
    private record ScanData(List<WorldDimension> sourceDims, List<WorldDimension> targetDims, WorldDimension sourceDim, WorldDimension targetDim, ScanResult source, ScanResult target, Map<String, Long> times, MapRaster sourceRaster, MapRaster targetRaster, Long sourceSeed, Long targetSeed) {}

    /** 原版驻留时间按每刻 50 毫秒换算，溢出时取 Long.MAX_VALUE；负值跳过。 */
    private void updateTimeIndex() {
        if (installedClock) { loadedTimes = recordedLoadTimes; return; }
        HashMap<String, Long> values = new HashMap<>();
        if (sourceIndex != null) for (ChunkInfo info : sourceIndex.chunks().values()) {
            if (info.inhabitedTicks() >= 0) values.put(LoadTimesIO.key(info.key()), info.inhabitedTicks() > Long.MAX_VALUE / 50L ? Long.MAX_VALUE : info.inhabitedTicks() * 50L);
        }
        loadedTimes = values;
    }

    /**
     * The clock decides which chunks count as unknown and how heat tiles are coloured, so
     * selection totals and textures are refreshed.
     */
    public void setInstalledClock(boolean installed) { installedClock = installed; updateTimeIndex(); selectionChanged(); mapTextures.invalidate(); rebuildWidgets(); }

    public boolean usesInstalledClock() { return installedClock; }

    /**
     * Centres on the raster bounds and fits them with a 3-chunk margin: X bounds -10..29 on an 808
     * px map give (808 - 8) / (29 + 10 + 3) ≈ 19.0 px per chunk when that is the smaller fit,
     * capped at 32. The long casts keep the sums from overflowing int. A missing or empty raster
     * recentres on 0, 0 and keeps the zoom.
     */
    public void focusMap() {
        stopEdgePan();
        MapRaster index = destinationView ? targetRaster : sourceRaster;
        if (index == null || index.tileCount() == 0) { centerX = 0; centerZ = 0; return; }
        centerX = ((long) index.minX + index.maxX) / 2D; centerZ = ((long) index.minZ + index.maxZ) / 2D;
        zoom = Math.max(1E-8D, Math.min(32D, Math.min((double) (mapW - 8) / ((long) index.maxX - index.minX + 3L), (double) (mapH - 8) / ((long) index.maxZ - index.minZ + 3L))));
    }
    /**
     * Keys missing from sourceIndex add no bytes but still count toward the minimum corner.
     */
    private void selectionChanged() {
        selectedSectorBytes = 0; selectedStoredBytes = 0; unknownTimes = 0; selectedMinX = Integer.MAX_VALUE; selectedMinZ = Integer.MAX_VALUE;
        if (sourceIndex != null) for (ChunkKey k : selected) {
            selectedMinX = Math.min(selectedMinX, k.x()); selectedMinZ = Math.min(selectedMinZ, k.z());
            ChunkInfo i = sourceIndex.chunks().get(k); if (i != null) { selectedSectorBytes += i.sectorBytes(); selectedStoredBytes += i.storedBytes(); }
            if (!loadedTimes.containsKey(LoadTimesIO.key(k))) unknownTimes++;
        }
        selectionTiles = MapRaster.selection(selected); mapTextures.invalidateSelection();
    }
    /**
     * Returns chunks with a time entry strictly below the threshold; chunks without an entry are
     * never included. 1.5 minutes gives 90,000 ms. Non-numeric text throws NumberFormatException,
     * while NaN, infinity, zero, negatives or values over 5,256,000 throw
     * IllegalArgumentException; callers turn both into status text.
     */
    public Set<ChunkKey> lowChunks() {
        double min = Double.parseDouble(minutes.getValue()); if (!Double.isFinite(min) || min <= 0 || min > 5_256_000D) throw new IllegalArgumentException("请输入大于0、最多5256000的分钟数。");
        long millis = (long) (min * 60_000D); LinkedHashSet<ChunkKey> result = new LinkedHashSet<>(); if (sourceIndex == null) return result;
        for (ChunkKey k : sourceIndex.chunks().keySet()) { Long time = loadedTimes.get(LoadTimesIO.key(k)); if (time != null && time < millis) result.add(k); }
        return result;
    }
    /**
     * Replaces the selection with the filtered chunks.
     */
    private void selectLow() { try { selected.clear(); selected.addAll(lowChunks()); selectionChanged(); status = "已筛选 " + selected.size() + " 个低时长区块（" + (installedClock ? "模组加载" : "玩家驻留") + "）；缺少计时的区块已排除。"; } catch (Exception e) { status = message(e); } }
    /**
     * The filtered chunks become the selection before the dialog opens. The threshold is parsed
     * again into milliseconds and passed with the clock mode of this moment, so
     * WorldEditor.deleteLow receives them along with the keys.
     */
    private void deleteLow() { try { Set<ChunkKey> keys = lowChunks(); selected.clear(); selected.addAll(keys); selectionChanged(); confirm(Mode.DELETE, keys, (long)(Double.parseDouble(minutes.getValue()) * 60_000D), installedClock); } catch (Exception e) { status = message(e); } }
    /** 复制后仍停留在源存档，便于继续在其它存档中粘贴同一份内容。 */
    public void copySelection() { copySelection(false); }
    /** 仅标记剪切来源；源区块在粘贴成功后才删除。 */
    public void cutSelection() { copySelection(true); }

    /**
     * Source and keys are captured before the worker starts. The worker copies the chunks into a
     * new clipboard, marks it as cut when asked and scans the clipboard's own world for the ghost
     * raster; if a step throws, the partly built clipboard is closed and a close failure is
     * attached as suppressed. The old clipboard is closed on the IO thread only after the new one
     * is installed.
     */
    private void copySelection(boolean cut) {
        if (busy) return;
        if (sourceWorld == null || sourceDimension == null || selected.isEmpty()) { status = "请先在源地图选择区块。"; return; }
        Path world = sourceWorld; WorldDimension dim = sourceDimension; Set<ChunkKey> keys = Set.copyOf(selected);
        busy = true;
        status = "正在复制地形、实体、POI和加载时长到剪贴板…";
        CompletableFuture.supplyAsync(() -> {
            ChunkClipboard next = null;
            try {
                next = WorldEditor.copyToClipboard(world, dim, keys, s -> status = s);
                if (cut) next.markCut(world, dim);
                return new ClipboardData(next, new MapRaster(WorldEditor.scan(next.world(), next.dimension(), s -> { })));
            } catch (Exception e) {
                if (next != null) try { next.close(); } catch (Exception cleanup) { e.addSuppressed(cleanup); }
                throw new CompletionException(e);
            }
        }, IO).whenComplete((data, error) -> Minecraft.getInstance().execute(() -> {
            busy = false;
            if (error != null) { status = message(error); return; }
            ChunkClipboard old = clipboard; clipboard = data.clipboard; clipboardRaster = data.raster;
            clipboardTiles = MapRaster.selection(keys);
            if (old != null) CompletableFuture.runAsync(() -> { try { old.close(); } catch (Exception e) { status = message(e); } }, IO);
            rebuildWidgets(); status = (cut ? "已剪切（粘贴成功前保留源区块） " : "已复制 ") + keys.size() + " 个区块。选择目标存档，在目标地图点击落点，再点粘贴。";
        }));
    }

    private record ClipboardData(ChunkClipboard clipboard, MapRaster raster) {}

    /**
     * A job that may throw checked exceptions; runOperation wraps them for CompletableFuture.
     */
    private interface Work { OperationResult run() throws Exception; }

    /** 粘贴按钮使用目标存档字段中的当前起点；地图点击落点走同一校验路径。 */
    public void pasteSelection() {
        if (busy) return;
        if (clipboard == null) { status = "剪贴板为空，请先复制选区。"; return; }
        if (targetWorld == null || targetDimension == null) { status = "请先选择目标存档。"; return; }
        int x, z;
        try { x = Integer.parseInt(targetX.getValue()); z = Integer.parseInt(targetZ.getValue()); }
        catch (Exception e) { status = "请输入整数区块坐标。"; return; }
        pasteAt(targetWorld, targetDimension, x, z);
    }

    /** 先检查落点处已有区块，再请求确认粘贴或替换。 */
    public void pasteAt(Path target, WorldDimension dim, int x, int z) {
        if (busy) return;
        if (clipboard == null) { status = "剪贴板为空，请先复制或剪切。"; return; }
        if (target == null || dim == null) { status = "请先选择存档。"; return; }
        ChunkClipboard snapshot = clipboard;
        busy = true; status = "正在检查粘贴位置的已有区块…";
        CompletableFuture.supplyAsync(() -> {
            try { return WorldEditor.occupied(target, dim, snapshot.destinations(target, dim, x, z)); }
            catch (Exception e) { throw new CompletionException(e); }
        }, IO).whenComplete((conflicts, error) -> Minecraft.getInstance().execute(() -> {
            busy = false;
            if (error != null) { status = message(error); return; }
            // 已有目标属于可继续的替换场景，不能被全局“覆盖开关”直接拒绝。
            boolean replace = !conflicts.isEmpty();
            String detail = "来自 " + snapshot.label() + " 的 " + snapshot.keys().size() + " 个区块，粘贴到 "
                    + target.getFileName() + " / " + dimensionLabel(dim) + "，区块起点 " + x + ", " + z + "。\n";
            detail += replace ? "目标有 " + conflicts.size() + " 个区块已有地形、实体或POI数据，是否替换？\n"
                : "目标位置没有已有区块。\n";
            detail += "地形、实体、POI和加载时长一起粘贴；操作前自动保存撤销副本。";
            if (snapshot.isCut()) detail += "\n剪切：成功后同时删除源区块；失败会自动回滚。";
            // The editor is put back on screen before the job starts; cancelling only returns to
            // it.
            Minecraft.getInstance().gui.setScreen(new ConfirmScreen(confirmed -> {
                Minecraft.getInstance().gui.setScreen(this);
                // On success a cut clipboard's fields are reset and the snapshot closed on the IO
                // thread; in both cases clearMaps drops cached maps before runOperation rescans.
                if (confirmed) runOperation(() -> snapshot.isCut()
                    ? WorldEditor.moveClipboard(snapshot, target, dim, x, z, conflicts, progress -> status = progress)
                    : WorldEditor.paste(snapshot, target, dim, x, z, conflicts, progress -> status = progress),
                    () -> { if (snapshot.isCut()) { clipboard = null; clipboardRaster = null; clipboardTiles = Map.of(); CompletableFuture.runAsync(() -> { try { snapshot.close(); } catch (Exception e) { status = message(e); } }, IO); } mapScans.clearMaps(); });
            }, Component.literal(replace ? "替换已有区块？" : "确认粘贴区块？"), Component.literal(detail),
            Component.literal(replace ? "替换并粘贴" : "确认粘贴"), Component.literal("取消")));
        }));
    }

    /** 工具栏和右键菜单都通过这一处构造并确认编辑请求。 */
    public void confirm(Mode mode, Collection<ChunkKey> requested) { confirm(mode, requested, null, false); }

    /**
     * Builds an EditRequest from a copy of the keys. For every mode but delete the offset is the
     * typed start minus the selection's minimum corner: min X 5 and target X 20 give dx 15.
     * subtractExact throws on int overflow, and that or a bad number ends in status. A move onto
     * itself within the same world and dimension is refused before any dialog.
     */
    private void confirm(Mode mode, Collection<ChunkKey> requested, Long lowThreshold, boolean installedClock) {
        if (busy) return; Set<ChunkKey> keys = Set.copyOf(requested);
        if (sourceWorld == null || sourceDimension == null || keys.isEmpty()) { status = "请先选择至少一个已保存的区块。"; return; }
        try {
            int minX = keys.stream().mapToInt(ChunkKey::x).min().orElseThrow(), minZ = keys.stream().mapToInt(ChunkKey::z).min().orElseThrow();
            int dx = mode == Mode.DELETE ? 0 : Math.subtractExact(Integer.parseInt(targetX.getValue()), minX);
            int dz = mode == Mode.DELETE ? 0 : Math.subtractExact(Integer.parseInt(targetZ.getValue()), minZ);
            if (mode == Mode.MOVE && sourceWorld.equals(targetWorld) && sourceDimension.equals(targetDimension) && dx == 0 && dz == 0) { status = "目标位置与原选区相同，无需移动。"; return; }
            EditRequest request = new EditRequest(sourceWorld, sourceDimension, targetWorld, targetDimension, keys, dx, dz, mode, overwrite);
            String verb = switch (mode) { case COPY -> "复制"; case MOVE -> "移动"; case DELETE -> "删除"; };
            // 近似区块存档占用，帮助用户在大范围操作前判断风险；
            // 精确的文件替换结果会在操作完成后展示。
            long bytes = keys.stream().map(sourceIndex.chunks()::get).filter(Objects::nonNull).mapToLong(ChunkInfo::sectorBytes).sum();
            String detail = verb + " " + keys.size() + " 个区块，选区扇区占用约 " + size(bytes) + "。";
            if (mode != Mode.DELETE) detail += "\n目标：" + targetWorld.getFileName() + " / " + dimensionLabel(targetDimension) + "，起点 " + targetX.getValue() + ", " + targetZ.getValue() + "。" + (overwrite ? "将覆盖已有目标区块。" : "已有目标区块会拒绝覆盖。") + "\n同时复制地形、实体和POI；移动后的结构方块保留，旧定位引用清除。";
            else detail += "\n同时删除该选区的实体与POI，重新压紧区域文件。";
            detail += "\n操作前自动保留撤销副本；存档运行中将拒绝编辑。";
            // Without a threshold the request goes through execute; the low-time path calls
            // WorldEditor.deleteLow with the threshold and clock mode.
            Minecraft.getInstance().gui.setScreen(new ConfirmScreen(yes -> { Minecraft.getInstance().gui.setScreen(this); if (yes) { if (lowThreshold == null) execute(request); else runOperation(() -> WorldEditor.deleteLow(request, lowThreshold, installedClock, s -> status = s)); } }, Component.literal("确认" + verb + "区块？"), Component.literal(detail), Component.literal("确认" + verb), Component.literal("取消")));
        } catch (Exception e) { status = message(e); }
    }

    public void execute(EditRequest request) { runOperation(() -> WorldEditor.edit(request, s -> status = s)); }

    private void runOperation(Work operation) { runOperation(operation, () -> { }); }

    /**
     * Returns silently while another job holds busy. On success the caller's hook runs first, then
     * cached scans are dropped, lastResult stored, the selection cleared and a full rescan
     * started, whose afterScan puts the operation summary back into status so the scan's own
     * message does not replace it. A failure leaves the selection and map as they were.
     */
    private void runOperation(Work operation, Runnable success) {
        if (busy) return; busy = true; status = "正在创建撤销副本并处理区块…";
        CompletableFuture.supplyAsync(() -> { try { return operation.run(); } catch (Exception e) { throw new CompletionException(e); } }, IO)
            .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                busy = false;
                if (error != null) { status = message(error); return; }
                success.run(); mapScans.clear(); lastResult = result;
                String completed = result.message() + "；存档文件 " + size(result.beforeBytes()) + " → " + size(result.afterBytes()) + "，撤销副本 " + size(result.backupBytes());
                selected.clear(); selectionChanged(); scan(false, false, () -> status = completed);
            }));
    }

    /**
     * Undo and backup cleanup act on the world whose map is shown. Cleanup wraps the freed byte
     * count in an OperationResult so it goes through runOperation like an edit.
     */
    private void confirmUndo(boolean clear) {
        Path historyWorld = destinationView ? targetWorld : sourceWorld;
        if (historyWorld == null || busy) { status = "请先选择存档。"; return; }
        String title = clear ? "清理操作备份？" : "撤销上次区块编辑？";
        String body = "当前存档：" + historyWorld.getFileName() + "。\n"
            + (clear ? "删除此存档的区块编辑撤销副本，释放副本占用。不会删除世界区块。清理后不能撤销，是否继续？"
                : "恢复上次操作前的区域文件。若之后已进游戏或文件发生变化，将拒绝恢复，保护后续建造。是否继续？");
        Minecraft.getInstance().gui.setScreen(new ConfirmScreen(yes -> {
            Minecraft.getInstance().gui.setScreen(this);
            if (!yes) return;
            if (clear) runOperation(() -> { long bytes = WorldEditor.clearHistory(historyWorld); return new OperationResult("已清理撤销副本，释放 " + size(bytes), 0, bytes, 0, 0, null); });
            else runOperation(() -> WorldEditor.undoLatest(historyWorld, s -> status = s));
        }, Component.literal(title), Component.literal(body), Component.literal(clear ? "确认清理" : "确认撤销"), Component.literal("取消")));
    }

    @Override public void tick() {
        // 输入停止 250 毫秒后才应用新高度。
        if (heightInputPending && !busy && System.nanoTime() - heightInputChangedAt >= 250_000_000L) {
            heightInputPending = false;
            // The range is checked again because a scan may have changed the world's height range
            // since the value was typed.
            if (draftHeight < minimumMapY() || draftHeight > maximumMapY()) {
                heightInput.setTextColor(DANGER); status = "失败：存档高度范围已变化，请输入 " + minimumMapY() + " 至 " + maximumMapY() + " 之间的 Y。";
            } else if (draftHeight != mapHeight()) {
                ceilingY = draftHeight; queueHeightRead();
                // Moving heightChangedAt back 200 ms skips the second debounce, so the rescan
                // below can start in this same tick.
                heightChangedAt -= 200_000_000L;
            }
        }
        // The rescan keeps the current view and waits while the slider is held.
        if (heightPending && !busy && sourceWorld != null && (heightSlider == null || !heightSlider.dragging) && System.nanoTime() - heightChangedAt >= 200_000_000L) { heightPending = false; scan(false, true); }
        if (previousWorldPage != null) previousWorldPage.active = !busy && worldTabPage > 0;
        if (nextWorldPage != null) nextWorldPage.active = !busy && worldTabPage + 1 < worldPageCount;
        // The paste button also needs a clipboard.
        for (Button b : actions) b.active = !busy; if (pasteButton != null) pasteButton.active = !busy && clipboard != null; targetX.active = !busy; targetZ.active = !busy; minutes.active = !busy;
        // Height controls work only on the block layer with a scan loaded. During a height rescan
        // the slider and text box stay usable so the player can keep adjusting, while the mode,
        // full-height and toggle buttons wait until busy clears.
        boolean heightActive = (!busy || heightRefresh) && sourceIndex != null && mapLayer == 0;
        if (heightSlider != null) heightSlider.active = heightActive;
        if (heightInput != null) heightInput.active = heightActive;
        if (heightModeButton != null) heightModeButton.active = heightActive && !busy;
        if (fullHeightButton != null) fullHeightButton.active = heightActive && !busy;
        if (heightControlButton != null) heightControlButton.active = heightActive && !busy;
    }

    /**
     * Clears every edge-pan state, so the next frame starts with no movement and no hover pause.
     */
    private void stopEdgePan() { controlHoverPause.clearHover(); edgeNavigator.reset(); globalPointerActive = false; edgePanFrame = 0L; }

    /** 指针移出窗口后改用全局鼠标位置继续边缘平移。 */
    private void edgePan(int mx, int my) {
        double x = mx, y = my;
        if (edgeNavigator.entered() && minecraft.isWindowActive()) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer gx = stack.mallocFloat(1), gy = stack.mallocFloat(1);
                SDLMouse.SDL_GetGlobalMouseState(gx, gy);
                Window w = minecraft.getWindow();
                double wx = gx.get(0) - w.getX(), wy = gy.get(0) - w.getY();
                boolean outside = wx < 0 || wy < 0 || wx >= w.getScreenWidth() || wy >= w.getScreenHeight();
                if (outside) globalPointerActive = true;
                if (globalPointerActive) {
                    x = wx * width / Math.max(1D, w.getScreenWidth()); y = wy * height / Math.max(1D, w.getScreenHeight());
                    if (!outside && Math.abs(x - mx) < 2D && Math.abs(y - my) < 2D) globalPointerActive = false;
                }
            }
        }
        edgePanAt(x, y);
    }

    /**
     * Panning stops and resets when busy, middle-dragging, holding the slider, unfocused, under
     * another screen, on the compact tools page or without chunks. Speed is 260 GUI pixels per
     * second divided by zoom, with the frame time capped at 0.1 s: at zoom 13 a 16 ms frame moves
     * 260 × 0.016 / 13 ≈ 0.32 chunks per unit of direction.
     */
    private void edgePanAt(double mx, double my) {
        long now = System.nanoTime(), previous = edgePanFrame; edgePanFrame = now;
        ScanResult index = destinationView ? targetIndex : sourceIndex;
        if (busy || panning || heightSlider != null && heightSlider.dragging || !minecraft.isWindowActive() || minecraft.gui.screen() != this || compact && toolsPage || index == null || index.chunks().isEmpty()) {
            controlHoverPause.clearHover(); edgeNavigator.reset(); globalPointerActive = false; return;
        }
        // A hover pause over a control halts panning without resetting the navigator.
        if (controlHoverPause.paused(hoveredControl(mx, my), inMap(mx, my), now)) { globalPointerActive = false; return; }
        double[] direction = edgeNavigator.direction(mx, my, mapX, mapY, mapW, mapH);
        // The direction is computed every frame, but movement needs a previous timestamp.
        if (previous == 0) return;
        double seconds = Math.min(0.1D, Math.max(0D, (now - previous) / 1_000_000_000D));
        centerX += direction[0] * 260D * seconds / zoom; centerZ += direction[1] * 260D * seconds / zoom;
        // A rectangle drag follows the moving map so its far corner stays under the pointer.
        if (selecting) dragTo = under(mx, my);
    }

    /**
     * Returns the first visible widget in children order whose bounds contain the point, or null.
     */
    private AbstractWidget hoveredControl(double x, double y) {
        for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget && widget.visible && x >= widget.getX() && x < widget.getX() + widget.getWidth()
            && y >= widget.getY() && y < widget.getY() + widget.getHeight()) return widget;
        return null;
    }

    /**
     * Inverse of px and pz, floored to whole chunks: with mapX 16 and mapW 800 the centre pixel is
     * 416, so x 429 at zoom 12 lands 13 / 12 ≈ 1.08 chunks right of centerX.
     */
    private ChunkKey under(double x, double y) { return new ChunkKey((int) Math.floor(centerX + (x - mapX - mapW / 2D) / zoom), (int) Math.floor(centerZ + (y - mapY - mapH / 2D) / zoom)); }

    /**
     * The map takes no input while the compact tools page covers it.
     */
    private boolean inMap(double x, double y) { return (!compact || !toolsPage) && x >= mapX && x < mapX + mapW && y >= mapY && y < mapY + mapH; }

    /**
     * A click in the map resets the hover pause. In paste preview a right click cancels anywhere
     * and a left click in the map pastes at the chunk under the pointer; world and dimension are
     * read before cancelPastePreview clears them.
     */
    @Override public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        if (inMap(e.x(), e.y())) controlHoverPause.reset();
        stopEdgePan();
        pendingShiftDrag = false;
        if (pastePreview && !busy) {
            if (e.button() == SDLMouse.SDL_BUTTON_RIGHT) { cancelPastePreview(); status = "已取消粘贴预览，剪贴板仍保留。"; return true; }
            if (e.button() == SDLMouse.SDL_BUTTON_LEFT && inMap(e.x(), e.y())) {
                ChunkKey k = under(e.x(), e.y()); Path world = previewWorld; WorldDimension dim = previewDimension;
                cancelPastePreview(); pasteAt(world, dim, k.x(), k.z()); return true;
            }
        }
        // Right opens the menu, middle starts panning, and left sets the target start in
        // destination view or selects in source view; Shift and Ctrl count when set on the event
        // or currently held.
        if (!busy && inMap(e.x(), e.y())) {
            if (e.button() == SDLMouse.SDL_BUTTON_RIGHT) { openContextMenu(e.x(), e.y()); return true; }
            if (e.button() == SDLMouse.SDL_BUTTON_MIDDLE) { panning = true; panX = e.x(); panY = e.y(); return true; }
            if (e.button() == SDLMouse.SDL_BUTTON_LEFT) {
                if (destinationView) { ChunkKey k = under(e.x(), e.y()); targetX.setValue(Integer.toString(k.x())); targetZ.setValue(Integer.toString(k.z())); status = "已设置目标起点：" + k.x() + ", " + k.z(); }
                else { ChunkKey k = under(e.x(), e.y()); boolean shift = e.hasShiftDown() || shiftHeld(), control = e.hasControlDown() || controlHeld();
                    // Alt starts a rectangle at once. Shift records a pending drag that becomes a
                    // rectangle only after 3 px of movement, while the click still toggles the
                    // chunk. The Shift mask marks the rectangle as additive and the Ctrl mask as
                    // subtractive, as read by applyRectangle.
                    if (e.hasAltDown()) { selecting = true; dragTo = k; dragFrom = k; selectionModifiers = e.modifiers() | (shift ? SDLKeycode.SDL_KMOD_SHIFT : 0) | (control ? SDLKeycode.SDL_KMOD_CTRL : 0); }
                    else { if (shift) { pendingShiftDrag = true; shiftStartX = e.x(); shiftStartY = e.y(); dragTo = k; dragFrom = k; selectionModifiers = e.modifiers() | SDLKeycode.SDL_KMOD_SHIFT | (control ? SDLKeycode.SDL_KMOD_CTRL : 0); beforeShiftClick = Set.copyOf(selected); } selectChunk(pickSavedChunk(e.x(), e.y()), shift, control); }
                }
                return true; }
        }
        return super.mouseClicked(e, doubled);
    }

    /** 选区内右键只对选区生效；空白处右键可把当前剪贴板作为虚影定位。 */
    private void openContextMenu(double x, double y) {
        pendingShiftDrag = false; selecting = false; panning = false;
        ChunkKey k = under(x, y); Path target = destinationView ? targetWorld : sourceWorld; WorldDimension dim = destinationView ? targetDimension : sourceDimension;
        ArrayList<MapContextMenu.Entry> entries = new ArrayList<>();
        if (!selected.isEmpty()) {
            entries.add(new MapContextMenu.Entry("复制选区", this::copySelection, true));
            entries.add(new MapContextMenu.Entry("剪切选区", this::cutSelection, true));
            boolean canSetSlime = !busy && sourceWorld != null && sourceDimension != null && sourceDimension.id().equals("minecraft:overworld");
            entries.add(new MapContextMenu.Entry("将选中的区块变为史莱姆区块", () -> setSelectedSlimeChunks(true), canSetSlime));
            entries.add(new MapContextMenu.Entry("将选中的区块变为非史莱姆区块", () -> setSelectedSlimeChunks(false), canSetSlime));
            entries.add(new MapContextMenu.Entry("删除选区…", () -> confirm(Mode.DELETE, selected), true));
            entries.add(new MapContextMenu.Entry("取消选择", () -> { selected.clear(); selectionChanged(); }, true));
        } else {
            entries.add(new MapContextMenu.Entry("粘贴到此处…", () -> beginPastePreview(target, dim, k.x(), k.z(), false), clipboard != null && target != null));
            entries.add(new MapContextMenu.Entry("替换此处区块…", () -> beginPastePreview(target, dim, k.x(), k.z(), true), clipboard != null && target != null));
        }
        Minecraft.getInstance().gui.setScreen(new MapContextMenu(this, (int) x, (int) y,
            selected.isEmpty() ? "区块 " + k.x() + ", " + k.z() : "已选 " + selected.size() + " 个区块", entries));
    }

    /**
     * Keeps the saved rule change apart from the map reload, so a reload failure is reported
     * without marking the change as failed.
     */
    private record SlimeEdit(OperationResult result, MapScanLoader.Snapshot map, Exception mapError) {}

    /**
     * Writes the rule for a copy of the selection, then reloads the map with the view on screen
     * and no progress tracker. The reloaded scan replaces the source scan, and the target's too
     * when both show the same world and dimension; selection and time index are refreshed only
     * when a new scan object arrived.
     */
    private void setSelectedSlimeChunks(boolean enabled) {
        if (busy || selected.isEmpty() || sourceWorld == null || sourceDimension == null) return;
        Path world = sourceWorld; WorldDimension dimension = sourceDimension; Set<ChunkKey> keys = Set.copyOf(selected); MapView view = appliedMapView;
        busy = true; stopEdgePan(); status = "正在保存选中区块的史莱姆规则…";
        CompletableFuture.supplyAsync(() -> {
            try {
                OperationResult result = WorldEditor.setSlimeChunks(world, dimension, keys, enabled, s -> status = s);
                try { return new SlimeEdit(result, mapScans.load(world, dimension, view, null, s -> status = s, 0, 1), null); }
                catch (Exception error) { return new SlimeEdit(result, null, error); }
            } catch (Exception error) { throw new CompletionException(error); }
        }, IO).whenComplete((edit, error) -> Minecraft.getInstance().execute(() -> {
            busy = false;
            // The worker wraps its exception in CompletionException, so the cause holds the
            // message.
            if (error != null) { status = "修改史莱姆规则失败：" + error.getCause().getMessage(); return; }
            lastResult = edit.result();
            if (edit.map() != null) {
                boolean changedTerrain = sourceIndex != edit.map().scan();
                sourceIndex = edit.map().scan(); sourceRaster = edit.map().raster();
                if (Objects.equals(sourceWorld, targetWorld) && Objects.equals(sourceDimension, targetDimension)) {
                    targetIndex = sourceIndex; targetRaster = sourceRaster;
                }
                if (changedTerrain) { selected.retainAll(sourceIndex.chunks().keySet()); updateTimeIndex(); selectionChanged(); reconcileHeightBounds(); }
                mapTextures.invalidate();
            }
            status = "已将 " + keys.size() + " 个选中区块设为" + (enabled ? "史莱姆区块" : "非史莱姆区块")
                + "。需本模组生效，可撤销；不改变沼泽表层刷怪规则。" + (edit.mapError() == null ? "" : "规则已保存，但地图刷新失败，请手动刷新。");
        }));
    }

    /** 虚影定位只接受鼠标或按钮提供的目标区块坐标；真正写入仍经过粘贴确认。 */
    public void beginPastePreview(Path target, WorldDimension dim, int x, int z, boolean replace) {
        if (busy || clipboard == null || target == null || dim == null) return;
        stopEdgePan(); pendingShiftDrag = false; selecting = false; panning = false;
        previewWorld = target; previewDimension = dim; previewX = x; previewZ = z; previewReplace = replace; pastePreview = true;
        status = (replace ? "替换" : "粘贴") + "预览：移动鼠标调整落点，左键确认位置，右键或Esc取消。";
    }

    /**
     * The last anchor values stay; only the flag and the captured world and dimension are cleared.
     */
    public void cancelPastePreview() { pastePreview = false; previewWorld = null; previewDimension = null; }

    /**
     * A saved chunk under the pointer wins. Below zoom 4, where chunks are under 4 px wide, the
     * nearest saved chunk centre within 2.5 px is taken instead; best starts at 2.5² = 6.25. The
     * search box reaches 2.5 / zoom + 1 chunks around the pointer, 3.5 at zoom 1. Returns null
     * when nothing is near.
     */
    private ChunkKey pickSavedChunk(double x, double y) {
        ChunkKey direct = under(x, y); if (sourceIndex == null) return null; if (sourceIndex.chunks().containsKey(direct)) return direct;
        if (zoom >= 4 || sourceRaster == null) return null;
        double wx = centerX + (x - mapX - mapW / 2D) / zoom, wz = centerZ + (y - mapY - mapH / 2D) / zoom, radius = 2.5D / zoom + 1D;
        double best = 6.25D; ChunkKey picked = null;
        for (MapRaster.Tile t : sourceRaster.visible(wx - radius, wz - radius, wx + radius, wz + radius)) for (ChunkInfo c : t.chunks()) if (c != null) {
            ChunkKey k = c.key(); double dx = px(k.x() + 0.5D) - x, dz = pz(k.z() + 0.5D) - y, d = dx * dx + dz * dz;
            if (d < best) { best = d; picked = k; }
        }
        return picked;
    }
    private boolean shiftHeld() { return InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_LSHIFT) || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_RSHIFT); }
    private boolean controlHeld() { return InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_LCTRL) || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_RCTRL); }

    /**
     * A plain click on a selected chunk removes only that chunk; a plain click elsewhere clears,
     * then adds the chunk if saved, so a click on empty ground empties the selection. Shift
     * toggles one chunk and Ctrl removes it. Unsaved keys are never added.
     */
    private void selectChunk(ChunkKey key, boolean shift, boolean remove) {
        if (sourceIndex == null) return;
        boolean toggleOff = !shift && !remove && key != null && selected.contains(key);
        if (toggleOff) selected.remove(key);
        else { if (!shift && !remove) selected.clear(); if (key != null && sourceIndex.chunks().containsKey(key)) { if (remove) selected.remove(key); else if (shift && !selected.add(key)) selected.remove(key); else selected.add(key); } }
        selectionChanged(); status = key == null ? "此处没有已保存的区块；请放大后点击有颜色的区域。" : "已选 " + selected.size() + " 个区块 · 点击 " + key.x() + ", " + key.z() + "；可进入编辑操作复制/删除。";
    }

    /**
     * Panning moves the centre against the pointer by the pixel distance divided by zoom. A Shift
     * click dragged 3 or more pixels becomes a rectangle: the selection goes back to its pre-click
     * copy, dropping the click's toggle.
     */
    @Override public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (panning) { centerX -= (e.x() - panX) / zoom; centerZ -= (e.y() - panY) / zoom; panX = e.x(); panY = e.y(); return true; }
        if (pendingShiftDrag && e.button() == SDLMouse.SDL_BUTTON_LEFT && Math.hypot(e.x() - shiftStartX, e.y() - shiftStartY) >= 3) { pendingShiftDrag = false; selecting = true; selected.clear(); selected.addAll(beforeShiftClick); selectionChanged(); }
        if (selecting) { dragTo = under(e.x(), e.y()); return true; }
        return super.mouseDragged(e, dx, dy);
    }

    /**
     * Release ends any pending Shift drag and frees the saved copy; a rectangle is applied with
     * its corner at the release chunk.
     */
    @Override public boolean mouseReleased(MouseButtonEvent e) {
        pendingShiftDrag = false; beforeShiftClick = Set.of();
        if (panning) { panning = false; return true; }
        if (selecting) { selecting = false; dragTo = under(e.x(), e.y()); applyRectangle(); return true; }
        return super.mouseReleased(e);
    }

    /**
     * Without Shift or Ctrl the rectangle replaces the selection; with Ctrl it subtracts, and Ctrl
     * wins when both are set. Bounds are inclusive, and only chunks present in the source raster
     * are added, so empty ground inside the box is skipped.
     */
    private void applyRectangle() {
        if (sourceRaster == null) return; boolean add = (selectionModifiers & SDLKeycode.SDL_KMOD_SHIFT) != 0, subtract = (selectionModifiers & SDLKeycode.SDL_KMOD_CTRL) != 0; if (!add && !subtract) selected.clear();
        int x0 = Math.min(dragFrom.x(), dragTo.x()), x1 = Math.max(dragFrom.x(), dragTo.x()), z0 = Math.min(dragFrom.z(), dragTo.z()), z1 = Math.max(dragFrom.z(), dragTo.z());
        for (MapRaster.Tile t : sourceRaster.visible(x0, z0, x1, z1)) for (ChunkInfo c : t.chunks()) if (c != null) {
            ChunkKey k = c.key(); if (k.x() >= x0 && k.x() <= x1 && k.z() >= z0 && k.z() <= z1) { if (subtract) selected.remove(k); else selected.add(k); }
        }
        selectionChanged();
    }

    /**
     * On the compact tools page the wheel scrolls 28 px per notch within zero and the content
     * overflow. In the map each notch multiplies zoom by 1.25 and moves the centre so the chunk
     * under the pointer stays under it.
     */
    @Override public boolean mouseScrolled(double x, double y, double sx, double sy) {
        if (compact && toolsPage && y >= toolsTop() && y < toolsBottom()) { toolsScroll = Math.max(0, Math.min(Math.max(0, toolsContentHeight() - (toolsBottom() - toolsTop())), toolsScroll - (int) (sy * 28))); rebuildWidgets(); return true; }
        if (inMap(x, y)) { double old = zoom, wx = centerX + (x - mapX - mapW / 2D) / old, wz = centerZ + (y - mapY - mapH / 2D) / old; zoom = Math.max(1E-8D, Math.min(96D, old * Math.pow(1.25D, sy))); centerX = wx - (x - mapX - mapW / 2D) / zoom; centerZ = wz - (y - mapY - mapH / 2D) / zoom; return true; }
        return super.mouseScrolled(x, y, sx, sy);
    }

    /**
     * Chunk to pixel: the map's centre pixel shows centerX and each chunk is zoom pixels wide.
     */
    private int px(double cx) { return (int) Math.floor(mapX + mapW / 2D + (cx - centerX) * zoom); }
    private int pz(double cz) { return (int) Math.floor(mapY + mapH / 2D + (cz - centerZ) * zoom); }
    /**
     * Draws a 1 px border inside the given rectangle.
     */
    private void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) { g.fill(x, y, x + w, y + 1, color); g.fill(x, y + h - 1, x + w, y + h, color); g.fill(x, y, x + 1, y + h, color); g.fill(x + w - 1, y, x + w, y + h, color); }
    /**
     * Biome at column 8, 8 of the tile's first saved chunk, or "unknown" for an empty tile.
     */
    private static String firstBiome(MapRaster.Tile tile) { for (ChunkInfo c : tile.chunks()) if (c != null) return c.biomeAt(8, 8); return "unknown"; }

    /**
     * Inside the scissor the order is terrain, grid, selection or ghost, then the drag rectangle;
     * the border, empty-map hint and hover panel come after it ends. The visible chunk range
     * reaches half the map size divided by zoom on each side of the centre.
     */
    private void drawMap(GuiGraphicsExtractor g, int mx, int my) {
        long started = System.nanoTime(); g.fill(mapX, mapY, mapX + mapW, mapY + mapH, 0xFF0B1219);
        g.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
        ScanResult index = destinationView ? targetIndex : sourceIndex; mapTextures.biomeLayer = mapLayer == 1;
        mapTextures.slimeOverlay = slimeOverlay && (destinationView ? targetDimension : sourceDimension) != null && "minecraft:overworld".equals((destinationView ? targetDimension : sourceDimension).id());
        mapTextures.seed = destinationView ? targetSeed : sourceSeed; mapTextures.beginFrame(); frameVisibleChunks = 0; frameMapQuads = 0;
        double minChunkX = centerX - mapW / (2D * zoom), minChunkZ = centerZ - mapH / (2D * zoom), maxChunkX = centerX + mapW / (2D * zoom), maxChunkZ = centerZ + mapH / (2D * zoom);
        drawTerrain(g, minChunkX, minChunkZ, maxChunkX, maxChunkZ);
        drawGrid(g, minChunkX, minChunkZ, maxChunkX, maxChunkZ); drawSelection(g, minChunkX, minChunkZ, maxChunkX, maxChunkZ); drawDragSelection(g); g.disableScissor(); outline(g, mapX, mapY, mapW, mapH, 0xFF43586B);
        if (index == null || index.chunks().isEmpty()) g.centeredText(font, index == null ? "选择存档后，区块地图会显示在这里。" : "此维度暂无已保存区块。", mapX + mapW / 2, mapY + mapH / 2, MUTED);
        drawHover(g, mx, my, index); frameMapNanos = System.nanoTime() - started;
    }

    /**
     * Texture detail rises with zoom: 1 below 4, 4 from 4, 8 from 12 and 16 from 24, while the
     * source heat layer always uses 1. A tile spans 32 chunks; one under 2 px on a side is filled
     * with a single colour instead of a texture.
     */
    private void drawTerrain(GuiGraphicsExtractor g, double minChunkX, double minChunkZ, double maxChunkX, double maxChunkZ) {
        MapRaster raster = destinationView ? targetRaster : sourceRaster; int detail = (timeHeat && !destinationView) || zoom < 4 ? 1 : zoom >= 24 ? 16 : zoom >= 12 ? 8 : 4;
        if (raster == null) return; for (var tile : raster.visible(minChunkX, minChunkZ, maxChunkX, maxChunkZ)) {
            int x = px(tile.x() * 32D), y = pz(tile.z() * 32D), ex = px(tile.x() * 32D + 32D), ey = pz(tile.z() * 32D + 32D);
            if (ex - x >= 2 && ey - y >= 2) { Identifier texture = mapTextures.get(raster, tile, detail, timeHeat && !destinationView, false, loadedTimes, null); if (texture != null) { g.blit(texture, x, y, ex, ey, 0, 1, 0, 1); frameMapQuads++; } }
            else { g.fill(x, y, x + Math.max(2, ex - x), y + Math.max(2, ey - y), mapLayer == 1 ? MapMetadata.biomeColor(firstBiome(tile)) : MapRaster.overviewColor(tile)); frameMapQuads++; }
        }
    }

    /**
     * Grid lines appear only from zoom 4, one per chunk edge across the visible range.
     */
    private void drawGrid(GuiGraphicsExtractor g, double minChunkX, double minChunkZ, double maxChunkX, double maxChunkZ) {
        if (zoom < 4) return; int firstX = (int) Math.floor(minChunkX), lastX = (int) Math.ceil(maxChunkX), firstZ = (int) Math.floor(minChunkZ), lastZ = (int) Math.ceil(maxChunkZ);
        for (int cx = firstX; cx <= lastX; cx++) { int x = px(cx); g.fill(x, mapY, x + 1, mapY + mapH, 0x99516B79); } for (int cz = firstZ; cz <= lastZ; cz++) { int y = pz(cz); g.fill(mapX, y, mapX + mapW, y + 1, 0x99516B79); }
    }

    /**
     * With a clipboard, paste preview or destination view shows the clipboard ghost instead of the
     * selection. Its offset is the anchor minus the clipboard raster's minimum corner: min X 100
     * and anchor 120 give dx 20, and the visible range is queried shifted back by it. A
     * non-numeric typed start leaves the offset at 0. Tiles with no marked chunks are skipped, and
     * from zoom 12 each marked chunk is outlined.
     */
    private void drawSelection(GuiGraphicsExtractor g, double minChunkX, double minChunkZ, double maxChunkX, double maxChunkZ) {
        boolean clipboardGhost = clipboard != null && (pastePreview || destinationView);
        MapRaster ghostRaster = clipboardGhost ? clipboardRaster : sourceRaster;
        Set<ChunkKey> ghostKeys = clipboardGhost ? clipboard.keys() : selected;
        Map<Long, BitSet> ghostTiles = clipboardGhost ? clipboardTiles : selectionTiles;
        int minX = clipboardGhost ? clipboardRaster.minX : selectedMinX, minZ = clipboardGhost ? clipboardRaster.minZ : selectedMinZ;
        int dx = 0, dz = 0;
        if (clipboardGhost && !ghostKeys.isEmpty()) try {
            dx = Math.subtractExact(pastePreview ? previewX : Integer.parseInt(targetX.getValue()), minX);
            dz = Math.subtractExact(pastePreview ? previewZ : Integer.parseInt(targetZ.getValue()), minZ);
        } catch (Exception ignored) { }
        // Red for a replace preview, accent for the clipboard ghost, white for the plain
        // selection.
        int ghostColor = pastePreview && previewReplace ? DANGER : clipboardGhost ? ACCENT : 0xFFFFFFFF;
        if (ghostRaster != null && !ghostKeys.isEmpty()) for (var tile : ghostRaster.visible(minChunkX - dx, minChunkZ - dz, maxChunkX - dx, maxChunkZ - dz)) {
            BitSet bits = ghostTiles.get(MapRaster.key(tile.x(), tile.z())); if (bits == null || bits.isEmpty()) continue;
            int x = px(tile.x() * 32D + dx), y = pz(tile.z() * 32D + dz), ex = px(tile.x() * 32D + dx + 32D), ey = pz(tile.z() * 32D + dz + 32D);
            if (ex - x >= 2 && ey - y >= 2) {
                Identifier texture = mapTextures.get(ghostRaster, tile, clipboardGhost ? 1 : zoom >= 24 ? 16 : zoom >= 12 ? 8 : zoom >= 4 ? 4 : 1, clipboardGhost, true, loadedTimes, bits);
                if (texture != null) { g.blit(texture, x, y, ex, ey, 0, 1, 0, 1); frameMapQuads++; }
                if (zoom >= 12) for (int slot = bits.nextSetBit(0); slot >= 0; slot = bits.nextSetBit(slot + 1)) {
                    ChunkKey k = tile.chunks()[slot].key(); int cx = px((long) k.x() + dx), cz = pz((long) k.z() + dz), cex = px((long) k.x() + dx + 1L), cez = pz((long) k.z() + dz + 1L);
                    if (cex >= mapX && cx < mapX + mapW && cez >= mapY && cz < mapY + mapH) outline(g, cx, cz, Math.max(1, cex - cx), Math.max(1, cez - cz), ghostColor);
                }
                continue;
            }
            g.fill(x, y, x + Math.max(2, ex - x), y + Math.max(2, ey - y), ghostColor); frameMapQuads++;
        }
    }

    /**
     * The +1 makes the outline cover the far chunk too.
     */
    private void drawDragSelection(GuiGraphicsExtractor g) { if (selecting && dragFrom != null && dragTo != null) outline(g, px(Math.min(dragFrom.x(), dragTo.x())), pz(Math.min(dragFrom.z(), dragTo.z())), px(Math.max(dragFrom.x(), dragTo.x()) + 1) - px(Math.min(dragFrom.x(), dragTo.x())), pz(Math.max(dragFrom.z(), dragTo.z()) + 1) - pz(Math.min(dragFrom.z(), dragTo.z())), 0xFFFFFFFF); }

    /**
     * Unsaved chunks get only the heading line. In destination view the age comes from the
     * target's vanilla ticks, because loadedTimes describes the source.
     */
    private void drawHover(GuiGraphicsExtractor g, int mx, int my, ScanResult index) {
        if (!inMap(mx, my) || index == null) return;
        ChunkKey key = under(mx, my); ChunkInfo info = index.chunks().get(key);
        String heading = "区块 " + key.x() + ", " + key.z() + (info == null ? " · 未保存" : " · " + size(info.sectorBytes()));
        if (info == null) {
            drawHoverPanel(g, heading, null, null, null);
            return;
        }
        double hoverX = centerX + (mx - mapX - mapW / 2D) / zoom, hoverZ = centerZ + (my - mapY - mapH / 2D) / zoom;
        MapHover.Column column = MapHover.column(hoverX, hoverZ, key);
        // A Y of UNKNOWN_Y means the column has no non-air block.
        int y = info.yAt(column.x(), column.z()); String id = info.blockAt(column.x(), column.z());
        String coordinates = column.blockX() + ", " + (y == ChunkInfo.UNKNOWN_Y ? "—" : Integer.toString(y)) + ", " + column.blockZ();
        String block = y == ChunkInfo.UNKNOWN_Y && "minecraft:air".equals(id) ? "无非空气方块" : EditorLabels.blockName(id);
        String blockLine = "方块 " + coordinates + " · " + block;
        Long millis = destinationView ? Long.valueOf(info.inhabitedTicks() > Long.MAX_VALUE / 50 ? Long.MAX_VALUE : info.inhabitedTicks() * 50) : loadedTimes.get(LoadTimesIO.key(key));
        String clock = (installedClock && !destinationView ? "模组加载：" : "玩家驻留：") + (millis == null ? "未统计" : String.format(Locale.ROOT, "%.2f分钟", millis / 60_000D));
        String clockLine = clock + " · " + (installedClock && !destinationView ? "安装后墙钟" : "原版20刻/秒");
        String biome = EditorLabels.biomeName(info.biomeAt(column.x(), column.z()));
        Long seed = destinationView ? targetSeed : sourceSeed; WorldDimension dimension = destinationView ? targetDimension : sourceDimension;
        boolean overworld = dimension != null && "minecraft:overworld".equals(dimension.id()); MapRaster raster = destinationView ? targetRaster : sourceRaster;
        Boolean forcedSlime = raster == null ? null : raster.slimeOverride(key);
        // A stored slime override beats the seed result; other dimensions show not applicable, and
        // an unknown seed is reported as such.
        String slime = !overworld ? "不适用" : forcedSlime != null ? (forcedSlime ? "是（自定义）" : "否（自定义）") : seed == null ? "种子未知" : MapMetadata.slime(seed, key.x(), key.z()) ? "是" : "否";
        drawHoverPanel(g, heading, blockLine, clockLine, "群系：" + biome + " · 史莱姆区块：" + slime);
    }

    /**
     * Draws a heading alone, or four lines when details exist, at the lower left of the map; every
     * line is cut to the map width less 26 px and the panel follows the longest one.
     */
    private void drawHoverPanel(GuiGraphicsExtractor g, String heading, String blockLine, String clockLine, String biomeLine) {
        int textLimit = Math.max(0, mapW - 26);
        heading = font.plainSubstrByWidth(heading, textLimit); int textWidth = font.width(heading);
        if (blockLine != null) {
            blockLine = font.plainSubstrByWidth(blockLine, textLimit); clockLine = font.plainSubstrByWidth(clockLine, textLimit);
            biomeLine = font.plainSubstrByWidth(biomeLine, textLimit);
            textWidth = Math.max(textWidth, Math.max(font.width(blockLine), Math.max(font.width(clockLine), font.width(biomeLine))));
        }
        int hoverBottom = mapY + mapH; int hoverWidth = Math.min(Math.max(0, mapW - 16), textWidth + 10);
        g.fill(mapX + 8, hoverBottom - (blockLine == null ? 29 : 78), mapX + 8 + hoverWidth, hoverBottom - 5, 0xDD101720);
        g.text(font, heading, mapX + 13, hoverBottom - (blockLine == null ? 23 : 72), TEXT); if (blockLine == null) return;
        g.text(font, blockLine, mapX + 13, hoverBottom - 55, TEXT); g.text(font, clockLine, mapX + 13, hoverBottom - 36, MUTED);
        g.text(font, biomeLine, mapX + 13, hoverBottom - 17, ACCENT);
    }

    /**
     * Edge panning and the preview anchor update first each frame. Then the map, labels, tools
     * panel, summaries and status line are drawn, then the widgets, then the progress overlay and
     * preview hint on top.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        edgePan(mx, my); if (pastePreview && minecraft.gui.screen() == this && inMap(mx, my)) { ChunkKey k = under(mx, my); previewX = k.x(); previewZ = k.z(); }
        g.fill(0, 0, width, height, BG); int right = panelX();
        if (!compact || !toolsPage) drawMap(g, mx, my);
        if (heightControlButton != null && heightControlButton.visible && !heightTextMode) {
            g.text(font, "Y=" + mapHeight(), heightValueX, heightControlY + 7, mapLayer == 0 ? TEXT : MUTED);
        }
        if (heightSlider != null && heightSlider.visible) {
            int x = heightSlider.getX() + 13;
            g.centeredText(font, Integer.toString(maximumMapY()), x, mapY + 2, MUTED);
            g.centeredText(font, Integer.toString(minimumMapY()), x, mapY + mapH - 10, MUTED);
        }
        g.text(font, title, compact ? 8 : 16, compact ? 10 : 17, TEXT); g.text(font, "已选区块：" + selected.size(), width - font.width("已选区块：" + selected.size()) - 12, compact ? 10 : 17, ACCENT);
        String backupReminder = "重要存档请先备份";
        int reminderY = compact ? 10 : 17;
        int reminderX = (width - font.width(backupReminder)) / 2;
        g.fill(reminderX - 6, reminderY - 3, reminderX + font.width(backupReminder) + 6, reminderY + 10, 0xFF3B2D1B);
        g.text(font, backupReminder, reminderX, reminderY, 0xFFFFD479);
        if (!compact) g.text(font, "左键单选 · Shift单击多选/拖动框选 · Alt框选 · 右键菜单 · 中键拖动 · 边缘平移 · 滚轮缩放", mapX, 108, MUTED);
        if (!compact || toolsPage) {
        g.fill(right, compact ? toolsTop() : 120, right + 248, compact ? toolsBottom() : height - 37, PANEL); if (compact) g.enableScissor(right, toolsTop(), right + 248, toolsBottom());
        g.text(font, "当前选区", right + 10, toolY(132), TEXT); g.text(font, selected.size() + " 个区块" + (unknownTimes > 0 ? "  ·  " + unknownTimes + " 个未统计" : ""), right + 10, toolY(151), ACCENT);
        g.text(font, "选区有效数据：" + size(selectedStoredBytes), right + 10, toolY(171), TEXT); g.text(font, "选区扇区占用：" + size(selectedSectorBytes), right + 10, toolY(190), MUTED);
        g.text(font, "目标起点区块 X / Z", right + 10, toolY(242), TEXT); g.text(font, installedClock ? "分钟 · 安装后统计，未记录的不删" : "分钟 · 原版驻留历史，20刻/秒", right + 10, toolY(432), MUTED);
        if (compact) {
            if (sourceIndex != null) g.text(font, "维度文件：" + size(sourceIndex.regionBytes() + sourceIndex.relatedBytes()), right + 10, toolY(545), MUTED);
            if (lastResult != null) { long freed = lastResult.beforeBytes() - lastResult.afterBytes();
                g.text(font, "存档减少：" + size(Math.max(0, freed)), right + 10, toolY(563), TEXT);
                g.text(font, "撤销副本：" + size(lastResult.backupBytes()), right + 10, toolY(581), MUTED);
                // Net change is bytes freed minus backup size: 10 MB freed with a 4 MB backup
                // reads as 6 MB less.
                g.text(font, "净空间变化：" + size(Math.abs(freed - lastResult.backupBytes())) + (freed >= lastResult.backupBytes() ? " 减少" : " 增加"), right + 10, toolY(599), MUTED); }
            g.disableScissor();
            // Thumb length is track² / content with a 12 px floor, and its offset maps the scroll
            // range onto the free track: a 336 px track gives a 228 px thumb.
            int track = toolsBottom() - toolsTop(), thumb = Math.max(12, track * track / toolsContentHeight());
            g.fill(right + 245, toolsTop(), right + 247, toolsBottom(), 0xFF43586B); g.fill(right + 245, toolsTop() + toolsScroll * (track - thumb) / Math.max(1, toolsContentHeight() - track), right + 247, toolsTop() + toolsScroll * (track - thumb) / Math.max(1, toolsContentHeight() - track) + thumb, ACCENT);
            g.text(font, "滚轮上下浏览全部操作", 8, height - 31, MUTED); }
        }
        if (!compact && sourceIndex != null) g.text(font, "维度文件：" + size(sourceIndex.regionBytes() + sourceIndex.relatedBytes()) + "  ·  地图中心 " + (int) centerX + ", " + (int) centerZ, mapX, height - 83, MUTED);
        // The same net figure for the wide-layout summary; positive means the world shrank
        // overall.
        long net = lastResult == null ? 0 : lastResult.beforeBytes() - lastResult.afterBytes() - lastResult.backupBytes();
        String summary = lastResult == null ? "扇区以4096字节计。备份仍占磁盘；清理副本后才真正释放。" : "存档减少 " + size(Math.max(0, lastResult.beforeBytes() - lastResult.afterBytes())) + " · 副本 " + size(lastResult.backupBytes()) + " · 净" + (net >= 0 ? "减少 " : "增加 ") + size(Math.abs(net));
        // Status text turns red when it starts with the failure prefix used throughout this
        // screen.
        if (!compact) g.text(font, font.plainSubstrByWidth(summary, mapW), mapX, height - 36, MUTED); g.text(font, font.plainSubstrByWidth(status, compact ? width - 16 : width - 165), compact ? 8 : 16, height - 17, status.startsWith("失败") ? DANGER : TEXT);
        super.extractRenderState(g, mx, my, dt); drawReadProgress(g);
        if (pastePreview && (!compact || !toolsPage)) { String hint = (previewReplace ? "替换" : "粘贴") + "虚影 · " + previewX + ", " + previewZ + " · 左键确认 / 右键或Esc取消";
            g.fill(mapX + 5, mapY + 5, mapX + Math.min(mapW - 5, font.width(hint) + 15), mapY + 23, 0xE6101720);
            g.text(font, font.plainSubstrByWidth(hint, mapW - 20), mapX + 10, mapY + 10, previewReplace ? DANGER : ACCENT); }
    }

    /**
     * Shown only while busy; for height rescans the overlay waits 200 ms, so quick ones finish
     * without it.
     */
    private void drawReadProgress(GuiGraphicsExtractor g) {
        ReadProgress task = reading; if (!busy || task == null) return;
        ReadProgress.Snapshot progress = task.snapshot();
        if (heightRefresh && progress.elapsedMillis() < 200) return;
        ReadProgressOverlay.draw(g, font, width, mapY, progress);
    }

    public static String size(long bytes) { return EditorLabels.size(bytes); }
    public static String message(Throwable e) { return EditorLabels.message(e); }

    /**
     * Escape first cancels a paste preview. Otherwise, when idle, textures, the scan cache and the
     * clipboard are released, the clipboard closed on the IO thread, and the screen leaves through
     * EditorClient; while a job runs it stays open and says so.
     */
    @Override public void onClose() {
        if (pastePreview) { cancelPastePreview(); stopEdgePan(); status = "已取消粘贴预览，剪贴板仍保留。"; }
        else if (!busy) { mapTextures.close(); mapScans.clear(); ChunkClipboard old = clipboard; clipboard = null; clipboardRaster = null; if (old != null) CompletableFuture.runAsync(() -> { try { old.close(); } catch (Exception e) { status = message(e); } }, IO); EditorClient.close(parent); }
        else status = "文件处理尚未完成，请稍候。";
    }
}
