package de.talveren.oya;

import java.util.HashMap;

/**
 * Parses the XML of one car: its Kategorie records are the car's menu,
 * the Fahrzeug record holds the car itself.
 */
public class FahrzeugParserXML extends MainParserXML {

    private HashMap<String, String> car = new HashMap<String, String>();

    public FahrzeugParserXML() {
        super("Kategorie");
    }

    @Override
    protected void readOther(String name, HashMap<String, String> entry) {
        if (name.equals("Fahrzeug")) {
            car = entry;
        }
    }

    public HashMap<String, String> getCar() {
        return car;
    }
}
