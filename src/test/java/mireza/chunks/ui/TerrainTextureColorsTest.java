/*
 * Checks that a resource reload turns the top face of a block's model into that block's map
 * colour. A block is registered with a grey map colour and a model whose up face uses a 16×16
 * sprite. A solid purple PNG is served for that sprite. After the reload, the terrain palette,
 * then the editor's drawn map and its hover text, must show the PNG's colour.
 */
package mireza.chunks.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mireza.chunks.storage.MapMetadata;
import mireza.chunks.storage.TestWorlds;

class TerrainTextureColorsTest {
    static final String AMETHYST = "minecraft:amethyst_block";

    @Test
    void reloadBuildsBlockColoursFromModelTopFacesForTheMap(@TempDir Path game) throws Exception {
        Player.title(game);
        // The game's part: a block whose model has one full top face textured by a purple PNG.
        BlockState state = new BlockState(false, new MapColor(0x777777), FluidState.EMPTY);
        BuiltInRegistries.BLOCK.register(Identifier.parse(AMETHYST), new Block(Component.literal("紫水晶块"), state));
        var sprite = new TextureAtlasSprite(new SpriteContents(Identifier.parse("minecraft:block/amethyst_block"), 16, 16));
        // The three corners lie at y = 1 and span the whole unit square, so the face covers the
        // full top of the block. The tint index -1 gets no tint source from BlockColors, so the
        // sprite's colour is used as it is.
        var top = new BakedQuad(new Vector3f(0, 1, 0), new Vector3f(0, 1, 1), new Vector3f(1, 1, 1), Direction.UP, new BakedQuad.MaterialInfo(sprite, -1));
        Player.MC.getModelManager().getBlockStateModelSet().put(state,
                new BlockStateModel(List.of(new BlockStateModelPart(Map.of(Direction.UP, List.of(top)), List.of())), new Material(sprite)));
        var image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Each of the 256 pixels gets the same opaque ARGB colour; for example i = 17 sets column
        // 1, row 1.
        for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, 0xFF8844CC);
        var png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Resource texture = () -> new ByteArrayInputStream(png.toByteArray());

        // Only the amethyst texture path resolves to the PNG and every other id is empty, so the
        // reload listeners see just this one resource.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(id -> id.toString().equals("minecraft:textures/block/amethyst_block.png") ? Optional.of(texture) : Optional.empty());
        Player.MC.gameLoadFinished = true;
        // runTick first runs the tasks queued through execute, then the end-of-tick listeners, so
        // any work the reload queued for the client loop runs here.
        Player.MC.runTick();
        // Polls at most 1000 times, 5 ms apart (about 5 s), before the assert below reports a
        // missing colour.
        for (int i = 0; i < 1000 && !TerrainPalette.current().contains(AMETHYST); i++) Thread.sleep(5);
        assertEquals(0xFF8844CC, TerrainPalette.current().color(AMETHYST, "minecraft:plains", 0));

        // Takes the first seed from 0 upward for which MapMetadata.slime is false at chunk (0,0).
        long seed = 0;
        while (MapMetadata.slime(seed, 0, 0)) seed++;
        Path world = TestWorlds.world(game.resolve("saves"), "purple", seed);
        TestWorlds.chunk(world, 0, 0, 0, AMETHYST);
        EditorScreen e = Player.open(world);
        // The pointer at (-1, -1) is outside the map. Pixel (8, 8) of the first blitted texture is
        // sampled from its middle.
        assertEquals(0xFF8844CC, Player.render(e, -1, -1).pixel(0, 8, 8));
        assertTrue(Player.hover(e, 0, 0).text().contains("方块 8, 64, 8 · 紫水晶块"));
    }
}
