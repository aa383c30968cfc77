/*
 * Maps a concierge registration row to the ORMLite table "Register". It holds the concierge id,
 * entity id, name and password, which are set only through the four-argument constructor and read
 * through getters. ORMLite uses the empty constructor when it builds rows read from the database.
 */
package pt.beware.wdaa.concierge.DB;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Register")
public class Register extends BaseDaoEnabled {

    /**
     * Generated by ORMLite when the row is created; no getter exposes it.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    int conciergeId;

    @DatabaseField
    int entityId;

    @DatabaseField
    String name;

    @DatabaseField
    String password;

    public Register() {
    }

    public Register(final int conciergeId, final int entityId, final String name, final String password) {
        this.conciergeId = conciergeId;
        this.entityId = entityId;
        this.name = name;
        this.password = password;
    }

    public int getEntityId() { return entityId; }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getConciergeId() {
        return conciergeId;
    }
}
