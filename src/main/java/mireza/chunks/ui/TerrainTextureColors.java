/*
 * Builds a table of per-biome colors for each registered block by averaging the textures of its
 * upward faces. A resource reload only bumps a request counter and stores the resource manager.
 * The next client tick after game loading has finished captures block model samples and biome
 * tints on the client thread. It then hands them to a single background worker, which decodes each
 * distinct texture once and blends it with the chosen tint, weighting each face by its area. The
 * worker checks the shared counter throughout, so a build superseded by a newer reload stops early
 * and never publishes to TerrainPalette.
 */
package mireza.chunks.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourceReloadListenerKeys;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3fc;

/**
 * Derives per-biome top-face colors for every block from its model sprites
 * and tints. Models are captured on the client thread after a resource
 * reload; texture averaging runs on a background worker.
 */
public final class TerrainTextureColors {
    private TerrainTextureColors() {
    }

    /**
     * One textured top face: biomeMode 0 keeps vanillaTint, 1 uses the biome grass color, 2
     * foliage and 3 water, as chosen in build; weight is the face's horizontal area, or 1 for
     * liquids and particle fallbacks.
     */
    private record Sample(Identifier sprite, int width, int height, int vanillaTint, int biomeMode, double weight) {
    }

    /** A block id, its map-color fallback and the weighted sprite samples of its top faces. */
    private record Material(String block, int fallback, List<Sample> samples) {
    }

    /**
     * Plain 0xRRGGBB tints for one biome; build reads only the low 24 bits.
     */
    private record Biome(int grass, int foliage, int water) {
    }

