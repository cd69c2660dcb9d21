/*
 * Shows a paged, filterable list of server messages and lets the user open one, mark messages
 * read, or download an attached PDF. The user filters by date range, type and read state, and
 * pages with the bottom buttons. Each control updates the shared fields page, from, to, kind and
 * reading, then calls load. load builds a GET query for request, which runs the call on one
 * background thread and passes the reply to render on the UI thread. The loading flag allows only
 * one call at a time. The last field holds the previous reply so that identical polls leave the
 * list alone. A ten-second poll runs between onResume and onPause.
 */
package com.branovex.campo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationsActivity extends Activity {
    /**
     * With a single thread, server calls run one at a time and off the main thread. onDestroy
     * shuts this executor down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler timer = new Handler(Looper.getMainLooper());
    private Vault vault;
    private TextView count, pageLabel;
    private Button fromButton, toButton, previous, next;
    private LinearLayout list;
    /**
     * loading is true while a call is in flight. hasMore copies the server's hay_mas flag and is
     * what enables the next-page button.
     */
    private boolean loading, hasMore;
    private int page=1;
    private String last="", from="", to="", kind="", reading="todos";
    /**
     * Entries must stay in the same order as the labels of the type selector, because the
     * selector's position is used directly as an index here.
     */
    private final String[] kinds={"", "visita", "llegada", "cobro", "anulacion_cobro", "actualizacion", "pago", "comprobante", "aviso"};
    // Reloads the list every 10 seconds while the screen is visible.
    private final Runnable poll=new Runnable(){public void run(){load();timer.postDelayed(this,10_000); }};
    /**
     * When the screen is locked or has no session token, it stores openNotifications and hands off
     * to MainActivity. The early return leaves list null, and load, filter and onResume all check
     * for that.
     */
    @Override public void onCreate(Bundle s){super.onCreate(s);vault=new Vault(this); if(!AppSession.unlocked || vault.token().isEmpty()){vault.put("openNotifications","1");startActivity(new Intent(this,MainActivity.class));finish();return;}
        getWindow().setStatusBarColor(AppColors.NAV); getWindow().setNavigationBarColor(AppColors.NAV); LinearLayout root=column(); root.setPadding(dp(12),dp(10),dp(12),dp(8)); root.setBackgroundColor(AppColors.BACKGROUND);
        // On API 35 and later the system bar insets are added to the base padding. For example, a
        // top inset of 24 px gives a top padding of dp(10)+24.
        if(Build.VERSION.SDK_INT>=35) root.setOnApplyWindowInsetsListener((v,i)->{Insets b=i.getInsets(WindowInsets.Type.systemBars()); v.setPadding(dp(12)+b.left,dp(10)+b.top,dp(12)+b.right,dp(8)+b.bottom); return i;});
        LinearLayout top=row(); top.addView(button("Volver",()->finish())); TextView title=text("Notificaciones",20,AppColors.INK); title.setTypeface(null,Typeface.BOLD); title.setPadding(dp(12),0,0,0); top.addView(title); root.addView(top);
        count=text("Historial de movimientos",12,AppColors.MUTED); count.setPadding(dp(3),dp(12),0,dp(8)); root.addView(count);
        LinearLayout filters=row(); fromButton=button("Desde",()->date(true)); toButton=button("Hasta",()->date(false)); weighted(filters,fromButton); weighted(filters,toButton); root.addView(filters);
        LinearLayout selectors=row();
        Spinner kindSelector=spinner(new String[]{"Todos los movimientos","Visitas","Llegadas","Cobros","Anulaciones","Actualizaciones","Servicio","Comprobantes","Avisos"});
        Spinner readSelector=spinner(new String[]{"Todas","Sin leer","Leídas"});
        weighted(selectors,kindSelector); weighted(selectors,readSelector); root.addView(selectors);
        // A spinner also fires onItemSelected when it is first laid out. The equality check keeps
        // that first call, and any reselection of the current type, from starting an extra reload.
        kindSelector.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?> a,View v,int p,long i){if(!kind.equals(kinds[p])){kind=kinds[p];filter();}} public void onNothingSelected(android.widget.AdapterView<?> a){} });
        readSelector.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?> a,View v,int p,long i){String r=new String[]{"todos","sin_leer","leidos"}[p];if(!reading.equals(r)){reading=r;filter();}} public void onNothingSelected(android.widget.AdapterView<?> a){} });
        // Mark read posts with refresh set to true, so the list reloads once the server answers.
        // Clear filters resets the fields before the spinners, so the listeners fired by
        // setSelection find nothing changed and only the explicit filter call reloads.
        LinearLayout actions=row(); weighted(actions,button("Marcar leídas",()->request("POST","/leidos",new JSONObject(),true))); weighted(actions,button("Limpiar filtros",()->{from="";to="";kind="";reading="todos";fromButton.setText("Desde");toButton.setText("Hasta");kindSelector.setSelection(0);readSelector.setSelection(0);filter();})); root.addView(actions);
        // Zero height with weight 1 lets the scroll area fill whatever space the header and bottom
        // bar leave.
        ScrollView scroll=new ScrollView(this); scroll.addView(list=column()); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // Both paging buttons clear last so the new page is always redrawn, even if its reply
        // matches the old one. As in filter, a page asked for while a call is in flight is loaded
        // 500 ms later, since request would drop it.
        LinearLayout bottom=row(); previous=button("Anterior",()->{if(page>1){page--;last="";if(loading)timer.postDelayed(this::load,500); else load();}}); next=button("Siguiente",()->{if(hasMore){page++;last="";if(loading)timer.postDelayed(this::load,500); else load();}}); pageLabel=text("",11,AppColors.MUTED); weighted(bottom,previous); weighted(bottom,pageLabel); weighted(bottom,next); root.addView(bottom); setContentView(root);}
    private Spinner spinner(String[] items){Spinner s=new Spinner(this); SelectorStyle.configure(s, java.util.Arrays.asList(items)); return s;}
    /**
     * Parses the stored yyyy-MM-dd value so the picker opens on it. Calendar months count from
     * zero, so a stored month of 03 becomes 2.
     */
    private void date(boolean start){java.util.Calendar c=java.util.Calendar.getInstance(); String current=start?from:to; if(!current.isEmpty()){String[] p=current.split("-"); c.set(Integer.parseInt(p[0]),Integer.parseInt(p[1])-1,Integer.parseInt(p[2]));}
        // The picker also gives a zero-based month, so m+1 is stored, zero-padded in ROOT locale;
        // month index 0 becomes "01". The button label uses the unpadded day/month/year instead.
        new android.app.DatePickerDialog(this,(picker,y,m,d)->{String value=String.format(Locale.ROOT,"%04d-%02d-%02d",y,m+1,d); if(start){from=value;fromButton.setText("Desde · "+d+"/"+(m+1)+"/"+y);} else {to=value;toButton.setText("Hasta · "+d+"/"+(m+1)+"/"+y);} filter();},c.get(java.util.Calendar.YEAR),c.get(java.util.Calendar.MONTH),c.get(java.util.Calendar.DAY_OF_MONTH)).show();}
    /**
     * Resets to page 1. While a call is in flight, request would drop a new GET, so the load is
     * tried again after 500 ms instead.
     */
    private void filter(){page=1;last="";if(list!=null){if(loading)timer.postDelayed(this::load,500); else load(); }}
    /**
     * setIntent matters here: render reads mensaje_id from getIntent, so without it a notification
     * tapped while this screen is on top would not open its message.
     */
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);page=1;last="";load();}
    /**
     * Removing the callback before posting keeps only one poll chain alive across repeated
     * resumes. Posting starts with an immediate load.
     */
    @Override protected void onResume(){super.onResume();if(list!=null){timer.removeCallbacks(poll);timer.post(poll);}}
    @Override protected void onPause(){timer.removeCallbacks(poll);super.onPause();}
    // GET requests made while busy are dropped; other methods are retried shortly after.
    private void request(String method,String path,JSONObject body,boolean refresh){if(loading){if(!method.equals("GET"))timer.postDelayed(()->request(method,path,body,refresh),350);return;}loading=true;io.execute(()->{try{JSONObject result=Api.request(vault,method,"/../api/avisos"+path,body);runOnUiThread(()->{loading=false;if(isFinishing()||isDestroyed())return;if(refresh){last="";load();}else render(result);});}catch(Exception error){runOnUiThread(()->{loading=false;if(!isFinishing())count.setText(error.getMessage());});}});}
    /**
     * Optional parameters are added only when set. For example, page 2, unread only and type cobro
     * give "/?page=2&lectura=sin_leer&tipo=cobro". refresh is false, so request hands the reply to
     * render; on failure it shows the error message in the count label instead.
     */
    private void load(){if(list==null)return;request("GET","/?page="+page+"&lectura="+reading+(from.isEmpty()?"":"&desde="+from)+(to.isEmpty()?"":"&hasta="+to)+(kind.isEmpty()?"":"&tipo="+kind),null,false);}
    // The list is only rebuilt when the response differs from the last one shown.
    private void render(JSONObject response){String signature=response.toString(); count.setText(response.optInt("total")+" registros · "+response.optInt("sin_leer")+" sin leer"); hasMore=response.optBoolean("hay_mas"); previous.setEnabled(page>1); next.setEnabled(hasMore); previous.setAlpha(page>1?1:.4f); next.setAlpha(hasMore?1:.4f); pageLabel.setText("Página "+page); if(signature.equals(last))return; last=signature; list.removeAllViews(); JSONArray items=response.optJSONArray("mensajes"); if(items==null||items.length()==0){TextView empty=text("No hay registros con estos filtros.",13,AppColors.MUTED); empty.setPadding(0,dp(30),0,0); list.addView(empty);return;}
        // cobro gets the success colour, anulacion_cobro the danger colour, and every other type
        // the brand colour. Unread cards (leido of 0, which a missing field also reads as) get the
        // alt surface and an accent border. Entries that are not objects are skipped.
        for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); if(item==null)continue; LinearLayout card=column(); card.setPadding(dp(14),dp(12),dp(14),dp(12)); int accent=item.optString("tipo").equals("cobro")?AppColors.SUCCESS:item.optString("tipo").equals("anulacion_cobro")?AppColors.DANGER:AppColors.BRAND; card.setBackground(face(item.optInt("leido")==0?AppColors.SURFACE_ALT:AppColors.SURFACE,item.optInt("leido")==0?accent:AppColors.LINE)); LinearLayout.LayoutParams parameters=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); parameters.topMargin=dp(8); card.setLayoutParams(parameters);
            LinearLayout head=row(); head.addView(text(item.optString("tipo").replace('_',' ').toUpperCase(Locale.ROOT),10,accent),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); head.addView(text(item.optInt("leido")==0?"● Sin leer":"Leída",10,item.optInt("leido")==0?accent:AppColors.MUTED)); card.addView(head);
            TextView heading=text(item.optString("titulo"),14,AppColors.INK); heading.setTypeface(null,Typeface.BOLD); heading.setPadding(0,dp(5),0,0); card.addView(heading); TextView preview=text(item.optString("cuerpo"),12,AppColors.MUTED); preview.setMaxLines(3); preview.setPadding(0,dp(5),0,dp(7)); card.addView(preview); card.addView(text(item.optString("publicado_en"),10,AppColors.MUTED)); card.setOnClickListener(v->open(item)); list.addView(card); }
        // Opens the message passed in by a tapped notification, once.
        long target=0; try{target=Long.parseLong(getIntent().getStringExtra("mensaje_id"));}catch(Exception ignored){} if(target>0){getIntent().removeExtra("mensaje_id"); for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); if(item!=null&&item.optLong("id")==target){open(item);break;}}}}
    /**
     * Marks the message read at once with refresh set, so the list reloads behind the dialog. A
     * route id above zero takes priority, and the PDF button appears only when there is no route.
     * Buttons are recoloured in the show listener because getButton returns them only after the
     * dialog is shown, and the positive one is null when neither case applies.
     */
    private void open(JSONObject item){request("POST","/"+item.optLong("id")+"/leido",new JSONObject(),true); LinearLayout body=column(); body.setPadding(dp(20),dp(12),dp(20),dp(12)); body.addView(text(item.optString("publicado_en"),11,AppColors.MUTED)); TextView text=text(item.optString("cuerpo"),14,AppColors.INK); text.setPadding(0,dp(12),0,dp(12)); body.addView(text); ScrollView scroll=new ScrollView(this); scroll.addView(body); AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(item.optString("titulo")).setView(scroll).setNegativeButton("Cerrar",null); if(item.optLong("ruta_id")>0)b.setPositiveButton("Ver ruta",(d,w)->startActivity(new Intent(this,MainActivity.class).putExtra("route_id",item.optLong("ruta_id")))); else if(item.optInt("adjunto_id")>0)b.setPositiveButton("Descargar PDF",(d,w)->download(item)); AlertDialog dialog=b.create(); dialog.setOnShowListener(d->{if(dialog.getWindow()!=null)dialog.getWindow().setBackgroundDrawable(face(AppColors.SURFACE,AppColors.LINE));dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppColors.BRAND); if(dialog.getButton(AlertDialog.BUTTON_POSITIVE)!=null)dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppColors.BRAND);}); dialog.show();}
    /**
     * The file URL comes from the normalized stored domain plus the message id. The bearer token
     * is passed as a header so DownloadManager can fetch it, and the file is saved to public
     * Downloads as Comprobante-<id>.pdf. Only errors while building or enqueuing the request reach
     * the alert.
     */
    private void download(JSONObject item){try{DownloadManager.Request r=new DownloadManager.Request(Uri.parse(DomainPolicy.normalize(vault.get("domain"),false)+"/api/avisos/"+item.optLong("id")+"/pdf")); r.addRequestHeader("Authorization","Bearer "+vault.token()); r.setTitle("Comprobante de servicio"); r.setMimeType("application/pdf"); r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"Comprobante-"+item.optLong("id")+".pdf"); getSystemService(DownloadManager.class).enqueue(r);}catch(Exception e){new AlertDialog.Builder(this).setMessage("No se pudo iniciar la descarga.").setPositiveButton("Cerrar",null).show();}}
    /**
     * dp rounds to the nearest pixel; 3 at density 1.5 gives 4.5+.5, which is 5. weighted gives
     * each child zero width, weight 1 and a fixed 44dp height, so the children share a row
     * equally.
     */
    private int dp(int v){return(int)(v*getResources().getDisplayMetrics().density+.5f);} private TextView text(String s,int sp,int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);return t;} private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;} private LinearLayout row(){LinearLayout l=new LinearLayout(this);l.setGravity(android.view.Gravity.CENTER_VERTICAL);return l;} private GradientDrawable face(int f,int s){GradientDrawable g=new GradientDrawable();g.setColor(f);g.setCornerRadius(dp(10));g.setStroke(dp(1),s);return g;} private Button button(String s,Runnable a){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextSize(12);b.setTextColor(AppColors.INK);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(dp(42));b.setMinimumHeight(dp(42));b.setPadding(dp(10),dp(5),dp(10),dp(5));b.setBackground(face(AppColors.SURFACE_ALT,AppColors.LINE));b.setOnClickListener(view->a.run());AppIcons.button(b,s);return b;} private void weighted(LinearLayout row,android.view.View v){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(44),1);p.setMargins(dp(3),dp(4),dp(3),dp(4));row.addView(v,p);}
    /**
     * Removing all callbacks stops the poll and any pending retries. Replies that arrive later
     * still go through request's isFinishing check.
     */
    @Override protected void onDestroy(){timer.removeCallbacksAndMessages(null);io.shutdown();super.onDestroy();}
}
