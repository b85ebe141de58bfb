package pl.tormedor.myfrap2.common;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GFG {

	// To find orientation of ordered triplet (p, q, r).
    // The function returns following values
    // 0 --> p, q and r are colinear
    // 1 --> Clockwise
    // 2 --> Counterclockwise
    private static int orientation(LatLng p, LatLng q, LatLng r) 
    {
    	// In squared degrees: cell towers a few hundred metres apart still give products near 1e-5.
    	double eps =1e-12;
        double val = (q.longitude - p.longitude) * (r.latitude - q.latitude) -
                    (q.latitude - p.latitude) * (r.longitude - q.longitude);
    
        if (Math.abs(val) <= eps) return 0;  // colinear
    
        return (val > 0)? 1: 2; // clock or counterclock wise
    }
      
    // Returns convex hull of the first n points, or null if n < 3.
    public static ArrayList<LatLng> convexHull(List<LatLng> points, int n) 
    {
       ArrayList<LatLng> res = new ArrayList<>();
      
        if (n < 3) return null;
      
        // Find the leftmost point
        int l = 0;
        for (int i = 1; i < n; i++)
            if (points.get(i).latitude < points.get(l).latitude)
                l = i;
      
        // Start from leftmost point, keep moving 
        // counterclockwise until reach the start point 
        // again.  This loop runs O(h) times where h is
        // number of points in result or output.
        int p = l, q;
        int i =0;
        do
        {
            // Add current point to result
            res.add(points.get(p));
      
            // Search for a point 'q' such that 
            // orientation(p, x, q) is counterclockwise 
            // for all points 'x'. The idea is to keep 
            // track of last visited most counterclock-
            // wise point in q. If any point 'j' is more counterclock-
            // wise than q, then update q.
            q = (p+1)%n;
            for (int j = 0; j < n; j++)
            {
               // If j is more counterclockwise than 
               // current q, then update q
               if (orientation(points.get(p), points.get(j), points.get(q)) == 2)
                   q = j;
            }
      
            // Now q is the most counterclockwise with
            // respect to p. Set p as q for next iteration, 
            // so that q is added to result 'hull'
            p = q;
            i=i+1;
            if (i > 200) //in order to do not hang program
            	return res;

        } while (p != l);  // While we don't come to first point
      
        return res;
    }

	
}
