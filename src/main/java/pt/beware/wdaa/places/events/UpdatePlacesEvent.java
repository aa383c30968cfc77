/*
 * Empty class with no fields or methods; only its type carries meaning, as an event marker.
 */
package pt.beware.wdaa.places.events;

public class UpdatePlacesEvent {
}
