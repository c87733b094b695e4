// Stand-in for the device's network statistics service ("netstats"), which Robolectric lacks.
// It answers the real NetworkStatsManager and NetworkStats code with the bytes fed for each uid
// and network type; it is not the platform's service.
package org.telbenor.appusagestats;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class NetworkStatsServiceStandIn {
    /** The NetworkTemplate match rules that queryDetailsForUid uses for TYPE_MOBILE and TYPE_WIFI. */
    public static final int MATCH_MOBILE = 1;
    public static final int MATCH_WIFI = 4;

    private static final Map<String, long[]> bytesByUidAndRule = new HashMap<>();

    /** Registers the service; call it before the first getSystemService(NETWORK_STATS_SERVICE). */
    public static void install() {
        bytesByUidAndRule.clear();
        INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(
                INetworkStatsSession.class.getClassLoader(), new Class<?>[]{INetworkStatsSession.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getHistoryIntervalForUid"))
                        return history(((NetworkTemplate) args[0]).getMatchRule(), (int) args[1], (long) args[5], (long) args[6]);
                    return defaultValue(method.getReturnType());
                });
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(
                INetworkStatsService.class.getClassLoader(), new Class<?>[]{INetworkStatsService.class},
                (proxy, method, args) -> method.getName().startsWith("openSession") ? session : defaultValue(method.getReturnType()));
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, service);
    }

    /** Adds bytes received and sent by uid on the network of matchRule. */
    public static void feed(int uid, int matchRule, long rxBytes, long txBytes) {
        long[] bytes = bytesByUidAndRule.computeIfAbsent(uid + "/" + matchRule, key -> new long[2]);
        bytes[0] += rxBytes;
        bytes[1] += txBytes;
    }

    private static NetworkStatsHistory history(int matchRule, int uid, long start, long end) {
        NetworkStatsHistory.Builder builder = new NetworkStatsHistory.Builder(end - start, 1);
        long[] bytes = bytesByUidAndRule.get(uid + "/" + matchRule);
        // All fed bytes go into one bucket at start, whatever range is asked. The platform's
        // service reports only traffic between start and end.
        if (bytes != null) builder.addEntry(new NetworkStatsHistory.Entry(start, 0, bytes[0], 0, bytes[1], 0, 0));
        return builder.build();
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }
}
