package util;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the keepfit SDK's settings asset: each element's text under the element's name.
 */
public class ConfigReader {

    private final Context context;

    public ConfigReader(Context context) {
        this.context = context;
    }

    /** The settings in the asset, or an empty map when it cannot be read. */
    public HashMap<String, String> read(String assetName) {
        HashMap<String, String> map = new HashMap<>();
        try (InputStream in = context.getAssets().open(assetName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.TEXT && name != null && !parser.getText().trim().isEmpty()) {
                    map.put(name, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
        } catch (Exception ignored) {
        }
        return map;
    }
}
