/*
 * Tests the WAD extractor end to end. Helpers build little-endian WAD files in a temporary folder,
 * each holding a five-colour palette and hand-made BMP and RLE tiles. runMain passes paths to Main
 * either as arguments or through standard input and captures standard output, and readPng reads
 * back the PNGs written into each "<name>.files" folder. Each test checks both the progress
 * messages and the decoded pixels, so the palette, the tile bytes and the expected arrays must
 * change together.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so WADs and
     * extracted folders from one test never reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    // Palette: index 1 red, 2 green, 3 blue, 4 white (RGB565), the rest black
    private static final int[] PALETTE = { 0, 0xF800, 0x07E0, 0x001F, 0xFFFF };

    // A 3x2 BMP tile with indices 1 2 3 / 4 3 2
    private static byte[] bmpTile(String name)
    {
        ByteBuffer tile = tileHeader(name, 3, 2, 15);
        tile.put(new byte[] { 1, 2, 3, 0, 0, 4, 3, 2, 0, 0, 0 });
        return tile.putInt(0).array();
    }

    // A 3x2 RLE tile: skip 1, half-transparent 2, opaque 3 / opaque 1 4, skip 1
    private static byte[] rleTile(String name)
    {
        ByteBuffer tile = tileHeader(name, 3, 2, 22);
        tile.put(new byte[] { (byte) 0xFF, 1, (byte) 0xFE, 1, 2, 1, 3, 2, 1, 4, (byte) 0xFF, 1 });
        // The 12 run bytes, an int 2, two zero bytes and a closing int 0 add up to exactly the 22
        // bytes declared in the header.
        return tile.putInt(2).put(new byte[2]).putInt(0).array();
    }

    /**
     * Lays out a 64-byte header with the name at offset 0, the data size at 32, and the height and
     * width at 48 and 52. It returns the buffer positioned at 64, so callers must append exactly
     * dataSize bytes: writing more throws, and writing less leaves trailing zeros. For example,
     * bmpTile appends 11 bytes plus a 4-byte int to fill its 15.
     */
    private static ByteBuffer tileHeader(String name, int width, int height, int dataSize)
    {
        ByteBuffer tile = ByteBuffer.allocate(64 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        tile.put(name.getBytes()).position(32);
        tile.putInt(dataSize).position(48);
        return tile.putInt(height).putInt(width).position(64);
    }

    private File writeWad(String name, byte[]... tiles) throws IOException
    {
        ByteArrayOutputStream wad = new ByteArrayOutputStream();
        // The header is 400 zero bytes, an int 1 at offset 400, 256 two-byte palette entries from
        // 404, and 13 zero bytes, followed by the tile count at 929. The tiles follow directly,
        // with no index.
        ByteBuffer table = ByteBuffer.allocate(400 + 4 + 512 + 13 + 4).order(ByteOrder.LITTLE_ENDIAN);
        table.position(400);
        table.putInt(1);

        for (int color : PALETTE)
            table.putShort((short) color);

        table.position(400 + 4 + 512 + 13);
        wad.write(table.putInt(tiles.length).array());

        for (byte[] tile : tiles)
            wad.write(tile);

        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), wad.toByteArray());
        return file;
    }

    private static String runMain(String input, String... args)
    {
        PrintStream oldOut = System.out;
        InputStream oldIn = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            System.setOut(new PrintStream(out, true));
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            // Streams are restored in finally so that a throwing main doesn't leave later tests
            // writing into this buffer or reading exhausted input.
            Main.main(args);
        }
        finally
        {
            System.setOut(oldOut);
            System.setIn(oldIn);
        }

        return out.toString();
    }

    private static int[][] readPng(File file)
    {
        PngReader reader = new PngReader(file);
        int[][] rows = new int[reader.imgInfo.rows][];

        for (int h = 0; h < rows.length; h++)
            rows[h] = ((ImageLineInt) reader.readRow()).getScanline().clone();

        reader.end();
        return rows;
    }

    private void assertExtracted(String wadName)
    {
        File dir = new File(temp.getRoot(), wadName + ".files");

        // WALL.png is plain RGB, three values per pixel, and matches palette entries 1 2 3 / 4 3 2
        // widened from RGB565 to 8 bits per channel; for example, 0xF800 becomes 255 0 0.
        assertArrayEquals(new int[][] {
            { 255, 0, 0, 0, 255, 0, 0, 0, 255 },
            { 255, 255, 255, 0, 0, 255, 0, 255, 0 } }, readPng(new File(dir, "WALL.png")));
        // SPRITE.png carries alpha, four values per pixel: skipped pixels come out as 0 0 0 0, the
        // half-transparent green has alpha 127, and opaque pixels have 255.
        assertArrayEquals(new int[][] {
            { 0, 0, 0, 0, 0, 255, 0, 127, 0, 0, 255, 255 },
            { 255, 0, 0, 255, 255, 255, 255, 255, 0, 0, 0, 0 } }, readPng(new File(dir, "SPRITE.png")));
    }

    @Test
    public void extractsEachWadGivenAsArgument() throws IOException
    {
        String a = writeWad("A.WAD", bmpTile("WALL.BMP"), rleTile("SPRITE.RLE")).getPath();
        String b = writeWad("B.WAD", bmpTile("WALL.BMP"), rleTile("SPRITE.RLE")).getPath();

        String out = runMain("", a, b);

        assertTrue(out, out.contains("Extracting A.WAD [1/2]...done!"));
        assertTrue(out, out.contains("Extracting B.WAD [2/2]...done!"));
        assertExtracted("A.WAD");
        assertExtracted("B.WAD");
    }

    @Test
    public void extractsWadsTypedAtThePrompt() throws IOException
    {
        String a = writeWad("A.WAD", bmpTile("WALL.BMP"), rleTile("SPRITE.RLE")).getPath();
        String b = writeWad("B.WAD", bmpTile("WALL.BMP"), rleTile("SPRITE.RLE")).getPath();

        // Paths typed on one line may be separated by spaces, semicolons and tabs, and both count
        // toward the total of 2.
        String out = runMain(a + " ;\t" + b + "\n");

        assertTrue(out, out.contains("Extracting B.WAD [2/2]...done!"));
        assertExtracted("A.WAD");
        assertExtracted("B.WAD");
    }

    @Test
    public void reportsMissingUnreadableFilesAndTilesOutsideTheFolder() throws IOException
    {
        File missing = new File(temp.getRoot(), "NOPE.WAD");
        File truncated = new File(temp.getRoot(), "BAD.WAD");
        Files.write(truncated.toPath(), new byte[100]);
        File evil = writeWad("A.WAD", bmpTile("WALL.BMP"), rleTile("../EVIL.RLE"), rleTile("SPRITE.RLE"));

        String out = runMain("", missing.getPath(), truncated.getPath(), evil.getPath());

        assertTrue(out, out.contains("File not found: NOPE.WAD"));
        // The missing file still takes slot 1, so the truncated 100-byte file is numbered 2/3.
        assertTrue(out, out.contains("Extracting BAD.WAD [2/3]...Could not read from file: "));
        // The tile name's extension is replaced with .png, and a name that escapes the output
        // folder is refused without stopping the later SPRITE tile, which assertExtracted then
        // finds.
        assertTrue(out, out.contains("Extracting A.WAD [3/3]...Couldn't open ../EVIL.png!"));
        assertFalse(new File(temp.getRoot(), "EVIL.png").exists());
        assertExtracted("A.WAD");
    }
}
