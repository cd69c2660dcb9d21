/*
 * Runs the administrator screen. It checks that the session is unlocked and in admin mode, then
 * rebuilds one scrolling page in code for every view: the dashboard, module lists, record details,
 * the collection desk, form editors and a live map. Every server call goes through request or api.
 * These queue work on one background worker, show the progress bar, and hand the result back on
 * the UI thread only if the page generation has not changed. The writing flag allows one write at
 * a time and is cleared by its answer on any page, and a write that succeeds dismisses the active editor. Month, collector and state
 * filters, the commission and the chosen collection session are kept in fields, so they survive
 * page rebuilds and module switches.
 */
package com.branovex.campo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminActivity extends Activity {
  /**
   * Store for the auth token and the string settings (company, user, userId, domain, mode,
   * adminModules, fcmToken). The code treats an empty string from get as "not set".
   */
  private Vault vault;
  /**
   * Theme colours are copied once into fields so the many view builders below can pass them as
   * plain ints.
   */
  private final int ink=AppColors.INK,muted=AppColors.MUTED,accent=AppColors.BRAND,bg=AppColors.BACKGROUND;
  /**
   * body, title and loading always point at the views of the most recent page() call. Every
   * builder adds to body, so page() must run before anything is added for a new screen.
   */
  private LinearLayout body; private TextView title; private ProgressBar loading;
  /**
   * mapsKey, phonePrefix and serverDate come from the catalog response. A collectorFilter or
   * collectionSessionId of 0 means "none selected". stateFilters holds one state per module, and a
   * missing key means all states. commission is sent as porcentaje on detail and export calls.
   */
  private String mapsKey="", phonePrefix="595", monthFilter="", serverDate=""; private long collectorFilter=0; private long collectionSessionId=0,collectionOwner=0; private double commission=10; private final HashMap<String,String>stateFilters=new HashMap<>();
  /**
   * True while a non-GET call is in flight. It blocks further writes, the drawer, the back button
   * and the editor's Cancel button until the response or failure clears it.
   */
  private boolean writing=false;
  /**
   * The last editor dialog shown. request and api dismiss it after a write succeeds, and the
   * multi-step builders dismiss it themselves because their editors save without a server call.
   */
  private Dialog activeEditor;
  /**
   * current is the id of the page on screen. form() reads it to decide what to reload after a
   * save, and the drawer uses it to mark the active entry.
   */
  private JSONArray modules=new JSONArray(); private String current="dashboard";
  /**
   * Watches raw touches for the edge swipe that opens the module drawer.
   */
  private final EdgeMenu edgeMenu=new EdgeMenu();
  /**
   * generation is bumped by page() and onDestroy and tags every async response. Because the
   * executor is single-threaded, calls run strictly in submission order, so a slow request delays
   * later ones, map polling and logout included.
   */
  private int generation=0; private final ExecutorService worker=Executors.newSingleThreadExecutor();
  /**
   * Every touch reaches edgeMenu first. The density lets it measure the swipe in
   * device-independent units.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event){
    if(edgeMenu.handle(event,getResources().getDisplayMetrics().density,this::menu)){
      // The edge swipe opened the menu: cancel the gesture for the views below.
      MotionEvent cancel=MotionEvent.obtain(event);cancel.setAction(MotionEvent.ACTION_CANCEL);
      // The copy made by obtain has to be recycled. Returning true consumes the original event, so
      // the views below only ever see the cancel.
      super.dispatchTouchEvent(cancel);cancel.recycle();return true;
    }return super.dispatchTouchEvent(event);
  }
  /**
   * The Vault is created before the checks below because both checks and all later code read it.
   */
  @Override public void onCreate(Bundle s){
    super.onCreate(s); vault=new Vault(this);
    getWindow().setStatusBarColor(AppColors.NAV);getWindow().setNavigationBarColor(AppColors.NAV);
    // From API 35 the window is drawn edge to edge, so the decor view pads itself by the system
    // bar insets. On older versions no listener is set.
    if(Build.VERSION.SDK_INT>=35){getWindow().getDecorView().setOnApplyWindowInsetsListener((view,insets)->{
      Insets bars=insets.getInsets(WindowInsets.Type.systemBars());
      view.setPadding(bars.left,bars.top,bars.right,bars.bottom);return insets;
    });}
    // A locked session goes back to MainActivity and returns at once, so no page is ever built.
    if(!AppSession.unlocked){startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));finish();return;}
    // The screen needs a token and the "administrador" mode. Otherwise it closes without a
    // message.
    if(vault.token().isEmpty()||!vault.get("mode").equals("administrador")){finish();return;}
    // The drawer modules come from the cached adminModules JSON, or from the bundled
    // admin-menu.json when nothing is cached. Any read or parse failure leaves an empty array, and
    // the drawer then shows only its fixed entries.
    try{String saved=vault.get("adminModules"); modules=new JSONArray(saved.isEmpty()?new String(Streams.read(getAssets().open("admin-menu.json")),StandardCharsets.UTF_8):saved);}catch(Exception ignored){}
    dashboard();
  }
  /**
   * Converts dp to pixels, rounding by adding .5 before truncation. For example 14 dp at density
   * 2.625 gives 36.75 + .5 = 37.25, which becomes 37 px.
   */
  private int dp(float x){return(int)(x*getResources().getDisplayMetrics().density+.5f);}
  /**
   * Card background shared by tiles, tables and inputs: fill colour, 14 dp corners and a 1 dp
   * line-coloured border.
   */
  private GradientDrawable shape(int color){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(14));d.setStroke(dp(1),AppColors.LINE);return d;}
  /**
   * col stacks children vertically. row keeps the default horizontal orientation and centres
   * children vertically.
   */
  private LinearLayout col(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;} private LinearLayout row(){LinearLayout l=new LinearLayout(this);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
  /**
   * Every label gets 5 dp of vertical padding. Callers that need other spacing override it
   * afterwards.
   */
  private TextView text(String s,int size,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(color);t.setPadding(0,dp(5),0,dp(5));return t;}
  /**
   * Styles the button from its label alone. The label is lower-cased with Locale.ROOT, so matching
   * does not depend on the device language.
   */
  private Button button(String s,Runnable action){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextSize(12);b.setTextColor(AppColors.ON_BRAND);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(0);
    // Destructive prefixes are tested first and take precedence. "No cobrado" is destructive, but
    // "Registrar no cobrado" starts with "registrar", is not destructive and so becomes primary.
    String key=s.toLowerCase(Locale.ROOT);boolean destructive=key.startsWith("anular")||key.startsWith("eliminar")||key.startsWith("finalizar")||key.startsWith("no cobrado");
    // Primary buttons include the ＋ and ⌕ glyph labels, so "＋ Crear sesión" and "⌕ Buscar tarjeta
    // o cédula" get the gradient. Labels such as "PDF" or "Cancelar" keep the neutral style.
    boolean primary=(key.startsWith("crear")||key.startsWith("iniciar")||key.startsWith("registrar")||key.startsWith("cobrar")||key.startsWith("buscar")||key.startsWith("guardar")||key.startsWith("enviar")||key.startsWith("continuar")||key.startsWith("＋")||key.startsWith("⌕"))&&!destructive;
    GradientDrawable d=new GradientDrawable();d.setColor(destructive?AppColors.ERROR_SURFACE:AppColors.SURFACE_ALT);d.setStroke(dp(1),destructive?Color.rgb(112,61,74):AppColors.LINE);b.setTextColor(destructive?AppColors.DANGER:AppColors.INK);
    // The primary style replaces the drawable built on the line above, so only the corner radius
    // set next applies to both styles.
    if(primary){d=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{Color.rgb(52,178,199),AppColors.BRAND});b.setTextColor(AppColors.ON_BRAND);d.setStroke(dp(1),Color.rgb(62,178,198));}
    // Buttons wrap their width at a fixed 48 dp height. The click runs the action on the UI
    // thread, and AppIcons.button receives the same label to pick an icon.
    d.setCornerRadius(dp(11));b.setBackground(d);b.setElevation(dp(2));b.setPadding(dp(13),dp(6),dp(13),dp(6)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(48));lp.setMargins(dp(3),dp(4),dp(3),dp(4));b.setLayoutParams(lp);b.setOnClickListener(x->action.run());AppIcons.button(b,s);return b;}
  /**
   * Incrementing generation first makes every response still in flight for the previous page fail
   * its generation check. The whole content view is replaced, so no view from the earlier page
   * survives.
   */
  private void page(String name,String id){generation++;current=id;LinearLayout root=col();root.setBackgroundColor(bg);
    // The ☰ button calls menu(), so it is blocked while writing, the same as the edge swipe.
    LinearLayout top=row();top.setBackgroundColor(AppColors.NAV);top.setPadding(dp(14),dp(10),dp(14),dp(10));Button menu=button("☰",this::menu);menu.setContentDescription("Abrir módulos");top.addView(menu,new LinearLayout.LayoutParams(dp(42),dp(42)));
    title=text(name,17,Color.WHITE);title.setPadding(dp(12),0,0,0);title.setTypeface(null,Typeface.BOLD);top.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));root.addView(top);
    // The indeterminate bar starts hidden. request and api show it for each call and hide it when
    // the response is handled.
    loading=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);loading.setIndeterminate(true);loading.setVisibility(View.GONE);root.addView(loading,new LinearLayout.LayoutParams(MATCH_PARENT,dp(3)));
    // The scroll view takes all height left after the top bar and the progress bar, and the footer
    // sits below it.
    ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);body=col();body.setPadding(dp(16),dp(18),dp(16),dp(20));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    // Tapping the footer opens an external page through ACTION_VIEW.
    TextView foot=text("Northwind Labs · 1.8.6",10,muted);foot.setGravity(Gravity.CENTER);foot.setOnClickListener(x->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.northwind-labs.example"))));root.addView(foot);setContentView(root);}
  // Responses that arrive after the page was replaced are dropped; a write's answer still clears writing.
  private void request(String method,String path,JSONObject data,Done done){
    // A write arriving while another write is pending returns silently with no message. GETs are
    // never blocked. The generation snapshot is taken here, before the call is queued.
    if(!method.equals("GET")&&writing)return;if(!method.equals("GET"))writing=true;final int snapshot=generation;loading.setVisibility(View.VISIBLE);
    // Writes clear writing, on any page, and dismiss the active editor before done runs, so done may start
    // another write. The success notice uses the server's message when present. An exception
    // thrown by done is reported through error instead of crashing.
    worker.execute(()->{try{JSONObject value=Api.request(vault,method,"/../movil/admin/"+path,data);runOnUiThread(()->{if(!method.equals("GET"))writing=false;if(snapshot!=generation||isFinishing())return;loading.setVisibility(View.GONE);if(!method.equals("GET")&&activeEditor!=null){activeEditor.dismiss();activeEditor=null;}try{done.run(value);if(!method.equals("GET"))notice(value.optString("message","Operación realizada correctamente."),true);}catch(Exception e){error(e.getMessage());}});
    }catch(Exception e){runOnUiThread(()->{writing=false;if(snapshot!=generation||isFinishing())return;loading.setVisibility(View.GONE);error(e.getMessage());});}});}
  /**
   * Same flow as request, but the path sits under "/../api/". It is used for create, update and
   * delete of clientes, productos and ventas.
   */
  private void api(String method,String path,JSONObject data,Done done){
    if(!method.equals("GET")&&writing)return;if(!method.equals("GET"))writing=true;final int snapshot=generation;loading.setVisibility(View.VISIBLE);
    worker.execute(()->{try{JSONObject value=Api.request(vault,method,"/../api/"+path,data);runOnUiThread(()->{if(!method.equals("GET"))writing=false;if(snapshot!=generation||isFinishing())return;loading.setVisibility(View.GONE);if(!method.equals("GET")&&activeEditor!=null){activeEditor.dismiss();activeEditor=null;}try{done.run(value);if(!method.equals("GET"))notice(value.optString("message","Operación realizada correctamente."),true);}catch(Exception e){error(e.getMessage());}});
    }catch(Exception e){runOnUiThread(()->{writing=false;if(snapshot!=generation)return;loading.setVisibility(View.GONE);error(e.getMessage());});}});}
  /**
   * An empty token is taken as a lost session: the activity goes to MainActivity in a new, cleared
   * task instead of showing the message.
   */
  private void error(String m){if(vault.token().isEmpty()){startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));finish();return;}
    notice(m==null?"Verifique la conexión.":m,false);}
  /**
   * Turns a JSON key into a label by replacing underscores, dropping every " id" and capitalising.
   * "cobrador_id" becomes "cobrador id", then "cobrador", then "Cobrador". "cobrado_hoy" becomes
   * "Cobrado hoy". An empty result falls back to the raw key.
   */
  private String pretty(String s){String r=s.replace('_',' ').replace(" id","").trim();return r.isEmpty()?s:r.substring(0,1).toUpperCase()+r.substring(1);}
  /**
   * Null and JSON null show as an em dash. Strings starting with "<" are treated as HTML and
   * reduced to plain text.
   */
  private String value(Object o){if(o==null||o==JSONObject.NULL)return"—";String s=String.valueOf(o);return s.startsWith("<")?Html.fromHtml(s,0).toString():s;}
  /**
   * UTF-8 form encoding, so spaces become "+". "ana b" is sent as "ana+b". A failure yields an
   * empty string.
   */
  private String encode(String s){try{return URLEncoder.encode(s,"UTF-8");}catch(Exception e){return"";}}
  /**
   * The greeting is drawn at once from cached company and user values, before any server data
   * arrives.
   */
  private void dashboard(){page(vault.get("company"),"dashboard");body.addView(text("ADMINISTRACIÓN",10,accent));TextView hi=text("Hola, "+vault.get("user"),25,ink);hi.setTypeface(null,Typeface.BOLD);body.addView(hi);body.addView(text("Tu operación, de un vistazo",12,muted));
    // The dashboard request is nested in the catalog callback. mapsKey, phonePrefix, serverDate
    // and the module cache are therefore always set before tiles render, and both calls share this
    // page's generation.
    request("GET","catalogo",null,c->{modules=c.getJSONArray("modulos");vault.put("adminModules",modules.toString());mapsKey=c.optString("maps_key");phonePrefix=c.optString("prefijo_telefono","595");serverDate=c.optString("fecha");vault.put("company",c.optString("empresa"));title.setText(c.optString("empresa"));
      // The six keys are laid out two per row. With i stepping 0, 2, 4 and j running to min(i+2,
      // 6), this gives three rows of two equal-weight tiles, each formatted by number().
      request("GET","dashboard",null,d->{JSONObject op=d.optJSONObject("operacion");if(op!=null){String[]keys={"cobrado_hoy","cobrado_mes","saldo","vencido","cuentas","sesiones"};for(int i=0;i<keys.length;i+=2){LinearLayout r=row();for(int j=i;j<Math.min(i+2,keys.length);j++){String k=keys[j];LinearLayout box=col();box.setPadding(dp(14),dp(13),dp(14),dp(13));box.setBackground(shape(AppColors.SURFACE));box.addView(text(pretty(k),11,muted));TextView n=text(number(op.opt(k)),21,accent);n.setTypeface(null,Typeface.BOLD);box.addView(n);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(94),1);lp.setMargins(dp(4),dp(5),dp(4),dp(5));r.addView(box,lp);}body.addView(r);}}
        // These shortcuts open the collection desk (list redirects "cobrar") and the sessions
        // list.
        body.addView(text("Accesos de trabajo",18,ink));LinearLayout actions=row();actions.addView(button("Cobrar tarjeta",()->list("cobrar","",1)));actions.addView(button("Sesiones",()->list("sesiones","",1)));body.addView(actions);
        // The chart appears only when serieMensual is present, at a fixed 185 dp height.
        JSONArray series=d.optJSONArray("serieMensual");if(series!=null){body.addView(text("Evolución de cobranzas",18,ink));body.addView(new TrendChart(series),new LinearLayout.LayoutParams(MATCH_PARENT,dp(185)));}
        // Per-collector totals go through the generic renderer, which draws an object as label
        // lines and an array as a table.
        render(d.opt("recaudacionCobradores"),"Cobrado por cobrador",0);});});}
  /**
   * Formats with Paraguayan Spanish grouping, so 1500000 becomes "1.500.000". Anything that does
   * not parse, including null (which becomes "null"), falls back to value(), so null still shows
   * an em dash.
   */
  private String number(Object o){try{return NumberFormat.getNumberInstance(new Locale("es","PY")).format(Double.parseDouble(String.valueOf(o)));}catch(Exception e){return value(o);}}
  /**
   * Builds the drawer in a fixed order: Dashboard and Notificaciones, then the server modules
   * minus five excluded ids, then Cerrar sesión. Notifications opens its own activity, logout asks
   * for confirmation, and any other id goes to list on page 1.
   */
  private void menu(){if(writing){notice("Espere a que termine la operación",false);return;}try{JSONArray items=new JSONArray();items.put(new JSONObject().put("id","dashboard").put("titulo","Dashboard").put("grupo","Principal"));items.put(new JSONObject().put("id","notificaciones").put("titulo","Notificaciones").put("grupo","Principal"));for(int i=0;i<modules.length();i++){JSONObject m=modules.optJSONObject(i);if(m!=null&&!Arrays.asList("liquidacion","productividad","whatsapp","importaciones","configuracion").contains(m.optString("id")))items.put(m);}items.put(new JSONObject().put("id","logout").put("titulo","Cerrar sesión"));AppDrawer.show(this,vault.get("company"),vault.get("user"),current,items,c->{if(c.equals("notificaciones"))startActivity(new Intent(this,NotificationsActivity.class));else if(c.equals("dashboard"))dashboard();else if(c.equals("logout"))confirm("¿Cerrar la sesión de administración?",this::logout);else list(c,"",1);});}catch(Exception e){error("No se pudo abrir el menú.");}}
  /**
   * Title lookup is a linear scan of modules. Ids missing from the catalog are shown through
   * pretty.
   */
  private String moduleName(String id){for(int i=0;i<modules.length();i++){JSONObject item=modules.optJSONObject(i);if(item!=null&&item.optString("id").equals(id))return item.optString("titulo");}return pretty(id);}
  /**
   * "cobrar" never gets a list page; it opens the collection desk and keeps any chosen session.
   * Buscar reloads the same module with the typed text and resets to page 1.
   */
  private void list(String module,String search,int shown){if(module.equals("cobrar")){collection("");return;}page(moduleName(module),module);if(module.equals("monitoreo"))body.addView(button(collectorFilter>0?"Recorridos del cobrador":"Todos los recorridos",()->monitor("monitoreo","all")));body.addView(text("Consultá, filtrá y abrí cada registro",12,muted));EditText q=new EditText(this);q.setSingleLine(true);q.setTextSize(13);q.setHint("Buscar…");q.setText(search);q.setTextColor(ink);q.setBackground(shape(AppColors.SURFACE));q.setPadding(dp(12),dp(8),dp(12),dp(8));LinearLayout filters=row();filters.addView(q,new LinearLayout.LayoutParams(0,dp(44),1));filters.addView(button("Buscar",()->list(module,q.getText().toString(),1)));body.addView(filters);
    // monthFilter and collectorFilter are shared fields, so a filter set in one module also
    // applies after switching to another listed here. ↺ clears both and the search text.
    if(Arrays.asList("sesiones","liquidacion","rutas","monitoreo","productividad","cobranzas","dia","notas","ventas").contains(module)){LinearLayout ops=row();EditText month=new EditText(this);month.setSingleLine(true);month.setTextSize(12);month.setHint("Mes · AAAA-MM");month.setText(monthFilter);ops.addView(month,new LinearLayout.LayoutParams(0,dp(44),1));ops.addView(button("Filtrar",()->{monthFilter=month.getText().toString().trim();list(module,search,1);}));ops.addView(button(collectorFilter==0?"Cobrador":"Cobrador #"+collectorFilter,()->picker("cartera",camp->{collectorFilter=camp.optLong("id");list(module,search,1);})));ops.addView(button("↺",()->{monthFilter="";collectorFilter=0;list(module,"",1);}));body.addView(ops);}
    if(Arrays.asList("sesiones","cobranzas","dia","ventas","notas","rutas","monitoreo").contains(module)){body.addView(button("Estado: "+stateFilters.getOrDefault(module,"Todos"),()->{String[]values=module.equals("sesiones")?new String[]{"Todos","activa","finalizada"}:module.equals("notas")?new String[]{"Todos","activa","aplicada","anulada"}:Arrays.asList("rutas","monitoreo").contains(module)?new String[]{"Todos","pendiente","en_proceso","completada"}:module.equals("ventas")?new String[]{"Todos","activa","completada","cancelada","anulada"}:new String[]{"Todos","activo","anulado"};new AlertDialog.Builder(this).setTitle("Filtrar por estado").setItems(values,(d,w)->{if(w==0)stateFilters.remove(module);else stateFilters.put(module,values[w]);list(module,search,1);}).show();}));}
    // "＋ Nueva nota" picks a card from cobrar, loads that account and passes its registro and
    // detalle to credit. "Probar envío" seeds a fresh request UUID each time the form opens.
    LinearLayout tools=row();if(module.equals("rutas"))tools.addView(button("＋ Crear ruta",this::newRoute));if(Arrays.asList("clientes","productos","usuarios","categorias").contains(module))tools.addView(button("＋ Nuevo",()->edit(module,new JSONObject())));if(module.equals("ventas"))tools.addView(button("＋ Nueva venta",this::newSale));if(module.equals("notas"))tools.addView(button("＋ Nueva nota",()->picker("cobrar",c->request("GET","modulos/cobrar/"+c.optLong("id"),null,d->credit(d.getJSONObject("registro"),d.getJSONObject("detalle"))))));if(module.equals("whatsapp"))tools.addView(button("Probar envío",()->{try{form("Prueba WhatsApp","whatsapp-prueba",0,new JSONObject().put("solicitud",UUID.randomUUID().toString()).put("contenido","texto"),new String[]{"telefono|Teléfono con prefijo|text","contenido|Contenido|enum:texto,imagen,ambos"});}catch(Exception e){error(e.getMessage());}}));if(module.equals("sesiones"))tools.addView(button("＋ Crear sesión",()->form("Crear sesión","crear-sesion",0,new JSONObject(),new String[]{"cobrador_id|Cobrador (individual)|ref:cartera","mes|Mes (AAAA-MM)|text","tipo|Tipo|enum:individual,global"})));body.addView(tools);
    // The query always carries search, estado and page, plus mes and cobrador_id when set. For
    // example ventas, "ana b", page 2, collector 7 gives
    // modulos/ventas?search=ana+b&estado=&page=2&cobrador_id=7. Clients show four fixed columns
    // and open a preview; other modules use the server columns and open detail. The search notice
    // appears only on page 1.
    request("GET","modulos/"+module+"?search="+encode(search)+"&estado="+encode(stateFilters.getOrDefault(module,""))+"&page="+shown+(monthFilter.isEmpty()?"":"&mes="+encode(monthFilter))+(collectorFilter>0?"&cobrador_id="+collectorFilter:""),null,data->{body.addView(text(data.optInt("total")+" registros · página "+data.optInt("pagina")+" de "+data.optInt("paginas"),11,muted));JSONArray rows=data.getJSONArray("data");JSONArray cols=data.getJSONArray("columnas");if(!search.trim().isEmpty()&&shown==1)notice(data.optInt("total")==0?"No se encontraron registros con esos datos.":"Búsqueda completada: "+data.optInt("total")+" coincidencias.",data.optInt("total")>0);table(rows,module.equals("clientes")?new JSONArray().put("nombres").put("apellidos").put("telefono").put("ciudad"):cols,r->{if(module.equals("clientes"))customerPreview(r.optString("id"));else detail(module,r.optString("id"));});LinearLayout pages=row();if(shown>1)pages.addView(button("Anterior",()->list(module,search,shown-1)));if(shown<data.optInt("paginas"))pages.addView(button("Siguiente",()->list(module,search,shown+1)));body.addView(pages);});}
  /**
   * Receives the clicked row's JSON object.
   */
  private interface RowAction{void run(JSONObject r);}
  /**
   * The table scrolls sideways and never stretches columns. Headers are upper-cased pretty labels.
   */
  private void table(JSONArray rows,JSONArray cols,RowAction action){HorizontalScrollView hs=new HorizontalScrollView(this);TableLayout table=new TableLayout(this);table.setBackground(shape(AppColors.SURFACE));table.setStretchAllColumns(false);hs.setFillViewport(true);TableRow head=new TableRow(this);for(int c=0;c<cols.length();c++){TextView t=text(pretty(cols.optString(c)).toUpperCase(),10,muted);t.setPadding(dp(8),dp(10),dp(8),dp(10));head.addView(t);}head.setBackgroundColor(AppColors.NAV);table.addView(head);
    // Rows whose aceptado is 0 are tinted as errors; others alternate by index. Skipped null rows
    // still use up an index, so their neighbours keep the stripe parity. Cells are capped at 155
    // dp and three lines. The empty message follows the table, so the header row still shows.
    for(int i=0;i<rows.length();i++){JSONObject r=rows.optJSONObject(i);if(r==null)continue;TableRow row=new TableRow(this);row.setBackgroundColor(r.has("aceptado")&&r.optInt("aceptado")==0?AppColors.ERROR_SURFACE:(i%2==0?AppColors.SURFACE_ALT:AppColors.SURFACE));for(int c=0;c<cols.length();c++){TextView cell=text(value(r.opt(cols.optString(c))),12,ink);cell.setPadding(dp(8),dp(11),dp(8),dp(11));cell.setMaxWidth(dp(155));cell.setMaxLines(3);row.addView(cell);}if(action!=null)row.setOnClickListener(x->action.run(r));table.addView(row);}TableStyle.apply(table);hs.addView(table);body.addView(hs);if(rows.length()==0)body.addView(text("No se encontraron registros.",13,muted));}
  /**
   * Loads the client and marks it with opciones=true before showing the sheet. The sheet callback
   * leads to the full client detail page.
   */
  private void customerPreview(String id){request("GET","modulos/clientes/"+encode(id),null,d->{JSONObject customer=d.getJSONObject("detalle").getJSONObject("cliente");customer.put("opciones",true);CustomerSheet.show(this,customer,vault.get("domain"),phonePrefix,mapsKey,s->detail("clientes",id));});}
  /**
   * commission is a double, so the default sends "porcentaje=10.0". A value of 12.5 sends
   * "porcentaje=12.5". The month filter is added when set.
   */
  private void detail(String module,String id){page(moduleName(module),module);body.addView(button("← Volver",()->list(module,"",1)));request("GET","modulos/"+module+"/"+encode(id)+"?porcentaje="+commission+(monthFilter.isEmpty()?"":"&mes="+encode(monthFilter)),null,d->{JSONObject record=d.getJSONObject("registro");JSONObject detail=d.optJSONObject("detalle");
      // Routes are handed to RoutePanel and the method returns, so none of the generic actions
      // below appear. Ownership compares the route's user_id with the stored userId as strings,
      // and only the owner can navigate. A "cliente" action finds the point by id and opens it
      // through monitorPoint.
      if((module.equals("rutas")||module.equals("monitoreo"))&&detail!=null&&detail.optJSONObject("ruta")!=null){JSONObject route=detail.getJSONObject("ruta");boolean owner=String.valueOf(route.optLong("user_id")).equals(vault.get("userId"));RoutePanel.mount(this,body,route,owner,(action,pointId)->{if(action.equals("actualizar"))detail(module,id);else if(action.equals("monitorear"))monitor(module,id);else if(action.equals("navegar")&&owner)startActivity(new Intent(this,MainActivity.class).putExtra("route_id",route.optLong("id")).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));else if(action.equals("cliente")){JSONArray points=route.optJSONArray("clientes");if(points!=null)for(int i=0;i<points.length();i++){JSONObject point=points.optJSONObject(i);if(point!=null&&point.optLong("id")==pointId){monitorPoint(id,String.valueOf(pointId),String.valueOf(point.optLong("cliente_id")));return;}}}});return;}
      // Exports appear only for these modules. Notes offer PDF only.
      LinearLayout actions=row();if(Arrays.asList("liquidacion","cartera","sesiones","notas").contains(module)){actions.addView(button("PDF",()->download(module,id,"pdf")));if(!module.equals("notas"))actions.addView(button("Excel",()->download(module,id,"excel")));}
      // Clients and products are deleted through api DELETE; categories through the
      // eliminar-categoria action. Editing prefers the nested cliente, producto or usuario object
      // over the raw record. "Abrir mesa de cobro" stores this session in collectionSessionId
      // before opening the desk. No cobrado pre-fills the client's cobrador_id when detail has a
      // cliente.
      if(module.equals("ventas"))actions.addView(button("Anular venta",()->form("Anular venta","anular-venta",record.optLong("id"),new JSONObject(),new String[]{"motivo|Motivo de anulación|text"})));if(Arrays.asList("clientes","productos").contains(module))actions.addView(button("Eliminar",()->confirm("¿Eliminar este registro? Laravel comprobará que no tenga operaciones vinculadas.",()->api("DELETE",module+"/"+id,null,x->list(module,"",1)))));if(module.equals("categorias"))actions.addView(button("Eliminar",()->confirm("¿Eliminar esta categoría?",()->operate("eliminar-categoria",record.optLong("id"),new JSONObject(),()->list(module,"",1)))));if(module.equals("ventas"))actions.addView(button("Editar cuenta",()->form("Editar financiamiento","editar-venta",record.optLong("id"),record,new String[]{"subtotal|Subtotal|number","interes_porcentaje|Interés (%)|number","cantidad_cuotas|Cantidad de cuotas|number","entrega_inicial|Entrega inicial|number","fecha_primer_vencimiento|Primera cuota (AAAA-MM-DD)|text","saldo_objetivo|Saldo pendiente real (opcional)|number","motivo_ajuste|Motivo del reajuste|text","password_autorizacion|Código del administrador autorizado|password"})));if(Arrays.asList("rutas","monitoreo").contains(module))actions.addView(button("Mapa en vivo",()->monitor(module,id)));if(module.equals("liquidacion"))actions.addView(button("Comisión %",()->editor("Porcentaje de comisión",new JSONObject(),new String[]{"porcentaje|Porcentaje|number"},p->{commission=p.optDouble("porcentaje",10);if(activeEditor!=null)activeEditor.dismiss();detail(module,id);})));if(Arrays.asList("clientes","productos","usuarios","categorias").contains(module)){JSONObject current=detail==null?null:detail.optJSONObject(module.equals("clientes")?"cliente":module.equals("productos")?"producto":"usuario");actions.addView(button("Editar",()->edit(module,current==null?record:current)));}if(module.equals("configuracion"))actions.addView(button("Editar",()->form("Configuración","guardar-configuracion",record.optLong("id"),record,new String[]{"valor|Valor|text"})));if(module.equals("sesiones")){actions.addView(button("Abrir mesa de cobro",()->{collectionSessionId=record.optLong("id");collection("");}));}if(module.equals("sesiones")&&record.optString("estado").equals("activa"))actions.addView(button("Finalizar sesión",()->confirm("¿Finalizar esta sesión?",()->operate("finalizar-sesion",record.optLong("id"),new JSONObject(),()->detail(module,id)))));if(module.equals("ventas")||module.equals("cobrar")){actions.addView(button("Cobrar",()->payment(record,detail)));actions.addView(button("Ajustar saldo",()->form("Ajustar saldo","ajustar-saldo",record.optLong("id"),new JSONObject(),new String[]{"saldo|Nuevo saldo|number","motivo|Motivo del ajuste|text","password_autorizacion|Código del administrador autorizado|password"})));actions.addView(button("Nota de crédito",()->credit(record,detail)));actions.addView(button("No cobrado",()->{try{JSONObject data=new JSONObject().put("venta_id",record.optLong("id")).put("tarjeta_numero",record.optString("numero_tarjeta"));if(detail!=null&&detail.optJSONObject("cliente")!=null)data.put("cobrador_id",detail.getJSONObject("cliente").opt("cobrador_id"));form("Registrar no cobrado","no-cobrado",0,data,new String[]{"sesion_id|Sesión|ref:sesiones","observaciones|Observaciones|text"});}catch(Exception e){error(e.getMessage());}}));}
      // Voiding is offered only for an active collection and for notes that are not already
      // voided. The action row scrolls sideways because its button count varies by module. The
      // contact block appears only when detail has a cliente, and the record and detail are
      // rendered after it.
      if(module.equals("cobranzas")&&record.optString("estado").equals("activo"))actions.addView(button("Anular cobro",()->form("Anular cobro","anular-cobro",record.optLong("id"),new JSONObject(),new String[]{"motivo|Motivo|text"})));if(module.equals("notas")&&!record.optString("estado").equals("anulada"))actions.addView(button("Anular nota",()->form("Anular nota de crédito","anular-nota",record.optLong("id"),new JSONObject(),new String[]{"motivo|Motivo de anulación|text"})));if(module.equals("notas"))actions.addView(button("Editar",()->form("Editar nota","editar-nota",record.optLong("id"),record,new String[]{"fecha_nota|Fecha (AAAA-MM-DD)|text","monto_descuento|Descuento|number","monto_efectivo|Efectivo|number","motivo|Motivo|text"})));if(module.equals("notas"))actions.addView(button("Aplicar",()->confirm("¿Aplicar la nota de crédito?",()->operate("aplicar-nota",record.optLong("id"),new JSONObject(),()->detail(module,id)))));if(module.equals("whatsapp"))actions.addView(button("Eliminar",()->{try{JSONObject data=new JSONObject().put("accion","eliminar").put("confirmado",true);confirm("¿Eliminar este registro de mensajería?",()->operate("whatsapp-accion",record.optLong("id"),data,()->list(module,"",1)));}catch(Exception e){error(e.getMessage());}}));HorizontalScrollView actionsScroll=new HorizontalScrollView(this);actionsScroll.setHorizontalScrollBarEnabled(false);actionsScroll.addView(actions);body.addView(actionsScroll);if(detail!=null&&detail.optJSONObject("cliente")!=null)contact(detail.optJSONObject("cliente"));render(record,"Información",0);render(detail,"Detalle",0);});}
  /**
   * Recursion stops past depth 5, so at most six nesting levels are drawn, and empty objects or
   * arrays draw nothing. The listed keys are never shown. For arrays, columns come from the first
   * element's scalar keys, leaving out keys containing password or token or starting with foto. An
   * array whose first item is not an object shows only its count heading.
   */
  private void render(Object value,String label,int depth){if(value==null||value==JSONObject.NULL||depth>5)return;if(value instanceof JSONObject){JSONObject o=(JSONObject)value;if(o.length()==0)return;body.addView(text(pretty(label),16,accent));Iterator<String> it=o.keys();while(it.hasNext()){String k=it.next();if(Arrays.asList("user","created_by","preferencias_apariencia","foto_url","password","remember_token","token","api_key","maps_key","foto_casa_url","foto_cliente_url","badge_estado").contains(k))continue;Object child=o.opt(k);if(child instanceof JSONObject||child instanceof JSONArray)render(child,k,depth+1);else{LinearLayout line=row();line.setPadding(dp(10),dp(2),dp(10),dp(2));line.setBackgroundColor(AppColors.SURFACE);line.addView(text(pretty(k),11,muted),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));TextView cell=text(value(child),12,ink);cell.setGravity(Gravity.END);line.addView(cell,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));body.addView(line);}}}else if(value instanceof JSONArray){JSONArray a=(JSONArray)value;if(a.length()==0)return;body.addView(text(pretty(label)+" · "+a.length(),15,accent));JSONObject first=a.optJSONObject(0);if(first==null)return;JSONArray cols=new JSONArray();Iterator<String> it=first.keys();while(it.hasNext()){String k=it.next();if(!(first.opt(k) instanceof JSONObject)&&!(first.opt(k) instanceof JSONArray)&&!k.contains("password")&&!k.startsWith("foto")&&!k.contains("token"))cols.put(k);}table(a,cols,null);}}
  /**
   * The action runs only on Confirmar. Cancelar just closes the dialog.
   */
  private void confirm(String message,Runnable action){new AlertDialog.Builder(this).setTitle("Confirmar operación").setMessage(message).setPositiveButton("Confirmar",(d,w)->action.run()).setNegativeButton("Cancelar",null).show();}
  /**
   * Posts to acciones/<action>/<id>; creating actions pass id 0. The response body is ignored
   * here, since request already shows its message, and done runs only after success.
   */
  private void operate(String action,long id,JSONObject data,Runnable done){request("POST","acciones/"+action+"/"+id,data,x->done.run());}
  private void notice(String message,boolean success){AppNotice.show(this,message,success);}

  /**
   * Pre-fills type individual and the month as the first seven characters of serverDate (AAAA-MM),
   * or empty before the catalog has loaded. A created session's id is stored so the desk reopens
   * on it.
   */
  private void createCollectionSession(){try{editor("Crear sesión de cobranza",new JSONObject().put("tipo","individual").put("mes",serverDate.length()>=7?serverDate.substring(0,7):""),new String[]{"tipo|Tipo|enum:individual,global","mes|Mes (AAAA-MM)|text","cobrador_id|Cobrador|ref:cartera"},data->request("POST","acciones/crear-sesion/0",data,response->{JSONObject record=response.optJSONObject("data");if(record!=null)collectionSessionId=record.optLong("id");notice("Sesión creada correctamente",true);collection("");}));}catch(Exception e){error(e.getMessage());}}
  /**
   * A local title shadows the page title field on purpose. With no session chosen the page stops
   * after the session buttons. query already starts with "&", so it is appended to the URL as is.
   */
  private void collection(String query){page("Cobrar tarjeta","cobrar");TextView title=text("Mesa de cobranzas",23,ink);title.setTypeface(null,Typeface.BOLD);body.addView(title);LinearLayout start=row();start.addView(button("Elegir sesión",()->picker("sesiones",c->{collectionSessionId=c.optLong("id");collection("");})));start.addView(button("＋ Crear sesión",this::createCollectionSession));body.addView(start);if(collectionSessionId==0){body.addView(text("Seleccioná una sesión de cobranza para comenzar.",14,muted));return;}
    // The session owner's user id is kept in collectionOwner for no-cobrado records made from this
    // desk.
    request("GET","mesa?sesion_id="+collectionSessionId+query,null,d->{JSONObject s=d.getJSONObject("sesion");collectionOwner=s.optLong("user_id");boolean active=s.optString("estado").equals("activa");LinearLayout head=col();head.setPadding(dp(14),dp(14),dp(14),dp(14));head.setBackground(shape(AppColors.SURFACE));head.addView(text(s.optString("numero_sesion"),15,accent));head.addView(text(s.optString("mes_referencia")+" · "+(active?"ACTIVA":"FINALIZADA"),11,muted));JSONObject user=s.optJSONObject("usuario");if(user!=null)head.addView(text(user.optString("name"),14,ink));body.addView(head);LinearLayout tools=row();tools.addView(button("↻ Actualizar",()->collection("")));tools.addView(button("Historial",()->detail("sesiones",String.valueOf(collectionSessionId))));body.addView(tools);
      // Search appears only for an active session and needs at least one of card or ID number.
      // Both parameters are always sent, even if one is empty.
      if(active){body.addView(text("Buscar cuenta",17,ink));EditText card=new EditText(this);card.setSingleLine(true);card.setTextSize(14);card.setHint("Número de tarjeta");body.addView(card);EditText cedula=new EditText(this);cedula.setSingleLine(true);cedula.setTextSize(14);cedula.setHint("Cédula del cliente");body.addView(cedula);body.addView(button("⌕ Buscar tarjeta o cédula",()->{String number=card.getText().toString().trim(),ced=cedula.getText().toString().trim();if(number.isEmpty()&&ced.isEmpty()){error("Ingresá un número de tarjeta o una cédula.");return;}collection("&tarjeta="+encode(number)+"&cedula="+encode(ced));}));
        // The sales block appears only when the response has a ventas key. Tapping a sale loads
        // the full account before showing its action dialog.
        if(d.has("ventas")){if(d.optBoolean("sin_deuda"))notice(d.optString("message"),true);JSONArray sales=d.optJSONArray("ventas");if(sales!=null&&sales.length()>0){notice(d.optString("message"),true);table(sales,new JSONArray().put("numero_tarjeta").put("cliente_nombre").put("total_pendiente"),c->request("GET","modulos/cobrar/"+c.optLong("id"),null,account->collectionAccount(account.getJSONObject("registro"),account.getJSONObject("detalle"))));}}}
      // Each movement offers a read-only summary or a void form. After voiding, form() reloads the
      // desk because current is "cobrar".
      body.addView(text("Movimientos de la sesión",18,ink));JSONArray payments=d.optJSONArray("cobros");if(payments!=null)table(payments,new JSONArray().put("numero_recibo").put("numero_tarjeta").put("cliente_nombre").put("monto_cobrado").put("estado").put("fecha_hora"),c->new AlertDialog.Builder(this).setTitle("Movimiento #"+c.optLong("id")).setItems(new String[]{"Ver detalle","Anular movimiento"},(x,w)->{if(w==0)new AlertDialog.Builder(this).setTitle(c.optString("cliente_nombre")).setMessage("Tarjeta "+c.optString("numero_tarjeta")+"\nMonto: "+number(c.opt("monto_cobrado"))+"\nEstado: "+c.optString("estado")+"\n"+c.optString("fecha_hora")).setPositiveButton("Cerrar",null).show();else form("Anular movimiento","anular-movimiento",c.optLong("id"),new JSONObject(),new String[]{"motivo|Motivo de anulación|text"});}).show());
      // Exports here always use the desk's session id. Finalizing reloads the desk, which then
      // shows the session as finished.
      LinearLayout exports=row();exports.addView(button("PDF",()->download("sesiones",String.valueOf(collectionSessionId),"pdf")));exports.addView(button("Excel",()->download("sesiones",String.valueOf(collectionSessionId),"excel")));body.addView(exports);if(active)body.addView(button("Finalizar sesión",()->confirm("¿Finalizar esta sesión de cobranza?",()->operate("finalizar-sesion",collectionSessionId,new JSONObject(),()->collection("")))));});}
  /**
   * The no-cobrado form from the desk is pre-filled with the session owner as collector, the
   * current session and serverDate. The dialog is screen width minus 28 dp.
   */
  private void collectionAccount(JSONObject account,JSONObject detail){Dialog dialog=new Dialog(this);LinearLayout body=col();body.setPadding(dp(20),dp(24),dp(20),dp(20));body.setBackground(shape(AppColors.SURFACE));body.addView(text(account.optString("cliente_nombre"),20,ink));body.addView(text("Tarjeta "+account.optString("numero_tarjeta")+" · Saldo "+number(account.opt("total_pendiente")),14,accent));body.addView(button("Registrar pago parcial o total",()->{dialog.dismiss();payment(account,detail);}));body.addView(button("Registrar no cobrado",()->{dialog.dismiss();try{form("Registrar no cobrado","no-cobrado",0,new JSONObject().put("venta_id",account.optLong("id")).put("tarjeta_numero",account.optString("numero_tarjeta")).put("cobrador_id",collectionOwner).put("sesion_id",collectionSessionId).put("fecha_cobro",serverDate),new String[]{"fecha_cobro|Fecha (AAAA-MM-DD)|text","observaciones|Observaciones|text"});}catch(Exception e){error(e.getMessage());}}));body.addView(button("Ver cuotas e historial",()->{dialog.dismiss();detail("cobrar",String.valueOf(account.optLong("id")));}));body.addView(button("Cerrar",dialog::dismiss));dialog.setContentView(body);dialog.show();if(dialog.getWindow()!=null)dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels-dp(28),WRAP_CONTENT);}
  /**
   * The UUID is made once when the form opens. Every Guardar in that editor copies values, so
   * repeated saves send the same operacion_uuid. Monto defaults to the full pending total. On the
   * desk with a session chosen, the session is fixed and its picker hidden; otherwise sesion_id
   * starts as JSON null and must be picked.
   */
  private void payment(JSONObject sale,JSONObject detail){try{JSONObject data=new JSONObject().put("operacion_uuid",UUID.randomUUID().toString()).put("venta_id",sale.getLong("id")).put("monto",sale.opt("total_pendiente")).put("metodo_pago","efectivo").put("fecha_cobro",serverDate).put("sesion_id",current.equals("cobrar")&&collectionSessionId>0?collectionSessionId:JSONObject.NULL);if(detail!=null&&detail.optJSONObject("cliente")!=null)data.put("cobrador_id",detail.getJSONObject("cliente").opt("cobrador_id"));form("Registrar cobro","cobrar",0,data,current.equals("cobrar")&&collectionSessionId>0?new String[]{"monto|Monto a cobrar|number","fecha_cobro|Fecha (AAAA-MM-DD)|text","metodo_pago|Método|enum:efectivo,transferencia,tarjeta,cheque,qr,debito","referencia|Referencia|text"}:new String[]{"monto|Monto a cobrar|number","sesion_id|Sesión de cobranza|ref:sesiones","fecha_cobro|Fecha (AAAA-MM-DD)|text","metodo_pago|Método|enum:efectivo,transferencia,tarjeta,cheque,qr,debito","referencia|Referencia|text"});}catch(Exception e){error(e.getMessage());}}
  /**
   * Needs detail.cliente.id. A null detail or a missing cliente throws, and the failure goes to
   * error instead of opening the form. The type defaults to bonificacion.
   */
  private void credit(JSONObject sale,JSONObject detail){try{form("Nueva nota","crear-nota",0,new JSONObject().put("venta_id",sale.getLong("id")).put("cliente_id",detail.getJSONObject("cliente").getLong("id")).put("tipo","bonificacion"),new String[]{"tipo|Tipo|enum:bonificacion,descuento_pronto_pago,acuerdo_cancelacion,anulacion,error,devolucion","monto_descuento|Descuento|number","monto_efectivo|Efectivo|number","motivo|Motivo|text","aplicar_automaticamente|Aplicar ahora|enum:0,1","sesion_id|Sesión (si hay efectivo)|ref:sesiones"});}catch(Exception e){error(e.getMessage());}}
  /**
   * After success, a note edit (id above 0 on the notas page) reloads that note, the desk reloads
   * itself, and any other page returns to page 1 of the current module list.
   */
  private void form(String title,String action,long id,JSONObject values,String[]fields){editor(title,values,fields,body->operate(action,id,body,()->{if(id>0&&current.equals("notas"))detail("notas",String.valueOf(id));else if(current.equals("cobrar"))collection("");else list(current,"",1);}));}
  /**
   * Receives the merged field values when the user confirms Guardar.
   */
  private interface Save{void run(JSONObject data);}
  // Field specs are "key|label|type"; type is text, number, password, enum:a,b or ref:module.
  private void editor(String title,JSONObject values,String[]fields,Save save){Dialog dialog=new Dialog(this);LinearLayout root=col();root.setPadding(dp(22),dp(20),dp(22),dp(20));root.setBackgroundColor(bg);TextView heading=text(title,22,ink);heading.setTypeface(null,Typeface.BOLD);root.addView(heading);ScrollView scroll=new ScrollView(this);LinearLayout panel=col();scroll.addView(panel);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));Map<String,EditText>inputs=new LinkedHashMap<>();Map<String,Object>selected=new HashMap<>();
    // A spec with only two parts defaults to text. Boolean values map to "1" and "0" to match enum
    // options, so controla_stock true selects "1". An unmatched value leaves option 0 selected,
    // and it is still recorded and sent. editar_cedula toggles the cedula input only for an
    // existing record. A ref button shows "Registro #<id>", or "Seleccionar…" while null, until a pick stores the new id. Only
    // "motivo" inputs are multi-line.
    for(String raw:fields){String[] parts=raw.split("\\|",3);String key=parts[0],type=parts.length>2?parts[2]:"text";panel.addView(text(parts[1],12,muted));if(type.startsWith("enum:")){String[]options=type.substring(5).split(",");Spinner spinner=new Spinner(this);SelectorStyle.configure(spinner,Arrays.asList(options));String current=values.optString(key);if(current.equals("true"))current="1";if(current.equals("false"))current="0";for(int i=0;i<options.length;i++)if(options[i].equals(current))spinner.setSelection(i);selected.put(key,options[spinner.getSelectedItemPosition()]);spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>parent,View x,int pos,long id){selected.put(key,options[pos]);if(key.equals("editar_cedula")&&values.has("id")&&inputs.get("cedula")!=null)inputs.get("cedula").setEnabled(options[pos].equals("1"));}public void onNothingSelected(AdapterView<?>parent){}});panel.addView(spinner,new LinearLayout.LayoutParams(MATCH_PARENT,dp(44)));}else if(type.startsWith("ref:")){Button picker=button(!values.isNull(key)?"Registro #"+values.optString(key):"Seleccionar…",()->{});selected.put(key,values.opt(key));picker.setOnClickListener(x->picker(type.substring(4),c->{selected.put(key,c.opt("id"));picker.setText(display(c));}));panel.addView(picker);}else{EditText input=new EditText(this);input.setTextSize(14);input.setTextColor(ink);input.setSingleLine(!key.equals("motivo"));input.setBackground(shape(AppColors.SURFACE));input.setPadding(dp(12),dp(8),dp(12),dp(8));if(type.equals("number"))input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);if(key.contains("password"))input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);if(values.has(key))input.setText(values.optString(key,""));inputs.put(key,input);panel.addView(input,new LinearLayout.LayoutParams(MATCH_PARENT,dp(46)));}}
    // Save starts from a copy of values made by a JSON round trip, so the caller's object is never
    // changed. Blank text removes its key, so a cleared field is not sent at all. Non-null choices
    // overwrite, and a confirmation always comes before save. The dialog cannot be cancelled by
    // back, and Cancelar does nothing while writing.
    LinearLayout action=row();action.addView(button("Cancelar",()->{if(!writing)dialog.dismiss();}));action.addView(button("Guardar",()->{try{JSONObject data=new JSONObject(values.toString());for(Map.Entry<String,EditText>e:inputs.entrySet()){String text=e.getValue().getText().toString().trim();if(!text.isEmpty())data.put(e.getKey(),text);else data.remove(e.getKey());}for(Map.Entry<String,Object>e:selected.entrySet())if(e.getValue()!=null&&e.getValue()!=JSONObject.NULL)data.put(e.getKey(),e.getValue());confirm("¿Guardar los cambios?",()->save.run(data));}catch(Exception e){error(e.getMessage());}}));root.addView(action);dialog.setContentView(root);dialog.setCancelable(false);dialog.show();activeEditor=dialog;if(dialog.getWindow()!=null)dialog.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);}
  /**
   * Card plus client name wins. Otherwise the first present key in the list is used, with
   * apellidos appended when present, and "#<id>" is the last resort.
   */
  private String display(JSONObject c){if(c.has("numero_tarjeta")&&c.has("cliente_nombre"))return"Tarjeta "+c.optString("numero_tarjeta")+" · "+c.optString("cliente_nombre");for(String key:new String[]{"name","nombre","numero_sesion","numero_tarjeta","nombres","codigo","clave"})if(c.has(key))return c.optString(key)+(c.has("apellidos")?" "+c.optString("apellidos"):"");return"#"+c.optString("id");}
  /**
   * For cobrar the main box is the card number and a second box takes the ID number; sesiones adds
   * an optional month. Each load clears the results first, so "Más" replaces the list with the
   * next page instead of appending. load is held in a one-element array so its own "Más" button
   * can call it again.
   */
  private void picker(String module,RowAction action){Dialog dialog=new Dialog(this);LinearLayout root=col();root.setPadding(dp(18),dp(20),dp(18),dp(18));root.setBackgroundColor(bg);root.addView(text("Seleccionar · "+moduleName(module),18,ink));EditText search=new EditText(this);search.setHint(module.equals("sesiones")?"Buscar sesión o cobrador":"Buscar por nombre, tarjeta o número");search.setTextSize(13);root.addView(search);EditText month=new EditText(this);month.setTextSize(13);month.setSingleLine(true);month.setHint("Mes y año (AAAA-MM), opcional");if(module.equals("sesiones"))root.addView(month);EditText cedula=new EditText(this);cedula.setTextSize(13);cedula.setSingleLine(true);cedula.setHint("Cédula del cliente");if(module.equals("cobrar")){search.setHint("Número de tarjeta");root.addView(cedula);}ScrollView sc=new ScrollView(this);LinearLayout results=col();sc.addView(results);root.addView(sc,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));int[]pagina={1};Runnable[]load=new Runnable[1];load[0]=()->request("GET","modulos/"+module+"?search="+encode(module.equals("cobrar")?"":search.getText().toString())+(module.equals("cobrar")?"&tarjeta="+encode(search.getText().toString())+"&cedula="+encode(cedula.getText().toString()):"")+(module.equals("sesiones")&&!month.getText().toString().trim().isEmpty()?"&mes="+encode(month.getText().toString().trim()):"")+"&page="+pagina[0],null,d->{results.removeAllViews();JSONArray rows=d.getJSONArray("data");if(rows.length()==0)results.addView(text("No se encontraron registros con estos datos.",13,muted));for(int i=0;i<rows.length();i++){JSONObject c=rows.getJSONObject(i);TextView option=text(display(c)+(c.has("estado")?" · "+c.optString("estado"):""),14,ink);option.setPadding(dp(8),dp(14),dp(8),dp(14));option.setOnClickListener(x->{dialog.dismiss();action.run(c);});results.addView(option);}if(pagina[0]<d.optInt("paginas"))results.addView(button("Más",()->{pagina[0]++;load[0].run();}));});
    // Buscar resets to page 1, and the first page loads as soon as the dialog opens.
    root.addView(button("Buscar",()->{pagina[0]=1;load[0].run();}));root.addView(button("Cerrar",dialog::dismiss));dialog.setContentView(root);dialog.show();if(dialog.getWindow()!=null)dialog.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);load[0].run();}
  /**
   * Any module not matched here falls through to the category fields.
   */
  private void edit(String module,JSONObject values){String[]fields=module.equals("clientes")?new String[]{"nombres|Nombres|text","apellidos|Apellidos|text","cedula|Cédula|text","telefono|Teléfono|text","ciudad|Ciudad|text","direccion|Dirección|text","latitud|Latitud|text","longitud|Longitud|text","cobrador_id|Cobrador (individual)|ref:cartera"}:module.equals("productos")?new String[]{"codigo|Código|text","nombre|Nombre|text","descripcion|Descripción|text","categoria_id|Categoría|ref:categorias","precio_compra|Precio de compra|number","precio_venta|Precio de venta|number","stock|Stock|number","controla_stock|Controlar stock|enum:0,1"}:module.equals("usuarios")?new String[]{"name|Nombre|text","email|Correo|text","telefono|Teléfono|text","rol|Rol|enum:usuario,administrador,cobrador,vendedor","estado|Estado|enum:activo,inactivo","password|Contraseña (opcional al editar)|text","password_confirmation|Confirmar contraseña|text"}:new String[]{"nombre|Nombre|text","descripcion|Descripción|text","estado|Estado|enum:1,0"};
    // Editing an existing client adds the editar_cedula switch. Clients and products save through
    // api, POST for new and PUT with the id to edit, so client 42 is saved with PUT clientes/42.
    // Users and categories use the guardar-<module> action with id 0 for new.
    if(module.equals("clientes")&&values.has("id")){ArrayList<String>list=new ArrayList<>(Arrays.asList(fields));list.add("editar_cedula|Habilitar cambio de cédula|enum:0,1");fields=list.toArray(new String[0]);}editor(values.has("id")?"Editar "+moduleName(module):"Nuevo registro",values,fields,data->{long id=values.optLong("id");String api=!module.equals("usuarios")&&!module.equals("categorias")?module:null;if(api!=null)api(id==0?"POST":"PUT",api+(id>0?"/"+id:""),data,x->list(module,"",1));else operate("guardar-"+module,id,data,()->list(module,"",1));});}

  /**
   * "all" needs a month filter or a synced serverDate. Polling bypasses request: it uses no
   * generation check and no progress bar, with busy blocking overlap and a showing dialog and a
   * live activity required. For "all", desde carries the highest event id seen so far. Data goes
   * to showRoute in the page, or showMonitorError on failure, and the finally block schedules the
   * next poll after 5 s while live is checked. The first poll waits for onPageFinished, and all
   * page navigation is blocked. Dismissing stops the timer and destroys the WebView.
   */
  private void monitor(String module,String id){if(id.equals("all")&&monthFilter.isEmpty()&&serverDate.length()<7){error("Espere la sincronización con el servidor o seleccione el mes.");return;}Dialog d=new Dialog(this);LinearLayout root=col();root.setBackgroundColor(bg);root.setPadding(dp(10),dp(10),dp(10),dp(10));LinearLayout top=row();top.addView(button("Cerrar mapa",d::dismiss));CheckBox live=new CheckBox(this);live.setText("En vivo · 5 s");live.setChecked(true);top.addView(live);root.addView(top);WebView wv=new WebView(this);wv.getSettings().setJavaScriptEnabled(true);wv.getSettings().setAllowFileAccess(false);wv.getSettings().setAllowContentAccess(false);wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);wv.addJavascriptInterface(new Object(){@JavascriptInterface public void point(String pointId,String clientId,String routeId){runOnUiThread(()->monitorPoint(routeId,pointId,clientId));}},"AndroidMonitor");root.addView(wv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));Handler handler=new Handler(Looper.getMainLooper());Runnable[]loader=new Runnable[1];boolean[]busy={false};long[]lastEvent={0};loader[0]=()->{if(!d.isShowing()||busy[0]||isDestroyed())return;busy[0]=true;worker.execute(()->{try{String path=id.equals("all")?"/../movil/admin/monitoreo?mes="+encode(monthFilter.isEmpty()&&serverDate.length()>=7?serverDate.substring(0,7):monthFilter)+(collectorFilter>0?"&cobrador_id="+collectorFilter:"")+"&desde="+lastEvent[0]:"/../movil/admin/modulos/"+module+"/"+encode(id);JSONObject data=Api.request(vault,"GET",path,null);if(id.equals("all")){JSONArray events=data.optJSONArray("eventos");if(events!=null)for(int i=0;i<events.length();i++)lastEvent[0]=Math.max(lastEvent[0],events.optJSONObject(i).optLong("id"));}runOnUiThread(()->{if(!d.isShowing())return;wv.evaluateJavascript("showRoute("+JSONObject.quote(mapsKey)+","+(id.equals("all")?data:data.optJSONObject("detalle"))+")",null);});}catch(Exception e){runOnUiThread(()->{if(d.isShowing())wv.evaluateJavascript("showMonitorError("+JSONObject.quote("Sin conexión con el servidor. Reintentando…")+")",null);});}finally{runOnUiThread(()->{busy[0]=false;if(d.isShowing()&&live.isChecked())handler.postDelayed(loader[0],5000);});}});};wv.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView view,String url){loader[0].run();}@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}});live.setOnCheckedChangeListener((x,on)->{handler.removeCallbacksAndMessages(null);if(on)loader[0].run();});d.setContentView(root);d.setOnDismissListener(x->{handler.removeCallbacksAndMessages(null);wv.removeJavascriptInterface("AndroidMonitor");wv.destroy();});d.show();if(d.getWindow()!=null)d.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);try{String html=new String(Streams.read(getAssets().open("monitor.html")),StandardCharsets.UTF_8);wv.loadDataWithBaseURL(vault.get("domain")+"/movil/monitor",html,"text/html","UTF-8",null);}catch(Exception e){error(e.getMessage());}}
  // The house photo is only fetched from the configured server host.
  private void contact(JSONObject customer){String photo=customer.optString("foto_casa_url","");if(!photo.isEmpty()&&!photo.equals("null")){ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setBackground(shape(AppColors.SURFACE));image.setClipToOutline(true);body.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,dp(220)));worker.execute(()->{try{if(!new URI(photo).getHost().equals(new URI(vault.get("domain")).getHost()))return;HttpURLConnection c=(HttpURLConnection)new URL(photo).openConnection();c.setConnectTimeout(10000);c.setReadTimeout(10000);c.setInstanceFollowRedirects(false);try{if(c.getResponseCode()==200){BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=2;Bitmap b=BitmapFactory.decodeStream(c.getInputStream(),null,o);runOnUiThread(()->image.setImageBitmap(b));}}finally{c.disconnect();}}catch(Exception ignored){}});}String phone=customer.optString("telefono","");if(!phone.isEmpty()){body.addView(text(phone,15,accent));LinearLayout actions=row();actions.addView(button("Llamar",()->startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone)))));actions.addView(button("WhatsApp",()->{String clean=phone.replaceAll("[^0-9]","");if(clean.startsWith("00"))clean=clean.substring(2);if(clean.startsWith("0"))clean=phonePrefix+clean.substring(1);startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/"+clean)));}));body.addView(actions);}}

  /**
   * The header fields are collected first. Saving them moves to the product step with an empty
   * item list.
   */
  private void newSale(){editor("Nueva venta",new JSONObject(),new String[]{"cliente_id|Cliente|ref:clientes","numero_tarjeta|Número de tarjeta|text","cobrador_id|Cobrador (individual)|ref:cartera","cantidad_cuotas|Cantidad de cuotas|number","interes_porcentaje|Interés (%)|number","entrega_inicial|Entrega inicial|number","fecha_primer_vencimiento|Primera cuota (AAAA-MM-DD)|text"},sale->saleItems(sale,new ArrayList<>()));}
  /**
   * Each added item rebuilds the page around the same mutable list. The editor is dismissed here
   * because its save makes no server call. The totals use subtotal × (1 + interest/100), minus the
   * down payment, divided by max(1, installments); a blank interest or down payment counts as 0.
   * For example 2×50000 + 1×100000 = 200000, at 10 % gives 220000, minus 20000 leaves 200000,
   * which is 50000 over 4 installments.
   */
  private void saleItems(JSONObject sale,ArrayList<JSONObject>items){if(activeEditor!=null){activeEditor.dismiss();activeEditor=null;}page("Productos de la venta","ventas");body.addView(text("Agregá los productos de la venta",20,ink));for(JSONObject item:items)body.addView(text(item.optString("nombre")+" · "+item.optString("cantidad")+" × "+item.optString("precio"),13,ink));body.addView(button("＋ Agregar producto",()->picker("productos",p->{try{editor("Producto",new JSONObject().put("id",p.optLong("id")).put("nombre",p.optString("nombre")).put("precio",p.opt("precio_venta")).put("cantidad",1),new String[]{"cantidad|Cantidad|number","precio|Precio|number"},d->{items.add(d);saleItems(sale,items);});}catch(Exception e){error(e.getMessage());}})));body.addView(button("Crear venta",()->{try{if(items.isEmpty()){error("Agregue al menos un producto");return;}JSONArray products=new JSONArray();double subtotal=0;for(JSONObject item:items){subtotal+=item.optDouble("precio")*item.optInt("cantidad");products.put(new JSONObject().put("id",item.optLong("id")).put("cantidad",item.optInt("cantidad")).put("precio",item.optDouble("precio")));}double total=subtotal*(1+sale.optDouble("interes_porcentaje",0)/100);double financed=total-sale.optDouble("entrega_inicial",0);int installments=sale.optInt("cantidad_cuotas",1);sale.put("productos",products).put("subtotal",subtotal).put("total",total).put("monto_cuota",financed/Math.max(1,installments));confirm("¿Registrar la venta por "+number(total)+"?",()->api("POST","ventas",sale,x->list("ventas","",1)));}catch(Exception e){error(e.getMessage());}}));}

  /**
   * The date is pre-filled with serverDate. A GPS or network position is pre-filled only when fine
   * location is granted and ServerClock.age reports under 120000. Location errors are ignored, so
   * the editor always opens.
   */
  private void newRoute(){JSONObject route=new JSONObject();try{route.put("fecha",serverDate);if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED){LocationManager lm=(LocationManager)getSystemService(LOCATION_SERVICE);Location l=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);if(l==null)l=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);if(l!=null&&ServerClock.age(l)<120000L)route.put("latitud",l.getLatitude()).put("longitud",l.getLongitude());}}catch(Exception ignored){}editor("Nueva ruta",route,new String[]{"nombre|Nombre de la ruta|text","fecha|Fecha (AAAA-MM-DD)|text","cobrador_id|Cobrador asignado|ref:cartera","latitud|Latitud del inicio (opcional)|number","longitud|Longitud del inicio (opcional)|number"},r->routeCards(r,new ArrayList<>()));}
  /**
   * × removes by the index captured when the page was built, then rebuilds. A card is refused if
   * already chosen or if its client's cobrador_id differs from the route's (optLong gives 0 when
   * missing). The route is created with id 0 and the chosen sale ids.
   */
  private void routeCards(JSONObject route,ArrayList<JSONObject>selected){if(activeEditor!=null){activeEditor.dismiss();activeEditor=null;}page("Tarjetas de la ruta","rutas");body.addView(text(route.optString("nombre"),23,ink));body.addView(text("Seleccioná las tarjetas del cobrador asignado",12,muted));for(int i=0;i<selected.size();i++){JSONObject c=selected.get(i);LinearLayout r=row();r.addView(text("Tarjeta "+c.optString("numero_tarjeta")+" · "+c.optString("cliente_nombre"),13,ink),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));int index=i;r.addView(button("×",()->{selected.remove(index);routeCards(route,selected);}));body.addView(r);}body.addView(button("＋ Agregar tarjeta",()->picker("cobrar",c->{for(JSONObject s:selected)if(s.optLong("id")==c.optLong("id")){error("La tarjeta ya está seleccionada");return;}request("GET","modulos/cobrar/"+c.optLong("id"),null,d->{if(d.getJSONObject("detalle").getJSONObject("cliente").optLong("cobrador_id")!=route.optLong("cobrador_id")){error("Esta tarjeta no pertenece al cobrador asignado a la ruta.");return;}selected.add(c);notice("Tarjeta agregada a la ruta",true);routeCards(route,selected);});})));body.addView(button("Crear ruta",()->{try{if(selected.isEmpty()){error("Agregá al menos una tarjeta");return;}JSONArray ids=new JSONArray();for(JSONObject sale:selected)ids.put(sale.optLong("id"));route.put("ventas",ids);confirm("¿Crear y asignar esta ruta?",()->operate("crear-ruta",0,route,()->list("rutas","",1)));}catch(Exception e){error(e.getMessage());}}));}

  /**
   * Reloads the route so the point is matched against current data, and reports an error if it is
   * gone. The ids arrive as strings, also from the map page, and are parsed when the visit is
   * built; a non-numeric id goes to error. The visit is posted only after confirmation.
   */
  private void monitorPoint(String routeId,String pointId,String customerId){request("GET","modulos/rutas/"+encode(routeId),null,d->{JSONArray points=d.getJSONObject("detalle").getJSONObject("ruta").optJSONArray("clientes");if(points==null)return;for(int i=0;i<points.length();i++){JSONObject p=points.getJSONObject(i);if(!String.valueOf(p.optLong("id")).equals(pointId))continue;CustomerSheet.show(this,RouteCustomer.data(p,new JSONObject()),vault.get("domain"),phonePrefix,mapsKey,status->{try{JSONObject visit=new JSONObject().put("ruta_id",Long.parseLong(routeId)).put("punto_id",Long.parseLong(pointId)).put("estado",status);confirm("¿Registrar esta visita como gestión administrativa?",()->request("POST","acciones/visita-ruta/0",visit,x->AppNotice.show(this,"Visita registrada con auditoría administrativa",true)));}catch(Exception e){error(e.getMessage());}});return;}error("La visita ya no pertenece a esta ruta.");});}

  /**
   * Builds the export URL from the stored domain with the same porcentaje and month as detail, and
   * sends the token as a Bearer header. A millisecond suffix keeps repeated exports from reusing a
   * file name, and "excel" maps to .xlsx. The file lands in the app's external Downloads folder.
   */
  private void download(String module,String id,String format){try{String path=vault.get("domain")+"/api/movil/admin/exportar/"+module+"/"+encode(id)+"/"+format+"?porcentaje="+commission+(monthFilter.isEmpty()?"":"&mes="+encode(monthFilter));DownloadManager.Request req=new DownloadManager.Request(Uri.parse(path));req.addRequestHeader("Authorization","Bearer "+vault.token());req.setTitle(module+"-"+id+"."+(format.equals("excel")?"xlsx":"pdf"));req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);req.setDestinationInExternalFilesDir(this,Environment.DIRECTORY_DOWNLOADS,module+"-"+id+"-"+System.currentTimeMillis()+"."+(format.equals("excel")?"xlsx":"pdf"));((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(req);Toast.makeText(this,"Descarga iniciada. Abra la notificación al finalizar.",Toast.LENGTH_LONG).show();}catch(Exception e){error(e.getMessage());}}
  /**
   * The maximum starts at 1, so an all-zero series still divides safely. Each bar uses the middle
   * 60 % of its slot, is at least 2 dp tall and is scaled against the maximum, so 50 against a
   * maximum of 200 fills a quarter of the plot. The last bar is drawn in ink, and four grid lines
   * split the plot into thirds.
   */
  private class TrendChart extends View{private final JSONArray values;private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);TrendChart(JSONArray values){super(AdminActivity.this);this.values=values;setBackground(shape(AppColors.SURFACE));setContentDescription("Evolución mensual de cobros");}@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);int n=values.length();if(n==0)return;double maximum=1;for(int i=0;i<n;i++)maximum=Math.max(maximum,values.optJSONObject(i).optDouble("monto"));float left=dp(14),top=dp(20),bottom=getHeight()-dp(32);float slot=(float)(getWidth()-dp(28))/n;paint.setColor(AppColors.LINE);paint.setStrokeWidth(dp(1));for(int i=0;i<4;i++){float y=top+(bottom-top)*i/3;canvas.drawLine(left,y,getWidth()-left,y,paint);}for(int i=0;i<n;i++){JSONObject item=values.optJSONObject(i);float x=left+i*slot+slot*.2f,height=(float)(item.optDouble("monto")/maximum)*(bottom-top);paint.setColor(i==n-1?ink:accent);canvas.drawRoundRect(x,bottom-Math.max(dp(2),height),x+slot*.6f,bottom,dp(4),dp(4),paint);paint.setColor(muted);paint.setTextSize(dp(9));paint.setTextAlign(Paint.Align.CENTER);canvas.drawText(item.optString("mes"),x+slot*.3f,bottom+dp(19),paint);}}}

  /**
   * Callbacks may throw. request and api catch the exception and pass its message to error.
   */
  private interface Done{void run(JSONObject value)throws Exception;}
  /**
   * The lock is checked again on every resume, and a locked session leaves before the update and
   * push work run.
   */
  @Override protected void onResume(){
    super.onResume();
    if(vault!=null){
      if(!AppSession.unlocked){
        startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();return;
      }
      UpdateGate.check(this,vault);
      PushClient.register(this);
      // The openNotifications flag is cleared before the activity starts, so it opens the
      // notifications screen only once.
      if(vault.get("openNotifications").equals("1")){
        vault.put("openNotifications","");
        startActivity(new Intent(this,NotificationsActivity.class));
      }
    }
  }
  /**
   * Runs on the worker after any queued calls. It removes the push device when a token is stored,
   * then logs out on the server. Both failures are ignored, so the local push logout, session lock
   * and return to MainActivity always happen.
   */
  private void logout(){worker.execute(()->{try{if(!vault.get("fcmToken").isEmpty())Api.request(vault,"DELETE","/../api/avisos/dispositivos",new JSONObject().put("token",vault.get("fcmToken")));Api.request(vault,"POST","/../movil/logout",new JSONObject());}catch(Exception ignored){}PushClient.logout(this);AppSession.lock(this);runOnUiThread(()->{startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));finish();});});}
  /**
   * Back does nothing while writing, returns any other page to the dashboard, and on the dashboard
   * shows a hint instead of leaving the activity.
   */
  @Override public void onBackPressed(){if(writing)return;if(!current.equals("dashboard"))dashboard();else new AlertDialog.Builder(this).setTitle("Administración").setMessage("Use el menú para cambiar de módulo o cerrar sesión.").setPositiveButton("Continuar",null).show();}
  /**
   * Bumping generation makes pending request callbacks drop their results. shutdown lets queued
   * tasks finish but accepts no new ones.
   */
  @Override protected void onDestroy(){generation++;worker.shutdown();super.onDestroy();}
}
