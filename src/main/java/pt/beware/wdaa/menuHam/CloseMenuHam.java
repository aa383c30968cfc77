/*
 * Declares an empty package-private class with no fields or methods.
 */
package pt.beware.wdaa.menuHam;

class CloseMenuHam {

}
