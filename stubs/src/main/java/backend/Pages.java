package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Web pages of the stand-in backend (see Backend): a ticket's page and PDF, and the GestPay
 * payment page. GestPay is billing and can't be had: its page takes the card data and always
 * declines, leading to the failure URL /gestpay/failure; the success URL /gestpay/success is never
 * reached.
 */
class Pages {

    static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><h1>" + esc(title) + "</h1>"
                + body + "</body></html>";
        Backend.send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- tickets

    static void ticket(HttpExchange ex, Store s, String code, boolean pdf) throws IOException {
        JSONObject t = s.get("tickets", code);
        if (t == null) {
            html(ex, 404, "Biglietto non trovato", "<p>Nessun biglietto con codice " + esc(code) + ".</p>");
            return;
        }
        JSONObject e = s.get("events", t.optString("event"));
        List<String> lines = new ArrayList<>();
        lines.add("Biglietto " + code);
        if (e != null) {
            lines.add(e.optString("title") + " - " + e.optString("place"));
            lines.add("Dal " + e.optString("start") + " al " + e.optString("end"));
        }
        lines.add("Partecipante: " + t.optString("first_name") + " " + t.optString("last_name"));
        if (pdf) {
            Backend.send(ex, 200, "application/pdf", pdf(lines));
            return;
        }
        StringBuilder b = new StringBuilder();
        for (String l : lines.subList(1, lines.size()))
            b.append("<p>").append(esc(l)).append("</p>");
        b.append("<p><a href=\"/ticket/").append(esc(code)).append("?pdf=1\">PDF</a></p>");
        html(ex, 200, lines.get(0), b.toString());
    }

    /** A one-page PDF with the given lines of text. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 18 TL");
        for (String l : lines)
            text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        text.append(" ET");
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets)
            pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- GestPay

    static void gestpay(HttpExchange ex, Store s, String path, Backend.Req r) throws IOException {
        String orderId = r.get("order_id") != null ? r.get("order_id") : r.get("order");
        JSONObject order = s.get("orders", orderId);
        if (path.equals("/gestpay/submit")) {
            // the card is never charged: every attempt is declined
            ex.getResponseHeaders().set("Location", "/gestpay/failure?order_id=" + (orderId == null ? "" : orderId));
            Backend.send(ex, 302, "text/plain", new byte[0]);
        } else if (path.equals("/gestpay/failure")) {
            html(ex, 200, "Pagamento rifiutato", "<p>La transazione non è stata autorizzata.</p>");
        } else if (!path.equals("/gestpay/pay") || order == null) {
            html(ex, 404, "Ordine non trovato", "<p>Ordine inesistente.</p>");
        } else {
            html(ex, 200, "GestPay", "<p>Ordine " + esc(orderId) + ": € " + String.format(java.util.Locale.ITALY, "%.2f", order.optDouble("total"))
                    + "</p><form method=\"post\" action=\"/gestpay/submit\">"
                    + "<input type=\"hidden\" name=\"order_id\" value=\"" + esc(orderId) + "\">"
                    + "<p>Numero carta <input name=\"card\" inputmode=\"numeric\"></p>"
                    + "<p>Scadenza <input name=\"expiry\" placeholder=\"MM/AA\"></p>"
                    + "<p>CVV <input name=\"cvv\" inputmode=\"numeric\"></p>"
                    + "<p><button type=\"submit\">Paga</button></p></form>");
        }
    }
}
