package LGL.data;

/**
 * A region on a chromosome: start is included, end is not. Regions sort by chromosome, then
 * start, then end. Equality stays by identity, since callers key maps on the very objects they
 * build.
 */
public class REGION implements Comparable< REGION > {

    String chrom;
    int start, end;

    public REGION( String chrom, int start, int end ) {
        this.chrom = chrom;
        this.start = start;
        this.end = end;
    }

    public String getChrom() {
        return chrom;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getSpan() {
        // End is excluded, so a region from 100 to 400 spans 300.
        return end - start;
    }

    /** True when both are on one chromosome and share a position; touching ends do not. */
    public boolean overlap( REGION other ) {
        return chrom.equals( other.chrom ) && start < other.end && other.start < end;
    }

    public int compareTo( REGION other ) {
        // Strings compare by character, so "chr10" sorts before "chr2"; sorted lists and searches
        // over regions must use this same order.
        int c = chrom.compareTo( other.chrom );
        if ( c != 0 ) return c;
        if ( start != other.start ) return Integer.compare( start, other.start );
        return Integer.compare( end, other.end );
    }

    public String toString() {
        return chrom + "\t" + start + "\t" + end;
    }
}
