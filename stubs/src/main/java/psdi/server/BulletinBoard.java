/*
 * Stand-in for the host's bulletin board (MXServer.getBulletinBoard()): labels posted as flags that any
 * thread can test, held in memory. A label posted twice stays posted until removed twice. Not rebuilt:
 * sharing the board across the servers of a cluster, message expiry.
 */
package psdi.server;

import java.util.concurrent.ConcurrentHashMap;

public class BulletinBoard {
    private final ConcurrentHashMap<String, Integer> posts = new ConcurrentHashMap<>();

    public void post(String label) {
        posts.merge(label, 1, Integer::sum);
    }

    public void remove(String label) {
        posts.computeIfPresent(label, (k, n) -> n > 1 ? n - 1 : null);
    }

    public boolean isPosted(String label) {
        return posts.containsKey(label);
    }
}
