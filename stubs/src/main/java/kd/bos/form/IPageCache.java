// Stand-in of the platform API (kd.bos.*) for this project: text values kept for one page.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
