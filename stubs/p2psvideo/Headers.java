// Stand-in for the p2p video library's Headers, which no registry reached here serves.
package p2psvideo;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The header fields of a response, by name.
 */
public class Headers extends LinkedHashMap<String, List<String>> {
}
