/*
 * Bus message delivering filter type names; the agenda activity turns each one into a tab.
 */
package pt.beware.wdaa.agenda.Events;

import java.util.List;

public class SetFilterTypesEventAgenda {

    private List<String> types;


    public SetFilterTypesEventAgenda(List<String> types){
        this.types = types;
    }

    public List<String> getTypes () {
        return types;
    }
}
