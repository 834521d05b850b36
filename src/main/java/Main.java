/*
 * Command-line entry point that takes WAD filenames from the arguments or, if there are none, from
 * one prompted line. For each file it creates a sibling output directory named after the file with
 * .files appended and runs WadReader on it. A failure on one file is reported, and the loop moves
 * on to the next.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

public class Main
{
    public static void main(String[] args)
    {
        String currentFile = "";

        if (args.length == 0)
        {
            Scanner scanner = new Scanner(System.in);

            System.out.print("Please enter the filename of the WAD you want to extract.\n" +
                "You can also enter multiple filenames seperated by any of these characters:\n" +
                "space, tab, newline, colon, semicolon\n\n" +
                ">");

            String line = scanner.nextLine();
            // Splits on runs of whitespace, commas and semicolons, so "a.wad, b.wad" yields two
            // names.
            String regexp = "[\\s,;\\n\\t]+";
            args = line.split(regexp);
        }

        System.out.println();

        for (int i = 0; i < args.length; i++)
        {
            String filename = args[i];
            File file = new File(filename);

            currentFile = file.getName();

            String absolutePath = file.getAbsolutePath();
            String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
            // The trailing separator matters because WadReader appends tile names directly to this
            // string; for /d/x.wad it is /d/x.wad.files/.
            String outputDir = filePath + File.separator + currentFile + ".files" + File.separator;

            if (file.exists())
            {
                new File(outputDir).mkdir();
            }

            try (DataInputStream stream = new DataInputStream(new FileInputStream(file)))
            {
                System.out.print("Extracting " + currentFile + " [" + (i + 1) + "/" + args.length + "]...");

                WadReader wadReader = new WadReader(stream);
                wadReader.readWad(outputDir);

                System.out.println("done!");
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of the general IOException handler, which would otherwise take it.
                System.out.println("File not found: " + currentFile);
            }
            catch (IOException e)
            {
                System.out.println("Could not read from file: " + e.getMessage());
            }
        }
    }
}
