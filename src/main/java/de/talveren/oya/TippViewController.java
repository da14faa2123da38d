package de.talveren.oya;

/**
 * Tipp des Monats: the Text records of its menu item, shown as Über uns shows its own.
 */
public class TippViewController extends UeberUnsViewController {
}
