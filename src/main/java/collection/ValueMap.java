package collection;

import java.util.HashMap;

/** Map of values shared by a writer and the sections it opens. */
public class ValueMap extends HashMap<Object, Object> {
}
