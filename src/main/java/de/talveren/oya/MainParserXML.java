package de.talveren.oya;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the XML of the API: a root holding records, each record an element
 * named by its item name whose child elements are its fields.
 * Returns the records named inheritedInfo's "itemName", each as a HashMap of its fields.
 */
public class MainParserXML {

    private String itemName;

    public MainParserXML(HashMap<String, String> inheritedInfo) {
        this(inheritedInfo.get("itemName"));
    }

    MainParserXML(String itemName) {
        this.itemName = itemName;
    }

    public List<HashMap<String, String>> parse(InputStream in) throws XmlPullParserException, IOException {
        List<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            HashMap<String, String> entry = readEntry(parser);
            if (name.equals(itemName)) {
                entries.add(entry);
            } else {
                readOther(name, entry);
            }
        }
        return entries;
    }

    // Records of another item name are skipped here
    protected void readOther(String name, HashMap<String, String> entry) {
    }

    // Reads the fields of one record: field name to text, an empty field is ""
    private HashMap<String, String> readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap<String, String> entry = new HashMap<String, String>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            entry.put(name, parser.nextText());
        }
        return entry;
    }
}
