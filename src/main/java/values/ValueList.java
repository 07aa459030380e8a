package values;

import java.util.ArrayList;

/** An ordered list of values; an entry may itself be a ValueList (see CommonUtils.mergeByNames). */
public final class ValueList extends ArrayList<Object> {
}
