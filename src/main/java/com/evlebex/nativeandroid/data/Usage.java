/*
 * Loads usage data from the control API page by page into three lists de-duplicated by id, plus an
 * optional reward history, and derives a gift total and a ten-item recent list from them. load
 * requests pages 1 to 512 until a page reports hasMore false. It checks that each page echoes its
 * own number and merges items so that the first occurrence of an id wins. Byte counts stay as
 * digit strings, and gifts sums them with BigInteger, so values beyond long range do not overflow.
 */
package com.evlebex.nativeandroid.data;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Usage {
    public final List<Item> rewards = new ArrayList<>();
    public final List<Item> packages = new ArrayList<>();
    public final List<Item> dedicated = new ArrayList<>();
    /**
     * Stays null unless some page carries rewardHistory or rewardOverview. It is reassigned on
     * each page that does, so the last such page wins.
     */
    public List<Item> history;

    public record Item(
        String id,
        String name,
        String category,
        String total,
        String used,
        String remaining,
        String expiresAt,
        String createdAt,
        boolean standard
    ) {
    }

    public record GiftSummary(String total, String used, String remaining, int active) {
    }

    /**
     * Both an explicit JSON null and a missing key give null.
     */
    private static String nullable(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key, null);
    }

    private static String count(JSONObject object, String key) throws Exception {
        String value = object.getString(key);
        // Accepts 1 to 128 ASCII digits with no sign: "0" passes, while "" and "-5" throw.
        if (!value.matches("[0-9]{1,128}")) {
            throw new IllegalArgumentException("USAGE_COUNT");
        }
        return value;
    }

    /**
     * Any malformed item throws, which aborts the whole load.
     */
    private static List<Item> items(JSONArray source) throws Exception {
        List<Item> output = new ArrayList<>();
        for (int position = 0; position < source.length(); position++) {
            JSONObject object = source.getJSONObject(position);
            output.add(new Item(
                object.getString("id"),
                object.getString("name"),
                object.getString("category"),
                count(object, "totalBytes"),
                count(object, "usedBytes"),
                count(object, "remainingBytes"),
                nullable(object, "expiresAt"),
                nullable(object, "createdAt"),
                object.getBoolean("standard")
            ));
        }
        return output;
    }

    /**
     * Duplicates within the same source are dropped too, because each accepted id is added to the
     * set as it is seen.
     */
    private static void merge(List<Item> destination, List<Item> source) {
        Set<String> identities = new HashSet<>();
        for (Item item : destination) {
            identities.add(item.id);
        }
        for (Item item : source) {
            if (identities.add(item.id)) {
                destination.add(item);
            }
        }
    }

    public static Usage load(ControlAPI api) throws Exception {
        Usage output = new Usage();
        for (int page = 1; page <= 512; page++) {
            JSONObject value = api.usage(page);
            if (value.getInt("page") != page) {
                throw new IllegalArgumentException("USAGE_PAGE");
            }
            merge(output.rewards, Usage.items(value.getJSONArray("rewards")));
            merge(output.packages, Usage.items(value.getJSONArray("packages")));
            merge(output.dedicated, Usage.items(value.getJSONArray("dedicated")));
            // rewardHistory takes precedence over rewardOverview.recent when a page has both.
            if (value.optJSONArray("rewardHistory") != null) {
                output.history = Usage.items(value.getJSONArray("rewardHistory"));
            } else if (value.optJSONObject("rewardOverview") != null) {
                output.history = Usage.items(value.getJSONObject("rewardOverview").getJSONArray("recent"));
            }
            // The 100 000 cap is checked after merging, so it counts only distinct ids across the
            // three lists.
            if (output.rewards.size() + output.packages.size() + output.dedicated.size() > 100000) {
                throw new IllegalArgumentException("USAGE_LIMIT");
            }
            if (!value.getBoolean("hasMore")) {
                return output;
            }
        }
        // Reached only when all 512 pages report hasMore true.
        throw new IllegalArgumentException("USAGE_PAGE_LIMIT");
    }

    /**
     * Only rewards whose name is one of the two fixed names are counted. An item with no expiry
     * counts as active, and one expiring exactly at now is excluded. Instant.parse throws on a
     * non-ISO expiry string. Example: qualifying totals of 100 and 50 give total "150" and active
     * 2.
     */
    public GiftSummary gifts(Instant now) {
        BigInteger total = BigInteger.ZERO;
        BigInteger used = BigInteger.ZERO;
        BigInteger remaining = BigInteger.ZERO;
        int active = 0;
        for (Item item : rewards) {
            if (!List.of("\u7b7e\u5230\u8d60\u9001", "\u519c\u573a\u8d60\u9001").contains(item.name)
                || item.expiresAt != null && !Instant.parse(item.expiresAt).isAfter(now)) {
                continue;
            }
            total = total.add(new BigInteger(item.total));
            used = used.add(new BigInteger(item.used));
            remaining = remaining.add(new BigInteger(item.remaining));
            active++;
        }
        return new GiftSummary(total.toString(), used.toString(), remaining.toString(), active);
    }

    public List<Item> recent() {
        List<Item> copy = new ArrayList<>(history == null ? rewards : history);
        // Sorts newest first by comparing createdAt as text, then by id descending. If any item
        // lacks createdAt, the source order is kept.
        if (copy.stream().allMatch(item -> item.createdAt != null)) {
            copy.sort(
                (first, second) -> {
                    int created = second.createdAt.compareTo(first.createdAt);
                    return created == 0 ? second.id.compareTo(first.id) : created;
                }
            );
        }
        // Copies the first ten items so callers get a list detached from the internal one.
        return new ArrayList<>(copy.subList(0, Math.min(10, copy.size())));
    }
}
