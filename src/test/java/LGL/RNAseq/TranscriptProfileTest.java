/*
 * Runs the exon-level and transcript-level ratio jobs end to end on small gene and tag files
 * written to a temporary folder. It then checks the ratio rows and the SVG profiles each job
 * leaves beside the output prefix. Every expected ratio equals the first tag file's count over the
 * second's count plus one, with each tag counted on one exon only.
 */
package LGL.RNAseq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranscriptProfileTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    String write( String name, String... lines ) throws IOException {
        File file = new File( dir.getRoot(), name );
        Files.write( file.toPath(), Arrays.asList( lines ) );
        return file.getPath();
    }

    /**
     * Returns paths in the order gene table, first tag file, second tag file, config, output
     * prefix; the tests index them as in[0] to in[4].
     */
    String[] jobInputs( String individualProfile ) throws IOException {
        // g3's long exon sorts before g1's two exons on chr1 and is the only one the tag at 500 overlaps
        return new String[] {
            write( "genes.txt", "g1\tchr1\t+\t100\t400\t2\t100,300,\t200,400,", "g2\tchr2\t+\t0\t100\t1\t0,\t100,", "g3\tchr1\t+\t50\t700\t1\t50,\t700," ),
            write( "a.txt", "chr1\t110\t120", "chr1\t120\t130", "chr1\t130\t140", "chr1\t310\t320", "chr2\t10\t20", "chr2\t20\t30", "chr2\t30\t40", "chr1\t500\t510" ),
            write( "b.txt", "chr1\t150\t160", "chr1\t350\t360", "chr2\t50\t60" ),
            write( "profile.config", "IndividualProfile\t" + individualProfile ),
            new File( dir.getRoot(), "out" ).getPath() };
    }

    List< String > rows( String file ) throws IOException {
        return Files.readAllLines( new File( file ).toPath() );
    }

    File[] svgFiles() {
        return dir.getRoot().listFiles( ( d, name ) -> name.endsWith( ".profile.SVG" ) );
    }

    @Test
    public void exonRatioWritesOneRatioPerExonAndNoSvgWhenProfileIsNo() throws Exception {
        String[] in = jobInputs( "No" );
        new TranscriptProfileExonRatio( in[0], in[1], in[2], in[3], in[4] );
        // For g1, exon 100-200 holds three tags from a.txt and one from b.txt, giving 3/(1+1) =
        // 1.5, and exon 300-400 gives 1/(1+1) = 0.5; g3 gets only the tag at 500, giving 1/(0+1).
        assertEquals( Arrays.asList( "chr1\t100\t400\t1.5\t0.5", "chr2\t0\t100\t1.5", "chr1\t50\t700\t1.0" ), rows( in[4] + ".TranscriptProfileExonRatio.txt" ) );
        assertEquals( 0, svgFiles().length );
    }

    @Test
    public void transcriptRatioWritesOneRatioPerTranscriptAndAnSvgEachWhenProfileIsYes() throws Exception {
        // Lowercase yes is expected to switch the SVGs on, so the setting must be matched without
        // regard to case.
        String[] in = jobInputs( "yes" );
        new TranscriptProfileRatio( in[0], in[1], in[2], in[3], in[4], 10 );
        // Per transcript, g1 sums to four tags over two, giving 4/(2+1).
        assertEquals( Arrays.asList( "chr1\t100\t400\t" + 4 / 3.0, "chr2\t0\t100\t1.5", "chr1\t50\t700\t1.0" ), rows( in[4] + ".TranscriptProfileRatio.txt" ) );
        File[] svgs = svgFiles();
        // listFiles gives no set order; sorted paths put chr1_100_400 before chr1_50_700 because
        // the character 1 sorts before 5.
        Arrays.sort( svgs );
        assertArrayEquals( new File[] { new File( in[4] + ".chr1_100_400.profile.SVG" ), new File( in[4] + ".chr1_50_700.profile.SVG" ), new File( in[4] + ".chr2_0_100.profile.SVG" ) }, svgs );
        for ( File svg : svgs ) {
            // Parsing proves each file is well-formed XML, and the root's text content joins all
            // the label text.
            String text = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( svg ).getDocumentElement().getTextContent();
            assertTrue( text.contains( in[1] ) && text.contains( in[2] ) && text.contains( in[1] + "/" + in[2] ) );
            // This is checked on the raw bytes because NaN could also appear in attributes, not
            // only in text.
            assertFalse( new String( Files.readAllBytes( svg.toPath() ) ).contains( "NaN" ) );
            assertFalse( text.contains( in[1] + " (max 0.00)" ) );   // each transcript's only bin keeps its count
        }
    }

    @Test
    public void tagsCountOnTheExonTheyOverlapOnly() throws Exception {
        // The blank row is expected to be skipped rather than make the job fail.
        String genes = write( "genes.txt", "g1\tchr1\t+\t100\t500\t2\t100,300,\t200,500,", "", "g2\tchr2\t+\t0\t50\t1\t0,\t50," );
        String tags = write( "a.txt",
            "chr1\t150\t176",   // overlaps only the exon before the insertion point
            "",
            "chr1\t480\t506",   // sorts past the last exon of chr1 and overlaps it
            "chr1\t490\t516",
            "chr1\t200\t226",   // only touches the first exon's end
            "chr9\t10\t36" );   // chromosome with no exons
        // With an empty second file every denominator is 0 + 1, so the ratios equal the raw
        // counts: one tag on 100-200, two on 300-500 and none on chr2.
        String none = write( "b.txt" );
        String out = new File( dir.getRoot(), "out" ).getPath();
        new TranscriptProfileExonRatio( genes, tags, none, write( "profile.config", "IndividualProfile\tYes" ), out );
        assertEquals( Arrays.asList( "chr1\t100\t500\t1.0\t2.0", "chr2\t0\t50\t0.0" ), rows( out + ".TranscriptProfileExonRatio.txt" ) );
        // with only two exons, neither is drawn as 0
        assertFalse( new String( Files.readAllBytes( new File( out + ".chr1_100_500.profile.SVG" ).toPath() ) ).contains( tags + " (max 0.00)" ) );
    }
}
