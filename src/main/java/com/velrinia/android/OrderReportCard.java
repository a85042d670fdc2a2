/*
 * Turns a Markdown order report into a compact Android card. parse scans the text line by line and
 * fills a Report with the heading, footer, usage line, the name/value rows of the detail table and
 * the rows of the product table. It returns null unless the marker rows and enough fields are
 * present. render calls parse and, on success, adds a summary to parent: title, status chip, order
 * number, store and marketplace, first product and total. It also adds a collapsed details section
 * that is built only the first time its toggle is tapped, from the same Report kept by the click
 * listener.
 */
package com.velrinia.android;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Parses the known order report format (Markdown tables) into a compact card.
 * render returns false when the text does not match that format. */
final class OrderReportCard {
    private OrderReportCard() {}

    /**
     * Holds the parse result. fields keeps insertion order, so details list rows as they appeared;
     * a repeated name overwrites the value but keeps its first position.
     */
    static final class Report {
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        /**
         * Each entry holds name, SKU and quantity, in that order.
         */
        final ArrayList<String[]> products = new ArrayList<>();
        String heading = "", footer = "", usage = "";
        /**
         * Missing names read as an empty string, so callers test isEmpty rather than null.
         */
        String get(String key) { return fields.getOrDefault(key, ""); }
    }

