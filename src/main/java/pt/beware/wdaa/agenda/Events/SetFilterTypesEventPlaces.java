/*
 * Bus message holding filter type names and a containsTop flag, both set only by the constructor.
 */
package pt.beware.wdaa.agenda.Events;

import java.util.List;

public class SetFilterTypesEventPlaces {

    private List<String> types;
    private boolean containsTop;

    public List<String> getTypes () {
        return types;
    }

    public boolean isContainsTop () {
        return containsTop;
    }

    public SetFilterTypesEventPlaces (List<String> types, boolean containsTop) {
        this.types = types;
        this.containsTop = containsTop;
    }
}
