/*
 * Talks to the service's control API: it finds and verifies an entrance host, then sends login,
 * logout, usage, ticket and update requests and fetches the node catalogue. entrance() races
 * signed domain-health probes and reuses the winning origin until shortly before min(report
 * expiry, now+180 s). The HTTPS calls go through fetch, which clamps each timeout to
 * requestDeadline and registers every connection under the current epoch. Advancing the epoch,
 * through invalidate or a catalogue budget timer, disconnects older connections and makes
 * in-flight calls end in CancellationException. The request methods lock the instance, so they run
 * one at a time.
 */
package com.evlebex.nativeandroid.data;

import android.os.SystemClock;

import com.evlebex.nativeandroid.domain.EntranceTrust;
import com.evlebex.nativeandroid.domain.EntranceTrust.Health;
import com.evlebex.nativeandroid.domain.Node;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ControlAPI {
    /**
     * Sent as the User-Agent header on the requests built here through fetch.
     */
    public static final String UA="Evlebex-Android/1.1.0 Native/1";
    private static final SecureRandom RANDOM=new SecureRandom();
    /**
     * Single shared daemon thread that fires catalogue budget timeouts; as a daemon it does not
     * keep the process alive.
     */
    private static final ScheduledExecutorService DEADLINES=Executors.newSingleThreadScheduledExecutor(task->{Thread thread=new Thread(task,"guard-api-deadline");thread.setDaemon(true);return thread;});
    private final SecureVault v;
    private final BoundedHttp.Opener opener;
    /**
     * True when the caller supplied the opener: fetch then skips the clock check and the
     * clock-backed socket factory, probe skips the seed-host clock bootstrap, and controlTime
     * falls back to device time.
     */
    private final boolean injectedTransport;
    /**
     * Service time source fed by challenge responses; now() returning null is treated as an
     * expired clock.
     */
    private final ServiceClock clock=new ServiceClock();
    /**
     * Cancellation generation: fetches, probes and requests capture it at start and give up once
     * it changes.
     */
    private final AtomicLong epoch=new AtomicLong();
    /**
     * Open connections mapped to the epoch they were opened under, so disconnectBefore can close
     * those from older epochs.
     */
    private final ConcurrentHashMap<HttpsURLConnection,Long>active=new ConcurrentHashMap<>();
    /**
     * Absolute System.nanoTime deadline for every fetch, Long.MAX_VALUE meaning none; login and
     * catalogue(budget) set it temporarily and restore the old value.
     */
    private volatile long requestDeadline=Long.MAX_VALUE;
    /**
     * Entrance cache guarded by the instance lock: origin is reused until verifiedUntil, the
     * floors are the highest accepted generations, and discovered holds hostnames from the last
     * verified report.
     */
    private URI origin;private int floor,eternalFloor;private Instant verifiedUntil=Instant.MIN;private List<String>discovered=List.of();
    public ControlAPI(SecureVault v){this(v,u->(HttpsURLConnection)u.toURL().openConnection(),false);}
    public ControlAPI(SecureVault v,BoundedHttp.Opener o){this(v,o,true);}
    private ControlAPI(SecureVault v,BoundedHttp.Opener o,boolean i){this.v=v;opener=o;injectedTransport=i;}
    /**
     * Overload for ordinary requests, which need the service clock unless the transport is
     * injected.
     */
    private BoundedHttp.Reply fetch(URI u,String m,byte[]b,Map<String,String>h,int max,int timeout,BoundedHttp.Progress p)throws IOException{return fetch(u,m,b,h,max,timeout,p,false);}
    /**
     * Adds cancellation and the deadline to BoundedHttp.fetch: the timeout is cut to the time
     * left, e.g. 12000 ms requested with 4.2 s left gives 4200 ms, never below 1 ms. seed=true is
     * passed only by the first challenge probe, before the clock is trusted, so it skips the clock
     * check and socket factory.
     */
    private BoundedHttp.Reply fetch(URI u,String m,byte[]b,Map<String,String>h,int max,int timeout,BoundedHttp.Progress p,boolean seed)throws IOException{
        long start=epoch.get();long remaining=requestDeadline==Long.MAX_VALUE?Long.MAX_VALUE:requestDeadline-System.nanoTime();
        if(remaining<=0)throw new SocketTimeoutException("CATALOGUE_DEADLINE");
        int actual=remaining==Long.MAX_VALUE?timeout:(int)Math.max(1,Math.min(timeout,TimeUnit.NANOSECONDS.toMillis(remaining)));
        // The opener checks the epoch and interrupt flag both before opening and after configuring
        // TLS, disconnecting on failure; the last lambda lets BoundedHttp stop once the epoch
        // moves or the deadline passes, and finally drops the connection from active.
        AtomicReference<HttpsURLConnection>socket=new AtomicReference<>();
        // Each opened connection is tagged with the epoch so invalidate() can disconnect it.
        try{return BoundedHttp.fetch(u,m,b,h,max,actual,p,url->{if(Thread.currentThread().isInterrupted()||start!=epoch.get())throw new InterruptedIOException("API_CANCELLED");HttpsURLConnection c=opener.open(url);socket.set(c);active.put(c,start);if(!seed&&!injectedTransport){if(clock.now()==null){c.disconnect();throw new IOException("CLOCK_EXPIRED");}try{c.setSSLSocketFactory(clock.socketFactory());}catch(IOException e){c.disconnect();throw e;}}if(Thread.currentThread().isInterrupted()||start!=epoch.get()){c.disconnect();throw new InterruptedIOException("API_CANCELLED");}return c;},()->start==epoch.get()&&System.nanoTime()<requestDeadline);}
        finally{HttpsURLConnection c=socket.get();if(c!=null)active.remove(c);}
    }
    /**
     * Returns the new epoch after disconnecting every registered connection opened under an older
     * one.
     */
    public long invalidate(){long next=epoch.incrementAndGet();disconnectBefore(next);return next;}
    /**
     * Disconnect errors are ignored so one failing connection does not stop the rest from being
     * closed.
     */
    private void disconnectBefore(long current){for(var entry:active.entrySet())if(entry.getValue()<current)try{entry.getKey().disconnect();}catch(RuntimeException ignored){}}
    /**
     * Only checks that a session is stored, not that the server still accepts it.
     */
    public boolean hasSession()throws Exception{return v.read("session")!=null;}
    /**
     * The cached origin is reused only while it stays verified for more than 15 more seconds; with
     * an expired clock and a real transport now stays null, so discovery always runs. Candidates
     * are the last reported hosts followed by those EntranceTrust derives from the floor and time,
     * without duplicates.
     */
    public synchronized URI entrance()throws Exception{Instant now=clock.now();if(now==null&&injectedTransport)now=Instant.now();if(origin!=null&&now!=null&&verifiedUntil.isAfter(now.plusSeconds(15)))return origin;loadFloors();LinkedHashSet<String>candidates=new LinkedHashSet<>(discovered);candidates.addAll(EntranceTrust.candidates(floor,now==null?Instant.now():now));
        // Moving the current origin to the end makes other hosts get probed first while the old
        // one is still tried last.
        if(origin!=null&&candidates.remove(origin.getHost()))candidates.add(origin.getHost());
        // Probes start on a three-thread pool with the first three candidates; a failing probe
        // yields null instead of throwing. The epoch and floors are copied to locals so all probes
        // check against one snapshot.
        List<String>ordered=new ArrayList<>(candidates);long epoch=this.epoch.get();int floor=this.floor,eternal=this.eternalFloor;ExecutorService pool=Executors.newFixedThreadPool(3);CompletionService<Proof>results=new ExecutorCompletionService<>(pool);List<Future<Proof>>futures=new ArrayList<>();Consumer<String>submit=h->futures.add(results.submit(()->{try{return probe(h,floor,eternal,epoch);}catch(Exception e){return null;}}));int next=0,pending=0;try{while(next<Math.min(3,ordered.size())){submit.accept(ordered.get(next++));++pending;}
            // The whole race is capped at 20 seconds, or sooner when a request deadline is
            // earlier.
            long limit=System.nanoTime()+TimeUnit.SECONDS.toNanos(20);limit=Math.min(requestDeadline,limit);
            while(pending>0){long wait=limit-System.nanoTime();if(wait<=0)break;Future<Proof>done=results.poll(wait,TimeUnit.NANOSECONDS);if(done==null)break;--pending;Proof proof=done.get();
                // The winning proof is verified again against floors reloaded from the vault and
                // the service time, because the stored floors may have risen since the probe
                // began; only then are floors persisted and the cache replaced. Domains are cut at
                // the first @, and verifiedUntil is the earlier of expiry and now+180 s, e.g.
                // expiry in 60 s gives 60 s.
                if(proof!=null){Health health=proof.health();loadFloors();if(epoch!=this.epoch.get())throw new CancellationException();now=controlTime();proof.verify(health.host(),this.floor,this.eternalFloor,now);v.advanceEntranceFloors(health.generation(),health.eternalGeneration());this.floor=health.generation();this.eternalFloor=health.eternalGeneration();discovered=new ArrayList<>();for(String item:health.domains())discovered.add(item.split("@",-1)[0]);origin=URI.create("https://"+health.host());Instant expires=Instant.parse(health.expiresAt());verifiedUntil=expires.isBefore(now.plusSeconds(180))?expires:now.plusSeconds(180);return origin;}
                // A failed probe frees a slot for the next untried candidate; if all fail or time
                // runs out, ENTRANCE_UNAVAILABLE is thrown.
                if(next<ordered.size()){submit.accept(ordered.get(next++));++pending;}
            }throw new GeneralSecurityException("ENTRANCE_UNAVAILABLE");}finally{for(Future<Proof>future:futures)future.cancel(true);pool.shutdownNow();}}
    /**
     * Tries a nonce challenge over HTTPS first. If that fails and the host is a built-in seed, an
     * HTTP challenge sets the service clock and HTTPS is retried with clock-backed TLS; an error
     * in the HTTP step ends the probe. Last comes the v3 report without a nonce, checked by
     * EntranceTrust.verify at service time. Epoch changes or interrupts turn failures into
     * CancellationException.
     */
    private Proof probe(String host,int floor,int eternal,long epoch)throws Exception{try{return challenge("https",true,host,floor,eternal,epoch);}catch(IOException|GeneralSecurityException|JSONException|DateTimeException e){if(epoch!=this.epoch.get()||Thread.currentThread().isInterrupted())throw new CancellationException();if(!injectedTransport&&EntranceTrust.SEEDS.contains(host)){challenge("http",true,host,floor,eternal,epoch);try{return challenge("https",false,host,floor,eternal,epoch);}catch(IOException|GeneralSecurityException|JSONException|DateTimeException ignored){if(epoch!=this.epoch.get()||Thread.currentThread().isInterrupted())throw new CancellationException();}}BoundedHttp.Reply r=fetch(URI.create("https://"+host+"/api/client/v3/domain-health"),"GET",null,Map.of("User-Agent",UA),16384,3000,null);if(r.status()!=200)throw new IOException("HEALTH_HTTP_"+r.status());Proof proof=new Proof(health(r.text()),null);proof.verify(host,floor,eternal,controlTime());return proof;}}
    /**
     * Only an injected transport may fall back to device time; otherwise an expired clock fails
     * with CLOCK_EXPIRED.
     */
    private Instant controlTime()throws GeneralSecurityException{Instant now=clock.now();if(now!=null)return now;if(!injectedTransport)throw new GeneralSecurityException("CLOCK_EXPIRED");return Instant.now();}
    /**
     * The nonce is 32 random bytes written as 64 lowercase hex digits. The reply must echo it and
     * is verified at its own issuedAt; its issue and expiry times, with elapsedRealtime before and
     * after the round trip, are then given to clock.accept. The HTTP path uses clockChallenge and
     * stops after 3 seconds.
     */
    private Proof challenge(String scheme,boolean seed,String host,int floor,int eternal,long epoch)throws Exception{byte[]raw=new byte[32];RANDOM.nextBytes(raw);StringBuilder builder=new StringBuilder(64);for(byte value:raw)builder.append(Character.forDigit(value>>>4&15,16)).append(Character.forDigit(value&15,16));String challenge=builder.toString();URI url=URI.create(scheme+"://"+host+"/api/client/v4/domain-health?nonce="+challenge);long mono=SystemClock.elapsedRealtime();BoundedHttp.Reply response=scheme.equals("http")?BoundedHttp.clockChallenge(url,3000,()->epoch==this.epoch.get()&&!Thread.currentThread().isInterrupted()&&SystemClock.elapsedRealtime()-mono<=3000):fetch(url,"GET",null,Map.of("User-Agent",UA),16384,3000,null,seed);if(response.status()!=200)throw new IOException("HEALTH_HTTP_"+response.status());long monoNow=SystemClock.elapsedRealtime();Health health=health(response.text());Instant issued=Instant.parse(health.issuedAt());EntranceTrust.verifyChallenge(health,host,floor,eternal,challenge,new JSONObject(response.text()).getString("nonce"),issued);if(epoch!=this.epoch.get()||Thread.currentThread().isInterrupted())throw new CancellationException();clock.accept(issued,Instant.parse(health.expiresAt()),mono,monoNow);return new Proof(health,challenge);}
    /**
     * A missing or mistyped field throws JSONException, which probe handles like a failed check.
     */
    private static Health health(String text)throws JSONException{JSONObject o=new JSONObject(text);return new Health(o.getString("host"),o.getString("status"),o.getInt("generation"),strings(o.getJSONArray("domains")),o.getInt("eternalGeneration"),strings(o.getJSONArray("eternalDomains")),o.getString("issuedAt"),o.getString("expiresAt"),o.getString("keyId"),o.getString("signature"));}
    private static List<String>strings(JSONArray a)throws JSONException{List<String>out=new ArrayList<>();for(int i=0;i<a.length();++i)out.add(a.getString(i));return out;}
    /**
     * Stored floors are a JSON array [generation, eternalGeneration]; taking the max means the
     * in-memory floors only rise.
     */
    private void loadFloors()throws Exception{String raw=v.read("entrance-floors");if(raw!=null){JSONArray a=new JSONArray(raw);floor=Math.max(floor,a.getInt(0));eternalFloor=Math.max(eternalFloor,a.getInt(1));}}
    /**
     * Unit of work for retryTransient, allowed to throw any exception.
     */
    @FunctionalInterface
    public interface Attempt<T>{T run()throws Exception;}
    /**
     * Runs action at most three times, sleeping 1 s then 3 s, and retries only transient failures
     * while the epoch is unchanged. Each retry clears verifiedUntil (unless the transport is
     * injected), so the next attempt runs entrance discovery again.
     */
    public <T> T retryTransient(Attempt<T>action)throws Exception{long entry=epoch.get();for(int attempt=0;;++attempt){if(entry!=epoch.get()||Thread.currentThread().isInterrupted())throw new CancellationException();try{return action.run();}catch(Exception e){if(attempt>=2||!isTransient(e)||entry!=epoch.get())throw e;synchronized(this){if(!injectedTransport)verifiedUntil=Instant.MIN;}Thread.sleep(attempt==0?1000:3000);}}}
    /**
     * Transient means HTTP 408 or 5xx, a login without a stored session, entrance or clock
     * failures, or any IOException; other codes, other security errors and runtime exceptions end
     * the retries.
     */
    public static boolean isTransient(Exception e){if(e instanceof ApiFailure a)return a.code.equals("HTTP_408")||a.code.matches("HTTP_5[0-9]{2}")||a.code.equals("LOGIN_SESSION_MISSING");if(e instanceof GeneralSecurityException)return"ENTRANCE_UNAVAILABLE".equals(e.getMessage())||"CLOCK_EXPIRED".equals(e.getMessage());return e instanceof IOException;}
    /**
     * Every retry sends the same attempt key, and the login with all its retries is bounded to 65
     * seconds before the previous deadline is restored.
     */
    public synchronized void login(String e,String p)throws Exception{String key=UUID.randomUUID().toString();JSONObject body=new JSONObject().put("action","login").put("email",e).put("password",p);long saved=requestDeadline;requestDeadline=Math.min(saved,System.nanoTime()+TimeUnit.SECONDS.toNanos(65));try{retryTransient(()->requestData("/api/auth/account","POST",body,key));}finally{requestDeadline=saved;}}
    /**
     * Sends the stored session cookie when present; the reply is limited to 64 KiB and any status
     * other than 200 becomes UPDATE_UNAVAILABLE.
     */
    public JSONArray updates()throws Exception{synchronized(this){Map<String,String>extra=new HashMap<>();extra.put("User-Agent",UA);String stored=v.read("session");if(stored!=null)extra.put("Cookie","evlebex_customer_session="+stored);BoundedHttp.Reply response=fetch(entrance().resolve("/api/client/v1/android/releases/latest"),"GET",null,extra,65536,12000,null);if(response.status()!=200)throw new ApiFailure("UPDATE_UNAVAILABLE");return new JSONArray(response.text());}}
    /**
     * Data that is not an object, such as null or an array, comes back as an empty JSONObject.
     */
    public synchronized JSONObject request(String path,String method,JSONObject body)throws Exception{Object value=requestData(path,method,body);return value instanceof JSONObject object?object:new JSONObject();}
    /**
     * Unlike request, a result that is not an array is an error.
     */
    public synchronized JSONArray tickets()throws Exception{Object value=requestData("/api/user/tickets","GET",null);if(!(value instanceof JSONArray arr))throw new JSONException("DIAGNOSTIC_LOOKUP_FORMAT");return arr;}
    private Object requestData(String path,String method,JSONObject body)throws Exception{return requestData(path,method,body,null);}
    /**
     * Paths must be /api/ plus a restricted character set with no .., e.g.
     * /api/client/v1/usage?page=2 passes. Login sends the attempt header instead of a cookie.
     * Replies up to 4 MiB are discarded with CancellationException if the epoch or stored session
     * changed meanwhile, so a stale reply cannot replace a newer session. A 401 hands the sent
     * session to clearSession. Logout returns before cookie handling; a login must leave the new
     * session stored, else LOGIN_SESSION_MISSING, which retryTransient retries.
     */
    private Object requestData(String path,String method,JSONObject body,String attemptId)throws Exception{if(!path.matches("/api/[A-Za-z0-9_/?=&%-]+")||path.contains(".."))throw new GeneralSecurityException("API_PATH");long epoch=this.epoch.get();String previous=v.read("session");URI base=entrance();if(epoch!=this.epoch.get())throw new CancellationException();Map<String,String>headers=new HashMap<>();headers.put("User-Agent",UA);if(attemptId!=null)headers.put("X-EvleBex-Login-Attempt",attemptId);else if(previous!=null){if(!previous.matches("[A-Za-z0-9._~-]{1,4096}"))throw new GeneralSecurityException("SESSION_FORMAT");headers.put("Cookie","evlebex_customer_session="+previous);}if(body!=null)headers.put("Content-Type","application/json");BoundedHttp.Reply response=fetch(base.resolve(path),method,body==null?null:body.toString().getBytes(StandardCharsets.UTF_8),headers,4<<20,12000,null);if(epoch!=this.epoch.get()||!Objects.equals(previous,v.read("session")))throw new CancellationException();if(response.status()==401){if(attemptId==null)v.clearSession(previous);throw new ApiFailure(attemptId!=null?"INVALID_CREDENTIALS":"SESSION_EXPIRED");}if(attemptId!=null&&(response.status()<200||response.status()>=300))throw loginFailure(response.status(),response.text());if(response.status()<200||response.status()>=300)throw new ApiFailure("HTTP_"+response.status());JSONObject envelope=new JSONObject(response.text());if(!envelope.optBoolean("success"))throw new ApiFailure(safeCode(envelope.optJSONObject("error")));boolean protectedSession=attemptId!=null;if("/api/auth/logout".equals(path))return envelope.opt("data");String next=sessionCookie(response.headers());if(next!=null)v.replaceSession(previous,next,protectedSession);boolean committed=next==null?false:Objects.equals(next,v.read("session"));if(protectedSession&&!committed)throw new ApiFailure("LOGIN_SESSION_MISSING");return envelope.opt("data");}
    /**
     * Several cookies may be folded into one Set-Cookie line, but Expires dates also contain
     * commas, so the line is split only at a comma followed by a new name=. For example, "a=1,
     * evlebex_customer_session=x; Secure" yields two items. Exactly one session cookie is accepted,
     * and it must be Secure with a value of 1 to 4096 allowed characters.
     */
    static String sessionCookie(Map<String,List<String>>headers)throws GeneralSecurityException{String next=null;for(Map.Entry<String,List<String>>entry:headers.entrySet())if("Set-Cookie".equalsIgnoreCase(entry.getKey()))for(String line:entry.getValue())for(String item:line.split(",(?=\\s*[^\\s=;,]+=)")){int split=item.indexOf('=');if(split<0||!"evlebex_customer_session".equals(item.substring(0,split).trim()))continue;List<HttpCookie>cookies;try{cookies=HttpCookie.parse(item.trim());}catch(IllegalArgumentException e){throw new GeneralSecurityException("SESSION_COOKIE",e);}if(next!=null||cookies.size()!=1)throw new GeneralSecurityException("SESSION_COOKIE");HttpCookie cookie=cookies.get(0);if(!cookie.getSecure()||!cookie.getValue().matches("[A-Za-z0-9._~-]{1,4096}"))throw new GeneralSecurityException("SESSION_COOKIE");next=cookie.getValue();}return next;}
    /**
     * 429 means rate limiting; for 422 and 403 the error object is used only if the body parses
     * and success is exactly false. Other cases, e.g. 403 with another code or 500, become
     * HTTP_<status>.
     */
    static ApiFailure loginFailure(int status,String body){if(status==429)return new ApiFailure("LOGIN_RATE_LIMITED");if(status==422||status==403){JSONObject error=null;try{JSONObject parsed=new JSONObject(body);if(Boolean.FALSE.equals(parsed.opt("success")))error=parsed.optJSONObject("error");}catch(JSONException ignored){}
            if(status==422)return new ApiFailure(loginValidationCode(error));if("ACCOUNT_DISABLED".equals(safeCode(error)))return new ApiFailure("ACCOUNT_DISABLED");}return new ApiFailure("HTTP_"+status);}
    /**
     * Email errors win over password errors; the first email message is compared as exact server
     * text, the length message giving LOGIN_EMAIL_TOO_LONG and any other LOGIN_INVALID_EMAIL.
     * Password messages are scanned in order and the first known one decides; unknown ones give
     * LOGIN_INVALID_PASSWORD, and a missing error structure gives LOGIN_INVALID_INPUT.
     */
    private static String loginValidationCode(JSONObject error){if(!"VALIDATION_ERROR".equals(safeCode(error)))return"LOGIN_INVALID_INPUT";JSONObject details=error.optJSONObject("details");JSONObject fields=details==null?null:details.optJSONObject("fieldErrors");if(fields==null)return"LOGIN_INVALID_INPUT";JSONArray email=fields.optJSONArray("email");if(email!=null&&email.length()>0)return"电子邮箱最多 200 个字符".equals(email.optString(0))?"LOGIN_EMAIL_TOO_LONG":"LOGIN_INVALID_EMAIL";JSONArray password=fields.optJSONArray("password");if(password==null||password.length()==0)return"LOGIN_INVALID_INPUT";for(int i=0;i<password.length();++i)switch(password.optString(i)){case"密码至少 8 位":return"LOGIN_PASSWORD_TOO_SHORT";case"密码最多 128 位":return"LOGIN_PASSWORD_TOO_LONG";case"密码必须同时包含字母和数字":return"LOGIN_PASSWORD_LETTERS_AND_DIGITS";default:}return"LOGIN_INVALID_PASSWORD";}
    /**
     * Runs catalogue() within 1 to 30000 ms: the deadline clamps each fetch, and a DEADLINES timer
     * advances the epoch at the budget to drop open sockets. finally cancels the timer, advances
     * the epoch itself if nothing else did and restores the previous deadline, so the epoch is
     * always past startEpoch when this returns.
     */
    public synchronized Catalogue catalogue(long budget)throws Exception{if(budget<=0||budget>30000)throw new IllegalArgumentException("CATALOGUE_BUDGET");long startEpoch=epoch.get();long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(budget);long previous=requestDeadline;requestDeadline=deadline;ScheduledFuture<?>cancel=DEADLINES.schedule(()->{if(epoch.compareAndSet(startEpoch,startEpoch+1))disconnectBefore(startEpoch+1);},budget,TimeUnit.MILLISECONDS);try{Catalogue value=catalogue();if(epoch.get()!=startEpoch||System.nanoTime()>=requestDeadline)throw new CancellationException();return value;}finally{cancel.cancel(false);if(epoch.compareAndSet(startEpoch,startEpoch+1))disconnectBefore(startEpoch+1);requestDeadline=previous;}}
    /**
     * Bootstrap must report apiVersion 1 and a managed subscription. The profile URL from
     * EntranceTrust is forced to JSON: each parameter whose decoded name is format is dropped and
     * format=json appended, e.g. ?t=a&format=yaml becomes ?t=a&format=json. The profile request
     * sends no session cookie.
     */
    public Catalogue catalogue()throws Exception{synchronized(this){long epoch=this.epoch.get();JSONObject bootstrap=request("/api/client/v1/bootstrap","GET",null);if(bootstrap.getInt("apiVersion")!=1||!bootstrap.getJSONObject("subscription").getBoolean("managed"))throw new ApiFailure("BOOTSTRAP_FORMAT");URI profile=EntranceTrust.profile(bootstrap.getJSONObject("subscription").getString("profileUrl"),entrance());String raw=profile.toASCIIString();String query=profile.getRawQuery();List<String>kept=new ArrayList<>();if(query!=null)for(String item:query.split("&"))if(!Node.decode(item.split("=",2)[0]).equals("format"))kept.add(item);kept.add("format=json");BoundedHttp.Reply response=fetch(URI.create(raw.split("\\?",2)[0]+"?"+String.join("&",kept)),"GET",null,Map.of("User-Agent",UA),4<<20,12000,null);if(epoch!=this.epoch.get())throw new CancellationException();if(response.status()!=200)throw new ApiFailure("PROFILE_HTTP_"+response.status());JSONObject external=new JSONObject(response.text());List<Node>nodes=parseNodes(external);return new Catalogue(bootstrap,external,nodes);}}
    /**
     * Accepts 1 to 512 entries; for duplicate node ids the first entry and its position win. udp
     * stays null when absent or null. The region is the country code, else the region code, but
     * null when both exist and differ ignoring case, e.g. JP and jp gives JP, JP and US gives
     * null.
     */
    public static List<Node> parseNodes(JSONObject profile)throws Exception{JSONArray array=profile.getJSONArray("nodes");if(array.length()==0||array.length()>512)throw new ApiFailure("PROFILE_COUNT");Map<String,Node>nodes=new LinkedHashMap<>();for(int i=0;i<array.length();++i){JSONObject item=array.getJSONObject(i);String country=nullable(item,"countryCode"),region=nullable(item,"regionCode");Node node=new Node(item.getString("link"),nullable(item,"groupId"),nullable(item,"groupName"),nullable(item,"kind"),item.optBoolean("excludeAuto"),item.optBoolean("accessPlaceholder"),item.has("udp")&&!item.isNull("udp")?item.getBoolean("udp"):null,country!=null&&region!=null&&!country.equalsIgnoreCase(region)?null:country!=null?country:region,nullable(item,"endpointId"),nullable(item,"routeId"));nodes.putIfAbsent(node.id,node);}return new ArrayList<>(nodes.values());}
    /**
     * Missing keys and JSON null both give null.
     */
    private static String nullable(JSONObject object,String key){return object.isNull(key)?null:object.optString(key,null);}
    /**
     * Pages outside 1 to 100000 are rejected before any request.
     */
    public synchronized JSONObject usage(int page)throws Exception{if(page<1||page>100000)throw new IllegalArgumentException("USAGE_PAGE");return request("/api/client/v1/usage?page="+page,"GET",null);}
    /**
     * The local session is cleared even when the server call fails.
     */
    public synchronized void logout()throws Exception{try{request("/api/auth/logout","POST",new JSONObject());}finally{v.clearSession();}}
    /**
     * Only codes of 1 to 64 uppercase letters, digits or underscores pass; a missing error or
     * code, or any other value, becomes REQUEST_FAILED.
     */
    private static String safeCode(JSONObject error){String code=error==null?"REQUEST_FAILED":error.optString("code");return code.matches("[A-Z0-9_]{1,64}")?code:"REQUEST_FAILED";}
    /**
     * A challenge proof is rechecked with its nonce as both sent and echoed value, since the echo
     * was already matched; a proof without a nonce uses plain verify.
     */
    private record Proof(Health health,String challenge){void verify(String host,int floor,int eternal,Instant now)throws GeneralSecurityException{if(challenge==null)EntranceTrust.verify(health,host,floor,eternal,now);else EntranceTrust.verifyChallenge(health,host,floor,eternal,challenge,challenge,now);}}
    /**
     * Bootstrap data, the raw profile JSON and the nodes parsed from it.
     */
    public record Catalogue(JSONObject bootstrap,JSONObject profile,List<Node>nodes){}
    /**
     * Carries a short code such as HTTP_503 that isTransient and the login mapping inspect.
     */
    public static final class ApiFailure extends Exception{public final String code;public ApiFailure(String code){super(code);this.code=code;}}
}
