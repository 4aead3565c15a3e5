/*
 * Writes a stacked SVG chart with one panel per series, one below another, so the image is
 * PANEL_HEIGHT times the series count tall. For each panel the largest value is found first. A
 * label showing that maximum, a gray frame and a blue step polyline scaled against it are then
 * printed. format and escape keep the numbers and label text valid SVG.
 */
package LGL.shortReads;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Draws profiles as SVG: one panel per series, each scaled to its own largest value.
 */
public class Profile {

    /**
     * Each panel's drawing area is inset by MARGIN on every side, giving 540 by 90 pixels inside a
     * 600 by 150 panel.
     */
    static final int WIDTH = 600, PANEL_HEIGHT = 150, MARGIN = 30;

    /**
     * Writes svgFileName with a panel for each series k, labelled labels[k], drawing
     * profile[k][0 .. nBins[k]-1] as a step line. A series whose largest value is not above 0 is
     * drawn flat along its panel's base.
     */
    public static void generateProfile( String svgFileName, ProfileConfig config, double[][] profile, int[] nBins, String[] labels ) throws IOException {
        int plotWidth = WIDTH - 2 * MARGIN, plotHeight = PANEL_HEIGHT - 2 * MARGIN;
        PrintWriter fileOut = new PrintWriter( new BufferedWriter( new FileWriter( svgFileName ) ) );
        fileOut.println( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
        fileOut.println( "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + WIDTH + "\" height=\"" + PANEL_HEIGHT * profile.length + "\">" );
        fileOut.println( "<rect width=\"100%\" height=\"100%\" fill=\"white\"/>" );
        for ( int k = 0; k < profile.length; k++ ) {
            // Panel k starts at k times 150; for k = 1 the frame runs from y 180 down to base 270,
            // with the label 8 pixels above it.
            int top = k * PANEL_HEIGHT + MARGIN, base = top + plotHeight;
            double max = 0;
            for ( int i = 0; i < nBins[k]; i++ ) if ( profile[k][i] > max ) max = profile[k][i];
            fileOut.println( "<text x=\"" + MARGIN + "\" y=\"" + ( top - 8 ) + "\" font-family=\"sans-serif\" font-size=\"12\">" + escape( labels[k] ) + " (max " + format( max ) + ")</text>" );
            fileOut.println( "<rect x=\"" + MARGIN + "\" y=\"" + top + "\" width=\"" + plotWidth + "\" height=\"" + plotHeight + "\" fill=\"none\" stroke=\"gray\"/>" );
            StringBuilder points = new StringBuilder();
            for ( int i = 0; i < nBins[k]; i++ ) {
                // SVG y grows downward, so a value equal to max lands on the frame's top and half
                // of max lands on base minus 45.
                double y = max > 0 ? base - profile[k][i] / max * plotHeight : base;
                // Each bin adds two points at its left and right edges with one y, which makes
                // flat steps; with 10 bins, bin 0 spans x 30 to 84.
                points.append( format( MARGIN + (double) i * plotWidth / nBins[k] ) ).append( ',' ).append( format( y ) ).append( ' ' );
                points.append( format( MARGIN + (double) ( i + 1 ) * plotWidth / nBins[k] ) ).append( ',' ).append( format( y ) ).append( ' ' );
            }
            fileOut.println( "<polyline points=\"" + points.toString().trim() + "\" fill=\"none\" stroke=\"blue\"/>" );
        }
        fileOut.println( "</svg>" );
        fileOut.close();
    }

    static String format( double value ) {
        // Locale.ROOT keeps a dot as the decimal mark, which SVG numbers need whatever the default
        // locale is.
        return String.format( Locale.ROOT, "%.2f", value );
    }

    static String escape( String text ) {
        // Ampersands are replaced first, so the entities added for angle brackets are not escaped
        // again.
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }
}
