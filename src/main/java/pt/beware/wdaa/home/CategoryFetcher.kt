/*
 * Builds the category list from pois and route_points together, keeping one row per sub type and
 * listing rows with longer multimedia data first. Each row becomes a Category whose image is the
 * first gallery entry prefixed with the core's base multimedia URL.
 */
package pt.beware.wdaa.home

import com.j256.ormlite.field.DataType
import pt.beware.RouteCore.DatabaseHelper
import pt.beware.RouteCore.Multimedia
import pt.beware.RouteCore.RouteCore
import java.sql.SQLException

class CategoryFetcher {

    @Throws(SQLException::class)
    fun fetch(): List<Category> {
        // Read once per fetch and prepended to every gallery path.
        val base = RouteCore.getCore().anyBaseMultimediaUrl
        // One row per sub type, preferring the row with the largest multimedia object
        return DatabaseHelper.getPointRuntimeDao().queryRaw(" " +
                "select subTypeNameCode, multimediaObj from ( " +
                " select subTypeNameCode, multimediaObj, max(length(multimediaObj)) from ( " +
                "  select subTypeNameCode, multimediaObj from pois " +
                "  union " +
                "  select subTypeNameCode, multimediaObj from route_points" +
                " ) " +
                " group by subTypeNameCode " +
                ") " +
                "order by length(multimediaObj) DESC ",
                arrayOf(DataType.STRING, DataType.SERIALIZABLE))
        .results
        .map { resultColumns ->
            val multimedia : Multimedia = resultColumns[1] as Multimedia
            // With no gallery, or an empty one, the Category gets a null image.
            val gallery : ArrayList<String>? = multimedia.get("gallery") as ArrayList<String>?

            Category(resultColumns[0] as String, gallery?.firstOrNull()?.let { "$base$it" } )
        }
    }
}
