/*
 * Maps a row of the ratings table through ORMLite, holding a rating keyed by its type id and
 * linked to a route point.
 */
package pt.beware.RouteCore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ratings")
public class RatingPoints_temp extends BaseDaoEnabled{
	/**
	 * As the primary key, each rating type id can occupy only one row.
	 */
	@DatabaseField(id = true)
	int ratingTypeId;
	@DatabaseField
	float rating;
	@DatabaseField(foreign = true)
	transient RoutePoint routePoint;
	
	
	
	public int getRatingTypeId() {
		return ratingTypeId;
	}
	
	public float getRating() {
		return rating;
	}
}
