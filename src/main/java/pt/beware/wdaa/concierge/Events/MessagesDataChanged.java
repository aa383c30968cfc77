/*
 * Field-less class whose instances carry no data beyond their own type.
 */
package pt.beware.wdaa.concierge.Events;

public class MessagesDataChanged {
}
