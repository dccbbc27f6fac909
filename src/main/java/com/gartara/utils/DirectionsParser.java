/*
 * Turns a directions response in JSON into lists of string maps that describe each route. For
 * every route it walks the legs, records each leg's distance and duration text, then decodes every
 * step's encoded polyline into points. parseDirections drives the walk and calls decodePolyline
 * once for each step, and no state is kept between calls. Errors are caught inside, so a malformed
 * response still returns the routes that were finished before the failure.
 */
package com.gartara.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsParser 
{

	public List<List<HashMap<String, String>>> parseDirections( JSONObject jObject )
	{

		// One inner list per route, in response order. A missing routes key yields an empty list.
		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String,String>>>() ;
		JSONArray jRoutes = null;
		JSONArray jLegs = null;
		JSONArray jSteps = null;
		
		try
		{			
			jRoutes = jObject.getJSONArray( "routes" );
			
			/** Traversing all routes */
			for( int i = 0; i < jRoutes.length(); i++ )
			{				
				jLegs = ( (JSONObject)jRoutes.get( i ) ).getJSONArray( "legs" );			
				// Layout for each leg: a map keyed distance, then a map keyed duration, then one
				// map per decoded point keyed lat and lng. All values are strings.
				List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
				
				/** Traversing all legs */
				for( int j = 0; j < jLegs.length(); j++ )
				{					
					JSONObject jDistance = ( (JSONObject)jLegs.get( j ) ).getJSONObject( "distance" );
					HashMap<String, String> hmDistance = new HashMap<String, String>();
                    hmDistance.put( "distance", jDistance.getString( "text" ) );
                    JSONObject jDuration = ( (JSONObject)jLegs.get( j ) ).getJSONObject( "duration" );
                    HashMap<String, String> hmDuration = new HashMap<String, String>();
                    hmDuration.put( "duration", jDuration.getString( "text" ) );
                    path.add( hmDistance );
                    path.add( hmDuration );
					jSteps = 
					( (JSONObject) jLegs.get( j ) ).getJSONArray( "steps" );
					
					/** Traversing all steps */
					for( int k = 0; k < jSteps.length(); k++ )
					{
						String polyline = (String)( (JSONObject)( (JSONObject)jSteps.get( k ) ).get( "polyline" ) ).get( "points" );
						List<LatLng> list = decodePolyline( polyline );
						
						/** Traversing all points */
						for( int l = 0; l < list.size(); l++ )
						{
							HashMap<String, String> hm = new HashMap<String, String>();
							hm.put( "lat", Double.toString( list.get( l ).getLatitude() ) );
							hm.put( "lng", Double.toString( list.get( l ).getLongitude() ) );
							path.add(hm);
						}
					}
				}					
				// Added only after every leg has been read, so a route that fails part way through
				// is dropped instead of being returned half built.
				routes.add( path );
			}
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return routes;
	}
	
	
	/**
	 * Each coordinate is a delta from the previous point, stored in 5-bit chunks offset by 63. A
	 * chunk of 0x20 or more means more chunks follow, and an odd result means a negative delta.
	 * For "AA": 'A' is 65, minus 63 gives 2, which has no continuation and is even, so the delta
	 * is 1. The point is (0.00001, 0.00001).
	 */
	private List<LatLng> decodePolyline( String encoded )
	{
		List<LatLng> decoded = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
	    int lat = 0, lng = 0;

	    while( index < len )
	    {
	    	/** Decoding lat*/
	        int b, shift = 0, result = 0;
	        do
	        {
	            b = encoded.charAt( index++ ) - 63;
	            result |= ( b & 0x1f ) << shift;
	            shift += 5;
	        }
	        while (b >= 0x20);
	        int dlat = ( ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 ) );
	        lat += dlat;
	        
	        /** Decoding lng*/
	        shift = 0;
	        result = 0;
	        do
	        {
	            // A cut-off string makes charAt throw here, and parseDirections catches the
	            // exception.
	            b = encoded.charAt( index++ ) - 63;
	            result |= ( b & 0x1f ) << shift;
	            shift += 5;
	        }
	        while( b >= 0x20 );
	        int dlng = ( ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 ) );
	        lng += dlng;
	        LatLng p = new LatLng( lat / 1E5, lng / 1E5 );	        
	        decoded.add( p );
	    }
	    
	    return decoded;
	}
}
