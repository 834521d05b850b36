/*
 * Decodes a packed palette of 16-bit RGB565 entries, two little-endian bytes each, into a list of
 * 8-bit-per-channel colors that is filled once at construction and returned by getColors.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class ColorTable
{
    private List<Color> colors;

    public ColorTable(byte buffer[])
    {
        colors = new ArrayList<Color>();
        bufferToColors(buffer);
    }

    private void bufferToColors(byte buffer[])
    {
        for (int i = 0; i < buffer.length; i += 2)
        {
            // Low byte first, so the bytes 0x1F, 0xF8 give 0xF81F, which splits into r5=31, g6=0,
            // b5=31; the buffer length must be even.
            int rgb565 = (buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8);

            // Separate the color channels
            int r5 = (rgb565 & 0xF800) >> 11;
            int g6 = (rgb565 & 0x07E0) >> 5;
            int b5 = rgb565 & 0x001F;

            // Scale the 5 and 6 bit channels up to 8 bit
            int r8 = ((r5 * 527) + 23) >> 6;
            int g8 = ((g6 * 259) + 33) >> 6;
            int b8 = ((b5 * 527) + 23) >> 6;

            colors.add(new Color(r8, g8, b8));
        }
    }

    public List<Color> getColors()
    {
        return colors;
    }
}
