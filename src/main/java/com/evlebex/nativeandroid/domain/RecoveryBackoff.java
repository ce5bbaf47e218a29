/*
 * Keeps per-endpoint recovery state, keyed by endpointKey: failure backoff deadlines, the clock
 * time of each endpoint's last success, and the endpoints already tried in earlier rounds. failed,
 * connected and stable update this state as attempts end. batchOrder and priority rank candidates
 * from it, and rememberRound marks which ones a round used. Every public method is synchronized on
 * the instance, so one object can be shared across threads.
 */
package com.evlebex.nativeandroid.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

public final class RecoveryBackoff {
    /**
     * Each map and the set are capped near 512 entries, which bounds memory when endpoints keep
     * changing.
     */
    private final Map<String, Failure> failures = new HashMap<>();
    private final Map<String, Long> successful = new HashMap<>();
    private final Set<String> checked = new HashSet<>();
    private final LongSupplier clock;
    public RecoveryBackoff(LongSupplier clock){this.clock=clock;}
    private static String key(Node n){return n.endpointKey();}
    /**
     * Count saturates at 5, and the wait is min(300000, 30000 << (count-1)) clock units, giving
     * 30000, 60000, 120000, 240000, then 300000 instead of 480000; on overflow the entry whose
     * wait ends soonest is evicted.
     */
    public synchronized void failed(Node n){String k=key(n);Failure old=failures.get(k);int count=Math.min(5,(old==null?0:old.count())+1);failures.put(k,new Failure(count,clock.getAsLong()+Math.min(300000L,30000L<<(count-1))));if(failures.size()>512){failures.remove(failures.entrySet().stream().min(Comparator.comparingLong(e->e.getValue().until())).get().getKey());}}
    public synchronized boolean ready(Node n){Failure f=failures.get(key(n));return f==null||clock.getAsLong()>=f.until();}
    public synchronized void connected(Node n){checked.remove(key(n));successful.put(key(n),clock.getAsLong());if(successful.size()>512)successful.remove(successful.entrySet().stream().min(Map.Entry.comparingByValue()).get().getKey());}
    /**
     * Dedup keeps the highest-ranked node per endpointKey; if every unique endpoint was already
     * checked, the checked set resets so the pool cycles again instead of returning an empty list.
     */
    public synchronized List<Node> batchOrder(List<Node> pool,Node remembered){List<Node> sorted=new ArrayList<>(pool);sorted.sort(priority(remembered));LinkedHashMap<String,Node> unique=new LinkedHashMap<>();for(Node n:sorted)unique.putIfAbsent(key(n),n);List<Node> ordered=new ArrayList<>(unique.values());if(!ordered.isEmpty()&&ordered.stream().allMatch(n->checked.contains(key(n))))checked.clear();return ordered.stream().filter(n->!checked.contains(key(n))).limit(128).collect(Collectors.toList());}
    /**
     * Only the first six are marked, matching the race limit used by RecoveryRace.select.
     */
    public synchronized void rememberRound(List<Node> batch){batch.stream().limit(6).forEach(n->checked.add(key(n)));if(checked.size()>512)checked.clear();}
    /**
     * Successes are copied so the sort sees a stable snapshot; matching lineKey sorts first, then
     * the most recent success, and never-connected nodes (MIN_VALUE) go last; remembered must be
     * non-null.
     */
    public synchronized Comparator<Node> priority(Node remembered){Map<String,Long> successfulRound=new HashMap<>(successful);return Comparator.comparing((Node n)->n.lineKey().equals(remembered.lineKey())).reversed().thenComparing(Comparator.comparingLong((Node n)->successfulRound.getOrDefault(key(n),Long.MIN_VALUE)).reversed());}
    public synchronized void stable(Node n){failures.remove(key(n));connected(n);}
    public synchronized void clear(){failures.clear();successful.clear();checked.clear();}
    private record Failure(int count, long until){}
}
