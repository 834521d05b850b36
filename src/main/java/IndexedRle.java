/*
 * Collects a run-length-coded tile pixel by pixel as its runs are decoded, then expands it into
 * RGBA rows once a color table is set. The three add methods fill a cursor-addressed buffer of
 * (palette index, alpha) pairs, and isFull tells the decoder when to stop. setColorTable must be
 * called before getBitmap32.
 */
import java.awt.Color;
import java.util.List;

public class IndexedRle extends Tile
{
    private int[][] bitmap;
    private ColorTable colorTable;
    
    /**
     * Cursor into bitmap: the current row, and the int offset within it, which steps by 2 per
     * pixel.
     */
    private int heightIndex;
    private int widthIndex;

    public IndexedRle(String filename, int width, int height)
    {
        super(filename, width, height, true);

        bitmap = new int[height][width * 2];
        heightIndex = 0;
        widthIndex = 0;
    }

    public boolean isFull()
    {
        // Once every row has been filled the cursor sits one past the last row; with height 0 this
        // is true immediately.
        if (heightIndex == height)
            return true;

        return false;
    }

    private void checkLineEnd()
    {
        // The row advances only when a run ends exactly at the row's end, so each run is expected
        // to stay within one row.
        if (widthIndex == width * 2)
        {
            heightIndex += 1;
            widthIndex = 0;
        }
    }

    public void addTransparentPixels(int count)
    {
        // Store pixels as pairs, the entry in the array consists of the palette index, and the alpha value.
        // The index does not matter for transparent pixels, so it is set to 0.

        for (int i = 0; i < count; i++)
        {
            bitmap[heightIndex][widthIndex++] = 0;
            bitmap[heightIndex][widthIndex++] = 0;
        }

        checkLineEnd();
    }

    public void addSemiTransparentPixels(byte[] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            bitmap[heightIndex][widthIndex++] = indices[i] & 0xFF;
            bitmap[heightIndex][widthIndex++] = 127;
        }

        checkLineEnd();
    }

    public void addOpaquePixels(byte[] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            bitmap[heightIndex][widthIndex++] = indices[i] & 0xFF;
            bitmap[heightIndex][widthIndex++] = 255;
        }

        checkLineEnd();
    }

    public void setColorTable(ColorTable colorTable)
    {
        this.colorTable = colorTable;
    }

    @Override
    public int[][] getBitmap32()
    {
        int[][] bitmap32 = new int[height][width * 4];
        List<Color> colors = colorTable.getColors();

        for (int h = 0; h < height; h++)
        {
            for (int w = 0; w < width; w++)
            {
                int index = bitmap[h][w * 2];
                int alpha = bitmap[h][w * 2 + 1];

                Color color = colors.get(index);

                // Transparent pixels become all-zero RGBA; the palette lookup above still runs,
                // with index 0.
                if (alpha == 0)
                {
                    bitmap32[h][w * 4] = 0;
                    bitmap32[h][w * 4 + 1] = 0;
                    bitmap32[h][w * 4 + 2] = 0;
                    bitmap32[h][w * 4 + 3] = 0;
                }
                else
                {
                    bitmap32[h][w * 4] = color.getRed();
                    bitmap32[h][w * 4 + 1] = color.getGreen();
                    bitmap32[h][w * 4 + 2] = color.getBlue();
                    bitmap32[h][w * 4 + 3] = alpha;
                }
            }
        }

        return bitmap32;
    }
}
