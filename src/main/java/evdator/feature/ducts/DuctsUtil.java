package evdator.feature.ducts;

import java.util.Optional;
import java.util.Set;

import evdator.EvdatorApp;
import evdator.data.IMerlinObj;

public class DuctsUtil {
	/** Returns the segment that this junction is connected to,
	 * if it is a segment terminal. */
	public static Optional<Segment> getSegmentFromTerminal(Junction j) {
		// A plain junction is never a segment terminal, so no search is made.
		if ( j.getJunctionType() == Junction.JunctionType.JUNCTION ) { return Optional.empty(); }
		else {
			for (
				Segment seg : EvdatorApp.getAppData().getComponentData( DuctObjectsData.GUID )
				.flatten( Segment.class )
			) {
				// Matches by identity and returns the first segment found, so a terminal shared by
				// several segments yields only one of them.
				if ( seg.get( Segment.JUNCTION_A ) == j || seg.get( Segment.JUNCTION_B ) == j ) {
					return Optional.of( seg );
				}
			}
		}
		return Optional.empty();
	}
	
	/** Counts the number of Segments that the junction is connected to */
	public static int getConnectedSegmentCount(Junction j) {
		int count = 0;
		for (
			Segment seg : EvdatorApp.getAppData().getComponentData( DuctObjectsData.GUID )
			.flatten( Segment.class )
		) {
			// A segment with both ends on j still counts once.
			if ( seg.get( Segment.JUNCTION_A ) == j || seg.get( Segment.JUNCTION_B ) == j ) {
				++count;
			}
		}
		return count;
	}
	
	/** Returns true if another Segment in the tree has identical layout to the other */  
	public static boolean findIdenticallyShapedSegment(Segment seg1) {
		final Junction seg1juncA = seg1.get( Segment.JUNCTION_A );
		final Junction seg1juncB = seg1.get( Segment.JUNCTION_B );
		
		/* This assumes the following:
		 * 1) The order of waypoints are drawn in the direction from JUNCTION_A to JUNCTION_B
		 * 2) The order of items in Segment.getChildren() are the same order waypoints appear
		 */
		final Set<IMerlinObj> seg1Children = seg1.getChildren();
		
		for (
			Segment seg2 : EvdatorApp.getAppData().getComponentData( DuctObjectsData.GUID )
			.flatten( Segment.class )
		) {
			if ( seg1 == seg2 ) continue;
			
			final Junction seg2juncA = seg2.get( Segment.JUNCTION_A );
			final Junction seg2juncB = seg2.get( Segment.JUNCTION_B );
			Set<IMerlinObj> seg2Children = seg2.getChildren();
			
			if (
				( seg1juncA == seg2juncA && seg1juncB == seg2juncB ) //same direction
				|| ( seg1juncB == seg2juncA && seg1juncA == seg2juncB ) //opposite direction
			) {
				if ( seg1Children.isEmpty() && seg2Children.isEmpty() ) return true;
				else {
					if ( seg1Children.size() != seg2Children.size() )  continue;
					else { 
						final Object[] seg1childArray = seg1Children.toArray();
						final Object[] seg2childArray = seg2Children.toArray();
						// Each flag stays true only while every pair compared in its order has
						// equal locations.
						boolean forwardsViolates = true, backwardsViolates = true;
						for ( int i = 0; i < seg1childArray.length; ++i ) {
							if ( !( (SegmentWaypoint)seg1childArray[i] ).getLocation()
									.equals( ( (SegmentWaypoint)seg2childArray[i] ).getLocation() ) )
								forwardsViolates = false;
							// Index from the other end, e.g. with 3 waypoints, i = 0 pairs with j
							// = 2.
							final int j = seg1childArray.length - 1 - i;
							if ( !( (SegmentWaypoint)seg1childArray[i] ).getLocation()
								.equals( ( (SegmentWaypoint)seg2childArray[j] ).getLocation() ) )
								backwardsViolates = false;
						}
						if ( ( forwardsViolates && seg1juncA == seg2juncA && seg1juncB == seg2juncB )
							|| ( backwardsViolates && seg1juncB == seg2juncA && seg1juncA == seg2juncB ) ) return true;
					}
				}
			}
		}
		return false;
	}
}