    static Report parse(String raw) {
        // Rejects text outright before any splitting if it is shorter than 60 or longer than 25000
        // characters, or lacks any of the three marker rows.
        if (raw == null || raw.length() < 60 || raw.length() > 25000 ||
                !raw.contains("| Detail Pesanan |") || !raw.contains("| No. pesanan |") ||
                !raw.contains("| Barang | SKU | Qty |")) return null;
        Report out = new Report();
        // Tracks which table the current rows belong to: 0 before any header, 1 after the detail
        // header, 2 after the product header; a later header switches it.
        int table = 0;
        // Removing carriage returns makes CRLF text split like LF; empty lines kept by the -1
        // limit are skipped just below.
        for (String rawLine : raw.replace("\r", "").split("\n", -1)) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            // Only the first bold line becomes the heading; later bold lines match none of the
            // branches and are ignored.
            if (line.length() >= 4 && line.startsWith("**") && line.endsWith("**") && out.heading.isEmpty())
                out.heading = line.substring(2, line.length() - 2).trim();
            else if (line.startsWith("*Pembaruan:")) out.footer = line.replaceFirst("^\\*", "").replaceFirst("\\*$", "").trim();
            else if (line.startsWith("Penggunaan token ")) out.usage = line;
            else if (!line.startsWith("|") || !line.endsWith("|")) continue;
            else {
                // Outer pipes are stripped before splitting, so "| a | b |" gives two cells; the
                // -1 limit keeps empty cells, so a blank quantity still counts as a column.
                String[] cells = line.substring(1, line.length() - 1).split("\\|", -1);
                for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
                // Headers are recognised by cell count and first-cell text. A separator row like
                // |---|---| is skipped next, since its first cell is only dashes, colons or
                // spaces.
                if (cells.length == 2 && cells[0].equalsIgnoreCase("Detail Pesanan")) table = 1;
                else if (cells.length == 3 && cells[0].equalsIgnoreCase("Barang") && cells[1].equalsIgnoreCase("SKU")) table = 2;
                else if (cells.length < 2 || cells[0].matches("[:\\s-]+")) continue;
                else if (table == 1 && cells.length == 2 && !cells[0].isEmpty()) out.fields.put(cells[0], cells[1]);
                else if (table == 2 && cells.length >= 3 && !cells[0].isEmpty() && !cells[0].matches("[:\\s-]+"))
                    out.products.add(new String[]{cells[0], cells[1], cells[2]});
            }
        }
        // Accepts a report only with an order number and at least four detail rows. For example,
        // three detail rows give null even though the markers were present.
        return out.get("No. pesanan").isEmpty() || out.fields.size() < 4 ? null : out;
    }

    private static void add(MainActivity host, LinearLayout parent, View child) { host.add(parent, child); }

    /**
     * Bold swaps in the bundled bold font; otherwise the typeface from host.text is kept.
     */
    private static TextView label(MainActivity host, String s, int sp, int color, boolean bold) {
        TextView v = host.text(s, sp, color);
        if (bold) v.setTypeface(host.getResources().getFont(R.font.nunito_bold));
        return v;
    }

    private static void pair(MainActivity host, LinearLayout parent, String name, String value) {
        // Leaves out rows whose value is empty or a lone em dash, so placeholders never show in
        // the details.
        if (value.isEmpty() || value.equals("—")) return;
        LinearLayout row = host.row();
        row.setGravity(Gravity.TOP);
        TextView n = label(host, name, 11, 0xFF71837E, false); n.setPadding(0, host.dp(3), host.dp(4), 0);
        // The name column is fixed at 102 dp and the value takes the remaining width via weight 1,
        // so long values wrap instead of squeezing the name.
        row.addView(n, new LinearLayout.LayoutParams(host.dp(102), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView v = label(host, value, 12, 0xFF254B43, false); v.setTextIsSelectable(true);
        row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        add(host, parent, row);
    }

    /**
     * Returns false without touching parent when parse rejects the text, so the caller can show it
     * some other way. Otherwise the card is attached to parent before its children are added.
     */
    static boolean render(MainActivity host, LinearLayout parent, String raw) {
        Report r = parse(raw);
        if (r == null) return false;
        LinearLayout card = host.col();
        card.setPadding(host.dp(2), host.dp(3), host.dp(2), host.dp(2));
        add(host, parent, card);

        LinearLayout top = host.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Removes any cart emoji from the heading before one is prefixed, so it never appears
        // twice; an empty heading falls back to a default title.
        String title = r.heading.replace("🛒", "").trim();
        TextView t = label(host, "🛒  " + (title.isEmpty() ? "Pembelian baru" : title), 12, 0xFF147B74, true);
        t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Known status codes map case-insensitively to display labels. Any other value is shown
        // lower-cased, and an empty status omits the chip.
        String status = r.get("Status CRM").toLowerCase(Locale.ROOT);
        status = status.equals("packing") ? "Diproses" : status.equals("pending") ? "Menunggu" :
                status.equals("shipping") ? "Dikirim" : status.equals("cancelled") || status.equals("cancel") ? "Batal" : status;
        if (!status.isEmpty()) {
            TextView chip = label(host, status, 10, 0xFF527A70, true);
            chip.setPadding(host.dp(7), host.dp(4), host.dp(7), host.dp(4));
            chip.setBackground(host.bg(0xFFE9F2EE, 9));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.leftMargin = host.dp(8); top.addView(chip, p);
        }
        add(host, card, top);
        TextView order = label(host, r.get("No. pesanan"), 15, 0xFF1E4944, true);
        order.setTextIsSelectable(true); order.setPadding(0, host.dp(9), 0, host.dp(4));
        add(host, card, order);
        String store = r.get("Toko"), market = r.get("Marketplace");
        // The separator appears only when both parts exist; for example, store "A" with no
        // marketplace gives "A". If both are empty, the line is skipped.
        String line = store + (store.isEmpty() || market.isEmpty() ? "" : "  ·  ") + market;
        if (!line.trim().isEmpty()) {
            TextView tv = label(host, line, 12, 0xFF54776F, false); tv.setMaxLines(2);
            add(host, card, tv);
        }
        if (!r.products.isEmpty()) {
            String[] p = r.products.get(0);
            // Shows the first product and its quantity, then a count of the rest. With three
            // products, the first being X with quantity 2, the text is "X  ×2  (+2 barang)".
            String summary = p[0] + (p[2].isEmpty() ? "" : "  ×" + p[2]);
            if (r.products.size() > 1) summary += "  (+" + (r.products.size() - 1) + " barang)";
            TextView pr = label(host, summary, 12, 0xFF3C6C60, false);
            pr.setMaxLines(2); pr.setEllipsize(TextUtils.TruncateAt.END);
            pr.setPadding(0, host.dp(7), 0, 0); add(host, card, pr);
        }
        String total = r.get("Nilai pesanan");
        if (!total.isEmpty()) {
            TextView tv = label(host, total, 16, 0xFF116B62, true);
            tv.setPadding(0, host.dp(7), 0, 0); add(host, card, tv);
        }

        // Starts hidden and empty; the listener fills it on first expand and afterwards only flips
        // its visibility.
        LinearLayout details = host.col();
        details.setVisibility(View.GONE);
        TextView toggle = label(host, "Rincian pesanan  ▾", 12, 0xFF137F76, true);
        toggle.setPadding(0, host.dp(11), 0, host.dp(5));
        toggle.setOnClickListener(v -> {
            if (details.getVisibility() == View.GONE) {
                // Details are built lazily on first expand.
                if (details.getChildCount() == 0) {
                    // The first child is a 1 dp divider spanning the full width, since -1 is
                    // MATCH_PARENT.
                    View rule = new View(host); rule.setBackgroundColor(0xFFE5EEEB);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, host.dp(1));
                    rp.topMargin = host.dp(3); rp.bottomMargin = host.dp(10); details.addView(rule, rp);
                    for (Map.Entry<String, String> field : r.fields.entrySet())
                        pair(host, details, field.getKey(), field.getValue());
                    if (!r.products.isEmpty()) {
                        TextView h = label(host, "Barang dalam pesanan", 12, 0xFF226E65, true);
                        h.setPadding(0, host.dp(10), 0, host.dp(5)); add(host, details, h);
                        for (String[] p : r.products) {
                            // Unlike the summary, this always prints the quantity marker, even
                            // when the quantity cell is empty.
                            add(host, details, label(host, p[0] + "  ×" + p[2], 12, 0xFF21483F, true));
                            TextView sku = label(host, "SKU " + p[1], 11, 0xFF78918A, false);
                            sku.setPadding(0, 0, 0, host.dp(6)); add(host, details, sku);
                        }
                    }
                    if (!r.footer.isEmpty()) {
                        TextView f = label(host, r.footer, 10, 0xFF81958D, false);
                        f.setPadding(0, host.dp(8), 0, 0); add(host, details, f);
                    }
                    if (!r.usage.isEmpty())
                        add(host, details, label(host, r.usage, 10, 0xFF81958D, false));
                }
                details.setVisibility(View.VISIBLE); toggle.setText("Tutup rincian  ▴");
            } else { details.setVisibility(View.GONE); toggle.setText("Rincian pesanan  ▾"); }
        });
        // Toggle and details go last, so expanding opens below the summary.
        add(host, card, toggle); add(host, card, details);
        return true;
    }
}
