/*
 * Fills itself, on construction, with key/value pairs read as UTF-8 lines from the classpath
 * resource /environment_fastserver.dat. Each value has its %NAME% tokens expanded from entries
 * already loaded or else from the process environment, so a value can refer only to keys from
 * earlier lines. A missing resource or read error is logged rather than thrown, leaving the object
 * empty or holding the lines read before the failure.
 */
package com.dorviza.server.serveradmin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ServerProperties extends Properties {

    private static Logger sLogger = Logger.getLogger(ServerProperties.class);

    public ServerProperties() {
        initialize();
    }

    private void initialize() {
        try {
            loadProperties();
        } catch (IOException e) {
            sLogger.error("Failed to load server properties", e);
        }
    }

    /**
     * Perform environment variable replacement based on a properties file
     * Given the following properties:
     * KEY1=/home/user
     * KEY2=myfile ; extra text ; %KEY1%
     * the value of KEY2 will be expanded to:
     * myfile ; extra text ; /home/user
     * Variables not found in the properties are looked up in the system environment.
     * 
     * @param properties The properties for replacement
     * @param string The string to expand
     * @return The expanded string
     */
    private String expandEnvironmentVariables(Properties properties, String string) {
        Pattern pattern = Pattern.compile("%(\\w+)%");
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            // The name is upper-cased before lookup, so %home% and %HOME% both look for HOME; a
            // token found in neither place stays in the text unchanged.
            String key = matcher.group(1).toUpperCase();
            String value = properties.getProperty(key);
            if (value == null) {
                value = System.getenv(key);
            }
            if (value != null){
                // replace swaps every occurrence of the token; the matcher keeps scanning the
                // original string, so text brought in by a substitution is not itself searched for
                // tokens.
                string = string.replace(matcher.group(), value);
            }
        }
        return string;
    }
    
    private void loadProperties() throws IOException {
        InputStream is = null;
        try {
            is = ServerProperties.class.getResourceAsStream("/environment_fastserver.dat");
            if (is == null) {
                throw new IOException("Resource not found: /environment_fastserver.dat");
            }
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);
            
            for (String line; (line = reader.readLine()) != null;) {
                int idx = 0;
                int sz = line.length();
                
                if (sz == 0) {
                    continue;
                }
                
                char currChar;
                
                // Skips leading whitespace; afterwards currChar is the first non-blank character,
                // or the last character when the line is all blank.
                for (currChar = line.charAt(idx++); (idx < sz) && Character.isWhitespace(currChar); currChar = line
                        .charAt(idx++)) {
                    /* Skip Whitespace */
                }
                
                // Lines whose first non-blank character is # are comments.
                if (currChar == '#') {
                    continue;
                }
                
                int keyStartIdx = idx - 1;
                int keyEndIdx = idx - 1;
                
                // The key runs to the first whitespace or =; for KEY1=/home/user the loop ends
                // with currChar '=' and idx 5, and key is the substring from 0 to 4.
                for (; (idx < sz) && !Character.isWhitespace(currChar) && (currChar != '='); currChar = line
                        .charAt(idx++)) {
                    keyEndIdx = idx;
                }
                
                String key = line.substring(keyStartIdx, keyEndIdx);
                
                // Skips the run of whitespace and = signs between key and value.
                for (; (idx < sz) && (Character.isWhitespace(currChar) || (currChar == '=')); currChar = line
                        .charAt(idx++)) {
                }
                
                // If the line ended while still on a separator, as in KEY=, the value is empty;
                // otherwise it is the rest of the line from currChar, trimmed, giving /home/user
                // in the example above.
                String value = (Character.isWhitespace(currChar) || (currChar == '=')) ? "" : line.substring(idx - 1).trim();
                value = expandEnvironmentVariables(this, value);
                // Properties is a Hashtable, so a key repeated on a later line replaces the
                // earlier value.
                put(key, value);
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
