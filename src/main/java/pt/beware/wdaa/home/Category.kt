/*
 * Pairs a name code with an optional image; the name is localized on every read.
 */
package pt.beware.wdaa.home

import pt.beware.common.Localization

class Category(val nameCode: String, val image: String?) {
    val name: String
        get() = Localization.tf(nameCode)
}
