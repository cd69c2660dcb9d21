/*
 * Robolectric test of NotificationsActivity, launched from the admin menu. It covers paging, the
 * periodic poll, read and type filters, the date filter, opening a notice that links to a route or
 * to a PDF, and marking all notices read. gets counts list requests in the server log so the poll
 * and the overlapping page requests can be seen. spinners collects the filter selectors in layout
 * order.
 */
package com.branovex.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends AppHarness {
    /**
     * Walks the view tree depth-first, so index 0 and index 1 below are the first two spinners in
     * layout order.
     */
    private static void spinners(View view, List<Spinner> out) {
        if (view instanceof Spinner) out.add((Spinner) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) spinners(((ViewGroup) view).getChildAt(i), out);
    }
    private long gets() { return server.log.stream().filter(line -> line.startsWith("GET /api/avisos/?")).count(); }

    @Test public void filtersPagingPollOpenAndMarkAllRead() {
        AdminActivity admin = admin();
        click(root(admin), "☰"); choose("Notificaciones");
        // The menu only starts an intent, so the test builds the activity from that intent and
        // runs it through setup.
        Intent intent = shadowOf(admin).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class, intent).setup();
        NotificationsActivity notices = screen.get();
        View root = root(notices);
        await(() -> text(root, "12 registros · 6 sin leer") && text(root, "Comprobante de cuota"));
        click(root, "Siguiente"); await(() -> text(root, "Página 2") && text(root, "Visita registrada") && !text(root, "Comprobante de cuota"));
        click(root, "Anterior"); await(() -> text(root, "Página 1") && text(root, "Comprobante de cuota"));
        screen.pause(); long sent = gets(); // no poll: a page asked for while a call is in flight comes all the same
        // Both page clicks are made while holding the server object's lock. More than one new GET
        // must be logged, and the screen must settle on page 1.
        synchronized (server) { click(root, "Siguiente"); click(root, "Anterior"); }
        await(() -> gets() > sent + 1 && text(root, "Página 1") && text(root, "Comprobante de cuota") && !text(root, "Visita registrada"));
        screen.resume();

        long before = gets();
        // Advancing the main looper by ten seconds while resumed must fire at least one poll
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> gets() > before);

        List<Spinner> selectors = new ArrayList<>(); spinners(root, selectors);
        // Spinner 1 filters by read state, halving the count to 6, and spinner 0 narrows by type.
        selectors.get(1).setSelection(1); await(() -> text(root, "6 registros · 6 sin leer"));
        selectors.get(0).setSelection(3); await(() -> text(root, "1 registros"));
        assertTrue(requested("GET /api/avisos/?page=1&lectura=sin_leer&tipo=cobro"));
        click(root, "Desde"); await(() -> true);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 0 is shown and sent as month 1, padded to two
        // digits in the query.
        picker.updateDate(2030, 0, 5); picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        await(() -> text(root, "Desde · 5/1/2030") && text(root, "0 registros") && text(root, "No hay registros con estos filtros."));
        assertTrue(requested("GET /api/avisos/?page=1&lectura=sin_leer&desde=2030-01-05&tipo=cobro"));
        click(root, "Limpiar filtros");
        // Clearing the filters restores the full count and the bare Desde label.
        await(() -> text(root, "12 registros · 6 sin leer") && text(root, "Desde") && !text(root, "Desde ·"));

        // Opening a notice posts its read mark. The third text in the dialog is the notice
        // message.
        click(root, "Ruta asignada"); await(() -> requested("POST /api/avisos/11/leido"));
        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Se asignó la ruta Centro mañana.", texts(open.getWindow().getDecorView()).get(2));
        open.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); await(() -> true);
        Intent route = shadowOf(notices).getNextStartedActivity();
        // The route notice's button starts an activity with route_id 1, and the unread count falls
        // from 6 to 5.
        assertEquals(1L, route.getLongExtra("route_id", 0));
        await(() -> text(root, "5 sin leer"));

        // The vault domain is swapped only to show that the PDF URL is built from it, then
        // restored so later requests reach the harness server.
        new Vault(notices).put("domain", "https://cobranzas.example.com");
        click(root, "Comprobante de cuota"); await(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); await(() -> true);
        DownloadManager.Request request = shadowOf(notices.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("https://cobranzas.example.com/api/avisos/12/pdf", ((org.robolectric.shadows.ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(request)).getUri().toString());
        new Vault(notices).put("domain", domain());

        click(root, "Marcar leídas");
        await(() -> text(root, "12 registros · 0 sin leer"));
    }
}
