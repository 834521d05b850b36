/*
 * An opaque tile that stores one palette index per byte in row-major order and expands it into RGB
 * rows when the PNG writer asks.
 */
import java.awt.Color;
import java.util.List;

public class IndexedBmp extends Tile
{
    private byte[] indices;
    private ColorTable colorTable;

    public IndexedBmp(String filename, int width, int height, byte[] indices, ColorTable colorTable)
    {
        super(filename, width, height, false);

        this.indices = indices;
        this.colorTable = colorTable;
    }

    @Override
    public int[][] getBitmap32()
    {
        // Three ints per pixel, matching the three channels implied by passing false for the alpha
        // flag.
        int[][] bitmap = new int[height][width * 3];
        List<Color> colors = colorTable.getColors();

        for (int h = 0; h < height; h++)
        {
            for (int w = 0; w < width; w++)
            {
                // Masking gives 0..255, so a 256-entry table covers every index.
                int index = indices[h * width + w] & 0xFF;
                Color color = colors.get(index);

                bitmap[h][w * 3] = color.getRed();
                bitmap[h][w * 3 + 1] = color.getGreen();
                bitmap[h][w * 3 + 2] = color.getBlue();
            }
        }

        return bitmap;
    }
}
