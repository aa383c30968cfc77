/*
 * Immutable event object that carries one language string, set once when it is constructed.
 */
package pt.beware.wdaa.concierge.Events;

public class LanguageUpdatedEvent {
    private final String language;

    public LanguageUpdatedEvent(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
