/*
 * Parses a WAD archive from a little-endian stream: a skipped 400-byte header, a counted list of
 * palettes, then a counted list of tiles, each either run-length coded (.RLE names) or plain
 * indexed. Tiles refer to palettes by position, so all palettes are read first. Every tile is kept
 * in memory, and only after the whole stream has been parsed is each one written as a PNG inside
 * the output directory. readWad is the single entry point and sets the output directory the
 * writers use.
 */
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WadReader
{
    private DataInputStream stream;
    private String outputDir;

    private List<ColorTable> colorTables;
    private List<Tile> tiles;

    public int readInt() throws IOException
    {
        // Little-endian: the bytes 01 02 00 00 give 0x0201 = 513, and a top byte of 0x80 or more
        // yields a negative int.
        return stream.readUnsignedByte()
            | (stream.readUnsignedByte() << 8)
            | (stream.readUnsignedByte() << 16)
            | (stream.readUnsignedByte() << 24);
    }
    
    public int readShort() throws IOException
    {
        return stream.readUnsignedByte()
            | (stream.readUnsignedByte() << 8);
    }

    public WadReader(DataInputStream stream)
    {
        colorTables = new ArrayList<ColorTable>();
        tiles = new ArrayList<Tile>();
        this.stream = stream;
    }

    public void readWad(String outputDir) throws IOException
    {
        this.outputDir = outputDir;

        readHeader();

        // Loop for reading color tables
        int numColorTables = readInt();

        for (int i = 0; i < numColorTables; i++)
        {
            readColorTable();
        }

        // Loop for reading tiles
        int numTiles = readInt();

        for (int i = 0; i < numTiles; i++)
        {
            readTile();
        }

        // Writing output images
        for (Tile t : tiles)
        {
            writePng(t);
        }
    }

    private void readHeader() throws IOException
    {
        // Skipping header for now
        stream.skipBytes(400);
    }

    private void readColorTable() throws IOException
    {
        // 512 bytes is 256 two-byte entries, one per possible index byte.
        byte[] buffer = new byte[512];

        stream.read(buffer);
        colorTables.add(new ColorTable(buffer));
        stream.skipBytes(13);
    }

    private void readTile() throws IOException
    {
        byte[] buffer = new byte[32];

        // Get filename
        stream.read(buffer);

        // Tile names sit in a 32-byte field ended by a NUL byte, which must be present or
        // substring fails on -1; the bytes are decoded with the platform default charset.
        String filename = new String(buffer);

        filename = filename.substring(0, filename.indexOf(0));

        int filesize = readInt();

        // TODO: Figure out what the other header values mean
        stream.skipBytes(12);

        // Read height and width
        int height = readInt();
        // Height is stored before width.
        int width = readInt();

        stream.skipBytes(8);

        if (filename.endsWith(".RLE"))
        {
            // Read and parse RLE file info
            readRle(filename, filesize, width, height);
        }
        else
        {
            // Read and parse indexed color file info
            readBmp(filename, filesize, width, height);
        }
    }

    private void readRle(String filename, int filesize, int width, int height) throws IOException
    {
        int marker;
        IndexedRle rle = new IndexedRle(filename, width, height);

        while (!rle.isFull())
        {
            // Example: FF 03 adds three transparent pixels; FE 02 05 07 adds two pixels with
            // indices 5 and 7 at alpha 127; 02 05 07 adds the same two pixels at alpha 255.
            marker = stream.readUnsignedByte();

            // 0xFE, 0xFF are used as markers with special treatment
            // All other values are used as pixel count directly

            // Check for markers
            if (marker == 0xFE)
            {
                // Get pixel count
                int pixelCount = stream.readUnsignedByte();
                byte[] buffer = new byte[pixelCount];

                stream.read(buffer);

                rle.addSemiTransparentPixels(buffer);
            }
            else if (marker == 0xFF)
            {
                rle.addTransparentPixels(stream.readUnsignedByte());
            }
            else
            {
                // The marker itself is the number of opaque pixels that follow
                byte[] buffer = new byte[marker];

                stream.read(buffer);

                rle.addOpaquePixels(buffer);
            }
        }

        // Skip some useless values
        stream.skipBytes(readInt());

        // After the runs comes a length-prefixed block, skipped above, and then the palette index,
        // which must be below the number of palettes read.
        int colorTableIndex = readInt();

        rle.setColorTable(colorTables.get(colorTableIndex));
        tiles.add(rle);
    }

    private void readBmp(String filename, int filesize, int width, int height) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        for (int i = 0; i < height; i++)
        {
            // Each stored row holds width index bytes followed by two bytes that are dropped.
            byte[] line = new byte[width];

            stream.read(line);
            stream.skipBytes(2);

            outputStream.write(line);
        }

        // Skip the byte after the pixel data
        stream.skipBytes(1);

        byte[] indices = outputStream.toByteArray();
        int colorTableIndex = readInt();

        tiles.add(new IndexedBmp(filename, width, height, indices, colorTables.get(colorTableIndex)));
    }

    private boolean isInsideOutputDir(File file) throws IOException
    {
        File base = new File(outputDir);

        // Without a trailing separator, outputDir is treated as a file prefix, so its parent
        // directory becomes the base.
        if (!outputDir.endsWith(File.separator))
            base = base.getAbsoluteFile().getParentFile();

        String basePath = base.getCanonicalPath();

        // The appended separator keeps a sibling such as /d/x.wad.filesX from matching the base
        // /d/x.wad.files.
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;

        // Canonical paths resolve .. and links, so a tile name such as ../a resolves outside the
        // base and is rejected.
        return file.getCanonicalPath().startsWith(basePath);
    }

    private void writePng(Tile tile)
    {
        String filename = tile.getFilename() + ".png";
        FileOutputStream fos;

        try
        {
            File outputFile = new File(outputDir + filename);

            if (!isInsideOutputDir(outputFile))
            {
                System.out.println("Couldn't open " + filename + "!");
                return;
            }

            fos = new FileOutputStream(outputFile);
        }
        catch (FileNotFoundException ex)
        {
            System.out.println("Couldn't open " + filename + "!");
            return;
        }
        catch (IOException ex)
        {
            System.out.println("Couldn't open " + filename + "!");
            return;
        }

        int width = tile.getWidth();
        int height = tile.getHeight();

        BufferedOutputStream outputStream = new BufferedOutputStream(fos);
        // Uses 8 bits per channel, RGB or RGBA according to the tile's flag; each row passed to
        // writeRowInt must hold width times that channel count ints.
        ImageInfo imgInfo = new ImageInfo(width, height, 8, tile.hasAlphaChannel());
        PngWriter writer = new PngWriter(outputStream, imgInfo);

        int[][] bitmap = tile.getBitmap32();

        for (int h = 0; h < height; h++)
        {
            writer.writeRowInt(bitmap[h]);
        }

        writer.end();
    }
}
