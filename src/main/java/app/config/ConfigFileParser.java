/*
 * Reads a text file line by line and turns each line starting with "&" into a ConfigEntry, kept in
 * file order. The constructor opens the file and load fills the list, so getEntries stays empty
 * until load runs. If the file cannot be opened, the error is only printed and load then does
 * nothing.
 */
package app.config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConfigFileParser {

    private static String PREFIX = "&";
    private static String DELIMITER = "=";



    private FileReader reader;
    private List<ConfigEntry> entries;

    public ConfigFileParser(String filePath) {
        try {
            reader = new FileReader(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        entries = new ArrayList<>();
    }

    public List<ConfigEntry> getEntries() {
        return entries;
    }

    public void load() {
        if (reader == null) { return; }
        BufferedReader br = new BufferedReader(reader);
        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(PREFIX)) {
                    String [] tokens = line.split(DELIMITER);
                    // Example: "&0x1A = FF" splits on "=" into "&0x1A " and " FF"; trimming and
                    // dropping the first three characters gives key "1A" and value "FF". A
                    // matching line without "=" has no tokens[1] and throws
                    // ArrayIndexOutOfBoundsException, which the IOException catch does not handle.
                    String key = tokens[0].trim().substring(3);
                    String value = tokens[1].trim();
                    ConfigEntry entry = new ConfigEntry(key, value);
                    entries.add(entry);
                }
            }
            br.close();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
