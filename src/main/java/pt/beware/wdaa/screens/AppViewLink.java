/*
 * Holds the link that AppView.loadContents passes to API.getContents; Lombok generates the getter,
 * equals and hashCode.
 */
package pt.beware.wdaa.screens;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class AppViewLink implements Serializable {
    String contents;
}
