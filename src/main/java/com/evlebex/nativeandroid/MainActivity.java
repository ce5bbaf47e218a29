/*
 * Builds the app's whole single-activity interface in code, and rebuilds it whenever the shared
 * GuardStore reports a change. A tab index and a page string choose which builder fills the
 * scrolling body. render() recreates the frame, back header, notice banner, body and bottom bar
 * each time, and keeps scroll offsets per page. Store callbacks arrive through
 * GuardStore.Listener; where a full rebuild would lose typed text or focus, the login form,
 * security forms and route list are refreshed in place instead. Requests started from a page
 * deliver their replies only while that page is still shown.
 */
package com.evlebex.nativeandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.evlebex.nativeandroid.data.Usage;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.nativeandroid.domain.DiagnosticReceipt;
import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.nativeandroid.domain.PackageAllowance;
import com.evlebex.nativeandroid.domain.TrafficFormat;
import com.evlebex.nativeandroid.ui.GuardConnectionButton;
import com.evlebex.nativeandroid.ui.GuardViews;
import com.evlebex.nativeandroid.update.UpdateCoordinator;
import com.evlebex.nativeandroid.usage.ProcessUsageStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * tab and page together name the screen shown. collapsed and expandedUsage hold folded route
 * groups and expanded usage cards. cooldown maps a code-send action to the elapsed-realtime moment
 * sending is allowed again, and cooldownTick re-posts itself every second to refresh that
 * countdown. onCreate restores tab, page and scroll offsets from saved state, or else uses the
 * persisted selected tab. A restored password or email page becomes security, because the step and
 * retained code are not saved. The store is attached before the first render, and the account is
 * restored only outside preview.
 */
public class MainActivity extends Activity implements GuardStore.Listener { private GuardViews ui; protected GuardStore store; protected boolean preview; private int tab; private String page = "root"; private String search = ""; private String currentNotice = ""; private LinearLayout root, body, bar; private final Set<String> collapsed = new HashSet<>(); private final Set<String> expandedUsage = new HashSet<>(); private final Handler main = new Handler(Looper.getMainLooper()); private TextView loginButton; private LinearLayout routesList, loginRecovery; private TextView routesSpeed, routesUpdate; private ConnectionPolicy.Phase noticePhase; private long noticeUntil; private EditText loginEmail, loginPassword; private String pendingSecurityForm = ""; private int securityStep = 1; private String sentEmail = ""; private long emailConfirmationUntil; private final Map<String,Long> cooldown = new HashMap<>(); private TextView codeSendButton; private String codeSendAction; private final List<EditText> sensitiveFields = new ArrayList<>(); private final Runnable cooldownTick = new Runnable(){ public void run(){ updateCooldown(); main.postDelayed(this, 1000); } }; private final Runnable hideNotice = () -> { if(SystemClock.elapsedRealtime()>=noticeUntil) clearNotice(); }; private boolean hadAccount; private boolean onlyFavorites; private JSONObject notificationList, notificationDetail; private boolean notificationLoading; private int notificationPage=1; private ScrollView currentScroll; private TextView statusNotice; private String renderedKey; private int processUsagePeriod,processUsageOffset; private final Map<String,Integer> scrollPositions = new HashMap<>(); private final Map<Integer,String> tabPages = new HashMap<>(); protected GuardStore createStore() { return ((GuardApplication)getApplication()).store(); } @Override public void onCreate(Bundle saved){super.onCreate(saved);ui=new GuardViews(this);store=createStore();if(saved!=null){tab=saved.getInt("tab");page=saved.getString("page","root");Bundle positions=saved.getBundle("scroll-positions");if(positions!=null)for(String key:positions.keySet())scrollPositions.put(key,positions.getInt(key));}else tab=store.preferences.getInt("selected-tab",0);if(page.equals("password")||page.equals("email"))page="security";if(Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::handleBack);store.attach(this);render();if(!preview)store.restore();main.post(cooldownTick);}
 /**
  * Does nothing in preview. The update check here passes false, whereas the explicit check entry
  * in settings passes true, and it runs only once an account bootstrap exists.
  */
 @Override protected void onResume(){ super.onResume(); if(store!=null&&!preview){updates().attach(this);store.syncIfDue();if(store.bootstrap!=null)updates().check(false);} }
 /**
  * The coordinator belongs to the application object, so it outlives this activity; onResume and
  * onPause attach and detach it.
  */
 private UpdateCoordinator updates(){ return ((GuardApplication)getApplication()).updates(); }
 /**
  * Mirrors the attach in onResume. Preview never attached, so it never detaches.
  */
 @Override protected void onPause(){ if(!preview)updates().detach(this); super.onPause(); }
 /**
  * Removes every pending main-handler callback, including the self-reposting cooldown tick, the
  * notice hider and process-usage polling. It then blanks the password, code fields and retained
  * code before detaching from the store.
  */
 @Override protected void onDestroy(){ main.removeCallbacksAndMessages(null); if(loginPassword!=null)loginPassword.setText(""); clearSensitive(); retainedCode=""; store.detach(this); super.onDestroy(); }
 /**
  * The live offset of the current page is captured first, because scrollPositions is otherwise
  * only updated at the next render. All remembered offsets go into a nested bundle that onCreate
  * reads back.
  */
 @Override protected void onSaveInstanceState(Bundle out){ if(currentScroll!=null&&renderedKey!=null)scrollPositions.put(renderedKey,currentScroll.getScrollY()); Bundle positions=new Bundle(); scrollPositions.forEach(positions::putInt); out.putBundle("scroll-positions",positions); out.putInt("tab",tab); out.putString("page",page); super.onSaveInstanceState(out); }

