/*
 * Turns a vertex id into a colon-delimited string when the id is a map with the expected keys.
 * Other ids fall back to their toString().
 */
package com.datastax.studio.util.graphson;

import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats DSE Graph vertex ids as delimited strings.
 */
public class DSEGraphIdUtil {

    static final Logger logger = LoggerFactory.getLogger(DSEGraphIdUtil.class);

    private static final String DELIMITER = ":";

    public static String format(final Vertex v) {
        if (v.id() instanceof Map) {
            final Map id = (Map) v.id();
            // With all four keys the result is "label:community:group:member", for example
            // {~label=person, community_id=5, group_id=2, member_id=9} gives "person:5:2:9". Any
            // extra keys are ignored.
            if (    id.containsKey("member_id")
                    && id.containsKey("group_id")
                    && id.containsKey("~label")
                    && id.containsKey("community_id")) {

                StringBuilder b = new StringBuilder();
                b.append(id.get("~label"));
                b.append(DELIMITER);
                b.append(id.get("community_id"));
                b.append(DELIMITER);
                b.append(id.get("group_id"));
                b.append(DELIMITER);
                b.append(id.get("member_id"));
                return b.toString();

            } else if (    id.containsKey("member_id")
                    && id.containsKey("~label")
                    && id.containsKey("community_id")) {

                // Without group_id, the same example gives "person:5:9".
                StringBuilder b = new StringBuilder();
                b.append(id.get("~label"));
                b.append(DELIMITER);
                b.append(id.get("community_id"));
                b.append(DELIMITER);
                b.append(id.get("member_id"));
                return b.toString();
            }
        }
        // Also reached for map ids that lack member_id, ~label or community_id, which then print
        // as the map's own toString().
        return v.id().toString();
    }

}