    /**
     * Counts reload requests; each build captures the value it started with and compares against
     * it to detect that a newer reload has superseded it.
     */
    private static final AtomicLong requested = new AtomicLong();
    /**
     * One daemon thread, so builds run one at a time in submission order and never keep the JVM
     * alive on exit.
     */
    private static final ExecutorService WORKER = Executors
            .newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "mireza-map-resource-colors");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Written by the reload listener and read and cleared on the client tick, hence volatile; only
     * the latest manager is kept, so several reloads before a tick collapse into one build.
     */
    private static volatile ResourceManager pending;

    public static void initialize() {
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public Identifier getFabricId() {
                        return Identifier.parse("mireza_chunk_editor:terrain_colors");
                    }

                    @Override
                    public Collection<Identifier> getFabricDependencies() {
                        // Declared dependencies make this listener run after model and texture
                        // reloading, so capture sees the new baked models.
                        return List.of(ResourceReloadListenerKeys.MODELS, ResourceReloadListenerKeys.TEXTURES);
                    }

                    @Override
                    public void onResourceManagerReload(ResourceManager manager) {
                        // The counter is bumped before the manager is stored, so a build already
                        // running on the worker sees the change and abandons its work.
                        requested.incrementAndGet();
                        pending = manager;
                    }
                });
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            ResourceManager manager = pending;
            // Block models are not usable until the game has finished loading, so the work stays
            // pending until then.
            if (manager == null || !minecraft.isGameLoadFinished())
                return;
            // Cleared before capturing; a reload that arrives during the capture sets it again and
            // triggers another build on a later tick.
            pending = null;
            long version = requested.get();
            // Models and tints are read on the client thread; texture decoding
            // and averaging happen on the worker.
            List<Material> materials = capture(minecraft);
            Map<String, Biome> biomes = biomeTints();
            WORKER.execute(() -> build(manager, materials, biomes, version));
        });
    }

    /**
     * Walks every registered block's default state except air and records its map-color fallback
     * and top-face samples; a runtime failure on one block leaves that block with whatever samples
     * were collected before it.
     */
    private static List<Material> capture(Minecraft minecraft) {
        List<Material> result = new ArrayList<>();
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed makes models with random variants pick the same parts on every reload.
        RandomSource random = RandomSource.create(0);
        for (Block block : BuiltInRegistries.BLOCK) {
            BlockState state = block.defaultBlockState();
            if (state.isAir())
                continue;
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            // Neutral grey is used when the map color is 0.
            int fallback = 0xFF777D85;
            List<Sample> samples = new ArrayList<>();
            try {
                int mapColor = state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
                if (mapColor != 0)
                    fallback = 0xFF000000 | mapColor;
                // Liquids use the still sprite of their fluid model; water gets mode 3 so the
                // biome water color replaces its tint, and other fluids keep their own tint color.
                if (block instanceof LiquidBlock) {
                    FluidState fluid = state.getFluidState();
                    FluidModel model = minecraft.getModelManager().getFluidStateModelSet().get(fluid);
                    TextureAtlasSprite sprite = model.stillMaterial().sprite();
                    boolean water = fluid.is(FluidTags.WATER)
                            || sprite.contents().name().equals(Identifier.parse("minecraft:block/water_still"));
                    samples.add(sample(sprite, model.tintSource().color(state), water ? 3 : 0, 1));
                } else {
                    BlockStateModel model = minecraft.getModelManager().getBlockStateModelSet().get(state);
                    // The parts list is reused across blocks, so it must be emptied before each
                    // model fills it.
                    parts.clear();
                    model.collectParts(random, parts);
                    for (BlockStateModelPart part : parts) {
                        // Up-facing quads come from both the culled UP list and
                        // the unculled list; each is weighted by its area.
                        List<BakedQuad> quads = new ArrayList<>(part.getQuads(Direction.UP));
                        for (BakedQuad quad : part.getQuads(null))
                            if (quad.direction() == Direction.UP)
                                quads.add(quad);
                        for (BakedQuad quad : quads) {
                            BakedQuad.MaterialInfo info = quad.materialInfo();
                            int tint = 0xFFFFFF;
                            int biomeMode = 0;
                            // Only tinted quads can follow the biome. Leaves other than spruce and
                            // birch use foliage, while ids containing grass or fern, vines and
                            // sugar cane use grass. For example, oak_leaves gets mode 2, and
                            // spruce_leaves keeps mode 0 with its tint source color.
                            if (info.isTinted()) {
                                BlockTintSource tintSource = minecraft.getBlockColors().getTintSource(state, info.tintIndex());
                                if (tintSource != null)
                                    tint = tintSource.color(state);
                                if (block instanceof LeavesBlock && !id.endsWith(":spruce_leaves")
                                        && !id.endsWith(":birch_leaves"))
                                    biomeMode = 2;
                                else if (id.contains("grass") || id.contains("fern")
                                        || id.endsWith(":vine") || id.endsWith(":sugar_cane"))
                                    biomeMode = 1;
                            }
                            Vector3fc a = quad.position0();
                            Vector3fc b = quad.position1();
                            Vector3fc c = quad.position2();
                            // Cross product of two edges projected onto the XZ plane, which equals
                            // the quad's horizontal area. A full top face gives 1 and a 2×2-pixel
                            // face gives (2/16)² = 0.015625. Quads standing on edge give almost 0
                            // and are dropped by the threshold.
                            double area = Math.abs((b.x() - a.x()) * (c.z() - a.z())
                                    - (b.z() - a.z()) * (c.x() - a.x()));
                            if (area > 1.0e-5)
                                samples.add(sample(info.sprite(), tint, biomeMode, area));
                        }
                    }
                    // Blocks without usable up faces fall back to the particle sprite, using tint
                    // index 0 and grass mode only for tinted grass or fern ids.
                    if (samples.isEmpty()) {
                        BlockTintSource tintSource = minecraft.getBlockColors().getTintSource(state, 0);
                        samples.add(sample(model.particleMaterial().sprite(),
                                tintSource == null ? 0xFFFFFF : tintSource.color(state),
                                tintSource != null && (id.contains("grass") || id.contains("fern")) ? 1 : 0, 1));
                    }
                }
            } catch (RuntimeException ignored) {
                // The block keeps whatever was collected and its map-color fallback.
            }
            result.add(new Material(id, fallback, List.copyOf(samples)));
        }
        return List.copyOf(result);
    }

    private static Sample sample(TextureAtlasSprite sprite,
            int vanillaTint, int biomeMode, double weight) {
        SpriteContents contents = sprite.contents();
        return new Sample(contents.name(), contents.width(), contents.height(), vanillaTint, biomeMode, weight);
    }

    /**
     * Reads each ResourceKey constant of Biomes by reflection and loads its biome JSON from the
     * classpath. It stores grass, foliage and water colors in a LinkedHashMap whose first entry,
     * "unknown", gets index 0 in build. Biomes whose JSON is missing or fails to parse are left
     * out.
     */
    private static Map<String, Biome> biomeTints() {
        LinkedHashMap<String, Biome> result = new LinkedHashMap<>();
        // Fallback tints for biomes not found in the table.
        result.put("unknown", new Biome(GrassColor.getDefaultColor(),
                0xFF48B518, 0x3F76E4));
        for (Field field : Biomes.class.getFields()) {
            try {
                if (!(field.get(null) instanceof ResourceKey<?> key))
                    continue;
                Identifier id = key.identifier();
                try (InputStream stream = TerrainTextureColors.class.getResourceAsStream(
                        "/data/" + id.getNamespace() + "/worldgen/biome/" + id.getPath() + ".json")) {
                    if (stream == null)
                        continue;
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(
                            stream, StandardCharsets.UTF_8)).getAsJsonObject();
                    // Temperature and downfall are clamped to 0..1 before the colormap lookups.
                    double temperature = Math.clamp(root.get("temperature").getAsDouble(), 0, 1);
                    double downfall = Math.clamp(root.get("downfall").getAsDouble(), 0, 1);
                    JsonObject effects = root.getAsJsonObject("effects");
                    int grass = color(effects, "grass_color", GrassColor.get(temperature, downfall));
                    int foliage = color(effects, "foliage_color",
                            FoliageColor.get(temperature, downfall));
                    if (effects.has("grass_color_modifier")) {
                        String modifier = effects.get("grass_color_modifier").getAsString();
                        if (modifier.equals("dark_forest"))
                            grass = ((grass & 0x00FEFEFE) + 0x0028340A) >> 1;
                        if (modifier.equals("swamp"))
                            grass = 0x6A7039;
                    }
                    result.put(id.toString(), new Biome(grass, foliage,
                            color(effects, "water_color", 0x3F76E4)));
                }
            } catch (ReflectiveOperationException | RuntimeException | IOException ignored) {
            }
        }
        return result;
    }

    /**
     * Accepts "#RRGGBB" as hex or a plain decimal string, so "#3F76E4" gives 0x3F76E4. A missing
     * effects object or key returns the fallback, and other forms throw NumberFormatException,
     * which the caller catches.
     */
    private static int color(JsonObject effects, String key, int fallback) {
        if (effects == null || !effects.has(key))
            return fallback;
        String value = effects.get(key).getAsString();
        return value.startsWith("#") ? Integer.parseInt(value.substring(1), 16)
                : Integer.parseInt(value);
    }

    /**
     * Runs on the worker. It produces one ARGB color per biome for each block, indexed by
     * biomeIndex, and publishes them only if no reload was requested in the meantime.
     */
    private static void build(ResourceManager manager, List<Material> materials,
            Map<String, Biome> biomes, long version) {
        // Caches averaged colors by sprite and size, so a texture shared by many blocks is decoded
        // once per build.
        Map<SampleTexture, Integer> atlas = new HashMap<>();
        LinkedHashMap<String, Integer> biomeIndex = new LinkedHashMap<>();
        // Indices follow the biome map's insertion order, so "unknown" is 0.
        biomes.keySet().forEach(id -> biomeIndex.put(id, biomeIndex.size()));
        HashMap<String, int[]> result = new HashMap<>();
        for (Material material : materials) {
            // Stops as soon as a newer reload is requested; that reload's own build will publish
            // instead.
            if (requested.get() != version)
                return;
            List<Map.Entry<Sample, Integer>> samples = new ArrayList<>();
            for (Sample sample : material.samples()) {
                // A color of 0 means the texture was missing, unreadable or fully transparent.
                // Such samples are dropped so they do not drag the average toward black.
                int atlasColor = sample.sprite() == null ? 0xFFFFFFFF : atlas.computeIfAbsent(
                        new SampleTexture(sample.sprite(), sample.width(), sample.height()),
                        texture -> average(manager, texture));
                if (atlasColor != 0)
                    samples.add(Map.entry(sample, atlasColor));
            }
            int[] colors = new int[biomes.size()];
            for (var biomeEntry : biomes.entrySet()) {
                double red = 0, green = 0, blue = 0, total = 0;
                for (var samplePair : samples) {
                    Sample sample = samplePair.getKey();
                    Biome biome = biomeEntry.getValue();
                    int tint = switch (sample.biomeMode()) {
                        case 1 -> biome.grass();
                        case 2 -> biome.foliage();
                        case 3 -> biome.water();
                        default -> sample.vanillaTint();
                    };
                    int atlasColor = samplePair.getValue();
                    double weight = sample.weight();
                    // Each channel is multiplied by the tint as a 0..1 factor, then by the face
                    // weight. Example: texture red 200 and tint red 128 contribute about 100.4 ×
                    // weight.
                    red += ((atlasColor >> 16) & 255) * ((tint >> 16) & 255) / 255.0 * weight;
                    green += ((atlasColor >> 8) & 255) * ((tint >> 8) & 255) / 255.0 * weight;
                    blue += (atlasColor & 255) * (tint & 255) / 255.0 * weight;
                    total += weight;
                }
                // Without any usable sample the block's map-color fallback is used; otherwise the
                // weighted means are rounded and made opaque.
                colors[biomeIndex.get(biomeEntry.getKey())] = total == 0
                        ? material.fallback()
                        : 0xFF000000 | ((int) Math.round(red / total) << 16)
                        | ((int) Math.round(green / total) << 8) | (int) Math.round(blue / total);
            }
            result.put(material.block(), colors);
        }
        // Checked again because a reload may arrive after the last block was processed.
        if (requested.get() == version)
            TerrainPalette.publish(new TerrainPalette.Snapshot(
                    version, Map.copyOf(result), Map.copyOf(biomeIndex)));
    }

    /**
     * Cache key for averaged textures; the size limits the read to the first frame.
     */
    private record SampleTexture(Identifier sprite, int width, int height) {
    }

    /**
     * Loads the sprite's PNG and returns the alpha-weighted mean of its first frame as opaque
     * ARGB. It returns 0 for missingno, missing or oversized files, decode errors and fully
     * transparent images.
     */
    private static int average(ResourceManager resources, SampleTexture sampleTexture) {
        Identifier sprite = sampleTexture.sprite();
        if (sprite.getPath().equals("missingno"))
            return 0;
        // Example: sprite minecraft:block/stone maps to minecraft:textures/block/stone.png.
        Identifier texture = Identifier.fromNamespaceAndPath(
                sprite.getNamespace(), "textures/" + sprite.getPath() + ".png");
        try {
            return resources.getResource(texture).map(resource -> {
                try (InputStream input = resource.open()) {
                    // Reading one byte past the limit tells an oversized file apart without
                    // reading all of it.
                    byte[] data = input.readNBytes(8 * 1024 * 1024 + 1);
                    // Skip files over 8 MiB; the declared pixel count is
                    // checked separately before decoding.
                    if (data.length > 8 * 1024 * 1024)
                        return 0;
                    try (MemoryCacheImageInputStream cache = new MemoryCacheImageInputStream(
                            new ByteArrayInputStream(data))) {
                        Iterator<ImageReader> readers = ImageIO.getImageReaders(cache);
                        if (!readers.hasNext())
                            return 0;
                        ImageReader reader = readers.next();
                        try {
                            reader.setInput(cache, true, true);
                            int imageWidth = reader.getWidth(0);
                            int imageHeight = reader.getHeight(0);
                            // Caps the header-declared size at 4096×4096 pixels before any pixel
                            // data is decoded.
                            if ((long) imageWidth * imageHeight > 16_777_216L)
                                return 0;
                            ImageReadParam param = reader.getDefaultReadParam();
                            // Only the first animation frame is read, subsampled to about 32x32.
                            int width = Math.min(imageWidth, sampleTexture.width());
                            int height = Math.min(imageHeight, sampleTexture.height());
                            param.setSourceRegion(new Rectangle(0, 0, width, height));
                            // The step keeps the read near 32 pixels per side. A 64×64 frame reads
                            // every second pixel, and a 16×16 frame uses step 1.
                            param.setSourceSubsampling(Math.max(1, width / 32), Math.max(1, height / 32), 0, 0);
                            BufferedImage image = reader.read(0, param);
                            long red = 0, green = 0, blue = 0, alpha = 0;
                            for (int y = 0; y < image.getHeight(); y++)
                                for (int x = 0; x < image.getWidth(); x++) {
                                    int argb = image.getRGB(x, y);
                                    int a = argb >>> 24;
                                    // Channels are weighted by alpha, so a transparent pixel adds
                                    // nothing and a half-transparent one counts half.
                                    red += ((argb >> 16) & 255) * a;
                                    green += ((argb >> 8) & 255) * a;
                                    blue += (argb & 255) * a;
                                    alpha += a;
                                }
                            // Integer division truncates each channel mean.
                            return alpha == 0 ? 0 : 0xFF000000 | ((int) (red / alpha) << 16)
                                    | ((int) (green / alpha) << 8) | (int) (blue / alpha);
                        } finally {
                            reader.dispose();
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                    return 0;
                }
            }).orElse(0);
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

}