 /**
  * The order matters. First it clears transient state: the pending security form once the store is
  * idle, a phase-bound notice whose phase has moved on, and a typed password once login is
  * underway or done. Losing the bootstrap after having had one counts as sign-out and resets
  * navigation, notifications, scroll memory and sensitive fields. Then it avoids full rebuilds
  * that would wipe input or focus: the visible login form, the password and email forms (only
  * enablement and countdown change), the self-polling process-usage page, and the route list,
  * which is rebuilt in place.
  */
 @Override public void changed(){ if(!store.busy)pendingSecurityForm=""; if(noticePhase!=null&&store.engine.phase()!=noticePhase)clearNotice(); if(loginPassword!=null&&loginPassword.length()>0&&(store.accountCataloguePending||store.bootstrap!=null))loginPassword.setText(""); if(!preview&&store.bootstrap!=null&&hasWindowFocus())updates().check(false); if(!store.busy)notificationLoading=false; if(store.bootstrap==null&&hadAccount){page="root";tab=0;notificationList=null;notificationDetail=null;usageAttempted=false;scrollPositions.clear();tabPages.clear();renderedKey=null;currentScroll=null;clearSensitive();} if(loginVisible&&store.bootstrap==null&&!store.restoring){updateLoginRecovery();updateLogin();return;} if(page.equals("password")||page.equals("email")){setFormEnabled(body,!store.busy,!page.equals(pendingSecurityForm));updateCooldown();return;} if(page.equals("process-usage")&&store.bootstrap!=null)return; if(page.equals("root")&&tab==1&&routesList!=null&&store.bootstrap!=null){renderRoutes(routesList);routesSpeed.setEnabled(!store.measuringAll&&store.probing.isEmpty());routesUpdate.setEnabled(!store.busy);return;} render(); }
 /**
  * Notices last five seconds on the elapsed-realtime clock. Passing a phase ties the notice to
  * that connection phase, so changed() removes it once the phase changes; plain notices pass null.
  * currentNotice and noticeUntil are stored even when no banner exists yet, so render() can show
  * an unexpired notice on the new banner. hideNotice rechecks the deadline because a newer notice
  * may have extended it.
  */
 @Override public void notice(String text){ showNotice(text,null); } @Override public void connectionRulesProgress(String text){ showNotice(text,ConnectionPolicy.Phase.PREPARING); } @Override public void vpnPermissionDeniedNotice(String text){ showNotice(text,ConnectionPolicy.Phase.FAILED); } private void showNotice(String text,ConnectionPolicy.Phase phase){ noticePhase=phase; currentNotice=text;noticeUntil=SystemClock.elapsedRealtime()+5000; if(statusNotice==null)return; statusNotice.setText(text); statusNotice.setVisibility(View.VISIBLE); statusNotice.announceForAccessibility(text); main.removeCallbacks(hideNotice); main.postDelayed(hideNotice,5000); } private void clearNotice(){ main.removeCallbacks(hideNotice); noticePhase=null; currentNotice=""; if(statusNotice!=null)statusNotice.setVisibility(View.GONE); }
 /**
  * Skipped while the activity is finishing or destroyed. When the message contains the system VPN
  * settings phrase, the dialog gets an extra button that opens the system VPN settings screen.
  */
 @Override public void error(String text){ if(isFinishing()||isDestroyed())return; AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle("老狗").setMessage(text).setPositiveButton("知道了",null); if(text.contains("系统 VPN 设置"))builder.setNeutralButton("系统 VPN 设置",(d,w)->startActivity(new Intent(Settings.ACTION_VPN_SETTINGS))); builder.show(); }
 /**
  * On Android 13 and newer, the notification permission is requested at most once. A preference
  * flag remembers this and is written before the request. The VPN consent flow then continues from
  * onRequestPermissionsResult, whatever the answer.
  */
 @Override public void requestVpnPermission(){ if(!networkAction())return; if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED&&!store.preferences.getBoolean("notification-permission-requested",false)){store.preferences.edit().putBoolean("notification-permission-requested",true).apply();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},548);return;} prepareSystemVpn(); }
 /**
  * VpnService.prepare returns null when this app already holds VPN consent, so the VPN starts at
  * once. Otherwise the returned consent dialog is launched and its outcome arrives in
  * onActivityResult under the same request code.
  */
 private void prepareSystemVpn(){if(!networkAction())return;Intent intent=VpnService.prepare(this);if(intent==null)store.startVpn();else startActivityForResult(intent,547);}
 /**
  * Any answer to the notification request, granted or not, continues to VPN consent.
  */
 @Override public void onRequestPermissionsResult(int request,String[] p,int[] r){super.onRequestPermissionsResult(request,p,r);if(request==548)prepareSystemVpn();}
 /**
  * Only the VPN consent result is handled. RESULT_OK starts the VPN; any other result, such as
  * cancelling, is reported to the store as a denial.
  */
 @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==547&&result==Activity.RESULT_OK)store.startVpn(); else if(request==547) store.vpnPermissionDenied(); }
 /**
  * Gate for anything that would touch the account or VPN. In preview it posts an explanatory
  * notice and returns false, so callers abort.
  */
 private boolean networkAction(){ if(preview){notice("界面预览，不执行账户或 VPN 操作。");return false;} return true; }
 /**
  * Hides the keyboard even in preview, then runs the operation only when networkAction allows it.
  */
 private void action(Runnable run){hideKeyboard();if(networkAction())run.run();}
 /**
  * Records the page at call time, and delivers the response only if the activity is still attached
  * to the store, still on that page and not finishing; navigating away drops the reply silently. A
  * request started from the password or email form while idle stores that form in
  * pendingSecurityForm, which changed() uses to lock its text fields until the store is idle
  * again.
  */
 private void request(String path,String method,JSONObject body,Consumer<JSONObject> done){ String key=page; if(!store.busy&&(page.equals("password")||page.equals("email")))pendingSecurityForm=page; store.request(path,method,body,response->{ if(store.attached(this)&&page.equals(key)&&!isFinishing()&&!isDestroyed())done.accept(response); }); }
 /**
  * Applies one flag to both buttons and text fields.
  */
 private void setFormEnabled(View view,boolean enabled){setFormEnabled(view,enabled,enabled);}
 /**
  * Walks the view tree recursively. EditTexts take the editable flag, other clickable views take
  * the buttons flag, and non-clickable containers keep their own state but are still descended
  * into. For example, setFormEnabled(body,false,true) would disable every button while leaving the
  * fields editable.
  */
 private void setFormEnabled(View view,boolean buttons,boolean editable){ if(view instanceof EditText)view.setEnabled(editable); else if(view.isClickable())view.setEnabled(buttons); if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)setFormEnabled(group.getChildAt(i),buttons,editable);} }
 /**
  * Blanks every registered code or password field and forgets them. It also drops the code-send
  * button, so updateCooldown stops updating a view that is about to be replaced.
  */
 private void clearSensitive(){ for(EditText field:sensitiveFields)field.setText(""); sensitiveFields.clear(); codeSendButton=null; }
 /**
  * Also clears focus, so the field does not bring the keyboard back. Does nothing when no view has
  * focus.
  */
 private void hideKeyboard(){ View focus=getCurrentFocus(); if(focus!=null){ ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(),0); focus.clearFocus(); } }
 /**
  * A touch that goes down outside the focused text field's visible bounds dismisses the keyboard.
  * The event is always passed on, so the touched view still receives it.
  */
 @Override public boolean dispatchTouchEvent(MotionEvent event){ if(event.getAction()==MotionEvent.ACTION_DOWN){ View focus=getCurrentFocus(); if(focus instanceof EditText){ Rect rect=new Rect(); focus.getGlobalVisibleRect(rect); if(!rect.contains((int)event.getRawX(),(int)event.getRawY()))hideKeyboard(); } } return super.dispatchTouchEvent(event); }
 /**
  * Moves to a sub-page within the current tab. retainedCode is cleared for every destination
  * except the password page itself.
  */
 private void open(String name){hideKeyboard();clearSensitive();if(!name.equals("password"))retainedCode="";page=name;render();}
 /**
  * Fixed back hierarchy: the security forms return to security, a notification to the list, rules,
  * refresh and preferences to settings, and licenses to about. Every other page goes to the tab
  * root.
  */
 private String parentPage(){return switch(page){case "email","password"->"security";case "notification"->"notifications";case "rules","refresh","preferences"->"settings";case "licenses"->"about";default->"root";};}
 /**
  * Older back handling uses the same path as the callback registered in onCreate on API 33 and
  * newer.
  */
 @Override public void onBackPressed(){handleBack();}
 /**
  * Back unwinds in three levels: a sub-page goes to its parent, another tab's root goes to the
  * connection tab, and only the connection tab root finishes the activity.
  */
 private void handleBack(){if(!page.equals("root")){open(parentPage());return;}if(tab!=0){selectTab(0);return;}finish();}
 /**
  * Remembers the page left on the outgoing tab and restores the page last seen on the target tab.
  * A password or email form is stored as security, since its step state is dropped. Tapping the
  * tab already selected returns it to its root. Example: at notifications on tab 3, tapping tab 0
  * stores 3→notifications; tapping tab 3 reopens notifications, and tapping it once more shows its
  * root. The choice is persisted for cold starts.
  */
 private void selectTab(int selected){hideKeyboard();clearSensitive();retainedCode="";tabPages.put(tab,page.equals("password")||page.equals("email")?"security":page);page=selected==tab?"root":tabPages.getOrDefault(selected,"root");tab=selected;store.preferences.edit().putInt("selected-tab",selected).apply();render();}
 /**
  * Each call throws away the previous view tree, so references to old views are reset first and
  * the outgoing scroll offset is saved. System bar and keyboard insets become frame padding.
  * Signed-in sub-pages get a back header, and the floating notice banner shows an unexpired notice
  * again. The scroll view refreshes once per gesture when a drag that starts at the top moves more
  * than 96 dp down and less than 48 dp sideways. It restores the offset saved under tab-N, the
  * page name, or login.
  */
 private void render(){ if(isFinishing()||isDestroyed())return; if(currentScroll!=null&&renderedKey!=null)scrollPositions.put(renderedKey,currentScroll.getScrollY()); hadAccount=store.bootstrap!=null; routesList=null;loginRecovery=null; FrameLayout frame=new FrameLayout(this); root=ui.column(); root.setBackgroundColor(ui.paper); root.setFocusableInTouchMode(true); frame.setBackgroundColor(ui.paper); frame.addView(root,new FrameLayout.LayoutParams(-1,-1)); frame.setOnApplyWindowInsetsListener((v,insets)->{ Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime()); v.setPadding(i.left,i.top,i.right,i.bottom); return insets; }); setContentView(frame); frame.requestApplyInsets(); root.requestFocus(); if(preview){TextView banner=ui.text("界面预览 · 示例数据 · 未连接 VPN",12,true);banner.setGravity(Gravity.CENTER);banner.setPadding(8,ui.dp(10),8,ui.dp(10));banner.setBackgroundColor(ui.amber);ui.add(root,banner,0);} if(!page.equals("root")&&hadAccount){LinearLayout h=ui.row();h.setPadding(ui.dp(14),0,ui.dp(20),0);TextView back=ui.smallButton("‹",this::handleBack);back.setTextSize(30);back.setPadding(0,0,0,0);back.setMinHeight(ui.dp(44));GradientDrawable backBg=ui.shape(ui.paper,24);backBg.setStroke(ui.dp(1),ui.line);back.setBackground(backBg);back.setContentDescription("返回上一级");h.addView(back,new LinearLayout.LayoutParams(ui.dp(44),ui.dp(44)));TextView ht=ui.text(pageTitle(),16,true);ht.setGravity(Gravity.CENTER);h.addView(ht,new LinearLayout.LayoutParams(0,ui.dp(52),1));h.addView(new Space(this),new LinearLayout.LayoutParams(ui.dp(44),1));ui.add(root,h,0);} statusNotice=ui.caption("");statusNotice.setTextColor(ui.primary);statusNotice.setBackground(ui.shape(ui.amber,12));statusNotice.setPadding(ui.dp(16),ui.dp(10),ui.dp(16),ui.dp(10));statusNotice.setVisibility(View.GONE);statusNotice.setElevation(ui.dp(8));statusNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);FrameLayout.LayoutParams noticeParams=new FrameLayout.LayoutParams(-1,-2,Gravity.TOP);noticeParams.setMargins(ui.dp(16),ui.dp(12),ui.dp(16),0);frame.addView(statusNotice,noticeParams);if(SystemClock.elapsedRealtime()<noticeUntil&&!currentNotice.isEmpty()){statusNotice.setText(currentNotice);statusNotice.setVisibility(View.VISIBLE);}
 // Pulling down from the top of a refreshable page (or the accessibility action) reloads it.
 ScrollView scroll=new ScrollView(this){private float startX,startY;private final int refreshAction=View.generateViewId();private boolean eligible,triggered;private boolean refreshEligible(){return hadAccount&&(page.equals("notifications")||page.equals("root")&&tab<3);}private void refreshPage(){if(store.busy||!refreshEligible())return;hideKeyboard();if(!networkAction())return;notice("正在更新…");if(page.equals("notifications"))loadNotifications(notificationPage);else if(tab==2)store.refreshUsage();else store.sync();}@Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);if(refreshEligible())info.addAction(new AccessibilityNodeInfo.AccessibilityAction(refreshAction,"刷新"));}@Override public boolean performAccessibilityAction(int action,Bundle args){if(action==refreshAction&&refreshEligible()){refreshPage();return true;}return super.performAccessibilityAction(action,args);}private boolean pull(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN){startX=event.getX();startY=event.getY();eligible=getScrollY()==0&&hadAccount&&(page.equals("notifications")||page.equals("root")&&tab<3);triggered=false;return false;}if(event.getActionMasked()!=MotionEvent.ACTION_MOVE||!eligible||triggered)return false;if(event.getY()-startY>ui.dp(96)&&Math.abs(event.getX()-startX)<ui.dp(48)){triggered=true;refreshPage();return true;}return false;}@Override public boolean onInterceptTouchEvent(MotionEvent event){return pull(event)||super.onInterceptTouchEvent(event);}@Override public boolean onTouchEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_UP&&!triggered&&Math.abs(event.getX()-startX)<ui.dp(8)&&Math.abs(event.getY()-startY)<ui.dp(8))performClick();return pull(event)||super.onTouchEvent(event);}@Override public boolean performClick(){return super.performClick();}};currentScroll=scroll;renderedKey=hadAccount?(page.equals("root")?"tab-"+tab:page):"login";int renderedScroll=scrollPositions.getOrDefault(renderedKey,0);scroll.post(()->{if(currentScroll==scroll)scroll.scrollTo(0,renderedScroll);});scroll.setFillViewport(true);scroll.setClipToPadding(false);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); FrameLayout content=new FrameLayout(this);scroll.addView(content,new FrameLayout.LayoutParams(-1,-2));body=ui.pageColumn(hadAccount?780:620);body.setPadding(ui.dp(24),ui.dp(8),ui.dp(24),ui.dp(24));content.addView(body,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP|Gravity.CENTER_HORIZONTAL));if(store.restoring){loginVisible=false;ui.add(body,new ProgressBar(this),20);ui.add(body,ui.caption("正在恢复账户…"),0);return;}if(!hadAccount){if(!loginVisible){loginEmail=null;loginPassword=null;}loginVisible=true;login();return;}loginVisible=false;
 // Reached only when signed in and not restoring; the spinner and login screens return earlier.
 // The page decides the content first, then tab picks the root content, and any tab past 2 shows
 // the account screen. An unknown page name is reset to root and shows the connection tab, so the
 // body is never left empty.
 switch(page){case "password"->passwordForm();case "email"->emailForm();case "security"->security();case "settings"->settings();case "preferences"->preferences();case "refresh"->refreshSettings();case "rules"->rules();case "notifications"->notifications();case "notification"->notification();case "process-usage"->processUsagePage();case "diagnostics"->diagnostics();case "privacy"->privacy();case "about"->about();case "licenses"->licenses();case "root"->{switch(tab){case 0->connection();case 1->routes();case 2->usage();default->account();}}default->{page="root";connection();}}
 // Added after the weighted scroll view, so the bar sits below it. The restoring and login screens
 // never get it.
 bottomBar(); }
 /**
  * Header title for sub-pages. Root and unlisted pages fall back to the brand text.
  */
 private String pageTitle(){return switch(page){case "password"->"修改密码";case "email"->"更换登录邮箱";case "security"->"账户安全";case "settings"->"系统设置";case "preferences"->"连接偏好";case "refresh"->"线路自动更新";case "rules"->"国内分流规则";case "notifications"->"公告与通知";case "process-usage"->"进程用量";case "notification"->"消息详情";case "diagnostics"->"连接诊断";case "privacy"->"隐私与安全";case "about"->"关于";case "licenses"->"软件与数据来源";default->"老狗";};}
 /**
  * loginEmail, loginPassword and loginButton are kept as fields so updateLogin and changed() can
  * refresh them without a rebuild that would lose typed text. Submit first checks for an active
  * network. If the store has a pending catalogue, it only resumes that and does not log in again.
  * Credentials are read at tap time, and both fields share one watcher that keeps the button state
  * current.
  */
 private void login(){ body.setPadding(ui.dp(28),ui.dp(28),ui.dp(28),ui.dp(28)); LinearLayout brand=ui.row(); View mark=new GuardViews.DogMark(this); brand.addView(mark,new LinearLayout.LayoutParams(ui.dp(52),ui.dp(52))); TextView name=ui.text("老狗",17,true); name.setGravity(Gravity.END); brand.addView(name,new LinearLayout.LayoutParams(0,-2,1)); ui.add(body,brand,54); ui.add(body,ui.header("ALWAYS BY YOUR SIDE","走得再远，\n安心相随。","登录已有账户，开启你的网络守护。"),26); loginRecovery=ui.column(); ui.add(body,loginRecovery,0); updateLoginRecovery(); LinearLayout card=ui.card(); ui.add(card,ui.text("欢迎回来",22,true),22); ui.add(card,ui.text("邮箱",13,true),9); loginEmail=ui.input("输入登录邮箱",false); loginEmail.setContentDescription("登录邮箱"); loginEmail.setTag("login-email"); ui.add(card,loginEmail,22); ui.add(card,ui.text("密码",13,true),9); loginPassword=ui.input("输入账户密码",true); loginPassword.setContentDescription("登录密码"); loginPassword.setTag("login-password"); ui.add(card,loginPassword,22); loginButton=ui.actionButton("登录并继续",()->{ if(getSystemService(ConnectivityManager.class).getActiveNetwork()==null){error("当前没有网络连接。请连接 Wi-Fi 或移动网络后重试。");return;} if(store.accountCataloguePending){store.resumePendingCatalogue();return;} String email=loginEmail.getText().toString(),password=loginPassword.getText().toString(); action(()->store.login(email,password)); }); loginButton.setTag("login-submit"); ui.add(card,loginButton,0); ui.add(body,card,26); TextView lock=ui.caption("密码仅用于验证，不保存在设备中。"); lock.setCompoundDrawablesWithIntrinsicBounds(ui.iconDrawable("lockShield",ui.secondary,14),null,null,null); lock.setCompoundDrawablePadding(ui.dp(4)); ui.add(body,lock,0); SimpleWatcher watcher=new SimpleWatcher(){@Override public void afterTextChanged(Editable s){updateLogin();}}; loginEmail.addTextChangedListener(watcher); loginPassword.addTextChangedListener(watcher); updateLogin();}
 /**
  * Shown on the login screen only while the engine is RECOVERING, with the recovery status and a
  * stop button. It is rebuilt from scratch on every change.
  */
 private void updateLoginRecovery(){loginRecovery.removeAllViews();boolean show=store.engine.phase()==ConnectionPolicy.Phase.RECOVERING;loginRecovery.setVisibility(show?View.VISIBLE:View.GONE);if(show){ui.add(loginRecovery,ui.caption(recoveryStatus()),8);recoveryActions(loginRecovery);}}
 /**
  * The label puts a pending catalogue first, then busy. The button is enabled only when idle and
  * either a catalogue is pending or both fields have text. Fields lock while busy or while a
  * catalogue is pending, and 0.45 alpha marks the disabled look.
  */
 private void updateLogin(){if(loginButton==null)return;loginButton.setText(store.accountCataloguePending?"同步线路":store.busy?"正在登录…":"登录并继续");loginButton.setEnabled(!store.busy&&(store.accountCataloguePending||loginEmail.length()>0&&loginPassword.length()>0));loginButton.setAlpha(loginButton.isEnabled()?1f:.45f);loginEmail.setEnabled(!store.busy&&!store.accountCataloguePending);loginPassword.setEnabled(!store.busy&&!store.accountCataloguePending);}

 /**
  * Four fixed tabs whose index matches the tab value read by render(). The selected tab gets
  * accent colour, a bold label, a tinted background and selected state. Taps go through selectTab,
  * which handles both switching and return-to-root.
  */
 private void bottomBar(){bar=ui.row();bar.setPadding(ui.dp(4),ui.dp(4),ui.dp(4),ui.dp(4));GradientDrawable barBg=ui.shape(ui.paper,40);barBg.setStroke(ui.dp(1),ui.line);bar.setBackground(barBg);String[] names={"连接","线路","用量","我的"};String[] icons={"shieldHalf","routeTab","chartTab","personFilled"};for(int i=0;i<4;i++){LinearLayout item=ui.column();item.setGravity(Gravity.CENTER);item.setPadding(0,ui.dp(5),0,ui.dp(3));int color=tab==i?ui.accent:ui.primary;item.setBackground(ui.shape(tab==i?Color.argb(18,26,59,51):0,34));View icon=new GuardViews.Icon(this,icons[i],color);item.addView(icon,new LinearLayout.LayoutParams(ui.dp(23),ui.dp(23)));TextView label=ui.text(names[i],11,tab==i);label.setTextColor(color);label.setGravity(Gravity.CENTER);item.addView(label);item.setMinimumHeight(ui.dp(52));item.setContentDescription(names[i]);item.setSelected(tab==i);item.setFocusable(true);int index=i;item.setOnClickListener(view->selectTab(index));bar.addView(item,new LinearLayout.LayoutParams(0,-2,1));}FrameLayout dock=new FrameLayout(this);dock.setPadding(ui.dp(20),ui.dp(8),ui.dp(20),ui.dp(10));dock.addView(bar,new FrameLayout.LayoutParams(-1,-2));ui.add(root,dock,0);}

 /**
  * The route label is the selected node, except while CONNECTED, when it comes from the engine's
  * active id so it matches what is running; an id missing from the node list shows a saved-route
  * placeholder. Mode buttons work only when idle and DISCONNECTED or FAILED. The main button stays
  * usable while CONNECTED or CONNECTING (to end or cancel) even if busy or nothing is selected,
  * but never while DISCONNECTING. The preferences card follows below.
  */
 private void connection(){LinearLayout header=ui.row();header.addView(ui.header("YOUR DAILY COMPANION","下一站，自由。",""),new LinearLayout.LayoutParams(0,-2,1));LinearLayout mark=ui.column();mark.setGravity(Gravity.CENTER);View logo=new GuardViews.DogMark(this);mark.addView(logo,new LinearLayout.LayoutParams(ui.dp(44),ui.dp(44)));mark.addView(ui.caption("老狗"));header.addView(mark,new LinearLayout.LayoutParams(ui.dp(70),-2));ui.add(body,header,22);ConnectionPolicy.Phase phase=store.engine.phase();LinearLayout card=ui.card();LinearLayout state=ui.row();View dot=new View(this);dot.setBackground(ui.shape(phase==ConnectionPolicy.Phase.CONNECTED?Color.rgb(52,199,89):ui.secondary,4));state.addView(dot,new LinearLayout.LayoutParams(ui.dp(8),ui.dp(8)));TextView title=ui.text(phaseTitle(phase),14,false);title.setPadding(ui.dp(8),0,0,0);state.addView(title,new LinearLayout.LayoutParams(0,-2,1));state.addView(new GuardViews.Icon(this,"shieldCheckered",ui.primary),new LinearLayout.LayoutParams(ui.dp(20),ui.dp(20)));ui.add(card,state,28);String label=store.selected==null?"请选择可用线路":store.selected.name;if(phase==ConnectionPolicy.Phase.CONNECTED)label=store.nodes.stream().filter(n->n.id.equals(store.engine.activeId())).map(n->n.name).findFirst().orElse("正在使用已保存线路");LinearLayout route=ui.row();route.setMinimumHeight(ui.dp(48));route.addView(new GuardViews.Icon(this,"destination",ui.amber),new LinearLayout.LayoutParams(ui.dp(30),ui.dp(30)));TextView text=ui.text(label,17,true);text.setPadding(ui.dp(10),0,0,0);route.addView(text,new LinearLayout.LayoutParams(0,-2,1));route.setOnClickListener(view->selectTab(1));route.setFocusable(true);route.setContentDescription(label+"，选择线路");ui.add(card,route,14);ui.divider(card);LinearLayout mode=ui.row();mode.setPadding(ui.dp(4),ui.dp(4),ui.dp(4),ui.dp(4));mode.setBackground(ui.shape(ui.line,30));for(ConnectionPolicy.Mode item:ConnectionPolicy.Mode.values()){TextView button=ui.smallButton(item==ConnectionPolicy.Mode.RULES?"智能分流":"全局守护",()->store.setMode(item));button.setSelected(store.mode==item);button.setBackground(ui.shape(store.mode==item?ui.surface:0,26));mode.addView(button,new LinearLayout.LayoutParams(0,-2,1));}setFormEnabled(mode,!store.busy&&(phase==ConnectionPolicy.Phase.DISCONNECTED||phase==ConnectionPolicy.Phase.FAILED));ui.add(card,mode,24);if(phase==ConnectionPolicy.Phase.RECOVERING){recoveryActions(card);}else{String buttonLabel=phase==ConnectionPolicy.Phase.CONNECTED?"结束本次守护     ✓":phase==ConnectionPolicy.Phase.CONNECTING?"取消连接":phase==ConnectionPolicy.Phase.PREPARING?"正在准备规则…":phase==ConnectionPolicy.Phase.DISCONNECTING?"正在结束守护…":"开启守护";View button=new GuardConnectionButton(this,buttonLabel,phase==ConnectionPolicy.Phase.CONNECTED,phase==ConnectionPolicy.Phase.CONNECTING||phase==ConnectionPolicy.Phase.PREPARING||phase==ConnectionPolicy.Phase.DISCONNECTING,()->action(store::connect));button.setTag("guard-connection-button");button.setEnabled(!((store.busy||store.selected==null)&&phase!=ConnectionPolicy.Phase.CONNECTED&&phase!=ConnectionPolicy.Phase.CONNECTING||phase==ConnectionPolicy.Phase.DISCONNECTING));button.setAlpha(button.isEnabled()?1:.45f);ui.add(card,button,0);}ui.add(body,card,22);preferences();}
 /**
  * RECOVERING defers to recoveryStatus so the text reflects the reconnect policy. DISCONNECTED and
  * any unlisted phase use the default.
  */
 private String phaseTitle(ConnectionPolicy.Phase phase){return switch(phase){case CONNECTING->"正在连接";case CONNECTED->"守护已开启";case RECOVERING->recoveryStatus();case PREPARING->"准备线路";case DISCONNECTING->"正在断开";case FAILED->"连接未完成";default->"尚未连接";};}
 /**
  * Chooses the waiting message when reconnect is OFF, and the auto-recovery message for any other
  * policy.
  */
 private String recoveryStatus(){return store.policy.reconnect==ConnectionPolicy.Reconnect.OFF?"等待当前节点恢复":"正在自动恢复连接";}
 /**
  * During recovery this single stop action replaces the connect button; the login screen uses it
  * too.
  */
 private void recoveryActions(LinearLayout card){ui.add(card,ui.smallButton("停止守护",()->action(store::stopVpn)),0);}
 private String reconnectTitle(){return ConnectionPolicy.title(store.policy.reconnect);}
 /**
  * The preselected row is the policy's ordinal, so OPTIONS must list policies in enum declaration
  * order for the highlight to match. Choosing saves the policy, re-renders and notes that it
  * applies from the next connection. The card is disabled unless the store is idle and the engine
  * is DISCONNECTED or FAILED.
  */
 private void preferences(){LinearLayout card=ui.card();LinearLayout title=ui.row();title.addView(new GuardViews.Icon(this,"sliders",ui.primary),new LinearLayout.LayoutParams(ui.dp(20),ui.dp(20)));TextView heading=ui.text("连接偏好",17,true);heading.setPadding(ui.dp(8),0,0,0);title.addView(heading);ui.add(card,title,18);LinearLayout row=ui.row();row.addView(ui.badge("refresh"),new LinearLayout.LayoutParams(ui.dp(32),ui.dp(32)));TextView label=ui.text("自动重连规则",14,false);label.setPadding(ui.dp(12),0,ui.dp(8),0);row.addView(label,new LinearLayout.LayoutParams(0,-2,1));String current=reconnectTitle();TextView button=ui.smallIconButton(current,"down",ui.accent,()->new AlertDialog.Builder(this).setTitle("自动重连规则").setSingleChoiceItems(Arrays.stream(ConnectionPolicy.OPTIONS).map(ConnectionPolicy::title).toArray(String[]::new),store.policy.reconnect.ordinal(),(d,which)->{store.policy.reconnect=ConnectionPolicy.OPTIONS[which];store.savePolicy();d.dismiss();render();notice(ConnectionPolicy.detail(store.policy.reconnect)+"。设置下次连接生效。");}).setNegativeButton("取消",null).show());button.setContentDescription("自动重连规则："+reconnectTitle());row.addView(button);ui.add(card,row,0);setFormEnabled(card,!(store.busy||store.engine.phase()!=ConnectionPolicy.Phase.DISCONNECTED&&store.engine.phase()!=ConnectionPolicy.Phase.FAILED));ui.add(body,card,22);}
 /**
  * The search field is refilled from the saved query. Each keystroke updates search and rebuilds
  * only the list, so the field keeps focus and cursor. routesList, routesSpeed and routesUpdate
  * are kept so changed() can refresh them in place. Speed test measures only the nodes that pass
  * the filter. Long-pressing update offers 60, 360 or 1440 minutes, with the current value
  * checked. The last-sync time appears only when lastSync is positive, as local HH:mm.
  */
 private void routes(){ui.add(body,ui.header("FIND YOUR WAY","好线路，在这里。",""),12);EditText search=ui.input("搜索城市、线路或分组",false);search.setInputType(InputType.TYPE_CLASS_TEXT);search.setBackground(null);search.setPadding(ui.dp(10),ui.dp(14),0,ui.dp(14));search.setText(this.search);LinearLayout searchBox=ui.row();searchBox.setPadding(ui.dp(14),0,ui.dp(14),0);searchBox.setBackground(ui.shape(ui.surface,16));searchBox.addView(new GuardViews.Icon(this,"search",ui.secondary),new LinearLayout.LayoutParams(ui.dp(20),ui.dp(20)));searchBox.addView(search,new LinearLayout.LayoutParams(0,-2,1));ui.add(body,searchBox,10);LinearLayout tools=ui.row();TextView favorite=ui.smallIconButton("收藏",onlyFavorites?"starFill":"star",onlyFavorites?ui.amber:ui.accent,()->{onlyFavorites=!onlyFavorites;render();});favorite.setSelected(onlyFavorites);favorite.setStateDescription(onlyFavorites?"仅显示收藏线路":"显示全部线路");tools.addView(favorite);tools.addView(new Space(this),new LinearLayout.LayoutParams(0,1,1));TextView speedTest=ui.smallIconButton("测速","speed",ui.accent,()->action(()->store.measureAll(filteredNodes())));speedTest.setEnabled(!store.measuringAll&&store.probing.isEmpty());tools.addView(speedTest);TextView update=ui.smallIconButton("更新","refresh",ui.accent,()->action(store::sync));update.setEnabled(!store.busy);update.setOnLongClickListener(view->{PopupMenu menu=new PopupMenu(this,view);int[]values={60,360,1440};String[]labels={"60 分钟","6 小时","24 小时"};for(int i=0;i<3;i++)menu.getMenu().add(0,values[i],i,labels[i]).setCheckable(true).setChecked(store.refreshMinutes==values[i]);menu.getMenu().setGroupCheckable(0,true,true);menu.setOnMenuItemClickListener(item->{store.setRefresh(item.getItemId());return true;});menu.show();return true;});tools.addView(update);ui.add(body,tools,12);LinearLayout list=ui.column();routesList=list;routesSpeed=speedTest;routesUpdate=update;ui.add(body,list,0);renderRoutes(list);search.addTextChangedListener(new SimpleWatcher(){@Override public void afterTextChanged(Editable value){MainActivity.this.search=value.toString();renderRoutes(list);}});if(store.lastSync>0)ui.add(body,ui.caption("上次同步 "+DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(store.lastSync))),0);}
 /**
  * Notice entries are never listed, and non-favourites are skipped in favourites-only mode. The
  * lower-cased query must then appear in the name or group title; an empty query matches all.
  * Example: query "Tok" matches a node named "tokyo 1".
  */
 private List<Node> filteredNodes(){List<Node> result=new ArrayList<>();String query=search.toLowerCase(Locale.ROOT);for(Node node:store.nodes){if(node.notice()||onlyFavorites&&!store.favorites.contains(node.id))continue;if(query.isEmpty()||node.name.toLowerCase(Locale.ROOT).contains(query)||node.groupTitle().toLowerCase(Locale.ROOT).contains(query))result.add(node);}return result;}
 /**
  * Remembers the tag of the focused row control, rebuilds, then refocuses the view with the same
  * tag, so focus survives latency updates. The dedicated group cannot collapse and has no toggle
  * glyph. Latency is green up to 500 ms, amber up to 1000 ms, red above that or after a failed
  * probe, and uncoloured while probing; 730.4 rounds to 730, which is amber. Tapping a route
  * switches to tab 0, asks the store to choose it and re-renders.
  */
 private void renderRoutes(LinearLayout list){View focus=list.findFocus();Object token=focus==null?null:focus.getTag();list.removeAllViews();List<Node> visible=filteredNodes();if(visible.isEmpty())ui.add(list,ui.caption("暂无线路\n尝试调整搜索，或同步账户线路。"),20);for(Map.Entry<String,List<Node>>group:Node.groups(visible).entrySet()){String id=group.getKey();List<Node> items=group.getValue();boolean fixed=id.equals("dedicated");boolean closed=collapsed.contains(id);TextView heading=ui.text(items.get(0).groupTitle()+"   "+items.size()+" 条"+(fixed?"":"   \ufe40"),16,true);heading.setMinHeight(ui.dp(48));heading.setGravity(Gravity.CENTER_VERTICAL);heading.setContentDescription(items.get(0).groupTitle()+"，"+items.size()+" 条，"+(closed?"已折叠":"已展开"));heading.setTag("group:"+id);if(!fixed)heading.setOnClickListener(view->{if(!collapsed.add(id))collapsed.remove(id);renderRoutes(list);});ui.add(list,heading,8);if(closed&&!fixed)continue;for(Node node:items){LinearLayout row=ui.row();row.setPadding(ui.dp(12),ui.dp(10),ui.dp(6),ui.dp(10));row.setBackground(ui.shape(ui.surface,18));LinearLayout connect=ui.row();connect.addView(new GuardViews.Icon(this,store.selected!=null&&store.selected.id.equals(node.id)?"check":"route",ui.accent),new LinearLayout.LayoutParams(ui.dp(23),ui.dp(23)));LinearLayout text=ui.column();text.setPadding(ui.dp(10),0,ui.dp(4),0);TextView name=ui.text(node.name,14,true);name.setMaxLines(2);ui.add(text,name,4);LinearLayout info=ui.row();TextView protocol=ui.caption(node.protocol.equals("vless")?"VLESS · TCP":"Hysteria 2 · UDP");protocol.setTextSize(10);info.addView(protocol);TextView latency=ui.caption("  "+store.latencyText(node));latency.setTextSize(10);Double value=store.latencies.get(node.id);if(value!=null&&!store.probing.contains(node.id)){long ms=Math.round(value);latency.setTextColor(ms<=500?Color.rgb(38,132,72):ms<=1000?Color.rgb(173,115,5):ui.red);}else if(store.failedProbes.contains(node.id))latency.setTextColor(ui.red);info.addView(latency);ui.add(text,info,0);connect.addView(text,new LinearLayout.LayoutParams(0,-2,1));connect.setMinimumHeight(ui.dp(48));connect.setOnClickListener(view->{tab=0;action(()->store.choose(node));render();});connect.setContentDescription("连接 "+node.name);connect.setTag("route:"+node.id);row.addView(connect,new LinearLayout.LayoutParams(0,-2,1));View measure=iconButton("speed","测量 "+node.name+" 延迟",()->action(()->store.measure(node)));measure.setEnabled(!store.measuringAll&&!store.probing.contains(node.id));measure.setTag("measure:"+node.id);row.addView(measure);boolean favorite=store.favorites.contains(node.id);View favoriteButton=iconButton("star",(favorite?"取消收藏 ":"收藏 ")+node.name,()->store.favorite(node));favoriteButton.setAlpha(favorite?1:.45f);favoriteButton.setSelected(favorite);favoriteButton.setStateDescription(favorite?"已收藏":"未收藏");favoriteButton.setTag("favorite:"+node.id);row.addView(favoriteButton);ui.add(list,row,8);}}if(token!=null&&(focus=list.findViewWithTag(token))!=null)focus.requestFocus();}
 /**
  * A 44 dp touch target around a 22 dp glyph. Star glyphs are amber; all others use the accent
  * colour.
  */
 private View iconButton(String icon,String description,Runnable action){FrameLayout view=new FrameLayout(this);view.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(44),ui.dp(44)));view.addView(new GuardViews.Icon(this,icon,icon.equals("star")?ui.amber:ui.accent),new FrameLayout.LayoutParams(ui.dp(22),ui.dp(22),Gravity.CENTER));view.setContentDescription(description);view.setFocusable(true);view.setOnClickListener(ignored->action.run());ui.ripple(view,0,12);return view;}

 /**
  * Makes the usage tab call loadUsage by itself only once; changed() resets it when the account is
  * lost.
  */
 private boolean usageAttempted;
 /**
  * A null source, or a child that is missing or not an object, yields a fresh empty object, so
  * callers can chain optString with defaults.
  */
 private JSONObject obj(JSONObject source,String name){return source==null?new JSONObject():source.optJSONObject(name)==null?new JSONObject():source.optJSONObject(name);}
 /**
  * Reads a field of the bootstrap account object, or a dash when it is absent.
  */
 private String account(String name){return obj(store.bootstrap,"account").optString(name,"—");}
 /**
  * Byte counts arrive as strings, default to "0" and are formatted by TrafficFormat. Reward totals
  * are computed against the current instant; a runtime failure there replaces only that card with
  * a partial-load caption, and the package and dedicated sections still show. The first visit
  * while idle queues a single loadUsage through post, so it runs after this render finishes.
  */
 private void usage(){ui.add(body,ui.header("EVERY BYTE COUNTS","用量，明明白白。",""),22);LinearLayout top=ui.card();LinearLayout heading=new LinearLayout(this);heading.setGravity(Gravity.CENTER_VERTICAL);heading.addView(ui.text("今日计费流量",17,true),new LinearLayout.LayoutParams(0,-2,1));heading.addView(ui.smallButton("进程用量",()->open("process-usage")));ui.add(top,heading,18);ui.add(top,ui.text(TrafficFormat.bytes(obj(store.bootstrap,"todayTraffic").optString("usedBytes","0")),32,true),8);ui.divider(top);ui.pair(top,"账户余额","¥ "+account("serviceBalanceCny"));ui.pair(top,"订阅状态",obj(store.bootstrap,"subscription").optString("status").equals("ACTIVE")?"可用":"请查看账户状态");ui.add(body,top,22); JSONObject free=obj(store.bootstrap,"freeTraffic"); LinearLayout card=usageCard("今日免费额度","free","剩余 "+TrafficFormat.bytes(free.optString("remainingBytes","0"))+" / "+TrafficFormat.bytes(free.optString("limitBytes","0")),TrafficFormat.percent(free.optString("usedBytes","0"),free.optString("limitBytes","0"))); if(expandedUsage.contains("free")){ui.pair(card,"已使用",TrafficFormat.bytes(free.optString("usedBytes","0")));ui.pair(card,"剩余额度",TrafficFormat.bytes(free.optString("remainingBytes","0")));ui.pair(card,"总额度",TrafficFormat.bytes(free.optString("limitBytes","0")));} ui.add(body,card,22); if(store.usage!=null){Usage usage=store.usage;Usage.GiftSummary gifts;try{gifts=usage.gifts(Instant.now());LinearLayout giftCard=usageCard("签到与农场赠送流量","rewards","有效剩余 "+TrafficFormat.bytes(gifts.remaining())+" / "+TrafficFormat.bytes(gifts.total()),TrafficFormat.percent(gifts.used(),gifts.total())); if(expandedUsage.contains("rewards")){ui.pair(giftCard,"已使用",TrafficFormat.bytes(gifts.used()));ui.add(giftCard,ui.caption("当前有效奖励 "+gifts.active()+" 笔"),16);ui.add(giftCard,ui.text("最近 "+usage.recent().size()+" 条赠送",15,true),16);for(var item:usage.recent()){itemDetails(giftCard,item);ui.divider(giftCard);} } ui.add(body,giftCard,22);}catch(RuntimeException error){ui.add(body,ui.caption("赠送明细尚未完整加载"),22);}usageSection("我的套餐",usage.packages,true);usageSection("我的独享节点",usage.dedicated,false);} if(store.busy)ui.add(body,ui.caption("正在更新用量…"),12); if(store.usageError!=null){LinearLayout err=ui.card();ui.add(err,ui.caption(store.usageError),12);ui.add(err,ui.smallButton("重试",()->action(store::loadUsage)),0);ui.add(body,err,22);} if(!usageAttempted&&!preview&&!store.busy){usageAttempted=true;main.post(store::loadUsage);} }

 /**
  * Periods use the Asia/Shanghai zone. Today runs from midnight to now, yesterday from the
  * previous midnight to today's midnight, and 7 or 30 days start 6 or 29 days before today's
  * midnight. The loading flag drops overlapping reads. Results are discarded if the page, body,
  * period or offset changed meanwhile, and a new body from any render stops both the callbacks and
  * polling. Pages show up to 100 rows, the offset steps by 100, and next appears only when more
  * than 100 items come back. Polling repeats every three seconds.
  */
 private void processUsagePage(){ProcessUsageStore usageStore=((GuardApplication)getApplication()).processUsage();LinearLayout container=body;LinearLayout list=ui.card();ui.add(body,list,16);Spinner spinner=new Spinner(this);spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"今日","昨日","近7天","近30天"}));spinner.setSelection(processUsagePeriod);ui.add(list,spinner,12);ui.add(list,ui.caption("本机代理进程的计费流量估算，按北京时间统计。账户计费流量以服务端为准。"),12);LinearLayout rows=new LinearLayout(this);rows.setOrientation(LinearLayout.VERTICAL);ui.add(list,rows,12);AtomicBoolean loading=new AtomicBoolean();Runnable[]refresh=new Runnable[1];refresh[0]=()->{if(!page.equals("process-usage")||body!=container||isFinishing()||!loading.compareAndSet(false,true))return;int period=processUsagePeriod,offset=processUsageOffset;var now=ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));var today=now.toLocalDate().atStartOfDay(now.getZone());var start=switch(processUsagePeriod){case 1->today.minusDays(1);case 2->today.minusDays(6);case 3->today.minusDays(29);default->today;};var end=processUsagePeriod==1?today:now;usageStore.readAsync(start.toInstant().toEpochMilli(),end.toInstant().toEpochMilli(),processUsageOffset,items->main.post(()->{loading.set(false);if(isDestroyed()||isFinishing()||!page.equals("process-usage")||body!=container||period!=processUsagePeriod||offset!=processUsageOffset)return;rows.removeAllViews();if(!usageStore.error().isEmpty())ui.add(rows,ui.caption(usageStore.error()),8);if(items.isEmpty())ui.add(rows,ui.caption("该周期暂无代理流量记录"),12);for(var item:items.subList(0,Math.min(100,items.size()))){var charged=TrafficFormat.processCharge(item.upload(),item.download());ui.divider(rows);ui.add(rows,ui.text(item.name(),16,true),12);ui.pair(rows,"上传 / 下载",TrafficFormat.bytes(charged.upload().toString())+" / "+TrafficFormat.bytes(charged.download().toString()));}LinearLayout pages=new LinearLayout(this);if(processUsageOffset>0)pages.addView(ui.smallButton("上一页",()->{processUsageOffset=Math.max(0,processUsageOffset-100);refresh[0].run();}));if(items.size()>100)pages.addView(ui.smallButton("下一页",()->{processUsageOffset+=100;refresh[0].run();}));ui.add(rows,pages,12);}),message->main.post(()->{loading.set(false);if(isDestroyed()||isFinishing()||!page.equals("process-usage")||body!=container)return;rows.removeAllViews();ui.add(rows,ui.caption(message),12);}));};spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id){processUsagePeriod=position;processUsageOffset=0;refresh[0].run();}@Override public void onNothingSelected(AdapterView<?> parent){}});Runnable watchNewUsage=new Runnable(){@Override public void run(){if(page.equals("process-usage")&&body==container&&!isFinishing()){refresh[0].run();main.postDelayed(this,3000);}}};main.post(watchNewUsage);}
 /**
  * A header tap toggles the key in expandedUsage (add returns false when the key is present, so it
  * is removed) and re-renders. The arrow glyph and spoken state follow that set.
  */
 private LinearLayout usageCard(String title,String key,String summary,int percent){LinearLayout card=ui.card();TextView heading=ui.text(title+(expandedUsage.contains(key)?"   ⌃":"   \ufe40"),17,true);heading.setMinHeight(ui.dp(44));heading.setOnClickListener(v->{if(!expandedUsage.add(key))expandedUsage.remove(key);render();});heading.setContentDescription(title+(expandedUsage.contains(key)?"，已展开":"，已折叠"));ui.add(card,heading,12);ui.add(card,ui.caption(summary),10);ui.progress(card,percent);return card;}
 /**
  * Items are separated by dividers, with none after the last. package_ is passed on so standard
  * package items show allowance units.
  */
 private void usageSection(String title,List<Usage.Item> items,boolean package_){LinearLayout card=ui.card();ui.add(card,ui.text(title,17,true),16);if(items.isEmpty())ui.add(card,ui.caption("暂无有效额度"),0);for(int i=0;i<items.size();i++){itemDetails(card,items.get(i),package_);if(i<items.size()-1)ui.divider(card);}ui.add(body,card,22);}
 /**
  * Reward entries always show plain bytes.
  */
 private void itemDetails(LinearLayout card,Usage.Item item){itemDetails(card,item,false);}
 /**
  * Only a standard item in the package section uses PackageAllowance units; everything else shows
  * bytes. The creation time keeps its first 16 characters, with T turned into a space, and the
  * expiry its first 10. Math.min guards shorter strings. An expiry starting with 9999 is shown as
  * long-term.
  */
 private void itemDetails(LinearLayout card,Usage.Item item,boolean package_){boolean allowancePackage=package_&&item.standard();if(item.createdAt()!=null)ui.add(card,ui.caption("赠送时间 "+item.createdAt().replace('T',' ').substring(0,Math.min(16,item.createdAt().length()))),8);ui.add(card,ui.text(allowancePackage?PackageAllowance.name(item.name(),item.total()):item.name(),15,true),8);if(allowancePackage||!item.category().isEmpty())ui.add(card,ui.caption(allowancePackage?"套餐额度 · 以经济线路等值为准":item.category()),8);ui.progress(card,TrafficFormat.percent(item.used(),item.total()));ui.pair(card,allowancePackage?"已扣套餐额度":"已使用",allowancePackage?PackageAllowance.amount(item.used()):TrafficFormat.bytes(item.used()));ui.pair(card,"剩余 / 总额度",(allowancePackage?PackageAllowance.amount(item.remaining()):TrafficFormat.bytes(item.remaining()))+" / "+(allowancePackage?PackageAllowance.amount(item.total()):TrafficFormat.bytes(item.total())));if(item.standard())ui.add(card,ui.caption(allowancePackage?"所示为经济节点等值额度。":"所示为套餐额度。"),8);if(item.expiresAt()!=null)ui.add(card,ui.caption(item.expiresAt().startsWith("9999")?"长期有效":"有效期至 "+item.expiresAt().substring(0,Math.min(10,item.expiresAt().length()))),8);}

 /**
  * Three parallel arrays map each menu row to its label, icon and page by index. The loop-local
  * page captures the target for the lambda, and the notifications row also loads page 1 after
  * opening. Logout asks for confirmation and is disabled while busy.
  */
 private void account(){ui.add(body,ui.header("YOUR OWN SPACE","你好，老朋友。",account("email")),22); LinearLayout card=ui.card(); String[] names={"账户安全","公告与通知","连接诊断","系统设置","隐私与安全","关于老狗"}; String[] icons={"key","bell","stethoscope","gear","hand","info"}; String[] target={"security","notifications","diagnostics","settings","privacy","about"}; for(int i=0;i<names.length;i++){String page=target[i];ui.add(card,ui.plainEntry(names[i],icons[i],()->{open(page); if(page.equals("notifications"))loadNotifications(1);}),0);if(i<names.length-1)ui.divider(card);} ui.add(body,card,22); ui.gap(body,20);TextView logout=ui.button("退出当前账户",ui.red,Color.WHITE,()->new AlertDialog.Builder(this).setTitle("确定退出？当前 VPN 将断开。").setNegativeButton("取消",null).setPositiveButton("退出账户",(d,w)->action(store::logout)).show());logout.setEnabled(!store.busy);logout.setAlpha(store.busy?.45f:1);ui.add(body,logout,0);}
 /**
  * The update entry forces a check with true. Opening rules also starts a rules check outside
  * preview.
  */
 private void settings(){LinearLayout card=ui.card();ui.add(card,ui.entry("检测更新","当前版本 1.1.15","refresh",()->{if(!preview)updates().check(true);}),0);ui.divider(card);ui.add(card,ui.entry("国内分流规则","本地规则状态与更新","list",()->{open("rules");if(!preview)store.checkRules();}),0);ui.divider(card);ui.add(card,ui.entry("连接偏好","自动重连规则","sliders",()->open("preferences")),0);ui.divider(card);ui.add(card,ui.entry("线路自动更新",refreshTitle(store.refreshMinutes),"refresh",()->open("refresh")),0);ui.add(body,card,22);}
 /**
  * Any value other than 60 or 360 is labelled 24 hours.
  */
 private String refreshTitle(int minutes){return minutes==60?"60 分钟":minutes==360?"6 小时":"24 小时";}
 /**
  * The check mark is computed from store.refreshMinutes at build time; tapping hands the new
  * interval to store.setRefresh.
  */
 private void refreshSettings(){LinearLayout card=ui.card();int[]values={60,360,1440};for(int i=0;i<values.length;i++){int minutes=values[i];TextView item=ui.smallButton(refreshTitle(minutes)+(store.refreshMinutes==minutes?"      ✓":""),()->store.setRefresh(minutes));item.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);item.setMinHeight(ui.dp(54));ui.add(card,item,0);}ui.add(body,card,0);}
 /**
  * Counts and preparation time appear only when store.geo is present. The download is forced with
  * true, and allowed only when idle with the engine DISCONNECTED or FAILED.
  */
 private void rules(){ui.add(body,ui.header("SMART ROUTING","让分流更从容。",""),22);LinearLayout card=ui.card();ui.add(card,ui.text(store.geo==null?"尚无完整的本地规则":"本地规则可用",17,true),20);if(store.geo!=null){ui.pair(card,"域名",store.geo.domains()+" 条");ui.pair(card,"IP 网段",store.geo.prefixes()+" 条");ui.pair(card,"更新时间",store.geo.preparedAt());}ui.add(card,ui.caption("智能分流启动时自动检查：完整规则直接使用；缺失或损坏时自动下载。"),0);ui.add(body,card,22);TextView prepare=ui.button(store.busy?"正在下载规则…":store.geo==null?"下载国内分流规则":"重新下载规则",()->action(()->store.prepareRules(true)));prepare.setEnabled(!store.busy&&(store.engine.phase()==ConnectionPolicy.Phase.DISCONNECTED||store.engine.phase()==ConnectionPolicy.Phase.FAILED));ui.add(body,prepare,0);}

 /**
  * Holds the step-one code between the two password steps, because step one's field is cleared. It
  * is reset on leaving, on success, on going back and in onDestroy.
  */
 private String retainedCode="";

 /**
  * Both entries reset securityStep to 1 before opening. Email change also asks the server for
  * status: if the current email is already confirmed with minutes left, it jumps to step two with
  * a local deadline capped at 30 minutes. Example: minutesLeft 45 gives now+30 min, and 5 gives
  * now+5 min. Revoking other sessions needs confirmation and reports the revoked count.
  */
 private void security(){ui.add(body,ui.header("ACCOUNT SECURITY","安心，由你掌握。",account("email")),22); LinearLayout card=ui.card(); ui.add(card,ui.entry("修改密码","通过邮箱验证码设置新密码","lock",()->{securityStep=1;open("password");}),0); ui.divider(card); ui.add(card,ui.entry("更换登录邮箱","验证原邮箱，再绑定新邮箱","bell",()->{securityStep=1;sentEmail="";open("email");if(networkAction())request("/api/user/account-security","GET",null,response->{if(response.optBoolean("confirmed")&&response.optInt("minutesLeft")>0){securityStep=2;emailConfirmationUntil=SystemClock.elapsedRealtime()+Math.min(30,response.optInt("minutesLeft"))*60000L;render();}});}),0); ui.add(body,card,22);LinearLayout devices=ui.card();ui.add(devices,ui.text("登录设备",17,true),14);ui.add(devices,ui.caption("保留本机登录，退出其他设备的账户会话。此操作不会撤销 VPN 线路凭据。"),14);ui.add(devices,ui.smallButton("退出其他设备",()->new AlertDialog.Builder(this).setTitle("确认退出其他设备的登录会话？").setNegativeButton("取消",null).setPositiveButton("确认退出其他设备",(d,w)->action(()->request("/api/user/sessions/revoke-others","POST",new JSONObject(),r->notice("已撤销其他会话："+r.optInt("revoked")+" 个。")))).show()),0);ui.add(body,devices,22);}

 /**
  * Shared heading with a step counter out of two.
  */
 private void securityHeader(String title,String subtitle){ui.add(body,ui.caption("第 "+securityStep+" 步，共 2 步"),12);ui.add(body,ui.text(title,24,true),12);ui.add(body,ui.caption(subtitle),24);} 
 /**
  * Registers the field as sensitive and makes this action's button the one updateCooldown
  * refreshes. Taps are ignored while this action's cooldown runs, and a successful send sets it to
  * 60 s from now. Cooldowns are keyed by action, so each action counts down on its own and keeps
  * counting across navigation within this activity.
  */
 private EditText codeInput(LinearLayout card,String action,JSONObject payload){LinearLayout row=ui.row();EditText code=ui.input("6 位验证码",false);code.setInputType(InputType.TYPE_CLASS_NUMBER);code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});code.setContentDescription("邮箱验证码");sensitiveFields.add(code);row.addView(code,new LinearLayout.LayoutParams(0,-2,1));codeSendAction=action;codeSendButton=ui.smallButton("获取验证码",()->{if(SystemClock.elapsedRealtime()<cooldown.getOrDefault(action,0L))return;action(()->securityAction(action,payload,()->{cooldown.put(action,SystemClock.elapsedRealtime()+60_000);updateCooldown();notice("验证码已发送，请检查邮箱。");}));});row.addView(codeSendButton);ui.add(card,row,18);updateCooldown();return code;}
 /**
  * Rounds the remaining milliseconds up: 59,001 ms gives (59,001+999)/1000 = 60, and 1 ms gives 1,
  * so the label never reads 0 s before sending is allowed. cooldownTick also calls this every
  * second, which is how an expired original-email confirmation on step two sends the user back to
  * step one.
  */
 private void updateCooldown(){ if(codeSendButton==null)return; long seconds=Math.max(0,(cooldown.getOrDefault(codeSendAction,0L)-SystemClock.elapsedRealtime()+999)/1000); codeSendButton.setText(seconds>0?seconds+"s 后重发":"获取验证码"); codeSendButton.setEnabled(!store.busy&&seconds==0); if(page.equals("email")&&securityStep==2&&emailConfirmationUntil>0&&SystemClock.elapsedRealtime()>=emailConfirmationUntil){securityStep=1;clearSensitive();render();notice("原邮箱验证已过期，请重新验证。");} }
 /**
  * Expects an even number of arguments as alternating key, value strings. JSONException is
  * rethrown unchecked.
  */
 private JSONObject json(String...values){JSONObject body=new JSONObject();try{for(int i=0;i<values.length;i+=2)body.put(values[i],values[i+1]);return body;}catch(JSONException error){throw new IllegalArgumentException(error);}}
 /**
  * Ignored while busy. The payload is copied through its JSON text, so adding the action key
  * leaves the caller's object untouched. done runs only when request() delivers a reply, which
  * requires still being on the same page.
  */
 private void securityAction(String action,JSONObject payload,Runnable done){if(store.busy)return;try{JSONObject body=payload==null?new JSONObject():new JSONObject(payload.toString());body.put("action",action);request("/api/user/account-security","POST",body,response->done.run());}catch(JSONException error){error("无法准备请求。");}}
 /**
  * Exactly six ASCII digits, as required before any code is used.
  */
 private boolean validCode(EditText code){String value=code.getText().toString();return value.matches("[0-9]{6}");}
 /**
  * Step one only keeps the code locally; the server checks it in step two, together with the new
  * password. The password needs 8 to 128 code points (a surrogate pair counts once), an ASCII
  * letter, a digit, and a matching confirmation. Success clears the code and fields, returns to
  * security and shows a notice. The step-two back button discards the retained code.
  */
 private void passwordForm(){securityHeader(securityStep==1?"接收邮箱验证码":"设置新密码",securityStep==1?"验证码将发送至 "+account("email"):"验证码与新密码将在提交时一起验证。");LinearLayout card=ui.card();if(securityStep==1){ui.add(card,ui.text("邮箱验证码",15,true),12);EditText code=codeInput(card,"SEND_PASSWORD_CODE",null);ui.add(card,ui.button("下一步",()->{if(!validCode(code)){notice("请填写 6 位数字验证码。");return;}retainedCode=code.getText().toString();securityStep=2;hideKeyboard();clearSensitive();render();}),0);}else{EditText password=ui.input("输入新密码",true),confirm=ui.input("再次输入新密码",true);sensitiveFields.add(password);sensitiveFields.add(confirm);ui.add(card,ui.text("新密码",15,true),8);ui.add(card,password,8);ui.add(card,ui.caption("8–128 位，至少包含一个字母和一个数字。"),20);ui.add(card,ui.text("确认新密码",15,true),8);ui.add(card,confirm,22);ui.add(card,ui.button("确认修改密码",()->{String value=password.getText().toString();int n=value.codePointCount(0,value.length());if(n<8||n>128||!value.matches("(?s).*[a-zA-Z].*")||!value.matches("(?s).*[0-9].*")||!value.equals(confirm.getText().toString())){notice("请检查密码格式及两次输入是否一致。");return;}action(()->securityAction("CHANGE_PASSWORD",json("code",retainedCode,"password",value),()->{retainedCode="";clearSensitive();open("security");notice("密码已更新，下次登录请使用新密码。");}));}),16);ui.add(card,ui.smallButton("返回填写验证码",()->{retainedCode="";securityStep=1;clearSensitive();render();}),0);}ui.add(body,card,0);}
 /**
  * Step one confirms the current address with a code, then rereads the status for the remaining
  * minutes (capped at 30) before step two. Step two replaces the send handler to validate the new
  * address and records sentEmail on success. Editing the address clears sentEmail and the code, so
  * a change is submitted only for the exact address the code went to. An expired confirmation
  * returns to step one and does not submit. Success syncs the store.
  */
 private void emailForm(){securityHeader(securityStep==1?"验证当前邮箱":"绑定新邮箱",securityStep==1?"先确认 "+account("email")+" 由你使用。":"当前邮箱已验证，请接收新邮箱验证码。");LinearLayout card=ui.card();if(securityStep==1){EditText code=codeInput(card,"SEND_CURRENT_EMAIL_CODE",null);ui.add(card,ui.button("验证并继续",()->{if(!validCode(code)){notice("请填写 6 位数字验证码。");return;}action(()->securityAction("CONFIRM_CURRENT_EMAIL",json("code",code.getText().toString()),()->request("/api/user/account-security","GET",null,response->{if(response.optBoolean("confirmed")&&response.optInt("minutesLeft")>0){emailConfirmationUntil=SystemClock.elapsedRealtime()+Math.min(30,response.optInt("minutesLeft"))*60000L;securityStep=2;clearSensitive();render();}else notice("请重新验证原邮箱。");})));}),0);}else{EditText email=ui.input("输入新邮箱地址",false);ui.add(card,ui.text("新登录邮箱",15,true),8);ui.add(card,email,18);EditText code=codeInput(card,"SEND_NEW_EMAIL_CODE",null);codeSendButton.setOnClickListener(v->{String value=email.getText().toString().trim();if(!value.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")||value.length()>254){notice("请填写有效的新邮箱地址。");return;}if(SystemClock.elapsedRealtime()<cooldown.getOrDefault("SEND_NEW_EMAIL_CODE",0L))return;action(()->securityAction("SEND_NEW_EMAIL_CODE",json("email",value),()->{sentEmail=value;cooldown.put("SEND_NEW_EMAIL_CODE",SystemClock.elapsedRealtime()+60_000);updateCooldown();notice("验证码已发送至 "+value);}));});email.addTextChangedListener(new SimpleWatcher(){public void afterTextChanged(Editable s){sentEmail="";code.setText("");}});ui.add(card,ui.button("确认更换邮箱",()->{if(!validCode(code)||sentEmail.isEmpty()||!sentEmail.equals(email.getText().toString().trim())){notice("请先获取新邮箱验证码并填写。");return;}if(SystemClock.elapsedRealtime()>=emailConfirmationUntil){securityStep=1;clearSensitive();render();return;}action(()->securityAction("CHANGE_EMAIL",json("code",code.getText().toString()),()->{clearSensitive();sentEmail="";open("security");notice("登录邮箱已更换。");store.sync();}));}),16);ui.add(card,ui.smallButton("重新验证原邮箱",()->{securityStep=1;clearSensitive();render();}),0);}ui.add(body,card,0);}

 /**
  * Skipped when busy or already loading. A reply for a different page, or one without hasMore, is
  * rejected and leaves the current page unchanged. changed() clears notificationLoading once the
  * store is idle, so a reply dropped by request() cannot block later loads. It re-renders only on
  * the list page.
  */
 private void loadNotifications(int pageNumber){if(!networkAction()||store.busy||notificationLoading)return;notificationLoading=true;request("/api/user/notifications?page="+pageNumber,"GET",null,response->{notificationLoading=false;if(response.optInt("page")!=pageNumber||!response.has("hasMore")){error("通知分页资料不完整。");return;}notificationPage=pageNumber;notificationList=response;if(page.equals("notifications"))render();});}
 /**
  * Unread items (null readAt) get a dot, and dates are cut at T. An id reaches the URL path only
  * if it has just letters, digits, underscore or hyphen. Opening fetches the detail, shows it and,
  * if unread, sends a PATCH, then copies the returned readAt into the cached detail. Previous
  * needs page above 1 and next needs hasMore. Refresh clears the loading flag first, so a stuck
  * flag cannot block it.
  */
 private void notifications(){ui.add(body,ui.header("NEWS & UPDATES","有消息，告诉你。",""),22);JSONArray items=notificationList==null?new JSONArray():notificationList.optJSONArray("items");if(items==null)items=new JSONArray();if(items.length()==0)ui.add(body,ui.caption(store.busy?"正在加载…":"暂无公告与通知"),22);for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;LinearLayout card=ui.card();ui.add(card,ui.text((item.isNull("readAt")?"● ":"")+item.optString("title"),17,true),8);ui.add(card,ui.caption(item.optString("createdAt").split("T")[0]),0);card.setOnClickListener(v->{String id=item.optString("id");if(!id.matches("[a-zA-Z0-9_-]+"))return;action(()->request("/api/user/notifications/"+id,"GET",null,detail->{notificationDetail=detail;open("notification");if(detail.isNull("readAt"))request("/api/user/notifications","PATCH",json("id",id),response->{try{detail.put("readAt",response.optString("readAt"));}catch(JSONException ignored){}});}));});ui.add(body,card,12);} LinearLayout paging=ui.row(); TextView previous=ui.smallButton("上一页",()->loadNotifications(notificationPage-1));previous.setEnabled(notificationPage>1&&!store.busy);paging.addView(previous);TextView page=ui.caption("第 "+notificationPage+" 页");page.setGravity(Gravity.CENTER);paging.addView(page,new LinearLayout.LayoutParams(0,-2,1));TextView next=ui.smallButton("下一页",()->loadNotifications(notificationPage+1));next.setEnabled(notificationList!=null&&notificationList.optBoolean("hasMore")&&!store.busy);paging.addView(next);ui.add(body,paging,12);ui.add(body,ui.smallButton("刷新",()->{notificationLoading=false;loadNotifications(notificationPage);}),0);}
 /**
  * After a restore straight onto this page no detail is cached, so a placeholder is shown.
  */
 private void notification(){if(notificationDetail==null){ui.add(body,ui.caption("消息尚未加载。"),0);return;}ui.add(body,ui.text(notificationDetail.optString("title"),24,true),20);ui.add(body,ui.caption(notificationDetail.optString("createdAt").split("T")[0]),22);TextView content=ui.text(notificationDetail.optString("content"),16,false);content.setTextIsSelectable(true);content.setLineSpacing(ui.dp(7),1);ui.add(body,content,0);}

 /**
  * The preview uses diagnostic(false), and the regenerate button calls diagnostic(true). Send
  * appears only for a LOCAL receipt and confirms with the exact payload; a status check appears
  * only for UNCONFIRMED. Copy includes the ticket number or server id once received. Older
  * unconfirmed receipts that differ from the current one get their own check button, and a failure
  * reading history shows a caption. refresh re-renders only while attached and on this page.
  */
 private void diagnostics(){ui.add(body,ui.header("CONNECTION CHECK","看看连接状况。",""),22);DiagnosticReceipt.Draft report=store.diagnostic(false);DiagnosticReceipt receipt=store.diagnosticReceipt;LinearLayout card=ui.card();ui.add(card,ui.text("诊断日志",17,true),16);ui.add(card,ui.text(receipt.id(),14,true),10);ui.add(card,ui.text(receipt.status(),15,true),10);if(receipt.state()==DiagnosticReceipt.State.RECEIVED)ui.add(card,ui.caption("服务端回执："+(receipt.ticketNo()!=null?receipt.ticketNo():receipt.serverId())),10);TextView payload=ui.text(report.payload(),12,false);payload.setTypeface(Typeface.MONOSPACE);payload.setTextIsSelectable(true);ui.add(card,payload,16);ui.add(card,ui.caption("预览内容生成后保持不变。包含版本、连接状态与固定事件，不包含节点地址、凭据或访问内容。确认发送后关联当前账户。"),0);ui.add(body,card,22);Runnable refresh=()->{if(store.attached(this)&&page.equals("diagnostics")&&!isFinishing())render();};ui.add(body,ui.smallButton("复制诊断编号",()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("诊断编号",receipt.id()+"\n"+receipt.status()+(receipt.state()==DiagnosticReceipt.State.RECEIVED?"\n服务端回执："+(receipt.ticketNo()!=null?receipt.ticketNo():receipt.serverId()):"")));notice("已复制编号及接收状态");}),12);TextView regenerate=ui.smallButton("重新生成诊断",()->{store.diagnostic(true);refresh.run();});regenerate.setEnabled(!store.busy);ui.add(body,regenerate,12);if(receipt.state()==DiagnosticReceipt.State.LOCAL){TextView submit=ui.button("发送诊断结果",()->new AlertDialog.Builder(this).setTitle("发送当前预览的诊断结果？").setMessage(report.payload()).setNegativeButton("取消",null).setPositiveButton("确认发送",(d,w)->store.sendDiagnostic(refresh)).show());submit.setEnabled(!store.busy);ui.add(body,submit,12);}if(receipt.state()==DiagnosticReceipt.State.UNCONFIRMED){TextView verify=ui.button("核对接收状态",()->store.checkDiagnostic(receipt,refresh));verify.setEnabled(!store.busy);ui.add(body,verify,12);}ui.add(body,ui.caption("发送中断或没有回执时，接收状态为未确认；核对只读取记录，不会重复提交。"),16);try{for(DiagnosticReceipt old:store.diagnosticHistory()){LinearLayout history=ui.card();ui.add(history,ui.text(old.id(),13,true),8);ui.add(history,ui.caption(old.status()+(old.state()==DiagnosticReceipt.State.RECEIVED?" · "+(old.ticketNo()!=null?old.ticketNo():old.serverId()):"")),8);if(old.state()==DiagnosticReceipt.State.UNCONFIRMED&&!old.id().equals(receipt.id()))ui.add(history,ui.smallButton("核对接收状态",()->store.checkDiagnostic(old,refresh)),0);ui.add(body,history,12);}}catch(Exception ignored){ui.add(body,ui.caption("本地回执记录暂不可读；发送前必须先成功保存记录。"),12);} }

 /**
  * Heading followed by body text with extra line spacing.
  */
 private void paragraph(String heading,String text){ui.add(body,ui.text(heading,22,true),12);TextView value=ui.text(text,16,false);value.setLineSpacing(ui.dp(5),1);ui.add(body,value,24);}
 /**
  * Fixed text built with paragraph(); it reads no state.
  */
 private void privacy(){ui.add(body,ui.header("PRIVACY","把安全放在心上。","只在确认服务身份后发送账户信息。"),22);paragraph("账户与用量","邮箱用于登录验证，用量记录用于计算额度与费用，登录安全记录用于保护账户。客服信息用于处理你提交的问题。");paragraph("分流与 DNS","智能分流根据国内域名与 IP 规则选择直连，其余流量默认经过 VPN。国内域名通过 IPv4 或 IPv6 查询阿里公共 DNS，其余查询通过代理到 Cloudflare（1.1.1.1）。App 不保存查询历史，转发前移除客户端 ECS 等附加元数据，保留 DNSSEC 查询标志。");paragraph("本机进程用量","应用名称与UID用量只保存在本机，保留31天，不上传应用列表、统计明细、目的地址或数据包正文。");paragraph("规则数据","GEO 数据来自服务端提供的 MetaCubeX/meta-rules-dat 及其上游，不属于我方原创数据；来源与许可见软件与数据来源。");paragraph("设备安全","登录会话与订阅凭据使用 Android Keystore 的密钥加密，排除云备份和设备迁移；账户密码不持久化。不保存访问历史。");}
 /**
  * Fixed page; its button opens licenses, whose back target is about.
  */
 private void about(){body.addView(new GuardViews.DogMark(this),new LinearLayout.LayoutParams(ui.dp(78),ui.dp(78)));ui.add(body,ui.header("EVLEBEX","安心相随。","版本 1.1.15"),22);paragraph("原生 Android","使用 Android 官方界面、网络与安全 API 和 Java 标准库。当前为原生重写开发构建，已接入 VLESS/TLS/REALITY/Vision 和双栈数据通路。Hysteria2 的自研 QUIC 会话仍在开发，Android 设备行为尚待验证。");paragraph("软件与数据来源","未集成 Flutter、Karing、Xray、sing-box 或第三方运行库。国内分流规则数据保留来源及许可说明。");ui.add(body,ui.smallButton("查看软件与数据说明",()->open("licenses")),0);}
 /**
  * Reads the bundled notices asset into memory in 4 KB chunks and decodes it as UTF-8. Any
  * failure, including a missing asset, shows a caption instead. try-with-resources closes the
  * stream.
  */
 private void licenses(){try(InputStream input=getAssets().open("ThirdPartyNotices.txt")){ByteArrayOutputStream bytes=new ByteArrayOutputStream();byte[] buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1)bytes.write(buffer,0,read);TextView text=ui.text(bytes.toString(StandardCharsets.UTF_8.name()),12,false);text.setTextIsSelectable(true);ui.add(body,text,0);}catch(Exception error){ui.add(body,ui.caption("许可文件无法读取。"),0);}}

 /**
  * loginVisible records whether the login form is on screen. render() drops stale field references
  * when it first shows the form, and changed() then updates it in place. SimpleWatcher gives empty
  * before and on-change hooks, so listeners implement only afterTextChanged.
  */
 private boolean loginVisible; private abstract static class SimpleWatcher implements TextWatcher{public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){} public abstract void afterTextChanged(Editable s);}
}
