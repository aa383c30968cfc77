/*
 * Bus message carrying the filter tab name picked on the agenda screen.
 */
package pt.beware.wdaa.agenda.Events;

public class FilterEventsEvnt {

    private String selectedType;


    public FilterEventsEvnt(String selectedType){
        this.selectedType = selectedType;
    }

    public String getSelectedType () {
        return selectedType;
    }

}
