/*
 * Counts sequencing tags from two tab-separated tag files that overlap the exons of transcripts
 * read from a gene file, then writes one ratio of the two counts per transcript. The constructor
 * runs the steps in order. readGeneFile builds exon lookup tables, each exon's offset within its
 * transcript and each transcript's exonic length, and allocates one-cell rows in profile1 and
 * profile2. generateDistributions streams each tag file through a binary search over
 * per-chromosome sorted exon lists, and updateDistributions adds one to the matched transcript's
 * cell. outputDistributions writes a text line per transcript and, if the config asks, an SVG plot
 * per transcript.
 */
package LGL.RNAseq;

import LGL.data.REGION;
import LGL.shortReads.Profile;
import LGL.shortReads.ProfileConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class TranscriptProfileRatio {

    int debugLevel = 1;
    Calendar rightNow = Calendar.getInstance();
    String prefix = null;
    ArrayList< REGION > transcripts = new ArrayList< REGION >();
    ArrayList< REGION > exonRegions = new ArrayList< REGION >();
    /**
     * Maps each exon to the transcript it was read with; lookups rely on REGION's equals and
     * hashCode.
     */
    HashMap< REGION, REGION > exon2Transcript = new HashMap< REGION, REGION >();
    /**
     * Offset of each exon within its transcript: the summed getSpan of the exons listed before it,
     * so the first exon gets 0.
     */
    HashMap< REGION, Integer > region2Distance = new HashMap< REGION, Integer >();
    /**
     * Chromosome name to all exons of every transcript on it, sorted by readGeneFile for binary
     * search.
     */
    HashMap< String, ArrayList> chrom2Regions = new HashMap< String, ArrayList>();
    HashMap< REGION, Integer > transcript2Index = new HashMap< REGION, Integer >();
    /**
     * Sum of end minus start over a transcript's exons.
     */
    HashMap< REGION, Integer > transcript2Span = new HashMap< REGION, Integer >();
    /**
     * Tag counts per transcript row for tag file 1 and tag file 2; both stay null until
     * readGeneFile allocates them.
     */
    int[][] profile1, profile2;
    /**
     * Largest exon span read; it bounds how far back generateDistributions scans for an
     * earlier-starting exon.
     */
    int maxExonSpan = 0;
    int binSize;
    String geneFile, tagFile1, tagFile2;
    ProfileConfig profileConfig = new ProfileConfig();

    public TranscriptProfileRatio( String geneFile, String tagFile1, String tagFile2, String profileConfigFile, String prefix, int binSize ) throws IOException {
        rightNow = Calendar.getInstance();
        System.out.println("[" + rightNow.getTime().toString() + "] start TranscriptProfileRatio ... " );
        this.binSize = binSize;
        this.geneFile = geneFile;
        this.tagFile1 = tagFile1;
        this.tagFile2 = tagFile2;
        this.prefix = prefix;
        profileConfig.readProfileConfig( profileConfigFile );
        readGeneFile();
        // profile1 is read here, after readGeneFile has assigned it; calling this before
        // readGeneFile would pass null.
        generateDistributions( this.tagFile1, profile1 );
        generateDistributions( this.tagFile2, profile2 );
        outputDistributions();
    }

    /**
     * Reads tag lines of chromosome, start and end, finds an exon each tag overlaps and counts at
     * most one hit per tag. Tags on chromosomes with no exons are skipped.
     */
    public void generateDistributions (String tagFile, int[][] profile) throws IOException{

        REGION region = null;
		ArrayList<REGION> regionsTemp;
        int index, nTags = 0;
        String line = null;
        String[] fields;
		BufferedReader fileIn = new BufferedReader(new InputStreamReader( new FileInputStream(new File (tagFile))));
        while ((line= fileIn.readLine())!= null){
			if (line.length()<=0) continue;
            fields = line.trim().split("\t");
			// Columns past the third are ignored; too few fields or a non-numeric coordinate
			// throws and ends the run.
			region = new REGION( fields[0], Integer.parseInt( fields[1] ), Integer.parseInt( fields[2] ) );
            regionsTemp = chrom2Regions.get( fields[0] );
            if ( regionsTemp != null ){
                // the tag may overlap the exon at the insertion point or one before it
				index = Collections.binarySearch(regionsTemp, region);
                // A negative result encodes the insertion point p as -p - 1, so -4 becomes 3.
                if ( index < 0 ) index = -index - 1;
                // A tag that sorts after every exon is tested against the last exon, and then
                // against those before it.
                if ( index >= regionsTemp.size() ) index = regionsTemp.size() - 1;
                if( region.overlap( regionsTemp.get(index) ) ){
					updateDistributions( regionsTemp.get(index), region, profile );
				}else{
                    // An exon before the insertion point can start earlier and still reach into the
                    // tag; the nearest one that does counts. None starting a longest exon's span or
                    // more before the tag can reach it.
                    for ( int i = index - 1; i >= 0 && regionsTemp.get(i).getStart() + maxExonSpan > region.getStart(); i-- ) if( region.overlap( regionsTemp.get(i) ) ){
                            updateDistributions( regionsTemp.get(i), region, profile );
                            break;
					}
				}
			}
            // Counts every non-empty line, matched or not, and prints progress at each million.
            ++nTags;
            if( nTags%1000000 == 0 ) {
                rightNow = Calendar.getInstance();
                System.out.println("[" + rightNow.getTime().toString() + "] " + nTags/1000000 + "M  tags read from " + tagFile);
			}
		}
		fileIn.close();
	}

    /**
     * Resolves the exon to its transcript row and adds one to column 0, the only column each row
     * has, so the cell totals the tags that hit any exon of that transcript. An exon or transcript
     * missing from the maps throws at the intValue call.
     */
    public void updateDistributions ( REGION exonRegion, REGION tagRegion, int[][] profileTemp ){
		REGION transcript = exon2Transcript.get( exonRegion );
        int transcriptIndex = transcript2Index.get( transcript ).intValue();
        int distance = region2Distance.get( exonRegion ).intValue() + ( tagRegion.getStart() - exonRegion.getStart() );
        int colIndex = 0;
        if( transcriptIndex < 0) System.out.println( "wrong transcriptIndex: " + transcriptIndex + " from " + transcript.toString() );
        if( colIndex < 0) System.out.println( "wrong colIndex: " + colIndex + " from " + transcript.toString() + "\t" + exonRegion.toString() + "\t" + tagRegion.toString() );
        if( ( transcriptIndex >=0 ) && ( transcriptIndex < profileTemp.length ) && ( colIndex >=0 ) && ( colIndex < profileTemp[transcriptIndex].length ) ){
            profileTemp[transcriptIndex][colIndex]++;
		}
	}

    /**
     * Parses gene lines in which column 2 is the chromosome, columns 4 and 5 are the transcript
     * start and end, and columns 7 and 8 are comma-separated exon starts and ends paired by
     * position.
     */
    public void readGeneFile () throws IOException {

		int span, distance;
		String[] fields;
        String[] fieldsStart, fieldsEnd;
        String line = null;
        REGION region, transcript = null;
        BufferedReader fileIn = new BufferedReader(new InputStreamReader( new FileInputStream(new File (geneFile))));
        while ((line= fileIn.readLine())!= null){
			if (line.length()<=0) continue;
            fields = line.trim().split("\t");
            fieldsStart = fields[6].split(",");
            fieldsEnd = fields[7].split(",");
            transcript = new REGION( fields[1], Integer.parseInt( fields[3] ), Integer.parseInt( fields[4] ) );
            transcripts.add( transcript );
            span = 0;
			// For example, starts "100,300" and ends "150,360" give 50 + 60 = 110.
			for ( int i = 0; i < fieldsStart.length; i++ ) span += Integer.parseInt( fieldsEnd[ i ] ) - Integer.parseInt(fieldsStart[ i ] );
            transcript2Span.put( transcript, span );
			distance = 0;
			// Exons are walked in file order, so each exon's offset is the running getSpan total
			// of the exons listed before it in the line.
			for ( int i = 0; i < fieldsStart.length; i++ ){
				region = new REGION( fields[1], Integer.parseInt( fieldsStart[ i ] ), Integer.parseInt( fieldsEnd[ i ] ) );
                exonRegions.add( region );
                region2Distance.put( region, new Integer(distance) );
                exon2Transcript.put( region, transcript );
                if ( region.getSpan() > maxExonSpan ) maxExonSpan = region.getSpan();
				distance += region.getSpan();
			}
		}
		fileIn.close();

        profile1 = new int[transcripts.size()][];
        profile2 = new int[transcripts.size()][];
		for ( int i = 0; i < transcripts.size(); i++ ){
			transcript2Index.put( transcripts.get(i), new Integer( i ));
            // Each transcript gets a single cell, the transcript-wide count.
            profile1[i] = new int[1];
            Arrays.fill(profile1[i], 0);
            profile2[i] = new int[1];
            Arrays.fill(profile2[i], 0);
		}
		ArrayList<REGION> regionsTemp;
		// Exons of all transcripts share the chromosome list, so a tag overlapping several exons
		// goes to whichever one the search tests first.
		for ( int i = 0; i < exonRegions.size(); i++ ){
            regionsTemp = chrom2Regions.get( exonRegions.get(i).getChrom() );
            if ( regionsTemp == null ) { regionsTemp = new ArrayList(); chrom2Regions.put( exonRegions.get(i).getChrom(), regionsTemp ); }
            regionsTemp.add( exonRegions.get(i) );
		}
		// Sorting is required for Collections.binarySearch in generateDistributions.
		for ( Iterator< ArrayList > itr = chrom2Regions.values().iterator(); itr.hasNext(); ){
			regionsTemp = itr.next();
            Collections.sort( regionsTemp );
		}
	}
    
	/**
	 * Writes prefix.TranscriptProfileRatio.txt with the transcript's text form and count1 /
	 * (count2 + 1) on each line. Adding one avoids division by zero: 6 and 2 tags give 2.0, and 5
	 * and 0 give 5.0.
	 */
	public void outputDistributions() throws IOException{

		String outputFile = prefix + ".TranscriptProfileRatio.txt";
		PrintWriter fileOut = new PrintWriter( new BufferedWriter( new FileWriter( outputFile ) ) );
        String profileSVGFileName;
        double[] maxProfile = new double[3];
		for ( int iTranscript = 0; iTranscript < transcripts.size(); iTranscript++ ){
			fileOut.print( transcripts.get( iTranscript ).toString() );
            Arrays.fill(maxProfile, 0.0);
            for( int j = 0; j < profile1[iTranscript].length; j++ ) {
                fileOut.print( "\t" + ( (double) profile1[iTranscript][j] ) / ( profile2[iTranscript][j] + 1.0 ) );
                if ( maxProfile[0] < profile1[iTranscript][j] ) maxProfile[0] = profile1[iTranscript][j];
                if ( maxProfile[1] < profile2[iTranscript][j] ) maxProfile[1] = profile2[iTranscript][j];
                if ( maxProfile[2] < ((double) profile1[iTranscript][j]) / ( profile2[iTranscript][j] + 1.0 ) ) maxProfile[2] = ((double) profile1[iTranscript][j]) / ( profile2[iTranscript][j] + 1.0 );
			}
			fileOut.println();
            // Plots are written only when the config's individual-profile setting equals Yes,
            // ignoring case, as prefix.chrom_start_end.profile.SVG.
            if( profileConfig.getIndividualProfile().compareToIgnoreCase("Yes" )==0 ) {
                profileSVGFileName = prefix + "." + transcripts.get( iTranscript ).getChrom() + "_" + transcripts.get( iTranscript ).getStart() + "_" + transcripts.get( iTranscript ).getEnd() + ".profile.SVG";
                // Rows 0, 1 and 2 hold file-1 counts, file-2 counts and their ratio, matching the
                // three labels below.
                double[][] profile = new double[3][profile1[iTranscript].length];
                for( int iBin = 0; iBin < profile1[iTranscript].length; iBin++ ) {
                    profile[0][iBin] = profile1[iTranscript][iBin];
                    profile[1][iBin] = profile2[iTranscript][iBin];
                    profile[2][iBin] = ((double) profile1[iTranscript][iBin]) / ( profile2[iTranscript][iBin] + 1.0 );
				}
                if ( profile1[iTranscript].length > 2 ) {
                    profile[0][0] = 0;
                    profile[0][profile1[iTranscript].length-1] = 0;
                    profile[1][0] = 0;
                    profile[1][profile1[iTranscript].length-1] = 0;
                    profile[2][0] = 0;
                    profile[2][profile1[iTranscript].length-1] = 0;
                }
                String[] labels = new String[3];
                labels[0] = tagFile1;
                labels[1] = tagFile2;
                labels[2] = tagFile1 + "/" + tagFile2;
                int[] nBins = new int[3];
                nBins[0] = profile1[iTranscript].length;
                nBins[1] = profile1[iTranscript].length;
                nBins[2] = profile1[iTranscript].length;
                Profile.generateProfile( profileSVGFileName, profileConfig, profile, nBins, labels);
			}
		}
		fileOut.close();
	}
    /**
     * Takes exactly six arguments. The fifth is the output prefix, and the sixth is parsed as an
     * integer, so a non-numeric value throws. Any other count prints usage and exits with status
     * 1.
     */
    public static void main ( String[] args ) throws IOException{

		if (args.length !=6) {
            System.out.println("Usage: java TranscriptProfileRatio <gene file> <tag file1> <tag file2> <profile config file> <output file> <binSize>");
			System.exit(1);
		}else {
            new TranscriptProfileRatio(  args[0], args[1], args[2], args[3], args[4], Integer.parseInt( args[5] ) );
		}
	}

}
