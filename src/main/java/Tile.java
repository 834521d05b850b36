/**
 * Base for decoded image tiles, holding the extensionless name, the size and the alpha flag;
 * subclasses return rows of 8-bit channel values, three per pixel without alpha or four with it,
 * for PNG writing.
 */
public abstract class Tile
{
    protected String filename;
    protected int width;
    protected int height;
    protected boolean hasAlphaChannel;

    public abstract int[][] getBitmap32();

    public Tile(String filename, int width, int height, boolean hasAlphaChannel)
    {
        setFilename(filename);

        this.width = width;
        this.height = height;
        this.hasAlphaChannel = hasAlphaChannel;
    }

    public void setFilename(String filename)
    {
        // The check is case-sensitive; only these exact uppercase extensions are stripped, so
        // writePng can append .png.
        if (filename.endsWith(".RLE") || filename.endsWith(".BMP"))
            filename = filename.substring(0, filename.length() - 4);

        this.filename = filename;
    }

    public String getFilename()
    {
        return filename;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public boolean hasAlphaChannel()
    {
        return hasAlphaChannel;
    }
}
