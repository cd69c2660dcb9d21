/*
 * The start. A locked session gets the login form: the domain goes through DomainPolicy (plain HTTP
 * only to a local host and only in a debuggable build) and POST /movil/login stores the session.
 * Once unlocked, a route_id extra opens that route, administrators go to AdminActivity and collectors
 * get their routes. The route screen lists the customers through RouteCustomer and CustomerSheet,
 * starts and stops TrackingService, follows its LOCATION and SYNC broadcasts, speaks through
 * RouteVoice and lists nearby clients for NearbyVisits.
 */
package com.branovex.campo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every screen is built in code by page, which replaces the whole content view, so the title, body
 * and status views stay valid only until the next page call.
 */
public final class MainActivity extends Activity {
    /**
     * A single thread runs every server call in the order it was submitted. call and the login
     * hand their results back with runOnUiThread, and onDestroy shuts the thread down.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    /**
     * title, body and status always point at the views of the newest page. voice is created on the
     * first route screen and kept for later ones.
     */
    private Vault vault; private LinearLayout body; private TextView title, status; private RouteVoice voice;
    /** The newest fix from TrackingService, the /rutas answer (sesiones, moneda, phone prefix, maps key) and the open route's points. */
    private Location fix; private JSONObject session=new JSONObject(); private JSONArray points; private long route;
    /**
     * The two broadcasts are told apart by the action's suffix. A LOCATION intent is rebuilt into
     * a Location from its extras, with missing ones read as 0, and stored as fix. Any other, the
     * SYNC one, shows its message on the current status line and is spoken when voice exists.
     */
    private final BroadcastReceiver receiver=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){if(i.getAction().endsWith(".LOCATION")){Location l=new Location("gps");l.setLatitude(i.getDoubleExtra("lat",0));l.setLongitude(i.getDoubleExtra("lng",0));l.setAccuracy(i.getFloatExtra("accuracy",0));l.setTime(i.getLongExtra("time",0));l.setElapsedRealtimeNanos(i.getLongExtra("elapsedNanos",0));fix=l;}else if(status!=null){status.setText(i.getStringExtra("message"));if(voice!=null)voice.say(i.getStringExtra("message"));}}};
    /**
     * Done may throw, so callbacks can use the throwing JSON getters; call shows the exception's
     * message on the status line.
     */
    private interface Done{void run(JSONObject value)throws Exception;}

    /**
     * The receiver is registered before the first screen and stays for the activity's whole life.
     * From API 33 it is registered as not exported, so broadcasts from other apps are not
     * delivered to it.
     */
    @Override public void onCreate(Bundle s){super.onCreate(s);vault=new Vault(this);getWindow().setStatusBarColor(AppColors.NAV);getWindow().setNavigationBarColor(AppColors.NAV);IntentFilter filter=new IntentFilter(getPackageName()+".LOCATION");filter.addAction(getPackageName()+".SYNC");if(Build.VERSION.SDK_INT>=33)registerReceiver(receiver,filter,RECEIVER_NOT_EXPORTED);else registerReceiver(receiver,filter);show();}
    /** A hand-off with a route_id opens it; the tracking notification leaves an open route on screen. */
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);if(route==0||i.getLongExtra("route_id",0)>0)show();}
    /**
     * The update check runs only once a domain has been stored, which happens when a login attempt
     * passes the domain checks.
     */
    @Override protected void onResume(){super.onResume();if(!vault.get("domain").isEmpty())UpdateGate.check(this,vault);}
    /**
     * Back takes a collector from a route to the route list. An administrator, a route opened
     * through route_id, or the list itself fall through to the normal back.
     */
    @Override public void onBackPressed(){if(route>0&&!vault.get("mode").equals("administrador")&&getIntent().getLongExtra("route_id",0)==0)routes();else super.onBackPressed();}
    /**
     * Unregistering pairs with the register in onCreate. shutdown still lets queued calls finish,
     * and the callbacks posted by call check isDestroyed before touching views.
     */
    @Override protected void onDestroy(){unregisterReceiver(receiver);if(voice!=null)voice.close();io.shutdown();super.onDestroy();}

    /**
     * route is reset to 0 before the choice is made. In order: the login when the process is
     * locked or no token is stored, then the route from route_id, then AdminActivity for
     * administrators (this activity finishes), else the route list.
     */
    private void show(){long target=getIntent().getLongExtra("route_id",0);route=0;if(!AppSession.unlocked||vault.token().isEmpty())login();else if(target>0)route(target);else if(vault.get("mode").equals("administrador")){startActivity(new Intent(this,AdminActivity.class));finish();}else routes();}
    /**
     * The domain field is prefilled with the stored domain and the user and password fields start
     * empty. A type of 0 keeps the default input type.
     */
    private void login(){page("Sistema de Cobranzas");EditText domain=input("Dominio del servidor",vault.get("domain"),0),user=input("Usuario","",0),password=input("Contraseña","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);TextView message=text("",13,AppColors.DANGER);
        // The password is not trimmed, unlike the domain and the user, so spaces in it are sent as
        // typed.
        body.addView(button("Ingresar",()->{String d=domain.getText().toString().trim(),u=user.getText().toString().trim(),p=password.getText().toString();if(d.isEmpty()||u.isEmpty()||p.isEmpty()){message.setText("Complete el dominio, el usuario y la contraseña.");return;}
            // This build's debuggable flag goes to DomainPolicy. A rejected domain shows the
            // exception's message and stores nothing.
            try{d=DomainPolicy.normalize(d,(getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0);}catch(IllegalArgumentException e){message.setText(e.getMessage());return;}
            // The token is cleared before the request, so the login goes out without an old bearer
            // header.
            vault.put("domain",d);vault.put("token","");message.setText("Ingresando…");io.execute(()->{try{JSONObject r=Api.request(vault,"POST","/../movil/login",new JSONObject().put("usuario",u).put("password",p));JSONObject who=r.getJSONObject("usuario");
                // Every session key is written before unlocked is set on the main thread, so show
                // finds the token. An answer without usuario or token throws, and its message is
                // shown instead.
                vault.put("token",r.getString("token"));vault.put("mode",r.optString("modo"));vault.put("company",r.optString("empresa"));vault.put("user",who.optString("name"));vault.put("userId",String.valueOf(who.optLong("id")));runOnUiThread(()->{AppSession.unlocked=true;show();});}
            catch(Exception e){runOnUiThread(()->message.setText(e.getMessage()));}});}));body.addView(message);}
    /**
     * status becomes the new page's line, so the previous screen's line no longer receives SYNC
     * messages.
     */
    private void routes(){route=0;page("Mis rutas");status=text("Cargando rutas…",12,AppColors.MUTED);body.addView(status);
        // A missing rutas array counts as 0 routes. Underscores in estado are shown as spaces, so
        // a_b reads "a b". Each card opens its route by id.
        call("/rutas",r->{session=r;JSONArray list=r.optJSONArray("rutas");status.setText((list==null?0:list.length())+" rutas asignadas");for(int i=0;list!=null&&i<list.length();i++){JSONObject item=list.getJSONObject(i);card(item.optString("nombre")+"\n"+item.optString("fecha")+" · "+item.optString("estado").replace('_',' '),()->route(item.optLong("id")));}});}
    /** The route screen: its status starts from the last upload's outcome, and the points come after the /rutas answer that RouteCustomer and NearbyVisits read. */
    private void route(long id){route=id;page("Ruta #"+id);if(voice==null)voice=new RouteVoice(this);String error=vault.get("syncError");status=text(!error.isEmpty()?"Monitoreo sin sincronizar: "+error:vault.get("lastSync").isEmpty()?"Ruta sin iniciar":"Última sincronización: "+new java.util.Date(Long.parseLong(vault.get("lastSync"))),12,AppColors.MUTED);body.addView(status);
        // Stopping the route only stops the service and sets the status text here.
        LinearLayout controls=new LinearLayout(this);controls.addView(button("Iniciar ruta",()->start(id)));controls.addView(button("Detener ruta",()->{stopService(new Intent(this,TrackingService.class));status.setText("Ruta detenida");}));controls.addView(button("Clientes cercanos",()->nearby(id)));body.addView(controls);
        // The checkbox starts unchecked on every route screen and only passes its state on to
        // voice.enable.
        CheckBox speak=new CheckBox(this);speak.setText("Indicaciones por voz");speak.setTextColor(AppColors.INK);speak.setOnCheckedChangeListener((b,on)->voice.enable(on));body.addView(speak);
        // /rutas is fetched again before the route, so session holds a fresh answer when
        // RouteCustomer.data reads it. Customers for which it answers null get no card.
        call("/rutas",s->{session=s;call("/rutas/"+id,d->{JSONObject r=d.getJSONObject("ruta");title.setText(r.optString("nombre"));points=r.optJSONArray("clientes");for(int i=0;points!=null&&i<points.length();i++){JSONObject c=RouteCustomer.data(points.getJSONObject(i),session);if(c==null)continue;
            // Each card opens CustomerSheet with the stored domain, the session's phone prefix
            // (595 when absent) and the session's maps key.
            card(c.optString("nombres")+" "+c.optString("apellidos")+"\nTarjeta "+c.optString("_tarjeta")+" · "+c.optString("_estado")+"\nSaldo "+c.optString("_saldo")+" · Cuota "+c.optString("_cuota"),()->CustomerSheet.show(this,c,vault.get("domain"),session.optString("prefijo_telefono","595"),session.optString("maps_key"),null));}});});}
    /**
     * Without fine location the route does not start. Permissions are requested and the user has
     * to tap again, because this class handles no permission result.
     */
    private void start(long id){if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},807);status.setText("Permita el acceso a ubicación y toque Iniciar ruta nuevamente.");return;}
        // The latest fix, when there is one, is passed to the service as position.
        Intent service=new Intent(this,TrackingService.class).putExtra("route",id);if(fix!=null)service.putExtra("position",fix);startForegroundService(service);status.setText("Ruta iniciada · esperando ubicación");
        // Only the first customer in list order whose computed _estado is pendiente is announced.
        // voice is never null here, because route creates it.
        for(int i=0;points!=null&&i<points.length();i++){JSONObject c=RouteCustomer.data(points.optJSONObject(i),session);if(c!=null&&c.optString("_estado").equals("pendiente")){voice.say("Ruta iniciada. Próximo cliente: "+c.optString("nombres")+" "+c.optString("apellidos")+", "+c.optString("direccion"));break;}}}
    /**
     * fix is copied into at, so the query and NearbyVisits use the same position even if a new fix
     * arrives meanwhile. Distances are rounded to whole meters, so 149.6 shows as 150 m.
     */
    private void nearby(long id){Location at=fix;if(at==null){status.setText("Inicie la ruta y espere la ubicación GPS.");return;}call("/rutas/"+id+"/cercanos?latitud="+at.getLatitude()+"&longitud="+at.getLongitude(),d->{JSONArray list=d.getJSONArray("clientes");if(list.length()==0){status.setText("No hay clientes cercanos.");return;}String[]names=new String[list.length()];for(int i=0;i<names.length;i++)names[i]=list.getJSONObject(i).optString("nombre")+" · "+Math.round(list.getJSONObject(i).optDouble("distancia_metros"))+" m";
        // The tapped index w picks the same client from list. NearbyVisits gets route(id) as the
        // callback that rebuilds this route screen.
        new AlertDialog.Builder(this).setTitle("Clientes cercanos").setItems(names,(x,w)->NearbyVisits.show(this,vault,session,list.optJSONObject(w),at,id,()->route(id))).setNegativeButton("Cerrar",null).show();});}
    /** GETs run one at a time off the main thread; a lost session (401 emptied the token) returns to the login. */
    private void call(String path,Done done){io.execute(()->{try{JSONObject r=Api.request(vault,"GET",path,null);runOnUiThread(()->{if(isDestroyed())return;try{done.run(r);}catch(Exception e){status.setText(e.getMessage());}});}catch(Exception e){runOnUiThread(()->{if(isDestroyed())return;if(vault.token().isEmpty()){AppSession.lock(this);show();}else status.setText(e.getMessage());});}});}

    /**
     * The scroll view takes the remaining height through weight 1. From API 35 the root pads
     * itself by the system bar insets, because content is drawn edge to edge there.
     */
    private void page(String name){LinearLayout root=column();root.setBackgroundColor(AppColors.BACKGROUND);title=text(name,18,Color.WHITE);title.setTypeface(null,Typeface.BOLD);title.setBackgroundColor(AppColors.NAV);title.setPadding(dp(16),dp(14),dp(16),dp(14));root.addView(title);body=column();body.setPadding(dp(16),dp(12),dp(16),dp(16));ScrollView scroll=new ScrollView(this);scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));if(Build.VERSION.SDK_INT>=35)root.setOnApplyWindowInsetsListener((v,i)->{android.graphics.Insets b=i.getInsets(android.view.WindowInsets.Type.systemBars());v.setPadding(b.left,b.top,b.right,b.bottom);return i;});setContentView(root);}
    /**
     * Cards go into the current page's body with an 8 dp gap above each one.
     */
    private void card(String s,Runnable action){TextView t=text(s,14,AppColors.INK);t.setPadding(dp(14),dp(12),dp(14),dp(12));android.graphics.drawable.GradientDrawable g=new android.graphics.drawable.GradientDrawable();g.setColor(AppColors.SURFACE);g.setCornerRadius(dp(10));g.setStroke(dp(1),AppColors.LINE);t.setBackground(g);t.setOnClickListener(v->action.run());LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.topMargin=dp(8);body.addView(t,p);}
    private EditText input(String hint,String value,int type){EditText e=new EditText(this);e.setSingleLine(true);e.setHint(hint);e.setHintTextColor(AppColors.MUTED);e.setText(value);e.setTextColor(AppColors.INK);if(type!=0)e.setInputType(type);body.addView(e);return e;}
    /**
     * dp rounds to the nearest pixel: 10 dp at density 1.75 is 17.5, plus 0.5 gives 18.
     */
    private int dp(int v){return(int)(v*getResources().getDisplayMetrics().density+.5f);} private TextView text(String s,int sp,int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);return t;} private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * setAllCaps(false) keeps labels as written for AppIcons.button to match by prefix. The icon
     * call comes after the text color is set, so the icon takes that color.
     */
    private Button button(String s,Runnable a){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextColor(AppColors.ON_BRAND);android.graphics.drawable.GradientDrawable g=new android.graphics.drawable.GradientDrawable();g.setColor(AppColors.BRAND);g.setCornerRadius(dp(10));b.setBackground(g);b.setOnClickListener(v->a.run());AppIcons.button(b,s);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);p.setMargins(dp(3),dp(6),dp(3),dp(6));b.setLayoutParams(p);return b;}
}
