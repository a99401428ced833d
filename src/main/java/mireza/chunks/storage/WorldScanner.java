/*
 * Scans every region-style file of one world dimension and builds an ordered map from chunk key to
 * chunk info, with surface previews, byte totals and the vertical range of the previews. Files are
 * listed per folder kind in WorldEditor.KINDS order and sorted by name, and each is weighted so
 * progress can be reported as a fraction of total work through the updates consumer. Region files
 * yield the chunk entries. Files of the other kinds only add size stats to chunks a region file
 * already recorded. When a TerrainCache is given, each chunk's terrain is captured into one build,
 * and the build is finished only if the folders' stamp is unchanged at the end.
 */
package mireza.chunks.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Stream;

final class WorldScanner {
	private WorldScanner() {
	}

	/**
	 * Thread count is a quarter of the processors, kept between 1 and 4: 8 processors give 2
	 * threads, 2 processors give 0, raised to 1. Daemon threads do not keep the JVM alive.
	 */
	private static final ExecutorService PREVIEWS = Executors.newFixedThreadPool(
			Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4)), r -> {
				Thread t = new Thread(r, "mireza-chunk-preview");
				t.setDaemon(true);
				return t;
			});

	/**
	 * Carries the chunk info together with the surface Y bounds, which are folded into the
	 * scan-wide range.
	 */
	private record ChunkPreview(ChunkInfo info, int minY, int maxY) {
	}

	/**
	 * Runs on the caller thread or on the preview pool. Inhabited time reads "InhabitedTime",
	 * falling back to "inhabited_time" and then 0.
	 */
	private static ChunkPreview preview(ChunkKey key, Region.Blob blob, MapView view, TerrainCache cache, TerrainCache.Build build)
			throws IOException {
		Map<String, Nbt.Tag> body = Nbt.body(Nbt.readPreview(blob.openDecoded()));
		TerrainData terrain = TerrainData.read(body);
		Surface.Preview surface = terrain.project(view);
		ChunkInfo info = new ChunkInfo(key, Nbt.number(body, "InhabitedTime", Nbt.number(body, "inhabited_time", 0L)),
				blob.payload().length + 5, blob.allocated(), surface.colors(), surface.biomes(), surface.blocks(), surface.ys());
		if (cache != null) {
			cache.capture(build, key, terrain, info);
		}
		return new ChunkPreview(info, surface.minY(), surface.maxY());
	}

	/**
	 * work is this file's weight in the progress fraction.
	 */
	private record ScanFile(Path path, String kind, int rx, int rz, long work) {
	}

	static ScanResult scanLocked(Path world, WorldDimension dim, Consumer<String> progress, Consumer<ScanStep> updates,
			MapView view, TerrainCache cache) throws IOException {
		WorldEditor.checkDimension(world, dim);
		Path realWorld = world.toRealPath();
		// The stamp is taken before any file is read and compared again after the scan, so changes
		// made during the scan can be detected.
		String stamp = cache == null ? null : scanStampLocked(world, dim);
		TerrainCache.Build build = cache == null ? null : cache.begin(realWorld, dim, stamp);
		try {
		LinkedHashMap<ChunkKey, ChunkInfo> out = new LinkedHashMap<>();
		long bytes = 0, usedBytes = 0;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		List<ScanFile> files = new ArrayList<>();
		Map<String, Long> externals = new HashMap<>();
		long totalWork = 0, doneWork = 0;
		updates.accept(new ScanStep(0, 0, 0, 0, "列出区域文件", dim.id()));
		for (String kind : WorldEditor.KINDS) {
			Path folder = dim.root().resolve(kind);
			if (!Files.isDirectory(folder)) {
				continue;
			}
			// Non-region folders count toward usedBytes as a whole, whether or not their files
			// match the region pattern.
			if (!kind.equals("region")) {
				usedBytes += WorldEditor.dataSize(folder);
			}
			try (Stream<Path> stream = Files.list(folder)) {
				for (Path p : stream.sorted().toList()) {
					if (p.getFileName().toString().endsWith(".mcc")) {
						WorldEditor.safePath(realWorld, p);
						if (kind.equals("region")) {
							// External chunk files are indexed by file name so each chunk can add
							// its external file size below.
							externals.put(p.getFileName().toString(), Files.size(p));
						}
					}
					Matcher region = WorldEditor.REGION.matcher(p.getFileName().toString());
					if (!region.matches()) {
						continue;
					}
					WorldEditor.safePath(realWorld, p);
					// A region file weighs its own size but at least 8192. For example, a
					// 100000-byte file counts 100000 and an empty file counts 8192. Every other
					// kind weighs a fixed 13312.
					long work = kind.equals("region") ? Math.max(8192L, Files.size(p)) : 13312L;
					files.add(new ScanFile(p, kind, Integer.parseInt(region.group(1)), Integer.parseInt(region.group(2)), work));
					totalWork += work;
				}
			}
		}
		int doneFiles = 0;
		for (ScanFile file : files) {
			Path p = file.path;
			String kind = file.kind;
			String phase = kind.equals("region") ? "解析地形与群系" : "统计实体与POI";
			progress.accept("读取 " + p.getFileName());
			updates.accept(new ScanStep(totalWork == 0 ? 0 : (double) doneWork / totalWork, doneFiles, files.size(), out.size(), phase, p.getFileName().toString()));
			if (kind.equals("region")) {
				Region r = Region.load(p, file.rx, file.rz);
				bytes += Files.size(p);
				// parsed starts at the same 8192 floor and grows by each chunk's allocated bytes,
				// less any external bytes.
				long parsed = 8192L;
				int parsedChunks = 0;
				Map<Integer, CompletableFuture<ChunkPreview>> work = new HashMap<>();
				// Regions with at least 64 chunks start all previews at once on the pool. Smaller
				// ones leave work empty and are previewed one by one on this thread.
				if (r.chunks.size() >= 64) {
					// Large regions are previewed in parallel on the preview pool.
					for (Map.Entry<Integer, Region.Blob> e : r.chunks.entrySet()) {
						work.put(e.getKey(), CompletableFuture.supplyAsync(() -> {
							try {
								return preview(r.key(e.getKey()), e.getValue(), view, cache, build);
							} catch (IOException failure) {
								// The lambda cannot throw a checked exception, so the IOException
								// is wrapped here and unwrapped where join is called.
								throw new CompletionException(failure);
							}
						}, PREVIEWS));
					}
				}
				try {
					// Results are taken in the region map's own order, so out keeps that order no
					// matter which parallel preview finishes first.
					for (Map.Entry<Integer, Region.Blob> entry : r.chunks.entrySet()) {
						Region.Blob b = entry.getValue();
						ChunkKey key = r.key(entry.getKey());
						// Chunks without a matching external file add 0.
						long external = externals.getOrDefault(r.external(entry.getKey()).getFileName().toString(), 0L);
						bytes += external;
						ChunkPreview chunk;
						try {
							if (work.isEmpty()) {
								chunk = preview(key, b, view, cache, build);
							} else {
								chunk = work.get(entry.getKey()).join();
							}
						} catch (CompletionException failure) {
							if (failure.getCause() instanceof IOException io) {
								throw io;
							}
							throw new IOException("区块预览读取失败", failure.getCause());
						}
						out.put(key, chunk.info());
						minY = Math.min(minY, chunk.minY());
						maxY = Math.max(maxY, chunk.maxY());
						parsed += b.allocated() - external;
						parsedChunks++;
						// Progress is sent after every 8th chunk and after the last one. The
						// Math.min keeps a file's share from passing its own weight.
						if ((parsedChunks & 7) == 0 || parsedChunks == r.chunks.size()) {
							updates.accept(new ScanStep((double) (doneWork + Math.min(file.work, parsed)) / Math.max(1, totalWork), doneFiles, files.size(), out.size(), phase, p.getFileName().toString()));
						}
					}
				} finally {
					// Runs when a chunk fails, too, so previews still pending are cancelled
					// instead of being left to finish unobserved.
					for (CompletableFuture<ChunkPreview> future : work.values()) {
						if (!future.isDone()) {
							future.cancel(true);
						}
					}
				}
			} else {
				Map<Integer, Region.Stats> stats = Region.stats(p, file.rx, file.rz);
				for (Map.Entry<Integer, Region.Stats> entry : stats.entrySet()) {
					int slot = entry.getKey();
					// The slot holds x in its low 5 bits and z above them. For example, slot 33 in
					// region (1, -1) gives chunk (32 + 1, -32 + 1) = (33, -31).
					ChunkKey key = new ChunkKey(file.rx * 32 + (slot & 31), file.rz * 32 + (slot >> 5));
					ChunkInfo existing = out.get(key);
					// Stats for a chunk that no region file produced are dropped.
					if (existing == null) {
						continue;
					}
					Region.Stats stat = entry.getValue();
					// Adds the extra stored and allocated bytes and keeps the inhabited time and
					// surface arrays unchanged.
					out.put(key, new ChunkInfo(key, existing.inhabitedTicks(), existing.storedBytes() + stat.storedBytes(),
							existing.sectorBytes() + stat.allocated(), existing.surfaceColors(), existing.surfaceBiomes(),
							existing.surfaceBlocks(), existing.surfaceYs()));
				}
			}
			// The file's full weight is added at the end, so estimation errors in parsed do not
			// carry over to the next file.
			doneWork += file.work;
			doneFiles++;
			updates.accept(new ScanStep((double) doneWork / Math.max(1L, totalWork), doneFiles, files.size(), out.size(), phase, p.getFileName().toString()));
		}
		updates.accept(new ScanStep(1, doneFiles, files.size(), out.size(), "区块读取完成", dim.id()));
		// If no chunk was read, the Y range falls back to -64..319.
		ScanResult result = new ScanResult(Collections.unmodifiableMap(out), bytes, usedBytes,
				minY == Integer.MAX_VALUE ? -64 : minY, maxY == Integer.MIN_VALUE ? 319 : maxY);
		if (cache != null) {
			// The build is finished only if no listed file changed size, modification time or file
			// key during the scan. Otherwise it is aborted.
			if (stamp.equals(scanStampLocked(world, dim))) {
				cache.finish(build, result);
			} else {
				cache.abort(build);
			}
		}
		return result;
		} finally {
			// Runs on every exit from the try, so a build begun above is handed to abort when the
			// scan throws.
			if (cache != null) {
				cache.abort(build);
			}
		}
	}

	/**
	 * Concatenates each kind name with, for every file in that folder, its name, size,
	 * modification time and file key. A missing folder contributes only its kind name, so equal
	 * strings mean the listed files' attributes are unchanged.
	 */
	static String scanStampLocked(Path world, WorldDimension dim) throws IOException {
		WorldEditor.checkDimension(world, dim);
		StringBuilder stamp = new StringBuilder();
		for (String kind : WorldEditor.KINDS) {
			Path folder = dim.root().resolve(kind);
			stamp.append(kind);
			if (!Files.isDirectory(folder)) {
				continue;
			}
			try (Stream<Path> files = Files.list(folder)) {
				for (Path p : files.sorted().toList()) {
					WorldEditor.safePath(world, p);
					BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
					stamp.append(p.getFileName()).append(':').append(attributes.size()).append(':').append(attributes.lastModifiedTime()).append(':').append(attributes.fileKey()).append(';');
				}
			}
		}
		return stamp.toString();
	}

}
