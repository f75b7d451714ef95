/*
 * Captures every segment of an AWT path iterator, with its winding rule, into a list of
 * serializable segments, and rebuilds an equivalent Path2D.Double from them on demand. The
 * constructor drains the iterator, leaving it done.
 */
package melvotra.geometry;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A serializable copy of the segments of a path.
 */
public class SerPathIterator implements Serializable
{
    static final long serialVersionUID = 1L;

    /** One segment: its PathIterator type and coordinates. */
    public static class PathSegment implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final int type;
        public final double[] coords;

        public PathSegment(int type, double[] coords)
        {
            this.type = type;
            this.coords = coords;
        }
    }

    private final int d_windingRule;
    private final List<PathSegment> d_segments = new ArrayList<>();

    public SerPathIterator(PathIterator it)
    {
        d_windingRule = it.getWindingRule();
        // One buffer of six doubles holds the most coordinates any segment type writes, a cubic's
        // three points.
        final double[] c = new double[6];
        for (; !it.isDone(); it.next()) {
            final int type = it.currentSegment(c);
            // The clone is required because currentSegment overwrites the shared buffer on every
            // call; without it every segment would hold the last segment's coordinates.
            d_segments.add(new PathSegment(type, c.clone()));
        }
    }

    public List<PathSegment> getSegments()
    {
        // Returns the internal list itself, so changes by the caller alter what toPath rebuilds.
        return d_segments;
    }

    /** @return the path rebuilt from the segments */
    public Path2D.Double toPath()
    {
        final Path2D.Double path = new Path2D.Double(d_windingRule);
        for (PathSegment s : d_segments) {
            final double[] c = s.coords;
            switch (s.type) {
                case PathIterator.SEG_MOVETO:
                    path.moveTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(c[0], c[1], c[2], c[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                    break;
                // The only other standard segment type is SEG_CLOSE, which ends the current
                // subpath.
                default:
                    path.closePath();
                    break;
            }
        }
        return path;
    }
}
