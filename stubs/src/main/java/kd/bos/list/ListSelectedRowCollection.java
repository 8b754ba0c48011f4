// Stand-in of the platform API (kd.bos.*) for this project: the rows chosen in a list.
package kd.bos.list;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
