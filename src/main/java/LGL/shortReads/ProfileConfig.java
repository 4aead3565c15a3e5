package LGL.shortReads;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Settings for the profile plots, read from a plain file: one tab-separated name and value a
 * line. IndividualProfile (Yes or No) says whether an SVG is drawn per transcript.
 */
public class ProfileConfig {

    HashMap< String, String > settings = new HashMap< String, String >();

    public void readProfileConfig( String profileConfigFile ) throws IOException {
        String line;
        String[] fields;
        BufferedReader fileIn = new BufferedReader( new FileReader( profileConfigFile ) );
        while ( ( line = fileIn.readLine() ) != null ) {
            // Trimming first drops a trailing tab, so a line with an empty value, a blank line or
            // a line without a tab is skipped; a repeated name keeps its last value.
            fields = line.trim().split( "\t" );
            if ( fields.length >= 2 ) settings.put( fields[0].trim(), fields[1].trim() );
        }
        fileIn.close();
    }

    public String getIndividualProfile() {
        String value = settings.get( "IndividualProfile" );
        return value == null ? "No" : value;
    }
}
